/*
 * Starts the whole game through Play and checks that the splash gives way to the GameScreen as the
 * current display, that play and music run, stop on pause and go on once the screen is shown
 * again, and that SoundPlayer keeps one started track at a time in its players slots.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class GameScreenTest {
    @Test
    public void afterTheSplashTheStageRunsWithItsMusic() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameScreen screen = Play.start();
            assertSame(Play.midlet, TMIDlet.midlet);
            assertSame(screen, Display.getDisplay(Play.midlet).getCurrent());
            assertEquals(screen.getWidth(), BaseCanvas.screenWidth);
            // The screen's full height is what BaseCanvas keeps in focusY.
            assertEquals(screen.getHeight(), BaseCanvas.focusY);
            GameCanvas player = GameCanvas.player;
            int x = player.posX;
            Play.frames(10);
            // the opening scene walks the player in
            assertTrue(Play.world.isScripted);
            assertTrue(player.posX > x);
            assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
        }
    }

    @Test
    public void pauseStopsPlayAndMusicUntilShownAgain() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameScreen screen = Play.start();
            TMIDlet.startCount = 1;
            Play.frames(2);
            Play.midlet.pauseApp();
            assertNotEquals(Player.STARTED, SoundPlayer.players[0].getState());
            int x = GameCanvas.player.posX;
            Play.frames(5);
            // Frames painted while paused leave the player where it was.
            assertEquals(x, GameCanvas.player.posX);
            Play.midlet.startApp();
            assertSame(screen, Display.getDisplay(Play.midlet).getCurrent());
            // the host shows the canvas again
            screen.showNotify();
            Play.frames(5);
            assertTrue(GameCanvas.player.posX > x);
            assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
        }
    }

    @Test
    public void tracksPlayOneAtATimeAndLoadFromPacks() throws Exception {
        Host.start();
        TMIDlet.midlet = new TMIDlet();
        // Empties the slots, as the end of this test shows for slot 0, so no player from an
        // earlier test is left.
        SoundPlayer.closePlayer(-1);
        BaseCanvas.dirty = true;
        BaseCanvas.ready = true;
        // While ready is true playMidi leaves the slot null; once it is false, track 0 starts.
        SoundPlayer.playMidi(0, -1);
        assertNull(SoundPlayer.players[0], "not ready: nothing plays");
        BaseCanvas.ready = false;
        SoundPlayer.playMidi(0, -1);
        assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
        SoundPlayer.playMidi(1, -1);
        assertNull(SoundPlayer.players[1], "a started track blocks another");
        SoundPlayer.stopAll();
        assertNotEquals(Player.STARTED, SoundPlayer.players[0].getState());
        // Reads one music entry from the stage pack into slot 1 and leaves it prefetched, not
        // started.
        SoundPlayer.loadSounds(World.STAGE_FILE, World.ENTRY_MUSIC, 1, 1, "audio/midi");
        assertEquals(Player.PREFETCHED, SoundPlayer.players[1].getState());
        // Closing slot 1 leaves slot 0 in place; -1 then closes it too.
        SoundPlayer.closePlayer(1);
        assertNull(SoundPlayer.players[1]);
        assertNotNull(SoundPlayer.players[0]);
        SoundPlayer.closePlayer(-1);
        assertNull(SoundPlayer.players[0]);
    }
}
