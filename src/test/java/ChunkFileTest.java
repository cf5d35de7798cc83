/*
 * Checks that resource ids of 1 << 10 and above load from bundle files in the MIDlet's class path.
 * The id's bits from 10 up pick the file, which is named by that number, and the low bits pick the
 * entry. The test writes files "1" and "2" into a temporary folder and starts the emulator with
 * that folder and Reader. It then reads back what Reader saw through system properties.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Headless;

/** Job 3: ids with a chunk above 0 load the bundle file of that name from the MIDlet jar. */
public class ChunkFileTest {

    @Rule
    public TemporaryFolder jar = new TemporaryFolder();

    /** Runs in the emulator's own MIDlet class loader; reports what it reads as system properties. */
    public static class Reader extends MIDlet {
        protected void startApp() {
            TileCanvas game = new TileCanvas(this) {
                public void update() {
                }

                public void render(Graphics g) {
                }
            };
            // 1 << 10 | 1 is entry 1 of file "1", so the expected result is "de".
            System.setProperty("chunk1", new String(game.readBytes(1 << 10 | 1)));
            game.loadStrings(2 << 10);
            System.setProperty("chunk2", game.getString(0));
            // No file "3" exists, so loadFont must return null and leave no images loaded.
            System.setProperty("chunk3", String.valueOf(game.loadFont(3 << 10) == null && game.srcImgs == null));
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void resourcesAreReadFromBundleFilesByChunk() throws Exception {
        write("1", Host.bundle(false, new byte[2], new byte[][] { "abc".getBytes(), "de".getBytes() }));
        // A table of one string: count 1, length 2, then the bytes of "hi".
        byte[] strings = { 0, 1, 0, 2, 'h', 'i' };
        write("2", Host.bundle(true, new byte[1], new byte[][] { strings }));
        Headless.main(new String[] { "--rms", "memory", "--appclasspath", jar.getRoot().getPath(),
                Reader.class.getName() });

        assertEquals("de", System.getProperty("chunk1"));
        assertEquals("hi", System.getProperty("chunk2"));
        assertEquals("a chunk with no file leaves nothing loaded", "true", System.getProperty("chunk3"));
    }

    private void write(String name, DataInputStream bundle) throws Exception {
        byte[] bytes = new byte[bundle.available()];
        bundle.readFully(bytes);
        FileOutputStream out = new FileOutputStream(new File(jar.getRoot(), name));
        out.write(bytes);
        out.close();
    }
}
