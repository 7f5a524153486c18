package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen that MahjongCanvas holds in state 2: the layered tile board, its cursor, the
 * pair matching, the move history, the clock and the in-game dialogs.
 *
 * A tile is free when nothing lies on it in a higher layer and its left or right neighbour in its
 * own layer and row is empty. Equal faces match, and so do any two of 35-38 and any two of 39-42.
 * Faces 1-34 are the plain tiles, 46-71 the special ones with their own sound. A cell holds 0 when
 * empty.
 */
public final class BoardScreen
{
	/**
	 * board, layout, the deal and the history all assume these sizes. Cells number 0 to 4 * 8 * 12
	 * - 1 = 383, which fits the nine bits of a history entry.
	 */
	public static int maxLayers = 4;

	public static int rows = 8;

	public static int columns = 12;

	/** [layer][row][column], 0 = empty, otherwise the face id. */
	public static byte[][][] board;

	public static int layerCount;

	public static boolean boardReady = false;

	/**
	 * One entry per removed tile: (layer * rows + row) * columns + column in the upper nine bits
	 * and the face in the lower seven. A move is two entries. A board holds at most 126 tiles, so
	 * the whole level fits and undoing all of it restarts the level.
	 */
	public static short[] history = new short[127];

	public static int historyCount = 0;

	public static int tileWidth, tileHeight;

	/** Horizontal step between tiles in the help boxes. */
	public static int cellStep;

	/** Height of the tile picture above the text of a help box. */
	public static int rowOffset;

	/** Record 4 copies of totalScore and triesLeft. */
	public static int scoreTotal, savedTries = 5;

	/** Record 5 copies of lastScore and timeLeft. */
	public static int currentScore, currentTime = 570;

	public static int totalScore, lastScore;

	/** Seconds left in story play, seconds used in free play. */
	public static int timeLeft = 570;

	/** Moves of this visit that can still be undone with soft key 96. */
	public static int undoableMoves;

	/** Tries left in the game; one is lost each time the clock runs out. */
	public static int triesLeft = 5;

	/** The command that the entry with text 240 of the message box runs. */
	public static int messageCommand;

	public static boolean paused;

	/** Draws the flag mark on the tiles. */
	public static boolean flagShown;

	public int scrollX, scrollY;

	public int cursorColumn, cursorRow;

	/** Width of one of the eight cells of image 32 (5 hint, 6 selection, 7 cursor frames). */
	public int cellWidth;

	/** The sequence of the last dialog this screen opened, -1 for none. */
	public int dialogSequence = -1;

	public boolean repaintAll, dirty, fullRedraw;

	/** A dialog of ResponseBuffers is up; update and draw go to the menu screen. */
	public boolean selecting;

	/** The board is cleared and the level-complete step is still to come. */
	public boolean pending;

	public boolean leaving;

	/** Keys do not reach the board. */
	public boolean locked;

	/** The next draw only draws the header and footer with their labels. */
	public boolean showLabels;

	/**
	 * Phase 0, set after a win, and LOST both make update return before keys are read.
	 */
	private static final int PLAY = 1, RESUME = 23, WON = 2, LOST = 3;

	private static final int MAXTILES = 126;

	private int phase;

	private int phaseFrames;

	private int tilesLeft;

	/**
	 * selectedLayer -1 means nothing is selected. Row and column are then left over and not read.
	 */
	private int selectedLayer = -1, selectedRow, selectedColumn;

	/**
	 * Flat cell numbers, (layer * rows + row) * columns + column, as in the history.
	 */
	private int hintFirst = -1, hintSecond = -1;

	private int message, nextMessage;

	private int clockMillis;

	private boolean ticking;

	private boolean restored;

	private int heldFrames;

	private final StringBuffer text = new StringBuffer();

	public BoardScreen(boolean flag, boolean labels)
	{
		flagShown = flag;
		showLabels = labels;
		// board is static, so a new screen replaces the board of any earlier one.
		board = new byte[maxLayers][rows][columns];
	}

	private static boolean matches(int a, int b)
	{
		// && binds tighter than ||: equal faces, or both in 35-38, or both in 39-42. 36 and 38
		// match; 38 and 39 do not.
		return a == b || a >= 35 && a <= 38 && b >= 35 && b <= 38 || a >= 39 && a <= 42
				&& b >= 39 && b <= 42;
	}

	private static boolean isFree(int layer, int row, int column)
	{
		for (int above = layer + 1; above < maxLayers; ++above)
		{
			if (board[above][row][column] != 0)
			{
				return false;
			}
		}

		// The edge tests come first, so the neighbour indexes stay in range. An edge column counts
		// as open on that side.
		return column == 0 || column == columns - 1 || board[layer][row][column - 1] == 0
				|| board[layer][row][column + 1] == 0;
	}

	private static int topLayer(int row, int column)
	{
		for (int layer = maxLayers - 1; layer >= 0; --layer)
		{
			if (board[layer][row][column] != 0)
			{
				return layer;
			}
		}

		return -1;
	}

	private static int random(int n)
	{
		// Masking the sign bit keeps % in 0 to n - 1. Math.abs would leave Integer.MIN_VALUE
		// negative.
		return (MahjongCanvas.random.nextInt() & 2147483647) % n;
	}

	/**
	 * The layout of a level: shape (level - 1) % 5 on the bottom layer, one more layer every two
	 * blocks of five, each upper layer only on cells whose four neighbours are below it.
	 */
	private static boolean[][][] layout(int level)
	{
		boolean[][][] mask = new boolean[maxLayers][rows][columns];
		// Levels 1-5 give one layer, 6-15 two, 16-25 three, 26-35 four.
		int layers = 1 + ((level - 1) / 5 + 1) / 2;
		int count = 0;
		int r;
		int c;
		for (r = 0; r < rows; ++r)
		{
			for (c = 0; c < columns; ++c)
			{
				// Distance from the middle pair of rows: rows 3 and 4 give 0, rows 0 and 7 give 3.
				// Shape 2 narrows by d on each side, so row 0 keeps columns 4 to 7.
				int d = r < 4 ? 3 - r : r - 4;
				switch ((level - 1) % 5)
				{
					case 0:
						mask[0][r][c] = r >= 1 && r <= 6 && c >= 1 && c <= 10;
						break;
					case 1:
						mask[0][r][c] = c >= 4 && c <= 7 || r >= 2 && r <= 5;
						break;
					case 2:
						mask[0][r][c] = c >= d + 1 && c <= 10 - d;
						break;
					case 3:
						mask[0][r][c] = r >= 1 && r <= 6 && c != 5 && c != 6;
						break;
					default:
						mask[0][r][c] = r >= 1 && r <= 6 && c >= 1 && c <= 10
								&& (r <= 2 || r >= 5 || c <= 3 || c >= 8);
				}
				if (mask[0][r][c])
				{
					++count;
				}
			}
		}

		for (int layer = 1; layer < layers; ++layer)
		{
			// Upper layers skip the border, so r ± 1 and c ± 1 stay in range.
			for (r = 1; r < rows - 1; ++r)
			{
				for (c = 1; c < columns - 1; ++c)
				{
					mask[layer][r][c] = mask[layer - 1][r][c] && mask[layer - 1][r - 1][c]
							&& mask[layer - 1][r + 1][c] && mask[layer - 1][r][c - 1]
							&& mask[layer - 1][r][c + 1];
					if (mask[layer][r][c])
					{
						++count;
					}
				}
			}
		}

		// Cells come off the top of the highest layer until the count is even and at most
		// MAXTILES; nothing lies on them.
		for (int layer = layers - 1; layer >= 0; --layer)
		{
			for (r = rows - 1; r >= 0; --r)
			{
				for (c = columns - 1; c >= 0; --c)
				{
					// Trimming runs from the top, last row and column first, and takes only
					// uncovered cells, so no tile is left without support. The layer test comes
					// first so that the top layer is never read past.
					if (mask[layer][r][c] && (count > MAXTILES || (count & 1) != 0)
							&& (layer == maxLayers - 1 || !mask[layer + 1][r][c]))
					{
						mask[layer][r][c] = false;
						--count;
					}
				}
			}
		}

		return mask;
	}

	/**
	 * A cell can be filled when the cell below is filled and it starts or extends the filled run
	 * of layout cells in its row, so it always has an open side.
	 */
	private static boolean canPlace(boolean[][][] mask, int layer, int row, int column)
	{
		// Refused if outside the layout, already filled, or, above layer 0, if nothing lies under
		// it yet.
		if (!mask[layer][row][column] || board[layer][row][column] != 0
				|| layer > 0 && board[layer - 1][row][column] == 0)
		{
			return false;
		}

		// A cell next to a filled one extends its run at that end.
		if (column > 0 && board[layer][row][column - 1] != 0 || column < columns - 1
				&& board[layer][row][column + 1] != 0)
		{
			return true;
		}

		// Otherwise a cell may only seed a run that is still entirely empty. Each run then holds
		// one segment that grows outward, and its end tiles are always open.
		int c = column;
		while (c > 0 && mask[layer][row][c - 1])
		{
			--c;
		}

		for (; c < columns && mask[layer][row][c]; ++c)
		{
			if (board[layer][row][c] != 0)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Deals the level so that it can be cleared: pairs are placed in the reverse of an order of
	 * removal, each pair only where both of its tiles are free at that point. Returns false when
	 * this try got stuck; the board is then dealt again.
	 */
	private static boolean deal()
	{
		boolean[][][] mask = layout(MahjongCanvas.level);
		int cells = maxLayers * rows * columns;
		int[] order = new int[MAXTILES];
		int[] candidates = new int[cells];
		int placed = 0;
		int layer;
		int row;
		int column;
		clearBoard();
		while (true)
		{
			int first = -1;
			int found = 0;
			for (int pos = 0; pos < cells; ++pos)
			{
				layer = pos / (rows * columns);
				row = pos / columns % rows;
				column = pos % columns;
				if (canPlace(mask, layer, row, column))
				{
					candidates[found++] = pos;
				}
			}

			if (found == 0)
			{
				break;
			}

			// Up to 2 * found tries for a first tile. Candidates are drawn at random and may
			// repeat.
			for (int tries = 0; tries < 2 * found && first < 0; ++tries)
			{
				int pos = candidates[random(found)];
				// Marked 1 for now so that canPlace and isFree see it while its partner is sought.
				// Faces are chosen once the whole order is known.
				board[pos / (rows * columns)][pos / columns % rows][pos % columns] = 1;
				int second = -1;
				// The search starts at a random cell and wraps, so every cell is tried once.
				int start = random(cells);
				for (int i = 0; i < cells && second < 0; ++i)
				{
					int other = (start + i) % cells;
					layer = other / (rows * columns);
					row = other / columns % rows;
					column = other % columns;
					if (canPlace(mask, layer, row, column))
					{
						board[layer][row][column] = 1;
						// Pairs are placed in reverse play order. The pair placed now is removed
						// before every pair placed earlier, so both tiles must be free with both
						// present.
						if (isFree(layer, row, column)
								&& isFree(pos / (rows * columns), pos / columns % rows, pos
										% columns))
						{
							second = other;
						}
						else
						{
							// Not a usable partner, so the cell is emptied again.
							board[layer][row][column] = 0;
						}
					}
				}

				if (second < 0)
				{
					// No partner anywhere, so this first tile is taken back.
					board[pos / (rows * columns)][pos / columns % rows][pos % columns] = 0;
				}
				else
				{
					first = pos;
					order[placed++] = first;
					order[placed++] = second;
				}
			}

			// No first tile found a partner. This try fails, and the next one starts from
			// clearBoard.
			if (first < 0)
			{
				return false;
			}
		}

		// Faces per pair: specials from the second block on, the group of 39-42 from level 2 and
		// that of 35-38 from level 3, the rest plain faces, each at most twice.
		int[] used = new int[35];
		// Special pairs: none in levels 1-5, two in 6-10, four in 11-15. They take the order slots
		// from 4 on.
		int specials = (MahjongCanvas.level - 1) / 5 * 2;
		for (int pair = 0; pair < placed; pair += 2)
		{
			int a;
			int b;
			if (pair == 0 && MahjongCanvas.level >= 2)
			{
				// The two faces are drawn separately and may differ, since matches pairs any two
				// of the group.
				a = 39 + random(4);
				b = 39 + random(4);
			}
			else if (pair == 2 && MahjongCanvas.level >= 3)
			{
				a = 35 + random(4);
				b = 35 + random(4);
			}
			else if (pair < 4 + 2 * specials && pair >= 4)
			{
				// A special pair shares one face, 46 to 71.
				a = b = 46 + random(26);
			}
			else
			{
				// Each plain face is used at most twice, 68 pairs. A board holds at most 126
				// tiles, 63 pairs, so this loop always ends.
				do
				{
					a = 1 + random(34);
				}
				while (used[a] >= 2);
				++used[a];
				b = a;
			}

			board[order[pair] / (rows * columns)][order[pair] / columns % rows][order[pair]
					% columns] = (byte) a;
			board[order[pair + 1] / (rows * columns)][order[pair + 1] / columns % rows][order[pair + 1]
					% columns] = (byte) b;
		}

		// The same layer formula as layout.
		layerCount = 1 + ((MahjongCanvas.level - 1) / 5 + 1) / 2;
		// A fresh deal has no moves to undo.
		historyCount = 0;
		return true;
	}

	private static void clearBoard()
	{
		for (int layer = 0; layer < maxLayers; ++layer)
		{
			for (int row = 0; row < rows; ++row)
			{
				for (int column = 0; column < columns; ++column)
				{
					board[layer][row][column] = 0;
				}
			}
		}
	}

	private static int countTiles()
	{
		int count = 0;
		for (int layer = 0; layer < maxLayers; ++layer)
		{
			for (int row = 0; row < rows; ++row)
			{
				for (int column = 0; column < columns; ++column)
				{
					if (board[layer][row][column] != 0)
					{
						++count;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Builds the board of MahjongCanvas.level and sets boardReady. With step set it makes one
	 * try of the deal (load command 28 calls it for ten frames); without, it deals until done, or
	 * restores the board of record 5 when a saved story game is continued.
	 */
	public void loadStep(boolean step)
	{
		if (step)
		{
			if (!boardReady)
			{
				// After a stuck try boardReady stays false, so the next frame tries again.
				boardReady = deal();
				restored = false;
			}
			return;
		}

		restored = false;
		if (MahjongCanvas.pendingResume && !MahjongCanvas.freePlay)
		{
			clearBoard();
			historyCount = 0;
			MahjongCanvas.loadRecord(5);
			// An empty board means no level in progress was saved.
			restored = countTiles() > 0;
		}

		if (restored)
		{
			layerCount = maxLayers;
			totalScore = scoreTotal;
			triesLeft = savedTries;
		}
		else
		{
			// Deals until one try completes.
			while (!deal())
			{
			}
			// Centre cell: column 6, row 4.
			cursorColumn = columns >> 1;
			cursorRow = rows >> 1;
		}

		boardReady = true;
	}

	/** Starts the level on the board that loadStep built (load command 26). */
	public void initGame()
	{
		if (restored)
		{
			lastScore = currentScore;
			timeLeft = currentTime;
		}
		else
		{
			lastScore = 0;
			// Story play counts down from 570 seconds (9:30). Free play counts up from 0.
			timeLeft = MahjongCanvas.freePlay ? 0 : 570;
			cursorColumn = columns >> 1;
			cursorRow = rows >> 1;
		}

		restored = false;
		tilesLeft = countTiles();
		undoableMoves = 0;
		messageCommand = 0;
		MahjongCanvas.hintsOn = false;
		MahjongCanvas.pendingResume = false;
		MahjongCanvas.boardSaved = true;
		selectedLayer = -1;
		hintFirst = -1;
		selecting = false;
		pending = false;
		locked = false;
		paused = false;
		dialogSequence = -1;
		nextMessage = 0;
		// The level messages show only when the level starts with no moves made, so a restored
		// game with moves skips them.
		if (!MahjongCanvas.freePlay && historyCount == 0)
		{
			switch (MahjongCanvas.level)
			{
				case 1:
					nextMessage = 119;
					break;
				case 2:
					nextMessage = 117;
					break;
				case 6:
					nextMessage = 107;
			}
		}

		setPhase(PLAY);
	}

	/** Back to the board after the canvas was hidden. */
	public void resumeGame()
	{
		ticking = false;
		repaintAll = true;
	}

	public void setPhase(int newPhase)
	{
		phase = newPhase;
		phaseFrames = 0;
		ticking = false;
		dirty = true;
	}

	/**
	 * With false the selection is dropped and, unless the player is leaving through sequence 35,
	 * the level starts again from its deal: every move is undone.
	 */
	public void dropSelection(boolean keep)
	{
		selectedLayer = -1;
		hintFirst = -1;
		if (!keep && !leaving)
		{
			// Undoing every move puts back each removed tile, so the dealt board returns without a
			// new deal.
			while (historyCount > 0)
			{
				undo();
			}

			lastScore = 0;
			currentScore = 0;
			timeLeft = MahjongCanvas.freePlay ? 0 : 570;
			currentTime = timeLeft;
			undoableMoves = 0;
			selecting = false;
			locked = false;
			pending = false;
			dialogSequence = -1;
			fullRedraw = true;
			setPhase(PLAY);
		}
	}

	/** The text of the message box that is up (scene 52). */
	public int currentMessage()
	{
		return message;
	}

	/** Codes # and four digits in the game: see MahjongCanvas.run. */
	public void applyCheat(int code, int arg)
	{
		if (selecting)
		{
			return;
		}

		switch (code)
		{
			case 2009:
				// clears the board, so the level is complete
				clearBoard();
				tilesLeft = 0;
				win();
				break;
			case 2012:
				timeLeft = arg;
				break;
			case 2013:
				triesLeft = arg;
				break;
			default:
				// 1001-1030, 2008 and 2014 go to level arg with a new deal
				MahjongCanvas.level = arg;
				MahjongCanvas.chapter = (arg - 1) / 5 + 1;
				lastScore = 0;
				undoableMoves = 0;
				MahjongCanvas.hintsOn = false;
				// Queues a new level: 28 deals in ten one-try frames, and 26 starts it (see
				// loadStep and initGame).
				ImageCache.pushId(29, 1);
				ImageCache.pushId(28, 10);
				ImageCache.pushId(26, 1);
		}

		dirty = true;
	}

	/** Opens a dialog through a command of the menu screen; sequence is the one it shows. */
	private void showDialog(int command, int value, int sequence)
	{
		selecting = true;
		dialogSequence = sequence;
		ticking = false;
		MahjongCanvas.menuScreen.handleCommand(command, value, -1);
	}

	private static void playSound(int id)
	{
		if (MahjongCanvas.soundEnabled && MahjongCanvas.sound != null)
		{
			MahjongCanvas.sound.playOnce(id);
		}
	}

	/** The sound of a face, as load command 25 loads them. */
	private static int soundOf(int face)
	{
		switch (face)
		{
			case 47:
				return 3;
			case 48:
				return 15;
			case 49:
			case 52:
			case 60:
				return 5;
			case 50:
				return 2;
			case 51:
				return 14;
			case 55:
				return 13;
			case 56:
				return 16;
			case 58:
				return 7;
			case 59:
				return 8;
			case 62:
				return 4;
			case 67:
				return 0;
			default:
				return 1;
		}
	}

	private void remove(int layer, int row, int column)
	{
		// Layer 1, row 2, column 3 is cell (1 * 8 + 2) * 12 + 3 = 123, and 123 << 7 = 15744, with
		// the face in the low bits.
		history[historyCount++] = (short) (((layer * rows + row) * columns + column) << 7 | board[layer][row][column]);
		board[layer][row][column] = 0;
		--tilesLeft;
	}

	/** Puts the last removed pair back. */
	private void undo()
	{
		for (int i = 0; i < 2; ++i)
		{
			// & 65535 undoes the sign extension: cell 300 << 7 is 38400, which a short stores as a
			// negative number.
			int entry = history[--historyCount] & 65535;
			int pos = entry >> 7;
			board[pos / (rows * columns)][pos / columns % rows][pos % columns] = (byte) (entry & 127);
			++tilesLeft;
		}

		// An undo takes back the move's 10 points, never going below 0.
		lastScore -= 10;
		if (lastScore < 0)
		{
			lastScore = 0;
		}
	}

	/**
	 * Looks for a free matching pair; with show set, it is remembered as the hint. Returns false
	 * when there is none.
	 */
	private boolean findPair(boolean show)
	{
		int cells = maxLayers * rows * columns;
		// b starts after a, so each pair is tested once and a tile never pairs with itself.
		for (int a = 0; a < cells; ++a)
		{
			int la = a / (rows * columns);
			int ra = a / columns % rows;
			int ca = a % columns;
			if (board[la][ra][ca] != 0 && isFree(la, ra, ca))
			{
				for (int b = a + 1; b < cells; ++b)
				{
					int lb = b / (rows * columns);
					int rb = b / columns % rows;
					int cb = b % columns;
					if (board[lb][rb][cb] != 0 && matches(board[la][ra][ca], board[lb][rb][cb])
							&& isFree(lb, rb, cb))
					{
						if (show)
						{
							hintFirst = a;
							hintSecond = b;
						}
						return true;
					}
				}
			}
		}

		return false;
	}

	private void win()
	{
		pending = true;
		locked = true;
		selectedLayer = -1;
		hintFirst = -1;
		playSound(10);
		setPhase(WON);
	}

	/** Fire on the cursor cell: select, deselect, remove a pair, or refuse. */
	private void select()
	{
		int layer = topLayer(cursorRow, cursorColumn);
		if (layer < 0)
		{
			return;
		}

		if (!isFree(layer, cursorRow, cursorColumn))
		{
			playSound(17);
			return;
		}

		MahjongCanvas.hintsOn = false;
		hintFirst = -1;
		if (selectedLayer < 0)
		{
			selectedLayer = layer;
			selectedRow = cursorRow;
			selectedColumn = cursorColumn;
			playSound(11);
		}
		else if (selectedLayer == layer && selectedRow == cursorRow
				&& selectedColumn == cursorColumn)
		{
			// Fire on the selected tile again deselects it.
			selectedLayer = -1;
		}
		else if (matches(board[selectedLayer][selectedRow][selectedColumn],
				board[layer][cursorRow][cursorColumn]))
		{
			// The sound is that of the second tile's face.
			playSound(soundOf(board[layer][cursorRow][cursorColumn]));
			remove(selectedLayer, selectedRow, selectedColumn);
			remove(layer, cursorRow, cursorColumn);
			selectedLayer = -1;
			lastScore += 10;
			++undoableMoves;
			// Tested before findPair, since an empty board has no pair and wins instead.
			if (tilesLeft == 0)
			{
				win();
			}
			else if (!findPair(false))
			{
				// No free pair is left. The next frame shows text 240, whose entry runs command
				// 50.
				messageCommand = 50;
				nextMessage = 240;
			}
		}
		else
		{
			playSound(17);
		}
	}

	/** Keeps the cursor cell inside the board area by scrolling. */
	private void scrollToCursor()
	{
		int top = ImageCache.images[25] != null ? ImageCache.images[25].getHeight() : 0;
		int bottom = ImageCache.images[23] != null ? ImageCache.images[23].getHeight() : 0;
		int viewHeight = MahjongCanvas.screenHeight - top - bottom;
		int x = cursorColumn * tileWidth;
		int y = cursorRow * tileHeight;
		// A board that fits with half a tile spare on each side does not scroll. Otherwise one
		// tile beyond the cursor stays in view.
		if (columns * tileWidth + tileWidth <= MahjongCanvas.screenWidth)
		{
			scrollX = 0;
		}
		else if (x < scrollX)
		{
			scrollX = x;
		}
		else if (x + 2 * tileWidth > scrollX + MahjongCanvas.screenWidth)
		{
			scrollX = x + 2 * tileWidth - MahjongCanvas.screenWidth;
		}

		if (rows * tileHeight + tileHeight <= viewHeight)
		{
			scrollY = 0;
		}
		else if (y < scrollY)
		{
			scrollY = y;
		}
		else if (y + 2 * tileHeight > scrollY + viewHeight)
		{
			scrollY = y + 2 * tileHeight - viewHeight;
		}
	}

	public void update()
	{
		if (selecting)
		{
			MahjongCanvas.menuScreen.update();
			return;
		}

		MahjongCanvas.updatedScreen = 2;
		paused = false;
		// Image 5 is 17 tiles side by side. The size is taken once, as soon as the image is
		// loaded.
		if (tileWidth <= 0 && ImageCache.images[5] != null)
		{
			tileWidth = ImageCache.images[5].getWidth() / 17;
			tileHeight = ImageCache.images[5].getHeight();
		}

		cellStep = tileWidth;
		rowOffset = tileHeight;
		scrollToCursor();
		if (ImageCache.images[32] != null)
		{
			cellWidth = ImageCache.images[32].getWidth() >> 3;
		}

		// A continued game is running now.
		MahjongCanvas.pendingResume = false;
		// Copied every frame, so records 4 and 5 always copy the current values.
		scoreTotal = totalScore;
		savedTries = triesLeft;
		currentScore = lastScore;
		// After a loss currentTime keeps the full 570 set when time ran out, so a saved board
		// starts with a full clock.
		if (phase != LOST)
		{
			currentTime = timeLeft;
		}

		switch (phase)
		{
			case RESUME:
				phase = PLAY;
				// fall through
			case PLAY:
				break;
			case WON:
				if (++phaseFrames >= 15)
				{
					// Phase 0 has no case, so later updates return at default.
					phase = 0;
					if (!MahjongCanvas.freePlay)
					{
						// In story play the seconds left are added as a bonus.
						lastScore += timeLeft;
					}

					// an empty board in record 5, so Continue deals the next level
					pending = false;
					// A nonzero result means the save failed.
					if (!MahjongCanvas.freePlay && !MahjongCanvas.demoMode
							&& MahjongCanvas.saveRecord((byte) 5) != 0)
					{
						MahjongCanvas.saveFailed = true;
					}

					MahjongCanvas.boardSaved = false;
					scoreTotal = totalScore + lastScore;
					MahjongCanvas.menuScreen.handleCommand(54, -1, -1);
				}
				return;
			default:
				return;
		}

		// Soft keys are set only when they change, and each change forces a redraw.
		if (KeyStateCanvas.getSoftKeyAction(0) != 25)
		{
			KeyStateCanvas.setSoftKeyAction(25, 0);
			dirty = true;
		}

		// 96 only while a move can be undone. -1 leaves the key empty.
		int right = undoableMoves > 0 ? 96 : -1;
		if (KeyStateCanvas.getSoftKeyAction(1) != right)
		{
			KeyStateCanvas.setSoftKeyAction(right, 1);
			dirty = true;
		}

		if (nextMessage > 0)
		{
			// the message box, sequence 36 (scene 52)
			message = nextMessage;
			nextMessage = 0;
			showDialog(0, 36, 36);
			return;
		}

		// the clock
		long now = System.currentTimeMillis();
		// setPhase and showDialog clear ticking, so time spent in a dialog is not charged. The
		// part-second is dropped then.
		if (ticking)
		{
			clockMillis += (int) (now - MahjongCanvas.menuScreen.lastTick);
		}
		else
		{
			ticking = true;
			clockMillis = 0;
		}

		MahjongCanvas.menuScreen.lastTick = now;
		// Only whole seconds count. The rest carries over to the next frame.
		while (clockMillis >= 1000)
		{
			clockMillis -= 1000;
			dirty = true;
			if (MahjongCanvas.freePlay)
			{
				++timeLeft;
			}
			else if (timeLeft > 0)
			{
				// Never goes below 0.
				--timeLeft;
			}
		}

		if (!MahjongCanvas.freePlay && timeLeft <= 0)
		{
			// Out of time: one try less. A quit from sequence 33 saves the board with a full
			// clock.
			locked = true;
			selectedLayer = -1;
			--triesLeft;
			savedTries = triesLeft;
			currentTime = 570;
			setPhase(LOST);
			if (triesLeft > 0)
			{
				showDialog(41, -1, 33);
			}
			else
			{
				// No tries left, so no board in progress is kept.
				MahjongCanvas.boardSaved = false;
				MahjongCanvas.menuScreen.handleCommand(58, 2, 0);
			}
			return;
		}

		if (locked)
		{
			return;
		}

		if (KeyStateCanvas.isKeyPressed(131072))
		{
			MahjongCanvas.hintsOn = false;
			hintFirst = -1;
			showDialog(44, -1, 34);
			return;
		}

		if (KeyStateCanvas.isKeyPressed(262144) && undoableMoves > 0)
		{
			undo();
			--undoableMoves;
			selectedLayer = -1;
			hintFirst = -1;
			dirty = true;
		}

		if (KeyStateCanvas.isKeyPressed(16))
		{
			select();
			dirty = true;
		}
		else if (KeyStateCanvas.isKeyPressed(32))
		{
			MahjongCanvas.hintsOn = findPair(true);
			dirty = true;
		}

		// Directions move on a press, and every third frame after the sixth while held.
		if (KeyStateCanvas.isKeyHeld(15))
		{
			// Counts the frames a direction is held.
			++heldFrames;
		}
		else
		{
			heldFrames = 0;
		}

		// Held past six frames, the cursor moves on frames 9, 12, 15 and so on. Up wins over down,
		// then left, then right.
		if (KeyStateCanvas.isKeyPressed(15) || heldFrames > 6 && heldFrames % 3 == 0)
		{
			if (KeyStateCanvas.isKeyHeld(1) || KeyStateCanvas.isKeyPressed(1))
			{
				// Cursor moves wrap around the board edges.
				cursorRow = (cursorRow + rows - 1) % rows;
			}
			else if (KeyStateCanvas.isKeyHeld(2) || KeyStateCanvas.isKeyPressed(2))
			{
				cursorRow = (cursorRow + 1) % rows;
			}
			else if (KeyStateCanvas.isKeyHeld(4) || KeyStateCanvas.isKeyPressed(4))
			{
				cursorColumn = (cursorColumn + columns - 1) % columns;
			}
			else if (KeyStateCanvas.isKeyHeld(8) || KeyStateCanvas.isKeyPressed(8))
			{
				cursorColumn = (cursorColumn + 1) % columns;
			}

			dirty = true;
		}
	}

	/**
	 * One tile at (x, y): with body set the tile of image 5 (cell 0) under the face; the face is
	 * cell (id % 17, id / 17) of image 6; flagShown adds the mark of image 5, cell 1.
	 */
	public void drawTile(Graphics g, int x, int y, int tileId, boolean body)
	{
		Image tiles = ImageCache.images[5];
		Image faces = ImageCache.images[6];
		if (tiles == null || faces == null || tileWidth <= 0)
		{
			return;
		}

		if (body)
		{
			ImageCache.drawClipped(g, tiles, x, y, tileWidth, tileHeight, 0, 0);
		}

		// Face 20 is column 3, row 1 of image 6.
		ImageCache.drawClipped(g, faces, x, y, tileWidth, tileHeight, tileId % 17 * tileWidth,
				tileId / 17 * tileHeight);
		if (flagShown)
		{
			ImageCache.drawClipped(g, tiles, x, y, tileWidth, tileHeight, tileWidth, 0);
		}
	}

	/** The header and footer with the score, the clock and the stage name. */
	private void drawLabels(Graphics g)
	{
		int width = MahjongCanvas.screenWidth;
		int height = MahjongCanvas.screenHeight;
		g.setClip(0, 0, width, height);
		Image header = ImageCache.images[25];
		Image footer = ImageCache.images[23];
		if (header == null || footer == null)
		{
			return;
		}

		for (int x = 0; x < width; x += header.getWidth())
		{
			g.drawImage(header, x, 0, Graphics.TOP | Graphics.LEFT);
		}

		for (int x = 0; x < width; x += footer.getWidth())
		{
			g.drawImage(footer, x, height - footer.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		BitmapFont font = MahjongCanvas.font;
		text.setLength(0);
		text.append(totalScore + lastScore);
		font.drawText(g, 2, 0, text);
		text.setLength(0);
		// m:ss, so 65 seconds shows 1:05.
		text.append(timeLeft / 60).append(timeLeft % 60 < 10 ? ":0" : ":").append(timeLeft % 60);
		font.drawText(g, width - font.measureWidth(text) - 2, 0, text);
		// Texts 195 to 224 name levels 1 to 30. Other levels show no name.
		int stageText = 195 + MahjongCanvas.level - 1;
		if (stageText >= 195 && stageText < 225)
		{
			// >> binds looser than -, so x is (width - text width) / 2.
			font.drawText(g, width - font.textWidth(stageText) >> 1, height - font.lineHeight,
					stageText);
		}
	}

	public void draw(Graphics g)
	{
		if (showLabels)
		{
			// Labels are drawn once, and the board is drawn on a later frame.
			showLabels = false;
			drawLabels(g);
			return;
		}

		if (selecting)
		{
			MahjongCanvas.menuScreen.paint(g);
			return;
		}

		// Nothing is drawn until something changes.
		if (!repaintAll && !dirty && !fullRedraw)
		{
			return;
		}

		MahjongCanvas.paintedScreen = 2;
		repaintAll = false;
		dirty = false;
		fullRedraw = false;
		int width = MahjongCanvas.screenWidth;
		int height = MahjongCanvas.screenHeight;
		MahjongCanvas.drawBackground(g, 0, 0, width, height);
		if (tileWidth <= 0)
		{
			return;
		}

		int top = ImageCache.images[25] != null ? ImageCache.images[25].getHeight() : 0;
		int bottom = ImageCache.images[23] != null ? ImageCache.images[23].getHeight() : 0;
		int viewHeight = height - top - bottom;
		// Each layer is drawn an eighth of a tile further up and left, so the stack shows.
		int shift = tileWidth >> 3;
		int boardWidth = columns * tileWidth + tileWidth;
		int boardHeight = rows * tileHeight + tileHeight;
		// Centred when the board fits, otherwise scrolled, with half a tile of margin.
		int originX = (boardWidth <= width ? width - boardWidth >> 1 : -scrollX) + (tileWidth >> 1);
		int originY = top + (boardHeight <= viewHeight ? viewHeight - boardHeight >> 1 : -scrollY)
				+ (tileHeight >> 1);
		Image frames = ImageCache.images[32];
		g.setClip(0, top, width, viewHeight);
		// Bottom layer first, so upper tiles cover lower ones.
		for (int layer = 0; layer < maxLayers; ++layer)
		{
			for (int row = 0; row < rows; ++row)
			{
				for (int column = 0; column < columns; ++column)
				{
					int face = board[layer][row][column];
					if (face != 0)
					{
						int x = originX + column * tileWidth - layer * shift;
						int y = originY + row * tileHeight - layer * shift;
						drawTile(g, x, y, face, true);
						int pos = (layer * rows + row) * columns + column;
						int frame = -1;
						if (layer == selectedLayer && row == selectedRow
								&& column == selectedColumn)
						{
							frame = 6;
						}
						else if (MahjongCanvas.hintsOn && (pos == hintFirst || pos == hintSecond))
						{
							frame = 5;
						}

						if (frame >= 0 && frames != null)
						{
							// The frame is 2 pixels larger than the tile on each side.
							ImageCache.drawClipped(g, frames, x - 2, y - 2, cellWidth,
									tileHeight + 4, frame * cellWidth, 0);
						}
					}
				}
			}
		}

		if (frames != null)
		{
			int layer = topLayer(cursorRow, cursorColumn);
			if (layer < 0)
			{
				// On an empty cell the cursor is drawn at layer 0.
				layer = 0;
			}

			ImageCache.drawClipped(g, frames, originX + cursorColumn * tileWidth - layer * shift
					- 2, originY + cursorRow * tileHeight - layer * shift - 2, cellWidth,
					tileHeight + 4, 7 * cellWidth, 0);
		}

		drawLabels(g);
	}
}
