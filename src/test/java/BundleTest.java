/*
 * Checks how TileCanvas reads resource bundles made by Host. Entries are fetched by index as bytes
 * or streams, with both entry-size widths, and a negative chunk id unloads the images. Packed
 * images must be rebuilt into PNG, images can load with a replaced palette, and a string table is
 * decoded from UTF-8. PALETTE and PIXELS describe a 3x2 indexed image whose first row is red,
 * green, blue and whose second row is blue, green, red.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4 and 5: resource bundles, packed images and string tables. */
public class BundleTest {

    private static final int[] PALETTE = { 0xFF0000, 0x00FF00, 0x0000FF };
    private static final byte[] PIXELS = { 0, 1, 2, 2, 1, 0 };

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    @Test
    public void bundleGivesResourcesByIdUnloadsAndRejectsABadStream() throws Exception {
        Host.Game game = new Host.Game();
        byte[][] entries = { "abc".getBytes(), "de".getBytes() };
        // Runs once with 2-byte and once with 4-byte entry sizes; both must yield the same
        // entries.
        for (int wide = 0; wide < 2; wide++) {
            assertTrue(game.selectBundle(Host.bundle(wide == 1, new byte[2], entries)));
            assertArrayEquals("de".getBytes(), game.readBytes(1));
            byte[] first = new byte[3];
            game.openStream(0).readFully(first);
            assertArrayEquals("abc".getBytes(), first);
        }
        assertNull(game.loadFont(-1 << 10));
        assertNull("a negative chunk unloads", game.srcImgs);

        // A short stream that is not a whole bundle must make selectBundle return false.
        assertFalse(game.selectBundle(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 5, 0 }))));
    }

    @Test
    public void packedImagesAreRebuiltIntoThePngTheyWerePackedFrom() throws Exception {
        Host.Game game = new Host.Game();
        byte[] png = Host.png(3, 2, PALETTE, PIXELS, false);
        byte[][] entries = { Host.pack(png, 4), Host.pack(png, 0), "xyz".getBytes() };
        assertTrue(game.selectBundle(Host.bundle(false, new byte[] { -10, -10, 0 }, entries)));

        // Both entries start as type -10; once rebuilt, their types are expected to read -3.
        assertArrayEquals(new byte[] { -3, -3, 0 }, game.srcImgs);
        // Packed with flag 4, the rebuilt file carries a tRNS chunk, so index 0 becomes fully
        // transparent and rgb gives -1 at (0, 0). Packed with flag 0, it gives back the original
        // file byte for byte.
        assertArrayEquals(Host.png(3, 2, PALETTE, PIXELS, true), game.readBytes(0));
        assertArrayEquals(png, game.readBytes(1));
        assertArrayEquals("xyz".getBytes(), game.readBytes(2));
        Image image = game.loadImage(0);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals(-1, Host.rgb(image, 0, 0));
        assertEquals(0x00FF00, Host.rgb(image, 1, 0));
        assertEquals(0x0000FF, Host.rgb(image, 0, 1));
        assertEquals(0xFF0000, Host.rgb(game.loadImage(1), 0, 0));
    }

    @Test
    public void imageLoadsWithAnotherPaletteAndLeavesTheBundleAsItWas() throws Exception {
        Host.Game game = new Host.Game();
        byte[] png = Host.png(3, 2, PALETTE, PIXELS, false);
        assertTrue(game.selectBundle(Host.bundle(false, new byte[] { -10 }, new byte[][] { Host.pack(png, 0) })));

        // The six bytes are two RGB entries that replace palette indices 0 and 1; index 2 keeps
        // its blue.
        Image image = game.loadImageData(0, new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 });
        assertEquals(0x112233, Host.rgb(image, 0, 0));
        assertEquals(0x445566, Host.rgb(image, 1, 0));
        assertEquals(0x0000FF, Host.rgb(image, 2, 0));
        // The new palette affects only the returned image; the stored entry and a later loadImage
        // still give red.
        assertArrayEquals(png, game.readBytes(0));
        assertEquals(0xFF0000, Host.rgb(game.loadImage(0), 0, 0));
    }

    @Test
    public void stringTableDecodesOneToThreeByteCharacters() throws Exception {
        Host.Game game = new Host.Game();
        // One ASCII string, one empty string, and one string with a 2-byte, a 3-byte and a 1-byte
        // UTF-8 character.
        String[] strings = { "Ab", "", "\u00e9\u20ac!" };
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        // The layout is a short count, then, for each string, a short byte length followed by its
        // UTF-8 bytes.
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            byte[] utf8 = strings[i].getBytes("UTF-8");
            out.writeShort(utf8.length);
            out.write(utf8);
        }
        game.selectBundle(Host.bundle(false, new byte[1], new byte[][] { table.toByteArray() }));

        game.loadStrings(0);
        for (int i = 0; i < strings.length; i++) {
            assertEquals(strings[i], game.getString(i));
        }
    }
}
