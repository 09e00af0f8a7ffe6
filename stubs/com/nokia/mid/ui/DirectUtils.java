// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics
// wraps a MIDP Graphics and draws each manipulation as the Sprite transform it equals.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /**
     * (a, b, c, d) maps a point (x, y) to (a*x + b*y, c*x + d*y), in screen axes, for each
     * javax.microedition.lcdui.game.Sprite transform 0 to 7.
     */
    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}
    };

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int m[] = {1, 0, 0, 1};
                // Each quarter turn counter-clockwise maps (x, y) to (y, -x).
                for(int turns = (manipulation & 0x1ff) / 90; turns > 0; turns--)
                {
                    int a = m[0], b = m[1];
                    m[0] = m[2];
                    m[1] = m[3];
                    m[2] = -a;
                    m[3] = -b;
                }
                if((manipulation & FLIP_HORIZONTAL) != 0)
                {
                    m[0] = -m[0];
                    m[1] = -m[1];
                }
                if((manipulation & FLIP_VERTICAL) != 0)
                {
                    m[2] = -m[2];
                    m[3] = -m[3];
                }
                int t = 0;
                while(TRANSFORMS[t][0] != m[0] || TRANSFORMS[t][1] != m[1] || TRANSFORMS[t][2] != m[2] || TRANSFORMS[t][3] != m[3])
                {
                    t++;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
            }
        };
    }
}
