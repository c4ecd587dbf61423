import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 3 (screens.md §2): moving, jumping, attacking and the skill in the first level of a new game. */
public class PlayTest {
    private static final int GROUND = 175;   // the player's posY (px) standing on the ground
    private static final int THIN_FLOOR = 140; // standing on the thin floor (scene 0 record 14)

    private Phone phone;

    private interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void startGame() throws Exception {
        phone = Phone.start();
        phone.waitForScreen(3, 20000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 5000);
        phone.frames(10);
        phone.press(Phone.FIRE);
        phone.waitForScreen(250, 20000);
        phone.press('0');
        phone.waitForScreen(15, 10000);
        // the intro lift sets the player down at about x 68
        until("landed from the lift", () -> !(Boolean) phone.get("Actor2", "bossLocked") && idle(), 15000);
    }

    @After
    public void stopGame() throws Exception {
        phone.stop();
    }

    @Test
    public void walkMovesWhileHeldBothWays() throws Exception {
        int x0 = x();
        down(Phone.RIGHT);
        until("walking right", () -> p("action") == 1 && x() >= x0 + 15, 5000);
        up(Phone.RIGHT);
        until("stopped", this::idle, 3000);
        int x1 = x();
        ticks(5);
        assertEquals("no drift after release", x1, x());
        down(Phone.LEFT);
        until("walking left", () -> p("action") == 1 && x() <= x1 - 15, 5000);
        up(Phone.LEFT);
        until("stopped", this::idle, 3000);
    }

    @Test
    public void quickDoubleTapDashesSlowOneWalks() throws Exception {
        // slow: a second press more than 4 ticks after the first is only a walk
        tapUntilWalking(Phone.RIGHT);
        ticks(6);
        down(Phone.RIGHT);
        boolean dashed = watch(() -> p("action") == 32, 1000);
        up(Phone.RIGHT);
        assertFalse("slow double tap dashed", dashed);
        until("stopped", this::idle, 3000);
        ticks(6);
        int x0 = x();
        down(Phone.RIGHT);
        up(Phone.RIGHT);
        down(Phone.RIGHT);
        until("dash (action 32)", () -> p("action") == 32, 3000);
        up(Phone.RIGHT);
        until("dash moves", () -> x() >= x0 + 15, 3000);
    }

    @Test
    public void jumpThenDoubleJumpOnlyOnce() throws Exception {
        phone.press(Phone.UP);
        until("jump", () -> p("action") == 14, 2000);
        int apex = lowestYUntil(() -> p("velY") > 0, 3000);
        assertTrue("jump height " + (GROUND - apex), GROUND - apex > 30);
        until("landed", () -> y() == GROUND && idle(), 4000);

        phone.press(Phone.UP);
        until("near the top", () -> p("action") == 14 && p("velY") > -600, 3000);
        phone.press(Phone.UP);
        until("double jump (anim 11)", () -> p("actionType") == 11, 2000);
        int apex2 = lowestYUntil(() -> p("velY") > 0 && p("actionType") != 11, 3000);
        assertTrue("double jump goes higher: " + apex + " -> " + apex2, apex2 < apex - 15);

        // a third press in the same jump does nothing: the player keeps falling
        int yAtThird = y();
        phone.press(Phone.UP);
        int top = lowestYUntil(() -> y() == GROUND, 4000);
        assertTrue("third jump in the air rose", top >= yAtThird);
    }

    @Test
    public void downDropsThroughThinFloorOnly() throws Exception {
        phone.press(Phone.DOWN);
        ticks(5);
        assertEquals("D on solid ground", GROUND, y());
        assertEquals(0, p("action"));

        down(Phone.RIGHT);
        until("under the thin floor", () -> x() >= 98, 5000);
        up(Phone.RIGHT);
        until("stopped", this::idle, 3000);
        phone.press(Phone.UP);
        until("standing on the thin floor", () -> y() == THIN_FLOOR && idle(), 4000);
        assertTrue("thin-floor contact bit", (p("attrFlags") & 0x80) != 0);
        phone.press(Phone.DOWN);
        until("dropped to the ground", () -> y() == GROUND && idle(), 4000);
    }

    @Test
    public void fireRunsTheFourHitCombo() throws Exception {
        for (int stage = 0; stage < 4; stage++) {
            int anim = 13 + stage;
            phone.press(Phone.FIRE);
            until("combo anim " + anim, () -> p("action") == 23 && p("actionType") == anim, 2000);
        }
        until("back to idle", this::idle, 3000);
    }

    @Test
    public void fireInTheAirIsTheAirAttack() throws Exception {
        phone.press(Phone.UP);
        until("rising", () -> p("action") == 14 && p("velY") < 0, 2000);
        phone.press(Phone.FIRE);
        until("air attack (anim 20)", () -> p("action") == 23 && p("actionType") == 20, 2000);
        assertTrue("in the air", y() < GROUND - 10);
        until("landed", () -> y() == GROUND && idle(), 4000);
    }

    @Test
    public void skillNeedsOwnedSlotAndEnergy() throws Exception {
        assertEquals(50, p("energy"));
        phone.press('0');
        ticks(5);
        assertEquals("skill without the slot", 50, p("energy"));
        assertEquals(0, p("action"));

        // Own skill slot 0 (hintHeight 18 tests bitMasks[1]); buying it is the skill shop's test.
        int[] bits = (int[]) phone.get("GameCanvas", "bitMasks");
        phone.set("GameCanvas", "flagMask", phone.intOf("GameCanvas", "flagMask") | bits[1]);
        phone.press('0');
        until("skill (anim 19)", () -> p("action") == 23 && p("actionType") == 19, 2000);
        assertEquals("skill costs 35 energy", 15, p("energy"));
        until("back to idle", this::idle, 3000);

        phone.press('0');
        ticks(5);
        assertEquals("skill with too little energy", 15, p("energy"));
        assertEquals(0, p("action"));
    }

    @Test
    public void enemyDiesAndExperienceRaisesLevel() throws Exception {
        assertEquals(0, phone.intOf("Actor2", "queuedState"));
        // over the wall (x 432-463) to the enemy at x 520
        down(Phone.RIGHT);
        until("at the wall", () -> x() >= 410, 15000);
        up(Phone.RIGHT);
        until("stopped", this::idle, 3000);
        phone.press(Phone.UP);
        down(Phone.RIGHT);
        until("over the wall", () -> x() >= 470, 4000);
        up(Phone.RIGHT);
        until("landed", () -> y() == GROUND, 4000);

        Object enemy = enemy();
        int startHealth = Phone.intMember(enemy, "health");
        long end = System.currentTimeMillis() + 20000;
        while (Phone.intMember(enemy, "health") > 0) {
            assertTrue("enemy still alive", System.currentTimeMillis() < end);
            if (idle()) {
                boolean left = Phone.intMember(enemy, "posX") < p("posX");
                if (left != (Boolean) Phone.member(player(), "facingLeft2")) {
                    phone.press(left ? Phone.LEFT : Phone.RIGHT);
                }
                phone.press(Phone.FIRE);
            }
            phone.frames(1);
        }
        assertEquals(15, startHealth);
        until("level 1", () -> phone.intOf("Actor2", "queuedState") == 1, 3000);
        assertEquals("XP 150 - 100 carried over", 50, phone.intOf("Actor2", "ammo"));
        assertEquals("max HP of level 1", 110, phone.intOf("Actor2", "defaultState"));
    }

    // ---- helpers ----

    private Object player() throws Exception {
        return phone.get("Actor2", "player");
    }

    private int p(String field) throws Exception {
        return Phone.intMember(player(), field);
    }

    private int x() throws Exception {
        return p("posX") >> 8;
    }

    private int y() throws Exception {
        return p("posY") >> 8;
    }

    /** Standing in action 0 (idle or landing) and resting (attrFlags bit 1). */
    private boolean idle() throws Exception {
        return p("action") == 0 && (p("attrFlags") & 1) != 0;
    }

    private Object enemy() throws Exception {
        for (Object a : (Object[]) phone.get("GameCanvas", "actorPool")) {
            if (a != null && Phone.intMember(a, "type") == 9 && Phone.intMember(a, "slot") >= 0) {
                return a;
            }
        }
        throw new AssertionError("no enemy (type 9) in the actor pool");
    }

    private void down(int keyCode) {
        display().keyPressed(keyCode);
    }

    private void up(int keyCode) {
        display().keyReleased(keyCode);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    private void tapUntilWalking(int keyCode) throws Exception {
        down(keyCode);
        until("walking", () -> p("action") == 1, 2000);
        up(keyCode);
        until("stopped", this::idle, 3000);
    }

    /** Waits until the player has been idle for n more game ticks (the idle action's age). */
    private void ticks(int n) throws Exception {
        until("idle", this::idle, 3000);
        int age = p("age");
        until(n + " ticks", () -> p("age") >= age + n || !idle(), 5000);
    }

    private void until(String what, Check check, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ": x=" + x() + " y=" + y()
                        + " action=" + p("action") + " anim=" + p("actionType") + " screen=" + phone.screen());
            }
            Thread.sleep(5);
        }
    }

    /** True if the check holds at some moment within the time. */
    private boolean watch(Check check, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** The smallest posY (highest point) seen until the check holds. */
    private int lowestYUntil(Check check, int timeoutMs) throws Exception {
        int lowest = y();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            lowest = Math.min(lowest, y());
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: y=" + y() + " action=" + p("action"));
            }
            Thread.sleep(5);
        }
        return Math.min(lowest, y());
    }
}
