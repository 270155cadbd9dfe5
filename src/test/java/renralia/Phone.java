package renralia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import app.ui.ScreenForm;
import app.ui.Widget;
import renralia.storage.Messenger;
import stubs.StandIns;

/**
 * Test helper: starts the stand-in servers and the MIDlet in MicroEmulator (headless, in this
 * JVM, RMS in memory) the way the README starts it, and presses the phone's keys.
 */
public final class Phone {
    public static StandIns servers;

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
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl", "stubs.PhoneFunctions",
            "--propertiesjad", "src/main/jad/messenger.jad", "renralia.MainMidlet"});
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

    /** The deepest widget of the current screen's focus chain. */
    public static ImageAnimation focusedLeaf() {
        Widget w = MainCanvas.getCurrentScreen();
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

    /** Answers the popup on top (it must be the given one) with the key. */
    public static void answer(ScreenForm popup, int key) throws Exception {
        waitFor("the popup", 20, () -> popup != null && MainCanvas.getTopScreen() == popup);
        settle();
        press(key);
        waitFor("the popup to close", 10, () -> MainCanvas.getTopScreen() != popup);
    }

    /**
     * From a first start (no account yet): closes the no-Bluetooth alert, answers the new-user
     * question with yes, fills the account form with number and password and saves it, which
     * logs in; the import question after the first login is answered with the given key (0: none
     * comes, as when getinfo lists a helper bot).
     */
    public static void newAccount(int uin, String password, int importAnswer) throws Exception {
        waitFor("the new-user question", 60, () -> {
            ScreenForm top = MainCanvas.getTopScreen();
            if (top != null && top != ChatScreen.confirmPopup) {
                pressQuietly(-5);
            }
            return top != null && top == ChatScreen.confirmPopup;
        });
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
