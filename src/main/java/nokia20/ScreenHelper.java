package nokia20;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one graphics helper. Its draw calls take coordinates in the view set by setViewport and
 * add the origin themselves; text and images are anchored at their top left.
 */
public final class ScreenHelper
{
    /** The canvas size, as given to init. */
    public static int canvasWidth;
    public static int canvasHeight;
    /** The canvas size after init, then the view size after setViewport. */
    public static int screenWidth;
    public static int screenHeight;
    /** The top left corner of the view on the canvas. */
    public static int originX;
    public static int originY;
    /** The canvas width, as given to init: the game sizes its message boxes by it. */
    public static int deviceWidth;
    /** Palette slots for the %C colour codes of wrapped text. */
    static int[] palette = new int[10];
    static volatile boolean painting;

    /** The Graphics drawn on between begin and end: the back buffer's, or the canvas's own. */
    public Graphics gfx;
    public int fontHeight;
    Font font;
    Image buffer;
    Graphics target;

    public static int rgb(int r, int g, int b)
    {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * True while a frame is being painted, so the run loop leaves the game alone until it is
     * drawn.
     */
    public static boolean isPainting()
    {
        return painting;
    }

    public static void setPaletteColor(int slot, int color)
    {
        palette[slot] = color;
    }

    /**
     * A canvas that is not double buffered by the platform gets a back buffer of its own.
     */
    public final void init(int width, int height, boolean ownBuffer)
    {
        canvasWidth = screenWidth = width;
        canvasHeight = screenHeight = height;
        deviceWidth = width;
        if(ownBuffer)
            buffer = Image.createImage(width, height);
    }

    public final void setViewport(int x, int y, int width, int height)
    {
        originX = x;
        originY = y;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * The size is a Font size constant, e.g. 16 for Font.SIZE_LARGE.
     */
    public final void setFontSize(int size)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public final Graphics begin(Graphics g)
    {
        painting = true;
        target = g;
        gfx = buffer != null ? buffer.getGraphics() : g;
        gfx.setFont(font);
        resetClip();
        return gfx;
    }

    /**
     * Shows the back buffer, if there is one, on the Graphics given to begin.
     */
    public final void end()
    {
        if(buffer != null)
            target.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        painting = false;
    }

    public final void resetClip()
    {
        gfx.setClip(originX, originY, screenWidth, screenHeight);
    }

    public final int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    public final int charWidth(char c)
    {
        return font.charWidth(c);
    }

    public final void drawString(String s, int x, int y, int color)
    {
        gfx.setColor(color);
        gfx.drawString(s, x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s in color over a one-pixel outline in outlineColor.
     */
    public final void drawOutlinedString(String s, int x, int y, int color, int outlineColor)
    {
        drawString(s, x - 1, y, outlineColor);
        drawString(s, x + 1, y, outlineColor);
        drawString(s, x, y - 1, outlineColor);
        drawString(s, x, y + 1, outlineColor);
        drawString(s, x, y, color);
    }

    /**
     * Draws one character over its shadow, one pixel right and down. The style is always 1 and
     * is not read.
     */
    public final void drawChar(char c, int x, int y, int color, int shadow, int style)
    {
        gfx.setColor(shadow);
        gfx.drawChar(c, x + originX + 1, y + originY + 1, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(color);
        gfx.drawChar(c, x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the number of lines s takes at this width.
     */
    public final int countLines(String s, int width)
    {
        return layout(null, s, 0, width, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Draws count lines of s wrapped at width, starting with line first, at (x, y).
     */
    public final void drawWrappedText(String s, int lineHeight, int width, int first, int count, int x, int y, int color)
    {
        layout(gfx, s, lineHeight, width, first, count, x, y, color, Graphics.LEFT);
    }

    /**
     * Draws the lines of s from line first on (count 0: all), each placed at x by anchor (LEFT or
     * HCENTER); lineCount, the text's line count, is not read. Returns how many lines
     * have not yet scrolled off the top of the view, so 0 once y has moved the whole block above
     * it.
     */
    public final int drawTextBlock(String s, int lineHeight, int first, int width, int count, int lineCount, int x, int y, int color, int anchor)
    {
        int lines = layout(gfx, s, lineHeight, width, first, count, x, y, color, anchor);
        return Math.max(0, lines - Math.max(0, -y / lineHeight));
    }

    /**
     * Lays s out in lines no wider than width (0: no limit), breaking at "%N"; "%C" and a digit
     * switch to that palette colour and take no room. With g set, lines first to first+count-1
     * (count 0: all) are drawn lineHeight apart from y. Returns the number of lines.
     */
    private int layout(Graphics g, String s, int lineHeight, int width, int first, int count, int x, int y, int color, int anchor)
    {
        int length = s.length();
        int line = 0;
        int start = 0;
        while(start < length)
        {
            int end = start;
            int lineWidth = 0;
            while(end < length)
            {
                char c = s.charAt(end);
                if(c == '%' && end + 1 < length && s.charAt(end + 1) == 'N')
                    break;
                if(c == '%' && end + 2 < length && s.charAt(end + 1) == 'C')
                {
                    end += 3;
                    continue;
                }
                // A line holds at least one character, however narrow the width.
                if(width > 0 && lineWidth > 0 && lineWidth + font.charWidth(c) > width)
                    break;
                lineWidth += font.charWidth(c);
                end++;
            }
            boolean shown = g != null && line >= first && (count == 0 || line < first + count);
            int penX = x + originX - ((anchor & Graphics.HCENTER) != 0 ? lineWidth / 2 : 0);
            int penY = y + originY + (line - first) * lineHeight;
            for(int i = start; i < end; i++)
            {
                char c = s.charAt(i);
                if(c == '%' && i + 2 < length && s.charAt(i + 1) == 'C')
                {
                    color = palette[s.charAt(i + 2) - '0'];
                    i += 2;
                    continue;
                }
                if(shown)
                {
                    g.setColor(color);
                    g.drawChar(c, penX, penY, Graphics.TOP | Graphics.LEFT);
                }
                penX += font.charWidth(c);
            }
            line++;
            start = s.startsWith("%N", end) ? end + 2 : end;
        }
        return line;
    }

    public final void drawImage(Image img, int x, int y)
    {
        gfx.drawImage(img, x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws cell number cell of a sheet of cellWidth x cellHeight cells, counted along the rows.
     */
    public final void drawFrame(Image img, int cell, int cellWidth, int cellHeight, int x, int y)
    {
        drawFrame(img, cell, cellWidth, cellHeight, x, y, Sprite.TRANS_NONE);
    }

    public final void drawFrame(Image img, int cell, int cellWidth, int cellHeight, int x, int y, int transform)
    {
        int columns = img.getWidth() / cellWidth;
        drawRegion(img, cell % columns * cellWidth, cell / columns * cellHeight, cellWidth, cellHeight, x, y, transform);
    }

    public final void drawRegion(Image img, int srcX, int srcY, int width, int height, int x, int y)
    {
        drawRegion(img, srcX, srcY, width, height, x, y, Sprite.TRANS_NONE);
    }

    /**
     * Draws the region through a clip, so a region reaching past the image draws only what is
     * there. The transform is Sprite.TRANS_NONE or Sprite.TRANS_MIRROR, the ones the game uses; mirrored, the
     * region is taken from the other side of the image.
     */
    public final void drawRegion(Image img, int srcX, int srcY, int width, int height, int x, int y, int transform)
    {
        if(transform == Sprite.TRANS_MIRROR)
            srcX = img.getWidth() - srcX - width;
        x += originX;
        y += originY;
        gfx.clipRect(x, y, width, height);
        gfx.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

    public final void fillRect(int x, int y, int width, int height, int color)
    {
        gfx.setColor(color);
        gfx.fillRect(x + originX, y + originY, width, height);
    }

    /**
     * Fills the rectangle from corner (x1, y1) to corner (x2, y2).
     */
    public final void fillArea(int x1, int y1, int x2, int y2, int color)
    {
        fillRect(x1, y1, x2 - x1, y2 - y1, color);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, int color)
    {
        gfx.setColor(color);
        gfx.fillRoundRect(x + originX, y + originY, width, height, arcWidth, arcHeight);
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color)
    {
        gfx.setColor(color);
        gfx.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
    }
}
