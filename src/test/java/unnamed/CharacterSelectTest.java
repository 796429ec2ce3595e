/*
 * Checks the character select that 5 opens from the menu. As 6 and 4 step through the characters,
 * the mask colour on screen must match colour 3 of each one's palette. -7 backs out, and 5 twice
 * starts a game with 2 lives and no score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterSelectTest {

    Phone phone = new Phone();

    public CharacterSelectTest() throws Exception {
    }

    /** The mask colour of the character drawn at 28, 42, as the screen shows it. */
    int mask() {
        return phone.pixel(28, 11);
    }

    static int rgb(int palette) {
        short[] p = new short[32];
        SpriteFrame.loadPalette("/p", p, palette);
        // Widens the 4-bit components of entry 3 to 8 bits by multiplying by 0x11, so 0xF80
        // becomes 0xff8800.
        return (p[3] >> 8 & 0xF) * 0x110000 | (p[3] >> 4 & 0xF) * 0x1100 | (p[3] & 0xF) * 0x11;
    }

    @Test
    public void fourCharactersCycleBothWaysInTheirPalettesAndFiveStartsTheGame() throws Exception {
        phone.toMenu().tap('5');
        assertEquals(1, phone.screen.subState);
        assertEquals(rgb(1), mask());
        // From palette 1 the cycle runs 2, 13, 14 and back to 1, so a 4 afterwards steps back to
        // 14.
        int[] palettes = {2, 13, 14, 1};
        for (int p : palettes) {
            phone.tap('6');
            assertEquals(rgb(p), mask());
        }
        phone.tap('4');
        assertEquals(rgb(14), mask());
        phone.tap(-7);
        assertEquals(0, phone.screen.subState);
        phone.tap('5', '5');
        assertEquals(2, Phone.get(phone.screen, "lives"));
        assertEquals(0, Phone.get(phone.screen, "score"));
        phone.frames(17);
        assertEquals(11, phone.screen.state);
    }
}
