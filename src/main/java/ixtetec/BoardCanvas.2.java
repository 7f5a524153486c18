package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas: key-state tracking, menu and text helpers, screen and state transitions,
// record-store persistence and the main loop.
public final class BoardCanvas
  extends GameCanvas
  implements Runnable
{
  public int screenWidth;
  public int screenHeight;
  private int gameState;
  public char[][] board;
  private int boardLeft;
  private int boardTop;
  private int cellSize;
  private char[] playerName;
  private boolean soundEnabled;
  private short[] levelData;
  private int levelIndex;
  private SpriteSheet smallFont;
  private SpriteSheet largeFont;
  private int score;
  private long startTime;
  private long elapsedTime;
  private Vector effects;
  private Object backgroundImage;
  private Object tileImage;
  public Player[] players;
  public Object activeSound;
  public boolean soundOn;
  public int volume;
  public int musicTrack;
  private Object keyLock;
  private int[] keyFlags;
  private int[] frameKeyFlags;
  public Thread gameThread;
  public boolean recordsLoaded;
  private int frameCount;
  private char[][] bg0;
  private SpriteSheet debugFont;
  private int[] levelNumbers;
  private int undoDepth;
  private boolean running;
  // 0 running, 1 pause requested, 2 paused, 3 resume requested
  private volatile int keyState;
  private Object lockObject;
  private int score2;
  private Vector menuItems;
  private StringBuffer messageBuffer;
  private int hintIndex;
  private boolean inputLocked;
  private int[] lastMove;
  private int buttonWidth;
  private int buttonX;
  private int boardRows;
  private int progressBase;
  private boolean levelComplete;
  private long lastFrameTime;
  private char[] playerName2;
  private boolean audioActive;
  private AudioManager audio;
  private char[] bg1;
  private int timer;
  private SpriteSheet font;
  private int nextState;
  private int animFrame;
  private int language;
  private int[] boardBounds;
  private int menuSelection;
  private int menuTop;
  private int menuCount;
  private int menuScroll;
  public int lastKey;
  public int cropY;
  public int bonus;
  public int bonusLevel;
  public int[] scores;
  public int highScore;
  public int rank;
  public boolean paused;
  public boolean gameOver;
  private int confirmState;
  public Object gameData;

  private static byte[] readRecord(String paramString)
  {
    byte[] arrayOfByte;
    try
    {
      // Opens without creating the store. Record 1 is the only one read, and any failure,
      // including a missing store, returns null.
      RecordStore localRecordStore = RecordStore.openRecordStore(paramString, false);
      try
      {
        arrayOfByte = localRecordStore.getRecord(1);
      }
      finally
      {
        localRecordStore.closeRecordStore();
      }
    }
    catch (Exception localException)
    {
      arrayOfByte = null;
    }
    return arrayOfByte;
  }

  public final void showNotify()
  {
    resumeGame();
  }

  public final void hideNotify()
  {
    pauseGame();
  }

  public final void start()
  {
    startThread();
  }

  public final void pause()
  {
    pauseGame();
  }

  public final void stop()
  {
    stopGame();
  }

  private static boolean isTrialMode()
  {
    return false;
  }

  private static void openUrl(String paramString)
  {
    try
    {
      // If platformRequest throws, destroyApp is skipped and the app keeps running.
      Assets.getInstance().platformRequest(paramString);
      Assets.getInstance().destroyApp(true);
    }
    catch (Exception localException) {}
  }

  private void initKeyArrays()
  {
    keyFlags = new int[23];
    frameKeyFlags = new int[23];
    keyLock = new Object();
  }

  // The 0x8000000 bit queries the live key flags instead of the frame snapshot
  // and marks a held key in the live flags.
  private boolean isKeyHeld(int paramInt)
  {
    int i = (paramInt & 0x8000000) != 0 ? 1 : 0;
    int j = paramInt & 0xf7ffffff;
    int[] localObject = i != 0 ? keyFlags : frameKeyFlags;
    if ((i != 0) && isKeyHeld(j)) {
      return true;
    }
    boolean bool;
    // A key counts only on the first snapshot after its press, with bit 1 set and bit 4 clear. If
    // the index does not match, the index from mapKeyToIndex is tried instead, keeping the live
    // bit.
    if (!(bool = ((localObject[j] & 1) != 0) && ((localObject[j] & 4) == 0)) && ((j = mapKeyToIndex(j)) != -1)) {
      bool = isKeyHeld(j | paramInt & 0x8000000);
    }
    // Setting the release bit on a live hit clears the key two snapshots later, even if no release
    // event arrives.
    if ((i != 0) && bool)
      keyFlags[j] |= 2;

    return bool;
  }

  private static int keyToIndex(int paramInt)
  {
    int localObject = -1;
    if ((paramInt >= 48) && (paramInt <= 57))
    {
      localObject = paramInt - 48;
    }
    else
      switch (paramInt)
      {
      case -7:
        localObject = 22;
        break;
      case -6:
        localObject = 21;
        break;
      case -11:
        localObject = 20;
        break;
      case -8:
        localObject = 19;
        break;
      case -5:
        localObject = 14;
        break;
      case -4:
        localObject = 18;
        break;
      case -3:
        localObject = 17;
        break;
      case -2:
        localObject = 16;
        break;
      case -1:
        localObject = 15;
        break;
      case 42:
        localObject = 10;
        break;
      case 35:
        localObject = 11;
      }
    return localObject;
  }

  public final void keyPressed(int paramInt)
  {
    trackTypedChar(paramInt);
    System.currentTimeMillis();
    setKeyState(paramInt, 1);
  }

  private void setKeyState(int paramInt1, int paramInt2)
  {
    int i = keyToIndex(paramInt1);
    synchronized (keyLock)
    {
      if (i != -1) {
        // A press replaces the flags with 1, dropping old release and seen bits so a repeated
        // press counts again. A release only adds bit 2. Unmapped codes are ignored.
        keyFlags[i] = (paramInt2==1) ? paramInt2 : paramInt2 | keyFlags[i];
      }
      return;
    }
  }

  public final void keyReleased(int paramInt)
  {
    setKeyState(paramInt, 2);
  }

  /**
   * Copies the live flags into the per-frame snapshot, then ages them. Bit 1 is a press, bit 2 a
   * release, and bit 4 means an earlier snapshot already saw the key. A key pressed and released
   * within one frame holds 3, so this snapshot still reports it once. It then becomes 7, and the
   * next snapshot clears it to 0. A key still down keeps bit 4 and is not reported again.
   */
  private void snapshotKeys()
  {
    synchronized (keyLock)
    {
      System.arraycopy(keyFlags, 0, frameKeyFlags, 0, 23);
      for (int i = 0; i < 23; i++)
      {
        if (keyFlags[i] == 7)
          keyFlags[i] = 0;
        else if (keyFlags[i] != 0)
          keyFlags[i] |= 4;
      }
      return;
    }
  }

  private static String getAppVersion()
  {
    String str;
    return ((str = Assets.getInstance().getAppProperty("MIDlet-Version")) != null) ? str : "?.?.?";
  }

  private static String getAppVendor()
  {
    String str;
    return ((str = Assets.getInstance().getAppProperty("MIDlet-Vendor")) != null) ? str : "??";
  }

  private static String getAppName()
  {
    String str;
    return((str = Assets.getInstance().getAppProperty("MIDlet-Name")) != null) ? str : "??";
  }

  private void addMenuItem(String paramString)
  {
    menuItems.addElement(paramString);
    score2 = Math.max(paramString.length(), score2);
  }

  private void trackTypedChar(int paramInt)
  {
    if (paramInt == 35)
     messageBuffer = new StringBuffer();
    if (messageBuffer != null)
    {
      int i;
      // Digits extend the sequence only up to the longest menu item's length. '*' and '#' are
      // always appended, and any other key discards it. Because '#' starts a new sequence, "#2005"
      // selects item 0.
      if (((messageBuffer.length() < score2) && (paramInt >= 48) && (paramInt <= 57)) || (paramInt == 42) || (paramInt == 35))
      {
       messageBuffer.append((char)paramInt);
        if ((i = menuItems.indexOf(messageBuffer.toString())) != -1)
        {
          messageBuffer = null;
          // The match is acted on by the game thread in run, not in this key callback.
          hintIndex = i;
        }
      } else {
        messageBuffer = null;
      }
    }
  }

  public final void paint(Graphics paramGraphics)
  {
    // Drawn under lockObject so it never overlaps updatePhase. Each overlay row is one pixel
    // taller than the font, with black text on a white box, and anchor 20 is TOP | LEFT.
    synchronized (lockObject)
    {
      paintScreen2(paramGraphics);
      if ((bg0[0] != null) || ((bg0[2] != null) && (debugFont != null)))
      {
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        int k = debugFont.getHeight() + 1;
        for (int j = 0; j < 3; j++)
        {
          char[] localObject2;
          if ((localObject2 = bg0[j]) != null)
          {
            int i = debugFont.charsWidth(localObject2, 0, localObject2.length);
            paramGraphics.setColor(16777215);
            paramGraphics.fillRect(0, j * k, i, k);
            paramGraphics.setColor(0);
            debugFont.drawChars(paramGraphics, localObject2, 0, localObject2.length, 0, j * k, 20);
          }
        }
      }
    }
  }

  public final int getTimerLimit()
  {
    // Counts 50 ms per frame, so 200 frames give 10000.
    return frameCount * 50;
  }

  private void replaceUndo(int paramInt)
  {
    int i = levelNumbers[undoDepth];
    levelNumbers[undoDepth] = paramInt;
    changePhase(i, paramInt);
  }

  private void pushUndo(int paramInt)
  {
    // changePhase receives the old top, then the new top.
    int i = levelNumbers[undoDepth];
    undoDepth += 1;
    levelNumbers[undoDepth] = paramInt;
    changePhase(i, paramInt);
  }

  private int popUndo()
  {
    // Expects undoDepth above 0.
    changePhase(levelNumbers[undoDepth], levelNumbers[(undoDepth -= 1)]);
    return levelNumbers[undoDepth];
  }

  private int peekUndo()
  {
    return levelNumbers[undoDepth];
  }

  // Appends an event to the circular queue, growing it by 10 when full.
  private void enqueueEvent(int paramInt)
  {
    levelComplete = false;
    if (buttonX == 0)
    {
      lastMove = new int[10];
      buttonWidth = 0;
      boardRows = 0;
    }
    // The queue holds buttonX events starting at head buttonWidth. boardRows counts every event
    // added since its last reset.
    int i = lastMove.length;
    if (buttonX == i)
    {
      // When full, the events are unrolled into a larger array in queue order with the head at 0.
      // With capacity 10 and head 7, slots 7 to 9 become 0 to 2, slots 0 to 6 become 3 to 9, and
      // the new event goes to slot 10.
      int j = i - buttonWidth;
      int[] localObject = new int[i + 10];
      System.arraycopy(lastMove, buttonWidth, localObject, 0, j);
      System.arraycopy(lastMove, 0, localObject, j, buttonWidth);
      lastMove = localObject;
      buttonWidth = 0;
      i += 10;
    }
    lastMove[((buttonWidth + buttonX) % i)] = paramInt;
    buttonX += 1;
    boardRows += 1;
  }

  // Share of the queued events already processed, in 20.12 fixed point.
  private int averageEventTime()
  {
    // -4096 means no events were added since the last reset.
    if (boardRows == 0) {
      return -4096;
    }
    // With 8 events added and 2 still pending this gives 6/8 = 3072. With progressBase 2048 the
    // result spans 2048 to 4096, here 2048 + 2048 * 0.75 = 3584.
    int i = Assets.fixedDiv(boardRows - buttonX << 12, boardRows << 12);
    if (progressBase == 0) {
      return i;
    }
    if (levelComplete) {
      return progressBase;
    }
    return progressBase + Assets.fixedMul(4096 - progressBase, i);
  }

  public final void run()
  {
    initAnimStack();
    lastFrameTime = System.currentTimeMillis();
    long l1 = System.currentTimeMillis();
    int i = 0;
    while (running)
    {
      // Items 0 and 1 toggle the overlays that paint draws: item 0 the frame counter in row 0,
      // item 1 the two memory rows. "N/A" shows until the first update.
      if (hintIndex != -1)
      {
        if (hintIndex == 0) {
          bg0[0] = (null==bg0[0] ? "N/A".toCharArray() : null);
        }
        else if (hintIndex == 1) {
          bg0[2] = bg0[1] = (bg0[2] == null ? "N/A".toCharArray() : null);
        }
        else {
          dispatchCommand((String)menuItems.elementAt(hintIndex));
        }
        hintIndex = -1;
      }
      snapshotKeys();
      if ((!inputLocked) && (buttonX > 0))
      {
        long l2 = System.currentTimeMillis();
        // Process queued events for at most 100 ms per frame
        do
        {
          // A false result from setupStage ends the loop after this frame. At least one event is
          // handled even when the 100 ms budget is already spent.
          if (!setupStage(lastMove[buttonWidth])) {
            running = false;
          }
          buttonWidth = ((buttonWidth + 1) % lastMove.length);
          if (--buttonX <= 0)
          {
            buttonX = 0;
            // Dropping the drained queue makes enqueueEvent allocate a fresh one.
            lastMove = null;
            break;
          }
        } while (System.currentTimeMillis() - l2 < 100L);
      }
      else
      {
        // boardRows restarts on any frame that handles no events.
        boardRows = 0;
      }
      synchronized (lockObject)
      {
        updatePhase();
      }
      relockCanvas();
      i++;
      frameCount += 1;
      int j;
      synchronized (this)
      {
        // Pause handshake with resumeGame. The loop sets 2 and waits on this same monitor, so a
        // notifyAll issued under the lock cannot be missed. A resume arriving before the wait
        // turns 1 into 3, and the loop then flushes and goes on without waiting.
        if (keyState == 1)
        {
          flush();
          keyState = 2;

          try
          {
            wait();
          }
          catch (Exception localException) {}
        }
        else if (keyState == 3)
        {
          flush();
          keyState = 0;
        }
        j = 1;
      }
      // Wait for the rest of the 50 ms frame
      while (true)
      {
        long l2;
        int k = (int)(50L - ((l2=System.currentTimeMillis()) - lastFrameTime));
        if (j != 0)
        {
          // The first pass always sleeps at least 1 ms, even when the frame overran.
          k = Math.max(1, k);
          j = 0;
        }
        if (k <= 0)
        {
          // The next frame is timed from here. Once a second, i is shown as the frame count for
          // the past second, about 20 when frames keep to 50 ms; the memory rows refresh every
          // frame.
          lastFrameTime = l2;
          char[][] localObject = bg0;
          if (l2 - l1 > 1000L)
          {
            l1 = l2;
            if (localObject[0] != null) {
              localObject[0] = Integer.toString(i).toCharArray();
            }
            i = 0;
          }
          if (localObject[2] != null)
          {
            localObject[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
            localObject[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
          }
          break;
        }
        try
        {
          Thread.sleep(k);
        }
        catch (Exception localException1) {}
      }
    }
    // Each save is skipped if records were never loaded.
    saveProgress(-1);
    saveSettings(-1);
    Assets.getInstance().notifyDestroyed();
  }

  private synchronized void startThread()
  {
    // Only the first call starts the thread; later calls resume it.
    if ((gameThread == null) && (running))
    {
      keyState = 0;
      gameThread = new Thread(this);
      gameThread.start();
    } else {
      resumeGame();
    }
  }

  private synchronized void resumeGame()
  {
    // A pause the loop has not yet taken is cancelled by 3. States 0 and 2 become 0 and wake a
    // waiting loop.
    if (keyState == 1) {
      keyState = 3;
    } else if (keyState != 3) {
      keyState = 0;
      notifyAll();
    }
  }

  private synchronized void pauseGame()
  {
    // Players stop even when already paused. The state moves to 1 only while running and not yet
    // paused.
    stopPlayers();
    if ((running) && (keyState != 2)) {
      keyState = 1;
    }
  }

  private void stopGame()
  {
    // Clearing running before resuming lets a loop blocked in wait() wake and leave. Joining from
    // the game thread itself would never return.
    running = false;
    resumeGame();
    if (Thread.currentThread() != gameThread)
    {
      try
      {
        gameThread.join();
      }
      catch (Exception localException) {}
    }
  }

  private boolean saveProgress(int paramInt)
  {
    boolean bool = false;
    // Only values up to 4 write, and every call here passes -1. Nothing is saved until a load has
    // been attempted, so stored data is not replaced before it has been read.
    if (paramInt <= 4)
    {
      if (!recordsLoaded)
        return false;
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      try
      {
        try
        {
          saveState(localDataOutputStream);
          localDataOutputStream.flush();
          bool = saveRecordStore(localByteArrayOutputStream.toByteArray(), "a");
        }
        finally
        {
          localDataOutputStream.close();
        }
      }
      catch (Exception localException1) {}
    }
    return bool;
  }

  private boolean saveSettings(int paramInt)
  {
    boolean bool = false;
    if (paramInt <= 4)
    {
      if (!recordsLoaded)
        return false;
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      try
      {
        try
        {
          saveOptions(localDataOutputStream);
          localDataOutputStream.flush();
          bool = saveRecordStore(localByteArrayOutputStream.toByteArray(), "b");
        }
        finally
        {
          localDataOutputStream.close();
        }
      }
      catch (Exception localException1) {}
    }
    return bool;
  }

  private void loadProgress()
  {
    byte[] arrayOfByte;
    if ((arrayOfByte = readRecord("a")) != null)
    {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      try
      {
        try
        {
          loadState(localDataInputStream);
        }
        finally
        {
          localDataInputStream.close();
        }
      }
      catch (Exception localException1) {}
    }
    // Set even when the record is missing or fails midway, which enables saving. A partial load
    // keeps whatever was read before the failure.
    recordsLoaded = true;
  }

  private void loadSettings()
  {
    byte[] arrayOfByte;
    if ((arrayOfByte = readRecord("b")) != null)
    {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      try
      {
        try
        {
          loadOptions(localDataInputStream);
        }
        finally
        {
          localDataInputStream.close();
        }
      }
      catch (Exception localException1) {}
    }
    recordsLoaded = true;
  }

  // Replaces "$n" with the n-th argument, then splits the text into lines that fit the width.
  private static char[][] wrapLines(SpriteSheet paramSpriteSheet, char[] paramArrayOfChar, int paramInt, char[][] paramArrayOfChar1)
  {
    // Substitution runs only when arguments are given: "$n" with a single digit below the argument
    // count becomes argument n, so "Score $0" with {"120"} gives "Score 120".
    if ((paramArrayOfChar1 != null) && (paramArrayOfChar1.length > 0))
    {
      int k = paramArrayOfChar.length;
      boolean bool = false;
      StringBuffer localStringBuffer2 = new StringBuffer();
      int m = 0;
      for (int n = 0; n < k; n++)
      {
        char c;
        if ((c = paramArrayOfChar[n]) == '$')
        {
          bool = true;
        }
        else if ((bool) && (c >= '0') && (c <= '9') && (c - '0' < paramArrayOfChar1.length))
        {
          // n - 1 - m leaves out the '$' itself.
          localStringBuffer2.append(paramArrayOfChar, m, n - 1 - m);
          char[] localObject1 = paramArrayOfChar1[(c - '0')];
          localStringBuffer2.append(localObject1, 0, localObject1.length);
          m = n + 1;
          bool = false;
        }
      }
      localStringBuffer2.append(paramArrayOfChar, m, k - m);
      char[] localObject1 = new char[localStringBuffer2.length()];
      localStringBuffer2.getChars(0, localStringBuffer2.length(), localObject1, 0);
      paramArrayOfChar = localObject1;
    }
    int k = paramArrayOfChar.length;
    Vector localVector = new Vector(10);
    // Empty text yields one empty line.
    if (paramArrayOfChar.length == 0)
    {
      localVector.addElement(paramArrayOfChar);
    }
    else
    {
      StringBuffer localStringBuffer = new StringBuffer();
      int m = 0;
      int n = -1;
      for (int i1 = 0; i1 < k; i1++)
      {
        char c;
        boolean bool;
        // Newlines end a line and are not copied into it.
        if (!(bool = (c = paramArrayOfChar[i1]) == '\n')) {
          localStringBuffer.append(c);
        }
        // A line is measured at each space, newline and the last character, and must stay narrower
        // than paramInt. On overflow the text from the last fitting space is dropped and scanning
        // restarts after that space. A word with no earlier space is cut mid-word.
        if ((c == ' ') || (i1 == k - 1) || (c == '\n'))
        {
          if (paramSpriteSheet.charsWidth(paramArrayOfChar, m, i1 + 1 - m) >= paramInt)
          {
            if (n != -1)
            {
              localStringBuffer.delete(n - m, i1 - m + 1);
              i1 = n;
            }
            else
            {
              for (int i2 = 0; i2 < i1 - m; i2++) {
                if (paramSpriteSheet.charsWidth(paramArrayOfChar, m, i2) >= paramInt)
                {
                  localStringBuffer.delete(i2, i1 - m + 1);
                  i1 = m + i2 - 1;
                }
              }
            }
            bool = true;
          }
          else if ((i1 != k - 1) && (c != '\n')) {
            n = i1;
          } else {
            bool = true;
          }
        }
        if (bool)
        {
          char[] localObject2 = new char[localStringBuffer.length()];
          localStringBuffer.getChars(0, localObject2.length, localObject2, 0);
          localStringBuffer = new StringBuffer();
          localVector.addElement(localObject2);
          n = -1;
          m = i1 + 1;
        }
      }
    }
    char[][] arrayOfChar = new char[localVector.size()][];
    for (int j = 0; j < localVector.size(); j++) {
      arrayOfChar[j] = (char[])localVector.elementAt(j);
    }
    return arrayOfChar;
  }

  private void ensureAudio()
  {
    if (audio == null) {
      audio = new AudioManager(Assets.getInstance());
    }
    audioActive = true;
  }

  private void resetAudio()
  {
    audio.close();
    audio = new AudioManager(Assets.getInstance());
  }

  // Returns the player name, cut to 12 characters ending in "..." when shortened.
  private char[] getTitleText(boolean paramBoolean)
  {
    if (playerName2 == null) {
      playerName2 = "".toCharArray();
    }
    char[] localObject = playerName2;
    if ((paramBoolean) && (playerName2.length > 12))
    {
      localObject = new char[12];
      System.arraycopy(playerName2, 0, localObject, 0, 12);
      System.arraycopy("...".toCharArray(), 0, localObject, 9, 3);
    }
    return localObject;
  }

  public final void setFont(SpriteSheet paramSpriteSheet)
  {
    font = paramSpriteSheet;
    setScreen(confirmState);
  }

  public final void showMainMenu()
  {
    setScreen(39);
  }

  private void changeScreen(int paramInt)
  {
    // Only one request is outstanding. While one is pending, the newest target replaces any
    // earlier one in animFrame, and showMessage issues it next instead of showing its message.
    if (nextState != -1)
    {
      animFrame = paramInt;
      audio.request(nextState, this);
    }
    else
    {
      nextState = paramInt;
      audio.request(paramInt, this);
    }
  }

  public final void showMessage(String paramString)
  {
    if (animFrame != -1)
    {
      nextState = animFrame;
      animFrame = -1;
      audio.request(nextState, this);
    }
    else
    {
      nextState = -1;
      bg1 = null;
      if (paramString != null) {
        bg1 = paramString.toCharArray();
      } else {
        bg1 = null;
      }
      setScreen(58);
    }
  }

  public final void showHelp()
  {
    setScreen(57);
  }

  public final void showTitle(String paramString)
  {
    playerName2 = paramString.toCharArray();
    saveSettings(-1);
    saveProgress(-1);
    setScreen(29);
  }

  public final void handleAction(int paramInt)
  {
    if (paramInt == -40) {
      setScreen(30);
      return;
    }
    setScreen(34);
    audioActive = true;
  }

  public final void showOptions()
  {
    setScreen(37);
  }

  public final void showScores()
  {
    setScreen(38);
  }

  public final void showAbout()
  {
    setScreen(42);
  }

  public final void showQuit()
  {
    setScreen(43);
  }

  public final void showLicense()
  {
    playerName2 = playerName;
    saveSettings(-1);
    saveProgress(-1);
    setScreen(35);
    audioActive = false;
  }

  public final void setMenuLevel(int paramInt)
  {
    timer = paramInt;
    setScreen(33);
  }

  private boolean isOperatorCommunity()
  {
    return (Assets.getInstance().getAppProperty("OPERATORCOMMUNITY") != null) && (!isUnityDemo());
  }

  private static boolean isUnityDemo()
  {
    return Assets.getInstance().getAppProperty("UNITYDEMOMODE") != null;
  }

  private static String getOperatorCommunityName()
  {
    return Assets.getInstance().getAppProperty("OPERATORCOMMUNITY");
  }

  private void initGame()
  {
    // Ten slots allow nine pushes above the base entry 0.
    levelNumbers = new int[10];
    undoDepth = 0;
    keyState = 0;
    lockObject = new Object();
    score2 = 0;
    menuItems = new Vector();
    hintIndex = -1;
    inputLocked = false;
    bg0 = new char[3][];
    initKeyArrays();
    // score2 ends as 5, the longest item's length, which caps typed sequences.
    addMenuItem("#2005");
    addMenuItem("#2006");
    running = true;
  }

  private void initWithArgs(Object paramObject1, Object paramObject2)
  {
    initGame();
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5)
  {
    this(null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6, Object paramObject7)
  {
    this(null, null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6, Object paramObject7, Object paramObject8, Object paramObject9)
  {
    this(null, null, null, null, null, null, null);
  }

  private BoardCanvas(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5,
      Object paramObject6, Object paramObject7, Object paramObject8, Object paramObject9, Object paramObject10,
      Object paramObject11)
  {
    this(null, null, null, null, null, null, null, null, null);
    // The arguments are ignored; initWithArgs only calls initGame.
    initWithArgs(this, paramObject3);
  }

  private char[][] loadStrings(int paramInt)
  {
    // Each resource path in the list is 9 characters long
    String str = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8";
    // Language -1 falls back to the first path; other values must be 0 to 4. Language 2 starts at
    // offset 18.
    int j = language == -1 ? 0 : language;
    int i = j * 9;
    str = str.substring(i, i + 9);
    return readStringTable(str, paramInt);
  }

  private char[] stringAt(int paramInt1, char[][] paramArrayOfChar, int paramInt2)
  {
    char[] localX;
    // Absolute string numbers are made relative to the start of section paramInt2 in boardBounds,
    // which holds the table read last. Empty strings become the "!MTF!" marker.
    if ((localX = paramArrayOfChar[(paramInt1 - boardBounds[(paramInt2 * 2)])]).length == 0) {
      localX = "!MTF!".toCharArray();
    }
    return localX;
  }

  // The table starts with a count of (start, end) index pairs, followed by the strings;
  // only the strings of the requested section are kept.
  private char[][] readStringTable(String paramString, int paramInt)
  {
    char[][] localObject1 = null;
    try
    {
      DataInputStream tmp = Assets.openStream(paramString);
      try
      {
        boardBounds = new int[tmp.readShort() * 2];
        for (int j = 0; j < boardBounds.length; j++) {
          boardBounds[j] = tmp.readInt();
        }
        int k = boardBounds[(paramInt * 2)];
        int m = boardBounds[(paramInt * 2 + 1)];
        // Holds strings k to m - 1 only. Slots not reached before a read failure stay null, and a
        // failure before this point returns null.
        localObject1 = new char[m - k][];

        int i2 = 0;
        int i3 = 0;
        String str;
        // The loop ends when reading past the end of the stream throws
        while ((str = tmp.readUTF()) != null)
        {
          if ((i3 >= k) && (i3 < m))
          {
            localObject1[i2] = str.toCharArray();
            i2++;
          }
          i3++;
        }
      }
      finally
      {
        tmp.close();
      }
    }
    catch (Exception localException) {}
    return localObject1;
  }
}
