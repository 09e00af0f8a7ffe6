/*
 * Plays the stage and checks how the tile map behaves in four tests. The first checks the camera's
 * scroll limits while an enemy wave is held open and after it is cleared. The second compares
 * buffered tile drawing with direct drawing at several offsets, and the third checks that a screen
 * shake returns to where it began. The fourth looks for sprites, shadows, health bars and the HUD
 * at chosen pixels. Game tests advance with Play.frames under the static mock from
 * Play.passChecks, while the tile test sets the screen and clip sizes itself and paints two maps
 * into images.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class StageTest {
    /**
     * Key code passed to keyPressed and keyReleased to walk right; ScriptTest uses it too.
     */
    static final int RIGHT = -4;

    @Test
    public void theCameraScrollsToTheStepsLimitUntilTheWaveIsCleared() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            World world = Play.world;
            // an enemy still alive far behind the camera holds the wave open
            GameCanvas left = world.sprites[3];
            Play.only(new GameCanvas[] {left});
            // -200 << 8 places the enemy 200 pixels left of the stage origin in 8.8 fixed point.
            // While it is not dead, the camera stops at the step's limit.
            left.posX = -200 << 8;
            left.offscreen = true;
            // the lane below the crates and obstacles
            player.posY = 160 << 8;
            Play.screen.keyPressed(RIGHT);
            Play.frames(120);
            // Stage posX is the screen offset, so -96 means the view has moved 96 pixels right,
            // and the limit is the screen width plus the same 96.
            assertEquals(-96, world.mainStage.posX, "the first step's right limit");
            assertEquals(BaseCanvas.screenWidth + 96, world.mainStage.getLimitX());
            assertNotNull(world.sprites[5], "the crate is brought in");
            assertNull(world.sprites[10]);
            // Marking the held enemy dead clears the wave, so the limit moves on to screenWidth +
            // 400 and slot 10 fills with the next wave.
            left.dead = true;
            Play.frames(100);
            assertTrue(world.mainStage.posX < -96);
            assertEquals(BaseCanvas.screenWidth + 400, world.mainStage.getLimitX());
            assertNotNull(world.sprites[10], "the next wave comes in");
            Play.screen.keyReleased(RIGHT);
            Play.frames(30);
            // Screen x is world x plus the map's negative offset. The 30 frames after the key is
            // released let the camera settle with the player at focusX.
            assertEquals(BaseCanvas.focusX, (player.posX >> 8) + world.mainStage.posX, "the player is kept at the camera's point");
        }
    }

    @Test
    public void bufferedTilesMatchTilesDrawnDirectly() {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Host.start();
            BaseCanvas.screenWidth = BaseCanvas.clipWidth = 64;
            BaseCanvas.screenHeight = BaseCanvas.clipHeight = 48;
            BaseCanvas.clipX = BaseCanvas.clipY = 0;
            byte[][] map = BaseCanvas.readByteArrays(World.STAGE_FILE, World.ENTRY_MAP);
            // Changes one map cell to tile 0 before both maps receive the same map.
            map[7][5] = 0;
            Image tiles = DrawTest.tiles(32, 16);
            TileMap buffered = new TileMap(16);
            TileMap direct = new TileMap(16);
            TileMap[] maps = {buffered, direct};
            Image[] drawn = {Image.createImage(64, 48), Image.createImage(64, 48)};
            for (int i = 0; i < 2; i++) {
                maps[i].setMap(map);
                maps[i].setTileset(tiles, "");
            }
            // Only the first map gets an offscreen buffer and the second draws tiles directly, so
            // any difference between the two shows up in the compared pixels.
            buffered.resizeBuffer(true, 64, 48);
            // The offsets cover no move, small moves, a one-pixel step from -40 to -41 on the same
            // rows, moves on both axes and a jump of 600 pixels.
            int[][] moves = {{0, 0}, {-7, -5}, {-40, -60}, {-41, -60}, {-100, -30}, {-20, -110}, {-600, 0}};
            for (int m = 0; m < moves.length; m++) {
                int[][] rgb = new int[2][64 * 48];
                for (int i = 0; i < 2; i++) {
                    maps[i].posX = moves[m][0];
                    maps[i].posY = moves[m][1];
                    BaseCanvas.currentGraphics = drawn[i].getGraphics();
                    BaseCanvas.fillViewport(0);
                    maps[i].paint();
                    drawn[i].getRGB(rgb[i], 0, 64, 0, 0, 64, 48);
                }
                assertArrayEquals(rgb[0], rgb[1], "at " + moves[m][0] + "," + moves[m][1]);
            }
        }
    }

    @Test
    public void aShakeEndsWhereItStarted() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.player();
            Play.only(new GameCanvas[0]);
            Play.screen.keyPressed(RIGHT);
            Play.frames(30);
            Play.screen.keyReleased(RIGHT);
            Play.frames(30);
            TileMap stage = Play.world.mainStage;
            int x = stage.posX;
            // With 2 move steps the map is 2 pixels off after one frame and back at x twelve
            // frames in.
            stage.setMoveSteps(2);
            Play.frames(1);
            assertEquals(x + 2, stage.posX);
            Play.frames(11);
            assertEquals(x, stage.posX);
        }
    }

    @Test
    public void spritesShadowsHealthBarsAndTheHudAreDrawn() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.world.sprites[3];
            Play.only(new GameCanvas[] {enemy});
            Play.world.score = 1234;
            Play.world.energy = 50;
            enemy.posX = player.posX;
            // 6 << 8 puts the enemy 6 pixels lower than the player, and the first checks expect it
            // drawn over the player.
            enemy.posY = player.posY + (6 << 8);
            enemy.applyDamage(5);
            Play.frames(1);
            int x = (player.posX >> 8) + Play.world.mainStage.posX;
            int y = (player.posY >> 8) + Play.world.mainStage.posY;
            // the nearer enemy covers the player, its health bar over its head
            assertEquals(0xd02020, Play.pixel(x, y - 10));
            // The enemy's screen y is y + 6; the health-bar pixel checked lies 42 pixels above
            // that and 11 pixels left of x.
            assertEquals(0xff0000, Play.pixel(x - 11, y + 6 - 38 - 4));
            enemy.posY = player.posY - (6 << 8);
            Play.frames(1);
            assertEquals(0x3050ff, Play.pixel(x, y - 10));
            assertEquals(0x212121, Play.pixel(x, y + 2), "the player's shadow");
            assertEquals(0x00ff00, Play.pixel(5, 4), "health");
            assertEquals(0x0080ff, Play.pixel(5, 10), "energy");
            assertEquals(0x000000, Play.pixel(27, 10));
            boolean score = false;
            // Scans the rightmost 40 columns of row 8 for any white pixel of the score.
            for (int i = BaseCanvas.screenWidth - 40; i < BaseCanvas.screenWidth; i++) {
                score |= Play.pixel(i, 8) == 0xffffff;
            }
            assertTrue(score);
            // The icon colour must be absent before the weapon fields are set, so the later match
            // comes from those fields.
            assertNotEquals(0x20c020, Play.pixel(40, 12));
            player.weapon = 16;
            player.weaponAmmo = 5;
            Play.world.hudFrame = 4;
            Play.frames(1);
            assertEquals(0x20c020, Play.pixel(40, 12), "the weapon icon");
        }
    }
}
