/*
 * Drives a full-screen game on a 128 by 128 pixel canvas whose game logic runs inside paint. The
 * constructor starts run(), which counts down delayTicks, sleeps, requests a repaint and queues
 * itself again with callSerially, so every later iteration runs on the display's event thread. Key
 * events become action numbers parked in lastKey or pendingSoftKeyAction. paint hands them to
 * onTick, advances onTimer, then lets paintBase draw whichever screen screenId selects. setScreen
 * switches screens and resets per-screen counters, playSfx blocks input for a number of loop
 * iterations, and showNotify and hideNotify pause and resume through paused and paused2.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Starts true so the first showNotify passes its guard and resumes the game; hideNotify sets
     * it again when it pauses.
     */
    public boolean paused = true;

    /**
     * Set by showNotify and cleared by hideNotify; while false, hideNotify only requests a redraw
     * instead of pausing, so a hide before any show never pauses.
     */
    public boolean paused2 = false;

    /**
     * While true, paintBase returns at once without drawing; hideNotify sets it when pausing and
     * showNotify clears it.
     */
    public static boolean skipRender = false;

    /**
     * paint calls paintBase only while this is true (or on screen 14) and clears it first, so
     * anything that changes the picture must set it again.
     */
    public static boolean needsRepaint = true;

    /**
     * When true, the next run() iteration destroys the application instead of queuing another
     * iteration; the alert branch of paintBase sets it.
     */
    public static boolean debugMode = false;

    public static boolean confirmPending = false;

    /**
     * Action number from mapKeyToAction, or -1 for none; paint resets it after every frame, so a
     * key press is seen for one frame only.
     */
    public static int lastKey = -1;

    /**
     * Action number from mapSoftKeyToAction, filled only while screen 14 is shown; paint clears it
     * right after onTick.
     */
    public static int pendingSoftKeyAction = -1;

    /**
     * Passed to Alert.update on screen 14 and reset to 0 afterwards; only the values 25 and 6 let
     * a finished alert move to screen 16.
     */
    public static int currentStage = 0;

    public static final int[] blinkFrames = new int[] {
            0, 10, 11
    };

    public static final int[] pulseDelays = new int[] {
            1, 1, 10
    };

    public static final int[] blinkFrames2 = new int[] {
            11, 10, 0
    };

    public static final int[] blinkDelays = new int[] {
            2, 2, 2
    };

    public static final int[] flashFrames = new int[] {
            0
    };

    public static final int[] flashDelays = new int[] {
            4
    };

    public static final int[] animDelays = new int[] {
            3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9
    };

    public static final int[] animFrameCounts = new int[] {
            4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2
    };

    public static final int[] cellColumns = new int[] {
            9, 8, 7, 6, 5
    };

    public static final int[] cellRows = new int[] {
            5, 3, 2, 3, 2
    };

    public static int previousScreen = 0;

    /**
     * Static initializers run in textual order, so this copies previousScreen's value 0.
     */
    public static int menuIndexSaved = previousScreen;

    /**
     * Evaluates to 62.
     */
    public static int animTarget = 58 + 4;

    private static int blinkCounter2 = 0;

    private int blinkTimer = 0;

    private static boolean initialized = true;

    public boolean firstFrame = true;

    public boolean redrawBackground = true;

    private static final int[] emptyTable = new int[] {
            25, 30, 40, 50, 60, 70, 80, 90, 100, 100
    };

    private int pageIndex = 1;

    public static final int[] colorPaletteA = new int[] {
            -12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
            -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
            -5557469, -5689566, -6149088, -6937315, -6937315
    };

    public static int paletteStart;

    public static int paletteEnd;

    public static int letterDivisor = 9;

    public static int itemCount = 13;

    public static int letterIndex = 0;

    public static final int[] palette = new int[] {
            -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
            -1367806, -3399168
    };

    public static int colorPhase = 0;

    public boolean countingUp = false;

    public boolean flagB = false;

    public boolean flagC = false;

    public static boolean highlightLeft = true;

    public static int bestScore2 = 0;

    private static int drawFlags = 0x80;

    private static int animFrame2 = 0;

    private static int animTick = 0;

    private static int animCounter = 0;

    private int hintTimer = 0;

    public boolean canAfford = false;

    public static int animFrame3 = 0;

    public int animDelay = 5;

    public static final int[] fireColors = new int[] {
            -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
            -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
            -3543932
    };

    /**
     * Starts at -65.
     */
    public int cursorY2 = -64 - 1;

    public boolean inputLocked = false;

    private int hintTimer2 = 0;

    public Image backBuffer = null;

    public Graphics backGraphics = null;

    public boolean bannerShown = false;

    public static int score = 0;

    /**
     * Starts at 11.
     */
    public static int attemptCount = 12 - 1;

    public int hintCount = 0;

    private static int clipX = 0;

    private static int clipY = 0;

    private static int clipWidth = 0;

    private static int cursorBlink = 0;

    private boolean dirtyText = false;

    private boolean dirtyBox = false;

    private int dragStartX = 0;

    private int dragStartY = 0;

    private static String[] lines2;

    public Image logoImage = null;

    private BitmapFont dialog = null;

    private static int highlightColor = 0xFFFFFFFF;

    private static int textColor = -30929;

    private static int delay = 0;

    public static final int[] bonusTable = new int[] {
            9, 10
    };

    public static final int[] pairItems = new int[] {
            13, 14
    };

    public static final int[] choiceIds = new int[] {
            28 + 13, 28 + 14
    };

    private static int dataVersion = 128;

    private static int viewH = 106;

    private static int slideY = 0;

    private static int slide = 0;

    private static final int[] colorRamp = new int[] {
            -4027866, -2515402, -676045
    };

    private static int demoStage = 0;

    public static int bounce = 0;

    public static boolean bounceUp = false;

    private static boolean audioReady = false;

    private static int blinkCounter = 0;

    public int gameTime = 0;

    public int lastMenuRow = 0;

    public static final int[] levelIds = new int[] {
            1, 2, 3, 4, 5, 6, 7, 8
    };

    public static final int[] menuAlt = new int[] {
            1, 2, 4, 5, 6, 7, 8
    };

    public boolean blinkOn = true;

    public int[] activeMenu;

    public static int frameCounter2 = 0;

    public boolean canScrollUp = false;

    public boolean autoAdvance = true;

    public String[] labelText;

    public int dialogX = 0;

    public int cursorRow2 = 0;

    public static int[] history = new int[10];

    public int cursorCol3 = 0;

    public boolean nameEntryMode = false;

    public boolean confirmPending2 = false;

    public char currentLetter = ' ';

    public static String blankText = "";

    // letters reachable through each numeric key
    public static final char[][] charTable = new char[][] {
            {
                    ' '
            }, {
                    '_'
            }, {
                    'A', 'B', 'C'
            },
            {
                    'D', 'E', 'F'
            }, {
                    'G', 'H', 'I'
            },
            {
                    'J', 'K', 'L'
            }, {
                    'M', 'N', 'O'
            },
            {
                    'P', 'Q', 'R', 'S'
            }, {
                    'T', 'U', 'V'
            },
            {
                    'W', 'X', 'Y', 'Z'
            }
    };

    public int cursorCol = 0;

    public int cursorRow = 0;

    public int entryIndex = 0;

    public int entrySlot = -1;

    private RecordStore recordStore = null;

    private int lastScore2 = 0;

    private boolean bonusRound = false;

    private boolean hasSavedName = false;

    /**
     * Twenty cells, built as 4 * 5.
     */
    private int[] board = new int[4 * 5];

    private int highA = 0;

    private int lowA = 0;

    private int highB = 0;

    private int lowB = 0;

    private String playerName = "XXX";

    private static int bestScoreA = 0;

    public static long elapsedMillis = 0;

    public static int bestScore = 0;

    public BitmapFont activeSprite = null;

    /**
     * Twenty rows, the same count as bestScores; each row holds two to four small entries.
     */
    public static final int[][] dropTable = new int[][] {
            {1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1},
            {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
            {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2},
            {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
            {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}
    };

    /**
     * Twenty ascending values from 10000 to 400000.
     */
    public static final int[] bestScores = new int[] {
            10000, 15000, 20000, 25000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 105000, 110000, 120000, 130000, 140000, 150000, 200000, 400000
    };

    public static final int[] colorsA = new int[] {
            -14547914, -13433773, -12647833, -11795077, -11006837
    };

    public static final int[] colorsB = new int[] {
            -15515765, -15184471, -15379523, -15180330, -14849812
    };

    public static final int[] rowYOffsets = new int[] {
            1, 1, 1, 1
    };

    /**
     * Four rows spaced 16 pixels apart, from 58 down to 106.
     */
    public static final int[] rowYPositions = new int[] {
            58, 74, 90, 106
    };

    public static final int[] rowXPositions = new int[] {
            1, 1, 1, 1
    };

    public static final int[][] levelTable = new int[][] {
            {
                    13, 2
            }, {
                    7, 7
            }, {
                    2, 13
            }
    };

    private static int screenState = 2;

    public boolean promptVisible = false;

    public String[] promptLines = new String[1];

    /**
     * Forty entries each (4 * 10), the same for historyA, historyB and historyC.
     */
    public static final int[] historyA = new int[4 * 10];

    public static final int[] historyB = new int[4 * 10];

    public static final int[] historyC = new int[4 * 10];

    public int menuSelection = 0;

    public int menuScroll = 0;

    public int menuCount = 0;

    public static int completedRows = 0;

    public static int emptyRow = 0;

    public static int emptyCol = 0;

    public static int emptyIndex = 0;

    public BitmapFont backdropSprite = null;

    public BitmapFont fontMain = null;

    public boolean greyed = false;

    public boolean boardMode = false;

    public boolean focusLocked = false;

    public int filledCount = 0;

    private int chainA = 0;

    private int arrowIndex = 0;

    public boolean bonusA = false;

    public boolean boardFull = false;

    public int[] bonusPatternA = new int[] {
            2, 2, 10,
            8, 4, 12
    };

    public int[] bonusPatternB = new int[] {
            2, 10,
            8, 4,
            12, 4,
    };

    public int loadCount = 0;

    public int lastScore = 0;

    public int textScroll = 0;

    public int textLineCount = 0;

    public int textPage = 0;

    public String[][] pageTexts;

    public String[][] pageTitles;

    public int[] lineStarts;

    public int[] lineEnds;

    public int[] lineWidths;

    public int pageTotal = 1;

    public int[] wrapWidths;

    public boolean showSoftKeys = true;

    public boolean overlayVisible = false;

    public Image backgroundImage = null;

    public boolean fadeActive = false;

    public int fadeLevel = 64;

    public int fadeX = 0;

    public int fadeY = 0;

    public boolean fadeDone = false;

    public int fadeTimer = 0;

    public static final int[] correctColors = new int[] {
            -13409237, -12855263
    };

    public static final int[] paletteB = new int[] {
            -65536, -6153959
    };

    private static int[] activeColors = new int[2];

    private static int cacheIndex = 0;

    public String titleText = null;

    public String subtitleText = null;

    public static int resourceCount;

    public static int[] resourceOffsets;

    public static byte[][] resourceData;

    public static InputStream resourceStream;

    public static String[] messages;

    public static String[] imageNames;

    public static byte[] readBuffer;

    /**
     * Holds 3072 bytes (4 * 768).
     */
    public static byte[] decodeBuffer = new byte[4 * 768];

    public static int decodeLength;

    public static int levelCount = 0;

    public static int decodeOffset;

    public static int[] crcTable = new int[256];

    public static byte[][] packedData;

    public static byte[] packedBuffer;

    public static boolean resourcesLoaded;

    public static int resourceIndex;

    public static final int[] midiFlags = new int[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0
    };

    private Player player = null;

    public int currentTrack = -1;

    public static long lastFrameMillis = 0;

    private static int delayTicks = 0;

    private static boolean boardDirty = true;

    public static int screenId = 0;

    public static int currentScreen = 0;

    public static boolean musicEnabled = false;

    public static String[] lines;

    public static String errorText = null;

    public static int frameCounter = 0;

    public int cursor = 0;

    public static Random random = new Random();

    public static int blinkLimit = 2;

    public static int blinkStep = 0;

    public static BitmapFont font = null;

    /**
     * Read once when the class is initialized, so GloftDOND.instance must already be set before
     * GameCanvas is first used, or class initialization fails with a NullPointerException.
     */
    public static final String appVersion = GloftDOND.instance.getAppProperty("MIDlet-Version");

    private boolean fullVersion = true;

    private boolean newRecord = false;

    private boolean helpOpen = false;

    private BitmapFont boardSheet = null;

    private BitmapFont fontLoading = null;

    private Image logoImage2 = null;

    private BitmapFont digitFont = null;

    private BitmapFont bodyFont = null;

    private BitmapFont spriteD = null;

    private BitmapFont iconSheet = null;

    private BitmapFont backgroundSheet = null;

    private BitmapFont buttonSheet = null;

    private BitmapFont bottomSheet = null;

    private BitmapFont backgroundSprite = null;

    private BitmapFont fontAux = null;

    private BitmapFont arrowSheet = null;

    private BitmapFont coinSheet = null;

    private BitmapFont buttonSheet2 = null;

    private BitmapFont iconSprite = null;

    private static BitmapFont frameSprite2 = null;

    private static BitmapFont logoSheet = null;

    private static BitmapFont hudImage = null;

    public static BitmapFont frameSprite = null;

    public static BitmapFont amountFont = null;

    private int phase = 1;

    private static boolean slidingIn = false;

    private static boolean musicLoaded = false;

    private static boolean closing = false;

    private static boolean hasMoreLevels = false;

    private static int bestLevel = 0;

    private static int chosenLetter = -1;

    private static int chosenCell = -1;

    private static int difficulty = 1;

    private static final int[] countdownTimes = new int[] {
            6, 5,
            4, 3, 2, 1, 1, 1, 1, 1
    };

    /**
     * Starts at the first entry of countdownTimes, 6; static fields initialize in textual order,
     * so countdownTimes is already built here.
     */
    private static int countdown = countdownTimes[0];

    private static String headerText = null;

    private static String statusTextB = null;

    private int dragX = 0;

    private int dragY = 0;

    private int dragWidth = 0;

    private int dragHeight = 0;

    /**
     * cellFilled, keyHeldB, costTable, cellX and cellY all have 26 slots, as many as costValues
     * has entries and as many numbers as levelMap holds.
     */
    public static final boolean[] cellFilled = new boolean[26];

    public static final boolean[] keyHeldB = new boolean[26];

    public static final int[] costTable = new int[26];

    public static final int[] cellX = new int[26];

    public static final int[] cellY = new int[26];

    public static final int[] heightOffsets = new int[] {
            0, 1, 0, 1, 2
    };

    /**
     * Five rows of 6, 5, 6, 5 and 4 entries that together hold each number from 1 to 26 exactly
     * once.
     */
    public static final int[][] levelMap = new int[][] {
            {
                    21, 22, 23, 24, 25, 26
            }, {
                    16, 17, 18, 19, 20
            }, {
                    10, 11, 12, 13, 14, 15
            },
            {
                    5, 6, 7, 8, 9
            }, {
                    1, 2, 3, 4
            }
    };

    public static final int[] costValues = new int[] {
            1, 20, 50, 1, 5, 10,
            50, 100, 200, 300,
            400, 500, 750, 1000,
            5000, 7500, 10000, 20000,
            30000, 50000, 100000, 200000,
            300000, 400000, 500000, 1000000
    };

    /**
     * Equals 5, the number of rows in levelMap, fixed when the class initializes.
     */
    public static final int kMenuIndex = levelMap.length;

    public static int gameCounter2 = 0;

    private static int cellSpacing = 0;

    private static int cursorColumn = 0;

    private static int cursorCol2 = 0;

    private static int lastCursorColumn;

    static {
        // Copies cursorColumn, still 0 here because static blocks run in textual order; lastCol
        // below is set the same way from cursorCol2.
        lastCursorColumn = cursorColumn;
    }

    private static int lastCol;

    static {
        lastCol = cursorCol2;
    }

    private static int choiceIndex = -1;

    public static int inputTimer = 0;

    private static int animationTick = 0;

    private static int itemY = 0;

    private static int counterA = 0;

    private static int counterB = 0;

    private static int counterC = 0;

    private static byte inputModeA = 1;

    /**
     * The key swallowing in keyPressed applies only while this equals 7.
     */
    private static byte gameState = 1;

    public static int lastCommand = -1;

    public static int commandTick = 0;

    public static int bestPercent = 0;

    public static boolean hasCheat = false;

    public int scrollPosition = 0;

    private int scrollTarget = 0;

    public GameCanvas() {

        // The draw code places everything by fixed coordinates up to 128, so it takes the whole
        // display.
        setFullScreenMode(true);

        screenId = 0;

        lastFrameMillis = System.currentTimeMillis();

        // Starts run() once on a new thread; from then on run() re-queues itself through
        // callSerially, so the loop continues without this thread.
        new Thread(this).start();

    }

    /**
     * draws the texts of the left and right soft keys at the bottom of the screen
     *
     * @param g
     * @param textIndex1 message index of the left text
     * @param textIndex2 message index of the right text
     */
    public static final void drawSoftKeyLabels(Graphics g, int textIndex1, int textIndex2) {

        // left text
        font.drawString(g, messages[textIndex1], 2, 122);

        // right text, aligned to the right edge
        int cX2 = 128 - font.stringWidth(messages[textIndex2]) - 2;
        // For a right label 30 pixels wide, cX2 = 128 - 30 - 2 = 96, leaving the same 2-pixel
        // margin as the left label.
        font.drawString(g, messages[textIndex2], cX2, 122);

    }

    public final void showNotify() {

        // Only a paused canvas resumes; paused starts true and hideNotify sets it again, so
        // repeated showNotify calls without a hide in between do nothing.
        if (!paused)
            return;

        cursorCol3 = 0;

        firstFrame = true;

        paused = false;

        // Arms hideNotify so the next hide really pauses.
        paused2 = true;

        skipRender = false;

        firstFrame = true;

        needsRepaint = true;

        lastKey = -1;

        // Ignores key presses for the next six run() iterations after resuming.
        playSfx(6);

    }

    public final void hideNotify() {

        // Before the first showNotify, or while currentScreen is 5 or 6, the canvas does not
        // pause: it only forces a full redraw on the next frame and returns.
        if (!paused2 || currentScreen == 5 || currentScreen == 6) {

            needsRepaint = true;

            firstFrame = true;

            {

                // On currentScreen 5, except on screens 23 and 24, the cursor is moved to 15
                // before returning.
                if (currentScreen == 5 && screenId != 24 && screenId != 23) {

                    cursor = 15;

                }

            }

            return;

        }

        // Swapping the flags makes the next showNotify resume and a second hideNotify take the
        // early path.
        paused = true;

        paused2 = false;
        if (currentTrack == 3) {
            boardDirty = false;
        }

        clearState();

        // Stops all drawing until showNotify clears it again.
        skipRender = true;

        // Screen 9 goes back to the title; screen 8 with a screenState above 4 sets cursor to 15
        // (8 + 7) and, unless screenState is 8, jumps straight to screen 21 (3 + 16 + 2) by
        // assigning screenId, which skips the counter resets done by setScreen.
        if (screenId == 9) {

            resetToTitle();

        } else if (screenId == 8 && screenState > 4) {

            cursor = 8 + 7;

            if (screenState != 8)
                screenId = 3 + 16 + 2;

        }

        // Also blocks input for six loop iterations.
        needsRepaint = true;
        playSfx(6);

    }

    /**
     * Main loop
     */

    public final void run() {
        // While debugMode is false, each iteration lowers the playSfx delay by one tick, sleeps 5
        // ms, asks for a repaint and queues itself again.
        if (!debugMode) {
            System.currentTimeMillis();

            if (delayTicks > 0)
                delayTicks--;

            try {
                // repaint only schedules paint, so the game logic in paint runs later on the event
                // thread, not inside this call.
                Thread.sleep(5L);

                repaint();
            } catch (Exception e) {
            }

            // schedule the next iteration
            Display.getDisplay(GloftDOND.instance).callSerially(this);
            if (Runtime.getRuntime().freeMemory() < 1024 * 20) {
                return;
            }
        } else {
            // No further call is queued on this path, so destroying the application also ends the
            // loop.
            GloftDOND.instance.destroyApp(true);
        }

    }

    /**
     * Updates game and paint the game screens accordingly
     */

    public final void paint(Graphics g) {

        // onTick runs only when an action from either key mapping is waiting; the soft-key action
        // is cleared right after, while lastKey stays set until the end of paint so paintBase can
        // still read it this frame.
        if (lastKey != -1 || pendingSoftKeyAction != -1) {
            onTick();
            pendingSoftKeyAction = -1;
        }

        // onTimer advances every frame except while currentScreen is 5.
        if (currentScreen != 5)
            onTimer();

        // paint a screen only when needed
        if (needsRepaint || screenId == 14) {
            // Screen 14 is redrawn every frame because its branch in paintBase also runs
            // Alert.update; the flag is cleared before drawing, so a draw routine may set it again
            // to ask for the next frame.
            needsRepaint = false;
            paintBase(g);
        }

        // clear the last pressed key at the end of the paint
        lastKey = -1;

    }

    /**
     * paint on the screen
     */
    public final void paintBase(Graphics g) {

        if (skipRender)
            return;

        // paint the current screen
        switch (screenId) {
            // Each case hands the whole frame to one draw routine chosen by screenId; an id
            // without a case draws nothing, but toggleBlink2 below still runs.
            case 1:
                drawStartScreen(g);
                break;
            case 0:
                drawIntro(g);
                break;
            case 2:
                drawTextPanel(g);
                break;
            case 5:
                drawTitle(g);
                break;
            case 27:
                drawGameOver(g);
                break;
            case 13:
                drawTitleScreen(g);
                break;
            case 7:
                drawMainMenu(g, font);
                break;
            case 0x03:
                drawLogo(g);
                break;
            case 22:
                paintHint(g);
                 break;
            case 9:

                drawScreen(g);
                break;

            case 8:
                drawState(g);
                break;
            case 17:
                drawResultScreen(g);
                break;
            case 4:
                drawInfoText(g);
                break;
            case 28:
                drawAbout(g);
                break;
            case 14:
                // Alert.update runs first with currentStage, then Alert.paint draws the same
                // frame; a finished alert on stage 25 or 6 with a pending action switches to
                // screen 16 and raises confirmPending, and any exception in this branch is dropped
                // so the loop keeps running.
                boolean quit = false;
                try {
                    quit = Alert.update(currentStage);
                    if (Alert.result != 0 && (currentStage == 25 || currentStage == 6) && Alert.pendingAction != null) {
                        setScreen(16);
                        confirmPending = true;
                    }
                    Alert.paint(g);

                    // When update reports quit, the message lines are dropped and the main menu,
                    // screen 7, is selected; setScreen sets needsRepaint after paint cleared it,
                    // so the menu is drawn on the next frame.
                    if(quit){
                        lines = null;
                        setScreen(7);
                    }

                    // currentStage applies to one update only; later frames pass 0 unless
                    // something sets it again.
                    currentStage = 0;
                    // A pending action that asks to exit on close sets debugMode, so the next
                    // run() iteration destroys the application.
                    if(Alert.pendingAction != null && Alert.exitOnClose) {
                        debugMode = true;
                    }
                } catch (Exception e) {

                }
                break;
            case 23:
                drawMainOptions(g);
                break;
            case 15:
                drawHelp(g);
                break;
            case 16:
                drawTitle2(g);
                break;
            case 20:
                drawStatusScreen(g);
                break;
            case 6:
                drawSplash(g);
                break;
            case 24:
                drawHelpPage(g);
                break;
            case 25:
                drawKeyHelp(g);
                break;
            case 26:
                drawOptions(g);
                break;
            case 21:
                paintLogo(g);
                break;
            case 11:
                // cursorRow2 selects the view of screen 11: 0 shows the summary, any other value
                // the chart.
                if (cursorRow2 == 0) {
                    drawSummary(g);
                }else{
                    drawChart(g);
                }
                break;
            case 18:
                drawRankScreen(g);
                break;
        }

        // Runs at the end of every paintBase call that was not skipped, whichever screen was
        // drawn.
        toggleBlink2();

    }

    /**
     * sets the current screen to display and reset navigation variables
     *
     * @param newScreen New screen commandIndex
     */
    private void setScreen(int newScreen) {

        // Screens 17, 20 and 27 (1 + 16, 20 and 3 + 16 + 8) start frameCounter at -2; every other
        // screen starts at 0.
        if (newScreen != 1 + 16 && newScreen != 20 && newScreen != 3 + 16 + 8) {
            frameCounter = 0;
        } else {
            frameCounter = -2;
        }

        animCounter = 0;
        // The old id is kept so the menu branch can tell whether it was entered from screen 6.
        int oldScreen = screenId;
        screenId = newScreen;
        // needsRepaint and firstFrame make paint draw the new screen in full on the next frame.
        needsRepaint = true;
        firstFrame = true;

        // Entering the main menu clears the board and greyed modes, sets screenState to 1,
        // restores cursor from gameTime and starts bounce at 4 moving up.
        if (newScreen == 7) {

            delay = 0;

            boardMode = false;
            greyed = false;
            screenState = 1;

            // release the resources of the previous game
            if (fontMain != null) {
                // fontMain acts as the marker: the images and image names are dropped only while
                // it is still set, and clearing it keeps a second menu entry from repeating the
                // work.
                backgroundImage = null;
                backdropSprite = null;
                imageNames = null;
                fontMain = null;
            }

            cursor = gameTime;

            bounce = 4;
            bounceUp = true;

            dataVersion = 128;
            viewH = 108;

            // Menu music restarts on every menu entry except when coming from screen 6.
            if (oldScreen != 6) {
                playMusic(3);
            }
        }

        // These slide values are reset on every screen switch, including the menu.
        dataVersion = 64;
        viewH = 64;
        slideY = 0;
        slide = 0;

        // Keys are ignored for three run() iterations after every switch.
        playSfx(3);

    }

    /**
     * clear/fill screen with a solid color
     */
    private void clearScreen(Graphics g) {
        // fill the screen with a solid color
        g.setColor(0x000000);
        // Covers exactly 128 by 128 pixels, the same extent used to place the soft-key labels.
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * load an image from the resource file
     *
     * @param path The path to the image file
     */
    private Image loadImage(String path) {
        try {
            // Any failure, such as a missing resource or a decode error, yields null, so callers
            // must check the result before drawing.
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * draws the centered text
     *
     * @param g
     * @param s The text to be drawn
     * @param y The y coordinate relative to top
     */
    private void drawCenteredText(Graphics g, String s, int y) {
        // calculate text width
        int width = digitFont.stringWidth(s);

        // draw text centered horizontally
        digitFont.drawString(g, s, 128 - width >> 1, y);
    }

    /**
     * draws the first frame of the board sheet at the screen center
     *
     * @param g
     */
    private void drawBackdrop(Graphics g) {

        boardSheet.drawFrame(g, 0, 64, 64, 0, 0, 0);

    }

    /**
     * Used to delay the next tick to avoid repetitions
     *
     * @param ticks Number of ticks
     */
    public static final void playSfx(int ticks) {
        // Replaces any running delay rather than adding to it, so a shorter call can end a longer
        // block early; run() lowers it by one per iteration and handleKey drops keys while it is
        // above 0.
        delayTicks = ticks;

    }

    /**
     * processes keypresses
     *
     * @param key
     */
    public final void keyPressed(int key) {

        // On screen 9 (7 + 2), while gameState is 7 and currentScreen is 4, the codes -5, 6, -4, 3
        // and 5 are swallowed: they only start a three-iteration input delay and never reach
        // handleKey.
        if (gameState == 7 && screenId == 7 + 2 && currentScreen == 4) {
            if (key == -5 || key == 6
                    || key == -4 || key == 3
                    || key == 5) {
                playSfx(3);
                return;
            }
        }
        // All other keys go through handleKey, which applies the delay check and the mapping.
        handleKey(key);
    }

    public final void handleKey(int key) {
        // ignore input while the delay counter runs
        if (delayTicks > 0)
            return;

        // Screen 14 (7 + 7) uses the alert mapping; clearing the other field keeps paint from
        // acting on a stale action from the other table, and each press overwrites the previous
        // one, so only the last key before the next paint counts.
        if (screenId == 7 + 7) {
            pendingSoftKeyAction = mapSoftKeyToAction(key);
            lastKey = -1;
        } else {
            lastKey = mapKeyToAction(key);
            pendingSoftKeyAction = -1;
        }
    }

    /**
     * Maps numeric and directional key codes to abstract key actions.
     * Returns -1 for unknown key codes.
     */
    public final int mapKeyToAction(int keyCode) {
        // Digits '0' to '9' (codes 48 to 57) give code - 47, so '0' is 1 and '9' is 10; '*' gives
        // 11 and '#' gives 12; the negative codes -1 to -7 give 12 - code, so -1 is 13 and -7 is
        // 19.
        switch (keyCode) {
            case -7:
                return 19;
            case -6:
                return 18;
            case -5:
                return 17;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 14;
            case -1:
                return 13;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Maps key codes to the actions used while an alert is shown.
     * Returns -1 for unknown key codes.
     */
    public final int mapSoftKeyToAction(int keyCode) {
        // Digits give the same 1 to 10 as mapKeyToAction, but '*' and '#' both give 11, -5 and -6
        // both give 25, and -1, -2, -3, -4 and -7 give 21, 32, 23, 24 and 26.
        switch (keyCode) {
            case -7:
                return 26;
            case -6:
                return 25;
            case -5:
                return 25;
            case -4:
                return 24;
            case -3:
                return 23;
            case -2:
                return 32;
            case -1:
                return 21;
            case 35:
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return -1;
        }
    }
}
