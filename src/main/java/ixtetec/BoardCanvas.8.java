package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas implements Runnable {
   public int screenWidth;

   public int screenHeight;

   public char[][] stringTable;

   public char[] charBuffer;

   private int keyBase;

   private int cellGap;

   private short[] animStates;

   private Object topLabel;

   private Object bottomLabel;

   public Player[] players;

   public int level;

   public Thread gameThread;

   private int levelIndex;

   private int buttonWidth;

   private int buttonX;

   private int boardRows;

   private int animFrame;

   private int[] boardBounds;

   private byte[] cellFlags;

   private byte[] columnCounts;

   private int cellStepY;

   private int animTimer;

   private int animDelay;

   private int nextState;

   private int state;

   private int energy;

   private char[][] fontChars;

   private byte[] layoutX;

   private byte[] honorCounts;

   private int cardTotal;

   private byte[] cardX;

   private byte[] cardY;

   private byte[] cardFace;

   private byte[] cardSuit;

   private byte[] cardStates;

   private int boardColumns;

   private int itemCount2;

   private int pileCount;

   private boolean boardFull;

   private int focusIndex;

   private int cardCount;

   private SpriteSheet hudSheet;

   private SpriteSheet smallFont;

   private boolean musicPlaying;

   private int musicId;

   private byte[] pieceX;

   private byte[] pieceY;

   private short[] occupant;

   private int cursorIndex3;

   private int boardCols2;

   private int boardRowsCount;

   private int comboLevel;

   private int comboTimer;

   private SpriteSheet background;

   private int backgroundWidth;

   /**
    * scaleNum/scaleDen and scaleNumY/scaleDenY convert board units to pixels horizontally and
    * vertically.
    */
   private int scaleNum;

   private int scaleDen;

   private int scaleNumY;

   private int scaleDenY;

   private Image backgroundImage;

   private static boolean debugFlag;

   private int cellUnitsX;

   private int cellUnitsY;

   private int boardLeft;

   private int boardTop;

   private int levelNumber;

   private int bonusScore;

   private int bestStreak;

   private short[] cellIds;

   private int[] cellModes;

   private short[][] cellData;

   private byte[] cellTypes;

   private int[] historyExtra;

   private boolean[] lockFlags;

   private boolean[] matchFlags;

   private boolean[] moveFlags;

   private byte[] moveTypes;

   private int[] historyTimes;

   private byte[] moveKinds;

   private int[] historyHintY;

   private int[] historyScore;

   private int[] moveFromX;

   private int[] endTimes;

   private int[] durations;

   private int[] counters;

   private int[] fadeLevels;

   private int[] fadeSteps;

   private int[] effectValues;

   private int[] effectSteps;

   private int lastCard;

   private int[] effectX;

   private int[] effectY;

   private int[] effectTimes;

   private Animation cardAnim;

   private Animation cursorAnim;

   private Animation deckHighlight;

   private int hoverCard;

   private boolean hasTarget;

   private char[][] headerText;

   private char[][] textRow2;

   private char[][] scoreText;

   private char[][] bestText;

   private char[][] levelText;

   private char[][] bonusText;

   private char[][] messageText;

   private char[][] lifeText;

   private char[][] indexText;

   private char[][] extraText2;

   private int lineCount;

   private int listHeight;

   private int[] statValues;

   private boolean[] hintFlags;

   private boolean[] hintShown;

   public int blinkClock;

   public int tutorialStep;

   public int hintCard;

   private int dialogState;

   private char[][] hintText;

   private char[][] menuText2;

   private int menuX;

   private int menuY;

   private int boardDrawX;

   private int boardDrawY;

   private int[] cornerX;

   private int[] cornerY;

   private int[] cornerBaseX;

   private int[] cornerBaseY;

   private boolean cornersReady;

   /**
    * Progress of the state 11 frame animation. At 0 the frame sits on the "from" corners, at 250
    * on the "to" corners.
    */
   private int cornerIndex;

   private int clipLeft;

   private int clipRight;

   private int clipTop;

   private int clipBottom;

   /**
    * When set, the next paint uses a full-screen clip. paintBoard2 clears it at the end.
    */
   private boolean finished;

   /**
    * hitRectXs, hitRectYs, hitRectWs and hitRectHs are parallel arrays, and only the first
    * dirtyCount entries are read when the clip is built.
    */
   private int[] hitRectXs;

   private int[] hitRectYs;

   private int[] hitRectWs;

   private int[] hitRectHs;

   private int dirtyCount;

   private int bottomBarHeight;

   public int[] scores;

   public int elapsedMillis;

   public boolean paused3;

   private boolean bonusEnabled;

   private boolean disposed;

   private SpriteSheet smallFont2;

   private SpriteSheet boardSprite;

   public Object primaryCache;

   public Object secondaryCache;

   public Object activeTarget;

   public Object tertiaryCache;

   public Object spareCache;

   private int marginX;

   private int marginY;

   /**
    * Paints one frame. State 8 is the scrolling text list, and state 5 hands off to paintBoard.
    * Every other state repaints the board inside the union of the dirty rectangles, and tutorial
    * highlights and titles are drawn on top.
    */
   private void paintBoard2(Graphics graphics) {
      int currentState;
      if ((currentState = this.state) == 8) {
         int showUpArrow = 0;
         int showDownArrow = 0;
         short arrowWidth = SpriteSheet.frameData[this.boardSprite.getFrameInfo()[2] + 231 + 2];
         short arrowHeight = SpriteSheet.frameData[this.boardSprite.getFrameInfo()[2] + 231 + 3];
         // Left margin is the wider of screenWidth / 128 and the arrow width, plus marginX. The
         // same margin is taken off the right side, so 240 px wide, an arrow of 8 and marginX 4
         // give textLeft 12 and textWidth 216.
         int textLeft = Math.max(this.screenWidth >> 7, arrowWidth) + this.marginX;
         int textWidth = this.screenWidth - (textLeft << 1);
         this.drawListBackground(graphics);
         int listTop = this.marginY;
         int lineY;
         // When every line fits in listHeight, the list starts at marginY and neither scroll arrow
         // is shown.
         if (this.lineCount * (this.smallFont2.getHeight() + 3) < this.listHeight) {
            lineY = this.marginY;
         } else {
            // Integer division counts whole scroll steps of scrollStep lines, and each counted
            // step adds back one softKeyBarHeight. For example, with a font height of 10 (13 px
            // per line), scrollStep 2 and scrollOffset 60, 60 / 26 = 2, so lineY = marginY - 60 +
            // 2 * softKeyBarHeight.
            lineY = listTop - this.scrollOffset() + this.scrollOffset() / (this.scrollStep() * (this.smallFont2.getHeight() + 3)) * this.softKeyBarHeight();
            if (!this.isAtListTop()) {
               showUpArrow = 1;
            }

            if (!this.isAtListBottom()) {
               showDownArrow = 1;
            }
         }

         if (this.headerText != null) {
            int listBottom = this.screenHeight - this.softKeyBarHeight() - this.backgroundWidth - 3;
            // Lines outside the visible list area are measured but not drawn
            if (this.energy > 1) {
               // Only the top of a block is tested against the visible band. A block that starts
               // just above listBottom is drawn in full, and lineY keeps advancing either way.
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.headerText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            // energy sets how many blocks are shown: block n appears once energy exceeds n. The
            // two bonus blocks also need bonusEnabled.
            if (this.energy > 2) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.textRow2, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
               this.drawSelectionLine(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.energy > 3) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.scoreText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (this.energy > 4) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.bestText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
               this.drawSelectionLine(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.energy > 5) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.levelText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (this.energy > 6 && this.bonusEnabled) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.bonusText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (this.energy > 7) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               lineY = this.drawTextBlock(target, this.background, this.messageText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
               this.drawSelectionLine(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.energy > 8) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               char[] valueChars = (this.bonusScore + "x").toCharArray();
               int valueWidth = this.background.stringWidth(valueChars, 0, valueChars.length);
               // Anchor 20 is Graphics.TOP | Graphics.LEFT. The x places the value flush with the
               // right text margin, leaving room for the arrow column.
               this.background.drawChars(target, valueChars, 0, valueChars.length, this.screenWidth - valueWidth - textLeft - arrowWidth, lineY, 20);
               lineY = this.drawTextBlock(target, this.background, this.lifeText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, false);
            }

            if (this.energy > 9) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               // The stored streak is shown plus one.
               char[] valueChars = Integer.toString(this.bestStreak + 1).toCharArray();
               int valueWidth = this.background.stringWidth(valueChars, 0, valueChars.length);
               this.background.drawChars(target, valueChars, 0, valueChars.length, this.screenWidth - textLeft - valueWidth - arrowWidth, lineY, 20);
               lineY = this.drawTextBlock(target, this.background, this.indexText, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, false);
               this.drawSelectionLine(target, this.marginX << 1, lineY, textWidth);
            }

            if (this.energy > 10 && this.bonusEnabled) {
               Graphics target = lineY >= this.marginY && lineY <= listBottom ? graphics : null;
               // This is the last block, so the returned y is not needed.
               this.drawTextBlock(target, this.background, this.extraText2, textLeft, lineY, textWidth, 0, Integer.MAX_VALUE, true);
            }

            if (showUpArrow != 0) {
               int arrowX = this.screenWidth - this.marginX - arrowWidth;
               int arrowY = this.marginX + arrowHeight;
               this.boardSprite.drawSprite(graphics, 33, -1, arrowX, arrowY);
            }

            if (showDownArrow != 0) {
               int arrowX = this.screenWidth - this.marginX - arrowWidth;
               int arrowY = this.screenHeight - this.marginY - this.softKeyBarHeight() - arrowHeight;
               this.boardSprite.drawSprite(graphics, 32, -1, arrowX, arrowY);
            }
         }
      } else if (currentState == 5) {
         this.paintBoard(graphics);
      } else {
         // A full repaint was requested, so the whole screen is the clip.
         if (this.finished) {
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
               if (this.hitRectXs[rect] < this.clipLeft) {
                  this.clipLeft = this.hitRectXs[rect];
               }

               if (this.hitRectXs[rect] + this.hitRectWs[rect] > this.clipRight) {
                  this.clipRight = this.hitRectXs[rect] + this.hitRectWs[rect];
               }

               if (this.hitRectYs[rect] < this.clipTop) {
                  this.clipTop = this.hitRectYs[rect];
               }

               if (this.hitRectYs[rect] + this.hitRectHs[rect] > this.clipBottom) {
                  this.clipBottom = this.hitRectYs[rect] + this.hitRectHs[rect];
               }
            }
         }

         // With nothing dirty and no full repaint pending, the clip fields are set just past the
         // bottom-right corner, setClip is not called and the background is not redrawn.
         if (this.dirtyCount == 0 && !this.finished) {
            this.clipLeft = this.screenWidth + 1;
            this.clipRight = this.screenWidth + 2;
            this.clipTop = this.screenHeight + 1;
            this.clipBottom = this.screenHeight + 2;
         } else {
            graphics.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
         }

         if (this.dirtyCount != 0 || this.finished) {
            this.drawBackground(graphics);
         }

         // Cleared after the clip is built and before the drawing below calls addHitRect.
         this.dirtyCount = 0;
         // State 6 repaints only the background and skips every board layer.
         if (currentState != 6) {
            this.drawPile(graphics, this.boardLeft, this.boardTop);
            // A hoverCard of -9 marks the position at boardCols2/boardRowsCount, the same spot
            // phase 1 puts the cursor on.
            this.drawTopCard(graphics, this.boardLeft, this.boardTop, !this.boardFull && this.hasTarget && -9 == this.hoverCard && this.state != 11);
            this.drawCards(graphics, this.boardLeft, this.boardTop, this.lastCard, this.hasTarget && this.state != 11, false);
            // The pile, top card and first card pass are limited to the dirty clip. The HUD and
            // the second drawCards pass run unclipped so they stay on top.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawHud(graphics);
            this.clipLeft = 0;
            this.clipTop = 0;
            this.clipRight = this.screenWidth;
            this.clipBottom = this.screenHeight;
            this.drawCards(graphics, this.boardLeft, this.boardTop, this.lastCard, this.hasTarget && this.state != 11, true);
            if (this.lastCard == -1) {
               this.drawMoves(graphics, this.boardLeft, this.boardTop);
            }

            if (this.hasTarget && -9 == this.hoverCard && !this.boardFull) {
               // Board units become pixels by multiplying before dividing, which keeps the
               // fraction. For example, unit 12 with scaleNum 3 and scaleDen 2 gives 18 px.
               int highlightX = this.boardLeft + this.boardCols2 * this.scaleNum / this.scaleDen;
               int highlightY = this.boardTop + this.boardRowsCount * this.scaleNumY / this.scaleDenY;
               this.addHitRect(highlightX, highlightY, this.getCardWidth(), this.getCardHeight());
               this.deckHighlight.sheet.drawSprite(graphics, this.deckHighlight.frame, -1, highlightX, highlightY);
            }

            if (currentState == 1) {
               int cursorX = 0;
               int cursorY = 0;
               switch (getPhase()) {
               case 0:
                  cursorX = this.cardX[this.focusIndex];
                  cursorY = this.cardY[this.focusIndex];
                  if (this.dialogState == 0) {
                     // In phase 0 the focused card is drawn again so it sits above the other cards
                     // and under the cursor.
                     this.drawCard(graphics, this.boardLeft + cursorX * this.scaleNum / this.scaleDen, this.boardTop + cursorY * this.scaleNumY / this.scaleDenY, this.cardFace[this.focusIndex], this.cardSuit[this.focusIndex], false, this.hasTarget && this.state != 11 && this.focusIndex == this.hoverCard, true, false);
                  }
                  break;
               case 1:
                  cursorX = this.boardCols2;
                  cursorY = this.boardRowsCount;
                  break;
               case 2:
                  cursorX = this.pieceX[this.cursorIndex3];
                  cursorY = this.pieceY[this.cursorIndex3];
                  // Each blink period is 600 ms. At 1300 ms the period is 2, so the frame shows;
                  // at 1900 ms it is 3, so it is hidden.
                  int blinkPhase = this.elapsedMillis / 600;

                  for (int pile = 0; pile < this.pileCount; ++pile) {
                     // debugFlag marks every pile, not only those canMatch accepts for the focused
                     // card.
                     if (this.canMatch(this.focusIndex, pile) || debugFlag) {
                        int pileX = this.boardLeft + this.pieceX[pile] * this.scaleNum / this.scaleDen;
                        int pileY = this.boardTop + this.pieceY[pile] * this.scaleNumY / this.scaleDenY;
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
                        this.addHitRect(pileX - 2, pileY - 2, this.getCardWidth() + 4, this.getCardHeight() + 4);
                     }
                  }
                  break;
               default:
                  break;
               }

               if (this.dialogState == 0) {
                  // The cursor sprite is offset by half a card from the card's corner, and the hit
                  // rectangle below uses the same offset.
                  this.hudSheet.drawSprite(graphics, this.cursorAnim.frame, -1, this.boardLeft + cursorX * this.scaleNum / this.scaleDen + (this.getCardWidth() >> 1), this.boardTop + cursorY * this.scaleNumY / this.scaleDenY + (this.getCardHeight() >> 1));
                  this.addHitRect(this.boardLeft + cursorX * this.scaleNum / this.scaleDen + (this.getCardWidth() >> 1), this.boardTop + cursorY * this.scaleNumY / this.scaleDenY + (this.getCardHeight() >> 1), this.getCardWidth(), this.getCardHeight());
               }
            }

            switch (this.nextState) {
            case 4:
               this.drawMessage(graphics, 186);
               break;
            case 5:
               this.drawMessage(graphics, 187);
               break;
            case 6:
               this.drawFrame(graphics, this.menuX, this.menuY, this.menuText2, this.boardDrawX, this.boardDrawY);
               break;
            default:
               break;
            }

            if (this.state == 11) {
               int[] fromX;
               int[] fromY;
               int[] toX;
               int[] toY;
               // cornersReady picks the direction: the frame moves from the corner positions to
               // the base positions, or the reverse.
               if (this.cornersReady) {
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
               int right = fromX[1] + (toX[1] - fromX[1]) * this.cornerIndex / 250;
               int top = fromY[1] + (toY[1] - fromY[1]) * this.cornerIndex / 250;
               int bottom = fromY[3] + (toY[3] - fromY[3]) * this.cornerIndex / 250;
               int left = fromX[0] + (toX[0] - fromX[0]) * this.cornerIndex / 250;
               // Tile steps are half of the frameData value read here.
               int tileHeight = SpriteSheet.frameData[this.boardSprite.getFrameInfo()[2] + 105 + 3] >> 1;
               int tileWidth = SpriteSheet.frameData[this.boardSprite.getFrameInfo()[2] + 91 + 2] >> 1;
               short cornerWidth = SpriteSheet.frameData[this.boardSprite.getFrameInfo()[2] + 63 + 2];
               short cornerHeight = SpriteSheet.frameData[this.boardSprite.getFrameInfo()[2] + 63 + 3];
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
               this.addHitRect(left, top, frameRight - left, frameBottom - top);

               for (int column = 0; column < columnTiles; ++column) {
                  // Only even tile positions are drawn, plus the last one so an odd count still
                  // closes the edge.
                  if (column >> 1 << 1 == column || column == columnTiles - 1) {
                     this.boardSprite.drawSprite(graphics, 14, -1, left + cornerWidth + tileWidth * column, frameBottom);
                     this.boardSprite.drawSprite(graphics, 13, -1, left + cornerWidth + tileWidth * column, top);
                  }
               }

               for (int row = 0; row < rowTiles; ++row) {
                  if (row >> 1 << 1 == row || row == rowTiles - 1) {
                     this.boardSprite.drawSprite(graphics, 16, -1, frameRight, top + cornerHeight + tileHeight * row);
                     this.boardSprite.drawSprite(graphics, 15, -1, left, top + cornerHeight + tileHeight * row);
                  }
               }

               this.boardSprite.drawSprite(graphics, 10, -1, frameRight, top);
               this.boardSprite.drawSprite(graphics, 12, -1, frameRight, frameBottom);
               this.boardSprite.drawSprite(graphics, 9, -1, left, top);
               this.boardSprite.drawSprite(graphics, 11, -1, left, frameBottom);
            }
         }
      }

      if (this.hintFlags != null) {
         int mode = this.dialogState;
         int highlightPile = 0;
         int highlightDeck = 0;
         int highlightBar = 0;
         int highlightCard = 0;
         int highlightSideBar = 0;
         switch (mode) {
         case 1:
            if (this.tutorialStep == 1 || this.tutorialStep == 3 || this.tutorialStep == 27) {
               highlightPile = 1;
            } else if (this.tutorialStep == 6) {
               highlightDeck = 1;
            } else if (this.tutorialStep == 15 || this.tutorialStep == 26) {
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
         if (this.tutorialStep == 17 || this.tutorialStep == 18 || this.tutorialStep == 19 || this.tutorialStep == 20 || this.tutorialStep == 21 || this.tutorialStep == 23) {
            highlightCard = 1;
         }

         if (this.tutorialStep == 10 || this.tutorialStep == 12 || this.tutorialStep == 13 || this.tutorialStep == 11) {
            highlightSideBar = 1;
         }

         // Pile, deck and card highlights take precedence over the bar, and the bar takes
         // precedence over the side bar.
         if (highlightPile == 0 && highlightDeck == 0 && highlightCard == 0) {
            if (highlightBar != 0) {
               // Subtraction binds tighter than >>, so this centres the cells: (240 - 200) >> 1 =
               // 20.
               int barX = this.screenWidth - this.getCellsPixelWidth() >> 1;
               int blinkPhase;
               if ((blinkPhase = this.blinkClock / 200) - (blinkPhase >> 1) == blinkPhase >> 1) {
                  graphics.setColor(16777215);

                  for (int border = 0; border < 2; ++border) {
                     graphics.drawRect(barX + border - 1, this.screenHeight - this.boardPixelHeight() + border, this.boardPixelWidth() - (border << 1) - 1, this.boardPixelHeight() - (border << 1) - 1);
                  }
               }

               this.addHitRect(barX - 1 + 2, this.screenHeight - this.boardPixelHeight() + 2, this.boardPixelWidth(), this.boardPixelHeight());
            } else if (highlightSideBar != 0) {
               int barX = this.screenWidth - this.getCellsPixelWidth() >> 1;
               int blinkPhase;
               if ((blinkPhase = this.blinkClock / 200) - (blinkPhase >> 1) == blinkPhase >> 1) {
                  graphics.setColor(16777215);
                  int sideTop = this.screenHeight - this.bottomBarHeight;
                  int barWidth = this.boardPixelWidth();
                  // Half of the width left beside the bar, with the same precedence as above.
                  int sideWidth = this.screenWidth - barWidth >> 1;
                  int sideX = barWidth + sideWidth;

                  for (int border = 0; border < 2; ++border) {
                     graphics.drawRect(sideX + border, sideTop + border, sideWidth - this.sideBarWidth() - (border << 1) - 1, this.bottomBarHeight - (border << 1) - 1);
                  }

                  this.addHitRect(sideX + 2, sideTop + 2, sideWidth - this.sideBarWidth(), this.bottomBarHeight);
               }

               this.addHitRect(barX + 2, this.screenHeight - this.boardPixelHeight() + 2, this.boardPixelWidth(), this.boardPixelHeight());
            }
         } else {
            int blinkPhase = this.blinkClock / 200;
            graphics.setColor(16777215);
            // The highlight defaults to pile 0. The deck or hintCard replaces it, and hintCard
            // must be a valid card index.
            int spotX = this.pieceX[0];
            int spotY = this.pieceY[0];
            if (highlightDeck != 0) {
               spotX = this.boardCols2;
               spotY = this.boardRowsCount;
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

            this.addHitRect(rectX - 2, rectY - 2, this.getCardWidth() + 4, this.getCardHeight() + 4);
         }

         // Drawn after the highlights so the frame covers them.
         if (mode == 1) {
            this.drawFrame(graphics, this.menuX, this.menuY, this.menuText2, this.boardDrawX, this.boardDrawY);
         }
      }

      // Titles are drawn last in every state. Clearing finished makes the next paint fall back to
      // the dirty clip.
      this.drawTitles(graphics, (char[]) this.topLabel, (char[]) this.bottomLabel);
      this.finished = false;
   }

   /**
    * Frees the level's data. The animation step and music are stopped while their flags are still
    * valid, and disposed is set only after releaseBuffers.
    */
   private void releaseLevel() {
      if (this.paused3) {
         this.popAnimStep();
         this.paused3 = false;
      }

      if (this.musicPlaying) {
         SpriteSheet.stopSound(this.musicId);
         this.musicPlaying = false;
      }

      this.smallFont = null;
      this.hudSheet = null;
      this.fontChars = null;
      this.hintText = null;
      this.cardAnim = null;
      this.cursorAnim = null;
      this.deckHighlight = null;
      this.lockFlags = null;
      this.cellIds = null;
      this.cellModes = null;
      this.cellTypes = null;
      this.historyExtra = null;
      // Row arrays are cleared one by one before the outer array is dropped.
      if (this.cellData != null) {
         for (int row = 0; row < this.cellData.length; ++row) {
            this.cellData[row] = null;
         }
      }

      this.cellData = null;
      this.historyScore = null;
      this.matchFlags = null;
      this.historyHintY = null;
      this.moveFlags = null;
      this.moveTypes = null;
      this.moveKinds = null;
      this.historyTimes = null;
      this.moveFromX = null;
      this.endTimes = null;
      this.fadeSteps = null;
      this.effectSteps = null;
      this.effectValues = null;
      this.durations = null;
      this.counters = null;
      this.fadeLevels = null;
      this.effectX = null;
      this.effectY = null;
      this.effectTimes = null;
      this.headerText = null;
      this.textRow2 = null;
      this.scoreText = null;
      this.bestText = null;
      this.levelText = null;
      this.bonusText = null;
      this.messageText = null;
      this.lifeText = null;
      this.indexText = null;
      this.extraText2 = null;
      this.scores = null;
      this.statValues = null;
      this.layoutX = null;
      this.honorCounts = null;
      this.cardX = null;
      this.cardY = null;
      this.cardSuit = null;
      this.cardStates = null;
      this.pieceX = null;
      this.pieceY = null;
      this.occupant = null;
      this.hintFlags = null;
      this.hintShown = null;
      this.menuText2 = null;
      this.backgroundImage = null;
      this.hitRectXs = null;
      this.hitRectYs = null;
      this.hitRectWs = null;
      this.hitRectHs = null;
      this.releaseBuffers();
      this.disposed = true;
   }

   /**
    * Leaves any paused animation step, enters state 6 and forces a full-screen repaint.
    */
   private void restartLevel() {
      if (this.paused3) {
         this.popAnimStep();
         this.paused3 = false;
      }

      this.setState(6);
      this.finished = true;
      setPhase(0);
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
               this.boardColumns = stream.readByte();
               this.layoutX = new byte[10];
               this.honorCounts = new byte[10];

               for (int k = 0; k < 10; ++k) {
                  this.layoutX[k] = stream.readByte();
               }

               for (int k = 0; k < 10; ++k) {
                  this.honorCounts[k] = stream.readByte();
               }

               this.cardTotal = this.countCards(this.layoutX, this.honorCounts);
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
               this.itemCount2 = stream.readByte();
               this.pieceX = new byte[this.itemCount2];
               this.pieceY = new byte[this.itemCount2];

               for (int k = 0; k < this.itemCount2; ++k) {
                  this.pieceX[k] = stream.readByte();
                  this.pieceY[k] = stream.readByte();
               }

               this.boardCols2 = stream.readByte();
               this.boardRowsCount = stream.readByte();
               this.comboLevel = stream.readInt();
               this.comboTimer = stream.readInt();
            }
         } finally {
            stream.close();
         }
      } catch (Exception ignored) {
      }
   }
}
