/*
 * Plays one sound resource through the Nokia Sound API, tracking state 0 for not loaded, 1 for
 * ready and 2 for playing. play and playLooped start only from ready, stop returns to ready, and
 * the listener returns to ready on event 1. One static gain controls every player and is clamped
 * to 0..255 before use.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer
implements SoundListener
{
    public static int maxGain = 127;
    private Sound sound;
    /**
     * Shared by every player. While it is 0, stop, replay and play do nothing and playLooped
     * returns early.
     */
    public static int gain = 128;
    private int state = 0;
    
    public SoundPlayer(int id)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/s" + id));
            // The resource holds a 4-byte length followed by that many sound bytes.
            byte[] byData = new byte[dis.readInt()];
            dis.readFully(byData);
            sound = new Sound(byData, 1);
            sound.setSoundListener(this);
            state = 1;
        }
        catch(Exception e)
        {
        }
        try
        {
            dis.close();
        }
        catch (Exception e)
        {
        }
        dis = null;
    }
    
    private boolean stopSound()
    {
        if(sound == null)
        {
            return false;
        }
        try
        {
            sound.stop();
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
    
    private boolean startOnce()
    {
        if(sound == null)
        {
            return false;
        }
        // Clamping writes back to the shared gain: 300 becomes 255 and -5 becomes 0 for every
        // player.
        if(gain > 255)
        {
            gain = 255;
        }
        if(gain < 0)
        {
            gain = 0;
        }
        sound.setGain(gain);
        try
        {
            // 1 plays the effect once.
            sound.play(1);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
    
    public void playLooped()
    {
        if(sound == null)
        {
            return;
        }
        if(gain > 255)
        {
            gain = 255;
        }
        // A gain of 0 or less returns before stopping, so a running sound keeps playing.
        if(gain <= 0)
        {
            return;
        }
        // Stopping first brings a playing sound back to ready; if the stop throws, state stays 2
        // and the check below returns.
        stop();
        if(state != 1)
        {
            return;
        }
        sound.setGain(gain);
        try
        {
            // 0 repeats until stop: the title's sound runs until the menu stops it.
            sound.play(0);
            state = 2;
        }
        catch(Exception e)
        {
        }
    }
    
    public void soundStateChanged(Sound sound, int event)
    {
        // Event 1 puts the player back to ready so play can start it again.
        if(event == 1)
        {
            markReady();
        }
    }
    
    public void play()
    {
        if(gain == 0)
        {
            return;
        }
        if(state != 1)
        {
            return;
        }
        // State moves to playing only if play did not throw.
        if(startOnce())
        {
            state = 2;
        }
    }
    
    /**
     * Stops and restarts through play, so playback starts over rather than continuing.
     */
    public void replay()
    {
        if(gain == 0)
        {
            return;
        }
        stop();
        play();
    }
    
    public void stop()
    {
        if(gain == 0)
        {
            return;
        }
        if(state != 2)
        {
            return;
        }
        // State stays 2 if stopping threw.
        if(stopSound())
        {
            markReady();
        }
    }
    
    private void markReady()
    {
        state = 1;
    }
    
}
