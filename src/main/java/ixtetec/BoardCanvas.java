package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: text entry, menu screens, animation steps, sound playback and saving.
public final class BoardCanvas extends GameCanvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    private int frameCounter;
    private int maxInputLength;
    public char[][] messages;
    public char[] digitChars;
    private int startTimerTime;
    private int activeKey;
    private int tapIndex;
    private char[] text;
    private char[] digit;
    private boolean dirty;
    private short[] animStates;
    private int animLevel;
    private SpriteSheet currentScreen;
    private SpriteSheet newScreen;
    private int currentState;
    private long frameStartMs;
    private long actionTimer;
    private Vector card;
    private Object currentIcon;
    private Object bottomLabel;
    public Player[] players;
    public Object assets;
    public boolean cGeneralSound;
    public int hintCount2;
    public int level;
    private Object resourceHandle;
    private int[] tileColors;
    private int[] tileOffsets;
    public Thread gameThread;
    public boolean running;
    private int tickCount;
    private char[][] helpLines;
    private SpriteSheet dialogScreen;
    private int[] scoreTable;
    private int scoreValue;
    private boolean paused;
    private volatile int pendingKey;
    private Object paintLock;
    private int menuIndex;
    private Vector effectQueue;
    private StringBuffer textBuffer;
    private int textWidth;
    private boolean textChanged;
    private int[] lineWidths;
    private int lineCount;
    private int lineHeight;
    private int scrollOffset;
    private int scrollLimit;
    private boolean scrolling;
    private long lastFrameTime;
    private char[] titleText;
    private boolean titleVisible;
    private Panel panel;
    private char[] statusText;
    private int statusColor;
    private SpriteSheet statusScreen;
    private int cursorX;
    private int cursorY;
    private int cursorFrame;
    private int[] cursorPath;
    private int cursorStep;
    private int cursorDelay;
    private int cursorTimer;
    private byte[] deckData;
    private byte[] drawPile;
    private byte[] discardPile;
    private int drawCount;
    private int discardCount;
    private byte[] boardCells;
    private int boardColumns;
    private int boardRows;
    private int boardLeft;
    private int boardTop;
    private int cellWidth;
    private int cellHeight;
    private int selectedColumn;
    private int selectedRow;
    private int targetColumn;
    private int targetRow;
    private boolean selectionActive;
    private int moveCount;
    private int matchCount;
    private int comboCount;
    private int bonusPoints;
    private int gameScore;
    private int shownScore;
    private int highScore;
    private int levelNumber;
    private int stageNumber;
    private int lives;
    private int goldCount;
    private int goldTarget;
    private int timeLeft;
    private boolean[] goldCells;
    private byte[] cellState;
    private int cellCount;
    private Effect boardEffect;
    private int effectFrame;
    private int effectX;
    private int effectY;
    private int effectTimer;
    private int effectDuration;
    private int effectKind;
    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeedX;
    private int[] particleSpeedY;
    private int[] particleLife;
    private int particleCount;
    private boolean particlesActive;
    private int fadeLevel;
    private int fadeStep;
    private boolean fading;
    private int flashTimer;
    private boolean flashOn;
    private boolean hintShown;
    private int hintColumn;
    private int hintRow;
    private int hintTimer;
    private static int instanceCount;
    private char[][] menuItems;
    private byte[] saveData;
    private byte[] optionsData;
    private int saveVersion;
    private byte[] levelScores;
    private byte[] levelStars;
    private byte[] levelUnlocked;
    private byte[] trophies;
    private byte[] settingsData;
    private boolean soundOption;
    private boolean vibrationOption;
    private boolean tutorialOption;
    private int chapterIndex;
    private int chapterCount;
    private int pageIndex;
    private int pageCount;
    private boolean pageTurned;
    private int mapX;
    private int mapY;
    private int mapTarget;
    private SpriteSheet mapScreen;
    private SpriteSheet pauseScreen;
    private boolean mapMoving;
    private int mapStep;
    private byte[] mapPath;
    private byte[] mapMarks;
    private short[] mapPoints;
    private int loadStep;
    private int loadTotal;
    private int loadProgress;
    private int splashTimer;
    private int splashIndex;
    private SpriteSheet confirmScreen;
    private SpriteSheet resultScreen;
    private int resultScore;
    private int resultBonus;
    private int resultTime;
    private int resultRank;
    private int resultStep;
    private int resultTimer;
    private String playerName;
    private Image backgroundImage;
    private int backgroundX;
    private int backgroundY;
    private int fontHeight;
    private int fontBaseline;
    private static boolean assetsLoaded;
    private int cardWidth;
    private int cardHeight;
    private int cardSpacing;
    private int cardOverlap;
    private boolean cardDragging;
    private boolean cardFlipped;
    private int dragX;
    private int dragY;
    private int dragSourceX;
    private int dragSourceY;
    private int dragColumn;
    private int dragRow;
    private short[] cardFaces;
    private int[] cardPositions;
    private short[][] cardStacks;
    private byte[] stackHeights;
    private byte[] stackTops;
    private int[] stackOffsets;
    private boolean[] stackOpen;
    private boolean[] stackLocked;
    private boolean[] stackMarked;
    private byte[] suitOrder;
    private int[] suitColors;
    private byte[] rankOrder;
    private int deckSize;
    private int dealIndex;
    private int dealTimer;
    private int[] dealFromX;
    private int[] dealFromY;
    private int[] dealToX;
    private int[] dealToY;
    private int[] dealCards;
    private int[] dealDelays;
    private int[] flyX;
    private int[] flyY;
    private int[] flyTargetX;
    private int[] flyTargetY;
    private int flyCount;
    private int flyFrame;
    private int flyIndex;
    private int flyTimer;
    private int[] jewelTypes;
    private int[] jewelFrames;
    private int[] jewelTimers;
    private Effect jewelEffect;
    private Effect sparkleEffect;
    private Effect glowEffect;
    private int glowFrame;
    private boolean glowOn;
    private char[][] menuText;
    private char[][] optionsText;
    private char[][] helpText;
    private char[][] aboutText;
    private char[][] levelText;
    private char[][] resultText;
    private char[][] pauseText;
    private char[][] confirmText;
    private char[][] gameOverText;
    private char[][] trophyText;
    private int textIndex;
    private int textCount;
    private Random random;
    private int[] shuffleOrder;
    private int shuffleIndex;
    private int shuffleCount;
    private boolean[] cardUsed;
    private boolean[] cardVisible;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int softkeyHeight;
    private char[][] leftSoftkey;
    private char[][] rightSoftkey;
    private boolean softkeysVisible;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int frameDelay;
    private int frameTime;
    private int frameRate;
    private Object stateLock;
    private Object keyLock;
    private int[] keyQueue;
    private int[] keyTimes;
    private int[] keyStates;
    private int[] keyRepeat;
    private boolean keyRepeating;
    private int keyHead;
    private int keyTail;
    private int keyCode;
    private int keyAction;
    private int keyRepeatTimer;
    private boolean keyReleased;
    private int[] pointerX;
    private int[] pointerY;
    private int[] pointerEvents;
    private int[] pointerTimes;
    private int pointerCount;
    private boolean pointerDown;
    private int pressX;
    private int pressY;
    private int releaseX;
    private int releaseY;
    private int touchColumn;
    private int touchRow;
    private int touchTimer;
    private int comboTimer;
    private int comboBonus;
    private int chainLength;
    private int chainBonus;
    private int timeBonus;
    private int totalBonus;
    private int bestCombo;
    private int bestChain;
    private int gamesPlayed;
    private int gamesWon;
    public int[] stats;
    public int selectedLevel;
    public int selectedChapter;
    public boolean gameStarted;
    public boolean gameOver;
    private boolean levelComplete;
    private boolean levelFailed;
    private boolean newHighScore;
    private boolean trophyEarned;
    private char[][] trophyNames;
    private char[][] trophyDescriptions;
    private int trophyIndex;
    private int[] trophyProgress;
    private int trophyCount;
    private char[][] chapterNames;
    private char[][] levelNames;
    private boolean[] chapterUnlocked;
    private boolean demoMode;
    private int demoTimer;
    private int demoStep;
    private int tutorialStep;
    private int tutorialTimer;
    private boolean tutorialActive;
    private boolean tutorialDone;
    private int[] tutorialArrows;
    private char[][] tutorialText;
    private byte[] tutorialFlags;
    private int[] arrowPositions;
    private int arrowFrame;
    private int arrowTimer;
    private boolean arrowVisible;
    private int bannerTimer;
    private boolean bannerVisible;
    private Effect bannerEffect;
    private SpriteSheet bannerScreen;
    private int bannerY;
    private boolean bannerRising;
    private boolean bannerFalling;
    private int[] bannerLines;
    private char[][] bannerText;
    private int bannerColor;
    private char[][] tipText;
    private Image offscreenImage;
    private Image frameImage;
    private boolean offscreenValid;
    private int tipIndex;
    private int tipCount;
    private int tipTimer;
    private int tipDelay;
    private char[][] storyText;
    private int storyPage;
    private int storyPages;
    private char[][] creditsText;
    private SpriteSheet menuScreen;
    private SpriteSheet optionsScreen;
    private SpriteSheet helpScreen;
    private Image logoImage;
    private Image titleImage;
    private SpriteSheet aboutScreen;
    private SpriteSheet levelScreen;
    private SpriteSheet trophyScreen;
    private Effect titleEffect;
    private int titleFrame;
    public Object fontData;
    public Object smallFontData;
    public Object cardSprites;
    public Object jewelSprites;
    public Object boardSprites;
    public Object iconSprites;
    public Object arrowSprites;
    public Object effectSprites;
    public Object panelSprites;
    public Object mapSprites;
    public Object trophySprites;
    public Object buttonSprites;
    private char[] scoreDigits;
    private boolean[] rowCleared;
    private int clearedRows;
    private int clearTimer;
    private int dropTimer;
    private int dropDistance;
    private int dropSpeed;
    private int refillCount;
    private Random boardRandom;
    private int randomSeed;
    private SpriteSheet gameScreen;
    private Effect winEffect;
    private SpriteSheet winScreen;
    private int winTimer;

    public BoardCanvas() {
        // Passing false keeps the key events delivered to the canvas.
        super(false);
        // Full-screen mode is set before readSize runs, so the stored size covers the whole
        // display.
        setFullScreenMode(true);
    }

    private void flush() {
        repaint();
        serviceRepaints();
    }

    private void readSize() {
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
    }

    private BoardCanvas(Object unused) {
        this();
        readSize();
    }

    private void initKeys() {
        digitChars = "0123456789".toCharArray();
        // Row k holds the letters for key k, matching isKeyHeld(k). The first letter is typed on
        // the first press, and later presses cycle through the row.
        messages = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(), "GHIghi4".toCharArray(), "JKLjkl5".toCharArray(), "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(), "TUVtuv8".toCharArray(), "WXYZwxyz9".toCharArray()};

        text = new char[0];
        digit = new char[0];

        // This is the digit-entry limit used by appendExtraChar: at most 10 digits, against 15
        // text characters.
        frameCounter = 10;
        maxInputLength = 15;
    }

    private boolean isTextReady() {
        // True while a character is still being cycled, or once the text holds maxInputLength
        // characters.
        if ((dirty) || (text.length >= maxInputLength)) {
            return true;
        }
        return false;
    }

    private boolean deleteLastChar() {
        boolean deleted = false;
        if (text.length != 0) {
            char[] shorter = new char[text.length - 1];
            System.arraycopy(text, 0, shorter, 0, text.length - 1);
            text = shorter;

            restoreState();

            deleted = true;
            tapIndex = 0;
            // With activeKey cleared, the next press starts a new character. Without this,
            // pressing the previous key again would overwrite the character before the deleted
            // one.
            activeKey = -1;
        }
        return deleted;
    }

    private boolean deleteLastExtra() {
        boolean deleted = false;
        if (digit.length != 0) {
            char[] shorter = new char[digit.length - 1];
            System.arraycopy(digit, 0, shorter, 0, digit.length - 1);
            digit = shorter;

            restoreState();

            deleted = true;
        }
        return deleted;
    }

    // Multi-tap text entry: pressing the same key again cycles through its letters;
    // after more than 1000 ms without a key the next press starts a new character.
    private void handleMultiTap(int elapsed) {
        if (isKeyHeld(15)) {
            retreatIfCng();
            return;
        }

        if (isKeyHeld(16)) {
            advanceIfCng();
            return;
        }

        if (isKeyHeld(17)) {
            deleteLastChar();
            return;
        }

        for (int k = 0; k < messages.length; k++) {
            if (isKeyHeld(0 + k)) {
                if (activeKey == k) {
                    // Cycling wraps modulo the key's letter count. Key 7 has nine characters, so
                    // the tenth press returns to 'P'.
                    tapIndex = (tapIndex + 1) % messages[activeKey].length;
                    // This overwrites the last character, which is only valid because activeKey is
                    // set only right after a character was appended. deleteLastChar clears
                    // activeKey for the same reason.
                    replaceLastChar(messages[activeKey][tapIndex]);
                } else if (text.length < maxInputLength) {
                    activeKey = k;
                    tapIndex = 0;
                    dirty = true;
                    appendChar(messages[k][0]);
                    restoreState();
                }
                // Any press restarts the idle timer, including one ignored because the text is
                // full.
                startTimerTime = 0;
            }
        }

        // Time is added after the key checks. A press in this frame therefore leaves the timer at
        // just that frame's elapsed time.
        startTimerTime += elapsed;

        // After more than 1000 ms idle the pending character is committed: the next press of the
        // same key appends rather than cycles. With no keys pressed, this block repeats every
        // second.
        if (startTimerTime > 1000) {
            startTimerTime = 0;
            activeKey = -1;
            tapIndex = 0;
            dirty = false;
            restoreState();
        }
    }

    private void handleDigitKeys() {
        if (isKeyHeld(15)) {
            retreatIfCng();
            return;
        }

        if (isKeyHeld(16)) {
            advanceIfCng();
            return;
        }

        if (isKeyHeld(17)) {
            deleteLastExtra();
            return;
        }

        for (int k = 0; k < digitChars.length; k++) {
            if (isKeyHeld(0 + k)) {
                appendExtraChar(digitChars[k]);
                restoreState();
            }
        }
    }

    private void replaceLastChar(char ch) {
        text[text.length - 1] = ch;
        restoreState();
    }

    private void appendChar(char ch) {
        // Characters past the limit are dropped silently.
        if (text.length < maxInputLength) {
            char[] grown = new char[text.length + 1];
            System.arraycopy(text, 0, grown, 0, text.length);
            grown[text.length] = ch;
            text = grown;
        }
    }

    private void appendExtraChar(char ch) {
        // Digits beyond frameCounter are dropped silently. Each digit key appends directly with no
        // cycling.
        if (digit.length < frameCounter) {
            char[] grown = new char[digit.length + 1];
            System.arraycopy(digit, 0, grown, 0, digit.length);
            grown[digit.length] = ch;
            digit = grown;
        }
    }

    private BoardCanvas(Object first, Object second) {
        this(null);
    }

    // Up to five stacked slots of eight shorts each: position, step, last start position,
    // unit, total, previous position, key set and paging flag.
    private void initAnimStack() {
        animLevel = -1;
        animStates = new short[40];
    }

    private void pushAnimStep(int total, int target, int divisor, int kind, boolean flag) {
        animLevel++;
        // The stack holds five levels. A sixth push is clamped to level 4 and overwrites the state
        // already there instead of growing.
        animLevel = Math.min(animLevel, 4);
        int base = animLevel * 8;
        // A divisor of 0 would divide by zero. Step and upper bound become 0 instead, so the
        // position can never move up.
        if (divisor != 0) {
            // Worked example: total 12, divisor 3 gives step 4. With target 10 the upper bound is
            // 10 - 4 = 6.
            short step = (short) (total / divisor);
            animStates[base + 1] = step;
            animStates[base + 2] = (short) (target - step);
        } else {
            animStates[base + 2] = 0;
            animStates[base + 1] = 0;
        }
        animStates[base + 3] = (short) divisor;
        animStates[base + 4] = (short) target;
        animStates[base + 0] = 0;
        animStates[base + 5] = (short) 0;
        animStates[base + 7] = (short) (flag ? 1 : 0);
        animStates[base + 6] = (short) kind;
    }

    private void popAnimStep() {
        animLevel--;
        // Once a step has been pushed the level never drops back to -1. The "no animation" answers
        // of the checks below only hold before the first push.
        animLevel = Math.max(animLevel, 0);
    }

    private void stepAnimation() {
        if (animLevel == -1) {
            return;
        }

        int base = animLevel * 8;
        // Kind 1 moves the position with keys 18 and 17 instead of 16 and 15.
        int kindFlag = (animStates[base + 6] == 1 ? 1 : 0);

        short cur = animStates[base + 0];
        short hi = animStates[base + 2];
        short prev = animStates[base + 5];
        short lim = animStates[base + 4];
        short step = animStates[base + 1];
        int rev = (animStates[base + 7] == 1 ? 1 : 0);

        if (isKeyHeld(kindFlag != 0 ? 18 : 16)) {
            prev = cur;
            if (cur < hi) {
                cur = (short) Math.min(cur + 1, hi);
            }
        } else if (isKeyHeld(kindFlag != 0 ? 17 : 15)) {
            prev = cur;
            cur = (short) Math.max(cur - 1, 0);
        } else if (rev != 0 && isKeyHeld(14)) {
            prev = cur;
            if (cur < lim - step) {
                cur = (short) Math.min(cur + step, lim - 1);
            }
        }

        animStates[base + 5] = prev;
        animStates[base + 0] = cur;
    }

    private boolean isAnimationDone() {
        if (animLevel == -1) {
            return true;
        }
        boolean done = false;
        int base = animLevel * 8;
        // Done once the position reaches target minus step. With target 10 and step 4, that is
        // position 6 or more.
        if (animStates[base + 0] >= animStates[base + 4] - animStates[base + 1]) {
            done = true;
        }
        return done;
    }

    private boolean isAnimationAtStart() {
        if (animLevel == -1) {
            return true;
        }
        return animStates[animLevel * 8 + 0] == 0;
    }

    private void finishAnimationStep() {
        // A step must have been pushed before this is called. It has no -1 guard, unlike the
        // checks above.
        int base = animLevel * 8;
        short cur = animStates[base + 0];
        int unusedIndex = 0;
        short limit = animStates[base + 4];
        short step = animStates[base + 1];
        short prev = cur;
        if (cur < limit - step) {
            cur = (short) Math.min(cur + step, limit - 1);
        }
        animStates[base + 5] = prev;
        animStates[base + 0] = cur;
    }

    private int animationValue() {
        int base = animLevel * 8;
        // The scaled value is position times divisor. Position 2 with divisor 3 gives 6.
        return animStates[base + 0] * animStates[base + 3];
    }

    private int animationSpeed() {
        return animStates[animLevel * 8 + 1];
    }

    private void setAnimationValue(int value) {
        // The value is cut to a short. Anything outside -32768..32767 wraps.
        animStates[animLevel * 8 + 0] = (short) value;
    }

    private int getAnimationValue() {
        int base = animLevel * 8;
        return animStates[base + 0];
    }

    private void newGameScreen() {
        currentScreen = new SpriteSheet();
        updateViewportHeight();
    }

    private void resetScreen() {
        card = null;
        currentState = 0;
        currentScreen.setMode(-1);
        currentScreen.setText((char[][]) null);
        currentScreen.setLeftCommand(null, -3);
        currentScreen.setRightCommand(null, -3);
        currentScreen.setSelected(-1);
        currentScreen.setHighlight(-1);
        currentScreen.layout();
    }

    private void createScreen(int id, int width, char[] text, int flagA, int flagB, Object objA, Object objB) {
        newScreen = new SpriteSheet();
        newScreen.setMode(width);
        char[][] lines = text == null ? (char[][]) null : wrapText(text, (char[][]) null, width);
        newScreen.setText(lines);
        // -3 means no command. It is stored as -2 on a built screen.
        if (flagA != -3) {
            newScreen.setLeftCommand(objA, flagA);
        } else {
            newScreen.setLeftCommand(null, -2);
        }
        if (flagB != -3) {
            newScreen.setRightCommand(objB, flagB);
        } else {
            newScreen.setRightCommand(null, -2);
        }
        newScreen.setSelected(-1);
        newScreen.setHighlight(-1);
        newScreen.layout();
        newScreen.setData(null);
    }

    private void addScreenItem(int id, int row, char[] text, char[][] extra, int param) {
        // createScreen must run first, because item text is wrapped to newScreen's mode and
        // buildScreen clears newScreen.
        char[][] lines = wrapText(text, extra == null ? (char[][]) null : extra, newScreen.getMode());
        if (card == null) {
            card = new Vector<>(2);
        }
        // Items are stored as pairs: wrapped lines at even positions, and {row, param} right after
        // them.
        card.addElement(lines);
        card.addElement(new int[]{row, param});
    }

    private SpriteSheet buildScreen() {
        if (card != null) {
            // Two vector entries per item, so size / 2 items.
            newScreen.setItemCount(card.size() / 2);
            for (int i = 0; i < card.size(); i += 2) {
                int[] pair = (int[]) card.elementAt(i + 1);
                newScreen.setItem(i / 2, (char[][]) card.elementAt(i + 0), pair[0]);
                newScreen.setItemParam(i / 2, pair[1]);
            }
            // The pair list is cleared so the next screen starts with no items.
            card = null;
        }
        currentScreen = newScreen;
        newScreen = null;
        return currentScreen;
    }

    private synchronized void setScreen(int screenId) {
        currentState = screenId;
        // Both timers restart, so the new screen's timeouts count from the moment it is shown.
        frameStartMs = 0L;
        actionTimer = 0L;
        currentScreen = loadSprite(screenId);
        // Properties 4 and 5 hold the commands bound to keys 21 and 22 in updateScreen.
        currentIcon = currentScreen.getProperty(4);
        bottomLabel = currentScreen.getProperty(5);
    }

    private void paintScreen(Graphics graphics) {
        drawPage(graphics, currentScreen);
    }

    private void updateScreen(int elapsed) {
        if (currentScreen.getMode() != -2) {
            stepAnimation();
        }
        if (currentScreen.getMode() == -4) {
            handleMultiTap(elapsed);
        }
        if (currentScreen.getMode() == -5) {
            handleDigitKeys();
        }
        // In text and digit modes keys 15 and 16 move the entry instead, so they must not also
        // change the menu selection.
        if (currentScreen.getMode() != -4 && currentScreen.getMode() != -5 && isKeyHeld(16)) {
            currentScreen.selectNext();
        }
        if (currentScreen.getMode() != -4 && currentScreen.getMode() != -5 && isKeyHeld(15)) {
            currentScreen.selectPrevious();
        }
        if (isKeyHeld(14)) {
            activateSelectedItem();
        } else if (isKeyHeld(21)) {
            Object icon;
            if ((icon = currentIcon) != null) {
                int result;
                // Target -2 activates the selected item, -1 hands the command to notifySprite, and
                // any other value is the id of the next screen.
                if ((result = currentScreen.getTarget(icon)) == -2 && icon != null) {
                    activateSelectedItem();
                } else if (result == -1) {
                    notifySprite(currentScreen, currentState, icon);
                } else {
                    setScreen(result);
                }
            }
        } else {
            Object label;
            if (isKeyHeld(22) && (label = bottomLabel) != null) {
                int result;
                if ((result = currentScreen.getTarget(label)) == -2 && label != null) {
                    activateSelectedItem();
                } else if (result == -1) {
                    notifySprite(currentScreen, currentState, label);
                } else {
                    setScreen(result);
                }
            }
        }

        frameStartMs += (long) elapsed;
        actionTimer += (long) elapsed;

        int frameLimit;
        // Slots 5 and 6 of property 0 are per-screen timeouts in ms. A value of -1 disables them.
        if ((frameLimit = ((int[]) currentScreen.getProperty(0))[5]) != -1 && frameStartMs >= frameLimit) {
            checkRowAnim(currentState);
            frameStartMs = 0L;
        }

        int actionLimit;
        if ((actionLimit = ((int[]) currentScreen.getProperty(0))[6]) != -1 && actionTimer >= actionLimit) {
            actionTimer = 0L;
            checkTileAnim(currentState);
        }
    }

    private void activateSelectedItem() {
        int index;
        // Property 3 maps each item to a screen id. -1 means the item is handled by
        // handleSpriteEvent instead of switching screens.
        if ((index = ((int[]) currentScreen.getProperty(3))[currentScreen.getSelected()]) == -1) {
            handleSpriteEvent(currentScreen, currentState);
            return;
        }
        setScreen(index);
    }

    private BoardCanvas(Object first, Object second, Object third) {
        this(null, null);
    }

    private BoardCanvas(Object first, Object second, Object third, Object fourth) {
        this(null, null, null);
    }

    private void initPlayers(int count) {
        players = new Player[count];
        // hintCount2 is the index of the last started player, or -1 for none. level is that
        // sound's priority.
        hintCount2 = -1;
        this.level = 0;
        // This object serves only as the lock for all player access. While it is null, the stop
        // methods do nothing.
        assets = new Object();
    }

    private boolean hasPlayer(int index) {
        if (players[index] != null) {
            return true;
        }
        return false;
    }

    private boolean loadPlayer(InputStream stream, String name, int index) {
        if (isValidPlayerIndex(index) && stream != null) {
            // An occupied slot is never replaced. The caller gets false and the old player stays.
            if (getPlayer(index) != null) {
                return false;
            }
            players[index] = createPlayer(stream, name);
            return true;
        }
        return false;
    }

    private boolean loadPlayerFromBytes(byte[] data, String name, int index) {
        return loadPlayer(new ByteArrayInputStream(data), name, index);
    }

    private boolean loadPlayerFromResource(String path, String name, int index) {
        try {
            return loadPlayer(Assets.open(path), name, index);
        } catch (Exception e1) {
            return false;
        }
    }

    private static Player createPlayer(InputStream stream, String mimeType) {
        Player player;
        // Any stream failure, realize failure included, leaves a null player. loadPlayer stores
        // that null and still returns true, so a later getPlayer on that slot yields null.
        try {
            (player = Manager.createPlayer(stream, mimeType)).realize();
        } catch (Exception e1) {
            player = null;
        }

        return player;
    }

    private void stopPlayers() {
        if (assets == null) {
            return;
        }
        stopActivePlayer();
    }

    // A sound still playing (state 400) is only interrupted by one of higher priority.
    private void playSound(int index, int priority) {
        synchronized (assets) {
            if (cGeneralSound && isValidPlayerIndex(index)) {
                boolean start = true;
                if (hintCount2 != -1) {
                    Player player;
                    // State 400 is Player.STARTED. A running sound keeps playing when the new
                    // request's priority is equal or lower, so only a strictly higher priority
                    // cuts it off.
                    if ((player = getPlayer(hintCount2)).getState() == 400 && priority <= this.level) {
                        start = false;
                    } else if (hintCount2 != index) {
                        try {
                            player.deallocate();
                        } catch (Exception e1) {
                        }
                    }
                }
                if (start) {
                    try {
                        // If start throws, hintCount2 and level keep the previous sound's values,
                        // so later priority checks still compare against that sound.
                        getPlayer(index).start();
                        hintCount2 = index;
                        this.level = priority;
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    private static boolean isValidPlayerIndex(int index) {
        // Only negative indexes are rejected here.
        if (index < 0) {
            return false;
        }
        return true;
    }

    private Player getPlayer(int index) {
        Player player;
        return player = players[index];
    }

    private void stopPlayerById(int index) {
        stopPlayerAt(index, true);
    }

    private void stopPlayerAt(int index, boolean reset) {
        synchronized (assets) {
            if (isValidPlayerIndex(index)) {
                Player player = getPlayer(index);
                try {
                    player.stop();
                    if (reset) {
                        // Rewinding to 0 makes the next start play from the beginning.
                        setPlayerPosition(index, 0L);
                    }
                } catch (Exception e1) {
                }
            }
        }
    }

    private void stopActivePlayer() {
        if (assets != null) {
            synchronized (assets) {
                // Re-entering the same lock inside stopPlayerAt is allowed, because Java monitors
                // are reentrant.
                if (hintCount2 != -1) {
                    stopPlayerById(hintCount2);
                }
            }
        } else {
            return;
        }
    }

    private long setPlayerPosition(int index, long position) {
        synchronized (assets) {
            // -1 is returned when the index is negative or setMediaTime fails.
            long mediaTime = -1L;
            if (isValidPlayerIndex(index)) {
                Player player = getPlayer(index);
                try {
                    mediaTime = player.setMediaTime(position);
                } catch (Exception e1) {
                }
            }
            return mediaTime;
        }
    }

    private void setSoundEnabled(boolean enabled) {
        cGeneralSound = enabled;
        // Turning sound on does not restart anything; only turning it off stops the current
        // player.
        if (!enabled) {
            stopActivePlayer();
        }
    }

    private static boolean saveRecordStore(byte[] data, String name) throws RecordStoreException {
        boolean ok = true;
        try {
            RecordStore store = null;
            try {
                // Deleting first recreates the store empty, so the new data normally goes in as
                // its single record. The setRecord branch only runs if the delete failed and
                // record 1 still exists. RMS record ids start at 1.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when writing fails, so it is never left open.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ok = false;
        }

        return ok;
    }
}
