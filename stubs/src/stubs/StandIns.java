// Stand-in servers for the messenger MIDlet, not the real services: starts the HTTP config server
// (ConfigServer, reached as an HTTP proxy) and the binary chat server (ChatServer) with its bots
// (GameBot on 777, Microblog relay on 202, an echo "service desk" on 900 and 901), on 127.0.0.1.
//
// Run from the repository root:  java -cp <classes> stubs.StandIns [key=value ...]
// Settings (command-line key=value, or Properties given to start(), or -Dstandins.<key>=value):
//   httpPort=18080     config server / HTTP proxy port (0 = any free port)
//   chatPort=18074     chat server port (0 = any free port)
//   host=mobile.standin.test   dotted host name put into every URL handed out (served by path)
//   data=stubs/data    folder of accounts.txt, microblog.txt, locale.txt
//   forbidden=true     getinfo answers 403
//   ver=9.9.9          getinfo offers this newer version (upgrade prompt)
//   adv=1              ads on (banner and interstitial: HTML pages with a link and a GIF picture)
//   advLink=tel:123    where the ads link to (http:, gg:<uin>@<text>, tel:, sms:<num>@<text>; default a page)
//   unpaid=1002,...    uins for which the login balancer answers 402 (payment prompt)
//   embedded=true      getinfo lists a service contact (uin 900, group "Services", with a prefix and suffix)
//   widgets=true       getinfo lists a helper bot (uin 901)
//   statusInBody=true  error statuses go out as 200 with "Status Code: NNN" in the body, the
//                      form the MIDlet reads when its HttpConnection cannot see 4xx codes
//   notice=text        an XML notice (packet 39) sent to every user right after login
// Typed on standard input: "notice <uin> [http://url] <text>" sends a notice to a user now;
// "drop <uin>" resets that user's chat connection (a dropped network connection); "stopchat" stops
// the chat server, so that connecting to it is refused while HTTP keeps answering.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public final class StandIns {
    private static final String[][] DEFAULTS = {{"httpPort", "18080"}, {"chatPort", "18074"},
        {"host", "mobile.standin.test"}, {"data", "stubs/data"}, {"unpaid", ""}, {"adv", "0"}};

    public final int httpPort;
    public final int chatPort;
    final ChatServer chat;
    private final ConfigServer http;

    private StandIns(Map<String, String> cfg) throws IOException {
        Path data = Paths.get(cfg.get("data"));
        Microblog blog = new Microblog(data.resolve("microblog.txt"));
        chat = new ChatServer(Integer.parseInt(cfg.get("chatPort")), data.resolve("accounts.txt"), cfg.get("notice"));
        blog.chat = chat;
        chat.bots.put(GameBot.UIN, new GameBot(chat, cfg.get("host") + "/games/", data.resolve("locale.txt")));
        chat.bots.put(Microblog.UIN, blog);
        for (int uin : new int[] {900, 901}) {
            chat.bots.put(uin, (from, text) -> chat.sendText(uin, from, "Stand-in service " + uin + " got: " + text));
        }
        http = new ConfigServer(Integer.parseInt(cfg.get("httpPort")), cfg, data.resolve("locale.txt"), chat, blog);
        httpPort = http.port();
        chatPort = chat.port();
    }

    /** Listens on 127.0.0.1 and serves each connection on a thread of its own until the socket is closed. */
    static ServerSocket listen(int port, String name, Consumer<Socket> serve) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve.accept(s), name + "-" + s.getPort());
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, name + "-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** Starts both servers; settings as listed at the top of this file. */
    public static StandIns start(Properties settings) throws IOException {
        Map<String, String> cfg = new HashMap<String, String>();
        for (String[] d : DEFAULTS) cfg.put(d[0], d[1]);
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("standins.")) cfg.put(k.substring(9), System.getProperty(k));
        }
        for (String k : settings.stringPropertyNames()) cfg.put(k, settings.getProperty(k));
        return new StandIns(cfg);
    }

    /** Starts both servers from "key=value" arguments. */
    public static StandIns start(String... args) throws IOException {
        Properties p = new Properties();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) p.setProperty(a.substring(0, eq).replaceFirst("^--", ""), a.substring(eq + 1));
        }
        return start(p);
    }

    /** Sends an XML notice (packet 39) to a logged-in user; url may be null. */
    public void notice(int uin, String text, String url) {
        chat.notice(uin, text, url);
    }

    /** Drops a user's chat connection (reset), as a failing network would. */
    public void drop(int uin) {
        chat.drop(uin);
    }

    /** Stops the chat server only: new connections are refused, HTTP keeps answering. */
    public void stopChat() {
        chat.stop();
    }

    public void stop() throws IOException {
        http.stop();
        chat.stop();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandIns s = start(args);
        System.out.println("stand-ins: http proxy on 127.0.0.1:" + s.httpPort + ", chat on 127.0.0.1:" + s.chatPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("notice") && w.length == 3) {
                String[] t = w[2].split(" ", 2);
                boolean url = t[0].startsWith("http://") && t.length == 2;
                s.notice(Integer.parseInt(w[1]), url ? t[1] : w[2], url ? t[0] : null);
            } else if (w[0].equals("drop") && w.length == 2) {
                s.drop(Integer.parseInt(w[1]));
            } else if (w[0].equals("stopchat")) {
                s.stopChat();
            } else if (!line.trim().isEmpty()) {
                System.out.println("commands: notice <uin> [http://url] <text>, drop <uin>, stopchat");
            }
        }
        Thread.currentThread().join();   // stdin closed: keep serving
    }
}
