/*
 * MIDlet entry point. The constructor publishes the instance, creates the game canvas and shows
 * it, and each lifecycle callback is forwarded to the canvas; static fields let other code reach
 * all three.
 */
package DalneRex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DalneRex_2 extends MIDlet
{
    public static Display display;
    public static GameCanvas canvas;
    public static DalneRex_2 instance;

    public void destroyApp(boolean unconditional)
    {
        canvas.destroy();
    }

    public void pauseApp()
    {
        canvas.pause();
    }

    public static void shutdown()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared only after the canvas is destroyed and the platform has been notified.
        instance = null;
    }

    public DalneRex_2()
    {
        instance = this;
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        // GameID is read only when authentication is off; a non-numeric value leaves
        // GameData.gameId unchanged because the exception is ignored.
        if (!AuthClient.enabled)
            try
            {
                String str;
                if ((str = getAppProperty("GameID")) != null && !str.equals(""))
                    GameData.gameId = Integer.parseInt(str);
                if ((str = getAppProperty("Wagame-Auth")) != null && !str.equals(""))
                {
                }
            }
            catch (Exception localException)
            {
            }
    }

    public void startApp()
    {
        canvas.resume();
    }

    public final void openUrl(String url)
    {
        try
        {
            platformRequest(url);
        }
        catch (ConnectionNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }
}
