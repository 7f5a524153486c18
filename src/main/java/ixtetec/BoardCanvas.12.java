package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game canvas that builds each menu screen from its numeric id and sends item selections,
 * commands, timeouts and events to the next screen or state. Online screens react only when
 * isOnlineEnabled() is true.
 */
public final class BoardCanvas extends GameCanvas implements Runnable {
	public int screenWidth;
	public int screenHeight;
	public char[][] texts;
	private char[] playerName;
	private char[] password;
	private SpriteSheet currentScreen;
	private int currentState;
	public Player[] players;
	public Object lock;
	public boolean soundEnabled;
	public int mode;
	private Object monitor;
	private int[] columnOffsets;
	private int[] rowOffsets;
	public Thread gameThread;
	private int tick;
	private boolean offlineMode;
	private ScoreService scoreService;
	private int marginTop;
	private int chosenOption;
	private int offsetX;
	private int offsetY;
	private int scrollX;
	private int scrollY;
	private int scrollSpeed;
	private boolean[] cellLocked;
	private byte[] cellMarks;
	private int comboTimer;
	private Animation animator;
	private int animFrame;
	private int animTimer;
	public int score;
	public int level;
	public int[] scores;
	public int moves;
	public int bonus;
	public boolean paused;
	private boolean gameLoaded;
	private boolean gameStarted;
	private int[] highScores;
	private char[][] highScoreNames;
	private int newScoreRank;
	private char[][] commonTexts;
	private Image titleImage;
	private Image splashImage;
	private boolean flashState;
	private int pendingRequest;
	private int returnState;
	private int countdown;
	private int scorePage;
	private char[][] footerLines;
	private int menuHeight;
	private int menuWidth;
	private char[][] menuTexts;
	private SpriteSheet smallFont;
	private SpriteSheet loadingScreen;
	private SpriteSheet frameSprite;
	private SpriteSheet iconSprite;
	private SpriteSheet headerSprite;
	private Animation panelAnimation;
	public Object labelSelect;
	public Object labelBack;
	public Object labelOk;
	public Object labelYes;
	public Object labelNo;
	public Object labelOn;
	public Object labelClear;
	public Object labelOff;
	public Object labelContinue;
	public Object labelCancel;
	private char[] currentName;
	private int marginY;
	private int bottomMargin;

	private SpriteSheet createMenuScreen(int screenId, int selection) {
		SpriteSheet screen = null;
		SpriteSheet created;
		switch (screenId) {
			case 11:
			case 47:
				beginScreen(screenId, -2, getText(43, menuTexts, 0), -2, selection, labelOk, labelBack);
				addItem(screenId, 0, getText(20, menuTexts, 0), (char[][]) null, 12);
				addItem(screenId, 1, getText(17, menuTexts, 0), (char[][]) null, 13);
				addItem(screenId, 3, getText(19, menuTexts, 0), (char[][]) null, 14);
				addItem(screenId, 9, getText(30, menuTexts, 0), (char[][]) null, 18);
				addItem(screenId, 2, getText(18, menuTexts, 0), (char[][]) null, 15);
				addItem(screenId, 4, getText(22, menuTexts, 0), (char[][]) null, 16);
				addItem(screenId, 5, getText(0, menuTexts, 0), (char[][]) null, 17);
				addItem(screenId, 6, getText(24, menuTexts, 0), (char[][]) null, 19);
				addItem(screenId, 7, getText(26, menuTexts, 0), (char[][]) null, 20);
				addItem(screenId, 8, getText(28, menuTexts, 0), (char[][]) null, 21);
				// This last entry targets the screen passed in as selection instead of a fixed id.
				addItem(screenId, 10, getText(37, menuTexts, 0), (char[][]) null, selection);
				created = finishScreen();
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
					created = createTextScreen(screenId, 3, selection, menuTexts, 0, textIndex, (char[][]) null);
					break;
				}
			case 13:
			case 15:
				created = createTwoOptionScreen(screenId, screenId == 13 ? 56 : 58, selection);
				break;
			case 14:
				{
					char[][] options;
					(options = new char[5][])[0] = (char[]) labelYes;
					options[1] = (char[]) labelNo;
					options[2] = (char[]) labelContinue;
					options[3] = (char[]) labelBack;
					options[4] = (char[]) labelClear;
					created = createTextScreen(screenId, 3, selection, menuTexts, 0, 57, options);
					break;
				}
			case 17:
				created = createSpacedScreen(17, selection);
				break;
			// Unknown ids give null, and callers must handle that.
			default:
				return screen;
		}
		screen = created;
		return screen;
	}

	private SpriteSheet createTwoOptionScreen(int screenId, int textIndex, int selection) {
		char[][] options;
		(options = new char[2][])[0] = (char[]) labelOn;
		options[1] = (char[]) labelOff;
		return createTextScreen(screenId, 3, selection, menuTexts, 0, textIndex, options);
	}

	private SpriteSheet createTextScreen(int screenId, int type, int selection, char[][] textTable, int offset, int textIndex, char[][] options) {
		beginScreen(screenId, type, null, -2, selection, labelSelect, labelBack);
		addItem(screenId, 0, getText(textIndex, textTable, offset), options, -1);
		SpriteSheet screen = finishScreen();
		// The tag is the last digit of the id, so 13 gives 3 and 17 gives 7. layoutScreen reads
		// the header height at headerSprite frame 2 offset tag * 7 + 3, so ids sharing a last
		// digit share a header.
		int tag = screenId % 10;
		screen.setTag(new Integer(tag));
		return screen;
	}

	private SpriteSheet createSpacedScreen(int screenId, int selection) {
		// Enough blank lines to leave room for the icon above each entry
		short iconHeight = SpriteSheet.frameData[iconSprite.getFrames()[2] + 378 + 3];
		// One blank line per text row the icon covers, plus one. An icon 40 high with a 10 px font
		// gives 40 / 13 + 1 = 4 lines.
		int lineCount = iconHeight / (smallFont.getHeight() + 3) + 1;
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < lineCount; index++) {
			buffer.append('\n');
		}
		char[] blankLines = buffer.toString().toCharArray();
		char[][] options = new char[8][];
		// All eight options share one array, so changing it changes every entry.
		for (int index = 0; index < 8; index++) {
			options[index] = blankLines;
		}
		return createTextScreen(screenId, 4, selection, menuTexts, 0, 8, options);
	}

	/**
	 * Rows are numbered from 1 and list only filled slots.
	 */
	private SpriteSheet createHighScoreScreen(int screenId, Object leftCommand, int style, Object rightCommand, int selection) {
		beginScreen(screenId, -8, getText(74, commonTexts, 1), style, selection, leftCommand, rightCommand);
		int count = countHighScores();
		for (int index = 0; index < count; index++) {
			addItem(screenId, index + 1, formatHighScore(index + 1, highScoreNames[index], highScores[index]), (char[][]) null, -1);
		}
		return finishScreen();
	}

	private void showSplash() {
		// Drops the canvas's references to the title texts and image before the splash image
		// loads.
		commonTexts = (char[][]) null;
		titleImage = null;
		splashImage = Assets.loadImage("/splash.png");
		refreshDisplay();
	}

	private void onItemSelected(SpriteSheet screen, int screenId) {
		int selected = screen.getSelectedIndex();
		switch (screenId) {
			case 0:
				{
					chosenOption = selected;
					saveSettings(-1);
					changeState(17);
					return;
				}
			case 3:
				{
					SpriteSheet.release(loadingScreen);
					loadingScreen = null;
					if (hasSavedGame()) {
						prepareGame();
						gameLoaded = true;
						gameStarted = true;
						changeState(15);
						return;
					}
					showScreen(5);
					return;
				}
			case 5:
				if (selected == 0) {
					changeState(13);
					gameStarted = true;
					return;
				}
				if (selected == 2) {
					gameStarted = true;
					if (isOnlineEnabled() && !offlineMode) {
						currentName = loadPlayerName(false);
						prepareGame();
						changeState(13);
						return;
					}
					showScreen(26);
					return;
				}
				if (selected == 1) {
					changeState(9);
					gameStarted = false;
					return;
				}
				break;
			case 6:
				if (selected == 0) {
					showScreen(24);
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
					int position = currentScreen.getScrollPosition();
					showScreen(6);
					currentScreen.setScrollPosition(position);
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
				if (!resourcesLoaded()) {
					loadResources();
					return;
				}
				showScreen(screen.getTarget(labelBack));
				return;
			case 10:
				if (!resourcesLoaded()) {
					loadResources();
					return;
				}
				newScoreRank = -1;
				changeState(5);
				return;
			case 24:
				{
					chosenOption = selected;
					changeState(16);
					saveSettings(-1);
					return;
				}
			case 27:
				if (isOnlineEnabled()) {
					// A stored non-empty name goes straight to screen 29. Otherwise registration
					// starts behind a wait screen that returns to 34 on cancel.
					if (loadPlayerName(false) != null && loadPlayerName(false).length != 0) {
						showScreen(29);
						return;
					}
					showWaitScreen(29, 34);
					scoreService.register(this);
					return;
				}
				changeState(3);
				return;
			default:
				if (isOnlineEnabled()) {
					switch (screenId) {
						case 29:
							if (selected == 0) {
								offlineMode = false;
								changeState(3);
								return;
							}
							if (selected == 1) {
								offlineMode = true;
								changeState(3);
								return;
							}
							break;
						case 30:
							if (selected == 0) {
								showScreen(31);
								return;
							}
							changeState(3);
							offlineMode = true;
							return;
						case 31:
							if (playerName.length > 0) {
								// Only the CNG region asks for a password. Other regions log in
								// with the name alone and a null password.
								if (!getRegion().equals("CNG")) {
									scoreService.login(new String(playerName), null, this);
									showWaitScreen(31, 31);
									return;
								}
								showScreen(32);
								return;
							}
							break;
						case 32:
							if (password.length > 0) {
								scoreService.login(new String(playerName), new String(password), this);
								showWaitScreen(32, 32);
								return;
							}
							break;
						case 33:
						case 34:
						case 35:
							changeState(3);
							return;
						case 36:
							scorePage = selected;
							// The ranking argument counts down from the selection: index 0 asks
							// for 10, index 3 for 7.
							scoreService.loadRanking(10 - selected, this);
							showWaitScreen(36, 36);
							return;
						case 37:
						case 38:
						case 39:
						case 42:
						case 43:
							showScreen(41);
							return;
						case 40:
							if (!resourcesLoaded()) {
								loadResources();
								return;
							}
							showScreen(screen.getTarget(labelBack));
							break;
						case 41:
							if (selected == 1) {
								showScreen(36);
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
					SpriteSheet.release(loadingScreen);
					loadingScreen = null;
					if (hasSavedGame()) {
						prepareGame();
						gameLoaded = true;
						gameStarted = true;
						changeState(15);
						return;
					}
					showScreen(5);
					return;
				}
			case 4:
				showScreen(3);
				return;
			default:
				if (isOnlineEnabled()) {
					switch (screenId) {
						case 28:
							cancelRequest();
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
									onRankingLoaded();
									return;
								case 56:
									onUpdateFinished();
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

	private void onScreenEvent(int event) {
		if (event == 4) {
			flashState = !flashState;
			rebuildScreen(event);
			return;
		}
		if (event == 3) {
			flashState = !flashState;
			rebuildScreen(event);
			return;
		}
		if (event == 1) {
			// Counts down once per event 1. At zero the settings are saved, and a failed save
			// shows screen 27 instead of going on.
			countdown--;
			if (countdown <= 0) {
				if (!saveSettings(-1)) {
					showScreen(27);
					return;
				}
				if (isOnlineEnabled()) {
					if (loadPlayerName(false) != null && loadPlayerName(false).length != 0) {
						showScreen(29);
						return;
					}
					showWaitScreen(29, 34);
					scoreService.register(this);
					return;
				}
				changeState(3);
				return;
			}
			rebuildScreen(event);
		}
	}

	private void onCommand(SpriteSheet screen, int screenId, Object command) {
		switch (screenId) {
			case 1:
				if (command == labelYes) {
					setSoundEnabled(true);
				} else if (command == labelNo) {
					setSoundEnabled(false);
				}
				// Because of &&, the settings are not saved if saving the high scores fails.
				// Either failure leads to screen 27.
				if (saveHighScores(-1) && saveSettings(-1)) {
					if (isOnlineEnabled()) {
						if (loadPlayerName(false) != null && loadPlayerName(false).length != 0) {
							showScreen(29);
							return;
						}
						showWaitScreen(29, 34);
						scoreService.register(this);
						return;
					}
					changeState(3);
					return;
				}
				showScreen(27);
				return;
			case 7:
				showScreen(6);
				return;
			case 8:
				if (command == labelYes) {
					// Both stores are saved before the catalog URL opens, in case the app does not
					// come back.
					saveSettings(-1);
					saveHighScores(-1);
					openUrl(Assets.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
					return;
				}
				break;
			case 23:
				if (command == labelYes) {
					saveSettings(-1);
					// In offline mode high scores are never written, here or in addHighScore.
					if (!offlineMode) {
						saveHighScores(-1);
					}
					Assets.getInstance().destroyApp(true);
					return;
				}
				break;
			case 25:
				if (command == labelYes) {
					gameStarted = true;
					if (isOnlineEnabled() && !offlineMode) {
						currentName = loadPlayerName(false);
						prepareGame();
						changeState(13);
						return;
					}
					showScreen(26);
					return;
				}
				if (command == labelNo) {
					showScreen(5);
					return;
				}
				break;
			case 26:
				if (command == labelSelect) {
					// An empty name is not accepted, and Select does nothing until a character is
					// entered.
					if (playerName.length > 0) {
						currentName = playerName;
						prepareGame();
						changeState(13);
						return;
					}
					break;
				}
				if (command == labelClear) {
					deleteNameChar();
					return;
				}
				if (command == labelBack) {
					showScreen(5);
					return;
				}
				break;
			default:
				if (isOnlineEnabled()) {
					switch (screenId) {
						case 28:
							if (command == labelCancel) {
								cancelRequest();
								showScreen(returnState);
								return;
							}
							break;
						case 29:
							{
								int selected;
								if ((selected = screen.getSelectedIndex()) == 0) {
									offlineMode = false;
									changeState(3);
									break;
								}
								if (selected == 1) {
									offlineMode = true;
									changeState(3);
								}
								return;
							}
						case 30:
							if (command == labelOk) {
								int selected;
								if ((selected = screen.getSelectedIndex()) == 0) {
									showScreen(31);
									break;
								}
								offlineMode = true;
								changeState(3);
								return;
							}
							break;
						case 31:
							if (command == labelOk) {
								if (!getRegion().equals("CNG")) {
									scoreService.login(new String(playerName), null, this);
									showWaitScreen(31, 31);
									return;
								}
								showScreen(32);
								return;
							}
							if (command == labelClear) {
								deleteNameChar();
								return;
							}
							if (command == labelBack) {
								showScreen(30);
								return;
							}
							break;
						case 32:
							if (command == labelOk) {
								scoreService.login(new String(playerName), new String(password), this);
								showWaitScreen(32, 32);
								return;
							}
							if (command == labelClear) {
								deletePasswordChar();
								return;
							}
							if (command == labelBack) {
								showScreen(31);
								return;
							}
							break;
						case 36:
							if (command == labelOk) {
								int selected = screen.getSelectedIndex();
								scoreService.loadRanking(10 - selected, this);
								showWaitScreen(36, 36);
								return;
							}
							showScreen(41);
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
		showScreen(28);
	}

	private SpriteSheet createWaitScreen() {
		// With returnState -1 there is no Cancel command, so the user can only wait for the result
		// or the timeout.
		beginScreen(28, -3, null, -3, returnState == -1 ? -3 : -1, null, returnState == -1 ? null : labelCancel);
		addItem(28, 0, getText(88, commonTexts, 1), (char[][]) null, -1);
		SpriteSheet screen;
		(screen = finishScreen()).setTimeout(60000);
		return screen;
	}

	private void refreshScreen() {
		showScreen(currentState);
	}

	private void showPasswordScreen() {
		// Only in the CNG region does this switch from the name screen 31 to the password screen
		// 32. Elsewhere it does nothing.
		if (currentState == 31) {
			if (!getRegion().equals("CNG")) {
				return;
			}
			showScreen(32);
		}
	}

	private void showNameScreen() {
		if (currentState == 32) {
			if (!getRegion().equals("CNG")) {
				return;
			}
			showScreen(31);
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
			saveHighScores(-1);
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
		buffer.append(getText(80, commonTexts, 1));
		buffer.append(" ");
		// The name is cut to 6 characters so the rank and score fit on one row.
		buffer.append(fitText(name, 6));
		buffer.append(" ");
		buffer.append(getText(79, commonTexts, 1));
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

	private void layoutScreen(SpriteSheet screen, int previousState) {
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
					short frameHeight = SpriteSheet.frameData[frameSprite.getFrames()[0] + 20 + 4];
					menuHeight = screenHeight - textHeight - footerHeight - getPanelWidth() - 3 - frameHeight;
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
							headerHeight = SpriteSheet.frameData[headerSprite.getFrames()[2] + 35 + 3];
						}
					} else {
						headerHeight = SpriteSheet.frameData[panelAnimation.sprite.getFrames()[2] + 0 + 3];
					}
					int textHeight = screen.getLines() == null ? 0 : smallFont.getHeight() * screen.getLines().length + 3 * screen.getLines().length;
					short frameHeight = 0;
					int bottom;
					// Type 1 has no header or frame and uses bottomMargin. Types -2, -4 and -5
					// take the panel header and frame height plus a fixed 9 px bottom.
					if (screen.getType() != -2 && screen.getType() != -4 && screen.getType() != -5) {
						bottom = this.bottomMargin;
					} else {
						frameHeight = SpriteSheet.frameData[frameSprite.getFrames()[0] + 20 + 4];
						bottom = 9;
					}
					menuHeight = screenHeight - textHeight - frameHeight - headerHeight - getPanelWidth() - bottom;
					break;
				}
			case -3:
				{
					int padding = screen.getType() == -2 ? (int) SpriteSheet.frameData[frameSprite.getFrames()[0] + 20 + 4] : marginY;
					menuHeight = screenHeight - padding * 2 - getPanelWidth();
					break;
				}
			case 0:
				{
					short headerHeight = SpriteSheet.frameData[headerSprite.getFrames()[2] + 35 + 3];
					int textHeight = screen.getLines() == null ? 0 : smallFont.getHeight() * screen.getLines().length + 3 * screen.getLines().length;
					menuHeight = screenHeight - textHeight - getPanelWidth() - marginY - headerHeight;
					break;
				}
			case 2:
			case 3:
			case 4:
				{
					short headerHeight = 0;
					if (screen.getTag() != null) {
						int tag = ((Integer) screen.getTag()).intValue();
						headerHeight = SpriteSheet.frameData[headerSprite.getFrames()[2] + tag * 7 + 3];
					}
					menuHeight = screenHeight - marginY - getPanelWidth() - headerHeight;
					break;
				}
			default:
				break;
		}
		// The scroll is reset unless the previous state is -1, -2, 0, -4 or -5, so going back to
		// those keeps the old position.
		if (previousState != -1 && previousState != -2 && previousState != 0 && previousState != -4 && previousState != -5) {
			resetScroll();
		}
		if (screen.getType() != -2 && screen.getType() != -2 && screen.getType() != 0 && screen.getType() != -4 && screen.getType() != -5) {
			// The list gets menuHeight minus twice the top pad, with rows of font height plus 3.
			// Types -2, 0, -4 and -5 get no scroll setup.
			configureScroll(menuHeight - 2 * getTopPad(), screen.getItemCount(), smallFont.getHeight() + 3, 0, false);
		}
	}
}
