// Stand-in for the game service's bot on uin 777 (not the real game server): offers one game,
// tic-tac-toe on a 3x3 board, in the text protocol renralia.board.GameBoard parses (setup XML,
// !player / !add / !message / !stop / !end and the bot's plain-text lines), against the bot or
// between two users. Against the bot it takes the user's !move, answers with its own move and ends
// the game on a win or a draw. "!start;ttt;<uin>" sends that user, in the inviter's name, the
// invitation text of the locale; "!playing" / "!noplaying" from the invited user are told to the
// inviter, whose second "!start" then begins the game for both (inviter X, first to move).
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class GameBot implements ChatServer.Bot {
    static final int UIN = 777;
    private static final String GAME = "Tic-tac-toe";
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
        {2, 4, 6}};
    private final ChatServer chat;
    private final String imageBase;
    private final Properties locale = new Properties();
    /**
     * Per user: cells 0..8 (0 empty, 1 X, 2 O), the game number at 9, whose turn at 10, the X and
     * O players at 11 and 12 (12 is 0 against the bot). Both players of a game share one array.
     */
    private final Map<Integer, int[]> games = new HashMap<Integer, int[]>();
    /** Invited user -> inviter, while the invitation is open, and after it was accepted. */
    private final Map<Integer, Integer> invited = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> accepted = new HashMap<Integer, Integer>();
    private int counter;

    /** imageBase: host and path of the board pictures, e.g. "mobile.standin.test/games/". */
    GameBot(ChatServer chat, String imageBase, Path localeFile) throws IOException {
        this.chat = chat;
        this.imageBase = imageBase;
        locale.load(Files.newBufferedReader(localeFile, StandardCharsets.UTF_8));
    }

    @Override
    public void onText(int from, String text) {
        String[] f = text.split(";", -1);
        int[] g = games.get(from);
        String id = g == null ? "" : "g" + g[9];
        switch (f[0]) {
            case "!list":
                reply(from, "!list;ttt;" + GAME + ";");
                break;
            case "!start":
                start(from, f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
                break;
            case "!move":
                move(from, g, id, f);
                break;
            case "!message":
                if (g != null && g[12] != 0) {
                    reply(other(g, from), "!message;;;;;" + from + ": " + (f.length > 5 ? f[5] : "") + ";");
                } else {
                    reply(from, "!message;;;;;Bot: I read you: " + (f.length > 5 ? f[5] : "") + ";");
                }
                break;
            case "!stop":
                games.remove(from);
                invited.values().remove(from);
                if (g != null && g[12] != 0 && games.remove(other(g, from)) != null) {
                    reply(other(g, from), "!stop;" + id + ";;;;" + from + " left the game.;");
                }
                break;
            case "!playing":
            case "!noplaying":
                Integer inviter = invited.remove(from);
                System.out.println("[bot777] " + from + " says " + f[0] + (inviter == null ? "" : " to " + inviter));
                if (inviter != null && f[0].equals("!playing")) {
                    accepted.put(from, inviter);
                    reply(inviter, "! " + from + " przyj\u0105\u0142 zaproszenie do gry " + GAME + ". [2/2]");
                } else if (inviter != null) {
                    reply(inviter, "! " + from + " odrzuci\u0142 zaproszenie do gry " + GAME + ".");
                }
                break;
            default:
                if (!text.startsWith("!")) {
                    chat.sendText(UIN, from, "I am the stand-in game bot. Open Games in the menu to play tic-tac-toe.");
                }
        }
    }

    private void start(int from, String game, String with) {
        int to = with.matches("\\d+") ? Integer.parseInt(with) : 0;
        if (!"ttt".equals(game) || (to == 0 && !"bot".equals(with))) {
            reply(from, "!message;;;;;Only tic-tac-toe is offered here.;");
            return;
        }
        if (to != 0 && !Integer.valueOf(from).equals(accepted.get(to))) {
            if (!chat.isOnline(to)) {
                reply(from, "!message;;;;;" + to + " is not online.;");
                return;
            }
            invited.put(to, from);
            chat.sendText(from, to, locale.getProperty("gameInvitesYou") + GAME + "? " + locale.getProperty("GG_GAME_PARSE"));
            reply(from, "! Wys\u0142a\u0142em " + to + " zaproszenie do gry.");
            return;
        }
        accepted.remove(to);
        int[] g = new int[13];
        g[9] = ++counter;
        g[10] = g[11] = from;
        g[12] = to;
        String id = "g" + g[9];
        String setup = "!<p=\"" + id + "\" c=\"1\" n=\"ttt\" r=\"" + imageBase + "\" m=\"1\" s=\"3,3\"><e><d=\"\">"
                + "<f=\"ttt_empty\">1,2,3,4,5,6,7,8,9<x=\"ttt_x\"><o=\"ttt_o\"><c=\"ttt_cursor\"/>5</e></p>";
        games.put(from, g);
        reply(from, setup + "!player;" + id + ";c;2;2;You play X. Move the cursor and press fire.;");
        if (to != 0) {
            games.put(to, g);
            reply(to, setup + "!message;;;;;You play O. " + from + " moves first.;");
        }
    }

    private void move(int from, int[] g, String id, String[] f) {
        int x, y;
        try {
            x = Integer.parseInt(f[3]);
            y = Integer.parseInt(f[4]);
        } catch (RuntimeException e) {
            x = y = 0;
        }
        if (g == null || x < 1 || x > 3 || y < 1 || y > 3) {
            reply(from, "!message;;;;;No game is running here. Start one from the Games menu.;");
            return;
        }
        if (g[10] != from) {
            reply(from, "!message;;;;;Wait for your turn.;");
            return;
        }
        int cell = (y - 1) * 3 + x - 1;
        if (g[cell] != 0) {
            reply(from, "!message;;;;;That square is taken.;!player;" + id + ";c;" + x + ";" + y + ";Your move.;");
            return;
        }
        boolean two = g[12] != 0;
        int mark = from == g[11] ? 1 : 2;
        g[cell] = mark;
        StringBuilder out = new StringBuilder("!add;" + id + (mark == 1 ? ";x;" : ";o;") + x + ";" + y + ";"
                + (two ? from : "You") + ": " + x + "," + y + ";");
        if (two) {
            boolean end = finished(g, id, out);
            reply(g[11], out.toString());
            reply(g[12], out.toString());
            g[10] = other(g, from);
            if (!end) reply(g[10], "!player;" + id + ";c;" + x + ";" + y + ";Your move.;");
            return;
        }
        if (!finished(g, id, out)) {
            int b = choose(g);
            g[b] = 2;
            out.append("!add;").append(id).append(";o;").append(b % 3 + 1).append(';').append(b / 3 + 1)
                    .append(";Bot: ").append(b % 3 + 1).append(',').append(b / 3 + 1).append(';');
            if (!finished(g, id, out)) out.append("!player;" + id + ";c;" + x + ";" + y + ";Your move.;");
        }
        reply(from, out.toString());
    }

    private static int other(int[] g, int uin) {
        return uin == g[11] ? g[12] : g[11];
    }

    private boolean finished(int[] g, String id, StringBuilder out) {
        String end = null;
        for (int[] l : LINES) {
            if (g[l[0]] != 0 && g[l[0]] == g[l[1]] && g[l[1]] == g[l[2]]) {
                end = g[12] != 0 ? (g[l[0]] == 1 ? "X" : "O") + " wins!" : g[l[0]] == 1 ? "You win!" : "The bot wins.";
            }
        }
        boolean full = true;
        for (int i = 0; i < 9; i++) full &= g[i] != 0;
        if (end == null && full) end = "Draw.";
        if (end == null) return false;
        out.append("!end;").append(id).append(";;;;").append(end).append(" Game over.;");
        games.values().removeIf(v -> v == g);
        return true;
    }

    /** Win if possible, else block, else centre, corners, sides. */
    private static int choose(int[] g) {
        for (int who = 2; who >= 1; who--) {
            for (int[] l : LINES) {
                int mine = 0, free = -1;
                for (int c : l) {
                    if (g[c] == who) mine++; else if (g[c] == 0) free = c;
                }
                if (mine == 2 && free >= 0) return free;
            }
        }
        for (int c : new int[] {4, 0, 2, 6, 8, 1, 3, 5, 7}) if (g[c] == 0) return c;
        return 0;
    }

    private void reply(int to, String text) {
        chat.sendText(UIN, to, text);
    }
}
