package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import unity.Phone;

/**
 * Test helper: starts the mahjong from the launcher as a user does. Each start loads the suite's
 * classes afresh (as a phone starts a new VM), so the game's static state never leaks between runs.
 */
final class Mahjong {
    private static Mahjong last;
    final Phone phone;
    final ClassLoader loader;

    private Mahjong(Phone phone, ClassLoader loader) {
        this.phone = phone;
        this.loader = loader;
    }

    /** Launcher → "Super Mah Jong Quest"; the game's start-up runs from there. */
    static Mahjong launch(Map<String, String> props, boolean clean, Object... records) throws Exception {
        // Ends the previous game first, so its thread cannot write records into this run's stores.
        end();
        Phone phone = Phone.start(props, clean);
        // Records come in name, bytes pairs; they are written before the game is picked, so its
        // start-up reads them.
        for (int i = 0; i < records.length; i += 2) {
            write((String) records[i], (byte[]) records[i + 1]);
        }
        ClassLoader loader = phone.midlet.getClass().getClassLoader();
        Mahjong m = last = new Mahjong(phone, loader);
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List, 5000));
        ((List) phone.current()).setSelectedIndex(1, true);
        phone.press(KeyEvent.VK_F2);
        return m;
    }

    /** Ends the last game started (its thread and sounds), as the phone does on exit. */
    static void end() throws Exception {
        if (last != null && MIDletBridge.getMIDletContext(last.phone.midlet) != null) {
            // Only if the last game's MIDlet still has a context, so ending twice does nothing.
            MIDletBridge.getMIDletAccess(last.phone.midlet).destroyApp(true);
            Thread game = (Thread) last.get("MahjongCanvas", "gameThread");
            if (game != null) {
                game.join(5000);  // its last frame may still write records
            }
        }
        last = null;
    }

    /** Clean start through language (English), sound prompt (yes) and title, to the main menu. */
    static Mahjong toMainMenu(Map<String, String> props, Object... records) throws Exception {
        Mahjong m = launch(props, true, records);
        // Either the language question (6) or the sound prompt (20), once stackTop < 0 shows
        // nothing is loading.
        m.await(() -> (m.seq() == 6 || m.seq() == 20) && m.num("ImageCache", "stackTop") < 0, "the first question");
        if (m.seq() == 6) {  // no language saved
            m.press(KeyEvent.VK_F1);
            m.await(20);
        }
        m.press(KeyEvent.VK_F1);
        m.await(29);
        m.press(KeyEvent.VK_5);
        m.await(0);
        return m;
    }

    static Mahjong toMainMenu(Object... records) throws Exception {
        return toMainMenu(Phone.props(), records);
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

    /** A static field of a game class, as this run's class loader holds it. */
    Object get(String cls, String field) {
        try {
            Field f = loader.loadClass("unnamed." + cls).getField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int num(String cls, String field) {
        Object v = get(cls, field);
        // Booleans come back as 1 or 0, so flags and ints compare the same way.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    /** The id of the menu sequence on screen (-1 before the menu exists). */
    int seq() {
        short[] s = (short[]) get("ResponseBuffers", "seqData");
        return s == null ? -1 : s[0];
    }

    /** The menu history, bottom to top. */
    int[] history() {
        // historyTop -1 gives an empty array.
        return java.util.Arrays.copyOf((int[]) get("ResponseBuffers", "history"), num("ResponseBuffers", "historyTop") + 1);
    }

    /** The menu's entries: their text ids. */
    int[] entries() {
        short[] s = (short[]) get("ResponseBuffers", "seqData");
        // s[5] is the entry count; entry i's text id sits at s[8 + 4 * i], so entry 2's is s[16].
        int[] e = new int[s[5]];
        for (int i = 0; i < e.length; i++) {
            e[i] = s[8 + 4 * i];
        }
        return e;
    }

    /** Moves the cursor down to the entry with the given text and selects it with fire. */
    void choose(int text) throws Exception {
        int[] e = entries();
        for (int i = 0; i < e.length; i++) {
            if (e[i] == text) {
                for (int at = num("ResponseBuffers", "cursor"); at != i; at = num("ResponseBuffers", "cursor")) {
                    press(KeyEvent.VK_DOWN);
                    int before = at;
                    // Waits for each move to register before the next press, so presses are not
                    // lost while the cursor catches up.
                    Phone.waitFor(() -> num("ResponseBuffers", "cursor") != before, 2000);
                }
                press(KeyEvent.VK_ENTER);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in sequence " + seq());
    }

    /**
     * Waits for the sequence with nothing left to load, and for it still after the game's next frame: one update
     * can load a menu and only then queue its screen's loading (leaving the board does), and keys pressed while
     * that loads are lost.
     */
    void await(int sequence) throws Exception {
        BooleanSupplier shown = () -> seq() == sequence && num("ImageCache", "stackTop") < 0;
        do {
            await(shown, "sequence " + sequence);
            // The count before the next frame; a change proves one whole update ran.
            int frames = frames();
            await(() -> frames() != frames, "the next frame");
        } while (!shown.getAsBoolean());
    }

    /** The canvas's frame count, which the game resets each second for its fps: every frame changes it. */
    int frames() {
        Object canvas = phone.current();
        try {
            return canvas.getClass().getField("frameCount").getInt(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return Phone.waitFor(condition, 5000);
    }

    void await(BooleanSupplier condition, String what) throws Exception {
        assertTrue("waiting for " + what + ", at sequence " + seq(), Phone.waitFor(condition, 15000));
    }

    /** A text of the current language with its substitutions put in. */
    String text(int id) {
        try {
            Object font = get("MahjongCanvas", "font");
            return (String) font.getClass().getMethod("getText", int.class).invoke(font, id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Writer {
        void write(java.io.DataOutputStream out) throws Exception;
    }

    /** A record's bytes, written as the game writes them (big-endian DataOutputStream). */
    static byte[] bytes(Writer w) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Big-endian, the order DataInputStream reads back.
        w.write(new java.io.DataOutputStream(b));
        return b.toByteArray();
    }

    /** A save1-3.dat record: level, chapter, score, tries, master mode, hints, 30 level scores. */
    static byte[] save(int level, int chapter) throws Exception {
        return bytes(o -> {
            o.writeByte(level);
            o.writeByte(chapter);
            o.writeInt(1234);
            o.writeInt(0);
            o.writeBoolean(false);
            o.writeBoolean(false);
            for (int i = 0; i < 30; i++) {
                // Levels before the current one score 100 each: level 7 gives six scores of 100.
                o.writeInt(i < level - 1 ? 100 : 0);
            }
        });
    }

    /** Writes record 1 of a new record store of the suite (before the game reads it). */
    static void write(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            // On a store just created this becomes record 1; a clean start ensures the store is
            // new.
            rs.addRecord(data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
