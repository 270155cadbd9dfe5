// Stand-in for the microblog service and its relay bot on uin 202 (not the real ones): users,
// passwords, statuses and who tracks whom come from a small data file; the config server serves
// them as the JSON the MIDlet reads, and the relay turns a user's text into a new status (relayed
// as "login: status" to the users tracking that login, at the messenger uin they signed in from
// or, failing that, the one linked in the data file) or passes ">login:text" on as
// "sender > login: text".
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Microblog implements ChatServer.Bot {
    static final int UIN = 202;

    static final class User {
        String login, password, body, time;
        int uin;
        List<String> tracks;
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Messenger uin -> microblog login it signed in with over HTTP (the client's announcement). */
    private final Map<Integer, String> announced = new HashMap<Integer, String>();
    ChatServer chat;

    Microblog(Path file) throws java.io.IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            User u = new User();
            u.login = f[0];
            u.password = f[1];
            u.uin = f[2].isEmpty() ? 0 : Integer.parseInt(f[2]);
            u.tracks = Arrays.asList(f[3].split(","));
            u.body = f[4];
            u.time = now();
            users.put(u.login, u);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Checks "Basic base64(login:password)"; on success remembers uin (if known) as that login's. */
    synchronized User signIn(String authorization, int uin) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String[] lp = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        User u = users.get(lp[0]);
        if (u == null || lp.length < 2 || !u.password.equals(lp[1])) return null;
        if (uin > 0) announced.put(uin, u.login);
        return u;
    }

    /** The users u tracks, as the MIDlet's importTrackedUsers reads them (the text ends with ']'). */
    synchronized String tracking(User u) {
        StringBuilder s = new StringBuilder("[");
        for (String login : u.tracks) {
            User t = users.get(login);
            if (t != null) s.append(s.length() > 1 ? "," : "").append("{\"tracked_user\":").append(json(t)).append('}');
        }
        return s.append(']').toString();
    }

    /** One user's JSON (login, current_status body and created_at, avatar url_15), or null. */
    synchronized String user(String login) {
        User u = users.get(login);
        return u == null ? null : json(u);
    }

    private static String json(User u) {
        return "{\"login\":\"" + u.login + "\",\"current_status\":{\"body\":\""
                + u.body.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"created_at\":\"" + u.time
                + "\"},\"avatar\":{\"url_15\":\"/blip/avatars/" + u.login + ".png\"}}";
    }

    private String loginOf(int uin) {
        if (announced.containsKey(uin)) return announced.get(uin);
        for (User u : users.values()) if (u.uin == uin) return u.login;
        return null;
    }

    @Override
    public synchronized void onText(int from, String text) {
        String login = loginOf(from);
        if (login == null) {
            System.out.println("[bot202] " + from + " is linked to no microblog login; text ignored");
            return;
        }
        if (text.startsWith(">")) {
            boolean priv = text.startsWith(">>");
            String rest = text.substring(priv ? 2 : 1);
            int colon = rest.indexOf(':');
            if (colon < 1) return;
            String to = rest.substring(0, colon).trim();
            String line = login + (priv ? " >> " : " > ") + to + ": " + rest.substring(colon + 1).trim();
            for (Map.Entry<Integer, String> e : announced.entrySet()) {
                if (e.getValue().equals(to)) chat.sendText(UIN, e.getKey(), line);
            }
            return;
        }
        User me = users.get(login);
        me.body = text;
        me.time = now();
        for (User v : users.values()) {
            int to = v.uin;
            for (Map.Entry<Integer, String> e : announced.entrySet()) if (e.getValue().equals(v.login)) to = e.getKey();
            if (to > 0 && to != from && v.tracks.contains(login) && chat.isOnline(to)) {
                chat.sendText(UIN, to, login + ": " + text);
            }
        }
    }
}
