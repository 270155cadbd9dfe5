// Stand-in for the config server's skin service (not the real skin): draws placeholder skin,
// menu-icon, emoticon and bitmap-font PNGs at start (java.awt, headless) and writes the skin and
// emoticon texts whose crop rectangles, glyph widths and ranges match those pictures exactly.
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

final class Skin {
    /** Section, element, width, height, kind (f flat, b bar, c checkbox, a arrow, i icon), colour. */
    private static final Object[][] PARTS = {
        {"adv", "bg", 8, 24, 'b', 0xFFE6A8},
        {"top_menu", "bg", 8, 22, 'b', 0xBFD7F5},
        {"bottom_menu", "bg", 8, 22, 'b', 0x9FC0EA},
        {"tab", "normal", 8, 20, 'b', 0xD8E4F2}, {"tab", "focus", 8, 20, 'b', 0xFFFFFF},
        {"tab", "bg", 8, 20, 'b', 0xB0C4DE}, {"tab", "left_arrow", 8, 20, 'a', 0x3A5A8C},
        {"tab", "right_arrow", 8, 20, 'a', 0x3A5A8C},
        {"list", "bar", 8, 3, 'f', 0xD0D8E0},
        {"horisontal_scroll", "scroll", 8, 4, 'f', 0x7F8FA8}, {"horisontal_scroll", "bg", 8, 4, 'f', 0xE0E4EA},
        {"horisontal_scroll", "border", 4, 4, 'f', 0xA0A8B4},
        {"vertical_scroll", "scroll", 4, 8, 'f', 0x7F8FA8}, {"vertical_scroll", "bg", 4, 8, 'f', 0xE0E4EA},
        {"vertical_scroll", "border", 4, 4, 'f', 0xA0A8B4},
        {"select", "top_left", 3, 3, 'f', 0x8A8A8A}, {"select", "top", 8, 3, 'f', 0x8A8A8A},
        {"select", "top_right", 3, 3, 'f', 0x8A8A8A}, {"select", "right", 3, 8, 'f', 0x8A8A8A},
        {"select", "bottom_right", 3, 3, 'f', 0x8A8A8A}, {"select", "bottom", 8, 3, 'f', 0x8A8A8A},
        {"select", "bottom_left", 3, 3, 'f', 0x8A8A8A}, {"select", "left", 3, 8, 'f', 0x8A8A8A},
        {"select", "bg", 8, 8, 'f', 0xFFD27F},
        {"window", "top_left", 3, 3, 'f', 0x3A5A8C}, {"window", "top", 8, 3, 'f', 0x3A5A8C},
        {"window", "top_right", 3, 3, 'f', 0x3A5A8C}, {"window", "right", 3, 8, 'f', 0x3A5A8C},
        {"window", "bottom_right", 3, 3, 'f', 0x3A5A8C}, {"window", "bottom", 8, 3, 'f', 0x3A5A8C},
        {"window", "bottom_left", 3, 3, 'f', 0x3A5A8C}, {"window", "left", 3, 8, 'f', 0x3A5A8C},
        {"window", "bg", 8, 8, 'f', 0xEEF3FA},
        {"edit", "edit", 8, 20, 'b', 0xFFFFFF}, {"edit", "right", 3, 20, 'f', 0x8A8A8A},
        {"edit", "left", 3, 20, 'f', 0x8A8A8A},
        {"check_box", "unchecked", 12, 12, 'c', 0}, {"check_box", "checked", 12, 12, 'c', 1},
        {"progress_bar", "left", 3, 10, 'f', 0x8A8A8A}, {"progress_bar", "progress", 8, 10, 'f', 0xF29A2E},
        {"progress_bar", "bg", 8, 10, 'f', 0xDDDDDD}, {"progress_bar", "right", 3, 10, 'f', 0x8A8A8A},
        {"icons", "avail", 12, 12, 'i', 0x2EB82E}, {"icons", "avail_info", 12, 12, 'i', 0x2EB82E},
        {"icons", "busy", 12, 12, 'i', 0xF0A000}, {"icons", "busy_info", 12, 12, 'i', 0xF0A000},
        {"icons", "invis", 12, 12, 'i', 0x9A9A9A}, {"icons", "invis_info", 12, 12, 'i', 0x9A9A9A},
        {"icons", "notavail", 12, 12, 'i', 0xD23C3C}, {"icons", "notavail_info", 12, 12, 'i', 0xD23C3C},
        {"icons", "msg", 12, 12, 'i', 0xFFE040}, {"icons", "blip", 12, 12, 'i', 0x2A7FD4},
        {"icons", "dial", 12, 12, 'i', 0x207040}, {"icons", "phone", 12, 12, 'i', 0x606060},
        {"icons", "tel", 12, 12, 'i', 0x303030}, {"icons", "chatme", 12, 12, 'i', 0x00E070},
        {"icons", "chatme_info", 12, 12, 'i', 0x00E070}, {"icons", "dnd", 12, 12, 'i', 0x8C1F5A},
        {"icons", "dnd_info", 12, 12, 'i', 0x8C1F5A}, {"icons", "blockedme", 12, 12, 'i', 0x202020},
        {"icons", "blockbyme", 12, 12, 'i', 0x707070},
    };
    /** Per-section settings that are not crops. */
    private static final String[][] EXTRA = {
        {"adv", "height", "24"}, {"top_menu", "height", "22"}, {"bottom_menu", "height", "22"},
        {"tab", "height", "20"}, {"tab", "width", "48"}, {"list", "bg_color", "FFFFFF"},
        {"list", "semi_transparent", "DDE8F8"},
    };
    static final String[] MENU = {"chat", "dial", "add", "remove", "ban", "user_info", "edit", "import_export",
        "archive", "info", "config", "help", "stats", "find", "close", "extras", "blip", "games", "mg", "block",
        "min", "recommend"};
    /** Glyph ranges [first,end): -1 makes glyph 0 the unseen space; then Polish letters. */
    static final int[] RANGES = {-1, 127, 211, 212, 243, 244, 260, 264, 280, 282, 321, 325, 346, 348, 377, 381};

    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    final String skinJson;
    final String emotsJson;

    Skin() throws IOException {
        StringBuilder js = new StringBuilder("{\"skin_id\":\"1\",\"skin\":{\"file\":\"skin.png\",\"border\":\"4\",\"line_height\":\"20\"");
        files.put("skin.png", png(drawSkin(js)));
        js.append("},\"menu_icons\":{\"file\":\"menu.png\"");
        files.put("menu.png", png(drawMenu(js)));
        js.append('}');
        // Fonts come last: the MIDlet's font loop runs while the rest of the text contains "font".
        for (int i = 0; i < 2; i++) {
            String name = "glyphs" + i + ".png";
            files.put(name, png(drawFont(new Font(Font.SANS_SERIF, i == 0 ? Font.PLAIN : Font.BOLD, 12), name, js)));
        }
        skinJson = js.append('}').toString();
        files.put("emots.png", png(drawEmots()));
        emotsJson = "{\"emots_id\":\"1\",\"file\":\"emots.png\",\"tags\":{\":)\":\"0,0,16,16,1\","
                + "\";)\":\"16,0,16,16,2\",\":(\":\"48,0,16,16,1\"}}";
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Graphics2D g(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    /** Shelf-packs PARTS into a 128 px wide image and appends each section with its crops. */
    private static BufferedImage drawSkin(StringBuilder js) {
        int[][] at = new int[PARTS.length][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < PARTS.length; i++) {
            int w = (Integer) PARTS[i][2], h = (Integer) PARTS[i][3];
            if (x + w > 128) { x = 0; y += rowH; rowH = 0; }
            at[i] = new int[] {x, y};
            x += w + 1;
            rowH = Math.max(rowH, h + 1);
        }
        BufferedImage img = new BufferedImage(128, y + rowH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        String section = null;
        for (int i = 0; i < PARTS.length; i++) {
            Object[] p = PARTS[i];
            int w = (Integer) p[2], h = (Integer) p[3], px = at[i][0], py = at[i][1];
            if (!p[0].equals(section)) {
                js.append(section == null ? "" : "}").append(",\"").append(p[0]).append("\":{");
                section = (String) p[0];
                for (String[] e : EXTRA) {
                    if (e[0].equals(section)) js.append('"').append(e[1]).append("\":\"").append(e[2]).append("\",");
                }
            } else {
                js.append(',');
            }
            js.append('"').append(p[1]).append("\":\"").append(px).append(',').append(py).append(',').append(w)
                    .append(',').append(h).append('"');
            drawPart(g, (String) p[1], (Character) p[4], (Integer) p[5], px, py, w, h);
        }
        js.append('}');
        g.dispose();
        return img;
    }

    private static void drawPart(Graphics2D g, String name, char kind, int rgb, int x, int y, int w, int h) {
        Color c = new Color(rgb);
        if (kind == 'f' || kind == 'b') {
            g.setColor(c);
            g.fillRect(x, y, w, h);
            if (kind == 'b') {
                g.setColor(c.darker());
                g.fillRect(x, y + h - 1, w, 1);
            }
        } else if (kind == 'a') {
            g.setColor(new Color(0xB0C4DE));
            g.fillRect(x, y, w, h);
            g.setColor(c);
            int m = y + h / 2;
            g.fillPolygon(name.startsWith("left") ? new int[] {x + 6, x + 1, x + 6} : new int[] {x + 1, x + 6, x + 1},
                    new int[] {m - 5, m, m + 5}, 3);
        } else if (kind == 'c') {
            g.setColor(Color.WHITE);
            g.fillRect(x, y, w, h);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, w - 1, h - 1);
            if (rgb == 1) {
                g.setStroke(new BasicStroke(2));
                g.drawPolyline(new int[] {x + 2, x + 5, x + 10}, new int[] {y + 6, y + 9, y + 2}, 3);
                g.setStroke(new BasicStroke(1));
            }
        } else {
            drawIcon(g, name, c, x, y, w, h);
        }
    }

    private static void drawIcon(Graphics2D g, String name, Color c, int x, int y, int w, int h) {
        g.setColor(c);
        if (name.equals("msg") || name.equals("phone") || name.equals("tel")) {
            g.fillRect(x + 1, y + 2, w - 2, h - 4);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x + 1, y + 2, w - 3, h - 5);
            if (name.equals("msg")) g.drawPolyline(new int[] {x + 1, x + 6, x + 10}, new int[] {y + 2, y + 6, y + 2}, 3);
            return;
        }
        if (name.startsWith("invis")) {
            g.setStroke(new BasicStroke(2));
            g.drawOval(x + 1, y + 1, w - 3, h - 3);
            g.setStroke(new BasicStroke(1));
        } else {
            g.fillOval(x, y, w - 1, h - 1);
        }
        g.setColor(Color.WHITE);
        if (name.endsWith("_info")) g.fillOval(x + 4, y + 4, 4, 4);
        if (name.startsWith("dnd")) g.fillRect(x + 2, y + 5, 8, 2);
        if (name.startsWith("block")) {
            g.setStroke(new BasicStroke(2));
            g.drawLine(x + 3, y + 3, x + 8, y + 8);
            g.drawLine(x + 8, y + 3, x + 3, y + 8);
            g.setStroke(new BasicStroke(1));
        }
        if (name.equals("blip") || name.equals("dial")) g.drawString(name.substring(0, 1), x + 3, y + 10);
    }

    /** 22 menu icons of 32x32, eight to a row, each labelled with its name. */
    private static BufferedImage drawMenu(StringBuilder js) {
        BufferedImage img = new BufferedImage(8 * 32, 3 * 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
        for (int i = 0; i < MENU.length; i++) {
            int x = i % 8 * 32, y = i / 8 * 32;
            g.setColor(Color.getHSBColor(i / 22f, 0.45f, 0.9f));
            g.fillRoundRect(x + 1, y + 1, 30, 30, 8, 8);
            g.setColor(Color.BLACK);
            String label = MENU[i].replace("user_", "").replace("import_export", "i/o");
            if (label.length() > 6) label = label.substring(0, 6);
            g.drawString(label, x + 16 - g.getFontMetrics().stringWidth(label) / 2, y + 20);
            js.append(",\"").append(MENU[i]).append("\":\"").append(x).append(',').append(y).append(",32,32\"");
        }
        g.dispose();
        return img;
    }

    /** Packs glyphs exactly as MainCanvas.loadFont walks them and appends the font object. */
    private static BufferedImage drawFont(Font font, String file, StringBuilder js) {
        StringBuilder chars = new StringBuilder();
        for (int r = 0; r < RANGES.length; r += 2) {
            for (int c = Math.max(RANGES[r], 32); c < RANGES[r + 1]; c++) chars.append((char) c);
        }
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent(), width = 256, n = chars.length();
        int[] w = new int[n], gx = new int[n], gy = new int[n];
        for (int i = 0; i < n; i++) w[i] = Math.max(1, Math.min(127, fm.charWidth(chars.charAt(i))));
        int x = 0, y = 0;
        for (int i = 1; i < n; i++) {   // glyph 0 (the space) takes no room in the picture
            gx[i] = x;
            gy[i] = y;
            if ((x += w[i]) + (i + 1 < n ? w[i + 1] : 0) > width) { x = 0; y += height; }
        }
        BufferedImage img = new BufferedImage(width, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        g.setFont(font);
        g.setColor(Color.BLACK);
        for (int i = 1; i < n; i++) g.drawString(String.valueOf(chars.charAt(i)), gx[i], gy[i] + fm.getAscent());
        g.dispose();
        js.append(",\"font\":{\"file\":\"").append(file).append("\",\"height\":\"").append(height)
                .append("\",\"ranges\":\"");
        for (int i = 0; i < RANGES.length; i++) js.append(i > 0 ? "," : "").append(RANGES[i]);
        js.append("\",\"widths\":\"");
        for (int i = 0; i < n; i++) js.append(i > 0 ? "," : "").append(w[i]);
        js.append("\"}");
        return img;
    }

    /** Frames of 16x16: ":)" at 0, ";)" animated at 16 and 32, ":(" at 48. */
    private static BufferedImage drawEmots() {
        BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        for (int f = 0; f < 4; f++) {
            int x = f * 16;
            g.setColor(new Color(0xFFD83A));
            g.fillOval(x, 0, 15, 15);
            g.setColor(Color.BLACK);
            g.fillOval(x + 4, 4, 2, 3);
            if (f == 1) g.drawLine(x + 9, 5, x + 12, 5); else g.fillOval(x + 9, 4, 2, 3);
            if (f == 3) g.drawArc(x + 4, 9, 7, 5, 0, 180); else g.drawArc(x + 4, 6, 7, 5, 180, 180);
        }
        g.dispose();
        return img;
    }
}
