package ixtetec;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

import unity.Phone;

/**
 * Test helper: starts the solitaire from the launcher as a user does, each time on freshly loaded
 * classes (a new phone VM), and reads the canvas's phase (top of its phase stack) and screen id.
 */
final class Solitaire {
    /**
     * The running game, ended before the next launch so only one phone runs at a time.
     */
    private static Solitaire last;
    final Phone phone;
    /** The phases seen while starting, in order. */
    final java.util.List<Integer> phases = new java.util.ArrayList<Integer>();

    private Solitaire(Phone phone) {
        this.phone = phone;
    }

    /** Launcher → "JQ Solitaire" (entry 0, F2 = Ok). */
    static Solitaire launch(Map<String, String> props, boolean clean) throws Exception {
        end();
        Phone phone = Phone.start(props, clean);
        ClassLoader loader = phone.midlet.getClass().getClassLoader();
        Solitaire s = last = new Solitaire(phone);
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List, 5000));
        phone.press(KeyEvent.VK_F2);
        // The class is compared by name because the canvas comes from the phone's own class
        // loader.
        assertTrue(Phone.waitFor(() -> phone.current().getClass().getName().equals("ixtetec.BoardCanvas"), 5000));
        s.await(() -> {
            int p = s.phase();
            // A phase is added only when it differs from the last one added, so a phase held over
            // many polls counts once.
            if (s.phases.isEmpty() || s.phases.get(s.phases.size() - 1) != p) {
                s.phases.add(p);
            }
            return p == 5 && s.idle();
        }, "the first menu screen");
        return s;
    }

    /** Ends the last game (its loop saves and calls notifyDestroyed), as the phone does on exit. */
    static void end() throws Exception {
        if (last != null && MIDletBridge.getMIDletContext(last.phone.midlet) != null && !last.phone.destroyed()) {
            MIDletBridge.getMIDletAccess(last.phone.midlet).destroyApp(true);
            Phone.waitFor(last.phone::destroyed, 5000);
        }
        last = null;
    }

    /** Clean start: English, sound on, title, a key: the main menu (screen 5). */
    static Solitaire toMainMenu(Map<String, String> props) throws Exception {
        Solitaire s = launch(props, true);
        // Language list (0), Enter for English, sound prompt (1), F1 for Yes, title (3), Enter,
        // main menu (5).
        s.await(0);
        s.press(KeyEvent.VK_ENTER);
        s.await(1);
        s.press(KeyEvent.VK_F1);
        s.await(3);
        s.press(KeyEvent.VK_ENTER);
        s.await(5);
        return s;
    }

    static Solitaire toMainMenu() throws Exception {
        return toMainMenu(Phone.props());
    }

    Object canvas() {
        return phone.current();
    }

    /** A field of the canvas. */
    Object get(String name) {
        return field(canvas(), name);
    }

    /** The current phase: the top of the phase stack. */
    int phase() {
        // phaseDepth is the index of the top entry, not the number of entries.
        return ((int[]) get("phaseStack"))[(Integer) get("phaseDepth")];
    }

    /** The id of the screen shown (meaningful in the menu phases). */
    int screen() {
        return (Integer) get("currentScreenId");
    }

    /** No loading event is pending. */
    boolean idle() {
        return (Integer) get("queuedStageCount") == 0;
    }

    void press(int... keys) throws Exception {
        for (int k : keys) {
            phone.press(k);
        }
    }

    /** Presses the phone's # button (no PC key maps to it on the default device). */
    void pound() throws Exception {
        phone.pressButton("POUND", '#');
    }

    /** Waits for a menu screen of phase 5 with no loading pending. */
    void await(int screen) throws Exception {
        // The screen id only means something in menu phase 5, so both are checked.
        await(() -> phase() == 5 && screen() == screen && idle(), "screen " + screen);
    }

    void await(BooleanSupplier condition, String what) throws Exception {
        // This message is built before waiting, so it reports the state when the wait began.
        assertTrue("waiting for " + what + ", at phase " + phase() + " screen " + screen(),
                Phone.waitFor(condition, 15000));
    }

    /** Selects the item with this id, as the arrows would (they are tested once), and presses fire. */
    void choose(int id) throws Exception {
        Object menu = get("currentScreen");
        int i = 0;
        // The id must be on the shown screen; otherwise the index runs past the array and throws.
        for (int[] ids = (int[]) field(menu, "ids"); ids[i] != id; i++) {
        }
        set(menu, "selected", i);
        press(KeyEvent.VK_ENTER);
    }

    int selected() {
        return (Integer) field(get("currentScreen"), "selected");
    }

    /** The name being typed. */
    String name() {
        return new String((char[]) get("playerName"));
    }

    static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // Wrapping in AssertionError lets BooleanSupplier lambdas use this, and a missing
            // field fails the test.
            throw new AssertionError(e);
        }
    }

    /** The texts of the screen shown: its title lines, then its items (their lines joined by spaces), each ended by '|'. */
    String text() {
        Object menu = get("currentScreen");
        StringBuilder b = new StringBuilder();
        // Either lines or rows may be null on a screen.
        char[][] lines = (char[][]) field(menu, "lines");
        if (lines != null) {
            for (char[] l : lines) {
                b.append(l).append('|');
            }
        }
        char[][][] rows = (char[][][]) field(menu, "rows");
        for (int i = 0; rows != null && i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                // The lines of one item are joined by single spaces, with no leading space.
                b.append(j == 0 ? "" : " ").append(rows[i][j]);
            }
            b.append('|');
        }
        return b.toString();
    }

    /** Paints the canvas into a fresh 240x320 image, as the display does; a fault in paint fails the test. */
    BufferedImage shot() throws Exception {
        Image image = Image.createImage(240, 320);
        canvas().getClass().getMethod("paint", Graphics.class).invoke(canvas(), image.getGraphics());
        // The cast reaches the BufferedImage behind the emulator's mutable image, for pixel reads.
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    /** Calls a method of the canvas by name (the first one of that name). */
    Object call(String name, Object... args) {
        try {
            for (Method m : canvas().getClass().getDeclaredMethods()) {
                // Matching is by name and argument count only; invoke unboxes Integer arguments to
                // int parameters.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas(), args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Record 1 as ISO-8859-1 text (the short strings written with writeUTF show in it). */
    static String recordText(String name) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the ASCII bytes of writeUTF strings appear
        // unchanged.
        return new String(Phone.record(name).readAllBytes(), "ISO-8859-1");
    }
}
