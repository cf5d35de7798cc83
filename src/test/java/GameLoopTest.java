/*
 * Checks TileCanvas's game loop on a shown canvas. It covers the order of update, appTask and
 * render within each frame, and the pace set by timeIterations. It also checks the lifecycle
 * events sent on hide and show, and that event 3 stops the loop and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the game loop and the lifecycle events. */
public class GameLoopTest {

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    @Test
    public void shownCanvasRunsPacedFramesUntilItEndsTheMidlet() throws Exception {
        final StringBuffer calls = new StringBuffer();
        final Host.Game game = new Host.Game() {
            public void update() {
                super.update();
                calls.append('u');
            }

            public void render(Graphics g) {
                calls.append('r');
            }
        };
        game.appTask = () -> calls.append('a');
        // A 100 ms pace should give about ten frames a second, hence the 7-to-11 window and the
        // expected frameDelta of 100.
        game.timeIterations = 100;
        Host.show(game);
        assertEquals("0", game.events.toString());
        assertTrue(calls.toString().startsWith("uarua"));

        int frames = game.frames;
        Thread.sleep(1000);
        frames = game.frames - frames;
        assertTrue(frames + " frames in a second", frames >= 7 && frames <= 11);
        assertEquals(100, game.frameDelta);

        Display display = Display.getDisplay(Host.App.current);
        display.setCurrent(new Form("other"));
        assertTrue(Host.await(() -> game.events.toString().equals("01")));
        display.setCurrent(game);
        assertTrue(Host.await(() -> game.events.toString().equals("012")));

        game.onLifecycle(3);
        assertTrue(Host.await(() -> Host.current() != game));
        // The pause lets a frame already under way finish before frames is sampled.
        Thread.sleep(200);
        frames = game.frames;
        Thread.sleep(300);
        assertEquals("the loop has ended", frames, game.frames);
    }
}
