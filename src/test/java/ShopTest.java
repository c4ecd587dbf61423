/*
 * Plays scene 0 through the Phone rule to check the NPC dialog, item use from the HUD keys and
 * from the items tab, and buying in the item and skill shops. Each test starts a new game and uses
 * reflection to plant health, energy, gold, level or item counts where earning them is other
 * tests' work. It then drives keys through pressUntil and reads GameCanvas and Actor2 fields to
 * see the effect. pressUntil presses a key again until its condition holds, so a dropped press is
 * repeated, while the check before each press keeps it from going past the wanted state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;

/** Talking to the NPC, using items, and the item and skill shops in scene 0 (LEVEL.md records 2–4). */
public class ShopTest {
    /**
     * Player x positions in scene 0 that standAt walks to: the NPC, the item shop and the skill
     * shop.
     */
    private static final int NPC_X = 130;
    private static final int ITEM_SHOP_X = 180;
    private static final int SKILL_SHOP_X = 230;

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void npcDialogPagesThroughAndTeachesSkill() throws Exception {
        phone.newGame(0);
        standAt(NPC_X);
        // Damage is taken on the player's own path in the death/revive job; here it only shows the refill.
        phone.setPlayer("health", 40);
        // The dialog opens on entry 10 and its last entry is 11, so two pages are paged through
        // before -1 marks it closed.
        pressUntil(Phone.FIRE, () -> gc("dialogEntry") == 10, 5000);
        assertEquals(11, gc("dialogLastEntry"));
        pressUntil(Phone.FIRE, () -> gc("dialogEntry") == 11, 10000);
        pressUntil(Phone.FIRE, () -> gc("dialogEntry") == -1, 10000);
        assertEquals(15, phone.screen());
        // Bit 0 of flagMask is set by this dialog; the skill-shop test sets the same bit by buying
        // slot 0.
        assertEquals(1, gc("flagMask") & 1);
        // The dialog refills health from 40 up to Actor2's defaultState.
        assertEquals(phone.intOf("Actor2", "defaultState"), phone.playerInt("health"));
        assertTrue((Boolean) phone.get("GameCanvas", "waitingForKey"));
        phone.press('0');
        phone.waitUntil("the world to go on after '0'",
                () -> !(Boolean) phone.get("GameCanvas", "waitingForKey"), 3000);
    }

    @Test
    public void hudKeysUseHealAndEnergyItems() throws Exception {
        phone.newGame(0);
        // Damage and skill use are the player's own path in other jobs; here they only make room to refill.
        phone.setPlayer("health", 30);
        phone.setPlayer("energy", 10);
        int[] counts = (int[]) phone.get("GameCanvas", "ammoCounts");
        assertEquals(3, counts[1]);
        assertEquals(3, counts[5]);
        // '7' spends one of ammoCounts[1] and health goes from 30 to 80, so one item heals 50; '9'
        // spends ammoCounts[5] and energy goes from 10 to 40, 30 per item.
        pressUntil('7', () -> counts[1] == 2, 3000);
        assertEquals(80, phone.playerInt("health"));
        pressUntil('9', () -> counts[5] == 2, 3000);
        assertEquals(40, phone.playerInt("energy"));
        // With no heal item at all, '7' uses nothing.
        counts[1] = 0;
        counts[3] = 0;
        phone.frames(3);
        phone.press('7');
        phone.frames(3);
        assertEquals(80, phone.playerInt("health"));
        assertEquals(0, counts[1]);
        assertEquals(0, counts[3]);
    }

    @Test
    public void itemsTabUsesHeldItemAndRefusesEmptyOne() throws Exception {
        phone.newGame(0);
        // Damage is taken on the player's own path in the death/revive job; here it only makes room to heal.
        phone.setPlayer("health", 30);
        int[] counts = (int[]) phone.get("GameCanvas", "ammoCounts");
        pressUntilScreen(Phone.RIGHT_SOFT, 22);
        pressUntilScreen(Phone.RIGHT, 23);
        // Item 4 (max HP up) starts at count 0: no box opens.
        for (int i = 1; i <= 4; i++) {
            final int item = i;
            pressUntil(Phone.DOWN, () -> gc("menuCursor") == item, 3000);
        }
        assertEquals(0, counts[9]);
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(0, gc("confirmOpen"));
        // Back up to row 0, the item that spends ammoCounts[1].
        for (int i = 3; i >= 0; i--) {
            final int item = i;
            pressUntil(Phone.UP, () -> gc("menuCursor") == item, 3000);
        }
        // The first FIRE opens the confirm box and the second confirms: one item is used and
        // health goes from 30 to 80.
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 1, 3000);
        pressUntil(Phone.FIRE, () -> counts[1] == 2, 3000);
        assertEquals(0, gc("confirmOpen"));
        assertEquals(80, phone.playerInt("health"));
        pressUntilScreen(Phone.RIGHT_SOFT, 15);
    }

    @Test
    public void skillShopRefusesLowLevelAndShortMoneyThenSells() throws Exception {
        phone.newGame(0);
        standAt(SKILL_SHOP_X);
        talkUntilScreen(34);
        assertEquals(0, gc("menuCursor"));
        assertEquals(0, gc("flagMask") & 1);
        // Money and level come from the coins and the enemy on the player's own path in other jobs.
        phone.set("Actor2", "gold", 130);
        // Level 0 < 1 needed for slot 0: refused with the level popup, though the money is there.
        buySkillRefused(true);
        phone.set("Actor2", "xpLevel", 1);
        phone.set("Actor2", "gold", 99);
        buySkillRefused(false);
        phone.set("Actor2", "gold", 130);
        // With level 1 and 130 gold the sale goes through; 30 left means slot 0 costs 100.
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 1, 3000);
        pressUntil(Phone.FIRE, () -> (gc("flagMask") & 1) == 1, 3000);
        assertEquals(30, phone.intOf("Actor2", "gold"));
        assertFalse((Boolean) phone.get("GameCanvas", "errorPopupOpen"));
        pressUntilScreen(Phone.RIGHT_SOFT, 15);
        // The bought skill is usable: '0' spends 35 energy.
        pressUntil('0', () -> phone.playerInt("energy") == 15, 5000);
    }

    @Test
    public void itemShopRefusesShortMoneyThenSells() throws Exception {
        phone.newGame(0);
        standAt(ITEM_SHOP_X);
        talkUntilScreen(33);
        int[] counts = (int[]) phone.get("GameCanvas", "ammoCounts");
        assertEquals(0, gc("menuCursor"));
        assertEquals(0, phone.intOf("Actor2", "gold"));
        // Price 50, money 0: the box closes with the error popup, nothing changes.
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 1, 3000);
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 0, 3000);
        assertTrue((Boolean) phone.get("GameCanvas", "errorPopupOpen"));
        assertEquals(3, counts[1]);
        pressUntil(Phone.FIRE, () -> !(Boolean) phone.get("GameCanvas", "errorPopupOpen"), 3000);
        // Money comes from the coins on the player's own path in another job.
        phone.set("Actor2", "gold", 70);
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 1, 3000);
        // With 70 gold, one more heal item is bought for 50, leaving 20 gold and a count of 4.
        pressUntil(Phone.FIRE, () -> counts[1] == 4, 3000);
        assertEquals(20, phone.intOf("Actor2", "gold"));
        pressUntilScreen(Phone.RIGHT_SOFT, 15);
    }

    /** In the skill shop on slot 0: opens the box, confirms, expects the refusal popup and dismisses it. */
    private void buySkillRefused(boolean forLevel) throws Exception {
        int money = phone.intOf("Actor2", "gold");
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 1, 3000);
        pressUntil(Phone.FIRE, () -> gc("confirmOpen") == 0, 3000);
        assertTrue((Boolean) phone.get("GameCanvas", "errorPopupOpen"));
        // levelTooLow tells the two refusals apart: true when the level is too low, false when
        // only the money is short.
        assertEquals(forLevel, phone.get("GameCanvas", "levelTooLow"));
        assertEquals(0, gc("flagMask") & 1);
        assertEquals(money, phone.intOf("Actor2", "gold"));
        pressUntil(Phone.FIRE, () -> !(Boolean) phone.get("GameCanvas", "errorPopupOpen"), 3000);
    }

    /** Walks to x and waits until the player stands within 10 px of it. */
    private void standAt(int x) throws Exception {
        phone.walkTo(x);
        // The walk can stop a little off target, so 10 px either way counts as there.
        phone.waitUntil("standing at x " + x, () -> phone.standing() && Math.abs(phone.playerX() - x) <= 10, 5000);
    }

    /** Talks to the shop NPC the player stands at and pages its dialog until the shop opens. */
    private void talkUntilScreen(int screen) throws Exception {
        pressUntil(Phone.FIRE, () -> gc("dialogEntry") != -1, 5000);
        pressUntilScreen(Phone.FIRE, screen);
    }

    private void pressUntilScreen(int key, int screen) throws Exception {
        pressUntil(key, () -> phone.screen() == screen, 10000);
    }

    /** Presses the key (held over game ticks) until the condition holds; fails after the timeout. */
    private void pressUntil(int key, Callable<Boolean> cond, int timeoutMs) throws Exception {
        // The deadline is checked only before each press, so a call can run over by one press and
        // up to 5 frames; a condition already true at the start presses nothing.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + key + ": condition not reached; screen " + phone.screen());
            }
            phone.press(key);
            // Up to 5 frames pass after a press, stopping early once the condition holds, so a
            // quick effect is not followed by another press.
            for (int i = 0; i < 5 && !cond.call(); i++) {
                phone.frames(1);
            }
        }
    }

    private int gc(String name) throws Exception {
        return phone.intOf("GameCanvas", name);
    }
}
