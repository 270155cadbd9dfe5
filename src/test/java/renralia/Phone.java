package renralia;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import app.ui.MainCanvas;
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
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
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
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key of MicroEmulator's default device (soft keys -6/-7, fire -5). */
    public static void press(int keyCode) throws Exception {
        Object canvas = Display.getDisplay(MainCanvas.getMidlet()).getCurrent();
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = MainCanvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
            Thread.sleep(150);
        }
    }
}
