/*
 * Tests drive the two boss sequences and the continue through World's frame loop: a knocked-down
 * boss of xmlIdx 9 starts the tug of war (GameCanvas.sceneBusy), one of xmlIdx 12 starts finisher
 * rounds (GameCanvas.bossActive), and a downed player must read the message before play resumes.
 * Each test holds the static mock from Play.passChecks in try-with-resources, so it ends with the
 * test. Frames advance only through Play.frames, and taps through Play.tap before a frame, so
 * World.readKeys sees them as presses.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class BossTest {
    /**
     * The key code tapped as fire; readKeys pages the message and pushes the duel cursor with it.
     */
    static final int FIRE = 53;

    // a boss of the stage's kind, knocked down next to the player
    static GameCanvas knockedDown(int xmlIdx) {
        GameCanvas boss = Play.spawn(xmlIdx, 24, GameCanvas.KIND_ALLY);
        Play.only(new GameCanvas[] {boss});
        return knockDown(boss);
    }

    // getting up the boss starts its sequence
    static GameCanvas knockDown(GameCanvas boss) {
        assertTrue(boss.receiveHit(1, GameCanvas.player));
        // Stops on the first frame either sequence begins; after 60 frames the boss is returned
        // anyway, and the callers' asserts catch a sequence that never started.
        for (int i = 0; i < 60 && !GameCanvas.sceneBusy && !GameCanvas.bossActive; i++) {
            Play.frames(1);
        }
        return boss;
    }

    @Test
    public void theTugOfWarIsWonByPressingFire() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas boss = knockedDown(9);
            assertTrue(GameCanvas.sceneBusy);
            assertNotNull(Play.world.questImage, "the prompt");
            int health = player.health;
            // Each fire press adds 3 to cursorAdvance where an idle frame takes 1, clamped to
            // 0..cursorLen; 300 frames bound the loop if the duel never ends.
            for (int i = 0; i < 300 && GameCanvas.sceneBusy; i++) {
                Play.tap(FIRE);
                Play.frames(1);
            }
            assertFalse(GameCanvas.sceneBusy);
            assertEquals(0, boss.health);
            assertEquals(health, player.health);
            assertNull(Play.world.questImage);
            Play.frames(30);
            assertEquals(1, player.stateFlags, "play goes on");
        }
    }

    @Test
    public void theTugOfWarIsLostWithoutFire() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas boss = knockedDown(9);
            int health = player.health;
            // Without fire the cursor only falls from cursorHalf by 1 a frame, so the boss wins:
            // the player loses 20 health and the boss keeps all of its health.
            for (int i = 0; i < 300 && GameCanvas.sceneBusy; i++) {
                Play.frames(1);
            }
            assertFalse(GameCanvas.sceneBusy);
            assertEquals(health - 20, player.health);
            assertEquals(32, player.stateFlags);
            assertEquals(boss.maxHealth, boss.health);
        }
    }

    @Test
    public void theFinisherRoundsStrikeOnTheRightKeysAndTheBossSummons() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas boss = knockedDown(12);
            assertTrue(GameCanvas.bossActive);
            assertEquals(2, player.stateFlags);
            assertNotNull(Play.world.questImage);
            // The four codes are tapped in turn, and only while the player's stateFlags is 2, so a
            // new prompt is met within four frames.
            int[] directions = {-1, -4, -2, -3};
            for (int i = 0; i < 200 && GameCanvas.bossActive; i++) {
                if (player.stateFlags == 2) {
                    Play.tap(directions[i % 4]);
                }
                Play.frames(1);
            }
            // A strike takes a fifth of the boss's health: a maxHealth of 100 leaves 80.
            assertEquals(boss.maxHealth * 4 / 5, boss.health, "one strike");
            assertEquals(-1, boss.eventFlag);
            // allocSlot only finds the slot and leaves it null, so the first summon's spawnSprite
            // fills it and the second takes the slot after it.
            int free = Play.world.allocSlot();
            for (int i = 0; i < 120 && Play.world.sprites[free] == null; i++) {
                Play.frames(1);
            }
            assertEquals(9, Play.world.sprites[free].xmlIdx, "summoned");
            assertEquals(11, Play.world.sprites[free + 1].xmlIdx);
            assertEquals(GameCanvas.KIND_ENEMY, Play.world.sprites[free + 1].kind);
        }
    }

    @Test
    public void theRoundIsLostWhenTimeRunsOut() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.player();
            GameCanvas boss = knockedDown(12);
            // With no key pressed readKeys raises cursorAdvance by 1 each frame until it stops at
            // cursorLen, and the round ends without a strike.
            for (int i = 0; i < 200 && GameCanvas.bossActive; i++) {
                Play.frames(1);
            }
            assertFalse(GameCanvas.bossActive);
            assertEquals(Play.world.cursorLen, Play.world.cursorAdvance);
            assertEquals(boss.maxHealth, boss.health);
            assertNull(Play.world.questImage);
        }
    }

    @Test
    public void aRoundWhosePlayerIsHitEndsAndTheNextKnockDownBeginsAnother() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas boss = knockedDown(12);
            assertTrue(GameCanvas.bossActive);
            GameCanvas summon = Play.spawn(11, -24, GameCanvas.KIND_ENEMY);
            assertTrue(player.receiveHit(0, summon));
            summon.dead = true;
            for (int i = 0; i < 10 && GameCanvas.bossActive; i++) {
                Play.frames(1);
            }
            assertFalse(GameCanvas.bossActive);
            assertNull(Play.world.questImage);
            Play.frames(30);
            knockDown(boss);
            assertTrue(GameCanvas.bossActive, "a new round");
            assertNotNull(Play.world.questImage);
        }
    }

    @Test
    public void aDownedPlayerReadsTheMessageAndContinuesForPoints() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            World world = Play.world;
            Play.only(new GameCanvas[0]);
            world.score = 25000;
            // Positions are in 1/256 pixel, so this moves the player 60 pixels to the right.
            player.posX += 60 << 8;
            player.applyDamage(500);
            for (int i = 0; i < 100 && !world.messagePending; i++) {
                Play.frames(1);
            }
            assertTrue(world.messagePending);
            assertEquals(1, world.continues);
            Play.frames(20);
            assertEquals(64, player.stateFlags, "down while the message shows");
            // Fire shows the next page while lines remain and clears messagePending on the last
            // one; ten taps bound the loop.
            for (int i = 0; i < 10 && world.messagePending; i++) {
                Play.tap(FIRE);
            }
            assertFalse(world.messagePending);
            Play.frames(1);
            assertEquals(Integer.MIN_VALUE, player.stateFlags);
            // runFrame releases the camera only once the player's stateFlags is no longer
            // Integer.MIN_VALUE, so it holds still until the player gets up.
            assertTrue(world.mainStage.dragging, "the camera is held");
            int cameraX = world.mainStage.posX;
            Play.frames(8);
            assertEquals(cameraX, world.mainStage.posX, "where the player went down");
            Play.frames(12);
            assertEquals(1, player.stateFlags);
            assertEquals(player.maxHealth, player.health);
            // The continue costs 10000 points here: 25000 falls to 15000, and energy is back at 0.
            assertEquals(15000, world.score);
            assertEquals(0, world.energy);
            assertFalse(world.mainStage.dragging);
        }
    }
}
