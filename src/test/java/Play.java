import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.mockito.MockedStatic;

/**
 * Starts the game behind the licence check, as GameCanvas.startMidlet does, and drives its
 * frames and keys on the test's thread.
 */
final class Play {
    static TMIDlet midlet;
    static GameScreen screen;
    static World world;
    static Image image;

    /**
     * The integrity checks passed, on this thread, until the result is closed.
     */
    static MockedStatic<GameCanvas> passChecks() {
        MockedStatic<GameCanvas> checks = mockStatic(GameCanvas.class, CALLS_REAL_METHODS);
        checks.when(GameCanvas::isChecksum1Invalid).thenReturn(false);
        checks.when(GameCanvas::isChecksum14Invalid).thenReturn(false);
        checks.when(GameCanvas::isChecksum16Invalid).thenReturn(false);
        return checks;
    }

    static GameScreen start() throws Exception {
        Host.start();
        GameCanvas.activeTarget = -1;
        BaseCanvas.random = new Random(7);
        midlet = new TMIDlet();
        midlet.init();
        midlet.resume();
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 200 && display.getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        screen = (GameScreen) display.getCurrent();
        screen.showNotify();
        world = GameCanvas.world;
        image = Image.createImage(screen.getWidth(), screen.getHeight());
        return screen;
    }

    // started, with the opening scene played
    static GameCanvas player() throws Exception {
        start();
        while (world.isScripted) {
            frames(1);
        }
        return GameCanvas.player;
    }

    static void frames(int n) {
        while (n-- > 0) {
            screen.paint(image.getGraphics());
        }
    }

    // a key pressed for one frame
    static void tap(int key) {
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // a sprite dx pixels right of the player, brought in as the boss summons are
    static GameCanvas spawn(int xmlIdx, int dx, int kind) {
        return spawn(xmlIdx, dx, 1, kind);
    }

    static GameCanvas spawn(int xmlIdx, int dx, int state, int kind) {
        GameCanvas p = GameCanvas.player;
        int slot = world.allocSlot();
        world.spawnSprite(xmlIdx, p.posX + (dx << 8), p.posY, 0, state, 0, kind, (short) -1);
        return world.sprites[slot];
    }

    // only the player and the sprites given stay on the stage
    static void only(GameCanvas[] kept) {
        for (int i = 0; i < world.sprites.length; i++) {
            GameCanvas s = world.sprites[i];
            if (s != null && s != GameCanvas.player && s.kind != GameCanvas.KIND_TRIGGER) {
                s.dead = true;
                for (int k = 0; k < kept.length; k++) {
                    s.dead &= s != kept[k];
                }
            }
        }
    }
}
