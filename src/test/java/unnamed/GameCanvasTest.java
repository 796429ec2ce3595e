/*
 * Calls GameCanvas's static key handling directly, without a Phone. The @After method resets the
 * static input buffer and the mapping so that one test does not leak into the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class GameCanvasTest {

    @After
    public void clear() {
        GameCanvas.inputBuffer = 0;
        GameCanvas.invertMapping = false;
    }

    @Test
    public void digitsQueueOnePerNibbleAndZeroOrOtherKeysClear() {
        GameCanvas.handleKey('1');
        GameCanvas.handleKey('2');
        GameCanvas.handleKey('3');
        // Each digit shifts in one nibble, so 1, 2 and 3 give 0x123. A 0, or a non-digit such as
        // -6, clears the buffer.
        assertEquals(0x123, GameCanvas.inputBuffer);
        GameCanvas.handleKey('0');
        assertEquals(0, GameCanvas.inputBuffer);
        GameCanvas.handleKey('9');
        GameCanvas.handleKey(-6);
        assertEquals(0, GameCanvas.inputBuffer);
    }

    @Test
    public void eachNewDigitKeepsTheSixBeforeIt() {
        for (char c = '1'; c <= '8'; c++) {
            GameCanvas.handleKey(c);
        }
        // After eight digits, only the last seven nibbles remain: 0x2345678, with the 1 shifted
        // out.
        assertEquals(0x2345678, GameCanvas.inputBuffer);
    }

    @Test
    public void facingLeftMirrorsTheKeypadColumns() {
        // When mirrored, 1 and 3 swap, as do 4 and 6 and 7 and 9, while the middle column stays.
        GameCanvas.invertMapping = true;
        assertEquals(3, GameCanvas.keyToDigit('1'));
        assertEquals(6, GameCanvas.keyToDigit('4'));
        assertEquals(4, GameCanvas.keyToDigit('6'));
        assertEquals(7, GameCanvas.keyToDigit('9'));
        assertEquals(2, GameCanvas.keyToDigit('2'));
        assertEquals(5, GameCanvas.keyToDigit('5'));
    }
}
