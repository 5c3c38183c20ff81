/** Stand-in for the promotion (ad) module's entry point: see README. */
public final class MessageBox {

    /** True when the JAD sets a promotion link, so the main menu offers the promotion row. */
    public static boolean isOffered() {
        return link(1) != null;
    }

    /** Link i (from 1) of the JAD property Promotion-URL-i, or null when not set. */
    static String link(int i) {
        return GloftDOND.instance.getAppProperty("Promotion-URL-" + i);
    }

    /** Starts the promotion; loadingText shows until the links are read. n is not used here. */
    public static void showMessage(String loadingText, int n) {
        Alert.loadingText = loadingText;
        Alert.links = null;
        Alert.selected = 0;
        Alert.result = 0;
        Alert.pendingAction = null;
    }
}
