import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements Runnable, PlayerListener {
	/** Layout token types. */
	private static final int LAYOUT_TOKEN_NEWLINE = 0;
	private static final int LAYOUT_TOKEN_TEXT = 1;
	private static final int LAYOUT_TOKEN_STYLE = 2;
	/** Screen ids handled by this class. */
	private static final int SCREEN_LANGUAGE = -2;
	private static final int SCREEN_EXIT = -9;

	public static int keysDown = 0;
	public static int keysCur = 0;
	public static int keysPrev = 0;
	/**
	 * Layout / text wrapping
	 */
	private boolean layoutReady;
	/**
	 * Each token row holds [0] start index in text, [1] token type, [2] length in chars, [3] style
	 * type and [4] style value (style tokens only).
	 */
	private int[][] tokens;
	/**
	 * Each line row holds [0] start index, [1] end index, [2] height in px, [3] 1 for a blank
	 * line, and [4..7] widths of the segments split by alignment tags, so a line has room for at
	 * most three alignment tags.
	 */
	private int[][] lines;
	private String text;
	private BitmapFont[] fonts;
	private int tokenCapacity;
	private int lineCapacity;
	private int tokenCount;
	private int lineCount;
	/**
	 * Rendering state
	 */
	private int charIndex;
	private int scrollOffset;
	private boolean hasMoreLines;
	private int arrowSize;
	private int alignMode;
	private int colorCurrent;
	private int fontIndex;
	private int tokenIndex;
	private int tokenSearchFrom;
	private long nextScrollTime;
	/**
	 * Token parser scratch
	 */
	private int styleType;
	private int styleValue;
	private int tokenParam;
	private int tabCount;
	/**
	 * Public flags / colors
	 */
	public int indentStep;
	public int indentMax;
	public int textColor;
	public boolean needsRedraw;
	public int boxWidth;
	public int boxHeight;
	/** Total height of laid-out text content, in pixels. */
	public int textHeight;
	/**
	 * Audio state
	 */
	public static int pendingRequest;
	public static int requestType;
	public static int requestTrack;
	public static boolean requestLoop;
	public static int playingTrack;
	public static boolean playingLoop;
	public static boolean muted;
	public static boolean playing;
	public static int volume;
	public static String[] trackNames;
	public static byte[] trackTypes;
	public static Player player;
	private static VolumeControl volumeControl;
	private static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/mpeg" };
	/**
	 * Commands / shared state
	 */
	public static Command pendingCommand;
	public static Displayable pendingDisplayable;
	public static miamivice midlet;
	public static MenuCanvas instance;
	public static int[] menuItems = new int[10];
	public static int itemCount;
	public static int itemIndex;
	public static StringBuffer textBuilder = new StringBuffer();
	/**
	 * Screen flow / UI state
	 */
	public static boolean forceRepaint;
	public static boolean fullRepaint;
	public static boolean wasNavigated;
	public static boolean nextFullRepaint;
	public static boolean navigated;
	public static ClipGraphics frameSurface;
	public static ClipGraphics panelSurface;
	public static int committedLang;
	public static boolean languageConfirmed;
	public static BitmapFont font;
	/** Language bit flags, replaced by indices into langIds on the first run. */
	public static final int[] langKeyMap = { 1, 2, 4, 8, 16 };
	/** Localized language names. */
	private static final String[] languageNames = { "English", "Français", "Italiano", "Español", "Deutsch" };
	/** Language ids matched against the converted flags. */
	public static final int[] langIds = { 0, 1, 2, 3, 4 };
	/** Menu label sets indexed by language id. */
	private static final String[][] menuLabels = {
		{ "Exit ", " Select" },
		{ "Sortir ", " Choisir" },
		{ "Esci ", " Seleziona" },
		{ "Salir ", " Elegir" },
		{ "Beenden ", " Wählen" }
	};
	/** Cheat code sequence (keypad). */
	private static final int[] cheatCode = { 42, 42, 54, 52, 50, 54, 51, 42, 42 };
	/** Main string table loaded for the active language. */
	public static String[] strings;
	/**
	 * Viewport / layout
	 */
	public static int screenWidth;
	public static int menuHeight;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelY;
	private static int[][] clipStack;
	/**
	 * Runtime flags
	 */
	private static int clipDepth;
	public static boolean hidden;
	public boolean playerError;
	public boolean paused;
	public boolean running;
	private static long lastFrameTime;
	private static long now;
	private static long targetFps;
	private static boolean initialized;
	public static int pendingScreen;
	public static int currentScreen;
	public static int screenTime;
	public static int[] screenStack;
	public static int screenDepth;
	public Command[] softKeyCommands;
	public static BitmapFont labelFont;
	/**
	 * Commands shown on the left and right soft keys.
	 */
	public static Command[] softKeys = new Command[3];
	public static Hashtable resourceCache = new Hashtable();
	public static int entryOffset;
	public static int entrySize;
	private int cheatPos;
	private boolean cheatDisabled;
	private boolean flashPending;
	public static boolean cheatEnabled;

	/**
	 * Clears the held key bitmask.
	 */
	public static final void clearKeyState() {
		keysDown = keysCur = keysPrev = 0;
	}

	/**
	 * Updates pressed-key bitmask on key down.
	 * 
	 * @param keyCode
	 *            key code.
	 */
	public final void handleKeyDown(int keyCode) {
		// Codes -6/6 and -7/7 queue the soft-key commands and set no key bit.
		switch (keyCode) {
			case -6:
			case 6:
				triggerLeftKey();
				return;
			case -7:
			case 7:
				triggerRightKey();
				return;
			case KEY_NUM0:
				pressBits(1);
				return;
			case KEY_NUM1:
				pressBits(2);
				return;
			case KEY_NUM2:
				pressBits(4);
				return;
			case KEY_NUM3:
				pressBits(8);
				return;
			case KEY_NUM4:
				pressBits(16);
				return;
			case KEY_NUM5:
				pressBits(32);
				return;
			case KEY_NUM6:
				pressBits(64);
				return;
			case KEY_NUM7:
				pressBits(128);
				return;
			case KEY_NUM8:
				pressBits(256);
				return;
			case KEY_NUM9:
				pressBits(512);
				return;
			case KEY_STAR:
				pressBits(1024);
				return;
			case KEY_POUND:
				pressBits(2048);
				return;
			default:
				// getGameAction may throw for codes with no game action; such keys are ignored.
				try {
					int gameAction = getGameAction(keyCode);
					switch (gameAction) {
						case FullCanvas.UP:
							pressBits(4096);
							break;
						case FullCanvas.DOWN:
							pressBits(32768);
							break;
						case FullCanvas.LEFT:
							pressBits(8192);
							break;
						case FullCanvas.RIGHT:
							pressBits(16384);
							break;
						case FullCanvas.FIRE:
							pressBits(65536);
							break;
					}
				} catch (Throwable th) {
					// ignore
				}
		}
	}

	/**
	 * Updates pressed-key bitmask on key up.
	 * 
	 * @param keyCode
	 *            key code.
	 */
	public final void handleKeyUp(int keyCode) {
		switch (keyCode) {
			case KEY_NUM0:
				releaseBits(1);
				return;
			case KEY_NUM1:
				releaseBits(2);
				return;
			case KEY_NUM2:
				releaseBits(4);
				return;
			case KEY_NUM3:
				releaseBits(8);
				return;
			case KEY_NUM4:
				releaseBits(16);
				return;
			case KEY_NUM5:
				releaseBits(32);
				return;
			case KEY_NUM6:
				releaseBits(64);
				return;
			case KEY_NUM7:
				releaseBits(128);
				return;
			case KEY_NUM8:
				releaseBits(256);
				return;
			case KEY_NUM9:
				releaseBits(512);
				return;
			case KEY_STAR:
				releaseBits(1024);
				return;
			case KEY_POUND:
				releaseBits(2048);
				return;
			default:
				try {
					int gameAction = getGameAction(keyCode);
					switch (gameAction) {
						case FullCanvas.UP:
							releaseBits(4096);
							break;
						case FullCanvas.DOWN:
							releaseBits(32768);
							break;
						case FullCanvas.LEFT:
							releaseBits(8192);
							break;
						case FullCanvas.RIGHT:
							releaseBits(16384);
							break;
						case FullCanvas.FIRE:
							releaseBits(65536);
							break;
					}
				} catch (Throwable th) {
					// ignore
				}
		}
	}

	/**
	 * Marks a key as pressed.
	 * 
	 * @param mask
	 *            key bitmask.
	 */
	public static final synchronized void pressBits(int mask) {
		// Key callbacks and the game loop run on different threads; the class lock serializes
		// changes to keysDown.
		keysDown |= mask;
	}

	/**
	 * Marks a key as released.
	 * 
	 * @param mask
	 *            key bitmask.
	 */
	public static final synchronized void releaseBits(int mask) {
		keysDown &= ~mask;
	}

	/**
	 * Advances the current and previous key snapshots.
	 */
	public final void updateKeyState() {
		keysPrev = keysCur;
		keysCur = keysDown;
		// Bit 23 is cleared after being copied into keysCur, so anything setting it shows as held
		// for exactly one frame.
		releaseBits(8388608);
	}

	/**
	 * Checks if a key was pressed this frame.
	 * 
	 * @param mask
	 *            key bitmask.
	 * @return true if newly pressed.
	 */
	public static final boolean justPressed(int mask) {
		if ((keysCur & ~keysPrev & mask) != 0)
			return true;

		return false;
	}

	/**
	 * Checks if a key was released this frame.
	 * 
	 * @param mask
	 *            key bitmask.
	 * @return true if just released.
	 */
	public static final boolean justReleased(int mask) {
		if ((~keysCur & keysPrev & mask) != 0)
			return true;

		return false;
	}

	/**
	 * Checks if a key is currently held.
	 * 
	 * @param mask
	 *            key bitmask.
	 * @return true if held.
	 */
	public static final boolean isHeld(int mask) {
		if ((keysCur & mask) != 0)
			return true;

		return false;
	}

	/**
	 * Initializes layout buffers and timers.
	 */
	private void resetState() {
		layoutReady = false;
		tokenCapacity = lineCapacity = 0;
		nextScrollTime = -1;
	}

	/**
	 * Convenience wrapper to lay out text with a single font.
	 * 
	 * @param text
	 *            the source string.
	 * @param font
	 *            font to use.
	 * @param boxWidth
	 *            wrap width.
	 * @param boxHeight
	 *            viewport height.
	 */
	public final void showText(String text, BitmapFont font, int boxWidth, int boxHeight) {
		BitmapFont fonts[] = { font };
		layoutText(text, fonts, boxWidth, boxHeight);
	}

	/**
	 * Parses the input text and builds token/line layout data.
	 * 
	 * @param text
	 *            source string.
	 * @param fonts
	 *            font list to use.
	 * @param boxWidth
	 *            wrap width.
	 * @param boxHeight
	 *            viewport height.
	 */
	public final void layoutText(String text, BitmapFont fonts[], int boxWidth, int boxHeight) {
		clearDisplay();
		// Capacities start at 200 tokens and 50 lines and keep any growth across later calls,
		// since only resetState sets them back to zero.
		if (tokenCapacity == 0 && lineCapacity == 0) {
			tokenCapacity = 200;
			lineCapacity = 50;
		}

		this.boxHeight = boxHeight;
		this.boxWidth = boxWidth;
		this.fonts = fonts;
		needsRedraw = true;
		tokens = new int[tokenCapacity][5];
		lines = new int[lineCapacity][8];
		tokenCount = lineCount = tokenIndex = textHeight = indentStep = indentMax = fontIndex =
		tokenParam = styleType = styleValue = tabCount = charIndex = scrollOffset = 0;
		hasMoreLines = false;
		textColor = 0xFF0000;
		// Half the font 0 height, e.g. 8 px for a 16 px font; also sets the space reserved for the
		// scroll arrows.
		arrowSize = fonts[0].getHeight() / 2;
		this.text = text;

		int textLength = this.text.length();
		int wordLen = 0;
		boolean inWord = false;
		charIndex = 0;
		while (charIndex < textLength) {
			char ch;
			if ((ch = this.text.charAt(charIndex)) == '\n') {
				if (inWord) {
					inWord = false;
					setTokenLength(wordLen);
					wordLen = 0;
				}

				if (!addToken(charIndex, LAYOUT_TOKEN_NEWLINE))
					return;
				setTokenLength(1);
			} else {
				if (ch == '<') {
					char cmd;
					int cmdLen;
					int cmdArg;
					if (inWord) {
						inWord = false;
						setTokenLength(wordLen);
					}

					if (!addToken(charIndex, LAYOUT_TOKEN_STYLE))
						return;
					// A tag starts at '<' and its style token covers the whole tag up to and
					// including '>'; charIndex is left so that the increments at the end of this
					// branch and of the loop land just past '>'.
					cmd = this.text.charAt(++charIndex);
					if (cmd == 'a') {
						cmd = this.text.charAt(++charIndex);
						styleType = 2;
						if (cmd == 'l') {
							styleValue = 4;
						} else if (cmd == 'r') {
							styleValue = 8;
						} else if (cmd == 'c') {
							styleValue = 1;
						}

						setTokenStyle(styleType, styleValue);
						// "<al>", "<ar>" and "<ac>" are 4 chars; the values 4, 8 and 1 are
						// Graphics.LEFT, RIGHT and HCENTER and become alignMode in drawText.
						cmdLen = 4;
					} else if (cmd == 'w') {
						cmd = this.text.charAt(++charIndex);
						styleType = 5;
						if (cmd == 'l') {
							styleValue = 0;
						} else {
							styleValue = 1;
						}

						// "<wl>" turns word wrap off and any other second letter turns it on; with
						// wrap off, a word that overflows the line is split by character instead
						// of moving whole to the next line.
						setTokenStyle(styleType, styleValue);
						cmdLen = 4;
					} else if (cmd == 'c' || cmd == 'f' || cmd == 'd') {
						if (cmd == 'c') {
							styleType = 1;
						} else if (cmd == 'd') {
							styleType = 4;
						} else {
							styleType = 3;
						}
						for (cmdArg = 0, ++charIndex; this.text.charAt(charIndex + cmdArg) != '>'; ++cmdArg) {

						}
						// Color tags are hex and font/indent tags decimal, e.g. "<cFF8800>" gives
						// styleType 1, value 0xFF8800, cmdArg 6 and cmdLen 2 + 6 + 1 = 9, the full
						// tag length.
						styleValue = Integer.parseInt(this.text.substring(charIndex, charIndex + cmdArg),
						        cmd == 'c' ? 16 : 10);
						charIndex = charIndex + cmdArg - 1;
						setTokenStyle(styleType, styleValue);
						cmdLen = 2 + cmdArg + 1;
					} else {
						// Any other tag, e.g. "<xy>", is measured up to '>' (cmdLen 4) and stored
						// as style type 6, which neither layout nor drawing acts on.
						cmdLen = 2;
						while (this.text.charAt(charIndex) != '>') {
							cmdLen++;
							charIndex++;
						}
						charIndex--;
						setTokenStyle(6, 0);
					}

					charIndex++;
					setTokenLength(cmdLen);
					wordLen = 0;
				} else if (ch > ' ' || ch == ' ' && charIndex > 0 && this.text.charAt(charIndex - 1) == ' ') {
					// The two-char sequence backslash + 'n' is a newline too, with token length 2.
					if (ch == '\\' && charIndex + 1 < textLength && this.text.charAt(charIndex + 1) == 'n') {
						if (inWord) {
							inWord = false;
							setTokenLength(wordLen);
							wordLen = 0;
						}

						if (!addToken(charIndex, LAYOUT_TOKEN_NEWLINE))
							return;
						setTokenLength(2);
						charIndex++;
					} else if (inWord) {
						wordLen++;
					} else {
						inWord = true;
						wordLen = 1;
						if (!addToken(charIndex, LAYOUT_TOKEN_TEXT))
							return;
					}
				} else if (wordLen > 0) {
					inWord = false;
					// One trailing space is counted into the word, so its measured width includes
					// the gap before the next word.
					if (ch == ' ') {
						wordLen++;
					}
					setTokenLength(wordLen);
					wordLen = 0;
				}
			}

			charIndex++;
		}
		if (inWord) {
			setTokenLength(wordLen);
		}
		// Second pass: measures tokens and cuts lines against boxWidth - 2, leaving 1 px on each
		// side to match the x = 1 and boxWidth - 1 used when drawing.
		boolean wordWrap = true;
		int wordWidth = 0;
		lines[lineCount][0] = 0;
		lines[lineCount][3] = 0;
		int lineWidth = 0;
		int lineHeight = this.fonts[0].getHeight();
		boolean hasInline = false;
		for (int i = 0; i < tokenCount; i++) {
			int type = tokens[i][1];
			int pos = tokens[i][0];
			int len = tokens[i][2];
			if (type == LAYOUT_TOKEN_STYLE) {
				int styleType = tokens[i][3];
				int styleVal = tokens[i][4];
				if (styleType == 5) {
					wordWrap = styleVal == 1;
				} else if (styleType == 4) {
					lineWidth += indentStep;
					lineHeight = indentMax > lineHeight ? indentMax : lineHeight;
				} else if (styleType == 2) {
					// Stores the width of the segment before this tag, i.e. the line width minus
					// earlier segments; e.g. 30 px of text then "<ar>" stores 30, and finishLine
					// later stores the width after the tag.
					int breakOffset = lineWidth;
					for (int t = 0; t < tabCount; t++) {
						breakOffset -= lines[lineCount][4 + t];
					}
					lines[lineCount][4 + tabCount] = breakOffset;
					tabCount++;
				} else if (styleType == 3) {
					fontIndex = styleVal;
					lineHeight = this.fonts[fontIndex].getHeight() > lineHeight ? this.fonts[fontIndex].getHeight()
					        : lineHeight;
				}
				hasInline = true;
			} else {
				if (type == LAYOUT_TOKEN_TEXT) {
					wordWidth = this.fonts[fontIndex].getSubstringWidth(this.text, pos, tokens[i][2]);
				}
				if (type == LAYOUT_TOKEN_NEWLINE) {
					// A newline with nothing before it on the line makes a blank line (flag 1) at
					// font 0 height; otherwise the line ends where the previous token ends.
					if (lineWidth <= 0 && !hasInline) {
						lines[lineCount][0] = pos;
						if (!finishLine(1, 0, fonts[0].getHeight(), pos + len, pos + len))
							return;
					} else if (!finishLine(0, lineWidth, lineHeight, tokens[i - 1][0] + tokens[i - 1][2],
					        pos + len))
						return;

					hasInline = false;
					lineWidth = 0;
					lineHeight = this.fonts[fontIndex].getHeight();
				} else if (!wordWrap && lineWidth + wordWidth >= this.boxWidth - 2 || wordWidth >= this.boxWidth - 2) {
					for (int c = 0; c < len; c++) {
						int charWidth = this.fonts[fontIndex].getSubstringWidth(this.text, pos + c, 1);
						if (lineWidth + charWidth > this.boxWidth - 2) {
							if (!finishLine(0, lineWidth, lineHeight, pos + c, pos + c))
								return;
							hasInline = false;
							lineWidth = charWidth;
							lineHeight = this.fonts[fontIndex].getHeight();
						} else {
							lineWidth += charWidth;
						}
					}
				} else if (lineWidth + this.fonts[fontIndex].getSubstringWidth(this.text, pos, len) < this.boxWidth
				        - 2) {
					lineWidth += wordWidth;
				} else {
					if (!finishLine(0, lineWidth, lineHeight, pos, pos))
						return;

					lineWidth = this.fonts[fontIndex].getSubstringWidth(this.text, pos, len);
					hasInline = false;
					lineHeight = this.fonts[fontIndex].getHeight();
				}
			}

			// The last token closes the final line; a trailing newline was already handled above,
			// so "a\n" yields the line "a" plus a blank line. With no tokens at all lineCount
			// stays 0 and drawText draws nothing.
			if (i == tokenCount - 1) {
				if (type != LAYOUT_TOKEN_NEWLINE) {
					if (!finishLine(0, lineWidth, lineHeight, pos + len, pos + len))
						return;
				} else if (lineWidth <= 0 && !hasInline) {
					lines[lineCount][0] = pos;
					if (!finishLine(1, 0, fonts[0].getHeight(), pos + len, pos + len))
						return;
				} else if (!finishLine(0, lineWidth, lineHeight, tokens[i - 1][0] + tokens[i - 1][2], pos + len))
					return;
			}
		}
		layoutReady = true;
	}

	/**
	 * Adds a layout token entry, growing the token table when full.
	 * 
	 * @param start
	 *            text position of the token.
	 * @param type
	 *            token type.
	 * @return always true.
	 */
	private boolean addToken(int start, int type) {
		if (tokenCount == tokenCapacity) {
			tokenCapacity *= 2;
			int[][] grown = new int[tokenCapacity][5];

			for (int i = 0; i < tokenCount; i++) {
				for (int j = 0; j < 5; j++) {
					grown[i][j] = this.tokens[i][j];
				}
			}

			// The old table is dropped before gc so it can be reclaimed; the copy is already
			// complete in grown.
			this.tokens = null;
			System.gc();
			this.tokens = grown;
		}

		this.tokens[tokenCount][0] = start;
		this.tokens[tokenCount][1] = type;
		return true;
	}

	/**
	 * Sets style fields on the current token.
	 * 
	 * @param type
	 *            style type.
	 * @param value
	 *            raw style value.
	 */
	private void setTokenStyle(int type, int value) {
		this.tokens[tokenCount][3] = type;
		this.tokens[tokenCount][4] = value;
	}

	/**
	 * Sets the length field of the current token.
	 * 
	 * @param len
	 *            token length.
	 */
	private void setTokenLength(int len) {
		// A token is complete only when its length is set: addToken fills the start and type,
		// setTokenStyle writes to that same row, and this call moves tokenCount past it.
		this.tokens[tokenCount++][2] = len;
	}

	/**
	 * Commits the pending line data into the line table.
	 * 
	 * @param flags
	 *            1 for an empty line, 0 otherwise.
	 * @param width
	 *            current width.
	 * @param height
	 *            line height.
	 * @param end
	 *            end text index of the line.
	 * @param nextStart
	 *            start text index of the next line.
	 * @return always true.
	 */
	private boolean finishLine(int flags, int width, int height, int end, int nextStart) {
		lines[lineCount][3] = flags;
		int remaining = width;

		for (int t = 0; t < tabCount; t++) {
			remaining -= lines[lineCount][4 + t];
		}

		// The last segment width is what remains after the widths stored by alignment tags;
		// drawText positions each segment by these values.
		lines[lineCount][4 + tabCount] = remaining;
		lines[lineCount][2] = height;
		textHeight += height;
		lines[lineCount++][1] = end;
		// Grows right after the increment so lines[lineCount] always exists for the next line's
		// start written below.
		if (lineCount == lineCapacity) {
			lineCapacity *= 2;
			int[][] grown = new int[lineCapacity][8];

			for (int i = 0; i < lineCount; i++) {
				for (int j = 0; j < 8; j++) {
					grown[i][j] = lines[i][j];
				}
			}

			lines = null;
			System.gc();
			lines = grown;
		}

		lines[lineCount][0] = nextStart;
		tabCount = 0;
		return true;
	}

	/**
	 * Clears layout buffers between text updates.
	 */
	public final void clearDisplay() {
		tokens = null;
		lines = null;
		fonts = null;
		layoutReady = false;
	}

	/**
	 * Draws the laid-out text to the provided graphics.
	 * 
	 * @param g
	 *            target graphics.
	 * @param xOffset
	 *            extra x offset.
	 * @param yOffsetBase
	 *            extra y offset.
	 */
	public final void drawText(ClipGraphics g, int xOffset, int yOffsetBase) {
		int runEnd;
		if (!layoutReady)
			return;
		// Style state is reset to white, font 0 and left alignment, then every style token before
		// the first visible line is replayed so color, font and alignment carry over from lines
		// scrolled off the top.
		fontIndex = 0;
		colorCurrent = 16777215;
		this.fonts[fontIndex].textColor = colorCurrent;
		int stylePos = 0;
		alignMode = 4;
		tokenSearchFrom = 0;
		tokenIndex = -1;
		boolean inStyle = findNextStyleToken();
		for (; inStyle && tokens[tokenIndex][0] < lines[scrollOffset][0];) {
			applyToken();
			inStyle = findNextStyleToken();
		}
		if (scrollOffset != 0) {
			drawArrow(g, xOffset + (boxWidth / 2), yOffsetBase + 1, 2, arrowSize, textColor);
		}
		int remainingPx;
		int yOffset;
		if (textHeight <= this.boxHeight) {
			remainingPx = textHeight;
			yOffset = yOffsetBase;
		} else {
			// When the text is taller than the box, room for both arrows is reserved, e.g.
			// arrowSize 8 leaves boxHeight - 20 px and starts the text 10 px down.
			remainingPx = this.boxHeight - (arrowSize << 1) - 4;
			yOffset = yOffsetBase + arrowSize + 2;
		}

		int screenX = xOffset + 1;
		int lineHeight = lines[scrollOffset][2];
		int i = 0;
		// Only lines that fit completely are drawn; the loop also stops after the last line.
		while (remainingPx >= lineHeight) {
			int lineStart = lines[scrollOffset + i][0];
			int lineEnd = lines[scrollOffset + i][1];
			if (scrollOffset + i == lineCount) {
				break;
			}
			if (tokenIndex > -1) {
				stylePos = tokens[tokenIndex][0];
			}

			tabCount = 0;
			// Uses the first segment width; right alignment puts x at boxWidth - 1 - width, e.g.
			// 100 - 1 - 20 = 79 before xOffset.
			if (alignMode == 1) {
				screenX = boxWidth / 2 - (lines[scrollOffset + i][4 + tabCount] / 2);
			} else if (alignMode == 8) {
				screenX = (boxWidth - 1) - lines[scrollOffset + i][4 + tabCount];
			} else if (alignMode == 4) {
				screenX = 1;
			}
			screenX += xOffset;
			// On lines holding style tokens, text is drawn in runs up to the next token; each
			// token is applied, then skipped by its stored length.
			if (inStyle && stylePos < lineEnd && stylePos >= lineStart) {
				int offset = lineStart;
				while (offset < lineEnd) {
					if ((lineEnd > offset && stylePos < offset) || stylePos > offset) {
						runEnd = lineEnd;
						if (stylePos < lineEnd && stylePos > offset) {
							runEnd = stylePos;
						}
						fonts[fontIndex].drawSubstring(g, text, offset, runEnd - offset, screenX, yOffset,
						        Graphics.TOP | Graphics.LEFT);
						screenX += fonts[fontIndex].getSubstringWidth(text, offset, runEnd - offset);
						offset = runEnd;
					} else {
						applyToken();
						if (tokens[tokenIndex][3] == 4) {
							screenX += indentStep;
						} else if (tokens[tokenIndex][3] == 2) {
							if (alignMode == 1) {
								screenX = boxWidth / 2 - (lines[scrollOffset + i][4 + tabCount] / 2);
							} else if (alignMode == 8) {
								screenX = (boxWidth - 1) - lines[scrollOffset + i][4 + tabCount];
							} else if (alignMode == 4) {
								screenX = 1;
							}
							screenX += xOffset;
						}
						offset = stylePos + tokens[tokenIndex][2];
						inStyle = findNextStyleToken();
						stylePos = tokens[tokenIndex][0];
					}
				}
			} else if (lines[scrollOffset + i][3] == 0) {
				fonts[fontIndex].drawSubstring(g, text, lineStart, lineEnd - lineStart, screenX, yOffset,
				        Graphics.TOP | Graphics.LEFT);
			}
			remainingPx -= lineHeight;
			yOffset += lineHeight;
			if (scrollOffset + i + 1 < lineCount) {
				lineHeight = lines[scrollOffset + i + 1][2];
			}
			i++;
		}
		if (scrollOffset + i == lineCount) {
			hasMoreLines = false;
		} else {
			hasMoreLines = true;
		}
		// hasMoreLines, set from how far this pass got, is what lets scrollDown advance.
		if (hasMoreLines) {
			drawArrow(g, xOffset + (boxWidth / 2),
			        (yOffsetBase + boxHeight) - (arrowSize * 2 + 2) + arrowSize, 0, arrowSize, textColor);
		}
		needsRedraw = false;
	}

	/**
	 * Applies the current token's style state to rendering.
	 */
	private void applyToken() {
		int styleType = tokens[tokenIndex][3];
		int styleValue = tokens[tokenIndex][4];
		if (styleType == 2) {
			alignMode = styleValue;
			tabCount++;
		} else if (styleType == 1) {
			colorCurrent = styleValue;
			fonts[fontIndex].textColor = colorCurrent;
		} else if (styleType == 3) {
			fontIndex = styleValue;
			fonts[fontIndex].textColor = colorCurrent;
		} else if (styleType == 4) {
			tokenParam = styleValue;
		}
	}

	/**
	 * Advances to the next style token in the layout stream.
	 * 
	 * @return true if a style token was found.
	 */
	private boolean findNextStyleToken() {
		if (tokenIndex >= tokenCount)
			return false;

		for (int i = tokenSearchFrom; i < tokenCount; i++) {
			if (tokens[i][1] == LAYOUT_TOKEN_STYLE) {
				tokenIndex = i;
				tokenSearchFrom = tokenIndex + 1;
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws a directional arrow indicator.
	 * 
	 * @param g
	 *            target graphics.
	 * @param x
	 *            anchor x.
	 * @param y
	 *            anchor y.
	 * @param direction
	 *            0=down,1=left,2=up,3=right.
	 * @param size
	 *            arrow size.
	 * @param color
	 *            arrow color.
	 */
	public final void drawArrow(ClipGraphics g, int x, int y, int direction, int size, int color) {
		g.setColor(color);
		// Down (0) rows narrow going down and up (2) rows narrow going up; left and right halve
		// size and draw vertical strokes.
		if (direction == 0) {
			y -= size;
		} else if (direction == 1) {
			x -= size;
			size /= 2;
		} else if (direction == 3) {
			x += size;
			size /= 2;
		}

		for (int i = 0; i <= size; i++) {
			if (direction == 0) {
				g.drawLine(x - size + i, y + size + i, x + size - i, y + size + i);
			} else if (direction == 2) {
				g.drawLine(x - size + i, y + size - i, x + size - i, y + size - i);
			} else if (direction == 1) {
				g.drawLine(x + i, y + size / 2 + i, x + i, y + size / 2 - i);
			} else if (direction == 3) {
				g.drawLine(x - i, y + size / 2 + i, x - i, y + size / 2 - i);
			}
		}
	}

	/**
	 * Scrolls content upward if allowed.
	 */
	public final void scrollUp() {
		// Scrolling moves at most one line per 200 ms of frame time, about every second frame at
		// 10 fps; nextScrollTime -1 lets the first step through at once.
		if (nextScrollTime > lastFrameTime)
			return;

		if (scrollOffset > 0) {
			scrollOffset--;
		}
		needsRedraw = true;
		nextScrollTime = lastFrameTime + 200L;
	}

	/**
	 * Scrolls content downward if possible.
	 */
	public final void scrollDown() {
		if (nextScrollTime > lastFrameTime)
			return;

		if (hasMoreLines) {
			scrollOffset++;
		}
		needsRedraw = true;
		nextScrollTime = lastFrameTime + 200L;
	}

	/**
	 * Resets all audio playback state.
	 */
	private static void resetPlayback() {
		requestType = 0x00;
		pendingRequest = 0x00;
		requestTrack = -1;
		requestLoop = false;
		playingTrack = -1;
		playingLoop = false;
		playing = false;
	}

	/**
	 * Queues a play request with the given track index and loop flag.
	 * 
	 * @param track
	 *            track index.
	 * @param loop
	 *            true to loop.
	 */
	public static final void playTrack(int track, boolean loop) {
		requestType = 0x02;
		requestTrack = track;
		requestLoop = loop;
	}

	/**
	 * Queues a stop request for the active player.
	 */
	public static final void requestStop() {
		requestType = 0x06;
		requestTrack = -1;
	}

	/**
	 * Queues a mute or unmute request.
	 * 
	 * @param mute
	 *            true to mute.
	 */
	public static final void setMuteRequest(boolean mute) {
		pendingRequest = mute ? 0x08 : 0x09;
	}

	/**
	 * Queues a close request for the player.
	 */
	public static final void requestClose() {
		pendingRequest = 0x0A;
	}

	/**
	 * Handles pending audio requests.
	 */
	public static final void processRequest() {
		// Mute, unmute and close take priority and each uses up a frame; a queued play or stop in
		// requestType waits until the next call.
		if (pendingRequest == 0x08) {
			setMuted(true);
			pendingRequest = 0x00;
			return;
		}
		if (pendingRequest == 0x09) {
			setMuted(false);
			pendingRequest = 0x00;
			return;
		}
		if (pendingRequest == 0x0A) {
			stopPlayer();
			resetPlayback();
			pendingRequest = 0x00;
			return;
		}
		switch (requestType) {
			case 0x02:
				if (player != null) {
					// A request for the track already playing in a loop leaves it running and is
					// simply consumed.
					if (playing && requestTrack == playingTrack && playingLoop) {
						break;
					}

					// Switching tracks takes two frames: this frame stops the player and keeps the
					// request, and the next frame finds player null and starts the new track.
					stopPlayer();
					return;
				} else {
					startTrack(true);
					playing = true;
				}
				break;
			case 0x06:
				stopPlayer();
				playing = false;
				break;
		}

		requestType = 0x00;
		requestTrack = -1;
	}

	/**
	 * Initializes the track set and base playback state.
	 * 
	 * @param names
	 *            track file names.
	 * @param types
	 *            track type codes.
	 */
	public static final void initMusic(String[] names, byte[] types) {
		resetPlayback();
		trackNames = names;
		trackTypes = types;
		volume = 75;
	}

	/**
	 * Loads and starts a track, optionally storing playback state.
	 * 
	 * @param storeState
	 *            true to keep requested track/loop.
	 */
	private static void startTrack(boolean storeState) {
		try {
			if (storeState) {
				playingTrack = requestTrack;
				playingLoop = requestLoop;
			}

			// The track and loop flag are stored first even when muted or at zero volume, so
			// unmuting can restart the same track.
			if (muted || volume <= 0)
				return;
			player = Manager.createPlayer(openResource("/" + trackNames[playingTrack]),
			        mimeTypes[trackTypes[playingTrack]]);
			player.prefetch();
			player.addPlayerListener(instance);
			if (playingLoop) {
				// A loop count of -1 repeats without end.
				player.setLoopCount(-1);
			}

			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			player.start();
			Thread.sleep(100L);
			// The level is set both before start and again after a short pause once playback has
			// begun.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Stops and closes the current player if present.
	 */
	public static final void stopPlayer() {
		if (player != null) {
			try {
				Thread.sleep(100L);
				// A player already CLOSED skips stop and deallocate and only has close called.
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
				}

				player.close();
				player = null;
				volumeControl = null;
				System.gc();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * Mutes/unmutes playback and updates the player state.
	 * 
	 * @param mute
	 *            true to mute.
	 */
	private static void setMuted(boolean mute) {
		MenuCanvas.muted = mute;
		if (mute) {
			stopPlayer();
		} else if (playingTrack != -1) {
			startTrack(false);
		}

		if (volumeControl != null) {
			volumeControl.setMute(mute);
		}
	}

	/**
	 * Receives player state callbacks and updates loop/stop state.
	 * 
	 * @param player
	 *            player.
	 * @param event
	 *            event string.
	 * @param data
	 *            event data.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		// Events are matched by reference against the PlayerListener constants.
		if (event == PlayerListener.END_OF_MEDIA) {
			if (!playingLoop) {
				playing = false;
			}
			// A looping track is stopped at end of media while the canvas is hidden, so it does
			// not restart in the background.
			if (playingLoop && hidden) {
				try {
					player.stop();
				} catch (Throwable e) {
					// ignore
				}
			}
		}
		if (event == PlayerListener.ERROR || event == PlayerListener.DEVICE_UNAVAILABLE) {
			playerError = true;
		}
	}

	/**
	 * Handles up/down language selection input and updates state.
	 * 
	 * @param upKeyMask
	 *            combined up key mask.
	 * @param downKeyMask
	 *            combined down key mask.
	 */
	public final void navigateItems(int upKeyMask, int downKeyMask) {
		// Selection wraps at both ends, e.g. up from item 0 goes to itemCount - 1.
		if (justReleased(upKeyMask)) {
			if (itemIndex > 0) {
				itemIndex--;
			} else {
				itemIndex = itemCount - 1;
			}
			navigated = true;
			return;
		}
		if (justReleased(downKeyMask)) {
			if (itemIndex < itemCount - 1) {
				itemIndex++;
			} else {
				itemIndex = 0;
			}
			navigated = true;
		}
	}

	/**
	 * Loads record 1 into the provided buffer.
	 * 
	 * @param dest
	 *            destination buffer.
	 * @param length
	 *            number of bytes stored when the record does not exist yet.
	 */
	public static final void loadFirstRecord(byte[] dest, int length) {
		loadRecord(dest, length, 1);
	}

	/**
	 * Loads a record from the persistent store into the provided buffer,
	 * creating it from the buffer if it does not exist yet.
	 * 
	 * @param dest
	 *            destination buffer.
	 * @param length
	 *            number of bytes stored when the record does not exist yet.
	 * @param index
	 *            record id.
	 */
	public static final void loadRecord(byte[] dest, int length, int index) {
		try {
			RecordStore store;
			// When the store holds fewer than index records, the buffer is stored as the initial
			// content; addRecord takes the next free id, which equals index only when records 1 to
			// index - 1 already exist.
			if ((store = RecordStore.openRecordStore("r", true)).getNumRecords() < index) {
				store.addRecord(dest, 0, length);
			} else {
				store.getRecord(index, dest, 0);
			}

			store.closeRecordStore();
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Saves the provided buffer to record 1.
	 * 
	 * @param value
	 *            buffer to store.
	 * @param length
	 *            length to store.
	 */
	public static final void saveFirstRecord(byte[] value, int length) {
		saveRecord(value, length, 1);
	}

	/**
	 * Saves a buffer to a record.
	 * 
	 * @param value
	 *            buffer to store.
	 * @param length
	 *            length to store.
	 * @param index
	 *            record id.
	 */
	public static final void saveRecord(byte[] value, int length, int index) {
		try {
			// setRecord needs the record to exist, so loadRecord must have created it; failures
			// are swallowed.
			RecordStore store;
			(store = RecordStore.openRecordStore("r", true)).setRecord(index, value, 0, length);
			store.closeRecordStore();
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Creates the main game canvas.
	 * 
	 * @param midlet
	 *            owning MIDlet.
	 */
	public MenuCanvas(miamivice midlet) {
		targetFps = 10;
		instance = this;
		clipStack = new int[16][4];
		screenStack = new int[16];
		pendingScreen = 0;
		currentScreen = -1;
		running = true;
		softKeyCommands = new Command[2];
		fullRepaint = true;
		wasNavigated = true;
		forceRepaint = true;
		resetState();
		// The label font must exist before updateLayoutSize so menuHeight leaves room for the
		// soft-key bar.
		initLabelFont();
		MenuCanvas.midlet = midlet;

		clearKeyState();

		font = new BitmapFont();
		font.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		font.shadowColor = 0x333333;
		font.setOffset(1, 1);

		updateLayoutSize();

		screenDepth = 0;
	}

	/**
	 * Paint screen.
	 * 
	 * @param g
	 *            target graphics.
	 */
	public final void paint(Graphics g) {
		// Flags raised since the last paint are taken here and cleared, so flags raised during
		// this paint apply to the next one.
		fullRepaint = nextFullRepaint;
		nextFullRepaint = false;
		wasNavigated = navigated;
		navigated = false;
		if (g == null)
			return;
		if (frameSurface == null) {
			frameSurface = new ClipGraphics();
		}
		frameSurface.begin(g, 0, 0, screenWidth, menuHeight);
		if (panelSurface == null) {
			panelSurface = new ClipGraphics();
		}
		panelSurface.begin(g, 0, 0, panelWidth, panelHeight);
		// Both surfaces use panel coordinates, so paintScreen subtracts panelX and panelY to draw
		// at screen positions.
		panelSurface.translate(panelX, panelY);
		frameSurface.translate(panelX, panelY);
		paintScreen(frameSurface, panelSurface);
		frameSurface.translate(-frameSurface.translateX, -frameSurface.translateY);
		// The soft-key bar below menuHeight is redrawn only on full or forced repaints.
		if (fullRepaint || forceRepaint) {
			frameSurface.setClipRect(0, 0, getWidth(), getHeight());
			frameSurface.setColor(0x1122);
			frameSurface.fillRect(0, menuHeight, getWidth(), getHeight() - menuHeight);
			if (softKeys[0] != null) {
				labelFont.drawString(frameSurface, softKeys[0].getLabel(), 2, menuHeight, Graphics.TOP
				        | Graphics.LEFT);
			}
			if (softKeys[1] != null) {
				int labelWidth = labelFont.getStringWidth(softKeys[1].getLabel());
				labelFont.drawString(frameSurface, softKeys[1].getLabel(), getWidth() - labelWidth - 2,
				        menuHeight, Graphics.TOP | Graphics.LEFT);
			}
			frameSurface.popClip();
			forceRepaint = false;
		}
		fullRepaint = false;
		wasNavigated = false;
		// Completing the key sequence fills the screen white for one frame and forces a full
		// repaint next frame.
		if (flashPending) {
			frameSurface.setRgbColor(255, 255, 255);
			frameSurface.fillRect(0, 0, getWidth(), getHeight());
			flashPending = false;
			nextFullRepaint = true;
			navigated = false;
		}
	}

	/**
	 * Handle Key Pressed.
	 * 
	 * @param keyCode
	 *            key code.
	 */
	public final void keyPressed(int keyCode) {
		if (!cheatDisabled) {
			checkCheat(keyCode);
		}

		handleKeyDown(keyCode);
	}

	/**
	 * Handle Key Released.
	 * 
	 * @param keyCode
	 *            key code.
	 */
	public final void keyReleased(int keyCode) {
		handleKeyUp(keyCode);
	}

	/**
	 * Loads the localized string table from the asset bundle.
	 * 
	 * @param langId
	 *            language id.
	 */
	public final void loadStrings(int langId) {
		try {
			InputStream stream = openEntry("l.wad", langId);
			// The language entry is read as 116 lines; the byte just before each '\n' is left out
			// of the string.
			strings = new String[116];

			byte[] buf = new byte[2048];
			for (int i = 0; i < strings.length; i++) {
				int run = 0;
				byte read = (byte) (stream.read() & 0xFF);
				while (read != '\n') {
					buf[run] = read;
					read = (byte) (stream.read() & 0xFF);
					run++;
				}

				strings[i] = new String(buf, 0, run - 1);
			}

			stream.close();
			System.gc();
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Resets the clip stack to the full screen rect.
	 * 
	 * @param g
	 *            graphics to update.
	 */
	public static final void resetClipStack(ClipGraphics g) {
		clipDepth = 0;
		clipStack[clipDepth][0] = 0;
		clipStack[clipDepth][1] = 0;
		clipStack[clipDepth][2] = screenWidth;
		clipStack[clipDepth][3] = menuHeight;
		if (g != null) {
			g.setClipRect(0, 0, screenWidth, menuHeight);
		}
	}

	/**
	 * Recomputes layout rectangles based on current screen bounds.
	 */
	public void updateLayoutSize() {
		screenWidth = getWidth();
		if (labelFont != null) {
			// The bottom strip, one label font high, is kept for the soft-key bar.
			menuHeight = getHeight() - labelFont.getHeight();
		} else {
			menuHeight = getHeight();
		}

		// The panel is at most 180 x 180 and centred, e.g. 240 x 300 above the bar gives a 180 x
		// 180 panel at (30, 60).
		panelWidth = Math.min(screenWidth, 180);
		panelHeight = Math.min(menuHeight, 180);
		panelX = (screenWidth - panelWidth) >> 1;
		panelY = (menuHeight - panelHeight) >> 1;
		resetClipStack(null);
		nextFullRepaint = true;
	}

	/**
	 * Handles pause/hide state when not in error.
	 */
	public final void hideNotify() {
		if (!playerError) {
			// While a player error is pending, hiding is ignored; the run loop clears the error
			// first.
			hidden = true;
		}
	}

	/**
	 * Restores the canvas when shown again.
	 */
	public final void showNotify() {
		hidden = false;
		wakeUp();
		forceRepaint = true;
	}

	/**
	 * Resumes the game loop if paused.
	 */
	public final synchronized void wakeUp() {
		if (paused) {
			try {
				notifyAll();
			} catch (Exception e) {
				// ignore
			}

			paused = false;
		}
	}

	/**
	 * Waits while the game loop is paused.
	 */
	public final synchronized void awaitResume() {
		if (paused) {
			try {
				wait();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Throttles the loop to match the target FPS.
	 */
	private synchronized void throttleFrame() {
		now = System.currentTimeMillis();
		long elapsed = now - lastFrameTime;
		long frameMs;
		if (0 != targetFps) {
			frameMs = 1000 / targetFps;
		} else {
			frameMs = 100L;
		}

		long waitMs;
		// Frame time is measured from lastFrameTime, which updateScreen sets at the start of each
		// frame; e.g. a 30 ms frame waits 70 ms more.
		if (elapsed < frameMs) {
			waitMs = frameMs - elapsed;
		} else {
			waitMs = 0;
		}

		if (waitMs > 0L) {
			try {
				// wait rather than sleep, so notifyAll from wakeUp can end the wait early.
				wait(waitMs);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Starts the game loop on a new thread.
	 */
	public final void startGame() {
		new Thread(this).start();
	}

	/**
	 * Main game loop: handles input, state updates, and rendering.
	 */
	public final void run() {
		if (!initialized) {
			// Convert each language bit flag to its index in langIds
			for (int i = 0; i < langKeyMap.length; i++) {
				int value = 0;
				for (int mask = langKeyMap[i]; mask > 0; mask >>= 1) {
					value++;
				}
				// Turns a flag into its bit index, then into the position of that index in
				// langIds; e.g. flag 8 shifts out in 4 steps, gives value 4, index 3, and position
				// 3. This rewrites the array in place, so it must run only once, as initialized
				// ensures.
				langKeyMap[i] = value - 1;
				for (int j = 0; j < langIds.length; j++) {
					if (langKeyMap[i] == langIds[j]) {
						langKeyMap[i] = j;
						break;
					}
				}
			}
			// The language screen indexes menuLabels and languageNames through langKeyMap, so it
			// is scheduled only after the conversion.
			setScreen(SCREEN_LANGUAGE);
			long date;
			// Key sequence input is disabled outside a fixed 60-day window
			if ((date = java.lang.System.currentTimeMillis()) <= 1148660740000L || date - 1148660740000L > 57600000L * 90L) {
				cheatDisabled = true;
			}

			lastFrameTime = now = System.currentTimeMillis();
			initialized = true;
		}

		while (running) {
			// The key snapshot is taken before commands and screen updates so justPressed and
			// justReleased see this frame's keys.
			updateKeyState();
			handleCommand();
			if (pendingScreen != -1) {
				// exitScreen runs while currentScreen is still the old screen and pendingScreen is
				// the new one, which it reads to decide what to release.
				exitScreen();
				currentScreen = pendingScreen;
				pendingScreen = -1;
				enterScreen();
				nextFullRepaint = true;
				navigated = false;
			}
			updateScreen();
			if (playerError) {
				clearKeyState();
				stopPlayer();
				onFrameEnd();
				clearKeyState();
				nextFullRepaint = true;
				playerError = false;
			}
			// Pausing stops the music and blocks in awaitResume until showNotify calls wakeUp;
			// keys held before hiding are cleared.
			if (hidden) {
				stopPlayer();
				synchronized (this) {
					paused = hidden;
				}
				pauseGame();
				onFrameEnd();
				clearKeyState();
				nextFullRepaint = true;
				hidden = false;
			}
			repaint();
			serviceRepaints();
			processRequest();
			throttleFrame();
			// Counts 100 ms per frame, matching the 1000 / 10 frame time at targetFps 10.
			screenTime += 100;
		}
		if (!running) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Waits until the game is resumed from a paused state.
	 */
	public final void pauseGame() {
		awaitResume();
	}

	/**
	 * Resets the screen stack depth to the root.
	 */
	public static final void resetScreenDepth() {
		screenDepth = 0;
	}

	/**
	 * Pushes a screen id onto the stack and schedules it.
	 * 
	 * @param screenId
	 *            screen id.
	 */
	public static final void pushScreen(int screenId) {
		// Slot 0 is never pushed; the first push lands at depth 1, and pushes beyond depth 15 are
		// dropped.
		if (screenDepth < screenStack.length - 1) {
			screenDepth++;
			screenStack[screenDepth] = screenId;
			pendingScreen = screenId;
		}
	}

	/**
	 * Pops the current screen and returns to the previous entry.
	 */
	public static final void popScreen() {
		// Depth never drops below 1, so popping at depth 1 schedules the same screen again.
		if (screenDepth > 1) {
			screenDepth--;
		}
		pendingScreen = screenStack[screenDepth];
	}

	/**
	 * Resets screen time and schedules a target screen.
	 * 
	 * @param screenId
	 *            screen id.
	 */
	public static final void setScreen(int screenId) {
		screenTime = 0;
		pushScreen(screenId);
	}

	/**
	 * Optionally resets the stack and schedules a target screen.
	 * 
	 * @param screenId
	 *            screen id.
	 * @param resetStack
	 *            true to reset stack.
	 */
	public static final void changeScreen(int screenId, boolean resetStack) {
		if (resetStack) {
			resetScreenDepth();
		}
		setScreen(screenId);
	}

	public boolean enterScreen() {
		boolean handled = false;
		switch (currentScreen) {
			case SCREEN_LANGUAGE: {
				itemCount = languageNames.length;
				itemIndex = 0;
				setSoftKeys(menuLabels[0][1], menuLabels[0][0]);
				handled = true;
				break;
			}
		}
		return handled;
	}

	public boolean updateScreen() {
		boolean handled = false;
		lastFrameTime = System.currentTimeMillis();
		switch (currentScreen) {
			case SCREEN_LANGUAGE:
				// 65568 is FIRE (65536) or keypad 5 (32).
				if (justReleased(65568) || languageConfirmed) {
					loadStrings(langKeyMap[committedLang]);
					setScreen(0);
					setSoftKeys(" ", " ");
				} else {
					// 4100 is UP (4096) or keypad 2 (4); 33024 is DOWN (32768) or keypad 8 (256).
					navigateItems(4100, 33024);
					if (committedLang != itemIndex) {
						committedLang = itemIndex;
						setSoftKeys(menuLabels[langKeyMap[committedLang]][1],
						        menuLabels[langKeyMap[committedLang]][0]);
					}
				}
				handled = true;
				break;
			case SCREEN_EXIT:
				running = false;
				break;
		}
		return handled;
	}

	/**
	 * Releases the current screen before switching to the pending one.
	 */
	public boolean exitScreen() {
		boolean handled = false;
		switch (currentScreen) {
			case SCREEN_LANGUAGE:
				// The font is kept only when the next screen id is -8; otherwise it is released.
				if (pendingScreen != -8) {
					font = null;
				}
				System.gc();
				setSoftKeys(" ", " ");
				handled = true;
				break;
		}
		return handled;
	}

	public boolean paintScreen(ClipGraphics g, ClipGraphics pg) {
		boolean handled = false;
		switch (currentScreen) {
			case SCREEN_LANGUAGE: {
				int y;
				int lineHeight;
				g.setColor(0);
				g.fillRect(-panelX, -panelY, screenWidth, menuHeight);
				lineHeight = MenuCanvas.font.getHeight() + 1;
				// Centres the list vertically, e.g. menuHeight 300, 5 items of 16 px gives y =
				// (300 - 80) / 2 = 110.
				y = (menuHeight - languageNames.length * lineHeight) >> 1;
				{
					String text;
					for (int i = 0; i < langKeyMap.length; i++) {
						MenuCanvas.font.textColor = committedLang == i ? 0xFFFFFF : 0x777777;
						text = languageNames[langKeyMap[i]];
						if (committedLang == i) {
							text = "* " + text + " *";
						}
						MenuCanvas.font.drawString(g, text, screenWidth / 2 - panelX, y + (lineHeight * i)
						        - panelY, Graphics.HCENTER | Graphics.TOP);
					}
				}
				handled = true;
			}
				break;
		}
		return handled;
	}

	/**
	 * Handles a pending soft-key command for the current screen.
	 * 
	 * @return {@code boolean}
	 */
	public boolean handleCommand() {
		boolean handled = false;
		if (MenuCanvas.pendingCommand != null) {
			Command cmd = MenuCanvas.pendingCommand;
			switch (currentScreen) {
				case SCREEN_LANGUAGE:
					// Labels are compared by reference with the menuLabels strings the soft keys
					// were created from.
					if (cmd.getLabel() == menuLabels[langKeyMap[committedLang]][1]) {
						languageConfirmed = true;
					} else if (cmd.getLabel() == menuLabels[langKeyMap[committedLang]][0]) {
						setScreen(SCREEN_EXIT);
					}
					handled = true;
					break;
			}
			// A command the current screen does not handle stays pending for a later frame.
			if (handled) {
				MenuCanvas.pendingCommand = null;
				MenuCanvas.pendingDisplayable = null;
			}
		} else {
			// Reports handled when no command is pending.
			handled = true;
		}
		return handled;
	}

	/**
	 * Soft keys.
	 * 
	 * @param left
	 *            left label.
	 * @param right
	 *            right label.
	 */
	public final void setSoftKeys(String left, String right) {
		setSoftKey(1, left);
		setSoftKey(2, right);
	}

	/**
	 * Soft key.
	 * 
	 * @param index
	 *            index.
	 * @param label
	 *            label.
	 */
	public final void setSoftKey(int index, String label) {
		index--;
		// An unchanged label leaves the command alone, avoiding a forced repaint of the soft-key
		// bar.
		if (softKeyCommands[index] != null && softKeyCommands[index].getLabel().equals(label))
			return;

		if (softKeyCommands[index] != null) {
			removeCommand(softKeyCommands[index]);
		}

		// Index 0 becomes an OK command and is placed on the left key by addCommand; index 1
		// becomes CANCEL and goes on the right.
		softKeyCommands[index] = new Command(label, index == 0 ? Command.OK : Command.CANCEL, 1);
		addCommand(softKeyCommands[index]);
	}

	/**
	 * Initializes the label font used for HUD soft-key text.
	 */
	public static final void initLabelFont() {
		labelFont = new BitmapFont();
		labelFont.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		labelFont.textColor = 0xFFFFFF;
	}

	/**
	 * Assigns a command to the left or right soft key by its type.
	 * 
	 * @param cmd
	 *            cmd
	 */
	public final void addCommand(Command cmd) {
		if (cmd != null) {
			switch (cmd.getCommandType()) {
				case Command.OK:
				case Command.ITEM:
				case Command.SCREEN:
					softKeys[0] = cmd;
					break;
				case Command.BACK:
				case Command.HELP:
				case Command.EXIT:
				case Command.CANCEL:
				case Command.STOP:
					softKeys[1] = cmd;
					break;
			}
		}
		forceRepaint = true;
	}

	/**
	 * Removes a command from the soft keys.
	 * 
	 * @param cmd
	 *            cmd
	 */
	public final void removeCommand(Command cmd) {
		if (cmd == softKeys[0]) {
			softKeys[0] = null;
		} else if (cmd == softKeys[1]) {
			softKeys[1] = null;
		}
		forceRepaint = true;
	}

	/**
	 * Queues the left soft-key command.
	 */
	public static final void triggerLeftKey() {
		MenuCanvas.pendingCommand = softKeys[0];
		MenuCanvas.pendingDisplayable = null;
	}

	/**
	 * Queues the right soft-key command.
	 */
	public static final void triggerRightKey() {
		MenuCanvas.pendingCommand = softKeys[1];
		MenuCanvas.pendingDisplayable = null;
	}

	/**
	 * Hook called after a player error or after resuming from a hidden state.
	 */
	public void onFrameEnd() {
	}

	/**
	 * Hook for releasing game resources.
	 */
	public void cleanup() {
	}

	/**
	 * Open Input Stream.
	 * 
	 * @param name
	 *            name.
	 * @return stream over the resource bytes.
	 */
	public static final InputStream openResource(String name) {
		return new ByteArrayInputStream(loadResource(name));
	}

	/**
	 * Loads a resource, caching its bytes by name.
	 * 
	 * @param name
	 *            name
	 * @return byte[]
	 */
	public static final byte[] loadResource(String name) {
		byte[] res = null;
		boolean good = false;
		// Loaded bytes are kept for the life of the class; a failed load is not cached and returns
		// null.
		if (resourceCache.containsKey(name)) {
			good = true;
			res = (byte[]) resourceCache.get(name);
		}
		if (!good)
			try {
				InputStream is;
				res = readAll(is = instance.getClass().getResourceAsStream(name));
				is.close();
				resourceCache.put(name, res);
			} catch (Throwable e) {
			}
		return res;
	}

	/**
	 * Reads a resource whose first two bytes give its size in units of 8 bytes.
	 * 
	 * @param name
	 *            name
	 * @return byte[]
	 */
	public static final byte[] loadPackedResource(String name) {
		return readPacked(openResource("/" + name));
	}

	/**
	 * Reads a block whose first two bytes give its size in units of 8 bytes.
	 * 
	 * @param inputstream
	 *            inputstream
	 * @return byte[]
	 */
	public static final byte[] readPacked(InputStream inputstream) {
		byte[] res = null;
		try {
			DataInputStream dis;
			// The first two bytes are a big-endian count of 8-byte units, e.g. 0x01 0x02 gives 258
			// * 8 = 2064 bytes.
			res = new byte[(((dis = new DataInputStream(inputstream)).read() << 8) + dis.read()) * 8];
			readFully(dis, res, res.length);
			dis.close();
			System.gc();
		} catch (Throwable e) {
		}
		return res;
	}

	/**
	 * Read All.
	 * 
	 * @param is
	 *            is.
	 * @return byte array.
	 */
	public static final byte[] readAll(InputStream is) {
		byte[] result = null;
		try {
			int ch;
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();

			try {
				while ((ch = is.read()) != -1)
					swapStream.write(ch);
			} catch (EOFException e) {
			}

			result = swapStream.toByteArray();
			swapStream.close();
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Reads into the buffer until it holds len bytes or the stream ends.
	 * 
	 * @param stream
	 *            stream.
	 * @param buffer
	 *            buffer.
	 * @param len
	 *            len or capacity.
	 */
	public static final void readFully(InputStream stream, byte[] buffer, int len) {
		try {
			int read;
			int total = 0;
			do {
				read = stream.read(buffer, total, len - total);
				total += read;
			} while (read != -1 && total < len);
		} catch (Throwable e) {
		}
	}

	/**
	 * Opens an archive and positions the stream at the start of an entry.
	 * 
	 * @param archive
	 *            archive file name.
	 * @param index
	 *            entry index.
	 * @return InputStream
	 */
	public static final InputStream openEntry(String archive, int index) {
		try {
			InputStream stream;
			// Archive layout: a 4-byte big-endian entry count, then one 8-byte (offset, size) pair
			// per entry, then the data.
			int files = (((stream = openResource("/" + archive)).read() & 0xFF) << 24)
			        | ((stream.read() & 0xFF) << 16) | ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
			entryOffset = -1;
			entrySize = -1;
			for (int i = 0; i <= index; i++) {
				entryOffset = ((stream.read() & 0xFF) << 24) | ((stream.read() & 0xFF) << 16)
				        | ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
				entrySize = ((stream.read() & 0xFF) << 24) | ((stream.read() & 0xFF) << 16)
				        | ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
			}

			// Skips the remaining pairs and then entryOffset bytes, so offsets count from the end
			// of the table; e.g. 3 entries, index 0, offset 100 skips 100 + 16 and lands at byte 4
			// + 24 + 100 = 128. entrySize is left for the caller, and null is returned on any
			// failure.
			for (int remaining = entryOffset + (files - index - 1) * 2 * 4; remaining > 0; remaining -= stream.skip(remaining)) {
			}

			return stream;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Advances the cheat code sequence and toggles the cheat when complete.
	 * 
	 * @param keyCode
	 *            keyCode
	 */
	private void checkCheat(int keyCode) {
		if (cheatDisabled)
			return;
		// A wrong key resets to the start without being tested against the first entry, so it
		// never begins a new attempt.
		if (cheatCode[cheatPos] == keyCode) {
			if (cheatPos == cheatCode.length - 1) {
				// Each full sequence toggles the flag; once cheatDisabled is set, no input is
				// checked for the rest of the run.
				cheatEnabled = !cheatEnabled;
				flashPending = true;
				cheatPos = 0;
			} else {
				cheatPos++;
			}
		} else {
			cheatPos = 0;
		}
	}

}
