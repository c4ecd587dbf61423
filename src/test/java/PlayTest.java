/*
 * Each test starts a fresh game in slot 0 through the @Before method, after the Phone rule has
 * started the emulator, then drives the player with held or tapped keys. Movement is judged in
 * pixels from posX and posY. Time is judged either in wall-clock frames or, through ticks, by the
 * idle action's age counter, which counts game ticks only while the player stands. The helpers at
 * the end poll fields every 5 ms: watch reports whether a condition ever held, and lowestYUntil
 * finds the top of a jump (the smallest y, since y grows downward).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Job 3 (screens.md §2): moving, jumping, attacking and the skill in the first level of a new game. */
public class PlayTest {
    /**
     * y 140 is 35 px above GROUND (175).
     */
    private static final int THIN_FLOOR = 140; // standing on the thin floor (scene 0 record 14)

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void newGame() throws Exception {
        phone.newGame(0); // the intro lift sets the player down at about x 68
    }

    @Test
    public void walkMovesWhileHeldBothWays() throws Exception {
        // Needs 15 px of movement in each direction while the walking action (1) is showing.
        int x0 = phone.playerX();
        phone.keyDown(Phone.RIGHT);
        phone.waitUntil("walking right", () -> phone.playerInt("action") == 1 && phone.playerX() >= x0 + 15, 5000);
        phone.keyUp(Phone.RIGHT);
        phone.waitUntil("stopped", phone::standing, 3000);
        int x1 = phone.playerX();
        // Five idle ticks after stopping must leave x unchanged: the player does not slide.
        ticks(5);
        assertEquals("no drift after release", x1, phone.playerX());
        phone.keyDown(Phone.LEFT);
        phone.waitUntil("walking left", () -> phone.playerInt("action") == 1 && phone.playerX() <= x1 - 15, 5000);
        phone.keyUp(Phone.LEFT);
        phone.waitUntil("stopped", phone::standing, 3000);
    }

    @Test
    public void quickDoubleTapDashesSlowOneWalks() throws Exception {
        // slow: a second press more than 4 ticks after the first is only a walk
        tapUntilWalking(Phone.RIGHT);
        // 6 ticks, more than the 4-tick gap noted above, so the next press is slow.
        ticks(6);
        phone.keyDown(Phone.RIGHT);
        // watch does not fail; it only reports whether action 32 appeared within the second.
        boolean dashed = watch(() -> phone.playerInt("action") == 32, 1000);
        phone.keyUp(Phone.RIGHT);
        assertFalse("slow double tap dashed", dashed);
        phone.waitUntil("stopped", phone::standing, 3000);
        // A rest, so the quick taps below are not paired with the slow press above.
        ticks(6);
        int x0 = phone.playerX();
        // Down, up, down with no pause: two presses in quick succession, which must produce action
        // 32.
        phone.keyDown(Phone.RIGHT);
        phone.keyUp(Phone.RIGHT);
        phone.keyDown(Phone.RIGHT);
        phone.waitUntil("dash (action 32)", () -> phone.playerInt("action") == 32, 3000);
        phone.keyUp(Phone.RIGHT);
        phone.waitUntil("dash moves", () -> phone.playerX() >= x0 + 15, 3000);
    }

    @Test
    public void jumpThenDoubleJumpOnlyOnce() throws Exception {
        phone.press(Phone.UP);
        phone.waitUntil("jump", () -> phone.playerInt("action") == 14, 2000);
        // Follows the jump until velY turns positive (falling); since y grows downward, the top
        // has the smallest y.
        int apex = lowestYUntil(() -> phone.playerInt("velY") > 0, 3000);
        // GROUND - apex is the jump height in px and must exceed 30.
        assertTrue("jump height " + (Phone.GROUND - apex), Phone.GROUND - apex > 30);
        phone.waitUntil("landed", () -> phone.playerY() == Phone.GROUND && phone.standing(), 4000);

        phone.press(Phone.UP);
        // velY above -600, in its own units, means the rise has slowed; the second press comes
        // there.
        phone.waitUntil("near the top",
                () -> phone.playerInt("action") == 14 && phone.playerInt("velY") > -600, 3000);
        phone.press(Phone.UP);
        phone.waitUntil("double jump (anim 11)", () -> phone.playerInt("currentAnim") == 11, 2000);
        // The double jump's top: waits until the player falls and has left animation 11.
        int apex2 = lowestYUntil(() -> phone.playerInt("velY") > 0 && phone.playerInt("currentAnim") != 11, 3000);
        // It must top the first jump by more than 15 px, that is, reach a smaller y.
        assertTrue("double jump goes higher: " + apex + " -> " + apex2, apex2 < apex - 15);

        // a third press in the same jump does nothing: the player keeps falling
        int yAtThird = phone.playerY();
        phone.press(Phone.UP);
        // Tracks the highest point until landing; a top at or below yAtThird means the third press
        // caused no rise.
        int top = lowestYUntil(() -> phone.playerY() == Phone.GROUND, 4000);
        assertTrue("third jump in the air rose", top >= yAtThird);
    }

    @Test
    public void downDropsThroughThinFloorOnly() throws Exception {
        // On solid ground, DOWN must neither move the player nor change the idle action.
        phone.press(Phone.DOWN);
        ticks(5);
        assertEquals("D on solid ground", Phone.GROUND, phone.playerY());
        assertEquals(0, phone.playerInt("action"));

        phone.walkTo(98); // under the thin floor
        phone.waitUntil("stopped", phone::standing, 3000);
        // A plain jump from x 98 brings the player onto the thin floor.
        phone.press(Phone.UP);
        phone.waitUntil("standing on the thin floor",
                () -> phone.playerY() == THIN_FLOOR && phone.standing(), 4000);
        // The 0x80 bit of attrFlags is checked as the contact bit for the thin floor.
        assertTrue("thin-floor contact bit", (phone.playerInt("attrFlags") & 0x80) != 0);
        phone.press(Phone.DOWN);
        phone.waitUntil("dropped to the ground", () -> phone.playerY() == Phone.GROUND && phone.standing(), 4000);
    }

    @Test
    public void fireRunsTheFourHitCombo() throws Exception {
        // Stages 0 to 3 map to animations 13 to 16; each FIRE must reach the next stage within 2
        // s.
        for (int stage = 0; stage < 4; stage++) {
            int anim = 13 + stage;
            phone.press(Phone.FIRE);
            phone.waitUntil("combo anim " + anim, () -> attacking(anim), 2000);
        }
        phone.waitUntil("back to idle", phone::standing, 3000);
    }

    @Test
    public void fireInTheAirIsTheAirAttack() throws Exception {
        phone.press(Phone.UP);
        // velY < 0 while rising; FIRE must then give animation 20, not a ground combo stage.
        phone.waitUntil("rising", () -> phone.playerInt("action") == 14 && phone.playerInt("velY") < 0, 2000);
        phone.press(Phone.FIRE);
        phone.waitUntil("air attack (anim 20)", () -> attacking(20), 2000);
        // At least 10 px above GROUND shows that the attack started in the air.
        assertTrue("in the air", phone.playerY() < Phone.GROUND - 10);
        phone.waitUntil("landed", () -> phone.playerY() == Phone.GROUND && phone.standing(), 4000);
    }

    @Test
    public void skillNeedsOwnedSlotAndEnergy() throws Exception {
        // A new game starts with 50 energy.
        assertEquals(50, phone.playerInt("energy"));
        // '0' is the skill key; without the slot, no energy is spent and the player stays idle.
        phone.press('0');
        ticks(5);
        assertEquals("skill without the slot", 50, phone.playerInt("energy"));
        assertEquals(0, phone.playerInt("action"));

        // Own skill slot 0 (selectedSkill 18 tests bitMasks[1]); buying it is the skill shop's test.
        int[] bits = (int[]) phone.get("GameCanvas", "bitMasks");
        // The | result boxes to an Integer, which Field.set accepts for the int field.
        phone.set("GameCanvas", "flagMask", phone.intOf("GameCanvas", "flagMask") | bits[1]);
        phone.press('0');
        phone.waitUntil("skill (anim 19)", () -> attacking(19), 2000);
        // 50 - 35 leaves 15 energy after one skill.
        assertEquals("skill costs 35 energy", 15, phone.playerInt("energy"));
        phone.waitUntil("back to idle", phone::standing, 3000);

        // 15 is below the 35 needed, so a second use does nothing and the energy stays at 15.
        phone.press('0');
        ticks(5);
        assertEquals("skill with too little energy", 15, phone.playerInt("energy"));
        assertEquals(0, phone.playerInt("action"));
    }

    @Test
    public void enemyDiesAndExperienceRaisesLevel() throws Exception {
        // The experience level starts at 0.
        assertEquals(0, phone.intOf("Actor2", "xpLevel"));
        // over the wall (x 432-463) to the enemy at x 520
        phone.walkTo(410); // at the wall
        phone.waitUntil("stopped", phone::standing, 3000);
        // UP, then walking right, carries the player over the wall to about x 470.
        phone.press(Phone.UP);
        phone.walkTo(470); // over the wall
        phone.waitUntil("landed", () -> phone.playerY() == Phone.GROUND, 4000);

        Object enemy = enemy();
        int startHealth = Phone.intMember(enemy, "health");
        long end = System.currentTimeMillis() + 20000;
        // Loops until the enemy's health reaches 0: while standing, the player turns toward the
        // enemy and then attacks.
        while (Phone.intMember(enemy, "health") > 0) {
            assertTrue("enemy still alive", System.currentTimeMillis() < end);
            if (phone.standing()) {
                // Compares raw posX values, both in 1/256 px.
                boolean left = Phone.intMember(enemy, "posX") < phone.playerInt("posX");
                // Presses a direction only when facingLeft disagrees with the side the enemy is
                // on.
                if (left != (Boolean) Phone.member(phone.player(), "facingLeft")) {
                    phone.press(left ? Phone.LEFT : Phone.RIGHT);
                }
                phone.press(Phone.FIRE);
            }
            // Waits one frame before the next check; keys are pressed only while the player
            // stands.
            phone.frames(1);
        }
        // Checked after the fight: the enemy started with 15 health.
        assertEquals(15, startHealth);
        phone.waitUntil("level 1", () -> phone.intOf("Actor2", "xpLevel") == 1, 3000);
        assertEquals("XP 150 - 100 carried over", 50, phone.intOf("Actor2", "xp"));
        assertEquals("max HP of level 1", 110, phone.intOf("Actor2", "defaultState"));
    }

    // ---- helpers ----

    /** In the attack action (23) with the given animation. */
    private boolean attacking(int anim) throws Exception {
        // Action 23 is the attack state, and currentAnim tells the moves apart.
        return phone.playerInt("action") == 23 && phone.playerInt("currentAnim") == anim;
    }

    private Object enemy() throws Exception {
        // The pool is read as Object[], and empty entries are null.
        for (Object a : (Object[]) phone.get("GameCanvas", "actorPool")) {
            // Returns the first type 9 actor whose slot is 0 or above.
            if (a != null && Phone.intMember(a, "type") == 9 && Phone.intMember(a, "slot") >= 0) {
                return a;
            }
        }
        throw new AssertionError("no enemy (type 9) in the actor pool");
    }

    private void tapUntilWalking(int keyCode) throws Exception {
        phone.keyDown(keyCode);
        // Holds the key only until walking starts, then waits for rest.
        phone.waitUntil("walking", () -> phone.playerInt("action") == 1, 2000);
        phone.keyUp(keyCode);
        phone.waitUntil("stopped", phone::standing, 3000);
    }

    /** Waits until the player has been idle for n more game ticks (the idle action's age). */
    private void ticks(int n) throws Exception {
        // The wait starts from standing, because age counts ticks of the idle action.
        phone.waitUntil("idle", phone::standing, 3000);
        int age = phone.playerInt("age");
        // Also ends once the player stops standing, so a change of action cannot hang the wait.
        phone.waitUntil(n + " ticks", () -> phone.playerInt("age") >= age + n || !phone.standing(), 5000);
    }

    /** True if the check holds at some moment within the time. */
    private boolean watch(Callable<Boolean> check, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 5 ms for the whole time and returns true at the first poll where the check
        // holds.
        while (System.currentTimeMillis() < end) {
            if (check.call()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** The smallest posY (highest point) seen until the check holds. */
    private int lowestYUntil(Callable<Boolean> check, int timeoutMs) throws Exception {
        int lowest = phone.playerY();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.call()) {
            // The minimum, because y grows downward and the top of a jump has the smallest y.
            lowest = Math.min(lowest, phone.playerY());
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: y=" + phone.playerY()
                        + " action=" + phone.playerInt("action"));
            }
            Thread.sleep(5);
        }
        // Includes the reading taken when the check came true.
        return Math.min(lowest, phone.playerY());
    }
}
