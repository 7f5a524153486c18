package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.AfterClass;
import org.junit.Test;

public class FreePlayTest {
    @AfterClass
    public static void end() throws Exception {
        Mahjong.end();
    }

    /**
     * The grid pages through five cells a page; a page above the chapter reached in any save slot is
     * refused with its message; a page within it starts its level, with a tip while it loads. Best
     * times come from freeplay.dat.
     */
    @Test
    public void stageGridPagesLockAndBestTimes() throws Exception {
        // 30 best times in seconds; index 6 is 75, all others 1000.
        byte[] times = Mahjong.bytes(o -> {
            for (int i = 0; i < 30; i++) {
                o.writeInt(i == 6 ? 75 : 1000);
            }
        });
        // Save slot 1 at level 7, chapter 2, so pages up to chapter 2 are open.
        Mahjong m = Mahjong.toMainMenu("save1.dat", Mahjong.save(7, 2), "freeplay.dat", times);
        m.choose(10);
        m.await(9);
        assertEquals(2, m.num("MahjongCanvas", "maxChapter"));
        assertEquals(75, ((int[]) m.get("MahjongCanvas", "freePlayScores"))[6]);
        m.press(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
        m.await(() -> m.num("MahjongCanvas", "stageCell") == 3, "cell 3");
        // The message shown for the locked page includes the reached chapter, 2.
        m.press(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);  // past the row's end: the next page
        m.await(() -> m.num("MahjongCanvas", "stagePage") == 3, "page 3");
        m.press(KeyEvent.VK_ENTER);
        m.await(32);
        assertTrue(m.text(63), m.text(63).contains(" 2 "));
        m.press(KeyEvent.VK_F1);
        m.await(9);
        // With five cells a page, page 2, cell 1 is level (2 - 1) * 5 + 1 = 6.
        m.press(KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT);  // page 2, cell 1: level 6
        m.await(() -> m.num("MahjongCanvas", "stagePage") == 2, "page 2");
        m.press(KeyEvent.VK_ENTER);
        m.await(() -> m.num("MahjongCanvas", "state") == 2, "the game");
        m.await(() -> m.num("ImageCache", "textId") == 230, "the loading tip of level 6");
        assertEquals(6, m.num("MahjongCanvas", "level"));
        assertEquals(1, m.num("MahjongCanvas", "freePlay"));
    }
}
