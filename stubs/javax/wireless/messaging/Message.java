/*
 * Stand-in for JSR-120's javax.wireless.messaging.Message, which no registry serves.
 * Only what the game uses.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
