/*
 * Drives the running game from its main menu with menu choices and key presses through the Mahjong
 * helper. Each test then checks the screen history, static fields read by reflection, the
 * options.dat record or the platform's requests. Each test begins from its own toMainMenu call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import unity.Phone;

/** The main menu's jobs: options, help, about, more games, pause and quit. */
public class MenusTest {
    /**
     * Runs once after every test of the class has finished.
     */
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    @Test
    public void optionsSwitchSoundAndLanguage() throws Exception {
        Mahjong m = Mahjong.toMainMenu();
        assertArrayEquals(new int[] {0}, m.history());
        m.choose(12);
        m.await(2);
        assertArrayEquals(new int[] {0, 2}, m.history());
        // The sound object is fetched before any toggling so that its playingId can be read after
        // each change.
        Object sound = m.get("MahjongCanvas", "sound");
        m.choose(23);  // "Sound: on"
        m.await(() -> m.entries()[0] == 24, "Sound: off");
        assertEquals(0, m.num("MahjongCanvas", "soundEnabled"));
        // With sound off nothing plays, and the first byte of options.dat follows the setting: 0
        // for off, 1 for on.
        assertEquals(-1, sound.getClass().getField("playingId").get(sound));
        assertEquals(0, Phone.record("options.dat").readByte());
        m.choose(24);
        m.await(() -> m.entries()[0] == 23, "Sound: on");
        assertEquals(9, sound.getClass().getField("playingId").get(sound));  // the menu music
        assertEquals(1, Phone.record("options.dat").readByte());

        m.choose(13);
        m.await(6);
        assertArrayEquals(new int[] {0, 2, 6}, m.history());
        // Three downs and Enter pick the fourth language; the menu pops back to screen 2, whose
        // texts are now German.
        m.press(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);  // Deutsch
        m.await(2);
        assertArrayEquals(new int[] {0, 2}, m.history());
        assertEquals("Optionen", m.text(12));
        DataInputStream options = Phone.record("options.dat");
        assertEquals(1, options.readByte());
        // The second byte of options.dat records the chosen language, and the first still holds
        // the sound setting.
        assertEquals(4, options.readByte());
        // The right soft key pops one level, from {0, 2} back to {0}.
        m.press(KeyEvent.VK_F2);
        m.await(0);
        assertArrayEquals(new int[] {0}, m.history());
    }

    @Test
    public void helpPagesAndAboutFromTheAppProperties() throws Exception {
        // The about text starts with the name, version and vendor properties, in that order, each
        // followed by a newline.
        Mahjong m = Mahjong.toMainMenu(Phone.props("MIDlet-Name", "Tile Suite", "MIDlet-Version", "9.8.7",
                "MIDlet-Vendor", "Test Vendor"));
        m.choose(14);
        m.await(3);
        assertArrayEquals(new int[] {47, 49, 55, 27}, m.entries());
        m.choose(49);
        m.await(42);
        m.press(KeyEvent.VK_F2);
        m.await(3);
        m.choose(27);
        m.await(0);
        m.choose(15);
        m.await(4);
        String about = m.text(29);
        assertTrue(about, about.startsWith("Tile Suite\nVersion 9.8.7\nTest Vendor\n"));
        m.press(KeyEvent.VK_F1);
        m.await(0);
    }

    @Test
    public void moreGamesOpensTheCatalog() throws Exception {
        // Choosing entry 16 sends the catalog property's URL as a platform request, and the menu
        // stays on screen 0.
        Mahjong m = Mahjong.toMainMenu(Phone.props("UNITYGAMECATALOGURL", "http://games.example/catalog"));
        m.choose(16);
        assertTrue(Mahjong.waitFor(() -> m.phone.platformRequests().contains("http://games.example/catalog")));
        m.await(0);
    }

    /** A hidden game stops reading keys until it is shown again; Quit ends the suite. */
    @Test
    public void pauseOnHideResumeOnShowAndQuit() throws Exception {
        Mahjong m = Mahjong.toMainMenu();
        // While paused, the DOWN press is ignored, so the cursor is still 0 after 300 ms.
        MIDletBridge.getMIDletAccess(m.phone.midlet).pauseApp();
        m.press(KeyEvent.VK_DOWN);
        Thread.sleep(300);
        assertEquals(0, m.num("ResponseBuffers", "cursor"));
        MIDletBridge.getMIDletAccess(m.phone.midlet).startApp();
        m.press(KeyEvent.VK_DOWN);
        m.await(() -> m.num("ResponseBuffers", "cursor") == 1, "the cursor to move");
        // After Quit, the helper waits until the phone reports the MIDlet destroyed.
        m.choose(18);
        assertTrue(Mahjong.waitFor(m.phone::destroyed));
    }
}
