/*
 * Test support that runs MicroEmulator's headless device inside the test JVM and builds the byte
 * formats TileCanvas reads. start launches the device once with a given MIDlet. App and Game give
 * tests a MIDlet and a TileCanvas subclass that counts frames and logs lifecycle events. display,
 * current, screen and await let tests press keys, see what is shown, read screen pixels and wait
 * for a condition. png, pack, bundle and spriteSet assemble PNG files, packed images, bundle
 * streams and sprite sets from plain values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs MicroEmulator's headless 240x320 device in this JVM (each
 * test class has a JVM of its own), and builds bundles, PNG files and packed
 * images from bytes.
 */
public class Host {

    /** The MIDlet that owns the test canvases. */
    public static class App extends MIDlet {
        /**
         * Set by the constructor, so it holds the last App the emulator created; show uses it to
         * reach the display.
         */
        static App current;

        public App() {
            current = this;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** A game as a subclass of TileCanvas; it counts frames and records lifecycle events. */
    public static class Game extends TileCanvas {
        /**
         * The loop calls update while test threads read this count, so it is volatile.
         */
        volatile int frames;
        final StringBuffer events = new StringBuffer();

        public Game() {
            // Calling start first means a Game can be built before any test has started the host;
            // the current MIDlet becomes the owner.
            super(start(App.class.getName()));
        }

        public void update() {
            frames++;
        }

        public void render(Graphics g) {
        }

        public void onLifecycle(int event) {
            events.append(event);
            super.onLifecycle(event);
        }
    }

    /** Starts the headless device with the given MIDlet once; returns the MIDlet. */
    static synchronized MIDlet start(String midlet) {
        // Later calls do nothing, so within one JVM the first MIDlet started stays current. A test
        // class that needs a different MIDlet must therefore be the first to call start in its
        // JVM.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
                    "320", midlet });
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Shows the game, which starts its loop, and waits for its first frames. */
    static void show(final Game game) throws Exception {
        Display.getDisplay(App.current).setCurrent(game);
        // frames > 1 means update has run at least twice, so the loop is running.
        await(() -> game.frames > 1);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** What the host shows now, or null while one MIDlet gives way to another. */
    static Object current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** The RGB colour of a pixel, or -1 where it is fully transparent. */
    static int rgb(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha 0 maps to -1, which no 24-bit colour can equal; otherwise the alpha byte is
        // dropped.
        return (argb[0] >>> 24) == 0 ? -1 : argb[0] & 0xFFFFFF;
    }

    /** The RGB colour of a pixel of a canvas's screen buffer. */
    static int screen(GameCanvas canvas, int x, int y) throws Exception {
        // GameCanvas keeps its screen buffer in a private field, which is read here through
        // reflection.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        return rgb((Image) buffer.get(canvas), x, y);
    }

    /** Waits until the condition holds, at most two seconds. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 200 tries of 10 ms make up the two seconds. The condition is tested once more after the
        // last wait, so a value reached during that wait still counts.
        for (int i = 0; i < 200 && !condition.call().booleanValue(); i++) {
            Thread.sleep(10);
        }
        return condition.call().booleanValue();
    }

    /** An 8-bit indexed PNG, one palette index a pixel; index 0 transparent when asked. */
    static byte[] png(int width, int height, int[] palette, byte[] pixels, boolean transparent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(width);
        new DataOutputStream(ihdr).writeInt(height);
        // Bit depth 8 and colour type 3 (indexed), then zero for the compression, filter and
        // interlace methods.
        ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < plte.length; i++) {
            // i % 3 picks red, green or blue of colour i / 3 by shifting 16, 8 or 0, so 0x3050A0
            // gives the bytes 0x30, 0x50, 0xA0.
            plte[i] = (byte) (palette[i / 3] >> (16 - i % 3 * 8));
        }
        chunk(out, "PLTE", plte);
        if (transparent) {
            // A single zero alpha byte covers index 0 only; the other indices stay opaque.
            chunk(out, "tRNS", new byte[1]);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
        for (int y = 0; y < height; y++) {
            // Every scanline starts with filter type 0 (none) before its width bytes, so pixels
            // must hold width * height indices.
            deflater.write(0);
            deflater.write(pixels, y * width, width);
        }
        deflater.close();
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // The PNG CRC covers the chunk type and data but not the length.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * A packed image (bundle type -10) made from a PNG: flags, width, height,
     * IHDR CRC, palette, PLTE CRC, IDAT length, data and CRC.
     */
    static byte[] pack(byte[] png, int flags) throws IOException {
        // Skips the 8-byte signature, then walks the chunks until IEND.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(flags);
        for (String type = ""; !type.equals("IEND");) {
            byte[] data = new byte[in.readInt()];
            type = new String(new byte[] { in.readByte(), in.readByte(), in.readByte(), in.readByte() }, "US-ASCII");
            in.readFully(data);
            int crc = in.readInt();
            if (type.equals("IHDR")) {
                // IHDR puts the width at file bytes 16-19 and the height at 20-23 (after 8
                // signature, 4 length and 4 type bytes), so these read each value's low 16 bits.
                out.writeChar(png[18] << 8 | png[19] & 255);
                out.writeChar(png[22] << 8 | png[23] & 255);
            } else if (type.equals("PLTE")) {
                out.writeChar(data.length);
                out.write(data);
            } else if (type.equals("IDAT")) {
                out.writeInt(data.length);
                out.write(data);
            } else {
                // Other chunks, tRNS among them, are dropped along with their CRC; after IEND, the
                // loop condition ends the walk.
                continue;
            }
            out.writeInt(crc);
        }
        return bytes.toByteArray();
    }

    /**
     * A bundle stream: flags (bit 1 for 4-byte sizes), count, sizes, type bytes,
     * unpacked size and the entries.
     */
    static DataInputStream bundle(boolean wide, byte[] types, byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(wide ? 1 : 0);
        out.writeChar(entries.length);
        int unpacked = 0;
        for (int i = 0; i < entries.length; i++) {
            if (wide) {
                out.writeInt(entries[i].length);
            } else {
                out.writeChar(entries[i].length);
            }
            // a packed image grows by its fixed runs, the tRNS chunk included when flag 4 is set
            unpacked += entries[i].length + (types[i] == -10 ? 46 + ((entries[i][0] & 4) != 0 ? 13 : 0) : 0);
        }
        out.write(types);
        out.writeInt(unpacked);
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * A sprite set of the image with id {@code image}: {@code fields[f][n]} is
     * field f of sprite n; fields whose bit is set in {@code shorts} take two
     * bytes, the others one. Without {@code withExtra}, fields 6 to 9 are left out.
     */
    static byte[] spriteSet(int image, int[][] fields, int shorts, boolean withExtra) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // With the extra fields, all ten setData fields are written and the type starts at 0;
        // without them, only six are written and the type starts at 4.
        int count = withExtra ? 10 : 6;
        int type = withExtra ? 0 : 4;
        for (int f = 0, flag = 5; f < count; f++, flag++) {
            boolean wide = (shorts >> f & 1) != 0;
            if (!wide) {
                // Field f's one-byte flag is bit 5 + f, so one-byte fields 0 to 5 set bits 5 to
                // 10.
                type |= 1 << flag;
            }
            for (int n = 0; n < fields[f].length; n++) {
                if (wide) {
                    // Two-byte values are written high byte first; ByteArrayOutputStream.write
                    // keeps only the low 8 bits of each int.
                    data.write(fields[f][n] >> 8);
                }
                data.write(fields[f][n]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(image);
        out.write(0);
        // The length counts the 4 bytes of type and count plus the field data.
        out.writeShort(data.size() + 4);
        out.writeChar(type);
        // The sprite count is the length of field 0's row, and the other rows are written as if
        // they had that same length.
        out.writeChar(fields[0].length);
        data.writeTo(out);
        return bytes.toByteArray();
    }
}
