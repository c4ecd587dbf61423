/*
 * Harness around MicroEmulator's headless runner. before starts the Midlet with an in-memory
 * record store and keeps its class loader; after sets gameOver and waits up to 3 s for the host to
 * release the MIDlet. The key methods post events to the emulator's display and then sleep whole
 * 70 ms frames, so their timings are wall clock, not game ticks. Game state is read and written by
 * reflection on fields of classes loaded through the MIDlet's loader, so the fields touched are
 * those of the running game. The waits poll every 5 ms and, on a timeout, fail with the screen and
 * the player's state.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does (MicroEmulator, headless, the Midlet class), sends keys to the
 * canvas through the emulator's display and reads the game's static state. A test uses it as a
 * rule: {@code @Rule public final Phone phone = new Phone();} starts the game before each test and
 * stops it after.
 */
final class Phone extends ExternalResource {
    /**
     * Key codes as the emulator's display takes them: negative values for the arrows, fire and the
     * soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * The sleep per frame in frames(); a press then lasts 4 frames, about 280 ms.
     */
    static final int FRAME_MS = 70;
    /** The player's y (px) standing on the ground of scene 0. */
    static final int GROUND = 175;

    private MIDlet midlet;
    private ClassLoader loader;

    /** Starts the Midlet headless with an in-memory record store. */
    @Override
    protected void before() throws Exception {
        // '--rms memory' keeps the record store in memory, and the last argument names the MIDlet
        // class to start.
        Headless.main(new String[] {"--rms", "memory", "Midlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Used by get and set, so reflection reaches the classes of the running game.
        loader = midlet.getClass().getClassLoader();
    }

    /** Ends the game loop of this instance and waits until the host has let the MIDlet go. */
    @Override
    protected void after() {
        // Ends the game's loop through its gameOver field, then waits at most 3 s for the host to
        // drop the MIDlet context; it does not fail if the host is slower.
        try {
            set("GameCanvas", "gameOver", Boolean.TRUE);
            long end = System.currentTimeMillis() + 3000;
            while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stopping the game", e);
        }
    }

    // ---- keys ----

    /** Presses the key down (held until keyUp). */
    void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Releases the key. */
    void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    void press(int keyCode) throws Exception {
        // Two frames held, then two more after the release: about 280 ms per press.
        hold(keyCode, 2);
    }

    void hold(int keyCode, int frameCount) throws Exception {
        DisplayAccess display = display(); // fetched once: the key may end the MIDlet
        display.keyPressed(keyCode);
        frames(frameCount);
        display.keyReleased(keyCode);
        // Gives the game time to handle the release before the caller's next step.
        frames(2);
    }

    void frames(int count) throws InterruptedException {
        // Cast to long before the multiply, so a large count cannot overflow int.
        Thread.sleep((long) count * FRAME_MS);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // ---- waiting ----

    /** Waits until the condition holds; fails after the timeout, naming what was awaited. */
    void waitUntil(String what, Callable<Boolean> condition, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked first, so one that already holds returns at once without a
        // sleep.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // The message carries state(), so a timeout shows the screen and the player's
                // position.
                throw new AssertionError("timed out waiting for " + what + ": " + state());
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the static int field has the value; fails after the timeout. */
    void waitForInt(String className, String name, int value, int timeoutMs) throws Exception {
        // Compared through Number, so short, byte and int fields all work.
        waitUntil(name + " " + value, () -> intOf(className, name) == value, timeoutMs);
    }

    /** Waits until the screen is the given one; fails after the timeout. */
    void waitForScreen(int screen, int timeoutMs) throws Exception {
        waitForInt("GameCanvas", "screenState", screen, timeoutMs);
    }

    /** Waits until the main menu (screen 3) shows. */
    void waitForMainMenu() throws Exception {
        waitForScreen(3, 30000);
    }

    int screen() throws Exception {
        return intOf("GameCanvas", "screenState");
    }

    /** The screen and the player's state, for failure messages. */
    private String state() throws Exception {
        String screen = "screen " + screen();
        // Before a level is loaded there is no player, and only the screen is reported.
        if (player() == null) {
            return screen;
        }
        return screen + " x=" + playerX() + " y=" + playerY() + " action=" + playerInt("action")
                + " anim=" + playerInt("currentAnim");
    }

    // ---- the game ----

    /** Main menu → new game in the slot (0-based) → waits until the player stands after the intro lift. */
    void newGame(int slot) throws Exception {
        waitForMainMenu();
        press(FIRE);
        waitForScreen(4, 5000);
        // The cursor moves wait for menuState 0, so DOWN presses are not lost while the slots
        // load.
        waitForInt("GameCanvas", "menuState", 0, 5000); // the slots are read
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(12, 5000);
        waitForScreen(250, 20000);
        press('0');
        waitForScreen(15, 10000);
        waitForLanding();
    }

    /** Waits until the player of a new level has come down the intro lift and stands on the ground. */
    void waitForLanding() throws Exception {
        // age > 0: a tick has passed since the player was made idle, before the lift takes it
        waitUntil("the player landed from the lift", () -> !(Boolean) get("Actor2", "ridingLift")
                && standing() && playerY() == GROUND && playerInt("age") > 0, 20000);
    }

    /** Holds LEFT or RIGHT until the player reaches x (px) or the screen is no longer play (15). */
    void walkTo(int x) throws Exception {
        // The direction is fixed at the start; if the player is already at x, it takes LEFT, and
        // playerX <= x holds at once.
        boolean right = playerX() < x;
        int key = right ? RIGHT : LEFT;
        // The key stays down through the wait and is released in finally, even on a timeout, so no
        // held key carries into later steps.
        keyDown(key);
        try {
            waitUntil("x " + x, () -> screen() != 15 || (right ? playerX() >= x : playerX() <= x), 20000);
        } finally {
            keyUp(key);
        }
    }

    /** The player actor (null while none is loaded). */
    Object player() throws Exception {
        return get("Actor2", "player");
    }

    /** An int field of the player. */
    int playerInt(String name) throws Exception {
        return intMember(player(), name);
    }

    /** Sets an int field of the player. */
    void setPlayer(String name, int value) throws Exception {
        Object player = player();
        field(player.getClass(), name).setInt(player, value);
    }

    /** The player's x in pixels. */
    int playerX() throws Exception {
        // >> 8 drops the fraction: a posX of 17664 (69 * 256) gives 69, and negative values round
        // down.
        return playerInt("posX") >> 8;
    }

    /** The player's y in pixels. */
    int playerY() throws Exception {
        return playerInt("posY") >> 8;
    }

    /** The player is loaded, in action 0 (idle or landing) and resting (attrFlags bit 1). */
    boolean standing() throws Exception {
        // & 1 tests the lowest bit of attrFlags.
        return player() != null && playerInt("action") == 0 && (playerInt("attrFlags") & 1) != 0;
    }

    Object get(String className, String name) throws Exception {
        // The null target works because the fields read here are static.
        return field(loader.loadClass(className), name).get(null);
    }

    int intOf(String className, String name) throws Exception {
        // Goes through Number, so any numeric field type works; a field that is not a number
        // throws ClassCastException.
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception {
        // Field.set converts only by unboxing and widening, so a short field needs a Short: an
        // Integer throws IllegalArgumentException.
        field(loader.loadClass(className), name).set(null, value);
    }

    /** A field of an object of the game, such as an actor. */
    static Object member(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int intMember(Object target, String name) throws Exception {
        return ((Number) member(target, name)).intValue();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, not inherited ones; setAccessible
        // allows private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
