/*
 * Builds, once per JVM, a MicroEmulator context with no window, using the J2SE input method,
 * device display and font manager, and hands it to Common.initParams with a default device entry.
 * Resources resolve through Host's class, so test resources on the classpath serve as the MIDlet's
 * files.
 */
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The emulator's device without a window, set up once the way org.microemu.app.Headless does,
 * so canvases, images and record stores work in tests.
 */
final class Host {
    private static boolean started;

    static synchronized void start() {
        // The synchronized guard lets every test class call start() while only the first call sets
        // the device up.
        if (started) {
            return;
        }
        started = true;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            // No platform request is served; each reports false.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        ArrayList params = new ArrayList();
        // Passes --rms memory, selecting the emulator's in-memory record store.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }
}
