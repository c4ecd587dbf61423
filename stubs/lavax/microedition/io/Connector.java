/*
 * Billing stand-in for the SMS connection of the purchase screens (package lavax, which no library
 * holds). It answers unpaid: a message can be made, but its send always fails, so nothing is
 * bought. Only a test's own call to setPaid may let sends through.
 */
package lavax.microedition.io;

import java.io.IOException;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connector {
    private static boolean paid;

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static Connection open(String name) throws IOException {
        final String address = name;
        return new MessageConnection() {
            // The type is ignored here and every type gives a TextMessage, whereas JSR-120 throws
            // IllegalArgumentException for an unknown type.
            public Message newMessage(String type) {
                return new SmsMessage(address);
            }

            public void send(Message message) throws IOException {
                if (!paid) {
                    throw new IOException("SMS not sent: billing is not available");
                }
            }

            public void close() {
            }
        };
    }

    static final class SmsMessage implements TextMessage {
        private String address;
        private String text;

        SmsMessage(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
