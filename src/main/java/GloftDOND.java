import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the static instance and mainScreen let other classes reach the running
 * MIDlet and its one screen, and survive pause/resume cycles.
 */
public class GloftDOND extends MIDlet {

    public static GloftDOND instance = null;
    public static GameCanvas mainScreen = null;

    public final void startApp() {
        if (mainScreen == null) {
            instance = this;
            // made here, before the canvas starts its loop thread, so both use one Display
            Display.getDisplay(this);
            mainScreen = new GameCanvas();
            Display.getDisplay(this).setCurrent(mainScreen);
            return;
        }
        // On resume the existing screen is reused, so showNotify is called by hand to restart what
        // hideNotify stopped in pauseApp.
        // Only a screen not shown is set again: MicroEmulator answers setCurrent of the shown
        // screen with a late hideNotify that would pause it again.
        if (Display.getDisplay(this).getCurrent() != mainScreen) {
            Display.getDisplay(this).setCurrent(mainScreen);
        }
        mainScreen.showNotify();
    }

    public final void pauseApp() {
        if (mainScreen != null) {
            mainScreen.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Open the pending platform request, if any, before exiting
        if (Alert.pendingAction != null) {
            try {
                instance.platformRequest(Alert.pendingAction);
            } catch (Exception e) {
            }
        }
        notifyDestroyed();
        // Clearing the statics after notifyDestroyed means a later startApp builds a fresh screen.
        instance = null;
        mainScreen = null;
    }
}
