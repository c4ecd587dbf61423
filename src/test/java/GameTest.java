/*
 * Drives the emulated game by screen codes: each test presses keys through Phone and waits for
 * GameCanvas.screenState to reach the next expected value, failing on a timeout.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

/** Each job of the game, from the Midlet's start in MicroEmulator. */
public class GameTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void startReachesTitleAndMainMenu() throws Exception {
        // The first wait is long because it also covers the startup and data loading.
        phone.waitForScreen(5, 20000);
        phone.waitForScreen(3, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(2, 2000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 2000);
    }

    @Test
    public void newGameReachesFirstLevel() throws Exception {
        phone.waitForMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 2000);
        phone.frames(10);
        phone.press(Phone.FIRE);
        phone.waitForScreen(12, 3000);
        // The long wait lets screen 12 pass on to 250 before '0' is pressed.
        phone.waitForScreen(250, 10000);
        phone.press('0');
        phone.waitForScreen(15, 5000);
        // The level index is 0-based: the first level is 0.
        assertEquals(0, phone.intOf("GameCanvas", "currentLevel"));
    }
}
