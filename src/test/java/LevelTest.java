/*
 * Plays whole level transitions in the emulator: leaving level 0 by its exit, dying twice, and
 * reaching the ending from the last level. Each test starts a new game in slot 0 and moves the
 * player with held keys. Where a step is covered elsewhere, it sets GameCanvas or player fields by
 * reflection to skip ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** Jobs 18-20 (screens.md §2): finish a level and pick the next, die, and the ending. */
public class LevelTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void exitLeadsToWorldMapAndNextLevel() throws Exception {
        phone.newGame(0);
        // walkTo also returns once the screen leaves play (15), so a target beyond the exit ends
        // the walk there.
        jumpWallAndWalkTo(700);
        phone.waitForScreen(16, 10000);
        assertEquals(1, phone.intOf("GameCanvas", "unlockedLevels"));
        assertEquals(1, phone.intOf("GameCanvas", "newLevel"));
        phone.waitForInt("GameCanvas", "unlockFade", 1, 5000); // the new level's icon has faded in
        phone.press(Phone.DOWN); // wraps over the one unlocked level
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 3000);
        phone.waitForScreen(15, 15000);
        assertEquals(1, phone.intOf("GameCanvas", "currentLevel"));
    }

    @Test
    public void deathRevivesWithItemThenEndsTheGame() throws Exception {
        phone.newGame(0);
        // the revive item comes from the SMS pack, which stays unpaid here
        ((int[]) phone.get("GameCanvas", "ammoCounts"))[13] = 1;
        // The player stops at x 535 and stays still while the enemy's hits bring it to screen 35.
        jumpWallAndWalkTo(535); // in the enemy's reach; stand still and take its hits
        phone.waitForScreen(35, 30000);
        // LEFT_SOFT on 35 spends the item and returns to play, which the two checks below confirm.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(15, 3000);
        assertEquals(0, ((int[]) phone.get("GameCanvas", "ammoCounts"))[13]);
        assertTrue("revived without health", phone.playerInt("health") > 0);
        phone.waitForScreen(41, 30000); // killed again, no item left
        // On 41, RIGHT_SOFT leads to 260 with the player in action 42; a second RIGHT_SOFT goes
        // through 5 to the main menu (3).
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(260, 10000);
        assertEquals(42, phone.playerInt("action"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5, 3000);
        phone.waitForScreen(3, 20000);
    }

    @Test
    public void finalZoneOfLastLevelShowsEndingThenMainMenu() throws Exception {
        phone.newGame(0);
        // scene 7 through the world map: unlocking and walking to the exit are tested above
        phone.set("GameCanvas", "unlockedLevels", Short.valueOf((short) 7));
        // posX is in 1/256 px, so 590 << 8 places the player at x 590 and leaves a short walk to
        // 700.
        phone.setPlayer("posX", 590 << 8);
        phone.walkTo(700);
        phone.waitForScreen(16, 10000);
        phone.press(Phone.UP); // wraps from level 1 to level 7
        phone.press(Phone.FIRE);
        phone.waitForScreen(15, 20000);
        assertEquals(7, phone.intOf("GameCanvas", "currentLevel"));
        phone.waitForLanding();
        phone.setPlayer("posX", 540 << 8);
        phone.walkTo(565);
        phone.waitForInt("GameCanvas", "menuSelection", 70, 5000);
        // Presses FIRE until the screen leaves 15 and fails after 15 s; each press takes about 4
        // frames, or 280 ms.
        for (long end = System.currentTimeMillis() + 15000; phone.screen() == 15; ) {
            assertTrue("dialog did not end", System.currentTimeMillis() < end);
            phone.press(Phone.FIRE);
        }
        phone.waitForScreen(250, 1000);
        phone.press('0');
        phone.waitForScreen(5, 10000);
        phone.waitForScreen(3, 20000);
    }

    /** Walks to the wall, jumps it with '3' and walks on to x (or until the screen changes). */
    private void jumpWallAndWalkTo(int x) throws Exception {
        // x 410 is before the wall, and the check below needs the player beyond x 463 after the
        // jump.
        phone.walkTo(410);
        // Waits until the player is at rest, so the jump starts from standing.
        phone.waitUntil("standing at the wall", phone::standing, 5000);
        phone.press('3');
        phone.waitUntil("landed behind the wall", phone::standing, 5000);
        assertTrue("wall not jumped", phone.playerX() > 463);
        phone.walkTo(x);
    }
}
