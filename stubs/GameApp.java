/**
 * Stand-in for the platform module that tells the full version from the locked one (see README).
 * It answers "not the full version": the lock (messages 120 and 121 when the banker calls) stays
 * in force; only tests set fullVersion to true.
 */
public final class GameApp {

    public static boolean fullVersion = false;

    public static void init() {
    }
}
