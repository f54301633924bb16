package nokia20;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI. Sound id i plays resource /snd/N.mid, where N is entry
 * i of the map given to mapSounds (-1: no sound). Nothing plays while the player is disabled.
 */
public final class SoundPlayer
{
    int[] map;
    Player[] players;
    Player current;
    boolean enabled;

    /**
     * The meaning of the argument (101) is not known; it is not read.
     */
    public static SoundPlayer create(int kind)
    {
        return new SoundPlayer();
    }

    public final void mapSounds(int[] map, int count)
    {
        this.map = map;
        players = new Player[count];
    }

    /**
     * Prepares a player for every mapped sound. A sound that cannot be read or played stays
     * silent.
     */
    public final void load()
    {
        for(int i = 0; players != null && i < players.length; i++)
        {
            if(map[i] < 0)
                continue;
            try
            {
                InputStream in = getClass().getResourceAsStream("/snd/" + map[i] + ".mid");
                players[i] = Manager.createPlayer(in, "audio/midi");
                players[i].prefetch();
            }
            catch(Exception exception)
            {
                players[i] = null;
            }
        }
    }

    public final void setEnabled(boolean on)
    {
        enabled = on;
        if(!on)
            stop();
    }

    /**
     * Stops the current sound and plays sound id; loop is the number of times, 0 for ever.
     */
    public final void play(int id, int loop)
    {
        if(!enabled || players == null || id < 0 || id >= players.length || players[id] == null)
            return;
        stop();
        try
        {
            current = players[id];
            current.setLoopCount(loop == 0 ? -1 : loop);
            current.start();
        }
        catch(Exception exception) { }
    }

    public final void stop()
    {
        if(current == null)
            return;
        try
        {
            current.stop();
            current.setMediaTime(0L);
        }
        catch(Exception exception) { }
        current = null;
    }
}
