/**
 * Application-wide settings read once the string tables are loaded: init fills them, and the
 * loader copies fullVersion into GameCanvas.
 */
public final class GameApp {

    public static boolean fullVersion = true;

    public static void init() {
    }
}
