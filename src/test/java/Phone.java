import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet in headless MicroEmulator (memory RMS) in this JVM and presses its keys. */
public abstract class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet once per test JVM and waits for its first screen. */
    public static MenuCanvas start() {
        if (miamivice.gameScreen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "miamivice"});
            waitFor(-2);
        }
        return miamivice.gameScreen;
    }

    /** Starts the MIDlet and, on its first call, chooses English; the game then loads its fonts and save. */
    public static MenuCanvas english() {
        MenuCanvas game = start();
        if (MenuCanvas.currentScreen == -2) {
            press(FIRE);
            waitFor(3);
        }
        return game;
    }

    /** Hides the canvas, as a call does, and waits until the game loop waits: the test then has the game alone. */
    public static void holdLoop() {
        miamivice.gameScreen.hideNotify();
        for (long end = System.currentTimeMillis() + 5000; !miamivice.gameScreen.paused; sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not wait");
            }
        }
    }

    /** Holds a key for about three frames, as a player does. */
    public static void press(int keyCode) {
        miamivice.gameScreen.keyPressed(keyCode);
        sleep(300);
        miamivice.gameScreen.keyReleased(keyCode);
        sleep(250);
    }

    public static void waitFor(int screen) {
        for (long end = System.currentTimeMillis() + 20000; MenuCanvas.currentScreen != screen || MenuCanvas.pendingScreen != -1; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + MenuCanvas.currentScreen + ", expected " + screen);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
