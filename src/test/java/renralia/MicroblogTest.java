/*
 * Sets up 1001 with the microblog settings, first with a wrong password and then the right one,
 * and checks the tracked users it brings in. It also checks a post sent from the microblog group
 * and the two kinds of line the relay sends back. Bob, a second user, exchanges both with uin 202:
 * he receives the post there and sends the relay's lines from it.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.MainCanvas;
import renralia.storage.Contact;
import renralia.storage.Messenger;

/** The microblog: settings from the options screen, tracked users, a post, the relay's lines. */
public class MicroblogTest {
    private static Messenger session;

    /** Options from the grid, the microblog settings item, then the fields and Save. */
    private static void settings(String login, String password, boolean toggleBoth) throws Exception {
        Phone.backToChatScreen();
        Phone.grid(1002, StartupThread.configLabel);
        Phone.press(-5);
        Phone.focusOn(w -> StartupThread.blipConfig.equals(w.getText()));
        Phone.press(-5);
        Phone.waitFor("the microblog settings", 10, () -> Phone.text(MainCanvas.getCurrentScreen()).contains(StartupThread.blipName));
        Phone.settle();
        // A null login keeps the saved one; only the password is replaced.
        if (login != null) {
            Phone.focusedLeaf().setText(login);
        }
        Phone.press(-2);
        Phone.focusedLeaf().setText(password);
        // Down and fire twice toggles the two items below the password.
        if (toggleBoth) {
            Phone.press(-2);
            Phone.press(-5);
            Phone.press(-2);
            Phone.press(-5);
        }
        Phone.press(-6);
    }

    private static Contact tracked(String login) {
        // Tracked users are looked up by their login as the key, not by uin.
        return session.contacts.getByKey(login);
    }

    @Test
    public void settingsTrackedUsersPostAndRelayLines() throws Exception {
        Phone.start("statusInBody=true");
        Phone.newAccount(1001, "secret1", -6);
        Phone.closeAlerts(StartupThread.importEnd);
        session = Messenger.getInstance();
        Peer bob = new Peer(1002, "secret2", 1001);

        settings("alice", "wrong", true);
        Phone.closeAlerts(StartupThread.wrongBlipPassword);
        // Both flags must be on after the first save, which toggled the two items.
        assertTrue(Messenger.avatarsEnabled && session.chatActive);
        settings(null, "blip1", false);
        Phone.waitFor("the tracked users", 30, () -> tracked("bob") != null && tracked("carol") != null);
        Contact b = tracked("bob");
        assertEquals("Hello from Bob", b.displayName);
        assertNotNull(b.avatar);
        assertTrue(b.groups.contains(StartupThread.microblogLabel));

        // posting from the microblog group; the same description follows it
        Phone.backToChatScreen();
        Phone.focusOn(w -> w.children != null && StartupThread.allGroup.equals(Phone.text(w).trim()));
        Phone.press(-5);
        Phone.focusOn(w -> StartupThread.microblogLabel.equals(w.getText()));
        Phone.press(-5);
        // The right soft key in the microblog group opens the native text box that type fills.
        Phone.press(-7);
        Phone.type("Posting from the phone");
        assertEquals("alice: Posting from the phone", bob.awaitMessage(202, 20));
        assertEquals("Posting from the phone", session.contacts.getProfile().description);

        // the relay's status line and chat line
        bob.send(202, "Out for lunch");
        // A plain line from the relay becomes bob's status text.
        Phone.waitFor("bob's new status", 20, () -> "Out for lunch".equals(tracked("bob").displayName));
        // A line of the form >login:text must open a chat history with tracked bob.
        bob.send(202, ">alice:Hi Alice");
        Phone.waitFor("bob's line", 20, () -> Phone.hasHistory(tracked("bob").uin));
    }
}
