/*
 * Runs a fixed 128x128 screen. The shared static currentScreen selects what is painted, and the
 * key handlers read lastKey to move cursor or to set nextScreen or currentScreen. Startup and
 * in-game resources load in stages: runLoadStep and runSetupStep use animDelay as a step counter,
 * load one resource group per call, and raise loadProgress, which drawHud shows as a bar.
 * startTextPage wraps text into pages for drawTextPanel and drawTextBox, and isKeyDown steps
 * through those pages. paintSlots plays the box-reveal animation and sets the prize flags that
 * pickBonusMessage later reads.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = false;
    public static boolean needsRepaint = true;
    public static boolean hidden = false;
    public static boolean suspended = false;
    /**
     * Key code last received; the handlers here test 3/13 (up), 9/14 (down), 6/17/18 (select) and
     * 18/19 (back handler).
     */
    public static int lastKey = -1;
    public static int tickCount = 0;
    public static final int[] topMasterBlink = {0, 10, 11};
    public static final int[] topMasterBlink2 = {11, 10, 0};
    public static final int[] topMasterBlinkDelay = {2, 2, 2};
    public static final int[] layoutX;
    public static final int[] layoutY;
    public static int previousAction;
    public static int menuIndexSaved;
    public static int messageId;
    private static int ticks;
    private static boolean canPaint;
    public boolean firstTime = true;
    public static final int[] sequence;
    public static int mode;
    private static int scrollOffset;
    private static int scrollPos;
    private static int scrollStep;
    public int slotOffsetY = 5;
    public int cursorY2 = -65;
    public static int slotFrameBase;
    public static int slotOffsetX;
    public int timer = 0;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private boolean smallPrizeWon = false;
    private boolean bigPrizeWon = false;
    private int lastBonusPick = 0;
    private int lastLabelPick = 0;
    private static String[] aboutPages;
    public Image tickImage = null;
    private BitmapFont listFont = null;
    private static int progressBorderColor;
    private static int progressFillColor;
    private static int loadProgress;
    private static int clipCenterX;
    private static int clipCenterY;
    private static int clipHalfWidth;
    private static int clipHalfHeight;
    public static int bounce;
    public int previousPressedCursor = 0;
    public String[] messageLines;
    public char typedChar = ' ';
    public int selectedIndex = -1;
    private RecordStore recordStore = null;
    private boolean wonLevel = false;
    public static long lastTime;
    public static int frameCount;
    public BitmapFont igpSheet = null;
    public static final int[][] grid;
    private static int round;
    public String[] introductions = new String[1];
    public int score = 0;
    public int bonus = 0;
    public int total = 0;
    public boolean inGame = false;
    public boolean roundActive = false;
    public static String[] messages;
    public static String[] names;
    public static int savedScore;
    public static int savedBonus;
    public static int savedTotal;
    public int currentTrack = -1;
    private static boolean gameLoaded;
    public static int nextScreen;
    public static int currentScreen;
    public static boolean musicEnabled;
    public static String[] lines;
    /**
     * Shared counter with several uses: the step index in both loaders, the frame delay in
     * paintSlots, and reset to 0 when isKeyDown turns a page.
     */
    public static int animDelay;
    /**
     * In the options menu this holds the message index of the highlighted row (15 to 19), so the
     * row and its label share one number.
     */
    public int cursor = 0;
    public static Random random;
    /**
     * Number of wrapped lines shown per page of a text panel.
     */
    public static int menuFrom;
    /**
     * Index in lines of the first line on the current page; isKeyDown moves it forward by
     * menuFrom.
     */
    public static int menuTo;
    public static BitmapFont font;
    private boolean fullVersion = true;
    private BitmapFont fontLoading = null;
    private Image splashImage = null;
    private BitmapFont digitFont = null;
    private BitmapFont font2 = null;
    private BitmapFont secondFont = null;
    private BitmapFont mainFont = null;
    private BitmapFont widthFont = null;
    private BitmapFont secwidthFont = null;
    private BitmapFont thirdwidthFont = null;
    private BitmapFont logoSheet = null;
    private BitmapFont arrowSheet = null;
    private BitmapFont coinSheet = null;
    private BitmapFont aboutFont = null;
    private static BitmapFont poundFont;
    private static BitmapFont slotSheet;
    public static BitmapFont frameSprite2;
    public static BitmapFont smallDigitFont;
    private static boolean slotsSpinning;
    private static int currentLetter;
    private static int bonusFrame;
    /**
     * Flags read at indices 21 to 25 by pickBonusMessage, buildLabel and singleMissingKey.
     */
    public static final boolean[] keyHeldB;
    public static final int[] boxPrizes;
    /**
     * Entries are 1-based indices into boxPrizes, so every read subtracts 1 first.
     */
    public static final int[][] boxGrid;
    /**
     * Indexed by a boxPrizes entry; indices below 3 are shown with a "P" suffix, the rest with a
     * pound sign.
     */
    public static final int[] prizeValues;
    private static int selRow;
    private static int selCol;
    private static int pickRow;
    private static int pickCol;
    private int slotFrame = 0;

    /**
     * Draws a black well inside two outline rectangles and then the reel frame slotFrame. While
     * slotFrame is below 8 it also overlays the symbol frame slotFrameBase + 94 + n - 1, where n
     * is bonusFrame on screen 9 and the box number at selRow/selCol on other screens.
     */
    private void paintSlots(Graphics g) {
        int x = 0;
        int y = 0;
        g.setColor(-1188417);
        g.drawRect(12, 20, 103, 87);
        g.setColor(-7178423);
        g.drawRect(13, 21, 101, 85);
        g.setColor(0);
        g.fillRect(14, 22, 100, 84);
        slotSheet.drawFrame(g, slotFrame, 53 + slotOffsetX, 56 + slotOffsetY, x, y, 0);
        if (slotFrame < 8) {
            if (currentScreen == 9) {
                slotSheet.drawFrame(g, slotFrameBase + 94 + bonusFrame - 1, 53 + slotOffsetX + 3, 56 + slotOffsetY - 12, 0, 0, 0);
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
            int fX = 68 - (mainFont.stringWidth(finalString) >> 1) + slotOffsetX - 15;
            int fY = 31 + slotOffsetY + 33;
            mainFont.drawString(g, finalString, x + fX, y + fY - 3 + 1);
        }
        // advance the reel animation, then react to the prize it stopped on
        if (slotFrame < 11) {
            // animDelay++ >= 0 holds for any non-negative delay, so slotFrame gains one per paint
            // until it reaches 11. A negative animDelay postpones the start.
            if (animDelay++ >= 0) {
                animDelay = 0;
                slotFrame++;
            }
        } else if (currentScreen == 9) {
            // On screen 9 the spin ends a couple of paints after the reel stops.
            if (animDelay++ > 1) {
                slotsSpinning = false;
            }
        } else if (animDelay++ > 14) {
            if (currentScreen == 2) {
                slotFrame = 0;
                slotsSpinning = false;
                selectLetter();
            }
        } else if (animDelay++ > 1 && currentScreen != 9) {
            // The prize is judged at pickRow/pickCol, not selRow/selCol. Prize indices below 13
            // play track 4 and mark a small win; all others play track 5 and mark a big win. The
            // currentTrack test stops the call from repeating while that track is current.
            if (boxPrizes[boxGrid[pickRow][pickCol] - 1] < 13) {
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
            // For a letter index above 2 the value is scaled to pence and back. A value of 10
            // gives cost 1000, which gives "10" plus a pound sign. Only a value of 0 falls under
            // 100 and is shown in pence. Math.abs makes a negative currentLetter read the same
            // entry as its positive value.
            if (currentLetter > 2) {
                int cost = prizeValues[Math.abs(currentLetter)] * 100;
                if (cost < 100) {
                    temp = cost + "P";
                } else {
                    temp = (cost) / 100 + "\u00a3";
                }
            } else {
                int cost = prizeValues[Math.abs(currentLetter)];
                temp = cost + "P";
            }
            finalString = formatAmount(temp);
        }
        return finalString;
    }

    /**
     * Loads the same font as step 5 of runLoadStep, so paintLogo can still draw if that step has
     * not filled digitFont.
     */
    private void loadIgmsFont() {
        resourceLoad("/igms");
        digitFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8");
        clearCaches();
        System.currentTimeMillis();
    }

    /**
     * Draws the options menu from messages 15 to 19. Rows are 13 px apart: y = 64 - (2 - item) *
     * 13 - 4 gives 34 for the first row, 60 for the middle row and 86 for the last.
     */
    private void paintLogo(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (digitFont == null) {
            loadIgmsFont();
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
    private void handleMenuKey() {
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
     * nextScreen.
     */
    private void activateItem() {
        switch (cursor) {
            // In a game this row returns to screen 8. Outside a game it restores menuIndexSaved,
            // and canPaint is set unless previousAction is 2.
            case 15:
                firstTime = true;
                if (inGame) {
                    nextScreen = 8;
                    playMusic(9);
                    break;
                }
                if (previousAction != 2) {
                    canPaint = true;
                }
                setScreen2(menuIndexSaved);
                break;
            case 16:
                // Turning music off calls clearState.
                musicEnabled = !musicEnabled;
                if (!musicEnabled) {
                    clearState();
                }
                if (inGame) {
                    playMusic(9);
                }
                break;
            case 17:
                firstTime = true;
                // The cursor is reset so the next screen starts at its first entry.
                cursor = 0;
                nextScreen = 23;
                if (inGame) {
                    playMusic(9);
                }
                break;
            case 18:
                if (inGame) {
                    nextScreen = 22;
                    playMusic(9);
                    break;
                }
                // Outside a game this switches screens immediately instead of through nextScreen.
                currentScreen = 6;
                break;
            case 19:
                nextScreen = 16;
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
    private void paintHint(Graphics g) {
        clearScreen(g);
        String mFormatStr = messages[21];
        font.drawString(g, mFormatStr, 64 - (font.stringWidth(mFormatStr) >> 1), 62);
        drawSoftKeys(g, 41, 42);
    }

    private void handleBackKey() {
        // Key 18 quits to the main screen: it restores the cursor from previousPressedCursor, sets
        // timer to -10, switches to screen 20, clears the game flags and resets round to 1.
        if (lastKey == 18) {
            previousAction = -1;
            currentScreen = 0;
            cursor = previousPressedCursor;
            timer = -10;
            setScreen(20);
            inGame = false;
            roundActive = false;
            round = 1;
            resetRound();
            needsRepaint = true;
            return;
        }
        // Key 19 goes to screen 21 during a game and to screen 5 otherwise.
        if (lastKey == 19) {
            if (inGame) {
                nextScreen = 21;
            } else {
                currentScreen = 5;
            }
            needsRepaint = true;
        }
    }

    /**
     * Turns to the next page if one remains and returns true; otherwise it returns false and
     * changes nothing. With 7 lines and 4 per page, the first call moves menuTo from 0 to 4 and
     * returns true (4 < 7). A second call would need 8 < 7, so it returns false.
     */
    public final boolean isKeyDown() {
        if (menuTo + menuFrom < lines.length) {
            ticks = 0;
            menuTo += menuFrom;
            canPaint = true;
            animDelay = 0;
            return true;
        }
        return false;
    }

    /**
     * Wraps messages[i] + str, or str alone when i is -1, to maxWidth using font2.
     */
    private void startTextPage(int i, String str, int maxWidth, int line) {
        lines = null;
        if (i != -1) {
            lines = font2.wrapText(messages[i] + str, maxWidth);
        } else {
            lines = font2.wrapText(str, maxWidth);
        }
        // When line is -1, more than three lines are split into two pages: 7 lines give (7 + 1) /
        // 2 = 4 per page. Three or fewer lines fit on one page. Any other value of line sets the
        // page size directly.
        if (line == -1) {
            if (lines.length > 3) {
                menuFrom = (lines.length + 1) / 2;
            } else {
                menuFrom = lines.length;
            }
        } else {
            menuFrom = line;
        }
        menuTo = 0;
        // The panel is 10 px wider than the text and 8 px per line plus 6 tall. With 4 lines the
        // height is 38 and listY is 31 - 38 - 1 = -8, which drawTextPanel clamps to 1.
        maxWidth += 10;
        int height = menuFrom * 8 + 6;
        listX = 64 - (maxWidth >> 1);
        listY = 31 - height - 1 - 2 + 2;
        listWidth = maxWidth;
        listHeight = height;
        ticks = 0;
        canPaint = true;
    }

    private void drawTextPanel(Graphics g, int x, int y, int width, int height) {
        // Repaints the strip across the top of the screen behind the panel before the clip is
        // reset.
        g.setClip(x - 2, -5, width + 4, 30);
        drawFrame2(g);
        g.setClip(0, 0, 128, 128);
        if (y < 0) {
            y = 1;
        }
        drawPanelFrame(g, x, y, width, height);
        drawTextLines(g, lines, x, y, width, height);
    }

    private void drawTextBox(Graphics g, String[] lines, int x, int y, int width, int height) {
        drawPanelFrame(g, x, y, width, height);
        drawTextLines(g, lines, x, y, width, height);
    }

    /**
     * Tiles the panel border from arrowSheet: part 0 forms the horizontal edges, part 1 the sides,
     * and part 2 the corners, with draw modes 0 to 3. The edge clips are inset 6 px so the edges
     * do not run into the corner pieces.
     */
    private void drawPanelFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        arrowSheet.partHeight(0);
        int STRAIGHTWIDTH = arrowSheet.partWidth(0);
        int MIDSIZEY = arrowSheet.partHeight(1);
        int MIDDLEY = y + arrowSheet.partHeight(0);
        int xPos = x;
        int MIDDELWIDTH = arrowSheet.partWidth(1);
        // top edge
        g.setClip(x + 6, y, width - 12, height);
        int topEnd = xPos + width;
        for (; xPos < topEnd; xPos += STRAIGHTWIDTH) {
            arrowSheet.drawPart(g, 0, 0, xPos, y, 0, 0, 0);
        }
        // side edges with white fill between them
        int middleEnd = MIDDLEY + height;
        g.setClip(x, y, width, height - 6);
        for (; MIDDLEY < middleEnd; MIDDLEY += MIDSIZEY) {
            arrowSheet.drawPart(g, 0, 1, x, MIDDLEY, 0, 0, 0);
            g.setColor(-1);
            g.fillRect(x + MIDDELWIDTH, MIDDLEY, width - MIDDELWIDTH, MIDSIZEY);
            arrowSheet.drawPart(g, 0, 1, x + width, MIDDLEY, 1, 0, 0);
        }
        // corners
        g.setClip(x, y, width, height);
        arrowSheet.drawPart(g, 0, 2, x, y, 0, 0, 0);
        arrowSheet.drawPart(g, 0, 2, x + width, y, 1, 0, 0);
        arrowSheet.drawPart(g, 0, 2, x, y + height, 2, 0, 0);
        arrowSheet.drawPart(g, 0, 2, x + width, y + height, 3, 0, 0);
        // bottom edge
        g.setClip(x + 6, y, width - 12, height);
        int bottomEnd = x + width;
        for (int x_pos = x; x_pos < bottomEnd; x_pos += STRAIGHTWIDTH) {
            arrowSheet.drawPart(g, 0, 0, x_pos, y + height, 2, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
        // A coinSheet marker is added below the panel at x 39 on screens 0, 4 and 7, at x 29 in
        // mode 1 on screen 9, and not at all on other screens.
        if (currentScreen != 0 && currentScreen != 4 && currentScreen != 7) {
            if (currentScreen == 9) {
                coinSheet.drawPart(g, 0, 0, 29, y + height - 2, 1, 0, 0);
            }
            return;
        }
        coinSheet.drawPart(g, 0, 0, 39, y + height - 2, 0, 0, 0);
    }

    /**
     * Draws only the current page, lines menuTo to menuTo + menuFrom - 1, skipping indices past
     * the end. Each line is centred on x 64, 8 px apart, starting 4 px below the top.
     */
    private void drawTextLines(Graphics g, String[] lines, int x, int y, int width, int height) {
        y += 4;
        for (int i = menuTo; i < menuTo + menuFrom; i++) {
            if (i < lines.length) {
                font2.drawString(g, lines[i], 64 - (font2.stringWidth(lines[i]) >> 1), y);
                y += 8;
            }
        }
    }

    /**
     * Picks a random remark, and the order of the tests decides which group is used. A small win
     * only gives messages 90 or 91, and a big win only gives 96 or 97. Math.abs(random.nextInt() %
     * n) yields 0 to n - 1.
     */
    private String pickBonusMessage() {
        if (smallPrizeWon && !bigPrizeWon) {
            return messages[90 + Math.abs(random.nextInt() % 2)];
        }
        if (bigPrizeWon && !smallPrizeWon) {
            return messages[96 + Math.abs(random.nextInt() % 2)];
        }
        // True when slot 25 is unheld and currentLetter is not 25, or when both hold; this gives
        // messages 98 to 101.
        if (!keyHeldB[25] && currentLetter != 25 || currentLetter == 25 && keyHeldB[25]) {
            return messages[98 + Math.abs(random.nextInt() % 4)];
        }
        if (keyHeldB[25] && currentLetter != 25 || keyHeldB[24] || keyHeldB[23] || keyHeldB[22] || keyHeldB[21]) {
            if (!keyHeldB[25] && currentLetter != 25 || !keyHeldB[24] || !keyHeldB[23] || !keyHeldB[22]
                    || !keyHeldB[21]) {
                // avoid repeating the previous message
                int temp;
                // Redraws until the pick differs from the previous one, so the same message from
                // 108 to 110 never appears twice in a row.
                while ((temp = Math.abs(random.nextInt()) % 3) == lastBonusPick) {
                }
                lastBonusPick = temp;
                return messages[108 + lastBonusPick];
            }
            return messages[105 + Math.abs(random.nextInt() % 3)];
        }
        return messages[102 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Chooses the end-of-level text. When the level is not won, noMissing is countRemaining() + 1.
     * A value of 2 selects messages 127 to 129. An unheld slot 25 selects 133 to 135. A value of 5
     * with exactly one gap among slots 21 to 23 selects 130 to 132. Otherwise one of 136 to 138 is
     * used, never repeating the previous pick.
     */
    private String buildLabel() {
        String s;
        if (!wonLevel) {
            int noMissing = countRemaining() + 1;
            if (noMissing == 2) {
                s = messages[127 + Math.abs(random.nextInt() % 3)];
            } else if (!keyHeldB[25]) {
                s = messages[133 + Math.abs(random.nextInt() % 3)];
            } else if (noMissing == 5 && singleMissingKey()) {
                s = messages[130 + Math.abs(random.nextInt() % 3)];
            } else {
                // avoid repeating the previous message
                int temp;
                while ((temp = Math.abs(random.nextInt()) % 3) == lastLabelPick) {
                }
                lastLabelPick = temp;
                s = messages[136 + lastLabelPick];
            }
        } else {
            // For a won level the same slot 25 test as in pickBonusMessage chooses 125 or 126;
            // otherwise 122 to 124.
            if (!keyHeldB[25] && currentLetter != 25 || currentLetter == 25 && keyHeldB[25]) {
                s = messages[125 + Math.abs(random.nextInt() % 2)];
            } else {
                s = messages[122 + Math.abs(random.nextInt() % 3)];
            }
        }
        return s;
    }

    /**
     * Only slots 21, 22 and 23 are counted; 24 and 25 are ignored.
     */
    private boolean singleMissingKey() {
        int missingCount = 0;
        for (int i = 21; i < 24; ++i) {
            if (!keyHeldB[i]) {
                ++missingCount;
            }
        }
        if (missingCount == 1) {
            return true;
        }
        return false;
    }

    // Loads one group of startup resources per call.
    private void runLoadStep(Graphics g) {
        // The backdrop, bar and loading frame are drawn only while firstTime is set.
        if (firstTime) {
            clearScreen(g);
            drawHud(g);
            fontLoading.drawFrame(g, 0, 64, 64, 0, 0, 0);
        }
        try {
            // Each call runs the step equal to the current animDelay and then increments it. A
            // start value of 0 runs no step, and step 10 ends loading by switching to screen 3.
            // Any exception is swallowed, so a failed step leaves its resource null and the next
            // call continues.
            switch (animDelay++) {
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
                    introductions = loadStringTable("/introminigame_6.str");
                    messages = loadStringTable("/strings_6.str");
                    GameApp.init();
                    break;
                }
                case 2:
                    loadProgress = 20;
                    persistRecords(false);
                    persistState(false);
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
                    resourceLoad("/f");
                    font2 = loadFont(1, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8\"");
                    font = loadFont(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8\"");
                    clearCaches();
                    break;
                case 5:
                    loadProgress = 65;
                    resourceLoad("/igms");
                    digitFont = loadFont(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8");
                    clearCaches();
                    break;
                case 6:
                    loadProgress = 75;
                    resourceLoad("/ab");
                    logoSheet = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 7:
                    loadProgress = 75;
                    resourceLoad("/igp");
                    igpSheet = loadFont(0, 0, null);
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
                    resourceLoad("/sf");
                    frameSprite2 = loadFont(0, 0, "\u00a30123456789,P.");
                    smallDigitFont = loadFont(1, 0, "\u00a30123456789,P.");
                    clearCaches();
                    break;
                case 10:
                    loadProgress = 100;
                    fontLoading = null;
                    setScreen(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        drawHud(g);
        needsRepaint = true;
    }

    // Loads one group of in-game resources per call.
    private void runSetupStep(Graphics g) {
        // While loading, a pound amount from prizeValues[animDelay * 2 + 9] is shown, read before
        // the switch increments the counter. For example, step 3 shows entry 15, and a negative
        // counter shows entry 3.
        clearScreen(g);
        drawHud(g);
        if (animDelay >= 0) {
            font.drawStringInBox(g, formatAmount("\u00a3" + prizeValues[animDelay * 2 + 9]), 0, 95, 128, 0, 6, 3);
        } else {
            font.drawStringInBox(g, formatAmount("\u00a3" + prizeValues[3]), 0, 95, 128, 0, 6, 3);
        }
        drawHud(g);
        try {
            switch (animDelay++) {
                case 1:
                    gameLoaded = true;
                    tickImage = null;
                    resourceLoad("/w");
                    widthFont = loadFont(2, 0, null);
                    secwidthFont = loadFont(1, 0, null);
                    thirdwidthFont = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 2:
                    loadProgress = 30;
                    resourceLoad("/b");
                    poundFont = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 3:
                    loadProgress = 40;
                    resourceLoad("/cb");
                    slotSheet = loadFont(0, 0, null);
                    clearCaches();
                    break;
                case 4: // score numbers
                    loadProgress = 50;
                    resourceLoad("/pt");
                    secondFont = loadFont(0, 0, "\u00a30123456789,P.");
                    aboutFont = loadFont(1, 0, null);
                    mainFont = loadFont(2, 0, "\u00a30123456789,P.");
                    clearCaches();
                    // priceStyle is set only after mainFont has loaded.
                    mainFont.priceStyle = true;
                    break;
                case 5:
                    loadProgress = 70;
                    resourceLoad("/d");
                    arrowSheet = loadFont(0, 0, null);
                    coinSheet = loadFont(1, 0, null);
                    clearCaches();
                    break;
                case 6:
                    loadProgress = 90;
                    break;
                case 7:
                    loadProgress = 100;
                    handleSuccess();
                    break;
                // The last step loads the list font, opens message 62 as a 110 px text page on
                // screen 9 with scrollOffset 128, and resets animDelay to 0 for that screen.
                case 8:
                    scrollStep = 0;
                    resourceLoad("/s");
                    listFont = loadFont(0, 0, null);
                    clearCaches();
                    loadProgress = 100;
                    currentScreen = -1;
                    messageId = 62;
                    scrollPos = 0;
                    setScreen2(0);
                    scrollOffset = 128;
                    setScreen(9);
                    startTextPage(62, "", 110, -1);
                    animDelay = 0;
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
    public static final void drawHud(Graphics g) {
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
     * Clears the screen and draws frame 2 of logoSheet centred at (64, 64).
     */
    private void paintFrameSprite(Graphics g) {
        clearScreen(g);
        logoSheet.drawFrame(g, 2, 64, 64, 0, 0, 0);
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
        paintFrameSprite(g);
        g.setColor(-11640626);
        g.drawLine(clipCenterX - clipHalfWidth - 1, clipCenterY - clipHalfHeight, 128, clipCenterY - clipHalfHeight);
        g.drawLine(clipCenterX - clipHalfWidth - 1, clipCenterY + clipHalfHeight, 128, clipCenterY + clipHalfHeight);
        g.setClip(0, 0, 128, 128);
    }

}
