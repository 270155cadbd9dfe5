/*
 * Reads packets from one peer's link until it closes and turns each into messenger updates. The
 * link is found by the peer name stored in its BluetoothServer, so the name must be in the
 * connections table before the thread starts. For each packet from an unblocked address, it reads
 * the sender's number at offset 8 and takes one of three paths. An unknown contact with an unseen
 * peer starts a service search. An unknown contact with a discovered peer moves the peer's earlier
 * contact id to that number and delivers the message. A known contact starts a search if no record
 * is known yet and delivers the message. A null read counts as a disconnect, which clears the
 * peer's flag and table entry.
 */
package renralia.bluetooth;

import renralia.net.PacketCodec;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class ConnectionHandler
    implements Runnable {

    /**
     * The per-link instance carrying the peer name, last packet, id and search flag.
     */
    final BluetoothServer server;

    public final void run() {
        boolean disconnected = false;
        BluetoothConnection connection = null;
        new PacketCodec();
        if ((BluetoothServer.getConnections().size() != 0)

                && (BluetoothServer.getConnections().containsKey(BluetoothServer.getPeerName(server)))) {
            connection = (BluetoothConnection) BluetoothServer.getConnections().get(BluetoothServer.getPeerName(server));
        }
        // Ends at once if the name was never registered, so no loop runs without a link.
        if ((connection == null) || (BluetoothServer.getPeerName(server) == null)) {
            return;
        }

        while (!disconnected) {
            if (connection != null) {
                // A null result means the link closed and sends control to the disconnect branch.
                byte[] response = connection.receive();
                BluetoothServer.setLastResponse(server, response);
                if (response != null) {
                    // a single -1 byte marks a packet of another type; it is skipped
                    if (BluetoothServer.getLastResponse(server)[0] != -1) {
                        // If the address cannot be read, addr stays empty and the packet is
                        // dropped, the same as for a blocked address.
                        String addr = "";
                        try {
                            RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection.getConnection());
                            addr = remoteDevice.getBluetoothAddress();

                        } catch (Exception e) {
                        }
                        if (!addr.equals("") && !BluetoothManager.getBlockedAddresses().contains(addr)) {

                            // The sender's number sits as an int at byte offset 8 of the packet;
                            // ByteUtil.readInt sets the byte order.
                            BluetoothServer.setGgId(server, ByteUtil.readInt(BluetoothServer.getLastResponse(server), 8));

                            Contact contact = BluetoothManager.getListener().getContactById(BluetoothServer.getGgId(server));
                            if (contact == null) {
                                // When neither discovery nor an earlier search holds a record for
                                // this peer, a search starts without the pending flag and the
                                // message is not delivered here. The packet reaches the messenger
                                // through notifyEvent once the search completes.
                                if (!BluetoothManager.getDiscoveredRecords().containsKey(BluetoothServer.getPeerName(server)) && !BluetoothManager.getKnownRecords().containsKey(BluetoothServer.getPeerName(server))) {
                                    try {
                                        RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection.getConnection());
                                        BluetoothManager.getAgent().searchServices(BluetoothServer.getAttributeIds(server), BluetoothServer.getServiceUuids(server), remoteDevice, BluetoothServer.getSelf(server));
                                    } catch (Exception e) {
                                    }
                                } else {
                                    try {
                                        // The peer is in discoveredRecords or knownRecords. The
                                        // put below runs only when the name is not yet known, so
                                        // the record copied there is the non-null discovered one.
                                        ServiceRecord serviceRecord = (ServiceRecord) BluetoothManager.getDiscoveredRecords().get(BluetoothServer.getPeerName(server));

                                        if (!BluetoothManager.getKnownRecords().containsKey(BluetoothServer.getPeerName(server)))
                                            BluetoothManager.getKnownRecords().put(BluetoothServer.getPeerName(server), serviceRecord);
                                        int newgg = ByteUtil.readInt(BluetoothServer.getLastResponse(server), 8);

                                        MessageRecord mr = PacketCodec.decodeMessage(BluetoothServer.getLastResponse(server), true);
                                        Integer tempId = (Integer) BluetoothManager.getIdsByName().get(BluetoothServer.getPeerName(server));
                                        // A name in idsByName got a contact id when discovery
                                        // added it. For example, an earlier id of 7 and a packet
                                        // number of 1234 re-key both tables to 1234, give the
                                        // contact the new number and move its history. Any failure
                                        // in this block, such as a missing contact, drops the
                                        // packet silently through the catch below.
                                        if (tempId != null) {
                                            int oldId = tempId.intValue();
                                            Contact u = BluetoothManager.getListener().getContactById(oldId);
                                            u.uin = newgg;
                                            if (oldId != newgg) {
                                                // move the entry from the temporary id to the peer's real number
                                                NamedRecord nr = (NamedRecord) BluetoothManager.getEntriesById().get(new Integer(oldId));
                                                BluetoothManager.getEntriesById().put(new Integer(newgg), nr);
                                                BluetoothManager.getEntriesById().remove(new Integer(oldId));
                                                BluetoothManager.getIdsByName().remove(BluetoothServer.getPeerName(server));
                                                BluetoothManager.getIdsByName().put(BluetoothServer.getPeerName(server), new Integer(newgg));
                                                Contact peerContact = BluetoothManager.getListener().contacts.getContact(newgg);
                                                peerContact.type = 3;

                                                if (BluetoothManager.getListener().state == 2) {
                                                    BluetoothManager.getListener().sendContact(peerContact);
                                                }
                                                BluetoothManager.getListener().moveHistory(oldId, newgg);
                                            }
                                            BluetoothManager.getListener().onMessage(mr);
                                        } else {
                                            BluetoothManager.getListener().onMessage(mr);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // A known contact without a known record gets a search with the
                                // pending flag, so servicesDiscovered stores the record and pairs
                                // ids instead of keeping a result. The message is delivered now
                                // either way.
                                if (!BluetoothManager.getKnownRecords().containsKey(BluetoothServer.getPeerName(server))) {
                                    BluetoothServer.setSearchPending(server, true);
                                    try {
                                        RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection.getConnection());
                                        BluetoothManager.getAgent().searchServices(BluetoothServer.getAttributeIds(server), BluetoothServer.getServiceUuids(server), remoteDevice, BluetoothServer.getSelf(server));

                                    } catch (Exception e) {
                                    }
                                }
                                MessageRecord mr = PacketCodec.decodeMessage(BluetoothServer.getLastResponse(server), true);
                                BluetoothManager.getListener().onMessage(mr);
                            }
                        }

                    }

                } else {
                    // Runs once, since disconnected ends the loop. If the peer name has no id in
                    // idsByName, the unboxing throws and the catch skips the remaining cleanup,
                    // including removal from connections.
                    try {
                        disconnected = true;
                        System.out.println("Server: uzytkownik sie rozlaczyl!");
                        int ggId = ((Integer) BluetoothManager.getIdsByName().get(BluetoothServer.getPeerName(server))).intValue();

                        System.out.println(new StringBuffer("GG_ID: ").append(ggId).toString());

                        if (ggId > 0) {
                            BluetoothManager.getListener().clearBluetoothFlag(ggId);
                        }
                        BluetoothServer.getConnections().remove(BluetoothServer.getPeerName(server));
                        BluetoothManager.getListener().notifyListener(25, null);
                        BluetoothManager.getListener().notifyInfo(BluetoothServer.getPeerName(server));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * The byte argument is ignored; the package constructor below delegates here.
     */
    private ConnectionHandler(BluetoothServer server, byte unused) {
        this.server = server;
    }

    ConnectionHandler(BluetoothServer server) {
        this(server, (byte) 0);
    }
}
