/*
 * Draws the game's summary, chart, loading and name-entry screens, handles their keys, and keeps
 * the running totals and a board of 20 results in a record store. Key handlers read the shared
 * static lastKey and move between screens through setScreen. Drawing methods set needsRepaint so
 * the loop draws another frame, which keeps arrows and prompts animating. During name entry,
 * pressDigit cycles letters on one key, commitPendingKey accepts a letter after a second without
 * input, and handleFireKey confirms or cancels and saves through persistRecords. playIntro adds
 * the last result to the totals, high and low amounts and board, then saves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean paused2 = false;

    /**
     * Set to true by every drawing method here when it finishes, so frames keep coming while a
     * screen animates.
     */
    public static boolean needsRepaint = true;

    public static boolean debugMode = false;

    public static boolean confirmPending = false;

    /**
     * Code of the last key pressed; the handlers compare it with fixed values such as 12, 18 and
     * 19.
     */
    public static int lastKey = -1;

    public static final int[] animFrameCounts = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};

    public static final int[] cellColumns;

    public static final int[] cellRows;

    private static int blinkCounter2;

    private int blinkTimer = 0;

    public boolean firstFrame = true;

    private int pageIndex = 1;

    private static int drawFlags;

    private static int animFrame2;

    private static int animTick;

    private static int animCounter;

    public static int animFrame3;

    public int animDelay = 5;

    public Image backBuffer = null;

    public int hintCount = 0;

    public Image logoImage = null;

    public static final int[] choiceIds;

    public static int bounce;

    public boolean blinkOn = true;

    public int cursorRow2 = 0;

    /**
     * Ten most recent results, oldest at index 0 and latest at index 9; zero marks an unused entry
     * and is not drawn in the chart.
     */
    public static int[] history;

    public int cursorCol3 = 0;

    public boolean nameEntryMode = false;

    public boolean confirmPending2 = false;

    /**
     * Letter currently offered by the key being cycled; 32, a space, means no letter is pending.
     */
    public char currentLetter = 32;

    /**
     * Letters of the name confirmed so far, at most nine; persistRecords copies it into playerName
     * when saving.
     */
    public static String blankText;

    /**
     * Letters for each key, where row digit - 1 belongs to key digit.
     */
    public static final char[][] charTable;

    // Number of letters on the key currently being cycled
    public int keyLetterCount = 0;

    // Position within the letters of the key currently being cycled
    public int keyLetterIndex = 0;

    /**
     * Number of confirmed letters; once it is above 2 the soft key label changes from 40 to 34.
     */
    public int entryIndex = 0;

    /**
     * Key whose letters are being cycled, or -1 when no letter is pending.
     */
    public int entrySlot = -1;

    private RecordStore recordStore = null;

    private int lastScore2 = 0;

    private boolean bonusRound = false;

    private boolean hasSavedName = false;

    /**
     * Twenty result slots read as 4 rows of 5; zero means the slot is empty, otherwise it holds a
     * result divided by 100.
     */
    private int[]   board      = new int[20];

    /**
     * highA and lowA hold the highest and lowest results of the normal game, highB and lowB those
     * of the bonus round, in the same units as lastScore2.
     */
    private int     highA   = 0;

    private int     lowA   = 0;

    private int     highB   = 0;

    private int     lowB   = 0;

    /**
     * Saved name; persistRecords overwrites it with blankText on every save and reads it back on
     * load.
     */
    private String  playerName = "XXX";

    /**
     * Length of playerName as written to and read from the record.
     */
    private static int bestScoreA;

    /**
     * Whole-pound part of the total winnings, as playIntro adds to it; bestScore holds the pence
     * part.
     */
    public static long elapsedMillis;

    public static int bestScore;

    public BitmapFont activeSprite = null;

    public static final int[] bestScores;

    private static int screenState;

    public boolean recordsInit = false;

    public static final int[] slotsA;

    public static final int[] slotsB;

    public static final int[] slotsC;

    public static int emptyRow;

    public static int emptyCol;

    public static int emptyIndex;

    public BitmapFont fontMain = null;

    public boolean greyed = false;

    public boolean boardMode = false;

    public int filledCount = 0;

    public int colCount = 0;

    public int levelCellCount = 0;

    public int newRecordFlag = 0;

    public int cellStep = 1;

    public Image backgroundImage = null;

    public static String[] messages;

    /**
     * Time of the last letter key press during name entry, or -1 once the pending letter is
     * committed.
     */
    public static long lastFrameMillis;

    private static boolean boardDirty;

    /**
     * Screen 0 gets soft keys at the bottom, while any other value gets the blinking prompt
     * instead.
     */
    public static int currentScreen;

    public static String[] lines;

    public static int frameCounter;

    public static int blinkLimit;

    public static BitmapFont font;
    private boolean newRecord = false;
    private boolean helpOpen  = false;
    private BitmapFont boardSheet    = null;
    private Image   logoImage2    = null;
    private BitmapFont digitFont      = null;
    private BitmapFont fontAux     = null;

    public static BitmapFont frameSprite;

    public static BitmapFont amountFont;

    public static int bestPercent;

    public int auxState = 0;

    /**
     * Text is centred on the 128-pixel-wide screen as (128 - width) >> 1, so a 40-pixel string
     * starts at x 44.
     */
    private void drawSummary(Graphics g) {
        clearScreen(g);

        drawBackdrop(g);

        // Title
        String t1 = messages[4];
        drawArrows(g, 1, 22, 2, 106);
        advanceBounce(5);
        drawCenteredText(g, t1, 2);

        // Total amount won
        int current;
        String t1a = messages[32] + " " + messages[25];
        current = font.stringWidth(t1a);
        font.drawString(g, t1a, (128 - current) >> 1, 17);
        // Pence are padded to two digits: pounds 12 and bestScore 5 give "£12,05", bestScore 42
        // gives "£12,42".
        String t1b = formatAmount("\u00a3" + elapsedMillis);
        if (bestScore <= 9) {
            t1a = t1b + ",0" + bestScore;
        } else {
            t1a = t1b + "," + bestScore;
        }

        current = frameSprite.stringWidth(t1a);
        frameSprite.drawString(g, t1a, (128 - current) >> 1, 25);

        // Highest and lowest amounts of the normal game
        String t5 = messages[26];
        // The template is passed through joinStrings twice, once for its %S marker and once for
        // its %N marker.
        t1a = joinStrings(t5, "%S", messages[24]);
        t1a = joinStrings(t1a, "%N", messages[33]);
        current = font.stringWidth(t1a);
        font.drawString(g, t1a, (128 - current) >> 1, 37);
        t1b = formatPrice(highA);
        current = amountFont.stringWidth(t1b);
        amountFont.drawString(g, formatAmount(t1b), (128 - current) >> 1, 45);

        t5 = messages[27];
        t1a = joinStrings(t5, "%S", messages[24]);
        t1a = joinStrings(t1a, "%N", messages[33]);
        current = font.stringWidth(t1a);
        font.drawString(g, t1a, (128 - current) >> 1, 57);

        t1b = formatPrice(lowA);
        current = amountFont.stringWidth(t1b);
        amountFont.drawString(g, formatAmount(t1b), (128 - current) >> 1, 65);

        // Highest and lowest amounts of the bonus game
        t5 = messages[31];
        current = font.stringWidth(t5);
        font.drawString(g, t5, (128 - current) >> 1, 77);

        t1b = formatPrice(highB);
        current = amountFont.stringWidth(t1b);
        amountFont.drawString(g, formatAmount(t1b), (128 - current) >> 1, 85);

        t5 = messages[30];
        current = font.stringWidth(t5);
        font.drawString(g, t5, (128 - current) >> 1, 97);

        t1b = formatPrice(lowB);
        current = amountFont.stringWidth(t1b);
        amountFont.drawString(g, formatAmount(t1b), (128 - current) >> 1, 105);

        // animFrame3++ compares the old value, so the prompt shows while it was 0 to 4 and hides
        // while it was 5 to 10, when it reaches 11 and restarts at 0: 5 frames on, 6 off.
        if (currentScreen == 0) {
            drawSoftKeys(g, 40, 35);
        } else if (animFrame3++ < 5) {
            // Blinking prompt
            String t1b0 = messages[160];
            font.drawString(g, t1b0, (128 - font.stringWidth(t1b0)) >> 1, 121);
        } else if (animFrame3 > 10) {
            animFrame3 = 0;
        }

        needsRepaint = true;
    }

    /**
     * Keys 5, 15, 7 and 16 toggle cursorRow2 between 0 and 1 on either screen; key 19 leaves
     * screen 0 for screen 7, and keys 6 and 17 on other screens reset frameCounter and
     * currentScreen and go to screen 20.
     */
    private void handleStartKey() {
        if (currentScreen == 0) {
            if (lastKey == 19) {
                setScreen(7);
                cursorRow2 = 0;
                return;
            }
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (cursorRow2 == 0) {
                    cursorRow2 = 1;
                } else {
                    cursorRow2 = 0;
                }
                needsRepaint = true;
                return;
            }
        } else {
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (cursorRow2 == 0) {
                    cursorRow2 = 1;
                } else {
                    cursorRow2 = 0;
                }
                needsRepaint = true;
                return;
            }
            if (lastKey == 6 || lastKey == 17) {
                frameCounter = 0;
                currentScreen = 0;
                setScreen(20);
                cursorRow2 = 0;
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
        int xAxisHeight = 10;
        // Counts back from index 9 while entries are non-zero, so xAxisHeight ends at the first
        // index of that run; with only the last three entries set it ends at 7.
        for (int startIdx = 9; startIdx >= 0 && history[startIdx] != 0; startIdx--) {
            --xAxisHeight;
        }

        // One bar per entry; the latest entry is drawn in another colour
        int sY = 0;
        // sY restarts at 0, so the run of bars starts at the left of the chart; each bar takes
        // three pixel columns in a 7-pixel step, and its height is the value divided by 15625, so
        // 156250 rises 10 pixels.
        for (int bx = xAxisHeight; bx < 10; bx++) {
            if (history[bx] != 0) {
                g.setColor(bx != 9 ? 13400576 : 13374464);
                g.drawLine(39 + (sY * 7 + 1), 106 - history[bx] / 15625, 39 + (sY * 7 + 1), 106);
                g.drawLine(39 + (sY * 7 + 2), 106 - history[bx] / 15625, 39 + (sY * 7 + 2), 106);
                g.setColor(bx != 9 ? 16759895 : 16738135);
                g.drawLine(39 + (sY * 7 + 3), 106 - history[bx] / 15625, 39 + (sY * 7 + 3), 106);
            }
            sY++;
        }

        // Bouncing marker above the latest bar
        if (history[9] != 0) {
            // The marker sits 6 pixels above the top of the latest bar, moved by half the bounce
            // offset.
            drawCounter(g, 106 - history[9] / 15625 + bounce / 2, xAxisHeight);
        }

        // Y-axis labels
        for (int labelIdx = 0; labelIdx <= 6; labelIdx++) {
            // Labels 0 to 5 show multiples of 200 every 13 pixels up from the baseline, and label
            // 6 is the heading with the pound sign at y 24.
            if (labelIdx == 0) {
                font.drawAligned(g, "" + 200 * labelIdx, 28, 106 - labelIdx * 13 - 3, 35, 0, 6, 24);
            } else if (labelIdx != 6) {
                font.drawAligned(g, formatAmount("" + 200 * labelIdx), 28, 106 - labelIdx * 13 - 3, 35,
                        0, 6, 24);
            } else {
                font.drawAligned(g, messages[211] + " \u00a3", 28 - font.stringWidth("0"), 24,
                        35, 0, 6, 20);
            }
        }

        // Title
        String axTitle = messages[172];
        int w2 = digitFont.stringWidth(axTitle);
        drawArrows(g, 1, 20, 2, 107);
        advanceBounce(5);
        digitFont.drawString(g, axTitle, (128 - w2) >> 1, 2);
        axTitle = messages[171];
        w2 = digitFont.stringWidth(axTitle);
        digitFont.drawString(g, axTitle, (128 - w2) >> 1, 13);

        // Label below the chart
        String tickThreshold = "10 " + messages[173] + " " + messages[174];
        current = font.stringWidth(tickThreshold);
        // Centres the label within the 74-pixel chart width starting at x 35; the shift applies to
        // 74 - current as a whole.
        font.drawString(g, tickThreshold, (74 - current >> 1) + 35, 110);
        if (currentScreen == 0) {
            drawSoftKeys(g, 40, 35);
        } else if (animFrame3++ < 5) {
            String t1b0 = messages[160];
            font.drawString(g, t1b0, (128 - font.stringWidth(t1b0)) >> 1, 120);
        } else if (animFrame3 > 10) {
            animFrame3 = 0;
        }
        needsRepaint = true;
    }

    /**
     * ix arrives as the first drawn history index and becomes the number of bars before the latest
     * one: with index 7, ix is 2 and the triangle spans x 53 to 57, centred over the third bar at
     * x 54 to 56.
     */
    private void drawCounter(Graphics g, int px, int ix) {
        ix = 9 - ix;

        // Small downward-pointing triangle
        int yRow = px - 6;
        g.drawLine(39 + ix * 7, yRow, 39 + ix * 7 + 4, yRow);
        g.drawLine(39 + ix * 7 + 1, yRow + 1, 39 + ix * 7 + 3, yRow + 1);
        g.drawLine(39 + ix * 7 + 2, yRow + 2, 39 + ix * 7 + 2, yRow + 2);
    }

    /**
     * Drops the oldest result, moves the others one place toward index 0 and stores the last score
     * at index 9, then calls persistState.
     */
    private void prepareAnimations() {
        // Shift history down one slot, drop oldest
        int[] shifted = new int[history.length];
        System.arraycopy(history, 1, shifted, 0, shifted.length - 1);

        // Scores of 100 or more are stored in whole pounds
        if (lastScore2 >= 100) {
            // A score of 25000 is stored as 250, while 50 stays 50.
            shifted[shifted.length - 1] = lastScore2 / 100;
        } else {
            shifted[shifted.length - 1] = lastScore2;
        }

        // Write back into the master array
        System.arraycopy(shifted, 0, history, 0, history.length);

        persistState(true);
    }

    public final void drawTitle2(Graphics g) {
        clearScreen(g);
        // Message 20 is wrapped to the full 128-pixel width before drawing.
        drawLines(g, font.wrapText(messages[20], 128), 6, 2, font, false);
        drawSoftKeys(g, 41, 42);
    }

    /**
     * Key 18 only turns on debugMode; key 19 takes the first matching case: a pending confirmation
     * goes to screen 14 and clears GameMidlet.pendingDisplay, then greyed goes to screen 21, then
     * screen 5 goes to screen 9 with currentScreen kept at 5, else screen 7.
     */
    private void handleTitleKey() {
        if (lastKey == 18) {
            debugMode = true;
            needsRepaint = true;
            return;
        }
        if (lastKey == 19) {
            if (confirmPending) {
                setScreen(14);
                GameMidlet.pendingDisplay = null;
                confirmPending = false;
                needsRepaint = true;
                return;
            }
            if (greyed) {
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
            prompt = messages[nameEntryMode ? 46 : 43];
            font.drawString(g, prompt, 64 - (font.stringWidth(prompt) >> 1), 50);
            prompt = messages[nameEntryMode ? 47 : 44];
            w = font.stringWidth(prompt);
            font.drawString(g, prompt, 64 - (w >> 1), 59);
        }

        if (!nameEntryMode) {
            // Letter by letter typing
            int clipWidth = font.stringWidth(blankText);
            // The confirmed name is centred by its own width and the pending letter is drawn just
            // to its right with an underline at y 78.
            int nameX = 64 - (clipWidth >> 1);

            if (!firstFrame) {
                // Clear only the name strip and the soft key strip
                g.setClip(0, 70, 128, 11);
                clearScreen(g);
                drawBackdrop(g);
                g.setClip(0, 0, 128, 128);
                g.setClip(0, 119, 128, 9);
                clearScreen(g);
                drawBackdrop(g);
                drawSoftKeys(g, entryIndex > 2 ? 34 : 40, 35);
                g.setClip(0, 0, 128, 128);
            }

            g.setColor(255, 255, 255);

            // Confirmed letters
            if (blankText.length() > 0) {
                font.drawString(g, blankText, nameX, 70);
            }

            // Letter being typed, underlined
            if (!confirmPending2) {
                font.drawString(g, "" + currentLetter, nameX + clipWidth, 70);
                g.drawLine(nameX + clipWidth, 78, nameX + clipWidth + font.stringWidth("" + currentLetter), 78);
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
                if (cursorCol3 == idx) {
                    // Arrows are placed 12 pixels outside each end of the selected option.
                    drawArrows(g, 0, (128 - w >> 1) - 12, y2, (128 + w >> 1) + 12);
                }

                y2 += 10;
            }
            advanceBounce(5);
        }
        if (firstFrame) {
            if (!nameEntryMode) {
                // Instructions split in two lines after the last comma
                String instr = "3-9 " + messages[45];
                w = font.stringWidth(instr);
                g.drawLine(64 - (w >> 1), 96, 64 + (w >> 1), 96);
                // 44 is the comma; the text is split after the last comma and the character after
                // it is skipped. Without a comma idx is -1, the first line is empty and the second
                // starts at index 1.
                int idx = instr.lastIndexOf(44);

                String firstLine = instr.substring(0, idx + 1);
                font.drawString(g, firstLine, 64 - (font.stringWidth(firstLine) >> 1), 98);

                String secondLine = instr.substring(idx + 2, instr.length());
                font.drawString(g, secondLine, 64 - (font.stringWidth(secondLine) >> 1), 106);

                drawSoftKeys(g, entryIndex > 2 ? 34 : 40, 35);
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
     * confirmPending2 blocks further input.
     */
    private void commitPendingKey() {
        // Accept the pending letter once its key has not been pressed for a second
        if (entrySlot > -1 && System.currentTimeMillis() - lastFrameMillis > 1000L && blankText.length() != 9) {
            keyLetterIndex = 0;
            keyLetterCount = 0;
            blankText = blankText + currentLetter;
            currentLetter = 32;
            entryIndex++;
            entrySlot = -1;
            if (entryIndex > 8) {
                confirmPending2 = true;
            }
            lastFrameMillis = -1L;
            needsRepaint = true;
        }
    }

    /**
     * Without nameEntryMode, keys 12, 18 and 19 delete, confirm and cancel, and other keys go to
     * pressDigit. With it, keys 18, 17 and 6 take the highlighted option and keys 13, 14, 3 and 9
     * switch options.
     */
    private void handleFireKey() {
        needsRepaint = true;
        if (!nameEntryMode) {
            if (lastKey == 12) {
                // Backspace
                if (blankText.length() > 0) {
                    confirmPending2 = false;
                    // With a letter pending, only that letter is dropped; otherwise the last
                    // confirmed letter is removed.
                    if (entrySlot == -1) {
                        blankText = blankText.substring(0, blankText.length() - 1);
                        entryIndex--;
                    }
                    entrySlot = -1;
                    currentLetter = 32;
                    keyLetterIndex = 0;
                }
            } else if (lastKey == 18) {
                // Confirm: commit current letter and finish
                if (blankText.length() > 2) {
                    if (entrySlot != -1) {
                        keyLetterIndex = 0;
                        keyLetterCount = 0;
                        blankText = blankText + currentLetter;
                    }

                    currentLetter = 32;
                    hasSavedName = true;
                    persistRecords(true);

                    if (boardMode) {
                        startRecordEntry();
                        return;
                    }
                    releaseFonts();
                    setScreen(17);
                }
            } else if (lastKey == 19) {
                // Cancel: restore the saved name
                playSfx(3);
                blankText = playerName;
                keyLetterIndex = 0;
                keyLetterCount = 0;
                currentLetter = 32;
                entryIndex = 0;
                entrySlot = -1;
                confirmPending2 = false;
                // With a saved name, cancelling shows the choice between keeping it and entering a
                // new one instead of leaving the screen.
                if (hasSavedName) {
                    nameEntryMode = true;
                    firstFrame = true;
                    return;
                }
                setScreen(7);
            } else {
                pressDigit(lastKey);
            }
        } else {
            if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
                if (cursorCol3 == 0) {
                    // Keep the saved name
                    hasSavedName = true;
                    blankText = playerName;
                    persistRecords(true);

                    if (boardMode) {
                        startRecordEntry();
                        return;
                    }
                    releaseFonts();
                    setScreen(17);
                    return;
                }
                // Enter a new name
                playSfx(3);
                blankText = "";
                nameEntryMode = false;
                confirmPending2 = false;
                firstFrame = true;
                return;
            }
            if (lastKey == 19) {
                setScreen(7);
                return;
            }
            if (lastKey == 13 || lastKey == 14 || lastKey == 3 || lastKey == 9) {
                if (cursorCol3 == 0) {
                    cursorCol3 = 1;
                    return;
                }
                cursorCol3 = 0;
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
        if (confirmPending2) {
            return;
        }

        // Another key was pressed: commit the previously selected letter
        if (entrySlot != digit && entrySlot > -1 && digit >= 1 && digit <= 10) {
            // keyLetterCount is reset so the next key reads the length of its own row.
            keyLetterCount = 0;
            blankText = blankText + currentLetter;
            entryIndex++;
            keyLetterIndex = 0;
            lastFrameMillis = -1L;
        }
        // Reaching nine letters, including one just committed, locks input before any new letter
        // is offered.
        if (blankText.length() >= 9) {
            entrySlot = -1;
            confirmPending2 = true;
            return;
        }
        if (digit >= 1 && digit <= 10) {
            entrySlot = digit;
            lastFrameMillis = System.currentTimeMillis();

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
     * frameSprite null.
     */
    private void releaseFonts() {
        logoImage2 = null;
        frameSprite  = null;
        amountFont  = null;
        fontAux = null;
    }

    /**
     * The first call clears all 40 entries of the three slot arrays and lines and sets screenState
     * 2; later calls set screenState 1. Either way the screen becomes 8.
     */
    private void startRecordEntry() {
        if (recordsInit) {
            screenState = 1;
        } else {
            screenState = 2;

            for (int i = 0; i < 40; i++) {
                slotsA[i] = -1;
                slotsB[i] = -1;
                slotsC[i] = -1;
            }

            recordsInit = true;
            lines = null;
        }

        setScreen(8);
    }

    /**
     * Loading is spread over frames so the message is on screen before work starts: frame 2 loads
     * the fonts and frame 4 loads the tick image and picks the next screen.
     */
    private void drawLoading(Graphics g) {
        clearScreen(g);

        font.drawAligned(g, messages[49], 0, 95, 128, 0, 6, 3);

        drawSoftKeys(g, 40, 40);

        if (hintCount++ < 0) {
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
                logoImage = Image.createImage("/tick.png");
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
                // screenState 8 with helpOpen is chosen; filledCount then keeps this from
                // happening again.
                if (count == 20 && filledCount != 20) {
                    filledCount = count;
                    lastFrameMillis = System.currentTimeMillis();
                    screenState = 8;
                    helpOpen = true;
                } else {
                    screenState = 1;
                }

                setScreen(8);
                countCompletedRows();
            } else {
                setScreen(7);
            }
        }

        boardDirty = true;
        blinkOn = true;
        needsRepaint = true;
    }

    /**
     * Each resource table is loaded, its fonts are built with their character sets, and
     * clearCaches runs before the next table is loaded.
     */
    private void loadFonts() {
        if (frameSprite == null) {
            // Amount fonts
            loadResourceTable("/sf");
            frameSprite = loadFont(0, 0, "\u00a30123456789,P.");
            amountFont = loadFont(1, 0, "\u00a30123456789,P.");
            clearCaches();

            loadResourceTable("/igms");
            digitFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8");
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
        if (fontAux == null) {
            loadFonts();

            loadResourceTable("/ab");
            fontAux = loadFont(0, 0, null);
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
        // elapsedMillis, for 209 + m bytes; elapsedMillis 1234 gives 213.
        try {
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            if (write) {
                int m = ("" + elapsedMillis).length();
                playerName = blankText;
                bestScoreA = playerName.length();

                rec = new byte[209 + m];
                int offset = 0;

                rec[offset++] = (byte) (hasSavedName ? 1 : 0);
                rec[offset++] = (byte) (newRecord ? 1 : 0);

                for (int i = 0; i < 20; i++) {
                    offset = writeLong(rec, offset, board[i]);
                }

                offset = writeLong(rec, offset, highA);
                offset = writeLong(rec, offset, lowA);
                offset = writeLong(rec, offset, highB);
                offset = writeLong(rec, offset, lowB);

                offset = writeShort(rec, offset, bestScore);
                offset = writeShort(rec, offset, bestScoreA);
                offset = writeShort(rec, offset, m);
                offset = writeString(rec, offset, playerName);

                // A shorter name leaves the rest of the 9-byte field as zero bytes, so the amount
                // always begins at byte 209.
                if (bestScoreA != 9) {
                    offset += 9 - bestScoreA;  // skip padding if name shorter than field
                }

                writeString(rec, offset, "" + elapsedMillis);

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
                    newRecord = (rec[offset++] != 0);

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

                    bestScore = readShort(rec, offset);
                    offset += 2;
                    bestScoreA = readShort(rec, offset);
                    offset += 2;
                    int m = readShort(rec, offset);
                    offset += 2;
                    // The name is read with its stored length, but the offset always moves on by
                    // the full 9-byte field.
                    blankText = playerName = bytesToString(rec, offset, bestScoreA);
                    offset += 9;

                    elapsedMillis = Long.parseLong(bytesToString(rec, offset, m));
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
     * stores it in emptyRow, emptyCol and the 1-based emptyIndex, so row 2 column 3 gives 14.
     * Callers pass emptyRow and emptyCol, which lets the search stop when it wraps back to the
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
            emptyIndex = rowIndex * 5 + col + 1;
            emptyCol     = col;
            emptyRow     = rowIndex;

            return;
        }

        // Back at the starting column with no empty slot: the next row's first slot is used, or
        // slot 20 after the last row. For example, from row 1 column 2 with row 1 full, the search
        // ends at emptyIndex 11.
        if (emptyRow == rowIndex && emptyCol == col) {
            // Row complete: move on to the next row
            if (rowIndex == 3) {
                emptyIndex = 20;
                emptyCol     = 4;
                emptyRow     = 3;

                return;
            }
            emptyIndex = (1 + rowIndex) * 5 + 1;
            emptyCol     = 0;
            emptyRow     = 1 + rowIndex;
        } else {
            findEmptySlot(rowIndex, col);
        }
    }

    public final void playIntro() {
        if (boardMode) {
            // Check if it is a record
            if (lastScore2 / 100 >= bestScores[emptyIndex - 1] && lastScore2 / 100 >= board[emptyIndex - 1]) {
                board[emptyIndex - 1] = lastScore2 / 100;
            }

            if (board[emptyIndex - 1] != 0 && filledCount != 20) {
                findEmptySlot(emptyRow, emptyCol);
            }
        }

        // Add the winnings: pounds in elapsedMillis, pence in bestScore
        if (lastScore2 >= 100) {
            // Results of 100 or more add only whole pounds, so 12345 adds 123 and the 45 pence are
            // dropped; smaller results add pence, and 80 + 30 leaves 10 and carries one pound.
            elapsedMillis += (long) (lastScore2 / 100);
        } else {
            bestScore += lastScore2;

            if (bestScore >= 100) {
                bestScore -= 100;
                elapsedMillis += 1L;
            }
        }

        // A first result sets both high and low; later results replace whichever one they exceed.
        if (bonusRound) {
            if (lowB == 0 && lowB == 0) {
                highB = lastScore2;
                lowB = lastScore2;
            } else if (lastScore2 > highB) {
                highB = lastScore2;
            } else if (lastScore2 < lowB) {
                lowB = lastScore2;
            }
        } else {
            if (highA == 0 && highA == 0) {
                highA = lastScore2;
                lowA = lastScore2;
            } else if (lastScore2 > highA) {
                highA = lastScore2;
            } else if (lastScore2 < lowA) {
                lowA = lastScore2;
            }
        }

        persistRecords(true);
    }

}
