package ixtetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import unity.Phone;

/**
 * The solitaire's operator community jobs, from the launcher, against the stand-in server
 * (stubs/SolitaireCommunityServer) on a loopback port. Each start loads the game in a class loader
 * of its own, so its statics start fresh; the canvas is read by reflection (screen ids, the
 * fields the callbacks fill).
 */
public class CommunityTest {
    private HttpServer server;
    private int port;
    private ServerSocket mute; // takes connections and never answers
    private Phone phone;
    private Object canvas;

    /** Record stores of their own: other test JVMs clean the shared test home's stores. */
    @BeforeClass
    public static void home() {
        // This is set before any phone starts, so this class's record stores sit under a
        // "community" folder of the old home.
        System.setProperty("user.home", new java.io.File(System.getProperty("user.home"), "community").getPath());
    }

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port. It is kept so that restartServer and loginErrors can reopen on
        // the port the game was given.
        server = serve(0);
        port = server.getAddress().getPort();
    }

    private static HttpServer serve(int port) throws Exception {
        // The server is loaded by name and started through its static start(int), which returns
        // the HttpServer.
        return (HttpServer) Class.forName("SolitaireCommunityServer").getMethod("start", int.class).invoke(null, port);
    }

    /** A stand-in that has forgotten every player, on the same port. */
    private void restartServer() throws Exception {
        server.stop(0);
        server = serve(port);
    }

    @After
    public void stop() throws Exception {
        // The game is stopped first, so its last save and requests happen while the server still
        // runs.
        quit();
        server.stop(0);
        if (mute != null) {
            mute.close();
        }
    }

    private void quit() throws Exception {
        if (canvas != null) {
            canvas.getClass().getMethod("stop").invoke(canvas);
            canvas = null;
            // Its loop saves and ends the suite before the next start.
            Phone.waitFor(phone::destroyed, 5000);
        }
    }

    private String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Starts the suite with the community descriptor's properties and picks the solitaire. */
    private void start(String operator, String url, boolean clean) throws Exception {
        quit();
        // These properties choose the region and the server the game talks to.
        phone = Phone.start(Phone.props("OPERATORCOMMUNITY", operator, "COMMUNITY-URL", url), clean);
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List, 5000));
        phone.press(KeyEvent.VK_F2);
        assertTrue(Phone.waitFor(() -> phone.current().getClass().getName().equals("ixtetec.BoardCanvas"), 10000));
        canvas = phone.current();
    }

    private void start(String operator) throws Exception {
        start(operator, url(), true);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object get(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    private void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private int state() {
        try {
            return (Integer) get("currentScreenId");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean at(int screen, long millis) throws Exception {
        // This returns false on a timeout instead of failing, for loops and optional screens.
        return Phone.waitFor(() -> state() == screen, millis);
    }

    private void expect(int screen, long millis) throws Exception {
        assertTrue("screen " + screen + ", not " + state(), at(screen, millis));
    }

    /** The text of the current screen's items, one line per item. */
    private String text() throws Exception {
        StringBuffer b = new StringBuffer();
        // The lines of one item are joined by spaces, and each item ends in a newline, e.g. "Top
        // scores \nRanking topics \nBack \n".
        for (char[][] item : (char[][][]) call(get("currentScreen"), "getRows")) {
            for (char[] line : item) {
                b.append(line).append(' ');
            }
            b.append('\n');
        }
        return b.toString();
    }

    private String chars(String name) throws Exception {
        return new String((char[]) get(name));
    }

    /** Moves to the item with that id and selects it with the left soft key. */
    private void choose(int id) throws Exception {
        // Only downward presses, at most 12; the assertion fails if the id is not reached.
        for (int i = 0; i < 12 && (Integer) call(get("currentScreen"), "getSelectedId") != id; i++) {
            phone.press(KeyEvent.VK_DOWN);
        }
        assertEquals(id, call(get("currentScreen"), "getSelectedId"));
        phone.press(KeyEvent.VK_F1);
    }

    private void keys(int... keys) throws Exception {
        for (int k : keys) {
            phone.press(k);
        }
    }

    /** English, no sound: the game then registers (or shows the stored nickname). */
    private void welcome() throws Exception {
        expect(0, 20000);
        Thread.sleep(1000);
        phone.press(KeyEvent.VK_F1);
        // A press can reach the sound prompt too (then with sound): either way it registers.
        Phone.waitFor(() -> state() != 0, 5000);
        // If the press left the sound prompt (screen 1) showing, F2 answers it.
        if (state() == 1) {
            phone.press(KeyEvent.VK_F2);
        }
    }

    /** From screen 29, 33 or 35 through the title to the main menu. */
    private void mainMenu() throws Exception {
        phone.press(KeyEvent.VK_F1);
        // The title's two "press any key" screens (4, then 3).
        Phone.waitFor(() -> state() == 4 || state() == 3, 10000);
        // At most four presses, each waiting up to 1 s for screen 5.
        for (int i = 0; i < 4 && state() != 5; i++) {
            phone.press(KeyEvent.VK_ENTER);
            at(5, 1000);
        }
        expect(5, 1000);
    }

    /** The community menu's entry on the main menu, then its item. */
    private void community(int item) throws Exception {
        choose(41);
        expect(41, 5000);
        choose(item);
    }

    /** CNG: log-in prompt, name and password screens, then the login is sent. */
    private void cngLogin(int... password) throws Exception {
        expect(30, 5000);
        choose(0);
        expect(31, 5000);
        keys(KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4); // "ADG"
        assertEquals("ADG", chars("playerName"));
        phone.press(KeyEvent.VK_F1);
        expect(32, 5000);
        keys(password);
        phone.press(KeyEvent.VK_F1);
    }

    /** A call to the stand-in as another phone sends it: key, screen, value, text, list. */
    private String[] post(String call, String region, String key, Object... args) throws Exception {
        // The request body holds region and key, then each argument as UTF or int by its type. The
        // answer holds a key, two ints, a text, then a count of name and score pairs.
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "solitaire/" + call).openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeUTF(region);
        out.writeUTF(key);
        for (Object a : args) {
            if (a instanceof String) {
                out.writeUTF((String) a);
            } else {
                out.writeInt((Integer) a);
            }
        }
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        String k = in.readUTF();
        // An empty key in the answer keeps the one sent. The list becomes "name=score " entries in
        // a[4].
        String[] a = {k.isEmpty() ? key : k, "" + in.readInt(), "" + in.readInt(), in.readUTF(), ""};
        for (int n = in.readInt(); n > 0; n--) {
            a[4] += in.readUTF() + "=" + in.readInt() + " ";
        }
        return a;
    }

    /** Another player with a score in a topic (0 = the general ranking); returns its key. */
    private String player(String region, String name, int topic, int score) throws Exception {
        // 5555 is the password the successful CNG login types.
        String key = post("login", region, "", name, "5555")[0];
        // Topic 0 is the general ranking and needs no ranking call.
        if (topic != 0) {
            post("ranking", region, key, topic);
        }
        post("score", region, key, score);
        return key;
    }

    private Object ranking(String member) throws Exception {
        return call(get("rankingList"), member);
    }

    /**
     * Screen 56 as the end of a level shows it: in the quest's level menu (New game, phase 13),
     * the return from a level (phase 15) with changed scores; then Yes.
     */
    private void submit(int score) throws Exception {
        choose(2); // New game
        expect(53, 15000);
        set("runTotal", score);
        set("scoresChanged", true);
        // This jumps from phase 13 to phase 15, the return from a level, with runTotal and
        // scoresChanged set, so screen 56 asks to submit without playing a level.
        Method back = canvas.getClass().getDeclaredMethod("advanceState", int.class, int.class);
        back.setAccessible(true);
        back.invoke(canvas, 13, 15);
        expect(56, 5000);
        phone.press(KeyEvent.VK_F1);
    }

    @Test
    public void welcomeShowsTheNickname() throws Exception {
        post("register", "SPR", "");
        start("SPR");
        welcome();
        expect(29, 5000);
        // The register call above took Player1, so the game is given Player2.
        assertEquals("Player2", chars("playerNickname"));
        assertTrue(text(), text().startsWith("Community: welcome, Player2"));
    }

    @Test
    public void registrationIsAutomaticAndKept() throws Exception {
        start("SPR");
        welcome();
        expect(29, 5000);
        // The game registered as Player1, so the next registration gets Player2.
        assertEquals("Player2", post("register", "SPR", "")[3]);
        // Started again without the server: the stored nickname is welcomed, nothing is asked.
        server.stop(0);
        // clean false keeps the stored nickname. With the server down, any request would fail.
        start("SPR", url(), false);
        // With stored settings the language question is skipped and the sound prompt comes first.
        expect(1, 20000);
        phone.press(KeyEvent.VK_F2);
        expect(29, 5000);
        Thread.sleep(1000); // no registration: it would fail and show screen 34
        assertEquals(29, state());
        assertEquals("Player1", chars("playerNickname"));
        // A live server again, for the @After stop.
        server = serve(0);
    }

    @Test
    public void cngLogsInWithNameAndPassword() throws Exception {
        player("CNG", "ADG", 0, 100);
        start("CNG");
        welcome();
        cngLogin(KeyEvent.VK_5, KeyEvent.VK_5, KeyEvent.VK_5, KeyEvent.VK_5);
        expect(33, 5000);
        assertEquals(0, get("requestStatus"));
        assertEquals("Logged in (region CNG). \n", text());
        assertEquals(true, get("audioActive"));
    }

    @Test
    public void aNewAccountShowsTheTerms() throws Exception {
        start("CNG");
        welcome();
        cngLogin(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4);
        expect(35, 5000);
        assertEquals("Community: terms of service (region CNG) \n", text());
        assertEquals("ADG", chars("playerNickname"));
        assertEquals(false, get("audioActive"));
        String[] again = post("login", "CNG", "", "ADG", "1234");
        // The account the game created now logs in with 1234; the two ints are 33 and 0.
        assertEquals("33 0", again[1] + " " + again[2]);
    }

    @Test
    public void communityMenu() throws Exception {
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        community(4); // Back
        expect(5, 5000);
        community(1);
        expect(36, 5000);
        phone.press(KeyEvent.VK_F2);
        expect(41, 5000);
        assertEquals("Top scores \nRanking topics \nBack \n", text());
    }

    @Test
    public void topScores() throws Exception {
        player("SPR", "ZED", 0, 7000);
        player("SPR", "AMY", 0, 9000);
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        community(0);
        expect(40, 5000);
        // Highest score first: AMY's 9000 before ZED's 7000.
        assertArrayEquals(new String[] {"AMY", "ZED"}, (String[]) ranking("getNames"));
        assertArrayEquals(new int[] {9000, 7000}, (int[]) ranking("getScores"));
        assertTrue(text(), text().contains("9000"));
        phone.press(KeyEvent.VK_F2);
        expect(41, 5000);
    }

    /** Chooses the topic item, then shows the top scores of that topic. */
    private void topic(int id, String shown, String seeded) throws Exception {
        community(1);
        expect(36, 5000);
        choose(id);
        expect(37, 5000);
        assertTrue(text(), text().startsWith(shown));
        phone.press(KeyEvent.VK_F1);
        expect(41, 5000);
        choose(0);
        expect(40, 5000);
        assertArrayEquals(new String[] {seeded}, (String[]) ranking("getNames"));
    }

    @Test
    public void rankingTopicsPerRegion() throws Exception {
        // Default ids 0-9 ask for topic 10 - id.
        player("SPR", "EIGHT", 8, 800);
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        // Id 2 asks for topic 10 - 2 = 8, where EIGHT was seeded.
        topic(2, "Ranking topic chosen.", "EIGHT");
        // IPC: ids 5-9, the chosen one named on screen 37.
        player("IPC", "FOUR", 4, 400);
        start("IPC");
        welcome();
        expect(29, 5000);
        mainMenu();
        // Id 6 asks for topic 10 - 6 = 4, where FOUR was seeded, though screen 37 names it topic
        // 7.
        topic(6, "Ranking topic chosen: Ranking topic 7 (region IPC)", "FOUR");
        // CNG: the list opens on id 5.
        player("CNG", "FIVE", 5, 500);
        start("CNG");
        welcome();
        cngLogin(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4);
        expect(35, 5000);
        mainMenu();
        community(1);
        expect(36, 5000);
        // Id 5 asks for topic 10 - 5 = 5, where FIVE was seeded.
        assertEquals(5, call(get("currentScreen"), "getSelectedId"));
        phone.press(KeyEvent.VK_F1);
        expect(37, 5000);
        phone.press(KeyEvent.VK_F1);
        expect(41, 5000);
        choose(0);
        expect(40, 5000);
        assertArrayEquals(new String[] {"FIVE"}, (String[]) ranking("getNames"));
    }

    @Test
    public void theOwnRank() throws Exception {
        player("SPR", "ZED", 0, 9000);
        player("SPR", "AMY", 0, 1000);
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        community(0);
        expect(40, 5000);
        // Rank 0 means not ranked.
        assertEquals(0, ranking("getRank"));
        assertEquals("You are not ranked yet.", new String(((char[][]) get("footerLines"))[0]).trim());
        phone.press(KeyEvent.VK_F2);
        expect(41, 5000);
        choose(4);
        expect(5, 5000);
        // 5000 lies between 9000 and 1000, so the own rank becomes 2.
        submit(5000);
        expect(58, 5000);
        phone.press(KeyEvent.VK_F1);
        phone.press(KeyEvent.VK_F2);
        expect(5, 10000);
        community(0);
        expect(40, 5000);
        assertEquals(2, ranking("getRank"));
        assertEquals("Your rank: 2", new String(((char[][]) get("footerLines"))[0]).trim());
    }

    @Test
    public void aScoreIsSubmittedAfterALevel() throws Exception {
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        submit(4321);
        expect(58, 5000);
        assertEquals(56, get("pendingRequest")); // sent from the wait screen
        assertTrue(chars("customMessage"), chars("customMessage").startsWith("Your score of 4321 is your best"));
        // The server holds only this player's score, taken as sent.
        assertEquals("Player1=4321 ", post("top", "SPR", post("register", "SPR", "")[0], 0, 10)[4]);
    }

    @Test
    public void serverMessages() throws Exception {
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        // The same topic twice: the server says so (screen 42).
        community(1);
        expect(36, 5000);
        // Id 3 is chosen here and again below, so the second choice is refused.
        choose(3);
        expect(37, 5000);
        phone.press(KeyEvent.VK_F1);
        expect(41, 5000);
        choose(1);
        expect(36, 5000);
        choose(3);
        expect(42, 5000);
        assertEquals("You are already in this ranking topic. \n", text());
        phone.press(KeyEvent.VK_F1);
        expect(41, 5000);
        choose(4);
        expect(5, 5000);
        // A score from a player the server does not know: not taken (screen 57).
        restartServer();
        submit(10);
        expect(57, 5000);
    }

    @Test
    public void theWaitScreenCancelsAndTimesOut() throws Exception {
        // Connections to this socket succeed but nothing ever answers, so each request waits until
        // its timeout.
        mute = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String silent = "http://127.0.0.1:" + mute.getLocalPort() + "/";
        start("SPR", silent, true);
        welcome();
        expect(28, 5000);
        // The pending request is the registration, which would go on to screen 29.
        assertEquals(29, get("pendingRequest"));
        phone.press(KeyEvent.VK_F2); // Cancel
        expect(34, 5000);
        phone.press(KeyEvent.VK_F1); // on to the title
        assertTrue(Phone.waitFor(() -> state() == 4 || state() == 3, 10000));
        // No answer at all: after 60 s the registration ends as a failure would (screen 34).
        start("SPR", silent, true);
        welcome();
        expect(28, 5000);
        long shown = System.currentTimeMillis();
        expect(34, 75000);
        // The wait must last about 60 s; 59000 allows for clock granularity, and the 75 s limit
        // above bounds it.
        assertTrue(System.currentTimeMillis() - shown >= 59000);
    }

    @Test
    public void loginErrors() throws Exception {
        player("CNG", "ADG", 0, 100);
        start("CNG");
        welcome();
        cngLogin(KeyEvent.VK_1, KeyEvent.VK_2); // too short: -1003
        expect(33, 5000);
        assertEquals(-1003, get("requestStatus"));
        assertEquals("Login failed: not accepted (-1003). \n", text());
        phone.press(KeyEvent.VK_F1); // back to the name
        expect(31, 5000);
        phone.press(KeyEvent.VK_F1);
        expect(32, 5000);
        // The password screen keeps "12", so these keys make 1234.
        keys(KeyEvent.VK_3, KeyEvent.VK_4); // 1234, not 5555: -1002
        phone.press(KeyEvent.VK_F1);
        expect(33, 5000);
        assertEquals(-1002, get("requestStatus"));
        phone.press(KeyEvent.VK_F1);
        expect(31, 5000);
        phone.press(KeyEvent.VK_F1);
        expect(32, 5000);
        server.stop(0); // unreachable: -1000
        phone.press(KeyEvent.VK_F1);
        expect(33, 10000);
        assertEquals(-1000, get("requestStatus"));
        server = serve(port);
        // Another region, a name another player has: -1001.
        start("SPR");
        welcome();
        expect(29, 5000);
        mainMenu();
        // The restart forgets the CNG account; ADG is then seeded in SPR so the game's name is
        // taken there.
        restartServer();
        player("SPR", "ADG", 0, 100);
        community(0);
        expect(30, 5000);
        choose(0);
        expect(31, 5000);
        keys(KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4);
        phone.press(KeyEvent.VK_F1);
        expect(33, 5000);
        assertEquals(-1001, get("requestStatus"));
        assertEquals("Login failed: name taken (-1001). \n", text());
    }
}
