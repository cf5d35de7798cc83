/*
 * Tests that the tile map is painted from a tile strip through per-cell tile numbers and an alias
 * table, offset by the scroll and cut to both the viewport and the graphics clip, and that a
 * queued sprite batch is painted over it. A fresh map is built before each test, and every check
 * reads a single screen pixel whose colour can only come from one cell or sprite.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: the tile map with its aliases, and sprite batches drawn over it. */
public class MapTest {

    /**
     * Plain 24-bit colours as compared with Host.rgb; WHITE is the background of a freshly created
     * mutable image, so it marks pixels nothing painted.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFFFF00, MAGENTA = 0xFF00FF;

    private Host.Game game;
    private Image screen;

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    /**
     * A 4x3 map of red 10x10 tiles with a green cell at (1, 0) and alias -1 at
     * (2, 0) and (2, 1), in a 30x20 view scrolled by (-5, 5).
     */
    @Before
    public void setUpMap() {
        Image tiles = Image.createImage(30, 10);
        Graphics g = tiles.getGraphics();
        // Tiles 1, 2 and 3 take these strip columns in order, so tile 1 is red, 2 green and 3
        // blue.
        int[] colours = { RED, GREEN, BLUE };
        for (int i = 0; i < 3; i++) {
            g.setColor(colours[i]);
            g.fillRect(i * 10, 0, 10, 10);
        }
        game = new Host.Game();
        game.initMap(4, 3, tiles, 10, 10);
        game.fillTiles(0, 0, 4, 3, 1);
        game.setTile(1, 0, 2);
        // Column 2, rows 0 and 1, hold alias -1, resolved by the next line to blue tile 3.
        game.fillTiles(2, 0, 1, 2, -1);
        game.setTileAlias(-1, 3);
        game.setViewport(30, 20);
        // Cell (c, r) lands at screen (10c - 5, 10r + 5), so cell (0, 0) covers x -5..4, y 5..14.
        game.setScroll(-5, 5);
        screen = Image.createImage(40, 30);
    }

    @Test
    public void mapPaintsVisibleCellsAndAliasesWithinTheClip() {
        game.paintMap(screen.getGraphics());
        // Row 0 starts at y 5, so y 4 stays blank.
        assertEquals(WHITE, Host.rgb(screen, 4, 4));
        assertEquals(RED, Host.rgb(screen, 4, 5));
        assertEquals(GREEN, Host.rgb(screen, 5, 5));
        // Cell (2, 0) spans x 15..24 and shows blue through its alias.
        assertEquals(BLUE, Host.rgb(screen, 15, 5));
        assertEquals(BLUE, Host.rgb(screen, 24, 15));
        assertEquals(RED, Host.rgb(screen, 29, 19));
        // Cell (3, 1) would run to x 34, but the 30-wide viewport stops it at x 29; the 20-high
        // viewport likewise stops y at 19.
        assertEquals(WHITE, Host.rgb(screen, 30, 19));
        assertEquals(WHITE, Host.rgb(screen, 29, 20));

        game.setTileAlias(-1, 2);
        screen = Image.createImage(40, 30);
        Graphics g = screen.getGraphics();
        // The clip keeps only x 10..19, inside both the viewport and the screen.
        g.setClip(10, 0, 10, 30);
        game.paintMap(g);
        // The aliased cell (2, 1) now shows green, so the alias is looked up at paint time.
        assertEquals(GREEN, Host.rgb(screen, 15, 15));
        assertEquals(GREEN, Host.rgb(screen, 10, 5));
        assertEquals(WHITE, Host.rgb(screen, 20, 5));
        assertEquals(WHITE, Host.rgb(screen, 9, 5));
    }

    @Test
    public void spriteBatchIsDrawnOverTheMapInOrderAndClippedToTheView() throws Exception {
        byte[] pixels = new byte[12];
        for (int i = 0; i < pixels.length; i++) {
            // Each 6-pixel row holds two yellow pixels followed by four magenta ones.
            pixels[i] = (byte) (i % 6 < 2 ? 0 : 1);
        }
        // sprite 0: 2x2 yellow; sprite 1: 4x2 magenta drawn one pixel left of its point
        int[][] fields = { { 0, -1 }, { 0, 0 }, { 0, 2 }, { 0, 0 }, { 2, 4 }, { 2, 2 } };
        game.selectBundle(Host.bundle(false, new byte[] { -3, 0 }, new byte[][] {
                Host.png(6, 2, new int[] { YELLOW, MAGENTA }, pixels, false), Host.spriteSet(0, fields, 0, false) }));
        Sprite[] sprites = game.loadFont(1);

        // Sprites queued after this are painted by paintMap over the tiles, in the order they were
        // added.
        game.beginSprs(4);
        game.addSpr(sprites[0], 10, 5, 0);
        game.addSpr(sprites[1], 10, 5, 0);
        game.addSpr(sprites[1], 30, 12, 2);
        game.addSpr(sprites[1], 34, 14, 0);
        game.paintMap(screen.getGraphics());

        // Map point (10, 5) is screen (5, 10); sprite 1 covers x 4..7 there, on top of sprite 0.
        assertEquals("added last, drawn on top", MAGENTA, Host.rgb(screen, 5, 10));
        assertEquals(RED, Host.rgb(screen, 3, 10));
        // Flag 2 mirrors the sprite about its point at screen (25, 17), so it covers x 22..25
        // instead of 24..27.
        assertEquals("mirrored", MAGENTA, Host.rgb(screen, 22, 17));
        assertEquals(MAGENTA, Host.rgb(screen, 25, 18));
        assertEquals(BLUE, Host.rgb(screen, 21, 17));
        assertEquals(RED, Host.rgb(screen, 26, 17));
        // The last sprite starts at screen (28, 19) and is cut by the viewport edges.
        assertEquals(MAGENTA, Host.rgb(screen, 29, 19));
        assertEquals(WHITE, Host.rgb(screen, 30, 19));
        assertEquals(WHITE, Host.rgb(screen, 29, 20));
    }
}
