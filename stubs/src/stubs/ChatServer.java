// Stand-in for the messenger's binary chat server (not the real service): welcome and seed,
// login checked against the client's password hash, statuses and descriptions for those who list
// you, messages (kept for offline users), contact-list upload and download, public directory and
// notices. Packets are u32 LE type, u32 LE body length, body. Bots (game, microblog relay,
// service echo) live on their own uins inside this server.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class ChatServer {
    static final Charset CP1250 = Charset.forName("windows-1250");

    /** A bot answers texts sent to its uin through {@link ChatServer#sendText}. */
    interface Bot {
        void onText(int from, String text);
    }

    static final class Account {
        final int uin;
        final String password;
        String first = "", last = "", nick = "", city = "", birth = "", list = "";
        int gender, status = 1, flags;
        String desc;
        boolean friendsOnly;
        final Map<Integer, Integer> notify = new LinkedHashMap<Integer, Integer>();
        Socket session;
        OutputStream out;
        final List<byte[]> queued = new ArrayList<byte[]>();

        Account(int uin, String password) {
            this.uin = uin;
            this.password = password;
        }
    }

    final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
    final Map<Integer, Bot> bots = new HashMap<Integer, Bot>();
    private final Random random = new Random();
    private final ServerSocket server;
    private final String notice;
    private int nextUin = 5001, sequence;

    ChatServer(int port, Path accountsFile, String notice) throws IOException {
        this.notice = notice;
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Account a = new Account(Integer.parseInt(f[0].trim()), f[1]);
            a.first = f[2]; a.last = f[3]; a.nick = f[4]; a.birth = f[5]; a.city = f[6];
            a.gender = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
            StringBuilder list = new StringBuilder();
            for (String c : f[8].split(",")) {
                String[] e = c.split(":");
                if (e.length == 3) list.append(";;;").append(e[1]).append(";;").append(e[2]).append(';').append(e[0])
                        .append(";;0;;0;;0;\r\n");
            }
            a.list = new String(list.toString().getBytes(CP1250), StandardCharsets.ISO_8859_1);
            accounts.put(a.uin, a);
            nextUin = Math.max(nextUin, a.uin + 1);
        }
        server = StandIns.listen(port, "chat", this::serve);
    }

    int port() {
        return server.getLocalPort();
    }

    synchronized void stop() {
        try {
            server.close();
            for (Account a : accounts.values()) if (a.session != null) a.session.close();
        } catch (IOException e) {
            // stopping anyway
        }
    }

    /** Drops a user's connection the way a failing network does: reset, no goodbye packet. */
    synchronized void drop(int uin) {
        Account a = accounts.get(uin);
        try {
            if (a != null && a.session != null) {
                a.session.setSoLinger(true, 0);
                a.session.close();
            }
        } catch (IOException e) {
            // gone already
        }
    }

    synchronized boolean isOnline(int uin) {
        Account a = accounts.get(uin);
        return a != null && a.session != null;
    }

    /** Adds an account made by the registration endpoint and returns its new number. */
    synchronized int register(String password) {
        Account a = new Account(nextUin++, password);
        accounts.put(a.uin, a);
        System.out.println("[chat] registered " + a.uin);
        return a.uin;
    }

    /** The MIDlet's login hash of the password with the server's seed (GaduConnection.computeHash). */
    static int hash(String password, int seed) {
        int extra = 0;
        for (char ch : password.toCharArray()) {
            int val = (extra & ~0xff) | ch;
            int a2 = val << 8, c2 = a2 << 8;
            int d2 = (((seed ^ val) + val) ^ a2) - c2;
            extra = c2 << 8;
            int b3 = d2 ^ extra, d3 = b3 & 31;
            seed = (b3 << d3) | (b3 >>> (32 - d3));
        }
        return seed;
    }

    private void serve(Socket s) {
        Account me = null;
        int seed = random.nextInt();
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            write(out, 0, 1, le(4).putInt(seed));
            while (true) {
                int type = Integer.reverseBytes(in.readInt()), len = Integer.reverseBytes(in.readInt());
                if (len < 0 || len > (1 << 20)) break;
                byte[] body = new byte[len];
                in.readFully(body);
                ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                synchronized (this) {
                    System.out.println("[chat] " + (me == null ? "?" : me.uin) + " -> " + type + " (" + len + " bytes)");
                    if (type == 49) {
                        if ((me = login(s, out, b, seed)) == null) break;
                    } else if (me != null && me.session == s) {
                        handle(me, type, b);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection closed or a malformed packet
        } finally {
            synchronized (this) {
                if (me != null && me.session == s) {
                    me.session = null;
                    if (me.status != 1 && (me.status != 21 || me.desc == null)) setStatus(me, 1, null);
                }
            }
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private Account login(Socket s, OutputStream out, ByteBuffer b, int seed) throws IOException {
        int uin = b.getInt(0);
        Account a = accounts.get(uin);
        if (a == null || b.getInt(7) != hash(a.password, seed)) {
            write(out, uin, 9, le(0));
            return null;
        }
        if (a.session != null) {
            try {
                write(a.out, uin, 11, le(0));
                a.session.close();
            } catch (IOException e) {
                // the old session is gone anyway
            }
        }
        a.session = s;
        a.out = out;
        a.notify.clear();
        send(a, 3, le(0));
        a.flags = b.getInt(75);
        int at = 97 + 4 + b.getInt(97);
        setStatus(a, b.getInt(71), at + 4 <= b.limit() ? utf16(b, at) : null);
        for (byte[] m : a.queued) send(a, 10, ByteBuffer.wrap(m));
        a.queued.clear();
        if (notice != null) notice(uin, notice, null);
        return a;
    }

    private void handle(Account me, int type, ByteBuffer b) {
        switch (type) {
            case 56:
                setStatus(me, b.getInt(0), b.limit() >= 12 ? utf16(b, 8) : null);
                break;
            case 16:
            case 18:
                me.notify.clear();
                for (int i = 0; type == 16 && i + 5 <= b.limit(); i += 5) me.notify.put(b.getInt(i), b.get(i + 4) & 0xff);
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int uin : me.notify.keySet()) {
                    byte[] r = record(me, uin, false);
                    list.write(r, 0, r.length);
                }
                if (list.size() > 0) send(me, 55, ByteBuffer.wrap(list.toByteArray()));
                broadcast(me);
                break;
            case 13:
            case 14:
                int uin = b.getInt(0);
                if (type == 13) me.notify.put(uin, b.get(4) & 0xff); else me.notify.remove(uin);
                byte[] seen = record(me, uin, false);
                if (type == 13 && seen.length > 0) send(me, 54, ByteBuffer.wrap(seen));
                Account other = accounts.get(uin);
                if (other != null && other.session != null && other.notify.containsKey(me.uin)) {
                    send(other, 54, ByteBuffer.wrap(record(other, me.uin, true)));
                }
                break;
            case 11:
                int n = 12;
                while (n < b.limit() && b.get(n) != 0) n++;
                byte[] text = new byte[n - 12];
                System.arraycopy(b.array(), 12, text, 0, text.length);
                deliver(me.uin, b.getInt(0), text);
                break;
            case 20:
                directory(me, b);
                break;
            case 22:
                userList(me, b);
                break;
            default:
                break;   // 8 = keep-alive, nothing to answer
        }
    }

    /** Sets a status (low byte; 0x8000 = friends only) and tells everyone who lists the user. */
    private void setStatus(Account a, int raw, String desc) {
        a.friendsOnly = (raw & 0x8000) != 0;
        a.status = raw & 0xff;
        a.desc = desc;
        broadcast(a);
    }

    private void broadcast(Account a) {
        for (Account v : accounts.values()) {
            if (v.session != null && v != a && v.notify.containsKey(a.uin)) send(v, 54, ByteBuffer.wrap(record(v, a.uin, true)));
        }
    }

    private static boolean descriptive(int status) {
        return status == 4 || status == 5 || status == 21 || status == 22 || status == 24 || status == 32
                || status == 34;
    }

    /** The status of uin as viewer sees it: invisible looks offline, friends-only hides from strangers. */
    private int statusSeen(Account viewer, int uin) {
        if (bots.containsKey(uin)) return 2;
        Account a = accounts.get(uin);
        if (a == null) return 1;
        Integer theirs = viewer == null ? null : a.notify.get(viewer.uin);
        boolean hidden = a.status == 20 || a.status == 22 || (a.friendsOnly && (theirs == null || (theirs & 4) != 0));
        if (a.session != null && theirs != null && (theirs & 4) != 0) return 6;
        return hidden ? 1 : a.status;
    }

    /**
     * A 24-byte status record (the flags its client logged in with at 20) and u32 length +
     * UTF-16LE description; empty when it looks offline.
     */
    private byte[] record(Account viewer, int uin, boolean always) {
        int st = statusSeen(viewer, uin);
        if (st == 1 && !always) return new byte[0];
        Account a = accounts.get(uin);
        String d = descriptive(st) && a != null && a.desc != null ? a.desc : "";
        ByteBuffer r = le(28 + 2 * d.length()).putInt(uin).put((byte) st).put(new byte[15]).putInt(a == null || st == 1 ? 0 : a.flags);
        r.putInt(d.length() * 2);
        for (char c : d.toCharArray()) r.putChar(c);
        return r.array();
    }

    private static String utf16(ByteBuffer b, int at) {
        int len = Math.min(b.getInt(at), b.limit() - at - 4);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < len; i += 2) s.append(b.getChar(at + 4 + i));
        return s.toString();
    }

    /** Sends a text from a user or a bot: bots get it decoded, users as packet 10 (kept if offline). */
    synchronized void deliver(int from, int to, byte[] text) {
        Bot bot = bots.get(to);
        Account r = accounts.get(to);
        System.out.println("[chat] message " + from + " => " + to + ": " + new String(text, CP1250));
        if (bot != null) {
            bot.onText(from, new String(text, CP1250));
        } else if (r == null || (r.notify.containsKey(from) && (r.notify.get(from) & 4) != 0)) {
            System.out.println("[chat] dropped (no such user or blocked)");
        } else {
            ByteBuffer m = le(17 + text.length).putInt(from).putInt(++sequence)
                    .putInt((int) (System.currentTimeMillis() / 1000)).putInt(r.session == null ? 9 : 8).put(text);
            m.put((byte) 0);
            if (r.session != null) send(r, 10, m); else r.queued.add(m.array());
        }
    }

    void sendText(int from, int to, String text) {
        deliver(from, to, text.getBytes(CP1250));
    }

    /** Sends an XML notice (packet 39); url may be null. */
    synchronized void notice(int uin, String text, String url) {
        Account a = accounts.get(uin);
        if (a == null || a.session == null) return;
        String xml = "<?xml version=\"1.0\"?><ev:event><ev:showMessage><ev:text>" + text + "</ev:text>"
                + (url == null ? "" : "<ev:executeHtml url=\"" + url + "\" />") + "</ev:showMessage></ev:event>";
        send(a, 39, ByteBuffer.wrap(xml.getBytes(CP1250)));
    }

    /** Public directory (packet 20): kind 1 write (answer 1), 2 read own (answer 3), 3 search (answer 5). */
    private void directory(Account me, ByteBuffer b) {
        int kind = b.get(0);
        Map<String, String> q = new HashMap<String, String>();
        String[] t = new String(b.array(), 5, b.limit() - 5, CP1250).split("\0", -1);
        for (int i = 0; i + 1 < t.length; i += 2) q.put(t[i], t[i + 1]);
        StringBuilder out = new StringBuilder();
        int reply = kind == 1 ? 1 : kind == 2 ? 3 : 5;
        if (kind == 1) {
            me.first = q.getOrDefault("firstname", me.first);
            me.last = q.getOrDefault("lastname", me.last);
            me.nick = q.getOrDefault("nickname", me.nick);
            me.birth = q.getOrDefault("birthyear", me.birth);
            me.city = q.getOrDefault("city", me.city);
            me.gender = num(q.get("gender"), me.gender);
        } else if (kind == 2) {
            out.append("firstname\0").append(me.first).append("\0lastname\0").append(me.last).append("\0nickname\0")
                    .append(me.nick).append("\0birthyear\0").append(me.birth).append("\0city\0").append(me.city)
                    .append('\0');
            if (me.gender > 0) out.append("gender\0").append(me.gender).append('\0');
        } else {
            int start = num(q.get("fmstart"), 0), last = -1, count = 0;
            for (Account a : accounts.values()) {
                if (a.uin < start || !matches(me, a, q)) continue;
                if (count++ == 10) break;
                out.append("FmNumber\0").append(a.uin).append("\0FmStatus\0").append(statusSeen(me, a.uin)).append('\0');
                if (!a.first.isEmpty()) out.append("firstname\0").append(a.first).append('\0');
                if (!a.nick.isEmpty()) out.append("nickname\0").append(a.nick).append('\0');
                if (!a.birth.isEmpty()) out.append("birthyear\0").append(a.birth).append('\0');
                if (!a.city.isEmpty()) out.append("city\0").append(a.city).append('\0');
                last = a.uin;
            }
            if (last > 0) out.append("nextstart\0").append(last + 1).append('\0');
        }
        byte[] text = out.toString().getBytes(CP1250);
        send(me, 14, le(5 + text.length).put((byte) reply).putInt(b.getInt(1)).put(text));
    }

    /** Search criteria; the search sends gender 2 for male and 1 for female, the entries keep 1 = male. */
    private boolean matches(Account me, Account a, Map<String, String> q) {
        if ((a.first + a.last + a.nick + a.city + a.birth).isEmpty()) return false;
        if (num(q.get("FmNumber"), a.uin) != a.uin) return false;
        String[][] text = {{"firstname", a.first}, {"lastname", a.last}, {"nickname", a.nick}, {"city", a.city}};
        for (String[] f : text) {
            String want = q.get(f[0]);
            if (want != null && !f[1].toLowerCase().startsWith(want.trim().toLowerCase())) return false;
        }
        int g = num(q.get("gender"), 0);
        if (g > 0 && a.gender != 3 - g) return false;
        String years = q.get("birthyear");
        if (years != null && !years.trim().isEmpty()) {
            String[] y = years.trim().split(" ");
            int born = num(a.birth, 0);
            if (born < num(y[0], 0) || born > num(y[y.length - 1], 0)) return false;
        }
        int st = statusSeen(me, a.uin);
        return !"1".equals(q.get("ActiveOnly")) || (a.session != null && st != 1 && st != 21);
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /**
     * Contact list on the server (packet 22): [8] = 0 upload (replaces the list), 1 upload more
     * (appends), 2 download. Uploads are answered with 16 kind 0 / 2, downloads with 16 chunks of
     * kind 4 (more follow) and 6 (last). Lines are kept with CRLF ends, as the import reads them.
     */
    private void userList(Account me, ByteBuffer b) {
        int kind = b.limit() > 0 ? b.get(0) : 2;
        if (kind == 0 || kind == 1) {
            String text = new String(b.array(), 1, b.limit() - 1, StandardCharsets.ISO_8859_1);
            text = (kind == 0 ? "" : me.list) + text;
            me.list = text.replaceAll("\r?\n", "\r\n");
            send(me, 16, le(1).put((byte) (kind == 0 ? 0 : 2)));
            return;
        }
        byte[] all = me.list.getBytes(StandardCharsets.ISO_8859_1);
        int at = 0;
        do {
            int n = Math.min(2000, all.length - at);
            send(me, 16, le(1 + n).put((byte) (at + n < all.length ? 4 : 6)).put(all, at, n));
            at += n;
        } while (at < all.length);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void send(Account to, int type, ByteBuffer body) {
        try {
            write(to.out, to.uin, type, body);
        } catch (IOException e) {
            System.out.println("[chat] " + to.uin + " write failed: " + e.getMessage());
        }
    }

    private static void write(OutputStream out, int uin, int type, ByteBuffer body) throws IOException {
        int len = body.position() > 0 ? body.position() : body.limit();
        ByteBuffer p = le(8 + len).putInt(type).putInt(len).put(body.array(), body.arrayOffset(), len);
        System.out.println("[chat] " + uin + " <- " + type + " (" + len + " bytes)");
        out.write(p.array());
        out.flush();
    }
}
