import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText {
    /**
     * Default character for forcing line breaks: '^'
     */
    private final static char lineBreakMarker = '^';

    /**
     * Source text for word wrapping. (Default is an empty string.)
     */
    public String text = "";

    /**
     * The vertical scroll offset in pixels.
     */
    public int scrollOffset;

    /**
     * The first displayed line for wrapped text.
     */
    public int firstLine;

    /**
     * Number of filled entries inside <B>segments</B> (used internally).
     */
    public int segmentIndex;

    /**
     * The total count of segments/lines.
     */
    public int lineCount;

    /**
     * Horizontal width of the viewport that the text will break at (in pixels).
     */
    public int maxWidth;

    /**
     * Vertical height of the viewport that the text display is limited to (in pixels).
     */
    public int viewportHeight;

    /**
     * Number of whole lines that fit in the viewport.
     */
    public int linesPerPage;

    /**
     * Height of one line in pixels (font height plus one pixel of spacing).
     */
    public int lineHeight;

    /**
     * The pre-wrapped segments of <B>text</B>. Each pair of indexes is (start, length).
     */
    private short[] segments;

    /**
     * The font used for measuring and drawing the text.
     */
    private Font font;

    /**
     * Creates an empty word wrapper object.
     *
     * @param segmentCount expected number of segments to store
     */
    public WrappedText(int segmentCount) {
        // Two shorts per segment, start and length. The array grows in setText when needed.
        segments = new short[segmentCount << 1];
    }

    /**
     * Sets the parameters and text to render.
     *
     * @param str        String to load.
     * @param w          The max pixel width of wrapped text.
     * @param h          The pixel height of the viewport.
     * @param fTextFont  Font to associate the wrapping with.
     */
    public void setText(String str, int w, int h, Font fTextFont) {
        // Uses a spacing of one pixel between lines.
        font = fTextFont;
        text = str;
        scrollOffset = 0;
        firstLine = 0;
        segmentIndex = 0;
        // Example: a font height of 12 and h = 100 give lineHeight 13, 7 lines and a viewport
        // height of 91. Only whole lines fit.
        lineHeight = (font.getHeight() + 1);
        linesPerPage = h / (lineHeight);
        viewportHeight = linesPerPage * (lineHeight);
        maxWidth = w;
        short index = 0;
        short length = 0;
        // Segment indexes are shorts, so the text must stay below 32768 characters.
        int strLength = str.length();
        int forceBreakIndex = str.indexOf(lineBreakMarker);
        // Creates the segments and grows the array size as necessary.
        int arrSize = segments.length;
        while (index < strLength) {
            // Grows by 20 shorts (10 segments) before a pair is written, so there is always room
            // for the next pair.
            if (segmentIndex + 2 >= arrSize) {
                short[] tempArray = new short[arrSize + 20];
                System.arraycopy(segments, 0, tempArray, 0, arrSize);
                segments = tempArray;
                arrSize = arrSize + 20;
            }
            // The '^' marker belongs to neither line; the next line starts after it. A marker at
            // the very end leaves no empty final line. A line holds at least one character, even
            // one wider than w.
            if (index + length == forceBreakIndex && (length < 2 || fTextFont.substringWidth(str, index, length) <= w)) {
                segments[segmentIndex++] = index;
                segments[segmentIndex++] = length;
                index = (short) (forceBreakIndex + 1);
                forceBreakIndex = str.indexOf(lineBreakMarker, index);
                length = 0;
            } else if (length > 1 && fTextFont.substringWidth(str, index, length) > w) {
                segments[segmentIndex++] = index;
                segments[segmentIndex++] = (short) (length - 1);
                index = (short) (index + (length - 1));
                length = 0;
            } else if (index + length == strLength) {
                segments[segmentIndex++] = index;
                segments[segmentIndex++] = length;
                break;
            } else
                length++;
        }
        lineCount = segmentIndex >> 1;
    }

    /**
     * Scrolls the view of the text by pixel units.<br><br>
     * <I>A positive delta -></I> scrolls down.<br><br>
     * <i>A negative delta -></i> scrolls up.
     */
    public void scroll(int nPixels) {
        if (nPixels > 0) {
            // Stops once the last page is full on screen. scrollOffset stays between -lineHeight
            // and 0, and at most one line changes per call. Example with lineHeight 13: steps of 5
            // give -5, -10, then -15, which wraps to -2 with firstLine advanced.
            if (firstLine < lineCount - linesPerPage) {
                scrollOffset -= nPixels;
                if (scrollOffset < -lineHeight) {
                    scrollOffset += lineHeight;
                    firstLine++;
                }
            }
        } else {
            if (firstLine > 0 || (firstLine == 0 && scrollOffset < 0)) {
                scrollOffset -= nPixels;
                if (scrollOffset > 0) {
                    // At the top, the offset is clamped to 0 instead of moving before the first
                    // line.
                    if (firstLine == 0)
                        scrollOffset = 0;
                    else {
                        scrollOffset -= lineHeight;
                        firstLine--;
                    }
                }
            }
        }
    }

    /**
     * Draws the text by going through and rendering the <B>segments</B> and their starting indexes.<br><br>
     * If alignment is 1 then Graphics.TOP + Graphics.HCENTER is used, if it is 2 then<br>
     * Graphics.TOP + Graphics.RIGHT, otherwise an anchor of zero.
     */
    public void drawText(Graphics g, int nTextHMargin, int nTextVMargin, int nAlignment, int nTextColor) {
        if (segmentIndex <= 0)
            return;
        int anchor = 0;
        int x = 0;
        g.setFont(font);
        g.setColor(nTextColor);
        // Clips vertically to the viewport and horizontally to the whole screen. The clip is not
        // restored.
        g.setClip(0, nTextVMargin, BaseCanvas.screenWidth, viewportHeight);
        int y = nTextVMargin + scrollOffset;
        switch (nAlignment) {
            case 1:
                anchor = Graphics.TOP | Graphics.HCENTER;
                x = nTextHMargin + (maxWidth >> 1);
                break;
            case 2:
                anchor = Graphics.TOP | Graphics.RIGHT;
                x = nTextHMargin + maxWidth;
                break;
            default:
                // An anchor of 0 is treated as TOP | LEFT by drawSubstring.
                anchor = 0;
                x = nTextHMargin;
                break;
        }
        int strIndex = firstLine << 1;
        int drawn = 0;
        // Draws linesPerPage + 1 lines so the partly shown line revealed by a negative
        // scrollOffset is filled in.
        while (drawn++ <= linesPerPage && strIndex < segmentIndex) {
            g.drawSubstring(text, segments[strIndex++], segments[strIndex++], x, y, anchor);
            y += lineHeight;
        }
    }

    /**
     * lineHeight must already be set by setText. Unlike setText, h is not rounded down to whole
     * lines.
     */
    public void setViewportHeight(int h) {
        viewportHeight = h;
        linesPerPage = h / lineHeight;
    }

    public void nextPage() {
        if (lineCount < linesPerPage)
            return;
        // Wraps back to the first line when less than a full page remains. With 20 lines and 7 per
        // page, firstLine goes 0, 7, 14, 0.
        if (firstLine + linesPerPage < lineCount)
            firstLine += (linesPerPage);
        else
            firstLine = 0;
        scrollOffset = 0;
    }
}
