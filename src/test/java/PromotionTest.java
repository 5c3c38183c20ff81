/*
 * Drives the promotion screen (14) with key presses, then checks which screen follows and which
 * link reaches the platform. Tests run in name order because the second one ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The promotion screen 14 (links from src/test/resources/promotion.jad). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromotionTest extends GameHarness {

    /** Opens the promotion as menu row 3 does. */
    private static void openPromotion() throws Exception {
        StartTest.startAndLoad();
        // Resets the promotion state (links, selection, pending link) before the screen switch;
        // the stub ignores the 7.
        MessageBox.showMessage(GameCanvas.messages[210], 7);
        // setScreen is private, so it is reached by reflection.
        Method setScreen = GameCanvas.class.getDeclaredMethod("setScreen", int.class);
        setScreen.setAccessible(true);
        setScreen.invoke(GloftDOND.mainScreen, 14);
        waitForScreen(14, 2000);
    }

    @Test
    public void a_backReturnsToTheMenu() throws Exception {
        openPromotion();
        press(RIGHT_SOFT);
        waitForScreen(7, 2000);
    }

    /** Ends the MIDlet, so it runs last. */
    @Test
    public void b_chosenLinkIsDeclinedThenOpenedOnLeaving() throws Exception {
        List<String> messages = new Vector<>();
        Message.addListener((level, title, text, e) -> messages.add(text));
        openPromotion();
        // DOWN moves the selection to the second link, and FIRE makes it pending, so screen 16
        // asks before leaving.
        press(DOWN);
        press(FIRE);
        waitForScreen(16, 2000);
        assertEquals("http://example.com/two", Alert.pendingAction);

        press(RIGHT_SOFT);
        waitForScreen(14, 2000);
        assertNull(Alert.pendingAction);
        // Waits so that an unwanted return to screen 16 would show.
        Thread.sleep(200);
        assertEquals("the declined link must not come back by itself", 14, GameCanvas.screenId);

        // The selection stays on the second link, so FIRE offers it again.
        press(FIRE);
        waitForScreen(16, 2000);
        // Accepting ends the MIDlet and sends the platform request, which the listener records.
        press(LEFT_SOFT);
        waitUntil("the MIDlet ends", () -> GloftDOND.instance == null, 5000);
        waitUntil("a platform request", () -> !messages.isEmpty(), 5000);
        assertEquals("MIDlet requests that the device handle the following URL: http://example.com/two",
                messages.get(0));
    }
}
