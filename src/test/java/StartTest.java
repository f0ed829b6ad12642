/*
 * Starts the MIDlet on its language screen, where the soft key's label follows the highlighted
 * language: index 1 reads " Choisir" and index 2 reads " Seleziona". The right soft key there ends
 * the loop and sets screen -9.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysMoveTheLanguageChoiceAndExitEndsTheLoop() {
        MenuCanvas game = Phone.start();
        assertTrue(game instanceof ViceGame);
        assertEquals(0, MenuCanvas.itemIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, MenuCanvas.itemIndex);
        assertEquals(" Seleziona", MenuCanvas.softKeys[0].getLabel());
        Phone.press(Phone.UP);
        assertEquals(" Choisir", MenuCanvas.softKeys[0].getLabel());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.sleep(500);
        assertFalse(game.running);
        assertEquals(-9, MenuCanvas.currentScreen);
    }
}
