/*
 * Scrolls and draws a tile layer from a byte grid of tile numbers using the offset posX/posY.
 * Because startCol is -posX / tileSize, the offset grows negative as the view moves right or down.
 * moveTowards eases the offset toward a target sprite or a drag anchor, and clampPosition then
 * enforces the limits that nextStep reads from a path of four-short steps. Drawing either copies
 * tiles straight to the screen or keeps an off-screen buffer used as a ring. updateBuffer redraws
 * only the rows and columns that scrolled in, and paint tiles that buffer over the clip. setMap,
 * setTileset and setSequence must run before any drawing or moving.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    /**
     * Pixels per path unit in nextStep; setBounds sets it and uses tileSize when given 0.
     */
    public int step;
    //indicates whether the tile buffer is not built.
	public boolean unbuilt = false;
    public int cols;
    public int rows;
    /**
     * Tile edge in pixels; it is stored as a byte, so it must be at most 127.
     */
    public byte tileSize;
    /**
     * Tile numbers are read as unsigned 0..255; 0 means empty and is never drawn.
     */
    public byte tiles[][];
    public int posX;
    public int posY;
    /**
     * After moveTowards, holds how far the offset actually moved during that call.
     */
    public int deltaX;
    public int deltaY;
    public int bufferHeight;
    public int bufferWidth;
    public Image buffer;
    public Graphics bufferGraphics;
    public byte cache[][];
    public Image tileImage;
    public String label;
    public boolean dragging;
    /**
     * Drag anchor in pixels; 0x1000000 marks that no anchor is set.
     */
    public int anchorY;
    public int anchorX;
    /**
     * The vertical offset stays within minPosY..maxPosY; setMap sets them to clipHeight -
     * mapHeight and 0.
     */
    public int maxPosY;
    public int minPosY;
    public int mapHeight;
    public int mapWidth;
    public int fillColor;
    /**
     * The walkable band in map pixels that clampY enforces; setBounds sets it.
     */
    public int minWalkY;
    public int maxWalkY;
    public int groundY;
    public int screenMargin;
    public int approachLimit;
    /**
     * posX is kept between lowerX and upperX; nextStep and clampPosition move these toward
     * limitLeft and limitRight.
     */
    private int upperX;
    private int lowerX;
    /**
     * Source position in tileImage for each tile number, filled by setTileset.
     */
    private int tileOffsetX[];
    private int tileOffsetY[];
    /**
     * The map row or column shown in each buffer slot.
     */
    private byte rowIndex[];
    private byte colIndex[];
    private int rowCount;
    private int colCount;
    /**
     * One entry per buffer cell; a negative value marks a cell that scrolled in and must be
     * redrawn.
     */
    private byte dirtyCells[][];
    private int lastRow;
    private int lastCol;
    /**
     * The buffer slot drawn at the top or left edge; the ring continues from there and wraps
     * around.
     */
    private int rowHead;
    private int colHead;
    /**
     * Screen offsets subtracted from the focus point in moveTowards; setBounds sets dragStartY,
     * and resetDrag zeroes both.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Remaining shake frames; even and odd counts move in opposite directions.
     */
    private int momentumY;
    private int momentumX;
    /**
     * Bounds taken from the current path step.
     */
    private int limitRight;
    private int limitLeft;
    /**
     * The four-short steps read by nextStep; pathIndex is the next entry to read.
     */
    private short path[];
    private int pathIndex;
	//indicate if this layer contains boundary
	private boolean hasBounds = false;
    
    /**
     * Starts unbuilt, so paint draws tiles directly until resizeBuffer builds a buffer.
     */
    public TileMap(int size)
    {
        label = "";
		this.unbuilt = false;
        tileSize = (byte)size;
        unbuilt = true;
    }

    /**
     * Returns false and changes nothing when GameCanvas.isChecksum1Invalid() is true. When
     * dragging starts, the anchor becomes the canvas position in whole pixels (posX is 8-bit fixed
     * point, so 512 gives 2) and the drag offsets are zeroed.
     */
    public boolean toggleDrag(GameCanvas gameCanvas)
    {
        if (GameCanvas.isChecksum1Invalid ())
            return false;
        dragging = !dragging;
        if(dragging)
        {
            anchorX = gameCanvas.posX >> 8;
            anchorY = gameCanvas.posY >> 8;
            dragStartX = 0;
            dragStartY = 0;
        } else
        {
            anchorX = 0x1000000;
            anchorY = 0x1000000;
        }
        return dragging;
    }

    /**
     * While dragging, returns true once posX and posY equal the anchor. Otherwise it compares with
     * the position stored by the previous call: two calls without movement return true and clear
     * the anchor, and any other call stores the position and returns false.
     */
    public boolean isSettled()
    {
        if (dragging)
            return anchorX == posX && anchorY == posY;
        
        if (anchorX == posX && anchorY == posY)
        {
            anchorY = 0x1000000;
            anchorX = 0x1000000;
            return true;
        }
        anchorX = posX;
        anchorY = posY;
        return false;
    }

    /**
     * Drops the buffer and its bookkeeping and sets unbuilt, so paint falls back to
     * drawVisibleTiles.
     */
    public void releaseBuffers()
    {
        bufferGraphics = null;
        dirtyCells = null;
        rowIndex = null;
        colIndex = null;
        buffer = null;
        unbuilt = true;
    }

    /**
     * Drops the tileset; setTileset must run again before any tile is drawn.
     */
    public void releaseCache()
    {
        tileImage = null;
        tileOffsetX = null;
        tileOffsetY = null;
    }

    /**
     * Pushes the sprite back to margin pixels outside the horizontal scroll region, checking only
     * the side it moves toward: its left body edge when moving left, otherwise its right edge.
     * Returns early when GameCanvas.isChecksum1Invalid() is true.
     */
    public void clampX(int margin, GameCanvas gc)
    {
        if (GameCanvas.isChecksum1Invalid ())
            return;
        int x = gc.posX >> 8;
        if(gc.velX < 0)
        {
            int left = getOffsetX() - margin;
            if(x + gc.bodyBox[0] < left)
            {
                // Shift binds looser than subtraction, so the whole difference is converted back
                // to fixed point. Example: left = 10, bodyBox[0] = -4 gives 14 << 8 = 3584.
                gc.posX = left - gc.bodyBox[0] << 8;
            }
        } else
        {
            int right = margin + getLimitX();
            if(x + gc.bodyBox[2] > right)
            {
                gc.posX = right - gc.bodyBox[2] << 8;
            }
        }
    }

    /**
     * both checks both edges whatever the vertical velocity. The limits are minWalkY and maxWalkY,
     * set by setBounds.
     */
    public void clampY(int margin, GameCanvas sprite, boolean both)
    {
        int y = sprite.posY >> 8;
        // A negative velocity checks the top edge and a positive one the bottom edge; zero checks
        // neither unless both is set.
        if(sprite.velY < 0 || both)
        {
            if(y + sprite.bodyBox[1] < minWalkY - margin)
            {
                sprite.posY = minWalkY - margin - sprite.bodyBox[1] << 8;
            }
        }
        if(sprite.velY > 0 || both)
        {
            if(y + sprite.bodyBox[3] > maxWalkY + margin)
            {
                sprite.posY = maxWalkY + margin - sprite.bodyBox[3] << 8;
            }
        }
    }

    /**
     * Rebuilds the whole buffer for the current offset. It numbers the slots from the first
     * visible row and column, clears the buffer to fillColor, draws every tile and resets the ring
     * heads to 0. It returns at once when no buffer is built.
     */
    public void redraw()
    {
        if (unbuilt)
            return;
         // Integer division truncates toward zero: posX -40 with 16-px tiles gives column 2.
         int startCol = -posX / tileSize;
        int startRow = -posY / tileSize;

        byte c = (byte)startCol;
        for(int col = 0; col < colCount;)
        {
            colIndex[col] = c++;
            col++;
        }
        byte r = (byte)startRow;

        for(int row = 0; row < rowCount;)
        {
           rowIndex[row] = r++;
            row++;
        }
        bufferGraphics.setColor(fillColor);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		int row;
		int tileX;
		int tileCol;
		int tileY;
		int col;
		// Columns run from the rightmost slot back to startCol while tileX tracks the position in
		// buffer pixels.
		for(col = startCol + colCount, tileX = colCount * tileSize - tileSize; --col  >= startCol; tileX -= tileSize)
        {
			tileCol = col;
			// With hasBounds, columns outside the map stay blank; otherwise the map wraps
			// horizontally, so column -1 of a 10-column map shows column 9.
			if( hasBounds)
			{
				if( tileCol < 0 || tileCol >= cols) continue;
			}
			else
			{
				tileCol %= cols;
				if(tileCol < 0)
				{
					tileCol += cols;
				}
			}
            for(row = startRow + rowCount, tileY = rowCount * tileSize - tileSize; --row >= startRow;)
			{
				// Rows never wrap; rows outside 0..rows-1 stay the fill color.
				if(row < rows && row >= 0)
				{
					int actual = tiles[row][tileCol] & 255;
					if(actual > 0)
					{
						drawTile(bufferGraphics, tileX, tileY, actual, false);
					}
				}
				tileY -= tileSize;
			}
		}
		//reset the dirty flags of all cached cells
		row = rowCount;
		while(--row >= 0 )
		{
			col = colCount;
			while( --col >= 0)
			{
				dirtyCells[row][col] = 0;
			}
		}
			// Records this position so updateBuffer redraws only once the start row or column
			// changes.
			lastCol = startCol;
			lastRow = startRow;
			colHead = 0;
			rowHead = 0;
		
	}

    /**
     * The left edge of the scrollable region in map pixels, which is the negated upper offset
     * bound.
     */
    public int getOffsetX()
    {
        return -upperX;
    }

    /**
     * Example: lowerX -144 on a 176-px screen gives 320.
     */
    public int getLimitX()
    {
        return BaseCanvas.screenWidth - lowerX;
    }

    /**
     * Moves the offset so the target (the drag anchor while dragging, otherwise the sprite in
     * whole pixels) settles at the focus point. immediate jumps there in one call. Otherwise the
     * step is first cut to the scroll limits, then eased by computeDelta, and any shake is
     * applied.
     */
    public void moveTowards(boolean immediate, GameCanvas target)
    {
        int startX = posX;
        int startY = posY;
        if(dragging)
        {
			//use the drag anchor as the target
            deltaY = anchorY + posY;
            deltaX = anchorX + posX;
        } else
        {
            // The target's screen position is its map pixel plus the offset: pixel 32 with posX
            // -20 gives 12.
            deltaY = (target.posY >> 8) + posY;
            deltaX = (target.posX >> 8) + posX;
        }
        // After the move, the target sits at screen point (focusX - dragStartX, focusY -
        // dragStartY).
        deltaX -= BaseCanvas.focusX - dragStartX;
        deltaY -= BaseCanvas.focusY - dragStartY;
        if(immediate)
        {
            posX -= deltaX;
            posY -= deltaY;
        } else
        {
            if(deltaX != 0)
            {
				//keep the delta within the scroll limits
                if(posX - deltaX > upperX)
                {
                    // The step is clipped so it lands exactly on the bound: posX -10, upperX 0 and
                    // deltaX -30 give deltaX -10.
                    deltaX = posX - upperX;
                } else
                if(posX - deltaX < lowerX)
                {
                    deltaX = posX - lowerX;
                }
                if(deltaX != 0)
                {
                    // Eases toward the goal using the target's speed in whole pixels.
                    deltaX = computeDelta(deltaX, target.velX >> 8);
                    posX -= deltaX;
                }
            }
            if(deltaY != 0)
            {
                if(posY - deltaY > maxPosY)
                {
                    deltaY = posY - maxPosY;
                } else
                if(posY - deltaY < minPosY)
                {
                    deltaY = posY - minPosY;
                }
                if(deltaY != 0)
                {
                    deltaY = computeDelta(deltaY, target.velY >> 8);
                    posY -= deltaY;
                }
            }
            applyMomentum();
        }
        // The deltas are passed as clampPosition's carried movement and then replaced by how far
        // the offset really moved.
        clampPosition(deltaX, deltaY);
        deltaX = posX - startX;
        deltaY = posY - startY;
    }

    /**
     * Draws tiles directly when unbuilt; otherwise it updates the buffer and tiles it over the
     * clip. The start is shifted back by the ring head so slot colHead lands at the left edge:
     * posX -40, 16-px tiles and colHead 3 give startX -8 - 48 = -56.
     */
    public void paint()
    {
        if(unbuilt)
        {
            drawVisibleTiles();
        } else
        {
            updateBuffer();
            BaseCanvas.clipToViewport();
            int startX = posX % tileSize - colHead * tileSize;
            int startY = posY % tileSize - rowHead * tileSize;
            int clipRight = BaseCanvas.clipX + BaseCanvas.clipWidth ;
            int clipBottom= BaseCanvas.clipY + BaseCanvas.clipHeight;
            // Stepping by the full buffer size repeats the image, so the slots before colHead
            // appear again after the wrap.
            for(int currentX = startX; currentX < clipRight; currentX += bufferWidth)
            {
                for(int currentY = startY; currentY < clipBottom; currentY += bufferHeight)
                {
                    BaseCanvas.currentGraphics.drawImage(buffer, currentX, currentY, 0);
                }
            }
        }
    }

    /**
     * Reads the path's first step again, reapplying its limits.
     */
    public void reset()
    {
        pathIndex = 0;
        nextStep();
    }

    /**
     * build false drops the buffer, and paint falls back to direct drawing.
     */
    public void resizeBuffer(boolean build, int width, int height)
    {
        if(!build)
        {
            if(!unbuilt)
            {
                releaseBuffers();
            }
            return;
        }
		// Any start column now differs from lastCol by more than colCount, so the next
		// updateBuffer calls redraw.
		lastCol = 0x7fffffff;
        
        if(unbuilt)
        {
            unbuilt = false;
        } else
        {
            // When the size is unchanged the existing buffer is kept. Counts round up and add one
            // spare tile: width 176 with 16-px tiles gives (176 + 31) / 16 = 12 columns.
            if(colCount == (width + tileSize + tileSize - 1) / tileSize  && rowCount == (height + tileSize + tileSize - 1) / tileSize)
            {
                return;
            }
        }
        colCount = (width + tileSize + tileSize - 1) / tileSize;
        rowCount = (height + tileSize + tileSize - 1) / tileSize;
        bufferWidth = colCount * tileSize;
        bufferHeight = rowCount * tileSize;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        colIndex = new byte[colCount];
        rowIndex = new byte[rowCount];
        dirtyCells = new byte[rowCount][colCount];
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
    }

    /**
     * tiles is indexed [row][col]. It needs at least one row, and the length of row 0 is taken as
     * the column count for all rows. mapHeight comes from the row count and mapWidth from the
     * column count. Example: 20 rows of 16 px with clipHeight 208 gives minPosY = -112.
     */
    public void setMap(byte map[][])
    {
        tiles = map;
        rows = tiles.length;
        cols = tiles[0].length;
        mapHeight = tileSize * rows;
        mapWidth = tileSize * cols;
        minPosY = BaseCanvas.clipHeight - mapHeight;
        // The horizontal offset range starts as lowerX..0, covering the whole map, until nextStep
        // narrows it.
        lowerX = BaseCanvas.screenWidth  - mapWidth;
        maxPosY = 0;
        upperX = 0;
    }

    /**
     * walkBottom, walkTop and ground are added to mapHeight, so they are measured from the map's
     * bottom edge.
     */
    public void setBounds(int walkBottom, int walkTop, int ground, int stepSize)
    {
        maxWalkY = mapHeight + walkBottom;
        minWalkY = mapHeight + walkTop;
        int h = BaseCanvas.focusY;
        // (-walkBottom - walkTop) >> 1 is an arithmetic shift, so it rounds down. The result is kept
        // within h/3 - h..-30. Example: h = 208 gives a lower limit of -139.
        dragStartY = (-walkBottom - walkTop >> 1) - h;
        if(dragStartY < h / 3 - h)
        {
            dragStartY = h / 3 - h;
        } else
        if(dragStartY > -30)
        {
            dragStartY = -30;
        }
        groundY = mapHeight + ground;
        step = (stepSize == 0) ?tileSize : stepSize;
    }

    /**
     * Numbers tiles row by row from 1 at the image's top-left; slot 0 stays unused, matching tile
     * 0 as empty. A 64x32 image of 16-px tiles gives 8 tiles, with tile 1 at (0,0) and tile 8 at
     * (48,16).
     */
    public void setTileset(Image image, String name)
    {
    
        tileImage = image;
        label = name;
        int width = tileImage.getWidth();
        int height = tileImage.getHeight();
        int count = width / tileSize * height / tileSize + 1;
        int lastX = width - tileSize;
        int lastY = height - tileSize;
        tileOffsetX = new int[count];
        tileOffsetY = new int[count];
        int x = lastX;
        int y = lastY;
        while(--count > 0) 
        {
            tileOffsetX[count] = x;
            tileOffsetY[count] = y;
            x -= tileSize;
            if(x < 0)
            {
                x = lastX;
                y -= tileSize;
            }
        }
    }

    /**
     * Stores the path and reads its first step immediately.
     */
    public void setSequence(short src[])
    {
        path = src;
        pathIndex = 0;
        nextStep();
    }

    /**
     * Each step consumes four entries: left limit, right limit, screenMargin and approachLimit. A
     * negative entry counts from the screen's right edge. Example: step 16, screenWidth 176: -3
     * gives 128 and 5 gives -80.
     */
    public boolean nextStep()
    {
        // Stops once fewer than two entries remain; each step still reads four entries, so a path
        // needs whole four-short steps.
        if(pathIndex >= path.length - 1)
        { 
			return false;
		}
		short p = path[pathIndex++];
        if(p < 0)
        {
            limitLeft = (p * step) + BaseCanvas.screenWidth;
        } else
        {
            limitLeft = -p * step;
        }
        // A looser left limit applies at once. A tighter one only pulls upperX down to the current
        // posX, so the view is not pushed, and clampPosition tightens it further as the view
        // moves.
        if(upperX < limitLeft)
        {
            upperX = limitLeft;
        } else
        {
            upperX = Math.max(posX, limitLeft);
        }
        p = path[pathIndex++];
        if(p < 0)
        {
            limitRight = p * step + BaseCanvas.screenWidth;
        } else
        {
            limitRight = -p * step;
        }
        if(lowerX > limitRight)
        {
            lowerX = limitRight;
        } else
        {
            lowerX = Math.min(posX, limitRight);
        }
        screenMargin = path[pathIndex++];
        approachLimit = path[pathIndex++];
        return true;
    }

    /**
     * Zeroes both drag offsets; the arguments are not read.
     */
    public void resetDrag(int i, boolean j)
    {
        dragStartX = 0;
        dragStartY = 0;
    }

    /**
     * Starts a shake of 8 or 7 frames, the count depending on the current parity. 0 and 1 shake
     * posY, 2 and 3 shake posX. Any other value stops both.
     */
    public void setMoveSteps(int direction)
    {
        // 8 - (m & 1) gives 8 for an even or zero count and 7 for an odd one.
        switch(direction)
        {
        case 0:
        case 1:
            momentumY = 8 - (momentumY & 1);
            break;

        case 2:
        case 3:
            momentumX = 8 - (momentumX & 1);
            break;

        default:
            momentumX = 0;
            momentumY = 0;
            break;
        }
    }

    /**
     * Scrolling is one-way. Once inside a limit, upperX/lowerX close in behind the view until they
     * reach limitLeft/limitRight. moveX carries the horizontal movement still to apply. Vertical
     * movement is only clamped.
     */
    private void clampPosition(int moveX, int moveY)
    {
        // Example: posX 5, upperX 0 and moveX -3 give posX 0 and moveX 2.
        if(posX > upperX)
        {
            moveX += posX - upperX;
            posX = upperX;
        }
        if(posX > limitLeft)
        {
            if(moveX < 0)
            {
                posX += moveX;
                if(posX < limitLeft)
                {
					//hit the left bound
                    moveX = posX - limitLeft;
                    posX = limitLeft;
                } 
				else
                {
                    moveX = 0;
                }
            }
            // upperX follows the view down but never goes below limitLeft.
            upperX = Math.max(posX, limitLeft);
        }
        if(posX < lowerX)
        {
            moveX += posX - lowerX;
            posX = lowerX;
        }
        if(posX < limitRight)
        {
            if(moveX > 0)
            {
                posX += moveX;
                if(posX > limitRight)
                {
					//hit the right bound
                    moveX = posX - limitRight;
                    posX = limitRight;
                } 
				else
                {
                    moveX = 0;
                }
            }
            lowerX = Math.min(posX, limitRight);
        }
        if(posY > maxPosY)
        {
			//out of top
            posY = maxPosY;
        }
        if(posY < minPosY)
        {
			//out of bottom
            posY = minPosY;
        }
    }

    /**
     * Clamps first, then shakes by 2 px while the count is 5 or more and by 1 px after. Even
     * counts move forward and odd counts back, so an 8-frame shake goes +2, -2, +2, -2, +1, -1,
     * +1, -1 and ends where it started.
     */
    private void applyMomentum()
    {
        if(momentumY > 0)
        {
            int stepY = momentumY >= 5 ? 2 : 1;
            if(posY > maxPosY)
            {
                posY = maxPosY;
            } else
            if(posY < minPosY)
            {
                posY = minPosY;
            }
            posY += (momentumY & 1) != 1 ? stepY : -stepY;
            momentumY--;
        }
        if(momentumX > 0)
        {
            int stepX = momentumX >= 5 ? 2 : 1;
            if(posX > upperX)
            {
                posX = upperX;
            } else
            if(posX < lowerX)
            {
                posX = lowerX;
            }
            posX += (momentumX & 1) != 1 ? stepX : -stepX;
            momentumX--;
        }
    }

    /**
     * Brings the ring buffer to the current offset. For each row or column that scrolls in, it
     * renumbers the slot at the far end, marks it dirty and moves the head. Then every dirty cell
     * is filled and redrawn.
     */
    private void updateBuffer()
    {
        int startCol = -posX / tileSize;
        int startRow = -posY / tileSize;
        int deltaCol = startCol - lastCol;
        int deltaRow = startRow - lastRow;
        if(deltaCol == 0 && deltaRow == 0)
        {
            return;
        }
        lastCol = startCol;
        lastRow = startRow;
		
		// A jump larger than the buffer would wrap the ring onto itself, so the whole buffer is
		// rebuilt.
		if(deltaCol > colCount || deltaCol < -colCount || deltaRow > rowCount || deltaRow < -rowCount)
        {
            redraw();
            return;
        }
        if(deltaCol > 0)
        {
            // Numbering continues from the slot before colHead, the current rightmost: if that
            // slot shows column 11, the new slot shows 12.
            byte index = colIndex[(colHead - 1 + colCount) % colCount];
            int col = deltaCol;
            while(--col >= 0) 
            {
                colIndex[colHead] = ++index;
                int row = rowCount;
                while(--row >= 0) 
                {
                    // Decrementing instead of setting -1 keeps the mark when a row pass also hits
                    // the cell; any negative value means redraw.
                    dirtyCells[row][colHead]--;
                }
                colHead = (colHead + colCount + 1) % colCount;
            }

        } else
        if(deltaCol < 0)
        {
            // Moving left, the head steps back and its slot takes the column before the old
            // leftmost.
            byte index = colIndex[colHead];
            int col = -deltaCol;
            while(--col >= 0) 
            {
                colHead = (colHead + colCount - 1) % colCount;
                colIndex[colHead] = --index;
                int row = rowCount;
                while(--row >= 0) 
                {
                    dirtyCells[row][colHead]--;
                }
            }
        }
        if(deltaRow > 0)
        {
            byte index = rowIndex[(rowHead - 1 + rowCount) % rowCount];
            int row = deltaRow;
            while(--row >= 0) 
            {
                rowIndex[rowHead] = ++index;
                int col = colCount;
                while(--col >= 0) 
                {
                    dirtyCells[rowHead][col]--;
                }
				
                rowHead = (rowHead + rowCount + 1) % rowCount;
            }

        } else
        if(deltaRow < 0)
        {
            byte index = rowIndex[rowHead];
            int row = -deltaRow;
            while(--row >= 0)
            {
                rowHead = (rowHead + rowCount - 1) % rowCount;
                rowIndex[rowHead] = --index;
                int col = colCount;
                while(--col >= 0) 
                {
                    dirtyCells[rowHead][col]--;
                }

            }
        }
        int row = rowCount;
        // x/y are pixel positions inside the buffer, not on screen.
        for(int y = row * tileSize - tileSize; --row >= 0;) 
        {
            int col =  colCount;
            for(int x = col * tileSize - tileSize; --col >= 0; x -= tileSize) 
            {
                if(dirtyCells[row][col] < 0)
                {
                    // drawTile leaves the clip on its tile, so each fill sets its own.
                    bufferGraphics.setClip(x, y, tileSize, tileSize);
                    bufferGraphics.fillRect(x, y, tileSize, tileSize);
                    // The mark is cleared before the map checks, so cells outside the map keep
                    // just the fill.
                    dirtyCells[row][col] = 0;
                    int tileRow = rowIndex[row];
                    if(tileRow >= 0 && tileRow < rows)
                    {
                        int tileCol = colIndex[col];
                        if( hasBounds)
						{
							if ( tileCol < 0 || tileCol >= cols)continue;
						}
						else
						{
							tileCol %= cols;
							if(tileCol < 0)
							{
								tileCol += cols;
							}
						}
							
                        int tileIndex = tiles[tileRow][tileCol] & 255;
                        if(tileIndex > 0)
                        {
                            drawTile(bufferGraphics, x, y, tileIndex, false);
                        }
                    }
                }
            }

            y -= tileSize;
        }

    }

    /**
     * Direct drawing when no buffer is built. Columns never wrap on this path.
     */
    private void drawVisibleTiles()
    {	
		int startRow = -posY / tileSize;
        int startCol = -posX / tileSize;
        // Remainders are zero or negative for non-positive offsets, so drawing starts at or past
        // the edge: posY -20 with 16-px tiles gives -4.
        int y = posY % tileSize;
        int startX = posX % tileSize;
		int endX = BaseCanvas.screenWidth;
		int endY = BaseCanvas.clipY + BaseCanvas.clipHeight;
        for(int row = startRow; y < endY && row < rows; row++)
        {
            if(row >= 0)
            {
                int col = startCol;
                int x = startX;
                while(x < endX && col < cols) 
                {
                    if(col >= 0)
                    {
                        int tileIndex = tiles[row][col] & 255;
                        if(tileIndex > 0)
                        {
                            // unbuilt is true on this path, so drawTile intersects with the
                            // viewport clip.
                            drawTile(BaseCanvas.currentGraphics, x, y, tileIndex, unbuilt);
                        }
                    }
                    col++;
                    x += tileSize;
                }

            }
            y += tileSize;
        }

    }

    /**
     * The whole tileset is drawn shifted so the tile lands at (x,y), and the clip confines it to
     * one square. tile must be a slot filled by setTileset. viewport true intersects with the
     * viewport instead of replacing the clip.
     */
    private void drawTile(Graphics g, int x, int y, int tile, boolean viewport)
    {
        if (GameCanvas.isChecksum14Invalid ())
            return;
        if(viewport)
        {
            BaseCanvas.clipToViewport();
            g.clipRect(x, y, tileSize, tileSize);
        } else
        {
            g.setClip(x, y, tileSize, tileSize);
        }
        // Example: tile 8 at (48,16) drawn at (100,50) places the image at (52,34).
        g.drawImage(tileImage, x - tileOffsetX[tile], y - tileOffsetY[tile], 0);
    }

    /**
     * About a tenth of delta, plus one away from zero, so any non-zero input moves at least 1.
     * Example: 100 gives 11, 30 gives 3, -5 gives -1.
     */
    private int scaleDelta(int delta)
    {
        if(delta == 0)
        {
            return 0;
        }
		//divided by 11 or 10.
        int sign = delta <= 0 ? -1 : 1;
        if(delta > 60 || delta < -60)
        {
            return delta / 10 + sign;
        } else
        {
            return delta / 11 + sign;
        }
    }

    /**
     * For a still target, moves a fixed 1, 2 or 4 px by distance (under 8, under 32, otherwise).
     * For a moving target, moves about a tenth plus one: delta 100 gives 11. Returns 0 when
     * GameCanvas.isChecksum14Invalid() is true.
     */
    private int computeDelta(int delta, int targetSpeed)
    {
        if (GameCanvas.isChecksum14Invalid ())
            return 0;
        if(delta == 0)
        {
            return 0;
        }
        if(targetSpeed == 0)
        {
            int step;
            if(delta > 0)
            {
                if(delta < 8)
                {
                    step = 1;
                } 
				else
               if(delta < 32)
                {
                    step = 2;
                } 
				else
                {
                    step = 4;
                }
            } 
			else
            if(delta > -8)
            {
                step = -1;
            } 
			else
            if(delta > -32)
            {
                step = -2;
            } 
			else
            {	
                step = -4;
            }
            return step;
        }
        int sign = delta <= 0 ? -1 : 1;
        if(delta > 60 || delta < -60)
        {
            return delta / 10 + sign;
        } 
		else
        {
            return delta / 11 + sign;
        }
    }

    /**
     * Adds half the spare height to top: mapHeight 320, height 208 and top 0 give 56.
     */
    private int centerOffset(int top, int height)
    {
        return top +(mapHeight - height >> 1);
    }

    /**
     * Example: bottom 208 on a 320-px map gives -112.
     */
    private void setBottomLimit(int bottom)
    {
        minPosY = bottom - mapHeight;
    }
}
