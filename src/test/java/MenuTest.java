import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up, the main menu and its screens, exit and suspend/resume. */
public class MenuTest extends GameHarness {

    /** Brings the game to the main menu: through the start-up, or back from a screen. */
    static void toMenu() throws Exception {
        startMidlet();
        if (GameCanvas.screenId < 5) {
            waitForScreen(5, 30000);
        }
        if (GameCanvas.screenId == 5) {
            press(RIGHT_SOFT);
        }
        if (GameCanvas.screenId == 6) {
            press(FIRE);
        }
        for (int i = 0; i < 4 && GameCanvas.screenId != 7; i++) {
            press(RIGHT_SOFT);
        }
        waitForScreen(7, 5000);
    }

    /** Moves the menu cursor to the row of message id and selects it; returns the row. */
    static int select(int id) throws Exception {
        int[] rows = (int[]) field("activeMenu");
        int row = 0;
        while (rows[row] != id) {
            row++;
        }
        while (intField("cursor") != row) {
            press(DOWN);
        }
        press(FIRE);
        return row;
    }

    /** Leaves through the menu's exit row with yes, then starts the MIDlet again. */
    static void exitAndRestart() throws Exception {
        toMenu();
        select(8);
        waitForScreen(16, 5000);
        press(LEFT_SOFT);
        waitUntil("the MIDlet ends", () -> GloftDOND.mainScreen == null, 5000);
        setField("exitRequested", false);
        startMidlet();
    }

    @Test
    public void startUpRunsThroughItsScreensToTheMenu() throws Exception {
        exitAndRestart();
        // The loader, logo and two texts follow on their own
        waitForScreen(3, 15000);
        waitForScreen(4, 10000);
        waitForScreen(2, 10000);
        waitForScreen(5, 10000);
        press(LEFT_SOFT);
        assertTrue((Boolean) field("musicEnabled"));
        waitForScreen(6, 1000);
        press('7');
        waitForScreen(7, 1000);
        // no device plays the music here
        setField("musicEnabled", false);
    }

    @Test
    public void exitWithYesEndsTheMidlet() throws Exception {
        toMenu();
        GloftDOND midlet = GloftDOND.instance;
        select(8);
        waitForScreen(16, 5000);
        press(LEFT_SOFT);
        waitUntil("the MIDlet ends", () -> GloftDOND.mainScreen == null, 5000);
        assertNull(GloftDOND.instance);
        setField("exitRequested", false);
        startMidlet();
        assertFalse(midlet == GloftDOND.instance);
    }

    @Test
    public void eachMenuRowOpensItsScreenAndBackReturns() throws Exception {
        toMenu();
        // message id of the row, its screen; statistics pass the loader 27
        int[][] rows = {{1, 18}, {2, 18}, {3, 14}, {4, 11}, {5, 26}, {6, 23}, {7, 28}, {8, 16}};
        for (int[] r : rows) {
            int row = select(r[0]);
            waitForScreen(r[1], 5000);
            if (r[1] == 18) {
                assertEquals(r[0] == 2, field("boardMode"));
            }
            for (int i = 0; i < 2 && GameCanvas.screenId != 7; i++) {
                press(RIGHT_SOFT);
            }
            waitForScreen(7, 1000);
            assertEquals(row, intField("cursor"));
        }
    }

    @Test
    public void helpListOpensTheTextAndTheKeys() throws Exception {
        toMenu();
        select(6);
        waitForScreen(23, 1000);
        press(FIRE);
        waitForScreen(24, 1000);
        press(RIGHT_SOFT);
        waitForScreen(23, 1000);
        press(DOWN);
        press(FIRE);
        waitForScreen(25, 1000);
        press(RIGHT_SOFT);
        waitForScreen(23, 1000);
        assertEquals(1, intField("cursor"));
        press(RIGHT_SOFT);
        waitForScreen(7, 1000);
    }

    @Test
    public void helpBackInAChallengeReturnsToItsMenuOnTheHelpRow() throws Exception {
        toMenu();
        select(6);
        waitForScreen(23, 1000);
        setField("inGame", true);
        press(RIGHT_SOFT);
        waitForScreen(21, 1000);
        assertEquals(17, intField("cursor"));
        setField("inGame", false);
        // the pause menu's help row opens the list again, whose back now leads to the menu
        press(FIRE);
        waitForScreen(23, 1000);
        press(RIGHT_SOFT);
        waitForScreen(7, 1000);
    }

    @Test
    public void optionsSwitchTheMusic() throws Exception {
        toMenu();
        boolean before = (Boolean) field("musicEnabled");
        select(5);
        waitForScreen(26, 1000);
        press(FIRE);
        assertEquals(!before, field("musicEnabled"));
        press(RIGHT);
        assertEquals(before, field("musicEnabled"));
        press(RIGHT_SOFT);
        waitForScreen(7, 1000);
    }

    @Test
    public void pauseStopsDrawingAndResumeGoesOnWithTheMenu() throws Exception {
        toMenu();
        GloftDOND.instance.pauseApp();
        assertTrue(GameCanvas.skipRender);
        GloftDOND.instance.startApp();
        // the notifications the host sends for setCurrent come later
        Thread.sleep(300);
        assertFalse(GameCanvas.skipRender);
        assertEquals(7, GameCanvas.screenId);
        int row = intField("cursor");
        press(DOWN);
        assertEquals((row + 1) % ((int[]) field("activeMenu")).length, intField("cursor"));
    }
}
