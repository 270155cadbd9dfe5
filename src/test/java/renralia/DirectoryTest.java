/*
 * Exercises the public directory from one account (1001), logged in once and shared by the tests,
 * which run in name order. a edits the user's own entry through the configuration and profile
 * screens. A second user then finds it by city, using a raw search packet that foundIn sends and
 * parses. b runs the search form, pages its results, adds a found user, and ends by going offline.
 * c starts from that offline state: an entry saved offline must be sent at the next login and be
 * found by its city. grid and fire reach widgets by their exact text.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.MainCanvas;
import renralia.net.AddressEntry;
import renralia.net.PacketCodec;
import renralia.storage.ChatTab;
import renralia.storage.Messenger;

/**
 * The own entry, then the search (which ends offline): the public directory against the stand-in
 * chat server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectoryTest {
    /**
     * Shared across the tests: b leaves it offline, and c relies on that.
     */
    private static Messenger session;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        Phone.newAccount(1001, "secret1", -7);
        session = Messenger.getInstance();
    }

    /** Back to the chat screen, the menu grid with the left soft key, then fire on the icon. */
    private static void grid(String icon) throws Exception {
        // Returning to the chat screen first makes the left soft key open the grid from the same
        // place on every call.
        Phone.backToChatScreen();
        Phone.press(-6);
        Phone.waitFor("the menu grid", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen);
        Phone.settle();
        fire(icon);
    }

    /** The first entry another user finds by the city. */
    private static AddressEntry foundIn(String city) throws Exception {
        // A fresh Peer logs in for each lookup and is closed once the answer is read.
        Peer bob = new Peer(1002, "secret2");
        // The search is sent as tab-separated "city\t<name>\t".
        bob.send(PacketCodec.buildFmRequest(0, "city\t" + city + "\t"));
        // Polls until Bob's newest packet begins with byte 14. Earlier packets are not looked at,
        // because only the last one is checked.
        Phone.waitFor("Bob's answer", 10, () -> bob.packets.size() > 0 && ((byte[]) bob.packets.lastElement())[0] == 14);
        PacketCodec codec = new PacketCodec();
        // Exactly one match is required, so entry 0 is the own entry.
        assertEquals(1, codec.parseFmResponse((byte[]) bob.packets.lastElement()));
        bob.close();
        return (AddressEntry) codec.takeEntries().elementAt(0);
    }

    private static void fire(String text) throws Exception {
        Phone.focusOn(w -> text.equals(w.getText()));
        Phone.press(-5);
    }

    @Test
    public void a_ownEntryFilledFromTheServerNeedsAGenderIsSavedAndFoundByAnother() throws Exception {
        grid(StartupThread.configLabel);
        fire(StartupThread.selectProfile);
        Phone.focusOn(w -> StartupThread.defaultName.equals(w.getText()));
        Phone.press(-6);
        Phone.settle();
        fire(StartupThread.publicCat);
        // the login wrote nothing: the entry is still the server's
        Phone.waitFor("the entry from the server", 10, () -> "1990".equals(MainScreen.mggBirthField.getField().getText())
                && "Alice".equals(MainScreen.mggFirstNameField.getField().getText())
                && MainScreen.mggSexFemaleOption.isChecked());
        MainScreen.mggFirstNameField.getField().setText("Alicja");
        MainScreen.mggCityField.getField().setText("Łódź");
        // The female option starts checked, so this fire unchecks it. The save just after is
        // refused with genderRequired, and the next fire checks it again before the second save.
        Phone.focusOn(w -> w == MainScreen.mggSexFemaleOption);
        Phone.press(-5);
        Phone.press(-6);
        Phone.closeAlerts(StartupThread.genderRequired);
        Phone.press(-5);
        Phone.press(-6);
        Phone.closeAlerts(StartupThread.saveOk);

        // A city with non-ASCII letters must survive the save and the search unchanged.
        AddressEntry found = foundIn("Łódź");
        assertEquals(1001, found.uin);
        assertEquals("Alicja", found.firstName);
        assertEquals("Łódź", found.city);
    }

    @Test
    public void b_searchPagesAddsAFoundUserRefusesAnEmptySearchAndNeedsTheConnection() throws Exception {
        grid(StartupThread.findLabel);
        Phone.settle();
        // Saving the untouched form must not add the result panel.
        Phone.press(-6);
        assertFalse("an empty search is not sent", MainCanvas.getCurrentScreen().children.contains(MainScreen.resultPanel));
        fire(StartupThread.sexFemale);
        // Each -2 moves to the next field. The two numbers go into the fields after the gender
        // option.
        Phone.press(-2);
        Phone.focusedLeaf().setText("20");
        Phone.press(-2);
        Phone.focusedLeaf().setText("40");
        Phone.press(-6);
        Phone.waitFor("two results", 10, () -> MainScreen.resultPanel.children.size() == 2);
        String rows = Phone.text(MainScreen.resultPanel);
        // Rows read "number, nick, first name, …". Bob's 1002 is not expected among the two
        // results.
        assertTrue(rows, rows.contains("1001, ") && rows.contains("1003, carol, Carol, ") && rows.contains("Gdańsk"));

        // Asks for the next page. None is left, so noResults comes up, and the search is fired
        // again from the form.
        Phone.press(-6);
        Phone.closeAlerts(StartupThread.noResults);
        Phone.press(-7);
        fire(StartupThread.findLabel);
        Phone.press(-6);
        Phone.waitFor("two results again", 10, () -> MainScreen.resultPanel.children.size() == 2);
        // Focuses the row whose value is Carol's number. Firing on it opens the person form with
        // her nick as the name.
        Phone.focusOn(w -> w.getValue() == 1003);
        Phone.press(-5);
        Phone.waitFor("the person form", 10, () -> "carol".equals(Phone.focusedLeaf().getText()));
        Phone.press(-6);
        Phone.waitFor("Carol added", 10, () -> session.findContact(1003) != null);
        assertEquals("carol", session.findContact(1003).description);

        // Leaves connected state 2, so opening the search must give the notConnected alert.
        session.setStatus(1, "", false);
        Phone.waitFor("offline", 10, () -> session.state != 2);
        grid(StartupThread.findLabel);
        Phone.closeAlerts(StartupThread.notConnected);
    }

    @Test
    public void c_ownEntrySavedOfflineGoesOutAtTheNextLogin() throws Exception {
        ChatTab own = session.getCurrentAccount();
        // Only the city changes, so foundIn("Sopot") finds 1001 only if this save reached the
        // server.
        own.city = "Sopot";
        // as the entry form's save does
        session.saveAccount(own);
        session.sendAccountInfo(own);
        Phone.backToChatScreen();
        // Going available logs in again. The saveOk alert shows that the entry kept offline went
        // out with the login.
        Phone.status(StartupThread.availableLabel);
        Phone.closeAlerts(StartupThread.saveOk);
        assertEquals(1001, foundIn("Sopot").uin);
    }
}
