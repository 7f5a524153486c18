package ixtetec;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    private int loadProgress;
    public char[][] messageLines;
    private int menuIndex;
    private int menuCount;
    private char[] nameChars;
    private boolean paused;
    private short[] soundIds;
    private SpriteSheet titleSheet;
    private int frameDelay;
    private Object currentIcon;
    private Object bottomLabel;
    public Thread thread;
    private volatile int runState;
    private int loadStep;
    private int loadTotal;
    private SpriteSheet cardSheet;
    private int[] palette;
    private int pressedKeys;
    private int releasedKeys;
    private byte[] levelData;
    private byte[] saveData;
    private int spawnQuota;
    private int spawnsDone;
    private byte[] deckOrder;
    private int deckSize;
    private int menuScroll;
    private int menuTop;
    private int lineHeight;
    private int textAreaWidth;
    private int drawMode;
    private boolean soundOn;
    private int volume;
    private int vibration;
    private int selectedItem;
    private int lastKey;
    private int state2;
    private int panelType;
    private int timer;
    private int bonusScore;
    private int state;
    private int bestStreak;
    private static int currentLevel;
    private char[][] texts;
    private byte[] layoutX;
    private byte[] cardX;
    private byte[] cardY;
    private byte[] cardFace;
    private byte[] cardSuit;
    private byte[] cardStates;
    private boolean allowWild;
    private boolean allowSameSuit;
    private boolean hasSlow;
    private int initialTargetCount;
    private int slotCapacity;
    private int targetCount;
    private int freeSlots;
    private boolean boardFull;
    private int activeIndex;
    private int focusIndex;
    private int cardCount;
    private SpriteSheet iconSheet;
    private short[] occupant;
    private int cursorIndex;
    private int cursorCol;
    private int cursorRow;
    private int cardSpacing;
    private SpriteSheet font;
    private int backdropWidth;
    private int scaleNum;
    private int scaleDen;
    private int scaleNumY;
    private int scaleDenY;
    private static boolean debugFlag;
    private int cellUnitsX;
    private int cellUnitsY;
    private int boardLeft;
    private int boardTop;
    private boolean canUndo;
    private boolean allDone;
    private int levelIndex;
    private int multiplier;
    private int baseScore;
    private int comboCount;
    private int bestCombo;
    private short[] cellIds;
    private int[] cellModes;
    private short[][] cellData;
    private byte[] historyTypes;
    private byte[] byteTable;
    private int[] historyExtra;
    private boolean[] flagsA;
    private boolean[] flagsB;
    private boolean[] flagsC;
    private byte[] byteTableB;
    private int[] historyTimes;
    private byte[] byteTableC;
    private int historyHead;
    private int extraLives;
    private int hintCount;
    private int[] historyHintY;
    private int[] historyScore;
    private int[] fromX2;
    private int[] endTimes;
    private int[] durations;
    private int[] counters;
    private int[] fadeLevels;
    private int[] fadeSteps;
    private int[] intArrayI;
    private int[] intArrayJ;
    private int lastCard;
    private int lastSlotCount;
    private int[] intArrayK;
    private int[] intArrayL;
    private int[] intArrayM;
    private Animation animA;
    private Animation boardAnim;
    private Animation idleAnim;
    private boolean hasTarget;
    private char[][] titleText;
    private char[][] levelText;
    private char[][] baseScoreText;
    private char[][] bonusScoreText;
    private char[][] totalScoreText;
    private char[][] recordText;
    private char[][] footerText;
    private char[][] multiplierText;
    private char[][] comboText;
    private char[][] bestText;
    private int textLineCount;
    private int listHeight;
    private int[] intArrayN;
    private int slotCountUsed;
    private int pendingSpawns;
    private boolean[] achievedFlags;
    private boolean[] achievements;
    public int level;
    public int cropY;
    public int messageId;
    public int highlightCard;
    private int dialogState;
    private boolean isAnimating;
    private int animTicks;
    private int menuX;
    private int menuY;
    private boolean cornersReady;
    private int cornerIndex;
    private boolean finishedLevel;
    private int[] hitRectXs;
    private int[] colWidths;
    private int[] hitRectWs;
    private int[] colOffsets;
    private int dirtyCount;
    private boolean hudDirty;
    private int iconWidth;
    private int iconWildW;
    private int widthLeft;
    private int iconSameW;
    private int maxWidthTrue;
    private int heightTop;
    private int heightFire;
    private int heightLeft;
    private int heightRight;
    private int footerH;
    private int iconHeight;
    private int iconWidth2;
    private int cardRowA;
    private int cardRowB;
    public int[] scores;
    public int cursor;
    public int selectTimer;
    public boolean scrollActive;
    public boolean newRecord;
    private boolean showRecord;
    private boolean ignoreInput;
    private boolean skipNextTick;
    private boolean resumeFlag;
    private int[] highScores;
    private int bestScore;
    private int highScoreSlot;
    private boolean bonusMode;
    private SpriteSheet panelSheet;
    public Object cacheU;
    public Object cmdStart;
    public Object cmdBack;
    public Object activeTarget;
    public Object backButton;
    public Object cacheA;
    public Object cmdQuit;
    public Object cmdSelect;
    private boolean[] savedFlags;
    private int panelPadding;
    private int headerHeight;

    private void updateGame(final int t) {
		// The tick body runs only when no skip is pending and cardRowB is not held; state 10 is
		// the one state that lets cardRowB through, because it handles that key itself.
		if (!skipNextTick && (this.state == 10 || !isKeyHeld(cardRowB))) {
			// The state is captured before the switch because setState inside it changes
			// this.state; the dialog block below must see the state this tick began in, so the
			// setup tick (6) is excluded.
			final int oldState = this.state;
			if (this.dialogState == 0) {
				switch (oldState) {
				case 0: 
				case 3: 
				case 12: 
					stepFrame(t);
					advanceMoves(t);
					if (canUndo
							&& (isKeyHeld(cardRowA) || isKeyHeld(14))) {
						// The loop ends only when something in its body sets boardFull.
						// activeIndex - 1 is read right after dealCard, so activeIndex must be at
						// least 1 here.
						while (boardFull == false) {
							dealCard(0, true);
							applyCellStep(cardStates[activeIndex - 1], 0);
							if (isComboActive()) {
								makeMove(cardSuit[activeIndex - 1]);
								pendingSpawns++;
							}
						}
						if (intArrayI[0] == -1) {
							setState(4);
						}
						intArrayK[0] = 2;
					}
					// This runs once per change in cardCount; storing lastSlotCount below stops it
					// from repeating on later key presses.
					if ((lastSlotCount != cardCount)
							&& (isKeyHeld(cardRowA) || isKeyHeld(14))) {
						for (int i = 0; i < 10; i++) {
							if (intArrayI[i] != -1) {
								setCellState(intArrayI[i], (byte) 2);
								intArrayI[i] = -1;
							}
						}
						// Each card still in state 0 is moved to state 2, taking one free slot and
						// advancing activeIndex.
						for (int i = 0; i < cardCount; i++) {
							if (cardStates[i] == 0) {
								setCellState(i, (byte) 2);
								activeIndex++;
								freeSlots--;
								addHitRect(
									(boardLeft + cursorCol
											* scaleNum / scaleDen)
											- (2 * getCardWidth()),
									boardTop + cursorRow
											* scaleNumY / scaleDenY,
									2 * getCardWidth(),
									getCardHeight());
							}
						}
						lastSlotCount = cardCount;
					}
					break;
				case 1: {
					boardAnim.advance();
					stepFrame(t);
					if (bonusMode) {
						
						// At most one of these flags is raised per tick: every scan below stops
						// once foundTrap is set, so the checks earlier in the order win. The
						// no-combo check further down is not gated by foundTrap.
						boolean foundTrap = (targetCount > 1)
								&& (achievements[24] == false);
						if (foundTrap) {
							achievedFlags[24] = true;
						}
						for (int i = 0; (i < cardCount) && (foundTrap == false); i++) {
							// Only faces 13 and up are checked here, and faces 15 to 17 share
							// achievement 18. Face 14 is handled by the occupant scan below.
							if ((cardStates[i] == 1) && (cardFace[i] >= 13)) {
								switch (cardFace[i]) {
								case 13: 
									if (achievements[17] == false) {
										achievedFlags[17] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								case 18: 
									if (achievements[21] == false) {
										achievedFlags[21] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								case 22: 
									if (achievements[22] == false) {
										achievedFlags[22] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								case 21: 
									if (achievements[19] == false) {
										achievedFlags[19] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								case 19: 
									if (achievements[20] == false) {
										achievedFlags[20] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								case 20: 
									if (achievements[23] == false) {
										achievedFlags[23] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								case 15: 
								case 16: 
								case 17: 
									if (achievements[18] == false) {
										achievedFlags[18] = true;
										highlightCard = i;
										foundTrap = true;
									}
									break;
								default:
									break;
								}
							}
						}
						for (int i = 0; (i < targetCount)
								&& (foundTrap == false); i++) {
							// Every occupant entry below targetCount must hold a real card index;
							// the -1 fill from setup would fail here as an array index.
							if ((cardFace[occupant[i]] == 14)
									&& (achievements[27] == false)) {
								achievedFlags[27] = true;
								foundTrap = true;
							}
						}
						if ((achievements[6] == false)
								&& (boardFull == false)) {
							boolean foundCombo = false;
							for (int i = 0; i < cardCount; i++) {
								if ((cardStates[i] == 1)
										&& canMatchAny(i)) {
									foundCombo = true;
								}
							}
							if (foundCombo == false) {
								achievedFlags[6] = true;
							}
						}
					} else {
						// This is an assignment, not a set, so flag 28 drops again once
						// achievement 28 is earned. Setup clears achievements[28] for each level.
						achievedFlags[28] = (achievements[28] == false);
					}
					final int phase = getPhase();
					boolean keyHandled = true;
					switch (phase) {
					case 0: 
						if (isKeyHeld(0)) {
							// -9 marks a cursor that is not stepping through scores. When
							// boardFull is set, -9 becomes -8 and wraps to 0. From the last entry,
							// cursor first reaches scores.length, which leaves focusIndex
							// unchanged; the next press wraps it to 0. Without boardFull, running
							// past the end switches to phase 1.
							if (((cursor != -9) && (cursor + 1 < scores.length))
									|| boardFull) {
								cursor++;
								if ((cursor > scores.length)
										|| (cursor == -8)) {
									cursor = 0;
								}
								if (cursor < scores.length) {
									focusIndex = scores[cursor];
								}
							} else {
								cursor = -9;
								setPhase(1);
							}
						} else if (isKeyHeld(17)) {
							cursor = -9;
							findNearestTarget(2, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						} else if (isKeyHeld(18)) {
							cursor = -9;
							findNearestTarget(3, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						} else if (isKeyHeld(15)) {
							cursor = -9;
							findNearestTarget(0, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						} else if (isKeyHeld(16)) {
							cursor = -9;
							findNearestTarget(1, cardX[focusIndex],
									cardY[focusIndex], focusIndex);
						}
						else if (isKeyHeld(14)) {
							if (canMatchAny(focusIndex) || debugFlag) {
								if (targetCount > 1) {
									int possMatches = 0;
									int finMatches = 0;
									int firstMatch = -1;
									for (int i = 0; i < targetCount; i++) {
										if (canMatch(focusIndex, i) || debugFlag) {
											possMatches++;
											finMatches = i;
											if (firstMatch == -1) {
												firstMatch = i;
											}
										}
									}
									// With two or more matching targets the player picks one,
									// starting at the first. Face 18 always skips the chooser and
									// uses the last match. If nothing matched, finMatches stays 0
									// and target 0 is recorded.
									if ((possMatches > 1)
											&& (cardFace[focusIndex] != 18)) {
										cursorIndex = firstMatch;
										setPhase(2);
										selectTimer = 0;
										if (bonusMode) {
											achievedFlags[25] = (achievements[25] == false);
										}
										break;
									}
									recordMove(focusIndex, finMatches);
									break;
								}
								recordMove(focusIndex, 0);
								break;
							}
							if (bonusMode && (levelIndex == 0)
									&& (achievements[8] == false)) {
								achievedFlags[8] = true;
								break;
							}
							playSound(4, 0);
							break;
						} else if (isKeyHeld(cardRowA)) {
							stepTask();
						} else {
							keyHandled = false;
						}
						break;
					case 1: 
						if (isKeyHeld(0)) {
							if (scores.length > 0) {
								cursor = 0;
								focusIndex = scores[cursor];
								setPhase(0);
							}
						} else if (isKeyHeld(14)) {
							dealCard(0, false);
							int newCard;
							if (boardFull
									&& ((newCard = findClosestCard(cursorCol,
											cursorRow, -9)) != -1)) {
								focusIndex = newCard;
								setPhase(0);
							}
						} else if (isKeyHeld(cardRowA)) {
							stepTask();
						} else if (isKeyHeld(17)) {
							findNearestTarget(2, cursorCol,
									cursorRow, -1);
						} else if (isKeyHeld(18)) {
							findNearestTarget(3, cursorCol,
									cursorRow, -1);
						} else if (isKeyHeld(15)) {
							findNearestTarget(0, cursorCol,
									cursorRow, -1);
						} else if (isKeyHeld(16)) {
							findNearestTarget(1, cursorCol,
									cursorRow, -1);
						} else {
							keyHandled = false;
						}
						break;
					case 2: 
						// The timer is clamped at 0 if a negative t or an int overflow drives it
						// below zero.
						selectTimer += t;
						if (selectTimer < 0) {
							selectTimer = 0;
						}
						keyHandled = false;
						if (isKeyHeld(17) || isKeyHeld(16)) {
							boolean found = false;
							// This loop exits only when some target accepts the focus card or
							// debugFlag is set. Phase 2 is entered only after at least two matches
							// were counted, and targetCount must not drop while it lasts.
							while (found == false) {
								cursorIndex--;
								if (cursorIndex < 0) {
									cursorIndex = targetCount - 1;
								}
								found = (canMatch(focusIndex, cursorIndex)
										|| debugFlag);
							}
						} else if (isKeyHeld(18)
								|| isKeyHeld(15)) {
							boolean found = false;
							while (found == false) {
								cursorIndex++;
								if (cursorIndex >= targetCount) {
									cursorIndex = 0;
								}
								found = (canMatch(focusIndex, cursorIndex)
										|| debugFlag);
							}
						} else if (isKeyHeld(14)) {
							recordMove(focusIndex, cursorIndex);
							setPhase(0);
						} else if (isKeyHeld(cardRowA)
								&& (extraLives > 0)) {
							extraLives--;
							hudDirty = true;
							setPhase(0);
						}
						break;
					default:
						break;
					}
					if ((isComboActive()) && (isKeyHeld(10))) {
						keyHandled = true;
						finishedLevel = true;
						initCorners();
						setState(11);
					}

					// The idle hint animation only runs while no key was handled
					if (keyHandled || phase == 2) {
						intArrayK[7] = 1;
						intArrayL[7] = 0;
						hasTarget = false;
					} else if (intArrayK[7] == 2) {
						idleAnim.advance();

						if (idleAnim.done) {
							intArrayK[7] = 1;
							intArrayL[7] = 0;
							hasTarget = false;
						}
					}


					boolean allGrounded = true;
					for (int i = 0; (i < cardCount) && allGrounded; i++) {
						if (cardStates[i] != 3) {
							allGrounded = false;
						}
					}
					if (allGrounded) {
						// canUndo must be set before state 4, which reads it to choose its branch.
						canUndo = true;
						setState(4);
					} else if (boardFull) {
						allDone = true;
						for (int i = 0; i < 10; i++) {
							if (intArrayI[i] != -1) {
								allDone = false;
							}
						}
						for (int i = 0; (i < cardCount)
								&& allDone; i++) {
							if ((cardStates[i] == 1)
									&& canMatchAny(i)) {
								allDone = false;
							}
						}
						// The guard on slot 4 starts the 4000 timer once, instead of restarting it
						// on every tick that allDone holds.
						if (allDone && (intArrayK[4] != 1)) {
							intArrayL[4] = 0;
							intArrayM[4] = 4000;
							intArrayK[4] = 1;
						}
					}
					break;
				}
				case 2: {
					if (lockUnmatched()) {
						intArrayK[1] = 1;
						intArrayM[1] = 100;
						animA.start(2, 0, 0, true);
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
						setPhase(1);
					}
					break;
				}
				case 4: 
					if (canUndo) {
						if (boardFull) {
							// The count is clamped so an overshoot spawns nothing: a quota of 5
							// with 7 done gives 0.
							int remaining = Math.max(spawnQuota - spawnsDone, 0);
							for (int i = 0; i < remaining; i++) {
								makeMove(randomSpawnCell());
							}
							setState(9);
							timer = 4000;
						} else {
							if (bonusMode && (achievements[11] == false)) {
								achievedFlags[11] = true;
							}
							dealCard(0, false);
						}
					} else {
						setState(9);
						timer = 4000;
					}
					break;
				case 5: 
					updateState(t);
					break;
				case 6: {
					// Board positions use col * scaleNum / scaleDen, multiplying first to keep
					// precision: with a card width of 24 and column 5, 5 * 24 / 8 = 15 px.
					scaleNum = getCardWidth();
					scaleDen = 8;
					scaleNumY = getCardHeight();
					scaleDenY = 11;
					targetCount = initialTargetCount;
					boardFull = false;
					hasSlow = false;
					allDone = false;
					canUndo = false;
					cursorIndex = 0;
					baseScore = 0;
					multiplier = 1;
					comboCount = 0;
					bestCombo = 0;
					// These per-slot tables have 10 entries, matching intArrayI and the fixed
					// 10-step loops above.
					cellIds = new short[10];
					cellModes = new int[10];
					cellData = new short[10][slotCapacity];
					historyTypes = new byte[10];
					flagsA = new boolean[10];
					flagsB = new boolean[10];
					flagsC = new boolean[10];
					byteTable = new byte[10];
					historyExtra = new int[10];
					historyHintY = new int[10];
					historyScore = new int[10];
					byteTableB = new byte[10];
					for (int i = 0; i < 10; i++) {
						byteTableB[i] = -128;
					}
					byteTableC = new byte[10];
					historyTimes = new int[10];
					historyHead = -1;
					extraLives = 10;
					hintCount = 0;
					fromX2 = new int[10];
					endTimes = new int[10];
					durations = new int[10];
					counters = new int[10];
					fadeLevels = new int[10];
					fadeSteps = new int[10];
					intArrayJ = new int[10];
					intArrayI = new int[10];
					for (int i = 0; i < intArrayI.length; i++) {
						intArrayI[i] = -1;
					}
					lastSlotCount = 0;
					intArrayK = new int[8];
					intArrayL = new int[8];
					intArrayM = new int[8];
					intArrayK[0] = 1;
					intArrayM[0] = 150;
					lastCard = -1;
					bestStreak = 0;
					intArrayN = new int[10];
					slotCountUsed = 0;
					// intArrayN has 10 entries, so layoutX may hold at most 10 positive values; an
					// eleventh would overflow it.
					for (int i = 0; i < layoutX.length; i++) {
						if (layoutX[i] > 0) {
							intArrayN[slotCountUsed] = i;
							slotCountUsed++;
						}
					}
					pendingSpawns = 0;
					drawMode = 1;
					currentIcon = null;
					bottomLabel = cacheA;
					achievedFlags = new boolean[32];
					this.dialogState = 0;
					// These offsets are 1/32 of the screen: 240 gives 7.
					menuX = screenWidth >> 5;
					menuY = screenHeight >> 5;
					resetBoardLayout();
					resetCardTable();
					resetNavigation();
					resetMessages();
					occupant = new short[slotCapacity];
					for (int i = 0; i < occupant.length; i++) {
						occupant[i] = -1;
					}
					allowWild = false;
					allowSameSuit = false;
					startLevel();

					iconHeight = SpriteSheet.table[iconSheet.getFrames()[2]
							+ 1680 + 2];
					iconWidth2 = SpriteSheet.table[iconSheet.getFrames()[2]
							+ 1680 + 3];
					int trapY = Math.max(getPanelWidth(), Math
							.max(backdropWidth, iconWidth2));

					iconWidth = getFrameIndex(true, 15);
					iconWildW = getFrameIndex(true, 14);
					widthLeft = getFrameIndex(true, 17);
					iconSameW = getFrameIndex(true, 16);
					maxWidthTrue = Math.max(iconWidth, iconWildW);
					maxWidthTrue = Math.max(maxWidthTrue, widthLeft);
					// The 2 adds padding to the widest icon.
					maxWidthTrue = Math.max(maxWidthTrue, iconSameW) + 2;

					heightTop = getFrameIndex(false, 15);
					heightFire = getFrameIndex(false, 14);
					heightLeft = getFrameIndex(false, 17);
					heightRight = getFrameIndex(false, 16);
					footerH = Math.max(heightTop, heightFire);
					footerH = Math.max(footerH, heightLeft);
					footerH = Math.max(trapY, Math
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
					int combinedSize = screenHeight - bottomArea;
					if (boardPixelHeight < combinedSize) {
						boardTop = (combinedSize - boardPixelHeight) >> 1;
					} else {
						boardTop = 0;
					}
					intArrayK[7] = 1;
					intArrayM[7] = 4000;
					hasTarget = false;
					achievements = new boolean[32];
					// savedFlags must hold at least 32 entries. State 9 copies achievements back
					// into savedFlags only on the path that shows text 182.
					System.arraycopy(savedFlags, 0, achievements, 0, 32);
					achievements[28] = false;
					focusIndex = 0;
					isAnimating = false;
					animTicks = 0;
					hitRectXs = new int[30];
					colWidths = new int[30];
					hitRectWs = new int[30];
					colOffsets = new int[30];
					dirtyCount = 0;
					hudDirty = true;
					finishedLevel = true;
					ignoreInput = false;
					resumeFlag = false;
					setState(0);
					break;
				}
				case 7: 
					stepFrame(t);
					break;
				case 8: 
					stepFrame(t);
					// The summary text is built only while titleText is null, so the wrapping and
					// high-score save run once and not on every tick.
					if (titleText == null) {
						short margin = SpriteSheet.table[panelSheet.getFrames()[2] + 231 + 2];
						int sideMargin = Math.max(screenWidth >> 7, margin) + panelPadding;
						int wrapWidth = screenWidth - (sideMargin << 1);
						char[] titleChars = getText(171, texts, 3);
						StringBuffer baseBuffer = new StringBuffer();
						baseBuffer.append(getText(175, texts, 3));
						baseBuffer.append(new StringBuffer().append(" ").append(baseScore).toString());
						char[] baseChars = baseBuffer.toString().toCharArray();
						StringBuffer bonusBuffer = new StringBuffer();
						bonusBuffer.append(getText(173, texts, 3));
						bonusBuffer.append(new StringBuffer().append(" ").append(bonusScore).toString());
						char[] bonusChars = bonusBuffer.toString().toCharArray();
						StringBuffer totalBuffer = new StringBuffer();
						totalBuffer.append(getText(179, texts, 3));
						totalBuffer.append(new StringBuffer().append(" ").append(baseScore + bonusScore).toString());
						char[] totalChars = totalBuffer.toString().toCharArray();
						char[] footerChars = getText(176, texts, 3);
						char[] multiplierLabel = getText(177, texts, 3);
						char[] comboLabel = getText(178, texts, 3);
						char[] recordChars;
						char[] bestChars;
						if (newRecord) {
							recordChars = getText(183, texts, 3);
							highScores[highScoreSlot] = baseScore + bonusScore;
							saveHighScores();
							showRecord = true;
							StringBuffer bestBuffer = new StringBuffer();
							bestBuffer.append(getText(180, texts, 3));
							bestBuffer.append(new StringBuffer().append(" ").append(bestScore).toString());
							bestChars = bestBuffer.toString().toCharArray();
						} else {
							recordChars = "".toCharArray();
							bestChars = "".toCharArray();
							showRecord = false;
						}
						titleText = wrapText(font, titleChars, wrapWidth, (char[][]) null);
						StringBuffer levelBuffer = new StringBuffer();
						// levelIndex splits into stages of 8 rounds, both shown from 1: levelIndex
						// 13 gives stage 2, round 6.
						int stage = levelIndex / 8;
						int round = levelIndex - stage * 8;
						stage++;
						round++;
						levelBuffer.append(getText(172, texts, 3));
						levelBuffer.append(new StringBuffer().append(" ").append(stage).append("  ").toString());
						levelBuffer.append(getText(174, texts, 3));
						levelBuffer.append(new StringBuffer().append(" ").append(round).toString());
						char[] levelChars = levelBuffer.toString().toCharArray();
						levelText = wrapText(font, levelChars, wrapWidth, (char[][]) null);
						baseScoreText = wrapText(font, baseChars, wrapWidth, (char[][]) null);
						bonusScoreText = wrapText(font, bonusChars, wrapWidth, (char[][]) null);
						totalScoreText = wrapText(font, totalChars, wrapWidth, (char[][]) null);
						footerText = wrapText(font, footerChars, wrapWidth, (char[][]) null);
						if (showRecord) {
							recordText = wrapText(font, recordChars, wrapWidth, (char[][]) null);
						}
						char[] multiplierChars = new StringBuffer().append(multiplier).append("x").toString().toCharArray();
						// The label wraps in the width left after the value plus a 5 px gap.
						int multiplierWidth = font.charsWidth(multiplierChars, 0, multiplierChars.length) + 5;
						multiplierText = wrapText(font, multiplierLabel, wrapWidth - multiplierWidth, (char[][]) null);
						// The combo is shown as bestCombo + 1.
						char[] comboChars = Integer.toString(bestCombo + 1).toCharArray();
						int comboWidth = font.charsWidth(comboChars, 0, comboChars.length) + 5;
						comboText = wrapText(font, comboLabel, wrapWidth - comboWidth, (char[][]) null);
						if (showRecord) {
							bestText = wrapText(font, bestChars, wrapWidth, (char[][]) null);
						}
						// Record lines are counted only when shown, matching the two arrays that
						// are built only in that case.
						textLineCount = titleText.length + comboText.length + multiplierText.length
								+ baseScoreText.length + bonusScoreText.length + totalScoreText.length
								+ footerText.length + levelText.length;
						if (showRecord) {
							textLineCount += bestText.length + recordText.length;
						}
						listHeight = screenHeight - headerHeight - getPanelWidth();
						initScroller(listHeight, textLineCount, font.getHeight() + 3, 0, true);
						this.scrollActive = true;
						intArrayM[3] = 300;
						intArrayK[3] = 1;
					}
					if (!isKeyHeld(14) && !isKeyHeld(cardRowA)) {
						if (isKeyHeld(16) && !isAnimationDone()) {
							bestStreak++;
						}
						stepAnimation();
						break;
					}
					// A key press first forces bestStreak to 11, so the second press passes either
					// threshold. Key 16 can also raise it while the animation runs. Once over the
					// threshold, a press leaves for screen 14 if the animation is done and
					// otherwise skips ahead one step.
					if (bestStreak > (showRecord ? 10 : 9)) {
						if (isAnimationDone()) {
							popAnimStep();
							this.scrollActive = false;
							changeScreen(14);
							break;
						}
						finishAnimationStep();
						stepAnimation();
						break;
					}
					bestStreak = 11;
					break;
				case 9: 
					finishedLevel = true;
					if (canUndo) {
						panelType = 5;
						if (!isKeyHeld(14) && !isTimedOut(t) && !isKeyHeld(cardRowA)) {
							break;
						}
						if (bonusMode) {
							initCorners();
							setState(11);
							break;
						}
						changeScreen(10);
						break;
					}
					panelType = 4;
					if (!isKeyHeld(14) && !isTimedOut(t) && !isKeyHeld(cardRowA)) {
						break;
					}
					showTextPanel(182, texts, 3, (char[][]) null);
					panelType = 6;
					setState(10);
					System.arraycopy(achievements, 0, savedFlags, 0, 32);
					break;
				case 10: 
					if (isKeyHeld(cardRowA)) {
						popAnimStep();
						this.scrollActive = false;
						panelType = -2;
						confirmQuit();
						break;
					}
					if (isKeyHeld(cardRowB)) {
						popAnimStep();
						this.scrollActive = false;
						panelType = -2;
						if (bonusMode) {
							changeScreen(14);
							break;
						}
						changeScreen(10);
						break;
					}
					stepAnimation();
					break;
				default:
					if (state == 11) {
						// cornerIndex stops growing once it reaches 250, so it ends between 250
						// and 249 + t.
						if (cornerIndex < 250) {
							cornerIndex += t;
						}
						if (cornerIndex >= 250) {
							if (cornersReady) {
								cornersReady = false;
								cornerIndex = 0;
								if (canUndo) {
									setState(8);
								}
								pushState(5);
							} else {
								setState(1);
								finishedLevel = true;
							}
						}
					}
					break;
				}
			}
			// achievedFlags is created during setup, so dialogs are not processed before setup has
			// run.
			if ((oldState != 6) && (achievedFlags != null)) {
				// level accumulates elapsed time; dialogs 2, 3, 5, 6 and 7 close once it reaches
				// cropY, or earlier on key 14.
				level += t;
				final int previousDialog;
				switch (previousDialog = this.dialogState) {
				case 0: 
				case 4: 
					runEventQueue();
					// The bonus is awarded only if the queue left no dialog open, and it is passed
					// the dialog state from before the queue ran.
					if (this.dialogState == 0) {
						awardBonus(previousDialog);
					}
					break;
				case 1: 
					if ((isKeyHeld(cardRowA) || isKeyHeld(14))
							&& isAnimationDone()) {
						if (isAnimating) {
							animTicks++;
							showMessage();
						} else {
							this.dialogState = 0;
							popAnimStep();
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
						if (isKeyHeld(cardRowA)) {
							finishAnimationStep();
						}
						stepAnimation();
					}
					break;
				case 2: 
					if ((level >= cropY)
							|| isKeyHeld(14)) {
						this.dialogState = 0;
						// Achievement 3 can be offered only after achievement 2 is earned, and
						// achievement 1 takes priority.
						if (achievements[1] == false) {
							achievedFlags[1] = true;
							this.dialogState = 4;
						} else if ((achievements[2] != false)
								&& (achievements[3] == false)) {
							achievedFlags[3] = true;
							this.dialogState = 4;
						}
					}
					break;
				case 3: 
					if ((level >= cropY)
							|| isKeyHeld(14)) {
						this.dialogState = 0;
					}
					break;
				case 5: 
					if ((level >= cropY)
							|| isKeyHeld(14)) {
						this.dialogState = 0;
						if (achievements[15] == false) {
							achievedFlags[15] = true;
							this.dialogState = 4;
						}
					}
					break;
				case 6: 
				case 7: 
					if ((level >= cropY)
							|| isKeyHeld(14)) {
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
			if (ignoreInput == false) {
				Object icon = null;
				Object icon2 = cacheA;
				if (this.dialogState != 0) {
					icon = cacheU;
				} else if (state == 8) {
					icon = cacheU;
				} else if (state == 1) {
					// The state-1 label appears only with hints or on level 2, at least one life
					// left, and canUndo not set.
					if (((hintCount > 0) || (currentLevel == 2))
							&& (extraLives > 0) && (canUndo == false)) {
						icon = cmdQuit;
					} else {
						icon = null;
					}
				} else if (state == 5) {
					if (state2 == 7) {
						icon = cacheU;
					} else {
						icon = null;
					}
				} else if ((state == 9) || (state == 0)
						|| (state == 12) || (state == 4)) {
					icon = cacheU;
				} else if (state == 10) {
					icon = activeTarget;
					icon2 = backButton;
				}
				// Labels are compared by reference. A corner's rectangle is registered only when
				// its label object changes, and only once setup has created hitRectXs.
				if (currentIcon != icon) {
					currentIcon = icon;
					if (hitRectXs != null) {
						addHitRect(0, screenHeight - getPanelWidth(),
								getPanelHeight(), getPanelWidth());
					}
				}
				if (bottomLabel != icon2) {
					bottomLabel = icon2;
					if (hitRectXs != null) {
						addHitRect(screenWidth - getPanelHeight(),
								screenHeight - getPanelWidth(),
								getPanelHeight(), getPanelWidth());
					}
				}
			}
			return;
		}
		// Reached only when the gate above fails (the body returns early). Clearing the flag means
		// one pending skip swallows exactly one tick; pushUndo(7) runs on every tick the gate
		// fails.
		skipNextTick = false;
		pushUndo(7);
	}
}
