/*
 * Checks the local high-score tables and the debug codes through the Mahjong helper. Each test
 * starts a fresh game, with seeded record stores, at the main menu, opens the tables at sequence
 * 14, and reads the MahjongCanvas arrays by reflection. The reset test then reads localBoard.dat
 * and freeplay.dat back through Phone.record, and the class ends the last game after all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.Test;

import unity.Phone;

public class HighScoresTest {
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    /**
     * The saved tables are shown, left/right cycle the seven of them; the reset in Options writes
     * the default tables and clears every free-play best time.
     */
    @Test
    public void sevenTablesCycleAndResetWritesTheDefaults() throws Exception {
        // localBoard.dat is 35 ints, then 35 UTF names: seven tables of five ranks. Table 3, rank
        // 2 is entry 3*5+2 = 17, so 17000 and "P17".
        byte[] saved = Mahjong.bytes(o -> {
            for (int i = 0; i < 35; i++) {
                o.writeInt(1000 * i);
            }
            for (int i = 0; i < 35; i++) {
                o.writeUTF("P" + i);
            }
        });
        // freeplay.dat holds 30 ints; entry 5 is 60+5 = 65.
        byte[] times = Mahjong.bytes(o -> {
            for (int i = 0; i < 30; i++) {
                o.writeInt(60 + i);
            }
        });
        Mahjong m = Mahjong.toMainMenu("localBoard.dat", saved, "freeplay.dat", times);
        assertEquals(65, ((int[]) m.get("MahjongCanvas", "freePlayScores"))[5]);
        m.choose(11);
        m.await(14);
        assertEquals(7, m.entries().length);
        assertEquals(17000, ((int[][]) m.get("MahjongCanvas", "scores"))[3][2]);
        assertEquals("P17", ((String[][]) m.get("MahjongCanvas", "scoreNames"))[3][2]);
        m.press(KeyEvent.VK_RIGHT);
        m.await(() -> m.num("ResponseBuffers", "cursor") == 1, "table 1");
        // From table 1, two lefts go 1 to 0 to 6, so the cycle wraps.
        m.press(KeyEvent.VK_LEFT, KeyEvent.VK_LEFT);
        m.await(() -> m.num("ResponseBuffers", "cursor") == 6, "table 6");
        m.press(KeyEvent.VK_F2);
        m.await(0);

        m.choose(12);
        m.await(2);
        // Entry 38 of the options at sequence 2 opens the confirmation at 48, and F1 accepts it.
        m.choose(38);
        m.await(48);
        m.press(KeyEvent.VK_F1);  // Yes
        m.await(2);
        DataInputStream scores = Phone.record("localBoard.dat");
        for (int table = 0; table < 7; table++) {
            for (int rank = 0; rank < 5; rank++) {
                // Defaults: table 0 runs 24000, 19500, 15000, 10500, 6000; the other tables run
                // 4000 down by 750 to 1000.
                assertEquals(table == 0 ? 24000 - 4500 * rank : 4000 - 750 * rank, scores.readInt());
            }
        }
        // Only the first name after the 35 ints is checked.
        assertEquals("Robin", scores.readUTF());
        DataInputStream best = Phone.record("freeplay.dat");
        for (int i = 0; i < 30; i++) {
            // Every free-play best time is reset to 1000.
            assertEquals(1000, best.readInt());
        }
    }

    /**
     * With no scores saved the tables hold the defaults. There, codes typed as # and four digits:
     * 2005 frame rate, 2006 free memory, 2007 gc.
     */
    @Test
    public void defaultTablesAndCodes() throws Exception {
        Mahjong m = Mahjong.toMainMenu();
        m.choose(11);
        m.await(14);  // the digits move nothing here
        // These are default entries: table 0, rank 1 is 24000-4500 = 19500, and table 6, rank 4 is
        // 4000-4*750 = 1000.
        assertEquals(19500, ((int[][]) m.get("MahjongCanvas", "scores"))[0][1]);
        assertEquals(1000, ((int[][]) m.get("MahjongCanvas", "scores"))[6][4]);
        assertEquals("Sam", ((String[][]) m.get("MahjongCanvas", "scoreNames"))[2][1]);
        // Each code is # then 2, 0, 0 and a final digit of 5, 6 or 7.
        int[] code200 = {KeyEvent.VK_2, KeyEvent.VK_0, KeyEvent.VK_0};
        m.pound();
        m.press(code200);
        m.press(KeyEvent.VK_5);
        m.await(() -> m.num("MahjongCanvas", "showFps") == 1, "the frame rate");
        m.pound();
        m.press(code200);
        m.press(KeyEvent.VK_6);
        m.await(() -> m.num("MahjongCanvas", "showMemory") == 1, "the free memory");
        m.pound();
        m.press(code200);
        m.press(KeyEvent.VK_7);
        // The gc code sets no field to wait on, so a fixed pause is used before checking that
        // nothing changed.
        Thread.sleep(300);
        assertEquals(1, m.num("MahjongCanvas", "showFps"));  // gc only: the toggles stay
        assertEquals(1, m.num("MahjongCanvas", "showMemory"));
        assertEquals(14, m.seq());
    }
}
