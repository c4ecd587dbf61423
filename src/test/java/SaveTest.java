import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 8 and 9 (screens.md §2): save at a save point, load the slot back, delete a slot. */
public class SaveTest {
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
    public void saveAtSavePointThenLoadFromMainMenu() throws Exception {
        newGameInSlot(1);
        toSceneOne();
        // Level and money are earned in scene 0 (enemy, coins; tested by the play tests): given here.
        phone.set("Actor2", "queuedState", 3);
        phone.set("Actor2", "bonusPoints", 77);
        ((int[]) phone.get("GameCanvas", "ammoCounts"))[1] = 5;
        // The options toggle (MenuTest) set here: the difficulty is kept in the save.
        phone.set("GameCanvas", "difficulty", Byte.valueOf((byte) 0));
        walkRightTo(270, 290);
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
        waitMenuState(0, 5000);
        assertEquals(1, phone.intOf("GameCanvas", "menuCounter"));
        assertEquals(0, phone.intOf("Actor2", "bonusPoints"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 5000);
        phone.waitForScreen(15, 20000);
        assertEquals(1, phone.intOf("GameCanvas", "baseline"));
        assertEquals(3, phone.intOf("Actor2", "queuedState"));
        assertEquals(77, phone.intOf("Actor2", "bonusPoints"));
        assertEquals(5, ((int[]) phone.get("GameCanvas", "ammoCounts"))[1]);
        assertEquals(0, phone.intOf("GameCanvas", "difficulty"));
    }

    @Test
    public void deleteSlotAfterCancel() throws Exception {
        phone.waitForScreen(3, 20000);
        // A used slot 2 (record 2) as the save point writes it (tested above): mapWidth 1, scene 2.
        byte[] save = new byte[376];
        save[0] = 1;
        save[1] = 2;
        RecordStore store = RecordStore.openRecordStore("MK.sav", true);
        for (int i = 0; i < 3; i++) {
            store.addRecord(i == 1 ? save : new byte[0], 0, i == 1 ? save.length : 0);
        }
        store.addRecord(new byte[14], 0, 14);
        store.closeRecordStore();

        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3000);
        waitMenuState(0, 5000);
        assertEquals(1, phone.intOf("Actor2", "cameraShake"));
        phone.press(Phone.DOWN);
        phone.press('0');
        waitMenuState(1, 3000);
        phone.press(Phone.RIGHT_SOFT);
        waitMenuState(0, 3000);
        assertEquals(4, phone.screen());
        assertEquals(376, record(2).length);

        phone.press('0');
        waitMenuState(1, 3000);
        phone.press(Phone.FIRE);
        waitMenuState(0, 5000);
        assertEquals(0, record(2).length);
        assertEquals(0, phone.intOf("Actor2", "cameraShake"));
        assertEquals(4, phone.screen());
    }

    private void newGameInSlot(int slot) throws Exception {
        phone.waitForScreen(3, 20000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3000);
        waitMenuState(0, 5000);
        for (int i = 0; i < slot; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 5000);
        phone.waitForScreen(250, 20000);
        phone.press('0');
        phone.waitForScreen(15, 5000);
    }

    /**
     * Scene 0 ends at its exit (x 616); walking there is the level helper's test, so the player is
     * put on the exit by reflection, and the game itself opens the world map; F picks scene 1.
     */
    private void toSceneOne() throws Exception {
        Object player = phone.get("Actor2", "player");
        long end = System.currentTimeMillis() + 10000;
        while (Phone.intMember(player, "action") != 0 || (Boolean) phone.get("Actor2", "bossLocked")) {
            assertTrue("player never stood", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        setMember(player, "posX", 616 << 8);
        phone.waitForScreen(16, 10000);
        long until = System.currentTimeMillis() + 10000;
        while (phone.intOf("GameCanvas", "delay") != 1) {
            assertTrue("map fade never ended: delay " + phone.intOf("GameCanvas", "delay"), System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 5000);
        phone.waitForScreen(15, 20000);
        assertEquals(1, phone.intOf("GameCanvas", "baseline"));
    }

    private void walkRightTo(int min, int max) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Object player = phone.get("Actor2", "player");
        while (player == null) {
            assertTrue("no player", System.currentTimeMillis() < end);
            Thread.sleep(20);
            player = phone.get("Actor2", "player");
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(Phone.RIGHT);
        while ((Phone.intMember(player, "posX") >> 8) < min) {
            assertTrue("walk timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        display.keyReleased(Phone.RIGHT);
        phone.frames(3);
        int x = Phone.intMember(player, "posX") >> 8;
        assertTrue("overshot: " + x, x <= max);
    }

    private void waitMenuState(int state, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (phone.intOf("GameCanvas", "menuState") != state) {
            assertTrue("menuState " + phone.intOf("GameCanvas", "menuState"), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void setMember(Object target, String name, int value) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    /** A record of MK.sav; an empty record reads as 0 bytes. */
    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        try {
            byte[] data = store.getRecord(id);
            return data == null ? new byte[0] : data;
        } finally {
            store.closeRecordStore();
        }
    }
}
