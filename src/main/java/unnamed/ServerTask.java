/*
 * Runs one community-server request on its own thread and hands the outcome to the chapter screen.
 * The constructor stores taskCode and its parameters and raises ChapterSelectScreen.loading; run
 * performs the request chosen by taskCode and reports through setProgress, which writes the
 * screen's pending action and transition fields unless cancel was called. Static fields hold state
 * shared across tasks: the user name and guest flag, operator settings, and seven-slot leaderboard
 * caches. readAppProperties must run first, because only it builds the leaderboard pages and loads
 * the stored name. Cancellation is polled between network steps; a call already in progress still
 * finishes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

import unity.Bundlet;

public final class ServerTask extends Thread {
    /**
     * Seven slots indexed by the digit that ends a board key; null until readAppProperties fills
     * them.
     */
    public static LeaderboardPage[] topPages;
    public static LeaderboardPage[] playerPages;
    /**
     * Set once task 31 has finished or a stored name was found at startup.
     */
    public static boolean nameChecked;
    /**
     * 1, 2 or 3 from the OPERATORCOMMUNITY property; it picks login arguments and the transition
     * frame shown on failure.
     */
    public static int operatorType;
    public static boolean nicknameSet;
    /**
     * True while userName is the placeholder set by setGuestUser.
     */
    public static boolean guestMode;
    public static boolean operatorEnabled;
    public static StringBuffer sharedBuffer;
    /**
     * null when no name is known; an empty stored name is turned into null.
     */
    public static StringBuffer userName;
    
    /**
     * Creation time in milliseconds from System.currentTimeMillis.
     */
    public long startTime;
    /**
     * Selects the branch of run: 8, 11, 25, 29, 30 or 31; any other code only clears loading.
     */
    public int taskCode;
    public boolean silent;
    
    /**
     * Rating for task 11, score for task 29.
     */
    private int intParam;
    /**
     * Login name for task 25; for tasks 29 and 30 a board key whose last character is the slot
     * digit.
     */
    private String stringParam;
    private String stringParam2;
    
    /**
     * Only ever set to true; checked between steps and by setProgress.
     */
    private boolean cancelled;
    
    /**
     * Puts a new buffer in userName instead of editing the old one, so a buffer earlier passed to
     * setUserName is left unchanged.
     */
    public static void setGuestUser() {
        userName = new StringBuffer();
        userName.append("guest");
        guestMode = true;
    }
    
    /**
     * Does not interrupt the thread; run stops at its next check, and setProgress ignores any
     * result that arrives later.
     */
    public final void cancel() {
        this.cancelled = true;
    }
    
    /**
     * Raises loading as soon as the task is built, before start is called; run clears it at its
     * end.
     */
    public ServerTask(int taskCode, boolean silent, String text, String text2, int number) {
        this.cancelled = false;
        
        this.silent = silent;
        this.taskCode = taskCode;
        
        this.stringParam = text;
        this.stringParam2 = text2;
        this.intParam = number;
        
        ChapterSelectScreen.loading = true;
        
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The three screen fields are written before loading is cleared; after cancel the call changes
     * nothing.
     */
    private void setProgress(int pendingAction, int transitionFrame, int transitionParam) {
        if (cancelled == false) {
            ChapterSelectScreen.pendingAction = pendingAction;
            ChapterSelectScreen.transitionFrame = transitionFrame;
            ChapterSelectScreen.transitionParam = transitionParam;
            ChapterSelectScreen.loading = false;
        }
    }
    
    /**
     * Any non-zero result from saving record 13 sets saveFailed.
     */
    private static void setUserName(StringBuffer newName) {
        // The buffer is kept by reference, not copied; the name is assigned before record 13 is
        // saved.
        guestMode = false;
        userName = newName;
        if (MahjongCanvas.saveRecord((byte)13) != 0) {
            MahjongCanvas.saveFailed = true;
        }
    }
    
    /**
     * Example: UNITYDEPLOYED "1" and OPERATORCOMMUNITY "CNG" give operatorType 2; a missing or
     * non-numeric UNITYDEPLOYED leaves deployed 0 and community features off.
     */
    public final static void readAppProperties(Bundlet midlet) {
        String deployedStr = null;
        String operatorStr = null;
        
        try {
            deployedStr = midlet.getAppProperty("UNITYDEPLOYED");
            operatorStr = midlet.getAppProperty("OPERATORCOMMUNITY");
        } catch (Exception exception) {
            deployedStr = null;
            operatorStr = null;
        }
        
        int deployed = 0;
        if (deployedStr != null) {
            try {
                deployed = Integer.parseInt(deployedStr);
            } catch (Exception exception) {
            }
        }
        
        // An unknown operator string leaves operatorEnabled false, so client properties are not
        // loaded.
        if (deployed > 0 && operatorStr != null) {
            if (operatorStr.equals("SPR") == true) {
                operatorEnabled = true;
                operatorType = 1;
            } else if (operatorStr.equals("CNG") == true) {
                operatorEnabled = true;
                operatorType = 2;
            } else if (operatorStr.equals("IPC") == true) {
                operatorEnabled = true;
                operatorType = 3;
            }
            if (operatorEnabled != false) {
                CommunityClient.loadProperties(midlet);
            }
        }
        
        if (operatorEnabled != false) {
            // After record 13 is loaded, a non-empty userName counts as a confirmed nickname,
            // setting nameChecked and nicknameSet.
            MahjongCanvas.loadRecord(13);
            if (userName != null) {
                if (userName.length() == 0) {
                    userName = null;
                }
                if (userName != null) {
                    nameChecked = true;
                    nicknameSet = true;
                }
            }
            
            // Pages exist only in this branch; tasks 30 read into them and need them built.
            for (int index = 0; index < 7; index++) {
                topPages[index] = new LeaderboardPage();
                playerPages[index] = new LeaderboardPage();
            }
        } else {
            // Without an operator the community features are switched off on the canvas.
            MahjongCanvas.communityEnabled = false;
        }
    }
    
    public final void run() {
        // Task 31 waits one second before its request.
        if (this.taskCode == 31) {
            try {
                Thread.sleep(1000L);
            } catch (Exception exception) {
            }
        }
        
        switch (this.taskCode) {
            // Recommend request: sends the "M7RecommendGame" name and reads one int; a positive
            // reply leads to frame 53, anything else to 54.
            case 8: {
                HttpConnection connection;
                DataOutputStream output;
                DataInputStream input;
                connection = null;
                output = null;
                input = null;
                int response = 0;
                
                try {
                    // A break inside the try still runs finally, so the connection is closed;
                    // setProgress then does nothing because the task is cancelled.
                    if (cancelled != false) {
                        break;
                    }
                    
                    connection = CommunityClient.openConnection();
                    output = CommunityClient.openOutput(connection, 1);
                    output.writeUTF("M7RecommendGame");
                    input = CommunityClient.openInput(connection);
                    
                    if (cancelled != false) {
                        break;
                    }
                    
                    response = input.readInt();
                } catch (Exception exception) {
                    // just set progress normally
                    response = 0;
                } finally {
                    CommunityClient.closeAll(input, output, connection);
                    
                    // A failed or cancelled request leaves response at 0 and takes the negative
                    // branch.
                    if (response > 0) {
                        setProgress(34, 53, 1);
                    } else {
                        setProgress(34, 54, 1);
                    }
                }
                break;
            }
            // Rate request: sends "M7RateGame" and the rating; a positive reply sets substitution
            // 0 to the text of ChapterSelectScreen.savedValue before frame 147, otherwise frame 89
            // is used.
            case 11: {
                DataOutputStream output;
                int rating;
                HttpConnection connection;
                DataInputStream input;
                output = null;
                input = null;
                rating = this.intParam;
                connection = null;
                int response = 0;
                
                try {
                    if (cancelled != false) {
                        break;
                    }
                    
                    connection = CommunityClient.openConnection();
                    output = CommunityClient.openOutput(connection, 1);
                    output.writeUTF("M7RateGame");
                    output.writeInt(rating);
                    input = CommunityClient.openInput(connection);
                    
                    if (cancelled != false) {
                        break;
                    }
                    
                    response = input.readInt();
                } catch (Exception exception) {
                    response = 0;
                } finally {
                    CommunityClient.closeAll(input, output, connection);
                    
                    if (response > 0) {
                        BitmapFont.setSubstitution(0, MahjongCanvas.font.getText(ChapterSelectScreen.savedValue));
                        setProgress(34, 147, 1);
                    } else {
                        setProgress(34, 89, 1);
                    }
                }
                break;
            }
            // Login: result stays -1 if cancelled first, becomes 0 on an exception, otherwise is
            // the login call's return value.
            case 25: {
                String name;
                String password;
                name = this.stringParam;
                password = this.stringParam2;
                int result = -1;
                
                try {
                    ResponseBuffers.messageBuffer.setLength(0);
                    
                    if (cancelled != false) {
                        break;
                    }
                    
                    // Operator 3 logs in without a password.
                    if (operatorType != 3) {
                        result = CommunityClient.login(name, password, ResponseBuffers.messageBuffer);
                    } else {
                        result = CommunityClient.login(name, null, ResponseBuffers.messageBuffer);
                    }
                } catch (Exception exception) {
                    result = 0;
                } finally {
                    CommunityClient.closeAll(null, null, null);
                    
                    int errorOffset;
                    // Positive: the name from nameBuffers[0] is stored and buffers 1..3 are
                    // emptied; negative: the server message is shown with parameter 23; zero: fall
                    // back to guest.
                    if (result != 0) {
                        if (result > 0) {
                            setUserName(new StringBuffer(ResponseBuffers.nameBuffers[0].toString()));
                            
                            for (errorOffset = 1; errorOffset < 4; ++errorOffset) {
                                ResponseBuffers.nameBuffers[errorOffset].setLength(0);
                            }
                            
                            ResponseBuffers.showMessage = true;
                            setProgress(34, -1, 20);
                        } else {
                            ResponseBuffers.showMessage = true;
                            setProgress(34, -1, 23);
                        }
                    } else {
                        // Example: operatorType 2 gives frame 71, 1 gives 46, 3 gives 75, each
                        // with parameter 20 after switching to the guest name.
                        errorOffset = 71;
                        if (operatorType != 1) {
                            if (operatorType == 3) {
                                errorOffset = 75;
                            }
                        } else {
                            errorOffset = 46;
                        }
                        
                        setGuestUser();
                        setProgress(34, errorOffset, 20);
                    }
                }
                break;
            }
            // Score submission: first flushes scores cached by earlier failed submits, then sends
            // the current one; any score not accepted is kept in record 12 for a later try.
            case 29: {
                boolean success = true;
                String chapterKey = this.stringParam;
                int cacheIndex = 0;
                
                if (chapterKey != null) {
                    // The key must end in a digit 0..6; "CHAPTER3" gives slot 3, and a null key
                    // uses slot 0.
                    cacheIndex = Integer.parseInt(chapterKey.substring(chapterKey.length() - 1));
                }

                {
                    try {
                        MahjongCanvas.loadRecord(12);
                        
                        for (int i = 0; i < 7; i++) {
                            // A cached value of 0 or less marks an empty slot.
                            if (MahjongCanvas.cachedScores[i] > 0) {
                                // Each pending upload extends the screen's timeout by 20 seconds.
                                ChapterSelectScreen.loadTimeout += 20000;
                                ResponseBuffers.messageBuffer.setLength(0);
                                if (cancelled != false) {
                                    success = false;
                                    break;
                                }
                                
                                int result;
                                // Slot 0 is submitted with a null board name, slots 1..6 as
                                // "CHAPTER" plus the slot number.
                                if (i != 0) {
                                    StringBuffer chapterName = new StringBuffer();
                                    chapterName.append("CHAPTER");
                                    chapterName.append(i);
                                    
                                    result = CommunityClient.submitScore(MahjongCanvas.cachedScores[i], chapterName.toString(), null, ResponseBuffers.messageBuffer);
                                } else {
                                    result = CommunityClient.submitScore(MahjongCanvas.cachedScores[i], null, null , ResponseBuffers.messageBuffer);
                                }
                                
                                if (cancelled != false) {
                                    success = false;
                                    break;
                                }
                    
                                // An accepted score empties its slot; a rejected one stays cached
                                // and the loop continues with the next slot.
                                if (result >= 0) {
                                    MahjongCanvas.cachedScores[i] = 0;
                                } else {
                                    success = false;
                                }
                            }
                        }
                        
                    } catch (Exception exception) {
                        success = false;
                    }
                    
                    // If the flush did not fully succeed, the new score is cached in its own slot,
                    // replacing any value there, and is not sent now.
                    if (!success) {
                        MahjongCanvas.cachedScores[cacheIndex] = this.intParam;
                    }
                    
                    // The cache is saved and the array released whether or not the flush
                    // succeeded.
                    if (MahjongCanvas.saveRecord((byte)12) != 0) {
                        MahjongCanvas.saveFailed = true;
                    }
                    MahjongCanvas.cachedScores = null;
                }
                
                if (success) {
                    int score = this.intParam;
                    int result = -1;
                    String pendingKey = this.stringParam;
                    ResponseBuffers.messageBuffer.setLength(0);
                    
                    if (cancelled == false) {
                        // A cancel during the call turns any reply into a failure, so the score is
                        // cached rather than lost.
                        result = CommunityClient.submitScore(score, pendingKey, null, ResponseBuffers.messageBuffer);
                        if (cancelled != false) {
                            result = -1;
                        }
                    }
                    
                    // Failure reloads record 12 because cachedScores was set to null above.
                    if (result < 0) {
                        int index = 0;
                        if (pendingKey != null) {
                            index = Integer.parseInt(pendingKey.substring(pendingKey.length() - 1));
                        }

                        MahjongCanvas.loadRecord(12);
                        MahjongCanvas.cachedScores[index] = score;
                        
                        if (MahjongCanvas.saveRecord((byte)12) != 0) {
                            MahjongCanvas.saveFailed = true;
                        }
                        
                        MahjongCanvas.cachedScores = null;
                        setProgress(34, 56, -1);
                    } else {
                        ResponseBuffers.showMessage = true;
                        // Success shows the server message and moves to frame -2.
                        setProgress(34, -2, -1);
                    }
                } else {
                    // The flush failed, so the score was already cached above.
                    setProgress(34, 56, -1);
                }
                
                break;
            }
            // Leaderboard fetch: the first request (first argument 0) fills topPages, the second
            // (-1) fills playerPages, both for the slot named by the key's last digit.
            case 30: {
                boolean failed = false;
                String boardKey = this.stringParam;
                
                if (cancelled == false) {
                    DataInputStream input = CommunityClient.requestBoard(0, 5, boardKey);
                    if (cancelled == false) {
                        int slotIndex = 0;
                        if (boardKey != null) {
                            // The key must end in a digit 0..6, and readAppProperties must have
                            // built that slot's pages.
                            slotIndex = Integer.parseInt(boardKey.substring(boardKey.length() - 1));
                        }

                        if (input != null) {
                            try {
                                topPages[slotIndex].readFrom(input);
                            } catch (Exception exception) {
                                failed = true;
                            } finally {
                                // The stream is closed whether readFrom succeeds or throws.
                                CommunityClient.closeAll(input, null, null);
                            }
                        } else {
                            failed = true;
                        }
                        
                        if (cancelled == false) {
                            input = CommunityClient.requestBoard(-1, 5, boardKey);
                            if (cancelled == false) {
                                if (input != null) {
                                    try {
                                        playerPages[slotIndex].readFrom(input);
                                    } catch (Exception exception) {
                                        failed = true;
                                    } finally {
                                        CommunityClient.closeAll(input, null, null);
                                    }
                                } else {
                                    failed = true;
                                }
                                
                                if (cancelled == false) {
                                    // Only when both pages loaded is the slot selected and marked
                                    // unlocked before going to frame 14; any failure goes to frame
                                    // 88.
                                    if (failed == false) {
                                        ChapterSelectScreen.chapterIndex = slotIndex;
                                        ChapterSelectScreen.chapterUnlocked[slotIndex] = true;
                                        setProgress(24, 14, 1);
                                    } else {
                                        setProgress(34, 88, 1);
                                    }
                                }
                            } else {
                                // On cancel the just-opened stream is closed without being read.
                                CommunityClient.closeAll(input, null, null);
                            }
                        }
                    } else {
                        CommunityClient.closeAll(input, null, null);
                    }
                }
                
                break;
            }
            // Nickname lookup: a positive result stores the returned name, zero switches to the
            // guest name, and a negative result leaves the name as it was.
            case 31: {
                int result = -1;
                StringBuffer nickname = new StringBuffer();
                
                if (cancelled == false) {
                    result = CommunityClient.requestValue("nickname", nickname);
                    if (cancelled == false) {
                        if (result <= 0) {
                            if (result == 0) {
                                // result is reused as the frame: 69 by default, 45 for operator 1,
                                // 76 for operator 3.
                                result = 69;
                                if (operatorType != 1) {
                                    if (operatorType == 3) {
                                        result = 76;
                                    }
                                } else {
                                    result = 45;
                                }

                                setGuestUser();
                                setProgress(34, result, 20);
                            } else {
                                // A negative result continues to frame 19 like success, without
                                // touching userName.
                                setProgress(24, 19, 1);
                            }
                        } else {
                            setUserName(nickname);
                            nicknameSet = true;
                            setProgress(24, 19, 1);
                        }
                    }
                }

                // Set even when the task was cancelled.
                nameChecked = true;
                break;
            }
        }

        // Reached after every branch, including cancelled ones and unknown task codes.
        ChapterSelectScreen.loading = false;
    }
    
    static {
        // The page arrays start with seven null slots.
        nameChecked = false;
        nicknameSet = false;
        guestMode = false;
        topPages = new LeaderboardPage[7];
        playerPages = new LeaderboardPage[7];
        sharedBuffer = new StringBuffer();
    }
}
