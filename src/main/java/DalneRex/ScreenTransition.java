/*
 * Drives full-screen transitions as a small state machine. setMode picks a mode and prepares its
 * state. update advances it once per tick and returns true when it is done. drawFrame draws the
 * current frame using the static graphics and sprites stored by setup. Modes 1 to 4 grow or shrink
 * a grid of squares, 12 and 13 play tile frames over that grid, 14 and 15 sweep a ragged edge
 * across the screen, and 5 to 8 hand off to paint, whose own phase field animates sliding bars or
 * top and bottom shutters. The grid, tile and sweep modes end on mode 11, which blanks the screen,
 * or mode 10, which draws nothing.
 */
package DalneRex;

import java.util.Random;

import javax.microedition.lcdui.Image;

final class ScreenTransition
{
    /**
     * Static, so all instances share one sequence; only the sweep modes 14 and 15 use it.
     */
    static Random random = new Random();
    static SpriteCache sprites;
    static nokia20.ScreenHelper graphics;
    public int barPitch;
    public int maxOffset;
    public int offset;
    public int speed;
    public int stagger;
    public int color;
    public int phase;
    public int posX;
    public int posY;
    public int width;
    int height;
    public int barHeight;
    /**
     * Bit 1 draws the shutter divider lines, bit 2 marks the animation finished and bit 4 freezes
     * offset in paint.
     */
    int flags;
    int lineColor;
    int cellSize = 32;
    int step = 8;
    int mode;
    /**
     * grid[row][col] is how far each cell's square has grown. rowCounts[row] is how many leading
     * cells of a row are growing in modes 1 and 2, but in modes 14 and 15 it holds one jitter
     * value per screen row.
     */
    int[][] grid;
    int[] rowCounts;
    /**
     * offsets[i] = i * cellSize, used both as the x of column i and as the y of row i.
     */
    int[] offsets;
    int cols;
    int rows;
    /**
     * Means the number of active rows in modes 1 and 2, the tile frame in modes 12 and 13, and the
     * sweep position in pixels in modes 14 and 15.
     */
    int counter;

    ScreenTransition()
    {
    }

    final void setup(nokia20.ScreenHelper g, SpriteCache s)
    {
        // Stored statically, so the last setup call decides what every instance draws with.
        graphics = g;
        sprites = s;
        mode = 11;
        // Starts in mode 10, where update reports done and drawFrame draws nothing.
        mode = 10;
    }

    private void reset()
    {
        // Restores defaults before each setMode. step 8 is the per-tick growth of grid cells,
        // which modes 14 and 15 raise to 24.
        posX = 0;
        posY = 0;
        barPitch = 22;
        stagger = 2;
        speed = 2;
        phase = 0;
        step = 8;
    }

    final void paint(nokia20.ScreenHelper g)
    {
        int barCount = 0;
        if(phase < 5 || phase == 15)
        {
            // Phase 0 is idle; the barPitch check also keeps the division below from dividing by
            // zero.
            if(phase == 0 || barPitch == 0)
            {
                return;
            }
            barCount = width / barPitch + 1;
        }
        // The first switch advances the phase. Entry phases 1, 3, 7, 10 and 12 set the start
        // offset and step to the phase that moves it. Moving phases change offset by speed each
        // call until it reaches 0 or maxOffset, then set the finished bit and go to a rest phase:
        // 15, 9 and 14 keep drawing the final frame, and 0 draws nothing.
        switch(phase)
        {
        case 1: // '\001'
        case 3: // '\003'
            offset = 0;
            phase++;
            break;

        case 2: // '\002'
            // Bit 4 holds offset still, but the frame is still drawn below.
            if((flags & 4) != 0)
            {
                break;
            }
            offset += speed;
            if(offset > maxOffset)
            {
                offset = maxOffset;
                phase = 15;
                markFinished();
            }
            break;

        case 4: // '\004'
            if((flags & 4) != 0)
            {
                break;
            }
            offset += speed;
            if(offset > maxOffset)
            {
                offset = maxOffset;
                phase = 0;
                markFinished();
            }
            break;

        case 6: // '\006'
            if((flags & 4) != 0)
            {
                break;
            }
            offset += speed;
            if(offset > maxOffset)
            {
                offset = maxOffset;
                phase = 9;
                markFinished();
            }
            break;

        case 8: // '\b'
        case 13: // '\r'
            if((flags & 4) != 0)
            {
                break;
            }
            offset -= speed;
            if(offset < 0)
            {
                offset = 0;
                phase = 0;
                markFinished();
            }
            break;

        case 11: // '\013'
            if((flags & 4) != 0)
            {
                break;
            }
            offset += speed;
            if(offset > maxOffset)
            {
                offset = maxOffset;
                phase = 14;
                markFinished();
            }
            break;


        case 7: // '\007'
        case 10: // '\n'
        case 12: // '\f'
            // Reopening shutters start fully closed; mode 7 sets barHeight to screenHeight/2 + 3.
            offset = barHeight;
            phase++;
            break;
        }
        // Draws from the phase just updated, so a phase change above shows in this same call.
        switch(phase)
        {
        case 2: // '\002'
        case 15: // '\017'
            for(int bar = 0; bar < barCount; bar++)
            {
                int barX = posX + bar * barPitch;
                // Each bar starts stagger pixels behind the one before. With barPitch 32, stagger 10
                // and offset 0, bar 0 is 10 wide, bar 1 is 0 and bar 2 is negative; at offset 88
                // every bar is capped to 32.
                int barWidth = (barPitch / 3) + offset - bar * stagger;
                if(barWidth >= barPitch)
                {
                    barWidth = barPitch;
                }
                g.fillRect(barX, posY, barWidth, barHeight, color);
            }

            break;

        case 4: // '\004'
            for(int bar = 0; bar < barCount; bar++)
            {
                // Each bar's right edge stays at posX + (bar+1) * barPitch while its left edge
                // moves right, so bar n is gone once offset reaches barPitch + n * stagger. With
                // pitch 32 and stagger 10, bar 5 clears at offset 82, under maxOffset 88.
                int barX = posX + (bar * barPitch - (bar * stagger)) + offset;
                int barWidth = (barPitch + bar * stagger) - offset;
                if(barWidth <= 0)
                {
                    barWidth = 0;
                }
                g.fillRect(barX, posY, barWidth, barHeight, color);
            }

            break;

        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
            // The top band grows down from posY and the bottom band grows up from height. With
            // maxOffset screenHeight/2 + 3 they overlap by 6 pixels when closed: for height 208,
            // the top covers 0 to 107 and the bottom covers 101 to 208.
            g.fillRect(posX, posY, width, offset, color);
            if((flags & 1) != 0)
            {
                // Divider lines sit 3 pixels inside each band's moving edge.
                g.drawLine(posX, ((posY + offset) - 3), posX + width, ((posY + offset) - 3), lineColor);
            }
            g.fillRect(posX, height - offset, width, offset, color);
            if((flags & 1) != 0)
            {
                g.drawLine(posX, (height - offset) + 3, width, (height - offset) + 3, lineColor);
            }
            break;

        case 11: // '\013'
        case 13: // '\r'
        case 14: // '\016'
            // A band of height offset centred vertically: with height 200 and offset 50 it starts
            // at y 75.
            g.fillRect(posX, (height - offset) >> 1, width, offset, color);
            break;
        }
    }

    /**
     * Here barStagger is the per-bar stagger, clamped to one bar, and slideSpeed is the speed. With a
     * 176-pixel screen, barPitch 32 and stagger 10: 5 whole bars, maxOffset 4 * 22 = 88.
     */
    private void initSlide(int x, int y, int w, int h, int pitch, int startPhase, int slideSpeed, int barStagger, int fillColor)
    {
        flags = 0;
        if(barStagger > pitch)
        {
            barStagger = pitch;
        }
        int wholeBars = w / pitch;
        maxOffset = (wholeBars - 1) * (pitch - barStagger);
        this.barPitch = pitch;
        // h is passed as barHeight, so the bars span the full height; height and lineColor get 0.
        assignFields(x, y, w, h, startPhase, slideSpeed, barStagger, maxOffset, fillColor, 0, 0, 0, 0);
    }

    /**
     * Replacing flags also clears the finished bit. paramBarHeight sets barHeight, paramLineColor sets lineColor
     * and paramHeight sets height.
     */
    private void assignFields(int paramX, int paramY, int paramW, int paramBarHeight, int paramPhase, int paramSpeed, int paramStagger, int paramMaxOffset, int paramColor, int paramFlags, int paramLineColor, int midScreen, int paramHeight)
    {
        color = paramColor;
        phase = paramPhase;
        maxOffset = paramMaxOffset;
        width = paramW;
        barHeight = paramBarHeight;
        speed = paramSpeed;
        posX = paramX;
        posY = paramY;
        stagger = paramStagger;
        flags = paramFlags;
        lineColor = paramLineColor;
        height = paramHeight;
    }

    final void setMode(int newMode)
    {
		mode = newMode;
		counter = 1;
		reset();
		switch(mode)
		{
		    case 11:
		    default:
		        break;

		    case 10:
		        break;

		    case 7: // '\007'
		        // Mode 7 reopens the shutters: start phase 7, speed 24 and flags 1 for divider
		        // lines.
		        assignFields(0, 0, nokia20.ScreenHelper.screenWidth, (nokia20.ScreenHelper.screenHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 0xffffff, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight);
		        return;

		    case 8: // '\b'
		        // Mode 8 closes them: phase 6 grows offset from 0 to screenHeight/2 + 3 at 24 per
		        // call, then rests in phase 9.
		        assignFields(0, 0, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight, 6, 24, 0, (nokia20.ScreenHelper.screenHeight >> 1) + 3, 0, 1, 0xffffff, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight);
		        return;

		    case 5: // '\005'
		        // Mode 5 starts in phase 3, so the bars shrink away. Mode 6 starts in phase 1, so
		        // the bars grow over the screen and stay drawn in phase 15.
		        initSlide(0, 0, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight, cellSize, 3, 6, cellSize / 3, 0);
		        return;

		    case 6: // '\006'
		        initSlide(0, 0, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight, cellSize, 1, 6, cellSize / 3, 0);
		        return;

		    case 13: // '\r'
		        // Modes 12 and 13 break to the grid setup below, because their tile drawing uses
		        // cols, rows and offsets. Mode 13 counts frames up from 0; mode 12 counts down
		        // from 4.
		        counter = 0;
		        break;

		    case 12: // '\f'
		        counter = 4;
		        break;

		    case 14: // '\016'
		    case 15: // '\017'
		        counter = 0;
		        rowCounts = new int[nokia20.ScreenHelper.screenHeight];
		        for(int i = 0; i < nokia20.ScreenHelper.screenHeight; i++)
		        {
		            // One jitter value per screen row, from 0 to 19; the mask makes nextInt
		            // non-negative before the modulo.
		            rowCounts[i] = (random.nextInt() & 0x7fffffff) % 20;
		        }

		        step = 24;
		        return;
		}
		// Rounds up so that a partial cell at the edge is covered: 176 / 32 is 5 remainder 16,
		// which gives 6 columns.
		cols = nokia20.ScreenHelper.screenWidth / cellSize;
		if(nokia20.ScreenHelper.screenWidth % cellSize > 0)
		{
		    cols++;
		}
		rows = nokia20.ScreenHelper.screenHeight / cellSize;
		if(nokia20.ScreenHelper.screenHeight % cellSize > 0)
		{
		    rows++;
		}
		// These arrays hold 10 rows, and offsets is also indexed by column, so rows and cols must
		// each stay at most 10 (320 pixels at cellSize 32).
		rowCounts = new int[10];
		grid = new int[10][cols];
		offsets = new int[10];
		for(int i = 0; i < 10; i++)
		{
		    // Each row starts with one growing cell; a row only grows once counter admits it.
		    rowCounts[i] = 1;
		    offsets[i] = i * cellSize;
		    for(int col = 0; col < cols; col++)
		    {
		        grid[i][col] = 0;
		    }

		}
    }

    /**
     * Called once per tick. Returns true once the current mode is done, and keeps returning true
     * while the mode is 10 or 11 or a finished paint mode.
     */
    final boolean update()
    {
		switch(mode)
		{
		default:
		    break;

		case 12: // '\f'
		    // counter goes from 4 to -1 on the fifth call.
		    counter--;
		    if(counter < 0)
		    {
		        release();
		        mode = 10;
		        return true;
		    }
		    break;

		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		    if(isFinished())
		    {
		        release();
		        return true;
		    }
		    break;

		case 1: // '\001'
		case 2: // '\002'
		    // Builds a diagonal wave. Each active row grows its leading cells by step, capped at
		    // cellSize. Once the row's newest cell reaches half a cell, the next cell joins, and
		    // if that newest cell was the row's first, another row starts. With step 8 and
		    // cellSize 32, cell (0,0) reaches 16 on the second call, so row 1 and cell (0,1) both
		    // start then.
		    for(int i = 0; i < counter; i++)
		    {
		        for(int col = 0; col < rowCounts[i]; col++)
		        {
		            grid[i][col] += step;
		            if(grid[i][col] > cellSize)
		            {
		                grid[i][col] = cellSize;
		            }
		        }

		        if(grid[i][rowCounts[i] - 1] >= cellSize / 2 && rowCounts[i] < cols)
		        {
		            if(rowCounts[i] == 1)
		            {
		                counter++;
		                if(counter >= rows)
		                {
		                    counter = rows;
		                }
		            }
		            rowCounts[i]++;
		        }
		    }

		    break;

		case 3: // '\003'
		case 4: // '\004'
		    // Modes 3 and 4 grow every cell together; for all grid modes, completion is detected
		    // in drawFrame.
		    for(int i = 0; i < rows; i++)
		    {
		        for(int col = 0; col < cols; col++)
		        {
		            grid[i][col] += step;
		        }

		    }

		    break;

		case 13: // '\r'
		    // counter goes from 0 past 4 on the fifth call.
		    counter++;
		    if(counter > 4)
		    {
		        release();
		        mode = 11;
		        return true;
		    }
		    break;

		case 10: // '\n'
		case 11: // '\013'
		    return true;

		case 14: // '\016'
		    // The sweep moves by step (24) per update plus 3 per drawFrame. The 30-pixel margin
		    // exceeds the largest jitter of 19, so the ragged edge fully leaves the screen.
		    counter += step;
		    if(counter > nokia20.ScreenHelper.screenWidth + 30)
		    {
		        release();
		        mode = 10;
		        return true;
		    }
		    break;

		case 15: // '\017'
		    counter += step;
		    if(counter > nokia20.ScreenHelper.screenWidth + 30)
		    {
		        release();
		        mode = 11;
		        return true;
		    }
		    break;
		}
		return false;
    }

    private void release()
    {
        // Drops the grid arrays and requests garbage collection.
        rowCounts = null;
        grid = null;
        offsets = null;
        System.gc();
    }

    final void drawFrame()
    {
		int i;
		int col;
		if(mode == 14)
		{
		    // Mode 14 reveals the screen: colour 0 fills from counter to the right edge, and each
		    // row's fill starts a fresh random 0 to 19 pixels further left, giving a ragged edge.
		    // fillArea gets end coordinates as its third and fourth arguments here.
		    counter += 3;
		    graphics.fillArea(counter, 0, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight, 0);
		    for(i = 0; i < nokia20.ScreenHelper.screenHeight; i++)
		    {
		        rowCounts[i] = (random.nextInt() & 0x7fffffff) % 20;
		        graphics.fillArea(counter - rowCounts[i], i, nokia20.ScreenHelper.screenWidth, i + 1, 0);
		    }

		    return;
		}
		if(mode == 15)
		{
		    // Mode 15 covers the screen: it fills from the left edge to counter and extends each
		    // row right by its jitter.
		    counter += 3;
		    graphics.fillArea(0, 0, counter, nokia20.ScreenHelper.screenHeight, 0);
		    for(i = 0; i < nokia20.ScreenHelper.screenHeight; i++)
		    {
		        rowCounts[i] = (random.nextInt() & 0x7fffffff) % 20;
		        graphics.fillArea(counter, i, counter + rowCounts[i], i + 1, 0);
		    }

		    return;
		}
		if(mode == 12 || mode == 13)
		{
		    // Draws tile frame counter, 32 by 32, at every grid cell; mode 12 plays frames 4 down
		    // to 0, and mode 13 plays 0 up to 4.
		    Image tileSheet = sprites.getImage(2);
		    for(i = cols - 1; i >= 0; i--)
		    {
		        for(col = rows - 1; col >= 0; col--)
		        {
		            graphics.drawFrame(tileSheet, counter, 32, 32, offsets[i], offsets[col]);
		        }

		    }

		    return;
		}
		if(mode >= 5 && mode <= 8)
		{
		    paint(graphics);
		    return;
		}
		if(mode == 11)
		{
		    graphics.fillArea(0, 0, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight, 0);
		    return;
		}
		// After release, rowCounts is null, so a finished grid mode draws nothing more.
		if(rowCounts == null || mode == 10)
		{
		    return;
		}
		for(i = 0; i < rows; i++)
		{
		    int y = offsets[i];
		    for(col = 0; col < cols; col++)
		    {
		        int x = offsets[col];
		        int squareSize = 0;
		        // Modes 2 and 4 grow each square to cover its cell; modes 1 and 3 shrink it to
		        // uncover the cell.
		        if(mode == 2 || mode == 4)
		        {
		            squareSize = grid[i][col];
		        } else
		        if(mode == 1 || mode == 3)
		        {
		            squareSize = cellSize - grid[i][col];
		        }
		        // Centres the square in its cell: squareSize 8 in a 32-pixel cell is inset by 12.
		        int inset = (cellSize - squareSize) >> 1;
		        graphics.fillArea(x + inset, y + inset, (x + inset) + squareSize, (y + inset) + squareSize, 0);
		    }

		}

		// The bottom-right cell is the last to fill in modes 1 and 2, so the run ends when it
		// reaches full size. Covering modes then rest on 11, and uncovering modes on 10.
		if(grid[rows - 1][cols - 1] >= cellSize)
		{
		    if(mode != 2 && mode != 4)
		    {
		        mode = 10;
		    } else
		    {
		        mode = 11;
		    }
		    release();
		}
    }

    private boolean isFinished()
    {
        // Bit 2 is set by markFinished when paint's offset reaches its limit; it is cleared
        // whenever assignFields replaces flags.
        return (flags & 2) != 0;
    }

    private void markFinished()
    {
        flags |= 2;
    }
}
