import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class miamivice extends MIDlet {
    public static MenuCanvas gameScreen;
    public static Display display;

    public miamivice() {
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        // If the game hasn't been created yet, create it.
        // If it already exists (Resume), do NOT restart the game.
        if (gameScreen == null) {
            gameScreen = new ViceGame(this);

            // Only start the game on the first launch
            display.setCurrent(gameScreen);
            gameScreen.startGame();
        } else {
            // On Resume: Just ensure the game screen is visible
            display.setCurrent(gameScreen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
