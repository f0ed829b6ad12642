/*
 * Steps through the main menu's items with real key presses: highlight movement and wrap, the
 * music toggle and its immediate save, the high-score table, help and about text, level select,
 * and the track each screen plays. Each test begins with Phone.toMenu, since the screen and the
 * fields carry over between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuListsSixItemsAndTheHighlightMoves() {
        Phone.toMenu();
        assertEquals(6, MenuCanvas.itemCount);
        // Entries are the text ids the items show, the same ids that choose matches.
        assertArrayEquals(new int[] {38, 40, 41, 45, 42, 43}, java.util.Arrays.copyOf(MenuCanvas.menuItems, 6));
        Phone.press(Phone.DOWN);
        // Keypad 8 moves down like DOWN.
        Phone.press('8');
        assertEquals(2, MenuCanvas.itemIndex);
        Phone.press('2');
        Phone.press(Phone.UP);
        // 2 moves up like UP, so the highlight goes 2, 1, 0, and the second UP wraps from item 0
        // to item 5.
        Phone.press(Phone.UP);
        assertEquals(5, MenuCanvas.itemIndex);
    }

    @Test
    public void optionsToggleTheMusicAndSaveItAtOnce() {
        Phone.toMenu();
        Phone.choose(40);
        Phone.waitFor(6);
        boolean music = ViceGame.musicOn;
        Phone.press(Phone.KEY5);
        assertEquals(!music, ViceGame.musicOn);
        // Byte 1 of the save record is 1 when music is on; the toggle itself writes it, before
        // options is left.
        assertEquals(music ? 0 : 1, Phone.saved()[1]);
        // muted takes the setting from before the toggle, so switching music off mutes.
        assertEquals(music, MenuCanvas.muted);
        Phone.press(Phone.RIGHT);
        assertEquals(44, MenuCanvas.menuItems[MenuCanvas.itemIndex]);
        Phone.press(Phone.KEY5);
        Phone.waitFor(5);
    }

    @Test
    public void highScoresShowTheSavedTable() {
        Phone.toMenu();
        Phone.choose(41);
        Phone.waitFor(10);
        assertEquals(50000, ViceGame.highScores[0][6]);
        assertEquals(5000, ViceGame.highScores[9][6]);
        assertEquals('7', ViceGame.highScores[9][3]);
        Phone.press(Phone.DOWN);
        assertEquals("all ten rows fit: no scrolling", 0, ViceGame.scoreScroll);
        Phone.press(Phone.KEY5);
        Phone.waitFor(5);
    }

    @Test
    public void helpLaysOutTheControlsAndScrolls() {
        Phone.toMenu();
        MenuCanvas game = miamivice.gameScreen;
        Phone.choose(42);
        Phone.waitFor(14);
        String[] s = MenuCanvas.strings;
        assertTrue(((String) Phone.field("text")).contains(s[47] + " :\n<ar>2, " + s[58]));
        // The text is taller than its box, which is why holding DOWN for a second can scroll it.
        assertTrue(game.textHeight > game.boxHeight);
        game.keyPressed(Phone.DOWN);
        Phone.sleep(1000);
        game.keyReleased(Phone.DOWN);
        assertTrue((Integer) Phone.field("scrollOffset") > 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(5);
    }

    @Test
    public void aboutShowsTheCreditsWithTheVersion() {
        Phone.toMenu();
        Phone.choose(45);
        Phone.waitFor(17);
        assertTrue(((String) Phone.field("text")).contains(MenuCanvas.strings[103] + ": 1.1.4"));
        Phone.press(Phone.KEY5);
        Phone.waitFor(5);
    }

    @Test
    public void levelSelectListsTheUnlockedLevelsAndStartsTheChosenOne() {
        Phone.toMenu();
        ViceGame.unlockedLevel = 2;
        Phone.choose(38);
        Phone.waitFor(18);
        // Three level rows, each showing text 24, come before the back item 44.
        assertArrayEquals(new int[] {24, 24, 24, 44}, java.util.Arrays.copyOf(MenuCanvas.menuItems, MenuCanvas.itemCount));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY5);
        Phone.waitFor(20);
        assertEquals(2, ViceGame.currentTrack);
        // The unlock goes back to 0 so that in later tests Play leads to level 1's story.
        ViceGame.unlockedLevel = 0;
    }

    @Test
    public void musicFollowsTheScreensAndStaysSilentWhenOff() {
        Phone.toMenu();
        // The checks need music on, so a save with music off is switched on first.
        if (!ViceGame.musicOn) {
            Phone.choose(40);
            Phone.waitFor(6);
            Phone.press(Phone.KEY5);
            Phone.toMenu();
        }
        // The sleeps give the loop time to start or stop the player before playingTrack is read.
        Phone.sleep(300);
        assertEquals("music_loop8.mid", MenuCanvas.trackNames[MenuCanvas.playingTrack]);
        assertTrue(MenuCanvas.playingLoop);
        Phone.choose(38);
        Phone.waitFor(20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(22);
        Phone.sleep(300);
        assertEquals(0, MenuCanvas.playingTrack);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(24);
        Phone.sleep(300);
        assertEquals("stopped on pause", -1, MenuCanvas.playingTrack);
        Phone.choose(40);
        Phone.waitFor(6);
        Phone.press(Phone.KEY5);
        assertFalse(ViceGame.musicOn);
        // RIGHT and then 5 leave options for the pause screen; the 5 there resumes play, which now
        // starts no track.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitFor(24);
        Phone.press(Phone.KEY5);
        Phone.waitFor(22);
        Phone.sleep(300);
        assertEquals("no track while Music is off", -1, MenuCanvas.playingTrack);
        assertTrue(MenuCanvas.muted);
    }

    @Test
    public void cheatSequenceDoesNothingOutsideItsDateWindow() {
        MenuCanvas game = Phone.toMenu();
        for (int key : new int[] {'*', '*', '6', '4', '2', '6', '3', '*', '*'}) {
            game.keyPressed(key);
            game.keyReleased(key);
        }
        assertFalse(MenuCanvas.cheatEnabled);
    }
}
