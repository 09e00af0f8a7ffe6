/*
 * Holds one sprite's frame data and draws it from an image set by setImage or shared through
 * copyImage. coords holds source rectangles, four shorts each. parts holds, for each frame, groups
 * of four shorts (rectangle index, orientation, x, y) that drawParts blits through
 * BaseCanvas.drawImageClipped. boxes holds two four-short boxes per frame, used by readBox and
 * drawArc. values maps an animation and step to a frame number, which drawPart passes to
 * drawParts. The data arrives either as arrays or from five consecutive resource entries.
 */
import javax.microedition.lcdui.Image;

public final class SpriteData
{
    public short coords[];
    public short boxes[];
    public short parts[][];
    public byte values[][];
    public short offsets[];
    private Image image;

    /**
     * Stores the arrays as given; a null boxes makes readBox return zeros.
     */
    public SpriteData(short p_coords[], short p_boxes[], short p_parts[][], byte p_values[][], short p_offsets[])
    {
        image = null;
        coords = p_coords;
        boxes = p_boxes;
        parts = p_parts;
        values = p_values;
        offsets = p_offsets;
    }

    /**
     * Reads five consecutive entries of resource s from startIdx: coords, boxes, parts, values and
     * offsets. The single-array fields keep only the first array of their entry. An empty boxes or
     * offsets becomes null, which readBox treats as having no box.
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

    public final void drawArc(int p_x, int p_y, int p_z, int p_frame, boolean p_flip, int p_color)
    {
         if(p_frame < 0 || p_frame >= parts.length)
        {
            return;
        }
        // Each frame owns eight shorts in boxes, two boxes of left, top, right and bottom; frame 2
        // starts at index 16.
        int box = p_frame << 3;
        // p_z is fixed point here: -4096 >> 11 is -2.
        int z = p_z >> 11;
        // Ellipse spans the first box of frame p_frame. A negative z moves its top down and shrinks
        // it, but never below 3 px high.
        int left = p_x - (p_flip ? boxes[box + 2] : -boxes[box]);
        int top = p_y + (boxes[box + 1] - z);
        int height = (boxes[box + 3] - boxes[box + 1]) + z;
        int width = boxes[box + 2] - boxes[box];
        // The viewport clip is applied before the fill.
        BaseCanvas.clipToViewport();
        if(z < 0)
        {
            // A negative z adds up to four steps of 0x111100. Example: 0 with z = -2 becomes
            // 0x222200.
            p_color -= 0x111100 * ((z > -4) ? z : -4);
        }
        BaseCanvas.currentGraphics.setColor(p_color);
        BaseCanvas.currentGraphics.fillArc(left, top, width, (height >= 3) ? height : 3, 0, 360);
    }

    /**
     * Copies box 0 (p_type false) or box 1 (p_type true) of frame p_idx into p_box[0..3], or zeros
     * when there is no such entry. Flipping mirrors around x = 0, swapping and negating the sides:
     * left -3 and right 5 become left -5 and right 3.
     */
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
		// Example: frame 2 with the second box gives index 16 + 4 = 20.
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
        if(p_flip)
        {
            int j = p_box[0];
            p_box[0] = -p_box[2];
            p_box[2] = -j;
        }
    }

    /**
     * Steps past the end wrap around: in a length-4 animation, step 6 reads entry 2. The & 255
     * reads the byte as unsigned 0..255, so -1 only ever means out of range.
     */
    public final int getValue(int p_anim, int p_step)
    {
        if(p_anim < 0 || p_anim >= values.length)
        {
            return -1;
        }
        if(p_step < 0 || values[p_anim].length == 0)
        {
            return -1;
        }
        if(p_step >= values[p_anim].length)
        {
            p_step %= values[p_anim].length;
        }
        return values[p_anim][p_step] & 255;
    }

    public final void setImage(Image img)
    {
        image = img;
    }

    /**
     * Shares the other sprite's image reference, so several SpriteData objects can draw from one
     * image.
     */
    public final void copyImage(SpriteData data)
    {
        image = data.image;
    }

    /**
     * Draws every part of frame p_frame in list order, so later parts draw over earlier ones; an
     * out-of-range frame draws nothing. Each part's rectangle index is multiplied by 4 to find its
     * four coords entries, and its orientation code goes to drawImageClipped.
     */
    public final void drawParts(int p_x, int p_y, int p_frame, boolean p_flip, boolean p_viewport)
    {
        if(p_frame < 0 || p_frame >= parts.length)
        {
            return;
        }
		
        short part[] = parts[p_frame];
        int len = part.length;
        for(int point = 0; point < len;)
        {
            int region = part[point++] << 2;
            int direction = part[point++];
            // Both branches consume one entry; when flipped the offset is subtracted instead of
            // added, mirroring the part around p_x.
            int x = p_x - (p_flip ? part[point++] : -part[point++]);
            int y = p_y + part[point++];
            short x_offset = coords[region++];
            short y_offset = coords[region++];
            short width = coords[region++];
            short height = coords[region++];
            if(p_flip)
            {
                // Codes swap in pairs: 0 with 2, 1 with 3, 4 with 5, and 6 with 7.
                switch(direction)
                {
				//mirror the orientation when flipped
                case 0:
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
            // Codes 5, 6 and 7 shift by height along x and by width along y, with the rectangle's
            // sides exchanged; codes 0 and 4 leave the point unchanged.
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
			
            BaseCanvas.drawImageClipped(p_viewport, image, x_offset, y_offset, width, height, direction, x, y);
        }

        return;
    }

    /**
     * Looks up the frame for animation p_anim at step p_step and draws it; an empty animation
     * draws nothing.
     */
    public final void drawPart(int p_x, int p_y, int p_anim, int p_step, boolean p_flip, boolean p_viewport)
    {
         int i = values[p_anim].length;
        if(i == 0)
        {
            return;
        }
		// A negative p_step stays negative after %, so getValue returns -1 and drawParts draws
		// nothing. p_anim itself must be a valid index.
		p_step %=i;
        drawParts(p_x, p_y, getValue(p_anim, p_step), p_flip, p_viewport);
    }
}
