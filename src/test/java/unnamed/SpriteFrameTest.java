/*
 * Tests SpriteFrame.loadPalette's argument checks and count, and SpriteSet.applyPalette, reading
 * the palettes from the resource /p and the sprites from /pa.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpriteFrameTest {

    @Test
    public void loadPaletteChecksItsArgumentsAndTheStoredCount() {
        // Index -1, a 31-entry array or null give -1; index 200 loads 0 entries.
        assertEquals(-1, SpriteFrame.loadPalette("/p", new short[32], -1));
        assertEquals(-1, SpriteFrame.loadPalette("/p", new short[31], 0));
        assertEquals(-1, SpriteFrame.loadPalette("/p", null, 0));
        assertEquals(0, SpriteFrame.loadPalette("/p", new short[32], 200));
        short[] palette = new short[32];
        // Palette 6 holds 5 colours, and each has its top nibble set to 0xF.
        int count = SpriteFrame.loadPalette("/p", palette, 6);
        assertEquals(5, count);
        for (int i = 0; i < count; i++) {
            assertEquals(0xF000, palette[i] & 0xF000);
        }
    }

    @Test
    public void applyingPalettesRemapsEveryFrameEachTime() {
        SpriteSet effects = new SpriteSet("/pa");
        short[] first = new short[32], second = new short[32];
        SpriteFrame.loadPalette("/p", first, 3);
        SpriteFrame.loadPalette("/p", second, 5);
        effects.applyPalette(first);
        // Frame 3's centre pixel takes entry 0 of each palette applied in turn, while its corner
        // stays 0.
        SpriteFrame frame = effects.frames[3];
        int center = frame.width / 2 + frame.height / 2 * frame.width;
        assertEquals(first[0], frame.pixels[center]);
        assertEquals(0, frame.pixels[0]);
        effects.applyPalette(second);
        assertEquals(second[0], frame.pixels[center]);
        assertEquals(0, frame.pixels[0]);
    }
}
