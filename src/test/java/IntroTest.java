/*
 * Starts on the language screen and picks the second language, whose skip key reads Passer. It
 * then goes through the intro screens with the left soft key and 5 to the main menu, where the
 * exit item, 43, sets screen -9 and stops the loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {
    @Test
    public void introShowsFourPicturesThenTheMenuWhoseExitEndsTheMidlet() {
        MenuCanvas game = Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY5);
        Phone.waitFor(3);
        assertEquals("Passer", MenuCanvas.softKeys[0].getLabel());
        assertNotNull(ViceGame.menuTitleImage);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(4);
        Phone.press(Phone.KEY5);
        Phone.waitFor(1);
        Phone.waitFor(2); // after 3 s
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(5);
        Phone.choose(43);
        Phone.sleep(300);
        assertEquals(-9, MenuCanvas.currentScreen);
        assertFalse(game.running);
    }
}
