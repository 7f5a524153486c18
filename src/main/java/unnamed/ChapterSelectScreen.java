/*
 * Drives a chapter ranking screen with server loads and result transitions on top of a
 * sequence-driven base screen. handleCommand turns menu commands into startLoading calls, which
 * record the action in lastAction, create and start a ServerTask and issue command 0 with sequence
 * 25. loadEnded runs once loading is false or loadTimeout has passed since the loader's start
 * time. It then either stores a frame and parameter in static fields and opens sequence 24, whose
 * prepareScene and update copy them into seqData, or forwards pendingAction to the menu screen.
 * Sequence 14 has its own update and drawRow that page through chapters from ServerTask pages.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChapterSelectScreen extends ResponseBuffers {

  /**
   * Command 33 indexes this with value - 1, so value 1 selects "EN" and 5 selects "ES"; any value
   * outside 1..5 throws ArrayIndexOutOfBoundsException.
   */
  public static final String[] LANGUAGE_CODES = new String[] {"EN", "FR", "IT", "DE", "ES"};
  /**
   * Frame id for sequence 24, set by loadEnded and command 35 and copied into seqData[8]; update
   * restarts the image cache whenever seqData[8] no longer matches it.
   */
  public static int transitionFrame = 0;
  /**
   * Copied into seqData[14] alongside transitionFrame; loadEnded sets it to 1 or 20, except after
   * action 29, where it keeps its previous value.
   */
  public static int transitionParam = 0;
  /**
   * -1 means no follow-up command; loadEnded forwards any other value to the menu screen
   * and resets it to -1.
   */
  public static int pendingAction = -1;
  /**
   * While true, loadEnded waits for loadTimeout, and a timed-out load always takes the transition
   * branch even if an action is pending; loadEnded resets it to false.
   */
  public static boolean loading = false;
  /**
   * Action of the most recent startLoading call; sequence 24 and the finish branch on it.
   */
  private static int lastAction = -1;
  /**
   * Text id taken from the cursor's entry (slot 8 + cursor * 4) by command 11 before its load
   * starts.
   */
  public static int savedValue = 0;
  /**
   * Seven chapters, matching the 0..6 range that the chapter - 1 <= 6 checks select.
   */
  public static boolean[] chapterUnlocked = new boolean[7];
  /**
   * Chapter shown by sequence 14; prepareScene places the cursor on it and update copies the
   * cursor back after each step.
   */
  public static int chapterIndex;
  /**
   * Task created by startLoading; null when no load is running, and loadEnded cancels and clears
   * it.
   */
  public ServerTask loader = null;
  /**
   * Milliseconds, compared with the time elapsed since loader.startTime.
   */
  public static int loadTimeout = 0;
  /**
   * -1 totals one chapter's five levels; any other value totals levels 1 to MahjongCanvas.level
   * and then zeroes all 30 scores. Command 58 sets 0 for value 3 and 1 for value 2.
   */
  public static int pageMode = -1;

    /**
     * Example: operatorType 3, not guest, not in demo mode gives true for actions 4 and 8 and
     * false for 5 and 7; ids without a case go to the superclass.
     */
    public final boolean isConditionMet(int action) {
        switch(action) {
            case 2:
                if (MahjongCanvas.languageCount > 1 && ServerTask.operatorType == 3) {
                    return true;
                }
                break;
            case 3:
                // True only for a signed-in user on operator type 1 outside demo mode.
                if (ServerTask.guestMode || ServerTask.operatorType != 1 || MahjongCanvas.demoMode) {
                    break;
                }
                return true;
            case 4:
                if (!ServerTask.guestMode && ServerTask.operatorType == 3 && !MahjongCanvas.demoMode) {
                    return true;
                }
                break;
            case 5:
                if (!ServerTask.guestMode && ServerTask.operatorType == 2 && !MahjongCanvas.demoMode) {
                    return true;
                }
                break;
            case 6:
                // Cases 43 and command 58 build on this check.
                if (ServerTask.guestMode || ServerTask.operatorType == 0 || MahjongCanvas.demoMode) {
                    return true;
                }
                break;
            case 7:
                if (ServerTask.guestMode || ServerTask.operatorType == 0 || ServerTask.operatorType == 3) {
                    break;
                }
                return true;
            case 8:
                if (!ServerTask.guestMode && ServerTask.operatorType != 0 && ServerTask.operatorType != 1) {
                    return true;
                }
                break;
            case 13:
                // Cases 14 and 16 are the negation and a copy of this flag.
                return ServerTask.nicknameSet;
            case 14:
                if (!this.isConditionMet(13)) {
                    return true;
                }
                break;
            case 16:
                if (this.isConditionMet(13)) {
                    return true;
                }
                break;
            case 17:
                if (!this.isConditionMet(13)) {
                    break;
                }
                break;
            case 40:
                // True only when chapter - 1 is past the seven chapter indices; case 41 is its
                // inverse.
                if (MahjongCanvas.chapter - 1 > 6) {
                    return true;
                }
                break;
            case 41:
                if (!this.isConditionMet(40)) {
                    return true;
                }
                break;
            case 43:
                // Since case 6 already covers guests, this holds only for a signed-in user with
                // operator type 0 or in demo mode.
                if (this.isConditionMet(6) && !ServerTask.guestMode) {
                    return true;
                }
                break;
            case 44:
                if (!ServerTask.guestMode && !MahjongCanvas.demoMode) {
                    return true;
                }
                break;
            default:
                return super.isConditionMet(action);
        }

        return false;
    }

  /**
   * Edits seqData for the given sequence before the superclass builds it, and always returns the
   * superclass result.
   */
  public final boolean prepareScene(int sceneType, int sequenceId, int title) {
     int span;
      // Sequence 24 refreshes the transition screen from the static frame and parameter set before
      // handleCommand(24, ...).
      if(sequenceId != 24) {
         if(sequenceId != 14) {
            if(sequenceId != 1) {
               if(sequenceId == 45 && ServerTask.operatorType == 3) {
                  seqData[8] = 233;
                  seqData[2] = 256;
               } else if(sequenceId == 25 && this.loader != null && !this.loader.silent) {
                  seqData[3] = -1;
                  seqData[4] = -1;
                  KeyStateCanvas.resetSoftKeys();
               } else if(sequenceId != 5) {
                  if(sequenceId == 19) {
                     if(ServerTask.userName != null) {
                        // Shorten the user name with "..." when it does not fit beside the label
                        span = MahjongCanvas.screenWidth - 8 - (MahjongCanvas.font.textWidth(81) + MahjongCanvas.font.measureWidth(ServerTask.userName));
                        if(span < 0) {
                           ServerTask.sharedBuffer.setLength(0);
                           ServerTask.sharedBuffer.append(ServerTask.userName.toString());
                           // Cuts as many characters as the overflow plus room for three 'W'
                           // widths; with span -20 and 'W' 10 pixels wide, (-20 - 30) / 10 = -5,
                           // so a 12-character name keeps 7 characters before "...".
                           ServerTask.sharedBuffer.setLength(ServerTask.userName.length() - (span - 3 * MahjongCanvas.font.charWidth('W')) / MahjongCanvas.font.charWidth('W') * -1);
                           ServerTask.sharedBuffer.append("...");
                           BitmapFont.setSubstitution(0, ServerTask.sharedBuffer.toString());
                        } else {
                           BitmapFont.setSubstitution(0, ServerTask.userName.toString());
                        }

                        // Slot 2 takes 92 when a user name exists, otherwise 91.
                        seqData[2] = 92;
                     } else {
                        seqData[2] = 91;
                     }

                     // seqData[5] holds the entry count; entries start at index 8, four
                     // slots each. Only the first entry with text id 82 is replaced.
                     for(int entry = 0; entry < seqData[5]; ++entry) {
                        int slot = 8 + entry * 4;
                        if(seqData[slot] == 82) {
                           // The replacement id follows operatorType: 50 for 1, 72 for 2, 74 for
                           // any other type.
                           if(ServerTask.operatorType == 1) {
                              seqData[slot] = 50;
                           } else if(ServerTask.operatorType == 2) {
                              seqData[slot] = 72;
                           } else {
                              seqData[slot] = 74;
                           }
                           break;
                        }
                     }
                  }
               } else if(ServerTask.operatorType == 2) {
                  // Sequence 5 on operator type 2 starts on the middle entry: with seqData[5] = 5
                  // the cursor is 2 before moveCursor(0) runs.
                  cursor = seqData[5] >> 1;
                  moveCursor(0);
                  seqData[2] = 52;
               } else if(ServerTask.operatorType == 3) {
                  seqData[2] = 79;
               } else {
                  seqData[2] = 264;
               }
            } else if(ServerTask.operatorType == 2) {
               seqData[2] = 67;
            } else if(ServerTask.operatorType == 3) {
               seqData[2] = 73;
            }
         } else {
            // Top offset of the ranking list: two and a half line heights plus image 25; with
            // 12-pixel lines and a 20-pixel image, 24 + 6 + 20 = 50. drawRow places its title from
            // the same image height and line spacing.
            span = (MahjongCanvas.font.lineHeight << 1) + (MahjongCanvas.font.lineHeight >> 1) + ImageCache.images[25].getHeight();
            cursor = chapterIndex;
            ImageCache.start(false, 4, span, MahjongCanvas.screenWidth - 8, MahjongCanvas.screenHeight - span - MahjongCanvas.font.lineHeight, 90);
         }
      } else {
         // Short casts: seqData holds shorts.
         seqData[8] = (short)transitionFrame;
         seqData[14] = (short)transitionParam;
         // Only actions 11, 8, 29 and 25 add edits; action 11 picks slot 2 by operator type the
         // same way sequence 5 does.
         if(lastAction == 11) {
            if(ServerTask.operatorType == 2) {
               seqData[2] = 52;
            } else if(ServerTask.operatorType == 3) {
               seqData[2] = 79;
            } else {
               seqData[2] = 264;
            }

            seqData[4] = 22;
            seqData[18] = 5;
            KeyStateCanvas.setSoftKeyAction(22, 1);
         } else if(lastAction == 8) {
            seqData[2] = (short)(ServerTask.operatorType == 2?51:263);
         } else if(lastAction == 29) {
            seqData[13] = 59;
         } else if(lastAction == 25 && transitionParam == 23) {
            seqData[3] = -1;
            seqData[4] = 22;
            seqData[18] = (short)transitionParam;
            KeyStateCanvas.setSoftKeyAction(-1, 0);
            KeyStateCanvas.setSoftKeyAction(22, 1);
         }
      }

      return super.prepareScene(sceneType, sequenceId, title);
   }

  /**
   * Cases that act return directly; unlisted ids and command 23 in guest mode fall through to the
   * superclass.
   */
  public final void handleCommand(int cmd, int value, int extra) {
    switch(cmd) {
      case 8:
      case 30:
        this.startLoading(cmd, false, null, null, 0);
        return;
      case 11:
        // The entry is read before superclass command 2 runs and before the load starts with value
        // as its number.
        savedValue = seqData[8 + cursor * 4];
        super.handleCommand(2, 1, 0);
        this.startLoading(cmd, false, null, null, value);
        return;
      case 23:
        if(!ServerTask.guestMode) {
          // An unlocked chapter is shown at once as sequence 14 with the cursor on it, without
          // loading.
          if(value >= 0 && chapterUnlocked[value]) {
            chapterIndex = value;
            this.handleCommand(0, 14, -1);
            cursor = value;
            return;
          }

          // A locked chapter of 1 or more is requested by name, for example value 2 sends
          // "CHAPTER2" with number 14.
          if(value >= 1) {
            this.startLoading(30, false, (new StringBuffer()).append("CHAPTER").append(value).toString(), null, 14);
            return;
          }

          // A negative value clears all seven unlock flags first; a locked chapter 0 loads the
          // same way but keeps the flags.
          if(value < 0) {
            for(int chapter = 0; chapter < 7; ++chapter) {
              chapterUnlocked[chapter] = false;
            }
          }

          this.startLoading(30, false, null, null, 14);
          return;
        }
        break;
      case 25:
        // Both name buffers are sent as the two text arguments.
        this.startLoading(cmd, false, nameBuffers[0].toString(), nameBuffers[1].toString(), 0);
        return;
      case 28:
        ServerTask.setGuestUser();
        this.handleCommand(24, 20, 1);
        return;
      case 29:
        int lastLevel;
        int firstLevel;
        // With chapter - 1 above 6 the range widens to levels 1..30.
        if(pageMode == -1) {
          // With chapter 3 the range is levels 6..10 (five per chapter).
          if(MahjongCanvas.chapter - 1 <= 6) {
            firstLevel = 5 * (MahjongCanvas.chapter - 1) - 5 + 1;
          } else {
            firstLevel = 1;
          }

          if(MahjongCanvas.chapter - 1 <= 6) {
            lastLevel = 5 * (MahjongCanvas.chapter - 1);
          } else {
            lastLevel = 30;
          }
        } else {
          firstLevel = 1;
          lastLevel = MahjongCanvas.level;
        }

        int starTotal = 0;

        int levelIndex;
        // levelScores is indexed by level - 1, so level 1 reads index 0.
        for(levelIndex = firstLevel; levelIndex <= lastLevel; ++levelIndex) {
          starTotal += MahjongCanvas.levelScores[levelIndex - 1];
        }

        // Zeroing comes after summing, so the total still counts the old scores.
        if(pageMode != -1) {
          for(levelIndex = 0; levelIndex < 30; ++levelIndex) {
            MahjongCanvas.levelScores[levelIndex] = 0;
          }
        }

        // Chapter 3 sends "CHAPTER2" with the total; level mode and chapters past the seventh send
        // no name.
        if(MahjongCanvas.chapter - 1 <= 6 && pageMode == -1) {
          this.startLoading(cmd, false, new String((new StringBuffer()).append("CHAPTER").append(MahjongCanvas.chapter - 1).toString()), null, starTotal);
          return;
        }

        this.startLoading(cmd, false, null, null, starTotal);
        return;
      case 31:
        // The only command that starts a silent loader.
        this.startLoading(cmd, true, null, null, 0);
        return;
      case 33:
        CommunityClient.setLanguage(MahjongCanvas.midlet, LANGUAGE_CODES[value - 1]);
        return;
      case 35:
        // Only a silent loader is cancelled here; a visible one keeps running until
        // loadEnded clears it.
        if(this.loader != null && this.loader.silent) {
          this.loader.cancel();
        }

        // After action 31 the user falls back to guest and sequence 24 shows frame 69, or 45 for
        // operator type 1 and 76 for type 3, with parameter 20; other actions go back through
        // superclass command 2.
        switch(lastAction) {
          case 31:
            ServerTask.setGuestUser();
            transitionFrame = 69;
            if(ServerTask.operatorType == 1) {
              transitionFrame = 45;
            } else if(ServerTask.operatorType == 3) {
              transitionFrame = 76;
            }

            transitionParam = 20;
            this.handleCommand(24, 24, 1);
            return;
          default:
            super.handleCommand(2, 1, 0);
            return;
        }
      case 58:
        // pendingCommand keeps the value for later screens whichever branch runs below.
        pendingCommand = value;
        if(!this.isConditionMet(6) && !MahjongCanvas.masterMode) {
          pageMode = value == 3?0:(value == 2?1:-1);
          // Operator type 3 goes through sequence 45 first; other types submit the score at once
          // through command 29.
          if(ServerTask.operatorType == 3) {
            this.handleCommand(24, 45, 1);
          } else {
            this.handleCommand(29, -1, -1);
          }
        } else {
          // Command 59 has no case here, so it goes to the superclass.
          this.handleCommand(59, -1, -1);
        }

        return;
    }

    super.handleCommand(cmd, value, extra);
  }

  /**
   * Returns false while no loader exists, or while loading is true and loadTimeout has not passed;
   * otherwise finishes the load and returns true.
   */
  public final boolean loadEnded() {
    if(this.loader != null && (!loading || System.currentTimeMillis() - this.loader.startTime > loadTimeout)) {
      if(loading || pendingAction == -1) {
        transitionFrame = 69;
        if(ServerTask.operatorType == 1) {
          transitionFrame = 45;
        } else if(ServerTask.operatorType == 3) {
          transitionFrame = 76;
        }

        // Action 29 uses frame 56 and keeps the current transitionParam; actions 25 and 31 revert
        // to guest with parameter 20; any other action gets parameter 1.
        if(lastAction == 29) {
          transitionFrame = 56;
        } else if(lastAction != 25 && lastAction != 31) {
          transitionParam = 1;
        } else {
          ServerTask.setGuestUser();
          transitionParam = 20;
        }

        this.handleCommand(24, 24, 1);
      } else {
        // Pending action 34 opens sequence 24 on the menu screen instead of being passed as a
        // command.
        if(pendingAction == 34) {
          MahjongCanvas.menuScreen.handleCommand(24, 24, 1);
        } else {
          MahjongCanvas.menuScreen.handleCommand(pendingAction, transitionFrame, transitionParam);
        }

        pendingAction = -1;
      }

      // cancel is called in both branches before the reference is dropped, so the next
      // startLoading begins with no loader.
      this.loader.cancel();
      this.loader = null;
      loading = false;
      return true;
    } else {
      return false;
    }
  }

  public final void update() {
    if(seqData != null && !ServerTask.guestMode && seqData[0] == 14) {
      if(KeyStateCanvas.isKeyPressed(12)) {
        // Key 12 steps back one chapter when key 4 is also pressed and forward otherwise.
        int dir = KeyStateCanvas.isKeyPressed(4)?-1:1;
        moveCursor(dir);
        chapterIndex = cursor;
        // Leaving through command 2 and reissuing command 23 either reopens sequence 14 for an
        // unlocked chapter or loads the new chapter's page.
        this.handleCommand(2, 1, 0);
        this.handleCommand(23, chapterIndex, -1);
      } else if(KeyStateCanvas.isKeyPressed(262144)) {
        this.handleCommand(2, 1, 0);
      }
    } else {
      super.update();
      // The restart runs only when seqData[8] differs from transitionFrame, so a new frame set by
      // loadEnded or command 35 while on sequence 24 is picked up here.
      if(seqData != null && seqData[0] == 24 && seqData[8] != transitionFrame) {
        redraw = true;
        seqData[8] = (short)transitionFrame;
        seqData[14] = (short)transitionParam;
        ImageCache.start(false, 0, MahjongCanvas.font.lineHeight << 1, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight, transitionFrame);
      }
    }

  }

  /**
   * number goes to the ServerTask: a score total for action 29, the sequence 14 for chapter loads,
   * or the command value for action 11.
   */
  private void startLoading(int action, boolean silent, String text, String text2, int number) {
    // Record the action before starting, so loadEnded and sequence 24 handling see it.
    lastAction = action;
    this.loader = new ServerTask(action, silent, text, text2, number);
    this.loader.start();
    // 20 seconds before loadEnded gives up.
    loadTimeout = 20000;

    // The loader is assigned before command 0 with 25 runs, so any sequence-25 setup that checks
    // this.loader.silent sees the new task.
    this.handleCommand(0, 25, 0);
  }

  /**
   * Sequence 14 for a signed-in user draws the ranking of chapter cursor from topPages and
   * playerPages; any other row goes to the superclass.
   */
  public final void drawRow(Graphics graphics, int sceneType, int sequenceId, int title, int value, boolean highlighted, int row, int index, int count) {
    if(sequenceId == 14 && !ServerTask.guestMode) {
      BitmapFont.setSubstitution(0, cursor);
      int headerHeight = ImageCache.images[25].getHeight();
      int titleX = MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(value) >> 1;
      int titleY = headerHeight + (MahjongCanvas.font.lineHeight + (MahjongCanvas.font.lineHeight >> 1));
      MahjongCanvas.font.drawText(graphics, titleX, titleY, value);
      int rowY = titleY + MahjongCanvas.font.lineHeight;
      int entryCount = ServerTask.topPages[cursor].entryCount;
      // An empty page draws only the image cache overlay, with no rows and no footer.
      if(entryCount <= 0) {
        ImageCache.drawOverlay(graphics);
        return;
      }

      StringBuffer nameLine = new StringBuffer();
      StringBuffer scoreText = new StringBuffer();

      for(int entry = 0; entry < entryCount; ++entry) {
        scoreText.setLength(0);
        scoreText.append(ServerTask.topPages[cursor].scores[entry]);
        nameLine.setLength(0);
        nameLine.append((new StringBuffer()).append(ServerTask.topPages[cursor].ranks[entry]).append(" ").append(ServerTask.topPages[cursor].names[entry]).toString());
        // Characters left for the name column once the score is right-aligned
        int maxChars = (MahjongCanvas.screenWidth - 8 - MahjongCanvas.font.measureWidth(scoreText) - MahjongCanvas.font.charWidth('W')) / MahjongCanvas.font.charWidth('W');
        // Example: screen 176 pixels, score 30 pixels, 'W' 10 pixels gives (176 - 8 - 30 - 10) /
        // 10 = 12, so a 15-character line becomes 12 characters plus "...".
        if(nameLine.length() > maxChars) {
          nameLine.setLength(maxChars);
          nameLine.append("...");
        }

        MahjongCanvas.font.drawText(graphics, 4, rowY, nameLine);
        int scoreX = MahjongCanvas.screenWidth - 4 - MahjongCanvas.font.measureWidth(scoreText);
        MahjongCanvas.font.drawText(graphics, scoreX, rowY, scoreText);
        rowY += MahjongCanvas.font.lineHeight;
      }

      int footerHeight = ImageCache.images[23].getHeight();
      // A position above 0 shows text 94 with that position substituted; text wider than the
      // screen is drawn one line higher with alignment 1 around the centre, and no position shows
      // text 95.
      if(ServerTask.playerPages[cursor].position > 0) {
        BitmapFont.setSubstitution(0, ServerTask.playerPages[cursor].position);
        if(MahjongCanvas.font.textWidth(94) > MahjongCanvas.screenWidth) {
          MahjongCanvas.font.setAlignment(1);
          MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth >> 1, MahjongCanvas.screenHeight - (footerHeight << 1) - MahjongCanvas.font.lineHeight, 94);
          MahjongCanvas.font.restoreAlignment();
        } else {
          MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(94) >> 1, MahjongCanvas.screenHeight - (footerHeight << 1), 94);
        }
      } else {
        MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(95) >> 1, MahjongCanvas.screenHeight - (footerHeight << 1), 95);
      }
    } else {
      super.drawRow(graphics, sceneType, sequenceId, title, value, highlighted, row, index, count);
    }

  }
}
