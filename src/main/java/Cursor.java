import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runs one task on its own thread and then sets finished: 0 reads the chosen save slot, 1 writes
 * it, 5 reads the slot summaries, 2 sends the SMS of the current offer (smsResult 4 when sent).
 */
public class Cursor extends Thread {
    public static final int SEND_SUCCESS = 4;
    public static final int SEND_FAILED = 5;
    public static MessageConnection connection;
    public static TextMessage message;
    public static String address;
    public static int state;
    public static int smsResult;
    public static boolean firstUse;
    public static String cursorLabel;
    public static String cursorHint;
    public static int cursorTick;
    public volatile boolean finished;
    private final int task;

    public Cursor(int task) {
        this.task = task;
    }

    public void run() {
        switch (task) {
            case 0:
                GameCanvas.loadSlot();
                break;
            case 1:
                GameCanvas.writeSlot();
                break;
            case 2:
                sendMessage();
                break;
            case 5:
                GameCanvas.openSave();
                break;
        }
        // Set whatever the branch, also for a task number that no case matches, such as 3.
        finished = true;
    }

    private static void sendMessage() {
        // Preset to failure, so an early return or an exception leaves 5.
        smsResult = SEND_FAILED;
        address = "sms://" + cursorLabel;
        // A true result ends the send here, with smsResult still 5.
        if (GameCanvas.openMessageConnection()) {
            return;
        }
        try {
            message.setAddress(address);
            message.setPayloadText(cursorHint);
            connection.send(message);
            smsResult = SEND_SUCCESS;
        } catch (IOException notSent) {
            ErrorLog.log(notSent);
        } finally {
            // Closed on both success and failure.
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
