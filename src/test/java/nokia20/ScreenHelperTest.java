/*
 * Checks line counting in ScreenHelper on the emulator's fonts, including its inline codes and a
 * zero width.
 */
package nokia20;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreenHelperTest
{
    @Test
    public void wrapsAtTheWidthAndAtLineBreaks() throws Exception
    {
        Emulator.start();
        ScreenHelper screen = new ScreenHelper();
        screen.setFontSize(16);
        // The width is exactly three characters, so "aaa" fits one line and a fourth character
        // wraps.
        int width = 3 * screen.charWidth('a');
        assertEquals(1, screen.countLines("aaa", width));
        assertEquals(2, screen.countLines("aaaa", width));
        // "%C1" takes no room and "%N" breaks the line: aaa / aaa / aa
        assertEquals(3, screen.countLines("a%C1aa%Naaaaa", width));
        assertEquals(1, screen.countLines("aaaaaaaa", 0));
    }
}
