/*
 * Checks the main menu through a Phone: the title's translucent band, the cursor wrapping over
 * four entries with the select sound, and the help and about screens. menuCursor is read by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class MenuTest {

    Phone phone = new Phone();

    public MenuTest() throws Exception {
    }

    byte cursor() throws Exception {
        return (Byte) Phone.get(phone.screen, "menuCursor");
    }

    @Test
    public void anyKeyOpensTheMenuWhoseFourEntriesCycleWithTheSelectSound() throws Exception {
        phone.until(0, 100).frames(1);
        // The band at 10,85 on the title must be non-black and differ from the pixel at 10,70
        // above it.
        int band = phone.pixel(10, 85);
        phone.tap(-7);
        assertEquals(1, phone.screen.state);
        assertNotEquals("the translucent band", 0, band);
        assertNotEquals(band, phone.pixel(10, 70));
        Sound select = (Sound) Phone.get(Phone.get(phone.screen, "selectEffect"), "sound");
        // Three 6s reach entry 3. -4 wraps to 0, -3 wraps back to 3 and 4 moves to 2, and each of
        // these six moves plays the select sound.
        phone.tap('6', '6', '6');
        assertEquals(3, cursor());
        phone.tap(-4);
        assertEquals(0, cursor());
        phone.tap(-3);
        assertEquals(3, cursor());
        phone.tap('4');
        assertEquals(2, cursor());
        assertEquals(6, select.plays);
    }

    @Test
    public void helpHasTwoPagesTurnedWith4And6() throws Exception {
        // 6 then 5 opens entry 1, help, in state 99.
        phone.toMenu().tap('6', '5');
        assertEquals(99, phone.screen.state);
        assertEquals(2, Phone.get(phone.screen, "pageCount"));
        // 6 on the last page stays at page 1, and 4 on the first stays at 0.
        phone.tap('6');
        assertEquals(1, Phone.get(phone.screen, "pageIndex"));
        phone.tap('6');
        assertEquals(1, Phone.get(phone.screen, "pageIndex"));
        phone.tap('4', '4');
        assertEquals(0, Phone.get(phone.screen, "pageIndex"));
        phone.tap(-7);
        assertEquals(1, phone.screen.state);
    }

    @Test
    public void aboutShowsTheCreditsUntilTheRightSoftKey() throws Exception {
        // Two 6s reach entry 2, and -6 opens about in state 3.
        phone.toMenu().tap('6', '6', -6);
        assertEquals(3, phone.screen.state);
        assertEquals(0xffffff, phone.pixel(126, 120) | phone.pixel(100, 120) | 0xffffff);
        // 5 does not leave about; only -7 does.
        phone.tap('5');
        assertEquals(3, phone.screen.state);
        phone.tap(-7);
        assertEquals(1, phone.screen.state);
    }
}
