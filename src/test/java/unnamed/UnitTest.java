/*
 * Exercises Unit's stepping, input chaining and combat against the shipped frame and action
 * tables. JUnit builds a fresh instance for each test, so player and thug start over each time,
 * while the static tables are loaded once and shared. Vibration is read back from DeviceControl's
 * static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

/** The fighting rules of Unit, with the shipped tables. */
public class UnitTest {

    static final SpriteSet EFFECTS = new SpriteSet("/pa");
    static final ActionData HERO = new ActionData("/az1"), THUG = new ActionData("/a1"), BOSS = new ActionData("/a4");
    static final SpriteSet HERO_FRAMES = new SpriteSet("/pz"), THUG_FRAMES = new SpriteSet("/p1"), BOSS_FRAMES = new SpriteSet("/p4");

    /**
     * The thug sits 39 to the right of the player on the same depth, just inside the hit box, as
     * the miss at x 140 below shows.
     */
    Unit player = unit(0, HERO_FRAMES, HERO, 100, 20);
    Unit thug = unit(1, THUG_FRAMES, THUG, 139, 20);

    /**
     * Every unit built here starts in action 1 at frame 0, the state the input and attack tests
     * begin from.
     */
    static Unit unit(int team, SpriteSet frames, ActionData actions, int x, int y) {
        Unit u = new Unit(frames, actions);
        u.setEffects(EFFECTS);
        u.team = team;
        u.posX = x;
        u.posY = y;
        u.setAction(1, 0);
        return u;
    }

    @Test
    public void stepsMoveToTheNextActionAndFrameWithDxMirroredByFacing() {
        // With facing 0, one step from action 8 frame 1 moves to frame 2 and adds 2 to posX (100
        // to 102); facing 1 mirrors that to minus 2, back to 100.
        player.setAction(8, 1);
        player.step();
        assertEquals(8, player.action);
        assertEquals(2, player.frame);
        assertEquals(102, player.posX);
        player.facing = 1;
        player.setAction(8, 1);
        player.step();
        assertEquals(100, player.posX);
        // Two further steps run past the action's last frame and return the unit to action 1.
        player.step();
        player.step();
        assertEquals(1, player.action);
    }

    @Test
    public void trySpecialTakesTheFirstEntryWhoseActionAndFrameMatch() {
        // Input 0x50 matches no entry from action 1 frame 0; input 5 does and starts action 7.
        assertFalse(player.trySpecial(0x50));
        assertTrue(player.trySpecial(5));
        assertEquals(7, player.action);
        player.step();
        assertFalse("the chain waits for frame 3", player.trySpecial(5));
        player.setAction(7, 3);
        assertTrue(player.trySpecial(5));
        assertEquals(8, player.action);
        player.setAction(1, 0);
        player.facing = 1;
        // Facing 1 mirrors input 6's move, so posX goes from 100 to 96.
        assertTrue(player.trySpecial(6));
        assertEquals(96, player.posX);
        player.setAction(1, 0);
        assertTrue(player.trySpecial(4));
        assertEquals(0, player.facing);
        assertFalse(unit(3, new SpriteSet("/p3"), new ActionData("/a3"), 0, 0).trySpecial(6));
    }

    @Test
    public void theHitBoxEdgesAndTheDepthReachDecideAHit() {
        player.setAction(7, 1);
        // A hit returns 0, takes 8 off the thug's 100 hp, puts it in action 3 and sets its facing
        // to 1.
        assertEquals(0, player.attack(thug));
        assertEquals(92, thug.hp);
        assertEquals(3, thug.action);
        assertEquals(1, thug.facing);
        Unit far = unit(1, THUG_FRAMES, THUG, 140, 20);
        assertEquals(-1, player.attack(far));
        Unit deeper = unit(1, THUG_FRAMES, THUG, 120, 26);
        assertEquals(-1, player.attack(deeper));
        player.setAction(7, 0);
        assertEquals("frame damage 0 never hits", -1, player.attack(unit(1, THUG_FRAMES, THUG, 120, 20)));
    }

    @Test
    public void heavyHitsAndHitsInTheAirKnockDownAndDownedOrSpecialUnitsAreNotHit() {
        player.setAction(9, 2);
        // Action 9 frame 2 knocks the thug down into action 4 with stepOffset 15, and a downed
        // unit is not hit again.
        assertEquals(0, player.attack(thug));
        assertEquals(4, thug.action);
        assertEquals(15, thug.stepOffset);
        assertEquals(-1, player.attack(thug));
        Unit flying = unit(1, THUG_FRAMES, THUG, 120, 20);
        flying.stepOffset = 5;
        player.setAction(7, 1);
        player.attack(flying);
        assertEquals(4, flying.action);
        Unit special = unit(1, THUG_FRAMES, THUG, 120, 20);
        special.setAction(11, 0);
        special.action = 11;
        assertEquals(-1, player.attack(special));
    }

    @Test
    public void withoutEffectsTheDamageIsRandomFrom10To30() {
        thug.facing = 1;
        thug.posX = 120;
        thug.setAction(7, 2);
        assertEquals(0, thug.attack(player));
        assertTrue(player.hurtTime >= 10 && player.hurtTime <= 30);
        assertEquals(100 - player.hurtTime, player.hp);
    }

    @Test
    public void aKillReturnsTheHpBeforeTheHitAndTheTeam() {
        thug.hp = 5;
        player.setAction(7, 1);
        // A kill returns the hp before the hit plus the victim's team shifted left 16: 5 + 65536 =
        // 65541.
        assertEquals(5 + (1 << 16), player.attack(thug));
        assertEquals(4, thug.action);
    }

    @Test
    public void theSpecialCosts30HpOnAHitIsRefusedUnder30AndVibrates() {
        DeviceControl.vibraDuration = 0;
        // Stepping from action 11 frame 5 starts a vibration of 10; the later hit costs the player
        // 30 hp and the thug 40.
        player.setAction(11, 5);
        player.step();
        assertEquals(10, DeviceControl.vibraDuration);
        player.stepOffset = 0;
        thug.posX = 115;
        player.attack(thug);
        assertEquals(70, player.hp);
        assertEquals(60, thug.hp);
        // With 29 hp the special is refused: the unit drops to action 1 and stepOffset is cleared.
        player.hp = 29;
        player.stepOffset = 5;
        player.setAction(11, 0);
        assertEquals(1, player.action);
        assertEquals(0, player.stepOffset);
        DeviceControl.vibraDuration = 0;
        Unit boss = unit(4, BOSS_FRAMES, BOSS, 0, 0);
        boss.setAction(10, 6);
        boss.step();
        assertEquals(10, DeviceControl.vibraDuration);
    }

    @Test
    public void dyingEndsInActionZero() {
        for (Unit u : new Unit[] {player, thug}) {
            u.setAction(2, 0);
            // The 50-step cap keeps the loop finite if a death sequence never reaches action 0.
            for (int i = 0; i < 50 && u.action != 0; i++) {
                u.step();
            }
            assertEquals(0, u.action);
        }
    }
}
