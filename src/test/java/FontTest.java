/*
 * Checks text measuring and drawing with a glyph set loaded from a bundle, and the fallback to the
 * system font when setGlyphs gets null. gameWithGlyphs builds a 12x5 image whose columns are
 * coloured per glyph, cuts four glyphs from it with a ten-field sprite set and installs them. The
 * tests then compare widths, height and drawn pixels against those glyphs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: glyph sets loaded from a bundle as the font, and the system font without one. */
public class FontTest {

    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    /** Glyphs A, B, C and E cut from a 12x5 image; glyph B is drawn one pixel right. */
    private static Host.Game gameWithGlyphs() throws Exception {
        byte[] pixels = new byte[60];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 12;
            // Columns 0-2 and 9-11 are red, 3-6 green and 7-8 blue; index 0 (white) is never used.
            pixels[i] = (byte) (x < 3 || x > 8 ? 1 : x < 7 ? 2 : 3);
        }
        byte[] image = Host.png(12, 5, new int[] { WHITE, RED, GREEN, BLUE }, pixels, false);
        int[][] fields = { { 0, 0, 0, 0 }, { 'A', 1, 1, 2 }, { 0, 3, 7, 9 }, { 0, 0, 0, 0 }, { 3, 4, 2, 3 },
                { 5, 5, 5, 5 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 4, 6, 3, 4 },
                // glyph 0 holds the height, 1 the baseline, 2 the default advance, 3 the marker
                { 7, 5, 2, 255 } };
        Host.Game game = new Host.Game();
        game.selectBundle(Host.bundle(false, new byte[] { -3, 0 },
                new byte[][] { image, Host.spriteSet(0, fields, 1 << 2, true) }));
        game.setGlyphs(game.loadFont(1));
        return game;
    }

    @Test
    public void glyphSetMeasuresText() throws Exception {
        Host.Game game = gameWithGlyphs();
        assertEquals(7, game.getFontHeight());
        assertEquals(10, game.stringWidth("AB"));
        // D has no glyph and takes the default advance of 2, so the width is 10 + 2 = 12.
        assertEquals("no glyph for D: the default advance", 12, game.stringWidth("ADB"));
        assertEquals(3, game.charWidth('C'));
        // Three characters from index 1 of "xABCx" are "ABC": 10 for AB plus 3 for C gives 13.
        assertEquals(13, game.measureString("xABCx", 1, 3));
    }

    @Test
    public void glyphSetDrawsTextAtItsAnchors() throws Exception {
        Host.Game game = gameWithGlyphs();
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();

        // Centred on 20, the 10-pixel string starts at x 15; with baseline 5, its top row is at 10
        // - 5 = 5.
        game.drawString(g, "AB", 20, 10, Graphics.HCENTER | Graphics.BASELINE);
        assertEquals(WHITE, Host.rgb(image, 15, 4));
        assertEquals(RED, Host.rgb(image, 15, 5));
        assertEquals(RED, Host.rgb(image, 17, 9));
        assertEquals(WHITE, Host.rgb(image, 19, 5));
        assertEquals(GREEN, Host.rgb(image, 20, 5));

        game.drawSubstring(g, "xCx", 1, 1, 40, 20, Graphics.RIGHT | Graphics.BOTTOM);
        // Anchored right at 40, C's advance of 3 starts it at x 37; bottom 20 less the font height
        // of 7 puts its top at y 13.
        assertEquals(BLUE, Host.rgb(image, 37, 13));
        assertEquals(WHITE, Host.rgb(image, 36, 13));

        game.drawChars(g, new char[] { 'E' }, 0, 1, 0, 0, Graphics.LEFT | Graphics.TOP);
        assertEquals(RED, Host.rgb(image, 2, 4));
    }

    @Test
    public void withoutAGlyphSetTheSystemFontIsUsed() throws Exception {
        Host.Game game = gameWithGlyphs();
        game.setGlyphs(null);
        Font font = Font.getFont(0, 0, 0);
        assertEquals(font.stringWidth("AB"), game.stringWidth("AB"));
        assertEquals(font.getHeight(), game.getFontHeight());

        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        game.drawString(g, "AB", 0, 0, Graphics.LEFT | Graphics.TOP);
        boolean drawn = false;
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                drawn |= Host.rgb(image, x, y) != WHITE;
            }
        }
        assertTrue(drawn);
    }
}
