package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game canvas. This part builds the menu and message screens and keeps the per-level scores.
 */
public final class BoardCanvas extends GameCanvas implements Runnable {
    public int displayWidth;
    public int displayHeight;
    public char[][] strings;
    private int pendingScreen;
    // Name typed by the player.
    private char[] nameInput;
    // Second input field of the community login screens.
    private char[] passwordInput;
    private boolean inputActive;
    // Screen shown at the moment; returned when no new screen is built.
    private SpriteSheet currentScreen;
    private Object leftCommand;
    public Player[] players;
    public boolean soundOn;
    public int lastKeyCode;
    private Object rightCommand;
    private int[] keyStates;
    private int repeatDelay;
    /**
     * Set when screen 33 is built after a successful request.
     */
    private boolean joinMode;
    // Result code of the last community request (-1000 to -1003 are errors).
    private int requestStatus;
    private SpriteSheet rankingList;
    private int frameCounter;
    private int tickCounter;
    private int blinkCounter;
    private int scrollOffset;
    public int originX;
    public int originY;
    public int[] layout;
    public int gameState;
    /**
     * One-based number of the level in play. onLevelEnd leaves it at levelCount + 1 after the last
     * level.
     */
    private int currentLevel;
    // Scores of the levels played in the current run.
    private int[] runScores;
    // Sum of runScores.
    private int runTotal;
    /**
     * Set by updateBest on every call.
     */
    private boolean scoresChanged;
    private int levelCount;
    /**
     * Raised in onLevelEnd to follow currentLevel and never lowered there.
     */
    private int highestLevel;
    private boolean levelCompleted;
    // Best score reached on each level.
    private int[] bestScores;
    private char[][] texts;
    private Image winImage;
    private Image splashImage;
    /**
     * Picks text 63 or an empty item on screens 3 and 4.
     */
    private boolean showPrompt;
    /**
     * Seconds shown on screen 1. loadResources(2) sets it to 10.
     */
    private int countdown;
    /**
     * Read by screen 37. With "IPC" it is expected to be 5 to 9.
     */
    private int selectedTopic;
    /**
     * Filled when screen 40 is built.
     */
    private char[][] footerLines;
    private char[][] commonTexts;
    private SpriteSheet smallFont;
    // Soft key labels handed to createScreen.
    public Object okLabel;
    public Object backLabel;
    public Object selectLabel;
    public Object yesLabel;
    public Object noLabel;
    public Object exitLabel;
    public Object clearLabel;
    public Object confirmLabel;
    public Object nextLabel;
    // Run in progress; empty when there is none.
    private char[] savedGame;
    private int margin;
    private Animation winAnimation;
    private SpriteSheet iconSprites;

    /** Update best for the given level; inRun updates the scores of the current run instead. */
    private void updateBest(int level, int score, boolean inRun) {
        int[] array = bestScores;

        if(inRun)
            array = runScores;

        // Only a higher score replaces the stored one; an equal or lower score leaves it. level
        // has to be a valid index of the chosen array.
        if(score > array[level])
            array[level] = score;

        // runTotal is summed again in full from runScores instead of being adjusted by the
        // difference.
        if(inRun)
            recalcTotalScore();

        // Set on every call, even when the score was not higher.
        scoresChanged = true;
    }

    /**
     * Sets runTotal to the sum of all runScores.
     */
    private void recalcTotalScore() {
        this.runTotal = 0;

        // For example, runScores {120, 300, 0} gives runTotal 420.
        for(int i = 0; i < this.runScores.length; i++)
            this.runTotal += this.runScores[i];
    }

    /**
     * Advances the run when its current level ends. After the last level, it records the total and
     * clears the saved run.
     */
    private void onLevelEnd(int levelIndex) {
        // Only the level of the current step counts. currentLevel is one-based and levelIndex
        // zero-based, so finishing an earlier level again changes nothing here.
        if(levelIndex != currentLevel - 1)
            return;

        levelCompleted = true;

        if(currentLevel < levelCount) {
            // With levelCount 5, finishing levelIndex 2 while currentLevel is 3 moves it to 4 and
            // lifts highestLevel to at least 4.
            currentLevel++;

            if(highestLevel < currentLevel)
                highestLevel = currentLevel;

        } else {
            // After the last level currentLevel ends at levelCount + 1, e.g. 6 with 5 levels, and
            // highestLevel is left as it was.
            currentLevel++;

            if(!isOperatorCommunity())
                insertLine(savedGame, runTotal);

            // An empty array marks that no run is in progress. Screen 5 tests its length, so it
            // has to stay a non-null array.
            this.savedGame = new char[0];
        }

        if(!joinMode)
            saveProgress(-1);
    }

    /**
     * Mode 2 loads the images and win animation and restarts the countdown. Any other mode only
     * loads texts. Always returns true.
     */
    private boolean loadResources(int mode) {
        if(mode == 2) {
            winImage = Assets.loadImage("/iwin.png");
            splashImage = Assets.loadImage("/splash.png");

            winAnimation = new Animation(iconSprites, 0, true);
            winAnimation.play(1);

            // Screen 1 starts counting from 10.
            countdown = 10;
        } else {
            texts = loadStrings(1);
        }

        return true;
    }

    /** Build the screen with the given id; unknown ids keep the current screen. */
    private SpriteSheet buildScreen(int id) {
        // This is returned unchanged for ids without a case, for case 7, for id 32 with a name
        // other than "CNG", and for ids above 27 without an operator community.
        SpriteSheet screen = currentScreen;
        switch (id) {
            case 0:
                createScreen(0, -2, null, -2, -3, selectLabel, backLabel);
                addScreenItem(0, 0, textAt(81, texts, 1), null, -1);
                addScreenItem(0, 1, textAt(82, texts, 1), null, -1);
                addScreenItem(0, 2, textAt(83, texts, 1), null, -1);
                addScreenItem(0, 3, textAt(84, texts, 1), null, -1);
                addScreenItem(0, 4, textAt(85, texts, 1), null, -1);
                screen = finishScreen();
                break;

            case 1:
                createScreen(1, -3, null, -1, -1, yesLabel, noLabel);

                char[][] seconds = new char[1][];
                // The number becomes text when the screen is built, so a new countdown value shows
                // only after screen 1 is built again.
                seconds[0] = Integer.toString(countdown).toCharArray();

                if(soundOn) {
                    // The text id depends on soundOn and on whether countdown is above 1. All four
                    // texts take the same seconds value.
                    if(countdown > 1)
                        addScreenItem(1, 0, textAt(69, texts, 1), seconds, -1);
                    else
                        addScreenItem(1, 0, textAt(67, texts, 1), seconds, -1);
                } else if(countdown > 1) {
                    addScreenItem(1, 0, textAt(68, texts, 1), seconds, -1);
                } else {
                    addScreenItem(1, 0, textAt(66, texts, 1), seconds, -1);
                }

                screen = finishScreen();
                screen.setDelay(1000);
                break;

            case 3:

                createScreen(id, -6, null, -3, -3, okLabel, backLabel);
                // Item 0 is added either way, so the item count is the same whichever way
                // showPrompt is set.
                if(showPrompt)
                    addScreenItem(id, 0, textAt(63, texts, 1), null, -1);
                else
                    addScreenItem(id, 0, "".toCharArray(), null, -1);

                screen = finishScreen();
                screen.setDelay(600);
                screen.setTimeout(10000);
                break;

            case 4:

                createScreen(id, -7, null, -3, -3, okLabel, backLabel);
                if(showPrompt)
                    addScreenItem(id, 0, textAt(63, texts, 1), null, 3);
                else
                    addScreenItem(id, 0, "".toCharArray(), null, 3);

                screen = finishScreen();
                screen.setDelay(600);
                screen.setTimeout(2000);
                break;

            case 5:
                createScreen(5, -2, textAt(76, texts, 1), -2, 23, selectLabel, exitLabel);

                // With a run in progress, item 0 is added and item 2 leads to confirmation screen
                // 25. Without one, item 2 leads nowhere (-1).
                if(savedGame.length != 0)
                    addScreenItem(5, 0, textAt(61, texts, 1), null, -1);

                if(savedGame.length != 0)
                    addScreenItem(5, 2, textAt(62, texts, 1), null, 25);
                else
                    addScreenItem(5, 2, textAt(62, texts, 1), null, -1);

                // Item ids do not follow the order of addition; the id, not the position,
                // identifies an entry.
                addScreenItem(5, 1, textAt(64, texts, 1), null, -1);
                addScreenItem(5, 6, textAt(43, commonTexts, 0), null, 11);
                isOperatorCommunity();
                addScreenItem(5, 3, textAt(65, texts, 1), null, 6);

                if(hasOptionalMenuItem())
                    addScreenItem(5, 4, textAt(71, texts, 1), null, 8);

                // Item 41 appears only with an operator community and only while joinMode is
                // false.
                if(isOperatorCommunity() && !joinMode) {
                    if(getOperatorCommunityName().equals("CNG"))
                        addScreenItem(5, 41, textAt(101, texts, 1), null, 41);
                    else
                        addScreenItem(5, 41, textAt(123, texts, 1), null, 41);
                }

                // Item 7 appears only without an operator community.
                if(!isOperatorCommunity())
                    addScreenItem(5, 7, textAt(74, texts, 1), null, 9);

                addScreenItem(5, 8, textAt(60, texts, 1), null, 22);
                addScreenItem(5, 9, textAt(38, commonTexts, 0), null, 23);
                screen = finishScreen();
                break;

            case 6:
                createScreen(6, -2, textAt(65, texts, 1), -2, 5, selectLabel, backLabel);
                addScreenItem(6, 0, textAt(75, texts, 1), null, -1);

                if(hasExtraMenuItem())
                    addScreenItem(6, 3, textAt(86, texts, 1), null, 7);

                // The label follows soundOn at the moment the screen is built.
                addScreenItem(6, 1, soundOn ? textAt(47, commonTexts, 0) : textAt(48, commonTexts, 0), null, -1);
                addScreenItem(6, 2, textAt(37, commonTexts, 0), null, 5);
                screen = finishScreen();
                break;

            case 7:
                break;

            case 8:
                createScreen(8, -3, null, -1, 5, yesLabel, noLabel);
                addScreenItem(8, 0, textAt(70, texts, 1), null, -1);
                screen = finishScreen();
                break;

            case 9:
                screen = buildMessageScreen(id, okLabel, -2, backLabel, 5);
                break;

            case 10:
                screen = buildMessageScreen(id, okLabel, -2, null, -3);
                break;

            case 11:
                screen = buildSubMenu(id, 5);
                break;

            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Screens 12 to 21 are all sub-menus that go back to screen 11, which itself goes
                // back to screen 5.
                screen = buildSubMenu(id, 11);
                break;

            case 22:
                char[][] menuItems = new char[3][];
                menuItems[0] = getAppName().toCharArray();
                menuItems[1] = getAppVersion().toCharArray();
                menuItems[2] = getAppVendor().toCharArray();
                // App name, version and vendor are handed over as the values for text 59.
                screen = buildPanel(id, 3, 5, texts, 1, 59, menuItems);
                break;

            case 23:
                createScreen(id, -3, null, -1, 5, yesLabel, noLabel);
                addScreenItem(id, 0, textAt(78, texts, 1), null, -1);
                screen = finishScreen();
                break;

            case 24:
                createScreen(id, -2, textAt(75, texts, 1), -2, 6, selectLabel, backLabel);

                addScreenItem(id, 0, textAt(81, texts, 1), null, -1);
                addScreenItem(id, 1, textAt(82, texts, 1), null, -1);
                addScreenItem(id, 2, textAt(83, texts, 1), null, -1);
                addScreenItem(id, 3, textAt(84, texts, 1), null, -1);
                addScreenItem(id, 4, textAt(85, texts, 1), null, -1);
                addScreenItem(id, 5, textAt(37, commonTexts, 0), null, 6);

                screen = finishScreen();
                break;

            case 25:
                if(isOperatorCommunity()) {
                    createScreen(id, -3, null, -1, 5, yesLabel, noLabel);
                } else {

                    createScreen(id, -3, null, -1, 5, yesLabel, noLabel);
                }

                addScreenItem(id, 0, textAt(73, texts, 1), null, -1);
                screen = finishScreen();
                break;

            case 26: {
                char[] name = this.nameInput;

                // Show a cursor behind the name while it is being typed.
                if(!cursorHidden()) {
                    // The cursor is added to a copy, so nameInput itself never holds the '_'.
                    char[] display = new char[name.length + 1];
                    System.arraycopy(name, 0, display, 0, name.length);
                    display[display.length - 1] = '_';
                    name = display;
                }

                // While the name is empty there is no left label and the right label is backLabel.
                // Once a character is typed they become okLabel and clearLabel.
                createScreen(26, -4, null, nameInput.length != 0 ? -1 : -3, -1, nameInput.length != 0 ? okLabel : null, nameInput.length != 0 ? clearLabel : backLabel);
                addScreenItem(26, 0, textAt(72, texts, 1), null, -1);

                addScreenItem(26, 1, name, null, -1);
                screen = finishScreen();
                break;
            }

            case 27:

                createScreen(27, -3, null, -2, -3, okLabel, backLabel);

                addScreenItem(27, 0, textAt(77, texts, 1), null, -1);

                screen = finishScreen();

                break;

            default:
                // Ids 28 to 41 are built only with an operator community.
                if(this.isOperatorCommunity())
                    switch (id) {
                        case 28:
                            screen = buildCommunityScreen();
                            break;

                        case 29:
                            createScreen(29, -2, textAt(110, texts, 1), -1, -3, selectLabel, backLabel);

                            char[] tip29 = (new String(textAt(89, texts, 1)) + " " + new String(getTitleText(true))).toCharArray();
                            addScreenItem(29, 0, tip29, null, -1);
                            addScreenItem(29, 1, textAt(111, texts, 1), null, -1);

                            screen = finishScreen();
                            break;

                        case 30:
                            createScreen(30, -2, textAt(109, texts, 1), -1, -3, selectLabel, backLabel);

                            if(getOperatorCommunityName().equals("CNG")) {
                                addScreenItem(30, 0, textAt(90, texts, 1), null, -1);
                            } else {
                                addScreenItem(30, 0, textAt(124, texts, 1), null, -1);
                            }
                            addScreenItem(30, 1, textAt(111, texts, 1), null, -1);

                            screen = finishScreen();

                            break;


                        case 31:
                            if(getOperatorCommunityName().equals("CNG")) {
                                char[] name31 = this.nameInput;

                                if(!cursorHidden()) {
                                    char[] display = new char[name31.length + 1];
                                    System.arraycopy(name31, 0, display, 0, name31.length);
                                    display[display.length - 1] = '_';
                                    name31 = display;
                                }

                                // The second field is shown as stored, without a cursor. Only the
                                // first field gets one on this screen.
                                char[] tip31 = this.passwordInput;

                                createScreen(31, -4, textAt(91, texts, 1), -1, -1, this.nameInput.length != 0 ? selectLabel : null, this.nameInput.length != 0 ? clearLabel : backLabel);
                                addScreenItem(31, 1, textAt(92, texts, 1), null, -1);

                                if(name31.length != 0)
                                    addScreenItem(31, 2, name31, null, -1);
                                else
                                    addScreenItem(31, 2, new char[0], null, -1);

                                addScreenItem(31, 3, textAt(93, texts, 1), null, -1);


                                if(tip31.length != 0)
                                    addScreenItem(31, 4, tip31, null, -1);
                                else
                                    addScreenItem(31, 4, new char[0], null, -1);


                                screen = finishScreen();

                            } else {

                                char[] name31 = this.nameInput;

                                if(!cursorHidden()) {
                                    char[] display = new char[name31.length + 1];
                                    System.arraycopy(name31, 0, display, 0, name31.length);
                                    display[display.length - 1] = '_';
                                    name31 = display;
                                }

                                createScreen(31, -4, textAt(91, texts, 1), -1, -1, this.nameInput.length != 0 ? okLabel : null, this.nameInput.length != 0 ? clearLabel : backLabel);
                                addScreenItem(31, 1, textAt(92, texts, 1), null, -1);
                                addScreenItem(31, 2, name31, null, -1);

                                screen = finishScreen();
                                // Without "CNG" the screen has only the name field, and selection
                                // starts at index 0.
                                screen.setSelectedIndex(0);
                            }
                            break;

                        case 32:
                            // For any name other than "CNG" this case keeps the current screen.
                            if(!getOperatorCommunityName().equals("CNG")) {
                                break;
                            }

                            // The second field is the one being edited here, so it always gets the cursor.
                            char[] name32 = this.passwordInput;
                            char[] display32 = new char[name32.length + 1];
                            System.arraycopy(name32, 0, display32, 0, name32.length);
                            display32[display32.length - 1] = '_';
                            name32 = display32;

                            char[] tip32 = this.nameInput;

                            createScreen(32, -5, textAt(91, texts, 1), -1, -1, this.passwordInput.length != 0 ? selectLabel : null, this.passwordInput.length != 0 ? clearLabel : backLabel);
                            addScreenItem(32, 1, textAt(92, texts, 1), null, -1);

                            if(tip32.length != 0)
                                addScreenItem(32, 2, tip32, null, -1);
                            else
                                addScreenItem(32, 2, new char[0], null, -1);

                            addScreenItem(32, 3, textAt(93, texts, 1), null, -1);

                            if(name32.length != 0)
                                addScreenItem(32, 4, name32, null, -1);
                            else
                                addScreenItem(32, 4, new char[0], null, -1);


                            screen = finishScreen();
                            screen.setSelectedIndex(3);
                            break;


                        case 33:

                            int target = 31;
                            int textId;
                            switch(requestStatus) {
                                case -1003:
                                    textId = 99;
                                    break;
                                case -1002:
                                    textId = 98;
                                    break;
                                case -1001:
                                    textId = 97;
                                    break;
                                case -1000:
                                    textId = 96;
                                    break;
                                default:
                                    textId = getOperatorCommunityName().equals("CNG") ? 100 : 126;
                                    // Any status other than -1000 to -1003 counts as success.
                                    // Building this screen then sets joinMode, which hides item 41
                                    // of screen 5 and stops onLevelEnd from calling saveProgress.
                                    joinMode = true;
                                    // On success the item leads nowhere (-1). Every error status
                                    // leads back to screen 31.
                                    target = -1;
                                    break;
                            }

                            createScreen(33, -3, null, -2, -3, okLabel, null);
                            addScreenItem(33, 0, textAt(textId, texts, 1), null, target);
                            screen = finishScreen();
                            break;


                        case 34:

                            createScreen(34, -3, null, -2, -3, okLabel, null);

                            if(getOperatorCommunityName().equals("CNG")) {
                                addScreenItem(34, 0, textAt(112, texts, 1), null, -1);
                            } else {
                                if(getOperatorCommunityName().equals("IPC"))
                                    addScreenItem(34, 0, textAt(128, texts, 1), null, -1);
                            }
                            screen = finishScreen();

                            break;

                        case 35:
                            createScreen(35, -3, null, -2, -3, okLabel, backLabel);

                            if(getOperatorCommunityName().equals("CNG")) {
                                addScreenItem(35, 0, textAt(95, texts, 1), null, -1);
                            } else {
                                addScreenItem(35, 0, textAt(125, texts, 1), null, -1);
                            }

                            screen = finishScreen();

                            break;

                        case 36:

                            // "IPC" gets item ids 5 to 9 only, while other names get ids 0 to 9.
                            // Screen 37 matches selectedTopic against ids 5 to 9.
                            if(getOperatorCommunityName().equals("IPC")) {
                                createScreen(36, -2, textAt(137, texts, 1), -2, 41, selectLabel, backLabel);
                                addScreenItem(36, 5, textAt(129, texts, 1), null, -1);
                                addScreenItem(36, 6, textAt(130, texts, 1), null, -1);
                                addScreenItem(36, 7, textAt(131, texts, 1), null, -1);
                                addScreenItem(36, 8, textAt(132, texts, 1), null, -1);
                                addScreenItem(36, 9, textAt(133, texts, 1), null, -1);
                            } else {
                                createScreen(36, -2, textAt(105, texts, 1), -2, 41, selectLabel, backLabel);
                                addScreenItem(36, 0, textAt(113, texts, 1), null, -1);
                                addScreenItem(36, 1, textAt(114, texts, 1), null, -1);
                                addScreenItem(36, 2, textAt(115, texts, 1), null, -1);
                                addScreenItem(36, 3, textAt(116, texts, 1), null, -1);
                                addScreenItem(36, 4, textAt(117, texts, 1), null, -1);
                                addScreenItem(36, 5, textAt(118, texts, 1), null, -1);
                                addScreenItem(36, 6, textAt(119, texts, 1), null, -1);
                                addScreenItem(36, 7, textAt(120, texts, 1), null, -1);
                                addScreenItem(36, 8, textAt(121, texts, 1), null, -1);
                                addScreenItem(36, 9, textAt(122, texts, 1), null, -1);
                            }
                            screen = finishScreen();

                            // Only "CNG" starts the selection at index 5.
                            if(getOperatorCommunityName().equals("CNG"))
                                screen.setSelectedIndex(5);

                            break;

                        case 37:

                            int topic = selectedTopic;

                            if(getOperatorCommunityName().equals("IPC")) {
                                char[][] tips = new char[1][];

                                // tips[0] stays null for a topic outside 5 to 9.
                                switch(topic) {
                                    case 5:
                                        tips[0] = textAt(129, texts, 1);
                                        break;

                                    case 6:
                                        tips[0] = textAt(130, texts, 1);
                                        break;

                                    case 7:
                                        tips[0] = textAt(131, texts, 1);
                                        break;

                                    case 8:
                                        tips[0] = textAt(132, texts, 1);
                                        break;

                                    case 9:
                                        tips[0] = textAt(133, texts, 1);
                                        break;
                                }

                                // With "IPC" the back label returns to screen 36. Otherwise there
                                // is no back label and the target is -3.
                                createScreen(37, -3, null, -2, 36, confirmLabel, backLabel);
                                addScreenItem(37, 0, textAt(127, texts, 1), tips, -1);
                                screen = finishScreen();
                            } else {
                                createScreen(37, -3, null, -2, -3, confirmLabel, null);
                                addScreenItem(37, 0, textAt(106, texts, 1), null, -1);
                                screen = finishScreen();
                            }

                            break;

                        case 38:

                            createScreen(38, -3, null, -2, -3, confirmLabel, backLabel);
                            addScreenItem(38, 0, textAt(107, texts, 1), null, -1);


                            screen = finishScreen();

                            break;

                        case 39:

                            createScreen(39, -3, null, -2, -3, okLabel, backLabel);
                            addScreenItem(39, 0, textAt(104, texts, 1), null, -1);

                            screen = finishScreen();

                            break;

                        case 40:

                            if(getOperatorCommunityName().equals("IPC")) {
                                createScreen(40, -9, textAt(134, texts, 1), -2, 41, okLabel, backLabel);
                            } else {
                                createScreen(40, -9, textAt(103, texts, 1), -2, 41, okLabel, backLabel);
                            }


                            // Ranking lines take ids from 1 upward, so id 0 is used only for the
                            // empty-list message.
                            if(rankingList.getEntryCount() == 0) {
                                addScreenItem(40, 0, textAt(108, texts, 1), null, -1);

                            } else {
                                int count = rankingList.getEntryCount();
                                for(int i = 0; i < count; i++) {
                                    // Positions are shown one-based: entry 0 is printed as line 1.
                                    addScreenItem(40, i + 1,
                                            formatLine(i + 1, rankingList.getNames()[i].toCharArray(), rankingList.getScores()[i]), null, -1);
                                }
                            }

                            // A rank of 0 counts as no rank. In that case text 136 is wrapped
                            // without values.
                            if(rankingList.getRank() != 0) {
                                char[][] values = new char[1][];
                                values[0] = ("" + rankingList.getRank()).toCharArray();

                                footerLines = wrapText(smallFont,
                                        textAt(135, texts, 1),
                                        displayWidth - margin * 2,
                                        values);
                            } else {
                                footerLines = wrapText(smallFont,
                                        textAt(136, texts, 1),
                                        displayWidth - margin * 2,
                                        null);
                            }

                            screen = finishScreen();
                            break;

                        case 41:
                            // The title is chosen by "CNG" and the items by "IPC", so a name that
                            // is neither gets title 123 with items 103 and 105.
                            if(getOperatorCommunityName().equals("CNG")) {
                                createScreen(41, -2, textAt(101, texts, 1), -2, 5, selectLabel, backLabel);
                            } else {
                                createScreen(41, -2, textAt(123, texts, 1), -2, 5, selectLabel, backLabel);
                            }


                            if(getOperatorCommunityName().equals("IPC")) {
                                addScreenItem(41, 0, textAt(134, texts, 1), null, -1);
                                addScreenItem(41, 1, textAt(137, texts, 1), null, -1);
                            } else {

                                addScreenItem(41, 0, textAt(103, texts, 1), null, -1);
                                addScreenItem(41, 1, textAt(105, texts, 1), null, -1);
                            }

                            addScreenItem(41, 4, textAt(37, commonTexts, 0), null, 5);

                            screen = finishScreen();
                            break;
                    }
                break;

        }

        return screen;
    }


}
