/*
 * Checks death, lives and knockdown vibration in the first battle. die sets hp to 0 from idle and
 * runs up to 40 frames, until the player drops back in with action 13 or a dialog shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

/** Death and lives, and the vibration of heavy hits. */
public class LivesTest {

    Phone phone = new Phone();
    Unit player;

    public LivesTest() throws Exception {
        player = phone.toBattle().player();
    }

    void die() throws Exception {
        player.hp = 0;
        player.setAction(1, 0);
        // A dialogState above 0 means the game-over dialog, which shows instead of the drop-in
        // once the lives run out.
        for (int i = 0; i < 40 && player.action != 13 && (Byte) phone.get("dialogState") <= 0; i++) {
            phone.frames(1);
        }
    }

    @Test
    public void theKilledPlayerDropsBackInWithALifeLessAndWeaponOne() throws Exception {
        // weaponMask 3 owns weapons 1 and 2, so 0 switches to 2 before the death resets the weapon
        // and the mask to 1.
        Phone.set(phone.screen, "weaponMask", 3);
        phone.tap('0');
        assertEquals(2, phone.get("weapon"));
        die();
        assertEquals(13, player.action);
        // The player comes back with stepOffset 60, 400 hp and one life less; after 7 frames the
        // player is idle again at offset 0.
        assertEquals(60, player.stepOffset);
        assertEquals(400, player.hp);
        assertEquals(1, phone.get("lives"));
        assertEquals(1, phone.get("weapon"));
        assertEquals(1, phone.get("weaponMask"));
        phone.frames(7);
        assertEquals(1, player.action);
        assertEquals(0, player.stepOffset);
    }

    @Test
    public void belowZeroLivesTheGameOverDialogLeadsToTheMenu() throws Exception {
        // Three deaths take lives from 2 to -1, which opens dialog 1.
        die();
        die();
        die();
        assertEquals(-1, phone.get("lives"));
        assertEquals((byte) 1, phone.get("dialogState"));
        // After 5 and -7 the game stays in battle state 10; only -6 then leads to the menu.
        phone.tap('5', -7);
        assertEquals(10, phone.screen.state);
        phone.tap(-6);
        assertEquals(1, phone.screen.state);
    }

    @Test
    public void aHitThatKnocksThePlayerDownVibrates() throws Exception {
        Unit thug = phone.units()[0];
        DeviceControl.vibraDuration = 0;
        thug.posX = player.posX + 20;
        thug.posY = player.posY;
        thug.facing = 1;
        // With stepOffset 5, the thug's action 7 from the right knocks the player down (action 4)
        // and vibrates for 50.
        player.stepOffset = 5;
        thug.setAction(7, 1);
        phone.frames(1);
        assertEquals(4, player.action);
        assertEquals(50, DeviceControl.vibraDuration);
    }
}
