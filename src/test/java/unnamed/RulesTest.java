package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.Test;

import unity.Phone;

/** The rules the menus rest on, run on the menu of a started game whose thread has been stopped. */
public class RulesTest {
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    private Mahjong m;
    private Object menu;

    /**
     * Every argument is passed as an int, so only methods whose parameters are all int can be
     * called this way.
     */
    private Object call(String method, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        return menu.getClass().getMethod(method, types).invoke(menu, values);
    }

    private void command(int command, int value1, int value2) throws Exception {
        call("handleCommand", command, value1, value2);
    }

    private boolean condition(int id) throws Exception {
        return (Boolean) call("isConditionMet", id);
    }

    /**
     * The last history entry must always equal the screen now shown.
     */
    private void history(int... expected) {
        assertArrayEquals(expected, m.history());
        assertEquals(expected[expected.length - 1], m.seq());
    }

    private void stopGame() throws Exception {
        // With the game thread stopped, these direct menu calls cannot race it; the join waits at
        // most 5 s.
        m.loader.loadClass("unnamed.MahjongCanvas").getMethod("stopThread").invoke(null);
        Thread t = (Thread) m.get("MahjongCanvas", "gameThread");
        t.join(5000);
        menu = m.get("MahjongCanvas", "menuScreen");
    }

    /** 0 pushes (not twice), 2 pops |n| down to the bottom, 24 replaces the top |n|-1 levels. */
    @Test
    public void historyCommands() throws Exception {
        m = Mahjong.toMainMenu();
        stopGame();
        history(0);
        command(0, 2, -1);
        // Pushing 2 again while it is on top leaves a single 2.
        command(0, 2, -1);
        command(0, 3, -1);
        command(0, 41, -1);
        history(0, 2, 3, 41);
        command(2, 2, -1);
        history(0, 2);
        // Popping 5 levels from a history only two deep stops at the main menu (0), which is never
        // removed.
        command(2, -5, -1);
        history(0);
        command(0, 2, -1);
        command(0, 3, -1);
        // From 0, 2, 3, command 24 with (14, 1) gives 0, 2, 14: the top is replaced by 14.
        command(24, 14, 1);
        history(0, 2, 14);
        command(24, 2, 2);  // the level below already holds 2: it is reused
        history(0, 2);
        command(0, 3, -1);
        command(0, 41, -1);
        // From 0, 2, 3, 41 with (0, 8) only 0 is left, since the bottom already holds the value.
        command(24, 0, 8);
        history(0);
    }

    /**
     * Conditions on records and settings; profiles.dat read back (a default name in the current
     * language) and written again in the same format.
     */
    @Test
    public void conditionsAndRecordsReadBack() throws Exception {
        byte[] names = Mahjong.bytes(o -> {
            o.writeUTF("Foo");
            o.writeBoolean(true);
            o.writeUTF("Ann");
            o.writeBoolean(false);
            o.writeUTF("Bar");
            o.writeBoolean(true);
        });
        // Sound byte 0 and language 4, which MenusTest shows to be German ("Optionen").
        byte[] german = {0, 4};
        m = Mahjong.toMainMenu("options.dat", german, "profiles.dat", names, "save2.dat", Mahjong.save(3, 1));
        stopGame();
        String empty = m.text(238);
        assertEquals("Leer", empty);
        // Slots flagged empty read back as the language's default name ("Leer"), whatever name is
        // stored ("Foo", "Bar").
        assertArrayEquals(new String[] {empty, "Ann", empty}, (String[]) m.get("MahjongCanvas", "profileNames"));
        assertTrue(condition(1));  // options saved
        assertTrue(condition(2));  // several languages
        assertTrue(condition(9));  // sound on (the prompt's Yes)
        assertFalse(condition(10));
        assertTrue(condition(21));  // slot 1 empty
        assertFalse(condition(22));
        assertTrue(condition(25));  // slot 2 used, not continuing
        assertFalse(condition(28));
        assertFalse(condition(37));  // no catalog URL
        assertTrue(condition(45));  // no LANGUAGE property
        // Writing record 8 saves profiles.dat, with empty slots written under the German default
        // name and not under "Foo".
        m.loader.loadClass("unnamed.MahjongCanvas").getMethod("saveRecord", byte.class).invoke(null, (byte) 8);
        DataInputStream p = Phone.record("profiles.dat");
        assertEquals(empty, p.readUTF());
        assertTrue(p.readBoolean());
        assertEquals("Ann", p.readUTF());
        assertFalse(p.readBoolean());
    }
}
