package DalneRex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet, started in MicroEmulator as the README starts it (headless here), runs the intro and
 * opens the title menu, where RIGHT turns the ring of seven entries one step to the next entry.
 */
public class GameStartTest
{
    Object canvas; // the emulator loads the game with its own class loader, so it is read by name

    Object get(String name) throws Exception
    {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    // The title menu: state 10 with the main menu overlay open and waiting for keys (sub-state 20).
    boolean onTitleMenu() throws Exception
    {
        return get("delayFrames").equals(10) && get("loaded").equals(true) && get("mainMenuMode").equals(true)
                && get("lastKey3").equals(20);
    }

    @Test(timeout = 300000)
    public void reachesTheTitleMenuAndRightTurnsTheRing() throws Exception
    {
        Headless.main(new String[] { "DalneRex.DalneRex_2" });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        canvas = midlet.getClass().getDeclaredField("canvas").get(null);
        while (!onTitleMenu())
            Thread.sleep(100);
        assertEquals(0, get("menuIndex"));
        assertEquals(0, ((int[]) get("menuTimers"))[2]);

        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, -4); // RIGHT
        Thread.sleep(200);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, -4);
        while (((int[]) get("menuTimers"))[2] != 24 || !onTitleMenu())
            Thread.sleep(50);
        assertEquals(1, get("menuIndex"));
    }
}
