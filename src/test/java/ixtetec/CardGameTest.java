/*
 * End-to-end tests of the card game, driven from the launcher with key presses through the Cards
 * helper, which starts a fresh game, reads the canvas's fields by reflection and polls screen ids,
 * phases and game states. Each test begins with Cards.toMainMenu() on cleared record stores, then
 * walks menus with press, choose and await. Some tests type # codes that force an outcome or
 * unlock levels. They assert on fields such as pileTops, undosLeft and runScores, or on screen
 * pixels read through Phone. Fixed sleeps stand only where a test checks that nothing changes,
 * since a polling wait cannot show that.
 */
package ixtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import unity.Phone;

/** The card game's jobs, from the launcher with keys. */
public class CardGameTest {

    @Test
    public void freePlayLevelSelectHasPagesPreviewsAndLocks() throws Exception {
        Cards g = Cards.toMainMenu();
        // Screen 48 is the list of level pages and 49 the level preview, the same two screens
        // freePlay walks through.
        g.press(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        g.await(48);
        g.press(KeyEvent.VK_ENTER);
        g.await(49);
        assertEquals(0, g.num("selectedLevelIndex"));
        // The preview's label "1-1", below the layout, is drawn in black on the fill.
        assertTrue("the label", Phone.waitFor(() -> {
            // Scans a 40 by 120 pixel box below the layout for one pure black pixel; the 0xFFFFFF
            // mask drops the alpha byte so only the colour is compared.
            BufferedImage screen = g.phone.screen();
            for (int y = 200; y < 320; y++) {
                for (int x = 100; x < 140; x++) {
                    if ((screen.getRGB(x, y) & 0xFFFFFF) == 0) {
                        return true;
                    }
                }
            }
            return false;
        }, 2000));
        g.press(KeyEvent.VK_RIGHT);
        g.await(() -> g.num("selectedLevelIndex") == 1, "the preview of level 2");
        // The check is that nothing changes, so a fixed sleep is used instead of await, followed
        // by asserts that the screen is still 49 and the phase still 9.
        g.press(KeyEvent.VK_ENTER);  // locked: it stays on the preview
        Thread.sleep(500);
        assertEquals(49, g.screen());
        assertEquals(9, g.phase());
        g.press(KeyEvent.VK_LEFT);
        g.await(() -> g.num("selectedLevelIndex") == 0, "the preview of level 1");
        // The first F2 goes from the preview back to the page list and the second from there to
        // the main menu.
        g.press(KeyEvent.VK_F2);
        g.await(48);
        g.press(KeyEvent.VK_F2);
        g.await(() -> g.phase() == 5 && g.screen() == 5, "the main menu");
        // #7867 on the main menu unlocks every level: four pages of 8, the second page's first.
        g.code("7867");
        // Unlocking is complete once bestLevel reaches layoutCount.
        g.await(() -> g.num("bestLevel") == g.num("layoutCount"), "all levels unlocked");
        g.choose(1);
        g.await(48);
        // With 8 levels a page, the first page holds indexes 0 to 7, so Down to the second page
        // and Enter open index 8.
        g.press(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        g.await(49);
        assertEquals(8, g.num("selectedLevelIndex"));
        g.press(KeyEvent.VK_ENTER);
        g.awaitPlay(8);
        assertEquals(8, g.num("levelNumber"));
    }

    @Test
    public void newGameShowsTheIntroThenTheQuestLevels() throws Exception {
        Cards g = Cards.toMainMenu();
        g.quest();
        // num turns a boolean field into 1 or 0, so this holds for a boolean or an int questMode.
        assertTrue(g.num("questMode") == 1);
        assertEquals(0, g.num("levelNumber"));
    }

    @Test
    public void theFirstQuestTipBlinksAFrameAroundThePile() throws Exception {
        Cards g = Cards.toMainMenu();
        // toQuestLevel stops before the tips are closed, so the first tip is still open.
        g.toQuestLevel();
        g.await(() -> g.num("dialogState") == 1 && g.num("messageId") == 1, "the first tip");
        // Pixel just outside pile 0's corner: the pile's board position is scaled by
        // scaleNum/scaleDen across and scaleNumY/scaleDenY down, then offset by 2. For example,
        // boardLeft 10, pile x 20 and scale 3/2 give 10 + 60 / 2 - 2 = 38.
        int x = g.num("boardLeft") + ((byte[]) g.get("pileXs"))[0] * g.num("scaleNum") / g.num("scaleDen") - 2;
        int y = g.num("boardTop") + ((byte[]) g.get("pileYs"))[0] * g.num("scaleNumY") / g.num("scaleDenY") - 2;
        assertTrue("the frame", Phone.waitFor(() -> (g.phone.screen().getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF, 2000));
        // The white frame is drawn while the tip dialog is still open.
        assertEquals(1, g.num("dialogState"));
    }

    @Test
    public void aCardGoesOnThePileByTheRuleAndScores() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        // focusPlayable may deal up to 8 times while hunting; -1 means it found nothing playable.
        int card = g.focusPlayable();
        assertTrue("a playable card", card >= 0);
        int top = ((short[]) g.get("pileTops"))[0];
        // The rule the game keeps: faces one apart, or 12 apart because king and ace wrap (faces
        // 12 and 0), or either card of suit 10, which goes with anything.
        int step = Math.abs(((byte[]) g.get("cardFace"))[card] - ((byte[]) g.get("cardFace"))[top]);
        byte[] suit = (byte[]) g.get("cardSuit");
        assertTrue(step == 1 || step == 12 || suit[card] == 10 || suit[top] == 10);
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> ((short[]) g.get("pileTops"))[0] == card && g.num("state") == 1, "the card on the pile");
        // State 3 marks a card that lies on the pile, as dealCard sets it too.
        assertEquals(3, ((byte[]) g.get("cardStates"))[card]);
        assertTrue(g.num("baseScore") >= 1);
    }

    @Test
    public void theDeckDealsAndUndoTakesItBack() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        // A free-play level starts with 10 undos; each F1 undo uses one.
        assertEquals(10, g.num("undosLeft"));
        int next = g.num("nextDeckCard");
        g.focusDeck();
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> ((short[]) g.get("pileTops"))[0] == next && g.num("state") == 1, "the dealt card on the pile");
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.num("nextDeckCard") == next && g.num("state") == 1, "the card back in the deck");
        assertEquals(9, g.num("undosLeft"));
        // After the undo the pile shows the card that was under the dealt one.
        assertTrue(((short[]) g.get("pileTops"))[0] != next);
    }

    @Test
    public void starShowsTheJewelBoardAndBack() throws Exception {
        Cards g = Cards.toMainMenu();
        g.quest();
        // The star key switches between the cards (state 1) and the jewel board (state 5) both
        // ways.
        g.star();
        g.await(() -> g.num("state") == 5, "the jewel board");
        g.star();
        g.await(() -> g.num("state") == 1, "the cards");
    }

    @Test
    public void code2687EndsTheCardsThenTheBonusRoundGivesResultsProgressAndStory() throws Exception {
        Cards g = Cards.toMainMenu();
        g.quest();
        // Marks every tip as shown, so no dialog opens and swallows the keys that follow.
        g.noMoreTips();
        g.code("2687");
        g.await(() -> g.num("state") == 9, "the end of the cards");
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("state") == 5, "the bonus round");
        // One move left, so the next swap that plays ends the round.
        g.set("movesLeft", 1);
        assertTrue(((byte[]) g.get("cellTypes"))[g.num("swapCursor")] >= 0);
        // Select the jewel at the cursor and swap it with a neighbour: the last move.
        g.press(KeyEvent.VK_ENTER);
        int[] dirs = {KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN};
        for (int i = 0; i < dirs.length && g.num("movesLeft") == 1; i++) {
            g.press(dirs[i]);
            Thread.sleep(500);
        }
        g.await(() -> g.num("movesLeft") == 0, "the move used");
        // Up to ten Enter presses carry the game through what follows the last move until the
        // results appear in state 8.
        for (int i = 0; i < 10 && g.num("state") != 8; i++) {
            g.press(KeyEvent.VK_ENTER);
        }
        g.await(() -> g.num("state") == 8 && g.get("totalScoreText") != null, "the results");
        // On clean stores any positive total is a new record, and it is stored as the run's score
        // in runScores[0].
        int total = g.num("baseScore") + g.num("bonusPoints");
        assertTrue(total > 0 && g.num("newRecord") == 1);
        assertEquals(total, ((int[]) g.get("runScores"))[0]);
        // Each breakdown line of the results must have at least one line of text.
        for (String lines : new String[] {"baseScoreText", "bonusScoreText", "multiplierText", "comboText"}) {
            assertTrue(lines, ((char[][]) g.get(lines)).length > 0);
        }
        assertTrue(new String(((char[][]) g.get("totalScoreText"))[0]).contains(Integer.toString(total)));
        // Winning level 1 moves the quest on to level 2.
        assertEquals(2, g.num("currentLevel"));
        g.leaveResults();
        g.await(55);
        g.press(KeyEvent.VK_ENTER);
        g.await(50);
        // Level 2 is open; level 1 again goes through its story text.
        g.press(KeyEvent.VK_ENTER);
        g.await(51);
        // The preview opens on index 1, the level just unlocked.
        assertEquals(1, g.num("selectedLevelIndex"));
        g.press(KeyEvent.VK_LEFT);
        g.await(() -> g.num("selectedLevelIndex") == 0, "the preview of level 1");
        g.press(KeyEvent.VK_ENTER);
        g.await(52);
        // Phase 13 shows the story text; up to three Enter presses page through it until level 1
        // starts in phase 12.
        for (int i = 0; i < 3 && g.phase() == 13; i++) {
            g.press(KeyEvent.VK_ENTER);
        }
        g.await(() -> g.phase() == 12 && g.num("levelNumber") == 0, "level 1 again");
    }

    @Test
    public void code3673EndsInTheGameOverDialog() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        // Code 3673 ends the cards as a loss; dismissTipsIn(9) closes any tip that opens when
        // state 9 is reached, so that Enter reaches the game-over dialog.
        g.code("3673");
        g.await(() -> g.num("state") == 9 || g.num("dialogState") != 0, "the end of the cards");
        g.dismissTipsIn(9);
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("state") == 10, "the game-over dialog");
        // In free play, F2 on the game-over dialog goes back to the level select.
        g.press(KeyEvent.VK_F2);
        g.await(() -> g.phase() == 9 && g.screen() == 48, "the level select");
    }

    @Test
    public void pauseMenuResumesAndQuitsTheLevel() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        // F2 during play opens the pause menu (phase 7, screen 44) and Enter resumes the level in
        // phase 8.
        g.press(KeyEvent.VK_F2);
        g.await(() -> g.phase() == 7 && g.screen() == 44, "the pause menu");
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.phase() == 8, "the level again");
        g.press(KeyEvent.VK_F2);
        g.await(() -> g.phase() == 7 && g.screen() == 44, "the pause menu");
        // Four Downs reach the item that leads to screen 46, where F1 returns to the main menu.
        for (int i = 0; i < 4; i++) {
            g.press(KeyEvent.VK_DOWN);
        }
        g.press(KeyEvent.VK_ENTER);
        g.await(46);
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.phase() == 5 && g.screen() == 5, "the main menu");
    }

    @Test
    public void freePlayKeepsTheBestScore() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        g.focusPlayable();
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("baseScore") > 0 && g.num("state") == 1, "a scoring move");
        // Code 2687 ends the free-play level straight back to the level select, and the points
        // already scored are kept as level 1's best.
        g.code("2687");
        g.await(() -> g.phase() == 9 && g.screen() == 48, "the level select");
        assertTrue(((int[]) g.get("bestScores"))[0] > 0);
    }

    @Test
    public void codes4343And7879() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        g.code("4343");
        // Code 4343 sets animFrame2 to 1; code 7879 opens the first tip, browsedTip 0.
        g.await(() -> g.num("animFrame2") == 1, "the debug frame");
        g.code("7879");
        g.await(() -> g.num("dialogState") != 0, "the first tip text");
        assertEquals(0, g.num("browsedTip"));
    }

    @Test
    public void newGameStartsTheQuestAgain() throws Exception {
        Cards g = Cards.toMainMenu();
        g.quest();
        // The quest is left through the pause menu, as in the pause test.
        g.press(KeyEvent.VK_F2);
        g.await(44);
        for (int i = 0; i < 4; i++) {
            g.press(KeyEvent.VK_DOWN);
        }
        g.press(KeyEvent.VK_ENTER);
        g.await(46);
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.phase() == 5 && g.screen() == 5, "the main menu");
        // Code 7867 puts the run at level 32 first, so the test can check that a new game resets
        // it.
        g.code("7867");
        g.await(() -> g.num("currentLevel") == 32, "all levels reached");
        g.choose(2);
        g.await(25);
        g.press(KeyEvent.VK_F1);
        g.await(26);
        // Key 3 types a name letter; the 1200 ms sleep lets the multi-tap letter commit before F1
        // accepts the name.
        g.press(KeyEvent.VK_3);
        Thread.sleep(1200);
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.phase() == 13, "the quest");
        // A new game starts the quest again at level 1, with the run score back at 0.
        assertEquals(1, g.num("currentLevel"));
        assertEquals(0, ((int[]) g.get("runScores"))[0]);
    }

    @Test
    public void tipsShowOnceOnly() throws Exception {
        Cards g = Cards.toMainMenu();
        g.choose(2);
        g.await(26);
        // Key 2 types the name "A"; the two F1 presses accept the name and pass screen 53 on the
        // way to screen 50.
        g.press(KeyEvent.VK_2);
        Thread.sleep(1200);
        g.press(KeyEvent.VK_F1, KeyEvent.VK_F1);
        g.await(50);
        g.press(KeyEvent.VK_ENTER, KeyEvent.VK_ENTER);
        g.await(() -> g.phase() == 12 && g.num("dialogState") != 0, "the first tip");
        int first = g.num("messageId");
        g.dismissTips();
        // Losing the level records its tips as shown.
        g.code("3673");  // the level lost: its tips count as shown
        g.await(() -> g.num("state") == 9, "the end of the cards");
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("state") == 10, "the game-over dialog");
        g.press(KeyEvent.VK_F2);
        g.await(50);
        g.press(KeyEvent.VK_ENTER);
        g.await(51);
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.phase() == 12 && g.num("state") == 1, "the level again");
        // The tip must not open again within 2 s after the restart, so waitFor is expected to
        // return false.
        assertTrue("tip " + first + " again",
                !Phone.waitFor(() -> g.num("dialogState") != 0 && g.num("messageId") == first, 2000));
    }

    @Test
    public void theCampaignEndsWithChapterCompletionAndHighScores() throws Exception {
        Cards g = Cards.toMainMenu();
        g.choose(2);
        g.await(26);
        g.press(KeyEvent.VK_5);
        Thread.sleep(1200);
        g.press(KeyEvent.VK_F1, KeyEvent.VK_F1);
        g.await(50);
        g.press(KeyEvent.VK_F2);
        g.await(() -> g.phase() == 5 && g.screen() == 5, "the main menu");
        g.code("7867");  // every level reached: the run is at the last one
        g.await(() -> g.num("currentLevel") == 32, "the last level reached");
        g.choose(0);
        // Choosing entry 0 may first show screen 53, which F1 passes, before the quest's screen
        // 50.
        g.await(() -> g.screen() == 53 || g.screen() == 50, "the quest");
        if (g.screen() == 53) {
            g.press(KeyEvent.VK_F1);
        }
        g.await(50);
        g.press(KeyEvent.VK_ENTER);
        g.await(51);
        // The preview opens on index 31, the last level, because the run is there.
        assertEquals(31, g.num("selectedLevelIndex"));
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.phase() == 12 && g.num("state") == 1, "the last level");
        g.noMoreTips();
        g.code("2687");
        g.await(() -> g.num("state") == 9, "the end of the cards");
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("state") == 5, "the bonus round");
        g.code("2687");  // in the bonus round: every cell gold, the round won
        // The results are reached either through state 8 or through jewelState 7.
        g.await(() -> g.num("state") == 8 || g.num("jewelState") == 7, "the round won");
        g.leaveResults();
        g.await(55);
        // The run's total is read on screen 55, before it is checked against the high-score table.
        int total = g.num("runTotal");
        g.press(KeyEvent.VK_F1);
        g.await(54);
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.phase() == 6 && g.screen() == 10, "the high scores");
        int rank = g.num("newScoreRank");
        assertTrue(total > 0 && rank >= 1);
        // newScoreRank counts from 1, so the run's total sits at index rank - 1, and the name
        // being entered starts empty.
        assertEquals(total, ((int[]) g.get("highScores"))[rank - 1]);
        assertEquals(0, ((char[]) g.get("currentName")).length);
    }
}
