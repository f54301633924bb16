/*
 * Animates an image assembling itself column by column: the image is cut into a grid, and in each
 * column rows fall one at a time from startY and stack up from targetY, bottom image row first.
 * init must run first, since it sizes the per-column arrays and picks each column's first speed
 * and delay. After that, drawColumns is called once per frame and both moves and draws every
 * column. Speeds and delays come from randomInRange, which walks a shuffled 100-entry permutation
 * and reshuffles it after each 100 draws.
 */
package DalneRex;

import java.util.Random;

import javax.microedition.lcdui.Image;

final class ColumnWaveEffect
{
    /**
     * Fills list[0..range-1] with 0..range-1, then walks down from the end, swapping each position
     * i with a random j below i.
     */
    private static void shuffleIndices(int[] list, int range)
    {
        for(int i = range - 1; i >= 0; i--)
        {
            list[i] = i;
        }
        for(int i = range - 1; i > 0; i--)
        {
            int j = (rng.nextInt() & 0x7fffffff) % i;
            // The add-and-subtract swap would zero the entry if both indices were equal, which
            // this test excludes.
            if(i != j) swapEntries(list, i, j);
        }
        return;
    }

    private static void swapEntries(int[] list, int i, int j)
    {
        list[i] += list[j];
        list[j] = list[i] - list[j];
        list[i] -= list[j];
    }

    /**
     * The image must load, and cellWidth and cellHeight must be positive. Rows and columns are
     * rounded up, so for example a 50-pixel width with 16-pixel columns gives 4 columns.
     */
    final void init(SpriteCache imager, int cellWidth, int cellHeight, int destX, int destY, int startY, int imgIndex, int minSpeed, int maxSpeed, int delayMax)
    {
        imageIndex = imgIndex;
        Image img = imager.getImage(imageIndex);
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        colWidth = cellWidth;
        rowHeight = cellHeight;
        originX = destX;
        targetY = destY;
        this.startY = startY;
        rows = imageHeight / rowHeight + (imageHeight % rowHeight > 0 ? 1 : 0);
        columns = imageWidth / colWidth + (imageWidth % colWidth > 0 ? 1 : 0);
        // Raises the landing line by the width left past the last full column; for example, a
        // 50-pixel width with 16-pixel columns raises it by 2.
        targetY -= imageWidth % colWidth;
        landedRows = new int[columns];
        yPos = new int[columns];
        steps = new int[columns];
        columnDone = new int[columns];
        delays = new int[columns];
        this.minStep = minSpeed;
        this.maxStep = maxSpeed;
        this.delayMax = delayMax;
        // The permutation must be shuffled before the random draws below read it.
        resetOrder();
        for(int i = 0; i < columns; i++)
        {
            steps[i] = randomInRange(maxStep, minStep);
            // With delayMax of 1 or less every delay stays 0, so all columns start moving at once.
            if(this.delayMax > 1) {
                delays[i] = randomInRange(this.delayMax, 1);
            }
            yPos[i] = this.startY;
            columnDone[i] = -1;
        }

        return;
    }

    /**
     * Returns a value from min up to max-1 built from the next permutation entry; for example,
     * entry 37 with max 8 and min 2 gives 37%6+2 = 3, and an entry of 0 gives min. After the 100th
     * draw tableIndex becomes -1, so the next call reshuffles.
     */
    private int randomInRange(int max, int min)
    {
        int offset;
        if(tableIndex < 0) resetOrder();
        int range = max - min;
        if(shuffledValues[tableIndex] > 0)
        {
            offset = shuffledValues[tableIndex] % range + min;
        } else
        {
            offset = min;
        }
        tableIndex++;
        if(tableIndex == 100)
        {
            tableIndex = -1;
        }
        return offset;
    }
    private void resetOrder()
    {
        tableIndex = 0;
        shuffleIndices(shuffledValues, 100);
    }

    final int drawColumns(nokia20.ScreenHelper graphics, SpriteCache imager)
    {
        Image img = imager.getImage(imageIndex);
        for(int i = columns - 1; i >= 0; i--)
        {
            int ox = i * colWidth;
            // This is the height of the stack still to come above the landed rows. For example,
            // rows 5 and landedRows 2 give 3*rowHeight.
            int pendingHeight = rowHeight * (rows - landedRows[i]);
            // A column still counting down its delay neither draws nor moves its falling piece,
            // but its landed part is still drawn below.
            if (delays[i] > 0)
            {
                delays[i]--;
            }
            else
            {
                // The falling piece is the next image row counted from the bottom; for example,
                // imageHeight 40, rowHeight 10 and 1 landed row copy from source y 20.
                if(landedRows[i] < rows)
                    graphics.drawRegion(img, ox, imageHeight - rowHeight * (landedRows[i] + 1), colWidth, rowHeight, originX + ox, yPos[i]);
                // The piece keeps falling while its bottom after one more step stays above the top
                // of the landed stack at targetY+pendingHeight.
                if(yPos[i] + rowHeight + steps[i] < targetY + pendingHeight)
                {
                    yPos[i] += steps[i];
                }
                else
                {
                    // Once every row has landed, nothing is drawn in flight, but yPos keeps
                    // stepping until it reaches targetY, and only then is the column marked done.
                    if(landedRows[i] < rows)
                    {
                        landedRows[i]++;
                        yPos[i] = startY;
                        steps[i] = randomInRange(maxStep, minStep);
                        if(delayMax > 1) {
                            delays[i] = randomInRange(delayMax, 1);
                        }
                    } else
                    {
                        columnDone[i] = 0;
                    }
                    // Recomputed so the landed stack drawn below already includes a row that just
                    // landed.
                    pendingHeight = rowHeight * (rows - landedRows[i]);
                }
            }
            // The landed part is the bottom landedHeight pixels of the image, drawn below the remaining gap.
            int landedHeight = rowHeight * landedRows[i];
            graphics.drawRegion(img, ox, imageHeight - landedHeight, colWidth, landedHeight, originX + ox, targetY + pendingHeight);
        }

        // Each unfinished column adds -1, so 4 columns with one done give -3, and 0 means every
        // column is done.
        int remaining = 0;
        for(int i = 0; i < columns; i++)
            remaining += columnDone[i];

        return remaining;
    }

    /**
     * Shared by all instances and used only to reshuffle the permutation.
     */
    static Random rng = new Random();
    int imageIndex;
    int imageWidth;
    int imageHeight;
    int colWidth;
    int rowHeight;
    int originX;
    int targetY;
    int startY;
    int minStep;
    int maxStep;
    int rows;
    int columns;
    /**
     * Per column, rows landed so far, counted from the image bottom.
     */
    int[] landedRows;
    /**
     * Per column, screen y of the falling piece.
     */
    int[] yPos;
    /**
     * Per column, pixels the falling piece moves each frame, drawn again for each new row.
     */
    int[] steps;
    /**
     * Permutation of 0..99 read by randomInRange; tableIndex is the next entry, or -1 when it must
     * be reshuffled.
     */
    int[] shuffledValues = new int[100];
    int tableIndex;
    /**
     * Per column, frames left to wait; it counts down only while positive.
     */
    int[] delays;
    /**
     * Per column, -1 while unfinished and 0 once done, summed by drawColumns.
     */
    int[] columnDone;
    int delayMax;
}
