/*
 * Plays the board through the launcher with keys, then checks score, clock, undo, saves and level
 * results by reading the game's fields through Mahjong and reflection on the screen object. The
 * board is a byte array by layer, row and column, where 0 is an empty cell. The test mirrors the
 * rules in free, match, pairs and solve, so it can choose pairs that leave the deal clearable.
 * Every test first sets m, and screen where it needs the board, through toBoard, stoppedBoard or
 * the free play menu path. The rule tests stop the game thread and call the screen's methods
 * directly, so only the test changes the board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

import unity.Phone;

/** The board: its jobs played with keys from the launcher, then the rules it rests on. */
public class BoardTest {
    /**
     * Runs once, after every test in the class has finished.
     */
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    /**
     * Each test sets this anew from Mahjong.toMainMenu before any helper reads it.
     */
    private Mahjong m;
    /**
     * Read from MahjongCanvas.gameScreen once the loading tip is passed; get, field, call, fire
     * and selected all reflect on it, so it must be set first.
     */
    private Object screen;

    private int get(String name) throws Exception {
        Object v = screen.getClass().getField(name).get(screen);
        // A boolean comes back as 1 or 0, so the tests compare every field as an int; for example,
        // paused true reads as 1.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    private byte[][][] board() {
        // This is the game's live array, not a copy, so the rule tests' writes to it change the
        // board the game plays on.
        return (byte[][][]) m.get("BoardScreen", "board");
    }

    private int tiles() {
        return tiles(board());
    }

    private static int tiles(byte[][][] board) {
        int n = 0;
        for (byte[][] layer : board) {
            for (byte[] row : layer) {
                for (byte b : row) {
                    n += b != 0 ? 1 : 0;
                }
            }
        }
        return n;
    }

    private static byte[][][] copy(byte[][][] b) {
        // Each row is cloned, so the copy shares no row with the game's board; every layer is
        // taken to have as many rows as layer 0.
        byte[][][] c = new byte[b.length][b[0].length][];
        for (int l = 0; l < b.length; l++) {
            for (int r = 0; r < b[0].length; r++) {
                c[l][r] = b[l][r].clone();
            }
        }
        return c;
    }

    /** The game's screen from the main menu's New game, slot 1, through the intro and the loading tip. */
    private void toBoard() throws Exception {
        m = Mahjong.toMainMenu();
        m.choose(9);
        m.await(26);
        m.choose(42);
        m.await(27);
        // After this key the game must reach MahjongCanvas state 4 before toNextBoard goes on.
        m.press(KeyEvent.VK_F1);
        m.await(() -> m.num("MahjongCanvas", "state") == 4, "the chapter intro");
        toNextBoard();
    }

    /** From the results or the chapter intro through the loading tip and the level's help box. */
    private void toNextBoard() throws Exception {
        // Both loops are bounded, at 10 and 20 presses, so a screen that does not move on ends the
        // pressing instead of pressing forever.
        for (int i = 0; i < 10 && m.seq() == 37; i++) {
            m.press(KeyEvent.VK_F1);
        }
        for (int i = 0; i < 20 && m.num("MahjongCanvas", "state") != 2; i++) {
            m.press(KeyEvent.VK_F1);
        }
        pastTip();
        m.await(36);  // the help box of levels 1 and 2
        m.press(KeyEvent.VK_F1);
        // Uses field rather than get because the lambda needs the Boolean itself and cannot throw
        // checked exceptions.
        m.await(() -> !(Boolean) field("selecting"), "the board");
    }

    private Object field(String name) {
        try {
            return screen.getClass().getField(name).get(screen);
        } catch (Exception e) {
            // Reflection failures become an unchecked AssertionError, so lambdas passed to await
            // can call field.
            throw new AssertionError(e);
        }
    }

    /** The loading tip waits for a key; then the board. */
    private void pastTip() throws Exception {
        // The tip shows when state is 2 and stackTop is 0; after the key, stackTop below 0 marks
        // the board as loaded.
        m.await(() -> m.num("MahjongCanvas", "state") == 2 && m.num("ImageCache", "stackTop") == 0, "the loading tip");
        m.press(KeyEvent.VK_F1);
        m.await(() -> m.num("ImageCache", "stackTop") < 0, "the board");
        // Read only after the load, so screen refers to the screen of the new board and not to an
        // earlier one.
        screen = m.get("MahjongCanvas", "gameScreen");
    }

    /**
     * A tile is free when no higher layer holds a tile at its row and column and it has an open
     * side. With tiles at columns 3, 4 and 5 of one row, columns 3 and 5 are free and column 4 is
     * not.
     */
    private static boolean free(byte[][][] b, int l, int r, int c) {
        for (int a = l + 1; a < b.length; a++) {
            if (b[a][r][c] != 0) {
                return false;
            }
        }
        int last = b[0][0].length - 1;
        // The checks short-circuit, so c - 1 and c + 1 are read only away from the first and last
        // columns.
        return b[l][r][c] != 0 && (c == 0 || c == last || b[l][r][c - 1] == 0 || b[l][r][c + 1] == 0);
    }

    private static boolean match(int x, int y) {
        // Tiles match when they are equal or both fall within 35..38 or both within 39..42; so 36
        // matches 37, but 38 does not match 39.
        return x == y || x >= 35 && x <= 38 && y >= 35 && y <= 38 || x >= 39 && x <= 42 && y >= 39 && y <= 42;
    }

    private static int top(byte[][][] b, int r, int c) {
        for (int l = b.length - 1; l >= 0; l--) {
            if (b[l][r][c] != 0) {
                return l;
            }
        }
        // -1 means the stack at that cell is empty.
        return -1;
    }

    private void moveTo(int row, int column) throws Exception {
        // The cursor is moved one arrow at a time, rows first and then columns, rereading its
        // position after each press; after 12 presses the asserts fail if it has not arrived.
        for (int i = 0; i < 12 && get("cursorRow") != row; i++) {
            m.press(get("cursorRow") < row ? KeyEvent.VK_DOWN : KeyEvent.VK_UP);
        }
        for (int i = 0; i < 12 && get("cursorColumn") != column; i++) {
            m.press(get("cursorColumn") < column ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT);
        }
        assertEquals(row, get("cursorRow"));
        assertEquals(column, get("cursorColumn"));
    }

    /** The free matching pairs as {row, column, row, column} of top tiles. */
    private static java.util.List<int[]> pairs(byte[][][] b) {
        java.util.List<int[]> pairs = new java.util.ArrayList<int[]>();
        int rows = b[0].length, columns = b[0][0].length;
        // Cells are numbered p = r * columns + c, so with 12 columns p = 27 is row 2, column 3.
        // Because q starts after p, each pair is listed once.
        for (int p = 0; p < rows * columns; p++) {
            int r = p / columns, c = p % columns, l = top(b, r, c);
            // When the first cell is empty or not free, the loop condition is false at once and no
            // partner is searched for.
            for (int q = p + 1; l >= 0 && free(b, l, r, c) && q < rows * columns; q++) {
                int r2 = q / columns, c2 = q % columns, l2 = top(b, r2, c2);
                if (l2 >= 0 && free(b, l2, r2, c2) && match(b[l][r][c], b[l2][r2][c2])) {
                    pairs.add(new int[] {r, c, r2, c2});
                }
            }
        }
        return pairs;
    }

    /** Whether the board can be cleared (within a bounded search); the pairs that do it are added to moves. */
    private static boolean solve(byte[][][] b, java.util.List<int[]> moves, java.util.Set<String> seen) {
        if (tiles(b) == 0) {
            return true;
        }
        // Boards are keyed by deepToString, so a position reached in a different order is searched
        // only once. After 20000 positions the search gives up, so false can also mean the search
        // was too large.
        if (!seen.add(Arrays.deepToString(b)) || seen.size() > 20000) {
            return false;
        }
        for (int[] p : pairs(b)) {
            // The two values are read before they are zeroed, so they can be put back when the
            // branch fails.
            byte x = b[top(b, p[0], p[1])][p[0]][p[1]];
            byte y = b[top(b, p[2], p[3])][p[2]][p[3]];
            int l = top(b, p[0], p[1]), l2 = top(b, p[2], p[3]);
            b[l][p[0]][p[1]] = b[l2][p[2]][p[3]] = 0;
            moves.add(p);
            if (solve(b, moves, seen)) {
                return true;
            }
            // On failure the move is dropped and both tiles are restored, so b leaves each branch
            // as it came in. On success the board stays cleared and moves holds the whole sequence
            // in play order.
            moves.remove(moves.size() - 1);
            b[l][p[0]][p[1]] = x;
            b[l2][p[2]][p[3]] = y;
        }
        return false;
    }

    private java.util.List<int[]> solution() {
        java.util.List<int[]> moves = new java.util.ArrayList<int[]>();
        // Solves a copy, so the game's board is not touched by the search.
        assertTrue("the deal can be cleared", solve(copy(board()), moves, new java.util.HashSet<String>()));
        return moves;
    }

    /**
     * Plays, with the arrows and fire, the free matching pair nearest the cursor that leaves a board
     * that can still be cleared; it scores 10.
     */
    private void playPair() throws Exception {
        // before and score are taken here, before the pair is played, for the checks at the end.
        int before = tiles(), score = get("lastScore"), best = Integer.MAX_VALUE;
        int[] pair = null;
        for (int[] p : pairs(board())) {
            // The cost is the walk from the cursor to the first tile plus the walk to the second.
            // With the cursor at 0,0 and the pair {2, 3, 2, 5}, that is 5 + 2 = 7.
            int cost = Math.abs(p[0] - get("cursorRow")) + Math.abs(p[1] - get("cursorColumn"))
                    + Math.abs(p[2] - p[0]) + Math.abs(p[3] - p[1]);
            byte[][][] b = copy(board());
            b[top(b, p[0], p[1])][p[0]][p[1]] = 0;
            b[top(b, p[2], p[3])][p[2]][p[3]] = 0;
            // Because the condition short-circuits, the clearability search runs only for pairs
            // cheaper than the best found so far.
            if (cost < best && solve(b, new java.util.ArrayList<int[]>(), new java.util.HashSet<String>())) {
                best = cost;
                pair = p;
            }
        }
        assertTrue("a pair to play", pair != null);
        moveTo(pair[0], pair[1]);
        m.press(KeyEvent.VK_ENTER);
        moveTo(pair[2], pair[3]);
        m.press(KeyEvent.VK_ENTER);
        // The game removes the pair on its own thread, so the test waits for the tile count to
        // drop by two before checking the score.
        m.await(() -> tiles() == before - 2, "the pair to go");
        assertEquals(score + 10, get("lastScore"));
    }

    /** # and four digits on the keypad. */
    private void cheat(int... digits) throws Exception {
        m.pound();
        for (int d : digits) {
            // VK_0 through VK_9 are consecutive codes, so VK_0 + d is the PC key for digit d.
            m.press(KeyEvent.VK_0 + d);
        }
    }

    @Test
    public void newGameReachesLevelOneBoard() throws Exception {
        toBoard();
        assertEquals(1, m.num("MahjongCanvas", "level"));
        assertEquals(1, m.num("BoardScreen", "boardReady"));
        assertTrue(tiles() > 0 && tiles() % 2 == 0);
        assertEquals(0, get("historyCount"));
        assertEquals(0, get("lastScore"));
        int time = get("timeLeft");
        // The clock starts just under 570 and counts down, which the await below confirms.
        assertTrue(time <= 570 && time > 560);
        m.await(() -> m.num("BoardScreen", "timeLeft") < time, "the clock to count down");
    }

    @Test
    public void pairsCompleteTheLevelAndTheNextStarts() throws Exception {
        toBoard();
        playPair();
        playPair();
        cheat(2, 0, 0, 9);  // clears the rest
        m.await(37);
        int score = get("lastScore");
        // Requires more than the 20 points from the two pairs plus 500.
        assertTrue("pairs and time bonus: " + score, score > 20 + 500);
        assertEquals(score, ((int[]) m.get("MahjongCanvas", "levelScores"))[0]);
        // Record 1 of save1.dat is expected to start with the byte 2 once level 1 is done.
        assertEquals(2, Phone.record("save1.dat").readByte());
        toNextBoard();
        assertEquals(2, m.num("MahjongCanvas", "level"));
        assertEquals(score, get("totalScore"));
        assertEquals(0, get("lastScore"));
        assertEquals(0, get("historyCount"));
        assertTrue(tiles() > 0);
        playPair();
    }

    @Test
    public void undoRestartAndNewDeal() throws Exception {
        toBoard();
        // deal is kept for the restart check and one for the undo check.
        byte[][][] deal = copy(board());
        playPair();
        byte[][][] one = copy(board());
        playPair();
        m.press(KeyEvent.VK_F2);  // undo
        m.await(() -> tiles() == tiles(one), "the undo");
        assertTrue(Arrays.deepEquals(one, board()));
        // After undoing the second pair, the score is back to the first pair's 10, yet
        // historyCount still reads 2.
        assertEquals(10, get("lastScore"));
        assertEquals(2, get("historyCount"));
        m.press(KeyEvent.VK_F1);
        m.await(34);
        m.choose(68);  // Restart level
        m.await(() -> !(Boolean) field("selecting"), "the board");
        assertTrue(Arrays.deepEquals(deal, board()));
        assertEquals(0, get("lastScore"));
        assertEquals(0, get("historyCount"));
        // Restart puts the clock back near its start.
        assertTrue(get("timeLeft") >= 569);
        m.press(KeyEvent.VK_F1);
        m.await(34);
        m.choose(70);  // New deal
        pastTip();
        m.await(36);
        m.press(KeyEvent.VK_F1);
        m.await(() -> !(Boolean) field("selecting"), "the board");
        // A new deal has the same number of tiles in a different layout.
        assertEquals(tiles(deal), tiles());
        assertTrue(!Arrays.deepEquals(deal, board()));
        playPair();
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        toBoard();
        m.press(KeyEvent.VK_F1);
        m.await(34);
        assertEquals(1, get("paused"));
        int time = get("timeLeft");
        // During 2.5 s of pause the clock must not move.
        Thread.sleep(2500);
        assertEquals(time, get("timeLeft"));
        m.choose(66);  // Resume
        m.await(() -> !(Boolean) field("selecting"), "the board");
        assertEquals(0, get("paused"));
        m.await(() -> m.num("BoardScreen", "timeLeft") < time, "the clock to go on");
        playPair();
    }

    @Test
    public void saveAndQuitThenContinue() throws Exception {
        toBoard();
        playPair();
        m.press(KeyEvent.VK_F1);
        m.await(34);
        byte[][][] saved = copy(board());
        int time = get("timeLeft");
        m.choose(80);  // Save and quit
        m.await(35);
        m.press(KeyEvent.VK_F1);  // Yes
        m.await(0);
        assertTrue(Phone.record("board1.dat") != null);
        m.choose(8);  // Continue
        m.await(26);
        m.choose(42);
        m.await(31);
        m.choose(61);
        pastTip();
        // The board, score and time must be exactly as they were when the pause menu opened, with
        // no help box showing.
        assertTrue(Arrays.deepEquals(saved, board()));
        assertEquals(10, get("lastScore"));
        assertEquals(time, get("timeLeft"));
        assertEquals(2, get("historyCount"));
        assertEquals(0, get("selecting"));
        playPair();
    }

    @Test
    public void freePlayOneStageToABestTime() throws Exception {
        m = Mahjong.toMainMenu();
        m.choose(10);
        m.await(9);
        m.press(KeyEvent.VK_ENTER);
        pastTip();
        assertEquals(1, m.num("MahjongCanvas", "freePlay"));
        assertEquals(0, get("selecting"));
        // In free play the clock counts up from 0, not down.
        m.await(() -> m.num("BoardScreen", "timeLeft") > 0, "the clock to count up");
        playPair();
        cheat(2, 0, 0, 9);
        m.await(37);
        int time = get("timeLeft");
        assertTrue(time > 0 && time < 100);
        assertEquals(time, ((int[]) m.get("MahjongCanvas", "freePlayScores"))[0]);
        assertEquals(1, m.num("MahjongCanvas", "newBestTime"));  // a new best time
        // The best time is stored as an int at the start of freeplay.dat's record.
        assertEquals(time, Phone.record("freeplay.dat").readInt());
        for (int i = 0; i < 10 && m.seq() == 37; i++) {
            m.press(KeyEvent.VK_F1);
        }
        m.await(9);
    }

    // The rules, on a free play board of level 1 whose game thread is stopped.

    private void stoppedBoard() throws Exception {
        m = Mahjong.toMainMenu();
        m.choose(10);
        m.await(9);
        m.press(KeyEvent.VK_ENTER);
        pastTip();
        // The class is loaded through m.loader so the stop reaches the copy of the class the game
        // runs on. The join then waits up to 5 s, so the game thread no longer changes the board
        // during the checks.
        m.loader.loadClass("unnamed.MahjongCanvas").getMethod("stopThread").invoke(null);
        ((Thread) m.get("MahjongCanvas", "gameThread")).join(5000);
    }

    private Object call(String name, Object... args) throws Exception {
        // Matches on the name alone and takes the first one found, so overloads are not told
        // apart; setAccessible lets private methods be called.
        for (java.lang.reflect.Method f : screen.getClass().getDeclaredMethods()) {
            if (f.getName().equals(name)) {
                f.setAccessible(true);
                return f.invoke(screen, args);
            }
        }
        throw new AssertionError(name);
    }

    private void set(String cls, String name, Object value) throws Exception {
        // Sets a public static field on the game's copy of the class, loaded through m.loader.
        m.loader.loadClass("unnamed." + cls).getField(name).set(null, value);
    }

    private void clear() {
        for (byte[][] layer : board()) {
            for (byte[] row : layer) {
                Arrays.fill(row, (byte) 0);
            }
        }
    }

    /** Fire on a cell, as select() does it for the cursor. */
    private void fire(int row, int column) throws Exception {
        // Setting the cursor and calling select takes the same path a fire key press takes.
        screen.getClass().getField("cursorRow").set(screen, row);
        screen.getClass().getField("cursorColumn").set(screen, column);
        call("select");
    }

    private int selected() throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField("selectedLayer");
        f.setAccessible(true);
        // -1 means no tile is held; otherwise it is the layer of the held tile.
        return (Integer) f.get(screen);
    }

    @Test
    public void ruleFreeTile() throws Exception {
        stoppedBoard();
        byte[][][] b = board();
        clear();
        b[0][2][0] = b[0][2][1] = 7;  // the board's edge is an open side
        b[0][4][3] = b[0][4][4] = b[0][4][5] = 7;
        // The 9 covers the tile at row 4, column 3. The tile at column 4 has tiles on both sides,
        // and the tile at column 5 has an empty column 6.
        b[1][4][3] = 9;
        assertEquals(true, call("isFree", 0, 2, 0));
        assertEquals(false, call("isFree", 0, 4, 3));  // covered
        assertEquals(true, call("isFree", 1, 4, 3));
        assertEquals(false, call("isFree", 0, 4, 4));  // both sides taken
        assertEquals(true, call("isFree", 0, 4, 5));
        fire(4, 4);
        assertEquals(-1, selected());
        fire(4, 5);
        assertEquals(0, selected());
        // Row 2, column 1 now has neighbours on both sides, so it cannot be taken while the 7 at
        // row 4, column 5 is held.
        b[0][2][2] = 7;
        fire(2, 1);  // the other 7 is not free: refused
        assertEquals(7, b[0][2][1]);
        assertEquals(7, b[0][4][5]);
        // Column 0 is an edge, so this 7 is free, and it clears with the held one.
        fire(2, 0);
        assertEquals(0, b[0][2][0]);
        assertEquals(0, b[0][4][5]);
    }

    @Test
    public void ruleMatching() throws Exception {
        stoppedBoard();
        // Each entry is two tile values and whether they should match; for example {38, 39, 0}
        // crosses from one group into the next.
        int[][] pairs = {{5, 5, 1}, {5, 6, 0}, {35, 38, 1}, {36, 37, 1}, {39, 42, 1}, {38, 39, 0}, {34, 35, 0},
            {42, 43, 0}, {46, 46, 1}, {46, 47, 0}};
        byte[][][] b = board();
        for (int[] p : pairs) {
            clear();
            // The two 1s stay on the board, so clearing a pair never empties it and never sets off
            // level completion.
            b[0][1][1] = b[0][1][11] = (byte) 1;  // keeps the board from being cleared
            b[0][3][1] = (byte) p[0];
            b[0][5][1] = (byte) p[1];
            fire(3, 1);
            fire(5, 1);
            // Both tiles sit alone in column 1 and are free, so a match empties both cells; a
            // refused pair leaves the first tile held at layer 0.
            assertEquals(p[0] + " and " + p[1], p[2] == 1, b[0][3][1] == 0 && b[0][5][1] == 0);
            assertEquals(p[2] == 1 ? -1 : 0, selected());
            assertEquals(p[2] == 1, (Boolean) call("matches", p[0], p[1]));
            // Drops the held tile so the next entry starts with nothing selected.
            call("dropSelection", true);  // drops the selection
        }
    }

    /**
     * Makes the stopped free play board act as a story game in slot 1 with 100 seconds left, so
     * saving and level scoring apply.
     */
    private void story() throws Exception {
        set("MahjongCanvas", "freePlay", false);
        set("MahjongCanvas", "saveSlot", 1);
        set("BoardScreen", "timeLeft", 100);
    }

    @Test
    public void ruleUndoSaveAndRestore() throws Exception {
        stoppedBoard();
        story();
        byte[][][] deal = copy(board());
        java.util.List<int[]> moves = solution();
        fire(moves.get(0)[0], moves.get(0)[1]);
        fire(moves.get(0)[2], moves.get(0)[3]);
        byte[][][] one = copy(board());
        fire(moves.get(1)[0], moves.get(1)[1]);
        fire(moves.get(1)[2], moves.get(1)[3]);
        // Two pairs take four tiles off the board.
        assertEquals(tiles(deal) - 4, tiles());
        call("undo");
        assertTrue(Arrays.deepEquals(one, board()));
        assertEquals(10, get("lastScore"));
        assertEquals(2, get("historyCount"));
        set("BoardScreen", "currentScore", 10);  // as each frame copies them
        set("BoardScreen", "currentTime", 100);
        m.loader.loadClass("unnamed.MahjongCanvas").getMethod("saveRecord", byte.class).invoke(null, (byte) 5);
        // The board, score and time are wiped, so the checks below pass only if loading rebuilds
        // them from the saved record.
        clear();
        set("BoardScreen", "lastScore", 0);
        set("BoardScreen", "timeLeft", 0);
        set("MahjongCanvas", "pendingResume", true);  // Continue
        // With the game thread stopped, the load and initGame are called by hand, in the order
        // given here.
        call("loadStep", false);
        call("initGame");
        assertTrue(Arrays.deepEquals(one, board()));
        assertEquals(10, get("lastScore"));
        assertEquals(100, get("timeLeft"));
        assertEquals(2, get("historyCount"));
        call("undo");  // the moves are saved too
        assertTrue(Arrays.deepEquals(deal, board()));
        assertEquals(0, get("lastScore"));
    }

    @Test
    public void ruleLevelCompletion() throws Exception {
        stoppedBoard();
        story();
        java.util.List<int[]> moves = solution();
        for (int[] p : moves) {
            // pending stays 0 until the last pair is taken.
            assertEquals(0, get("pending"));
            fire(p[0], p[1]);
            fire(p[2], p[3]);
        }
        assertEquals(0, tiles());
        // Taking the last pair sets both pending and locked.
        assertEquals(1, get("pending"));
        assertEquals(1, get("locked"));
        // The game thread is stopped, so update is called by hand, up to 30 times, until the level
        // moves on to 2.
        for (int i = 0; i < 30 && m.num("MahjongCanvas", "level") == 1; i++) {
            call("update");
        }
        assertEquals(2, m.num("MahjongCanvas", "level"));
        assertEquals(37, m.seq());
        // With story's 100 seconds left and, say, 20 pairs, the score is 200 + 100 = 300.
        int score = 10 * moves.size() + 100;  // the pairs and the time left
        assertEquals(score, get("lastScore"));
        assertEquals(score, ((int[]) m.get("MahjongCanvas", "levelScores"))[0]);
        set("MahjongCanvas", "pendingResume", true);  // Continue now deals level 2
        call("loadStep", false);
        call("initGame");
        // The new level's deal starts with no history.
        assertEquals(0, get("historyCount"));
        assertTrue(tiles() > 0);
    }
}
