/*
 * Runs the real game on the emulator with its own loop. It waits for the title (0) and then the
 * menu (1), moves the cursor with 4 and selects with 5. The MIDlet must then be destroyed within
 * about 3 seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void theMenusExitEntryEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.boot();
        while (Phone.scene(canvas).state != 0) {
            Thread.sleep(10);
        }
        canvas.keyPressed('1');
        while (Phone.scene(canvas).state != 1) {
            Thread.sleep(10);
        }
        canvas.keyPressed('4');
        // Gives the game's own thread time to handle the cursor move before 5 selects.
        Thread.sleep(300);
        canvas.keyPressed('5');
        for (int i = 0; i < 300 && !Phone.destroyed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(Phone.destroyed());
    }
}
