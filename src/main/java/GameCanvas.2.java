/*
 * Runs a menu, paging, slot-choice and checkout flow on a 128 by 128 canvas. Key presses are
 * routed by the gameState value in handleState. Drawing is driven by the drawFlags bitmask in
 * paintAnimations and by the staged back-buffer drawing in renderFrame. Almost all timing runs on
 * a few shared static counters (frameCounter, animCounter, animTick, blinkCounter2). Each step
 * resets the counter it ends on, so the next stage starts from zero. Text pages come from the
 * lines array, shown through a window that starts at blinkStep and is blinkLimit lines long.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so every helper reads the same counters. frameCounter is reused as the
 * timer by many unrelated steps. A step that resets it also restarts anything else timing on it at
 * that moment.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean paused2 = false;
    public static boolean needsRepaint = true;
    public static boolean debugMode = false;
    public static boolean confirmPending = false;
    public static int lastKey = -1;
    public static int currentStage = 0;
    /**
     * Paired by index with pulseDelays in updatePulse. A delay d holds its frame for d + 2 calls,
     * because the check is a post-increment compared with ">".
     */
    public static final int[] blinkFrames = new int[]{0, 10, 11};
    public static final int[] pulseDelays = new int[]{1, 1, 10};
    /**
     * Paired by index with blinkDelays in updateBlink. That loop wraps back to index 0 and never
     * ends on its own.
     */
    public static final int[] blinkFrames2 = new int[]{11, 10, 0};
    public static final int[] blinkDelays = new int[]{2, 2, 2};
    /**
     * A single frame with delay 4, so the flash lasts six calls before updateFlash sets drawFlags
     * back to 1.
     */
    public static final int[] flashFrames = new int[]{0};
    public static final int[] flashDelays = new int[]{4};
    /**
     * For the bit 8 animation, animDelays supplies the frame indices and animFrameCounts the
     * per-frame delays. Both are indexed by animFrame2, so they must keep the same length (11
     * each).
     */
    public static final int[] animDelays = new int[]{3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animFrameCounts = new int[]{4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * For the bit 0x10 animation, cellColumns gives the frames and cellRows the delays.
     * updateSlide bounds animFrame2 by cellRows.length, so cellColumns must be at least that long.
     */
    public static final int[] cellColumns;
    public static final int[] cellRows;
    public static int previousScreen;
    public static int menuIndexSaved;
    public static int animTarget;
    private static int blinkCounter2;
    private static boolean initialized;
    public boolean firstFrame = true;
    private static final int[] emptyTable;
    public static final int[] colorPaletteA;
    public static final int[] palette;
    public static int colorPhase;
    public boolean flagB = false;
    public boolean flagC = false;
    public static boolean highlightLeft;
    public static int bestScore2;
    /**
     * Bitmask read by paintAnimations. Bits 1 and 0x40 draw the tile, 2 the pulse, 4 the blink, 8
     * the spin, 0x10 the slide and 0x20 the flash; 0x80 is turned into 1.
     */
    private static int drawFlags;
    /**
     * One frame index shared by every table-driven animation. It must be reset to 0 whenever
     * drawFlags switches to a different table, or it can index past a shorter table.
     */
    private static int animFrame2;
    private static int animTick;
    private static int animCounter;
    private int hintTimer = 0;
    public boolean canAfford = false;
    public static int animFrame3;
    public int animDelay = 5;
    public static final int[] fireColors;
    public int cursorY2 = -65;
    public boolean inputLocked = false;
    /**
     * Stage of renderFrame's staged drawing, 0 to 3. It moves up one step each time frameCounter
     * passes 20 and stops at 3.
     */
    private int hintTimer2 = 0;
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    public boolean bannerShown = false;
    public static int score;
    public int hintCount = 0;
    private boolean dirtyText = false;
    private boolean dirtyBox = false;
    private BitmapFont dialog = null;
    private static int dataVersion;
    private static final int[] colorRamp;
    private static boolean audioReady;
    public int gameTime = 0;
    public static int frameCounter2;
    public int cursorRow2 = 0;
    public int cursorCol3 = 0;
    public char currentLetter = ' ';
    public int cursorCol = 0;
    public int cursorRow = 0;
    public int entryIndex = 0;
    public int entrySlot = -1;
    private RecordStore recordStore = null;
    private int lastScore2 = 0;
    private boolean bonusRound = false;
    private boolean hasSavedName = false;
    private int[] board = new int[20];
    public static int bestScore;
    public int animStep = 0;
    public int animTimer = 0;
    public int lastScore = 0;
    public int colCount = 0;
    public int levelCellCount = 0;
    public int hitCount = 0;
    public int cellStep = 1;
    public Image backgroundImage = null;
    public int menuIndex = 0;
    public static int gameTicks;
    public static String[] messages;
    public static int levelIndex;
    public static int levelCount;
    public int currentTrack = -1;
    public static String[] lines;
    public static int frameCounter;
    public int cursor = 0;
    public static Random random;
    /**
     * blinkStep is the first shown index of lines and blinkLimit the number of lines shown from
     * it. updateCountdown moves the window and renderFrame sizes its text box from blinkLimit.
     */
    public static int blinkLimit;
    public static int blinkStep;
    public static BitmapFont font;
    private Image logoImage2 = null;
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
    private static BitmapFont frameSprite2;
    private static BitmapFont logoSheet;
    private static BitmapFont hudImage;
    private int phase = 1;
    private static boolean closing;
    private static boolean hasMoreLevels;
    private static int chosenLetter;
    /**
     * One-based. The sprite frame drawn for it is 34 + (chosenCell - 1), so chosenCell 1 draws
     * frame 34.
     */
    private static int chosenCell;
    public static final int[] costTable;
    public static final int[] costValues;
    private static int choiceIndex;
    private static int animationTick;
    private static int counterA;
    private static byte inputModeA;
    /**
     * Selects which branch of handleState reacts to lastKey.
     */
    private static byte gameState;
    public static int commandTick;
    public static int bestPercent;
    public static boolean hasCheat;
    public int charIndex = 0;
    private int idleTicks = 0;

    /**
     * Dispatches the pending lastKey by gameState. Branches that act return at once. States 1, 2,
     * 5 and 7 fall through to the end when no listed key matches, and state 9 is only handled
     * there.
     */
    private void handleState() {
        if (gameState == 1) {
            if (lastKey == 18) {
                resetToTitle();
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
                resetToTitle();
                return;
            }
            if (lastKey == 17 || lastKey == 6) {
                this.advancePageOrFinish();
                return;
            }
            if (lastKey == 19) {
                this.firstFrame = true;
                enterGameMenu();
                drawFlags = 8;
                needsRepaint = true;
                return;
            }
        } else if (gameState == 3) {
            // In state 3, key 6 empties the slots and switches drawFlags to the 0x40 tile
            // animation. It also forces a full redraw and clears BitmapFont.busy so paintIntro
            // stops drawing the dialog.
            if (lastKey == 6) {
                this.clearSlots();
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
                    this.beginPlaying();
                } else {
                    this.showDialog(120, "^" + messages[121], 120, -1);
                    gameState = 7;
                }
                animFrame2 = 0;
                drawFlags = 1;
                this.firstFrame = true;
                return;
            }
        } else if (gameState == 5) {
            if (this.flagC) {
                if (lastKey == 18) {
                    resetToTitle();
                    return;
                }
                if (lastKey == 19) {
                    // Pushing blinkStep past the end of lines makes updateCountdown take its
                    // finishing branch. Setting frameCounter to 21 makes that happen on this same
                    // call instead of after twenty more frames.
                    blinkStep = lines.length + 1;
                    frameCounter = 21;
                    this.updateCountdown();
                    return;
                }
                if (lastKey == 6 || lastKey == 17) {
                    frameCounter = 21;
                    this.updateCountdown();
                    return;
                }
            }
        } else if (gameState == 7) {
            if (lastKey == 18) {
                resetToTitle();
                return;
            }
        } else if (gameState == 8) {
            if (!this.flagB) {
                this.handleMenuDone();
                return;
            }
        } else if (gameState == 10) {
            this.handleCheckout();
            return;
        }
        if (gameState == 9 && lastKey == 18) {
            resetToTitle();
        } else if (gameState == 9) {
            // Reached only when key 19, 6 or 17 is pressed and isKeyDown() is false.
            if (!(lastKey != 19 && lastKey != 6 && lastKey != 17 || this.isKeyDown())) {
                this.checkGameOver();
            }
        }
    }

    /**
     * The bonus round ends on screen 9 with its counters zeroed. bannerShown tells renderFrame to
     * start the intro and animations once it reaches stage 1; any other case goes on to
     * finishIntro.
     */
    private void checkGameOver() {
        frameCounter = 0;
        if (bonusRound) {
            this.dialog = null;
            frameCounter = 0;
            blinkCounter2 = 0;
            animTick = 0;
            setScreen2(9);
            this.bannerShown = true;
            return;
        }
        finishIntro();
    }

    /**
     * Every 21 calls, the window over lines moves forward by blinkLimit and then narrows to one
     * line. For example, with 5 lines, blinkStep 0 and blinkLimit 2, the window moves to 2, then
     * 3, then 4. After that 4 + 1 is not below 5, so the next timeout switches to state 4 with the
     * slide animation (0x10).
     */
    private void updateCountdown() {
        if (blinkStep + blinkLimit < lines.length) {
            if (frameCounter++ > 20) {
                blinkStep += blinkLimit;
                frameCounter = 0;
                drawFlags = 64;
                blinkCounter2 = 0;
                blinkLimit = 1;
                needsRepaint = true;
                initialized = true;
                return;
            }
        } else if (frameCounter++ > 20) {
            frameCounter = 0;
            needsRepaint = true;
            gameState = 4;
            animFrame2 = 0;
            drawFlags = 16;
        }
    }

    /**
     * Flips bestScore2 between 0 and 1 on every fifth call, because frameCounter must already
     * exceed 3 before the post-increment.
     */
    private void toggleBlink() {
        if (frameCounter++ > 3) {
            frameCounter = 0;
            if (bestScore2 == 0) {
                bestScore2 = 1;
            } else {
                bestScore2 = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Keys 5, 7, 15 and 16 move the highlight between two choices. Key 19 backs out to screen 3,
     * key 18 returns to the title, and keys 17 or 6 confirm the highlighted choice.
     */
    private void handleMenuDone() {
        needsRepaint = true;
        if (lastKey == 5 || lastKey == 7 || lastKey == 15 || lastKey == 16) {
            highlightLeft = !highlightLeft;
        } else if (lastKey == 19) {
            frameCounter = 0;
            setScreen2(3);
            this.phase = 2;
            inputModeA = 1;
        } else if (lastKey == 18) {
            resetToTitle();
        } else if (lastKey == 17 || lastKey == 6) {
            // The left choice starts the flagB blink painted by paintBlink. blinkCounter2 is
            // preset to twice the number of lines, so updateTile, which only counts below 2 *
            // blinkLimit, has no cycles left to run.
            if (highlightLeft) {
                this.flagB = true;
                needsRepaint = true;
                frameCounter = 0;
                blinkCounter2 = 2 * lines.length;
                if (currentTrack != 7) {
                    this.playMusic(7);
                }
                return;
            }
            this.dialog = null;
            // The right choice enters the bonus round. It keeps the current commandTick in
            // lastScore2 and sets closing, so renderFrame only copies its back buffer and skips
            // the live overlay.
            this.lastScore2 = commandTick;
            this.bonusRound = true;
            this.idleTicks = 0;
            frameCounter = 0;
            gameState = 1;
            this.buttonSheet2 = null;
            closing = true;
            gameState = 9;
            frameCounter = 0;
            this.firstFrame = true;
            this.showDialog(-1, this.buildLabel(), 120, -1);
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
            if (bestScore2 == 0) {
                bestScore2 = 1;
            } else {
                bestScore2 = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Works like handleMenuDone. Here, confirming the right choice first records the letter from
     * costTable and the one-based cell for choiceIndex before resetting the game.
     */
    private void handleCheckout() {
        needsRepaint = true;
        if (lastKey == 5 || lastKey == 7 || lastKey == 15 || lastKey == 16) {
            highlightLeft = !highlightLeft;
        } else if (lastKey == 19) {
            frameCounter = 0;
            this.phase = 2;
            setScreen2(3);
            inputModeA = 1;
            this.firstFrame = true;
            initialized = true;
        } else if (lastKey == 18) {
            resetToTitle();
        } else if (lastKey == 17 || lastKey == 6) {
            if (highlightLeft) {
                resetGame();
            } else {
                chosenLetter = costTable[choiceIndex];
                chosenCell = choiceIndex + 1;
                resetGame();
            }
        }
    }

    /**
     * Until flagB is set, this only paints the box in the palette colour for the current phase.
     * Once it is set, the box alternates between two colours for animationTick 0 to 5, with one
     * step every four calls. After that it hands over to state 9 and its dialog.
     */
    private void paintBlink(Graphics graphics) {
        if (!this.flagB) {
            graphics.setColor(palette[colorPhase + 5 - 1]);
            graphics.fillRect(75, 65, 49, 12);
            return;
        }
        if (animationTick <= 5) {
            int colorIndex = 23;
            // Even ticks use colour 12 and odd ticks colour 23, giving three of each before the
            // hand-over.
            if (animationTick % 2 == 0) {
                colorIndex = 12;
            }
            graphics.setColor(colorPaletteA[colorIndex]);
            graphics.fillRect(75, 65, 49, 12);
        } else {
            gameState = 9;
            frameCounter = 0;
            this.firstFrame = true;
            this.showDialog(-1, this.buildLabel(), 120, -1);
        }
        if (frameCounter++ > 2) {
            ++animationTick;
            frameCounter = 0;
        }
        bestScore2 = 0;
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
            this.drawFrame2(graphics);
            buttonSheet.drawFrame(graphics, blinkFrames[animFrame2], 64, 65, 0, 0, 0);
            this.updatePulse();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 4) != 0) {
            graphics.setClip(32, 53, 60, 62);
            this.drawFrame2(graphics);
            buttonSheet.drawFrame(graphics, blinkFrames2[animFrame2], 64, 65, 0, 0, 0);
            this.updateBlink();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 0x20) != 0) {
            // The flash picture is only redrawn when animCounter is 0, that is once per frame
            // step, while the counter still ticks on every call.
            if (animCounter == 0) {
                graphics.setClip(48, 98, 110, 78);
                this.drawFrame2(graphics);
                buttonSheet.drawFrame(graphics, 13, 64, 65, 0, 0, 0);
                frameSprite2.drawFrame(graphics, 34 + (chosenCell - 1), 99, 98, 0, 0, 0);
                buttonSheet.drawFrame(graphics, flashFrames[animFrame2], 64, 65, 0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
            }
            this.updateFlash();
        }
        if ((drawFlags & 1) != 0) {
            graphics.setClip(57, 40, 15, 15);
            buttonSheet.drawAnimFrame(graphics, 14, animTick, 64, 65, 0, 0, 0);
            this.updateTile();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 0x40) != 0) {
            graphics.setClip(57, 40, 15, 15);
            buttonSheet.drawAnimFrame(graphics, 14, animTick, 64, 65, 0, 0, 0);
            this.updateTile();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 8) != 0) {
            graphics.setClip(14, 30, 78, 90);
            this.drawFrame2(graphics);
            buttonSheet.drawFrame(graphics, animDelays[animFrame2], 64, 65, 0, 0, 0);
            this.updateSpin();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((drawFlags & 0x10) != 0) {
            graphics.setClip(14, 30, 78, 90);
            this.drawFrame2(graphics);
            buttonSheet.drawFrame(graphics, cellColumns[animFrame2], 64, 65, 0, 0, 0);
            this.updateSlide();
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Steps animTick from 0 to 4, one step every seven calls. Each wrap past 4 counts one cycle in
     * blinkCounter2, and counting stops after 2 * blinkLimit cycles with animTick left at 5. With
     * blinkLimit 2 the tile spins four times.
     */
    private void updateTile() {
        if (blinkCounter2 < 2 * blinkLimit) {
            if (frameCounter++ > 5) {
                ++animTick;
                frameCounter = 0;
            }
            if (animTick > 4) {
                ++blinkCounter2;
                animTick = 0;
                // When animTarget is 63, the final cycle also turns on the pulse bit, so the tile
                // animation chains into the pulse animation.
                if (animTarget == 63 && blinkCounter2 >= 2 * blinkLimit) {
                    drawFlags |= 2;
                }
                if (blinkCounter2 >= 2 * blinkLimit) {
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
        if (animCounter++ > pulseDelays[animFrame2]) {
            ++animFrame2;
            if (animFrame2 > blinkFrames.length - 1) {
                drawFlags = 1;
                animFrame2 = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    private void updateBlink() {
        if (animCounter++ > blinkDelays[animFrame2]) {
            ++animFrame2;
            if (animFrame2 > blinkDelays.length - 1) {
                animFrame2 = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * Holds the single flash frame for six calls, then drops back to the tile animation.
     */
    private void updateFlash() {
        if (animCounter++ > flashDelays[animFrame2]) {
            ++animFrame2;
            if (animFrame2 > flashDelays.length - 1) {
                drawFlags = 1;
                animFrame2 = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * After the last frame, animFrame2 is stepped back so the final frame stays in range. Control
     * then passes to the 0x40 tile animation with fresh timers.
     */
    private void updateSpin() {
        if (animCounter++ > animFrameCounts[animFrame2]) {
            ++animFrame2;
            if (animFrame2 > animFrameCounts.length - 1) {
                --animFrame2;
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
        if (animCounter++ > cellRows[animFrame2]) {
            ++animFrame2;
            if (animFrame2 > cellRows.length - 1) {
                --animFrame2;
                drawFlags = 1;
                animTick = 0;
                frameCounter = 0;
            }
            animCounter = 0;
        }
        needsRepaint = true;
    }

    /**
     * On firstFrame the whole scene is redrawn, including the sprite for chosenCell. While a
     * dialog is busy, the dialog is drawn instead of the animations, and firstFrame is set again
     * so the scene is fully repainted once the dialog closes.
     */
    private void paintIntro(Graphics graphics) {
        if (this.firstFrame) {
            this.clearScreen(graphics);
            this.backgroundSprite.drawFrame(graphics, 0, 64, 68, 0, 0, 0);
            this.fontAux.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
            buttonSheet.drawFrame(graphics, 0, 64, 65, 0, 0, 0);
            buttonSheet.drawFrame(graphics, 13, 64, 65, 0, 0, 0);
            frameSprite2.drawFrame(graphics, 34 + (chosenCell - 1), 99, 98, 0, 0, 0);
            drawBackdrop(graphics, 38, 37);
            this.firstFrame = false;
        }
        if (!BitmapFont.busy) {
            this.paintAnimations(graphics);
        } else {
            // hintTimer only grows while this track is not playing, so track 12 starts once, on
            // the sixth busy frame.
            if (currentTrack != 12 && this.hintTimer++ == 5) {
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
            blinkCounter2 = 0;
            BitmapFont.busy = false;
        }
    }

    private void updateResult() {
        if (lastKey == 18) {
            resetToTitle();
        } else if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
            this.startScreenTransition();
            BitmapFont.busy = false;
        }
    }

    private void startScreenTransition() {
        if (!hasMoreLevels) {
            setScreen2(2);
            resetSelection();
            this.phase = 1;
        } else {
            showLivesLeft();
            frameCounter = 0;
            counterA = -1;
            setScreen2(4);
            resetSelection();
            commandTick = this.computeScore();
            gameState = 2;
            blinkLimit = 2;
            blinkCounter2 = 0;
            blinkStep = 0;
        }
    }

    /**
     * Draws a screen in four stages into a back buffer, one stage every 21 frames. Stage 0 draws
     * the title and amount, stage 1 two message lines, and stage 2 the panel and slots. Stage 2
     * also sets frameCounter to 21 so stage 3 follows at once. After the stages, a live overlay is
     * drawn straight onto the screen unless closing is set. Any exception in the drawing is
     * swallowed, so a failed frame is simply skipped.
     */
    public final void renderFrame(Graphics graphics) {
        needsRepaint = true;
        if (frameCounter++ > 20 && this.hintTimer2 < 3) {
            frameCounter = 0;
            ++this.hintTimer2;
        }
        // Resources load only while hudImage is null. releaseResources clears it, so the next
        // entry here loads them again.
        if (hudImage == null) {
            this.backBuffer = Image.createImage(128, 128);
            this.backGraphics = this.backBuffer.getGraphics();
            loadResourceTable("/c");
            hudImage = this.buildFont(0, 0, null);
            clearCaches();
            loadResourceTable("/cf");
            this.buildFont(0, 0, "\u00a30123456789,P.");
            clearCaches();
            System.currentTimeMillis();
        }
        try {
            int offsetX = 0;
            int offsetY = 0;
            int price;
            int balance;
            // For letter indexes above 2, the price is scaled up by 100 and the balance down by
            // 100, so both comparisons below use costValues in the same unit.
            if (chosenLetter > 2) {
                price = costValues[Math.abs(chosenLetter)] * 100;
                balance = commandTick / 100;
            } else {
                price = costValues[Math.abs(chosenLetter)];
                balance = commandTick;
            }
            int[] amounts = new int[]{price, commandTick};
            Object first = null;
            Object second = null;
            if (this.bonusRound) {
                if (balance >= costValues[Math.abs(chosenLetter)]) {
                    this.canAfford = true;
                } else {
                    this.canAfford = false;
                    this.firstFrame = false;
                }
            } else if (costValues[Math.abs(chosenLetter)] >= balance) {
                this.canAfford = true;
            } else {
                this.canAfford = false;
                this.firstFrame = false;
            }
            int step = 0;
            if (this.hintTimer2 == 0) {
                this.clearScreen(this.backGraphics);
                this.drawPanel(this.backGraphics);
                String title = messages[this.bonusRound ? 145 : 142];
                font.drawString(this.backGraphics, title, 128 - font.stringWidth(title) >> 1, 2);
                String amount = this.formatAmount(this.formatPrice(commandTick));
                font.drawString(this.backGraphics, amount, 128 - font.stringWidth(amount) >> 1, 10);
            } else if (this.hintTimer2 == 1) {
                String line1 = messages[148];
                font.drawString(this.backGraphics, line1, 128 - font.stringWidth(line1) >> 1, 64);
                String line2 = messages[149];
                font.drawString(this.backGraphics, line2, 128 - font.stringWidth(line2) >> 1, 72);
                if (this.bannerShown) {
                    this.bannerShown = false;
                    this.playIntro();
                    this.prepareAnimations();
                }
            } else if (this.hintTimer2 == 2) {
                this.backGraphics.setClip(0, 22, 128, 84);
                this.clearScreen(this.backGraphics);
                this.drawPanel(this.backGraphics);
                this.backGraphics.setClip(0, 0, 128, 128);
                if (this.bonusRound) {
                    this.formatPrice(bestPercent);
                }
                this.paintSlots(this.backGraphics);
                frameCounter = 21;
            } else if (this.hintTimer2 == 3 && closing) {
                this.paintSlots(this.backGraphics);
            }
            if (!closing) {
                graphics.drawImage(this.backBuffer, 0, 0, 20);
                // draw the overlay straight onto the screen while keeping the back buffer's graphics
                Graphics savedGraphics = this.backGraphics;
                this.backGraphics = graphics;
                if (this.canAfford && !closing) {
                    // Draws 100 sparks, each a filled circle three pixels across at a random spot
                    // from -3 to 124 on each axis. Colours come from fireColors entries 0 to 9.
                    for (int burst = 0; burst < 10; burst++) {
                        for (int spark = 0; spark < 10; spark++) {
                            this.backGraphics.setColor(fireColors[spark]);
                            this.backGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3, Math.abs(random.nextInt()) % 128 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    this.paintSlots(this.backGraphics);
                }
                if (!closing) {
                    if (this.canAfford) {
                        // The HUD frame and the prompt share animFrame3. The prompt shows while
                        // the counter is below 5 and is hidden until it passes 10, when it resets,
                        // so both blink together.
                        if (animFrame3 < 5) {
                            hudImage.drawFrame(this.backGraphics, 0, 64, 112, 0, 0, 0);
                        } else {
                            hudImage.drawFrame(this.backGraphics, 1, 64, 112, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            this.playMusic(11);
                        }
                        hudImage.drawFrame(this.backGraphics, 2, 64, 112, 0, 0, 0);
                    }
                }
                if (!closing && !this.inputLocked) {
                    if (animFrame3++ < 5) {
                        String prompt = messages[48];
                        font.drawString(this.backGraphics, prompt, 128 - font.stringWidth(prompt) >> 1, 121);
                    } else if (animFrame3 > 10) {
                        animFrame3 = 0;
                    }
                }
                if (!closing && this.inputLocked) {
                    if (this.canAfford && this.firstFrame) {
                        this.cursorY2 = 0;
                        this.firstFrame = false;
                    }
                    if (this.canAfford) {
                        buttonSheet.drawFrame(this.backGraphics, 15, this.cursorY2, 48, 0, 0, 0);
                        if (!this.firstFrame) {
                            this.backGraphics.setClip(20, 64, 15, 15);
                            buttonSheet.drawAnimFrame(this.backGraphics, 16, animTick, 20, 64, 0, 0, 0);
                            this.backGraphics.setClip(0, 0, 128, 128);
                        }
                    } else {
                        this.firstFrame = false;
                    }
                    if (!this.firstFrame) {
                        // Lines are wrapped once and cached until updateMenu clears them. Here
                        // blinkLimit becomes the full line count, so the box shows every line.
                        if (lines == null) {
                            if (!this.bonusRound) {
                                lines = bodyFont.wrapText(messages[185], 110);
                            } else {
                                normalizePrice(this.formatAmount(this.formatPrice(commandTick)));
                                lines = bodyFont.wrapText(messages[186], 120);
                            }
                            blinkStep = 0;
                            blinkLimit = lines.length;
                        }
                        // Eight pixels per line plus padding, placed to end above y 48. With 2
                        // lines the box is 20 high, so it is drawn at y 15 with height 22.
                        int boxHeight = blinkLimit * 8 + 4;
                        try {
                            this.drawTextRect(this.backGraphics, lines, 4, 48 - boxHeight - 1 - 2 - 10, 120, boxHeight + 2);
                        } catch (Exception exception) {
                        }
                        if (animFrame3++ < 5) {
                            String prompt = messages[48];
                            font.drawString(this.backGraphics, prompt, 128 - font.stringWidth(prompt) >> 1, 121);
                        } else if (animFrame3 > 10) {
                            animFrame3 = 0;
                        }
                    }
                }
                this.backGraphics = savedGraphics;
            } else {
                graphics.drawImage(this.backBuffer, 0, 0, 20);
            }
        } catch (Exception exception) {
        }
        if (!closing && this.canAfford && currentTrack != 1) {
            this.playMusic(1);
        }
    }

    /**
     * Amounts under 100 get a "P" suffix. Larger ones are divided by 100, which drops the
     * remainder, and get the pound sign. For example 50 gives "50P" and 250 gives "2£".
     */
    public final String formatPrice(int amount) {
        int spare = 0;
        String pence = "P";
        String pounds = "\u00a3";
        if (amount < 100) {
            return new StringBuffer().append(amount).append(pence).toString();
        }
        return new StringBuffer().append(amount / 100).append(pounds).toString();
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
                text = length <= 2 ? new StringBuffer().append("0,0").append(text.substring(0, length - 1)).append("\u00a3").toString() : new StringBuffer().append("0,").append(text.substring(0, length - 1)).append("\u00a3").toString();
            } else if (text.charAt(0) == '\u00a3') {
                text = new StringBuffer().append(text.substring(1)).append("\u00a3").toString();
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
        int hadPrefix = 0;
        int hadSuffix = 0;
        if (text.charAt(0) == '\u00a3') {
            text = text.substring(1);
            hadPrefix = 1;
        }
        if (text.charAt(text.length() - 1) == '\u00a3') {
            text = text.substring(0, text.length() - 1);
            hadSuffix = 1;
        }
        StringBuffer buffer = new StringBuffer(text);
        if (text.length() >= 4) {
            buffer.insert(text.length() - 3, '.');
            if (text.length() >= 7) {
                buffer.insert(text.length() - 6, '.');
            }
        }
        text = new String(buffer);
        if (hadPrefix != 0) {
            text = new StringBuffer().append('\u00a3').append(text).toString();
        }
        if (hadSuffix != 0) {
            text = new StringBuffer().append(text).append('\u00a3').toString();
        }
        return text;
    }

    /**
     * On the first call after a frame in which the player can afford the price, input is locked
     * and the cached lines are dropped, so renderFrame wraps its message again. Once idleTicks
     * reaches 11 and firstFrame is clear, the state is cleared and the canvas moves on.
     */
    private void updateMenu() {
        if (!closing && this.firstFrame && !this.inputLocked && this.canAfford) {
            lines = null;
            blinkLimit = 2;
            this.inputLocked = true;
            return;
        }
        if (this.idleTicks >= 11 && !closing && !this.firstFrame) {
            this.clearState();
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
        this.cursor = this.gameTime;
        this.releaseResources();
        System.gc();
        this.loadFonts();
        this.setScreen(11);
        lastKey = -1;
        needsRepaint = true;
    }

    /**
     * Also resets the renderFrame stage, cursorY2, closing, hasCheat and animDelay to their
     * starting values, so the next pass through renderFrame starts at stage 0 with fresh
     * resources.
     */
    private void releaseResources() {
        this.logoImage2 = null;
        this.bottomSheet = null;
        this.backBuffer = null;
        this.buttonSheet2 = null;
        this.dialog = null;
        this.hintTimer2 = 0;
        this.inputLocked = false;
        this.cursorY2 = -65;
        frameCounter = 0;
        hasMoreLevels = false;
        score = 0;
        this.charIndex = 0;
        hasCheat = false;
        closing = false;
        this.backgroundSprite = null;
        this.bottomSheet = null;
        frameSprite2 = null;
        hudImage = null;
        logoSheet = null;
        this.spriteD = null;
        this.buttonSheet2 = null;
        this.coinSheet = null;
        this.iconSheet = null;
        this.arrowSheet = null;
        this.iconSprite = null;
        this.backgroundSheet = null;
        this.buttonSheet = null;
        this.animDelay = 5;
    }
}
