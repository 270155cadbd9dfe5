/*
 * Holds one roster entry in public fields: uin, type (3 normally, 4 for chat or i-prefixed lines,
 * 0 from the empty constructor), status, bit flags, groups and display data. Entries come from the
 * uin constructor, the empty one, or a semicolon-separated export line read by parseLine;
 * toPacketString writes that line format back. compareContacts orders entries by flag 1024, then
 * flag 128, then flag 4 with timestamps, then status, then names through compareNames and
 * ByteUtil.collationKeys.
 */
package renralia.storage;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Contact {
    public Vector groups = null;
    public byte type;
    public String description;
    public String displayName;
    public int remoteIp;
    public ChatHistory details;
    public int uin;
    public byte status;
    public int flags;
    public long timestamp;
    public Image avatar;

    public final boolean hasFlag(int p_flag) {
        if ((flags & p_flag) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setFlag(int i) {
        flags |= i;
    }

    public final void clearFlag(int i) {
        flags &= (0x7fffffff ^ i);
    }

    /**
     * Starts with status 1, no flags and type 3, or 4 when p_isChat is true; displayName stays
     * null.
     */
    public Contact(int p_uin, String p_description, boolean p_isChat) {
        type = 0;
        avatar = null;

        flags = 0;

        uin = p_uin;
        description = p_description;

        type = 3;
        if (p_isChat) {
            type = 4;
        }

        status = 1;
        avatar = null;
        flags = 0;
        details = null;

    }

    /**
     * uin -1 marks an entry without a number; type stays 0.
     */
    public Contact() {
        type = 0;
        avatar = null;

        flags = 0;

        displayName = "";
        description = "";
        uin = -1;
        status = 1;
        details = null;
        avatar = null;
        flags = 0;
    }

    /**
     * Returns null unless uin is 0 or more or flag 8 is set. Example: description Ann, group Work,
     * uin 123 gives ";;;Ann;;Work;123;;0;;0;;0;"; with no groups the group part is a single ";".
     * Type 4 writes "i;;;;;;" plus the uin, the prefix parseLine checks.
     */
    public final String toPacketString() {
        if (uin >= 0 || hasFlag(8)) {
            try {
                String separator = ";";
                String groups = "";
                if (this.groups != null && this.groups.size() > 0) {
                    for (int i = 0; i < this.groups.size(); i++) {
                        groups = groups + ((String) this.groups.elementAt(i)) + separator;
                    }
                } else {
                    groups = separator;
                }

                if (type != 4) {
                    return separator + separator + separator + description + separator + separator + groups
                            + uin + separator + separator + "0" + separator
                            + separator + "0" + separator + separator + "0"
                            + separator;
                } else {
                    return "i" + separator + separator + separator + separator
                            + separator + separator + uin;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Ignores null and empty names, creates the Vector on first use and skips names already
     * present, as Vector.contains compares with equals.
     */
    public final void addGroup(String p_group) {
        if (p_group == null || p_group.length() <= 0) {
            return;
        }

        if (groups == null) {
            groups = new Vector(1);
        }

        if (!groups.contains(p_group)) {
            groups.addElement(p_group);
        }
    }

    /**
     * A flag-1024 contact compares greater (1) than one without; among the rest, flag 128 compares
     * greater too; flag-4 contacts compare less than others and among themselves by ascending
     * timestamp. Otherwise a contact whose status is outside the listed set returns -1 against one
     * inside it, and ties fall to compareNames.
     */
    public static int compareContacts(Contact item1, Contact item2) {
        if (item1.hasFlag(1024) && item2.hasFlag(1024)) {
            return compareNames(item1.description, item2.description);
        } else if (!item1.hasFlag(1024) && !item2.hasFlag(1024)) {
            if (item1.hasFlag(128) && item2.hasFlag(128)) {
                return compareNames(item1.description, item2.description);
            } else if (!item1.hasFlag(128) && !item2.hasFlag(128)) {
                if (!item1.hasFlag(4) && !item2.hasFlag(4)) {
                    int bigger = (item1.status == 2
                            || item1.status == 4
                            || item1.status == 3
                            || item1.status == 5
                            || item1.status == 23
                            || item1.status == 24
                            || item1.status == 33
                            || item1.status == 34)
                            ? 0 : 1;
                    int smaller = (item2.status == 2
                            || item2.status == 4
                            || item2.status == 3
                            || item2.status == 5
                            || item2.status == 23
                            || item2.status == 24
                            || item2.status == 33
                            || item2.status == 34)
                            ? 0 : 1;

                    if (bigger > smaller) {
                        return -1;
                    } else if (bigger < smaller) {
                        return 1;
                    } else {

                        try {
                            bigger = compareNames(item1.description, item2.description);
                        } catch (NullPointerException e) {
                            return bigger;
                        }
                        return bigger;
                    }
                } else {
                    if (item1.hasFlag(4) && item2.hasFlag(4)) {
                        if (item1.timestamp < item2.timestamp) {
                            return -1;
                        } else if (item1.timestamp > item2.timestamp) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                    if (item1.hasFlag(4)) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            } else {
                if (item1.hasFlag(128)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else {
            if (item1.hasFlag(1024)) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Compares char by char through ByteUtil.collationKeys, returning 1 when s1's key is lower or
     * s1 is a shorter prefix and -1 for the reverse; null, empty, or chars beyond the key table
     * give 0. E.g. "ab" against "abc" gives 1.
     */
    private static int compareNames(String s1, String s2) {

        if (s1 == null || s2 == null) {
            return 0;
        }

        int length1 = s1.length();
        int length2 = s2.length();
        if (length1 <= 0 || length2 <= 0) {
            return 0;
        }

        for (int i = 0; i < length1 && i < length2; i++) {
            char sorter1 = 0;
            char sorter2 = 0;
            try {
                sorter1 = ByteUtil.collationKeys[s1.charAt(i)];
                sorter2 = ByteUtil.collationKeys[s2.charAt(i)];
            } catch (Exception e) {
                return 0;
            }
            if (sorter1 < sorter2) {
                return 1;
            } else if (sorter1 > sorter2) {
                return -1;
            }
        }

        if (length1 < length2) {
            return 1;
        } else if (length1 > length2) {
            return -1;
        }

        return 0;
    }

    /**
     * A null or empty line returns early with Java defaults: uin 0, type 0, null strings, so
     * parseExportList, which needs uin > 0 or flag 8, drops it.
     */
    public Contact(String line) {

        if (line == null || line.length() <= 0) {
            return;
        }
        parseLine(line);
    }

    private void parseLine(String line) {
        String token = null;

        type = 3;
        // Lines starting "i;;;;;;" are type 4; the rest is both description and uin, with uin -1
        // when it is not a number.
        if (line.startsWith("i;;;;;;")) {
            type = 4;
            try {
                description = line.substring("i;;;;;;".length(), line.length());
                uin = Integer.parseInt(description);
            } catch (Exception e) {
                uin = -1;
            }
        } else {
            // Each read has its own try, so one failure leaves that field unset and parsing goes
            // on. The reader starts at the first ';', skips two tokens, takes the description,
            // skips one, then reads a group.
            TokenReader ts = new TokenReader(line);
            try {
                ts.setPos(line.indexOf(";"));
            } catch (Exception e) {
            }

            try {
                ts.skipToken();
            } catch (Exception e) {
            }

            try {
                ts.skipToken();
            } catch (Exception e) {
            }

            try {
                description = ts.nextToken();
            } catch (Exception e) {
            }

            try {
                ts.skipToken();
            } catch (Exception e) {
            }

            try {
                token = ts.nextToken(); // group
                addGroup(token);
            } catch (Exception e) {
            }

            try {
                token = ts.nextToken();
            } catch (Exception e) {
            }

            // if contact has multiple groups
            if (token != null && token.indexOf(',') != -1) {
                // A comma-separated token is split into single groups, then the next token is
                // read.
                String group;
                TokenReader ts2 = new TokenReader(token);
                while ((group = ts2.nextField(',')) != null) {
                    addGroup(group);
                }

                token = ts.nextToken();
            }

            // parse UIN; tokens before it are further groups
            boolean uinReached = false;
            uin = -1;
            while (!uinReached && token != null) {
                try {
                    uin = Integer.parseInt(token);
                    uinReached = true;
                } catch (Exception e) {
                    addGroup(token);
                    uin = -1;
                }
                token = ts.nextToken();
            }

            // Without a uin or a description the entry is marked "invalid" with uin -1, so
            // parseExportList drops it.
            if (uin == -1 || description == null) {
                uin = -1;
                description = "invalid";
            }
        }
        avatar = null;
    }
}
