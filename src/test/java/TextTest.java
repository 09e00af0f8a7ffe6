/*
 * Lays out text with WrappedText and checks it by the pixels it draws into black images. The first
 * test covers wrapping at a width and breaking at each caret. The second covers alignment, paging
 * and scrolling state. MESSAGE is the stage file's first string, and lit reduces a drawn band to
 * its leftmost and rightmost non-black columns for the width and alignment checks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

public class TextTest {
    /**
     * Read when the class is initialised, before any test calls Host.start.
     */
    static final String MESSAGE = BaseCanvas.readStringArray(World.STAGE_FILE, World.ENTRY_STRINGS)[0];

    // a black image: mutable images start white
    static Image black(int w, int h) {
        Image im = Image.createImage(w, h);
        im.getGraphics().fillRect(0, 0, w, h);
        return im;
    }

    // the leftmost and rightmost lit columns of the rows from y to y + h
    static int[] lit(Image im, int y, int h) {
        int[] rgb = new int[im.getWidth() * h];
        im.getRGB(rgb, 0, im.getWidth(), 0, y, im.getWidth(), h);
        // Starts beyond both ends, so an image with nothing lit returns {width, -1}.
        int[] edges = {im.getWidth(), -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                edges[0] = Math.min(edges[0], i % im.getWidth());
                edges[1] = Math.max(edges[1], i % im.getWidth());
            }
        }
        return edges;
    }

    @Test
    public void theMessageWrapsAtItsWidthAndBreaksAtCarets() {
        Host.start();
        BaseCanvas.screenWidth = 200;
        Font font = BaseCanvas.smallFont;
        WrappedText text = new WrappedText(2);
        text.setText(MESSAGE, 80, 1000, font);
        int lines = text.lineCount;
        assertTrue(lines > 4);
        Image im = black(200, 1000);
        Graphics g = im.getGraphics();
        text.drawText(g, 10, 0, 0, 0xffffff);
        int[] edges = lit(im, 0, lines * text.lineHeight);
        // Drawn at x 10 with width 80, so every lit column must fall between 10 and 89.
        assertTrue(edges[0] >= 10 && edges[1] < 90, "within the width");
        // the first line ends at the caret
        int[] first = lit(im, 0, text.lineHeight);
        assertTrue(first[1] - 10 <= font.stringWidth("You are down!"));
        text.setText(MESSAGE, 160, 1000, font);
        assertTrue(text.lineCount < lines);
        // "ab^^cd^" gives "ab", an empty line and "cd"; the final caret adds no line.
        text.setText("ab^^cd^", 160, 1000, font);
        assertEquals(3, text.lineCount, "an empty line between, none at the end");
        // At one pixel narrower than "abcd", the lines are "abc", "d" and "e".
        text.setText("abcd^e", font.stringWidth("abcd") - 1, 1000, font);
        assertEquals(3, text.lineCount, "the last character before a caret wraps too");
        // A width of 1 fits no character; the timeout fails the test instead of hanging if the
        // layout never advances.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> text.setText("ab^c", 1, 1000, font));
        assertEquals(3, text.lineCount, "a character a line where none fits");
    }

    @Test
    public void alignmentsScrollingAndPages() {
        Host.start();
        BaseCanvas.screenWidth = 200;
        Font font = BaseCanvas.smallFont;
        WrappedText text = new WrappedText(2);
        int height = font.getHeight() + 1;
        // Here a line is the font height plus 1, so a viewport of three lines plus 2 pixels holds
        // 3 lines and is trimmed to exactly three.
        text.setText("iii", 100, height * 3 + 2, font);
        assertEquals(3, text.linesPerPage);
        assertEquals(height * 3, text.viewportHeight);
        int width = font.stringWidth("iii");
        for (int align = 0; align < 3; align++) {
            Image im = black(200, 40);
            text.drawText(im.getGraphics(), 20, 0, align, 0xffffff);
            int[] edges = lit(im, 0, 40);
            // The box spans x 20 to 120. Left alignment starts at 20, centred at 70 minus half the
            // width, and right at 120 minus the width, each with 2 pixels of slack.
            int left = align == 0 ? 20 : align == 1 ? 70 - width / 2 : 120 - width;
            assertTrue(Math.abs(edges[0] - left) <= 2, "alignment " + align + " at " + edges[0]);
        }
        text.setText("1^2^3^4^5^6^7", 100, height * 3, font);
        assertEquals(7, text.lineCount);
        // Seven lines at three a page give pages starting at 0, 3 and 6, so the third nextPage
        // wraps back to 0.
        text.nextPage();
        assertEquals(3, text.firstLine);
        text.nextPage();
        text.nextPage();
        assertEquals(0, text.firstLine, "back to the first page");
        // Scrolling by less than a line only shifts scrollOffset; 4 more pixels pass a full line,
        // so firstLine becomes 1.
        text.scroll(height - 2);
        assertEquals(0, text.firstLine);
        assertEquals(2 - height, text.scrollOffset);
        text.scroll(4);
        assertEquals(1, text.firstLine);
        // Forty pixels back up stop at the top instead of going past it.
        for (int i = 0; i < 10; i++) {
            text.scroll(-4);
        }
        assertEquals(0, text.firstLine);
        assertEquals(0, text.scrollOffset, "held at the top");
        // At seven lines a page all the text fits, so scrolling has no effect.
        text.setViewportHeight(height * 7);
        assertEquals(7, text.linesPerPage);
        text.scroll(5);
        assertEquals(0, text.scrollOffset, "all of it shows");
    }
}
