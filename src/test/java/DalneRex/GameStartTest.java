package DalneRex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet, started in MicroEmulator as the README starts it (headless here), runs the intro and
 * opens the title menu, where RIGHT turns the ring of seven entries one step to the next entry.
 */
public class GameStartTest
{
    @Test(timeout = 300000)
    public void reachesTheTitleMenuAndRightTurnsTheRing() throws Exception
    {
        Emulated.start();
        Emulated.waitFor("the title menu", 240000, Emulated::onTitleMenu);
        assertEquals(0, GameCanvas.menuIndex);
        assertEquals(0, GameCanvas.menuTimers[2]);

        Emulated.press(-4); // RIGHT
        Emulated.waitFor("the ring to turn", 10000, () -> GameCanvas.menuTimers[2] == 24 && Emulated.onTitleMenu());
        assertEquals(1, GameCanvas.menuIndex);
    }
}
