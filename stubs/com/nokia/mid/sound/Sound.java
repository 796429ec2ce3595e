/*
 * Stand-in for the Nokia UI API's Sound (not served by any registry). The speaker is a device:
 * this keeps its gain, whether it is playing and how often it was started, tells its listener
 * when it stops (event 1) and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public int gain;
    public boolean playing;
    public int plays;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
        plays++;
    }

    public void stop() {
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.soundStateChanged(this, 1);
            }
        }
    }
}
