/*
 * Drives the menu, dialog and results screens from sequences read out of /seq.bin. loadSequence
 * reads one sequence, keeps the entries whose condition holds and calls prepareScene to size the
 * list and open text boxes. update turns each frame's keys and timers into cursor moves, page
 * turns or handleCommand calls. handleCommand walks the static history stack and changes game
 * state held in MahjongCanvas and BoardScreen. paint, drawRow and drawScene then draw whatever
 * seqData holds, and paint draws only after update has set updatedScreen to 1 and something has
 * set redraw. A sequence is an 8-short header followed by four shorts per entry: value, command,
 * argument and condition.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold the state of the one sequence being shown, so every instance reads and writes
 * the same seqData, cursor and history. Instance fields keep the count-up values of the results
 * scenes and the timing of timed sequences.
 */
public class ResponseBuffers {
    /**
     * Header layout as the code reads it: 0 sequence id, 1 scene type, 2 title, 3 and 4 the
     * soft-key values, 5 entry count, 6 start cursor, 7 time limit in milliseconds. Entry i starts
     * at 8 + i * 4. loadSequence replaces the whole array, and prepareScene rebuilds it for the
     * language list.
     */
    public static short[] seqData;
    /**
     * Stack of sequence ids for going back, indexed by historyTop, with eight slots. The
     * constructor fills it with -2. Command 37 pushes -1 as a marker, and command 2 reads that
     * marker as a request to return to the game screen.
     */
    public static int[] history = new int[8];
    /**
     * -1 means the stack is empty. Command 0 then starts at slot 0 instead of pushing above the
     * top.
     */
    public static int historyTop = -1;
    /**
     * Index of the selected entry. loadSequence sets it from header index 6, counted among the
     * entries that survived filtering. In scene type 6, entries alternate between label and input
     * field, and nameBuffers[cursor >> 1] is the field being edited.
     */
    public static int cursor;
    /**
     * Cursor before the last move. When only the selection changed, paint redraws this row and the
     * new cursor row and leaves the rest.
     */
    public static int prevCursor;
    /**
     * First entry shown in a scrolling list. moveCursor keeps cursor between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    public static int scrollOffset;
    /**
     * Number of list rows that fit. prepareScene recomputes it from image heights and the font
     * line height before each scene is drawn.
     */
    public static int visibleRows = 1;
    /**
     * Four text fields for the name input scene, each created with capacity 32. Command 38 stores
     * buffer 0 as the profile name, and command 39 fills it first.
     */
    public static StringBuffer[] nameBuffers = new StringBuffer[4];
    /**
     * Title of the loaded sequence, copied from header index 2 and passed to prepareScene as its
     * title.
     */
    public static int currentLabel;
    /**
     * Scratch buffer for one score name in drawRow. It is also drawn as the heading of scene types
     * 1 and 2 when the row value is negative.
     */
    public static final StringBuffer labelBuffer = new StringBuffer();
    /**
     * Set by loadSequence. The next update consumes it and restarts startTime and remainingMillis,
     * so the timers of the new sequence start from that update.
     */
    private static boolean pendingStart;
    /**
     * Read by prepareScene for scene types 2 and 3. When false, a text box is started with text
     * seqData[8]; when true, the box is started with id -1 instead.
     */
    public static boolean showMessage = false;
    public static final StringBuffer messageBuffer = new StringBuffer();
    /**
     * Selector that command 58 saves and command 59 reads. Values 0 to 3 choose what follows the
     * results screens, and any other value does nothing.
     */
    public static int pendingCommand = -1;
    /**
     * Height of image 68, read the first time prepareScene needs it. -1 means it has not been read
     * yet.
     */
    public static int frameHeight = -1;
    /**
     * Pairs of x and y coordinates loaded from /positions.bin. Scene 51 draws level markers at
     * pairs 0 onward and group markers at the pairs starting from index 60.
     */
    public static short[] positions;
    /**
     * One flag per group of five levels. A 1 draws image 53 for that group and any other value
     * draws image 52.
     */
    private static final byte[] chapterMarkers = new byte[]{0, 1, 0, 0, 1, 1};
    /**
     * Paints left before blinkOn flips in scene 51. It is reset to 10 and counted down each paint,
     * so the marker of the current level toggles every 11 paints.
     */
    public static int blinkTimer = 10;
    public static boolean blinkOn;
    /**
     * When set, paint skips the full-screen drawScene, and drawRow repaints only the old and new
     * selected rows over their own backgrounds. paint clears it after every completed draw.
     */
    public static boolean showSelection;
    /**
     * While set, paint does not call drawScene and drawRow leaves out the label rows of scene 6,
     * so only the input field is redrawn. The input handling in update sets it; confirm, back and
     * field moves clear it.
     */
    public static boolean inputLocked;

    /**
     * Steps base by delta and wraps within 0..max: a sum above max gives 0 and a sum below 0 gives
     * max. Because any sum above max returns 0, it is only exact for steps of one. Callers
     * subtract 1 and add it back to work on 1-based values, so stagePage 1 moved by -1 becomes
     * wrapIndex(0, -1, 5) + 1 = 6.
     */
    private static int wrapIndex(int base, int delta, int max) {
        int sum = base + delta;
        if (sum < 0) {
            return max;
        }
        if (sum > max) {
            return 0;
        }
        return sum;
    }

    /**
     * Appends seconds as minutes:seconds with two-digit seconds, so 75 gives 1:05 and 600 gives
     * 10:00. It also puts the minutes and seconds into font substitutions 0 and 1 for texts that
     * use them.
     */
    private static void appendTime(StringBuffer buffer, int seconds) {
        int minutes = seconds / 60;
        BitmapFont.setSubstitution(0, minutes);
        int secs = seconds % 60;
        BitmapFont.setSubstitution(1, secs);
        buffer.append(minutes).append(":");
        if (secs < 10) {
            buffer.append("0");
        }
        buffer.append(secs);
    }
    /**
     * Blink state of the prompt on results scenes 55 and 56. frameCounter flips it every seventh
     * paint.
     */
    public boolean resultsBlink;
    /**
     * Progress of the count-up on results scenes: the value names the row that is counting now,
     * and 6 means everything has been counted. Command 46 only acts once phase has reached 6;
     * before that it sets phase to 6, so the first confirm ends the count-up.
     */
    public int phase;
    public int frameCounter;
    /**
     * The six values shown by the results count-up, one per row. paint raises the current one by
     * 100 per frame and clamps it to its target.
     */
    public int[] statValues;
    public StringBuffer textBuffer = new StringBuffer();
    private boolean waiting;
    /**
     * Set when header index 7 is positive. update then runs the selected entry's command once more
     * than that many milliseconds have passed since startTime. Sequence 20 counts down through
     * remainingMillis instead.
     */
    private boolean timedSequence;
    public long startTime;
    /**
     * Countdown used only by sequence 20. 0 means not started, and update then loads it from
     * seqData[7].
     */
    public long remainingMillis;
    public long lastTick;
    public long currentTime;

    /**
     * Sets up the shared state and shows sequence 28. The steps are ordered: history is filled
     * with -2 before command 0 writes the first sequence into slot 0, and records and images are
     * loaded before anything reads them.
     */
    public ResponseBuffers() {
        statValues = new int[6];
        resultsBlink = false;
        phase = 0;
        frameCounter = 0;
        waiting = false;
        timedSequence = false;
        startTime = 0;
        remainingMillis = 0;
        lastTick = 0;
        currentTime = 0;

        // This fill must come before the first command, or it would overwrite the sequence id that
        // command 0 writes at slot 0.
        for (int i = 0; i < history.length; ++i) {
            history[i] = -2;
        }

        for (int i = 0; i < 4; ++i) {
            nameBuffers[i] = new StringBuffer(32);
        }

        // Record 7 is loaded before the first sequence is shown. Commands 9, 12 and 32 save record
        // 7 after they change soundEnabled or languageIndex.
        MahjongCanvas.loadRecord(7);
        // Command 0 on the empty stack sets historyTop to 0, writes 28 into slot 0 and loads that
        // sequence.
        handleCommand(0, 28, -1);
        positions = MahjongCanvas.loadShortArray("/positions.bin");
        ImageCache.ensureLoaded(15);
        // cardWidth is one third of the width of image 15, which ensureLoaded(15) requests on the
        // line before.
        MahjongCanvas.cardWidth = ImageCache.images[15].getWidth() / 3;
    }

    /**
     * Runs once per frame for this screen. It handles the special scene types 50 to 56 and the
     * sequence 20 countdown, and retries prepareScene while it has not succeeded. It then feeds
     * keys to the name input and maps direction, confirm, back and timeout to moveCursor, page
     * turns or handleCommand.
     */
    public void update() {
        // paint draws only when updatedScreen is 1, so every update marks the frame as belonging
        // to this screen.
        MahjongCanvas.updatedScreen = 1;
        if (loadEnded()) {
            return;
        }

        // Scene types 50 and above get their own key handling here. The common handling further
        // down still runs for them afterwards in the same update.
        if (seqData != null && seqData[1] >= 50) {
            switch (seqData[1]) {
                case 50:
                    // Stage select: cursor 0 is the stage grid, where stageCell is the selected
                    // cell (1 to 3 top row, 4 and 5 bottom row, -1 off the grid) and stagePage the
                    // page. Any other cursor value is a row below the grid.
                    if (cursor == 0) {
                        // Soft key 0 gets action 21 only while the grid is selected. The rows
                        // below the grid set it back to -1.
                        if (KeyStateCanvas.getSoftKeyAction(0) == -1) {
                            redraw = true;
                            KeyStateCanvas.setSoftKeyAction(21, 0);
                        }
                        // While mask 12 is pressed, mask 4 selects direction -1 and anything else
                        // +1.
                        if (KeyStateCanvas.isKeyPressed(12)) {
                            redraw = true;
                            int dir = KeyStateCanvas.isKeyPressed(4) ? -1 : 1;
                            // Moving left from a left-column cell (1 or 4) turns to the previous
                            // page and keeps the cell. wrapIndex over 0..5 plus 1 keeps stagePage
                            // within 1..6, so page 1 wraps to 6.
                            if ((MahjongCanvas.stageCell == 1 || MahjongCanvas.stageCell == 4) && dir == -1) {
                                MahjongCanvas.stagePage = wrapIndex(MahjongCanvas.stagePage - 1, -1, 5) + 1;
                            } else if ((MahjongCanvas.stageCell == 3 || MahjongCanvas.stageCell == 5) && dir == 1) {
                                // Moving right from a right-column cell (3 or 5) turns to the next
                                // page, and page 6 wraps to 1.
                                MahjongCanvas.stagePage = wrapIndex(MahjongCanvas.stagePage - 1, dir, 5) + 1;
                            } else {
                                // Edge moves were handled above, so here in the top row cell 2
                                // goes to 1 or 3 and cells 1 and 3 move inward to 2, while in the
                                // bottom row cells 4 and 5 simply swap.
                                int newMode;
                                if (MahjongCanvas.stageCell <= 3) {
                                    newMode = wrapIndex(MahjongCanvas.stageCell - 1, dir, seqData[5]) + 1;
                                } else if (MahjongCanvas.stageCell == 5) {
                                    newMode = 4;
                                } else {
                                    newMode = 5;
                                }
                                MahjongCanvas.stageCell = newMode;
                            }
                        } else if (KeyStateCanvas.isKeyPressed(3)) {
                            redraw = true;
                            int dir = KeyStateCanvas.isKeyPressed(1) ? -1 : 1;
                            // Only an upward move from cells 1 to 3 or a downward move from cells
                            // 4 and 5 leaves the grid. The cursor then wraps over rows 0 to
                            // seqData[5] - 1.
                            if (MahjongCanvas.stageCell <= 3 && dir == -1 || MahjongCanvas.stageCell > 3 && dir == 1) {
                                // leaving the stage grid clears the stage selection
                                cursor = wrapIndex(cursor, dir, seqData[5] - 1);
                                MahjongCanvas.stageCell = -1;
                            } else {
                                // Otherwise the cell changes row: 1 and 2 go down to 4, 3 goes
                                // down to 5, 5 goes up to 3 and 4 goes up to 1.
                                int newMode;
                                if (MahjongCanvas.stageCell <= 3) {
                                    newMode = 4;
                                    if (MahjongCanvas.stageCell == 3) {
                                        newMode = 5;
                                    }
                                } else if (MahjongCanvas.stageCell == 5) {
                                    newMode = 3;
                                } else {
                                    newMode = 1;
                                }
                                MahjongCanvas.stageCell = newMode;
                            }
                        }
                    } else {
                        if (KeyStateCanvas.getSoftKeyAction(0) != -1) {
                            redraw = true;
                            KeyStateCanvas.setSoftKeyAction(-1, 0);
                        }
                        // The row whose entry value is 98 cycles stagePage; any other row toggles
                        // modeText between 148 and 149, and masterMode follows it.
                        boolean isPageRow = 98 == seqData[8 + cursor * 4];
                        if (KeyStateCanvas.isKeyPressed(12)) {
                            redraw = true;
                            int dir = KeyStateCanvas.isKeyPressed(4) ? -1 : 1;
                            if (isPageRow) {
                                MahjongCanvas.stagePage = wrapIndex(MahjongCanvas.stagePage - 1, dir, 5) + 1;
                            } else {
                                MahjongCanvas.modeText = MahjongCanvas.modeText == 148 ? 149 : 148;
                                MahjongCanvas.masterMode = MahjongCanvas.modeText == 149;
                            }
                        } else if (KeyStateCanvas.isKeyPressed(3)) {
                            redraw = true;
                            int dir = KeyStateCanvas.isKeyPressed(1) ? -1 : 1;
                            // stageCell was -1 while the cursor was below the grid. Coming back to
                            // row 0 selects cell 5 when mask 1 was pressed and cell 1 otherwise.
                            moveCursor(dir);
                            if (cursor == 0) {
                                MahjongCanvas.stageCell = KeyStateCanvas.isKeyPressed(1) ? 5 : 1;
                            }
                        }
                    }
                    break;
                case 51:
                    // The map scene asks for a redraw every frame, because its paint counts down
                    // blinkTimer to blink the current-level marker.
                    redraw = true;
                    // Key mask 131088 drops the top history entry, stopping at slot 0. Command 16
                    // then resets the sound if it is on and switches to screen 2.
                    if (KeyStateCanvas.isKeyPressed(131088)) {
                        --historyTop;
                        if (historyTop < 0) {
                            historyTop = 0;
                        }
                        handleCommand(16, -1, -1);
                    }
                    break;
                case 52:
                    // Vertical keys page the text box of the message scene.
                    if (KeyStateCanvas.isKeyPressed(3)) {
                        int dir = KeyStateCanvas.isKeyPressed(1) ? -1 : 1;
                        ImageCache.turnPage(dir);
                        redraw = true;
                    }
                    break;
                // Results scenes 55 and 56 repaint every frame so that their count-up advances.
                case 55:
                case 56:
                    redraw = true;
                    break;
                default:
                    break;
            }
        } else if (seqData[0] == 20) {
            redraw = true;
            currentTime = System.currentTimeMillis();
            // 0 means the countdown has not started. The pendingStart step further down clears it
            // on the first update of a newly loaded sequence, so the countdown begins on the
            // update after that.
            if (remainingMillis == 0L) {
                remainingMillis = seqData[7];
                lastTick = currentTime;
            }
            remainingMillis -= currentTime - lastTick;
            // An exact 0 is moved to -1, so the next frame does not read it as not started and
            // reload the full time.
            if (remainingMillis == 0L) {
                --remainingMillis;
            }
            lastTick = currentTime;
            // Whole seconds left, truncated: 1999 ms gives 1. The value goes into substitution 0
            // for the text.
            long seconds = (int) (remainingMillis / 1000L);
            BitmapFont.setSubstitution(0, seconds);
            // With sound on, one second left gives text 4 and any other count gives 6. With sound
            // off, one second left gives 3 and any other count gives 5.
            if (MahjongCanvas.soundEnabled && seconds == 1L) {
                seqData[8] = 4;
            } else if (!MahjongCanvas.soundEnabled) {
                if (!MahjongCanvas.soundEnabled && seconds == 1L) {
                    seqData[8] = 3;
                } else if (!MahjongCanvas.soundEnabled) {
                    seqData[8] = 5;
                }
            } else {
                seqData[8] = 6;
            }

            // A text id of 0 or below means no text box is open, so one is started; otherwise only
            // its text id is switched to the new text.
            if (ImageCache.textId <= 0) {
                int headerHeight = ImageCache.images[25].getHeight();
                ImageCache.start(false, 4, headerHeight << 1, MahjongCanvas.screenWidth - 8, MahjongCanvas.screenHeight - (headerHeight << 1), seqData[8]);
            } else {
                ImageCache.textId = seqData[8];
            }
        }

        // Copied into locals here, so the checks below keep using this scene type and id even if a
        // command they run loads another sequence.
        short sceneType = seqData[1];
        short sequenceId = seqData[0];
        if (waiting) {
            // prepareScene is retried each update until it reports success.
            waiting = !prepareScene(sceneType, sequenceId, seqData[2]);
            redraw = true;
            showSelection = false;
        }

        // Keys go to inputChar first, for the buffer under the cursor, with the value and command
        // fields of the entry after the cursor as its two parameters. When inputChar returns true,
        // the rest of update is skipped for this frame.
        if (sceneType == 6) {
            if (ImageCache.inputChar(nameBuffers[cursor >> 1], seqData[8 + (cursor + 1) * 4], seqData[8 + (cursor + 1) * 4 + 1])) {
                // inputLocked is cleared only when the text being shown was 237, the one started
                // for a name shorter than three characters.
                if (ImageCache.textId == 237) {
                    inputLocked = false;
                } else {
                    inputLocked = true;
                }
                ImageCache.textId = -1;
                redraw = true;
                return;
            }
            redraw = true;
            inputLocked = true;
        }

        // Restarts the timers of a sequence loaded since the last update. The time limit is
        // measured from this moment.
        if (pendingStart) {
            pendingStart = false;
            startTime = System.currentTimeMillis();
            remainingMillis = 0L;
        }

        // Masks 4 and 8 move scene type 1 only, and masks 1 and 2 move or page the other scene
        // types. Confirm, back and timeout are checked only when none of these four is pressed.
        if (!KeyStateCanvas.isKeyPressed(4)) {
            if (!KeyStateCanvas.isKeyPressed(8)) {
                if (!KeyStateCanvas.isKeyPressed(1)) {
                    if (!KeyStateCanvas.isKeyPressed(2)) {
                        // Confirm is key mask 131088, except in scene type 5, where it is mask
                        // 4096.
                        if (KeyStateCanvas.isKeyPressed(131088) && sceneType != 5 || KeyStateCanvas.isKeyPressed(4096) && sceneType == 5) {
                            short actionA = -1;
                            short actionB = -1;
                            // Each scene type picks actionA as the command and actionB as its
                            // argument. actionA stays -1 when nothing should run.
                            switch (sceneType) {
                                case 4:
                                    // A type 4 scene pages its text until onLastPage is 1 and only
                                    // then acts on the confirm.
                                    if (ImageCache.onLastPage != 1) {
                                        redraw = true;
                                        ImageCache.turnPage(1);
                                        break;
                                    }
                                    // fall through
                                case 6:
                                    inputLocked = false;
                                    // Sequence 27 does not accept a name shorter than three
                                    // characters; text 237 is shown instead.
                                    if (sequenceId == 27 && nameBuffers[0].length() < 3) {
                                        ImageCache.start(false, 3, MahjongCanvas.screenHeight >> 1, MahjongCanvas.screenWidth - 6, MahjongCanvas.screenHeight - (MahjongCanvas.font.lineHeight << 1), 237);
                                        redraw = true;
                                        break;
                                    }
                                    // fall through
                                case 0:
                                case 1:
                                case 2:
                                case 5:
                                case 53:
                                    // In scene type 5, a press that also carries mask 131072 is
                                    // ignored.
                                    if (KeyStateCanvas.isKeyPressed(131072) && sceneType == 5) {
                                        break;
                                    }
                                    // fall through
                                default:
                                    // Soft-key values 21 and 19, and every scene type 5, run the
                                    // command of the selected entry. Values 22 and 20 run command
                                    // 2 with argument 1, which goes back one sequence. Any other
                                    // value runs nothing.
                                    if (seqData[3] != 21 && seqData[3] != 19 && sceneType != 5) {
                                        if (seqData[3] == 22 || seqData[3] == 20) {
                                            actionA = 2;
                                            actionB = 1;
                                        }
                                    } else {
                                        int entry = 8 + cursor * 4;
                                        // Scene type 2 uses the entry whose value equals the
                                        // soft-key value instead of the cursor entry, when such an
                                        // entry exists.
                                        if (sceneType == 2) {
                                            for (int index = 0; index < seqData[5]; ++index) {
                                                if (seqData[3] == seqData[8 + index * 4]) {
                                                    entry = 8 + index * 4;
                                                    break;
                                                }
                                            }
                                        }

                                        actionA = seqData[entry + 1];
                                        actionB = seqData[entry + 2];
                                    }
                                    break;
                                // Scene type 3 ignores mask 16 in sequences 7 and 8. Otherwise it
                                // runs the entry whose value equals the soft-key 0 value.
                                case 3: {
                                    if (KeyStateCanvas.isKeyPressed(16) && (sequenceId == 7 || sequenceId == 8)) {
                                        break;
                                    }

                                    int index = 0;
                                    int slot;
                                    while (true) {
                                        // With no matching entry, slot stays 0 and no command runs; a
                                        // real entry index is always 8 or more.
                                        if (index >= seqData[5]) {
                                            slot = 0;
                                            break;
                                        }

                                        slot = 8 + index * 4;
                                        if (seqData[3] == seqData[slot]) {
                                            break;
                                        }

                                        ++index;
                                    }

                                    if (slot > 0) {
                                        actionA = seqData[slot + 1];
                                        actionB = seqData[slot + 2];
                                    }
                                    break;
                                }
                            }

                            if (actionA >= 0) {
                                redraw = true;
                                handleCommand(actionA, actionB, -1);
                            }
                        } else if (KeyStateCanvas.isKeyPressed(262144)) {
                            short actionA = -1;
                            short actionB = -1;
                            switch (sceneType) {
                                case 6:
                                    inputLocked = false;
                                    // In the name input of sequences 27 and 23, back deletes the
                                    // last character and resets textId to -1. On an empty field it
                                    // leaves through command 2 with argument 1.
                                    if (sequenceId == 27 || sequenceId == 23) {
                                        if (nameBuffers[cursor >> 1].length() > 0) {
                                            nameBuffers[cursor >> 1].setLength(nameBuffers[cursor >> 1].length() - 1);
                                            ImageCache.textId = -1;
                                            redraw = true;
                                            break;
                                        }

                                        handleCommand(2, 1, -1);
                                        break;
                                    }
                                    // fall through
                                case 2:
                                case 3: {
                                    int slot = 0;

                                    // Scene types 2, 3 and 6 first look for an entry whose value
                                    // equals the soft-key 1 value. If none is found, scene type 3
                                    // stops and the others go on to the default rule.
                                    for (int index = 0; index < seqData[5]; ++index) {
                                        if (seqData[4] == seqData[8 + index * 4]) {
                                            slot = 8 + index * 4;
                                            break;
                                        }
                                    }

                                    if (slot > 0) {
                                        actionB = seqData[slot + 1];
                                        actionA = seqData[slot + 2];
                                        break;
                                    }

                                    if (sceneType == 3) {
                                        break;
                                    }
                                }
                                // fall through
                                default:
                                    // Soft-key values 21 and 19 run the cursor entry's command,
                                    // and 22 and 20 go back one sequence. Scene type 5 is handled
                                    // by its own case and never acts on back.
                                    if (seqData[4] != 21 && seqData[4] != 19) {
                                        if (seqData[4] == 22 || seqData[4] == 20) {
                                            actionB = 2;
                                            actionA = 1;
                                        }
                                    } else {
                                        int entry = 8 + cursor * 4;
                                        actionB = seqData[entry + 1];
                                        actionA = seqData[entry + 2];
                                    }
                                    break;
                                case 5:
                                    break;
                            }

                            if (actionB >= 0) {
                                redraw = true;
                                handleCommand(actionB, actionA, -1);
                                return;
                            }
                        } else if (timedSequence && System.currentTimeMillis() - startTime > seqData[7] && seqData[0] != 20 || (int) (remainingMillis / 1000L) + 1 <= 0 && seqData[0] == 20) {
                            redraw = true;
                            // Scene type 5 always runs the command of entry 0 on timeout.
                            if (sceneType == 5) {
                                cursor = 0;
                            }

                            int entry = 8 + cursor * 4;
                            handleCommand(seqData[entry + 1], seqData[entry + 2], -1);
                            return;
                        }
                    } else {
                        switch (sceneType) {
                            case 0:
                            case 53: {
                                // The selection moves down one row. When the list did not scroll,
                                // only the old and new rows changed, so showSelection asks paint
                                // to redraw just those two.
                                int before = scrollOffset;
                                prevCursor = cursor;
                                moveCursor(1);
                                if (before == scrollOffset) {
                                    showSelection = true;
                                    return;
                                }
                                break;
                            }
                            // Text scenes 1 to 4 turn the text box one page forward instead of
                            // moving the cursor.
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                redraw = true;
                                ImageCache.turnPage(1);
                                return;
                            // Scene type 6 moves two entries at a time, so the cursor steps from
                            // one label and field pair to the next.
                            case 6:
                                moveCursor(1);
                                moveCursor(1);
                                inputLocked = false;
                                return;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (sceneType) {
                        case 0:
                        case 53: {
                            int before = scrollOffset;
                            prevCursor = cursor;
                            moveCursor(-1);
                            if (before == scrollOffset) {
                                showSelection = true;
                                return;
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            redraw = true;
                            ImageCache.turnPage(-1);
                            return;
                        case 6:
                            moveCursor(-1);
                            moveCursor(-1);
                            inputLocked = false;
                            return;
                        default:
                            break;
                    }
                }
            } else if (sceneType == 1) {
                moveCursor(1);
            }
        } else if (sceneType == 1) {
            moveCursor(-1);
        }
    }

    /**
     * Ids that are not listed are false. Ids 21 to 32 load records 1 to 3 on every evaluation and
     * combine the result with pendingResume and freePlay.
     */
    public boolean isConditionMet(int condition) {
        switch (condition) {
            case 0:
            case 6:
            case 18:
            case 35:
            case 39:
                return true;
            case 1:
                return MahjongCanvas.optionsLoaded;
            case 2:
                return MahjongCanvas.languageCount > 1;
            case 9:
                return MahjongCanvas.soundEnabled;
            case 10:
                return !MahjongCanvas.soundEnabled;
            case 15:
                return !MahjongCanvas.optionsLoaded;
            case 20:
                return MahjongCanvas.pendingResume;
            case 21:
                // Ids 21 to 23 are true when loadRecord for record 1, 2 or 3 returns false.
                return !MahjongCanvas.loadRecord(1);
            case 22:
                return !MahjongCanvas.loadRecord(2);
            case 23:
                return !MahjongCanvas.loadRecord(3);
            case 24:
                return MahjongCanvas.loadRecord(1) && !MahjongCanvas.pendingResume;
            case 25:
                return MahjongCanvas.loadRecord(2) && !MahjongCanvas.pendingResume;
            case 26:
                return MahjongCanvas.loadRecord(3) && !MahjongCanvas.pendingResume;
            case 27:
                return MahjongCanvas.loadRecord(1) && MahjongCanvas.pendingResume && !MahjongCanvas.freePlay;
            case 28:
                return MahjongCanvas.loadRecord(2) && MahjongCanvas.pendingResume && !MahjongCanvas.freePlay;
            case 29:
                return MahjongCanvas.loadRecord(3) && MahjongCanvas.pendingResume && !MahjongCanvas.freePlay;
            case 30:
                return MahjongCanvas.loadRecord(1) && !MahjongCanvas.pendingResume && MahjongCanvas.freePlay;
            case 31:
                return MahjongCanvas.loadRecord(2) && !MahjongCanvas.pendingResume && MahjongCanvas.freePlay;
            case 32:
                return MahjongCanvas.loadRecord(3) && !MahjongCanvas.pendingResume && MahjongCanvas.freePlay;
            case 33:
                return MahjongCanvas.freePlay;
            case 34:
                return !MahjongCanvas.freePlay;
            case 37:
                return MahjongCanvas.catalogAvailable;
            case 43:
                return !MahjongCanvas.demoMode;
            case 44:
                return !MahjongCanvas.demoMode;
            case 45:
                // Id 45 is the opposite of id 46.
                return !isConditionMet(46);
            case 46:
                try {
                    // Compares the LANGUAGE application property with EN. Any exception, including
                    // the one from calling equals on a missing (null) property, gives false.
                    return MahjongCanvas.midlet.getAppProperty("LANGUAGE").equals("EN");
                } catch (Exception e) {
                    return false;
                }
            default:
                break;
        }

        return false;
    }

    public boolean loadEnded() {
        return false;
    }

    /**
     * Runs one command from a sequence entry or from other code. value1 is the entry's argument,
     * and only command 24 reads value2, as a history depth. Commands call one another, so command
     * 3 ends in command 0 with sequence 26. Command numbers without a case do nothing.
     */
    public void handleCommand(int command, int value1, int value2) {
        switch (command) {
            case 0:
                // Command 0 pushes value1 as a new sequence. An id equal to the current top
                // overwrites the same slot instead of being pushed again, so reloading a sequence
                // does not grow the stack.
                if (historyTop >= 0) {
                    if (historyTop >= 0 && history[historyTop] != value1) {
                        ++historyTop;
                    }
                } else {
                    historyTop = 0;
                }

                history[historyTop] = value1;
                loadSequence(history[historyTop]);
                break;
            case 1:
                if (MahjongCanvas.sound != null) {
                    MahjongCanvas.sound.reset();
                }

                MahjongCanvas.quit();
                break;
            // Command 2 pops |value1| entries, stopping at slot 0, and loads the new top. With
            // historyTop 3 and value1 1, slot 2 is loaded.
            case 2:
                historyTop -= Math.abs(value1);
                if (historyTop < 0) {
                    historyTop = 0;
                }

                if (history[historyTop] == -1) {
                    --historyTop;
                    loadSequence(history[historyTop]);
                    MahjongCanvas.pendingResume = true;
                    // When a -1 marker from command 37 is on top, it is popped as well and the
                    // sequence below it is loaded. pendingResume is set, and outside free play
                    // record 4 is loaded before screen 2 is shown.
                    if (!MahjongCanvas.freePlay) {
                        MahjongCanvas.loadRecord(4);
                    }

                    MahjongCanvas.setScreen(2);
                    break;
                }

                loadSequence(history[historyTop]);
                break;
            // Commands 3 and 4 both clear the board scores when a game screen exists and show
            // sequence 26 with the three profile names in substitutions 0 to 2. Command 3 starts
            // from level 1 with masterMode off; command 4 sets pendingResume instead.
            case 3:
                MahjongCanvas.freePlay = false;

                MahjongCanvas.level = 1;
                MahjongCanvas.masterMode = false;

                if (MahjongCanvas.gameScreen != null) {
                    BoardScreen.totalScore = 0;
                    BoardScreen.lastScore = 0;
                }
                BitmapFont.setSubstitution(0, MahjongCanvas.profileNames[0]);
                BitmapFont.setSubstitution(1, MahjongCanvas.profileNames[1]);
                BitmapFont.setSubstitution(2, MahjongCanvas.profileNames[2]);
                handleCommand(0, 26, 0);
                break;
            case 4:
                MahjongCanvas.freePlay = false;
                MahjongCanvas.pendingResume = true;
                if (MahjongCanvas.gameScreen != null) {
                    BoardScreen.totalScore = 0;
                    BoardScreen.lastScore = 0;
                }
                BitmapFont.setSubstitution(0, MahjongCanvas.profileNames[0]);
                BitmapFont.setSubstitution(1, MahjongCanvas.profileNames[1]);
                BitmapFont.setSubstitution(2, MahjongCanvas.profileNames[2]);
                handleCommand(0, 26, 0);
                break;
            case 5:
                // A page above maxChapter is refused, and sequence 32 shows with stagePage - 1
                // substituted.
                if (MahjongCanvas.maxChapter < MahjongCanvas.stagePage) {
                    BitmapFont.setSubstitution(0, MahjongCanvas.stagePage - 1);
                    handleCommand(0, 32, 0);
                } else {
                    MahjongCanvas.freePlay = true;
                    MahjongCanvas.pendingResume = false;
                    MahjongCanvas.hintsOn = false;
                    if (MahjongCanvas.gameScreen != null) {
                        BoardScreen.totalScore = 0;
                        BoardScreen.lastScore = 0;
                        BoardScreen.triesLeft = 5;
                    }
                    // Page and cell give the level: stagePage 3 with cell 2 is level 12.
                    MahjongCanvas.level = (MahjongCanvas.stagePage - 1) * 5 + MahjongCanvas.stageCell;

                    MahjongCanvas.setScreen(2);
                }
                break;
            // Builds a URL from application properties: value1 49 joins the two lobby properties,
            // and any other value uses the catalogue property. menuScreen first goes back one
            // sequence, and an openUrl result of 2 quits.
            case 6: {
                StringBuffer buffer = new StringBuffer();
                if (value1 == 49) {
                    buffer.append(MahjongCanvas.midlet.getAppProperty("PCS-Game-Lobby-URI"));
                    buffer.append(MahjongCanvas.midlet.getAppProperty("PCS-Game-Main"));
                } else {
                    buffer.append(MahjongCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL"));
                }

                MahjongCanvas.menuScreen.handleCommand(2, 1, -1);
                if (KeyStateCanvas.openUrl(buffer.toString()) == 2) {
                    MahjongCanvas.quit();
                }
                break;
            }
            // Toggles sound, saves record 7 and reloads the current sequence, so entries with
            // condition 9 or 10 (sound on, sound off) swap. The cursor is put back afterwards,
            // because loadSequence resets it to the header's start value.
            case 9: {
                int savedCursor = cursor;
                if (!MahjongCanvas.soundEnabled) {
                    MahjongCanvas.soundEnabled = true;
                    // Turning sound on plays sound 9 looped in state 1, and sound 11 once in any
                    // other state.
                    if (MahjongCanvas.state == 1) {
                        MahjongCanvas.sound.playLooped(9);
                    } else {
                        MahjongCanvas.sound.playOnce(11);
                    }
                } else {
                    MahjongCanvas.soundEnabled = false;
                    MahjongCanvas.sound.reset();
                }

                // Any nonzero result from saveRecord sets saveFailed; every save in this class
                // follows that rule.
                if (MahjongCanvas.saveRecord((byte) 7) != 0) {
                    MahjongCanvas.saveFailed = true;
                }

                loadSequence(seqData[0]);
                cursor = savedCursor;
                break;
            }
            // Sets the chosen language and requests images 29, 3 and 4 through pushId. It leaves
            // the language list through command 32 when historyTop is below 1, and otherwise goes
            // back one sequence; record 7 is saved unless demoMode is set.
            case 12:
                MahjongCanvas.languageIndex = value1;

                ImageCache.pushId(29, 1);
                ImageCache.pushId(3, 1);
                ImageCache.pushId(4, 1);
                if (MahjongCanvas.communityEnabled) {
                    handleCommand(33, MahjongCanvas.languageIndex, -1);
                }

                if (historyTop < 1) {
                    handleCommand(32, -1, -1);
                } else {
                    handleCommand(2, 1, -1);
                }

                if (!MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 7) != 0) {
                    MahjongCanvas.saveFailed = true;
                }
                break;
            // Resets stage select to page 1, cell 1, cursor 0 and normal mode (text 148), loads
            // record 11, starts looped sound 9 when sound is on and not looping, and shows
            // sequence 9.
            case 13:
                MahjongCanvas.loadRecord(11);
                MahjongCanvas.stageCell = 1;
                MahjongCanvas.stagePage = 1;
                cursor = 0;
                MahjongCanvas.masterMode = false;
                MahjongCanvas.modeText = 148;
                if (MahjongCanvas.soundEnabled && !MahjongCanvas.sound.looping) {
                    MahjongCanvas.sound.playLooped(9);
                }

                handleCommand(0, 9, -1);
                break;
            case 14:
                if (KeyStateCanvas.getSoftKeyAction(0) == -1) {
                    return;
                }
                break;
            default:
                break;
            // Picks what follows a level outside free play. A chapter not shown before is marked
            // shown, and sequence 10 replaces the top entry on screen 4. A chapter already shown
            // goes to command 17. A chapter above 7 that has already been shown goes to command
            // 47.
            case 15:
                if (MahjongCanvas.lastChapterShown == MahjongCanvas.chapter && MahjongCanvas.lastChapterShown > 7) {
                    handleCommand(47, -1, -1);
                } else {
                    if (MahjongCanvas.lastChapterShown < MahjongCanvas.chapter) {
                        MahjongCanvas.lastChapterShown = MahjongCanvas.chapter;
                        MahjongCanvas.setScreen(4);
                        handleCommand(24, 10, 1);
                    } else {
                        MahjongCanvas.setScreen(4);
                        handleCommand(17, -1, -1);
                    }

                }
                break;
            case 16:
                if (MahjongCanvas.soundEnabled) {
                    MahjongCanvas.sound.reset();
                }
                MahjongCanvas.setScreen(2);
                break;
            // Above level 30, sequence 15 replaces the top entry. Otherwise looped sound 9 is
            // started if needed, and sequence 11 replaces the top entry on screen 4.
            case 17:
                if (MahjongCanvas.level > 30) {
                    handleCommand(24, 15, 1);
                } else {
                    if (MahjongCanvas.soundEnabled && !MahjongCanvas.sound.looping) {
                        MahjongCanvas.sound.playLooped(9);
                    }
                    MahjongCanvas.setScreen(4);
                    handleCommand(24, 11, 1);
                }
                break;
            // Closes a game dialog: message command 73 becomes -2, any other becomes 0. The
            // history then goes back one step and screen 2 is shown.
            case 19:
                MahjongCanvas.gameScreen.dirty = true;
                MahjongCanvas.gameScreen.selecting = false;
                if (BoardScreen.messageCommand == 73) {
                    BoardScreen.messageCommand = -2;
                } else {
                    BoardScreen.messageCommand = 0;
                }
                handleCommand(2, 1, -1);
                MahjongCanvas.setScreen(2);
                break;
            // Returns to screen 2 and sets the old soft keys. The right key gets 96 only while
            // undoableMoves is positive, nothing is pending and dialogSequence is not 35. The case
            // then falls through to command 49, which goes back one sequence.
            case 21:
                MahjongCanvas.setScreen(2);
                MahjongCanvas.gameScreen.dirty = true;
                MahjongCanvas.gameScreen.selecting = false;

                MahjongCanvas.oldKeyLeft = 25;
                MahjongCanvas.oldKeyRight = BoardScreen.undoableMoves > 0 && !MahjongCanvas.gameScreen.pending && MahjongCanvas.gameScreen.dialogSequence != 35 ? 96 : -1;
                // fall through
            case 49:
                handleCommand(2, 1, -1);
                break;
            case 23:
                handleCommand(0, 14, -1);
                break;
            // Command 24 replaces the top |value2| entries with value1: historyTop drops by
            // |value2| - 1 and value1 is written there. If the entry below already holds value1,
            // the stack is popped to that entry instead of holding the id twice. With top 3 and
            // value2 1, value1 goes into slot 3; with value2 8, historyTop clamps to 0 and slot 0
            // gets value1.
            case 24:
                historyTop = historyTop - Math.abs(value2) + 1;
                if (historyTop < 0) {
                    historyTop = 0;
                }

                if (historyTop > 0 && history[historyTop - 1] == value1) {
                    --historyTop;
                } else {
                    history[historyTop] = value1;
                }

                loadSequence(value1);
                break;
            // value1 1 turns sound on and any other value turns it off. Sequence 29 replaces the
            // top entry, images 29 and 27 are requested and screen 1 is shown.
            case 27:
                MahjongCanvas.soundEnabled = value1 == 1;
                handleCommand(24, 29, 1);
                ImageCache.pushId(29, 1);
                ImageCache.pushId(27, 1);
                MahjongCanvas.setScreen(1);
                break;
            // Leaves the start-up sequences, popping sequence 28 first when it is showing. The
            // language list (sequence 6) follows when more than one language exists and none is
            // chosen. With communityEnabled, command 31 runs until nameChecked is set and sequence
            // 19 after it. Otherwise sequence 20 replaces the top entry.
            case 32: {
                boolean handled = false;
                if (seqData[0] == 28) {
                    handleCommand(2, 1, 0);
                }

                if (MahjongCanvas.languageIndex == 0 && isConditionMet(7)) {
                    MahjongCanvas.languageIndex = 1;
                    if (!MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 7) != 0) {
                        MahjongCanvas.saveFailed = true;
                    }
                }

                if (isConditionMet(2) && MahjongCanvas.languageIndex == 0) {
                    handled = true;
                    handleCommand(24, 6, 1);
                } else if (MahjongCanvas.communityEnabled) {
                    handled = true;
                    if (!ServerTask.nameChecked) {
                        handleCommand(31, -1, -1);
                    } else {
                        handleCommand(24, 19, 1);
                    }
                }

                if (!handled) {
                    handleCommand(24, 20, 1);
                }
                break;
            }
            // A nonzero value1 opens sequence value1 above a -1 marker, so command 2 later returns
            // to the game; the game is saved first unless something is pending. A zero value1
            // resumes play: it clears the pause, lock and selection flags, saves after sequences
            // 35 and 33, and replaces eight history entries with sequence 0.
            case 37:
                if (value1 != 0) {
                    MahjongCanvas.resuming = true;
                    if (!MahjongCanvas.gameScreen.pending) {
                        // The || stops at the first nonzero result, so record 5 is not saved when
                        // the save of record 4 fails.
                        if (!MahjongCanvas.demoMode && !MahjongCanvas.freePlay && (MahjongCanvas.saveRecord((byte) 4) != 0 || MahjongCanvas.saveRecord((byte) 5) != 0)) {
                            MahjongCanvas.saveFailed = true;
                        }
                    } else if (!MahjongCanvas.freePlay) {
                        MahjongCanvas.gameScreen.pending = false;
                    }

                    ++historyTop;
                    if (historyTop < 0) {
                        historyTop = 0;
                    }

                    history[historyTop] = -1;
                    handleCommand(0, value1, 1);
                } else {
                    if (BoardScreen.timeLeft > 0 && MahjongCanvas.gameScreen.pending) {
                        MahjongCanvas.gameScreen.setPhase(1);
                        MahjongCanvas.gameScreen.pending = false;
                    }

                    // After sequence 35 the selection is dropped. After 35 or 33 the timer goes
                    // back to 570 and records 4 and 5 are saved unless demoMode is set.
                    if (seqData[0] == 35 || seqData[0] == 33) {
                        if (seqData[0] == 35) {
                            MahjongCanvas.gameScreen.dropSelection(false);
                        }

                        BoardScreen.timeLeft = 570;
                        if (!MahjongCanvas.demoMode && (MahjongCanvas.saveRecord((byte) 4) != 0 || MahjongCanvas.saveRecord((byte) 5) != 0)) {
                            MahjongCanvas.saveFailed = true;
                        }
                    }

                    MahjongCanvas.freePlay = false;
                    MahjongCanvas.gameScreen.leaving = false;
                    BoardScreen.paused = false;
                    MahjongCanvas.gameScreen.locked = false;
                    MahjongCanvas.gameScreen.selecting = false;
                    handleCommand(24, value1, 8);
                }

                MahjongCanvas.setScreen(1);
                break;
            // Stores the typed name in profile slot saveSlot (1 to 3), clears the buffer, resets
            // the board counters and saves records 8 and 4 unless demoMode is set. It then goes
            // back five sequences and continues with command 15 outside free play or sequence 9 in
            // it.
            case 38:
                MahjongCanvas.profileNames[MahjongCanvas.saveSlot - 1] = nameBuffers[0].toString();
                nameBuffers[0].setLength(0);
                if (MahjongCanvas.gameScreen != null) {
                    BoardScreen.totalScore = 0;
                    BoardScreen.lastScore = 0;
                    BoardScreen.timeLeft = 570;
                    BoardScreen.triesLeft = 5;
                }

                MahjongCanvas.hintsOn = false;
                if (!MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 8) != 0) {
                    MahjongCanvas.saveFailed = true;
                }

                if (!MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 4) != 0) {
                    MahjongCanvas.saveFailed = true;
                }

                handleCommand(2, 5, -1);
                if (!MahjongCanvas.freePlay) {
                    handleCommand(15, -1, -1);
                } else {
                    handleCommand(0, 9, -1);
                }
                break;
            // value1 1 to 3 starts a fresh profile in that slot with a default name in sequence
            // 27. Values 4 to 6 restart slot value1 - 3 with its stored name in sequence 31. Both
            // clear progress and the 30 level scores. Any other value resumes the saved game on
            // screen 2 after loading record 4.
            case 39:
                MahjongCanvas.freePlay = false;
                MahjongCanvas.masterMode = false;
                if (value1 > 0 && value1 <= 6) {
                    MahjongCanvas.lastChapterShown = -1;
                    MahjongCanvas.level = 1;
                    MahjongCanvas.chapter = 1;
                    MahjongCanvas.pendingResume = false;
                    MahjongCanvas.hintsOn = false;
                    BoardScreen.triesLeft = 5;

                    for (int i = 0; i < 30; ++i) {
                        MahjongCanvas.levelScores[i] = 0;
                    }

                    nameBuffers[0].setLength(0);
                    if (value1 > 0 && value1 <= 3) {
                        MahjongCanvas.saveSlot = value1;
                        nameBuffers[0].append("Kwazi");
                        handleCommand(0, 27, -1);
                    } else {
                        MahjongCanvas.saveSlot = value1 - 3;
                        // append returns the same buffer, so this assignment leaves nameBuffers[0]
                        // as the same object holding the stored name.
                        nameBuffers[0] = nameBuffers[0].append(MahjongCanvas.profileNames[MahjongCanvas.saveSlot - 1]);
                        handleCommand(0, 31, -1);
                    }
                } else {
                    MahjongCanvas.pendingResume = true;
                    MahjongCanvas.loadRecord(4);
                    MahjongCanvas.lastChapterShown = MahjongCanvas.chapter;
                    handleCommand(2, 8, -1);
                    MahjongCanvas.setScreen(2);
                }
                break;
            // Leaves free play for screen 1, and menuScreen replaces the top two history entries
            // with sequence 9.
            case 40:
                MahjongCanvas.freePlay = false;
                MahjongCanvas.gameScreen.selecting = false;
                MahjongCanvas.setScreen(1);
                MahjongCanvas.menuScreen.handleCommand(24, 9, 2);
                break;
            case 41:
                MahjongCanvas.hintsOn = false;
                BitmapFont.setSubstitution(0, BoardScreen.triesLeft);
                handleCommand(24, 33, 1);
                break;
            // Restarts the board: scores, timer, undo count and the pause and lock flags are
            // reset, history goes back one step and the selection is dropped. active is read from
            // the current sequence before command 2 loads the previous one, so it is false only
            // when leaving sequence 34.
            case 42:
                MahjongCanvas.gameScreen.leaving = false;
                MahjongCanvas.active = seqData[0] == 34 ? false : true;
                BoardScreen.lastScore = 0;
                MahjongCanvas.gameScreen.locked = false;
                BoardScreen.paused = false;
                MahjongCanvas.hintsOn = false;
                BoardScreen.timeLeft = 570;
                BoardScreen.undoableMoves = 0;
                handleCommand(2, 1, -1);
                MahjongCanvas.gameScreen.dropSelection(false);
                break;
            case 43:
                handleCommand(2, 1, -1);
                BoardScreen.paused = false;
                MahjongCanvas.gameScreen.selecting = false;
                MahjongCanvas.gameScreen.setPhase(23);
                MahjongCanvas.gameScreen.dirty = true;
                MahjongCanvas.setScreen(2);
                MahjongCanvas.gameScreen.fullRedraw = true;
                break;
            // Pauses the board and shows sequence 34 with triesLeft in substitution 0.
            case 44:
                BitmapFont.setSubstitution(0, BoardScreen.triesLeft);
                BoardScreen.paused = true;
                handleCommand(0, 34, 0);
                break;
            case 45:
                MahjongCanvas.gameScreen.leaving = true;
                handleCommand(24, 35, 1);
                break;
            // Confirm on a results screen. Once counting is done, the counters are cleared. Free
            // play goes to sequence 9 on screen 1. Outside free play, a level inside a block goes
            // to command 15, and a completed block of five goes to the chapter results or the high
            // score table.
            case 46:
                if (phase >= 6) {
                    phase = 0;
                    statValues[5] = 0;
                    statValues[4] = 0;
                    statValues[3] = 0;
                    statValues[2] = 0;
                    statValues[1] = 0;
                    statValues[0] = 0;
                    if (!MahjongCanvas.freePlay) {
                        if (seqData[0] == 37) {
                            BoardScreen.totalScore += BoardScreen.lastScore;
                        }

                        // Command 54 has already advanced level, so level 6 here means level 5 was
                        // just finished and a block of five is complete.
                        if ((MahjongCanvas.level - 1) % 5 == 0) {
                            // From sequence 37, lastScore has joined the total and the chapter
                            // results (sequence 38) replace the top entry. From any other sequence
                            // the chapter total is recorded and command 58 follows.
                            if (seqData[0] == 37) {
                                handleCommand(24, 38, 1);
                            } else {
                                // Adds the scores of the five finished levels: with level 6 it
                                // reads levelScores[4] down to levelScores[0].
                                int sum = 0;
                                for (int i = 0; i < 5; i++) {
                                    sum += MahjongCanvas.levelScores[MahjongCanvas.level - 1 - i - 1];
                                }

                                // Condition 6 is true in isConditionMet, so this comes down to
                                // condition 43: the table is updated only when demoMode is off.
                                if (!isConditionMet(6) || isConditionMet(43)) {
                                    MahjongCanvas.loadRecord(6);

                                    // insert the episode total into the high score table
                                    for (int rank = 0; rank < 5; ++rank) {
                                        // A tie goes above the existing entry, and the lowest of
                                        // the five rows drops off. Only the table for the current
                                        // chapter changes.
                                        if (sum >= MahjongCanvas.scores[MahjongCanvas.chapter - 1][rank]) {
                                            // Example: with rows 900, 700, 500, 300, 100 and a sum
                                            // of 700, rank 1 (0-based) is the first match. 300,
                                            // 500 and 700 move down one row, 100 drops off, and
                                            // the new 700 goes in at rank 1.
                                            for (int j = 4; j > rank; --j) {
                                                MahjongCanvas.scoreNames[MahjongCanvas.chapter - 1][j] = MahjongCanvas.scoreNames[MahjongCanvas.chapter - 1][j - 1];
                                                MahjongCanvas.scores[MahjongCanvas.chapter - 1][j] = MahjongCanvas.scores[MahjongCanvas.chapter - 1][j - 1];
                                            }

                                            MahjongCanvas.scoreNames[MahjongCanvas.chapter - 1][rank] = MahjongCanvas.profileNames[MahjongCanvas.saveSlot - 1];
                                            MahjongCanvas.scores[MahjongCanvas.chapter - 1][rank] = sum;
                                            break;
                                        }
                                    }

                                    if (!MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 6) != 0) {
                                        MahjongCanvas.saveFailed = true;
                                    }

                                    // The tables are dropped after saving; prepareScene loads them
                                    // again when the score screen needs them.
                                    MahjongCanvas.scoreNames = null;
                                    MahjongCanvas.scores = null;
                                }

                                // Command 58 with 0 goes on through command 59, which leads to
                                // command 15, or to sequence 47 on screen 1 in demo mode past
                                // chapter 1.
                                handleCommand(58, 0, 0);
                            }
                        } else {
                            handleCommand(15, -1, -1);
                        }
                    } else {
                        handleCommand(24, 9, -1);
                        MahjongCanvas.setScreen(1);
                    }
                } else {
                    phase = 6;
                }
                break;
            // Switches masterMode and restarts at level 1, chapter 1. Leaving master mode also
            // resets tries, scores, timer and undo count, and shows sequence 0 on screen 1.
            // Entering it continues with command 17. Record 4 is saved in both cases outside free
            // play and demo mode.
            case 47: {
                boolean wasMasterMode = MahjongCanvas.masterMode;
                MahjongCanvas.gameScreen.leaving = false;
                MahjongCanvas.gameScreen.locked = false;
                BoardScreen.paused = false;
                MahjongCanvas.level = 1;
                MahjongCanvas.chapter = 1;
                MahjongCanvas.masterMode = !MahjongCanvas.masterMode;
                MahjongCanvas.gameScreen.fullRedraw = true;
                MahjongCanvas.hintsOn = false;
                if (wasMasterMode) {
                    BoardScreen.triesLeft = 5;
                    BoardScreen.totalScore = 0;
                    BoardScreen.lastScore = 0;
                    BoardScreen.timeLeft = 570;
                    BoardScreen.undoableMoves = 0;
                }

                if (!MahjongCanvas.freePlay && !MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 4) != 0) {
                    MahjongCanvas.saveFailed = true;
                }

                handleCommand(2, 1, -1);
                if (wasMasterMode) {
                    MahjongCanvas.setScreen(1);
                    handleCommand(24, 0, 8);
                } else {
                    handleCommand(17, -1, -1);
                }
                break;
            }
            // Restarts the current level: it clears selection, hints, last score, timer and undo
            // count, goes back one sequence and requests images 29, 28 and 26 through pushId.
            case 50:
                MahjongCanvas.gameScreen.selecting = false;
                MahjongCanvas.hintsOn = false;
                BoardScreen.lastScore = 0;
                BoardScreen.timeLeft = 570;
                BoardScreen.undoableMoves = 0;
                MahjongCanvas.gameScreen.fullRedraw = true;
                handleCommand(2, 1, -1);
                ImageCache.pushId(29, 1);
                ImageCache.pushId(28, 10);
                ImageCache.pushId(26, 1);
                break;
            // Puts the version, game name and vendor into substitutions 4 to 6, then pushes
            // sequence value1.
            case 51:
                BitmapFont.setSubstitution(4, MahjongCanvas.version);
                BitmapFont.setSubstitution(5, MahjongCanvas.gameName);
                BitmapFont.setSubstitution(6, MahjongCanvas.vendor);
                handleCommand(0, value1, 1);
                break;
            // Outside state 2 it only goes back one sequence. In state 2 it also marks the board
            // for redraw and sets soft key 0 to action 25.
            case 53:
                if (MahjongCanvas.state != 2) {
                    handleCommand(2, 1, 1);
                } else {
                    MahjongCanvas.gameScreen.dirty = true;
                    MahjongCanvas.gameScreen.selecting = false;
                    handleCommand(2, 1, -1);
                    KeyStateCanvas.setSoftKeyAction(25, 0);
                }
                break;
            // Finishes a level and shows sequence 37 on screen 5. Outside free play, level and
            // chapter advance, the score is stored and record 4 is saved. In free play, the time
            // is compared with the best for that stage and record 9 is saved.
            case 54: {
                boolean masterModeStarted = false;
                MahjongCanvas.hintsOn = false;
                if (!MahjongCanvas.freePlay) {
                    ++MahjongCanvas.level;
                    // Levels group in fives: finishing level 6 gives level 7 and chapter 2, and
                    // stores lastScore in levelScores[5].
                    MahjongCanvas.chapter = (MahjongCanvas.level - 1) / 5 + 1;
                    MahjongCanvas.levelScores[MahjongCanvas.level - 1 - 1] = BoardScreen.lastScore;
                    boolean savedMasterMode = MahjongCanvas.masterMode;
                    // Finishing level 30 saves the profile with level 1 and masterMode set.
                    // level is then held at 31 (chapter 7) for the results screens, and
                    // masterMode is put back.
                    if (!MahjongCanvas.freePlay && !MahjongCanvas.demoMode && MahjongCanvas.level > 30) {
                        MahjongCanvas.level = 1;
                        MahjongCanvas.masterMode = true;
                        MahjongCanvas.chapter = (MahjongCanvas.level - 1) / 5 + 1;
                        masterModeStarted = true;
                    }

                    // lastScore is added to totalScore only for the save of record 4 and then
                    // taken off again, so the results screen still counts total and last score
                    // separately.
                    BoardScreen.totalScore += BoardScreen.lastScore;
                    if (!MahjongCanvas.freePlay && !MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 4) != 0) {
                        MahjongCanvas.saveFailed = true;
                    }

                    BoardScreen.totalScore -= BoardScreen.lastScore;
                    if (masterModeStarted) {
                        MahjongCanvas.level = 31;
                        MahjongCanvas.chapter = (MahjongCanvas.level - 1) / 5 + 1;
                        MahjongCanvas.masterMode = savedMasterMode;
                    }
                } else {
                    // In this branch a smaller value is better: it replaces the stored one,
                    // newBestTime marks the new record, and oldBestTime keeps the old value
                    // for the results screen. 1000 is the unplayed default written by command 57.
                    if (BoardScreen.timeLeft < MahjongCanvas.freePlayScores[MahjongCanvas.level - 1]) {
                        MahjongCanvas.newBestTime = true;
                        MahjongCanvas.oldBestTime = MahjongCanvas.freePlayScores[MahjongCanvas.level - 1];
                        MahjongCanvas.freePlayScores[MahjongCanvas.level - 1] = BoardScreen.timeLeft;
                    } else {
                        MahjongCanvas.newBestTime = false;
                    }

                    if (!MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 9) != 0) {
                        MahjongCanvas.saveFailed = true;
                    }

                    ++MahjongCanvas.level;
                }

                MahjongCanvas.setScreen(5);
                handleCommand(0, 37, -1);
                break;
            }
            case 55:
                // chapter 7 is what command 54 leaves after level 30; it is raised to 8 before
                // command 15 runs.
                if (MahjongCanvas.chapter - 1 == 6) {
                    ++MahjongCanvas.chapter;
                    handleCommand(15, -1, -1);
                } else {
                    handleCommand(17, -1, -1);
                }
                break;
            // Inserts totalScore into high score table 0, shifting rows as command 46 does for the
            // chapter tables, and saves record 6. Command 58 with 1 follows, and command 59 turns
            // that into command 47.
            case 56:
                if (!isConditionMet(6) || isConditionMet(43)) {
                    MahjongCanvas.loadRecord(6);

                    for (int j = 0; j < 5; ++j) {
                        if (BoardScreen.totalScore >= MahjongCanvas.scores[0][j]) {
                            for (int k = 4; k > j; --k) {
                                MahjongCanvas.scoreNames[0][k] = MahjongCanvas.scoreNames[0][k - 1];
                                MahjongCanvas.scores[0][k] = MahjongCanvas.scores[0][k - 1];
                            }

                            MahjongCanvas.scoreNames[0][j] = MahjongCanvas.profileNames[MahjongCanvas.saveSlot - 1];
                            MahjongCanvas.scores[0][j] = BoardScreen.totalScore;
                            break;
                        }
                    }

                    if (MahjongCanvas.saveRecord((byte) 6) != 0) {
                        MahjongCanvas.saveFailed = true;
                    }

                    MahjongCanvas.scoreNames = null;
                    MahjongCanvas.scores = null;
                }

                handleCommand(58, 1, 0);
                break;
            // Clears saved results. Record 6 is loaded with skipLoad set and saved again, every
            // free-play best time is reset to 1000 and saved as record 9, then the history goes
            // back one step.
            case 57:
                if (isConditionMet(6)) {
                    MahjongCanvas.skipLoad = true;
                    MahjongCanvas.loadRecord(6);
                    if (MahjongCanvas.saveRecord((byte) 6) != 0) {
                        MahjongCanvas.saveFailed = true;
                    }

                    MahjongCanvas.scoreNames = null;
                    MahjongCanvas.scores = null;
                }

                for (int i = 0; i < 30; ++i) {
                    MahjongCanvas.freePlayScores[i] = 1000;
                }

                if (MahjongCanvas.saveRecord((byte) 9) != 0) {
                    MahjongCanvas.saveFailed = true;
                }

                handleCommand(2, 1, -1);
                break;
            // Stores value1 as pendingCommand and runs command 59 to act on it.
            case 58:
                pendingCommand = value1;
                handleCommand(59, -1, -1);
                break;
            // Acts on pendingCommand. 0 continues the chapter (sequence 47 and screen 1 in demo
            // mode past chapter 1, otherwise command 15). 1 switches master mode with command 47.
            // 2 resets the run and shows sequence 0 on screen 1. 3 clears all scores and restarts
            // the board with command 42.
            case 59:
                switch (pendingCommand) {
                    case 0:
                        if (MahjongCanvas.demoMode && MahjongCanvas.chapter > 1) {
                            handleCommand(0, 47, 0);
                            MahjongCanvas.setScreen(1);
                        } else {
                            handleCommand(15, -1, -1);
                        }
                        break;
                    case 1:
                        handleCommand(47, -1, -1);
                        break;
                    case 2:
                        BoardScreen.triesLeft = 5;
                        BoardScreen.totalScore = 0;
                        BoardScreen.lastScore = 0;
                        BoardScreen.timeLeft = 570;
                        MahjongCanvas.gameScreen.leaving = false;
                        MahjongCanvas.gameScreen.locked = false;
                        BoardScreen.paused = false;
                        MahjongCanvas.freePlay = false;
                        MahjongCanvas.hintsOn = false;
                        // freePlay was set false just above, so only demoMode decides whether
                        // record 4 is saved.
                        if (!MahjongCanvas.freePlay && !MahjongCanvas.demoMode && MahjongCanvas.saveRecord((byte) 4) != 0) {
                            MahjongCanvas.saveFailed = true;
                        }

                        MahjongCanvas.setScreen(1);
                        handleCommand(24, 0, 8);
                        break;
                    case 3:
                        BoardScreen.totalScore = 0;
                        BoardScreen.lastScore = 0;
                        MahjongCanvas.hintsOn = false;

                        for (int i = 0; i < 30; ++i) {
                            MahjongCanvas.levelScores[i] = 0;
                        }

                        handleCommand(42, -1, -1);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Returns false only for scene type 4 while its chapter image is not in the cache. It also
     * recomputes visibleRows for every scene except type 5, where only sequence 30 recomputes it.
     */
    public boolean prepareScene(int sceneType, int sequenceId, int title) {
        if (sceneType != 5 || sceneType == 5 && sequenceId == 30) {
            // In state 6 the window is the screen height less two heights of image 25 and two of
            // image 1. In any other state it is the height of image 68 less two heights of image
            // 1. For example, 200 - 2 * 10 = 180 with a line height of 15 gives 12 rows.
            if (MahjongCanvas.state != 6) {
                if (frameHeight == -1) {
                    frameHeight = ImageCache.images[68].getHeight();
                }
                visibleRows = (frameHeight - (ImageCache.images[1].getHeight() << 1)) / MahjongCanvas.font.lineHeight;
            } else {
                visibleRows = (MahjongCanvas.screenHeight - (ImageCache.images[25].getHeight() << 1) - (ImageCache.images[1].getHeight() << 1)) / MahjongCanvas.font.lineHeight;
            }
        }
        switch (sceneType) {
            case 0:
                if (title == 13) {
                    if (MahjongCanvas.languageCount <= 0) {
                        // Language data is read from record 10 when no languages are known yet.
                        MahjongCanvas.loadRecord(10);
                    }
                    // one menu entry per available language
                    int i = 0;
                    // Title 13 gets one entry per language, each running command 12 with the
                    // language code as its argument. Value and condition stay 0, and drawRow takes
                    // the names from languageTable because title is 13.
                    short[] entries = new short[8 + MahjongCanvas.languageCount * 4];
                    // Only the 8-short header is kept. The entries are built again from the
                    // language list, so any entries the sequence had are replaced.
                    System.arraycopy(seqData, 0, entries, 0, 8);
                    seqData = null;
                    for (; i < MahjongCanvas.languageCount; i++) {
                        int entry = 8 + i * 4;
                        entries[entry + 1] = 12;
                        entries[entry + 2] = (short) MahjongCanvas.findLanguage(i);
                    }
                    seqData = entries;
                    seqData[5] = (short) MahjongCanvas.languageCount;
                }
                if (sequenceId == 1) {
                    if (!isConditionMet(4)) {
                        if (isConditionMet(3)) {
                            seqData[2] = 48;
                        } else {
                            seqData[2] = 67;
                        }
                    } else {
                        seqData[2] = 73;
                    }
                }
                // Sequence 0 frees score tables left in memory by the score screen and returns at
                // once.
                if (sequenceId == 0 && MahjongCanvas.scores != null) {
                    MahjongCanvas.scoreNames = null;
                    MahjongCanvas.scores = null;
                    return true;
                }
                break;
            case 1:
                // Sequence 14 loads record 6 when no tables are in memory, and its title becomes
                // 101.
                if (sequenceId == 14) {
                    if (isConditionMet(6) && MahjongCanvas.scores == null) {
                        MahjongCanvas.loadRecord(6);
                    }
                    if (isConditionMet(6)) {
                        seqData[2] = 101;
                    }
                }
                break;
            case 2:
            case 3: {
                // Sequence 20 reloads record 7 and shows its time limit in whole seconds. With
                // sound on it starts on entry 1 with text 6, with sound off on entry 2 with text
                // 5, the same texts the countdown in update picks for more than one second left.
                if (sequenceId == 20) {
                    seqData[2] = 254;
                    MahjongCanvas.loadRecord(7);
                    BitmapFont.setSubstitution(0, seqData[7] / 1000);
                    if (MahjongCanvas.soundEnabled) {
                        seqData[8] = 6;
                        cursor = 1;
                    } else {
                        seqData[8] = 5;
                        cursor = 2;
                    }
                } else if (sequenceId != 15) {
                    if (sequenceId == 48 && !isConditionMet(6)) {
                        seqData[8] = 262;
                    }
                } else {
                    // Sequence 15 gets title 255, and in master mode its first text becomes 234.
                    seqData[2] = 255;
                    if (MahjongCanvas.masterMode) {
                        seqData[8] = 234;
                    }
                }
                // The text box starts at twice the height of image 25, is 4 px from each side, and
                // leaves one line free at the bottom.
                int headerHeight = ImageCache.images[25].getHeight();
                if (!showMessage) {
                    ImageCache.start(false, 4, headerHeight << 1, MahjongCanvas.screenWidth - 8, MahjongCanvas.screenHeight - (headerHeight << 1) - MahjongCanvas.font.lineHeight, seqData[8]);
                    return true;
                }
                ImageCache.start(true, 4, headerHeight << 1, MahjongCanvas.screenWidth - 8, MahjongCanvas.screenHeight - (headerHeight << 1) - MahjongCanvas.font.lineHeight, -1);
                return true;
            }
            case 4: {
                // The chapter picture is image 56 + chapter - 1. It sits twice its own height
                // above the bottom, and the text box fills the space below it. With a screen 320
                // high and a picture 100 high, top is 120 and the box starts at 220 and is 100
                // high. When the picture does not fit, it starts one line down and the box takes
                // the rest.
                int imageIndex = 56 + MahjongCanvas.chapter - 1;
                if (ImageCache.images[imageIndex] != null) {
                    int height = ImageCache.images[imageIndex].getHeight();
                    int x = MahjongCanvas.font.lineHeight >> 1;
                    int top = MahjongCanvas.screenHeight - height - height;
                    int boxHeight;
                    if (top < 0) {
                        top = MahjongCanvas.font.lineHeight;
                        boxHeight = MahjongCanvas.screenHeight - top - height;
                    } else {
                        boxHeight = height;
                    }
                    int textHeight = boxHeight - MahjongCanvas.font.lineHeight;
                    ImageCache.start(false, x, top + height, MahjongCanvas.screenWidth - (x << 1), textHeight, 139 + (MahjongCanvas.chapter - 1));
                    return true;
                }
                return false;
            }
            // The box is half the screen high and centred, with 4 px padding, and is pushed down
            // by BoardScreen.rowOffset. For message 240, messageCommand is copied into both the
            // command and argument fields of the matching entry, so choosing it runs that command.
            case 52: {
                int boxHeight = MahjongCanvas.screenHeight >> 1;
                int message = MahjongCanvas.gameScreen.currentMessage();
                int rowOffset = BoardScreen.rowOffset;
                if (message == 240) {
                    for (int i = 0; i < seqData[5]; i++) {
                        int entry = 8 + i * 4;
                        if (240 == seqData[entry]) {
                            seqData[entry + 1] = (short) BoardScreen.messageCommand;
                            seqData[entry + 2] = (short) BoardScreen.messageCommand;
                            break;
                        }
                    }
                }
                ImageCache.start(false, 4, (MahjongCanvas.screenHeight - boxHeight >> 1) + 4 + rowOffset, MahjongCanvas.screenWidth - 8, boxHeight - 8 - rowOffset, message);
                return true;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Moves cursor by dir over seqData[5] entries with wraparound and keeps it inside the visible
     * window; dir 0 only repairs the scroll. With 10 entries and 4 visible rows, moving up from 0
     * gives cursor 9 and scrollOffset 6. Moving down past the last entry returns to 0 with
     * scrollOffset 0.
     */
    public static void moveCursor(int dir) {
        int count = seqData[5];
        if (dir == -1) {
            --cursor;
            if (cursor >= 0) {
                if (cursor < scrollOffset) {
                    --scrollOffset;
                }
            } else {
                cursor = count - 1;
                if (cursor >= visibleRows) {
                    scrollOffset = cursor - (visibleRows - 1);
                }
            }
        } else if (dir == 1) {
            ++cursor;
            if (cursor >= count) {
                scrollOffset = cursor = 0;
            }

            if (cursor >= scrollOffset + visibleRows) {
                ++scrollOffset;
            }
        } else if (dir == 0) {
            if (cursor >= scrollOffset + visibleRows) {
                scrollOffset = cursor - visibleRows + 1;
            }
        }

        redraw = true;
        MahjongCanvas.renderPending = true;
    }
    /**
     * Set whenever the screen content changed. paint does nothing while it is false and clears it
     * after drawing.
     */
    public static boolean redraw;
    /**
     * Set by loadSequence so the next paint turns redraw on and showSelection off, which gives a
     * full redraw of the new sequence.
     */
    public static boolean needsInit;

    /**
     * Loads sequence id from /seq.bin, keeps only the entries whose condition holds, resets cursor
     * and scroll from the header, sets both soft keys and prepares the scene. Every kept entry
     * leaves with condition 0.
     */
    public final void loadSequence(int id) {
        pendingStart = true;
        needsInit = true;
        // Outside state 2 any custom text box is closed and its text id cleared.
        if (MahjongCanvas.state != 2) {
            ImageCache.customText = false;
            ImageCache.textId = -1;
        }
        short[] raw = ImageCache.loadShorts("/seq.bin", id);
        short count = raw[5];
        int kept = count;
        int offset = 8;
        // entries carry a condition id; those whose condition fails are dropped
        for (int i = 0; i < count; i++) {
            short condition = raw[offset + 3];
            // Condition 0 always holds. A passing condition is rewritten to 0, so the copy loop
            // can pick kept entries by a zero condition alone.
            if (condition != 0) {
                if (!isConditionMet(condition)) {
                    kept--;
                } else {
                    raw[offset + 3] = 0;
                }
            }
            offset += 4;
        }
        short[] filtered;
        // A new array is built only when something was dropped. With 5 entries of which 2 fail, it
        // has 8 + 3 * 4 = 20 shorts and a count of 3, and the order of the kept entries is
        // unchanged.
        if (kept != count) {
            filtered = new short[8 + kept * 4];
            int dst = 8;
            int src = 8;
            System.arraycopy(raw, 0, filtered, 0, 8);
            filtered[5] = (short) kept;
            int i = 0;
            while (i < count) {
                if (raw[src + 3] == 0) {
                    System.arraycopy(raw, src, filtered, dst, 4);
                    dst += 4;
                }
                i++;
                src += 4;
            }
        } else {
            filtered = raw;
        }
        seqData = filtered;
        prevCursor = cursor;
        // The start cursor from header index 6 counts only the entries that survived the filter.
        cursor = seqData[6];
        scrollOffset = 0;
        currentLabel = seqData[2];
        timedSequence = seqData[7] > 0;
        short sceneType = seqData[1];
        // Only sequence 24 keeps showMessage, which decides whether prepareScene restarts the text
        // box or reopens the existing one.
        if (id != 24) {
            showMessage = false;
        }
        // Soft keys 0 and 1 take the header values at indexes 3 and 4. update compares the same
        // values with entry values to choose what confirm and back run.
        KeyStateCanvas.setSoftKeyAction(seqData[3], 0);
        KeyStateCanvas.setSoftKeyAction(seqData[4], 1);
        redraw = true;
        showSelection = false;
        // Showing sequence 0 starts looped sound 9 when sound is on and nothing is looping.
        if (MahjongCanvas.sound != null && MahjongCanvas.soundEnabled && !MahjongCanvas.sound.looping && id == 0) {
            MahjongCanvas.sound.playLooped(9);
        }
        // If prepareScene cannot finish yet, waiting makes update retry it every frame, and paint
        // draws nothing until it succeeds.
        waiting = !prepareScene(sceneType, seqData[0], currentLabel);
    }

    /**
     * Draws one entry: value is usually its text id, highlighted marks the selection, row is its
     * place on screen and index its place among the entries. Scene type 0 centres list rows, 1 and
     * 2 draw a heading and, for sequence 14, one score table, 4 the chapter picture and text, 6
     * the name fields, and 53 a row over the board.
     */
    public void drawRow(Graphics graphics, int sceneType, int sequenceId, int title, int value, boolean highlighted, int row, int index, int count) {
        int headerHeight = ImageCache.images[25].getHeight();
        switch (sceneType) {
            case 0: {
                int lh = MahjongCanvas.font.lineHeight;
                int rowSpan;
                // The block of rows is centred vertically, in the lower half of the screen when
                // state is 1, and is never taller than the visible window.
                if (visibleRows < count) {
                    rowSpan = visibleRows * lh;
                } else {
                    rowSpan = count * lh;
                }

                int textW = MahjongCanvas.font.textWidth(value);
                if (title == 13) {
                    textW = MahjongCanvas.font.measureWidth(MahjongCanvas.languageTable[index][0]);
                }

                // Shifts bind more loosely than minus, so this is (screenWidth - textW) / 2; the
                // same pattern centres text throughout this class.
                int x = MahjongCanvas.screenWidth - textW >> 1;
                int y;
                // With a screen 320 high and 5 rows of 16 (80) in state 1, row 0 lands at 160 +
                // (160 - 80) / 2 = 200.
                if (MahjongCanvas.state == 1) {
                    y = (MahjongCanvas.screenHeight >> 1) + ((MahjongCanvas.screenHeight >> 1) - rowSpan >> 1) + row * lh;
                } else {
                    y = (MahjongCanvas.screenHeight - rowSpan >> 1) + row * lh;
                }

                // An up arrow is drawn above the first visible row when it is not entry 0, and a
                // down arrow below the last visible row when more entries follow.
                if (row == 0 && index != 0 && ImageCache.images[2] != null) {
                    graphics.drawImage(ImageCache.images[2], MahjongCanvas.screenWidth - ImageCache.images[2].getWidth() >> 1, y - ImageCache.images[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                if (row == visibleRows - 1 && index != count - 1 && ImageCache.images[1] != null) {
                    graphics.drawImage(ImageCache.images[1], MahjongCanvas.screenWidth - ImageCache.images[1].getWidth() >> 1, y + lh, Graphics.TOP | Graphics.LEFT);
                }

                // When only the selection changed, drawScene repaints the background behind this
                // row's rectangle before the text is drawn again.
                if (showSelection) {
                    drawScene(graphics, sceneType, sequenceId, title, x, y, textW, MahjongCanvas.font.lineHeight);
                }

                // Colour 8912896 fills the text rectangle behind the selected row. Language rows
                // measure their name and draw their own highlight below.
                if (highlighted && title != 13) {
                    graphics.setColor(8912896);
                    graphics.fillRect(x, y, textW, MahjongCanvas.font.lineHeight);
                }

                if (title == 13) {
                    int nameX = MahjongCanvas.screenWidth - MahjongCanvas.font.measureWidth(MahjongCanvas.languageTable[index][0]) >> 1;
                    if (highlighted) {
                        graphics.setColor(8912896);
                        graphics.fillRect(nameX, y, MahjongCanvas.font.measureWidth(MahjongCanvas.languageTable[index][0]), MahjongCanvas.font.lineHeight);
                    }

                    MahjongCanvas.font.drawText(graphics, nameX, y, MahjongCanvas.languageTable[index][0]);
                } else {
                    MahjongCanvas.font.drawText(graphics, x, y, value);
                }
                break;
            }
            case 1:
            case 2: {
                int centerX = MahjongCanvas.screenWidth >> 1;
                int textY = ImageCache.images[25].getHeight();
                if (sceneType == 1) {
                    textY += MahjongCanvas.font.lineHeight + (MahjongCanvas.font.lineHeight >> 1);
                }

                // A value of 0 or more draws that text centred with cursor in substitution 0. A
                // negative value draws labelBuffer at x 20.
                if (value >= 0) {
                    BitmapFont.setSubstitution(0, cursor);
                    MahjongCanvas.font.drawText(graphics, centerX - (MahjongCanvas.font.textWidth(value) >> 1), textY, value);
                } else {
                    MahjongCanvas.font.drawText(graphics, 20, textY, labelBuffer);
                }

                // Each of the five rows puts the score 4 px from the right edge and the name at x
                // 20, cut to fit. The name is measured in widths of W: a screen 240 wide, a score
                // 30 wide and W 10 wide give (240 - 40 - 30 - 10) / 10 = 16 characters before ...
                // is added.
                if (14 == sequenceId && cursor >= 0) {
                    for (int k = 0; k < 5; ++k) {
                        textBuffer.setLength(0);
                        textBuffer.append(MahjongCanvas.scores[cursor][k]);
                        textY += MahjongCanvas.font.lineHeight;
                        labelBuffer.setLength(0);
                        labelBuffer.append(MahjongCanvas.scoreNames[cursor][k]);

                        int maxChars = (MahjongCanvas.screenWidth - 40 - MahjongCanvas.font.measureWidth(textBuffer) - MahjongCanvas.font.charWidth('W')) / MahjongCanvas.font.charWidth('W');
                        if (labelBuffer.length() > maxChars) {
                            labelBuffer.setLength(maxChars);
                            labelBuffer.append("...");
                        }

                        MahjongCanvas.font.drawLines(graphics, 20, textY, MahjongCanvas.screenWidth, labelBuffer, 0);

                        MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - 4 - MahjongCanvas.font.measureWidth(textBuffer), textY, textBuffer);
                    }
                }
                break;
            }
            case 3:
                // Scene type 3 draws its entry text centred just below image 25.
                MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(value) >> 1, headerHeight, value);
                break;
            // Clears the screen to black and places the chapter picture at the same top that
            // prepareScene used, then draws the text box over it.
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                int imageIndex = 56 + MahjongCanvas.chapter - 1;
                int imageHeight = ImageCache.images[imageIndex].getHeight();
                int top = MahjongCanvas.screenHeight - imageHeight - imageHeight;
                if (top < 0) {
                    top = MahjongCanvas.font.lineHeight;
                }

                graphics.drawImage(ImageCache.images[imageIndex], 0, top, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOverlay(graphics);
                break;
            }
            default:
                break;
            case 6: {
                // Rows start at twice the height of image 25. Odd entries are input fields reading
                // nameBuffers[(index - 1) / 2], so entry 1 edits buffer 0 and entry 3 edits buffer
                // 1.
                int rowY = (headerHeight << 1) + MahjongCanvas.font.lineHeight * row;
                if ((index & 1) != 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(5, rowY, MahjongCanvas.screenWidth - 10, MahjongCanvas.font.lineHeight);
                    int bufferIndex = index - 1 >> 1;
                    if (highlighted) {
                        graphics.setColor(0);
                        graphics.fillRect(6, rowY + 1, MahjongCanvas.screenWidth - 12, MahjongCanvas.font.lineHeight - 2);
                        // The caret blinks with ImageCache.blinkOn. While a key is still pending
                        // (lastKey not -1), the caret covers the last character at that
                        // character's width. Otherwise it is a 1 px bar after the text.
                        if (ImageCache.blinkOn) {
                            graphics.setColor(0xFFFFFF);
                            int textWidth = MahjongCanvas.font.measureWidth(nameBuffers[bufferIndex]);
                            int caretWidth = 0;
                            if (textWidth > 0) {
                                caretWidth = MahjongCanvas.font.charWidth(nameBuffers[bufferIndex].charAt(nameBuffers[bufferIndex].length() - 1));
                            }

                            if (ImageCache.lastKey != -1) {
                                textWidth -= caretWidth;
                            }

                            if (ImageCache.lastKey == -1) {
                                caretWidth = 1;
                            }

                            graphics.fillRect(10 + textWidth, rowY + 1, caretWidth, MahjongCanvas.font.lineHeight - 2);
                        }
                    }

                    MahjongCanvas.font.drawText(graphics, 10, rowY, nameBuffers[bufferIndex]);
                } else if (value > 0 && !inputLocked) {
                    MahjongCanvas.font.drawText(graphics, 5, rowY, value);
                }
                break;
            }
            case 53: {
                int lh = MahjongCanvas.font.lineHeight;
                int textW = MahjongCanvas.font.textWidth(value);
                int x = MahjongCanvas.screenWidth - textW >> 1;
                int y;
                // Rows start a quarter of the screen down and go one line lower per row, raised 10
                // px in free play and 2 px otherwise.
                if (MahjongCanvas.freePlay) {
                    y = (MahjongCanvas.screenHeight >> 2) + (row + 1) * lh - 10;
                } else {
                    y = (MahjongCanvas.screenHeight >> 2) + (row + 1) * lh - 2;
                }

                int stage = MahjongCanvas.level;
                if (showSelection) {
                    drawScene(graphics, sceneType, sequenceId, title, x, y, textW, MahjongCanvas.font.lineHeight);
                }

                if (highlighted) {
                    graphics.setColor(8912896);
                    graphics.fillRect(x, y, textW, MahjongCanvas.font.lineHeight);
                }

                graphics.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                MahjongCanvas.font.drawText(graphics, x, y, value);
                int titleY = (MahjongCanvas.screenHeight >> 4) + (MahjongCanvas.font.lineHeight >> 2);
                // Stage titles are texts 195 to 224 for levels 1 to 30; any other level draws no
                // title.
                int stageText = 195 + (stage - 1);
                if (stageText >= 195 && stageText < 225) {
                    int titleX = MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(stageText) >> 1;
                    MahjongCanvas.font.drawText(graphics, titleX, titleY, stageText);
                }

                // Outside free play, a line with text 163 and triesLeft in substitution 0 is drawn
                // below the title.
                if (!MahjongCanvas.freePlay) {
                    int lineY = titleY + MahjongCanvas.font.lineHeight;
                    textBuffer.setLength(0);
                    BitmapFont.setSubstitution(0, BoardScreen.triesLeft);
                    textBuffer.append(MahjongCanvas.font.getText(163));
                    int lineX = MahjongCanvas.screenWidth - MahjongCanvas.font.measureWidth(textBuffer) >> 1;
                    MahjongCanvas.font.drawText(graphics, lineX, lineY, textBuffer);
                }
                break;
            }
        }
    }

    /**
     * Draws the current sequence when update asked for it. Unless only the selection moved or
     * input is locked, drawScene first fills the whole screen. Each scene type then draws its rows
     * or its own layout, and redraw and showSelection are cleared at the end, also after the
     * labelled break out of scene 56.
     */
    public final void paint(Graphics graphics) {
        if (needsInit) {
            needsInit = false;
            redraw = true;
            showSelection = false;
        }

        // Paint draws only when update ran last for this screen (updatedScreen 1), a sequence is
        // loaded, prepareScene has finished and a redraw was requested. If another screen owned the
        // last update, updatedScreen is reset to -1.
        if (MahjongCanvas.updatedScreen != 1 || seqData == null || waiting || !redraw) {
            if (MahjongCanvas.updatedScreen != 1) {
                MahjongCanvas.updatedScreen = -1;
                return;
            }
            return;
        }

        MahjongCanvas.paintedScreen = 1;
        short sequenceId = seqData[0];
        short sceneType = seqData[1];
        short title = seqData[2];
        short count = seqData[5];
        if (!showSelection && !inputLocked) {
            drawScene(graphics, sceneType, sequenceId, title, 0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
        }

        int index = 0;
        scenes:
        switch (sceneType) {
            case 0:
                // Only rows inside the scroll window are drawn, and with showSelection only the
                // current and previous cursor rows. index still counts every visible row, so each
                // drawn row keeps its screen position.
                for (int n = scrollOffset; n < count && n < scrollOffset + visibleRows; ++n) {
                    if (!showSelection || n == cursor || n == prevCursor) {
                        short value = seqData[8 + n * 4];

                        drawRow(graphics, sceneType, sequenceId, title, value, n == cursor, index, n, count);
                    }

                    ++index;
                }
                break;
            case 1:
            case 4:
                // Scene types 1 and 4 draw only the cursor entry, and pass its command field in
                // the title argument.
                drawRow(graphics, sceneType, sequenceId, seqData[8 + cursor * 4 + 1], seqData[8 + cursor * 4], true, 0, cursor, count);
                break;
            case 2:
            case 3: {
                int titleY = ImageCache.images[25].getHeight();
                if (title >= 0) {
                    MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(title) >> 1, titleY, title);
                }

                ImageCache.drawOverlay(graphics);
                break;
            }
            case 6:
                for (int n = scrollOffset; n < count && n < scrollOffset + visibleRows; ++n) {
                    short value = seqData[8 + n * 4];

                    // The field after the cursor is highlighted, because the cursor sits on the
                    // label before its field. Both row and index get n.
                    drawRow(graphics, sceneType, sequenceId, title, value, n == cursor + 1, n, n, seqData[5]);
                }
                ImageCache.drawOverlay(graphics);
                break;
            // Stage grid: two rows of three cells, with the middle bottom slot showing the
            // selected stage's name and best time instead of a picture, and the page label and
            // mode line below.
            case 50: {
                int selectedStage = -1;
                int quarterHeight = MahjongCanvas.screenHeight >> 2;
                int gap = (quarterHeight - 3 * MahjongCanvas.font.lineHeight) / 3;
                int arrowH = ImageCache.images[4].getHeight() >> 1;
                int arrowW = ImageCache.images[4].getWidth() >> 1;
                int top = ImageCache.images[25].getHeight();
                // Three cells of 52 px leave the rest of the width to five gaps. A screen 240 wide
                // gives a spacing of 16, so the columns start at 16, 100 and 184.
                int spacing = (MahjongCanvas.screenWidth - 156) / 5;

                ImageCache.drawClipped(graphics, ImageCache.images[4], 0, 58 + top, arrowW, arrowH, arrowW, 0);
                ImageCache.drawClipped(graphics, ImageCache.images[4], MahjongCanvas.screenWidth - arrowW, 58 + top, arrowW, arrowH, 0, 0);
                int eighth = quarterHeight >> 2;

                for (int gridRow = 1; gridRow <= 2; gridRow++) {
                    for (int col = 1; col <= 3; col++) {
                        int cellX = col * spacing + (col - 1) * (52 + spacing);
                        int cellY = top + gridRow * 2 + (gridRow - 1) * (56 + top);
                        // slot 5 of the grid shows the best time, the last cell is stage 5
                        int slot = (gridRow - 1) * 3 + col;
                        if (slot != 5) {
                            if (slot == 6) {
                                slot = 5;
                            }
                        } else {
                            slot = 0;
                        }

                        if (slot != 0) {
                            StringBuffer timeBuffer = new StringBuffer();
                            // Stage number is (stagePage - 1) * 5 plus the cell position. On page
                            // 2, the top-right cell is stage 8 and the bottom-right cell is 5 + 6
                            // - 1 = 10.
                            int stage = (MahjongCanvas.stagePage - 1) * 5 + (col + (gridRow - 1) * 3);
                            if (gridRow == 2 && col == 3) {
                                stage--;
                            }
                            // Stage pictures are images 71 onward, one per stage, so stage 1 is
                            // image 71.
                            Image stageImage = ImageCache.images[71 + (stage - 1)];

                            graphics.drawImage(stageImage, cellX, cellY + (54 - stageImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            if (slot == MahjongCanvas.stageCell) {
                                graphics.setColor(11579392);
                                graphics.drawRect(cellX - 1, cellY - 1, stageImage.getWidth() + 2, 54);
                                graphics.drawRect(cellX - 2, cellY - 2, stageImage.getWidth() + 4, 56);
                            }
                            timeBuffer.setLength(0);
                            timeBuffer.append(new StringBuffer().append("").append(stage).toString());
                            // Pages above maxChapter are drawn with the lock image; command 5
                            // refuses to start them by the same test.
                            if (MahjongCanvas.stagePage > MahjongCanvas.maxChapter) {
                                graphics.drawImage(ImageCache.images[69], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (MahjongCanvas.stageCell > 0) {
                            int textX = (MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(104) >> 1) + 2;
                            MahjongCanvas.font.drawText(graphics, textX, cellY + (gap << 1), 104);
                            StringBuffer timeBuffer = new StringBuffer();
                            selectedStage = (MahjongCanvas.stagePage - 1) * 5 + MahjongCanvas.stageCell;
                            if (MahjongCanvas.freePlayScores[selectedStage - 1] != 1000) {
                                appendTime(timeBuffer, MahjongCanvas.freePlayScores[selectedStage - 1]);
                            } else {
                                timeBuffer.append("-- : --");
                            }
                            int timeX = (MahjongCanvas.screenWidth - MahjongCanvas.font.measureWidth(timeBuffer) >> 1) + 2;
                            MahjongCanvas.font.drawText(graphics, timeX, cellY + 3 * gap + MahjongCanvas.font.lineHeight, timeBuffer);
                        }
                    }
                }
                StringBuffer pageLabel = new StringBuffer();
                pageLabel.append(new StringBuffer().append(MahjongCanvas.font.getText(98)).append(" ").append(MahjongCanvas.stagePage).toString());

                // The page label is centred together with room for two arrow widths on each side.
                int labelX = (MahjongCanvas.screenWidth - (MahjongCanvas.font.measureWidth(pageLabel) + (arrowW << 2)) >> 1) + (arrowW << 1);
                int labelY = (quarterHeight << 1) + 3 * eighth + gap - arrowH;
                MahjongCanvas.font.drawText(graphics, labelX, labelY, pageLabel);
                MahjongCanvas.font.measureWidth(pageLabel);
                int nameY = labelY + (gap + MahjongCanvas.font.lineHeight);
                int stageText = 195 + (selectedStage - 1);
                if (stageText >= 195 && stageText < 225) {
                    int nameX = MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(stageText) >> 1;
                    MahjongCanvas.font.drawText(graphics, nameX, nameY, stageText);
                }

                // When cursor is 1, the mode arrows use row 0 of image 4 and a frame is drawn
                // around the mode line; any other cursor uses the second row.
                int arrowRow = cursor != 1 ? arrowH : 0;
                int modeX = MahjongCanvas.screenWidth - (MahjongCanvas.font.textWidth(MahjongCanvas.modeText) + (arrowW << 2)) >> 1;
                int modeY = nameY + (gap + MahjongCanvas.font.lineHeight);

                ImageCache.drawClipped(graphics, ImageCache.images[4], modeX, modeY + (MahjongCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, arrowW, arrowRow);
                if (cursor == 1) {
                    graphics.setColor(11579392);
                    graphics.drawRect(modeX - 2, modeY - 1, MahjongCanvas.font.textWidth(MahjongCanvas.modeText) + (arrowW << 1) + arrowW + arrowW + 2, MahjongCanvas.font.lineHeight + 2);
                }

                int modeTextX = modeX + (arrowW << 1);
                MahjongCanvas.font.drawText(graphics, modeTextX, modeY, MahjongCanvas.modeText);
                int rightArrowX = modeTextX + (MahjongCanvas.font.textWidth(MahjongCanvas.modeText) + arrowW);

                ImageCache.drawClipped(graphics, ImageCache.images[4], rightArrowX, modeY + (MahjongCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, 0, arrowRow);
                break;
            }
            // Map of levels: image 51 as background, a marker for each finished level at position
            // pairs 0 to level - 2, and a blinking marker at the pair of the current level.
            case 51: {
                graphics.drawImage(ImageCache.images[51], 0, 0, Graphics.TOP | Graphics.LEFT);

                for (int marker = 0; marker < MahjongCanvas.level - 1; marker++) {
                    graphics.drawImage(ImageCache.images[54], positions[marker << 1], positions[(marker << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }
                if (blinkTimer == 0) {
                    blinkTimer = 10;
                    blinkOn = !blinkOn;
                } else {
                    blinkTimer--;
                }
                if (blinkOn) {
                    graphics.drawImage(ImageCache.images[54], positions[(MahjongCanvas.level - 1) << 1], positions[((MahjongCanvas.level - 1) << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }

                int group = 1;
                // One marker per completed block of five levels, at most six; level 12 draws
                // groups 1 and 2. chapterMarkers picks image 53 for a 1 and 52 otherwise.
                while (group <= 6 && MahjongCanvas.level > group * 5) {
                    Image markerImage;

                    if (chapterMarkers[group - 1] != 1) {
                        markerImage = ImageCache.images[52];
                    } else {
                        markerImage = ImageCache.images[53];
                    }
                    int offset = 2 * (group - 1);
                    group++;

                    graphics.drawImage(markerImage, positions[60 + offset], positions[60 + offset + 1], Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            // Message box: drawing is clipped to the centred box, image 55 goes behind it, and
            // some messages get sample tiles or buttons above the text.
            case 52: {
                int boxHeight = MahjongCanvas.screenHeight >> 1;
                int boxWidth = MahjongCanvas.screenWidth - 8;

                graphics.setClip(MahjongCanvas.screenWidth - boxWidth >> 1, MahjongCanvas.screenHeight - boxHeight >> 1, boxWidth, boxHeight);
                graphics.drawImage(ImageCache.images[55], 0, 0, Graphics.TOP | Graphics.LEFT);

                int message = MahjongCanvas.gameScreen.currentMessage();

                switch (message) {
                    case 119: {
                        int y = (MahjongCanvas.screenHeight - boxHeight >> 1) + 0;
                        int x = MahjongCanvas.screenWidth - MahjongCanvas.gameScreen.cellWidth >> 1;

                        ImageCache.drawClipped(graphics, ImageCache.images[32], x, y, MahjongCanvas.gameScreen.cellWidth, BoardScreen.rowOffset + 4, 7 * MahjongCanvas.gameScreen.cellWidth, 0);
                        break;
                    }
                    case 107: {
                        int x = (MahjongCanvas.screenWidth >> 1) - (BoardScreen.cellStep << 2) + (BoardScreen.cellStep >> 1);
                        int y = (MahjongCanvas.screenHeight - boxHeight >> 1) + 4;

                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 52, true);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 64, true);
                        x += BoardScreen.cellStep + (BoardScreen.cellStep >> 1);
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 49, true);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 46, true);
                        x += BoardScreen.cellStep + (BoardScreen.cellStep >> 1);
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 60, true);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 65, true);
                        break;
                    }
                    case 117: {
                        boolean savedFlag = BoardScreen.flagShown;

                        BoardScreen.flagShown = true;

                        int y = (MahjongCanvas.screenHeight - boxHeight >> 1) + 4;
                        int x = (MahjongCanvas.screenWidth >> 1) - (BoardScreen.cellStep << 1) - (BoardScreen.cellStep >> 1);

                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 10, false);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 1, false);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 19, false);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 28, false);
                        x += BoardScreen.cellStep;
                        MahjongCanvas.gameScreen.drawTile(graphics, x, y, 51, false);

                        BoardScreen.flagShown = savedFlag;
                        break;
                    }
                    case 227:
                    case 226:
                        MahjongCanvas.drawButtonRow(graphics, message == 226, (MahjongCanvas.screenHeight - boxHeight >> 1) + 4);
                        break;
                    default:
                        // Any other message looks for an entry with that value, starting at entry
                        // 1, whose command and argument fields hold tile ids. One positive id is
                        // drawn centred and two are drawn side by side.
                        for (int i = 1; i < count; ++i) {
                            int entry = 8 + i * 4;
                            if (seqData[entry] == message) {
                                short firstTile = seqData[entry + 1];
                                short secondTile = seqData[entry + 2];

                                if (firstTile > 0 && secondTile <= 0) {
                                    MahjongCanvas.gameScreen.drawTile(graphics, MahjongCanvas.screenWidth - BoardScreen.cellStep >> 1, (MahjongCanvas.screenHeight - boxHeight >> 1) + 4, firstTile, true);
                                    break;
                                }

                                if (firstTile > 0 && secondTile > 0) {
                                    MahjongCanvas.gameScreen.drawTile(graphics, (MahjongCanvas.screenWidth - BoardScreen.cellStep >> 1) - BoardScreen.cellStep + (BoardScreen.cellStep >> 2), (MahjongCanvas.screenHeight - boxHeight >> 1) + 4, firstTile, true);

                                    MahjongCanvas.gameScreen.drawTile(graphics, (MahjongCanvas.screenWidth - BoardScreen.cellStep >> 1) + BoardScreen.cellStep - (BoardScreen.cellStep >> 2), (MahjongCanvas.screenHeight - boxHeight >> 1) + 4, secondTile, true);
                                }
                                break;
                            }
                        }
                }
                // The clip is reset to the full screen before the text box is drawn.
                graphics.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                ImageCache.drawOverlay(graphics);
                break;
            }
            // Draws the board with labels under this sequence's rows. scrollOffset is set to 0,
            // and up to visibleRows + 2 rows are drawn.
            case 53:
                graphics.drawImage(ImageCache.images[55], 0, MahjongCanvas.screenHeight - ImageCache.images[55].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

                MahjongCanvas.gameScreen.showLabels = true;
                MahjongCanvas.gameScreen.draw(graphics);
                index = 0;

                scrollOffset = 0;
                for (int n = scrollOffset; n < count && n <= scrollOffset + visibleRows + 1; ++n) {
                    short value = seqData[8 + n * 4];

                    drawRow(graphics, sceneType, sequenceId, title, value, n != cursor ? false : true, index, n, count);
                    ++index;
                }
                break;
            // Level results. Free play shows the best and the current time. Otherwise three lines
            // count up in steps of 100: total, last score and their sum.
            case 55: {
                MahjongCanvas.drawBackground(graphics, 0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                int boxWidth = MahjongCanvas.screenWidth - 30;
                int boxHeight = MahjongCanvas.screenWidth >> 1;
                int textX = (MahjongCanvas.screenWidth - boxWidth >> 1) + 2;
                int textY = (MahjongCanvas.screenHeight - boxHeight >> 1) + 2;
                textBuffer.setLength(0);
                // Text 126 followed by the title of the finished level. level has already moved
                // on, so level 7 gives text 200, the title of stage 6.
                textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(126)).append(MahjongCanvas.font.getText(195 + (MahjongCanvas.level - 1) - 1)).toString());
                MahjongCanvas.font.drawText(graphics, textX, textY, textBuffer);
                if (MahjongCanvas.freePlay) {
                    textBuffer.setLength(0);
                    if (MahjongCanvas.newBestTime) {
                        textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(251)).append(" ").toString());
                        MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(253) >> 1, textY + (MahjongCanvas.font.lineHeight << 2) - (MahjongCanvas.font.lineHeight >> 1), 253);
                    } else {
                        textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(250)).append(" ").toString());
                    }
                    // The previous best is shown: the stored time when this run was not better,
                    // oldBestTime when it was, and dashes when there was no earlier time (1000).
                    if (MahjongCanvas.freePlayScores[MahjongCanvas.level - 1 - 1] != 1000 && (!MahjongCanvas.newBestTime || MahjongCanvas.oldBestTime != 1000)) {
                        if (!MahjongCanvas.newBestTime) {
                            appendTime(textBuffer, MahjongCanvas.freePlayScores[MahjongCanvas.level - 1 - 1]);
                        } else {
                            appendTime(textBuffer, MahjongCanvas.oldBestTime);
                        }
                    } else {
                        textBuffer.append("-- : --");
                    }

                    MahjongCanvas.font.drawText(graphics, textX, textY + MahjongCanvas.font.lineHeight * 1, textBuffer);
                    textBuffer.setLength(0);
                    textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(252)).append(" ").toString());
                    appendTime(textBuffer, BoardScreen.timeLeft);
                    MahjongCanvas.font.drawText(graphics, textX, textY + (MahjongCanvas.font.lineHeight << 1), textBuffer);
                    // Free play has no count-up, so phase 3 lets the block below finish at once.
                    phase = 3;
                } else {
                    // count each score line up in steps of 100, one line after the other
                    textBuffer.setLength(0);
                    textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(153)).append(statValues[0]).toString());
                    MahjongCanvas.font.drawText(graphics, textX, textY + MahjongCanvas.font.lineHeight * 1, textBuffer);
                    // Each break ends the switch for this frame, so one line advances per paint.
                    // Lines that are not yet counting are left out of the drawing.
                    if (phase == 0) {
                        if (statValues[0] < BoardScreen.totalScore) {
                            statValues[0] += 100;
                            break;
                        }
                        statValues[0] = BoardScreen.totalScore;
                        phase = 1;
                        break;
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(154)).append(statValues[1]).toString());
                    MahjongCanvas.font.drawText(graphics, textX, textY + (MahjongCanvas.font.lineHeight << 1), textBuffer);
                    if (phase == 1) {
                        if (statValues[1] >= BoardScreen.lastScore) {
                            statValues[1] = BoardScreen.lastScore;
                            phase = 2;
                            break;
                        }
                        statValues[1] += 100;
                        break;
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(155)).append(statValues[2]).toString());
                    MahjongCanvas.font.drawText(graphics, textX, textY + MahjongCanvas.font.lineHeight * 3, textBuffer);
                    if (phase == 2) {
                        if (statValues[2] < BoardScreen.totalScore + BoardScreen.lastScore) {
                            statValues[2] += 100;
                            break;
                        }
                        statValues[2] = BoardScreen.totalScore + BoardScreen.lastScore;
                        phase = 3;
                        break;
                    }
                }
                // Once counting ends, the values are pinned to the exact totals and phase becomes
                // 6, which command 46 reads to treat the next confirm as leaving. The prompt then
                // blinks every seventh paint.
                if (phase >= 3) {
                    statValues[0] = BoardScreen.totalScore;
                    statValues[1] = BoardScreen.lastScore;
                    statValues[2] = BoardScreen.totalScore + BoardScreen.lastScore;
                    phase = 6;
                    frameCounter++;
                    if (frameCounter >= 7) {
                        this.resultsBlink = !this.resultsBlink;
                        frameCounter = 0;
                    }
                    if (this.resultsBlink) {
                        // When text 1 is wider than the screen, it is drawn with alignment 1 at
                        // the centre x; otherwise it is centred by measuring it.
                        if (MahjongCanvas.font.textWidth(1) > MahjongCanvas.screenWidth) {
                            MahjongCanvas.font.setAlignment(1);
                            MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth >> 1, textY + MahjongCanvas.font.lineHeight * 5, 1);
                            MahjongCanvas.font.restoreAlignment();
                            break;
                        }
                        MahjongCanvas.font.drawText(graphics, (MahjongCanvas.screenWidth >> 1) - (MahjongCanvas.font.textWidth(1) >> 1), textY + MahjongCanvas.font.lineHeight * 5, 1);
                    }
                }
                break;
            }
            // Chapter results: five level rows and then their total, counted up 100 per frame in
            // turn while phase goes from 0 to 5.
            case 56: {
                graphics.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                MahjongCanvas.drawBackground(graphics, 0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                int boxWidth = MahjongCanvas.screenWidth - 30;
                int boxHeight = MahjongCanvas.screenWidth >> 1;
                int left = MahjongCanvas.screenWidth - boxWidth >> 1;
                int top = MahjongCanvas.screenHeight - boxHeight >> 1;
                int lastLevel = MahjongCanvas.level - 1;
                textBuffer.setLength(0);

                // First level of the finished block: lastLevel 10 gives 6, so the rows show levels
                // 6 to 10 through substitution 0.
                int levelIndex = lastLevel - 5 + 1;
                int secondLevel = levelIndex + 1;

                textBuffer.append(MahjongCanvas.font.getText(133));
                MahjongCanvas.font.drawText(graphics, (MahjongCanvas.screenWidth >> 1) - (MahjongCanvas.font.measureWidth(textBuffer) >> 1), top + 5 - MahjongCanvas.font.lineHeight * 2, textBuffer);
                int thirdLevel = secondLevel + 1;
                int fourthLevel = thirdLevel + 1;
                for (int row = 0; row < 5; row++) {
                    textBuffer.setLength(0);
                    BitmapFont.setSubstitution(0, levelIndex + row);
                    textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(127 + row)).append(statValues[row]).toString());

                    MahjongCanvas.font.drawText(graphics, left + 5, top + 5 + MahjongCanvas.font.lineHeight * (row - 1), textBuffer);
                    // The fifth row counts up to lastScore; the earlier four read levelScores.
                    int levelScore = row + 1 == 5 ? BoardScreen.lastScore : MahjongCanvas.levelScores[levelIndex + row - 1];
                    // Rows that are already counted or not yet reached are only drawn. The row
                    // whose index equals phase counts up and ends the drawing for this frame.
                    if (phase != row) {
                        continue;
                    }
                    if (statValues[row] >= levelScore) {
                        statValues[row] = levelScore;
                        phase = row + 1;
                        break scenes;
                    }

                    statValues[row] += 100;
                    break scenes;
                }
                // Total of the five rows: with level 11 it is levelScores[5..8] plus lastScore.
                int expectedMatchScore = MahjongCanvas.levelScores[levelIndex - 1]
                        + MahjongCanvas.levelScores[secondLevel - 1]
                        + MahjongCanvas.levelScores[thirdLevel - 1]
                        + MahjongCanvas.levelScores[fourthLevel - 1]
                        + BoardScreen.lastScore;
                textBuffer.setLength(0);
                BitmapFont.setSubstitution(0, lastLevel);
                textBuffer.append(new StringBuffer().append(MahjongCanvas.font.getText(156)).append(statValues[5]).toString());
                MahjongCanvas.font.drawText(graphics, left + 5, top + 5 + MahjongCanvas.font.lineHeight * 4, textBuffer);
                if (phase == 5) {
                    if (statValues[5] < expectedMatchScore) {
                        statValues[5] += 100;
                        break;
                    }

                    statValues[5] = expectedMatchScore;
                    phase = 6;
                    break;
                }

                // At phase 6 the rows are pinned to the stored scores and the total to their sum,
                // so the screen stays correct on later frames.
                if (phase == 6) {
                    for (int row = 0; row < 4; row++) {
                        statValues[row] = MahjongCanvas.levelScores[levelIndex - 1 + row];
                    }
                    statValues[4] = BoardScreen.lastScore;
                    statValues[5] = statValues[0] + statValues[1] + statValues[2] + statValues[3] + statValues[4];
                    // The blinking prompt is left out when masterMode is set or chapter is
                    // above 6.
                    if (MahjongCanvas.masterMode || MahjongCanvas.chapter > 6) {
                        break;
                    }

                    frameCounter++;
                    if (frameCounter >= 7) {
                        this.resultsBlink = !this.resultsBlink;
                        frameCounter = 0;
                    }
                    if (this.resultsBlink) {
                        textBuffer.setLength(0);
                        textBuffer.append(MahjongCanvas.font.getText(167));

                        if (MahjongCanvas.font.textWidth(167) > MahjongCanvas.screenWidth) {
                            MahjongCanvas.font.setAlignment(1);
                            MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth >> 1, top + 5 + MahjongCanvas.font.lineHeight * 5, textBuffer);
                            MahjongCanvas.font.restoreAlignment();
                        } else {
                            MahjongCanvas.font.drawText(graphics, (MahjongCanvas.screenWidth >> 1) - (MahjongCanvas.font.measureWidth(textBuffer) >> 1), top + 5 + MahjongCanvas.font.lineHeight * 5, textBuffer);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        redraw = false;
        showSelection = false;
    }

    /**
     * Draws a scene's background into the given rectangle. paint passes the whole screen, and
     * drawRow passes one row's rectangle when only the selection changed. value is the title text
     * id, or the image index for scene type 5.
     */
    public static void drawScene(Graphics graphics, int sceneType, int sequenceId, int value, int x, int y, int width, int height) {
        int textY = ImageCache.images[25].getHeight();
        switch (sceneType) {
            case 0:
                graphics.setClip(x, y, width, height);
                // In state 1 the list uses image 67 as the background and image 68 as a frame
                // centred in the lower half, with the title one line above the frame.
                if (MahjongCanvas.state == 1) {
                    graphics.drawImage(ImageCache.images[67], 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(ImageCache.images[68], MahjongCanvas.screenWidth - ImageCache.images[68].getWidth() >> 1, (MahjongCanvas.screenHeight >> 1) + ((MahjongCanvas.screenHeight >> 1) - ImageCache.images[68].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                } else {
                    MahjongCanvas.drawBackground(graphics, x, y, width, height);
                }
                // A value of -1 draws no title.
                if (value != -1) {
                    if (MahjongCanvas.state == 1) {
                        graphics.setClip(0, (MahjongCanvas.screenHeight >> 1) + ((MahjongCanvas.screenHeight >> 1) - ImageCache.images[68].getHeight() >> 1) - MahjongCanvas.font.lineHeight, MahjongCanvas.screenWidth, MahjongCanvas.font.lineHeight);
                        graphics.drawImage(ImageCache.images[68], MahjongCanvas.screenWidth - ImageCache.images[68].getWidth() >> 1, (MahjongCanvas.screenHeight >> 1) + ((MahjongCanvas.screenHeight >> 1) - ImageCache.images[68].getHeight() >> 1) - MahjongCanvas.font.lineHeight, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0);
                        graphics.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                        MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(value) >> 1, (MahjongCanvas.screenHeight >> 1) + ((MahjongCanvas.screenHeight >> 1) - ImageCache.images[68].getHeight() >> 1) - MahjongCanvas.font.lineHeight, value);
                    } else {
                        MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(value) >> 1, textY, value);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 50:
                MahjongCanvas.drawBackground(graphics, x, y, width, height);
                if (sceneType == 6) {
                    MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(value) >> 1, textY, value);
                }
                // Scene type 1 draws its title when it is positive. For sequence 14 it adds the
                // two halves of image 4 as arrows beside the score table heading.
                if (sceneType == 1 && value > 0) {
                    textY = ImageCache.images[25].getHeight();
                    MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(value) >> 1, textY, value);
                    if (sequenceId == 14) {
                        textY += (MahjongCanvas.font.lineHeight >> 1) + MahjongCanvas.font.lineHeight;
                        int arrowW = ImageCache.images[4].getWidth() >> 1;
                        int arrowH = ImageCache.images[4].getHeight() >> 1;
                        ImageCache.drawClipped(graphics, ImageCache.images[4], arrowW, textY + (MahjongCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, arrowW, 0);
                        ImageCache.drawClipped(graphics, ImageCache.images[4], MahjongCanvas.screenWidth - (arrowW << 1), textY + (MahjongCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, 0, 0);
                    }
                }
                break;
            // White screen with image value centred. Text 1 is drawn near the bottom except in
            // sequence 28, one line higher when it is drawn with alignment 1.
            case 5:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
                graphics.drawImage(ImageCache.images[value], MahjongCanvas.screenWidth - ImageCache.images[value].getWidth() >> 1, MahjongCanvas.screenHeight - ImageCache.images[value].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                if (sequenceId != 28) {
                    if (MahjongCanvas.font.textWidth(1) > MahjongCanvas.screenWidth) {
                        MahjongCanvas.font.setAlignment(1);
                        MahjongCanvas.font.drawText(graphics, MahjongCanvas.screenWidth >> 1, MahjongCanvas.screenHeight - (MahjongCanvas.font.lineHeight << 1) - MahjongCanvas.font.lineHeight, 1);
                        MahjongCanvas.font.restoreAlignment();
                    } else {
                        MahjongCanvas.font.drawText(graphics, (MahjongCanvas.screenWidth >> 1) - (MahjongCanvas.font.textWidth(1) >> 1), MahjongCanvas.screenHeight - (MahjongCanvas.font.lineHeight << 1), 1);
                    }
                }
                break;
            default:
                break;
        }
    }
}
