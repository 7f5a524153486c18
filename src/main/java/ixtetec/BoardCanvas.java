package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
    // ------------------------------------------------------------------------
    public int screenWidth;
    public int screenHeight;
    public int displayHeight;
    private int maxPasswordLength;
    private int gameState;
    private int selectedButtons;
    private int maxInputLength;
    public char[][] keyLetters;
    public char[][] board;
    public char[][] textLines;
    public char[][] textRows;
    public char[][] strings;
    public char[] digitChars;
    public char[] charBuffer;
    public char[] textChars;
    private int idleTime;
    private int animStep;
    private int keyBase;
    private int stage;
    private int stateValue;
    private int textLength;
    private int activeKey;
    private int cellGap;
    private int tapIndex;
    private int cellSize;
    // Name typed by the player.
    private char[] playerName;
    private char[] nameChars;
    // Second input field of the community login screens.
    private char[] passwordInput;
    private boolean charPending;
    private boolean loaded;
    private boolean inputActive;
    private short[] scrollStates;
    private short[] levelData;
    private short[] soundIds;
    private short[] shortValues;
    private int scrollLevel;
    private int selectedOption;
    private int position;
    // Screen shown at the moment; returned when no new screen is built.
    private MenuScreen currentScreen;
    private SpriteSheet titleSheet;
    private MenuScreen newScreen;
    private SpriteSheet largeFont;
    private SpriteSheet menuSheet;
    private int currentScreenId;
    private int score;
    private long delayElapsed;
    private long startTime;
    private long lastTime;
    private long timeoutElapsed;
    private long elapsedTime;
    private long ticks;
    private Vector newScreenItems;
    private Vector effects;
    private Vector history;
    private Vector entries;
    private Object leftSoftLabel;
    private Object cardUpperX;
    private Object leftCommand;
    private Object rightSoftLabel;
    private Object tileImage;
    public Player[] players;
    public Player[] sounds;
    public Object playerLock;
    public Object activeSound;
    public Object menuCommand;
    public Object lock;
    public Object userObject;
    public Object currentPlayer;
    public boolean soundEnabled;
    public boolean sound;
    public int activePlayerIndex;
    public int volume;
    public int soundIndex;
    public int itemCount;
    public int lastKeyCode;
    public int mode;
    public int screenMode;
    public int option;
    public int activePriority;
    public int musicTrack;
    public int soundVolume;
    public int screenStep;
    public int selection;
    private Object keyLock;
    private Object resourceHandle;
    private Object optionsCommand;
    private Object rightCommand;
    private Object monitor;
    private Object pendingObject;
    private int[] keyFlags;
    private int[] tileColors;
    private int[] columnOffsets;
    private int[] values;
    private int[] frameKeyFlags;
    private int[] tileOffsets;
    private int[] rowOffsets;
    private int[] offsets;
    public Thread gameThread;
    public Thread thread;
    public boolean recordsLoaded;
    public boolean ready;
    private int frameCount;
    private int tickCount;
    private volatile int runState;
    private int repeatDelay;
    private int tick;
    private int index;
    private char[][] debugRows;
    private char[][] helpLines;
    private char[][] lines;
    private SpriteSheet debugFont;
    private SpriteSheet dialogScreen;
    private SpriteSheet arrowSprite;
    // The phases, the current one on top (peekPhase()). Update, paint, menu building, key mapping
    // and command routing all switch on it. Phase timers assume each update step is 50 ms.
    private int[] phaseStack;
    private int[] scoreTable;
    private int[] positions;
    private int phaseDepth;
    private int scoreValue;
    private int count;
    private boolean running;
    private boolean offlineMode;
    private boolean paused;
    // 0 running, 1 pause requested, 2 paused, 3 resume requested
    private volatile int pauseState;
    private volatile int pendingKey;
    private int total;
    private Object lockObject;
    private Object paintLock;
    private Object cardLowerX;
    private int maxCodeLength;
    private ScoreService scoreService;
    private int menuIndex;
    private int lastMenuPanel;
    private Vector secretCodes;
    private Vector effectQueue;
    private StringBuffer typedCode;
    private StringBuffer textBuffer;
    private int matchedCodeIndex;
    private int textWidth;
    private int scrollStartX;
    private int marginTop;
    private boolean inputLocked;
    private boolean textChanged;
    private boolean focused;
    private int[] stageQueue;
    private int[] lineWidths;
    private int stageQueueHead;
    private int indicatorX;
    private int queuedStageCount;
    private int lineHeight;
    private int maxIconWidth;
    private int stagesAdded;
    private int scrollOffset;
    private int maxIconHeight;
    private int progressBase;
    private int scrollLimit;
    private int layoutY;
    private boolean levelComplete;
    private boolean scrolling;
    private boolean redrawEnabled;
    private long lastFrameTime;
    private char[] playerNickname;
    private char[] titleText;
    private char[] nameBuffer;
    /**
     * Set when screen 33 is built after a successful request.
     */
    private boolean audioActive;
    private boolean titleVisible;
    private AudioManager communityClient;
    private char[] customMessage;
    private char[] statusText;
    private char[] hintText;
    private char[] scoreChars;
    private int swapDistance;
    // Result code of the last community request (-1000 to -1003 are errors).
    private int requestStatus;
    private int pendingScreen;
    private int statusColor;
    private int timerValue;
    private RankingResult rankingList;
    private SpriteSheet statusScreen;
    private SpriteSheet cardSheet;
    private int matchedCells;
    private int swapProgress;
    private int pendingScore;
    private int cursorX;
    private int delayValue;
    private int tileCount;
    private int queuedScore;
    private int cursorY;
    private int stepValue;
    private int tickCounter;
    private int language;
    private int cursorFrame;
    private int phaseValue;
    private int blinkCounter;
    private int[] sectionBounds;
    private int[] cursorPath;
    private int[] palette;
    private int[] bounds;
    private int jewelCursorRow;
    private int cursorStep;
    private int menuSelection;
    private int pressedKeys;
    private int rowValue;
    private int offsetX;
    private int scrollRow;
    private int delay;
    private int cursorDelay;
    private int menuTop;
    private int releasedKeys;
    private int columnValue;
    private int offsetY;
    private int scrollStep;
    private int cursorTimer;
    private int menuCount;
    private int indexValue;
    private int scrollX;
    private int cursorPos;
    private int step;
    private byte[] cellFlags;
    private byte[] deckData;
    private byte[] tileStates;
    private byte[] drawPile;
    private byte[] saveBackup;
    private byte[] columnRefills;
    private byte[] discardPile;
    private int clearedCellCount;
    private int drawCount;
    private int menuScroll;
    private int sizeValue;
    private int scrollY;
    private int matchCount;
    private int discardCount;
    private int countValue;
    private int scrollSpeed;
    private int frame;
    // The jewel board: 64 cells, index = row * 8 + column. -1 marks a position with no cell and -2
    // an emptied cell.
    private byte[] cellTypes;
    private byte[] boardCells;
    private byte[] deckOrder;
    private int cellStepX;
    private int animDelay;
    public int counterValue;
    // stride between adjacent cells in a row
    private int cellStepY;
    public int bonus;
    public int markerValue;
    // stride between adjacent cells in a column
    private int miniCellWidth;
    public int bonusLevel;
    private int scrollTarget;
    public int offsetValue;
    private int rowCount;
    private int miniCellHeight;
    private int minCol;
    private int textAreaWidth;
    private int minRow;
    private int drawMode;
    private int blinkTimer;
    private int maxCol;
    private int selectedColumn;
    private int maxRow;
    private int selectedRow;
    private int placeCursor;
    private int targetColumn;
    private int movesLeft;
    private int targetRow;
    private boolean movesHighlighted;
    private boolean selectionActive;
    private int animTimer;
    private int moveCount;
    private int swapCursor;
    private int vibration;
    private int selectedTile;
    private int selectedItem;
    private int repeatKey;
    private int selectedX;
    private int repeatTimer;
    private int selectedY;
    private int gameScore;
    private int selectedTargetX;
    private int shownScore;
    private int messageTimer;
    private int selectedTargetY;
    private int highScore;
    private int swapDirection;
    private int swapTile;
    private int stageNumber;
    private int swapX;
    private int lives;
    private int swapY;
    private int goldCount;
    private int swapTargetX;
    private int goldTarget;
    private int swapTargetY;
    private boolean[] gemRecordMarked;
    private boolean[] goldCells;
    private byte[] gemRecordCells;
    private byte[] cellState;
    private int gemRecordIndex;
    private Animation hintAnimation;
    private Animation animation;
    private int hintX;
    private int effectFrame;
    private int columnCount;
    private int hintY;
    private int effectX;
    private int jewelState;
    private int effectY;
    private int boardMessage;
    private int effectTimer;
    private int timeLeft;
    private int effectDuration;
    private int bonusPoints;
    private int effectKind;
    private int[] fallX;
    private int[] particleX;
    public int[] valueTable;
    public int[] layout;
    private int[] cells;
    private int[] fallY;
    private int[] particleY;
    private int[] fallSpeeds;
    private int[] particleSpeedX;
    private int[] fallTargets;
    private int[] particleSpeedY;
    private int[] refillTiles;
    private int[] particleLife;
    private int refillBase;
    private int particleCount;
    public int limitValue;
    public int moves;
    private boolean refillPending;
    private boolean particlesActive;
    public boolean enabled;
    private int originX;
    private int fadeLevel;
    public int rank;
    private int originY;
    private int fadeStep;
    private boolean cursorRepaintOnly;
    private boolean bonusPending;
    private boolean fading;
    public boolean visible;
    private int prevCursor;
    private int flashTimer;
    private boolean boardChanged;
    private boolean flashOn;
    private boolean skipSlide;
    private boolean hintShown;
    private int state;
    private int hintColumn;
    public int areaX;
    private int summaryStep;
    private int hintRow;
    public int areaY;
    private int hintTimer;
    public int areaWidth;
    private static int instanceCount;
    public int areaHeight;
    private char[][] hudTexts;
    private byte[] suitCounts;
    private byte[] saveData;
    private byte[] honorCounts;
    private byte[] optionsData;
    private int cardTotal;
    private int saveVersion;
    private byte[] cardX;
    private byte[] levelScores;
    private byte[] cardY;
    private byte[] levelStars;
    private byte[] cardFace;
    private byte[] levelUnlocked;
    private byte[] cardSuit;
    private byte[] trophies;
    private byte[] cardStates;
    private byte[] settingsData;
    private boolean allowWild;
    private boolean soundOption;
    private boolean allowSameSuit;
    private boolean vibrationOption;
    private boolean hasSlow;
    private boolean tutorialOption;
    private int initialPileCount;
    private int chapterIndex;
    private int pileCapacity;
    private int chapterCount;
    private int pileCount;
    private int pageIndex;
    private int cardsInDeck;
    private int pageCount;
    private boolean deckEmpty;
    private boolean pageTurned;
    private int nextDeckCard;
    private int mapX;
    private int focusIndex;
    private int mapY;
    private int cardCount;
    private int mapTarget;
    private SpriteSheet cardSprites;
    private SpriteSheet mapScreen;
    private SpriteSheet hudSprites;
    private SpriteSheet pauseScreen;
    private boolean musicPlaying;
    private boolean mapMoving;
    private int musicId;
    private int mapStep;
    private int rendered;
    private byte[] pileXs;
    private byte[] mapPath;
    private byte[] pileYs;
    private byte[] mapMarks;
    private short[] pileTops;
    private short[] mapPoints;
    private int pileCursor;
    private int loadStep;
    private int deckPointX;
    private int loadTotal;
    private int spriteCount;
    private int deckPointY;
    private int loadProgress;
    private int jewelMaskLow;
    private int splashTimer;
    private int jewelMaskHigh;
    private int splashIndex;
    private SpriteSheet boardSprites;
    private SpriteSheet confirmScreen;
    private SpriteSheet boldFont;
    private SpriteSheet resultScreen;
    private int effectFrameCount;
    private int resultScore;
    private int boardFrameCount;
    /**
     * scaleNum/scaleDen and scaleNumY/scaleDenY convert board units to pixels horizontally and
     * vertically.
     */
    private int scaleNum;
    private int resultBonus;
    private int scaleDen;
    private int resultTime;
    private int scaleNumY;
    private int resultRank;
    private int scaleDenY;
    private int resultStep;
    private int resultTimer;
    private String backgroundPath;
    private Image backgroundImage;
    private int bgFrameFirst;
    private int animFrame2;
    private int backgroundX;
    private int bgFrameLast;
    private int backgroundY;
    private int bgFrameMiddle;
    private int fontHeight;
    private int fontBaseline;
    private static boolean debugFlag;
    private static boolean assetsLoaded;
    private int cellUnitsX;
    private int cardWidth;
    private int cellUnitsY;
    private int cardHeight;
    private int boardLeft;
    private int cardSpacing;
    private int boardTop;
    private int cardOverlap;
    private boolean levelWon;
    private boolean cardDragging;
    private boolean noMovesLeft;
    private boolean cardFlipped;
    private int levelNumber;
    private int dragX;
    private int multiplier;
    private int dragY;
    private int baseScore;
    private int dragSourceX;
    private int comboCount;
    private int dragSourceY;
    private int bestCombo;
    private int dragColumn;
    private int comboPile;
    private int dragRow;
    private short[] historyCards;
    private short[] cardFaces;
    private int[] historyModes;
    private int[] cardPositions;
    private short[][] historyPileTops;
    private short[][] cardStacks;
    private byte[] historyPiles;
    private byte[] stackHeights;
    private byte[] historyPileCounts;
    private byte[] stackTops;
    private int[] historyComboCounts;
    private int[] stackOffsets;
    private boolean[] historyAllowWild;
    private boolean[] stackOpen;
    private boolean[] historyAllowSameSuit;
    private boolean[] stackLocked;
    private boolean[] historyHasSlow;
    private boolean[] stackMarked;
    private byte[] historyComboPiles;
    private byte[] suitOrder;
    private int[] historyMovesLeft;
    private int[] suitColors;
    private byte[] historySpawnCounts;
    private byte[] rankOrder;
    private int historyHead;
    private int deckSize;
    private int undosLeft;
    private int dealIndex;
    private int undoableMoves;
    private int dealTimer;
    private int[] historyBaseScores;
    private int[] dealFromX;
    private int[] historyMultipliers;
    private int[] dealFromY;
    private int[] moveFromX;
    private int[] dealToX;
    private int[] moveFromY;
    private int[] dealToY;
    private int[] moveToX;
    private int[] dealCards;
    private int[] moveToY;
    private int[] dealDelays;
    private int[] moveSlotKinds;
    private int[] flyX;
    private int[] moveElapsed;
    private int[] flyY;
    private int[] moveCards;
    private int[] flyTargetX;
    private int[] moveDurations;
    private int[] flyTargetY;
    private int lastPile;
    private int flyCount;
    private int playedPile;
    private int flyFrame;
    private int playedCard;
    private int flyIndex;
    private int laidOutCount;
    private int flyTimer;
    private int[] taskStates;
    private int[] jewelTypes;
    private int[] taskElapsed;
    private int[] jewelFrames;
    private int[] taskDurations;
    private int[] jewelTimers;
    private Animation turnAnimation;
    private Animation cursorAnimation;
    private Animation idleHintAnimation;
    private int idleHintCard;
    private int glowFrame;
    private boolean idleHintOn;
    private boolean glowOn;
    private char[][] headerText;
    private char[][] menuText;
    private char[][] levelText;
    private char[][] optionsText;
    private char[][] baseScoreText;
    private char[][] helpText;
    private char[][] bonusScoreText;
    private char[][] aboutText;
    private char[][] totalScoreText;
    private char[][] recordText;
    private char[][] resultText;
    private char[][] messageText;
    private char[][] pauseText;
    private char[][] multiplierText;
    private char[][] confirmText;
    private char[][] comboText;
    private char[][] gameOverText;
    private char[][] bestText;
    private char[][] trophyText;
    private int textLineCount;
    private int textIndex;
    private int listHeight;
    private int textCount;
    private Random random;
    private int[] spawnSuits;
    private int[] shuffleOrder;
    private int spawnSuitCount;
    private int shuffleIndex;
    private int pendingSpawns;
    private int shuffleCount;
    private boolean[] achievedFlags;
    private boolean[] cardUsed;
    private boolean[] earnedAchievements;
    private boolean[] cardVisible;
    public int blinkClock;
    public int viewX;
    public int dialogDuration;
    public int viewY;
    private int messageIndex;
    public int messageId;
    public int viewWidth;
    public int hintCard;
    public int viewHeight;
    private int dialogState;
    private int softkeyHeight;
    private char[][] popupTexts;
    private char[][] leftSoftkey;
    private char[][] dialogLines;
    private char[][] rightSoftkey;
    private boolean browsingTips;
    private boolean softkeysVisible;
    private int bgWidthFirst;
    private int browsedTip;
    private int clipX;
    private int bgWidthLast;
    private int innerWidth;
    private int clipY;
    private int bgWidthMiddle;
    private int innerHeight;
    private int clipWidth;
    private int dialogX;
    private int clipHeight;
    private int dialogY;
    private int frameDelay;
    private int dialogWidth;
    private int frameTime;
    private int dialogHeight;
    private int frameRate;
    private Object savedLeftSoftLabel;
    private Object stateLock;
    private Object savedRightSoftLabel;
    private int[] cornerX;
    private int[] keyQueue;
    private int[] cornerY;
    private int[] keyTimes;
    private int[] cornerBaseX;
    private int[] keyStates;
    private int[] cornerBaseY;
    private int[] keyRepeat;
    private boolean cornersOpening;
    private boolean keyRepeating;
    /**
     * Progress of the state 11 frame animation. At 0 the frame sits on the "from" corners, at 250
     * on the "to" corners.
     */
    private int cornerElapsed;
    private int keyHead;
    private int clipLeft;
    private int keyTail;
    private int clipRight;
    private int keyCode;
    private int clipTop;
    private int keyAction;
    private int clipBottom;
    private int keyRepeatTimer;
    /**
     * When set, the next paint uses a full-screen clip. paintGame clears it at the end.
     */
    private boolean fullRedraw;
    private boolean keyReleased;
    /**
     * Parallel dirty-rectangle arrays filled by addDirtyRect: dirtyXs holds x, dirtyYs holds y,
     * dirtyWidths holds width and dirtyHeights holds height. dirtyCount is the number used.
     */
    /**
     * dirtyXs, dirtyYs, dirtyWidths and dirtyHeights are parallel arrays, and only the first
     * dirtyCount entries are read when the clip is built.
     */
    private int[] dirtyXs;
    private int[] pointerX;
    public int[] results;
    private int[] dirtyYs;
    private int[] pointerY;
    private int[] dirtyWidths;
    private int[] pointerEvents;
    private int[] dirtyHeights;
    private int[] pointerTimes;
    private int dirtyCount;
    private int pointerCount;
    public int resultCount;
    private boolean hudDirty;
    private boolean pointerDown;
    private int iconWidth;
    private int pressX;
    private int iconWildW;
    private int pressY;
    private int widthLeft;
    private int releaseX;
    private int iconSameW;
    private int releaseY;
    private int maxWidthTrue;
    private int touchColumn;
    private int bottomBarHeight;
    private int touchRow;
    private int heightFire;
    private int touchTimer;
    private int heightLeft;
    private int heightRight;
    private int comboBonus;
    private int footerH;
    private int chainLength;
    private int footerIconWidth;
    private int chainBonus;
    private int footerIconHeight;
    private int timeBonus;
    private int leftSoftKeyCode;
    private int totalBonus;
    private int rightSoftKeyCode;
    private int bestChain;
    private int gamesPlayed;
    private int gamesWon;
    public int[] matchableCards;
    public int[] stats;
    public int cursor;
    public int selectedLevel;
    public int elapsedMillis;
    public int selectedChapter;
    public boolean scrollActive;
    public boolean newRecord;
    private boolean showRecord;
    private boolean undoUsed;
    private boolean disposed;
    private boolean levelFailed;
    private boolean skipNextTick;
    private boolean newHighScore;
    private boolean resumeFlag;
    private boolean trophyEarned;
    private char[][] stringTable;
    private char[][] trophyNames;
    private char[][] levelStories;
    private char[][] trophyDescriptions;
    /**
     * One-based number of the level in play. onLevelEnd leaves it at layoutCount + 1 after the last
     * level.
     */
    private int currentLevel;
    private int trophyIndex;
    // Scores of the levels played in the current run.
    private int[] runScores;
    private int[] trophyProgress;
    // Sum of runScores.
    private int runTotal;
    private int trophyCount;
    private char[][] levelScoreLines;
    private char[][] chapterNames;
    private char[][] totalScoreLines;
    private char[][] levelNames;
    private boolean[] completedLevels;
    private boolean[] chapterUnlocked;
    /**
     * Set by updateBest on every call.
     */
    private boolean scoresChanged;
    private boolean demoMode;
    /**
     * Zero-based page of the level menus; each page holds eight levels.
     */
    private int currentPage;
    private int demoTimer;
    private int layoutCount;
    private int demoStep;
    /**
     * Zero-based index of the level shown in the preview, also used to index layoutData,
     * runScores and bestScores.
     */
    private int selectedLevelIndex;
    /**
     * Raised in onLevelEnd to follow currentLevel and never lowered there.
     */
    private int bestLevel;
    private int tutorialTimer;
    private boolean levelCompleted;
    private boolean gameLoaded;
    private boolean tutorialActive;
    private boolean questStarted;
    private boolean tutorialDone;
    // Best score reached on each level.
    private int[] bestScores;
    private int[] tutorialArrows;
    private char[][] pageNames;
    private char[][] tutorialText;
    private byte[] cellPositions;
    private byte[] tutorialFlags;
    private int[] layoutData;
    private int[] arrowPositions;
    private int previewCellWidth;
    private int arrowFrame;
    private int previewCellHeight;
    private int arrowTimer;
    private boolean questMode;
    private boolean arrowVisible;
    private int blinkTicks;
    private int bannerTimer;
    private boolean blinkOn;
    private boolean bannerVisible;
    private Animation pageTurnAnimation;
    private MenuScreen outgoingScreen;
    private SpriteSheet bannerScreen;
    private int savedPos;
    private int bannerY;
    private boolean forward;
    private boolean bannerRising;
    private boolean animating;
    private boolean bannerFalling;
    private int[] highScores;
    private int[] bannerLines;
    private char[][] highScoreNames;
    private char[][] bannerText;
    private int newScoreRank;
    private int bannerColor;
    private char[][] commonTexts;
    private char[][] tipText;
    private Image emblemImage;
    private Image offscreenImage;
    private Image splashImage;
    private Image frameImage;
    /**
     * Picks text 63 or an empty item on screens 3 and 4.
     */
    private boolean showPrompt;
    private boolean offscreenValid;
    private int pendingRequest;
    private int tipIndex;
    private int returnState;
    private int tipCount;
    /**
     * Seconds shown on screen 1. loadResources(2) sets it to 10.
     */
    private int countdown;
    private int tipTimer;
    /**
     * Read by screen 37. With "IPC" it is expected to be 5 to 9.
     */
    private int selectedTopic;
    private int tipDelay;
    /**
     * Filled when screen 40 is built.
     */
    private char[][] footerLines;
    private char[][] storyText;
    private int menuHeight;
    private int storyPage;
    private int menuWidth;
    private int storyPages;
    private char[][] buttonLabels;
    private char[][] creditsText;
    private SpriteSheet smallFont;
    private SpriteSheet menuScreen;
    private SpriteSheet italicFont;
    private SpriteSheet optionsScreen;
    private SpriteSheet boldItalicFont;
    private SpriteSheet helpScreen;
    private Image panelImage;
    private Image logoImage;
    private SpriteSheet menuSprites;
    private SpriteSheet aboutScreen;
    private SpriteSheet wildCardSprites;
    private SpriteSheet levelScreen;
    private SpriteSheet headerSprites;
    private SpriteSheet trophyScreen;
    private Animation titleAnimation;
    private int titleTimer;
    private int titleFrame;
    // Soft key labels handed to createScreen.
    public Object primaryLabel;
    public Object fontData;
    public Object gameData;
    public Object payload;
    public Object renderLock;
    public Object primaryCache;
    public Object backLabel;
    public Object smallFontData;
    public Object attachment;
    public Object updateLock;
    public Object cmdStart;
    public Object secondaryCache;
    public Object owner;
    public Object selectLabel;
    public Object context;
    public Object inputLock;
    public Object yesLabel;
    public Object jewelSprites;
    public Object extra;
    public Object soundLock;
    public Object tertiaryCache;
    public Object noLabel;
    public Object reference;
    public Object loadLock;
    public Object spareCache;
    public Object exitLabel;
    public Object holder;
    public Object skipCommand;
    public Object clearLabel;
    public Object arrowSprites;
    public Object cmdMenu;
    public Object tag;
    public Object timerLock;
    public Object confirmLabel;
    public Object cmdSelect;
    public Object pauseLock;
    public Object colors;
    public Object panelSprites;
    public Object cmdNext;
    public Object nextLabel;
    public Object labelContinue;
    public Object mapSprites;
    public Object cmdSkip;
    public Object undoLabel;
    public Object trophySprites;
    public Object cmdExit;
    public Object cancelLabel;
    public Object buttonSprites;
    // Run in progress; empty when there is none.
    private char[] currentName;
    private char[] scoreDigits;
    private boolean[] savedFlags;
    private boolean[] rowCleared;
    private int marginX;
    private int clearedRows;
    private int marginY;
    private int clearTimer;
    private int listMarginX;
    private int dropTimer;
    private int buttonHeight;
    private int dropDistance;
    private int buttonGap;
    private int dropSpeed;
    private int phaseTimer;
    private int refillCount;
    private Random pictureRandom;
    private Random boardRandom;
    private int loadingPicture;
    private int randomSeed;
    private SpriteSheet borderSprites;
    private SpriteSheet gameScreen;
    private Animation selectorAnimation;
    private SpriteSheet selectorSprites;
    private SpriteSheet winScreen;
    private int returnScreen;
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
        // Row k holds the letters for key k, matching isKeyPressed(k). The first letter is typed on
        // the first press, and later presses cycle through the row.
        keyLetters = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(), "GHIghi4".toCharArray(), "JKLjkl5".toCharArray(), "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(), "TUVtuv8".toCharArray(), "WXYZwxyz9".toCharArray()};

        playerName = new char[0];
        passwordInput = new char[0];

        // This is the digit-entry limit used by appendPasswordChar: at most 10 digits, against 15
        // text characters.
        maxPasswordLength = 10;
        maxInputLength = 15;
    }

    private boolean isTextReady() {
        // True while a character is still being cycled, or once the text holds maxInputLength
        // characters.
        if ((charPending) || (playerName.length >= maxInputLength)) {
            return true;
        }
        return false;
    }

    private boolean deleteLastChar() {
        boolean deleted = false;
        if (playerName.length != 0) {
            char[] shorter = new char[playerName.length - 1];
            System.arraycopy(playerName, 0, shorter, 0, playerName.length - 1);
            playerName = shorter;

            refreshScreen();

            deleted = true;
            tapIndex = 0;
            // With activeKey cleared, the next press starts a new character. Without this,
            // pressing the previous key again would overwrite the character before the deleted
            // one.
            activeKey = -1;
        }
        return deleted;
    }

    private boolean deletePasswordChar() {
        boolean deleted = false;
        if (passwordInput.length != 0) {
            char[] shorter = new char[passwordInput.length - 1];
            System.arraycopy(passwordInput, 0, shorter, 0, passwordInput.length - 1);
            passwordInput = shorter;

            refreshScreen();

            deleted = true;
        }
        return deleted;
    }

    // Multi-tap text entry: pressing the same key again cycles through its letters;
    // after more than 1000 ms without a key the next press starts a new character.
    private void handleMultiTap(int elapsed) {
        if (isKeyPressed(15)) {
            showNameScreen();
            return;
        }

        if (isKeyPressed(16)) {
            showPasswordScreen();
            return;
        }

        if (isKeyPressed(17)) {
            deleteLastChar();
            return;
        }

        for (int k = 0; k < keyLetters.length; k++) {
            if (isKeyPressed(0 + k)) {
                if (activeKey == k) {
                    // Cycling wraps modulo the key's letter count. Key 7 has nine characters, so
                    // the tenth press returns to 'P'.
                    tapIndex = (tapIndex + 1) % keyLetters[activeKey].length;
                    // This overwrites the last character, which is only valid because activeKey is
                    // set only right after a character was appended. deleteLastChar clears
                    // activeKey for the same reason.
                    replaceLastChar(keyLetters[activeKey][tapIndex]);
                } else if (playerName.length < maxInputLength) {
                    activeKey = k;
                    tapIndex = 0;
                    charPending = true;
                    appendChar(keyLetters[k][0]);
                    refreshScreen();
                }
                // Any press restarts the idle timer, including one ignored because the text is
                // full.
                idleTime = 0;
            }
        }

        // Time is added after the key checks. A press in this frame therefore leaves the timer at
        // just that frame's elapsed time.
        idleTime += elapsed;

        // After more than 1000 ms idle the pending character is committed: the next press of the
        // same key appends rather than cycles. With no keys pressed, this block repeats every
        // second.
        if (idleTime > 1000) {
            idleTime = 0;
            activeKey = -1;
            tapIndex = 0;
            charPending = false;
            refreshScreen();
        }
    }

    private void handleDigitKeys() {
        if (isKeyPressed(15)) {
            showNameScreen();
            return;
        }

        if (isKeyPressed(16)) {
            showPasswordScreen();
            return;
        }

        if (isKeyPressed(17)) {
            deletePasswordChar();
            return;
        }

        for (int k = 0; k < digitChars.length; k++) {
            if (isKeyPressed(0 + k)) {
                appendPasswordChar(digitChars[k]);
                refreshScreen();
            }
        }
    }

    private void replaceLastChar(char ch) {
        playerName[playerName.length - 1] = ch;
        refreshScreen();
    }

    private void appendChar(char ch) {
        // Characters past the limit are dropped silently.
        if (playerName.length < maxInputLength) {
            char[] grown = new char[playerName.length + 1];
            System.arraycopy(playerName, 0, grown, 0, playerName.length);
            grown[playerName.length] = ch;
            playerName = grown;
        }
    }

    private void appendPasswordChar(char ch) {
        // Digits beyond maxPasswordLength are dropped silently. Each digit key appends directly with no
        // cycling.
        if (passwordInput.length < maxPasswordLength) {
            char[] grown = new char[passwordInput.length + 1];
            System.arraycopy(passwordInput, 0, grown, 0, passwordInput.length);
            grown[passwordInput.length] = ch;
            passwordInput = grown;
        }
    }

    private BoardCanvas(Object first, Object second) {
        this(null);
    }

    // Up to five stacked slots of eight shorts each: position, step, last start position,
    // unit, total, previous position, key set and paging flag.
    private void initScrollStack() {
        scrollLevel = -1;
        scrollStates = new short[40];
    }

    private void pushScroll(int total, int target, int divisor, int kind, boolean paging) {
        scrollLevel++;
        // The stack holds five levels. A sixth push is clamped to level 4 and overwrites the state
        // already there instead of growing.
        scrollLevel = Math.min(scrollLevel, 4);
        int base = scrollLevel * 8;
        // A divisor of 0 would divide by zero. Step and upper bound become 0 instead, so the
        // position can never move up.
        if (divisor != 0) {
            // Worked example: total 12, divisor 3 gives step 4. With target 10 the upper bound is
            // 10 - 4 = 6.
            short step = (short) (total / divisor);
            scrollStates[base + 1] = step;
            scrollStates[base + 2] = (short) (target - step);
        } else {
            scrollStates[base + 2] = 0;
            scrollStates[base + 1] = 0;
        }
        scrollStates[base + 3] = (short) divisor;
        scrollStates[base + 4] = (short) target;
        scrollStates[base + 0] = 0;
        scrollStates[base + 5] = (short) 0;
        scrollStates[base + 7] = (short) (paging ? 1 : 0);
        scrollStates[base + 6] = (short) kind;
    }

    private void popScroll() {
        scrollLevel--;
        // Once a step has been pushed the level never drops back to -1. The "no animation" answers
        // of the checks below only hold before the first push.
        scrollLevel = Math.max(scrollLevel, 0);
    }

    private void handleScrollKeys() {
        if (scrollLevel == -1) {
            return;
        }

        int base = scrollLevel * 8;
        // Kind 1 moves the position with keys 18 and 17 instead of 16 and 15.
        int kindFlag = (scrollStates[base + 6] == 1 ? 1 : 0);

        short cur = scrollStates[base + 0];
        short hi = scrollStates[base + 2];
        short prev = scrollStates[base + 5];
        short lim = scrollStates[base + 4];
        short step = scrollStates[base + 1];
        int paging = (scrollStates[base + 7] == 1 ? 1 : 0);

        if (isKeyPressed(kindFlag != 0 ? 18 : 16)) {
            prev = cur;
            if (cur < hi) {
                cur = (short) Math.min(cur + 1, hi);
            }
        } else if (isKeyPressed(kindFlag != 0 ? 17 : 15)) {
            prev = cur;
            cur = (short) Math.max(cur - 1, 0);
        } else if (paging != 0 && isKeyPressed(14)) {
            prev = cur;
            if (cur < lim - step) {
                cur = (short) Math.min(cur + step, lim - 1);
            }
        }

        scrollStates[base + 5] = prev;
        scrollStates[base + 0] = cur;
    }

    private boolean isScrollAtEnd() {
        if (scrollLevel == -1) {
            return true;
        }
        boolean done = false;
        int base = scrollLevel * 8;
        // Done once the position reaches target minus step. With target 10 and step 4, that is
        // position 6 or more.
        if (scrollStates[base + 0] >= scrollStates[base + 4] - scrollStates[base + 1]) {
            done = true;
        }
        return done;
    }

    private boolean isScrollAtTop() {
        if (scrollLevel == -1) {
            return true;
        }
        return scrollStates[scrollLevel * 8 + 0] == 0;
    }

    private void scrollPageDown() {
        // A step must have been pushed before this is called. It has no -1 guard, unlike the
        // checks above.
        int base = scrollLevel * 8;
        short cur = scrollStates[base + 0];
        int unusedIndex = 0;
        short limit = scrollStates[base + 4];
        short step = scrollStates[base + 1];
        short prev = cur;
        if (cur < limit - step) {
            cur = (short) Math.min(cur + step, limit - 1);
        }
        scrollStates[base + 5] = prev;
        scrollStates[base + 0] = cur;
    }

    private int scrollPixelOffset() {
        int base = scrollLevel * 8;
        // The scaled value is position times divisor. Position 2 with divisor 3 gives 6.
        return scrollStates[base + 0] * scrollStates[base + 3];
    }

    private int scrollPageLines() {
        return scrollStates[scrollLevel * 8 + 1];
    }

    private void setScrollLine(int value) {
        // The value is cut to a short. Anything outside -32768..32767 wraps.
        scrollStates[scrollLevel * 8 + 0] = (short) value;
    }

    private int getScrollLine() {
        int base = scrollLevel * 8;
        return scrollStates[base + 0];
    }

    private void initMenuScreen() {
        currentScreen = new MenuScreen();
        updateMenuWidth();
    }

    private void resetScreen() {
        newScreenItems = null;
        currentScreenId = 0;
        currentScreen.setType(-1);
        currentScreen.setLines(null);
        currentScreen.setLeftCommand(null, -3);
        currentScreen.setRightCommand(null, -3);
        currentScreen.setSelectedIndex(-1);
        currentScreen.setHighlight(-1);
        currentScreen.resetTimers();
    }

    private void createScreen(int id, int type, char[] text, int leftTarget, int rightTarget, Object leftLabel, Object rightLabel) {
        newScreen = new MenuScreen();
        newScreen.setType(type);
        char[][] lines = text == null ? null : wrapForPage(text, null, type);
        newScreen.setLines(lines);
        // -3 means no command. It is stored as -2 on a built screen.
        if (leftTarget != -3) {
            newScreen.setLeftCommand(leftLabel, leftTarget);
        } else {
            newScreen.setLeftCommand(null, -2);
        }
        if (rightTarget != -3) {
            newScreen.setRightCommand(rightLabel, rightTarget);
        } else {
            newScreen.setRightCommand(null, -2);
        }
        newScreen.setSelectedIndex(-1);
        newScreen.setHighlight(-1);
        newScreen.resetTimers();
        newScreen.setData(null);
    }

    private void addScreenItem(int id, int row, char[] text, char[][] args, int target) {
        // createScreen must run first, because item text is wrapped to newScreen's mode and
        // buildScreen clears newScreen.
        char[][] lines = wrapForPage(text, args, newScreen.getType());
        if (newScreenItems == null) {
            newScreenItems = new Vector(2);
        }
        // Items are stored as pairs: wrapped lines at even positions, and {row, target} right after
        // them.
        newScreenItems.addElement(lines);
        newScreenItems.addElement(new int[]{row, target});
    }

    private MenuScreen buildScreen() {
        if (newScreenItems != null) {
            // Two vector entries per item, so size / 2 items.
            newScreen.setItemCount(newScreenItems.size() / 2);
            for (int i = 0; i < newScreenItems.size(); i += 2) {
                int[] pair = (int[]) newScreenItems.elementAt(i + 1);
                newScreen.setItem(i / 2, (char[][]) newScreenItems.elementAt(i + 0), pair[0]);
                newScreen.setItemTarget(i / 2, pair[1]);
            }
            // The pair list is cleared so the next screen starts with no items.
            newScreenItems = null;
        }
        currentScreen = newScreen;
        newScreen = null;
        return currentScreen;
    }

    private synchronized void setScreen(int screenId) {
        // Both timers restart, so the new screen's timeouts count from the moment it is shown. A
        // screen built again in place (blink, countdown) keeps its timeout running.
        if (screenId != currentScreenId) {
            timeoutElapsed = 0L;
        }
        currentScreenId = screenId;
        delayElapsed = 0L;
        currentScreen = buildPhaseScreen(screenId);
        // Properties 4 and 5 hold the commands bound to keys 21 and 22 in updateScreen.
        leftSoftLabel = currentScreen.getProperty(4);
        rightSoftLabel = currentScreen.getProperty(5);
    }

    private void paintScreen(Graphics graphics) {
        drawPage(graphics, currentScreen);
    }

    private void updateScreen(int elapsed) {
        if (currentScreen.getType() != -2) {
            handleScrollKeys();
        }
        if (currentScreen.getType() == -4) {
            handleMultiTap(elapsed);
        }
        if (currentScreen.getType() == -5) {
            handleDigitKeys();
        }
        // In text and digit modes keys 15 and 16 move the entry instead, so they must not also
        // change the menu selection.
        if (currentScreen.getType() != -4 && currentScreen.getType() != -5 && isKeyPressed(16)) {
            currentScreen.selectNext();
        }
        if (currentScreen.getType() != -4 && currentScreen.getType() != -5 && isKeyPressed(15)) {
            currentScreen.selectPrevious();
        }
        if (isKeyPressed(14)) {
            activateSelectedItem();
        } else if (isKeyPressed(21)) {
            Object command;
            if ((command = leftSoftLabel) != null) {
                int result;
                // Target -2 activates the selected item, -1 hands the command to dispatchScreenCommand, and
                // any other value is the id of the next screen.
                if ((result = currentScreen.getTarget(command)) == -2 && command != null) {
                    activateSelectedItem();
                } else if (result == -1) {
                    dispatchScreenCommand(currentScreen, currentScreenId, command);
                } else {
                    setScreen(result);
                }
            }
        } else {
            Object command;
            if (isKeyPressed(22) && (command = rightSoftLabel) != null) {
                int result;
                if ((result = currentScreen.getTarget(command)) == -2 && command != null) {
                    activateSelectedItem();
                } else if (result == -1) {
                    dispatchScreenCommand(currentScreen, currentScreenId, command);
                } else {
                    setScreen(result);
                }
            }
        }

        delayElapsed += (long) elapsed;
        timeoutElapsed += (long) elapsed;

        int frameLimit;
        // Slots 5 and 6 of property 0 are per-screen timeouts in ms. A value of -1 disables them.
        if ((frameLimit = ((int[]) currentScreen.getProperty(0))[5]) != -1 && delayElapsed >= frameLimit) {
            dispatchScreenDelay(currentScreenId);
            delayElapsed = 0L;
        }

        int actionLimit;
        if ((actionLimit = ((int[]) currentScreen.getProperty(0))[6]) != -1 && timeoutElapsed >= actionLimit) {
            timeoutElapsed = 0L;
            dispatchScreenTimeout(currentScreenId);
        }
    }

    private void activateSelectedItem() {
        int index;
        // Property 3 maps each item to a screen id. -1 means the item is handled by
        // dispatchItemSelected instead of switching screens.
        if ((index = ((int[]) currentScreen.getProperty(3))[currentScreen.getSelectedIndex()]) == -1) {
            dispatchItemSelected(currentScreen, currentScreenId);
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
        // activePlayerIndex is the index of the last started player, or -1 for none. activePriority is that
        // sound's priority.
        activePlayerIndex = -1;
        this.activePriority = 0;
        // This object serves only as the lock for all player access. While it is null, the stop
        // methods do nothing.
        playerLock = new Object();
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
            InputStream stream = Assets.open(path);
            boolean loaded = loadPlayer(stream, name, index);
            // A stream that no player holds is closed here.
            if (!loaded || getPlayer(index) == null) {
                stream.close();
            }
            return loaded;
        } catch (Exception e) {
            return false;
        }
    }

    private static Player createPlayer(InputStream stream, String mimeType) {
        Player player;
        // Any stream failure, realize failure included, leaves a null player. loadPlayer stores
        // that null and still returns true, so a later getPlayer on that slot yields null.
        try {
            (player = Manager.createPlayer(stream, mimeType)).realize();
        } catch (Exception e) {
            player = null;
        }

        return player;
    }

    private void stopPlayers() {
        if (playerLock == null) {
            return;
        }
        stopActivePlayer();
    }

    // A sound still playing (Player.STARTED) is only interrupted by one of higher priority.
    private void playSound(int index, int priority) {
        synchronized (playerLock) {
            if (soundEnabled && isValidPlayerIndex(index)) {
                boolean start = true;
                if (activePlayerIndex != -1) {
                    Player player;
                    // A running sound keeps playing when the new request's priority is equal or
                    // lower, so only a strictly higher priority cuts it off.
                    if ((player = getPlayer(activePlayerIndex)).getState() == Player.STARTED && priority <= this.activePriority) {
                        start = false;
                    } else if (activePlayerIndex != index) {
                        try {
                            player.deallocate();
                        } catch (Exception e) {
                        }
                    }
                }
                if (start) {
                    try {
                        // If start throws, activePlayerIndex and activePriority keep the previous
                        // sound's values, so later priority checks still compare against that sound.
                        getPlayer(index).start();
                        activePlayerIndex = index;
                        this.activePriority = priority;
                    } catch (Exception e) {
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
        return players[index];
    }

    private void stopPlayerById(int index) {
        stopPlayerAt(index, true);
    }

    private void stopPlayerAt(int index, boolean reset) {
        synchronized (playerLock) {
            if (isValidPlayerIndex(index)) {
                Player player = getPlayer(index);
                try {
                    player.stop();
                    if (reset) {
                        // Rewinding to 0 makes the next start play from the beginning.
                        setPlayerPosition(index, 0L);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void stopActivePlayer() {
        if (playerLock != null) {
            synchronized (playerLock) {
                // Re-entering the same lock inside stopPlayerAt is allowed, because Java monitors
                // are reentrant.
                if (activePlayerIndex != -1) {
                    stopPlayerById(activePlayerIndex);
                }
            }
        } else {
            return;
        }
    }

    private long setPlayerPosition(int index, long position) {
        synchronized (playerLock) {
            // -1 is returned when the index is negative or setMediaTime fails.
            long mediaTime = -1L;
            if (isValidPlayerIndex(index)) {
                Player player = getPlayer(index);
                try {
                    mediaTime = player.setMediaTime(position);
                } catch (Exception e) {
                }
            }
            return mediaTime;
        }
    }

    private void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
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

  private static byte[] readRecord(String name)
  {
    byte[] data;
    try
    {
      // Opens without creating the store. Record 1 is the only one read, and any failure,
      // including a missing store, returns null.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try
      {
        data = store.getRecord(1);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }

  public final void showNotify()
  {
    resumeGame();
  }

  public final void hideNotify()
  {
    pausePhase();
    pauseGame();
  }

  public final void start()
  {
    startThread();
  }

  public final void pause()
  {
    pausePhase();
    pauseGame();
  }

  public final void stop()
  {
    stopGame();
  }

  private static boolean isTrialMode()
  {
    return false;
  }

  private static void openUrl(String url)
  {
    try
    {
      // If platformRequest throws, destroyApp is skipped and the app keeps running.
      Assets.getInstance().platformRequest(url);
      Assets.getInstance().destroyApp(true);
    }
    catch (Exception e) {}
  }

  private void initKeyArrays()
  {
    keyFlags = new int[23];
    frameKeyFlags = new int[23];
    keyLock = new Object();
  }

  // The 0x8000000 bit queries the live key flags instead of the frame snapshot
  // and marks a held key in the live flags.
  private boolean isKeyPressed(int key)
  {
    int live = (key & 0x8000000) != 0 ? 1 : 0;
    int index = key & 0xf7ffffff;
    int[] flags = live != 0 ? keyFlags : frameKeyFlags;
    if ((live != 0) && isKeyPressed(index)) {
      return true;
    }
    boolean held;
    // A key counts only on the first snapshot after its press, with bit 1 set and bit 4 clear. If
    // the index does not match, the index from mapAlternateKey is tried instead, keeping the live
    // bit.
    if (!(held = ((flags[index] & 1) != 0) && ((flags[index] & 4) == 0)) && ((index = mapAlternateKey(index)) != -1)) {
      held = isKeyPressed(index | key & 0x8000000);
    }
    // Setting the release bit on a live hit clears the key two snapshots later, even if no release
    // event arrives.
    if ((live != 0) && held)
      synchronized (keyLock)
      {
        keyFlags[index] |= 2;
      }

    return held;
  }

  private static int keyToIndex(int keyCode)
  {
    int index = -1;
    if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
    {
      index = keyCode - KEY_NUM0;
    }
    else
      switch (keyCode)
      {
      case -7:
        index = 22;
        break;
      case -6:
        index = 21;
        break;
      case -11:
        index = 20;
        break;
      case -8:
        index = 19;
        break;
      case -5:
        index = 14;
        break;
      case -4:
        index = 18;
        break;
      case -3:
        index = 17;
        break;
      case -2:
        index = 16;
        break;
      case -1:
        index = 15;
        break;
      case KEY_STAR:
        index = 10;
        break;
      case KEY_POUND:
        index = 11;
      }
    return index;
  }

  public final void keyPressed(int keyCode)
  {
    trackTypedChar(keyCode);
    System.currentTimeMillis();
    setKeyState(keyCode, 1);
  }

  private void setKeyState(int keyCode, int state)
  {
    int index = keyToIndex(keyCode);
    synchronized (keyLock)
    {
      if (index != -1) {
        // A press replaces the flags with 1, dropping old release and seen bits so a repeated
        // press counts again. A release only adds bit 2. Unmapped codes are ignored.
        keyFlags[index] = (state==1) ? state : state | keyFlags[index];
      }
      return;
    }
  }

  public final void keyReleased(int keyCode)
  {
    setKeyState(keyCode, 2);
  }

  /**
   * Copies the live flags into the per-frame snapshot, then ages them. Bit 1 is a press, bit 2 a
   * release, and bit 4 means an earlier snapshot already saw the key. A key pressed and released
   * within one frame holds 3, so this snapshot still reports it once. It then becomes 7, and the
   * next snapshot clears it to 0. A key still down keeps bit 4 and is not reported again.
   */
  private void snapshotKeys()
  {
    synchronized (keyLock)
    {
      System.arraycopy(keyFlags, 0, frameKeyFlags, 0, 23);
      for (int i = 0; i < 23; i++)
      {
        if (keyFlags[i] == 7)
          keyFlags[i] = 0;
        else if (keyFlags[i] != 0)
          keyFlags[i] |= 4;
      }
      return;
    }
  }

  private static String getAppVersion()
  {
    String version;
    return ((version = Assets.getInstance().getAppProperty("MIDlet-Version")) != null) ? version : "?.?.?";
  }

  private static String getAppVendor()
  {
    String vendor;
    return ((vendor = Assets.getInstance().getAppProperty("MIDlet-Vendor")) != null) ? vendor : "??";
  }

  private static String getAppName()
  {
    String name;
    return((name = Assets.getInstance().getAppProperty("MIDlet-Name")) != null) ? name : "??";
  }

  private void addSecretCode(String item)
  {
    secretCodes.addElement(item);
    maxCodeLength = Math.max(item.length(), maxCodeLength);
  }

  private void trackTypedChar(int keyCode)
  {
    if (keyCode == KEY_POUND)
     typedCode = new StringBuffer();
    if (typedCode != null)
    {
      int index;
      // Digits extend the sequence only up to the longest menu item's length. '*' and '#' are
      // always appended, and any other key discards it. Because '#' starts a new sequence, "#2005"
      // selects item 0.
      if (((typedCode.length() < maxCodeLength) && (keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == KEY_STAR) || (keyCode == KEY_POUND))
      {
       typedCode.append((char)keyCode);
        if ((index = secretCodes.indexOf(typedCode.toString())) != -1)
        {
          typedCode = null;
          // The match is acted on by the game thread in run, not in this key callback.
          matchedCodeIndex = index;
        }
      } else {
        typedCode = null;
      }
    }
  }

  public final void paint(Graphics g)
  {
    // Drawn under lockObject so it never overlaps updatePhase. Each overlay row is one pixel
    // taller than the font, with black text on a white box, and anchor 20 is TOP | LEFT.
    synchronized (lockObject)
    {
      paintPhase(g);
      if (((debugRows[0] != null) || (debugRows[2] != null)) && (debugFont != null))
      {
        g.setClip(0, 0, screenWidth, screenHeight);
        int rowHeight = debugFont.getHeight() + 1;
        for (int j = 0; j < 3; j++)
        {
          char[] text;
          if ((text = debugRows[j]) != null)
          {
            int width = debugFont.charsWidth(text, 0, text.length);
            g.setColor(16777215);
            g.fillRect(0, j * rowHeight, width, rowHeight);
            g.setColor(0);
            debugFont.drawChars(g, text, 0, text.length, 0, j * rowHeight, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }

  public final int getTimerLimit()
  {
    // Counts 50 ms per frame, so 200 frames give 10000.
    return frameCount * 50;
  }

  private void replacePhase(int phase)
  {
    int previous = phaseStack[phaseDepth];
    phaseStack[phaseDepth] = phase;
    changePhase(previous, phase);
  }

  private void pushPhase(int phase)
  {
    // changePhase receives the old top, then the new top.
    int previous = phaseStack[phaseDepth];
    phaseDepth += 1;
    phaseStack[phaseDepth] = phase;
    changePhase(previous, phase);
  }

  private int popPhase()
  {
    // Expects phaseDepth above 0.
    changePhase(phaseStack[phaseDepth], phaseStack[(phaseDepth -= 1)]);
    return phaseStack[phaseDepth];
  }

  private int peekPhase()
  {
    return phaseStack[phaseDepth];
  }

  // Appends an event to the circular queue, growing it by 10 when full.
  private void queueStage(int stageId)
  {
    levelComplete = false;
    if (queuedStageCount == 0)
    {
      stageQueue = new int[10];
      stageQueueHead = 0;
      stagesAdded = 0;
    }
    // The queue holds queuedStageCount events starting at head stageQueueHead. stagesAdded counts every event
    // added since its last reset.
    int capacity = stageQueue.length;
    if (queuedStageCount == capacity)
    {
      // When full, the events are unrolled into a larger array in queue order with the head at 0.
      // With capacity 10 and head 7, slots 7 to 9 become 0 to 2, slots 0 to 6 become 3 to 9, and
      // the new event goes to slot 10.
      int toEnd = capacity - stageQueueHead;
      int[] grown = new int[capacity + 10];
      System.arraycopy(stageQueue, stageQueueHead, grown, 0, toEnd);
      System.arraycopy(stageQueue, 0, grown, toEnd, stageQueueHead);
      stageQueue = grown;
      stageQueueHead = 0;
      capacity += 10;
    }
    stageQueue[((stageQueueHead + queuedStageCount) % capacity)] = stageId;
    queuedStageCount += 1;
    stagesAdded += 1;
  }

  // Share of the queued events already processed, in 20.12 fixed point.
  private int loadingProgress()
  {
    // -4096 means no events were added since the last reset.
    if (stagesAdded == 0) {
      return -4096;
    }
    // With 8 events added and 2 still pending this gives 6/8 = 3072. With progressBase 2048 the
    // result spans 2048 to 4096, here 2048 + 2048 * 0.75 = 3584.
    int progress = Assets.divide(stagesAdded - queuedStageCount << 12, stagesAdded << 12);
    if (progressBase == 0) {
      return progress;
    }
    if (levelComplete) {
      return progressBase;
    }
    return progressBase + Assets.multiply(4096 - progressBase, progress);
  }

  public final void run()
  {
    initScrollStack();
    lastFrameTime = System.currentTimeMillis();
    long secondStart = System.currentTimeMillis();
    int frames = 0;
    while (running)
    {
      // Items 0 and 1 toggle the overlays that paint draws: item 0 the frame counter in row 0,
      // item 1 the two memory rows. "N/A" shows until the first update.
      if (matchedCodeIndex != -1)
      {
        if (matchedCodeIndex == 0) {
          debugRows[0] = (null==debugRows[0] ? "N/A".toCharArray() : null);
        }
        else if (matchedCodeIndex == 1) {
          debugRows[2] = debugRows[1] = (debugRows[2] == null ? "N/A".toCharArray() : null);
        }
        else {
          dispatchCommand((String)secretCodes.elementAt(matchedCodeIndex));
        }
        matchedCodeIndex = -1;
      }
      snapshotKeys();
      if ((!inputLocked) && (queuedStageCount > 0))
      {
        long batchStart = System.currentTimeMillis();
        // Process queued events for at most 100 ms per frame
        do
        {
          // A false result from setupStage ends the loop after this frame. At least one event is
          // handled even when the 100 ms budget is already spent.
          if (!setupStage(stageQueue[stageQueueHead])) {
            running = false;
          }
          stageQueueHead = ((stageQueueHead + 1) % stageQueue.length);
          if (--queuedStageCount <= 0)
          {
            queuedStageCount = 0;
            // Dropping the drained queue makes queueStage allocate a fresh one.
            stageQueue = null;
            break;
          }
        } while (System.currentTimeMillis() - batchStart < 100L);
      }
      else
      {
        // stagesAdded restarts on any frame that handles no events.
        stagesAdded = 0;
      }
      synchronized (lockObject)
      {
        updatePhase();
      }
      flush();
      frames++;
      frameCount += 1;
      int firstPass;
      synchronized (this)
      {
        // Pause handshake with resumeGame. The loop sets 2 and waits on this same monitor, so a
        // notifyAll issued under the lock cannot be missed. A resume arriving before the wait
        // turns 1 into 3, and the loop then flushes and goes on without waiting.
        if (pauseState == 1)
        {
          flush();
          pauseState = 2;

          try
          {
            wait();
          }
          catch (Exception e) {}
        }
        else if (pauseState == 3)
        {
          flush();
          pauseState = 0;
        }
        firstPass = 1;
      }
      // Wait for the rest of the 50 ms frame
      while (true)
      {
        long now;
        int sleepTime = (int)(50L - ((now=System.currentTimeMillis()) - lastFrameTime));
        if (firstPass != 0)
        {
          // The first pass always sleeps at least 1 ms, even when the frame overran.
          sleepTime = Math.max(1, sleepTime);
          firstPass = 0;
        }
        if (sleepTime <= 0)
        {
          // The next frame is timed from here. Once a second, frames is shown as the frame count
          // for the past second, about 20 when each frame keeps to 50 ms; the memory rows refresh
          // every frame.
          lastFrameTime = now;
          char[][] overlay = debugRows;
          if (now - secondStart > 1000L)
          {
            secondStart = now;
            if (overlay[0] != null) {
              overlay[0] = Integer.toString(frames).toCharArray();
            }
            frames = 0;
          }
          if (overlay[2] != null)
          {
            overlay[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
            overlay[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
          }
          break;
        }
        try
        {
          Thread.sleep(sleepTime);
        }
        catch (Exception e) {}
      }
    }
    // Each save is skipped if records were never loaded.
    saveProgress(-1);
    saveSettings(-1);
    Assets.getInstance().notifyDestroyed();
  }

  private synchronized void startThread()
  {
    // Only the first call starts the thread; later calls resume it.
    if ((gameThread == null) && (running))
    {
      pauseState = 0;
      gameThread = new Thread(this);
      gameThread.start();
    } else {
      resumeGame();
    }
  }

  private synchronized void resumeGame()
  {
    // A pause the loop has not yet taken is cancelled by 3. States 0 and 2 become 0 and wake a
    // waiting loop.
    if (pauseState == 1) {
      pauseState = 3;
    } else if (pauseState != 3) {
      pauseState = 0;
      notifyAll();
    }
  }

  private synchronized void pauseGame()
  {
    // Players stop even when already paused. The state moves to 1 only while running and not yet
    // paused.
    stopPlayers();
    if ((running) && (pauseState != 2)) {
      pauseState = 1;
    }
  }

  private void stopGame()
  {
    // Clearing running before resuming lets a loop blocked in wait() wake and leave. Joining from
    // the game thread itself would never return.
    running = false;
    resumeGame();
    if (Thread.currentThread() != gameThread)
    {
      try
      {
        gameThread.join();
      }
      catch (Exception e) {}
    }
  }

  private boolean saveProgress(int paramInt)
  {
    boolean saved = false;
    // Only values up to 4 write, and every call here passes -1. Nothing is saved until a load has
    // been attempted, so stored data is not replaced before it has been read.
    if (paramInt <= 4)
    {
      if (!recordsLoaded)
        return false;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try
      {
        try
        {
          saveState(out);
          out.flush();
          saved = saveRecordStore(bytes.toByteArray(), "a");
        }
        finally
        {
          out.close();
        }
      }
      catch (Exception e) {}
    }
    return saved;
  }

  private boolean saveSettings(int paramInt)
  {
    boolean saved = false;
    if (paramInt <= 4)
    {
      if (!recordsLoaded)
        return false;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try
      {
        try
        {
          saveOptions(out);
          out.flush();
          saved = saveRecordStore(bytes.toByteArray(), "b");
        }
        finally
        {
          out.close();
        }
      }
      catch (Exception e) {}
    }
    return saved;
  }

  private void loadProgress()
  {
    byte[] data;
    if ((data = readRecord("a")) != null)
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      try
      {
        try
        {
          loadState(in);
        }
        finally
        {
          in.close();
        }
      }
      catch (Exception e) {}
    }
    // Set even when the record is missing or fails midway, which enables saving. A partial load
    // keeps whatever was read before the failure.
    recordsLoaded = true;
  }

  private void loadSettings()
  {
    byte[] data;
    if ((data = readRecord("b")) != null)
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      try
      {
        try
        {
          loadOptions(in);
        }
        finally
        {
          in.close();
        }
      }
      catch (Exception e) {}
    }
    recordsLoaded = true;
  }

  // Replaces "$n" with the n-th argument, then splits the text into lines that fit the width.
  private static char[][] wrapLines(SpriteSheet font, char[] text, int maxWidth, char[][] args)
  {
    // Substitution runs only when arguments are given: "$n" with a single digit below the argument
    // count becomes argument n, so "Score $0" with {"120"} gives "Score 120".
    if ((args != null) && (args.length > 0))
    {
      int length = text.length;
      boolean afterDollar = false;
      StringBuffer buffer = new StringBuffer();
      int copied = 0;
      for (int n = 0; n < length; n++)
      {
        char c;
        if ((c = text[n]) == '$')
        {
          afterDollar = true;
        }
        else if ((afterDollar) && (c >= '0') && (c <= '9') && (c - '0' < args.length))
        {
          // n - 1 - copied leaves out the '$' itself.
          buffer.append(text, copied, n - 1 - copied);
          char[] arg = args[(c - '0')];
          buffer.append(arg, 0, arg.length);
          copied = n + 1;
          afterDollar = false;
        }
      }
      buffer.append(text, copied, length - copied);
      char[] replaced = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), replaced, 0);
      text = replaced;
    }
    int length = text.length;
    Vector lines = new Vector(10);
    // Empty text yields one empty line.
    if (text.length == 0)
    {
      lines.addElement(text);
    }
    else
    {
      StringBuffer line = new StringBuffer();
      int lineStart = 0;
      int lastSpace = -1;
      for (int i = 0; i < length; i++)
      {
        char c;
        boolean lineEnd;
        // Newlines end a line and are not copied into it.
        if (!(lineEnd = (c = text[i]) == '\n')) {
          line.append(c);
        }
        // A line is measured at each space, newline and the last character, and must stay narrower
        // than maxWidth. On overflow the text from the last fitting space is dropped and scanning
        // restarts after that space. A word with no earlier space is cut mid-word.
        if ((c == ' ') || (i == length - 1) || (c == '\n'))
        {
          if (font.charsWidth(text, lineStart, i + 1 - lineStart) >= maxWidth)
          {
            if (lastSpace != -1)
            {
              line.delete(lastSpace - lineStart, i - lineStart + 1);
              i = lastSpace;
            }
            else
            {
              for (int count = 0; count < i - lineStart; count++) {
                if (font.charsWidth(text, lineStart, count) >= maxWidth)
                {
                  line.delete(count, i - lineStart + 1);
                  i = lineStart + count - 1;
                }
              }
            }
            lineEnd = true;
          }
          else if ((i != length - 1) && (c != '\n')) {
            lastSpace = i;
          } else {
            lineEnd = true;
          }
        }
        if (lineEnd)
        {
          char[] lineChars = new char[line.length()];
          line.getChars(0, lineChars.length, lineChars, 0);
          line = new StringBuffer();
          lines.addElement(lineChars);
          lastSpace = -1;
          lineStart = i + 1;
        }
      }
    }
    char[][] result = new char[lines.size()][];
    for (int j = 0; j < lines.size(); j++) {
      result[j] = (char[])lines.elementAt(j);
    }
    return result;
  }

  private void ensureCommunityClients()
  {
    if (communityClient == null) {
      communityClient = new AudioManager(Assets.getInstance());
      scoreService = new ScoreService(Assets.getInstance());
    }
  }

  private void resetCommunityClients()
  {
    communityClient.close();
    communityClient = new AudioManager(Assets.getInstance());
    scoreService.close();
    scoreService = new ScoreService(Assets.getInstance());
  }

  // Returns the player name, cut to 12 characters ending in "..." when shortened.
  private char[] getNickname(boolean shorten)
  {
    if (playerNickname == null) {
      playerNickname = "".toCharArray();
    }
    char[] name = playerNickname;
    if ((shorten) && (playerNickname.length > 12))
    {
      name = new char[12];
      System.arraycopy(playerNickname, 0, name, 0, 12);
      System.arraycopy("...".toCharArray(), 0, name, 9, 3);
    }
    return name;
  }

  public final void onTopScores(RankingResult ranking)
  {
    rankingList = ranking;
    setScreen(pendingRequest);
  }

  public final void onTopScoresUnavailable()
  {
    setScreen(39);
  }

  private void submitScore(int score)
  {
    // Only one request is outstanding. While one is pending, the newest score replaces any
    // earlier one in queuedScore, and onScoreMessage issues it next instead of showing its message.
    if (pendingScore != -1)
    {
      queuedScore = score;
      communityClient.submitScore(pendingScore, this);
    }
    else
    {
      pendingScore = score;
      communityClient.submitScore(score, this);
    }
  }

  public final void onScoreMessage(String message)
  {
    if (queuedScore != -1)
    {
      pendingScore = queuedScore;
      queuedScore = -1;
      communityClient.submitScore(pendingScore, this);
    }
    else
    {
      pendingScore = -1;
      customMessage = null;
      if (message != null) {
        customMessage = message.toCharArray();
      } else {
        customMessage = null;
      }
      setScreen(58);
    }
  }

  public final void onScoreRefused()
  {
    setScreen(57);
  }

  public final void onRegistered(String nickname)
  {
    playerNickname = nickname.toCharArray();
    saveSettings(-1);
    saveProgress(-1);
    setScreen(29);
  }

  public final void onRegisterStatus(int code)
  {
    if (code == -40) {
      setScreen(30);
      return;
    }
    setScreen(34);
    audioActive = true;
  }

  public final void onTopicChosen()
  {
    setScreen(37);
  }

  public final void onNoSuchTopic()
  {
    setScreen(38);
  }

  public final void onAlreadyInTopic()
  {
    setScreen(42);
  }

  public final void showQuit()
  {
    setScreen(43);
  }

  public final void onNewAccount()
  {
    playerNickname = playerName;
    saveSettings(-1);
    saveProgress(-1);
    setScreen(35);
    audioActive = false;
  }

  public final void onLoginStatus(int status)
  {
    requestStatus = status;
    setScreen(33);
  }

  // Wait-screen timeouts: each request ends as the client ends it when no answer comes.
  // pendingRequest 0: a score submission; no text shows the default text 190 (screen 58).
  private void onSubmitFinished()
  {
    onScoreMessage(null);
  }

  // pendingRequest 3: a login; -1000 = the server could not be reached (screen 33).
  private void onLoginFinished()
  {
    onLoginStatus(-1000);
  }

  // pendingRequest 29: the automatic registration; -1 (no answer) goes to screen 34, like Cancel.
  private void onRegisterResult(int code)
  {
    onRegisterStatus(code);
  }

  // pendingRequest 31/32: the login with name (and CNG password). -1 (no answer) is shown as
  // -1000, since screen 33 counts every other status as success.
  private void onAccountResult(int status)
  {
    onLoginStatus(status == -1 ? -1000 : status);
  }

  // pendingRequest 36: choosing a ranking topic; no answer shows screen 38.
  private void onTopicChoiceFinished()
  {
    onNoSuchTopic();
  }

  // pendingRequest 56: the score submission offered by screen 56 after a level.
  private void onLevelSubmitFinished()
  {
    onScoreMessage(null);
  }

  private boolean isOperatorCommunity()
  {
    return (Assets.getInstance().getAppProperty("OPERATORCOMMUNITY") != null) && (!isUnityDemo());
  }

  private static boolean isUnityDemo()
  {
    return Assets.getInstance().getAppProperty("UNITYDEMOMODE") != null;
  }

  private static String getOperatorCommunityName()
  {
    return Assets.getInstance().getAppProperty("OPERATORCOMMUNITY");
  }

  private void initGame()
  {
    // Ten slots allow nine pushes above the base entry 0.
    phaseStack = new int[10];
    phaseDepth = 0;
    pauseState = 0;
    lockObject = new Object();
    maxCodeLength = 0;
    secretCodes = new Vector();
    matchedCodeIndex = -1;
    inputLocked = false;
    debugRows = new char[3][];
    initKeyArrays();
    // maxCodeLength ends as 5, the longest item's length, which caps typed sequences.
    addSecretCode("#2005");
    addSecretCode("#2006");
    running = true;
  }

  private void initWithArgs(Object paramObject1, Object paramObject2)
  {
    initGame();
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5)
  {
    this(null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6)
  {
    // Reached from the eight-argument constructor; goes on to the eleven-argument one, so the
    // public constructor runs readSize() and initGame().
    this(null, null, null, null, null, null, null, null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6, Object paramObject7)
  {
    this(null, null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6, Object paramObject7, Object paramObject8, Object paramObject9)
  {
    this(null, null, null, null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6, Object paramObject7, Object paramObject8, Object paramObject9, Object paramObject10,
      Object paramObject11)
  {
    this(null, null, null, null, null, null, null, null, null);
    // The arguments are ignored; initWithArgs only calls initGame.
    initWithArgs(this, paramObject3);
  }

  private char[][] loadStrings(int section)
  {
    // Each resource path in the list is 9 characters long
    String path = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8";
    // Language -1 falls back to the first path; other values must be 0 to 4. Language 2 starts at
    // offset 18.
    int lang = language == -1 ? 0 : language;
    int offset = lang * 9;
    path = path.substring(offset, offset + 9);
    return readStringTable(path, section);
  }

  private char[] stringAt(int id, char[][] table, int section)
  {
    char[] text;
    // Absolute string numbers are made relative to the start of the given section in sectionBounds,
    // which holds the table read last. Empty strings become the "!MTF!" marker.
    if ((text = table[(id - sectionBounds[(section * 2)])]).length == 0) {
      text = "!MTF!".toCharArray();
    }
    return text;
  }

  // The table starts with a count of (start, end) index pairs, followed by the strings;
  // only the strings of the requested section are kept.
  private char[][] readStringTable(String path, int section)
  {
    char[][] strings = null;
    try
    {
      DataInputStream in = Assets.openStream(path);
      try
      {
        sectionBounds = new int[in.readShort() * 2];
        for (int j = 0; j < sectionBounds.length; j++) {
          sectionBounds[j] = in.readInt();
        }
        int first = sectionBounds[(section * 2)];
        int end = sectionBounds[(section * 2 + 1)];
        // Holds strings first to end - 1 only. Slots not reached before a read failure stay null, and a
        // failure before this point returns null.
        strings = new char[end - first][];

        int count = 0;
        int index = 0;
        String text;
        // The loop ends when reading past the end of the stream throws
        while ((text = in.readUTF()) != null)
        {
          if ((index >= first) && (index < end))
          {
            strings[count] = text.toCharArray();
            count++;
          }
          index++;
        }
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e) {}
    return strings;
  }

    /**
     * Panel ids with no case return currentScreen unchanged.
     */
    private MenuScreen buildPauseMenuScreen(int panel) {
        MenuScreen result = currentScreen;

        switch (panel) {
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
                result = buildHelpScreen(panel, 47);
                break;

            case 44:
                createScreen(44, -2, stringAt(16, buttonLabels, 0), -2, -3, selectLabel, backLabel);
                addScreenItem(44, 0, stringAt(11, buttonLabels, 0), null, -1);
                // The item at position 1 is left out when state is 8.
                if (state != 8) {
                    addScreenItem(44, 1, stringAt(12, buttonLabels, 0), null, 45);
                }
                addScreenItem(44, 2, soundEnabled ? stringAt(47, buttonLabels, 0) : stringAt(48, buttonLabels, 0), null, -1);
                addScreenItem(44, 3, stringAt(43, buttonLabels, 0), null, 47);
                addScreenItem(44, 4, stringAt(15, buttonLabels, 0), null, 46);
                result = buildScreen();
                break;

            case 45:
                createScreen(45, -3, null, -1, 44, yesLabel, noLabel);
                addScreenItem(45, 0, stringAt(182, hudTexts, 3), null, -1);
                result = buildScreen();
                break;

            case 46:
                int labelId = boardChanged ? 14 : 13;
                createScreen(46, -3, null, -1, 44, yesLabel, noLabel);
                addScreenItem(46, 0, stringAt(labelId, buttonLabels, 0), null, -1);
                result = buildScreen();
                break;

            case 47:
                result = buildHelpScreen(panel, 44);
                break;
        }

        return result;
    }

    private void resetGame() {
        resetScreen();
    }

    private void onPauseItemSelected(MenuScreen screen, int action) {
        int selected = screen.getSelectedId();

        switch (action) {
            case 44:
                if (selected == 0) {
                    popPhase();
                } else if (selected == 2) {
                    setSoundEnabled(!soundEnabled);
                    saveSettings(-1);
                    // The sound plays only when soundEnabled is true after the toggle.
                    if (soundEnabled) {
                        playSound(0, 0);
                    }
                    // Screen 44 is rebuilt so the sound label shows the new setting. The saved
                    // focus index keeps the highlight on the same item.
                    int saved = currentScreen.getSelectedIndex();
                    setScreen(44);
                    currentScreen.setSelectedIndex(saved);
                }
                break;

            case 9:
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
            case 22:
                // While an animation is still running, a press only finishes the current step and
                // does not change screen.
                if (!isScrollAtEnd()) {
                    scrollPageDown();
                    return;
                }
                setScreen(screen.getTarget(backLabel));
                break;
        }
    }

    private void onPauseCommand(int action, Object target) {
        switch (action) {
            case 45:
                // Any target other than yesLabel backs out to menu 44; only yesLabel
                // confirms.
                if (target != yesLabel) {
                    setScreen(44);
                } else {
                    resetScreen();
                    popScroll();
                    popPhase();
                    restartLevel();
                }
                break;

            case 46:
                if (target != yesLabel) {
                    setScreen(44);
                } else {
                    resetScreen();
                    popScroll();
                    popPhase();
                    replacePhase(4);
                }
                break;
        }
    }

    /**
     * All eight arguments are ignored; construction goes to the six-argument constructor with
     * nulls.
     */
    private BoardCanvas(Object first, Object second, Object third, Object fourth,
                        Object fifth, Object sixth, Object seventh, Object eighth) {
        this(null, null, null, null, null, null);
    }

    private void initLayout() {
        // Two is added to the value read from the sheet, so a value of 30 gives a stride of 32.
        cellStepX = SpriteSheet.frameData[cardSprites.getOffsets()[0] + 270 + 3] + 2;
        cellStepY = SpriteSheet.frameData[cardSprites.getOffsets()[0] + 270 + 4] + 2;

        miniCellWidth = SpriteSheet.frameData[cardSprites.getOffsets()[2] + 1358 + 2];
        miniCellHeight = SpriteSheet.frameData[cardSprites.getOffsets()[2] + 1358 + 3];
        cellFlags = new byte[64];
        hintAnimation = new Animation(cardSprites, 1, true);
        // Centres the board. With screenWidth 240 and getBoardFrameWidth() 200, originX is 20, and originY
        // is then raised by 18.
        originX = screenWidth / 2 - getBoardFrameWidth() / 2;
        originY = screenHeight / 2 - getBoardFrameHeight() / 2 - 18;
    }

    /**
     * Drops every board array and the animator. initLayout and startLevel must both run again
     * before the board is used.
     */
    private void releaseBuffers() {

        gemRecordCells = null;

        gemRecordMarked = null;

        columnRefills = null;

        hintAnimation = null;

        tileStates = null;

        cellFlags = null;

        cellTypes = null;

        cellFlags = null;

        fallX = null;

        fallY = null;

        fallSpeeds = null;

        fallTargets = null;

        refillTiles = null;
    }

    /**
     * onStateChange runs before selectedTile is cleared, so it still sees the previous selection.
     */
    private void resetCursor() {
        swapCursor = placeCursor;
        onStateChange(0, -1);
        selectedTile = -1;
    }

    private void startLevel() {
        cellTypes = new byte[64];

        tileStates = new byte[64];

        loadBitmask(jewelMaskLow, jewelMaskHigh);

        placeCursor = 0;

        findEmptyFromCursor();

        // Clear cell state array
        for (int i = 0; i < 64; i++) {
            // cellFlags is allocated in initLayout and only cleared here, so initLayout must have
            // run since the last releaseBuffers.
            cellFlags[i] = 0;
        }

        columnRefills = new byte[8];

        for (int i = 0; i < columnRefills.length; i++) {
            columnRefills[i] = 0;
        }

        movesHighlighted = false;

        gemRecordCells = new byte[64];

        gemRecordMarked = new boolean[64];

        wrapIndex(0);

        clearedCellCount = 0;
        matchCount = 0;
        jewelCursorRow = 0;

        // Counted after loadBitmask and wrapIndex, so cells they set to -2 are included.
        for (int i = 0; i < cellTypes.length; i++) {
            if (cellTypes[i] == -2) {
                clearedCellCount++;
            }
        }

        computeBounds();

        boardMessage = -2;
        bonusPoints = 0;

        // screenWidth and screenHeight must be non-zero here, or the modulo throws
        // ArithmeticException.
        hintX = Math.abs(random.nextInt()) % screenWidth;
        hintY = Math.abs(random.nextInt()) % screenHeight;

        hintAnimation.reset(0);

        cursorRepaintOnly = false;
        boardChanged = false;
    }

    /**
     * One step of the board state machine, chosen by jewelState. elapsed is passed to slideTiles,
     * updateFalling and tickTimer, and is also subtracted from animTimer.
     */
    private void updateJewelBoard(int elapsed) {
        int currentState = jewelState;

        // Without levelWon, only key 10 is handled and the state machine does not run.
        if (!levelWon) {
            if (isKeyPressed(10)) {
                fullRedraw = true;
                popState();
            }
            return;
        }

        // Checked on every step, before the state switch.
        if (!isCleared() || movesLeft <= 0) {
            achievedFlags[29] = true;
            achievedFlags[30] = true;
        }

        switch (currentState) {
            case 0:  // Cursor selection
                if (isCleared()) {
                    boardMessage = 1;
                    onStateChange(7, 0);
                    playSound(2, 1);
                } else if (movesLeft <= 0) {
                    boardMessage = 3;
                    onStateChange(7, 0);
                    playSound(3, 1);
                } else {
                    boardMessage = -2;
                    cursorRepaintOnly = true;

                    if (isKeyPressed(16)) {
                        int start = swapCursor - 8;
                        boolean found = false;

                        // Wraps from row 0 to row 7 and skips -1 cells. At the latest the search
                        // stops back at the starting column cell, and it loops forever if every
                        // cell in the column is -1.
                        while (!found) {
                            if (start < 0) {
                                start += cellTypes.length;
                            }

                            if (cellTypes[start] != -1) {
                                found = true;
                            } else {
                                start -= 8;
                            }
                        }

                        prevCursor = swapCursor;
                        swapCursor = start;
                    } else if (isKeyPressed(15)) {
                        int start = swapCursor + 8;
                        boolean found = false;

                        while (!found) {
                            if (start >= cellTypes.length) {
                                start -= cellTypes.length;
                            }

                            if (cellTypes[start] != -1) {
                                found = true;
                            } else {
                                start += 8;
                            }
                        }

                        prevCursor = swapCursor;
                        swapCursor = start;
                    } else if (isKeyPressed(17)) {
                        int start = swapCursor;
                        boolean found = false;

                        while (!found) {
                            // Column 0 wraps to column 7 of the same row. For mscleft = 16, start
                            // becomes 24 and cell 23 is tested.
                            if (start % 8 == 0) {
                                start += 8;
                            }

                            if (cellTypes[start - 1] != -1) {
                                found = true;
                            } else {
                                start--;
                            }
                        }

                        prevCursor = swapCursor;
                        swapCursor = start - 1;
                    } else if (isKeyPressed(18)) {
                        int start = swapCursor + 1;
                        boolean found = false;

                        while (!found) {
                            // Moving right from column 7 wraps to column 0 of the same row. For
                            // mscleft = 23, start becomes 24 and then 16.
                            if (start % 8 == 0) {
                                start -= 8;
                            }

                            if (cellTypes[start] != -1) {
                                found = true;
                            } else {
                                start++;
                            }
                        }

                        prevCursor = swapCursor;
                        swapCursor = start;
                    } else if (isKeyPressed(14)) {
                        if (cellTypes[swapCursor] != -2) {
                            swapDirection = 0;
                            onStateChange(1, 0);
                            cursorRepaintOnly = false;
                        }
                    }
                }
                break;

            case 1: // Jewel selected for swap
                if (isKeyPressed(16)) {
                    int newIndex = swapCursor - 8;
                    // Only a neighbour that is neither -1 nor -2 can be swapped with. Otherwise
                    // the press is ignored and the state stays 1.
                    if (newIndex >= 0 && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        swapTile = newIndex;
                        swapCursor = newIndex;
                        swapX = cellPixelX(swapTile);
                        swapY = cellPixelY(swapTile);
                        selectedTargetX = cellPixelX(swapTile);
                        selectedTargetY = cellPixelY(swapTile);
                        swapTargetX = cellPixelX(selectedTile);
                        swapTargetY = cellPixelY(selectedTile);
                        // 2 marks a vertical swap; the left and right branches set 1.
                        swapDirection = 2;

                        onStateChange(3, 1);
                        cursorRepaintOnly = false;
                    }
                } else if (isKeyPressed(15)) {
                    int newIndex = swapCursor + 8;
                    if (newIndex < cellTypes.length && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        swapTile = newIndex;
                        swapCursor = newIndex;
                        swapX = cellPixelX(swapTile);
                        swapY = cellPixelY(swapTile);
                        selectedTargetX = cellPixelX(swapTile);
                        selectedTargetY = cellPixelY(swapTile);
                        swapTargetX = cellPixelX(selectedTile);
                        swapTargetY = cellPixelY(selectedTile);
                        swapDirection = 2;

                        onStateChange(3, 1);
                        cursorRepaintOnly = false;
                    }
                } else if (isKeyPressed(17) && colOf(swapCursor) > 0) {
                    int newIndex = swapCursor - 1;
                    if (newIndex >= 0 && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        swapTile = newIndex;
                        swapCursor = newIndex;
                        swapX = cellPixelX(swapTile);
                        swapY = cellPixelY(swapTile);
                        selectedTargetX = cellPixelX(swapTile);
                        selectedTargetY = cellPixelY(swapTile);
                        swapTargetX = cellPixelX(selectedTile);
                        swapTargetY = cellPixelY(selectedTile);
                        swapDirection = 1;

                        onStateChange(3, 1);
                        cursorRepaintOnly = false;
                    }
                } else if (isKeyPressed(18) && colOf(swapCursor) < 7) {
                    int newIndex = swapCursor + 1;
                    if (newIndex < cellTypes.length && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        swapTile = newIndex;
                        swapCursor = newIndex;
                        swapX = cellPixelX(swapTile);
                        swapY = cellPixelY(swapTile);
                        selectedTargetX = cellPixelX(swapTile);
                        selectedTargetY = cellPixelY(swapTile);
                        swapTargetX = cellPixelX(selectedTile);
                        swapTargetY = cellPixelY(selectedTile);
                        swapDirection = 1;

                        onStateChange(3, 1);
                        cursorRepaintOnly = false;
                    }
                } else if (isKeyPressed(14)) {
                    onStateChange(0, 1);
                }
                break;

            case 2:
                if (isKeyPressed(10)) {
                    popState();
                }
                break;

            case 3:
                if (slideTiles(elapsed, skipSlide)) {
                    movesLeft--;
                    // Returning here also skips the animTimer update at the end of the method for
                    // this step.
                    if (checkMatches(false) && !earnedAchievements[31]) {
                        achievedFlags[31] = true;
                        skipSlide = true;
                        return;
                    }
                    if (checkMatches(true)) {
                        onStateChange(4, 3);
                        hintAnimation.start(1, 0, 0, true);
                    } else {
                        onStateChange(0, 3);
                    }
                }
                break;

            case 4:
                if (hintAnimation.finished) {
                    skipSlide = false;
                    collapseColumns();
                    onStateChange(5, 4);
                } else {
                    hintAnimation.update();
                }
                break;

            case 5:
                if (!updateFalling(elapsed)) {
                    markSettledMatches();
                    onStateChange(0, 5);
                }
                break;

            case 6:
                // The comparison is strictly greater, so a total equal to
                // runScores[selectedLevelIndex] leaves newRecord false.
                if (baseScore + bonusPoints > runScores[selectedLevelIndex]) {
                    newRecord = true;
                } else {
                    newRecord = false;
                }

                updateBest(levelNumber, baseScore + bonusPoints, true);

                System.arraycopy(earnedAchievements, 0, savedFlags, 0, 32);

                // Levels below 24 always reach onLevelEnd. From 24 on, they reach it only when
                // jewelCursorRow equals matchCount or the board is cleared.
                if (levelNumber < 24) {
                    onLevelEnd(levelNumber);
                } else if (jewelCursorRow == matchCount || isCleared()) {
                    onLevelEnd(levelNumber);
                }

                if (isCleared()) {
                    completedLevels[selectedLevelIndex] = true;
                }

                boardChanged = true;

                popState();
                break;

            case 7:
                // Each present cell with cellFlags 2 adds 50, so four such cells give 200. The
                // total is recomputed each time, not added to.
                if (isKeyPressed(14) || tickTimer(elapsed) || isKeyPressed(leftSoftKeyCode)) {
                    bonusPoints = 0;
                    for (int i = 0; i < cellTypes.length; i++) {
                        if (cellTypes[i] != -1 && cellTypes[i] != -2 && cellFlags[i] == 2) {
                            bonusPoints += 50;
                        }
                    }
                    onStateChange(6, 7);
                }
                break;

            default:
                break;
        }

        // movesHighlighted is true only on a step where the remaining timer is a positive multiple of 100.
        // That depends on the step sizes landing exactly on those values.
        animTimer -= elapsed;
        if (animTimer > 0) {
            if (animTimer % 100 == 0) {
                movesHighlighted = true;
            } else {
                movesHighlighted = false;
            }
        } else {
            movesHighlighted = false;
        }
    }

    private boolean markSettledMatches() {
        boolean findnext = false;
        for (int i = 0; i < cellTypes.length; i++) {
            // Each flagged cell is handled once, because its flag is reset to 0 after both
            // updates. The method always returns false.
            if (tileStates[i] == 5) {
                updateMatches(7, rowOf(i));
                updateMatches(colOf(i), 7);
                tileStates[i] = 0;
            }
        }
        return findnext;
    }

    /**
     * Turns cells flagged 3 into cleared cells and marks the later cells in each column as falling
     * (flag 4). It then fills the drop arrays with one position, limit and type per moving piece,
     * existing cells first. When nothing is flagged 3 it returns false and leaves the arrays
     * untouched.
     */
    private boolean collapseColumns() {
        boolean found = false;
        int j;
        int k;

        // Clear matched cells and mark the cells below them as falling
        for (int i = 0; i < tileStates.length; i++) {
            if (tileStates[i] == 3) {
                found = true;
                columnRefills[colOf(i)]++;
                // A cleared cell gets flag -1 and type -2 in the same pass, and its column counter
                // grows by one per removed cell.
                tileStates[i] = -1;
                cellTypes[i] = -2;
                // j is the number of rows after row i / 8. For i = 19 (row 2) it is 5, so the loop
                // reaches rows 3 to 7 and i + (k + 1) * 8 never passes 63.
                j = 8 - (i / 8 + 1);
                k = 0;
                while (k < j) {
                    if (tileStates[i + (k + 1) * 8] != 3) {
                        if (tileStates[i + (k + 1) * 8] != -2) {
                            if (tileStates[i + (k + 1) * 8] != -1) {
                                tileStates[i + (k + 1) * 8] = 4;
                            }
                        }
                    }
                    k++;
                }
            }
        }
        int count;

        count = 0;
        for (int i = 0; i < tileStates.length; i++) {
            if (tileStates[i] == 4) {
                count++;
            }
        }
        for (int i = 0; i < columnRefills.length; i++) {
            count += columnRefills[i];
        }
        if (found) {
            // One slot for each piece that will move: every cell flagged 4 plus one new piece per
            // cleared cell. For example, 3 flagged cells and 2 cleared cells give 5 slots.
            fallX = new int[count];
            fallY = new int[count];
            fallTargets = new int[count];
            fallSpeeds = new int[count];
            refillTiles = new int[count];
            refillPending = true;
            int idx = -1;
            int dropCount;
            for (int i = 0; i < cellTypes.length; i++) {
                if (cellTypes[i] != -1 && tileStates[i] == 4) {
                    dropCount = columnRefills[colOf(i)];
                    int offset = 0, passed = 0;
                    // Skip holes while counting the cells this piece falls past
                    while (passed < dropCount) {
                        if (cellTypes[i - (offset + 1) * 8] != -1) {
                            passed++;
                            offset++;
                        } else {
                            offset++;
                        }
                    }
                    fallY[++idx] = Assets.toFixed(cellPixelY(i));
                    fallX[idx] = Assets.toFixed(cellPixelX(i));
                    fallSpeeds[idx] = Assets.toFixed(0);
                    refillTiles[idx] = cellTypes[i];
                    fallTargets[idx] = Assets.toFixed(cellPixelY(i - offset * 8));
                }
            }
            // refillBase is the index of the last slot used by existing cells, or -1 when none
            // moved. It is not a count.
            refillBase = idx;
            int startPos;
            for (int i = 0; i < columnRefills.length; i++) {
                if (columnRefills[i] > 0) {
                    // New pieces start just past the last cell of the column
                    startPos = 0;
                    for (int row = 7; row >= 0; row--) {
                        if (cellTypes[row * 8 + i] != -1) {
                            // New pieces stack from one row past the last non-hole cell, one row
                            // further for each extra piece.
                            startPos = (row + 1) * 8 + i;
                            break;
                        }
                    }
                    // k keeps the last slot filled before this column's new pieces, so the landing
                    // loop below writes their limits into those same slots.
                    k = idx;
                    for (int piece = 0; piece < columnRefills[i]; piece++) {
                        idx++;
                        fallY[idx] = Assets.toFixed(cellPixelY(startPos + piece * 8));
                        fallX[idx] = Assets.toFixed(cellPixelX(i));
                        fallSpeeds[idx] = Assets.toFixed(0);
                        refillTiles[idx] = (byte) randomSpawnSuit();
                    }
                    j = -1;
                    int pending = 0;
                    int j4;
                    for (j4 = 0; j4 < 8; j4++) {
                        // Counts the cells in this column that stay on the board (flags 4, 0 and
                        // 5).
                        if (tileStates[j4 * 8 + i] == 4 || tileStates[j4 * 8 + i] == 0 || tileStates[j4 * 8 + i] == 5) {
                            pending++;
                        }
                    }
                    // Find the first cell the new pieces land on
                    if (pending <= 0) {
                        for (j4 = 0; j4 < 8; j4++) {
                            if (cellTypes[j4 * 8 + i] != -1) {
                                j = j4 * 8 + i;
                                break;
                            }
                        }
                    } else {
                        j4 = 0;
                        // Each pass finds the next non-hole cell from j4 on and leaves j4 one past
                        // it, so j ends on the pending-th non-hole cell. The added 8 then moves
                        // one row past that cell.
                        while (pending > 0) {
                            for (int row = j4; row < 8; row++) {
                                if (cellTypes[row * 8 + i] != -1) {
                                    j = row * 8 + i;
                                    j4++;
                                    pending--;
                                    break;
                                }
                                j4++;
                            }
                        }
                        j += 8;
                    }
                    idx = k;
                    for (j4 = 0; j4 < columnRefills[i]; j4++) {
                        boolean done = false;
                        // Skips holes up to the next non-hole cell, and each new piece takes the
                        // next such cell as its limit. The loop runs past index 63 if the column
                        // has too few of them.
                        while (!done) {
                            if (cellTypes[j] != -1) {
                                idx++;
                                fallTargets[idx] = Assets.toFixed(cellPixelY(j));
                                done = true;
                                j += 8;
                            } else {
                                j += 8;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

// ------------------------------------------------------------------------
// ------------------------------------------------------------------------
    private void paintJewelBoard( final Graphics g )
// ------------------------------------------------------------------------
    {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // Frame metrics take 7 shorts per frame after the table offset; +2 is width and +3 is
        // height. Frame 211 (the matched tile) sets the cell size for the whole grid.
        final short cellW = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 211 * 7 + 0 + 2 ];
        final short cellH = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 211 * 7 + 0 + 3 ];
        // Eight cells share 1-pixel borders, e.g. cellW 15 gives (15+1)*8+1 = 129 pixels, centred
        // by gridX: (176-129+1)/2 = 24 on a 176-wide screen.
        final int slotW = ( cellW + 1 ) * 8 + 1;
        final int slotH = ( cellH + 1 ) * 8 + 1;
        final int gridX = ( screenWidth - slotW + 1 ) / 2;
        final int gridY = ( screenHeight - slotH + 1 ) / 2;

        int row;
        int col;
        int y;
        int x;
        int gemFrame;

        if ( cursorRepaintOnly )
        {
            // Clip to the marker frame (183) at the centre of cell prevCursor, the same position
            // formula used for drawing the marker below, so only that area is repainted. The y set
            // here is overwritten by the grid loops.
            g.setClip( gridX + ( 1 + cellW ) * colOf( prevCursor ) + ( cellW + 1 ) / 2, ( y=screenHeight - gridY - ( cellH + 1 ) - 18 ) - ( 1 + cellH ) * rowOf( prevCursor ) + cellH / 2, SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 183 * 7 + 0 + 2 ], SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 183 * 7 + 0 + 3 ] );
        }

        drawBackground( g );

        {
            final StringBuffer sb;

            ( sb = new StringBuffer() ).append( stringAt( 170, hudTexts, 3 ) );

            sb.append( ' ' );
            sb.append( movesLeft );

            final char[] cs = sb.toString().toCharArray();

            final int w = smallFont.charsWidth( cs, 0, cs.length );

            int color = 0xf3ce88;

            if ( movesHighlighted )
                color = 0xfefed0;

            menuSprites.drawFrame( g, 21, 21, originX, originY );

            final int bx = ( screenWidth - w ) / 2 - 5;
            // The cell-count label sits 18 pixels above the screen centre, matching the upward
            // shift of the grid.
            final int by = ( screenHeight - getBoardFrameHeight() ) / 2 - 18 - 1;
            final int bw = w + 10;
            final int bh = smallFont.getHeight() + 2;

            g.setColor( color );
            g.fillRect( bx, by, bw, bh );

            g.setColor( 0x50322a );
            g.drawRect( bx - 1, by - 1, bw + 1, bh + 1 );

            smallFont.drawChars( g, cs, 0, cs.length, ( screenWidth - w ) / 2, ( screenHeight - getBoardFrameHeight() ) / 2 - 18, Graphics.TOP | Graphics.LEFT );
        }

        // Row 0 is drawn at the bottom and rows go upward. All tiles are painted before any gem so
        // that gems are drawn over every outline.
        for ( row = 0, y = screenHeight - gridY - ( cellH + 1 ) - 18; row < 8; row++ )
        {
            for ( col = 0, x = gridX; col < 8; col++ )
            {
                // With cursorRepaintOnly set, only the marker's cell and the three cells its frame can spill
                // into (right, below, below-right) are repainted. Cells outside the board (-1)
                // never get a tile.
                if ( ( !cursorRepaintOnly || row * 8 + col == prevCursor || row * 8 + col == prevCursor + 1 || row * 8 + col == prevCursor - 8 || row * 8 + col == prevCursor - 8 + 1 ) && cellTypes[ row * 8 + col ] != -1 )
                {
                    switch ( cellFlags[ row * 8 + col ] )
                    {
                        case 2:
                            cardSprites.drawFrame( g, 211, 211, x + 1, y + 1 );
                            break;

                        default:
                            cardSprites.drawFrame( g, 213, 213, x + 1, y + 1 );
                            break;
                    }

                    g.setColor( 0 );
                    g.drawRect( x, y, cellW + 1, cellH + 1 );
                }

                // Stepping one pixel less than cellStepX makes neighbouring outlines share a
                // pixel.
                x += cellStepX - 1;
            }

            y -= cellStepY - 1;
        }

        for ( row = 0, y = screenHeight - gridY - ( cellH + 1 ) - 18; row < 8; row++ )
        {
            for ( col = 0, x = gridX; col < 8; col++ )
            {
                // Empty (-2), off-board (-1) and unset (tileStates -1) cells draw no gem. Cells
                // flagged 1 or 2 are skipped here and handled by the else branch.
                if ( !cursorRepaintOnly || row * 8 + col == prevCursor || row * 8 + col == prevCursor + 1 || row * 8 + col == prevCursor - 8 || row * 8 + col == prevCursor - 8 + 1 )
                if ( cellTypes[ row * 8 + col ] != -2 && cellTypes[ row * 8 + col ] != -1 && tileStates[ row * 8 + col ] != -1 && ( tileStates[ row * 8 + col ] != 1 && tileStates[ row * 8 + col ] != 2 ) )
                {
                    boolean drawGem = true;

                    // Flags 4 and 6 draw nothing. Flag 3 draws the animator frame centred with
                    // frame 214's size.
                    if ( tileStates[ row * 8 + col ] == 4 || tileStates[ row * 8 + col ] == 6 )
                        drawGem = false;

                    if ( tileStates[ row * 8 + col ] == 3 || !drawGem )
                    {
                        if ( tileStates[ row * 8 + col ] == 3 )
                        {
                            final short fw = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 214 * 7 + 0 + 2 ];
                            final short fh = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 214 * 7 + 0 + 3 ];

                            hintAnimation.sheet.drawFrame( g, hintAnimation.frame, -1, x + 1 + ( cellW - fw ) / 2, y + 1 + ( cellH - fh ) / 2 );
                        }
                    }
                    else
                    {
                        switch ( cellTypes[row * 8 + col] )
                        {

                            default:
                                {
                                    // Gem frames start at 184, indexed by gem type.
                                    gemFrame = 184 + cellTypes[ row * 8 + col ];
                                    final short fw = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + gemFrame * 7 + 0 + 2 ];
                                    final short fh = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + gemFrame * 7 + 0 + 3 ];
                                    cardSprites.drawFrame( g, gemFrame, gemFrame, x + 1 + ( cellW - fw ) / 2, y + 1 + ( cellH - fh ) / 2 );
                                }
                        }
                    }
                }
                else
                    if ( cellTypes[row * 8 + col] != -2 && cellTypes[row * 8 + col] != -1 && tileStates[row * 8 + col] != -1 && selectedTile != -1 && swapTile != -1 )
                    {
                        drawCell( g, selectedTile, selectedX, selectedY - 18 );
                        drawCell( g, swapTile, swapX, swapY - 18 );
                    }

                x += cellStepX - 1;
            }

            y -= cellStepY - 1;
        }

        if ( refillTiles != null )
            for ( int i = 0; i < refillTiles.length; i++ )
            {
                gemFrame = 184 + refillTiles[ i ];

                final short fw = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + gemFrame * 7 + 0 + 2 ];
                final short fh = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + gemFrame * 7 + 0 + 3 ];
                cardSprites.drawFrame( g, gemFrame, gemFrame, Assets.toInt( fallX[i] ) + 1 + ( cellW - fw ) / 2, Assets.toInt( fallY[i] ) + 1 + ( cellH - fh ) / 2 - 18 );
            }

        // The cursor and selection outline are shown only when levelWon is set, boardMessage is -2 and
        // dialogState is 0.
        if ( levelWon && boardMessage == -2 && dialogState == 0 )
        {
            final int startY = screenHeight - gridY - ( cellH + 1 ) - 18;
            final int startX = gridX;

            if ( selectedTile != -1 && ( jewelState == 0 || jewelState == 1 ) )
            {
                g.setColor( 0x00ff00 );
                g.drawRect( startX + ( 1 + cellW ) * colOf( selectedTile ), startY - ( 1 + cellH ) * rowOf( selectedTile ), cellW + 1, cellH + 1 );
            }

            x = startX + ( 1 + cellW ) * colOf( swapCursor ) + ( cellW + 1 ) / 2;
            y = startY - ( 1 + cellH ) * rowOf( swapCursor ) + cellH / 2;

            if ( cursorRepaintOnly )
                g.setClip( x, y, SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 183 * 7 + 0 + 2 ], SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 183 * 7 + 0 + 3 ] );

            cardSprites.drawFrame( g, 183, 183, x, y );
        }

        switch ( boardMessage )
        {
            case 1:
                drawMessage( g, 184 );
                break;

            case 3:
                drawMessage( g, 185 );
                break;
        }

        drawSoftKeyLabels( g, (char[] ) leftSoftLabel, (char[] ) rightSoftLabel );

        // Restores the caller's clip, which the cursorRepaintOnly branches narrowed.
        g.setClip( clipX, clipY, clipWidth, clipHeight );

    }

// ------------------------------------------------------------------------
    private void drawMessage( final Graphics g, final int msg )
// ------------------------------------------------------------------------
    {
        final StringBuffer sb;

        ( sb = new StringBuffer() ).delete( 0, sb.length() );

        sb.append( stringAt( msg, hudTexts, 3 ) );

        final char[] cs = sb.toString().toCharArray();

        char[][] lines = null;

        // Wraps the message to the screen width and centres it vertically, 18 pixels up like the
        // grid.
        lines = wrapLines( italicFont, cs, screenWidth, null );

        drawTextBlock( g, italicFont, lines, 0, screenHeight / 2 - italicFont.getHeight() / 2 - 18, screenWidth, 0, Integer.MAX_VALUE, true );

        if ( boardMessage == 1 || boardMessage == 5 )
        {
            updateHint();

            hintAnimation.sheet.drawFrame( g, hintAnimation.frame, -1, hintX, hintY );
        }
    }

// ------------------------------------------------------------------------
    private void drawCell( final Graphics g, final int cell, int x, int y )
// ------------------------------------------------------------------------
    {
        final short cellW = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 211 * 7 + 0 + 2 ];
        final short cellH = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 211 * 7 + 0 + 3 ];

        // Looks up the gem in the given cell and draws it centred in a cell-sized box at the
        // given pixel position.
        final int frame = 184 + cellTypes[ rowOf( cell ) * 8 + colOf( cell ) ];

        final short fw = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + frame * 7 + 0 + 2 ];
        final short fh = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + frame * 7 + 0 + 3 ];
        cardSprites.drawFrame( g, frame, frame, x + 1 + ( cellW - fw ) / 2, y + 1 + ( cellH - fh ) / 2 );
    }

// ------------------------------------------------------------------------
    private void loadBitmask( final int bitmask1, final int bitmask2 )
// ------------------------------------------------------------------------
    {
        // a set bit marks an empty board cell (-2), a clear bit a cell outside the board (-1)
        for (int counter = 0; counter < 32; ++counter)
        {
            // Bit n of bitmask1 maps to cell n (rows 0-3) and bit n of bitmask2 to cell 32+n (rows
            // 4-7). Board cells start with tileStates -1 and off-board cells with -2.
            final boolean set1 = (bitmask1 & 1 << counter) != 0;

            cellTypes[counter] = set1 ? (byte) -2 : -1;
            tileStates[counter] = (byte) (set1 ? -1 : -2);

            final boolean set2 = (bitmask2 & 1 << counter) != 0;

            cellTypes[32 + counter] = set2 ? (byte) -2 : -1;
            tileStates[32 + counter] = (byte) (set2 ? -1 : -2);
        }
    }

// ------------------------------------------------------------------------
    private void placeJewel( final int value )
// ------------------------------------------------------------------------
    {
        int cell = this.placeCursor;
        // Taken before matchCount changes, so the branch below sees the state from before this
        // move.
        final boolean wasCleared = isCleared();

        ++matchCount;

        // While matchCount is at or below clearedCellCount, a move places the value in the cursor cell.
        // After that, it marks the first unmatched cell of that type instead.
        if ( matchCount > clearedCellCount )
        {
            int i;

            for ( i = 0; i < cellTypes.length; i++ )
                if ( cellTypes[ i ] == value && cellFlags[ i ] != 2 )
                {
                    cellFlags[ cell = i ] = 2;

                    break;
                }

            // no unmatched cell of this type was found
            if ( i >= cellTypes.length )
            {
                // If no such cell exists, the move adds 1 to movesLeft, or 100 to baseScore if the
                // board was already cleared.
                if ( !wasCleared )
                    ++movesLeft;
                else
                    baseScore += 100;
            }
        }
        else
        {
            cellTypes[ cell = this.placeCursor ] = (byte) value;
            tileStates[ cell ] = 0;

            updateMatches( cursorCol(), cursorRow() );
        }

        // Each move writes one record at gemRecordIndex for undoPlaceJewel to read. gemRecordMarked false
        // means a placed gem, true means a marked cell, and mark -2 means a +100 bonus.
        if ( matchCount <= clearedCellCount )
        {
            gemRecordMarked[ gemRecordIndex ] = false;
            gemRecordCells[ gemRecordIndex ] = (byte) cell;

            findEmptyFromCursor();
        }
        else
            if ( matchCount > clearedCellCount && !wasCleared )
            {
                gemRecordMarked[ gemRecordIndex ] = true;
                gemRecordCells[ gemRecordIndex ] = (byte) cell;

                this.placeCursor = cell;
            }
            else
                if ( matchCount > clearedCellCount && wasCleared )
                {
                    gemRecordMarked[ gemRecordIndex ] = true;
                    gemRecordCells[ gemRecordIndex ] = -2;

                    this.placeCursor = cellTypes.length / 2;
                }

        wrapIndex( gemRecordIndex + 1 );
    }

// ------------------------------------------------------------------------
    private void undoPlaceJewel()
// ------------------------------------------------------------------------
    {
        // Steps back to the last record before reading it, the reverse of placeJewel's
        // write-then-advance order.
        --matchCount;
        wrapIndex( gemRecordIndex - 1 );

        int j;

        if ( !gemRecordMarked[ gemRecordIndex ] && gemRecordCells[ gemRecordIndex ] >= 0 )
        {
            cellTypes[ gemRecordCells[ gemRecordIndex ] ] = -2;
            tileStates[ gemRecordCells[ gemRecordIndex ] ] = -1;

            final int col = colOf( gemRecordCells[ gemRecordIndex ] );
            final int row = rowOf( gemRecordCells[ gemRecordIndex ] );

            // Placement marks only triples that end at the placed cell, scanning leftward and
            // downward. Clearing those rows and columns removes every flag it could have set, and
            // the full rescan below restores matches that do not involve the removed gem.
            for ( j = col; j >= 0; -- j )
                cellFlags[ row * 8 + j ] = 0;

            for ( j = row; j >= 0; -- j )
                cellFlags[ j * 8 + col ] = 0;

            for ( j = 7; j >= 0; -- j )
                markColumnMatches( j, 7 );

            for ( j = 7; j >= 0; -- j )
                markRowMatches( 7, j );
        }
        else
            if ( gemRecordMarked[ gemRecordIndex ] && gemRecordCells[ gemRecordIndex ] >= 0 )
            {
                cellFlags[gemRecordCells[ gemRecordIndex ]] = 0;

                // The first record has no earlier cell, so the cursor returns to the cell of this
                // record.
                if ( gemRecordIndex - 1 < 0 )
                    this.placeCursor = gemRecordCells[ gemRecordIndex ];
                else
                    this.placeCursor = gemRecordCells[ gemRecordIndex - 1 ];
                }
            else
                if ( gemRecordMarked[ gemRecordIndex ] && gemRecordCells[ gemRecordIndex ] == -2 )
                    baseScore -= 100;

        // Zeroes the record so a later placeJewel starts from a clean slot.
        gemRecordMarked[ gemRecordIndex ] = false;
        gemRecordCells[ gemRecordIndex ] = 0;

        findFirstEmpty();
    }

// ------------------------------------------------------------------------
    private void addMoves( final int value )
// ------------------------------------------------------------------------
    {
        movesLeft += value;
    }

// ------------------------------------------------------------------------
    private void findEmptyFromCursor()
// ------------------------------------------------------------------------
    {
        // Searches from the cursor, including the cursor cell itself. If no empty cell follows,
        // the cursor stays where it is.
        for ( int i = this.placeCursor; i < cellTypes.length; i++ )
            if ( cellTypes[ i ] == -2 )
            {
                this.placeCursor = i;
                return;
            }
    }

// ------------------------------------------------------------------------
    private void findFirstEmpty()
// ------------------------------------------------------------------------
    {
        for ( int i = 0; i < cellTypes.length; i++ )
            if ( cellTypes[i] == -2 && cellTypes[ i ] != -1 )
            {
                this.placeCursor = i;
                break;
            }
    }

// ------------------------------------------------------------------------
    private void onStateChange( final int newState, final int oldState )
// ------------------------------------------------------------------------
    {
        switch ( newState )
        {
            case 0:

                if ( oldState == 1 )
                    playSound( 7, 0 );

                selectedTile = -1;
                swapTile = -1;
                break;

            // Starts a selection at the cursor cell and stores its pixel position from cellPixelX and
            // cellPixelY.
            case 1:
            {
                playSound( 7, 0 );

                selectedTile = swapCursor;

                selectedX = cellPixelX( selectedTile );
                selectedY = cellPixelY( selectedTile );

                skipSlide = false;

                break;
            }

            case 3:
                playSound( 7, 0 );

                animTimer = 300;

                // swapDirection picks the swap axis. swapDistance is the pixel distance between the two
                // cells on that axis.
                if ( swapDirection == 1 )
                {
                    swapDistance = Math.abs( swapX - selectedX );
                }
                else
                {
                    if ( swapDirection == 2 )
                        swapDistance = Math.abs( swapY - selectedY );
                }

                break;

            case 4:
                playSound( 8, 1 );

                break;

            case 7:
                hintAnimation.start(1, 0, 0, true);
                timeLeft = 4000;
                break;
        }

        // Set last, so the handlers above still see the previous jewelState.
        jewelState = newState;
    }

// ------------------------------------------------------------------------
    private void drawMiniBoard( final Graphics g, final int x, final int y )
// ------------------------------------------------------------------------
    {
        // Mini-board preview. Rows are drawn upward from y, with cells miniCellWidth by miniCellHeight and
        // 1-pixel gaps.
        final int startX = ( x + 1 ) - minCol * ( miniCellWidth + 1 );
        final int startY = ( y - 1 ) + minRow * ( miniCellHeight + 1 );

        g.setColor(0x802d05);
        g.fillRect(x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1, cellsPixelHeight() + 1);

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // Clips to the frame interior so cells outside minCol..maxCol and minRow..maxRow are cut
        // off.
        g.setClip( x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1, cellsPixelHeight() + 1 );

        for ( int row = 0; row < 8; row++ )
        {
            final int cellY = startY - ( row + 1 ) * ( miniCellHeight + 1 ) - 1;

            for ( int col = 0; col < 8; col++ )
                if ( cellTypes[ row * 8 + col ] != -1 )
                {
                    final int cellX = startX + col * ( miniCellWidth + 1 );

                    int frame;

                    final short fw = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 196 * 7 + 0 + 2 ];
                    final short fh = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + 196 * 7 + 0 + 3 ];

                    frame = 194;

                    if ( cellFlags[ row * 8 + col ] == 2 )
                        frame = 196;

                    cardSprites.drawFrame( g, frame, frame, cellX + miniCellWidth / 2 - fw / 2 + 1, cellY + miniCellHeight / 2 - fh / 2 + 1 );

                    g.setColor( 0 );
                    g.drawRect( cellX, cellY, miniCellWidth + 1, miniCellHeight + 1 );

                    if ( cellTypes[ row * 8 + col ] != -2 )
                    {
                        final int gem = 198 + cellTypes[ row * 8 + col ];
                        final short gw = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + gem * 7 + 0 + 2 ];
                        final short gh = SpriteSheet.frameData[ cardSprites.getOffsets()[ 2 ] + gem * 7 + 0 + 3 ];

                        cardSprites.drawFrame( g, gem, gem, cellX + miniCellWidth / 2 - gw / 2 + 1, cellY + miniCellHeight / 2 - gh / 2 + 1 );
                    }
                }
        }

        // drawRect covers width+1 by height+1 pixels, so the clip is widened by one to keep the
        // right and bottom edges.
        g.setClip( x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1 + 1, cellsPixelHeight() + 1 + 1 );
        g.setColor(0xe5ae05);
        g.drawRect( x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1, cellsPixelHeight() + 1);

        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

// ------------------------------------------------------------------------
    private void updateMatches(final int col, final int row)
// ------------------------------------------------------------------------
    {
        // Only triples ending at (col,row), scanning leftward and downward, are marked.
        // matchedCells is then recounted from scratch over all cells holding a gem.
        markRowMatches( col, row );
        markColumnMatches( col, row );

        int newMatches = 0;

        for ( int i = 0; i < cellTypes.length; i++ )
            if ( cellFlags[ i ] == 2 && cellTypes[ i ] != -1 && cellTypes[ i ] != -2 )
                newMatches++;

        matchedCells = newMatches;
    }

// ------------------------------------------------------------------------
    private void markRowMatches(final int column, final int row)
// ------------------------------------------------------------------------
    {
        // No triple fits when fewer than two cells lie to the left.
        if ( column < 2 )
            return;

        for ( int col = column; col >= 2; col-- )
            if (cellTypes[row * 8 + col] != -1
                && cellTypes[row * 8 + col - 1] != -1
                && cellTypes[row * 8 + col - 2] != -1
                && cellTypes[row * 8 + col] != -2
                && cellTypes[row * 8 + col - 1] != -2
                && cellTypes[row * 8 + col - 2] != -2)
                if ( cellTypes[row * 8 + col] == cellTypes[row * 8 + col - 1] && cellTypes[row * 8 + col - 1] == cellTypes[row * 8 + col - 2] )
                    for ( int k = 0; k < 3; k++ )
                        cellFlags[row * 8 + col - k] = 2;
    }

// ------------------------------------------------------------------------
    private void markColumnMatches(final int column, final int row)
// ------------------------------------------------------------------------
    {
        if (row < 2)
            return;

        for ( int r = row; r >= 2; r-- )
            if (cellTypes[r * 8 + column] != -1
                && cellTypes[(r - 1) * 8 + column] != -1
                && cellTypes[(r - 2) * 8 + column] != -1
                && cellTypes[r * 8 + column] != -2
                && cellTypes[(r - 1) * 8 + column] != -2
                && cellTypes[(r - 2) * 8 + column] != -2)
                if (cellTypes[r * 8 + column] == cellTypes[(r - 1) * 8 + column] && cellTypes[(r - 1) * 8 + column] == cellTypes[(r - 2) * 8 + column])
                    for ( int k = 0; k < 3; k++ )
                        cellFlags[(r - k) * 8 + column] = 2;
    }

    private int cursorCol()
    {
        // Same as placeCursor % 8. placeCursor serves as the cursor's cell index.
        return this.placeCursor - 8 * (this.placeCursor / 8);
    }

    private int cursorRow()
    {
        return this.placeCursor / 8;
    }

    private int boardPixelWidth()
    {
        return cellsPixelWidth() + 2;
    }

    private int cellsPixelWidth()
    {
        int cols;
        cols = maxCol - minCol + 1;
        // Example: 8 columns with miniCellWidth 10 gives 8*10 + 7 gaps + 2 border pixels = 89.
        return cols * miniCellWidth + (cols - 1) * 1 + 2;
    }

    private int boardPixelHeight()
    {
        return cellsPixelHeight() + 2;
    }

    private int cellsPixelHeight()
    {
        int rows;
        rows = maxRow - minRow + 1;
        return rows * miniCellHeight + (rows - 1) * 1 + 2;
    }

    private static int colOf( final int index )
    {
        // Equal to index % 8. Java division truncates toward zero, so a negative index gives a
        // negative column.
        return index - 8 * (index / 8);
    }

    private static int rowOf( final int index )
    {
        return index / 8;
    }

   // Moves the two swapped tiles towards each other; returns true once the swap is complete.
   private boolean slideTiles(int elapsed, boolean skip) {
      // With skip set, nothing moves and the swap is reported done at once.
      if(!skip) {
         this.tileStates[this.selectedTile] = 1;
         this.tileStates[this.swapTile] = 2;
         // swapProgress is in thousandths of a pixel, and step works out to swapDistance * 5 *
         // elapsed. Example: swapDistance 20 and elapsed 30 give 3000, so 3 pixels move now.
         int step = this.swapDistance * 1000 / 200 * elapsed;
         this.swapProgress += step;
         if(this.swapProgress < 1000) {
            return false;
         }

         int progress = this.swapProgress;
         // Only whole pixels are applied. The fraction left over carries into the next call, so
         // slow speeds still advance.
         this.swapProgress %= 1000;
         int pixels = (progress - this.swapProgress) / 1000;
         switch(this.swapDirection) {
         case 1:
            if(this.selectedTile < this.swapTile) {
               if(this.selectedX < this.selectedTargetX || this.swapX > this.swapTargetX) {
                  this.selectedX += pixels;
                  this.swapX -= pixels;
                  // Clamping keeps a large elapsed value from carrying a tile past its target.
                  if(this.selectedX > this.selectedTargetX) {
                     this.selectedX = this.selectedTargetX;
                  }

                  if(this.swapX < this.swapTargetX) {
                     this.swapX = this.swapTargetX;
                  }

                  return false;
               }

               this.selectedX = this.selectedTargetX;
               this.swapX = this.swapTargetX;
            } else {
               if(this.selectedX > this.selectedTargetX && this.swapX < this.swapTargetX) {
                  this.selectedX -= pixels;
                  this.swapX += pixels;
                  if(this.selectedX < this.selectedTargetX) {
                     this.selectedX = this.selectedTargetX;
                  }

                  if(this.swapX > this.swapTargetX) {
                     this.swapX = this.swapTargetX;
                  }

                  return false;
               }

               this.selectedX = this.selectedTargetX;
               this.swapX = this.swapTargetX;
            }
            break;
         case 2:
            if(this.selectedTile < this.swapTile) {
               if(this.selectedY > this.selectedTargetY && this.swapY < this.swapTargetY) {
                  this.selectedY -= pixels;
                  this.swapY += pixels;
                  if(this.selectedY < this.selectedTargetY) {
                     this.selectedY = this.selectedTargetY;
                  }

                  if(this.swapY > this.swapTargetY) {
                     this.swapY = this.swapTargetY;
                  }

                  return false;
               }

               this.selectedY = this.selectedTargetY;
               this.swapY = this.swapTargetY;
            } else {
               if(this.selectedY < this.selectedTargetY && this.swapY > this.swapTargetY) {
                  this.selectedY += pixels;
                  this.swapY -= pixels;
                  if(this.selectedY > this.selectedTargetY) {
                     this.selectedY = this.selectedTargetY;
                  }

                  if(this.swapY < this.swapTargetY) {
                     this.swapY = this.swapTargetY;
                  }

                  return false;
               }

               this.selectedY = this.selectedTargetY;
               this.swapY = this.swapTargetY;
            }
            break;
         default:
            break;
         }

         // Both cells' states are rebuilt from what they now hold: a gem gets 0, an empty cell
         // (-2) gets -1, and a hole (-1) gets -2.
         int oldSelected = this.selectedTile;
         int oldSwap = this.swapTile;
         byte swapped = this.cellTypes[this.swapTile];
         this.cellTypes[this.swapTile] = this.cellTypes[this.selectedTile];
         this.cellTypes[this.selectedTile] = swapped;
         // After the exchange, selectedTile and swapTile refer to each other's old cells.
         int previous = this.selectedTile;
         this.selectedTile = this.swapTile;
         this.swapTile = previous;
         if(this.cellTypes[oldSelected] != -2 && this.cellTypes[oldSelected] != -1) {
            this.tileStates[oldSelected] = 0;
         } else if(this.cellTypes[oldSelected] == -2) {
            this.tileStates[oldSelected] = -1;
         } else if(this.cellTypes[oldSelected] == -1) {
            this.tileStates[oldSelected] = -2;
         }

         if(this.cellTypes[oldSwap] != -2 && this.cellTypes[oldSwap] != -1) {
            this.tileStates[oldSwap] = 0;
         } else if(this.cellTypes[oldSwap] == -2) {
            this.tileStates[oldSwap] = -1;
         } else if(this.cellTypes[oldSwap] == -1) {
            this.tileStates[oldSwap] = -2;
         }
      }

      return true;
   }

   private boolean checkMatches(boolean mark) {
      if(mark) {
         this.updateMatches(7, rowOf(this.swapTile));
         this.updateMatches(colOf(this.swapTile), 7);
         this.updateMatches(7, rowOf(this.selectedTile));
         this.updateMatches(colOf(this.selectedTile), 7);
      }

      // The non-short-circuit | makes both calls run, so runs through the selected tile and
      // through the swap tile are both marked even when the first already matched. With || the
      // second tile's runs would stay unmarked.
      return this.markRun(this.selectedTile, mark) | this.markRun(this.swapTile, mark);
   }

   private boolean markRun(int index, boolean mark) {
      boolean found = false;
      int left = this.countRun(index, 3);
      int length;
      // A run is both sides plus the tile itself. Example: left 1 and right 1 give length 3,
      // starting one column to the left.
      if((length = left + this.countRun(index, 1) + 1) >= 3) {
         found = true;
         int startCol = colOf(index) - left;
         int row = rowOf(index);

         for(int col = startCol; col < startCol + length; ++col) {
            // Empty cells inside the span are never marked as matched.
            if(mark && this.cellTypes[row * 8 + col] != -2) {
               this.tileStates[row * 8 + col] = 3;
            }
         }
      }

      int down = this.countRun(index, 0);
      int up = this.countRun(index, 2);
      int height;
      if((height = down + up + 1) >= 3) {
         found = true;
         int col = colOf(index);
         int startRow = rowOf(index) - up;

         for(int row = startRow; row < startRow + height; ++row) {
            if(mark && this.cellTypes[row * 8 + col] != -2) {
               this.tileStates[row * 8 + col] = 3;
            }
         }
      }

      return found;
   }

   // Counts equal neighbouring tiles from index in a direction (0 down, 1 right, 2 up, 3 left).
   private int countRun(int index, int direction) {
      int col = colOf(index);
      int row = rowOf(index);
      int count = 0;
      switch(direction) {
      case 0:
         for(int r = row; r < 7; ++r) {
            // Holes (-1) and empty cells (-2) end a run, so two empty cells never count as a
            // match. The bound r < 7 keeps r + 1 inside the 8-row board.
            if(this.cellTypes[r * 8 + col] == -1 || this.cellTypes[(r + 1) * 8 + col] == -1 || this.cellTypes[r * 8 + col] == -2 || this.cellTypes[(r + 1) * 8 + col] == -2) {
               return count;
            }

            if(this.cellTypes[r * 8 + col] != this.cellTypes[(r + 1) * 8 + col]) {
               return count;
            }

            ++count;
         }
         break;
      case 1:
         for(int c = col; c < 7; ++c) {
            if(rowOf(c) == rowOf(c + 1)) {
               if(this.cellTypes[row * 8 + c] == -1 || this.cellTypes[row * 8 + (c + 1)] == -1 || this.cellTypes[row * 8 + c] == -2 || this.cellTypes[row * 8 + (c + 1)] == -2) {
                  return count;
               }

               if(this.cellTypes[row * 8 + c] != this.cellTypes[row * 8 + (c + 1)]) {
                  return count;
               }

               ++count;
            }
         }
         break;
      case 2:
         // The bound r > 0 keeps r - 1 from going below row 0.
         for(int r = row; r > 0; --r) {
            if(this.cellTypes[r * 8 + col] == -1 || this.cellTypes[(r - 1) * 8 + col] == -1 || this.cellTypes[r * 8 + col] == -2 || this.cellTypes[(r - 1) * 8 + col] == -2) {
               return count;
            }

            if(this.cellTypes[r * 8 + col] != this.cellTypes[(r - 1) * 8 + col]) {
               return count;
            }

            ++count;
         }
         break;
      case 3:
         for(int c = col; c > 0; --c) {
            if(rowOf(c) == rowOf(c - 1)) {
               if(this.cellTypes[row * 8 + c] == -1 || this.cellTypes[row * 8 + (c - 1)] == -1 || this.cellTypes[row * 8 + c] == -2 || this.cellTypes[row * 8 + (c - 1)] == -2) {
                  return count;
               }

               if(this.cellTypes[row * 8 + c] != this.cellTypes[row * 8 + (c - 1)]) {
                  return count;
               }

               ++count;
            }
         }
         break;
      default:
         break;
      }

      return count;
   }

   private boolean updateFalling(int elapsed) {
      boolean moving = false;

      for(int piece = 0; piece < this.fallTargets.length; ++piece) {
         if(this.fallY[piece] < this.fallTargets[piece]) {
            moving = true;
            // fixed-point: distance = v * t + a * t^2 / 2
            int seconds = Assets.divide(Assets.toFixed(elapsed), 4096000);
            int distance = Assets.multiply(this.fallSpeeds[piece], seconds) + Assets.multiply(2048, Assets.multiply(614, Assets.square(seconds)));
            this.fallSpeeds[piece] = this.fallSpeeds[piece] + 614 * seconds;
            this.fallY[piece] = this.fallY[piece] + distance;
            // Clamped so a piece never overshoots its target offset.
            if(this.fallY[piece] >= this.fallTargets[piece]) {
               this.fallY[piece] = this.fallTargets[piece];
            }
         } else {
            this.fallY[piece] = this.fallTargets[piece];
            this.playSound(9, 0);
         }
      }

      int refilled = 0;
      if(this.refillPending) {
         for(int col = 0; col < this.columnRefills.length; ++col) {
            if(this.columnRefills[col] > 0) {
               int remaining = 0;
               int settled = 0;

               // Tiles in states 4, 0 or 5 survive, and those in state 0 count as settled.
               for(int row = 0; row < 8; ++row) {
                  if(this.tileStates[row * 8 + col] == 4 || this.tileStates[row * 8 + col] == 0 || this.tileStates[row * 8 + col] == 5) {
                     ++remaining;
                  }

                  if(this.tileStates[row * 8 + col] == 0) {
                     ++settled;
                  }
               }

               byte[] kept = new byte[remaining];
               if(remaining > 0) {
                  int count = 0;
                  for(int row = 0; row < 8; ++row) {
                     if(this.cellTypes[row * 8 + col] != -1 && this.cellTypes[row * 8 + col] != -2) {
                        kept[count] = this.cellTypes[row * 8 + col];
                        ++count;
                     }
                  }
               }

               // Every non-hole cell is emptied before the survivors are put back.
               for(int row = 0; row < 8; ++row) {
                  if(this.cellTypes[row * 8 + col] != -1) {
                     this.cellTypes[row * 8 + col] = -2;
                     this.tileStates[row * 8 + col] = -1;
                  }
               }

               // Survivors are written back from row 0 upwards in their old order, skipping holes.
               // Row 0 is drawn lowest, so this packs gems to the bottom and leaves the empty
               // cells at the top for refill.
               if(kept.length > 0) {
                  int count = 0;
                  for(int row = 0; row < 8; ++row) {
                     if(this.cellTypes[row * 8 + col] != -1) {
                        this.cellTypes[row * 8 + col] = kept[count];
                        ++count;
                        if(count > kept.length - 1) {
                           break;
                        }
                     }
                  }
               }

               for(int row = 0; row < 8; ++row) {
                  if(this.cellTypes[row * 8 + col] == -2) {
                     ++refilled;
                     // refilled is incremented before use and shared across columns, so the first
                     // new tile comes from refillTiles[refillBase + 1] and each column takes the
                     // next unused entries in turn.
                     this.cellTypes[row * 8 + col] = (byte)this.refillTiles[this.refillBase + refilled];
                     this.columnRefills[col] = (byte)(this.columnRefills[col] - 1);
                     if(this.columnRefills[col] <= 0) {
                        break;
                     }
                  }
               }

               // The lowest settled gems in the column keep state 0. Every gem above them, new
               // ones included, gets state 6 until the fall ends.
               for(int row = 0; row < 8; ++row) {
                  if(this.cellTypes[row * 8 + col] != -1 && this.cellTypes[row * 8 + col] != -2) {
                     if(settled > 0) {
                        --settled;
                        this.tileStates[row * 8 + col] = 0;
                     } else {
                        this.tileStates[row * 8 + col] = 6;
                     }
                  }
               }
            }
         }

         // Cleared after one pass so compaction and refill run once per fall, not on every frame.
         this.refillPending = false;
      }

      // State 6 becomes 5 only once no column is moving. The fall arrays are then dropped, so they
      // must be rebuilt before the next fall.
      if(!moving) {
         for(int i = 0; i < this.tileStates.length; ++i) {
            if(this.tileStates[i] == 6) {
               this.tileStates[i] = 5;
            }
         }

         this.fallTargets = null;
         this.refillTiles = null;
         this.fallSpeeds = null;
         this.fallX = null;
         this.fallY = null;
      }

      return moving;
   }

   private int cellPixelY(int index) {
      // Reads from cardSprites, which is loaded in state 9.
      short cellHeight = SpriteSheet.frameData[this.cardSprites.getOffsets()[2] + 1477 + 3];
      int boardHeight = (cellHeight + 1) * 8 + 1;
      int margin = (this.screenHeight - boardHeight + 1) / 2;
      int bottom = this.screenHeight - margin - (cellHeight + 1);
      // Rows stack upwards from the bottom with a 1-pixel gap. Example: screenHeight 320 and
      // placeCursor 30 give boardHeight 249, margin 36 and bottom 253, so row 2 is at 191.
      return bottom - (1 + cellHeight) * rowOf(index);
   }

   private int cellPixelX(int index) {
      short cellWidth = SpriteSheet.frameData[this.cardSprites.getOffsets()[2] + 1477 + 2];
      int boardWidth = (cellWidth + 1) * 8;
      int left = (this.screenWidth - boardWidth + 1) / 2;
      // Columns run left to right with a 1-pixel gap. Example: screenWidth 240 and cellWidth 26
      // give boardWidth 216 and left 12, so column 3 is at 93.
      return left + (1 + cellWidth) * colOf(index);
   }

   private boolean isCleared() {
      for(int i = 0; i < this.cellTypes.length; ++i) {
         // The board counts as cleared only when every non-hole cell holds a gem with mark 2. A
         // single empty cell keeps it uncleared, and a board of holes alone counts as cleared.
         if(this.cellTypes[i] != -1 && (this.cellFlags[i] != 2 || this.cellTypes[i] == -2)) {
            return false;
         }
      }

      return true;
   }

   private void wrapIndex(int index) {
      // Any index past the end becomes 0 and any negative index becomes the last option, however
      // far out of range it is.
      if(index > this.gemRecordCells.length - 1) {
         this.gemRecordIndex = 0;
      } else if(index < 0) {
         this.gemRecordIndex = this.gemRecordCells.length - 1;
      } else {
         this.gemRecordIndex = index;
      }

   }

   private void checkJewelBoardTips(int type) {
      boolean handled = false;
      boolean show = false;
      int messageId = 0;
      boolean[] shown = this.earnedAchievements;
      boolean[] earned = this.achievedFlags;
      switch(type) {
      case 0:
         // Achievements are scanned in index order and at most one popup is shown per call. Only
         // 29, 30 and 31 have messages, so earned ones below 29 stay earned and unshown.
         for(int k = 0; k < 32 && !handled; ++k) {
            if(!shown[k] && earned[k]) {
               switch(k) {
               case 29:
                  messageId = 213;
                  show = true;
                  break;
               case 30:
                  messageId = 214;
                  show = true;
                  break;
               case 31:
                  messageId = 215;
                  show = true;
                  break;
               default:
                  break;
               }
            }

            if(show) {
               this.layoutDialogText(messageId, this.popupTexts, 5, null);
               handled = true;
            }

            // Flags change only for the shown achievement, and setting handled also ends the loop.
            if(handled) {
               earned[k] = false;
               shown[k] = true;
               this.bonusPending = false;
            }
         }
         break;
      default:
         break;
      }
   }

   private boolean tickTimer(int elapsed) {
      // timeLeft keeps going below zero. The result is true from the first call that takes it to
      // zero or less.
      return (this.timeLeft -= elapsed) <= 0;
   }

   private void computeBounds() {
      // Starting at 8 and 0 means a board made only of holes leaves the minimums above the
      // maximums.
      this.minCol = 8;
      this.minRow = 8;
      this.maxCol = 0;
      this.maxRow = 0;

      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 8; ++col) {
            if(this.cellTypes[row * 8 + col] != -1) {
               if(col < this.minCol) {
                  this.minCol = col;
               }
               if(col > this.maxCol) {
                  this.maxCol = col;
               }

               if(row < this.minRow) {
                  this.minRow = row;
               }
               if(row > this.maxRow) {
                  this.maxRow = row;
               }
            }
         }
      }

   }

   /**
    * Every gem gets mark 2 and tileCount records how many gems there are. Empty cells and holes
    * are left unmarked.
    */
   private void matchAllJewels() {
      int count = 0;

      for(int i = 0; i < this.cellTypes.length; ++i) {
         if(this.cellTypes[i] != -1 && this.cellTypes[i] != -2) {
            this.cellFlags[i] = 2;
            ++count;
         }
      }

      this.tileCount = count;
      this.onStateChange(0, 0);
      this.bonusPending = false;
   }

   private void updateHint() {
      if(this.hintAnimation.finished) {
         this.hintAnimation.start(1, 0, 0, true);
         // A new random position is picked each time the finished hint animation restarts.
         this.hintX = Math.abs(this.random.nextInt()) % this.screenWidth;
         this.hintY = Math.abs(this.random.nextInt()) % this.screenHeight;
         return;
      }

      this.hintAnimation.update();
   }

   private int getBoardFrameWidth() {
      return SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 147 + 2];
   }

   private int getBoardFrameHeight() {
      return SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 147 + 3];
   }

   private boolean setupLevelStage(int state) {
      switch(state) {
      case 5:
         this.leftSoftKeyCode = 21;
         this.rightSoftKeyCode = 22;
         // Seeded from the clock, so the sequence differs between runs.
         this.random = new Random(System.currentTimeMillis());
         this.hudTexts = this.loadStrings(3);
         this.popupTexts = this.loadStrings(5);
         this.loadLayout(this.selectedLevelIndex);
         this.boardSprites = this.italicFont;
         this.boardFrameCount = this.boardSprites.getFrameCount();
         this.boldFont = new SpriteSheet(73, null);
         this.effectFrameCount = this.boldFont.getFrameCount();
         // The background theme repeats every 5 levels. Each later step overwrites the one before,
         // so the last step not above theme wins. Example: level 7 gives theme 2, which loads
         // /bg_3 with frames 3, 4 and 5. The frame triples are not in path order.
         int theme = this.levelNumber % 5;
         int step = 0;
         this.backgroundPath = "/bg_1";
         this.bgFrameFirst = 0;
         this.bgFrameLast = 2;
         this.bgFrameMiddle = 1;
         ++step;
         if(step <= theme) {
            this.backgroundPath = "/bg_2";
            this.bgFrameFirst = 6;
            this.bgFrameLast = 8;
            this.bgFrameMiddle = 7;
            ++step;
         }

         if(step <= theme) {
            this.backgroundPath = "/bg_3";
            this.bgFrameFirst = 3;
            this.bgFrameLast = 5;
            this.bgFrameMiddle = 4;
            ++step;
         }

         if(step <= theme) {
            this.backgroundPath = "/bg_4";
            this.bgFrameFirst = 9;
            this.bgFrameLast = 11;
            this.bgFrameMiddle = 10;
            ++step;
         }

         if(step <= theme) {
            this.backgroundPath = "/bg_5";
            this.bgFrameFirst = 12;
            this.bgFrameLast = 14;
            this.bgFrameMiddle = 13;
         }

         this.backgroundImage = Assets.loadImage(new StringBuffer().append(this.backgroundPath).append(".png").toString());
         // Frames are prepared before sheetValue reads them. hudSprites is loaded in state
         // 14 and must exist before this runs.
         this.hudSprites.drawFrame(null, this.bgFrameFirst, -1, 0, 0);
         this.hudSprites.drawFrame(null, this.bgFrameLast, -1, 0, 0);
         this.hudSprites.drawFrame(null, this.bgFrameMiddle, -1, 0, 0);
         this.bgWidthFirst = this.sheetValue(true, this.bgFrameFirst, this.hudSprites);
         this.bgWidthLast = this.sheetValue(true, this.bgFrameLast, this.hudSprites);
         this.bgWidthMiddle = this.sheetValue(true, this.bgFrameMiddle, this.hudSprites);
         this.addSecretCode("#4283");
         this.addSecretCode("#2687");
         this.addSecretCode("#3673");
         this.addSecretCode("#4343");
         this.addSecretCode("#7879");
         this.setState(6);
         this.messageIndex = 0;
         setPlayPhase(0);
         break;
      case 9:
         // The sprite count is taken before the card sheet is loaded.
         this.spriteCount = SpriteSheet.getCount();
         this.musicPlaying = true;
         this.cardSprites = SpriteSheet.load("/CardElements.uspac", "/CardElements.png,/cardFlip.png,/Cards.png", null, null, false, false);
         this.turnAnimation = new Animation(this.cardSprites, 2, true);
         this.turnAnimation.setLoopMode(0);
         this.cursorAnimation = new Animation(this.cardSprites, 7, true);
         this.cursorAnimation.setLoopMode(1);
         this.idleHintAnimation = new Animation(this.cardSprites, 9, true);
         this.idleHintAnimation.setLoopMode(1);
         break;
      case 11:
         this.initLayout();
         break;
      case 14:
         this.hudSprites = SpriteSheet.load("/HudElements.uspac", "/HudElements.png", null, null, true, false);
         break;
      default:
         break;
      }

      // Every state reports success.
      return true;
   }

    private void updateGame(final int elapsed) {
		// The tick body runs only when no skip is pending and rightSoftKeyCode is not held; state 10 is
		// the one state that lets rightSoftKeyCode through, because it handles that key itself.
		if (!skipNextTick && (this.state == 10 || !isKeyPressed(rightSoftKeyCode))) {
			// The state is captured before the switch because setState inside it changes
			// this.state; the dialog block below must see the state this tick began in, so the
			// setup tick (6) is excluded.
			final int oldState = this.state;
			if (this.dialogState == 0) {
				switch (oldState) {
				case 0: 
				case 3: 
				case 12: 
					advanceTasks(elapsed);
					advanceMoves(elapsed);
					if (levelWon
							&& (isKeyPressed(leftSoftKeyCode) || isKeyPressed(14))) {
						// The loop ends only when something in its body sets deckEmpty.
						// nextDeckCard - 1 is read right after dealCard, so nextDeckCard must be at
						// least 1 here.
						while (deckEmpty == false) {
							dealCard(0, true);
							scoreCardPlay(nextDeckCard - 1, 0);
							if (hasJewelBoard()) {
								placeJewel(cardSuit[nextDeckCard - 1]);
								pendingSpawns++;
							}
						}
						if (moveCards[0] == -1) {
							setState(4);
						}
						taskStates[0] = 2;
					}
					// This runs once per change in cardCount; storing laidOutCount below stops it
					// from repeating on later key presses.
					if ((laidOutCount != cardCount)
							&& (isKeyPressed(leftSoftKeyCode) || isKeyPressed(14))) {
						for (int i = 0; i < 10; i++) {
							if (moveCards[i] != -1) {
								setCardState(moveCards[i], (byte) 2);
								moveCards[i] = -1;
							}
						}
						// Each card still in state 0 is moved to state 2, taking one free slot and
						// advancing nextDeckCard.
						for (int i = 0; i < cardCount; i++) {
							if (cardStates[i] == 0) {
								setCardState(i, (byte) 2);
								nextDeckCard++;
								cardsInDeck--;
								addDirtyRect(
									(boardLeft + deckPointX
											* scaleNum / scaleDen)
											- (2 * getCardWidth()),
									boardTop + deckPointY
											* scaleNumY / scaleDenY,
									2 * getCardWidth(),
									getCardHeight());
							}
						}
						laidOutCount = cardCount;
					}
					break;
				case 1: {
					cursorAnimation.update();
					advanceTasks(elapsed);
					if (questMode) {
						
						// At most one of these flags is raised per tick: every scan below stops
						// once flagRaised is set, so the checks earlier in the order win. The
						// no-move check further down is not gated by flagRaised.
						boolean flagRaised = (pileCount > 1)
								&& (earnedAchievements[24] == false);
						if (flagRaised) {
							achievedFlags[24] = true;
						}
						for (int i = 0; (i < cardCount) && (flagRaised == false); i++) {
							// Only faces 13 and up are checked here, and faces 15 to 17 share
							// achievement 18. Face 14 is handled by the pileTops scan below.
							if ((cardStates[i] == 1) && (cardFace[i] >= 13)) {
								switch (cardFace[i]) {
								case 13: 
									if (earnedAchievements[17] == false) {
										achievedFlags[17] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								case 18: 
									if (earnedAchievements[21] == false) {
										achievedFlags[21] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								case 22: 
									if (earnedAchievements[22] == false) {
										achievedFlags[22] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								case 21: 
									if (earnedAchievements[19] == false) {
										achievedFlags[19] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								case 19: 
									if (earnedAchievements[20] == false) {
										achievedFlags[20] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								case 20: 
									if (earnedAchievements[23] == false) {
										achievedFlags[23] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								case 15: 
								case 16: 
								case 17: 
									if (earnedAchievements[18] == false) {
										achievedFlags[18] = true;
										hintCard = i;
										flagRaised = true;
									}
									break;
								default:
									break;
								}
							}
						}
						for (int i = 0; (i < pileCount)
								&& (flagRaised == false); i++) {
							// Every pileTops entry below pileCount must hold a real card index;
							// the -1 fill from setup would fail here as an array index.
							if ((cardFace[pileTops[i]] == 14)
									&& (earnedAchievements[27] == false)) {
								achievedFlags[27] = true;
								flagRaised = true;
							}
						}
						if ((earnedAchievements[6] == false)
								&& (deckEmpty == false)) {
							boolean movePossible = false;
							for (int i = 0; i < cardCount; i++) {
								if ((cardStates[i] == 1)
										&& canMatchAny(i)) {
									movePossible = true;
								}
							}
							if (movePossible == false) {
								achievedFlags[6] = true;
							}
						}
					} else {
						// This is an assignment, not a set, so flag 28 drops again once
						// achievement 28 is earned. Setup clears achievements[28] for each level.
						achievedFlags[28] = (earnedAchievements[28] == false);
					}
					final int phase = getPlayPhase();
					boolean keyHandled = true;
					switch (phase) {
					case 0: 
						if (isKeyPressed(0)) {
							// -9 marks a cursor that is not stepping through matchableCards. When
							// deckEmpty is set, -9 becomes -8 and wraps to 0. From the last entry,
							// cursor first reaches matchableCards.length, which leaves focusIndex
							// unchanged; the next press wraps it to 0. Without deckEmpty, running
							// past the end switches to phase 1.
							if (((cursor != -9) && (cursor + 1 < matchableCards.length))
									|| deckEmpty) {
								cursor++;
								if ((cursor > matchableCards.length)
										|| (cursor == -8)) {
									cursor = 0;
								}
								if (cursor < matchableCards.length) {
									focusIndex = matchableCards[cursor];
								}
							} else {
								cursor = -9;
								setPlayPhase(1);
							}
						} else if (isKeyPressed(17)) {
							cursor = -9;
							findNearestTarget(2, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						} else if (isKeyPressed(18)) {
							cursor = -9;
							findNearestTarget(3, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						} else if (isKeyPressed(15)) {
							cursor = -9;
							findNearestTarget(0, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						} else if (isKeyPressed(16)) {
							cursor = -9;
							findNearestTarget(1, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						}
						else if (isKeyPressed(14)) {
							if (canMatchAny(focusIndex) || debugFlag) {
								if (pileCount > 1) {
									int possMatches = 0;
									int lastMatch = 0;
									int firstMatch = -1;
									for (int i = 0; i < pileCount; i++) {
										if (canMatch(focusIndex, i) || debugFlag) {
											possMatches++;
											lastMatch = i;
											if (firstMatch == -1) {
												firstMatch = i;
											}
										}
									}
									// With two or more matching targets the player picks one,
									// starting at the first. Face 18 always skips the chooser and
									// uses the last match. If nothing matched, lastMatch stays 0
									// and target 0 is recorded.
									if ((possMatches > 1)
											&& (cardFace[focusIndex] != 18)) {
										pileCursor = firstMatch;
										setPlayPhase(2);
										elapsedMillis = 0;
										if (questMode) {
											achievedFlags[25] = (earnedAchievements[25] == false);
										}
										break;
									}
									recordMove(focusIndex, lastMatch);
									break;
								}
								recordMove(focusIndex, 0);
								break;
							}
							if (questMode && (levelNumber == 0)
									&& (earnedAchievements[8] == false)) {
								achievedFlags[8] = true;
								break;
							}
							playSound(4, 0);
							break;
						} else if (isKeyPressed(leftSoftKeyCode)) {
							undoLastMove();
						} else {
							keyHandled = false;
						}
						break;
					case 1: 
						if (isKeyPressed(0)) {
							if (matchableCards.length > 0) {
								cursor = 0;
								focusIndex = matchableCards[cursor];
								setPlayPhase(0);
							}
						} else if (isKeyPressed(14)) {
							dealCard(0, false);
							int newCard;
							if (deckEmpty
									&& ((newCard = findClosestCard(deckPointX,
											deckPointY, -9)) != -1)) {
								focusIndex = newCard;
								setPlayPhase(0);
							}
						} else if (isKeyPressed(leftSoftKeyCode)) {
							undoLastMove();
						} else if (isKeyPressed(17)) {
							findNearestTarget(2, deckPointX,
									deckPointY, -1);
						} else if (isKeyPressed(18)) {
							findNearestTarget(3, deckPointX,
									deckPointY, -1);
						} else if (isKeyPressed(15)) {
							findNearestTarget(0, deckPointX,
									deckPointY, -1);
						} else if (isKeyPressed(16)) {
							findNearestTarget(1, deckPointX,
									deckPointY, -1);
						} else {
							keyHandled = false;
						}
						break;
					case 2: 
						// The timer is clamped at 0 if a negative elapsed time or an int overflow drives
						// it below zero.
						elapsedMillis += elapsed;
						if (elapsedMillis < 0) {
							elapsedMillis = 0;
						}
						keyHandled = false;
						if (isKeyPressed(17) || isKeyPressed(16)) {
							boolean found = false;
							// This loop exits only when some target accepts the focus card or
							// debugFlag is set. Phase 2 is entered only after at least two matches
							// were counted, and pileCount must not drop while it lasts.
							while (found == false) {
								pileCursor--;
								if (pileCursor < 0) {
									pileCursor = pileCount - 1;
								}
								found = (canMatch(focusIndex, pileCursor)
										|| debugFlag);
							}
						} else if (isKeyPressed(18)
								|| isKeyPressed(15)) {
							boolean found = false;
							while (found == false) {
								pileCursor++;
								if (pileCursor >= pileCount) {
									pileCursor = 0;
								}
								found = (canMatch(focusIndex, pileCursor)
										|| debugFlag);
							}
						} else if (isKeyPressed(14)) {
							recordMove(focusIndex, pileCursor);
							setPlayPhase(0);
						} else if (isKeyPressed(leftSoftKeyCode)
								&& (undosLeft > 0)) {
							undosLeft--;
							hudDirty = true;
							setPlayPhase(0);
						}
						break;
					default:
						break;
					}
					if ((hasJewelBoard()) && (isKeyPressed(10))) {
						keyHandled = true;
						fullRedraw = true;
						initCorners();
						setState(11);
					}

					// The idle hint animation only runs while no key was handled
					if (keyHandled || phase == 2) {
						taskStates[7] = 1;
						taskElapsed[7] = 0;
						idleHintOn = false;
					} else if (taskStates[7] == 2) {
						idleHintAnimation.update();

						if (idleHintAnimation.finished) {
							taskStates[7] = 1;
							taskElapsed[7] = 0;
							idleHintOn = false;
						}
					}


					boolean allPlayed = true;
					for (int i = 0; (i < cardCount) && allPlayed; i++) {
						if (cardStates[i] != 3) {
							allPlayed = false;
						}
					}
					if (allPlayed) {
						// levelWon must be set before state 4, which reads it to choose its branch.
						levelWon = true;
						setState(4);
					} else if (deckEmpty) {
						noMovesLeft = true;
						for (int i = 0; i < 10; i++) {
							if (moveCards[i] != -1) {
								noMovesLeft = false;
							}
						}
						for (int i = 0; (i < cardCount)
								&& noMovesLeft; i++) {
							if ((cardStates[i] == 1)
									&& canMatchAny(i)) {
								noMovesLeft = false;
							}
						}
						// The guard on slot 4 starts the 4000 timer once, instead of restarting it
						// on every tick that noMovesLeft holds.
						if (noMovesLeft && (taskStates[4] != 1)) {
							taskElapsed[4] = 0;
							taskDurations[4] = 4000;
							taskStates[4] = 1;
						}
					}
					break;
				}
				case 2: {
					if (turnUncoveredCards()) {
						taskStates[1] = 1;
						taskDurations[1] = 100;
						turnAnimation.start(2, 0, 0, true);
						setState(7);
					} else {
						setState(1);
					}
					rebuildSelection();
					int newCard;
					if ((newCard = findClosestCard(cardX[focusIndex],
							cardY[focusIndex], focusIndex)) != -1) {
						focusIndex = newCard;
					} else {
						setPlayPhase(1);
					}
					break;
				}
				case 4: 
					if (levelWon) {
						if (deckEmpty) {
							// The count is clamped so an overshoot spawns nothing: a quota of 5
							// with 7 done gives 0.
							int remaining = Math.max(clearedCellCount - matchCount, 0);
							for (int i = 0; i < remaining; i++) {
								placeJewel(randomSpawnSuit());
							}
							setState(9);
							timeLeft = 4000;
						} else {
							if (questMode && (earnedAchievements[11] == false)) {
								achievedFlags[11] = true;
							}
							dealCard(0, false);
						}
					} else {
						setState(9);
						timeLeft = 4000;
					}
					break;
				case 5: 
					updateJewelBoard(elapsed);
					break;
				case 6: {
					// Board positions use col * scaleNum / scaleDen, multiplying first to keep
					// precision: with a card width of 24 and column 5, 5 * 24 / 8 = 15 px.
					scaleNum = getCardWidth();
					scaleDen = 8;
					scaleNumY = getCardHeight();
					scaleDenY = 11;
					pileCount = initialPileCount;
					deckEmpty = false;
					hasSlow = false;
					noMovesLeft = false;
					levelWon = false;
					pileCursor = 0;
					baseScore = 0;
					multiplier = 1;
					comboCount = 0;
					bestCombo = 0;
					// These per-slot tables have 10 entries, matching moveCards and the fixed
					// 10-step loops above.
					historyCards = new short[10];
					historyModes = new int[10];
					historyPileTops = new short[10][pileCapacity];
					historyPiles = new byte[10];
					historyAllowWild = new boolean[10];
					historyAllowSameSuit = new boolean[10];
					historyHasSlow = new boolean[10];
					historyPileCounts = new byte[10];
					historyComboCounts = new int[10];
					historyBaseScores = new int[10];
					historyMultipliers = new int[10];
					historyComboPiles = new byte[10];
					for (int i = 0; i < 10; i++) {
						historyComboPiles[i] = -128;
					}
					historySpawnCounts = new byte[10];
					historyMovesLeft = new int[10];
					historyHead = -1;
					undosLeft = 10;
					undoableMoves = 0;
					moveFromX = new int[10];
					moveFromY = new int[10];
					moveToX = new int[10];
					moveToY = new int[10];
					moveSlotKinds = new int[10];
					moveElapsed = new int[10];
					moveDurations = new int[10];
					moveCards = new int[10];
					for (int i = 0; i < moveCards.length; i++) {
						moveCards[i] = -1;
					}
					laidOutCount = 0;
					taskStates = new int[8];
					taskElapsed = new int[8];
					taskDurations = new int[8];
					taskStates[0] = 1;
					taskDurations[0] = 150;
					playedCard = -1;
					summaryStep = 0;
					spawnSuits = new int[10];
					spawnSuitCount = 0;
					// spawnSuits has 10 entries, so suitCounts may hold at most 10 positive values; an
					// eleventh would overflow it.
					for (int i = 0; i < suitCounts.length; i++) {
						if (suitCounts[i] > 0) {
							spawnSuits[spawnSuitCount] = i;
							spawnSuitCount++;
						}
					}
					pendingSpawns = 0;
					drawMode = 1;
					leftSoftLabel = null;
					rightSoftLabel = exitLabel;
					achievedFlags = new boolean[32];
					this.dialogState = 0;
					// These offsets are 1/32 of the screen: 240 gives 7.
					dialogX = screenWidth >> 5;
					dialogY = screenHeight >> 5;
					resetBoardLayout();
					resetCardTable();
					resetNavigation();
					resetMessages();
					pileTops = new short[pileCapacity];
					for (int i = 0; i < pileTops.length; i++) {
						pileTops[i] = -1;
					}
					allowWild = false;
					allowSameSuit = false;
					startLevel();

					footerIconWidth = SpriteSheet.frameData[cardSprites.getOffsets()[2]
							+ 1680 + 2];
					footerIconHeight = SpriteSheet.frameData[cardSprites.getOffsets()[2]
							+ 1680 + 3];
					int minFooterH = Math.max(getSoftKeyHeight(), Math
							.max(effectFrameCount, footerIconHeight));

					iconWidth = sheetValue(true, 15, cardSprites);
					iconWildW = sheetValue(true, 14, cardSprites);
					widthLeft = sheetValue(true, 17, cardSprites);
					iconSameW = sheetValue(true, 16, cardSprites);
					maxWidthTrue = Math.max(iconWidth, iconWildW);
					maxWidthTrue = Math.max(maxWidthTrue, widthLeft);
					// The 2 adds padding to the widest icon.
					maxWidthTrue = Math.max(maxWidthTrue, iconSameW) + 2;

					bottomBarHeight = sheetValue(false, 15, cardSprites);
					heightFire = sheetValue(false, 14, cardSprites);
					heightLeft = sheetValue(false, 17, cardSprites);
					heightRight = sheetValue(false, 16, cardSprites);
					footerH = Math.max(bottomBarHeight, heightFire);
					footerH = Math.max(footerH, heightLeft);
					footerH = Math.max(minFooterH, Math
							.max(footerH, heightRight));

					// The width is the last column's offset plus one card: with cellUnitsX 16 and
					// card width 24, 16 * 24 / 8 + 24 = 72.
					int boardPixelWidth = cellUnitsX
							* scaleNum / scaleDen + getCardWidth();
					int boardPixelHeight = (cellUnitsY * scaleNumY
							/ scaleDenY)
							+ getCardHeight() + 2;
					boardLeft = (screenWidth - boardPixelWidth) >> 1;
					// The board is centred in the height left after this bottom area, or pinned to
					// 0 if it does not fit: a screen of 320 with an area of 80 and a board of 180
					// gives boardTop 30.
					int bottomArea = Math.max(boardPixelHeight(),
							(footerH << 1) + 0);
					int availableHeight = screenHeight - bottomArea;
					if (boardPixelHeight < availableHeight) {
						boardTop = (availableHeight - boardPixelHeight) >> 1;
					} else {
						boardTop = 0;
					}
					taskStates[7] = 1;
					taskDurations[7] = 4000;
					idleHintOn = false;
					earnedAchievements = new boolean[32];
					// savedFlags must hold at least 32 entries. State 9 copies achievements back
					// into savedFlags only on the path that shows text 182.
					System.arraycopy(savedFlags, 0, earnedAchievements, 0, 32);
					earnedAchievements[28] = false;
					focusIndex = 0;
					browsingTips = false;
					browsedTip = 0;
					dirtyXs = new int[30];
					dirtyYs = new int[30];
					dirtyWidths = new int[30];
					dirtyHeights = new int[30];
					dirtyCount = 0;
					hudDirty = true;
					fullRedraw = true;
					undoUsed = false;
					resumeFlag = false;
					setState(0);
					break;
				}
				case 7: 
					advanceTasks(elapsed);
					break;
				case 8: 
					advanceTasks(elapsed);
					// The summary text is built only while headerText is null, so the wrapping and
					// high-score save run once and not on every tick.
					if (headerText == null) {
						short margin = SpriteSheet.frameData[menuSprites.getOffsets()[2] + 231 + 2];
						int sideMargin = Math.max(screenWidth >> 7, margin) + marginX;
						int wrapWidth = screenWidth - (sideMargin << 1);
						char[] titleChars = stringAt(171, hudTexts, 3);
						StringBuffer baseBuffer = new StringBuffer();
						baseBuffer.append(stringAt(175, hudTexts, 3));
						baseBuffer.append(new StringBuffer().append(" ").append(baseScore).toString());
						char[] baseChars = baseBuffer.toString().toCharArray();
						StringBuffer bonusBuffer = new StringBuffer();
						bonusBuffer.append(stringAt(173, hudTexts, 3));
						bonusBuffer.append(new StringBuffer().append(" ").append(bonusPoints).toString());
						char[] bonusChars = bonusBuffer.toString().toCharArray();
						StringBuffer totalBuffer = new StringBuffer();
						totalBuffer.append(stringAt(179, hudTexts, 3));
						totalBuffer.append(new StringBuffer().append(" ").append(baseScore + bonusPoints).toString());
						char[] totalChars = totalBuffer.toString().toCharArray();
						char[] footerChars = stringAt(176, hudTexts, 3);
						char[] multiplierLabel = stringAt(177, hudTexts, 3);
						char[] comboLabel = stringAt(178, hudTexts, 3);
						char[] recordChars;
						char[] bestChars;
						if (newRecord) {
							recordChars = stringAt(183, hudTexts, 3);
							runScores[selectedLevelIndex] = baseScore + bonusPoints;
							saveProgress(-1);
							showRecord = true;
							StringBuffer bestBuffer = new StringBuffer();
							bestBuffer.append(stringAt(180, hudTexts, 3));
							bestBuffer.append(new StringBuffer().append(" ").append(runTotal).toString());
							bestChars = bestBuffer.toString().toCharArray();
						} else {
							recordChars = "".toCharArray();
							bestChars = "".toCharArray();
							showRecord = false;
						}
						headerText = wrapLines(boldFont, titleChars, wrapWidth, null);
						StringBuffer levelBuffer = new StringBuffer();
						// levelNumber splits into stages of 8 rounds, both shown from 1: levelNumber
						// 13 gives stage 2, round 6.
						int stage = levelNumber / 8;
						int round = levelNumber - stage * 8;
						stage++;
						round++;
						levelBuffer.append(stringAt(172, hudTexts, 3));
						levelBuffer.append(new StringBuffer().append(" ").append(stage).append("  ").toString());
						levelBuffer.append(stringAt(174, hudTexts, 3));
						levelBuffer.append(new StringBuffer().append(" ").append(round).toString());
						char[] levelChars = levelBuffer.toString().toCharArray();
						levelText = wrapLines(boldFont, levelChars, wrapWidth, null);
						baseScoreText = wrapLines(boldFont, baseChars, wrapWidth, null);
						bonusScoreText = wrapLines(boldFont, bonusChars, wrapWidth, null);
						totalScoreText = wrapLines(boldFont, totalChars, wrapWidth, null);
						messageText = wrapLines(boldFont, footerChars, wrapWidth, null);
						if (showRecord) {
							recordText = wrapLines(boldFont, recordChars, wrapWidth, null);
						}
						char[] multiplierChars = new StringBuffer().append(multiplier).append("x").toString().toCharArray();
						// The label wraps in the width left after the value plus a 5 px gap.
						int multiplierWidth = boldFont.charsWidth(multiplierChars, 0, multiplierChars.length) + 5;
						multiplierText = wrapLines(boldFont, multiplierLabel, wrapWidth - multiplierWidth, null);
						// The combo is shown as bestCombo + 1.
						char[] comboChars = Integer.toString(bestCombo + 1).toCharArray();
						int comboWidth = boldFont.charsWidth(comboChars, 0, comboChars.length) + 5;
						comboText = wrapLines(boldFont, comboLabel, wrapWidth - comboWidth, null);
						if (showRecord) {
							bestText = wrapLines(boldFont, bestChars, wrapWidth, null);
						}
						// Record lines are counted only when shown, matching the two arrays that
						// are built only in that case.
						textLineCount = headerText.length + comboText.length + multiplierText.length
								+ baseScoreText.length + bonusScoreText.length + totalScoreText.length
								+ messageText.length + levelText.length;
						if (showRecord) {
							textLineCount += bestText.length + recordText.length;
						}
						listHeight = screenHeight - buttonHeight - getSoftKeyHeight();
						pushScroll(listHeight, textLineCount, boldFont.getHeight() + 3, 0, true);
						this.scrollActive = true;
						taskDurations[3] = 300;
						taskStates[3] = 1;
					}
					if (!isKeyPressed(14) && !isKeyPressed(leftSoftKeyCode)) {
						if (isKeyPressed(16) && !isScrollAtEnd()) {
							summaryStep++;
						}
						handleScrollKeys();
						break;
					}
					// A key press first forces summaryStep to 11, so the second press passes either
					// threshold. Key 16 can also raise it while the animation runs. Once over the
					// threshold, a press leaves for screen 14 if the animation is done and
					// otherwise skips ahead one step.
					if (summaryStep > (showRecord ? 10 : 9)) {
						if (isScrollAtEnd()) {
							popScroll();
							this.scrollActive = false;
							replacePhase(14);
							break;
						}
						scrollPageDown();
						handleScrollKeys();
						break;
					}
					summaryStep = 11;
					break;
				case 9: 
					fullRedraw = true;
					if (levelWon) {
						boardMessage = 5;
						if (!isKeyPressed(14) && !tickTimer(elapsed) && !isKeyPressed(leftSoftKeyCode)) {
							break;
						}
						if (questMode) {
							initCorners();
							setState(11);
							break;
						}
						updateBest(levelNumber, baseScore, false);
						replacePhase(10);
						break;
					}
					boardMessage = 4;
					if (!isKeyPressed(14) && !tickTimer(elapsed) && !isKeyPressed(leftSoftKeyCode)) {
						break;
					}
					layoutDialogText(182, hudTexts, 3, null);
					boardMessage = 6;
					setState(10);
					System.arraycopy(earnedAchievements, 0, savedFlags, 0, 32);
					break;
				case 10: 
					if (isKeyPressed(leftSoftKeyCode)) {
						popScroll();
						this.scrollActive = false;
						boardMessage = -2;
						confirmQuit();
						break;
					}
					if (isKeyPressed(rightSoftKeyCode)) {
						popScroll();
						this.scrollActive = false;
						boardMessage = -2;
						if (questMode) {
							replacePhase(14);
							break;
						}
						replacePhase(10);
						break;
					}
					handleScrollKeys();
					break;
				default:
					if (state == 11) {
						// cornerElapsed stops growing once it reaches 250, so it ends between 250
						// and 249 + elapsed.
						if (cornerElapsed < 250) {
							cornerElapsed += elapsed;
						}
						if (cornerElapsed >= 250) {
							if (cornersOpening) {
								cornersOpening = false;
								cornerElapsed = 0;
								if (levelWon) {
									setState(8);
								}
								// The cursor starts on the last jewel's cell, not on cell 0 (off the board).
								resetCursor();
								pushState(5);
							} else {
								setState(1);
								fullRedraw = true;
							}
						}
					}
					break;
				}
			}
			// achievedFlags is created during setup, so dialogs are not processed before setup has
			// run.
			if ((oldState != 6) && (achievedFlags != null)) {
				// blinkClock accumulates elapsed time; dialogs 2, 3, 5, 6 and 7 close once it reaches
				// dialogDuration, or earlier on key 14.
				blinkClock += elapsed;
				final int previousDialog;
				switch (previousDialog = this.dialogState) {
				case 0: 
				case 4: 
					checkAchievements();
					// The bonus is awarded only if the queue left no dialog open, and it is passed
					// the dialog state from before the queue ran.
					if (this.dialogState == 0) {
						checkJewelBoardTips(previousDialog);
					}
					break;
				case 1: 
					if ((isKeyPressed(leftSoftKeyCode) || isKeyPressed(14))
							&& isScrollAtEnd()) {
						if (browsingTips) {
							browsedTip++;
							showTip();
						} else {
							this.dialogState = 0;
							popScroll();
							this.scrollActive = false;
							if (messageId == 1) {
								achievedFlags[2] = true;
								this.dialogState = 4;
							} else if (messageId == 3) {
								achievedFlags[4] = true;
								this.dialogState = 4;
							} else if (messageId == 6) {
								achievedFlags[7] = true;
								this.dialogState = 4;
							} else if (messageId == 13) {
								achievedFlags[14] = true;
								this.dialogState = 4;
							} else if (messageId == 15) {
								achievedFlags[16] = true;
								this.dialogState = 4;
							}
							if ((messageId == 17) || (messageId == 18)
									|| (messageId == 19) || (messageId == 20)
									|| (messageId == 21) || (messageId == 23)) {
								messageId = -1;
								this.dialogState = 6;
							}

							// messageId 13 also passes the check above, so it first raises flag 14
							// and dialog 4, then lands here; dialog 7 and a messageId of -1 win,
							// and the order of these two checks decides that.
							if ((messageId == 10) || (messageId == 12)
									|| (messageId == 13) || (messageId == 11)) {
								messageId = -1;
								this.dialogState = 7;
							}

						}
					} else {
						if (isKeyPressed(leftSoftKeyCode)) {
							scrollPageDown();
						}
						handleScrollKeys();
					}
					break;
				case 2: 
					if ((blinkClock >= dialogDuration)
							|| isKeyPressed(14)) {
						this.dialogState = 0;
						// Achievement 3 can be offered only after achievement 2 is earned, and
						// achievement 1 takes priority.
						if (earnedAchievements[1] == false) {
							achievedFlags[1] = true;
							this.dialogState = 4;
						} else if ((earnedAchievements[2] != false)
								&& (earnedAchievements[3] == false)) {
							achievedFlags[3] = true;
							this.dialogState = 4;
						}
					}
					break;
				case 3: 
					if ((blinkClock >= dialogDuration)
							|| isKeyPressed(14)) {
						this.dialogState = 0;
					}
					break;
				case 5: 
					if ((blinkClock >= dialogDuration)
							|| isKeyPressed(14)) {
						this.dialogState = 0;
						if (earnedAchievements[15] == false) {
							achievedFlags[15] = true;
							this.dialogState = 4;
						}
					}
					break;
				case 6: 
				case 7: 
					if ((blinkClock >= dialogDuration)
							|| isKeyPressed(14)) {
						// States 6 and 7 are entered with messageId set to -1, so only a message
						// raised meanwhile reopens dialog 1.
						if (messageId != -1) {
							this.dialogState = 1;
						} else {
							this.dialogState = 0;
						}
					}
					break;
				default:
					break;
				}
			}
			// Soft-key labels follow the current state and dialog
			if (undoUsed == false) {
				Object leftLabel = null;
				Object rightLabel = exitLabel;
				if (this.dialogState != 0) {
					leftLabel = primaryLabel;
				} else if (state == 8) {
					leftLabel = primaryLabel;
				} else if (state == 1) {
					// The state-1 label appears only with hints or on level 2, at least one life
					// left, and levelWon not set.
					if (((undoableMoves > 0) || (currentLevel == 2))
							&& (undosLeft > 0) && (levelWon == false)) {
						leftLabel = undoLabel;
					} else {
						leftLabel = null;
					}
				} else if (state == 5) {
					if (jewelState == 7) {
						leftLabel = primaryLabel;
					} else {
						leftLabel = null;
					}
				} else if ((state == 9) || (state == 0)
						|| (state == 12) || (state == 4)) {
					leftLabel = primaryLabel;
				} else if (state == 10) {
					leftLabel = yesLabel;
					rightLabel = noLabel;
				}
				// Labels are compared by reference. A corner's rectangle is registered only when
				// its label object changes, and only once setup has created dirtyXs.
				if (leftSoftLabel != leftLabel) {
					leftSoftLabel = leftLabel;
					if (dirtyXs != null) {
						addDirtyRect(0, screenHeight - getSoftKeyHeight(),
								getSoftKeyWidth(), getSoftKeyHeight());
					}
				}
				if (rightSoftLabel != rightLabel) {
					rightSoftLabel = rightLabel;
					if (dirtyXs != null) {
						addDirtyRect(screenWidth - getSoftKeyWidth(),
								screenHeight - getSoftKeyHeight(),
								getSoftKeyWidth(), getSoftKeyHeight());
					}
				}
			}
			return;
		}
		// Reached only when the gate above fails (the body returns early). Clearing the flag means
		// one pending skip swallows exactly one tick; pushPhase(7) runs on every tick the gate
		// fails.
		skipNextTick = false;
		pushPhase(7);
	}

    /**
     * Does nothing in state 8. browsedTip is not advanced here; it restarts at 0 unless a dialog is
     * already open (dialogState 1).
     */
    private void showTip() {
        if (state != 8) {
            if (dialogState != 1) {
                browsedTip = 0;
            }
            browsingTips = true;
            int textIndex = 198 + browsedTip;
            // Any index past 222 closes the dialog instead of drawing.
            if (textIndex > 222) {
                dialogState = 0;
                return;
            }
            short panelHeight = SpriteSheet.frameData[wildCardSprites.getOffsets()[2] + 378 + 3];
            // Enough newlines to fill the panel height plus one. For example, panel height 40 with
            // font height 9 gives 40 / 12 + 1 = 4.
            int rows = panelHeight / (smallFont.getHeight() + 3) + 1;
            StringBuffer buf = new StringBuffer();
            for (int k = 0; k < rows; k++) {
                buf.append('\n');
            }
            char[] blank = buf.toString().toCharArray();
            char[][] lines = new char[8][];
            // All eight entries share the same array.
            for (int k = 0; k < 8; k++) {
                lines[k] = blank;
            }
            layoutDialogText(textIndex, popupTexts, 5, lines);
        }
    }

    private void checkAchievements() {
        boolean handled = false;
        boolean showText = false;
        boolean openBlankDialog = false;
        boolean blankLines = false;
        boolean openTextDialog = false;
        char[][] lines = null;
        int textIndex = 0;
        // Scans the 32 pending slots and stops after the first one it handles, so at most one
        // dialog opens per call. The flags are not reset between slots; that works only because
        // any slot that sets one also ends the loop.
        for (int i = 0; i < 32 & !handled; i++) {
            if (!earnedAchievements[i] && achievedFlags[i]) {
                switch (i) {
                    case 0:
                        dialogDuration = 600;
                        dialogState = 2;
                        handled = true;
                        break;
                    case 1:
                        showText = true;
                        textIndex = 198;
                        break;
                    case 2:
                        dialogDuration = 600;
                        dialogState = 2;
                        handled = true;
                        break;
                    case 3:
                        showText = true;
                        textIndex = 199;
                        break;
                    case 4:
                        showText = true;
                        textIndex = 200;
                        break;
                    case 5:
                        dialogDuration = 600;
                        dialogState = 3;
                        handled = true;
                        break;
                    case 6:
                        showText = true;
                        textIndex = 202;
                        break;
                    case 7:
                        dialogDuration = 600;
                        dialogState = 3;
                        handled = true;
                        break;
                    case 8:
                        showText = true;
                        textIndex = 201;
                        break;
                    case 9:
                        showText = true;
                        textIndex = 203;
                        break;
                    case 10:
                        openTextDialog = true;
                        showText = true;
                        textIndex = 204;
                        break;
                    case 11:
                        openTextDialog = true;
                        showText = true;
                        textIndex = 206;
                        break;
                    case 12:
                        openTextDialog = true;
                        showText = true;
                        textIndex = 205;
                        break;
                    case 13:
                        openTextDialog = true;
                        showText = true;
                        textIndex = 211;
                        break;
                    case 14:
                        dialogDuration = 600;
                        dialogState = 5;
                        handled = true;
                        break;
                    case 15:
                        showText = true;
                        textIndex = 212;
                        break;
                    case 16:
                        dialogDuration = 600;
                        dialogState = 5;
                        handled = true;
                        break;
                    case 17:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 207;
                        break;
                    case 18:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 216;
                        break;
                    case 19:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 218;
                        break;
                    case 20:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 217;
                        break;
                    case 21:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 221;
                        break;
                    case 22:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 219;
                        break;
                    case 23:
                        blankLines = true;
                        openBlankDialog = true;
                        showText = true;
                        textIndex = 220;
                        break;
                    case 24:
                        showText = true;
                        textIndex = 210;
                        break;
                    case 25:
                        showText = true;
                        textIndex = 209;
                        break;
                    case 26:
                        showText = true;
                        textIndex = 222;
                        break;
                    case 27:
                        blankLines = true;
                        showText = true;
                        textIndex = 208;
                        break;
                    case 28:
                        showText = true;
                        textIndex = 223;
                        break;
                    default:
                        break;
                }
            }
            // Runs on every pass, so after the loop messageId holds the handled slot, or 31 when
            // nothing was handled.
            messageId = i;
            if (blankLines) {
                short panelHeight = SpriteSheet.frameData[wildCardSprites.getOffsets()[2] + 378 + 3];
                int rows = panelHeight / (smallFont.getHeight() + 3) + 1;
                StringBuffer buf = new StringBuffer();
                for (int k = 0; k < rows; k++) {
                    buf.append('\n');
                }
                char[] blank = buf.toString().toCharArray();
                lines = new char[8][];
                for (int k = 0; k < 8; k++) {
                    lines[k] = blank;
                }
            }
            if (showText) {
                layoutDialogText(textIndex, popupTexts, 5, lines);
                handled = true;
            }
            // This must come after layoutDialogText, which sets dialogState to 1; these two override
            // it with 6 or 7. Slot 27 sets blankLines without either flag, so its dialog stays in
            // state 1.
            if (openBlankDialog) {
                dialogState = 6;
                dialogDuration = 600;
            }
            if (openTextDialog) {
                dialogState = 7;
                dialogDuration = 600;
            }
            // Slots with no case (29 to 31) are never handled, so their pending flag stays set.
            if (handled) {
                achievedFlags[i] = false;
                // Slot 8 is cleared from the pending list but never recorded as achieved, so it
                // can be raised and shown again. Every other handled slot shows only once.
                if (i != 8) {
                    earnedAchievements[i] = true;
                }
                blinkClock = 0;
            }
        }
    }

    private void layoutDialogText(int textIndex, char[][] table, int section, char[][] extraLines) {
        // The box spans the screen minus dialogX on each side and starts at half the screen height.
        // layoutText then shrinks the height to fit the text.
        dialogWidth = screenWidth - (dialogX << 1);
        dialogHeight = screenHeight >> 1;
        dialogHeight = layoutText(dialogWidth, dialogHeight, stringAt(textIndex, table, section), extraLines);
        playSound(10, 1);
        // Only section 5 marks the dialog as open.
        if (section == 5) {
            dialogState = 1;
        }
    }

    private int layoutText(int width, int height, char[] text, char[][] extraLines) {
        // Width 200 leaves 200 - 4 - 8 = 188 for text.
        innerWidth = width - 4 - 8;
        innerHeight = height - 4 - (Math.max(0, getTopPad()) << 1);
        // At most three lines are shown at once; the rest scrolls.
        if (innerHeight / (effectFrameCount + 3) > 3) {
            innerHeight = (effectFrameCount + 3) * 3;
            height = innerHeight + 4 + (Math.max(0, getTopPad()) << 1);
        }
        dialogLines = wrapLines(boldFont, text, innerWidth, extraLines);
        pushScroll(innerHeight, dialogLines.length, effectFrameCount + 3, 0, true);
        scrollActive = true;
        int lineCount = dialogLines.length;
        // When the text does not fit, the box keeps its full height and scrolls.
        if (scrollPageLines() < lineCount) {
            return height;
        }
        // Drops the gap after the last line. With effectFrameCount 10, two lines take 2 * 13 - 3 =
        // 23, plus 4 and twice the top pad (never below 0).
        int textHeight = lineCount * (effectFrameCount + 3) - 3;
        return 4 + (Math.max(0, getTopPad()) << 1) + textHeight;
    }

    private void drawTextBox(Graphics g, int x, int y, char[][] lines, int width, int height) {
        short border = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4];
        // The dirty rectangle counts the border twice, while the panel is drawn with one border
        // added.
        addDirtyRect(x, y, width, height + 2 * border);
        drawPanel(g, x, y, width, height + border);
        int top = y + border / 2;
        int textX = x + 2 + 4;
        int textY = top + 2 + 0 + getTopPad();
        drawTextBlock(g, boldFont, lines, textX, textY, innerWidth, getScrollLine(), scrollPageLines(), true);
        g.setColor(0);
        int arrowX = x + width - 2 - getRightPad();
        int upArrowY = top + 2;
        int downArrowY = top + height - 2 - getTopPad();
        // The up and down arrows appear only when the text can scroll that way.
        if (!isScrollAtTop()) {
            menuSprites.drawFrame(g, 33, -1, arrowX, upArrowY);
        }
        if (!isScrollAtEnd()) {
            menuSprites.drawFrame(g, 32, -1, arrowX, downArrowY);
        }
    }

    private int getRightPad() {
        // Read from menuSprites's frame data, so this changes with that sprite.
        return SpriteSheet.frameData[menuSprites.getOffsets()[2] + 231 + 2];
    }

    private int getTopPad() {
        return SpriteSheet.frameData[menuSprites.getOffsets()[2] + 231 + 3];
    }

    private void drawCards(Graphics g, int x, int y, int movingCard, boolean highlight, boolean foreground) {
        for (int i = 0; i < cardCount; i++) {
            if (i != movingCard) {
                // Each call draws either the back layer (foreground false: cards in state 1 and
                // empty slots in state 2) or the front layer (the hovered card and state 4 drag
                // glows). States 0 and 3 are never drawn.
                switch (cardStates[i]) {
                    case 0:
                    case 3:
                        break;
                    case 1:
                        // In the front layer only the hovered card is redrawn, and only when
                        // highlight is set.
                        if (foreground && (!highlight || i != idleHintCard)) {
                            break;
                        }
                        // Board coordinates are multiplied before dividing to keep precision, e.g.
                        // 40 * 3 / 2 = 60.
                        drawCard(g, x + cardX[i] * scaleNum / scaleDen, y + cardY[i] * scaleNumY / scaleDenY, cardFace[i], cardSuit[i], false,
                                highlight && i == idleHintCard, false, false);
                        break;
                    case 2:
                        // Empty slots belong to the back layer only.
                        if (!foreground) {
                            drawCardBack(g, x + cardX[i] * scaleNum / scaleDen, y + cardY[i] * scaleNumY / scaleDenY);
                        }
                        break;
                    case 4:
                        if (foreground) {
                            drawTurningCard(g, x + cardX[i] * scaleNum / scaleDen, y + cardY[i] * scaleNumY / scaleDenY);
                        }
                        break;
                    default:
                        System.out.println("unknown/unhandled cardState");
                        break;
                }
            }
        }
        // Skipped in the loop above and drawn last, so the moving card sits on top of the others.
        if (movingCard >= 0) {
            // The moving card is interpolated between its start and end positions.
            int card = moveCards[0];
            // Linear step from start to end, e.g. from 10 to 50 at step 2 of 8 gives 10 + 2 * 40 /
            // 8 = 20. moveDurations[0] must not be zero. The card drawn is moveCards[0], not
            // movingCard.
            int px = moveFromX[0] + moveElapsed[0] * (moveToX[0] - moveFromX[0]) / moveDurations[0];
            int py = moveFromY[0] + moveElapsed[0] * (moveToY[0] - moveFromY[0]) / moveDurations[0];
            addDirtyRect(x + px * scaleNum / scaleDen, y + py * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
            drawCard(g, x + px * scaleNum / scaleDen, y + py * scaleNumY / scaleDenY, cardFace[card], cardSuit[card], false, false, false, false);
        }
    }

    private void drawCardBack(Graphics g, int x, int y) {
        boolean visible = true;
        // Uses the same culling rule as drawCard.
        if (!fullRedraw && dialogState == 0) {
            visible = rectsOverlap(clipLeft, clipRight, clipTop, clipBottom, x, y, getCardWidth(), getCardHeight());
        }
        if (visible) {
            cardSprites.drawFrame(g, 181, -1, x, y);
        }
    }

    private void drawCard(Graphics g, int x, int y, int face, int suit, boolean selected, boolean highlighted, boolean zoomed, boolean force) {
        boolean visible = true;
        // Off-screen culling applies only while the dirty list has room and no dialog is open. A
        // full redraw or an open dialog draws every card, and force draws regardless.
        if (!fullRedraw && dialogState == 0) {
            visible = rectsOverlap(clipLeft, clipRight, clipTop, clipBottom, x, y, getCardWidth(), getCardHeight());
        }
        if (visible || force) {
            int frame = 0;
            boolean special = false;
            // Suit 10 draws from wildCardSprites instead of cardSprites. Each face 13 to 22 has its own
            // frame for language 1, 4 and 2, and a base frame for any other value.
            if (suit == 10) {
                switch (face) {
                    case 13:
                        frame = language == 1 ? 21 : language == 4 ? 43 : language == 2 ? 32 : 1;
                        special = true;
                        break;
                    case 14:
                        frame = language == 1 ? 30 : language == 4 ? 52 : language == 2 ? 41 : 10;
                        special = true;
                        break;
                    case 15:
                        frame = language == 1 ? 22 : language == 4 ? 44 : language == 2 ? 33 : 2;
                        special = true;
                        break;
                    case 16:
                        frame = language == 1 ? 23 : language == 4 ? 45 : language == 2 ? 34 : 3;
                        special = true;
                        break;
                    case 17:
                        frame = language == 1 ? 24 : language == 4 ? 46 : language == 2 ? 35 : 4;
                        special = true;
                        break;
                    case 18:
                        frame = language == 1 ? 27 : language == 4 ? 49 : language == 2 ? 38 : 7;
                        special = true;
                        break;
                    case 19:
                        frame = language == 1 ? 28 : language == 4 ? 50 : language == 2 ? 39 : 8;
                        special = true;
                        break;
                    case 20:
                        frame = language == 1 ? 26 : language == 4 ? 48 : language == 2 ? 37 : 6;
                        special = true;
                        break;
                    case 21:
                        frame = language == 1 ? 25 : language == 4 ? 47 : language == 2 ? 36 : 5;
                        special = true;
                        break;
                    case 22:
                        frame = language == 1 ? 29 : language == 4 ? 51 : language == 2 ? 40 : 9;
                        special = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Each suit's frames start 18 apart. For example, suit 2 with face 1 gives 37 + 1
                // + 12 = 50. An unlisted suit leaves frame at 0 and so starts from 1.
                switch (suit) {
                    case 0:
                        frame = 1;
                        break;
                    case 1:
                        frame = 19;
                        break;
                    case 2:
                        frame = 37;
                        break;
                    case 3:
                        frame = 55;
                        break;
                    case 4:
                        frame = 73;
                        break;
                    case 5:
                        frame = 91;
                        break;
                    case 6:
                        frame = 109;
                        break;
                    case 7:
                        frame = 127;
                        break;
                    case 8:
                        frame = 145;
                        break;
                    case 9:
                        frame = 163;
                        break;
                    default:
                        break;
                }
                frame++;
                switch (face) {
                    case 0:
                        break;
                    case 1:
                        frame += 12;
                        break;
                    case 2:
                        frame += 11;
                        break;
                    case 3:
                        frame += 10;
                        break;
                    case 4:
                        frame += 9;
                        break;
                    case 5:
                        frame += 8;
                        break;
                    case 6:
                        frame += 7;
                        break;
                    case 7:
                        frame += 6;
                        break;
                    case 8:
                        frame += 5;
                        break;
                    case 9:
                        frame += 4;
                        break;
                    // Faces 10 to 12 pick alternate frames depending on language. The other faces
                    // use a fixed offset that falls as the face rises.
                    case 10:
                        if (language == 1) {
                            frame += 15;
                            break;
                        }
                        if (language == 3) {
                            frame += 16;
                            break;
                        }
                        frame += 3;
                        break;
                    case 11:
                        if (language != 1 && language != 3) {
                            frame += 2;
                            break;
                        }
                        frame += 14;
                        break;
                    case 12:
                        if (language == 1) {
                            frame += 13;
                            break;
                        }
                        frame++;
                        break;
                    default:
                        break;
                }
            }
            if (zoomed) {
                // Fixed-point scale that enlarges the card, drawn centred on its normal position.
                int scale = Assets.divide(Assets.toFixed(getZoomedCardHeight()), Assets.toFixed(getCardHeight()));
                int zoomedWidth = Assets.toInt(Assets.multiply(Assets.toFixed(getCardWidth()), scale));
                int zoomedHeight = Assets.toInt(Assets.multiply(Assets.toFixed(getCardHeight()), scale));
                int offsetX = zoomedWidth / 2 - getCardWidth() / 2;
                int offsetY = zoomedHeight / 2 - getCardHeight() / 2;
                if (special) {
                    wildCardSprites.drawFrame(g, 53, -1, x - offsetX, y - offsetY);
                    wildCardSprites.drawScaledFrame(g, frame, frame, x - offsetX, y - offsetY, scale);
                } else {
                    cardSprites.drawFrame(g, 258, -1, x - offsetX, y - offsetY);
                    cardSprites.drawScaledFrame(g, frame, frame, x - offsetX, y - offsetY, scale);
                }
                addDirtyRect(x - offsetX, y - offsetY, zoomedWidth, zoomedHeight);
            } else if (special) {
                wildCardSprites.drawFrame(g, 54, -1, x, y);
                wildCardSprites.drawFrame(g, frame, frame, x, y);
            } else {
                cardSprites.drawFrame(g, 0, -1, x, y);
                cardSprites.drawFrame(g, frame, frame, x, y);
            }
            if (selected) {
                cardSprites.drawFrame(g, 182, -1, x, y);
            }
            // The highlight overlay uses idleHintAnimation's current frame and adds its own dirty rectangle.
            if (highlighted) {
                idleHintAnimation.sheet.drawFrame(g, idleHintAnimation.frame, -1, x, y);
                addDirtyRect(x, y, getCardWidth(), getCardHeight());
            }
        }
    }

    private void drawTurningCard(Graphics g, int x, int y) {
        short glowWidth = SpriteSheet.frameData[cardSprites.getOffsets()[2] + 1575 + 2];
        short glowHeight = SpriteSheet.frameData[cardSprites.getOffsets()[2] + 1575 + 3];
        // Widens the dirty rectangle by the card/glow size difference on every side. For example,
        // card width 30 and glow width 36 give x - 6 and width 36 + 12 = 48.
        addDirtyRect(x - Math.abs(getCardWidth() - glowWidth), y - Math.abs(getCardHeight() - glowHeight),
                glowWidth + 2 * Math.abs(getCardWidth() - glowWidth), glowHeight + 2 * Math.abs(getCardHeight() - glowHeight));
        turnAnimation.sheet.drawFrame(g, turnAnimation.frame, -1, x, y);
    }

    /** Records a dirty rectangle; when the list is full the whole screen is marked for redraw. */
    private void addDirtyRect(int x, int y, int width, int height) {
        // Holds 29 rectangles at most. After that, fullRedraw switches off culling in drawCard and
        // drawCardBack, so everything is drawn.
        if (dirtyCount < 29) {
            dirtyXs[dirtyCount] = x;
            dirtyYs[dirtyCount] = y;
            dirtyWidths[dirtyCount] = width;
            dirtyHeights[dirtyCount] = height;
            dirtyCount++;
            return;
        }
        fullRedraw = true;
    }

   /**
    * Paints one frame. State 8 is the scrolling text list, and state 5 hands off to paintJewelBoard.
    * Every other state repaints the board inside the union of the dirty rectangles, and tutorial
    * highlights and titles are drawn on top.
    */
   private void paintGame(Graphics graphics) {
      int boardState;
      if ((boardState = this.state) == 8) {
         int showUpArrow = 0;
         int showDownArrow = 0;
         short arrowWidth = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 231 + 2];
         short arrowHeight = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 231 + 3];
         // Left margin is the wider of screenWidth / 128 and the arrow width, plus marginX. The
         // same margin is taken off the right side, so 240 px wide, an arrow of 8 and marginX 4
         // give textLeft 12 and textWidth 216.
         int textLeft = Math.max(this.screenWidth >> 7, arrowWidth) + this.marginX;
         int textWidth = this.screenWidth - (textLeft << 1);
         this.drawMenuBackground(graphics);
         int listTop = this.marginY;
         int lineY;
         // When every line fits in listHeight, the list starts at marginY and neither scroll arrow
         // is shown.
         if (this.textLineCount * (this.smallFont.getHeight() + 3) < this.listHeight) {
            lineY = this.marginY;
         } else {
            // Integer division counts whole scroll steps of scrollStep lines, and each counted
            // step adds back one softKeyBarHeight. For example, with a font height of 10 (13 px
            // per line), scrollStep 2 and scrollOffset 60, 60 / 26 = 2, so lineY = marginY - 60 +
            // 2 * softKeyBarHeight.
            lineY = listTop - this.scrollPixelOffset() + this.scrollPixelOffset() / (this.scrollPageLines() * (this.smallFont.getHeight() + 3)) * this.getSoftKeyHeight();
            if (!this.isScrollAtTop()) {
               showUpArrow = 1;
            }

            if (!this.isScrollAtEnd()) {
               showDownArrow = 1;
            }
         }

         if (this.headerText != null) {
            int listBottom = this.screenHeight - this.getSoftKeyHeight() - this.effectFrameCount - 3;
            // Lines outside the visible list area are measured but not drawn
            if (this.summaryStep > 1) {
               // Only the top of a block is tested against the visible band. A block that starts
               // just above listBottom is drawn in full, and lineY keeps advancing either way.
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.headerText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            // summaryStep sets how many blocks are shown: block n appears once summaryStep exceeds n. The
            // two bonus blocks also need showRecord.
            if (this.summaryStep > 2) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.levelText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
               this.drawSeparator(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.summaryStep > 3) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.baseScoreText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (this.summaryStep > 4) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.bonusScoreText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
               this.drawSeparator(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.summaryStep > 5) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.totalScoreText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (this.summaryStep > 6 && this.showRecord) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.recordText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (this.summaryStep > 7) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.boldFont, this.messageText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
               this.drawSeparator(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.summaryStep > 8) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               char[] valueChars = (this.multiplier + "x").toCharArray();
               int valueWidth = this.boldFont.charsWidth(valueChars, 0, valueChars.length);
               // The x places the value flush with the right text margin, leaving room for the arrow
               // column.
               this.boldFont.drawChars(target, valueChars, 0, valueChars.length, this.screenWidth - valueWidth - textLeft - arrowWidth, lineY, Graphics.TOP | Graphics.LEFT);
               lineY = this.drawTextBlock(target, this.boldFont, this.multiplierText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, false);
            }

            if (this.summaryStep > 9) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               // The stored streak is shown plus one.
               char[] valueChars = Integer.toString(this.bestCombo + 1).toCharArray();
               int valueWidth = this.boldFont.charsWidth(valueChars, 0, valueChars.length);
               this.boldFont.drawChars(target, valueChars, 0, valueChars.length, this.screenWidth - textLeft - valueWidth - arrowWidth, lineY, Graphics.TOP | Graphics.LEFT);
               lineY = this.drawTextBlock(target, this.boldFont, this.comboText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, false);
               this.drawSeparator(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.summaryStep > 10 && this.showRecord) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               // This is the last block, so the returned y is not needed.
               this.drawTextBlock(target, this.boldFont, this.bestText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (showUpArrow != 0) {
               int arrowX = this.screenWidth - this.marginX - arrowWidth;
               int arrowY = this.marginX + arrowHeight;
               this.menuSprites.drawFrame(graphics, 33, -1, arrowX, arrowY);
            }

            if (showDownArrow != 0) {
               int arrowX = this.screenWidth - this.marginX - arrowWidth;
               int arrowY = this.screenHeight - this.marginY - this.getSoftKeyHeight() - arrowHeight;
               this.menuSprites.drawFrame(graphics, 32, -1, arrowX, arrowY);
            }
         }
      } else if (boardState == 5) {
         this.paintJewelBoard(graphics);
      } else {
         // A full repaint was requested, so the whole screen is the clip.
         if (this.fullRedraw) {
            this.clipLeft = 0;
            this.clipTop = 0;
            this.clipRight = this.screenWidth;
            this.clipBottom = this.screenHeight;
         } else {
            // Starting from inverted extremes lets the first dirty rectangle set all four edges.
            this.clipLeft = Integer.MAX_VALUE;
            this.clipRight = Integer.MIN_VALUE;
            this.clipTop = Integer.MAX_VALUE;
            this.clipBottom = Integer.MIN_VALUE;

            // Union of all rectangles marked dirty since the last paint
            for (int rect = 0; rect < this.dirtyCount; ++rect) {
               if (this.dirtyXs[rect] < this.clipLeft) {
                  this.clipLeft = this.dirtyXs[rect];
               }

               if (this.dirtyXs[rect] + this.dirtyWidths[rect] > this.clipRight) {
                  this.clipRight = this.dirtyXs[rect] + this.dirtyWidths[rect];
               }

               if (this.dirtyYs[rect] < this.clipTop) {
                  this.clipTop = this.dirtyYs[rect];
               }

               if (this.dirtyYs[rect] + this.dirtyHeights[rect] > this.clipBottom) {
                  this.clipBottom = this.dirtyYs[rect] + this.dirtyHeights[rect];
               }
            }
         }

         // With nothing dirty and no full repaint pending, the clip fields are set just past the
         // bottom-right corner, setClip is not called and the background is not redrawn.
         if (this.dirtyCount == 0 && !this.fullRedraw) {
            this.clipLeft = this.screenWidth + 1;
            this.clipRight = this.screenWidth + 2;
            this.clipTop = this.screenHeight + 1;
            this.clipBottom = this.screenHeight + 2;
         } else {
            graphics.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
         }

         if (this.dirtyCount != 0 || this.fullRedraw) {
            this.drawBackground(graphics);
         }

         // Cleared after the clip is built and before the drawing below calls addDirtyRect.
         this.dirtyCount = 0;
         // State 6 repaints only the background and skips every board layer.
         if (boardState != 6) {
            this.drawPile(graphics, this.boardLeft, this.boardTop);
            // An idleHintCard of -9 marks the position at deckPointX/deckPointY, the same spot
            // phase 1 puts the cursor on.
            this.drawTopCard(graphics, this.boardLeft, this.boardTop, !this.deckEmpty && this.idleHintOn && -9 == this.idleHintCard && this.state != 11);
            this.drawCards(graphics, this.boardLeft, this.boardTop, this.playedCard, this.idleHintOn && this.state != 11, false);
            // The pile, top card and first card pass are limited to the dirty clip. The HUD and
            // the second drawCards pass run unclipped so they stay on top.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawHud(graphics);
            this.clipLeft = 0;
            this.clipTop = 0;
            this.clipRight = this.screenWidth;
            this.clipBottom = this.screenHeight;
            this.drawCards(graphics, this.boardLeft, this.boardTop, this.playedCard, this.idleHintOn && this.state != 11, true);
            if (this.playedCard == -1) {
               this.drawMoves(graphics, this.boardLeft, this.boardTop);
            }

            if (this.idleHintOn && -9 == this.idleHintCard && !this.deckEmpty) {
               // Board units become pixels by multiplying before dividing, which keeps the
               // fraction. For example, unit 12 with scaleNum 3 and scaleDen 2 gives 18 px.
               int highlightX = this.boardLeft + this.deckPointX * this.scaleNum / this.scaleDen;
               int highlightY = this.boardTop + this.deckPointY * this.scaleNumY / this.scaleDenY;
               this.addDirtyRect(highlightX, highlightY, this.getCardWidth(), this.getCardHeight());
               this.idleHintAnimation.sheet.drawFrame(graphics, this.idleHintAnimation.frame, -1, highlightX, highlightY);
            }

            if (boardState == 1) {
               int cursorX = 0;
               int cursorY = 0;
               switch (getPlayPhase()) {
               case 0:
                  cursorX = this.cardX[this.focusIndex];
                  cursorY = this.cardY[this.focusIndex];
                  if (this.dialogState == 0) {
                     // In phase 0 the focused card is drawn again so it sits above the other cards
                     // and under the cursor.
                     this.drawCard(graphics, this.boardLeft + cursorX * this.scaleNum / this.scaleDen, this.boardTop + cursorY * this.scaleNumY / this.scaleDenY, this.cardFace[this.focusIndex], this.cardSuit[this.focusIndex], false, this.idleHintOn && this.state != 11 && this.focusIndex == this.idleHintCard, true, false);
                  }
                  break;
               case 1:
                  cursorX = this.deckPointX;
                  cursorY = this.deckPointY;
                  break;
               case 2:
                  cursorX = this.pileXs[this.pileCursor];
                  cursorY = this.pileYs[this.pileCursor];
                  // Each blink period is 600 ms. At 1300 ms the period is 2, so the frame shows;
                  // at 1900 ms it is 3, so it is hidden.
                  int blinkPhase = this.elapsedMillis / 600;

                  for (int pile = 0; pile < this.pileCount; ++pile) {
                     // debugFlag marks every pile, not only those canMatch accepts for the focused
                     // card.
                     if (this.canMatch(this.focusIndex, pile) || debugFlag) {
                        int pileX = this.boardLeft + this.pileXs[pile] * this.scaleNum / this.scaleDen;
                        int pileY = this.boardTop + this.pileYs[pile] * this.scaleNumY / this.scaleDenY;
                        // Blink: the frame is drawn on even periods only
                        if (blinkPhase - (blinkPhase >> 1) == blinkPhase >> 1) {
                           for (int border = 1; border < 3; ++border) {
                              graphics.setColor(16777215);
                              // drawRect covers width + 1 pixels, so each ring hugs the card at a
                              // distance of border pixels. Rings 1 and 2 give a 2-pixel frame.
                              graphics.drawRect(pileX - border, pileY - border, this.getCardWidth() + (border << 1) - 1, this.getCardHeight() + (border << 1) - 1);
                           }
                        }

                        // The area is registered whether or not the frame was drawn this period,
                        // and the extra 2 px on each side covers both rings.
                        this.addDirtyRect(pileX - 2, pileY - 2, this.getCardWidth() + 4, this.getCardHeight() + 4);
                     }
                  }
                  break;
               default:
                  break;
               }

               if (this.dialogState == 0) {
                  // The cursor sprite is offset by half a card from the card's corner, and the hit
                  // rectangle below uses the same offset.
                  this.cardSprites.drawFrame(graphics, this.cursorAnimation.frame, -1, this.boardLeft + cursorX * this.scaleNum / this.scaleDen + (this.getCardWidth() >> 1), this.boardTop + cursorY * this.scaleNumY / this.scaleDenY + (this.getCardHeight() >> 1));
                  this.addDirtyRect(this.boardLeft + cursorX * this.scaleNum / this.scaleDen + (this.getCardWidth() >> 1), this.boardTop + cursorY * this.scaleNumY / this.scaleDenY + (this.getCardHeight() >> 1), this.getCardWidth(), this.getCardHeight());
               }
            }

            switch (this.boardMessage) {
            case 4:
               this.drawMessage(graphics, 186);
               break;
            case 5:
               this.drawMessage(graphics, 187);
               break;
            case 6:
               this.drawTextBox(graphics, this.dialogX, this.dialogY, this.dialogLines, this.dialogWidth, this.dialogHeight);
               break;
            default:
               break;
            }

            if (this.state == 11) {
               int[] fromX;
               int[] fromY;
               int[] toX;
               int[] toY;
               // cornersOpening picks the direction: the frame moves from the corner positions to
               // the base positions, or the reverse.
               if (this.cornersOpening) {
                  fromX = this.cornerX;
                  fromY = this.cornerY;
                  toX = this.cornerBaseX;
                  toY = this.cornerBaseY;
               } else {
                  fromX = this.cornerBaseX;
                  fromY = this.cornerBaseY;
                  toX = this.cornerX;
                  toY = this.cornerY;
               }

               // Interpolate the frame bounds over 250 steps
               int right = fromX[1] + (toX[1] - fromX[1]) * this.cornerElapsed / 250;
               int top = fromY[1] + (toY[1] - fromY[1]) * this.cornerElapsed / 250;
               int bottom = fromY[3] + (toY[3] - fromY[3]) * this.cornerElapsed / 250;
               int left = fromX[0] + (toX[0] - fromX[0]) * this.cornerElapsed / 250;
               // Tile steps are half of the frameData value read here.
               int tileHeight = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 105 + 3] >> 1;
               int tileWidth = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 91 + 2] >> 1;
               short cornerWidth = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 63 + 2];
               short cornerHeight = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 63 + 3];
               // Only whole tiles fit between the two corner pieces, so the bottom edge snaps to
               // the tile grid. With top 20, bottom 125, corners 10 and tiles 8, (125 - 30) / 8 =
               // 10 rows and frameBottom = 20 + 80 + 20 = 120.
               int rowTiles = (bottom - cornerHeight - (top + cornerHeight)) / tileHeight;
               int frameBottom = top + rowTiles * tileHeight + (cornerHeight << 1);
               int columnTiles = (right - cornerWidth - (left + cornerWidth)) / tileWidth;
               int frameRight = left + columnTiles * tileWidth + (cornerWidth << 1);
               // The fill is drawn before the edge and corner sprites so they sit on top of it.
               graphics.setColor(7415321);
               graphics.fillRect(left, top, frameRight - left, frameBottom - top);
               this.addDirtyRect(left, top, frameRight - left, frameBottom - top);

               for (int column = 0; column < columnTiles; ++column) {
                  // Only even tile positions are drawn, plus the last one so an odd count still
                  // closes the edge.
                  if (column >> 1 << 1 == column || column == columnTiles - 1) {
                     this.menuSprites.drawFrame(graphics, 14, -1, left + cornerWidth + tileWidth * column, frameBottom);
                     this.menuSprites.drawFrame(graphics, 13, -1, left + cornerWidth + tileWidth * column, top);
                  }
               }

               for (int row = 0; row < rowTiles; ++row) {
                  if (row >> 1 << 1 == row || row == rowTiles - 1) {
                     this.menuSprites.drawFrame(graphics, 16, -1, frameRight, top + cornerHeight + tileHeight * row);
                     this.menuSprites.drawFrame(graphics, 15, -1, left, top + cornerHeight + tileHeight * row);
                  }
               }

               this.menuSprites.drawFrame(graphics, 10, -1, frameRight, top);
               this.menuSprites.drawFrame(graphics, 12, -1, frameRight, frameBottom);
               this.menuSprites.drawFrame(graphics, 9, -1, left, top);
               this.menuSprites.drawFrame(graphics, 11, -1, left, frameBottom);
            }
         }
      }

      if (this.achievedFlags != null) {
         int mode = this.dialogState;
         int highlightPile = 0;
         int highlightDeck = 0;
         int highlightBar = 0;
         int highlightCard = 0;
         int highlightSideBar = 0;
         switch (mode) {
         case 1:
            if (this.messageId == 1 || this.messageId == 3 || this.messageId == 27) {
               highlightPile = 1;
            } else if (this.messageId == 6) {
               highlightDeck = 1;
            } else if (this.messageId == 15 || this.messageId == 26) {
               highlightBar = 1;
            }
            break;
         case 2:
            highlightPile = 1;
            break;
         case 3:
            highlightDeck = 1;
            break;
         case 5:
            highlightBar = 1;
            break;
         case 6:
            highlightCard = 1;
            break;
         case 7:
            highlightSideBar = 1;
            break;
         default:
            break;
         }

         // These tutorial steps force the card highlight whatever dialogState chose.
         if (this.messageId == 17 || this.messageId == 18 || this.messageId == 19 || this.messageId == 20 || this.messageId == 21 || this.messageId == 23) {
            highlightCard = 1;
         }

         if (this.messageId == 10 || this.messageId == 12 || this.messageId == 13 || this.messageId == 11) {
            highlightSideBar = 1;
         }

         // Pile, deck and card highlights take precedence over the bar, and the bar takes
         // precedence over the side bar.
         if (highlightPile == 0 && highlightDeck == 0 && highlightCard == 0) {
            if (highlightBar != 0) {
               // Subtraction binds tighter than >>, so this centres the cells: (240 - 200) >> 1 =
               // 20.
               int barX = this.screenWidth - this.cellsPixelWidth() >> 1;
               int blinkPhase;
               if ((blinkPhase = this.blinkClock / 200) - (blinkPhase >> 1) == blinkPhase >> 1) {
                  graphics.setColor(16777215);

                  for (int border = 0; border < 2; ++border) {
                     graphics.drawRect(barX + border - 1, this.screenHeight - this.boardPixelHeight() + border, this.boardPixelWidth() - (border << 1) - 1, this.boardPixelHeight() - (border << 1) - 1);
                  }
               }

               this.addDirtyRect(barX - 1 + 2, this.screenHeight - this.boardPixelHeight() + 2, this.boardPixelWidth(), this.boardPixelHeight());
            } else if (highlightSideBar != 0) {
               int barX = this.screenWidth - this.cellsPixelWidth() >> 1;
               int blinkPhase;
               if ((blinkPhase = this.blinkClock / 200) - (blinkPhase >> 1) == blinkPhase >> 1) {
                  graphics.setColor(16777215);
                  int sideTop = this.screenHeight - this.bottomBarHeight;
                  int barWidth = this.boardPixelWidth();
                  // Half of the width left beside the bar, with the same precedence as above.
                  int sideWidth = this.screenWidth - barWidth >> 1;
                  int sideX = barWidth + sideWidth;

                  for (int border = 0; border < 2; ++border) {
                     graphics.drawRect(sideX + border, sideTop + border, sideWidth - this.getSoftKeyWidth() - (border << 1) - 1, this.bottomBarHeight - (border << 1) - 1);
                  }

                  this.addDirtyRect(sideX + 2, sideTop + 2, sideWidth - this.getSoftKeyWidth(), this.bottomBarHeight);
               }

               this.addDirtyRect(barX + 2, this.screenHeight - this.boardPixelHeight() + 2, this.boardPixelWidth(), this.boardPixelHeight());
            }
         } else {
            int blinkPhase = this.blinkClock / 200;
            graphics.setColor(16777215);
            // The highlight defaults to pile 0. The deck or hintCard replaces it, and hintCard
            // must be a valid card index.
            int spotX = this.pileXs[0];
            int spotY = this.pileYs[0];
            if (highlightDeck != 0) {
               spotX = this.deckPointX;
               spotY = this.deckPointY;
            } else if (highlightCard != 0) {
               spotX = this.cardX[this.hintCard];
               spotY = this.cardY[this.hintCard];
            }

            int rectX = this.boardLeft + spotX * this.scaleNum / this.scaleDen;
            int rectY = this.boardTop + spotY * this.scaleNumY / this.scaleDenY;
            if (blinkPhase - (blinkPhase >> 1) == blinkPhase >> 1) {
               for (int border = 1; border < 3; ++border) {
                  graphics.drawRect(rectX - border, rectY - border, this.getCardWidth() + (border << 1) - 1, this.getCardHeight() + (border << 1) - 1);
               }
            }

            this.addDirtyRect(rectX - 2, rectY - 2, this.getCardWidth() + 4, this.getCardHeight() + 4);
         }

         // Drawn after the highlights so the frame covers them.
         if (mode == 1) {
            this.drawTextBox(graphics, this.dialogX, this.dialogY, this.dialogLines, this.dialogWidth, this.dialogHeight);
         }
      }

      // Titles are drawn last in every state. Clearing fullRedraw makes the next paint fall back to
      // the dirty clip.
      this.drawSoftKeyLabels(graphics, (char[]) this.leftSoftLabel, (char[]) this.rightSoftLabel);
      this.fullRedraw = false;
   }

   /**
    * Frees the level's data. The animation step and music are stopped while their flags are still
    * valid, and disposed is set only after releaseBuffers.
    */
   private void releaseLevel() {
      if (this.scrollActive) {
         this.popScroll();
         this.scrollActive = false;
      }

      if (this.musicPlaying) {
         this.stopPlayerById(this.musicId);
         this.musicPlaying = false;
      }

      this.hudSprites = null;
      this.cardSprites = null;
      this.hudTexts = null;
      this.popupTexts = null;
      this.turnAnimation = null;
      this.cursorAnimation = null;
      this.idleHintAnimation = null;
      this.historyAllowWild = null;
      this.historyCards = null;
      this.historyModes = null;
      this.historyPiles = null;
      this.historyComboCounts = null;
      // Row arrays are cleared one by one before the outer array is dropped.
      if (this.historyPileTops != null) {
         for (int row = 0; row < this.historyPileTops.length; ++row) {
            this.historyPileTops[row] = null;
         }
      }

      this.historyPileTops = null;
      this.historyMultipliers = null;
      this.historyAllowSameSuit = null;
      this.historyBaseScores = null;
      this.historyHasSlow = null;
      this.historyComboPiles = null;
      this.historySpawnCounts = null;
      this.historyMovesLeft = null;
      this.moveFromX = null;
      this.moveFromY = null;
      this.moveElapsed = null;
      this.moveDurations = null;
      this.moveCards = null;
      this.moveToX = null;
      this.moveToY = null;
      this.moveSlotKinds = null;
      this.taskStates = null;
      this.taskElapsed = null;
      this.taskDurations = null;
      this.headerText = null;
      this.levelText = null;
      this.baseScoreText = null;
      this.bonusScoreText = null;
      this.totalScoreText = null;
      this.recordText = null;
      this.messageText = null;
      this.multiplierText = null;
      this.comboText = null;
      this.bestText = null;
      this.matchableCards = null;
      this.spawnSuits = null;
      this.suitCounts = null;
      this.honorCounts = null;
      this.cardX = null;
      this.cardY = null;
      this.cardSuit = null;
      this.cardStates = null;
      this.pileXs = null;
      this.pileYs = null;
      this.pileTops = null;
      this.achievedFlags = null;
      this.earnedAchievements = null;
      this.dialogLines = null;
      this.backgroundImage = null;
      this.dirtyXs = null;
      this.dirtyYs = null;
      this.dirtyWidths = null;
      this.dirtyHeights = null;
      this.releaseBuffers();
      this.disposed = true;
   }

   /**
    * Leaves any paused animation step, enters state 6 and forces a full-screen repaint.
    */
   private void restartLevel() {
      if (this.scrollActive) {
         this.popScroll();
         this.scrollActive = false;
      }

      this.setState(6);
      this.fullRedraw = true;
      setPlayPhase(0);
      this.dialogState = 0;
   }

   /**
    * Parses records from /layout.dat in file order until the record whose id equals layoutId has
    * been read into the fields.
    */
   private void loadLayout(int layoutId) {
      this.levelNumber = layoutId;

      try {
         DataInputStream stream = Assets.openStream("/layout.dat");

         try {
            byte layoutCount = stream.readByte();
            // A 4-byte header value that is read and discarded.
            stream.readInt();
            int index = 0;
            byte id;

            // Records are read in order until the one with the requested id has been loaded
            for (int found = 0; index < layoutCount && found == 0; found = layoutId == id ? 1 : 0, index++) {
               id = stream.readByte();
               // One byte per record that is read and discarded.
               stream.readByte();
               this.initialPileCount = stream.readByte();
               this.suitCounts = new byte[10];
               this.honorCounts = new byte[10];

               for (int k = 0; k < 10; ++k) {
                  this.suitCounts[k] = stream.readByte();
               }

               for (int k = 0; k < 10; ++k) {
                  this.honorCounts[k] = stream.readByte();
               }

               this.cardTotal = this.countCards(this.suitCounts, this.honorCounts);
               this.cardCount = stream.readShort();
               // These arrays are sized by countCards, but only the first cardCount entries are
               // read. The rest stay zero, and cardCount must not exceed cardTotal.
               this.cardX = new byte[this.cardTotal];
               this.cardY = new byte[this.cardTotal];
               this.cardFace = new byte[this.cardTotal];
               this.cardSuit = new byte[this.cardTotal];
               this.cardStates = new byte[this.cardTotal];

               for (int k = 0; k < this.cardCount; ++k) {
                  this.cardX[k] = stream.readByte();
                  this.cardY[k] = stream.readByte();
               }

               this.cellUnitsX = stream.readByte();
               this.cellUnitsY = stream.readByte();
               // readByte is signed, so a count byte above 127 comes back negative, and the array
               // allocation below would then throw.
               this.pileCount = stream.readByte();
               this.pileCapacity = this.pileCount;
               this.pileXs = new byte[this.pileCount];
               this.pileYs = new byte[this.pileCount];

               for (int k = 0; k < this.pileCount; ++k) {
                  this.pileXs[k] = stream.readByte();
                  this.pileYs[k] = stream.readByte();
               }

               this.deckPointX = stream.readByte();
               this.deckPointY = stream.readByte();
               this.jewelMaskLow = stream.readInt();
               this.jewelMaskHigh = stream.readInt();
            }
         } finally {
            stream.close();
         }
      } catch (Exception ignored) {
      }
   }

    /**
     * frameData holds 7 entries per frame, starting at the sheet header's base. horizontal picks entry
     * 2, otherwise entry 3. getSoftKeyHeight equals sheetValue(false, 5, menuSprites), and
     * getSoftKeyWidth equals sheetValue(true, 5, menuSprites).
     */
    private static int sheetValue(boolean horizontal, int frameIndex, SpriteSheet sheet) {
        int entry = 3;
        if (horizontal) {
            entry = 2;
        }
        return SpriteSheet.frameData[sheet.getOffsets()[2] + frameIndex * 7 + entry];
    }

    private void scoreCardPlay(int card, int pile) {
        int face = cardFace[card];
        int suit = cardSuit[card];
        // A comboPile of -128 means no previous pile, so the first step starts a run instead of
        // extending one. comboCount is 0 for a new pile and 1 for the second of the same pile in a
        // row.
        if (pile == this.comboPile
                && this.comboPile != -128
                && !levelWon) {
            comboCount++;
            if (comboCount > bestCombo) {
                bestCombo = comboCount;
            }
            // The bitwise & on two 0/1 values equals comboCount >= 2 && !achievements[10].
            if (questMode && ((comboCount >= 2 ? 1 : 0) & (!earnedAchievements[10] ? 1 : 0)) != 0) {
                achievedFlags[10] = true;
            }
        } else {
            this.comboPile = pile;
            comboCount = 0;
        }
        short pileCard;
        byte pileSuit;

        // Compares against the card already on the pile. Suit 10 never counts as a match, and
        // nothing is compared while levelWon is set.
        if ((pileCard = pileTops[pile]) != -1
                && !levelWon
                && (pileSuit = cardSuit[pileTops[pile]]) != 10
                && pileSuit == suit) {
            if (questMode && !earnedAchievements[12] && earnedAchievements[10]) {
                achievedFlags[12] = true;
            }
            multiplier++;
            addMoves(1);
        }
        if (comboCount > 0) {
            multiplier++;
        }
        if (levelWon) {
            multiplier++;
        }
        // multiplier is not cleared here, so baseScore grows by the running total. Three steps
        // that each add 1 give multiplier 1, 2 and 3, adding 6 in all.
        baseScore += multiplier;
        if (hasJewelBoard()) {
            int spawnSuit;

            // Faces 13 and above spawn at a random cell, and lower faces use the card's suit.
            if (face >= 13) {
                spawnSuit = randomSpawnSuit();
            } else {
                spawnSuit = suit;
            }
            if (comboCount > 0) {
                placeJewel(spawnSuit);
                pendingSpawns++;
            }
            if ((pileCard = pileTops[pile]) != -1
                    && cardSuit[pileCard] == spawnSuit
                    && suit != 10
                    && !levelWon) {
                placeJewel(spawnSuit);
                pendingSpawns++;
            }
        }
        if (questMode
                && pendingSpawns > 0
                && !earnedAchievements[13]) {
            achievedFlags[13] = true;
        }
        // Records how many cells this step spawned, for the undo in advanceMoves kind 4, and
        // clears the count for the next step.
        historySpawnCounts[historyHead] = (byte) pendingSpawns;
        pendingSpawns = 0;
    }

    private boolean hasJewelBoard() {
        // Combos need questMode plus a non-zero jewelMaskHigh and jewelMaskLow.
        if (!questMode
                || jewelMaskHigh == 0
                || jewelMaskLow == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each spawn is counted in pendingSpawns so an undo can reverse it.
     */
    private void spawnRandomCells(int count) {
        for (int i = 0; i < count; i++) {
            placeJewel(randomSpawnSuit());
            pendingSpawns++;
        }

    }

    /**
     * spawnSuitCount must be positive, or the modulo throws ArithmeticException.
     */
    private int randomSpawnSuit() {
        return spawnSuits[Math.abs(random.nextInt()) % spawnSuitCount];
    }

    private void undoLastMove() {
        // Needs at least one each of undosLeft and undoableMoves, and consumes one of each.
        if (undosLeft <= 0 || undoableMoves <= 0) {
            return;
        } else {
            playSound(5, 1);
            undoUsed = true;
            undosLeft--;
            undoableMoves--;
            switch (historyModes[historyHead]) {
                default:
                    break;
                case 0:
                    {
                        int card = historyCards[historyHead];
                        setCardState(card, (byte) 0);
                        setPileTop(0, historyPileTops[historyHead][0]);
                        setMove(0, pileXs[0], pileYs[0], deckPointX, deckPointY, card, 3, 30);
                        turnAnimation.start(2, 3, 6, true);
                        setState(3);
                        return;
                    }
                case 1:
                    {
                        int card = historyCards[historyHead];
                        byte left = cardX[card];
                        int right = left + 7;
                        byte top = cardY[card];
                        int bottom = top + 10;
                        boolean anyTurned = false;
                        // Only lower-indexed cards are checked, as 7 by 10 board-unit rectangles.
                        // Only overlapping cards in state 1 are changed to state 4.
                        for (int j = card - 1; j >= 0; j--) {
                            if (rectsOverlap(left, right, top, bottom, cardX[j], cardY[j], 7, 10) && cardStates[j] == 1) {
                                setCardState(j, (byte) 4);
                                anyTurned = true;
                            }
                        }
                        if (anyTurned) {
                            turnAnimation.start(2, 3, 6, true);
                        }
                        // Task 2 finishes this action after 100 time units.
                        taskStates[2] = 1;
                        taskDurations[2] = 100;
                        focusIndex = card;
                        setState(3);
                        return;
                    }
            }
            return;
        }
    }

    /**
     * There are eight task slots. States 0 and 2 are idle, 1 counts time, and 3 is due. A due task
     * is set back to 2 before its handler runs, so it fires once unless the handler re-arms it.
     * Setting it to 3 again makes it fire on the next call without waiting.
     */
    private void advanceTasks(int elapsed) {
        for (int j = 0; j < 8; j++) {
            switch (taskStates[j]) {
                case 1:
                    // This reduces to j == 7 && state != 1, so task 7 only counts time while state
                    // is 1.
                    if (j == 7 && (j != 7 || state != 1)) {
                        continue;
                    }
                    taskElapsed[j] += elapsed;
                    if (taskElapsed[j] >= taskDurations[j]) {
                        taskStates[j] = 3;
                    }
                    break;

                default:
                case 0:
                case 2:
                    break;
            }
            if (taskStates[j] != 3) {
                continue;
            }
            taskStates[j] = 2;
            switch (j) {
                default:
                    break;
                case 2:
                    {
                        turnAnimation.update();
                        // Until the animation ends, the task is re-armed with its elapsed time
                        // cleared and the same duration.
                        if (turnAnimation.finished) {
                            for (int k = 0; k < cardCount; k++) {
                                if (cardStates[k] == 4) {
                                    setCardState(k, (byte) 2);
                                }
                            }

                            short card = historyCards[historyHead];
                            int fromPile = historyPiles[historyHead];
                            for (int pile = 0; pile < historyPileCounts[historyHead]; pile++) {
                                setPileTop(pile, historyPileTops[historyHead][pile]);
                            }

                            // A face-18 card also gives back the last piece slot, and the move
                            // starts from the next slot index.
                            if (cardFace[card] == 18) {
                                addDirtyRect(boardLeft
                                        + pileXs[pileCount - 1]
                                        * scaleNum
                                        / scaleDen, boardTop
                                        + pileYs[pileCount - 1]
                                        * scaleNumY
                                        / scaleDenY, getCardWidth(), getCardHeight());
                                pileCount--;
                                fromPile++;
                            }
                            setMove(0, pileXs[fromPile], pileYs[fromPile], cardX[card], cardY[card], card, 4, 160);
                        } else {
                            taskStates[2] = 1;
                            taskElapsed[2] = 0;
                        }
                        break;
                    }
                case 1:
                    {
                        turnAnimation.update();
                        if (turnAnimation.finished) {
                            // noneFaceUp stays true only if no card was in state 1 before this pass.
                            // Cards turned from 4 to 1 here are checked before they change.
                            boolean noneFaceUp = true;
                            for (int k = 0; k < cardCount; k++) {
                                if (cardStates[k] == 1) {
                                    noneFaceUp = false;
                                }
                                if (cardStates[k] == 4) {
                                    setCardState(k, (byte) 1);
                                }
                            }

                            if (noneFaceUp
                                    && questMode
                                    && levelNumber == 0
                                    && !earnedAchievements[0]) {
                                achievedFlags[0] = true;
                            }
                            if (noneFaceUp
                                    && questMode
                                    && levelNumber == 24
                                    && !earnedAchievements[26]) {
                                achievedFlags[26] = true;
                            }
                            setState(1);
                        } else {
                            taskStates[1] = 1;
                            taskElapsed[1] = 0;
                        }
                        break;
                    }
                case 0:
                    // Once every card is dealt, this waits until all 10 move slots are free. It
                    // then deals to the first column that is empty or whose card is not in state
                    // 3, one column per run.
                    if (laidOutCount == cardCount) {
                        boolean allSlotsFree = true;
                        for (int slot = 0; slot < 10 && allSlotsFree; slot++) {
                            if (moveCards[slot] != -1) {
                                allSlotsFree = false;
                            }
                        }

                        if (allSlotsFree) {
                            boolean dealt = false;
                            for (int pile = 0; pile < initialPileCount && !dealt; pile++) {
                                if (pileTops[pile] == -1
                                        || cardStates[pileTops[pile]] != 3) {
                                    dealCard(pile, false);
                                    dealt = true;
                                }
                            }

                            // No column needed a card, so dealing is over.
                            if (!dealt) {
                                taskStates[j] = 2;
                                if (levelWon) {
                                    setState(4);
                                } else {
                                    setState(2);
                                }
                            }
                        } else {
                            taskStates[j] = 3;
                        }
                    } else if (tryLayOutNextCard()) {
                        taskElapsed[j] = 0;
                        taskStates[j] = 1;
                    }
                    break;
                case 3:
                    // Without showRecord, summaryStep skips from 6 straight to 8.
                    if (!showRecord
                            && summaryStep == 6) {
                        summaryStep += 2;
                    } else {
                        summaryStep++;
                    }
                    taskStates[3] = 1;
                    taskElapsed[3] = 0;
                    break;
                case 5:
                    {
                        int slot = 0;
                        // Every piece past initialPileCount goes to slots 0, 1, and so on. lastPile
                        // goes last, so it takes the highest slot. There can be at most 10 of them
                        // in total.
                        for (int pile = initialPileCount; pile < pileCount; pile++) {
                            if (pile == lastPile) {
                                continue;
                            }
                            short card = pileTops[pile];
                            setMove(slot, pileXs[pile], pileYs[pile], pileXs[0], pileYs[0], card, 5, 160);
                            slot++;
                        }

                        short card = pileTops[lastPile];
                        setMove(slot, pileXs[lastPile], pileYs[lastPile], pileXs[0], pileYs[0], card, 5, 160);

                        for (int pile = 0; pile < pileCount; pile++) {
                            addDirtyRect(boardLeft
                                    + pileXs[pile]
                                    * scaleNum
                                    / scaleDen, boardTop
                                    + pileYs[pile]
                                    * scaleNumY
                                    / scaleDenY, getCardWidth(), getCardHeight());
                        }

                        // The extra pieces are dropped from the count, and task 6 is due after 1
                        // time unit.
                        pileCount = initialPileCount;
                        taskElapsed[6] = 0;
                        taskDurations[6] = 1;
                        taskStates[6] = 1;
                        break;
                    }
                case 6:
                    {
                        // Waits until every busy slot has reached its duration. It then frees the
                        // slots below pileCapacity and puts lastPile's card back in slot 0.
                        boolean allArrived = true;
                        for (int slot = 0; slot < 10 && allArrived; slot++) {
                            if (moveCards[slot] != -1) {
                                if (moveElapsed[slot] < moveDurations[slot]) {
                                    allArrived = false;
                                }
                            }
                        }

                        if (allArrived) {
                            for (int slot = 0; slot < pileCapacity; slot++) {
                                moveCards[slot] = -1;
                            }

                            setPileTop(0, pileTops[lastPile]);
                            setState(2);
                        } else {
                            taskStates[j] = 3;
                        }
                        break;
                    }
                case 4:
                    setState(4);
                    break;
                case 7:
                    {
                        idleHintOn = true;
                        // -9 marks that no card was found. Only the first card in state 1 that can
                        // match is taken.
                        idleHintCard = -9;
                        for (int card = 0; card < cardCount && idleHintCard == -9; card++) {
                            if (cardStates[card] == 1
                                    && canMatchAny(card)) {
                                idleHintCard = card;
                            }
                        }

                        idleHintAnimation.start(9, 0, 0, true);
                        break;
                    }
            }
        }

    }

    private boolean tryLayOutNextCard() {
        boolean found = false;
        int slot = 0;
        // Takes the lowest free move slot. With all 10 busy, nothing is dealt and false is
        // returned.
        for (int j = 0; j < 10 && !found; j++) {
            if (moveCards[j] == -1) {
                found = true;
                slot = j;
            }
        }
        if (found) {
            playSound(6, 0);
            // The card travels from the deck point (deckPointX, deckPointY) to its own board
            // position at speed 225.
            setMove(slot, deckPointX, deckPointY, cardX[laidOutCount], cardY[laidOutCount], laidOutCount, 0, 225);
            laidOutCount++;
            nextDeckCard++;
            cardsInDeck--;
            addDirtyRect(boardLeft
                    + deckPointX
                    * scaleNum
                    / scaleDen - 2
                    * getCardWidth(), boardTop
                    + deckPointY
                    * scaleNumY
                    / scaleDenY, 2
                    * getCardWidth(), getCardHeight());
        }
        return found;
    }

    /**
     * Fills move slot (0..9) to carry card from board point (fromX, fromY) to (toX, toY), with
     * kind at speed. A slot is busy while moveCards[slot] is not -1. Starting a move on a busy slot
     * overwrites it.
     */
    private void setMove(int slot, int fromX, int fromY, int toX, int toY, int card, int kind, int speed) {
        moveFromX[slot] = fromX;
        moveFromY[slot] = fromY;
        moveToX[slot] = toX;
        moveToY[slot] = toY;
        moveElapsed[slot] = 0;
        moveCards[slot] = card;
        moveSlotKinds[slot] = kind;
        // Example: a move from (10, 20) to (40, 60) covers dx 30 and dy 40, so isqrt(2500) is 50.
        // At speed 160 it lasts 50 * 1000 / 160 = 312 time units. A zero distance still lasts 1000
        // / speed units, because isqrt returns 1 below 2.
        int dx = toX - fromX;
        int dy = toY - fromY;
        // travel time from the distance and a speed given per 1000 time units
        moveDurations[slot] = isqrt(dx * dx + dy * dy) * 1000 / speed;
    }

    /**
     * Advances every busy slot by elapsed time units. On arrival the elapsed time is clamped to the
     * duration, so drawMoves draws the card exactly at its end point. The kind in moveSlotKinds
     * decides what happens on landing.
     */
    private void advanceMoves(int elapsed) {
        for (int j = 0; j < 10; j++) {
            if (moveCards[j] == -1) {
                continue;
            }
            moveElapsed[j] += elapsed;
            if (moveElapsed[j] >= moveDurations[j]) {
                moveElapsed[j] = moveDurations[j];
                switch (moveSlotKinds[j]) {
                    case 0:
                        setCardState(moveCards[j], (byte) 2);
                        break;

                    case 2:
                        setPileTop(lastPile, (short) moveCards[j]);
                        setCardState(moveCards[j], (byte) 3);
                        if (levelWon) {
                            scoreCardPlay(nextDeckCard - 1, 0);
                            if (hasJewelBoard()) {
                                placeJewel(cardSuit[nextDeckCard - 1]);
                                pendingSpawns++;
                            }
                        }
                        taskElapsed[0] = 0;
                        taskStates[0] = 1;
                        break;

                    case 1:
                        {
                            int card = moveCards[j];
                            if (cardFace[card] == 18) {
                                pileCount++;
                            }
                            playedCard = -1;
                            scoreCardPlay(card, playedPile);
                            setPileTop(lastPile, (short) card);
                            setCardState(card, (byte) 3);
                            // A face-22 card schedules task 5 to gather the extra pieces, unless
                            // the piece count already equals initialPileCount.
                            if (cardFace[card] == 22
                                    && pileCount != initialPileCount) {
                                taskElapsed[5] = 0;
                                taskDurations[5] = 1;
                                taskStates[5] = 1;
                            } else {
                                setState(2);
                            }
                            break;
                        }
                    case 3:
                        // The history entry is read before historyHead steps back, so the undo
                        // restores the values saved with that entry.
                        comboPile = historyComboPiles[historyHead];
                        comboCount = historyComboCounts[historyHead];
                        multiplier = historyMultipliers[historyHead];

                        // historyHead indexes a ring of 10 entries, and stepping back from 0 wraps
                        // to 9.
                        if (--historyHead < 0) {
                            historyHead = 9;
                        }
                        nextDeckCard = (short) moveCards[j];
                        cardsInDeck++;
                        addDirtyRect(boardLeft
                                + deckPointX
                                * scaleNum
                                / scaleDen - 2
                                * getCardWidth(), boardTop
                                + deckPointY
                                * scaleNumY
                                / scaleDenY, 2
                                * getCardWidth(), getCardHeight());
                        rebuildSelection();
                        deckEmpty = false;
                        setState(1);
                        fullRedraw = true;
                        break;

                    case 4:
                        setCardState(historyCards[historyHead], (byte) 1);
                        allowWild = historyAllowWild[historyHead];
                        allowSameSuit = historyAllowSameSuit[historyHead];
                        hasSlow = historyHasSlow[historyHead];
                        pileCount = historyPileCounts[historyHead];
                        comboPile = historyComboPiles[historyHead];
                        baseScore = historyBaseScores[historyHead];
                        multiplier = historyMultipliers[historyHead];
                        comboCount = historyComboCounts[historyHead];
                        if (hasJewelBoard()) {
                            movesLeft = historyMovesLeft[historyHead];
                            byte spawnCount = historySpawnCounts[historyHead];
                            // Reverses as many spawns as scoreCardPlay recorded in historySpawnCounts for
                            // this entry.
                            for (int l = 0; l < spawnCount; l++) {
                                undoPlaceJewel();
                            }
                        }
                        if (--historyHead < 0) {
                            historyHead = 9;
                        }
                        rebuildSelection();
                        setState(1);
                        fullRedraw = true;
                        break;
                }
                // Kind 5 slots stay busy after arrival. Task 6 waits for them and clears the slots
                // itself.
                if (moveSlotKinds[j] != 5) {
                    moveCards[j] = -1;
                }
                // Any finished move turns a running task 4 back to idle.
                if (taskStates[4] == 1) {
                    taskStates[4] = 2;
                }
            } else {
                switch (moveSlotKinds[j]) {
                    case 2:
                    case 3:
                        turnAnimation.update();
                        break;
                }
            }
        }

    }

    private void setCardState(int card, byte newState) {
        cardStates[card] = newState;
        int x = cardX[card];
        int y = cardY[card];

        // A card entering state 3 adds a rectangle for the deck point and for every piece slot.
        // Other states add only the card's own rectangle.
        switch (newState) {
            case 3:
                int deckX = deckPointX;
                int deckY = deckPointY;
                addDirtyRect(boardLeft + deckX * scaleNum / scaleDen, boardTop + deckY * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
                for (int pile = 0; pile < pileCount; pile++) {
                    x = pileXs[pile];
                    y = pileYs[pile];
                    addDirtyRect(boardLeft + x * scaleNum / scaleDen, boardTop + y * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
                }

                break;
            default:
                addDirtyRect(boardLeft
                        + x * scaleNum / scaleDen, boardTop
                        + y * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
                break;
        }
        // Changes to state 4 leave hudDirty alone.
        if (newState != 4) {
            hudDirty = true;
        }
    }

    private void setPileTop(int pile, short card) {
        pileTops[pile] = card;
        // Board units become pixels as boardLeft + x * scaleNum / scaleDen, multiplying first so
        // fractions are not lost. For example, x of 7 at a 3/2 scale is 21 / 2 = 10 pixels.
        addDirtyRect(boardLeft
                + pileXs[pile]
                * scaleNum
                / scaleDen, boardTop
                + pileYs[pile]
                * scaleNumY
                / scaleDenY, getCardWidth(), getCardHeight());
    }

    private void drawMoves(Graphics g, int left, int top) {
        for (int k = 0; k < 10; k++) {
            if (moveCards[k] == -1) {
                continue;
            }
            int duration = moveDurations[k];
            // A zero duration would divide by zero below, so such a slot is skipped.
            if (duration <= 0) {
                continue;
            }
            // This is linear interpolation, start + elapsed * (end - start) / duration. moveFromX and
            // moveFromY hold the start point, and moveToX and moveToY hold the end point, as set
            // in setMove. Example: x going from 10 to 50 with 150 of 300 units gone gives 10 + 150
            // * 40 / 300 = 30.
            int x = moveFromX[k] + (moveElapsed[k] * (moveToX[k] - moveFromX[k])) / duration;
            int y = moveFromY[k] + (moveElapsed[k] * (moveToY[k] - moveFromY[k])) / duration;
            addDirtyRect(left + x * scaleNum / scaleDen, top + y * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
            switch (moveSlotKinds[k]) {
                case 0:
                case 1:
                    // A card still face down: the card back of the layout (state 2) cards.
                    drawCardBack(g, left + x * scaleNum / scaleDen, top + y * scaleNumY / scaleDenY);
                    break;

                case 2:
                case 3:
                    drawTurningCard(g, left + x * scaleNum / scaleDen, top + y * scaleNumY / scaleDenY);
                    break;

                case 4:
                    {
                        int card = moveCards[k];
                        drawCard(g, left + x * scaleNum / scaleDen, top + y * scaleNumY / scaleDenY, cardFace[card], cardSuit[card], false, false, false, false);
                        break;
                    }
                case 5:
                    {
                        int card = moveCards[k];
                        drawCard(g, left + x * scaleNum / scaleDen, top + y * scaleNumY / scaleDenY, cardFace[card], cardSuit[card], false, false, false, false);
                        break;
                    }
            }
        }

    }

    // integer square root by Newton's method, at most 16 iterations
    private static int isqrt(int n) {
        // Inputs 0, 1 and any negative value all give 1, never 0.
        if (n < 2) {
            return 1;
        }

        // The shifts bind after the additions, so this is (n + 1) / 2 as the first estimate and
        // (estimate + n / estimate) / 2 as each step. For 2500 the estimates run 1250, 626, 314, 160, 87,
        // 57, 50, 50.
        int estimate = n + 1 >> 1;
        int previous = 0;
        // The loop ends once an estimate repeats. The 16-step cap bounds it when the estimates
        // alternate between two neighbouring values instead of settling.
        for (int l = 0; l < 16 && previous != estimate; l++) {
            previous = estimate;
            estimate = estimate + n / estimate >> 1;
        }

        return estimate;
    }

    private void cheatWinLevel() {
        int boardState = this.state;
        if (peekPhase() == 8
                || peekPhase() == 12) {
            if (boardState == 5) {
                matchAllJewels();
                return;
            }
            if (this.state == 1
                    && dialogState == 0) {
                levelWon = true;

                // With fewer than 2 free slots and no matches, two random cells are spawned.
                // Otherwise the press costs 20.
                if (cardsInDeck < 2
                        && matchCount == 0) {
                    placeJewel(randomSpawnSuit());
                    placeJewel(randomSpawnSuit());
                } else {
                    addMoves(20);
                }
                taskStates[4] = 2;
                setState(4);
            }
        }
    }

    private void cheatLoseLevel() {
        if (this.state == 1
                && dialogState == 0) {
            noMovesLeft = true;
            setState(4);
        }
    }

    /**
     * Cycles 0, 1, 2, 0.
     */
    private void nextAnimFrame() {
        animFrame2++;
        if (animFrame2 > 2) {
            animFrame2 = 0;
        }
        fullRedraw = true;
    }

    /**
     * Counts first and then fills, so matchableCards holds exactly the matchable cards in state 1 or 4, in
     * index order. It is empty when there are none. A cursor of -9 means nothing is selected.
     */
    private void rebuildSelection() {
        int count = 0;
        for (int i = 0; i < cardCount; i++) {
            if ((cardStates[i] == 1 || cardStates[i] == 4) && canMatchAny(i)) {
                count++;
            }
        }

        matchableCards = new int[count];
        int filled = 0;
        for (int j = 0; j < cardCount; j++) {
            if ((cardStates[j] == 1 || cardStates[j] == 4) && canMatchAny(j)) {
                matchableCards[filled] = j;
                filled++;
            }
        }
        cursor = -9;
    }

    private static void drawSeparator(Graphics g, int x, int y, int width) {
        if (g != null) {
            g.setColor(0xC5893D);
            // The line sits 2 pixels above y.
            g.drawLine(x, y - 3 + 1, x + width, y - 3 + 1);
        }
    }

    private int getSoftKeyHeight() {
        return SpriteSheet.frameData[menuSprites.getOffsets()[2] + 35 + 3];
    }

    private int getSoftKeyWidth() {
        return SpriteSheet.frameData[menuSprites.getOffsets()[2] + 35 + 2];
    }

    private void initCorners() {
        cornerX = new int[4];
        cornerY = new int[4];
        cornerBaseX = new int[4];
        cornerBaseY = new int[4];
        cornerElapsed = 0;
        cornersOpening = true;

        int cx = screenWidth >> 1;
        int cy = screenHeight - (boardPixelHeight() >> 1);

        // This reads frame 9 of the board sheet (9 * 7 = 63). Entry 2 gives the horizontal
        // half-extent and entry 3 the vertical one.
        short pw = SpriteSheet.frameData[menuSprites.getOffsets()[2] + 63 + 2];
        short ph = SpriteSheet.frameData[menuSprites.getOffsets()[2] + 63 + 3];

        // Corners are numbered 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right. They sit
        // around a center half a board height above the screen bottom. cornerBase uses the same
        // order, offset from originX and originY.
        cornerX[0] = cx - pw;
        cornerY[0] = cy - ph;

        cornerX[1] = cx + pw;
        cornerY[1] = cy - ph;
        cornerX[3] = cx + pw;
        cornerY[3] = cy + ph;

        cornerX[2] = cx - pw;
        cornerY[2] = cy + ph;

        cornerBaseX[0] = originX;
        cornerBaseY[0] = originY;
        cornerBaseX[1] = originX + getBoardFrameWidth();
        cornerBaseY[1] = originY;
        cornerBaseX[3] = originX + getBoardFrameWidth();
        cornerBaseY[3] = originY + getBoardFrameHeight();
        cornerBaseX[2] = originX;
        cornerBaseY[2] = originY + getBoardFrameHeight();
    }

    private void restartIdleHint() {
        // The task arrays may not exist yet, and then nothing is armed. Otherwise task 7 runs
        // again after 4000 time units.
        if (taskStates != null) {
            taskStates[7] = 1;
            taskElapsed[7] = 0;
            taskDurations[7] = 4000;
            idleHintOn = false;
        }
    }

    private void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private boolean handleLoadStep(int step) {
        if (step == 7) {
            bestLevel = 1;
            currentLevel = 1;
            addSecretCode("#7867");
        } else if (step == 6) {
            stringTable = loadStrings(4);
            levelStories = loadStrings(2);
        } else if (step == 10) {
            loadLayoutTable();
            // Each per-layout array gets a default of layoutCount entries only when it is null or
            // empty. recalcTotalScore runs after bestScores and runScores exist.
            if (pageNames == null || pageNames.length == 0) {
                pageNames = new char[layoutCount][];
                for (int i = 0; i < layoutCount; i++) {
                    pageNames[i] = new char[0];
                }

            }
            if (bestScores == null || bestScores.length == 0) {
                bestScores = new int[layoutCount];
            }
            if (runScores == null || runScores.length == 0) {
                runScores = new int[layoutCount];
            }
            recalcTotalScore();
            if (completedLevels == null || completedLevels.length == 0) {
                completedLevels = new boolean[layoutCount];
            }
        }
        // Every step reports success, including unknown step numbers.
        return true;
    }

    private MenuScreen buildLevelMenuScreen(int id) {
        MenuScreen current = this.currentScreen;
        switch (id) {
            case 48:
            case 50: {
                createScreen(id, 0, stringAt(193, this.stringTable, 4), -2, -1, this.selectLabel, this.clearLabel);
                // One page per eight levels, counted up to the best level (48) or the reached
                // level (50). For example, level 17 gives (16 / 8) + 1 = 3 pages.
                int pages = (((id == 50) ? this.currentLevel : this.bestLevel) - 1) / 8 + 1;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < pages; i++) {
                    buffer
                        .append(stringAt(192, this.stringTable, 4))
                        .append(' ')
                        .append(i + 1);
                    addScreenItem(id, i, buffer.toString().toCharArray(), null, -1);
                    buffer.delete(0, buffer.length());
                }
                current = buildScreen();
                // The reached-level menu opens on its last page, the one holding the newest level.
                if (id == 50) current.setSelectedIndex(pages - 1);
                return current;
            }
            case 49:
                // OK is offered only while the previewed level is below the unlock limit, so
                // locked levels cannot be started from here.
                return buildLevelScreen((this.selectedLevelIndex < this.bestLevel) ? this.primaryLabel : null, -1, 49, this.backLabel, -1);
            case 51:
                return buildLevelScreen((this.selectedLevelIndex < this.currentLevel) ? this.primaryLabel : null, -2, 51, this.backLabel, -1);
            case 52:
            case 53:
            case 54:
            case 55: {
                int rightTarget;
                Object rightLabel;
                char[] text;
                if (id == 53) { rightTarget = -1; rightLabel = this.backLabel; text = stringAt(194, this.stringTable, 4); }
                else if (id == 54) { rightTarget = -3; rightLabel = null; text = stringAt(197, this.stringTable, 4); }
                else { if (id == 52) { rightTarget = -1; rightLabel = this.backLabel; text = this.levelStories[this.selectedLevelIndex]; }
                    else { rightTarget = -3; rightLabel = null; text = this.levelStories[this.selectedLevelIndex - 1]; }
                }
                createScreen(id, 2, null, -2, rightTarget, this.primaryLabel, rightLabel);
                addScreenItem(id, 0, text, null, -1);
                current = buildScreen();
                // Only the last decimal digit of the level index is stored with these message
                // screens.
                current.setData(new Integer(this.selectedLevelIndex % 10));
                return current;
            }
            case 28:
                return createWaitScreen();
            case 56:
                createScreen(56, -3, null, -1, -1, this.yesLabel, this.noLabel);
                // The operator name picks which of two texts this screen shows.
                if (getOperatorCommunityName().equals("CNG")) {
                    addScreenItem(56, 0, stringAt(189, this.stringTable, 4), null, -1);
                } else {
                    addScreenItem(56, 0, stringAt(191, this.stringTable, 4), null, -1);
                }
                return buildScreen();
            case 57:
                createScreen(57, -3, null, -2, -3, this.primaryLabel, null);
                addScreenItem(57, 0, stringAt(188, this.stringTable, 4), null, -1);
                return buildScreen();
            case 58:
                createScreen(58, 2, null, -2, -3, this.primaryLabel, null);
                if (this.customMessage == null) {
                    addScreenItem(58, 0, stringAt(190, this.stringTable, 4), null, -1);
                } else {
                    addScreenItem(58, 0, this.customMessage, null, -1);
                }
                current = buildScreen();
                current.setData(new Integer(this.selectedLevelIndex % 10));
                return current;
            default:
                return current;
        }
    }

    private void handleInput(int dt) {
        int firstIdx, lastIdx;
        int state = this.currentScreenId;
        switch (state) {
            case 49:
            case 51:
                if (state == 51) {
                    if (this.runScores[this.selectedLevelIndex] == 0) {
                        this.blinkOn = true;
                    } else if ((this.blinkTicks += dt) > 1000) {
                        this.blinkOn = !this.blinkOn;
                        this.blinkTicks = 0;
                    }
                }
                // The bounds of the current page, clamped to the last layout so that a short final
                // page stops at its real end. For example, page 2 with 20 layouts gives 16..19.
                firstIdx = this.currentPage * 8;
                lastIdx = Math.min((this.currentPage + 1) * 8 - 1, this.layoutCount - 1);
                if (isKeyPressed(18)) {
                    // The animation is started before the index moves, so the copied sheet still
                    // shows the level being left.
                    if (this.selectedLevelIndex < lastIdx) { startAnimation(this.currentScreen, false); this.selectedLevelIndex++; }
                    else { this.selectedLevelIndex = lastIdx; }

                    if (state == 51) setScreen(51); else setScreen(49);
                }
                if (isKeyPressed(17)) {
                    if (this.selectedLevelIndex > firstIdx) { startAnimation(this.currentScreen, true); this.selectedLevelIndex--; }
                    else { this.selectedLevelIndex = firstIdx; }

                    if (state == 51) setScreen(51); else setScreen(49);
                }
                break;
        }
        // finished is tested before update, so the animator gets one more update after it ends,
        // and only then is the old screen dropped.
        if (this.animating && this.pageTurnAnimation != null) {
            if (this.pageTurnAnimation.finished) {
                this.animating = false;
                this.outgoingScreen = null;
            }
            this.pageTurnAnimation.update();
        }
    }

    private void startAnimation(MenuScreen screen, boolean forward) {
        this.animating = true;
        // The outgoing screen is copied because setScreen replaces currentScreen while the
        // transition still has to draw the old one.
        this.outgoingScreen = screen.copy();
        this.forward = forward;
        // The animation value at the start is kept so the old panel can be redrawn with it during
        // the sweep.
        this.savedPos = getScrollLine();
        if (forward) this.pageTurnAnimation.start(0, 0, 0, true);
        else this.pageTurnAnimation.start(1, 0, 0, true);
    }

    private int paintTransition(Graphics gfx) {
        int x = 0;
        if (this.animating) {
            int[] offsets = this.pageTurnAnimation.sheet.getOffsets();
            // frameData holds seven values per frame. Here +0 is the frame's x and +2 its width,
            // so x is the centre of the sweeping sprite's current frame.
            int index = offsets[2] + this.pageTurnAnimation.frame * 7;
            x = (SpriteSheet.frameData[index + 0] + SpriteSheet.frameData[index + 2] / 2);

            int cx = gfx.getClipX();
            int cy = gfx.getClipY();
            int cw = gfx.getClipWidth();
            int ch = gfx.getClipHeight();

            // Forward transitions draw the old screen right of the sweep line, backward ones left
            // of it. The new screen stays visible on the other side.
            if (this.forward) gfx.setClip(x, 0, this.screenWidth - x, this.screenHeight);
            else gfx.setClip(0, 0, x, this.screenHeight);

            switch (this.outgoingScreen.getType()) {
                case 0: {
                    drawMenuBackground(gfx);
                    int y = this.marginY + SpriteSheet.frameData[this.headerSprites.getOffsets()[2] + 35 + 3];
                    this.headerSprites.drawFrame(gfx, 5, 5, this.screenWidth / 2 - SpriteSheet.frameData[this.headerSprites.getOffsets()[2] + 35 + 2] / 2, this.marginY);
                    if (this.outgoingScreen.getLines() != null) {
                        gfx.setColor(16777215);
                        for (int j = 0; j < this.outgoingScreen.getLines().length; j++) {
                            this.smallFont.drawChars(gfx, this.outgoingScreen.getLines()[j], 0, this.outgoingScreen.getLines()[j].length, this.screenWidth / 2, y, 401);
                            y += this.smallFont.getHeight() + 3;
                        }
                    }
                    drawOptionList(gfx, this.listMarginX, y, this.menuHeight, this.outgoingScreen, this.screenWidth - this.listMarginX * 2);
                    break;
                }
                case 1:
                    paintLevelTile(gfx, ((Integer) this.outgoingScreen.getData()).intValue());
                    break;
                case 2: {
                    layoutScreen(this.outgoingScreen, this.currentScreen.getType());
                    // The old panel is laid out against the new screen's type and drawn with its
                    // saved animation value. Then layout and value are put back for the current
                    // screen.
                    int pos = getScrollLine();
                    setScrollLine(this.savedPos);
                    drawTextPage(gfx, this.outgoingScreen, this.headerSprites);
                    layoutScreen(this.currentScreen, this.outgoingScreen.getType());
                    setScrollLine(pos);
                    break;
                }
            }

            // The clip is restored before the sweep sprite is drawn, so the sprite is never cut by
            // the half-screen clip.
            gfx.setClip(cx, cy, cw, ch);

            this.pageTurnAnimation.sheet.drawFrame(gfx, this.pageTurnAnimation.frame, -1, 0, this.screenHeight);
        }

        // Returns 0 when no transition runs, otherwise the sweep line's x.
        return x;
    }

    private void paintLevelTile(Graphics gfx, int index) {
        gfx.setColor(13419416);
        gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);

        gfx.setColor(15978120);
        // Completed levels in bonus mode get the inner area and the corner frames of the other
        // set.
        if (this.completedLevels[index] && this.questMode) {
            short insetX = SpriteSheet.frameData[this.menuSprites.getOffsets()[0] + 155 + 3];
            short insetY = SpriteSheet.frameData[this.menuSprites.getOffsets()[0] + 150 + 4];
            gfx.fillRect(insetX, insetY, this.screenWidth - insetX * 2, this.screenHeight - insetY * 2);
        } else {
            gfx.fillRect(this.marginX, this.marginY, this.screenWidth - this.marginX * 2, this.screenHeight - this.marginY * 2);
        }

        short arrowInset;
        if (this.completedLevels[index] && this.questMode) {
            arrowInset = SpriteSheet.frameData[this.menuSprites.getOffsets()[0] + 155 + 3];
            this.menuSprites.drawFrame(gfx, 34, 34, 0, 0);
            this.menuSprites.drawFrame(gfx, 35, 35, this.screenWidth, this.screenHeight);
            this.menuSprites.drawFrame(gfx, 23, 23, this.screenWidth, 0);
            this.menuSprites.drawFrame(gfx, 24, 24, 0, this.screenHeight);
        } else {
            arrowInset = SpriteSheet.frameData[this.menuSprites.getOffsets()[0] + 50 + 3];
            this.menuSprites.drawFrame(gfx, 17, 17, 0, 0);
            this.menuSprites.drawFrame(gfx, 18, 18, this.screenWidth, this.screenHeight);
            this.menuSprites.drawFrame(gfx, 19, 19, this.screenWidth, 0);
            this.menuSprites.drawFrame(gfx, 20, 20, 0, this.screenHeight);
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(this.currentPage + 1);
        buffer.append('-');
        // The label reads page-position, both counted from 1. For example, index 10 on page 1
        // gives "2-3".
        buffer.append(index - this.currentPage * 8 + 1);
        char[] label = buffer.toString().toCharArray();

        // The preview's texts are black on the fill, as on the scroll pages.
        gfx.setColor(0);
        this.smallFont.drawChars(gfx, label, 0, label.length, this.screenWidth >> 1, this.screenHeight - this.smallFont.getHeight() - this.marginY - 3, Graphics.TOP | Graphics.HCENTER);

        // Seven ints per layout in layoutData; [6] is the layout's first cell in cellPositions.
        int base = index * 7;
        int pos = this.layoutData[base + 6];
        // layoutData[2] counts cells plus stacks, so stop spans both coordinate pairs. The last
        // (stack count * 2) bytes are stack positions.
        int stop = pos + this.layoutData[base + 2] * 2;

        int stackCount = this.layoutData[base + 5];

        int w = this.screenWidth - (this.marginX << 1);
        int h = this.screenHeight - (this.marginY << 1);
        int ofsY = this.marginY;
        int gridHeight = 3 * (h >> 2);
        int textY = gridHeight + this.smallFont.getHeight();

        int gw = this.layoutData[base + 3];
        int gh = this.layoutData[base + 4];
        int px = (w - this.previewCellWidth) / gw;
        int py = (gridHeight - this.previewCellHeight) / gh;
        int zx = 7, zy = 10;
        // Coordinates are scaled by px / zx. The numerator is capped at one cell size.
        if (7 * px > this.previewCellWidth) px = this.previewCellWidth;
        if (10 * py > this.previewCellHeight) py = this.previewCellHeight;
        // When the scale is too small, px becomes the full cell width and the divisor grows until
        // the grid fits the inner width.
        if (px <= 7) { zx = 8; for (px = this.previewCellWidth; gw * px / zx > w; zx++); }
        if (py <= 10) { zy = 11; for (py = this.previewCellHeight; gh * py / zy > h; zy++); }

        // Centres the scaled grid horizontally, allowing one cell width for the last column.
        int gridX = this.screenWidth - (gw * px / zx + this.previewCellWidth) >> 1;
        int gridY = ofsY + (gridHeight - gh * py / zy + this.previewCellHeight) >> 1;

        int limit = this.bestLevel;
        if (this.questMode) limit = this.currentLevel;

        int cellFrame;
        int stackFrame;
        // Levels below the unlock limit use frames 1 and 3, and locked ones use 2 and 4.
        if (index < limit) { cellFrame = 1; stackFrame = 3; }
        else { cellFrame = 2; stackFrame = 4; }
        int firstStack = 1;
        // Each position is an x,y byte pair. The pre-increment inside the draw call consumes the
        // y, so the loop steps two bytes per cell.
        for (; pos < stop; pos++) {
            if (pos < stop - (stackCount << 1)) {
                this.menuSprites.drawFrame(gfx, cellFrame, cellFrame, gridX + this.cellPositions[pos] * px / zx, gridY + this.cellPositions[++pos] * py / zy);
                firstStack = 1; continue;
            }
            // firstStack marks the first stack position. Three extra cells are drawn to its left, spaced
            // by cell width plus 3, but only when layoutData[1] and layoutData[2] differ.
            if (firstStack != 0) {
                int stackX = gridX + this.cellPositions[pos] * px / zx;
                int stackY = gridY + this.cellPositions[pos + 1] * py / zy;
                if (this.layoutData[base + 1] != this.layoutData[base + 2])
                    for (int i = 0; i < 3; i++)
                        this.menuSprites.drawFrame(gfx, cellFrame, cellFrame, stackX - this.previewCellWidth - 3 - 3 * i, stackY);
                firstStack = 0;
            }
            this.menuSprites.drawFrame(gfx, stackFrame, stackFrame, gridX + this.cellPositions[pos] * px / zx, gridY + this.cellPositions[++pos] * py / zy);
        }

        // Outside bonus mode only the best-value text is shown. Bonus mode alternates it with the
        // confirm text per blinkOn. Locked levels show a fixed label instead.
        if (!this.questMode && index < this.bestLevel) {
            if (this.levelScoreLines != null)
                drawTextBlock(gfx, this.smallFont, this.levelScoreLines, this.marginX, textY, this.screenWidth - 2 * this.marginX, 0, this.levelScoreLines.length, true);
        } else if (this.questMode && index < limit) {
            if (this.blinkOn) {
                if (this.totalScoreLines != null)
                    drawTextBlock(gfx, this.smallFont, this.totalScoreLines, this.marginX, textY, this.screenWidth - 2 * this.marginX, 0, this.totalScoreLines.length, true);
            } else {
                if (this.levelScoreLines != null)
                    drawTextBlock(gfx, this.smallFont, this.levelScoreLines, this.marginX, textY, this.screenWidth - 2 * this.marginX, 0, this.levelScoreLines.length, true);
            }
        } else {
            char[] text = stringAt(33, this.buttonLabels, 0);
            this.smallFont.drawChars(gfx, text, 0, text.length, this.screenWidth - this.smallFont.charsWidth(text, 0, text.length) >> 1, textY, Graphics.TOP | Graphics.LEFT);
        }

        boolean showLeft, showRight;
        int firstIdx = this.currentPage * 8;
        int lastIdx = Math.min((this.currentPage + 1) * 8 - 1, this.layoutCount - 1);
        // No left arrow on the page's first level and no right arrow on its last. A page with one
        // level gets only the right arrow, because the first-level test is made first.
        if (index == firstIdx) { showLeft = false; showRight = true; }
        else { if (index == lastIdx) { showLeft = true; showRight = false; }
            else { showLeft = true; showRight = true; } }
        if (showLeft) this.menuSprites.drawFrame(gfx, 30, 30, arrowInset, this.screenHeight >> 1);
        if (showRight) { short arrowWidth = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 217 + 2]; this.menuSprites.drawFrame(gfx, 31, 31, this.screenWidth - arrowInset - arrowWidth, this.screenHeight >> 1); }
    }

    private void onLevelItemSelected(MenuScreen screen, int screenId) {
        int selectedIndex = screen.getSelectedIndex();
        switch (screenId) {
            case 48:
                this.currentPage = selectedIndex;
                this.selectedLevelIndex = this.currentPage * 8;
                startAnimation(screen, false);
                setScreen(49);
                return;
            case 49:
                if (this.selectedLevelIndex < this.bestLevel) {
                    replacePhase(11);
                    return;
                }
                break;
            case 50:
                this.currentPage = selectedIndex;
                // Jumps to the last reached level only when it lies after the first slot of this
                // page and the page is full. Otherwise the page opens on its first level. For
                // example, currentLevel = 11 on page 1 of 16 layouts gives index 10.
                if (this.currentLevel - 1 > this.currentPage * 8 && (
                    this.currentPage + 1) * 8 <= this.layoutCount && this.currentLevel - 1 < (this.currentPage + 1) * 8) {
                    this.selectedLevelIndex = this.currentLevel - 1;
                } else {
                    this.selectedLevelIndex = this.currentPage * 8;
                }
                startAnimation(screen, false);
                setScreen(51);
                return;
            case 51:
                // Progress is saved once, on the first entry, and never while audioActive is set.
                if (!this.questStarted) {
                    this.questStarted = true;
                    if (!this.audioActive) saveProgress(-1);
                }
                if (this.selectedLevelIndex < this.currentLevel) {
                    // Earlier levels go through screen 52 first. The newest reached level leaves
                    // the menu directly.
                    if (this.selectedLevelIndex < this.currentLevel - 1) { startAnimation(screen, false);
                        setScreen(52); }
                    else { replacePhase(15);
                    }
                    return;
                }
                break;
            case 52:
                // A confirm while the screen is still animating only finishes the animation step;
                // the action waits for the next confirm.
                if (isScrollAtEnd()) {
                    replacePhase(15);
                } else {
                    scrollPageDown();
                }
                return;
            case 53:
                if (isScrollAtEnd()) {
                    startAnimation(screen, false);
                    setScreen(50);
                } else {
                    scrollPageDown();
                }
                return;
            case 54:
                if (isScrollAtEnd()) {
                    resetProgress();
                    if (!isOperatorCommunity()) {
                        replacePhase(6);
                    } else {
                        replacePhase(5);
                        setScreen(5);
                    }
                } else {
                    scrollPageDown();
                }
                return;
            case 55:
                if (isScrollAtEnd()) {
                    startAnimation(screen, false);
                    enterLevelMenu();
                } else {
                    scrollPageDown();
                }
                return;
            case 57:
            case 58:
                if (isScrollAtEnd()) {
                    startAnimation(screen, false);
                    advanceState(peekPhase(), -1);
                } else {
                    scrollPageDown();
                }
                return;
        }
    }

    private void onLevelCommand(MenuScreen screen, int screenId, Object command) {
        switch (screenId) {
            case 48:
            case 50:
                if (command == this.clearLabel) {
                    replacePhase(5);
                }
                break;
            case 49:
                if (command == this.primaryLabel) {
                    replacePhase(11);
                    return;
                }
                startAnimation(screen, true);
                setScreen(48);
                break;
            case 51:
                startAnimation(screen, true);
                setScreen(50);
                break;
            case 52:
                startAnimation(screen, true);
                setScreen(51);
                break;
            case 53:
                replacePhase(5);
                break;
            case 28:
                if (command == this.cancelLabel) {
                    resetCommunityClients();
                    advanceState(peekPhase(), -1);
                }
                break;
            case 56:
                if (command == this.yesLabel) {
                    showWaitScreen(56, 56);
                    // In state 9 the screen gets the best value of the current level, otherwise
                    // runTotal.
                    if (peekPhase() == 9) submitScore(this.bestScores[this.selectedLevelIndex]);
                    else submitScore(this.runTotal);
                } else {
                    advanceState(peekPhase(), -1);
                }
                break;
        }
    }

    private void enterLevelMenu() {
        // With no level names there is nothing to list, so the reset screen 54 is shown instead.
        if (this.currentName.length == 0) {
            setScreen(54);
            return;
        }
        setScreen(50);
        // The page and index are set after setScreen(50); building that screen reads only
        // currentLevel.
        this.currentPage = (this.currentLevel - 1) / 8;
        this.selectedLevelIndex = this.currentLevel - 1;
    }

    private void releaseLayout() {
        this.cellPositions = null;
        this.layoutData = null;
        this.stringTable = this.levelStories = null;
    }

    private void advanceState(int newPhase, int oldPhase) {
        // Coming from phases 5, 14 or 10 cancels any running transition.
        if (oldPhase == 5 || oldPhase == 14 || oldPhase == 10) this.animating = false;

        // Coming from phase 5 clears scoresChanged, so screen 56 is never shown on that path.
        if (oldPhase == 5) this.scoresChanged = false;

        // Screen 56 takes precedence and is shown at most once per scoresChanged being set. After that,
        // phase 9 returns to the best-level menu.
        if (isOperatorCommunity() && !this.audioActive && this.scoresChanged) { this.scoresChanged = false;
            setScreen(56);
        }
        else if (newPhase == 9) setScreen(48);
        else
        { this.currentPage = (this.currentLevel - 1) / 8;
            this.selectedLevelIndex = this.currentLevel - 1;
            // Without the one-time flag, screen 53 is shown. After the flag, levelCompleted leads once
            // to screen 55, and otherwise to the reached-level menu.
            if (!this.questStarted) setScreen(53);
            else if (this.levelCompleted) {
                this.currentPage = (this.currentLevel - 1) / 8;
                this.selectedLevelIndex = this.currentLevel - 1;
                this.levelCompleted = false;
                setScreen(55);
            } else {
                setScreen(50);
            } }
    }

    private void resetProgress() {
        this.currentLevel = 1;
        this.questStarted = false;
        // Both values become 0, the first page and first level.
        this.currentPage = (this.currentLevel - 1) / 8;
        this.selectedLevelIndex = this.currentLevel - 1;
        this.savedFlags = new boolean[32];
        // These arrays are sized from layoutCount, so the layouts must be loaded before a reset.
        this.completedLevels = new boolean[this.layoutCount];
        this.runScores = new int[this.layoutCount];
        recalcTotalScore();
    }

    // Each layout takes seven ints in layoutData: first byte, checksum of the two
    // visibility rows, cell count plus stack count, grid width, grid height,
    // stack count and the layout's first index in cellPositions.
    private void loadLayoutTable() {
        // Both write indexes start at -1 because every write pre-increments.
        int dataIndex = -1, cellIndex = -1;
        try {
            DataInputStream in = Assets.openStream("/layout.dat");
            try {
                this.layoutCount = in.readByte();
                this.layoutData = new int[this.layoutCount * 7];
                // The stream gives the total number of coordinate pairs; each pair takes two
                // bytes.
                this.cellPositions = new byte[in.readInt() * 2];
                for (int level = 0; level < this.layoutCount; level++) {

                    this.layoutData[++dataIndex] = in.readByte();
                    in.readByte();
                    byte stackCount = in.readByte();
                    byte[] cViz = new byte[10];
                    byte[] rViz = new byte[10];
                    for (int j = 0; j < 10; j++) cViz[j] = in.readByte();
                    for (int j = 0; j < 10; j++) rViz[j] = in.readByte();
                    this.layoutData[++dataIndex] = countCards(cViz, rViz);
                    short cells = in.readShort();
                    this.layoutData[++dataIndex] = cells + stackCount;
                    // The start of this layout's cells, taken before they are written.
                    int firstCell = cellIndex + 1;
                    for (int j = 0; j < cells; j++) {
                        this.cellPositions[++cellIndex] = in.readByte();
                        this.cellPositions[++cellIndex] = in.readByte();
                    }
                    this.layoutData[++dataIndex] = in.readByte();
                    this.layoutData[++dataIndex] = in.readByte();
                    byte storedStacks = in.readByte();
                    this.layoutData[++dataIndex] = stackCount;
                    for (int k = 0; k < storedStacks; k++) {
                        // Only as many stack positions as the earlier count byte allows are kept.
                        // The rest are read and dropped so the stream stays aligned.
                        if (k < stackCount) {
                            this.cellPositions[++cellIndex] = in.readByte();
                            this.cellPositions[++cellIndex] = in.readByte();
                        } else {
                            in.readByte();
                            in.readByte();
                        }
                    }
                    this.layoutData[++dataIndex] = firstCell;
                    // Ten trailing bytes per layout are skipped.
                    for (int n = 0; n < 10; n++) in.readByte();
                }
            } finally {
                in.close();
            }

        } catch (Exception exception) {}

        // Any read error ends loading silently, and the cell size is still read from the board
        // sprite afterwards.
        this.previewCellWidth = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 7 + 2];
        this.previewCellHeight = SpriteSheet.frameData[this.menuSprites.getOffsets()[2] + 7 + 3];
    }

    private void unlockAllLevels() {
        // Unlocks every level on both lists. Progress is saved only when audioActive is off.
        this.bestLevel = this.layoutCount;
        this.currentLevel = this.layoutCount;

        if (!this.audioActive) saveProgress(-1);
    }

    private MenuScreen buildLevelScreen(Object leftCommand, int leftTarget, int screenId, Object rightCommand, int rightTarget) {
        char[][] values = null;
        int[] shownScores = this.bestScores;
        // Bonus mode shows the per-level field values instead of the best values. A zero value
        // shows no text.
        if (this.questMode) shownScores = this.runScores;
        if (shownScores[this.selectedLevelIndex] != 0) {
            values = new char[1][];
            values[0] = Integer.toString(shownScores[this.selectedLevelIndex]).toCharArray();
            this.levelScoreLines = wrapLines(this.smallFont, stringAt(196, this.stringTable, 4), this.screenWidth - 2 * this.marginX, values);
        } else {
            this.levelScoreLines = null;
        }

        // The confirm text exists only on the reached-level preview and for unlocked levels.
        if (screenId == 51 && this.selectedLevelIndex < this.currentLevel) {
            values = new char[1][];
            values[0] = Integer.toString(this.runTotal).toCharArray();
            this.totalScoreLines = wrapLines(this.smallFont, stringAt(195, this.stringTable, 4), this.screenWidth - 2 * this.marginX, values);
        } else {
            this.totalScoreLines = null;
        }

        // Restarts the blink timer so each newly shown level begins a full interval.
        this.blinkTicks = 0;

        createScreen(screenId, 1, null, leftTarget, rightTarget, leftCommand, rightCommand);
        addScreenItem(screenId, 0, new char[0], null, -1);
        MenuScreen screen = buildScreen();
        // The full level index is stored, because the transition uses it to redraw this tile.
        screen.setData(new Integer(this.selectedLevelIndex));
        return screen;
    }

    /** Update best for the given level; inRun updates the scores of the current run instead. */
    private void updateBest(int level, int score, boolean inRun) {
        int[] targetScores = bestScores;

        if(inRun)
            targetScores = runScores;

        // Only a higher score replaces the stored one; an equal or lower score leaves it. level
        // has to be a valid index of the chosen array.
        if(score > targetScores[level])
            targetScores[level] = score;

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

        if(currentLevel < layoutCount) {
            // With layoutCount 5, finishing levelIndex 2 while currentLevel is 3 moves it to 4 and
            // lifts bestLevel to at least 4.
            currentLevel++;

            if(bestLevel < currentLevel)
                bestLevel = currentLevel;

        } else {
            // After the last level currentLevel ends at layoutCount + 1, e.g. 6 with 5 levels, and
            // bestLevel is left as it was.
            currentLevel++;

            if(!isOperatorCommunity())
                addHighScore(currentName, runTotal);

            // An empty array marks that no run is in progress. Screen 5 tests its length, so it
            // has to stay a non-null array.
            this.currentName = new char[0];
        }

        if(!audioActive)
            saveProgress(-1);
    }

    /**
     * Mode 2 loads the images and win animation and restarts the countdown. Any other mode only
     * loads texts. Always returns true.
     */
    private boolean loadResources(int mode) {
        if(mode == 2) {
            emblemImage = Assets.loadImage("/iwin.png");
            splashImage = Assets.loadImage("/splash.png");

            selectorAnimation = new Animation(selectorSprites, 0, true);
            selectorAnimation.setLoopMode(1);

            // Screen 1 starts counting from 10.
            countdown = 10;
        } else {
            commonTexts = loadStrings(1);
        }

        return true;
    }

    /** Build the screen with the given id; unknown ids keep the current screen. */
    private MenuScreen buildMainMenuScreen(int id) {
        // This is returned unchanged for ids without a case, for case 7, for id 32 with a name
        // other than "CNG", and for ids above 27 without an operator community.
        MenuScreen screen = currentScreen;
        switch (id) {
            case 0:
                createScreen(0, -2, null, -2, -3, selectLabel, backLabel);
                addScreenItem(0, 0, stringAt(81, commonTexts, 1), null, -1);
                addScreenItem(0, 1, stringAt(82, commonTexts, 1), null, -1);
                addScreenItem(0, 2, stringAt(83, commonTexts, 1), null, -1);
                addScreenItem(0, 3, stringAt(84, commonTexts, 1), null, -1);
                addScreenItem(0, 4, stringAt(85, commonTexts, 1), null, -1);
                screen = buildScreen();
                break;

            case 1:
                createScreen(1, -3, null, -1, -1, yesLabel, noLabel);

                char[][] seconds = new char[1][];
                // The number becomes text when the screen is built, so a new countdown value shows
                // only after screen 1 is built again.
                seconds[0] = Integer.toString(countdown).toCharArray();

                if(soundEnabled) {
                    // The text id depends on soundEnabled and on whether countdown is above 1. All four
                    // texts take the same seconds value.
                    if(countdown > 1)
                        addScreenItem(1, 0, stringAt(69, commonTexts, 1), seconds, -1);
                    else
                        addScreenItem(1, 0, stringAt(67, commonTexts, 1), seconds, -1);
                } else if(countdown > 1) {
                    addScreenItem(1, 0, stringAt(68, commonTexts, 1), seconds, -1);
                } else {
                    addScreenItem(1, 0, stringAt(66, commonTexts, 1), seconds, -1);
                }

                screen = buildScreen();
                screen.setDelay(1000);
                break;

            case 3:

                createScreen(id, -6, null, -3, -3, primaryLabel, backLabel);
                // Item 0 is added either way, so the item count is the same whichever way
                // showPrompt is set.
                if(showPrompt)
                    addScreenItem(id, 0, stringAt(63, commonTexts, 1), null, -1);
                else
                    addScreenItem(id, 0, "".toCharArray(), null, -1);

                screen = buildScreen();
                screen.setDelay(600);
                screen.setTimeout(10000);
                break;

            case 4:

                createScreen(id, -7, null, -3, -3, primaryLabel, backLabel);
                if(showPrompt)
                    addScreenItem(id, 0, stringAt(63, commonTexts, 1), null, 3);
                else
                    addScreenItem(id, 0, "".toCharArray(), null, 3);

                screen = buildScreen();
                screen.setDelay(600);
                screen.setTimeout(2000);
                break;

            case 5:
                createScreen(5, -2, stringAt(76, commonTexts, 1), -2, 23, selectLabel, exitLabel);

                // With a run in progress, item 0 is added and item 2 leads to confirmation screen
                // 25. Without one, item 2 leads nowhere (-1).
                if(currentName.length != 0)
                    addScreenItem(5, 0, stringAt(61, commonTexts, 1), null, -1);

                if(currentName.length != 0)
                    addScreenItem(5, 2, stringAt(62, commonTexts, 1), null, 25);
                else
                    addScreenItem(5, 2, stringAt(62, commonTexts, 1), null, -1);

                // Item ids do not follow the order of addition; the id, not the position,
                // identifies an entry.
                addScreenItem(5, 1, stringAt(64, commonTexts, 1), null, -1);
                addScreenItem(5, 6, stringAt(43, buttonLabels, 0), null, 11);
                isOperatorCommunity();
                addScreenItem(5, 3, stringAt(65, commonTexts, 1), null, 6);

                if(hasGameCatalog())
                    addScreenItem(5, 4, stringAt(71, commonTexts, 1), null, 8);

                // Item 41 appears only with an operator community and only while audioActive is
                // false.
                if(isOperatorCommunity() && !audioActive) {
                    if(getOperatorCommunityName().equals("CNG"))
                        addScreenItem(5, 41, stringAt(101, commonTexts, 1), null, 41);
                    else
                        addScreenItem(5, 41, stringAt(123, commonTexts, 1), null, 41);
                }

                // Item 7 appears only without an operator community.
                if(!isOperatorCommunity())
                    addScreenItem(5, 7, stringAt(74, commonTexts, 1), null, 9);

                addScreenItem(5, 8, stringAt(60, commonTexts, 1), null, 22);
                addScreenItem(5, 9, stringAt(38, buttonLabels, 0), null, 23);
                screen = buildScreen();
                break;

            case 6:
                createScreen(6, -2, stringAt(65, commonTexts, 1), -2, 5, selectLabel, backLabel);
                addScreenItem(6, 0, stringAt(75, commonTexts, 1), null, -1);

                if(hasExtraMenuItem())
                    addScreenItem(6, 3, stringAt(86, commonTexts, 1), null, 7);

                // The label follows soundEnabled at the moment the screen is built.
                addScreenItem(6, 1, soundEnabled ? stringAt(47, buttonLabels, 0) : stringAt(48, buttonLabels, 0), null, -1);
                addScreenItem(6, 2, stringAt(37, buttonLabels, 0), null, 5);
                screen = buildScreen();
                break;

            case 7:
                break;

            case 8:
                createScreen(8, -3, null, -1, 5, yesLabel, noLabel);
                addScreenItem(8, 0, stringAt(70, commonTexts, 1), null, -1);
                screen = buildScreen();
                break;

            case 9:
                screen = createHighScoreScreen(id, primaryLabel, -2, backLabel, 5);
                break;

            case 10:
                screen = createHighScoreScreen(id, primaryLabel, -2, null, -3);
                break;

            case 11:
                screen = buildHelpScreen(id, 5);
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
                screen = buildHelpScreen(id, 11);
                break;

            case 22:
                char[][] appInfo = new char[3][];
                appInfo[0] = getAppName().toCharArray();
                appInfo[1] = getAppVersion().toCharArray();
                appInfo[2] = getAppVendor().toCharArray();
                // App name, version and vendor are handed over as the values for text 59.
                screen = createTextScreen(id, 3, 5, commonTexts, 1, 59, appInfo);
                break;

            case 23:
                createScreen(id, -3, null, -1, 5, yesLabel, noLabel);
                addScreenItem(id, 0, stringAt(78, commonTexts, 1), null, -1);
                screen = buildScreen();
                break;

            case 24:
                createScreen(id, -2, stringAt(75, commonTexts, 1), -2, 6, selectLabel, backLabel);

                addScreenItem(id, 0, stringAt(81, commonTexts, 1), null, -1);
                addScreenItem(id, 1, stringAt(82, commonTexts, 1), null, -1);
                addScreenItem(id, 2, stringAt(83, commonTexts, 1), null, -1);
                addScreenItem(id, 3, stringAt(84, commonTexts, 1), null, -1);
                addScreenItem(id, 4, stringAt(85, commonTexts, 1), null, -1);
                addScreenItem(id, 5, stringAt(37, buttonLabels, 0), null, 6);

                screen = buildScreen();
                break;

            case 25:
                if(isOperatorCommunity()) {
                    createScreen(id, -3, null, -1, 5, yesLabel, noLabel);
                } else {

                    createScreen(id, -3, null, -1, 5, yesLabel, noLabel);
                }

                addScreenItem(id, 0, stringAt(73, commonTexts, 1), null, -1);
                screen = buildScreen();
                break;

            case 26: {
                char[] name = this.playerName;

                // Show a cursor behind the name while it is being typed.
                if(!isTextReady()) {
                    // The cursor is added to a copy, so playerName itself never holds the '_'.
                    char[] display = new char[name.length + 1];
                    System.arraycopy(name, 0, display, 0, name.length);
                    display[display.length - 1] = '_';
                    name = display;
                }

                // While the name is empty there is no left label and the right label is backLabel.
                // Once a character is typed they become primaryLabel and clearLabel.
                createScreen(26, -4, null, playerName.length != 0 ? -1 : -3, -1, playerName.length != 0 ? primaryLabel : null, playerName.length != 0 ? clearLabel : backLabel);
                addScreenItem(26, 0, stringAt(72, commonTexts, 1), null, -1);

                addScreenItem(26, 1, name, null, -1);
                screen = buildScreen();
                break;
            }

            case 27:

                createScreen(27, -3, null, -2, -3, primaryLabel, backLabel);

                addScreenItem(27, 0, stringAt(77, commonTexts, 1), null, -1);

                screen = buildScreen();

                break;

            default:
                // Ids 28 to 41 are built only with an operator community.
                if(this.isOperatorCommunity())
                    switch (id) {
                        case 28:
                            screen = createWaitScreen();
                            break;

                        case 29:
                            createScreen(29, -2, stringAt(110, commonTexts, 1), -1, -3, selectLabel, backLabel);

                            char[] tip29 = (new String(stringAt(89, commonTexts, 1)) + " " + new String(getNickname(true))).toCharArray();
                            addScreenItem(29, 0, tip29, null, -1);
                            addScreenItem(29, 1, stringAt(111, commonTexts, 1), null, -1);

                            screen = buildScreen();
                            break;

                        case 30:
                            createScreen(30, -2, stringAt(109, commonTexts, 1), -1, -3, selectLabel, backLabel);

                            if(getOperatorCommunityName().equals("CNG")) {
                                addScreenItem(30, 0, stringAt(90, commonTexts, 1), null, -1);
                            } else {
                                addScreenItem(30, 0, stringAt(124, commonTexts, 1), null, -1);
                            }
                            addScreenItem(30, 1, stringAt(111, commonTexts, 1), null, -1);

                            screen = buildScreen();

                            break;


                        case 31:
                            if(getOperatorCommunityName().equals("CNG")) {
                                char[] name31 = this.playerName;

                                if(!isTextReady()) {
                                    char[] display = new char[name31.length + 1];
                                    System.arraycopy(name31, 0, display, 0, name31.length);
                                    display[display.length - 1] = '_';
                                    name31 = display;
                                }

                                // The second field is shown as stored, without a cursor. Only the
                                // first field gets one on this screen.
                                char[] password31 = this.passwordInput;

                                createScreen(31, -4, stringAt(91, commonTexts, 1), -1, -1, this.playerName.length != 0 ? selectLabel : null, this.playerName.length != 0 ? clearLabel : backLabel);
                                addScreenItem(31, 1, stringAt(92, commonTexts, 1), null, -1);

                                if(name31.length != 0)
                                    addScreenItem(31, 2, name31, null, -1);
                                else
                                    addScreenItem(31, 2, new char[0], null, -1);

                                addScreenItem(31, 3, stringAt(93, commonTexts, 1), null, -1);


                                if(password31.length != 0)
                                    addScreenItem(31, 4, password31, null, -1);
                                else
                                    addScreenItem(31, 4, new char[0], null, -1);


                                screen = buildScreen();

                            } else {

                                char[] name31 = this.playerName;

                                if(!isTextReady()) {
                                    char[] display = new char[name31.length + 1];
                                    System.arraycopy(name31, 0, display, 0, name31.length);
                                    display[display.length - 1] = '_';
                                    name31 = display;
                                }

                                createScreen(31, -4, stringAt(91, commonTexts, 1), -1, -1, this.playerName.length != 0 ? primaryLabel : null, this.playerName.length != 0 ? clearLabel : backLabel);
                                addScreenItem(31, 1, stringAt(92, commonTexts, 1), null, -1);
                                addScreenItem(31, 2, name31, null, -1);

                                screen = buildScreen();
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
                            char[] password32 = this.passwordInput;
                            char[] display32 = new char[password32.length + 1];
                            System.arraycopy(password32, 0, display32, 0, password32.length);
                            display32[display32.length - 1] = '_';
                            password32 = display32;

                            char[] name32 = this.playerName;

                            createScreen(32, -5, stringAt(91, commonTexts, 1), -1, -1, this.passwordInput.length != 0 ? selectLabel : null, this.passwordInput.length != 0 ? clearLabel : backLabel);
                            addScreenItem(32, 1, stringAt(92, commonTexts, 1), null, -1);

                            if(name32.length != 0)
                                addScreenItem(32, 2, name32, null, -1);
                            else
                                addScreenItem(32, 2, new char[0], null, -1);

                            addScreenItem(32, 3, stringAt(93, commonTexts, 1), null, -1);

                            if(password32.length != 0)
                                addScreenItem(32, 4, password32, null, -1);
                            else
                                addScreenItem(32, 4, new char[0], null, -1);


                            screen = buildScreen();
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
                                    // Building this screen then sets audioActive, which hides item 41
                                    // of screen 5 and stops onLevelEnd from calling saveProgress.
                                    audioActive = true;
                                    // On success the item leads nowhere (-1). Every error status
                                    // leads back to screen 31.
                                    target = -1;
                                    break;
                            }

                            createScreen(33, -3, null, -2, -3, primaryLabel, null);
                            addScreenItem(33, 0, stringAt(textId, commonTexts, 1), null, target);
                            screen = buildScreen();
                            break;


                        case 34:

                            createScreen(34, -3, null, -2, -3, primaryLabel, null);

                            if(getOperatorCommunityName().equals("CNG")) {
                                addScreenItem(34, 0, stringAt(112, commonTexts, 1), null, -1);
                            } else {
                                if(getOperatorCommunityName().equals("IPC"))
                                    addScreenItem(34, 0, stringAt(128, commonTexts, 1), null, -1);
                                else
                                    // Other regions have no text here; the empty item is still
                                    // needed to draw the screen and to leave it.
                                    addScreenItem(34, 0, new char[0], null, -1);
                            }
                            screen = buildScreen();

                            break;

                        case 35:
                            createScreen(35, -3, null, -2, -3, primaryLabel, backLabel);

                            if(getOperatorCommunityName().equals("CNG")) {
                                addScreenItem(35, 0, stringAt(95, commonTexts, 1), null, -1);
                            } else {
                                addScreenItem(35, 0, stringAt(125, commonTexts, 1), null, -1);
                            }

                            screen = buildScreen();

                            break;

                        case 36:

                            // "IPC" gets item ids 5 to 9 only, while other names get ids 0 to 9.
                            // Screen 37 matches selectedTopic against ids 5 to 9.
                            if(getOperatorCommunityName().equals("IPC")) {
                                createScreen(36, -2, stringAt(137, commonTexts, 1), -2, 41, selectLabel, backLabel);
                                addScreenItem(36, 5, stringAt(129, commonTexts, 1), null, -1);
                                addScreenItem(36, 6, stringAt(130, commonTexts, 1), null, -1);
                                addScreenItem(36, 7, stringAt(131, commonTexts, 1), null, -1);
                                addScreenItem(36, 8, stringAt(132, commonTexts, 1), null, -1);
                                addScreenItem(36, 9, stringAt(133, commonTexts, 1), null, -1);
                            } else {
                                createScreen(36, -2, stringAt(105, commonTexts, 1), -2, 41, selectLabel, backLabel);
                                addScreenItem(36, 0, stringAt(113, commonTexts, 1), null, -1);
                                addScreenItem(36, 1, stringAt(114, commonTexts, 1), null, -1);
                                addScreenItem(36, 2, stringAt(115, commonTexts, 1), null, -1);
                                addScreenItem(36, 3, stringAt(116, commonTexts, 1), null, -1);
                                addScreenItem(36, 4, stringAt(117, commonTexts, 1), null, -1);
                                addScreenItem(36, 5, stringAt(118, commonTexts, 1), null, -1);
                                addScreenItem(36, 6, stringAt(119, commonTexts, 1), null, -1);
                                addScreenItem(36, 7, stringAt(120, commonTexts, 1), null, -1);
                                addScreenItem(36, 8, stringAt(121, commonTexts, 1), null, -1);
                                addScreenItem(36, 9, stringAt(122, commonTexts, 1), null, -1);
                            }
                            screen = buildScreen();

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
                                        tips[0] = stringAt(129, commonTexts, 1);
                                        break;

                                    case 6:
                                        tips[0] = stringAt(130, commonTexts, 1);
                                        break;

                                    case 7:
                                        tips[0] = stringAt(131, commonTexts, 1);
                                        break;

                                    case 8:
                                        tips[0] = stringAt(132, commonTexts, 1);
                                        break;

                                    case 9:
                                        tips[0] = stringAt(133, commonTexts, 1);
                                        break;
                                }

                                // With "IPC" the back label returns to screen 36. Otherwise there
                                // is no back label and the target is -3.
                                createScreen(37, -3, null, -2, 36, confirmLabel, backLabel);
                                addScreenItem(37, 0, stringAt(127, commonTexts, 1), tips, -1);
                                screen = buildScreen();
                            } else {
                                createScreen(37, -3, null, -2, -3, confirmLabel, null);
                                addScreenItem(37, 0, stringAt(106, commonTexts, 1), null, -1);
                                screen = buildScreen();
                            }

                            break;

                        case 38:

                            createScreen(38, -3, null, -2, -3, confirmLabel, backLabel);
                            addScreenItem(38, 0, stringAt(107, commonTexts, 1), null, -1);


                            screen = buildScreen();

                            break;

                        case 39:

                            createScreen(39, -3, null, -2, -3, primaryLabel, backLabel);
                            addScreenItem(39, 0, stringAt(104, commonTexts, 1), null, -1);

                            screen = buildScreen();

                            break;

                        case 42:

                            createScreen(42, -3, null, -2, -3, confirmLabel, backLabel);
                            addScreenItem(42, 0, stringAt(94, commonTexts, 1), null, -1);

                            screen = buildScreen();

                            break;

                        case 43:

                            createScreen(43, -3, null, -2, -3, confirmLabel, backLabel);
                            addScreenItem(43, 0, stringAt(102, commonTexts, 1), null, -1);

                            screen = buildScreen();

                            break;

                        case 40:

                            if(getOperatorCommunityName().equals("IPC")) {
                                createScreen(40, -9, stringAt(134, commonTexts, 1), -2, 41, primaryLabel, backLabel);
                            } else {
                                createScreen(40, -9, stringAt(103, commonTexts, 1), -2, 41, primaryLabel, backLabel);
                            }


                            // Ranking lines take ids from 1 upward, so id 0 is used only for the
                            // empty-list message.
                            if(rankingList.getEntryCount() == 0) {
                                addScreenItem(40, 0, stringAt(108, commonTexts, 1), null, -1);

                            } else {
                                int count = rankingList.getEntryCount();
                                for(int i = 0; i < count; i++) {
                                    // Positions are shown one-based: entry 0 is printed as line 1.
                                    addScreenItem(40, i + 1,
                                            formatHighScore(i + 1, rankingList.getNames()[i].toCharArray(), rankingList.getScores()[i]), null, -1);
                                }
                            }

                            // A rank of 0 counts as no rank. In that case text 136 is wrapped
                            // without values.
                            if(rankingList.getRank() != 0) {
                                char[][] values = new char[1][];
                                values[0] = ("" + rankingList.getRank()).toCharArray();

                                footerLines = wrapLines(smallFont,
                                        stringAt(135, commonTexts, 1),
                                        screenWidth - marginX * 2,
                                        values);
                            } else {
                                footerLines = wrapLines(smallFont,
                                        stringAt(136, commonTexts, 1),
                                        screenWidth - marginX * 2,
                                        null);
                            }

                            screen = buildScreen();
                            break;

                        case 41:
                            // The title is chosen by "CNG" and the items by "IPC", so a name that
                            // is neither gets title 123 with items 103 and 105.
                            if(getOperatorCommunityName().equals("CNG")) {
                                createScreen(41, -2, stringAt(101, commonTexts, 1), -2, 5, selectLabel, backLabel);
                            } else {
                                createScreen(41, -2, stringAt(123, commonTexts, 1), -2, 5, selectLabel, backLabel);
                            }


                            if(getOperatorCommunityName().equals("IPC")) {
                                addScreenItem(41, 0, stringAt(134, commonTexts, 1), null, -1);
                                addScreenItem(41, 1, stringAt(137, commonTexts, 1), null, -1);
                            } else {

                                addScreenItem(41, 0, stringAt(103, commonTexts, 1), null, -1);
                                addScreenItem(41, 1, stringAt(105, commonTexts, 1), null, -1);
                            }

                            addScreenItem(41, 4, stringAt(37, buttonLabels, 0), null, 5);

                            screen = buildScreen();
                            break;
                    }
                break;

        }

        return screen;
    }

	private MenuScreen buildHelpScreen(int screenId, int backTarget) {
		MenuScreen created;
		switch (screenId) {
			case 11:
			case 47:
				createScreen(screenId, -2, stringAt(43, buttonLabels, 0), -2, backTarget, selectLabel, backLabel);
				addScreenItem(screenId, 0, stringAt(20, buttonLabels, 0), null, 12);
				addScreenItem(screenId, 1, stringAt(17, buttonLabels, 0), null, 13);
				addScreenItem(screenId, 3, stringAt(19, buttonLabels, 0), null, 14);
				addScreenItem(screenId, 9, stringAt(30, buttonLabels, 0), null, 18);
				addScreenItem(screenId, 2, stringAt(18, buttonLabels, 0), null, 15);
				addScreenItem(screenId, 4, stringAt(22, buttonLabels, 0), null, 16);
				addScreenItem(screenId, 5, stringAt(0, buttonLabels, 0), null, 17);
				addScreenItem(screenId, 6, stringAt(24, buttonLabels, 0), null, 19);
				addScreenItem(screenId, 7, stringAt(26, buttonLabels, 0), null, 20);
				addScreenItem(screenId, 8, stringAt(28, buttonLabels, 0), null, 21);
				// This last entry targets the screen passed in as backTarget instead of a fixed id.
				addScreenItem(screenId, 10, stringAt(37, buttonLabels, 0), null, backTarget);
				created = buildScreen();
				break;
			case 12:
			case 16:
			case 18:
			case 19:
			case 20:
			case 21:
				{
					// Maps 16 to 23, 18 to 31, 12 to 21, 19 to 25, 20 to 27, and anything else
					// (only 21 reaches here) to 29.
					int textIndex = screenId == 16 ? 23 : screenId == 18 ? 31 : screenId == 12 ? 21 : screenId == 19 ? 25 : screenId == 20 ? 27 : 29;
					created = createTextScreen(screenId, 3, backTarget, buttonLabels, 0, textIndex, null);
					break;
				}
			case 13:
			case 15:
				created = createTwoOptionScreen(screenId, screenId == 13 ? 56 : 58, backTarget);
				break;
			case 14:
				{
					char[][] values;
					(values = new char[5][])[0] = (char[]) yesLabel;
					values[1] = (char[]) noLabel;
					values[2] = (char[]) labelContinue;
					values[3] = (char[]) backLabel;
					values[4] = (char[]) clearLabel;
					created = createTextScreen(screenId, 3, backTarget, buttonLabels, 0, 57, values);
					break;
				}
			case 17:
				created = createSpacedScreen(17, backTarget);
				break;
			// Unknown ids give null, and callers must handle that.
			default:
				return null;
		}
		return created;
	}

	private MenuScreen createTwoOptionScreen(int screenId, int textIndex, int backTarget) {
		char[][] values;
		(values = new char[2][])[0] = (char[]) exitLabel;
		values[1] = (char[]) confirmLabel;
		return createTextScreen(screenId, 3, backTarget, buttonLabels, 0, textIndex, values);
	}

	private MenuScreen createTextScreen(int screenId, int type, int backTarget, char[][] textTable, int offset, int textIndex, char[][] values) {
		createScreen(screenId, type, null, -2, backTarget, primaryLabel, backLabel);
		addScreenItem(screenId, 0, stringAt(textIndex, textTable, offset), values, -1);
		MenuScreen screen = buildScreen();
		// The tag is the last digit of the id, so 13 gives 3 and 17 gives 7. layoutScreen reads
		// the header height at headerSprites frame 2 offset tag * 7 + 3, so ids sharing a last
		// digit share a header.
		int tag = screenId % 10;
		screen.setData(new Integer(tag));
		return screen;
	}

	private MenuScreen createSpacedScreen(int screenId, int backTarget) {
		// Enough blank lines to leave room for the icon above each entry
		short iconHeight = SpriteSheet.frameData[wildCardSprites.getOffsets()[2] + 378 + 3];
		// One blank line per text row the icon covers, plus one. An icon 40 high with a 10 px font
		// gives 40 / 13 + 1 = 4 lines.
		int lineCount = iconHeight / (smallFont.getHeight() + 3) + 1;
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < lineCount; index++) {
			buffer.append('\n');
		}
		char[] blankLines = buffer.toString().toCharArray();
		char[][] values = new char[8][];
		// All eight values share one array, so changing it changes every entry.
		for (int index = 0; index < 8; index++) {
			values[index] = blankLines;
		}
		return createTextScreen(screenId, 4, backTarget, buttonLabels, 0, 8, values);
	}

	/**
	 * Rows are numbered from 1 and list only filled slots.
	 */
	private MenuScreen createHighScoreScreen(int screenId, Object leftCommand, int leftTarget, Object rightCommand, int rightTarget) {
		createScreen(screenId, -8, stringAt(74, commonTexts, 1), leftTarget, rightTarget, leftCommand, rightCommand);
		int count = countHighScores();
		for (int index = 0; index < count; index++) {
			addScreenItem(screenId, index + 1, formatHighScore(index + 1, highScoreNames[index], highScores[index]), null, -1);
		}
		return buildScreen();
	}

	private void showSplash() {
		// Drops the canvas's references to the title texts and image before the splash image
		// loads.
		commonTexts = null;
		emblemImage = null;
		splashImage = Assets.loadImage("/splash.png");
		refreshScreen();
	}

	private void onItemSelected(MenuScreen screen, int screenId) {
		int selected = screen.getSelectedId();
		switch (screenId) {
			case 0:
				{
					language = selected;
					saveSettings(-1);
					replacePhase(17);
					return;
				}
			case 3:
				{
					SpriteSheet.release(boldItalicFont);
					boldItalicFont = null;
					if (hasSavedGame()) {
						prepareGame();
						gameLoaded = true;
						questMode = true;
						replacePhase(15);
						return;
					}
					setScreen(5);
					return;
				}
			case 5:
				if (selected == 0) {
					replacePhase(13);
					questMode = true;
					return;
				}
				if (selected == 2) {
					questMode = true;
					if (isOperatorCommunity() && !offlineMode) {
						currentName = getNickname(false);
						resetProgress();
						replacePhase(13);
						return;
					}
					setScreen(26);
					return;
				}
				if (selected == 1) {
					replacePhase(9);
					questMode = false;
					return;
				}
				break;
			case 6:
				if (selected == 0) {
					setScreen(24);
					return;
				}
				if (selected == 1) {
					setSoundEnabled(!soundEnabled);
					saveSettings(-1);
					// The sound plays only after it is turned on, as feedback.
					if (soundEnabled) {
						playSound(0, 0);
					}
					// Reads the scroll position before showScreen(6) and puts it back after, so
					// toggling sound keeps the list where it was.
					int position = currentScreen.getSelectedIndex();
					setScreen(6);
					currentScreen.setSelectedIndex(position);
					return;
				}
				break;
			case 9:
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
			case 22:
				// While resources are missing, a selection only starts loading and stays on this
				// screen. The back target is used only once loading is done.
				if (!isScrollAtEnd()) {
					scrollPageDown();
					return;
				}
				setScreen(screen.getTarget(backLabel));
				return;
			case 10:
				if (!isScrollAtEnd()) {
					scrollPageDown();
					return;
				}
				newScoreRank = -1;
				replacePhase(5);
				return;
			case 24:
				{
					language = selected;
					replacePhase(16);
					saveSettings(-1);
					return;
				}
			case 27:
				if (isOperatorCommunity()) {
					// A stored non-empty name goes straight to screen 29. Otherwise registration
					// starts behind a wait screen that returns to 34 on cancel.
					if (getNickname(false) != null && getNickname(false).length != 0) {
						setScreen(29);
						return;
					}
					showWaitScreen(29, 34);
					scoreService.register(this);
					return;
				}
				replacePhase(3);
				return;
			default:
				if (isOperatorCommunity()) {
					switch (screenId) {
						case 29:
							if (selected == 0) {
								offlineMode = false;
								replacePhase(3);
								return;
							}
							if (selected == 1) {
								offlineMode = true;
								replacePhase(3);
								return;
							}
							break;
						case 30:
							if (selected == 0) {
								setScreen(31);
								return;
							}
							replacePhase(3);
							offlineMode = true;
							return;
						case 31:
							if (playerName.length > 0) {
								// Only the CNG region asks for a password. Other regions log in
								// with the name alone and a null password.
								if (!getOperatorCommunityName().equals("CNG")) {
									scoreService.login(new String(playerName), null, this);
									showWaitScreen(31, 31);
									return;
								}
								setScreen(32);
								return;
							}
							break;
						case 32:
							if (passwordInput.length > 0) {
								scoreService.login(new String(playerName), new String(passwordInput), this);
								showWaitScreen(32, 32);
								return;
							}
							break;
						case 33:
						case 34:
						case 35:
							replacePhase(3);
							return;
						case 36:
							selectedTopic = selected;
							// The ranking argument counts down from the selection: index 0 asks
							// for 10, index 3 for 7.
							scoreService.selectTopic(10 - selected, this);
							showWaitScreen(36, 36);
							return;
						case 37:
						case 38:
						case 39:
						case 42:
						case 43:
							setScreen(41);
							return;
						case 40:
							if (!isScrollAtEnd()) {
								scrollPageDown();
								return;
							}
							setScreen(screen.getTarget(backLabel));
							break;
						case 41:
							if (selected == 1) {
								setScreen(36);
								return;
							}
							if (selected == 0) {
								scoreService.loadTopScores(this, 0, 10);
								showWaitScreen(40, 41);
								return;
							}
							break;
						default:
							break;
					}
				}
				break;
		}
	}

	private void onScreenTimeout(int screenId) {
		switch (screenId) {
			case 3:
				{
					// Same path as selecting on screen 3, so a timeout and a selection both
					// release the loading screen before moving on.
					SpriteSheet.release(boldItalicFont);
					boldItalicFont = null;
					if (hasSavedGame()) {
						prepareGame();
						gameLoaded = true;
						questMode = true;
						replacePhase(15);
						return;
					}
					setScreen(5);
					return;
				}
			case 4:
				setScreen(3);
				return;
			default:
				if (isOperatorCommunity()) {
					switch (screenId) {
						case 28:
							resetCommunityClients();
							// A timed-out request is cancelled first, then finished through the
							// same handler a reply would use. -1 stands for the failed result
							// where the handler takes one.
							switch (pendingRequest) {
								case 0:
									onSubmitFinished();
									return;
								case 3:
									onLoginFinished();
									return;
								case 29:
									onRegisterResult(-1);
									break;
								case 31:
								case 32:
									onAccountResult(-1);
									return;
								case 36:
									onTopicChoiceFinished();
									return;
								case 56:
									onLevelSubmitFinished();
									return;
								default:
									break;
							}
							break;
						default:
							break;
					}
				}
				return;
		}
	}

	private void onScreenDelay(int screenId) {
		if (screenId == 4) {
			showPrompt = !showPrompt;
			setScreen(screenId);
			return;
		}
		if (screenId == 3) {
			showPrompt = !showPrompt;
			setScreen(screenId);
			return;
		}
		if (screenId == 1) {
			// Counts down once per call for screen 1. At zero the settings are saved, and a
			// failed save shows screen 27 instead of going on.
			countdown--;
			if (countdown <= 0) {
				if (!saveSettings(-1)) {
					setScreen(27);
					return;
				}
				if (isOperatorCommunity()) {
					if (getNickname(false) != null && getNickname(false).length != 0) {
						setScreen(29);
						return;
					}
					showWaitScreen(29, 34);
					scoreService.register(this);
					return;
				}
				replacePhase(3);
				return;
			}
			setScreen(screenId);
		}
	}

	private void onCommand(MenuScreen screen, int screenId, Object command) {
		switch (screenId) {
			case 1:
				if (command == yesLabel) {
					setSoundEnabled(true);
				} else if (command == noLabel) {
					setSoundEnabled(false);
				}
				// Because of &&, the settings are not saved if saving the high scores fails.
				// Either failure leads to screen 27.
				if (saveProgress(-1) && saveSettings(-1)) {
					if (isOperatorCommunity()) {
						if (getNickname(false) != null && getNickname(false).length != 0) {
							setScreen(29);
							return;
						}
						showWaitScreen(29, 34);
						scoreService.register(this);
						return;
					}
					replacePhase(3);
					return;
				}
				setScreen(27);
				return;
			case 7:
				setScreen(6);
				return;
			case 8:
				if (command == yesLabel) {
					// Both stores are saved before the catalog URL opens, in case the app does not
					// come back.
					saveSettings(-1);
					saveProgress(-1);
					openUrl(Assets.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
					return;
				}
				break;
			case 23:
				if (command == yesLabel) {
					saveSettings(-1);
					// In offline mode high scores are never written, here or in addHighScore.
					if (!offlineMode) {
						saveProgress(-1);
					}
					Assets.getInstance().destroyApp(true);
					return;
				}
				break;
			case 25:
				if (command == yesLabel) {
					questMode = true;
					if (isOperatorCommunity() && !offlineMode) {
						currentName = getNickname(false);
						resetProgress();
						replacePhase(13);
						return;
					}
					setScreen(26);
					return;
				}
				if (command == noLabel) {
					setScreen(5);
					return;
				}
				break;
			case 26:
				if (command == primaryLabel) {
					// An empty name is not accepted, and Select does nothing until a character is
					// entered.
					if (playerName.length > 0) {
						currentName = playerName;
						resetProgress();
						replacePhase(13);
						return;
					}
					break;
				}
				if (command == clearLabel) {
					deleteLastChar();
					return;
				}
				if (command == backLabel) {
					setScreen(5);
					return;
				}
				break;
			default:
				if (isOperatorCommunity()) {
					switch (screenId) {
						case 28:
							if (command == cancelLabel) {
								resetCommunityClients();
								setScreen(returnState);
								return;
							}
							break;
						case 29:
							{
								int selected;
								if ((selected = screen.getSelectedId()) == 0) {
									offlineMode = false;
									replacePhase(3);
									break;
								}
								if (selected == 1) {
									offlineMode = true;
									replacePhase(3);
								}
								return;
							}
						case 30:
							if (command == selectLabel) {
								if (screen.getSelectedId() == 0) {
									setScreen(31);
									break;
								}
								offlineMode = true;
								replacePhase(3);
								return;
							}
							break;
						case 31:
							if (command == selectLabel) {
								if (!getOperatorCommunityName().equals("CNG")) {
									scoreService.login(new String(playerName), null, this);
									showWaitScreen(31, 31);
									return;
								}
								setScreen(32);
								return;
							}
							if (command == clearLabel) {
								deleteLastChar();
								return;
							}
							if (command == backLabel) {
								setScreen(30);
								return;
							}
							break;
						case 32:
							if (command == selectLabel) {
								scoreService.login(new String(playerName), new String(passwordInput), this);
								showWaitScreen(32, 32);
								return;
							}
							if (command == clearLabel) {
								deletePasswordChar();
								return;
							}
							if (command == backLabel) {
								setScreen(31);
								return;
							}
							break;
						case 36:
							if (command == selectLabel) {
								int selected = screen.getSelectedId();
								scoreService.selectTopic(10 - selected, this);
								showWaitScreen(36, 36);
								return;
							}
							setScreen(41);
							break;
						default:
							break;
					}
				}
				break;
		}
	}

	// Shows the wait screen; returnState is the screen to go back to on cancel, -1 for none
	private void showWaitScreen(int pendingRequest, int returnState) {
		this.pendingRequest = pendingRequest;
		this.returnState = returnState;
		setScreen(28);
	}

	private MenuScreen createWaitScreen() {
		// With returnState -1 there is no Cancel command, so the user can only wait for the result
		// or the timeout.
		createScreen(28, -3, null, -3, returnState == -1 ? -3 : -1, null, returnState == -1 ? null : cancelLabel);
		addScreenItem(28, 0, stringAt(88, commonTexts, 1), null, -1);
		MenuScreen screen;
		(screen = buildScreen()).setTimeout(60000);
		return screen;
	}

	private void refreshScreen() {
		setScreen(currentScreenId);
	}

	private void showPasswordScreen() {
		// Only in the CNG region does this switch from the name screen 31 to the password screen
		// 32. Elsewhere it does nothing.
		if (currentScreenId == 31) {
			if (!getOperatorCommunityName().equals("CNG")) {
				return;
			}
			setScreen(32);
		}
	}

	private void showNameScreen() {
		if (currentScreenId == 32) {
			if (!getOperatorCommunityName().equals("CNG")) {
				return;
			}
			setScreen(31);
		}
	}

	private static boolean hasGameCatalog() {
		// The catalog counts as present whenever the app property is set, whatever its value.
		if (Assets.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Saves only when the score made the table, and never in offline mode.
	 */
	private void addHighScore(char[] name, int newScore) {
		newScoreRank = insertHighScore(name, newScore);
		if (newScoreRank != -1 && !offlineMode) {
			saveProgress(-1);
		}
	}

	// Inserts the score above the first lower entry; returns its 1-based rank, or -1
	private int insertHighScore(char[] name, int newScore) {
		int rank = -1;
		int index = 0;
		while (index < highScores.length) {
			// Ties go below the existing entry, so an equal score only ranks if a strictly lower
			// one follows it. With scores 500, 300, 100 a new 300 lands at index 2, rank 3, and
			// the old last entry falls off the end.
			if (newScore <= highScores[index]) {
				index++;
				continue;
			}
			// Shifting length - index - 1 entries drops the last one, so the table keeps its fixed
			// size.
			System.arraycopy(highScoreNames, index, highScoreNames, index + 1, highScoreNames.length - index - 1);
			System.arraycopy(highScores, index, highScores, index + 1, highScores.length - index - 1);
			highScoreNames[index] = name;
			highScores[index] = newScore;
			rank = index + 1;
			break;
		}
		return rank;
	}

	private char[] formatHighScore(int rank, char[] name, int entryScore) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(rank);
		buffer.append(stringAt(80, commonTexts, 1));
		buffer.append(" ");
		// The name is cut to 6 characters so the rank and score fit on one row.
		buffer.append(truncateText(name, 6));
		buffer.append(" ");
		buffer.append(stringAt(79, commonTexts, 1));
		buffer.append(" ");
		buffer.append(entryScore);
		return buffer.toString().toCharArray();
	}

	private int countHighScores() {
		int count;
		// Stops at the first empty name or at 10, so the table needs at least 10 slots unless a
		// null appears earlier.
		for (count = 0; count < 10 && highScoreNames[count] != null; count++) {}
		return count;
	}

	private void updateMenuWidth() {
		// 85 percent of the width, so a 240 px screen gives 204.
		menuWidth = screenWidth * 85 / 100;
	}

	private void layoutScreen(MenuScreen screen, int previousType) {
		switch (screen.getType()) {
			case -9:
			case -8:
				{
					// Each text line takes font height plus 3 px, so 4 lines of a 12 px font use
					// 60 px.
					int textHeight = screen.getLines() == null ? 0 : smallFont.getHeight() * screen.getLines().length + 3 * screen.getLines().length;
					int footerHeight = 0;
					// Type -9 also reserves the footer lines at the same line height.
					if (screen.getType() == -9) {
						footerHeight = footerLines.length * (smallFont.getHeight() + 3);
					}
					short frameHeight = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4];
					menuHeight = screenHeight - textHeight - footerHeight - getSoftKeyHeight() - 3 - frameHeight;
					break;
				}
			case -5:
			case -4:
			case -2:
			case 1:
				{
					short headerHeight = 0;
					if (screen.getType() != -2 && screen.getType() != -4 && screen.getType() != -5) {
						if (screen.getType() == 0) {
							headerHeight = SpriteSheet.frameData[headerSprites.getOffsets()[2] + 35 + 3];
						}
					} else {
						headerHeight = SpriteSheet.frameData[titleAnimation.sheet.getOffsets()[2] + 0 + 3];
					}
					int textHeight = screen.getLines() == null ? 0 : smallFont.getHeight() * screen.getLines().length + 3 * screen.getLines().length;
					short frameHeight = 0;
					int bottom;
					// Type 1 has no header or frame and uses buttonHeight. Types -2, -4 and -5
					// take the panel header and frame height plus a fixed 9 px bottom.
					if (screen.getType() != -2 && screen.getType() != -4 && screen.getType() != -5) {
						bottom = this.buttonHeight;
					} else {
						frameHeight = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4];
						bottom = 9;
					}
					menuHeight = screenHeight - textHeight - frameHeight - headerHeight - getSoftKeyHeight() - bottom;
					break;
				}
			case -3:
				{
					int padding = screen.getType() == -2 ? SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4] : marginY;
					menuHeight = screenHeight - padding * 2 - getSoftKeyHeight();
					break;
				}
			case 0:
				{
					short headerHeight = SpriteSheet.frameData[headerSprites.getOffsets()[2] + 35 + 3];
					int textHeight = screen.getLines() == null ? 0 : smallFont.getHeight() * screen.getLines().length + 3 * screen.getLines().length;
					menuHeight = screenHeight - textHeight - getSoftKeyHeight() - marginY - headerHeight;
					break;
				}
			case 2:
			case 3:
			case 4:
				{
					short headerHeight = 0;
					if (screen.getData() != null) {
						int tag = ((Integer) screen.getData()).intValue();
						headerHeight = SpriteSheet.frameData[headerSprites.getOffsets()[2] + tag * 7 + 3];
					}
					menuHeight = screenHeight - marginY - getSoftKeyHeight() - headerHeight;
					break;
				}
			default:
				break;
		}
		// The scroll is reset unless the previous type is -1, -2, 0, -4 or -5, so going back to
		// those keeps the old position.
		if (previousType != -1 && previousType != -2 && previousType != 0 && previousType != -4 && previousType != -5) {
			popScroll();
		}
		if (screen.getType() != -2 && screen.getType() != -2 && screen.getType() != 0 && screen.getType() != -4 && screen.getType() != -5) {
			// The list gets menuHeight minus twice the top pad, with rows of font height plus 3.
			// Types -2, 0, -4 and -5 get no scroll setup.
			pushScroll(menuHeight - 2 * getTopPad(), screen.getItemCount(), smallFont.getHeight() + 3, 0, false);
		}
	}

    /** Draws page using the given graphics. */
    private void drawPage(final Graphics g, final MenuScreen page) {
        // Reset clip to the whole screen
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (page.getType()) {
            case -9:
            case -8:
            case -5:
            case -4:
            case -2:
                // Draw logo
                drawLogo(g);
                {
                    // Draw game title
                    int y = 0;
                    // Types -8 and -9 skip the story title and the extra top space.
                    if(page.getType() != -8 && page.getType() != -9) {
                        y += 3;
                        if(!GameContext.loaded && panelImage == null) {
                            y += buttonHeight;
                        }
                        y += drawTitleAnimation(g, y);
                    }

                    // Draw menu panel
                    y += 3;
                    // Each message line takes line height plus 3; for example, 2 lines at height
                    // 10 add 26 pixels to the panel.
                    final int textHeight = page.getLines() == null ? 0 :
                        smallFont.getHeight() * page.getLines().length + 3 * page.getLines().length;
                    final short borderHeight = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4];
                    int footerHeight = 0;
                    // Only type -9 has footer lines, and the panel grows to hold them.
                    if(page.getType() == -9) {
                        footerHeight = footerLines.length * (smallFont.getHeight() + 3);
                    }
                    final int height = menuHeight + textHeight + borderHeight + footerHeight;
                    drawPanel(g, screenWidth / 2 - menuWidth / 2, y, menuWidth, height);
                    // Text starts half a border height down, inside the panel frame.
                    y += borderHeight / 2;
                    // Put message text
                    if(page.getLines() != null) {
                        g.setColor(0xffffff);
                        for (int cnt = 0; cnt < page.getLines().length; ++cnt) {
                            smallFont.drawChars(g, page.getLines()[cnt], 0,
                                    page.getLines()[cnt].length, screenWidth / 2, y, 401);
                            y += smallFont.getHeight() + 3;
                        }
                    }
                    // Put button text
                    if(page.getRows() != null) {
                        // Draw menu items
                        final short marginWidth = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 50 + 3];
                        drawOptionList(g, screenWidth / 2 - menuWidth / 2 +
                            + marginWidth / 2, y, menuHeight, page, menuWidth - marginWidth);
                    }
                    // Put footer texts
                    if(page.getType() == -9) {
                        g.setColor(0xffffff);
                        y += menuHeight;
                        for (int cnt = 0; cnt < footerLines.length; ++cnt) {
                            smallFont.drawChars(g, footerLines[cnt], 0,
                                    footerLines[cnt].length, screenWidth / 2, y, 273);
                            y += smallFont.getHeight() + 3;
                        }
                    }
                }
                break;

            case -7:
                // Draw emblem background
                g.setColor(0x0193ff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Draw emblem
                g.drawImage(emblemImage, screenWidth / 2 - emblemImage.getWidth() / 2,
                        screenHeight / 2 - emblemImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                // Draw text
                if(showPrompt) {
                    g.setColor(0);
                    // The bonus text is anchored to the bottom margin, growing upward with the row
                    // count.
                    final int y = screenHeight - marginY -
                        (boldItalicFont.getHeight() + 3) * page.getRows()[0].length;
                    drawTextBlock(g, boldItalicFont, page.getRows()[0], marginX, y,
                            screenWidth - marginX * 2, getScrollLine(), scrollPageLines(), true);
                }
                break;
            case -6:{
                    // Draw logo
                    drawLogo(g);
                    // Draw text title
                    int y = 0;
                    y += 3 + drawTitleAnimation(g, 3);
                    // Centre in the remaining space
                    final int space = screenHeight - y;
                    y += space / 2;
                    // Draw panel
                    if(page.getRows()[0][0].length != 0) {
                        final int spaceH = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4] * 2;
                        drawPanel(g, screenWidth / 2 - menuWidth / 2, y - spaceH / 2,
                                menuWidth, page.getRows()[0].length * (smallFont.getHeight() + 3) + spaceH);
                    }
                    // Draw text
                    drawTextBlock(g, smallFont, page.getRows()[0], marginX, y,
                            screenWidth - marginX * 2, getScrollLine(), scrollPageLines(), true);
                    break;
                }
            case -3:{
                    // Draw logo
                    drawLogo(g);
                    int linesHeight = 0;
                    if(page.getLines() != null) {
                        linesHeight = page.getLines().length * (smallFont.getHeight() + 3) + 3;
                    }
                    // Draw panel
                    final int spaceY = screenHeight / 2 - (page.getRows()[0].length * (smallFont.getHeight() + 3) + linesHeight) / 2;
                    final int spaceH = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4];
                    drawPanel(g, screenWidth / 2 - menuWidth / 2, spaceY - spaceH,
                            menuWidth, page.getRows()[0].length * (smallFont.getHeight() + 3) + linesHeight + spaceH * 2);
                    // Draw additional text
                    int textY = spaceY;
                    if(page.getLines() != null) {
                        g.setColor(0xffffff);
                        for (int cnt = 0; cnt < page.getLines().length; ++cnt) {
                            smallFont.drawChars(g, page.getLines()[cnt], 0,
                                    page.getLines()[cnt].length, screenWidth / 2, textY, 401);
                            textY += smallFont.getHeight() + 3;
                        }
                        textY += 3;
                    }
                    // Draw page text
                    drawTextBlock(g, smallFont, page.getRows()[0], marginX, textY,
                            screenWidth - marginX * 2, getScrollLine(), scrollPageLines(), true);
                    break;
                }
            case 0:{
                    drawMenuBackground(g);
                    int textY = marginY;
                    // Draw menu title
                    final short titleWidth = SpriteSheet.frameData[headerSprites.getOffsets()[2] + 35 + 2];
                    final short titleHeight = SpriteSheet.frameData[headerSprites.getOffsets()[2] + 35 + 3];
                    headerSprites.drawFrame(g, 5, 5, screenWidth / 2 - titleWidth / 2, marginY);
                    textY += titleHeight;
                    // Put message text
                    if(page.getLines() != null) {
                        g.setColor(0xffffff);
                        for (int cnt = 0; cnt < page.getLines().length; ++cnt) {
                            smallFont.drawChars(g, page.getLines()[cnt], 0,
                                    page.getLines()[cnt].length, screenWidth / 2, textY, 401);
                            textY += smallFont.getHeight() + 3;
                        }
                    }
                    // Draw menu items
                    drawOptionList(g, listMarginX, textY, menuHeight, page, screenWidth - listMarginX * 2);
                    break;
                }
            case 1:
                paintLevelTile(g, ((Integer)page.getData()).intValue());
                break;
            case 2:
            case 3:
            case 4:
                // Each case draws its own backdrop first (drawMenuBackground or paintLevelTile), as
                // paintTransition does; the level image of drawBackground exists only in a level.
                // Draw menu title
                drawTextPage(g, page, headerSprites);
                break;
            default:
                break;
        }
        // Draw soft key labels
        drawSoftKeyLabels(g, (char[]) leftSoftLabel,
            (char[]) rightSoftLabel);
    }

    /** Draws the splash image centred on screen. */
    private void drawLogo(final Graphics g) {
        g.drawImage(splashImage,
                screenWidth / 2 - splashImage.getWidth() / 2,
                screenHeight / 2 - splashImage.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawOptionList(final Graphics g, final int x, final int y, final int height,
            final MenuScreen page, final int width) {
        final int visibleHeight = height - 2 * getTopPad();
        int posY = y + getTopPad();
        // Draw up arrow
        boolean toTop = false;
        // Draw down arrow
        int toBottom = 0;
        // Count number of lines fitting into the menu
        final int linesPerPage = visibleHeight / (smallFont.getHeight() + 3);
        final int itemCount = page.getItemCount();
        // The last row's 3-pixel gap is cut off, so 5 rows of 15 clip to 72 pixels.
        g.clipRect(x, posY, width, linesPerPage * (smallFont.getHeight() + 3) - 3);
        if(page.getType() != -8 && page.getType() != -9) {
            if(itemCount > linesPerPage) {
                final int focusedRow = page.getSelectedRow();
                // Down arrow
                toBottom = 1;
                // Up arrow
                toTop = true;
                // Scrolling starts only once the focused row is past the middle of the list; it
                // then keeps that row centred, with multi-line rows shifted by half their extra
                // height.
                if((smallFont.getHeight() + 3) * focusedRow > visibleHeight / 2) {
                    // Scroll so the focused row stays centred, but not past the last item
                    final int offset = focusedRow - linesPerPage / 2;
                    // Consider partial lines for list with varied line number
                    final int offsetY = (page.getRows()[page.getSelectedIndex()].length - 1) * (smallFont.getHeight() + 3) / 2;
                    final int scroll = (smallFont.getHeight() + 3) * offset + offsetY;
                    final int maxScroll = (itemCount - linesPerPage) * (smallFont.getHeight() + 3);
                    // The scroll is clamped so the last page stays full; for example, with 10
                    // items, 5 per page, line height 12 and a single-line row 6, offset 4 gives 60
                    // against a maximum of 75.
                    posY -= scroll < maxScroll ? scroll : maxScroll;
                }
            }
        } else {
            posY -= scrollPixelOffset();
            // Up arrow
            if(!isScrollAtTop()) {
                toTop = true;
            }
            // Down arrow
            if(!isScrollAtEnd()) {
                toBottom = 1;
            }
        }
        // Draw items
        for (int cnt = 0; cnt < page.getRows().length; ++cnt) {
            boolean selected = page.getSelectedIndex() == cnt &&
                (page.getType() == -2 || page.getType() == 0);
            // Draw highlight background
            boolean highlighted = false;
            if(page.getType() == -8 || page.getType() == -9) {
                // newScoreRank counts from 1, so 0 highlights no row; these types draw a filled
                // highlight instead of side arrows.
                selected = (highlighted = cnt == newScoreRank - 1);
            }
            if(page.getType() == -2 || page.getType() == 0) {
                g.setColor(selected ? 0 : 0xffffff);
            } else {
                g.setColor(0xffffff);
            }
            int rowWidth = 0;
            // Select longest text for the highlight background
            for (int idx = 0; idx < page.getRows()[cnt].length; ++idx) {
                rowWidth = Math.max(rowWidth,
                        smallFont.charsWidth(page.getRows()[cnt][idx], 0,
                                page.getRows()[cnt][idx].length));
            }
            if(highlighted) {
                // 42 is frame 6 times the 7-entry stride, which matches the frame 6 end caps drawn
                // beside the highlight.
                final short capWidth = SpriteSheet.frameData[menuSprites.getOffsets()[2] + 42 + 2];
                final short capHeight = SpriteSheet.frameData[menuSprites.getOffsets()[2] + 42 + 3];
                // The highlight is the widest line of the row plus 30 pixels.
                rowWidth += 30;
                int selBgY = posY;

                g.setColor(0xffffff);
                // Draw all pieces
                for (int idx = 0; idx < page.getRows()[cnt].length; ++idx) {
                    // Selection background
                    g.fillRect(screenWidth / 2 - rowWidth / 2, selBgY,
                            rowWidth, capHeight);
                    // Left image
                    menuSprites.drawFrame(
                            g, 6, 6, screenWidth / 2 - rowWidth / 2 - capWidth, selBgY);
                    // Right image
                    menuSprites.drawFrame(
                            g, 6, 6, screenWidth / 2 + rowWidth / 2, selBgY);
                    selBgY += smallFont.getHeight();
                }
            }
            // Draw text
            int lineY = posY;
            for (int idx = 0; idx < page.getRows()[cnt].length; ++idx) {
                // Anchor 17 is TOP | HCENTER, so each line is centred on the screen middle.
                smallFont.drawChars(g, page.getRows()[cnt][idx], 0, page.getRows()[cnt][idx].length, screenWidth / 2,
                        lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += smallFont.getHeight();
            }
            // Select arrow
            if(selected && !highlighted) {
                final int arrowWidth = getIconWidth();
                final int arrowHeight = getIconHeight();
                final int selSpace = ((page.getRows()[cnt].length *
                        (smallFont.getHeight() + 3) - 3) / 2);
                final int selY = posY + selSpace - arrowHeight / 2;
                int arrowX;
                // Left arrow
                arrowX = screenWidth / 2 - rowWidth / 2 -
                    arrowWidth - arrowWidth / 2;
                selectorAnimation.sheet.drawFrame(g, selectorAnimation.frame, -1, arrowX, selY);
                // Right arrow
                arrowX = screenWidth / 2 + rowWidth / 2 +
                    arrowWidth - arrowWidth / 2;
                selectorAnimation.sheet.drawFrame(g, selectorAnimation.frame, -1, arrowX, selY);
            }
            posY += (smallFont.getHeight() + 3) * page.getRows()[cnt].length;
        }
        // The clip is reset before the scroll arrows are drawn, so they are not cut by the list
        // clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draw arrows
        g.setColor(0);
        if(toTop) {
            final int arrowX = x + width - getRightPad();
            menuSprites.drawFrame(g, 33, 33, arrowX, y);
        }
        if(toBottom != 0) {
            final int arrowX = x + width - getRightPad();
            final int arrowY = y + height - getTopPad();
            menuSprites.drawFrame(g, 32, 32, arrowX, arrowY);
        }
    }

    /**
     * Breaks the given text into multiple lines fitting the text area of a page type.
     * @param text the full text to be broken into multiple lines
     * @param lines lines passed on to the wrapping routine
     * @param pageType type of the page the text is shown on
     * @return the lines, each an element in the array
     */
    private char[][] wrapForPage(final char[] text, final char[][] lines, final int
            pageType) {
        int textWidth = 0;
        int marginWidth = 0;
        if(pageType == -2 || pageType == -8 || pageType == -9) {
            final int arrowWidth = getIconWidth();
            textWidth = menuWidth;
            marginWidth = arrowWidth * 3;
        } else if(pageType == -3 || pageType == -6) {
            marginWidth = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 50 + 3];
            textWidth = menuWidth;
        } else {
            // This branch is reached only for types other than -2, -8, -9, -3 and -6, so the
            // margin is always three times buttonGap across the full screen width.
            final int gapWidth = (pageType == -3 ||
                    pageType == -6) ? listMarginX : buttonGap;
            marginWidth = gapWidth * 3;
            textWidth = screenWidth;
        }
        textWidth -= marginWidth;
        SpriteSheet font = null;
        // Type -7 pages are drawn with boldItalicFont, so their text must be wrapped with the same
        // font.
        if(pageType == -7) {
            font = boldItalicFont;
        } else {
            font = this.smallFont;
        }
        return (wrapLines(font,
                text, textWidth, lines));
    }

    /**
     * Paints title, text and scroll indicators of a menu page.
     * @param g graphics context to be paint to
     * @param page page to be painted
     * @param titleSprites sprites holding the page titles
     */
    private void drawTextPage(final Graphics g, final MenuScreen page, final SpriteSheet titleSprites) {
        short titleHeight = 0;
        // Draw background
        drawMenuBackground(g);
        // Title frame, -1 for none
        int titleFrame = -1;
        // A null page value means the page has no title, and its height then counts as 0.
        if(page.getData() != null) {
            titleFrame = ((Integer) page.getData()).intValue();
        }
        // Title is used
        if(titleFrame != -1) {
            // Each frame takes 7 entries in frameTable, with width at offset 2 and height at
            // offset 3; for title frame 5, width is read at index 35 + 2 past the block start.
            final short titleWidth = SpriteSheet.frameData[titleSprites.getOffsets()[2] + titleFrame * 7 + 2];
            titleHeight = SpriteSheet.frameData[titleSprites.getOffsets()[2] + titleFrame * 7 + 3];
            // Draw title
            titleSprites.drawFrame(g, titleFrame, titleFrame,
                screenWidth / 2 - titleWidth / 2, marginY);
        }
        // Draw page text
        final int linesPerPage = scrollPageLines();
        final int textHeight = (linesPerPage *
            (smallFont.getHeight() + 3)) - 3;
        // The text block is centred vertically within menuHeight below the title.
        final int topY = marginY + titleHeight +
                ((menuHeight - textHeight) / 2);
        g.setColor(0);
        drawTextBlock(g, smallFont, page.getRows()[0], marginX, topY,
                screenWidth - marginX * 2, getScrollLine(), scrollPageLines(), true);
        // Draw arrows
        final short arrowWidth = SpriteSheet.frameData[menuSprites.getOffsets()[2] + 231 + 2];
        final int arrowX = screenWidth - buttonGap - arrowWidth;
        final int arrowUpY = marginY + titleHeight;
        final int arrowDownY = marginY + titleHeight - getTopPad() +
            menuHeight - 1;
        // Up arrows
        if(!isScrollAtTop()) {
            menuSprites.drawFrame(g, 33,
                -1, arrowX, arrowUpY);
        }
        // Down arrows
        if(!isScrollAtEnd()) {
            menuSprites.drawFrame(g, 32,
                -1, arrowX, arrowDownY);
        }
    }

    /** Draws up to linesPerPage lines from startLine on; returns the y below the last drawn line. */
    private static int drawTextBlock(final Graphics g, final SpriteSheet font, final char[][] lines, final int x, int y,
            final int width, final int startLine,
            final int linesPerPage, final boolean center) {
        final int totalLines = lines.length;
        int printX = 0;
        // A startLine at or past the end of the lines draws nothing and returns y unchanged.
        for (int idx = startLine, lineCount = 0; idx < totalLines &&
            lineCount < linesPerPage; ++lineCount, ++idx) {
            printX = x;
            // Align in center
            if(center) {
                // Shifting right by 1 halves the spare width to centre the line; anchor 20 is TOP
                // | LEFT.
                printX += (width - (font.charsWidth(lines[idx], 0,
                        lines[idx].length) )>> 1);
            }
            font.drawChars(g, lines[idx], 0,
                    lines[idx].length, printX, y, Graphics.TOP | Graphics.LEFT);
            // Move to the next line
            y += font.getHeight() + 3;
        }
        return (y);
    }

    private void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        // Store current clip region
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final short borderWidth = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 40 + 3];
        final short borderHeight = SpriteSheet.frameData[menuSprites.getOffsets()[0] + 20 + 4];
        // 28 is frame 4 times the 7-entry stride, which matches the tile frame drawn below.
        final short tileWidth = SpriteSheet.frameData[borderSprites.getOffsets()[2] + 28 + 2];
        final short tileHeight = SpriteSheet.frameData[borderSprites.getOffsets()[2] + 28 + 3];
        // One extra tile covers the remainder; for example, a width of 100 with 16-pixel tiles
        // draws 7 tiles, spanning 112 pixels, which the clip then trims.
        final int tilesX = (width / tileWidth) + 1;
        final int tilesY = (height / tileHeight) + 1;

        // Set padding inside menu
        final int middleX = x + borderWidth / 2;
        final int middleY = y + borderHeight / 2;
        final int middleWidth = width - borderWidth;
        final int middleHeight = height - borderHeight;
        // Draw central part
        g.setClip(middleX, middleY, middleWidth, middleHeight);
        for (int cnt = 0; cnt < tilesY; ++cnt) {
            final int yy = y + cnt * tileHeight;
            for (int idx = 0; idx < tilesX; ++idx) {
                // Fill with tile texture
                borderSprites.drawFrame(g, 4, 4,
                        x + idx * tileWidth,
                        yy);
            }
        }
        // Clip to the panel bounds
        g.setClip(x, y, width, height);
        // LT corner
        borderSprites.drawFrame(g, 0, 0,
                x, y);
        // RB corner
        borderSprites.drawFrame(g, 1, 1,
                x + width, y + height);
        // RT corner
        borderSprites.drawFrame(g, 2,
                2,
                x + width, y);
        // LB corner
        borderSprites.drawFrame(g, 3,
                3,
                x, y + height);
        // Restore previous clip region
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The width is read from frame 0 of the icon sheet.
     */
    private int getIconWidth() {
        return SpriteSheet.frameData[selectorSprites.getOffsets()[2] + 0 + 2];
    }

    private int getIconHeight() {
        return SpriteSheet.frameData[selectorSprites.getOffsets()[2] + 0 + 3];
    }

    /**
     * Reads saved state from the given stream.
     *
     * @param in input stream to read state from
     * @throws IOException if it occurs
     */
    private void loadState(final DataInputStream in) throws IOException {
        // The read order mirrors saveState field for field; any change to one side must be made to
        // the other, or every later field is read from the wrong bytes.
        currentName = in.readUTF().toCharArray();
        bestLevel = in.readInt();
        questStarted = in.readBoolean();
        currentLevel = in.readInt();
        final int size = in.readInt();
        pageNames = new char[size][];
        bestScores = new int[size];
        // pageNames and bestScores share one count and stay index-paired.
        for (int cnt = 0; cnt < size; ++cnt) {
            pageNames[cnt] = in.readUTF().toCharArray();
            bestScores[cnt] = in.readInt();
        }
        final int runCount = in.readInt();
        runScores = new int[runCount];
        for (int cnt = 0; cnt < runCount; ++cnt) {
            runScores[cnt] = in.readInt();
        }
        final int highScoreCount = in.readInt();
        highScoreNames = new char[highScoreCount][];
        highScores = new int[highScoreCount];
        // highScoreNames and highScores are allocated with the same length, which lets saveState take the
        // count from highScores alone while indexing both.
        for (int cnt = 0; cnt < highScoreCount; ++cnt) {
            highScoreNames[cnt] = in.readUTF().toCharArray();
            highScores[cnt] = in.readInt();
        }
        final int levels = in.readInt();
        completedLevels = new boolean[levels];
        for (int cnt = 0; cnt < levels; ++cnt) {
            completedLevels[cnt] = in.readBoolean();
        }
        // Fixed set of 32 flags
        savedFlags = new boolean[32];
        for (int cnt = 0; cnt < 32; ++cnt) {
            savedFlags[cnt] = in.readBoolean();
        }
        // This string is the one saveState writes from getNickname(false).
        playerNickname = in.readUTF().toCharArray();
        pendingScreen = in.readInt();
        levelCompleted = in.readBoolean();
    }

    /**
     * Reads saved options from the given stream.
     *
     * @param in input stream to read options from
     * @throws IOException if it occurs
     */
    private void loadOptions(final DataInputStream in) throws IOException {
        // Sound management
        setSoundEnabled(in.readBoolean());
        language = in.readInt();
    }

    /**
     * Writes the state to the given stream.
     *
     * @param out output stream to write state to
     * @throws IOException if it occurs
     */
    private void saveState(final DataOutputStream out) throws IOException {
        // The field order here must match loadState exactly: each variable-length array is written
        // as a count followed by its elements, and a null array is written with count 0, so it
        // loads back as an empty array rather than null.
        out.writeUTF(new String(currentName));
        out.writeInt(bestLevel);
        out.writeBoolean(questStarted);
        out.writeInt(currentLevel);
        out.writeInt(pageNames == null ? 0 : pageNames.length);
        for (int cnt = 0; cnt < (pageNames == null ? 0 : pageNames.length); ++cnt) {
            out.writeUTF(new String(pageNames[cnt]));
            out.writeInt(bestScores[cnt]);
        }
        out.writeInt(runScores == null ? 0 : runScores.length);
        for (int cnt = 0; cnt < (runScores == null ? 0 : runScores.length); ++cnt) {
            out.writeInt(runScores[cnt]);
        }
        out.writeInt(highScores == null ? 0 : highScores.length);
        for (int cnt = 0; cnt < (highScores == null ? 0 : highScores.length); ++cnt) {
            out.writeUTF(new String(highScoreNames[cnt]));
            out.writeInt(highScores[cnt]);
        }
        out.writeInt(completedLevels == null ? 0 : completedLevels.length);
        for (int cnt = 0; cnt < (completedLevels == null ? 0 : completedLevels.length); ++cnt) {
            out.writeBoolean(completedLevels[cnt]);
        }
        for (int cnt = 0; cnt < 32; ++cnt) {
            out.writeBoolean(savedFlags[cnt]);
        }
        out.writeUTF(new String(getNickname(false)));
        out.writeInt(pendingScreen);
        out.writeBoolean(levelCompleted);
    }

    /**
     * Writes the options to the given stream.
     *
     * @param out output stream to write options to
     * @throws IOException if it occurs
     */
    private void saveOptions(final DataOutputStream out) throws IOException {
        // Sound management
        out.writeBoolean(soundEnabled);
        out.writeInt(language);
    }

    /**
     * All ten arguments are ignored. Construction always goes through the eight-argument
     * constructor with nulls.
     */
    public BoardCanvas(Object obj, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8, Object obj9)
    {
        this(null, null, null, null, null, null, null, null);
    }

    /**
     * Runs one loading step, keyed by the event id queued in changePhase. Only stages 2, 4, 5, 6,
     * 7, 9, 10, 11 and 14 can return false, through their handlers. Every other stage returns
     * true.
     */
    private boolean setupStage(int stageId)
    {
        boolean ok = true;
        switch (stageId)
        {
        case 2: // '\002'
        case 4: // '\004'
            ok = loadResources(stageId);
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 10: // '\n'
            ok = handleLoadStep(stageId);
            break;

        case 0: // '\0'
            // Stage 15 and every stringAt(…, buttonLabels) call read this table. That is why
            // changePhase queues stage 0 before stage 15.
            buttonLabels = loadStrings(0);
            break;

        case 1: // '\001'
            // Clock-seeded. changePhase uses it to pick loadingPicture.
            pictureRandom = new Random(System.currentTimeMillis());
            panelImage = Assets.loadImage("/iplay.png");
            
            initMenuScreen();
            
            currentName = new char[0];
            setSoundEnabled(false);
            pendingScore = -1;
            queuedScore = -1;
            savedFlags = new boolean[32];
            language = -1;
            initKeys();
            maxInputLength = 8;
            smallFont = new SpriteSheet(72, null);
            italicFont = new SpriteSheet(74, null);
            boldItalicFont = new SpriteSheet(75, null);
            borderSprites = SpriteSheet.load("/Parchment.uspac", "/Parchment.png,/ParchmentTile.png", null, null, false, false);

            selectorSprites = SpriteSheet.load("/Menu_selector.uspac", "/Menu_selector.png", null, null, false, false);
            menuSprites = SpriteSheet.load("/MenuElements.uspac", "/MenuElements.png,/jewelBoardBack.png", null, null, false, false);
            wildCardSprites = SpriteSheet.load("/WildCardElements.uspac", "/wildCardElements.png", null, null, false, false);
            headerSprites = SpriteSheet.load("/Story_pictures.uspac", "/Story_pictures.png", null, null, false, false);
            // These offsets index the board sprite's data block, so menuSprites must be loaded on
            // the line above first.
            marginX = SpriteSheet.frameData[menuSprites.getOffsets()[0] + (50 + 3)];
            marginY = SpriteSheet.frameData[menuSprites.getOffsets()[0] + (70 + 4)];
            buttonGap = SpriteSheet.frameData[menuSprites.getOffsets()[2] + (70 + 2)];
            listMarginX = SpriteSheet.frameData[menuSprites.getOffsets()[0] + (40 + 3)];
            buttonHeight = SpriteSheet.frameData[menuSprites.getOffsets()[0] + (45 + 4)];
            pageTurnAnimation = new Animation(SpriteSheet.load("/pageTurn.uspac", "/pageTurn.png", null, null, false, false), 0, true);
            highScoreNames = new char[10][];
            highScores = new int[10];
            // The default score table is seeded only when it is empty. The ten entries match the
            // capacity of highScoreNames and highScores.
            if (countHighScores() == 0)
            {
                insertHighScore("AAA".toCharArray(), 100000);
                insertHighScore("BBB".toCharArray(), 90000);
                insertHighScore("CCCC".toCharArray(), 80000);
                insertHighScore("DDD".toCharArray(), 70000);
                insertHighScore("EEEE".toCharArray(), 60000);
                insertHighScore("FFF".toCharArray(), 40000);
                insertHighScore("GGG".toCharArray(), 20000);
                insertHighScore("HHHH".toCharArray(), 10000);
                insertHighScore("III".toCharArray(), 5000);
                insertHighScore("JJJJ".toCharArray(), 1000);
            }
            break;

        case 3: // '\003'
            // The argument is the player count, 22 entries / 2 = 11. The list must stay identical
            // to the one in loadSounds, which uses i / 2 as the player index.
            initPlayers((new String[] { 
                    "/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.amr", "audio/amr", "/losthand.amr", "audio/amr", "/mismatch.amr", "audio/amr", 
                    "/moveback.amr", "audio/amr", "/deal.amr", "audio/amr", "/gemclick.amr", "audio/amr", "/match2.amr", "audio/amr", "/gemland.amr", "audio/amr", 
                    "/click_together.amr", "audio/amr"
                }).length / 2);
            loadSounds();
            break;

        case 12: // '\f'
        	loadProgress();
            break;

        case 13: // '\r'
        	loadSettings();
            break;

        case 15: // '\017'
            // Several labels share string index 49 or 50, so they show the same text.
            primaryLabel = stringAt(49, buttonLabels, 0);
            backLabel = stringAt(52, buttonLabels, 0);
            selectLabel = stringAt(49, buttonLabels, 0);
            yesLabel = stringAt(49, buttonLabels, 0);
            noLabel = stringAt(50, buttonLabels, 0);
            this.exitLabel = stringAt(50, buttonLabels, 0);
            clearLabel = stringAt(53, buttonLabels, 0);
            confirmLabel = stringAt(51, buttonLabels, 0);
            colors = stringAt(49, buttonLabels, 0);
            labelContinue = stringAt(54, buttonLabels, 0);
            undoLabel = stringAt(55, buttonLabels, 0);
            cancelLabel = stringAt(50, buttonLabels, 0);
            break;

        case 16: // '\020'
            // Stage 16 is queued first in the loading sequence, so assets are reset before
            // anything else loads.
            resetAssets();
            debugFont = new SpriteSheet(72, null);
            break;

        case 14: // '\016'
        case 9: // '\t'
        case 11: // '\013'
        case 5: // '\005'
            ok = setupLevelStage(stageId);
            break;

        case 8: // '\b'
        {
            ensureCommunityClients();
        }
        break;
        }
        return ok;
    }

    /**
     * Advances the current phase by one 50 ms step. Waiting phases move on once loadingProgress()
     * reports -4096: 2, 4, 16 and 17 go to 5, 10 to 9, 11 to 8, 15 to 12 and 14 to 13. Phase 0
     * only builds the title animation and moves to 2.
     */
    private void updatePhase()
    {
        int currentPhase;
        currentPhase = peekPhase();
        switch (currentPhase)
        {
        case 0: // '\0'
        {
            SpriteSheet.init(7635);
            titleAnimation = new Animation(SpriteSheet.load("/TitleAnim.uspac", "/TitleAnim.png,/title.png", null, null, false, false), 0, true);
            replacePhase(2);
        }
        break;

        case 5: // '\005'

        case 6: // '\006'

        case 7: // '\007'

        case 9: // '\t'

        case 13: // '\r'

        case 18: // '\022'
        {
            updateScreen(50);
            if (currentPhase == 13 || currentPhase == 9)
            {
                handleInput(50);
            }
        }
        break;

        case 2: // '\002'
        case 4: // '\004'
        case 16: // '\020'
        {
            if (loadingProgress() == -4096)
            {
                replacePhase(5);
            }
        }
        break;

        case 3: // '\003'
        {
            // Phase 3 also holds for more than 2000 ms, i.e. 41 steps of 50, even if loading
            // finished earlier.
            phaseTimer += 50;
            if (loadingProgress() == -4096 && phaseTimer > 2000)
            {
                replacePhase(5);
            }
        }
        break;

        case 8: // '\b'
        case 12: // '\f'
            updateGame(50);
            break;

        case 10: // '\n'
        {
            if (loadingProgress() == -4096)
            {
                replacePhase(9);
            }
        }
        break;

        case 11: // '\013'
        {
            if (loadingProgress() == -4096)
            {
                replacePhase(8);
            }
        }
        break;

        case 15: // '\017'
        {
            if (loadingProgress() == -4096)
            {
                replacePhase(12);
            }
        }
        break;

        case 14: // '\016'
        {
            if (loadingProgress() == -4096)
            {
                replacePhase(13);
            }
        }
        break;

        case 17: // '\021'
        {
            if (loadingProgress() == -4096)
            {
                replacePhase(5);
            }
        }
        break;

        default:
            break;
        }
        switch (currentPhase)
        {
        case 5: // '\005'

        case 7: // '\007'

        case 9: // '\t'

        case 13: // '\r'
        {
            selectorAnimation.update();
        }
        break;

        default:
            break;
        }
        switch (currentPhase)
        {
        case 5: // '\005'

        case 7: // '\007'
        {
            titleAnimation.update();
            // Once the title animation ends, it holds for more than 3000 ms (61 steps) and then
            // restarts from frame 0.
            if (titleAnimation.finished)
            {
                titleTimer += 50;
                if (titleTimer > 3000)
                {
                    titleAnimation.start(0, 0, 0, true);
                    titleTimer = 0;
                }
            }
        }
        break;

        default:
            return;
        }
    }

    /**
     * Phase 0 paints nothing. Loading phases paint a backdrop, then a progress bar until loading
     * reports -4096. Phase 2 shows the title and phase 3 the splash image, both on a white fill.
     * The other loading phases show parchment plus a header picture.
     */
    private void paintPhase(Graphics graphics)
    {
        int currentPhase;
        currentPhase = peekPhase();
        switch (currentPhase)
        {
        case 0: // '\0'
            return;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 10: // '\n'
        case 11: // '\013'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        {
            if (currentPhase != 3 && currentPhase != 2 && menuSprites != null)
            {
                drawMenuBackground(graphics);
                // Header entries are 7 values wide, with width at +2 and height at +3.
                // loadingPicture is 0..3, so only the first four pictures appear.
                short pictureWidth = SpriteSheet.frameData[headerSprites.getOffsets()[2] + loadingPicture * 7 + 2];
                short pictureHeight = SpriteSheet.frameData[headerSprites.getOffsets()[2] + loadingPicture * 7 + 3];
                headerSprites.drawFrame(graphics, loadingPicture, loadingPicture, screenWidth / 2 - pictureWidth / 2, screenHeight / 2 - pictureHeight / 2);
            } else
            if (currentPhase == 2)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                short titleHeight = SpriteSheet.frameData[titleAnimation.sheet.getOffsets()[2] + 0 + 3];
                drawTitleAnimation(graphics, screenHeight / 2 - titleHeight / 2);
            } else
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(panelImage, screenWidth / 2 - panelImage.getWidth() / 2, screenHeight / 2 - panelImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            int progress;
            // loading bar, shown until loading reports -4096
            if ((progress = loadingProgress()) != -4096)
            {
                int heightUnit;
                // Sizes are percentages of the screen, computed in thousandths. For 240x320:
                // heightUnit 3200, barY 272 (85%), barX 36 (15%), barWidth 168 (70%), barHeight 12
                // (4%).
                int barY = (heightUnit = screenHeight * 1000 / 100) * 85 / 1000;
                if (currentPhase != 2)
                {
                    // Phases 11 and 15 show label 9 and the rest label 10. Phase 3 draws with
                    // boldItalicFont but still uses smallFont's height for placement.
                    char text[] = currentPhase != 11 && currentPhase != 15 ? stringAt(10, buttonLabels, 0) : stringAt(9, buttonLabels, 0);
                    graphics.setColor(0);
                    (currentPhase == 3 ? boldItalicFont : smallFont).drawChars(graphics, text, 0, text.length, screenWidth / 2, barY - smallFont.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                }
                int widthUnit = screenWidth * 1000 / 100;
                int barTop = barY + 1;
                int barX = widthUnit * 15 / 1000;
                int barWidth = widthUnit * 70 / 1000;
                int barHeight = heightUnit * 4 / 1000;
                graphics.setColor(0);
                graphics.drawRect(barX, barTop, barWidth, barHeight);
                // The fill sits 2 px inside the frame and is 3 px narrower and shorter, so a full
                // bar does not cover the outline.
                int fillY = barTop + 2;
                int fillX = barX + 2;
                int fillWidth = barWidth - 3;
                int fillHeight = barHeight - 3;
                graphics.setColor(11206665);
                // The fill width is fillWidth scaled by progress through fixedMul on values
                // shifted by 12 bits.
                graphics.fillRect(fillX, fillY, Assets.multiply(fillWidth << 12, progress) >> 12, fillHeight);
            }
            return;
        }

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        case 13: // '\r'
        case 18: // '\022'
            paintScreen(graphics);
            paintTransition(graphics);
            return;

        case 8: // '\b'
        case 12: // '\f'
            paintGame(graphics);
            break;

        default:
            break;
        }
    }

    /**
     * newPhase selects the actions to run, and i (the phase being left) is compared against the
     * phase ids to choose between branches.
     */
    private void changePhase(int i, int newPhase)
    {
        if (newPhase != 2)
        {
            // Java's % keeps the sign of nextInt(), giving -3..3. Math.abs folds that into 0..3
            // and cannot overflow at these sizes. Phase 2 keeps the previous pick.
            loadingPicture = Math.abs(pictureRandom.nextInt() % 4);
        }
        switch (newPhase)
        {
        // Loading queue order matters. Stage 16 resets assets first, and stage 0 (labels) comes
        // before stage 15 (label objects). Audio stage 8 is queued only when needsAudio() is true.
        case 2: // '\002'
            queueStage(16);
            queueStage(1);
            queueStage(7);
            queueStage(2);
            queueStage(13);
            queueStage(12);
            queueStage(0);
            queueStage(15);
            queueStage(3);
            if (isOperatorCommunity())
            {
                queueStage(8);
            }
            queueStage(4);
            break;

        case 5: // '\005'
            titleAnimation.start(0, 0, 0, true);
            titleTimer = 0;
            if (i == 3)
            {
                // From here on panelImage is null, so phase 3 must not be painted again, because
                // its paint calls getWidth() on it.
                panelImage = null;
                playSound(0, 0);
                setScreen(4);
            } else
            if (i == 6)
            {
                setScreen(5);
            } else
            if (i == 4)
            {
                setScreen(5);
            } else
            if (i == 9)
            {
                stopPlayerById(1);
                setScreen(5);
            } else
            if (i == 13)
            {
                stopPlayerById(1);
                setScreen(5);
            } else
            if (i == 2)
            {
                // language starts at -1 (stage 1), which selects screen 0. Any other value
                // selects screen 1.
                if (language == -1)
                {
                    setScreen(0);
                } else
                {
                    setScreen(1);
                }
            } else
            if (i == 16)
            {
                setScreen(6);
            } else
            if (i == 17)
            {
                setScreen(1);
            } else
            if (i == 18)
            {
                // returnScreen was stored by pausePhase when it pushed phase 18.
                setScreen(returnScreen);
            }
            break;

        case 11: // '\013'
        case 15: // '\017'
            if (i != 7)
            {
                resetScreen();
                popScroll();
                if (i == 9 || i == 13 || isUnityDemo() && i == 5)
                {
                    releaseLayout();
                    showSplash();
                }
                queueStage(9);
                queueStage(14);
                queueStage(5);
                queueStage(11);
            }
            leftSoftLabel = null;
            rightSoftLabel = null;
            break;

        case 3: // '\003'
            leftSoftLabel = null;
            rightSoftLabel = null;
            if (i != 18)
            {
                queueStage(6);
                queueStage(10);
            }
            break;

        case 4: // '\004'
        case 10: // '\n'
        case 14: // '\016'
            if (i == 7 || i == 8 || i == 12 || i == 15 || i == 11)
            {
                resetGame();
                releaseLevel();
            }
            leftSoftLabel = null;
            rightSoftLabel = null;
            queueStage(4);
            queueStage(6);
            queueStage(10);
            break;

        case 7: // '\007'
            titleAnimation.start(0, 0, 0, true);
            titleTimer = 0;
            if (i == 8 || i == 12 || i == 11 || i == 15)
            {
                if (i == 12 || i == 8)
                {
                    // Leaving game phases 8 or 12 for phase 7 saves the icon and label. Returning
                    // to 8 or 12 restores them below.
                    savedLeftSoftLabel = leftSoftLabel;
                    savedRightSoftLabel = rightSoftLabel;
                    fullRedraw = true;
                    cursorRepaintOnly = false;
                    stopActivePlayer();
                }
                setScreen(44);
            }
            break;

        case 8: // '\b'

        case 12: // '\f'
            if (i == 11 || i == 15)
            {
                restartLevel();
                stopPlayerById(1);
            } else
            if (i == 7)
            {
                stopPlayerById(0);
                restartIdleHint();
            }
            // If nothing was saved before, both fields become null.
            leftSoftLabel = savedLeftSoftLabel;
            rightSoftLabel = savedRightSoftLabel;
            break;

        case 9: // '\t'

        case 13: // '\r'
            stopPlayerById(0);
            playSound(1, 0);
            advanceState(newPhase, i);
            break;

        case 6: // '\006'
            setScreen(10);
            break;

        case 16: // '\020'

        case 17: // '\021'
            queueStage(0);
            queueStage(4);
            queueStage(6);
            break;

        case 18: // '\022'
            setScreen(2);
            break;

        default:
            break;
        }
    }

    /**
     * Builds the menu for the current phase. previousType is the type of the screen shown before
     * building. Unlisted phases give null, which is still passed to layoutScreen.
     */
    private MenuScreen buildPhaseScreen(int screenId)
    {
        MenuScreen screen;
        int currentPhase;
        currentPhase = peekPhase();
        int previousType = currentScreen.getType();
        switch (currentPhase)
        {
        case 2: // '\002'
        case 10: // '\n'
        case 14: // '\016'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            screen = buildMainMenuScreen(screenId);
            break;

        case 9: // '\t'
        case 13: // '\r'
            screen = buildLevelMenuScreen(screenId);
            break;

        case 7: // '\007'
        case 11: // '\013'
        case 15: // '\017'
            screen = buildPauseMenuScreen(screenId);
            break;

        case 18: // '\022'
            createScreen(2, -3, stringAt(16, buttonLabels, 0), -3, -3, null, null);
            addScreenItem(2, 0, stringAt(63, commonTexts, 1), null, -1);
            screen = buildScreen();
            break;

        default:
            screen = null;
            break;
        }
        layoutScreen(screen, previousType);
        return screen;
    }

    private void dispatchItemSelected(MenuScreen screen, int screenId)
    {
        int currentPhase = peekPhase();
        switch (currentPhase)
        {
        case 5: // '\005'

        case 6: // '\006'
            onItemSelected(screen, screenId);
            break;

        case 7: // '\007'
            onPauseItemSelected(screen, screenId);
            break;

        case 9: // '\t'

        case 13: // '\r'
            onLevelItemSelected(screen, screenId);
            break;

        case 18: // '\022'
            popPhase();
            break;
        }
    }

    private void dispatchScreenDelay(int screenId)
    {
        int currentPhase = peekPhase();
        switch (currentPhase)
        {
        case 5: // '\005'

        case 6: // '\006'

        case 9: // '\t'

        case 13: // '\r'
            onScreenDelay(screenId);
            break;

        default:
            break;
        }
    }

    private void dispatchScreenTimeout(int screenId)
    {
        int currentPhase = peekPhase();
        switch (currentPhase)
        {
        case 5: // '\005'

        case 6: // '\006'
            onScreenTimeout(screenId);
            break;

        default:
            break;
        }
    }

    private void dispatchScreenCommand(MenuScreen screen, int screenId, Object command)
    {
        int currentPhase = peekPhase();
        switch (currentPhase)
        {
        case 5: // '\005'

        case 6: // '\006'
            onCommand(screen, screenId, command);
            break;

        case 9: // '\t'

        case 13: // '\r'
            onLevelCommand(screen, screenId, command);
            break;

        case 7: // '\007'
            onPauseCommand(screenId, command);
            break;

        default:
            break;
        }
    }

    /**
     * In game phases 8, 11, 12 and 15 it only sets skipNextTick. Because && binds tighter than ||,
     * phase 3 always pushes 18, while phase 5 pushes only when currentScreenId is 1, 3 or 4. The
     * current state is kept so phase 18 can return to it.
     */
    private void pausePhase()
    {
        int currentPhase;
        currentPhase = peekPhase();
        if (currentPhase == 11 || currentPhase == 15 || currentPhase == 8 || currentPhase == 12)
        {
            skipNextTick = true;
        }
        else if (currentPhase == 3 || currentPhase == 5 && (currentScreenId == 4 || currentScreenId == 3 || currentScreenId == 1))
        {
        	 returnScreen = currentScreenId;
             pushPhase(18);
        }
    }

    private static void resetAssets()
    {
        Assets.reset();
    }

    private void toggleSound()
    {
        setSoundEnabled(!soundEnabled);
    }

    private void dispatchCommand(String command)
    {
        int currentPhase = peekPhase();
        if (command == "#4283")
        {
            toggleSound();
        } else
        if (command == "#2687")
        {
            cheatWinLevel();
        } else
        if (command == "#3673")
        {
            cheatLoseLevel();
        } else
        if (command == "#4343")
        {
            nextAnimFrame();
        } else
        if (command == "#7879")
        {
            showTip();
        } else
        if (command == "#7867")
        {
            // This command acts only in phase 5. Other phases ignore it.
            if (currentPhase == 5)
            {
                unlockAllLevels();
            }
        }
    }

    /**
     * Returns -1 for keys not listed. In phase 5 it also returns -1 for every key while
     * currentScreenId is 26, 31 or 32.
     */
    private int mapAlternateKey(int key)
    {
        int currentPhase;
        int alternateKey;
        currentPhase = peekPhase();
        alternateKey = -1;
        if (currentPhase == 5 && currentScreenId != 26 && currentScreenId != 32 && currentScreenId != 31 || currentPhase != 5)
        {
            switch (key)
            {
            default:
                break;

            case 22: // '\026'
                // Key 22 maps to 20 only while the bottom label is the very object held in
                // backLabel. Otherwise it falls through to -1.
                if (rightSoftLabel == backLabel)
                {
                    alternateKey = 20;
                }
                else break;
                return alternateKey;
                 

            case 16: // '\020'
                alternateKey = 8;
                break;

            case 17: // '\021'
                alternateKey = 4;
                break;

            case 18: // '\022'
                alternateKey = 6;
                break;

            case 15: // '\017'
                alternateKey = 2;
                break;

            case 14: // '\016'
                alternateKey = 5;
                break;
            }
        }
        return alternateKey;
    }

    /**
     * Matches letter against the first character of labels 1 to 7 to choose a card id. Any other
     * character uses 13. The card is centred on x using the width at entry 378 + 2.
     */
    public final void drawLetterCard(Graphics graphics, char letter, int x, int y)
    {
        int face;
        face = 13;
        if (letter == stringAt(1, buttonLabels, 0)[0])
        {
            face = 15;
        } else
        if (letter == stringAt(2, buttonLabels, 0)[0])
        {
            face = 19;
        } else
        if (letter == stringAt(3, buttonLabels, 0)[0])
        {
            face = 21;
        } else
        if (letter == stringAt(4, buttonLabels, 0)[0])
        {
            face = 22;
        } else
        if (letter == stringAt(5, buttonLabels, 0)[0])
        {
            face = 20;
        } else
        if (letter == stringAt(6, buttonLabels, 0)[0])
        {
            face = 18;
        } else
        if (letter == stringAt(7, buttonLabels, 0)[0])
        {
            face = 14;
        }
        short frameWidth = SpriteSheet.frameData[wildCardSprites.getOffsets()[2] + (378 + 2)];
        wildCardSprites.drawFrame(graphics, 54, -1, x - frameWidth / 2, y);
        drawCard(graphics, x - frameWidth / 2, y, face, 10, false, false, false, true);
        return;
    }

    public static int defaultValue ()
    {
        return 0;
    }

    private void loadSounds()
    {
        String soundFiles[] = {
            "/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.amr", "audio/amr", "/losthand.amr", "audio/amr", "/mismatch.amr", "audio/amr", "/moveback.amr", "audio/amr", "/deal.amr", "audio/amr", "/gemclick.amr", "audio/amr", 
            "/match2.amr", "audio/amr", "/gemland.amr", "audio/amr", "/click_together.amr", "audio/amr"
        };
        // Entries are path/type pairs, so i / 2 is the player index. Players that already exist
        // are skipped, so running stage 3 again does not reload them.
        for (int i = 0; i < soundFiles.length; i += 2)
        {
            if (soundFiles[i] != "" && !hasPlayer(i / 2))
            {
                loadPlayerFromResource(soundFiles[i], soundFiles[i + 1], i / 2);
            }
        }

    }

    /**
     * Draws the left and right button labels along the bottom edge. A null side draws neither its
     * button nor its text. Text is centred within a button of width buttonFrameWidth and height
     * buttonFrameHeight.
     */
    private void drawSoftKeyLabels(Graphics graphics, char leftLabel[], char rightLabel[])
    {
        int textHeight = smallFont.getHeight();
        short buttonFrameHeight = SpriteSheet.frameData[menuSprites.getOffsets()[2] + (35 + 3)];
        short buttonFrameWidth = SpriteSheet.frameData[menuSprites.getOffsets()[2] + (35 + 2)];
        int textY = (screenHeight - buttonFrameHeight / 2) - textHeight / 2;
        graphics.setColor(0xffffff);
        if (leftLabel != null)
        {
            menuSprites.drawFrame(graphics, 5, 5, 0, screenHeight - buttonFrameHeight);
            smallFont.drawChars(graphics, leftLabel, 0, leftLabel.length, buttonFrameWidth / 2 - smallFont.charsWidth(leftLabel, 0, leftLabel.length) / 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null)
        {
            menuSprites.drawFrame(graphics, 5, 5, screenWidth - buttonFrameWidth, screenHeight - buttonFrameHeight);
            smallFont.drawChars(graphics, rightLabel, 0, rightLabel.length, screenWidth - buttonFrameWidth / 2 - smallFont.charsWidth(rightLabel, 0, rightLabel.length) / 2, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawMenuBackground(Graphics graphics)
    {
        graphics.setColor(13419416);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(15978120);
        graphics.fillRect(marginX, marginY, screenWidth - marginX * 2, screenHeight - marginY * 2);
        menuSprites.drawFrame(graphics, 17, 17, 0, 0);
        menuSprites.drawFrame(graphics, 18, 18, screenWidth, screenHeight);
        menuSprites.drawFrame(graphics, 19, 19, screenWidth, 0);
        menuSprites.drawFrame(graphics, 20, 20, 0, screenHeight);
    }

    private int drawTitleAnimation(Graphics graphics, int y)
    {
        int j = 0;
        short titleHeight = SpriteSheet.frameData[titleAnimation.sheet.getOffsets()[2] + (0 + 3)];
        if (titleAnimation.finished)
        {
            titleAnimation.sheet.drawFrame(graphics, 0, -1, screenWidth / 2, y);
        } else
        {
            titleAnimation.sheet.drawFrame(graphics, titleAnimation.frame, -1, screenWidth / 2, y);
        }
        return titleHeight;
    }

    /**
     * Text longer than maxLength keeps its first maxLength characters plus label 32. For example,
     * maxLength = 8 and a 10-character name gives 8 characters and the suffix. Text of length
     * maxLength or less is copied unchanged.
     */
    private char[] truncateText(char text[], int maxLength)
    {
        StringBuffer buffer = new StringBuffer();
        if (text.length > maxLength)
        {
            buffer.append(text, 0, maxLength);
            buffer.append(stringAt(32, buttonLabels, 0));
        } else
        {
            buffer.append(text, 0, text.length);
        }
        return buffer.toString().toCharArray();
    }


    // The play phase in state 1: 0 a card is focused, 1 the deck, 2 a pile is being chosen.
    private int phase;
    // The state under the one pushState put on top (one level: state 8 or 11 under the jewel board).
    private int savedState;

    private int getPlayPhase() {
        return phase;
    }

    private void setPlayPhase(int newPhase) {
        phase = newPhase;
    }

    private void setState(int newState) {
        state = newState;
    }

    private void pushState(int newState) {
        savedState = state;
        state = newState;
    }

    private void popState() {
        state = savedState;
    }

    /**
     * A card goes on a pile whose top is one rank above or below it (king and ace are
     * neighbours). A card of suit 10 (the special faces 13 to 22) goes on any pile, any card goes
     * on a special top card, and any card goes on an empty pile.
     */
    private boolean canMatch(int card, int pile) {
        int top = pileTops[pile];
        if (top == -1 || cardSuit[card] == 10 || cardSuit[top] == 10) {
            return true;
        }
        int step = cardFace[card] - cardFace[top];
        return step == 1 || step == -1 || step == 12 || step == -12;
    }

    private boolean canMatchAny(int card) {
        for (int i = 0; i < pileCount; i++) {
            if (canMatch(card, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the card to the pile (move kind 1, landed by advanceMoves). A face-18 card opens a new
     * pile after the last one instead; the undo (task 2) takes it back from there.
     */
    private void recordMove(int card, int pile) {
        // The history entry (a ring of 10) holds what the undo restores: undoLastMove mode 1, task 2
        // and advanceMoves kind 4.
        if (++historyHead > 9) {
            historyHead = 0;
        }
        int h = historyHead;
        historyCards[h] = (short) card;
        historyModes[h] = 1;
        historyComboPiles[h] = (byte) comboPile;
        historyComboCounts[h] = comboCount;
        historyMultipliers[h] = multiplier;
        historySpawnCounts[h] = 0;
        if (undoableMoves < 10) {
            undoableMoves++;
        }
        historyPileCounts[h] = (byte) pileCount;
        for (int i = 0; i < pileCount; i++) {
            historyPileTops[h][i] = pileTops[i];
        }
        historyAllowWild[h] = allowWild;
        historyAllowSameSuit[h] = allowSameSuit;
        historyHasSlow[h] = hasSlow;
        historyBaseScores[h] = baseScore;
        historyMovesLeft[h] = movesLeft;
        playedPile = pile;
        lastPile = pile;
        if (cardFace[card] == 18) {
            lastPile = pileCount;
        }
        historyPiles[h] = (byte) (cardFace[card] == 18 ? lastPile - 1 : lastPile);
        playedCard = card;
        setMove(0, cardX[card], cardY[card], pileXs[lastPile], pileYs[lastPile], card, 1, 160);
        setState(3);
    }

    /**
     * Deals the next deck card to the pile: it flies there turning over (move kind 2), or with
     * instant it lands at once. The last card sets deckEmpty.
     */
    private void dealCard(int pile, boolean instant) {
        if (nextDeckCard >= cardTotal) {
            deckEmpty = true;
            return;
        }
        int card = nextDeckCard;
        // The history entry for the undo (undoLastMove mode 0, advanceMoves kind 3). Only deals made
        // in play count as undoable; those of the layout and of the end phase do not.
        if (++historyHead > 9) {
            historyHead = 0;
        }
        historyCards[historyHead] = (short) card;
        historyModes[historyHead] = 0;
        historyPileTops[historyHead][0] = pileTops[pile];
        historyComboPiles[historyHead] = (byte) comboPile;
        historyComboCounts[historyHead] = comboCount;
        historyMultipliers[historyHead] = multiplier;
        historySpawnCounts[historyHead] = 0;
        if (state == 1 && undoableMoves < 10) {
            undoableMoves++;
        }
        nextDeckCard++;
        cardsInDeck--;
        deckEmpty = nextDeckCard >= cardTotal;
        lastPile = pile;
        // The backs left of the deck point shrink, as in tryLayOutNextCard.
        addDirtyRect(boardLeft + deckPointX * scaleNum / scaleDen - 2 * getCardWidth(),
                boardTop + deckPointY * scaleNumY / scaleDenY, 2 * getCardWidth(), getCardHeight());
        if (instant) {
            setPileTop(pile, (short) card);
            setCardState(card, (byte) 3);
            return;
        }
        playSound(6, 0);
        setMove(0, deckPointX, deckPointY, pileXs[pile], pileYs[pile], card, 2, 225);
        turnAnimation.start(2, 0, 0, true);
        setState(levelWon ? 12 : 3);
    }

    /**
     * Turns over every face-down card that no later card still on the table overlaps (cards are
     * 7 by 10 board units; a later card lies on top). Returns whether any card turns.
     */
    private boolean turnUncoveredCards() {
        boolean turned = false;
        for (int i = 0; i < cardCount; i++) {
            if (cardStates[i] == 2) {
                boolean covered = false;
                for (int j = i + 1; j < cardCount && !covered; j++) {
                    covered = cardStates[j] != 0 && cardStates[j] != 3
                            && rectsOverlap(cardX[i], cardX[i] + 7, cardY[i], cardY[i] + 10, cardX[j], cardY[j], 7, 10);
                }
                if (!covered) {
                    setCardState(i, (byte) 4);
                    turned = true;
                }
            }
        }
        return turned;
    }

    /**
     * Moves the focus from board point (x, y) to the nearest face-up card in direction dir (0 up,
     * 1 down, 2 left, 3 right), or to the deck (-9) while it holds cards and the search starts from
     * a card. Distance along the direction counts once and across it twice. Returns the target,
     * or -1 when there is none and nothing changes.
     */
    private int findNearestTarget(int dir, int x, int y, int from) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = (from == -1 || deckEmpty) ? 0 : -1; i < cardCount; i++) {
            int tx = deckPointX;
            int ty = deckPointY;
            if (i >= 0) {
                if (i == from || (cardStates[i] != 1 && cardStates[i] != 4)) {
                    continue;
                }
                tx = cardX[i];
                ty = cardY[i];
            }
            int along = dir == 0 ? y - ty : dir == 1 ? ty - y : dir == 2 ? x - tx : tx - x;
            int across = dir < 2 ? tx - x : ty - y;
            if (along > 0 && along + 2 * Math.abs(across) < bestDistance) {
                bestDistance = along + 2 * Math.abs(across);
                best = i < 0 ? -9 : i;
            }
        }
        if (best == -9) {
            setPlayPhase(1);
        } else if (best != -1) {
            focusIndex = best;
            setPlayPhase(0);
        }
        return best;
    }

    /** The face-up card nearest to board point (x, y), other than exclude; -1 if there is none. */
    private int findClosestCard(int x, int y, int exclude) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < cardCount; i++) {
            if (i != exclude && (cardStates[i] == 1 || cardStates[i] == 4)) {
                int distance = (cardX[i] - x) * (cardX[i] - x) + (cardY[i] - y) * (cardY[i] - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        return best;
    }

    /** Game over, yes: leave the level for the main menu (phase 4 loads it). */
    private void confirmQuit() {
        replacePhase(4);
    }

    /** The level's card total: the regular cards per suit plus the special cards per face 13-22. */
    private int countCards(byte[] suitCounts, byte[] specialCounts) {
        int total = 0;
        for (int i = 0; i < suitCounts.length; i++) {
            total += suitCounts[i] + specialCounts[i];
        }
        return total;
    }

    private int getCardWidth() {
        return SpriteSheet.frameData[cardSprites.getOffsets()[2] + 2];
    }

    private int getCardHeight() {
        return SpriteSheet.frameData[cardSprites.getOffsets()[2] + 3];
    }

    // The height of the zoomed card back (frame 258), which a focused card is enlarged to.
    private int getZoomedCardHeight() {
        return SpriteSheet.frameData[cardSprites.getOffsets()[2] + 258 * 7 + 3];
    }

    /** Whether left..right by top..bottom (ends exclusive) overlaps the w by h box at (x, y). */
    private static boolean rectsOverlap(int left, int right, int top, int bottom, int x, int y, int w, int h) {
        return left < x + w && x < right && top < y + h && y < bottom;
    }

    /**
     * The piles' top cards, and left of the deck point one or two more backs while the deck holds
     * more than one card.
     */
    private void drawPile(Graphics g, int x, int y) {
        for (int i = 0; i < pileCount; i++) {
            int card = pileTops[i];
            if (card != -1) {
                drawCard(g, x + pileXs[i] * scaleNum / scaleDen, y + pileYs[i] * scaleNumY / scaleDenY, cardFace[card], cardSuit[card], false, false, false, false);
            }
        }
        for (int k = Math.min(cardsInDeck - 1, 2); k > 0; k--) {
            drawCardBack(g, x + deckPointX * scaleNum / scaleDen - k * getCardWidth(), y + deckPointY * scaleNumY / scaleDenY);
        }
    }

    /** The deck's top card, face down at the deck point, with the hint glow when highlighted. */
    private void drawTopCard(Graphics g, int x, int y, boolean highlighted) {
        if (cardsInDeck > 0) {
            int deckX = x + deckPointX * scaleNum / scaleDen;
            int deckY = y + deckPointY * scaleNumY / scaleDenY;
            drawCardBack(g, deckX, deckY);
            if (highlighted) {
                idleHintAnimation.sheet.drawFrame(g, idleHintAnimation.frame, -1, deckX, deckY);
                addDirtyRect(deckX, deckY, getCardWidth(), getCardHeight());
            }
        }
    }

    /**
     * The strip under the card table: the theme's bar (end pieces and the middle piece repeated),
     * the jewel board in the middle when the level has one, then the undos left and the score
     * above the soft keys. A change (hudDirty) has the strip repainted from the background next.
     */
    private void drawHud(Graphics g) {
        int top = screenHeight - Math.max(boardPixelHeight(), footerH << 1);
        if (hudDirty) {
            addDirtyRect(0, top, screenWidth, screenHeight - top);
            hudDirty = false;
        }
        hudSprites.drawFrame(g, bgFrameFirst, -1, 0, top);
        for (int x = bgWidthFirst; bgWidthMiddle > 0 && x < screenWidth - bgWidthLast; x += bgWidthMiddle) {
            hudSprites.drawFrame(g, bgFrameMiddle, -1, x, top);
        }
        hudSprites.drawFrame(g, bgFrameLast, -1, screenWidth - bgWidthLast, top);
        if (hasJewelBoard()) {
            drawMiniBoard(g, (screenWidth - cellsPixelWidth()) >> 1, screenHeight);
        }
        g.setColor(0xFFFFFF);
        int textY = screenHeight - getSoftKeyHeight() - smallFont.getHeight() - 2;
        char[] lives = Integer.toString(undosLeft).toCharArray();
        smallFont.drawChars(g, lives, 0, lives.length, marginX, textY, Graphics.TOP | Graphics.LEFT);
        char[] points = Integer.toString(baseScore).toCharArray();
        smallFont.drawChars(g, points, 0, points.length, screenWidth - marginX, textY, Graphics.TOP | Graphics.RIGHT);
    }

    /** Every card back in the deck; the jewel board's moves start again from 0. */
    private void resetBoardLayout() {
        for (int i = 0; i < cardTotal; i++) {
            cardStates[i] = 0;
        }
        nextDeckCard = 0;
        cardsInDeck = cardTotal;
        lastPile = 0;
        movesLeft = 0;
    }

    /**
     * Gives the cards their faces from the level's counts: suitCounts[s] cards of suit s, faces 0 to
     * 12 in turn, and honorCounts[k] special cards (suit 10) of face 13 + k; then shuffles them.
     * No pile has had a card yet (comboPile -128).
     */
    private void resetCardTable() {
        int n = 0;
        for (int s = 0; s < 10; s++) {
            for (int k = 0; k < suitCounts[s]; k++) {
                cardSuit[n] = (byte) s;
                cardFace[n++] = (byte) (k % 13);
            }
        }
        for (int k = 0; k < 10; k++) {
            for (int j = 0; j < honorCounts[k]; j++) {
                cardSuit[n] = 10;
                cardFace[n++] = (byte) (13 + k);
            }
        }
        for (int i = cardTotal - 1; i > 0; i--) {
            int j = Math.abs(random.nextInt()) % (i + 1);
            byte face = cardFace[i];
            byte suit = cardSuit[i];
            cardFace[i] = cardFace[j];
            cardSuit[i] = cardSuit[j];
            cardFace[j] = face;
            cardSuit[j] = suit;
        }
        comboPile = -128;
    }

    /** No card in the selection list and none hinted (-9); play starts on the cards (phase 0). */
    private void resetNavigation() {
        matchableCards = new int[0];
        cursor = -9;
        idleHintCard = -9;
        setPlayPhase(0);
    }

    /** No tutorial message open, and the results text is built again at the level's end. */
    private void resetMessages() {
        messageId = -1;
        headerText = null;
    }

    /** A quest run is saved while it has a name. */
    private boolean hasSavedGame() {
        return currentName.length != 0;
    }

    /** Puts the quest at the saved run's current level, the one phase 15 loads. */
    private void prepareGame() {
        currentPage = (currentLevel - 1) / 8;
        selectedLevelIndex = currentLevel - 1;
    }

    /**
     * The options item 3 leads to screen 7, which has no builder, and no handler acts on it, so it
     * is not offered.
     */
    private boolean hasExtraMenuItem() {
        return false;
    }
}
