/*
 * Implements an animated sprite and a tile map. Each frame sequence lists part numbers; each part
 * has two ints in a table built by packInts, and setIndex unpacks them into size, offset and
 * anchor. paint clips to the part's rectangle and draws the whole image shifted so that only that
 * part shows. Static helpers pack and unpack bit fields (position 0 is the most significant bit),
 * draw image regions, test overlap, and scroll and draw a tile map. Those map helpers share one
 * int array att: [0],[1] scroll offset, [2],[3] tile size, [4],[5] screen origin of the view,
 * [6],[7] view size and an optional [8] extra height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite with frame sequences, collision checks and tile map drawing.
 */
class Sprite
{
    private Image         image;

    protected boolean     visible = true;
    protected int         x;
    protected int         y;
    protected int         clipWidth;
    protected int         clipHeight;

    /**
     * Own copy of the active sequence of part numbers, unless setFlipped points it at one of the
     * frames arrays.
     */
    private byte[]        currentFrame;
    /**
     * Index 0 holds the normal sequence and index 1 the flipped one. A negative entry in the
     * active sequence reads its part from index 1.
     */
    private byte[][]      frames;
    private int[][]       table;
    /**
     * Position in currentFrame of the part shown now.
     */
    protected byte        index;
    private int           id;

    /**
     * Per-part values unpacked by setIndex: offset from x,y to the drawn rectangle and the
     * rectangle's top-left pixel in the image.
     */
    private int           offsetX, offsetY;
    private int           anchorX, anchorY;


    protected void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    protected void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private boolean flipped = false;

    //
    // ANIMATION DATA
    //

    protected Sprite(int id, Image img, byte[][] frames, int[][] table, int x, int y) {
        this(id, img, frames[0], table, x, y);
        this.frames = frames;
    }

    protected Sprite(int id, Image img, byte[] frame, int[][] table, int x, int y) {
        this.id = id;
        image = img;

        this.table = table;

        this.x = x;
        this.y = y;

        index = 0;
        setFrame(frame);
    }

    /**
     * Word 0 holds anchorX in the top 16 bits and anchorY in the low 16. Word 1 holds width,
     * height, offsetX and offsetY as bytes from the most significant end. Negative values are
     * stored as a sign bit plus magnitude.
     */
    protected static int[] packInts(int anchorX, int anchorY, int width, int height, int offsetX, int offsetY) {
        int[] out = new int[2];
        out[0] = Sprite.insertBits(0, 0, 16, anchorX);
        out[0] = Sprite.insertBits(out[0], 16, 16, anchorY);
        out[1] = Sprite.insertBits(0, 0, 8, width);
        out[1] = Sprite.insertBits(out[1], 8, 8, height);
        out[1] = Sprite.insertBits(out[1], 16, 8, offsetX);
        out[1] = Sprite.insertBits(out[1], 24, 8, offsetY);
        return out;
    }

    protected static int extractBits(int word, int pos, int bits, boolean flagSigned) {
        // Shifts the field down to the low end and masks it. Example: extractBits(0x12345678, 8,
        // 8, false) gives 0x34.
        int result = (((word >> (32 - (pos + bits))) & (-1 >>> (32 - bits))));
        // Signed reading treats the field's first bit as a sign: an 8-bit field 0x83 clears that
        // bit, giving 3, then negates to -3.
        if(flagSigned && (word & (1 << (32 - pos - 1))) != 0) {
            result = (result & ~(1 << (bits - 1))) * -1;
        }

        return result;
    }

    // pos = 0 .. 31, where 0 is MSB, 31 is LSB.
    protected static int insertBits(int word, int pos, int bits, int bitval) {
        int minus = 0;
        if(bitval < 0) {
            // A negative value sets the field's first bit and stores the magnitude in the field,
            // the format extractBits reads back.
            minus = 1 << (32 - (pos + 1));
            bitval *= -1;
        }

        // The bits before and after the field are taken from word, and the field comes from
        // bitval's low bits.
        return  (minus) |
                (((-1) << (32 - pos)) & word) |
                ((bitval & (-1 >>> (32 - bits))) << (32 - pos - bits)) |
                ((-1 >>> (pos + bits)) & word);
    }

    protected void setFrame(byte[][] frms) {
        frames = frms;
        // Chooses the sequence matching the current flip state.
        setFrame(frames[flipped ? 1 : 0]);
    }

    protected void setFrame(byte[] seq) {
        currentFrame = new byte[seq.length];
        System.arraycopy(seq, 0, currentFrame, 0, seq.length);
        // Resetting to index 0 also unpacks that part's size and position.
        setIndex((byte)0);
    }

    protected void previous() {
        setIndex((byte)(index - 1));
    }

    protected void next() {
        setIndex((byte)(index + 1));
    }

    protected void reset() {
        setFlipped(false);
        // Clears the flip, then advances one step from the current index in the normal sequence.
        next();
    }

    protected synchronized void setIndex(byte tIndex) {
        // Wraps negative indices, so previous() from 0 lands on the last entry.
        while(tIndex < 0) {
            tIndex += currentFrame.length;
        }

        if(tIndex >= currentFrame.length) {
            // next() from the last entry gives the length, and length % length maps it to 0.
            tIndex = (byte)(currentFrame.length % tIndex);
        }

        index = tIndex;
        byte part = currentFrame[index];

        // Determining if we have to flip this part.
        if(part < 0) {
            flipped = true;
            part = frames[1][-part];
        }

        clipWidth = extractBits(table[part][1], 0, 8, false);
        clipHeight = extractBits(table[part][1], 8, 8, false);

        offsetX = extractBits(table[part][1], 16, 8, true);
        offsetY = extractBits(table[part][1], 24, 8, true);

        anchorX = extractBits(table[part][0], 0, 16, true);
        anchorY = extractBits(table[part][0], 16, 16, true);
    }

    /**
     * Only swaps the sequence array; size and position change on the next setIndex.
     */
    protected void setFlipped(boolean flip) {
        flipped = flip;
        if(flipped) {
            currentFrame = frames[1];
        } else {
            currentFrame = frames[0];
        }
    }

    protected boolean isFlipped() {
        return flipped;
    }

    /**
     * Sets up a clipping region before drawing. See drawClipped().
     */
    protected void paint(Graphics g, int originX, int originY) {
        if(!visible) {
            return;
        }

        // The image is placed so pixel (anchorX, anchorY) lands at the clip's top-left, so only
        // the part's rectangle shows. The clip is left set for the caller.
        g.setClip(x + offsetX + originX, y + offsetY + originY, clipWidth, clipHeight);
        g.drawImage(image, x + offsetX - anchorX + originX, y + offsetY - anchorY + originY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a region of the image at the given destination.
     */
    protected static void drawClipped(Graphics g, Image image, boolean flip, int xMin, int yMin, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        // The image is shifted by the source corner, so (xMin, yMin) appears at (destX, destY)
        // inside the clip.
        g.drawImage(image, -xMin + destX, -yMin + destY, Graphics.LEFT | Graphics.TOP);
    }


    //
    // COLLISION
    //

    protected final boolean collidesWith(Sprite that) {
        // Uses the other sprite's rectangle as the area to test against this sprite.
        return intersects(that.x + that.offsetX, that.y + that.offsetY, that.clipWidth, that.clipHeight);
    }

    protected final boolean intersects(int tx, int ty, int tw, int th) {
        // The tested area is trimmed 5 px at top and bottom. The comparisons are strict, so
        // rectangles that only touch edges do not overlap.
        th -= 10;
        ty += 5;

        return x + offsetX + clipWidth > tx &&
               x + offsetX < tx + tw &&
               y + offsetY + clipHeight > ty &&
               y + offsetY < ty + th;
    }


    //
    // LEVEL PAINTING
    //

    /**
     * Moves the position by the given delta and keeps the map inside the visible area.
     * @param att param array.
     */
    protected static void clampPosition(int xDelta, int yDelta, byte[][] tbmap, int[] att) {
        int numCols = tbmap[0].length;
        int numRows = tbmap.length;
        int tHeight = 0;

        if(att.length > 8) {
            tHeight += att[8];
        }

        int dX = (att[0] + xDelta);
        int dY = (att[1] + yDelta);

        // Keeps the x offset in the range from the view width minus the map width up to 0.
        // Example: 20 columns of 16 px in a 176 px view allow -144..0.
        if(dX > 0) {
            att[0] = 0;
        } else if((dX + (numCols * att[2])) - att[6] < 0) {
            att[0] = (att[6] - (numCols * att[2]));
        } else {
            att[0] = dX;
        }

        if(dY > 0) {
            att[1] = 0;
        } else if((dY + tHeight + (numRows * att[3])) - att[7] < 0) {
            att[1] = (att[7] - (numRows * att[3])) - tHeight;
        } else {
            att[1] = dY;
        }
    }

	/**
     * Draws a set of tiles off of an image source by clipping them on the fly.
	 */
    protected static void drawTiles(Graphics g, Image img, byte[][] tbmap, int[] att) {
		final int numCols = tbmap[0].length;
		final int numRows = tbmap.length;
        // The first visible row and column come from the scroll offset; the end adds 2 to cover
        // partly shown tiles, capped at the map size.
        final int sY = -att[1] / att[3];
        final int sX = -att[0] / att[2];
		final int eY = 2 + sY + att[7] / att[3]	;
		final int eX = 2 + sX + att[6] / att[2];

		final int endRow = (eY > numRows) ? numRows : eY;
		final int endCol = (eX > numCols) ? numCols : eX;
        // Number of tiles in the image; tile values above it are skipped.
        final int maxTiles = img.getWidth() / att[2] * img.getHeight() / att[3];

		for(int row = sY; row < endRow; ++row) {
			for(int col = sX; col < endCol; ++col) {
				byte tile = tbmap[row][col];

				// Tile value 0 is empty.
				if(tile == 0 || tile > maxTiles) {
                    continue;
                }

				int drawX = att[4] + att[0] + (col * att[2]);
				int drawY = att[5] + att[1] + (row * att[3]);

                // Clips each tile to its overlap with the view, so edge tiles are cut at the view
                // border.
                int clipX = drawX < att[4] ? att[4] : drawX;
                int clipY = drawY < att[5] ? att[5] : drawY;

				int clp_width = (drawX + att[2]) > (att[4] + att[6]) ? (att[4] + att[6]) - clipX : drawX + att[2] - clipX;
                int clp_height = (drawY + att[3]) > (att[5] + att[7]) ? (att[5] + att[7]) - clipY : drawY + att[3] - clipY;

                int width = img.getWidth() / att[2];
                g.setClip(clipX, clipY, clp_width, clp_height);

                // Positive value n uses image tile n-1 and negative -n uses image tile n. Example:
                // with 4 tiles per row, value 5 gives image tile 4 at column 0, row 1, while -5
                // gives image tile 5 at column 1, row 1.
                byte t = tile < 0 ? (byte)(tile * -1) : (byte)(tile - 1);
                g.drawImage(img, drawX - ((t % width ) * att[2]), drawY - ((t / width) * att[3]), Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
