/*
 * Plays the stage frame by frame through Play, with the integrity checks passed and only chosen
 * sprites left beside the player, and checks enemy approach, attacks, knockdowns and drops, ally
 * immunity, solid obstacles and the energy gauge. Positions are in 1/256 pixel units, hence the
 * shifts by 8 when placing sprites. Loops run until a state appears or a frame limit is reached,
 * so a broken behaviour fails an assertion instead of hanging.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class EnemyTest {
    @Test
    public void anEnemyApproachesAndAttacksThePlayer() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.world.sprites[3];
            Play.only(new GameCanvas[] {enemy});
            int distance = Math.abs(enemy.posX - player.posX);
            int seen = 0;
            // Stops at the first frame the player loses health; seen ORs together every state
            // value the enemy passed through.
            for (int i = 0; i < 400 && player.health == player.maxHealth; i++) {
                Play.frames(1);
                seen |= enemy.stateFlags;
            }
            assertTrue(player.health < player.maxHealth, "hit");
            assertTrue(Math.abs(enemy.posX - player.posX) < distance, "came closer");
            // 4 is the state a walking player shows in PlayerTest; 0x1e00000 covers bits 21 to 24,
            // any of which counts as an attack.
            assertTrue((seen & 4) != 0 && (seen & 0x1e00000) != 0, "walked and attacked");
        }
    }

    @Test
    public void theSpinOfBehaviour11HitsAndEndsWithItsAnimation() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.world.sprites[4];
            Play.only(new GameCanvas[] {enemy});
            // A fixed seed makes the enemy's choices repeat on each run, so it reaches state
            // 262144 within the 400 frames.
            BaseCanvas.random = new Random(2);
            for (int i = 0; i < 400 && enemy.stateFlags != 262144; i++) {
                Play.frames(1);
            }
            assertEquals(262144, enemy.stateFlags, "taken from its behaviour table");
            // the player stands in its way
            player.posX = enemy.posX + (enemy.mirrored ? -8 << 8 : 8 << 8);
            player.posY = enemy.posY;
            int health = player.health;
            // its animation is 10 frames long
            for (int i = 0; i < 10 && enemy.stateFlags == 262144; i++) {
                Play.frames(1);
            }
            assertEquals(1, enemy.stateFlags);
            assertTrue(player.health < health, "the spin hit");
            enemy.applyDamage(enemy.health);
            assertEquals(32, enemy.stateFlags, "knocked down");
        }
    }

    @Test
    public void aDeadEnemyDropsItsItemAndGoes() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.world.sprites[3];
            Play.only(new GameCanvas[] {enemy});
            // Read before the kill: the drop is expected in the slot that is free now.
            int free = Play.world.allocSlot();
            enemy.applyDamage(enemy.health);
            assertEquals(32, enemy.stateFlags, "knocked down");
            // Sixty frames cover the knockdown, the enemy's removal and the drop's fall to posZ 0.
            Play.frames(60);
            assertTrue(enemy.dead);
            GameCanvas drop = Play.world.sprites[free];
            assertEquals(2, drop.itemType, "health, as its spawn record says");
            assertEquals(0, drop.posZ, "fallen to the ground");
        }
    }

    @Test
    public void anAllyShowsItsHealthAndEnemiesCannotHurtIt() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.player();
            GameCanvas enemy = Play.world.sprites[3];
            GameCanvas ally = Play.spawn(3, 60, GameCanvas.KIND_ALLY);
            Play.only(new GameCanvas[] {ally});
            // A hit from an enemy is refused, one from the player accepted.
            assertFalse(ally.receiveHit(0, enemy));
            Play.frames(1);
            // After one frame the ally's health shows near the top right: 27 pixels from the right
            // edge, row 16, is 0xff00ff.
            assertEquals(0xff00ff, Play.pixel(BaseCanvas.screenWidth - 27, 16));
            assertTrue(ally.receiveHit(0, GameCanvas.player));
        }
    }

    @Test
    public void solidsStopAtFlatSidesAndSlideAlongSlopedOnes() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas block = Play.spawn(6, 40, GameCanvas.KIND_OBSTACLE);
            Play.only(new GameCanvas[] {block});
            // the block's body: top -8 to bottom 8, its sides sloped at 45 degrees
            player.posX = block.posX;
            player.posY = block.posY - (30 << 8);
            // Key -2 maps to down, moving the player from 30 pixels above the block toward it for
            // 20 frames.
            Play.screen.keyPressed(-2);
            Play.frames(20);
            Play.screen.keyReleased(-2);
            // The player's bottom, posY plus bodyBox[3], must still be above the block's top at
            // -8.
            assertTrue((player.posY >> 8) + player.bodyBox[3] < (block.posY >> 8) - 8, "stopped on the flat top side");
            assertEquals(block.posX, player.posX);
            player.posX = block.posX - (50 << 8);
            player.posY = block.posY;
            Play.frames(4);
            Play.screen.keyPressed(-4);
            Play.frames(30);
            Play.screen.keyReleased(-4);
            int right = (player.posX >> 8) + player.bodyBox[2];
            int y = (player.posY >> 8) + player.bodyBox[3];
            // the left side runs from (left + 8, top) to (left - 8, bottom)
            assertTrue(right < (block.posX >> 8) - 16 - (y - (block.posY >> 8)), "kept out of the sloped side");
            // A changed posY shows the walk to the right was turned along the slope.
            assertNotEquals(block.posY, player.posY, "slid along it");
        }
    }

    @Test
    public void theEnergyGaugeMovesOverFramesAndPaysForSpecials() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.player();
            World world = Play.world;
            Play.only(new GameCanvas[0]);
            // Thirty spread over three frames: 10 reach the gauge after one frame and all 30 after
            // three.
            world.adjustValue(30, 3);
            Play.frames(1);
            assertEquals(10, world.energy);
            Play.frames(2);
            assertEquals(30, world.energy);
            assertEquals(0, world.computeArrowState());
            // Five hundred in one frame stops at maxEnergy.
            world.adjustValue(500, 1);
            Play.frames(1);
            assertEquals(world.maxEnergy, world.energy);
            assertEquals(2, world.computeArrowState());
            // Forty-five below full gives arrow state 1, between 0 at 30 energy and 2 at full.
            world.adjustValue(-45, 1);
            Play.frames(1);
            assertEquals(1, world.computeArrowState());
            // A drop past zero stops at 0, where the arrow state is -1 unless specialMode is 1.
            world.adjustValue(-1000, 2);
            Play.frames(2);
            assertEquals(0, world.energy);
            assertEquals(-1, world.computeArrowState());
            world.specialMode = 1;
            assertEquals(0, world.computeArrowState(), "a free special");
        }
    }
}
