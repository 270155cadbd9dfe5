/*
 * Runs repeated Bluetooth discovery rounds on a thread its constructor starts, keeping the shared
 * tables in BluetoothManager in step with the peers found. Each round runs an inquiry, then a
 * service search on each found device one at a time, waiting on this object's monitor for each
 * completion callback. After processing the records, it waits until notifyUpdate or stopDiscovery
 * wakes it. New peer names get a contact from the messenger and entries in idsByName and
 * entriesById, names no longer seen are dropped from discoveredRecords, and a round with no
 * records clears them and purges contacts.
 */
package renralia.bluetooth;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class DeviceDiscoverer
  implements Runnable, DiscoveryListener
{
  /**
   * Same UUID as the one BluetoothServer publishes, so only peers running that service return
   * records.
   */
  private UUID[] serviceUuids = { new UUID("7B801165D7A711DB9705005056C00008", false) };

  private int[] attributeIds = { 256, 257, 258 };

  private boolean inquiryDone = false;

  private Vector devices = new Vector();
  private Vector records = new Vector();

  /**
   * Instance name to record for the current round, cleared at the start of each round.
   */
  private static Hashtable recordsByName = new Hashtable();

  static
  {
    new Vector();
  }

  private int searchResult;
  private DiscoveryAgent agent;
  private boolean running = true;
  /**
   * True once a round has finished; notifyUpdate wakes the loop only then, so a wake during the
   * per-device waits is not mistaken for a search completion and does not skip a device.
   */
  private boolean synced = false;

  public DeviceDiscoverer()
  {
    // init must have set the agent, or construction fails before any thread starts.
    this.agent = BluetoothManager.getAgent();
    if (this.agent == null) {
      throw new NullPointerException("discoveryAgent nie zostal ustawiony!");
    }
    Thread thread = new Thread(this);
    thread.start();
  }

  public final void run()
  {
    discoveryLoop();
  }

  /**
   * The whole loop holds the monitor except while in wait, so the synchronized callbacks can only
   * notify while the loop is waiting for them.
   */
  private synchronized void discoveryLoop() {
    while (this.running)
    {
      this.synced = false;
      try {
        this.inquiryDone = false;
        this.devices.removeAllElements();
        this.records.removeAllElements();
        recordsByName.clear();
        // a refused inquiry (radio busy or off) ends this round in the catch below, and the next
        // wake tries again
        this.agent.startInquiry(DiscoveryAgent.GIAC, this);
        // An interrupt ends the wait early, and the round goes on with the devices found so far.
        while (!this.inquiryDone) {
          try {
            wait();
            continue;
          }
          catch (InterruptedException e)
          {
          }
          break;
        }
        // Each started search is followed by one wait for serviceSearchCompleted. For example,
        // with three devices where the second refuses a search, two waits occur.
        int i = 0;
        while (i < this.devices.size()) {
          try {
            RemoteDevice device = (RemoteDevice)this.devices.elementAt(i);
            device.getBluetoothAddress();
            this.agent.searchServices(this.attributeIds, this.serviceUuids, device, this);
          }
          catch (Exception e)
          {
            // no search started, so no completion comes to wait for
            i++;
            continue;
          }
          try
          {
            wait();

            i++;
            continue;
          }
          catch (InterruptedException e)
          {
          }
          break;
        }
        String peerName = "";
        if (this.records.size() > 0) {
          for (int j = 0; j < this.records.size(); j++) {
            ServiceRecord serviceRecord=(ServiceRecord)this.records.elementAt(j);
            // the peer's instance name sits in the second entry of attribute 4
            DataElement dataelement = serviceRecord.getAttributeValue(4);
            Vector vector0 = new Vector();
            Enumeration enumeration = (Enumeration)dataelement.getValue();
            while (enumeration.hasMoreElements()) {
              vector0.addElement((DataElement)enumeration.nextElement());
            }
            // If the layout differs, elementAt throws and the round ends through the outer catch
            // with synced set.
            dataelement = (DataElement)vector0.elementAt(1);
            Vector vector1 = new Vector();
            enumeration = (Enumeration)dataelement.getValue();
            while (enumeration.hasMoreElements()) {
              vector1.addElement(enumeration.nextElement());
            }
            dataelement = (DataElement)vector1.elementAt(0);
            if (dataelement != null) {
              if (dataelement.getDataType() == DataElement.STRING) {
                peerName = ((String)dataelement.getValue()).trim();
              }
            }

            // The first record seen for a name is kept for the round.
            if (!recordsByName.containsKey(peerName)) {
              recordsByName.put(peerName, serviceRecord);
            }

            // Runs for each record, so names added earlier in this round are checked again; the
            // containsKey guard adds each name to discoveredRecords once.
            enumeration = recordsByName.keys();
            while (enumeration.hasMoreElements()) {
              String name = (String)enumeration.nextElement();

              if (!BluetoothManager.getDiscoveredRecords().containsKey(name)) {
                BluetoothManager.getDiscoveredRecords().put(name, recordsByName.get(name));

                NamedRecord nr = new NamedRecord(name, (ServiceRecord)recordsByName.get(name));
                // Peers whose record is already known get no new contact from discovery.
                if (!BluetoothManager.getKnownRecords().containsKey(name)) {
                  int contactId = BluetoothManager.getListener().addBluetoothDevice(nr, null, -2);

                  BluetoothManager.getIdsByName().put(name, new Integer(contactId));
                  BluetoothManager.getEntriesById().put(new Integer(contactId), nr);
                }

              }
              else
              {
                // A name already present starts a sweep that removes from discoveredRecords the
                // names absent from recordsByName, and removes the contact of those whose id is
                // below -1.
                Enumeration e2 = BluetoothManager.getDiscoveredRecords().keys();

                while (e2.hasMoreElements()) {
                  String name2 = (String)e2.nextElement();

                  if (!recordsByName.containsKey(name2)) {
                    BluetoothManager.getDiscoveredRecords().remove(name2);

                    if (!BluetoothManager.getKnownRecords().contains(name2)) {
                      int id = ((Integer)BluetoothManager.getIdsByName().get(name2)).intValue();
                      if (id < -1) {
                        BluetoothManager.getListener().removeBluetoothContact(id);
                      }

                    }

                  }

                }

              }

            }

          }

          this.synced = true;
        }
        else {
          // No records this round: the messenger purges contacts and all discovered records are
          // dropped.
          BluetoothManager.getListener().purgeContacts();
          BluetoothManager.getDiscoveredRecords().clear();

          this.synced = true;
        }
      }
      catch (Exception e)
      {
        // A failed round still counts as finished, so notifyUpdate can wake the next one.
        this.synced = true;
      }
      try {
        // Waits between rounds; after stopDiscovery's notify, running is false and the loop exits.
        wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Keeps each device once, and only when its major class is 512.
   */
  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    if (this.devices.indexOf(device) == -1)
      if (deviceClass.getMajorDeviceClass() == 512)
        this.devices.addElement(device);
  }

  public final void inquiryCompleted(int discType)
  {
    synchronized (this) {
      this.inquiryDone = true;
      notify();
    }
  }

  /**
   * Wakes the per-device wait in the search loop.
   */
  public final void serviceSearchCompleted(int transID, int respCode) {
    synchronized (this) {
      this.searchResult = respCode;
      notify();
    }
  }

  /**
   * Keeps only the first record of each batch, once.
   */
  public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    if (!this.records.contains(servRecord[0]))
      this.records.addElement(servRecord[0]);
  }

  /**
   * Cancels a running inquiry and clears running, so a loop waiting between rounds exits when
   * notified.
   */
  public final void stopDiscovery()
  {
    synchronized (this) {
      this.agent.cancelInquiry(this);
      this.running = false;
      notify();
    }
  }

  public final void notifyUpdate() {
    synchronized (this) {
      if (!this.synced) {
        return;
      }
      notify();
    }
  }
}
