/*
 * Keeps one logged-in chat connection as a second user for the tests. The constructor reads the
 * welcome and login reply itself, then a daemon thread appends every later packet to packets. The
 * await methods search that vector under its lock and wait on it with a deadline, woken by the
 * reader's notifyAll. send and status write packets trimmed to their declared length.
 */
package renralia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import renralia.net.GaduConnection;
import renralia.net.PacketCodec;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;

/**
 * Test helper: a second user of the stand-in chat server, speaking the protocol with the MIDlet's
 * own packet builders (PacketCodec) and password hash. It keeps every packet it receives.
 */
public final class Peer {
    private final Socket socket;
    private final OutputStream out;
    /**
     * The reader thread and both await methods touch it only while holding its lock.
     */
    public final Vector packets = new Vector();

    /** Logs in as uin with the password, available, listing the given contacts. */
    public Peer(int uin, String password, int... contacts) throws Exception {
        socket = new Socket("127.0.0.1", Phone.servers.chatPort);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The welcome and the login reply are read here, before the reader thread starts, so
        // neither ever reaches packets.
        byte[] welcome = read(in);
        Method hash = GaduConnection.class.getDeclaredMethod("computeHash", char[].class, int.class);
        hash.setAccessible(true);
        // The private computeHash is reached by reflection and given the password and the seed
        // read from the welcome packet, so the login hashes as GaduConnection does.
        int seed = ((Integer) hash.invoke(null, password.toCharArray(), PacketCodec.readUInt32(welcome))).intValue();
        write(PacketCodec.buildLoginPacket(uin, seed, "pl", 2, null, false));
        // Any reply whose first byte is not 3 fails the constructor before the contact list is
        // sent.
        if (read(in)[0] != 3) {
            throw new IOException("login of " + uin + " refused");
        }
        Vector list = new Vector();
        for (int c : contacts) {
            list.addElement(new Contact(c, String.valueOf(c), false));
        }
        write(PacketCodec.encodeUserList(list));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] p = read(in);
                    synchronized (packets) {
                        packets.addElement(p);
                        packets.notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so the reader does not keep the JVM alive; it ends on the IOException a closed
        // socket raises.
        reader.setDaemon(true);
        reader.start();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] header = new byte[8];
        in.readFully(header);
        // Bytes 4 to 7 of the header give the body length; a length of 12 yields a 20-byte array
        // holding header and body.
        byte[] p = new byte[8 + ByteUtil.readInt(header, 4)];
        System.arraycopy(header, 0, p, 0, 8);
        in.readFully(p, 8, p.length - 8);
        return p;
    }

    /** Writes the packet's header and declared body only, as the MIDlet does: the arrays may be longer. */
    private void write(byte[] p) throws IOException {
        out.write(p, 0, 8 + ByteUtil.readInt(p, 4));
    }

    public void send(int to, String text) throws IOException {
        write(PacketCodec.buildTextMessage(text.toCharArray(), to));
    }

    public void send(byte[] packet) throws IOException {
        write(packet);
    }

    public void status(int status, String description) throws IOException {
        write(PacketCodec.buildStatusUpdate(status, description, false));
    }

    /** Waits for a message (packet 10) from the sender and returns its text. */
    public String awaitMessage(int from, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (packets) {
            while (true) {
                for (int i = 0; i < packets.size(); i++) {
                    byte[] p = (byte[]) packets.elementAt(i);
                    // The sender's uin is read at offset 8; only the matching packet is removed,
                    // and other packets stay for later calls.
                    if (p[0] == 10 && ByteUtil.readInt(p, 8) == from) {
                        packets.removeElementAt(i);
                        MessageRecord m = PacketCodec.decodeMessage(p, false);
                        return m.text;
                    }
                }
                long left = end - System.currentTimeMillis();
                // Checked before waiting because wait(0) would block without limit.
                if (left <= 0) {
                    throw new AssertionError("no message from " + from);
                }
                // Wakes on the reader's notifyAll or at the deadline, then scans the whole vector
                // again.
                packets.wait(left);
            }
        }
    }

    /** Waits for a status notice (packet 54) about uin with the status and returns its description. */
    public String awaitStatus(int uin, int status, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (packets) {
            while (true) {
                // Unlike awaitMessage, each packet looked at is removed whether it matches or not,
                // so a notice passed over here is gone for later calls.
                while (packets.size() > 0) {
                    byte[] p = (byte[]) packets.elementAt(0);
                    packets.removeElementAt(0);
                    // Only the first contact record of a packet 54 is checked.
                    Contact c = p[0] == 54 ? (Contact) PacketCodec.parseContactRecords(p).elementAt(0) : null;
                    if (c != null && c.uin == uin && c.status == status) {
                        return c.displayName;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no status " + status + " of " + uin);
                }
                packets.wait(left);
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
