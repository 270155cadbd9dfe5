package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import app.ui.MainCanvas;
import renralia.net.Notice;
import renralia.storage.Messenger;

/**
 * The operator choice of signed builds, with a descriptor for this test alone (the shipped one
 * plus MIDlet-Jar-RSA-SHA1): 1001 goes online while the chat server is down, the list of the
 * signed build's operators opens; choosing one connects through the operator's proxy, which
 * refuses here, so the list opens again. HTTP through that proxy fails on an answer cut short.
 */
public class OperatorTest {

    @Test
    public void operatorListAfterAFailedConnection() throws Exception {
        Path jad = Paths.get("target/signed-test.jad");
        Files.write(jad, (new String(Files.readAllBytes(Paths.get(Phone.jad)), StandardCharsets.UTF_8)
                + "MIDlet-Jar-RSA-SHA1: c2lnbmVkIGZvciB0aGlzIHRlc3Q=\n").getBytes(StandardCharsets.UTF_8));
        Phone.jad = jad.toString();
        Phone.start();
        Phone.newAccount(1001, "secret1", -7);
        Messenger session = Messenger.getInstance();

        Phone.status(StartupThread.offlineLabel);
        Phone.waitFor("the logout", 10, () -> session.state == 0);
        Phone.servers.stopChat();
        Phone.status(StartupThread.availableLabel);
        Phone.waitFor("the operator list", 30, () -> Phone.text(MainCanvas.getCurrentScreen()).contains("WAP Plus"));
        String list = Phone.text(MainCanvas.getCurrentScreen());
        assertTrue(list, list.contains("WAP Era") && list.contains("WAP Orange") && list.contains("WAP Play")
                && !list.contains("Internet"));

        // the operator's proxy is a local socket here, which refuses the tunnel
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            StartupThread.serverUrl = "socket://127.0.0.1:" + proxy.getLocalPort();
            proxy.setSoTimeout(30000);
            Phone.press(-5);
            try (Socket s = proxy.accept()) {
                String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                assertEquals("CONNECT 127.0.0.1:443 HTTP/1.0", request);
                s.getOutputStream().write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        Phone.waitFor("the operator list again", 30, () -> session.state == 0
                && Phone.text(MainCanvas.getCurrentScreen()).contains("WAP Plus"));

        // HTTP through the operator's proxy (the way after a 404): an answer cut short of its length fails
        session.showTyping = false;
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            StartupThread.serverUrl = "socket://127.0.0.1:" + proxy.getLocalPort();
            Notice[] reply = new Notice[1];
            Thread request = new Thread(() -> reply[0] = session.connection.requestWithRetry("http://127.0.0.1/lb?uin=1001", null, "1.1", 0));
            request.setDaemon(true);
            request.start();
            try (Socket s = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty()) {
                    // the request's headers
                }
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0 0 127.0.0.1:"
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            request.join(10000);
            assertFalse("the request still reads", request.isAlive());
            assertEquals(-1, reply[0].code);
        }
    }
}
