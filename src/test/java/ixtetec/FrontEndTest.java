/*
 * Drives the solitaire MIDlet in a phone emulator through the Solitaire helper, which presses keys
 * and reads canvas fields by reflection: the phase on top of the phase stack, the current screen
 * id and the texts of the screen shown. Each test starts a new game, and starting one ends the
 * previous game first. Most tests begin from toSoundPrompt or Solitaire.toMainMenu and then wait
 * for a menu screen id in phase 5 with no loading queued. The stored records are read back through
 * Phone.record: "a" holds the high scores, and "b" holds a boolean and then the language index.
 */
package ixtetec;

import static unity.Phone.props;
import static unity.Phone.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unity.Phone;

/** The solitaire's front end, started from the launcher: start-up, main menu and its screens, pause, codes. */
public class FrontEndTest {
    /**
     * Pure white with the alpha byte left out, so it can be compared with rgb results, which are
     * masked the same way.
     */
    private static final int WHITE = 0xFFFFFF;

    /**
     * Paints a fresh frame through shot and reads one pixel; the 0xFFFFFF mask drops alpha, so an
     * opaque white pixel 0xFFFFFFFF becomes 0xFFFFFF.
     */
    private static int rgb(Solitaire s, int x, int y) throws Exception {
        return s.shot().getRGB(x, y) & 0xFFFFFF;
    }

    /** Clean start through the language list (English) to the sound prompt. */
    private static Solitaire toSoundPrompt() throws Exception {
        // With clean set to true these tests see the language list as screen 0; Enter takes its
        // first item, English, and screen 1 is the sound prompt.
        Solitaire s = Solitaire.launch(props(), true);
        s.press(KeyEvent.VK_ENTER);
        s.await(1);
        return s;
    }

    @Test
    public void bootLoadsUnderTheTitleAndTheTitleAnimationLoops() throws Exception {
        Solitaire s = Solitaire.launch(props(), true);
        // phases holds each phase seen, in order, while launch waited for the first menu screen;
        // phase 2 must be among them.
        assertTrue(s.phases.toString(), s.phases.contains(2));  // the title and loading bar
        assertEquals(0, s.screen());
        // The list order matches the saved language index: French is 1 and German is 3, as the
        // record checks below show.
        assertEquals("English|French|Italian|German|Spanish|", s.text());
        Object title = s.get("titleAnimation");
        // The title's finished flag must become true while its frame reads 0, and then become
        // false again, which shows the animation restarts instead of stopping.
        s.await(() -> (Boolean) Solitaire.field(title, "finished"), "the title's last frame");
        assertEquals(0, Solitaire.field(title, "frame"));
        s.await(() -> !(Boolean) Solitaire.field(title, "finished"), "the title to play again");
        // shot calls paint directly, so an exception while drawing the title fails the test.
        s.shot();
    }

    @Test
    public void theLanguageChosenOnTheFirstRunIsSavedAndNotAskedAgain() throws Exception {
        Solitaire s = Solitaire.launch(props(), true);
        s.press(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);  // French
        s.await(1);
        assertTrue(s.text(), s.text().startsWith("[FR] Play with sound?"));
        // After French is picked, and before the prompt is answered, record "b" holds false and
        // then language index 1.
        DataInputStream b = record("b");
        assertFalse(b.readBoolean());
        assertEquals(1, b.readInt());
        // The relaunch is not clean, so the saved language skips the list: the first menu screen
        // is the sound prompt, screen 1, already in French.
        s = Solitaire.launch(props(), false);
        assertEquals(1, s.screen());
        assertTrue(s.text().startsWith("[FR] "));
    }

    @Test
    public void theSoundPromptCountsDownAndThenGoesOnWithoutSound() throws Exception {
        Solitaire s = toSoundPrompt();
        assertEquals("Play with sound? (now off) Starting in 10 seconds.|", s.text());
        s.await(() -> s.text().contains(" 9 seconds."), "9 seconds");
        s.await(() -> s.text().contains(" 1 second."), "1 second");
        // Phase 3 is the splash; reaching it when the countdown runs out leaves soundEnabled
        // false.
        s.await(() -> s.phase() == 3, "the splash");
        assertFalse((Boolean) s.get("soundEnabled"));
    }

    @Test
    public void thePublisherSplashHoldsTwoSecondsBeforeTheEmblem() throws Exception {
        Solitaire s = toSoundPrompt();
        s.press(KeyEvent.VK_F1);  // Yes
        s.await(() -> s.phase() == 3, "the splash");
        // The start time is taken once the splash is up, so that the hold before the emblem
        // screen, screen 4, can be measured; the check allows 1900 ms.
        long start = System.currentTimeMillis();
        assertEquals(WHITE, rgb(s, 0, 0));
        s.await(4);
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertEquals(0x0193FF, rgb(s, 0, 0));
        assertTrue((Boolean) s.get("soundEnabled"));
    }

    @Test
    public void theTitleBlinksItsPromptAndFireOpensTheMainMenu() throws Exception {
        Solitaire s = toSoundPrompt();
        s.press(KeyEvent.VK_F1);
        // Screen 3 is the title; its prompt alternates between "Press any key" and an empty line,
        // so the test waits for each state in turn.
        s.await(3);
        s.await(() -> s.text().equals("Press any key|"), "the prompt");
        s.await(() -> s.text().equals("|"), "the prompt to blink off");
        s.shot();
        s.press(KeyEvent.VK_ENTER);
        s.await(5);
        // No run, no catalogue URL: neither Continue nor More games.
        assertEquals("Main menu|New game|Free play|Help|Options|High scores|About|Quit|", s.text());
        s.shot();
    }

    @Test
    public void newGameTakesANameWithClearAndBackAndLaterAsksBeforeOverwriting() throws Exception {
        // toMainMenu makes a clean start: English, Yes to sound, then a key on the title, ending
        // at main menu screen 5.
        Solitaire s = Solitaire.toMainMenu();
        // choose picks by item id, not by position: id 2 is New game, which opens name screen 26.
        s.choose(2);
        s.await(26);
        s.press(KeyEvent.VK_F2);  // Back while the name is empty
        s.await(5);
        s.choose(2);
        s.await(26);
        // Two taps on 2 within the tap time cycle A to B; then 3 takes B and starts D, giving
        // "BD".
        s.press(KeyEvent.VK_2, KeyEvent.VK_2, KeyEvent.VK_3);
        assertEquals("BD", s.name());
        s.press(KeyEvent.VK_F2);  // Clear
        s.await(() -> s.name().equals("B"), "B");
        s.press(KeyEvent.VK_F1);  // Select: the quest starts with its story page
        // Phase 13 with screen 53 and nothing queued is the quest's first story page.
        s.await(() -> s.phase() == 13 && s.screen() == 53 && s.idle(), "the quest's first page");
        s.shot();
        // F2 on the quest returns to the main menu; choosing New game again now brings
        // confirmation screen 25, because a game is in progress.
        s.press(KeyEvent.VK_F2);
        s.await(5);
        s.choose(2);
        s.await(25);
        assertEquals("Start a new game? The game in progress is lost.|", s.text());
        s.press(KeyEvent.VK_F2);  // No
        s.await(5);
        s.choose(2);
        s.await(25);
        s.press(KeyEvent.VK_F1);  // Yes
        s.await(26);
    }

    @Test
    public void continueIsOfferedOnlyWithARunAndReturnsToTheQuest() throws Exception {
        // Continue is missing until a quest has been started; afterwards it is the first item,
        // with id 0.
        Solitaire s = Solitaire.toMainMenu();
        assertFalse(s.text().contains("Continue"));
        s.choose(2);
        s.await(26);
        s.press(KeyEvent.VK_2, KeyEvent.VK_F1);
        s.await(() -> s.phase() == 13 && s.idle(), "the quest");
        s.press(KeyEvent.VK_F2);
        s.await(5);
        assertTrue(s.text().startsWith("Main menu|Continue|New game|"));
        s.choose(0);
        s.await(() -> s.phase() == 13 && s.idle(), "the quest again");
        s.shot();
    }

    @Test
    public void optionsSwitchTheSoundAndTheLanguage() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        s.choose(3);
        s.await(6);
        // Sound reads on because toMainMenu answered Yes at the prompt.
        assertEquals("Options|Language|Sound: on|Back|", s.text());
        // Item 1 toggles sound, and record "b" is rewritten at once: false, then language 0 for
        // English.
        s.choose(1);
        s.await(() -> s.text().contains("Sound: off"), "sound off");
        DataInputStream b = record("b");
        assertFalse(b.readBoolean());
        assertEquals(0, b.readInt());
        // Item 0 opens the language list, screen 24; id 3 is German, and the options screen comes
        // back with the "[DE] " prefix.
        s.choose(0);
        s.await(24);
        s.choose(3);  // German
        s.await(6);
        assertTrue(s.text(), s.text().startsWith("[DE] Options|"));
        b = record("b");
        assertFalse(b.readBoolean());
        assertEquals(3, b.readInt());
    }

    @Test
    public void helpOpensEachOfItsTenTopicPages() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        s.choose(6);
        s.await(11);
        // The two arrays are paired: item id ids[i] opens screen pages[i], so id 9 opens screen 18
        // and id 2 opens screen 15.
        int[] ids = {0, 1, 3, 9, 2, 4, 5, 6, 7, 8};
        int[] pages = {12, 13, 14, 18, 15, 16, 17, 19, 20, 21};
        for (int i = 0; i < ids.length; i++) {
            s.choose(ids[i]);
            s.await(pages[i]);
            String page = s.text();
            // Each page must start with "Help page " and have no '$' character.
            assertTrue(page, page.startsWith("Help page ") && !page.contains("$"));
            s.shot();
            // F2 leaves the page for the help menu, screen 11, before the next topic.
            s.press(KeyEvent.VK_F2);
            s.await(11);
        }
        s.choose(10);  // Back
        s.await(5);
    }

    @Test
    public void aboutShowsNameVersionAndVendorFromTheAppProperties() throws Exception {
        // The About line, item 8 on screen 22, is built from the MIDlet-Name, MIDlet-Version and
        // MIDlet-Vendor app properties given here.
        Solitaire s = Solitaire.toMainMenu(props("MIDlet-Name", "Cards", "MIDlet-Version", "2.3.4",
                "MIDlet-Vendor", "Acme"));
        s.choose(8);
        s.await(22);
        assertEquals("About: Cards, version 2.3.4, by Acme.|", s.text());
        s.shot();
    }

    @Test
    public void highScoresListTheDefaultTable() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        s.choose(7);
        s.await(9);
        assertEquals("High scores|1. AAA : 100000|2. BBB : 90000|3. CCCC : 80000|4. DDD : 70000|"
                + "5. EEEE : 60000|6. FFF : 40000|7. GGG : 20000|8. HHHH : 10000|9. III : 5000|10. JJJJ : 1000|",
                s.text());
        s.shot();
    }

    @Test
    public void moreGamesOpensTheCatalogueAndEndsTheSuite() throws Exception {
        // With UNITYGAMECATALOGURL set, the main menu gains More games, id 4, which asks for
        // confirmation on screen 8.
        Solitaire s = Solitaire.toMainMenu(props("UNITYGAMECATALOGURL", "http://127.0.0.1/games"));
        s.choose(4);
        s.await(8);
        assertEquals("Open the games catalogue? The game closes.|", s.text());
        s.press(KeyEvent.VK_F1);
        // Yes makes the game send the URL as a platform request and then destroy itself; waitFor
        // polls for up to 5000 ms.
        assertTrue(Phone.waitFor(s.phone::destroyed, 5000));
        assertEquals(Arrays.asList("http://127.0.0.1/games"), s.phone.platformRequests());
    }

    @Test
    public void quitAsksThenSavesAndEndsTheSuite() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        // The score is added to the table in memory only, so finding it in record "a" afterwards
        // shows that quitting wrote the table.
        s.call("insertHighScore", "QUITTER".toCharArray(), 95000);  // not saved by itself
        s.choose(9);
        s.await(23);
        s.press(KeyEvent.VK_F2);  // No
        s.await(5);
        s.choose(9);
        s.await(23);
        s.press(KeyEvent.VK_F1);  // Yes
        assertTrue(Phone.waitFor(s.phone::destroyed, 5000));
        assertTrue(Solitaire.recordText("a").contains("QUITTER"));
    }

    @Test
    public void aFailedSaveShowsTheStorageErrorAndThenGoesOn() throws Exception {
        Solitaire s = toSoundPrompt();
        // Record stores are kept as <name>.rs files under user.home/rms; putting a directory where
        // a.rs goes makes writing record "a" fail.
        File rms = new File(System.getProperty("user.home"), "rms");
        new File(rms, "a.rs").delete();
        assertTrue(new File(rms, "a.rs").mkdirs());  // a directory where the record store file goes
        s.press(KeyEvent.VK_F1);
        // Answering the sound prompt makes the game save, and the failure shows error screen 27;
        // F1 then carries on to the splash.
        s.await(27);
        assertEquals("Could not save the game data.|", s.text());
        s.shot();
        s.press(KeyEvent.VK_F1);
        s.await(() -> s.phase() == 3, "the splash");
    }

    @Test
    public void pauseShowsThePausedScreenAndResumeGoesBack() throws Exception {
        Solitaire s = toSoundPrompt();
        s.press(KeyEvent.VK_F1);
        s.await(3);
        // Calls the MIDlet's pauseApp directly through the emulator bridge; phase 18 is the paused
        // phase.
        MIDletAccess host = MIDletBridge.getMIDletAccess(s.phone.midlet);
        host.pauseApp();
        assertEquals(18, s.phase());
        // The frame count is read after 300 ms and again 500 ms later; equal counts show the loop
        // is blocked while paused.
        Thread.sleep(300);
        int frames = (Integer) s.get("frameCount");
        Thread.sleep(500);
        assertEquals(frames, s.get("frameCount"));  // the loop waits
        // startApp wakes the loop, and the paused screen is shown until a key returns the game to
        // the title, screen 3.
        host.startApp();
        s.await(() -> (Integer) s.get("frameCount") > frames, "the loop to run again");
        assertEquals("Paused|Press any key|", s.text());
        s.shot();
        s.press(KeyEvent.VK_ENTER);
        s.await(3);
    }

    @Test
    public void codes2005And2006ToggleTheFrameAndMemoryRows() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        s.choose(8);  // About; the 5 of a code is fire, which goes back to the main menu
        s.await(22);
        assertNotEquals(WHITE, rgb(s, 0, 0));
        // The waits below read this same array, so the canvas has to fill and clear its slots in
        // place.
        char[][] rows = (char[][]) s.get("debugRows");
        // # followed by 2005 fills row 0, the frame row, and painting it makes the corner pixel
        // white.
        s.pound();
        s.press(KeyEvent.VK_2, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_5);
        s.await(() -> rows[0] != null, "the frame row");
        assertEquals(WHITE, rgb(s, 0, 0));
        s.pound();
        s.press(KeyEvent.VK_2, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_6);
        s.await(() -> rows[1] != null && rows[2] != null, "the memory rows");
        s.pound();
        // Entering 2005 a second time clears row 0 again, so the code works as a toggle.
        s.press(KeyEvent.VK_2, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_5);
        s.await(() -> rows[0] == null, "the frame row to go");
    }

    @Test
    public void stringTablesHoldSixSectionsInEachLanguage() throws Exception {
        Solitaire s = Solitaire.launch(props(), true);
        // Ids are numbered across sections: the sizes give section starts 0, 59, 138, 170, 188 and
        // 198, and each id lies in its section's range; for example, 76 falls between 59 and 137,
        // in section 1.
        int[] sizes = {59, 79, 32, 18, 10, 26};
        int[] ids = {49, 76, 138, 170, 192, 198};
        String[] texts = {"OK", "Main menu", "Story text for quest level 1.", "Moves left:", "Page",
                "Tip 1: placeholder tutorial text."};
        String[] prefix = {"", "[FR] ", "[IT] ", "[DE] ", "[ES] "};
        for (int language = 0; language < 5; language++) {
            // Setting the language field directly switches the tables that loadStrings reads,
            // without going through the menus.
            Solitaire.set(s.canvas(), "language", language);
            for (int k = 0; k < 6; k++) {
                char[][] table = (char[][]) s.call("loadStrings", k);
                assertEquals(sizes[k], table.length);
                assertEquals(prefix[language] + texts[k], new String((char[]) s.call("stringAt", ids[k], table, k)));
            }
        }
    }

    @Test
    public void aHighScoreGoesAboveTheFirstLowerOneAndTheLastDropsOff() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        // Against the default table, KAT at 75000 lands fifth, above DDD at 70000, and pushes JJJJ
        // at 1000 off the end.
        assertEquals(4, s.call("insertHighScore", "KAT".toCharArray(), 75000));
        // After KAT, III at 5000 is tenth; an equal score goes below it, past the tenth place.
        assertEquals(-1, s.call("insertHighScore", "TIE".toCharArray(), 5000));  // ties go below: off the end
        // TOP takes first place and pushes III off, which leaves HHHH as tenth.
        assertEquals(1, s.call("insertHighScore", "TOP".toCharArray(), 200000));
        s.choose(7);
        s.await(9);
        assertTrue(s.text(), s.text().startsWith("High scores|1. TOP : 200000|2. AAA : 100000|3. BBB : 90000|"
                + "4. CCCC : 80000|5. KAT : 75000|6. DDD : 70000|"));
        assertTrue(s.text().endsWith("|10. HHHH : 10000|"));
    }

    @Test
    public void recordsAAndBAreWrittenAndReadBackOnTheNextStart() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        s.choose(3);
        s.await(6);
        s.choose(1);  // sound off: record "b"
        s.await(() -> s.text().contains("Sound: off"), "sound off");
        // Unlike insertHighScore, addHighScore also writes record "a"; 95000 falls between AAA and
        // BBB, so ZED is at index 1.
        s.call("addHighScore", "ZED".toCharArray(), 95000);  // record "a"
        assertTrue(Solitaire.recordText("a").contains("ZED"));
        // The non-clean relaunch reads both records back: the language skips the list, and sound
        // shows as off.
        Solitaire next = Solitaire.launch(props(), false);
        assertEquals(1, next.screen());  // language read back: no list
        assertEquals("Play with sound? (now off) Starting in 10 seconds.|", next.text());
        assertFalse((Boolean) next.get("soundEnabled"));
        assertEquals("ZED", new String(((char[][]) next.get("highScoreNames"))[1]));
    }

    @Test
    public void digitKeysMirrorTheArrowsOutsideTextEntry() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        // Outside text entry, 8 acts as Down, 2 acts as Up and 5 acts as fire.
        s.press(KeyEvent.VK_DOWN);
        assertEquals(1, s.selected());
        s.press(KeyEvent.VK_8);
        assertEquals(2, s.selected());
        s.press(KeyEvent.VK_UP);
        assertEquals(1, s.selected());
        s.press(KeyEvent.VK_2);
        assertEquals(0, s.selected());
        s.press(KeyEvent.VK_5);  // fire: New game
        s.await(26);
        // On the name screen, 8 types its first letter, T, and the Down arrow adds nothing to the
        // name.
        s.press(KeyEvent.VK_8, KeyEvent.VK_DOWN);  // on the name screen 8 types
        assertEquals("T", s.name());
    }

    @Test
    public void multiTapCyclesCommitsAfterASecondAndStopsAtEight() throws Exception {
        Solitaire s = Solitaire.toMainMenu();
        s.choose(2);
        s.await(26);
        // The cycle on key 2 has seven symbols, so the eighth tap wraps back to A.
        for (int i = 0; i < 8; i++) {
            s.press(KeyEvent.VK_2);  // A B C a b c 2 A
        }
        assertEquals("A", s.name());
        // After the commit delay, the screen shows the taken letter followed by the "_" cursor.
        s.await(() -> s.text().endsWith("|A_|"), "the letter to be taken");
        // 2 starts a new A, and 3 takes it and starts D, giving "AAD".
        s.press(KeyEvent.VK_2, KeyEvent.VK_3);
        assertEquals("AAD", s.name());
        // Clear removes D; the keys 4 to 9 add G, J, M, P, T and W, reaching eight letters, so the
        // final 2 adds nothing.
        s.press(KeyEvent.VK_F2);  // Clear
        s.press(KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9,
                KeyEvent.VK_2);
        assertEquals("AAGJMPTW", s.name());
        // At full length the name is shown without a cursor.
        s.await(() -> s.text().endsWith("|AAGJMPTW|"), "the full name without a cursor");
    }
}
