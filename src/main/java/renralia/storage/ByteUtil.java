package renralia.storage;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

/**
 * Static helpers for byte packing, text code pages, parsing and date formatting.
 * Integers are little-endian; protocol text is one CP1250 byte per character.
 */
public final class ByteUtil
{
    /**
     * Sort weight of each character below U+0180, indexed by the character. Built by init().
     */
    public static char[] collationKeys;

    /** CP1250 characters for bytes 0x80 to 0xFF; '?' stands for the five unassigned bytes. */
    private static final String CP1250 =
        "\u20AC?\u201A?\u201E\u2026\u2020\u2021?\u2030\u0160\u2039\u015A\u0164\u017D\u0179"
        + "?\u2018\u2019\u201C\u201D\u2022\u2013\u2014?\u2122\u0161\u203A\u015B\u0165\u017E\u017A"
        + "\u00A0\u02C7\u02D8\u0141\u00A4\u0104\u00A6\u00A7\u00A8\u00A9\u015E\u00AB\u00AC\u00AD\u00AE\u017B"
        + "\u00B0\u00B1\u02DB\u0142\u00B4\u00B5\u00B6\u00B7\u00B8\u0105\u015F\u00BB\u013D\u02DD\u013E\u017C"
        + "\u0154\u00C1\u00C2\u0102\u00C4\u0139\u0106\u00C7\u010C\u00C9\u0118\u00CB\u011A\u00CD\u00CE\u010E"
        + "\u0110\u0143\u0147\u00D3\u00D4\u0150\u00D6\u00D7\u0158\u016E\u00DA\u0170\u00DC\u00DD\u0162\u00DF"
        + "\u0155\u00E1\u00E2\u0103\u00E4\u013A\u0107\u00E7\u010D\u00E9\u0119\u00EB\u011B\u00ED\u00EE\u010F"
        + "\u0111\u0144\u0148\u00F3\u00F4\u0151\u00F6\u00F7\u0159\u016F\u00FA\u0171\u00FC\u00FD\u0163\u02D9";

    private ByteUtil()
    {
    }

    /**
     * Builds collationKeys: case-folded, each Polish letter right after its base letter.
     */
    public static void init()
    {
        if (collationKeys != null)
        {
            return;
        }

        char[] keys = new char[0x180];

        // Four weights per character leave room for the letters placed after a base letter.
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = (char) (i << 2);
        }

        for (int i = 0; i < keys.length; i++)
        {
            char lower = Character.toLowerCase((char) i);

            if (lower != i && lower < keys.length)
            {
                keys[i] = keys[lower];
            }
        }

        // Each Polish letter weighs one more than its base letter; z-dot two more, after z-acute.
        String lower = "\u0105\u0107\u0119\u0142\u0144\u00F3\u015B\u017A\u017C";
        String upper = "\u0104\u0106\u0118\u0141\u0143\u00D3\u015A\u0179\u017B";
        String base = "acelnoszz";

        for (int k = 0; k < base.length(); k++)
        {
            int step = (k > 0 && base.charAt(k - 1) == base.charAt(k)) ? 2 : 1;
            char weight = (char) ((base.charAt(k) << 2) + step);

            keys[lower.charAt(k)] = weight;
            keys[upper.charAt(k)] = weight;
        }

        collationKeys = keys;
    }

    /**
     * Frees scratch memory. Nothing is cached apart from collationKeys, which stays.
     */
    public static void release()
    {
    }

    /**
     * Returns b as 0..255.
     */
    public static int unsigned(byte b)
    {
        return b & 0xFF;
    }

    /**
     * Reads a signed little-endian 32-bit integer.
     */
    public static int readInt(byte[] b, int off)
    {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
            | ((b[off + 3] & 0xFF) << 24);
    }

    /**
     * Writes v as a little-endian 32-bit integer.
     */
    public static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /**
     * Reads an unsigned little-endian 16-bit integer.
     */
    public static int readShort(byte[] b, int off)
    {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    /**
     * Writes the low 16 bits of v, little-endian.
     */
    public static void writeShort(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /**
     * Reads a little-endian 64-bit integer.
     */
    public static long readLong(byte[] b, int off)
    {
        return (readInt(b, off) & 0xFFFFFFFFL) | ((long) readInt(b, off + 4) << 32);
    }

    /**
     * Writes v as a little-endian 64-bit integer.
     */
    public static void writeLong(byte[] b, int off, long v)
    {
        writeInt(b, off, (int) v);
        writeInt(b, off + 4, (int) (v >> 32));
    }

    /**
     * Reads a u32 byte count at off followed by that many bytes of UTF-16LE text.
     */
    public static String readUtf16(byte[] b, int off)
    {
        int len = readInt(b, off);

        if (len > b.length - off - 4)
        {
            len = b.length - off - 4;
        }

        if (len < 0)
        {
            len = 0;
        }

        char[] c = new char[len >> 1];

        for (int i = 0; i < c.length; i++)
        {
            c[i] = (char) ((b[off + 4 + 2 * i] & 0xFF) | ((b[off + 5 + 2 * i] & 0xFF) << 8));
        }

        return new String(c);
    }

    /**
     * Writes s as a u32 byte count and UTF-16LE text; null is written as empty. Returns the bytes
     * used, 4 + 2 * length.
     */
    public static int writeUtf16(byte[] b, int off, String s)
    {
        int n = (s == null) ? 0 : s.length();

        writeInt(b, off, n << 1);

        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);

            b[off + 4 + 2 * i] = (byte) c;
            b[off + 5 + 2 * i] = (byte) (c >> 8);
        }

        return 4 + (n << 1);
    }

    /**
     * Decodes len CP1250 bytes from off, one character per byte.
     */
    public static char[] decodeRange(byte[] b, int off, int len)
    {
        if (len <= 0)
        {
            return new char[0];
        }

        char[] c = new char[len];

        for (int i = 0; i < len; i++)
        {
            int v = b[off + i] & 0xFF;

            c[i] = (v < 0x80) ? (char) v : CP1250.charAt(v - 0x80);
        }

        return c;
    }

    /**
     * Decodes the whole array as CP1250.
     */
    public static char[] decodeAll(byte[] b)
    {
        return decodeRange(b, 0, b.length);
    }

    /**
     * Decodes a contact-file line as CP1250.
     */
    public static char[] decodeChars(byte[] b)
    {
        return decodeRange(b, 0, b.length);
    }

    /**
     * Encodes c as CP1250, one byte per character; unmappable characters become '?'. The flag has
     * no effect.
     */
    public static byte[] encodeChars(char[] c, boolean protocol)
    {
        byte[] b = new byte[c.length];

        for (int i = 0; i < c.length; i++)
        {
            if (c[i] < 0x80)
            {
                b[i] = (byte) c[i];
            }
            else
            {
                int idx = CP1250.indexOf(c[i]);

                b[i] = (byte) ((idx < 0) ? '?' : idx + 0x80);
            }
        }

        return b;
    }

    /**
     * Encodes a contact-file line as CP1250, like encodeChars.
     */
    public static byte[] toBytes(char[] c, boolean protocol)
    {
        return encodeChars(c, protocol);
    }

    /**
     * Encodes s as UTF-8 for the record store; null gives null.
     */
    public static byte[] toBytes(String s)
    {
        return (s == null) ? null : utf8(s);
    }

    /**
     * Decodes UTF-8 bytes written by toBytes(String); null gives null.
     */
    public static String fromBytes(byte[] b)
    {
        return (b == null) ? null : readString(b, 0, b.length);
    }

    /**
     * Encodes archive text as UTF-8; null gives an empty array.
     */
    public static byte[] encodeString(String s)
    {
        return utf8((s == null) ? "" : s);
    }

    /**
     * Decodes len bytes of UTF-8 from off.
     */
    public static String readString(byte[] b, int off, int len)
    {
        try
        {
            return new String(b, off, len, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return new String(b, off, len);
        }
    }

    private static byte[] utf8(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s.getBytes();
        }
    }

    /**
     * Parses a trimmed decimal; null or blank gives 0, other garbage throws
     * NumberFormatException.
     */
    public static int parseInt(String s)
    {
        if (s == null || (s = s.trim()).length() == 0)
        {
            return 0;
        }

        return Integer.parseInt(s);
    }

    /**
     * Parses a trimmed decimal; null or garbage gives 0.
     */
    public static int toInt(String s)
    {
        try
        {
            return parseInt(s);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Tells whether s is null or only white space.
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Parses a key code such as "-6"; anything else gives the code of its first character.
     */
    public static int parseKey(String s)
    {
        if (s == null || s.length() == 0)
        {
            return 0;
        }

        String t = s.trim();

        try
        {
            return Integer.parseInt(t);
        }
        catch (NumberFormatException e)
        {
            return (t.length() > 0) ? t.charAt(0) : s.charAt(0);
        }
    }

    /**
     * Turns "a.b.c" into a * 1000000 + b * 1000 + c; missing parts count as 0, characters other
     * than digits and dots are skipped, so garbage gives 0.
     */
    public static int parseVersion(String v)
    {
        int result = 0;
        int part = 0;
        int parts = 1;

        if (v == null)
        {
            return 0;
        }

        for (int i = 0; i < v.length(); i++)
        {
            char c = v.charAt(i);

            if (c >= '0' && c <= '9')
            {
                part = Math.min(part * 10 + (c - '0'), 999);
            }
            else if (c == '.')
            {
                if (parts == 3)
                {
                    break;
                }

                result = result * 1000 + part;
                part = 0;
                parts++;
            }
        }

        result = result * 1000 + part;

        for (; parts < 3; parts++)
        {
            result *= 1000;
        }

        return result;
    }

    /**
     * Returns the quoted value of the first name="..." that follows '<' or white space, or null.
     */
    public static String getAttribute(String msg, String name)
    {
        if (msg == null || name == null)
        {
            return null;
        }

        String key = name + "=\"";
        int idx = msg.indexOf(key);

        while (idx > 0 && msg.charAt(idx - 1) != '<' && msg.charAt(idx - 1) > ' ')
        {
            idx = msg.indexOf(key, idx + 1);
        }

        if (idx == -1)
        {
            return null;
        }

        int start = idx + key.length();
        int end = msg.indexOf('"', start);

        return (end == -1) ? null : msg.substring(start, end);
    }

    /**
     * Undoes JSON escapes (backslash before / " \ n t r b f, and u with four hex digits); null
     * gives null.
     */
    public static String unescape(String s)
    {
        if (s == null || s.indexOf('\\') == -1)
        {
            return s;
        }

        int n = s.length();
        StringBuffer sb = new StringBuffer(n);

        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);

            if (c != '\\' || i + 1 == n)
            {
                sb.append(c);
                continue;
            }

            c = s.charAt(++i);

            if (c == 'u' && i + 4 < n)
            {
                try
                {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                }
                catch (NumberFormatException e)
                {
                }
            }

            switch (c)
            {
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Unescapes a JSON path and percent-encodes spaces, controls, unsafe and non-ASCII characters
     * (as UTF-8); null gives null.
     */
    public static String escapeUrl(String u)
    {
        if ((u = unescape(u)) == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(u.length() + 16);
        String hex = "0123456789ABCDEF";

        for (int i = 0; i < u.length(); i++)
        {
            char c = u.charAt(i);

            if (c > ' ' && c < 0x7F && "\"<>\\^`{|}".indexOf(c) == -1)
            {
                sb.append(c);
                continue;
            }

            byte[] b = utf8(String.valueOf(c));

            for (int j = 0; j < b.length; j++)
            {
                sb.append('%').append(hex.charAt((b[j] >> 4) & 15)).append(hex.charAt(b[j] & 15));
            }
        }

        return sb.toString();
    }

    /**
     * Formats already zone-shifted ms as "HH:MM:SS".
     */
    public static String formatTime(long ms)
    {
        Calendar c = gmt(ms);
        StringBuffer sb = new StringBuffer(8);

        pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad(sb, c.get(Calendar.MINUTE)).append(':');
        return pad(sb, c.get(Calendar.SECOND)).toString();
    }

    /**
     * Formats already zone-shifted ms as "YYYY-MM-DD HH:MM".
     */
    public static String formatDateTime(long ms)
    {
        return formatDate(ms) + " " + formatTime(ms).substring(0, 5);
    }

    /**
     * Formats already zone-shifted ms as "YYYY-MM-DD".
     */
    public static String formatDate(long ms)
    {
        Calendar c = gmt(ms);
        StringBuffer sb = new StringBuffer(10);

        sb.append(c.get(Calendar.YEAR)).append('-');
        pad(sb, c.get(Calendar.MONTH) + 1).append('-');
        return pad(sb, c.get(Calendar.DAY_OF_MONTH)).toString();
    }

    private static Calendar gmt(long ms)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        c.setTime(new Date(ms));
        return c;
    }

    private static StringBuffer pad(StringBuffer sb, int v)
    {
        return ((v < 10) ? sb.append('0') : sb).append(v);
    }

    /**
     * Returns a same-size copy whose colour channels are rotated mode times (R to G, G to B, B to
     * R), so mode 1 turns green blue. Mode 0 or a failure gives the image itself, null gives null.
     */
    public static Image transformImage(Image img, int mode)
    {
        if (img == null || mode % 3 == 0)
        {
            return img;
        }

        try
        {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = new int[w * h];

            img.getRGB(rgb, 0, w, 0, 0, w, h);

            for (int i = 0; i < rgb.length; i++)
            {
                for (int k = ((mode % 3) + 3) % 3; k > 0; k--)
                {
                    int p = rgb[i];

                    rgb[i] = (p & 0xFF000000) | ((p & 0xFF) << 16) | ((p >> 8) & 0xFFFF);
                }
            }

            return Image.createRGBImage(rgb, w, h, true);
        }
        catch (Throwable t)
        {
            return img;
        }
    }
}
