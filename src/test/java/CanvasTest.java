/*
 * Checks TileCanvas's key polling and its logical screen. Keys reach the canvas either through the
 * emulator's display or by calling keyPressed directly. pollKeys turns them into keysPressed,
 * which is set only in the poll that first sees a key, and keysHeld, which stays set while the key
 * is down. The second test sets a 200x300 logical size on the 240x320 device and checks the
 * translation, clip and black borders that render sees.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 12: key state, and the logical screen. */
public class CanvasTest {

    /**
     * RIGHT and KEY_5 are key codes fed to the canvas; BIT_5 is the state bit the test expects for
     * key 5.
     */
    private static final int RIGHT = -4, KEY_5 = '5', BIT_5 = 1 << 21;

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    @Test
    public void keysBecomePressedAndHeldAtEachPoll() throws Exception {
        Host.Game game = new Host.Game();
        Host.show(game);

        Host.display().keyPressed(RIGHT);
        game.keyPressed(KEY_5);
        game.pollKeys();
        assertEquals(GameCanvas.RIGHT_PRESSED | BIT_5, game.keysPressed);
        assertEquals(GameCanvas.RIGHT_PRESSED | BIT_5, game.keysHeld);
        game.pollKeys();
        assertEquals(0, game.keysPressed);
        assertEquals(GameCanvas.RIGHT_PRESSED | BIT_5, game.keysHeld);

        Host.display().keyReleased(RIGHT);
        game.keyReleased(KEY_5);
        game.pollKeys();
        assertEquals(0, game.keysHeld & BIT_5);
        game.pollKeys();
        // Key 5's bit clears at the first poll after release, but the pad key's bit clears only at
        // the second.
        assertEquals("the host latches a pad key for one more poll", 0, game.keysHeld);

        game.keyPressed(KEY_5);
        game.pollKeys();
        game.resetKeys();
        assertEquals(0, game.keysPressed | game.keysHeld);
    }

    @Test
    public void logicalScreenIsCentredWithBlackBordersAndClipsRender() throws Exception {
        final int[] seen = new int[4];
        final int[] redraws = new int[1];
        final Host.Game game = new Host.Game() {
            public void render(Graphics g) {
                seen[0] = g.getTranslateX();
                seen[1] = g.getTranslateY();
                seen[2] = g.getClipWidth();
                seen[3] = g.getClipHeight();
                redraws[0] += fullRedraw ? 1 : 0;
                g.setColor(0xFFFFFF);
                g.fillRect(-50, -50, 400, 400);
            }
        };
        game.setLogicalSize(200, 300);
        Host.show(game);

        // Centring gives (240 - 200) / 2 = 20 and (320 - 300) / 2 = 10.
        assertArrayEquals(new int[] { 20, 10, 200, 300 }, seen);
        // render fills far beyond its area, so black just outside each edge shows that the clip
        // held.
        assertEquals(0, Host.screen(game, 19, 9));
        assertEquals(0, Host.screen(game, 220, 100));
        assertEquals(0, Host.screen(game, 100, 310));
        assertEquals(0xFFFFFF, Host.screen(game, 20, 10));
        assertEquals(0xFFFFFF, Host.screen(game, 219, 309));
        assertEquals(1, redraws[0]);
        game.requestRedraw();
        assertTrue(Host.await(() -> redraws[0] == 2));
    }
}
