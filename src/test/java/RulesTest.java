/*
 * Calls game methods directly while holdLoop keeps the game loop waiting, so only the test thread
 * touches the static state. The calls cover loading, the enemy and shot pools, scoring, drawing,
 * saving, story paging and menu layout. load(level) is the shared set-up. Drawing checks paint
 * into a fresh 180 by 180 image through clipOn and read pixels back with rgb.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the real game while its loop waits. */
public class RulesTest {
    private static ViceGame game;

    @BeforeClass
    public static void holdTheGame() {
        game = (ViceGame) Phone.english();
        Phone.holdLoop();
    }

    /** Level {@code level} as loading sets it up, with its first enemy in play. */
    private static void load(int level) {
        game.startLevel(level);
        // loadStageAssets is called until loadStep reaches 10, the same mark that LevelTest waits
        // for while screen 21 shows.
        ViceGame.loadStep = 0;
        while (ViceGame.loadStep < 10) {
            game.loadStageAssets();
        }
        // Clearing gameFlags, timers[2] and gameOverPending puts the round into play at once,
        // without the countdown that LevelTest.begin waits out.
        ViceGame.gameFlags = 0;
        ViceGame.timers[2] = 0;
        ViceGame.gameOverPending = false;
        game.spawnEnemies();
    }

    @Test
    public void aShotHitsInsideAnEnemysBoxAndMissesOutside() {
        load(0);
        int e = ViceGame.enemyUsed[0];
        // Nine units right is one past the box, so this shot misses and the enemy keeps its 1
        // health.
        ViceGame.cursorX = ViceGame.enemyX[e] + (9 << 16); // the box is 8 either side
        ViceGame.cursorY = ViceGame.enemyY[e];
        ViceGame.inputFlags = 4;
        game.updateEnemies();
        assertEquals(1, ViceGame.enemyHealth[e]);
        assertEquals(0, ViceGame.hitCount);
        // Exactly 8 right and 16 up still hits, so the box's edge counts as inside.
        ViceGame.cursorX = ViceGame.enemyX[e] + (8 << 16);
        ViceGame.cursorY = ViceGame.enemyY[e] - (16 << 16);
        ViceGame.inputFlags = 4;
        game.updateEnemies();
        assertEquals(1, ViceGame.hitCount);
        assertEquals(5000, ViceGame.killScore);
        assertEquals(27, ViceGame.enemiesLeft);
    }

    @Test
    public void enemiesAndShotsMoveBetweenTheFreeAndUsedLists() {
        load(0);
        int e = ViceGame.enemyUsed[0];
        // The used list holds e alone: its next link, at index e + 1, is -1.
        assertEquals(-1, ViceGame.enemyUsed[e + 1]);
        assertTrue(ViceGame.enemyFree[0] != e);
        ViceGame.enemyHealth[e] = 0;
        game.updateEnemies();
        assertEquals(-1, ViceGame.enemyUsed[0]);
        assertEquals(e, ViceGame.enemyFree[0]);
        for (int i = 0; i < 17; i++) {
            // Eight shots get life 1 and nine get life 3; the pool has 16 slots, so the 17th finds
            // none.
            game.spawnShot(0, 0, 0, 0, 0, i < 8 ? 1 : 3);
        }
        assertEquals("the 17th shot finds no room", -1, ViceGame.shotFree[0]);
        assertEquals(16, length(ViceGame.shotUsed));
        game.updateShots();
        // After two updates the eight shots of life 1 are back on the free list, and the other
        // eight remain in use.
        game.updateShots();
        assertEquals("the eight of life 1 are free again", 8, length(ViceGame.shotFree));
    }

    /** The number of slots chained in a pool list: slot 0 holds the first, slot i + 1 the one after i. */
    private static int length(byte[] list) {
        int n = 0;
        // For example, list[0] = 2, list[3] = 0 and list[1] = -1 chain slot 2 and then slot 0, so
        // n is 2.
        for (int s = list[0]; s != -1; s = list[s + 1]) {
            n++;
        }
        return n;
    }

    @Test
    public void stageClearAddsKillLifeTimeAndAccuracyBonuses() {
        // Expected: killScore 10000 doubles to 20000, timeBonus is 100 × 99 × 2 = 19800, lifeBonus
        // is 13332 and accuracyBonus is 45000 for 3 hits in 4 shots. Score is therefore 1000 +
        // 20000 + 19800 + 13332 + 45000 = 99132.
        load(1);
        ViceGame.score = 1000;
        ViceGame.killScore = 10000;
        ViceGame.timeLeft = 100;
        ViceGame.playerLives[0] = 2;
        ViceGame.hitCount = 3;
        ViceGame.shotCount = 4;
        ViceGame.timers[2] = 1;
        game.updateGame();
        assertEquals(20000, ViceGame.killScore);
        assertEquals(100 * 99 * 2, ViceGame.timeBonus);
        assertEquals(6666 * 2, ViceGame.lifeBonus);
        assertEquals(22500 * 2, ViceGame.accuracyBonus);
        assertEquals(1000 + 20000 + 19800 + 13332 + 45000, ViceGame.score);
        assertEquals(27, MenuCanvas.pendingScreen);
    }

    @Test
    public void sparksDrawInTheirColour() {
        load(0);
        Image image = Image.createImage(180, 180);
        ClipGraphics gfx = clipOn(image);
        game.spawnSpark(40 << 16, 40 << 16, 1, 0, 3);
        game.drawSparks(gfx);
        assertEquals("a shot's spark of life 3", 0xCFFF7A, rgb(image, 60, 84));
    }

    @Test
    public void aTimerTickClearsTheHudStripAndRedrawsTheBarAndLives() {
        load(0);
        ViceGame.spriteSheet = ViceGame.loadImage(7);
        ViceGame.spriteData = MenuCanvas.loadPackedResource("acommon.dat");
        Image image = Image.createImage(180, 180);
        ClipGraphics gfx = clipOn(image);
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 180, 24); // a menu title drawn over the strip
        // Clearing fullRepaint, wasNavigated and needsRedraw leaves the tick flag 0x20 as the only
        // reason for drawHud to draw.
        MenuCanvas.fullRepaint = false;
        MenuCanvas.wasNavigated = false;
        game.needsRedraw = false;
        ViceGame.gameFlags = 0x20;
        game.drawHud(gfx);
        assertEquals("the strip is cleared", 0, rgb(image, 0, 0));
        // The enemy marker's x is 6 plus byte 116 of the packed data, read unsigned through &
        // 0xff.
        assertEquals("an enemy left in the bar", 0xFF0000, rgb(image, 6 + (ViceGame.spriteData[116] & 0xff), 10));
        assertTrue("a life", rgb(image, 147, 6) != 0);
    }

    /** A clip over the whole of a 180 by 180 image. */
    private static ClipGraphics clipOn(Image image) {
        ClipGraphics gfx = new ClipGraphics();
        gfx.begin(image.getGraphics(), 0, 0, 180, 180);
        gfx.setClipRect(0, 0, 180, 180);
        return gfx;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void runningOutOfTimeOrOfLivesEndsTheRound() {
        load(0);
        ViceGame.timeLeft = 1;
        game.updateGame();
        // Running out of time sets timers[2] to 32 and raises flag 0x1000; 32 more updates count
        // down to gameOverPending and screen 25.
        assertEquals(32, ViceGame.timers[2]);
        assertTrue((ViceGame.gameFlags & 0x1000) != 0);
        for (int i = 0; i < 32; i++) {
            game.updateGame();
        }
        assertTrue(ViceGame.gameOverPending);
        assertEquals(25, MenuCanvas.pendingScreen);

        load(0);
        ViceGame.playerLives[0] = 1;
        // inputFlags 2 costs a life. The first hit takes the last life without raising 0x1000, and
        // only the next hit starts the 32-tick end.
        ViceGame.inputFlags = 2;
        game.updateGame();
        assertEquals("a hit costs a life", 0, ViceGame.playerLives[0]);
        assertEquals(0, ViceGame.gameFlags & 0x1000);
        ViceGame.inputFlags = 2;
        game.updateGame();
        assertEquals(32, ViceGame.timers[2]);
        assertTrue((ViceGame.gameFlags & 0x1000) != 0);
    }

    @Test
    public void advanceLevelUnlocksAndSavesThenEndsAfterTheLastLevel() {
        ViceGame.cleared = false;
        ViceGame.bossDefeated = false;
        game.startLevel(0);
        ViceGame.unlockedLevel = 0;
        // Passing level 0 raises unlockedLevel to 1, saves it as byte 0 and sends the game to
        // screen 20, the next level's story.
        game.advanceLevel();
        assertEquals(1, ViceGame.unlockedLevel);
        assertEquals(1, Phone.saved()[0]);
        assertEquals(20, MenuCanvas.pendingScreen);
        game.startLevel(0);
        game.advanceLevel();
        assertEquals("an unlocked level stays", 1, ViceGame.unlockedLevel);
        // Passing level 6 sets bossDefeated, saves it as byte 3 and goes to screen 29 instead.
        game.startLevel(6);
        game.advanceLevel();
        assertTrue(ViceGame.bossDefeated);
        assertEquals(1, Phone.saved()[3]);
        assertEquals(29, MenuCanvas.pendingScreen);
        ViceGame.cleared = true;
        game.startLevel(6);
        game.advanceLevel();
        assertEquals("the bonus level once cleared", 7, ViceGame.levelType);
        assertEquals(20, MenuCanvas.pendingScreen);
    }

    @Test
    public void advanceTextCompletesThePageThenTurnsIt() {
        ViceGame.mapImages[0] = ViceGame.loadImage(12);
        ViceGame.mapImages[1] = ViceGame.loadImage(13);
        ViceGame.pageIndex = 0;
        game.layoutPage(1);
        assertTrue(ViceGame.charLimit > 0);
        assertEquals(MenuCanvas.strings[1].length(), ViceGame.charLimit + ViceGame.lineCount - 1);
        // advanceText returns true while the story goes on. This call completes page 0, the next
        // turns to page 1 with charIndex back at 0, the third completes that page, and the fourth
        // returns false.
        assertTrue(game.advanceText(1));
        assertEquals(ViceGame.charLimit, ViceGame.charIndex);
        assertTrue(game.advanceText(1));
        assertEquals(1, ViceGame.pageIndex);
        assertEquals(0, ViceGame.charIndex);
        assertTrue(game.advanceText(1));
        assertFalse("level 1 has two pages", game.advanceText(1));
        assertEquals(1, ViceGame.pageIndex);
    }

    @Test
    public void angleOfFindsEachQuadrant() {
        // A full turn is 128 units, 32 per quarter, starting along +x and turning towards +y.
        // Between the axes, (20, 10) expects 8 and (10, 20) expects 24, values in step with the
        // 1:2 ratio rather than the true angle's 9.4 units or so.
        int[][] cases = {{10, 0, 0}, {10, 10, 16}, {0, 10, 32}, {-10, 10, 48}, {-10, 0, 64}, {-10, -10, 80},
            {0, -10, 96}, {10, -10, 112}, {20, 10, 8}, {10, 20, 24}};
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], game.angleOf(c[0], c[1]));
        }
    }

    @Test
    public void saveWritesTheLayoutThatTheNextStartReads() {
        ViceGame.unlockedLevel = 3;
        ViceGame.musicOn = false;
        ViceGame.sfxOn = true;
        ViceGame.bossDefeated = true;
        ViceGame.cleared = false;
        ViceGame.highScores[0] = new int[] {0, '_', '_', '9', '_', '_', 123456};
        ViceGame.saveData();
        byte[] data = Phone.saved();
        // The bytes checked give the layout. Bytes 0 to 4 hold unlockedLevel, music, sound
        // effects, boss defeated and cleared. Each score row then has five name bytes and four
        // score bytes, low byte first, so 123456 (0x01E240) is stored as 0x40, 0xE2, 0x01, 0x00.
        assertEquals(194, data.length);
        assertArrayEquals(new byte[] {3, 0, 1, 1, 0, '_', '_', '9', '_', '_', 0x40, (byte) 0xE2, 1, 0},
                java.util.Arrays.copyOf(data, 14));
        ViceGame.unlockedLevel = 0;
        ViceGame.musicOn = true;
        ViceGame.bossDefeated = false;
        ViceGame.highScores[0][6] = 0;
        ViceGame.loadSaveData();
        assertEquals(3, ViceGame.unlockedLevel);
        assertFalse(ViceGame.musicOn);
        assertTrue(ViceGame.bossDefeated);
        assertEquals(123456, ViceGame.highScores[0][6]);
        assertEquals('9', ViceGame.highScores[0][3]);
    }

    @Test
    public void recordScoreInsertsInOrderAndDropsTheLast() {
        for (int i = 0; i < 10; i++) {
            ViceGame.highScores[i] = new int[] {0, '_', '_', '0' + i, '_', '_', 50000 - i * 5000};
        }
        // 27000 falls between 30000 and 25000, so it takes row 5, the rows under it move down one
        // and 5000 drops out; the name is stored upper-case.
        ViceGame.recordScore(27000, "__x__");
        assertEquals(30000, ViceGame.highScores[4][6]);
        assertEquals(27000, ViceGame.highScores[5][6]);
        assertEquals('X', ViceGame.highScores[5][3]);
        assertEquals(25000, ViceGame.highScores[6][6]);
        assertEquals(10000, ViceGame.highScores[9][6]);
        // A tie goes below the equal score, here past the last row, so row 9 stays as it was.
        ViceGame.recordScore(10000, "__y__");
        assertEquals("a tie goes below", 10000, ViceGame.highScores[9][6]);
        assertEquals('8', ViceGame.highScores[9][3]);
        // Row 5's score starts at 5 + 5 × 9 + 5 = 55, and bytes 55 and 56, low byte first, give
        // 27000.
        assertEquals(27000, (Phone.saved()[5 + 5 * 9 + 5] & 255) | (Phone.saved()[5 + 5 * 9 + 6] & 255) << 8);
    }

    @Test
    public void menuRowsKeepTheHighlightInViewAndNavigationWraps() {
        int itemH = ViceGame.smallFont.getHeight();
        MenuCanvas.itemCount = 6;
        for (int i = 0; i < 6; i++) {
            MenuCanvas.menuItems[i] = 38;
        }
        MenuCanvas.itemIndex = 5;
        // six rows' room shows five
        assertEquals("the last item on the fifth row", 20 + (itemH * 6 - itemH * 5) / 2 + itemH * 4, barY(itemH * 6));
        MenuCanvas.itemIndex = 2;
        // Two rows' room turns the menu into one centred row: 20 + 11 / 2 = 25.
        assertEquals("one \"< item >\" row", 20 + itemH / 2, barY(itemH * 2));

        MenuCanvas.itemIndex = 0;
        MenuCanvas.keysPrev = 4;
        MenuCanvas.keysCur = 0;
        // With bit 4 in keysPrev and keysCur clear, navigateItems(4, 256) moves up; with 256 in
        // keysPrev it moves down, from item 5 wrapping to 0.
        game.navigateItems(4, 256);
        assertEquals("up from the first wraps to the last", 5, MenuCanvas.itemIndex);
        MenuCanvas.keysPrev = 256;
        game.navigateItems(4, 256);
        assertEquals(0, MenuCanvas.itemIndex);
    }

    /** Draws the menu at y 20 in {@code height} pixels; returns the top row of the grey bar that drawRuler paints. */
    private static int barY(int height) {
        Image image = Image.createImage(180, 180);
        ClipGraphics gfx = clipOn(image);
        game.drawMenuItems(gfx, ViceGame.smallFont, 20, height);
        for (int y = 0; y < 180; y++) {
            if (rgb(image, 0, y) == 0x777777) {
                return y;
            }
        }
        return -1;
    }
}
