/*
 * Wraps an MIDP Graphics so callers draw in local coordinates, with translateX and translateY
 * added to each coordinate that is passed on. It keeps a fixed stack of up to 16 clip rectangles
 * stored without translation. begin must run first to bind the Graphics and seed the base entry.
 * setClipRect and intersectClip apply a rectangle and push it, and popClip re-applies the one
 * below. drawRect and fillRect skip shapes wholly outside the top rectangle, and drawImage skips
 * when that rectangle is empty.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipGraphics {
    private Graphics graphics;
    private int clipDepth;
    /**
     * Each row is x, y, w, h before translation; row 0 is the base set by begin.
     */
    private int[][] clipStack = new int[16][4];
    public int translateX;
    public int translateY;

    public final void begin(Graphics graphics, int x, int y, int w, int h) {
        this.graphics = graphics;
        clipDepth = 0;
        clipStack[0][0] = x;
        clipStack[0][1] = y;
        clipStack[0][2] = w;
        clipStack[0][3] = h;
        translateX = 0;
        translateY = 0;
    }

    public final void popClip() {
        // The entry below is re-applied with the current translation. If depth drops below zero,
        // it returns without calling setClip.
        --clipDepth;
        if (clipDepth < 0) {
            return;
        }
        graphics.setClip(clipStack[clipDepth][0] + translateX,
                clipStack[clipDepth][1] + translateY,
                clipStack[clipDepth][2],
                clipStack[clipDepth][3]);
    }

    private void pushClip(int x, int y, int w, int h) {
        // Row 15 is the last, so once it is filled further pushes are ignored, although the caller
        // has already changed the Graphics clip.
        if (clipDepth < 15) {
            clipStack[++clipDepth][0] = x;
            clipStack[clipDepth][1] = y;
            clipStack[clipDepth][2] = w;
            clipStack[clipDepth][3] = h;
        }
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        // Only an empty clip is rejected; the image bounds are never compared with the clip.
        if (clipStack[clipDepth][3] > 0 && clipStack[clipDepth][2] > 0) {
            graphics.drawImage(img, x + translateX, y + translateY, anchor);
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
    }

    /**
     * Edges count as inside, so a rectangle with y equal to clipY plus clipH is still drawn.
     */
    public final void drawRect(int x, int y, int w, int h) {
        // Simple clip check
        if (y > clipStack[clipDepth][1] + clipStack[clipDepth][3]
                || clipStack[clipDepth][1] > y + h
                || x > clipStack[clipDepth][0] + clipStack[clipDepth][2]
                || clipStack[clipDepth][0] > x + w) {
            return;
        }
        graphics.drawRect(x + translateX, y + translateY, w, h);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x + translateX, y + translateY, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        if (y > clipStack[clipDepth][1] + clipStack[clipDepth][3]
                || clipStack[clipDepth][1] > y + h
                || x > clipStack[clipDepth][0] + clipStack[clipDepth][2]
                || clipStack[clipDepth][0] > x + w) {
            return;
        }
        graphics.fillRect(x + translateX, y + translateY, w, h);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    // Sets the clip directly (no intersection) and pushes it on the stack
    public final void setClipRect(int x, int y, int w, int h) {
        // The rectangle replaces the current clip rather than intersecting it, so it can be larger
        // than the enclosing clip.
        graphics.setClip(x + translateX, y + translateY, w, h);
        pushClip(x, y, w, h);
    }

    public final void setRgbColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void translate(int x, int y) {
        translateX += x;
        translateY += y;
    }

    // This accomplishes the clipping for Text and Images

    public final void intersectClip(int x, int y, int w, int h) {
        // Calculate the intersection of the new rect and the current clip
        // If there is no intersection, width/height become 0

        int currentX = this.clipStack[this.clipDepth][0];
        int currentY = this.clipStack[this.clipDepth][1];
        int currentW = this.clipStack[this.clipDepth][2];
        int currentH = this.clipStack[this.clipDepth][3];

        // With clip (0,0,100,50) and request (80,-10,40,30), newX is 80, newR 100, newY 0 and newB
        // 20, so the pushed clip is (80,0,20,20).
        int newX = Math.max(currentX, x);
        int newR = Math.min(currentX + currentW, x + w);
        int newY = Math.max(currentY, y);
        int newB = Math.min(currentY + currentH, y + h);

        // Clamp coordinates to be non-negative
        int finalX = (newX < 0 ? 0 : newX);
        int finalY = (newY < 0 ? 0 : newY);
        int finalR = (newR < 0 ? 0 : newR);
        int finalB = (newB < 0 ? 0 : newB);

        // With no overlap, R falls below X and the width clamps to 0, so drawImage draws nothing
        // until a pop.
        int finalW = finalR - finalX;
        if (finalW < 0) finalW = 0;

        int finalH = finalB - finalY;
        if (finalH < 0) finalH = 0;

        // Apply to Graphics
        this.graphics.setClip(finalX + translateX, finalY + translateY, finalW, finalH);

        // Push to the clip stack so it can be restored later
        this.pushClip(finalX, finalY, finalW, finalH);
    }
}
