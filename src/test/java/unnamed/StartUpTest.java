package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

import unity.Phone;

public class StartUpTest {
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    /**
     * Splash and loading, then the language list (one entry per language of langs.utf8) and the
     * sound prompt; both answers are saved, so the next start skips the language list, and its
     * prompt offers the saved answer and takes it when its countdown runs out.
     */
    @Test
    public void languageAndSoundAreAskedOnceAndSaved() throws Exception {
        Mahjong m = Mahjong.launch(Phone.props(), true);
        m.await(() -> m.seq() == 28, "the splash");
        // Image 65 must already be loaded while the splash is shown.
        assertTrue(((Object[]) m.get("ImageCache", "images"))[65] != null);
        m.await(6);
        assertEquals(13, m.num("ResponseBuffers", "currentLabel"));
        // One entry per language of langs.utf8: five.
        assertEquals(5, m.entries().length);
        m.press(KeyEvent.VK_DOWN, KeyEvent.VK_F1);  // Français
        // One step down is Français; on a first start the sound prompt opens with its cursor on
        // "No" (2).
        m.await(() -> m.seq() == 20 && m.num("ResponseBuffers", "cursor") == 2, "the prompt on \"No\"");
        m.press(KeyEvent.VK_F1);  // Yes
        m.await(() -> m.seq() == 29, "the title");
        // Saved as {1, 2}: sound on, and language 2 for Français.
        assertTrue(Mahjong.waitFor(() -> Arrays.equals(new byte[] {1, 2}, options())));

        Mahjong again = Mahjong.launch(Phone.props(), false);
        again.await(() -> {
            // A second start must never show the language list (6).
            assertNotEquals(6, again.seq());
            return again.seq() == 20 && again.num("ResponseBuffers", "cursor") == 1;
        }, "the sound prompt on \"Yes\", as saved");
        long asked = System.currentTimeMillis();
        again.await(() -> again.seq() == 29, "the countdown's answer");
        // The saved "Yes" is taken only after a countdown of more than 3 s.
        assertTrue(System.currentTimeMillis() - asked > 3000);
        assertEquals(1, again.num("MahjongCanvas", "soundEnabled"));
        assertEquals("Menu principal", again.text(7));
    }

    private static byte[] options() {
        try {
            DataInputStream in = Phone.record("options.dat");
            return in == null ? null : new byte[] {in.readByte(), in.readByte()};
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
