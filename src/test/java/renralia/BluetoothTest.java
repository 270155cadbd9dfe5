package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import app.ui.MainCanvas;
import renralia.bluetooth.BluetoothManager;
import renralia.bluetooth.BluetoothConnection;
import renralia.bluetooth.SearchWakeTask;
import renralia.net.PacketCodec;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;

/**
 * Bluetooth chat on BlueCove's emulated stack inside this JVM. The MIDlet is one phone; the
 * test plays the nearby phones, each a device of its own on the stack, that offer the messenger's
 * service and speak the MIDlet's framing (BluetoothConnection) and packets (PacketCodec).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    private static final String SERVICE = "btl2cap://localhost:7B801165D7A711DB9705005056C00008;TransmitMTU=672";
    private static Object phone;
    /** The service of the nearby phone made last. */
    private static L2CAPConnectionNotifier service;
    /** The nearby phones' links, kept: one collected is closed, and the phone tells that its peer left. */
    private static final Vector<BluetoothConnection> links = new Vector<>();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("bluecove.emulator.properties", "stubs/data/bluecove.emulator.properties");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        phone = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(phone);
        Phone.start();
        Phone.newAccount(1001, "secret1", -7);
    }

    @Test
    public void discoveryIncomingQuestionChatBothWaysAndPeerLeaving() throws Exception {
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
        BluetoothConnection link = writeFirst("bert_2", 1003, "Cześć, tu Bert");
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
        Phone.answer(MainCanvas.getTopScreen(), -5);
    }

    /** A found phone that could not be reached at the first message gets the next one over a new link. */
    @Test
    public void failedConnectIsNotKeptTheNextMessageConnects() throws Exception {
        Messenger m = Messenger.getInstance();
        Object gina = nearbyPhone("gina_7");
        new SearchWakeTask(false).run();
        Phone.waitFor("Gina in the Bluetooth group", 60, () -> contact(m, "gina") != null);
        int ginaId = contact(m, "gina").uin;

        // her messenger is closed at the first message and open again at the second
        service.close();
        m.dispatchMessage(ginaId, new MessageRecord("Jesteś?", ginaId, false));
        BlueCoveImpl.setThreadBluetoothStackID(gina);
        L2CAPConnectionNotifier ginaService = (L2CAPConnectionNotifier) Connector.open(SERVICE);
        BlueCoveImpl.setThreadBluetoothStackID(phone);
        BluetoothConnection link = new BluetoothConnection();
        links.addElement(link);
        Thread accept = new Thread(() -> {
            try {
                BlueCoveImpl.setThreadBluetoothStackID(gina);
                link.setConnection(ginaService.acceptAndOpen());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        accept.start();
        Phone.waitFor("Gina to listen", 10, () -> accept.getState() == Thread.State.TIMED_WAITING
                || accept.getState() == Thread.State.WAITING);
        m.dispatchMessage(ginaId, new MessageRecord("Teraz?", ginaId, false));
        accept.join(20000);
        assertTrue("the phone connected to Gina", link.getConnection() != null);
        link.receive();
        assertEquals("Teraz?", PacketCodec.decodeMessage(link.receive(), true).text);
    }

    /** A search that the radio refuses (busy with another inquiry) gives way to the next one. */
    @Test
    public void searchRefusedByABusyRadioRunsAgainAtTheNextWake() throws Exception {
        Messenger m = Messenger.getInstance();
        // the phone's own server, whose inquiry callbacks do nothing, stands for another inquiring app
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        agent.startInquiry(DiscoveryAgent.GIAC, BluetoothManager.getServer());
        new SearchWakeTask(false).run();
        Thread.sleep(2000); // the phone's search starts and is refused
        agent.cancelInquiry(BluetoothManager.getServer());
        nearbyPhone("fred_8");
        new SearchWakeTask(false).run();
        Phone.waitFor("Fred in the Bluetooth group", 60, () -> contact(m, "fred") != null);
    }

    /** Two peers at once, each on its own link: a long message, quick answers, one walks away. */
    @Test
    public void twoPeersLongMessageQuickAnswersAndOneLeaving() throws Exception {
        Messenger m = Messenger.getInstance();
        BluetoothConnection dora = writeFirst("dora_4", 2004, "Cześć, tu Dora");
        writeFirst("emil_5", 2005, "Cześć, tu Emil");

        // a message longer than one L2CAP packet (MTU 672) arrives whole
        String story = new String(new char[900]).replace('\0', 'x');
        dora.send(PacketCodec.buildTextMessage(story.toCharArray(), 2004));
        Phone.waitFor("Dora's long message", 10, () -> lastText(2004).equals(story));

        // answers in quick succession go out each once, in order
        for (int i = 1; i <= 5; i++) {
            m.dispatchMessage(2004, new MessageRecord("Hej " + i, 2004, false));
        }
        for (int i = 1; i <= 5; i++) {
            assertEquals("Hej " + i, PacketCodec.decodeMessage(dora.receive(), true).text);
        }

        // Dora leaves, not Emil who came after her
        dora.close();
        Phone.expectAlert(StartupThread.bluetoothUser + "dora" + StartupThread.bluetoothUserDisconnected);
    }

    /** A nearby phone connects to the MIDlet's service and writes from uin; the phone's user accepts. */
    private static BluetoothConnection writeFirst(String instance, int uin, String text) throws Exception {
        Object peer = nearbyPhone(instance);
        Field server = BluetoothManager.getServer().getClass().getDeclaredField("serviceRecord");
        server.setAccessible(true);
        String url = ((ServiceRecord) server.get(BluetoothManager.getServer())).getConnectionURL(0, false);
        BlueCoveImpl.setThreadBluetoothStackID(peer);
        BluetoothConnection link = new BluetoothConnection();
        links.addElement(link);
        link.setConnection((L2CAPConnection) Connector.open(url));
        link.send(instance.getBytes());
        link.send(PacketCodec.buildTextMessage(text.toCharArray(), uin));
        BlueCoveImpl.setThreadBluetoothStackID(phone);
        String name = instance.substring(0, instance.indexOf('_'));
        Phone.waitFor("the question", 30, () -> Phone.text(MainCanvas.getTopScreen()).startsWith(name
                + StartupThread.newBluetoothConversation));
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor(name + "'s message", 10, () -> lastText(uin).equals(text));
        return link;
    }

    private static String lastText(int uin) {
        Contact c = Messenger.getInstance().getContact(uin);
        return c == null || c.details == null || c.details.messages.isEmpty() ? ""
                : ((MessageRecord) c.details.messages.lastElement()).text;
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
        service = (L2CAPConnectionNotifier) Connector.open(SERVICE);
        ServiceRecord record = device.getRecord(service);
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
