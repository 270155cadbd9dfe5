/*
 * Runs a messaging session and ties the contact store, the chat manager, the server connection and
 * the Bluetooth links to one screen listener, to which it sends numeric event codes through
 * notifyListener. The constructor comes first, then attachScreen, which creates rosterGroups and
 * loads a profile or asks for one; after that reconnect starts an ActionThread that leads to
 * onLoginOk (state 2) or onLoginFailure. Network callbacks such as onMessage only queue data, and
 * processQueue later drains incomingQueue, pendingContacts and outgoingQueue in small batches
 * under lock. When sending, each contact's flags choose between the server connection, a relay
 * through systemUIN and a Bluetooth link, while uin 777 carries semicolon-separated game commands.
 * Much of the state is static, and getState and the Bluetooth code reach the instance through the
 * singleton that the constructor sets.
 */
package renralia.storage;

import app.ui.MainCanvas;
import renralia.ChatScreen;
import renralia.StartupThread;
import renralia.bluetooth.BluetoothManager;
import renralia.bluetooth.NamedRecord;
import renralia.board.GameBoard;
import renralia.net.AddressEntry;
import renralia.net.GaduConnection;
import renralia.net.PacketCodec;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Messenger {

	private static final byte[] FALLBACK_KEY_BYTES = {0x0f, 0x0b, 0x41, 0x54, 0x1a, 0x0b, 0x16, 0x08, 0x55, 0x1a, 0x1f, 0x0e, 0x56, 0x1c, 0x1a, 0x1f, 0x0e, 0x55, 0x0b, 0x17, 0x54, 0x1a, 0x0b, 0x0b, 0x08, 0x0d, 0x18, 0x54, 0x1a, 0x0b, 0x0b, 0x16, 0x55, 0x1a, 0x00};
	private static final byte[] KEY_BYTES = {0x1c, 0x1a, 0x1f, 0x0e, 0x56, 0x1c, 0x1a, 0x1f, 0x0e, 0x55, 0x0b, 0x17};

	static {
		// built during class initialization but never used
		byte[] unusedBytes = {0x13, 0x0F, 0x0F, 0x0B, 0x41, 0x54, 0x54, 0x1A, 0x0B, 0x0B, 0x16, 0x08, 0x1C, 0x55, 0x1C, 0x1A, 0x1F, 0x0E, 0x56, 0x1C, 0x1A, 0x1F, 0x0E, 0x55, 0x0B, 0x17, 0x54, 0x1A, 0x0B, 0x0B, 0x08, 0x0D, 0x18, 0x54, 0x1A, 0x0B, 0x0B, 0x16, 0x14, 0x19, 0x55, 0x1A, 0x08, 0x0B, 0x00};
	}

	public static int bufferSize = 262144;
	/**
	 * Contact that sendMessage writes to; if the store no longer holds it, sendMessage adds it
	 * again before sending.
	 */
	public static Contact lastRecipient = null;
	/**
	 * Relay account: status lines for systemUIN contacts are sent to and parsed from this uin, and
	 * sendStatusDescription does nothing while it is not positive.
	 */
	public static int systemUIN = 202;
	public String proxyAddress;
	public boolean soundsEnabled = true;
	public boolean vibrationEnabled = false;
	public static boolean firstRun = true;
	/**
	 * Milliseconds that getCurrentTime and getCurrentTimeShort add to Date.getTime() before
	 * formatting.
	 */
	public static int timeOffset = 0;
	public static long lastTimestamp = -1;
	public boolean showAlerts = true;
	public boolean autoLogin = true;
	public boolean showTyping = true;
	public int profileUin = -1;
	public String currentLogin = null;
	public String savedVersion;
	public String serverAddress;
	public byte[] passwordBytes;
	public static boolean avatarsEnabled;
	/**
	 * When true, status changes made through setStatus are also sent as a text to systemUIN, and
	 * sendChatMessage also applies the text as the status description.
	 */
	public boolean chatActive;
	/**
	 * Last body sent to or fetched from the status relay; sendStatusDescription compares against
	 * it so the same text is not sent twice in a row.
	 */
	public String lastBody = null;
	private static Messenger singleton;
	/**
	 * Set by completeRegistration and cleared at the end of onLoginOk, so it covers only the first
	 * login after a registration.
	 */
	private boolean ignoreNext = false;
	public static boolean isOffline = false;
	public static int sessionSign;
	/**
	 * Login progress counter: reportStatus adds 2, onLoginOk first adds 1 and then sets it to 20,
	 * and reconnect and logout reset it to 0.
	 */
	public static int pendingTasks = 0;
	/**
	 * Screen that receives every notifyListener code; it stays null until attachScreen, and
	 * notifications sent before that are lost.
	 */
	private ChatScreen listener = null;
	/**
	 * Connection phase: 0 when offline, 1 after reconnect has started a worker, and 2 after
	 * onLoginOk; most sending methods act only at 2.
	 */
	public int state;
	/**
	 * Monitor for processQueue; closing is checked outside it so that a nested call returns at
	 * once instead of blocking.
	 */
	public Object lock;
	public boolean closing = false;
	/**
	 * Status last applied while connected; applyStatus sets it only in state 2, and logout sets it
	 * to 21 when a description exists and to 1 otherwise.
	 */
	private static int currentStatus;
	public static boolean running = true;
	private static String statusText = "";
	/**
	 * Set after importTrackedUsers runs with avatars on; sendAuthIfNeeded then skips the connected
	 * case so the import is not started again.
	 */
	private boolean wasStarted;
	public String currentGroup = "";
	/**
	 * Status the user asked for, kept even when offline so that applyStatus and logoutQuick can
	 * decide whether to reconnect.
	 */
	private int requestedStatus;
	/**Kontrolka kontaktow**/
	public ContactStore contacts = null;
	private ChatManager notifier;
	/**
	 * Messages waiting for processQueue; onMessage and flushIncoming append to it, and
	 * processQueue takes at most five per call.
	 */
	private Vector incomingQueue;
	/**
	 * Contacts from queueOutgoing and queueContact whose fields processQueue copies into the
	 * store; it is cleared on every disconnect path.
	 */
	private Vector outgoingQueue;
	/**
	 * List handed in by setImportedContacts; processQueue merges it on its next run and then sets
	 * it back to null.
	 */
	private Vector importedContacts;
	public GaduConnection connection = null;
	/**
	 * Group names shown in the roster; addToRoster never adds allGroup, so allGroup is handled
	 * apart everywhere.
	 */
	public static Vector rosterGroups;
	/**
	 * Names of the groups built from embedded and widget data; it is only filled, and a name is
	 * added once.
	 */
	private static Vector systemGroups = new Vector(1);
	/**
	 * Last search result list, which getSearchResult scans by uin.
	 */
	private Vector searchResults;
	/**
	 * Set by attachScreen; processQueue does nothing until then.
	 */
	private boolean ready = false;
	/**
	 * Totals from earlier connections; applyStatus adds the connection counters here before
	 * disconnecting, and the getBytes methods add the live counters on top.
	 */
	private int bytesSent;
	private int bytesReceived;
	/**
	 * Last non-empty link returned by the connection; both link getters fall back to it when the
	 * connection has none.
	 */
	private String lastLinkUrl;
	public byte[] avatarBytes = null;
	public byte[] selfAvatarBytes = null;
	public String selfNick;
	/**
	 * Counts reconnect calls since the last successful login; onLoginOk resets it, and the sixth
	 * call gives up.
	 */
	private int retryCount = 0;
	/**
	 * Game offered through setPlayingInfo; joinChat reuses playingTrack when called with a null
	 * name and append set.
	 */
	private int playingUin = -1;
	private String playingTrack = null;
	private Player notifyPlayer;
	private Player availPlayer;
	private InputStream notifyStream;
	private InputStream availStream;
	/**
	 * Thread running the current background job; register and requestToken refuse to start a new
	 * one while it is set and ActionThread.running is true.
	 */
	private ActionThread worker;
	/**
	 * Days before each month in a non-leap year, indexed by month minus one; createContact adds
	 * the leap day itself.
	 */
	private static int[] monthOffsets = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
	/**
	 * systemUIN relay lines received while the connection reports no connection; it keeps at most
	 * 101 entries, dropping the oldest, until flushIncoming moves them on.
	 */
	private Vector pendingMessages = null;
	/**
	 * Next temporary id; newTempUIN hands out -2, -3, -4 and so on.
	 */
	private static int nextTempUin = -2;
	/**
	 * Contacts whose uin changed; processQueue passes them to changeUin, sharing one budget of
	 * five with outgoingQueue.
	 */
	private Vector pendingContacts = null;
	private BluetoothManager bluetoothSupport;
	public boolean bluetoothEnabled;
	public boolean doFirstShowInitializedBefore = true;
	/**
	 * uin whose archive entries getArchiveEntries lists; setArchiveUin ignores ids of zero or
	 * below, so it starts at -1.
	 */
	private int pendingId = -1;
	/**
	 * Text built by prepareExport; exportToServer sends it once and then clears it.
	 */
	private String exportText;

	/**
	 * KEY_BYTES has twelve entries, so this returns KEY_BYTES; the other array is chosen only when
	 * that length differs.
	 */
	private static byte[] keyBytes() {
		return (KEY_BYTES.length == 12) ? KEY_BYTES : FALLBACK_KEY_BYTES;
	}

	/**
	 * Each byte of keyBytes is XORed with 0x7b, and the bytes are turned into a String with the
	 * platform default encoding.
	 */
	public static String decodeKey() {
		byte[] temp = new byte[KEY_BYTES.length];
		int i = 0;

		for (i = 0; i < keyBytes().length; i++) {
			temp[i] = (byte) (keyBytes()[i] ^ 0x7b);
		}

		return new String(temp);
	}

	/**
	 * Post-decrement gives -2 first and then -3, -4 and so on, so these ids never equal -1, the
	 * value that marks a profile with no number; purgeContacts finds them by uin below -1.
	 */
	private static int newTempUIN() {
		return nextTempUin--;
	}

	public Messenger() {
		// Each construction replaces the shared instance that getInstance, getState and the
		// Bluetooth callbacks use.
		singleton = this;
		wasStarted = false;
		state = 0;
		// The session starts at status 1 and asks for 2, which reportStatus also uses when the
		// saved status is an offline code.
		currentStatus = 1;
		requestedStatus = 2;
		ByteUtil.init();
		contacts = new ContactStore(this);
		notifier = new ChatManager(this);
		incomingQueue = new Vector();
		outgoingQueue = new Vector();
		connection = new GaduConnection(this);
		lock = new Object();
		importedContacts = null;
		// timeOffset is the zone's offset on today's date, so summer time counts only in summer.
		// For example, a raw offset of 3600000 becomes 7200000 in summer.
		TimeZone timezone = TimeZone.getDefault();
		Calendar today = Calendar.getInstance(timezone);
		timeOffset = timezone.getOffset(1, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_WEEK),
				today.get(Calendar.HOUR_OF_DAY) * 3600000);
	}

	public static final Messenger getInstance() {
		return singleton;
	}

	/**
	 * True only when MainCanvas reports exactly this memory level.
	 */
	public static boolean isTrialMode() {
		if (MainCanvas.getMemoryLevel() == 563200) return true;
		return false;
	}

	/**
	 * Gives the contact store the chat manager; it is separate from the constructor, and callers
	 * must run it themselves.
	 */
	public final void attachNotifier() {
		contacts.initialize(notifier);
	}

	/**
	 * Wires the screen, sets up Bluetooth and loads a profile. With no saved profiles it sends
	 * code 22 and with several it sends 18; with exactly one it loads it, and if the screen's
	 * verifySession accepts it, it switches to it and connects. It always returns 0, whatever the
	 * Bluetooth result.
	 */
	public final int attachScreen(ChatScreen window) {
		int resultStatus = 0;
		listener = window;
		String platform = System.getProperty("microedition.platform").toLowerCase();
		// On these platform names Bluetooth is never tried; elsewhere it is tried only while
		// confirmOnExit is set, and that flag is reused to mean that Bluetooth works.
		if (platform.indexOf("ks360") != -1 || platform.indexOf("huawei u120") != -1 || platform.indexOf("j2me") != -1) {
			MainCanvas.setConfirmOnExit(false);
		} else if (MainCanvas.isConfirmOnExit()) {
			try {
				Class.forName("javax.bluetooth.LocalDevice");
				bluetoothSupport = new BluetoothManager();

				// -1 means no usable stack and 0 means the radio is off, and both leave
				// bluetoothEnabled false; 1 turns it on. Other values leave the fields as they
				// were.
				resultStatus = BluetoothManager.init(this);
				switch (resultStatus) {
					default:
						break;
					case -1:
						bluetoothEnabled = false;
						MainCanvas.setConfirmOnExit(false);
						notifyListener(33, StartupThread.bluetoothUnavailable);
						break;
					case 0:    //bluetooth wylaczony
						bluetoothEnabled = false;
						notifyListener(33, StartupThread.noBluetoothSwitchedOn);
						break;
					case 1:    //ok!
						bluetoothEnabled = true;
						MainCanvas.setConfirmOnExit(true);
						break;
				}
			} catch (Exception e) {
				// Nie znaleziono biblioteki BT
				bluetoothEnabled = false;
				MainCanvas.setConfirmOnExit(false);
				notifyListener(33, StartupThread.bluetoothUnavailable);
			}
		} else {
			MainCanvas.setConfirmOnExit(false);
			notifyListener(33, StartupThread.bluetoothUnavailable);
		}
		statusText = StartupThread.loadingConfig;
		notifier.setContactList(contacts);
		notifyListener(28, null);
		lastLinkUrl = "";
		ready = true;
		currentGroup = StartupThread.allGroup;
		// rosterGroups stays null until here, so roster methods must not run before attachScreen.
		rosterGroups = new Vector();
		initNotifySound();
		initAvailableSound();
		// A null list from the store counts as no profiles.
		Vector profileNames = ContactStore.listProfiles();
		if (profileNames == null) {
			profileNames = new Vector();
		}
		if (profileNames.size() == 0) {
			notifyListener(22, null);
		} else {
			if (profileNames.size() > 1) {
				notifyListener(18, null);
			} else {
				ChatTab profile = contacts.loadProfile((String) profileNames.elementAt(0));
				// The screen's verifySession decides whether the single profile may log in
				// automatically; on refusal the profile is left unloaded.
				if (window.verifySession(profile)) {
					switchAccount(profile);
					reconnect();
				}
			}
		}
		notifyListener(25, null);
		statusText = "";
		return 0;
	}

	/**
	 * Starts the Bluetooth server once, named by the first non-blank of nickname, firstName and
	 * name, trimmed. With no profile the device's friendly name is used. If the profile has none
	 * of the three, the user is told to fill the public directory data (codes 33 and 47). Failures
	 * are swallowed.
	 */
	public final void startBluetoothServer() {
		if (!BluetoothManager.isInitialized()) {
			try {
				ChatTab profile = contacts.getProfile();
				if (profile != null) {
					if (profile.nickname != null && !profile.nickname.trim().equals("")) {
						BluetoothManager.startServer(profile.nickname.trim());
					} else if (profile.firstName != null && !profile.firstName.trim().equals("")) {
						BluetoothManager.startServer(profile.firstName.trim());
					} else if (profile.name != null && !profile.name.trim().equals("")) {
						BluetoothManager.startServer(profile.name.trim());
					} else {
						notifyListener(33, StartupThread.noPubDirData);
						notifyListener(47, null);
					}
				} else {
					try {
						BluetoothManager.startServer(
								LocalDevice.getLocalDevice().getFriendlyName());
					} catch (Exception e) {
					}
				}
				// Marked initialized even when no name was found, so the prompt is not shown again
				// on later calls.
				BluetoothManager.setInitialized(true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Schedules a device search only on the first call while BluetoothManager is inactive; it
	 * needs bluetoothSupport, which only a working attachScreen setup creates.
	 */
	public final void enableBluetooth() {
		if (!BluetoothManager.isActive()) {
			bluetoothSupport.scheduleSearch(true);
			BluetoothManager.setActive(true);
		}
	}

	/**
	 * ByteUtil.release runs before System.gc so that its buffers can be collected in the same
	 * pass.
	 */
	public static final void collectGarbage() {
		ByteUtil.release();
		System.gc();
	}

	public static void setStatusText(String text) {
		statusText = text;
	}

	public static String getStatusText() {
		return statusText;
	}

	public static void clearStatusText() {
		statusText = "";
	}

	/**
	 * pendingTasks runs from 0 to 20; for example, 3 gives 15.
	 */
	public static final int getProgressPercent() {
		return pendingTasks * 100 / 20;
	}

	public static final int getCurrentState() {
		return currentStatus;
	}

	/**
	 * Returns null when no profile is loaded, which setStatus and logout treat as no description.
	 */
	public final String getCurrentDescription() {
		ChatTab profile = contacts.getProfile();
		if (profile != null) {
			return profile.description;
		}
		return null;
	}

	/**
	 * True exactly for the codes that mapStateWithText produces, that is, statuses that carry a
	 * description; for example mapStateWithText(2, "x") gives 4, and 4 is true here.
	 */
	public static final boolean isVisibleState(int state) {
		switch (state) {
			case 4:
			case 5:
			case 21:
			case 22:
			case 24:
			case 32:
			case 34:
				return true;
			default:
				return false;
		}
	}

	/**
	 * False only for 1 and 21, the two codes that applyStatus treats as going offline and that
	 * logout sets; every other code counts here as connected.
	 */
	private static boolean isNotOnline(int state) {
		return state != 1 && state != 21;
	}

	/**
	 * Turns a status into its variant with description when text is non-empty; for example 3 with
	 * "busy" gives 5, while 3 with "" or null stays 3. Codes without a variant are returned
	 * unchanged.
	 */
	public static final int mapStateWithText(int state, String text) {
		if (text != null && text.length() > 0) {
			switch (state) {
				case 1:
					state = 21;
					break;
				case 2:
					state = 4;
					break;
				case 3:
					state = 5;
					break;
				case 20:
					state = 22;
					break;
				case 23:
					state = 24;
					break;
				case 25:
					state = 32;
					break;
				case 33:
					state = 34;
					break;
				default:
					break;
			}
		}
		return state;
	}

	/**
	 * Writes each char as two bytes, low byte first, then XORs every byte with one key byte. The
	 * key is the low byte of seed, or 0x7b when that byte is zero; for example seed 1 turns 'A'
	 * (0x41) into 0x40 and 0x01, and seed 256 uses 0x7b. decodeText reverses this with the same
	 * seed.
	 */
	public static byte[] encodeText(String text, int seed) {
		char[] temp = text.toCharArray();
		byte[] chardata = new byte[temp.length << 1];
		try {
			byte t = (byte) seed;
			if (t == 0) {
				t = (byte) (seed & 0xff00);
			}
			if (t == 0) {
				t = (byte) (seed & 0xff0000);
			}
			if (t == 0) {
				t = 0x7b;
			}
			charsToBytes(chardata, 0, temp, 0, temp.length);
			for (int i = 0; i < chardata.length; i++) {
				chardata[i] ^= t & 0xff;
			}
		} catch (Exception e) {
		}

		return chardata;
	}

	/**
	 * Undoes encodeText: XORs with the same key byte, then joins byte pairs low byte first. An odd
	 * trailing byte is ignored, since the length is halved, and on an exception the chars not yet
	 * filled stay zero.
	 */
	public static String decodeText(byte[] string, int seed) {
		if (string == null) {
			return null;
		}
		byte[] buffer = string;
		char[] temp = new char[string.length / 2];
		try {
			byte[] code = new byte[buffer.length];
			byte t = (byte) seed;
			if (t == 0) {
				t = (byte) (seed & 0xff00);
			}
			if (t == 0) {
				t = (byte) (seed & 0xff0000);
			}
			if (t == 0) {
				t = 0x7b;
			}
			for (int j = 0; j < buffer.length; j++) {
				code[j] = (byte) (buffer[j] ^ t & 0xff);
			}
			bytesToChars(temp, code, 0, temp.length);
		} catch (Exception e) {
		}
		return String.valueOf(temp);
	}

	/**
	 * For peerId 123 this gives voiceGateway followed by "pp123#".
	 */
	public static String getPhoneNumber(int peerId) {
		return new StringBuffer()
				.append(StartupThread.voiceGateway)
				.append("pp")
				.append(String.valueOf(peerId))
				.append("#")
				.toString();
	}

	/**
	 * Keeps the last non-empty link, so a later call with no link on the connection still returns
	 * the earlier one, or "" after attachScreen.
	 */
	public final String getHeaderLink() {
		String link = null;
		if (connection != null && (link = connection.getCaptchaLinkUrl()) != null && link.compareTo("") != 0) {
			lastLinkUrl = link;
		}
		return lastLinkUrl;
	}

	public final String getBannerLink() {

		String link = null;
		if (connection != null && (link = connection.getLinkUrl()) != null && link.compareTo("") != 0) {
			lastLinkUrl = link;
		}
		return lastLinkUrl;
	}

	/**
	 * Rebuilds rosterGroups from the contacts' groups; contacts of type 4 first receive the
	 * blocked group, which is where onMessage drops their messages. It needs rosterGroups, which
	 * attachScreen creates.
	 */
	public final void reloadGroups() {
		Vector allContacts = contacts.getContacts();
		rosterGroups.removeAllElements();

		for (int i = 0; i < allContacts.size(); i++) {
			Contact cont = (Contact) allContacts.elementAt(i);
			if (cont.type == 4) {
				cont.addGroup(StartupThread.blocked);
			}
			addAllToRoster(cont.groups);
		}
	}

	/**
	 * Null is never in the roster; it throws if called before attachScreen creates rosterGroups.
	 */
	public static boolean isInRoster(String group) {
		if (group == null) {
			return false;
		}
		return rosterGroups.contains(group);
	}

	/**
	 * Duplicates and allGroup are refused, and the return value tells whether the name was added.
	 */
	private static boolean addToRoster(String group) {
		if (!rosterGroups.contains(group) && !group.equals(StartupThread.allGroup)) {
			rosterGroups.addElement(group);
			return true;
		}
		return false;
	}

	/**
	 * Reads one list line into roster groups. Empty lines and lines starting with ';' are skipped.
	 * Each token is cut at its first ';' before being added, and an empty token stops the rest of
	 * the line.
	 */
	public static void addContactFromLine(String line) {
		if (line == null || line.length() <= 0 || line.charAt(0) == ';') {
			return;
		}
		TokenReader st = new TokenReader(line);
		String token = st.nextToken();

		// With no token the whole line, cut at its first ';', becomes one group.
		if (token == null && line != null) {
			if (line.length() <= 0) {
				return;
			}
			if (line.indexOf(";") != -1) {
				line = line.substring(0, line.indexOf(";"));
			}
			if (isInRoster(line)) {
				return;
			}
			addToRoster(line);
			return;
		}
		while (token != null) {
			try {
				if (token.length() <= 0) {
					return;
				}
				// The roster check runs on the token before it is cut at ';', while addToRoster
				// still refuses duplicates of the cut name.
				if (!isInRoster(token)) {
					if (token.indexOf(";") != -1) {
						token = token.substring(0, token.indexOf(";"));
					}
					addToRoster(token);
				}
			} catch (Exception ex) {
			}
			token = st.nextToken();
		}
	}

	/**
	 * A null vector is ignored, and each element must be a String.
	 */
	public static void addAllToRoster(Vector groups) {

		if (groups == null) {
			return;
		}

		for (int i = 0; i < groups.size(); i++) {
			addToRoster((String) groups.elementAt(i));
		}
	}

	/**
	 * Loaded once and cached on the listener's bannerImage, so later calls make no request.
	 */
	private Image getDefaultAvatar() {
		if (listener.bannerImage == null) {
			listener.bannerImage = connection.loadImage(StartupThread.blipDefaultAvatarUrl);
		}
		return listener.bannerImage;
	}

	/**
	 * Fetches the image at blipUrl plus the escaped url and keeps it only when it is smaller than
	 * 16 pixels on both sides; a null url, a failed load or a larger image gives the default
	 * avatar. An exception returns null.
	 */
	private Image loadAvatarImage(String url) {
		Image ret = null;
		try {
			if (url != null) {
				String avatarUrl = new StringBuffer().append(StartupThread.blipUrl).append(ByteUtil.escapeUrl(url)).toString();
				Image temp = connection.loadImage(avatarUrl);
				if (temp != null && temp.getWidth() < 16 && temp.getHeight() < 16) {
					ret = temp;
				} else {
					ret = getDefaultAvatar();
				}
			} else {
				ret = getDefaultAvatar();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Does nothing without serverAddress; otherwise fetches that page, stores its unescaped body
	 * in lastBody and sets the screen's avatar from the url_15 link. Errors are swallowed, leaving
	 * the earlier values.
	 */
	public final void refreshStatus() {

		try {
			if (serverAddress == null || serverAddress.length() <= 0) {
				return;
			}
			String page = connection.fetchPage(serverAddress);
			lastBody = ByteUtil.unescape(MainCanvas.getJsonValue(page, "body"));
			String avaUrl = MainCanvas.getJsonValue(page, "url_15");

			listener.avatarImage = loadAvatarImage(avaUrl);
		} catch (Exception ex) {
		}
	}

	public final boolean isCurrentGroup(String name) {
		return currentGroup.equals(name);
	}

	/**
	 * Same test as isCurrentGroup: an option counts as set only when its name is the current
	 * group.
	 */
	public final boolean hasOption(String name) {
		return isCurrentGroup(name);
	}

	/**
	 * Builds a microblog contact: flag 4, status 4, the unescaped status text as display name and
	 * a fresh temporary uin, then merges it into the store. time is read as "YYYY-MM-DD HH:MM:SS"
	 * into seconds since 1970; a null or unparsable time gives 0.
	 */
	private Contact createContact(String key, String status, String time, Image avatar) {
		Contact c = new Contact(-1, key, false);

		c.addGroup(StartupThread.microblogLabel);
		c.setFlag(4);
		c.displayName = ByteUtil.unescape(status);
		c.status = 4;
		c.avatar = avatar;
		c.uin = newTempUIN();

		long timestamp;
		if (time != null) {
			int trim = time.indexOf('-');
			try {
				long year = Integer.parseInt(time.substring(0, trim));
				trim++;
				int trim2 = time.indexOf('-', trim);
				int mon = Integer.parseInt(time.substring(trim, trim2));
				trim2++;
				trim = time.indexOf(' ', trim2);
				long day = Integer.parseInt(time.substring(trim2, trim)) - 1;
				// Gregorian rule: for example 2000 and 2024 are leap years and 1900 is not.
				boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 <= 0);
				day += monthOffsets[mon - 1];
				if (leap && mon > 2) {
					day++;
				}
				long years = year - 1900;
				// years - 70 full years plus one day for each leap year passed since 1972. For
				// "1970-01-02 00:00:05": day is 1, so 86400, and 5 seconds are added later, giving
				// 86405.
				timestamp = (years - 70) * 31536000L + (years - 69) / 4 * 86400L + day * 86400L;
				trim++;
				trim2 = time.indexOf(':', trim);
				timestamp += 3600L * Integer.parseInt(time.substring(trim, trim2));
				trim2++;
				trim = time.indexOf(':', trim2);
				timestamp += 60L * Integer.parseInt(time.substring(trim2, trim))
						+ Integer.parseInt(time.substring(trim + 1));
			} catch (Exception e) {
				timestamp = 0L;
			}
		} else {
			timestamp = 0L;
		}
		c.timestamp = timestamp;
		contacts.mergeContact(c);
		return c;
	}

	/**
	 * Scans a response for each "tracked_user" object and turns each login not already in the
	 * store into a microblog contact, with its status body, creation time and an optional avatar.
	 * Progress goes out as codes 13 and 11, and the list refreshes with code 25 at the end. An
	 * exception stops the scan silently.
	 */
	public final void importTrackedUsers(String response) {

		notifyListener(11, new Integer(0));
		int align = 0;
		String data = response;

		int offset = 0;
		int items = 0;
		int next = 20;
		String trackedUser,
				login,
				curStatus,
				createdAt,
				avatarVO;

		try {
			// data is cut at each match, and offset then skips the object just read, so the next
			// search starts after it.
			while (align < data.length() && align != -1) {
				align = data.indexOf("\"tracked_user", offset);
				if (align == -1) {
					break;
				}
				data = data.substring(align, data.length());
				trackedUser = MainCanvas.getJsonValue(data, "tracked_user");
				login = MainCanvas.getJsonValue(trackedUser, "login");
				if (login != null && contacts.getByKey(login) == null) {
					items++;
					// items wraps at 10, and progress is items * 100 / next; for example three new
					// logins show 15.
					items %= 10;
					if (items >= next - 3) {
						next += 6;
					}
					notifyListener(13, new StringBuffer("Pobiera ").append(login).toString());
					notifyListener(11, new Integer(items * 100 / next));
					curStatus = MainCanvas.getJsonValue(trackedUser, "current_status");
					createdAt = null;
					if (curStatus != null) {
						createdAt = MainCanvas.getJsonValue(curStatus, "created_at");
						curStatus = MainCanvas.getJsonValue(curStatus, "body");
					}
					avatarVO = MainCanvas.getJsonValue(trackedUser, "avatar");
					if (avatarVO != null) {
						avatarVO = MainCanvas.getJsonValue(avatarVO, "url_15");
					}
					Image avatar = null;
					// Avatars cost a request per login, so they are fetched only when
					// avatarsEnabled is set.
					if (avatarsEnabled) {
						avatar = loadAvatarImage(avatarVO);
					}
					createContact(login, curStatus, createdAt, avatar);
				}
				offset = trackedUser.length();
			}

			if (avatarsEnabled) {
				wasStarted = true;
			}

			contacts.invalidateSort();
			notifyListener(25, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves the buffered relay lines to incomingQueue in arrival order, for processQueue to
	 * handle.
	 */
	public final void flushIncoming() {
		if (pendingMessages != null) {
			while (pendingMessages.size() > 0) {
				MessageRecord recv = (MessageRecord) pendingMessages.elementAt(0);
				pendingMessages.removeElementAt(0);
				incomingQueue.addElement(recv);
			}
		}
	}

	/**
	 * A name that is neither in the roster nor allGroup is ignored; otherwise it sends codes 25,
	 * 30 and 32 so the screen redraws for that group.
	 */
	public final void setCurrentGroup(String group) {
		if (!isInRoster(group) && !group.equals(StartupThread.allGroup)) {
			return;
		}
		currentGroup = group;
		notifyListener(25, null);
		notifyListener(30, null);
		notifyListener(32, group);
	}

	public final Vector getContacts() {
		return contacts.getContacts();
	}

	public final Contact getContact(int uin) {
		return contacts.getContact(uin);
	}

	public final Contact findContact(int uin) {
		return getContact(uin);
	}

	public final Contact getContactById(int uin) {
		return getContact(uin);
	}

	public final Contact findContactByName(String name) {
		return contacts.getByKey(name);
	}

	/**
	 * Stores the contact; when connected, it also adds its groups to the roster and sends an add
	 * for a copy carrying only uin and description. Returns the store's result.
	 */
	public final int addContact(Contact contact) {
		int ret = contacts.putContact(contact);
		if (connection != null && connection.isRunning()) {
			Contact rc = new Contact(contact.uin, contact.description, false);
			addAllToRoster(contact.groups);
			connection.sendContactAdd(rc);
			notifyListener(25, null);
		}
		return ret;
	}

	/**
	 * Clears the history for pos; the contact is sent and the sort reset only while connected.
	 */
	public final void updateContact(int pos, Contact contact) {
		notifier.removeHistory(pos);
		if (connection != null && connection.isRunning()) {
			connection.sendContactAdd(contact);
			contacts.invalidateSort();
		}
	}

	/**
	 * Sends the remove only while connected, but always removes locally and refreshes the list.
	 */
	public final int removeContact(Contact contact) {
		if (connection != null && connection.isRunning()) {
			Contact rc = new Contact(contact.uin, contact.description, false);
			connection.sendContactRemove(rc);
		}
		int ret = contacts.removeContact(contact);
		notifyListener(25, null);
		return ret;
	}

	public final int exportContacts(String userName) {
		return contacts.startExport(userName);
	}

	public final int importContacts(String userName) {
		return contacts.startImport(userName);
	}

	/**
	 * Builds the list text for exportToServer: the header line, then one line per contact, each
	 * ended by CRLF as parseExportList reads them back.
	 */
	public final void prepareExport(String header) {
		StringBuffer text = new StringBuffer(header).append("\r\n");
		Vector list = contacts.getContacts();
		for (int i = 0; i < list.size(); i++) {
			String line = ((Contact) list.elementAt(i)).toPacketString();
			if (line != null) {
				text.append(line).append("\r\n");
			}
		}
		exportText = text.toString();
	}

	/**
	 * Sends the text made by prepareExport, replacing the list kept on the server or adding to
	 * it. Returns 1 when not connected or nothing was prepared.
	 */
	public final int exportToServer(boolean replace) {
		if (state != 2 || exportText == null) {
			return 1;
		}
		connection.sendExport(exportText, replace);
		exportText = null;
		return 0;
	}

	/**
	 * Asks the server for the contact list kept there, only when connected.
	 */
	public final void importFromServer() {
		// Frees memory before the server reply arrives, since the list may be large.
		System.gc();
		if (state == 2) {
			connection.sendImport();
		}
	}

	/**
	 * Creates the player once while sounds are on and closes it when they are off; saveSettings
	 * calls this so a change of soundsEnabled takes effect.
	 */
	private void initNotifySound() {
		try {
			if (soundsEnabled) {
				if (notifyPlayer == null) {
					notifyStream = getClass().getResourceAsStream("/wiadomosc.amr");
					notifyPlayer =
							Manager.createPlayer(notifyStream, "audio/amr");
				}
			} else if (notifyPlayer != null) {
				notifyPlayer.close();
				notifyPlayer = null;
				notifyStream = null;
			}
		} catch (Exception e) {
		}
	}

	private void initAvailableSound() {
		try {
			if (soundsEnabled) {
				if (availPlayer == null) {
					availStream = getClass().getResourceAsStream("/available.amr");
					availPlayer =
							Manager.createPlayer(availStream, "audio/amr");
				}
			} else if (availPlayer != null) {
				availPlayer.close();
				availPlayer = null;
				availStream = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sounds are set up again before saving so the players match the new setting; returns the
	 * store's result.
	 */
	public final int saveSettings() {
		initNotifySound();
		initAvailableSound();

		return contacts.saveConfig();
	}

	/**
	 * Walks the top-level pairs of the JSON text: each value with a positive id becomes a contact
	 * with flag 256, named by its key, filed under its "group" value, and merged into the store.
	 * The walk ends when no key is found, and errors stop it silently.
	 */
	private void importSystemGroups(String data) {
		int pairSw = 0;
		int inSw = 0;

		if (data == null || data.length() == 0) {
			return;
		}
		String key = "";
		String value = "";
		String groupName;
		Contact group;
		try {
			do {
				key = MainCanvas.findJsonKey(data, pairSw);
				value = MainCanvas.findJsonValue(data, key, pairSw);
				if (key != null && value != null) {
					// pairSw moves the search start past the key and value just read.
					pairSw += key.length() + value.length() + 5;
					inSw = ByteUtil.parseInt(MainCanvas.getJsonValue(value, "id"));
					if (inSw > 0) {
						group = new Contact(inSw, key, false);
						group.setFlag(256);
						groupName = MainCanvas.getJsonValue(value, "group");
						if (groupName != null) {
							group.addGroup(groupName);
							if (!systemGroups.contains(groupName)) {
								systemGroups.addElement(groupName);
							}
						}

						contacts.mergeContact(group);
					}
				}
			} while (key != null);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the profile being left when it differs from the new one, clears open chats, and then
	 * rebuilds the contact list for the new profile: embedded groups (flag 256), widget contacts
	 * (flag 1024 in "Pomocnicy") and embedded contacts, ending with code 19.
	 */
	public final void switchAccount(ChatTab profile) {
		ChatTab t =
				contacts.getProfile();
		if ((t == null && profileUin != profile.uin) || (t != null && profile != t)) {
			if (t != null) {
				saveAccount(t);

				contacts.save(false);
			}
		}
		notifier.clearAll();
		// Also rebuilds rosterGroups and goes back to allGroup, so attachScreen must have run
		// before this.
		setOnlineFlag(false);
		if (profile != null && StartupThread.plainHttp) {
			notifier.setArchiving(profile.archives);
		}
		contacts.setProfile(profile);
		importSystemGroups(StartupThread.embeddedUrl);
		// Widget entries with a positive id become flag 1024 contacts; processQueue later sends
		// their messages to the screen as code 55.
		String data = StartupThread.widgets;
		if (data != null && data.length() != 0) {
			int pairSw;
			int inSw = 0;
			pairSw = 0;
			String key = "";
			String value = "";
			Contact group;
			String icon;
			String groupName;
			try {
				do {
					key = MainCanvas.findJsonKey(data, pairSw);
					value = MainCanvas.findJsonValue(data, key, pairSw);
					if (key != null && value != null) {
						pairSw += key.length() + value.length() + 5;
						inSw = ByteUtil.parseInt(MainCanvas.getJsonValue(value, "id"));
						if (inSw > 0) {
							group = new Contact(inSw, key, false);
							group.setFlag(1024);
							groupName = "Pomocnicy";
							group.addGroup(groupName);
							if (!systemGroups.contains(groupName)) {
								systemGroups.addElement(groupName);
							}
							icon = MainCanvas.getJsonValue(value, "ikon");
							System.out.println("icon url: " + icon);
							contacts.addContactWithImage(group, icon);
						}
					}
				} while (key != null);
			} catch (Exception e) {
			}
		}
		contacts.loadEmbeddedContacts();
		notifyListener(19, profile);
	}

	public final void setAccount(ChatTab profile) {
		switchAccount(profile);
	}

	/**
	 * Archiving follows the profile's setting only when plainHttp is set; the profile is then
	 * saved whatever that setting.
	 */
	public final int saveAccount(ChatTab profile) {
		if (profile != null && StartupThread.plainHttp) {
			notifier.setArchiving(profile.archives);
		}
		return ContactStore.saveProfile(profile);
	}

	public final void setLogin(String login) {
		contacts.deleteProfile(login);
	}

	public final void removeAccount(String login) {
		setLogin(login);
	}

	public final void refreshLists() {
		contacts.flushConfig();
	}

	/**
	 * Returns the loaded profile when its name matches; otherwise it reads the named profile from
	 * storage.
	 */
	public final ChatTab findAccount(String login) {
		if (contacts.getProfile() != null && contacts.getProfile().name.equals(login)) {
			return contacts.getProfile();
		}
		return contacts.loadProfile(login);
	}

	public final Vector getAccountNames() {
		return ContactStore.listProfiles();
	}

	public final Vector getLogins() {
		return getAccountNames();
	}

	public final ChatTab getCurrentAccount() {
		return contacts.getProfile();
	}

	public final ChatTab getActiveTab() {
		return getCurrentAccount();
	}

	public final Vector getHistories() {
		return notifier.getHistories();
	}

	public final ChatHistory getHistory(int uin) {
		return notifier.getOrCreateHistory(uin);

	}

	public final boolean removeHistory(int uin) {
		return notifier.removeHistory(uin);
	}

	/**
	 * Static view of the instance's state; it throws if no Messenger has been built.
	 */
	public static final int getState() {
		return singleton.state;
	}

	/**
	 * Sends one outgoing message and records it. A flag 128 (Bluetooth) contact goes over
	 * Bluetooth even when offline. When connected, a non-negative index goes to that uin, with the
	 * prefix and suffix from the embedded settings for flag 256 contacts, while a negative index
	 * sends flag 4 contacts through systemUIN. Returns 0 when recorded and 1 when offline for
	 * other contacts.
	 */
	public final int dispatchMessage(int index, MessageRecord recv) {
		Contact c = contacts.getContact(recv.sender);
		if (c.hasFlag(128) && state != 2) {
			sendToBluetooth(c, recv.text);
			notifyListener(24, notifier.addOutgoing(index, recv));
			return 0;
		}
		if (state == 2) {
			if (index >= 0) {
				if (!c.hasFlag(128)) {
					String msg = null;
					// With prefix "a:", suffix "!" and text "hi", the text becomes "a:hi!"; either
					// part may be missing.
					if (c != null && c.hasFlag(256)) {
						String settings;
						settings = MainCanvas.getJsonValue(StartupThread.embeddedUrl, c.description);
						if (settings != null) {
							String prefix = MainCanvas.getJsonValue(settings, "prefix");
							String postfix = MainCanvas.getJsonValue(settings, "suffix");
							if (prefix != null) {
								msg = new StringBuffer().append(prefix).append(recv.text).toString();
							}
							if (postfix != null) {
								msg = new StringBuffer().append(msg != null ? msg : recv.text).append(postfix).toString();
							}
						}
					}
					if (msg == null) {
						msg = recv.text;
					}
					connection.sendMessage(index, msg.toCharArray());
				} else if (c.hasFlag(128)) {
					sendToBluetooth(c, recv.text);
				}
			} else {
				if (c.hasFlag(4)) {
					// For description "bob" and text "hi" the relay gets ">bob:hi".
					String strSend = new StringBuffer().append(">").append(c.description).append(":").append(recv.text).toString();
					connection.sendMessage(systemUIN, strSend.toCharArray());
				} else if (c.hasFlag(128)) {
					sendToBluetooth(c, recv.text);
				}
			}
			notifyListener(24, notifier.addOutgoing(index, recv));
			return 0;
		}
		return 1;
	}

	/**
	 * Sends the welcome text of a flag 256 contact only once: flag 512 is set first and the store
	 * marked dirty, so a later call returns early even when the settings have no welcome.
	 */
	public final void handleNewContact(Contact contact) {
		String settings = null;
		if (contact == null || !contact.hasFlag(256) || contact.hasFlag(512)) {
			return;
		}
		contact.setFlag(512);
		contacts.markDirty();
		settings = MainCanvas.getJsonValue(StartupThread.embeddedUrl, contact.description);
		if (settings == null) {
			return;
		}
		String welcome = MainCanvas.getJsonValue(settings, "welcome");
		if (welcome != null) {
			MessageRecord recv = new MessageRecord(welcome, contact.uin, false);
			dispatchMessage(contact.uin, recv);
		}
	}

	/**
	 * Only while connected; processQueue runs before the send so that queued work, the added
	 * contact among it, is handled first.
	 */
	public final void sendMessage(String text) {
		if (state == 2 && lastRecipient != null) {
			if (contacts.findById(lastRecipient.uin) == null) {
				addContact(lastRecipient);
			}
			processQueue();
			connection.sendMessage(lastRecipient.uin, text.toCharArray());
		}
	}

	/**
	 * Offline calls do nothing. The text always goes to the relay, and it is applied as the status
	 * description too while chatActive.
	 */
	public final void sendChatMessage(String statusMessage) {

		if (state != 2) {
			return;
		}
		if (chatActive) {
			applyStatus(currentStatus, statusMessage);
		}
		sendStatusDescription(statusMessage);
	}

	/**
	 * Sends only while connected, with a positive systemUIN, and when the text differs from
	 * lastBody; returns 0 when sent and 1 otherwise.
	 */
	private int sendStatusDescription(String text) {
		if (state == 2 && systemUIN > 0 && (lastBody == null || !lastBody.equals(text))) {
			MessageRecord ms = new MessageRecord(text, systemUIN, false);
			lastBody = ms.text;
			connection.sendMessage(systemUIN, ms.text.toCharArray());
			notifyListener(30, null);
			return 0;
		}
		return 1;
	}

	/**
	 * skipRelay true skips the relay to systemUIN and only changes the status.
	 */
	public final void setStatus(int status, String message, boolean skipRelay) {
		if (chatActive && !skipRelay) {
			sendStatusDescription(message);
		}
		applyStatus(status, message);
	}

	/**
	 * Applies a status and its description. Without a profile it sends code 18. While connected it
	 * records the description in the profile's history, saves, sends the status and, for the
	 * offline codes 1 and 21, ends the session. While offline, asking for a connected status
	 * starts reconnect. Code 30 ends every path that has a profile.
	 */
	private void applyStatus(int status, String message) {

		ChatTab ggDetails = contacts.getProfile();
		if (ggDetails == null) {
			notifyListener(18, null);
			return;
		}
		int st = mapStateWithText(status, message);
		// Only connected statuses are stored in the profile, so the next login restores the last
		// one used rather than an offline code.
		if (isNotOnline(st)) {
			ggDetails.setStatusCode(st);
		}
		requestedStatus = st;
		if (state == 2 && connection != null) {
			currentStatus = st;
			// The history shifts only when the description really changes, null included; the
			// oldest entry falls off the end.
			if (message == null ? ggDetails.description != null : !message.equals(ggDetails.description)) {
				// shift the previous descriptions down by one
				for (int i = ggDetails.descriptionHistory.length - 1; i > 0; i--) {
					ggDetails.descriptionHistory[i] = ggDetails.descriptionHistory[i - 1];
				}
				ggDetails.descriptionHistory[0] = ggDetails.description;
				ggDetails.description = message;
			}
			ContactStore.saveProfile(contacts.getProfile());
			if (message != null && message.length() != 0) {
				connection.sendStatus(st, ggDetails.friendsOnly, message);
			} else {
				connection.sendStatus(st, ggDetails.friendsOnly, null);
			}
			// Going offline: the live byte counters are added to the totals before disconnect, and
			// contacts are marked pending so their statuses no longer show.
			if (currentStatus == 1 || currentStatus == 21) {
				state = 0;
				bytesSent += GaduConnection.getBytesOut();
				bytesReceived += GaduConnection.getBytesIn();
				outgoingQueue.removeAllElements();
				if (connection != null) {
					connection.disconnect(true);
				}
				contacts.markAllPending();
				notifyListener(28, null);
			}
		} else if (state == 0 && isNotOnline(requestedStatus)) {
			// Offline with a connected status requested, so the change means connecting.
			reconnect();
		}
		notifyListener(30, null);
	}

	public final void disconnect() {
		resetOutbox();
	}

	/**
	 * Drops queued updates; when not offline it applies status 1 with the current description,
	 * without the relay, and disconnects.
	 */
	public final void resetOutbox() {
		outgoingQueue.removeAllElements();
		if (state != 0) {
			setStatus(1, getCurrentDescription(), true);
			if (connection != null) {
				connection.disconnect(true);
			}
		}
	}

	public final int connect() {
		return reconnect();
	}

	/**
	 * Starts a login attempt. It needs a profile with a uin other than -1, else it returns 1. The
	 * sixth call in a row without a successful login shows the 404 text, goes offline and resets
	 * the count. Only in state 0 is a worker started (state 1); otherwise it sends code 28 and
	 * returns 1.
	 */
	public final int reconnect() {
		pendingTasks = 0;
		ChatTab ggDetails = contacts.getProfile();
		if (ggDetails == null) {
			return 1;
		}
		if (ggDetails.uin == -1) {
			return 1;
		}
		notifyListener(27, null);
		retryCount++;
		if (retryCount > 5) {
			retryCount = 0;
			handleStatusCode(404);
			state = 0;
			notifyListener(28, null);
			return 0;
		}
		if (state == 0) {
			Object obj = new Object();
			// From the second attempt on it waits two seconds and drops the previous worker before
			// starting a new one.
			if (retryCount > 1) {
				try {
					synchronized (obj) {
						obj.wait(2000L);
					}
				} catch (Exception e) {
				}
				ActionThread.running = false;
				worker = null;
			}

			int uin = ggDetails.uin;
			String password = ggDetails.getPassword();

			// Login data goes to the connection before the thread starts, so the thread sees the
			// uin, password and 60-second ping.
			if (worker == null || !ActionThread.running) {
				state = 1;
				connection.setUin(uin);
				connection.setHashKey(password);
				connection.setPingInterval(60);
				worker = new ActionThread(this, (byte) 0);
				worker.start();
			}
			notifyListener(10, null);
			return 0;
		}
		notifyListener(28, null);
		return 1;
	}

	/**
	 * Called on every tick while the screen is locked; a session has nothing to do then.
	 */
	public final void checkLock() {
	}

	public final void markDirty() {
		contacts.dirty = true;
	}

	public final void saveContacts() {
		contacts.save(true);
	}

	public final boolean search(

			String firstName,
			int uin,
			String lastName,
			String nickname,
			String city,
			int sex,
			int ageFrom,
			int ageTo,
			boolean availableOnly,
			boolean nextPage) {
		// Returns false without a request when every criterion is empty; availableOnly and nextPage
		// alone do not count.
		if (ByteUtil.isEmpty(firstName) && uin <= 0 && ByteUtil.isEmpty(lastName) && ByteUtil.isEmpty(nickname) && ByteUtil.isEmpty(city) && sex == 0 && ageFrom == 0 && ageTo == 0) {
			return false;
		}

		connection.searchPeople(
				firstName,
				uin,
				lastName,
				nickname,
				city,
				sex,
				ageFrom,
				ageTo,
				availableOnly,
				nextPage);
		return true;
	}

	/**
	 * Asks the server for the list, only while connected.
	 */
	public final void flushProtocol() {
		if (state != 2) {
			return;
		}
		connection.sendListRequest();
	}

	/**
	 * Sends the profile's directory data, trimmed and with nulls as "", only when connected and
	 * the profile is the loaded one. Otherwise pubdirPending is set, and onLoginOk sends it after
	 * the next login.
	 */
	public final void sendAccountInfo(ChatTab profile) {
		if (state == 2 && contacts.getProfile() == profile) {
			profile.pubdirPending = false;
			String crn = profile.firstName;
			String crl = profile.lastName;
			String cnh = profile.nickname;
			int crs = ByteUtil.parseInt(profile.age);
			String cci = profile.city;
			byte gender = profile.gender;

			if (crn == null) {
				crn = "";
			} else {
				crn = crn.trim();
			}
			if (crl == null) {
				crl = "";
			} else {
				crl = crl.trim();
			}
			if (cnh == null) {
				cnh = "";
			} else {
				cnh = cnh.trim();
			}
			if (cci == null) {
				cci = "";
			} else {
				cci = cci.trim();
			}

			connection.searchByName(
					crn,
					crl,
					cnh,
					crs,
					cci,
					gender);
			return;
		}
		profile.pubdirPending = true;
	}

	/**
	 * Order matters: the store is compacted before the groups are rebuilt, and then the view
	 * returns to allGroup.
	 */
	public final void setOnlineFlag(boolean isOnline) {
		contacts.compact(isOnline);
		reloadGroups();
		setCurrentGroup(StartupThread.allGroup);
	}

	/**
	 * Vibrates if enabled, stops the available sound if it is playing and then starts the message
	 * sound; media errors are swallowed.
	 */
	private void playAvailableSound() {
		if (vibrationEnabled) {
			MainCanvas.vibrate(1000);
		}
		if (availPlayer != null && availPlayer.getState() == Player.STARTED) {
			try {
				availPlayer.stop();
			} catch (Exception e) {
			}
		}
		if (notifyPlayer != null) {
			try {
				notifyPlayer.start();
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Main loop step, called repeatedly. When ready, it merges any imported contacts, handles up
	 * to five incoming messages, then applies uin changes and field updates. All exceptions are
	 * swallowed, and closing is reset at the end so the next call can run.
	 */
	public final void processQueue() {
		// closing is set inside the lock; a call that arrives while a pass is running returns at
		// once rather than waiting.
		if (closing) {
			return;
		}
		synchronized (lock) {
			closing = true;
			try {
				int step = 0;
				if (ready) {
					// Contacts from setImportedContacts are merged once and the list is dropped.
					// Embedded groups and contacts are then reloaded on top, and only after that
					// is the roster sent to the server.
					if (importedContacts != null) {
						try {
							for (int c1 = 0; c1 < importedContacts.size(); c1++) {
								Contact cont = (Contact) importedContacts.elementAt(c1);
								contacts.mergeContact(cont);
							}
						} catch (Exception imp) {
						}

						importedContacts.removeAllElements();
						importedContacts = null;
						importSystemGroups(StartupThread.embeddedUrl);
						contacts.loadEmbeddedContacts();
						contacts.invalidateSort();
						notifyListener(25, null);
						flushContacts();
						contacts.markDirty();
					}
					if (incomingQueue.size() > 0) {
						// step++ != 5 lets five messages through per call and leaves the rest for
						// later calls.
						while ((incomingQueue.size() > 0) && (step++ != 5)) {
							MessageRecord ms = (MessageRecord) incomingQueue.elementAt(0);
							incomingQueue.removeElementAt(0);

							if (ms.sender == systemUIN) {
								String data;
								data = ms.text;
								int colonPos = data.indexOf(':');
								int spacePos = data.indexOf(' ');

								// A relay line "key > : text" or "key >> : text" (space before
								// colon, then "> " or ">> ") is a message from key; any other
								// relay line is a status "key: text".
								if (spacePos <= colonPos && spacePos != -1) {
									if ((data.charAt(spacePos + 1) == '>') && (data.charAt(spacePos + 2) == ' ') || (data.charAt(spacePos + 1) == '>') && (data.charAt(spacePos + 2) == '>') && (data.charAt(spacePos + 3) == ' ')) {
										String key = data.substring(0, spacePos);
										String text = data.substring(colonPos + 2);
										Contact c;
										String res;
										// An unknown key is looked up on the server, and a
										// microblog contact is created from the page's body and
										// avatar.
										if ((c = contacts.getByKey(key)) == null && (res = connection.fetchPage(key)) != null) {
											String status = MainCanvas.getJsonValue(res, "body");
											String avaUrl = MainCanvas.getJsonValue(res, "url_15");
											Image avatar = null;
											if (avaUrl != null) {
												avatar = loadAvatarImage(avaUrl);
											}
											c = createContact(key, status, null, avatar);
											notifyListener(25, null);
										}
										// The sender is rewritten to the local contact's uin so
										// the history is filed under that contact rather than
										// under systemUIN; without a contact (no page came) the
										// whole line stays with systemUIN.
										if (c != null) {
											ms.text = text;
											ms.sender = c.uin;
										}
										notifyListener(44, notifier.addIncoming(ms.sender, ms));

										// No sound while the current status is 33 or 34.
										if (currentStatus != 33 && currentStatus != 34) {
											playAvailableSound();
										}
									}
									continue;
								}
								// systemowa wiadomosc z informacja o zmianie statusu
								String key = data.substring(0, colonPos);
								Contact c = contacts.getByKey(key);
								// A status of a key that is no contact has nothing to update.
								if (c == null) {
									continue;
								}
								// Text after ": " becomes the display name, and the contact is
								// repositioned by its new timestamp.
								c.displayName = data.substring(colonPos + 2);
								c.timestamp = new Date().getTime();
								contacts.reposition(c);
								notifyListener(25, null);
								continue;
							}
							Contact c = getContact(ms.sender);
							// A widget contact's message goes to the screen as code 55 and ends
							// this batch, so the remaining messages wait for the next call.
							if (c != null && c.hasFlag(1024)) {
								notifyListener(55, notifier.addIncoming(ms.sender, ms));
								break;
							}
							notifyListener(44, notifier.addIncoming(ms.sender, ms));
							if (currentStatus != 33 && currentStatus != 34) {
								playAvailableSound();
							}
						}
					}
					// The uin changes and the field updates share this counter; for example two
					// uin changes leave room for three field updates.
					int pendingStep = 0;

					if (pendingContacts != null && pendingContacts.size() > 0) {
						while ((pendingContacts.size() > 0) && (pendingStep++ != 5)) {
							Contact contact = (Contact) pendingContacts.elementAt(0);
							pendingContacts.removeElementAt(0);
							contacts.changeUin(contact);
						}
					}
					if (outgoingQueue.size() > 0) {
						while (outgoingQueue.size() > 0 && (pendingStep++ != 5)) {
							Contact contact = (Contact) outgoingQueue.elementAt(0);
							outgoingQueue.removeElementAt(0);
							contacts.updateFields(contact);
						}
						notifyListener(25, null);
					}
				}
			} catch (Exception e) {
			}
			closing = false;
		}
	}

	public static FileBrowser getFileBrowser() {
		return new FileBrowser();
	}

	public static Vector getArchiveIndex() {
		return ArchiveStore.getUniqueEntries();
	}

	public final Vector getArchiveEntries() {
		return ArchiveStore.getEntries(pendingId);
	}

	/**
	 * Ids of zero or below are ignored, so the previous archive stays selected.
	 */
	public final void setArchiveUin(int id) {
		if (id > 0) {
			pendingId = id;
		}
	}

	public final int getArchiveUin() {
		return pendingId;
	}

	public static void deleteAllArchives() {
		ArchiveStore.clearAll();
	}

	public static ChatHistory loadArchive(int id) {
		return ArchiveStore.getHistory(id);
	}

	/**
	 * Saves contacts only when disconnected is true, but saves the config every time; the message
	 * player is closed, while the available player stays open.
	 */
	public final void disconnect(boolean disconnected) {
		if (StartupThread.plainHttp) {
			notifier.setArchiving(false);
		}

		if (disconnected) {
			contacts.save(false);
		}
		contacts.saveConfig();
		if (connection != null) {
			connection.disconnect(true);
		}
		if (notifyPlayer != null) {
			notifyPlayer.close();
			notifyPlayer = null;
			notifyStream = null;
		}
	}

	public final void closePlayer() {
		if (notifyPlayer != null) {
			notifyPlayer.close();
			notifyPlayer = null;
			notifyStream = null;
		}
	}

	public final void initSounds() {
		initNotifySound();
	}

	/**
	 * Total bytes in kilobytes with three decimals: 1536 bytes give "1.500", and 1034 bytes give
	 * 10 * 1000 / 1024 = 9, padded to "1.009".
	 */
	public final String getBytesTotal() {
		int total = 0;
		total += bytesSent + GaduConnection.getBytesOut();
		total += bytesReceived + GaduConnection.getBytesIn();


		String out = "";
		String ms = "";

		try {
			out = String.valueOf(total / 1024);
			ms = String.valueOf(((total % 1024) * 1000) / 1024);
		} catch (Exception e) {
		}
		//uzupelnienie zerami
		while (ms.length() < 3) {
			ms = new StringBuffer().append("0").append(ms).toString();
		}

		return new StringBuffer().append(out).append(".").append(ms).toString();
	}

	public final String getBytesSent() {
		int total = 0;
		total += bytesSent + GaduConnection.getBytesOut();

		String out = "";
		String ms = "";
		try {
			out = String.valueOf(total / 1024);
			ms = String.valueOf(((total % 1024) * 1000) / 1024);
		} catch (Exception e) {
		}
		//uzupelnienie zerami
		while (ms.length() < 3) {
			ms = new StringBuffer().append("0").append(ms).toString();
		}

		return new StringBuffer().append(out).append(".").append(ms).toString();
	}

	public final String getBytesReceived() {
		int total = 0;
		total += bytesReceived + GaduConnection.getBytesIn();

		String out = "";
		String ms = "";
		try {
			out = String.valueOf(total / 1024);
			ms = String.valueOf(((total % 1024) * 1000) / 1024);
		} catch (Exception e) {
		}
		//uzupelnienie zerami
		while (ms.length() < 3) {
			ms = new StringBuffer().append("0").append(ms).toString();
		}

		return new StringBuffer().append(out).append(".").append(ms).toString();
	}

	public static void deleteArchiveEntry(int id) {
		ArchiveStore.deleteEntry(id);
	}

	public static void deleteArchive(int id) {
		ArchiveStore.deleteContact(id);
	}

	/**
	 * Called during login: sends the saved status, with offline codes 1 and 21 turned into 2 so
	 * the login never asks to be offline, and advances pendingTasks by two.
	 */
	public final void reportStatus() {
		if (worker != null) {
			worker = null;
		}

		ChatTab ggDetails = contacts.getProfile();

		statusText = StartupThread.authorizingText;
		pendingTasks++;

		requestedStatus = ggDetails.getStatusCode();
		if (requestedStatus == 1 || requestedStatus == 21) {
			requestedStatus = 2;
		}
		connection.sendLogin(requestedStatus, ggDetails.description, ggDetails.friendsOnly);

		pendingTasks++;
	}

	/**
	 * Ignored while offline; elements must be Contacts, and an exception leaves the earlier
	 * elements queued.
	 */
	public final void queueOutgoing(Vector contactList) {
		if (state == 0) {
			return;
		}
		try {
			for (int i = 0; i < contactList.size(); i++) {
				outgoingQueue.addElement((Contact) contactList.elementAt(i));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Kept even while offline; processQueue passes each one to changeUin.
	 */
	public final void queueOffline(Vector contactList) {
		if (pendingContacts == null) {
			pendingContacts = new Vector();
		}
		for (int i = 0; i < contactList.size(); i++) {
			pendingContacts.addElement(contactList.elementAt(i));
		}
	}

	/**
	 * Handles a dropped session: offline state, status 21 or 1 by description, contacts marked
	 * pending. If ping is false and a connected status was wanted, it sends 53 and enables the
	 * proxy when the JAR is signed and described as "mgg", and sends 54 otherwise.
	 */
	public final void logout(boolean ping) {
		if (worker != null && ActionThread.running) {
			worker = null;
		}
		outgoingQueue.removeAllElements();
		state = 0;
		currentStatus = 1;
		String desc = getCurrentDescription();
		if (desc != null && desc.length() > 0) {
			currentStatus = 21;
		} else {
			currentStatus = 1;
		}
		contacts.markAllPending();
		notifyListener(28, null);
		if (!ping && isNotOnline(requestedStatus)) {
			if (MainCanvas.getMidlet().getAppProperty("MIDlet-Jar-RSA-SHA1") != null && MainCanvas.getMidlet().getAppProperty("MIDlet-Description").equals("mgg")) {
				StartupThread.proxyEnabled = true;
				notifyListener(53, null);
			} else {
				notifyListener(54, null);
			}

		}
		pendingTasks = 0;
	}

	/**
	 * Like logout, but it also resets the outbox and reconnects at once when a connected status
	 * was wanted.
	 */
	public final void logoutQuick() {
		if (worker != null && ActionThread.running) {
			worker = null;
		}
		outgoingQueue.removeAllElements();
		state = 0;
		String desc = getCurrentDescription();
		if (desc != null && desc.length() > 0) {
			currentStatus = 21;
		} else {
			currentStatus = 1;
		}
		contacts.markAllPending();
		notifyListener(28, null);
		resetOutbox();
		if (isNotOnline(requestedStatus)) {
			reconnect();
		}
	}

	/**
	 * Sends the whole contact list to the server; both processQueue and onLoginOk need a live
	 * connection here.
	 */
	private void flushContacts() {
		Vector list = contacts.getContacts();
		if (list != null) {
			connection.sendList(list);
		}
	}

	/**
	 * Completes a login: state 2, the profile's status, the import prompt, pending directory data,
	 * the contact list, progress at 100, the game list request, the microblog start and
	 * Bluetooth's own uin, in that order.
	 */
	public final void onLoginOk() {
		pendingTasks++;
		state = 2;
		ChatTab ggDetails = contacts.getProfile();
		currentStatus = ggDetails.getStatusCode();
		notifyListener(30, null);
		Vector list = contacts.getContacts();
		statusText = "";
		int progressCount = 0;
		// Counts flag 256 contacts; the count is only made when embeddedUrl is set, so otherwise
		// it stays 0 and only an empty list prompts.
		if (list.size() != 0 && StartupThread.embeddedUrl != null) {

			for (int i = 0; i < list.size(); i++) {
				Contact c = (Contact) list.elementAt(i);
				if (c != null && c.hasFlag(256)) {
					progressCount++;
				}
			}
		}
		// The import prompt appears when the list is empty or holds only flag 256 contacts. It is
		// skipped right after registration, where completeRegistration sets ignoreNext.
		if ((list.size() == 0 || progressCount == list.size()) && !ignoreNext) {
			notifyListener(21, StartupThread.importContacts);
		}
		if (ggDetails.pubdirPending) {
			sendAccountInfo(ggDetails);
		}

		flushContacts();
		ignoreNext = false;
		// pendingTasks 20 is what getProgressPercent shows as 100.
		pendingTasks = 20;
		retryCount = 0;
		notifyListener(29, null);
		notifyListener(16, null);
		if (state == 2) {

			// Both branches give six semicolons: "!list;;;;;;" for "mgg", and for example
			// "!list;xyz;;;;;" for description "xyz".
			String strSend = "!list";
			if (StartupThread.appDescription.equals("mgg")) {
				strSend += ";;;;;;";
			} else {
				strSend += (";" + StartupThread.appDescription + ";;;;;");
			}
			connection.sendMessage(777, strSend.toCharArray());

		}


		sendAuthIfNeeded();

		if (MainCanvas.isConfirmOnExit()) {
			//wypelnienie danych sieciowych
			BluetoothManager.setOwnUin(contacts.getProfile().uin);

		}
		flushProtocol();
	}

	/**
	 * With an empty saved password it asks for one (code 20) and retries; otherwise it shows the
	 * wrong-password text and the profile choice (code 18).
	 */
	public final void onLoginFailure() {
		statusText = StartupThread.wrongPassword;
		state = 0;
		notifyListener(28, null);
		ChatTab ggDetails = contacts.getProfile();
		if (ggDetails.getPassword().length() == 0) {

			notifyListener(20, StartupThread.passwordPrompt);
			reconnect();
		} else {

			notifyListener(33, StartupThread.wrongPassword);
			notifyListener(18, null);
		}
	}

	public final void onMessage(MessageRecord recv) {
		//wiadomosc gry
		if (recv.sender == 777 && (recv.text.startsWith("!") || GameBoard.partCount > 1) && recv.text.length() > 0) {
			// Game traffic is handled only while safeMode is set; otherwise it is dropped and
			// never shown as chat.
			if (!StartupThread.safeMode) {
				return;
			}
			GameBoard.setListener(this);
			try {
				GameBoard.handleMessage(recv.text);
			} catch (OutOfMemoryError oom) {
				String sub = new StringBuffer().append(StartupThread.outOfMemory).append(Runtime.getRuntime().freeMemory() / 1024L).append(StartupThread.kbUnit).toString();
				notifyListener(33, sub);
				System.gc();
			}
			return;
		}
		// wiadomosc o statusie czesci gry
		if (recv.text.indexOf(StartupThread.ggGameParseLabel) > 0) {
			// Text holding the game label after its start is a game status update and, like the
			// game commands, is not shown as chat.
			if (!StartupThread.safeMode) {
				return;
			}
			GameBoard.handleStatus(recv.sender, recv.text);
			return;
		}

		if (recv.sender == systemUIN) {
			// When the connection reports no connection, relay message lines are kept in
			// pendingMessages until flushIncoming; other relay lines are dropped.
			if (!connection.isConnected()) {
				String data = recv.text;
				int colonPos = data.indexOf(':');
				int spacePos = data.indexOf(' ');

				if (colonPos > spacePos && ((data.charAt(spacePos + 1) == '>') && (data.charAt(spacePos + 2) == ' ') || (data.charAt(spacePos + 1) == '>') && (data.charAt(spacePos + 2) == '>') && (data.charAt(spacePos + 3) == ' '))) {
					if (pendingMessages == null) {
						pendingMessages = new Vector();
					}
					// At most 101 lines are kept, the oldest dropped first.
					if (pendingMessages.size() > 100) {
						pendingMessages.removeElementAt(0);
					}
					pendingMessages.addElement(recv);
					return;
				}
			} else {
				incomingQueue.addElement(recv);
			}
			return;
		} else {
			// Messages from unknown senders are dropped unless the profile's showUnknown is set,
			// and type 4 senders are always dropped.
			Contact c = contacts.findById(recv.sender);
			if (c == null && !contacts.getProfile().showUnknown) {
				return;
			}
			if (c != null && c.type == 4) {
				return;
			}
			incomingQueue.addElement(recv);
		}
	}

	/**
	 * Empty messages are ignored; with a title, message and title go as a two-element array with
	 * code 34.
	 */
	public final void showNotice(String message, String title) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (title == null) {
			notifyListener(33, message);
		} else {
			String[] details = new String[2];
			details[0] = message;
			details[1] = title;
			notifyListener(34, details);
		}
	}

	public final void setLastList(Vector data) {
		if (data != null) {
			searchResults = data;
			notifyListener(26, data);
		}
	}

	/**
	 * Copies the first entry's directory fields into the loaded profile, status code included, and
	 * passes the list to the screen as code 41.
	 */
	public final void applyProfile(Vector data) {
		if (data != null) {
			AddressEntry profile = (AddressEntry) data.elementAt(0);
			ChatTab activeProfile = contacts.getProfile();
			activeProfile.firstName = profile.firstName;
			activeProfile.lastName = profile.lastName;
			activeProfile.nickname = profile.nickname;
			activeProfile.city = profile.city;
			activeProfile.age = profile.age;
			activeProfile.setStatusCode(profile.getFmNumber());
			activeProfile.gender = profile.gender;
			activeProfile.status = profile.status;
			notifyListener(41, data);
		}
	}

	/**
	 * Linear scan of the last search; null when no search has returned yet or the uin is absent.
	 */
	public final AddressEntry getSearchResult(int uin) {
		if (searchResults == null) {
			return null;
		}
		for (int i = 0; i < searchResults.size(); i++) {
			AddressEntry er = (AddressEntry) searchResults.elementAt(i);
			if (er.uin == uin) {
				return er;
			}
		}
		return null;
	}

	/**
	 * Only stores the list; processQueue merges it on its next pass.
	 */
	public final void setImportedContacts(Vector contactList) {
		importedContacts = contactList;
		notifyListener(33, StartupThread.importEnd);
	}

	/**
	 * Nothing is queued while the profile has no number. An entry for the account's own uin also
	 * updates its description and current status.
	 */
	public final void queueContact(Contact contact) {
		ChatTab activeProfile = contacts.getProfile();
		if (activeProfile.uin == -1) {
			return;
		}
		outgoingQueue.addElement(contact);
		if (contact.uin == activeProfile.uin) {
			activeProfile.description = contact.displayName;
			currentStatus = contact.status;
			notifyListener(30, null);
		}
	}

	public final void refreshRoster() {
		flushContacts();
		notifyListener(25, null);
	}

	public final int getActiveUin() {
		if (contacts.getProfile() != null) {
			return contacts.getProfile().uin;
		}
		return -1;
	}

	/**
	 * Starts the microblog worker (mode 1). While a worker is running or a connection exists, it
	 * goes on only when connected, with avatars on and no earlier import; with neither, it needs
	 * only a running connection. serverAddress must be set in every case.
	 */
	public final void sendAuthIfNeeded() {
		if (ActionThread.running || connection.isConnected()) {
			if (!connection.isConnected()) {
				return;
			}
			if (!avatarsEnabled || wasStarted) {
				return;
			}
		}
		if (!connection.isRunning()) {
			return;
		}
		if (serverAddress == null || serverAddress.length() <= 0) {
			return;
		}

		try {
			// Old microblog contacts, chats and the group are cleared before the worker imports
			// them again.
			notifier.compact();

			contacts.purgeDeleted();

			rosterGroups.removeElement(StartupThread.microblogLabel);
		} catch (Exception e) {
		}
		connection.setUserName(serverAddress);
		// The password is stored encoded and decoded with this seed only when handed to the
		// connection.
		connection.setAuthPassword(decodeText(
				passwordBytes, 2345345));
		ActionThread tread = new ActionThread(this, (byte) 1);
		tread.start();
	}

	/**
	 * Fetched only once per session while online; a failure leaves avatarBytes null, so the next
	 * call tries again.
	 */
	public final void fetchAvatar() {
		try {
			if (isOffline) {
				return;
			}

			if (connection == null) {
				return;
			}

			if (avatarBytes != null) {
				return;
			}

			avatarBytes = connection.fetchImageBytes(connection.getImageUrl());

		} catch (Exception e) {
		}
	}

	/**
	 * The image bytes are fetched once, and selfNick is refreshed from the connection on every
	 * call.
	 */
	public final void fetchSelfAvatar() {
		if (connection != null) {
			if (selfAvatarBytes == null) {
				String imageURL = connection.getCaptchaImageUrl();
				selfAvatarBytes = connection.fetchImageBytes(imageURL);
			}
		}

		selfNick = connection.captchaAlign;
	}

	public static void copyBytes(byte[] target, int targetOffset, byte[] source, int sourceOffset, int count) {
		for (int i = 0; i < count; i++) {
			target[13 + i] = source[i];
		}
	}

	/**
	 * Rebuilds each char from two bytes, low byte first, with both bytes read as unsigned; bytes
	 * 0x41 and 0x00 give 'A'.
	 */
	public static void bytesToChars(char[] chars, byte[] bytes, int charOffset, int count) {
		for (int i = 0; i < count; i++) {
			int b1 = bytes[0 + (i << 1) + 1];
			if (b1 < 0) {
				b1 += 256;
			}
			int b0 = bytes[0 + (i << 1)];
			if (b0 < 0) {
				b0 += 256;
			}
			chars[i] = (char) ((b1 << 8) | b0);
		}
	}

	/**
	 * Writes each char as its low byte then its high byte, the order bytesToChars reads.
	 */
	public static void charsToBytes(byte[] bytes, int byteOffset, char[] chars, int charOffset, int count) {
		try {
			for (int i = 0; i < count; i++) {
				char c = chars[i];
				bytes[i * 2] = (byte) c;
				bytes[i * 2 + 1] = (byte) (c >> 8);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Blocks locally and sends an add for a copy built with true, which is the form unblock
	 * removes.
	 */
	public final void hideContact(int uin) {
		Contact contact = contacts.findById(uin);
		contacts.blockContact(contact);
		if (connection != null) {
			Contact rc = new Contact(contact.uin, null, true);
			connection.sendContactAdd(rc);
		}
		notifyListener(25, null);
	}

	/**
	 * Replaces the server entry: removes the one built with true and adds a plain one.
	 */
	public final void unblock(int uin) {

		Contact contact = contacts.findById(uin);
		contacts.unblockContact(contact);
		if (connection != null) {
			Contact rc = new Contact(contact.uin, null, true);
			connection.sendContactRemove(rc);
			rc = new Contact(contact.uin, null, false);
			connection.sendContactAdd(rc);
		}
		notifyListener(25, null);
	}

	/**
	 * Shows a text for an HTTP-like code; 200 is ignored. -1 also resets the outbox and sends code
	 * 28, and 401 and 402 use code 35 rather than 33. For example 500 shows httpErrorOther
	 * followed by "500".
	 */
	public final void handleStatusCode(int code) {
		if (code == 200) {
			return;
		}
		boolean hbcall = false;
		String text = null;
		switch (code) {
			case -1:
				text = StartupThread.connectionError;
				resetOutbox();
				notifyListener(28, null);
				break;
			case 200:
				break;
			case 400:
				text = StartupThread.httpError400;
				break;
			case 401:
			case 402:
				text = StartupThread.paymentLabel;
				hbcall = true;
				break;
			case 404:
				text = StartupThread.httpError404;
				break;
			case 406:
				text = StartupThread.httpError406;
				break;
			case 409:
				text = StartupThread.httpError409;
				break;

			default:
				text = new StringBuffer().append(StartupThread.httpErrorOther).append(code).toString();
				break;
		}
		if (!hbcall) {
			notifyListener(33, text);
		} else {

			notifyListener(35, text);
		}
	}

	/**
	 * Listener exceptions are swallowed, and calls made before attachScreen sets the listener are
	 * dropped.
	 */
	public final void notifyListener(int code, Object data) {
		try {
			if (listener == null) {
				return;
			}
			listener.runAction(code, data);
		} catch (Exception e) {
		}
	}

	public final void showError(String err) {
		notifyListener(33, err);
	}

	/**
	 * Tells the bot to stop a pending game, for example "!stop;id;;;;;", and resets the board in
	 * any case.
	 */
	public final void stopCurrentChat() {
		if (GameBoard.getPending() != null) {
			String strSend = "!stop";
			strSend += (";");
			strSend += (GameBoard.getPending());
			strSend += (";;;;;");
			connection.sendMessage(777, strSend.toCharArray());
			GameBoard.commitPending();
		}
		GameBoard.reset();
	}

	/**
	 * Starts a game with uin. A null name with append reuses playingTrack; otherwise an unknown
	 * name returns at once. uin 777 or -1 invites "bot" and forces append, so no running game is
	 * stopped. For game "x" and uin 123 it sends "!start;x;123;;;;".
	 */
	public final void joinChat(int uin, String name, boolean append) {
		String id = null;
		if (name == null && append) {
			id = playingTrack;
		} else if ((id = GameBoard.getShortName(name)) == null) {
			return;
		}

		if (state == 2) {
			String invited = "";
			if (uin == 777 || uin == -1) {
				invited = "bot";
				append = true;
			} else {
				invited = String.valueOf(uin);
			}

			if (!append) {
				stopCurrentChat();
			}
			String strSend = "!start";
			strSend += (";");
			strSend += (id);
			strSend += (";");
			strSend += (invited);
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");

			connection.sendMessage(777, strSend.toCharArray());
			GameBoard.setPending(id, uin);
			GameBoard.sendText(new StringBuffer().append(StartupThread.gameLoading).append(" ").append(GameBoard.getFullName(id)).toString());

		}
	}

	/**
	 * Rejoins the selection held by the board; returns false when there is no positive uin or no
	 * game id.
	 */
	public final boolean joinPendingChat() {
		int uin = GameBoard.getSelection();
		String id = GameBoard.getCurrentId();
		if (uin > 0 && id != null) {
			joinChat(uin, GameBoard.getFullName(id), true);
			return true;
		}
		return false;
	}

	/**
	 * For pending game "g", piece "p" and point 3, 4 it sends "!move;g;p;3;4;;".
	 */
	public final void sendMove(String id, int x, int y) {
		String pending = GameBoard.getPending();
		if (state == 2 && GameBoard.getPending() != null) {
			String strSend = "!move";
			strSend += (";");
			strSend += (pending);
			strSend += (";");
			strSend += (id);
			strSend += (";");
			strSend += (x);
			strSend += (";");
			strSend += (y);
			strSend += (";");
			strSend += (";");

			connection.sendMessage(777, strSend.toCharArray());
		}
	}

	/**
	 * The text goes to the bot in the sixth field and is echoed on the board with a leading ">".
	 */
	public final void sendChatLine(MessageRecord ms) {
		if (state == 2 && GameBoard.getPending() != null) {
			String strSend = "!message";
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (ms.text);
			strSend += (";");

			connection.sendMessage(777, strSend.toCharArray());
			GameBoard.sendText(new StringBuffer().append(">").append(ms.text).toString());
		}
	}

	public final void setPlayingInfo(int uin, String name) {
		playingUin = uin;
		playingTrack = name;
	}

	/**
	 * Announces availability only when a game was offered, the session is connected and no game is
	 * pending.
	 */
	public final void startPlaying() {

		if (playingTrack == null || playingUin == -1) {
			return;
		}
		if (state == 2 && GameBoard.getPending() == null) {
			String strSend = "!playing";
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			notifyListener(7, StartupThread.gameWaiting);
			connection.sendMessage(777, strSend.toCharArray());
			GameBoard.setPending(playingTrack, playingUin);
		}
	}

	/**
	 * The offer is always cleared, and the bot is told only when connected with no game pending.
	 */
	public final void stopPlaying() {
		playingUin = -1;
		playingTrack = null;
		if (state == 2 && GameBoard.getPending() == null) {
			String strSend = "!noplaying";
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");
			strSend += (";");

			connection.sendMessage(777, strSend.toCharArray());
		}
	}

	public static boolean validateRegistration(String password, String email) {
		if (password == null) {
			return false;
		}
		if (password.length() < 6) {
			return false;
		}

		if (email == null) {
			return false;
		}
		if (email.length() < 5) {
			return false;
		}

		if (email.indexOf("@") < 2) {
			return false;
		}
		if (email.indexOf(".") == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false while another worker is running; otherwise registration runs in a mode 3
	 * thread, which is expected to call completeRegistration.
	 */
	public final boolean register(String password, String email, String captcha) {
		if (worker != null && ActionThread.running) {
			return false;
		}

		worker = new ActionThread(this, (byte) 3);
		worker.prepareRegistration(password, email, captcha);
		worker.start();
		return true;
	}

	/**
	 * uin -1 means registration failed, and polling mode 4 starts. Otherwise the new profile is
	 * saved with status 2 and the given password, and ignoreNext suppresses the import
	 * prompt on the coming login.
	 */
	public final int completeRegistration(String password, int uin) {
		notifyListener(38, null);
		if (uin == -1) {
			notifyListener(33, StartupThread.registrationFailed);
			requestToken();
			statusText = "";
			return uin;
		}
		resetOutbox();
		ignoreNext = true;
		ChatTab newProfile = new ChatTab(ContactStore.listProfiles());
		newProfile.uin = uin;
		newProfile.friendsOnly = false;
		newProfile.archives = false;
		newProfile.setStatusCode(2);
		newProfile.setPassword(password);
		ContactStore.saveProfile(newProfile);
		switchAccount(newProfile);
		String notice = StartupThread.registrated + " " + StartupThread.ggNumber + ": " + uin + " " + StartupThread.password + ": " + password;
		notifyListener(33, notice);
		if (StartupThread.showProfileAfterRegistration) {
			notifyListener(45, newProfile);
		} else {
			notifyListener(37, null);
		}
		reconnect();
		return uin;
	}

	/**
	 * Ignored while a worker is running; otherwise it starts a mode 4 thread.
	 */
	public final void requestToken() {
		if (worker != null && ActionThread.running) {
			return;
		}

		worker = new ActionThread(this, (byte) 4);
		worker.start();
	}

	public final Image getImage(String url) {
		return connection.loadImage(url);
	}

	/**
	 * Date gives UTC milliseconds, so timeOffset is added before formatting; only the first
	 * five characters are kept.
	 */
	public static String getCurrentTimeShort() {
		long time = new Date().getTime();
		String timeString = ByteUtil.formatTime(time + timeOffset);
		return timeString.substring(0, 5);
	}

	/**
	 * Full date and time, shifted by timeOffset like getCurrentTimeShort.
	 */
	public static String getCurrentTime() {
		long time = new Date().getTime();
		String timeString = ByteUtil.formatDateTime(time + timeOffset);
		return timeString;
	}

	/**
	 * Adds a device as a flag 128 contact named by the text before the separator, in the Bluetooth
	 * and allGroup groups. A negative uin gets a temporary id. The sound and vibration play only
	 * the first time an address is seen, since each address is then remembered. Returns the
	 * contact's uin.
	 */
	public final int addBluetoothDevice(NamedRecord devRec, byte[] state, int uin) {
		Contact contact = new Contact();
		if (uin < 0) {
			contact.uin = newTempUIN();
		} else {
			contact.uin = uin;
		}
		int pos = devRec.getName().indexOf(BluetoothManager.separator);
		contact.description = devRec.getName().substring(0, pos);
		contact.addGroup("Bluetooth");
		contact.addGroup(StartupThread.allGroup);
		addToRoster("Bluetooth");
		contact.setFlag(128);
		contacts.putContact(contact);
		notifyListener(25, null);
		String address = devRec.getRecord().getHostDevice().getBluetoothAddress();

		if (!BluetoothManager.getSeenAddresses().contains(address)) {

			if (availPlayer != null && availPlayer.getState() != Player.STARTED) {
				try {
					availPlayer.start();
				} catch (MediaException e) {
				}
			}
			if (BluetoothManager.getListener().vibrationEnabled) {
				MainCanvas.vibrate(1000);
			}
			BluetoothManager.getSeenAddresses().addElement(address);
		}
		return contact.uin;
	}

	/**
	 * Only flag 128 contacts are sent to; the packet carries this device's own uin and goes to the
	 * record stored for the contact's uin.
	 */
	private static void sendToBluetooth(Contact c, String text) {
		int ownUin = BluetoothManager.getOwnUin();
		if (c != null && c.hasFlag(128)) {
			new PacketCodec();
			byte[] packet = PacketCodec.buildTextMessage(text.toCharArray(), ownUin);
			NamedRecord dev = (NamedRecord) BluetoothManager.getEntriesById().get(new Integer(c.uin));
			BluetoothManager.getSender(dev.getRecord(), dev.getName(), true).send(packet);
		}
	}

	public final void notifyEvent(Object[] data) {
		// Not under lock: a screen holding its own monitor takes lock (processQueue), never the reverse.
		BluetoothManager.getListener().notifyListener(49, data);
	}

	/**
	 * Passes the part before the separator as code 51.
	 */
	public final void notifyInfo(String uin) {
		notifyListener(51, uin.substring(0, uin.indexOf(BluetoothManager.separator)));
	}

	/**
	 * The conversation is closed (code 52 with -1) before the contact is removed.
	 */
	public final void removeBluetoothContact(int uin) {
		notifyPair(uin, -1);
		removeContact(contacts.findById(uin));
	}

	/**
	 * Removes Bluetooth contacts that hold temporary ids, that is, uin below -1. Each one's
	 * conversation is closed first, as the remove command does.
	 */
	public final void purgeContacts() {
		Vector list = contacts.getContacts();
		Enumeration elements = list.elements();

		Contact contact = null;
		while (elements.hasMoreElements()) {
			contact = (Contact) elements.nextElement();
			if (contact.hasFlag(128) && contact.uin < -1) {
				System.out.println("usuwam kontakt: " + contact.uin);
				notifyPair(contact.uin, -1);
				contacts.removeContact(contact);

			}
		}
		notifyListener(25, null);
	}

	/**
	 * Removes the Bluetooth flag so that dispatchMessage sends through the server from then on.
	 */
	public final void clearBluetoothFlag(int uin) {
		Contact c = contacts.findById(uin);
		c.clearFlag(128);
		System.out.println("sprawdzam dla pewnosci czy contact jest bluetooth: " + c.hasFlag(128));

	}

	/**
	 * Moves the history of oldKey to the contact at newKey, for example after a temporary
	 * Bluetooth id gets a real number. Equal keys do nothing, and code 50 with both keys goes out
	 * only when the history has messages.
	 */
	public final void moveHistory(int oldKey, int newKey) {
		if (oldKey == newKey) {
			return;
		}

		ChatHistory history = getHistory(oldKey);
		history.contactId = newKey;
		history.detached = false;

		Contact contact = getContact(newKey);
		contact.details = history;

		int[] key = new int[2];
		key[0] = oldKey;
		key[1] = newKey;
		notifyListener(25, null);
		if (history.messages.size() > 0) {
			notifyListener(50, key);
		}
	}

	/**
	 * Sends both ids as code 52; -1 as the second id closes the conversation.
	 */
	public final void notifyPair(int sender, int sender2) {
		int[] key2 = new int[2];
		key2[0] = sender;
		key2[1] = sender2;
		notifyListener(52, key2);
	}

	public final ChatManager getChatManager() {
		return notifier;
	}

	/**
	 * Sends an add without checking the connection state, unlike addContact.
	 */
	public final void sendContact(Contact cont) {
		connection.sendContactAdd(cont);

	}
}
