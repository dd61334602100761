/*
 * Builds a windowless MicroEmulator device for tests: an anonymous EmulatorContext supplies a
 * no-UI display component, J2SE input, display and font manager, and resources from the test class
 * path. Common then installs a J2SE device created from the default location, and a record store
 * manager held in memory. The class lock and the started flag make later calls return at once.
 */
import java.io.InputStream;

import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test set-up from shared/host.md: a device without a window, so Image, Font, Graphics and
 * RecordStore work in unit tests. Call start() once per JVM.
 */
public final class Emulator {
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        // Set before any setup step, so even a setup that throws leaves later calls returning at
        // once.
        started = true;
        EmulatorContext context = new EmulatorContext() {
            final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            // Field initialisers run in order, so displayComponent and inputMethod are already set
            // when this context is handed to the display.
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            // Every platform request is refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        try {
            // An IOException from creating the device is rethrown unchecked, so start() declares
            // no checked exception.
            common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }
}
