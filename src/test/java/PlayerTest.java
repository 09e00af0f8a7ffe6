/*
 * Drives the player by raw key codes through Play on a cleared stage and checks walking, running,
 * grabbing and throwing, combos, weapons and energy-paid specials by their stateFlags values, and
 * the key map with its held and pressed masks. A press stays down across frames until keyReleased,
 * so each test pairs them.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class PlayerTest {
    /**
     * Codes as passed to keyPressed: 53 and 48 are the codes of the digit keys 5 and 0.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = 53, SPECIAL = 48;

    @Test
    public void thePlayerWalksAllWaysAndRunsOnADoubleTap() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            Play.only(new GameCanvas[0]);
            int x = player.posX, y = player.posY;
            Play.screen.keyPressed(RIGHT);
            Play.frames(4);
            // State 4 while walking, with posX growing to the right.
            assertEquals(4, player.stateFlags);
            assertTrue(player.posX > x);
            // a second tap while walking runs
            Play.screen.keyReleased(RIGHT);
            Play.frames(1);
            Play.screen.keyPressed(RIGHT);
            Play.frames(2);
            assertEquals(8, player.stateFlags);
            assertEquals(768, player.velX);
            Play.screen.keyReleased(RIGHT);
            // Six frames after release the run has ended and state 1 is back.
            Play.frames(6);
            assertEquals(1, player.stateFlags);
            Play.screen.keyPressed(UP);
            Play.frames(4);
            // Up lowers posY, and velX left from the run is 0.
            assertTrue(player.posY < y);
            assertEquals(0, player.velX);
            Play.screen.keyReleased(UP);
            x = player.posX;
            Play.screen.keyPressed(LEFT);
            Play.frames(4);
            assertTrue(player.mirrored);
            assertTrue(player.posX < x);
        }
    }

    @Test
    public void aComboChainKnocksAnEnemyDown() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.spawn(1, 20, GameCanvas.KIND_ENEMY);
            Play.only(new GameCanvas[] {enemy});
            enemy.health = 200;
            int seen = 0;
            // Each pass taps fire for one frame and waits another; seen collects the player's
            // states until the enemy shows 32.
            for (int i = 0; i < 60 && enemy.stateFlags != 32; i++) {
                Play.tap(FIRE);
                Play.frames(1);
                seen |= player.stateFlags;
            }
            // 0x3e00000 is bits 21 to 25, the five steps, and every one of them must appear.
            assertEquals(2097152 | 4194304 | 8388608 | 16777216 | 33554432, seen & 0x3e00000, "each step of the chain");
            assertEquals(32, enemy.stateFlags);
            assertTrue(enemy.health < enemy.maxHealth);
            assertTrue(Play.world.combo >= 5);
        }
    }

    @Test
    public void walkingIntoAnEnemyGrabsItAndFireThrowsIt() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.spawn(1, 24, GameCanvas.KIND_ENEMY);
            Play.only(new GameCanvas[] {enemy});
            Play.screen.keyPressed(RIGHT);
            // Walks right for up to 30 frames until the grab state 1024.
            for (int i = 0; i < 30 && player.stateFlags != 1024; i++) {
                Play.frames(1);
            }
            Play.screen.keyReleased(RIGHT);
            assertEquals(1024, player.stateFlags);
            // activeTarget holds the grabbed enemy's spawnIndex, and -1 once it is let go.
            assertEquals(enemy.spawnIndex, GameCanvas.activeTarget);
            assertTrue(enemy.posZ < 0, "held up");
            int health = enemy.health;
            Play.screen.keyPressed(FIRE);
            Play.frames(6);
            Play.screen.keyReleased(FIRE);
            assertEquals(-1, GameCanvas.activeTarget, "let go");
            // Fire held for six frames throws it, state 16384 with damage; twelve frames later it
            // is over 30 pixels right of the player.
            assertEquals(16384, enemy.stateFlags);
            assertTrue(enemy.health < health);
            Play.frames(12);
            assertTrue(enemy.posX > player.posX + (30 << 8), "thrown away");
        }
    }

    @Test
    public void aWeaponIsPickedUpUsedAndDropped() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            Play.only(new GameCanvas[0]);
            // Object 18 with state 16 and kind 8 at the player's feet.
            GameCanvas pipe = Play.spawn(18, 0, 16, 8);
            Play.tap(FIRE);
            // 131072 shows on the frame of the tap; six frames later weapon 16 with 20 ammo is
            // carried.
            assertEquals(131072, player.stateFlags);
            Play.frames(6);
            assertEquals(16, player.weapon);
            assertEquals(20, player.weaponAmmo);
            assertTrue(pipe.dead);
            Play.tap(FIRE);
            assertEquals(32768, player.stateFlags);
            Play.frames(8);
            // With ammo at 0 the next frame drops the weapon into the free slot as itemType 16.
            player.weaponAmmo = 0;
            int free = Play.world.allocSlot();
            Play.frames(1);
            assertEquals(0, player.weapon);
            assertEquals(16, Play.world.sprites[free].itemType, "dropped as a pickup");
        }
    }

    @Test
    public void theSpecialAndTheSuperMovesArePaidWithEnergy() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            Play.only(new GameCanvas[0]);
            // With 0 energy nothing starts; with 20 the special starts, state 262144.
            Play.tap(SPECIAL);
            assertEquals(1, player.stateFlags, "no energy, no special");
            Play.world.energy = 20;
            Play.tap(SPECIAL);
            assertEquals(262144, player.stateFlags);
            Play.frames(12);
            Play.world.energy = 60;
            // With 60 the super move begins as Integer.MIN_VALUE with the game paused, turns to
            // 524288 after 12 frames, unpaused, and within 14 more frames spends all the energy.
            Play.tap(SPECIAL);
            assertEquals(Integer.MIN_VALUE, player.stateFlags);
            assertTrue(GameCanvas.paused);
            Play.frames(12);
            assertEquals(524288, player.stateFlags);
            assertFalse(GameCanvas.paused);
            Play.frames(14);
            assertEquals(0, Play.world.energy, "all energy is spent");
            Play.world.energy = 100;
            // With 100 the state is 0 at first and 1048576 after 12 frames.
            Play.tap(SPECIAL);
            assertEquals(0, player.stateFlags);
            Play.frames(12);
            assertEquals(1048576, player.stateFlags);
        }
    }

    @Test
    public void keysMapToMasksHeldAndPressed() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.start();
            assertEquals(BaseCanvas.KEY_5, BaseCanvas.keyToAction(53));
            assertEquals(BaseCanvas.KEY_DOWN, BaseCanvas.keyToAction(-2));
            assertEquals(BaseCanvas.KEY_FIRE, BaseCanvas.keyToAction(-5));
            assertEquals(BaseCanvas.KEY_SOFT_LEFT, BaseCanvas.keyToAction(-6));
            // Both flags set change the map: 53 becomes fire, and -2, -5 and -6 become left, right
            // and down.
            BaseCanvas.altKeyMap = true;
            BaseCanvas.extendedKeys = true;
            try {
                assertEquals(BaseCanvas.KEY_FIRE, BaseCanvas.keyToAction(53));
                assertEquals(BaseCanvas.KEY_LEFT, BaseCanvas.keyToAction(-2));
                assertEquals(BaseCanvas.KEY_RIGHT, BaseCanvas.keyToAction(-5));
                assertEquals(BaseCanvas.KEY_DOWN, BaseCanvas.keyToAction(-6));
            } finally {
                BaseCanvas.altKeyMap = false;
                BaseCanvas.extendedKeys = false;
            }
            // A code with no mapping gives 0.
            assertEquals(0, BaseCanvas.keyToAction(99));
            // a press counts as pressed for one frame and held until released
            Play.screen.keyPressed(UP);
            Play.screen.keyPressed(RIGHT);
            Play.frames(1);
            assertTrue(BaseCanvas.isKeyHeld(BaseCanvas.KEY_RIGHT));
            assertFalse(BaseCanvas.isKeyHeld(BaseCanvas.KEY_UP), "the last press replaces the others");
            // Pressed holds only in the frame of the press, while held stays until the release.
            assertFalse(BaseCanvas.isKeyPressed(BaseCanvas.KEY_RIGHT));
            Play.screen.keyReleased(RIGHT);
            Play.frames(1);
            assertFalse(BaseCanvas.isKeyHeld(BaseCanvas.KEY_RIGHT));
            Play.screen.keyPressed(FIRE);
            // Clears a key still down without any keyReleased.
            Play.screen.resetInput();
            Play.frames(1);
            assertFalse(BaseCanvas.isKeyHeld(BaseCanvas.KEY_5));
        }
    }
}
