package unity;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: one in-process MicroEmulator phone per JVM, started the way org.microemu.app.Headless does. */
public final class Phone {
    /**
     * Shared by every start in the JVM; it records destroys and platform requests instead of
     * acting on them.
     */
    static final class Host extends Common {
        volatile boolean destroyed;
        final ArrayList<String> requests = new ArrayList<String>();
        Host(EmulatorContext context) {
            super(context);
        }
        void load(String jadFile, Map<String, String> extra) throws Exception {
            // Cleared first so extras from an earlier start do not carry over into this one.
            jad.clear();
            InputStream in = new FileInputStream(jadFile);
            try {
                jad.read(in);
            } finally {
                in.close();
            }
            for (Map.Entry<String, String> e : extra.entrySet()) {
                // Put after the file is read, so an extra overrides the jad's own value of the
                // same key.
                jad.getMainAttributes().putValue(e.getKey(), e.getValue());
            }
        }
        public void notifyDestroyed(MIDletContext context) {
            destroyed = true;
        }
        public boolean platformRequest(String url) {
            requests.add(url);
            // The URL is only recorded; false tells the MIDlet it need not exit for the request.
            return false;
        }
    }

    private static Host host;
    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    private static final J2SEInputMethod INPUT = new J2SEInputMethod();
    private static J2SEDeviceDisplay deviceDisplay;
    private static final J2SEFontManager FONTS = new J2SEFontManager();
    /**
     * A KeyEvent needs a non-null source, though nothing here reads it.
     */
    private static final Component SOURCE = new Component() { };

    public MIDlet midlet;

    private static synchronized Host host() {
        if (host == null) {
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return DISPLAY; }
                public InputMethod getDeviceInputMethod() { return INPUT; }
                // Read at call time: deviceDisplay is built after this context because its
                // constructor takes the context.
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return FONTS; }
                public InputStream getResourceAsStream(String name) {
                    // Resources come through the current MIDlet's class, so from its own fresh
                    // loader.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return host.platformRequest(url); }
            };
            deviceDisplay = new J2SEDeviceDisplay(context);
            host = new Host(context);
            ArrayList<String> args = new ArrayList<String>();
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            // A 240x320 screen; screen() repaints exactly that area.
            host.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
            FileRecordStoreManager rms = new FileRecordStoreManager() {
                public File getSuiteFolder() {
                    File folder = new File(System.getProperty("user.home"), "rms");
                    // Made again on every call because a clean start deletes the whole folder.
                    folder.mkdirs();
                    return folder;
                }
            };
            host.setRecordStoreManager(rms);
        }
        return host;
    }

    /** Starts the launcher MIDlet with suite.jad and the extra app properties, on clean record stores. */
    public static Phone start(Map<String, String> properties) throws Exception {
        return start(properties, true);
    }

    /** Starts the launcher MIDlet again; with clean false the record stores of the last run stay. */
    public static Phone start(Map<String, String> properties, boolean clean) throws Exception {
        Host h = host();
        h.load("suite.jad", properties);
        // The host outlives each start, so its flags and requests are reset here.
        h.destroyed = false;
        h.requests.clear();
        Phone phone = new Phone();
        // The thread context is set only for initialisation, construction and startApp, and
        // cleared even when one of them throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            if (clean) {
                deleteTree(new File(System.getProperty("user.home"), "rms"));
            }
            // Loaded by name from a new loader so that static state starts fresh. The cast works
            // because javax classes come from the parent.
            phone.midlet = (MIDlet) freshClasses().loadClass("unity.BundleMIDlet").getDeclaredConstructor().newInstance();
            MIDletBridge.setCurrentMIDlet(phone.midlet);
            access(phone.midlet).startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        return phone;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * The suite's classes on a class loader of their own, so that each start runs the launcher and the games
     * afresh, with their static state new, as a phone starting the suite does.
     */
    private static ClassLoader freshClasses() {
        URL classes = BundleMIDlet.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] {classes}, Phone.class.getClassLoader()) {
            // Child-first: the suite's location is searched before the parent, unlike the default
            // delegation.
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                // The "java" prefix also covers javax, so the MIDP API classes stay shared with
                // the emulator and the test.
                if (c == null && !name.startsWith("java")) {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        c = null;
                    }
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
    }

    static MIDletAccess access(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m);
    }

    /** App properties from key, value pairs. */
    public static Map<String, String> props(String... keyValues) {
        Map<String, String> p = new HashMap<String, String>();
        // Pairs run key, value; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /** Presses and releases the key bound to a PC keyboard key, as the emulator window does. */
    public void press(int awtKey) throws InterruptedException {
        // A person's pace: the screen shown last has had its commands laid on the soft keys.
        Thread.sleep(400);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // The event only serves to look up the button bound to the PC key.
        J2SEButton button = input.getButton(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, awtKey,
                KeyEvent.CHAR_UNDEFINED));
        input.buttonPressed(button, '\0');
        // Held 100 ms, as a key press would be.
        Thread.sleep(100);
        input.buttonReleased(button, '\0');
    }

    /** Presses and releases a phone button by its device name ("POUND", "ASTERISK"): no PC key reaches those. */
    public void pressButton(String name, char ch) throws InterruptedException {
        Thread.sleep(400);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // An unknown name presses nothing; every button with the name is pressed.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                input.buttonPressed((J2SEButton) b, ch);
                Thread.sleep(100);
                input.buttonReleased((J2SEButton) b, ch);
            }
        }
    }

    public Displayable current() {
        return access(midlet).getDisplayAccess().getCurrent();
    }

    public boolean destroyed() {
        return host.destroyed;
    }

    public java.util.List<String> platformRequests() {
        return host.requests;
    }

    /** Paints the current screen off screen, as the window would, and returns it. */
    public BufferedImage screen() {
        DISPLAY.repaintRequest(0, 0, 240, 320);
        return (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
    }

    /**
     * Record 1 of a record store of the suite, to read, or null when there is none. The emulator writes a store's
     * file over in place, so a read that meets the game writing it fails inside the emulator; it is read again then.
     */
    public static DataInputStream record(String name) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try {
                    // Record ids start at 1; an empty store gives null.
                    return rs.getNumRecords() == 0 ? null : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                } finally {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotFoundException e) {
                return null;
            } catch (NullPointerException e) {
                // Up to 51 reads with 50 sleeps of 20 ms, about 1 s, before the error is let
                // through.
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /**
     * Waits until the condition holds, up to the given milliseconds. They are counted in this thread's own
     * sleeps, not read off the clock, so a stall of the whole machine (or a step of its clock) does not end
     * the wait before the game has had its time.
     */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // With 5000 ms, false comes after the check at 5020 ms of sleeps fails, about 252 checks.
        for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > millis) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
