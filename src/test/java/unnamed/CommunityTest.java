/*
 * Drives the game's community features end to end against a MahjongCommunityServer on a free
 * loopback port. Each test starts the suite through the Phone launcher with operator properties,
 * walks the menus by key presses, and then checks two things: the game's static state, read and
 * written by reflection through that run's own class loader, and what the server stored, read from
 * its GET listing or from direct posts in the game's binary request format. A second socket server
 * accepts connections but stays silent until told to answer, which lets tests reach the wait,
 * give-up and cancel paths. serve runs before each test and stop after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.Manifest;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unity.Phone;

/**
 * The mahjong's operator community jobs, from the menus, against the stand-in server
 * (stubs/MahjongCommunityServer) on a loopback port. Each game runs in a class loader of its own,
 * so its statics start fresh, as when a phone starts the game anew; the game is reached by
 * reflection through that loader.
 */
public class CommunityTest {
    private HttpServer server;
    private int port;
    /**
     * Keeps accepted sockets open in held without replying, so the game's request stays pending
     * until answerLate or stop.
     */
    private ServerSocket mute; // takes connections and answers only when told
    /**
     * Guarded by synchronizing on itself. The accept thread and answerLate both take the lock, so
     * each held socket gets its reply exactly once, whichever side sees it first.
     */
    private final java.util.List<Socket> held = new ArrayList<Socket>();
    private boolean answer;
    /**
     * The suite's class loader for this run; it stays null until start, and stop uses that to skip
     * stopping a game that never ran.
     */
    private ClassLoader game;
    private Phone phone;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; the number is kept so a test can restart the
        // server at the same address after stopping it.
        server = serve(0);
        port = server.getAddress().getPort();
    }

    private static HttpServer serve(int port) throws Exception {
        // The server class is looked up by name and its static start(int) is invoked, which
        // returns the running HttpServer.
        return (HttpServer) Class.forName("MahjongCommunityServer").getMethod("start", int.class).invoke(null, port);
    }

    @After
    public void stop() throws Exception {
        if (game != null) {
            // Only runs when a game was started; the game's thread is stopped before its servers
            // are closed.
            call(null, "MahjongCanvas", "stopThread");
        }
        server.stop(0);
        if (mute != null) {
            mute.close();
            synchronized (held) {
                // Closing the held sockets ends any read still blocked on the silent server.
                for (Socket s : held) {
                    s.close();
                }
            }
        }
    }

    private String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    private String muteUrl() throws Exception {
        // Binds to the loopback address only, with a backlog of 50.
        mute = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when stop closes mute, which makes accept throw.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = mute.accept();
                    synchronized (held) {
                        held.add(s);
                        if (answer) {
                            answer(s);
                        }
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        return "http://127.0.0.1:" + mute.getLocalPort() + "/";
    }

    /** The nickname Mallory, as the stand-in would answer. */
    private static void answer(Socket s) throws IOException {
        // Builds the reply body as the game reads a nickname reply: the int 1, then the name in
        // modified UTF-8.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(1);
        out.writeUTF("Mallory");
        // A bare HTTP/1.0 header with a Content-Length; shutdownOutput then marks the end of the
        // reply while the socket stays held.
        s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes());
        body.writeTo(s.getOutputStream());
        s.shutdownOutput();
    }

    /** From now on the mute server answers, late, what it holds and what comes. */
    private void answerLate() throws Exception {
        synchronized (held) {
            answer = true;
            for (Socket s : held) {
                answer(s);
            }
        }
        // Gives the game time to read the late replies before the caller asserts that they changed
        // nothing.
        Thread.sleep(1500);
    }

    private static Map<String, String> props(String operator, String url) {
        // UNITYDEPLOYED set to 1 turns the community on, as communityIsOffWithoutUnityDeployed
        // shows by removing it; COMMUNITY-URL points the client at the given server.
        return Phone.props("OPERATORCOMMUNITY", operator, "UNITYDEPLOYED", "1", "COMMUNITY-URL", url);
    }

    /** Starts the suite on clean record stores and picks the mahjong, loaded afresh. */
    private void start(Map<String, String> props) throws Exception {
        phone = Phone.start(props);
        game = phone.midlet.getClass().getClassLoader();
        // Waits up to 5 s for the launcher's List, then selects entry 1 and launches it with the
        // F2 soft key.
        assertTrue(Phone.waitFor(() -> phone.current() instanceof List, 5000));
        ((List) phone.current()).setSelectedIndex(1, true);
        phone.press(KeyEvent.VK_F2);
    }

    private Object stat(String cls, String field) {
        try {
            // Going through the game's loader reaches this run's statics rather than a copy;
            // getField only finds public fields.
            return game.loadClass("unnamed." + cls).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(String cls, String field, Object value) throws Exception {
        game.loadClass("unnamed." + cls).getField(field).set(null, value);
    }

    private static Object field(Object o, String field) {
        try {
            return o.getClass().getField(field).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object call(Object target, String cls, String method, int... args) {
        // Every argument is passed as an int, so only methods whose parameters are all int can be
        // called; target is null for static methods.
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        try {
            return game.loadClass("unnamed." + cls).getMethod(method, types).invoke(target, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A menu command as the screen runs it, once the last wait has ended. */
    private void command(int cmd, int value) throws Exception {
        Object menu = stat("MahjongCanvas", "menuScreen");
        // Fails the test if the menu's loader is still set after 3 s.
        assertTrue(Phone.waitFor(() -> field(menu, "loader") == null, 3000));
        call(menu, "ResponseBuffers", "handleCommand", cmd, value, -1);
    }

    private String user() {
        return String.valueOf(stat("ServerTask", "userName"));
    }

    private short[] screen() {
        return (short[]) stat("ResponseBuffers", "seqData");
    }

    /** Whether sequence seq shows and no image is loading. */
    private boolean showing(int seq) {
        // Read once: the game clears seqData for a moment while it builds the next menu.
        short[] shown = screen();
        // hasCurrent false means no image is loading, so keys pressed now are not lost.
        return shown != null && shown[0] == seq && !(Boolean) call(null, "ImageCache", "hasCurrent");
    }

    private boolean at(int seq, long millis) throws Exception {
        return Phone.waitFor(() -> showing(seq), millis);
    }

    private int cursor() {
        return (Integer) stat("ResponseBuffers", "cursor");
    }

    /** Moves to the entry and does it with the left soft key. */
    private void choose(int entry) throws Exception {
        // At most eight presses, so a missing entry fails at the assertEquals instead of looping
        // forever.
        for (int i = 0; i < 8 && cursor() != entry; i++) {
            phone.press(KeyEvent.VK_DOWN);
        }
        assertEquals(entry, cursor());
        phone.press(KeyEvent.VK_F1);
    }

    private int frame() throws Exception {
        return (Integer) stat("ChapterSelectScreen", "transitionFrame");
    }

    /** From the community welcome of a named player, through the sound prompt, to the main menu. */
    private void toMainMenu() throws Exception {
        // Each step waits for the next sequence before pressing: sequence 19, entry 0 to 20, F2 to
        // 29, key 5 to the main menu at 0.
        assertTrue(at(19, 15000));
        choose(0);
        assertTrue(at(20, 5000));
        phone.press(KeyEvent.VK_F2);
        assertTrue(at(29, 5000));
        phone.press(KeyEvent.VK_5);
        assertTrue(at(0, 5000));
    }

    /** The main menu's community entry, then entry n of the community menu. */
    private void community(int entry) throws Exception {
        // Main menu entry 3 opens sequence 1, the community menu.
        toMainMenu();
        choose(3);
        assertTrue(at(1, 5000));
        choose(entry);
    }

    private StringBuffer typed(int buffer) throws Exception {
        return ((StringBuffer[]) stat("ResponseBuffers", "nameBuffers"))[buffer];
    }

    /** What the stand-in stores, as its GET lists it. */
    private String stored() throws Exception {
        // The whole body is read and decoded as UTF-8; callers match substrings of it, such as
        // "ratings {...=4}", and pass it as the assertion message.
        return new String(new URL(url()).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A request to the stand-in as another phone sends it. */
    private int post(String user, String request, String text, String text2, int number) throws Exception {
        // The request body is int 1, the language "EN", the user, the request name, the text, a
        // boolean that says whether text2 follows, text2 if it does, and the number. The reply's
        // first int comes back: 1 or -1 for M7Login, the rank for M7SubmitScore.
        HttpURLConnection c = (HttpURLConnection) new URL(url()).openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeInt(1);
        out.writeUTF("EN");
        out.writeUTF(user);
        out.writeUTF(request);
        out.writeUTF(text);
        out.writeBoolean(text2 != null);
        if (text2 != null) {
            out.writeUTF(text2);
        }
        out.writeInt(number);
        return new DataInputStream(c.getInputStream()).readInt();
    }

    /** Registers the names from this machine; the last one becomes its nickname. */
    private void register(String... names) throws Exception {
        for (String name : names) {
            // Sent with an empty user and password "pw"; the server answers 1 for each.
            assertEquals(1, post("", "M7Login", name, "pw", 0));
        }
    }

    private int[] cachedScores() throws Exception {
        // Reloading record 12 makes cachedScores reflect what is stored, not just what is held in
        // memory.
        call(null, "MahjongCanvas", "loadRecord", 12);
        return (int[]) stat("MahjongCanvas", "cachedScores");
    }

    @Test
    public void theNicknameIsFetchedAtStartUp() throws Exception {
        register("Alice");
        start(props("SPR", url()));
        assertTrue(at(19, 15000));
        assertEquals("Alice", user());
        assertEquals(92, screen()[2]);
        set("ServerTask", "userName", null);
        call(null, "MahjongCanvas", "loadRecord", 13);
        assertEquals("Alice", user());
    }

    @Test
    public void aFailedNicknameFetchMakesAGuestWithTheOperatorsMessage() throws Exception {
        // Stopping the server before start makes the nickname fetch fail.
        server.stop(0);
        start(props("SPR", url()));
        assertTrue(at(24, 15000));
        assertEquals(45, frame());
        assertEquals("guest", user());
        phone.press(KeyEvent.VK_F1);
        assertTrue(at(20, 5000));
    }

    @Test
    public void logInWithNameAndPasswordKeepsACopyOfTheName() throws Exception {
        start(props("SPR", url()));
        assertTrue(at(19, 15000));
        choose(0);
        assertTrue(at(23, 5000));
        typed(0).append("Alice");
        typed(1).append("pw1");
        choose(0);
        assertTrue(at(24, 5000));
        assertEquals("Welcome, Alice! You are registered.", stat("ResponseBuffers", "messageBuffer").toString());
        // The wrong password gets -1 and the typed one gets 1, so the server stored the password
        // entered on screen.
        assertEquals(-1, post("", "M7Login", "Alice", "wrong", 0));
        assertEquals(1, post("", "M7Login", "Alice", "pw1", 0));
        // Overwriting the name buffer leaves userName unchanged, so the game kept its own copy of
        // the name.
        typed(0).setLength(0);
        typed(0).append("Kwazi"); // the next profile's name
        assertEquals("Alice", user());
        phone.press(KeyEvent.VK_F1);
        assertTrue(at(20, 5000));
    }

    @Test
    public void ipcLogsInWithoutPassword() throws Exception {
        start(props("IPC", url()));
        assertTrue(at(6, 15000));
        choose(0);
        assertTrue(at(19, 15000));
        choose(0);
        assertTrue(at(23, 5000));
        typed(0).append("Dora");
        typed(1).append("pw1");
        choose(0);
        assertTrue(at(24, 5000));
        assertEquals("Dora", user());
        // A null text2 sends the flag false, so the login carries no password at all.
        assertEquals(1, post("", "M7Login", "Dora", null, 0)); // refused if a password had been stored
    }

    @Test
    public void continueAsGuest() throws Exception {
        start(props("SPR", url()));
        assertTrue(at(19, 15000));
        choose(1);
        assertTrue(at(20, 5000));
        assertTrue((Boolean) stat("ServerTask", "guestMode"));
        assertEquals("guest", user());
    }

    @Test
    public void recommend() throws Exception {
        register("Alice");
        start(props("SPR", url()));
        community(1);
        assertTrue(at(24, 5000));
        assertEquals(53, frame());
        assertTrue(stored(), stored().contains("recommendations {Alice=1}"));
    }

    @Test
    public void rate() throws Exception {
        register("Alice");
        start(props("CNG", url()));
        community(2);
        assertTrue(at(5, 5000));
        choose(3); // 4 stars
        assertTrue(at(24, 5000));
        assertEquals(147, frame());
        assertTrue(stored(), stored().contains("ratings {Alice=4}"));
    }

    @Test
    public void gameLobbyOpensTheAddressTheCommunityDescriptorGives() throws Exception {
        // The JAD is parsed as a manifest because both use "key: value" lines; only the two PCS
        // keys are copied into the properties.
        Manifest jad = new Manifest(new FileInputStream("community.jad"));
        Map<String, String> props = props("SPR", url());
        for (String key : new String[] {"PCS-Game-Lobby-URI", "PCS-Game-Main"}) {
            props.put(key, jad.getMainAttributes().getValue(key));
        }
        register("Alice");
        start(props);
        community(2);
        assertTrue(Phone.waitFor(() -> !phone.platformRequests().isEmpty(), 5000));
        // The lobby is opened through the phone's platformRequest, and exactly one request is
        // made.
        assertEquals(Arrays.asList("http://127.0.0.1:8765/lobby/mahjong"), phone.platformRequests());
    }

    /** Alice's upload of chapter 1 (score 5) while the stand-in is down: it waits in record 12. */
    private void failAnUpload() throws Exception {
        register("Alice");
        start(props("SPR", url()));
        assertTrue(at(19, 15000));
        // Every level scores 1. With chapter set to 2, the chapter-1 upload sums levels 1 to 5
        // (array indices 0 to 4), giving 5.
        Arrays.fill((int[]) stat("MahjongCanvas", "levelScores"), 1);
        set("MahjongCanvas", "chapter", 2); // chapter 1 done
        set("MahjongCanvas", "level", 6);
        server.stop(0);
        command(58, 0);
        assertTrue(at(24, 5000));
        assertEquals(56, frame());
        // Slot 1 of record 12 holds chapter 1's unsent score of 5.
        assertArrayEquals(new int[] {0, 5, 0, 0, 0, 0, 0}, cachedScores());
    }

    @Test
    public void aFailedUploadIsCachedAndGoesWithTheNext() throws Exception {
        failAnUpload();
        // The server is restarted on the same port, because the game's URL still names it.
        server = serve(port);
        register("Alice");
        set("MahjongCanvas", "level", 9);
        command(58, 2); // abandon the game: the whole-game score, after the backlog
        assertTrue(at(24, 5000));
        // The cached chapter score goes first, then the whole-game score of 9 under the empty
        // board name; the cache is then empty.
        assertTrue(stored(), stored().contains("boards {={Alice=9}, CHAPTER1={Alice=5}}"));
        assertArrayEquals(new int[7], cachedScores());
    }

    @Test
    public void anUploadGivenUpDuringTheBacklogKeepsItsScore() throws Exception {
        failAnUpload();
        set("CommunityClient", "url", muteUrl());
        set("MahjongCanvas", "chapter", 3); // chapter 2 done
        set("MahjongCanvas", "level", 11);
        command(58, 0); // the backlog's upload gets no answer, so the wait gives up
        // 45 s leaves room for the wait's 20 s limit on top of the loading.
        assertTrue(at(24, 45000));
        assertEquals(56, frame());
        answerLate();
        // Chapter 2 (levels 6 to 10, each 1) adds 5 in slot 2 beside chapter 1's 5, and the late
        // answers do not clear either.
        assertArrayEquals(new int[] {0, 5, 5, 0, 0, 0, 0}, cachedScores());
    }

    @Test
    public void aChapterUploadSumsOnlyThatChaptersLevels() throws Exception {
        register("Alice");
        start(props("SPR", url()));
        assertTrue(at(19, 15000));
        int[] scores = (int[]) stat("MahjongCanvas", "levelScores");
        for (int i = 0; i < scores.length; i++) {
            // Level i gets score i+1. Chapter 3 covers levels 11 to 15, so 11+12+13+14+15 = 65 is
            // the expected sum.
            scores[i] = i + 1;
        }
        set("MahjongCanvas", "chapter", 4); // chapter 3 done
        set("MahjongCanvas", "level", 16);
        command(58, 0);
        assertTrue(at(24, 5000));
        assertTrue(stored(), stored().contains("boards {CHAPTER3={Alice=65}}"));
    }

    private Object page(String pages, int chapter, String field) {
        return field(((Object[]) stat("ServerTask", pages))[chapter], field);
    }

    private boolean board(int chapter) throws Exception {
        // Sequence 14 with the cursor on the chapter index means that chapter's board is shown.
        return Phone.waitFor(() -> showing(14) && cursor() == chapter, 5000);
    }

    @Test
    public void onlineLeaderboardsPerChapter() throws Exception {
        // The last name registered becomes the nickname, so the game plays as the third name; each
        // submit returns that player's rank on the board.
        register("Bob", "Carol", "Alice");
        assertEquals(1, post("Bob", "M7SubmitScore", "", null, 300));
        assertEquals(2, post("Alice", "M7SubmitScore", "", null, 200));
        assertEquals(3, post("Carol", "M7SubmitScore", "", null, 100));
        assertEquals(1, post("Carol", "M7SubmitScore", "CHAPTER1", null, 50));
        assertEquals(2, post("Alice", "M7SubmitScore", "CHAPTER1", null, 40));
        start(props("SPR", url()));
        community(0);
        assertTrue(board(0));
        assertArrayEquals(new String[] {"Bob", "Alice", "Carol"}, (String[]) page("topPages", 0, "names"));
        assertArrayEquals(new int[] {300, 200, 100}, (int[]) page("topPages", 0, "scores"));
        // The game's player holds position 2 on both the whole-game board and the chapter-1 board.
        assertEquals(2, page("playerPages", 0, "position"));
        phone.press(KeyEvent.VK_RIGHT);
        assertTrue(board(1));
        assertArrayEquals(new String[] {"Carol", "Alice"}, (String[]) page("topPages", 1, "names"));
        assertEquals(2, page("playerPages", 1, "position"));
        phone.press(KeyEvent.VK_LEFT);
        assertTrue(board(0));
        phone.press(KeyEvent.VK_F2);
        assertTrue(at(1, 5000));
    }

    @Test
    public void theChosenLanguageGoesToTheCommunity() throws Exception {
        start(props("IPC", url()));
        assertTrue(at(6, 15000));
        choose(1);
        assertTrue(at(19, 15000));
        // The language chosen at sequence 6 reaches the server, which records it against the
        // client address.
        assertTrue(stored(), stored().contains("languages {127.0.0.1=FR}"));
    }

    @Test
    public void cancelAWait() throws Exception {
        start(props("SPR", muteUrl()));
        // Sequence 25 shows while the game waits on the silent server; F2 cancels the wait.
        assertTrue(at(25, 15000));
        phone.press(KeyEvent.VK_F2);
        assertTrue(at(24, 3000));
        assertEquals(45, frame());
        // A reply arriving after the cancel leaves the player a guest and the frame unchanged.
        answerLate();
        assertEquals("guest", user());
        assertEquals(45, frame());
    }

    @Test
    public void aWaitGivesUpAfter20Seconds() throws Exception {
        start(props("SPR", muteUrl()));
        assertTrue(at(25, 15000));
        // The wait's start time is read from the menu's loader while the wait is still running.
        long begin = (Long) field(field(stat("MahjongCanvas", "menuScreen"), "loader"), "startTime");
        assertTrue(at(24, 25000));
        // At least 20000 ms passed between the start of the wait and its give-up.
        assertTrue(System.currentTimeMillis() - begin >= 20000);
        assertEquals(45, frame());
        answerLate();
        assertEquals("guest", user());
    }

    @Test
    public void code3000ForgetsTheName() throws Exception {
        register("Alice");
        start(props("SPR", url()));
        assertTrue(at(19, 15000));
        // VK_SUBTRACT reaches the game as '#', so the keys type #3000.
        int[] keys = {KeyEvent.VK_SUBTRACT /* '#' */, KeyEvent.VK_3, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_0};
        for (int key : keys) {
            phone.press(key);
        }
        assertTrue(Phone.waitFor(() -> user().isEmpty(), 3000));
        set("ServerTask", "userName", null);
        call(null, "MahjongCanvas", "loadRecord", 13);
        assertEquals("", user());
    }

    @Test
    public void communityIsOffWithoutUnityDeployed() throws Exception {
        Map<String, String> props = props("SPR", url());
        props.remove("UNITYDEPLOYED");
        start(props);
        assertTrue(at(6, 15000));
        choose(0);
        assertTrue(at(20, 5000));
        // Without UNITYDEPLOYED the menu screen is a plain ResponseBuffers, and the server's
        // language list stays empty.
        assertEquals("ResponseBuffers", stat("MahjongCanvas", "menuScreen").getClass().getSimpleName());
        assertTrue(stored(), stored().contains("languages {}"));
    }
}
