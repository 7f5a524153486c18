/*
 * Tests the profile slots from the main menu, optionally starting with a prepared profiles.dat and
 * save-slot record. The tests walk the New game and Continue screens with menu choices and keys,
 * then check the edited name, the screen sequence, canvas state and the records written back.
 * profiles.dat holds, per slot, a UTF name and a boolean that is true for an empty slot. A save
 * record starts with a level byte and then a chapter byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.Test;

import unity.Phone;

public class ProfilesTest {
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    /**
     * The first name buffer holds the name currently being edited.
     */
    private static String name(Mahjong m) {
        return ((StringBuffer[]) m.get("ResponseBuffers", "nameBuffers"))[0].toString();
    }

    /**
     * For example, profiles("Sam", null, null) writes Sam/false, then Empty/true twice, the same
     * layout the game writes back.
     */
    private static byte[] profiles(String... names) throws Exception {
        return Mahjong.bytes(o -> {
            for (String n : names) {
                o.writeUTF(n == null ? "Empty" : n);
                o.writeBoolean(n == null);
            }
        });
    }

    /** New game: three empty slots; the name is typed on the keypad, under three letters refused. */
    @Test
    public void newProfileNeedsThreeLettersAndIsSaved() throws Exception {
        Mahjong m = Mahjong.toMainMenu();
        // New game opens screen 26, whose three entries 42 to 44 are the slots.
        m.choose(9);
        m.await(26);
        assertArrayEquals(new int[] {42, 43, 44}, m.entries());
        assertEquals("2: Empty", m.text(43));
        m.choose(43);
        m.await(27);
        // The name field starts from a default name; three right soft key presses remove three
        // letters, leaving "Kw".
        assertEquals("Kwazi", name(m));
        m.press(KeyEvent.VK_F2, KeyEvent.VK_F2, KeyEvent.VK_F2);  // the right soft key deletes
        m.await(() -> name(m).equals("Kw"), "Kw");
        m.press(KeyEvent.VK_F1);
        // Accepting a two-letter name shows text 237 and stays on screen 27.
        m.await(() -> m.num("ImageCache", "textId") == 237, "the refusal");
        assertEquals(27, m.seq());
        // Tapping key 2 twice cycles a then b, so only one letter is added.
        m.press(KeyEvent.VK_2, KeyEvent.VK_2);  // multi-tap: a, b
        m.await(() -> name(m).equals("Kwb"), "Kwb");
        m.press(KeyEvent.VK_F1);
        m.await(() -> m.num("MahjongCanvas", "state") == 4, "the chapter intro");
        // Slot 1 keeps its empty entry and slot 2 gets Kwb; save2.dat starts at level 1, chapter
        // 1, and save1.dat is never created.
        DataInputStream p = Phone.record("profiles.dat");
        assertEquals("Empty", p.readUTF());
        assertTrue(p.readBoolean());
        assertEquals("Kwb", p.readUTF());
        assertFalse(p.readBoolean());
        DataInputStream save = Phone.record("save2.dat");
        assertEquals(1, save.readByte());  // level
        assertEquals(1, save.readByte());  // chapter
        assertEquals(null, Phone.record("save1.dat"));
    }

    /** A used slot from New game opens its name for editing; the new name replaces the old one. */
    @Test
    public void renameAProfile() throws Exception {
        Mahjong m = Mahjong.toMainMenu("profiles.dat", profiles("Sam", null, null), "save1.dat", Mahjong.save(4, 1));
        m.choose(9);
        m.await(26);
        assertEquals("1: Sam", m.text(42));
        m.choose(42);
        m.await(31);
        assertEquals("Sam", name(m));
        // One tap of key 7 appends p.
        m.press(KeyEvent.VK_7);
        m.await(() -> name(m).equals("Samp"), "Samp");
        m.press(KeyEvent.VK_F1);
        m.await(() -> m.num("MahjongCanvas", "state") == 4, "the chapter intro");
        DataInputStream p = Phone.record("profiles.dat");
        assertEquals("Samp", p.readUTF());
        assertFalse(p.readBoolean());
        // The prepared save is overwritten: the renamed slot restarts at level 1.
        assertEquals(1, Phone.record("save1.dat").readByte());  // a new game
    }

    /** Continue: a saved slot goes on at its saved level. */
    @Test
    public void continueASavedProfile() throws Exception {
        Mahjong m = Mahjong.toMainMenu("profiles.dat", profiles(null, null, "Lee"), "save3.dat", Mahjong.save(12, 3));
        // Entry 8 is Continue, where the New game tests use entry 9.
        m.choose(8);
        m.await(26);
        assertEquals("3: Lee", m.text(44));
        m.choose(44);
        m.await(31);
        // Entry 61 on the profile screen resumes the game at level 12 from save3.dat, with
        // saveSlot 3 and a pending resume.
        m.choose(61);
        m.await(() -> m.num("MahjongCanvas", "state") == 2, "the game");
        assertEquals(12, m.num("MahjongCanvas", "level"));
        assertEquals(3, m.num("MahjongCanvas", "saveSlot"));
        assertEquals(1, m.num("MahjongCanvas", "pendingResume"));
    }

    /** Back from a saved slot's Profile screen: the profile list is drawn whole (input no longer locked). */
    @Test
    public void backFromTheProfileScreen() throws Exception {
        Mahjong m = Mahjong.toMainMenu("profiles.dat", profiles("Sam", null, null), "save1.dat", Mahjong.save(4, 1));
        m.choose(8);
        m.await(26);
        m.choose(42);
        // The profile screen locks input; going back with F2 to screen 26 must clear that lock.
        m.await(() -> m.seq() == 31 && m.num("ResponseBuffers", "inputLocked") == 1, "the name field");
        m.press(KeyEvent.VK_F2);
        m.await(26);
        assertEquals(0, m.num("ResponseBuffers", "inputLocked"));
    }
}
