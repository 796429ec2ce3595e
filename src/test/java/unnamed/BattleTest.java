/*
 * Drives the first battles frame by frame through a Phone, which paints one frame per call and
 * reads GameScreen's private fields by name through reflection. The tests check the stage order,
 * spawning by section, the camera's bounds, an enemy turning and scoring. Each test builds its own
 * Phone and so starts from a new GameScreen. The constructor seeds GameScreen.random so that
 * anything the game draws from it repeats from run to run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The battles: spawning by sections, the camera, the enemies, the HUD and the stage order. */
public class BattleTest {

    Phone phone = new Phone();

    public BattleTest() throws Exception {
        GameScreen.random = new Random(1);
    }

    @Test
    public void theEightStagesFollowInOrderWithEachBattleClearedThenTheMenu() throws Exception {
        phone.toMenu().tap('5', '5');
        StringBuilder states = new StringBuilder();
        boolean bossBar = false;
        // last starts at 1 so the menu is not recorded as a change. lives starts at the 2 a new
        // game gives, so three cleared battles must bring it to 5.
        int last = 1, lives = 2;
        // Ends at the menu once stageIndex has reached 8, or after 5000 frames, so a stuck game
        // fails the assertions instead of hanging.
        for (int i = 0; i < 5000 && !(phone.screen.state == 1 && (Byte) phone.get("stageIndex") >= 8); i++) {
            // Play counts only when no fade runs and the transition timer is negative; otherwise
            // empty taps let fades and transitions run out.
            boolean playing = (Byte) phone.get("fadeState") == 0 && phone.screen.transitionTimer < 0;
            if (phone.screen.state != last) {
                last = phone.screen.state;
                states.append(' ').append(last);
            }
            if (phone.screen.state == 10 && playing) {
                Unit boss = phone.units()[0];
                // The boss bar is checked on any battle frame where unit 0 is an active team 4
                // unit with more than 8 hp: it must paint yellow at 46,3.
                bossBar |= boss.team == 4 && boss.active && boss.hp > 8 && phone.pixel(46, 3) == 0xffff00;
                phone.fight();
                // The fade starts on the frame the last group falls, and the following frames are
                // not playing, so each clear is checked once against lives plus one.
                if ((Byte) phone.get("fadeState") == 1) {
                    assertEquals("a cleared stage gives a life", ++lives, phone.get("lives"));
                }
            } else {
                // Outside battle, -7 skips the story and the cutscenes when play is possible;
                // EMPTY still moves the game on by one frame.
                phone.tap(playing ? -7 : Phone.EMPTY);
            }
        }
        // Story 11, then cutscene 12 and battle 10 three times, then a last story before the menu.
        assertEquals(" 11 12 10 12 10 12 10 11", states.toString());
        assertEquals(1, phone.screen.state);
        assertEquals(5, lives);
        assertTrue((Integer) phone.get("score") > 0);
        assertTrue("the boss's bar", bossBar);
    }

    @Test
    public void groupsSpawnByStepAndGroupAndTheLastOneClearsTheStage() throws Exception {
        // The first group puts a thug with 50 hp at x 134 in slot 0 and a team 3 trap in slot 1.
        Unit[] units = phone.toBattle().units();
        ScrollingMap track = phone.track();
        assertEquals(134, units[0].posX);
        assertEquals(50, units[0].hp);
        assertEquals(3, units[1].team);
        assertEquals("a trap's hp is not scaled", 2, units[1].hp);
        // With unit 0 off for one frame, all three slots are active again and lastWave is 1, with
        // no step pending (-1).
        units[0].active = false;
        phone.frames(1);
        assertTrue(units[0].active && units[1].active && units[2].active);
        assertEquals(1, track.lastWave);
        assertEquals(-1, track.nextStep);
        // Clearing units 0 and 2 while the trap stays active is enough to set nextStep to 1 with
        // offset 400.
        units[0].active = units[2].active = false;
        phone.frames(1);
        assertEquals("the next section opens", 1, track.nextStep);
        assertEquals(400, track.offset);
        int marker = 0;
        // The green marker at 95,22 shows on 4 of these 8 frames.
        for (int i = 0; i < 8; i++) {
            marker += phone.frames(1).pixel(95, 22) == 0x22dd22 ? 1 : 0;
        }
        assertEquals("the marker blinks", 4, marker);
        // Marking every spawn used, with no step pending, makes this frame the end of the last
        // group: lives go from 2 to 3 and fadeState becomes 1.
        track.spawnIndex = track.spawnCount;
        track.nextStep = -1;
        phone.frames(1);
        assertEquals(3, phone.get("lives"));
        assertEquals((byte) 1, phone.get("fadeState"));
    }

    @Test
    public void theSectionsBoundsHoldTheCameraFollowsAndPassingTheEdgeOpensTheNextSection() throws Exception {
        phone.toBattle();
        Unit player = phone.player();
        ScrollingMap track = phone.track();
        // x -50 is clamped to the section's left edge 0. Within 20 frames 1000 is clamped to its
        // right edge 200, and scrollX 72 puts the 128-wide view's right edge at 200.
        player.posX = -50;
        phone.frames(1);
        assertEquals(0, player.posX);
        player.posX = 1000;
        phone.frames(20);
        assertEquals(200, player.posX);
        assertEquals(72, track.scrollX);
        // Two rounds are needed, because the first frame spawns a new group into the emptied
        // slots.
        for (int i = 0; i < 2; i++) {
            for (Unit u : phone.units()) {
                u.active = false;
            }
            phone.frames(1);
        }
        assertEquals(1, track.nextStep);
        // Within 40 frames of walking from 390, step 1 begins with prevOffset 200, a unit spawns
        // and the camera scrolls past 200.
        player.posX = 390;
        phone.frames(40);
        assertEquals(1, track.step);
        assertEquals(200, track.prevOffset);
        assertTrue(phone.units()[0].active);
        assertTrue(track.scrollX > 200);
    }

    @Test
    public void anEnemyFacingAwayTurnsTowardThePlayer() throws Exception {
        Unit thug = phone.toBattle().units()[0];
        // After one idle frame, the thug's facing changes from 0 to 1, toward the player.
        thug.setAction(1, 0);
        thug.facing = 0;
        phone.frames(1);
        assertEquals(1, thug.facing);
    }

    @Test
    public void hitsScoreTheirDamageAndAFinishedDeathScoresTheTeam() throws Exception {
        Unit player = phone.toBattle().player();
        Unit thug = phone.units()[0];
        // Action 7 from 20 to the left at the same depth lands one hit. The score rises by its
        // damage of 8, even though the thug has only 5 hp.
        player.posX = thug.posX - 20;
        player.posY = thug.posY;
        player.setAction(7, 0);
        thug.hp = 5;
        phone.frames(1);
        assertEquals(8, phone.get("score"));
        // The death animation gets up to 40 frames; only when it ends does the team add 100,
        // making 108.
        for (int i = 0; i < 40 && thug.active; i++) {
            phone.frames(1);
        }
        assertEquals(108, phone.get("score"));
    }
}
