package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    public char[][] messages;
    public char[] digitChars;
    private int animStep;
    private SpriteSheet font;
    private int pendingScreen;
    private int itemPadding;
    private int animFrame;
    private byte[] cellFlags2;
    private byte[] columnCounts;
    private int cursorIndex;
    private int state;
    private byte[] cardX;
    private byte[] cardY;
    private byte[] cardFace;
    private byte[] cardSuit;
    private byte[] cardStates;
    private int cardCount;
    private SpriteSheet smallFont;
    private int comboTimer;
    private SpriteSheet background;
    private int backgroundWidth;
    private int scaleNum;
    private int scaleDen;
    private int scaleNumY;
    private int scaleDenY;
    private int[] fromX2;
    private int[] endTimes;
    private int[] durations;
    private int[] counters;
    private int[] fadeSteps;
    private int[] intArrayI;
    private int[] intArrayJ;
    private Animation animA;
    private Animation animB;
    private int hoverCard;
    private boolean[] achievedFlags;
    private boolean[] achievements;
    public int lastKey;
    public int cropY;
    public int cropWidth;
    private int dialogState;
    private char[][] menuText1;
    private char[][] menuText2;
    private boolean isAnimating;
    private int animTicks;
    private int innerWidth;
    private int innerHeight;
    private int menuX;
    private int boardDrawX;
    private int boardDrawY;
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    private boolean finished;
    /**
     * Parallel dirty-rectangle arrays filled by addHitRect: hitRectXs holds x, colWidths holds y,
     * hitRectWs holds width and colOffsets holds height. dirtyCount is the number used.
     */
    private int[] hitRectXs;
    private int[] colWidths;
    private int[] hitRectWs;
    private int[] colOffsets;
    private int dirtyCount;
    public boolean paused3;
    private SpriteSheet smallFont2;
    private SpriteSheet boardSprite;
    private SpriteSheet buttonPanel;
    public Object cacheW;
    public Object activeTarget;
    public Object cacheA;
    public Object backLabel;

    /**
     * Does nothing in state 8. animTicks is not advanced here; it restarts at 0 unless a dialog is
     * already open (dialogState 1).
     */
    private void showMessage() {
        if (state != 8) {
            if (dialogState != 1) {
                animTicks = 0;
            }
            isAnimating = true;
            int textIndex = 198 + animTicks;
            // Any index past 222 closes the dialog instead of drawing.
            if (textIndex > 222) {
                dialogState = 0;
                return;
            }
            short panelHeight = SpriteSheet.frameData[buttonPanel.getOffsets()[2] + 378 + 3];
            // Enough newlines to fill the panel height plus one. For example, panel height 40 with
            // font height 9 gives 40 / 12 + 1 = 4.
            int rows = panelHeight / (smallFont2.getFontHeight() + 3) + 1;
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
            layoutAndDraw(textIndex, menuText1, 5, lines);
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
            if (!achievements[i] && achievedFlags[i]) {
                switch (i) {
                    case 0:
                        cropY = 600;
                        dialogState = 2;
                        handled = true;
                        break;
                    case 1:
                        showText = true;
                        textIndex = 198;
                        break;
                    case 2:
                        cropY = 600;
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
                        cropY = 600;
                        dialogState = 3;
                        handled = true;
                        break;
                    case 6:
                        showText = true;
                        textIndex = 202;
                        break;
                    case 7:
                        cropY = 600;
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
                        cropY = 600;
                        dialogState = 5;
                        handled = true;
                        break;
                    case 15:
                        showText = true;
                        textIndex = 212;
                        break;
                    case 16:
                        cropY = 600;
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
            // Runs on every pass, so after the loop cropWidth holds the handled slot, or 31 when
            // nothing was handled.
            cropWidth = i;
            if (blankLines) {
                short panelHeight = SpriteSheet.frameData[buttonPanel.getOffsets()[2] + 378 + 3];
                int rows = panelHeight / (smallFont2.getFontHeight() + 3) + 1;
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
                layoutAndDraw(textIndex, menuText1, 5, lines);
                handled = true;
            }
            // This must come after layoutAndDraw, which sets dialogState to 1; these two override
            // it with 6 or 7. Slot 27 sets blankLines without either flag, so its dialog stays in
            // state 1.
            if (openBlankDialog) {
                dialogState = 6;
                cropY = 600;
            }
            if (openTextDialog) {
                dialogState = 7;
                cropY = 600;
            }
            // Slots with no case (29 to 31) are never handled, so their pending flag stays set.
            if (handled) {
                achievedFlags[i] = false;
                // Slot 8 is cleared from the pending list but never recorded as achieved, so it
                // can be raised and shown again. Every other handled slot shows only once.
                if (i != 8) {
                    achievements[i] = true;
                }
                lastKey = 0;
            }
        }
    }

    private void layoutAndDraw(int textIndex, char[][] table, int kind, char[][] extraLines) {
        // The box spans the screen minus menuX on each side and starts at half the screen height.
        // layoutText then shrinks the height to fit the text.
        boardDrawX = screenWidth - (menuX << 1);
        boardDrawY = screenHeight >> 1;
        boardDrawY = layoutText(boardDrawX, boardDrawY, getText(textIndex, table, kind), extraLines);
        playSound(10, 1);
        // Only kind 5 marks the dialog as open.
        if (kind == 5) {
            dialogState = 1;
        }
    }

    private int layoutText(int width, int height, char[] text, char[][] extraLines) {
        // Width 200 leaves 200 - 4 - 8 = 188 for text.
        innerWidth = width - 4 - 8;
        innerHeight = height - 4 - (Math.max(0, getTopPad()) << 1);
        // At most three lines are shown at once; the rest scrolls.
        if (innerHeight / (backgroundWidth + 3) > 3) {
            innerHeight = (backgroundWidth + 3) * 3;
            height = innerHeight + 4 + (Math.max(0, getTopPad()) << 1);
        }
        menuText2 = wrapTextOn(background, text, innerWidth, extraLines);
        initScroller(innerHeight, menuText2.length, backgroundWidth + 3, 0, true);
        paused3 = true;
        int lineCount = menuText2.length;
        // When the text does not fit, the box keeps its full height and scrolls.
        if (getVisibleLineCount() < lineCount) {
            return height;
        }
        // Drops the gap after the last line. With backgroundWidth 10, two lines take 2 * 13 - 3 =
        // 23, plus 4 and twice the top pad (never below 0).
        int textHeight = lineCount * (backgroundWidth + 3) - 3;
        return 4 + (Math.max(0, getTopPad()) << 1) + textHeight;
    }

    private void drawTextBox(Graphics g, int x, int y, char[][] lines, int width, int height) {
        short border = SpriteSheet.frameData[boardSprite.getOffsets()[0] + 20 + 4];
        // The dirty rectangle counts the border twice, while the panel is drawn with one border
        // added.
        addHitRect(x, y, width, height + 2 * border);
        drawPanel(g, x, y, width, height + border);
        int top = y + border / 2;
        int textX = x + 2 + 4;
        int textY = top + 2 + 0 + getTopPad();
        drawTextLines(g, background, lines, textX, textY, innerWidth, getFirstVisibleLine(), getVisibleLineCount(), true);
        g.setColor(0);
        int arrowX = x + width - 2 - getRightPad();
        int upArrowY = top + 2;
        int downArrowY = top + height - 2 - getTopPad();
        // The up and down arrows appear only when the text can scroll that way.
        if (!isScrolledToTop()) {
            boardSprite.drawFrame(g, 33, -1, arrowX, upArrowY);
        }
        if (!isScrolledToBottom()) {
            boardSprite.drawFrame(g, 32, -1, arrowX, downArrowY);
        }
    }

    private int getRightPad() {
        // Read from boardSprite's frame data, so this changes with that sprite.
        return SpriteSheet.frameData[boardSprite.getOffsets()[2] + 231 + 2];
    }

    private int getTopPad() {
        return SpriteSheet.frameData[boardSprite.getOffsets()[2] + 231 + 3];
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
                        if (foreground && (!highlight || i != hoverCard)) {
                            break;
                        }
                        // Board coordinates are multiplied before dividing to keep precision, e.g.
                        // 40 * 3 / 2 = 60.
                        drawCard(g, x + cardX[i] * scaleNum / scaleDen, y + cardY[i] * scaleNumY / scaleDenY, cardFace[i], cardSuit[i], false,
                                highlight && i == hoverCard, false, false);
                        break;
                    case 2:
                        // Empty slots belong to the back layer only.
                        if (!foreground) {
                            drawEmptySlot(g, x + cardX[i] * scaleNum / scaleDen, y + cardY[i] * scaleNumY / scaleDenY);
                        }
                        break;
                    case 4:
                        if (foreground) {
                            drawDragCard(g, x + cardX[i] * scaleNum / scaleDen, y + cardY[i] * scaleNumY / scaleDenY);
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
            int card = intArrayI[0];
            // Linear step from start to end, e.g. from 10 to 50 at step 2 of 8 gives 10 + 2 * 40 /
            // 8 = 20. intArrayJ[0] must not be zero. The card drawn is intArrayI[0], not
            // movingCard.
            int px = fromX2[0] + fadeSteps[0] * (durations[0] - fromX2[0]) / intArrayJ[0];
            int py = endTimes[0] + fadeSteps[0] * (counters[0] - endTimes[0]) / intArrayJ[0];
            addHitRect(x + px * scaleNum / scaleDen, y + py * scaleNumY / scaleDenY, getCardWidth(), getCardHeight());
            drawCard(g, x + px * scaleNum / scaleDen, y + py * scaleNumY / scaleDenY, cardFace[card], cardSuit[card], false, false, false, false);
        }
    }

    private void drawEmptySlot(Graphics g, int x, int y) {
        boolean visible = true;
        // Uses the same culling rule as drawCard.
        if (!finished && dialogState == 0) {
            visible = rectsIntersect(clipLeft, clipRight, clipTop, clipBottom, x, y, getCardWidth(), getCardHeight());
        }
        if (visible) {
            smallFont.drawFrame(g, 181, -1, x, y);
        }
    }

    private void drawCard(Graphics g, int x, int y, int face, int suit, boolean selected, boolean highlighted, boolean zoomed, boolean force) {
        boolean visible = true;
        // Off-screen culling applies only while the dirty list has room and no dialog is open. A
        // full redraw or an open dialog draws every card, and force draws regardless.
        if (!finished && dialogState == 0) {
            visible = rectsIntersect(clipLeft, clipRight, clipTop, clipBottom, x, y, getCardWidth(), getCardHeight());
        }
        if (visible || force) {
            int frame = 0;
            boolean special = false;
            // Suit 10 draws from buttonPanel instead of smallFont. Each face 13 to 22 has its own
            // frame for animFrame 1, 4 and 2, and a base frame for any other value.
            if (suit == 10) {
                switch (face) {
                    case 13:
                        frame = animFrame == 1 ? 21 : animFrame == 4 ? 43 : animFrame == 2 ? 32 : 1;
                        special = true;
                        break;
                    case 14:
                        frame = animFrame == 1 ? 30 : animFrame == 4 ? 52 : animFrame == 2 ? 41 : 10;
                        special = true;
                        break;
                    case 15:
                        frame = animFrame == 1 ? 22 : animFrame == 4 ? 44 : animFrame == 2 ? 33 : 2;
                        special = true;
                        break;
                    case 16:
                        frame = animFrame == 1 ? 23 : animFrame == 4 ? 45 : animFrame == 2 ? 34 : 3;
                        special = true;
                        break;
                    case 17:
                        frame = animFrame == 1 ? 24 : animFrame == 4 ? 46 : animFrame == 2 ? 35 : 4;
                        special = true;
                        break;
                    case 18:
                        frame = animFrame == 1 ? 27 : animFrame == 4 ? 49 : animFrame == 2 ? 38 : 7;
                        special = true;
                        break;
                    case 19:
                        frame = animFrame == 1 ? 28 : animFrame == 4 ? 50 : animFrame == 2 ? 39 : 8;
                        special = true;
                        break;
                    case 20:
                        frame = animFrame == 1 ? 26 : animFrame == 4 ? 48 : animFrame == 2 ? 37 : 6;
                        special = true;
                        break;
                    case 21:
                        frame = animFrame == 1 ? 25 : animFrame == 4 ? 47 : animFrame == 2 ? 36 : 5;
                        special = true;
                        break;
                    case 22:
                        frame = animFrame == 1 ? 29 : animFrame == 4 ? 51 : animFrame == 2 ? 40 : 9;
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
                    // Faces 10 to 12 pick alternate frames depending on animFrame. The other faces
                    // use a fixed offset that falls as the face rises.
                    case 10:
                        if (animFrame == 1) {
                            frame += 15;
                            break;
                        }
                        if (animFrame == 3) {
                            frame += 16;
                            break;
                        }
                        frame += 3;
                        break;
                    case 11:
                        if (animFrame != 1 && animFrame != 3) {
                            frame += 2;
                            break;
                        }
                        frame += 14;
                        break;
                    case 12:
                        if (animFrame == 1) {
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
                int scale = Assets.div(Assets.fromInt(getZoomedCardHeight()), Assets.fromInt(getCardHeight()));
                int zoomedWidth = Assets.toInt(Assets.mul(Assets.fromInt(getCardWidth()), scale));
                int zoomedHeight = Assets.toInt(Assets.mul(Assets.fromInt(getCardHeight()), scale));
                int offsetX = zoomedWidth / 2 - getCardWidth() / 2;
                int offsetY = zoomedHeight / 2 - getCardHeight() / 2;
                if (special) {
                    buttonPanel.drawFrame(g, 53, -1, x - offsetX, y - offsetY);
                    buttonPanel.drawScaledFrame(g, frame, frame, x - offsetX, y - offsetY, scale);
                } else {
                    smallFont.drawFrame(g, 258, -1, x - offsetX, y - offsetY);
                    smallFont.drawScaledFrame(g, frame, frame, x - offsetX, y - offsetY, scale);
                }
                addHitRect(x - offsetX, y - offsetY, zoomedWidth, zoomedHeight);
            } else if (special) {
                buttonPanel.drawFrame(g, 54, -1, x, y);
                buttonPanel.drawFrame(g, frame, frame, x, y);
            } else {
                smallFont.drawFrame(g, 0, -1, x, y);
                smallFont.drawFrame(g, frame, frame, x, y);
            }
            if (selected) {
                smallFont.drawFrame(g, 182, -1, x, y);
            }
            // The highlight overlay uses animB's current frame and adds its own dirty rectangle.
            if (highlighted) {
                animB.sprite.drawFrame(g, animB.frame, -1, x, y);
                addHitRect(x, y, getCardWidth(), getCardHeight());
            }
        }
    }

    private void drawDragCard(Graphics g, int x, int y) {
        short glowWidth = SpriteSheet.frameData[smallFont.getOffsets()[2] + 1575 + 2];
        short glowHeight = SpriteSheet.frameData[smallFont.getOffsets()[2] + 1575 + 3];
        // Widens the dirty rectangle by the card/glow size difference on every side. For example,
        // card width 30 and glow width 36 give x - 6 and width 36 + 12 = 48.
        addHitRect(x - Math.abs(getCardWidth() - glowWidth), y - Math.abs(getCardHeight() - glowHeight),
                glowWidth + 2 * Math.abs(getCardWidth() - glowWidth), glowHeight + 2 * Math.abs(getCardHeight() - glowHeight));
        animA.sprite.drawFrame(g, animA.frame, -1, x, y);
    }

    /** Records a dirty rectangle; when the list is full the whole screen is marked for redraw. */
    private void addHitRect(int x, int y, int width, int height) {
        // Holds 29 rectangles at most. After that, finished switches off culling in drawCard and
        // drawEmptySlot, so everything is drawn.
        if (dirtyCount < 29) {
            hitRectXs[dirtyCount] = x;
            colWidths[dirtyCount] = y;
            hitRectWs[dirtyCount] = width;
            colOffsets[dirtyCount] = height;
            dirtyCount++;
            return;
        }
        finished = true;
    }
}
