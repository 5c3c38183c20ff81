/*
 * Drives a full-screen game on a 128 by 128 pixel canvas whose game logic runs inside paint. The
 * constructor starts run(), which counts down delayTicks, sleeps, requests a repaint and queues
 * itself again with callSerially, so every later iteration runs on the display's event thread. Key
 * events become action numbers parked in lastKey or pendingSoftKeyAction. paint hands them to
 * onTick, advances onTimer, then lets paintBase draw whichever screen screenId selects. setScreen
 * switches screens and resets per-screen counters, blockInput blocks input for a number of loop
 * iterations, and showNotify and hideNotify pause and resume through paused and onScreen.
 */
/*
 * Runs a menu, paging, slot-choice and checkout flow on a 128 by 128 canvas. Key presses are
 * routed by the gameState value in handleState. Drawing is driven by the drawFlags bitmask in
 * paintAnimations and by the staged back-buffer drawing in drawResult. Almost all timing runs on
 * a few shared static counters (frameCounter, animCounter, animTick, tileCycles). Each step
 * resets the counter it ends on, so the next stage starts from zero. Text pages come from the
 * lines array, shown through a window that starts at pageStart and is pageLines lines long.
 */
/*
 * Runs a fixed 128x128 screen. The shared static currentScreen selects what is painted, and the
 * key handlers read lastKey to move cursor or to set screenId or currentScreen. Startup and
 * in-game resources load in stages: drawStartLoader and drawGameLoader use frameCounter as a step counter,
 * load one resource group per call, and raise loadProgress, which drawProgressBar shows as a bar.
 * showDialog wraps text into pages for drawTextPanel and drawTextRect, and nextPage steps
 * through those pages. paintReveal plays the box-reveal animation and sets the prize flags that
 * pickRemark later reads.
 */
/*
 * Draws the game's summary, chart, loading and name-entry screens, handles their keys, and keeps
 * the running totals and a board of 20 results in a record store. Key handlers read the shared
 * static lastKey and move between screens through setScreen. Drawing methods set needsRepaint so
 * the loop draws another frame, which keeps arrows and prompts animating. During name entry,
 * pressDigit cycles letters on one key, commitPendingKey accepts a letter after a second without
 * input, and handleNameEntryKey confirms or cancels and saves through persistRecords. recordResult adds
 * the last result to the totals, high and low amounts and board, then saves.
 */
/*
 * Draws and drives a game's screens on a Canvas: a boot and logo sequence, word-wrapped text
 * panels, a 4 × 5 level-selection grid and a loading sequence that runs one step per frame, plus
 * little-endian byte helpers and RMS saving of ten history values. Painting and input are split:
 * drawChallenge picks a painter and handleChallengeKey picks an input handler from the static screenState,
 * and handlers move between states by changing it and setting needsRepaint. Much state is static
 * and shared between screens, notably the wrapped-text cache lines, which any screen sets to null
 * to force a fresh wrap, and frameCounter, which serves both as the splash blink counter and as
 * the loading step number. Layout uses fixed coordinates, with 64 as the centre and 128 as the
 * width.
 */
/*
 * Runs a four-choice question screen on a 128-pixel-wide MIDP canvas, plus its end screens, and
 * builds PNG images in memory. handleQuestionKey moves the highlighted row (answerRow 1–4). On a select
 * key it locks input and picks a blink palette and track. drawQuestion then calls
 * updateBlinkAndAdvance every frame, which after the blink moves on to the next entry with a level
 * banner or sets screenState 6. Static helpers read little-endian resource and string tables, and
 * createPngImage writes a PNG into pngBuffer through the shared cursor pngLength. playMusic
 * and stopMusic keep at most one MMAPI Player alive.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so every helper reads the same counters. frameCounter is reused as the
 * timer by many unrelated steps. A step that resets it also restarts anything else timing on it at
 * that moment.
 */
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
    public boolean onScreen = false;

    /**
     * While true, paintBase returns at once without drawing; hideNotify sets it when pausing and
     * showNotify clears it.
     */
    public static boolean skipRender = false;

    /**
     * paint calls paintBase only while this is true (or on screen 14) and clears it first, so
     * anything that changes the picture must set it again.
     */

    /**
     * Set to true by every drawing method here when it finishes, so frames keep coming while a
     * screen animates.
     */
    /**
     * Set to true by every screen shown here that animates or has just changed state, so that
     * another frame gets drawn.
     */
    public static boolean needsRepaint = true;

    /**
     * When true, the next run() iteration destroys the application instead of queuing another
     * iteration; the alert branch of paintBase sets it.
     */
    public static boolean exitRequested = false;

    public static boolean linkChosen = false;

    /**
     * Action number from mapKeyToAction, or -1 for none; paint resets it after every frame, so a
     * key press is seen for one frame only.
     */
    /**
     * Key code last received; the handlers here test 3/13 (up), 9/14 (down), 6/17/18 (select) and
     * 18/19 (back handler).
     */

    /**
     * Code of the last key pressed; the handlers compare it with fixed values such as 12, 18 and
     * 19.
     */
    /**
     * Key code read by the update handlers; these are the game's own small numbers (for example 6,
     * 17 and 18 confirm, 19 goes back), not raw Canvas key codes.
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
    public static int promotionAction = 0;

    /**
     * Paired by index with pulseDelays in updatePulse. A delay d holds its frame for d + 2 calls,
     * because the check is a post-increment compared with ">".
     */
    public static final int[] pulseFrames = new int[] {
            0, 10, 11
    };

    public static final int[] pulseDelays = new int[] {
            1, 1, 10
    };

    /**
     * Paired by index with blinkDelays in updateBlink. That loop wraps back to index 0 and never
     * ends on its own.
     */
    public static final int[] blinkFrames = new int[] {
            11, 10, 0
    };

    public static final int[] blinkDelays = new int[] {
            2, 2, 2
    };

    /**
     * A single frame with delay 4, so the flash lasts six calls before updateFlash sets drawFlags
     * back to 1.
     */
    public static final int[] flashFrames = new int[] {
            0
    };

    public static final int[] flashDelays = new int[] {
            4
    };

    /**
     * For the bit 8 animation, spinFrames supplies the frame indices and spinDelays the
     * per-frame delays. Both are indexed by animFrame, so they must keep the same length (11
     * each).
     */
    public static final int[] spinFrames = new int[] {
            3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9
    };

    public static final int[] spinDelays = new int[] {
            4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2
    };

    /**
     * For the bit 0x10 animation, slideFrames gives the frames and slideDelays the delays.
     * updateSlide bounds animFrame by slideDelays.length, so slideFrames must be at least that long.
     */
    public static final int[] slideFrames = new int[] {
            9, 8, 7, 6, 5
    };

    public static final int[] slideDelays = new int[] {
            5, 3, 2, 3, 2
    };

    public static int previousScreen = 0;

    /**
     * Static initializers run in textual order, so this copies previousScreen's value 0.
     */
    public static int resumeScreen = previousScreen;

    public static int animTarget = 62;

    private static int tileCycles = 0;

    private int blinkTimer = 0;

    private static boolean panelDirty = true;

    public boolean firstFrame = true;

    public boolean redrawBackground = true;

    private static final int[] offerPercents = new int[] {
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

    public boolean dealDeclined = false;

    public boolean callAnswered = false;

    public static boolean highlightLeft = true;

    public static int blinkPhase = 0;

    /**
     * Bitmask read by paintAnimations. Bits 1 and 0x40 draw the tile, 2 the pulse, 4 the blink, 8
     * the spin, 0x10 the slide and 0x20 the flash; 0x80 is turned into 1.
     */
    private static int drawFlags = 0x80;

    /**
     * One frame index shared by every table-driven animation. It must be reset to 0 whenever
     * drawFlags switches to a different table, or it can index past a shorter table.
     */
    private static int animFrame = 0;

    private static int animTick = 0;

    private static int animCounter = 0;

    private int busyFrames = 0;

    public boolean goodResult = false;

    public static int promptBlink = 0;

    public int slotOffsetY = 5;

    public static final int[] fireColors = new int[] {
            -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
            -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
            -3543932
    };

    public int slidingBoxX = -65;

    public boolean inputLocked = false;

    /**
     * Stage of drawResult's staged drawing, 0 to 3. It moves up one step each time frameCounter
     * passes 20 and stops at 3.
     */
    private int resultStage = 0;

    public Image backBuffer = null;

    public Graphics backGraphics = null;

    public boolean resultPending = false;

    public static int slotFrameBase = 0;

    public static int slotOffsetX = 11;

    public int loaderDelay = 0;

    private static int panelX = 0;

    private static int panelY = 0;

    private static int panelWidth = 0;

    private static int panelHeight = 0;

    private boolean smallPrizeWon = false;

    private boolean bigPrizeWon = false;

    private int lastRemarkPick = 0;

    private int lastChoiceRemarkPick = 0;

    private static String[] aboutPages;

    public Image tickImage = null;

    private BitmapFont dialog = null;

    private static int progressBorderColor = 0xFFFFFFFF;

    private static int progressFillColor = -30929;

    private static int loadProgress = 0;

    public static final int[] bonusTable = new int[] {
            9, 10
    };

    public static final int[] helpRows = new int[] {
            13, 14
    };

    public static final int[] choiceIds = new int[] {
            41, 42
    };

    private static int clipCenterX = 128;

    private static int clipCenterY = 106;

    private static int clipHalfWidth = 0;

    private static int clipHalfHeight = 0;

    private static final int[] colorRamp = new int[] {
            -4027866, -2515402, -676045
    };

    private static int demoStage = 0;

    public static int bounce = 0;

    public static boolean bounceUp = false;

    private static boolean audioReady = false;

    private static int blinkCounter = 0;

    public int savedMenuRow = 0;

    public int lastMenuRow = 0;

    public static final int[] menuWithPromotion = new int[] {
            1, 2, 3, 4, 5, 6, 7, 8
    };

    public static final int[] menuWithoutPromotion = new int[] {
            1, 2, 4, 5, 6, 7, 8
    };

    public boolean blinkOn = true;

    public int[] activeMenu;

    public static int frameCounter2 = 0;

    public boolean canScrollUp = false;

    public boolean autoAdvance = true;

    public String[] helpLines;

    public int scrollLine = 0;

    public int statsView = 0;


    /**
     * Ten most recent results, oldest at index 0 and latest at index 9; zero marks an unused entry
     * and is not drawn in the chart.
     */
    /**
     * Only entries 0 to 9 are saved to and restored from the RecordStore, 8 bytes each.
     */
    public static int[] history = new int[10];

    public int nameChoice = 0;

    public boolean choosingSavedName = false;

    public boolean nameFull = false;


    /**
     * Letter currently offered by the key being cycled; a space means no letter is pending.
     */
    public char currentLetter = ' ';


    /**
     * Letters of the name confirmed so far, at most nine; persistRecords copies it into playerName
     * when saving.
     */
    public static String typedName = "";

    // letters reachable through each numeric key

    /**
     * Letters for each key, where row digit - 1 belongs to key digit.
     */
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


    // Number of letters on the key currently being cycled
    public int keyLetterCount = 0;


    // Position within the letters of the key currently being cycled
    public int keyLetterIndex = 0;


    /**
     * Number of confirmed letters; once it is above 2 the soft key label changes from 40 to 34.
     */
    public int letterCount = 0;


    /**
     * Key whose letters are being cycled, or -1 when no letter is pending.
     */
    public int pendingKey = -1;


    // ── RMS persistence ───────────────────────────────────────────────────────
    private RecordStore recordStore = null;

    private int lastResult = 0;

    private boolean dealAccepted = false;

    private boolean hasSavedName = false;

    /**
     * Twenty cells, built as 4 * 5.
     */

    /**
     * Twenty result slots read as 4 rows of 5; zero means the slot is empty, otherwise it holds a
     * result divided by 100.
     */
    private int[] board = new int[4 * 5];


    /**
     * highA and lowA hold the highest and lowest results of games played to the end, highB and lowB
     * those of games ended by a deal, in the same units as lastResult.
     */
    private int highA = 0;

    private int lowA = 0;

    private int highB = 0;

    private int lowB = 0;


    /**
     * Saved name; persistRecords overwrites it with typedName on every save and reads it back on
     * load.
     */
    private String playerName = "XXX";


    /**
     * Length of playerName as written to and read from the record.
     */
    private static int playerNameLength = 0;


    /**
     * Whole-pound part of the total winnings, as recordResult adds to it; totalPence holds the pence
     * part.
     */
    public static long totalPounds = 0;

    public static int totalPence = 0;


    // ── Sprite ────────────────────────────────────────────────────────────────
    public BitmapFont activeSprite = null;

    /**
     * Twenty rows, the same count as levelTargets; each row holds two to four small entries.
     */
    public static final int[][] levelQuestionTypes = new int[][] {
            {1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1},
            {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
            {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2},
            {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
            {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}
    };

    /**
     * Twenty ascending values from 10000 to 400000.
     */
    public static final int[] levelTargets = new int[] {
            10000, 15000, 20000, 25000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 105000, 110000, 120000, 130000, 140000, 150000, 200000, 400000
    };

    public static final int[] openCellColors = new int[] {
            -14547914, -13433773, -12647833, -11795077, -11006837
    };

    public static final int[] doneCellColors = new int[] {
            -15515765, -15184471, -15379523, -15180330, -14849812
    };

    public static final int[] markerXPositions = new int[] {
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


    // Offsets of the moving highlight bars around the grid cursor
    public static final int[][] cursorBarOffsets = new int[][] {
            {
                    13, 2
            }, {
                    7, 7
            }, {
                    2, 13
            }
    };


    /**
     * Sub-state from 1 to 8 that selects both the painter in drawChallenge and the handler in
     * handleChallengeKey.
     */
    private static int screenState = 2;

    public boolean challengeEntered = false;

    public String[] introTexts    = new String[1];

    /**
     * Forty entries each (4 * 10), the same for historyA, historyB and historyC.
     */
    /**
     * Recently used picks for the three cell types, at most 40 each; once full, the oldest entry
     * is shifted out.
     */
    public static final int[] historyA = new int[4 * 10];

    public static final int[] historyB = new int[4 * 10];

    public static final int[] historyC = new int[4 * 10];

    /**
     * Fill counts of historyA, historyB and historyC respectively; each stops growing at 40.
     */
    public int historyCountA = 0;

    public int  historyCountB   = 0;

    public int historyCountC = 0;

    /**
     * Highest unlocked grid row: rows 0 to completedRows can be selected, so cells 1 to
     * (completedRows + 1) * 5 are open, for example cells 1 to 10 when it is 1.
     */
    public static int completedRows = 0;

    /**
     * Grid cursor row (0 to 3), column (0 to 4) and the 1-based cell number last computed by
     * cellIndex; left and right moves change only the column and leave gridCell as it was.
     */
    public static int gridRow = 0;

    public static int gridCol = 0;

    public static int gridCell = 0;

    public BitmapFont questionSheet = null;

    public BitmapFont quizFont = null;

    public boolean inGame = false;

    public boolean boardMode = false;

    public boolean bannerOpen = false;

    public int filledCount = 0;

    /**
     * Call counter used by cycleIndex to advance the arrow animation only every third frame.
     */
    private int arrowTicks = 0;

    private int arrowIndex = 0;

    /**
     * Cheat progress: answerCheatTyped indexes answerCheatKeys and openCheatTyped indexes openCheatKeys; answerCheat
     * and openCheat latch once a whole pattern has been typed.
     */
    public boolean answerCheat = false;

    public boolean openCheat = false;

    public int[] answerCheatKeys = new int[] {
            2, 2, 10,
            8, 4, 12
    };

    public int[] openCheatKeys = new int[] {
            2, 10,
            8, 4,
            12, 4,
    };

    public int answerCheatTyped = 0;

    public int openCheatTyped = 0;

    public int questionIndex = 0;

    public int questionCount = 0;

    public int solvedCount = 0;

    public String[][]    questionLines;

    public String[][]    answerTexts;

    public int[]         questionIds;

    public int[]            answerIds;

    public int[]         rightRows;

    /**
     * One-based index of the highlighted answer row, kept in 1..4 by moveSelection and reset to 1
     * after each answer resolves.
     */
    public int answerRow = 1;

    /**
     * Per-cell string slot built in loading step 4: block * 150 plus an offset from 0 to 24 inside
     * the block.
     */
    public int[]         questionSlots;

    public boolean       inputReady = true;

    public boolean      answerRight   = false;

    public Image backgroundImage = null;

    public boolean      bannerGrowing  = false;

    public int bannerY = 64;

    public int       bannerHalfHeight   = 0;

    public int markerStep = 0;

    public boolean      challengeWon  = false;

    /**
     * First question line shown by drawTextList; handleQuestionKey keeps questionScroll + MENU_MAX_LINES
     * within the line count.
     */
    public int questionScroll = 0;

    public static final int[] correctColors = new int[] {
            -13409237, -12855263
    };

    public static final int[] wrongColors = new int[] {
            -65536, -6153959
    };

    /**
     * Two-colour pair the selected row blinks between, set to correctColors or wrongColors by
     * handleQuestionKey.
     */
    private static int[] activeColors = new int[2];

    /**
     * Count of wrong answers; updateBlinkAndAdvance ends the run once it reaches 2.
     */
    private static int wrongAnswers = 0;

    public String      wonText   = null;

    public String      lostText   = null;

    public static int resourceCount;

    public static int[] resourceOffsets;

    public static byte[][] resourceData;

    public static InputStream resourceStream;

    public static String[] messages;

    public static String[] quizStrings;

    public static byte[] pngTemplate;

    /**
     * Holds 3072 bytes (4 * 768).
     */
    /**
     * Output buffer for createPngImage; pngLength is its write cursor and pngChunkStart marks
     * where the current chunk's CRC begins.
     */
    public static byte[] pngBuffer = new byte[4 * 768];

    /**
     * Reused by writeIdatHeader as the raw scanline byte count and then counted down to zero by the
     * Adler-32 loop in createPngImage.
     */
    public static int pngDataLength;

    public static int pngLength = 0;

    public static int pngChunkStart;

    /**
     * 256-entry lookup table, filled once in drawIntro.
     */
    public static int[] crcTable = new int[256];

    public static byte[][] pngPalettes;

    public static byte[] packedBuffer;

    public static boolean resourcesLoaded;

    /**
     * Length of the pngPalettes block that createPngImage copies into pngBuffer at offset 33.
     */
    public static int        paletteLength;

    public static final int[] midiFlags = new int[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0
    };

    private Player player = null;

    public int currentTrack = -1;


    /**
     * Time of the last letter key press during name entry, or -1 once the pending letter is
     * committed.
     */
    public static long markedTime = 0;

    private static int delayTicks = 0;

    private static boolean menuMusicDue = true;

    public static int screenId = 0;


    /**
     * Screen 0 gets soft keys at the bottom, while any other value gets the blinking prompt
     * instead.
     */
    public static int currentScreen = 0;

    public static boolean musicEnabled = false;

    /**
     * Shared cache of wrapped text; null means the next text screen wraps its message again.
     */
    /**
     * Cached wrapped text for the end and score screens; null means it must be wrapped again on
     * the next paint.
     */
    public static String[] lines;

    public static String splashPrompt = null;

    /**
     * Shared counter with several uses: the step index in both loaders, the frame delay in
     * paintReveal, and reset to 0 when nextPage turns a page.
     */
    /**
     * Splash blink counter and, in state 4, the loading step number; handleGridInput resets it to
     * 0 before the level popup opens.
     */
    public static int frameCounter = 0;

    /**
     * In the options menu this holds the message index of the highlighted row (15 to 19), so the
     * row and its label share one number.
     */
    public int cursor = 0;

    public static Random random = new Random();

    /**
     * pageStart is the first shown index of lines and pageLines the number of lines shown from
     * it. turnPageByTime moves the window and drawResult sizes its text box from pageLines.
     */
    /**
     * Number of wrapped lines shown per page of a text panel.
     */
    public static int pageLines = 2;

    /**
     * Index in lines of the first line on the current page; nextPage moves it forward by
     * pageLines.
     */
    public static int pageStart = 0;

    public static BitmapFont font = null;

    /**
     * Read once when the class is initialized, so GloftDOND.instance must already be set before
     * GameCanvas is first used, or class initialization fails with a NullPointerException.
     */
    public static final String appVersion = GloftDOND.instance.getAppProperty("MIDlet-Version");

    private boolean fullVersion = true;

    private boolean completionSaved = false;

    private boolean boardCompleted = false;

    private BitmapFont boardSheet = null;

    private BitmapFont bootSheet = null;

    private Image splashImage = null;

    private BitmapFont titleFont = null;

    private BitmapFont panelFont = null;

    private BitmapFont spriteD = null;

    private BitmapFont priceFont = null;

    private BitmapFont backgroundSheet = null;

    private BitmapFont deskSheet = null;

    private BitmapFont bottomSheet = null;

    private BitmapFont backgroundSprite = null;

    private BitmapFont hostSheet = null;

    private BitmapFont panelSheet = null;

    private BitmapFont pointerSheet = null;

    private BitmapFont buttonSheet2 = null;

    private BitmapFont iconSprite = null;

    private static BitmapFont boxSheet = null;

    private static BitmapFont slotSheet = null;

    private static BitmapFont bannerSheet = null;

    public static BitmapFont totalFont = null;

    public static BitmapFont amountFont = null;

    private int phase = 1;

    private static boolean slidingIn = false;

    private static boolean musicLoaded = false;

    private static boolean revealing = false;

    private static boolean offerDue = false;

    private static int bestLevel = 0;

    private static int ownPrize = -1;

    /**
     * One-based. The sprite frame drawn for it is 34 + (ownBox - 1), so ownBox 1 draws
     * frame 34.
     */
    private static int ownBox = -1;

    private static int roundNumber = 1;

    private static final int[] boxesPerRound = new int[] {
            6, 5,
            4, 3, 2, 1, 1, 1, 1, 1
    };

    /**
     * Starts at the first entry of boxesPerRound, 6; static fields initialize in textual order,
     * so boxesPerRound is already built here.
     */
    private static int boxesLeft = boxesPerRound[0];

    private static String headerText = null;

    private static String statusTextB = null;

    private int dragX = 0;

    private int dragY = 0;

    private int dragWidth = 0;

    private int dragHeight = 0;

    /**
     * boxOpened, prizeOut, boxPrizes, cellX and cellY all have 26 slots, as many as prizeValues
     * has entries and as many numbers as boxGrid holds.
     */
    public static final boolean[] boxOpened = new boolean[26];

    /**
     * Flags read at indices 21 to 25 by pickRemark, pickChoiceRemark and singleTopPrizeLeft.
     */
    public static final boolean[] prizeOut = new boolean[26];

    public static final int[] boxPrizes = new int[26];

    public static final int[] cellX = new int[26];

    public static final int[] cellY = new int[26];

    public static final int[] heightOffsets = new int[] {
            0, 1, 0, 1, 2
    };

    /**
     * Five rows of 6, 5, 6, 5 and 4 entries that together hold each number from 1 to 26 exactly
     * once.
     */
    /**
     * Entries are 1-based indices into boxPrizes, so every read subtracts 1 first.
     */
    public static final int[][] boxGrid = new int[][] {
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

    /**
     * Indexed by a boxPrizes entry; indices below 3 are shown with a "P" suffix, the rest with a
     * pound sign.
     */
    public static final int[] prizeValues = new int[] {
            1, 20, 50, 1, 5, 10,
            50, 100, 200, 300,
            400, 500, 750, 1000,
            5000, 7500, 10000, 20000,
            30000, 50000, 100000, 200000,
            300000, 400000, 500000, 1000000
    };

    /**
     * Equals 5, the number of rows in boxGrid, fixed when the class initializes.
     */
    public static final int boxRows = boxGrid.length;

    public static int gameCounter2 = 0;

    private static int cellSpacing = 0;

    private static int selRow = 0;

    private static int selCol = 0;

    private static int openedRow;

    static {
        // Copies selRow, still 0 here because static blocks run in textual order; openedCol
        // below is set the same way from selCol.
        openedRow = selRow;
    }

    private static int openedCol;

    static {
        openedCol = selCol;
    }

    private static int otherBox = -1;

    public static int inputTimer = 0;

    private static int blinkTick = 0;

    private static int itemY = 0;

    private static int counterA = 0;

    private static int counterB = 0;

    private static int counterC = 0;

    private static byte inputModeA = 1;

    /**
     * The key swallowing in keyPressed applies only while this equals 7.
     */
    /**
     * Selects which branch of handleState reacts to lastKey.
     */
    private static byte gameState = 1;

    public static int lastCommand = -1;

    public static int bankOffer = 0;

    public static int bestPercent = 0;

    public static boolean hasCheat = false;

    public int charIndex = 0;

    private int slotFrame = 0;



    /**
     * Sprite frame offset for the page backdrop; drawQuestion also adds markerStep to it, giving
     * animated frames 2 to 5.
     */
    private static final int TIMER_HEAD = 2;
    /**
     * Number of question lines drawTextList shows at once; handleQuestionKey uses it to stop scrolling
     * once the last line is visible.
     */
    private static final int MENU_MAX_LINES = 3;
    /**
     * Both the number of dot batches and the dots per batch in the end-screen effect, so
     * fireColors must hold at least this many entries.
     */
    private static final int DOT_TABLE_SIZE = 10;
    private static final int LINE_HEIGHT = 6;
    private static final int WRAP_W = 128;
    private static final int KEY_FIVE = 6; private static final int KEY_FIRE = 17;
    private static final int KEY_LEFT_SOFT = 18;

    public GameCanvas() {

        // The draw code places everything by fixed coordinates up to 128, so it takes the whole
        // display.
        setFullScreenMode(true);

        screenId = 0;

        markedTime = System.currentTimeMillis();

        // Starts run() once on a new thread; from then on run() re-queues itself through
        // callSerially, so the loop continues without this thread.
        new Thread(this).start();

    }

    /**
     * draws the texts of the left and right soft keys at the bottom of the screen
     *
     * @param g
     * @param leftText message index of the left text
     * @param rightText message index of the right text
     */
    public static final void drawSoftKeys(Graphics g, int leftText, int rightText) {

        // left text
        font.drawString(g, messages[leftText], 2, 122);

        // right text, aligned to the right edge
        int rightX = 128 - font.stringWidth(messages[rightText]) - 2;
        // For a right label 30 pixels wide, rightX = 128 - 30 - 2 = 96, leaving the same 2-pixel
        // margin as the left label.
        font.drawString(g, messages[rightText], rightX, 122);

    }

    public final void showNotify() {

        // Only a paused canvas resumes; paused starts true and hideNotify sets it again, so
        // repeated showNotify calls without a hide in between do nothing.
        if (!paused)
            return;

        nameChoice = 0;

        firstFrame = true;

        paused = false;

        // Arms hideNotify so the next hide really pauses.
        onScreen = true;

        skipRender = false;

        needsRepaint = true;

        lastKey = -1;

        // Ignores key presses for the next six run() iterations after resuming.
        blockInput(6);

    }

    public final void hideNotify() {

        // Before the first showNotify, or while currentScreen is 5 or 6, the canvas does not
        // pause: it only forces a full redraw on the next frame and returns.
        if (!onScreen || currentScreen == 5 || currentScreen == 6) {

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

        onScreen = false;
        if (currentTrack == 3) {
            menuMusicDue = false;
        }

        stopMusic();

        // Stops all drawing until showNotify clears it again.
        skipRender = true;

        // Screen 9 goes back to the title; screen 8 with a screenState above 4 sets cursor to 15
        // and, unless screenState is 8, jumps straight to screen 21 by assigning screenId, which
        // skips the counter resets done by setScreen.
        if (screenId == 9) {

            openGameMenu();

        } else if (screenId == 8 && screenState > 4) {

            cursor = 15;

            if (screenState != 8)
                screenId = 21;

        }

        // Also blocks input for six loop iterations.
        needsRepaint = true;
        blockInput(6);

    }

    /**
     * Main loop
     */

    public final void run() {
        // While exitRequested is false, each iteration lowers the blockInput delay by one tick, sleeps 5
        // ms, asks for a repaint and queues itself again.
        if (!exitRequested) {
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
            // without a case draws nothing, but startMenuMusic below still runs.
            case 1:
                drawStartLoader(g);
                break;
            case 0:
                drawIntro(g);
                break;
            case 2:
                drawTextPanel(g);
                break;
            case 5:
                drawSoundQuestion(g);
                break;
            case 27:
                drawStatsLoader(g);
                break;
            case 13:
                drawCompletion(g);
                break;
            case 7:
                drawMainMenu(g, font);
                break;
            case 3:
                drawLogo(g);
                break;
            case 22:
                drawQuitQuestion(g);
                 break;
            case 9:

                drawBoxGame(g);
                break;

            case 8:
                drawChallenge(g);
                break;
            case 17:
                drawGameLoader(g);
                break;
            case 4:
                drawInfoText(g);
                break;
            case 28:
                drawAbout(g);
                break;
            case 14:
                // Alert.update runs first with promotionAction, then Alert.paint draws the same
                // frame; a finished alert on stage 25 or 6 with a pending action switches to
                // screen 16 and raises linkChosen, and any exception in this branch is dropped
                // so the loop keeps running.
                boolean quit = false;
                try {
                    quit = Alert.update(promotionAction);
                    if (Alert.result != 0 && (promotionAction == 25 || promotionAction == 6) && Alert.pendingAction != null) {
                        setScreen(16);
                        linkChosen = true;
                    }
                    Alert.paint(g);

                    // When update reports quit, the message lines are dropped and the main menu,
                    // screen 7, is selected; setScreen sets needsRepaint after paint cleared it,
                    // so the menu is drawn on the next frame.
                    if(quit){
                        lines = null;
                        setScreen(7);
                    }

                    // promotionAction applies to one update only; later frames pass 0 unless
                    // something sets it again.
                    promotionAction = 0;
                    // A pending action that asks to exit on close sets exitRequested, so the next
                    // run() iteration destroys the application.
                    if(Alert.pendingAction != null && Alert.exitOnClose) {
                        exitRequested = true;
                    }
                } catch (Exception e) {

                }
                break;
            case 23:
                drawHelpList(g);
                break;
            case 15:
                drawCompletionPass(g);
                break;
            case 16:
                drawExitQuestion(g);
                break;
            case 20:
                drawLoading(g);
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
                drawGameMenu(g);
                break;
            case 11:
                // statsView selects the view of screen 11: 0 shows the summary, any other value
                // the chart.
                if (statsView == 0) {
                    drawSummary(g);
                }else{
                    drawChart(g);
                }
                break;
            case 18:
                drawNameEntry(g);
                break;
        }

        // Runs at the end of every paintBase call that was not skipped, whichever screen was
        // drawn.
        startMenuMusic();

    }

    /**
     * sets the current screen to display and reset navigation variables
     *
     * @param newScreen New screen id
     */
    private void setScreen(int newScreen) {

        // Screens 17, 20 and 27 start frameCounter at -2; every other screen starts at 0.
        if (newScreen != 17 && newScreen != 20 && newScreen != 27) {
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

        // Entering the main menu clears boardMode and inGame, sets screenState to 1,
        // restores cursor from savedMenuRow and starts bounce at 4 moving up.
        if (newScreen == 7) {

            loadProgress = 0;

            boardMode = false;
            inGame = false;
            screenState = 1;

            // release the resources of the previous game
            if (quizFont != null) {
                // quizFont acts as the marker: the images and image names are dropped only while
                // it is still set, and clearing it keeps a second menu entry from repeating the
                // work.
                backgroundImage = null;
                questionSheet = null;
                quizStrings = null;
                quizFont = null;
            }

            cursor = savedMenuRow;

            bounce = 4;
            bounceUp = true;

            clipCenterX = 128;
            clipCenterY = 108;

            // Menu music restarts on every menu entry except when coming from screen 6.
            if (oldScreen != 6) {
                playMusic(3);
            }
        }

        // These slide values are reset on every screen switch, including the menu.
        clipCenterX = 64;
        clipCenterY = 64;
        clipHalfWidth = 0;
        clipHalfHeight = 0;

        // Keys are ignored for three run() iterations after every switch.
        blockInput(3);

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
        int width = titleFont.stringWidth(s);

        // draw text centered horizontally
        titleFont.drawString(g, s, 128 - width >> 1, y);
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
    public static final void blockInput(int ticks) {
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
                blockInput(3);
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

        // Screen 14 uses the alert mapping; clearing the other field keeps paint from
        // acting on a stale action from the other table, and each press overwrites the previous
        // one, so only the last key before the next paint counts.
        if (screenId == 14) {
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
            case Canvas.KEY_POUND:
                return 12;
            case Canvas.KEY_STAR:
                return 11;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 3;
            case Canvas.KEY_NUM3:
                return 4;
            case Canvas.KEY_NUM4:
                return 5;
            case Canvas.KEY_NUM5:
                return 6;
            case Canvas.KEY_NUM6:
                return 7;
            case Canvas.KEY_NUM7:
                return 8;
            case Canvas.KEY_NUM8:
                return 9;
            case Canvas.KEY_NUM9:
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
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                return 11;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 3;
            case Canvas.KEY_NUM3:
                return 4;
            case Canvas.KEY_NUM4:
                return 5;
            case Canvas.KEY_NUM5:
                return 6;
            case Canvas.KEY_NUM6:
                return 7;
            case Canvas.KEY_NUM7:
                return 8;
            case Canvas.KEY_NUM8:
                return 9;
            case Canvas.KEY_NUM9:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Dispatches the pending lastKey by gameState. Branches that act return at once. States 1, 2,
     * 5 and 7 fall through to the end when no listed key matches, and state 9 is only handled
     * there.
     */
    private void handleState() {
        if (gameState == 1) {
            if (lastKey == 18) {
                openGameMenu();
                return;
            }
            if (lastKey == 17 || lastKey == 6) {
                scrollPageForward();
                return;
            }
            if (lastKey == 19) {
                this.skipPages();
                return;
            }
        } else if (gameState == 2) {
            if (lastKey == 18) {
                openGameMenu();
                return;
            }
            if (lastKey == 17 || lastKey == 6) {
                this.advancePageOrFinish();
                return;
            }
            if (lastKey == 19) {
                this.firstFrame = true;
                answerCallNow();
                drawFlags = 8;
                needsRepaint = true;
                return;
            }
        } else if (gameState == 3) {
            // In state 3, key 6 answers the call and switches drawFlags to the 0x40 tile
            // animation. It also forces a full redraw and clears BitmapFont.busy so paintOfferScene
            // stops drawing the dialog.
            if (lastKey == 6) {
                this.answerCall();
                drawFlags = 64;
                this.firstFrame = true;
                BitmapFont.busy = false;
                return;
            }
        } else if (gameState == 4) {
            if (lastKey == 6) {
                // Without hasCheat, a dialog is shown and the state moves to 7, where only key 18
                // is acted on. Either way the tile animation restarts from frame 0.
                if (hasCheat) {
                    this.offerChoice();
                } else {
                    this.showDialog(120, "^" + messages[121], 120, -1);
                    gameState = 7;
                }
                animFrame = 0;
                drawFlags = 1;
                this.firstFrame = true;
                return;
            }
        } else if (gameState == 5) {
            if (this.callAnswered) {
                if (lastKey == 18) {
                    openGameMenu();
                    return;
                }
                if (lastKey == 19) {
                    // Pushing pageStart past the end of lines makes turnPageByTime take its
                    // finishing branch. Setting frameCounter to 21 makes that happen on this same
                    // call instead of after twenty more frames.
                    pageStart = lines.length + 1;
                    frameCounter = 21;
                    this.turnPageByTime();
                    return;
                }
                if (lastKey == 6 || lastKey == 17) {
                    frameCounter = 21;
                    this.turnPageByTime();
                    return;
                }
            }
        } else if (gameState == 7) {
            if (lastKey == 18) {
                openGameMenu();
                return;
            }
        } else if (gameState == 8) {
            if (!this.dealDeclined) {
                this.handleDealKey();
                return;
            }
        } else if (gameState == 10) {
            this.handleSwapKey();
            return;
        }
        if (gameState == 9 && lastKey == 18) {
            openGameMenu();
        } else if (gameState == 9) {
            // Reached only when key 19, 6 or 17 is pressed and nextPage() is false.
            if (!(lastKey != 19 && lastKey != 6 && lastKey != 17 || this.nextPage())) {
                this.endRemark();
            }
        }
    }

    /**
     * After a deal the game ends on screen 9 with its counters zeroed. resultPending tells drawResult
     * to record the result and add it to the history once it reaches stage 1; any other case goes on
     * to nextRound.
     */
    private void endRemark() {
        frameCounter = 0;
        if (dealAccepted) {
            this.dialog = null;
            frameCounter = 0;
            tileCycles = 0;
            animTick = 0;
            setSubScreen(9);
            this.resultPending = true;
            return;
        }
        nextRound();
    }

    /**
     * Every 21 calls, the window over lines moves forward by pageLines and then narrows to one
     * line. For example, with 5 lines, pageStart 0 and pageLines 2, the window moves to 2, then
     * 3, then 4. After that 4 + 1 is not below 5, so the next timeout switches to state 4 with the
     * slide animation (0x10).
     */
    private void turnPageByTime() {
        if (pageStart + pageLines < lines.length) {
            if (frameCounter++ > 20) {
                pageStart += pageLines;
                frameCounter = 0;
                drawFlags = 64;
                tileCycles = 0;
                pageLines = 1;
                needsRepaint = true;
                panelDirty = true;
                return;
            }
        } else if (frameCounter++ > 20) {
            frameCounter = 0;
            needsRepaint = true;
            gameState = 4;
            animFrame = 0;
            drawFlags = 16;
        }
    }

    /**
     * Flips blinkPhase between 0 and 1 on every fifth call, because frameCounter must already
     * exceed 3 before the post-increment.
     */
    private void toggleBlink() {
        if (frameCounter++ > 3) {
            frameCounter = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Keys 5, 7, 15 and 16 move the highlight between two choices. Key 19 backs out to screen 3,
     * key 18 returns to the title, and keys 17 or 6 confirm the highlighted choice.
     */
    private void handleDealKey() {
        needsRepaint = true;
        if (lastKey == 5 || lastKey == 7 || lastKey == 15 || lastKey == 16) {
            highlightLeft = !highlightLeft;
        } else if (lastKey == 19) {
            frameCounter = 0;
            setSubScreen(3);
            this.phase = 2;
            inputModeA = 1;
        } else if (lastKey == 18) {
            openGameMenu();
        } else if (lastKey == 17 || lastKey == 6) {
            // The left choice starts the dealDeclined blink painted by paintOfferBox. tileCycles is
            // preset to twice the number of lines, so updateTile, which only counts below 2 *
            // pageLines, has no cycles left to run.
            if (highlightLeft) {
                this.dealDeclined = true;
                needsRepaint = true;
                frameCounter = 0;
                tileCycles = 2 * lines.length;
                if (currentTrack != 7) {
                    this.playMusic(7);
                }
                return;
            }
            // The right choice accepts the deal. It keeps the current bankOffer in
            // lastResult and sets revealing, so drawResult only copies its back buffer and skips
            // the live overlay.
            this.lastResult = bankOffer;
            this.dealAccepted = true;
            this.slotFrame = 0;
            frameCounter = 0;
            this.buttonSheet2 = null;
            revealing = true;
            gameState = 9;
            this.firstFrame = true;
            this.showDialog(-1, this.pickChoiceRemark(), 120, -1);
            if (currentTrack != 8) {
                this.playMusic(8);
            }
        }
    }

    /**
     * Same flip as toggleBlink, but timed on animCounter, so it does not disturb steps that use
     * frameCounter.
     */
    private void toggleBlinkSecond() {
        if (animCounter++ > 3) {
            animCounter = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Works like handleDealKey. Here, confirming the right choice first records the letter from
     * boxPrizes and the one-based cell for otherBox before resetting the game.
     */
    private void handleSwapKey() {
        needsRepaint = true;
        if (lastKey == 5 || lastKey == 7 || lastKey == 15 || lastKey == 16) {
            highlightLeft = !highlightLeft;
        } else if (lastKey == 19) {
            frameCounter = 0;
            this.phase = 2;
            setSubScreen(3);
            inputModeA = 1;
            this.firstFrame = true;
            panelDirty = true;
        } else if (lastKey == 18) {
            openGameMenu();
        } else if (lastKey == 17 || lastKey == 6) {
            if (highlightLeft) {
                finalReveal();
            } else {
                ownPrize = boxPrizes[otherBox];
                ownBox = otherBox + 1;
                finalReveal();
            }
        }
    }

    /**
     * Until dealDeclined is set, this only paints the box in the palette colour for the current phase.
     * Once it is set, the box alternates between two colours for blinkTick 0 to 5, with one
     * step every four calls. After that it hands over to state 9 and its dialog.
     */
    private void paintOfferBox(Graphics graphics) {
        if (!this.dealDeclined) {
            graphics.setColor(palette[colorPhase + 5 - 1]);
            graphics.fillRect(75, 65, 49, 12);
            return;
        }
        if (blinkTick <= 5) {
            int colorIndex = 23;
            // Even ticks use colour 12 and odd ticks colour 23, giving three of each before the
            // hand-over.
            if (blinkTick % 2 == 0) {
                colorIndex = 12;
            }
            graphics.setColor(colorPaletteA[colorIndex]);
            graphics.fillRect(75, 65, 49, 12);
        } else {
            gameState = 9;
            frameCounter = 0;
            this.firstFrame = true;
            this.showDialog(-1, this.pickChoiceRemark(), 120, -1);
        }
        if (frameCounter++ > 2) {
            ++blinkTick;
            frameCounter = 0;
        }
        blinkPhase = 0;
        needsRepaint = true;
    }

    /**
     * Each set bit draws its animation inside its own clip rectangle and then advances it one
     * step. Finishing steps rewrite drawFlags, so one animation chains into the next. The clip is
     * always reset to the full 128 by 128 area afterwards.
     */
    public final void paintAnimations(Graphics graphics) {
        if ((drawFlags & 0x80) != 0) {
            drawFlags = 1;
            needsRepaint = true;
        }
        if ((drawFlags & 2) != 0) {
            graphics.setClip(32, 53, 60, 62);
            this.drawStudio(graphics);
            deskSheet.drawFrame(graphics, pulseFrames[animFrame], 64, 65, 0, 0, 0);
            this.updatePulse();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 4) != 0) {
            graphics.setClip(32, 53, 60, 62);
            this.drawStudio(graphics);
            deskSheet.drawFrame(graphics, blinkFrames[animFrame], 64, 65, 0, 0, 0);
            this.updateBlink();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 0x20) != 0) {
            // The flash picture is only redrawn when animCounter is 0, that is once per frame
            // step, while the counter still ticks on every call.
            if (animCounter == 0) {
                graphics.setClip(48, 98, 110, 78);
                this.drawStudio(graphics);
                deskSheet.drawFrame(graphics, 13, 64, 65, 0, 0, 0);
                boxSheet.drawFrame(graphics, 34 + (ownBox - 1), 99, 98, 0, 0, 0);
                deskSheet.drawFrame(graphics, flashFrames[animFrame], 64, 65, 0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
            }
            this.updateFlash();
        }
        if ((drawFlags & 1) != 0) {
            graphics.setClip(57, 40, 15, 15);
            deskSheet.drawAnimFrame(graphics, 14, animTick, 64, 65, 0, 0, 0);
            this.updateTile();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 0x40) != 0) {
            graphics.setClip(57, 40, 15, 15);
            deskSheet.drawAnimFrame(graphics, 14, animTick, 64, 65, 0, 0, 0);
            this.updateTile();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 8) != 0) {
            graphics.setClip(14, 30, 78, 90);
            this.drawStudio(graphics);
            deskSheet.drawFrame(graphics, spinFrames[animFrame], 64, 65, 0, 0, 0);
            this.updateSpin();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 0x10) != 0) {
            graphics.setClip(14, 30, 78, 90);
            this.drawStudio(graphics);
            deskSheet.drawFrame(graphics, slideFrames[animFrame], 64, 65, 0, 0, 0);
            this.updateSlide();
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Steps animTick from 0 to 4, one step every seven calls. Each wrap past 4 counts one cycle in
     * tileCycles, and counting stops after 2 * pageLines cycles with animTick left at 5. With
     * pageLines 2 the tile spins four times.
     */
    private void updateTile() {
        if (tileCycles < 2 * pageLines) {
            if (frameCounter++ > 5) {
                ++animTick;
                frameCounter = 0;
            }
            if (animTick > 4) {
                ++tileCycles;
                animTick = 0;
                // When animTarget is 63, the final cycle also turns on the pulse bit, so the tile
                // animation chains into the pulse animation, which starts at its first frame.
                if (animTarget == 63 && tileCycles >= 2 * pageLines) {
                    drawFlags |= 2;
                    animFrame = 0;
                }
                if (tileCycles >= 2 * pageLines) {
                    animTick = 5;
                }
            }
        }
        needsRepaint = true;
    }

    /**
     * Walks the three pulse frames and then drops drawFlags to 1, replacing every other bit with
     * the tile animation.
     */
    private void updatePulse() {
        if (animCounter++ > pulseDelays[animFrame]) {
            ++animFrame;
            if (animFrame > pulseFrames.length - 1) {
                drawFlags = 1;
                animFrame = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    private void updateBlink() {
        if (animCounter++ > blinkDelays[animFrame]) {
            ++animFrame;
            if (animFrame > blinkDelays.length - 1) {
                animFrame = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * Holds the single flash frame for six calls, then drops back to the tile animation.
     */
    private void updateFlash() {
        if (animCounter++ > flashDelays[animFrame]) {
            ++animFrame;
            if (animFrame > flashDelays.length - 1) {
                drawFlags = 1;
                animFrame = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * After the last frame, animFrame is stepped back so the final frame stays in range. Control
     * then passes to the 0x40 tile animation with fresh timers.
     */
    private void updateSpin() {
        if (animCounter++ > spinDelays[animFrame]) {
            ++animFrame;
            if (animFrame > spinDelays.length - 1) {
                --animFrame;
                drawFlags = 64;
                animTick = 0;
                frameCounter = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * Same ending as updateSpin, but hands over to bit 1 instead of 0x40.
     */
    private void updateSlide() {
        if (animCounter++ > slideDelays[animFrame]) {
            ++animFrame;
            if (animFrame > slideDelays.length - 1) {
                --animFrame;
                drawFlags = 1;
                animTick = 0;
                frameCounter = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * On firstFrame the whole scene is redrawn, including the sprite for ownBox. While a
     * dialog is busy, the dialog is drawn instead of the animations, and firstFrame is set again
     * so the scene is fully repainted once the dialog closes.
     */
    private void paintOfferScene(Graphics graphics) {
        if (this.firstFrame) {
            this.clearScreen(graphics);
            this.backgroundSprite.drawFrame(graphics, 0, 64, 68, 0, 0, 0);
            this.hostSheet.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
            deskSheet.drawFrame(graphics, 0, 64, 65, 0, 0, 0);
            deskSheet.drawFrame(graphics, 13, 64, 65, 0, 0, 0);
            boxSheet.drawFrame(graphics, 34 + (ownBox - 1), 99, 98, 0, 0, 0);
            drawSoftKeys(graphics, 38, 37);
            this.firstFrame = false;
        }
        if (!BitmapFont.busy) {
            this.paintAnimations(graphics);
        } else {
            // busyFrames only grows while this track is not playing, so track 12 starts once, on
            // the sixth busy frame.
            if (currentTrack != 12 && this.busyFrames++ == 5) {
                this.playMusic(12);
            }
            this.dialog.draw(graphics, 0, 0);
            this.firstFrame = true;
        }
        needsRepaint = true;
    }

    private void advanceWhenReady() {
        // Waits for the dialog to finish and then eleven more calls before moving on.
        if (!BitmapFont.busy && frameCounter++ > 10) {
            this.startScreenTransition();
            tileCycles = 0;
            BitmapFont.busy = false;
        }
    }

    private void updateResult() {
        if (lastKey == 18) {
            openGameMenu();
        } else if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
            this.startScreenTransition();
            BitmapFont.busy = false;
        }
    }

    private void startScreenTransition() {
        if (!offerDue) {
            setSubScreen(2);
            resetSelection();
            this.phase = 1;
        } else {
            showRemark();
            frameCounter = 0;
            counterA = -1;
            setSubScreen(4);
            resetSelection();
            bankOffer = this.computeOffer();
            gameState = 2;
            pageLines = 2;
            tileCycles = 0;
            pageStart = 0;
        }
    }

    /**
     * Draws a screen in four stages into a back buffer, one stage every 21 frames. Stage 0 draws
     * the title and amount, stage 1 two message lines, and stage 2 the panel and the reveal. Stage 2
     * also sets frameCounter to 21 so stage 3 follows at once. After the stages, a live overlay is
     * drawn straight onto the screen unless revealing is set. Any exception in the drawing is
     * swallowed, so a failed frame is simply skipped.
     */
    public final void drawResult(Graphics graphics) {
        needsRepaint = true;
        if (frameCounter++ > 20 && this.resultStage < 3) {
            frameCounter = 0;
            ++this.resultStage;
        }
        // Resources load only while bannerSheet is null. releaseResources clears it, so the next
        // entry here loads them again.
        if (bannerSheet == null) {
            this.backBuffer = Image.createImage(128, 128);
            this.backGraphics = this.backBuffer.getGraphics();
            loadResourceTable("/c");
            bannerSheet = this.loadFont(0, 0, null);
            clearCaches();
            loadResourceTable("/cf");
            this.loadFont(0, 0, "\u00a30123456789,P.");
            clearCaches();
        }
        try {
            int balance;
            // For prize indexes above 2 the balance is scaled down by 100, so both comparisons
            // below use prizeValues in the same unit.
            if (ownPrize > 2) {
                balance = bankOffer / 100;
            } else {
                balance = bankOffer;
            }
            if (this.dealAccepted) {
                if (balance >= prizeValues[Math.abs(ownPrize)]) {
                    this.goodResult = true;
                } else {
                    this.goodResult = false;
                    this.firstFrame = false;
                }
            } else if (prizeValues[Math.abs(ownPrize)] >= balance) {
                this.goodResult = true;
            } else {
                this.goodResult = false;
                this.firstFrame = false;
            }
            if (this.resultStage == 0) {
                this.clearScreen(this.backGraphics);
                this.drawBackdrop(this.backGraphics);
                String title = messages[this.dealAccepted ? 145 : 142];
                font.drawString(this.backGraphics, title, 128 - font.stringWidth(title) >> 1, 2);
                String amount = this.formatAmount(this.formatPrice(bankOffer));
                font.drawString(this.backGraphics, amount, 128 - font.stringWidth(amount) >> 1, 10);
            } else if (this.resultStage == 1) {
                String line1 = messages[148];
                font.drawString(this.backGraphics, line1, 128 - font.stringWidth(line1) >> 1, 64);
                String line2 = messages[149];
                font.drawString(this.backGraphics, line2, 128 - font.stringWidth(line2) >> 1, 72);
                if (this.resultPending) {
                    this.resultPending = false;
                    this.recordResult();
                    this.addToHistory();
                }
            } else if (this.resultStage == 2) {
                this.backGraphics.setClip(0, 22, 128, 84);
                this.clearScreen(this.backGraphics);
                this.drawBackdrop(this.backGraphics);
                this.backGraphics.setClip(0, 0, 128, 128);
                if (this.dealAccepted) {
                    this.formatPrice(bestPercent);
                }
                this.paintReveal(this.backGraphics);
                frameCounter = 21;
            } else if (this.resultStage == 3 && revealing) {
                this.paintReveal(this.backGraphics);
            }
            if (!revealing) {
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // draw the overlay straight onto the screen while keeping the back buffer's graphics
                Graphics savedGraphics = this.backGraphics;
                this.backGraphics = graphics;
                if (this.goodResult && !revealing) {
                    // Draws 100 sparks, each a filled circle three pixels across at a random spot
                    // from -3 to 124 on each axis. Colours come from fireColors entries 0 to 9.
                    for (int burst = 0; burst < DOT_TABLE_SIZE; burst++) {
                        for (int spark = 0; spark < DOT_TABLE_SIZE; spark++) {
                            this.backGraphics.setColor(fireColors[spark]);
                            this.backGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3, Math.abs(random.nextInt()) % 128 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    this.paintReveal(this.backGraphics);
                }
                if (!revealing) {
                    if (this.goodResult) {
                        // The HUD frame and the prompt share promptBlink. The prompt shows while
                        // the counter is below 5 and is hidden until it passes 10, when it resets,
                        // so both blink together.
                        if (promptBlink < 5) {
                            bannerSheet.drawFrame(this.backGraphics, 0, 64, 112, 0, 0, 0);
                        } else {
                            bannerSheet.drawFrame(this.backGraphics, 1, 64, 112, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            this.playMusic(11);
                        }
                        bannerSheet.drawFrame(this.backGraphics, 2, 64, 112, 0, 0, 0);
                    }
                }
                if (!revealing && !this.inputLocked) {
                    if (promptBlink++ < 5) {
                        String prompt = messages[48];
                        font.drawString(this.backGraphics, prompt, 128 - font.stringWidth(prompt) >> 1, 121);
                    } else if (promptBlink > 10) {
                        promptBlink = 0;
                    }
                }
                if (!revealing && this.inputLocked) {
                    if (this.goodResult && this.firstFrame) {
                        this.slidingBoxX = 0;
                        this.firstFrame = false;
                    }
                    if (this.goodResult) {
                        deskSheet.drawFrame(this.backGraphics, 15, this.slidingBoxX, 48, 0, 0, 0);
                        if (!this.firstFrame) {
                            this.backGraphics.setClip(20, 64, 15, 15);
                            deskSheet.drawAnimFrame(this.backGraphics, 16, animTick, 20, 64, 0, 0, 0);
                            this.backGraphics.setClip(0, 0, 128, 128);
                        }
                    } else {
                        this.firstFrame = false;
                    }
                    if (!this.firstFrame) {
                        // Lines are wrapped once and cached until handleResultKey clears them. Here
                        // pageLines becomes the full line count, so the box shows every line.
                        if (lines == null) {
                            if (!this.dealAccepted) {
                                lines = panelFont.wrapText(messages[185], 110);
                            } else {
                                normalizePrice(this.formatAmount(this.formatPrice(bankOffer)));
                                lines = panelFont.wrapText(messages[186], 120);
                            }
                            pageStart = 0;
                            pageLines = lines.length;
                        }
                        // Eight pixels per line plus padding, placed to end above y 48. With 2
                        // lines the box is 20 high, so it is drawn at y 15 with height 22.
                        int boxHeight = pageLines * 8 + 4;
                        try {
                            this.drawTextRect(this.backGraphics, lines, 4, 48 - boxHeight - 1 - 2 - 10, 120, boxHeight + 2);
                        } catch (Exception exception) {
                        }
                        if (promptBlink++ < 5) {
                            String prompt = messages[48];
                            font.drawString(this.backGraphics, prompt, 128 - font.stringWidth(prompt) >> 1, 121);
                        } else if (promptBlink > 10) {
                            promptBlink = 0;
                        }
                    }
                }
                this.backGraphics = savedGraphics;
            } else {
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception exception) {
        }
        if (!revealing && this.goodResult && currentTrack != 1) {
            this.playMusic(1);
        }
    }

    /**
     * Amounts under 100 get a "P" suffix. Larger ones are divided by 100, which drops the
     * remainder, and get the pound sign. For example 50 gives "50P" and 250 gives "2£".
     */
    public final String formatPrice(int amount) {
        if (amount < 100) {
            return amount + "P";
        }
        return amount / 100 + "\u00a3";
    }

    /**
     * Turns a pence string into pounds with a comma and the sign at the end. "5P" gives "0,05£"
     * and "50P" gives "0,50£". A leading pound sign is moved to the end, so "£12" gives "12£".
     * Strings of one character or less come back unchanged.
     */
    public static final String normalizePrice(String text) {
        int length;
        if ((length = text.length()) > 1) {
            if (text.charAt(length - 1) == 'P' && text.charAt(length - 2) >= '0' && text.charAt(length - 2) <= '9') {
                text = length <= 2 ? "0,0" + text.substring(0, length - 1) + "\u00a3" : "0," + text.substring(0, length - 1) + "\u00a3";
            } else if (text.charAt(0) == '\u00a3') {
                text = text.substring(1) + "\u00a3";
            }
        }
        return text;
    }

    /**
     * Puts a dot every three digits, counted from the right, and keeps any leading or trailing
     * pound sign. For example "1234567£" gives "1.234.567£". Both insert positions are taken from
     * the unmodified length; the second one is further left, so the first dot does not shift it.
     * The text must not be empty, since charAt(0) is read first.
     */
    public final String formatAmount(String text) {
        boolean hadPrefix = false;
        boolean hadSuffix = false;
        if (text.charAt(0) == '\u00a3') {
            text = text.substring(1);
            hadPrefix = true;
        }
        if (text.charAt(text.length() - 1) == '\u00a3') {
            text = text.substring(0, text.length() - 1);
            hadSuffix = true;
        }
        StringBuffer buffer = new StringBuffer(text);
        if (text.length() >= 4) {
            buffer.insert(text.length() - 3, '.');
            if (text.length() >= 7) {
                buffer.insert(text.length() - 6, '.');
            }
        }
        text = new String(buffer);
        if (hadPrefix) {
            text = "\u00a3" + text;
        }
        if (hadSuffix) {
            text = text + "\u00a3";
        }
        return text;
    }

    /**
     * On the first call after a frame in which the player can afford the price, input is locked
     * and the cached lines are dropped, so drawResult wraps its message again. Once slotFrame
     * reaches 11 and firstFrame is clear, the state is cleared and the canvas moves on.
     */
    private void handleResultKey() {
        if (!revealing && this.firstFrame && !this.inputLocked && this.goodResult) {
            lines = null;
            pageLines = 2;
            this.inputLocked = true;
            return;
        }
        if (this.slotFrame >= 11 && !revealing && !this.firstFrame) {
            this.stopMusic();
            this.releaseAndReturn();
        }
    }

    /**
     * Resources are released and the collector is asked to run before loadFonts, so the old images
     * can be freed before new ones are loaded. lastKey is cleared so the key that ended this
     * screen is not handled again on screen 11.
     */
    private void releaseAndReturn() {
        previousScreen = -1;
        this.cursor = this.savedMenuRow;
        this.releaseResources();
        System.gc();
        this.loadFonts();
        this.setScreen(11);
        lastKey = -1;
        needsRepaint = true;
    }

    /**
     * Also resets the drawResult stage, slidingBoxX, revealing, hasCheat and frameCounter to their
     * starting values, so the next pass through drawResult starts at stage 0 with fresh
     * resources.
     */
    private void releaseResources() {
        this.splashImage = null;
        this.bottomSheet = null;
        this.backBuffer = null;
        this.buttonSheet2 = null;
        this.dialog = null;
        this.resultStage = 0;
        this.inputLocked = false;
        this.slidingBoxX = -65;
        frameCounter = 0;
        offerDue = false;
        slotFrameBase = 0;
        this.charIndex = 0;
        hasCheat = false;
        revealing = false;
        this.backgroundSprite = null;
        boxSheet = null;
        bannerSheet = null;
        slotSheet = null;
        this.spriteD = null;
        this.pointerSheet = null;
        this.priceFont = null;
        this.panelSheet = null;
        this.iconSprite = null;
        this.backgroundSheet = null;
        this.deskSheet = null;
        this.slotOffsetY = 5;
    }

    /**
     * Draws a black well inside two outline rectangles and then the reel frame slotFrame. While
     * slotFrame is below 8 it also overlays the symbol frame slotFrameBase + 94 + n - 1, where n
     * is ownBox on screen 9 and the box number at selRow/selCol on other screens.
     */
    private void paintReveal(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(12, 20, 103, 87);
        g.setColor(-7178423);
        g.drawRect(13, 21, 101, 85);
        g.setColor(0);
        g.fillRect(14, 22, 100, 84);
        slotSheet.drawFrame(g, slotFrame, 53 + slotOffsetX, 56 + slotOffsetY, 0, 0, 0);
        if (slotFrame < 8) {
            if (currentScreen == 9) {
                slotSheet.drawFrame(g, slotFrameBase + 94 + ownBox - 1, 53 + slotOffsetX + 3, 56 + slotOffsetY - 12, 0, 0, 0);
            } else {
                slotSheet.drawFrame(g, slotFrameBase + 94 + boxGrid[selRow][selCol] - 1, 53 + slotOffsetX + 3,
                        56 + slotOffsetY - 12, 0, 0, 0);
            }
        }
        // Frame 10 only builds the amount string. From frame 11 on, the amount is drawn centred
        // near x 53 + slotOffsetX.
        if (slotFrame == 10) {
            currentCostString();
            g.setClip(0, 0, 128, 128);
        } else if (slotFrame > 10) {
            String finalString = currentCostString();
            int fX = 68 - (priceFont.stringWidth(finalString) >> 1) + slotOffsetX - 15;
            int fY = 31 + slotOffsetY + 33;
            priceFont.drawString(g, finalString, fX, fY - 3 + 1);
        }
        // advance the reel animation, then react to the prize it stopped on
        if (slotFrame < 11) {
            // frameCounter++ >= 0 holds for any non-negative delay, so slotFrame gains one per paint
            // until it reaches 11. A negative frameCounter postpones the start.
            if (frameCounter++ >= 0) {
                frameCounter = 0;
                slotFrame++;
            }
        } else if (currentScreen == 9) {
            // On screen 9 the spin ends a couple of paints after the reel stops.
            if (frameCounter++ > 1) {
                revealing = false;
            }
        } else if (frameCounter++ > 14) {
            if (currentScreen == 2) {
                slotFrame = 0;
                revealing = false;
                endReveal();
            }
        } else if (frameCounter++ > 1 && currentScreen != 9) {
            // The prize is judged at openedRow/openedCol, not selRow/selCol. Prize indices below 13
            // play track 4 and mark a small win; all others play track 5 and mark a big win. The
            // currentTrack test stops the call from repeating while that track is current.
            if (boxPrizes[boxGrid[openedRow][openedCol] - 1] < 13) {
                if (currentTrack != 4) {
                    playMusic(4);
                    smallPrizeWon = true;
                }
            } else if (currentTrack != 5) {
                playMusic(5);
                bigPrizeWon = true;
            }
        }
    }

    /**
     * Builds the amount text for the box at row x, column y. For example, if the box maps to prize
     * index 1 and prizeValues[1] is 50, the text becomes "50P" before formatAmount.
     */
    private String priceText(int x, int y) {
        String finalString = "" + prizeValues[boxPrizes[boxGrid[x][y] - 1]];
        String temp;
        if (boxPrizes[boxGrid[x][y] - 1] < 3) {
            temp = finalString + "P";
        } else {
            temp = finalString + "\u00a3";
        }
        return formatAmount(temp);
    }

    private String currentCostString() {
        String finalString;
        if (currentScreen != 9) {
            finalString = priceText(selRow, selCol);
        } else {
            String temp;
            // For a prize index above 2 the value is scaled to pence and back. A value of 10
            // gives cost 1000, which gives "10" plus a pound sign. Only a value of 0 falls under
            // 100 and is shown in pence. Math.abs makes a negative ownPrize read the same
            // entry as its positive value.
            if (ownPrize > 2) {
                int cost = prizeValues[Math.abs(ownPrize)] * 100;
                if (cost < 100) {
                    temp = cost + "P";
                } else {
                    temp = cost / 100 + "\u00a3";
                }
            } else {
                int cost = prizeValues[Math.abs(ownPrize)];
                temp = cost + "P";
            }
            finalString = formatAmount(temp);
        }
        return finalString;
    }

    /**
     * Loads the same font as step 5 of drawStartLoader, so drawGameMenu can still draw if that step has
     * not filled titleFont.
     */
    private void loadTitleFont() {
        loadResourceTable("/igms");
        titleFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8");
        clearCaches();
    }

    /**
     * Draws the options menu from messages 15 to 19. Rows are 13 px apart: y = 64 - (2 - item) *
     * 13 - 4 gives 34 for the first row, 60 for the middle row and 86 for the last.
     */
    private void drawGameMenu(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (titleFont == null) {
            loadTitleFont();
        }
        clearScreen(g);
        drawBackdrop(g);
        int itemNum = 0;
        for (int i = 15; i <= 19; i++) {
            String str = messages[i];
            // The second row appends messages[11] or messages[12] depending on musicEnabled.
            if (i == 16) {
                if (musicEnabled) {
                    str += " " + messages[11];
                } else {
                    str += " " + messages[12];
                }
            }
            int strWidth = font.stringWidth(str);
            int x = 64 - (strWidth >> 1);
            int y = 64 - (2 - itemNum) * 13 - 4;
            font.drawString(g, str, x, y);
            // Arrows are drawn on both sides of the highlighted row, pushed outward by bounce,
            // which advanceBounce(5) moves each paint. needsRepaint stays true so the menu keeps
            // animating.
            if (cursor == i) {
                font.drawPart(g, 1, 0, x - 6 - bounce - 3, y, 0, 0, 0);
                font.drawPart(g, 1, 0, x + strWidth + 6 + bounce + 3, y, 1, 0, 0);
                advanceBounce(5);
            }
            itemNum++;
        }
        drawSoftKeys(g, 34, 40);
        needsRepaint = true;
    }

    /**
     * Up and down wrap cursor within 15 to 19; for example, up from 15 goes to 19. The select keys
     * hand over to activateItem.
     */
    private void handleGameMenuKey() {
        switch (lastKey) {
            case 3:
            case 13:
                cursor--;
                if (cursor < 15) {
                    cursor = 19;
                }
                needsRepaint = true;
                return;
            case 6:
            case 17:
            case 18:
                activateItem();
                needsRepaint = true;
                break;
            case 9:
            case 14:
                cursor++;
                if (cursor > 19) {
                    cursor = 15;
                }
                needsRepaint = true;
                return;
            default:
                break;
        }
    }

    /**
     * Acts on the highlighted menu row. Some rows change currentScreen directly; others queue
     * screenId.
     */
    private void activateItem() {
        switch (cursor) {
            // In a game this row returns to screen 8. Outside a game it restores resumeScreen,
            // and panelDirty is set unless previousScreen is 2.
            case 15:
                firstFrame = true;
                if (inGame) {
                    screenId = 8;
                    playMusic(9);
                    break;
                }
                if (previousScreen != 2) {
                    panelDirty = true;
                }
                setSubScreen(resumeScreen);
                break;
            case 16:
                // Turning music off calls stopMusic.
                musicEnabled = !musicEnabled;
                if (!musicEnabled) {
                    stopMusic();
                }
                if (inGame) {
                    playMusic(9);
                }
                break;
            case 17:
                firstFrame = true;
                // The cursor is reset so the next screen starts at its first entry.
                cursor = 0;
                screenId = 23;
                if (inGame) {
                    playMusic(9);
                }
                break;
            case 18:
                if (inGame) {
                    screenId = 22;
                    playMusic(9);
                    break;
                }
                // Outside a game this switches screens immediately instead of through screenId.
                currentScreen = 6;
                break;
            case 19:
                screenId = 16;
                if (inGame) {
                    playMusic(9);
                }
                break;
            default:
                break;
        }
        // Leaving the title screens (currentScreen above 1) also requests track 9.
        if (currentScreen > 1) {
            playMusic(9);
        }
    }

    /**
     * Shows messages[21] centred at y 62, with soft keys 41 and 42.
     */
    private void drawQuitQuestion(Graphics g) {
        clearScreen(g);
        String question = messages[21];
        font.drawString(g, question, 64 - (font.stringWidth(question) >> 1), 62);
        drawSoftKeys(g, 41, 42);
    }

    private void handleQuitKey() {
        // Key 18 quits to the main screen: it restores the cursor from savedMenuRow, sets
        // loaderDelay to -10, switches to screen 20, clears the game flags and sets screenState to 1.
        if (lastKey == 18) {
            previousScreen = -1;
            currentScreen = 0;
            cursor = savedMenuRow;
            loaderDelay = -10;
            setScreen(20);
            inGame = false;
            boardMode = false;
            screenState = 1;
            releaseResources();
            needsRepaint = true;
            return;
        }
        // Key 19 goes to screen 21 during a game and to screen 5 otherwise.
        if (lastKey == 19) {
            if (inGame) {
                screenId = 21;
            } else {
                currentScreen = 5;
            }
            needsRepaint = true;
        }
    }

    /**
     * Turns to the next page if one remains and returns true; otherwise it returns false and
     * changes nothing. With 7 lines and 4 per page, the first call moves pageStart from 0 to 4 and
     * returns true (4 < 7). A second call would need 8 < 7, so it returns false.
     */
    public final boolean nextPage() {
        if (pageStart + pageLines < lines.length) {
            tileCycles = 0;
            pageStart += pageLines;
            panelDirty = true;
            frameCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Wraps messages[i] + str, or str alone when i is -1, to maxWidth using panelFont.
     */
    private void showDialog(int i, String str, int maxWidth, int line) {
        lines = null;
        if (i != -1) {
            lines = panelFont.wrapText(messages[i] + str, maxWidth);
        } else {
            lines = panelFont.wrapText(str, maxWidth);
        }
        // When line is -1, more than three lines are split into two pages: 7 lines give (7 + 1) /
        // 2 = 4 per page. Three or fewer lines fit on one page. Any other value of line sets the
        // page size directly.
        if (line == -1) {
            if (lines.length > 3) {
                pageLines = (lines.length + 1) / 2;
            } else {
                pageLines = lines.length;
            }
        } else {
            pageLines = line;
        }
        pageStart = 0;
        // The panel is 10 px wider than the text and 8 px per line plus 6 tall. With 4 lines the
        // height is 38 and panelY is 31 - 38 - 1 = -8, which drawTextPanel clamps to 1.
        maxWidth += 10;
        int height = pageLines * 8 + 6;
        panelX = 64 - (maxWidth >> 1);
        panelY = 31 - height - 1 - 2 + 2;
        panelWidth = maxWidth;
        panelHeight = height;
        tileCycles = 0;
        panelDirty = true;
        // The dialog shows these pages until the game clears busy
        BitmapFont.busy = true;
    }

    private void drawTextPanel(Graphics g, int x, int y, int width, int height) {
        // Repaints the strip across the top of the screen behind the panel before the clip is
        // reset.
        g.setClip(x - 2, -5, width + 4, 30);
        drawStudio(g);
        g.setClip(0, 0, 128, 128);
        if (y < 0) {
            y = 1;
        }
        drawPanelFrame(g, x, y, width, height);
        drawTextLines(g, lines, x, y, width, height);
    }

    private void drawTextRect(Graphics g, String[] lines, int x, int y, int width, int height) {
        drawPanelFrame(g, x, y, width, height);
        drawTextLines(g, lines, x, y, width, height);
    }

    /**
     * Tiles the panel border from panelSheet: part 0 forms the horizontal edges, part 1 the sides,
     * and part 2 the corners, with draw modes 0 to 3. The edge clips are inset 6 px so the edges
     * do not run into the corner pieces.
     */
    private void drawPanelFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        int edgeWidth = panelSheet.partWidth(0);
        int sideHeight = panelSheet.partHeight(1);
        int sideY = y + panelSheet.partHeight(0);
        int topX = x;
        int sideWidth = panelSheet.partWidth(1);
        // top edge
        g.setClip(x + 6, y, width - 12, height);
        int topEnd = topX + width;
        for (; topX < topEnd; topX += edgeWidth) {
            panelSheet.drawPart(g, 0, 0, topX, y, 0, 0, 0);
        }
        // side edges with white fill between them
        int middleEnd = sideY + height;
        g.setClip(x, y, width, height - 6);
        for (; sideY < middleEnd; sideY += sideHeight) {
            panelSheet.drawPart(g, 0, 1, x, sideY, 0, 0, 0);
            g.setColor(-1);
            g.fillRect(x + sideWidth, sideY, width - sideWidth, sideHeight);
            panelSheet.drawPart(g, 0, 1, x + width, sideY, 1, 0, 0);
        }
        // corners
        g.setClip(x, y, width, height);
        panelSheet.drawPart(g, 0, 2, x, y, 0, 0, 0);
        panelSheet.drawPart(g, 0, 2, x + width, y, 1, 0, 0);
        panelSheet.drawPart(g, 0, 2, x, y + height, 2, 0, 0);
        panelSheet.drawPart(g, 0, 2, x + width, y + height, 3, 0, 0);
        // bottom edge
        g.setClip(x + 6, y, width - 12, height);
        int bottomEnd = x + width;
        for (int edgeX = x; edgeX < bottomEnd; edgeX += edgeWidth) {
            panelSheet.drawPart(g, 0, 0, edgeX, y + height, 2, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
        // A pointerSheet marker is added below the panel at x 39 on screens 0, 4 and 7, at x 29 in
        // mode 1 on screen 9, and not at all on other screens.
        if (currentScreen != 0 && currentScreen != 4 && currentScreen != 7) {
            if (currentScreen == 9) {
                pointerSheet.drawPart(g, 0, 0, 29, y + height - 2, 1, 0, 0);
            }
            return;
        }
        pointerSheet.drawPart(g, 0, 0, 39, y + height - 2, 0, 0, 0);
    }

    /**
     * Draws only the current page, lines pageStart to pageStart + pageLines - 1, skipping indices past
     * the end. Each line is centred on x 64, 8 px apart, starting 4 px below the top.
     */
    private void drawTextLines(Graphics g, String[] lines, int x, int y, int width, int height) {
        y += 4;
        for (int i = pageStart; i < pageStart + pageLines; i++) {
            if (i < lines.length) {
                panelFont.drawString(g, lines[i], 64 - (panelFont.stringWidth(lines[i]) >> 1), y);
                y += 8;
            }
        }
    }

    /**
     * Picks a random remark, and the order of the tests decides which group is used. A small win
     * only gives messages 90 or 91, and a big win only gives 96 or 97. Math.abs(random.nextInt() %
     * n) yields 0 to n - 1.
     */
    private String pickRemark() {
        if (smallPrizeWon && !bigPrizeWon) {
            return messages[90 + Math.abs(random.nextInt() % 2)];
        }
        if (bigPrizeWon && !smallPrizeWon) {
            return messages[96 + Math.abs(random.nextInt() % 2)];
        }
        // True when prize 25 is in play and is not the player's own, or when it is out and is; this gives
        // messages 98 to 101.
        if (!prizeOut[25] && ownPrize != 25 || ownPrize == 25 && prizeOut[25]) {
            return messages[98 + Math.abs(random.nextInt() % 4)];
        }
        if (prizeOut[25] && ownPrize != 25 || prizeOut[24] || prizeOut[23] || prizeOut[22] || prizeOut[21]) {
            if (!prizeOut[25] && ownPrize != 25 || !prizeOut[24] || !prizeOut[23] || !prizeOut[22]
                    || !prizeOut[21]) {
                // avoid repeating the previous message
                int temp;
                // Redraws until the pick differs from the previous one, so the same message from
                // 108 to 110 never appears twice in a row.
                while ((temp = Math.abs(random.nextInt()) % 3) == lastRemarkPick) {
                }
                lastRemarkPick = temp;
                return messages[108 + lastRemarkPick];
            }
            return messages[105 + Math.abs(random.nextInt() % 3)];
        }
        return messages[102 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Chooses the remark after the choice. Without a deal, closedBoxes is countRemaining() + 1.
     * A value of 2 selects messages 127 to 129. Prize 25 in play selects 133 to 135. A value of 5
     * with exactly one of prizes 21 to 23 in play selects 130 to 132. Otherwise one of 136 to 138 is
     * used, never repeating the previous pick.
     */
    private String pickChoiceRemark() {
        String s;
        if (!dealAccepted) {
            int closedBoxes = countRemaining() + 1;
            if (closedBoxes == 2) {
                s = messages[127 + Math.abs(random.nextInt() % 3)];
            } else if (!prizeOut[25]) {
                s = messages[133 + Math.abs(random.nextInt() % 3)];
            } else if (closedBoxes == 5 && singleTopPrizeLeft()) {
                s = messages[130 + Math.abs(random.nextInt() % 3)];
            } else {
                // avoid repeating the previous message
                int temp;
                while ((temp = Math.abs(random.nextInt()) % 3) == lastChoiceRemarkPick) {
                }
                lastChoiceRemarkPick = temp;
                s = messages[136 + lastChoiceRemarkPick];
            }
        } else {
            // After a deal the same prize 25 test as in pickRemark chooses 125 or 126;
            // otherwise 122 to 124.
            if (!prizeOut[25] && ownPrize != 25 || ownPrize == 25 && prizeOut[25]) {
                s = messages[125 + Math.abs(random.nextInt() % 2)];
            } else {
                s = messages[122 + Math.abs(random.nextInt() % 3)];
            }
        }
        return s;
    }

    /**
     * Only prizes 21, 22 and 23 are counted; 24 and 25 are ignored.
     */
    private boolean singleTopPrizeLeft() {
        int prizesLeft = 0;
        for (int i = 21; i < 24; ++i) {
            if (!prizeOut[i]) {
                ++prizesLeft;
            }
        }
        if (prizesLeft == 1) {
            return true;
        }
        return false;
    }

    // Loads one group of startup resources per call.
    private void drawStartLoader(Graphics g) {
        // The backdrop, bar and loading frame are drawn only while firstFrame is set.
        if (firstFrame) {
            clearScreen(g);
            drawProgressBar(g);
            bootSheet.drawFrame(g, 0, 64, 64, 0, 0, 0);
        }
        try {
            // Each call runs the step equal to the current frameCounter and then increments it. A
            // start value of 0 runs no step, and step 10 ends loading by switching to screen 3.
            // Any exception is swallowed, so a failed step leaves its resource null and the next
            // call continues.
            switch (frameCounter++) {
                case 1: {
                    // strings
                    loadProgress = 10;
                    Vector allV = new Vector();
                    messages = loadStringTable("/aboutmaster_6.str");
                    for (int i = 1; i < 34; i++) {
                        allV.addElement(messages[i]);
                    }
                    messages = loadStringTable("/aboutport_6.str");
                    for (int i = 1; i < 34; i++) {
                        allV.addElement(messages[i]);
                    }
                    aboutPages = new String[allV.size()];
                    allV.copyInto(aboutPages);
                    introTexts = loadStringTable("/introminigame_6.str");
                    messages = loadStringTable("/strings_6.str");
                    GameApp.init();
                    break;
                }
                case 2:
                    loadProgress = 20;
                    persistRecords(false);
                    persistHistory(false);
                    splashImage = loadImage("/endemol.png");
                    break;
                case 3:
                    loadProgress = 35;
                    loadBoardSheet();
                    fullVersion = GameApp.fullVersion;
                    break;
                case 4: // fonts
                    loadProgress = 50;
                    // Each group opens a resource pack, reads fonts by entry index, then calls
                    // clearCaches before the next group is opened.
                    loadResourceTable("/f");
                    panelFont = loadFont(1, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8\"");
                    font = loadFont(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8\"");
                    clearCaches();
                    break;
                case 5:
                    loadProgress = 65;
                    loadResourceTable("/igms");
                    titleFont = loadFont(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8");
                    clearCaches();
                    break;
                case 6:
                    loadProgress = 75;
                    loadResourceTable("/ab");
                    hostSheet = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 7:
                    loadProgress = 75;
                    loadResourceTable("/igp");
                    activeSprite = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 8:
                    loadProgress = 100;
                    try {
                        // A missing tick image just leaves tickImage null.
                        tickImage = Image.createImage("/tick.png");
                    } catch (Exception e) {
                    }
                    break;
                case 9:
                    loadProgress = 100;
                    loadResourceTable("/sf");
                    totalFont = loadFont(0, 0, "\u00a30123456789,P.");
                    amountFont = loadFont(1, 0, "\u00a30123456789,P.");
                    clearCaches();
                    break;
                case 10:
                    loadProgress = 100;
                    bootSheet = null;
                    setScreen(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        drawProgressBar(g);
        needsRepaint = true;
    }

    // Loads one group of in-game resources per call.
    private void drawGameLoader(Graphics g) {
        // While loading, a pound amount from prizeValues[frameCounter * 2 + 9] is shown, read before
        // the switch increments the counter. For example, step 3 shows entry 15, and a negative
        // counter shows entry 3.
        clearScreen(g);
        drawProgressBar(g);
        if (frameCounter >= 0) {
            font.drawText(g, formatAmount("\u00a3" + prizeValues[frameCounter * 2 + 9]), 0, 95, 128, 0, LINE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawText(g, formatAmount("\u00a3" + prizeValues[3]), 0, 95, 128, 0, LINE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawProgressBar(g);
        try {
            switch (frameCounter++) {
                case 1:
                    menuMusicDue = true;
                    tickImage = null;
                    loadResourceTable("/w");
                    deskSheet = loadFont(2, 0, null);
                    bottomSheet = loadFont(1, 0, null);
                    backgroundSprite = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 2:
                    loadProgress = 30;
                    loadResourceTable("/b");
                    boxSheet = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 3:
                    loadProgress = 40;
                    loadResourceTable("/cb");
                    slotSheet = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 4: // score numbers
                    loadProgress = 50;
                    loadResourceTable("/pt");
                    spriteD = loadFont(0, 0, "\u00a30123456789,P.");
                    buttonSheet2 = loadFont(1, 0, null);
                    priceFont = loadFont(2, 0, "\u00a30123456789,P.");
                    clearCaches();
                    // priceStyle is set only after priceFont has loaded.
                    priceFont.priceStyle = true;
                    break;
                case 5:
                    loadProgress = 70;
                    loadResourceTable("/d");
                    panelSheet = loadFont(0, 0, null);
                    pointerSheet = loadFont(1, 0, null);
                    clearCaches();
                    break;
                case 6:
                    loadProgress = 90;
                    break;
                case 7:
                    loadProgress = 100;
                    startBoxGame();
                    break;
                // The last step loads the list font, opens message 62 as a 110 px text page on
                // screen 9 with drawFlags 128, and resets frameCounter to 0 for that screen.
                case 8:
                    animTick = 0;
                    loadResourceTable("/s");
                    dialog = loadFont(0, 0, null);
                    clearCaches();
                    loadProgress = 100;
                    currentScreen = -1;
                    animTarget = 62;
                    animFrame = 0;
                    setSubScreen(0);
                    drawFlags = 128;
                    setScreen(9);
                    showDialog(62, "", 110, -1);
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        drawSoftKeys(g, 40, 40);
        needsRepaint = true;
    }

    // Loading progress bar.
    public static final void drawProgressBar(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(progressBorderColor);
        g.drawRoundRect(33, 102, 61, 3, 2, 2);
        g.setColor(progressFillColor);
        g.fillRect(34, 103, loadProgress * 60 / 100, 2);
    }

    /**
     * Builds a font from entry resource of the loaded pack. Any exception yields null instead of
     * propagating.
     */
    private BitmapFont loadFont(int resource, int offset, String characters) {
        try {
            BitmapFont bf = new BitmapFont(characters);
            bf.load(getResourceBytes(resource), offset, 1, false);
            return bf;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Clears the screen and draws frame 2 of hostSheet centred at (64, 64).
     */
    private void paintHostPicture(Graphics g) {
        clearScreen(g);
        hostSheet.drawFrame(g, 2, 64, 64, 0, 0, 0);
    }

    /**
     * Clears and redraws only a rectangle around clipCenterX/clipCenterY, then draws its top and
     * bottom lines out to x 128. With centre (64, 64) and half sizes 20 and 10, the clip starts at
     * x 43, y 54 and is 42 by 21.
     */
    private void paintClipFrame(Graphics g) {
        g.setClip(clipCenterX - clipHalfWidth - 1, clipCenterY - clipHalfHeight, 1 + 2 * clipHalfWidth + 1,
                2 * clipHalfHeight + 1);
        clearScreen(g);
        g.setClip(clipCenterX - clipHalfWidth - 1, clipCenterY - clipHalfHeight, 1 + 2 * clipHalfWidth + 1 + 1,
                2 * clipHalfHeight + 1 + 1);
        paintHostPicture(g);
        g.setColor(-11640626);
        g.drawLine(clipCenterX - clipHalfWidth - 1, clipCenterY - clipHalfHeight, 128, clipCenterY - clipHalfHeight);
        g.drawLine(clipCenterX - clipHalfWidth - 1, clipCenterY + clipHalfHeight, 128, clipCenterY + clipHalfHeight);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Text is centred on the 128-pixel-wide screen as (128 - width) >> 1, so a 40-pixel string
     * starts at x 44.
     */
    private void drawSummary(Graphics g) {
        clearScreen(g);

        drawBackdrop(g);

        // Title
        String title = messages[4];
        drawArrows(g, 1, 22, 2, 106);
        advanceBounce(5);
        drawCenteredText(g, title, 2);

        // Total amount won
        int current;
        String label = messages[32] + " " + messages[25];
        current = font.stringWidth(label);
        font.drawString(g, label, (128 - current) >> 1, 17);
        // Pence are padded to two digits: pounds 12 and totalPence 5 give "£12,05", totalPence 42
        // gives "£12,42".
        String money = formatAmount("\u00a3" + totalPounds);
        if (totalPence <= 9) {
            label = money + ",0" + totalPence;
        } else {
            label = money + "," + totalPence;
        }

        current = totalFont.stringWidth(label);
        totalFont.drawString(g, label, (128 - current) >> 1, 25);

        // Highest and lowest amounts of the normal game
        String caption = messages[26];
        // The template is passed through joinStrings twice, once for its %S marker and once for
        // its %N marker.
        label = joinStrings(caption, "%S", messages[24]);
        label = joinStrings(label, "%N", messages[33]);
        current = font.stringWidth(label);
        font.drawString(g, label, (128 - current) >> 1, 37);
        money = formatPrice(highA);
        current = amountFont.stringWidth(money);
        amountFont.drawString(g, formatAmount(money), (128 - current) >> 1, 45);

        caption = messages[27];
        label = joinStrings(caption, "%S", messages[24]);
        label = joinStrings(label, "%N", messages[33]);
        current = font.stringWidth(label);
        font.drawString(g, label, (128 - current) >> 1, 57);

        money = formatPrice(lowA);
        current = amountFont.stringWidth(money);
        amountFont.drawString(g, formatAmount(money), (128 - current) >> 1, 65);

        // Highest and lowest amounts of games ended by a deal
        caption = messages[31];
        current = font.stringWidth(caption);
        font.drawString(g, caption, (128 - current) >> 1, 77);

        money = formatPrice(highB);
        current = amountFont.stringWidth(money);
        amountFont.drawString(g, formatAmount(money), (128 - current) >> 1, 85);

        caption = messages[30];
        current = font.stringWidth(caption);
        font.drawString(g, caption, (128 - current) >> 1, 97);

        money = formatPrice(lowB);
        current = amountFont.stringWidth(money);
        amountFont.drawString(g, formatAmount(money), (128 - current) >> 1, 105);

        // promptBlink++ compares the old value, so the prompt shows while it was 0 to 4 and hides
        // while it was 5 to 10, when it reaches 11 and restarts at 0: 5 frames on, 6 off.
        if (currentScreen == 0) {
            drawSoftKeys(g, 40, 35);
        } else if (promptBlink++ < 5) {
            // Blinking prompt
            String prompt = messages[160];
            font.drawString(g, prompt, (128 - font.stringWidth(prompt)) >> 1, 121);
        } else if (promptBlink > 10) {
            promptBlink = 0;
        }

        needsRepaint = true;
    }

    /**
     * Keys 5, 15, 7 and 16 toggle statsView between 0 and 1 on either screen; key 19 leaves
     * screen 0 for screen 7, and keys 6 and 17 on other screens reset frameCounter and
     * currentScreen and go to screen 20.
     */
    private void handleStatsKey() {
        if (currentScreen == 0) {
            if (lastKey == 19) {
                setScreen(7);
                statsView = 0;
                return;
            }
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (statsView == 0) {
                    statsView = 1;
                } else {
                    statsView = 0;
                }
                needsRepaint = true;
                return;
            }
        } else {
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (statsView == 0) {
                    statsView = 1;
                } else {
                    statsView = 0;
                }
                needsRepaint = true;
                return;
            }
            if (lastKey == 6 || lastKey == 17) {
                frameCounter = 0;
                currentScreen = 0;
                setScreen(20);
                statsView = 0;
                needsRepaint = true;
            }
        }
    }

    /**
     * Draws history as a bar chart inside a frame between x 33 and 111, with the baseline at y
     * 106.
     */
    private void drawChart(Graphics g) {
        int current;

        // Fill background then restore backdrop on top
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        drawBackdrop(g);

        // Border around the chart
        g.setColor(15589055);
        g.drawRect(33, 33, 78, 75);
        g.setColor(9402185);
        g.drawRect(34, 34, 76, 73);

        // Count back over the non-empty entries at the end of the history
        int firstBar = 10;
        // Counts back from index 9 while entries are non-zero, so firstBar ends at the first
        // index of that run; with only the last three entries set it ends at 7.
        for (int index = 9; index >= 0 && history[index] != 0; index--) {
            --firstBar;
        }

        // One bar per entry; the latest entry is drawn in another colour
        int slot = 0;
        // slot restarts at 0, so the run of bars starts at the left of the chart; each bar takes
        // three pixel columns in a 7-pixel step, and its height is the value divided by 15625, so
        // 156250 rises 10 pixels.
        for (int entry = firstBar; entry < 10; entry++) {
            if (history[entry] != 0) {
                g.setColor(entry != 9 ? 13400576 : 13374464);
                g.drawLine(39 + (slot * 7 + 1), 106 - history[entry] / 15625, 39 + (slot * 7 + 1), 106);
                g.drawLine(39 + (slot * 7 + 2), 106 - history[entry] / 15625, 39 + (slot * 7 + 2), 106);
                g.setColor(entry != 9 ? 16759895 : 16738135);
                g.drawLine(39 + (slot * 7 + 3), 106 - history[entry] / 15625, 39 + (slot * 7 + 3), 106);
            }
            slot++;
        }

        // Bouncing marker above the latest bar
        if (history[9] != 0) {
            // The marker sits 6 pixels above the top of the latest bar, moved by half the bounce
            // offset.
            drawBarMarker(g, 106 - history[9] / 15625 + bounce / 2, firstBar);
        }

        // Y-axis labels
        for (int labelIdx = 0; labelIdx <= 6; labelIdx++) {
            // Labels 0 to 5 show multiples of 200 every 13 pixels up from the baseline, and label
            // 6 is the heading with the pound sign at y 24.
            if (labelIdx == 0) {
                font.drawText(g, "" + 200 * labelIdx, 28, 106 - labelIdx * 13 - 3, 35, 0, LINE_HEIGHT, Graphics.TOP | Graphics.RIGHT);
            } else if (labelIdx != 6) {
                font.drawText(g, formatAmount("" + 200 * labelIdx), 28, 106 - labelIdx * 13 - 3, 35,
                        0, LINE_HEIGHT, Graphics.TOP | Graphics.RIGHT);
            } else {
                font.drawText(g, messages[211] + " \u00a3", 28 - font.stringWidth("0"), 24,
                        35, 0, LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Title
        String title = messages[172];
        int titleWidth = titleFont.stringWidth(title);
        drawArrows(g, 1, 20, 2, 107);
        advanceBounce(5);
        titleFont.drawString(g, title, (128 - titleWidth) >> 1, 2);
        title = messages[171];
        titleWidth = titleFont.stringWidth(title);
        titleFont.drawString(g, title, (128 - titleWidth) >> 1, 13);

        // Label below the chart
        String caption = "10 " + messages[173] + " " + messages[174];
        current = font.stringWidth(caption);
        // Centres the label within the 74-pixel chart width starting at x 35; the shift applies to
        // 74 - current as a whole.
        font.drawString(g, caption, (74 - current >> 1) + 35, 110);
        if (currentScreen == 0) {
            drawSoftKeys(g, 40, 35);
        } else if (promptBlink++ < 5) {
            String t1b0 = messages[160];
            font.drawString(g, t1b0, (128 - font.stringWidth(t1b0)) >> 1, 120);
        } else if (promptBlink > 10) {
            promptBlink = 0;
        }
        needsRepaint = true;
    }

    /**
     * bar arrives as the first drawn history index and becomes the number of bars before the latest
     * one: with index 7, bar is 2 and the triangle spans x 53 to 57, centred over the third bar at
     * x 54 to 56.
     */
    private void drawBarMarker(Graphics g, int barTop, int bar) {
        bar = 9 - bar;

        // Small downward-pointing triangle
        int top = barTop - 6;
        g.drawLine(39 + bar * 7, top, 39 + bar * 7 + 4, top);
        g.drawLine(39 + bar * 7 + 1, top + 1, 39 + bar * 7 + 3, top + 1);
        g.drawLine(39 + bar * 7 + 2, top + 2, 39 + bar * 7 + 2, top + 2);
    }

    /**
     * Drops the oldest result, moves the others one place toward index 0 and stores the last score
     * at index 9, then calls persistHistory.
     */
    private void addToHistory() {
        // Shift history down one slot, drop oldest
        int[] shifted = new int[history.length];
        System.arraycopy(history, 1, shifted, 0, shifted.length - 1);

        // Scores of 100 or more are stored in whole pounds
        if (lastResult >= 100) {
            // A score of 25000 is stored as 250, while 50 stays 50.
            shifted[shifted.length - 1] = lastResult / 100;
        } else {
            shifted[shifted.length - 1] = lastResult;
        }

        // Write back into the master array
        System.arraycopy(shifted, 0, history, 0, history.length);

        persistHistory(true);
    }

    public final void drawExitQuestion(Graphics g) {
        clearScreen(g);
        // Message 20 is wrapped to the full 128-pixel width before drawing.
        drawLines(g, font.wrapText(messages[20], WRAP_W), LINE_HEIGHT, 2, font, false);
        drawSoftKeys(g, 41, 42);
    }

    /**
     * Key 18 only turns on exitRequested; key 19 takes the first matching case: a pending confirmation
     * goes to screen 14 and clears Alert.pendingAction, then inGame goes to screen 21, then
     * screen 5 goes to screen 9 with currentScreen kept at 5, else screen 7.
     */
    private void handleExitKey() {
        if (lastKey == 18) {
            exitRequested = true;
            needsRepaint = true;
            return;
        }
        if (lastKey == 19) {
            if (linkChosen) {
                setScreen(14);
                Alert.pendingAction = null;
                linkChosen = false;
                needsRepaint = true;
                return;
            }
            if (inGame) {
                setScreen(21);
                return;
            }
            if (currentScreen == 5) {
                setScreen(9);
                currentScreen = 5;
                needsRepaint = true;
                return;
            }
            setScreen(7);
            needsRepaint = true;
        }
    }

    /**
     * The first frame draws the whole screen; later frames clip to the strips that change, the
     * name at y 70 and the soft keys at y 119, and redraw only those.
     */
    private void drawNameEntry(Graphics g) {
        String prompt;
        int w;

        if (firstFrame) {
            clearScreen(g);
            drawBackdrop(g);
            prompt = messages[choosingSavedName ? 46 : 43];
            font.drawString(g, prompt, 64 - (font.stringWidth(prompt) >> 1), 50);
            prompt = messages[choosingSavedName ? 47 : 44];
            w = font.stringWidth(prompt);
            font.drawString(g, prompt, 64 - (w >> 1), 59);
        }

        if (!choosingSavedName) {
            // Letter by letter typing
            int nameWidth = font.stringWidth(typedName);
            // The confirmed name is centred by its own width and the pending letter is drawn just
            // to its right with an underline at y 78.
            int nameX = 64 - (nameWidth >> 1);

            if (!firstFrame) {
                // Clear only the name strip and the soft key strip
                g.setClip(0, 70, 128, 11);
                clearScreen(g);
                drawBackdrop(g);
                g.setClip(0, 0, 128, 128);
                g.setClip(0, 119, 128, 9);
                clearScreen(g);
                drawBackdrop(g);
                drawSoftKeys(g, letterCount > 2 ? 34 : 40, 35);
                g.setClip(0, 0, 128, 128);
            }

            g.setColor(255, 255, 255);

            // Confirmed letters
            if (typedName.length() > 0) {
                font.drawString(g, typedName, nameX, 70);
            }

            // Letter being typed, underlined
            if (!nameFull) {
                font.drawString(g, "" + currentLetter, nameX + nameWidth, 70);
                g.drawLine(nameX + nameWidth, 78, nameX + nameWidth + font.stringWidth("" + currentLetter), 78);
            }
        } else {
            // Choice between the two options below the saved name
            int y2 = 86;

            // Clear only the strip holding the options
            g.setClip(4, 86, 120, 20);
            clearScreen(g);
            drawBackdrop(g);
            g.setClip(0, 0, 128, 128);

            for (int idx = 0; idx < 2; idx++) {
                w = font.stringWidth(messages[choiceIds[idx]]);
                font.drawString(g, messages[choiceIds[idx]], 64 - (w >> 1), y2);

                // Selection arrows left and right
                if (nameChoice == idx) {
                    // Arrows are placed 12 pixels outside each end of the selected option.
                    drawArrows(g, 0, (128 - w >> 1) - 12, y2, (128 + w >> 1) + 12);
                }

                y2 += 10;
            }
            advanceBounce(5);
        }
        if (firstFrame) {
            if (!choosingSavedName) {
                // Instructions split in two lines after the last comma
                String instr = "3-9 " + messages[45];
                w = font.stringWidth(instr);
                g.drawLine(64 - (w >> 1), 96, 64 + (w >> 1), 96);
                // The text is split after the last comma and the character after
                // it is skipped. Without a comma idx is -1, the first line is empty and the second
                // starts at index 1.
                int idx = instr.lastIndexOf(',');

                String firstLine = instr.substring(0, idx + 1);
                font.drawString(g, firstLine, 64 - (font.stringWidth(firstLine) >> 1), 98);

                String secondLine = instr.substring(idx + 2, instr.length());
                font.drawString(g, secondLine, 64 - (font.stringWidth(secondLine) >> 1), 106);

                drawSoftKeys(g, letterCount > 2 ? 34 : 40, 35);
            } else {
                // Any saved name shorter than three letters is replaced before it is shown.
                if (playerName.length() < 3) {
                    playerName = "XZY";
                }

                String instr = "''" + playerName + "''";
                font.drawString(g, instr, 64 - (font.stringWidth(instr) >> 1), 70);

                drawSoftKeys(g, 34, 35);
            }
            firstFrame = false;
        }

        needsRepaint = true;
    }

    /**
     * Commits the pending letter once more than 1000 ms have passed since its key was last
     * pressed, for example a press at 5000 ms is accepted from 6001 ms. After nine letters
     * nameFull blocks further input.
     */
    private void commitPendingKey() {
        // Accept the pending letter once its key has not been pressed for a second
        if (pendingKey > -1 && System.currentTimeMillis() - markedTime > 1000L && typedName.length() != 9) {
            keyLetterIndex = 0;
            keyLetterCount = 0;
            typedName = typedName + currentLetter;
            currentLetter = ' ';
            letterCount++;
            pendingKey = -1;
            if (letterCount > 8) {
                nameFull = true;
            }
            markedTime = -1L;
            needsRepaint = true;
        }
    }

    /**
     * Without choosingSavedName, keys 12, 18 and 19 delete, confirm and cancel, and other keys go to
     * pressDigit. With it, keys 18, 17 and 6 take the highlighted option and keys 13, 14, 3 and 9
     * switch options.
     */
    private void handleNameEntryKey() {
        needsRepaint = true;
        if (!choosingSavedName) {
            if (lastKey == 12) {
                // Backspace
                if (typedName.length() > 0) {
                    nameFull = false;
                    // With a letter pending, only that letter is dropped; otherwise the last
                    // confirmed letter is removed.
                    if (pendingKey == -1) {
                        typedName = typedName.substring(0, typedName.length() - 1);
                        letterCount--;
                    }
                    pendingKey = -1;
                    currentLetter = ' ';
                    keyLetterIndex = 0;
                    keyLetterCount = 0;
                }
            } else if (lastKey == 18) {
                // Confirm: commit current letter and finish
                if (typedName.length() > 2) {
                    if (pendingKey != -1) {
                        keyLetterIndex = 0;
                        keyLetterCount = 0;
                        typedName = typedName + currentLetter;
                    }

                    currentLetter = ' ';
                    hasSavedName = true;
                    persistRecords(true);

                    if (boardMode) {
                        openChallenge();
                        return;
                    }
                    releaseFonts();
                    setScreen(17);
                }
            } else if (lastKey == 19) {
                // Cancel: restore the saved name
                blockInput(3);
                typedName = playerName;
                keyLetterIndex = 0;
                keyLetterCount = 0;
                currentLetter = ' ';
                letterCount = 0;
                pendingKey = -1;
                nameFull = false;
                // With a saved name, cancelling shows the choice between keeping it and entering a
                // new one instead of leaving the screen.
                if (hasSavedName) {
                    choosingSavedName = true;
                    firstFrame = true;
                    return;
                }
                setScreen(7);
            } else {
                pressDigit(lastKey);
            }
        } else {
            if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
                if (nameChoice == 0) {
                    // Keep the saved name
                    hasSavedName = true;
                    typedName = playerName;
                    persistRecords(true);

                    if (boardMode) {
                        openChallenge();
                        return;
                    }
                    releaseFonts();
                    setScreen(17);
                    return;
                }
                // Enter a new name
                blockInput(3);
                typedName = "";
                choosingSavedName = false;
                nameFull = false;
                firstFrame = true;
                return;
            }
            if (lastKey == 19) {
                setScreen(7);
                return;
            }
            if (lastKey == 13 || lastKey == 14 || lastKey == 3 || lastKey == 9) {
                if (nameChoice == 0) {
                    nameChoice = 1;
                    return;
                }
                nameChoice = 0;
            }
        }
    }

    /**
     * Keys 1 to 10 select row digit - 1 of charTable. Pressing the same key again moves through
     * its letters, wrapping to the first after the last, so a row of three gives indexes 0, 1, 2,
     * 0. Pressing another key first commits the pending letter.
     */
    public final void pressDigit(int digit) {
        // Name full: further input is ignored
        if (nameFull) {
            return;
        }

        // Another key was pressed: commit the previously selected letter
        if (pendingKey != digit && pendingKey > -1 && digit >= 1 && digit <= 10) {
            // keyLetterCount is reset so the next key reads the length of its own row.
            keyLetterCount = 0;
            typedName = typedName + currentLetter;
            letterCount++;
            keyLetterIndex = 0;
            markedTime = -1L;
        }
        // Reaching nine letters, including one just committed, locks input before any new letter
        // is offered.
        if (typedName.length() >= 9) {
            pendingKey = -1;
            nameFull = true;
            return;
        }
        if (digit >= 1 && digit <= 10) {
            pendingKey = digit;
            markedTime = System.currentTimeMillis();

            if (keyLetterCount == 0) {
                keyLetterCount = charTable[digit - 1].length;
                frameCounter = 0;
            }

            // An index left over from a longer row falls back to the row's first letter.
            try {
                currentLetter = charTable[digit - 1][keyLetterIndex];
            } catch (Exception e) {
                currentLetter = charTable[digit - 1][0];
            }
            keyLetterIndex++;

            if (keyLetterIndex >= keyLetterCount) {
                keyLetterIndex = 0;
            }
        }
    }

    /**
     * Drops the font and image references; loadFonts builds the fonts again when it finds
     * totalFont null.
     */
    private void releaseFonts() {
        splashImage = null;
        totalFont  = null;
        amountFont  = null;
        hostSheet = null;
    }

    /**
     * The first call clears all 40 entries of the three pick histories and lines and sets screenState
     * 2; later calls set screenState 1. Either way the screen becomes 8.
     */
    private void openChallenge() {
        if (challengeEntered) {
            screenState = 1;
        } else {
            screenState = 2;

            for (int i = 0; i < 40; i++) {
                historyA[i] = -1;
                historyB[i] = -1;
                historyC[i] = -1;
            }

            challengeEntered = true;
            lines = null;
        }
        countCompletedRows();

        setScreen(8);
    }

    /**
     * Loading is spread over frames so the message is on screen before work starts: frame 2 loads
     * the fonts and frame 4 loads the tick image and picks the next screen.
     */
    private void drawLoading(Graphics g) {
        clearScreen(g);

        font.drawText(g, messages[49], 0, 95, 128, 0, LINE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(g, 40, 40);

        if (loaderDelay++ < 0) {
            // Wait a bit before starting loading (so the background is drawn before).
            needsRepaint = true;
            return;
        }
        frameCounter++;

        if (frameCounter < 2) {
            needsRepaint = true;
            return;
        }
        if (frameCounter == 2) {
            loadFonts();
        } else if (frameCounter == 4) {
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception ignore) {
                // Ignore.
            }

            if (boardMode) {
                int count = 0;
                for (int i2 = 0; i2 < 20; i2++) {
                    if (board[i2] != 0) {
                        count++;
                    }
                }
                // When all 20 board slots are filled for the first time, the time is noted and
                // screenState 8 with boardCompleted is chosen; filledCount then keeps this from
                // happening again.
                if (count == 20 && filledCount != 20) {
                    filledCount = count;
                    markedTime = System.currentTimeMillis();
                    screenState = 8;
                    boardCompleted = true;
                } else {
                    screenState = 1;
                }

                setScreen(8);
                countCompletedRows();
            } else {
                setScreen(7);
            }
        }

        menuMusicDue = true;
        blinkOn = true;
        needsRepaint = true;
    }

    /**
     * Each resource table is loaded, its fonts are built with their character sets, and
     * clearCaches runs before the next table is loaded.
     */
    private void loadFonts() {
        if (totalFont == null) {
            // Amount fonts
            loadResourceTable("/sf");
            totalFont = loadFont(0, 0, "\u00a30123456789,P.");
            amountFont = loadFont(1, 0, "\u00a30123456789,P.");
            clearCaches();

            loadResourceTable("/igms");
            titleFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8");
            clearCaches();

            loadResourceTable("/igp");
            activeSprite = loadFont(0, 0, null);
            clearCaches();
        }

        if (boardSheet == null) {
            loadBoardSheet();
        }
    }

    /**
     * The main fonts are made ready first, so their resource tables are handled before "/ab".
     */
    private void loadBackFont() {
        if (hostSheet == null) {
            loadFonts();

            loadResourceTable("/ab");
            hostSheet = loadFont(0, 0, null);
            clearCaches();
        }
    }

    // ###############################################
    // ## Records
    // ###############################################
    private void persistRecords(boolean write) {
        // Saves (write) or loads the game state in the record store
        byte[] rec = null;

        // Only the first record is used. Layout: two flag bytes, 20 board values and four high/low
        // values of 8 bytes each, three 2-byte shorts, a 9-byte name field, then the digits of
        // totalPounds, for 209 + m bytes; totalPounds 1234 gives 213.
        try {
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            if (write) {
                int m = ("" + totalPounds).length();
                playerName = typedName;
                playerNameLength = playerName.length();

                rec = new byte[209 + m];
                int offset = 0;

                rec[offset++] = (byte) (hasSavedName ? 1 : 0);
                rec[offset++] = (byte) (completionSaved ? 1 : 0);

                for (int i = 0; i < 20; i++) {
                    offset = writeLong(rec, offset, board[i]);
                }

                offset = writeLong(rec, offset, highA);
                offset = writeLong(rec, offset, lowA);
                offset = writeLong(rec, offset, highB);
                offset = writeLong(rec, offset, lowB);

                offset = writeShort(rec, offset, totalPence);
                offset = writeShort(rec, offset, playerNameLength);
                offset = writeShort(rec, offset, m);
                offset = writeString(rec, offset, playerName);

                // A shorter name leaves the rest of the 9-byte field as zero bytes, so the amount
                // always begins at byte 209.
                if (playerNameLength != 9) {
                    offset += 9 - playerNameLength;  // skip padding if name shorter than field
                }

                writeString(rec, offset, "" + totalPounds);

                if (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    recordStore.setRecord(id, rec, 0, rec.length);
                } else {
                    recordStore.addRecord(rec, 0, rec.length);
                }
            } else {
                // With no record yet, loading leaves every field unchanged.
                if (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    rec = recordStore.getRecord(id);

                    int offset = 0;

                    hasSavedName = (rec[offset++] != 0);
                    completionSaved = (rec[offset++] != 0);

                    for (int i = 0; i < 20; i++) {
                        board[i] = readLong(rec, offset);
                        offset += 8;
                    }

                    highA = readLong(rec, offset);
                    offset += 8;
                    lowA = readLong(rec, offset);
                    offset += 8;
                    highB = readLong(rec, offset);
                    offset += 8;
                    lowB = readLong(rec, offset);
                    offset += 8;

                    totalPence = readShort(rec, offset);
                    offset += 2;
                    playerNameLength = readShort(rec, offset);
                    offset += 2;
                    int m = readShort(rec, offset);
                    offset += 2;
                    // The name is read with its stored length, but the offset always moves on by
                    // the full 9-byte field.
                    typedName = playerName = bytesToString(rec, offset, playerNameLength);
                    offset += 9;

                    totalPounds = Long.parseLong(bytesToString(rec, offset, m));
                }
            }

            enumeration.destroy();
        } catch (Exception e) {
            // Ignore
        }

        // Closing is in its own try so the store is closed even when reading or writing fails; an
        // exception there may leave fields only partly loaded.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Looks for the next empty slot in a row after colIndex, wrapping from column 4 to 0, and
     * stores it in gridRow, gridCol and the 1-based gridCell, so row 2 column 3 gives 14.
     * Callers pass gridRow and gridCol, which lets the search stop when it wraps back to the
     * start.
     */
    private void findEmptySlot(int rowIndex, int colIndex) {
        // Board has rows of 5 slots; look for the next empty slot after colIndex in this row
        int rowStart = rowIndex * 5;
        int col;

        if (colIndex + rowStart + 1 > rowIndex * 5 + 4) {
            col = 0;
        } else {
            col = colIndex + 1;
        }

        if (board[col + rowStart] == 0) {
            gridCell = rowIndex * 5 + col + 1;
            gridCol     = col;
            gridRow     = rowIndex;

            return;
        }

        // Back at the starting column with no empty slot: the next row's first slot is used, or
        // slot 20 after the last row. For example, from row 1 column 2 with row 1 full, the search
        // ends at gridCell 11.
        if (gridRow == rowIndex && gridCol == col) {
            // Row complete: move on to the next row
            if (rowIndex == 3) {
                gridCell = 20;
                gridCol     = 4;
                gridRow     = 3;

                return;
            }
            gridCell = (1 + rowIndex) * 5 + 1;
            gridCol     = 0;
            gridRow     = 1 + rowIndex;
        } else {
            findEmptySlot(rowIndex, col);
        }
    }

    public final void recordResult() {
        if (boardMode) {
            // Check if it is a record
            if (lastResult / 100 >= levelTargets[gridCell - 1] && lastResult / 100 >= board[gridCell - 1]) {
                board[gridCell - 1] = lastResult / 100;
            }

            if (board[gridCell - 1] != 0 && filledCount != 20) {
                findEmptySlot(gridRow, gridCol);
            }
        }

        // Add the winnings: pounds in totalPounds, pence in totalPence
        if (lastResult >= 100) {
            // Results of 100 or more add only whole pounds, so 12345 adds 123 and the 45 pence are
            // dropped; smaller results add pence, and 80 + 30 leaves 10 and carries one pound.
            totalPounds += lastResult / 100;
        } else {
            totalPence += lastResult;

            if (totalPence >= 100) {
                totalPence -= 100;
                totalPounds += 1L;
            }
        }

        // A first result sets both high and low; later results replace whichever one they exceed.
        if (dealAccepted) {
            if (lowB == 0) {
                highB = lastResult;
                lowB = lastResult;
            } else if (lastResult > highB) {
                highB = lastResult;
            } else if (lastResult < lowB) {
                lowB = lastResult;
            }
        } else {
            if (highA == 0) {
                highA = lastResult;
                lowA = lastResult;
            } else if (lastResult > highA) {
                highA = lastResult;
            } else if (lastResult < lowA) {
                lowA = lastResult;
            }
        }

        persistRecords(true);
    }

    // ── Byte I/O helpers ──────────────────────────────────────────────────────
    public static final int writeLong(byte[] buffer, int offset, int value) {
        // Writes eight bytes, lowest byte first, and returns offset + 8 so that calls can be
        // chained.
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 32) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 40) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 48) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 56) & 0xFF);
        return offset;
    }
    public static final int writeShort(byte[] buffer, int offset, int value) {
        // Two bytes, low byte first; returns offset + 2.
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        return offset;
    }
    public static final int readLong(byte[] buffer, int offset) {
        // Reassembles the eight bytes written by writeLong in the same low-first order; the offset
        // is not advanced for the caller, who adds 8 itself.
        return (buffer[offset++] & 0xFF)
             | ((buffer[offset++] & 0xFF) << 8)
             | ((buffer[offset++] & 0xFF) << 16)
             | ((buffer[offset++] & 0xFF) << 24)
             | ((buffer[offset++] & 0xFF) << 32)
             | ((buffer[offset++] & 0xFF) << 40)
             | ((buffer[offset++] & 0xFF) << 48)
             | ((buffer[offset] & 0xFF) << 56);
    }
    public static final int readShort(byte[] buffer, int offset) {
        // Inverse of writeShort: low byte at offset, high byte at offset + 1.
        return (buffer[offset++] & 0xFF) | ((buffer[offset] & 0xFF) << 8);
    }
    public static final int writeString(byte[] buffer, int offset, String value) {
        // One byte per char (Latin-1, as the string tables), so the record's lengths count both;
        // the returned offset points just past the last byte written.
        for (int i = 0; i < value.length(); i++)
            buffer[offset++] = (byte) value.charAt(i);
        return offset;
    }
    public static final String bytesToString(byte[] buffer, int offset, int length) {
        // Decodes length bytes starting at offset, one char per byte, as writeString stores them.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
            chars[i] = (char) (buffer[offset + i] & 0xFF);
        return new String(chars);
    }

    /**
     * Opens (or creates) the game's RecordStore "AMT" and saves or loads
     * the history entries.  Always closes the store when done.
     * @param save true = save state to RMS, false = load state from RMS
     */
    private void persistHistory(boolean save) {
        try {
            // If opening fails, recordStore stays null and the save or load below throws inside
            // its own try and is silently skipped.
            recordStore = RecordStore.openRecordStore("AMT", true); // create if absent
        } catch (Exception e) { /* ignore */ }
        if (save) { saveHistory(); } else { loadHistory(); }
        try {
            // The reference is cleared after closing so that a later call always reopens the
            // store.
            if (recordStore != null) { recordStore.closeRecordStore(); recordStore = null; }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Writes the first 10 entries of the history array to record 1 of the RecordStore.
     * Layout: 10 × 8 bytes = 80 bytes total.
     */
    private void saveHistory() {
        try {
            // Layout matches loadHistory: entry i occupies bytes 8 * i to 8 * i + 7.
            byte[] record = new byte[80];
            int offset = 0;
            int i = 0;
            while (i < 10) {                        // save first 10 history entries
                offset = writeLong(record, offset, history[i]);
                i++;
            }
            // On an empty store the first addRecord creates record ID 1, which both setRecord and
            // loadHistory then address.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);   // create record 1
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Reads the save record and restores the first 10 history entries.
     * No-op if the store is empty or an exception is thrown.
     */
    private void loadHistory() {
        try {
            // A store that was never saved leaves history untouched.
            if (recordStore.getNumRecords() == 0) return;
            byte[] record = recordStore.getRecord(1);
            int offset = 0;
            for (int i = 0; i < 10; i++) {
                // The offset is advanced here by hand because readLong does not return the new
                // position.
                history[i] = readLong(record, offset);
                offset += 8;
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Boot screen.
     * On the first call builds the CRC32 lookup table, reads the /p data
     * and loads the /gl graphics; then draws its first frame centred.
     */
    private void drawIntro(Graphics graphics) {
        int i, j, k;
        clearScreen(graphics);
        // bootSheet doubles as the first-call flag, so the table build and resource loading run
        // only once.
        if (bootSheet == null) {
            i = 0;
            while (i < 256) {                       // build standard CRC32 table
                k = i;
                for (j = 8; j > 0; j--) k = (k & 1) == 1 ? k >>> 1 ^ 0xEDB88320 : k >>> 1;
                crcTable[i++] = k;
            }
            // Each resource table is consumed (bytes fetched or font built) before clearCaches
            // runs and the next table is loaded; keep this order.
            loadResourceTable("/p");
            pngTemplate = getResourceBytes(0);
            clearCaches();
            loadResourceTable("/gl");
            bootSheet = loadFont(0, 0, null);
            clearCaches();
        }
        // Frame 0 of the boot font sprite, drawn at the point (64, 64).
        bootSheet.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
    }

    /**
     * Logo screen: draws the logo image centred, if it is loaded.
     */
    private void drawLogo(Graphics graphics) {
        clearScreen(graphics);
        // (64, 64) is the image centre; nothing is drawn until splashImage has been set.
        if (splashImage != null) { graphics.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER); }
    }

    /**
     * Word-wrapped text screen (message 51).
     * Text is lazily word-wrapped on the first call, which also records the start time.
     */
    private void drawTextPanel(Graphics graphics) {
        clearScreen(graphics);
        // Because lines is shared, a screen that leaves it non-null would make this panel show
        // that screen's text instead of message 51.
        if (lines == null) {   // lazy word-wrap on first call
            lines = font.wrapText(messages[51], WRAP_W);
            // The start time is recorded once, together with the wrap.
            markedTime = System.currentTimeMillis();
        }
        drawLines(graphics, lines, LINE_HEIGHT, 2, font, false);
    }

    /**
     * Draws an array of text lines centred vertically on screen.
     * On screen 8 in state 6 while challengeWon, the first line is replaced by a sprite frame.
     * @param darkText true = left-aligned at x 4, false = horizontally centred
     */
    private void drawLines(Graphics graphics, String[] lines, int fontHeight, int lineSpacing, BitmapFont font, boolean darkText) {
        int i = 0, j = 0;
        // The first y is chosen so that the block sits around y 64; for example, 3 lines with
        // fontHeight 6 and lineSpacing 2 give 64 - 8 - 3 = 53, then 61 and 69, and 2 lines give 64
        // - 8 = 56 and 64.
        int y = (lines.length % 2 == 1
                ? 64 - ((lines.length - 1) * (fontHeight + lineSpacing) >> 1) - (fontHeight >> 1) // odd: offset by half font height
                : 64 - (lines.length * (fontHeight + lineSpacing) >> 1));                           // even: exact centre
        while (i < lines.length) {
            String text = "";
            // Empty lines stay as the empty string; only one trailing space is removed.
            if (lines[i].length() > 0)
                text = lines[i].charAt(lines[i].length() - 1) == ' ' ? lines[i].substring(0, lines[i].length() - 1) : lines[i]; // strip trailing space
            // On screen 14 nothing is drawn, although y still advances for every line.
            if (screenId != 14)
                if (screenId == 8 && screenState == 6 && challengeWon && i == 0) {
                    // The first line is swapped for bannerSheet frame 0 while promptBlink is below 5
                    // and for frame 1 otherwise.
                    if (promptBlink < 5) bannerSheet.drawFrame(graphics, 0, 64, y - 2, 0, 0, 0); // draw image at slightly higher y
                    else bannerSheet.drawFrame(graphics, 1, 64, y - 2, 0, 0, 0);
                } else {
                    font.drawText(graphics, text, (darkText ? 4 : 0), y, 128, 128, fontHeight, (darkText ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER));
                }
            // The step is a fixed 6 plus lineSpacing, whatever fontHeight is passed.
            y += 6 + lineSpacing;
            i++;
        }
    }

    /**
     * Static info-text screen.
     * Same word-wrap / lazy-init pattern as drawTextPanel, but uses
     * text index 50 instead of 51.
     */
    private void drawInfoText(Graphics graphics) {
        clearScreen(graphics);
        if (lines == null) {   // lazy word-wrap on first call
            lines = font.wrapText(messages[50], WRAP_W);
            markedTime = System.currentTimeMillis();
        }
        drawLines(graphics, lines, LINE_HEIGHT, 2, font, false);
    }

    /**
     * Title prompt: message 22 centred on screen.
     */
    private void drawSoundQuestion(Graphics graphics) {
        clearScreen(graphics);
        // Soft-key labels 41 and 42 are message indices passed on to drawSoftKeys.
        font.drawText(graphics, messages[22], 0, 0, 128, 128, LINE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(graphics, 41, 42);
    }

    /**
     * Splash screen: logo image with a blinking prompt below it.
     */
    private void drawSplash(Graphics graphics) {
        // The logo sits centred against the bottom edge at y 128.
        graphics.drawImage(splashImage, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
        // frameCounter is incremented inside the test, so calls 0 to 4 show the prompt, calls 5 to
        // 10 show nothing and the call that starts at 10 resets it, giving an 11-call cycle.
        if (frameCounter++ < 5) {                    // prompt visible for the first 5 frames of each cycle
            // splashPrompt is filled only when empty, so text placed there beforehand is shown in
            // place of message 48.
            if (splashPrompt == null) splashPrompt = messages[48];
            // Centred by subtracting half the measured width from 64.
            font.drawString(graphics, splashPrompt, 64 - (font.stringWidth(splashPrompt) >> 1), 103);
        } else if (frameCounter > 10) {              // restart the blink cycle
            frameCounter = 0;
        }
        drawSoftKeys(graphics, 40, 40);
        startMenuMusic();
        // Repaint is always requested so the blink keeps running without input.
        needsRepaint = true;
    }

    /** On screens 6 and 7, while menuMusicDue is set and track 3 is not current, starts track 3 on every other call. */
    private void startMenuMusic() {
        if ((screenId == 7 || screenId == 6)
                && currentTrack != 3
                && menuMusicDue) {
            // blinkOn alternates on each call, so playMusic(3) runs on every second call while the
            // conditions hold.
            if (blinkOn) { blinkOn = false; playMusic(3); } else { blinkOn = true; }
        }
    }

    // ── Sub-state dispatch ────────────────────────────────────────────────────
    private void drawChallenge(Graphics graphics) {
        // States 4 and 8 have painters but no input handler in handleChallengeKey; state 4 moves forward
        // on its own from inside drawLevelLoader.
        switch (screenState) {
        case 1: drawGrid(graphics);    break;
        case 2: drawChallengeIntro(graphics) ;    break;
        case 3: drawLevelInfo(graphics)  ;    break;
        case 4: drawLevelLoader(graphics);       break;
        case 5: drawQuestion(graphics) ;    break;
        case 6: drawEndScreen(graphics)  ;    break;
        case 7: drawTargetScreen(graphics) ;    break;
        case 8: openCompletion(graphics) ;    break;
    }
    }

    private void handleChallengeKey() {
        switch (screenState) {
        case 1: handleGridInput() ;    break;
        case 2: handleChallengeIntroKey();  break;
        case 3: handleLevelInfoKey();    break;
        case 5: handleQuestionKey() ;   break;
        case 6: handleEndKey();    break;
        case 7: handleTargetKey();  break;
    }
    }

    /**
     * State 2 — Text overlay with scroll.
     * Shows the word-wrapped text of introTexts[0].
     */
    private void drawChallengeIntro(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        // Unlike the other text screens, this one rewraps from introTexts[0] rather than from a
        // fixed message.
        if (lines == null) lines = font.wrapText(introTexts[0], WRAP_W);
        drawLines(graphics, lines, LINE_HEIGHT, 2, font, false);
        drawSoftKeys(graphics, 36, 35);
    }

    /**
     * Handles the wrapped-text popup of state 2.
     * Keys 6/17/18 return to the grid, 19 goes to screen 7, 9/14 scroll down, 3/13 scroll up.
     */
    private void handleChallengeIntroKey() {
        if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
            // introTexts is set to null on both exits, so the next use of this popup has to supply
            // fresh text.
            if (lastKey == 19) { setScreen(7); needsRepaint = true; introTexts = null; scrollLine = 0; return; } // back -> screen 7
            if (lastKey != 9 && lastKey != 14) {  // scroll down: keys 9 or 14
                if (lastKey == 3 || lastKey == 13) { if (scrollLine > 0) scrollLine--; needsRepaint = true; } // scroll up: keys 3 or 13
                return;
            }
            // Scrolling stops once 11 lines remain below scrollLine; for example, 15 wrapped lines
            // allow scrollLine to reach at most 4.
            if (scrollLine + 11 < lines.length) scrollLine++; // scroll down within page bounds
            needsRepaint = true;
            return;
        }
        // Reached only for confirm keys 6, 17 or 18; lines is not cleared here, so it still holds
        // this popup's wrapped text.
        screenState = 1; needsRepaint = true; introTexts = null; scrollLine = 0; // confirm -> state 1
    }

    /**
     * State 3 — Level info popup.
     * Lines are computed lazily on first frame from the selected level's cell count.
     */
    private void drawLevelInfo(Graphics graphics) {
        if (lines == null) {
            // gridCell is the 1-based cell number, hence the - 1; the row length of levelQuestionTypes
            // gives the number of cells in the selected level.
            int count = levelQuestionTypes[gridCell - 1].length;
            // The sentence is assembled from messages 197, 198 and 199 with count - 1 and count in
            // between, for example 4 and 5 for a level of length 5.
            lines = font.wrapText(messages[197] + " " + (count - 1) + " " + messages[198] + " " + count + " " + messages[199], WRAP_W);
        }
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawLines(graphics, lines, LINE_HEIGHT, 2, font, false);
        drawSoftKeys(graphics, 36, 35);
    }

    /** State 3 input: confirm keys start loading (state 4), key 19 returns to the grid. */
    private void handleLevelInfoKey() {
        if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
            if (lastKey == 19) { screenState = 1; needsRepaint = true; } // back -> state 1
            return;
        }
        // Clearing lines lets later text screens wrap their own message; frameCounter was already
        // reset by handleGridInput, so loading starts from step 0.
        lines = null; screenState = 4; needsRepaint = true; // confirm -> state 4
    }

    /**
     * State 4 — Sequential load step (one step per frame).
     * Steps 2-8 load the selected level's resources one at a time, then switch to state 5.
     */
    private void drawLevelLoader(Graphics graphics) {
        clearScreen(graphics);
        font.drawText(graphics, messages[210], 0, 95, 128, 0, LINE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        needsRepaint = true;
        // Steps 0 and 1 only draw the message; each later step does one piece of work per frame,
        // and step 8 hands over to state 5.
        switch (frameCounter++) {
        case 2:
            lines = null; loadProgress = 40;
            // Fonts are released before the string table loads, so steps 3 to 7 have to load every
            // font this level needs again.
            releaseFonts();
            quizStrings = loadStringTable("/minigame_6.str");
            break;
        case 3:
            loadProgress = 50; loadResourceTable("/mf");
            quizFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÁÉÜÄÖÓÑÚÈ\""); // full font charset
            clearCaches();
            // Both strings are read from quizStrings now, because step 5 drops that table.
            wonText = quizStrings[1200]; lostText = quizStrings[1201 + (gridCell - 1)]; break;
        case 4:
            loadProgress = 60; inputReady = true; answerRight = false;
            int levelIdx = gridCell - 1;
            int count = levelQuestionTypes[levelIdx].length;
            questionSlots = new int[count];
            questionCount = count; questionIndex = 0; solvedCount = 0; wrongAnswers = 0;
            answerRow = 1;
            questionLines = new String[questionCount][];
            answerTexts = new String[questionCount][4];
            int[] seqA = null, seqB = null, seqC = null;
            // Each cell type draws from its own pool (80, 64 and 56 values), passing that type's
            // history and fill count to pickUniqueRandoms.
            seqA = pickUniqueRandoms(count, 80, historyA, historyCountA);
            seqB = pickUniqueRandoms(count, 64, historyB, historyCountB);
            seqC = pickUniqueRandoms(count, 56, historyC, historyCountC);
            int idxA = 0, idxB = 0, idxC = 0;
            for (int i = 0; i < count; i++) {
                if (levelQuestionTypes[levelIdx][i] == 1) {
                    // Type 1 maps pick v to block v / 10 and offset v % 10; for example, 23 gives
                    // 2 * 150 + 3 = 303.
                    questionSlots[i] = seqA[idxA] / 10 * 150 + seqA[idxA] % 10;
                    // Until 40 picks are stored the history grows; after that, entries shift left
                    // by one and the newest pick goes into slot 39.
                    if (historyCountA < 40) { historyA[historyCountA] = seqA[idxA]; historyCountA++; }
                    else { for (int k = 0; k < 39; k++) historyA[k] = historyA[k + 1]; historyA[39] = seqA[idxA]; }
                    idxA++;
                } else if (levelQuestionTypes[levelIdx][i] == 2) {
                    // Type 2 uses offsets 10 to 17; for example, 19 gives 2 * 150 + 3 + 10 = 313.
                    questionSlots[i] = seqB[idxB] / 8 * 150 + seqB[idxB] % 8 + 10;
                    if (historyCountB < 40) { historyB[historyCountB] = seqB[idxB]; historyCountB++; }
                    else { for (int k = 0; k < 39; k++) historyB[k] = historyB[k + 1]; historyB[39] = seqB[idxB]; }
                    idxB++;
                } else if (levelQuestionTypes[levelIdx][i] == 3) {
                    // Type 3 uses offsets 18 to 24; for example, 15 gives 2 * 150 + 1 + 18 = 319.
                    // Cells whose levelQuestionTypes value is not 1, 2 or 3 keep questionSlots 0.
                    questionSlots[i] = seqC[idxC] / 7 * 150 + seqC[idxC] % 7 + 10 + 8;
                    if (historyCountC < 40) { historyC[historyCountC] = seqC[idxC]; historyCountC++; }
                    else { for (int k = 0; k < 39; k++) historyC[k] = historyC[k + 1]; historyC[39] = seqC[idxC]; }
                    idxC++;
                }
            }
            questionIds = new int[count];
            answerIds = new int[count];
            rightRows = new int[count];
            for (int i = 0; i < count; i++) {
                questionIds[i] = 0 + questionSlots[i];
                int rem = questionSlots[i] % 150;
                // Each 150-slot block holds 25 text slots followed by 5 slots per text; for
                // example, 303 has rem 3 and gives 300 + 25 + 15 = 340, so labels are read from
                // 340 to 343 and the time from 344.
                answerIds[i] = 25 + questionSlots[i] - rem + rem * 5;
                // The fifth slot must hold an integer; a non-numeric string throws
                // NumberFormatException here.
                rightRows[i] = Integer.parseInt(quizStrings[answerIds[i] + 4].trim());
                questionLines[i] = quizFont.wrapText(quizStrings[questionIds[i]], 126);
                answerTexts[i][0] = quizStrings[answerIds[i]];
                answerTexts[i][1] = quizStrings[answerIds[i] + 1];
                answerTexts[i][2] = quizStrings[answerIds[i] + 2];
                answerTexts[i][3] = quizStrings[answerIds[i] + 3];
            }
            break;
        case 5:
            // quizStrings is released only after step 4 has copied every string it needs; moving
            // this step earlier would break step 4.
            loadProgress = 70; quizStrings = null;
            loadResourceTable("/qu");
            questionSheet = loadFont(0, 0, null);
            clearCaches();
            break;
        case 6: loadProgress = 80; lines = null; break;
        case 7:
            loadProgress = 100; loadResourceTable("/ab");
            hostSheet = loadFont(0, 0, null);
            clearCaches();
            break;
        // Loading ends by switching to state 5 with inGame, bannerOpen and bannerGrowing set and
        // bannerHalfHeight reset to 0.
        case 8: loadProgress = 100; screenState = 5; inGame = true; bannerOpen = true; bannerGrowing = true; bannerHalfHeight = 0; break;
    }
        drawProgressBar(graphics); drawSoftKeys(graphics, 40, 40);
    }

    /**
     * State 1 — Level-selection grid.
     * Draws the 4 × 5 cells (locked rows as a single bar) and the animated cursor.
     */
    private void drawGrid(Graphics graphics) {
        // The tick image is loaded lazily; if loading fails, tickImage stays null and another
        // attempt is made on the next frame.
        if (tickImage == null) { try { tickImage = Image.createImage("/tick.png"); } catch (Exception ex) { } }
        int x = 0, y = 0, i, height;
        clearScreen(graphics); drawBackdrop(graphics);
        String text = messages[192];
        font.drawString(graphics, text, 64 - (font.stringWidth(text) >> 1), 7);
        // The status line at y 114 appears only when the selected cell has a non-zero board value,
        // which is passed through formatAmount with "£" appended.
        if (board[cellIndex(gridRow, gridCol) - 1] != 0) {
            String text2 = messages[193] + " " + formatAmount(board[cellIndex(gridRow, gridCol) - 1] + "£");
            // Subtraction binds tighter than >>, so the x value is (128 - width) / 2, which
            // centres the text.
            font.drawString(graphics, text2, 128 - font.stringWidth(text2) >> 1, 114);
        }
        firstFrame = false;
        // Cell (row, col) is the 20 × 20 box at x 8 + 23 * col, y 21 + 22 * row; a locked row is
        // drawn instead as a single 114-pixel bar showing message 209.
        for (int row = 0; row < 4; row++) {
            if (completedRows >= row) {
                for (i = 0; i < 5; i++) {
                    // Finished cells show the tick image on an inner fill; unfinished cells get a
                    // dark fill.
                    if (board[i + row * 5] != 0 ) {
                        graphics.setColor(doneCellColors[0]);
                        graphics.fillRect(8 + x + 2, 21 + y + 2, 17, 17);
                        graphics.drawImage(tickImage, 28 + x - 10, 41 + y - 7,0);
                    } else {
                        graphics.setColor(0x33134B);
                        graphics.fillRect(8 + x, 21 + y, 20, 20);
                    }
                    graphics.setColor(0x874EB5);
                    graphics.drawRect(8 + x, 21 + y, 20, 20);
                    String text2 = "" + cellIndex(row, i);
                    font.drawString(graphics, text2, 8 + x + (20 - font.stringWidth(text2) >> 1), 21 + y + 7 + 1);
                    x += 23;
                }
            } else {
                graphics.setColor(0x34134C);
                graphics.fillRect(7, 21 + y, 114, 20);
                graphics.setColor(0x874EB5);
                graphics.drawRect(7, 21 + y, 114, 20);
                   String text2 = messages[209];
                font.drawString(graphics, text2, 128 - font.stringWidth(text2) >> 1, 21 + y + 1 + 7 );
            }
            x = 0;
            y += 22;
        }
        // Left soft-key label 34 or 40 depends on whether the selected cell number minus one falls
        // within the unlocked range.
        if (cellIndex(gridRow, gridCol) - 1 <= (completedRows + 1) * 5) drawSoftKeys(graphics, 34, 35);
        else drawSoftKeys(graphics, 40, 35);
        int cursorX = gridCol * 23, cursorY = gridRow * 22;
        // arrowIndex runs through 0, 1 and 2, one step every third frame, and selects a row of
        // cursorBarOffsets.
        arrowIndex = cycleIndex(0, 2, arrowIndex);
        // colorPhase is used as a 1-based index, hence the - 1 when openCellColors or doneCellColors are
        // indexed.
        colorPhase = stepColorPhase(colorPhase);
        if (board[cellIndex(gridRow, gridCol) - 1] != 0) {
            graphics.setColor(doneCellColors[colorPhase - 1]);
            graphics.fillRect(8 + cursorX + 2, 21 + cursorY + 2, 17, 17);
                graphics.drawImage(tickImage, 28 + cursorX - 10, 41 + cursorY - 7,0);
        }
        else {
            graphics.setColor(openCellColors[colorPhase - 1]);
            graphics.fillRect(8 + cursorX + 2, 21 + cursorY + 2, 17, 17);
        }
        graphics.setColor(0xF9B512); // border of the selected cell
        graphics.drawRect(8 + cursorX, 21 + cursorY, 20, 20);
        graphics.setColor(0xFFC540);
        graphics.drawRect(8 + cursorX + 1, 21 + cursorY + 1, 18, 18);
        graphics.setColor(0xFCF6DE); // moving highlight bars around the cursor
        // Element 0 of the cursorBarOffsets row positions the top and right bars and element 1 the
        // bottom and left bars, so the bars travel around the border.
        graphics.fillRect(8 + cursorX + cursorBarOffsets[arrowIndex][0], 21 + cursorY, 6, 2); //top
        graphics.setColor(0xFCF6DE);
        graphics.fillRect(8 + cursorX + cursorBarOffsets[arrowIndex][1], 21 + cursorY + 20 - 1, 6, 2); //bottom
        graphics.setColor(0xFCF6DE);
        graphics.fillRect(8 + cursorX + 20 - 1, 21 + cursorY + cursorBarOffsets[arrowIndex][0], 2, 6); //right
        graphics.setColor(0xFCF6DE);
        graphics.fillRect(8 + cursorX, 21 + cursorY + cursorBarOffsets[arrowIndex][1], 2, 6);  //left
        String text2 = "" + cellIndex(gridRow, gridCol);
        font.drawString(graphics, text2, 8 + cursorX + (20 - font.stringWidth(text2) >> 1), 21 + cursorY + 7 + 1);
        // Always requested, so the cursor animation keeps running.
        needsRepaint = true;
    }

    /** Advances index every third call, wrapping to 0 once base + index passes limit. */
    private int cycleIndex(int base, int limit, int index) {
        // arrowTicks is an instance field shared by every caller; with base 0 and limit 2, index goes
        // 0, 0, 0, 1, 1, 1, 2, 2, 2, 0 over successive calls.
        if (arrowTicks++ > 1) { arrowTicks = 0; index++; if (base + index > limit) index = 0; }
        return index;
    }
    /**
     * Converts a grid row/column to the 1-based cell number.
     * Out-of-bounds rows wrap around (row -1 → row 3, row 4 → row 0).
     */
    private int cellIndex(int row, int col) {
        // Only one step of wrap is handled: rows 4 and -1 become 0 and 3; the column is not
        // wrapped.
        if (row > 3) row = 0;
        else
        if (row < 0) row = 3;
        // The expression reduces to row * 5 + col + 1; for example, row 2 and column 3 give cell
        // 14.
        return 20 - (4 - row) * 5 + col + 1;
    }

    /**
     * State 1 input — moves the grid cursor, opens the selected level and
     * watches two 6-key cheat sequences; the second one unlocks all rows.
     * Navigation keys reset both sequence indices.
     */
    private void handleGridInput() {
        switch (lastKey) {
            // These are the keys that occur in the two patterns; they never move the cursor.
            case 10: case 4: case 11: case 1: case 2: case 8: case 12:
                // Track cheat sequences: each must be entered in order without interruption
                if (!answerCheat) {
                    // A correct key advances the index and a wrong one sends it back to 0, so the
                    // six keys must be typed in a row.
                    if (answerCheatKeys[answerCheatTyped] == lastKey) { answerCheatTyped++;
                        if (answerCheatTyped >= answerCheatKeys.length) answerCheat = true; // all 6 keys matched sequence A
                    } else answerCheatTyped = 0;  // wrong key -> reset to start of sequence A
                }
                if (!openCheat) {
                    if (openCheatKeys[openCheatTyped] == lastKey) { openCheatTyped++;
                        // Setting completedRows to 3 opens all 20 cells at once.
                        if (openCheatTyped >= openCheatKeys.length) { openCheat = true; completedRows = 3; } // all 6 keys matched -> unlock every row
                    } else openCheatTyped = 0;
                }
                break;
            case 3: case 13: // move cursor up
                // The target cell is checked before moving; moving up from row 0 wraps to row 3
                // and is refused unless every row is open.
                gridCell = cellIndex(gridRow - 1, gridCol);
                if (gridCell > (completedRows + 1) * 5) return; // target row is locked
                gridRow--; if (gridRow < 0) gridRow = 3; answerCheatTyped = 0; openCheatTyped = 0; // wrap around
                break;
            case 5: case 15: // move cursor left
                gridCol--; if (gridCol < 0) gridCol = 4; answerCheatTyped = 0; openCheatTyped = 0; // wrap around
                break;
            case 6: case 17: case 18: // confirm
                gridCell = cellIndex(gridRow, gridCol);
                // Locked cells ignore confirm; on an open cell the state moves to 3, the level
                // popup, with loading counters cleared.
                if (gridCell <= (completedRows + 1) * 5) {
                    frameCounter = 0; loadProgress = 0; lines = null;
                    screenState = 3; answerCheatTyped = 0; openCheatTyped = 0;
                }
                break;
            case 7: case 16: // move cursor right
                gridCol++; if (gridCol > 4) gridCol = 0; answerCheatTyped = 0; openCheatTyped = 0; // wrap around
                break;
            case 9: case 14: // move cursor down
                // As for moving up: rows past the last unlocked one are refused, and moving down
                // from row 3 wraps to row 0.
                gridCell = cellIndex(gridRow + 1, gridCol);
                if (gridCell > (completedRows + 1) * 5) return; // target row is locked
                gridRow++; if (gridRow > 3) gridRow = 0; // wrap around
                answerCheatTyped = 0; openCheatTyped = 0;
                break;
            case 19:
                // back: reset cursor and go to screen 7
                gridRow = 0; gridCol = 0; setScreen(7); answerCheatTyped = 0; openCheatTyped = 0;
            break;
        }
    }

    /**
     * Rejection sampling: draws values in 0..range-1 until count distinct ones are collected, none
     * equal to the first excludedLen entries of excluded. If fewer than count values are
     * admissible, the loop never ends.
     */
    private int[] pickUniqueRandoms(final int count, final int range,
                                    final int[] excluded, final int excludedLen)
    {
        final int[] result = new int[count];
        int idx          = 0;
        boolean done     = false;
        while (!done)
        {
            boolean ok = true;
            // Taking the remainder before Math.abs keeps the value in 0..range-1 whatever the sign
            // of nextInt.
            final int val = Math.abs(random.nextInt() % range);
            if (idx != 0)
            {
                for (int i = 0; i < idx; i++)
                {
                    if (result[i] == val)
                    {
                        ok = false;
                        break;
                    }
                    for (int j = 0; j < excludedLen; j++)
                    {
                        if (excluded[j] == val)
                        {
                            ok = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                for (int j = 0; j < excludedLen; j++)
                {
                    if (excluded[j] == val)
                    {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok)
            {
                result[idx] = val;
                idx++;
                // idx reaching count means every slot is filled.
                if (idx > count - 1)
                {
                    done = true;
                }
            }
        }
        return result;
    }
    /**
     * Draws either the question page (text, four answer rows, animated marker) or, while
     * bannerOpen, the level banner that opens between questions. It also drives answer resolution
     * through updateBlinkAndAdvance.
     */
    private void drawQuestion(final Graphics g)
    {
        clearScreen(g);

        if (this.backgroundImage != null)
        {
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            paintQuestionBackground(g);
        }

        if (!this.bannerOpen)
        {
            g.setColor(196, 33, 0);
            g.fillRect(0, 2, 128, 52);

            this.questionSheet.drawFrame(g, 0, 0, TIMER_HEAD, 0, 0, 0);

            drawPageLines(g, this.questionLines[this.questionIndex], 2,
                          TIMER_HEAD + 2);

            // When answerCheat is set, the row number that handleQuestionKey treats as correct is printed in
            // the corner.
            if (this.answerCheat)
            {
                g.setColor(-1);
                g.drawString(this.rightRows[this.questionIndex] + "", 1, 1, Graphics.TOP | Graphics.LEFT);
            }

            final int selStep = this.answerRow;
            final int level   = this.questionIndex;

            // While waiting for input the highlight cycles through palette; after a choice the row
            // blinks and the outcome is settled.
            if (this.inputReady)
            {
                colorPhase = stepColorPhase(colorPhase);
                g.setColor(GameCanvas.palette[colorPhase - 1]);
                g.fillRect(rowXPositions[selStep - 1],
                        rowYPositions[selStep - 1], 126, 12);
            }
            else
            {
                g.setColor(0, 68, 196);
                g.fillRect(rowXPositions[selStep - 1],
                        rowYPositions[selStep - 1], 126, 12);
                updateBlinkAndAdvance(g);
            }

            // Non-selected rows get the plain fill; every row then gets a border and its trimmed
            // label, so the label sits on top of the highlight.
            for (int c = 0; c < 4; c++)
            {
                if (selStep - 1 != c)
                {
                    g.setColor(0, 68, 196);
                    g.fillRect(rowXPositions[c], rowYPositions[c], 126, 12);
                }
                g.setColor(-6062011);
                g.drawRect(rowXPositions[c], rowYPositions[c], 126, 12);
                this.quizFont.drawString(g,
                        this.answerTexts[level][c].trim(), 4,
                        rowYPositions[c] + 3);
            }

            // markerStep runs 0,1,2,3 and wraps when it would reach 4 (2 + 4 > 5), so the marker
            // sprite frame cycles 2 to 5.
            this.markerStep++;
            if (TIMER_HEAD + this.markerStep > 5)
            {
                this.markerStep = 0;
            }

            this.questionSheet.drawFrame(g, TIMER_HEAD + this.markerStep,
                                           markerXPositions[selStep - 1],
                                           rowYPositions[selStep - 1], 0, 0, 0);

            drawSoftKeys(g, 34, 38);
            toggleBlinkSecond();
        }
        else
        {
            // Banner band centred on bannerY, bannerHalfHeight*2 pixels tall; it grows 2 pixels per
            // frame while bannerHalfHeight is below 13.
            g.setColor(0);
            g.fillRect(0, this.bannerY - this.bannerHalfHeight, 128,
                       this.bannerHalfHeight * 2);
            g.setColor(-867764);
            g.drawLine(0, this.bannerY - this.bannerHalfHeight, 128,
                       this.bannerY - this.bannerHalfHeight);
            g.drawLine(0, this.bannerY + this.bannerHalfHeight, 128,
                       this.bannerY + this.bannerHalfHeight);
            // bannerHalfHeight goes 0, 2, …, 12, 14; at 14 bannerGrowing clears, so the final band spans
            // 50 to 78 and the level text appears at y 61.
            if (!this.bannerGrowing)
            {
                // Shows messages[208] followed by the one-based level number, centred on the
                // 128-pixel width.
                font.drawString(g,
                              messages[208] + " " + (this.questionIndex + 1),
                              (128 - font.stringWidth(
                        messages[208] + " " + (this.questionIndex + 1))) >> 1, 61);
                drawSoftKeys(g, 36, 38);
            }
            else if (this.bannerHalfHeight < 13)
            {
                this.bannerHalfHeight += 2;
            }
            else
            {
                this.bannerGrowing = false;
            }
        }
        needsRepaint = true;
    }

    /**
     * Shows the current question's lines in a 126×50 box with 6-pixel line height and 3-pixel
     * spacing.
     */
    private void drawPageLines(final Graphics g, final String[] lines,
                               final int x, final int y)
    {
        final int[] area =
        {
            x, y, 126, 50
        };
        drawTextList(g, lines, area, LINE_HEIGHT, LINE_HEIGHT / 2, quizFont);
    }
    /**
     * Only acts while input is unlocked and no banner is growing. A banner that has finished
     * growing is dismissed by a select key. Otherwise the keys move or scroll the question, or
     * lock the chosen answer for resolution.
     */
    private void handleQuestionKey()
    {
        if (this.inputReady && !this.bannerGrowing)
        {
            if (this.bannerOpen && !this.bannerGrowing)
            {
                switch (lastKey)
                {
                    case KEY_FIVE:
                    case KEY_FIRE:
                    case KEY_LEFT_SOFT:
                        this.bannerOpen = false;
                        break;
                    // Key 19 sets cursor to 15 and screenId to 21 from both the banner and the
                    // question page.
                    case 19:
                        this.cursor = 15;
                        screenId    = 21;
                        break;
                }
                return;
            }
            switch (lastKey)
            {
                case 3:
                case 13:
                    moveSelection(-1);
                    break;
                case 4:
                    if (this.questionScroll > 0)
                    {
                        this.questionScroll--;
                    }
                    break;
                case 9:
                case 14:
                    moveSelection(1);
                    break;
                case 10:
                    // Scrolls down only while lines remain below the three visible ones, so
                    // drawTextList never reads past the array.
                    if (this.questionScroll + MENU_MAX_LINES <
                            this.questionLines[this.questionIndex].length)
                    {
                        this.questionScroll++;
                    }
                    break;
                case KEY_FIVE:
                case KEY_FIRE:
                case KEY_LEFT_SOFT:
                {
                    // rightRows holds, per entry, the row number (1–4) that counts as the right
                    // answer.
                    final int correct  = this.rightRows[this.questionIndex];
                    // Locking input hands control to updateBlinkAndAdvance, which frameCounter
                    // restarts from zero.
                    this.inputReady    = false;
                    frameCounter       = 0;
                    if (correct == this.answerRow)
                    {
                        this.answerRight = true;
                        activeColors       = correctColors;
                        playMusic(4);
                    }
                    else
                    {
                        activeColors = wrongColors;
                        playMusic(5);
                        this.answerRight = false;
                    }
                    break;
                }
                case 19:
                    this.cursor = 15;
                    screenId    = 21;
                    break;
            }
            needsRepaint = true;
        }
    }

    /**
     * Wraps the selection within 1..4: 4 plus 1 becomes 1, and 1 minus 1 becomes 4.
     */
    private void moveSelection(final int delta)
    {
        this.answerRow += delta;
        if (this.answerRow > 4)
        {
            this.answerRow = 1;
        }
        else if (this.answerRow < 1)
        {
            this.answerRow = 4;
        }
    }

    /**
     * Draws up to three lines starting at questionScroll, centred vertically in bounds, then scroll
     * arrows. The caller must keep questionScroll + visible count within lines.length.
     */
    private void drawTextList(final Graphics g, final String[] lines,
                              final int[] bounds,
                              final int lineHeight, final int spacing,
                              final BitmapFont font)
    {
        final int x    = bounds[0];
        int       posY = bounds[1];
        final int maxVisible = (lines.length > MENU_MAX_LINES) ? MENU_MAX_LINES : lines.length;
        final int totalText = maxVisible * (lineHeight + spacing);
        int       startY;
        // Centre the visible lines vertically inside the bounds
        if (maxVisible % 2 == 1)
        {
            // With the caller's 6 and 3 and a height of 50, three lines give oddText 18 and startY
            // = y + 25 − 9 − 3 = y + 13.
            final int oddText = (maxVisible - 1) * (lineHeight + spacing);
            startY = posY + ((bounds[3] >> 1) - (oddText >> 1) -
                             (lineHeight >> 1));
        }
        else
        {
            // Two lines give totalText 18 and startY = y + 25 − 9 + 1 = y + 17.
            startY = posY + ((bounds[3] >> 1) - (totalText >> 1) +
                             (spacing >> 1));
        }
        posY = startY;
        for (int i = this.questionScroll; i < this.questionScroll + maxVisible; i++)
        {
            // On screen 14 the text is skipped but positions still advance, so the arrows are
            // still drawn.
            if (screenId != 14)
            {
                font.drawText(g, lines[i], x, posY, bounds[2], bounds[3],
                                 lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            posY += (lineHeight + spacing);
        }
        // Scroll arrows
        if (this.questionScroll + MENU_MAX_LINES < lines.length)
        {
            this.quizFont.drawPart(g, 1, 0, 57, 41, 0, 0, 0);
        }
        if (this.questionScroll > 0)
        {
            this.quizFont.drawPart(g, 1, 1, 57, 3, 0, 0, 0);
        }
    }

    /**
     * Blinks the chosen row for six ticks, then settles the answer. blinkTick rises once every
     * fourth call, so the blink lasts about 24 frames.
     */
    private void updateBlinkAndAdvance(final Graphics g)
    {
        if (GameCanvas.blinkTick <= 5)
        {
            int color = GameCanvas.activeColors[0];
            // Even ticks use activeColors[1] and odd ticks activeColors[0], alternating the two
            // colours.
            if (GameCanvas.blinkTick % 2 == 0)
            {
                color = GameCanvas.activeColors[1];
            }
            g.setColor(color);
            g.fillRect(rowXPositions[this.answerRow - 1],
                    rowYPositions[this.answerRow - 1], 126, 12);
        }
        else
        {
            // Resolution resets the selection, scroll and input lock so the next question starts
            // clean.
            this.answerRow = 1;
            GameCanvas.blinkTick  = 0;
            this.inputReady = true;
            this.questionScroll  = 0;
            if (this.answerRight)
            {
                this.solvedCount++;
                // Enough correct answers (solvedCount reaching questionCount − 1) ends with
                // challengeWon set, which the end screen turns into the dot effect and hint text.
                if (this.solvedCount >= this.questionCount - 1)
                {
                    this.challengeWon    = true;
                    GameCanvas.screenState = 6;
                }
                else if (this.questionIndex >= this.questionCount - 1)
                {
                    this.challengeWon = false;
                    GameCanvas.screenState = 6;
                }
                else
                {
                    this.questionIndex++;
                    this.bannerOpen  = true;
                    this.bannerGrowing = true;
                    this.bannerHalfHeight    = 0;
                }
            }
            else
            {
                // A wrong answer counts against wrongAnswers; the run goes on only with entries left
                // and fewer than two misses.
                GameCanvas.wrongAnswers++;
                if (this.questionIndex < this.questionCount - 1 &&
                        GameCanvas.wrongAnswers < 2)
                {
                    this.questionIndex++;
                    this.bannerOpen  = true;
                    this.bannerGrowing = true;
                    this.bannerHalfHeight    = 0;
                }
                else
                {
                    this.challengeWon = false;
                    GameCanvas.screenState = 6;
                }
            }
            this.answerRight = false;
        }

        // Post-increment: frameCounter values 0, 1 and 2 pass, and 3 advances the tick and resets,
        // so one tick per four calls.
        if (GameCanvas.frameCounter++ > 2)
        {
            GameCanvas.blinkTick++;
            GameCanvas.frameCounter = 0;
        }
        blinkPhase = 0;
    }

    /**
     * End screen after a run: the message is chosen and wrapped once while lines is null, then
     * redrawn each frame with the dot effect when challengeWon.
     */
    private void drawEndScreen(final Graphics g)
    {
        if (lines == null)
        {
            String msg = null;
            if (this.challengeWon)
            {
                msg = this.wonText;
                // The winning path drops the page images, loads table "/c" to build bannerSheet, then
                // releases the table again with clearCaches.
                clearImages();
                loadResourceTable("/c");
                bannerSheet = loadFont(0, 0, null);
                clearCaches();
            }
            else
            {
                msg = this.lostText;
            }
            lines = font.wrapText(msg, WRAP_W);
        }
        clearScreen(g);
        drawBackdrop(g);
        if (this.challengeWon)
        {
            // Draws 100 circles 3 pixels wide per frame at random spots from −3 to 124, coloured
            // from fireColors[0..9].
            for (int i = 0; i < DOT_TABLE_SIZE; i++)
            {
                for (int j = 0; j < DOT_TABLE_SIZE; j++)
                {
                    g.setColor(GameCanvas.fireColors[j]);
                    g.fillArc(Math.abs(random.nextInt()) % 128 - 3,
                            Math.abs(random.nextInt()) % 128 - 3,
                            3, 3, 0, 360);
                }
            }
            if (GameCanvas.promptBlink++ > DOT_TABLE_SIZE)
            {
                GameCanvas.promptBlink = 0;
            }
        }
        drawLines(g, lines, LINE_HEIGHT, 2, font, false);
        drawSoftKeys(g, 36, 38);
        needsRepaint = true;
    }

    /**
     * Leaves the end screen on a select key; clearing lines makes the next end or score screen
     * wrap its text again.
     */
    private void handleEndKey()
    {
        switch (lastKey)
        {
            case KEY_FIVE:
            case KEY_FIRE:
            case KEY_LEFT_SOFT:
                lines = null;
                // After a win it goes to state 7; otherwise to state 1 with firstFrame set and
                // both auxiliary fonts dropped.
                if (this.challengeWon)
                {
                    GameCanvas.screenState = 7;
                    bannerSheet    = null;
                    clearImages();
                }
                else
                {
                    GameCanvas.screenState = 1;
                    this.firstFrame        = true;
                    bannerSheet                = null;
                    this.hostSheet           = null;
                    clearImages();
                }
                break;
            case 19:
                this.cursor = 15;
                screenId    = 21;
                break;
        }
        needsRepaint = true;
    }

    /**
     * Releases the page images and fonts so the next screen's setup has to load them again.
     */
    private void clearImages()
    {
        this.backgroundImage = null;
        this.questionSheet  = null;
        quizStrings           = null;
        this.quizFont        = null;
    }

    private void drawTargetScreen(final Graphics g)
    {
        if (lines == null)
        {
            // Builds the score line from messages[206], the amount levelTargets[gridCell − 1]
            // prefixed with "£" through formatAmount and normalizePrice, and messages[207];
            // gridCell must be at least 1.
            String msg = messages[206] + " " +
                         normalizePrice(formatAmount("£" +
                                 levelTargets[gridCell - 1])) +
                         messages[207];
            lines = font.wrapText(msg, WRAP_W);
        }
        clearScreen(g);
        drawBackdrop(g);
        drawLines(g, lines, LINE_HEIGHT, 2, font, false);
        drawSoftKeys(g, 36, 38);
    }

    /**
     * On a select key it drops the page images and switches to screen 17 with loadProgress set to 0, then
     * sets it to 10 afterwards.
     */
    private void handleTargetKey()
    {
        switch (lastKey)
        {
            case KEY_FIVE:
            case KEY_FIRE:
            case KEY_LEFT_SOFT:
                GameCanvas.loadProgress = 0;
                this.backgroundImage = null;
                this.questionSheet  = null;
                quizStrings           = null;
                this.quizFont        = null;
                setScreen(17);
                GameCanvas.loadProgress = 10;
                this.inGame       = false;
                break;
            case 19:
                this.cursor = 15;
                screenId    = 21;
                break;
        }
        needsRepaint = true;
    }

    /**
     * Ignores g and only switches to screen 15.
     */
    private void openCompletion(final Graphics g)
    {
        setScreen(15);
        needsRepaint = true;
    }

    /**
     * Title page: centred text lines, then after five seconds it saves the records once and moves
     * on to screen 14 with a message box.
     */
    private void drawCompletion(final Graphics g)
    {
        clearScreen(g);
        final String text = messages[194];
        // A '^' in the title splits it over two lines
        final int caretPos = text.lastIndexOf('^');
        if (caretPos >= 0)
        {
            final String line1 = text.substring(0, caretPos);
            final String line2 = text.substring(caretPos + 1);
            // Subtraction binds tighter than >>, so the x is (128 − width) / 2.
            font.drawString(g, line1,
                             128 - font.stringWidth(line1) >> 1, 41);
            font.drawString(g, line2,
                             128 - font.stringWidth(line2) >> 1, 51);
        }
        else
        {

            font.drawString(g, text,
                             128 - font.stringWidth(text) >> 1, 51);
        }
        font.drawString(g, messages[195],
                         128 - font.stringWidth(messages[195]) >> 1, 61);
        font.drawString(g, messages[196],
                         128 - font.stringWidth(messages[196]) >> 1, 71);

        if (System.currentTimeMillis() - markedTime > 5000L)
        {
            // completionSaved makes sure persistRecords runs only once, even if this screen is painted
            // again after the timeout.
            if (!this.completionSaved)
            {
                this.completionSaved = true;
                persistRecords(true);
            }
            setScreen(14);
            MessageBox.showMessage(GameCanvas.messages[210], 7);
        }
        needsRepaint = true;
    }

    /**
     * Reads a table: a 2-byte little-endian count, that many 4-byte little-endian offsets, then
     * the blobs back to back. Blob i holds offsets[i+1] − offsets[i] bytes, so the last index
     * always stays null. Any exception ends loading silently, leaving whatever was filled so far.
     */
    public static final void loadResourceTable(final String filename)
    {
        try
        {
            resourceStream = GameCanvas.class.getResourceAsStream(filename);
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++)
            {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }
            resourceData = new byte[resourceCount][];
            // Blobs are read in order from the stream, so the offsets must be ascending and
            // contiguous; an entry with zero or negative length stays null and consumes nothing.
            for (int i = 0; i < resourceCount - 1; i++)
            {
                final int len = resourceOffsets[i + 1] - resourceOffsets[i];
                if (len > 0)
                {
                    resourceData[i] = new byte[len];
                    new DataInputStream(resourceStream).readFully(resourceData[i]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Releases the loaded table; getResourceBytes then fails until loadResourceTable runs again.
     */
    public static final void clearCaches()
    {
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
    }

    /**
     * Returns null for the last index and for empty entries, as loadResourceTable leaves them
     * unset.
     */
    public static final byte[] getResourceBytes(final int idx)
    {
        return resourceData[idx];
    }

    /**
     * Reads a 2-byte little-endian count, then per string a 2-byte length and that many bytes,
     * each byte becoming one char in 0–255. On an exception it returns null or a partly filled
     * array.
     */
    public static final String[] loadStringTable(final String filename)
    {
        String[] arr = null;
        int      i   = 0;
        int      j   = 0;
        try
        {
            final DataInputStream stream =
                    new DataInputStream(GameCanvas.class.getResourceAsStream(filename));
            byte[] lenBuf = new byte[2];
            stream.readFully(lenBuf);
            i   = readUnsignedShort(lenBuf);
            arr = new String[i];
            for (int n = 0; n < i; n++)
            {
                lenBuf = new byte[2];
                stream.readFully(lenBuf);
                final byte[] strData = new byte[j = readUnsignedShort(lenBuf, 0)];
                stream.readFully(strData);
                final StringBuffer sb = new StringBuffer();
                sb.setLength(j);
                for (int k = 0; k < j; k++)
                {
                    sb.setCharAt(k, (char)(strData[k] & 0xFF));
                }
                arr[n] = sb.toString();
            }
            stream.close();
        }
        catch (Exception ex)
        {
        }
        return arr;
    }

    /**
     * Little-endian 16-bit value: bytes {0x34, 0x12} give 0x1234 (4660).
     */
    public static final int readUnsignedShort(final byte[] b)
    {
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
    }

    /**
     * Same little-endian 16-bit read as readUnsignedShort, starting at off.
     */
    public static final int readUnsignedShort(final byte[] b, final int off)
    {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    /**
     * Writes big-endian, as PNG requires, and advances the shared cursor pngLength by 4.
     */
    public static final void writeInt32(final int val)
    {
        pngBuffer[pngLength++] = (byte)((val >> 24) & 0xFF);
        pngBuffer[pngLength++] = (byte)((val >> 16) & 0xFF);
        pngBuffer[pngLength++] = (byte)((val >> 8) & 0xFF);
        pngBuffer[pngLength++] = (byte)(val & 0xFF);
    }

    /**
     * Writes the chunk length, then four bytes from pngTemplate at tagOffset; pngChunkStart marks
     * those four bytes, because a PNG CRC covers the chunk type and data but not the length.
     */
    public static final void writeChunkHeader(final int tagOffset,
            final int dataLen)
    {
        writeInt32(dataLen);
        pngChunkStart = pngLength;
        System.arraycopy(pngTemplate, tagOffset, pngBuffer, pngLength, 4);
        pngLength += 4;
    }

    /**
     * Writes a 13-byte chunk right after the 8-byte signature: length, four tag bytes, width,
     * height, five bytes from pngTemplate and a CRC. This is 25 bytes, so it ends at offset 33.
     */
    public static final void writeIhdrChunk(final int width, final int height)
    {
        pngLength = 8;

        writeChunkHeader(0, 13);

        writeInt32(width);
        writeInt32(height);

        System.arraycopy(pngTemplate, 20, pngBuffer, pngLength, 5);
        pngLength += 5;

        final int crc = crc32(pngBuffer, pngChunkStart,
                              pngLength - pngChunkStart, 0);
        writeInt32(crc);
    }

    /**
     * Opens the image data chunk. pngDataLength = width*height + height counts one filter byte per
     * row; for 10×4 that is 44, and the chunk length 44 + 11 = 55 covers the 2 header bytes, 5
     * block-header bytes and the 4-byte Adler-32.
     */
    public static final void writeIdatHeader(final int width, final int height)
    {
        pngDataLength = width * height + height;
        writeChunkHeader(12, pngDataLength + 1 + 5 + 5);

        // zlib header followed by a single stored (uncompressed) block
        pngBuffer[pngLength++] = 120;
        pngBuffer[pngLength++] = -38;

        // Block header byte 1 marks the final block with no compression, so the scanlines follow
        // the length fields verbatim.
        pngBuffer[pngLength++] = 1;

        pngBuffer[pngLength++] = (byte)pngDataLength;
        pngBuffer[pngLength++] = (byte)(pngDataLength >>> 8);

        // The stored block stores LEN and then its one's complement NLEN, both little-endian.
        pngBuffer[pngLength++] = (byte)~pngDataLength;
        pngBuffer[pngLength++] = (byte)(~pngDataLength >>> 8);
    }

    /**
     * Builds a PNG in pngBuffer and decodes it. The pngPalettes block is always placed at offset
     * 33, right after the header chunk. With fast set, the image is rebuilt from the bytes and
     * pngLength that the previous full build left, so only that block changes.
     */
    public static final Image createPngImage(final int idx, final boolean fast,
            final byte[] pixels, final int width, final int height, final int orientation)
    {
        if (width == 0 || height == 0) return null;

        System.arraycopy(pngPalettes[idx], 0, pngBuffer, 33, paletteLength);

        if (fast)
        {
            return Image.createImage(pngBuffer, 0, pngLength);
        }
        // The data chunk starts after the copied block; writeIhdrChunk moves the cursor, so it is
        // reset to this offset afterwards.
        pngLength = 33 + paletteLength;
        final int off = pngLength;

        System.arraycopy(pngTemplate, 25, pngBuffer, 0, 8);

        writeIhdrChunk(width, height);
        pngLength = off;

        writeIdatHeader(width, height);

        // k marks the first scanline byte, where the Adler-32 sum starts.
        int k = pngLength;
        // Each row gets filter byte 0; the low two bits mirror and/or flip the rows
        switch (orientation & 0x3)
        {
            case 0:
                for (int i = 0; i < height; i++)
                {
                    pngBuffer[pngLength++] = 0;
                    System.arraycopy(pixels, i * width, pngBuffer,
                                     pngLength, width);
                    pngLength += width;
                }
                break;
            // Each row is reversed: for width 3, row 0 reads pixels 2, 1, 0.
            case 1:
                int idxBase;
                for (int y = 0; y < height; y++)
                {
                    idxBase = (y + 1) * width;
                    pngBuffer[pngLength++] = 0;
                    for (int x = 0; x < width; x++)
                    {
                        pngBuffer[pngLength++] = pixels[--idxBase];
                    }
                }
                break;
            // Rows are taken bottom to top: output row 0 is source row height − 1.
            case 2:
                for (int i = 0; i < height; i++)
                {
                    pngBuffer[pngLength++] = 0;
                    System.arraycopy(pixels, (height - i - 1) * width,
                                     pngBuffer, pngLength, width);
                    pngLength += width;
                }
                break;
            // Both flips: idxBase starts at the end of source row height − 1 − y and reads
            // backwards.
            case 3:
                for (int y = 0; y < height; y++)
                {
                    idxBase = (height - y) * width;
                    pngBuffer[pngLength++] = 0;
                    for (int x = 0; x < width; x++)
                    {
                        pngBuffer[pngLength++] = pixels[--idxBase];
                    }
                }
                break;
        }

        // Adler-32 over the raw scanline data
        long a = 1L;
        long b = 0L;
        while (pngDataLength > 0)
        {
            // Sums at most 5552 bytes before reducing modulo 65521, the usual Adler-32 grouping;
            // this loop leaves pngDataLength at zero.
            int j = pngDataLength < 5552 ? pngDataLength : 5552;
            pngDataLength -= j;
            while (j-- > 0)
            {
                a += pngBuffer[k++] & 0xFF;
                b += a;
            }
            a %= 65521L;
            b %= 65521L;
        }
        // b forms the high 16 bits and a the low 16 bits, as Adler-32 defines.
        final int adler = (int)(b << 16 | a);

        writeInt32(adler);

        // The CRC spans from the chunk type through the Adler-32 just written.
        final int crc2 = crc32(pngBuffer, pngChunkStart,
                               pngLength - pngChunkStart, 0);
        writeInt32(crc2);

        // Twelve closing bytes from pngTemplate complete the file before decoding.
        System.arraycopy(pngTemplate, 33, pngBuffer, pngLength, 12);
        pngLength += 12;

        return Image.createImage(pngBuffer, 0, pngLength);
    }

    /**
     * Table-driven CRC-32 with inverted input and output, so passing 0 starts a fresh CRC.
     * crcTable must already hold 256 entries, since the index is masked to a byte.
     */
    public static final int crc32(final byte[] buffer, int offset,
                                  int length, final int crc)
    {
        int val = ~crc;
        while (length-- != 0)
        {
            val = crcTable[(val ^ buffer[offset++]) & 0xFF] ^ (val >>> 8);
        }
        return ~val;
    }

    /**
     * Stops any current player first, then loads resource "/" + track and plays it as MIDI when
     * midiFlags marks it with 0. On any exception the player is torn down again.
     */
    private void playMusic(final int track)
    {
        InputStream is = null;

        if (!musicEnabled)
        {
            return;
        }
        stopMusic();
        try
        {
            is = GameCanvas.class.getResourceAsStream("/" + track);
            if (is != null)
            {
                if (GameCanvas.midiFlags[track] == 0)
                {
                    this.player = Manager.createPlayer(is, "audio/midi");
                }
                else
                {
                    is.close();
                }

                if (this.player != null)
                {
                    this.player.addPlayerListener(this);
                    this.player.realize();
                    this.player.prefetch();
                }
            }
            if (this.player != null)
            {
                this.player.start();
                // currentTrack is recorded only after start succeeds; stopMusic sets it back to
                // −1.
                this.currentTrack = track;
            }
        }
        catch (Exception ex)
        {
            stopMusic();
        }
    }

    /**
     * Only a player that is not CLOSED is stopped, deallocated and closed; the
     * reference is dropped even if those calls throw.
     */
    private void stopMusic()
    {
        if (this.player == null)
        {
            return;
        }
        if (this.player.getState() != Player.CLOSED)
        {
            try
            {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.currentTrack = -1;
                this.player       = null;
            }
            catch (Exception ex)
            {
            }
            this.player = null;
        }
    }

    /**
     * Player events are ignored, so the end of a track changes no game state.
     */
    public final void playerUpdate(final Player source, final String event,
                                   final Object data)
    {
    }

    /**
     * Hands the waiting key to the handler of the screen shown.
     */
    private void onTick() {
        switch (screenId) {
            case 5:
                // The sound question: yes switches the music on, no off
                if (lastKey == 18 || lastKey == 19) {
                    musicEnabled = lastKey == 18;
                    setScreen(6);
                }
                break;

            case 6:
                setScreen(7);
                break;

            case 7:
                handleMainMenuKey();
                break;

            case 8:
                handleChallengeKey();
                break;

            case 9:
                // By sub-screen; the wait after the dialog of state 7 takes its keys in updateResult.
                if (currentScreen == 0 || currentScreen == 4) {
                    if (gameState == 7) {
                        updateResult();
                    } else {
                        handleState();
                    }
                } else if (currentScreen == 2 || currentScreen == 3) {
                    handleBoardKey();
                } else if (currentScreen == 5) {
                    handleGameMenuKey();
                } else if (currentScreen == 6) {
                    handleQuitKey();
                } else if (currentScreen == 9) {
                    handleResultKey();
                }
                break;

            case 11:
                handleStatsKey();
                break;

            case 14:
                promotionAction = pendingSoftKeyAction;
                break;

            case 16:
                handleExitKey();
                break;

            case 18:
                handleNameEntryKey();
                break;

            case 21:
                handleGameMenuKey();
                break;

            case 22:
                handleQuitKey();
                break;

            case 23:
                handleHelpMenuKey();
                break;

            case 24:
                // Up and down scroll the help text; back returns to the list
                if (lastKey == 19) {
                    helpLines = null;
                    scrollLine = 0;
                    screenId = 23;
                } else {
                    scrollText(helpLines.length, 14);
                }
                needsRepaint = true;
                break;

            case 25:
                if (lastKey == 19) {
                    // hideNotify may have moved cursor; the keys are the list's second row
                    cursor = 1;
                    screenId = 23;
                    needsRepaint = true;
                }
                break;

            case 26:
                // Select, left or right switches the music; back returns to the menu
                if (lastKey == 19) {
                    setScreen(7);
                } else if (lastKey == 6 || lastKey == 17 || lastKey == 18 || lastKey == 5 || lastKey == 15
                        || lastKey == 7 || lastKey == 16) {
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        playMusic(3);
                    } else {
                        stopMusic();
                    }
                    needsRepaint = true;
                }
                break;

            case 28:
                if (lastKey == 19) {
                    scrollLine = 0;
                    setScreen(7);
                } else {
                    scrollText(aboutPages.length, 12);
                    needsRepaint = true;
                }
                break;

            case 27:
                break;

            case 15:
                break;
        }
    }

    /**
     * Advances what runs every frame on the screen shown, keys or not.
     */
    private void onTimer() {
        switch (screenId) {
            case 0:
                // The boot picture has loaded what the loader needs: start the loader
                if (bootSheet != null) {
                    setScreen(1);
                }
                break;

            case 2:
                if (lines != null && System.currentTimeMillis() - markedTime > 3000) {
                    lines = null;
                    setScreen(5);
                }
                break;

            case 3:
                // The logo's time starts with its first frame
                if (frameCounter++ == 0) {
                    markedTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - markedTime > 3000) {
                    lines = null;
                    setScreen(4);
                }
                break;

            case 4:
                // drawInfoText stamps markedTime when it wraps its text
                if (lines != null && System.currentTimeMillis() - markedTime > 3000) {
                    lines = null;
                    setScreen(2);
                }
                break;

            case 9:
                // The offer scene: the banker's lines page by time, the dialog waits, the choice blinks.
                if (currentScreen == 4) {
                    if (gameState == 5) {
                        turnPageByTime();
                    } else if (gameState == 7) {
                        advanceWhenReady();
                    } else if ((gameState == 8 || gameState == 10) && !dealDeclined) {
                        toggleBlink();
                    }
                }
                break;

            case 18:
                commitPendingKey();
                break;
        }
    }

    // ---- start-up, menu and menu screens
    // Rows of activeMenu with arrows on the selected one; the promotion row only when it is offered
    private void drawMainMenu(Graphics g, BitmapFont menuFont) {
        if (activeMenu == null) {
            activeMenu = MessageBox.isOffered() ? menuWithPromotion : menuWithoutPromotion;
        }
        clearScreen(g);
        drawBackdrop(g);
        int y = 64 - activeMenu.length * 12 / 2;
        for (int i = 0; i < activeMenu.length; i++) {
            String row = messages[activeMenu[i]];
            int w = menuFont.stringWidth(row);
            menuFont.drawString(g, row, 128 - w >> 1, y);
            if (cursor == i) {
                drawArrows(g, 0, (128 - w >> 1) - 12, y, (128 + w >> 1) + 12);
            }
            y += 12;
        }
        advanceBounce(5);
        drawSoftKeys(g, 34, 40);
        needsRepaint = true;
    }

    // Up and down wrap over the rows; select keeps the row in savedMenuRow and opens its screen
    private void handleMainMenuKey() {
        if (lastKey == 3 || lastKey == 13) {
            if (--cursor < 0) {
                cursor = activeMenu.length - 1;
            }
        } else if (lastKey == 9 || lastKey == 14) {
            if (++cursor >= activeMenu.length) {
                cursor = 0;
            }
        } else if (lastKey == 6 || lastKey == 17 || lastKey == 18) {
            savedMenuRow = cursor;
            switch (activeMenu[cursor]) {
                case 1:
                case 2:
                    prepareNameEntry();
                    boardMode = activeMenu[cursor] == 2;
                    setScreen(18);
                    break;
                case 3:
                    MessageBox.showMessage(messages[210], 7);
                    setScreen(14);
                    break;
                case 4:
                    // Through the loader 27, which loads the fonts for the statistics
                    setScreen(27);
                    break;
                case 5:
                    setScreen(26);
                    break;
                case 6:
                    cursor = 0;
                    setScreen(23);
                    break;
                case 7:
                    scrollLine = 0;
                    setScreen(28);
                    break;
                case 8:
                    setScreen(16);
                    break;
            }
        }
        needsRepaint = true;
    }

    // Moves bounce one step a call between 0 and limit and back
    private void advanceBounce(int limit) {
        if (bounceUp) {
            if (++bounce >= limit) {
                bounceUp = false;
            }
        } else if (--bounce <= 0) {
            bounceUp = true;
        }
    }

    // A pair of arrows pushed outward by bounce: kind 0 points at an option, kind 1 marks a
    // title that left and right change; the right one is the left one mirrored
    private void drawArrows(Graphics g, int kind, int xLeft, int y, int xRight) {
        font.drawPart(g, 1, kind, xLeft - bounce, y, 0, 0, 0);
        font.drawPart(g, 1, kind, xRight + bounce, y, 1, 0, 0);
    }

    // Puts value in place of the first key in text
    private String joinStrings(String text, String key, String value) {
        int at = text.indexOf(key);
        if (at < 0) {
            return text;
        }
        return text.substring(0, at) + value + text.substring(at + key.length());
    }

    // The help list (from the menu and from the pause menu): the text, then the keys
    private void drawHelpList(Graphics g) {
        clearScreen(g);
        drawBackdrop(g);
        font.drawString(g, messages[6], 128 - font.stringWidth(messages[6]) >> 1, 20);
        for (int i = 0; i < helpRows.length; i++) {
            String row = messages[helpRows[i]];
            int w = font.stringWidth(row);
            font.drawString(g, row, 128 - w >> 1, 52 + i * 14);
            if (cursor == i) {
                drawArrows(g, 0, (128 - w >> 1) - 12, 52 + i * 14, (128 + w >> 1) + 12);
            }
        }
        advanceBounce(5);
        drawSoftKeys(g, 34, 35);
        needsRepaint = true;
    }

    // Back returns as handleExitKey does: to the box game's menu, the challenge's, or the main
    private void handleHelpMenuKey() {
        if (lastKey == 3 || lastKey == 13 || lastKey == 9 || lastKey == 14) {
            cursor = 1 - cursor;
        } else if (lastKey == 6 || lastKey == 17 || lastKey == 18) {
            helpLines = null;
            scrollLine = 0;
            screenId = 24 + cursor;
        } else if (lastKey == 19) {
            cursor = 17;
            if (inGame) {
                setScreen(21);
            } else if (currentScreen == 5) {
                setScreen(9);
                currentScreen = 5;
            } else {
                setScreen(7);
            }
        }
        needsRepaint = true;
    }

    // Up and down move the first shown of count lines, visible at a time
    private void scrollText(int count, int visible) {
        if ((lastKey == 3 || lastKey == 13) && scrollLine > 0) {
            scrollLine--;
        } else if ((lastKey == 9 || lastKey == 14) && scrollLine + visible < count) {
            scrollLine++;
        }
    }

    // The help text, wrapped once, 14 lines from scrollLine
    private void drawHelpPage(Graphics g) {
        if (helpLines == null) {
            helpLines = font.wrapText(messages[52], 120);
        }
        clearScreen(g);
        drawBackdrop(g);
        for (int i = scrollLine; i < helpLines.length && i < scrollLine + 14; i++) {
            font.drawString(g, helpLines[i], 128 - font.stringWidth(helpLines[i]) >> 1, 4 + (i - scrollLine) * 8);
        }
        drawSoftKeys(g, 40, 35);
    }

    // The keys, one text centred on the screen
    private void drawKeyHelp(Graphics g) {
        clearScreen(g);
        drawBackdrop(g);
        drawLines(g, font.wrapText(messages[53], 120), LINE_HEIGHT, 2, font, false);
        drawSoftKeys(g, 40, 35);
    }

    // The music on or off, as the pause menu's row 16 shows it
    private void drawOptions(Graphics g) {
        clearScreen(g);
        drawBackdrop(g);
        font.drawString(g, messages[5], 128 - font.stringWidth(messages[5]) >> 1, 20);
        String row = messages[16] + " " + messages[musicEnabled ? 11 : 12];
        int w = font.stringWidth(row);
        font.drawString(g, row, 128 - w >> 1, 60);
        drawArrows(g, 1, (128 - w >> 1) - 12, 60, (128 + w >> 1) + 12);
        advanceBounce(5);
        drawSoftKeys(g, 34, 35);
        needsRepaint = true;
    }

    // The version, then 12 lines of aboutPages from scrollLine
    private void drawAbout(Graphics g) {
        clearScreen(g);
        drawBackdrop(g);
        String title = messages[7] + " " + appVersion;
        font.drawString(g, title, 128 - font.stringWidth(title) >> 1, 4);
        for (int i = scrollLine; i < aboutPages.length && i < scrollLine + 12; i++) {
            font.drawString(g, aboutPages[i], 128 - font.stringWidth(aboutPages[i]) >> 1, 18 + (i - scrollLine) * 8);
        }
        drawSoftKeys(g, 40, 35);
    }

    // The statistics' loader (frameCounter starts at -2): the caption first, then the fonts
    private void drawStatsLoader(Graphics g) {
        clearScreen(g);
        font.drawText(g, messages[49], 0, 95, 128, 0, LINE_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(g, 40, 40);
        if (frameCounter++ == 2) {
            loadFonts();
            currentScreen = 0;
            setScreen(11);
        }
        needsRepaint = true;
    }

    // A newly completed board (boardCompleted) passes here once; 13 then shows the completion text
    // for 5 s from the time drawLoading noted and saves once
    private void drawCompletionPass(Graphics g) {
        if (boardCompleted) {
            boardCompleted = false;
            clearScreen(g);
            setScreen(13);
        }
    }

    // ---- box game
    private void drawBoxGame(Graphics g) {
        switch (currentScreen) {
            case 0:
                // The host's intro pages over the studio; the panel is redrawn when panelDirty is set.
                if (firstFrame) {
                    drawStudio(g);
                    deskSheet.drawFrame(g, 0, 64, 65, 0, 0, 0);
                    drawSoftKeys(g, 38, 37);
                    firstFrame = false;
                    panelDirty = true;
                }
                paintAnimations(g);
                if (panelDirty) {
                    drawTextPanel(g, panelX, panelY, panelWidth, panelHeight);
                    panelDirty = false;
                }
                break;
            case 2:
                // The boxes still closed, by the rows of boxGrid, with the cursor; then the reveal.
                clearScreen(g);
                drawBackdrop(g);
                for (int r = 0; r < boxRows; r++) {
                    for (int c = 0; c < boxGrid[r].length; c++) {
                        int n = boxGrid[r][c];
                        int x = 64 + (2 * c - boxGrid[r].length + 1) * 10;
                        int y = 24 + r * 18;
                        if (!boxOpened[n - 1] && n != ownBox) {
                            boxSheet.drawFrame(g, 34 + n - 1, x, y, 0, 0, 0);
                            font.drawString(g, "" + n, x - (font.stringWidth("" + n) >> 1), y - 3);
                        }
                        if (r == selRow && c == selCol) {
                            g.setColor(-1);
                            g.drawRect(x - 9, y - 8, 18, 16);
                        }
                    }
                }
                drawSoftKeys(g, 38, 40);
                if (revealing) {
                    paintReveal(g);
                    needsRepaint = true;
                }
                break;
            case 3:
                // The prizes still in play, in two columns.
                clearScreen(g);
                drawBackdrop(g);
                for (int i = 0; i < 26; i++) {
                    if (!prizeOut[i]) {
                        font.drawString(g, formatAmount(prizeValues[i] + (i < 3 ? "P" : "\u00a3")), i < 13 ? 8 : 72, 6 + i % 13 * 8);
                    }
                }
                drawSoftKeys(g, 40, 35);
                break;
            case 4:
                // The offer scene: the host's lines, the offer box and the two choices.
                paintOfferScene(g);
                if (gameState == 2 || gameState == 5 || gameState == 7 || gameState == 9) {
                    drawTextPanel(g, panelX, panelY, panelWidth, panelHeight);
                }
                if (gameState == 8) {
                    paintOfferBox(g);
                    String offer = formatAmount(formatPrice(bankOffer));
                    priceFont.drawString(g, offer, 99 - (priceFont.stringWidth(offer) >> 1), 67);
                }
                if (gameState == 8 || gameState == 10) {
                    // No (left: no deal, keep) and yes (right: deal, swap); the highlight blinks.
                    for (int side = 0; side < 2; side++) {
                        String label = messages[choiceIds[1 - side]];
                        g.setColor(0);
                        g.fillRect(4 + side * 64, 104, 56, 12);
                        font.drawString(g, label, 32 + side * 64 - (font.stringWidth(label) >> 1), 107);
                        if ((side == 0) == highlightLeft && blinkPhase == 0) {
                            g.setColor(-1);
                            g.drawRect(4 + side * 64, 104, 55, 11);
                        }
                    }
                }
                break;
            case 5:
                drawGameMenu(g);
                break;
            case 6:
                drawQuitQuestion(g);
                break;
            case 9:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    private void setSubScreen(int screen) {
        // The sub-screen of 9; previousScreen keeps the one left, for the menu's return.
        previousScreen = currentScreen;
        currentScreen = screen;
        firstFrame = true;
        needsRepaint = true;
    }

    private void openGameMenu() {
        // Opens the in-game menu; its first row returns to the saved sub-screen.
        resumeScreen = currentScreen;
        setSubScreen(5);
        cursor = 15;
    }

    private void drawStudio(Graphics g) {
        // The static layers of the studio under the host's frames.
        clearScreen(g);
        backgroundSprite.drawFrame(g, 0, 64, 68, 0, 0, 0);
        hostSheet.drawFrame(g, 0, 64, 64, 0, 0, 0);
    }

    private void scrollPageForward() {
        if (!nextPage()) {
            skipPages();
        }
    }

    private void skipPages() {
        // The intro ends on the board, where the player picks a box first.
        setSubScreen(2);
        resetSelection();
    }

    private void advancePageOrFinish() {
        // Past the host's last page the banker's phone rings until '5' answers it.
        if (!nextPage()) {
            gameState = 3;
            animFrame = 0;
            animCounter = 0;
            drawFlags = 4;
            firstFrame = true;
        }
    }

    private void answerCallNow() {
        // Answers the call at once; the caller starts the pick-up animation.
        animFrame = 0;
        animCounter = 0;
        answerCall();
    }

    private void answerCall() {
        // The call is answered: the offer is read out page by page in state 5.
        callAnswered = true;
        gameState = 5;
        frameCounter = 0;
        showDialog(-1, formatAmount(formatPrice(bankOffer)), 110, -1);
    }

    private void offerChoice() {
        // The offer stands: no deal (left) or deal (right), chosen in state 8.
        gameState = 8;
        dealDeclined = false;
        callAnswered = false;
        blinkTick = 0;
        highlightLeft = true;
        frameCounter = 0;
    }

    private void showRemark() {
        // The host's remark on the round just played.
        showDialog(-1, pickRemark(), 110, -1);
    }

    private int computeOffer() {
        // The mean of the prizes still in play, in pence, times the round's percentage.
        long sum = 0;
        int count = 0;
        for (int i = 0; i < 26; i++) {
            if (!prizeOut[i]) {
                sum += i < 3 ? prizeValues[i] : prizeValues[i] * 100L;
                count++;
            }
        }
        return (int) (sum / count * offerPercents[roundNumber - 1] / 100);
    }

    private void resetSelection() {
        // Puts the board cursor on the first box still closed.
        for (selRow = 0; selRow < boxRows; selRow++) {
            for (selCol = 0; selCol < boxGrid[selRow].length; selCol++) {
                if (!boxOpened[boxGrid[selRow][selCol] - 1] && boxGrid[selRow][selCol] != ownBox) {
                    return;
                }
            }
        }
        selRow = 0;
        selCol = 0;
    }

    private void endReveal() {
        // The reveal is over: the box is open, its prize out of play; the round's last box brings the offer.
        int box = boxGrid[openedRow][openedCol] - 1;
        boxOpened[box] = true;
        prizeOut[boxPrizes[box]] = true;
        resetSelection();
        needsRepaint = true;
        if (--boxesLeft == 0) {
            offerDue = true;
            startScreenTransition();
        }
    }

    private void nextRound() {
        // The offer was declined: the next round, or with one other box left the keep/swap choice.
        dealDeclined = false;
        blinkTick = 0;
        smallPrizeWon = false;
        bigPrizeWon = false;
        offerDue = false;
        if (countRemaining() > 1) {
            boxesLeft = boxesPerRound[roundNumber++];
            startScreenTransition();
            return;
        }
        for (int i = 0; i < 26; i++) {
            if (!boxOpened[i] && i != ownBox - 1) {
                otherBox = i;
            }
        }
        gameState = 10;
        highlightLeft = true;
        firstFrame = true;
        needsRepaint = true;
    }

    private void finalReveal() {
        // The final reveal: the player's box is the result.
        lastResult = ownPrize > 2 ? prizeValues[ownPrize] * 100 : prizeValues[ownPrize];
        dialog = null;
        revealing = true;
        slotFrame = 0;
        frameCounter = 0;
        tileCycles = 0;
        animTick = 0;
        setSubScreen(9);
        resultPending = true;
    }

    private int countRemaining() {
        // Boxes still closed besides the player's own.
        int count = 0;
        for (int i = 0; i < 26; i++) {
            if (!boxOpened[i] && i != ownBox - 1) {
                count++;
            }
        }
        return count;
    }

    private void startBoxGame() {
        // A new game: the fonts back, the 26 prizes shuffled into the boxes, the first round.
        loadBackFont();
        for (int i = 0; i < 26; i++) {
            boxPrizes[i] = i;
            boxOpened[i] = false;
            prizeOut[i] = false;
        }
        for (int i = 25; i > 0; i--) {
            int j = Math.abs(random.nextInt() % (i + 1));
            int t = boxPrizes[i];
            boxPrizes[i] = boxPrizes[j];
            boxPrizes[j] = t;
        }
        roundNumber = 1;
        boxesLeft = boxesPerRound[0];
        ownBox = -1;
        ownPrize = -1;
        gameState = 1;
        dealAccepted = false;
        dealDeclined = false;
        callAnswered = false;
        blinkTick = 0;
        highlightLeft = true;
        phase = 1;
        smallPrizeWon = false;
        bigPrizeWon = false;
        // Only the full version goes on from the banker's call to the choice (state 4).
        hasCheat = fullVersion;
    }

    /**
     * Keys of the board (2) and of the prize list (3). The first box chosen is the player's own;
     * after it, each box opened starts the reveal that paintReveal plays and endReveal ends.
     */
    private void handleBoardKey() {
        needsRepaint = true;
        if (currentScreen == 3) {
            if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
                setSubScreen(phase == 2 ? 4 : 2);
            }
            return;
        }
        if (revealing) {
            return;
        }
        int box = boxGrid[selRow][selCol];
        switch (lastKey) {
            case 18:
                openGameMenu();
                return;
            case 3:
            case 13:
                if (selRow > 0) {
                    selRow--;
                }
                break;
            case 9:
            case 14:
                if (selRow < boxRows - 1) {
                    selRow++;
                }
                break;
            case 5:
            case 15:
                selCol = (selCol + boxGrid[selRow].length - 1) % boxGrid[selRow].length;
                break;
            case 7:
            case 16:
                selCol = (selCol + 1) % boxGrid[selRow].length;
                break;
            case 6:
            case 17:
                if (boxOpened[box - 1] || box == ownBox) {
                    break;
                }
                if (ownBox == -1) {
                    // The player's own box stays closed to the end.
                    ownBox = box;
                    ownPrize = boxPrizes[box - 1];
                    resetSelection();
                    return;
                }
                openedRow = selRow;
                openedCol = selCol;
                slotFrame = 0;
                frameCounter = 0;
                revealing = true;
                break;
            default:
                break;
        }
        if (selCol >= boxGrid[selRow].length) {
            selCol = boxGrid[selRow].length - 1;
        }
    }

    // ---- challenge
    private void loadBoardSheet() {
        loadResourceTable("/bg");
        boardSheet = loadFont(0, 0, null);
        clearCaches();
    }

    // Row r + 1 opens once every cell of rows 0 to r is filled; the cheat's full opening stays
    private void countCompletedRows() {
        if (openCheat) {
            return;
        }
        completedRows = 0;
        for (int i = 0; i < 15 && board[i] != 0; i++) {
            if (i % 5 == 4) {
                completedRows++;
            }
        }
    }

    // Steps a colour phase back and forth through 1..5, one step a call; countingUp is the way
    private int stepColorPhase(int index) {
        if (index <= 1) {
            countingUp = true;
        } else if (index >= 5) {
            countingUp = false;
        }
        return countingUp ? index + 1 : index - 1;
    }

    // The question page's background while no backgroundImage is set: the /ab picture
    private void paintQuestionBackground(Graphics g) {
        paintHostPicture(g);
    }

    // Readies the name entry (18) before the menu opens it for "play" or "challenge": a saved
    // name is offered first (keep or new), else the typing starts empty
    private void prepareNameEntry() {
        choosingSavedName = hasSavedName;
        typedName = hasSavedName ? playerName : "";
        letterCount = 0;
        pendingKey = -1;
        keyLetterCount = 0;
        keyLetterIndex = 0;
        nameFull = false;
        currentLetter = ' ';
        nameChoice = 0;
        firstFrame = true;
    }
}
