package renralia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import app.ui.ScreenForm;
import app.ui.Widget;
import renralia.storage.ChatHistory;
import renralia.storage.Messenger;
import stubs.PhoneFunctions;
import stubs.StandIns;

/**
 * Test helper: starts the stand-in servers and the MIDlet in MicroEmulator (headless, in this
 * JVM, RMS in memory, the file system in a new temporary folder) the way the README starts it,
 * and presses the phone's keys.
 */
public final class Phone {
    public static StandIns servers;
    /** The descriptor the MIDlet is started with (a test may set another one before start). */
    public static String jad = "src/main/jad/messenger.jad";

    private Phone() {
    }

    /** Starts the stand-ins (extra settings as "key=value") and the MIDlet. */
    public static void start(String... settings) throws Exception {
        Properties p = new Properties();
        p.setProperty("httpPort", "0");
        p.setProperty("chatPort", "0");
        for (String s : settings) {
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        servers = StandIns.start(p);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servers.httpPort));
        // the phone's file system (JSR-75) lives in <user.home>/.microemulator/filesystem
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "stubs.PhoneFunctions",
            "--propertiesjad", jad, "renralia.MainMidlet"});
    }

    /** Waits up to the given seconds for the condition; fails the test with what was awaited. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + MainCanvas.getCurrentScreen()
                + ", on top: " + text(MainCanvas.getTopScreen()) + ")");
    }

    /** Waits for a few frames, so that a screen just shown has taken over the keys. */
    public static void settle() throws InterruptedException {
        int frame = MainCanvas.frameCount;
        waitFor("three frames", 10, () -> MainCanvas.frameCount > frame + 2);
    }

    /** All texts of a popup or widget tree, for messages and checks. */
    public static String text(Object o) {
        StringBuffer b = new StringBuffer();
        if (o instanceof ImageAnimation) {
            ImageAnimation a = (ImageAnimation) o;
            if (a.getText() != null) {
                b.append(a.getText()).append(' ');
            }
            for (int i = 0; a.children != null && i < a.children.size(); i++) {
                b.append(text(a.children.elementAt(i)));
            }
        }
        return b.toString();
    }

    /** The deepest widget of the visible screen's focus chain (a popup on top, else the screen). */
    public static ImageAnimation focusedLeaf() {
        return focusedLeaf(MainCanvas.getVisibleScreen());
    }

    /** The deepest widget of the focus chain from w down. */
    public static ImageAnimation focusedLeaf(Widget w) {
        while (w.getParent() != null) {
            w = w.getParent();
        }
        return (ImageAnimation) w;
    }

    /**
     * Moves the focus of the top screen (else the current one) onto the first widget that fits, as
     * the arrow keys would: the deepest widget of the focus chain holding it as a child or
     * grandchild (a list row, a grid icon) selects it.
     */
    public static ImageAnimation focusOn(Predicate<ImageAnimation> fits) throws InterruptedException {
        for (ScreenForm screen : new ScreenForm[] {MainCanvas.getTopScreen(), MainCanvas.getCurrentScreen()}) {
            Vector chain = new Vector();
            for (Widget w = screen; w instanceof ImageAnimation; w = w.getParent()) {
                chain.insertElementAt(w, 0);
            }
            for (int k = 0; k < chain.size(); k++) {
                ImageAnimation list = (ImageAnimation) chain.elementAt(k);
                for (int i = 0; list.children != null && i < list.children.size(); i++) {
                    Object row = list.children.elementAt(i);
                    Vector cells = row instanceof ImageAnimation ? ((ImageAnimation) row).children : null;
                    for (int j = -1; j < (cells == null ? 0 : cells.size()); j++) {
                        Object x = j < 0 ? row : cells.elementAt(j);
                        if (x instanceof ImageAnimation && fits.test((ImageAnimation) x)) {
                            list.selectItem(screen, (ImageAnimation) x);
                            settle();
                            return (ImageAnimation) x;
                        }
                    }
                }
            }
        }
        throw new AssertionError("nothing to focus on (on top: " + text(MainCanvas.getTopScreen()) + ")");
    }

    /** Whether the session keeps a chat history with the contact. */
    public static boolean hasHistory(int uin) {
        Vector events = Messenger.getInstance().getHistories();
        for (int i = 0; i < events.size(); i++) {
            if (((ChatHistory) events.elementAt(i)).contactId == uin) {
                return true;
            }
        }
        return false;
    }

    /** Selects the contact's row, opens the grid with the left soft key and focuses the icon. */
    public static void grid(int uin, String icon) throws Exception {
        waitFor("the contact list", 10, () -> MainCanvas.getCurrentScreen() == ChatScreen.getInstance());
        focusOn(w -> w.getValue() == uin);
        press(-6);
        waitFor("the menu grid", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen);
        settle();
        focusOn(w -> icon.equals(w.getText()));
    }

    /** Waits for the text in the phone log (stubs.PhoneFunctions) after the given length of it. */
    public static void logged(long from, String text) throws Exception {
        waitFor("'" + text + "' in the phone log", 20, () -> {
            try {
                byte[] b = Files.readAllBytes(PhoneFunctions.LOG.toPath());
                return new String(b, (int) from, b.length - (int) from, StandardCharsets.UTF_8).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Back to the chat screen with the right soft key, as often as it takes. */
    public static void backToChatScreen() throws InterruptedException {
        waitFor("the chat screen", 20, () -> {
            if (MainCanvas.getCurrentScreen() != ChatScreen.getInstance()) {
                pressQuietly(-7);
            }
            return MainCanvas.getCurrentScreen() == ChatScreen.getInstance();
        });
    }

    /** Chooses a status in the status menu (the right soft key on the contact list). */
    public static void status(String label) throws Exception {
        press(-7);
        waitFor("the status menu", 10, () -> text(MainCanvas.getTopScreen()).contains(label));
        focusOn(w -> label.equals(w.getText()));
        press(-5);
    }

    /** Closes the popups showing these texts with fire, in whatever order they come. */
    public static void closeAlerts(String... texts) throws Exception {
        for (int n = 0; n < texts.length; n++) {
            waitFor("the alerts " + String.join(", ", texts), 30, () -> {
                for (String t : texts) {
                    if (t != null && text(MainCanvas.getTopScreen()).contains(t)) {
                        return true;
                    }
                }
                return false;
            });
            ScreenForm popup = MainCanvas.getTopScreen();
            String shown = text(popup);
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null && shown.contains(texts[i])) {
                    texts[i] = null;
                }
            }
            settle();
            press(-5);
            waitFor("the alert to close", 10, () -> MainCanvas.getTopScreen() != popup || !shown.equals(text(popup)));
        }
    }

    /** Presses down, then up, until the focused widget's texts contain the text. */
    public static void moveTo(String text) throws Exception {
        for (int i = 0; i < 20 && !text(focusedLeaf()).contains(text); i++) {
            press(i < 10 ? -2 : -1);
        }
        if (!text(focusedLeaf()).contains(text)) {
            throw new AssertionError("no " + text + " to move to");
        }
    }

    /** Waits for the alert with the text and closes it. */
    public static void expectAlert(String text) throws Exception {
        waitFor("the alert " + text, 30, () -> text(MainCanvas.getTopScreen()).contains(text));
        answer(MainCanvas.getTopScreen(), -5);
    }

    /** Answers the popup on top (it must be the given one) with the key. */
    public static void answer(ScreenForm popup, int key) throws Exception {
        waitFor("the popup", 20, () -> popup != null && MainCanvas.getTopScreen() == popup);
        settle();
        press(key);
        waitFor("the popup to close", 10, () -> MainCanvas.getTopScreen() != popup);
    }

    /** Waits for the first start's new-user question, closing the no-Bluetooth alert before it. */
    public static void awaitNewUserQuestion() throws InterruptedException {
        waitFor("the new-user question", 60, () -> {
            ScreenForm top = MainCanvas.getTopScreen();
            if (top != null && top != ChatScreen.confirmPopup) {
                pressQuietly(-5);
            }
            return top != null && top == ChatScreen.confirmPopup;
        });
    }

    /**
     * From a first start (no account yet): closes the no-Bluetooth alert, answers the new-user
     * question with yes, fills the account form with number and password and saves it, which
     * logs in; the import question after the first login is answered with the given key (0: none
     * comes, as when getinfo lists a helper bot).
     */
    public static void newAccount(int uin, String password, int importAnswer) throws Exception {
        awaitNewUserQuestion();
        answer(ChatScreen.confirmPopup, -6);
        waitFor("the account form", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen
                && StartupThread.defaultName.equals(focusedLeaf().getText()));
        settle();
        press(-2);
        focusedLeaf().setText(String.valueOf(uin));
        press(-2);
        press(-2);
        focusedLeaf().setText(password);
        press(-6);
        if (importAnswer != 0) {
            waitFor("the import question", 30, () -> MainCanvas.getTopScreen() == ChatScreen.confirmPopup);
            answer(ChatScreen.confirmPopup, importAnswer);
        }
        waitFor("the login", 30, () -> Messenger.getInstance().state == 2);
    }

    /** Fills the MIDlet's native text box (MainCanvas.showTextInput) with the text and presses its OK. */
    public static void type(String text) throws Exception {
        Display display = Display.getDisplay(MainCanvas.getMidlet());
        waitFor("the text box", 10, () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        command("textOkCommand", box);
        waitFor("the text box to close", 10, () -> !(display.getCurrent() instanceof TextBox));
    }

    /** Answers the MIDlet's native question (MainCanvas.showConfirm) with its yes or no; gives its text. */
    public static String confirm(boolean yes) throws Exception {
        Display display = Display.getDisplay(MainCanvas.getMidlet());
        waitFor("the native question", 30, () -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        command(yes ? "alertOkCommand" : "alertCancelCommand", alert);
        waitFor("the question to close", 10, () -> display.getCurrent() != alert);
        return alert.getString();
    }

    /** A ChatScreen field, of owner (null for a static one). */
    static Object chatScreenField(Object owner, String name) throws Exception {
        Field f = ChatScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Gives the MIDlet's command (a MainCanvas field) to its listener, as the phone does. */
    private static void command(String name, Displayable shown) throws Exception {
        Field canvas = MainCanvas.class.getDeclaredField("canvas");
        Field c = MainCanvas.class.getDeclaredField(name);
        canvas.setAccessible(true);
        c.setAccessible(true);
        ((MainCanvas) canvas.get(null)).commandAction((Command) c.get(null), shown);
    }

    /** Opens the menu grid from the contact list, goes to the item with the label and fires it. */
    public static void openGridItem(String label) throws Exception {
        press(-6);
        waitFor("the menu grid", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen);
        settle();
        // up to the top row, then row by row down, each row from its left end
        for (int i = 0; i < 4; i++) {
            press(-1);
        }
        for (int row = 0; row < 6 && !label.equals(focusedLeaf().getText()); row++) {
            for (int i = 0; i < 3; i++) {
                press(-3);
            }
            for (int i = 0; i < 3 && !label.equals(focusedLeaf().getText()); i++) {
                press(-4);
            }
            if (!label.equals(focusedLeaf().getText())) {
                press(-2);
            }
        }
        if (!label.equals(focusedLeaf().getText())) {
            throw new AssertionError("no grid item " + label);
        }
        press(-5);
    }

    /**
     * Waits until uin is logged in and no dialog has shown for a second and a half, answering the
     * import question with No and closing the alerts that come with a login (a tooltip stays).
     */
    public static void awaitLogin(int uin) throws InterruptedException {
        long[] quiet = {System.currentTimeMillis()};
        waitFor("the login of " + uin, 90, () -> {
            ScreenForm top = MainCanvas.getTopScreen();
            if (top != null && !isTooltip(top)) {
                pressQuietly(top == ChatScreen.confirmPopup ? -7 : -5);
                quiet[0] = System.currentTimeMillis();
            }
            Messenger m = Messenger.getInstance();
            return m.state == 2 && m.getActiveUin() == uin && System.currentTimeMillis() - quiet[0] > 1500;
        });
    }

    /** Whether the screen on top is the contact list's tooltip (it closes by itself on a key). */
    public static boolean isTooltip(ScreenForm top) {
        try {
            Field f = ChatScreen.class.getDeclaredField("tooltipPopup");
            f.setAccessible(true);
            return top != null && top == f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** press() for a waitFor condition, given time to act before the condition looks again. */
    public static void pressQuietly(int keyCode) {
        try {
            press(keyCode);
            Thread.sleep(700);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Presses and releases a key of MicroEmulator's default device (soft keys -6/-7, fire -5),
     * then waits until a frame has taken it, so that quick presses are not folded into one.
     */
    public static void press(int keyCode) throws Exception {
        Object canvas = Display.getDisplay(MainCanvas.getMidlet()).getCurrent();
        Field pending = MainCanvas.class.getDeclaredField("keyPending");
        pending.setAccessible(true);
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = MainCanvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        }
        for (int i = 0; i < 250 && pending.getBoolean(null); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }
}
