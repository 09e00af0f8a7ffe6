/*
 * Checks BaseCanvas's image and fill helpers and SpriteData's part, box and shadow drawing by
 * drawing into a 40 by 40 mutable image and reading single pixels back. Source images come from
 * tiles(), where each pixel carries its own coordinates, so a pixel read back tells which source
 * pixel landed there.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DrawTest {
    Image screen;
    Graphics g;

    /**
     * Runs before each test because BaseCanvas keeps its screen size, viewport and render mode in
     * static fields that an earlier test may have changed; the viewport here is 20 square at (10,
     * 10).
     */
    @BeforeEach
    public void canvas() {
        Host.start();
        BaseCanvas.screenWidth = BaseCanvas.screenHeight = 40;
        BaseCanvas.clipX = BaseCanvas.clipY = 10;
        BaseCanvas.clipWidth = BaseCanvas.clipHeight = 20;
        screen = Image.createImage(40, 40);
        g = screen.getGraphics();
        BaseCanvas.currentGraphics = g;
        BaseCanvas.directRender = false;
    }

    /**
     * Masks off the alpha byte so results compare against plain 0xRRGGBB values.
     */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    int[] pixels() {
        int[] rgb = new int[1600];
        screen.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        return rgb;
    }

    // an image whose every pixel has its own colour: x * 16 + y in red, 0x80 in blue
    static Image tiles(int w, int h) {
        Image im = Image.createImage(w, h);
        Graphics ig = im.getGraphics();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                ig.setColor((x * 16 + y) << 16 | 0x80);
                ig.fillRect(x, y, 1, 1);
            }
        }
        return im;
    }

    /**
     * Draws the 3 by 2 region at (1, 1) of a 5 by 4 tile image with each of the eight transforms,
     * once with directRender off and once on, and requires the same screen from both. With
     * transform 0, (5, 6) shows source (1, 1), red 17, and (8, 6), three pixels right, lies past
     * the region; transform 5 makes it 2 wide, so (7, 6) stays black.
     */
    @Test
    public void bothPathsDrawEveryTransformAlike() {
        Image im = tiles(5, 4);
        for (int t = 0; t < 8; t++) {
            int[][] drawn = new int[2][];
            for (int path = 0; path < 2; path++) {
                BaseCanvas.directRender = path == 1;
                // Clearing between the two paths keeps the first path's pixels out of the second
                // path's read.
                clear(0);
                BaseCanvas.drawImageRegion(g, im, 1, 1, 3, 2, t, 5, 6);
                drawn[path] = pixels();
            }
            assertArrayEquals(drawn[0], drawn[1], "transform " + t);
            if (t == 0) {
                assertEquals((1 * 16 + 1) << 16 | 0x80, pixel(5, 6));
                assertEquals(0, pixel(8, 6), "only the region is drawn");
            } else if (t == 5) {
                // a quarter turn clockwise: the region's bottom left comes first
                assertEquals((1 * 16 + 2) << 16 | 0x80, pixel(5, 6));
                assertEquals(0, pixel(7, 6));
            }
        }
    }

    void clear(int color) {
        g.setClip(0, 0, 40, 40);
        g.setColor(color);
        g.fillRect(0, 0, 40, 40);
    }

    @Test
    public void framesImagesAndFills() {
        Image im = tiles(8, 4);
        // frame 5 of 2 by 2 frames in an 8 wide image is column 1 of row 1
        BaseCanvas.drawImageFrame(g, im, 20, 20, 5, 2, 2, 0);
        assertEquals((2 * 16 + 2) << 16 | 0x80, pixel(20, 20));
        g.setClip(0, 0, 40, 40);
        // Frame -1 draws nothing, so (0, 0) keeps the white a new mutable image starts with.
        BaseCanvas.drawImageFrame(g, im, 0, 0, -1, 2, 2, 0);
        assertEquals(0xffffff, pixel(0, 0));
        // With 2 as the last argument the image comes out mirrored: column 7 of row 0 lands at
        // (30, 30).
        BaseCanvas.drawImage(g, im, 30, 30, 2);
        assertEquals((7 * 16) << 16 | 0x80, pixel(30, 30));
        // The viewport spans (10, 10) to (29, 29), so (9, 9) and (30, 30) just outside it keep the
        // blue screen fill.
        BaseCanvas.fillScreen(0x0000ff);
        BaseCanvas.fillViewport(0x00ff00);
        assertEquals(0x0000ff, pixel(9, 9));
        assertEquals(0x00ff00, pixel(10, 10));
        assertEquals(0x00ff00, pixel(29, 29));
        assertEquals(0x0000ff, pixel(30, 30));
        // clipped to the viewport, a region across its edge is cut there; to the screen it is not
        BaseCanvas.drawImageClipped(true, im, 0, 0, 8, 4, 0, 26, 8);
        // The region is drawn at (26, 8); clipped, rows 8 and 9 are cut, so (26, 10) shows source
        // row 2, red 2, while unclipped (26, 8) shows source (0, 0), blue 0x80 alone.
        assertEquals(0x0000ff, pixel(26, 9));
        assertEquals(2 << 16 | 0x80, pixel(26, 10));
        BaseCanvas.drawImageClipped(false, im, 0, 0, 8, 4, 0, 26, 8);
        assertEquals(0x80, pixel(26, 8));
    }

    @Test
    public void spritePartsBoxesFramesAndShadow() {
        Image im = tiles(8, 8);
        // region 0 is 4 by 2 at (2, 1); frame 0 draws it at (-4, -2) from the sprite
        SpriteData set = new SpriteData(new short[] {2, 1, 4, 2}, new short[] {-3, -2, 5, 1, -6, -10, 6, 0},
                new short[][] {{0, 0, -4, -2}}, new byte[][] {{0, 0}, {}}, null);
        set.setImage(im);
        // Offset (-4, -2) from (20, 20) puts the region's top left, source (2, 1), at (16, 18).
        set.drawParts(20, 20, 0, false, true);
        assertEquals((2 * 16 + 1) << 16 | 0x80, pixel(16, 18));
        clear(0);
        // flipped, the offset is mirrored and orientation 0 becomes 2
        set.drawParts(20, 20, 0, true, false);
        // Mirrored, the 4 wide region spans x 20 to 23 and its right column, source x 5, comes
        // first.
        assertEquals((5 * 16 + 1) << 16 | 0x80, pixel(20, 18));
        assertEquals(0, pixel(16, 18));
        int[] box = new int[4];
        // Mirroring negates and swaps the sides of box (-3, -2, 5, 1): left -3 and right 5 become
        // -5 and 3.
        set.readBox(box, false, 0, true);
        assertArrayEquals(new int[] {-5, -2, 3, 1}, box);
        set.readBox(box, true, 0, false);
        assertArrayEquals(new int[] {-6, -10, 6, 0}, box);
        // Index 3 has no box, so all four values come back zero.
        set.readBox(box, false, 3, false);
        assertArrayEquals(new int[4], box);
        // Row 0 has two steps, so step 5 wraps to step 1, value 0; an empty row and a row past the
        // end both give -1.
        assertEquals(0, set.getValue(0, 5), "steps wrap");
        assertEquals(-1, set.getValue(1, 0));
        assertEquals(-1, set.getValue(2, 0));
        // the shadow spans the first box; a height above the ground darkens it less
        clear(0xffffff);
        set.drawArc(20, 12, 0, 0, false, 0x212121);
        assertEquals(0x212121, pixel(21, 11));
        set.drawArc(20, 24, -4096, 0, false, 0x212121);
        assertEquals(0x434321, pixel(21, 25));
        clear(0xffffff);
        // Part -1 draws nothing, so the white clear stays.
        set.drawPart(20, 20, 0, -1, false, true);
        assertEquals(0xffffff, pixel(16, 18));
    }
}
