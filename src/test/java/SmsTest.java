import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

/**
 * The SMS offers (screens.md §2, jobs 15–17) with the billing stand-in, which answers unpaid: each
 * send fails (screen 45), nothing is unlocked or counted, MK.sav record 4 is not rewritten, and
 * the way back out works. Scene 0 holds the type-33 switches at its left end (LEVEL.md): the
 * skill-pack switch high up at x 8–31 (reached by jumping there), the gate on the ground at x 0–16.
 */
public class SmsTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void fullVersionGateStaysUnpaidAndLeadsOnlyToTheMainMenu() throws Exception {
        phone.newGame(0);
        Snapshot before = new Snapshot();
        phone.walkTo(0);
        // Walking to x 0 reaches the gate, which opens the offer on screen 40; left soft sends and
        // lands on the failure screen 45.
        phone.waitForScreen(40, 5000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(45, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(40, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(46, 3000);
        phone.press(Phone.RIGHT_SOFT);            // "No" on "are you sure": back to the offer
        phone.waitForScreen(40, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(46, 3000);
        // Left soft on the are-you-sure screen accepts and leads to screen 3.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(3, 20000);
        before.assertUnchanged();
        // The gate comes back with the level.
        phone.newGame(0);
        phone.walkTo(0);
        phone.waitForScreen(40, 5000);
        assertFalse((Boolean) phone.get("GameCanvas", "genuineUnlocked"));
    }

    @Test
    public void skillPackStaysUnpaidAndTheSwitchRearms() throws Exception {
        phone.newGame(0);
        Snapshot before = new Snapshot();
        // x 34 is just right of the switch at 8–31, so the player stands clear of it until the
        // jump.
        phone.walkTo(34);
        phone.waitForScreen(15, 5000);
        jumpUntil(42);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(45, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(42, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 3000);
        before.assertUnchanged();
        // After landing (off the switch) a new jump into it opens the offer again.
        phone.waitUntil("landed", () -> phone.standing() && phone.playerY() == Phone.GROUND, 20000);
        jumpUntil(42);
    }

    @Test
    public void revivePackStaysUnpaidAndDecliningDies() throws Exception {
        phone.newGame(0);
        Snapshot before = new Snapshot();
        phone.walkTo(410); // at the wall
        phone.waitUntil("standing", phone::standing, 20000);
        phone.press(Phone.UP);                    // over the wall, then on to the enemy
        phone.walkTo(480);
        assertEquals(0, ((int[]) phone.get("GameCanvas", "ammoCounts"))[13]);
        phone.waitForScreen(41, 30000);           // killed, with no revive item
        int health = phone.playerInt("health");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(45, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(41, 3000);
        before.assertUnchanged();
        // The failed send revives nobody: health is still what it was at death.
        assertEquals(health, phone.playerInt("health"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 3000);
        // Declining returns to play with health still at or below 0.
        assertTrue(phone.playerInt("health") <= 0);
    }

    /** What an unpaid offer must leave as it was: unlocks, counters, items, MK.sav record 4. */
    private final class Snapshot {
        final Object[] flags;
        final int[] items;
        final int version;
        final byte[] record4;

        Snapshot() throws Exception {
            flags = flags();
            // Cloned because the game keeps changing the live array; comparing the array with
            // itself would always pass.
            items = ((int[]) phone.get("GameCanvas", "ammoCounts")).clone();
            // Opening with create false throws RecordStoreNotFoundException if newGame has not
            // made MK.sav yet.
            RecordStore store = RecordStore.openRecordStore("MK.sav", false);
            // getVersion grows with every change to the store, so even a rewrite with the same
            // bytes fails the check.
            version = store.getVersion();
            record4 = store.getRecord(4);
            store.closeRecordStore();
        }

        Object[] flags() throws Exception {
            return new Object[] {phone.get("GameCanvas", "genuineUnlocked"), phone.get("GameCanvas", "dirty"),
                phone.get("GameCanvas", "flagMask"), phone.get("GameCanvas", "slot0Level"),
                phone.get("GameCanvas", "slot1Level"), phone.get("GameCanvas", "slot2Level")};
        }

        void assertUnchanged() throws Exception {
            // Arrays.asList compares the boxed fields element by element with equals.
            assertEquals(Arrays.asList(flags), Arrays.asList(flags()));
            assertArrayEquals(items, (int[]) phone.get("GameCanvas", "ammoCounts"));
            RecordStore store = RecordStore.openRecordStore("MK.sav", false);
            assertEquals(version, store.getVersion());
            assertArrayEquals(record4, store.getRecord(4));
            store.closeRecordStore();
        }
    }

    private void jumpUntil(int screen) throws Exception {
        // Waits until the player stands so that the UP press is made from the ground.
        phone.waitUntil("standing", phone::standing, 20000);
        phone.press(Phone.UP);
        phone.waitForScreen(screen, 5000);
    }
}
