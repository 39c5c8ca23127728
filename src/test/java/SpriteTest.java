import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

    /** One frame, 10x20, drawn 5 px right of the sprite's x. */
    private static final int[][] FRAME = {Sprite.packInts(0, 0, 10, 20, 5, 0)};

    @Test
    public void negativeFieldsReadBackAsPacked() {
        int[] words = Sprite.packInts(0, -3, 10, 20, 0, -3);
        assertEquals(-3, Sprite.extractBits(words[0], 16, 16, true));
        assertEquals(-3, Sprite.extractBits(words[1], 24, 8, true));
    }

    @Test
    public void bothBoxesOfACollisionTakeTheirOffsets() {
        Sprite sprite = new Sprite(0, null, new byte[] {0}, FRAME, 0, 0);
        // boxes at 5-15 and 13-23 meet; 5-15 and 17-27 do not
        assertTrue(sprite.collidesWith(new Sprite(0, null, new byte[] {0}, FRAME, 8, 0)));
        assertFalse(sprite.collidesWith(new Sprite(0, null, new byte[] {0}, FRAME, 12, 0)));
    }

    @Test
    public void aTilePartlyLeftOfTheViewEndsAtItsOwnEdge() throws Exception {
        Phone.start();
        // sheet cells: white, then black
        Image sheet = Image.createImage(32, 16);
        sheet.getGraphics().fillRect(16, 0, 16, 16);
        Image view = Image.createImage(64, 16);
        Graphics g = view.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, 64, 16);
        // tile 1 then an empty tile, scrolled 4 px left: white up to x 12, then grey
        Sprite.drawTiles(g, sheet, new byte[][] {{1, 0}}, new int[] {-4, 0, 16, 16, 0, 0, 64, 16});
        int[] row = new int[9];
        view.getRGB(row, 0, 9, 5, 8, 9, 1);
        assertEquals(0xffffff, row[0] & 0xffffff);
        assertEquals(0x808080, row[8] & 0xffffff);
    }
}
