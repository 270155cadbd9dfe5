package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import renralia.storage.Contact;
import renralia.storage.Messenger;
import renralia.storage.TokenReader;

/**
 * Import and export of the contact list through the menu grid's import/export list: from and
 * to the stand-in server, and to and from Kontakty.txt on the phone's file system (JSR-75).
 */
public class ImportExportTest {
    private static Messenger m;

    @Test
    public void serverAndFileRoundTrips() throws Exception {
        Phone.start();
        // the import offered after the first login fetches the list kept on the server
        Phone.newAccount(1001, "secret1", -6);
        m = Messenger.getInstance();
        alert(StartupThread.importEnd);
        assertEquals("Friends", m.getContact(1002).groups.elementAt(0));

        // export to the server, then lose a contact and import it back from there
        m.addContact(new Contact(1003, "Karolina", false));
        choose(2, StartupThread.exportQuestion);
        Phone.answer(ChatScreen.confirmPopup, -6);
        m.removeContact(m.getContact(1003));
        choose(0, StartupThread.importQuestion);
        Phone.answer(ChatScreen.confirmPopup, -6);
        alert(StartupThread.importEnd);
        assertEquals("Karolina", m.getContact(1003).description);

        // up from a folder to the roots and saving there: the phone goes on (it waited forever)
        choose(3, null);
        Phone.waitFor("the roots", 10, () -> Phone.text(Phone.focusedLeaf()).equals("c/ "));
        Phone.press(-5);
        Phone.waitFor("the folder", 10, () -> Phone.text(Phone.focusedLeaf()).equals(".. "));
        Phone.press(-5);
        Phone.waitFor("the roots", 10, () -> Phone.text(Phone.focusedLeaf()).equals("c/ "));
        Phone.press(-6);
        alert(StartupThread.exportDone);

        // export to a file in the first root folder
        choose(3, null);
        Phone.waitFor("the roots", 10, () -> Phone.text(Phone.focusedLeaf()).equals("c/ "));
        Phone.press(-5);
        Phone.press(-6);
        alert(StartupThread.exportDone);
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Kontakty.txt");
        Phone.waitFor("the file", 10, () -> file.length() > 0);
        String lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(";;;Game bot;;Services;777;;0;;0;;0;\r\n;;;Bob;;Friends;1002;;0;;0;;0;\r\n"
                + ";;;Karolina;;;1003;;0;;0;;0;\r\n", lines);

        // the file, edited elsewhere (its last line without a line end), replaces the list when imported,
        // here without Karolina, who writes first
        Peer karolina = new Peer(1003, "secret3", 1001);
        karolina.send(1001, "Jestem");
        Phone.waitFor("Karolina's tab", 20, () -> Phone.hasHistory(1003));
        Files.write(file.toPath(), (lines.substring(lines.indexOf(";;;Bob"), lines.indexOf(";;;Karolina")) + ";;;Ewa;;Work;1004;;0;;0;;0;")
                .getBytes(StandardCharsets.ISO_8859_1));
        choose(1, null);
        Phone.waitFor("the roots", 10, () -> Phone.text(Phone.focusedLeaf()).equals("c/ "));
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        // No, then up to the roots: the file left behind is not offered again
        Phone.answer(ChatScreen.confirmPopup, -7);
        Phone.press(-5);
        Phone.waitFor("the roots", 10, () -> Phone.text(Phone.focusedLeaf()).equals("c/ "));
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("Ewa", 10, () -> m.getContact(1004) != null);
        assertNull(m.getContact(777));
        assertEquals("Work", m.getContact(1004).groups.elementAt(0));
        // the tabs go on: Karolina's keeps her conversation under her number, Bob's message opens his
        Peer bob = new Peer(1002, "secret2", 1001);
        bob.send(1001, "Nowa lista?");
        ImageAnimation tabs = (ImageAnimation) Phone.chatScreenField(null, "widgetList");
        Phone.waitFor("Bob's tab", 20, () -> Phone.text(tabs).endsWith("1003 Bob "));
        Phone.press(-4);
        Phone.waitFor("Karolina's conversation", 10, () -> Phone.text(MainCanvas.getCurrentScreen()).contains("Jestem"));
        karolina.close();
        bob.close();
    }

    /** A line of a contact file read token by token: each token once, the last however long. */
    @Test
    public void tokensOfALine() {
        TokenReader r = new TokenReader("Ewa;Work");
        assertEquals("Ewa", r.nextToken());
        r.skipToken();
        assertNull(r.nextToken());
        String name = new String(new char[100]).replace('\0', 'x');
        r = new TokenReader("Ewa;" + name);
        r.nextToken();
        assertEquals(name, r.nextToken());
        r = new TokenReader(",Work,Home");
        assertEquals("", r.nextField(','));
        assertEquals("Work", r.nextField(','));
        assertEquals("Home", r.nextField(','));
    }

    /** Opens the import/export list and fires its row; a question, if named, must come up. */
    private static void choose(int row, String question) throws Exception {
        Phone.openGridItem(StartupThread.importExportLabel);
        Phone.waitFor("the list", 10, () -> Phone.text(Phone.focusedLeaf()).equals(StartupThread.importServerLabel + " "));
        for (int i = 0; i < row; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        if (question != null) {
            Phone.waitFor(question, 10, () -> Phone.text(MainCanvas.getTopScreen()).startsWith(question));
        }
    }

    private static void alert(String text) throws Exception {
        Phone.waitFor(text, 30, () -> Phone.text(MainCanvas.getTopScreen()).startsWith(text));
        Phone.settle();
        Phone.press(-5);
        // the next alert may reuse the same popup
        Phone.waitFor("the alert to close", 10, () -> !Phone.text(MainCanvas.getTopScreen()).startsWith(text));
    }
}
