/*
 * Drives one app session through account handling by pressing keys on the emulated phone through
 * the Phone helpers and checking results through the Messenger singleton. The tests run in name
 * order and build on each other. a_ registers 5001 and keeps the session. b_ adds Alice (1001),
 * whom d_ switches to and e_ removes. f_ then logs 5001 back in with its password. Steps wait on
 * screen state with timeouts, and the last test checks RecordFile on its own.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.MainCanvas;
import renralia.storage.ChatTab;
import renralia.storage.Messenger;
import renralia.storage.RecordFile;
import stubs.StandIns;

/** Accounts in one session: register, create and edit, start routing, switch, remove accounts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {
    /**
     * Set in a_ and read by later tests and by accountsList, so those rely on a_ having run first.
     */
    private static Messenger session;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** The accounts list as the session shows it (event code 18). */
    private static void accountsList() throws Exception {
        ChatScreen.getInstance().runAction(18, null);
        // Because && binds tighter than ||, this holds when the new-account row is focused on a
        // MainScreen, or when the focused text is any stored account name on any screen.
        Phone.waitFor("the accounts list", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen
                && StartupThread.newAccount.equals(Phone.focusedLeaf().getText()) || session.getAccountNames()
                .contains(Phone.focusedLeaf().getText()));
        Phone.settle();
    }

    @Test
    public void a_registersANumberWithTheTokenFromThePicture() throws Exception {
        Phone.awaitNewUserQuestion();
        session = Messenger.getInstance();
        // The right soft key (-7) on the new-user question leads to the registration form.
        Phone.answer(ChatScreen.confirmPopup, -7);
        Phone.waitFor("the registration form", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen);
        Phone.settle();
        Phone.focusedLeaf().setText("abc");
        Phone.press(-2);
        Phone.focusedLeaf().setText("me&you@example.org");   // form-encoded, the & splits no field
        Phone.press(-6);
        // The form holds "abc" in its first field, so it is refused; up (-1) then returns to that
        // field for a valid value.
        Phone.expectAlert(StartupThread.registrationInvalid);
        Phone.press(-1);
        Phone.focusedLeaf().setText("regpass1");
        Phone.press(-6);
        // A child in the loading bar is taken as the token picture having appeared.
        Phone.waitFor("the token picture", 20, () -> MainScreen.loadingBar.children.size() > 0);
        Field http = StandIns.class.getDeclaredField("http");
        http.setAccessible(true);
        Field tokens = http.getType().getDeclaredField("tokens");
        tokens.setAccessible(true);
        Map<?, ?> issued = (Map<?, ?>) tokens.get(http.get(Phone.servers));
        Phone.focusedLeaf().setText((String) issued.values().toArray()[issued.size() - 1]);
        Phone.press(-6);
        // The number in the alert, 5001, is the one awaitLogin then waits for.
        Phone.expectAlert(StartupThread.registrated + " " + StartupThread.ggNumber + ": 5001");
        Phone.awaitLogin(5001);
        assertEquals("regpass1", session.findAccount(StartupThread.defaultName).getPassword());
    }

    @Test
    public void b_createsAnAccountWithItsChecksAndEditsAnother() throws Exception {
        accountsList();
        Phone.moveTo(StartupThread.newAccount);
        Phone.press(-5);
        Phone.answer(ChatScreen.confirmPopup, -6);
        // The suggested name is the default name plus "1", because the default name is already
        // used by the first account.
        Phone.waitFor("the account form", 10, () -> (StartupThread.defaultName + "1").equals(Phone.focusedLeaf().getText()));
        Phone.settle();
        Phone.press(-2);
        Phone.focusedLeaf().setText("1001");
        // A number without a password is refused with the password prompt.
        Phone.press(-6);
        Phone.expectAlert(StartupThread.passwordPrompt);
        Phone.moveTo(StartupThread.defaultName + "1");
        // Down is pressed three times from the name field to reach the password field; then the
        // duplicate name is refused with accountExists.
        Phone.focusedLeaf().setText(StartupThread.defaultName);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.focusedLeaf().setText("secret1");
        Phone.press(-6);
        Phone.expectAlert(StartupThread.accountExists);
        Phone.moveTo(StartupThread.defaultName);
        Phone.focusedLeaf().setText("Alice");
        // Fire toggles friendsOnly, and the left soft key (-6) saves Alice.
        Phone.moveTo(StartupThread.friendsOnly);
        Phone.press(-5);
        Phone.press(-6);
        Phone.waitFor("Alice saved", 10, () -> session.getAccountNames().contains("Alice"));
        // the current account, edited: its password is no longer saved
        accountsList();
        Phone.moveTo(StartupThread.defaultName);
        Phone.press(-6);
        Phone.moveTo(StartupThread.savePassword);
        Phone.press(-5);
        Phone.press(-6);
        Phone.waitFor("the list again", 10, () -> StartupThread.defaultName.equals(Phone.focusedLeaf().getText()));

        ChatTab alice = session.findAccount("Alice");   // read back from RMS, as a restart reads it
        assertEquals(1001, alice.uin);
        assertEquals("secret1", alice.getPassword());
        // Only friendsOnly was changed in the form, so the other three flags show their defaults
        // as on.
        assertTrue(alice.friendsOnly && alice.savePassword && alice.showUnknown && alice.archives);
        assertFalse(session.findAccount(StartupThread.defaultName).savePassword);
        // Editing and adding accounts leaves 5001 as the active account.
        assertEquals(5001, session.getActiveUin());
    }

    @Test
    public void c_showsTheAccountsListWhenThereAreSeveral() throws Exception {
        Phone.waitFor("the contact list", 10, () -> {
            if (MainCanvas.getCurrentScreen() != ChatScreen.getInstance()) {
                Phone.pressQuietly(-7);
            }
            return MainCanvas.getCurrentScreen() == ChatScreen.getInstance();
        });
        new Thread(() -> session.attachScreen(ChatScreen.getInstance())).start();   // the start's routing step
        Phone.waitFor("the accounts list", 20, () -> {
            if (MainCanvas.getTopScreen() != null) {
                Phone.pressQuietly(-5);   // the no-Bluetooth alert
            }
            return MainCanvas.getTopScreen() == null && MainCanvas.getCurrentScreen() instanceof MainScreen;
        });
        Phone.settle();
        // With two accounts stored, routing stops at the accounts list with the default account
        // focused.
        assertEquals(StartupThread.defaultName, Phone.focusedLeaf().getText());
    }

    @Test
    public void d_switchesToTheOtherAccountAfterTheQuestion() throws Exception {
        Phone.moveTo("Alice");
        Phone.press(-5);
        Phone.waitFor("the switch question", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.switchAccountQuestion));
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.awaitLogin(1001);
    }

    @Test
    public void e_removesTheAccountInUse() throws Exception {
        accountsList();
        Phone.moveTo("Alice");
        Phone.press(-6);
        Phone.moveTo(StartupThread.removeProfile);
        Phone.press(-5);
        Phone.answer(ChatScreen.confirmPopup, -6);
        // The third element of the accounts list holds the names, so it shows Alice's removal.
        Phone.waitFor("the list without Alice", 10, () -> !Phone.text(MainScreen.accountsList.elementAt(2)).contains("Alice")
                && Phone.text(MainScreen.accountsList.elementAt(2)).contains(StartupThread.defaultName));
        assertFalse(session.getAccountNames().contains("Alice"));
        // Removing the account in use leaves no active number (-1) and state 0.
        assertEquals(-1, session.getActiveUin());
        assertEquals(0, session.state);
    }

    @Test
    public void f_logsTheOnlyAccountInAfterThePasswordPrompt() throws Exception {
        // One account is left, and b_ turned off its saved password, so routing must ask for it;
        // other popups are dismissed with fire until then.
        new Thread(() -> session.attachScreen(ChatScreen.getInstance())).start();
        Phone.waitFor("the password prompt", 20, () -> {
            String top = Phone.text(MainCanvas.getTopScreen());
            if (top.length() > 0 && !top.contains(StartupThread.passwordPrompt)) {
                Phone.pressQuietly(-5);
            }
            return top.contains(StartupThread.passwordPrompt);
        });
        Phone.answer(MainCanvas.getTopScreen(), -5);
        Phone.type("regpass1");
        Phone.awaitLogin(5001);
    }

    /** An account's flag read back from an empty record is off, not an error that drops the account. */
    @Test
    public void g_anEmptyFlagRecordReadsAsOff() {
        RecordFile f = new RecordFile("flags");
        assertEquals(0, f.open(5, false));
        f.writeString("");
        f.close();
        assertEquals(0, f.open(4, false));
        // Reading a flag from a record written as an empty string gives false rather than an
        // error.
        assertFalse(f.readBoolean(1));
        f.close();
        // Deleting the store keeps this record from reaching later sessions.
        f.delete();
    }
}
