/*
 * Drives one logged-in emulator session of account 1001 through the phone functions by simulated
 * key presses. The tests run in name order, so state carries from one to the next: the lock time
 * set in d is used in f, and z ends the MIDlet, so it has to come last. grid and settings move
 * from the contact list to the menu grid and back, and message waits for a peer's text and the
 * sound that follows it. Results are checked through the shared Messenger, MainCanvas statics,
 * record stores and the phone log. The log's length is taken before each action, so only new
 * entries are matched.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import renralia.storage.ByteUtil;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;
import renralia.storage.RecordFile;
import stubs.PhoneFunctions;

/**
 * The phone's functions (dial, sounds and vibration, minimise, lock, pause and resume, exit)
 * and the settings, help, about and traffic screens, in one
 * session of 1001 who lists Bob; exit comes last. The call, SMS and sound stand-ins write the
 * phone log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneFunctionsTest {
    /**
     * The Messenger singleton taken after login; the tests read contacts, settings flags and
     * traffic counters through it.
     */
    private static Messenger m;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        Phone.newAccount(1001, "secret1", -6);
        // Closes the alerts up to the import-end one, so the contact list is reachable before the
        // first test runs.
        Phone.closeAlerts(StartupThread.importEnd);
        m = Messenger.getInstance();
    }

    /** From the contact list, with the row of the contact (0: none) selected, fires a grid icon. */
    private static void grid(int uin, String icon) throws Exception {
        // Waits for the contact list first, because selecting a row and pressing -6 opens the grid
        // only from there.
        Phone.waitFor("the contact list", 10, () -> MainCanvas.getCurrentScreen() == ChatScreen.getInstance());
        // A uin of 0 keeps the current focus, for icons that act on no particular contact.
        if (uin != 0) {
            Phone.focusOn(w -> w.getValue() == uin);
        }
        Phone.press(-6);
        Phone.waitFor("the menu grid", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen);
        // settle lets the grid finish appearing before focus moves; the icon is then found by its
        // label text.
        Phone.settle();
        Phone.focusOn(w -> icon.equals(w.getText()));
        Phone.press(-5);
    }

    /** Opens the settings, fires the options with these labels (a check box toggles) and saves. */
    private static void settings(String... options) throws Exception {
        grid(0, StartupThread.configLabel);
        // The lock-time label is taken as the sign that the settings form is up.
        Phone.waitFor("the settings", 10, () -> screen().contains(StartupThread.locktime));
        // Each label is fired with -5, so a check box flips from its current state rather than
        // being set to a value.
        for (String o : options) {
            Phone.focusOn(w -> o.equals(w.getText()));
            Phone.press(-5);
        }
        // -6 saves the form and returns to the contact list.
        Phone.press(-6);
        Phone.waitFor("the contact list", 10, () -> MainCanvas.getCurrentScreen() == ChatScreen.getInstance());
    }

    private static String screen() {
        return Phone.text(MainCanvas.getCurrentScreen());
    }

    /**
     * Reads a static field by name, private or not; f.get(null) works only for static fields.
     */
    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Bob sends a text; waits for it in his conversation and for the sound in the phone log. */
    private static void message(Peer bob, String text) throws Exception {
        // The log length before the send marks where the search starts, so an earlier sound entry
        // cannot satisfy logged.
        long at = PhoneFunctions.LOG.length();
        bob.send(1001, text);
        // details stays null until a conversation exists, so it is checked before the last
        // message's text is read.
        Phone.waitFor("Bob's message", 20, () -> m.getContact(1002).details != null
                && text.equals(((MessageRecord) m.getContact(1002).details.messages.lastElement()).text));
        Phone.logged(at, "sound audio/amr ");
    }

    private static boolean blank() {
        try {
            // blankShown is private in MainCanvas, hence the reflection; checked exceptions are
            // wrapped so blank can serve in waitFor lambdas and method references.
            return (Boolean) field(MainCanvas.class, "blankShown");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<Thread> startupThreads() {
        Set<Thread> s = new HashSet<Thread>();
        // Collects every live StartupThread, so the pause test can compare the set before and
        // after resume and see that none was started or lost.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof StartupThread) {
                s.add(t);
            }
        }
        return s;
    }

    @Test
    public void a_dialsThroughTheVoiceGatewayOrSaysThereIsNoNumber() throws Exception {
        // a status coming in re-sorts the list, so the rows are picked once all are in
        Phone.waitFor("the game bot available", 20, () -> m.getContact(777).status == 2);
        // 1002 has no phone number and no voice flag yet, so dialing shows the alert that names
        // the contact.
        grid(1002, StartupThread.dialLabel);
        Phone.closeAlerts(StartupThread.noPhoneNumber + "Bob");
        Phone.press(-7);
        // Bob's client logs in saying it takes voice calls (login flag 1); the server passes it on
        int flags = Messenger.bufferSize;
        Messenger.bufferSize = 1;
        Peer bob = new Peer(1002, "secret2", 1001);
        // The old value is put back at once, so the later Peers in this class are built with it.
        Messenger.bufferSize = flags;
        // Flag 2 on the contact is what the second dial waits for; settle then lets the list
        // re-sort before a row is picked.
        Phone.waitFor("Bob callable", 20, () -> m.getContact(1002).hasFlag(2));
        Phone.settle();
        long at = PhoneFunctions.LOG.length();
        grid(1002, StartupThread.dialLabel);
        // The expected call is the gateway number, then "pp", the UIN and "#"; for 1002 that is
        // the gateway followed by "pp1002#".
        Phone.logged(at, "call tel:" + StartupThread.voiceGateway + "pp1002#");
        bob.close();
    }

    @Test
    public void b_aNewMessageSoundsAndVibratesWhenSwitchedOn() throws Exception {
        Peer bob = new Peer(1002, "secret2", 1001);
        message(bob, "Dzwonek");
        // Vibration is toggled on while sounds are still on, so the second message both vibrates
        // and sounds.
        settings(StartupThread.vibrate);
        assertTrue(m.vibrationEnabled);
        // the vibration comes first in the same call (MicroEmulator shows none), the sound after it
        message(bob, "Wibracja");
        bob.close();
    }

    @Test
    public void c_minimiseAlertsWhenTheAppStaysInFrontAndKeepsTheSounds() throws Exception {
        // The app stays in front, so minimising only shows the cannot-minimise alert, which is
        // closed here; message then checks that the sound still plays.
        grid(0, StartupThread.minMenu);
        Phone.closeAlerts(StartupThread.cannotMinimise);
        Phone.press(-7);
        Peer bob = new Peer(1002, "secret2", 1001);
        message(bob, "Po minimalizacji");
        bob.close();
    }

    @Test
    public void d_settingsAreStoredAndReadBack() throws Exception {
        // Two steps on in the zone popup add two hours; for example, an offset of 3600000 ms
        // becomes 10800000.
        int zone = Messenger.timeOffset + 2 * 3600000;
        grid(0, StartupThread.configLabel);
        Phone.waitFor("the settings", 10, () -> screen().contains(StartupThread.locktime));
        // Each label is fired once and its box flips; the assertions after the form closes give
        // the states expected from this sequence.
        for (String o : new String[] {StartupThread.sounds, StartupThread.vibrate, StartupThread.captions,
            StartupThread.keepUnknown, StartupThread.autolock, StartupThread.chatBluetoothOption}) {
            Phone.focusOn(w -> o.equals(w.getText()));
            Phone.press(-5);
        }
        // 5 s is raised to the 10 s floor; the zone popup goes two hours on
        Phone.focusOn(w -> w.getField() != null);
        Phone.focusedLeaf().setText("5");
        Phone.focusOn(w -> StartupThread.timeZone.equals(w.getText()));
        Phone.press(-5);
        Phone.waitFor("the zone popup", 10, () -> MainCanvas.getTopScreen() != null);
        Phone.settle();
        // Two -2 presses step two entries on in the popup before fire picks the zone.
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor("the popup closed", 10, () -> MainCanvas.getTopScreen() == null);
        Phone.press(-6);
        Phone.waitFor("the contact list", 10, () -> MainCanvas.getCurrentScreen() == ChatScreen.getInstance());

        assertFalse(m.soundsEnabled || m.vibrationEnabled || Messenger.firstRun || m.showAlerts || MainCanvas.isAutoLock());
        assertTrue(m.bluetoothEnabled);
        assertEquals(10000, MainCanvas.getLockTime());
        assertEquals(zone, Messenger.timeOffset);
        RecordFile gui = new RecordFile("mGUIconfig");
        // open is expected to return 0; the first byte read is 0, and the first of the next three
        // holds 10, matching the 10 s lock time.
        assertEquals(0, gui.open(4, false));
        assertEquals(0, gui.readBytes(2)[0]);
        assertEquals(10, ByteUtil.unsigned(gui.readBytes(3)[0]));
        gui.close();
        // the start reads the configuration store back
        m.soundsEnabled = m.showAlerts = Messenger.firstRun = true;
        Messenger.timeOffset = 0;
        m.attachNotifier();
        assertFalse(m.soundsEnabled || m.vibrationEnabled || Messenger.firstRun || m.showAlerts);
        assertEquals(zone, Messenger.timeOffset);
    }

    @Test
    public void e_helpAboutAndTraffic() throws Exception {
        grid(0, StartupThread.helpLabel);
        String help = StartupThread.helpText.substring(0, 12);
        Phone.waitFor("the help", 10, () -> screen().contains(help));
        Phone.press(-6);
        Phone.press(-7);
        grid(0, StartupThread.infoLabel);
        Phone.waitFor("the about text", 10, () -> screen().contains(StartupThread.memoryLabel));
        String about = screen();
        // The about screen is expected to hold the app info line and the platform label.
        assertTrue(about, about.contains(MainCanvas.getAppInfo(true)) && about.contains(StartupThread.platformLabel));
        Phone.press(-6);
        Phone.press(-7);
        grid(0, StartupThread.statsLabel);
        Phone.waitFor("the traffic", 10, () -> screen().contains(StartupThread.trafficNote));
        String traffic = screen();
        assertTrue(traffic, traffic.contains(StartupThread.sentLabel) && traffic.contains(StartupThread.receivedLabel)
                && traffic.contains(StartupThread.totalLabel));
        // After the session's traffic, the formatted total is no longer "0.000".
        assertNotEquals("0.000", m.getBytesTotal());
        Phone.press(-6);
        Phone.press(-7);
    }

    @Test
    public void f_lockBarThenBlankHintOnAMessageUnlockAndIdleLock() throws Exception {
        grid(0, StartupThread.blockLabel);
        // Locking first shows the lock bar with the screen not yet blank; the blank screen follows
        // after 5 s.
        Phone.waitFor("the lock bar", 10, () -> MainCanvas.isLocked() && !blank());
        Phone.waitFor("the blank screen after 5 s", 10, PhoneFunctionsTest::blank);
        Peer bob = new Peer(1002, "secret2", 1001);
        // The hint widget is fetched before the message arrives, so the wait can poll its flag.
        ImageAnimation hint = (ImageAnimation) field(ChatScreen.class, "hintWidget");
        bob.send(1001, "Zablokowany?");
        Phone.waitFor("the hint animating", 20, () -> hint.hasFlags(1048576L));
        Phone.press(42);
        Phone.press(-5);
        Phone.waitFor("unlocked", 10, () -> !MainCanvas.isLocked());
        // Unlocking returns to the grid, because the lock was started from it.
        assertTrue("back on the grid", MainCanvas.getCurrentScreen() instanceof MainScreen);
        Phone.press(-7);
        bob.close();

        // a key map (getinfo's config) that gives fire as the device's key code unlocks with it
        MainCanvas.applyConfig("{\"fire\":\"-5\"}");
        grid(0, StartupThread.blockLabel);
        Phone.waitFor("the lock bar", 10, MainCanvas::isLocked);
        Phone.press(42);
        Phone.press(-5);
        Phone.waitFor("unlocked by the mapped fire", 10, () -> !MainCanvas.isLocked());
        Phone.press(-7);
        MainCanvas.applyConfig("{\"fire\":\"8\"}");

        // the idle lock after the lock time from the settings (10 s since the last test)
        settings(StartupThread.autolock);
        // The 30 s wait covers the 10 s lock time counted from the last key press.
        Phone.waitFor("the idle lock", 30, MainCanvas::isLocked);
        Phone.press(42);
        Phone.press(-5);
        Phone.waitFor("unlocked", 10, () -> !MainCanvas.isLocked());
        settings(StartupThread.autolock);
    }

    @Test
    public void g_pauseAndResumeKeepTheSession() throws Exception {
        MainMidlet midlet = (MainMidlet) MainCanvas.getMidlet();
        MainCanvas canvas = midlet.core;
        Messenger settings = midlet.settings;
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        Set<Thread> startup = startupThreads();
        // Pauses through MIDletAccess, as the emulator would; frameCount is sampled 200 ms and 500
        // ms after, so any frame drawn while paused makes the two differ.
        access.pauseApp();
        Thread.sleep(200);
        int frame = MainCanvas.frameCount;
        Thread.sleep(300);
        int paused = MainCanvas.frameCount;
        access.startApp();
        assertEquals("no frames while paused", frame, paused);
        Phone.settle();
        // Resume must reuse the same canvas and Messenger rather than build new ones, and it must
        // keep the session and the startup threads as they were.
        assertSame(canvas, midlet.core);
        assertSame(settings, midlet.settings);
        assertSame(settings, Messenger.getInstance());
        assertEquals(2, m.state);
        assertEquals(startup, startupThreads());
        grid(0, StartupThread.helpLabel);
        Phone.waitFor("the help", 10, () -> screen().contains(StartupThread.helpText.substring(0, 12)));
        Phone.press(-6);
        Phone.press(-7);
    }

    @Test
    public void z_exitAsksThenSavesClosesAndEnds() throws Exception {
        Peer bob = new Peer(1002, "secret2", 1001);
        Phone.waitFor("Bob online", 20, () -> m.getContact(1002).status == 2);
        MainMidlet midlet = (MainMidlet) MainCanvas.getMidlet();
        // The configuration store is deleted first, so its presence after exit shows that exit
        // saved it.
        new RecordFile("configuration").delete();
        grid(0, StartupThread.closeLabel);
        Phone.waitFor("the question", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.exitQuestion));
        // -6 accepts the exit question.
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("the MIDlet gone", 20, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals("the configuration saved", 0, new RecordFile("configuration").open(4, false));
        // the server tells Bob that 1001 went offline (a status record with status 1)
        Phone.waitFor("1001 offline for Bob", 20, () -> {
            synchronized (bob.packets) {
                for (Object o : bob.packets) {
                    byte[] p = (byte[]) o;
                    if (p[0] == 54 && ByteUtil.readInt(p, 8) == 1001 && p[12] == 1) {
                        return true;
                    }
                }
            }
            return false;
        });
        bob.close();
    }
}
