/*
 * Drives the game through the Phone rule to check saving and slot deletion by what lands in the
 * MK.sav record store. The first test plants a level, gold, an item count and the difficulty,
 * saves at a save point, changes the item count, quits and loads the slot, then expects the
 * planted values back. The second writes a used slot straight into the store, then cancels its
 * deletion from the main menu and afterwards confirms it. The record helper reopens the store on
 * each call, so every read sees what the game last wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

/** Jobs 8 and 9 (screens.md §2): save at a save point, load the slot back, delete a slot. */
public class SaveTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void saveAtSavePointThenLoadFromMainMenu() throws Exception {
        phone.newGame(1);
        toSceneOne();
        // Level and money are earned in scene 0 (enemy, coins; tested by the play tests): given here.
        phone.set("Actor2", "xpLevel", 3);
        phone.set("Actor2", "gold", 77);
        ((int[]) phone.get("GameCanvas", "ammoCounts"))[1] = 5;
        // The options toggle (MenuTest) set here: the difficulty is kept in the save.
        phone.set("GameCanvas", "difficulty", Byte.valueOf((byte) 0));
        walkRightTo(270, 290); // the save point
        // RS on the prompt leaves without writing.
        phone.press(Phone.FIRE);
        phone.waitForScreen(10, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 3000);
        assertEquals(0, record(2).length);
        phone.frames(3);
        phone.press(Phone.FIRE);
        phone.waitForScreen(10, 3000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(15, 5000);
        // Only after confirming does record 2 hold the 376-byte slot and record 4 its 14 bytes,
        // while record 1 stays empty, so the slot used here is the one kept in record 2.
        assertEquals(376, record(2).length);
        assertEquals(14, record(4).length);
        assertEquals(0, record(1).length);

        // After the save: spend the heal items (the item use is tested elsewhere), then quit.
        ((int[]) phone.get("GameCanvas", "ammoCounts"))[1] = 0;
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(9, 3000);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 20000);

        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3000);
        phone.waitForInt("GameCanvas", "menuState", 0, 5000);
        assertEquals(1, phone.intOf("GameCanvas", "savedLevel1"));
        // Gold reads 0 back at the main menu, so the 77 asserted after loading is restored from
        // the save rather than left over.
        assertEquals(0, phone.intOf("Actor2", "gold"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 5000);
        phone.waitForScreen(15, 20000);
        assertEquals(1, phone.intOf("GameCanvas", "currentLevel"));
        assertEquals(3, phone.intOf("Actor2", "xpLevel"));
        assertEquals(77, phone.intOf("Actor2", "gold"));
        assertEquals(5, ((int[]) phone.get("GameCanvas", "ammoCounts"))[1]);
        assertEquals(0, phone.intOf("GameCanvas", "difficulty"));
    }

    @Test
    public void deleteSlotAfterCancel() throws Exception {
        phone.waitForMainMenu();
        // A used slot 2 (record 2) as the save point writes it (tested above): mapWidth 1, scene 2.
        byte[] save = new byte[376];
        save[0] = 1;
        save[1] = 2;
        // RMS numbers a store's records from 1, so if MK.sav starts empty the loop makes records 1
        // and 3 empty and record 2 the 376-byte slot, and the next add makes record 4.
        RecordStore store = RecordStore.openRecordStore("MK.sav", true);
        for (int i = 0; i < 3; i++) {
            store.addRecord(i == 1 ? save : new byte[0], 0, i == 1 ? save.length : 0);
        }
        store.addRecord(new byte[14], 0, 14);
        store.closeRecordStore();

        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3000);
        phone.waitForInt("GameCanvas", "menuState", 0, 5000);
        assertEquals(1, phone.intOf("Actor2", "slot1Used"));
        phone.press(Phone.DOWN);
        phone.press('0');
        phone.waitForInt("GameCanvas", "menuState", 1, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForInt("GameCanvas", "menuState", 0, 3000);
        assertEquals(4, phone.screen());
        assertEquals(376, record(2).length);

        phone.press('0');
        phone.waitForInt("GameCanvas", "menuState", 1, 3000);
        phone.press(Phone.FIRE);
        phone.waitForInt("GameCanvas", "menuState", 0, 5000);
        // record(2) still returns, only with no data, so the slot is emptied rather than removed;
        // getRecord on a removed ID would throw InvalidRecordIDException.
        assertEquals(0, record(2).length);
        assertEquals(0, phone.intOf("Actor2", "slot1Used"));
        assertEquals(4, phone.screen());
    }

    /**
     * Scene 0 ends at its exit (x 616); walking there is the level helper's test, so the player is
     * put on the exit by reflection, and the game itself opens the world map; F picks scene 1.
     */
    private void toSceneOne() throws Exception {
        // posX keeps 8 fractional bits, so 616 px is written as 616 << 8 = 157696.
        phone.setPlayer("posX", 616 << 8);
        phone.waitForScreen(16, 10000);
        phone.waitForInt("GameCanvas", "unlockFade", 1, 10000); // the map has faded in
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 5000);
        phone.waitForScreen(15, 20000);
        assertEquals(1, phone.intOf("GameCanvas", "currentLevel"));
    }

    /** Walks right to at least min and stops there, no further than max. */
    private void walkRightTo(int min, int max) throws Exception {
        // On a freshly loaded scene the player can still be null, so walking waits for it.
        phone.waitUntil("the player", () -> phone.player() != null, 20000);
        phone.walkTo(min);
        phone.waitUntil("stopped", phone::standing, 3000);
        int x = phone.playerX();
        // The player may stop past min; with the save point's range of 270 to 290, a stop at 295
        // fails here.
        assertTrue("overshot: " + x, x <= max);
    }

    /** A record of MK.sav; an empty record reads as 0 bytes. */
    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        try {
            byte[] data = store.getRecord(id);
            // MIDP's getRecord gives null for a record that holds no data; it is read as 0 bytes
            // so the length asserts work on empty slots.
            return data == null ? new byte[0] : data;
        } finally {
            store.closeRecordStore();
        }
    }
}
