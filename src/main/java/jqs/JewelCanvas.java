package jqs;

import com.iplay.jewelquestsolitaire.Assets;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Canvas whose phase is the top of an undo stack read through peekUndo(). Update, paint, menu
 * building, key mapping and command routing all switch on that phase. Phase timers assume each
 * update step is 50 ms.
 */
public final class JewelCanvas
    extends GameCanvas
    implements Runnable
{

    public int screenWidth;

    public int screenHeight;

    private int maxInputLength;

    public char textLines[][];

    public char textChars[];

    private int textLength;

    private short shortValues[];

    private int position;

    private SpriteSheet currentScreen;

    private int currentState;

    private long lastTime;

    private Vector entries;

    private Object currentIcon;

    private Object bottomLabel;

    public Player players[];

    public Object currentPlayer;

    public boolean enabled;

    public int option;

    public int selection;

    private Object pendingObject;

    private int values[];

    private int offsets[];

    public boolean ready;

    private int index;

    private char lines[][];

    private SpriteSheet overlay;

    private int positions[];

    private int count;

    private boolean visible;

    private int total;

    private int lastSelection;

    private int itemPadding;

    private int animFrame;

    private int bounds[];

    private int delay;

    private int elapsed;

    private int step;

    private int targetIndex;

    private int frame;

    private int offsetX;

    private int offsetY;

    private int rowCount;

    private Animation animation;

    private int columnCount;

    private int cellWidth;

    private int cellHeight;

    private int cells[];

    private boolean dirty3;

    private int cursorPos;

    public int areaX;

    public int areaY;

    public int areaWidth;

    public int areaHeight;

    private Object savedWildcard;

    private Object savedTarget;

    private boolean finished;

    public int results[];

    public int resultCount;

    public boolean paused;

    private boolean skipNextTick;

    private Animation animator2;

    private int lineKeys[];

    private char lineTexts[][];

    private char altStrings2[][];

    private char buttonLabels[][];

    private SpriteSheet smallFont2;

    private SpriteSheet font2;

    private SpriteSheet activePanel;

    private Image splashImage2;

    private SpriteSheet boardSprite;

    private SpriteSheet buttonPanel;

    private SpriteSheet headerSprites;

    private Animation layout;

    private int titleTimer;

    public Object primaryLabel;

    public Object cmdBack;

    public Object menuLabel;

    public Object activeTarget;

    public Object backButton;

    public Object secondaryLabel;

    public Object optionsLabel;

    public Object helpLabel;

    public Object colors;

    public Object pauseLabel;

    public Object quitLabel;

    public Object cancelLabel;

    private char levelNames[];

    private boolean savedFlags[];

    private int marginX;

    private int marginY;

    private int buttonWidth3;

    private int buttonHeight;

    private int buttonGap;

    private int phaseTimer;

    private Random random2;

    private int randomLetter;

    private SpriteSheet borderSprites;

    private Animation ambientAnim;

    private SpriteSheet iconSprites;

    private int returnState;

    /**
     * All ten arguments are ignored. Construction always goes through the eight-argument
     * constructor with nulls.
     */
    public JewelCanvas(Object obj, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8, Object obj9)
    {
        this(null, null, null, null, null, null, null, null);
    }

    /**
     * Runs one loading step, keyed by the event id queued in changePhase. Only stages 2, 4, 5, 6,
     * 7, 9, 10, 11 and 14 can return false, through their handlers. Every other stage returns
     * true.
     */
    private boolean setupStage(int i)
    {
        boolean flag = true;
        switch (i)
        {
        case 2: // '\002'
        case 4: // '\004'
            flag = handleLoadStep(i);
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 10: // '\n'
            flag = prepareScreen(i);
            break;

        case 0: // '\0'
            // Stage 15 and every stringAt(…, buttonLabels) call read this table. That is why
            // changePhase queues stage 0 before stage 15.
            buttonLabels = stringsAt(0);
            break;

        case 1: // '\001'
            // Clock-seeded. changePhase uses it to pick randomLetter.
            random2 = new Random(System.currentTimeMillis());
            splashImage2 = Assets.loadImage("/iplay.png");
            
            newGameScreen();
            
            levelNames = new char[0];
            setSoundEnabled(false);
            lastSelection = -1;
            itemPadding = -1;
            savedFlags = new boolean[32];
            animFrame = -1;
            initKeys();
            maxInputLength = 8;
            smallFont2 = new SpriteSheet(72, null);
            font2 = new SpriteSheet(74, null);
            activePanel = new SpriteSheet(75, null);
            borderSprites = SpriteSheet.load("/Parchment.uspac", "/Parchment.png,/ParchmentTile.png", null, null, false, false);

            iconSprites = SpriteSheet.load("/Menu_selector.uspac", "/Menu_selector.png", null, null, false, false);
            boardSprite = SpriteSheet.load("/MenuElements.uspac", "/MenuElements.png,/jewelBoardBack.png", null, null, false, false);
            buttonPanel = SpriteSheet.load("/WildCardElements.uspac", "/wildCardElements.png", null, null, false, false);
            headerSprites = SpriteSheet.load("/Story_pictures.uspac", "/Story_pictures.png", null, null, false, false);
            // These offsets index the board sprite's data block, so boardSprite must be loaded on
            // the line above first.
            marginX = SpriteSheet.data[boardSprite.getIndexes()[0] + (50 + 3)];
            marginY = SpriteSheet.data[boardSprite.getIndexes()[0] + (70 + 4)];
            buttonGap = SpriteSheet.data[boardSprite.getIndexes()[2] + (70 + 2)];
            buttonWidth3 = SpriteSheet.data[boardSprite.getIndexes()[0] + (40 + 3)];
            buttonHeight = SpriteSheet.data[boardSprite.getIndexes()[0] + (45 + 4)];
            animator2 = new Animation(SpriteSheet.load("/pageTurn.uspac", "/pageTurn.png", null, null, false, false), 0, true);
            lineTexts = new char[10][];
            lineKeys = new int[10];
            // The default score table is seeded only when it is empty. The ten entries match the
            // capacity of lineTexts and lineKeys.
            if (countLines() == 0)
            {
                insertSorted("AAA".toCharArray(), 100000);
                insertSorted("BBB".toCharArray(), 90000);
                insertSorted("CCCC".toCharArray(), 80000);
                insertSorted("DDD".toCharArray(), 70000);
                insertSorted("EEEE".toCharArray(), 60000);
                insertSorted("FFF".toCharArray(), 40000);
                insertSorted("GGG".toCharArray(), 20000);
                insertSorted("HHHH".toCharArray(), 10000);
                insertSorted("III".toCharArray(), 5000);
                insertSorted("JJJJ".toCharArray(), 1000);
            }
            break;

        case 3: // '\003'
            // The argument is the player count, 22 entries / 2 = 11. The list must stay identical
            // to the one in loadSounds, which uses i / 2 as the player index.
            initPlayers((new String[] { 
                    "/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.amr", "audio/amr", "/losthand.amr", "audio/amr", "/mismatch.amr", "audio/amr", 
                    "/moveback.amr", "audio/amr", "/deal.amr", "audio/amr", "/gemclick.amr", "audio/amr", "/match2.amr", "audio/amr", "/gemland.amr", "audio/amr", 
                    "/click_together.amr", "audio/amr"
                }).length / 2);
            loadSounds();
            break;

        case 12: // '\f'
        	loadProgress();
            break;

        case 13: // '\r'
        	loadSettings();
            break;

        case 15: // '\017'
            // Several labels share string index 49 or 50, so they show the same text.
            primaryLabel = stringAt(49, buttonLabels, 0);
            cmdBack = stringAt(52, buttonLabels, 0);
            menuLabel = stringAt(49, buttonLabels, 0);
            activeTarget = stringAt(49, buttonLabels, 0);
            backButton = stringAt(50, buttonLabels, 0);
            this.secondaryLabel = stringAt(50, buttonLabels, 0);
            optionsLabel = stringAt(53, buttonLabels, 0);
            helpLabel = stringAt(51, buttonLabels, 0);
            colors = stringAt(49, buttonLabels, 0);
            pauseLabel = stringAt(54, buttonLabels, 0);
            quitLabel = stringAt(55, buttonLabels, 0);
            cancelLabel = stringAt(50, buttonLabels, 0);
            break;

        case 16: // '\020'
            // Stage 16 is queued first in the loading sequence, so assets are reset before
            // anything else loads.
            resetAssets();
            overlay = new SpriteSheet(72, null);
            break;

        case 14: // '\016'
        case 9: // '\t'
        case 11: // '\013'
        case 5: // '\005'
            flag = handleState(i);
            break;

        case 8: // '\b'
        {
            ensureAudio();
        }
        break;
        }
        return flag;
    }

    /**
     * Advances the current phase by one 50 ms step. Waiting phases move on once averageEventTime()
     * reports -4096: 2, 4, 16 and 17 go to 5, 10 to 9, 11 to 8, 15 to 12 and 14 to 13. Phase 0
     * only builds the title animation and moves to 2.
     */
    private void updatePhase()
    {
        int i;
        i = peekUndo();
        switch (i)
        {
        case 0: // '\0'
        {
            SpriteSheet.init(7635);
            layout = new Animation(SpriteSheet.load("/TitleAnim.uspac", "/TitleAnim.png,/title.png", null, null, false, false), 0, true);
            replaceUndo(2);
        }
        break;

        case 5: // '\005'

        case 6: // '\006'

        case 7: // '\007'

        case 9: // '\t'

        case 13: // '\r'

        case 18: // '\022'
        {
            updateScreen(50);
            if (i == 13 || i == 9)
            {
                handleInput(50);
            }
        }
        break;

        case 2: // '\002'
        case 4: // '\004'
        case 16: // '\020'
        {
            if (averageEventTime() == -4096)
            {
                replaceUndo(5);
            }
        }
        break;

        case 3: // '\003'
        {
            // Phase 3 also holds for more than 2000 ms, i.e. 41 steps of 50, even if loading
            // finished earlier.
            phaseTimer += 50;
            if (averageEventTime() == -4096 && phaseTimer > 2000)
            {
                replaceUndo(5);
            }
        }
        break;

        case 8: // '\b'
        case 12: // '\f'
            updateGame(50);
            break;

        case 10: // '\n'
        {
            if (averageEventTime() == -4096)
            {
                replaceUndo(9);
            }
        }
        break;

        case 11: // '\013'
        {
            if (averageEventTime() == -4096)
            {
                replaceUndo(8);
            }
        }
        break;

        case 15: // '\017'
        {
            if (averageEventTime() == -4096)
            {
                replaceUndo(12);
            }
        }
        break;

        case 14: // '\016'
        {
            if (averageEventTime() == -4096)
            {
                replaceUndo(13);
            }
        }
        break;

        case 17: // '\021'
        {
            if (averageEventTime() == -4096)
            {
                replaceUndo(5);
            }
        }
        break;

        default:
            break;
        }
        switch (i)
        {
        case 5: // '\005'

        case 7: // '\007'

        case 9: // '\t'

        case 13: // '\r'
        {
            ambientAnim.update();
        }
        break;

        default:
            break;
        }
        switch (i)
        {
        case 5: // '\005'

        case 7: // '\007'
        {
            layout.update();
            // Once the title animation ends, it holds for more than 3000 ms (61 steps) and then
            // restarts from frame 0.
            if (layout.finished)
            {
                titleTimer += 50;
                if (titleTimer > 3000)
                {
                    layout.start(0, 0, 0, true);
                    titleTimer = 0;
                }
            }
        }
        break;

        default:
            return;
        }
    }

    /**
     * Phase 0 paints nothing. Loading phases paint a backdrop, then a progress bar until loading
     * reports -4096. Phase 2 shows the title and phase 3 the splash image, both on a white fill.
     * The other loading phases show parchment plus a header picture.
     */
    private void paintScreen2(Graphics graphics)
    {
        int i;
        i = peekUndo();
        switch (i)
        {
        case 0: // '\0'
            return;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 10: // '\n'
        case 11: // '\013'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        {
            if (i != 3 && i != 2 && boardSprite != null)
            {
                drawBackground2(graphics);
                // Header entries are 7 values wide, with width at +2 and height at +3.
                // randomLetter is 0..3, so only the first four pictures appear.
                short pictureWidth = SpriteSheet.data[headerSprites.getIndexes()[2] + randomLetter * 7 + 2];
                short pictureHeight = SpriteSheet.data[headerSprites.getIndexes()[2] + randomLetter * 7 + 3];
                headerSprites.draw(graphics, randomLetter, randomLetter, screenWidth / 2 - pictureWidth / 2, screenHeight / 2 - pictureHeight / 2);
            } else
            if (i == 2)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                short titleHeight = SpriteSheet.data[layout.sheet.getIndexes()[2] + 0 + 3];
                drawStoryTitle(graphics, screenHeight / 2 - titleHeight / 2);
            } else
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage2, screenWidth / 2 - splashImage2.getWidth() / 2, screenHeight / 2 - splashImage2.getHeight() / 2, 20);
            }
            int progress;
            // loading bar, shown until loading reports -4096
            if ((progress = averageEventTime()) != -4096)
            {
                int heightUnit;
                // Sizes are percentages of the screen, computed in thousandths. For 240x320:
                // heightUnit 3200, barY 272 (85%), barX 36 (15%), barWidth 168 (70%), barHeight 12
                // (4%).
                int barY = (heightUnit = screenHeight * 1000 / 100) * 85 / 1000;
                if (i != 2)
                {
                    // Phases 11 and 15 show label 9 and the rest label 10. Phase 3 draws with
                    // activePanel but still uses smallFont2's height for placement.
                    char text[] = i != 11 && i != 15 ? stringAt(10, buttonLabels, 0) : stringAt(9, buttonLabels, 0);
                    (i == 3 ? activePanel : smallFont2).drawText(graphics, text, 0, text.length, screenWidth / 2, barY - smallFont2.getHeight(), 3);
                }
                int widthUnit = screenWidth * 1000 / 100;
                int barTop = barY + 1;
                int barX = widthUnit * 15 / 1000;
                int barWidth = widthUnit * 70 / 1000;
                int barHeight = heightUnit * 4 / 1000;
                graphics.setColor(0);
                graphics.drawRect(barX, barTop, barWidth, barHeight);
                // The fill sits 2 px inside the frame and is 3 px narrower and shorter, so a full
                // bar does not cover the outline.
                int fillY = barTop + 2;
                int fillX = barX + 2;
                int fillWidth = barWidth - 3;
                int fillHeight = barHeight - 3;
                graphics.setColor(11206665);
                // The fill width is fillWidth scaled by progress through fixedMul on values
                // shifted by 12 bits.
                graphics.fillRect(fillX, fillY, Assets.fixedMul(fillWidth << 12, progress) >> 12, fillHeight);
            }
            return;
        }

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        case 13: // '\r'
        case 18: // '\022'
            paintTransition(graphics);
            return;

        case 8: // '\b'
        case 12: // '\f'
            paintBoard2(graphics);
            break;

        default:
            break;
        }
    }

    /**
     * j selects the actions to run, and i is compared against the phase ids to choose between
     * branches.
     */
    private void changePhase(int i, int j)
    {
        if (j != 2)
        {
            // Java's % keeps the sign of nextInt(), giving -3..3. Math.abs folds that into 0..3
            // and cannot overflow at these sizes. Phase 2 keeps the previous pick.
            randomLetter = Math.abs(random2.nextInt() % 4);
        }
        switch (j)
        {
        // Loading queue order matters. Stage 16 resets assets first, and stage 0 (labels) comes
        // before stage 15 (label objects). Audio stage 8 is queued only when needsAudio() is true.
        case 2: // '\002'
            enqueueEvent(16);
            enqueueEvent(1);
            enqueueEvent(7);
            enqueueEvent(2);
            enqueueEvent(13);
            enqueueEvent(12);
            enqueueEvent(0);
            enqueueEvent(15);
            enqueueEvent(3);
            if (needsAudio())
            {
                enqueueEvent(8);
            }
            enqueueEvent(4);
            break;

        case 5: // '\005'
            layout.start(0, 0, 0, true);
            titleTimer = 0;
            if (i == 3)
            {
                // From here on splashImage2 is null, so phase 3 must not be painted again, because
                // its paint calls getWidth() on it.
                splashImage2 = null;
                playSound(0, 0);
                setScreen(4);
            } else
            if (i == 6)
            {
                setScreen(5);
            } else
            if (i == 4)
            {
                setScreen(5);
            } else
            if (i == 9)
            {
                stopPlayerById(1);
                setScreen(5);
            } else
            if (i == 13)
            {
                stopPlayerById(1);
                setScreen(5);
            } else
            if (i == 2)
            {
                // animFrame starts at -1 (stage 1), which selects screen 0. Any other value
                // selects screen 1.
                if (animFrame == -1)
                {
                    setScreen(0);
                } else
                {
                    setScreen(1);
                }
            } else
            if (i == 16)
            {
                setScreen(6);
            } else
            if (i == 17)
            {
                setScreen(1);
            } else
            if (i == 18)
            {
                // returnState was stored by checkPhaseEnd when it pushed phase 18.
                setScreen(returnState);
            }
            break;

        case 11: // '\013'
        case 15: // '\017'
            if (i != 7)
            {
                resetScreen();
                popAnimStep();
                if (i == 9 || i == 13 || isUnityDemo() && i == 5)
                {
                    releaseLayout();
                    loadSplashScreen();
                }
                enqueueEvent(9);
                enqueueEvent(14);
                enqueueEvent(5);
                enqueueEvent(11);
            }
            currentIcon = null;
            bottomLabel = null;
            break;

        case 3: // '\003'
            currentIcon = null;
            bottomLabel = null;
            if (i != 18)
            {
                enqueueEvent(6);
                enqueueEvent(10);
            }
            break;

        case 4: // '\004'
        case 10: // '\n'
        case 14: // '\016'
            if (i == 7 || i == 8 || i == 12 || i == 15 || i == 11)
            {
                endLevel();
                freeLevelResources();
            }
            currentIcon = null;
            bottomLabel = null;
            enqueueEvent(4);
            enqueueEvent(6);
            enqueueEvent(10);
            break;

        case 7: // '\007'
            layout.start(0, 0, 0, true);
            titleTimer = 0;
            if (i == 8 || i == 12 || i == 11 || i == 15)
            {
                if (i == 12 || i == 8)
                {
                    // Leaving game phases 8 or 12 for phase 7 saves the icon and label. Returning
                    // to 8 or 12 restores them below.
                    savedWildcard = currentIcon;
                    savedTarget = bottomLabel;
                    finished = true;
                    dirty3 = false;
                    stopActivePlayer();
                }
                setScreen(44);
            }
            break;

        case 8: // '\b'

        case 12: // '\f'
            if (i == 11 || i == 15)
            {
                restartLevel();
                stopPlayerById(1);
            } else
            if (i == 7)
            {
                stopPlayerById(0);
                resetSpecialTask();
            }
            // If nothing was saved before, both fields become null.
            currentIcon = savedWildcard;
            bottomLabel = savedTarget;
            break;

        case 9: // '\t'

        case 13: // '\r'
            stopPlayerById(0);
            playSound(1, 0);
            advanceState(j, i);
            break;

        case 6: // '\006'
            setScreen(10);
            break;

        case 16: // '\020'

        case 17: // '\021'
            enqueueEvent(0);
            enqueueEvent(4);
            enqueueEvent(6);
            break;

        case 18: // '\022'
            setScreen(2);
            break;

        default:
            break;
        }
    }

    /**
     * Builds the menu for the current phase. k is the item count taken before building. Unlisted
     * phases give null, which is still passed to layoutPanel.
     */
    private SpriteSheet loadSprite(int i)
    {
        SpriteSheet spritesheet;
        int j;
        SpriteSheet spritesheet1;
        j = peekUndo();
        spritesheet1 = null;
        int k = currentScreen.getCount();
        switch (j)
        {
        case 2: // '\002'
        case 10: // '\n'
        case 14: // '\016'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            spritesheet = buildMainMenu(i);
            break;

        case 9: // '\t'
        case 13: // '\r'
            spritesheet = buildPauseMenu(i);
            break;

        case 7: // '\007'
        case 11: // '\013'
        case 15: // '\017'
            spritesheet = buildPanel(i);
            break;

        case 18: // '\022'
            createScreen(2, -3, stringAt(16, buttonLabels, 0), -3, -3, null, null);
            addScreenItem(2, 0, stringAt(63, altStrings2, 1), (char[][]) null, -1);
            spritesheet = buildScreen();
            break;

        default:
            spritesheet = spritesheet1;
            break;
        }
        layoutPanel(spritesheet, k);
        return spritesheet;
    }

    private void handleSpriteEvent(SpriteSheet spritesheet, int i)
    {
        int j = peekUndo();
        switch (j)
        {
        case 5: // '\005'

        case 6: // '\006'
            handleMenuResult(spritesheet, i);
            break;

        case 7: // '\007'
            handleAction(spritesheet, i);
            break;

        case 9: // '\t'

        case 13: // '\r'
            onAnimationEnd(spritesheet, i);
            break;

        case 18: // '\022'
            popUndo();
            break;
        }
    }

    private void checkRowAnim(int i)
    {
        int j = peekUndo();
        switch (j)
        {
        case 5: // '\005'

        case 6: // '\006'

        case 9: // '\t'

        case 13: // '\r'
            onActionEvent(i);
            break;

        default:
            break;
        }
    }

    private void checkTileAnim(int i)
    {
        int j = peekUndo();
        switch (j)
        {
        case 5: // '\005'

        case 6: // '\006'
            handleKeyEvent(i);
            break;

        default:
            break;
        }
    }

    private void notifySprite(SpriteSheet spritesheet, int i, Object obj)
    {
        int j = peekUndo();
        switch (j)
        {
        case 5: // '\005'

        case 6: // '\006'
            handleCommand2(spritesheet, i, obj);
            break;

        case 9: // '\t'

        case 13: // '\r'
            handleBoardCommand(spritesheet, i, obj);
            break;

        case 7: // '\007'
            handleCommand(i, obj);
            break;

        default:
            break;
        }
    }

    /**
     * In game phases 8, 11, 12 and 15 it only sets skipNextTick. Because && binds tighter than ||,
     * phase 3 always pushes 18, while phase 5 pushes only when currentState is 1, 3 or 4. The
     * current state is kept so phase 18 can return to it.
     */
    private void checkPhaseEnd()
    {
        int i;
        i = peekUndo();
        if (i == 11 || i == 15 || i == 8 || i == 12)
        {
            skipNextTick = true;
        }
        else if (i == 3 || i == 5 && (currentState == 4 || currentState == 3 || currentState == 1))
        {
        	 returnState = currentState;
             pushUndo(18);
        }
    }

    private static void resetAssets()
    {
        Assets.reset();
    }

    private void dispatchCommand(String s)
    {
        int i = peekUndo();
        if (s == "#4283")
        {
            toggleSound();
        } else
        if (s == "#2687")
        {
            onFirePressed();
        } else
        if (s == "#3673")
        {
            onSecondPressed();
        } else
        if (s == "#4343")
        {
            nextAnimFrame();
        } else
        if (s == "#7879")
        {
            showMessage();
        } else
        if (s == "#7867")
        {
            // This command acts only in phase 5. Other phases ignore it.
            if (i == 5)
            {
                initLevelCount();
            }
        }
    }

    /**
     * Returns -1 for keys not listed. In phase 5 it also returns -1 for every key while
     * currentState is 26, 31 or 32.
     */
    private int mapKeyToIndex(int i)
    {
        int j;
        int l;
        j = peekUndo();
        l = -1;
        if (j == 5 && currentState != 26 && currentState != 32 && currentState != 31 || j != 5)
        {
            switch (i)
            {
            default:
                break;

            case 22: // '\026'
                // Key 22 maps to 20 only while the bottom label is the very object held in
                // cmdBack. Otherwise it falls through to -1.
                if (bottomLabel == cmdBack)
                {
                    l = 20;
                }
                else break;
                return l;
                 

            case 16: // '\020'
                l = 8;
                break;

            case 17: // '\021'
                l = 4;
                break;

            case 18: // '\022'
                l = 6;
                break;

            case 15: // '\017'
                l = 2;
                break;

            case 14: // '\016'
                l = 5;
                break;
            }
        }
        return l;
    }

    /**
     * Matches c1 against the first character of labels 1 to 7 to choose a card id. Any other
     * character uses 13. The card is centred on i using the width at entry 378 + 2.
     */
    public final void drawChar(Graphics graphics, char c1, int i, int j)
    {
        int l;
        l = 13;
        if (c1 == stringAt(1, buttonLabels, 0)[0])
        {
            l = 15;
        } else
        if (c1 == stringAt(2, buttonLabels, 0)[0])
        {
            l = 19;
        } else
        if (c1 == stringAt(3, buttonLabels, 0)[0])
        {
            l = 21;
        } else
        if (c1 == stringAt(4, buttonLabels, 0)[0])
        {
            l = 22;
        } else
        if (c1 == stringAt(5, buttonLabels, 0)[0])
        {
            l = 20;
        } else
        if (c1 == stringAt(6, buttonLabels, 0)[0])
        {
            l = 18;
        } else
        if (c1 == stringAt(7, buttonLabels, 0)[0])
        {
            l = 14;
        }
        short word0 = SpriteSheet.data[buttonPanel.getIndexes()[2] + (378 + 2)];
        buttonPanel.draw(graphics, 54, -1, i - word0 / 2, j);
        drawCard(graphics, i - word0 / 2, j, l, 10, false, false, false, true);
        return;
    }

    public static int defaultValue ()
    {
        return 0;
    }
    
    private void loadSounds()
    {
        String s[] = {
            "/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.amr", "audio/amr", "/losthand.amr", "audio/amr", "/mismatch.amr", "audio/amr", "/moveback.amr", "audio/amr", "/deal.amr", "audio/amr", "/gemclick.amr", "audio/amr", 
            "/match2.amr", "audio/amr", "/gemland.amr", "audio/amr", "/click_together.amr", "audio/amr"
        };
        // Entries are path/type pairs, so i / 2 is the player index. Players that already exist
        // are skipped, so running stage 3 again does not reload them.
        for (int i = 0; i < s.length; i += 2)
        {
            if (s[i] != "" && !hasPlayer(i / 2))
            {
                loadPlayerFromResource(s[i], s[i + 1], i / 2);
            }
        }

    }

    /**
     * Draws the left and right button labels along the bottom edge. A null side draws neither its
     * button nor its text. Text is centred within a button of width word1 and height word0.
     */
    private void drawTitles(Graphics graphics, char ac[], char ac1[])
    {
        int j = smallFont2.getHeight();
        short word0 = SpriteSheet.data[boardSprite.getIndexes()[2] + (35 + 3)];
        short word1 = SpriteSheet.data[boardSprite.getIndexes()[2] + (35 + 2)];
        int i = (screenHeight - word0 / 2) - j / 2;
        graphics.setColor(0xffffff);
        if (ac != null)
        {
            boardSprite.draw(graphics, 5, 5, 0, screenHeight - word0);
            smallFont2.drawText(graphics, ac, 0, ac.length, word1 / 2 - smallFont2.textWidth(ac, 0, ac.length) / 2, i, 20);
        }
        if (ac1 != null)
        {
            boardSprite.draw(graphics, 5, 5, screenWidth - word1, screenHeight - word0);
            smallFont2.drawText(graphics, ac1, 0, ac1.length, screenWidth - word1 / 2 - smallFont2.textWidth(ac1, 0, ac1.length) / 2, i, 20);
        }
    }

    private void drawBackground2(Graphics graphics)
    {
        graphics.setColor(13419416);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(15978120);
        graphics.fillRect(marginX, marginX, screenWidth - marginX * 2, screenHeight - marginX * 2);
        boardSprite.draw(graphics, 17, 17, 0, 0);
        boardSprite.draw(graphics, 18, 18, screenWidth, screenHeight);
        boardSprite.draw(graphics, 19, 19, screenWidth, 0);
        boardSprite.draw(graphics, 20, 20, 0, screenHeight);
    }

    private int drawStoryTitle(Graphics graphics, int i)
    {
        int j = 0;
        short word0 = SpriteSheet.data[layout.sheet.getIndexes()[2] + (0 + 3)];
        if (layout.finished)
        {
            layout.sheet.draw(graphics, 0, -1, screenWidth / 2, i);
        } else
        {
            layout.sheet.draw(graphics, layout.frame, -1, screenWidth / 2, i);
        }
        return word0;
    }

    /**
     * Text longer than i keeps its first i characters plus label 32. For example, i = 8 and a
     * 10-character name gives 8 characters and the suffix. Text of length i or less is copied
     * unchanged.
     */
    private char[] truncateText(char ac[], int i)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if (ac.length > i)
        {
            stringbuffer.append(ac, 0, i);
            stringbuffer.append(stringAt(32, buttonLabels, 0));
        } else
        {
            stringbuffer.append(ac, 0, ac.length);
        }
        return stringbuffer.toString().toCharArray();
    }
}
