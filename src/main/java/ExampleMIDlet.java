/*
 * Runs a tile-map demo. The MIDlet shows one ExampleCanvas, which builds a 30-column, 40-row map
 * of two coloured tiles when it gets lifecycle event 0. Each update then scrolls the map from the
 * arrow keys by passing its offsets x and y to setScroll, and each render paints the map under a
 * centred caption. The right soft key sends event 3 instead, which GameLoopTest shows ending the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * ExampleMIDlet
 *
 * The start: shows one TileCanvas with a tile map that the arrow keys scroll;
 * the right soft key ends the MIDlet.
 */
public class ExampleMIDlet extends MIDlet {

    /**
     * Built with this MIDlet as its owner during construction, so every startApp shows the same
     * canvas again.
     */
    private final TileCanvas canvas = new ExampleCanvas(this);

    /** Shows the canvas, which starts the game loop. */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** A 30x40 map of 16x16 tiles drawn at run time, and one line of text. */
    static class ExampleCanvas extends TileCanvas {

        /** Key-state bit of the right soft key. */
        private static final int RIGHT_SOFT_KEY = 1 << 29;

        private int x, y;

        ExampleCanvas(MIDlet owner) {
            super(owner);
        }

        public void onLifecycle(int event) {
            if (event == 0) {
                persistSettings(false);
                // Two 16x16 tiles side by side, green on the left and blue on the right.
                Image tiles = Image.createImage(32, 16);
                Graphics g = tiles.getGraphics();
                g.setColor(0x307030);
                g.fillRect(0, 0, 16, 16);
                g.setColor(0x3050A0);
                g.fillRect(16, 0, 16, 16);
                initMap(30, 40, tiles, 16, 16);
                fillTiles(0, 0, 30, 40, 1);
                for (int row = 0; row < 40; row += 2) {
                    // col starts at row & 2, so alternate row pairs start at column 0 and at
                    // column 2. With steps of 4 this gives a checkerboard of 2x2 blocks: rows 0-1
                    // get blocks at columns 0, 4, 8 and rows 2-3 at columns 2, 6, 10.
                    for (int col = row & 2; col < 30; col += 4) {
                        fillTiles(col, row, 2, 2, 2);
                    }
                }
                setViewport(240, 320);
            }
            // Runs for every event; for event 0 it runs only after the map and viewport are set
            // up.
            super.onLifecycle(event);
        }

        public void update() {
            pollKeys();
            if ((keysPressed & RIGHT_SOFT_KEY) != 0) {
                onLifecycle(3);
                // Returning here means the map does not scroll in the frame that ends the MIDlet.
                return;
            }
            if ((keysHeld & GameCanvas.LEFT_PRESSED) != 0) {
                // x and y are never above 0, so the map cannot move right of or below the screen's
                // top-left corner.
                x = Math.min(x + 4, 0);
            }
            if ((keysHeld & GameCanvas.RIGHT_PRESSED) != 0) {
                // The lower bound is 240 - 30 * 16 = -240, the map's 480-pixel width less the
                // screen's width; vertically it is 320 - 640 = -320.
                x = Math.max(x - 4, 240 - 30 * 16);
            }
            if ((keysHeld & GameCanvas.UP_PRESSED) != 0) {
                y = Math.min(y + 4, 0);
            }
            if ((keysHeld & GameCanvas.DOWN_PRESSED) != 0) {
                y = Math.max(y - 4, 320 - 40 * 16);
            }
            setScroll(x, y);
        }

        public void render(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            paintMap(g);
            g.setColor(0xFFFFFF);
            drawString(g, "Arrows scroll, right soft key exits", 120, 4, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
