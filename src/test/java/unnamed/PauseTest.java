/*
 * Tests the pause menu in the first battle, reading paused, menuCursor and dialogState by
 * reflection and the hit sound's play count. Sound settings persist through the static
 * SoundPlayer.gain, which a new Phone resets to maxGain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** The pause menu: continue, sound on and off, quit with its yes/no dialog. */
public class PauseTest {

    Phone phone = new Phone();

    public PauseTest() throws Exception {
        phone.toBattle();
    }

    @Test
    public void theLeftSoftKeyPausesUntilContinue() throws Exception {
        // -6 pauses, and 6 then moves the pause cursor to 1 while the player stays put.
        phone.tap(-6);
        assertTrue((Boolean) phone.get("paused"));
        Unit player = phone.player();
        int x = player.posX;
        phone.tap('6');
        assertEquals("4/6 move the cursor", (byte) 1, phone.get("menuCursor"));
        assertEquals(x, player.posX);
        // 4 returns to continue and 5 resumes; -6 followed by -7 also resumes.
        phone.tap('4', '5');
        assertFalse((Boolean) phone.get("paused"));
        phone.tap(-6, -7);
        assertFalse((Boolean) phone.get("paused"));
    }

    @Test
    public void soundOffPlaysNothingUntilSoundOn() throws Exception {
        Sound hit = (Sound) Phone.get(phone.get("hitEffect"), "sound");
        // 5 attacks, and six frames give the hit sound time to play.
        phone.tap('5').frames(6);
        int plays = hit.plays;
        assertTrue(plays > 0);
        // Pause, move to the sound entry with 6, turn it off with 5 (gain 0), and resume with -7.
        phone.tap(-6, '6', '5', -7);
        assertEquals(0, SoundPlayer.gain);
        phone.tap('5').frames(6);
        assertEquals(plays, hit.plays);
        // -6 on the sound entry turns it back on to maxGain.
        phone.tap(-6, '6', -6, -7);
        assertEquals(SoundPlayer.maxGain, SoundPlayer.gain);
        phone.tap('5').frames(6);
        assertTrue(hit.plays > plays);
    }

    @Test
    public void quitAsksYesOrNoAndYesLeadsToTheMenu() throws Exception {
        // From continue, 4 wraps to quit, and 5 opens the yes/no dialog 2. -7 answers no and goes
        // back to the pause menu; -6 answers yes and leads to the menu.
        phone.tap(-6, '4', '5');
        assertEquals((byte) 2, phone.get("dialogState"));
        phone.tap(-7);
        assertEquals("no: back to the pause menu", (byte) -1, phone.get("dialogState"));
        assertTrue((Boolean) phone.get("paused"));
        phone.tap('5');
        assertEquals((byte) 2, phone.get("dialogState"));
        phone.tap(-6);
        assertEquals(1, phone.screen.state);
        assertFalse((Boolean) phone.get("paused"));
    }
}
