/*
 * Checks keyframe animation playback against a bundle built in memory. The bundle holds a 6x6
 * two-colour image, a two-sprite set cut from it, and an animation entry written column by column.
 * Before each test, loadAnimation loads the sprites with loadFont and selects frame 0 of the
 * animation in slot 0. The tests then advance it by given times and check the reported movement dX
 * and dY, the part set in animState[5], the union bounds, the vertex list and the pixels of a
 * mirrored draw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: keyframe animations, their part sets and mirrored drawing. */
public class AnimationTest {

    private static final int CYAN = 0x00FFFF, PURPLE = 0x800080, WHITE = 0xFFFFFF;
    private static final int ANIMATION = 2;

    private Host.Game game;
    private Sprite[] sprites;

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    /**
     * Sprite 0: 4x6 cyan drawn at (-2, -3); sprite 1: 2x2 purple. One frame
     * played twice, of two keys of 100 ms: key 0 at (0, 0), priority 5, part set
     * 0 (sprite 0); key 1 at (10, 4), interpolated, part set 1 (sprite 0, and
     * sprite 1 at (5, 0)).
     */
    @Before
    public void loadAnimation() throws Exception {
        byte[] pixels = new byte[36];
        for (int i = 0; i < pixels.length; i++) {
            // Columns 0-3 take palette index 0 (cyan) and columns 4-5 index 1 (purple), matching
            // sprite 0's 4-pixel-wide region and sprite 1's 2-pixel-wide region.
            pixels[i] = (byte) (i % 6 < 4 ? 0 : 1);
        }
        // The rows follow Sprite.setData's first six fields (offsetX, offsetY, x, y, width,
        // height), with one value per sprite.
        int[][] fields = { { -2, 0 }, { -3, 0 }, { 0, 4 }, { 0, 0 }, { 4, 2 }, { 6, 2 } };
        int[][] columns = { { 2 }, { 2 }, { 100, 100 }, { 0, 10 }, { 0, 4 }, { 5, 0x40 }, { 0, 1 }, { 1, 2 },
                { 0, 0, 1 }, { 0, 0, 5 }, { 0, 0, 0 } };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(1);
        out.writeChar(2);
        out.writeChar(2 + 2 * 5);
        out.writeChar(2 + 3 * 3 + 2);
        out.writeChar(0);
        for (int c = 0; c < columns.length; c++) {
            // column 8 holds plain values, the others deltas
            for (int i = 0, prev = 0; i < columns[c].length; i++) {
                // For example, column {0, 10} is written as 0, 10 and column {5, 0x40} as 5, 59.
                // In column 8, prev stays 0, so {0, 0, 1} is written as 0, 0, 1.
                out.write(columns[c][i] - prev);
                if (c != 8) {
                    prev = columns[c][i];
                }
            }
        }
        game = new Host.Game();
        // Entry 0 is the image (type -3), entry 1 the sprite set of image 0 and entry 2 the
        // animation; loadFont(1) and loadAnimation(ANIMATION) take them by index.
        game.selectBundle(Host.bundle(false, new byte[] { -3, 0, 0 },
                new byte[][] { Host.png(6, 6, new int[] { CYAN, PURPLE }, pixels, false),
                        Host.spriteSet(0, fields, 0, false), bytes.toByteArray() }));
        sprites = game.loadFont(1);
        game.loadAnimation(ANIMATION);
        game.selectFrame(0, ANIMATION, 0);
    }

    @Test
    public void advanceFollowsKeysLoopsInterpolationAndPriority() {
        assertTrue(game.advanceAnimation(0, 50));
        assertMoved(0, 0, 0);
        assertTrue(game.advanceAnimation(0, 100));
        assertMoved(5, 2, 1);
        assertTrue("second loop", game.advanceAnimation(0, 200));
        assertMoved(10, 4, 0);
        // Once both plays are used up, the call returns false.
        assertFalse("end", game.advanceAnimation(0, 100));
        assertMoved(5, 2, 1);
        assertFalse(game.advanceAnimation(0, 10));
        assertMoved(0, 0, 1);

        game.resetAnimations();
        assertEquals(0, game.animCount);
    }

    private void assertMoved(int dX, int dY, int partSet) {
        assertEquals(dX, game.dX);
        assertEquals(dY, game.dY);
        assertEquals(partSet, game.animState[5]);
    }

    @Test
    public void partSetGivesBoundsVerticesAndMirroredDrawing() {
        game.advanceAnimation(0, 150);
        int[] bounds = new int[4];
        game.computeBounds(sprites, 0, 20, 20, 0, bounds);
        // Sprite 0 drawn at 20 with offset (-2, -3) covers x 18-21 and y 17-22. Sprite 1, placed 5
        // to the right, covers x 25-26 and y 20-21. The union runs from x 18 to 26 and y 17 to 22,
        // which gives (18, 17, 9, 6).
        assertArrayEquals(new int[] { 18, 17, 9, 6 }, bounds);
        game.computeBounds(sprites, 0, 20, 20, 2, bounds);
        // Mirrored, sprite 0 stays at 20 + (2 - 4) = 18, while sprite 1 moves to 20 - 5 - 2 = 13.
        // The union therefore starts at 13 and keeps its width of 9.
        assertArrayEquals(new int[] { 13, 17, 9, 6 }, bounds);

        short[] vertices = new short[8];
        assertEquals(2, game.fillVertices(vertices, 0, 2));
        assertArrayEquals(new short[] { 0, 0, 0, 2, 1, -5, 0, 2 }, vertices);

        Image screen = Image.createImage(40, 40);
        game.drawFrame(screen.getGraphics(), sprites, 0, 20, 20, 2);
        assertEquals(CYAN, Host.rgb(screen, 18, 17));
        assertEquals(CYAN, Host.rgb(screen, 21, 22));
        assertEquals(WHITE, Host.rgb(screen, 22, 22));
        // Purple at x 13-14 and white at x 15 confirm where the mirrored 2-pixel part is placed.
        assertEquals(PURPLE, Host.rgb(screen, 13, 20));
        assertEquals(PURPLE, Host.rgb(screen, 14, 21));
        assertEquals(WHITE, Host.rgb(screen, 15, 20));
    }
}
