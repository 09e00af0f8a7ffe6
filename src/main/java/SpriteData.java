import javax.microedition.lcdui.Image;

/**
 * coords has 4 shorts per image region. boxes has 8 per frame: two boxes of left, top, right,
 * bottom. Each parts row lists 4-short entries: region, orientation, x, y. values maps animation
 * steps to frame indexes.
 */
public final class SpriteData
{
    public short coords[];
    public short boxes[];
    public short parts[][];
    public byte values[][];
    public short offsets[];
    private Image image;

    public SpriteData(short p_coords[], short p_data[], short p_offsets[][], byte p_frames[][], short p_pieces[])
    {
        image = null;
        coords = p_coords;
        boxes = p_data;
        parts = p_offsets;
        values = p_frames;
        offsets = p_pieces;
    }

    /**
     * Reads five consecutive resource arrays from startIdx. Empty box or offset arrays become
     * null.
     */
    public SpriteData(String s, int startIdx)
    {
        image = null;
		coords = BaseCanvas.readShortArrays(s, startIdx++)[0];
		boxes = BaseCanvas.readShortArrays(s, startIdx++)[0];
        if (boxes.length == 0)
            boxes = null;
        parts = BaseCanvas.readShortArrays(s, startIdx++);
		values = BaseCanvas.readByteArrays(s, startIdx++);
		offsets = BaseCanvas.readShortArrays(s, startIdx++)[0];
        if(offsets.length == 0)
        {
            offsets = null;
        }
    }

    public final void drawArc(int p_x, int p_y, int p_w, int p_h, boolean p_r, int p_color)
    {
         if(p_h < 0 || p_h >= parts.length)
        {
            return;
        }
        int i = p_h << 3;
        // p_w is fixed point here: -4096 >> 11 is -2.
        int j = p_w >> 11;
        // Ellipse spans the first box of frame p_h. A negative j moves its top down and shrinks
        // it, but never below 3 px high.
        int k = p_x - ((p_r) ? (int) boxes[i + 2] : -boxes[i]);
        int l = p_y + (boxes[i + 1] - j);
        int i1 = (boxes[i + 3] - boxes[i + 1]) + j;
        int j1 = boxes[i + 2] - boxes[i];
        BaseCanvas.clipToViewport();
        if(j < 0)
        {
            // A negative j adds up to four steps of 0x111100. Example: 0 with j = -2 becomes
            // 0x222200.
            p_color -= 0x111100 * ((j > -4) ? j : -4);
        }
        BaseCanvas.currentGraphics.setColor(p_color);
        BaseCanvas.currentGraphics.fillArc(k, l, j1, (i1 >= 3) ? i1 : 3, 0, 360);
    }

    public final void readBox(int p_box[], boolean p_type, int p_idx, boolean p_flip)
    {
        if (p_box == null)
        	return;
         if(p_idx < 0 || boxes == null)
        {
            for(int i = 0; i < 4; i++)
			{
                p_box[i] = 0;
			}
            return;
        }
		// p_type selects the frame's second box. Missing data yields an all-zero box.
		int i = (p_idx << 3) + ((p_type) ? 4 : 0);
        if(i >= boxes.length)
        {
            for(int k = 0; k < 4; k++)
			{
                p_box[k] = 0;
			}
            return;
        }
        p_box[0] = boxes[i++];
        p_box[1] = boxes[i++];
        p_box[2] = boxes[i++];
        p_box[3] = boxes[i++];
        // Mirrors about x = 0: (-5, 0, 8, 20) becomes (-8, 0, 5, 20).
        if(p_flip)
        {
            int j = p_box[0];
            p_box[0] = -p_box[2];
            p_box[2] = -j;
        }
    }

    public final int getValue(int p_idx1, int p_idx2)
    {
        if(p_idx1 < 0 || p_idx1 >= values.length)
        {
            return -1;
        }
        if(p_idx2 < 0 || values[p_idx1].length == 0)
        {
            return -1;
        }
        // Steps past the end wrap around. Entries are read unsigned, 0..255, and -1 means no
        // frame.
        if(p_idx2 >= values[p_idx1].length)
        {
            p_idx2 %= values[p_idx1].length;
        }
        return values[p_idx1][p_idx2] & 255;
    }

    public final void setImage(Image img)
    {
        image = img;
    }

    public final void copyImage(SpriteData data)
    {
        image = data.image;
    }

    public final void drawParts(int p_x, int p_y, int p_idx, boolean p_flip, boolean p_hl)
    {
        if(p_idx < 0 || p_idx >= parts.length)
        {
            return;
        }
		
        short as[] = parts[p_idx];
        int len = as.length;
        for(int point = 0; point < len;)
        {
            int kp = as[point++] << 2;
            int direction = as[point++];
            // Flipping negates the part's x offset.
            int x = p_x - ((p_flip) ? (int) as[point++] : -as[point++]);
            int y = p_y + as[point++];
            short x_offset = coords[kp++];
            short y_offset = coords[kp++];
            short width = coords[kp++];
            short height = coords[kp++];
            if(p_flip)
            {
                switch(direction)
                {
				//mirror the orientation when flipped
                case 0:
                // Flip maps orientation 0↔2, 1↔3, 4↔5 and 6↔7.
                case 1:
                    direction += 2;
                    break;

                case 2:
                case 3:
                    direction -= 2;
                    break;

                case 4:
                case 6:
                    direction++;
                    break;

                case 5:
                case 7:
                    direction--;
                    break;
                }
            }
			//shift the anchor according to the orientation
            switch(direction)
            {
            case 1:
                y -= height;
                break;

            case 2:
                x -= width;
                break;

            case 3:
                x -= width;
				y -= height;
                break;

            // For 5..7, x shifts by height and y by width, so those orientations draw the region
            // with its sides exchanged.
            case 5:
                x -= height;
                break;

            case 6:
                y -= width;
                break;

            case 7:
                x -= height;
				y -= width;
                break;
            }
			
            BaseCanvas.drawImageClipped(p_hl, image, x_offset, y_offset, width, height, direction, x, y);
        }

        return;
    }

    public final void drawPart(int p_x, int p_y, int p_idx1, int p_idx2, boolean p_flip, boolean p_hl)
    {
         int i = values[p_idx1].length;
        if(i == 0)
        {
            return;
        }
		// A negative p_idx2 stays negative after %, so getValue returns -1 and drawParts draws
		// nothing. p_idx1 itself must be a valid index.
		p_idx2 %=i;
        drawParts(p_x, p_y, getValue(p_idx1, p_idx2), p_flip, p_hl);
    }
}
