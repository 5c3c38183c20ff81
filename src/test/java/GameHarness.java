import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM under MicroEmulator's headless host (once for all tests) and
 * drives its GameCanvas with the phone's key codes, as a player does.
 */
public abstract class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static synchronized GameCanvas startMidlet() throws Exception {
        if (GloftDOND.mainScreen == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/test/resources/promotion.jad", "GloftDOND"});
        }
        waitUntil("the MIDlet shows its screen", () -> GloftDOND.mainScreen != null, 10000);
        return GloftDOND.mainScreen;
    }

    /**
     * Presses a key once the input delay has run out and waits until a frame has taken it. Keys are
     * delivered on the display's event thread, as the host does: a key set from this thread during
     * a paint would be cleared at the paint's end unseen.
     */
    protected static void press(int code) throws Exception {
        boolean[] taken = new boolean[1];
        while (!taken[0]) {
            waitUntil("input accepted", () -> intField("delayTicks") <= 0, 5000);
            boolean[] ran = new boolean[1];
            Display.getDisplay(GloftDOND.instance).callSerially(() -> {
                GloftDOND.mainScreen.keyPressed(code);
                taken[0] = GameCanvas.lastKey != -1 || GameCanvas.pendingSoftKeyAction != -1;
                ran[0] = true;
            });
            waitUntil("key " + code + " sent", () -> ran[0], 5000);
        }
        waitUntil("key " + code + " handled", () -> GameCanvas.lastKey == -1 && GameCanvas.pendingSoftKeyAction == -1, 5000);
        Thread.sleep(30);
    }

    protected static void waitForScreen(int id, long millis) throws Exception {
        waitUntil("screen " + id, () -> GameCanvas.screenId == id, millis);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitUntil(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Reads a field of the running GameCanvas (static or not) by name. */
    protected static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GloftDOND.mainScreen);
    }

    protected static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    protected static void setField(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GloftDOND.mainScreen, value);
    }
}
