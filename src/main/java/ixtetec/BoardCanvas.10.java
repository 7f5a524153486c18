package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Screen building, input handling, transition animation and level preview drawing
// for the game canvas.
public final class BoardCanvas extends GameCanvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    public char[][] textRows;
    private int stateValue;
    private SpriteSheet currentScreen;
    private int currentState;
    private Vector history;
    private Object currentIcon;
    public Player[] sounds;
    public Object menuCommand;
    private Object optionsCommand;
    private int[] counters;
    private int frameCount;
    private boolean autoPlay;
    private char[] customMessage;
    private int timerValue;
    private int delayValue;
    private int stepValue;
    private int phaseValue;
    private int rowValue;
    private int columnValue;
    private int indexValue;
    private int sizeValue;
    private int countValue;
    public int counterValue;
    public int markerValue;
    public int offsetValue;
    public int[] valueTable;
    public int limitValue;
    public boolean enabled;
    public boolean visible;
    private char[][] stringTable;
    private char[][] altStrings;
    private int levelNumber2;
    private int[] fieldValues;
    private int extraCount;
    private char[][] messageLines;
    private char[][] confirmLines;
    private boolean[] completedLevels;
    private boolean dirty4;
    /**
     * Zero-based page of the level menus; each page holds eight levels.
     */
    private int pageStart;
    private int layoutCount;
    /**
     * Zero-based index of the level shown in the preview, also used to index layoutData,
     * fieldValues and levelBest.
     */
    private int currentLevel2;
    private int bestLevel;
    private boolean gameOver;
    private boolean gameOver2;
    private int[] levelBest;
    private byte[] cellPositions;
    private int[] layoutData;
    private int cellWidth;
    private int cellHeight;
    private boolean bonusMode;
    private int idleTicks;
    private boolean blinkOn;
    private Animation animator2;
    private SpriteSheet targetScreen;
    private int savedPos;
    private boolean forward;
    private boolean animating;
    private int menuHeight;
    private char[][] buttonLabels;
    private SpriteSheet smallFont2;
    private SpriteSheet boardSprite;
    private SpriteSheet headerSprites;
    public Object okCommand;
    public Object cmdBack;
    public Object selectCommand;
    public Object activeTarget;
    public Object backButton;
    public Object skipCommand;
    public Object anchor;
    public Object continueCommand;
    private char[] levelNames;
    private boolean[] savedFlags;
    private int marginX;
    private int marginY;
    private int buttonWidth3;

    private SpriteSheet createMenuScreen(int id) {
        SpriteSheet current = this.currentScreen;
        switch (id) {
            case 48:
            case 50: {
                createScreen(id, 0, stringAt(193, this.stringTable, 4), -2, -1, this.selectCommand, this.anchor);
                // One page per eight levels, counted up to the best level (48) or the reached
                // level (50). For example, level 17 gives (16 / 8) + 1 = 3 pages.
                int grids = (((id == 50) ? this.levelNumber2 : this.bestLevel) - 1) / 8 + 1;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < grids; i++) {
                    buffer
                        .append(stringAt(192, this.stringTable, 4))
                        .append(' ')
                        .append(i + 1);
                    addScreenItem(id, i, buffer.toString().toCharArray(), (char[][]) null, -1);
                    buffer.delete(0, buffer.length());
                }
                current = buildScreen();
                // The reached-level menu opens on its last page, the one holding the newest level.
                if (id == 50) current.setSelectedIndex(grids - 1);
                return current;
            }
            case 49:
                // OK is offered only while the previewed level is below the unlock limit, so
                // locked levels cannot be started from here.
                return buildLevelScreen((this.currentLevel2 < this.bestLevel) ? this.okCommand : null, -1, 49, this.cmdBack, -1);
            case 51:
                return buildLevelScreen((this.currentLevel2 < this.levelNumber2) ? this.okCommand : null, -2, 51, this.cmdBack, -1);
            case 52:
            case 53:
            case 54:
            case 55: {
                int i;
                Object h;
                char[] str;
                if (id == 53) { i = -1; h = this.cmdBack; str = stringAt(194, this.stringTable, 4); }
                else if (id == 54) { i = -3; h = null; str = stringAt(197, this.stringTable, 4); }
                else { if (id == 52) { i = -1; h = this.cmdBack; str = this.altStrings[this.currentLevel2]; }
                    else { i = -3; h = null; str = this.altStrings[this.currentLevel2 - 1]; }
                }
                createScreen(id, 2, null, -2, i, this.okCommand, h);
                addScreenItem(id, 0, str, (char[][]) null, -1);
                current = buildScreen();
                // Only the last decimal digit of the level index is stored with these message
                // screens.
                current.setData(new Integer(this.currentLevel2 % 10));
                return current;
            }
            case 28:
                return createWaitPanel();
            case 56:
                createScreen(56, -3, null, -1, -1, this.activeTarget, this.backButton);
                // The operator name picks which of two texts this screen shows.
                if (getOperatorCommunityName().equals("CNG")) {
                    addScreenItem(56, 0, stringAt(189, this.stringTable, 4), (char[][]) null, -1);
                } else {
                    addScreenItem(56, 0, stringAt(191, this.stringTable, 4), (char[][]) null, -1);
                }
                return buildScreen();
            case 57:
                createScreen(57, -3, null, -2, -3, this.okCommand, null);
                addScreenItem(57, 0, stringAt(188, this.stringTable, 4), (char[][]) null, -1);
                return buildScreen();
            case 58:
                createScreen(58, 2, null, -2, -3, this.okCommand, null);
                if (this.customMessage == null) {
                    addScreenItem(58, 0, stringAt(190, this.stringTable, 4), (char[][]) null, -1);
                } else {
                    addScreenItem(58, 0, this.customMessage, (char[][]) null, -1);
                }
                current = buildScreen();
                current.setData(new Integer(this.currentLevel2 % 10));
                return current;
            default:
                return current;
        }
    }

    private void handleInput(int dt) {
        int firstIdx, lastIdx;
        int state = this.currentState;
        switch (state) {
            case 49:
            case 51:
                if (state == 51) {
                    if (this.fieldValues[this.currentLevel2] == 0) {
                        this.blinkOn = true;
                    } else if ((this.idleTicks += dt) > 1000) {
                        this.blinkOn = !this.blinkOn;
                        this.idleTicks = 0;
                    }
                }
                // The bounds of the current page, clamped to the last layout so that a short final
                // page stops at its real end. For example, page 2 with 20 layouts gives 16..19.
                firstIdx = this.pageStart * 8;
                lastIdx = Math.min((this.pageStart + 1) * 8 - 1, this.layoutCount - 1);
                if (isKeyHeld(18)) {
                    // The animation is started before the index moves, so the copied sheet still
                    // shows the level being left.
                    if (this.currentLevel2 < lastIdx) { startAnimation(this.currentScreen, false); this.currentLevel2++; }
                    else { this.currentLevel2 = lastIdx; }

                    if (state == 51) setScreen(51); else setScreen(49);
                }
                if (isKeyHeld(17)) {
                    if (this.currentLevel2 > firstIdx) { startAnimation(this.currentScreen, true); this.currentLevel2--; }
                    else { this.currentLevel2 = firstIdx; }

                    if (state == 51) setScreen(51); else setScreen(49);
                }
                break;
        }
        // finished is tested before update, so the animator gets one more update after it ends,
        // and only then is the old screen dropped.
        if (this.animating && this.animator2 != null) {
            if (this.animator2.finished) {
                this.animating = false;
                this.targetScreen = null;
            }
            this.animator2.update();
        }
    }

    private void startAnimation(SpriteSheet sheet, boolean forward) {
        this.animating = true;
        // The outgoing screen is copied because setScreen replaces currentScreen while the
        // transition still has to draw the old one.
        this.targetScreen = sheet.copy();
        this.forward = forward;
        // The animation value at the start is kept so the old panel can be redrawn with it during
        // the sweep.
        this.savedPos = getAnimationValue();
        if (forward) this.animator2.start(0, 0, 0, true);
        else this.animator2.start(1, 0, 0, true);
    }

    private int paintTransition(Graphics gfx) {
        int x = 0;
        if (this.animating) {
            int[] data = this.animator2.sprite.getOffsets();
            // frameData holds seven values per frame. Here +0 is the frame's x and +2 its width,
            // so x is the centre of the sweeping sprite's current frame.
            int index = data[2] + this.animator2.frame * 7;
            x = (SpriteSheet.frameData[index + 0] + SpriteSheet.frameData[index + 2] / 2);

            int cx = gfx.getClipX();
            int cy = gfx.getClipY();
            int cw = gfx.getClipWidth();
            int ch = gfx.getClipHeight();

            // Forward transitions draw the old screen right of the sweep line, backward ones left
            // of it. The new screen stays visible on the other side.
            if (this.forward) gfx.setClip(x, 0, this.screenWidth - x, this.screenHeight);
            else gfx.setClip(0, 0, x, this.screenHeight);

            switch (this.targetScreen.getType()) {
                case 0: {
                    drawBackground2(gfx);
                    int h = this.marginY + SpriteSheet.frameData[this.headerSprites.getOffsets()[2] + 35 + 3];
                    this.headerSprites.drawFrame(gfx, 5, 5, this.screenWidth / 2 - SpriteSheet.frameData[this.headerSprites.getOffsets()[2] + 35 + 2] / 2, this.marginY);
                    if (this.targetScreen.getLines() != null) {
                        gfx.setColor(16777215);
                        for (int j = 0; j < this.targetScreen.getLines().length; j++) {
                            this.smallFont2.drawChars(gfx, this.targetScreen.getLines()[j], 0, this.targetScreen.getLines()[j].length, this.screenWidth / 2, h, 401);
                            h += this.smallFont2.getHeight() + 3;
                        }
                    }
                    drawOptionList(gfx, this.buttonWidth3, h, this.menuHeight, this.targetScreen, this.screenWidth - this.buttonWidth3 * 2);
                    break;
                }
                case 1:
                    paintLevelTile(gfx, ((Integer) this.targetScreen.getData()).intValue());
                    break;
                case 2: {
                    layoutPanel(this.targetScreen, this.currentScreen.getType());
                    // The old panel is laid out against the new screen's type and drawn with its
                    // saved animation value. Then layout and value are put back for the current
                    // screen.
                    int pos = getAnimationValue();
                    setAnimationValue(this.savedPos);
                    drawHeaderMenu(gfx, this.targetScreen, this.headerSprites);
                    layoutPanel(this.currentScreen, this.targetScreen.getType());
                    setAnimationValue(pos);
                    break;
                }
            }

            // The clip is restored before the sweep sprite is drawn, so the sprite is never cut by
            // the half-screen clip.
            gfx.setClip(cx, cy, cw, ch);

            this.animator2.sprite.drawFrame(gfx, this.animator2.frame, -1, 0, this.screenHeight);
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
        if (this.completedLevels[index] && this.bonusMode) {
            short ex = SpriteSheet.frameData[this.boardSprite.getOffsets()[0] + 155 + 3];
            short ey = SpriteSheet.frameData[this.boardSprite.getOffsets()[0] + 150 + 4];
            gfx.fillRect(ex, ey, this.screenWidth - ex * 2, this.screenHeight - ey * 2);
        } else {
            gfx.fillRect(this.marginX, this.marginX, this.screenWidth - this.marginX * 2, this.screenHeight - this.marginX * 2);
        }

        short ox;
        if (this.completedLevels[index] && this.bonusMode) {
            ox = SpriteSheet.frameData[this.boardSprite.getOffsets()[0] + 155 + 3];
            this.boardSprite.drawFrame(gfx, 34, 34, 0, 0);
            this.boardSprite.drawFrame(gfx, 35, 35, this.screenWidth, this.screenHeight);
            this.boardSprite.drawFrame(gfx, 23, 23, this.screenWidth, 0);
            this.boardSprite.drawFrame(gfx, 24, 24, 0, this.screenHeight);
        } else {
            ox = SpriteSheet.frameData[this.boardSprite.getOffsets()[0] + 50 + 3];
            this.boardSprite.drawFrame(gfx, 17, 17, 0, 0);
            this.boardSprite.drawFrame(gfx, 18, 18, this.screenWidth, this.screenHeight);
            this.boardSprite.drawFrame(gfx, 19, 19, this.screenWidth, 0);
            this.boardSprite.drawFrame(gfx, 20, 20, 0, this.screenHeight);
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(this.pageStart + 1);
        buffer.append('-');
        // The label reads page-position, both counted from 1. For example, index 10 on page 1
        // gives "2-3".
        buffer.append(index - this.pageStart * 8 + 1);
        char[] label = buffer.toString().toCharArray();

        this.smallFont2.drawChars(gfx, label, 0, label.length, this.screenWidth >> 1, this.screenHeight - this.smallFont2.getHeight() - this.marginY - 3, 17);

        // Seven ints per layout in layoutData; [6] is the layout's first cell in cellPositions.
        int base = index * 7;
        int pos = this.layoutData[base + 6];
        // layoutData[2] counts cells plus stacks, so stop spans both coordinate pairs. The last
        // (stack count * 2) bytes are stack positions.
        int stop = pos + this.layoutData[base + 2] * 2;

        int pages = this.layoutData[base + 5];

        int w = this.screenWidth - (this.marginX << 1);
        int h = this.screenHeight - (this.marginY << 1);
        int ofsY = this.marginY;
        int gridHeight = 3 * (h >> 2);
        int cellY = gridHeight + this.smallFont2.getHeight();

        int gw = this.layoutData[base + 3];
        int gh = this.layoutData[base + 4];
        int px = (w - this.cellWidth) / gw;
        int py = (ofsY - gridHeight - this.cellHeight) / gh;
        int zx = 7, zy = 10;
        // Coordinates are scaled by px / zx. The numerator is capped at one cell size.
        if (7 * px > this.cellWidth) px = this.cellWidth;
        if (10 * py > this.cellHeight) py = this.cellHeight;
        // When the scale is too small, px becomes the full cell width and the divisor grows until
        // the grid fits the inner width.
        if (px <= 7) { zx = 8; for (px = this.cellWidth; gw * px / zx > w; zx++); }
        if (py <= 10) { zy = 11; for (py = this.cellHeight; gh * px / zy > h; zy++); }

        // Centres the scaled grid horizontally, allowing one cell width for the last column.
        int gxo = this.screenWidth - (gw * px / zx + this.cellWidth) >> 1;
        int gyo = ofsY + (gridHeight - gh * py / zy + this.cellHeight) >> 1;

        int limit = this.bestLevel;
        if (this.bonusMode) limit = this.levelNumber2;

        int li;
        int li2;
        // Levels below the unlock limit use frames 1 and 3, and locked ones use 2 and 4.
        if (index < limit) { li = 1; li2 = 3; }
        else { li = 2; li2 = 4; }
        int pc = 1;
        // Each position is an x,y byte pair. The pre-increment inside the draw call consumes the
        // y, so the loop steps two bytes per cell.
        for (; pos < stop; pos++) {
            if (pos < stop - (pages << 1)) {
                this.boardSprite.drawFrame(gfx, li, li, gxo + this.cellPositions[pos] * px / zx, gyo + this.cellPositions[++pos] * py / zy);
                pc = 1; continue;
            }
            // pc marks the first stack position. Three extra cells are drawn to its left, spaced
            // by cell width plus 3, but only when layoutData[1] and layoutData[2] differ.
            if (pc != 0) {
                int sxo = gxo + this.cellPositions[pos] * px / zx;
                int syo = gyo + this.cellPositions[pos + 1] * py / zy;
                if (this.layoutData[base + 1] != this.layoutData[base + 2])
                    for (int i = 0; i < 3; i++)
                        this.boardSprite.drawFrame(gfx, li, li, sxo - this.cellWidth - 3 - 3 * i, syo);
                pc = 0;
            }
            this.boardSprite.drawFrame(gfx, li2, li2, gxo + this.cellPositions[pos] * px / zx, gyo + this.cellPositions[++pos] * py / zy);
        }

        // Outside bonus mode only the best-value text is shown. Bonus mode alternates it with the
        // confirm text per blinkOn. Locked levels show a fixed label instead.
        if (!this.bonusMode && index < this.bestLevel) {
            if (this.messageLines != null)
                drawTextBlock(gfx, this.smallFont2, this.messageLines, 0, cellY, this.screenWidth - 2 * this.marginX, 0, this.messageLines.length, true);
        } else if (this.bonusMode && index < limit) {
            if (this.blinkOn) {
                if (this.confirmLines != null)
                    drawTextBlock(gfx, this.smallFont2, this.confirmLines, this.marginX, cellY, this.screenWidth - 2 * this.marginX, 0, this.confirmLines.length, true);
            } else {
                if (this.messageLines != null)
                    drawTextBlock(gfx, this.smallFont2, this.messageLines, this.marginX, cellY, this.screenWidth - 2 * this.marginX, 0, this.messageLines.length, true);
            }
        } else {
            char[] text = stringAt(33, this.buttonLabels, 0);
            this.smallFont2.drawChars(gfx, text, 0, text.length, this.screenWidth - this.smallFont2.charsWidth(text, 0, text.length) >> 1, cellY, 20);
        }

        boolean bool1, bool2;
        int firstIdx = this.pageStart * 8;
        int lastIdx = Math.min((this.pageStart + 1) * 8 - 1, this.layoutCount - 1);
        // No left arrow on the page's first level and no right arrow on its last. A page with one
        // level gets only the right arrow, because the first-level test is made first.
        if (index == firstIdx) { bool1 = false; bool2 = true; }
        else { if (index == lastIdx) { bool1 = true; bool2 = false; }
            else { bool1 = true; bool2 = true; } }
        if (bool1) this.boardSprite.drawFrame(gfx, 30, 30, ox, this.screenHeight >> 1);
        if (bool2) { short w1 = SpriteSheet.frameData[this.boardSprite.getOffsets()[2] + 217 + 2]; this.boardSprite.drawFrame(gfx, 31, 31, this.screenWidth - ox - w1, this.screenHeight >> 1); }
    }

    private void onAnimationEnd(SpriteSheet sheet, int screenId) {
        int itemId = sheet.getSelectedIndex();
        switch (screenId) {
            case 48:
                this.pageStart = itemId;
                this.currentLevel2 = this.pageStart * 8;
                startAnimation(sheet, false);
                setScreen(49);
                return;
            case 49:
                if (this.currentLevel2 < this.bestLevel) {
                    replaceUndo(11);
                    return;
                }
                break;
            case 50:
                this.pageStart = itemId;
                // Jumps to the last reached level only when it lies after the first slot of this
                // page and the page is full. Otherwise the page opens on its first level. For
                // example, levelNumber2 = 11 on page 1 of 16 layouts gives index 10.
                if (this.levelNumber2 - 1 > this.pageStart * 8 && (
                    this.pageStart + 1) * 8 <= this.layoutCount && this.levelNumber2 - 1 < (this.pageStart + 1) * 8) {
                    this.currentLevel2 = this.levelNumber2 - 1;
                } else {
                    this.currentLevel2 = this.pageStart * 8;
                }
                startAnimation(sheet, false);
                setScreen(51);
                return;
            case 51:
                // Progress is saved once, on the first entry, and never while autoPlay is set.
                if (!this.gameOver2) {
                    this.gameOver2 = true;
                    if (!this.autoPlay) saveProgress(-1);
                }
                if (this.currentLevel2 < this.levelNumber2) {
                    // Earlier levels go through screen 52 first. The newest reached level leaves
                    // the menu directly.
                    if (this.currentLevel2 < this.levelNumber2 - 1) { startAnimation(sheet, false);
                        setScreen(52); }
                    else { replaceUndo(15);
                    }
                    return;
                }
                break;
            case 52:
                // A confirm while the screen is still animating only finishes the animation step;
                // the action waits for the next confirm.
                if (isAnimationDone()) {
                    replaceUndo(15);
                } else {
                    finishAnimationStep();
                }
                return;
            case 53:
                if (isAnimationDone()) {
                    startAnimation(sheet, false);
                    setScreen(50);
                } else {
                    finishAnimationStep();
                }
                return;
            case 54:
                if (isAnimationDone()) {
                    resetProgress();
                    if (!isOperatorCommunity()) {
                        replaceUndo(6);
                    } else {
                        replaceUndo(5);
                        setScreen(5);
                    }
                } else {
                    finishAnimationStep();
                }
                return;
            case 55:
                if (isAnimationDone()) {
                    startAnimation(sheet, false);
                    enterLevelMenu();
                } else {
                    finishAnimationStep();
                }
                return;
            case 57:
            case 58:
                if (isAnimationDone()) {
                    startAnimation(sheet, false);
                    advanceState(peekUndo(), -1);
                } else {
                    finishAnimationStep();
                }
                return;
        }
    }

    private void handleCommand(SpriteSheet sheet, int commandId, Object target) {
        switch (commandId) {
            case 48:
            case 50:
                if (target == this.anchor) {
                    replaceUndo(5);
                }
                break;
            case 49:
                if (target == this.okCommand) {
                    replaceUndo(11);
                    return;
                }
                startAnimation(sheet, true);
                setScreen(48);
                break;
            case 51:
                startAnimation(sheet, true);
                setScreen(50);
                break;
            case 52:
                startAnimation(sheet, true);
                setScreen(51);
                break;
            case 53:
                replaceUndo(5);
                break;
            case 28:
                if (target == this.continueCommand) {
                    resetAudio();
                    advanceState(peekUndo(), -1);
                }
                break;
            case 56:
                if (target == this.activeTarget) {
                    enterConfirm(56, 56);
                    // In state 9 the screen gets the best value of the current level, otherwise
                    // extraCount.
                    if (peekUndo() == 9) changeScreen(this.levelBest[this.currentLevel2]);
                    else changeScreen(this.extraCount);
                } else {
                    advanceState(peekUndo(), -1);
                }
                break;
        }
    }

    private void enterLevelMenu() {
        // With no level names there is nothing to list, so the reset screen 54 is shown instead.
        if (this.levelNames.length == 0) {
            setScreen(54);
            return;
        }
        setScreen(50);
        // The page and index are set after setScreen(50); building that screen reads only
        // levelNumber2.
        this.pageStart = (this.levelNumber2 - 1) / 8;
        this.currentLevel2 = this.levelNumber2 - 1;
    }

    private void releaseLayout() {
        this.cellPositions = null;
        this.layoutData = null;
        this.stringTable = this.altStrings = null;
    }

    private void advanceState(int from, int to) {
        // Moving to states 5, 14 or 10 cancels any running transition.
        if (to == 5 || to == 14 || to == 10) this.animating = false;

        // Entering state 5 clears dirty4, so screen 56 is never shown on that path.
        if (to == 5) this.dirty4 = false;

        // Screen 56 takes precedence and is shown at most once per dirty4 being set. After that,
        // state 9 returns to the best-level menu.
        if (isOperatorCommunity() && !this.autoPlay && this.dirty4) { this.dirty4 = false;
            setScreen(56);
        }
        else if (from == 9) setScreen(48);
        else
        { this.pageStart = (this.levelNumber2 - 1) / 8;
            this.currentLevel2 = this.levelNumber2 - 1;
            // Without the one-time flag, screen 53 is shown. After the flag, gameOver leads once
            // to screen 55, and otherwise to the reached-level menu.
            if (!this.gameOver2) setScreen(53);
            else if (this.gameOver) {
                this.pageStart = (this.levelNumber2 - 1) / 8;
                this.currentLevel2 = this.levelNumber2 - 1;
                this.gameOver = false;
                setScreen(55);
            } else {
                setScreen(50);
            } }
    }

    private void resetProgress() {
        this.levelNumber2 = 1;
        this.gameOver2 = false;
        // Both values become 0, the first page and first level.
        this.pageStart = (this.levelNumber2 - 1) / 8;
        this.currentLevel2 = this.levelNumber2 - 1;
        this.savedFlags = new boolean[32];
        // These arrays are sized from layoutCount, so the layouts must be loaded before a reset.
        this.completedLevels = new boolean[this.layoutCount];
        this.fieldValues = new int[this.layoutCount];
        recalcTotalScore();
    }

    // Each layout takes seven ints in layoutData: first byte, checksum of the two
    // visibility rows, cell count plus stack count, grid width, grid height,
    // stack count and the layout's first index in cellPositions.
    private void loadLayout() {
        // Both write indexes start at -1 because every write pre-increments.
        int ic = -1, id = -1;
        try {
            DataInputStream in = Assets.openStream("/layout.dat");
            try {
                this.layoutCount = in.readByte();
                this.layoutData = new int[this.layoutCount * 7];
                // The stream gives the total number of coordinate pairs; each pair takes two
                // bytes.
                this.cellPositions = new byte[in.readInt() * 2];
                for (int level = 0; level < this.layoutCount; level++) {

                    this.layoutData[++ic] = in.readByte();
                    in.readByte();
                    byte grids = in.readByte();
                    byte[] cViz = new byte[10];
                    byte[] rViz = new byte[10];
                    for (int j = 0; j < 10; j++) cViz[j] = in.readByte();
                    for (int j = 0; j < 10; j++) rViz[j] = in.readByte();
                    this.layoutData[++ic] = checksum(cViz, rViz);
                    short cells = in.readShort();
                    this.layoutData[++ic] = cells + grids;
                    // The start of this layout's cells, taken before they are written.
                    int x = id + 1;
                    for (int j = 0; j < cells; j++) {
                        this.cellPositions[++id] = in.readByte();
                        this.cellPositions[++id] = in.readByte();
                    }
                    this.layoutData[++ic] = in.readByte();
                    this.layoutData[++ic] = in.readByte();
                    byte stacks = in.readByte();
                    this.layoutData[++ic] = grids;
                    for (int k = 0; k < stacks; k++) {
                        // Only as many stack positions as the earlier count byte allows are kept.
                        // The rest are read and dropped so the stream stays aligned.
                        if (k < grids) {
                            this.cellPositions[++id] = in.readByte();
                            this.cellPositions[++id] = in.readByte();
                        } else {
                            in.readByte();
                            in.readByte();
                        }
                    }
                    this.layoutData[++ic] = x;
                    // Ten trailing bytes per layout are skipped.
                    for (int n = 0; n < 10; n++) in.readByte();
                }
            } finally {
                in.close();
            }

        } catch (Exception exception) {}

        // Any read error ends loading silently, and the cell size is still read from the board
        // sprite afterwards.
        this.cellWidth = SpriteSheet.frameData[this.boardSprite.getOffsets()[2] + 7 + 2];
        this.cellHeight = SpriteSheet.frameData[this.boardSprite.getOffsets()[2] + 7 + 3];
    }

    private void initLevelCount() {
        // Unlocks every level on both lists. Progress is saved only when autoPlay is off.
        this.bestLevel = this.layoutCount;
        this.levelNumber2 = this.layoutCount;

        if (!this.autoPlay) saveProgress(-1);
    }

    private SpriteSheet buildLevelScreen(Object i, int state, int nextState, Object h0, int state2) {
        char[][] text = null;
        int[] levels = this.levelBest;
        // Bonus mode shows the per-level field values instead of the best values. A zero value
        // shows no text.
        if (this.bonusMode) levels = this.fieldValues;
        if (levels[this.currentLevel2] != 0) {
            text = new char[1][];
            text[0] = Integer.toString(levels[this.currentLevel2]).toCharArray();
            this.messageLines = layoutText(this.smallFont2, stringAt(196, this.stringTable, 4), this.screenWidth - 2 * this.marginX, text);
        } else {
            this.messageLines = null;
        }

        // The confirm text exists only on the reached-level preview and for unlocked levels.
        if (nextState == 51 && this.currentLevel2 < this.levelNumber2) {
            text = new char[1][];
            text[0] = Integer.toString(this.extraCount).toCharArray();
            this.confirmLines = layoutText(this.smallFont2, stringAt(195, this.stringTable, 4), this.screenWidth - 2 * this.marginX, text);
        } else {
            this.confirmLines = null;
        }

        // Restarts the blink timer so each newly shown level begins a full interval.
        this.idleTicks = 0;

        createScreen(nextState, 1, null, state, state2, i, h0);
        addScreenItem(nextState, 0, new char[0], (char[][]) null, -1);
        SpriteSheet sheet = buildScreen();
        // The full level index is stored, because the transition uses it to redraw this tile.
        sheet.setData(new Integer(this.currentLevel2));
        return sheet;
    }
}
