/** Stand-in for the promotion (ad) module's entry point: see README. */
public final class MessageBox {
    public static void showMessage(String loadingText, int n) { }
}
