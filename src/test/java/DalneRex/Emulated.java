package DalneRex;

import org.microemu.app.Headless;

/**
 * Test fixture: starts the MIDlet in MicroEmulator, headless, as the README starts it (with the
 * system class loader, so that tests see the game's own classes), and plays it through its canvas.
 * Surefire gives each test class a JVM of its own, so each class starts one game.
 */
public final class Emulated
{
    static GameCanvas canvas;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    static GameCanvas start() throws Exception
    {
        if (canvas == null)
        {
            Headless.main(new String[] { "--appclassloader", "system", "DalneRex.DalneRex_2" });
            canvas = DalneRex_2.canvas;
        }
        return canvas;
    }

    /** Waits until the condition holds; fails after the time limit. */
    static void waitFor(String what, long ms, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Presses a key until the game has seen it, and lets it go, as a player does. The pause after it
     * is longer than 150 ms, within which LzRecordStore counts the next press as a repeat.
     */
    static void press(int keyCode) throws Exception
    {
        final int slot = keyCode + 64;
        canvas.keyPressed(keyCode);
        waitFor("the key to be seen", 5000, () -> GameCanvas.recordStore.holdFrames[slot] > 0);
        canvas.keyReleased(keyCode);
        for (int i = 0; i < 100 && GameCanvas.recordStore.holdFrames[slot] != 0; i++)
            Thread.sleep(20); // a key that ended the game is never seen let go
        Thread.sleep(200);
    }

    /** Starts the game, picks New game on the title menu and closes stage 1's opening talk. */
    static GameCanvas newGame() throws Exception
    {
        start();
        waitFor("the title menu", 240000, Emulated::onTitleMenu);
        press(-5);
        waitFor("the opening talk", 60000, () -> GameCanvas.mainState == 60);
        while (GameCanvas.mainState == 60)
            press(-5);
        return canvas;
    }

    static boolean onTitleMenu()
    {
        return GameCanvas.mainState == 10 && canvas.menuOpen && canvas.mainMenuMode && canvas.menuScreenState == 20;
    }
}
