// Stand-in for the phone's own SMS and call functions, which MicroEmulator 2.0.4 lacks (its
// sms:// connection sends nothing; a tel: request only shows the URL). Not a phone network: every
// SMS the MIDlet sends and every call it asks for is written as one line to the phone log
// (target/phone.log, or -Dphone.log=<file>): "sms <address> <text>", "call tel:<number>".
// Put in place by MicroEmulator's option --impl stubs.PhoneFunctions (see README); the AMR player
// stand-in (javax/microedition/media/Manager.java beside this folder) writes "sound" lines here.
package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class PhoneFunctions implements ImplementationInitialization {
    public static final File LOG = new File(System.getProperty("phone.log", "target/phone.log"));

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new Sms();
            }
        });
        // MicroEmulator reports each platformRequest as a message naming the URL
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("tel:") != -1) record("call " + text.substring(text.indexOf("tel:")));
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Appends one line to the phone log. */
    public static synchronized void record(String line) {
        LOG.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer w = new FileWriter(LOG, true)) {
            w.write(line + "\n");
        } catch (IOException e) {
            System.err.println("phone log: " + e);
        }
    }

    /** An sms:// connection that can only send, and a text message of its own. */
    static final class Sms implements MessageConnection, TextMessage {
        private String address;
        private String text;

        public Message newMessage(String type) {
            return new Sms();
        }

        public Message newMessage(String type, String address) {
            Sms m = new Sms();
            m.address = address;
            return m;
        }

        public int numberOfSegments(Message m) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("the SMS stand-in only sends");
        }

        public void send(Message m) {
            record("sms " + m.getAddress() + " " + ((TextMessage) m).getPayloadText());
        }

        public void setMessageListener(MessageListener l) {
        }

        public void close() {
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return null;
        }

        public void setAddress(String a) {
            address = a;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}
