package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import app.ui.ScreenForm;
import renralia.storage.ChatTab;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;

/**
 * Chat, the archive, server notices and service contacts and helper bots, in one session of
 * 1001 (who lists nobody yet) against the stand-ins with a service contact and a helper bot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    private static Messenger m;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start("embedded=true", "widgets=true");
        Phone.newAccount(1001, "secret1", 0);
        m = Messenger.getInstance();
    }

    @Test
    public void a_chatBothWaysWithTabsDraftsAndOfflineDelivery() throws Exception {
        Peer bob = new Peer(1002, "secret2", 1001);
        Peer carol = new Peer(1003, "secret3", 1001);
        bob.send(1001, "Cześć Alu, zażółć gęślą jaźń :)");
        // unknown senders become contacts with blinking tabs
        ImageAnimation tabs = (ImageAnimation) Phone.chatScreenField(null, "widgetList");
        Phone.waitFor("Bob's blinking tab", 20, () -> blinking(tabs, 1002));
        carol.send(1001, "Tu Karolina");
        Phone.waitFor("Carol's blinking tab", 20, () -> tabs.children.size() == 3 && blinking(tabs, 1003));
        assertEquals("1002", m.getContact(1002).description);

        // the first right after the start goes to the next tab, left back to the list
        Phone.press(-4);
        Phone.waitFor("Bob's tab", 10, () -> tabs.getSelectedIndex() == 1);
        Phone.press(-3);
        Phone.waitFor("the contact list", 10, () -> tabs.getSelectedIndex() == 0);

        // the menu grid's chat item opens Bob's conversation
        focusContact(1002);
        Phone.openGridItem(StartupThread.chatLabel);
        Phone.waitFor("Bob's conversation", 10, () -> screen().contains("zażółć gęślą jaźń"));
        assertFalse("its tab stops blinking", blinking(tabs, 1002));

        ImageAnimation input = (ImageAnimation) Phone.chatScreenField(ChatScreen.getInstance(), "searchInput");
        input.setText("Hej Bob! Łódź, źdźbło");
        Phone.press(-6);
        assertEquals("Hej Bob! Łódź, źdźbło", bob.awaitMessage(1001, 10));

        // right goes to Carol's tab, a draft stays with its tab, right again wraps to the list
        Phone.press(-4);
        Phone.waitFor("Carol's conversation", 10, () -> screen().contains("Tu Karolina"));
        input.setText("Szkic dla Karoliny");
        Phone.press(-4);
        Phone.waitFor("the contact list", 10, () -> tabs.getSelectedIndex() == 0);
        Phone.press(-3);
        Phone.waitFor("Carol's draft back", 10, () -> "Szkic dla Karoliny".equals(input.getText()));
        Phone.press(-3);
        Phone.waitFor("Bob's tab with an empty input", 10, () -> screen().contains("Łódź") && input.getText() == null);

        // fire on the open tab gives its context menu
        for (int i = 0; i < 10 && !tabs.children.contains(Phone.focusedLeaf()); i++) {
            Phone.press(-1);
        }
        Phone.press(-5);
        Phone.waitFor("the tab menu", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.clean));
        Phone.press(-7);

        // offline: a typed text is kept, and Bob's message comes with the next login
        m.setStatus(1, "", false);
        Phone.waitFor("offline", 10, () -> m.state != 2);
        int shown = m.getContact(1002).details.messages.size();
        input.setText("Nie wyjdzie");
        Phone.press(-6);
        assertEquals("Nie wyjdzie", input.getText());
        assertEquals(shown, m.getContact(1002).details.messages.size());
        bob.send(1001, "Jesteś?");
        m.setStatus(2, "", false);
        Phone.waitFor("Bob's message after the login", 30, () -> screen().contains("Jesteś?"));

        // the right soft key closes the tab
        Phone.press(-7);
        Phone.waitFor("Bob's tab closed", 10, () -> tabs.children.size() == 2);
        bob.close();
        carol.close();
    }

    @Test
    public void b_archiveRecordsBrowsesOpensAndDeletes() throws Exception {
        ChatTab account = m.getCurrentAccount();
        account.archives = false;
        m.saveAccount(account);
        Peer bob = new Peer(1002, "secret2", 1001);
        bob.send(1001, "Poza archiwum");
        Phone.waitFor("Bob's first message", 20, () -> m.getContact(1002) != null && m.getContact(1002).details != null);
        // the grid's archive item asks to turn archiving on
        focusContact(1002);
        Phone.openGridItem(StartupThread.archiveLabel);
        Phone.answer(ChatScreen.confirmPopup, -6);
        assertTrue(account.archives);
        Phone.waitFor("the archive's contacts", 10, () -> screen().contains("1002 "));
        bob.send(1001, "Do archiwum");
        Phone.waitFor("Bob's second message", 20, () -> history(1002).indexOf("Do archiwum") >= 0);

        // the contact, then its dates, then the newest conversation
        for (int i = 0; i < 10 && !"1002".equals(Phone.focusedLeaf().getText()); i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        int entries = m.getArchiveEntries().size();
        for (int i = 1; i < entries; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.waitFor("the archived conversation", 10, () -> screen().contains("Do archiwum"));
        assertFalse(screen().contains("Poza archiwum"));
        Phone.press(-6);

        // left soft: remove this entry, then the contact's entries, then all, each after the question
        chooseFromPopup(1);
        Phone.answer(ChatScreen.confirmPopup, -6);
        assertEquals(entries - 1, m.getArchiveEntries().size());
        Phone.press(-7);
        Phone.waitFor("the archive's contacts", 10, () -> screen().contains("1002 "));
        chooseFromPopup(1);
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("1002 gone from the archive", 10, () -> !screen().contains("1002 "));
        chooseFromPopup(2);
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("the empty-archive alert", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.archiveEmpty));
        Phone.answer(MainCanvas.getTopScreen(), -5);
        assertNull(Messenger.getArchiveIndex());
        // Bob's next message starts a new entry (his history still named the deleted one)
        bob.send(1001, "Po czyszczeniu");
        Phone.waitFor("the message archived after the clearing", 20, () -> Messenger.getArchiveIndex() != null);
        Phone.press(-7);
        bob.close();
    }

    @Test
    public void c_serverNoticeIsAnAlertOrAQuestion() throws Exception {
        // it comes while the contact tooltip shows, and the keys reach the notice alone
        focusContact(1002);
        Phone.waitFor("the row's tooltip", 10, () -> Phone.isTooltip(MainCanvas.getTopScreen()));
        Phone.servers.notice(1001, "Przerwa techniczna o 23:00", null);
        Phone.waitFor("the notice", 20, () -> Phone.text(MainCanvas.getTopScreen()).contains("Przerwa techniczna o 23:00"));
        ScreenForm notice = MainCanvas.getTopScreen();
        for (int i = 0; i < 4; i++) {
            Phone.press(-6);
        }
        assertTrue("no menu grid behind the notice", MainCanvas.getCurrentScreen() == ChatScreen.getInstance()
                && MainCanvas.getTopScreen() == notice);
        Phone.answer(notice, -5);
        Phone.servers.notice(1001, "Nowa wersja, otworzyć stronę?", "http://example.com/promo");
        Phone.waitFor("the notice question", 20, () -> MainCanvas.getTopScreen() == ChatScreen.confirmPopup
                && Phone.text(ChatScreen.confirmPopup).contains("otworzyć stronę?"));
        Phone.answer(ChatScreen.confirmPopup, -7);
    }

    @Test
    public void d_serviceContactAndHelperBot() throws Exception {
        Contact desk = m.getContact(900);
        assertTrue(desk.hasFlag(256) && desk.groups.contains("Services"));
        assertTrue(m.getContact(901).hasFlag(1024) && m.getContact(901).groups.contains("Pomocnicy"));
        // the first opening sends the welcome text once; every text goes out with prefix and suffix
        focusContact(900);
        Phone.waitFor("the row's tooltip", 10, () -> Phone.text(MainCanvas.getTopScreen()).contains("900"));
        Phone.press(-5);
        Phone.waitFor("the tooltip to close with the opening", 5, () -> MainCanvas.getTopScreen() == null);
        Phone.waitFor("the welcome echoed", 20, () -> screen().contains("got: Mobile: Hello, service desk (sent from a phone)"));
        Phone.press(-7);
        focusContact(900);
        Phone.press(-5);
        Phone.waitFor("the desk's tab", 10, () -> desk.details != null && desk.details.messages.size() == 0);
        ((ImageAnimation) Phone.chatScreenField(ChatScreen.getInstance(), "searchInput")).setText("Pytanie o fakturę");
        Phone.press(-6);
        Phone.waitFor("the question echoed", 20, () -> history(900).indexOf("got: Mobile: Pytanie o fakturę (sent from a phone)") >= 0);
        assertEquals("no second welcome", -1, history(900).indexOf("Hello"));
        // a service with a suffix and no prefix
        String embedded = StartupThread.embeddedUrl;
        StartupThread.embeddedUrl = embedded.replace("\"prefix\":\"Mobile: \",", "");
        ((ImageAnimation) Phone.chatScreenField(ChatScreen.getInstance(), "searchInput")).setText("Bez prefiksu");
        Phone.press(-6);
        Phone.waitFor("the text with its suffix echoed", 20, () -> history(900).indexOf("got: Bez prefiksu (sent from a phone)") >= 0);
        StartupThread.embeddedUrl = embedded;
        Phone.press(-7);

        // the helper bot: opening says hello, closing says goodbye
        focusContact(901);
        Phone.press(-5);
        Phone.waitFor("hello echoed", 20, () -> history(901).indexOf("got: {\"hello\"") >= 0);
        Phone.press(-7);
        Phone.waitFor("goodbye echoed", 20, () -> history(901).indexOf("got: {\"goodbye\"") >= 0);
    }

    /** The texts of the contact's conversation in memory. */
    private static String history(int uin) {
        Contact c = m.getContact(uin);
        StringBuffer b = new StringBuffer();
        for (int i = 0; c != null && c.details != null && i < c.details.messages.size(); i++) {
            b.append(((MessageRecord) c.details.messages.elementAt(i)).text).append('\n');
        }
        return b.toString();
    }

    /** Opens the archive list's left-soft popup and picks its item at the index. */
    private static void chooseFromPopup(int index) throws Exception {
        Phone.press(-6);
        Phone.waitFor("the popup", 10, () -> MainCanvas.getTopScreen() != null);
        Phone.settle();
        for (int i = 0; i < index; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    /** Whether the icon of the contact's tab animates. */
    private static boolean blinking(ImageAnimation tabs, int uin) {
        for (int i = 1; i < tabs.children.size(); i++) {
            ImageAnimation tab = (ImageAnimation) tabs.children.elementAt(i);
            if (tab.getValue() == uin) {
                return ((ImageAnimation) tab.children.elementAt(0)).hasFlags(1048576L);
            }
        }
        return false;
    }

    /** Moves the contact list's focus to the contact's row. */
    private static void focusContact(int uin) throws Exception {
        for (int i = 0; i < 10 && Phone.focusedLeaf() instanceof ContactItem; i++) {
            Phone.press(-1);
        }
        for (int i = 0; i < 10 && !(Phone.focusedLeaf() instanceof ContactItem
                && ((ContactItem) Phone.focusedLeaf()).contact.uin == uin); i++) {
            Phone.press(-2);
        }
    }

    private static String screen() {
        return Phone.text(MainCanvas.getCurrentScreen());
    }
}
