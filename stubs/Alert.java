import javax.microedition.lcdui.Graphics;

/** Stand-in for the promotion (ad) module: see README. */
public final class Alert {
    public static int result;
    public static String pendingAction;
    public static boolean exitOnClose;
    public static boolean update(int action) { return true; }
    public static void paint(Graphics g) { }
}
