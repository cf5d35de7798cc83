import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * TileCanvas
 *
 * Base GameCanvas for a 240x320 game: resource bundles, string tables, bitmap
 * fonts, tile maps, sprite batches, keyframe animations, key state tracking and
 * a paced game loop running on its own thread.
 *
 * <pre>
 * Resource IDs:
 *   id >> 10   : bundle file to load (0 = current bundle, >0 = resource file, <0 = unload)
 *   id & 1023  : resource index within the bundle
 * </pre>
 */
public abstract class TileCanvas extends GameCanvas implements Runnable {

    /** Time of the previous frame in milliseconds. */
    private long lastFrameTime;

    /** The MIDlet instance that owns this canvas. */
    public MIDlet midlet;

    /** Optional task run once per frame after update(). */
    public Runnable appTask;

    // ── RECORD STORE PERSISTENCE ──────────────────────────────────────────
    private static final int STORE_SETTINGS = -9;
    // ── SOUND/VIBRATION — call persistSettings(true) to save ──
    public boolean soundOn;
    private boolean vibrationOn;

    private boolean settingsLoaded;

    // ── CONSTRUCTOR ───────────────────────────────────────────────────────
    public TileCanvas(MIDlet owner) {
        super(false); // key events are still delivered to keyPressed/keyReleased
        setFullScreenMode(true);
        midlet = owner;
        setLogicalSize(240, 320);
    }

    /**
     * Returns all bytes in the record store with the given numeric name.
     * Safe to call when the store does not exist — returns null.
     */
    public static byte[] loadStore(int name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(String.valueOf(name), false);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int n = store.getNumRecords();
            for (int idx = 1; idx <= n; idx++) {
                bout.write(store.getRecord(idx));
            }
            store.closeRecordStore();
            store = null;
            return bout.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Deletes the existing record store for {@code name} and writes
     * {@code data} split into ≤786432-byte records. If {@code data} is null the
     * store is only deleted. Returns true on success.
     */
    public static boolean saveStore(int name, byte[] data) {
        String n = String.valueOf(name);
        try {
            RecordStore.deleteRecordStore(n);
        } catch (Throwable t) {
        }
        if (data == null)
            return true;
        RecordStore store = null;
        try {
            final int MAX = 768 << 10;
            store = RecordStore.openRecordStore(n, true);
            for (int off = 0, cnt = (data.length + MAX - 1) / MAX; cnt > 0; cnt--) {
                int len = data.length - off;
                if (len > MAX)
                    len = MAX;
                store.addRecord(data, off, len);
                off += len;
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable t) {
                }
            }
        }
    }

    // ── SOUND/VIBRATION PERSISTENCE ──────────────────────────────────────
    /**
     * Saves the sound/vibration settings when {@code save} is true; otherwise
     * loads them once, writing defaults if the store is missing or invalid.
     */
    public final synchronized void persistSettings(boolean save) {
        if (save || !settingsLoaded) {
            if (save) {
                byte[] data = new byte[3];
                data[0] = soundOn ? (byte) 1 : 0;
                data[1] = vibrationOn ? (byte) 1 : 0;
                saveStore(STORE_SETTINGS, data);
            } else {
                settingsLoaded = true;
                byte[] data = loadStore(STORE_SETTINGS);
                if (data == null || data.length != 3) {
                    data = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
                    saveStore(STORE_SETTINGS, data);
                }
                soundOn = data[0] != 0;
                vibrationOn = data[1] != 0;
            }
        }
    }

    /** Renders one frame using the given Graphics context. */
    public abstract void render(Graphics g);

    /** Advances game logic one tick. Called by the internal thread. */
    public abstract void update();

    /**
     * Loads a sprite set (resource {@code id}) from chunk data.
     */
    public final Sprite[] loadFont(int id) {
        return loadFontData(id, null);
    }

    public final Sprite[] loadFontData(int id, byte[] palette) {
        try {
            DataInputStream in = openStream(id);
            char imageId = in.readChar();
            in.readByte();
            byte[] data = new byte[in.readShort() - 4];

            char type = in.readChar();
            char num = in.readChar();
            in.readFully(data);

            boolean valid[] = new boolean[16];
            for (int b = 0; b < 16; b++)
                valid[b] = (0 == ((type >> b) & 1));

            // size of each of the ten fields: 0 = absent, 1 = byte, 2 = short
            int sizes[] = new int[10];
            int s = 0;
            int flag = 5;
            for (int i = 0; i < 3; i++)
                for (int b = 0; b < (i == 0 ? 2 : 4); b++)
                    sizes[s++] = (valid[i] ? (valid[flag++] ? 2 : 1) : 0);

            Image img = loadImageData(imageId, palette);
            short[] buff = new short[10];
            Sprite[] result = new Sprite[num];
            for (int n = 0; n < num; n++) {
                result[n] = new Sprite(img);
                // fields are stored column by column, one value per sprite
                int pos = 0;
                for (int i = 0; i < buff.length; i++) {
                    int value = 0;
                    int shift = sizes[i] - 1;
                    if (shift >= 0) {
                        int at = pos + (n << shift);
                        if (shift == 0) {
                            value = data[at];
                            if ((i > 1) && (i != 6) && (i != 7))
                                value &= 255;
                        } else {
                            value = ((data[at] & 255) << 8) | (data[at + 1] & 255);
                        }
                        pos = at + ((num - n) << shift);
                    }
                    buff[i] = (short) value;
                }
                result[n].setData(buff);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    // ── RESOURCE LOADERS ─────────────────────────────────────────────────────────
    // Resources are packed into one file per chunk:
    // [byte flags][char count][count sizes, 2 or 4 bytes each][count type bytes]
    // [int unpacked size][packed data]
    // Each loader extracts the chunk index as id >> 10 and the resource index as
    // id & 1023.
    private byte[] srcBuff;
    private int currentChunk = -1;

    /**
     * Fixed byte runs of a PNG file rebuilt from a packed image (type -10): each
     * run is a count char followed by its bytes, each stored plus one. In order:
     * signature and IHDR header, IHDR after the size, PLTE, a tRNS chunk that
     * makes palette index 0 transparent, IDAT, and the IEND chunk.
     */
    private static final String PNG_RUNS = "\020\212QOH\016\013\033\013\001\001\001\016JIES"
            + "\005\011\004\001\001\001" + "\004QMUF" + "\015\001\001\001\002uSOT\001A\347\331g"
            + "\004JEBU" + "\014\001\001\001\001JFOE\257Ca\203";

    public final Image loadImage(int id) {
        return loadImageData(id, null);
    }

    public final Image loadImageData(int id, byte[] palette) {
        selectChunk(id);
        int resourceId = id & 1023;
        int offset = resourcePos(resourceId);
        swapPalette(srcBuff, offset, palette);
        Image result = Image.createImage(srcBuff, offset, len[resourceId]);
        swapPalette(srcBuff, offset, palette);
        return result;
    }

    /**
     * Swaps {@code palette} with the PNG palette 41 bytes into the resource at
     * {@code offset} and rewrites the PLTE chunk's CRC; a second call restores
     * both arrays.
     */
    private static void swapPalette(byte[] data, int offset, byte[] palette) {
        if (palette != null) {
            for (int s = palette.length - 1; s >= 0; s--) {
                byte b = data[(offset + 0x29) + s];
                data[(offset + 0x29) + s] = palette[s];
                palette[s] = b;
            }
            // CRC-32 over the chunk type and the palette
            int end = offset + 0x29 + (((data[offset + 0x21] & 255) << 24) | ((data[offset + 0x22] & 255) << 16)
                    | ((data[offset + 0x23] & 255) << 8) | (data[offset + 0x24] & 255));
            int crc = -1;
            for (int i = offset + 0x25; i < end; i++) {
                crc ^= data[i] & 255;
                for (int k = 0; k < 8; k++) {
                    crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
                }
            }
            for (int k = 24; k >= 0; k -= 8) {
                data[end++] = (byte) (~crc >> k);
            }
        }
    }

    public final byte[] readBytes(int id) {
        selectChunk(id);
        int resourceId = id & 1023;
        byte[] ret = new byte[len[resourceId]];
        System.arraycopy(srcBuff, resourcePos(resourceId), ret, 0, ret.length);
        return ret;
    }

    public final DataInputStream openStream(int id) {
        selectChunk(id);
        int resourceId = id & 1023;
        return new DataInputStream(new ByteArrayInputStream(srcBuff, resourcePos(resourceId), len[resourceId]));
    }

    private int resourcePos(int resourceId) {
        int result = 0;
        while (--resourceId >= 0)
            result += len[resourceId];
        return result;
    }

    private void selectChunk(int id) {
        int chunkId = id >> 10;
        if ((chunkId != 0) && (chunkId != currentChunk)) {
            if (chunkId > 0) {
                try {
                    DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/" + chunkId));
                    selectBundle(in);
                    in.close();
                } catch (Throwable t) {
                }
            } else {
                selectBundle(null);
            }
            currentChunk = chunkId;
        }
    }

    /** Size of each resource in the current bundle. */
    private int len[];
    /** Type byte of each resource in the current bundle. */
    public byte srcImgs[];

    public final boolean selectBundle(DataInputStream stream) {
        try {
            len = null;
            srcImgs = null;
            srcBuff = null;
            if (stream == null) {
                currentChunk = -1;
                return false;
            }
            currentChunk = 0;

            // sizes are stored in 2 or 4 bytes each
            int width = (1 + (stream.read() & 1)) << 1;
            char count = stream.readChar();
            byte[] temp = new byte[width * count];
            stream.readFully(temp);

            len = new int[count];
            int total = 0;
            int b = 0;
            for (int i = 0; i < count; i++) {
                for (int k = width - 1; k >= 0; k--) {
                    len[i] |= ((255 & temp[b++]) << (k << 3));
                }
                total += len[i];
            }

            // type[id]
            srcImgs = new byte[count];
            stream.readFully(srcImgs);

            // the packed data is read into the end of the buffer and unpacked
            // towards the front
            srcBuff = new byte[stream.readInt()];
            int s = srcBuff.length - total;
            stream.readFully(srcBuff, s, total);
            int r = 0;
            int size;
            for (int i = 0; (i < count) && (s != r); s += size, i++) {
                size = len[i];
                if (srcImgs[i] == -10) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(srcBuff, s, size));
                    int start = r;
                    int flags = dis.read();
                    int index = 0;
                    int val = 0;
                    // each 3-bit group of the constant selects one rebuild step
                    for (int shift = 54; shift >= 0; shift -= 3) {
                        switch ((int) (95316300146269725L >> shift) & 7) {
                            case 0:
                            case 1:
                                val = dis.readInt();
                                break;
                            case 2:
                                val = dis.readChar();
                                // fall through: write val as four bytes
                            case 3:
                                for (int k = 24; k >= 0; k -= 8) {
                                    srcBuff[r++] = (byte) (val >> k);
                                }
                                break;
                            case 4:
                                if ((flags & 4) == 0) {
                                    index += 14;
                                    break;
                                }
                                // fall through
                            case 5:
                                for (int n = PNG_RUNS.charAt(index++); n > 0; n--) {
                                    srcBuff[r++] = (byte) (PNG_RUNS.charAt(index++) - 1);
                                }
                                break;
                            default:
                                dis.read(srcBuff, r, val);
                                r += val;
                                break;
                        }
                    }
                    int available = dis.available();
                    if (available > 0) {
                        r += dis.read(srcBuff, r, available);
                    }
                    len[i] = r - start;
                    srcImgs[i] = -3;
                } else {
                    System.arraycopy(srcBuff, s, srcBuff, r, size);
                    r += size;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Decodes UTF-8 encoded text of one to three bytes per character.
     */
    private static String decodeUtf8(byte[] buf, int off, int len) {
        char[] out = new char[len];
        int p = 0;
        int q = 0;

        // Read out the leading ASCII chars
        for (int c; p < len && (c = buf[off + p] & 0xFF) <= 0x7F; /* no ini */) {
            p++;
            out[q++] = (char) c;
        }

        // Read the rest
        while (p < len) {
            int c = buf[off + p] & 0xFF;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    /* 0xxxxxxx */
                    ++p;
                    out[q++] = (char) c;
                    break;
                }
                case 12:
                case 13: {
                    /* 110x xxxx 10xx xxxx */
                    p += 2;
                    byte c2 = buf[off + p - 1];
                    out[q++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                    break;
                }
                case 14: {
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    p += 3;
                    byte c2 = buf[off + p - 2];
                    byte c3 = buf[off + p - 1];
                    out[q++] = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                    break;
                }
                case 8:
                case 9:
                case 10:
                case 11:
                default: {
                    /* 10xx xxxx, 1111 xxxx */
                    break;
                }
            }
        }

        return new String(out, 0, q);
    }

    private char[] charBuff;

    public final String getString(int index) {
        int b = txtIdx[index];
        try {
            return decodeUtf8(txtData, b, txtIdx[index + 1] - b);
        } catch (Throwable t) {
        }
        return null;
    }

    private short txtIdx[];
    private byte txtData[];

    public final void loadStrings(int id) {
        if (id == -1) {
            txtData = null;
            txtIdx = null;
            return;
        }

        try {
            int size;
            DataInputStream in = openStream(id);
            txtIdx = new short[in.readShort() + 1];
            txtData = new byte[len[id & 1023] - (txtIdx.length << 1)];
            short b = 0;
            for (int i = 0; i < txtIdx.length - 1; i++) {
                txtIdx[i] = b;
                if ((size = in.readShort()) > 0) {
                    in.readFully(txtData, b, size);
                }
                b += size;
            }
            txtIdx[txtIdx.length - 1] = b;
            return;
        } catch (Throwable t) {
        }
        return;
    }

    /**
     * Sets the glyph set used for text drawing (null to use the system font).
     * On first use the character codes are stored as deltas in the offset fields
     * of each glyph; they are summed into altX and the real offsets moved back.
     */
    public final void setGlyphs(Sprite[] glyphs) {
        if ((this.glyphs = glyphs) != null) {
            if (glyphs[3].param == 255) {
                glyphs[3].param = 0;
                short x = 0;
                for (int i = 0; i < glyphs.length; i++) {
                    Sprite sprite = glyphs[i];
                    x += ((sprite.offsetX << 8) + (sprite.offsetY & 255));
                    sprite.offsetX = sprite.altX;
                    sprite.offsetY = sprite.altY;
                    sprite.altX = x;
                }
            }
        }
    }

    private Sprite[] glyphs;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Graphics g;

    private void ensureCharBuffer(int minimumCapacity) {

        if ((charBuff == null) || (charBuff.length < minimumCapacity)) {
            charBuff = new char[minimumCapacity];
        }
    }

    public final int stringWidth(String text) {
        return measureString(text, 0, text.length());
    }

    public final int measureString(String string, int firstChar, int numChars) {
        ensureCharBuffer(numChars);

        for (int i = 0; i < numChars; i++) {
            charBuff[i] = string.charAt(firstChar + i);
        }

        return measureChars(charBuff, 0, numChars);
    }

    public final int charWidth(char ch) {
        ensureCharBuffer(1);
        charBuff[0] = ch;
        return measureChars(charBuff, 0, 1);
    }

    /**
     * Measures the width of a run of characters. With a glyph set the advances of
     * the glyphs are summed; characters without a glyph use the default width
     * stored in glyph 2.
     */
    public final int measureChars(char[] chars, int firstChar, int numChars) {
        if (glyphs != null) {
            int width = 0;
            for (int i = firstChar, t = firstChar + numChars; i < t; i++) {
                Sprite glyph = findGlyph(chars[i]);
                width += (glyph != null ? glyph.advance : glyphs[2].param);
            }
            return width;
        } else {
            return (numChars == 0 ? 0 : font.charsWidth(chars, firstChar, numChars));
        }
    }

    /** Binary search of the glyph set, which is sorted by character code. */
    private Sprite findGlyph(char c) {
        int lowerBound = 0;
        int upperBound = glyphs.length - 1;
        while (lowerBound <= upperBound) {
            int iGuess = (lowerBound + upperBound) >> 1;
            short b = glyphs[iGuess].altX;

            if (b < c) {
                lowerBound = iGuess + 1;
            } else {
                if (b <= c) {
                    return glyphs[iGuess];
                }
                upperBound = iGuess - 1;
            }
        }
        return null;
    }

    public final int getFontHeight() {
        return (glyphs != null ? glyphs[0].param : font.getHeight());
    }

    public final void drawString(Graphics g, String string, int x, int y, int anchor) {
        drawSubstring(g, string, 0, string.length(), x, y, anchor);
    }

    /**
     * Draws text with the glyph set, or with the system font when no glyph set
     * is loaded.
     */
    public final void drawSubstring(Graphics g, String string, int firstChar, int numChars, int x, int y,
            int anchor) {
        ensureCharBuffer(numChars);

        for (int i = 0; i < numChars; i++) {
            charBuff[i] = string.charAt(firstChar + i);
        }

        drawChars(g, charBuff, 0, numChars, x, y, anchor);
    }

    public final void drawChars(Graphics g, char chars[], int firstChar, int numChars, int x, int y, int anchor) {

        if (glyphs != null) {

            if (anchor != 0) {

                if ((anchor & Graphics.BASELINE) != 0) {
                    y -= glyphs[1].param;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= glyphs[0].param;
                }

                if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                    x -= measureChars(chars, firstChar, numChars) >> (anchor & 1); // Subtract half for HCENTER,
                                                                                   // whole thing for RIGHT
                }
            }

            for (int i = firstChar, t = i + numChars; i < t; i++) {
                Sprite glyph = findGlyph(chars[i]);
                if (glyph != null) {
                    glyph.paint(g, x, y, 0);
                    x += glyph.advance;
                } else {
                    x += glyphs[2].param;
                }
            }
        } else if (numChars != 0) {
            g.setFont(font);
            g.drawChars(chars, firstChar, numChars, x, y, anchor);
        }
    }

    private int sprCnt;
    private Sprite[] sprs;
    private short[] sprXs, sprYs;
    private byte[] sprAnc;
    private int[] sprOrd;
    private int maxSize;
    private boolean sortDirty, sortByY;
    private int[] visSpr;

    private int viewW, viewH;
    private int scrollX, scrollY;

    private Image imgTSet;
    private int[] tsetSrcX, tsetSrcY;
    private short[] map;
    /** Targets of negative map cells: cell value v resolves to tileAliases[~v]. */
    private int[] tileAliases;
    public int TW, TH, C, R;
    /** Movement of the last advanced animation. */
    public int dX, dY;

    public short[] animState, animOrd, frameStart, frameAnimStart, frameOffsets, partOffsets, durations;
    public int animCount, frameCount, partSetCount, frameDataLen, partDataLen, durationCount;
    public byte[] frameData, partData;

    /** Key code of each key-state bit; the index is the bit position. */
    private static final int[] kMap = new int[32];

    static {
        kMap[UP] = -1;
        kMap[LEFT] = -3;
        kMap[3] = KEY_POUND;
        kMap[4] = -8;
        kMap[RIGHT] = -4;
        kMap[DOWN] = -2;
        kMap[FIRE] = -5;
        kMap[10] = KEY_STAR;
        kMap[13] = -36;
        kMap[14] = -37;
        kMap[15] = -11;
        for (int i = 0; i < 10; i++) {
            kMap[16 + i] = KEY_NUM0 + i;
        }
        kMap[27] = -6;
        kMap[29] = -7;
    }

    /** Keys held down and keys newly pressed in the current frame. */
    public volatile int keysHeld, keysPressed;
    private volatile int keysReleased, pendingPressed, pendingHeld, pendingReleased;

    /** Pad state seen by the previous poll. */
    private int previousPad;

    /** Milliseconds since the previous frame, target frame time and cap. */
    public int frameDelta = 10, timeIterations = 10, maxIterTime = 100;
    private boolean firstFrame;

    private int clientW, clientH, offX, offY;

    /** True while the current frame must redraw the letterbox borders. */
    public boolean fullRedraw;
    private boolean redrawRequested, running, isActive, exitRequested;

    /*****************
     * ; SPRITE BATCH
     * ****************
     */

    /**
     * Starts a batch of up to {@code capacity} sprites drawn together with the map.
     */
    public final void beginSprs(int capacity) {
        sprCnt = 0;
        sprs = null;
        sprXs = sprYs = null;
        sprAnc = null;
        sprOrd = null;
        maxSize = 0;
        sortDirty = true;
        // sort along the longer side of the map
        sortByY = ((R * TH) > (C * TW));
        visSpr = null;

        if (capacity > 0) {
            sprs = new Sprite[capacity];
            sprXs = new short[capacity];
            sprYs = new short[capacity];
            sprAnc = new byte[capacity];
            sprOrd = new int[capacity];

            visSpr = new int[capacity];
        }
    }

    /**
     * Adds one sprite to the current batch.
     */
    public final void addSpr(Sprite spr, int x, int y, int anchor) {
        sprs[sprCnt] = spr;
        sprXs[sprCnt] = (short) x;
        sprYs[sprCnt] = (short) y;
        sprAnc[sprCnt] = (byte) anchor;
        // sort key in the high 16 bits, sprite index in the low 16 bits
        sprOrd[sprCnt] = (sortByY ? spriteStartY(sprCnt) : spriteStartX(sprCnt)) << 16 | sprCnt;
        maxSize = Math.max(maxSize, sortByY ? sprs[sprCnt].height : sprs[sprCnt].width);
        sprCnt++;
    }

    private int spriteStartX(int i) {
        return (sprXs[i] + sprs[i].anchorOffsetX(sprAnc[i]));
    }

    private int spriteStartY(int i) {
        return (sprYs[i] + sprs[i].anchorOffsetY(sprAnc[i]));
    }

    /**
     * Binary search over {@code values[0..last]}; returns the index of
     * {@code key}, or the index where it would be inserted.
     */
    private static int lowerBound(int[] values, int last, int key) {
        int lowerBound = 0;
        int upperBound = last;
        while (lowerBound <= upperBound) {
            int iGuess = ((lowerBound + upperBound) >> 1);
            int value = values[iGuess];

            if (value < key) {
                lowerBound = iGuess + 1;
            } else if (value <= key) {
                return iGuess;
            } else {
                upperBound = iGuess - 1;
            }
        }
        return upperBound + 1;
    }

    private static boolean rectsOverlap(int x, int y, int w, int h, int rx, int ry, int rw, int rh) {
        return ((x < rx + rw) && (rx < x + w) && (y < ry + rh) && (ry < y + h));
    }

    private void drawSprites(int srcX, int srcY, int dstX, int dstY, int w, int h) {
        if (sortDirty) {
            combSort(sprOrd, sprCnt);
            sortDirty = false;
        }

        // collect the sprites that overlap the source rectangle
        int end = sortByY ? srcY + h : srcX + w;
        int visibleCount = 0;
        for (int k = lowerBound(sprOrd, sprCnt - 1, ((sortByY ? srcY : srcX) - maxSize) << 16); (k < sprCnt)
                && ((sprOrd[k] >> 16) < end); ++k) {
            int idx = sprOrd[k] & 0xFFFF;
            if (rectsOverlap(spriteStartX(idx), spriteStartY(idx), sprs[idx].width, sprs[idx].height,
                    srcX, srcY, w, h)) {
                visSpr[visibleCount++] = idx;
            }
        }
        int shiftX = srcX - dstX;
        int shiftY = srcY - dstY;
        // draw in the order the sprites were added
        combSort(visSpr, visibleCount);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(dstX, dstY, w, h);
        for (int f = 0; f < visibleCount; ++f) {
            int idx = visSpr[f];
            sprs[idx].paint(g, sprXs[idx] - shiftX, sprYs[idx] - shiftY, sprAnc[idx]);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Comb sort of the first {@code n} values, ascending. */
    private static void combSort(int[] a, int n) {
        int gap = n;
        int last = n - 1;
        boolean swapped;
        do {
            if (gap != 1) {
                gap = gap * 197 >> 8;
            }
            swapped = false;
            for (int lo = last - gap, hi = last; lo >= 0; lo--, hi--) {
                if (a[lo] > a[hi]) {
                    int temp = a[lo];
                    a[lo] = a[hi];
                    a[hi] = temp;
                    swapped = true;
                }
            }
        } while (swapped || (gap > 1));
    }

    /*******************
     * ; TILE MAP
     ********************/

    public final void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    private void renderRegion(int srcX, int srcY, int dstX, int dstY, int w, int h) {
        drawTiles(srcX, srcY, dstX, dstY, w, h);
        drawSprites(srcX, srcY, dstX, dstY, w, h);
    }

    /** Draws the map cells covering the source rectangle, last cell first. */
    private void drawTiles(int srcX, int srcY, int dstX, int dstY, int w, int h) {
        int lastCol = (srcX + w - 1) / TW;
        int cols = lastCol - srcX / TW;
        int lastRow = (srcY + h - 1) / TH;
        int idx = lastCol + lastRow * C;
        int rows = lastRow - srcY / TH;
        int clipLeft = srcX % TW;
        int clipTop = srcY % TH;
        int clipRight = -(clipLeft + w) % TW;
        if (clipRight < 0)
            clipRight += TW;
        int clipBottom = -(clipTop + h) % TH;
        if (clipBottom < 0)
            clipBottom += TH;
        int tx = dstX - clipLeft + TW * cols;
        int ty = dstY - clipTop + TH * rows;
        for (int row = rows; row >= 0; --row) {
            for (int col = cols; col >= 0; --col) {
                int tile = map[idx--];
                if (tile < 0) {
                    tile = tileAliases[~tile];
                }
                if (tile > 0) {
                    tile--;
                    int left = 0;
                    int top = 0;
                    int right = 0;
                    int bottom = 0;
                    if (col == 0) {
                        left = clipLeft;
                    }
                    if (col == cols) {
                        right = clipRight;
                    }
                    if (row == 0) {
                        top = clipTop;
                    }
                    if (row == rows) {
                        bottom = clipBottom;
                    }
                    g.drawRegion(imgTSet, tsetSrcX[tile] + left, tsetSrcY[tile] + top,
                            TW - left - right, TH - top - bottom, 0, tx + left,
                            ty + top, Graphics.LEFT | Graphics.TOP);
                }
                tx -= TW;
            }
            idx += 1 + cols - C;
            tx += TW * (cols + 1);
            ty -= TH;
        }
    }

    public final void initMap(int mapW, int mapH, Image imgTSet, int tileW, int tileH) {
        C = mapW;
        R = mapH;
        map = new short[R * C];
        tileAliases = new int[0];
        setTileSet(imgTSet, tileW, tileH);
    }

    /**
     * Sets the tile set image; tiles are numbered row by row. If the new set has
     * fewer tiles than the old one the map is cleared.
     */
    public final void setTileSet(Image imgTSet, int tileW, int tileH) {
        TW = tileW;
        TH = tileH;
        int oldCount = (tsetSrcX == null ? 0 : tsetSrcX.length);

        int count = (imgTSet.getWidth() / TW) * (imgTSet.getHeight() / TH);
        if (oldCount > count) {
            fillTiles(0, 0, C, R, 0);
            tileAliases = new int[0];
        }
        this.imgTSet = imgTSet;
        tsetSrcX = new int[count];
        tsetSrcY = new int[count];

        for (int y = 0, f = 0; y < imgTSet.getHeight(); y += TH) {
            for (int x = 0; x < imgTSet.getWidth(); x += TW) {
                tsetSrcX[f] = x;
                tsetSrcY[f] = y;
                f++;
            }
        }
    }

    public final void fillTiles(int x, int y, int w, int h, int tile) {
        int idx = (y * C) + x;
        for (int row = y; row < (y + h); ++row) {
            int t = idx;
            for (int col = x; col < (x + w); ++col) {
                map[t] = (short) tile;
                ++t;
            }
            idx += C;
        }
    }

    /**
     * Sets the size of the map view; a negative size releases the map.
     */
    public final void setViewport(int w, int h) {
        if (((w > -1) && (h > -1))) {
            viewW = w;
            viewH = h;
        } else {
            imgTSet = null;
            tsetSrcX = tsetSrcY = null;
            map = null;
            tileAliases = null;
        }
    }

    /**
     * Sets a cell value in the map.
     */
    public final void setTile(int x, int y, int tile) {
        int idx = (y * C) + x;
        map[idx] = (short) tile;
    }

    /**
     * Makes the cells holding the negative value {@code alias} draw
     * {@code tile}.
     */
    public final void setTileAlias(int alias, int tile) {
        int i = ~alias;
        if (i >= tileAliases.length) {
            int[] grown = new int[i + 1];
            System.arraycopy(tileAliases, 0, grown, 0, tileAliases.length);
            tileAliases = grown;
        }
        tileAliases[i] = tile;
    }

    /**
     * Renders the map and the sprite batch. The view is cropped to the map and to
     * the clip area of g, and shifted by the scroll position.
     */
    public final void paintMap(Graphics g) {
        int dstX = 0;
        int dstY = 0;
        int w = viewW;
        int h = viewH;
        int srcX = -scrollX;
        if (srcX < 0) {
            dstX = 0 - srcX;
            w += srcX;
            srcX = 0;
        }
        int over = srcX + w - C * TW;
        if (over > 0) {
            w -= over;
        }
        int srcY = -scrollY;
        if (srcY < 0) {
            dstY = 0 - srcY;
            h += srcY;
            srcY = 0;
        }
        over = srcY + h - R * TH;
        if (over > 0) {
            h -= over;
        }
        int clipX = g.getClipX();
        int cut = clipX - dstX;
        if (cut > 0) {
            srcX += cut;
            w -= cut;
            dstX = clipX;
        }
        over = dstX + w - (clipX + g.getClipWidth());
        if (over > 0) {
            w -= over;
        }
        int clipY = g.getClipY();
        cut = clipY - dstY;
        if (cut > 0) {
            srcY += cut;
            h -= cut;
            dstY = clipY;
        }
        over = dstY + h - (clipY + g.getClipHeight());
        if (over > 0) {
            h -= over;
        }
        if ((w > 0) && (h > 0)) {
            this.g = g;
            renderRegion(srcX, srcY, dstX, dstY, w, h);
            this.g = null;
        }
    }

    /**
     * Releases all loaded animation data.
     */
    public final void resetAnimations() {
        animState = null;
        animOrd = null;
        frameStart = null;
        frameAnimStart = null;
        animCount = 0;
        frameOffsets = null;
        frameCount = 0;
        frameData = null;
        frameDataLen = 0;
        partOffsets = null;
        partSetCount = 0;
        partData = null;
        partDataLen = 0;
        durations = null;
        durationCount = 0;
    }

    /**
     * Appends the animation resource {@code id} to the loaded animation data.
     * Each frame is stored as [loops][key count] followed by five bytes per key:
     * duration index, x, y, flags (bits 6-7 interpolate, bits 0-5 priority) and
     * part set. Each part set is [part count] followed by three bytes per part:
     * sprite index, x, y.
     */
    public final void loadAnimation(int id) {
        try {
            DataInputStream in = openStream(id);

            animOrd = ensureCapacityShort(animOrd, animCount + 1);
            frameStart = ensureCapacityShort(frameStart, animCount + 1);
            frameAnimStart = ensureCapacityShort(frameAnimStart, animCount + 1);
            animOrd[animCount] = (short) id;
            frameStart[animCount] = (short) frameCount;
            frameAnimStart[animCount] = (short) partSetCount;
            ++animCount;
            int animFrameCount = in.readChar() & 0x7fff;
            char partC = in.readChar();
            frameData = ensureCapacityByte(frameData, frameDataLen + in.readChar());
            partData = ensureCapacityByte(partData, partDataLen + in.readChar());
            frameOffsets = ensureCapacityShort(frameOffsets, frameCount + animFrameCount);
            partOffsets = ensureCapacityShort(partOffsets, partSetCount + partC);
            in.readChar();

            // eleven columns: 0-1 per frame, 2-6 per key, 7 per part set, 8-10 per part
            int keyCount = 0;
            int partEntryCount = 0;
            byte[][] d = new byte[11][];
            for (int i = 0; i < 11; ++i) {
                // column 8 holds plain values, the others deltas
                boolean delta = i != 8;
                int n = animFrameCount;
                if (i > 1) {
                    n = keyCount;
                }
                if (i > 6) {
                    n = partC;
                }
                if (i > 7) {
                    n = partEntryCount;
                }
                byte[] column = new byte[n];
                int prev = 0;
                for (int s = 0; s < n; ++s) {
                    short v = in.readByte();
                    if (v == -128 && delta) {
                        v = in.readShort();
                    }
                    int value = prev + v;
                    if (delta) {
                        prev = value;
                    }
                    if (i == 1) {
                        keyCount += value;
                    }
                    if (i == 7) {
                        partEntryCount += value;
                    }
                    if (i == 2) {
                        // store the index of the duration in the shared table
                        int p;
                        for (p = 0; p < durationCount && durations[p] != value; p++) {
                        }
                        if (p == durationCount) {
                            durations = ensureCapacityShort(durations, durationCount + 1);
                            durations[durationCount++] = (short) value;
                        }
                        value = p;
                    }
                    column[s] = (byte) value;
                }
                d[i] = column;
            }

            int key = 0;
            int entry = 0;
            for (int f = 0; f < animFrameCount; f++) {
                frameOffsets[frameCount++] = (short) frameDataLen;
                int keys = d[1][f] & 0xff;
                frameData[frameDataLen++] = d[0][f];
                frameData[frameDataLen++] = (byte) keys;
                while (keys-- > 0) {
                    for (int c = 0; c < 5; c++) {
                        frameData[frameDataLen++] = d[2 + c][key];
                    }
                    key++;
                }
            }
            for (int p = 0; p < partC; p++) {
                partOffsets[partSetCount++] = (short) partDataLen;
                int parts = d[7][p] & 0xff;
                partData[partDataLen++] = (byte) parts;
                while (parts-- > 0) {
                    for (int c = 0; c < 3; c++) {
                        partData[partDataLen++] = d[8 + c][entry];
                    }
                    entry++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts frame {@code frame} of animation {@code animId} in state slot
     * {@code slot}. Each slot holds eight values: time, key, loops left, x, y,
     * part set, frame offset and animation index.
     */
    public final void selectFrame(int slot, int animId, int frame) {
        short anim;
        for (anim = 0; anim < animCount && animId != animOrd[anim]; anim++) {
        }
        int frameIdx = frameStart[anim] + frame;
        int base = slot * 8;
        animState = ensureCapacityShort(animState, base + 8);
        short off = frameOffsets[frameIdx];
        animState[base + 0] = 0;
        animState[base + 1] = 0;
        animState[base + 2] = frameData[off + 0];
        animState[base + 3] = 0;
        animState[base + 4] = 0;
        animState[base + 5] = (short) (frameData[off + 2 + 4] & 0xFF);
        animState[base + 6] = off;
        animState[base + 7] = anim;
    }

    /**
     * Advances the animation in {@code slot} by {@code elapsed} milliseconds and
     * stores its movement in dX/dY. Returns false once the animation has ended.
     */
    public final boolean advanceAnimation(int slot, int elapsed) {
        int base = slot * 8;
        int loops = animState[base + 2];
        if (loops == 0) {
            dX = 0;
            dY = 0;
            return false;
        }
        int time = (animState[base + 0] & 0xffff) + elapsed;
        int key = animState[base + 1];
        int prevX = animState[base + 3];
        int prevY = animState[base + 4];
        short off = animState[base + 6];
        int max = frameData[off + 1] & 0xFF;
        int keys = off + 2;
        int bestKey = key;
        int bestPriority = 0;
        int duration;
        while (time > (duration = durations[frameData[keys + key * 5 + 0]] & 0xFFFF)) {
            time -= duration;
            if (++key == max) {
                if (loops > 0 && --loops == 0) {
                    key--;
                    time = duration;
                    break;
                }
                key = 0;
                // restart from the origin of the last key
                int last = keys + (max - 1) * 5 + 1;
                prevX -= frameData[last++];
                prevY -= frameData[last];
            }
            int priority = frameData[keys + key * 5 + 3] & 0x3f;
            if (priority >= bestPriority) {
                bestPriority = priority;
                bestKey = key;
            }
        }
        int partSet = frameData[keys + bestKey * 5 + 4] & 0xFF;
        int k = keys + key * 5;
        int x = frameData[k + 1];
        int y = frameData[k + 2];
        if ((frameData[k + 3] >> 6) > 0) {
            // interpolate from the previous key
            k -= 5;
            byte fromX = 0;
            byte fromY = 0;
            if (key != 0) {
                fromX = frameData[k + 1];
                fromY = frameData[k + 2];
            }
            int t = (time << 12) / duration;
            x = fromX + ((x - fromX) * t >> 12);
            y = fromY + ((y - fromY) * t >> 12);
        }
        animState[base + 0] = (short) time;
        animState[base + 1] = (short) key;
        animState[base + 2] = (short) loops;
        animState[base + 3] = (short) x;
        animState[base + 4] = (short) y;
        animState[base + 5] = (short) partSet;
        dX = x - prevX;
        dY = y - prevY;
        return (loops != 0);
    }

    /**
     * Computes the bounding box {x, y, w, h} of the current part set of
     * {@code slot} drawn at (x, y). Flag 2 mirrors horizontally, flag 1
     * vertically.
     */
    public final void computeBounds(Sprite[] sprites, int slot, int x, int y, int flags, int[] out) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int pos = partOffsets[frameAnimStart[animState[slot * 8 + 7]] + animState[slot * 8 + 5]];
        int numParts = partData[pos++] & 0xFF;
        for (; numParts > 0; --numParts) {
            int currIdx = partData[pos++] & 0xFF;
            byte currDX = partData[pos++];
            byte currDY = partData[pos++];
            Sprite part = sprites[currIdx];

            int dx = part.offsetX + currDX;
            if ((flags & 2) != 0) {
                dx = -dx - part.width;
            }
            int dy = part.offsetY + currDY;
            if ((flags & 1) != 0) {
                dy = -dy - part.height;
            }
            minX = Math.min(minX, dx);
            minY = Math.min(minY, dy);
            maxX = Math.max(maxX, dx + part.width);
            maxY = Math.max(maxY, dy + part.height);
        }
        out[0] = x + minX;
        out[1] = y + minY;
        out[2] = maxX - minX;
        out[3] = maxY - minY;
    }

    /**
     * Writes {sprite, x, y, flags} for each part of the current part set of
     * {@code slot} into {@code dst} and returns the number of parts.
     */
    public final int fillVertices(short[] dst, int slot, int fx) {
        int pos = partOffsets[frameAnimStart[animState[slot * 8 + 7]] + animState[slot * 8 + 5]];
        int parts = partData[pos++] & 0xff;
        int end = Math.min(parts << 2, dst.length);

        int signX = 1;
        if ((fx & 2) != 0) {
            signX = -1;
        }
        int signY = 1;
        if ((fx & 1) != 0) {
            signY = -1;
        }
        for (int i = 0; i < end;) {
            dst[i++] = (short) (partData[pos++] & 0xff);
            dst[i++] = (short) (signX * partData[pos++]);
            dst[i++] = (short) (signY * partData[pos++]);
            dst[i++] = (short) fx;
        }
        return parts;
    }

    /**
     * Draws the current part set of {@code slot} at (x, y) with transform
     * {@code fx}.
     */
    public final void drawFrame(Graphics g, Sprite[] sprites, int slot, int x, int y, int fx) {
        int pos = partOffsets[frameAnimStart[animState[slot * 8 + 7]] + animState[slot * 8 + 5]];
        for (int parts = partData[pos++] & 0xFF; parts > 0; --parts) {
            int idx = partData[pos++] & 0xFF;
            byte currDX = partData[pos++];
            byte currDY = partData[pos++];
            Sprite part = sprites[idx];
            part.offsetX += currDX;
            part.offsetY += currDY;
            part.paint(g, x, y, fx);
            part.offsetX -= currDX;
            part.offsetY -= currDY;
        }
    }

    private static short[] ensureCapacityShort(short[] a, int cap) {
        if (a == null) {
            return (new short[(cap << 1) + 16]);
        } else {
            if (a.length >= cap) {
                return a;
            } else {
                short anew[] = new short[(cap * 9 >> 3) + 8];
                System.arraycopy(a, 0, anew, 0, a.length);
                return anew;
            }
        }
    }

    private static byte[] ensureCapacityByte(byte[] a, int cap) {
        if (a == null) {
            return (new byte[(cap << 1) + 16]);
        } else {
            if (a.length >= cap) {
                return a;
            } else {
                byte anew[] = new byte[cap * 9 >> 3];
                System.arraycopy(a, 0, anew, 0, a.length);
                return anew;
            }
        }
    }

    /**
     * Clears the key state; keys still held are reported as released on the
     * next poll.
     */
    public final synchronized void resetKeys() {
        pendingPressed = 0;
        pendingHeld = 0;
        pendingReleased |= keysHeld;
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        previousPad = getKeyStates();
    }

    /**
     * Updates keysPressed, keysHeld and keysReleased from the key events since
     * the last poll. The directions and fire (0x166) are taken from
     * getKeyStates() instead.
     */
    public final synchronized void pollKeys() {
        keysPressed = pendingPressed;
        pendingPressed = 0;

        // keys that were released are no longer held
        pendingHeld &= ~pendingReleased;
        keysHeld = keysPressed | pendingHeld;

        keysReleased = pendingReleased;
        pendingReleased = 0;

        int pad = getKeyStates() & 0x166;
        int stillDown = previousPad & pad;
        keysPressed &= ~0x166;
        keysPressed |= pad - stillDown;
        keysHeld &= ~0x166;
        keysHeld |= pad;
        keysReleased &= ~0x166;
        keysReleased |= previousPad & ~pad;
        previousPad = pad;
    }

    private void setKeyState(int keyCode, boolean pressed) {
        if (keyCode == 0) {
            return;
        }
        for (int i = 1; i < kMap.length; i++) {
            if (kMap[i] == keyCode) {
                int bit = 1 << i;
                synchronized (this) {
                    if (pressed) {
                        pendingPressed |= bit;
                        pendingHeld |= bit;
                        pendingReleased &= ~bit;
                    } else {
                        pendingReleased |= bit;
                    }
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    public void keyRepeated(int keyCode) {
    }

    /** Draws the letterbox borders if needed, then the frame. */
    private void renderFrame(Graphics offgc) {
        if (offgc == null) {
            return;
        }
        fullRedraw = redrawRequested;
        redrawRequested = false;

        boolean letterboxed = (240 != clientW) || (320 != clientH);

        if (letterboxed) {
            if (fullRedraw) {
                int w = (240 - clientW + 1) >>> 1;
                offgc.setColor(0xFF000000);
                if (w > 0) {
                    offgc.fillRect(240 - w, 0, w, 320);
                    if (offX > 0) {
                        offgc.fillRect(0, 0, offX, 320);
                    }
                }
                int h = (320 - clientH + 1) >>> 1;
                if (h > 0) {
                    offgc.fillRect(offX, 320 - h, clientW, h);
                    if (offY > 0) {
                        offgc.fillRect(offX, 0, clientW, offY);
                    }
                }
            }
            offgc.translate(offX, offY);
        }

        setLogicalClip(offgc);
        render(offgc);
    }

    /**
     * Sets the logical screen size, at most 240x320. Smaller areas are centred on
     * the canvas with black borders.
     */
    public final void setLogicalSize(int nPixelsAcross, int nPixelsUp) {
        redrawRequested = true;
        if ((nPixelsAcross <= 0) || (nPixelsAcross > 240)) {
            nPixelsAcross = 240;
        }
        if ((nPixelsUp <= 0) || (nPixelsUp > 320)) {
            nPixelsUp = 320;
        }
        clientW = nPixelsAcross;
        clientH = nPixelsUp;
        offX = (240 - nPixelsAcross) / 2;
        offY = (320 - nPixelsUp) / 2;
    }

    public final void setLogicalClip(Graphics g) {
        g.setClip(0, 0, clientW, clientH);
    }

    /** Requests the borders to be redrawn with the next frame. */
    public final void requestRedraw() {
        redrawRequested = true;
    }

    /**
     * Lifecycle callback: 0 when the game thread starts, 1 when hidden, 2 when
     * shown. Calling it with 3 ends the game thread and the MIDlet.
     */
    public void onLifecycle(int event) {
        if (event == 3) {
            exitRequested = true;
            midlet.notifyDestroyed();
        }
    }

    public final void hideNotify() {
        if (isActive) {
            onLifecycle(1);
        }
        redrawRequested = true;
        firstFrame = true;
        resetKeys();
    }

    public final void showNotify() {
        if (isActive) {
            onLifecycle(2);
        }
        redrawRequested = true;
        firstFrame = true;
        resetKeys();
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    /** Game loop: paces frames to at least timeIterations ms each. */
    public final void run() {
        onLifecycle(0);
        isActive = true;
        while (!exitRequested) {
            if (isShown()) {
                long nextTime = System.currentTimeMillis();
                if (firstFrame) {
                    firstFrame = false;
                    frameDelta = timeIterations;
                } else {
                    int delta = (int) (nextTime - lastFrameTime);
                    if (delta > maxIterTime)
                        delta = maxIterTime;
                    frameDelta = delta;
                    if (frameDelta < timeIterations) {
                        int delay = timeIterations - frameDelta;
                        if (delay < 10)
                            delay = 10;

                        frameDelta = timeIterations;
                        nextTime += delay;
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                lastFrameTime = nextTime;

                update();
                if (appTask != null) {
                    appTask.run();
                }
                if (exitRequested) {
                    return;
                }
                if (isShown()) {
                    renderFrame(getGraphics());
                    flushGraphics();
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException consumed) {
                }
                firstFrame = true;
            }
            Thread.yield();
        }
    }

}
