/*
 * Runs a four-choice question screen on a 128-pixel-wide MIDP canvas, plus its end screens, and
 * builds PNG images in memory. handleInput moves the highlighted row (cellStep 1–4). On a select
 * key it locks input and picks a blink palette and track. paintPageScreen then calls
 * updateBlinkAndAdvance every frame, which after the blink moves on to the next entry with a level
 * banner or sets screenState 6. Static helpers read little-endian resource and string tables, and
 * createPngImage writes a PNG into decodeBuffer through the shared cursor levelCount. playMusic
 * and clearState keep at most one MMAPI Player alive.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Sprite frame offset for the page backdrop; paintPageScreen also adds barStep to it, giving
     * animated frames 2 to 5.
     */
    private static final int TIMER_HEAD = 2;
    /**
     * Number of question lines drawTextList shows at once; handleInput uses it to stop scrolling
     * once the last line is visible.
     */
    private static final int MENU_MAX_LINES = 3;
    /**
     * Both the number of dot batches and the dots per batch in the end-screen effect, so
     * fireColors must hold at least this many entries.
     */
    private static final int DOT_TABLE_SIZE = 10;
    private static final int TEXT_LEFT = 6;
    private static final int WRAP_W = 128;
    public boolean paused2 = false;
    public static boolean needsRepaint = true;
    public static boolean debugMode = false;
    public static int lastKey = -1;
    public static final int[] blinkDelays =
    {
        2, 2, 2
    };
    public static final int[] cellColumns;
    public static final int[] cellRows;
    private static boolean initialized;
    public boolean firstFrame = true;
    public static final int[] colorPaletteA;
    private static final int SPLASH_ON = 0;
    private static final int SPLASH_OFF = 1;
    public static final int[] palette;
    public static int colorPhase = 0;
    public static int bestScore2 = 0;
    public static int animFrame3;
    public static final int[] fireColors;
    public Graphics backGraphics = null;
    public int hintCount = 0;
    private int dragStartY = 0;
    private static int highlightColor;
    private static int textColor;
    private static int delay;
    private static int dataVersion;
    private RecordStore recordStore = null;
    private boolean bonusRound = false;
    public static long elapsedMillis;
    public BitmapFont activeSprite = null;
    public static final int[][] dropTable;
    public static final int[] bestScores;
    public static final int[] rowYOffsets;
    public static final int[] rowYPositions;
    public static final int[] rowXPositions;
    private static int screenState;
    public static int emptyIndex;
    public BitmapFont backdropSprite = null;
    public BitmapFont fontMain = null;
    public boolean greyed = false;
    public boolean focusLocked = false;
    public boolean bonusA = false;
    public int colCount = 0;
    public int levelCellCount = 0;
    public int solvedCount = 0;
    public String[][] cellTexts;
    public String[][] cellLabels;
    public int[] cellTimes;
    /**
     * One-based index of the highlighted answer row, kept in 1..4 by moveSelection and reset to 1
     * after each answer resolves.
     */
    public int cellStep = 1;
    public boolean inputReady = true;
    public boolean answerPending = false;
    public Image backgroundImage = null;

    public boolean animatingPage = false;
    public int barHeight = 64;
    public int barOffset = 0;
    public int barStep = 0;
    public boolean flashing = false;
    /**
     * First question line shown by drawTextList; handleInput keeps menuIndex + MENU_MAX_LINES
     * within the line count.
     */
    public int menuIndex = 0;
    public static final int[] correctColors;
    public static final int[] paletteB;
    /**
     * Two-colour pair the selected row blinks between, set to correctColors or paletteB by
     * handleInput.
     */
    private static int[] activeColors;
    /**
     * Count of wrong answers; updateBlinkAndAdvance ends the run once it reaches 2.
     */
    private static int cacheIndex;
    public String hintText = null;
    public String defaultName = null;
    public static int gameTicks;
    public static int[] levelTimes;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static String[] messages;
    public static String[] imageNames;
    public static byte[] crcSource;
    /**
     * Output buffer for createPngImage; levelCount is its write cursor and pngChunkStart marks
     * where the current chunk's CRC begins.
     */
    public static byte[] decodeBuffer;
    /**
     * Reused by setOffset as the raw scanline byte count and then counted down to zero by the
     * Adler-32 loop in createPngImage.
     */
    public static int levelIndex;
    public static int levelCount;
    public static int pngChunkStart;
    public static int[] crcTable;
    public static byte[][] pngRows;
    /**
     * Length of the pngRows block that createPngImage copies into decodeBuffer at offset 33.
     */
    public static int buttonIndex;
    public static final int[] midiFlags;
    private Player player = null;
    public int currentTrack = -1;
    public static long lastFrameMillis;
    public static int screenId;
    public static int currentScreen;
    public static boolean musicEnabled;
    /**
     * Cached wrapped text for the end and score screens; null means it must be wrapped again on
     * the next paint.
     */
    public static String[] lines;
    public static int frameCounter;
    public int cursor = 0;
    private static final int KEY_START = 6; private static final int KEY_END = 17;
    private static final int KEY_PEN = 18;
    private static Random random;

    public static int blinkLimit;
    public static int blinkStep;
    public static BitmapFont font;
    private boolean newRecord = false;
    private BitmapFont fontAux = null;
    private static BitmapFont hudFont;
    public static final int menuIndex2;
    private static int animationTick;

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
     * focusLocked, the level banner that opens between questions. It also drives answer resolution
     * through updateBlinkAndAdvance.
     */
    private void paintPageScreen(final Graphics g)
    {
        clearScreen(g);

        if (this.backgroundImage != null)
        {
            g.drawImage(this.backgroundImage, 0, 0, 20);
        }
        else
        {
            paintCosts(g);
        }

        if (!this.focusLocked)
        {
            g.setColor(196, 33, 0);
            g.fillRect(0, 2, 128, 52);

            this.backdropSprite.drawSprite(g, 0, 0, TIMER_HEAD, 0, 0, 0);

            drawPageLines(g, this.cellTexts[this.colCount], 2,
                          TIMER_HEAD + 2);

            // When bonusA is set, the row number that handleInput treats as correct is printed in
            // the corner.
            if (this.bonusA)
            {
                g.setColor(-1);
                g.drawString(this.cellTimes[this.colCount] + "", 1, 1, 20);
            }

            final int selStep = this.cellStep;
            final int level   = this.colCount;

            // While waiting for input the highlight cycles through palette; after a choice the row
            // blinks and the outcome is settled.
            if (this.inputReady)
            {
                colorPhase = getPriceIndex(colorPhase);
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
                this.fontMain.drawText(g,
                        this.cellLabels[level][c].trim(), 4,
                        rowYPositions[c] + 3);
            }

            // barStep runs 0,1,2,3 and wraps when it would reach 4 (2 + 4 > 5), so the marker
            // sprite frame cycles 2 to 5.
            this.barStep++;
            if (TIMER_HEAD + this.barStep > 5)
            {
                this.barStep = 0;
            }

            this.backdropSprite.drawSprite(g, TIMER_HEAD + this.barStep,
                                           rowYOffsets[selStep - 1],
                                           rowYPositions[selStep - 1], 0, 0, 0);

            drawBackdrop(g, 34, 38);
            toggleBlinkSecond();
        }
        else
        {
            // Banner band centred on barHeight, barOffset*2 pixels tall; it grows 2 pixels per
            // frame while barOffset is below 13.
            g.setColor(0);
            g.fillRect(0, this.barHeight - this.barOffset, 128,
                       this.barOffset * 2);
            g.setColor(-867764);
            g.drawLine(0, this.barHeight - this.barOffset, 128,
                       this.barHeight - this.barOffset);
            g.drawLine(0, this.barHeight + this.barOffset, 128,
                       this.barHeight + this.barOffset);
            // barOffset goes 0, 2, …, 12, 14; at 14 animatingPage clears, so the final band spans
            // 50 to 78 and the level text appears at y 61.
            if (!this.animatingPage)
            {
                // Shows messages[208] followed by the one-based level number, centred on the
                // 128-pixel width.
                font.drawText(g,
                              messages[208] + " " + (this.colCount + 1),
                              (128 - font.size(
                        messages[208] + " " + (this.colCount + 1))) >> 1, 61);
                drawBackdrop(g, 36, 38);
            }
            else if (this.barOffset < 13)
            {
                this.barOffset += 2;
            }
            else
            {
                this.animatingPage = false;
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
        drawTextList(g, lines, area, TEXT_LEFT, TEXT_LEFT / 2, fontMain);
    }
    /**
     * Only acts while input is unlocked and no banner is growing. A banner that has finished
     * growing is dismissed by a select key. Otherwise the keys move or scroll the question, or
     * lock the chosen answer for resolution.
     */
    private void handleInput()
    {
        if (this.inputReady && !this.animatingPage)
        {
            if (this.focusLocked && !this.animatingPage)
            {
                switch (lastKey)
                {
                    case KEY_START:
                    case KEY_END:
                    case KEY_PEN:
                        this.focusLocked = false;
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
                    if (this.menuIndex > 0)
                    {
                        this.menuIndex--;
                    }
                    break;
                case 9:
                case 14:
                    moveSelection(1);
                    break;
                case 10:
                    // Scrolls down only while lines remain below the three visible ones, so
                    // drawTextList never reads past the array.
                    if (this.menuIndex + MENU_MAX_LINES <
                            this.cellTexts[this.colCount].length)
                    {
                        this.menuIndex++;
                    }
                    break;
                case KEY_START:
                case KEY_END:
                case KEY_PEN:
                {
                    // cellTimes holds, per entry, the row number (1–4) that counts as the right
                    // answer.
                    final int correct  = this.cellTimes[this.colCount];
                    // Locking input hands control to updateBlinkAndAdvance, which frameCounter
                    // restarts from zero.
                    this.inputReady    = false;
                    frameCounter       = 0;
                    if (correct == this.cellStep)
                    {
                        this.answerPending = true;
                        activeColors       = correctColors;
                        playMusic(4);
                    }
                    else
                    {
                        activeColors = paletteB;
                        playMusic(5);
                        this.answerPending = false;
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
        this.cellStep += delta;
        if (this.cellStep > 4)
        {
            this.cellStep = 1;
        }
        else if (this.cellStep < 1)
        {
            this.cellStep = 4;
        }
    }

    /**
     * Draws up to three lines starting at menuIndex, centred vertically in bounds, then scroll
     * arrows. The caller must keep menuIndex + visible count within lines.length.
     */
    private void drawTextList(final Graphics g, final String[] lines,
                              final int[] bounds,
                              final int lineHeight, final int spacing,
                              final BitmapFont font)
    {
        final int x    = bounds[0];
        int       posY = bounds[1];
        final int maxVisible = (lines.length > 3) ? 3 : lines.length;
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
        for (int i = this.menuIndex; i < this.menuIndex + maxVisible; i++)
        {
            // On screen 14 the text is skipped but positions still advance, so the arrows are
            // still drawn.
            if (screenId != 14)
            {
                font.drawAligned(g, lines[i], x, posY, bounds[2], bounds[3],
                                 lineHeight, 17);
            }
            posY += (lineHeight + spacing);
        }
        // Scroll arrows
        if (this.menuIndex + MENU_MAX_LINES < lines.length)
        {
            this.fontMain.drawTile(g, 1, 0, 57, 41, 0, 0, 0);
        }
        if (this.menuIndex > 0)
        {
            this.fontMain.drawTile(g, 1, 1, 57, 3, 0, 0, 0);
        }
    }

    /**
     * Blinks the chosen row for six ticks, then settles the answer. animationTick rises once every
     * fourth call, so the blink lasts about 24 frames.
     */
    private void updateBlinkAndAdvance(final Graphics g)
    {
        if (GameCanvas.animationTick <= 5)
        {
            int color = GameCanvas.activeColors[SPLASH_ON];
            // Even ticks use activeColors[1] and odd ticks activeColors[0], alternating the two
            // colours.
            if (GameCanvas.animationTick % 2 == SPLASH_ON)
            {
                color = GameCanvas.activeColors[SPLASH_OFF];
            }
            g.setColor(color);
            g.fillRect(rowXPositions[this.cellStep - 1],
                    rowYPositions[this.cellStep - 1], 126, 12);
        }
        else
        {
            // Resolution resets the selection, scroll and input lock so the next question starts
            // clean.
            this.cellStep = 1;
            GameCanvas.animationTick  = SPLASH_ON;
            this.inputReady = true;
            this.menuIndex  = 0;
            if (this.answerPending)
            {
                this.solvedCount++;
                // Enough correct answers (solvedCount reaching levelCellCount − 1) ends with
                // flashing set, which the end screen turns into the dot effect and hint text.
                if (this.solvedCount >= this.levelCellCount - 1)
                {
                    this.flashing    = true;
                    GameCanvas.screenState = 6;
                }
                else if (this.colCount >= this.levelCellCount - 1)
                {
                    this.flashing = false;
                    GameCanvas.screenState = 6;
                }
                else
                {
                    this.colCount++;
                    this.focusLocked  = true;
                    this.animatingPage = true;
                    this.barOffset    = SPLASH_ON;
                }
            }
            else
            {
                // A wrong answer counts against cacheIndex; the run goes on only with entries left
                // and fewer than two misses.
                GameCanvas.cacheIndex++;
                if (this.colCount < this.levelCellCount - 1 &&
                        GameCanvas.cacheIndex < 2)
                {
                    this.colCount++;
                    this.focusLocked  = true;
                    this.animatingPage = true;
                    this.barOffset    = SPLASH_ON;
                }
                else
                {
                    this.flashing = false;
                    GameCanvas.screenState = 6;
                }
            }
            this.answerPending = false;
        }

        // Post-increment: frameCounter values 0, 1 and 2 pass, and 3 advances the tick and resets,
        // so one tick per four calls.
        if (GameCanvas.frameCounter++ > 2)
        {
            GameCanvas.animationTick++;
            GameCanvas.frameCounter = SPLASH_ON;
        }
        bestScore2 = 0;
    }

    /**
     * End screen after a run: the message is chosen and wrapped once while lines is null, then
     * redrawn each frame with the dot effect when flashing.
     */
    private void drawEndScreen(final Graphics g)
    {
        if (lines == null)
        {
            String msg = null;
            if (this.flashing)
            {
                msg = this.hintText;
                // The winning path drops the page images, loads table "/c" to build hudFont, then
                // releases the table again with clearCaches.
                clearImages();
                loadResourceTable("/c");
                hudFont = loadFont(0, 0, null);
                clearCaches();
            }
            else
            {
                msg = this.defaultName;
            }
            lines = font.wrapText(msg, 128);
        }
        clearScreen(g);
        drawBackground(g);
        if (this.flashing)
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
            if (GameCanvas.animFrame3++ > DOT_TABLE_SIZE)
            {
                GameCanvas.animFrame3 = SPLASH_ON;
            }
        }
        drawLines(g, lines, TEXT_LEFT, 2, font, false);
        drawBackdrop(g, 36, 38);
        needsRepaint = true;
    }

    /**
     * Leaves the end screen on a select key; clearing lines makes the next end or score screen
     * wrap its text again.
     */
    private void resetToMenu()
    {
        switch (lastKey)
        {
            case KEY_START:
            case KEY_END:
            case KEY_PEN:
                lines = null;
                // After a win it goes to state 7; otherwise to state 1 with firstFrame set and
                // both auxiliary fonts dropped.
                if (this.flashing)
                {
                    GameCanvas.screenState = 7;
                    hudFont    = null;
                    clearImages();
                }
                else
                {
                    GameCanvas.screenState = 1;
                    this.firstFrame        = true;
                    hudFont                = null;
                    this.fontAux           = null;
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
        this.backdropSprite  = null;
        imageNames           = null;
        this.fontMain        = null;
    }

    private void drawScoreScreen(final Graphics g)
    {
        if (lines == null)
        {
            // Builds the score line from messages[206], the amount bestScores[emptyIndex − 1]
            // prefixed with "£" through formatAmount and normalizePrice, and messages[207];
            // emptyIndex must be at least 1.
            String msg = messages[206] + " " +
                         normalizePrice(formatAmount("£" +
                                 bestScores[emptyIndex - 1])) +
                         messages[207];
            lines = font.wrapText(msg, WRAP_W);
        }
        clearScreen(g);
        drawBackground(g);
        drawLines(g, lines, TEXT_LEFT, 2, font, false);
        drawBackdrop(g, 36, 38);
    }

    /**
     * On a select key it drops the page images and switches to screen 17 with delay set to 0, then
     * sets delay to 10 afterwards.
     */
    private void startGame()
    {
        switch (lastKey)
        {
            case KEY_START:
            case KEY_END:
            case KEY_PEN:
                GameCanvas.delay = 0;
                this.backgroundImage = null;
                this.backdropSprite  = null;
                imageNames           = null;
                this.fontMain        = null;
                setScreen(17);
                GameCanvas.delay = 10;
                this.greyed       = false;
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
    private void drawSplash2(final Graphics g)
    {
        setScreen(15);
        needsRepaint = true;
    }

    /**
     * Title page: centred text lines, then after five seconds it saves the records once and moves
     * on to screen 14 with a message box.
     */
    private void drawTitleScreen(final Graphics g)
    {
        clearScreen(g);
        final int limit = 0;
        final String text = messages[194];
        // A '^' in the title splits it over two lines
        final int caretPos = text.lastIndexOf(94);
        if (caretPos >= limit)
        {
            final String line1 = text.substring(0, caretPos);
            final String line2 = text.substring(caretPos + 1);
            // Subtraction binds tighter than >>, so the x is (128 − width) / 2.
            font.drawText(g, line1,
                             128 - font.size(line1) >> 1, 41);
            font.drawText(g, line2,
                             128 - font.size(line2) >> 1, 51);
        }
        else
        {

            font.drawText(g, text,
                             128 - font.size(text) >> 1, 51);
        }
        font.drawText(g, messages[195],
                         128 - font.size(messages[195]) >> 1, 61);
        font.drawText(g, messages[196],
                         128 - font.size(messages[196]) >> 1, 71);

        if (System.currentTimeMillis() - lastFrameMillis > 5000L)
        {
            // newRecord makes sure persistRecords runs only once, even if this screen is painted
            // again after the timeout.
            if (!this.newRecord)
            {
                this.newRecord = true;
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
            resourceStream = "".getClass().getResourceAsStream(filename);
            gameTicks = resourceStream.read() & 255;
            gameTicks += (resourceStream.read() & 255) << 8;
            levelTimes = new int[gameTicks];
            for (int i = 0; i < gameTicks; i++)
            {
                levelTimes[i] = resourceStream.read() & 255;
                levelTimes[i] += (resourceStream.read() & 255) << 8;
                levelTimes[i] += (resourceStream.read() & 255) << 16;
                levelTimes[i] += (resourceStream.read() & 255) << 24;
            }
            resourceData = new byte[gameTicks][];
            // Blobs are read in order from the stream, so the offsets must be ascending and
            // contiguous; an entry with zero or negative length stays null and consumes nothing.
            for (int i = 0; i < gameTicks - 1; i++)
            {
                final int len = levelTimes[i + 1] - levelTimes[i];
                if (len > 0)
                {
                    resourceData[i] = new byte[len];
                    resourceStream.read(resourceData[i]);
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
        levelTimes = null;
        resourceData = (byte[][])null;
        gameTicks = 0;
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
            final InputStream stream =
                    filename.getClass().getResourceAsStream(filename);
            byte[] lenBuf = new byte[2];
            stream.read(lenBuf);
            i   = readUnsignedShort(lenBuf);
            arr = new String[i];
            for (int n = 0; n < i; n++)
            {
                lenBuf = new byte[2];
                stream.read(lenBuf);
                final byte[] strData = new byte[j = readSaveInt(lenBuf, 0)];
                stream.read(strData);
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
    public static final int readSaveInt(final byte[] b, final int off)
    {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    /**
     * Writes big-endian, as PNG requires, and advances the shared cursor levelCount by 4.
     */
    public static final void writeInt32(final int val)
    {
        decodeBuffer[levelCount++] = (byte)((val >> 24) & 0xFF);
        decodeBuffer[levelCount++] = (byte)((val >> 16) & 0xFF);
        decodeBuffer[levelCount++] = (byte)((val >> 8) & 0xFF);
        decodeBuffer[levelCount++] = (byte)(val & 0xFF);
    }

    /**
     * Writes the chunk length, then four bytes from crcSource at tagOffset; pngChunkStart marks
     * those four bytes, because a PNG CRC covers the chunk type and data but not the length.
     */
    public static final void writeChunkHeader(final int tagOffset,
            final int dataLen)
    {
        writeInt32(dataLen);
        pngChunkStart = levelCount;
        System.arraycopy(crcSource, tagOffset, decodeBuffer, levelCount, 4);
        levelCount += 4;
    }

    /**
     * Writes a 13-byte chunk right after the 8-byte signature: length, four tag bytes, width,
     * height, five bytes from crcSource and a CRC. This is 25 bytes, so it ends at offset 33.
     */
    public static final void writeIhdrChunk(final int width, final int height)
    {
        levelCount = 8;

        writeChunkHeader(0, 13);

        writeInt32(width);
        writeInt32(height);

        System.arraycopy(crcSource, 20, decodeBuffer, levelCount, 5);
        levelCount += 5;

        final int crc = crc32(decodeBuffer, pngChunkStart,
                              levelCount - pngChunkStart, 0);
        writeInt32(crc);
    }

    /**
     * Opens the image data chunk. levelIndex = width*height + height counts one filter byte per
     * row; for 10×4 that is 44, and the chunk length 44 + 11 = 55 covers the 2 header bytes, 5
     * block-header bytes and the 4-byte Adler-32.
     */
    public static final void setOffset(final int width, final int height)
    {
        levelIndex = width * height + height;
        writeChunkHeader(12, levelIndex + 1 + 5 + 5);

        // zlib header followed by a single stored (uncompressed) block
        decodeBuffer[levelCount++] = 120;
        decodeBuffer[levelCount++] = -38;

        // Block header byte 1 marks the final block with no compression, so the scanlines follow
        // the length fields verbatim.
        decodeBuffer[levelCount++] = 1;

        decodeBuffer[levelCount++] = (byte)levelIndex;
        decodeBuffer[levelCount++] = (byte)(levelIndex >>> 8);

        // The stored block stores LEN and then its one's complement NLEN, both little-endian.
        decodeBuffer[levelCount++] = (byte)~levelIndex;
        decodeBuffer[levelCount++] = (byte)(~levelIndex >>> 8);
    }

    /**
     * Builds a PNG in decodeBuffer and decodes it. The pngRows block is always placed at offset
     * 33, right after the header chunk. With fast set, the image is rebuilt from the bytes and
     * levelCount that the previous full build left, so only that block changes.
     */
    public static final Image createPngImage(final int idx, final boolean fast,
            final byte[] pixels, final int width, final int height, final int orientation)
    {
        if (width == 0 || height == 0) return null;

        System.arraycopy(pngRows[idx], 0, decodeBuffer, 33, buttonIndex);

        if (fast)
        {
            return Image.createImage(decodeBuffer, 0, levelCount);
        }
        // The data chunk starts after the copied block; writeIhdrChunk moves the cursor, so it is
        // reset to this offset afterwards.
        levelCount = 33 + buttonIndex;
        final int off = levelCount;

        System.arraycopy(crcSource, 25, decodeBuffer, 0, 8);

        writeIhdrChunk(width, height);
        levelCount = off;

        setOffset(width, height);

        // k marks the first scanline byte, where the Adler-32 sum starts.
        int k = levelCount;
        // Each row gets filter byte 0; the low two bits mirror and/or flip the rows
        switch (orientation & 0x3)
        {
            case 0:
                for (int i = 0; i < height; i++)
                {
                    decodeBuffer[levelCount++] = 0;
                    System.arraycopy(pixels, i * width, decodeBuffer,
                                     levelCount, width);
                    levelCount += width;
                }
                break;
            // Each row is reversed: for width 3, row 0 reads pixels 2, 1, 0.
            case 1:
                int idxBase;
                for (int y = 0; y < height; y++)
                {
                    idxBase = (y + 1) * width;
                    decodeBuffer[levelCount++] = 0;
                    for (int x = 0; x < width; x++)
                    {
                        decodeBuffer[levelCount++] = pixels[--idxBase];
                    }
                }
                break;
            // Rows are taken bottom to top: output row 0 is source row height − 1.
            case 2:
                for (int i = 0; i < height; i++)
                {
                    decodeBuffer[levelCount++] = 0;
                    System.arraycopy(pixels, (height - i - 1) * width,
                                     decodeBuffer, levelCount, width);
                    levelCount += width;
                }
                break;
            // Both flips: idxBase starts at the end of source row height − 1 − y and reads
            // backwards.
            case 3:
                for (int y = 0; y < height; y++)
                {
                    idxBase = (height - y) * width;
                    decodeBuffer[levelCount++] = 0;
                    for (int x = 0; x < width; x++)
                    {
                        decodeBuffer[levelCount++] = pixels[--idxBase];
                    }
                }
                break;
        }

        // Adler-32 over the raw scanline data
        long a = 1L;
        long b = 0L;
        while (levelIndex > 0)
        {
            // Sums at most 5552 bytes before reducing modulo 65521, the usual Adler-32 grouping;
            // this loop leaves levelIndex at zero.
            int j = levelIndex < 5552 ? levelIndex : 5552;
            levelIndex -= j;
            while (j-- > 0)
            {
                a += (long)(decodeBuffer[k++] & 0xFF);
                b += a;
            }
            a %= 65521L;
            b %= 65521L;
        }
        // b forms the high 16 bits and a the low 16 bits, as Adler-32 defines.
        final int adler = (int)(b << 16 | a);

        writeInt32(adler);

        // The CRC spans from the chunk type through the Adler-32 just written.
        final int crc2 = crc32(decodeBuffer, pngChunkStart,
                               levelCount - pngChunkStart, 0);
        writeInt32(crc2);

        // Twelve closing bytes from crcSource complete the file before decoding.
        System.arraycopy(crcSource, 33, decodeBuffer, levelCount, 12);
        levelCount += 12;

        final Image out = Image.createImage(decodeBuffer, 0, levelCount);
        return out;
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
        clearState();
        try
        {
            is = "a".getClass().getResourceAsStream("/" + track);
            if (is != null)
            {
                if (GameCanvas.midiFlags[track] == 0)
                {
                    this.player = Manager.createPlayer(is, "audio/midi");
                }
                this.player.addPlayerListener(this);

                if (this.player != null)
                {
                    this.player.realize();
                    this.player.prefetch();
                }
            }
            if (this.player != null)
            {
                this.player.start();
                // currentTrack is recorded only after start succeeds; clearState sets it back to
                // −1.
                this.currentTrack = track;
            }
        }
        catch (Exception ex)
        {
            clearState();
        }
    }

    /**
     * State 0 is Player.CLOSED, so only an open player is stopped, deallocated and closed; the
     * reference is dropped even if those calls throw.
     */
    private void clearState()
    {
        if (this.player == null)
        {
            return;
        }
        if (this.player.getState() != 0)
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
}
