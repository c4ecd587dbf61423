/*
 * Stand-in for JSR-120's javax.wireless.messaging.TextMessage, which no registry serves.
 * Only what the game uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
