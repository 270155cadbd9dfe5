/*
 * Builds outgoing protocol packets and decodes incoming ones as raw byte arrays, most laid out as
 * an 8-byte header (type at offset 0, payload length at offset 4, both through ByteUtil) followed
 * by the payload. The static builders and parsers share nothing except the message sequence
 * counter. The instance methods keep state between calls: parseFmResponse fills entries, current
 * and nextStart, which takeEntries and getNextStart then read, and parseNotification sets text and
 * url for getText and getUrl, so each getter reflects only the latest parse.
 */
package renralia.net;

import renralia.StartupThread;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;
import renralia.storage.TokenReader;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public final class PacketCodec {
    /**
     * Paging value from the "nextstart" field of the last subtype-5 response; kept from earlier
     * responses when a response lacks it.
     */
    private int nextStart = 0;
    /**
     * Replaced by a new Vector on every subtype-5 or subtype-3 response; null until the first one.
     */
    private Vector entries;
    /**
     * Entry being filled while a subtype-5 response is parsed; an entry is added to entries only
     * when the next "FmNumber" starts, so the last one stays here for takeEntries.
     */
    private AddressEntry current = null;
    /**
     * Static, so shared by every instance; numbers outgoing text messages from 1 up to 10,000,000,
     * then wraps.
     */
    private static int sequence = 0;
    private String text;
    private String url;

    /**
     * Header-only packet: type 8, zero length.
     */
    private static final byte[] pingPacket = new byte[] {8, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Reads the count at offset 8, clamped to the whole 12-byte records after the 12-byte prefix;
     * e.g. a 40-byte array holds (40-12)/12 = 2 records, so a count of 5 or -1 becomes 2, and
     * arrays of 12 bytes or fewer give 0.
     */
    public static Vector parseUserList(byte[] data) {
        int number = ByteUtil.readInt(data, 8);
        int available = data.length > 12 ? (data.length - 12) / 12 : 0;
        if (number < 0 || number > available) {
            number = available;
        }
        Vector result = new Vector(number);
        int offset = 12;
        for (int i = 0; i < number; ++i) {
            // Each record skips 4 bytes, then reads uin and remote IP; every contact gets status
            // 3.
            offset += 4;
            Contact c = new Contact();
            c.uin = ByteUtil.readInt(data, offset);
            offset += 4;
            c.remoteIp = ByteUtil.readInt(data, offset);
            offset += 4;
            c.status = 3;
            result.addElement(c);
        }
        return result;
    }

    /**
     * Counts contacts with a positive uin, skipping null elements, at 5 bytes each: the uin plus
     * the type byte.
     */
    public static byte[] encodeUserList(Vector contacts) {
        int count = 0;
        int length;
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); ++i) {
                Contact item = (Contact) contacts.elementAt(i);
                if (item != null && item.uin > 0) {
                    ++count;
                }
            }

            length = count * 5;
        } else {
            length = 0;
        }

        // Empty or null input yields an 8-byte type-18 packet with no payload; otherwise type 16.
        // E.g. three contacts, one with uin 0: count 2, length 10, an 18-byte array with records
        // at 8 and 13.
        byte[] data = new byte[length + 8];
        if (length == 0) {
            data[0] = 18;
        } else {
            data[0] = 16;
            ByteUtil.writeInt(data, 4, length);
            if (length > 0) {
                int written = 0;
                // Same filter as the count pass, so written never exceeds count and the records
                // fill the payload exactly.
                for (int i = 0; i < contacts.size(); ++i) {
                    Contact item = (Contact) contacts.elementAt(i);
                    if (item != null && item.uin > 0) {
                        ByteUtil.writeInt(data, 8 + (written * 5), item.uin);
                        data[8 + (written * 5) + 4] = item.type;
                        ++written;
                    }
                }
                return data;
            }
        }

        return data;
    }

    /**
     * Appends the fmstart key and start index to pattern, then every tab becomes a zero byte, so
     * the text goes out as zero-separated key/value pairs; tabs inside pattern are converted too.
     */
    public static byte[] buildFmRequest(int fmStart, String pattern) {
        String request = pattern + "fmstart" + "\t" + fmStart + "\t";
        // 13 = 8-byte header, subtype byte, three zeros and one random byte; e.g. empty pattern
        // with fmStart 0 gives "fmstart\t0\t" (10 chars), a 23-byte array and length field 15.
        // Copying one byte per char relies on encodeChars giving one byte per char.
        byte[] data = new byte[request.length() + 13];
        byte[] cstring = ByteUtil.encodeChars(request.toCharArray(), true);
        for (int k = 0; k < request.length(); ++k) {
            if (cstring[k] == "\t".charAt(0)) {
                cstring[k] = 0;
            }

        }
        data[0] = 20;
        ByteUtil.writeInt(data, 4, request.length() + 5);
        data[8] = 03;
        data[9] = 00;
        data[10] = 00;
        data[11] = 00;
        Random r = new Random();
        data[12] = (byte) r.nextInt();
        // Only request.length() bytes are copied; the trailing tab, now zero, ends the text.
        for (int j = 0; j < request.length(); ++j) {
            data[13 + j] = cstring[j];
        }

        return data;
    }

    /**
     * Type 20, length 5, subtype 2 with one random byte at offset 9; offsets 10 to 12 stay zero.
     */
    public static byte[] buildFmKeepAlive() {
        byte[] data = new byte[13];
        data[0] = 20;
        ByteUtil.writeInt(data, 4, 5);
        data[8] = 02;
        Random r = new Random();
        data[9] = (byte) r.nextInt();
        return data;
    }

    /**
     * Same layout as buildFmRequest with subtype 1 and offset 12 zero, without the fmstart suffix;
     * no terminator is added, so only a trailing tab in pattern ends the text with a zero byte.
     */
    public static byte[] buildFmQuery(String pattern) {
        byte[] cstring = ByteUtil.encodeChars(pattern.toCharArray(), true);
        for (int k = 0; k < pattern.length(); ++k) {
            if (cstring[k] == "\t".charAt(0)) {
                cstring[k] = 0;
            }

        }

        byte[] data = new byte[13 + pattern.length()];
        data[0] = 20;
        ByteUtil.writeInt(data, 4, pattern.length() + 5);
        data[8] = 01;
        data[9] = 00;
        data[10] = 00;
        data[11] = 00;
        data[12] = 00;
        for (int j = 0; j < pattern.length(); ++j) {
            data[13 + j] = cstring[j];
        }
        return data;
    }

    /**
     * Type 13 adds and 14 removes; the payload is the uin followed by the contact's type byte.
     */
    public static byte[] buildContactNotify(Contact contact, boolean add) {
        byte[] data = new byte[13];
        if (add) {
            data[0] = 13;
        } else {
            data[0] = 14;
        }

        ByteUtil.writeInt(data, 4, 5);
        ByteUtil.writeInt(data, 8, contact.uin);
        data[12] = contact.type;
        return data;
    }

    public final int getNextStart() {
        return this.nextStart;
    }

    /**
     * After parseFmResponse the final entry is still in current, not in entries, so this appends
     * it before returning the list.
     */
    public final Vector takeEntries() {
        if (this.current != null) {
            try {
                this.entries.addElement(this.current);
            } catch (Exception e) {
            }
        }

        return this.entries;
    }

    /**
     * Dispatches on the subtype at offset 8: 5 returns 1 with a list of entries, 3 returns 2 with
     * one profile entry, 1 and 2 only return 3 and 4, and any other gives -1 with entries left as
     * they were; current is cleared first in every case.
     */
    public final int parseFmResponse(byte[] data) {
        int result = -1;
        this.current = null;
        if (data[8] == 5) {
            this.entries = new Vector();
            // Rewrites zeros into tabs in the caller's array so the fields split on tab; header
            // bytes change too but are dropped by substring(13), which relies on decodeRange
            // giving one char per byte.
            for (int j = 0; j < data.length; ++j) {
                if (data[j] == 0) {
                    data[j] = (byte) "\t".charAt(0);
                }
            }

            String all = new String(ByteUtil.decodeRange(data, 0, data.length), 0, data.length);
            String body = all.substring(13);
            TokenReader reader = new TokenReader(body);
            // the previous token names the field the current token belongs to
            int field = 0;
            String token;
            while ((token = reader.nextToken("\t")) != null) {
                // Values for fields 1 to 6 need an entry started by FmNumber. Example: tokens
                // FmNumber, 12345, FmStatus, 2, city, Town set uin 12345, fmNumber 2 and city
                // Town; a token that matches no key resets field to 0.
                switch (field) {
                    case 1: {
                        this.current.uin = Integer.valueOf(token).intValue();
                        break;
                    }
                    case 2: {
                        // The value is cast to byte, so 200 becomes -56; 0 is refused by
                        // setFmNumber and leaves the field unchanged.
                        this.current.setFmNumber(((byte) Integer.valueOf(token).intValue()));
                        break;
                    }
                    case 3: {
                        this.current.firstName = token;
                        break;
                    }
                    case 4: {
                        this.current.nickname = token;
                        break;
                    }
                    case 5: {
                        // Calendar field 1 is YEAR: age is the current year minus the birth year;
                        // a non-numeric birth year leaves age null.
                        Date now = new Date();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(now);
                        int year = calendar.get(1);
                        try {
                            int birthYear = Integer.parseInt(token);
                            this.current.age = Integer.toString(year - birthYear);
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 6: {
                        this.current.city = token;
                        break;
                    }
                    case 7: {
                        this.nextStart = Integer.valueOf(token).intValue();
                        break;
                    }
                    default:
                        break;
                }

                // The key check runs after the value was stored, so each token is first taken as
                // the value for the previous key, then tested as a key itself.
                if (token.compareTo("FmNumber") == 0) {
                    if (this.current != null) {
                        this.entries.addElement(this.current);
                    }

                    // A new FmNumber moves the previous entry into entries and starts a fresh one.
                    this.current = new AddressEntry();
                    field = 1;
                } else if (token.compareTo("FmStatus") == 0) {
                    field = 2;
                } else if (token.compareTo("firstname") == 0) {
                    field = 3;
                } else if (token.compareTo("nickname") == 0) {
                    field = 4;
                } else if (token.compareTo("birthyear") == 0) {
                    field = 5;
                } else if (token.compareTo("city") == 0) {
                    field = 6;
                } else if (token.compareTo("nextstart") == 0) {
                    field = 7;
                } else {
                    field = 0;
                }
            }

            return 1;
        }

        // Profile reply: each key is followed directly by its value, read with an extra nextToken;
        // unknown keys are skipped one token at a time.
        if (data[8] == 3) {
            AddressEntry entry = new AddressEntry();
            this.entries = new Vector();
            for (int j = 0; j < data.length; ++j) {
                if (data[j] == 0) {
                    data[j] = (byte) "\t".charAt(0);
                }
            }

            String all = new String(ByteUtil.decodeRange(data, 0, data.length), 0, data.length);
            String body = all.substring(13);
            TokenReader reader = new TokenReader(body);
            String token;
            while ((token = reader.nextToken("\t")) != null) {
                if (token.equals("birthyear")) {
                    entry.age = reader.nextToken("\t");
                } else if (token.equals("city")) {
                    entry.city = reader.nextToken("\t");
                } else if (token.equals("firstname")) {
                    entry.firstName = reader.nextToken("\t");
                } else if (token.equals("gender")) {
                    // Gender 1 maps to 1 and any other number to 2; a non-numeric value throws
                    // NumberFormatException out of this method.
                    if (Integer.parseInt(reader.nextToken("\t")) == 1) {
                        entry.gender = 1;
                    } else {
                        entry.gender = 2;
                    }
                } else if (token.equals("lastname")) {
                    entry.lastName = reader.nextToken("\t");
                } else if (token.equals("nickname")) {
                    entry.nickname = reader.nextToken("\t");
                }
            }

            this.entries.addElement(entry);
            return 2;
        }

        if (data[8] == 1) {
            result = 3;
        } else if (data[8] == 2) {
            result = 4;
        }

        return result;
    }

    /**
     * Lines start at offset 9, after the 8-byte header and one subtype byte; each line ends at a
     * newline and also drops the byte before it, as for CRLF endings. E.g. "abc\r\n" from offset
     * 9: newline at 13, end 12, length 3, line "abc".
     */
    public static Vector parseExportList(byte[] data) {
        Vector contacts = new Vector(50);
        int start = 9;
        String exportHeader = new String("GG70ExportString");
        for (int j = 9; j < data.length; ++j) {
            if (((char) data[j]) == '\n') {
                int end = j - 1;
                int length = end - start;
                try {
                    char[] chars = ByteUtil.decodeRange(data, start, length);
                    String line = new String(chars, 0, length);
                    // The export header line is skipped; other lines become contacts, kept only
                    // with a positive uin or flag 8.
                    if (!line.startsWith(exportHeader)) {
                        Contact item = new Contact(line);
                        if ((item.uin > 0) || (item.hasFlag(8))) {
                            contacts.addElement(item);
                        }
                    }
                } catch (Exception e) {
                    // Any failure stops the scan and returns the contacts parsed so far; bytes
                    // after the last newline are never parsed.
                    Messenger.collectGarbage();
                    return contacts;
                }

                start = j + 1;
            }
        }

        Messenger.collectGarbage();
        return contacts;
    }

    /**
     * Fixed 9-byte type-22 packet carrying only subtype 2, beside the subtypes 0 and 1 that
     * buildExportPacket sends.
     */
    public static byte[] buildImportRequest(byte hashType) {
        byte[] data = new byte[9];
        data[0] = 22;
        data[4] = 1;
        data[8] = 2;
        return data;
    }

    /**
     * Contact list upload (type 22): [8] 0 replaces the list kept on the server, 1 appends to it,
     * then the list text in the code page parseExportList reads.
     */
    public static byte[] buildExportPacket(String text, boolean replace) {
        byte[] chars = ByteUtil.encodeChars(text.toCharArray(), true);
        byte[] data = new byte[9 + chars.length];
        data[0] = 22;
        // Length counts the subtype byte plus every encoded byte, including any terminator
        // encodeChars adds; e.g. 20 encoded bytes give length 21 and a 29-byte array.
        ByteUtil.writeInt(data, 4, 1 + chars.length);
        data[8] = (byte) (replace ? 0 : 1);
        System.arraycopy(chars, 0, data, 9, chars.length);
        return data;
    }

    /**
     * Size reserves 105 fixed bytes, two per char of the client version and of the status text,
     * plus 8 spare; the length field at 4 is set from what was actually written, not from size.
     */
    public static byte[] buildLoginPacket(int uin, int seed, String password, int loginType, String statusDesc, boolean friendsOnly) {

        int size = 105 + StartupThread.clientVersion.length() * 2 + 8;

        if (statusDesc != null) {
            size += statusDesc.length() * 2;
        }
        byte[] data = new byte[size];
        for (int j = 0; j < size; ++j) {
            data[j] = 0;
        }
        data[0] = 49;

        ByteUtil.writeInt(data, 8, uin);
        // Only the first two password chars are sent, each cut to a byte; a password shorter than
        // two chars throws StringIndexOutOfBoundsException.
        data[12] = (byte) password.charAt(0);
        data[13] = (byte) password.charAt(1);
        data[14] = 1;
        ByteUtil.writeInt(data, 15, seed);
        // Friends-only is bit 0x8000 of the login type, as in buildStatusUpdate.
        if (friendsOnly) {
            loginType |= 0x8000;
        }
        ByteUtil.writeInt(data, 79, loginType);
        ByteUtil.writeInt(data, 83, Messenger.bufferSize);
        ByteUtil.writeInt(data, 87, 20);
        int address = 0;
        int port = 0;
        if (StartupThread.ip.length() > 1 && StartupThread.port.length() > 1) {
            String ip = StartupThread.ip;
            TokenReader ts = new TokenReader(ip + ".");
            int shift = 3;
            String group;
            while ((group = ts.nextToken(".")) != null && shift >= 0) {
                address += (Integer.valueOf(group).intValue() << (shift * 8));
                --shift;
            }

            port = Integer.valueOf(StartupThread.port).intValue();
        }
        // Address and port are written twice, at 91/95 and again at 97/101.
        ByteUtil.writeInt(data, 91, address);
        ByteUtil.writeShort(data, 95, port);
        ByteUtil.writeInt(data, 97, address);
        ByteUtil.writeShort(data, 101, port);
        data[103] = 0;
        data[104] |= 0xbf;
        // writeUtf16 returns the byte count written, so offset moves past the version and then the
        // status text.
        int offset = 105 + ByteUtil.writeUtf16(data, 105, StartupThread.clientVersion);
        if (statusDesc != null) {
            offset += ByteUtil.writeUtf16(data, offset, statusDesc);
        }
        // The payload length excludes the header and unused spare bytes: e.g. version "1.0" with
        // no status gives size 119; if writeUtf16 writes 6 bytes, offset is 111 and the length
        // 103.
        ByteUtil.writeInt(data, 4, offset - 8);
        return data;
    }

    /**
     * 20 bytes hold the header, login type, buffer size and four more bytes; each status char adds
     * 2, e.g. "away" gives 28 bytes and length 20.
     */
    public static byte[] buildStatusUpdate(int loginType, String statusDesc, boolean friendsOnly) {
        int size = 20;
        if (statusDesc != null && statusDesc.length() > 0) {
            size = 20 + statusDesc.length() * 2;
        }
        byte[] data = new byte[size];
        // Type 56 is written as a whole int, covering offsets 0 to 3.
        ByteUtil.writeInt(data, 0, 56);
        ByteUtil.writeInt(data, 4, size - 8);

        if (friendsOnly) {
            loginType |= 0x8000;
        }
        ByteUtil.writeInt(data, 8, loginType);
        ByteUtil.writeInt(data, 12, Messenger.bufferSize);
        ByteUtil.writeUtf16(data, 16, statusDesc);
        return data;
    }

    /**
     * Returns null for a header-only packet. Each record has uin at +0, status byte at +4 and a
     * flags int at +20 within 24 fixed bytes, then a 4-byte int; for a visible status that int
     * gives the text byte count to skip, so a record takes 28 bytes, or 28 + n with n text bytes.
     */
    public static Vector parseContactRecords(byte[] data) {
        Vector contacts = new Vector();
        int index = 8;
        if (8 >= data.length) {
            return null;
        }
        do {
            Contact item = new Contact(ByteUtil.readInt(data, index), null, false);
            item.avatar = null;
            item.status = data[index + 4];
            int contactFlags = ByteUtil.readInt(data, index + 20);
            // Remote bits 1 or 0x20000 set local flag 2 only when StartupThread.wapOperator is
            // true; 0x40000 maps to flag 16 and 0x100000 to flag 32.
            if (((contactFlags & 1) > 0) || ((contactFlags & 0x020000) > 0)) {
                if (StartupThread.wapOperator) {
                    item.setFlag(2);
                } else {
                    item.clearFlag(2);
                }
            } else {
                item.clearFlag(2);
            }
            if ((contactFlags & 0x040000) > 0) {
                item.setFlag(16);
            } else {
                item.clearFlag(16);
            }
            if ((contactFlags & 0x100000) > 0) {
                item.setFlag(32);
            } else {
                item.clearFlag(32);
            }
            contacts.addElement(item);
            index += (4 * 6);
            if (Messenger.isVisibleState(item.status)) {
                // The text goes to displayName; description stays null from the constructor.
                item.displayName = ByteUtil.readUtf16(data, index);
                index += ByteUtil.readInt(data, index);
            }
            index += 4;
        } while (index < data.length);
        return contacts;
    }

    /**
     * Layout: recipient at 8, sequence at 12, class 40 at 16, text from 20, plus one trailing zero
     * byte, so the length field is 13 + text length.
     */
    public static byte[] buildTextMessage(char[] text, int recipient) {
        int length = 20 + text.length + 1;
        byte[] data = new byte[length];
        data[0] = 11;
        ByteUtil.writeInt(data, 4, length - 8);
        ByteUtil.writeInt(data, 8, recipient);
        // Incremented before use, so numbers run 1 to 10,000,000: the increment past 10,000,000
        // wraps straight to 1.
        sequence++;
        if (sequence > 10000000) {
            sequence = 1;
        }
        ByteUtil.writeInt(data, 12, sequence);
        ByteUtil.writeInt(data, 16, 40);
        // Copies one byte per char of text, so any extra terminator from encodeChars is dropped;
        // the array's last byte stays zero.
        byte[] text_bytes = ByteUtil.encodeChars(text, true);
        for (int j = 0; j < text.length; ++j) {
            data[20 + j] = text_bytes[j];
        }

        return data;
    }

    public final MessageRecord parseMessage(byte[] data) {
        return decodeMessage(data, false);
    }

    /**
     * Decodes a message packet.
     */
    public static MessageRecord decodeMessage(byte[] data, boolean ignoreTail) {
        // With ignoreTail false: time at 16, class at 20, text from 24; with true: class at 16,
        // text from 20 and the local clock as time. Text runs to the first zero byte after its
        // start; with no zero byte, length stays 0 and the text is empty.
        int length = 0;
        if (!ignoreTail) {
            for (int j = 0; j < data.length - 24; j++) {
                if (data[j + 24] == 0) {
                    length = j;
                    break;
                }
            }
            if (length > data.length) {
                length = data.length - 42;
            }
        } else {
            for (int j = 0; j < data.length - 20; j++) {
                if (data[j + 20] == 0) {
                    length = j;
                    break;
                }
            }
            if (length > data.length) {
                length = data.length - 38;
            }
        }
        int msgClass;
        if (!ignoreTail) {
            msgClass = ByteUtil.readInt(data, 20);
        } else {
            msgClass = ByteUtil.readInt(data, 16);
        }

        // Class 16 messages are dropped and return null.
        if (msgClass == 16) {
            return null;
        }
        MessageRecord msg = new MessageRecord();
        msg.sender = ByteUtil.readInt(data, 8);

        if (!ignoreTail) {
            msg.time = ByteUtil.readInt(data, 16);
            // Server time is in seconds; multiplying by 1000 gives milliseconds.
            msg.time *= 1000L;

            // Update server time skew.
            if (Messenger.lastTimestamp == -1L
                    && (ByteUtil.readInt(data, 20) & 1) == 0) {
                // Only the first message with class bit 0 clear, while lastTimestamp still holds
                // -1, sets the offset from local clock plus timeOffset; e.g. server stamp 1,000 s
                // is 1,000,000 ms, adjusted local time 1,000,500 ms gives offset 500, and later
                // times shift by it.
                long now = new Date().getTime();
                long serverTime = now + Messenger.timeOffset;
                Messenger.lastTimestamp = serverTime - msg.time;
            }

            msg.time += Messenger.lastTimestamp;
        } else {
            msg.time = System.currentTimeMillis();
        }
        // the chat screen and the archive read outgoing as "from the contact" (own messages are false)
        msg.outgoing = true;
        // Text starts at headerStart + 8: 24 for the full layout, 20 for the short one, matching
        // the zero scan.
        int headerStart = 16;
        if (ignoreTail) {
            headerStart = 12;
        }
        msg.text = new String(ByteUtil.decodeRange(data, headerStart + 8, length), 0, length);
        return msg;
    }

    /**
     * Reads bytes 8 to 11 little-endian: byte 11 ends up most significant, so 01 00 00 00 gives 1;
     * values from 0x80000000 up come back negative as int.
     */
    public static int readUInt32(byte[] bytes) {
        int sum = 0;
        for (int e = 11; e >= 8; e--) {
            sum <<= 0x8;
            sum |= bytes[e] & 0xff;
        }
        return sum;
    }

    /**
     * Decodes the whole packet, drops the 8 header chars and looks for the showMessage tag after
     * position 0; text is taken between the ev:text tags and url from the executeHtml attribute up
     * to its closing quote. A missing closing tag throws inside the try, leaving whatever was set
     * before the failure.
     */
    public final void parseNotification(byte[] data) {
        String xmls = "";
        this.text = "";
        this.url = null;
        try {
            // Relies on decodeAll returning at least data.length chars.
            char[] payload = ByteUtil.decodeAll(data);
            for (int e = 0; e < (data.length - 8); e++) {
                xmls = xmls + payload[e + 8];

            }
            if (xmls.indexOf("<ev:showMessage>") > 0) {
                this.text = xmls.substring(xmls.indexOf("<ev:text>") + "<ev:text>".length(),
                        xmls.indexOf("</ev:text>"));
                if (xmls.indexOf("<ev:executeHtml url=\"") > 0) {
                    this.url = xmls.substring(xmls.indexOf("<ev:executeHtml url=\"") + "<ev:executeHtml url=\"".length(),
                            xmls.indexOf("\" />", xmls.indexOf("<ev:executeHtml url=\"")));
                }
            }
        } catch (Exception ex) {
        }
    }

    public final String getText() {
        return text;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Returns the shared static array itself, so a caller changing it changes every later ping.
     */
    public static byte[] getPingPacket() {
        return pingPacket;
    }
}
