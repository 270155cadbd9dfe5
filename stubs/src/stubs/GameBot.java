// Stand-in for the game service's bot on uin 777 (not the real game server): offers one game,
// tic-tac-toe on a 3x3 board, in the text protocol renralia.board.GameBoard parses (setup XML,
// !player / !add / !message / !end), takes the user's !move, answers with its own move and ends
// the game on a win or a draw.
package stubs;

import java.util.HashMap;
import java.util.Map;

final class GameBot implements ChatServer.Bot {
    static final int UIN = 777;
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
        {2, 4, 6}};
    private final ChatServer chat;
    private final String imageBase;
    /** Per user: cells 0..8 (0 empty, 1 user's X, 2 bot's O) and the game number at 9. */
    private final Map<Integer, int[]> games = new HashMap<Integer, int[]>();
    private int counter;

    /** imageBase: host and path of the board pictures, e.g. "mobile.standin.test/games/". */
    GameBot(ChatServer chat, String imageBase) {
        this.chat = chat;
        this.imageBase = imageBase;
    }

    @Override
    public void onText(int from, String text) {
        String[] f = text.split(";", -1);
        int[] g = games.get(from);
        String id = g == null ? "" : "g" + g[9];
        switch (f[0]) {
            case "!list":
                reply(from, "!list;ttt;Tic-tac-toe;");
                break;
            case "!start":
                if (!"ttt".equals(f.length > 1 ? f[1] : "") || !"bot".equals(f.length > 2 ? f[2] : "")) {
                    reply(from, "!message;;;;;Only tic-tac-toe against the bot is offered here.;");
                    break;
                }
                g = new int[10];
                g[9] = ++counter;
                games.put(from, g);
                id = "g" + g[9];
                reply(from, "!<p=\"" + id + "\" c=\"1\" n=\"ttt\" r=\"" + imageBase + "\" m=\"1\" s=\"3,3\"><e><d=\"\">"
                        + "<f=\"ttt_empty\">1,2,3,4,5,6,7,8,9<x=\"ttt_x\"><o=\"ttt_o\"><c=\"ttt_cursor\"/>5</e></p>"
                        + "!player;" + id + ";c;2;2;You play X. Move the cursor and press fire.;");
                break;
            case "!move":
                move(from, g, id, f);
                break;
            case "!message":
                reply(from, "!message;;;;;Bot: I read you: " + (f.length > 5 ? f[5] : "") + ";");
                break;
            case "!stop":
                games.remove(from);
                break;
            case "!playing":
            case "!noplaying":
                System.out.println("[bot777] " + from + " says " + f[0]);
                break;
            default:
                if (!text.startsWith("!")) {
                    chat.sendText(UIN, from, "I am the stand-in game bot. Open Games in the menu to play tic-tac-toe.");
                }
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
        int cell = (y - 1) * 3 + x - 1;
        if (g[cell] != 0) {
            reply(from, "!message;;;;;That square is taken.;!player;" + id + ";c;" + x + ";" + y + ";Your move.;");
            return;
        }
        g[cell] = 1;
        StringBuilder out = new StringBuilder("!add;" + id + ";x;" + x + ";" + y + ";You: " + x + "," + y + ";");
        if (!finished(from, g, id, out)) {
            int b = choose(g);
            g[b] = 2;
            out.append("!add;").append(id).append(";o;").append(b % 3 + 1).append(';').append(b / 3 + 1)
                    .append(";Bot: ").append(b % 3 + 1).append(',').append(b / 3 + 1).append(';');
            if (!finished(from, g, id, out)) out.append("!player;" + id + ";c;" + x + ";" + y + ";Your move.;");
        }
        reply(from, out.toString());
    }

    private boolean finished(int from, int[] g, String id, StringBuilder out) {
        String end = null;
        for (int[] l : LINES) {
            if (g[l[0]] != 0 && g[l[0]] == g[l[1]] && g[l[1]] == g[l[2]]) end = g[l[0]] == 1 ? "You win!" : "The bot wins.";
        }
        boolean full = true;
        for (int i = 0; i < 9; i++) full &= g[i] != 0;
        if (end == null && full) end = "Draw.";
        if (end == null) return false;
        out.append("!end;").append(id).append(";;;;").append(end).append(" Game over.;");
        games.remove(from);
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
