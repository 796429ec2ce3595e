/*
 * Tests the backlight and the vibration through a Phone, reading the level and the duration that
 * the game last wrote to DeviceControl's static fields. It also tests SoundPlayer directly through
 * its private Sound. The sleeps let real time pass between frames where the behaviour depends on
 * time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

/** The backlight's pulse and blink, the player's special vibration and SoundPlayer's rules. */
public class DeviceTest {

    Phone phone = new Phone();

    public DeviceTest() throws Exception {
    }

    @Test
    public void theTitlePulsesTheBacklightAndTheMenuRelightsItEverySecond() throws Exception {
        // After reaching the title, 40 frames 15 ms apart must show the light both at 100 and at
        // 0.
        phone.until(0, 100);
        boolean lit = false, dark = false;
        for (int i = 0; i < 40; i++) {
            phone.frames(1);
            lit |= DeviceControl.lightLevel == 100;
            dark |= DeviceControl.lightLevel == 0;
            Thread.sleep(15);
        }
        assertTrue(lit && dark);
        phone.tap('5');
        // The level is forced to 0 here; more than a second later in the menu, one frame sets it
        // back to 100.
        DeviceControl.lightLevel = 0;
        Thread.sleep(1050);
        phone.frames(1);
        assertEquals(100, DeviceControl.lightLevel);
    }

    @Test
    public void thePlayersSpecialVibratesAtFrameSixAndIsRefusedUnder30Hp() throws Exception {
        Unit player = phone.toBattle().player();
        DeviceControl.vibraDuration = 0;
        // 29 hp is one under the 30 the special needs, so 9 followed by eight frames brings no
        // vibration.
        player.hp = 29;
        phone.tap('9').frames(8);
        assertEquals(0, DeviceControl.vibraDuration);
        player.hp = 400;
        // From idle with 400 hp, 9 starts action 11, and its frame 6 vibrates for 10.
        player.setAction(1, 0);
        phone.tap('9');
        assertEquals(11, player.action);
        phone.frames(6);
        assertEquals(6, player.frame);
        assertEquals(10, DeviceControl.vibraDuration);
    }

    @Test
    public void playLoopedRestartsAPlayingSoundAndMutedPlayersDoNothing() throws Exception {
        SoundPlayer player = new SoundPlayer(3);
        Sound sound = (Sound) Phone.get(player, "sound");
        // A second playLooped while the sound plays starts it again, so plays counts 2.
        player.playLooped();
        player.playLooped();
        assertEquals(2, sound.plays);
        assertTrue(sound.playing);
        // With gain 0, playLooped, replay and stop all leave the sound as it was.
        SoundPlayer.gain = 0;
        player.playLooped();
        player.replay();
        player.stop();
        assertEquals(2, sound.plays);
        assertTrue(sound.playing);
        SoundPlayer.gain = SoundPlayer.maxGain;
        player.stop();
        assertTrue(!sound.playing);
        // After the gain is restored, replay plays at maxGain.
        player.replay();
        assertEquals(3, sound.plays);
        assertEquals(SoundPlayer.maxGain, sound.gain);
    }
}
