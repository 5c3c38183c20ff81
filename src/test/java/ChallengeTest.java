import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The name entry (18), the challenge (8) through its questions to the target or back to the grid,
 * its result on the board and its completion, and the records ("DOND") across a restart.
 */
public class ChallengeTest extends GameHarness {

    /** Runs a private method of the game on its event thread, between two frames. */
    static void call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class : Graphics.class;
        }
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        Exception[] failed = new Exception[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(GloftDOND.instance).callSerially(() -> {
            try {
                m.invoke(GloftDOND.mainScreen, args);
            } catch (Exception e) {
                failed[0] = e;
            }
            done[0] = true;
        });
        waitUntil(name, () -> done[0], 5000);
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    /** The game as it stands once its start-up loader has run (strings, fonts and records). */
    static void booted() throws Exception {
        startMidlet();
        waitUntil("boot picture", () -> GameCanvas.screenId != 0 || field("bootSheet") != null, 5000);
        Thread.sleep(300);
        if (GameCanvas.screenId == 0) {
            call("setScreen", 1);
        }
        waitUntil("start-up loaded", () -> GameCanvas.screenId != 0 && GameCanvas.screenId != 1, 20000);
    }

    /** Types with the phone keys; a letter left pending is taken after a second by itself. */
    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** The player confirms "challenge" with the name MAN (or the saved one), and the grid is shown. */
    static void enterChallenge() throws Exception {
        setField("boardMode", true);
        call("prepareNameEntry");
        call("setScreen", 18);
        if ((Boolean) field("choosingSavedName")) {
            press(FIRE);
        } else {
            type("6266");
            Thread.sleep(1200);
            press(LEFT_SOFT);
        }
        waitForScreen(8, 3000);
        if (intField("screenState") == 2) {
            press(FIRE);
        }
        waitUntil("grid", () -> intField("screenState") == 1, 3000);
    }

    /** From the grid cell 1: the rule, the loader, then the questions, answered right or wrong. */
    static void playLevelOne(boolean right) throws Exception {
        setField("gridRow", 0);
        setField("gridCol", 0);
        press(FIRE);
        waitUntil("level rule", () -> intField("screenState") == 3, 3000);
        press(FIRE);
        waitUntil("questions", () -> intField("screenState") == 5, 5000);
        while (intField("screenState") == 5) {
            waitUntil("banner", () -> intField("screenState") != 5 || !(Boolean) field("bannerGrowing"), 3000);
            if (intField("screenState") != 5) {
                break;
            }
            press(FIRE);
            int answer = ((int[]) field("rightRows"))[intField("questionIndex")];
            int row = right ? answer : answer % 4 + 1;
            while (intField("answerRow") != row) {
                press(DOWN);
            }
            press(FIRE);
            waitUntil("answer settled", () -> (Boolean) field("inputReady"), 5000);
        }
        waitUntil("end of level", () -> intField("screenState") == 6, 3000);
        press(FIRE);
    }

    @Test
    public void nameTypedWithThePhoneKeysIsSavedAndComesBackAfterARestart() throws Exception {
        booted();
        setField("hasSavedName", false);
        setField("boardMode", true);
        call("prepareNameEntry");
        call("setScreen", 18);
        waitForScreen(18, 2000);
        // 2 2 = B; 3 takes B and offers D, 3 3 = F; '#' drops the pending F; 4 4 = H; 5 takes H
        // and offers J; '#' drops J; '#' deletes H
        type("223");
        type("33#");
        type("44");
        type("5#");
        assertEquals("BH", GameCanvas.typedName);
        type("#");
        assertEquals("B", GameCanvas.typedName);
        // after a dropped A the four letters of 9 are all offered; 6 takes Z, 6 6 = N, taken
        // after a second
        type("2#9999");
        type("66");
        Thread.sleep(1200);
        assertEquals("BZN", GameCanvas.typedName);
        press(LEFT_SOFT);
        waitForScreen(8, 2000);

        GameCanvas.typedName = "";
        restart();
        assertEquals("BZN", field("playerName"));
        call("prepareNameEntry");
        assertTrue((Boolean) field("choosingSavedName"));
        assertEquals("BZN", GameCanvas.typedName);
    }

    @Test
    public void levelWithRightAnswersReachesTheTargetAndTwoMissesReturnToTheGrid() throws Exception {
        booted();
        enterChallenge();
        playLevelOne(false);
        waitUntil("back on the grid", () -> intField("screenState") == 1, 3000);
        playLevelOne(true);
        waitUntil("target screen", () -> intField("screenState") == 7, 3000);
        assertEquals(8, GameCanvas.screenId);
    }

    @Test
    public void resultReachingTheTargetFillsItsCellAndTheRecordsSurviveARestart() throws Exception {
        booted();
        java.util.Arrays.fill((int[]) field("board"), 0);
        setField("filledCount", 0);
        setField("openCheat", false);
        enterChallenge();
        playLevelOne(true);
        waitUntil("target screen", () -> intField("screenState") == 7, 3000);
        // the box game ends with recordResult, then 11 and 20 bring the grid back
        int[] board = (int[]) field("board");
        setField("lastResult", GameCanvas.levelTargets[0] * 100);
        call("recordResult");
        assertEquals(GameCanvas.levelTargets[0], board[0]);
        assertEquals(2, GameCanvas.gridCell);
        setField("lastResult", GameCanvas.levelTargets[1] * 100 - 1);
        call("recordResult");
        assertEquals(0, board[1]);
        call("setScreen", 20);
        waitForScreen(8, 5000);
        assertEquals(1, intField("screenState"));
        long pounds = GameCanvas.totalPounds;
        int high = intField("highA");

        // a full first row opens the second, on the grid after a restart as well
        for (int i = 1; i < 5; i++) {
            board[i] = GameCanvas.levelTargets[i];
        }
        call("persistRecords", true);
        restart();
        board = (int[]) field("board");
        assertEquals(GameCanvas.levelTargets[0], board[0]);
        assertEquals(GameCanvas.levelTargets[4], board[4]);
        assertEquals(pounds, GameCanvas.totalPounds);
        assertEquals(high, intField("highA"));
        enterChallenge();
        assertEquals(1, GameCanvas.completedRows);
    }

    @Test
    public void aFullBoardShowsTheCompletionAndSavesIt() throws Exception {
        booted();
        int[] board = (int[]) field("board");
        for (int i = 0; i < 20; i++) {
            board[i] = GameCanvas.levelTargets[i];
        }
        setField("filledCount", 0);
        setField("completionSaved", false);
        setField("boardMode", true);
        call("setScreen", 20);
        waitForScreen(13, 5000);
        assertTrue(intField("screenState") == 8);
        waitForScreen(14, 8000);
        assertTrue((Boolean) field("completionSaved"));
        setField("completionSaved", false);
        call("persistRecords", false);
        assertTrue((Boolean) field("completionSaved"));
        java.util.Arrays.fill(board, 0);
        call("persistRecords", true);
    }

    /** Starts the MIDlet's screen again as GloftDOND does after destroyApp; the store stays. */
    static void restart() throws Exception {
        GameCanvas.totalPounds = 0;
        GameCanvas.totalPence = 0;
        GameCanvas.completedRows = 0;
        Display.getDisplay(GloftDOND.instance).callSerially(() -> {
            GloftDOND.mainScreen = null;
            GloftDOND.instance.startApp();
        });
        waitUntil("new screen", () -> GloftDOND.mainScreen != null, 5000);
        // the old screen's hideNotify came after the new one's showNotify; a new process has
        // no old screen
        Thread.sleep(300);
        GameCanvas.skipRender = false;
        // the frames skipped meanwhile took needsRepaint; showNotify would set it again
        GameCanvas.needsRepaint = true;
        booted();
    }
}
