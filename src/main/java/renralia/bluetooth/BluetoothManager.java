/*
 * Holds the Bluetooth state as static fields and hands out one shared server and one shared
 * discoverer, each created on first request. init must run first: it stores the messenger that the
 * other classes report to, and the discovery agent that a DeviceDiscoverer needs in its
 * constructor. The shared tables link a peer's instance name to its service record and to a
 * contact id. The discoverer, the server and the connection handlers fill and read these tables
 * from their own threads. scheduleSearch starts a timer whose task creates the discoverer on its
 * first tick and wakes it on later ones.
 */
package renralia.bluetooth;

import renralia.storage.Messenger;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothManager
{
  private static BluetoothServer server = null;
  private static DeviceDiscoverer discoverer = null;

  private static DiscoveryAgent agent = null;

  public static String separator = "_";
  /**
   * Instance name to ServiceRecord for peers found by discovery; DeviceDiscoverer adds names as
   * they appear and removes those no longer found.
   */
  private static Hashtable discoveredRecords = new Hashtable();
  /**
   * Instance name to ServiceRecord for peers whose record came from a message exchange or a
   * targeted service search rather than only from discovery.
   */
  private static Hashtable knownRecords = new Hashtable();

  static
  {
    new Vector();
  }

  /**
   * One ServiceClient per peer name; getSender replaces an entry once its client has lost its
   * connection.
   */
  private static Hashtable senders = new Hashtable();
  private static Messenger listener;
  /**
   * Contact id to NamedRecord; ConnectionHandler re-keys an entry when a peer's packet reveals a
   * different id.
   */
  private static Hashtable entriesById = new Hashtable();

  private static Hashtable idsByName = new Hashtable();

  private static Vector blockedAddresses = new Vector();

  private static Vector seenAddresses = new Vector();
  private static Timer timer;
  private Random random = new Random(System.currentTimeMillis());
  private static boolean initialized = false;

  private static boolean active = false;
  private static int ownUin = -2;

  /**
   * Returns 1 when the local device yields a discovery agent. On any Throwable it probes for the
   * LocalDevice class to tell the two failure codes apart.
   */
  public static int init(Messenger messenger)
  {
    listener = messenger;
    try
    {
      agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      return 1;
    }
    catch (Throwable e)
    {
      // 0: Bluetooth API present but unusable, -1: API missing (a linkage error, not an Exception)
      try {
        Class.forName("javax.bluetooth.LocalDevice");
      }
      catch (Exception ignored)
      {
        return -1;
      }return 0;
    }
  }

  public final void scheduleSearch(boolean firstRun)
  {
    SearchWakeTask wakeTask = new SearchWakeTask(firstRun);
    timer = new Timer();
    // The first tick comes after 3 s, then a fixed period drawn once per call from 60000 to 119999
    // ms; for example, nextInt giving 15000 means a wake every 75 s.
    timer.schedule(wakeTask, 3000L, 60000+this.random.nextInt(60000));
  }

  /**
   * Ends the discoverer's loop and the wake timer and clears both, so a later getDiscoverer builds
   * a new discoverer with a fresh thread. scheduleSearch must have run first, since timer is
   * dereferenced.
   */
  public static void stop()
  {
    getDiscoverer().stopDiscovery();

    timer.cancel();
    timer = null;
    discoverer = null;

    active = false;
  }

  public static synchronized DiscoveryAgent getAgent()
  {
    return agent;
  }

  /**
   * Lazily creates the discoverer, whose constructor throws NullPointerException if init has not
   * set an agent and otherwise starts the discovery thread itself.
   */
  public static DeviceDiscoverer getDiscoverer()
  {
    if (discoverer == null) {
      return discoverer = new DeviceDiscoverer();
    }
    return discoverer;
  }

  public static void startDiscoverer()
  {
    // The DeviceDiscoverer constructor already starts its own thread, so the discoverer is running
    // once getDiscoverer returns.
    Thread thread = new Thread(getDiscoverer());
  }

  public static void startServer(String ownName) {
    getServer().start(ownName);
  }

  /**
   * Reuses the cached client for this name while it is connected; otherwise it builds a new one,
   * which opens a link only when connect is true, and replaces the cache entry. The server passes
   * a null record with connect false and then hands over the accepted link through setConnection.
   */
  public static ServiceClient getSender(ServiceRecord record, String name, boolean connect) {
    if (!senders.containsKey(name) || !((ServiceClient)senders.get(name)).isConnected()) {
      ServiceClient client = new ServiceClient(record, name, connect);
      senders.put(name, client);
      return client;
    }
    return (ServiceClient)senders.get(name);
  }

  public static BluetoothServer getServer()
  {
    if (server == null) {
      return server = new BluetoothServer();
    }
    return server;
  }

  public static Hashtable getDiscoveredRecords() {
    return discoveredRecords;
  }

  public static Hashtable getEntriesById() {
    return entriesById;
  }

  public static Hashtable getIdsByName() {
    return idsByName;
  }

  public static Messenger getListener() {
    return listener;
  }

  public static Hashtable getKnownRecords() {
    return knownRecords;
  }

  public static void setInitialized(boolean value)
  {
    initialized = value;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void setActive(boolean value)
  {
    active = value;
  }

  public static boolean isActive() {
    return active;
  }

  public static void setOwnUin(int uin)
  {
    ownUin = uin;
  }

  public static int getOwnUin() {
    return ownUin;
  }

  public static Vector getBlockedAddresses() {
    return blockedAddresses;
  }

  public static Vector getSeenAddresses() {
    return seenAddresses;
  }
}
