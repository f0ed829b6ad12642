import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet in headless MicroEmulator (memory RMS) in this JVM and presses its keys. */
public abstract class Phone {
    /**
     * KEY5 is the code of the character 5; the negative codes are the arrows, fire and soft keys
     * the tests press.
     */
    public static final int KEY5 = 53;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet once per test JVM and waits for its first screen. */
    public static MenuCanvas start() {
        if (miamivice.gameScreen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "miamivice"});
            // The first screen is -2, the language choice.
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

    /** Goes to the main menu: skips the intro, or jumps there from any other screen. */
    public static MenuCanvas toMenu() {
        MenuCanvas game = english();
        // Done only when the menu is showing and no other screen switch is queued.
        while (MenuCanvas.currentScreen != 5 || MenuCanvas.pendingScreen != -1) {
            // The intro screens are left with the left soft key and not by jumping.
            if (MenuCanvas.currentScreen >= 1 && MenuCanvas.currentScreen <= 4) {
                press(LEFT_SOFT);
            } else {
                MenuCanvas.changeScreen(5, true);
                sleep(300);
            }
        }
        return game;
    }

    /** Moves the highlight down to the menu item showing text {@code id} and selects it with 5. */
    public static void choose(int id) {
        for (int i = 0; MenuCanvas.menuItems[MenuCanvas.itemIndex] != id; i++) {
            // After more presses than there are items the highlight has come round again, so the
            // id is not listed.
            if (i > MenuCanvas.itemCount) {
                throw new AssertionError("no item " + id);
            }
            press(DOWN);
        }
        press(KEY5);
    }

    /** The saved bytes: record 1 of record store "r". */
    public static byte[] saved() {
        try {
            // Opened without creating it, so a missing store fails the test.
            RecordStore store = RecordStore.openRecordStore("r", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of MenuCanvas, such as the laid-out text. */
    public static Object field(String name) {
        try {
            java.lang.reflect.Field f = MenuCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(miamivice.gameScreen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Hides the canvas, as a call does, and waits until the game loop waits: the test then has the game alone. */
    public static void holdLoop() {
        miamivice.gameScreen.hideNotify();
        // Waits at most 5 s for the loop to pause.
        for (long end = System.currentTimeMillis() + 5000; !miamivice.gameScreen.paused; sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not wait");
            }
        }
    }

    /** Holds a key for about three frames, as a player does. */
    public static void press(int keyCode) {
        miamivice.gameScreen.keyPressed(keyCode);
        // 300 ms held and 250 ms after the release, so the game sees both press and release.
        sleep(300);
        miamivice.gameScreen.keyReleased(keyCode);
        sleep(250);
    }

    public static void waitFor(int screen) {
        // Waits at most 20 s for the screen, with no switch still queued.
        for (long end = System.currentTimeMillis() + 20000; MenuCanvas.currentScreen != screen || MenuCanvas.pendingScreen != -1; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + MenuCanvas.currentScreen + ", expected " + screen);
            }
            sleep(20);
        }
        sleep(150); // the screen's set-up runs after the switch
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
