/*
 * Runs a screen-driven shooting game on a small canvas. Each screen number gets its set-up in
 * enterScreen, its per-frame logic in updateScreen, its drawing in paintScreen, its soft-key
 * actions in handleCommand and its release of images in exitScreen, and each of these first offers
 * the call to the MenuCanvas base class. Nearly all state is static and shared, so a screen reads
 * what earlier screens left behind. A stage runs story screen 20, then the ten-step loader on
 * screen 21, then play screen 22, where updateGame moves cursor, sparks, shots, pellets, bosses
 * and enemies and drawPlayfield paints them in 16.16 fixed-point view coordinates scaled by 1.5
 * below a 24-pixel HUD strip. Images are PNG entries rebuilt around one shared palette chunk, and
 * options plus a ten-row score table persist as one 194-byte record.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields are static and keep their values across screens and stages; per-run values are reset in
 * startLevel, per-stage values in the loader steps of loadStageAssets and in exitScreen for screen
 * 28, and anything not reset there carries over.
 */
public final class ViceGame extends MenuCanvas {
    /**
     * Highest level index opened. It is byte 0 of the saved record, getDifficulty returns it to
     * size the level-select list, and advanceLevel raises and saves it when levels 1 to 6 are
     * reached.
     */
    public static int unlockedLevel;
    /**
     * Set when a pellet hit brings lives to zero and saved at once. It adds level 7 to level
     * select, lets advanceLevel go from level 6 to level 7, and swaps the level-2 corner HUD icon;
     * stored as byte 4 of the record.
     */
    public static boolean cleared;
    /**
     * Set and saved by advanceLevel once play goes past the last level; with lives above zero it
     * shows the lives counter on level 2. Stored as byte 3, whose default in loadSaveData is 1.
     */
    public static boolean bossDefeated;
    /**
     * Counter moved by pellets on level 2: kinds 0 and 2 add one up to 10 while it is not zero,
     * kinds 1 and 3 take one, and reaching zero sets cleared. startLevel puts it back to 10.
     */
    public static int lives;
    /**
     * Persisted as record byte 1; toggled on the options screen and checked before each playTrack
     * call.
     */
    public static boolean musicOn;
    /**
     * Persisted as record byte 2 and toggled by option item 32.
     */
    public static boolean sfxOn;
    /**
     * Ten rows of seven ints: [0] is 1 for a row written by recordScore this session and 0 after
     * loading, [1] to [5] are five character codes and [6] the score. recordScore keeps the rows
     * sorted from highest to lowest.
     */
    public static int[][] highScores = new int[10][7];
    /**
     * General text font built from image 92 (ff.png) and its glyph data ff.dat.
     */
    public static BitmapFont smallFont;
    /**
     * Font for the score table rows and HUD digits, from asf.png and asf.dat.
     */
    public static BitmapFont digitFont;
    /**
     * Font for the HUD timer, from atf.png and atf.dat.
     */
    public static BitmapFont timerFont;
    /**
     * Index of the entry whose bytes are in paletteChunk; -1 forces loadResource to read again.
     */
    public static int loadedResource;
    /**
     * Count of valid bytes in paletteChunk, copied whole into every PNG that loadImage rebuilds.
     */
    public static int loadedSize;
    /**
     * Raw entry read by loadResource and spliced into each rebuilt image; the entry must not be
     * longer than these 780 bytes.
     */
    public static byte[] paletteChunk = new byte[780];
    /**
     * Scratch buffer for one rebuilt PNG at a time; the assembled image of 8 + entrySize +
     * loadedSize bytes has to fit, and one that does not throws inside loadImage, which then
     * returns null.
     */
    public static byte[] pngBuffer = new byte[30000];
    /**
     * Story pictures: [0] and [1] for the two pages of a level intro, [0] alone for the failure
     * and closing stories.
     */
    public static Image[] mapImages = new Image[3];
    public static Image spriteSheet;
    /**
     * Frame table for spriteSheet, 8 bytes per frame as drawSprite reads them; the HUD also reads
     * single bytes from it, such as byte 116, the full width of frame 14.
     */
    public static byte[] spriteData;
    public static Image menuTitleImage;
    public static Image helpImage;
    public static Image creditsImage;
    public static Image aboutImage;
    public static Image backgroundImage;
    public static Image overlayImage;
    /**
     * Default five-character names made in the constructor; loadSaveData writes them into the
     * default record.
     */
    public static String[] defaultNames = new String[10];
    /**
     * Pairs of key bit and label. A negative label v prints as the digit -(v + 1), so bits 1 to
     * 512 print as 0 to 9, and a non-negative one indexes MenuCanvas.strings. Example: {16, -5}
     * prints 4. Bits 131072 and 262144 share label 63.
     */
    public static final int[][] keyNameTable = {{1, -1}, {2, -2}, {4, -3}, {8, -4}, {16, -5}, {32, -6}, {64, -7}, {128, -8},
            {256, -9}, {512, -10}, {1024, 56}, {2048, 57}, {4096, 58}, {8192, 59}, {16384, 60}, {32768, 61},
            {65536, 62}, {131072, 63}, {262144, 63}};
    /**
     * Key bit groups used by the input code, traced through the angle table in updateGame: [0]
     * left, [1] right, [2] up, [3] down, [5] to [8] the diagonals, [4] select and fire, [9] the
     * cheat key on the play screen. Example: 8208 is 16 | 8192, which appendKeyNames prints as the
     * digit 4 followed by strings[59].
     */
    public static final int[] keyMasks = {8208, 16448, 4100, 33024, 32, 2, 8, 128, 512, 1024, 512};
    /**
     * Track files handed to MenuCanvas.initMusic; play uses the level index as track number and
     * the menus and pendingExit handling play track 7.
     */
    public static final String[] musicFiles = {"music_loop1.mid", "music_loop2.mid", "music_loop3.mid", "music_loop4.mid",
            "music_loop5.mid", "music_loop6.mid", "music_loop7.mid", "music_loop8.mid"};
    /**
     * Resource names indexed by loadImage and loadResource. The first letter names the archive,
     * a.w to f.w, and openResource subtracts that letter's first index. The last four entries are
     * .dat names; the fonts and the sprite frame table load those by name.
     */
    public static final String[] resourceFiles = {"amiamivice.pal", "azil.png", "aunl.png", "aupl.png", "avice.png", "atitle.png",
            "atitleb.png", "acommon.png", "aA00.png", "aA10.png", "asf.png", "atf.png", "bsb1a.png", "bsb1b.png",
            "bsb2a.png", "bsb2b.png", "bE100.png", "bE110.png", "bE110d1.png", "bE110d2.png", "bE110d3.png",
            "bE100d1.png", "bE100d2.png", "bE100d3.png", "bH110.png", "bS100.png", "bS101.png", "bS110.png",
            "csb3a.png", "csb3b.png", "cE210.png", "cE211.png", "cE212.png", "cE213.png", "cE220.png", "cE221.png",
            "cE222.png", "cE223.png", "cE224.png", "cE224d1.png", "cE224d2.png", "cE224d3.png", "cS200.png",
            "csb4a.png", "csb4b.png", "cS300.png", "cS301.png", "cH300.png", "cH301.png", "dsb5a.png", "dE410.png",
            "dE410d1.png", "dE410d2.png", "dE410d3.png", "dS400.png", "dS401.png", "dsb6a.png", "dsb6b.png",
            "dE500.png", "dE501.png", "dE502.png", "dE503.png", "dE504.png", "dE504d1.png", "dE504d2.png",
            "dE504d3.png", "dS500.png", "dS501.png", "esb7a.png", "eE610.png", "eE610d1.png", "eE610d2.png",
            "eE610d3.png", "eE611.png", "eE611d1.png", "eE611d2.png", "eE611d3.png", "eH600.png", "eH610.png",
            "eH611.png", "eS600.png", "eS610.png", "esb8a.png", "eE700.png", "eS700.png", "eS710.png", "ebg7.png",
            "eol7.png", "ebomb1.png", "ebomb2.png", "fsbfa.png", "fsbsa.png", "ff.png", "acommon.dat", "asf.dat",
            "atf.dat", "ff.dat"};
    /**
     * Per row, a page count followed by one pair of string index and image index for each page.
     * Row level + 1 is a level's intro, row 9 the failure story of screen 25 and row 10 the
     * closing story of screen 29. Example: row 3 has two pages, strings 5 and 6 with images 28 and
     * 29.
     */
    public static final int[][] storyPages = {{1, -1, -1}, {2, 1, 12, 2, 13}, {2, 3, 14, 4, 15}, {2, 5, 28, 6, 29},
            {2, 7, 43, 8, 44}, {1, 9, 49}, {2, 10, 56, 11, 57}, {1, 12, 68}, {1, 13, 82}, {1, 14, 90}, {1, 15, 91}};
    /**
     * Five-character label stored with a score; screen 9 builds it as __N__ with N the number of
     * the level reached, the same form as the default names.
     */
    public static String playerName;
    /**
     * Set while the pause menu is open and cleared on resume or quit; while set, pendingExit
     * handling does not restart the menu music.
     */
    public static boolean roundOver;
    /**
     * Set on entering the loader so drawScreen paints plain black, and cleared when loading ends
     * or on quitting; while set, the pause menu offers only its resume and quit entries and uses
     * the left and right keys.
     */
    public static boolean gameWon;
    /**
     * Counts completed paints.
     */
    public static int frameCount;
    /**
     * Heights given to the list areas of the main, options, level-select and pause menus; divided
     * by the font height they choose between a scrolling list and a one-item carousel.
     */
    public static int mainMenuHeight;
    public static int optionsMenuHeight;
    public static int levelMenuHeight;
    public static int pauseMenuHeight;
    /**
     * First rank shown on the score screen, kept between 0 and 10 minus the number of visible
     * rows.
     */
    public static int scoreScroll;
    /**
     * Spare text buffer whose capacity is raised once on screen 0.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Wrapped lines of the current story page; wrapText fills at most these ten, so text beyond
     * ten lines is not shown.
     */
    public static StringBuffer[] textLines = new StringBuffer[10];
    /**
     * Read position in the string being wrapped; wrapLine advances it past each line it takes.
     */
    public static int textPos;
    /**
     * Number of lines produced by the last wrapText call.
     */
    public static int lineCount;
    /**
     * Lines that fit in the story text area: half the panel height divided by the font height.
     */
    public static int visibleLines;
    /**
     * Current page within the storyPages row; also selects mapImages[pageIndex].
     */
    public static int pageIndex;
    /**
     * First wrapped line on screen; advanceText moves it on by visibleLines.
     */
    public static int firstLine;
    /**
     * Characters revealed so far across the visible lines; drawStoryText adds one per paint, which
     * gives the typing effect.
     */
    public static int charIndex;
    /**
     * Total characters on the visible lines; typing is finished once charIndex has reached it.
     */
    public static int charLimit;
    /**
     * Left text margin, half the width of "WW", matching the "WW" width taken off the wrap width.
     */
    public static int textMarginX;
    public static int textStartY;
    public static int textAreaH;
    /**
     * Story picture position. imageX starts one panel width to the right of its centred place and
     * drawStoryImage slides it in.
     */
    public static int imageX;
    public static int imageY;
    /**
     * Backdrop chosen by drawScreen: 0 draws the menu background, 1 the stage layers.
     * activateMainItem stores -1 when level 0 starts straight from the main menu, which matches
     * neither case until the story screen sets 0.
     */
    public static int screenMode;
    /**
     * Set by onFrameEnd. updateScreen restarts the menu music while it is set outside loading and
     * pause, and clears it on any screen but 23.
     */
    public static boolean pendingExit;
    /**
     * True until the first paint clears both buffers.
     */
    public static boolean firstFrame;
    /**
     * Set with the move to screen 27 and cleared on entering it; until then updateGame repeats the
     * request each frame.
     */
    public static boolean stageClearPending;
    /**
     * Same scheme as stageClearPending, for the failure story screen 25.
     */
    public static boolean gameOverPending;
    /**
     * Explosion records share one index: byte coordinates in view pixels (offsets from boss 0 on
     * levels 4 and 6), a life counting down from 15 and the first of the three images in its set.
     * Coordinates outside -128 to 127 wrap when cast to byte.
     */
    public static byte[] explosionX = new byte[40];
    public static byte[] explosionY = new byte[40];
    public static byte[] explosionLife = new byte[40];
    public static byte[] explosionFrame = new byte[40];
    /**
     * Explosion frames, three per set, filled by the loader per level; drawEnemies picks set * 3
     * plus an age step.
     */
    public static Image[] explosionImages = new Image[9];
    /**
     * Explosion records in use; reset to 0 on entering screens 0 and 21.
     */
    public static int explosionCount;
    /**
     * Level index 0 to 7 being played; indexes the per-level tables.
     */
    private static int selectedLevel;
    /**
     * levelType for each level index. Several lookups, levelTime, the drift tables and the freeing
     * code among them, go by type rather than level.
     */
    private static byte[] levelTypeTable = {2, 4, 4, 7, 1, 4, 1, 7};
    /**
     * Per explosion image flag handed to drawScaledImage on levels 4 and 6.
     */
    private static boolean[] explosionFlip = {false, false, false, false, false, false, false, false, false};
    /**
     * Track resumed when leaving the pause menu; set to the level index.
     */
    public static int currentTrack;
    /**
     * Source for randomBelow, randomBetween and the level-2 pellet spawns; nextRandom draws from
     * seed instead.
     */
    public static Random random = new Random();
    /**
     * State of nextRandom's generator; the constructor stores the clock, initSession sets 0.
     */
    public static long seed;
    /**
     * Stage bits as the code uses them: 8 opening banner, 0x10 whole HUD, 0x20 timer, 0x40 enemy
     * bar, 0x80 shot fired, 0x100 lives, 0x200 target gauge, 0x400 flash the field, 0x1000 stage
     * failed. The 2048 from initSession is replaced at load step 8.
     */
    public static int gameFlags;
    /**
     * View size in pixels before the 1.5 scale, so the field covers 180 by 156 on screen.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Type of the current stage from levelTypeTable; selects drift speed, speed factor, time
     * limit, which images are freed, and on type 7 the nine-point cursor scheme.
     */
    public static byte levelType;
    /**
     * Retries left after a failure; startLevel sets 3 and the retry entry on screen 26 spends one.
     */
    public static byte retries;
    /**
     * [0] counts play frames modulo 65536 and drives blinking; [2] is the banner countdown that
     * starts at 32 and ends in the opening, clear or failure outcome; [1] is only ever set to zero
     * here.
     */
    public static int[] timers = new int[3];
    /**
     * Time limit in units of which ten make one displayed second: the HUD prints 1200 as 2:00. One
     * unit is taken per play frame.
     */
    public static int timeLeft;
    /**
     * Enemies still to kill. It sizes the HUD bar of up to 40 marks, caps how many are alive at
     * once, and reaching zero starts the clear countdown.
     */
    public static int enemiesLeft;
    /**
     * Set to 99 at load step 8. Firing needs it above zero, and a value of zero starts the failure
     * countdown.
     */
    public static int ammo;
    /**
     * Hits and shots for the accuracy bonus and the percentage on screen 27.
     */
    public static int hitCount;
    public static int shotCount;
    /**
     * [0] lives left and [1] the maximum of 3 that load step 8 copies into [0] and the life bonus
     * divides by; [0] below zero fails the stage.
     */
    public static int[] playerLives = new int[2];
    /**
     * Next loader step: 0 to 9 call loadStageAssets, step 2 also loads images, and 10 starts play
     * and resets it to 0.
     */
    public static int loadStep;
    /**
     * Stage layers: [0] is drawn first, [1] is drawn over enemies and bosses on most levels, and
     * on level 4 [1] and [2] alternate under boss 0.
     */
    public static Image[] layerImages = new Image[3];
    public static Image[] bossImages = new Image[3];
    /**
     * Bosses in use, set while images load and read by the step-2 placement, updateBosses and
     * drawBosses.
     */
    public static int bossCount;
    /**
     * Boss data by index: position and velocity in 16.16, a state number, an 8-bit countdown, a
     * kind selecting movement and image offsets, and a phase angle in 128ths of a turn.
     */
    public static int[] bossX = new int[3];
    public static int[] bossY = new int[3];
    public static int[] bossVX = new int[3];
    public static int[] bossVY = new int[3];
    public static int[] bossState = new int[3];
    public static int[] bossTimer = new int[3];
    public static byte[] bossKind = new byte[3];
    public static int[] bossPhase = new int[3];
    /**
     * Cursor sprite; cursorX and cursorY hold the cursor in 16.16 view coordinates.
     */
    public static Image cursorImage;
    public static int cursorX;
    public static int cursorY;
    /**
     * Pixels per frame of random drift while no direction is held.
     */
    public static int driftSpeed;
    /**
     * Factor on directional steps while a key is held.
     */
    public static int speedMul;
    /**
     * Cursor clamp in 16.16: minimum x, maximum x, minimum y, maximum y.
     */
    public static int[] cursorBounds = new int[4];
    /**
     * 0 keeps the field fixed, 1 scrolls it so the cursor stays centred; also indexes
     * cursorOffsetX, cursorOffsetY and cursorMargin.
     */
    public static byte viewMode;
    /**
     * Bit 2 marks a hit on the player waiting to be applied; bit 4 marks a shot fired this frame
     * that no target has taken yet.
     */
    public static int inputFlags;
    /**
     * Run total; stage bonuses are added when a stage is cleared and it carries across
     * advanceLevel.
     */
    public static int score;
    /**
     * Stage score parts shown on screen 27. killScore collects points during play and is
     * multiplied by the level number at the end.
     */
    public static int killScore;
    public static int timeBonus;
    public static int lifeBonus;
    public static int accuracyBonus;
    /**
     * Enemies alive; spawning is skipped while it has reached spawnLimit.
     */
    public static int activeEnemies;
    /**
     * Cap on enemies alive at once, set per level at load step 9, set to 0 once the stage is over
     * and to 3 by boss kind 5.
     */
    public static int spawnLimit;
    /**
     * Next wave slot to spawn; once past the last slot while enemies remain it jumps to a random
     * slot from waveLoopStart on.
     */
    public static int waveIndex;
    /**
     * Frames since the last spawn, 0 to 255.
     */
    public static int spawnTimer;
    /**
     * Per-slot spawn delay plus one entry for the -1 written after the last slot, which spawnTimer
     * never equals.
     */
    public static int[] waveDelay = new int[41];
    /**
     * Wave slot data filled from the wave tables at load step 3 and copied into an enemy when that
     * slot spawns.
     */
    public static int[] waveX = new int[40];
    public static int[] waveY = new int[40];
    public static int[] waveVX = new int[40];
    public static int[] waveVY = new int[40];
    public static short[] waveFlags = new short[40];
    public static int[] waveTimer = new int[40];
    public static int[] waveHealth = new int[40];
    public static byte[] waveBehavior = new byte[40];
    public static byte[] waveFrame = new byte[40];
    public static int[] waveParam0 = new int[40];
    public static int[] waveParam1 = new int[40];
    /**
     * Enemy slot registered by behaviours 5 and 8, or -1. Its health fills the gauge and killing
     * it ends the stage.
     */
    public static int targetEnemy;
    public static Image[] enemyImages = new Image[10];
    /**
     * Enemy data by slot: position and velocity in 16.16 (for behaviour 2 the velocity is an
     * offset from boss 0), flags, a 7-bit countdown, a state number, health, behaviour, image
     * frame and two behaviour parameters.
     */
    public static int[] enemyX = new int[10];
    public static int[] enemyY = new int[10];
    public static int[] enemyVX = new int[10];
    public static int[] enemyVY = new int[10];
    public static short[] enemyFlags = new short[10];
    public static int[] enemyTimer = new int[10];
    public static int[] enemyState = new int[10];
    public static int[] enemyHealth = new int[10];
    public static int[] enemyBehavior = new int[10];
    public static int[] enemyFrame = new int[10];
    public static int[][] enemyParams = new int[10][2];
    /**
     * Free slots as a linked list: [0] is the first free slot and [s + 1] the slot after s, with
     * -1 ending the chain. After load step 4 the chain runs 0, 1, ..., 9.
     */
    public static byte[] enemyFree = new byte[11];
    /**
     * Live enemies in the same form: [0] is the newest and [s + 1] the next older one; spawning
     * pushes at the front.
     */
    public static byte[] enemyUsed = new byte[11];
    /**
     * Shot pool of 16 with free and used lists laid out like the enemy ones; kind 0 is debris,
     * kinds 1 and 2 enemy fire.
     */
    public static int[] shotKind = new int[16];
    public static int[] shotX = new int[16];
    public static int[] shotY = new int[16];
    public static int[] shotVX = new int[16];
    public static int[] shotVY = new int[16];
    public static int[] shotLife = new int[16];
    public static byte[] shotFree = new byte[17];
    public static byte[] shotUsed = new byte[17];
    /**
     * Pellet pool of 18 with free and used lists like the enemy ones.
     */
    public static int[] pelletX = new int[18];
    public static int[] pelletY = new int[18];
    public static int[] pelletKind = new int[18];
    public static int[] pelletLife = new int[18];
    public static byte[] pelletFree = new byte[19];
    public static byte[] pelletUsed = new byte[19];
    /**
     * Spark pool of 24: [i][0] is the current point and [i][1] the one before, drawn as a line
     * between them.
     */
    public static int[][] sparkX = new int[24][2];
    public static int[][] sparkY = new int[24][2];
    public static int[] sparkAngle = new int[24];
    public static int[] sparkColor = new int[24];
    public static int[] sparkLife = new int[24];
    public static byte[] sparkFree = new byte[25];
    public static byte[] sparkUsed = new byte[25];
    /**
     * List cursors shared by every update and draw loop; these loops run one after another and
     * must not be nested.
     */
    public static byte previous;
    public static byte current;
    /**
     * Steering scratch values kept in fields; behaviour 4, spawnShot and the reticle overwrite
     * them.
     */
    public static int deltaX;
    public static int deltaY;
    public static int absDeltaX;
    public static int absDeltaY;
    public static int stepX;
    public static int stepY;
    /**
     * Direction this frame: 1 left or 2 right, plus 3 for up or 6 for down, 0 for none; on type-7
     * stages 1 to 9 name a grid point.
     */
    public static int direction;
    /**
     * String indices of the three banner lines; -1 leaves a line blank.
     */
    public static int[] messageIds = new int[3];
    // Cosine in 16.16 fixed point, 128 steps per full turn
    private static int[] cosineTable = {65536, 65536, 65536, 64880, 64225, 63570, 62914, 61603, 60293, 58982, 57672, 56361,
            54395, 52429, 50463, 48496, 46530, 43910, 41288, 39322, 36700, 33423, 30802, 28180, 24904, 22282, 19005,
            15728, 13107, 9831, 6554, 3277, 0, -3277, -6554, -9831, -13107, -15728, -19005, -22282, -24904, -28180,
            -30802, -33423, -36700, -39322, -41288, -43910, -46530, -48496, -50463, -52429, -54395, -56361, -57672,
            -58982, -60293, -61603, -62914, -63570, -64225, -64880, -65536, -65536, -65536, -65536, -65536, -64880,
            -64225, -63570, -62914, -61603, -60293, -58982, -57672, -56361, -54395, -52429, -50463, -48496, -46530,
            -43910, -41288, -39322, -36700, -33423, -30802, -28180, -24904, -22282, -19005, -15728, -13107, -9831,
            -6554, -3277, 0, 3277, 6554, 9831, 13107, 15728, 19005, 22282, 24904, 28180, 30802, 33423, 36700, 39322,
            41288, 43910, 46530, 48496, 50463, 52429, 54395, 56361, 57672, 58982, 60293, 61603, 62914, 63570, 64225,
            64880, 65536, 65536};
    /**
     * Boss half extents in 16.16 by kind; behaviour 4 uses entry 2 as the box around boss 0 that
     * sends an enemy back to moving. 983040 is 15 pixels.
     */
    private static int[] bossHalfWidth = {983040, 1638400, 2097152, 2097152, 1966080, 2097152};
    private static int[] bossHalfHeight = {851968, 1310720, 917504, 720896, 851968, 720896};
    /**
     * Pixels from a boss position to its image's top-left corner, by kind; the y offset also sets
     * the line kind 3 hovers at.
     */
    private static byte[] bossOffsetX = {26, 35, 37, 32, 30, 32};
    private static byte[] bossOffsetY = {16, 23, 19, 11, 13, 11};
    /**
     * Cursor image hot spot in pixels, by viewMode.
     */
    private static byte[] cursorOffsetX = {7, 60};
    private static byte[] cursorOffsetY = {7, 52};
    /**
     * Enemy hit-box half widths in 16.16 by level and frame; 524288 is 8 pixels, so a level-0
     * enemy is 16 pixels wide for hits.
     */
    private static int[][] enemyHitW = {{524288, 524288, 524288, 524288, 524288, 524288, 524288, 524288, 524288, 524288},
            {458752, 458752, 458752, 458752, 458752, 458752, 458752, 458752},
            {589824, 589824, 589824, 589824, 589824, 589824, 589824, 589824}, {655360, 393216, 851968, 1114112},
            {458752, 458752}, {393216, 393216, 393216, 393216, 393216, 393216, 393216, 393216},
            {393216, 393216, 393216, 393216, 393216, 393216, 393216, 393216}, {655360, 655360, 655360, 655360}};
    /**
     * Enemy hit-box half heights in the same form.
     */
    private static int[][] enemyHitH = {{1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
            1048576}, {589824, 589824, 589824, 589824, 589824, 589824, 589824, 589824},
            {589824, 589824, 589824, 589824, 589824, 589824, 589824, 589824}, {655360, 851968, 983040, 786432},
            {655360, 655360}, {589824, 589824, 589824, 589824, 589824, 589824, 589824, 589824},
            {589824, 589824, 589824, 589824, 589824, 589824, 589824, 589824}, {1310720, 1310720, 1310720, 1310720}};
    /**
     * Pixels from an enemy position to its image corner, by level and frame; also places
     * explosions and bounds the on-screen test of behaviour 4.
     */
    private static byte[][] enemyOffsetX = {{10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {6, 6, 6, 6, 6, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6}, {10, 10, 10, 10}, {7, 7}, {6, 6, 6, 6, 6, 6, 6, 6}, {6, 6, 6, 6, 6, 11, 11, 12},
            {10, 10, 10, 10}};
    private static byte[][] enemyOffsetY = {{16, 16, 16, 16, 16, 16, 16, 16, 16, 16}, {13, 13, 13, 13, 13, 13, 13, 13},
            {13, 13, 13, 13, 13, 13, 13, 13}, {10, 10, 10, 10}, {10, 10}, {13, 13, 13, 13, 13, 10, 8, 10},
            {13, 13, 13, 13, 13, 10, 8, 10}, {20, 20, 20, 20}};
    /**
     * Shot sprite half sizes in pixels by kind, used to place sprites and for the off-view
     * lifetime in spawnShot.
     */
    private static byte[] shotHalfW = {10, 6, 12};
    private static byte[] shotHalfH = {10, 6, 11};
    /**
     * Pellet hit half sizes by kind, each 6 pixels in 16.16.
     */
    private static int[] pelletHitW = {393216, 393216, 393216, 393216};
    private static int[] pelletHitH = {393216, 393216, 393216, 393216};
    /**
     * Pixels from a pellet position to its sprite corner; the y offset also ends its rise at the
     * top edge.
     */
    private static byte[] pelletOffsetX = {6, 6, 6, 6};
    private static byte[] pelletOffsetY = {6, 6, 6, 6};
    /**
     * Turns randomBelow(2) into a random sign.
     */
    private static byte[] signTable = {-1, 1};
    /**
     * viewMode by level; level 1 is the one that follows the cursor.
     */
    private static byte[] levelViewModes = {0, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Distance in pixels kept from the view edges, by viewMode.
     */
    private static byte[] cursorMargin = {7, 32};
    /**
     * Wave tables have one row per level and one column per variant; column v of every table
     * describes the same variant, and waveVariantCount gives the columns the random pick may use.
     * Delays are frames between spawns.
     */
    public static int[][] waveDelayTable = {{0, 0, 8, 6, 12}, {8, 8, 8, 16, 16, 16}, {8, 8, 8, 16, 16, 16},
            {12, 12, 12, 12, 12, 12, 12, 12, 12}, {16, 16}, {8, 8, 8, 16, 16, 16}, {16, 16, 16, 16, 16, 16},
            {12, 12, 12, 12, 12, 12, 12, 12, 12}};
    /**
     * Spawn positions in pixels, shifted to 16.16 when an enemy is created.
     */
    public static int[][] waveXTable = {{31, 0, 120, 0, 31}, {20, 70, 17, 52, 90, 70}, {24, 23, 21, 20, 90, 105},
            {22, 64, 107, 22, 64, 107, 23, 74, 102}, {32, 49, 70, 77, 24, 48}, {8, 50, 0, 52, 112, 74},
            {24, 28, 21, 25, 94, 111}, {21, 67, 112, 21, 67, 112, 21, 67, 112}};
    /**
     * Spawn y positions in pixels.
     */
    public static int[][] waveYTable = {{51, 51, 81, 81, 51}, {37, 79, 67, 64, 39, 79}, {42, 71, 82, 43, 43, 85},
            {18, 20, 20, 49, 56, 43, 82, 88, 85}, {62, 56, 55, 62, 56, 55}, {38, 36, 57, 55, 78, 75},
            {42, 68, 82, 40, 39, 82}, {27, 27, 27, 55, 55, 55, 94, 94, 94}};
    /**
     * Spawn velocities in 16.16; for behaviour 2 they are fixed offsets from boss 0, so -1310720
     * places the enemy 20 pixels left of it.
     */
    public static int[][] waveVXTable = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-1310720, 1572864}, {0, 0, 0, 0, 0, 0}, {-589824, 1179648, -1179648, 0, -1179648, 1179648},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static int[][] waveVYTable = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {589824, 589824}, {0, 0, 0, 0, 0, 0}, {851968, 1507328, 2359296, 2359296, 1507328, 851968},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Starting enemy flags per variant; 0x20 makes drawEnemies alternate two frames.
     */
    public static short[][] waveFlagTable = {{32, 32, 32, 32, 32}, {32, 0, 32, 0, 0, 0}, {32, 0, 32, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}, {16, 16}, {32, 0, 32, 0, 32, 0}, {0, 0, 0, 0, 0, 0},
            {32, 32, 32, 32, 32, 32, 32, 32, 32}};
    /**
     * Starting 7-bit countdown against which behaviours time moves and shots.
     */
    public static int[][] waveTimerTable = {{16, 16, 32, 16, 24}, {32, 64, 32, 64, 64, 64}, {32, 64, 32, 64, 64, 64},
            {16, 16, 16, 16, 16, 16, 16, 16, 16}, {16, 16}, {32, 64, 32, 64, 64, 64}, {32, 32, 32, 32, 32, 32},
            {16, 16, 16, 16, 16, 16, 16, 16, 16}};
    /**
     * Hits each variant takes.
     */
    public static int[][] waveHealthTable = {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1}};
    /**
     * Variants per level, matching the row length of each wave table.
     */
    public static int[] waveVariantCount = {5, 6, 6, 9, 2, 6, 6, 9};
    /**
     * Behaviour number per variant, the branch updateEnemies runs.
     */
    public static byte[][] waveBehaviorTable = {{4, 4, 4, 4, 4}, {6, 7, 6, 7, 7, 7}, {6, 7, 6, 7, 7, 7}, {7, 7, 7, 7, 7, 7, 7, 7, 7},
            {2, 2}, {6, 7, 6, 7, 10, 7}, {2, 2, 2, 2, 2, 2}, {7, 7, 7, 7, 7, 7, 7, 7, 7}};
    /**
     * Starting image frame per variant.
     */
    public static byte[][] waveFrameTable = {{5, 5, 5, 5, 5}, {0, 5, 0, 5, 5, 5}, {0, 4, 0, 4, 4, 4}, {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 1}, {0, 5, 0, 5, 5, 5}, {0, 1, 2, 0, 1, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Behaviour parameters: speed caps in 16.16 for behaviour 4, starting phase angles for the
     * swaying behaviours and a fire mask for behaviour 2.
     */
    public static int[][] waveParam0Table = {{196608, 91750, 196608, 262144, 196608}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}, {15, 15}, {0, 0, 0, 0, 0, 0}, {10, 10, 10, 10, 10, 10},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static int[][] waveParam1Table = {{196608, 91750, 131072, 65536, 196608}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Enemies to kill per level, at most the 40 wave slots.
     */
    private static int[] levelEnemyCount = {28, 30, 32, 34, 36, 38, 40, 34};
    /**
     * Time limit per levelType, ten units per displayed second.
     */
    private static int[] levelTime = {1200, 1800, 600, 900, 1800, 900, 1200, 900};
    /**
     * One in N chance per level that an expiring enemy shot hits the player.
     */
    private static int[] hitChance = {15, 6, 6, 10, 6, 4, 3, 10};
    /**
     * Pixel rectangles tested against the cursor when a shot lands on a type-5 stage; the row is
     * levelType minus 4.
     */
    public static int[][] zoneMinX = {{75, 9, 63, 0, 0, 0, 0}, {0, 32, 71, 111, 0, 0, 0}};
    public static int[][] zoneMinY = {{8, 37, 66, 0, 27, 56, 85}, {26, 26, 27, 26, 0, 69, 0}};
    public static int[][] zoneMaxX = {{90, 22, 77, 120, 120, 120, 120}, {7, 45, 83, 120, 120, 120, 0}};
    public static int[][] zoneMaxY = {{27, 56, 85, 8, 37, 66, 96}, {67, 68, 68, 68, 26, 96, 0}};
    /**
     * Sixteen points of an ellipse inside a 62 by 62 box; drawOutline scales them.
     */
    public static int[][] ellipsePoints = {{0, 3, 9, 18, 31, 44, 53, 59, 62, 59, 53, 44, 31, 18, 9, 3},
            {31, 18, 9, 3, 0, 3, 9, 18, 31, 44, 53, 59, 62, 59, 53, 44}};
    /**
     * Banner slide distances for steps 0 to 3 before the 1.5 scale.
     */
    public static int[] slideOffsets = {1, 4, 16, 64};
    /**
     * First slot the wave list loops back to, by level.
     */
    public static int[] waveLoopStart = {2, 0, 0, 0, 1, 0, 1, 0};

    public static final void initialize() {
        // Per-track bytes are all zero.
        MenuCanvas.initMusic(musicFiles, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        // initSession must run before loadSaveData because it loads the palette chunk and fonts
        // that every later screen uses.
        initSession();
        loadSaveData();
    }

    /**
     * Level select lists this value plus one levels, so with the cheat the value 6 lists levels 1
     * to 7 whatever unlockedLevel holds.
     */
    public static final int getDifficulty() {
        if (MenuCanvas.cheatEnabled) {
            return 6;
        }
        return unlockedLevel;
    }

    public static final void initSession() {
        // -1 matches no index, so loadResource(0) below reads the entry even when a palette was
        // loaded before.
        loadedResource = -1;
        // Entry 0 is the palette chunk loadImage splices into every image, so it has to be loaded
        // before the three font images.
        loadResource(0);
        // Indices 92, 10 and 11 are ff.png, asf.png and atf.png; each image is paired with its
        // glyph data by file name.
        smallFont = new BitmapFont(loadImage(92));
        smallFont.loadResource("ff.dat");
        digitFont = new BitmapFont(loadImage(10));
        digitFont.loadResource("asf.dat");
        timerFont = new BitmapFont(loadImage(11));
        timerFont.loadResource("atf.dat");
        smallFont.shadowColor = 0;
        smallFont.setOffset(1, 1);
        // Restarts the generator behind nextRandom from zero.
        seed = 0L;
        loadStep = 0;
        // Replaced by 0 at load step 8.
        gameFlags = 2048;
        // The field is 120 by 104 view pixels; clipping and drawing use 1.5 times this, 180 by
        // 156.
        viewWidth = 120;
        viewHeight = 104;
        // Drift and speed factor are replaced per stage type on entering the loader.
        driftSpeed = 1;
        speedMul = 2;
        // [1] = 3 is the maximum lives that load step 8 copies into [0].
        playerLives[0] = 0;
        playerLives[1] = 3;
    }

    /**
     * Builds the default record, hands the buffer to MenuCanvas.loadFirstRecord to fill, then
     * decodes it; bytes the call leaves untouched decode as these defaults.
     */
    public static final void loadSaveData() {
        byte[] data = new byte[194];
        int pos = 0;
        // Defaults: no level beyond 0 opened, music on, sound on, byte 3 set, byte 4 clear.
        data[pos++] = 0;
        data[pos++] = 1;
        data[pos++] = 1;
        data[pos++] = 1;
        data[pos++] = 0;
        // Then ten rows of five name bytes and a little-endian score: row 0 scores 50000, falling
        // by 5000 to 5000 for row 9. The layout is 5 flag bytes plus ten 9-byte rows, 95 bytes.
        for (int i = 0; i < 10; i++) {
            // Each default name must have five characters; the constructor builds them that way.
            data[pos++] = (byte) defaultNames[i].charAt(0);
            data[pos++] = (byte) defaultNames[i].charAt(1);
            data[pos++] = (byte) defaultNames[i].charAt(2);
            data[pos++] = (byte) defaultNames[i].charAt(3);
            data[pos++] = (byte) defaultNames[i].charAt(4);
            int score = 50000 - i * 5000;
            data[pos++] = (byte) score;
            data[pos++] = (byte) (score >> 8);
            data[pos++] = (byte) (score >> 16);
            data[pos++] = (byte) (score >> 24);
        }
        MenuCanvas.loadFirstRecord(data, 194);
        int idx = 0;
        // Bytes come back signed, so flags are compared with 1 rather than tested for non-zero.
        unlockedLevel = data[idx++];
        musicOn = data[idx++] == 1;
        sfxOn = data[idx++] == 1;
        bossDefeated = data[idx++] == 1;
        cleared = data[idx++] == 1;
        for (int slot = 0; slot < 10; slot++) {
            // Loaded rows are not marked as freshly recorded.
            highScores[slot][0] = 0;
            highScores[slot][1] = data[idx++];
            highScores[slot][2] = data[idx++];
            highScores[slot][3] = data[idx++];
            highScores[slot][4] = data[idx++];
            highScores[slot][5] = data[idx++];
            // The low three bytes are masked to 0 to 255 and the top byte keeps its sign, so any
            // int round-trips. Example: 45000 is stored as 0xC8, 0xAF, 0, 0 and rebuilt as 200 |
            // 175 << 8 = 45000.
            highScores[slot][6] = data[idx++] & 255;
            highScores[slot][6] |= (data[idx++] & 255) << 8;
            highScores[slot][6] |= (data[idx++] & 255) << 16;
            highScores[slot][6] |= (data[idx++] << 24);
        }
    }

    /**
     * Writes the same layout loadSaveData reads; changing one needs the other to match, and both
     * pass the record length 194.
     */
    public static final void saveData() {
        byte[] data = new byte[194];
        int pos = 0;
        data[pos++] = (byte) unlockedLevel;
        data[pos++] = (byte) (musicOn ? 1 : 0);
        data[pos++] = (byte) (sfxOn ? 1 : 0);
        data[pos++] = (byte) (bossDefeated ? 1 : 0);
        data[pos++] = (byte) (cleared ? 1 : 0);
        for (int i = 0; i < 10; i++) {
            // Name codes are cut to one byte, so characters above 255 do not survive a save.
            data[pos++] = (byte) highScores[i][1];
            data[pos++] = (byte) highScores[i][2];
            data[pos++] = (byte) highScores[i][3];
            data[pos++] = (byte) highScores[i][4];
            data[pos++] = (byte) highScores[i][5];
            // Score written low byte first, matching the decoder.
            int value = highScores[i][6];
            data[pos++] = (byte) (value & 255);
            data[pos++] = (byte) (value >> 8 & 255);
            data[pos++] = (byte) (value >> 16 & 255);
            data[pos++] = (byte) (value >> 24 & 255);
        }
        MenuCanvas.saveFirstRecord(data, 194);
    }

    /**
     * Inserts at the first row whose score is lower, so a tie goes below the existing entry; a
     * score not above row 9 is not inserted, yet the table is still saved. Example: rows 50000,
     * 45000, ... and score 47000 skip row 0, insert at row 1, and rows 1 to 8 move to 2 to 9 while
     * old row 9 is dropped.
     */
    public static final void recordScore(int score, String name) {
        // Five characters are read below, so name needs at least five.
        String upperName = name.toUpperCase();
        int slot = 0;
        while (slot < 10) {
            if (score <= highScores[slot][6]) {
                slot++;
                continue;
            }
            // Copies from the bottom up so each row is read before it is overwritten; column 0 is
            // not moved.
            for (int j = 9; j > slot; j--) {
                highScores[j][1] = highScores[j - 1][1];
                highScores[j][2] = highScores[j - 1][2];
                highScores[j][3] = highScores[j - 1][3];
                highScores[j][4] = highScores[j - 1][4];
                highScores[j][5] = highScores[j - 1][5];
                highScores[j][6] = highScores[j - 1][6];
            }
            highScores[slot][0] = 1;
            highScores[slot][1] = upperName.charAt(0);
            highScores[slot][2] = upperName.charAt(1);
            highScores[slot][3] = upperName.charAt(2);
            highScores[slot][4] = upperName.charAt(3);
            highScores[slot][5] = upperName.charAt(4);
            highScores[slot][6] = score;
            break;
        }
        saveData();
    }

    /**
     * Maps the archive letter to its archive and rebases index to that archive's first entry in
     * resourceFiles: b starts at 12 (bsb1a.png), c at 28, d at 49, e at 68 and f at 90. Example:
     * index 24, bH110.png, opens entry 12 of b.w. Any other letter returns null.
     */
    public static final InputStream openResource(String name, int index) {
        switch (name.charAt(0)) {
            case 'a':
                return MenuCanvas.openEntry(name, index);
            case 'b':
                return MenuCanvas.openEntry(name, index - 12);
            case 'c':
                return MenuCanvas.openEntry(name, index - 28);
            case 'd':
                return MenuCanvas.openEntry(name, index - 49);
            case 'e':
                return MenuCanvas.openEntry(name, index - 68);
            case 'f':
                return MenuCanvas.openEntry(name, index - 90);
        }
        return null;
    }

    /**
     * Frame index occupies 8 bytes of data: source x, source y, visible width, visible height,
     * full width, full height, x offset and y offset. The method clips to the visible rectangle at
     * the destination and draws the whole sheet shifted so the source rectangle lands inside it;
     * centring anchors move by half the full size. Example: frame 12 starts at byte 96.
     */
    public static final void drawSprite(ClipGraphics gfx, Image image, byte[] data, int index, int x, int y, int anchor) {
        int base = index << 3;
        int offX = data[base + 6] & 255;
        int offY = data[base + 7] & 255;
        int w = data[base + 2] & 255;
        int h = data[base + 3] & 255;
        int srcX = data[base + 0] & 255;
        int srcY = data[base + 1] & 255;
        int centerOffX = 0;
        int centerOffY = 0;
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER moves left by half the full width, not the visible width, so trimmed frames
            // stay aligned.
            centerOffX = -((data[base + 4] & 255) >> 1);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            centerOffY = -((data[base + 5] & 255) >> 1);
        }
        // One clip is pushed per draw and popped straight after, so nested clips of the caller are
        // kept.
        gfx.intersectClip(x + offX + centerOffX, y + offY + centerOffY, w, h);
        gfx.drawImage(image, (x - srcX + offX) + centerOffX, (y - srcY + offY) + centerOffY, Graphics.TOP | Graphics.LEFT);
        gfx.popClip();
    }

    /**
     * Reads entry index of its archive into paletteChunk and records its length, unless that index
     * is already loaded. Any failure is swallowed.
     */
    public static final void loadResource(int index) {
        if (loadedResource != index) {
            try {
                MenuCanvas.textBuilder.setLength(0);
                // Archive name is the first letter of the resource plus ".w", e.g. "a.w" for index
                // 0.
                MenuCanvas.textBuilder.append(resourceFiles[index].substring(0, 1)).append(".w");
                InputStream stream = openResource(MenuCanvas.textBuilder.toString(), index);
                // Marked loaded before the bytes are read, so a read that fails part way is not
                // tried again by later calls with the same index.
                loadedResource = index;
                // MenuCanvas.entrySize is taken as the length of the entry just opened.
                for (int j = 0; j < MenuCanvas.entrySize; j++) {
                    paletteChunk[j] = (byte) stream.read();
                }
                loadedSize = MenuCanvas.entrySize;
                stream.close();
                // Collects the stream's buffers before images are built.
                System.gc();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Rebuilds a PNG from a stored entry: 8 signature bytes, then a big-endian count and that many
     * leading bytes, then the shared paletteChunk, then the rest of the entry, entrySize minus the
     * count. Example: count 25, entrySize 1000 and loadedSize 780 put data at 8 to 32, the chunk
     * at 33 to 812 and the tail at 813 to 1787, an image of 1788 bytes. Returns null on any
     * failure.
     */
    public static final Image loadImage(int index) {
        Image image = null;
        // Frees images dropped by the caller before a new one is decoded; screens null their
        // fields before calling this.
        System.gc();
        try {
            // PNG signature; the stored images omit it and share one palette chunk
            pngBuffer[0] = -119;
            pngBuffer[1] = 80;
            pngBuffer[2] = 78;
            pngBuffer[3] = 71;
            pngBuffer[4] = 13;
            pngBuffer[5] = 10;
            pngBuffer[6] = 26;
            pngBuffer[7] = 10;
            int pos = 8;
            MenuCanvas.textBuilder.setLength(0);
            // Same archive naming as loadResource.
            MenuCanvas.textBuilder.append(resourceFiles[index].substring(0, 1)).append(".w");
            InputStream stream;
            // Four bytes, high byte first, give how many bytes come before the palette.
            int count = ((stream = openResource(MenuCanvas.textBuilder.toString(), index)).read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
            for (int i = 0; i < count; i++) {
                pngBuffer[pos] = (byte) stream.read();
                pos++;
            }
            // Inserts the chunk from the last loadResource, so loadResource(0) must have run
            // before the first image.
            System.arraycopy(paletteChunk, 0, pngBuffer, pos, loadedSize);
            int end;
            // The tail ends at 8 + entrySize + loadedSize, which is also the PNG length handed to
            // createImage.
            for (end = pos + loadedSize; end < 8 + MenuCanvas.entrySize + loadedSize; end++) {
                int read = stream.read();
                pngBuffer[end] = (byte) read;
            }
            stream.close();
            try {
                // A decode failure prints its trace and leaves image null.
                image = Image.createImage(pngBuffer, 0, end);
            } catch (Throwable ex2) {
                ex2.printStackTrace();
            }
        } catch (Throwable th3) {
        }
        System.gc();
        return image;
    }

    @Override
    public final void cleanup() {
        super.cleanup();
    }

    /**
     * Sets the one-shot flags and builds the ten default names, __1__ to __6__ for rows 0 to 5 and
     * __7__ for rows 6 to 9, the form screen 9 uses for the level reached.
     */
    public ViceGame(miamivice midlet) {
        super(midlet);
        // Room for the help text, the longest string built with textBuilder.
        MenuCanvas.textBuilder.ensureCapacity(4096);
        pendingExit = false;
        firstFrame = true;
        roundOver = false;
        gameWon = false;
        stageClearPending = false;
        gameOverPending = false;
        // -1 blanks every banner line until drawPlayfield picks messages.
        messageIds[0] = -1;
        messageIds[1] = -1;
        messageIds[2] = -1;
        for (int i = 0; i < 10; i++) {
            MenuCanvas.textBuilder.setLength(0);
            MenuCanvas.textBuilder.append("__");
            if (i >= 6) {
                MenuCanvas.textBuilder.append(7);
            } else {
                MenuCanvas.textBuilder.append(i + 1);
            }
            MenuCanvas.textBuilder.append("__");
            defaultNames[i] = MenuCanvas.textBuilder.toString();
        }
        try {
            // Clock value as seed, later reset by initSession.
            seed = System.currentTimeMillis();
        } catch (Throwable th) {
        }
    }

    /**
     * Runs when a screen becomes current, after the base class has had its chance; a true result
     * from super skips the set-up here. Each case loads what its paint code needs and sets the
     * soft-key labels that handleCommand later compares against.
     */
    @Override
    public final boolean enterScreen() {
        if (!super.enterScreen()) {
            switch (MenuCanvas.currentScreen) {
                case 0:
                    // Screen 0 runs once: counters zeroed and the ten reusable line buffers
                    // created for wrapText.
                    frameCount = 0;
                    explosionCount = 0;
                    for (int i = 0; i < 10; i++) {
                        textLines[i] = new StringBuffer();
                        textLines[i].ensureCapacity(64);
                    }
                    textBuffer.ensureCapacity(256);
                    break;
                case 1:
                    // Splash images are loaded on entry and nulled in exitScreen, so one splash
                    // image is held at a time.
                    creditsImage = loadImage(3);
                    setSoftKeys(MenuCanvas.strings[16], " ");
                    break;
                case 2:
                    aboutImage = loadImage(4);
                    setSoftKeys(MenuCanvas.strings[16], " ");
                    break;
                case 3:
                    menuTitleImage = loadImage(1);
                    setSoftKeys(MenuCanvas.strings[16], " ");
                    break;
                case 4:
                    helpImage = loadImage(2);
                    setSoftKeys(MenuCanvas.strings[16], " ");
                    break;
                case 5:
                    // Back at the main menu: the menu track starts and every stage image is
                    // dropped before the backdrop and overlay are loaded.
                    if (musicOn) {
                        MenuCanvas.playTrack(7, true);
                    }
                    for (int i = 0; i < 10; i++) {
                        if (null != enemyImages[i]) {
                            enemyImages[i] = null;
                        }
                    }
                    for (int i = 0; i < 9; i++) {
                        if (null != explosionImages[i]) {
                            explosionImages[i] = null;
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (null != layerImages[i]) {
                            layerImages[i] = null;
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (null != bossImages[i]) {
                            bossImages[i] = null;
                        }
                    }
                    bossCount = 0;
                    if (null != cursorImage) {
                        cursorImage = null;
                    }
                    System.gc();
                    screenMode = 0;
                    if (null == overlayImage) {
                        overlayImage = loadImage(5);
                    }
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    // Item values index MenuCanvas.strings and are what activateMainItem switches
                    // on.
                    itemCount = 0;
                    menuItems[itemCount++] = 38;
                    menuItems[itemCount++] = 40;
                    menuItems[itemCount++] = 41;
                    menuItems[itemCount++] = 45;
                    menuItems[itemCount++] = 42;
                    menuItems[itemCount++] = 43;
                    itemIndex = 0;
                    // Height is the item rows, capped at the space below the overlay less one font
                    // line; canScrollMainMenu and drawMenuItems derive their row count from it.
                    mainMenuHeight = Math.min(smallFont.getHeight() * itemCount, MenuCanvas.panelHeight - overlayImage.getHeight() - smallFont.getHeight());
                    setSoftKeys(MenuCanvas.strings[37], " ");
                    System.gc();
                    break;
                case 6:
                    itemCount = 0;
                    menuItems[itemCount++] = 36;
                    menuItems[itemCount++] = 44;
                    itemIndex = 0;
                    // Options height is capped at the full panel.
                    optionsMenuHeight = Math.min(smallFont.getHeight() * itemCount, MenuCanvas.panelHeight);
                    setSoftKeys(MenuCanvas.strings[37], " ");
                    System.gc();
                    break;
                case 9:
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    // Score entry screen draws over the menu backdrop.
                    screenMode = 0;
                    setSoftKeys(MenuCanvas.strings[30], " ");
                    break;
                case 10:
                    // Score screen opens at rank 1.
                    scoreScroll = 0;
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    screenMode = 0;
                    setSoftKeys(MenuCanvas.strings[44], " ");
                    System.gc();
                    break;
                case 14:
                    // Help, about and credits texts are formatted once on entry; scrolling then
                    // only moves through them.
                    buildHelpText();
                    setSoftKeys(MenuCanvas.strings[44], " ");
                    System.gc();
                    break;
                case 15:
                    buildAboutText();
                    screenMode = 0;
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    setSoftKeys(MenuCanvas.strings[30], " ");
                    System.gc();
                    break;
                case 17:
                    buildCreditsText(itemIndex);
                    setSoftKeys(MenuCanvas.strings[44], " ");
                    System.gc();
                    break;
                case 18: {
                    screenMode = 0;
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    // Level select starts with its first entry selected.
                    int difficulty = getDifficulty();
                    // This count is replaced below when the list is rebuilt.
                    itemCount = difficulty + 2;
                    itemCount = itemCount > 8 ? 8 : itemCount;
                    itemIndex = 0;
                    // Four fifths of the height left after the title line.
                    levelMenuHeight = (MenuCanvas.panelHeight - smallFont.getHeight()) * 4 / 5;
                    itemCount = 0;
                    // One entry, string 24, per open level; drawMenuItems appends its position, so
                    // difficulty 2 lists levels 1 to 3.
                    for (int i = 0; i < difficulty + 1; i++) {
                        menuItems[itemCount++] = 24;
                    }
                    // Value 0 is the entry for level 7; confirmItem treats the second-to-last
                    // entry as level 7 when cleared is set.
                    if (cleared || MenuCanvas.cheatEnabled) {
                        menuItems[itemCount++] = 0;
                    }
                    // The back entry is last; confirmItem treats the last position as back.
                    menuItems[itemCount++] = 44;
                    setSoftKeys(MenuCanvas.strings[37], " ");
                    System.gc();
                    break;
                }
                case 20:
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    screenMode = 0;
                    // Row selectedLevel + 1 of storyPages gives the image indices; levels 4, 6 and
                    // 7 have one page and no second image.
                    mapImages[0] = loadImage(storyPages[selectedLevel + 1][2]);
                    if (selectedLevel != 4 && selectedLevel != 6 && selectedLevel != 7) {
                        mapImages[1] = loadImage(storyPages[selectedLevel + 1][4]);
                    }
                    pageIndex = 0;
                    firstLine = 0;
                    charIndex = 0;
                    charLimit = 0;
                    // layoutPage reads mapImages[pageIndex], so the images are loaded first.
                    layoutPage(1 + selectedLevel);
                    setSoftKeys(MenuCanvas.strings[31], MenuCanvas.strings[16]);
                    break;
                case 21: {
                    // Loader entry: stage images and the sprite sheet are dropped so updateScreen
                    // reloads them for the chosen level.
                    explosionCount = 0;
                    spriteSheet = null;
                    spriteData = null;
                    for (int i = 0; i < 10; i++) {
                        enemyImages[i] = null;
                    }
                    for (int i = 0; i < 9; i++) {
                        explosionImages[i] = null;
                    }
                    for (int i = 0; i < 3; i++) {
                        layerImages[i] = null;
                    }
                    for (int i = 0; i < 3; i++) {
                        bossImages[i] = null;
                    }
                    cursorImage = null;
                    // gameWon keeps drawScreen painting black during loading; updateScreen clears
                    // it when loading ends.
                    gameWon = true;
                    // Music is stopped while loading.
                    MenuCanvas.requestStop();
                    MenuCanvas.requestClose();
                    backgroundImage = null;
                    System.gc();
                    loadStep = 0;
                    // Drift speed and held-key factor by levelType; type 7 gets 0 for both, as its
                    // cursor jumps between fixed points and uses neither.
                    int[] speeds = {1, 1, 1, 2, 1, 2, 2, 0};
                    driftSpeed = speeds[levelType];
                    int[] multipliers = {4, 4, 4, 3, 6, 5, 4, 0};
                    speedMul = multipliers[levelType];
                    break;
                }
                case 22:
                    // The level index doubles as track index.
                    currentTrack = selectedLevel;
                    // screenMode 1 selects the stage layers in drawScreen.
                    screenMode = 1;
                    setSoftKeys(MenuCanvas.strings[29], " ");
                    System.gc();
                    if (musicOn) {
                        MenuCanvas.playTrack(currentTrack, true);
                    }
                    break;
                case 23:
                    // Notice screen shown by onFrameEnd outside play; audio is stopped and its
                    // command pops back to the previous screen.
                    MenuCanvas.requestStop();
                    MenuCanvas.requestClose();
                    setSoftKeys(" ", MenuCanvas.strings[44]);
                    break;
                case 24:
                    MenuCanvas.requestStop();
                    MenuCanvas.requestClose();
                    // Set so pendingExit handling leaves the music stopped while paused.
                    roundOver = true;
                    itemCount = 0;
                    menuItems[itemCount++] = 34;
                    // With gameWon set only resume (34) and quit (35) are offered.
                    if (!gameWon) {
                        menuItems[itemCount++] = 40;
                        menuItems[itemCount++] = 42;
                        menuItems[itemCount++] = 45;
                    }
                    menuItems[itemCount++] = 35;
                    itemIndex = 0;
                    // The list may take up to three quarters of the panel.
                    pauseMenuHeight = Math.min(smallFont.getHeight() * itemCount, MenuCanvas.panelHeight * 3 / 4);
                    setSoftKeys(MenuCanvas.strings[37], " ");
                    System.gc();
                    break;
                case 25:
                    // Failure story: clears the repeat flag, releases image slots by levelType,
                    // then loads picture 90 (fsbfa.png) and lays out storyPages row 9.
                    gameOverPending = false;
                    switch (levelType) {
                        case 0:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            layerImages[0] = null;
                            System.gc();
                            break;
                        case 1:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            layerImages[2] = null;
                            bossImages[0] = null;
                            System.gc();
                            break;
                        case 2:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            enemyImages[7] = null;
                            enemyImages[8] = null;
                            enemyImages[9] = null;
                            layerImages[0] = null;
                            bossImages[0] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 3:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            layerImages[0] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 4:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            enemyImages[7] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 5:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 6:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            enemyImages[7] = null;
                            enemyImages[8] = null;
                            enemyImages[9] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            layerImages[2] = null;
                            bossImages[0] = null;
                            bossImages[1] = null;
                            bossImages[2] = null;
                            System.gc();
                            break;
                        case 7:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            layerImages[0] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    mapImages[0] = loadImage(90);
                    pageIndex = 0;
                    firstLine = 0;
                    charIndex = 0;
                    charLimit = 0;
                    layoutPage(9);
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    screenMode = 0;
                    setSoftKeys(MenuCanvas.strings[31], MenuCanvas.strings[16]);
                    break;
                case 26:
                    // With retries left a two-item menu, 18 and 19, is built; with none only a
                    // confirm key is shown and activateResult goes to the scores.
                    if (retries > 0) {
                        itemCount = 0;
                        menuItems[itemCount++] = 18;
                        menuItems[itemCount++] = 19;
                        itemIndex = 0;
                        setSoftKeys(MenuCanvas.strings[37], " ");
                    } else {
                        setSoftKeys(MenuCanvas.strings[30], " ");
                    }
                    System.gc();
                    break;
                case 27:
                    // Stage result: clears the repeat flag and releases image slots by levelType
                    // like screen 25, then restores the menu backdrop.
                    stageClearPending = false;
                    screenMode = 0;
                    switch (levelType) {
                        case 0:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            layerImages[0] = null;
                            System.gc();
                            break;
                        case 1:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            layerImages[2] = null;
                            bossImages[0] = null;
                            System.gc();
                            break;
                        case 2:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            enemyImages[7] = null;
                            enemyImages[8] = null;
                            enemyImages[9] = null;
                            layerImages[0] = null;
                            bossImages[0] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 3:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            layerImages[0] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 4:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            enemyImages[7] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 5:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        case 6:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            enemyImages[7] = null;
                            enemyImages[8] = null;
                            enemyImages[9] = null;
                            layerImages[0] = null;
                            layerImages[1] = null;
                            layerImages[2] = null;
                            bossImages[0] = null;
                            bossImages[1] = null;
                            bossImages[2] = null;
                            System.gc();
                            break;
                        case 7:
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[2] = null;
                            enemyImages[3] = null;
                            layerImages[0] = null;
                            cursorImage = null;
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    setSoftKeys(MenuCanvas.strings[30], " ");
                    System.gc();
                    break;
                case 28:
                    setSoftKeys(MenuCanvas.strings[30], " ");
                    break;
                case 29:
                    // Closing story: picture 91 (fsbsa.png) and storyPages row 10.
                    mapImages[0] = loadImage(91);
                    pageIndex = 0;
                    firstLine = 0;
                    charIndex = 0;
                    charLimit = 0;
                    layoutPage(10);
                    if (null == backgroundImage) {
                        backgroundImage = loadImage(6);
                    }
                    screenMode = 0;
                    setSoftKeys(MenuCanvas.strings[31], MenuCanvas.strings[16]);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Per-frame logic of the current screen after the base class; every Throwable is swallowed, so
     * one failing frame does not stop the loop. The splash screens run 3, 4, 1, 2 and then the
     * main menu 5, each leaving after 3000 of screenTime or a key release.
     */
    @Override
    public final boolean updateScreen() {
        try {
            // pendingExit comes from onFrameEnd. Outside pause, loading and the notice screen the
            // menu track restarts; on every screen but 23 the flag is cleared here, so 23 keeps it
            // until it is left.
            if (pendingExit) {
                if (!roundOver && MenuCanvas.currentScreen != 21 && MenuCanvas.currentScreen != 23 && MenuCanvas.currentScreen != 24) {
                    pendingExit = false;
                    if (musicOn) {
                        MenuCanvas.playTrack(7, true);
                    }
                }
                if (MenuCanvas.currentScreen != 23) {
                    pendingExit = false;
                }
            }
            if (!super.updateScreen()) {
                switch (MenuCanvas.currentScreen) {
                    case 0:
                        // First update of screen 0 initialises everything, then the splash
                        // sequence starts.
                        initialize();
                        MenuCanvas.changeScreen(3, true);
                        break;
                    case 1:
                        if (MenuCanvas.screenTime > 3000) {
                            MenuCanvas.changeScreen(2, true);
                        } else if (MenuCanvas.justReleased(1048575)) {
                            MenuCanvas.changeScreen(2, true);
                        }
                        break;
                    case 2:
                        if (MenuCanvas.screenTime > 3000) {
                            MenuCanvas.changeScreen(5, true);
                        } else if (MenuCanvas.justReleased(1048575)) {
                            MenuCanvas.changeScreen(5, true);
                        }
                        break;
                    case 3:
                        if (MenuCanvas.screenTime > 3000) {
                            MenuCanvas.changeScreen(4, true);
                        } else if (MenuCanvas.justReleased(1048575)) {
                            MenuCanvas.changeScreen(4, true);
                        }
                        break;
                    case 4:
                        if (MenuCanvas.screenTime > 3000) {
                            MenuCanvas.changeScreen(1, true);
                        } else if (MenuCanvas.justReleased(1048575)) {
                            MenuCanvas.changeScreen(1, true);
                        }
                        break;
                    case 5:
                        // When three or more rows fit, up and down move through the list;
                        // otherwise left and right step a one-item carousel.
                        if (canScrollMainMenu()) {
                            navigateItems(keyMasks[2], keyMasks[3]);
                        } else {
                            navigateItems(keyMasks[0], keyMasks[1]);
                        }
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            activateMainItem();
                        }
                        break;
                    case 6:
                        if (canScrollOptions()) {
                            navigateItems(keyMasks[2], keyMasks[3]);
                        } else {
                            navigateItems(keyMasks[0], keyMasks[1]);
                        }
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            activateOptionItem();
                        }
                        break;
                    case 9:
                        // Builds the five-character label from the level reached, e.g. __3__ for
                        // index 2, stores the score under it and shows the table.
                        MenuCanvas.textBuilder.setLength(0);
                        MenuCanvas.textBuilder.append("__").append(selectedLevel + 1).append("__");
                        playerName = MenuCanvas.textBuilder.toString();
                        recordScore(score, playerName);
                        MenuCanvas.changeScreen(10, true);
                        break;
                    case 10: {
                        // Same row count as the score paint: at most 10, one less when not all fit
                        // so there is room for the arrows; the scroll stays within 0 to 10 minus
                        // that count.
                        int lineH = smallFont.getHeight();
                        int gap = lineH / 3;
                        int rowH = smallFont.getHeight();
                        int itemH = digitFont.getHeight();
                        int visibleH = MenuCanvas.panelHeight - (gap + lineH + gap + rowH + gap);
                        int fit = Math.min(visibleH / itemH, 10);
                        if (fit < 10) {
                            fit--;
                        }
                        if (MenuCanvas.justReleased(keyMasks[2]) && scoreScroll > 0) {
                            scoreScroll--;
                            // navigated makes the next paint redraw the table.
                            MenuCanvas.navigated = true;
                        }
                        if (MenuCanvas.justReleased(keyMasks[3]) && scoreScroll < 10 - fit) {
                            scoreScroll++;
                            MenuCanvas.navigated = true;
                        }
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            MenuCanvas.changeScreen(5, true);
                        }
                        break;
                    }
                    case 14:
                        // Held keys scroll continuously; select pops back to the screen that
                        // opened the text.
                        scrollText(keyMasks[2], keyMasks[3]);
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            MenuCanvas.popScreen();
                        }
                        break;
                    case 15:
                        scrollText(keyMasks[2], keyMasks[3]);
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            // Screen 15 is reached before type-7 stages, so select there continues
                            // to the loader.
                            MenuCanvas.changeScreen(21, true);
                        }
                        break;
                    case 17:
                        scrollText(keyMasks[2], keyMasks[3]);
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            MenuCanvas.popScreen();
                        }
                        break;
                    case 18:
                        if (canScrollLevelSelect()) {
                            navigateItems(keyMasks[2], keyMasks[3]);
                        } else {
                            navigateItems(keyMasks[0], keyMasks[1]);
                        }
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            // Select confirms on the same key the other menus use.
                            confirmItem();
                        }
                        break;
                    case 20:
                        // Select first finishes typing, then turns pages; after the last page
                        // type-7 stages show text screen 15 and others go straight to the loader.
                        if (MenuCanvas.justReleased(keyMasks[4]) && !advanceText(1 + selectedLevel)) {
                            if (levelType == 7) {
                                MenuCanvas.changeScreen(15, true);
                                break;
                            }
                            MenuCanvas.changeScreen(21, true);
                        }
                        break;
                    case 21:
                        // Images load when loadStep is 2, before loadStageAssets runs step 2,
                        // because that step places bosses using the bossCount set here.
                        if (loadStep == 2) {
                            switch (selectedLevel) {
                                case 0:
                                    // Level 0 fills enemy slots 5 to 9 only; each explosion set of
                                    // three images sits at set * 3 in explosionImages, the order
                                    // drawEnemies indexes.
                                    enemyImages[5] = loadImage(34);
                                    enemyImages[6] = loadImage(35);
                                    enemyImages[7] = loadImage(36);
                                    enemyImages[8] = loadImage(37);
                                    enemyImages[9] = loadImage(38);
                                    explosionImages[0] = loadImage(39);
                                    explosionImages[1] = loadImage(40);
                                    explosionImages[2] = loadImage(41);
                                    layerImages[0] = loadImage(42);
                                    bossCount = 0;
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                case 1:
                                    enemyImages[0] = loadImage(31);
                                    enemyImages[1] = loadImage(30);
                                    enemyImages[2] = loadImage(33);
                                    enemyImages[3] = loadImage(32);
                                    enemyImages[4] = loadImage(50);
                                    // Slots 4 and 5 both hold image 50.
                                    enemyImages[5] = loadImage(50);
                                    explosionImages[0] = loadImage(51);
                                    explosionImages[1] = loadImage(52);
                                    explosionImages[2] = loadImage(53);
                                    layerImages[0] = loadImage(54);
                                    layerImages[1] = loadImage(55);
                                    bossCount = 0;
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(9);
                                    }
                                    break;
                                case 2:
                                    enemyImages[0] = loadImage(58);
                                    enemyImages[1] = loadImage(59);
                                    enemyImages[2] = loadImage(60);
                                    enemyImages[3] = loadImage(61);
                                    enemyImages[4] = loadImage(62);
                                    explosionImages[0] = loadImage(63);
                                    explosionImages[1] = loadImage(64);
                                    explosionImages[2] = loadImage(65);
                                    layerImages[0] = loadImage(66);
                                    layerImages[1] = loadImage(67);
                                    bossCount = 0;
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                case 3:
                                    enemyImages[0] = loadImage(83);
                                    layerImages[0] = loadImage(84);
                                    layerImages[1] = loadImage(85);
                                    bossCount = 0;
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                case 4:
                                    layerImages[0] = loadImage(25);
                                    layerImages[1] = loadImage(26);
                                    layerImages[2] = loadImage(27);
                                    enemyImages[0] = loadImage(16);
                                    enemyImages[1] = loadImage(17);
                                    // Level 4 fills explosion sets 0 and 1 and has one boss.
                                    explosionImages[3] = loadImage(21);
                                    explosionImages[4] = loadImage(22);
                                    explosionImages[5] = loadImage(23);
                                    explosionImages[0] = loadImage(18);
                                    explosionImages[1] = loadImage(19);
                                    explosionImages[2] = loadImage(20);
                                    bossCount = 1;
                                    bossImages[0] = loadImage(24);
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                case 5:
                                    enemyImages[0] = loadImage(31);
                                    enemyImages[1] = loadImage(30);
                                    enemyImages[2] = loadImage(33);
                                    enemyImages[3] = loadImage(32);
                                    enemyImages[4] = loadImage(50);
                                    enemyImages[5] = loadImage(50);
                                    explosionImages[0] = loadImage(51);
                                    explosionImages[1] = loadImage(52);
                                    explosionImages[2] = loadImage(53);
                                    layerImages[0] = loadImage(45);
                                    layerImages[1] = loadImage(46);
                                    // Level 5 has two bosses; drawPlayfield draws the second after
                                    // the enemies.
                                    bossCount = 2;
                                    bossImages[0] = loadImage(47);
                                    bossImages[1] = loadImage(48);
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                case 6:
                                    enemyImages[0] = loadImage(69);
                                    enemyImages[1] = loadImage(73);
                                    enemyImages[2] = loadImage(50);
                                    layerImages[0] = loadImage(80);
                                    layerImages[1] = loadImage(81);
                                    explosionImages[0] = loadImage(70);
                                    explosionImages[1] = loadImage(71);
                                    explosionImages[2] = loadImage(72);
                                    explosionImages[3] = loadImage(74);
                                    explosionImages[4] = loadImage(75);
                                    explosionImages[5] = loadImage(76);
                                    explosionImages[6] = loadImage(51);
                                    explosionImages[7] = loadImage(52);
                                    explosionImages[8] = loadImage(53);
                                    // Level 6 counts one boss but loads three boss images;
                                    // drawPlayfield alternates images 1 and 2 under boss 0.
                                    bossCount = 1;
                                    bossImages[0] = loadImage(77);
                                    bossImages[1] = loadImage(78);
                                    bossImages[2] = loadImage(79);
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                case 7:
                                    enemyImages[0] = loadImage(88);
                                    enemyImages[1] = loadImage(89);
                                    layerImages[0] = loadImage(86);
                                    layerImages[1] = loadImage(87);
                                    bossCount = 0;
                                    if (null == cursorImage) {
                                        cursorImage = loadImage(8);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The sprite sheet and its frame table are shared by all stages; they
                            // load once per loader run, since entering the loader drops them.
                            if (null == spriteSheet) {
                                spriteSheet = loadImage(7);
                                spriteData = MenuCanvas.loadPackedResource("acommon.dat");
                            }
                        }
                        // Steps 0 to 9 run one per frame so the bar on the loading screen moves;
                        // at 10 play starts and loadStep returns to 0.
                        if (loadStep < 10) {
                            loadStageAssets();
                            break;
                        }
                        // Clearing gameWon lets drawScreen draw the stage layers again.
                        gameWon = false;
                        MenuCanvas.changeScreen(22, true);
                        loadStep = 0;
                        break;
                    case 22:
                        // 16-bit frame counter that drives blinking and animation in
                        // drawPlayfield.
                        timers[0] = timers[0] + 1 & 0xffff;
                        updateGame();
                        // Cheat key ends the stage at once with 625000 for kills and time each,
                        // the score capped at 9999999 (the seven digits the tables show) and 100
                        // hits from 100 shots.
                        if (MenuCanvas.cheatEnabled && MenuCanvas.justReleased(keyMasks[9])) {
                            cleared = true;
                            killScore = 625000;
                            timeBonus = 625000;
                            score += killScore + timeBonus;
                            if (score > 9999999) {
                                score = 9999999;
                            }
                            hitCount = 100;
                            shotCount = 100;
                            MenuCanvas.changeScreen(27, true);
                        }
                        break;
                    case 24:
                        if (canScrollPause() && !gameWon) {
                            navigateItems(keyMasks[2], keyMasks[3]);
                        } else {
                            navigateItems(keyMasks[0], keyMasks[1]);
                        }
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            activatePauseItem();
                        }
                        break;
                    case 25:
                        if (MenuCanvas.justReleased(keyMasks[4]) && !advanceText(9)) {
                            // After the failure story comes the retry menu.
                            setScreen(26);
                        }
                        break;
                    case 26:
                        // The retry menu has at most two items and always uses left and right.
                        navigateItems(keyMasks[0], keyMasks[1]);
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            activateResult();
                        }
                        break;
                    case 27:
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            MenuCanvas.changeScreen(28, true);
                        }
                        break;
                    case 28:
                        // With the cheat on, keys printed as 1, 2, 3, 4 and 6 set preset scores
                        // before moving on.
                        if (MenuCanvas.cheatEnabled) {
                            if (MenuCanvas.justReleased(2)) {
                                score = 0;
                                MenuCanvas.nextFullRepaint = true;
                            } else if (MenuCanvas.justReleased(4)) {
                                score = 5000000;
                                MenuCanvas.nextFullRepaint = true;
                            } else if (MenuCanvas.justReleased(8)) {
                                score = 6000000;
                                MenuCanvas.nextFullRepaint = true;
                            } else if (MenuCanvas.justReleased(16)) {
                                score = 7000000;
                                MenuCanvas.nextFullRepaint = true;
                            } else if (MenuCanvas.justReleased(64)) {
                                score = 8500000;
                                MenuCanvas.nextFullRepaint = true;
                            }
                        }
                        if (MenuCanvas.justReleased(keyMasks[4])) {
                            // Select leaves the totals for the next level or the ending.
                            advanceLevel();
                        }
                        break;
                    case 29:
                        if (MenuCanvas.justReleased(keyMasks[4]) && !advanceText(10)) {
                            // A score above the lowest table row goes to name entry, otherwise
                            // straight to the table.
                            if (score > highScores[9][6]) {
                                MenuCanvas.changeScreen(9, true);
                                break;
                            }
                            MenuCanvas.changeScreen(10, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
        }
        return true;
    }

    /**
     * Releases screen-specific images and blanks the soft keys when a screen is left; a true
     * result from the base class skips this.
     */
    @Override
    public final boolean exitScreen() {
        if (!super.exitScreen()) {
            switch (MenuCanvas.currentScreen) {
                case 1:
                    creditsImage = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 2:
                    aboutImage = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 3:
                    menuTitleImage = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 4:
                    helpImage = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 5:
                    overlayImage = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 6:
                    setSoftKeys(" ", " ");
                    break;
                case 9:
                    setSoftKeys(" ", " ");
                    break;
                case 10:
                    setSoftKeys(" ", " ");
                    break;
                case 14:
                    // Text screens drop their formatted text on exit.
                    clearDisplay();
                    setSoftKeys(" ", " ");
                    break;
                case 15:
                    clearDisplay();
                    setSoftKeys(" ", " ");
                    break;
                case 17:
                    clearDisplay();
                    setSoftKeys(" ", " ");
                    break;
                case 18:
                    setSoftKeys(" ", " ");
                    break;
                case 20:
                    // Story pictures are dropped once their screen closes.
                    mapImages[0] = null;
                    mapImages[1] = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 21:
                    setSoftKeys(" ", " ");
                    break;
                case 22:
                    setSoftKeys(" ", " ");
                    break;
                case 24:
                    setSoftKeys(" ", " ");
                    break;
                case 25:
                    mapImages[0] = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                case 26:
                    setSoftKeys(" ", " ");
                    break;
                case 27:
                    setSoftKeys(" ", " ");
                    break;
                case 28:
                    // Leaving the totals zeroes the stage bonuses and shot counters so the next
                    // stage starts its accounting at zero, while score carries on; the backdrop is
                    // dropped too.
                    backgroundImage = null;
                    killScore = 0;
                    timeBonus = 0;
                    accuracyBonus = 0;
                    lifeBonus = 0;
                    hitCount = 0;
                    shotCount = 0;
                    setSoftKeys(" ", " ");
                    break;
                case 29:
                    mapImages[0] = null;
                    System.gc();
                    setSoftKeys(" ", " ");
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Draws the current screen into gfx, or for play into gfxAlt. Most cases repaint static parts
     * only when MenuCanvas.fullRepaint or wasNavigated is set and otherwise redraw only what
     * changes. Any Throwable is swallowed, and frameCount counts only paints that finished.
     */
    @Override
    public final boolean paintScreen(ClipGraphics gfx, ClipGraphics gfxAlt) {
        try {
            // The first paint clears both buffers, measured from the panel's negative origin so
            // the area outside the panel is covered too.
            if (firstFrame) {
                firstFrame = false;
                gfx.setColor(0);
                gfx.fillRect(-MenuCanvas.panelX, -MenuCanvas.panelY, MenuCanvas.screenWidth, MenuCanvas.menuHeight);
                gfxAlt.setColor(0);
                gfxAlt.fillRect(-MenuCanvas.panelX, -MenuCanvas.panelY, MenuCanvas.screenWidth, MenuCanvas.menuHeight);
            }
            // A full repaint or navigation clears the whole canvas and sets forceRepaint.
            if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                gfx.setColor(0);
                gfx.fillRect(-MenuCanvas.panelX, -MenuCanvas.panelY, getWidth(), getHeight());
                MenuCanvas.forceRepaint = true;
            }
            if (!super.paintScreen(gfx, gfxAlt)) {
                switch (MenuCanvas.currentScreen) {
                    case 0:
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                        break;
                    case 1:
                        if (MenuCanvas.fullRepaint) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                            if (null != creditsImage) {
                                gfx.drawImage(creditsImage, (MenuCanvas.panelWidth - creditsImage.getWidth()) / 2, (MenuCanvas.panelHeight - creditsImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 2:
                        if (MenuCanvas.fullRepaint) {
                            gfx.setColor(16777215);
                            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                            if (null != aboutImage) {
                                gfx.drawImage(aboutImage, (MenuCanvas.panelWidth - aboutImage.getWidth()) / 2,
                                        (MenuCanvas.panelHeight - aboutImage.getHeight() < 0 ? 0 : MenuCanvas.panelHeight - aboutImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 3:
                        if (MenuCanvas.fullRepaint) {
                            gfx.setColor(16777215);
                            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                            if (null != menuTitleImage) {
                                gfx.drawImage(menuTitleImage, (MenuCanvas.panelWidth - menuTitleImage.getWidth()) / 2, (MenuCanvas.panelHeight - menuTitleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 4:
                        if (MenuCanvas.fullRepaint) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                            if (null != helpImage) {
                                gfx.drawImage(helpImage, (MenuCanvas.panelWidth - helpImage.getWidth()) / 2, (MenuCanvas.panelHeight - helpImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 5: {
                        int menuH = mainMenuHeight;
                        // Overlay and menu are centred together; menu rows start right under the
                        // overlay.
                        int titleTop = (MenuCanvas.panelHeight - overlayImage.getHeight() - menuH) / 2;
                        int menuY = overlayImage.getHeight() + titleTop;
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                        } else if (MenuCanvas.wasNavigated) {
                            // On navigation only the menu band is redrawn, under a clip.
                            gfx.setClipRect(0, menuY, MenuCanvas.panelWidth, menuH);
                            drawScreen(gfx, false);
                            gfx.popClip();
                        }
                        drawMenuItems(gfx, smallFont, menuY, menuH);
                        break;
                    }
                    case 6: {
                        // Recomputes the list height with a three-quarter cap instead of reading
                        // optionsMenuHeight.
                        int min = Math.min(smallFont.getHeight() * itemCount, MenuCanvas.panelHeight * 3 >> 2);
                        int gapY = smallFont.getHeight() / 3;
                        int titleY = (MenuCanvas.panelHeight - (smallFont.getHeight() + gapY + min)) / 2;
                        int top = titleY + smallFont.getHeight() + gapY;
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                        } else if (MenuCanvas.wasNavigated) {
                            gfx.setClipRect(0, top - 1, MenuCanvas.panelWidth, min + 1);
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                            gfx.popClip();
                        }
                        if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[40]).append(" -");
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, titleY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                        }
                        drawMenuItems(gfx, smallFont, top, min);
                        break;
                    }
                    case 10: {
                        // Each column is as wide as the wider of its header and digit template.
                        // Example: panel 176 and widths 20, 40 and 50 give pad (176 - 110) / 3 / 2
                        // = 11, columns at 11, 53 and 115, and two pads between columns.
                        int rankW = Math.max(smallFont.getStringWidth(MenuCanvas.strings[22]), digitFont.getStringWidth("00"));
                        int levelW = Math.max(smallFont.getStringWidth(MenuCanvas.strings[24]), digitFont.getStringWidth("00000"));
                        int scoreW = Math.max(smallFont.getStringWidth(MenuCanvas.strings[23]), digitFont.getStringWidth("0000000"));
                        int pad = (MenuCanvas.panelWidth - (rankW + levelW + scoreW)) / 3 / 2;
                        int colRankX = pad;
                        int colLevelX = pad + rankW + pad + pad;
                        int colScoreX = colLevelX + levelW + pad + pad;
                        int lineH = smallFont.getHeight();
                        int gap = lineH / 3;
                        int rowH = smallFont.getHeight();
                        int itemH = digitFont.getHeight();
                        int visibleH = MenuCanvas.panelHeight - (gap + lineH + gap + rowH + gap);
                        int rows = Math.min(visibleH / itemH, 10);
                        int arrowH = 0;
                        // When fewer than 10 rows fit, one row is given up for two half-row
                        // arrows.
                        if (rows < 10) {
                            rows--;
                            arrowH = itemH / 2;
                        }
                        int topY = gap;
                        if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            drawScreen(gfx, false);
                        }
                        if (arrowH > 0 && (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated)) {
                            if (scoreScroll > 0) {
                                drawArrow(gfx, MenuCanvas.panelWidth / 2, topY + lineH + gap, 2, arrowH, 16711680);
                            }
                            if (scoreScroll < 10 - rows) {
                                drawArrow(gfx, MenuCanvas.panelWidth / 2, topY + lineH + gap + arrowH + rowH + gap + rows * itemH, 0, arrowH, 16711680);
                            }
                        }
                        if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            smallFont.textColor = 16711680;
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[41]).append(" -");
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, topY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            smallFont.textColor = 7829367;
                            smallFont.drawString(gfx, MenuCanvas.strings[22], colRankX + (rankW - smallFont.getStringWidth(MenuCanvas.strings[22])) / 2, topY + lineH + gap + arrowH, Graphics.TOP | Graphics.LEFT);
                            smallFont.drawString(gfx, MenuCanvas.strings[24], colLevelX + (levelW - smallFont.getStringWidth(MenuCanvas.strings[24])) / 2, topY + lineH + gap + arrowH, Graphics.TOP | Graphics.LEFT);
                            smallFont.drawString(gfx, MenuCanvas.strings[23], colScoreX + (scoreW - smallFont.getStringWidth(MenuCanvas.strings[23])) / 2, topY + lineH + gap + arrowH, Graphics.TOP | Graphics.LEFT);
                        }
                        int rowY = topY + (lineH + gap + arrowH + rowH + gap);
                        // Rows are redrawn only on a full repaint or navigation.
                        if (!MenuCanvas.fullRepaint && !MenuCanvas.wasNavigated) {
                            break;
                        }
                        for (int k = 0; k < rows; k++) {
                            // Rank is two digits and the score zero-padded to seven, so 45000
                            // shows as 0045000.
                            int rank = k + scoreScroll + 1;
                            MenuCanvas.textBuilder.setLength(0);
                            if (rank < 10) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            MenuCanvas.textBuilder.append(rank);
                            digitFont.drawString(gfx, MenuCanvas.textBuilder.toString(), colRankX + (rankW - digitFont.getStringWidth(MenuCanvas.textBuilder.toString())) / 2, rowY, Graphics.TOP | Graphics.LEFT);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append((char) highScores[k + scoreScroll][1]);
                            MenuCanvas.textBuilder.append((char) highScores[k + scoreScroll][2]);
                            MenuCanvas.textBuilder.append((char) highScores[k + scoreScroll][3]);
                            MenuCanvas.textBuilder.append((char) highScores[k + scoreScroll][4]);
                            MenuCanvas.textBuilder.append((char) highScores[k + scoreScroll][5]);
                            digitFont.drawString(gfx, MenuCanvas.textBuilder.toString(), colLevelX + (levelW - digitFont.getStringWidth(MenuCanvas.textBuilder.toString())) / 2, rowY, Graphics.TOP | Graphics.LEFT);
                            int value = highScores[k + scoreScroll][6];
                            MenuCanvas.textBuilder.setLength(0);
                            if (value < 1000000) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            if (value < 100000) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            if (value < 10000) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            if (value < 1000) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            if (value < 100) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            if (value < 10) {
                                MenuCanvas.textBuilder.append("0");
                            }
                            MenuCanvas.textBuilder.append(value);
                            digitFont.drawString(gfx, MenuCanvas.textBuilder.toString(), colScoreX + (scoreW - digitFont.getStringWidth(MenuCanvas.textBuilder.toString())) / 2, rowY, Graphics.TOP | Graphics.LEFT);
                            rowY += itemH;
                        }
                        break;
                    }
                    case 14: {
                        // The title band is drawn only on a full repaint; the text box is redrawn
                        // whenever the text moves.
                        gfx.setClipRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                        int lineH = smallFont.getHeight();
                        int gap = lineH / 3;
                        int titleY = gap;
                        if (MenuCanvas.fullRepaint) {
                            gfx.setClipRect(0, 0, MenuCanvas.panelWidth, gap + smallFont.getHeight());
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                            gfx.popClip();
                        }
                        if (needsRedraw || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            gfx.setClipRect(0, gap + smallFont.getHeight(), MenuCanvas.panelWidth, boxHeight);
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                            gfx.popClip();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[42]).append(" -");
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, titleY, MenuCanvas.textBuilder.toString(), 0);
                            drawText(gfx, 1, gap + smallFont.getHeight());
                        }
                        gfx.popClip();
                        break;
                    }
                    case 15:
                        // Screen 15 uses the whole panel for text without a title.
                        gfx.setClipRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                        if (needsRedraw || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                            drawText(gfx, 1, 0);
                        }
                        gfx.popClip();
                        break;
                    case 17: {
                        gfx.setClipRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                        int lineH = smallFont.getHeight();
                        int gap = lineH / 3;
                        int titleY = gap;
                        if (MenuCanvas.fullRepaint) {
                            gfx.setClipRect(0, 0, MenuCanvas.panelWidth, gap + smallFont.getHeight());
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                            gfx.popClip();
                        }
                        if (needsRedraw || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            gfx.setClipRect(0, gap + smallFont.getHeight(), MenuCanvas.panelWidth, boxHeight);
                            drawScreen(gfx, false);
                            drawScreen(gfx, true);
                            gfx.popClip();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[45]).append(" -");
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, titleY, MenuCanvas.textBuilder.toString(), 0);
                            drawText(gfx, 1, gap + smallFont.getHeight());
                        }
                        gfx.popClip();
                        break;
                    }
                    case 18: {
                        int gap = smallFont.getHeight() / 3;
                        // Title line, gap and list are centred as one block.
                        int baseY = smallFont.getHeight() + gap + levelMenuHeight;
                        int titleY = (MenuCanvas.panelHeight - baseY) / 2;
                        int listTop = titleY + smallFont.getHeight() + gap;
                        if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            drawScreen(gfx, false);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[21]).append(" -");
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, titleY, MenuCanvas.textBuilder.toString(), 0);
                        }
                        drawMenuItems(gfx, smallFont, listTop, levelMenuHeight);
                        break;
                    }
                    case 20:
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                        }
                        drawStoryImage(gfx);
                        drawStoryText(gfx);
                        break;
                    case 21: {
                        // The bar fills min(loadStep, 9) ninths of three quarters of the panel
                        // width; with panel 176 and loadStep 3 that is 132 * 3 / 9 = 44 pixels.
                        // Only the fill is drawn each frame, the frame on full repaints.
                        int top = (MenuCanvas.panelHeight - smallFont.getHeight() * 3) / 2;
                        int barW = MenuCanvas.panelWidth * 3 / 4;
                        int barH = smallFont.getHeight();
                        int barX = (MenuCanvas.panelWidth - barW) / 2;
                        int barY = top + smallFont.getHeight() * 2;
                        int fill = Math.min(loadStep, 9);
                        if (MenuCanvas.fullRepaint) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                            smallFont.textColor = 16777215;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, top, MenuCanvas.strings[20], 0);
                            gfx.setColor(16711680);
                            gfx.drawRect(barX - 3, barY - 3, barW + 5, barH + 5);
                            gfx.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
                        }
                        gfx.setColor(16711680);
                        gfx.fillRect(barX, barY, barW * fill / 9, barH);
                        break;
                    }
                    case 22:
                        // Play frames go to gfxAlt.
                        drawPlayfield(gfxAlt);
                        break;
                    case 23:
                        if (MenuCanvas.fullRepaint) {
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[33]).append(" -");
                            smallFont.textColor = 16711680;
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), MenuCanvas.panelWidth / 2, MenuCanvas.panelHeight / 2 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    case 24: {
                        int menuH = pauseMenuHeight;
                        int gap = smallFont.getHeight() / 3;
                        int titleY = (MenuCanvas.panelHeight - (smallFont.getHeight() + gap + menuH)) / 2;
                        int listTop = titleY + smallFont.getHeight() + gap;
                        if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            // The backdrop is drawn into gfxAlt while the title and items go to
                            // gfx.
                            drawScreen(gfxAlt, false);
                            drawScreen(gfxAlt, true);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append("- ").append(MenuCanvas.strings[33]).append(" -");
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, titleY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                        }
                        drawMenuItems(gfx, smallFont, listTop, menuH);
                        break;
                    }
                    case 25:
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                        }
                        drawStoryImage(gfx);
                        drawStoryText(gfx);
                        break;
                    case 26: {
                        int gap = smallFont.getHeight() / 3;
                        // Block height is five lines and three gaps with retries left, four lines
                        // and one gap without.
                        int top = (MenuCanvas.panelHeight - (smallFont.getHeight() * (retries > 0 ? 5 : 4) + gap * (retries > 0 ? 3 : 1))) / 2;
                        int listH = Math.min(smallFont.getHeight() * itemCount, MenuCanvas.panelHeight * 3 / 4);
                        int listY = top + smallFont.getHeight() * 4 + gap * 3;
                        if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                            MenuCanvas.textBuilder.setLength(0);
                            if (retries > 0) {
                                MenuCanvas.textBuilder.append("- ");
                            }
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[17]);
                            if (retries > 0) {
                                MenuCanvas.textBuilder.append(" -");
                            }
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, top, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            int levelY = top + smallFont.getHeight() + gap;
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[24]).append(": ");
                            MenuCanvas.textBuilder.append(selectedLevel + 1);
                            smallFont.textColor = 16777215;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, levelY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            int scoreY = levelY + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[23]).append(": ");
                            MenuCanvas.textBuilder.append(score);
                            smallFont.textColor = 16777215;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, scoreY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            int retriesY = scoreY + smallFont.getHeight() + gap;
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[107]).append(": ").append(retries);
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, retriesY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                        }
                        if (retries > 0) {
                            // True only for navigation without a full repaint; then just the list
                            // band is cleared before redrawing.
                            if ((MenuCanvas.fullRepaint || MenuCanvas.wasNavigated) && !MenuCanvas.fullRepaint) {
                                gfx.setColor(0);
                                gfx.fillRect(0, listY, MenuCanvas.panelWidth, listH);
                            }
                            drawMenuItems(gfx, smallFont, listY, listH);
                        }
                        break;
                    }
                    case 27:
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                            int gap = smallFont.getHeight() / 3;
                            // Six lines and one gap, centred.
                            int lineSpan = smallFont.getHeight() * 6 + gap;
                            int top = MenuCanvas.panelHeight - lineSpan >> 1;
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[24]).append(" ").append(selectedLevel + 1).append(": ").append(MenuCanvas.strings[112]);
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, top, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            smallFont.textColor = 16777215;
                            int y1 = top + (smallFont.getHeight() + gap);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[113]).append(":");
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), 0, y1, Graphics.TOP | Graphics.LEFT);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(killScore);
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.textBuilder.toString()), y1, Graphics.TOP | Graphics.LEFT);
                            int y2 = y1 + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[111]).append("+:");
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), 0, y2, Graphics.TOP | Graphics.LEFT);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(lifeBonus);
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.textBuilder.toString()), y2, Graphics.TOP | Graphics.LEFT);
                            int y3 = y2 + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[72]).append("+:");
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), 0, y3, Graphics.TOP | Graphics.LEFT);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(timeBonus);
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.textBuilder.toString()), y3, Graphics.TOP | Graphics.LEFT);
                            int y4 = y3 + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[73]).append("+:");
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), 0, y4, Graphics.TOP | Graphics.LEFT);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(accuracyBonus);
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.textBuilder.toString()), y4, Graphics.TOP | Graphics.LEFT);
                            int y5 = y4 + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            // With no shots the percentage prints 0 instead of dividing by zero.
                            MenuCanvas.textBuilder.append("(").append(shotCount == 0 ? 0 : hitCount * 100 / shotCount).append("%)");
                            smallFont.drawString(gfx, MenuCanvas.textBuilder.toString(), MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.textBuilder.toString()), y5, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 28:
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                            int gap = smallFont.getHeight() / 3;
                            int lineSpan = smallFont.getHeight() * 5 + gap * 2;
                            int top = MenuCanvas.panelHeight - lineSpan >> 1;
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[24]).append(" ").append(selectedLevel + 1).append(": ").append(MenuCanvas.strings[70]);
                            smallFont.textColor = 16711680;
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, top, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            smallFont.textColor = 16777215;
                            int y1 = top + (smallFont.getHeight() + gap);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[71]).append(":");
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, y1, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            int y2 = y1 + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            // Stage total is the sum of the four parts already added to score.
                            MenuCanvas.textBuilder.append(killScore + lifeBonus + accuracyBonus + timeBonus);
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, y2, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            int y3 = y2 + (smallFont.getHeight() + gap);
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(MenuCanvas.strings[74]).append(":");
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, y3, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                            int y4 = y3 + smallFont.getHeight();
                            MenuCanvas.textBuilder.setLength(0);
                            MenuCanvas.textBuilder.append(score);
                            smallFont.drawCentered(gfx, MenuCanvas.panelWidth, y4, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 29:
                        if (MenuCanvas.fullRepaint) {
                            drawScreen(gfx, false);
                        }
                        drawStoryImage(gfx);
                        drawStoryText(gfx);
                        break;
                    default:
                        break;
                }
            }
            frameCount++;
        } catch (Throwable th) {
        }
        return true;
    }

    /**
     * Maps soft-key commands to the same actions as the select key in updateScreen. Labels are
     * compared by reference, so setSoftKeys must have been given the same MenuCanvas.strings
     * objects compared here; a handled command is cleared so it is not processed again.
     */
    @Override
    public final boolean handleCommand() {
        boolean handled = false;
        if (!super.handleCommand()) {
            switch (MenuCanvas.currentScreen) {
                case 0:
                    handled = true;
                    break;
                case 1:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        MenuCanvas.changeScreen(2, true);
                    }
                    handled = true;
                    break;
                case 2:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        MenuCanvas.changeScreen(5, true);
                    }
                    handled = true;
                    break;
                case 3:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        MenuCanvas.changeScreen(4, true);
                    }
                    handled = true;
                    break;
                case 4:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        MenuCanvas.changeScreen(1, true);
                    }
                    handled = true;
                    break;
                case 5:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[37]) {
                        activateMainItem();
                    }
                    handled = true;
                    break;
                case 6:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[37]) {
                        activateOptionItem();
                    }
                    handled = true;
                    break;
                case 9:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[30]) {
                        recordScore(score, playerName);
                        MenuCanvas.changeScreen(10, true);
                    }
                    handled = true;
                    break;
                case 10:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[44]) {
                        MenuCanvas.changeScreen(5, true);
                    }
                    handled = true;
                    break;
                case 14:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[44]) {
                        MenuCanvas.popScreen();
                    }
                    handled = true;
                    break;
                case 15:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[30]) {
                        MenuCanvas.changeScreen(21, true);
                    }
                    handled = true;
                    break;
                case 17:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[44]) {
                        MenuCanvas.popScreen();
                    }
                    handled = true;
                    break;
                case 18:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[37]) {
                        confirmItem();
                    }
                    handled = true;
                    break;
                case 20:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[31]) {
                        if (!advanceText(1 + selectedLevel)) {
                            if (levelType == 7) {
                                MenuCanvas.changeScreen(15, true);
                            } else {
                                MenuCanvas.changeScreen(21, true);
                            }
                        }
                    } else if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        if (levelType == 7) {
                            MenuCanvas.changeScreen(15, true);
                        } else {
                            MenuCanvas.changeScreen(21, true);
                        }
                    }
                    handled = true;
                    break;
                case 22:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[29]) {
                        // The pause command stops audio before opening the pause menu.
                        MenuCanvas.requestStop();
                        MenuCanvas.requestClose();
                        setScreen(24);
                    }
                    handled = true;
                    break;
                case 23:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[44]) {
                        MenuCanvas.popScreen();
                    }
                    handled = true;
                    break;
                case 24:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[37]) {
                        activatePauseItem();
                    }
                    handled = true;
                    break;
                case 25:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[31]) {
                        if (!advanceText(9)) {
                            MenuCanvas.changeScreen(26, true);
                        }
                    } else if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        setScreen(26);
                    }
                    handled = true;
                    break;
                case 26:
                    // Either label is accepted because screen 26 sets 30 or 37 depending on
                    // retries.
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[30] || MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[37]) {
                        activateResult();
                    }
                    handled = true;
                    break;
                case 27:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[30]) {
                        MenuCanvas.changeScreen(28, true);
                    }
                    handled = true;
                    break;
                case 28:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[30]) {
                        advanceLevel();
                    }
                    handled = true;
                    break;
                case 29:
                    if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[31]) {
                        if (!advanceText(10)) {
                            if (score > highScores[9][6]) {
                                MenuCanvas.changeScreen(9, true);
                            } else {
                                MenuCanvas.changeScreen(10, true);
                            }
                        }
                    } else if (MenuCanvas.pendingCommand.getLabel() == MenuCanvas.strings[16]) {
                        if (score > highScores[9][6]) {
                            MenuCanvas.changeScreen(9, true);
                        } else {
                            MenuCanvas.changeScreen(10, true);
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            // Only commands claimed by a case are cleared.
            if (handled) {
                MenuCanvas.pendingCommand = null;
                MenuCanvas.pendingDisplayable = null;
            }
        }
        return true;
    }

    @Override
    public final void onFrameEnd() {
        // Does nothing before the first screen. Play and loading (21, 22) go to the pause menu 24,
        // any other screen to notice screen 23, unless one of those is current or pending; both
        // paths request a full repaint and set pendingExit for updateScreen.
        if (MenuCanvas.currentScreen <= 0) {
            return;
        }
        if (MenuCanvas.currentScreen != 22 && MenuCanvas.currentScreen != 21) {
            if (MenuCanvas.currentScreen != 23 && MenuCanvas.currentScreen != 24 && MenuCanvas.pendingScreen != 23 && MenuCanvas.pendingScreen != 24) {
                setScreen(23);
            }
            MenuCanvas.nextFullRepaint = true;
            pendingExit = true;
            return;
        }
        if (MenuCanvas.currentScreen != 23 && MenuCanvas.currentScreen != 24 && MenuCanvas.pendingScreen != 23 && MenuCanvas.pendingScreen != 24) {
            setScreen(24);
        }
        MenuCanvas.nextFullRepaint = true;
        pendingExit = true;
    }

    /**
     * Same rule drawMenuItems uses: height over line height, made odd by taking one off an even
     * count, and a list needs three or more rows. Example: height 40 with 12-pixel lines gives 3
     * rows; height 30 gives 2, cut to 1, so the carousel is used.
     */
    public final boolean canScrollMainMenu() {
        int lineH = smallFont.getHeight();
        int steps = mainMenuHeight / lineH;
        if ((steps & 1) == 0) {
            steps--;
        }
        if (steps >= 3) {
            return true;
        }
        return false;
    }

    public final void activateMainItem() {
        switch (menuItems[itemIndex]) {
            case 38:
                // With no level beyond 0 open, level select is skipped and level 0 starts at once.
                if (getDifficulty() == 0) {
                    screenMode = -1;
                    selectedLevel = 0;
                    startLevel(0);
                    return;
                }
                setScreen(18);
                return;
            case 40:
                setScreen(6);
                return;
            case 41:
                MenuCanvas.changeScreen(10, true);
                return;
            case 42:
                setScreen(14);
                return;
            case 43:
                MenuCanvas.requestStop();
                MenuCanvas.requestClose();
                // Audio is stopped before screen -9.
                setScreen(-9);
                break;
            case 45:
                setScreen(17);
                return;
            default:
                break;
        }
    }

    public final boolean canScrollOptions() {
        int lineH = smallFont.getHeight();
        int steps = optionsMenuHeight / lineH;
        if ((steps & 1) == 0) {
            steps--;
        }
        if (steps >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Moves on after the totals without resetting score, so it adds up over a run. Levels 0 to 5
     * lead to the next level's story and raise and save unlockedLevel; level 6 leads to level 7
     * only when cleared or the cheat is set; otherwise bossDefeated is saved once and the closing
     * story follows.
     */
    public final void advanceLevel() {
        if (selectedLevel < 6) {
            selectedLevel++;
            levelType = levelTypeTable[selectedLevel];
            if (unlockedLevel < selectedLevel) {
                unlockedLevel = selectedLevel;
                saveData();
            }
            setScreen(20);
            return;
        }
        if (selectedLevel == 6 && (cleared || MenuCanvas.cheatEnabled)) {
            selectedLevel++;
            levelType = levelTypeTable[selectedLevel];
            setScreen(20);
            return;
        }
        if (!bossDefeated) {
            bossDefeated = true;
            saveData();
        }
        setScreen(29);
    }

    /**
     * Each toggle is saved at once; navigated makes the list redraw with the new on or off label.
     */
    public final void activateOptionItem() {
        switch (menuItems[itemIndex]) {
            case 32:
                sfxOn = !sfxOn;
                saveData();
                MenuCanvas.navigated = true;
                return;
            case 36:
                musicOn = !musicOn;
                saveData();
                // Music toggling also sends a mute request.
                MenuCanvas.setMuteRequest(!musicOn);
                MenuCanvas.navigated = true;
                return;
            case 44:
                MenuCanvas.popScreen();
                break;
            default:
                break;
        }
    }

    public final boolean canScrollLevelSelect() {
        int lineH = smallFont.getHeight();
        int steps = levelMenuHeight / lineH;
        if ((steps & 1) == 0) {
            steps--;
        }
        if (steps >= 3) {
            return true;
        }
        return false;
    }

    /**
     * The last entry is back. When cleared is set the entry before it starts level 7; otherwise
     * the row index is the level index, matching the one-entry-per-level list. screenMode 1 is set
     * before the story screen.
     */
    public final void confirmItem() {
        if (itemIndex == itemCount - 1) {
            MenuCanvas.popScreen();
            return;
        }
        screenMode = 1;
        if (cleared && itemIndex == itemCount - 2) {
            startLevel(7);
            return;
        }
        startLevel(itemIndex);
    }

    public final boolean canScrollPause() {
        int lineH = smallFont.getHeight();
        int steps = pauseMenuHeight / lineH;
        if ((steps & 1) == 0) {
            steps--;
        }
        if (steps >= 3) {
            return true;
        }
        return false;
    }

    public final void activatePauseItem() {
        switch (menuItems[itemIndex]) {
            case 34:
                // Resume returns to play and restarts the level track.
                MenuCanvas.popScreen();
                if (musicOn) {
                    MenuCanvas.playTrack(currentTrack, true);
                }
                roundOver = false;
                return;
            case 35:
                // Quit clears both flags and returns to the main menu.
                roundOver = false;
                gameWon = false;
                MenuCanvas.changeScreen(5, true);
                break;
            case 40:
                setScreen(6);
                return;
            case 42:
                setScreen(14);
                return;
            case 45:
                setScreen(17);
                return;
            default:
                break;
        }
    }

    /**
     * Retry spends one retry and reloads the same level with score unchanged; otherwise, or with
     * none left, a score above the lowest row goes to name entry and any other to the table.
     */
    public final void activateResult() {
        if (retries > 0) {
            if (menuItems[itemIndex] == 18) {
                retries--;
                MenuCanvas.changeScreen(21, true);
                return;
            }
            if (score > highScores[9][6]) {
                setScreen(9);
                return;
            }
            MenuCanvas.changeScreen(10, true);
            return;
        }
        if (score > highScores[9][6]) {
            setScreen(9);
            return;
        }
        MenuCanvas.changeScreen(10, true);
    }

    /**
     * Appends the label of every bit set in flags, in keyNameTable order and separated by commas.
     * Example: 33024 is 256 | 32768, so it appends "8, " followed by strings[61].
     */
    public final void appendKeyNames(StringBuffer buffer, int flags) {
        int first = 1;
        for (int i = 0; i < 19; i++) {
            if ((flags & keyNameTable[i][0]) != 0) {
                if (first == 0) {
                    buffer.append(", ");
                }
                if (keyNameTable[i][1] < 0) {
                    buffer.append(-(keyNameTable[i][1] + 1));
                } else {
                    buffer.append(MenuCanvas.strings[keyNameTable[i][1]]);
                }
                first = 0;
            }
        }
    }

    /**
     * Starts a run: score parts, counters and timers are zeroed, 3 retries and 10 lives given, and
     * the level track chosen before the story screen opens.
     */
    public final void startLevel(int level) {
        selectedLevel = level;
        levelType = levelTypeTable[level];
        score = 0;
        killScore = 0;
        timeBonus = 0;
        accuracyBonus = 0;
        lifeBonus = 0;
        retries = 3;
        hitCount = 0;
        shotCount = 0;
        timers[0] = 0;
        timers[1] = 0;
        timers[2] = 0;
        lives = 10;
        currentTrack = level;
        MenuCanvas.changeScreen(20, true);
    }

    public final void scrollText(int upMask, int downMask) {
        // isHeld, not a release, so holding a key keeps scrolling.
        if (MenuCanvas.isHeld(upMask)) {
            scrollUp();
        }
        if (MenuCanvas.isHeld(downMask)) {
            scrollDown();
        }
        // needsRedraw stays set once navigation happened this frame.
        needsRedraw = needsRedraw || MenuCanvas.navigated;
    }

    /**
     * Shows an odd number of rows centred on the selection, or a single "< item >" carousel when
     * fewer than three fit. Example: height 60, 12-pixel rows, six items and selection 4 give 5
     * rows; first is 4 - 2 = 2, clamped to 6 - 5 = 1, so items 1 to 5 show.
     */
    public final void drawMenuItems(ClipGraphics gfx, BitmapFont font, int top, int height) {
        int itemH = font.getHeight();
        int rows = height / itemH;
        if ((rows & 1) == 0) {
            rows--;
        }
        if (rows >= 3) {
            int blockH = rows * itemH;
            int startY;
            if (rows <= itemCount) {
                // A short list is centred in the area by its own height.
                startY = top + (height - blockH) / 2;
            } else {
                startY = top + (height - itemCount * itemH) / 2;
            }
            int first = itemIndex - rows / 2;
            if (first > itemCount - rows) {
                first = itemCount - rows;
            }
            if (first < 0) {
                first = 0;
            }
            int lineY = startY;
            for (int row = 0; row < rows; row++) {
                int idx = first + row;
                if (idx < itemCount) {
                    MenuCanvas.textBuilder.setLength(0);
                    MenuCanvas.textBuilder.append(MenuCanvas.strings[menuItems[idx]]);
                    if (menuItems[idx] == 36) {
                        MenuCanvas.textBuilder.append(" : ").append(musicOn ? MenuCanvas.strings[26] : MenuCanvas.strings[27]);
                    }
                    if (menuItems[idx] == 32) {
                        MenuCanvas.textBuilder.append(" : ").append(sfxOn ? MenuCanvas.strings[26] : MenuCanvas.strings[27]);
                    }
                    // Level entries get their position as number, so the first is level 1.
                    if (menuItems[idx] == 24) {
                        MenuCanvas.textBuilder.append(" : ").append(idx + 1);
                    }
                    int textY = lineY + itemH * row + (itemH - font.getHeight()) / 2;
                    // The selected row gets a highlight band and white text; others are grey.
                    if (itemIndex == idx) {
                        int textW = font.getStringWidth(MenuCanvas.textBuilder.toString());
                        drawRuler(gfx, (MenuCanvas.panelWidth - textW) / 2, textY, textW, font.getHeight());
                        font.textColor = 16777215;
                    } else {
                        font.textColor = 7829367;
                    }
                    // Without a full repaint or navigation only the selected row is drawn again.
                    if (MenuCanvas.fullRepaint || MenuCanvas.wasNavigated || itemIndex == idx) {
                        font.drawCentered(gfx, MenuCanvas.panelWidth, textY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
            // Carousel: only the selected item, with arrows either side.
            int rowY = top + (height - itemH) / 2;
            MenuCanvas.textBuilder.setLength(0);
            MenuCanvas.textBuilder.append("< ");
            MenuCanvas.textBuilder.append(MenuCanvas.strings[menuItems[itemIndex]]);
            if (menuItems[itemIndex] == 36) {
                MenuCanvas.textBuilder.append(" : ").append(musicOn ? MenuCanvas.strings[26] : MenuCanvas.strings[27]);
            }
            if (menuItems[itemIndex] == 32) {
                MenuCanvas.textBuilder.append(" : ").append(sfxOn ? MenuCanvas.strings[26] : MenuCanvas.strings[27]);
            }
            if (menuItems[itemIndex] == 24) {
                MenuCanvas.textBuilder.append(" : ").append(itemIndex + 1);
            }
            MenuCanvas.textBuilder.append(" >");
            int textY = rowY + (itemH - font.getHeight()) / 2;
            int textW = font.getStringWidth(MenuCanvas.textBuilder.toString());
            drawRuler(gfx, (MenuCanvas.panelWidth - textW) / 2, textY, textW, font.getHeight());
            font.textColor = 16777215;
            font.drawCentered(gfx, MenuCanvas.panelWidth, textY, MenuCanvas.textBuilder.toString(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a grey band of height h across the full 180-pixel field width from x = 0.
     */
    public final void drawRuler(ClipGraphics gfx, int x, int y, int w, int h) {
        gfx.setColor(7829367);
        gfx.fillRect(0, y, viewWidth + (viewWidth >> 1), 1);
        gfx.fillRect(0, y + 1, viewWidth + (viewWidth >> 1), 1);
        gfx.fillRect(0, y + 2, viewWidth + (viewWidth >> 1), h - 4);
        gfx.fillRect(0, y + h - 2, viewWidth + (viewWidth >> 1), 1);
        gfx.fillRect(0, y + h - 1, viewWidth + (viewWidth >> 1), 1);
    }

    /**
     * Appends to out the longest run of text from textPos that fits width, ending before a space,
     * and moves textPos past it. Leading spaces are skipped first. When the run would overflow,
     * the scan backs up to the previous space; the text has to contain one there.
     */
    public final void wrapLine(String text, int width, StringBuffer out) {
        boolean wrapped = false;
        while (text.charAt(textPos) == ' ') {
            textPos++;
        }
        int len = 0;
        while (len < text.length() - textPos && !wrapped) {
            // Width of len characters from textPos; once it passes width, len is the first length
            // that does not fit.
            if (smallFont.getSubstringWidth(text, textPos, len) > width) {
                while (text.charAt(textPos + len) != ' ') {
                    len--;
                }
                wrapped = true;
            } else {
                len++;
            }
        }
        out.append(text.substring(textPos, textPos + len));
        textPos += len;
    }

    /**
     * Wraps text into up to ten lines of textLines; an exception from wrapLine ends wrapping with
     * the lines made so far, and typing restarts at character 0.
     */
    public final void wrapText(String text, int width) {
        try {
            textPos = 0;
            lineCount = 0;
            for (int line = 0; line < 10; line++) {
                textLines[line].setLength(0);
                if (textPos >= text.length()) {
                    break;
                }
                wrapLine(text, width, textLines[line]);
                lineCount++;
            }
        } catch (Throwable th) {
        }
        charIndex = 0;
    }

    public final boolean advanceText(int page) {
        boolean more = true;
        if (charIndex >= charLimit) {
            charIndex = 0;
            charLimit = 0;
            firstLine += visibleLines;
            if (firstLine >= lineCount) {
                pageIndex++;
                if (pageIndex >= storyPages[page][0]) {
                    pageIndex = storyPages[page][0] - 1;
                    more = false;
                } else {
                    MenuCanvas.nextFullRepaint = true;
                    layoutPage(page);
                }
            } else {
                MenuCanvas.nextFullRepaint = true;
                for (int j = 0; j < visibleLines; j++) {
                    if (j + firstLine < lineCount) {
                        // charLimit becomes the character count of the new screenful.
                        charLimit += textLines[j + firstLine].toString().length();
                    }
                }
            }
        } else {
            MenuCanvas.nextFullRepaint = true;
            charIndex = charLimit;
        }
        return more;
    }

    /**
     * Lays out a story page: text area and line count in the lower half, picture placed off to the
     * right in the upper half, and the page's string wrapped to the panel width less "WW".
     */
    public final void layoutPage(int page) {
        int wWidth = smallFont.getStringWidth("WW");
        textAreaH = MenuCanvas.panelHeight / 2;
        visibleLines = textAreaH / smallFont.getHeight();
        firstLine = 0;
        charIndex = 0;
        charLimit = 0;
        textMarginX = wWidth / 2;
        int width = mapImages[pageIndex].getWidth();
        int height = mapImages[pageIndex].getHeight();
        // Starts one panel width right of centre so drawStoryImage slides it in.
        imageX = MenuCanvas.panelWidth + (MenuCanvas.panelWidth - width) / 2;
        imageY = (MenuCanvas.panelHeight / 2 - height) / 2;
        wrapText(MenuCanvas.strings[storyPages[page][pageIndex * 2 + 1]], MenuCanvas.panelWidth - wWidth);
        textStartY = MenuCanvas.panelHeight / 2;
        for (int i = 0; i < visibleLines; i++) {
            if (i + firstLine < lineCount) {
                charLimit += textLines[i + firstLine].toString().length();
            }
        }
    }

    /**
     * Slides the picture left by up to 30 pixels per paint until it is centred, redrawing only
     * while it moves or on a full repaint; the previous page's picture moves one panel width to
     * its left. Example: panel 176 and picture 120 give centre 28 from 204, drawn at 174, 144,
     * 114, 84, 54 and 28.
     */
    public final void drawStoryImage(ClipGraphics gfx) {
        int width = mapImages[pageIndex].getWidth();
        int height = mapImages[pageIndex].getHeight();
        int centerX = (MenuCanvas.panelWidth - width) / 2;
        int scrollX = Math.max(imageX - 30, centerX);
        if (scrollX != imageX || MenuCanvas.fullRepaint) {
            gfx.setColor(0);
            // The old position is cleared to black before drawing at the new one.
            gfx.fillRect(imageX, imageY, width, height);
            if (pageIndex > 0) {
                gfx.fillRect(imageX - MenuCanvas.panelWidth, imageY, width, height);
            }
            imageX = scrollX;
            gfx.drawImage(mapImages[pageIndex], imageX, imageY, Graphics.TOP | Graphics.LEFT);
            if (pageIndex > 0) {
                gfx.drawImage(mapImages[pageIndex - 1], imageX - MenuCanvas.panelWidth, imageY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the first charIndex characters of the visible lines and then moves charIndex on by
     * one. Example: lines "ABC" and "DE" with charIndex 4: the first line is complete and drawn
     * only on a full repaint, the second shows "D".
     */
    public final void drawStoryText(ClipGraphics gfx) {
        int offset = 0;
        smallFont.textColor = 16777215;
        for (int line = 0; line < visibleLines; line++) {
            if (line + firstLine < lineCount) {
                String lineText = textLines[line + firstLine].toString();
                int length = lineText.length();
                if (charIndex > offset) {
                    if (charIndex < offset + length + 1) {
                        smallFont.drawString(gfx, lineText.substring(0, charIndex - offset), textMarginX, textStartY + line * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    } else if (MenuCanvas.fullRepaint) {
                        smallFont.drawString(gfx, lineText, textMarginX, textStartY + line * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    offset += length;
                }
            }
        }
        // Stops one past charLimit, so the last partial line is drawn in full.
        if (charIndex <= charLimit) {
            charIndex++;
        }
    }

    /**
     * Backdrop for menus and play. gameWon paints plain black; mode 0 paints the menu background
     * with the overlay on the main menu; mode 1 paints layer 0 when playing is false, and when
     * true the foreground layer on levels 1, 2, 3, 5, 6 and 7, the scrolling-view cursor and the
     * HUD.
     */
    public final void drawScreen(ClipGraphics gfx, boolean playing) {
        if (gameWon) {
            gfx.setClipRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
            gfx.setColor(0);
            gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
            gfx.popClip();
            return;
        }
        switch (screenMode) {
            case 0:
                gfx.setClipRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                if (null != backgroundImage) {
                    gfx.setColor(3815236);
                    gfx.fillRect(0, 0, MenuCanvas.panelWidth, MenuCanvas.panelHeight);
                    gfx.drawImage(backgroundImage, 0, MenuCanvas.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
                    if (MenuCanvas.currentScreen == 5) {
                        gfx.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                gfx.popClip();
                return;
            case 1:
                // The field clip is 180 by 156 from y = 24, under the HUD strip.
                gfx.setClipRect(0, 24, viewWidth + (viewWidth >> 1), viewHeight + (viewHeight >> 1));
                if (playing) {
                    switch (selectedLevel) {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            drawScaledImage(gfx, layerImages[1], 0, 0, false);
                            break;
                        default:
                            break;
                    }
                    if (viewMode == 1) {
                        drawScaledImage(gfx, cursorImage, (cursorX >> 16) - cursorOffsetX[viewMode], (cursorY >> 16) - cursorOffsetY[viewMode], false);
                    }
                    drawHud(gfx);
                } else {
                    drawScaledImage(gfx, layerImages[0], 0, 0, false);
                }
                gfx.popClip();
                break;
            default:
                break;
        }
    }

    public final void buildHelpText() {
        MenuCanvas.textBuilder.setLength(0);
        // Tags such as <ac>, <al> and <ar> are written before lines and passed on to showText with
        // the text.
        MenuCanvas.textBuilder.append("<ac>").append(MenuCanvas.strings[76]).append("\n\n<al>");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[77]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[78]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[79]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[80]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[81]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[82]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[83]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[84]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[85]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[86]).append("\n");
        MenuCanvas.textBuilder.append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[87]).append("\n\n");
        MenuCanvas.textBuilder.append("<al>").append(MenuCanvas.strings[47]).append(" :\n<ar>");
        // Key lists are built from keyMasks, so the help text follows the masks the input code
        // uses.
        appendKeyNames(MenuCanvas.textBuilder, keyMasks[2]);
        MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[50]).append(" :\n<ar>");
        appendKeyNames(MenuCanvas.textBuilder, keyMasks[3]);
        MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[48]).append(" :\n<ar>");
        appendKeyNames(MenuCanvas.textBuilder, keyMasks[0]);
        MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[49]).append(" :\n<ar>");
        appendKeyNames(MenuCanvas.textBuilder, keyMasks[1]);
        MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[55]).append(" :\n<ar>");
        appendKeyNames(MenuCanvas.textBuilder, keyMasks[4]);
        if (keyMasks[5] != 0) {
            MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[51]).append(" :\n<ar>");
            appendKeyNames(MenuCanvas.textBuilder, keyMasks[5]);
        }
        if (keyMasks[6] != 0) {
            MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[52]).append(" :\n<ar>");
            appendKeyNames(MenuCanvas.textBuilder, keyMasks[6]);
        }
        if (keyMasks[7] != 0) {
            MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[54]).append(" :\n<ar>");
            appendKeyNames(MenuCanvas.textBuilder, keyMasks[7]);
        }
        if (keyMasks[8] != 0) {
            MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[53]).append(" :\n<ar>");
            appendKeyNames(MenuCanvas.textBuilder, keyMasks[8]);
        }
        MenuCanvas.textBuilder.append("\n\n<al>").append(MenuCanvas.strings[88]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[89]).append("\n\n");
        int gap = smallFont.getHeight() / 3;
        // The box height leaves room for the title line and one gap.
        showText(MenuCanvas.textBuilder.toString(), smallFont, MenuCanvas.panelWidth - 2, MenuCanvas.panelHeight - (gap + smallFont.getHeight()));
    }

    public final void buildAboutText() {
        MenuCanvas.textBuilder.setLength(0);
        MenuCanvas.textBuilder.append(MenuCanvas.strings[90]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[91]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[92]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[93]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[94]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[95]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[96]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[97]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[98]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[99]).append("\n");
        // About text uses the whole panel height.
        showText(MenuCanvas.textBuilder.toString(), smallFont, MenuCanvas.panelWidth - 2, MenuCanvas.panelHeight);
    }

    public final void buildCreditsText(int level) {
        MenuCanvas.textBuilder.setLength(0);
        MenuCanvas.textBuilder.append("<al>");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[100]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[101]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[102]).append("\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[103]).append(": ").append(1).append(".").append(1).append(".").append(4).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[46]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[104]).append("\n\n");
        MenuCanvas.textBuilder.append(MenuCanvas.strings[105]).append("\n");
        int gap = smallFont.getHeight() / 3;
        showText(MenuCanvas.textBuilder.toString(), smallFont, MenuCanvas.panelWidth - 2, MenuCanvas.panelHeight - (gap + smallFont.getHeight()));
    }

    // Prepares one part of the stage per call, so the loading bar can advance
    public final void loadStageAssets() {
        System.gc();
        try {
            // Step 0 clears any input bits from before.
            if (loadStep == 0) {
                inputFlags = 0;
            } else if (loadStep == 1) {
                // Bounds for level 1's scrolling view use the whole view; other levels cap the
                // bottom at 120 or two thirds of the panel height, whichever is less, minus 16.
                // Example: margin 7 and panel 208 give x from 7 to 114 and y from 7 to 98 pixels.
                viewMode = levelViewModes[selectedLevel];
                if (selectedLevel != 1) {
                    cursorBounds[0] = cursorMargin[viewMode] << 16;
                    cursorBounds[1] = viewWidth - (cursorMargin[viewMode] - 1) << 16;
                    cursorBounds[2] = cursorMargin[viewMode] << 16;
                    cursorBounds[3] = Math.min(120, (MenuCanvas.panelHeight << 1) / 3) - 16 - (cursorMargin[viewMode] - 1) << 16;
                } else {
                    cursorBounds[0] = cursorMargin[viewMode] << 16;
                    cursorBounds[1] = viewWidth - (cursorMargin[viewMode] - 1) << 16;
                    cursorBounds[2] = cursorMargin[viewMode] << 16;
                    cursorBounds[3] = viewHeight - (cursorMargin[viewMode] - 1) << 16;
                }
            } else if (loadStep == 2) {
                // Step 2 places bosses after the images, and with them bossCount, were loaded this
                // frame. Positions are set in pixels and shifted to 16.16 at the end; velocities
                // are already 16.16.
                if (bossCount > 0) {
                    for (byte boss = 0; bossCount > 0 && boss < bossCount; boss++) {
                        bossKind[boss] = boss;
                        bossVX[boss] = 0;
                        bossVY[boss] = 0;
                        bossState[boss] = 0;
                        bossTimer[boss] = 0;
                        bossPhase[boss] = 0;
                        switch (levelType) {
                            case 1:
                                bossX[boss] = viewWidth >> 1;
                                // Type 1 stacks bosses 16 pixels apart around the view centre.
                                bossY[boss] = (viewHeight >> 1) - 11 + 16 * boss;
                                break;
                            case 2:
                                bossKind[boss] = 2;
                                bossX[boss] = viewWidth - bossOffsetX[2];
                                bossY[boss] = viewHeight - bossOffsetY[2];
                                break;
                            case 4:
                                bossKind[boss] = 1;
                                // Type 4 starts both bosses 80 pixels left of the view moving
                                // right at 13312, about 0.2 pixels per frame.
                                bossX[boss] = -80;
                                bossY[boss] = 58;
                                bossVX[boss] = 13312;
                                break;
                            case 6:
                                bossKind[boss] += 3;
                                bossX[boss] = bossOffsetX[bossKind[boss]] + bossOffsetX[bossKind[boss]] * boss;
                                if (boss == 0) {
                                    bossY[boss] = viewHeight - bossOffsetY[bossKind[boss]] - (cursorBounds[2] >> 16) - randomBetween(1, 3);
                                    break;
                                }
                                bossY[boss] = viewHeight - bossOffsetY[bossKind[boss]];
                                break;
                            default:
                                break;
                        }
                        bossX[boss] <<= 16;
                        bossY[boss] <<= 16;
                    }
                }
            } else if (loadStep == 3) {
                // Step 3 picks a variant per wave slot: types 0 and 2 fix their first slots, level
                // 1 fixes slot 0, everything else is drawn from the level's variant count.
                for (byte slot = 0; slot < levelEnemyCount[selectedLevel]; slot++) {
                    int variant;
                    if (levelType == 0) {
                        variant = slot;
                    } else if (levelType == 2) {
                        if (slot < 2) {
                            variant = slot;
                        } else {
                            variant = randomBetween(2, waveVariantCount[selectedLevel] - 1);
                        }
                    } else if (selectedLevel == 1) {
                        if (slot < 1) {
                            variant = slot;
                        } else {
                            variant = randomBetween(0, waveVariantCount[selectedLevel] - 1);
                        }
                    } else {
                        variant = randomBelow(waveVariantCount[selectedLevel]);
                    }
                    // Stored one higher because spawnEnemies increments spawnTimer before
                    // comparing, so it starts at 1.
                    waveDelay[slot] = waveDelayTable[selectedLevel][variant] + 1;
                    waveX[slot] = waveXTable[selectedLevel][variant];
                    waveY[slot] = waveYTable[selectedLevel][variant];
                    waveVX[slot] = waveVXTable[selectedLevel][variant];
                    waveVY[slot] = waveVYTable[selectedLevel][variant];
                    waveFlags[slot] = waveFlagTable[selectedLevel][variant];
                    waveTimer[slot] = waveTimerTable[selectedLevel][variant];
                    waveHealth[slot] = waveHealthTable[selectedLevel][variant];
                    waveBehavior[slot] = waveBehaviorTable[selectedLevel][variant];
                    waveFrame[slot] = waveFrameTable[selectedLevel][variant];
                    waveParam0[slot] = waveParam0Table[selectedLevel][variant];
                    waveParam1[slot] = waveParam1Table[selectedLevel][variant];
                }
                // -1 after the last slot never equals spawnTimer.
                waveDelay[levelEnemyCount[selectedLevel]] = -1;
            } else if (loadStep == 4) {
                // Steps 4 to 7 chain every pool slot into its free list and empty the used list.
                for (byte slot = 0; slot < 10; slot++) {
                    enemyFree[slot] = slot;
                }
                enemyFree[10] = -1;
                enemyUsed[0] = -1;
            } else if (loadStep == 5) {
                for (byte slot = 0; slot < 16; slot++) {
                    shotFree[slot] = slot;
                }
                shotFree[16] = -1;
                shotUsed[0] = -1;
            } else if (loadStep == 6) {
                for (byte slot = 0; slot < 18; slot++) {
                    pelletFree[slot] = slot;
                }
                pelletFree[18] = -1;
                pelletUsed[0] = -1;
            } else if (loadStep == 7) {
                for (byte slot = 0; slot < 24; slot++) {
                    sparkFree[slot] = slot;
                }
                sparkFree[24] = -1;
                sparkUsed[0] = -1;
            } else if (loadStep == 8) {
                // Step 8 clears all stage bits, centres the cursor and sets lives, time, enemy
                // count and ammo.
                gameFlags = 0;
                cursorX = viewWidth >> 1 << 16;
                cursorY = viewHeight >> 1 << 16;
                playerLives[0] = playerLives[1];
                // Time is looked up by levelType, the count by level.
                timeLeft = levelTime[levelType];
                enemiesLeft = levelEnemyCount[selectedLevel];
                ammo = 99;
            } else if (loadStep == 9) {
                // Step 9 arms the opening banner with a 32-frame countdown and marks every HUD
                // part for drawing.
                timers[0] = 0;
                timers[1] = 0;
                timers[2] = 32;
                gameFlags |= 8;
                gameFlags |= 0x1f0;
                gameFlags &= ~0x200;
                targetEnemy = -1;
                spawnTimer = 0;
                waveIndex = 0;
                activeEnemies = 0;
                // Alive-at-once cap by level.
                int[] limits = {2, 1, 1, 2, 2, 3, 1, 2};
                spawnLimit = limits[selectedLevel];
            }
        } catch (Throwable th) {
        }
        loadStep++;
    }

    /**
     * One play frame: resolve the banner countdown, apply a pending hit and the time limit, read
     * input, then update sparks, shots, pellets, bosses, spawning and enemies in that order. The
     * new cursor position is stored only after those updates, so hit tests use the position where
     * the shot was fired.
     */
    public final void updateGame() {
        // Repeats a screen change asked for on an earlier frame while play is still current.
        if (gameOverPending) {
            setScreen(25);
        } else if (stageClearPending) {
            setScreen(27);
        }
        if (timers[2] > 0) {
            if (--timers[2] <= 0) {
                // Countdown ended with 0x1000: the failure set when it started leads to the
                // failure story.
                if ((gameFlags & 0x1000) != 0) {
                    gameFlags &= ~0x1000;
                    MenuCanvas.requestStop();
                    MenuCanvas.requestClose();
                    gameOverPending = true;
                    setScreen(25);
                } else {
                    // Countdown ended without the banner bit: the stage is cleared and bonuses
                    // scale with the level number. Example: level index 2, 300 time units, 2 of 3
                    // lives and 15 hits from 20 shots give time 89100, lives 19998 and accuracy
                    // 67500.
                    if ((gameFlags & 8) == 0) {
                        MenuCanvas.requestStop();
                        MenuCanvas.requestClose();
                        killScore *= selectedLevel + 1;
                        timeBonus = timeLeft * 99 * (selectedLevel + 1);
                        lifeBonus = playerLives[0] * 10000 / playerLives[1] * (selectedLevel + 1);
                        if (shotCount == 0) {
                            accuracyBonus = 0;
                        } else {
                            accuracyBonus = hitCount * 30000 / shotCount * (selectedLevel + 1);
                        }
                        score = score + killScore + lifeBonus + accuracyBonus + timeBonus;
                        stageClearPending = true;
                        setScreen(27);
                        return;
                    }
                    // End of the opening banner: play begins.
                    gameFlags &= ~8;
                }
            } else {
                // During the banner play is frozen. Between 24 and 10 a key release jumps to 9,
                // the slide-out; at 10 the count is put back to 11, and since the next frame takes
                // it to 10 again the banner waits for a key.
                if ((gameFlags & 8) != 0) {
                    if (timers[2] < 24 && timers[2] >= 10) {
                        if (MenuCanvas.justReleased(1048575)) {
                            timers[2] = 9;
                            return;
                        }
                        if (timers[2] <= 10) {
                            timers[2]++;
                        }
                    }
                    return;
                }
                // During the clear or failure countdown, type-2... type-0 stages set the flash bit
                // on every fourth frame.
                if (levelType == 0 && (timers[2] & 3) == 0) {
                    gameFlags |= 0x400;
                }
            }
        } else if ((inputFlags & 2) != 0) {
            // A hit flagged by updateShots costs a life, except with the cheat, and redraws the
            // lives; below zero starts the failure countdown.
            inputFlags &= ~2;
            gameFlags |= 0x100;
            if (!MenuCanvas.cheatEnabled) {
                playerLives[0]--;
            }
            if (playerLives[0] < 0) {
                timers[2] = 32;
                gameFlags |= 0x1000;
                return;
            }
        }
        if (timeLeft > 0) {
            // 0x20 redraws the timer each frame. The cheat increment cancels the decrement, and
            // time only runs while enemies remain and no countdown is going.
            gameFlags |= 0x20;
            if (MenuCanvas.cheatEnabled) {
                timeLeft++;
            }
            if (enemiesLeft > 0 && timers[2] == 0 && --timeLeft <= 0) {
                timers[2] = 32;
                gameFlags |= 0x1000;
                return;
            }
        }
        int newX = cursorX;
        int newY = cursorY;
        direction = 0;
        // Type 7: bits 2 to 512, printed as keys 1 to 9, jump the cursor to one of nine points and
        // fire; level 3 uses its own points, other levels a 3 by 3 grid with columns 15, 61, 106
        // and rows 15, 43, 82.
        if (levelType == 7) {
            if (MenuCanvas.justPressed(2)) {
                direction = 1;
            } else if (MenuCanvas.justPressed(4)) {
                direction = 2;
            } else if (MenuCanvas.justPressed(8)) {
                direction = 3;
            } else if (MenuCanvas.justPressed(16)) {
                direction = 4;
            } else if (MenuCanvas.justPressed(32)) {
                direction = 5;
            } else if (MenuCanvas.justPressed(64)) {
                direction = 6;
            } else if (MenuCanvas.justPressed(128)) {
                direction = 7;
            } else if (MenuCanvas.justPressed(256)) {
                direction = 8;
            } else if (MenuCanvas.justPressed(512)) {
                direction = 9;
            }
            if (direction > 0) {
                int[] xs1 = {18, 59, 102, 18, 60, 102, 18, 68, 97};
                int[] ys1 = {15, 18, 18, 45, 52, 41, 81, 85, 82};
                int[] xs2 = {15, 61, 106, 15, 61, 106, 15, 61, 106};
                int[] ys2 = {15, 15, 15, 43, 43, 43, 82, 82, 82};
                int[] xs = selectedLevel == 3 ? xs1 : xs2;
                int[] ys = selectedLevel == 3 ? ys1 : ys2;
                newX = cursorX = xs[direction - 1] << 16;
                newY = cursorY = ys[direction - 1] << 16;
                if (ammo > 0 && playerLives[0] >= 0) {
                    shotCount++;
                    gameFlags |= 0x80;
                    inputFlags |= 4;
                }
            }
        } else {
            // Horizontal first, 1 for left or 2 for right, then 3 added for up or 6 for down;
            // diagonal masks count on both axes.
            if (MenuCanvas.isHeld(keyMasks[0] | keyMasks[5] | keyMasks[7])) {
                direction = 1;
            } else if (MenuCanvas.isHeld(keyMasks[1] | keyMasks[6] | keyMasks[8])) {
                direction = 2;
            }
            if (MenuCanvas.isHeld(keyMasks[2] | keyMasks[5] | keyMasks[6])) {
                direction += 3;
            } else if (MenuCanvas.isHeld(keyMasks[3] | keyMasks[7] | keyMasks[8])) {
                direction += 6;
            }
            // With no direction the cursor drifts one random step of driftSpeed pixels, and only
            // in that case can keyMasks[4] fire.
            if (direction == 0) {
                int angle = randomBelow(128);
                newX += driftSpeed * cosOf(angle);
                newY += driftSpeed * sinOf(angle);
                if (MenuCanvas.justPressed(keyMasks[4]) && ammo > 0 && playerLives[0] >= 0) {
                    shotCount++;
                    gameFlags |= 0x80;
                    inputFlags |= 4;
                }
            } else {
                // Angles in 128ths of a turn with y growing down, indexed by direction: 1 gives 64
                // (left), 3 gives 96 (up), 4 gives 80, a unit step of about 0.71 pixels left and
                // up.
                byte[] angles = {-1, 64, 0, 96, 80, 112, 32, 48, 16};
                stepX = cosOf(angles[direction]);
                stepY = sinOf(angles[direction]);
                // Every key mask lies inside 1048575, so the factor applies whenever a direction
                // is held; with speedMul 4 a straight step is 4 pixels.
                if (MenuCanvas.isHeld(1048575)) {
                    stepX *= speedMul;
                    stepY *= speedMul;
                }
                newX += stepX;
                newY += stepY;
            }
            // The new position is clamped to cursorBounds before it is stored.
            if (newX < cursorBounds[0]) {
                newX = cursorBounds[0];
            } else if (newX > cursorBounds[1]) {
                newX = cursorBounds[1];
            }
            if (newY < cursorBounds[2]) {
                newY = cursorBounds[2];
            } else if (newY > cursorBounds[3]) {
                newY = cursorBounds[3];
            }
            // On type 5 a shot inside one of the zone rectangles is used up there with eight
            // sparks, so no enemy can take it.
            if (levelType == 5 && (inputFlags & 4) != 0) {
                for (byte zone = 0; zone < (levelType == 4 ? 7 : 6); zone++) {
                    if (cursorX >= zoneMinX[levelType - 4][zone] << 16 && cursorX <= zoneMaxX[levelType - 4][zone] << 16 && cursorY >= zoneMinY[levelType - 4][zone] << 16
                            && cursorY <= zoneMaxY[levelType - 4][zone] << 16) {
                        inputFlags &= ~4;
                        for (byte spark = 0; spark < 8; spark++) {
                            spawnSpark(cursorX, cursorY, 1, 64 * spark + randomBelow(32), randomBetween(3, 5));
                        }
                        break;
                    }
                }
            }
        }
        // Order matters: enemy hit tests see the shot bit after pellets, which clear it first when
        // hit.
        updateSparks();
        updateShots();
        updatePellets();
        updateBosses();
        if (activeEnemies < spawnLimit) {
            spawnEnemies();
        }
        updateEnemies();
        // Level 2: when screenTime is an exact multiple of 1000, a pellet of a random kind rises
        // from the bottom at x 24, 48, 72 or 96.
        if (selectedLevel == 2 && MenuCanvas.screenTime % 1000 == 0) {
            spawnPellet((new int[]{24, 48, 72, 96})[Math.abs(random.nextInt() % 4)] << 16, viewHeight << 16, Math.abs(random.nextInt() % 4));
        }
        // The cursor moves now, after the hit tests used the old position.
        cursorX = newX;
        cursorY = newY;
        // A shot that still holds bit 4 hit nothing and turns into eight miss sparks.
        if ((inputFlags & 4) != 0) {
            inputFlags &= ~4;
            for (byte spark = 0; spark < 8; spark++) {
                spawnSpark(cursorX, cursorY, 1, 64 * spark + randomBelow(32), randomBetween(1, 3));
            }
        }
        // Once the clear countdown runs, spawning stops: waveIndex goes to the end and the cap to
        // zero.
        if ((gameFlags & 8) == 0 && timers[2] > 0) {
            waveIndex = levelEnemyCount[selectedLevel];
            spawnLimit = 0;
            return;
        }
        // Zero ammo starts the failure countdown.
        if (ammo == 0) {
            timers[2] = 32;
            gameFlags |= 0x1000;
        }
    }

    /**
     * Paints one play frame inside the 180 by 156 field under the HUD. A flash frame fills it with
     * one colour; otherwise the order is background, enemies (after bosses on levels 5 and 6),
     * extra boss images, bosses, foreground and HUD, shots, sparks, pellets, cursor, target
     * reticle and gauge. Banner text is drawn over it while the countdown runs.
     */
    public final void drawPlayfield(ClipGraphics gfx) {
        gfx.setClipRect(0, 24, viewWidth + (viewWidth >> 1), viewHeight + (viewHeight >> 1));
        if ((gameFlags & 0x400) != 0) {
            gameFlags &= ~0x400;
            // A hit on the player flashes red, any other flash white; the flash lasts one paint
            // since the bit is cleared here.
            if ((inputFlags & 2) != 0) {
                gfx.setColor(16711680);
            } else {
                gfx.setColor(16777215);
            }
            gfx.fillRect(0, 24, viewWidth + (viewWidth >> 1), viewHeight + (viewHeight >> 1));
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 24, viewWidth + (viewWidth >> 1), viewHeight + (viewHeight >> 1));
            drawScreen(gfx, false);
            if (selectedLevel != 5 && selectedLevel != 6) {
                drawEnemies(gfx);
            }
            if (selectedLevel == 4) {
                // Level 4 alternates layers 1 and 2 every two frames, fixed to boss 0.
                drawScaledImage(gfx, layerImages[(timers[0] & 3) < 2 ? 1 : 2], (bossX[0] >> 16) - 49, (bossY[0] >> 16) - 23, false);
            } else if (selectedLevel == 6) {
                drawScaledImage(gfx, bossImages[(timers[0] & 3) < 2 ? 1 : 2], (bossX[0] >> 16) - 53, (bossY[0] >> 16) + 42, false);
            }
            drawBosses(gfx);
            if (selectedLevel == 5 || selectedLevel == 6) {
                drawEnemies(gfx);
                if (selectedLevel == 5) {
                    drawScaledImage(gfx, bossImages[1], (bossX[1] >> 16) - bossOffsetX[bossKind[1]], (bossY[1] >> 16) - bossOffsetY[bossKind[1]], false);
                }
            }
            drawScreen(gfx, true);
            drawShots(gfx);
            drawSparks(gfx);
            drawPellets(gfx);
            drawScaledImage(gfx, cursorImage, (cursorX >> 16) - cursorOffsetX[viewMode], (cursorY >> 16) - cursorOffsetY[viewMode], false);
            // Reticle: the angle from cursor to target places a pulsing ellipse 32 pixels from the
            // view centre, since cosOf(angle) << 5 >> 16 is 32 times the cosine; its size cycles
            // from 4 to 18.
            if (levelType == 3 && targetEnemy > -1) {
                gfx.setRgbColor(255, 127 + ((timers[0] & 0xf) << 3), 255);
                deltaX = enemyX[targetEnemy] - cursorX >> 16;
                deltaY = enemyY[targetEnemy] - cursorY >> 16;
                int angle = angleOf(deltaX, deltaY);
                int outlineW = 4 + ((timers[0] & 7) << 1);
                int outlineH = 4 + ((timers[0] & 7) << 1);
                drawOutline(gfx, (viewWidth >> 1) + (cosOf(angle) << 5 >> 16) - (outlineW >> 1), (viewHeight >> 1) + (sinOf(angle) << 5 >> 16) - (outlineH >> 1), outlineW, outlineH);
            }
            gfx.setClipRect(0, 24, viewWidth + (viewWidth >> 1), viewHeight + (viewHeight >> 1));
            if ((gameFlags & 0x200) != 0) {
                // Gauge of the target's health out of 45 or 30, drawn right of frame 12, whose
                // full width is byte 100 of the frame table.
                drawGauge(gfx, levelType == 3 ? 45 : 30, targetEnemy == -1 ? 0 : enemyHealth[targetEnemy], spriteData[100] & 0xff, 1, digitFont.getStringWidth(" ") * 8, 13);
                drawSprite(gfx, spriteSheet, spriteData, 12, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedLevel == 2) {
                // Level 2 corner: once cleared a fixed icon, otherwise after bossDefeated or with
                // the cheat the lives as "x" and two digits, 10 showing as x10.
                if (cleared) {
                    drawSprite(gfx, spriteSheet, spriteData, 17, MenuCanvas.panelWidth - (spriteData[140] & 0xff), MenuCanvas.panelHeight - (spriteData[133] & 0xff), Graphics.TOP | Graphics.LEFT);
                } else if ((bossDefeated || MenuCanvas.cheatEnabled) && lives > 0) {
                    int livesX = MenuCanvas.panelWidth - ((spriteData[132] & 0xff) + digitFont.getStringWidth("x00"));
                    int livesY = MenuCanvas.panelHeight - (spriteData[133] & 0xff);
                    drawSprite(gfx, spriteSheet, spriteData, 16, livesX, livesY, Graphics.TOP | Graphics.LEFT);
                    int countX = livesX + (spriteData[132] & 0xff);
                    MenuCanvas.textBuilder.setLength(0);
                    MenuCanvas.textBuilder.append("x").append(lives / 10).append(lives % 10);
                    digitFont.drawString(gfx, MenuCanvas.textBuilder.toString(), countX, livesY, Graphics.TOP | Graphics.LEFT);
                }
            }
            gfx.popClip();
        }
        if (timers[2] > 0) {
            if ((gameFlags & 0x1000) != 0) {
                // Failure banner blinks grey, brightening then dimming over 16 frames; its third
                // line depends on whether lives or time ran out.
                int shade = (timers[0] & 7) << 5;
                if ((timers[0] & 0xf) < 8) {
                    gfx.setRgbColor(shade, shade, shade);
                } else {
                    gfx.setRgbColor(255 - shade, 255 - shade, 255 - shade);
                }
                if (playerLives[0] < 0) {
                    messageIds[0] = 108;
                    messageIds[1] = 109;
                    messageIds[2] = 110;
                } else if (enemiesLeft > 0 && timeLeft <= 0) {
                    messageIds[0] = 108;
                    messageIds[1] = 109;
                    messageIds[2] = 72;
                }
            } else if ((gameFlags & 8) != 0) {
                // Opening banner cycles through reds and pinks every 8 frames.
                int phase = (timers[0] & 3) << 6;
                if ((timers[0] & 7) < 4) {
                    gfx.setRgbColor(255, phase, phase & 0x7f);
                } else {
                    gfx.setRgbColor(255, 255 - phase, 127 - (phase & 0x7f));
                }
                messageIds[0] = 67;
                messageIds[1] = 68;
                messageIds[2] = 69;
            } else {
                int shade = (timers[0] & 7) << 5;
                if ((timers[0] & 0xf) < 8) {
                    gfx.setRgbColor(shade, shade, shade);
                } else {
                    gfx.setRgbColor(255 - shade, 255 - shade, 255 - shade);
                }
                messageIds[0] = 24;
                messageIds[1] = 70;
                messageIds[2] = -1;
            }
            // Text appears below 24: counts 20 to 23 slide in, over 10 it stays centred, 7 to 10
            // slide out. Offsets are slideOffsets times 1.5, so count 23 is 96 pixels off centre;
            // the middle line moves the other way.
            if (timers[2] < 24) {
                smallFont.textColor = 13285670;
                for (byte line = 0; line < 3; line++) {
                    if (messageIds[line] != -1) {
                        if (timers[2] >= 20) {
                            int step = timers[2] - 20;
                            int offX = slideOffsets[step] + (slideOffsets[step] >> 1);
                            if (line == 1) {
                                offX = -offX;
                            }
                            int textX = offX + (MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.strings[messageIds[line]])) / 2;
                            smallFont.drawPlain(gfx, MenuCanvas.strings[messageIds[line]], textX, 48 + smallFont.getHeight() * line);
                        } else if (timers[2] > 10) {
                            smallFont.drawPlain(gfx, MenuCanvas.strings[messageIds[line]], (MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.strings[messageIds[line]])) / 2, 48 + smallFont.getHeight() * line);
                        } else if (timers[2] > 6) {
                            int step = 10 - timers[2];
                            int offX = slideOffsets[step] + (slideOffsets[step] >> 1);
                            if (line != 1) {
                                offX = -offX;
                            }
                            int textX = offX + (MenuCanvas.panelWidth - smallFont.getStringWidth(MenuCanvas.strings[messageIds[line]])) / 2;
                            smallFont.drawPlain(gfx, MenuCanvas.strings[messageIds[line]], textX, 48 + smallFont.getHeight() * line);
                        }
                    }
                }
            }
        }
        gfx.popClip();
    }

    /**
     * Redraws the 24-pixel strip in parts: frame and templates on 0x10, timer on 0x20, enemy bar
     * on 0x40, lives on 0x100, or everything on a full repaint, navigation or needsRedraw. Each
     * part clears its bit when drawn.
     */
    public final void drawHud(ClipGraphics gfx) {
        gfx.setClipRect(0, 0, viewWidth + (viewWidth >> 1), 24);
        if ((gameFlags & 0x10) != 0 || (gameFlags & 0x100) != 0 || (gameFlags & 0x20) != 0 || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated || needsRedraw) {
            gameFlags &= ~0x10;
            gfx.setColor(0);
            gfx.fillRect(0, 0, viewWidth + (viewWidth >> 1), 24);
            // 0x160 makes the timer, enemy bar and lives draw over the fresh frame later in this
            // same call.
            gameFlags |= 0x160;
            gfx.setColor(16711680);
            gfx.drawRect(1, 1, 140, 21);
            gfx.setColor(11337728);
            gfx.drawRect(2, 2, 138, 19);
            drawSprite(gfx, spriteSheet, spriteData, 14, 4, 4, Graphics.TOP | Graphics.LEFT);
            // The enemy bar starts right of frame 14's full width, byte 116, with 40 slots 3
            // pixels apart.
            int startX = 5 + (spriteData[116] & 0xff);
            gfx.setColor(5963776);
            for (int i = 0; i < 40; i++) {
                gfx.drawRect(startX + i * 3, 4, 2, 15);
            }
            gfx.setColor(558079);
            gfx.drawRect(143, 1, 31, 21);
            gfx.setColor(20400);
            gfx.drawRect(144, 2, 29, 19);
            timerFont.drawString(gfx, "_:__", 147, 12, Graphics.TOP | Graphics.LEFT);
        }
        if ((gameFlags & 0x20) != 0 || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated || needsRedraw) {
            gameFlags &= ~0x20;
            MenuCanvas.textBuilder.setLength(0);
            // Minutes, tens of seconds and seconds from ten units per second. Example: 875 prints
            // 1:27.
            MenuCanvas.textBuilder.append(timeLeft % 6000 / 600).append(":").append(timeLeft % 6000 % 600 / 100).append(timeLeft % 6000 % 600 % 100 / 10);
            timerFont.drawString(gfx, MenuCanvas.textBuilder.toString(), 147, 12, Graphics.TOP | Graphics.LEFT);
        }
        if ((gameFlags & 0x40) != 0 || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated || needsRedraw) {
            gameFlags &= ~0x40;
            int startX = 5 + (spriteData[116] & 0xff) + 1;
            gfx.setColor(0);
            // Every slot is cleared, then one red mark drawn per remaining enemy.
            for (int i = 0; i < 40; i++) {
                gfx.drawLine(startX + i * 3, 5, startX + i * 3, 18);
            }
            gfx.setColor(16711680);
            for (int i = 0; i < enemiesLeft; i++) {
                gfx.drawLine(startX + i * 3, 5, startX + i * 3, 18);
            }
        }
        if ((gameFlags & 0x100) != 0 || (gameFlags & 0x20) != 0 || MenuCanvas.fullRepaint || MenuCanvas.wasNavigated || needsRedraw) {
            gameFlags &= ~0x100;
            for (int i = 0; i < 3; i++) {
                gfx.setColor(0);
                // Three life boxes, as wide as frame 18, are cleared before one frame 18 is drawn
                // per life.
                gfx.fillRect(146 + ((spriteData[148] & 0xff) + 1) * i, 5, spriteData[148] & 0xff, spriteData[149] & 0xff);
            }
            for (int i = 0; i < playerLives[0]; i++) {
                drawSprite(gfx, spriteSheet, spriteData, 18, 146 + ((spriteData[148] & 0xff) + 1) * i, 5, Graphics.TOP | Graphics.LEFT);
            }
        }
        gfx.popClip();
    }

    /**
     * Draws value * length / maxValue one-pixel columns shading from red at the left through
     * yellow to green, the tops of columns 12, 15 and 18 onward stepping down one pixel each for a
     * tapered end. Example: maxValue 30, value 15 and length 64 draw 32 columns.
     */
    public final void drawGauge(ClipGraphics gfx, int maxValue, int value, int x, int y, int length, int height) {
        for (byte step = 0; step < value * length / maxValue; step++) {
            int shade = 510 - 510 * step / length;
            gfx.setRgbColor(shade > 255 ? 255 : shade, 510 - shade > 255 ? 255 : 510 - shade, 0);
            gfx.fillRect(x + step, step < 12 ? y : step < 15 ? y + 1 : step < 18 ? y + 2 : y + 3, 1,
                    step < 12 ? height : step < 15 ? height - 1 : step < 18 ? height - 2 : height - 3);
        }
    }

    // Draws at 1.5x scale; in view mode 1 the view is centred on the cursor
    public static final void drawScaledImage(ClipGraphics gfx, Image image, int x, int y, boolean flip) {
        // Scales positions, not the image: view (x, y) maps to (1.5x, 1.5(y + 16)). In mode 1 the
        // cursor is subtracted and half the view added first, so an object at the cursor lands at
        // the field centre. Example: x 40, y 20 in mode 0 draws at 60, 54.
        if (viewMode == 0) {
            drawImageAt(gfx, image, x + (x >> 1), y + 16 + (y + 16 >> 1), flip);
            return;
        }
        drawImageAt(gfx, image, x - (cursorX >> 16) + (viewWidth >> 1) + (x - (cursorX >> 16) + (viewWidth >> 1) >> 1),
                y - (cursorY >> 16) + (viewHeight >> 1) + 16 + (y - (cursorY >> 16) + (viewHeight >> 1) + 16 >> 1), flip);
    }

    /**
     * Advances spawnTimer and, when it equals the current slot's delay, or half of it on levels 3
     * and 7, creates an enemy from that slot and moves to the next. Example: table delay 12,
     * stored as 13, fires on level 3 at 13 / 2 = 6 frames. The slot advances even when no enemy is
     * made.
     */
    public final void spawnEnemies() {
        spawnTimer = spawnTimer + 1 & 0xff;
        while (spawnTimer == waveDelay[waveIndex] || (selectedLevel == 3 || selectedLevel == 7) && spawnTimer == waveDelay[waveIndex] / 2) {
            // An enemy is made only with a free slot and fewer alive than remain to kill.
            if (enemyFree[0] != -1 && activeEnemies < enemiesLeft) {
                activeEnemies++;
                enemyBehavior[enemyFree[0]] = waveBehavior[waveIndex];
                enemyFrame[enemyFree[0]] = waveFrame[waveIndex];
                enemyX[enemyFree[0]] = waveX[waveIndex] << 16;
                enemyY[enemyFree[0]] = waveY[waveIndex] << 16;
                enemyVX[enemyFree[0]] = waveVX[waveIndex];
                enemyVY[enemyFree[0]] = waveVY[waveIndex];
                enemyFlags[enemyFree[0]] = waveFlags[waveIndex];
                // One spawn in four gets flag 0x10 from nextRandom.
                if ((nextRandom() & 3) == 0) {
                    enemyFlags[enemyFree[0]] |= 0x10;
                }
                enemyState[enemyFree[0]] = 0;
                enemyTimer[enemyFree[0]] = waveTimer[waveIndex];
                enemyHealth[enemyFree[0]] = waveHealth[waveIndex];
                enemyParams[enemyFree[0]][0] = waveParam0[waveIndex];
                enemyParams[enemyFree[0]][1] = waveParam1[waveIndex];
                // Pushes the slot onto the live list and pops it from the free list.
                enemyUsed[enemyFree[0] + 1] = enemyUsed[0];
                enemyUsed[0] = enemyFree[0];
                enemyFree[0] = enemyFree[enemyFree[0] + 1];
            }
            // After the last slot, while enemies remain, the list restarts at a random slot from
            // waveLoopStart.
            if (++waveIndex >= levelEnemyCount[selectedLevel] && enemiesLeft > 0) {
                waveIndex = randomBetween(waveLoopStart[selectedLevel], levelEnemyCount[selectedLevel] - 1);
            }
            spawnTimer = 0;
        }
    }

    /**
     * Ages explosions, then walks the live list: handles a hit by the pending shot, the kill that
     * may follow, and otherwise moves the enemy and runs its behaviour. Dead enemies are unlinked
     * during the walk and returned to the free list.
     */
    public final void updateEnemies() {
        for (int i = 0; i < explosionCount; i++) {
            if (explosionLife[i] > 0) {
                explosionLife[i]--;
            }
        }
        previous = -1;
        current = enemyUsed[0];
        while (current != -1) {
            // 7-bit countdown: 0 wraps to 127.
            enemyTimer[current] = enemyTimer[current] - 1 & 0x7f;
            // Hit handling runs only while a shot is unclaimed; the first enemy in list order,
            // newest first, whose box holds the cursor takes it.
            if ((inputFlags & 4) != 0) {
                if (enemyHealth[current] > 0 && enemyX[current] - enemyHitW[selectedLevel][enemyFrame[current]] <= cursorX && enemyX[current] + enemyHitW[selectedLevel][enemyFrame[current]] >= cursorX
                        && enemyY[current] - enemyHitH[selectedLevel][enemyFrame[current]] <= cursorY && enemyY[current] + enemyHitH[selectedLevel][enemyFrame[current]] >= cursorY) {
                    // Enemies flagged 0x80 do not count toward accuracy, and hitting one starts
                    // the failure countdown.
                    if ((enemyFlags[current] & 0x80) == 0) {
                        hitCount++;
                    }
                    inputFlags &= ~4;
                    enemyFlags[current] |= 2;
                    enemyHealth[current]--;
                    // An ordinary enemy scores 5000 when killed and gives four sparks of colour 3.
                    if ((enemyFlags[current] & 0xc0) == 0 && current != targetEnemy) {
                        if (enemyHealth[current] <= 0) {
                            killScore += 5000;
                        }
                        for (byte spark = 0; spark < 4; spark++) {
                            spawnSpark(cursorX, cursorY, 3, 64 * spark + randomBelow(32), randomBetween(4, 6));
                        }
                    } else {
                        if ((enemyFlags[current] & 0x80) != 0) {
                            if (timers[2] == 0) {
                                timers[2] = 32;
                                gameFlags |= 0x1000;
                            }
                        } else {
                            randomBelow(5);
                        }
                        // Bonus, target and 0x80 enemies throw one debris shot from inside their
                        // box with up to 9 pixels per frame on each axis.
                        spawnShot(enemyX[current] + randomBelow(enemyHitW[selectedLevel][enemyFrame[current]]) * signTable[randomBelow(2)], enemyY[current] + randomBelow(enemyHitH[selectedLevel][enemyFrame[current]]) * signTable[randomBelow(2)],
                                randomBelow(589824) * signTable[randomBelow(2)], randomBelow(589824) * signTable[randomBelow(2)], 0, 4);
                    }
                }
                // Kill bookkeeping sits inside the shot block, so an enemy whose health reaches 0
                // another way, as behaviour 7 does by timer, is unlinked below without scoring or
                // lowering enemiesLeft.
                if (enemyHealth[current] <= 0) {
                    activeEnemies--;
                    if (activeEnemies < 0) {
                        activeEnemies = 0;
                    }
                    if ((enemyFlags[current] & 0x80) != 0) {
                        timers[2] = 32;
                        gameFlags |= 0x1000;
                    } else {
                        gameFlags |= 0x40;
                        // Levels 3 and 7 get a debris shot at the cursor instead of an explosion.
                        if (selectedLevel != 3 && selectedLevel != 7) {
                            int frameSet = 0;
                            if (selectedLevel == 4 && enemyFrame[current] == 0) {
                                frameSet = 1;
                            }
                            if (selectedLevel == 6) {
                                frameSet = enemyFrame[current];
                            }
                            if (selectedLevel != 4 && selectedLevel != 6) {
                                spawnExplosion((enemyX[current] >> 16) - enemyOffsetX[selectedLevel][enemyFrame[current]], (enemyY[current] >> 16) - enemyOffsetY[selectedLevel][enemyFrame[current]], frameSet);
                            } else {
                                // Levels 4 and 6 store the explosion as an offset from boss 0,
                                // taken from the enemy's velocity fields.
                                spawnExplosion((enemyVX[current] >> 16) - enemyOffsetX[selectedLevel][enemyFrame[current]], (enemyVY[current] >> 16) - enemyOffsetY[selectedLevel][enemyFrame[current]], frameSet);
                            }
                        } else {
                            spawnShot(cursorX, cursorY, 0, 0, 0, 3);
                        }
                        enemiesLeft--;
                        if (enemiesLeft < 0) {
                            enemiesLeft = 0;
                        }
                        // The last kill starts the clear countdown.
                        if (enemiesLeft == 0) {
                            timers[2] = 32;
                        }
                        // Bonus or target kills score 20000 and throw eight shots; angles 32 *
                        // shot wrap at 128, so the eight use four base directions, each with
                        // random jitter.
                        if ((enemyFlags[current] & 0x40) != 0 || current == targetEnemy) {
                            killScore += 20000;
                            for (byte shot = 0; shot < 8; shot++) {
                                int jitter = randomBelow(64);
                                spawnShot(enemyX[current] + randomBelow(enemyHitW[selectedLevel][enemyFrame[current]]) * signTable[randomBelow(2)], enemyY[current] + randomBelow(enemyHitH[selectedLevel][enemyFrame[current]]) * signTable[randomBelow(2)],
                                        cosOf(32 * shot + jitter) << 3, sinOf(32 * shot + jitter) << 3, 0, 4);
                            }
                            // Killing the target kills every other live enemy too and starts the
                            // clear countdown.
                            if (current == targetEnemy) {
                                targetEnemy = -1;
                                for (byte other = enemyUsed[0]; other != -1; other = enemyUsed[other + 1]) {
                                    enemyHealth[other] = 0;
                                    spawnShot(enemyX[other], enemyY[other], enemyVX[other] >> 1, enemyVY[other] >> 1, 0, 4);
                                }
                                timers[2] = 32;
                            }
                        }
                    }
                }
            }
            if (enemyHealth[current] > 0) {
                // The hit mark lasts one frame.
                enemyFlags[current] &= ~2;
                enemyX[current] += enemyVX[current];
                enemyY[current] += enemyVY[current];
                switch (enemyBehavior[current]) {
                    case 1:
                        // Behaviour 1 bounces on x between the two parameters.
                        if (enemyX[current] > enemyParams[current][0] && enemyX[current] < enemyParams[current][1]) {
                            break;
                        }
                        enemyVX[current] = -enemyVX[current];
                        break;
                    case 2:
                        // Behaviour 2 rides on boss 0 at a fixed offset and fires when the timer
                        // has no bits in common with the mask; the new mask is 2^k - 1 for k from
                        // 1 to 5, so 1, 3, 7, 15 or 31.
                        enemyX[current] = bossX[0] + enemyVX[current];
                        enemyY[current] = bossY[0] + enemyVY[current];
                        if ((enemyTimer[current] & enemyParams[current][0]) == 0) {
                            enemyParams[current][0] = (1 << randomBetween(1, 5)) - 1;
                            int offX = 0;
                            int offY = 0;
                            if (selectedLevel == 6) {
                                if (enemyFrame[current] == 2) {
                                    offX = 327680;
                                } else if (enemyFrame[current] == 1) {
                                    offX = -131072;
                                }
                                if (enemyFrame[current] == 0) {
                                    offY = -589824;
                                } else if (enemyFrame[current] == 1) {
                                    offY = -458752;
                                } else {
                                    offY = -524288;
                                }
                            } else if (enemyFrame[current] == 0) {
                                offX = -262144;
                            } else {
                                offX = 262144;
                            }
                            spawnShot(enemyX[current] + offX, enemyY[current] + offY, 0, 0, 1, 2);
                        }
                        break;
                    case 3:
                        // Behaviour 3 fires every 16 frames.
                        if ((enemyTimer[current] & 0xf) == 0) {
                            spawnShot(enemyX[current], enemyY[current], 0, 0, 2, 2);
                        }
                        break;
                    case 4:
                        switch (enemyState[current]) {
                            case 0:
                                if ((enemyTimer[current] & 1) == 0) {
                                    // Behaviour 4 steers every other frame toward a fixed point,
                                    // about (83, 101) in pixels, plus jitter.
                                    deltaX = 5439525 - enemyX[current];
                                    deltaY = 6619117 - enemyY[current];
                                    deltaX += randomBetween(-80, 24) << 16;
                                    deltaY += randomBetween(-40, 1) << 16;
                                    // Dividing by the larger of |dx| and |dy| turns the delta into
                                    // a step whose larger axis is 1; a zero x is taken as one
                                    // pixel first.
                                    absDeltaX = deltaX;
                                    if (absDeltaX < 0) {
                                        absDeltaX = -absDeltaX;
                                    } else if (absDeltaX == 0) {
                                        absDeltaX = 65536;
                                    }
                                    absDeltaY = deltaY;
                                    if (absDeltaY < 0) {
                                        absDeltaY = -absDeltaY;
                                    }
                                    if (absDeltaX < absDeltaY) {
                                        absDeltaX = absDeltaY;
                                    }
                                    // Adds up to 1.5 pixels per frame (98304) on the larger axis,
                                    // then clamps velocity to the two parameters.
                                    enemyVX[current] += (int) (deltaX * 98304L / absDeltaX);
                                    if (enemyVX[current] < -enemyParams[current][0]) {
                                        enemyVX[current] = -enemyParams[current][0];
                                    } else if (enemyVX[current] > enemyParams[current][0]) {
                                        enemyVX[current] = enemyParams[current][0];
                                    }
                                    enemyVY[current] += (int) (deltaY * 98304L / absDeltaX);
                                    if (enemyVY[current] < -enemyParams[current][1]) {
                                        enemyVY[current] = -enemyParams[current][1];
                                    } else if (enemyVY[current] > enemyParams[current][1]) {
                                        enemyVY[current] = enemyParams[current][1];
                                    }
                                }
                                // Frame by direction: 1 or 3 for 0x80 enemies, 5 or 7 for others.
                                if ((enemyFlags[current] & 0x80) != 0) {
                                    if (enemyVX[current] < 0) {
                                        enemyFrame[current] = 1;
                                        break;
                                    }
                                    enemyFrame[current] = 3;
                                    break;
                                }
                                if (enemyVX[current] < 0) {
                                    enemyFrame[current] = 5;
                                } else {
                                    enemyFrame[current] = 7;
                                }
                                // Every 32 frames, once on screen, it stops for 8 frames in state
                                // 1 with frame 9.
                                if ((enemyTimer[current] & 0x1f) == 0 && enemyX[current] >= 0 - enemyOffsetX[selectedLevel][enemyFrame[current]] << 16
                                        && enemyX[current] <= viewWidth + enemyOffsetX[selectedLevel][enemyFrame[current]] << 16 && enemyY[current] <= viewHeight + enemyOffsetY[selectedLevel][enemyFrame[current]] << 16) {
                                    enemyVX[current] = 0;
                                    enemyVY[current] = 0;
                                    enemyState[current] = 1;
                                    enemyTimer[current] = 8;
                                    enemyFrame[current] = 9;
                                }
                                break;
                            case 1:
                                // In state 1, overlapping boss 0 or reaching 0 sends it back to
                                // moving; at timer 3 it fires two shots.
                                if (enemyX[current] >= bossX[0] - bossHalfWidth[2] && enemyX[current] <= bossX[0] + bossHalfWidth[2] && enemyY[current] >= bossY[0] - bossHalfHeight[2]
                                        && enemyY[current] <= bossY[0] + bossHalfHeight[2]) {
                                    enemyState[current] = 0;
                                    break;
                                }
                                if (enemyTimer[current] == 0) {
                                    enemyState[current] = 0;
                                    enemyTimer[current] = 0;
                                    break;
                                }
                                if ((enemyTimer[current] & 7) == 3) {
                                    spawnShot(enemyX[current] + 131072, enemyY[current] - 655360, 0, 0, 1, 2);
                                    spawnShot(enemyX[current] + 589824, enemyY[current] - 655360, 0, 0, 1, 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (enemyState[current]) {
                            case 0:
                                // Behaviour 5 registers as the target, waits until it is left of
                                // the view centre, then sways with three times the cosine of its
                                // phase.
                                targetEnemy = current;
                                gameFlags |= 0x200;
                                enemyState[current] = 1;
                                break;
                            case 1:
                                if (enemyX[current] <= viewWidth >> 1 << 16) {
                                    enemyState[current] = 2;
                                    enemyTimer[current] = 0;
                                }
                                break;
                            case 2:
                                enemyVX[current] = cosOf(enemyParams[current][0]) * 3;
                                enemyParams[current][1] = enemyParams[current][1] + 1 & 0x7f;
                                enemyParams[current][0] = enemyParams[current][0] + 1 & 0x7f;
                                if (enemyVX[current] < 0) {
                                    enemyFrame[current] = 0;
                                } else {
                                    enemyFrame[current] = 2;
                                }
                                // Every 8 frames inside the cursor bounds it stops in state 3 and
                                // fires.
                                if ((enemyTimer[current] & 7) == 0 && enemyX[current] >= cursorBounds[0] && enemyX[current] <= cursorBounds[1]) {
                                    enemyVX[current] = 0;
                                    enemyVY[current] = 0;
                                    enemyState[current] = 3;
                                    enemyFrame[current] = 4;
                                }
                                // Every 64 steps it is pushed 2.5 pixels toward the view centre.
                                if ((enemyParams[current][1] & 0x3f) == 0) {
                                    if (enemyX[current] >> 16 < viewWidth >> 1) {
                                        enemyX[current] += 163840;
                                    } else {
                                        enemyX[current] -= 163840;
                                    }
                                }
                                break;
                            case 3:
                                // In state 3 it fires when the timer ends in binary 01 and resumes
                                // when the low four bits are zero.
                                if ((enemyTimer[current] & 3) == 1) {
                                    spawnShot(enemyX[current], enemyY[current], 0, 0, 2, 2);
                                    break;
                                }
                                if ((enemyTimer[current] & 0xf) == 0) {
                                    enemyState[current] = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                    case 10:
                        switch (enemyState[current]) {
                            case 0:
                                // Behaviours 6 and 10 sway in opposite senses, the phase advancing
                                // every other frame; every 32 frames inside the bounds they stop
                                // and fire every 8.
                                enemyVX[current] = enemyBehavior[current] == 6 ? cosOf(enemyParams[current][0]) : -cosOf(enemyParams[current][0]);
                                enemyParams[current][0] = enemyParams[current][0] + (enemyTimer[current] & 1) & 0x7f;
                                if (enemyVX[current] < 0) {
                                    enemyFrame[current] = 0;
                                } else {
                                    enemyFrame[current] = 2;
                                }
                                if ((enemyTimer[current] & 0x1f) == 0 && enemyX[current] >= cursorBounds[0] && enemyX[current] <= cursorBounds[1]) {
                                    enemyVX[current] = 0;
                                    enemyVY[current] = 0;
                                    enemyState[current] = 1;
                                    enemyFrame[current] = 4;
                                }
                                break;
                            case 1:
                                if ((enemyTimer[current] & 7) == 1) {
                                    // The shot comes from a point above the enemy whose x depends
                                    // on the level.
                                    spawnShot(enemyX[current] + (selectedLevel != 1 && selectedLevel != 5 ? 655360 : 393216), enemyY[current] - 589824, 0, 0, 1, 2);
                                    break;
                                }
                                if ((enemyTimer[current] & 0x1f) == 0) {
                                    enemyState[current] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        // Behaviour 7 fires when the timer is in 16 to 47 and ends in 3 modulo 8,
                        // or on level 3 at 3, then expires at 0. Example: starting at 64 it fires
                        // at 43, 35, 27 and 19.
                        if (enemyTimer[current] < 48 && enemyTimer[current] >= 16 && (enemyTimer[current] & 7) == 3 || selectedLevel == 3 && enemyTimer[current] == 3) {
                            spawnShot(enemyX[current] + (selectedLevel != 1 && selectedLevel != 5 ? selectedLevel == 3 ? 65536 : 350000 : 65536),
                                    enemyY[current] - (selectedLevel != 1 && selectedLevel != 5 ? selectedLevel == 3 ? -65536 : 204800 : 327680), 0, 0, 1, 2);
                            break;
                        }
                        if (enemyTimer[current] == 0) {
                            enemyHealth[current] = 0;
                            // Expiry lowers activeEnemies; if the wave list is at its last slot
                            // and none are left alive, the countdown starts.
                            if (--activeEnemies == 0 && waveIndex == levelEnemyCount[selectedLevel] - 1) {
                                timers[2] = 32;
                            }
                        }
                        break;
                    case 8:
                        switch (enemyState[current]) {
                            case 0:
                                // Behaviour 8 is behaviour 5 with slower sway and pauses every 64
                                // frames.
                                targetEnemy = current;
                                gameFlags |= 0x200;
                                enemyState[current] = 1;
                                break;
                            case 1:
                                enemyVX[current] = cosOf(enemyParams[current][0]);
                                enemyParams[current][0] = enemyParams[current][0] + (enemyTimer[current] & 1) & 0x7f;
                                if (enemyVX[current] < 0) {
                                    enemyFrame[current] = 0;
                                } else {
                                    enemyFrame[current] = 2;
                                }
                                if ((enemyTimer[current] & 0x3f) == 0 && enemyX[current] >= cursorBounds[0] && enemyX[current] <= cursorBounds[1]) {
                                    enemyVX[current] = 0;
                                    enemyVY[current] = 0;
                                    enemyState[current] = 2;
                                    enemyFrame[current] = 4;
                                }
                                break;
                            case 2:
                                if ((enemyTimer[current] & 3) == 1) {
                                    spawnShot(enemyX[current], enemyY[current], 0, 0, 2, 2);
                                    break;
                                }
                                if ((enemyTimer[current] & 0x1f) == 0) {
                                    enemyState[current] = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        // Behaviour 9 is behaviour 6 with frames 5, 7 and 9.
                        switch (enemyState[current]) {
                            case 0:
                                enemyVX[current] = cosOf(enemyParams[current][0]);
                                enemyParams[current][0] = enemyParams[current][0] + (enemyTimer[current] & 1) & 0x7f;
                                if (enemyVX[current] < 0) {
                                    enemyFrame[current] = 5;
                                } else {
                                    enemyFrame[current] = 7;
                                }
                                if ((enemyTimer[current] & 0x1f) == 0 && enemyX[current] >= cursorBounds[0] && enemyX[current] <= cursorBounds[1]) {
                                    enemyVX[current] = 0;
                                    enemyVY[current] = 0;
                                    enemyState[current] = 1;
                                    enemyFrame[current] = 9;
                                }
                                break;
                            case 1:
                                if ((enemyTimer[current] & 7) == 1) {
                                    spawnShot(enemyX[current], enemyY[current], 0, 0, 1, 2);
                                    break;
                                }
                                if ((enemyTimer[current] & 0x1f) == 0) {
                                    enemyState[current] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // previous is kept only for enemies still in the list.
                previous = current;
            } else {
                // With previous -1 this writes index 0, the list head, so unlinking the first
                // enemy needs no special case; current's own link is left alone so the walk can
                // continue.
                enemyUsed[previous + 1] = enemyUsed[current + 1];
                enemyFree[current + 1] = enemyFree[0];
                enemyFree[0] = current;
            }
            current = enemyUsed[current + 1];
        }
    }

    /**
     * Appends an explosion whose life of 15 counts down in updateEnemies; frameSet * 3 is the
     * first of its three images.
     */
    public final void spawnExplosion(int x, int y, int frameSet) {
        explosionX[explosionCount] = (byte) x;
        explosionY[explosionCount] = (byte) y;
        explosionFrame[explosionCount] = (byte) (frameSet * 3);
        explosionLife[explosionCount] = 15;
        explosionCount++;
    }

    /**
     * Draws live explosions, then every living enemy in list order, newest first, so older ones
     * are painted over newer ones.
     */
    public final void drawEnemies(ClipGraphics gfx) {
        current = enemyUsed[0];
        for (int i = 0; i < explosionCount; i++) {
            if (explosionLife[i] > 0) {
                // On level 2 an explosion at x 17 is clipped to a 21-pixel strip.
                if (selectedLevel == 2 && explosionX[i] == 17) {
                    gfx.setClipRect(25, 111, viewWidth + (viewWidth >> 1), 21);
                }
                if (selectedLevel != 4 && selectedLevel != 6) {
                    // Image by life: 15 and 14 the first, 13 to 11 the second, 10 to 1 the third.
                    drawScaledImage(gfx, explosionImages[(explosionLife[i] > 13 ? 0 : explosionLife[i] > 10 ? 1 : 2) + explosionFrame[i]], explosionX[i], explosionY[i], false);
                } else {
                    int spriteIdx = (explosionLife[i] > 13 ? 0 : explosionLife[i] > 10 ? 1 : 2) + explosionFrame[i];
                    drawScaledImage(gfx, explosionImages[spriteIdx], explosionX[i] + (bossX[0] >> 16), explosionY[i] + (bossY[0] >> 16), explosionFlip[spriteIdx]);
                }
                if (selectedLevel == 2 && explosionX[i] == 17) {
                    gfx.popClip();
                }
            }
        }
        while (current != -1) {
            // Enemies flagged 0x20 alternate frame and frame + 1 each frame, except frames 4 and
            // 9, which are drawn still.
            if (enemyHealth[current] > 0 && (enemyFlags[current] & 0x20) != 0 && enemyFrame[current] % 5 != 4) {
                drawScaledImage(gfx, enemyImages[enemyFrame[current] + (enemyTimer[current] & 1)], (enemyX[current] >> 16) - enemyOffsetX[selectedLevel][enemyFrame[current] + (enemyTimer[current] & 1)],
                        (enemyY[current] >> 16) - enemyOffsetY[selectedLevel][enemyFrame[current] + (enemyTimer[current] & 1)], false);
            } else if (enemyHealth[current] > 0) {
                if (selectedLevel == 2 && enemyX[current] >> 16 == 23) {
                    gfx.setClipRect((enemyX[current] >> 16) - enemyOffsetX[selectedLevel][enemyFrame[current]] + ((enemyX[current] >> 16) - enemyOffsetX[selectedLevel][enemyFrame[current]] >> 1),
                            (enemyY[current] >> 16) - enemyOffsetY[selectedLevel][enemyFrame[current]] + 16 + ((enemyY[current] >> 16) - enemyOffsetY[selectedLevel][enemyFrame[current]] + 16 >> 1),
                            viewWidth + (viewWidth >> 1), 21);
                }
                if (selectedLevel != 4 && selectedLevel != 6) {
                    drawScaledImage(gfx, enemyImages[enemyFrame[current]], (enemyX[current] >> 16) - enemyOffsetX[selectedLevel][enemyFrame[current]], (enemyY[current] >> 16) - enemyOffsetY[selectedLevel][enemyFrame[current]], false);
                } else {
                    // Levels 4 and 6 draw enemies at boss 0 plus their offset, applying the 1.5
                    // scale and 24-pixel HUD shift by hand.
                    drawImageAt(gfx, enemyImages[enemyFrame[current]],
                            (bossX[0] >> 16) + (bossX[0] >> 16 >> 1) + ((enemyVX[current] >> 16) + (enemyVX[current] >> 16 >> 1))
                            - (enemyOffsetX[selectedLevel][enemyFrame[current]] + (enemyOffsetX[selectedLevel][enemyFrame[current]] >> 1)),
                            (bossY[0] >> 16) + (bossY[0] >> 16 >> 1) + ((enemyVY[current] >> 16) + (enemyVY[current] >> 16 >> 1)) + 24
                            - (enemyOffsetY[selectedLevel][enemyFrame[current]] + (enemyOffsetY[selectedLevel][enemyFrame[current]] >> 1)), false);
                }
                if (selectedLevel == 2 && enemyX[current] >> 16 == 23) {
                    gfx.popClip();
                }
            }
            current = enemyUsed[current + 1];
        }
    }

    /**
     * Moves each boss by its velocity, then sets a new velocity by kind, from the last boss to the
     * first.
     */
    public final void updateBosses() {
        if (bossCount == 0) {
            return;
        }
        current = (byte) (bossCount - 1);
        while (current >= 0) {
            // 8-bit countdown; the phase steps only on odd timer values, so one 128-step cycle
            // takes 256 frames.
            bossTimer[current] = bossTimer[current] - 1 & 0xff;
            bossX[current] += bossVX[current];
            bossY[current] += bossVY[current];
            switch (bossKind[current]) {
                case 0:
                    // Kind 0 traces a figure-eight: half a pixel a frame across, a quarter down,
                    // vertical at twice the phase rate. Level 6 repeats the step, doubling speed;
                    // level 4 adds half a step.
                    bossVX[current] = cosOf(bossPhase[current]) >> 1;
                    bossVY[current] = cosOf(bossPhase[current] << 1) >> 2;
                    bossPhase[current] = bossPhase[current] + (bossTimer[current] & 1) & 0x7f;
                    if (selectedLevel == 6) {
                        bossX[current] += bossVX[current];
                        bossY[current] += bossVY[current];
                        bossVX[current] = cosOf(bossPhase[current]) >> 1;
                        bossVY[current] = cosOf(bossPhase[current] << 1) >> 2;
                        bossPhase[current] = bossPhase[current] + (bossTimer[current] & 1) & 0x7f;
                    }
                    if (selectedLevel == 4) {
                        bossX[current] += bossVX[current] >> 1;
                        bossY[current] += bossVY[current] >> 1;
                        bossVX[current] = cosOf(bossPhase[current]) >> 1;
                        bossVY[current] = cosOf(bossPhase[current] << 1) >> 2;
                        bossPhase[current] = bossPhase[current] + (bossTimer[current] & 1) & 0x7f;
                    }
                    break;
                case 3:
                    switch (bossState[current]) {
                        case 0:
                        case 1:
                        case 2:
                            // Kind 3 drifts and wobbles, moving half a pixel toward the line view
                            // height minus its y offset each frame.
                            bossVX[current] = cosOf(bossPhase[current]) >> 2;
                            bossVY[current] = sinOf(bossPhase[current] << 2);
                            bossPhase[current] = bossPhase[current] + (bossTimer[current] & 1) & 0x7f;
                            if (bossY[current] > viewHeight - bossOffsetY[bossKind[current]] << 16) {
                                bossY[current] -= 32768;
                                break;
                            }
                            bossY[current] += 32768;
                            break;
                        case 3:
                            // State 3 halves its speed and sets boss 1 to state 1; state 4 holds
                            // it still.
                            bossVX[current] >>= 1;
                            bossVY[current] >>= 1;
                            bossState[current] = 4;
                            bossState[1] = 1;
                            break;
                        case 4:
                            bossState[1] = 1;
                            bossVX[current] = 0;
                            bossVY[current] = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // Kind 4 sits on boss 0.
                    bossX[current] = bossX[0];
                    bossY[current] = bossY[0];
                    break;
                case 5:
                    switch (bossState[current]) {
                        case 0:
                            // Kind 5 swings fast across, about 8 pixels a frame at peak, and is
                            // pulled half a pixel toward the centre; once boss 0 is in state 3 or
                            // later it stops on a phase that is a multiple of 8 and raises
                            // spawnLimit to 3.
                            bossVX[current] = cosOf(bossPhase[current] << 3) << 3;
                            bossVY[current] = sinOf(bossPhase[current]) >> 4;
                            bossPhase[current] = bossPhase[current] + (bossTimer[current] & 1) & 0x7f;
                            if (bossX[current] > viewWidth >> 1 << 16) {
                                bossX[current] -= 32768;
                            } else {
                                bossX[current] += 32768;
                            }
                            if (bossState[0] >= 3 && (bossPhase[current] & 7) == 0) {
                                spawnLimit = 3;
                                bossVX[current] = 0;
                                bossVY[current] = 0;
                                bossState[current] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            current--;
        }
    }

    /**
     * Draws bosses in index order by their kind's offset.
     */
    public final void drawBosses(ClipGraphics gfx) {
        if (bossCount == 0) {
            return;
        }
        current = 0;
        while (current < bossCount) {
            // Hidden: kind 3 from state 3, kind 4 while in state 0, and level 5's boss 1, which
            // drawPlayfield draws after the enemies.
            if ((bossKind[current] != 3 || bossState[current] < 3) && (bossKind[current] != 4 || bossState[current] != 0) && (selectedLevel != 5 || current != 1)) {
                drawScaledImage(gfx, bossImages[current], (bossX[current] >> 16) - bossOffsetX[bossKind[current]], (bossY[current] >> 16) - bossOffsetY[bossKind[current]], false);
            }
            current++;
        }
    }

    /**
     * Takes a free slot if one exists; with the pool full the shot is dropped. A positive life
     * counts frames; otherwise life is the frames until the shot leaves the view.
     */
    public final void spawnShot(int x, int y, int dx, int dy, int kind, int life) {
        if (shotFree[0] != -1) {
            shotX[shotFree[0]] = x;
            shotY[shotFree[0]] = y;
            shotVX[shotFree[0]] = dx;
            shotVY[shotFree[0]] = dy;
            shotKind[shotFree[0]] = kind;
            if (life <= 0) {
                // Without a given life, the shot lives until it leaves the view
                shotLife[shotFree[0]] = 0;
                if (dy != 0) {
                    if (dy > 0) {
                        // Example: y at 50 pixels moving up 2 pixels a frame with half height 10
                        // lives (-10 - 50) / -2 = 30 frames.
                        shotLife[shotFree[0]] = ((viewHeight + shotHalfH[kind] << 16) - y) / dy;
                    } else {
                        shotLife[shotFree[0]] = ((-shotHalfH[kind] << 16) - y) / dy;
                    }
                }
                if (dx != 0) {
                    if (dx > 0) {
                        absDeltaX = ((viewWidth + shotHalfW[kind] << 16) - x) / dx;
                    } else {
                        absDeltaX = ((-shotHalfW[kind] << 16) - x) / dx;
                    }
                    // With both axes moving the shorter of the two times wins; 0 counts as not set
                    // yet.
                    if (shotLife[shotFree[0]] > absDeltaX || shotLife[shotFree[0]] == 0) {
                        shotLife[shotFree[0]] = absDeltaX;
                    }
                }
            } else {
                shotLife[shotFree[0]] = life;
            }
            // Pushes onto the used list, pops from the free list.
            shotUsed[shotFree[0] + 1] = shotUsed[0];
            shotUsed[0] = shotFree[0];
            shotFree[0] = shotFree[shotFree[0] + 1];
        }
    }

    /**
     * Ages shots and moves them; a shot lives life + 1 updates, and on its last one an enemy shot
     * may hit the player.
     */
    public final void updateShots() {
        previous = -1;
        current = shotUsed[0];
        while (current != -1) {
            if (--shotLife[current] >= 0) {
                shotX[current] += shotVX[current];
                shotY[current] += shotVY[current];
                switch (shotKind[current]) {
                    case 1:
                    case 2:
                        // One chance in hitChance for the level: on level 0 one in 15.
                        if (shotLife[current] == 0 && randomBelow(hitChance[selectedLevel]) == 0) {
                            inputFlags |= 2;
                            gameFlags |= 0x400;
                        }
                        break;
                    default:
                        break;
                }
                previous = current;
            } else {
                // Unlink as in updateEnemies, index 0 standing for the head.
                shotUsed[previous + 1] = shotUsed[current + 1];
                shotFree[current + 1] = shotFree[0];
                shotFree[0] = current;
            }
            current = shotUsed[current + 1];
        }
    }

    /**
     * Draws each shot from the sprite sheet with the 1.5 scale done inline as in drawScaledImage.
     */
    public final void drawShots(ClipGraphics gfx) {
        current = shotUsed[0];
        while (current != -1) {
            switch (shotKind[current]) {
                case 0:
                    // Debris uses frames 0 to 3 by life.
                    drawSprite(gfx, spriteSheet, spriteData, shotLife[current] & 3,
                            (shotX[current] >> 16) - shotHalfW[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorX >> 16) + (viewWidth >> 1))
                            + ((shotX[current] >> 16) - shotHalfW[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorX >> 16) + (viewWidth >> 1)) >> 1),
                            (shotY[current] >> 16) - shotHalfH[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorY >> 16) + (viewHeight >> 1)) + 16
                            + ((shotY[current] >> 16) - shotHalfH[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorY >> 16) + (viewHeight >> 1)) + 16 >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                case 2:
                    // Enemy fire alternates two frames: 4 and 5 for kind 1, 6 and 7 for kind 2.
                    drawSprite(gfx, spriteSheet, spriteData, 2 + shotKind[current] * 2 + (shotLife[current] & 1),
                            (shotX[current] >> 16) - shotHalfW[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorX >> 16) + (viewWidth >> 1))
                            + ((shotX[current] >> 16) - shotHalfW[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorX >> 16) + (viewWidth >> 1)) >> 1),
                            (shotY[current] >> 16) - shotHalfH[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorY >> 16) + (viewHeight >> 1)) + 16
                            + ((shotY[current] >> 16) - shotHalfH[shotKind[current]] + (viewMode == 0 ? 0 : -(cursorY >> 16) + (viewHeight >> 1)) + 16 >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            current = shotUsed[current + 1];
        }
    }

    /**
     * Takes a free slot if one exists; both end points start at the spawn point.
     */
    public final void spawnSpark(int x, int y, int color, int angle, int life) {
        if (sparkFree[0] != -1) {
            // In the scrolling view the cursor is always at the view centre, so sparks start
            // there.
            if (viewMode == 1) {
                x = viewWidth >> 1 << 16;
                y = viewHeight >> 1 << 16;
            }
            sparkX[sparkFree[0]][0] = x;
            sparkY[sparkFree[0]][0] = y;
            sparkX[sparkFree[0]][1] = x;
            sparkY[sparkFree[0]][1] = y;
            sparkAngle[sparkFree[0]] = angle;
            sparkLife[sparkFree[0]] = life;
            sparkColor[sparkFree[0]] = color;
            sparkUsed[sparkFree[0] + 1] = sparkUsed[0];
            sparkUsed[0] = sparkFree[0];
            sparkFree[0] = sparkFree[sparkFree[0] + 1];
        }
    }

    /**
     * Moves each spark and drops it when its life is spent or its previous point reaches a view
     * edge.
     */
    public final void updateSparks() {
        previous = -1;
        current = sparkUsed[0];
        while (current != -1) {
            if (--sparkLife[current] >= 0) {
                sparkX[current][1] = sparkX[current][0];
                sparkY[current][1] = sparkY[current][0];
                // Step is life squared over two pixels and shrinks as life falls. Example: life 5
                // moves 8, then 4, 2, 0 and 0 pixels.
                sparkX[current][0] += (sparkLife[current] * sparkLife[current] >> 1) * cosOf(sparkAngle[current]);
                sparkY[current][0] += (sparkLife[current] * sparkLife[current] >> 1) * sinOf(sparkAngle[current]);
                if (sparkX[current][1] >> 16 <= 0 || sparkX[current][1] >= viewWidth - 1 << 16 || sparkY[current][1] >> 16 <= 0
                        || sparkY[current][1] >= viewHeight - 1 << 16) {
                    sparkLife[current] = 0;
                }
                previous = current;
            } else {
                sparkUsed[previous + 1] = sparkUsed[current + 1];
                sparkFree[current + 1] = sparkFree[0];
                sparkFree[0] = current;
            }
            current = sparkUsed[current + 1];
        }
    }

    public final void drawSparks(ClipGraphics gfx) {
        current = sparkUsed[0];
        while (current != -1) {
            // Colour 0 goes orange to green, 1 pale yellow to green, 2 pale to blue as life falls;
            // 3 and others draw black.
            switch (sparkColor[current]) {
                case 0: {
                    int shade = sparkLife[current] * 16;
                    if (shade > 255) {
                        shade = 255;
                    }
                    gfx.setRgbColor(255 - (shade >> 1), shade, 0);
                    break;
                }
                case 1: {
                    int shade = sparkLife[current] * 16 & 0xff;
                    gfx.setRgbColor(255 - shade, 255, 146 - (shade >> 1));
                    break;
                }
                case 2: {
                    int shade = sparkLife[current] * 16;
                    if (shade > 255) {
                        shade = 255;
                    }
                    gfx.setRgbColor(shade, shade, 255);
                    break;
                }
                default:
                    gfx.setRgbColor(0, 0, 0);
                    break;
            }
            drawScaledLine(gfx, sparkX[current][0] >> 16, (sparkY[current][0] >> 16) + 16, sparkX[current][1] >> 16, (sparkY[current][1] >> 16) + 16);
            current = sparkUsed[current + 1];
        }
    }

    /**
     * Takes a free slot if one exists and gives it 128 frames.
     */
    public final void spawnPellet(int x, int y, int kind) {
        if (pelletFree[0] != -1) {
            pelletX[pelletFree[0]] = x;
            pelletY[pelletFree[0]] = y;
            pelletKind[pelletFree[0]] = kind;
            pelletLife[pelletFree[0]] = 128;
            pelletUsed[pelletFree[0] + 1] = pelletUsed[0];
            pelletUsed[0] = pelletFree[0];
            pelletFree[0] = pelletFree[pelletFree[0] + 1];
        }
    }

    /**
     * Moves pellets up and tests them against an unclaimed shot; a hit scores 501, counts for
     * accuracy, changes lives by kind, throws eight sparks and ends the pellet.
     */
    public final void updatePellets() {
        previous = -1;
        current = pelletUsed[0];
        while (current != -1) {
            if (--pelletLife[current] >= 0) {
                if ((inputFlags & 4) != 0 && pelletX[current] - pelletHitW[pelletKind[current]] <= cursorX && pelletX[current] + pelletHitW[pelletKind[current]] >= cursorX && pelletY[current] - pelletHitH[pelletKind[current]] <= cursorY
                        && pelletY[current] + pelletHitH[pelletKind[current]] >= cursorY) {
                    hitCount++;
                    killScore += 501;
                    inputFlags &= ~4;
                    switch (pelletKind[current]) {
                        case 0:
                        case 2:
                            // Kinds 0 and 2 add a life up to 10, but not once lives is 0.
                            if (lives != 0) {
                                lives++;
                                if (lives > 10) {
                                    lives = 10;
                                }
                            }
                            break;
                        case 1:
                        case 3:
                            // Kinds 1 and 3 take a life; reaching 0 sets cleared and saves it.
                            if (lives > 0) {
                                lives--;
                                if (lives < 0) {
                                    lives = 0;
                                }
                                if (lives == 0) {
                                    cleared = true;
                                    saveData();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    for (byte spark = 0; spark < 8; spark++) {
                        spawnSpark(pelletX[current], pelletY[current], randomBelow(3), 64 * spark + randomBelow(32), randomBetween(4, 6));
                    }
                    pelletLife[current] = 0;
                }
                // Rises 124850, about 1.9 pixels, a frame while swaying; stops once its top
                // reaches the field's top edge.
                if ((pelletY[current] >> 16) + pelletOffsetY[pelletKind[current]] >= 0) {
                    pelletY[current] -= 124850;
                    pelletX[current] -= cosOf(pelletLife[current] << 1) >> 1;
                }
                previous = current;
            } else {
                pelletUsed[previous + 1] = pelletUsed[current + 1];
                pelletFree[current + 1] = pelletFree[0];
                pelletFree[0] = current;
            }
            current = pelletUsed[current + 1];
        }
    }

    public final void drawPellets(ClipGraphics gfx) {
        current = pelletUsed[0];
        while (current != -1) {
            // Blinks during its last 16 frames by drawing on odd lives only.
            if (pelletLife[current] > 16 || (pelletLife[current] & 1) != 0) {
                drawSprite(gfx, spriteSheet, spriteData, pelletKind[current] + 8,
                        (pelletX[current] >> 16) - pelletOffsetX[pelletKind[current]] + (viewMode == 0 ? 0 : -(cursorX >> 16) + (viewWidth >> 1))
                        + ((pelletX[current] >> 16) - pelletOffsetX[pelletKind[current]] + (viewMode == 0 ? 0 : -(cursorX >> 16) + (viewWidth >> 1)) >> 1),
                        (pelletY[current] >> 16) - pelletOffsetY[pelletKind[current]] + (viewMode == 0 ? 0 : -(cursorY >> 16) + (viewHeight >> 1)) + 16
                        + ((pelletY[current] >> 16) - pelletOffsetY[pelletKind[current]] + (viewMode == 0 ? 0 : -(cursorY >> 16) + (viewHeight >> 1)) + 16 >> 1), Graphics.TOP | Graphics.LEFT);
            }
            current = pelletUsed[current + 1];
        }
    }

    // Linear congruential generator, kept to 63 bits
    public final int nextRandom() {
        // 32-bit generator constants on 64-bit state.
        seed = 214013L * seed + 2531011L;
        // After the shifts bits 63 and 62 are equal.
        seed = seed << 1 >> 1;
        // Returns bits 16 to 47; spawnEnemies uses the low two bits for a one-in-four choice.
        return (int) (seed >> 16);
    }

    public final int randomBelow(int limit) {
        int value = random.nextInt();
        // >>> 1 clears the sign bit, so the result is 0 to limit - 1; limit must be positive.
        return (value >>> 1) % limit;
    }

    public final int randomBetween(int min, int max) {
        // Both bounds included: randomBetween(3, 5) is 3 + randomBelow(3), so 3, 4 or 5.
        return min + randomBelow(max + 1 - min);
    }

    public final int sinOf(int angle) {
        // Adding 96 is subtracting 32, a quarter turn, so sinOf(32) = cosOf(0) = 65536; with y
        // growing down, angle 32 points down.
        return cosineTable[angle + 96 & 0x7f];
    }

    public final int cosOf(int angle) {
        // The angle wraps to 0 to 127, so negative and large angles are fine.
        return cosineTable[angle & 0x7f];
    }

    // Approximate angle of a vector, 128 steps per full turn
    public final int angleOf(int dx, int dy) {
        // Returns the angle of (dx, dy) in 128ths of a turn: 0 right, 32 down, 64 left, 96 up on
        // the axes. Off the axes it adds 16 times the smaller over the larger delta, rounded, to
        // the nearest axis. Example: (10, 5) gives (80 + 5) / 10 = 8; (-10, 5) gives 64 - 8 = 56.
        if (dx == 0) {
            if (dy <= 0) {
                return 96;
            }
            if (dy > 0) {
                return 32;
            }
        }
        if (dy == 0) {
            if (dx <= 0) {
                return 64;
            }
            if (dx > 0) {
                return 0;
            }
        }
        // Magnitudes pick the dominant axis; signs pick the side.
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        if (absX > absY) {
            if (dx > 0) {
                if (dy > 0) {
                    return 0 + ((dy << 4) + (absX >> 1)) / absX & 0x7f;
                }
                if (dy <= 0) {
                    return 0 + ((dy << 4) - (absX >> 1)) / absX & 0x7f;
                }
            }
            if (dx <= 0) {
                if (dy > 0) {
                    return 64 - ((dy << 4) + (absX >> 1)) / absX & 0x7f;
                }
                if (dy <= 0) {
                    return 64 - ((dy << 4) - (absX >> 1)) / absX & 0x7f;
                }
            }
        }
        if (absX <= absY) {
            if (dy > 0) {
                if (dx > 0) {
                    return 32 - ((dx << 4) + (absY >> 1)) / absY & 0x7f;
                }
                if (dx <= 0) {
                    return 32 - ((dx << 4) - (absY >> 1)) / absY & 0x7f;
                }
            }
            if (dy <= 0) {
                if (dx > 0) {
                    return 96 + ((dx << 4) + (absY >> 1)) / absY & 0x7f;
                }
                if (dx <= 0) {
                    return 96 + ((dx << 4) - (absY >> 1)) / absY & 0x7f;
                }
            }
        }
        return 0;
    }

    /**
     * Scales both end points by 1.5; callers add the 16-pixel HUD offset before scaling.
     */
    public final void drawScaledLine(ClipGraphics gfx, int x1, int y1, int x2, int y2) {
        gfx.drawLine(x1 + (x1 >> 1), y1 + (y1 >> 1), x2 + (x2 >> 1), y2 + (y2 >> 1));
    }

    public final void drawOutline(ClipGraphics gfx, int x, int y, int w, int h) {
        // Scales position and size by 1.5 and joins the 16 ellipse points, the last back to the
        // first.
        int sx = x + (x >> 1);
        int sy = y + (y >> 1);
        int sw = w + (w >> 1);
        int sh = h + (h >> 1);
        for (int k = 0; k < 16; k++) {
            // Table values run from 0 to 62, so w and h span the full box.
            int px = sx + ellipsePoints[0][k] * sw / 62;
            int py = sy + ellipsePoints[1][k] * sh / 62;
            int nk = (k + 1) % 16;
            gfx.drawLine(px, py, sx + ellipsePoints[0][nk] * sw / 62, sy + ellipsePoints[1][nk] * sh / 62);
        }
    }

    public static final void drawImageAt(ClipGraphics gfx, Image image, int x, int y, boolean flip) {
        // Last step of drawScaledImage, with its position already in screen pixels.
        gfx.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
