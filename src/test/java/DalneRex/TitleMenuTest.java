/*
 * Drives one emulated session of the game through JUnit tests that must run in name order, because
 * each test starts from the screen and menu entry the previous one left, and the canvas is shared
 * through Emulated. Input goes in as key presses, and each step waits, with a time limit, on the
 * canvas's own fields before it asserts. Reflection reads the sound player's private flag, and the
 * record stores are read directly to check what the game saved. The last test restarts the MIDlet
 * in the same emulator to see the saved sound setting take effect.
 */
package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/**
 * One game, played in order: the key sequence typed during the intro, then the title menu's Help,
 * Sound, More games and Exit, then a second start of the MIDlet that reads the sound setting back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
    /**
     * Collects the text of each emulator message once the More games test adds its listener; the
     * listener stays registered for the tests after it.
     */
    static final List<String> messages = new Vector<String>();

    /** Turns the ring one step with the key and waits for the title menu with that entry. */
    static void turnTo(int key, int entry) throws Exception
    {
        // Each call moves one step, so an entry further away takes one call per step in between,
        // as the Help test does with entries 1 and 2.
        Emulated.press(key);
        Emulated.waitFor("entry " + entry, 20000, () -> GameCanvas.menuIndex == entry && GameCanvas.menuTimers[2] % 4 == 0 && Emulated.onTitleMenu());
    }

    static boolean soundEnabled() throws Exception
    {
        // The sound player keeps its on/off flag private, so it is read by reflection from the
        // shared instance on GameCanvas.
        Field f = nokia20.SoundPlayer.class.getDeclaredField("enabled");
        f.setAccessible(true);
        return f.getBoolean(GameCanvas.soundPlayer);
    }

    static byte[] newestRecord(String name) throws Exception
    {
        // Opens without creating, so a store the game never wrote makes this throw instead of
        // giving back an empty record.
        RecordStore store = RecordStore.openRecordStore(name, false);
        // The id just below the next one to be assigned is the most recently added record.
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return data;
    }

    @Test(timeout = 300000)
    public void a_introKeySequenceSetsTheCheat() throws Exception
    {
        GameCanvas canvas = Emulated.start();
        // Typing waits until the intro is in phase 1, so the keys reach it.
        Emulated.waitFor("the intro", 60000, () -> canvas.introPhase == 1);
        for (char key : "29599111".toCharArray())
        {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            // Each key goes straight to the canvas, and the next key waits until the intro has
            // taken this one and reset its last key to 0, so no key is lost or merged.
            Emulated.waitFor("the intro to take " + key, 10000, () -> IntroScene.lastKeyCode == 0);
        }
        Emulated.waitFor("the title menu", 240000, Emulated::onTitleMenu);
        assertTrue(canvas.cheatMode); // money 99999 and stats 999 at the stage start
        assertTrue(canvas.cheatCodeEntered);
    }

    @Test(timeout = 60000)
    public void b_helpShowsMessage6InPages() throws Exception
    {
        GameCanvas canvas = Emulated.canvas;
        turnTo(-4, 1);
        turnTo(-4, 2);
        Emulated.press(-5);
        Emulated.waitFor("the help text", 5000, () -> canvas.menuScreenState == 50);
        assertEquals(GameCanvas.messageBox.getMessage(6), canvas.helpText);
        assertEquals(0, canvas.helpTopLine);
        // Starts at 1 for the page already shown; each further press that keeps the help open must
        // move the top line down by exactly one page.
        int pages = 1;
        while (canvas.menuScreenState == 50)
        {
            int shown = canvas.helpTopLine;
            Emulated.press(-5);
            Emulated.waitFor("the next page", 5000, () -> canvas.helpTopLine != shown || canvas.menuScreenState != 50);
            if (canvas.menuScreenState == 50)
            {
                assertEquals(shown + canvas.helpPageLines, canvas.helpTopLine);
                pages++;
            }
        }
        // With integer division, for example 20 lines at 6 per page give 20 / 6 + 1 = 4 pages,
        // with tops at 0, 6, 12 and 18; the press after the last page closes the help.
        assertEquals(canvas.helpLineCount / canvas.helpPageLines + 1, pages);
        Emulated.waitFor("the title menu", 5000, Emulated::onTitleMenu);
        // Closing the help leaves the ring on the Help entry.
        assertEquals(2, GameCanvas.menuIndex);
    }

    @Test(timeout = 60000)
    public void c_soundTogglesAndSoundPlayerObeys() throws Exception
    {
        GameCanvas canvas = Emulated.canvas;
        turnTo(-4, 3);
        // The canvas flag and the sound player's flag must agree after every toggle; three
        // different keys are tried, and each press flips both.
        assertTrue(canvas.musicOn && soundEnabled());
        Emulated.press(-5);
        Emulated.waitFor("sound off", 5000, () -> !canvas.musicOn);
        assertFalse(soundEnabled());
        Emulated.press(53); // '5'
        Emulated.waitFor("sound on", 5000, () -> canvas.musicOn);
        assertTrue(soundEnabled());
        Emulated.press(-6);
        Emulated.waitFor("sound off", 5000, () -> !canvas.musicOn);
        assertFalse(soundEnabled());
    }

    @Test(timeout = 60000)
    public void d_moreGamesRequestsThePortal() throws Exception
    {
        GameCanvas canvas = Emulated.canvas;
        // The emulator reports the MIDlet's platform request as a message, so that text is what
        // shows the request was made.
        Message.addListener((level, title, text, e) -> messages.add(text));
        turnTo(-4, 4);
        Emulated.press(-5);
        // Either of the two connecting states counts.
        Emulated.waitFor("the connecting text", 5000, () -> canvas.menuScreenState == 60 || canvas.menuScreenState == 61);
        Emulated.waitFor("the platform request", 10000, () -> messages.contains("MIDlet requests that the device handle the following URL: http://wap.publisher.example"));
        Emulated.waitFor("the title menu", 20000, Emulated::onTitleMenu);
    }

    @Test(timeout = 60000)
    public void e_exitSavesBestsAndEndsTheMidlet() throws Exception
    {
        GameCanvas canvas = Emulated.canvas;
        // Turning with the other key reaches entry 6 and then 5 from where the More games test
        // left the ring.
        turnTo(-3, 6);
        turnTo(-3, 5);
        Emulated.press(-5);
        // The end shows as the MIDlet's static instance being cleared.
        Emulated.waitFor("the MIDlet to end", 10000, () -> DalneRex_2.instance == null);
        assertTrue(canvas.destroyed);
        byte[] chart = newestRecord("chart_66");
        // Exit must have written the chart store with 4 bytes for each best record entry; for
        // example, 8 entries give 32 bytes.
        assertEquals(GameCanvas.bestRecord.length * 4, chart.length);
    }

    @Test(timeout = 300000)
    public void f_soundSettingIsReadBackAtTheNextStart() throws Exception
    {
        // The sound test ended with the sound off, and the newest config record holds 0 in its
        // first byte.
        assertEquals(0, newestRecord("cfg")[0]);
        GameCanvas first = Emulated.canvas;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // After initMIDlet restarts the MIDlet in the same emulator, the wait needs both a new
        // canvas and a live instance, so neither the old canvas nor the cleared instance passes
        // for the next start.
        Emulated.waitFor("the next start", 60000, () -> DalneRex_2.canvas != first && DalneRex_2.instance != null);
        // The new start must take the sound off from the store, both on the canvas and in the
        // player.
        assertFalse(DalneRex_2.canvas.musicOn);
        assertFalse(soundEnabled());
    }
}
