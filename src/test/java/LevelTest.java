import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 18-20 (screens.md §2): finish a level and pick the next, die, and the ending. */
public class LevelTest {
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
    public void exitLeadsToWorldMapAndNextLevel() throws Exception {
        newGame();
        jumpWallAndWalkTo(700);
        phone.waitForScreen(16, 10000);
        assertEquals(1, phone.intOf("GameCanvas", "unlockedLevels"));
        assertEquals(1, phone.intOf("GameCanvas", "cursorPos2"));
        waitFor("GameCanvas", "delay", 1, 5000); // the new level's icon has faded in
        phone.press(Phone.DOWN);                 // wraps over the one unlocked level
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 3000);
        phone.waitForScreen(15, 15000);
        assertEquals(1, phone.intOf("GameCanvas", "baseline"));
    }

    @Test
    public void deathRevivesWithItemThenEndsTheGame() throws Exception {
        newGame();
        // the revive item comes from the SMS pack, which stays unpaid here
        ((int[]) phone.get("GameCanvas", "ammoCounts"))[13] = 1;
        jumpWallAndWalkTo(535); // in the enemy's reach; stand still and take its hits
        phone.waitForScreen(35, 30000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(15, 3000);
        assertEquals(0, ((int[]) phone.get("GameCanvas", "ammoCounts"))[13]);
        assertTrue("revived without health", Phone.intMember(player(), "health") > 0);
        phone.waitForScreen(41, 30000); // killed again, no item left
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(260, 10000);
        assertEquals(42, Phone.intMember(player(), "action"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5, 3000);
        phone.waitForScreen(3, 20000);
    }

    @Test
    public void finalZoneOfLastLevelShowsEndingThenMainMenu() throws Exception {
        newGame();
        // scene 7 through the world map: unlocking and walking to the exit are tested above
        phone.set("GameCanvas", "unlockedLevels", Short.valueOf((short) 7));
        Object player = player();
        field(player, "posX").setInt(player, 590 << 8);
        walkRightTo(700, 10000);
        phone.waitForScreen(16, 10000);
        phone.press(Phone.UP); // wraps from level 1 to level 7
        phone.press(Phone.FIRE);
        phone.waitForScreen(15, 20000);
        assertEquals(7, phone.intOf("GameCanvas", "baseline"));
        waitForPlayerIdle(10000);
        player = player();
        field(player, "posX").setInt(player, 540 << 8);
        walkRightTo(565, 10000);
        waitFor("GameCanvas", "menuSelection", 70, 5000);
        for (long end = System.currentTimeMillis() + 15000; phone.screen() == 15; ) {
            assertTrue("dialog did not end", System.currentTimeMillis() < end);
            phone.press(Phone.FIRE);
        }
        phone.waitForScreen(250, 1000);
        phone.press('0');
        phone.waitForScreen(5, 10000);
        phone.waitForScreen(3, 20000);
    }

    /** Main menu → slot → new game; waits until the player has left the intro lift. */
    private void newGame() throws Exception {
        phone.waitForScreen(3, 20000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 2000);
        phone.frames(10);
        phone.press(Phone.FIRE);
        phone.waitForScreen(250, 10000);
        phone.press('0');
        phone.waitForScreen(15, 5000);
        waitForPlayerIdle(10000);
    }

    /** Walks to the wall, jumps it with '3' and walks on to x (or until the screen changes). */
    private void jumpWallAndWalkTo(int x) throws Exception {
        walkRightTo(410, 15000);
        phone.frames(4);
        phone.press('3');
        waitForPlayerIdle(5000);
        assertTrue("wall not jumped", px() > 463);
        walkRightTo(x, 15000);
    }

    private void walkRightTo(int x, int timeoutMs) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(Phone.RIGHT);
        try {
            long end = System.currentTimeMillis() + timeoutMs;
            while (phone.screen() == 15 && px() < x) {
                assertTrue("stuck at x " + px(), System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            display.keyReleased(Phone.RIGHT);
        }
        phone.frames(2);
    }

    private void waitForPlayerIdle(int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (player() == null || Phone.intMember(player(), "action") != 0) {
            assertTrue("player not idle", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void waitFor(String className, String name, int value, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (phone.intOf(className, name) != value) {
            assertTrue(name + " " + phone.intOf(className, name) + ", expected " + value,
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Object player() throws Exception {
        return phone.get("Actor2", "player");
    }

    private int px() throws Exception {
        return Phone.intMember(player(), "posX") >> 8;
    }

    private static java.lang.reflect.Field field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
