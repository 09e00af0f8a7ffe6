/*
 * Drives the game's script interpreter frame by frame, both through the stage's own scenes and
 * through short byte blocks the tests build, and checks the sprite and world fields each block
 * leaves behind. Everything runs under the static mock from Play.passChecks. The run helper puts a
 * test block into the world's block table at index 7 and starts it on one sprite, so later frames
 * step it like any stage block. Each test spawns the sprites it needs and passes Play.only the
 * sprites it keeps.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class ScriptTest {
    @Test
    public void theOpeningSceneWalksThePlayerInAndHandsBackControl() throws Exception {
        // The static mock is in force only inside the try block, and closing it at the end removes
        // the stubbing before the next test.
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.start();
            World world = Play.world;
            GameCanvas player = GameCanvas.player;
            GameCanvas enemy = world.sprites[3];
            assertTrue(world.isScripted);
            assertEquals(world.playerIndex, world.cameraIndex);
            int frames = 0;
            // The 200-frame bound turns a scene that never ends into a failed assertion instead of
            // a hung test. The key pressed each frame checks that the walk-in ignores input, as
            // the message on the position check says.
            while (world.isScripted && frames++ < 200) {
                Play.screen.keyPressed(-3);
                Play.frames(1);
            }
            assertFalse(world.isScripted);
            assertEquals(64, player.posX >> 8, "walked in, keys or not");
            assertEquals(1, player.stateFlags);
            assertEquals(player.maxHealth, player.health, "nobody fought meanwhile");
            assertEquals(1, enemy.eventFlag, "event 1 was raised");
            assertEquals(-1, world.globalScript.state);
        }
    }

    // a script block of the test's run by the sprite, as applyScriptCode runs the stage's
    static ScriptReader run(GameCanvas s, byte[] code) {
        // Keeps the stage's blocks 0 to 6 and puts the test code at index 7, so the stage needs at
        // least seven blocks. Any block past index 6 is dropped, and the new table stays in the
        // world after the call.
        byte[][] blocks = Play.world.scriptBlocks;
        Play.world.scriptBlocks = new byte[][] {blocks[0], blocks[1], blocks[2], blocks[3], blocks[4], blocks[5], blocks[6], code};
        s.applyScriptCode(7);
        return s.script;
    }

    @Test
    public void commandsWaitMoveAndChangeState() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.player();
            GameCanvas enemy = Play.spawn(1, 30, GameCanvas.KIND_ENEMY);
            Play.only(new GameCanvas[] {enemy});
            int x = enemy.posX >> 8;
            // The byte at index 10 is computed as x + 9, the column the later checks expect the
            // enemy to reach.
            ScriptReader script = run(enemy, new byte[] {10, 3, 26, 5, 1, 1, 46, 1, 2, 0, (byte) (x + 9), 26, 1, 1, 1, 6, 0});
            assertEquals(0, script.state);
            Play.frames(2);
            assertEquals(1, enemy.stateFlags, "still waiting");
            // The third frame is the first on which stateFlags has become 32.
            Play.frames(1);
            assertEquals(32, enemy.stateFlags);
            // 9 pixels at 2 a frame: the odd pixel first, then four frames
            assertEquals(x + 1, enemy.posX >> 8);
            // Velocity uses the same 8.8 fixed point as posX: 512 >> 8 is 2 pixels a frame.
            assertEquals(512, enemy.velX);
            Play.frames(3);
            // Three more frames at 2 pixels add 6, taking the enemy from x + 1 to x + 7; one more
            // frame brings it to x + 9.
            assertEquals(x + 7, enemy.posX >> 8);
            Play.frames(1);
            assertEquals(x + 9, enemy.posX >> 8);
            // In the same frame the target is reached, the rest of the block runs: stateFlags
            // becomes 2, the sprite is mirrored and the script ends with state -1.
            assertEquals(2, enemy.stateFlags);
            assertTrue(enemy.mirrored);
            assertEquals(-1, script.state, "ended");
            assertEquals(-100, script.repeatCount);
        }
    }

    @Test
    public void opcode38EndsTheScriptOnceTheEventHasCome() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            Play.player();
            GameCanvas enemy = Play.spawn(1, 30, GameCanvas.KIND_ENEMY);
            Play.only(new GameCanvas[] {enemy});
            // The same block runs twice. With eventFlag 1 it goes on and sets state 2. With
            // eventFlag 2 it ends at once, and stateFlags keeps the 1 set by changeState.
            byte[] code = {38, 2, 26, 1, 1, 0, 10, 50};
            enemy.eventFlag = 1;
            run(enemy, code);
            assertEquals(2, enemy.stateFlags, "goes on before event 2");
            enemy.changeState(1, true);
            enemy.eventFlag = 2;
            ScriptReader script = run(enemy, code);
            assertEquals(1, enemy.stateFlags);
            assertEquals(-1, script.state);
        }
    }

    @Test
    public void eachEndCodeOfTheScript() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            GameCanvas enemy = Play.spawn(1, 30, GameCanvas.KIND_ENEMY);
            Play.only(new GameCanvas[] {enemy});
            // Each block puts a different end code after 6: -1 clears the enemy's keepAlive, -2
            // clears the player's, 1 clears world.isScripted, 2 sets the enemy's eventFlag to 1,
            // and 0 only ends the script.
            run(enemy, new byte[] {6, -1});
            assertFalse(enemy.keepAlive);
            run(enemy, new byte[] {6, -2});
            assertFalse(player.keepAlive);
            // isScripted is set first so the check below can see end code 1 clear it.
            Play.world.isScripted = true;
            run(enemy, new byte[] {6, 1});
            assertFalse(Play.world.isScripted);
            run(enemy, new byte[] {6, 2});
            assertEquals(1, enemy.eventFlag);
            enemy.keepAlive = true;
            ScriptReader script = run(enemy, new byte[] {6, 0});
            assertTrue(enemy.keepAlive);
            assertEquals(-1, script.state);
            // the stage's taunt: faces left, holds its frame, waits, then 8 holds the script
            enemy.applyScriptCode(3);
            Play.frames(7);
            assertEquals(0, enemy.script.state);
            Play.frames(1);
            assertEquals(1, enemy.script.state);
            assertEquals(2, enemy.stateFlags);
            assertTrue(enemy.hold);
            assertTrue(enemy.mirrored);
        }
    }

    @Test
    public void aDeathScriptPlaysASceneThatSetsATaggedAllyGoing() throws Exception {
        try (MockedStatic<GameCanvas> checks = Play.passChecks()) {
            GameCanvas player = Play.player();
            World world = Play.world;
            // the first wave gone, the player walks on in the lane below the crates until the
            // second wave's spawn record 12 comes in
            Play.only(new GameCanvas[0]);
            player.posY = 160 << 8;
            Play.screen.keyPressed(StageTest.RIGHT);
            // Walks right for up to 400 frames, stopping as soon as slot 12 is filled.
            for (int i = 0; i < 400 && world.sprites[12] == null; i++) {
                Play.frames(1);
            }
            Play.screen.keyReleased(StageTest.RIGHT);
            GameCanvas enemy = world.sprites[12];
            GameCanvas ally = world.findSpriteByTag((short) -5);
            assertSame(world.sprites[11], ally, "spawn record 11 carries tag -5");
            Play.only(new GameCanvas[] {enemy, ally});
            // This is the slot handed out next; the test expects the enemy's health drop to land
            // in it.
            int free = world.allocSlot();
            // Damage equal to its health kills the enemy, which starts its death script.
            enemy.applyDamage(enemy.health);
            for (int i = 0; i < 80 && !world.isScripted; i++) {
                Play.frames(1);
            }
            assertTrue(world.isScripted, "the scene of block 6");
            assertEquals(enemy.spawnIndex, world.cameraIndex);
            assertEquals(2, world.sprites[free].itemType, "45 drops health where the enemy fell");
            assertEquals(0, ally.script.state, "told by 43 to wait for the scene with 24");
            int energy = world.allocSlot();
            // The scene is over once the ally's eventFlag turns nonzero, since the ally's script
            // ends with code 2.
            for (int i = 0; i < 80 && ally.eventFlag == 0; i++) {
                Play.frames(1);
            }
            assertFalse(world.isScripted);
            assertEquals(world.playerIndex, world.cameraIndex);
            assertEquals(world.mainStage.groundY + 3, ally.posY >> 8, "32 moved it");
            assertTrue(ally.shadowVisible, "37 toggled the shadow twice");
            assertEquals(8, world.sprites[energy].itemType, "45 dropped energy at the player");
            // 48 << 8 is 48 pixels in the 8.8 fixed point of posX.
            assertTrue(Math.abs(world.sprites[energy].posX - player.posX) < 48 << 8);
            assertEquals(1, ally.eventFlag, "ended with 2: marked");
        }
    }
}
