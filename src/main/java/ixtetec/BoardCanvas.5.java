package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas implements Runnable {
   public int screenWidth;
   public int screenHeight;
   private int viewX;
   private int viewY;
   public char[][] textLines;
   private int keyCode;
   private int keyState;
   private short[] saveData;
   public Player[] players;
   public int soundIndex;
   public int soundVolume;
   private int[] keyTimes;
   private boolean paused;
   private long startTime;
   private char[] nameBuffer;
   private boolean running;
   private AudioManager audio;
   private char[] scoreChars;
   private int swapSpeed;
   private int swapProgress;
   private int tileCount;
   private byte[] tileMarks;
   private byte[] tileStates;
   private byte[] columnRefills;
   private byte[] board;
   private int minCol;
   private int minRow;
   private int maxCol;
   private int maxRow;
   private int targetIndex;
   private int selectedTile;
   private int selectedX;
   private int selectedY;
   private int selectedTargetX;
   private int selectedTargetY;
   private int swapDirection;
   private int swapTile;
   private int swapX;
   private int swapY;
   private int swapTargetX;
   private int swapTargetY;
   private byte[] options;
   private int optionIndex;
   private Animation hintAnimation;
   private int hintX;
   private int hintY;
   private int score;
   private int timeLeft;
   private int[] fallStarts;
   private int[] fallOffsets;
   private int[] fallSpeeds;
   private int[] fallTargets;
   private int[] refillTiles;
   private int refillBase;
   private boolean refillPending;
   private boolean bonusPending;
   private char[][] hudTexts;
   private SpriteSheet cardSprites;
   private SpriteSheet hudSprites;
   private boolean cardsLoaded;
   private int spriteCount;
   private SpriteSheet boardSprites;
   private SpriteSheet effectSprites;
   private int effectFrameCount;
   private int boardFrameCount;
   private String backgroundPath;
   private Image backgroundImage;
   private int bgFrameFirst;
   private int bgFrameLast;
   private int bgFrameMiddle;
   private int levelIndex;
   private Animation selectAnimation;
   private Animation matchAnimation;
   private Animation bonusAnimation;
   private Random random;
   private boolean[] achievementsEarned;
   private boolean[] achievementsShown;
   private int messageIndex;
   private char[][] popupTexts;
   private int bgValueFirst;
   private int bgValueLast;
   private int bgValueMiddle;
   private int leftSoftKeyLabel;
   private int rightSoftKeyLabel;
   private int layoutId;
   private SpriteSheet layoutSprites;
   private SpriteSheet tileSprites;
   public Object renderLock;
   public Object updateLock;
   public Object inputLock;
   public Object soundLock;
   public Object loadLock;
   public Object stateLock;
   public Object timerLock;
   public Object pauseLock;

   // Moves the two swapped tiles towards each other; returns true once the swap is complete.
   private boolean slideTiles(int elapsed, boolean skip) {
      // With skip set, nothing moves and the swap is reported done at once.
      if(!skip) {
         this.tileStates[this.selectedTile] = 1;
         this.tileStates[this.swapTile] = 2;
         // swapProgress is in thousandths of a pixel, and step works out to swapSpeed * 5 *
         // elapsed. Example: swapSpeed 20 and elapsed 30 give 3000, so 3 pixels move now.
         int step = this.swapSpeed * 1000 / 200 * elapsed;
         this.swapProgress += step;
         if(this.swapProgress < 1000) {
            return false;
         }

         int progress = this.swapProgress;
         // Only whole pixels are applied. The fraction left over carries into the next call, so
         // slow speeds still advance.
         this.swapProgress %= 1000;
         int pixels = (progress - this.swapProgress) / 1000;
         switch(this.swapDirection) {
         case 1:
            if(this.selectedTile < this.swapTile) {
               if(this.selectedX < this.selectedTargetX || this.swapX > this.swapTargetX) {
                  this.selectedX += pixels;
                  this.swapX -= pixels;
                  // Clamping keeps a large elapsed value from carrying a tile past its target.
                  if(this.selectedX > this.selectedTargetX) {
                     this.selectedX = this.selectedTargetX;
                  }

                  if(this.swapX < this.swapTargetX) {
                     this.swapX = this.swapTargetX;
                  }

                  return false;
               }

               this.selectedX = this.selectedTargetX;
               this.swapX = this.swapTargetX;
            } else {
               if(this.selectedX > this.selectedTargetX && this.swapX < this.swapTargetX) {
                  this.selectedX -= pixels;
                  this.swapX += pixels;
                  if(this.selectedX < this.selectedTargetX) {
                     this.selectedX = this.selectedTargetX;
                  }

                  if(this.swapX > this.swapTargetX) {
                     this.swapX = this.swapTargetX;
                  }

                  return false;
               }

               this.selectedX = this.selectedTargetX;
               this.swapX = this.swapTargetX;
            }
            break;
         case 2:
            if(this.selectedTile < this.swapTile) {
               if(this.selectedY > this.selectedTargetY && this.swapY < this.swapTargetY) {
                  this.selectedY -= pixels;
                  this.swapY += pixels;
                  if(this.selectedY < this.selectedTargetY) {
                     this.selectedY = this.selectedTargetY;
                  }

                  if(this.swapY > this.swapTargetY) {
                     this.swapY = this.swapTargetY;
                  }

                  return false;
               }

               this.selectedY = this.selectedTargetY;
               this.swapY = this.swapTargetY;
            } else {
               if(this.selectedY < this.selectedTargetY && this.swapY > this.swapTargetY) {
                  this.selectedY += pixels;
                  this.swapY -= pixels;
                  if(this.selectedY > this.selectedTargetY) {
                     this.selectedY = this.selectedTargetY;
                  }

                  if(this.swapY < this.swapTargetY) {
                     this.swapY = this.swapTargetY;
                  }

                  return false;
               }

               this.selectedY = this.selectedTargetY;
               this.swapY = this.swapTargetY;
            }
            break;
         default:
            break;
         }

         // Both cells' states are rebuilt from what they now hold: a gem gets 0, an empty cell
         // (-2) gets -1, and a hole (-1) gets -2.
         int oldSelected = this.selectedTile;
         int oldSwap = this.swapTile;
         byte swapped = this.board[this.swapTile];
         this.board[this.targetIndex] = this.board[this.selectedTile];
         this.board[this.selectedTile] = swapped;
         // After the exchange, selectedTile and swapTile refer to each other's old cells.
         int previous = this.selectedTile;
         this.selectedTile = this.swapTile;
         this.swapTile = previous;
         if(this.board[oldSelected] != -2 && this.board[oldSelected] != -1) {
            this.tileStates[oldSelected] = 0;
         } else if(this.board[oldSelected] == -2) {
            this.tileStates[oldSelected] = -1;
         } else if(this.board[oldSelected] == -1) {
            this.tileStates[oldSelected] = -2;
         }

         if(this.board[oldSwap] != -2 && this.board[oldSwap] != -1) {
            this.tileStates[oldSwap] = 0;
         } else if(this.board[oldSwap] == -2) {
            this.tileStates[oldSwap] = -1;
         } else if(this.board[oldSwap] == -1) {
            this.tileStates[oldSwap] = -2;
         }
      }

      return true;
   }

   private boolean checkMatches(boolean mark) {
      if(mark) {
         this.updateMatches(7, rowOf(this.swapTile));
         this.updateMatches(colOf(this.swapTile), 7);
         this.updateMatches(7, rowOf(this.selectedTile));
         this.updateMatches(colOf(this.selectedTile), 7);
      }

      // The non-short-circuit | makes both calls run, so runs through the selected tile and
      // through the swap tile are both marked even when the first already matched. With || the
      // second tile's runs would stay unmarked.
      return this.markRun(this.selectedTile, mark) | this.markRun(this.swapTile, mark);
   }

   private boolean markRun(int index, boolean mark) {
      boolean found = false;
      int left = this.countRun(index, 3);
      int length;
      // A run is both sides plus the tile itself. Example: left 1 and right 1 give length 3,
      // starting one column to the left.
      if((length = left + this.countRun(index, 1) + 1) >= 3) {
         found = true;
         int startCol = colOf(index) - left;
         int row = rowOf(index);

         for(int col = startCol; col < startCol + length; ++col) {
            // Empty cells inside the span are never marked as matched.
            if(mark && this.board[row * 8 + col] != -2) {
               this.tileStates[row * 8 + col] = 3;
            }
         }
      }

      int down = this.countRun(index, 0);
      int up = this.countRun(index, 2);
      int height;
      if((height = down + up + 1) >= 3) {
         found = true;
         int col = colOf(index);
         int startRow = rowOf(index) - up;

         for(int row = startRow; row < startRow + height; ++row) {
            if(mark && this.board[row * 8 + col] != -2) {
               this.tileStates[row * 8 + col] = 3;
            }
         }
      }

      return found;
   }

   // Counts equal neighbouring tiles from index in a direction (0 down, 1 right, 2 up, 3 left).
   private int countRun(int index, int direction) {
      int col = colOf(index);
      int row = rowOf(index);
      int count = 0;
      switch(direction) {
      case 0:
         for(int r = row; r < 7; ++r) {
            // Holes (-1) and empty cells (-2) end a run, so two empty cells never count as a
            // match. The bound r < 7 keeps r + 1 inside the 8-row board.
            if(this.board[r * 8 + col] == -1 || this.board[(r + 1) * 8 + col] == -1 || this.board[r * 8 + col] == -2 || this.board[(r + 1) * 8 + col] == -2) {
               return count;
            }

            if(this.board[r * 8 + col] != this.board[(r + 1) * 8 + col]) {
               return count;
            }

            ++count;
         }
         break;
      case 1:
         for(int c = col; c < 7; ++c) {
            if(rowOf(c) == rowOf(c + 1)) {
               if(this.board[row * 8 + c] == -1 || this.board[row * 8 + (c + 1)] == -1 || this.board[row * 8 + c] == -2 || this.board[row * 8 + (c + 1)] == -2) {
                  return count;
               }

               if(this.board[row * 8 + c] != this.board[row * 8 + (c + 1)]) {
                  return count;
               }

               ++count;
            }
         }
         break;
      case 2:
         // The bound r > 0 keeps r - 1 from going below row 0.
         for(int r = row; r > 0; --r) {
            if(this.board[r * 8 + col] == -1 || this.board[(r - 1) * 8 + col] == -1 || this.board[r * 8 + col] == -2 || this.board[(r - 1) * 8 + col] == -2) {
               return count;
            }

            if(this.board[r * 8 + col] != this.board[(r - 1) * 8 + col]) {
               return count;
            }

            ++count;
         }
         break;
      case 3:
         for(int c = col; c > 0; --c) {
            if(rowOf(c) == rowOf(c - 1)) {
               if(this.board[row * 8 + c] == -1 || this.board[row * 8 + (c - 1)] == -1 || this.board[row * 8 + c] == -2 || this.board[row * 8 + (c - 1)] == -2) {
                  return count;
               }

               if(this.board[row * 8 + c] != this.board[row * 8 + (c - 1)]) {
                  return count;
               }

               ++count;
            }
         }
         break;
      default:
         break;
      }

      return count;
   }

   private boolean updateAnimation(int elapsed) {
      boolean moving = false;

      for(int column = 0; column < this.fallTargets.length; ++column) {
         if(this.fallOffsets[column] < this.fallTargets[column]) {
            moving = true;
            // fixed-point: distance = v * t + a * t^2 / 2
            int seconds = Assets.divide(Assets.toFixed(elapsed), 4096000);
            int distance = Assets.multiply(this.fallSpeeds[column], seconds) + Assets.multiply(2048, Assets.multiply(614, Assets.square(seconds)));
            this.fallSpeeds[column] = this.fallSpeeds[column] + 614 * seconds;
            this.fallOffsets[column] = this.fallOffsets[column] + distance;
            // Clamped so a column never overshoots its target offset.
            if(this.fallOffsets[column] >= this.fallTargets[column]) {
               this.fallOffsets[column] = this.fallTargets[column];
            }
         } else {
            this.fallOffsets[column] = this.fallTargets[column];
            this.playSound(9, 0);
         }
      }

      int refilled = 0;
      if(this.refillPending) {
         for(int col = 0; col < this.columnRefills.length; ++col) {
            if(this.columnRefills[col] > 0) {
               int remaining = 0;
               int settled = 0;

               // Tiles in states 4, 0 or 5 survive, and those in state 0 count as settled.
               for(int row = 0; row < 8; ++row) {
                  if(this.tileStates[row * 8 + col] == 4 || this.tileStates[row * 8 + col] == 0 || this.tileStates[row * 8 + col] == 5) {
                     ++remaining;
                  }

                  if(this.tileStates[row * 8 + col] == 0) {
                     ++settled;
                  }
               }

               byte[] kept = new byte[remaining];
               if(remaining > 0) {
                  int count = 0;
                  for(int row = 0; row < 8; ++row) {
                     if(this.board[row * 8 + col] != -1 && this.board[row * 8 + col] != -2) {
                        kept[count] = this.board[row * 8 + col];
                        ++count;
                     }
                  }
               }

               // Every non-hole cell is emptied before the survivors are put back.
               for(int row = 0; row < 8; ++row) {
                  if(this.board[row * 8 + col] != -1) {
                     this.board[row * 8 + col] = -2;
                     this.tileStates[row * 8 + col] = -1;
                  }
               }

               // Survivors are written back from row 0 upwards in their old order, skipping holes.
               // Row 0 is drawn lowest, so this packs gems to the bottom and leaves the empty
               // cells at the top for refill.
               if(kept.length > 0) {
                  int count = 0;
                  for(int row = 0; row < 8; ++row) {
                     if(this.board[row * 8 + col] != -1) {
                        this.board[row * 8 + col] = kept[count];
                        ++count;
                        if(count > kept.length - 1) {
                           break;
                        }
                     }
                  }
               }

               for(int row = 0; row < 8; ++row) {
                  if(this.board[row * 8 + col] == -2) {
                     ++refilled;
                     // refilled is incremented before use and shared across columns, so the first
                     // new tile comes from refillTiles[refillBase + 1] and each column takes the
                     // next unused entries in turn.
                     this.board[row * 8 + col] = (byte)this.refillTiles[this.refillBase + refilled];
                     this.columnRefills[col] = (byte)(this.columnRefills[col] - 1);
                     if(this.columnRefills[col] <= 0) {
                        break;
                     }
                  }
               }

               // The lowest settled gems in the column keep state 0. Every gem above them, new
               // ones included, gets state 6 until the fall ends.
               for(int row = 0; row < 8; ++row) {
                  if(this.board[row * 8 + col] != -1 && this.board[row * 8 + col] != -2) {
                     if(settled > 0) {
                        --settled;
                        this.tileStates[row * 8 + col] = 0;
                     } else {
                        this.tileStates[row * 8 + col] = 6;
                     }
                  }
               }
            }
         }

         // Cleared after one pass so compaction and refill run once per fall, not on every frame.
         this.refillPending = false;
      }

      // State 6 becomes 5 only once no column is moving. The fall arrays are then dropped, so they
      // must be rebuilt before the next fall.
      if(!moving) {
         for(int i = 0; i < this.tileStates.length; ++i) {
            if(this.tileStates[i] == 6) {
               this.tileStates[i] = 5;
            }
         }

         this.fallTargets = null;
         this.refillTiles = null;
         this.fallSpeeds = null;
         this.fallStarts = null;
         this.fallOffsets = null;
      }

      return moving;
   }

   private int columnX(int index) {
      // Reads from cardSprites, which is loaded in state 9.
      short cellHeight = SpriteSheet.data[this.cardSprites.getHeader()[2] + 1477 + 3];
      int boardHeight = (cellHeight + 1) * 8 + 1;
      int margin = (this.screenHeight - boardHeight + 1) / 2;
      int bottom = this.screenHeight - margin - (cellHeight + 1);
      // Rows stack upwards from the bottom with a 1-pixel gap. Example: screenHeight 320 and
      // cellHeight 30 give boardHeight 249, margin 36 and bottom 253, so row 2 is at 191.
      return bottom - (1 + cellHeight) * rowOf(index);
   }

   private int rowY(int index) {
      short cellWidth = SpriteSheet.data[this.cardSprites.getHeader()[2] + 1477 + 2];
      int boardWidth = (cellWidth + 1) * 8;
      int left = (this.screenWidth - boardWidth + 1) / 2;
      // Columns run left to right with a 1-pixel gap. Example: screenWidth 240 and cellWidth 26
      // give boardWidth 216 and left 12, so column 3 is at 93.
      return left + (1 + cellWidth) * colOf(index);
   }

   private boolean isCleared() {
      for(int i = 0; i < this.board.length; ++i) {
         // The board counts as cleared only when every non-hole cell holds a gem with mark 2. A
         // single empty cell keeps it uncleared, and a board of holes alone counts as cleared.
         if(this.board[i] != -1 && (this.tileMarks[i] != 2 || this.board[i] == -2)) {
            return false;
         }
      }

      return true;
   }

   private void wrapIndex(int index) {
      // Any index past the end becomes 0 and any negative index becomes the last option, however
      // far out of range it is.
      if(index > this.options.length - 1) {
         this.optionIndex = 0;
      } else if(index < 0) {
         this.optionIndex = this.options.length - 1;
      } else {
         this.optionIndex = index;
      }

   }

   private void awardBonus(int type) {
      boolean handled = false;
      boolean show = false;
      int messageId = 0;
      boolean[] shown = this.achievementsShown;
      boolean[] earned = this.achievementsEarned;
      switch(type) {
      case 0:
         // Achievements are scanned in index order and at most one popup is shown per call. Only
         // 29, 30 and 31 have messages, so earned ones below 29 stay earned and unshown.
         for(int k = 0; k < 32 && !handled; ++k) {
            if(!shown[k] && earned[k]) {
               switch(k) {
               case 29:
                  messageId = 213;
                  show = true;
                  break;
               case 30:
                  messageId = 214;
                  show = true;
                  break;
               case 31:
                  messageId = 215;
                  show = true;
                  break;
               default:
                  break;
               }
            }

            if(show) {
               this.layoutAndDraw(messageId, this.popupTexts, 5, (char[][])null);
               handled = true;
            }

            // Flags change only for the shown achievement, and setting handled also ends the loop.
            if(handled) {
               earned[k] = false;
               shown[k] = true;
               this.bonusPending = false;
            }
         }
         break;
      default:
         break;
      }
   }

   private boolean tickTimer(int elapsed) {
      // timeLeft keeps going below zero. The result is true from the first call that takes it to
      // zero or less.
      return (this.timeLeft -= elapsed) <= 0;
   }

   private void computeBounds() {
      // Starting at 8 and 0 means a board made only of holes leaves the minimums above the
      // maximums.
      this.minCol = 8;
      this.minRow = 8;
      this.maxCol = 0;
      this.maxRow = 0;

      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 8; ++col) {
            if(this.board[row * 8 + col] != -1) {
               if(col < this.minCol) {
                  this.minCol = col;
               } else if(col > this.maxCol) {
                  this.maxCol = col;
               }

               if(row < this.minRow) {
                  this.minRow = row;
               } else if(row > this.maxRow) {
                  this.maxRow = row;
               }
            }
         }
      }

   }

   /**
    * Every gem gets mark 2 and tileCount records how many gems there are. Empty cells and holes
    * are left unmarked.
    */
   private void resetSelection() {
      int count = 0;

      for(int i = 0; i < this.board.length; ++i) {
         if(this.board[i] != -1 && this.board[i] != -2) {
            this.tileMarks[i] = 2;
            ++count;
         }
      }

      this.tileCount = count;
      this.onStateChange(0, 0);
      this.bonusPending = false;
   }

   private void updateHint() {
      if(this.hintAnimation.finished) {
         this.hintAnimation.play(1, 0, 0, true);
         // A new random position is picked each time the finished hint animation restarts.
         this.hintX = Math.abs(this.random.nextInt()) % this.screenWidth;
         this.hintY = Math.abs(this.random.nextInt()) % this.screenHeight;
         return;
      }

      this.hintAnimation.update();
   }

   private int getOffsetX() {
      return SpriteSheet.data[this.tileSprites.getHeader()[2] + 147 + 2];
   }

   private int getOffsetY() {
      return SpriteSheet.data[this.tileSprites.getHeader()[2] + 147 + 3];
   }

   private boolean handleState(int state) {
      switch(state) {
      case 5:
         this.leftSoftKeyLabel = 21;
         this.rightSoftKeyLabel = 22;
         // Seeded from the clock, so the sequence differs between runs.
         this.random = new Random(System.currentTimeMillis());
         this.hudTexts = this.loadStrings(3);
         this.popupTexts = this.loadStrings(5);
         this.loadLayout(this.layoutId);
         this.boardSprites = this.layoutSprites;
         this.boardFrameCount = this.boardSprites.getFrameCount();
         this.effectSprites = new SpriteSheet(73, null);
         this.effectFrameCount = this.effectSprites.getFrameCount();
         // The background theme repeats every 5 levels. Each later step overwrites the one before,
         // so the last step not above theme wins. Example: level 7 gives theme 2, which loads
         // /bg_3 with frames 3, 4 and 5. The frame triples are not in path order.
         int theme = this.levelIndex % 5;
         int step = 0;
         this.backgroundPath = "/bg_1";
         this.bgFrameFirst = 0;
         this.bgFrameLast = 2;
         this.bgFrameMiddle = 1;
         ++step;
         if(step <= theme) {
            this.backgroundPath = "/bg_2";
            this.bgFrameFirst = 6;
            this.bgFrameLast = 8;
            this.bgFrameMiddle = 7;
            ++step;
         }

         if(step <= theme) {
            this.backgroundPath = "/bg_3";
            this.bgFrameFirst = 3;
            this.bgFrameLast = 5;
            this.bgFrameMiddle = 4;
            ++step;
         }

         if(step <= theme) {
            this.backgroundPath = "/bg_4";
            this.bgFrameFirst = 9;
            this.bgFrameLast = 11;
            this.bgFrameMiddle = 10;
            ++step;
         }

         if(step <= theme) {
            this.backgroundPath = "/bg_5";
            this.bgFrameFirst = 12;
            this.bgFrameLast = 14;
            this.bgFrameMiddle = 13;
         }

         this.backgroundImage = Assets.loadImage(new StringBuffer().append(this.backgroundPath).append(".png").toString());
         // Frames are prepared before lookupLayoutValue reads them. hudSprites is loaded in state
         // 14 and must exist before this runs.
         this.hudSprites.prepareFrame(null, this.bgFrameFirst, -1, 0, 0);
         this.hudSprites.prepareFrame(null, this.bgFrameLast, -1, 0, 0);
         this.hudSprites.prepareFrame(null, this.bgFrameMiddle, -1, 0, 0);
         this.bgValueFirst = this.lookupLayoutValue(true, this.bgFrameFirst, this.hudSprites);
         this.bgValueLast = this.lookupLayoutValue(true, this.bgFrameLast, this.hudSprites);
         this.bgValueMiddle = this.lookupLayoutValue(true, this.bgFrameMiddle, this.hudSprites);
         this.preloadText("#4283");
         this.preloadText("#2687");
         this.preloadText("#3673");
         this.preloadText("#4343");
         this.preloadText("#7879");
         this.setState(6);
         this.messageIndex = 0;
         setPhase(0);
         break;
      case 9:
         // The sprite count is taken before the card sheet is loaded.
         this.spriteCount = SpriteSheet.getCount();
         this.cardsLoaded = true;
         this.cardSprites = SpriteSheet.load("/CardElements.uspac", "/CardElements.png,/cardFlip.png,/Cards.png", null, null, false, false);
         this.selectAnimation = new Animation(this.cardSprites, 2, true);
         this.selectAnimation.setLoopMode(0);
         this.matchAnimation = new Animation(this.cardSprites, 7, true);
         this.matchAnimation.setLoopMode(1);
         this.bonusAnimation = new Animation(this.cardSprites, 9, true);
         this.bonusAnimation.setLoopMode(1);
         break;
      case 11:
         this.initLayout();
         break;
      case 14:
         this.hudSprites = SpriteSheet.load("/HudElements.uspac", "/HudElements.png", null, null, true, false);
         break;
      default:
         break;
      }

      // Every state reports success.
      return true;
   }
}
