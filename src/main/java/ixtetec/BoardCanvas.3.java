package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Board canvas with 64 cells, where index = row * 8 + column. In cellTypes, -1 marks a position
 * with no cell and -2 an emptied cell.
 */
public final class BoardCanvas extends GameCanvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    private int selectedButtons;
    public char[][] messages;
    private short[] animStates;
    private SpriteSheet currentScreen;
    private Object cardUpperX;
    public Player[] players;
    public boolean paused2;
    public int lastKey;
    private SpriteSheet arrowSprite;
    private int[] boardBounds;
    private int frameCounter;
    private boolean paused;
    private volatile int keyState;
    private Object cardLowerX;
    private int lastMenuPanel;
    private StringBuffer textBuffer;
    private boolean paused3;
    private long lastFrameTime;
    private AudioManager audio;
    private char[] hintText;
    private int[] levelNumbers;
    private int cursorRow;
    private byte[] cellFlags;
    private byte[] cellFlags2;
    private byte[] columnCounts;
    private int clearedCellCount;
    private int matchCount;
    private byte[] cellTypes;
    private int cellStepX;      // stride between adjacent cells in a row
    private int cellStepY;      // stride between adjacent cells in a column
    private int boardX;
    private int boardY;
    private int score2;
    private int cellHeight;
    private int movesLeft;
    private boolean dirty2;
    private int animTimer;
    private int mscleft;
    private int selJew;
    private int indexB;
    private int fromY;
    private int cellCountA;
    private int cellCountB;
    private int indexA;
    private int fromX;
    private int toX;
    private int toY;
    private boolean[] cellLocked;
    private byte[] cellMarks;
    private Animation animator;
    private int boardOffset;
    private int buttonWidth2;
    private int state2;
    private int nextState;
    private int bonusPoints;
    private int[] delays;
    private int[] dropYs;
    private int[] pieceColumn;
    private int[] limits;
    private int[] dropIds;
    private int pieceTotal;
    private boolean hasFalling;
    private int originX;
    private int originY;
    private boolean dirty3;
    private int prevCursor;
    private boolean boardChanged;
    private boolean dragging;
    private int state;
    private char[][] fontChars;
    private SpriteSheet smallFont;
    private int comboLevel;
    private int comboTimer;
    private boolean canUndo;
    private int levelNumber;
    private int baseScore;
    private Random random;
    private boolean[] achievements;
    private boolean[] earnedAchievements;
    public int levelIndex;
    public int level;
    private boolean finished;
    private int cardRowA;
    public boolean gameOver;
    public boolean gameOver3;
    private int[] fieldValues;
    private boolean[] completedLevels;
    private int currentLevel2;
    private char[][] buttonLabels;
    public Object colors;
    public Object cmdBack;
    public Object cacheW;
    public Object activeTarget;
    public Object backButton;
    public Object anchor;
    public Object cmdMenu;
    public Object cmdSelect;
    public Object cmdNext;
    public Object cmdSkip;
    public Object cmdExit;
    private boolean[] savedFlags;

    /**
     * Panel ids with no case return currentScreen unchanged.
     */
    private SpriteSheet buildPanel(int panel) {
        SpriteSheet result = currentScreen;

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
                result = createMenuPanel(panel, 47);
                break;

            case 44:
                createScreen(44, -2, stringAt(16, buttonLabels, 0), -2, -3, cacheW, cmdBack);
                addScreenItem(44, 0, stringAt(11, buttonLabels, 0), null, -1);
                // The item at position 1 is left out when state is 8.
                if (state != 8) {
                    addScreenItem(44, 1, stringAt(12, buttonLabels, 0), null, 45);
                }
                addScreenItem(44, 2, paused2 ? stringAt(47, buttonLabels, 0) : stringAt(48, buttonLabels, 0), null, -1);
                addScreenItem(44, 3, stringAt(43, buttonLabels, 0), null, 47);
                addScreenItem(44, 4, stringAt(15, buttonLabels, 0), null, 46);
                result = buildScreen();
                break;

            case 45:
                createScreen(45, -3, null, -1, 44, activeTarget, backButton);
                addScreenItem(45, 0, stringAt(182, fontChars, 3), null, -1);
                result = buildScreen();
                break;

            case 46:
                int labelId = boardChanged ? 14 : 13;
                createScreen(46, -3, null, -1, 44, activeTarget, backButton);
                addScreenItem(46, 0, stringAt(labelId, buttonLabels, 0), null, -1);
                result = buildScreen();
                break;

            case 47:
                result = createMenuPanel(panel, 44);
                break;
        }

        return result;
    }

    private void resetGame() {
        resetScreen();
    }

    private void handleAction(SpriteSheet sprite, int action) {
        int kind = sprite.getSelectedId();

        switch (action) {
            case 44:
                if (kind == 0) {
                    popUndo();
                } else if (kind == 2) {
                    setSoundEnabled(!paused2);
                    saveSettings(-1);
                    // The sound plays only when paused2 is true after the toggle.
                    if (paused2) {
                        playSound(0, 0);
                    }
                    // Screen 44 is rebuilt so the sound label shows the new setting. The saved
                    // focus index keeps the highlight on the same item.
                    int saved = currentScreen.getFocusIndex();
                    setScreen(44);
                    currentScreen.setFocusIndex(saved);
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
                if (!isAnimationDone()) {
                    finishAnimationStep();
                    return;
                }
                setScreen(sprite.nextScreen(cmdBack));
                break;
        }
    }

    private void handleCommand(int action, Object target) {
        switch (action) {
            case 45:
                // Any target other than activeTarget backs out to menu 44; only activeTarget
                // confirms.
                if (target != activeTarget) {
                    setScreen(44);
                } else {
                    resetScreen();
                    popAnimStep();
                    popUndo();
                    restartLevel();
                }
                break;

            case 46:
                if (target != activeTarget) {
                    setScreen(44);
                } else {
                    resetScreen();
                    popAnimStep();
                    popUndo();
                    replaceUndo(4);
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
        cellStepX = SpriteSheet.frameData[smallFont.getFrameIndices()[0] + 270 + 3] + 2;
        cellStepY = SpriteSheet.frameData[smallFont.getFrameIndices()[0] + 270 + 4] + 2;

        boardX = SpriteSheet.frameData[smallFont.getFrameIndices()[2] + 1358 + 2];
        boardY = SpriteSheet.frameData[smallFont.getFrameIndices()[2] + 1358 + 3];
        cellFlags = new byte[64];
        animator = new Animation(smallFont, 1, true);
        // Centres the board. With screenWidth 240 and getOffsetX() 200, originX is 20, and originY
        // is then raised by 18.
        originX = screenWidth / 2 - getOffsetX() / 2;
        originY = screenHeight / 2 - getOffsetY() / 2 - 18;
    }

    /**
     * Drops every board array and the animator. initLayout and startLevel must both run again
     * before the board is used.
     */
    private void releaseBuffers() {

        cellMarks = null;

        cellLocked = null;

        columnCounts = null;

        animator = null;

        cellFlags2 = null;

        cellFlags = null;

        cellTypes = null;

        cellFlags = null;

        delays = null;

        dropYs = null;

        pieceColumn = null;

        limits = null;

        dropIds = null;
    }


    /**
     * onStateChange runs before selJew is cleared, so it still sees the previous selection.
     */
    private void resetCursor() {
        mscleft = cellHeight;
        onStateChange(0, -1);
        selJew = -1;
    }

    private void startLevel() {
        cellTypes = new byte[64];

        cellFlags2 = new byte[64];

        loadBitmask(comboLevel, comboTimer);

        cellHeight = 0;

        findEmptyFromCursor();

        // Clear cell state array
        for (int i = 0; i < 64; i++) {
            // cellFlags is allocated in initLayout and only cleared here, so initLayout must have
            // run since the last releaseBuffers.
            cellFlags[i] = 0;
        }

        columnCounts = new byte[8];

        for (int i = 0; i < columnCounts.length; i++) {
            columnCounts[i] = 0;
        }

        dirty2 = false;

        cellMarks = new byte[64];

        cellLocked = new boolean[64];

        wrapIndex(0);

        clearedCellCount = 0;
        matchCount = 0;
        cursorRow = 0;

        // Counted after loadBitmask and wrapIndex, so cells they set to -2 are included.
        for (int i = 0; i < cellTypes.length; i++) {
            if (cellTypes[i] == -2) {
                clearedCellCount++;
            }
        }

        computeBounds();

        nextState = -2;
        bonusPoints = 0;

        // screenWidth and screenHeight must be non-zero here, or the modulo throws
        // ArithmeticException.
        boardOffset = Math.abs(random.nextInt()) % screenWidth;
        buttonWidth2 = Math.abs(random.nextInt()) % screenHeight;

        animator.reset(0);

        dirty3 = false;
        boardChanged = false;
    }

    /**
     * One step of the board state machine, chosen by state2. state3 is passed to slideTiles,
     * updateAnimation and tickTimer, and is also subtracted from animTimer.
     */
    private void updateState(int state3) {
        int currentState = state2;

        // Without canUndo, only key 10 is handled and the state machine does not run.
        if (!canUndo) {
            if (isKeyHeld(10)) {
                finished = true;
                popState();
            }
            return;
        }

        // Checked on every step, before the state switch.
        if (!isCleared() || movesLeft <= 0) {
            achievements[29] = true;
            achievements[30] = true;
        }

        switch (currentState) {
            case 0:  // Cursor selection
                if (isCleared()) {
                    nextState = 1;
                    onStateChange(7, 0);
                    playSound(2, 1);
                } else if (movesLeft <= 0) {
                    nextState = 3;
                    onStateChange(7, 0);
                    playSound(3, 1);
                } else {
                    nextState = -2;
                    dirty3 = true;

                    if (isKeyHeld(16)) {
                        int start = mscleft - 8;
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

                        prevCursor = mscleft;
                        mscleft = start;
                    } else if (isKeyHeld(15)) {
                        int start = mscleft + 8;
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

                        prevCursor = mscleft;
                        mscleft = start;
                    } else if (isKeyHeld(17)) {
                        int start = mscleft;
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

                        prevCursor = mscleft;
                        mscleft = start - 1;
                    } else if (isKeyHeld(18)) {
                        int start = mscleft + 1;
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

                        prevCursor = mscleft;
                        mscleft = start;
                    } else if (isKeyHeld(14)) {
                        if (cellTypes[mscleft] != -2) {
                            cellCountA = 0;
                            onStateChange(1, 0);
                            dirty3 = false;
                        }
                    }
                }
                break;

            case 1: // Jewel selected for swap
                if (isKeyHeld(16)) {
                    int newIndex = mscleft - 8;
                    // Only a neighbour that is neither -1 nor -2 can be swapped with. Otherwise
                    // the press is ignored and the state stays 1.
                    if (newIndex >= 0 && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        cellCountB = newIndex;
                        mscleft = newIndex;
                        indexA = rowY(cellCountB);
                        fromX = columnX(cellCountB);
                        indexB = rowY(cellCountB);
                        fromY = columnX(cellCountB);
                        toX = rowY(selJew);
                        toY = columnX(selJew);
                        // 2 marks a vertical swap; the left and right branches set 1.
                        cellCountA = 2;

                        onStateChange(3, 1);
                        dirty3 = false;
                    }
                } else if (isKeyHeld(15)) {
                    int newIndex = mscleft + 8;
                    if (newIndex < cellTypes.length && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        cellCountB = newIndex;
                        mscleft = newIndex;
                        indexA = rowY(cellCountB);
                        fromX = columnX(cellCountB);
                        indexB = rowY(cellCountB);
                        fromY = columnX(cellCountB);
                        toX = rowY(selJew);
                        toY = columnX(selJew);
                        cellCountA = 2;

                        onStateChange(3, 1);
                        dirty3 = false;
                    }
                } else if (isKeyHeld(17) && colOf(mscleft) > 0) {
                    int newIndex = mscleft - 1;
                    if (newIndex >= 0 && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        cellCountB = newIndex;
                        mscleft = newIndex;
                        indexA = rowY(cellCountB);
                        fromX = columnX(cellCountB);
                        indexB = rowY(cellCountB);
                        fromY = columnX(cellCountB);
                        toX = rowY(selJew);
                        toY = columnX(selJew);
                        cellCountA = 1;

                        onStateChange(3, 1);
                        dirty3 = false;
                    }
                } else if (isKeyHeld(18) && colOf(mscleft) < 7) {
                    int newIndex = mscleft + 1;
                    if (newIndex < cellTypes.length && cellTypes[newIndex] != -1 && cellTypes[newIndex] != -2) {
                        cellCountB = newIndex;
                        mscleft = newIndex;
                        indexA = rowY(cellCountB);
                        fromX = columnX(cellCountB);
                        indexB = rowY(cellCountB);
                        fromY = columnX(cellCountB);
                        toX = rowY(selJew);
                        toY = columnX(selJew);
                        cellCountA = 1;

                        onStateChange(3, 1);
                        dirty3 = false;
                    }
                } else if (isKeyHeld(14)) {
                    onStateChange(0, 1);
                }
                break;

            case 2:
                if (isKeyHeld(10)) {
                    popState();
                }
                break;

            case 3:
                if (slideTiles(state3, dragging)) {
                    movesLeft--;
                    // Returning here also skips the animTimer update at the end of the method for
                    // this step.
                    if (checkMatches(false) && !earnedAchievements[31]) {
                        achievements[31] = true;
                        dragging = true;
                        return;
                    }
                    if (checkMatches(true)) {
                        onStateChange(4, 3);
                        animator.start(1, 0, 0, true);
                    } else {
                        onStateChange(0, 3);
                    }
                }
                break;

            case 4:
                if (animator.finished) {
                    dragging = false;
                    collapseColumns();
                    onStateChange(5, 4);
                } else {
                    animator.update();
                }
                break;

            case 5:
                if (!updateAnimation(state3)) {
                    removeMarked();
                    onStateChange(0, 5);
                }
                break;

            case 6:
                // The comparison is strictly greater, so a total equal to
                // fieldValues[currentLevel2] leaves gameOver3 false.
                if (baseScore + bonusPoints > fieldValues[currentLevel2]) {
                    gameOver3 = true;
                } else {
                    gameOver3 = false;
                }

                updateBest(levelNumber, baseScore + bonusPoints, true);

                System.arraycopy(earnedAchievements, 0, savedFlags, 0, 32);

                // Levels below 24 always reach onLevelEnd. From 24 on, they reach it only when
                // cursorRow equals matchCount or the board is cleared.
                if (levelNumber < 24) {
                    onLevelEnd(levelNumber);
                } else if (cursorRow == matchCount || isCleared()) {
                    onLevelEnd(levelNumber);
                }

                if (isCleared()) {
                    completedLevels[currentLevel2] = true;
                }

                boardChanged = true;

                popState();
                break;

            case 7:
                // Each present cell with cellFlags 2 adds 50, so four such cells give 200. The
                // total is recomputed each time, not added to.
                if (isKeyHeld(14) || tickTimer(state3) || isKeyHeld(cardRowA)) {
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

        // dirty2 is true only on a step where the remaining timer is a positive multiple of 100.
        // That depends on the step sizes landing exactly on those values.
        animTimer -= state3;
        if (animTimer > 0) {
            if (animTimer % 100 == 0) {
                dirty2 = true;
            } else {
                dirty2 = false;
            }
        } else {
            dirty2 = false;
        }
    }

    private boolean removeMarked() {
        boolean findnext = false;
        for (int i = 0; i < cellTypes.length; i++) {
            // Each flagged cell is handled once, because its flag is reset to 0 after both
            // updates. The method always returns false.
            if (cellFlags2[i] == 5) {
                updateMatches(7, rowOf(i));
                updateMatches(colOf(i), 7);
                cellFlags2[i] = 0;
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
        for (int i = 0; i < cellFlags2.length; i++) {
            if (cellFlags2[i] == 3) {
                found = true;
                columnCounts[colOf(i)]++;
                // A cleared cell gets flag -1 and type -2 in the same pass, and its column counter
                // grows by one per removed cell.
                cellFlags2[i] = -1;
                cellTypes[i] = -2;
                // j is the number of rows after row i / 8. For i = 19 (row 2) it is 5, so the loop
                // reaches rows 3 to 7 and i + (k + 1) * 8 never passes 63.
                j = 8 - (i / 8 + 1);
                k = 0;
                while (k < j) {
                    if (cellFlags2[i + (k + 1) * 8] != 3) {
                        if (cellFlags2[i + (k + 1) * 8] != -2) {
                            if (cellFlags2[i + (k + 1) * 8] != -1) {
                                cellFlags2[i + (k + 1) * 8] = 4;
                            }
                        }
                    }
                    k++;
                }
            }
        }
        int count;

        count = 0;
        for (int i = 0; i < cellFlags2.length; i++) {
            if (cellFlags2[i] == 4) {
                count++;
            }
        }
        for (int i = 0; i < columnCounts.length; i++) {
            count += columnCounts[i];
        }
        if (found) {
            // One slot for each piece that will move: every cell flagged 4 plus one new piece per
            // cleared cell. For example, 3 flagged cells and 2 cleared cells give 5 slots.
            delays = new int[count];
            dropYs = new int[count];
            limits = new int[count];
            pieceColumn = new int[count];
            dropIds = new int[count];
            hasFalling = true;
            int idx = -1;
            int dropCount;
            for (int i = 0; i < cellTypes.length; i++) {
                if (cellTypes[i] != -1 && cellFlags2[i] == 4) {
                    dropCount = columnCounts[colOf(i)];
                    int offset = 0, found2 = 0;
                    // Skip holes while counting the cells this piece falls past
                    while (found2 < dropCount) {
                        if (cellTypes[i - (offset + 1) * 8] != -1) {
                            found2++;
                            offset++;
                        } else {
                            offset++;
                        }
                    }
                    dropYs[++idx] = Assets.toFixed(columnX(i));
                    delays[idx] = Assets.toFixed(rowY(i));
                    pieceColumn[idx] = Assets.toFixed(0);
                    dropIds[idx] = cellTypes[i];
                    limits[idx] = Assets.toFixed(columnX(i - offset * 8));
                }
            }
            // pieceTotal is the index of the last slot used by existing cells, or -1 when none
            // moved. It is not a count.
            pieceTotal = idx;
            int startPos;
            for (int i = 0; i < columnCounts.length; i++) {
                if (columnCounts[i] > 0) {
                    // New pieces start just past the last cell of the column
                    startPos = 0;
                    for (int j2 = 7; j2 >= 0; j2--) {
                        if (cellTypes[j2 * 8 + i] != -1) {
                            // New pieces stack from one row past the last non-hole cell, one row
                            // further for each extra piece.
                            startPos = (j2 + 1) * 8 + i;
                            break;
                        }
                    }
                    // k keeps the last slot filled before this column's new pieces, so the landing
                    // loop below writes their limits into those same slots.
                    k = idx;
                    for (int j3 = 0; j3 < columnCounts[i]; j3++) {
                        idx++;
                        dropYs[idx] = Assets.toFixed(columnX(startPos + j3 * 8));
                        delays[idx] = Assets.toFixed(rowY(i));
                        pieceColumn[idx] = Assets.toFixed(0);
                        dropIds[idx] = (byte) randomSpawnCell();
                    }
                    j = -1;
                    int pending = 0;
                    int j4;
                    for (j4 = 0; j4 < 8; j4++) {
                        // Counts the cells in this column that stay on the board (flags 4, 0 and
                        // 5).
                        if (cellFlags2[j4 * 8 + i] == 4 || cellFlags2[j4 * 8 + i] == 0 || cellFlags2[j4 * 8 + i] == 5) {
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
                            for (int j5 = j4; j5 < 8; j5++) {
                                if (cellTypes[j5 * 8 + i] != -1) {
                                    j = j5 * 8 + i;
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
                    for (j4 = 0; j4 < columnCounts[i]; j4++) {
                        boolean done = false;
                        // Skips holes up to the next non-hole cell, and each new piece takes the
                        // next such cell as its limit. The loop runs past index 63 if the column
                        // has too few of them.
                        while (!done) {
                            if (cellTypes[j] != -1) {
                                idx++;
                                limits[idx] = Assets.toFixed(columnX(j));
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

}
