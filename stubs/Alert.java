import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the promotion (ad) module: see README. It lists the links that the JAD
 * properties Promotion-URL-1, -2, ... set, one per row, and offers the chosen one to open.
 */
public final class Alert {
    public static int result;
    public static String pendingAction;
    /** Never set here: the game asks before it leaves through a link (screen 16). */
    public static boolean exitOnClose;

    static String loadingText;
    /** Null until the first frame after MessageBox.showMessage has read them. */
    static String[] links;
    static int selected;

    /** Takes one action of mapSoftKeyToAction; true when the player leaves. */
    public static boolean update(int action) {
        if (links == null) {
            return false;
        }
        // With no link set there is nothing to offer, so the player goes straight back
        if (links.length == 0 || action == 26) {
            return true;
        }
        if ((action == 21 || action == 23) && selected > 0) {
            selected--;
        }
        if ((action == 32 || action == 24) && selected < links.length - 1) {
            selected++;
        }
        if (action == 25) {
            result = selected + 1;
            pendingAction = links[selected];
        }
        return false;
    }

    public static void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffffff);
        if (links == null) {
            // Starting: the loading text shows while the links are read
            if (loadingText != null) {
                g.drawString(loadingText, 64, 58, Graphics.TOP | Graphics.HCENTER);
            }
            links = readLinks();
            return;
        }
        int h = Font.getDefaultFont().getHeight();
        int first = Math.max(0, selected - 128 / h + 1);
        for (int i = first; i < links.length; i++) {
            g.setColor(0xffffff);
            if (i == selected) {
                g.fillRect(0, (i - first) * h, 128, h);
                g.setColor(0x000000);
            }
            g.drawString(links[i], 2, (i - first) * h, Graphics.TOP | Graphics.LEFT);
        }
    }

    static String[] readLinks() {
        int n = 0;
        while (MessageBox.link(n + 1) != null) {
            n++;
        }
        String[] read = new String[n];
        for (int i = 0; i < n; i++) {
            read[i] = MessageBox.link(i + 1);
        }
        return read;
    }
}
