/*
 * Runs ExampleMIDlet in the headless emulator and checks it end to end. The canvas must become
 * current and the map must appear. Holding right must change the bottom screen row as the map
 * scrolls, and the right soft key must make the canvas give way.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 13: the start shows its canvas in the headless emulator and the loop runs frames. */
public class ExampleMIDletTest {

    private static final int RIGHT = -4, RIGHT_SOFT = -7;

    @Test
    public void startShowsTheMapThatTheArrowKeysScrollAndTheSoftKeyEnds() throws Exception {
        Host.start(ExampleMIDlet.class.getName());
        assertTrue(Host.await(() -> Host.current() instanceof TileCanvas));
        final TileCanvas canvas = (TileCanvas) Host.current();
        // Waits until a bottom-row pixel is no longer black, which shows the map has been painted
        // over the cleared screen.
        assertTrue(Host.await(() -> Host.screen(canvas, 8, 300) != 0));
        final int[] row = row(canvas);

        Host.display().keyPressed(RIGHT);
        assertTrue("scrolled", Host.await(() -> !Arrays.equals(row, row(canvas))));
        Host.display().keyReleased(RIGHT);

        Host.display().keyPressed(RIGHT_SOFT);
        assertTrue(Host.await(() -> Host.current() != canvas));
    }

    /** The colours of the screen's bottom row, every 8 pixels. */
    private static int[] row(TileCanvas canvas) throws Exception {
        int[] row = new int[30];
        for (int i = 0; i < row.length; i++) {
            row[i] = Host.screen(canvas, i * 8, 300);
        }
        return row;
    }
}
