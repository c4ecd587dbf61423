/**
 * Extra image of one sprite type, used for the fade path of Actor2.drawSprite. This build has none:
 * GameCanvas.actors stays empty and the fade path stays off.
 */
public class Actor {

    /**
     * Both methods have empty bodies, so calls to them change no state.
     */
    public void setState(int state) {
    }

    public static void updateAll(int from, int frames) {
    }
}
