/*
 * Runs the startup sequence on its own thread and keeps what it loads in static fields that the
 * rest of the client reads. fetchConfig works out the device platform and the server host from the
 * MIDlet description, asks the server for configuration, and records the skin, locale and emoticon
 * ids the server expects. loadResources compares those ids with the cached copies in record
 * storage and downloads only what differs, or everything when a reload is requested. It then fills
 * the label strings, emoticons, fonts and skin images in a fixed order. run calls loadResources
 * first and only then builds and shows the chat screen; any failure on that path ends the MIDlet.
 */
package renralia;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;

import renralia.net.Notice;
import renralia.storage.ByteUtil;
import renralia.storage.Messenger;
import renralia.storage.RecordFile;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class StartupThread extends Thread
{
	/**
	 * Default connection endpoint. fetchConfig replaces it with an operators row for some
	 * description values; it is never used to build the HTTP configuration URLs.
	 */
	public static String serverUrl = "socket://mobileproxy.gadu-gadu.pl:1080";

	/**
	 * Prepended to Messenger.decodeKey() to form the host of every configuration and skin URL.
	 * fetchConfig may change it before the second getinfo URL and before loadResources builds
	 * skinFileUrl, so those URLs must be built after fetchConfig runs.
	 */
	public static String hostPrefix = "mobile.";

	/**
	 * Each row holds a display name, a socket URL and a tag. Row 0 is tried first in automatic
	 * search whatever its tag. Rows from 1 on are offered or tried only when their tag matches the
	 * certificate type, "c" for a signed JAR and "nc" otherwise.
	 */
	public static final String[][] operators = { { "Internet", "socket://mobileproxy.gadu-gadu.pl:1080", "a" },
			{ "WAP Plus", "socket://212.2.96.16:8080", "c" },
			{ "WAP Era", "socket://213.158.194.229:8080", "c" },
			{ "WAP Orange", "socket://192.168.006.102:8080", "c" }, { "WAP Play", "socket://10.10.25.5:8080", "c" } };

	/**
	 * Index of the operators row whose request returned 200. It is set only on that success and
	 * reset to 0 when fetchConfig ends in a generic error.
	 */
	public static int operatorIndex = 0;

	/**
	 * True while a request goes through an operators row past index 0, or when a description
	 * variant in fetchConfig sets it directly.
	 */
	public static boolean proxyEnabled = false;

	/**
	 * Set from platform checks in fetchConfig. While it is true, the description branches leave
	 * safeMode unset, except where they set it for platforms with the nokiae or nokian prefix.
	 */
	private static boolean legacyDevice = false;

	/**
	 * Not read or written anywhere else in this class.
	 */
	private static boolean reservedFlag = false;

	/**
	 * Set by several description branches and by the fallback branch in fetchConfig; never cleared
	 * there.
	 */
	public static boolean wapOperator = false;

	/**
	 * Set only in the fallback description branch of fetchConfig.
	 */
	public static boolean mggMode = false;

	public static boolean showProfileAfterRegistration = false;

	/**
	 * Chosen during fetchConfig. Its value is copied into safeModeActive only when the
	 * configuration request succeeds.
	 */
	public static boolean safeMode = false;

	public static boolean plainHttp = false;

	/**
	 * Mirrors safeMode only after a successful fetchConfig, so it stays false when startup fails.
	 */
	public static boolean safeModeActive = false;

	/**
	 * Supplies the settings store, the UI slot and the core object that run uses in order.
	 */
	private MainMidlet midlet;

	/**
	 * Progress position shared by loadResources and fetchConfig. loadResources resets it to 0 and
	 * advances it once per step. fetchConfig draws at progressStep - 1 so its connection messages
	 * reuse the step shown last rather than advancing the bar.
	 */
	private static int progressStep = 0;

	/**
	 * When false, loadResources skips building the list background image. fetchConfig clears it
	 * for certain platforms and for legacy devices.
	 */
	private static boolean richListsEnabled = true;

	/**
	 * Read from the ERROR application property at the start of loadResources, before fetchConfig
	 * can show it in a dialog.
	 */
	private static String errorText = "";

	/**
	 * Read from the INFO_WAP property in loadResources. fetchConfig shows it when a variant that
	 * requires a phone number gets none.
	 */
	private static String wapInfoText = "";

	/**
	 * This final field and the four that follow are assigned once, in the static initializer, from
	 * MIDlet properties and MainCanvas.getAppInfo.
	 */
	public static final String appDescription;

	public static final String clientVersion;

	public static final String websiteText;

	public static final String vendorText;

	public static final String appVersion;

	/**
	 * Taken from the payment key of the getinfo response. It stays null if startup never reaches a
	 * successful response.
	 */
	public static String paymentUrl = null;

	/**
	 * Taken from the embedded key of the getinfo response on success.
	 */
	public static String embeddedUrl = null;

	/**
	 * Taken from the widgets key of the getinfo response, assigned just before fetchConfig reports
	 * success.
	 */
	public static String widgets = null;

	/**
	 * Filled by fetchConfig from the User-Agent application property, or with an empty string when
	 * that property is absent.
	 */
	public static String userAgent = null;

	// Locale properties
	static String chatLabel;

	/**
	 * Like every label field from here down, it stays null until loadResources copies it from the
	 * locale text. If the locale lacks its key it can remain null, which is why country alone gets
	 * an explicit fallback.
	 */
	static String dialLabel;

	static String addLabel;

	static String removeLabel;

	static String banOnLabel;

	static String banOffLabel;

	static String userInfoLabel;

	static String editContactLabel;

	static String importExportLabel;

	static String archiveLabel;

	static String infoLabel;

	static String configLabel;

	static String helpLabel;

	static String statsLabel;

	static String findLabel;

	static String closeLabel;

	static String extrasLabel;

	public static String microblogLabel;

	static String gamesLabel;

	static String playLabel;

	static String unavailable;

	static String deleteConfirm;

	static String deleteArchiveQuestion;

	static String blockConfirm;

	public static String operatorLabel;

	static String memoryLabel;

	static String switchAccountQuestion;

	static String withLabel;

	public static String deleteAll;

	static String importQuestion;

	static String exportDone;

	static String gameDoYouWantPlayAgain;

	static String gameKeep;

	static String platformLabel;

	static String mgLabel;

	static String blockLabel;

	public static String country;

	public static String activeProfile;

	public static String newAccount;

	public static String selectProfile;

	public static String editAccountTitle;

	public static String defaultName;

	public static String timeZone;

	public static String refreshLabel;

	public static String phoneGroup;

	public static String groups;

	public static String yesLabel;

	public static String noLabel;

	public static String ggGameParseLabel;

	public static String connectingText;

	public static String connectionFailed;

	public static String checkingConnection;

	public static String searchingServer;

	public static String serverFound;

	public static String checkingText;

	public static String importOnGoing;

	public static String importEnd;

	public static String saveContacts;

	public static String connectedText;

	public static String awaitingServer;

	public static String wrongPassword;

	public static String passwordPrompt;

	public static String wrongBlipPassword;

	public static String gettingBlipContacts;

	public static String gettingContacts;

	public static String analyzingText;

	public static String authorizingText;

	public static String defaultDescription;

	public static String menuBack;

	public static String menuBlip;

	public static String menuMain;

	public static String minMenu;

	public static String userName;

	public static String numberLabel;

	public static String accountExists;

	public static String removeProfile;

	public static String removeAccountQuestion;

	public static String menuClose;

	public static String menuWrite;

	public static String menuSend;

	public static String menuOK;

	public static String menuOptions;

	public static String menuEdit;

	public static String menuRemove;

	public static String menuDeleteAll;

	public static String menuSelect;

	public static String menuCancel;

	public static String menuAdvertisement;

	public static String menuStatus;

	public static String menuDescription;

	public static String importServerLabel;

	public static String importFileLabel;

	public static String exportFileLabel;

	public static String exportServerLabel;

	public static String exportQuestion;

	// First line of a list sent to the server; PacketCodec.parseExportList skips lines starting with it
	public static String exportMarker = "GG70ExportString";

	public static String menuDeleteList;

	public static String menuList;

	public static String chattyLabel;

	public static String doNotDisturbLabel;

	public static String availableLabel;

	public static String busyLabel;

	public static String invisibleLabel;

	public static String offlineLabel;

	public static String menuSave;

	public static String moreResultsLabel;

	public static String savePassword;

	public static String archiveFull1;

	public static String archiveFull2;

	public static String archiveEmpty;

	public static String archiveEnableQuestion;

	public static String messageLabel;

	public static String httpError400;

	public static String paymentLabel;

	public static String httpError404;

	public static String httpError406;

	public static String httpError409;

	public static String httpErrorOther;

	public static String connectionError;

	public static String smsError;

	public static String smsError2;

	public static String blocked;

	public static String ignoredInfo;

	public static String allGroup;

	public static String aboutText;

	public static String totalLabel;

	public static String kbUnit;

	public static String sentLabel;

	public static String receivedLabel;

	public static String trafficNote;

	public static String importContacts;

	public static String contactExists;

	public static String firstName;

	public static String surname;

	public static String nick;

	public static String sexMale;

	public static String sexFemale;

	public static String ageFrom;

	public static String toLabel;

	public static String city;

	public static String ggNumber;

	public static String unblock;

	public static String exitQuestion;

	public static String availableOnly;

	public static String badImage;

	public static String lastDesc;

	public static String gameInvitation;

	public static String gameInvitesYou;

	public static String gameDoYouWantPlay;

	public static String gameLoading;

	public static String downloading;

	public static String gameWaiting;

	public static String waitingFor;

	public static String players;

	public static String gameRefused;

	public static String newUserQuestion2;

	public static String registering;

	public static String registrationFailed;

	public static String registrationInvalid;

	public static String registrated;

	public static String password;

	public static String keepUnknown;

	public static String showUnknown;

	public static String autolock;

	public static String locktime;

	public static String voiceGateway;

	public static String email;

	public static String tokenFromPicture;

	public static String loadingToken;

	public static String friendsOnly;

	public static String sounds;

	public static String vibrate;

	public static String captions;

	public static String archives;

	public static String onMsg;

	public static String blipName;

	public static String blipDefaultAvatarUrl;

	public static String blipConfig;

	public static String tokenUrl;

	public static String registerUrl;

	public static String helpText;

	public static String loadingConfig;

	public static String sameDescription;

	public static String blipHelp;

	public static String getAvatars;

	public static String blipUrl;

	public static String blipUsersUrl;

	public static String blipGetUserUrl1;

	public static String blipGetUserUrl2;

	public static String outOfMemory;

	public static String gameError;

	public static String noResults;

	public static String callFailed;

	public static String noPhoneNumber;

	public static String saveOk;

	public static String clean;

	public static String mvnoUser;

	public static String cannotMinimise;

	public static String notConnected;

	public static String genderRequired;

	public static String invalidContact;

	public static String publicCat;

	public static String publicCatComp;

	// Bluetooth Chat labels
	public static String noBluetoothSwitchedOn;

	public static String noPubDirData;

	public static String chatBluetoothOption;

	public static String bluetoothUser;

	public static String bluetoothUserDisconnected;

	public static String newBluetoothConversation;

	public static String bluetoothUnavailable;

	public static String suggestInternetConnection;

	/**
	 * Length of menuIcons. loadResources writes indices 0 to 21, so this value must stay at least
	 * 22.
	 */
	private static int menuIconCount = 22;

	/**
	 * This field and the four after it start empty and are filled from the userinfo block of a
	 * successful getinfo response; platform is filled earlier, from system properties.
	 */
	public static String ip = "";

	public static String port = "";

	public static String msisdn = "";

	public static String operatorName = "";

	public static String platform = "";

	public static String lbUrl = "";

	/**
	 * Created only when the skin text has a menu_icons section with a file; each slot is a crop of
	 * one shared menu icon image.
	 */
	static Image[] menuIcons;

	/**
	 * Rebuilt on each load. It starts with three text-only entries for link prefixes, followed by
	 * one animation per emoticon tag that parses.
	 */
	static Vector emoticons;

	/**
	 * Built only while advEnabled is true. Its height is subtracted from the list area when the
	 * list background is built.
	 */
	static Image bannerImage = null;

	static Image topMenuImage;

	/**
	 * Stays null when rich lists are disabled, memory is short or the list section has no bg
	 * element, so readers must allow for null.
	 */
	static Image listBackground = null;

	/**
	 * Points to the same Image as listBackground whenever the centred list type is used.
	 */
	static Image listBackgroundCentred;

	/**
	 * Built only on double-screen devices, with width and height swapped relative to
	 * listBackground.
	 */
	static Image listBackgroundAlt;

	public static String advUrl = null;

	public static String bannerUrl = null;

	/**
	 * Cleared when the getinfo userinfo has adv equal to 0 or a non-numeric adv value. When false,
	 * no banner image is built.
	 */
	public static boolean advEnabled = true;

	/**
	 * When true, loadResources downloads the skin, locale and emoticon texts again even when the
	 * server ids match the cached ones.
	 */
	private static boolean reloadSkin = false;

	/**
	 * This id and the next two start at -2, a value loadResources never uses for a cache entry (it
	 * uses -1 for a missing one). A missing or unparsable id therefore never matches the cache,
	 * and a download follows.
	 */
	private static int serverSkinId = -2;

	private static int serverLocalId = -2;

	private static int serverEmotsId = -2;

	/**
	 * Twenty status and contact icons, all cropped from the skin image. iconImage reads slots by
	 * index, so the slot order here must match the keys loaded into it.
	 */
	public static Image[] icons;

	/**
	 * A 20 by 20 checkerboard of the list's semi_transparent colour. It stays null when the skin
	 * has no valid value for that key.
	 */
	public static Image semiTransparentImage = null;

	/**
	 * Read from the skin's line_height key. It stays 0 if no skin section is loaded.
	 */
	static int lineHeight = 0;

	public static Image placeholderImage = null;

	/**
	 * Set for certain platforms in fetchConfig. Together with MainCanvas.specialImages, it makes
	 * cropImage rebuild each crop from RGB data.
	 */
	private static boolean resizeFix = false;

	/**
	 * Standard Base64 alphabet, filled in the static initializer. The position of a character is
	 * the 6-bit value it encodes.
	 */
	private static byte[] base64Alphabet;

	/**
	 * Scratch RGB buffer that cropImage reuses across calls. It only grows while loading and is
	 * set to null once all skin images are cut.
	 */
	private static int[] pixelBuffer;

	static
	{
		MainCanvas.getMidlet().getAppProperty("MIDlet-Name");
		// These finals are read from the application descriptor when the class loads, so
		// MainCanvas.getMidlet must already return the running MIDlet the first time StartupThread
		// is used.
		appDescription = MainCanvas.getMidlet().getAppProperty("MIDlet-Description");
		clientVersion = MainCanvas.getAppInfo(false);
		websiteText = MainCanvas.getMidlet().getAppProperty("MIDlet-Info-URL");
		vendorText = MainCanvas.getMidlet().getAppProperty("MIDlet-Vendor");
		appVersion = MainCanvas.getMidlet().getAppProperty("MIDlet-Version");

		// Used only by encodeCredentials. Index 0 is 'A' and index 63 is '/'.
		base64Alphabet = new byte[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
				'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
				'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
				'4', '5', '6', '7', '8', '9', '+', '/' };
	}

	/**
	 * Stores the MIDlet only. All loading happens in run, once the thread is started.
	 */
	public StartupThread(MainMidlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Loads every resource, and on failure calls notifyDestroyed without showing a screen.
	 * Otherwise it prepares the canvas, builds the chat screen, makes it both the current and the
	 * next screen, starts the core, waits for the first frame, and then hands the screen to the
	 * settings store.
	 */
	@Override
	public final void run()
	{
		// loadResources has already shown any error dialog it needs, so a false result just ends
		// the application here.
		if (!loadResources(midlet.settings))
		{
			midlet.notifyDestroyed();
			return;
		}
		MainCanvas.prepare();
		try
		{
			midlet.ui = new ChatScreen();
		} catch (Exception e)
		{
		}
		MainCanvas.setScreen(midlet.ui);
		MainCanvas.setNextScreen(midlet.ui);
		midlet.core.begin();
		// Polls every 10 ms until the canvas reports its first frame or stops running. While the
		// canvas is in screen mode 7, the default commands are reapplied on each pass.
		while ((MainCanvas.frameCount == 0) && MainCanvas.running)
		{
			if (MainCanvas.screenMode == 7)
			{
				MainCanvas.setDefaultCommands();
			}
			MainCanvas.pause(10);
		}
		// Runs only after the first frame has been counted or the canvas has stopped, so the
		// settings store never sees a screen that has not yet been drawn.
		midlet.settings.attachScreen(midlet.ui);
	}

	/**
	 * Builds the text login:pass and returns it Base64 encoded with '=' padding. String.valueOf
	 * turns a null login into "null", and StringBuffer.append does the same with a null pass.
	 * getBytes uses the platform default encoding. Example: "a:b" is the bytes 0x61 0x3A 0x62,
	 * which split into the 6-bit groups 24, 19, 41 and 34 and give "YTpi".
	 */
	public static String encodeCredentials(final String login, final String pass)
	{
		final byte[] buffer = new StringBuffer(String.valueOf(login)).append(":").append(pass).toString().getBytes();
		// Allocates (n / 3 + 1) * 4 bytes, one group more than needed when n is a multiple of 3.
		// Only the first i bytes go into the result. Example: for n = 3, 8 bytes are allocated and
		// 4 are used.
		final byte[] encoded = new byte[(buffer.length / 3 + 1) << 2];
		int i = 0;

		for (int j = 0; j < buffer.length; j += 3)
		{
			int k;
			int bits;
			// k is the number of input bytes left. Three or more form a full group, two produce
			// one '=', and one produces two '='.
			if ((k = buffer.length - j) > 2)
			{
				// Packs three bytes into a 24-bit value. The & 0xff keeps negative bytes from
				// sign-extending into the higher bits.
				bits = ((buffer[j] & 0xff) << 16) | ((buffer[j + 1] & 0xff) << 8) | (buffer[j + 2] & 0xff);
				// The masks pick the top, second, third and fourth 6-bit groups of the 24 bits,
				// and the shifts bring each group down to an alphabet index from 0 to 63.
				encoded[i++] = StartupThread.base64Alphabet[(bits & 16515072) >> 18];
				encoded[i++] = StartupThread.base64Alphabet[(bits & 258048) >> 12];
				encoded[i++] = StartupThread.base64Alphabet[(bits & 4032) >> 6];
				encoded[i++] = StartupThread.base64Alphabet[bits & 63];

				continue;
			}
			if (k == 2)
			{
				// With two bytes left, the missing third byte counts as zero. That yields three
				// real characters and one '='.
				bits = ((buffer[j] & 0xff) << 16) | ((buffer[j + 1] & 0xff) << 8);
				encoded[i++] = StartupThread.base64Alphabet[(bits & 16515072) >> 18];
				encoded[i++] = StartupThread.base64Alphabet[(bits & 258048) >> 12];
				encoded[i++] = StartupThread.base64Alphabet[(bits & 4032) >> 6];
				encoded[i++] = (byte) '=';

				continue;
			}

			// With one byte left, only the first two 6-bit groups carry data; the rest is padding.
			bits = (buffer[j] & 0xff) << 16;
			encoded[i++] = StartupThread.base64Alphabet[(bits & 16515072) >> 18];
			encoded[i++] = StartupThread.base64Alphabet[(bits & 258048) >> 12];
			encoded[i++] = (byte) '=';
			encoded[i++] = (byte) '=';

		}

		return new String(encoded, 0, i);
	}

	/**
	 * Maps a status code to one of the skin icons. For status codes whose icon has an _info
	 * variant, showInfo adds 1 and selects the next slot, which loadResources fills from the
	 * matching _info key. Some codes ignore showInfo, and unlisted codes fall back to slot 6.
	 * Example: status 5 with showInfo gives icons[3], loaded from busy_info. The icons array must
	 * already be filled by loadResources.
	 */
	public static final Image iconImage(final int status, final boolean showInfo)
	{
		final int i = showInfo ? 1 : 0;

		switch (status)
		{
		case 2:
		case 25:
			return StartupThread.icons[0];
		case 3:
			return StartupThread.icons[2];
		case 4:
		case 32:
			return StartupThread.icons[0 + i];
		case 5:
			return StartupThread.icons[2 + i];
		case 6:
			return StartupThread.icons[18];
		case 20:
			return StartupThread.icons[4];
		case 21:
			return StartupThread.icons[6 + i];
		case 22:
			return StartupThread.icons[4 + i];
		case 23:
			return StartupThread.icons[14];
		case 24:
			return StartupThread.icons[14 + i];
		case 33:
			return StartupThread.icons[16];
		case 34:
			return StartupThread.icons[16 + i];
		}
		return StartupThread.icons[6];

	}

	/**
	 * Returns the bytes of record 1 from the named record file. It returns null when open reports
	 * a nonzero result or when anything throws, and callers treat null as no cache.
	 */
	private static byte[] readStorage(final String fileName)
	{
		RecordFile recordFile;
		try
		{
			recordFile = new RecordFile(fileName);
			if (recordFile.open(4, false) != 0)
			{
				return null;
			}
			final byte[] data = recordFile.readBytes(1);
			recordFile.close();
			return data;
		} catch (final Exception e)
		{
			return null;
		}
	}

	/**
	 * Replaces the cached record for fileName with data. Null data returns false without opening
	 * storage. Every caller ignores the result, so a failed cache write never stops startup; the
	 * next start just downloads again.
	 */
	private static boolean writeStorage(final String fileName, final byte[] data)
	{
		if (data == null)
		{
			return false;
		}
		RecordFile recordFile;
		try
		{
			recordFile = new RecordFile(fileName);
			if (recordFile.open(5, false) != 0)
			{
				return false;
			}
			recordFile.writeBytes(data);
			recordFile.close();
			return true;
		} catch (final Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the given region of the image as a new Image. On the RGB path, partly transparent
	 * pixels become fully transparent.
	 */
	private static Image cropImage(final Image image, final int offsetX, final int offsetY, final int width,
			final int height)
	{
		// Some devices need the crop rebuilt from RGB data with cleared semi-transparent pixels
		if (StartupThread.resizeFix || MainCanvas.specialImages)
		{
			final int wh = width * height;
			// Reallocates the shared buffer unless it is already longer than the crop.
			if ((StartupThread.pixelBuffer == null) || (StartupThread.pixelBuffer.length <= wh))
			{
				StartupThread.pixelBuffer = new int[wh];
			}
			image.getRGB(StartupThread.pixelBuffer, 0, width, offsetX, offsetY, width, height);
			for (int q = 0; q < wh; q++)
			{
				// Keeps only fully opaque pixels (alpha 0xff, which shifts to -1) and fully
				// transparent ones; every other pixel becomes 0. Example: 0x80FF0000 shifts to
				// -128 and is cleared.
				if ((((StartupThread.pixelBuffer[q] >> 24) != -1)) && ((StartupThread.pixelBuffer[q] >> 24) != 0))
				{
					StartupThread.pixelBuffer[q] = 0;
				}
			}
			return Image.createRGBImage(StartupThread.pixelBuffer, width, height, true);
		}

		// Plain path: a direct region copy of the source image with no transform.
		return Image.createImage(image, offsetX, offsetY, width, height, 0);
	}

	/**
	 * Looks up element inside the section text, reads four integers (x, y, width, height) and
	 * crops that rectangle from image. Any exception, including one from a null parse result,
	 * yields null. Callers that call methods on the returned part then throw, and loadResources'
	 * outer catch turns that into a failed startup.
	 */
	private static Image skinPart(final Image image, final String section, final String element)
	{
		try
		{
			final String properties;
			if ((properties = MainCanvas.getValue(section, element)) == null)
			{
				return null;
			}
			final int[] values;
			if ((values = MainCanvas.parseInts(properties)) == null)
			{
				new Exception("b\u0142\u0105d przy pobieraniu elementu " + element);
			}
			return cropImage(image, values[0], values[1], values[2], values[3]);
		} catch (final Exception e)
		{
		}
		return null;
	}

	private static final boolean fetchConfig(final Messenger manager, int uin, final int skinId, final int localId,
			final int emotsId)
	{
		final MIDlet midlet = MainCanvas.getMidlet();
		// Reads the MIDlet through the MainCanvas accessor, the same object as the local midlet
		// above.
		if ((userAgent = MainCanvas.getMidlet().getAppProperty("User-Agent")) == null)
		{
			userAgent = "";
		}
		String s;
		// Platform is the lowercased microedition.platform text up to its first '/', or up to its
		// first space when there is no slash, or the whole text when there is neither. Example:
		// "Nokia6230i/2.0" gives "nokia6230i". When the property is missing, platform is empty.
		if ((s = System.getProperty("microedition.platform")) == null)
		{
			platform = "";
		} else
		{
			s = s.toLowerCase();
			int sp;
			if ((sp = s.indexOf("/")) == -1)
			{
				sp = s.indexOf(" ");
			}
			platform = sp != -1 ? s.substring(0, sp) : s;
		}
		final String deviceModel = System.getProperty("device.model");
		// When the platform string is just j2me, the device.model property, lowercased, is used as
		// the platform instead.
		if (platform.equals("j2me") && (deviceModel != null))
		{
			platform = deviceModel.toLowerCase();
		}

		// These models get no rich list background.
		if (platform.indexOf("6670") != -1 || platform.indexOf("6680") != -1 || platform.indexOf("7610") != -1)
		{
			richListsEnabled = false;
		}

		// Platforms on this list get RGB-rebuilt crops in cropImage.
		if (platform.indexOf("nokia 73") != -1 || platform.equals("nokia6230i") || platform.indexOf("okiae") != -1
				|| platform.indexOf("okian") != -1 || platform.indexOf("e60") != -1
				|| platform.indexOf("sgh-u900") != -1 || platform.indexOf("okia6220c") != -1)
		{
			resizeFix = true;
		}

		// Trial mode or the k1 platform marks the device as legacy and turns off rich lists,
		// unless the platform contains okia6220c.
		if ((Messenger.isTrialMode() || platform.equals("k1")) && platform.indexOf("okia6220c") == -1)
		{
			legacyDevice = true;
			richListsEnabled = false;
		}

		// This runs after the legacy check, so the nokiae and nokian prefixes undo it. The ks360
		// check below runs last and can set the flag again.
		if (platform.indexOf("nokiae") != -1 || platform.indexOf("nokian") != -1)
		{
			legacyDevice = false;
		}

		// Tests s, the full lowercased platform property, not the shortened platform value.
		if ((s != null) && (s.indexOf("ks360") != -1))
		{
			legacyDevice = true;
		}

		// Certificate
		int cert = 0;
		// cert is 1 when the descriptor carries a JAR signature property. It is sent as the cert
		// parameter and decides the operator tag, "c" or "nc".
		if (midlet.getAppProperty("MIDlet-Jar-RSA-SHA1") != null)
		{
			cert = 1;
		}
		// This URL uses the hostPrefix in effect on entry. Only the fallback branch uses it; the
		// other branch rebuilds it after changing hostPrefix.
		String url = new StringBuffer("http://").append(hostPrefix).append(Messenger.decodeKey())
				.append("/web/getinfo.php?ggid=").append(uin).append("&skinid=").append(skinId).append("&localid=")
				.append(localId).append("&emotsid=").append(emotsId).append("&type=").append(appDescription)
				.append("&vendor=").append(platform).append("&platform=").append(MainCanvas.getPlatform())
				.append("&ver=").append(clientVersion).append("&cert=").append(cert).append("&sizex=")
				.append(MainCanvas.screenWidth()).append("&sizey=").append(MainCanvas.screenHeight()).toString();
		final String connectMessage = midlet.getAppProperty("CONNECT");
		Notice notice;
		// Description values other than the two checked here use the fixed setup of their variant.
		// Those two fall to the else branch, which probes operators when the first request fails.
		if (!appDescription.equals("mgg") && !appDescription.equals("mggGG"))
		{
			// Each variant below picks an operators row for serverUrl, a host prefix, and the
			// proxy, WAP and plain-HTTP flags. safeMode is set unless the device is legacy.
			// Unrecognised description values skip all of them and keep the defaults.
			if (appDescription.equals("mggPlus") || appDescription.equals("mggTrzy"))
			{
				proxyEnabled = false;
				serverUrl = operators[1][1];
				hostPrefix = "plkgg.";
				wapOperator = true;
				if (!legacyDevice)
				{
					safeMode = true;
				}

				if (platform.indexOf("nokiae") != -1 || platform.indexOf("nokian") != -1)
				{
					safeMode = true;
				}
			} else if (appDescription.equals("mggPlay"))
			{
				proxyEnabled = true;
				serverUrl = operators[4][1];
				hostPrefix = "playgg.";
				plainHttp = true;
				if (!legacyDevice)
				{
					safeMode = true;
				}
			} else if (appDescription.equals("mggOrange"))
			{
				proxyEnabled = true;
				hostPrefix = "orangegg.";
				serverUrl = operators[0][1];
				wapOperator = true;
				if (!legacyDevice)
				{
					safeMode = true;
				}
			} else if (appDescription.equals("mggEra"))
			{
				serverUrl = operators[2][1];
				hostPrefix = "eragg.";
				plainHttp = true;
				if (!legacyDevice)
				{
					safeMode = true;
				}
			}
			// Rebuilt so the request uses the hostPrefix chosen above; the parameters are
			// otherwise the same as the first URL.
			url = new StringBuffer("http://").append(hostPrefix).append(Messenger.decodeKey())
					.append("/web/getinfo.php?ggid=").append(uin).append("&skinid=").append(skinId)
					.append("&localid=").append(localId).append("&emotsid=").append(emotsId).append("&type=")
					.append(appDescription).append("&vendor=").append(platform).append("&platform=")
					.append(MainCanvas.getPlatform()).append("&ver=").append(clientVersion).append("&cert=")
					.append(cert).append("&sizex=").append(MainCanvas.screenWidth()).append("&sizey=")
					.append(MainCanvas.screenHeight()).toString();

			// Single request with a retry argument of 3. There is no operator fallback on this
			// branch.
			notice = manager.connection.requestWithRetry(url, null, "1.1", 3);
			if (appDescription.equals("mggPlus") || appDescription.equals("mggTrzy"))
			{
				// These two variants need a phone number in the response; when it is missing or
				// empty, the WAP info dialog is shown and startup stops.
				final String number = MainCanvas.getValue(notice.text, "msisdn");
				if ((number == null) || number.equals(""))
				{
					MainCanvas.showDialog(null, wapInfoText, midlet.getAppProperty("CLOSE"), null);
					return false;
				}
			}
		} else
		{
			// index records which operators row answered; it is copied to operatorIndex only on
			// success.
			int index = 0;
			if (!legacyDevice)
			{
				safeMode = true;
			}
			plainHttp = true;
			wapOperator = true;
			mggMode = true;
			// Shows the connection message on the step last drawn, so the bar does not advance
			// during the probes.
			MainCanvas.showProgress(progressStep - 1, 25, connectMessage, "", null);
			// A null response or a 403 shows the forbidden dialog, calls setLogin for every stored
			// login, refreshes the lists and fails startup.
			if (((notice = manager.connection.requestWithRetry(url, null, "1.1", 4)) == null) || (notice.code == 403))
			{
				MainCanvas.showDialog(null, midlet.getAppProperty("FORBIDDEN"), midlet.getAppProperty("CLOSE"), null);
				final Vector uins = manager.getLogins();
				for (final Enumeration i = uins.elements(); i.hasMoreElements();)
				{
					manager.setLogin((String) i.nextElement());
				}
				manager.refreshLists();
				return false;
			}
			// Any other non-200 result starts operator selection, limited to rows whose tag
			// matches the certificate type.
			if ((notice == null) || (notice.code != 200))
			{
				String certificateType = "nc";
				if (cert == 1)
				{
					certificateType = "c";
				}
				int counter = 0;
				// Counts matching rows from index 1 on. With none, no choice is offered, and the
				// code falls through to the generic error below.
				for (int i = 1; i < operators.length; i++)
				{
					if ((operators[i][2]).equals(certificateType))
					{
						counter++;
					}
				}
				if (counter != 0)
				{
					// The menu lists the AUTO label first, followed by each matching operator name
					// in table order.
					final String[] names = new String[counter + 1];
					names[0] = midlet.getAppProperty("AUTO");
					int operator = 1;
					for (int i = 1; i < operators.length; i++)
					{
						if ((operators[i][2]).equals(certificateType))
						{
							names[operator++] = operators[i][0];
						}
					}
					String selected;
					// A null selection, meaning the user closed the menu, fails startup without
					// any request.
					if ((selected = MainCanvas.selectOption(midlet.getAppProperty("SELECT_OPERATOR"),
							midlet.getAppProperty("CLOSE"), names)) == null)
					{
						return false;
					}
					// Compares references, so it is true only when selectOption hands back the
					// same String object that getAppProperty returns for AUTO.
					if (selected == midlet.getAppProperty("AUTO"))
					{
						MainCanvas.showDialog(null, midlet.getAppProperty("WAIT_MSG"), midlet.getAppProperty("YES"),
								null);
						proxyEnabled = false;
						// Tries row 0 and then each matching row in order, one attempt each,
						// stopping at the first 200. The URL stays the same; between attempts only
						// index, proxyEnabled and the progress label change. Example: on a signed
						// JAR with row 0 failing, the next row tagged "c" is tried.
						for (int i = 0; ((notice == null) || (notice.code != 200)) && (i < operators.length); i++)
						{
							if ((operators[i][2]).equals(certificateType) || (i == 0))
							{
								index = i;
								if (i > 0)
								{
									proxyEnabled = true;
								}
								MainCanvas.showProgress(progressStep - 1, 25, connectMessage, operators[i][0], null);
								notice = manager.connection.requestWithRetry(url, null, "1.1", 1);
							}
						}
					} else
					{
						// A manual choice makes one request on the first row whose name and tag
						// both match, with a retry argument of 3.
						for (int i = 1; i < operators.length; i++)
						{
							if ((operators[i][0].equals(selected)) && operators[i][2].equals(certificateType))
							{
								index = i;
								proxyEnabled = true;
								MainCanvas.showProgress(progressStep - 1, 25, connectMessage, operators[i][0], null);
								notice = manager.connection.requestWithRetry(url, null, "1.1", 3);
								break;
							}
						}
					}
					// Stores the winning row; a failed probe leaves operatorIndex as it was.
					if ((notice != null) && (notice.code == 200))
					{
						operatorIndex = index;
					}
				}
			}
		}

		// Success path: read configuration and userinfo, set ads and reload, check for an upgrade,
		// then return true.
		if ((notice != null) && (notice.code == 200))
		{
			final String userInfo = MainCanvas.unquote(MainCanvas.getValue(notice.text, "userinfo"));

			byte[] platformConfig;
			String config;
			// Once a platform configuration is cached it is always preferred, so the server's
			// config value is read and stored only on the first successful run.
			if ((platformConfig = StartupThread.readStorage("platformConfig")) == null)
			{
				config = MainCanvas.getValue(notice.text, "config");

				StartupThread.writeStorage("platformConfig", ByteUtil.toBytes(config));
			} else
			{

				config = ByteUtil.fromBytes(platformConfig);
			}
			// Applied before the rest of userinfo is read, whether the configuration came from the
			// cache or the server.
			MainCanvas.applyConfig(config);

			ip = MainCanvas.unquote(MainCanvas.getValue(userInfo, "ip"));
			port = MainCanvas.unquote(MainCanvas.getValue(userInfo, "port"));
			MainCanvas.getValue(userInfo, "host");
			msisdn = MainCanvas.unquote(MainCanvas.getValue(userInfo, "msisdn"));
			operatorName = MainCanvas.unquote(MainCanvas.getValue(userInfo, "operator"));
			lbUrl = MainCanvas.unquote(MainCanvas.getValue(userInfo, "lbUrl"));
			MainCanvas.getValue(userInfo, "recommendApp");
			try
			{
				// All three ids parse inside one try. Any failure resets all three to -2, which
				// forces loadResources to download the skin, locale and emoticons.
				serverSkinId = Integer.valueOf(MainCanvas.unquote(MainCanvas.getValue(userInfo, "skinid")))
						.intValue();
				serverLocalId = Integer.valueOf(MainCanvas.unquote(MainCanvas.getValue(userInfo, "localid")))
						.intValue();
				serverEmotsId = Integer.valueOf(MainCanvas.unquote(MainCanvas.getValue(userInfo, "emotsid")))
						.intValue();
			} catch (final Exception e)
			{
				serverSkinId = -2;
				serverLocalId = -2;
				serverEmotsId = -2;
			}

			try
			{
				// A missing adv value or any non-zero number turns ads on and takes the banner and
				// ad URLs. 0 turns them off, and non-numeric text throws and also turns them off.
				String adv;
				// ustawienie reklamy: brak adv lub adv != 0
				if (((adv = MainCanvas.getValue(userInfo, "adv")) == null) || (Integer.valueOf(adv).intValue() != 0))
				{
					StartupThread.bannerUrl = MainCanvas.getValue(userInfo, "bannerUrl");
					StartupThread.advUrl = MainCanvas.getValue(userInfo, "advUrl");
					StartupThread.advEnabled = true;
				} else if (Integer.valueOf(adv).intValue() == 0)
				{
					StartupThread.advEnabled = false;
				}

			} catch (final Exception e)
			{
				StartupThread.advEnabled = false;
			}

			try
			{
				// Only a present non-zero reload value forces downloads; a missing or non-numeric
				// value leaves reloadSkin false.
				String reload;
				// ustawienie reload
				if (((reload = MainCanvas.getValue(userInfo, "reload")) != null)
						&& (Integer.valueOf(reload).intValue() != 0))
				{
					StartupThread.reloadSkin = true;
				} else
				{
					StartupThread.reloadSkin = false;
				}

			} catch (final Exception e)
			{
				StartupThread.reloadSkin = false;
			}

			embeddedUrl = MainCanvas.getValue(notice.text, "embedded");
			paymentUrl = MainCanvas.getValue(notice.text, "payment");
			final String newVersion = MainCanvas.getValue(notice.text, "ver");
			final String currentVersion = midlet.getAppProperty("MIDlet-Version");
			// Offers an upgrade only when both versions are present and parseVersion ranks the
			// server's higher.
			if ((newVersion != null) && (currentVersion != null)
					&& (ByteUtil.parseVersion(newVersion) > ByteUtil.parseVersion(currentVersion)))
			{
				if (MainCanvas.showDialog(null, midlet.getAppProperty("NEW_VERSION"), midlet.getAppProperty("YES"),
						midlet.getAppProperty("NO")))
				{
					final String upgradeUrl;
					// Accepting opens the upgrade URL and fails startup, so run ends the MIDlet.
					// With no URL, startup continues on the current version.
					if ((upgradeUrl = MainCanvas.unquote(MainCanvas.getValue(userInfo, "newVersionUrl"))) != null)
					{
						MainCanvas.openUrl(upgradeUrl);
						return false;
					}
				}
			}
			// Negated on each successful configuration fetch.
			Messenger.sessionSign = -Messenger.sessionSign;
			safeModeActive = StartupThread.safeMode;
			StartupThread.widgets = MainCanvas.getValue(notice.text, "widgets");

			return true;
		}
		// Reached only after a non-200 result. A 403 gets the same forbidden handling as in the
		// fallback branch.
		if (notice.code == 403)
		{
			MainCanvas.showDialog(null, midlet.getAppProperty("FORBIDDEN"), midlet.getAppProperty("CLOSE"), null);
			final Vector uins = manager.getLogins();
			for (final Enumeration i = uins.elements(); i.hasMoreElements();)
			{
				manager.setLogin((String) i.nextElement());
			}
			manager.refreshLists();
			return false;
		}
		// Any other failure resets the operator choice and shows the generic error text read in
		// loadResources.
		operatorIndex = 0;
		MainCanvas.showDialog(null, errorText, midlet.getAppProperty("CLOSE"), null);
		return false;
	}

	/**
	 * Returns a width by height image with the source placed by the alignment strings, centred by
	 * default, and the space around it filled from the source's own borders. The four quadrants
	 * around the anchor point are painted with the source's four corner pixels. The top and bottom
	 * rows and the left and right columns are then repeated outward, and the image is drawn on
	 * top. Example: width 240, image width 40, hAlign "right" gives pointX 220, imageX1 200 and
	 * imageX2 240, so no right stripe is drawn and the left stripe fills columns 0 to 199.
	 */
	private static final Image borderedImage(final Image image, final int width, final int height, final String hAlign,
			final String vAlign)
	{
		final Image icon = Image.createImage(width, height);
		final Graphics g = icon.getGraphics();
		int pointX = width >> 1;
		int pointY = height >> 1;
		if (hAlign != null)
		{
			if (hAlign.equals("right"))
			{
				pointX = width - (image.getWidth() >> 1);
			} else if (hAlign.equals("left"))
			{
				pointX = image.getWidth() >> 1;
			}
		}
		if (vAlign != null)
		{
			if (vAlign.equals("bottom"))
			{
				pointY = height - (image.getHeight() >> 1);
			} else if (vAlign.equals("top"))
			{
				pointY = image.getHeight() >> 1;
			}
		}
		// Halving uses integer shifts, so an odd image size leaves the extra pixel on the right or
		// bottom side.
		final int imageX1 = pointX - (image.getWidth() >> 1), imageY1 = pointY - (image.getHeight() >> 1), imageX2 = imageX1
				+ image.getWidth(), imageY2 = imageY1 + image.getHeight();
		// One-pixel buffer reused for each corner colour read.
		final int[] rgbData = new int[1];

		// Top-left border fill
		image.getRGB(rgbData, 0, 1, 0, 0, 1, 1);
		g.setColor(rgbData[0]);
		g.fillRect(0, 0, pointX, pointY);

		// Top-right border fill
		image.getRGB(rgbData, 0, 1, image.getWidth() - 1, 0, 1, 1);
		g.setColor(rgbData[0]);
		g.fillRect(pointX, 0, width - pointX, pointY);

		// Bottom-right border fill
		image.getRGB(rgbData, 0, 1, image.getWidth() - 1, image.getHeight() - 1, 1, 1);
		g.setColor(rgbData[0]);
		// The lower quadrants start one row below pointY. The stripes and the image drawn
		// afterwards paint over the corner fills wherever they overlap.
		g.fillRect(pointX, pointY + 1, width - pointX, height - pointY);

		// Bottom-left border fill
		image.getRGB(rgbData, 0, 1, 0, image.getHeight() - 1, 1, 1);
		g.setColor(rgbData[0]);
		g.fillRect(0, pointY + 1, pointX, height - pointY);

		// Top border stripe
		final Image stripe0 = Image.createImage(image, 0, 0, image.getWidth(), 1, 0);
		// Each stripe is drawn after every corner fill, so it replaces the fill colour in the band
		// level with the image and leaves the fill only in the corners beyond it.
		for (int i = 0; i < imageY1; i++)
		{
			g.drawImage(stripe0, imageX1, i, 0);
		}

		// Bottom border stripe
		final Image stripe1 = Image.createImage(image, 0, image.getHeight() - 1, image.getWidth(), 1, 0);
		for (int i = imageY2; i < height; i++)
		{
			g.drawImage(stripe1, imageX1, i, 0);
		}

		// Right border stripe
		final Image stripe2 = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
		for (int i = imageX2; i < width; i++)
		{
			g.drawImage(stripe2, i, imageY1, 0);
		}

		// Left border stripe
		final Image stripe3 = Image.createImage(image, 0, 0, 1, image.getHeight(), 0);
		for (int i = 0; i < imageX1; i++)
		{
			g.drawImage(stripe3, i, imageY1, 0);
		}

		// Icon
		g.drawImage(image, imageX1, imageY1, 0);

		return icon;
	}

	/**
	 * Loads everything the UI needs. It reads cached skin, locale and emoticon texts with their
	 * ids, runs fetchConfig, downloads each text whose server id differs or when reload is set,
	 * copies the locale labels, builds the emoticons and fonts, cuts the skin images and icons,
	 * and installs them on MainCanvas. It returns false on any missing piece or on any exception,
	 * and most steps show progress on the way.
	 */
	private static boolean loadResources(final Messenger manager)
	{
		progressStep = 0;
		try
		{
			final MIDlet midlet = MainCanvas.getMidlet();
			final String wait = midlet.getAppProperty("WAIT");
			StartupThread.errorText = midlet.getAppProperty("ERROR");
			StartupThread.wapInfoText = midlet.getAppProperty("INFO_WAP");

			// status 1 means the saved app version is missing or differs. The cached skin and
			// locale texts and the cached font, skin and menu images are then ignored. It is also
			// set to 1 after a new skin download, so the images are fetched to match.
			int status = 0;
			String version;
			if ((((version = manager.savedVersion) == null)) || (!version.equals(StartupThread.appVersion)))
			{
				status = 1;
			}
			final int scrW = MainCanvas.screenWidth();
			final int scrH = MainCanvas.screenHeight();
			String skin = null, local = null, emots = null;
			int skinId = -1, localId = -1, emotsId = -1;
			String sinfo = null, linfo = null, einfo = null;

			// Load skin from the RMS storage
			final byte[] storage = (status == 0) ? readStorage("skin") : null;

			// An unreadable or missing skin_id leaves skinId at -1, which never equals a valid
			// server id, so the skin is downloaded.
			if (storage != null)
			{
				sinfo = ByteUtil.fromBytes(storage);
				try
				{
					skinId = Integer.parseInt(MainCanvas.getValue(sinfo, "skin_id"));
				} catch (final Exception e)
				{
					skinId = -1;
				}
			}

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			byte[] bytes;
			bytes = (status == 0) ? readStorage("local") : null;
			if (bytes != null)
			{
				linfo = ByteUtil.fromBytes(bytes);
				try
				{
					localId = Integer.parseInt(MainCanvas.getValue(linfo, "local_id"));
				} catch (final Exception e)
				{
					localId = -1;
				}
			}

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			byte[] emotsBytes;
			// The emoticon text is read from cache even when status is 1; only its id comparison
			// and the asciiSmilesChanged flag decide whether its image is refetched.
			if ((emotsBytes = readStorage("emots")) != null)
			{
				einfo = ByteUtil.fromBytes(emotsBytes);
				try
				{
					emotsId = Integer.parseInt(MainCanvas.getValue(einfo, "emots_id"));
				} catch (final Exception e)
				{
					emotsId = -1;
				}
			}

			System.gc();

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			// Fetch version and update links
			if (!fetchConfig(manager, manager.profileUin, skinId, localId, emotsId))
			{
				return false;
			}

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);
			// Built after fetchConfig so it uses the host prefix that fetchConfig chose.
			final String skinFileUrl = new StringBuffer("http://").append(hostPrefix).append(Messenger.decodeKey())
					.append("/skin/").toString();
			final int sizex = MainCanvas.screenWidth();
			final int sizey = MainCanvas.screenHeight();

			String dataUrl = new StringBuffer(skinFileUrl).append("getskin.php?sizex=").append(sizex).append("&sizey=")
					.append(sizey).append("&vendor=").append(platform).append("&skinid=")
					.append(StartupThread.serverSkinId).append("&ggid=").append(manager.profileUin).append("&type=")
					.append(appDescription).toString();

			// Fetch skin configuration from the server
			if ((StartupThread.serverSkinId == skinId) && !reloadSkin)
			{
				// The ids match and no reload is requested, so the cached text is reused. With
				// nothing cached, skin stays null and startup fails just below.
				if (sinfo != null)
				{
					skin = sinfo;
				}
			} else
			{
				// 200 and 304 are the only accepted codes; anything else shows the error dialog
				// and fails startup. A 304 falls back to the cached text, if there is any.
				final Notice notice = manager.connection.requestWithRetry(dataUrl, null, "1.1", 3);
				if ((notice.code != 200) && (notice.code != 304))
				{
					MainCanvas.showDialog(null, errorText, midlet.getAppProperty("CLOSE"), null);
					return false;
				}
				if (notice.code == 200)
				{
					skin = notice.text;
					writeStorage("skin", ByteUtil.toBytes(skin));
					// A new skin text means the cached images may no longer match it, so every
					// image below is fetched again.
					status = 1;
				} else if (sinfo != null)
				{
					skin = sinfo;
				}
			}
			if (skin == null)
			{
				return false;
			}

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			dataUrl = new StringBuffer(skinFileUrl).append("getlocal.php?local=").append(StartupThread.serverLocalId)
					.append("&ggid=").append(manager.profileUin).append("&type=").append(appDescription).toString();
			// Same rule as the skin, except that a new locale does not change status.
			if ((StartupThread.serverLocalId == localId) && !reloadSkin)
			{
				if (linfo != null)
				{
					local = linfo;
				}
			} else
			{
				final Notice notice = manager.connection.requestWithRetry(dataUrl, null, "1.1", 3);
				if ((notice.code != 200) && (notice.code != 304))
				{
					MainCanvas.showDialog(null, errorText, midlet.getAppProperty("CLOSE"), null);
					return false;
				}
				if (notice.code == 200)
				{
					local = notice.text;

					writeStorage("local", ByteUtil.toBytes(local));
				} else if (linfo != null)
				{
					local = linfo;
				}
			}
			if (local == null)
			{
				return false;
			}

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			// Load locale
			MainCanvas.okLabel = MainCanvas.getValue(local, "ok");
			// From here the locale text is copied into labels. Calls whose result is not kept only
			// look the key up.
			MainCanvas.noLabel = MainCanvas.getValue(local, "cancel");
			MainCanvas.lockedMessage = MainCanvas.getValue(local, "screen_saver");
			MainCanvas.unlockHint = MainCanvas.getValue(local, "screen_saver_touch_screen");
			MainCanvas.editHint = MainCanvas.getValue(local, "edit");
			StartupThread.menuRemove = MainCanvas.getValue(local, "menuRemove");

			chatLabel = MainCanvas.getValue(local, "chat");
			dialLabel = MainCanvas.getValue(local, "dial");
			addLabel = MainCanvas.getValue(local, "add");
			removeLabel = MainCanvas.getValue(local, "remove");
			banOnLabel = MainCanvas.getValue(local, "banOn");
			banOffLabel = MainCanvas.getValue(local, "banOff");
			userInfoLabel = MainCanvas.getValue(local, "userInfo");
			editContactLabel = MainCanvas.getValue(local, "editContact");
			importExportLabel = MainCanvas.getValue(local, "importExport");
			archiveLabel = MainCanvas.getValue(local, "archive");
			infoLabel = MainCanvas.getValue(local, "info");
			configLabel = MainCanvas.getValue(local, "config");
			helpLabel = MainCanvas.getValue(local, "help");
			statsLabel = MainCanvas.getValue(local, "stats");
			findLabel = MainCanvas.getValue(local, "find");
			closeLabel = MainCanvas.getValue(local, "close");
			extrasLabel = MainCanvas.getValue(local, "extras");
			microblogLabel = MainCanvas.getValue(local, "blip");
			gamesLabel = MainCanvas.getValue(local, "games");
			playLabel = MainCanvas.getValue(local, "play");
			unavailable = MainCanvas.getValue(local, "optionUnavailable");
			deleteConfirm = MainCanvas.getValue(local, "deleteConfirm");
			blockConfirm = MainCanvas.getValue(local, "blockConfirm");
			deleteArchiveQuestion = MainCanvas.getValue(local, "deleteArchive");
			operatorLabel = MainCanvas.getValue(local, "operator");
			memoryLabel = MainCanvas.getValue(local, "memory");
			platformLabel = MainCanvas.getValue(local, "model");
			switchAccountQuestion = MainCanvas.getValue(local, "relogin");
			withLabel = MainCanvas.getValue(local, "with");
			deleteAll = MainCanvas.getValue(local, "deleteAll");

			importQuestion = MainCanvas.getValue(local, "importNotification");
			exportDone = MainCanvas.getValue(local, "contactsSavedToFile");

			gameDoYouWantPlayAgain = MainCanvas.getValue(local, "gameDoYouWantPlayAgain");
			gameKeep = MainCanvas.getValue(local, "gameKeep");

			mgLabel = MainCanvas.getValue(local, "mg");
			blockLabel = MainCanvas.getValue(local, "block");

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			// country is the only label with a fallback; a missing key gives "pl".
			StartupThread.country = MainCanvas.getValue(local, "country");
			if (StartupThread.country == null)
			{
				StartupThread.country = "pl";
			}
			timeZone = MainCanvas.getValue(local, "timeZone");
			StartupThread.defaultName = MainCanvas.getValue(local, "defaultName");
			StartupThread.activeProfile = MainCanvas.getValue(local, "activeProfile");
			StartupThread.newAccount = MainCanvas.getValue(local, "newProfile");
			StartupThread.selectProfile = MainCanvas.getValue(local, "selectProfile");
			StartupThread.editAccountTitle = MainCanvas.getValue(local, "editProfile");
			StartupThread.refreshLabel = MainCanvas.getValue(local, "refresh");

			StartupThread.phoneGroup = MainCanvas.getValue(local, "phoneGroup");
			MainCanvas.getValue(local, "groupName");
			StartupThread.groups = MainCanvas.getValue(local, "groups");
			MainCanvas.getValue(local, "editGroups");
			MainCanvas.getValue(local, "groupExists");

			StartupThread.yesLabel = MainCanvas.getValue(local, "yes");
			StartupThread.noLabel = MainCanvas.getValue(local, "no");

			StartupThread.ggGameParseLabel = MainCanvas.getValue(local, "GG_GAME_PARSE");

			StartupThread.connectingText = MainCanvas.getValue(local, "connecting");
			StartupThread.connectionFailed = MainCanvas.getValue(local, "connectionFailed");
			StartupThread.checkingConnection = MainCanvas.getValue(local, "checkingConnection");
			StartupThread.searchingServer = MainCanvas.getValue(local, "searchingServer");
			StartupThread.serverFound = MainCanvas.getValue(local, "serverFound");
			StartupThread.checkingText = MainCanvas.getValue(local, "checking");
			StartupThread.importOnGoing = MainCanvas.getValue(local, "importOnGoing");
			StartupThread.importEnd = MainCanvas.getValue(local, "importEnd");
			StartupThread.saveContacts = MainCanvas.getValue(local, "saveContacts");
			StartupThread.connectedText = MainCanvas.getValue(local, "connected");
			StartupThread.awaitingServer = MainCanvas.getValue(local, "awaitingServer");
			StartupThread.wrongPassword = MainCanvas.getValue(local, "wrongPassword");
			StartupThread.passwordPrompt = MainCanvas.getValue(local, "passwordPrompt");
			StartupThread.wrongBlipPassword = MainCanvas.getValue(local, "wrongBlipPassword");
			StartupThread.gettingBlipContacts = MainCanvas.getValue(local, "gettingBlipContacts");
			StartupThread.gettingContacts = MainCanvas.getValue(local, "gettingContacts");
			MainCanvas.getValue(local, "gettingAvatar");
			StartupThread.defaultDescription = MainCanvas.getValue(local, "defaultDescription");
			MainCanvas.getValue(local, "noDescLabel");
			StartupThread.analyzingText = MainCanvas.getValue(local, "analyzing");
			StartupThread.authorizingText = MainCanvas.getValue(local, "authorizing");
			MainCanvas.getValue(local, "unauthorized");
			StartupThread.menuBack = MainCanvas.getValue(local, "menuBack");
			StartupThread.menuBlip = MainCanvas.getValue(local, "menuBlip");
			StartupThread.menuMain = MainCanvas.getValue(local, "menuMain");
			StartupThread.minMenu = MainCanvas.getValue(local, "minMenu");
			MainCanvas.getValue(local, "recommend");
			StartupThread.userName = MainCanvas.getValue(local, "userName");
			StartupThread.numberLabel = MainCanvas.getValue(local, "number");
			MainCanvas.getValue(local, "profileName");

			StartupThread.accountExists = MainCanvas.getValue(local, "profileExists");
			StartupThread.removeProfile = MainCanvas.getValue(local, "removeProfile");
			StartupThread.removeAccountQuestion = MainCanvas.getValue(local, "removeProfileQuestion");
			StartupThread.menuClose = MainCanvas.getValue(local, "menuClose");
			MainCanvas.getValue(local, "menuShow");
			StartupThread.menuWrite = MainCanvas.getValue(local, "menuWrite");
			StartupThread.menuSend = MainCanvas.getValue(local, "menuSend");
			StartupThread.menuOK = MainCanvas.getValue(local, "menuOK");
			StartupThread.menuOptions = MainCanvas.getValue(local, "menuOptions");
			StartupThread.menuEdit = MainCanvas.getValue(local, "menuEdit");
			StartupThread.menuRemove = MainCanvas.getValue(local, "menuRemove");
			StartupThread.menuDeleteAll = MainCanvas.getValue(local, "menuRemoveAllArch");
			StartupThread.menuSelect = MainCanvas.getValue(local, "menuSelect");
			StartupThread.menuCancel = MainCanvas.getValue(local, "menuCancel");
			StartupThread.menuAdvertisement = MainCanvas.getValue(local, "menuAdvertisement");
			StartupThread.menuStatus = MainCanvas.getValue(local, "menuStatus");
			StartupThread.voiceGateway = MainCanvas.getValue(local, "voiceGateway");
			StartupThread.menuDescription = MainCanvas.getValue(local, "menuDescription");

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);
			MainCanvas.getValue(local, "menuPhoneImport");
			StartupThread.importServerLabel = MainCanvas.getValue(local, "menuServerImport");
			StartupThread.importFileLabel = MainCanvas.getValue(local, "menuFileImport");
			StartupThread.exportFileLabel = MainCanvas.getValue(local, "menuFileExport");
			MainCanvas.getValue(local, "exported");
			StartupThread.exportServerLabel = MainCanvas.getValue(local, "menuServerExport");
			StartupThread.exportQuestion = MainCanvas.getValue(local, "exportQuestion");
			MainCanvas.getValue(local, "menuServerDeleteList");
			StartupThread.menuDeleteList = MainCanvas.getValue(local, "menuDeleteList");
			StartupThread.menuList = MainCanvas.getValue(local, "menuList");
			StartupThread.chattyLabel = MainCanvas.getValue(local, "menuChatMe");
			StartupThread.doNotDisturbLabel = MainCanvas.getValue(local, "menuDnd");
			StartupThread.availableLabel = MainCanvas.getValue(local, "menuAvailable");
			StartupThread.busyLabel = MainCanvas.getValue(local, "menuBusy");
			StartupThread.invisibleLabel = MainCanvas.getValue(local, "menuInvisible");
			StartupThread.offlineLabel = MainCanvas.getValue(local, "menuNotAvailable");
			StartupThread.menuSave = MainCanvas.getValue(local, "menuSave");
			StartupThread.moreResultsLabel = MainCanvas.getValue(local, "menuMoreResults");
			MainCanvas.getValue(local, "unknownUser");
			StartupThread.savePassword = MainCanvas.getValue(local, "savePassword");
			StartupThread.archiveFull1 = MainCanvas.getValue(local, "archiveFull1");
			StartupThread.archiveFull2 = MainCanvas.getValue(local, "archiveFull2");
			StartupThread.archiveEmpty = MainCanvas.getValue(local, "archiveEmpty");
			StartupThread.archiveEnableQuestion = MainCanvas.getValue(local, "archiveEnableQuestion");
			StartupThread.messageLabel = MainCanvas.getValue(local, "message");
			StartupThread.paymentLabel = MainCanvas.getValue(local, "payment");
			MainCanvas.getValue(local, "paymentMvno");
			StartupThread.httpError400 = MainCanvas.getValue(local, "httpError400");
			MainCanvas.getValue(local, "httpError401");
			MainCanvas.getValue(local, "httpError402");
			StartupThread.httpError404 = MainCanvas.getValue(local, "httpError404");
			StartupThread.httpError406 = MainCanvas.getValue(local, "httpError406");
			StartupThread.httpError409 = MainCanvas.getValue(local, "httpError409");
			StartupThread.httpErrorOther = MainCanvas.getValue(local, "httpErrorOther");
			StartupThread.connectionError = MainCanvas.getValue(local, "connectionError");
			StartupThread.smsError = MainCanvas.getValue(local, "smsError");
			StartupThread.smsError2 = MainCanvas.getValue(local, "smsError2");
			StartupThread.blocked = MainCanvas.getValue(local, "blocked");
			StartupThread.ignoredInfo = MainCanvas.getValue(local, "ignoredInfo");
			StartupThread.allGroup = MainCanvas.getValue(local, "allGroup");
			StartupThread.aboutText = MainCanvas.getValue(local, "copyrights");
			MainCanvas.getValue(local, "appType");
			MainCanvas.getValue(local, "versionString");
			MainCanvas.getValue(local, "file");
			StartupThread.totalLabel = MainCanvas.getValue(local, "dataAmount");
			StartupThread.kbUnit = MainCanvas.getValue(local, "kiloBytes");
			StartupThread.sentLabel = MainCanvas.getValue(local, "sent");
			StartupThread.receivedLabel = MainCanvas.getValue(local, "reveived");
			StartupThread.trafficNote = MainCanvas.getValue(local, "aproximatedData");
			StartupThread.importContacts = MainCanvas.getValue(local, "importContacts");
			MainCanvas.getValue(local, "importPhoneContacts");
			StartupThread.contactExists = MainCanvas.getValue(local, "contactExists");
			StartupThread.firstName = MainCanvas.getValue(local, "firstname");
			StartupThread.surname = MainCanvas.getValue(local, "surname");
			StartupThread.nick = MainCanvas.getValue(local, "nick");
			StartupThread.sexMale = MainCanvas.getValue(local, "sexMale");
			StartupThread.sexFemale = MainCanvas.getValue(local, "sexFemale");
			StartupThread.ageFrom = MainCanvas.getValue(local, "ageFrom");
			StartupThread.toLabel = MainCanvas.getValue(local, "to");
			StartupThread.city = MainCanvas.getValue(local, "city");
			StartupThread.ggNumber = MainCanvas.getValue(local, "ggNumber");
			MainCanvas.getValue(local, "gg");
			MainCanvas.getValue(local, "sms");
			StartupThread.exitQuestion = MainCanvas.getValue(local, "exitRequest");
			StartupThread.unblock = MainCanvas.getValue(local, "unblock");
			StartupThread.availableOnly = MainCanvas.getValue(local, "availableOnly");

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			MainCanvas.getValue(local, "menuMG");
			MainCanvas.getValue(local, "menuMGAdd");
			MainCanvas.getValue(local, "menuMGAddPhoto");
			MainCanvas.getValue(local, "menuSendFile");
			MainCanvas.getValue(local, "upload");
			MainCanvas.getValue(local, "toBig");

			StartupThread.badImage = MainCanvas.getValue(local, "badImage");
			StartupThread.lastDesc = MainCanvas.getValue(local, "lastDesc");

			MainCanvas.getValue(local, "uploadSuccessful");
			MainCanvas.getValue(local, "uploadUnSuccessful");
			MainCanvas.getValue(local, "MGloginFailed");
			MainCanvas.getValue(local, "MGlogging");

			MainCanvas.getValue(local, "gameInvitationTile");
			StartupThread.gameInvitation = MainCanvas.getValue(local, "gameInvitation");
			StartupThread.gameInvitesYou = MainCanvas.getValue(local, "gameInvitesYou");
			StartupThread.gameDoYouWantPlay = MainCanvas.getValue(local, "gameDoYouWantPlay");
			StartupThread.gameLoading = MainCanvas.getValue(local, "gameLoading");
			StartupThread.downloading = MainCanvas.getValue(local, "downloading");
			StartupThread.gameWaiting = MainCanvas.getValue(local, "gameWaiting");
			StartupThread.waitingFor = MainCanvas.getValue(local, "waitingFor");
			StartupThread.players = MainCanvas.getValue(local, "players");
			StartupThread.gameRefused = MainCanvas.getValue(local, "gameRefused");
			StartupThread.newUserQuestion2 = MainCanvas.getValue(local, "newUserQuestion2");
			MainCanvas.getValue(local, "register");

			StartupThread.registering = MainCanvas.getValue(local, "registerOnGoing");
			StartupThread.registrationFailed = MainCanvas.getValue(local, "registrationFailed");
			StartupThread.registrationInvalid = MainCanvas.getValue(local, "wrongRegistrationData");
			StartupThread.registrated = MainCanvas.getValue(local, "registrated");
			StartupThread.password = MainCanvas.getValue(local, "password");
			StartupThread.keepUnknown = MainCanvas.getValue(local, "keepUnknown");
			StartupThread.showUnknown = MainCanvas.getValue(local, "showUnknown");
			StartupThread.autolock = MainCanvas.getValue(local, "autolock");
			StartupThread.locktime = MainCanvas.getValue(local, "locktime");

			StartupThread.email = MainCanvas.getValue(local, "email");
			MainCanvas.getValue(local, "mobilePhone");
			MainCanvas.getValue(local, "fixedPhone");
			StartupThread.tokenFromPicture = MainCanvas.getValue(local, "tokenFromPicture");
			MainCanvas.getValue(local, "newNumber");
			StartupThread.loadingToken = MainCanvas.getValue(local, "loadingToken");
			StartupThread.friendsOnly = MainCanvas.getValue(local, "friendsOnly");
			StartupThread.sounds = MainCanvas.getValue(local, "sounds");
			StartupThread.vibrate = MainCanvas.getValue(local, "vibrate");
			MainCanvas.getValue(local, "autoconnect");
			StartupThread.captions = MainCanvas.getValue(local, "captions");
			StartupThread.archives = MainCanvas.getValue(local, "archives");
			StartupThread.onMsg = MainCanvas.getValue(local, "onMsg");
			MainCanvas.getValue(local, "initStatus");

			MainCanvas.getValue(local, "AD_SERVER");

			StartupThread.blipName = MainCanvas.getValue(local, "blipName");
			StartupThread.blipDefaultAvatarUrl = MainCanvas.getValue(local, "BLIP_DEFAULT_AVATAR_URL");
			StartupThread.blipConfig = MainCanvas.getValue(local, "blipConfig");

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);
			MainCanvas.getValue(local, "MG_PHOTO_UPLOAD_URL");
			MainCanvas.getValue(local, "MG_LOGIN_URL");
			MainCanvas.getValue(local, "BLIP_LOGIN_URL");
			StartupThread.tokenUrl = MainCanvas.getValue(local, "TOKEN_URL");
			StartupThread.registerUrl = MainCanvas.getValue(local, "REGISTER_URL");

			MainCanvas.getValue(local, "notEnoughMemory");

			StartupThread.helpText = MainCanvas.getValue(local, "helpWindow");
			MainCanvas.getValue(local, "noGames");

			MainCanvas.getValue(local, "mgTopic");
			MainCanvas.getValue(local, "mgText");
			StartupThread.noResults = MainCanvas.getValue(local, "noResults");
			StartupThread.callFailed = MainCanvas.getValue(local, "cannotCall");
			StartupThread.noPhoneNumber = MainCanvas.getValue(local, "noCalls");
			StartupThread.saveOk = MainCanvas.getValue(local, "saveOk");
			MainCanvas.getValue(local, "saveFail");
			MainCanvas.getValue(local, "sendPhoto");
			StartupThread.clean = MainCanvas.getValue(local, "clean");
			MainCanvas.getValue(local, "mvnoUserInfo");
			StartupThread.mvnoUser = MainCanvas.getValue(local, "mvnoUser");
			MainCanvas.getValue(local, "enter");

			StartupThread.loadingConfig = MainCanvas.getValue(local, "loadingConfig");
			StartupThread.sameDescription = MainCanvas.getValue(local, "sameDescription");
			StartupThread.blipHelp = MainCanvas.getValue(local, "blipHelp");
			StartupThread.getAvatars = MainCanvas.getValue(local, "getAvatars");
			StartupThread.blipUrl = MainCanvas.getValue(local, "BLIP_URL");
			StartupThread.blipUsersUrl = MainCanvas.getValue(local, "BLIP_USERS_URL");
			MainCanvas.getValue(local, "BLIP_UPDATES_URL");
			StartupThread.blipGetUserUrl1 = MainCanvas.getValue(local, "BLIP_GET_USER_URL1");
			StartupThread.blipGetUserUrl2 = MainCanvas.getValue(local, "BLIP_GET_USER_URL2");

			MainCanvas.getValue(local, "OUT_OF_MEMORY_TITLE");
			StartupThread.outOfMemory = MainCanvas.getValue(local, "OUT_OF_MEMORY");
			StartupThread.gameError = MainCanvas.getValue(local, "GAME_ERROR");
			MainCanvas.getValue(local, "makeFoto");
			MainCanvas.getValue(local, "sendToBlip");
			MainCanvas.getValue(local, "sendToMG");
			MainCanvas.getValue(local, "saveToFile");
			MainCanvas.getValue(local, "photoBlipDescr");
			MainCanvas.getValue(local, "photoSize");
			MainCanvas.getValue(local, "photoError");
			StartupThread.cannotMinimise = MainCanvas.getValue(local, "cantMin");
			StartupThread.notConnected = MainCanvas.getValue(local, "onlineOnly");
			MainCanvas.getValue(local, "contactsSync");
			StartupThread.genderRequired = MainCanvas.getValue(local, "noGender");
			StartupThread.invalidContact = MainCanvas.getValue(local, "noData");

			StartupThread.publicCat = MainCanvas.getValue(local, "publicCat");
			StartupThread.publicCatComp = MainCanvas.getValue(local, "publicCatComp");
			StartupThread.noBluetoothSwitchedOn = MainCanvas.getValue(local, "noBluetoothSwitchedOn");
			StartupThread.noPubDirData = MainCanvas.getValue(local, "noPubDirData");
			StartupThread.chatBluetoothOption = MainCanvas.getValue(local, "chatBluetoothOption");
			StartupThread.bluetoothUser = MainCanvas.getValue(local, "bluetoothUser");
			StartupThread.bluetoothUserDisconnected = MainCanvas.getValue(local, "bluetoothUserDisconnected");
			StartupThread.newBluetoothConversation = MainCanvas.getValue(local, "newBluetoothConversation");
			StartupThread.bluetoothUnavailable = MainCanvas.getValue(local, "bluetoothUnavailable");
			StartupThread.suggestInternetConnection = MainCanvas.getValue(local, "suggestInternetConnection");

			System.gc();

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			boolean asciiSmilesChanged = false;
			// Fetch EMOTS info
			dataUrl = new StringBuffer(skinFileUrl).append("emots.php?emots=").append(StartupThread.serverEmotsId)
					.append("&ggid=").append(manager.profileUin).append("&type=").append(appDescription).toString();

			// Unlike the skin and locale steps, a failed emoticon download does not stop startup.
			// It falls back to the cached text, or to no emoticons at all.
			if ((StartupThread.serverEmotsId == emotsId) && !reloadSkin)
			{
				if (einfo != null)
				{
					emots = einfo;
				}
			} else
			{
				final Notice notice = manager.connection.requestWithRetry(dataUrl, null, "1.1", 3);

				if (notice.code == 200)
				{
					// A freshly downloaded emoticon text makes the code skip the cached emoticon
					// image and fetch it again.
					asciiSmilesChanged = true;
					emots = notice.text;
					writeStorage("emots", ByteUtil.toBytes(emots));
				} else if (einfo != null)
				{
					emots = einfo;
				}
			}

			MainCanvas.showProgress(progressStep++, 25, wait, null, null);

			// Fetch EMOTS images from the server and extract them if EMOTS
			// info exists
			if ((emots != null) && (emots.length() > 0))
			{
				// The image file name is taken from the emoticon text and appended to skinFileUrl
				// when downloading.
				final String emotsFileName = MainCanvas.getValue(emots, "file");
				Image emotsImage = null;
				byte[] emotsData;

				// If we only pulled out EMOTS image name info, attempt
				// to load the image from the RMS storage
				if ((!asciiSmilesChanged) && ((emotsData = readStorage("emotsImg")) != null))
				{
					try
					{
						// An unreadable cached image leaves emotsImage null, which triggers the
						// download below.
						emotsImage = Image.createImage(emotsData, 0, emotsData.length);
					} catch (final Exception e)
					{
					}
				}

				// If we fetched new EMOTS info or the image was not in RMS
				// storage already, fetch the image from the server and write
				// it to the RMS storage
				if (emotsImage == null)
				{
					emotsData = manager.connection.fetchImageBytes(new StringBuffer(skinFileUrl).append(emotsFileName)
							.toString());
					writeStorage("emotsImg", emotsData);
					emotsImage = Image.createImage(emotsData, 0, emotsData.length);
				}
				emoticons = new Vector();

				// These three text-only entries come before all image emoticons, so link prefixes
				// stay at the start of the list.
				emoticons.addElement(ImageAnimation.forText("www.", 1, 0L, 0));
				emoticons.addElement(ImageAnimation.forText("http://", 1, 0L, 0));
				emoticons.addElement(ImageAnimation.forText("https://", 1, 0L, 0));

				final String tags = MainCanvas.getValue(emots, "tags");
				// offset starts at the opening quote of the first tag name. The name runs from the
				// next character to the following quote.
				int offset = tags.indexOf("\"");
				String emoticon;
				int[] coords;
				Image image;

				while (offset != -1)
				{
					offset++;
					// The loop below steps over four quotes (the name's closing quote, the value's
					// two quotes and the next name's opening quote), so offset lands on the next
					// name or becomes -1. Example: in "x":"…","y" the name x is read and offset
					// stops at the quote before y.
					emoticon = tags.substring(offset, tags.indexOf(34, offset));

					// Skip to the opening quote of the next tag
					for (int i = 0; i < 4; i++)
					{
						offset = tags.indexOf(34, offset + 1);
					}

					// The value holds x, y, frame width, frame height and frame count, with the
					// frames placed side by side in the emoticon image. A tag whose value does not
					// parse is skipped.
					if ((coords = MainCanvas.parseInts(MainCanvas.getValue(tags, emoticon))) != null)
					{
						// A different flag value is used when the tag has more than one frame.
						int flags = 65536;

						if (coords[4] > 1)
						{
							flags = 1114112;
						}

						final ImageAnimation ani = ImageAnimation.forFrames(null, coords[2], coords[3], flags);

						// Split the global image into smaller images and store
						// them in a vector, marking their borders
						ani.setText(emoticon);

						// Frame i is cut at x + i * frameWidth on the same row. Example: coords
						// 0,16,16,16,3 cut frames at x = 0, 16 and 32 with y = 16.
						for (int i = 0; i < coords[4]; i++)
						{
							image = cropImage(emotsImage, coords[0] + i * coords[2], coords[1], coords[2], coords[3]);

							ani.children.addElement(image);
						}
						ani.finish();
						emoticons.addElement(ani);
					}
				}
				System.gc();
			}

			// Load fonts
			Image fontImage;
			int fontIndex = 0;
			// Starts at the first "font" key; a skin without one throws here and fails startup.
			// Each pass reads the first font value, then drops that many leading characters so the
			// next pass finds a later font entry. The loop ends when no "font" text remains.
			String skinTemp = skin.substring(skin.indexOf("\"font\""), skin.length());

			while (skinTemp.indexOf("font") != -1)
			{
				final String source = MainCanvas.getValue(skinTemp, "font");
				skinTemp = skinTemp.substring(source.length(), skinTemp.length());
				final String fontFileName = MainCanvas.getValue(source, "file");
				final int fontHeight = Integer.parseInt(MainCanvas.getValue(source, "height"));
				final String widthsStr = MainCanvas.getValue(source, "widths");
				final String rangesStr = MainCanvas.getValue(source, "ranges");
				final byte[] widths = MainCanvas.parseBytes(widthsStr);
				int[] ranges = MainCanvas.parseInts(rangesStr);
				// regional_chars takes precedence, and single is the fallback.
				String singleStr = MainCanvas.getValue(source, "regional_chars");

				if (singleStr == null)
				{
					singleStr = MainCanvas.getValue(source, "single");
				}

				// Without ranges the font covers -1 to 127 by default.
				if (ranges == null)
				{
					ranges = new int[] { -1, 127 };
				}

				if (singleStr != null)
				{
					// Each extra character c is added as the pair c, c + 1 after the existing
					// ranges. Example: a character with code 261 adds 261 and 262.
					final int[] temp = new int[ranges.length + (singleStr.length() << 1)];

					int counter;
					for (counter = 0; counter < ranges.length; counter++)
					{
						temp[counter] = ranges[counter];
					}

					int i;
					char value;
					for (i = 0; i < singleStr.length(); i++)
					{
						value = singleStr.charAt(i);

						temp[counter] = value;

						temp[counter + 1] = value + 1;

						counter += 2;
					}

					ranges = temp;
				}

				// A font with no file name or no widths, or a zero screen height, fails the whole
				// startup.
				if ((fontFileName == null) || (ranges == null) || (scrH == 0) || (widths == null))
				{
					return false;
				}
				// Cached per position as font0, font1 and so on, so reordering fonts in the skin
				// mixes up cached images until status becomes 1.
				final String fontName = new StringBuffer("font").append(fontIndex).toString();

				fontImage = null;
				// If we only pulled out font info, attempt to load the font
				// image from the RMS storage
				MainCanvas.showProgress(progressStep++, 25, wait, null, null);
				if ((status == 0) && ((bytes = readStorage(fontName)) != null))
				{
					try
					{
						fontImage = Image.createImage(bytes, 0, bytes.length);
					} catch (final Exception e)
					{
					}
				}

				// If we fetched new skin info or the font image was not in RMS
				// storage already, fetch the font image from the server and
				// write it to the RMS storage
				if (fontImage == null)
				{
					bytes = manager.connection.fetchImageBytes(new StringBuffer(skinFileUrl).append(fontFileName).toString());
					writeStorage(fontName, bytes);
					fontImage = Image.createImage(bytes, 0, bytes.length);
				}

				if (fontImage == null)
				{
					return false;
				}

				// Fonts are registered in the order they appear in the skin text.
				MainCanvas.addFont(fontImage, ranges, widths, fontHeight);
				MainCanvas.showProgress(progressStep++, 25, wait, null, null);
				fontIndex++;
			}

			System.gc();

			// Fetch skin info from the server and extract it if it exists
			final String skinSection = MainCanvas.getValue(skin, "skin");
			final String skinFile = MainCanvas.getValue(skinSection, "file");

			// The skin section and its image file are required; without them the method returns
			// false at the end.
			if ((skinSection != null) && (skinFile != null))
			{
				lineHeight = Integer.parseInt(MainCanvas.getValue(skinSection, "line_height"));

				int borderWidth;
				// Default border is 1/40 of the screen width (240 gives 6), replaced by the skin's
				// border value when it parses.
				borderWidth = MainCanvas.screenWidth() / 40;
				try
				{
					borderWidth = Integer.parseInt(MainCanvas.getValue(skinSection, "border"));
				} catch (final Exception e)
				{
				}
				MainCanvas.setBorder(borderWidth);

				// Forty shared UI slots. Every slot must be non-null before setSkinImages is
				// called, which the loop near the end checks.
				final Image[] allImages = new Image[40];

				// Twenty icon slots, filled further down and read by iconImage.
				icons = new Image[20];

				Image imageTemp = null;

				// If we only pulled out skin info, attempt to load the skin
				// image from the RMS storage
				if ((status == 0) && ((bytes = readStorage("skinImg")) != null))
				{
					try
					{
						imageTemp = Image.createImage(bytes, 0, bytes.length);
					} catch (final Exception e)
					{
					}
				}

				// If we fetched new skin info or the image was not in RMS
				// storage already, fetch the skin image from the server and
				// write it to the RMS storage
				if (imageTemp == null)
				{
					// Downloaded when status is 1 or the cached image is missing or unreadable,
					// and written back to the cache.
					bytes = manager.connection.fetchImageBytes(new StringBuffer(skinFileUrl).append(skinFile).toString());
					writeStorage("skinImg", bytes);
					imageTemp = Image.createImage(bytes, 0, bytes.length);
				}

				if (imageTemp == null)
				{
					return false;
				}

				MainCanvas.showProgress(progressStep++, 25, wait, null, null);

				String section;
				Image part;
				int barWidth;

				// Prepare the banner image (needed only for the
				// advertisement client version)
				if (advEnabled)
				{
					// Built only with ads on, because the banner height is later subtracted from
					// the list area.
					section = MainCanvas.getValue(skinSection, "adv");

					part = skinPart(imageTemp, section, "bg");

					// A part 1 pixel wide or high is used as it is; larger parts are tiled to the
					// bar width.
					if ((part.getWidth() > 1) && (part.getHeight() > 1))
					{
						final int height = Integer.parseInt(MainCanvas.getValue(section, "height"));
						// A part narrower than a quarter of the screen is tiled to the largest
						// multiple of its width that fits in that quarter; otherwise the bar is
						// the full screen width. Example: scrW 240 and part width 7 give 60 / 7 *
						// 7 = 56.
						barWidth = part.getWidth() < scrW >> 2 ? (scrW >> 2) / part.getWidth() * part.getWidth()
								: scrW;

						bannerImage = MainCanvas.tileImage(part, barWidth, height);
					} else
					{
						bannerImage = part;
					}
				}

				// Prepare the top label bar image
				section = MainCanvas.getValue(skinSection, "top_menu");

				part = skinPart(imageTemp, section, "bg");

				// Same width rule as the banner, with the height taken from the top_menu section.
				barWidth = part.getWidth() < scrW >> 2 ? (scrW >> 2) / part.getWidth() * part.getWidth() : scrW;

				topMenuImage = MainCanvas.tileImage(part, barWidth,
						Integer.parseInt(MainCanvas.getValue(section, "height")));

				// Prepare the function soft label bar images
				section = MainCanvas.getValue(skinSection, "bottom_menu");

				part = skinPart(imageTemp, section, "bg");

				barWidth = part.getWidth() < scrW >> 2 ? (scrW >> 2) / part.getWidth() * part.getWidth() : scrW;

				allImages[27] = MainCanvas.tileImage(part, barWidth,
						Integer.parseInt(MainCanvas.getValue(section, "height")));

				section = MainCanvas.getValue(skinSection, "tab");

				final int tabHeight = Integer.parseInt(MainCanvas.getValue(section, "height"));
				final int tabWidth = Integer.parseInt(MainCanvas.getValue(section, "width"));
				MainCanvas.showProgress(progressStep++, 25, wait, null, null);

				// Slots 28 and 29 hold the normal and focused tab images, each tiled to the tab
				// size from the skin.
				allImages[28] = MainCanvas.tileImage(skinPart(imageTemp, section, "normal"), tabWidth, tabHeight);

				allImages[29] = MainCanvas.tileImage(skinPart(imageTemp, section, "focus"), tabWidth, tabHeight);

				part = skinPart(imageTemp, section, "bg");

				barWidth = part.getWidth() < scrW >> 2 ? (scrW >> 2) / part.getWidth() * part.getWidth() : scrW;

				allImages[30] = MainCanvas.tileImage(part, barWidth, tabHeight);
				allImages[31] = skinPart(imageTemp, section, "left_arrow");

				allImages[32] = skinPart(imageTemp, section, "right_arrow");

				// Prepare the list background image
				final String listSection = MainCanvas.getValue(skinSection, "list");

				System.gc();
				// Measured right after gc. The list background is built only when free memory
				// exceeds 4 bytes per screen pixel plus 51200, rich lists are on and the memory
				// level is not the one value excluded. Example: 240 by 320 needs more than 358400
				// bytes.
				final long freeMemory = Runtime.getRuntime().freeMemory();
				MainCanvas.showProgress(progressStep++, 25, wait, null, null);
				// The list background is built only when enough memory is free
				if (richListsEnabled
						&& (freeMemory > (((MainCanvas.screenWidth() * MainCanvas.screenHeight()) << 2) + 51200))
						&& (MainCanvas.getMemoryLevel() != 563200))
				{
					// A missing bg element leaves listBackground as it was and does not fail
					// startup.
					if ((part = skinPart(imageTemp, listSection, "bg")) != null)
					{
						Integer.parseInt(MainCanvas.getValue(listSection, "height"));
						final String listType;

						// Centred types get one bordered image filling the list area; any other
						// type tiles the part.
						if (((listType = MainCanvas.getValue(listSection, "type")) != null)
								&& (listType.equals("centred") || listType.equals("centered") || listType
										.equals("one")))
						{
							final String vAlign = MainCanvas.getValue(listSection, "v_align");

							final String hAlign = MainCanvas.getValue(listSection, "h_align");
							int listHeight;
							// The list area is the screen height minus the top bar, also minus the
							// bottom bar unless screen mode is 7. Example: 320 - 20 - 20 gives
							// 280, then the banner height is removed when ads are on.
							if (MainCanvas.screenMode != 7)
							{
								listHeight = scrH - topMenuImage.getHeight() - allImages[27].getHeight();
								allImages[30].getHeight();
							} else
							{
								listHeight = scrH - topMenuImage.getHeight();
								allImages[27].getHeight();
								allImages[30].getHeight();
							}

							if (advEnabled)
							{
								listHeight -= bannerImage.getHeight();
							}
							MainCanvas.showProgress(progressStep++, 25, wait, null, null);
							// Sized to the whole screen width and the list height computed above.
							listBackground = borderedImage(part, scrW, listHeight, hAlign, vAlign);

							listBackgroundCentred = listBackground;

							if (MainCanvas.doubleScreen)
							{
								// For the alternate orientation the screen width serves as the
								// height and the screen height as the width.
								int altHeight = scrW - topMenuImage.getHeight() - allImages[27].getHeight();
								allImages[30].getHeight();

								if (advEnabled)
								{
									altHeight -= bannerImage.getHeight();
								}
								listBackgroundAlt = borderedImage(part, scrH, altHeight, hAlign, vAlign);
							}
						} else
						{
							// Tiles to the largest multiple of the part size that fits in half the
							// screen. Example: scrW 240 and part width 25 give 120 / 25 * 25 =
							// 100.
							listBackground = MainCanvas.tileImage(part, (scrW >> 1) / part.getWidth()
									* part.getWidth(), (scrH >> 1) / part.getHeight() * part.getHeight());
						}
					}
				} else
				{
					// Set to null so that readers see no background when memory is short or rich
					// lists are off.
					listBackground = null;
				}

				// Default list colour, kept when bg_color is missing or not valid hex.
				int color = -8355712;
				try
				{
					// The parsed RGB gets a full alpha byte. Example: "336699" becomes 0xff336699.
					color = 0xff000000 | Integer.parseInt(MainCanvas.getValue(listSection, "bg_color"), 16);
				} catch (final Exception e)
				{
				}
				MainCanvas.setListColor(color);

				allImages[39] = skinPart(imageTemp, listSection, "bar");

				try
				{
					// A missing or invalid semi_transparent value throws and leaves
					// semiTransparentImage null without failing startup.
					color = 0xff000000 | Integer.parseInt(MainCanvas.getValue(listSection, "semi_transparent"), 16);

					final int[] rgbBuffer = new int[20 * 20];

					// Checkerboard of the given color and transparent pixels
					for (int i = 0; i < rgbBuffer.length; i++)
					{
						// (i + row % 2) % 2 is 0 or 1, giving the colour or a fully transparent 0,
						// and the parity shifts on each row. Example: in row 0, pixel 1 is
						// coloured; in row 1, pixel 20 is coloured.
						rgbBuffer[i] = (i + i / 20 % 2) % 2 * color;
					}

					semiTransparentImage = Image.createRGBImage(rgbBuffer, 20, 20, true);
				} catch (final Exception e)
				{
				}

				MainCanvas.showProgress(progressStep++, 25, wait, null, null);
				// Prepare the scroll bar images
				section = MainCanvas.getValue(skinSection, "horisontal_scroll");
				final Image hScrollImage = skinPart(imageTemp, section, "scroll");
				// Scroll parts are tiled to a quarter of the screen along their length and keep
				// their own thickness.
				allImages[18] = MainCanvas.tileImage(hScrollImage, scrW >> 2, hScrollImage.getHeight());

				final Image hScrollBackground = skinPart(imageTemp, section, "bg");
				allImages[19] = MainCanvas.tileImage(hScrollBackground, scrW >> 2, hScrollBackground.getHeight());
				allImages[20] = skinPart(imageTemp, section, "border");

				section = MainCanvas.getValue(skinSection, "vertical_scroll");

				final Image vScrollImage = skinPart(imageTemp, section, "scroll");
				allImages[21] = MainCanvas.tileImage(vScrollImage, vScrollImage.getWidth(), scrH >> 2);

				final Image vScrollBackground = skinPart(imageTemp, section, "bg");
				allImages[22] = MainCanvas.tileImage(vScrollBackground, vScrollBackground.getWidth(), scrH >> 2);

				allImages[23] = skinPart(imageTemp, section, "border");

				// Prepare the choice menu item images
				section = MainCanvas.getValue(skinSection, "select");
				// In the select frame, the even slots 0 to 6 are the corners and the odd slots 1
				// to 7 are the edges between them, clockwise from the top left.
				allImages[0] = skinPart(imageTemp, section, "top_left");
				allImages[2] = skinPart(imageTemp, section, "top_right");
				allImages[4] = skinPart(imageTemp, section, "bottom_right");
				allImages[6] = skinPart(imageTemp, section, "bottom_left");

				// Horizontal edges are tiled to a quarter of the screen width, vertical edges to a
				// sixteenth of its height. Example: height 320 gives 20.
				int edgeWidth = scrW >> 2;

				part = skinPart(imageTemp, section, "top");

				allImages[1] = MainCanvas.tileImage(part, edgeWidth, part.getHeight());

				part = skinPart(imageTemp, section, "bottom");

				allImages[5] = MainCanvas.tileImage(part, edgeWidth, part.getHeight());

				int edgeHeight = scrH >> 4;

				part = skinPart(imageTemp, section, "right");

				allImages[3] = MainCanvas.tileImage(part, part.getWidth(), edgeHeight);

				part = skinPart(imageTemp, section, "left");

				allImages[7] = MainCanvas.tileImage(part, part.getWidth(), edgeHeight);

				part = skinPart(imageTemp, section, "bg");

				if ((part.getWidth() > 1) && (part.getHeight() > 1))
				{
					allImages[8] = MainCanvas.tileImage(part, scrW >> 2, scrH >> 2);
				} else
				{
					allImages[8] = part;
				}

				MainCanvas.showProgress(progressStep++, 25, wait, null, null);

				section = MainCanvas.getValue(skinSection, "window");
				// The window frame uses slots 9 to 16 in the same corner and edge pattern as the
				// select frame, with its background in slot 17.
				allImages[9] = skinPart(imageTemp, section, "top_left");
				allImages[11] = skinPart(imageTemp, section, "top_right");
				allImages[13] = skinPart(imageTemp, section, "bottom_right");
				allImages[15] = skinPart(imageTemp, section, "bottom_left");

				edgeWidth = scrW >> 2;

				part = skinPart(imageTemp, section, "top");

				allImages[10] = MainCanvas.tileImage(part, edgeWidth, part.getHeight());

				part = skinPart(imageTemp, section, "bottom");

				allImages[14] = MainCanvas.tileImage(part, edgeWidth, part.getHeight());

				edgeHeight = scrH >> 4;

				part = skinPart(imageTemp, section, "right");

				allImages[12] = MainCanvas.tileImage(part, part.getWidth(), edgeHeight);

				part = skinPart(imageTemp, section, "left");

				allImages[16] = MainCanvas.tileImage(part, part.getWidth(), edgeHeight);

				part = skinPart(imageTemp, section, "bg");

				if ((part.getWidth() > 1) && (part.getHeight() > 1))
				{
					allImages[17] = MainCanvas.tileImage(part, scrW >> 2, scrH >> 2);
				} else
				{
					allImages[17] = part;
				}

				section = MainCanvas.getValue(skinSection, "edit");
				part = skinPart(imageTemp, section, "edit");

				// The edit field body is tiled to a quarter of the screen width, with its right
				// and left caps in slots 25 and 26.
				allImages[24] = MainCanvas.tileImage(part, scrW >> 2, part.getHeight());

				allImages[25] = skinPart(imageTemp, section, "right");
				allImages[26] = skinPart(imageTemp, section, "left");

				// Prepare the check box images
				section = MainCanvas.getValue(skinSection, "check_box");
				allImages[33] = skinPart(imageTemp, section, "unchecked");
				allImages[34] = skinPart(imageTemp, section, "checked");

				// Prepare the progress bar images
				section = MainCanvas.getValue(skinSection, "progress_bar");

				allImages[35] = skinPart(imageTemp, section, "left");
				allImages[38] = skinPart(imageTemp, section, "right");
				part = skinPart(imageTemp, section, "progress");
				allImages[36] = MainCanvas.tileImage(part, scrW >> 2, part.getHeight());
				part = skinPart(imageTemp, section, "bg");
				allImages[37] = MainCanvas.tileImage(part, MainCanvas.screenWidth() >> 1, part.getHeight());

				// Check whether correct images were loaded
				for (int i = 0; i < allImages.length; i++)
				{
					// Any empty slot, from a missing skin element, fails startup before the images
					// are installed.
					if (allImages[i] == null)
					{
						return false;
					}
				}
				MainCanvas.showProgress(progressStep++, 25, wait, null, null);

				section = MainCanvas.getValue(skinSection, "icons");

				// Status icons come in pairs, with the plain icon in an even slot and its _info
				// variant in the next one. iconImage depends on this layout.
				StartupThread.icons[0] = skinPart(imageTemp, section, "avail");
				StartupThread.icons[1] = skinPart(imageTemp, section, "avail_info");
				StartupThread.icons[2] = skinPart(imageTemp, section, "busy");
				StartupThread.icons[3] = skinPart(imageTemp, section, "busy_info");
				StartupThread.icons[4] = skinPart(imageTemp, section, "invis");
				StartupThread.icons[5] = skinPart(imageTemp, section, "invis_info");
				StartupThread.icons[6] = skinPart(imageTemp, section, "notavail");
				StartupThread.icons[7] = skinPart(imageTemp, section, "notavail_info");
				StartupThread.icons[8] = skinPart(imageTemp, section, "msg");
				StartupThread.icons[9] = skinPart(imageTemp, section, "blip");
				StartupThread.icons[10] = skinPart(imageTemp, section, "dial");
				StartupThread.icons[11] = skinPart(imageTemp, section, "phone");
				StartupThread.icons[12] = skinPart(imageTemp, section, "tel");

				StartupThread.icons[14] = skinPart(imageTemp, section, "chatme");
				StartupThread.icons[15] = skinPart(imageTemp, section, "chatme_info");
				StartupThread.icons[16] = skinPart(imageTemp, section, "dnd");
				StartupThread.icons[17] = skinPart(imageTemp, section, "dnd_info");
				StartupThread.icons[18] = skinPart(imageTemp, section, "blockedme");
				StartupThread.icons[19] = skinPart(imageTemp, section, "blockbyme");

				// Slot 13 is a transformed copy of the avail icon rather than a separate skin
				// element.
				StartupThread.icons[13] = ByteUtil.transformImage(skinPart(imageTemp, section, "avail"), 1);

				MainCanvas.showProgress(progressStep++, 25, wait, null, null);

				// Prepare the menu icon images
				final String menuSection = MainCanvas.getValue(skin, "menu_icons");

				System.gc();

				// menu_icons is read from the top level of the skin text, not from the skin
				// section.
				final String menuFile = MainCanvas.getValue(menuSection, "file");

				if ((menuSection != null) && (menuFile != null))
				{
					// A new array is built on each load; the indices below must stay below
					// menuIconCount.
					menuIcons = new Image[menuIconCount];

					Image menuIconsImage = null;

					System.gc();
					// If we only pulled out skin info, attempt to load the menu
					// icons image from the RMS storage
					if ((status == 0) && ((bytes = readStorage("menuIconsImg")) != null))
					{
						try
						{
							menuIconsImage = Image.createImage(bytes, 0, bytes.length);
						} catch (final Exception e)
						{
						}
					}

					MainCanvas.showProgress(progressStep++, 25, wait, null, null);

					// If we fetched new skin info or the image was not in RMS
					// storage already, fetch the menu icons image from the
					// server and write it to the RMS storage
					if (menuIconsImage == null)
					{
						bytes = manager.connection.fetchImageBytes(new StringBuffer(skinFileUrl).append(menuFile).toString());
						writeStorage("menuIconsImg", bytes);
						menuIconsImage = Image.createImage(bytes, 0, bytes.length);
					}

					// Only menu_icons with its own image file completes startup; without it the
					// method returns false.
					if (menuIconsImage == null)
					{
						return false;
					}
					MainCanvas.showProgress(progressStep++, 25, wait, null, null);

					menuIcons[0] = skinPart(menuIconsImage, menuSection, "chat");
					menuIcons[1] = skinPart(menuIconsImage, menuSection, "dial");
					menuIcons[2] = skinPart(menuIconsImage, menuSection, "add");
					menuIcons[3] = skinPart(menuIconsImage, menuSection, "remove");
					menuIcons[4] = skinPart(menuIconsImage, menuSection, "ban");
					menuIcons[5] = skinPart(menuIconsImage, menuSection, "user_info");
					menuIcons[6] = skinPart(menuIconsImage, menuSection, "edit");
					menuIcons[7] = skinPart(menuIconsImage, menuSection, "import_export");
					menuIcons[8] = skinPart(menuIconsImage, menuSection, "archive");
					menuIcons[9] = skinPart(menuIconsImage, menuSection, "info");
					menuIcons[10] = skinPart(menuIconsImage, menuSection, "config");
					menuIcons[11] = skinPart(menuIconsImage, menuSection, "help");
					menuIcons[12] = skinPart(menuIconsImage, menuSection, "stats");
					menuIcons[13] = skinPart(menuIconsImage, menuSection, "find");
					menuIcons[14] = skinPart(menuIconsImage, menuSection, "close");
					menuIcons[15] = skinPart(menuIconsImage, menuSection, "extras");
					menuIcons[16] = skinPart(menuIconsImage, menuSection, "blip");
					menuIcons[17] = skinPart(menuIconsImage, menuSection, "games");
					menuIcons[18] = skinPart(menuIconsImage, menuSection, "mg");
					menuIcons[19] = skinPart(menuIconsImage, menuSection, "block");
					menuIcons[20] = skinPart(menuIconsImage, menuSection, "min");
					menuIcons[21] = skinPart(menuIconsImage, menuSection, "recommend");
					MainCanvas.showProgress(progressStep++, 25, wait, null, null);

					// Set the skin images
					MainCanvas.setSkinImages(allImages);

					// release the RGB crop buffer
					StartupThread.pixelBuffer = null;
					// True only after the skin images are installed and the crop buffer is
					// released.
					return true;
				}
				return false;
			}
			return false;
		} catch (final Exception e)
		{
			// Any exception during loading, including one from a null skin part, ends startup as a
			// failure.
			return false;
		}
	}
}
