/*
 * Stand-in for JSR-120's javax.wireless.messaging.MessageConnection, which no registry serves.
 * Only what the game uses.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
