/*
 * Keeps playerCount Player slots that hold both MIDI tracks read from jar resources and sounds
 * built from byte arrays returned by BaseCanvas.readResource. playMidi loads a slot the first time
 * it is needed and starts it only when no slot is running. loadSounds fills a range of slots at
 * once, realizing and prefetching each player. stopAll and closePlayer stop or release slots. All
 * state is static, so every caller shares one slot array. Media and I/O exceptions are swallowed,
 * so a failed load or start leaves the slot as it was.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer
{
	
    /**
     * Sets the size of both players and sounds; loadSounds reads it only when one of those arrays
     * is null.
     */
    public static byte playerCount = 2;
    private static byte sounds[][];
    private static byte currentSound = -1;
	
    /**
     * The index is the MIDI track number in playMidi and the slot number in loadSounds and
     * closePlayer, so both use the same entries.
     */
    protected static Player[] players = new Player[playerCount];
	
	//plays a MIDI track unless another one is already playing
    public static void playMidi(int track, int loops)
    {
        // Playback goes ahead only while BaseCanvas.dirty is set and BaseCanvas.ready is clear; an
        // out-of-range track is ignored instead of indexing past the array.
        if(!BaseCanvas.dirty || BaseCanvas.ready || track < 0 || track >= players.length)
        {
            return;
        }
        // Any slot in STARTED state blocks the new track, including one filled by loadSounds.
        int slot = playerCount;
        while(--slot >= 0) 
        {
            if(players[slot] != null && players[slot].getState() == Player.STARTED)
            {
                return;
            }
        }
        try
        {
            if(players[track] == null)
            {
                // A track is loaded lazily from resource "/b<track>.mid", for example /b1.mid, and
                // reused on later calls.
                players[track] = Manager.createPlayer(TMIDlet.midlet.getClass().getResourceAsStream((new StringBuffer()).append("/b").append(track).append(".mid").toString()), "audio/midi");
                players[track].realize();
                players[track].prefetch();
            }
            // With BaseCanvas.directRender the player is rewound and loops is not applied;
            // otherwise loops becomes the loop count before start.
            if(BaseCanvas.directRender)
            {
                players[track].setMediaTime(0L);
            } 
			else
            {
                players[track].setLoopCount(loops);
            }
            players[track].start();
        }
        catch(Exception exception) { }
    }

    /**
     * Started slots are stopped but stay loaded for reuse; an exception from one stop skips the
     * remaining slots.
     */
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
     * A negative slot closes every slot; otherwise only that slot is closed.
     */
    protected static void closePlayer(int slot)
    {
        // end is exclusive: slot 1 gives the range 1..1, while slot -1 gives 0..playerCount-1.
        int end = slot >= 0 ? slot + 1 : playerCount;
        if(slot < 0)
        {
            slot = 0;
        }
        for(; slot < end; slot++)
        {
            if(players[slot] != null)
            {
                players[slot].close();
                // A null slot makes playMidi reload the track from its resource on the next call.
                players[slot] = null;
            }
        }

    }

    /**
     * Fills slots first..last from consecutive resource indexes starting at entry, so last must be
     * below playerCount. A missing resource leaves its slot empty. The first exception stops the
     * remaining slots.
     */
    protected static void loadSounds(String filename, int entry, int first, int last, String contentType)
    {
        try
        {
            // Both arrays are recreated when null, so a first call needs no prior setup.
            if(players == null)
            {
                players = new Player[playerCount];
            }
            if(sounds == null)
            {
                sounds = new byte[playerCount][];
            }
            for(int slot = first; slot <= last; slot++)
            {
                if(players[slot] != null)
                {
                    // The old player is closed before its slot is replaced, releasing its
                    // resources.
                    closePlayer(slot);
                }
                // entry advances even when a resource is missing, keeping slots and resources in
                // step: first 0 and entry 5 map slot 1 to entry 6.
                sounds[slot] = BaseCanvas.readResource(filename, entry++);
                if(sounds[slot] == null)
                {
                    continue;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(sounds[slot]);
                players[slot] = Manager.createPlayer(stream, contentType);
                // Closing a ByteArrayInputStream has no effect, and the bytes stay held in sounds.
                stream.close();
                players[slot].realize();
                players[slot].prefetch();
            }

        }
        catch(IOException ioexception) { }
        catch(MediaException mediaexception)
        {}
    }
}
