package ixtetec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas implements Runnable {

    public int screenWidth;
    public int screenHeight;
    public char[][] messages;
    private Object currentIcon;
    private Object bottomLabel;
    public Object userObject;
    public boolean paused2;
    public int screenMode;
    public int screenStep;
    private char[] playerName2;
    private int pendingScreen;
    private int menuScroll;
    private int animFrame;
    private int scrollRow;
    private int scrollStep;
    private int cursorPos;
    public boolean visible;
    private int levelNumber2;
    private int[] fieldValues;
    private boolean[] completedLevels;
    private int bestLevel;
    private boolean gameOver;
    private boolean gameOver2;
    private int[] levelBest;
    private char[][] pageNames;
    private int[] lineKeys;
    private char[][] lineTexts;
    private int focusedItem;
    private Image emblemImage;
    private Image splashImage;
    private boolean hasBonus;
    private char[][] footerLines;
    private int menuHeight;
    private int menuWidth;
    private SpriteSheet smallFont2;
    private SpriteSheet activePanel;
    private Image panelImage;
    private SpriteSheet boardSprite;
    private SpriteSheet headerSprites;
    public Object okLabel;
    public Object backLabel;
    public Object menuLabel;
    public Object exitLabel;
    public Object selectLabel;
    private char[] levelNames;
    private boolean[] savedFlags;
    private int marginX;
    private int marginY;
    private int buttonWidth3;
    private int buttonHeight;
    private int buttonGap;
    private SpriteSheet borderSprites;
    private Animation ambientAnim;
    private SpriteSheet iconSprites;

    /** Draws page using the given graphics. */
    private void drawPage(final Graphics g, final SpriteSheet page) {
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
                        y += drawStoryTitle(g, y);
                    }

                    // Draw menu panel
                    y += 3;
                    // Each message line takes line height plus 3; for example, 2 lines at height
                    // 10 add 26 pixels to the panel.
                    final int panelHeight = page.getLines() == null ? 0 :
                        smallFont2.getLineHeight() * page.getLines().length + 3 * page.getLines().length;
                    final short borderHeight = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 20 + 4];
                    int listenersHeight = 0;
                    // Only type -9 has footer lines, and the panel grows to hold them.
                    if(page.getType() == -9) {
                        listenersHeight = footerLines.length * (smallFont2.getLineHeight() + 3);
                    }
                    final int height = menuHeight + panelHeight + borderHeight + listenersHeight;
                    drawPanel(g, screenWidth / 2 - menuWidth / 2, y, menuWidth, height);
                    // Text starts half a border height down, inside the panel frame.
                    y += borderHeight / 2;
                    // Put message text
                    if(page.getLines() != null) {
                        g.setColor(0xffffff);
                        for (int cnt = 0; cnt < page.getLines().length; ++cnt) {
                            smallFont2.drawText(g, page.getLines()[cnt], 0,
                                    page.getLines()[cnt].length, screenWidth / 2, y, 401);
                            y += smallFont2.getLineHeight() + 3;
                        }
                    }
                    // Put button text
                    if(page.getRows() != null) {
                        // Draw menu items
                        final short WIDTH = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 50 + 3];
                        drawOptionList(g, screenWidth / 2 - menuWidth / 2 +
                            + WIDTH / 2, y, menuHeight, page, menuWidth - WIDTH);
                    }
                    // Put footer texts
                    if(page.getType() == -9) {
                        g.setColor(0xffffff);
                        y += menuHeight;
                        for (int cnt = 0; cnt < footerLines.length; ++cnt) {
                            smallFont2.drawText(g, footerLines[cnt], 0,
                                    footerLines[cnt].length, screenWidth / 2, y, 273);
                            y += smallFont2.getLineHeight() + 3;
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
                if(hasBonus) {
                    // The bonus text is anchored to the bottom margin, growing upward with the row
                    // count.
                    final int y = screenHeight - marginY -
                        activePanel.getLineHeight() * page.getRows()[0].length;
                    drawTextBlock(g, activePanel, page.getRows()[0], marginX, y,
                            screenWidth - marginX * 2, getAnimationValue(), animationSpeed(), true);
                }
                break;
            case -6:{
                    // Draw logo
                    drawLogo(g);
                    // Draw text title
                    int y = 0;
                    y += 3 + drawStoryTitle(g, 3);
                    // Centre in the remaining space
                    final int space = screenHeight - y;
                    y += space / 2;
                    // Draw panel
                    if(page.getRows()[0][0].length != 0) {
                        final int spaceH = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 20 + 4] * 2;
                        drawPanel(g, screenWidth / 2 - menuWidth / 2, y - spaceH / 2,
                                menuWidth, page.getRows()[0].length * (smallFont2.getLineHeight() + 3) + spaceH);
                    }
                    // Draw text
                    drawTextBlock(g, smallFont2, page.getRows()[0], marginX, y,
                            screenWidth - marginX * 2, getAnimationValue(), animationSpeed(), true);
                    break;
                }
            case -3:{
                    // Draw logo
                    drawLogo(g);
                    int height2 = 0;
                    if(page.getLines() != null) {
                        height2 = page.getLines().length * (smallFont2.getLineHeight() + 3) + 3;
                    }
                    // Draw panel
                    final int spaceY = screenHeight / 2 - (page.getRows()[0].length * (smallFont2.getLineHeight() + 3) + height2) / 2;
                    final int spaceH = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 20 + 4];
                    drawPanel(g, screenWidth / 2 - menuWidth / 2, spaceY - spaceH,
                            menuWidth, page.getRows()[0].length * (smallFont2.getLineHeight() + 3) + height2 + spaceH * 2);
                    // Draw additional text
                    int tmpY = spaceY;
                    if(page.getLines() != null) {
                        g.setColor(0xffffff);
                        for (int cnt = 0; cnt < page.getLines().length; ++cnt) {
                            smallFont2.drawText(g, page.getLines()[cnt], 0,
                                    page.getLines()[cnt].length, screenWidth / 2, tmpY, 401);
                            tmpY += smallFont2.getLineHeight() + 3;
                        }
                        tmpY += 3;
                    }
                    // Draw page text
                    drawTextBlock(g, smallFont2, page.getRows()[0], marginX, tmpY,
                            screenWidth - marginX * 2, getAnimationValue(), animationSpeed(), true);
                    break;
                }
            case 0:{
                    drawBackground2(g);
                    int tmpY = marginY;
                    // Draw menu title
                    final short pad2 = SpriteSheet.frameTable[headerSprites.getFrameData()[2] + 35 + 2];
                    final short pad3 = SpriteSheet.frameTable[headerSprites.getFrameData()[2] + 35 + 3];
                    headerSprites.drawFrame(g, 5, 5, screenWidth / 2 - pad2 / 2, marginY);
                    tmpY += pad3;
                    // Put message text
                    if(page.getLines() != null) {
                        g.setColor(0xffffff);
                        for (int cnt = 0; cnt < page.getLines().length; ++cnt) {
                            smallFont2.drawText(g, page.getLines()[cnt], 0,
                                    page.getLines()[cnt].length, screenWidth / 2, tmpY, 401);
                            tmpY += smallFont2.getLineHeight() + 3;
                        }
                    }
                    // Draw menu items
                    drawOptionList(g, buttonWidth3, tmpY, menuHeight, page, screenWidth - buttonWidth3 * 2);
                    // Draw background
                    drawBackground(g);
                    break;
                }
            case 1:
                paintLevelTile(g, ((Integer)page.getValue()).intValue());
                // Draw menu background
                drawBackground(g);
                break;
            case 2:
            case 3:
            case 4:
                // Draw menu title
                drawHeaderMenu(g, page, headerSprites);
                // Draw menu background
                if(page.getType() == 2) {
                    drawBackground(g);
                }
                break;
            default:
                break;
        }
        // Draw soft key labels
        final Object tmpObject = currentIcon;
        final Object tmpObject2 = bottomLabel;
        drawTitles(g, (char[]) tmpObject,
            (char[]) tmpObject2);
    }

    /** Draws the splash image centred on screen. */
    private void drawLogo(final Graphics g) {
        g.drawImage(splashImage,
                screenWidth / 2 - splashImage.getWidth() / 2,
                screenHeight / 2 - splashImage.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawOptionList(final Graphics g, final int x, final int y, final int height,
            final SpriteSheet l, final int width) {
        final int menuHeight2 = height - 2 * getTopPad();
        int posY = y + getTopPad();
        // Draw up arrow
        boolean toTop = false;
        // Draw down arrow
        int toBottom = 0;
        // Count number of lines fitting into the menu
        final int linesPerPage = menuHeight2 / (smallFont2.getLineHeight() + 3);
        final int itemCount = l.getCount();
        // The last row's 3-pixel gap is cut off, so 5 rows of 15 clip to 72 pixels.
        g.clipRect(x, posY, width, linesPerPage * (smallFont2.getLineHeight() + 3) - 3);
        if(l.getType() != -8 && l.getType() != -9) {
            if(itemCount > linesPerPage) {
                final int focusedRow = l.getSelectedRow();
                // Down arrow
                toBottom = 1;
                // Up arrow
                toTop = true;
                // Scrolling starts only once the focused row is past the middle of the list; it
                // then keeps that row centred, with multi-line rows shifted by half their extra
                // height.
                if((smallFont2.getLineHeight() + 3) * focusedRow > menuHeight2 / 2) {
                    // Scroll so the focused row stays centred, but not past the last item
                    final int offset = focusedRow - linesPerPage / 2;
                    // Consider partial lines for list with varied line number
                    final int offsetY = (l.getRows()[l.getSelectedIndex()].length - 1) * (smallFont2.getLineHeight() + 3) / 2;
                    final int scroll = (smallFont2.getLineHeight() + 3) * offset + offsetY;
                    final int maxScroll = (itemCount - linesPerPage) * (smallFont2.getLineHeight() + 3);
                    // The scroll is clamped so the last page stays full; for example, with 10
                    // items, 5 per page, line height 12 and a single-line row 6, offset 4 gives 60
                    // against a maximum of 75.
                    posY -= scroll < maxScroll ? scroll : maxScroll;
                }
            }
        } else {
            posY -= animationValue();
            // Up arrow
            if(!isAnimationAtStart()) {
                toTop = true;
            }
            // Down arrow
            if(!isAnimationDone()) {
                toBottom = 1;
            }
        }
        // Draw items
        for (int cnt = 0; cnt < l.getRows().length; ++cnt) {
            boolean selected = l.getSelectedIndex() == cnt &&
                (l.getType() == -2 || l.getType() == 0);
            // Draw highlight background
            boolean draw = false;
            if(l.getType() == -8 || l.getType() == -9) {
                // focusedItem counts from 1, so 0 highlights no row; these types draw a filled
                // highlight instead of side arrows.
                selected = (draw = cnt == focusedItem - 1);
            }
            if(l.getType() == -2 || l.getType() == 0) {
                g.setColor(selected ? 0 : 0xffffff);
            } else {
                g.setColor(0xffffff);
            }
            int alternativeImgWidth = 0;
            // Select longest text for the highlight background
            for (int idx = 0; idx < l.getRows()[cnt].length; ++idx) {
                alternativeImgWidth = Math.max(alternativeImgWidth,
                        smallFont2.measureText(l.getRows()[cnt][idx], 0,
                                l.getRows()[cnt][idx].length));
            }
            if(draw) {
                // 42 is frame 6 times the 7-entry stride, which matches the frame 6 end caps drawn
                // beside the highlight.
                final short leftImgWidth = SpriteSheet.frameTable[boardSprite.getFrameData()[2] + 42 + 2];
                final short alternativeImgHeight = SpriteSheet.frameTable[boardSprite.getFrameData()[2] + 42 + 3];
                // The highlight is the widest line of the row plus 30 pixels.
                alternativeImgWidth += 30;
                int selBgY = posY;

                g.setColor(0xffffff);
                // Draw all pieces
                for (int idx = 0; idx < l.getRows()[cnt].length; ++idx) {
                    // Selection background
                    g.fillRect(screenWidth / 2 - alternativeImgWidth / 2, selBgY,
                            alternativeImgWidth, alternativeImgHeight);
                    // Left image
                    boardSprite.drawFrame(
                            g, 6, 6, screenWidth / 2 - alternativeImgWidth / 2 - leftImgWidth, selBgY);
                    // Right image
                    boardSprite.drawFrame(
                            g, 6, 6, screenWidth / 2 + alternativeImgWidth / 2, selBgY);
                    selBgY += smallFont2.getLineHeight();
                }
            }
            // Draw text
            int lineY = posY;
            for (int idx = 0; idx < l.getRows()[cnt].length; ++idx) {
                // Anchor 17 is TOP | HCENTER, so each line is centred on the screen middle.
                smallFont2.drawText(g, l.getRows()[cnt][idx], 0, l.getRows()[cnt][idx].length, screenWidth / 2,
                        lineY, 17);
                lineY += smallFont2.getLineHeight();
            }
            // Select arrow
            if(selected && !draw) {
                final int tmpSelW = getIconWidth();
                final int tmpSelH = getIconHeight();
                final int selSpace = ((l.getRows()[cnt].length *
                        (smallFont2.getLineHeight() + 3) - 3) / 2);
                final int selY = posY + selSpace - tmpSelH / 2;
                int xx;
                // Left arrow
                xx = screenWidth / 2 - alternativeImgWidth / 2 -
                    tmpSelW - tmpSelW / 2;
                ambientAnim.sprite.drawFrame(g, ambientAnim.digitChars, -1, xx, selY);
                // Right arrow
                xx = screenWidth / 2 + alternativeImgWidth / 2 +
                    tmpSelW - tmpSelW / 2;
                ambientAnim.sprite.drawFrame(g, ambientAnim.digitChars, -1, xx, selY);
            }
            posY += (smallFont2.getLineHeight() + 3) * l.getRows()[cnt].length;
        }
        // The clip is reset before the scroll arrows are drawn, so they are not cut by the list
        // clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draw arrows
        g.setColor(0);
        if(toTop) {
            final int xx = x + width - getRightPad();
            boardSprite.drawFrame(g, 33, 33, xx, y);
        }
        if(toBottom != 0) {
            final int xx = x + width - getRightPad();
            final int yy = y + height - getTopPad();
            boardSprite.drawFrame(g, 32, 32, xx, yy);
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
            final int imgSpaceW = getIconWidth();
            textWidth = menuWidth;
            marginWidth = imgSpaceW * 3;
        } else if(pageType == -3 || pageType == -6) {
            marginWidth = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 50 + 3];
            textWidth = menuWidth;
        } else {
            // This branch is reached only for types other than -2, -8, -9, -3 and -6, so the
            // margin is always three times buttonGap across the full screen width.
            final int tmpImgW = (pageType == -3 ||
                    pageType == -6) ? buttonWidth3 : buttonGap;
            marginWidth = tmpImgW * 3;
            textWidth = screenWidth;
        }
        textWidth -= marginWidth;
        SpriteSheet smallFont = null;
        // Type -7 pages are drawn with activePanel, so their text must be wrapped with the same
        // font.
        if(pageType == -7) {
            smallFont = activePanel;
        } else {
            smallFont = smallFont2;
        }
        return (wrapText(smallFont,
                text, textWidth, lines));
    }

    /**
     * Paints title, text and scroll indicators of a menu page.
     * @param g graphics context to be paint to
     * @param l page to be painted
     * @param l2 sprites holding the page titles
     */
    private void drawHeaderMenu(final Graphics g, final SpriteSheet l, final SpriteSheet l2) {
        short tmpImgH = 0;
        // Draw background
        drawBackground2(g);
        // Title frame, -1 for none
        int titleFrame = -1;
        // A null page value means the page has no title, and its height then counts as 0.
        if(l.getValue() != null) {
            titleFrame = ((Integer) l.getValue()).intValue();
        }
        // Title is used
        if(titleFrame != -1) {
            // Each frame takes 7 entries in frameTable, with width at offset 2 and height at
            // offset 3; for title frame 5, width is read at index 35 + 2 past the block start.
            final short tmpImgW = SpriteSheet.frameTable[l2.getFrameData()[2] + titleFrame * 7 + 2];
            tmpImgH = SpriteSheet.frameTable[l2.getFrameData()[2] + titleFrame * 7 + 3];
            // Draw title
            l2.drawFrame(g, titleFrame, titleFrame,
                screenWidth / 2 - tmpImgW / 2, marginY);
        }
        // Draw page text
        final int linesPerPage = animationSpeed();
        final int indicatorSpace = (linesPerPage *
            (smallFont2.getLineHeight() + 3)) - 3;
        // The text block is centred vertically within menuHeight below the title.
        final int topY = marginY + tmpImgH +
                ((menuHeight - indicatorSpace) / 2);
        drawTextBlock(g, smallFont2, l.getRows()[0], marginX, topY,
                screenWidth - marginX * 2, getAnimationValue(), animationSpeed(), true);
        // Draw arrows
        final short tmpImgW = SpriteSheet.frameTable[boardSprite.getFrameData()[2] + 231 + 2];
        final int arrowX = screenWidth - buttonGap - tmpImgW;
        final int arrowUpY = marginY + tmpImgH;
        final int arrowDownY = marginY + tmpImgH - getTopPad() +
            menuHeight - 1;
        // Up arrows
        if(!isAnimationAtStart()) {
            boardSprite.drawFrame(g, 33,
                -1, arrowX, arrowUpY);
        }
        // Down arrows
        if(!isAnimationDone()) {
            boardSprite.drawFrame(g, 32,
                -1, arrowX, arrowDownY);
        }
    }

    /** Draws up to linesPerPage lines from startLine on; returns the y below the last drawn line. */
    private static int drawTextBlock(final Graphics g, final SpriteSheet l, final char[][] lines, final int x, int y,
            final int width, final int startLine,
            final int linesPerPage, final boolean center) {
        final int lineNumber = lines.length;
        int printX = 0;
        // A startLine at or past the end of the lines draws nothing and returns y unchanged.
        for (int idx = startLine, lineCount = 0; idx < lineNumber &&
            lineCount < linesPerPage; ++lineCount, ++idx) {
            printX = x;
            // Align in center
            if(center) {
                // Shifting right by 1 halves the spare width to centre the line; anchor 20 is TOP
                // | LEFT.
                printX += (width - (l.measureText(lines[idx], 0,
                        lines[idx].length) )>> 1);
            }
            l.drawText(g, lines[idx], 0,
                    lines[idx].length, printX, y, 20);
            // Move to the next line
            y += l.getLineHeight() + 3;
        }
        return (y);
    }

    private void drawPanel(final Graphics g, final int x, final int y, final int width2, final int height2) {
        // Store current clip region
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final short tmpBorderW = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 40 + 3];
        final short tmpBorderH = SpriteSheet.frameTable[boardSprite.getFrameData()[0] + 20 + 4];
        // 28 is frame 4 times the 7-entry stride, which matches the tile frame drawn below.
        final short tmpTileW = SpriteSheet.frameTable[borderSprites.getFrameData()[2] + 28 + 2];
        final short tmpTileH = SpriteSheet.frameTable[borderSprites.getFrameData()[2] + 28 + 3];
        // One extra tile covers the remainder; for example, a width of 100 with 16-pixel tiles
        // draws 7 tiles, spanning 112 pixels, which the clip then trims.
        final int tilesX = (width2 / tmpTileW) + 1;
        final int tilesY = (height2 / tmpTileH) + 1;

        // Set padding inside menu
        final int tmpMenuClipX = x + tmpBorderW / 2;
        final int tmpMenuClipY = y + tmpBorderH / 2;
        final int tmpMenuClipW = width2 - tmpBorderW;
        final int tmpMenuClipH = height2 - tmpBorderH;
        // Draw central part
        g.setClip(tmpMenuClipX, tmpMenuClipY, tmpMenuClipW, tmpMenuClipH);
        for (int cnt = 0; cnt < tilesY; ++cnt) {
            final int yy = y + cnt * tmpTileH;
            for (int idx = 0; idx < tilesX; ++idx) {
                // Fill with tile texture
                borderSprites.drawFrame(g, 4, 4,
                        x + idx * tmpTileW + tmpBorderW,
                        yy);
            }
        }
        // Clip to the panel bounds
        g.setClip(x, y, width2, height2);
        // LT corner
        borderSprites.drawFrame(g, 0, 0,
                x, y);
        // RB corner
        borderSprites.drawFrame(g, 1, 1,
                x + width2, y + height2);
        // RT corner
        borderSprites.drawFrame(g, 2,
                2,
                x + width2, y);
        // LB corner
        borderSprites.drawFrame(g, 3,
                3,
                x, y + height2);
        // Restore previous clip region
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The width is read from frame 0 of the icon sheet.
     */
    private int getIconWidth() {
        final int tmpSelW = SpriteSheet.frameTable[iconSprites.getFrameData()[2] + 0 + 2];
        return (tmpSelW);
    }

    private int getIconHeight() {
        final short tmpSelH = SpriteSheet.frameTable[iconSprites.getFrameData()[2] + 0 + 3];
        return (tmpSelH);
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
        levelNames = in.readUTF().toCharArray();
        bestLevel = in.readInt();
        gameOver2 = in.readBoolean();
        levelNumber2 = in.readInt();
        final int size = in.readInt();
        pageNames = new char[size][];
        levelBest = new int[size];
        // pageNames and levelBest share one count and stay index-paired.
        for (int cnt = 0; cnt < size; ++cnt) {
            pageNames[cnt] = in.readUTF().toCharArray();
            levelBest[cnt] = in.readInt();
        }
        final int fields = in.readInt();
        fieldValues = new int[fields];
        for (int cnt = 0; cnt < fields; ++cnt) {
            fieldValues[cnt] = in.readInt();
        }
        final int texts = in.readInt();
        lineTexts = new char[texts][];
        lineKeys = new int[texts];
        // lineTexts and lineKeys are allocated with the same length, which lets saveState take the
        // count from lineKeys alone while indexing both.
        for (int cnt = 0; cnt < texts; ++cnt) {
            lineTexts[cnt] = in.readUTF().toCharArray();
            lineKeys[cnt] = in.readInt();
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
        // This string is the one saveState writes from getTitleText(false).
        playerName2 = in.readUTF().toCharArray();
        pendingScreen = in.readInt();
        gameOver = in.readBoolean();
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
        animFrame = in.readInt();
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
        out.writeUTF(new String(levelNames));
        out.writeInt(bestLevel);
        out.writeBoolean(gameOver2);
        out.writeInt(levelNumber2);
        out.writeInt(pageNames == null ? 0 : pageNames.length);
        for (int cnt = 0; cnt < (pageNames == null ? 0 : pageNames.length); ++cnt) {
            out.writeUTF(new String(pageNames[cnt]));
            out.writeInt(levelBest[cnt]);
        }
        out.writeInt(fieldValues == null ? 0 : fieldValues.length);
        for (int cnt = 0; cnt < (fieldValues == null ? 0 : fieldValues.length); ++cnt) {
            out.writeInt(fieldValues[cnt]);
        }
        out.writeInt(lineKeys == null ? 0 : lineKeys.length);
        for (int cnt = 0; cnt < (lineKeys == null ? 0 : lineKeys.length); ++cnt) {
            out.writeUTF(new String(lineTexts[cnt]));
            out.writeInt(lineKeys[cnt]);
        }
        out.writeInt(completedLevels == null ? 0 : completedLevels.length);
        for (int cnt = 0; cnt < (completedLevels == null ? 0 : completedLevels.length); ++cnt) {
            out.writeBoolean(completedLevels[cnt]);
        }
        for (int cnt = 0; cnt < 32; ++cnt) {
            out.writeBoolean(savedFlags[cnt]);
        }
        out.writeUTF(new String(getTitleText(false)));
        out.writeInt(pendingScreen);
        out.writeBoolean(gameOver);
    }

    /**
     * Writes the options to the given stream.
     *
     * @param out output stream to write options to
     * @throws IOException if it occurs
     */
    private void saveOptions(final DataOutputStream out) throws IOException {
        // Sound management
        out.writeBoolean(paused2);
        out.writeInt(animFrame);
    }

}
