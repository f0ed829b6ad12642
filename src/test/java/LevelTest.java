/*
 * Drives level 1 through the canvas's own key handling: story pages, the start messages, aiming
 * and firing, stage clear, the pause menu, hiding the canvas and running out of time. story
 * reaches level 1's story from the main menu, play skips that story, and begin waits until
 * timers[2] reaches 0. The fields read here are static and shared by every test in this JVM.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class LevelTest {
    /** Play from the main menu with nothing unlocked: level 1's story. */
    private static MenuCanvas story() {
        MenuCanvas game = Phone.toMenu();
        // With nothing unlocked, Play goes straight to level 1's story instead of to the level
        // list that MenuTest reaches.
        ViceGame.unlockedLevel = 0;
        Phone.choose(38);
        Phone.waitFor(20);
        return game;
    }

    /** Level 1's story skipped; waits for the play to begin. */
    private static MenuCanvas play() {
        MenuCanvas game = story();
        Phone.press(Phone.RIGHT_SOFT);
        begin();
        return game;
    }

    /** Waits for play to begin: the start messages wait for a key. */
    private static void begin() {
        Phone.waitFor(22);
        // 5 is pressed only once timers[2] is 11 or less; the loop after it then gives timers[2]
        // 200 sleeps of 50 ms, about 10 s, to reach 0.
        while (ViceGame.timers[2] > 11) {
            Phone.sleep(50);
        }
        Phone.press(Phone.KEY5);
        for (int i = 0; ViceGame.timers[2] > 0; i++) {
            assertTrue("screen " + MenuCanvas.currentScreen, i < 200);
            Phone.sleep(50);
        }
    }

    /** Puts the crosshair on a live enemy and presses 5 until one is hit. */
    private static void shootAnEnemy() {
        // hits holds hitCount from before the attempt; the loop stops at the first change and
        // fails after 100 tries.
        for (int hits = ViceGame.hitCount, i = 0; ViceGame.hitCount == hits; i++) {
            assertTrue("no hit", i < 100);
            // enemyUsed[0] heads the used list and is -1 when that list is empty; a head with no
            // health left is passed over until an update frees it.
            int e = ViceGame.enemyUsed[0];
            if (e != -1 && ViceGame.enemyHealth[e] > 0) {
                ViceGame.cursorX = ViceGame.enemyX[e];
                ViceGame.cursorY = ViceGame.enemyY[e];
                miamivice.gameScreen.keyPressed(Phone.KEY5);
                Phone.sleep(120);
                miamivice.gameScreen.keyReleased(Phone.KEY5);
            }
            Phone.sleep(100);
        }
    }

    @Test
    public void playWithNothingUnlockedTellsLevelOnesStoryPageByPage() {
        story();
        assertEquals(0, ViceGame.currentTrack);
        Phone.press(Phone.KEY5);
        assertTrue("5 first completes the page", ViceGame.charIndex >= ViceGame.charLimit);
        Phone.press(Phone.KEY5);
        assertEquals(1, ViceGame.pageIndex);
        Phone.press(Phone.KEY5);
        Phone.press(Phone.KEY5);
        Phone.waitFor(21);
        assertTrue(ViceGame.loadStep < 10);
        Phone.waitFor(22);
        assertNotNull(ViceGame.spriteSheet);
        assertEquals(28, ViceGame.enemiesLeft);
        assertEquals(3, ViceGame.playerLives[0]);
    }

    @Test
    public void crosshairMovesWithinItsBoundsAndFiveShoots() {
        MenuCanvas game = play();
        int x = ViceGame.cursorX;
        game.keyPressed(Phone.RIGHT);
        Phone.sleep(500);
        game.keyReleased(Phone.RIGHT);
        // Positions are kept shifted left by 16 bits, so 10 << 16 is ten whole units.
        assertTrue(ViceGame.cursorX > x + (10 << 16));
        game.keyPressed('4');
        Phone.sleep(3000);
        game.keyReleased('4');
        assertEquals(ViceGame.cursorBounds[0], ViceGame.cursorX);
        int time = ViceGame.timeLeft;
        Phone.press(Phone.KEY5);
        assertEquals(1, ViceGame.shotCount);
        assertTrue(ViceGame.timeLeft < time);
        shootAnEnemy();
        assertEquals(5000, ViceGame.killScore);
    }

    @Test
    public void killingTheLastEnemyClearsTheStageAndUnlocksTheNext() {
        play();
        // With one enemy left, the next kill clears the stage, and screen 27 shows the bonuses.
        ViceGame.enemiesLeft = 1;
        shootAnEnemy();
        Phone.waitFor(27);
        assertTrue(ViceGame.timeBonus > 0 && ViceGame.lifeBonus > 0 && ViceGame.accuracyBonus > 0);
        assertEquals(ViceGame.killScore + ViceGame.lifeBonus + ViceGame.timeBonus + ViceGame.accuracyBonus, ViceGame.score);
        Phone.press(Phone.KEY5);
        Phone.waitFor(28);
        Phone.press(Phone.KEY5);
        Phone.waitFor(20);
        assertEquals(1, ViceGame.unlockedLevel);
        assertEquals(1, Phone.saved()[0]);
        assertEquals("level 2 is next", 4, ViceGame.levelType);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndQuits() {
        play();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(24);
        assertEquals(5, MenuCanvas.itemCount);
        Phone.press(Phone.KEY5);
        Phone.waitFor(22);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(24);
        Phone.choose(40);
        Phone.waitFor(6);
        // RIGHT moves to the options screen's back item, 44 in MenuTest, and 5 then returns to the
        // pause screen, 24, rather than to the main menu.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.KEY5);
        Phone.waitFor(24);
        Phone.choose(35);
        Phone.waitFor(5);
    }

    @Test
    public void hidingTheCanvasWaitsThenOpensThePauseScreen() {
        MenuCanvas game = play();
        // Within 400 ms the loop sees the hide, sets paused and waits, so timeLeft stays unchanged
        // over the next 400 ms.
        game.hideNotify();
        Phone.sleep(400);
        assertTrue(game.paused);
        int time = ViceGame.timeLeft;
        Phone.sleep(400);
        assertEquals("the loop waits", time, ViceGame.timeLeft);
        game.showNotify();
        // Shown again during play, the game opens screen 24; shown again from the main menu below,
        // it opens screen 23, which the right soft key leaves for screen 5.
        Phone.waitFor(24);
        Phone.toMenu();
        game.hideNotify();
        Phone.sleep(400);
        game.showNotify();
        Phone.waitFor(23);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5);
        // shown again while the loop still stops the music, before it waits
        MenuCanvas.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (player, method, args) -> {
                    if (method.getName().equals("getState")) {
                        game.showNotify();
                    }
                    return 0;
                });
        game.hideNotify();
        Phone.waitFor(23);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5);
    }

    @Test
    public void runningOutOfTimeEndsInGameOverThenRetryOrAHighScore() {
        play();
        ViceGame.timeLeft = 1;
        Phone.waitFor(25);
        Phone.press(Phone.KEY5);
        Phone.press(Phone.KEY5);
        Phone.waitFor(26);
        assertEquals(3, ViceGame.retries);
        Phone.press(Phone.KEY5);
        Phone.waitFor(21);
        assertEquals(2, ViceGame.retries);
        begin();
        // 60000 beats the table's top score of 50000, so this game over leads through screen 26 to
        // the high-score table, screen 10, with the new score in row 0.
        ViceGame.score = 60000;
        ViceGame.timeLeft = 1;
        Phone.waitFor(25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(26);
        Phone.press(Phone.RIGHT); // one "< item >" row: left and right move it
        assertEquals(19, MenuCanvas.menuItems[MenuCanvas.itemIndex]);
        Phone.press(Phone.KEY5);
        Phone.waitFor(10);
        assertEquals(60000, ViceGame.highScores[0][6]);
        assertEquals('1', ViceGame.highScores[0][3]);
        assertEquals(50000, ViceGame.highScores[1][6]);
        // Byte 10 is the low byte of row 0's score, which follows 5 settings bytes and 5 name
        // bytes.
        assertEquals((byte) 60000, Phone.saved()[10]);
    }
}
