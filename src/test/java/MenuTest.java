/*
 * Checks the menu screens by pressing keys and reading GameCanvas statics through Phone. Most
 * tests wait for a screen code after a key; the rest read a field straight after press and rely on
 * press's four frames for the game to react. openMenuEntry asserts menuIndex before it selects, so
 * a missed cursor move fails at once instead of opening a wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs: pause, status tabs, options, help, about, quit and exit. */
public class MenuTest {
    /**
     * Phone's DOWN key code (-2), used for the cursor moves.
     */
    private static final int DOWN_KEY = Phone.DOWN;

    @Rule
    public final Phone phone = new Phone();

    /** Main menu entry n (0 new game .. 4 exit), then F. */
    private void openMenuEntry(int entry, int screen) throws Exception {
        phone.waitForMainMenu();
        for (int i = 0; i < entry; i++) {
            phone.press(DOWN_KEY);
        }
        // Checks the cursor before FIRE, so a lost key press is reported as the cause.
        assertEquals(entry, phone.intOf("GameCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(screen, 3000);
    }

    /** Job 6: LS pauses; the world stands still on 9 (walking moves nothing); F on entry 0 resumes. */
    @Test
    public void pauseFreezesWorldAndResumes() throws Exception {
        phone.newGame(0);
        // Raw posX in 1/256 px, compared before and after the held key.
        int x = phone.playerInt("posX");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(9, 2000);
        // Held for 15 frames, about 1 s at 70 ms per frame.
        phone.hold(Phone.RIGHT, 15);
        assertEquals(9, phone.screen());
        // An unchanged posX shows that the paused screen did not move the player.
        assertEquals(x, phone.playerInt("posX"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(15, 2000);
        phone.hold(Phone.RIGHT, 15);
        // Strictly greater: walking right after the resume must move the player.
        assertTrue(phone.playerInt("posX") > x);
        // RS on the pause menu resumes too.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(9, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 2000);
    }

    /** Job 7: RS opens the status tab; R walks 22..26 and wraps, L wraps back; RS returns to play. */
    @Test
    public void statusTabsCycleAndClose() throws Exception {
        phone.newGame(0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(22, 2000);
        // The tabs are screens 22 to 26, and each RIGHT steps one forward.
        for (int tab = 23; tab <= 26; tab++) {
            phone.press(Phone.RIGHT);
            phone.waitForScreen(tab, 2000);
        }
        // RIGHT from 26 wraps to 22, and LEFT from 22 wraps back to 26.
        phone.press(Phone.RIGHT);
        phone.waitForScreen(22, 2000);
        phone.press(Phone.LEFT);
        phone.waitForScreen(26, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(15, 2000);
    }

    /** Job 10: main menu entry 2 opens the options; F toggles the difficulty both ways; RS back. */
    @Test
    public void optionsToggleDifficulty() throws Exception {
        openMenuEntry(2, 29);
        // A fresh start has difficulty 1; FIRE and LEFT_SOFT each flip it.
        assertEquals(1, phone.intOf("GameCanvas", "difficulty"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.intOf("GameCanvas", "difficulty"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.intOf("GameCanvas", "difficulty"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(3, 2000);
    }

    /**
     * Job 10 from play: pause entry 1 opens the options, the toggle holds, and RS (as for help,
     * entry 2) returns to the pause menu itself, from which F resumes with the new difficulty.
     */
    @Test
    public void optionsAndHelpFromPauseReturnToPauseMenu() throws Exception {
        phone.newGame(0);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(9, 2000);
        // One DOWN moves the pause cursor to entry 1, the options.
        phone.press(DOWN_KEY);
        phone.press(Phone.FIRE);
        phone.waitForScreen(29, 2000);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.intOf("GameCanvas", "difficulty"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(9, 2000);
        // Two DOWNs reach entry 2, so the pause cursor starts at 0 again after the options close.
        phone.press(DOWN_KEY);
        phone.press(DOWN_KEY);
        phone.press(Phone.FIRE);
        phone.waitForScreen(28, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(9, 2000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(15, 2000);
        // A few frames of play before the read show that the resumed game keeps the new value.
        phone.frames(5);
        assertEquals(0, phone.intOf("GameCanvas", "difficulty"));
    }

    /** Job 13: main menu entry 1 opens help; pages stay within 1..9 at both ends; RS back. */
    @Test
    public void helpPagesClampAtBothEnds() throws Exception {
        openMenuEntry(1, 28);
        // The cursor is 0-based: page 1 is 0 and page 9 is 8.
        assertEquals(0, phone.intOf("GameCanvas", "menuCursor"));
        // LEFT on the first page leaves the cursor at 0.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.intOf("GameCanvas", "menuCursor"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.intOf("GameCanvas", "menuCursor"));
        // Nine FIREs from 1 would go past 8; the cursor stops at 8, so FIRE turns pages forward
        // and clamps at the end.
        for (int i = 0; i < 9; i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(8, phone.intOf("GameCanvas", "menuCursor"));
        phone.press(Phone.LEFT);
        assertEquals(7, phone.intOf("GameCanvas", "menuCursor"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(3, 2000);
    }

    /** Job 14: main menu entry 3 opens about/credits; a key returns to the main menu. */
    @Test
    public void aboutOpensAndReturns() throws Exception {
        openMenuEntry(3, 270);
        // Read first; after 5 frames, the scroll must have grown while the screen is still 270.
        int scroll = phone.intOf("GameCanvas", "creditsScroll");
        phone.frames(5);
        assertEquals(270, phone.screen());
        assertTrue("credits scroll", phone.intOf("GameCanvas", "creditsScroll") > scroll);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 2000);
    }

    /** Job 21: pause entry 3 asks first (RS cancels), then F, F goes through loading to the main menu. */
    @Test
    public void quitFromPauseReturnsToMainMenu() throws Exception {
        phone.newGame(0);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(9, 2000);
        for (int i = 0; i < 3; i++) {
            phone.press(DOWN_KEY);
        }
        // Three DOWNs from 0 put the pause cursor on entry 3, quit.
        assertEquals(3, phone.intOf("GameCanvas", "menuCursor"));
        phone.press(Phone.FIRE);
        // FIRE opens the question without a change of screen; the Boolean field is read by
        // reflection.
        assertTrue((Boolean) phone.get("GameCanvas", "quitConfirmOpen"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("GameCanvas", "quitConfirmOpen"));
        assertEquals(9, phone.screen());
        // The first FIRE opens the question again, and the second confirms it.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitForScreen(5, 2000);
        phone.waitForScreen(3, 10000);
    }

    /** Job 21: main menu entry 4 (U wraps to it) → 30; RS goes back, F ends the program. */
    @Test
    public void exitFromMainMenuDestroysMidlet() throws Exception {
        phone.waitForMainMenu();
        // UP from entry 0 wraps to the last entry, 4.
        phone.press(Phone.UP);
        assertEquals(4, phone.intOf("GameCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(30, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(3, 2000);
        // Reaching 30 again shows that the cursor was back at 0, because one UP wraps to 4.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitForScreen(30, 2000);
        // The instance is kept so that its host context can be polled after the exit.
        Object midlet = phone.get("GameCanvas", "midlet");
        phone.press(Phone.FIRE);
        phone.waitUntil("the host lets the MIDlet go", () -> MIDletBridge.getMIDletContext(
                (javax.microedition.midlet.MIDlet) midlet) == null, 5000);
        // gameOver is true once the exit entry has ended the game.
        assertTrue((Boolean) phone.get("GameCanvas", "gameOver"));
    }
}
