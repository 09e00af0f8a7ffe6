import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static pool with one player per track slot, shared by the whole game.
 */
public class SoundPlayer
{
	
    public static byte playerCount = 2;
    private static byte sounds[][];
    private static byte currentSound = -1;
	
    protected static Player[] players = new Player[playerCount];
	
	//plays a MIDI track unless another one is already playing
    public static void playMidi(int i, int j)
    {
        // Plays only when BaseCanvas.dirty is set and BaseCanvas.ready is clear. Slots outside the
        // pool are ignored.
        if(!BaseCanvas.dirty || BaseCanvas.ready || i < 0 || i >= players.length)
        {
            return;
        }
        // Any started player blocks a new one, so tracks never overlap.
        int k = playerCount;
        while(--k >= 0) 
        {
            if(players[k] != null && players[k].getState() == Player.STARTED)
            {
                return;
            }
        }
        try
        {
            if(players[i] == null)
            {
                // Track i is loaded lazily from resource "/b<i>.mid", for example /b1.mid, and
                // reused on later calls.
                players[i] = Manager.createPlayer(((Object) (TMIDlet.midlet)).getClass().getResourceAsStream((new StringBuffer()).append("/b").append(i).append(".mid").toString()), "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }
            if(BaseCanvas.directRender)
            {
                players[i].setMediaTime(0L);
            } 
			else
            {
                // In MMAPI, -1 loops the track indefinitely.
                players[i].setLoopCount(j);
            }
            players[i].start();
        }
        catch(Exception exception) { }
    }

    public static void stopAll()
    {
        try
        {
            int i = playerCount;
            while(--i >= 0) 
            {
                if(players[i] != null && players[i].getState() == Player.STARTED)
                {
                    players[i].stop();
                }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * A negative i closes every slot; otherwise only slot i is closed.
     */
    protected static void closePlayer(int i)
    {
        int k = i >= 0 ? i + 1 : playerCount;
        if(i < 0)
        {
            i &= 0;
        }
        for(; i < k; i++)
        {
            if(players[i] != null)
            {
                players[i].close();
                players[i] = null;
            }
        }

    }

    /**
     * Fills slots j..k from consecutive resource indexes starting at i, so k must be below
     * playerCount. A missing resource leaves its slot empty. The first exception stops the
     * remaining slots.
     */
    protected static void loadSounds(String s, int i, int j, int k, String s1)
    {
        try
        {
            if(players == null)
            {
                players = new Player[playerCount];
            }
            if(sounds == null)
            {
                sounds = new byte[playerCount][];
            }
            for(int l = j; l <= k; l++)
            {
                if(players[l] != null)
                {
                    closePlayer(l);
                }
                sounds[l] = BaseCanvas.readResource(s, i++);
                if(sounds[l] == null)
                {
                    continue;
                }
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(sounds[l]);
                players[l] = Manager.createPlayer(bytearrayinputstream, s1);
                bytearrayinputstream.close();
                players[l].realize();
                players[l].prefetch();
            }

        }
        catch(IOException ioexception) { }
        catch(MediaException mediaexception)
        {}
    }
}
