/*
 * Checks the story scroll and the cutscenes through a Phone, reading scrollRow, textDone,
 * textIndex, stageIndex, flashState and flashDelay by reflection. story goes from the menu to
 * state 11 and waits 17 frames for the opening, and each test starts from there. -7 is the right
 * soft key that skips both screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story scroll, the cutscenes and the way between them. */
public class StoryTest {

    Phone phone = new Phone();

    public StoryTest() throws Exception {
    }

    Phone story() {
        return phone.toMenu().tap('5', '5').until(11, 40).frames(17);
    }

    @Test
    public void theStoryScrollsACharacterAtATimeToContinueThenFiveLeadsOn() throws Exception {
        story();
        // The paper colour at 112,12 is taken before any text shows. After 8 frames scrollRow is 1
        // and the first character shows.
        int paper = phone.pixel(112, 12);
        phone.frames(8);
        assertEquals(1, phone.get("scrollRow"));
        assertNotEquals("the first character", paper, phone.pixel(112, 12) | phone.pixel(114, 14) | phone.pixel(116, 16));
        // 5 before the text ends is ignored.
        phone.tap('5');
        assertEquals("5 waits for the end", 11, phone.screen.state);
        for (int i = 0; i < 400 && !(Boolean) phone.get("textDone"); i++) {
            phone.frames(1);
        }
        assertTrue((Boolean) phone.get("textDone"));
        assertEquals(0, phone.get("textIndex"));
        // After textDone, 5 starts the wipe, and a second 5 during it must not skip a stage. After
        // 13 frames the act's title shows on black, and 2 more reach cutscene 12.
        phone.tap('5', '5').frames(13);
        assertEquals("the wipe still closes", 11, phone.screen.state);
        assertEquals("a second 5 in the wipe skips no stage", (byte) 1, phone.get("stageIndex"));
        int white = 0;
        for (int x = 40; x < 90; x++) {
            for (int y = 40; y < 56; y++) {
                white += phone.pixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("the act's title on the black wipe", white > 20);
        phone.frames(2);
        assertEquals(12, phone.screen.state);
        assertEquals((byte) 1, phone.get("stageIndex"));
    }

    @Test
    public void aCutsceneOpensItsBubblesAndLeadsToTheBattleAtItsEnd() throws Exception {
        // -7 skips the story, and 17 frames later the cutscene shows.
        story().tap(-7).frames(17);
        assertEquals(12, phone.screen.state);
        int bubbles = 0;
        boolean open = false;
        for (int i = 0; i < 400 && phone.screen.state == 12; i++) {
            phone.frames(1);
            // A bubble opens when flashState turns from negative to 0 or above; two open before
            // the battle.
            boolean now = (Byte) phone.get("flashState") >= 0;
            if (now && !open) {
                bubbles++;
            }
            open = now;
            // While flashDelay is 5, the open bubble is white at 120,70.
            if ((Byte) phone.get("flashDelay") == 5) {
                assertEquals("the open bubble", 0xffffff, phone.pixel(120, 70));
            }
        }
        assertEquals(2, bubbles);
        assertEquals(10, phone.screen.state);
        assertEquals((byte) 2, phone.get("stageIndex"));
    }

    @Test
    public void theRightSoftKeySkipsTheStoryAndTheCutscene() throws Exception {
        story().tap(-7);
        // Skipping starts a fade that reaches the cutscene in 16 frames. There, -7 leads to battle
        // 10 in another 16.
        assertEquals((byte) 1, phone.get("fadeState"));
        phone.frames(16);
        assertEquals(12, phone.screen.state);
        phone.frames(20).tap(-7).frames(16);
        assertEquals(10, phone.screen.state);
    }
}
