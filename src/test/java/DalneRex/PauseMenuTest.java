package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * In play, the host's pause (pauseApp, hideNotify) stops the frame updates and its resume
 * (startApp, showNotify) restarts them; the pause menu ('*' or left soft) opens, UP/DOWN pick an
 * entry, and each entry goes where it should.
 */
public class PauseMenuTest
{
    static GameCanvas c;

    static boolean inPlay()
    {
        return GameCanvas.mainState == 20 && !c.menuOpen && !c.paused;
    }

    static boolean onPauseMenu()
    {
        GameCanvas c = Emulated.canvas;
        return GameCanvas.mainState == 20 && c.menuOpen && !c.mainMenuMode && c.menuScreenState == 20;
    }

    /** Leaves the ranking of the run by its Back button, to the pause menu. */
    static void leaveRanking() throws Exception
    {
        GameCanvas c = Emulated.canvas;
        for (int i = 0; i < 10 && c.rankButton != 1; i++)
            Emulated.press(-4);
        for (int i = 0; i < 10 && c.menuScreenState == 70; i++)
            Emulated.press(-5);
        Emulated.waitFor("the menu after the ranking", 5000, PauseMenuTest::onPauseMenu);
    }

    /** Opens the pause menu and moves down to the entry. */
    static void open(int key, int entry) throws Exception
    {
        Emulated.press(key);
        Emulated.waitFor("the pause menu", 5000, PauseMenuTest::onPauseMenu);
        for (int i = 0; i < entry; i++)
            Emulated.press(-2);
        assertEquals(entry, GameCanvas.menuIndex);
    }

    /** Walks right for a while and tells whether the player moved. */
    static boolean walks() throws Exception
    {
        int x = GameCanvas.gameState.player.x;
        c.keyPressed(-4);
        Thread.sleep(600);
        c.keyReleased(-4);
        return GameCanvas.gameState.player.x != x;
    }

    @Test(timeout = 300000)
    public void hostPauseAndPauseMenu() throws Exception
    {
        c = Emulated.newGame();
        Emulated.waitFor("play", 5000, PauseMenuTest::inPlay);

        // host pause and resume, both pairs
        DalneRex_2.instance.pauseApp();
        assertEquals(false, walks());
        DalneRex_2.instance.startApp();
        assertEquals(true, walks());
        c.hideNotify();
        assertEquals(false, walks());
        c.showNotify();
        assertEquals(true, walks());

        open(42, 0); // '*', resume
        Emulated.press(-5);
        Emulated.waitFor("resume", 5000, PauseMenuTest::inPlay);

        open(-6, 1); // left soft, equipment; its last row closes it
        Emulated.press(-5);
        Emulated.waitFor("the equipment menu", 5000, () -> GameCanvas.mainState == 500);
        Emulated.press(-1);
        Emulated.press(-5);
        Emulated.waitFor("play after the equipment menu", 5000, PauseMenuTest::inPlay);

        open(42, 2); // load
        Emulated.press(-5);
        Emulated.waitFor("the load screen", 5000, () -> GameCanvas.mainState == 300);
        for (int i = 0; i < 10 && GameCanvas.mainState == 300; i++)
            Emulated.press(51); // '3' cancels back to play, once the slots have slid in
        Emulated.waitFor("play after the load screen", 10000, PauseMenuTest::inPlay);

        open(42, 3); // help, paged through, then the right soft key closes the menu
        Emulated.press(-5);
        Emulated.waitFor("the help text", 5000, () -> c.menuScreenState == 50);
        while (c.menuScreenState == 50)
            Emulated.press(-5);
        Emulated.waitFor("the menu after help", 5000, PauseMenuTest::onPauseMenu);
        Emulated.press(-7);
        Emulated.waitFor("play after help", 5000, PauseMenuTest::inPlay);

        boolean music = c.musicOn;
        open(42, 4); // sound
        Emulated.press(-5);
        assertNotEquals(music, c.musicOn);
        Emulated.press(51);
        Emulated.waitFor("play after sound", 5000, PauseMenuTest::inPlay);

        GameCanvas.nickname = "rex"; // with none, the ranking asks for it first (RankingScreenTest)
        open(42, 5); // ranking of this run
        Emulated.press(-5);
        Emulated.waitFor("the ranking", 5000, () -> c.menuScreenState == 70);
        assertEquals(2, c.rankMode);
        leaveRanking();
        Emulated.press(51);
        Emulated.waitFor("play after the ranking", 5000, PauseMenuTest::inPlay);

        open(42, 0); // quit, one step up from the top
        Emulated.press(-1);
        assertEquals(6, GameCanvas.menuIndex);
        Emulated.press(-5);
        Emulated.waitFor("the title menu after quitting", 60000, Emulated::onTitleMenu);
    }
}
