import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font. The glyphs stand side by side in one row of an image as tall as a line; a
 * metrics resource gives each character's cell in that row. The metrics are read as: byte line
 * height, byte baseline, byte offset (spacing after every glyph), unsigned short count, count
 * character codes in ascending order (unsigned short), then count cells of unsigned short x and
 * unsigned byte width.
 */
public final class TextFont
{
    public int lineHeight, baseline, offset;
    private Game glyphs;
    private int[] codes;
    private int[] glyphX;
    private int[] glyphW;

    public TextFont(int imageId, int metricsId)
    {
        glyphs = new Game(Game.loadResource(imageId));
        try
        {
            DataInputStream is = Game.openResource(metricsId);
            // These three are signed bytes, so a stored value above 127 reads as negative.
            lineHeight = is.readByte();
            baseline = is.readByte();
            offset = is.readByte();
            int count = is.readUnsignedShort();
            codes = new int[count];
            glyphX = new int[count];
            glyphW = new int[count];
            // All codes come first and the cells after them, as the metrics store them; reading
            // them interleaved would misalign every glyph.
            for (int i = 0; i < count; i++)
            {
                codes[i] = is.readUnsignedShort();
            }
            for (int i = 0; i < count; i++)
            {
                glyphX[i] = is.readUnsignedShort();
                glyphW[i] = is.readUnsignedByte();
            }
            is.close();
        } catch (IOException e)
        {
        }
    }

    /**
     * Index of the character's cell, or -1 when the font has no glyph for it.
     */
    private int glyphIndex(char ch)
    {
        // A binary search relies on codes staying in ascending order, as the metrics resource
        // keeps them.
        return Game.binarySearch(codes, ch, 1, codes.length - 1);
    }

    public int charWidth(char ch)
    {
        int i = glyphIndex(ch);
        // An unknown character measures 0, like drawText, which skips it, so centred and
        // right-aligned text is measured as it is drawn.
        return i < 0 ? 0 : glyphW[i] + offset;
    }

    public int textWidth(char[] text)
    {
        return textWidth(text, 0, Game.charLength(text));
    }

    private int textWidth(char[] text, int start, int length)
    {
        int width = 0;
        for (int i = start; i < start + length; i++)
        {
            width += charWidth(text[i]);
        }
        return width;
    }

    /**
     * Draws the text up to its '\0'.
     */
    public void drawText(Graphics g, char[] text, int x, int y, int anchor)
    {
        drawText(g, text, 0, Game.charLength(text), x, y, anchor);
    }

    public void drawText(Graphics g, char[] text, int start, int length, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Integer halving, e.g. a width of 41 moves x left by 20.
            x -= textWidth(text, start, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= textWidth(text, start, length);
        }
        // Any other vertical anchor leaves y as the top of the line.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= lineHeight / 2;
        }
        for (int i = start; i < start + length; i++)
        {
            int index = glyphIndex(text[i]);
            if (index >= 0)
            {
                glyphs.drawRegion(g, glyphX[index], 0, glyphW[index], lineHeight, x, y);
                // Advances by width plus offset, exactly what charWidth counts.
                x += glyphW[index] + offset;
            }
        }
    }
}
