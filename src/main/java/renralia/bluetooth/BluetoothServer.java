/*
 * Publishes this device's L2CAP service and accepts incoming links, and also serves as the
 * per-link listener for service searches started by ConnectionHandler. The shared instance
 * registers the service on a background thread in start and then loops on accept. Each accepted
 * link must first deliver the peer's instance name, which keys the static connections table and
 * the sender cache; a ConnectionHandler thread is then started for it. Each handler owns a
 * separate BluetoothServer that holds that link's peer name, last packet, contact id and search
 * flag, reached through the static accessors below. A finished search either ties the record to an
 * existing contact and moves an earlier contact's history to it, or keeps the record with the last
 * packet for the messenger.
 */
package renralia.bluetooth;

import renralia.storage.ChatHistory;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothServer
  implements Runnable, DiscoveryListener
{
  /**
   * Matches the UUID in url, so searches made with it find peers running this server.
   */
  private UUID[] serviceUuids = { new UUID("7B801165D7A711DB9705005056C00008", false) };

  /**
   * Attribute ids requested in every service search this class starts; 256 and 257 are the ones
   * run fills in.
   */
  private int[] attributeIds = { 256, 257, 258 };

  private static LocalDevice localDevice =null;
  private static L2CAPConnectionNotifier notifier =null;
  private static L2CAPConnection currentConnection =null;

  private ServiceRecord serviceRecord;

  private BluetoothConnection connection;

  /**
   * Peer name to BluetoothConnection, shared by all instances and replaced with an empty table on
   * each start.
   */
  private static Hashtable connections = null;
  private static boolean running = false;

  private String url;
  private static String serviceName = "Mobilny komunikator Gadu-Gadu";
  public static String instanceName = "Testowy";

  /**
   * Chooses the branch in servicesDiscovered and whether serviceSearchCompleted reports
   * pendingResult.
   */
  private boolean searchPending = false;

  private byte[] lastResponse;
  private int ggId;
  private BluetoothServer self = this;
  private String peerName;
  /**
   * Holds the found record and the packet that triggered the search, to be handed to notifyEvent
   * on completion.
   */
  private Object[] pendingResult;
  private Random random = new Random();

  public final void start(String ownName)
  {
    // Failing to become discoverable is ignored. If getLocalDevice itself failed, localDevice
    // stays null and run ends on the NullPointerException from getRecord.
    try
    {
      localDevice = LocalDevice.getLocalDevice();
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
    }
    catch (Exception e)
    {
    }
    // Adds a random suffix from 0 to 999, e.g. "abc" and 42 give "abc_42"; a null ownName becomes
    // "null_42". Peers key their tables on this string.
    instanceName = new StringBuffer(String.valueOf(ownName)).append("_").append(this.random.nextInt(1000)).toString();

    // TransmitMTU is given: BlueCove's emulated stack reports -1 for an accepted link otherwise
    this.url = "btl2cap://localhost:7B801165D7A711DB9705005056C00008;authorize=false;authenticate=false;encrypt=false;TransmitMTU=672";

    running = false;
    connections = new Hashtable();
    // Registration and accepting run off the caller's thread.
    Thread thread = new Thread(this);
    thread.start();
  }

  public final void run()
  {
    try
    {
      // notifier is static, so a later start reuses the open notifier instead of opening the same
      // URL again.
      if (notifier == null) {
        notifier = (L2CAPConnectionNotifier)Connector.open(this.url);
      }
      // The record belonging to the notifier is the one that updateRecord republishes with the
      // attributes set below.
      this.serviceRecord = localDevice.getRecord(notifier);

      instanceName.indexOf(BluetoothManager.separator);
      DataElement RenraLia = new DataElement(DataElement.STRING, "Mobilne Gadu-Gadu");
      this.serviceRecord.setAttributeValue(256, RenraLia);

      DataElement GG_Nazwa_usl = new DataElement(DataElement.STRING, serviceName);
      this.serviceRecord.setAttributeValue(257, GG_Nazwa_usl);

      // append the instance name to the protocol descriptor list (attribute 4)
      DataElement protocols = this.serviceRecord.getAttributeValue(4);
      DataElement inner = new DataElement(DataElement.DATSEQ);
      inner.addElement(new DataElement(DataElement.STRING, instanceName));
      protocols.addElement(inner);

      this.serviceRecord.setAttributeValue(4, protocols);

      localDevice.updateRecord(this.serviceRecord);
      // acceptLoop does not return; any failure while setting up the record ends the thread
      // silently through the catches below.
      acceptLoop();
    }
    catch (IOException e) { return;
    }
    catch (NullPointerException e) { return;
    }
    catch (ClassCastException e) { return;
    }
    catch (Exception e) { return; }
  }

  /**
   * Loops forever; IO and null-pointer failures on one link are swallowed and the next accept
   * follows. The first packet on each link must be the peer's instance name, as ServiceClient
   * sends right after connecting.
   */
  private void acceptLoop() {
    while (true)
    {
      try
      {
        if (notifier != null) {
          currentConnection = notifier.acceptAndOpen();
        }
        if ((currentConnection == null) || (notifier == null)) continue;
        this.connection = new BluetoothConnection();
        this.connection.setConnection(currentConnection);
        byte[] nameBytes = this.connection.receive();
        if (nameBytes == null) {
          // no name came: the link is closed, not left open
          this.connection.close();
          continue;
        }

        String name = new String(nameBytes).trim();

        // A later link from the same name replaces the earlier entry.
        connections.put(name, this.connection);

        // Whether getSender reuses a client or builds one, setConnection makes it send over this
        // accepted link.
        BluetoothManager.getSender(null, name, false).setConnection(currentConnection);

        startListener(name);
      }
      catch (InterruptedIOException e)
      {
      }
      catch (IOException e)
      {
      } catch (NullPointerException e)
      {
      }
    }
  }

  /**
   * Must follow a put into connections under the same name, because the handler looks its link up
   * there and ends at once if it is absent.
   */
  public final void startListener(String name) {
    // each link keeps its own peer name, last packet, id and pending search in a BluetoothServer
    // of its own, which is also the listener of the searches its handler starts
    BluetoothServer peer = new BluetoothServer();
    Thread thread = new Thread(new ConnectionHandler(peer));
    if (name.equals(null)) {
      throw new NullPointerException("startujesz InnerListenera w BluetoothServer z nullem!");
    }
    // Set before the thread starts, so the handler sees the name on its first lookup.
    peer.peerName=name;
    thread.start();
  }

  /**
   * Used by ServiceClient to register outgoing links so that startListener can find them.
   */
  public static void registerConnection(String name, BluetoothConnection connection)
  {
    connections.put(name, connection);
  }

  /**
   * Uses only servRecord[0]. With a search pending, the peer already has a contact under ggId, so
   * the record is stored under both name and id. If discovery earlier gave that name another id,
   * its history messages are re-attributed to ggId and queued, and the messenger is told to pair
   * the two ids. Otherwise the record and the last packet are kept for serviceSearchCompleted.
   */
  public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
  {
    if (this.searchPending) {
      Contact contact = BluetoothManager.getListener().getContactById(this.ggId);
      contact.setFlag(128);

      BluetoothManager.getKnownRecords().put(this.peerName, servRecord[0]);

      BluetoothManager.getEntriesById().put(new Integer(this.ggId), new NamedRecord(this.peerName, servRecord[0]));

      Integer tempId=(Integer)BluetoothManager.getIdsByName().get(this.peerName);
      if (tempId != null) {
        int oldId = tempId.intValue();
        ChatHistory history = BluetoothManager.getListener().getHistory(oldId);

        if (history.messages != null)
        {
          for (Enumeration el = history.messages.elements(); el.hasMoreElements(); )
          {
            MessageRecord msg = (MessageRecord)el.nextElement();
            msg.sender = this.ggId;
            BluetoothManager.getListener().getChatManager().addOutgoing(this.ggId, msg);
          }
        }
        BluetoothManager.getListener().notifyPair(oldId, this.ggId);
      }
      return;
    }

    this.pendingResult = new Object[2];
    this.pendingResult[0] = servRecord[0];
    this.pendingResult[1] = this.lastResponse;
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
  }

  public final void inquiryCompleted(int discType)
  {
  }

  /**
   * A completed search without the pending flag reports pendingResult, which holds what the last
   * non-pending servicesDiscovered call stored, or null if none came.
   */
  public final void serviceSearchCompleted(int transID, int respCode)
  {
    switch (respCode)
    {
    case SERVICE_SEARCH_COMPLETED:
      if (!this.searchPending) {
        BluetoothManager.getListener().notifyEvent(this.pendingResult);
      }
      break;
    default:
      break;
    }
    // the search is over, with records or without, so a pending one ends here
    this.searchPending = false;
  }

  static Hashtable getConnections()
  {
    return connections;
  }

  /**
   * These static accessors take the per-link instance, so ConnectionHandler can read and write
   * that link's fields.
   */
  static String getPeerName(BluetoothServer bluetoothServer)
  {
    return bluetoothServer.peerName;
  }

  static void setLastResponse(BluetoothServer bluetoothServer, byte[] response)
  {
    bluetoothServer.lastResponse = response;
  }

  static byte[] getLastResponse(BluetoothServer bluetoothServer)
  {
    return bluetoothServer.lastResponse;
  }

  static void setGgId(BluetoothServer bluetoothServer, int ggId)
  {
    bluetoothServer.ggId = ggId;
  }

  static int getGgId(BluetoothServer bluetoothServer)
  {
    return bluetoothServer.ggId;
  }

  static void setSearchPending(BluetoothServer bluetoothServer, boolean pending)
  {
    bluetoothServer.searchPending = true;
  }

  static int[] getAttributeIds(BluetoothServer bluetoothServer)
  {
    return bluetoothServer.attributeIds;
  }

  static UUID[] getServiceUuids(BluetoothServer bluetoothServer)
  {
    return bluetoothServer.serviceUuids;
  }

  /**
   * Returns the instance itself, used as the DiscoveryListener for searches so that results reach
   * that link's fields.
   */
  static BluetoothServer getSelf(BluetoothServer bluetoothServer)
  {
    return bluetoothServer.self;
  }
}
