/*
 * Spawns pickups, a barrel and a crate beside the player, takes or hits them with the fire key
 * through Play, and checks the effects on health, score, energy, the carried weapon and the HUD
 * frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class ObjectTest {
    static final int FIRE = 53;

    // a pickup of the given state at the player's feet, picked up with fire
    static GameCanvas take(int state) {
        // Object 18 with kind 8 at dx 0; six frames follow the one-frame tap.
        GameCanvas pickup = Play.spawn(18, 0, state, 8);
        Play.tap(FIRE);
        Play.frames(6);
        return pickup;
    }

    @Test
    public void pickupsOfEveryKindAreTaken() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            World world = Play.world;
            Play.only(new GameCanvas[0]);
            player.health = 50;
            // State 2 adds 30 health, from 50 to 80, and the pickup is gone.
            assertTrue(take(2).dead);
            assertEquals(80, player.health);
            player.health = player.maxHealth;
            take(2);
            // At full health it scores 300; state 4 then adds 500, and state 8 gives 40 energy, or
            // 200 points once energy is full.
            assertEquals(300, world.score, "full health turns it into points");
            take(4);
            assertEquals(800, world.score);
            take(8);
            assertEquals(40, world.energy);
            world.energy = world.maxEnergy;
            take(8);
            assertEquals(1000, world.score);
            int[] ammo = {20, 20, 60, 15};
            // States 16, 32, 64 and 128 each give their weapon with its ammo and HUD frame 4 to 7;
            // from the second on, the slot free before the take gets the previous weapon, state 8
            // << i.
            for (int i = 0; i < 4; i++) {
                int free = world.allocSlot();
                take(16 << i);
                assertEquals(16 << i, player.weapon);
                assertEquals(ammo[i], player.weaponAmmo);
                assertEquals(4 + i, world.hudFrame);
                if (i > 0) {
                    assertEquals(8 << i, world.sprites[free].itemType, "the weapon before is dropped");
                }
            }
        }
    }

    @Test
    public void aBarrelIsCarriedAndThrownAtEnemiesAndBreaks() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas barrel = Play.spawn(4, 10, 64);
            GameCanvas enemy = Play.spawn(1, 50, GameCanvas.KIND_ENEMY);
            Play.only(new GameCanvas[] {barrel, enemy});
            // Fire beside the barrel gives state 256, then 512 while held; holding fire lifts it,
            // state 8192, and letting go throws it.
            Play.tap(FIRE);
            assertEquals(256, player.stateFlags);
            Play.frames(2);
            assertEquals(512, player.stateFlags, "held");
            Play.screen.keyPressed(FIRE);
            Play.frames(2);
            assertEquals(8192, player.stateFlags);
            assertTrue(barrel.posZ < 0, "lifted");
            Play.screen.keyReleased(FIRE);
            for (int i = 0; i < 40 && !barrel.dead; i++) {
                Play.frames(1);
            }
            assertTrue(enemy.health < enemy.maxHealth, "the barrel hits the enemy");
            assertTrue(barrel.dead, "and breaks");
        }
    }

    @Test
    public void aCrateBreaksOnTheSecondHitAndDropsItsItem() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas crate = Play.spawn(5, 20, 2048);
            crate.pendingCommand = 102;
            Play.only(new GameCanvas[] {crate});
            // Read first, because the crate's item is expected in the slot free before it breaks.
            int free = Play.world.allocSlot();
            // Up to 40 fire taps, one frame apart, ending once the crate's kind is no longer 2048.
            for (int i = 0; i < 40 && crate.kind == 2048; i++) {
                Play.tap(FIRE);
                Play.frames(1);
            }
            assertEquals(128, crate.kind, "broken, it stays as debris");
            assertEquals(16, crate.stateFlags);
            assertEquals(4, Play.world.sprites[free].itemType, "points");
        }
    }
}
