/*
 * Checks the game's pictures and fonts against the sizes its screens lay them out at. Each picture
 * 1 to 92 must load and match the width and height of its SIZES row, each story picture must fit
 * the story panel, and the title picture must leave room for the title screen's text. Both tests
 * run while holdLoop keeps the game loop waiting, so only the test thread uses the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArtTest {
    // {width, height, picture indexes...}: the sizes the screens lay the pictures out at
    private static final int[][] SIZES = {
        {180, 156, 9, 25, 42, 45, 46, 54, 55, 66, 67, 80, 81, 84, 85, 86, 87},
        {21, 21, 8}, {176, 96, 5}, {30, 48, 34, 35, 36, 37, 38, 39, 40, 41}, {30, 30, 83}, {30, 60, 88, 89},
        {18, 39, 30, 31, 32, 33, 50, 51, 52, 53, 58, 59, 60, 61, 62, 63, 64, 65, 69, 70, 71, 72, 73, 74, 75, 76},
        {21, 30, 16, 17, 18, 19, 20, 21, 22, 23}, {78, 48, 24, 77}, {105, 69, 47, 48},
    };

    @BeforeClass
    public static void holdTheGame() {
        Phone.english();
        Phone.holdLoop();
    }

    @Test
    public void everyPictureLoadsAtItsSize() {
        Image[] images = new Image[93];
        for (int i = 1; i < 93; i++) {
            images[i] = ViceGame.loadImage(i);
            assertNotNull(ViceGame.resourceFiles[i], images[i]);
        }
        for (int[] size : SIZES) {
            for (int k = 2; k < size.length; k++) {
                assertEquals(ViceGame.resourceFiles[size[k]], size[0], images[size[k]].getWidth());
                assertEquals(ViceGame.resourceFiles[size[k]], size[1], images[size[k]].getHeight());
            }
        }
        for (int page = 1; page < ViceGame.storyPages.length; page++) {
            // Each page's entry 0 is its picture count, and picture p's image index is entry p * 2
            // + 2.
            for (int p = 0; p < ViceGame.storyPages[page][0]; p++) {
                Image story = images[ViceGame.storyPages[page][p * 2 + 2]];
                assertTrue(story.getWidth() <= MenuCanvas.panelWidth && story.getHeight() <= 90);
            }
        }
        int titleRows = ViceGame.smallFont.getHeight() * 6;
        // Image 5 is 176 by 96, so with the 11-pixel font the sum is 96 + 66 + 11 = 173, within
        // 180.
        assertTrue(images[5].getHeight() + titleRows + ViceGame.smallFont.getHeight() <= 180);
    }

    @Test
    public void fontsMeasureAndLayOutText() {
        assertEquals(24, ViceGame.smallFont.getStringWidth("Play"));
        assertEquals(11, ViceGame.smallFont.getHeight());
        assertEquals(5, ViceGame.digitFont.getStringWidth(" "));
        assertEquals(21, ViceGame.digitFont.getStringWidth("x10"));
        assertEquals(24, ViceGame.timerFont.getStringWidth("0:00"));
        MenuCanvas game = miamivice.gameScreen;
        game.showText("aaaa bbbb cccc dddd", ViceGame.smallFont, 70, 100);
        // textHeight is the line count times the 11-pixel height: the four words wrap into two
        // lines at a width of 70 and into four at 50.
        assertEquals(2 * 11, game.textHeight);
        game.showText("aaaa bbbb cccc dddd", ViceGame.smallFont, 50, 100);
        assertEquals(4 * 11, game.textHeight);
        game.showText(" aaaa", ViceGame.smallFont, 50, 100);
        assertEquals("a text may begin with a space", 11, game.textHeight);
    }
}
