package ixtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.Test;

/** The card game's rules, on games the program built. */
public class CardGameRulesTest {

    /** Whether the card would go on pile 0 with the given faces and suits. */
    private static boolean matches(Cards g, int face, int suit, int topFace, int topSuit) {
        // Card 0 is the one played and card 1 the top of pile 0, written straight into the game's
        // arrays, so each case tests canMatch alone on the faces and suits given.
        byte[] faces = (byte[]) g.get("cardFace");
        byte[] suits = (byte[]) g.get("cardSuit");
        // The writes and the check hold the game's lock together, so the game thread cannot change
        // these cards between them.
        synchronized (g.get("lockObject")) {
            faces[0] = (byte) face;
            suits[0] = (byte) suit;
            faces[1] = (byte) topFace;
            suits[1] = (byte) topSuit;
            ((short[]) g.get("pileTops"))[0] = 1;
            return (Boolean) g.call("canMatch", 0, 0);
        }
    }

    @Test
    public void cardsMatchOneRankUpOrDownWildCardsAnywhereAndDealsGoOnThePile() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        int top = ((short[]) g.get("pileTops"))[0];
        assertTrue(matches(g, 5, 0, 4, 1));
        assertTrue(matches(g, 3, 2, 4, 1));
        assertTrue(matches(g, 12, 0, 0, 0));  // king and ace are neighbours
        assertTrue(matches(g, 0, 0, 12, 0));
        assertFalse(matches(g, 6, 0, 4, 0));
        assertFalse(matches(g, 4, 0, 4, 1));
        assertTrue(matches(g, 15, 10, 4, 0));  // a special card goes anywhere
        assertTrue(matches(g, 9, 1, 20, 10));  // anything goes on a special card
        ((short[]) g.get("pileTops"))[0] = -1;
        assertTrue((Boolean) g.call("canMatch", 0, 0));  // anything goes on an empty pile
        ((short[]) g.get("pileTops"))[0] = (short) top;
        // A deal: the deck's next card lands on the pile, the deck one smaller.
        int next = g.num("nextDeckCard");
        int free = g.num("cardsInDeck");
        g.call("dealCard", 0, true);
        assertEquals(next, ((short[]) g.get("pileTops"))[0]);
        // 3 is the state of a card on the pile; a played card gets the same value.
        assertEquals(3, ((byte[]) g.get("cardStates"))[next]);
        assertEquals(next + 1, g.num("nextDeckCard"));
        assertEquals(free - 1, g.num("cardsInDeck"));
    }

    @Test
    public void undoNeedsUndosLeft() throws Exception {
        Cards g = Cards.toMainMenu();
        g.freePlay();
        // One undo left: the first F1 spends it and the second must change nothing.
        g.set("undosLeft", 1);
        int next = g.num("nextDeckCard");
        g.focusDeck();
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("nextDeckCard") == next + 1 && g.num("state") == 1, "a deal");
        g.press(KeyEvent.VK_F1);
        g.await(() -> g.num("nextDeckCard") == next && g.num("state") == 1, "the deal undone");
        assertEquals(0, g.num("undosLeft"));
        g.focusDeck();
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("nextDeckCard") == next + 1 && g.num("state") == 1, "a deal");
        g.press(KeyEvent.VK_F1);
        // A refused undo changes no field to wait on, so the test pauses and then checks that the
        // deal still stands.
        Thread.sleep(800);
        assertEquals(next + 1, g.num("nextDeckCard"));
        assertEquals(next, ((short[]) g.get("pileTops"))[0]);
    }

    @Test
    public void bonusRoundSwapMatchesFallRefillScoresAndEnds() throws Exception {
        Cards g = Cards.toMainMenu();
        g.quest();
        g.code("2687");
        g.await(() -> g.num("state") == 9, "the end of the cards");
        g.press(KeyEvent.VK_ENTER);
        g.await(() -> g.num("state") == 5 && g.num("jewelState") == 0, "the bonus round");
        // Level 1's board is rows 2-4 (cells 18-21, 26-29, 34-37); row 2 is the bottom one.
        byte[] types = (byte[]) g.get("cellTypes");
        // Pairs of cell and jewel type. Bottom row 0 0 1 0; swapping cells 20 and 21 gives 0 0 0
        // 1. Cells 18-20 clear, row 3 (2 3 4) drops into them, row 4 (5 6 2) drops into 26-28, and
        // 34-36 are refilled.
        int[] layout = {18, 0, 19, 0, 20, 1, 21, 0, 26, 2, 27, 3, 28, 4, 29, 3, 34, 5, 35, 6, 36, 2, 37, 4};
        synchronized (g.get("lockObject")) {
            for (int i = 0; i < layout.length; i += 2) {
                types[layout[i]] = (byte) layout[i + 1];
                ((byte[]) g.get("cellFlags"))[layout[i]] = 0;
            }
            // More than one move, so the swap alone cannot end the round; movesLeft 4 then marks
            // the swap as done.
            g.set("movesLeft", 5);
            // The cursor starts on the 1 in the bottom row.
            g.set("swapCursor", 20);
        }
        g.press(KeyEvent.VK_ENTER, KeyEvent.VK_RIGHT);  // 0 0 [1 0] -> 0 0 0 1: three in a row
        g.await(() -> g.num("movesLeft") == 4 && g.num("jewelState") == 0, "the swap played out");
        // The row fell out; the jewels above fell one row; the top row was refilled.
        assertEquals(2, types[18]);
        assertEquals(3, types[19]);
        assertEquals(4, types[20]);
        assertEquals(1, types[21]);
        assertEquals(5, types[26]);
        assertEquals(6, types[27]);
        assertEquals(2, types[28]);
        // Refilled jewels are random, so the only check is that each cell holds one.
        for (int cell : new int[] {34, 35, 36}) {
            assertTrue(types[cell] >= 0);
        }
        // #2687 in the bonus round turns every cell gold: the round is won, 50 a gold cell.
        g.code("2687");
        g.await(() -> g.num("state") == 8 && g.get("totalScoreText") != null, "the results");
        // Three rows of four cells: 12 × 50 = 600.
        assertEquals(50 * 12, g.num("bonusPoints"));
        assertEquals(g.num("baseScore") + 50 * 12, ((int[]) g.get("runScores"))[0]);
        assertTrue(((boolean[]) g.get("completedLevels"))[0]);
        assertEquals(2, g.num("currentLevel"));
    }
}
