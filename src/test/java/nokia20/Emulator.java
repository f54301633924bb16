/*
 * Installs MicroEmulator's default device once per JVM, so tests can build lcdui fonts and images
 * without a screen.
 */
package nokia20;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test fixture: installs MicroEmulator's default device, which lcdui Font and Image need.
 */
public final class Emulator
{
    public static void start() throws Exception
    {
        // Later calls return at once, so every test may call this and the first device stays in
        // place.
        if(DeviceFactory.getDevice() != null)
            return;
        // A headless context: no display component, resources come from the test class path, and
        // every platform request is refused by returning false.
        EmulatorContext context = new EmulatorContext()
        {
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // DeviceImpl.create loads the default device description through the test class loader,
        // using the J2SE display, input and font objects built above.
        DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }
}
