/*
 * Checks how the MIDlet starts and how records are stored. One test runs the MIDlet in a separate
 * headless emulator process and reads the JVM's class-load log. The others call
 * BaseCanvas.accessRecord and the GameCanvas static accessors directly after Host.start. The
 * splash test sets private static fields of GameCanvas by reflection and puts splashStage back to
 * 0 afterwards, because static state outlives the test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

public class StartTest {
    @Test
    public void theLicenceCheckEndsTheMidletAtTheSplash() throws Exception {
        // The child JVM reuses this test's class path and logs each class it loads, so its output
        // shows which classes were reached.
        ProcessBuilder run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Xlog:class+load", "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--rms", "memory", "--appclassloader", "system", "TMIDlet");
        final Process emulator = run.redirectErrorStream(true).start();
        final StringBuffer out = new StringBuffer();
        // Reads the merged output on a separate thread so the child never blocks on a full pipe.
        // StringBuffer is synchronized, which matters because the main thread reads it while this
        // thread appends.
        new Thread() {
            public void run() {
                try {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(emulator.getInputStream()));
                    for (String line; (line = lines.readLine()) != null;) {
                        out.append(line).append('\n');
                    }
                } catch (Exception e) {}
            }
        }.start();
        // the emulator keeps running after the MIDlet has ended
        for (int i = 0; i < 300 && out.indexOf("Error starting MIDlet") < 0; i++) {
            Thread.sleep(100);
        }
        emulator.destroyForcibly();
        // A class-load log line puts "source:" after the class name, so these checks mean
        // GameCanvas was loaded and World never was.
        assertTrue(out.indexOf("GameCanvas source:") > 0, "the splash is built");
        assertTrue(out.indexOf("notifyDestroyed") > 0, "the MIDlet ends itself");
        assertTrue(out.indexOf("World source:") < 0, "no game is started");
    }

    @Test
    public void recordsAreStoredAndLoaded() {
        Host.start();
        byte[] saved = {1, 2, 3};
        byte[] loaded = new byte[3];
        // a new store gets the record added, which reports false
        assertFalse(BaseCanvas.accessRecord("scores", 1, saved, false));
        assertTrue(BaseCanvas.accessRecord("scores", 1, loaded, true));
        assertArrayEquals(saved, loaded);
        saved[0] = 9;
        assertTrue(BaseCanvas.accessRecord("scores", 1, saved, false));
        assertTrue(BaseCanvas.accessRecord("scores", 1, loaded, true));
        assertEquals(9, loaded[0]);
        // a record past the last one is cleared and added
        assertFalse(BaseCanvas.accessRecord("scores", 3, loaded, true));
        assertArrayEquals(new byte[3], loaded);
        assertTrue(BaseCanvas.accessRecord("scores", 2, loaded, true));
    }

    @Test
    public void nothingIsGivenBeforeTheSplashHasRun() throws Exception {
        Host.start();
        TMIDlet midlet = new TMIDlet();
        midlet.pauseApp();
        Display.getDisplay(midlet).setCurrent(new Blank());
        Field splashMidlet = GameCanvas.class.getDeclaredField("midlet");
        splashMidlet.setAccessible(true);
        splashMidlet.set(null, midlet);
        // Waits up to 2 seconds for the display to report the Blank canvas as current.
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(0L, GameCanvas.currentTime());
        assertNull(GameCanvas.openResource(null, "stage.bin"));
        assertNull(GameCanvas.currentDisplayable());
        Field stage = GameCanvas.class.getDeclaredField("splashStage");
        stage.setAccessible(true);
        // With splashStage set to 1, the same accessors return real values.
        stage.set(null, Integer.valueOf(1));
        try {
            assertTrue(GameCanvas.currentTime() > 0);
            assertNotNull(GameCanvas.openResource(null, "stage.bin"));
            assertNotNull(GameCanvas.openResource(World.class, "/stage.bin"));
            assertSame(Display.getDisplay(midlet).getCurrent(), GameCanvas.currentDisplayable());
        } finally {
            stage.set(null, Integer.valueOf(0));
        }
    }

    // any displayable to be current
    static class Blank extends javax.microedition.lcdui.Canvas {
        protected void paint(javax.microedition.lcdui.Graphics g) {
        }
    }
}
