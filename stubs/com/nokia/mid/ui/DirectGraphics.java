// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the manipulation
// values BaseCanvas uses and drawImage, drawn through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /**
     * Draws the whole image rotated counter-clockwise by the ROTATE_ value, then flipped by the
     * FLIP_ bits; the anchor places the result as in Graphics.drawImage.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
