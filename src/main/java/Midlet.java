/*
 * Hands control to GameCanvas, whose run loop goes on the thread started here; pause and destroy
 * do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start the host calls: loads the game data, shows the canvas and starts its thread. */
public class Midlet extends MIDlet {

    protected void startApp() {
        // A later startApp, for example after a pause, returns here, so no second canvas or thread
        // is started.
        if (GameCanvas.midlet != null) {
            return;
        }
        GameCanvas.midlet = this;
        GameCanvas.loadGameData();
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
