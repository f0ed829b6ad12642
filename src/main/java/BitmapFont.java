import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Font font;
    public int textColor = 0xFFFFFF;
    public int shadowColor = 0x808080;
    private int offsetX;
    private int offsetY;
    public int lineHeight;
    public int glyphCount;
    public byte[] charIndex;
    public byte[] glyphData;
    public Image fontImage;
    public int charSpacing = 0;

    public BitmapFont(Image fontImage) {
        this.fontImage = fontImage;
    }

    /**
     * Shift binds looser than minus, so x = (width - textWidth) >> 1; width 100 and text 40 give x
     * = 30.
     */
    public final int drawCentered(ClipGraphics g, int width, int y, String text, int justify) {
        // Math: (Total Width - Text Width) / 2 (Bitshifted)
        int x = width - getStringWidth(text) >> 1;
        drawString(g, text, x, y, justify);
        return x;
    }

    public BitmapFont() {
    }

    public final void createFont(int type, int style, int size) {
        this.font = Font.getFont(type, style, size);
    }

    // Load font resource by name from the jar root
    public final void loadResource(String name) {
        InputStream is = getClass().getResourceAsStream("/" + name);
        readFont(is);
    }

    // Parse font file structure
    public final void readFont(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);

            // 1. Line Height
            lineHeight = dis.read();
            dis.read(); // Unknown Header
            dis.read(); // Unknown Header

            // 2. Glyph Count
            glyphCount = dis.read();

            // 3. Build Look-up Table (0-255)
            // Maps ASCII char code -> Glyph Data Index
            charIndex = new byte[256];
            for (int i = 0; i < 256; i++) {
                // 0xFF marks a missing glyph. glyphCount is at most 255, so stored indices reach
                // only 254.
                charIndex[i] = (byte) 0xFF; // Default to missing
            }

            for (int i = 0; i < glyphCount; i++) {
                int charCode = dis.read();
                // A later duplicate char code overwrites the earlier one. A read of -1 at end of
                // stream throws, and the catch below drops it.
                charIndex[charCode] = (byte) i;
            }

            // 4. Glyph Metrics (7 Bytes per char)
            // Contains width, height, offsets
            glyphData = new byte[glyphCount * 7];
            MenuCanvas.readFully(dis, glyphData, glyphCount * 7);

            dis.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    // Get Height logic (Uses System Font if loaded)
    public final int getHeight() {
        // A system font takes precedence over loaded bitmap data.
        if (font != null) return font.getHeight();
        if (glyphData != null) return lineHeight;
        return 0;
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final int getSubstringWidth(String text, int startAt, int copyLen) {
        int result = 0;
        if (this.font != null) {
            result = this.font.substringWidth(text, startAt, copyLen);
        } else {
            int end = startAt + copyLen;
            for (int i = startAt; i < end; ++i) {
                char c = text.charAt(i);
                // Find glyph index for this character
                int glyphIdx = 0xFF & charIndex[0xFF & c];
                // If valid, add its width to the total
                if (glyphIdx != 255) {
                    result += 0xFF & glyphData[glyphIdx * 7 + 6];
                    result += charSpacing;
                }
            }
        }
        return result;
    }

    public final int getStringWidth(String text) {
        return getSubstringWidth(text, 0, text.length());
    }

    public final void drawPlain(ClipGraphics g, String text, int x, int y) {
        drawString(g, text, x, y, 0);
    }

    public final void drawString(ClipGraphics g, String text, int x, int y, int justify) {
        drawSubstring(g, text, 0, text.length(), x, y, justify);
    }

    public final void drawSubstring(ClipGraphics g, String txt, int off, int len, int x, int y, int j) {
        if (this.font == null) {
            // --- CUSTOM BITMAP RENDERING ---

            // Horizontal alignment adjustments
            if ((j & Graphics.RIGHT) != 0) x -= this.getSubstringWidth(txt, off, len);        // RIGHT
            else if ((j & Graphics.HCENTER) != 0) x -= this.getSubstringWidth(txt, off, len) / 2; // HCENTER

            // Vertical alignment adjustments
            if ((j & Graphics.BOTTOM) != 0) y -= this.lineHeight;  // BOTTOM
            if ((j & Graphics.VCENTER) != 0) y -= this.lineHeight / 2; // VCENTER

            int dx = x;
            for (int i = off; i < off + len; ++i) {
                char c = txt.charAt(i);

                // Find Glyph Index
                int glyphIdx = 0xFF & charIndex[0xFF & c];

                if (glyphIdx != 0xFF) { // If character exists

                    // Read Metrics
                    int base = glyphIdx * 7;
                    int cX = 0xFF & glyphData[base + 2]; // Clip X
                    int cY = 0xFF & glyphData[base + 3]; // Clip Y
                    int cW = 0xFF & glyphData[base + 4]; // Clip W
                    int cH = 0xFF & glyphData[base + 5]; // Clip H
                    int oX = 0xFF & glyphData[base + 0]; // Src X
                    int oY = 0xFF & glyphData[base + 1]; // Src Y
                    int w = 0xFF & glyphData[base + 6]; // Advance Width

                    // Draw glyph (skip spaces)
                    if (c != 32) {
                        g.intersectClip(dx + cX, y + cY, cW, cH);
                        // The image is placed so that source pixel (oX, oY) lands at (dx + cX, y +
                        // cY), and the clip shows only cW by cH pixels from there.
                        g.drawImage(this.fontImage, dx - oX + cX, y - oY + cY, Graphics.TOP | Graphics.LEFT);
                        // Must pair with the intersectClip above, or later drawing keeps the
                        // shrunken clip.
                        g.popClip();
                    }

                    // Advance cursor logic
                    dx += w + this.charSpacing;
                }
            }
        } else {
            // --- SYSTEM FONT FALLBACK ---
            g.setFont(this.font);
            if ((j & Graphics.VCENTER) != 0) {
                y -= this.font.getHeight() / 2;
                // MIDP drawString rejects VCENTER as an anchor, so the height is taken off by hand
                // and TOP is used instead.
                j = (j & ~Graphics.VCENTER) | Graphics.TOP;
            }
            String drawTxt = txt.substring(off, off + len);
            if (this.offsetX != 0 || this.offsetY != 0) {
                // The shadow is drawn first so the text covers it. Both are drawn 2 pixels lower.
                g.setColor(this.shadowColor);
                g.drawString(drawTxt, x + this.offsetX, y + this.offsetY + 2, j);
            }
            g.setColor(this.textColor);
            g.drawString(drawTxt, x, y + 2, j);
        }
    }
}
