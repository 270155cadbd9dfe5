/*
 * Drives the contact list of one logged-in phone (1001) through the menu grid while two peers, Bob
 * (1002) and Carol (1003), act from outside. The tests run in name order and share the session. a
 * adds Carol, b renames and renumbers her to 1004, c removes 1004, and d and e then work on Bob.
 * Each step picks a grid entry on a contact, fires, and polls Messenger or the screen text with
 * Phone.waitFor until the change shows.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.MainCanvas;
import renralia.storage.Contact;
import renralia.storage.Messenger;

/** Contacts from the menu grid: one session, the contact added first is edited, then removed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * Taken after the login, so each test reads the state that the earlier tests left.
     */
    private static Messenger session;
    private static Peer bob;
    private static Peer carol;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        Phone.newAccount(1001, "secret1", -6);
        // The first login offers an import of the list kept on the server. Closing its end alert
        // keeps it from covering the grid in the first test.
        Phone.closeAlerts(StartupThread.importEnd);
        session = Messenger.getInstance();
        bob = new Peer(1002, "secret2", 1001);
        // The description "at work" is what d later expects to find in Bob's info panel.
        bob.status(4, "at work");
        carol = new Peer(1003, "secret3", 1001);
        // Waits until Bob's status description reaches his contact, so that no test starts before
        // it.
        Phone.waitFor("Bob's description", 20, () -> "at work".equals(session.findContact(1002).displayName));
    }

    /** Fills the person form (focus on the name) and saves it with the left soft key. */
    private static void person(String name, String number) throws Exception {
        Phone.waitFor("the person form", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen
                && Phone.focusedLeaf().getField() != null);
        Phone.settle();
        Phone.focusedLeaf().setText(name);
        // Moves focus from the name field to the number field, since the setText that follows
        // fills in the number.
        Phone.press(-2);
        Phone.focusedLeaf().setText(number);
        Phone.press(-6);
    }

    @Test
    public void a_addRefusesADuplicateNumberThenAddsWithTheStatusFromTheServer() throws Exception {
        // Bob's number is given, so the form below reuses 1002 and must hit the duplicate check.
        Phone.grid(1002, StartupThread.addLabel);
        Phone.press(-5);
        person("Carol", "1002");
        Phone.closeAlerts(StartupThread.contactExists);
        // Focus is still on the number field after the refusal, so only the number is typed again
        // and saved.
        Phone.focusedLeaf().setText("1003");
        Phone.press(-6);
        Phone.waitFor("Carol available", 20, () -> session.findContact(1003) != null && session.findContact(1003).status == 2);
        Contact c = session.findContact(1003);
        assertEquals("Carol", c.description);
        // Flag 1 must be clear for a contact that the user added.
        assertFalse("added by the user, not an unknown sender", c.hasFlag(1));
    }

    @Test
    public void b_editRenamesRenumbersAndDropsTheOldHistory() throws Exception {
        // Carol writes first, so 1003 has a history that the renumbering must drop.
        carol.send(1001, "hi");
        Phone.waitFor("Carol's message", 20, () -> Phone.hasHistory(1003));
        Phone.grid(1003, StartupThread.editContactLabel);
        Phone.press(-5);
        person("Caroline", "1004");
        Phone.waitFor("the renumbered contact", 10, () -> session.findContact(1004) != null);
        assertEquals("Caroline", session.findContact(1004).description);
        assertNull(session.findContact(1003));
        assertFalse(Phone.hasHistory(1003));
    }

    @Test
    public void c_removeAsksFirst() throws Exception {
        Phone.grid(1004, StartupThread.removeLabel);
        Phone.press(-5);
        // The question is the deleteConfirm text, a space, then the contact's description.
        Phone.waitFor("the question", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.deleteConfirm + " Caroline"));
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("the contact gone", 10, () -> session.findContact(1004) == null);
    }

    @Test
    public void d_infoShowsNumberNameDescriptionAndGroups() throws Exception {
        // Works on Bob, because Carol's contact is gone after c.
        Phone.grid(1002, StartupThread.userInfoLabel);
        Phone.press(-5);
        // Polls for Bob's description before reading the whole panel.
        Phone.waitFor("the info panel", 10, () -> Phone.text(MainCanvas.getCurrentScreen()).contains("at work"));
        String info = Phone.text(MainCanvas.getCurrentScreen());
        // The Friends group comes from the contact list imported at the first login.
        assertTrue(info, info.contains("1002") && info.contains("Bob") && info.contains("Friends"));
        // Two key presses leave the panel, so e starts from the chat screen.
        Phone.press(-6);
        Phone.press(-7);
    }

    @Test
    public void e_blockThenUnblockABobWithADescription() throws Exception {
        Phone.grid(1002, StartupThread.banOnLabel);
        String label = Phone.text(MainCanvas.getCurrentScreen());
        // While Bob has a description, the block label carries his name.
        assertTrue(label, label.contains(StartupThread.banOnLabel + "Bob"));
        Phone.press(-5);
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.closeAlerts(StartupThread.ignoredInfo);
        Contact b = session.findContact(1002);
        assertEquals(4, b.type);
        assertTrue(b.groups.contains(StartupThread.blocked));

        // Bob is now listed only under the blocked group. The test opens the all-groups node,
        // which has children, and switches to Blocked so the grid can reach him again.
        Phone.focusOn(w -> w.children != null && StartupThread.allGroup.equals(Phone.text(w).trim()));
        Phone.press(-5);
        Phone.focusOn(w -> StartupThread.blocked.equals(w.getText()));
        Phone.press(-5);
        Phone.grid(1002, StartupThread.banOnLabel);
        label = Phone.text(MainCanvas.getCurrentScreen());
        // The unblock label names Bob by number (banOffLabel + "1002").
        assertTrue(label, label.contains(StartupThread.banOffLabel + "1002"));
        Phone.press(-5);
        Phone.waitFor("Bob unblocked", 10, () -> session.findContact(1002).type != 4);
    }
}
