package ixtetec;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

import unity.Phone;

/**
 * Test helper: starts the solitaire from the launcher (each start on freshly loaded classes, as a
 * phone starts a new VM) and reads the canvas the program built.
 */
final class Cards {
    /**
     * This is the previous start. Its MIDlet is destroyed and its game thread joined before the
     * next start, so a launch with clean false finds the records the previous start saved.
     */
    private static Cards last;
    final Phone phone;
    Object c;

    private Cards(Phone phone) {
        this.phone = phone;
    }

    /** Launcher → "JQ Solitaire" (entry 0) with Ok; clean false keeps the record stores. */
    static Cards launch(boolean clean) throws Exception {
        // A non-null context means the previous MIDlet is still running.
        if (last != null && MIDletBridge.getMIDletContext(last.phone.midlet) != null) {
            MIDletBridge.getMIDletAccess(last.phone.midlet).destroyApp(true);
            Thread game = (Thread) last.get("gameThread");
            if (game != null) {
                game.join(5000);  // its last frame writes the records
            }
        }
        Phone phone = Phone.start(Phone.props(), clean);
        ClassLoader loader = phone.midlet.getClass().getClassLoader();
        Cards g = last = new Cards(phone);
        // The launcher list shows first; F2 on it picks entry 0.
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List, 5000));
        phone.press(KeyEvent.VK_F2);
        assertTrue(Phone.waitFor(() -> phone.current() != null
                && phone.current().getClass().getName().equals("ixtetec.BoardCanvas"), 10000));
        // c is the canvas that every reflective read and call goes to.
        g.c = phone.current();
        return g;
    }

    /** Clean start through language (English), sound (yes) and the title, to the main menu. */
    static Cards toMainMenu() throws Exception {
        return toMainMenu(true);
    }

    static Cards toMainMenu(boolean clean) throws Exception {
        Cards g = launch(clean);
        g.await(() -> g.phase() == 5 && (g.screen() == 0 || g.screen() == 1), "the first question");
        // The language question (screen 0) may be skipped, and then the sound prompt (screen 1)
        // comes first.
        if (g.screen() == 0) {
            g.press(KeyEvent.VK_F1);
            g.await(() -> g.phase() == 5 && g.screen() == 1, "the sound prompt");
        }
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.phase() == 5 && (g.screen() == 3 || g.screen() == 4), "the title");
        Thread.sleep(300);
        // The loop also stops when the phase leaves 5, so it cannot keep pressing elsewhere; the
        // await then fails with the game's state.
        while (g.screen() != 5 && g.phase() == 5) {
            g.press(KeyEvent.VK_ENTER);
        }
        g.await(() -> g.phase() == 5 && g.screen() == 5, "the main menu");
        return g;
    }

    /** The id of the focused item of the screen shown. */
    int selectedId() throws Exception {
        Object s = get("currentScreen");
        Method m = s.getClass().getDeclaredMethod("getSelectedId");
        m.setAccessible(true);
        return (Integer) m.invoke(s);
    }

    /** Moves down to the item with the id and selects it with fire. */
    void choose(int id) throws Exception {
        // Twelve presses up, then twelve down, reach an item on either side of the focus; the
        // assertion names the screen when none matches.
        for (int i = 0; i < 24 && selectedId() != id; i++) {
            press(i < 12 ? KeyEvent.VK_UP : KeyEvent.VK_DOWN);
        }
        assertTrue("no item " + id + " on screen " + screen(), selectedId() == id);
        press(KeyEvent.VK_ENTER);
    }

    /** Main menu → Free play → page 1 → the preview of level 1 → the level, cards dealt. */
    void freePlay() throws Exception {
        choose(1);
        await(48);
        press(KeyEvent.VK_ENTER);
        await(49);
        press(KeyEvent.VK_ENTER);
        awaitPlay(8);
    }

    /** Main menu → New game → name "A" → intro → page 1 → preview → the first quest level. */
    void quest() throws Exception {
        toQuestLevel();
        awaitPlay(12);
    }

    /** The same up to the level's start, its tips left open. */
    void toQuestLevel() throws Exception {
        choose(2);
        await(26);
        press(KeyEvent.VK_2);
        Thread.sleep(1200);  // the multi-tap letter commits
        press(KeyEvent.VK_F1);
        await(53);
        press(KeyEvent.VK_F1);
        await(50);
        press(KeyEvent.VK_ENTER);
        await(51);
        press(KeyEvent.VK_ENTER);
    }

    void awaitPlay(int gamePhase) throws Exception {
        await(() -> phase() == gamePhase && num("state") == 1, "play in phase " + gamePhase);
        dismissTips();
        // Tips are marked shown only after the open ones close, so none opens later in the test.
        noMoreTips();
    }

    /** Closes the tutorial tips with the left soft key until none opens for a while. */
    void dismissTips() throws Exception {
        dismissTipsIn(-1);
    }

    /** The same, once the game is in the given state (-1 any). */
    void dismissTipsIn(int st) throws Exception {
        // With st -1 the wait is met at once; it also ends early when a tip opens before the
        // state.
        await(() -> st == -1 || num("state") == st || num("dialogState") != 0, "state " + st);
        for (int i = 0; i < 40; i++) {
            if (num("dialogState") != 0) {
                press(KeyEvent.VK_F1);
            } else if (Phone.waitFor(() -> num("dialogState") != 0, 700)) {
                continue;
            } else {
                return;
            }
        }
        throw new AssertionError("tips stay open");
    }

    /** Fire on the results until they are left (the first press ends their scrolling). */
    void leaveResults() throws Exception {
        // Phases 13 and 14 mean the results are left. Each press waits up to 700 ms for the phase
        // to move off 12.
        for (int i = 0; i < 8 && phase() != 14 && phase() != 13; i++) {
            press(KeyEvent.VK_ENTER);
            Phone.waitFor(() -> phase() != 12, 700);
        }
    }

    /** Marks every tip as shown already, as the game records them, so none opens. */
    void noMoreTips() {
        java.util.Arrays.fill((boolean[]) get("earnedAchievements"), true);
    }

    /** Focuses the first playable card with the 0 key, dealing while the deal has none (-1 when none). */
    int focusPlayable() throws Exception {
        // Up to 8 deals, and before each one four presses of 0 move the focus across the cards.
        for (int deals = 0; deals < 8; deals++) {
            for (int i = 0; i < 4; i++) {
                // This is the canvas field phase, not the phase stack: 1 means the deck has focus
                // (see focusDeck).
                if (num("phase") == 0 && ((int[]) get("matchableCards")).length > 0
                        && contains((int[]) get("matchableCards"), num("focusIndex"))) {
                    return num("focusIndex");
                }
                press(KeyEvent.VK_0);
            }
            int next = num("nextDeckCard");
            focusDeck();
            press(KeyEvent.VK_ENTER);
            await(() -> num("nextDeckCard") == next + 1 && num("state") == 1, "a deal");
        }
        return -1;
    }

    /** Focuses the deck with the 0 key. */
    void focusDeck() throws Exception {
        for (int i = 0; i < 12 && num("phase") != 1; i++) {
            press(KeyEvent.VK_0);
        }
        assertTrue(num("phase") == 1);
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /** Presses keys as the window does. */
    void press(int... keys) throws Exception {
        for (int k : keys) {
            phone.press(k);
        }
    }

    /** Types "#" and the digits, as a code is typed on the phone (no PC key maps to '#'). */
    void code(String digits) throws Exception {
        phone.pressButton("POUND", '#');
        for (char d : digits.toCharArray()) {
            // VK_0 to VK_9 are consecutive, so '7' gives VK_0 + 7 = VK_7.
            press(KeyEvent.VK_0 + d - '0');
        }
    }

    void star() throws Exception {
        phone.pressButton("ASTERISK", '*');
    }

    private Field field(String name) throws Exception {
        Field f = c.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try {
            return field(name).get(c);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(c, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        Object v = get(name);
        // Booleans read as 1 or 0, so flags and numbers share one reader.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls a member of the game under its lock, as the game thread does. */
    Object call(String name, Object... args) {
        try {
            for (Method m : c.getClass().getDeclaredMethods()) {
                // Methods are matched by name and argument count only; argument types are not
                // checked.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // The call runs under lockObject, so the game thread cannot change state
                    // during it.
                    synchronized (get("lockObject")) {
                        return m.invoke(c, args);
                    }
                }
            }
            throw new AssertionError("no " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The phase on top of the game's phase stack. */
    int phase() {
        return (Integer) call("peekPhase");
    }

    /** The front-end screen id. */
    int screen() {
        return num("currentScreenId");
    }

    void await(int screen) throws Exception {
        await(() -> screen() == screen, "screen " + screen);
    }

    void await(BooleanSupplier condition, String what) throws Exception {
        // The message is built before the wait, so on a timeout it shows where the game stood when
        // the wait began.
        assertTrue("waiting for " + what + ", at phase " + phase() + " screen " + screen() + " state "
                + num("state"), Phone.waitFor(condition, 15000));
    }
}
