/*
 * Tests items through GameScreen's parallel arrays itemType, itemX and itemY, which are written
 * directly to place items near the player. The constructor seeds the Random, enters the first
 * battle and takes the player, unit 0 (the thug) and unit 1 (the trap). hit stands the player 20
 * to the unit's left at the same depth, facing right, and runs one frame of action 7. A pickup
 * needs an idle player, which is why the tests reset action 1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Items dropped by kills, picked up with 5, and the weapons they give. */
public class ItemTest {

    Phone phone = new Phone();
    Unit player, thug, trap;

    public ItemTest() throws Exception {
        GameScreen.random = new Random(1);
        phone.toBattle();
        player = phone.player();
        thug = phone.units()[0];
        trap = phone.units()[1];
    }

    byte[] types() throws Exception {
        // The returned array is the game's own, so writes to it change the items in play.
        return (byte[]) phone.get("itemType");
    }

    /** Stands the player by the unit and hits it once with the first attack. */
    void hit(Unit u) throws Exception {
        player.posX = u.posX - 20;
        player.posY = u.posY;
        player.facing = 0;
        player.setAction(7, 0);
        phone.frames(1);
    }

    short[] palette(int index) {
        short[] p = new short[32];
        SpriteFrame.loadPalette("/p", p, index);
        return p;
    }

    @Test
    public void aTrapsKillDropsItsWeaponWhichFivePicksUpInThePickUpPose() throws Exception {
        // The trap's 2 hp go in one hit, which drops type 2 at the trap's x straight away.
        hit(trap);
        assertEquals(2, types()[0]);
        assertEquals(trap.posX, ((int[]) phone.get("itemX"))[0]);
        // Idle, 6 to the right at the trap's depth is within reach. 5 picks up in pose 12, gives
        // weapon 2, makes weaponMask 3 (weapons 1 and 2), adds 2000 and loads palette 4 for the
        // effects.
        player.setAction(1, 0);
        player.posY = trap.posY;
        player.posX = trap.posX + 6;
        int score = (Integer) phone.get("score");
        phone.tap('5');
        assertEquals(12, player.action);
        assertEquals(0, types()[0]);
        assertEquals(2, phone.get("weapon"));
        assertEquals(3, phone.get("weaponMask"));
        assertEquals(score + 2000, phone.get("score"));
        assertArrayEquals("the effect palette", palette(4), ((SpriteSet) phone.get("effectSprites")).palette);
    }

    @Test
    public void zeroCyclesOnlyTheCollectedWeapons() throws Exception {
        // With only weapon 1 owned, 0 keeps weapon 1.
        phone.tap('0');
        assertEquals(1, phone.get("weapon"));
        ((int[]) phone.get("itemX"))[0] = player.posX;
        ((int[]) phone.get("itemY"))[0] = player.posY;
        // Type 3 on the player's spot gives weapon 3, so 0 then cycles 3 to 1 and back to 3,
        // skipping 2.
        types()[0] = 3;
        phone.tap('5');
        assertEquals(3, phone.get("weapon"));
        phone.tap('0');
        assertEquals(1, phone.get("weapon"));
        phone.tap('0');
        assertEquals("weapon 2 was never collected", 3, phone.get("weapon"));
    }

    @Test
    public void otherKillsDropOnlyEntriesOfFourOrMoreByChanceWhenTheirDeathEnds() throws Exception {
        int drops = 0;
        for (int i = 0; i < 60; i++) {
            // hp alternates 1 and 5, so after the hit of 8 it is -7 or -3. At -7 no item may
            // appear; at -3 type 5 may.
            thug.hp = 1 + i % 2 * 4;
            thug.setAction(1, 0);
            thug.active = true;
            player.hp = 400;
            hit(thug);
            byte[] types = types();
            if (thug.hp + 8 == 1) {
                assertEquals("entry 1 never drops", 0, types[0] + types[1] + types[2] + types[3]);
            } else if (types[0] == 5) {
                // A dropped item waits at y -100 until the death ends. The loop keeps the thug's
                // last x to check where the item lands.
                assertEquals(-100, ((int[]) phone.get("itemY"))[0]);
                int x = thug.posX;
                for (int k = 0; k < 40 && ((int[]) phone.get("itemY"))[0] == -100; k++) {
                    x = thug.posX;
                    phone.frames(1);
                }
                assertEquals("placed where the death ended", x, ((int[]) phone.get("itemX"))[0]);
                drops++;
            }
            types[0] = 0;
        }
        // With the fixed seed, at least one and fewer than 15 of the 30 chances must drop.
        assertTrue("by chance: some, not all of 30", drops > 0 && drops < 15);
    }

    @Test
    public void theReachIsWithinHalfTheItemsWidthAndFiveDepths() throws Exception {
        int[] itemX = (int[]) phone.get("itemX"), itemY = (int[]) phone.get("itemY");
        // Type 4 at +4 across and +5 in depth is picked up.
        types()[0] = 4;
        itemX[0] = player.posX + 4;
        itemY[0] = player.posY + 5;
        phone.tap('5');
        assertEquals(0, types()[0]);
        player.setAction(1, 0);
        types()[0] = 4;
        itemX[0] = player.posX + 4;
        // At +10 in depth the item stays.
        itemY[0] = player.posY + 10;
        phone.tap('5');
        assertEquals(4, types()[0]);
        itemY[0] = player.posY;
        // At -5 across the item stays, so the reach ends before half of the 10-wide item.
        itemX[0] = player.posX - 5;
        phone.tap('5');
        assertEquals("the score item is 10 wide", 4, types()[0]);
    }

    @Test
    public void healthAbove400TurnsIntoScore() throws Exception {
        // A type 7 item at 350 hp caps hp at 400 and scores 1500.
        player.hp = 350;
        types()[0] = 7;
        ((int[]) phone.get("itemX"))[0] = player.posX;
        ((int[]) phone.get("itemY"))[0] = player.posY;
        int score = (Integer) phone.get("score");
        phone.tap('5');
        assertEquals(400, player.hp);
        assertEquals(score + 1500, phone.get("score"));
    }
}
