/*
 * Boots the real game on the emulator and polls the scene state every 2 ms. The splash states 61,
 * 62 and 63 must come before the title 0. While the title shows, the backlight must reach both 100
 * and 0, and the title sound must be playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class StartTest {

    @Test
    public void theEmulatorStartsTheSplashThenTheTitleWithItsSoundAndPulse() throws Exception {
        GameCanvas canvas = Phone.boot();
        StringBuilder states = new StringBuilder();
        // -2 differs from every state, so the first state seen is recorded.
        int last = -2;
        boolean lit = false, dark = false;
        for (int i = 0; i < 4000 && !(lit && dark); i++) {
            int state = Phone.scene(canvas).state;
            if (state != last) {
                states.append(' ').append(state);
                last = state;
            }
            if (state == 0) {
                lit |= DeviceControl.lightLevel == 100;
                dark |= DeviceControl.lightLevel == 0;
            }
            Thread.sleep(2);
        }
        // Any -1 states between screens are removed before comparing.
        assertEquals(" 61 62 63 0", states.toString().replace(" -1", ""));
        assertTrue("backlight pulse", lit && dark);
        Sound title = (Sound) Phone.get(Phone.get(Phone.scene(canvas), "titleEffect"), "sound");
        assertTrue(title.playing);
    }
}
