import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does (MicroEmulator, headless, the Midlet class), sends keys to the
 * canvas through the emulator's display and reads the game's static state.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FRAME_MS = 70;

    private final MIDlet midlet;
    private final ClassLoader loader;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    static Phone start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "Midlet"});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the game loop of this instance and waits until the host has let the MIDlet go. */
    void stop() throws Exception {
        set("GameCanvas", "gameOver", Boolean.TRUE);
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    void hold(int keyCode, int frameCount) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(frameCount);
        display.keyReleased(keyCode);
        frames(2);
    }

    void frames(int count) throws InterruptedException {
        Thread.sleep((long) count * FRAME_MS);
    }

    /** Waits until the screen is the given one; fails after the timeout. */
    void waitForScreen(int screen, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (intOf("GameCanvas", "screenState") != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + intOf("GameCanvas", "screenState")
                        + ", expected " + screen);
            }
            Thread.sleep(20);
        }
    }

    int screen() throws Exception {
        return intOf("GameCanvas", "screenState");
    }

    Object get(String className, String name) throws Exception {
        return field(loader.loadClass(className), name).get(null);
    }

    int intOf(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception {
        field(loader.loadClass(className), name).set(null, value);
    }

    /** A field of an object of the game, such as the player. */
    static Object member(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int intMember(Object target, String name) throws Exception {
        return ((Number) member(target, name)).intValue();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
