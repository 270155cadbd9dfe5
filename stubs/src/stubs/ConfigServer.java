// Stand-in for the messenger's HTTP config server (not the real one), reached as an HTTP proxy:
// it answers by path whatever host a request names (GET and POST alike, always with
// Content-Length): getinfo, skin, locale and emoticon texts and their pictures, the login
// balancer, the token picture and registration, the microblog API and avatars, game board
// pictures, and plain ads. Unknown paths get 400, never 404 (a 404 makes the MIDlet drop
// HttpConnection for the rest of its session).
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class ConfigServer {
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final ServerSocket server;
    private final String base, host;
    private final Map<String, String> cfg;
    private final ChatServer chat;
    private final Microblog blog;
    private final Skin skin;
    private final String locale;
    private final Set<String> unpaid = new HashSet<String>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private final Random random = new Random();

    ConfigServer(int port, Map<String, String> cfg, Path localeFile, ChatServer chat, Microblog blog) throws IOException {
        this.cfg = cfg;
        this.host = cfg.get("host");
        this.base = "http://" + host;
        this.chat = chat;
        this.blog = blog;
        this.skin = new Skin();
        unpaid.addAll(Arrays.asList(cfg.get("unpaid").split("\\s*,\\s*")));
        StringBuilder js = new StringBuilder("{\"local_id\":\"1\"");
        for (String line : Files.readAllLines(localeFile, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 1) continue;
            js.append(",\"").append(line.substring(0, eq)).append("\":\"")
                    .append(line.substring(eq + 1).replace("{base}", base)).append('"');
        }
        locale = js.append('}').toString();
        server = StandIns.listen(port, "http", this::serve);
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String request = line(in), h;
            if (request == null) return;
            Map<String, String> headers = new HashMap<String, String>();
            while ((h = line(in)) != null && !h.isEmpty()) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
                // reads the whole body
            }
            String[] parts = request.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            if (target.startsWith("http://")) {
                int p = target.indexOf('/', 7);
                target = p < 0 ? "/" : target.substring(p);
            }
            int q = target.indexOf('?');
            Reply r;
            try {
                r = route(q < 0 ? target : target.substring(0, q), form(q < 0 ? "" : target.substring(q + 1)),
                        headers, new String(body, StandardCharsets.ISO_8859_1));
            } catch (RuntimeException | IOException e) {
                r = text(500, "stand-in error: " + e);
            }
            System.out.println("[http] " + parts[0] + " " + target + " -> " + r.code + " (" + r.body.length + " bytes)");
            OutputStream out = sock.getOutputStream();
            out.write(("HTTP/1.1 " + r.code + " Stand-in\r\nContent-Type: " + r.type + "\r\nContent-Length: "
                    + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("[http] connection failed: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return s.length() == 0 ? null : s.toString();
            if (c != '\r') s.append((char) c);
        }
        return s.toString();
    }

    /** Splits a query or form body and decodes its values (%XX, + for a space). */
    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "ISO-8859-1"));
        }
        return m;
    }

    private static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply png(byte[] data) {
        return new Reply(200, "image/png", data);
    }

    /** An error status; with statusInBody it is a 200 whose body says "Status Code: NNN", which the MIDlet reads. */
    private Reply status(int code, String why) {
        return "true".equals(cfg.get("statusInBody")) ? text(200, "Status Code: " + code + " " + why) : text(code, why);
    }

    private Reply route(String path, Map<String, String> query, Map<String, String> headers, String body)
            throws IOException {
        switch (path) {
            case "/web/getinfo.php":
                return "true".equals(cfg.get("forbidden")) ? status(403, "forbidden") : text(200, getinfo());
            case "/skin/getskin.php":
                return text(200, skin.skinJson);
            case "/skin/getlocal.php":
                return text(200, locale);
            case "/skin/emots.php":
                return text(200, skin.emotsJson);
            case "/lb":
                return unpaid.contains(query.get("uin")) ? status(402, "payment required")
                        : text(200, "0 0 127.0.0.1:" + chat.port() + " 127.0.0.1");
            case "/register/token":
                return token();
            case "/register/tokenpic":
                return png(picture("token-" + query.get("tokenid")));
            case "/register/account":
                return register(form(body));
            case "/blip/tracking": {
                Matcher m = Pattern.compile("uid=(\\d+)").matcher(headers.getOrDefault("user-agent", ""));
                Microblog.User u = blog.signIn(headers.get("authorization"), m.find() ? Integer.parseInt(m.group(1)) : 0);
                return u == null ? status(401, "wrong microblog login or password") : text(200, blog.tracking(u));
            }
            case "/ad/adv":
            case "/ad/banner":
                return new Reply(200, "text/html", ("<html><body><a href='" + cfg.getOrDefault("advLink", base + "/ad/page")
                        + "'><img src='" + base + path + ".gif' alt=\"Stand-in advert\" align=\"center\" /></a></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            case "/ad/page":
            case "/web/upgrade":
                return new Reply(200, "text/html", ("<html><body>Stand-in page " + path + ": nothing to see here.</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            default:
                break;
        }
        Matcher user = Pattern.compile("/blip/users/([^/]+)/status").matcher(path);
        if (user.matches()) {
            String json = blog.user(user.group(1));
            return text(200, json == null ? "{}" : json);
        }
        if (path.startsWith("/skin/") && skin.files.containsKey(path.substring(6))) {
            return png(skin.files.get(path.substring(6)));
        }
        if (path.endsWith(".png") && (path.startsWith("/skin/") || path.startsWith("/blip/avatars/")
                || path.startsWith("/games/"))) {
            return png(picture(path));
        }
        if (path.endsWith(".gif") && path.startsWith("/ad/")) {
            return new Reply(200, "image/gif", picture(path));
        }
        return status(400, "unknown path " + path);
    }

    private String getinfo() {
        boolean adv = "1".equals(cfg.get("adv"));
        StringBuilder s = new StringBuilder("{\"userinfo\":{\"ip\":\"127.0.0.1\",\"port\":\"" + chat.port()
                + "\",\"lbUrl\":\"" + base + "/lb?uin=\",\"skinid\":\"1\",\"localid\":\"1\",\"emotsid\":\"1\",\"adv\":\""
                + (adv ? "1" : "0") + "\",");
        if (adv) s.append("\"bannerUrl\":\"" + base + "/ad/banner?uin=\",\"advUrl\":\"" + base + "/ad/adv?uin=\",");
        s.append("\"reload\":\"0\",\"msisdn\":\"48000000000\",\"operator\":\"Stand-in\",\"newVersionUrl\":\"" + base
                + "/web/upgrade\"},\"config\":{}");
        if ("true".equals(cfg.get("embedded"))) {
            s.append(",\"embedded\":{\"Service desk\":{\"id\":\"900\",\"group\":\"Services\",\"prefix\":\"Mobile: \","
                    + "\"suffix\":\" (sent from a phone)\",\"welcome\":\"Hello, service desk\"}}");
        }
        if ("true".equals(cfg.get("widgets"))) {
            s.append(",\"widgets\":{\"Helper\":{\"id\":\"901\",\"ikon\":\"" + base + "/skin/widget.png\"}}");
        }
        s.append(",\"payment\":{\"text\":\"Choose a payment (stand-in, nothing is charged)\",\"num1\":\"1\","
                + "\"desc1\":\"One month\",\"num2\":\"2\",\"desc2\":\"One year\",\"sms\":\"7000\"}");
        if (cfg.get("ver") != null) s.append(",\"ver\":\"").append(cfg.get("ver")).append('"');
        return s.append('}').toString();
    }

    private synchronized Reply token() {
        StringBuilder id = new StringBuilder(), code = new StringBuilder();
        while (id.length() < 32) id.append(Integer.toHexString(random.nextInt(16)));
        while (code.length() < 5) code.append("ABCDEFGHJKLMNPRSTUVWXYZ23456789".charAt(random.nextInt(31)));
        tokens.put(id.toString(), code.toString());
        if (tokens.size() > 50) tokens.remove(tokens.keySet().iterator().next());
        return text(200, "60 24 6\r\n" + id + "\r\n" + base + "/register/tokenpic\r\n");
    }

    private synchronized String tokenText(String id) {
        return tokens.get(id);
    }

    /** Registration: the token text from the picture and the MIDlet's code (GaduConnection.registerAccount) must match. */
    private Reply register(Map<String, String> f) {
        String pwd = f.getOrDefault("pwd", ""), email = f.getOrDefault("email", "");
        String code;
        synchronized (this) {
            code = tokens.remove(f.getOrDefault("tokenid", ""));
        }
        if (code == null || !code.equalsIgnoreCase(f.get("tokenval")) || pwd.isEmpty()
                || !String.valueOf(registrationCode(email, pwd)).equals(f.get("code"))) {
            return text(200, "reg_failed: wrong token or data");
        }
        return text(200, "reg_success:" + chat.register(pwd));
    }

    static int registrationCode(String email, String password) {
        int token = -1;
        for (int i = 0; i < email.length(); i++) token = mix(token, (byte) email.charAt(i));
        for (int i = 0; i < password.length(); i += 2) token = mix(token, (byte) password.charAt(i));
        return token < 0 ? -token : token;
    }

    private static int mix(int token, byte b) {
        token ^= b;
        return (token + b * 256) << 8 | ((token + b * 256) >> 24);
    }

    /** A GIF, not interlaced (the MIDlet's GIF decoder reads the rows in order). */
    private static byte[] gif(BufferedImage img) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream io = ImageIO.createImageOutputStream(out)) {
            w.setOutput(io);
            w.write(null, new IIOImage(img, null, null), p);
        }
        return out.toByteArray();
    }

    /** Placeholder pictures, drawn once per path: token, avatars, game pieces, ads, other skin files. */
    private byte[] picture(String path) throws IOException {
        byte[] done = pictures.get(path);
        if (done != null) return done;
        Matcher game = Pattern.compile("/games/(.+)-(\\d+)\\.png").matcher(path);
        int size = game.matches() ? Math.max(12, Integer.parseInt(game.group(2)) / 4) : 16;
        String name = game.matches() ? game.group(1) : path;
        int w = size, h = size;
        if (name.startsWith("token-")) { w = 120; h = 36; }
        if (name.startsWith("/blip/avatars/")) w = h = 15;
        if (name.equals("/ad/adv.gif")) { w = 200; h = 100; }
        if (name.equals("/ad/banner.gif")) { w = 160; h = 24; }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = Skin.g(img);
        g.setStroke(new BasicStroke(Math.max(2, size / 10)));
        int m = size / 6;
        if (name.equals("ttt_x")) {
            g.setColor(new Color(0xD23C3C));
            g.drawLine(m, m, size - m, size - m);
            g.drawLine(size - m, m, m, size - m);
        } else if (name.equals("ttt_o")) {
            g.setColor(new Color(0x2A5FD4));
            g.drawOval(m, m, size - 2 * m, size - 2 * m);
        } else if (name.equals("ttt_cursor")) {
            g.setColor(new Color(0xF29A2E));
            g.drawRect(2, 2, size - 5, size - 5);
        } else {
            g.setColor(new Color(name.startsWith("/ad/") ? 0xFFE6A8 : 0xF4F0E0));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.GRAY);
            g.setStroke(new BasicStroke(1));
            g.drawRect(0, 0, w - 1, h - 1);
            g.setColor(Color.BLACK);
            String label = name.startsWith("token-") ? tokenText(name.substring(6))
                    : name.startsWith("/blip/avatars/") ? name.substring(14, 15).toUpperCase()
                    : name.startsWith("/ad/") ? "Stand-in advert" : null;
            if (label != null) {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(24, h - 4)));
                g.drawString(label, 4, h - (h - g.getFontMetrics().getAscent()) / 2 - 2);
            }
        }
        g.dispose();
        byte[] data = name.startsWith("/ad/") ? gif(img) : Skin.png(img);
        if (!name.startsWith("token-")) pictures.put(path, data);
        return data;
    }
}
