package ixtetec;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas implements Runnable {

    public int screenWidth;

    public int screenHeight;

    public char[][] textRows;

    private int stage;

    private boolean loaded;

    private int selectedOption;

    private SpriteSheet titleSheet;

    private SpriteSheet menuSheet;

    private int animFrame;

    private long startTime;

    private long ticks;

    public Player[] players;

    public int itemCount;

    private Vector menuItems;

    private int menuIndex;

    private char[] playerName;

    private GameData gameData;

    private char[] hintText;

    private byte[] saveData;

    private byte[] saveBackup;

    private int matchCount;

    private int frameCounter;

    private int scrollOffset;

    private int scrollTarget;

    private int menuTop;

    private int menuHeight;

    private int blinkTimer;

    private int cellCount;

    private boolean paused;

    private int keyState;

    private int lastKey;

    private int repeatKey;

    private int repeatTimer;

    private int messageIndex;

    private int messageTimer;

    private int originX;

    private int originY;

    private int state;

    private int energy;

    private byte[] cardX;

    private byte[] cardY;

    private byte[] cardFace;

    private byte[] cardSuit;

    private byte[] cardStates;

    private boolean allowWild;

    private boolean allowSameSuit;

    private boolean hasSlow;

    private int boardColumns;

    private int boardRows;

    private int itemCount2;

    private int freeSlots;

    private boolean boardFull;

    private int activeIndex;

    private int focusIndex;

    private int cardCount;

    private byte[] pieceX;

    private byte[] pieceY;

    private short[] occupant;

    private int boardCols2;

    private int boardRowsCount;

    private int comboLevel;

    private int comboTimer;

    private int scaleNum;

    private int scaleDen;

    private int scaleNumY;

    private int scaleDenY;

    private Image backgroundImage;

    private int animFrame2;

    private int boardLeft;

    private int boardTop;

    private boolean canUndo;

    private boolean allDone;

    private int levelNumber;

    private int bonusScore;

    private int baseScore2;

    private int lastCount;

    private int bestStreak;

    private int lastFace;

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

    private int[] moveCards;

    private int[] moveDurations;

    private int lastPile;

    private int currentKey;

    private int lastCard;

    private int lastSlotCount;

    private int[] taskStates;

    private int[] taskElapsed;

    private int[] taskDurations;

    private Animation animA;

    private Animation animB;

    private int hoverCard;

    private boolean hasTarget;

    private Random random;

    private int[] spawnCells;

    private int slotCountUsed;

    private int pendingSpawns;

    private boolean[] achievedFlags;

    private boolean[] achievements;

    public int level;

    private int dialogState;

    private int[] cornerX;

    private int[] cornerY;

    private int[] cornerBaseX;

    private int[] cornerBaseY;

    private boolean cornersReady;

    private int cornerIndex;

    private boolean finished;

    private boolean hudDirty;

    public int[] scores;

    public int cursor;

    public boolean dirty;

    private boolean bonusEnabled;

    private boolean ignoreInput;

    private char[][] stringTable;

    private char[][] altStrings;

    private int levelNumber2;

    private int[] fieldValues;

    private boolean[] completedLevels;

    private int layoutCount;

    private int bestLevel;

    private int[] levelBest;

    private char[][] pageNames;

    private boolean bonusMode;

    private SpriteSheet boardSprite;

    public Object context;

    public Object owner;

    public Object attachment;

    /**
     * frameData holds 7 entries per frame, starting at the sheet header's base. flag picks entry
     * 2, otherwise entry 3. getPanelWidth equals sheetValue(false, 5, boardSprite), and
     * getPanelHeight equals sheetValue(true, 5, boardSprite).
     */
    private static int sheetValue(boolean flag, int idx, SpriteSheet sheet) {
        int off = 3;
        if (flag) {
            off = 2;
        }
        return SpriteSheet.frameData[sheet.getHeader()[2] + idx * 7 + off];
    }

    private void applyCellStep(int idx, int face) {
        int face2 = cardFace[idx];
        int suit = cardSuit[idx];
        // A lastFace of -128 means no previous face, so the first step starts a run instead of
        // extending one. lastCount is 0 for a new face and 1 for the second of the same face in a
        // row.
        if (face == this.lastFace
                && this.lastFace != -128
                && !canUndo) {
            lastCount++;
            if (lastCount > bestStreak) {
                bestStreak = lastCount;
            }
            // The bitwise & on two 0/1 values equals lastCount >= 2 && !achievements[10].
            if (bonusMode && ((lastCount >= 2 ? 1 : 0) & (!achievements[10] ? 1 : 0)) != 0) {
                achievedFlags[10] = true;
            }
        } else {
            this.lastFace = face;
            lastCount = 0;
        }
        short j2;
        byte b0;

        // Compares against the card already in column face. Suit 10 never counts as a match, and
        // nothing is compared while canUndo is set.
        if ((j2 = occupant[face]) != -1
                && !canUndo
                && (b0 = cardSuit[occupant[face]]) != 10
                && b0 == suit) {
            if (bonusMode && !achievements[12] && achievements[10]) {
                achievedFlags[12] = true;
            }
            bonusScore++;
            addPenalty(1);
        }
        if (lastCount > 0) {
            bonusScore++;
        }
        if (canUndo) {
            bonusScore++;
        }
        // bonusScore is not cleared here, so baseScore2 grows by the running total. Three steps
        // that each add 1 give bonusScore 1, 2 and 3, adding 6 in all.
        baseScore2 += bonusScore;
        if (isComboActive()) {
            int i;

            // Faces 13 and above spawn at a random cell, and lower faces use the card's suit.
            if (face2 >= 13) {
                i = randomSpawnCell();
            } else {
                i = suit;
            }
            if (lastCount > 0) {
                makeMove(i);
                pendingSpawns++;
            }
            if ((j2 = occupant[face]) != -1
                    && cardSuit[j2] == i
                    && suit != 10
                    && !canUndo) {
                makeMove(i);
                pendingSpawns++;
            }
        }
        if (bonusMode
                && pendingSpawns > 0
                && !achievements[13]) {
            achievedFlags[13] = true;
        }
        // Records how many cells this step spawned, for the undo in advanceMoves kind 4, and
        // clears the count for the next step.
        byteTableC[historyHead] = (byte) pendingSpawns;
        pendingSpawns = 0;
    }

    private boolean isComboActive() {
        // Combos need bonusMode plus a non-zero comboTimer and comboLevel.
        if (!bonusMode
                || comboTimer == 0
                || comboLevel == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each spawn is counted in pendingSpawns so an undo can reverse it.
     */
    private void spawnRandomCells(int i) {
        for (int i2 = 0; i2 < i; i2++) {
            makeMove(randomSpawnCell());
            pendingSpawns++;
        }

    }

    /**
     * slotCountUsed must be positive, or the modulo throws ArithmeticException.
     */
    private int randomSpawnCell() {
        return spawnCells[Math.abs(random.nextInt()) % slotCountUsed];
    }

    private void stepTask() {
        // Needs at least one each of extraLives and hintCount, and consumes one of each.
        if (extraLives <= 0 || hintCount <= 0) {
            return;
        } else {
            playSound(5, 1);
            ignoreInput = true;
            extraLives--;
            hintCount--;
            switch (cellModes[historyHead]) {
                default:
                    break;
                case 0:
                    {
                        int j2 = cellIds[historyHead];
                        setCellState(j2, (byte) 0);
                        setCellId(0, cellData[historyHead][0]);
                        setMove(0, pieceX[0], pieceY[0], boardCols2, boardRowsCount, j2, 3, 30);
                        animA.start(2, 3, 6, true);
                        setState(3);
                        return;
                    }
                case 1:
                    {
                        int l2 = cellIds[historyHead];
                        byte left = cardX[l2];
                        int right = left + 7;
                        byte top = cardY[l2];
                        int bottom = top + 10;
                        boolean flag = false;
                        // Only lower-indexed cards are checked, as 7 by 10 board-unit rectangles.
                        // Only overlapping cards in state 1 are changed to state 4.
                        for (int j = l2 - 1; j >= 0; j--) {
                            if (rectsOverlap(left, right, top, bottom, cardX[j], cardY[j], 7, 10) && cardStates[j] == 1) {
                                setCellState(j, (byte) 4);
                                flag = true;
                            }
                        }
                        if (flag) {
                            animA.start(2, 3, 6, true);
                        }
                        // Task 2 finishes this action after 100 time units.
                        taskStates[2] = 1;
                        taskDurations[2] = 100;
                        focusIndex = l2;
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
    private void advanceTasks(int i) {
        for (int j = 0; j < 8; j++) {
            switch (taskStates[j]) {
                case 1:
                    // This reduces to j == 7 && state != 1, so task 7 only counts time while state
                    // is 1.
                    if (j == 7 && (j != 7 || state != 1)) {
                        continue;
                    }
                    taskElapsed[j] += i;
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
                        animA.step();
                        // Until the animation ends, the task is re-armed with its elapsed time
                        // cleared and the same duration.
                        if (animA.done) {
                            for (int k = 0; k < cardCount; k++) {
                                if (cardStates[k] == 4) {
                                    setCellState(k, (byte) 2);
                                }
                            }

                            short word0 = cellIds[historyHead];
                            int l = historyTypes[historyHead];
                            for (int i1 = 0; i1 < byteTable[historyHead]; i1++) {
                                setCellId(i1, cellData[historyHead][i1]);
                            }

                            // A face-18 card also gives back the last piece slot, and the move
                            // starts from the next slot index.
                            if (cardFace[word0] == 18) {
                                addHitRect(boardLeft
                                        + pieceX[itemCount2 - 1]
                                        * scaleNum
                                        / scaleDen, boardTop
                                        + pieceY[itemCount2 - 1]
                                        * scaleNumY
                                        / scaleDenY, getCardWidth(), getCardHeight());
                                itemCount2--;
                                l++;
                            }
                            setMove(0, pieceX[l], pieceY[l], cardX[word0], cardY[word0], word0, 4, 160);
                        } else {
                            taskStates[2] = 1;
                            taskElapsed[2] = 0;
                        }
                        break;
                    }
                case 1:
                    {
                        animA.step();
                        if (animA.done) {
                            // flag stays true only if no card was in state 1 before this pass.
                            // Cards turned from 4 to 1 here are checked before they change.
                            boolean flag = true;
                            for (int j1 = 0; j1 < cardCount; j1++) {
                                if (cardStates[j1] == 1) {
                                    flag = false;
                                }
                                if (cardStates[j1] == 4) {
                                    setCellState(j1, (byte) 1);
                                }
                            }

                            if (flag
                                    && bonusMode
                                    && levelNumber == 0
                                    && !achievements[0]) {
                                achievedFlags[0] = true;
                            }
                            if (flag
                                    && bonusMode
                                    && levelNumber == 24
                                    && !achievements[26]) {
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
                    if (lastSlotCount == cardCount) {
                        boolean flag1 = true;
                        for (int k1 = 0; k1 < 10 && flag1; k1++) {
                            if (moveCards[k1] != -1) {
                                flag1 = false;
                            }
                        }

                        if (flag1) {
                            boolean flag2 = false;
                            for (int l1 = 0; l1 < boardColumns && !flag2; l1++) {
                                if (occupant[l1] == -1
                                        || cardStates[occupant[l1]] != 3) {
                                    dealCard(l1, false);
                                    flag2 = true;
                                }
                            }

                            // No column needed a card, so dealing is over.
                            if (!flag2) {
                                taskStates[j] = 2;
                                if (canUndo) {
                                    setState(4);
                                } else {
                                    setState(2);
                                }
                            }
                        } else {
                            taskStates[j] = 3;
                        }
                    } else if (tryStartBuild()) {
                        taskElapsed[j] = 0;
                        taskStates[j] = 1;
                    }
                    break;
                case 3:
                    // Without bonusEnabled, energy skips from 6 straight to 8.
                    if (!bonusEnabled
                            && energy == 6) {
                        energy += 2;
                    } else {
                        energy++;
                    }
                    taskStates[3] = 1;
                    taskElapsed[3] = 0;
                    break;
                case 5:
                    {
                        int k2 = 0;
                        // Every piece past boardColumns goes to slots 0, 1, and so on. lastPile
                        // goes last, so it takes the highest slot. There can be at most 10 of them
                        // in total.
                        for (int l2 = boardColumns; l2 < itemCount2; l2++) {
                            if (l2 == lastPile) {
                                continue;
                            }
                            short word1 = occupant[l2];
                            setMove(k2, pieceX[l2], pieceY[l2], pieceX[0], pieceY[0], word1, 5, 160);
                            k2++;
                        }

                        short word2 = occupant[lastPile];
                        setMove(k2, pieceX[lastPile], pieceY[lastPile], pieceX[0], pieceY[0], word2, 5, 160);

                        for (int i2 = 0; i2 < itemCount2; i2++) {
                            addHitRect(boardLeft
                                    + pieceX[i2]
                                    * scaleNum
                                    / scaleDen, boardTop
                                    + pieceY[i2]
                                    * scaleNumY
                                    / scaleDenY, getCardWidth(), getCardHeight());
                        }

                        // The extra pieces are dropped from the count, and task 6 is due after 1
                        // time unit.
                        itemCount2 = boardColumns;
                        taskElapsed[6] = 0;
                        taskDurations[6] = 1;
                        taskStates[6] = 1;
                        break;
                    }
                case 6:
                    {
                        // Waits until every busy slot has reached its duration. It then frees the
                        // slots below boardRows and puts lastPile's card back in slot 0.
                        boolean flag3 = true;
                        for (int i3 = 0; i3 < 10 && flag3; i3++) {
                            if (moveCards[i3] != -1) {
                                if (fadeSteps[i3] < moveDurations[i3]) {
                                    flag3 = false;
                                }
                            }
                        }

                        if (flag3) {
                            for (int j3 = 0; j3 < boardRows; j3++) {
                                moveCards[j3] = -1;
                            }

                            setCellId(0, occupant[lastPile]);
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
                        hasTarget = true;
                        // -9 marks that no card was found. Only the first card in state 1 that can
                        // match is taken.
                        hoverCard = -9;
                        for (int j2 = 0; j2 < cardCount && hoverCard == -9; j2++) {
                            if (cardStates[j2] == 1
                                    && canMatchAny(j2)) {
                                hoverCard = j2;
                            }
                        }

                        animB.start(9, 0, 0, true);
                        break;
                    }
            }
        }

    }

    private boolean tryStartBuild() {
        boolean flag = false;
        int i = 0;
        // Takes the lowest free move slot. With all 10 busy, nothing is dealt and false is
        // returned.
        for (int j = 0; j < 10 && !flag; j++) {
            if (moveCards[j] == -1) {
                flag = true;
                i = j;
            }
        }
        if (flag) {
            playSound(6, 0);
            // The card travels from the deck point (boardCols2, boardRowsCount) to its own board
            // position at speed 225.
            setMove(i, boardCols2, boardRowsCount, cardX[lastSlotCount], cardY[lastSlotCount], lastSlotCount, 0, 225);
            lastSlotCount++;
            activeIndex++;
            freeSlots--;
            addHitRect(boardLeft
                    + boardCols2
                    * scaleNum
                    / scaleDen - 2
                    * getCardWidth(), boardTop
                    + boardRowsCount
                    * scaleNumY
                    / scaleDenY, 2
                    * getCardWidth(), getCardHeight());
        }
        return flag;
    }

    /**
     * Fills move slot i (0..9) to carry card j1 from board point (j, k) to (l, i1), with kind k1
     * at speed l1. A slot is busy while moveCards[i] is not -1. Starting a move on a busy slot
     * overwrites it.
     */
    private void setMove(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        fromX2[i] = j;
        endTimes[i] = k;
        durations[i] = l;
        counters[i] = i1;
        fadeSteps[i] = 0;
        moveCards[i] = j1;
        fadeLevels[i] = k1;
        // Example: a move from (10, 20) to (40, 60) covers dx 30 and dy 40, so isqrt(2500) is 50.
        // At speed 160 it lasts 50 * 1000 / 160 = 312 time units. A zero distance still lasts 1000
        // / speed units, because isqrt returns 1 below 2.
        int i2 = l - j;
        int j2 = i1 - k;
        // travel time from the distance and a speed given per 1000 time units
        moveDurations[i] = isqrt(i2 * i2 + j2 * j2) * 1000 / l1;
    }

    /**
     * Advances every busy slot by i time units. On arrival the elapsed time is clamped to the
     * duration, so drawMoves draws the card exactly at its end point. The kind in fadeLevels
     * decides what happens on landing.
     */
    private void advanceMoves(int i) {
        for (int j = 0; j < 10; j++) {
            if (moveCards[j] == -1) {
                continue;
            }
            fadeSteps[j] += i;
            if (fadeSteps[j] >= moveDurations[j]) {
                fadeSteps[j] = moveDurations[j];
                switch (fadeLevels[j]) {
                    case 0:
                        setCellState(moveCards[j], (byte) 2);
                        break;

                    case 2:
                        setCellId(lastPile, (short) moveCards[j]);
                        setCellState(moveCards[j], (byte) 3);
                        if (canUndo) {
                            applyCellStep(cardStates[activeIndex - 1], 0);
                            if (isComboActive()) {
                                makeMove(cardSuit[activeIndex - 1]);
                                pendingSpawns++;
                            }
                        }
                        taskElapsed[0] = 0;
                        taskStates[0] = 1;
                        break;

                    case 1:
                        {
                            int k = moveCards[j];
                            if (cardFace[k] == 18) {
                                itemCount2++;
                            }
                            lastCard = -1;
                            applyCellStep(k, currentKey);
                            setCellId(lastPile, (short) k);
                            setCellState(k, (byte) 3);
                            // A face-22 card schedules task 5 to gather the extra pieces, unless
                            // the piece count already equals boardColumns.
                            if (cardFace[k] == 22
                                    && itemCount2 != boardColumns) {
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
                        lastFace = byteTableB[historyHead];
                        lastCount = historyExtra[historyHead];
                        bonusScore = historyScore[historyHead];

                        // historyHead indexes a ring of 10 entries, and stepping back from 0 wraps
                        // to 9.
                        if (--historyHead < 0) {
                            historyHead = 9;
                        }
                        activeIndex = (short) moveCards[j];
                        freeSlots++;
                        addHitRect(boardLeft
                                + boardCols2
                                * scaleNum
                                / scaleDen - 2
                                * getCardWidth(), boardTop
                                + boardRowsCount
                                * scaleNumY
                                / scaleDenY, 2
                                * getCardWidth(), getCardHeight());
                        rebuildSelection();
                        boardFull = false;
                        setState(1);
                        finished = true;
                        break;

                    case 4:
                        setCellState(cellIds[historyHead], (byte) 1);
                        allowWild = flagsA[historyHead];
                        allowSameSuit = flagsB[historyHead];
                        hasSlow = flagsC[historyHead];
                        itemCount2 = byteTable[historyHead];
                        lastFace = byteTableB[historyHead];
                        baseScore2 = historyHintY[historyHead];
                        bonusScore = historyScore[historyHead];
                        lastCount = historyExtra[historyHead];
                        if (isComboActive()) {
                            cellCount = historyTimes[historyHead];
                            byte byte0 = byteTableC[historyHead];
                            // Reverses as many spawns as applyCellStep recorded in byteTableC for
                            // this entry.
                            for (int l = 0; l < byte0; l++) {
                                undoMove();
                            }
                        }
                        if (--historyHead < 0) {
                            historyHead = 9;
                        }
                        rebuildSelection();
                        setState(1);
                        finished = true;
                        break;
                }
                // Kind 5 slots stay busy after arrival. Task 6 waits for them and clears the slots
                // itself.
                if (fadeLevels[j] != 5) {
                    moveCards[j] = -1;
                }
                // Any finished move turns a running task 4 back to idle.
                if (taskStates[4] == 1) {
                    taskStates[4] = 2;
                }
            } else {
                switch (fadeLevels[j]) {
                    case 2:
                    case 3:
                        animA.step();
                        break;
                }
            }
        }

    }

    private void setCellState(int i, byte byte0) {
        cardStates[i] = byte0;
        int j = cardX[i];
        int k = cardY[i];

        // A card entering state 3 adds a rectangle for the deck point and for every piece slot.
        // Other states add only the card's own rectangle.
        switch (byte0) {
            case 3:
                int i1 = boardCols2;
                int k1 = boardRowsCount;
                addHitRect(boardLeft + i1 * scaleNum / scaleDen, boardTop + k1 * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
                for (int j1 = 0; j1 < itemCount2; j1++) {
                    j = pieceX[j1];
                    k = pieceY[j1];
                    addHitRect(boardLeft + j * scaleNum / scaleDen, boardTop + k * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
                }

                break;
            default:
                addHitRect(boardLeft
                        + j * scaleNum / scaleDen, boardTop
                        + k * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
                break;
        }
        // Changes to state 4 leave hudDirty alone.
        if (byte0 != 4) {
            hudDirty = true;
        }
    }

    private void setCellId(int i, short word0) {
        occupant[i] = word0;
        // Board units become pixels as boardLeft + x * scaleNum / scaleDen, multiplying first so
        // fractions are not lost. For example, x of 7 at a 3/2 scale is 21 / 2 = 10 pixels.
        addHitRect(boardLeft
                + pieceX[i]
                * scaleNum
                / scaleDen, boardTop
                + pieceY[i]
                * scaleNumY
                / scaleDenY, getCardWidth(), getCardHeight());
    }

    private void drawMoves(Graphics g, int i, int j) {
        for (int k = 0; k < 10; k++) {
            if (moveCards[k] == -1) {
                continue;
            }
            int l = moveDurations[k];
            // A zero duration would divide by zero below, so such a slot is skipped.
            if (l <= 0) {
                continue;
            }
            // This is linear interpolation, start + elapsed * (end - start) / duration. fromX2 and
            // endTimes hold the start point, and durations and counters hold the end point, as set
            // in setMove. Example: x going from 10 to 50 with 150 of 300 units gone gives 10 + 150
            // * 40 / 300 = 30.
            int i1 = fromX2[k] + (fadeSteps[k] * (durations[k] - fromX2[k])) / l;
            int j1 = endTimes[k] + (fadeSteps[k] * (counters[k] - endTimes[k])) / l;
            addHitRect(i + i1 * scaleNum / scaleDen, j + j1 * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
            switch (fadeLevels[k]) {
                case 0:
                case 1:
                    drawSelection(g, i + i1 * scaleNum / scaleDen, j + j1 * scaleNumY / scaleDenY);
                    break;

                case 2:
                case 3:
                    drawDragCard(g, i + i1 * scaleNum / scaleDen, j + j1 * scaleNumY / scaleDenY);
                    break;

                case 4:
                    {
                        int k1 = moveCards[k];
                        drawCard(g, i + i1 * scaleNum / scaleDen, j + j1 * scaleNumY / scaleDenY, cardFace[k1], cardSuit[k1], false, false, false, false);
                        break;
                    }
                case 5:
                    {
                        int l1 = moveCards[k];
                        drawCard(g, i + i1 * scaleNum / scaleDen, j + j1 * scaleNumY / scaleDenY, cardFace[l1], cardSuit[l1], false, false, false, false);
                        break;
                    }
            }
        }

    }

    // integer square root by Newton's method, at most 16 iterations
    private static int isqrt(int i) {
        // Inputs 0, 1 and any negative value all give 1, never 0.
        if (i < 2) {
            return 1;
        }

        // The shifts bind after the additions, so this is (i + 1) / 2 as the first estimate and (j
        // + i / j) / 2 as each step. For 2500 the estimates run 1250, 626, 314, 160, 87, 57, 50,
        // 50.
        int j = i + 1 >> 1;
        int k = 0;
        // The loop ends once an estimate repeats. The 16-step cap bounds it when the estimates
        // alternate between two neighbouring values instead of settling.
        for (int l = 0; l < 16 && k != j; l++) {
            k = j;
            j = j + i / j >> 1;
        }

        return j;
    }

    private void onFirePressed() {
        int scrn = this.state;
        if (peekUndo() == 8
                || peekUndo() == 12) {
            if (scrn == 5) {
                resetSelection();
                return;
            }
            if (this.state == 1
                    && dialogState == 0) {
                canUndo = true;

                // With fewer than 2 free slots and no matches, two random cells are spawned.
                // Otherwise the press costs 20.
                if (freeSlots < 2
                        && matchCount == 0) {
                    makeMove(randomSpawnCell());
                    makeMove(randomSpawnCell());
                } else {
                    addPenalty(20);
                }
                taskStates[4] = 2;
                setState(4);
            }
        }
    }

    private void onSecondPressed() {
        if (this.state == 1
                && dialogState == 0) {
            allDone = true;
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
        finished = true;
    }

    /**
     * Counts first and then fills, so scores holds exactly the matchable cards in state 1 or 4, in
     * index order. It is empty when there are none. A cursor of -9 means nothing is selected.
     */
    private void rebuildSelection() {
        int cntPls = 0;
        for (int i = 0; i < cardCount; i++) {
            if ((cardStates[i] == 1 || cardStates[i] == 4) && canMatchAny(i)) {
                cntPls++;
            }
        }

        scores = new int[cntPls];
        int scrNm = 0;
        for (int j = 0; j < cardCount; j++) {
            if ((cardStates[j] == 1 || cardStates[j] == 4) && canMatchAny(j)) {
                scores[scrNm] = j;
                scrNm++;
            }
        }
        cursor = -9;
    }

    private static void drawSelectionLine(Graphics g, int x, int y, int width) {
        if (g != null) {
            g.setColor(0xC5893D);
            // The line sits 2 pixels above y.
            g.drawLine(x, y - 3 + 1, x + width, y - 3 + 1);
        }
    }

    private int getPanelWidth() {
        return SpriteSheet.frameData[boardSprite.getHeader()[2] + 35 + 3];
    }

    private int getPanelHeight() {
        return SpriteSheet.frameData[boardSprite.getHeader()[2] + 35 + 2];
    }

    private void initCorners() {
        cornerX = new int[4];
        cornerY = new int[4];
        cornerBaseX = new int[4];
        cornerBaseY = new int[4];
        cornerIndex = 0;
        cornersReady = true;

        int cx = screenWidth >> 1;
        int cy = screenHeight - (boardPixelHeight() >> 1);

        // This reads frame 9 of the board sheet (9 * 7 = 63). Entry 2 gives the horizontal
        // half-extent and entry 3 the vertical one.
        short pw = SpriteSheet.frameData[boardSprite.getHeader()[2] + 63 + 2];
        short ph = SpriteSheet.frameData[boardSprite.getHeader()[2] + 63 + 3];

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
        cornerBaseX[1] = originX + getOffsetX();
        cornerBaseY[1] = originY;
        cornerBaseX[3] = originX + getOffsetX();
        cornerBaseY[3] = originY + getOffsetY();
        cornerBaseX[2] = originX;
        cornerBaseY[2] = originY + getOffsetY();
    }

    private void resetSpecialTask() {
        // The task arrays may not exist yet, and then nothing is armed. Otherwise task 7 runs
        // again after 4000 time units.
        if (taskStates != null) {
            taskStates[7] = 1;
            taskElapsed[7] = 0;
            taskDurations[7] = 4000;
            hasTarget = false;
        }
    }

    private void drawBackground(Graphics g) {
        // 4 | 16 is Graphics.LEFT | Graphics.TOP, so the image's top-left corner sits at the
        // origin.
        g.drawImage(backgroundImage, 0, 0, 4 | 16);
    }

    private boolean handleLoadStep(int param1) {
        if (param1 == 7) {
            bestLevel = 1;
            levelNumber2 = 1;
            addMenuItem("#7867");
        } else if (param1 == 6) {
            stringTable = loadStrings(4);
            altStrings = loadStrings(2);
        } else if (param1 == 10) {
            loadLayout();
            // Each per-layout array gets a default of layoutCount entries only when it is null or
            // empty. recalcTotalScore runs after levelBest and fieldValues exist.
            if (pageNames == null || pageNames.length == 0) {
                pageNames = new char[layoutCount][];
                for (int i = 0; i < layoutCount; i++) {
                    pageNames[i] = new char[0];
                }

            }
            if (levelBest == null || levelBest.length == 0) {
                levelBest = new int[layoutCount];
            }
            if (fieldValues == null || fieldValues.length == 0) {
                fieldValues = new int[layoutCount];
            }
            recalcTotalScore();
            if (completedLevels == null || completedLevels.length == 0) {
                completedLevels = new boolean[layoutCount];
            }
        }
        // Every step reports success, including unknown step numbers.
        return true;
    }

}
