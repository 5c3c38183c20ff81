import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The box game (screen 9): a whole game by keys, the banker's offer, the in-game menu. */
public class BoxGameTest extends GameHarness {

    static final int FIVE = '5';

    static int sub() throws Exception {
        return intField("currentScreen");
    }

    static int state() throws Exception {
        return intField("gameState");
    }

    /** The full version, as only a test may set it: the stand-in GameApp answers "locked". */
    static void fullVersion(boolean on) throws Exception {
        startMidlet();
        GameApp.fullVersion = on;
        setField("fullVersion", on);
    }

    /** From the menu's play row through the name entry into a game, to the board with the own box chosen. */
    static void startGame() throws Exception {
        MenuTest.toMenu();
        MenuTest.select(1);
        assertEquals(18, GameCanvas.screenId);
        if (!(Boolean) field("choosingSavedName")) {
            for (char c : "2345".toCharArray()) {
                press(c);
            }
        }
        press(LEFT_SOFT);
        waitForScreen(9, 10000);
        while (sub() == 0) {
            press(FIRE);
        }
        assertEquals(2, sub());
        press(FIRE);
        assertTrue(intField("ownBox") > 0);
    }

    /** Opens boxes until the round's offer scene comes. */
    static void playRound() throws Exception {
        while (sub() == 2) {
            press(FIRE);
            waitUntil("the reveal", () -> !(Boolean) field("revealing"), 5000);
        }
        assertEquals(4, sub());
    }

    /** From the host's remark to the choice of state 8: skip, the call, the offer's line. */
    static void toChoice() throws Exception {
        assertEquals(2, state());
        press(RIGHT_SOFT);
        press(FIRE);
        waitUntil("the call ends", () -> state() == 4, 10000);
        press(FIVE);
        assertEquals(8, state());
    }

    static int pence(int prize) {
        return prize < 3 ? GameCanvas.prizeValues[prize] : GameCanvas.prizeValues[prize] * 100;
    }

    /** Leaves the result by keys through the statistics back to the main menu. */
    static void resultToMenu() throws Exception {
        waitUntil("the result", () -> sub() == 9 && intField("resultStage") == 3 && !(Boolean) field("revealing"), 20000);
        while (GameCanvas.screenId == 9) {
            press(FIRE);
        }
        assertEquals(11, GameCanvas.screenId);
        press(FIRE);
        waitForScreen(7, 5000);
    }

    @Test
    public void wholeGameToTheLastBoxSwapsAndSavesTheTotal() throws Exception {
        fullVersion(true);
        startGame();
        long total = GameCanvas.totalPounds * 100 + GameCanvas.totalPence;
        int offers = 0;
        while (true) {
            playRound();
            toChoice();
            offers++;
            press(FIRE);
            waitUntil("the remark", () -> state() == 9, 5000);
            while (sub() == 4 && state() == 9) {
                press(FIRE);
            }
            if (state() == 10) {
                break;
            }
        }
        assertEquals(9, offers);
        int[] prizes = (int[]) field("boxPrizes");
        boolean[] open = (boolean[]) field("boxOpened");
        int own = intField("ownBox") - 1;
        int other = -1;
        for (int i = 0; i < 26; i++) {
            if (!open[i] && i != own) {
                other = i;
            }
        }
        press(RIGHT);
        press(FIRE);
        assertEquals(other + 1, intField("ownBox"));
        int won = pence(prizes[other]);
        assertEquals(won, intField("lastResult"));
        resultToMenu();
        long after = GameCanvas.totalPounds * 100 + GameCanvas.totalPence;
        assertEquals(won >= 100 ? won / 100 * 100 : won, after - total);
        assertEquals(won >= 100 ? won / 100 : won, GameCanvas.history[9]);
    }

    @Test
    public void offerComesFromThePrizesLeftAndAcceptingMakesItTheResult() throws Exception {
        fullVersion(true);
        startGame();
        playRound();
        int[] prizes = (int[]) field("boxPrizes");
        boolean[] open = (boolean[]) field("boxOpened");
        long sum = 0;
        int left = 0;
        for (int i = 0; i < 26; i++) {
            if (!open[i]) {
                sum += pence(prizes[i]);
                left++;
            }
        }
        assertEquals(20, left);
        int offer = GameCanvas.bankOffer;
        assertEquals(sum / left * 25 / 100, offer);
        toChoice();
        press(RIGHT);
        press(FIRE);
        // the remark after the deal is drawn on its panel
        assertEquals(4, sub());
        assertEquals(9, state());
        assertTrue(BitmapFont.busy);
        ChallengeTest.call("drawBoxGame", Image.createImage(128, 128).getGraphics());
        while (sub() == 4) {
            press(FIRE);
        }
        assertEquals(offer, intField("lastResult"));
        resultToMenu();
    }

    @Test
    public void withoutTheFullVersionTheCallEndsLockedAndOnlyTheInGameMenuLeaves() throws Exception {
        fullVersion(false);
        startGame();
        playRound();
        press(RIGHT_SOFT);
        press(FIRE);
        waitUntil("the call ends", () -> state() == 4, 10000);
        press(FIVE);
        assertEquals(7, state());
        // the lock's dialog stays: fire is swallowed and the scene does not go on
        GloftDOND.mainScreen.keyPressed(FIRE);
        Thread.sleep(500);
        assertEquals(7, state());
        assertTrue(BitmapFont.busy);
        // a pause on 9 opens the in-game menu; its first row resumes the scene
        ChallengeTest.call("hideNotify");
        ChallengeTest.call("showNotify");
        assertEquals(5, sub());
        assertEquals(15, intField("cursor"));
        press(FIRE);
        assertEquals(4, sub());
        assertEquals(7, state());
        press(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(6, sub());
        press(LEFT_SOFT);
        waitForScreen(7, 5000);
        assertNull(field("deskSheet"));
    }
}
