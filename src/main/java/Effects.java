/*
 * Keeps a fixed pool of floating number markers: spawnEffect claims a slot, update ages and moves
 * the markers once per tick, and draw paints their digits relative to the camera. Positions are
 * fixed-point with 8 fractional bits, so update's step of 256 lifts a marker 1 px per tick and a
 * drift of 128 moves it half a pixel sideways. A marker stays active until LIFETIME updates have
 * passed since its last setCount. init must run first, because every other method indexes pool.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The pool of floating numbers over the world: kind 0 a reward, 1 damage to the player, 2 damage
 * to an enemy (rising and drifting away), 3 the combo counter (fixed on screen). Each is drawn with
 * effectSprite: frame kind * 11 + digit, and kind * 11 + 10 for the label value -100.
 */
public class Effects {
    static final int POOL_SIZE = 16;
    static final int LIFETIME = 20;
    public static boolean overlayEnabled;
    public static Sprite effectSprite;
    static Effects[] pool;

    int value;
    int kind;
    int x;
    int y;
    int age;
    boolean drifting;
    boolean leftward;
    boolean active;

    public static void init() {
        pool = new Effects[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i] = new Effects();
        }
    }

    public static void reset() {
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i].active = false;
        }
    }

    /** x, y in 1/256 px; leftward sets the drift direction. */
    public static Effects spawnEffect(int value, int kind, int x, int y, int velX, int velY,
                                      boolean held, boolean leftward, boolean drifting,
                                      boolean burst) {
        Effects effect = pool[0];
        for (int i = 0; i < POOL_SIZE; i++) {
            // Takes the first inactive entry and stops there; if every entry is active, the one
            // with the greatest age wins (the first one on a tie), so the oldest marker is
            // overwritten.
            if (!pool[i].active || pool[i].age > effect.age) {
                effect = pool[i];
                if (!effect.active) {
                    break;
                }
            }
        }
        effect.kind = kind;
        effect.x = x;
        effect.y = y;
        effect.leftward = leftward;
        effect.drifting = drifting;
        effect.setCount(value);
        return effect;
    }

    /** Shows the entry again with a new value. */
    public void setCount(int count) {
        value = count;
        age = 0;
        active = true;
    }

    public static void update() {
        for (int i = 0; i < POOL_SIZE; i++) {
            Effects effect = pool[i];
            if (!effect.active) {
                continue;
            }
            // The age rises before the test, so a marker is shown at ages 0 to 20 and is switched
            // off by the update that takes it to 21.
            if (++effect.age > LIFETIME) {
                effect.active = false;
            } else if (effect.kind != 3) {
                effect.y -= 256;
                if (effect.drifting) {
                    effect.x += effect.leftward ? -128 : 128;
                }
            }
        }
    }

    public static void draw(Graphics g) {
        if (effectSprite == null) {
            return;
        }
        for (int i = 0; i < POOL_SIZE; i++) {
            Effects effect = pool[i];
            if (!effect.active) {
                continue;
            }
            // Kind 3 ignores its position and the camera and stays at screen (150, 40); the other
            // kinds turn 1/256 px into px with >> 8 and subtract the camera.
            int screenX = effect.kind == 3 ? 150 : (effect.x >> 8) - GameCanvas.cameraX;
            int screenY = effect.kind == 3 ? 40 : (effect.y >> 8) - GameCanvas.cameraY;
            int base = effect.kind * 11;
            if (effect.value == -100) {
                effectSprite.draw(0, base + 10, screenX, screenY, false, false, g, 0, -1, 0);
                continue;
            }
            // The sign is dropped, and the digits are drawn right to left from the anchor, 6 px
            // apart: for kind 2 and value 125, frame 27 is drawn at screenX, frame 24 at screenX-6
            // and frame 23 at screenX-12.
            String digits = String.valueOf(Math.abs(effect.value));
            for (int d = digits.length() - 1; d >= 0; d--) {
                effectSprite.draw(0, base + digits.charAt(d) - '0', screenX, screenY, false, false,
                        g, 0, -1, 0);
                screenX -= 6;
            }
        }
    }
}
