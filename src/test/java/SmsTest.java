import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The SMS offers (screens.md §2, jobs 15–17) with the billing stand-in, which answers unpaid: each
 * send fails (screen 45), nothing is unlocked or counted, MK.sav record 4 is not rewritten, and
 * the way back out works. Scene 0 holds the type-33 switches at its left end (LEVEL.md): the
 * skill-pack switch high up at x 8–31 (reached by jumping there), the gate on the ground at x 0–16.
 */
public class SmsTest {
    private Phone phone;

    @Before
    public void startGame() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stopGame() throws Exception {
        phone.stop();
    }

    @Test
    public void fullVersionGateStaysUnpaidAndLeadsOnlyToTheMainMenu() throws Exception {
        newGame();
        Snapshot before = new Snapshot();
        walkLeftUntil(0, 40);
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
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(3, 20000);
        before.assertUnchanged();
        // The gate comes back with the level.
        newGame();
        walkLeftUntil(0, 40);
        assertFalse((Boolean) phone.get("GameCanvas", "genuineUnlocked"));
    }

    @Test
    public void skillPackStaysUnpaidAndTheSwitchRearms() throws Exception {
        newGame();
        Snapshot before = new Snapshot();
        walkLeftUntil(34, 15);
        jumpUntil(42);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(45, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(42, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 3000);
        before.assertUnchanged();
        // After landing (off the switch) a new jump into it opens the offer again.
        waitFor("landed", () -> player("action") == 0 && (player("posY") >> 8) == 175);
        jumpUntil(42);
    }

    @Test
    public void revivePackStaysUnpaidAndDecliningDies() throws Exception {
        newGame();
        Snapshot before = new Snapshot();
        DisplayAccess keys = keys();
        keys.keyPressed(Phone.RIGHT);
        waitFor("at the wall", () -> (player("posX") >> 8) >= 410);
        keys.keyReleased(Phone.RIGHT);
        waitFor("standing", () -> player("action") == 0);
        phone.press(Phone.UP);                    // over the wall, then on to the enemy
        keys.keyPressed(Phone.RIGHT);
        waitFor("at the enemy", () -> (player("posX") >> 8) >= 480);
        keys.keyReleased(Phone.RIGHT);
        assertEquals(0, ((int[]) phone.get("GameCanvas", "ammoCounts"))[13]);
        phone.waitForScreen(41, 30000);           // killed, with no revive item
        int health = player("health");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(45, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(41, 3000);
        before.assertUnchanged();
        assertEquals(health, player("health"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 3000);
        assertTrue(player("health") <= 0);
    }

    /** What an unpaid offer must leave as it was: unlocks, counters, items, MK.sav record 4. */
    private final class Snapshot {
        final Object[] flags;
        final int[] items;
        final int version;
        final byte[] record4;

        Snapshot() throws Exception {
            flags = flags();
            items = ((int[]) phone.get("GameCanvas", "ammoCounts")).clone();
            RecordStore store = RecordStore.openRecordStore("MK.sav", false);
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
            assertEquals(Arrays.asList(flags), Arrays.asList(flags()));
            assertArrayEquals(items, (int[]) phone.get("GameCanvas", "ammoCounts"));
            RecordStore store = RecordStore.openRecordStore("MK.sav", false);
            assertEquals(version, store.getVersion());
            assertArrayEquals(record4, store.getRecord(4));
            store.closeRecordStore();
        }
    }

    /** Main menu → new game in slot 1 → the player has landed from the lift in scene 0. */
    private void newGame() throws Exception {
        phone.waitForScreen(3, 20000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3000);
        phone.frames(10);
        phone.press(Phone.FIRE);
        phone.waitForScreen(250, 15000);
        phone.press('0');
        phone.waitForScreen(15, 5000);
        waitFor("landed", () -> player("action") == 0 && (player("posY") >> 8) == 175);
    }

    /** Holds L until the player is at x <= stopX or the screen is no longer 15, then waits for screen. */
    private void walkLeftUntil(int stopX, int screen) throws Exception {
        DisplayAccess keys = keys();
        keys.keyPressed(Phone.LEFT);
        try {
            waitFor("walked left", () -> (player("posX") >> 8) <= stopX || phone.screen() != 15);
        } finally {
            keys.keyReleased(Phone.LEFT);
        }
        phone.waitForScreen(screen, 5000);
    }

    private void jumpUntil(int screen) throws Exception {
        waitFor("standing", () -> player("action") == 0);
        phone.press(Phone.UP);
        phone.waitForScreen(screen, 5000);
    }

    private DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    private int player(String name) throws Exception {
        return Phone.intMember(phone.get("Actor2", "player"), name);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(10);
        }
    }
}
