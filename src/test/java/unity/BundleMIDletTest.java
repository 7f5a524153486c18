/*
 * Starts the launcher MIDlet through Phone, with no extra app properties or with a BUNDLET-NAMES
 * value, then checks the menu it shows and what its soft keys do. Each test first waits for a List
 * to become current, because the launcher sets its screen while starting, and only then reads or
 * presses anything.
 */
package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class BundleMIDletTest {
    /**
     * Wraps one BUNDLET-NAMES value as the only extra property that Phone.start lays over
     * suite.jad.
     */
    private static Map<String, String> names(String value) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("BUNDLET-NAMES", value);
        return p;
    }

    private static List menu(Phone phone) throws Exception {
        // Polls the current screen every 20 ms and fails the test if no List appears within 5000
        // ms.
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List, 5000));
        return (List) phone.current();
    }

    @Test
    public void listsTheBuiltInGamesUnderTheSuiteName() throws Exception {
        List list = menu(Phone.start(Collections.<String, String>emptyMap()));
        assertEquals("Game Suite", list.getTitle());
        assertEquals(2, list.size());
        assertEquals("JQ Solitaire", list.getString(0));
        assertEquals("Super Mah Jong Quest", list.getString(1));
    }

    @Test
    public void bundletNamesOverrideTheList() throws Exception {
        // The value has a space after the comma, yet the entries come back as "Cards" and "Tiles".
        List list = menu(Phone.start(names("Cards, Tiles")));
        assertEquals(2, list.size());
        assertEquals("Cards", list.getString(0));
        assertEquals("Tiles", list.getString(1));
    }

    @Test
    public void exitEndsTheSuite() throws Exception {
        Phone phone = Phone.start(Collections.<String, String>emptyMap());
        menu(phone);
        phone.press(KeyEvent.VK_F1);
        assertTrue(Phone.waitFor(phone::destroyed, 5000));
    }

    @Test
    public void anEntryPastTheClassListReturnsToTheList() throws Exception {
        Phone phone = Phone.start(names("A, B, C"));
        List first = menu(phone);
        // Index 2 is "C", the last of three names; the test expects a new List of three entries,
        // not the same object, instead of a game.
        first.setSelectedIndex(2, true);
        phone.press(KeyEvent.VK_F2);
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List && phone.current() != first, 5000));
        assertEquals(3, ((List) phone.current()).size());
    }

    @Test
    public void okStartsTheChosenGame() throws Exception {
        Phone phone = Phone.start(Collections.<String, String>emptyMap());
        menu(phone);
        phone.press(KeyEvent.VK_F2);
        // Waits up to 10000 ms, twice the menu waits, for the current screen's class to be
        // ixtetec.BoardCanvas.
        assertTrue(Phone.waitFor(() -> phone.current().getClass().getName().equals("ixtetec.BoardCanvas"), 10000));
    }
}
