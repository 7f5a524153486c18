/*
 * Runs a mahjong game on a MIDP canvas: the constructor reads application properties, loads the
 * font and switches to screen state 6, and startThread starts run, which every frame of about 66
 * ms either updates the board or menu screen or advances the image loading stack, then repaints.
 * setScreen queues numbered load commands through ImageCache.pushId for the new state, and
 * playSequence and handleCommand switch on the same numbers; handleCommand returns false when a
 * multi-step command needs another call. paint shows either the active screen or the loading
 * screen, and drawGameOverlay adds the splash, tips and a progress bar on top. loadRecord and
 * saveRecord keep progress, the board, scores and options in named records whose byte layouts
 * mirror each other. Nearly all state is static and shared between the frame loop, painting and
 * these calls.
 */
package unnamed;

import com.iplay.supermahjongq.SupermahjongQ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Bundlet;

public final class MahjongCanvas extends KeyStateCanvas implements Runnable
{
	/**
	 * Taken from the screenWidth and screenHeight application properties, or from the canvas size
	 * when either is absent or not a number; run replaces both with the canvas size on its first
	 * frame that is not loading.
	 */
	public static int screenWidth, screenHeight;

	/**
	 * Cleared by stopThread; run returns as soon as it sees false at the start of a frame.
	 */
	public static boolean running = false;

	public static Bundlet midlet;

	public static BitmapFont font;

	public static ImageCache loadingScreen;

	public static ResponseBuffers menuScreen = null;

	public static BoardScreen gameScreen = null;

	public static SoundManager sound;

	/**
	 * Current screen: 2 is the board game painted by gameScreen, while 1, 3, 4, 5 and 6 are
	 * painted by menuScreen.
	 */
	public static int state;

	/**
	 * Reset to -1 by playSequence and compared with the command in drawGameOverlay, which redraws
	 * the background after the first frame only for a command other than this value.
	 */
	private static int noKey = -1;

	/**
	 * Counts calls of command 28; that command finishes only once the board is ready and at least
	 * 10 calls have passed, and then this goes back to 0.
	 */
	private static int idleFrames = 0;

	/**
	 * Step counter shared by setScreen and handleCommand: 2 for the two sound loads of command 12,
	 * 28 for the tile-type passes of command 25, counted down once per call.
	 */
	private static int stepsLeft = 0;

	/**
	 * Per tile type flags built by playSequence for command 25; the index is the tile value minus
	 * 46, set to 1 when that tile is on the board, and the array is released when command 25 ends.
	 */
	private static byte[] tilesInList = null;

	public static Random random = new Random();

	/**
	 * Stops command 12 from being queued again on entering state 1; cleared when sound is stopped
	 * on a switch to state 6, 1 or 2, and on entering state 2.
	 */
	private static boolean soundsQueued = false;

	public static int level = 1;

	public static StringBuffer[][] languageTable;

	public static int languageCount;

	/**
	 * Number of levels; sizes both per-level score arrays and bounds level in saveRecord and in
	 * the level cheats.
	 */
	private static final int NUMLEVELS = 30;

	/**
	 * Entries per local score table; loadRecord and saveRecord handle 7 tables of this size.
	 */
	private static final int NUMLOCALSCORES = 5;

	/**
	 * One value per level, written and read back with the save slot record, type 4.
	 */
	public static int[] levelScores = new int[NUMLEVELS];

	/**
	 * Free play value per level, 1000 each until record 9 is read or first written.
	 */
	public static int[] freePlayScores = new int[NUMLEVELS];

	public static boolean masterMode = false;

	public static boolean hintsOn = false;

	public static int lastChapterShown = -1;

	public static StringBuffer memoryText = new StringBuffer();

	public static StringBuffer fpsText = new StringBuffer();

	/**
	 * Seven values kept in record 12; all zero when that record is absent.
	 */
	public static int[] cachedScores = null;

	public static int chapter = 1;

	public static final String playerNames[] =
	{ "Robin", "Sam", "Casey", "Lee", "Alex B" };

	/**
	 * Local score tables, 7 by NUMLOCALSCORES, with the matching names in scoreNames at the same
	 * indexes; filled by loadRecord type 6.
	 */
	public static int[][] scores;

	public static String scoreNames[][];

	public static String version;

	public static String gameName;

	public static String vendor;

	public static boolean optionsLoaded = false;

	/**
	 * Text id of the tip shown while state 2 loads, in 225..232; ids 225, 226 and 227 also get
	 * extra drawing in drawGameOverlay.
	 */
	public static int loadingTip = 225;

	public static int stageCell = 1;

	public static boolean pendingResume = false;

	/** Free play: a single stage started from the stage grid (command 5). */
	public static boolean freePlay = false;

	public static boolean resuming = false;

	public static boolean boardSaved = false;

	public static boolean communityEnabled, catalogAvailable;

	public static boolean demoMode;

	public static Thread gameThread;

	public static boolean active = true;

	public static int stagePage = 1;

	public static boolean splashDrawn = false;

	public static int modeText = 148;

	/**
	 * With this tip drawGameOverlay draws three cards from image 15 above the tip text.
	 */
	private static final int GWGID = 225;

	/**
	 * With this tip the tile row 39..42 is drawn above the text; with FREEPLAYGAMEID the row
	 * 35..38.
	 */
	private static final int GAMEID = 226;

	private static final int FREEPLAYGAMEID = 227;

	public static int oldKeyLeft = -1, oldKeyRight = -1;

	public static boolean newBestTime = false;

	/**
	 * Highest chapter found across save slots 1 to 3 by loadRecord type 11; starts at 1.
	 */
	public static int maxChapter = 1;

	/**
	 * Three names kept in record 8; a slot holding the localized text 238 is stored with a flag so
	 * it comes back in the language active at load time.
	 */
	public static String[] profileNames = new String[3];

	public static boolean saveFailedShown = false;

	public static boolean saveFailed = false;

	/**
	 * Slot number used in the save and board record names; with 0, records 4 and 5 are neither
	 * read nor written unless resuming.
	 */
	public static int saveSlot = 0;

	/**
	 * False until run finishes its first update that is not loading; before then the overlay draws
	 * the white splash and a black progress frame.
	 */
	public static boolean firstFrameDone = false;

	public static boolean soundEnabled = false;

	public static int languageIndex = 0;

	public static int cardWidth;

	public static int oldBestTime = 1000;

	public static boolean showMemory = false;

	public static boolean showFps = false;

	/**
	 * Starts false; run re-reads the canvas size once and then sets it.
	 */
	public static boolean sizeKnown = false;

	/**
	 * Set by paint after a full clear; forces full-redraw flags and soft key drawing for that
	 * paint and is cleared at its end.
	 */
	public static boolean renderPending;

	public static boolean pause = false;

	/**
	 * handleCommand sets this to 7, and drawGameOverlay draws only when it is 7, marking
	 * paintedScreen 7 as well; run sets paintedScreen to -1 after each update, and paint draws
	 * soft keys when the two match.
	 */
	public static int updatedScreen;

	public static int paintedScreen;

	public static int fps;

	/**
	 * 1 for the frame after an update longer than 160 ms, during which run skips the repaint;
	 * otherwise 0.
	 */
	public static int slowFrames = 0;

	/**
	 * When set, the next loadRecord type 6 uses the default score tables and clears this flag.
	 */
	public static boolean skipLoad = false;

	public static boolean clearAll;

	/**
	 * True after key 128 is pressed; digits typed then build cheatCode until it reaches 1000 or
	 * more.
	 */
	public boolean cheatCodeEntering;

	public int cheatCode;

	/**
	 * fps bookkeeping: frameCount grows each frame and is copied into fps once more than 1000 ms
	 * have passed since lastFpsTime.
	 */
	public long lastFpsTime;

	public int frameCount;

	public int lastFps;

	/**
	 * Stores the midlet, sizes the screen and reads options from application properties before
	 * loading the font and switching to state 6, which queues the startup loads; the community
	 * server properties are read only when community is enabled and demo mode is off.
	 */
	public MahjongCanvas(Bundlet bundlet)
	{
		super();
		midlet = bundlet;
		loadingScreen = new ImageCache(this);
		try
		{
			screenWidth = Integer.parseInt(bundlet.getAppProperty("screenWidth"));
			screenHeight = Integer.parseInt(bundlet
					.getAppProperty("screenHeight"));
		}
		catch (Exception e)
		{
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
		}

		// With every slot at 1000, a missing record 9 is written with these values by loadRecord.
		for (int i = 0; i < NUMLEVELS; ++i)
		{
			freePlayScores[i] = 1000;
		}

		setSoftKeyIcon(21, 18);
		setSoftKeyIcon(22, 16);
		setSoftKeyIcon(28, 16);
		setSoftKeyIcon(19, 18);
		setSoftKeyIcon(20, 19);
		setSoftKeyIcon(25, 17);
		setSoftKeyIcon(96, 16);
		setSoftKeyIcon(166, 18);
		setSoftKeyIcon(172, 19);

		try
		{
			vendor = bundlet.getAppProperty("MIDlet-Vendor");
			gameName = bundlet.getAppProperty("MIDlet-Name");
			version = bundlet.getAppProperty("MIDlet-Version");
			// Only whether the catalog URL property exists matters, not its value.
			catalogAvailable = bundlet.getAppProperty("UNITYGAMECATALOGURL") != null;
		}
		catch (Exception e)
		{
		}

		try
		{
			// A missing property makes equals throw on null, and the catch turns that into demo
			// mode off.
			demoMode = bundlet.getAppProperty("UNITYDEMOMODE").equals("Y");
		}
		catch (Exception e)
		{
			demoMode = false;
		}

		// In demo mode communityEnabled keeps its default of false.
		if (!demoMode)
		{
			try
			{
				communityEnabled = bundlet.getAppProperty("OPERATORCOMMUNITY") != null;
			}
			catch (Exception e)
			{
				communityEnabled = false;
			}
		}

		font = new BitmapFont(0, "/mainfont.font");
		BitmapFont.initSubstitutions();
		// state starts at 0, so this call differs from it and queues the state 6 loads.
		setScreen(6);
		if (communityEnabled && !demoMode)
		{
			ServerTask.readAppProperties(bundlet);
		}

	}

	/**
	 * Called from showNotify and hideNotify, and does nothing to the game until menuScreen exists.
	 * Unpausing resumes the board and its sound only in state 2 with no image load current;
	 * pausing only pauses sound. Both paths reset the menu's lastTick and startTime to now, so its
	 * next tick measures from the moment the canvas was shown or hidden.
	 */
	private static void setPaused(boolean paused)
	{
		if (menuScreen != null)
		{
			if (!paused)
			{
				if (state == 2 && gameScreen != null)
				{
					// The game resumes only when no image load is in progress.
					if (!ImageCache.hasCurrent())
					{
						gameScreen.resumeGame();
						sound.resumeSound();
						sound.playingId = -1;
					}
				}
			}
			else if (sound != null)
			{
				sound.pauseSound();
			}
		}

		if (menuScreen != null)
		{
			menuScreen.lastTick = System.currentTimeMillis();
			menuScreen.startTime = System.currentTimeMillis();
		}

	}

	public final void showNotify()
	{
		// clearAll makes the next paint fill the screen black and set renderPending, so both
		// screens redraw in full after the canvas is shown again; key state is reset before input
		// resumes.
		clearAll = true;
		renderPending = true;
		splashDrawn = false;
		resetKeyState();
		pause = false;
		splashDrawn = false;
		setPaused(false);
	}

	public final void hideNotify()
	{
		pause = true;
		setPaused(true);
	}

	/**
	 * Switches to newState and queues its load commands with ImageCache.pushId, whose count is a
	 * step count or the length of that state's sequence in /seq.bin. Nothing is queued when
	 * newState equals state. The current soft key actions are saved first when the state changes
	 * or a resume is in progress.
	 */
	public static void setScreen(int newState)
	{
		if (state != newState || resuming)
		{
			oldKeyLeft = getSoftKeyAction(0);
			oldKeyRight = getSoftKeyAction(1);
		}

		if (state != newState)
		{
			state = newState;
			// Sound is stopped on entering states 6, 1 and 2, which also lets state 1 queue its
			// sound command again.
			if ((state == 6 || state == 1 || state == 2) && soundEnabled
					&& sound != null)
			{
				sound.stopSound();
				soundsQueued = false;
			}

			switch (state)
			{
				case 1:
					ImageCache.pushId(29, 1);
					ImageCache.pushId(30, 1);
					ImageCache.pushId(4, 1);
					ImageCache.pushId(1,
							ImageCache.loadShorts("/seq.bin", 50).length);
					if (state == 1 && !soundsQueued)
					{
						// Two steps for command 12: handleCommand loads sound 9 while stepsLeft is
						// 2, then sound 11.
						stepsLeft = 2;
						ImageCache.pushId(12, stepsLeft);
						soundsQueued = true;
						return;
					}
					break;
				case 2:
					ImageCache.pushId(29, 1);
					ImageCache.pushId(2,
							ImageCache.loadShorts("/seq.bin", 53).length);
					// Command 23 is queued unless a saved board is being resumed.
					if (!resuming || !boardSaved)
					{
						ImageCache.pushId(23, 1);
					}

					// stepsLeft is the step count for command 25, one step per tile-type index counted
					// down from 27.
					stepsLeft = 28;
					ImageCache.pushId(25, stepsLeft);
					// Resuming a saved board sets pendingResume, ends the resume and records 21 as
					// the left soft key; a fresh board queues command 26 instead, which calls
					// initGame.
					if (resuming && boardSaved)
					{
						if (resuming)
						{
							pendingResume = true;
							resuming = false;
							oldKeyLeft = 21;
						}
					}
					else
					{
						ImageCache.pushId(26, 1);
					}

					ImageCache.pushId(22, 1);
					soundsQueued = false;
					sound.unload(9);
					sound.unload(6);
					break;
				case 4:
					ImageCache.pushId(29, 1);
					ImageCache.pushId(17,
							ImageCache.loadShorts("/seq.bin", 52).length);
					return;
				case 6:
					ImageCache.ensureLoaded(65);
					ImageCache.pushId(29, 1);
					ImageCache.pushId(16, 1);
					ImageCache.pushId(3, 1);
					ImageCache.pushId(7, 1);
					ImageCache.pushId(0,
							ImageCache.loadShorts("/seq.bin", 49).length);
					ImageCache.pushId(6, 1);
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Prepares a queued command before it runs: saves the current soft key actions when any is
	 * set, clears both (the left key gets 21 for command 22 in state 2), picks the command's
	 * sequence from /seq.bin and passes it to ImageCache.setKeepList. Commands with no sequence id
	 * skip the sequence step.
	 */
	public static void playSequence(int command)
	{
		int sequenceId = -1;
		noKey = -1;
		if (getSoftKeyAction(0) != -1 || getSoftKeyAction(1) != -1)
		{
			oldKeyLeft = getSoftKeyAction(0);
			oldKeyRight = getSoftKeyAction(1);
		}

		int leftAction;
		if (state == 2 && command == 22)
		{
			leftAction = 21;
		}
		else
		{
			leftAction = -1;
		}

		setSoftKeyAction(leftAction, 0);
		setSoftKeyAction(-1, 1);
		switch (command)
		{
			case 0:
				sequenceId = 49;
				break;
			case 1:
				sequenceId = 50;
				break;
			case 2:
			case 24:
				sequenceId = 53;
				break;
			case 17:
				sequenceId = 52;
				break;
			case 25:
				// mark which tile types (46..71) appear on the board
				tilesInList = new byte[stepsLeft];

				// The array has stepsLeft entries, 28 after setScreen(2), so each index for 46..71
				// fits; for example tile 50 sets index 4.
				for (int layer = 0; layer < BoardScreen.maxLayers; ++layer)
				{
					for (int row = 0; row < BoardScreen.rows; ++row)
					{
						for (int column = 0; column < BoardScreen.columns; ++column)
						{
							if (BoardScreen.board[layer][row][column] >= 46
									&& BoardScreen.board[layer][row][column] <= 71)
							{
								tilesInList[BoardScreen.board[layer][row][column] - 46] = 1;
							}
						}
					}
				}
				break;
			case 28:
				// Command 28 restarts board loading: boardReady is cleared so handleCommand keeps
				// stepping, and command 22 is queued too.
				BoardScreen.boardReady = false;
				ImageCache.pushId(22, 1);
		}

		short[] sequence = null;
		if (sequenceId != -1)
		{
			sequence = ImageCache.loadShorts("/seq.bin", sequenceId);
		}

		// Command 17 always maps to sequence 52, so sequence is loaded by this point.
		if (command == 17)
		{
			int index;
			for (index = 0; index < sequence.length; ++index)
			{
				if (sequence[index] == 56)
				{
					// The marker value 56 in the chapter sequence is shifted by chapter - 1,
					// for example chapter 3 gives 58.
					sequence[index] = (short) (sequence[index] + (chapter - 1));
					break;
				}
			}

			// In chapter 7 the last entry of the sequence is replaced with 63.
			if (chapter - 1 == 6)
			{
				sequence[sequence.length - 1] = 63;
			}
		}

		if (sequenceId != -1)
		{
			ImageCache.setKeepList(sequence, false);
		}

		// A new tip opens only if no loading tip in 225..232 is open yet.
		if (state == 2 && (ImageCache.textId < 225 || ImageCache.textId > 232))
		{
			// Levels 1 to 8 get tips 225 to 232 in order, so level 3 gives 227; higher levels get
			// one of the eight at random, and masking the sign bit keeps the remainder in 0..7.
			if (level > 8)
			{
				loadingTip = 225 + (random.nextInt() & 2147483647) % 8;
			}
			else
			{
				loadingTip = 225 + (level - 1);
			}

			// The tip box starts 4 pixels in and a quarter of the height down, is 8 pixels
			// narrower than the screen and one text line shorter than half its height.
			ImageCache.start(false, 4, screenHeight >> 2, screenWidth - 8,
					(screenHeight >> 1) - font.lineHeight, loadingTip);
		}
	}

	/**
	 * Draws image 55 below the top strip, tiles image 25 along the top and image 23 along the
	 * bottom edge, each from x 0 in steps of its own width until past screenWidth. If any of the
	 * three is not loaded the area gets a flat fill instead. The clip covers only the given area
	 * while drawing and is reset to the full screen afterwards.
	 */
	public static void drawBackground(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		if (ImageCache.images[55] != null && ImageCache.images[25] != null
				&& ImageCache.images[23] != null)
		{
			int topHeight = ImageCache.images[25].getHeight();
			int topWidth = ImageCache.images[25].getWidth();
			int bottomHeight = ImageCache.images[23].getHeight();
			int bottomWidth = ImageCache.images[23].getWidth();
			g.drawImage(ImageCache.images[55], 0, topHeight, Graphics.TOP | Graphics.LEFT);

			for (int topX = 0; topX < screenWidth; topX += topWidth)
			{
				g.drawImage(ImageCache.images[25], topX, 0, Graphics.TOP | Graphics.LEFT);
			}

			for (int bottomX = 0; bottomX < screenWidth; bottomX += bottomWidth)
			{
				g.drawImage(ImageCache.images[23], bottomX, screenHeight - bottomHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.setColor(68);
			g.fillRect(x, y, width, height);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the loading overlay for a command: splash or background, the state 2 tip graphics, and
	 * then either the key prompt for command 22 or a bar showing progress out of total. Nothing is
	 * drawn unless handleCommand has set updatedScreen to 7.
	 */
	public static void drawGameOverlay(Graphics g, int command, int progress, int total)
	{
		if (updatedScreen == 7)
		{
			paintedScreen = 7;
			if (!firstFrameDone)
			{
				// Before the first frame the white splash with image 65 is drawn once per show,
				// centred at (screenWidth - width) >> 1 because - binds tighter than >>; 240 and
				// 100 give x 70.
				if (!splashDrawn && ImageCache.images[65] != null)
				{
					splashDrawn = true;
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(ImageCache.images[65],
							screenWidth - ImageCache.images[65].getWidth() >> 1,
							screenHeight - ImageCache.images[65].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				}
			}
			else if (command != noKey)
			{
				drawBackground(g, 0, 0, screenWidth, screenHeight);
			}

			if (state == 2)
			{
				switch (loadingTip)
				{
					case GWGID:
					{
						if (ImageCache.images[15] == null)
						{
							ImageCache.ensureLoaded(15);
						}

						// Three cards from image 15 sit centred on a quarter, half and three
						// quarters of the width, just above the tip box; source offsets 0, 2 *
						// cardWidth and cardWidth pick the card each one shows.
						int cardHeight = ImageCache.images[15].getHeight();
						int cardY = (screenHeight >> 2) - cardHeight;
						int leftX = (screenWidth >> 2) - (cardWidth >> 1);
						ImageCache.drawClipped(g, ImageCache.images[15], leftX, cardY,
								cardWidth, cardHeight, 0, 0);
						int middleX = screenWidth - cardWidth >> 1;
						ImageCache.drawClipped(g, ImageCache.images[15], middleX, cardY,
								cardWidth, cardHeight, cardWidth << 1, 0);
						int rightX = screenWidth - (screenWidth >> 2)
								- (cardWidth >> 1);
						ImageCache.drawClipped(g, ImageCache.images[15], rightX, cardY,
								cardWidth, cardHeight, cardWidth, 0);
						ImageCache.drawOverlay(g);
						break;
					}
					case GAMEID:
					case FREEPLAYGAMEID:
						if (ImageCache.images[5] != null)
						{
							// Tile size comes from image 5 when still unset: 17 tiles side by
							// side, so a 340 pixel wide image gives tileWidth 20.
							if (BoardScreen.tileWidth <= 0)
							{
								BoardScreen.tileWidth = ImageCache.images[5].getWidth()
										/ 17;
								BoardScreen.tileHeight = ImageCache.images[5].getHeight();
							}

							boolean secondRow;
							if (loadingTip == GAMEID)
							{
								secondRow = true;
							}
							else
							{
								secondRow = false;
							}

							drawButtonRow(g, secondRow,
									(screenHeight >> 2) - BoardScreen.tileHeight);
							ImageCache.drawOverlay(g);
						}
						break;
					default:
						ImageCache.drawOverlay(g);
						break;
				}
			}

			if (command == 22)
			{
				int textId;
				// The prompt uses text 0 in state 6 and text 1 elsewhere, centred a quarter of the
				// height above the bottom.
				if (state != 6)
				{
					textId = 1;
				}
				else
				{
					textId = 0;
				}

				font.drawText(g, screenWidth - font.textWidth(textId) >> 1,
						screenHeight - (screenHeight >> 2), textId);
			}
			else if (total != 0)
			{
				// The bar is half the screen wide and starts a quarter in; fillWidth is kept
				// within 2..barWidth, so width 240 gives barWidth 120 and progress 3 of 10 fills
				// 36.
				int barWidth = screenWidth >> 1;
				int barX = screenWidth >> 2;
				int barY = screenHeight - (screenHeight >> 2) + 5;
				int fillWidth = barWidth * progress / total;
				int frameY = barY + 5 - 1;
				if (fillWidth < 2)
				{
					fillWidth = 2;
				}

				if (fillWidth > barWidth)
				{
					fillWidth = barWidth;
				}

				// Before the first frame the frame is drawn black on the white splash, later
				// white.
				if (firstFrameDone)
				{
					g.setColor(16777215);
				}
				else
				{
					g.setColor(0);
				}

				int lineY = frameY + 1;
				g.drawRect(barX - 1, frameY, barWidth + 2, 11);
				// The fill is three bands of 1, 6 and 3 pixels, drawn only once image 101 is
				// loaded.
				if (ImageCache.images[101] != null)
				{
					if (firstFrameDone)
					{
						g.setColor(16777215);
					}
					else
					{
						g.setColor(6126798);
					}

					g.fillRect(barX, lineY, fillWidth, 1);
					g.setColor(6126798);
					++lineY;
					g.fillRect(barX, lineY, fillWidth, 6);
					lineY += 6;
					g.setColor(3559573);
					g.fillRect(barX, lineY, fillWidth, 3);
				}

				if (ImageCache.images[101] != null)
				{
					Image barImage = ImageCache.images[101];
					// Image 101 holds four equal pieces: piece 0 is the left cap, piece 1 repeats
					// across the bar and is cut to the remaining width at its end, and piece 3 is
					// the right cap.
					int pieceWidth = barImage.getWidth() >> 2;
					int pieceHeight = barImage.getHeight();
					ImageCache.drawClipped(g, barImage, barX - pieceWidth, barY, pieceWidth, pieceHeight, 0, 0);

					for (int pieceX = barX; pieceX < barX + barWidth; pieceX += pieceWidth)
					{
						if (pieceX > barX + barWidth - pieceWidth)
						{
							ImageCache.drawClipped(g, barImage, pieceX, barY, barX + barWidth
									- pieceX, pieceHeight, pieceWidth, 0);
						}
						else
						{
							ImageCache.drawClipped(g, barImage, pieceX, barY, pieceWidth, pieceHeight,
									pieceWidth, 0);
						}
					}

					ImageCache.drawClipped(g, barImage, barX + barWidth, barY, pieceWidth, pieceHeight,
							3 * pieceWidth, 0);
				}

				// Text 0 goes above the bar only when the font charset is not 1 and a language
				// other than 0 is chosen.
				if (font != null && font.charsetText != 1 && languageIndex != 0)
				{
					font.drawText(g, screenWidth - font.textWidth(0) >> 1,
							barY - font.lineHeight, 0);
				}
			}
		}

	}

	/**
	 * Paints one frame: a pending full clear, then either the active screen for the state or the
	 * current loading screen, then the soft keys and the optional fps and free memory readouts in
	 * the top corners.
	 */
	public final void paint(Graphics g)
	{
		if (clearAll)
		{
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			clearAll = false;
			renderPending = true;
		}

		if (!ImageCache.hasCurrent())
		{
			// After a clear, both screens get their full-redraw flags set before drawing.
			if (renderPending)
			{
				if (gameScreen != null)
				{
					gameScreen.repaintAll = true;
				}

				if (menuScreen != null)
				{
					ResponseBuffers.needsInit = true;
				}
			}

			switch (state)
			{
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
					menuScreen.paint(g);
					break;
				case 2:
					gameScreen.draw(g);
					break;
				default:
					break;
			}
		}
		else
		{
			loadingScreen.drawCurrent(g);
		}

		if (updatedScreen == paintedScreen || renderPending)
		{
			drawSoftKeys(g);
		}

		if (showFps)
		{
			// The fps text is rebuilt only when the value changes; the black box behind it hides
			// the digits drawn before.
			if (lastFps != fps)
			{
				lastFps = fps;
				fpsText.setLength(0);
				fpsText.append(fps);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			int fpsWidth = font.measureWidth(fpsText);
			g.setColor(0);
			g.fillRect(0, 0, fpsWidth, font.lineHeight);
			font.drawText(g, 0, 0, fpsText);
		}

		if (showMemory)
		{
			int freeMemory = (int) Runtime.getRuntime().freeMemory();
			memoryText.setLength(0);
			memoryText.append(freeMemory);
			int memoryWidth = font.measureWidth(memoryText);
			g.setColor(0);
			g.fillRect(screenWidth - memoryWidth, 0, memoryWidth, font.lineHeight);
			font.drawText(g, screenWidth - memoryWidth, 0, memoryText);
		}

		renderPending = false;
	}

	/**
	 * Creates and starts the game thread only while gameThread is null; synchronized so two
	 * callers cannot both create one.
	 */
	public final synchronized void startThread()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			running = true;
			gameThread.start();
		}

	}

	/**
	 * Draws a centred row of four tiles, 35 to 38 or for secondRow 39 to 42, spaced one and a half
	 * tile widths apart. Start x is (screenWidth - 4 tiles - 3 half-tile gaps) >> 1, so width 240
	 * with tileWidth 20 gives (240 - 80 - 30) >> 1 = 65.
	 */
	public static void drawButtonRow(Graphics g, boolean secondRow, int y)
	{
		int first;
		int last;
		if (!secondRow)
		{
			first = 35;
		}
		else
		{
			first = 39;
		}

		if (!secondRow)
		{
			last = 38;
		}
		else
		{
			last = 42;
		}

		int x = screenWidth - BoardScreen.tileWidth * (last - first + 1)
				- (BoardScreen.tileWidth >> 1) * (last - first) >> 1;

		for (int tile = first; tile <= last; ++tile)
		{
			gameScreen.drawTile(g, x, y, tile, true);
			x += BoardScreen.tileWidth + (BoardScreen.tileWidth >> 1);
		}

	}

	/**
	 * Maps the code of language entry index to the text set number that handleCommand command 3
	 * loads: en 1, fr 2, it 3, de 4, es 5, and any other code 1.
	 */
	public static int findLanguage(int index)
	{
		String code = languageTable[index][1].toString();
		if (code.compareTo("en") == 0)
		{
			return 1;
		}
		else
		{
			return code.compareTo("fr") == 0 ? 2 : (code.compareTo("it") == 0 ? 3 : (code
					.compareTo("de") == 0 ? 4 : (code.compareTo("es") == 0 ? 5 : 1)));
		}
	}

	/**
	 * Needs the midlet to be a SupermahjongQ for the cast to succeed.
	 */
	public static void quit()
	{
		((SupermahjongQ) midlet).exitApp();
	}

	/**
	 * run returns at the start of its next frame once running is false.
	 */
	public static synchronized void stopThread()
	{
		running = false;
	}

	/**
	 * Reads record type into the static state. Types 1 to 3 only report whether that save slot
	 * exists; 4 is the save slot, 5 the saved board, 6 local scores, 7 options, 8 profiles, 9 free
	 * play, 10 the language list, 11 the highest chapter over slots, 12 cached scores and 13 the
	 * user name. Returns false for a missing slot 1 to 3, an unknown type or a failed write in
	 * type 9, and true otherwise, including after a read error.
	 */
	public static boolean loadRecord(int type)
	{
		boolean result = true;
		ByteArrayInputStream openStream = null;
		// Types 4 and 5 need a save slot or a resume; without one nothing is read and true is
		// returned.
		if ((type != 4 && type != 5) || saveSlot != 0 || resuming)
		{
			ByteArrayInputStream input = null;
			DataInputStream data = null;
			switch (type)
			{
				case 1:
				case 2:
				case 3:
					if (ImageCache.loadRecord("save" + type + ".dat") == null)
					{
						return false;
					}

					return true;
				case 4:
					input = ImageCache.loadRecord("save" + saveSlot + ".dat");
					break;
				case 5:
					input = ImageCache.loadRecord("board" + saveSlot + ".dat");
					break;
				case 6:
					input = ImageCache.loadRecord("localBoard.dat");
					break;
				case 7:
					input = ImageCache.loadRecord("options.dat");
					if (input != null)
					{
						optionsLoaded = true;
					}
					break;
				case 8:
					input = ImageCache.loadRecord("profiles.dat");
					break;
				case 9:
					input = ImageCache.loadRecord("freeplay.dat");
					break;
				case 10:
				case 11:
					break;
				case 12:
					input = ImageCache.loadRecord("cachedscores.dat");
					break;
				case 13:
					input = ImageCache.loadRecord("pcsname.dat");
					break;
				default:
					return false;
			}

			boolean found;
			if (input == null)
			{
				found = false;
			}
			else
			{
				found = true;
			}

			try
			{
				switch (type)
				{
					case 4:
						if (found)
						{
							openStream = input;
							DataInputStream saveData = new DataInputStream(input);
							data = saveData;
							// Layout matches saveRecord type 4: level and chapter bytes, total and
							// tries ints, master and hints flags, then one int per level.
							level = saveData.readByte();
							chapter = saveData.readByte();
							BoardScreen.scoreTotal = saveData.readInt();
							BoardScreen.savedTries = saveData.readInt();
							masterMode = saveData.readBoolean();
							hintsOn = saveData.readBoolean();

							for (int levelIndex = 0; levelIndex < NUMLEVELS; ++levelIndex)
							{
								levelScores[levelIndex] = saveData.readInt();
							}
						}
						break;
					case 5:
						if (found)
						{
							openStream = input;
							DataInputStream boardData = new DataInputStream(input);
							data = boardData;
							// Layout matches saveRecord type 5: score, time, scroll and cursor
							// ints, a byte history count with that many shorts, then layer, row
							// and column counts and one byte per tile in layer, row, column order.
							BoardScreen.currentScore = boardData.readInt();
							BoardScreen.currentTime = boardData.readInt();
							gameScreen.scrollY = boardData.readInt();
							gameScreen.scrollX = boardData.readInt();
							gameScreen.cursorColumn = boardData.readInt();
							gameScreen.cursorRow = boardData.readInt();

							int move;
							for (BoardScreen.historyCount = boardData.readByte(), move = 0; move < BoardScreen.historyCount; ++move)
							{
								BoardScreen.history[move] = boardData.readShort();
							}

							byte layers = boardData.readByte();
							byte rows = boardData.readByte();
							byte columns = boardData.readByte();

							for (int layer = 0; layer < layers; ++layer)
							{
								for (int row = 0; row < rows; ++row)
								{
									for (int column = 0; column < columns; ++column)
									{
										byte tile = boardData.readByte();
										if (type == 5)
										{
											BoardScreen.board[layer][row][column] = tile;
										}
									}
								}
							}
						}
						break;
					case 6:
						openStream = input;
						// Both tables are recreated on each call, so missing data yields defaults
						// rather than earlier values.
						scoreNames = new String[7][NUMLOCALSCORES];
						scores = new int[7][NUMLOCALSCORES];
						if (found && !skipLoad)
						{
							DataInputStream scoreData = new DataInputStream(input);
							int table = 0;

							int entry;
							for (; table < 7; ++table)
							{
								for (entry = 0; entry < NUMLOCALSCORES; ++entry)
								{
									data = scoreData;
									scores[table][entry] = scoreData.readInt();
								}
							}

							for (table = 0; table < 7; ++table)
							{
								for (entry = 0; entry < NUMLOCALSCORES; ++entry)
								{
									data = scoreData;
									scoreNames[table][entry] = scoreData.readUTF();
								}
							}

							data = scoreData;
						}
						else
						{
							skipLoad = false;

							for (int table = 0; table < 7; ++table)
							{
								for (int entry = 0; entry < NUMLOCALSCORES; ++entry)
								{
									// Defaults fall by a fixed step per entry: table 0 gives
									// 24000, 19500, 15000, 10500, 6000 and the other tables 4000,
									// 3250, 2500, 1750, 1000, with the five playerNames in order.
									if (table == 0)
									{
										scores[table][entry] = 24000 - entry * 6
												* 750;
										scoreNames[table][entry] = playerNames[entry];
									}
									else
									{
										scores[table][entry] = 4000 - entry * 750;
										scoreNames[table][entry] = playerNames[entry];
									}
								}
							}
						}
						break;
					case 7:
						if (found)
						{
							openStream = input;
							DataInputStream optionData = new DataInputStream(input);
							data = optionData;
							// Any nonzero byte turns sound on; the language byte is used as
							// stored.
							soundEnabled = optionData.readByte() != 0;
							languageIndex = optionData.readByte();
						}
						break;
					case 8:
						if (found)
						{
							openStream = input;
							DataInputStream profileData = new DataInputStream(input);

							for (int profile = 0; profile < 3; ++profile)
							{
								data = profileData;
								profileNames[profile] = profileData.readUTF();
								// A set flag means the slot held the default text 238 when saved,
								// so it is replaced with that text in the current language.
								if (profileData.readBoolean())
								{
									profileNames[profile] = font.getText(238);
								}
							}

							data = profileData;
						}
						else
						{
							// Without the record all three slots get text 238.
							for (int profile = 0; profile < 3; ++profile)
							{
								openStream = input;
								profileNames[profile] = font.getText(238);
							}
						}
						break;
					case 9:
						if (found)
						{
							openStream = input;
							DataInputStream freePlayData = new DataInputStream(input);

							for (int levelIndex = 0; levelIndex < NUMLEVELS; ++levelIndex)
							{
								data = freePlayData;
								freePlayScores[levelIndex] = freePlayData.readInt();
							}

							data = freePlayData;
						}
						else
						{
							openStream = input;
							// no record yet: store the current scores as a new one
							if (saveRecord((byte) 9) != 0)
							{
								result = false;
							}
						}
						break;
					case 10:
						openStream = input;
						// The list comes from the /langs.utf8 resource rather than a record; a
						// missing resource leaves a single language.
						InputStream langStream = midlet.getClass().getResourceAsStream(
								"/langs.utf8");
						if (langStream != null)
						{
							// the file holds comma separated name,code pairs
							StringBuffer text = new StringBuffer();
							int ch = 0;
							int commas = 0;

							try
							{
								do
								{
									// At end of stream the text is parsed, after dropping a
									// trailing comma. Pairs share commas, so the count is commas /
									// 2 + 1: English,en,Francais,fr has 3 commas and gives 2
									// languages. Quote and space characters are removed before
									// splitting; an empty file throws in charAt and ends in the
									// catch.
									if (ch < 0)
									{
										if (text.charAt(text.length() - 1) == 44)
										{
											--commas;
											text.deleteCharAt(text.length() - 1);
										}

										languageCount = (commas >> 1) + 1;
										languageTable = new StringBuffer[languageCount][2];

										for (int pos = 0; pos < text.length(); ++pos)
										{
											if (text.charAt(pos) == 34
													|| text.charAt(pos) == 32)
											{
												text.deleteCharAt(pos);
												--pos;
											}
										}

										String list = text.toString();
										int end = -1;

										// Each entry takes the name up to the next comma and the
										// code up to the following comma, or to the end of the
										// list for the last one.
										for (int lang = 0; lang < languageCount; ++lang)
										{
											int nameStart = end + 1;
											end = list.indexOf(",", nameStart);
											int codeStart = end + 1;
											languageTable[lang][0] = new StringBuffer(
													list.substring(nameStart, end));
											end = list.indexOf(",", codeStart);
											if (end >= 0)
											{
												languageTable[lang][1] = new StringBuffer(
														list.substring(codeStart,
																end));
											}
											else
											{
												languageTable[lang][1] = new StringBuffer(
														list.substring(codeStart));
											}
										}

										// With a single language, its code sets languageIndex
										// directly.
										if (languageCount == 1)
										{
											languageIndex = findLanguage(0);
										}
										break;
									}

									// Each byte read is appended as one char.
									ch = langStream.read();
									if (ch >= 0)
									{
										text.append((char) ch);
										if ((char) ch == 44)
										{
											++commas;
										}
									}
								}
								while (true);
							}
							catch (Exception e)
							{
								// Any parse error leaves languageCount at 1.
								languageCount = 1;
							}
							break;
						}

						languageCount = 1;
						break;
					case 11:
						// Scans save1 to save3, using only the chapter byte and the master mode
						// flag; the other fields are read just to step past them. Slots with
						// chapters 2 and 4 and no master mode give maxChapter 4.
						int slot = 1;

						while (true)
						{
							openStream = input;
							if (slot > 3)
							{
								break;
							}

							input = ImageCache.loadRecord("save" + slot + ".dat");
							if (input == null)
							{
								found = false;
							}
							else
							{
								found = true;
							}

							if (found)
							{
								openStream = input;
								DataInputStream slotData = new DataInputStream(input);
								data = slotData;
								slotData.readByte();
								byte slotChapter = slotData.readByte();
								slotData.readInt();
								slotData.readInt();
								if (slotData.readBoolean() && maxChapter < 6)
								{
									maxChapter = 6;
								}

								// maxChapter becomes the highest chapter byte found across slots
								// 1..3. A set master mode flag raises it to at least 6 first.
								if (slotChapter >= maxChapter)
								{
									maxChapter = slotChapter;
								}

								data = slotData;
							}

							++slot;
						}
						break;
					case 12:
						openStream = input;
						cachedScores = new int[7];
						if (found)
						{
							DataInputStream cachedData = new DataInputStream(input);

							for (int entry = 0; entry < 7; ++entry)
							{
								data = cachedData;
								cachedScores[entry] = cachedData.readInt();
							}

							data = cachedData;
						}
						else
						{
							for (int entry = 0; entry < 7; ++entry)
							{
								cachedScores[entry] = 0;
							}
						}
						break;
					case 13:
						if (found)
						{
							openStream = input;
							data = new DataInputStream(input);
							// The saved name is copied into a new StringBuffer; without the record
							// userName becomes null.
							ServerTask.userName = new StringBuffer();
							ServerTask.userName.append(data.readUTF());
						}
						else
						{
							openStream = input;
							ServerTask.userName = null;
						}
				}
			}
			catch (Exception e)
			{
				// a damaged record still counts as loaded
				result = true;
			}
			finally
			{
				// The record stream and its DataInputStream wrapper are closed in separate tries,
				// so an error closing one still lets the other close.
				input = openStream;

				for (int step = 0; step < 2; ++step)
				{
					try
					{
						switch (step)
						{
							case 0:
								if (input != null)
								{
									input.close();
									input = null;
								}
								break;
							case 1:
								if (data != null)
								{
									data.close();
									data = null;
								}
						}
					}
					catch (IOException e)
					{
						;
					}
				}

			}

			return result;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Writes record type from the static state into a byte buffer and stores it with
	 * ImageCache.saveRecord, returning that call's result; callers treat nonzero as failure.
	 * Layouts mirror loadRecord. Types 10, 11 and unknown types write nothing and return 0.
	 */
	public static int saveRecord(byte type)
	{
		int result = 0;
		DataOutputStream data = null;
		ByteArrayOutputStream bytes = null;
		switch (type)
		{
			case 4:
			case 5:
				// Types 4 and 5 return 0 without writing for a level outside 1..NUMLEVELS, or with
				// no save slot outside a resume.
				if (level < 1 || level > NUMLEVELS || (saveSlot == 0 && !resuming))
				{
					return 0;
				}
		}

		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			bytes = buffer;
			DataOutputStream output = new DataOutputStream(buffer);
			switch (type)
			{
				case 4:
					data = output;
					output.writeByte(level);
					output.writeByte(chapter);
					output.writeInt(BoardScreen.scoreTotal);
					output.writeInt(BoardScreen.savedTries);
					output.writeBoolean(masterMode);

					int levelIndex;
					for (output.writeBoolean(hintsOn), levelIndex = 0; levelIndex < NUMLEVELS; ++levelIndex)
					{
						output.writeInt(levelScores[levelIndex]);
					}

					result = ImageCache.saveRecord("save" + saveSlot + ".dat", buffer);
					break;
				case 5:
					data = output;
					output.writeInt(BoardScreen.currentScore);
					output.writeInt(BoardScreen.currentTime);
					output.writeInt(gameScreen.scrollY);
					output.writeInt(gameScreen.scrollX);
					output.writeInt(gameScreen.cursorColumn);
					output.writeInt(gameScreen.cursorRow);
					output.writeByte(BoardScreen.historyCount);

					int move;
					for (move = 0; move < BoardScreen.historyCount; ++move)
					{
						output.writeShort(BoardScreen.history[move]);
					}

					int layer = 0;
					// Dimensions go ahead of the tiles so loadRecord reads back exactly layerCount
					// layers.
					output.writeByte(BoardScreen.layerCount);
					output.writeByte(BoardScreen.rows);
					output.writeByte(BoardScreen.columns);

					do
					{
						// The record is stored once every layer is written, and the break then
						// leaves the loop.
						if (layer >= BoardScreen.layerCount)
						{
							result = ImageCache.saveRecord("board" + saveSlot + ".dat", buffer);
							break;
						}

						for (int row = 0; row < BoardScreen.rows; ++row)
						{
							for (int column = 0; column < BoardScreen.columns; ++column)
							{
								output.writeByte(BoardScreen.board[layer][row][column]);
							}
						}

						++layer;
					}
					while (true);
					break;
				case 6:
					for (int table = 0; table < 7; ++table)
					{
						for (int entry = 0; entry < NUMLOCALSCORES; ++entry)
						{
							data = output;
							output.writeInt(scores[table][entry]);
						}
					}

					for (int table = 0; table < 7; ++table)
					{
						for (int entry = 0; entry < NUMLOCALSCORES; ++entry)
						{
							data = output;
							output.writeUTF(scoreNames[table][entry]);
						}
					}

					data = output;
					result = ImageCache.saveRecord("localBoard.dat", buffer);
					break;
				case 7:
					byte soundFlag = 0;
					if (soundEnabled)
					{
						soundFlag = 1;
					}

					data = output;
					output.writeByte(soundFlag);
					output.writeByte((byte) languageIndex);
					result = ImageCache.saveRecord("options.dat", buffer);
					break;
				case 8:
					for (int profile = 0; profile < 3; ++profile)
					{
						data = output;
						output.writeUTF(profileNames[profile]);
						// A name equal to the default text 238 is flagged so it is reloaded in
						// whatever language is active then.
						if (profileNames[profile].equals(font.getText(238)))
						{
							output.writeBoolean(true);
						}
						else
						{
							output.writeBoolean(false);
						}
					}

					data = output;
					result = ImageCache.saveRecord("profiles.dat", buffer);
					break;
				case 9:
					for (int levelSlot = 0; levelSlot < NUMLEVELS; ++levelSlot)
					{
						data = output;
						output.writeInt(freePlayScores[levelSlot]);
					}

					data = output;
					result = ImageCache.saveRecord("freeplay.dat", buffer);
					break;
				case 10:
				case 11:
				default:
					break;
				case 12:
					for (int entry = 0; entry < 7; ++entry)
					{
						data = output;
						output.writeInt(cachedScores[entry]);
					}

					data = output;
					result = ImageCache.saveRecord("cachedscores.dat", buffer);
					break;
				case 13:
					data = output;
					// Needs a non-null userName.
					output.writeUTF(ServerTask.userName.toString());
					result = ImageCache.saveRecord("pcsname.dat", buffer);
			}
		}
		catch (Exception e)
		{
			;
		}
		finally
		{
			for (int step = 0; step < 2; ++step)
			{
				try
				{
					switch (step)
					{
						case 0:
							if (bytes != null)
							{
								bytes.close();
								bytes = null;
							}
							break;
						case 1:
							if (data != null)
							{
								data.close();
								data = null;
							}
					}
				}
				catch (IOException e)
				{
					;
				}
			}

		}

		return result;
	}

	/**
	 * Reads a short count followed by that many big-endian shorts from a resource. Returns null
	 * when the resource or its count cannot be read; if the data ends early, the partly filled
	 * array is returned with the rest left at 0.
	 */
	public static short[] loadShortArray(String path)
	{
		short[] result = null;
		DataInputStream data = null;

		try
		{
			InputStream resource = midlet.getClass().getResourceAsStream(path);
			DataInputStream input = new DataInputStream(resource);
			data = input;
			short count = input.readShort();
			short[] values = new short[count];

			for (int i = 0; i < count; ++i)
			{
				result = values;
				values[i] = input.readShort();
			}

			result = values;
		}
		catch (Exception e)
		{
			;
		}
		finally
		{
			try
			{
				if (data != null)
				{
					data.close();
				}
			}
			catch (Exception e)
			{
				;
			}
		}

		return result;
	}

	/**
	 * Each frame reads keys, then either runs one update of the board or menu, or advances the
	 * loading stack while a load is current, then repaints and tracks fps. It sleeps for the rest
	 * of a 66 ms frame, and a frame that used it all loops again at once. Any Throwable ends the
	 * thread after printing its trace.
	 */
	public final void run()
	{
		while (true)
		{
			int sleepTime;
			try
			{
				do
				{
					// Checked at the start of each frame, so stopThread ends the loop at the next
					// frame.
					if (gameThread == null || !running)
					{
						return;
					}

					long frameStart = System.currentTimeMillis();
					// While paused no update runs, but repaints and timing go on.
					if (!pause)
					{
						KeyStateCanvas.updateKeyState();
						if (!ImageCache.hasCurrent())
						{
							if (!KeyStateCanvas.isKeyPressed(128))
							{
								// digits typed after key 128 form a debug code
								if (cheatCodeEntering
										&& KeyStateCanvas.isKeyPressed(130880))
								{
									// Each digit shifts the code one place: 1, 0, 0, 7 gives 1007,
									// which jumps to level 7 unless already on it.
									cheatCode = cheatCode * 10
											+ KeyStateCanvas.getPressedKeyIndex();
									if (cheatCode >= 1000)
									{
										cheatCodeEntering = false;
										if (cheatCode >= 1001 && cheatCode <= 1030)
										{
											if (state == 2 && gameScreen != null
													&& cheatCode - 1000 != level)
											{
												gameScreen.applyCheat(cheatCode, cheatCode - 1000);
											}
										}
										else
										{
											switch (cheatCode)
											{
												case 2005:
													showFps = !showFps;
													break;
												case 2006:
													showMemory = !showMemory;
													break;
												case 2007:
													System.gc();
													break;
												case 2008:
													// Skipped outside the board or on the last level.
													if (state != 2 || gameScreen == null
															|| level == NUMLEVELS)
													{
														break;
													}

													gameScreen.applyCheat(2008, level + 1);
													break;
												case 2009:
													if (state == 2 && gameScreen != null)
													{
														gameScreen.applyCheat(2009, -1);
													}
													break;
												case 2012:
													if (state == 2 && gameScreen != null)
													{
														gameScreen.applyCheat(2012, 0);
													}
													break;
												case 2013:
													if (state == 2 && gameScreen != null)
													{
														gameScreen.applyCheat(2013, 5);
													}
													break;
												case 2014:
													if (state != 2)
													{
														break;
													}

													// Jumps to the end of the current block of five
													// levels: level 7 gives 10 with chapterStep 2,
													// capped at NUMLEVELS; levels already on a multiple
													// of five, and the last level, are left alone.
													int nextChapter = level / 5 * 5 + 5;
													int chapterStep = level % 5;
													if (nextChapter > NUMLEVELS)
													{
														nextChapter = NUMLEVELS;
													}

													if (gameScreen != null && level != NUMLEVELS
															&& chapterStep != 0)
													{
														gameScreen.applyCheat(2014, nextChapter);
													}
													break;
												case 3000:
													// Empties the stored user name and saves it.
													if (ServerTask.userName != null)
													{
														ServerTask.userName.setLength(0);
													}
													saveRecord((byte) 13);
											}
										}
									}
								}
							}
							else
							{
								cheatCodeEntering = true;
								cheatCode = 0;
							}

							// -1 marks that no overlay has been painted since this update.
							paintedScreen = -1;
							if (!firstFrameDone)
							{
								firstFrameDone = true;
							}

							if (!sizeKnown)
							{
								screenHeight = this.getHeight();
								screenWidth = this.getWidth();
								sizeKnown = true;
							}

							if (state == 2)
							{
								gameScreen.update();
							}
							else
							{
								menuScreen.update();
							}

							// A failed options save is reported once through menuScreen.
							if (saveFailed && !saveFailedShown)
							{
								saveFailedShown = true;
								menuScreen.handleCommand(0, 40, -1);
							}
						}
						else
						{
							loadingScreen.advanceStack();
						}
					}

					// Only the update time counts toward the slow frame check; sleepTime also
					// includes the repaint.
					long updateTime = System.currentTimeMillis() - frameStart;
					if (slowFrames == 0)
					{
						repaint();
						serviceRepaints();
					}

					// fps holds the frame count of the last window longer than one second.
					if (System.currentTimeMillis() - lastFpsTime > 1000L)
					{
						lastFpsTime = System.currentTimeMillis();
						fps = frameCount;
						frameCount = 0;
					}
					else
					{
						frameCount++;
					}

					// Time left in the 66 ms frame; when the work took 66 ms or more this is 0 or
					// less and the do-while starts the next frame without sleeping.
					sleepTime = (int) (66 - (System.currentTimeMillis() - frameStart));
					// after a slow update skip the next repaint once
					if (updateTime > 160 && slowFrames < 1)
					{
						// The slowFrames < 1 test blocks a second skip: after a 200 ms update
						// slowFrames becomes 1, and the next frame, however long, sets it back to
						// 0.
						slowFrames++;
					}
					else
					{
						slowFrames = 0;
					}
				}
				while (sleepTime <= 0);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return;
			}

			try
			{
				Thread.sleep(sleepTime);
			}
			catch (Throwable e)
			{
			}
		}

	}

	/**
	 * Runs one step of a queued load command; true means it is done, false that it needs another
	 * call. Setting updatedScreen to 7 lets drawGameOverlay draw for this step, and key states 1
	 * and 2 turn the tip text back or forward while a tip is open.
	 */
	public final boolean handleCommand(int command)
	{
		updatedScreen = 7;
		if (KeyStateCanvas.isKeyPressed(1) && ImageCache.textId > 0)
		{
			ImageCache.turnPage(-1);
		}
		else if (KeyStateCanvas.isKeyPressed(2) && ImageCache.textId > 0)
		{
			ImageCache.turnPage(1);
		}

		switch (command)
		{
			case 0:
			case 1:
			case 2:
			case 17:
				// Sequence commands finish when ImageCache.loadNext reports them done.
				return ImageCache.loadNext();
			case 3:
				// The language list is read first so a single-language list can set languageIndex;
				// index 0 or an unknown value loads English and resets the index to 0.
				loadRecord(10);
				switch (languageIndex)
				{
					case 1:
						font.loadTexts("/en.utf8");
						break;
					case 2:
						font.loadTexts("/fr.utf8");
						break;
					case 3:
						font.loadTexts("/it.utf8");
						break;
					case 4:
						font.loadTexts("/de.utf8");
						break;
					case 5:
						font.loadTexts("/es.utf8");
						break;
					default:
						font.loadTexts("/en.utf8");
						languageIndex = 0;
				}

				return true;
			case 4:
				loadRecord(8);
				return true;
			case 6:
				if (menuScreen == null)
				{
					// With community enabled the menu is a ChapterSelectScreen, told the chosen
					// language when one is set; otherwise a plain ResponseBuffers. An existing
					// menu is kept.
					boolean created = false;
					if (communityEnabled)
					{
						created = true;
						menuScreen = new ChapterSelectScreen();
						if (languageIndex != 0)
						{
							menuScreen.handleCommand(33, languageIndex, -1);
						}
					}

					if (!created)
					{
						menuScreen = new ResponseBuffers();
						return true;
					}

					return true;
				}

				return true;
			case 7:
				if (gameScreen == null)
				{
					gameScreen = new BoardScreen(false, false);
					return true;
				}

				return true;
			case 10:
			case 12:
			{
				// The sound manager is created on first use with room for every resource name.
				if (sound == null)
				{
					sound = new SoundManager(false);
					sound.allocate(SoundManager.resourceNames.length);
				}

				// For state 1 the queue starts with stepsLeft = 2. The first call loads resource 9 and
				// steps stepsLeft down, so the next call sees stepsLeft != 2, loads resource 11 and
				// finishes.
				if (stepsLeft != 2)
				{
					sound.loadResources(11, 11);
					sound.setLoaded(true);
					return true;
				}

				sound.loadResources(9, 9);
				--stepsLeft;
				break;
			}
			case 16:
				loadRecord(7);
				return true;
			case 22:
				// && binds tighter than ||: in state 2 key 131088 ends the wait, elsewhere key
				// 4096. Until then the break returns false and the prompt stays; in state 6 the
				// press also clears splashDrawn.
				if (state == 2
						&& KeyStateCanvas.isKeyPressed(131088)
						|| state != 2
						&& KeyStateCanvas.isKeyPressed(4096))
				{
					if (state == 6)
					{
						splashDrawn = false;
						return true;
					}

					return true;
				}
				break;
			case 23:
				gameScreen.loadStep(false);
				return true;
			case 24:
				// Loads the image named by ImageCache.pendingImage in one step.
				ImageCache.ensureLoaded(ImageCache.pendingImage);
				return true;
			case 25:
				// Each pass loads the resources for one tile type, counting stepsLeft down from the
				// length queued for command 25. The last index gets the shared resources 10, 11
				// and 17. An index equal to the length gets resource 1, and the rest look up
				// tilesInList.
				if (stepsLeft != tilesInList.length - 1)
				{
					if (stepsLeft != tilesInList.length)
					{
						if (tilesInList[stepsLeft] == 1)
						{
							switch (stepsLeft + 46)
							{
								case 47:
									sound.loadResources(3, 3);
									break;
								case 48:
									sound.loadResources(15, 15);
									break;
								case 49:
								case 52:
								case 60:
									sound.loadResources(5, 5);
									break;
								case 50:
									sound.loadResources(2, 2);
									break;
								case 51:
									sound.loadResources(14, 14);
									break;
								case 55:
									sound.loadResources(13, 13);
									break;
								case 56:
									sound.loadResources(16, 16);
									break;
								case 58:
									sound.loadResources(7, 7);
									break;
								case 59:
									sound.loadResources(8, 8);
									break;
								case 62:
									sound.loadResources(4, 4);
									break;
								case 67:
									sound.loadResources(0, 0);
							}
						}
					}
					else
					{
						sound.loadResources(1, 1);
					}
				}
				else
				{
					sound.loadResources(10, 10);
					sound.loadResources(11, 11);
					sound.loadResources(17, 17);
				}

				// When stepsLeft drops below zero every tile type has been visited, so the list is
				// released and true ends the command. Until then, false keeps the command running
				// one step per call.
				--stepsLeft;
				if (stepsLeft < 0)
				{
					tilesInList = null;
					ImageCache.ensureLoaded(7);
					return true;
				}
				break;
			case 26:
				gameScreen.initGame();
				return true;
			case 27:
				// A nonzero result from saving options sets saveFailed, which run reports once.
				if (saveRecord((byte) 7) != 0)
				{
					saveFailed = true;
					return true;
				}

				return true;
			case 28:
				// The first 10 calls pass true to loadStep and later ones false. A board ready
				// after 3 calls still waits: finished becomes true only when idleFrames reaches
				// 10.
				if (!BoardScreen.boardReady)
				{
					if (idleFrames < 10)
					{
						gameScreen.loadStep(true);
					}
					else
					{
						gameScreen.loadStep(false);
					}
				}

				++idleFrames;
				boolean finished;
				if (BoardScreen.boardReady && idleFrames >= 10)
				{
					finished = true;
				}
				else
				{
					finished = false;
				}

				if (finished)
				{
					idleFrames = 0;
				}

				return finished;
			case 30:
				// Loading free play scores writes the defaults when no record exists.
				loadRecord(9);
				return true;
			default:
				return true;
		}

		// Reached by the first step of command 10 or 12, by command 22 still waiting for its key,
		// and by command 25 before its last pass.
		return false;
	}
}
