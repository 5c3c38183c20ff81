/*
 * Draws and drives a game's screens on a Canvas: a boot and logo sequence, word-wrapped text
 * panels, a 4 × 5 level-selection grid and a loading sequence that runs one step per frame, plus
 * little-endian byte helpers and RMS saving of ten history values. Painting and input are split:
 * drawState picks a painter and updateState picks an input handler from the static screenState,
 * and handlers move between states by changing it and setting needsRepaint. Much state is static
 * and shared between screens, notably the wrapped-text cache lines, which any screen sets to null
 * to force a fresh wrap, and frameCounter, which serves both as the splash blink counter and as
 * the loading step number. Layout uses fixed coordinates, with 64 as the centre and 128 as the
 * width.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // ── System ────────────────────────────────────────────────────────────────
    public boolean    paused2              = false;
    /**
     * Set to true by every screen shown here that animates or has just changed state, so that
     * another frame gets drawn.
     */
    public static boolean needsRepaint        = true;
    public static boolean debugMode           = false;
    /**
     * Key code read by the update handlers; these are the game's own small numbers (for example 6,
     * 17 and 18 confirm, 19 goes back), not raw Canvas key codes.
     */
    public static int     lastKey           = -1;
    public static final int[] cellColumns;
    public static final int[] cellRows;
    public boolean    firstFrame           = true;
    private static final int[] emptyTable;
    public static final int[] palette;
    public static int  colorPhase;
    private static int drawFlags;

    private int  hintTimer   = 0;
    public static int  animFrame3;

    private int     hintTimer2   = 0;
    public int  hintCount        = 0;

    private static int   clipX;
    private static int   clipY;
    private static int   clipWidth;
    private static int   cursorBlink;

    private int     dragStartX      = 0;
    private int     dragStartY      = 0;
    public Image     logoImage        = null;

    private static int highlightColor;
    private static int delay;

    private static final int[] colorRamp;

    public boolean    blinkOn              = true;
    public int    dialogX        = 0;
    /**
     * Only entries 0 to 9 are saved to and restored from the RecordStore, 8 bytes each.
     */
    public static int[]     history;
    public static final char[][] charTable;

    // ── RMS persistence ───────────────────────────────────────────────────────
    private RecordStore recordStore        = null;

    private int[] board              = new int[20];        // per-cell value of the 20 level cells; non-zero marks a finished cell

    public static long   elapsedMillis;

    // ── Sprite ────────────────────────────────────────────────────────────────
    public BitmapFont      activeSprite        = null;

    public static final int[][] dropTable;

    public static final int[] colorsA;
    public static final int[] colorsB;

    // Offsets of the moving highlight bars around the grid cursor
    public static final int[][] levelTable;

    /**
     * Sub-state from 1 to 8 that selects both the painter in drawState and the handler in
     * updateState.
     */
    private static int screenState;

    public String[] infoLines    = new String[1];
    /**
     * Recently used picks for the three cell types, at most 40 each; once full, the oldest entry
     * is shifted out.
     */
    public static final int[] historyA;
    public static final int[] historyB;
    public static final int[] historyC;
    /**
     * Fill counts of historyA, historyB and historyC respectively; each stops growing at 40.
     */
    public int  animStep   = 0;
    public int  animFrame   = 0;
    public int  animTimer   = 0;
    /**
     * Highest unlocked grid row: rows 0 to completedRows can be selected, so cells 1 to
     * (completedRows + 1) * 5 are open, for example cells 1 to 10 when it is 1.
     */
    public static int  completedRows;
    /**
     * Grid cursor row (0 to 3), column (0 to 4) and the 1-based cell number last computed by
     * cellIndex; left and right moves change only the column and leave emptyIndex as it was.
     */
    public static int  emptyRow;
    public static int  emptyCol;
    public static int  emptyIndex;
    public BitmapFont      backdropSprite        = null;
    public BitmapFont     fontMain  = null;
    public boolean      greyed   = false;
    public boolean      focusLocked  = false;
    /**
     * Call counter used by cycleIndex to advance the arrow animation only every third frame.
     */
    private int    chainA = 0;
    private int arrowIndex   = 0;
    /**
     * Cheat progress: loadCount indexes bonusPatternA and lastScore indexes bonusPatternB; bonusA
     * and boardFull latch once a whole pattern has been typed.
     */
    public boolean     bonusA = false;
    public boolean     boardFull = false;
    public int[]    bonusPatternA = {2, 2, 10, 8, 4, 12};
    public int[]    bonusPatternB = {2, 10, 8, 4, 12, 4};
    public int   loadCount = 0;
    public int    lastScore = 0;
    public int     colCount = 0;
    public int      levelCellCount = 0;
    public int   fillIndex = 0;
    public String[][]    cellTexts;
    public String[][]    cellLabels;
    public int[]         cellTextIds;
    public int[]            cellLabelIds;
    public int[]         cellTimes;
    public int       cellStep  = 1;
    /**
     * Per-cell string slot built in loading step 4: block * 150 plus an offset from 0 to 24 inside
     * the block.
     */
    public int[]         cellOrder;
    public boolean       inputReady = true;
    public boolean      answerPending   = false;
    public boolean      animatingPage  = false;
    public int       barOffset   = 0;
    public boolean      flashing  = false;
    public int      menuIndex  = 0;
    private static int cacheIndex;
    public String      hintText   = null;
    public String      defaultName   = null;
    public static int          gameTicks;
    public static String[] messages;
    public static String[] imageNames;
    public static byte[] crcSource;
    public static int        levelIndex;
    public static int  levelCount;
    public static int pngChunkStart;
    /**
     * 256-entry lookup table, filled once in drawIntro.
     */
    public static int[] crcTable;
    public static int        buttonIndex;
    public int        currentTrack = -1;
    public static long       lastFrameMillis;
    private static boolean     boardDirty;
    public static int     screenId;
    public static int currentScreen;
    /**
     * Shared cache of wrapped text; null means the next text screen wraps its message again.
     */
    public static String[] lines;
    public static String   errorText;
    /**
     * Splash blink counter and, in state 4, the loading step number; handleGridInput resets it to
     * 0 before the level popup opens.
     */
    public static int          frameCounter;
    public int       cursor = 0;
    public static int   blinkLimit;
    public static int         blinkStep;
    public static BitmapFont font;
    private BitmapFont fontLoading    = null;
    private Image  logoImage2       = null;
    private BitmapFont fontAux       = null;
    private static BitmapFont hudImage;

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
        // Bytes come from the platform default encoding; the copy runs value.length() times and
        // the returned offset points just past the last byte written.
        byte[] chars = value.getBytes();
        for (int i = 0; i < value.length(); i++)
            buffer[offset++] = chars[i];
        return offset;
    }
    public static final String bytesToString(byte[] buffer, int offset, int length) {
        // Decodes length bytes starting at offset with the platform default encoding.
        return new String(buffer, offset, length);
    }

    /**
     * Opens (or creates) the game's RecordStore "AMT" and saves or loads
     * the history entries.  Always closes the store when done.
     * @param save true = save state to RMS, false = load state from RMS
     */
    private void persistState(boolean save) {
        try {
            // If opening fails, recordStore stays null and the save or load below throws inside
            // its own try and is silently skipped.
            recordStore = RecordStore.openRecordStore("AMT", true); // create if absent
        } catch (Exception e) { /* ignore */ }
        if (save) { saveState(); } else { loadState(); }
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
    private void saveState() {
        try {
            // Layout matches loadState: entry i occupies bytes 8 * i to 8 * i + 7.
            byte[] record = new byte[80];
            int offset = 0;
            int i = 0;
            while (i < 10) {                        // save first 10 history entries
                offset = writeLong(record, offset, history[i]);
                i++;
            }
            // On an empty store the first addRecord creates record ID 1, which both setRecord and
            // loadState then address.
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
    private void loadState() {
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
        // fontLoading doubles as the first-call flag, so the table build and resource loading run
        // only once.
        if (fontLoading == null) {
            i = 0;
            while (i < 256) {                       // build standard CRC32 table
                k = i;
                for (j = 8; j > 0; j--) k = (k & 1) == 1 ? k >>> 1 ^ 0xEDB88320 : k >>> 1;
                crcTable[i++] = k;
            }
            // Each resource table is consumed (bytes fetched or font built) before clearCaches
            // runs and the next table is loaded; keep this order.
            loadResourceTable("/p");
            crcSource = getResourceBytes(0);
            clearCaches();
            loadResourceTable("/gl");
            fontLoading = loadFont(0, 0, null);
            clearCaches();
        }
        // Frame 0 of the boot font sprite, drawn at the point (64, 64).
        fontLoading.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
    }

    /**
     * Logo screen: draws the logo image centred, if it is loaded.
     */
    private void drawLogo(Graphics graphics) {
        clearScreen(graphics);
        // Anchor 3 is HCENTER | VCENTER, so (64, 64) is the image centre; nothing is drawn until
        // logoImage2 has been set.
        if (logoImage2 != null) { graphics.drawImage(logoImage2, 64, 64, 3); }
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
            lines = font.wrapText(messages[51], 128);
            // The start time is recorded once, together with the wrap.
            lastFrameMillis = System.currentTimeMillis();
        }
        drawLines(graphics, lines, 6, 2, font, false);
    }

    /**
     * Draws an array of text lines centred vertically on screen.
     * On screen 8 in state 6 while flashing, the first line is replaced by a sprite frame.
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
                if (screenId == 8 && screenState == 6 && flashing && i == 0) {
                    // The first line is swapped for hudImage frame 0 while animFrame3 is below 5
                    // and for frame 1 otherwise.
                    if (animFrame3 < 5) hudImage.drawFrame(graphics, 0, 64, y - 2, 0, 0, 0); // draw image at slightly higher y
                    else hudImage.drawFrame(graphics, 1, 64, y - 2, 0, 0, 0);
                } else {
                    font.drawText(graphics, text, (darkText ? 4 : 0), y, 128, 128, fontHeight, (darkText ? 20 : 17));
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
            lines = font.wrapText(messages[50], 128);
            lastFrameMillis = System.currentTimeMillis();
        }
        drawLines(graphics, lines, 6, 2, font, false);
    }

    /**
     * Title prompt: message 22 centred on screen.
     */
    private void drawTitle(Graphics graphics) {
        clearScreen(graphics);
        // Soft-key labels 41 and 42 are message indices passed on to drawSoftKeys.
        font.drawText(graphics, messages[22], 0, 0, 128, 128, 6, 3);
        drawSoftKeys(graphics, 41, 42);
    }

    /**
     * Splash screen: logo image with a blinking prompt below it.
     */
    private void drawSplash(Graphics graphics) {
        // Anchor 33 is HCENTER | BOTTOM, so the logo sits centred against the bottom edge at y
        // 128.
        graphics.drawImage(logoImage2, 64, 128, 33);
        // frameCounter is incremented inside the test, so calls 0 to 4 show the prompt, calls 5 to
        // 10 show nothing and the call that starts at 10 resets it, giving an 11-call cycle.
        if (frameCounter++ < 5) {                    // prompt visible for the first 5 frames of each cycle
            // errorText is filled only when empty, so text placed there beforehand is shown in
            // place of message 48.
            if (errorText == null) errorText = messages[48];
            // Centred by subtracting half the measured width from 64.
            font.drawText(graphics, errorText, 64 - (font.measureText(errorText) >> 1), 103);
        } else if (frameCounter > 10) {              // restart the blink cycle
            frameCounter = 0;
        }
        drawSoftKeys(graphics, 40, 40);
        toggleBlink2();
        // Repaint is always requested so the blink keeps running without input.
        needsRepaint = true;
    }

    /** On screens 6 and 7, while boardDirty is set and track 3 is not current, starts track 3 on every other call. */
    private void toggleBlink2() {
        if ((screenId == 7 || screenId == 6)
                && currentTrack != 3
                && boardDirty) {
            // blinkOn alternates on each call, so playMusic(3) runs on every second call while the
            // conditions hold.
            if (blinkOn) { blinkOn = false; playMusic(3); } else { blinkOn = true; }
        }
    }

    // ── Sub-state dispatch ────────────────────────────────────────────────────
    private void drawState(Graphics graphics) {
        // States 4 and 8 have painters but no input handler in updateState; state 4 moves forward
        // on its own from inside drawLoadingStep.
        switch (screenState) {
        case 1: drawGrid(graphics);    break;
        case 2: drawMessage(graphics) ;    break;
        case 3: drawLevelInfo(graphics)  ;    break;
        case 4: drawLoadingStep(graphics);       break;
        case 5: paintPageScreen(graphics) ;    break;
        case 6: drawEndScreen(graphics)  ;    break;
        case 7: drawScoreScreen(graphics) ;    break;
        case 8: drawSplash2(graphics) ;    break;
    }
    }

    private void updateState() {
        switch (screenState) {
        case 1: handleGridInput() ;    break;
        case 2: handleMessageInput();  break;
        case 3: handleIntroInput();    break;
        case 5: handleInput() ;   break;
        case 6: resetToMenu();    break;
        case 7: startGame();  break;
    }
    }

    /**
     * State 2 — Text overlay with scroll.
     * Shows the word-wrapped text of infoLines[0].
     */
    private void drawMessage(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        // Unlike the other text screens, this one rewraps from infoLines[0] rather than from a
        // fixed message.
        if (lines == null) lines = font.wrapText(infoLines[0], 128);
        drawLines(graphics, lines, 6, 2, font, false);
        drawSoftKeys(graphics, 36, 35);
    }

    /**
     * Handles the wrapped-text popup of state 2.
     * Keys 6/17/18 return to the grid, 19 goes to screen 7, 9/14 scroll down, 3/13 scroll up.
     */
    private void handleMessageInput() {
        if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
            // infoLines is set to null on both exits, so the next use of this popup has to supply
            // fresh text.
            if (lastKey == 19) { setScreen(7); needsRepaint = true; infoLines = null; dialogX = 0; return; } // back -> screen 7
            if (lastKey != 9 && lastKey != 14) {  // scroll down: keys 9 or 14
                if (lastKey == 3 || lastKey == 13) { if (dialogX > 0) dialogX--; needsRepaint = true; } // scroll up: keys 3 or 13
                return;
            }
            // Scrolling stops once 11 lines remain below dialogX; for example, 15 wrapped lines
            // allow dialogX to reach at most 4.
            if (dialogX + 11 < lines.length) dialogX++; // scroll down within page bounds
            needsRepaint = true;
            return;
        }
        // Reached only for confirm keys 6, 17 or 18; lines is not cleared here, so it still holds
        // this popup's wrapped text.
        screenState = 1; needsRepaint = true; infoLines = null; dialogX = 0; // confirm -> state 1
    }

    /**
     * State 3 — Level info popup.
     * Lines are computed lazily on first frame from the selected level's cell count.
     */
    private void drawLevelInfo(Graphics graphics) {
        if (lines == null) {
            // emptyIndex is the 1-based cell number, hence the - 1; the row length of dropTable
            // gives the number of cells in the selected level.
            int count = dropTable[emptyIndex - 1].length;
            // The sentence is assembled from messages 197, 198 and 199 with count - 1 and count in
            // between, for example 4 and 5 for a level of length 5.
            lines = font.wrapText(messages[197] + " " + (count - 1) + " " + messages[198] + " " + count + " " + messages[199], 128);
        }
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawLines(graphics, lines, 6, 2, font, false);
        drawSoftKeys(graphics, 36, 35);
    }

    /** State 3 input: confirm keys start loading (state 4), key 19 returns to the grid. */
    private void handleIntroInput() {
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
    private void drawLoadingStep(Graphics graphics) {
        clearScreen(graphics);
        font.drawText(graphics, messages[210], 0, 95, 128, 0, 6, 3);
        needsRepaint = true;
        // Steps 0 and 1 only draw the message; each later step does one piece of work per frame,
        // and step 8 hands over to state 5.
        switch (frameCounter++) {
        case 2:
            lines = null; delay = 40;
            // Fonts are released before the string table loads, so steps 3 to 7 have to load every
            // font this level needs again.
            releaseFonts();
            imageNames = loadStringTable("/minigame_6.str");
            break;
        case 3:
            delay = 50; loadResourceTable("/mf");
            fontMain = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÁÉÜÄÖÓÑÚÈ\""); // full font charset
            clearCaches();
            // Both strings are read from imageNames now, because step 5 drops that table.
            hintText = imageNames[1200]; defaultName = imageNames[1201 + (emptyIndex - 1)]; break;
        case 4:
            delay = 60; inputReady = true; answerPending = false;
            int levelIdx = emptyIndex - 1;
            int count = dropTable[levelIdx].length;
            cellOrder = new int[count];
            levelCellCount = count; colCount = 0; fillIndex = 0; cacheIndex = 0;
            cellStep = 1;
            cellTexts = new String[levelCellCount][];
            cellLabels = new String[levelCellCount][4];
            int[] seqA = null, seqB = null, seqC = null;
            // Each cell type draws from its own pool (80, 64 and 56 values), passing that type's
            // history and fill count to pickUniqueRandoms.
            seqA = pickUniqueRandoms(count, 80, historyA, animStep);
            seqB = pickUniqueRandoms(count, 64, historyB, animFrame);
            seqC = pickUniqueRandoms(count, 56, historyC, animTimer);
            int idxA = 0, idxB = 0, idxC = 0;
            for (int i = 0; i < count; i++) {
                if (dropTable[levelIdx][i] == 1) {
                    // Type 1 maps pick v to block v / 10 and offset v % 10; for example, 23 gives
                    // 2 * 150 + 3 = 303.
                    cellOrder[i] = seqA[idxA] / 10 * 150 + seqA[idxA] % 10;
                    // Until 40 picks are stored the history grows; after that, entries shift left
                    // by one and the newest pick goes into slot 39.
                    if (animStep < 40) { historyA[animStep] = seqA[idxA]; animStep++; }
                    else { for (int k = 0; k < 39; k++) historyA[k] = historyA[k + 1]; historyA[39] = seqA[idxA]; }
                    idxA++;
                } else if (dropTable[levelIdx][i] == 2) {
                    // Type 2 uses offsets 10 to 17; for example, 19 gives 2 * 150 + 3 + 10 = 313.
                    cellOrder[i] = seqB[idxB] / 8 * 150 + seqB[idxB] % 8 + 10;
                    if (animFrame < 40) { historyB[animFrame] = seqB[idxB]; animFrame++; }
                    else { for (int k = 0; k < 39; k++) historyB[k] = historyB[k + 1]; historyB[39] = seqB[idxB]; }
                    idxB++;
                } else if (dropTable[levelIdx][i] == 3) {
                    // Type 3 uses offsets 18 to 24; for example, 15 gives 2 * 150 + 1 + 18 = 319.
                    // Cells whose dropTable value is not 1, 2 or 3 keep cellOrder 0.
                    cellOrder[i] = seqC[idxC] / 7 * 150 + seqC[idxC] % 7 + 10 + 8;
                    if (animTimer < 40) { historyC[animTimer] = seqC[idxC]; animTimer++; }
                    else { for (int k = 0; k < 39; k++) historyC[k] = historyC[k + 1]; historyC[39] = seqC[idxC]; }
                    idxC++;
                }
            }
            cellTextIds = new int[count];
            cellLabelIds = new int[count];
            cellTimes = new int[count];
            for (int i = 0; i < count; i++) {
                cellTextIds[i] = 0 + cellOrder[i];
                int rem = cellOrder[i] % 150;
                // Each 150-slot block holds 25 text slots followed by 5 slots per text; for
                // example, 303 has rem 3 and gives 300 + 25 + 15 = 340, so labels are read from
                // 340 to 343 and the time from 344.
                cellLabelIds[i] = 25 + cellOrder[i] - rem + rem * 5;
                // The fifth slot must hold an integer; a non-numeric string throws
                // NumberFormatException here.
                cellTimes[i] = Integer.parseInt(imageNames[cellLabelIds[i] + 4].trim());
                cellTexts[i] = fontMain.wrapText(imageNames[cellTextIds[i]], 126);
                cellLabels[i][0] = imageNames[cellLabelIds[i]];
                cellLabels[i][1] = imageNames[cellLabelIds[i] + 1];
                cellLabels[i][2] = imageNames[cellLabelIds[i] + 2];
                cellLabels[i][3] = imageNames[cellLabelIds[i] + 3];
            }
            break;
        case 5:
            // imageNames is released only after step 4 has copied every string it needs; moving
            // this step earlier would break step 4.
            delay = 70; imageNames = null;
            loadResourceTable("/qu");
            backdropSprite = loadFont(0, 0, null);
            clearCaches();
            break;
        case 6: delay = 80; lines = null; break;
        case 7:
            delay = 100; loadResourceTable("/ab");
            fontAux = loadFont(0, 0, null);
            clearCaches();
            break;
        // Loading ends by switching to state 5 with greyed, focusLocked and animatingPage set and
        // barOffset reset to 0.
        case 8: delay = 100; screenState = 5; greyed = true; focusLocked = true; animatingPage = true; barOffset = 0; break;
    }
        drawHud(graphics); drawSoftKeys(graphics, 40, 40);
    }

    /**
     * State 1 — Level-selection grid.
     * Draws the 4 × 5 cells (locked rows as a single bar) and the animated cursor.
     */
    private void drawGrid(Graphics graphics) {
        // The tick image is loaded lazily; if loading fails, logoImage stays null and another
        // attempt is made on the next frame.
        if (logoImage == null) { try { logoImage = Image.createImage("/tick.png"); } catch (Exception ex) { } }
        int x = 0, y = 0, i, height;
        clearScreen(graphics); drawBackdrop(graphics);
        String text = messages[192];
        font.drawText(graphics, text, 64 - (font.measureText(text) >> 1), 7);
        // The status line at y 114 appears only when the selected cell has a non-zero board value,
        // which is passed through formatAmount with "£" appended.
        if (board[cellIndex(emptyRow, emptyCol) - 1] != 0) {
            String text2 = messages[193] + " " + formatAmount(board[cellIndex(emptyRow, emptyCol) - 1] + "£");
            // Subtraction binds tighter than >>, so the x value is (128 - width) / 2, which
            // centres the text.
            font.drawText(graphics, text2, 128 - font.measureText(text2) >> 1, 114);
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
                        graphics.setColor(colorsB[0]);
                        graphics.fillRect(8 + x + 2, 21 + y + 2, 17, 17);
                        graphics.drawImage(logoImage, 28 + x - 10, 41 + y - 7,0);
                    } else {
                        graphics.setColor(0x33134B);
                        graphics.fillRect(8 + x, 21 + y, 20, 20);
                    }
                    graphics.setColor(0x874EB5);
                    graphics.drawRect(8 + x, 21 + y, 20, 20);
                    String text2 = "" + cellIndex(row, i);
                    font.drawText(graphics, text2, 8 + x + (20 - font.measureText(text2) >> 1), 21 + y + 7 + 1);
                    x += 23;
                }
            } else {
                graphics.setColor(0x34134C);
                graphics.fillRect(7, 21 + y, 114, 20);
                graphics.setColor(0x874EB5);
                graphics.drawRect(7, 21 + y, 114, 20);
                   String text2 = messages[209];
                font.drawText(graphics, text2, 128 - font.measureText(text2) >> 1, 21 + y + 1 + 7 );
            }
            x = 0;
            y += 22;
        }
        // Left soft-key label 34 or 40 depends on whether the selected cell number minus one falls
        // within the unlocked range.
        if (cellIndex(emptyRow, emptyCol) - 1 <= (completedRows + 1) * 5) drawSoftKeys(graphics, 34, 35);
        else drawSoftKeys(graphics, 40, 35);
        int cursorX = emptyCol * 23, cursorY = emptyRow * 22;
        // arrowIndex runs through 0, 1 and 2, one step every third frame, and selects a row of
        // levelTable.
        arrowIndex = cycleIndex(0, 2, arrowIndex);
        // colorPhase is used as a 1-based index, hence the - 1 when colorsA or colorsB are
        // indexed.
        colorPhase = getPriceIndex(colorPhase);
        if (board[cellIndex(emptyRow, emptyCol) - 1] != 0) {
            graphics.setColor(colorsB[colorPhase - 1]);
            graphics.fillRect(8 + cursorX + 2, 21 + cursorY + 2, 17, 17);
                graphics.drawImage(logoImage, 28 + cursorX - 10, 41 + cursorY - 7,0);
        }
        else {
            graphics.setColor(colorsA[colorPhase - 1]);
            graphics.fillRect(8 + cursorX + 2, 21 + cursorY + 2, 17, 17);
        }
        graphics.setColor(0xF9B512); // border of the selected cell
        graphics.drawRect(8 + cursorX, 21 + cursorY, 20, 20);
        graphics.setColor(0xFFC540);
        graphics.drawRect(8 + cursorX + 1, 21 + cursorY + 1, 18, 18);
        graphics.setColor(0xFCF6DE); // moving highlight bars around the cursor
        // Element 0 of the levelTable row positions the top and right bars and element 1 the
        // bottom and left bars, so the bars travel around the border.
        graphics.fillRect(8 + cursorX + levelTable[arrowIndex][0], 21 + cursorY, 6, 2); //top
        graphics.setColor(0xFCF6DE);
        graphics.fillRect(8 + cursorX + levelTable[arrowIndex][1], 21 + cursorY + 20 - 1, 6, 2); //bottom
        graphics.setColor(0xFCF6DE);
        graphics.fillRect(8 + cursorX + 20 - 1, 21 + cursorY + levelTable[arrowIndex][0], 2, 6); //right
        graphics.setColor(0xFCF6DE);
        graphics.fillRect(8 + cursorX, 21 + cursorY + levelTable[arrowIndex][1], 2, 6);  //left
        String text2 = "" + cellIndex(emptyRow, emptyCol);
        font.drawText(graphics, text2, 8 + cursorX + (20 - font.measureText(text2) >> 1), 21 + cursorY + 7 + 1);
        // Always requested, so the cursor animation keeps running.
        needsRepaint = true;
    }

    /** Advances index every third call, wrapping to 0 once base + index passes limit. */
    private int cycleIndex(int base, int limit, int index) {
        // chainA is an instance field shared by every caller; with base 0 and limit 2, index goes
        // 0, 0, 0, 1, 1, 1, 2, 2, 2, 0 over successive calls.
        if (chainA++ > 1) { chainA = 0; index++; if (base + index > limit) index = 0; }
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
                if (!bonusA) {
                    // A correct key advances the index and a wrong one sends it back to 0, so the
                    // six keys must be typed in a row.
                    if (bonusPatternA[loadCount] == lastKey) { loadCount++;
                        if (loadCount >= bonusPatternA.length) bonusA = true; // all 6 keys matched sequence A
                    } else loadCount = 0;  // wrong key -> reset to start of sequence A
                }
                if (!boardFull) {
                    if (bonusPatternB[lastScore] == lastKey) { lastScore++;
                        // Setting completedRows to 3 opens all 20 cells at once.
                        if (lastScore >= bonusPatternB.length) { boardFull = true; completedRows = 3; } // all 6 keys matched -> unlock every row
                    } else lastScore = 0;
                }
                break;
            case 3: case 13: // move cursor up
                // The target cell is checked before moving; moving up from row 0 wraps to row 3
                // and is refused unless every row is open.
                emptyIndex = cellIndex(emptyRow - 1, emptyCol);
                if (emptyIndex > (completedRows + 1) * 5) return; // target row is locked
                emptyRow--; if (emptyRow < 0) emptyRow = 3; loadCount = 0; lastScore = 0; // wrap around
                break;
            case 5: case 15: // move cursor left
                emptyCol--; if (emptyCol < 0) emptyCol = 4; loadCount = 0; lastScore = 0; // wrap around
                break;
            case 6: case 17: case 18: // confirm
                emptyIndex = cellIndex(emptyRow, emptyCol);
                // Locked cells ignore confirm; on an open cell the state moves to 3, the level
                // popup, with loading counters cleared.
                if (emptyIndex <= (completedRows + 1) * 5) {
                    frameCounter = 0; delay = 0; lines = null;
                    screenState = 3; loadCount = 0; lastScore = 0;
                }
                break;
            case 7: case 16: // move cursor right
                emptyCol++; if (emptyCol > 4) emptyCol = 0; loadCount = 0; lastScore = 0; // wrap around
                break;
            case 9: case 14: // move cursor down
                // As for moving up: rows past the last unlocked one are refused, and moving down
                // from row 3 wraps to row 0.
                emptyIndex = cellIndex(emptyRow + 1, emptyCol);
                if (emptyIndex > (completedRows + 1) * 5) return; // target row is locked
                emptyRow++; if (emptyRow > 3) emptyRow = 0; // wrap around
                loadCount = 0; lastScore = 0;
                break;
            case 19:
                // back: reset cursor and go to screen 7
                emptyRow = 0; emptyCol = 0; setScreen(7); loadCount = 0; lastScore = 0;
            break;
        }
    }
}
