import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet starts, paints its boot screen and runs the start-up loader over every resource. */
public class StartTest extends GameHarness {

    private static boolean loaded;

    /** Starts the MIDlet and lets the start-up loader (screen 1) finish, once. */
    static synchronized GameCanvas startAndLoad() throws Exception {
        GameCanvas canvas = startMidlet();
        if (loaded) {
            return canvas;
        }
        waitUntil("the boot screen", () -> GameCanvas.pngTemplate != null, 5000);
        Thread.sleep(500);
        if (GameCanvas.screenId == 0) {
            // the start-up flow has not left the boot screen: enter the loader as it would
            GameCanvas.screenId = 1;
            GameCanvas.needsRepaint = true;
        }
        waitUntil("the start-up loader", () -> GameCanvas.messages != null && field("bootSheet") == null, 10000);
        loaded = true;
        return canvas;
    }

    @Test
    public void bootScreenPaintsAndLoaderLoadsEverything() throws Exception {
        GameCanvas canvas = startAndLoad();
        assertEquals(45, GameCanvas.pngTemplate.length);
        assertEquals(212, GameCanvas.messages.length);
        assertEquals(66, ((String[]) field("aboutPages")).length);
        for (String f : new String[] {"font", "panelFont", "titleFont", "hostSheet", "activeSprite", "totalFont", "amountFont", "boardSheet"}) {
            assertNotNull(f, field(f));
        }
        assertEquals(128, ((Image) field("splashImage")).getWidth());
        assertNotNull(field("tickImage"));

        // the boot screen again, as its first frame: /p, /gl and the picture
        Image img = Image.createImage(128, 128);
        Method intro = GameCanvas.class.getDeclaredMethod("drawIntro", Graphics.class);
        intro.setAccessible(true);
        intro.invoke(canvas, img.getGraphics());
        int[] rgb = new int[128 * 128];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        assertEquals(0x30486C, rgb[0] & 0xFFFFFF);
        assertEquals(0x30486C, rgb[128 * 128 - 1] & 0xFFFFFF);
    }
}
