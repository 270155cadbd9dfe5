package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import app.ui.MainCanvas;
import renralia.bluetooth.BluetoothManager;
import renralia.bluetooth.MessageConnection2;
import renralia.bluetooth.SearchWakeTask;
import renralia.net.PacketCodec;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;

/**
 * J20 Bluetooth chat on BlueCove's emulated stack inside this JVM. The MIDlet is one phone; the
 * test plays two nearby phones, each a device of its own on the stack, that offer the messenger's
 * service and speak the MIDlet's framing (MessageConnection2) and packets (PacketCodec).
 */
public class BluetoothTest {
    private static Object phone;

    @Test
    public void j20DiscoveryIncomingQuestionChatBothWaysAndPeerLeaving() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("bluecove.emulator.properties", "stubs/data/bluecove.emulator.properties");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        phone = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(phone);
        Phone.start();
        Phone.newAccount(1001, "secret1", -7);
        Messenger m = Messenger.getInstance();
        assertTrue("the start-up probe found JSR-82", MainCanvas.isConfirmOnExit());

        // Anna is near when the settings are saved with Bluetooth chat on: the search finds her
        Object anna = nearbyPhone("anna_1");
        Phone.openGridItem(StartupThread.configLabel);
        Phone.press(-6);
        Phone.waitFor("Anna in the Bluetooth group", 60, () -> contact(m, "anna") != null);
        assertTrue(contact(m, "anna").groups.contains("Bluetooth"));

        // Anna walks away while her conversation is open: the next search drops her and it
        int annaId = contact(m, "anna").uin;
        Phone.focusOn(w -> w.getValue() == annaId);
        Phone.press(-5);
        Phone.waitFor("Anna's tab", 10, () -> Phone.hasHistory(annaId));
        BlueCoveImpl.setThreadBluetoothStackID(anna);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        BlueCoveImpl.setThreadBluetoothStackID(phone);
        new SearchWakeTask(false).run();
        Phone.waitFor("Anna gone", 60, () -> contact(m, "anna") == null);
        assertFalse(Phone.hasHistory(annaId));

        // Bert comes later and writes first: the phone asks whether to talk to him
        Object bert = nearbyPhone("bert_2");
        Field server = BluetoothManager.getServer().getClass().getDeclaredField("serviceRecord");
        server.setAccessible(true);
        String url = ((ServiceRecord) server.get(BluetoothManager.getServer())).getConnectionURL(0, false);
        BlueCoveImpl.setThreadBluetoothStackID(bert);
        MessageConnection2 link = new MessageConnection2();
        link.setConnection((L2CAPConnection) Connector.open(url));
        link.send("bert_2".getBytes());
        link.send(PacketCodec.buildTextMessage("Cześć, tu Bert".toCharArray(), 1003));
        BlueCoveImpl.setThreadBluetoothStackID(phone);
        Phone.waitFor("the question", 30, () -> Phone.text(MainCanvas.getTopScreen()).startsWith("bert"
                + StartupThread.newBluetoothConversation));
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("Bert's message", 10, () -> m.getContact(1003) != null && m.getContact(1003).details != null
                && ((MessageRecord) m.getContact(1003).details.messages.lastElement()).text.equals("Cześć, tu Bert"));
        assertTrue(m.getContact(1003).hasFlag(128));

        // the answer goes back over the same link, from the phone's number
        m.dispatchMessage(1003, new MessageRecord("Hej Bert", 1003, false));
        byte[] answer = link.receive();
        assertEquals(1001, ByteUtil.readInt(answer, 8));
        assertEquals("Hej Bert", PacketCodec.decodeMessage(answer, true).text);

        // Bert walks away
        link.close();
        String left = StartupThread.bluetoothUser + "bert" + StartupThread.bluetoothUserDisconnected;
        Phone.waitFor("the alert", 30, () -> Phone.text(MainCanvas.getTopScreen()).startsWith(left));
    }

    /** A new device on the stack, discoverable, offering the service under the instance name. */
    private static Object nearbyPhone(String instance) throws Exception {
        Object[] stack = new Object[1];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                stack[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).join();
        BlueCoveImpl.setThreadBluetoothStackID(stack[0]);
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        ServiceRecord record = device.getRecord((L2CAPConnectionNotifier) Connector.open(
                "btl2cap://localhost:7B801165D7A711DB9705005056C00008;TransmitMTU=672"));
        DataElement protocols = record.getAttributeValue(4);
        DataElement name = new DataElement(DataElement.DATSEQ);
        name.addElement(new DataElement(DataElement.STRING, instance));
        protocols.addElement(name);
        record.setAttributeValue(4, protocols);
        device.updateRecord(record);
        BlueCoveImpl.setThreadBluetoothStackID(phone);
        return stack[0];
    }

    private static Contact contact(Messenger m, String name) {
        for (int i = 0; i < m.contacts.getContacts().size(); i++) {
            Contact c = (Contact) m.contacts.getContacts().elementAt(i);
            if (c.hasFlag(128) && name.equals(c.description)) {
                return c;
            }
        }
        return null;
    }
}
