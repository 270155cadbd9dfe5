/*
 * Drives the emulated phone through one continuous session of 1001. It covers a first login after
 * a refused password and status and description changes that the second user receives as status
 * notices. It then checks the contact list's live statuses, tooltip, letter keys and group filter,
 * and finally a reconnect after a dropped connection and a refused one. The tests share the static
 * session and peer and run in name order, each starting from the screen and connection state the
 * one before left.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import renralia.storage.Contact;
import renralia.storage.Messenger;

/**
 * Login, status and the contact list in one session of 1001, with 1002 (who lists 1001) logged in
 * as a second user.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginStatusTest {
    /**
     * The second user, logged in once for the whole class; listing 1001 is what makes the server
     * send it 1001's status notices.
     */
    private static Peer bob;
    private static Messenger session;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        bob = new Peer(1002, "secret2", 1001);
    }

    /** Chooses a status in the status menu. */
    private static void status(String label) throws Exception {
        openStatusMenu();
        Phone.moveTo(label);
        Phone.press(-5);
    }

    /** Opens the status menu by the right soft key on the contact list. */
    private static void openStatusMenu() throws Exception {
        // The contact list must be current with nothing above it but possibly the tooltip, since a
        // popup on top would take the right soft key.
        Phone.waitFor("the contact list", 10, () -> (MainCanvas.getTopScreen() == null || Phone.isTooltip(MainCanvas.getTopScreen()))
                && MainCanvas.getCurrentScreen() == ChatScreen.getInstance());
        Phone.settle();
        Phone.press(-7);
        // The offline label serves as the sign that the status menu is the popup on top.
        Phone.waitFor("the status menu", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.offlineLabel));
        Phone.settle();
    }

    /** Threads reading the chat socket (GaduConnection.run). */
    private static int readers() {
        int n = 0;
        // Counts matching frames over every live thread's stack, so one thread reading one socket
        // gives a count of one.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                n += e.getClassName().equals("renralia.net.GaduConnection") && e.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    private static ImageAnimation contactList() {
        try {
            Field f = ChatScreen.class.getDeclaredField("contactList");
            f.setAccessible(true);
            return (ImageAnimation) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void a_refusesAWrongPasswordThenLogsIn() throws Exception {
        Phone.awaitNewUserQuestion();
        session = Messenger.getInstance();
        Phone.answer(ChatScreen.confirmPopup, -6);
        // The default name being focused marks the account form; each -2 moves down one field: one
        // to the number, two more to the password.
        Phone.waitFor("the account form", 10, () -> StartupThread.defaultName.equals(Phone.focusedLeaf().getText()));
        Phone.settle();
        Phone.press(-2);
        Phone.focusedLeaf().setText("1001");
        Phone.press(-2);
        Phone.press(-2);
        Phone.focusedLeaf().setText("badpass");
        // The left soft key saves with the wrong password, which must bring the wrong-password
        // alert and then the accounts list back.
        Phone.press(-6);
        Phone.expectAlert(StartupThread.wrongPassword);
        Phone.waitFor("the accounts list", 10, () -> StartupThread.defaultName.equals(Phone.focusedLeaf().getText()));
        Phone.press(-6);
        Phone.moveTo("badpass");
        Phone.focusedLeaf().setText("secret1");
        Phone.press(-6);
        Phone.waitFor("the accounts list", 10, () -> StartupThread.defaultName.equals(Phone.focusedLeaf().getText()));
        Phone.press(-5);   // the account in use: the menu closes
        status(StartupThread.availableLabel);
        Phone.waitFor("the import question", 30, () -> MainCanvas.getTopScreen() == ChatScreen.confirmPopup);
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.awaitLogin(1001);
        Phone.waitFor("Bob and the bot", 10, () -> session.getContact(1002) != null && session.getContact(777) != null);
    }

    @Test
    public void b_changesStatusAndDescriptionSeenByAnotherUser() throws Exception {
        // moveTo finds the description field by the current description, and setText replaces it
        // before busy is fired.
        openStatusMenu();
        Phone.moveTo(session.getCurrentDescription());
        Phone.focusedLeaf().setText("At lunch");
        Phone.moveTo(StartupThread.busyLabel);
        Phone.press(-5);
        // awaitStatus drops each notice it reads that does not match, so this and the later awaits
        // must come in the order the changes are made.
        assertEquals("At lunch", bob.awaitStatus(1001, 5, 10));
        // The recent-descriptions item lists earlier descriptions; choosing the default one
        // returns to the status menu, where available must still be fired to send it.
        status(StartupThread.lastDesc);
        Phone.waitFor("the recent descriptions", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.defaultDescription));
        Phone.moveTo(StartupThread.defaultDescription);
        Phone.press(-5);
        Phone.waitFor("the status menu again", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.availableLabel));
        Phone.moveTo(StartupThread.availableLabel);
        Phone.press(-5);
        assertEquals(StartupThread.defaultDescription, bob.awaitStatus(1001, 4, 10));
        status(StartupThread.offlineLabel);
        bob.awaitStatus(1001, 21, 10);
        Phone.waitFor("the disconnect", 10, () -> session.state == 0);
        // A direct setStatus call while disconnected; the assertion requires it to leave state at
        // 0.
        session.setStatus(1, "", false);
        assertEquals("offline again starts no login", 0, session.state);
        status(StartupThread.availableLabel);
        Phone.awaitLogin(1001);
        bob.awaitStatus(1001, 4, 10);
    }

    @Test
    public void c_showsGroupsLiveStatusesTooltipAndJumpsByLetter() throws Exception {
        bob.status(5, "In a meeting");
        Contact c = session.getContact(1002);
        Phone.waitFor("Bob's new status", 10, () -> c.status == 5 && "In a meeting".equals(c.displayName));
        // A letter key moves the selection by that letter; 'g' must land on 777 and two presses of
        // '2' on Bob.
        Phone.press('g');
        Phone.waitFor("the bot selected by its letter", 5, () -> ((ContactItem) contactList().getSelectedItem()).contact.uin == 777);
        Phone.press('2');   // a
        Phone.press('2');   // b
        Phone.waitFor("Bob selected by the multi-tap key", 5, () -> ((ContactItem) contactList().getSelectedItem()).contact == c);
        // Selecting Bob is followed by the tooltip opening by itself; it must name him and show
        // his number and description.
        Phone.waitFor("the tooltip", 10, () -> MainCanvas.getTopScreen() != null);
        String tooltip = Phone.text(MainCanvas.getTopScreen());
        assertTrue(tooltip, tooltip.contains("Bob") && tooltip.contains("1002") && tooltip.contains("In a meeting"));

        // The focused leaf is taken from the current screen, not the popup on top, so the tooltip
        // does not hide the group box; four presses up bound the search.
        for (int i = 0; i < 4 && !StartupThread.allGroup.equals(Phone.text(Phone.focusedLeaf(MainCanvas.getCurrentScreen())).trim()); i++) {
            Phone.press(-1);   // up to the group box (a key also closes the tooltip)
        }
        assertEquals(StartupThread.allGroup, Phone.text(Phone.focusedLeaf(MainCanvas.getCurrentScreen())).trim());
        Phone.press(-5);
        Phone.waitFor("the group menu", 5, () -> Phone.text(MainCanvas.getTopScreen()).contains("Friends"));
        Phone.moveTo("Services");
        Phone.press(-5);
        Phone.waitFor("the bot alone", 5, () -> contactList().children.size() == 1
                && ((ContactItem) contactList().children.elementAt(0)).contact.uin == 777);
    }

    @Test
    public void d_reconnectsAfterADroppedConnectionAndReportsARefusedOne() throws Exception {
        // a server notice is open (its alert holds the network reader) while the connection drops
        Phone.servers.notice(1001, "Maintenance", null);
        Phone.waitFor("the notice", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains("Maintenance"));
        Phone.servers.drop(1001);
        // Waits first for the drop to be noticed (state leaving 2) and only then for the new
        // login, so an unchanged state cannot pass the second wait early.
        Phone.waitFor("the drop noticed", 75, () -> session.state != 2);
        Phone.waitFor("the login again", 30, () -> session.state == 2);
        Phone.answer(MainCanvas.getTopScreen(), -5);
        // One reader left proves the dropped socket's reader has ended rather than running beside
        // the new one.
        Phone.waitFor("the reader of the dropped socket to stop", 5, () -> readers() == 1);
        Contact c = session.getContact(1002);
        // Ten quick updates; after they settle the contact must still hold the last, so no earlier
        // update arrived late to overwrite it.
        for (int i = 0; i < 10; i++) {
            bob.status(5, "Step " + i);
        }
        Phone.waitFor("Bob's last status", 10, () -> "Step 9".equals(c.displayName));
        Phone.settle();
        assertEquals("Step 9", c.displayName);
        assertEquals(2, session.state);

        // With the chat server stopped, going offline and then available must end in the
        // connection alert and state 0.
        Phone.servers.stopChat();
        status(StartupThread.offlineLabel);
        status(StartupThread.availableLabel);
        Phone.expectAlert(StartupThread.suggestInternetConnection);
        assertEquals(0, session.state);
    }
}
