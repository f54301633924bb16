/*
 * Shows a dialog box that reveals text one character at a time inside a frame of 12-pixel tiles,
 * optionally with two sliding speaker portraits. setup stores the shared drawing, sprite, input
 * and script objects and leaves the box closed. initText or initMessage opens it; initMessage
 * loads its string from a msgN.bin resource through getMessage. Each frame, update turns key
 * presses and an optional timer into skip and confirm bits in flags, and render redraws the
 * current page, acts on %-codes in the text and breaks pages. A confirm at the end of the text
 * closes the box through dispose unless flag 0x200000 or 0x800 is set.
 */
package DalneRex;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class MessageBox
{

    /**
     * Collects the characters of a %T title; it is static, so every MessageBox shares it.
     */
    static StringBuffer titleBuffer = new StringBuffer();
    /**
     * Digit from the last %A code; initText and initMessage reset it to 2, which changes no
     * dimming.
     */
    static int speaker = 0;
    /**
     * These collaborators are static and assigned by setup, so setup must run before initText,
     * initMessage or render, and calling setup on any instance replaces them for all.
     */
    static ActionScriptRunner scriptRunner;
    static nokia20.ScreenHelper renderer;
    /**
     * Indexed by the digit after %C minus '0'; index 0 is the default used when a box opens with
     * both colors zero.
     */
    static int textColors[] = { 15786496, 0, 0xf00000, 0xf0f0f0, 0xf0f0f0, 0, 0xffffff, 0, 0, 0 };
    /**
     * Shadow color paired with the same %C digit.
     */
    static int shadowColors[] = { 13401088, 0, 0, 820480, 1776, 13369344, 8355711, 0, 0 };
    static SpriteCache sprites;
    static nokia20.FramePacer gameLoop;
    static nokia20.LzRecordStore recordStore;
    /**
     * Color offsets for drawPortrait, row tint - 1; render dims a portrait with tint 5, row (50,
     * 50, 50).
     */
    static int tintColors[][] = { {
        100, 100, 100
    }, {
        50, 50, 50
    }, {
        200, -100, -100
    }, {
        -40, -40, 100
    }, {
        50, 50, 50
    }
};
/**
 * Caller mode bits plus state bits: 0x1000000 closed, 0x20000 skip, 0x4000000 page full, 0x8000000
 * confirmed, 0x2000000 end reached, 0x10000000 waiting at end, 0x4000 portrait mode.
 */
int flags;
/**
 * Current frame width in tiles; it starts at 0 and grows toward targetColumns when an opening bit
 * in 0xe0 is set.
 */
int columns;
int rows;
int targetColumns;
/**
 * Index where the current page starts; render redraws from here on every call.
 */
int textPos;
/**
 * Render calls between revealed characters; delayCounter counts them down.
 */
int delay;
short boxWidth;
short boxHeight;
int lineHeight;
int textColor;
String text;
int shadowColor;
int fontStyle;
int boxY;
int boxX;
int delayCounter;
/**
 * Per side, 1 draws that portrait tinted; set by %A.
 */
int dimmed[] = new int[2];
/**
 * Current x of the left and right portrait, moved 20 pixels per render by %G and %O.
 */
int portraitX[] = new int[2];
int titleColumns;
short paddingX;
String title;
short paddingY;
/**
 * Per side, 1 once the portrait has slid fully in, 0 once it has left.
 */
int portraitShown[] = new int[2];
Item portraits[] = new Item[2];
/**
 * Shifts each side's icon: the left icon lands at portraitX - 5, the right at portraitX - 21.
 */
final int portraitOffsets[] = {8, -8};
/**
 * Text index up to which characters are already revealed; characters past it wait on delayCounter.
 */
int shownPos;
/**
 * Timeout counted in update calls; 0 or less turns off auto-confirm.
 */
long duration;
long elapsed;


MessageBox()
{
}

/**
 * Stores the shared objects and sets only the closed bit, so update and render do nothing and
 * isDone is true until an init call replaces flags.
 */
final void setup(nokia20.ScreenHelper canvas, SpriteCache spriteCache, nokia20.FramePacer loop, nokia20.LzRecordStore store, 
        ActionScriptRunner runner)
{
    renderer = canvas;
    sprites = spriteCache;
    gameLoop = loop;
    recordStore = store;
    scriptRunner = runner;
    delayCounter = 3;
    delay = 3;
    flags = 0x1000000;
    text = null;
    title = null;
}

/**
 * Opens a box on the given string, rounding width and height up to whole tiles: width 100 gives 8
 * remainder 4, so 9 columns and boxWidth 108. The reserved parameters are not read.
 */
final void initText(String s, int x, int y, int reserved1, int reserved2, int reserved3, int width, int height, 
        long time, int mode)
{
    // Portrait mode creates both portraits and parks them 120 pixels beyond each screen edge, from
    // where %G slides them in.
    if((mode & 0x4000) != 0)
    {
        for(int i = 0; i < 2; i++)
        {
            portraits[i] = new Item();
            portraits[i].animId = 80;
            portraitShown[i] = 0;
        }

        portraitX[0] = -120;
        portraitX[1] = nokia20.ScreenHelper.screenWidth + 120;
    }
    speaker = 2;
    title = null;
    text = null;
    text = s;
    // mode replaces all flags, which also clears the closed bit left by setup or dispose.
    flags = mode;
    fontStyle = 1;
    lineHeight = renderer.fontHeight + 1;
    columns = width / 12;
    if(width % 12 != 0)
        columns++;
    rows = height / 12;
    if(height % 12 != 0)
        rows++;
    boxWidth = (short)(columns * 12);
    boxHeight = (short)(rows * 12);
    targetColumns = columns;
    // Any opening-animation bit starts the frame at zero width; render widens it back to
    // targetColumns.
    if((flags & 0xe0) != 0)
        columns = 0;
    duration = time;
    elapsed = 0L;
    boxX = x;
    boxY = y;
    // Colors and padding carry over from the previous box, including a %C change; defaults apply
    // only when both values are zero.
    if(textColor == 0 && shadowColor == 0)
    {
        textColor = textColors[0];
        shadowColor = shadowColors[0];
    }
    if(paddingX == 0 && paddingY == 0)
    {
        paddingX = 10;
        paddingY = 10;
    }
    textPos = 0;
    shownPos = 0;
}

/**
 * Same as initText, but the text comes from getMessage, and boxWidth and boxHeight keep the exact
 * pixel size while columns and rows round up: width 100 gives 9 columns but boxWidth 100.
 */
final void initMessage(int id, int x, int y, int reserved1, int reserved2, int reserved3, int width, int height, 
        long time, int mode)
{
    if((mode & 0x4000) != 0)
    {
        for(int i = 0; i < 2; i++)
        {
            portraits[i] = new Item();
            portraits[i].animId = 80;
            portraitShown[i] = 0;
        }

        portraitX[0] = -120;
        portraitX[1] = nokia20.ScreenHelper.screenWidth + 120;
    }
    speaker = 2;
    title = null;
    text = null;
    text = getMessage(id);
    flags = mode;
    fontStyle = 1;
    lineHeight = renderer.fontHeight + 1;
    boxWidth = (short)width;
    boxHeight = (short)height;
    columns = width / 12;
    if(width % 12 != 0)
        columns++;
    rows = height / 12;
    if(height % 12 != 0)
        rows++;
    targetColumns = columns;
    if((flags & 0xe0) != 0)
        columns = 0;
    duration = time;
    elapsed = 0L;
    boxX = x;
    boxY = y;
    if(textColor == 0 && shadowColor == 0)
    {
        textColor = textColors[0];
        shadowColor = shadowColors[0];
    }
    if(paddingX == 0 && paddingY == 0)
    {
        paddingX = 10;
        paddingY = 10;
    }
    textPos = 0;
    shownPos = 0;
}

final void update()
{
    if((flags & 0x1000000) != 0)
        return;
    int confirm = 0;
    int pressed = 0;
    // Bit 0x400 ignores keys. The first four key pairs only request a skip; keys 117, 58 and 59
    // also confirm, which advances a full page or closes a finished box.
    if((flags & 0x400) == 0)
    {
        if(recordStore.isSingleOrEven(63) || recordStore.isSingleOrEven(114))
            pressed = 1;
        if(recordStore.isSingleOrEven(62) || recordStore.isSingleOrEven(120))
            pressed = 1;
        if(recordStore.isSingleOrEven(61) || recordStore.isSingleOrEven(116))
            pressed = 1;
        if(recordStore.isSingleOrEven(60) || recordStore.isSingleOrEven(118))
            pressed = 1;
        if(recordStore.isJustPressed(117) || recordStore.isJustPressed(58) || recordStore.isJustPressed(59))
        {
            confirm = 1;
            pressed = 1;
        }
    }
    // elapsed counts update calls: with duration 90, the 91st call and every one after it confirm.
    // render resets elapsed when a page advances.
    if(duration > 0L)
    {
        if(elapsed >= duration)
        {
            confirm = 1;
            pressed = 1;
        } else
        {
            elapsed++;
        }
    }
    if(pressed == 1)
        flags |= 0x20000;
    // A confirm only counts while a page is full or the text has ended; render then acts on
    // 0x8000000.
    if((flags & 0x4000000) != 0 && confirm == 1)
        flags |= 0x8000000;
    if((flags & 0x10000000) != 0 && confirm == 1)
        flags |= 0x8000000;
}

/**
 * Closes the box: render and update stop at the closed bit and isDone turns true.
 */
final void dispose()
{
    flags |= 0x1000000;
    text = null;
    title = null;
    // Leaves any timer already spent.
    elapsed = duration;
    if((flags & 0x4000) != 0)
    {
        for(int i = 0; i < 2; i++)
            portraits[i] = null;

    }
    flags &= nokia20.LzRecordStore.invert(0x1a020008);
    // Frees sprite frames 60 to 66, then asks for garbage collection.
    for(int frame = 60; frame <= 66; frame++)
        SpriteCache.clearFrame(frame);

    System.gc();
}

final boolean isDone()
{
    if((flags & 0x1000000) != 0)
        return true;
    else
        return false;
}

/**
 * Reads message id from /msgN.bin with N = (id >> 7) + 1 and entry id & 0x7f: id 300 reads entry
 * 44 of msg3.bin. Any exception, such as a missing resource, returns null.
 */
final String getMessage(int id)
{
    byte header[] = new byte[2];
    String s = null;
    try
    {
        InputStream stream;
        // 128 messages per file: a count, an offset table, then the message bytes
        nokia20.LzRecordStore.readFully(stream = getClass().getResourceAsStream("/msg" + ((id >> 7) + 1) + ".bin"), header);
        short entryCount;
        short offsets[] = new short[entryCount = nokia20.LzRecordStore.readShort(header, 0)];
        byte table[] = new byte[entryCount * 2];
        nokia20.LzRecordStore.readFully(stream, table);
        for(int k = 0; k < entryCount; k++)
            offsets[k] = nokia20.LzRecordStore.readShort(table, k * 2);

        stream.close();
        // Offsets count from the end of the table, which lies 2 + 2 * entryCount bytes into the
        // file.
        short dataStart = (short)(entryCount * 2 + 2);
        // A second stream is opened so that skipFully counts from the start of the file.
        InputStream dataStream = getClass().getResourceAsStream("/msg" + ((id >> 7) + 1) + ".bin");
        int entry = id & 0x7f;
        nokia20.LzRecordStore.skipFully(dataStream, dataStart + offsets[entry]);
        // An entry's length is the next offset minus its own, so reading entry k needs offset k +
        // 1 in the table.
        byte data[] = new byte[offsets[entry + 1] - offsets[entry]];
        nokia20.LzRecordStore.readFully(dataStream, data);
        dataStream.close();
        s = nokia20.LzRecordStore.decodeUtf8(data);
        return s;
    }
    catch(Exception exception)
    {
        return s;
    }
}

final void setDelay(int frames)
{
    delayCounter = frames;
    delay = frames;
}

/**
 * When mode has bit 1 or 4, tint 0 turns the adjustment off and resets mode to 0, while tint 1 to
 * 5 picks a tintColors row. setColorAdjust is called on every draw, with zeros when no tint
 * applies.
 */
private static void drawPortrait(Item item, int x, int y, int mode, int tint)
{
    if(item == null)
        return;
    int red = 0;
    int green = 0;
    int blue = 0;
    if((mode & 5) != 0)
        if(tint == 0)
        {
            mode = 0;
        } else
        {
            red = tintColors[tint - 1][0];
            green = tintColors[tint - 1][1];
            blue = tintColors[tint - 1][2];
        }
    SpriteCache.setColorAdjust(red, green, blue);
    // imageId above 1000 selects drawFrame with 1000 subtracted.
    if(item.imageId > 1000)
    {
        sprites.drawFrame(item.imageId - 1000, item.animFlags, x + item.offsetX, y + item.offsetY, item.drawTransform, mode, tint);
        return;
    } else
    {
        sprites.drawImage(item.imageId, item.animFlags, item.cellWidth, item.cellHeight, x + item.offsetX, y + item.offsetY, item.drawTransform, mode);
        return;
    }
}

/**
 * Tiles a cols by rows box from a 3 by 3 sheet numbered row by row: corners 0, 2, 6, 8, edges 1,
 * 3, 5, 7, fill 4. For cols 3 and rows 2 it draws four corners, one top and one bottom edge, and
 * no fill. Only mode bit 8 is read here, and it suppresses drawing.
 */
static void drawFrame(int x, int y, int cols, int rows, int mode, int imageId)
{
    if((mode & 8) != 0)
        return;
    Image image;
    if((image = sprites.getImage(imageId)) == null)
        return;
    int rightOffset = (cols - 1) * 12;
    int bottomOffset = (rows - 1) * 12;
    int right = x + rightOffset;
    int bottom = y + bottomOffset;
    // corners, then edges, then the filled middle from a 3x3 tile sheet
    renderer.drawFrame(image, 0, 12, 12, x, y, 0);
    renderer.drawFrame(image, 2, 12, 12, right, y, 0);
    renderer.drawFrame(image, 6, 12, 12, x, bottom, 0);
    renderer.drawFrame(image, 8, 12, 12, x + rightOffset, bottom, 0);
    for(int col = 1; col < cols - 1; col++)
    {
        renderer.drawFrame(image, 1, 12, 12, x + col * 12, y, 0);
        renderer.drawFrame(image, 7, 12, 12, x + col * 12, bottom, 0);
    }

    for(int row = 1; row < rows - 1; row++)
    {
        renderer.drawFrame(image, 3, 12, 12, x, y + row * 12, 0);
        renderer.drawFrame(image, 5, 12, 12, right, y + row * 12, 0);
    }

    for(int row = 1; row < rows - 1; row++)
    {
        for(int col = 1; col < cols - 1; col++)
            renderer.drawFrame(image, 4, 12, 12, x + col * 12, y + row * 12, 0);

    }

}

/**
 * Uses sheet image 16.
 */
static void drawFrame(int x, int y, int cols, int rows, int mode)
{
    drawFrame(x, y, cols, rows, mode, 16);
}

/**
 * Characters up to shownPos redraw at once and the next one waits for delayCounter, so with delay
 * 3 a new character shows on every third call.
 */
final void render()
{
    if((flags & 0x1000000) != 0)
        return;
    String s = text;
    int color = textColor;
    int shadow = shadowColor;
    int pos = textPos;
    int x = boxX;
    int y = boxY;
    // Bits 2 and 4 center the box, and boxX and boxY become offsets: screen width 176 and boxWidth
    // 144 add 16 to boxX.
    if((flags & 2) != 0)
        x = boxX + (nokia20.ScreenHelper.screenWidth - boxWidth >> 1);
    if((flags & 4) != 0)
        y = boxY + (nokia20.ScreenHelper.screenHeight - boxHeight >> 1);
    int penX = x + paddingX;
    int penY = y + paddingY;
    int right = (x + boxWidth) - paddingX * 2;
    int bottom = (y + boxHeight) - paddingY;
    // Portraits stand on the box top at screenHeight - boxHeight; a dimmed side is drawn with mode
    // 4 and tint 5.
    if((flags & 0x4000) != 0 && portraits[0] != null && portraits[1] != null)
    {
        for(int i = 0; i < 2; i++)
        {
            scriptRunner.runActionsSimple(portraits[i]);
            if(dimmed[i] == 0)
                drawPortrait(portraits[i], portraitX[i], nokia20.ScreenHelper.screenHeight - boxHeight, 0, 0);
            else
                drawPortrait(portraits[i], portraitX[i], nokia20.ScreenHelper.screenHeight - boxHeight, 4, 5);
        }

    }
    // A skip finishes the opening animation at once.
    if((flags & 0x20000) != 0)
        columns = targetColumns;
    // 0x40 widens the frame two tiles per call and recenters it: with targetColumns 9 and a start
    // at 0 the widths are 2, 4, 6, 8, 9, so text first appears on the fifth call.
    if((flags & 0x40) != 0)
    {
        columns += 2;
        if(columns >= targetColumns)
            columns = targetColumns;
        x = nokia20.ScreenHelper.screenWidth - columns * 12 >> 1;
    }
    if((flags & 0xa0) != 0)
    {
        columns += 2;
        if(columns >= targetColumns)
            columns = targetColumns;
    }
    int frameMode = 0;
    // 0x200 gives frame mode 8, which drawFrame skips, but in portrait mode a frame is still drawn
    // first with mode 0.
    if((flags & 0x200) != 0)
        frameMode = 8;
    if((flags & 0x1000) != 0)
        frameMode |= 0x10;
    if((flags & 0x2000) != 0)
        frameMode |= 2;
    if((flags & 0x4000) != 0)
        drawFrame(x, y, columns, rows, 0);
    if((flags & 0x8000000) != 0 || (flags & 0x100) != 0)
        drawFrame(x, y, columns, rows, frameMode);
    else
        drawFrame(x, y, columns, rows, frameMode);
    // Nothing inside the box is drawn until the frame reaches full width.
    if(columns < targetColumns)
        return;
    int frameWidth = columns * 12;
    if((flags & 0x8000100) == 0)
    {
        // blinking "more" cursor in the lower right corner
        Image image;
        image = sprites.getImage(6);
        // (frameCount & 3) >> 1 gives 0, 0, 1, 1, so the image drops one pixel for two frames in
        // every four; it sits 16 pixels in from the right edge and 12 up from the bottom.
        renderer.drawImage(image, x + columns * 12 - 12 - 4, (y + rows * 12) - 12 + ((nokia20.FramePacer.frameCount & 3) >> 1));
    }
    if((flags & 0x4000) != 0)
    {
        // A portrait's sequence divided by 10 picks its icon: %L23 gives sequence 23 and icons[2],
        // image 42.
        int icons[] = {
            6, 41, 42, 43, 44, 45
        };
        if(portraits[0] != null && portraits[1] != null)
        {
            for(int i = 0; i < 2; i++)
                sprites.drawFrame(2, icons[portraits[i].sequence / 10], (portraitX[i] - 13) + portraitOffsets[i], (nokia20.ScreenHelper.screenHeight - boxHeight) - 2, 0);

        }
    }
    renderer.resetClip();
    char chars[] = s.toCharArray();
    int length = s.length();
textLoop:
    do
        {
            // A skip zeroes the counter, so the decrement goes negative and every remaining
            // character passes in one call.
            if(pos > shownPos)
            {
                if((flags & 0x20000) != 0)
                    delayCounter = 0;
                if(--delayCounter > 0)
                {
                    return;
                } else
                {
                    delayCounter = delay;
                    shownPos = pos;
                }
            }
            if((flags & 0x4000000) != 0)
            {
                // Clearing skip here means the confirm press that advances the page does not also
                // reveal the next page at once.
                flags = flags & nokia20.LzRecordStore.invert(0x20000);
                if((flags & 0x8000000) != 0)
                {
                    // The next page starts where this one stopped, and a timed box's timer starts
                    // again for it.
                    pos = textPos = shownPos;
                    penX = x + paddingX;
                    penY = y + paddingY;
                    elapsed = 0L;
                    flags = flags & nokia20.LzRecordStore.invert(0xc000000);
                }
            }
            // End of text was met on the last pass: unless 0x800 is set, shownPos returns to
            // textPos, and skip plus end-wait go on so later passes draw the whole page at once.
            if((flags & 0x2000000) != 0)
            {
                if((flags & 0x800) == 0)
                    shownPos = textPos;
                flags = flags & nokia20.LzRecordStore.invert(0x2000000);
                flags |= 0x10020000;
                return;
            }
            if((flags & 0x10000000) != 0)
            {
                flags |= 0x20000;
                // A confirm while waiting at the end closes the box unless 0x200000 or 0x800 holds
                // it open.
                if((flags & 0x8000000) != 0 && (flags & 0x200000) == 0 && (flags & 0x800) == 0)
                {
                    dispose();
                    return;
                }
            }
            // Reading past the string gives 0, as a literal NUL does, and both mark the end.
            char ch = '\0';
            if(pos < length)
                ch = chars[pos];
            if(ch == 0)
            {
                flags |= 0x2000000;
                continue;
            }
            if(ch == '\t' || ch == '\b' || ch == '\uFEFF')
            {
                pos++;
                continue;
            }
            // '%' starts a control code
            if(ch == '%')
            {
                // Zeroing delayCounter lets the character after a code appear without waiting. A
                // trailing '%' ends this pass.
                delayCounter = 0;
                if(pos + 1 >= length)
                    return;
                char code;
                if((code = chars[pos + 1]) == 'N' || code == 'Q')
                {
                    penX = x + paddingX;
                    penY += lineHeight;
                    pos += 2;
                    // For y 0, boxHeight 60, paddingY 10 and lineHeight 13, bottom is 50 and the
                    // limit 37, so lines start at 10, 23 and 36 and the fourth ends the page.
                    if(penY >= bottom - lineHeight)
                    {
                        shownPos = pos;
                        flags |= 0x4000000;
                        return;
                    }
                    continue;
                }
                if(code == 'A')
                {
                    // For digits 0 and 1 the other side, (speaker + 1) & 1, is dimmed, because +
                    // binds before &; larger digits leave dimming alone.
                    speaker = chars[pos + 2] - 48;
                    if(speaker < 2)
                    {
                        dimmed[speaker + 1 & 1] = 1;
                        dimmed[speaker] = 0;
                    }
                    pos += 3;
                    continue;
                }
                if(code == 'L')
                {
                    // Two decimal digits go into the portrait's sequence; portrait mode must be
                    // on, or portraits holds null. textPos moves past the code so it is not
                    // replayed.
                    portraits[0].sequence = (chars[pos + 2] - 48) * 10 + (chars[pos + 3] - 48);
                    pos += 4;
                    textPos = pos;
                    continue;
                }
                if(code == 'R')
                {
                    portraits[1].sequence = (chars[pos + 2] - 48) * 10 + (chars[pos + 3] - 48);
                    pos += 4;
                    textPos = pos;
                    continue;
                }
                if(code == 'G')
                {
                    boolean arrived = false;
                    // The pass stops at this code until the portrait arrives, moving 20 pixels per
                    // call: the left side from -120 passes 52 on the ninth call and is clamped
                    // there.
                    int side = chars[pos + 2] - 48;
                    if(portraitShown[side] == 1)
                    {
                        pos += 3;
                        continue;
                    }
                    if(side == 1)
                    {
                        portraitX[side] -= 20;
                        if(portraitX[side] < nokia20.ScreenHelper.screenWidth - 52)
                        {
                            portraitX[side] = nokia20.ScreenHelper.screenWidth - 52;
                            portraitShown[side] = 1;
                            arrived = true;
                        }
                    } else
                    {
                        portraitX[side] += 20;
                        if(portraitX[side] > 52)
                        {
                            portraitX[side] = 52;
                            portraitShown[side] = 1;
                            arrived = true;
                        }
                    }
                    if(arrived)
                    {
                        chars[pos + 1] = 'g';
                        pos += 3;
                        textPos = pos;
                        continue;
                    }
                } else
                if(code == 'O')
                {
                    // Slides a shown portrait out the same way to 120 pixels beyond its edge; from
                    // 52 this takes nine calls.
                    boolean departed = false;
                    int side = chars[pos + 2] - 48;
                    if(portraitShown[side] == 0)
                    {
                        pos += 3;
                        continue;
                    }
                    if(side == 1)
                    {
                        portraitX[side] += 20;
                        if(portraitX[side] > nokia20.ScreenHelper.screenWidth + 120)
                        {
                            portraitX[side] = nokia20.ScreenHelper.screenWidth + 120;
                            portraitShown[side] = 0;
                            departed = true;
                        }
                    } else
                    {
                        portraitX[side] -= 20;
                        if(portraitX[side] < -120)
                        {
                            portraitX[side] = -120;
                            portraitShown[side] = 0;
                            departed = true;
                        }
                    }
                    if(departed)
                    {
                        chars[pos + 1] = 'o';
                        pos += 3;
                        textPos = pos;
                        continue;
                    }
                } else
                {
                    // The code is followed by an optional BOM, one skipped character, then the
                    // title up to '.'. titleColumns rounds stringWidth + 24 up to tiles: width 50
                    // gives 74, so 7 columns.
                    if(code == 'T')
                    {
                        chars[pos + 1] = 't';
                        pos += 2;
                        if(chars[pos] == '\uFEFF')
                            pos++;
                        pos++;
                        titleBuffer.delete(0, 32);
                        do
                        {
                            char titleChar;
                            if((titleChar = chars[pos]) != '.')
                            {
                                titleBuffer.append(titleChar);
                                pos++;
                            } else
                            {
                                title = titleBuffer.toString();
                                int titleWidth;
                                titleColumns = (titleWidth = renderer.stringWidth(title) + 24) / 12;
                                if(titleWidth % 12 != 0)
                                    titleColumns++;
                                pos++;
                                continue textLoop;
                            }
                        } while(true);
                    }
                    // Skips through the next '.'.
                    if(code == 't')
                    {
                        while(chars[pos] != '.')
                            pos++;
                        pos++;
                        continue;
                    }
                    // Sets bit 8, returns the pen to the line start and skips three characters; %i
                    // only skips three.
                    if(code == 'I')
                    {
                        chars[pos + 1] = 'i';
                        pos += 2;
                        penX = x + paddingX;
                        flags |= 8;
                        pos++;
                        continue;
                    }
                    if(code == 'i')
                    {
                        pos += 3;
                        continue;
                    }
                    if(code == 'S')
                    {
                        pos += 2;
                        continue;
                    }
                    // The color pair is also stored in the fields, so it carries into later pages
                    // and boxes.
                    if(code == 'C')
                    {
                        if(pos + 2 >= length)
                            return;
                        char colorIndex = chars[pos + 2];
                        color = textColors[colorIndex - 48];
                        shadow = shadowColors[colorIndex - 48];
                        textColor = color;
                        shadowColor = shadow;
                        pos += 3;
                        continue;
                    }
                    if(code != 'P')
                        continue;
                    // Ends the page on first reach; while that page waits, later passes stop at
                    // the code instead.
                    if((flags & 0x4000000) == 0)
                    {
                        pos += 2;
                        shownPos = pos;
                        flags |= 0x4000000;
                        return;
                    }
                }
                // Also reached while a %G or %O portrait is still moving.
                return;
            }
            // Wrapping is tested after each drawn character: with x 0, boxWidth 144 and padding
            // 10, right is 124; after a 6-pixel character the limit is 118, so penX 120 moves to a
            // new line.
            renderer.drawChar(ch, penX, penY, color, shadow, fontStyle);
            pos++;
            int width = renderer.charWidth(ch);
            int limit;
            // Bit 0x10 takes the limit from the frame width in pixels instead.
            if((flags & 0x10) != 0)
                limit = frameWidth - 20;
            else
                limit = right - width;
            if(penX > limit)
            {
                penX = x + paddingX;
                if((penY += lineHeight) >= bottom - lineHeight)
                {
                    shownPos = pos;
                    flags |= 0x4000000;
                    return;
                }
                continue;
            }
            penX += width;
        } while(true);
}
}
