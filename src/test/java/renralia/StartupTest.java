/*
 * Starts the emulator in a zone that keeps summer time but is outside it now, then waits up to 60
 * s for the chat screen. It checks the skin images, the locale strings and the time offset loaded
 * at start. A local HTTP server then answers with a body that carries no Content-Length, to check
 * that image fetching reads until the connection closes.
 */
package renralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import app.ui.MainCanvas;
import renralia.storage.Messenger;

/** The start downloads config, skin, fonts and locale from the stand-in and shows ChatScreen. */
public class StartupTest {

    @Test
    public void startLoadsSkinAndLocaleAndShowsTheChatScreen() throws Exception {
        // the phone is in a zone with summer time, outside its summer
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if (zone.useDaylightTime() && !zone.inDaylightTime(new Date())) {
                TimeZone.setDefault(zone);
                break;
            }
        }
        Phone.start();
        Phone.waitFor("the chat screen", 60, () -> ChatScreen.getInstance() != null
                && MainCanvas.getCurrentScreen() == ChatScreen.getInstance());

        assertEquals(40, MainCanvas.skinImages.length);
        for (int i = 0; i < MainCanvas.skinImages.length; i++) {
            assertNotNull("skin image " + i, MainCanvas.skinImages[i]);
        }
        // "All" and "Menu" show that the English locale was loaded.
        assertEquals("All", StartupThread.allGroup);
        assertEquals("Menu", StartupThread.menuMain);
        assertEquals("local time", TimeZone.getDefault().getOffset(System.currentTimeMillis()), Messenger.timeOffset);

        // a skin file from a server that sends no length (chunked, say) is read to its end
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        // Port 0 lets the system pick a free port, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread answers = new Thread(() -> {
                // Loops so that repeated requests are answered; accept fails once the try closes
                // the server socket, which returns and ends the daemon thread.
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        // Reads the headers up to the blank line before answering.
                        while (!request.readLine().isEmpty()) {
                            // the request's headers
                        }
                        // With no Content-Length and Connection: close, only closing the socket at
                        // the end of the try marks the end of the body.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                        s.getOutputStream().write(picture);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            answers.setDaemon(true);
            answers.start();
            assertArrayEquals(picture, Messenger.getInstance().connection.fetchImageBytes(
                    "http://127.0.0.1:" + server.getLocalPort() + "/skin/skin.png"));
        }
    }
}
