/*
 * Holds one region cut from a shared image, together with its placement data, and draws it
 * mirrored or turned so that it lands relative to a drawing point. setData fills all the fields
 * from one ten-value buffer. paint draws with the same transform flags that anchorOffsetX and
 * anchorOffsetY use to move the region's corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite
 *
 * One region of an image, drawn at an offset from its drawing point. Sprite
 * sets and glyph sets are cut by TileCanvas.loadFontData, which fills the ten
 * fields through setData.
 */
public class Sprite {

    /** Image the region is cut from. */
    private final Image image;

    /** Offset of the region's top-left corner from the drawing point. */
    public short offsetX, offsetY;

    /** The region in the image. */
    public short x, y, width, height;

    /** Alternative offsets; in a glyph set altX holds the character code. */
    public short altX, altY;

    /** Horizontal advance and a free parameter (font metrics in a glyph set). */
    public short advance, param;

    /** Creates a sprite on one region of {@code image}. */
    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * Sets the ten fields in the order offsetX, offsetY, x, y, width, height,
     * altX, altY, advance, param.
     */
    public void setData(short[] buff) {
        // buff must hold at least ten values; only the first ten are read.
        offsetX = buff[0];
        offsetY = buff[1];
        x = buff[2];
        y = buff[3];
        width = buff[4];
        height = buff[5];
        altX = buff[6];
        altY = buff[7];
        advance = buff[8];
        param = buff[9];
    }

    /**
     * Returns where the region's left edge lands from the drawing point; flag 2
     * mirrors horizontally.
     */
    public int anchorOffsetX(int flags) {
        // When mirrored, the region moves to the other side of the point. For example, offsetX 0
        // and width 2 give -2, so a region drawn at x 15 covers x 13 and 14.
        return ((flags & 2) != 0 ? -offsetX - width : offsetX);
    }

    /**
     * Returns where the region's top edge lands from the drawing point; flag 1
     * mirrors vertically.
     */
    public int anchorOffsetY(int flags) {
        return ((flags & 1) != 0 ? -offsetY - height : offsetY);
    }

    /**
     * Draws the region at (x, y) with {@code flags} as the MIDP transform: 2
     * mirrors, 1 mirrors and turns by 180 degrees, 3 turns by 180 degrees.
     */
    public void paint(Graphics g, int x, int y, int flags) {
        // The anchor is always LEFT | TOP because the two offsets already give the region's
        // top-left corner.
        g.drawRegion(image, this.x, this.y, width, height, flags, x + anchorOffsetX(flags), y + anchorOffsetY(flags),
                Graphics.LEFT | Graphics.TOP);
    }
}
