/*
 * Keeps the client-side state of a board game in static fields and rebuilds it from text the
 * server sends. handleMessage joins multi-part messages and passes them to processServerMessage.
 * That method reads the "<p=" header (blocked cells, image base URL, row count, cell size), lets
 * parseBoards load piece images and create one SpriteTrack per board entry, and runs each
 * "!"-prefixed command through processCommand to place, add, remove or flip pieces. selectCurrent
 * and placeAt act on the board chosen by currentBoardName and report moves through the Messenger
 * given to setListener. Most track reads and writes use the row held in selectedIndex, which
 * parsing and some commands change.
 */
package renralia.board;

import app.ui.MainCanvas;
import renralia.StartupThread;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.Messenger;
import renralia.storage.TokenReader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameBoard {
    /**
     * Parallel vectors filled by the !list command: the short name at index i pairs with the full
     * name at the same index, and getShortName and getFullName depend on that pairing.
     */
    private static Vector shortNames = new Vector(5);
    private static Vector fullNames = new Vector(5);
    /**
     * One SpriteTrack per board piece, in the order parseBoards and addKursorBoard add them;
     * findBoard returns the first track whose name matches.
     */
    private static Vector tracks = new Vector();
    /**
     * Piece images keyed by the image key from each board entry, so parseBoards skips the download
     * for a key already cached; setPending clears it when the game changes.
     */
    private static Hashtable images = new Hashtable(5);
    private static String pendingId = null;
    /**
     * Board picked through the kursor track. While non-null it takes precedence in
     * currentBoardName; !repeat and !change clear it.
     */
    private static String selectedName = null;
    private static String currentId = null;
    /**
     * Cell values from the header's d attribute; placeAt refuses to move a piece onto any of them.
     */
    private static int[] blockedCells;
    /**
     * Rows that markCell and clearCell walk when an id has no "-N" suffix, taken from the header's
     * m attribute.
     */
    private static int rowCount = 0;
    /**
     * Row used by findX, setOrigin and setCell when no suffix is given. parseBoards sets it per
     * entry and zeroes it at the end, !player sets it and restores it, and !changeboard sets it
     * until the next change.
     */
    private static int selectedIndex = 0;
    /**
     * Width passed to every SpriteTrack.linearIndex, cyclicIndex and lastCellIndex call, so it
     * must be set from the header before any command is handled.
     */
    private static int cellWidth = 0;
    private static int cellHeight = 0;
    private static String gameId;
    private static String baseName;
    private static String baseUrl;
    private static String[] boardNames;
    /**
     * Set true by !player and toggled by each !change; setListener (first call only), setPending
     * and commitPending reset it to false.
     */
    private static boolean flipped = false;
    private static Messenger listener;
    private static int selection = -1;
    /**
     * Parts of a multi-part message still expected, read from the header's c attribute;
     * handleMessage counts it down.
     */
    public static int partCount = 1;
    /**
     * Text of a multi-part message gathered so far; it is processed once partCount drops to 1 or
     * below.
     */
    private static String pendingChunks = null;

    public static Image getImage(String name) {
        // Returns null for a key that was never loaded.
        return (Image) images.get(name);
    }

    public static void setListener(Messenger notificationListener) {
        // Only the first listener is kept; later calls leave it in place and only refill the
        // arrays below.
        if (listener == null) {
            listener = notificationListener;
            flipped = false;
        }

        // reset sets boardNames and blockedCells to null. This refill to empty arrays must run
        // before appendBoardName, addBlockedCell or placeAt touch them again.
        if (boardNames == null) {
            boardNames = new String[0];
        }

        if (blockedCells == null) {
            blockedCells = new int[0];
        }
    }

    public static void sendText(String text) {
        // A null text is ignored; any other text goes to the listener with code 7, so setListener
        // must have run first.
        if (text != null) {
            listener.notifyListener(7, text);
        }
    }

    /**
     * Grows the array by exactly one slot per call by copying the old contents, keeping the cells
     * in the order they arrived; duplicate values are stored again.
     */
    private static void addBlockedCell(int index) {
        int[] existing = blockedCells;
        blockedCells = new int[blockedCells.length + 1];
        int i;

        for (i = 0; i < existing.length; i++) {
            blockedCells[i] = existing[i];
        }

        blockedCells[i] = index;
    }

    private static void addKursorBoard() {
        // Registers a single-position track named "kursor" whose image path is baseName, an
        // underscore and "kursor".
        addBoard("kursor", new StringBuffer(String.valueOf(baseName)).append("_").append("kursor").toString(), true);
        int cell;

        // Starts the cursor on the lowest positive cell that holds a piece listed in boardNames on
        // row selectedIndex. It requires at least one such piece; otherwise the loop keeps
        // counting upward.
        for (cell = 1; findBoardName(cell) == null; cell++) {
        }

        setCell("kursor", cell);
    }

    /**
     * Same grow-by-one copy as addBlockedCell, appending the name after all earlier ones.
     */
    private static void appendBoardName(String name) {
        String[] existing = boardNames;
        boardNames = new String[boardNames.length + 1];
        int i;

        for (i = 0; i < existing.length; i++) {
            boardNames[i] = existing[i];
        }

        boardNames[i] = name;
    }

    /**
     * Finds the first enabled track whose first point on row selectedIndex equals cellValue, and
     * returns that track's name only when it is also listed in boardNames; null otherwise.
     */
    private static String findBoardName(int cellValue) {
        SpriteTrack track;

        if ((track = findBoardWithValue(cellValue)) == null) {
            return null;
        } else {
            for (int idx = 0; idx < boardNames.length; idx++) {
                if (boardNames[idx].compareTo(track.getName()) == 0) {
                    return boardNames[idx];
                }
            }

            return null;
        }
    }

    private static String currentBoardName() {
        // A board picked through the cursor wins. With several board names the cursor itself is
        // driven, with one name that board is used, and with none the result is null.
        if (selectedName != null) {
            return selectedName;
        } else if (boardNames == null) {
            return null;
        } else if (boardNames.length > 1) {
            return "kursor";
        } else {
            return boardNames.length > 0 ? boardNames[0] : null;
        }
    }

    public static int getCurrentCell() {
        String boardName;
        SpriteTrack track;

        // Returns 0 when no board can be chosen; otherwise the first point of that board on row
        // selectedIndex.
        if ((track = findBoard(boardName = currentBoardName())) == null) {
            return 0;
        } else {
            return track.findX(0, selectedIndex);
        }
    }

    public static void selectCurrent() {
        String boardName;
        SpriteTrack track;

        if ((track = findBoard(boardName = currentBoardName())) == null) {
            return;
        }

        String name = boardName;
        boolean isKursor;

        // On the kursor board, selecting only picks the listed board whose piece sits under the
        // cursor; nothing is sent.
        if (isKursor = name.compareTo("kursor") == 0) {
            int cellIndex;

            // A cursor position of 0 or below counts as not placed, so nothing is picked.
            if ((cellIndex = track.findX(0, selectedIndex)) <= 0) {
                return;
            }

            String targetBoard;

            if ((targetBoard = findBoardName(cellIndex)) != null) {
                selectedName = targetBoard;
            }
        } else {
            int cellIndex;

            // For a normal board, the piece's cell is split with cyclicIndex and lastCellIndex,
            // and each part plus one is sent as the move.
            if ((cellIndex = track.findX(0, selectedIndex)) > 0) {
                int cellValue = cellIndex;
                listener.sendMove(boardName, SpriteTrack.cyclicIndex(cellValue, cellWidth) + 1, SpriteTrack.lastCellIndex(cellValue, cellWidth) + 1);
            }
        }
    }

    /**
     * Moves the current board's piece to the cell that linearIndex builds from (x, y) with
     * cellWidth, and returns true only when the move happens.
     */
    public static boolean placeAt(int x, int y) {
        SpriteTrack track;

        if ((track = findBoard(currentBoardName())) == null) {
            return false;
        } else {
            int currentCell;

            // A piece that is not placed (cell 0 or below) cannot be moved.
            if ((currentCell = track.findX(0, selectedIndex)) <= 0) {
                return false;
            } else {
                int targetCell;
                int value = targetCell = SpriteTrack.linearIndex(x, y, cellWidth);
                boolean allowed = true;
                int i = 0;

                // Linear scan of blockedCells; any match forbids the target cell.
                while (true) {
                    if (i >= blockedCells.length) {
                        break;
                    }

                    if (blockedCells[i] == value) {
                        allowed = false;
                        break;
                    }

                    ++i;
                }

                if (!allowed) {
                    return false;
                } else {
                    track.setOrigin(targetCell, selectedIndex);

                    // When a board was picked through the cursor, the kursor track is also
                    // repositioned on row selectedIndex, from its own current cell rebuilt via
                    // cyclicIndex+1 and lastCellIndex+1.
                    if (selectedName != null) {
                        SpriteTrack kursorTrack;

                        if ((kursorTrack = findBoard("kursor")) == null) {
                            return false;
                        } else {
                            int cellIndex;

                            cellIndex = kursorTrack.findX(0, selectedIndex);
                            kursorTrack.setOrigin(SpriteTrack.linearIndex(SpriteTrack.cyclicIndex(cellIndex, cellWidth) + 1, SpriteTrack.lastCellIndex(cellIndex, cellWidth) + 1, cellWidth), selectedIndex);
                        }
                    }

                    return true;
                }
            }
        }
    }

    public static boolean isFlipped() {
        return flipped;
    }

    public static int getCellWidth() {
        return cellWidth;
    }

    public static int getCellHeight() {
        return cellHeight;
    }

    /**
     * Height of whichever image the Hashtable enumeration yields first, or 0 when no image is
     * cached, so it assumes all piece images share one height.
     */
    public static int getImageHeight() {
        Image img = null;
        Enumeration all = images.elements();

        if (all.hasMoreElements() && (img = (Image) all.nextElement()) != null) {
            return img.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * The new track is appended to tracks and is not checked against existing names, so findBoard
     * will keep returning an earlier track with the same name.
     */
    private static void addBoard(String name, String imagePath, boolean isSingle) {
        SpriteTrack track;

        (track = new SpriteTrack(isSingle)).setName(name);
        track.setImagePath(imagePath);
        tracks.addElement(track);
    }

    /**
     * Adds point x to a track. An id such as "pawn-2" targets row 2 of track "pawn"; an id without
     * "-" adds x on every row from 0 to rowCount-1.
     */
    private static void markCell(String idWithIndex, int x) {
        int oneBased = 0;

        boolean hasIndex = false;

        if (idWithIndex.indexOf("-") != -1) {
            // A non-numeric suffix throws NumberFormatException here, before any track is looked
            // up.
            oneBased = Integer.valueOf(idWithIndex.substring(idWithIndex.indexOf("-") + 1, idWithIndex.length()));
            idWithIndex = idWithIndex.substring(0, idWithIndex.indexOf("-"));
            hasIndex = true;
        }

        SpriteTrack track;

        // An unknown board name is skipped without effect.
        if ((track = findBoard(idWithIndex)) != null) {
            if (!hasIndex) {
                for (int row = 0; row < rowCount; row++) {
                    track.addPoint(x, row);
                }
            } else {
                track.addPoint(x, oneBased);
            }
        }
    }

    public static final int getSelection() {
        return selection;
    }

    /**
     * Records the requested game and a selection index. When gameIdentifier is not the same String
     * object as currentId, all tracks, board names, blocked cells and cached images are dropped.
     */
    public static void setPending(String gameIdentifier, int selectedIndex) {
        selection = selectedIndex;
        pendingId = gameIdentifier;

        if (currentId != pendingId) {
            reset();
            images.clear();
            System.gc();
        }

        flipped = false;
    }

    /**
     * Promotes the pending id to currentId only if one is pending; a null pending id leaves
     * currentId unchanged.
     */
    public static void commitPending() {
        if (pendingId != null) {
            currentId = pendingId;
        }

        pendingId = null;
        flipped = false;
    }

    public static String getPending() {
        return pendingId;
    }

    public static String getCurrentId() {
        return currentId;
    }

    /**
     * Returns the first track whose name equals name exactly, or null for a null name, no match or
     * any exception during the scan.
     */
    private static SpriteTrack findBoard(String name) {
        if (name == null) {
            return null;
        } else {
            try {
                for (int idx = 0; idx < tracks.size(); idx++) {
                    SpriteTrack track;

                    if ((track = (SpriteTrack) tracks.elementAt(idx)).getName().compareTo(name) == 0) {
                        return track;
                    }
                }

                return null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Only enabled tracks are checked, each by its first point on row selectedIndex.
     */
    private static SpriteTrack findBoardWithValue(int targetValue) {
        try {
            for (int idx = 0; idx < tracks.size(); idx++) {
                SpriteTrack track;

                if ((track = (SpriteTrack) tracks.elementAt(idx)).isEnabled() && track.findX(0, selectedIndex) == targetValue) {
                    return track;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the single position of a track. An id like "pawn-2" uses row 2; without a suffix the
     * row is selectedIndex, unlike markCell, which walks every row.
     */
    private static void setCell(String idWithIndex, int x) {
        int oneBased = selectedIndex;

        boolean hasIndex = false;

        if (idWithIndex.indexOf("-") != -1) {
            oneBased = Integer.valueOf(idWithIndex.substring(idWithIndex.indexOf("-") + 1, idWithIndex.length()));
            idWithIndex = idWithIndex.substring(0, idWithIndex.indexOf("-"));
            hasIndex = true;
        }

        SpriteTrack track;

        if ((track = findBoard(idWithIndex)) == null) {
            return;
        }

        boolean flag = hasIndex;
        track.setOrigin(x, oneBased);
    }

    /**
     * Removes point x from a track, on row N for an id ending in "-N" or on every row up to
     * rowCount otherwise.
     */
    private static void clearCell(String idWithIndex, int x) {
        int oneBased = 0;

        boolean hasIndex = false;

        if (idWithIndex.indexOf("-") != -1) {
            oneBased = Integer.valueOf(idWithIndex.substring(idWithIndex.indexOf("-") + 1, idWithIndex.length()));
            idWithIndex = idWithIndex.substring(0, idWithIndex.indexOf("-"));
            hasIndex = true;
        }

        SpriteTrack track;

        if ((track = findBoard(idWithIndex)) == null) {
            return;
        }

        int counter = 0;
        if (!hasIndex) {
            for (int row = 0; row < rowCount; row++) {
                int offset = 0;

                int value;
                // Walks the points of the row by offset until findX returns -1, calling
                // removePoint for each point equal to x.
                while ((value = track.findX(offset++, row)) != -1) {
                    if (value == x) {
                        track.removePoint(x, row);
                    }
                }
            }
        } else {
            int value;

            while ((value = track.findX(counter++, oneBased)) != -1) {
                if (value == x) {
                    track.removePoint(x, oneBased);
                }
            }
        }
    }

    /**
     * Leaves boardNames and blockedCells null rather than empty; setListener turns them back into
     * empty arrays.
     */
    public static void reset() {
        tracks.removeAllElements();
        boardNames = null;
        blockedCells = null;
    }

    public static Vector getBoards() {
        return tracks;
    }

    public static String getShortName(String fullName) {
        if (fullName == null) {
            return null;
        } else {
            try {
                // An unknown name gives index -1, and elementAt throws, which is turned into a
                // null result.
                return (String) shortNames.elementAt(fullNames.indexOf(fullName));
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static String getFullName(String shortName) {
        try {
            return (String) fullNames.elementAt(shortNames.indexOf(shortName));
        } catch (Exception e) {
            return null;
        }
    }

    public static Vector getFullNames() {
        return fullNames;
    }

    public static String getFullNameAt(int idx) {
        try {
            return (String) fullNames.elementAt(idx);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the board entries that follow "<e>". Each entry has the form name="key" with an
     * optional m="row", ends with "> (tag with cell list) or "/> (single position), and is
     * followed by comma-separated cell numbers up to the next "<".
     */
    private static void parseBoards(String text) {
        int start;

        if ((start = text.indexOf("<e>")) == -1) {
            return;
        } else {
            // Parsing starts at the first "d=" in the text and then keeps only the part between
            // the first "\">" after it and "</e>".
            String remaining = text.substring(text.indexOf("d="), text.length());
            String current = remaining.substring(remaining.indexOf("\">") + 2, remaining.indexOf("</e>"));
            String remainingCopy = current;
            String name = null;
            int progress = 1;
            int total = 10;
            String entry = current.substring(1, current.indexOf("\">") + 2);

            while (entry != null && entry.length() > 0) {
                // Progress for code 14 approaches but never reaches 100: progress 2 of 10 gives
                // 20, and once progress reaches total-1, total grows, so progress 9 gives 9*100/11
                // = 81 and progress 10 gives 83.
                if (++progress >= total - 1) {
                    ++total;
                }

                listener.notifyListener(14, new Integer(progress * 100 / total));
                boolean isSelfClosing = false;
                String additional = null;

                if (entry != null) {
                    int equalsPos = entry.indexOf("=");
                    name = entry.substring(0, equalsPos);
                    int endPos;

                    // Without "\"> the entry is a self-closing tag. Its track becomes
                    // single-position, and its numbers are applied with setCell instead of
                    // markCell.
                    if ((endPos = entry.indexOf("\">")) == -1) {
                        endPos = entry.indexOf("\"/>");
                        isSelfClosing = true;
                    }

                    int mIndex;

                    // An m="3" part sets selectedIndex to 3 for this entry. The key then ends just
                    // before " m=", and the board name later gains the suffix "-3" so cells go to
                    // row 3.
                    if ((mIndex = entry.indexOf(" m=")) != -1) {
                        String afterM = entry.substring(mIndex + 4, entry.length());
                        selectedIndex = Integer.valueOf(additional = afterM.substring(0, afterM.indexOf("\"")));
                        endPos = mIndex - 1;
                    } else {
                        selectedIndex = 0;
                    }

                    String imageKey = entry.substring(equalsPos + 2, endPos);
                    String imageId = imageKey;
                    String resolvedKey = imageKey;
                    Image cached;

                    if ((cached = getImage(imageKey)) == null) {
                        int screenWidth = MainCanvas.getScreenWidth();
                        int screenHeight = MainCanvas.getScreenHeight();
                        int suffix = 100;

                        // Image size suffix by screen width: below 160 gives 100, 160 to 239 gives
                        // 160, and 240 or more gives 240.
                        if (screenWidth < 160) {
                            suffix = 100;
                        } else if (screenWidth >= 160 && screenWidth < 240) {
                            suffix = 160;
                        } else if (screenWidth >= 240) {
                            suffix = 240;
                        }

                        // Landscape screens without doubleScreen drop one size: a 320x240 screen
                        // first gets 240 and then 160, while 200x176 gets 100.
                        if (screenWidth > screenHeight && !MainCanvas.doubleScreen) {
                            if (suffix == 240) {
                                suffix = 160;
                            } else {
                                suffix = 100;
                            }
                        }

                        // URL is baseUrl + key + "-" + size + ".png", for example baseUrl +
                        // "pawn-160.png".
                        String url = new StringBuffer(String.valueOf(baseUrl)).append(resolvedKey).append("-").append(suffix).append(".png").toString();
                        Image loaded;

                        if ((loaded = listener.getImage(url)) != null) {
                            images.put(resolvedKey, loaded);
                        } else {
                            // A failed download stops the chat and shows the game error, but the
                            // board is still added below without an image in the cache.
                            listener.stopCurrentChat();
                            listener.showError(StartupThread.gameError);
                        }
                    }

                    if (name != null && imageId != null) {
                        addBoard(name, imageId, isSelfClosing);
                    }

                    if (additional != null) {
                        name = new StringBuffer(String.valueOf(name)).append("-").append(additional).toString();
                    }
                }

                try {
                    int closingTag;

                    if ((closingTag = remainingCopy.indexOf("\">")) == -1) {
                        remainingCopy = remainingCopy.substring(remainingCopy.indexOf("\"/>") + 2, remainingCopy.length());
                    } else {
                        remainingCopy = remainingCopy.substring(closingTag + 1, remainingCopy.length());
                    }
                } catch (Exception e) {
                }

                if (name != null) {
                    int nextLt;

                    if ((nextLt = remainingCopy.indexOf("<")) == -1 && remainingCopy.length() < 2) {
                        return;
                    }

                    if (nextLt == -1) {
                        nextLt = remainingCopy.length();
                    }

                    // The cell list runs from after the tag's closing character up to the next "<"
                    // (or the end). An empty list gives just "," and is skipped.
                    String data = remainingCopy.substring(1, nextLt);
                    String withComma;

                    if (!(withComma = new StringBuffer(String.valueOf(data)).append(",").toString()).equals(",")) {
                        TokenReader reader = new TokenReader(withComma);
                        String token = null;
                        int number = 0;

                        while ((token = reader.nextUntil(",")) != null) {
                            try {
                                // A token that does not parse falls back to 0, which is still
                                // applied as a cell value.
                                number = Integer.valueOf(token);
                            } catch (Exception e) {
                            }

                            if (isSelfClosing) {
                                setCell(name, number);
                            } else {
                                markCell(name, number);
                            }

                            number = 0;
                        }
                    }
                }

                int nextTag;
                // No further "<" means no more entries; the early return leaves selectedIndex at
                // the last entry's row instead of resetting it to 0.
                if ((nextTag = remainingCopy.indexOf("<")) == -1) {
                    return;
                }

                nextTag = (remainingCopy = remainingCopy.substring(nextTag, remainingCopy.length())).indexOf("\">");
                if (nextTag == -1) {
                    entry = remainingCopy.substring(1, remainingCopy.indexOf("\"/>") + 3);
                } else {
                    entry = remainingCopy.substring(1, nextTag + 2);
                }
            }

            selectedIndex = 0;
        }
    }

    /**
     * Always returns 0 for non-null input. A "<p=" message with c greater than 1 is stored. Each
     * following message not starting with "!" is appended and counts partCount down. For example,
     * with c="3", the second part makes it 2 and the third makes it 1, which triggers processing
     * of the joined text.
     */
    public static int handleMessage(String message) {
        if (message == null) {
            return 1;
        } else {
            if (message.indexOf("<p=") != -1) {
                sendText(StartupThread.gameLoading);
                gameId = ByteUtil.getAttribute(message, "p");

                try {
                    // A missing or non-numeric c attribute means a single-part message.
                    partCount = Integer.parseInt(ByteUtil.getAttribute(message, "c"));
                } catch (Exception e) {
                    partCount = 1;
                }

                if (partCount == 1) {
                    processServerMessage(message);
                } else {
                    pendingChunks = message;
                }
            } else if (!message.startsWith("!")) {
                pendingChunks = new StringBuffer(String.valueOf(pendingChunks)).append(message).toString();
                --partCount;

                if (partCount <= 1) {
                    processServerMessage(pendingChunks);
                }
            } else {
                // Messages starting with "!" bypass the chunk buffer and run at once.
                processServerMessage(message);
            }

            return 0;
        }
    }

    private static int processServerMessage(String message) {
        if (message == null) {
            return 1;
        }

        // Header handling: blocked cells, base name, image URL, row count and cell size are read
        // before parseBoards, because parseBoards needs baseUrl and the cell commands after the
        // header need cellWidth.
        if (message.indexOf("<p=") != -1) {
            sendText(StartupThread.gameLoading);
            gameId = ByteUtil.getAttribute(message, "p");

            String serialized;
            String cells;

            if ((cells = ByteUtil.getAttribute(message, "d")) != null && cells.length() > 0) {
                cells = new StringBuffer(String.valueOf(cells)).append(",").toString();
                TokenReader reader = new TokenReader(cells);

                String token = null;

                while ((token = reader.nextUntil(",")) != null) {
                    try {
                        int cellValue;

                        // Each blocked cell is appended; tokens that are not numbers are skipped.
                        addBlockedCell(cellValue = Integer.valueOf(token).intValue());
                    } catch (Exception e) {
                    }
                }
            }

            baseName = ByteUtil.getAttribute(message, "n");

            int marker;

            if ((marker = (serialized = baseUrl = ByteUtil.getAttribute(message, "r")).indexOf('.')) != -1) {
                serialized = serialized.substring(marker + 1, serialized.length());
                baseUrl = new StringBuffer("http://").append(StartupThread.hostPrefix).append(serialized).toString();
            }

            if ((serialized = ByteUtil.getAttribute(message, "m")) != null) {
                rowCount = Integer.valueOf(serialized);
            }

            String newSize;

            if ((newSize = ByteUtil.getAttribute(message, "s")) != null) {
                // The s attribute holds "width,height", for example "8,6" gives cellWidth 8 and
                // cellHeight 6.
                String widthString = newSize.substring(0, newSize.indexOf(","));
                String heightString = newSize.substring(newSize.indexOf(",") + 1, newSize.length());
                int widthValue = Integer.valueOf(widthString);
                int heightValue = Integer.valueOf(heightString);
                cellWidth = widthValue;
                cellHeight = heightValue;
            }

            parseBoards(message);
            listener.notifyListener(3, null);
            String remainder = message;
            // Only the text after "</p>" goes on to command processing below.
            message = (marker = message.indexOf("</p>")) == -1 ? null : message.substring(message.indexOf("</p>") + "</p>".length(), message.length());
            Messenger.clearStatusText();
        }

        if (message.startsWith("!")) {
            String remaining = message;
            int commandResult = 0;

            // Commands are chained as "!a;...;!b;..."; each pass cuts just after ";" so the
            // remainder starts with the next "!". The method returns the result of the last
            // command.
            while (remaining != null) {
                commandResult = processCommand(remaining);

                if (remaining.indexOf(";!") != -1) {
                    remaining = remaining.substring(remaining.indexOf(";!") + 1, remaining.length());
                } else {
                    remaining = null;
                }
            }

            return commandResult;
        } else {
            return 1;
        }
    }

    /**
     * Returns 0 for a recognised command or phrase and 1 otherwise. A packet with ";" is a "!"
     * command whose name is the text before the first ";"; a packet without ";" is matched against
     * fixed server phrases.
     */
    private static int processCommand(String packet) {
        String commandName;

        if (packet.indexOf(";") != -1) {
            if ((commandName = packet.substring(0, packet.indexOf(";"))).compareTo("!list") == 0) {
                try {
                    packet = packet.substring("!list".length(), packet.length());
                } catch (Exception e) {
                }

                try {
                    // The name lists are replaced, not merged, by each !list.
                    shortNames.removeAllElements();
                    fullNames.removeAllElements();
                } catch (Exception e) {
                }

                TokenReader reader = new TokenReader(packet.substring(packet.indexOf(";") + 1, packet.length()));

                String key = new String();
                String value = new String();

                // Tokens are read as key/value pairs; a trailing key without a value is dropped.
                while ((key = reader.nextToken()) != null) {
                    if ((value = reader.nextToken()) != null) {
                        String shortName = key;
                        String fullName = value;
                        shortNames.addElement(shortName);
                        fullNames.addElement(fullName);
                    }
                }

                return 0;
            } else if (commandName.compareTo("!player") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();//command
                reader.nextToken();
                String boardGroup = reader.nextToken();
                int savedIndex = selectedIndex;

                if (boardGroup.indexOf("-") != -1) {
                    selectedIndex = Integer.valueOf(boardGroup.substring(boardGroup.indexOf("-") + 1, boardGroup.length()));
                    boardGroup = boardGroup.substring(0, boardGroup.indexOf("-"));
                }

                String xValue = reader.nextToken();
                String yValue = reader.nextToken();
                String notification = reader.nextToken();

                // Several names make this player steer a kursor track across those boards; a
                // single name makes it the only board and places its piece at (x, y).
                if (boardGroup.indexOf(",") != -1) {
                    String separated = new StringBuffer(String.valueOf(boardGroup)).append(",").toString();
                    TokenReader reader2 = new TokenReader(separated);

                    String role;
                    while ((role = reader2.nextUntil(",")) != null) {
                        appendBoardName(role);
                    }
                    addKursorBoard();
                } else {
                    (boardNames = new String[1])[0] = boardGroup;
                    setCell(boardGroup, SpriteTrack.linearIndex(Integer.valueOf(xValue).intValue(), Integer.valueOf(yValue).intValue(), cellWidth));
                }

                sendText(notification);
                // The row from the suffix is used only while placing; the earlier selectedIndex is
                // restored afterwards.
                selectedIndex = savedIndex;
                flipped = true;
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!move") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();//command
                reader.nextToken();
                String figureId = reader.nextToken();
                String xStr = reader.nextToken();
                String yStr = reader.nextToken();
                int xVal = Integer.valueOf(xStr).intValue();
                int yVal = Integer.valueOf(yStr).intValue();
                // Moves the named piece to the cell built from x and y; a "-N" suffix on the id
                // picks the row.
                setCell(figureId, SpriteTrack.linearIndex(xVal, yVal, cellWidth));
                String msg = reader.nextToken();
                sendText(msg);
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!delete") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                reader.nextToken();
                String figureId = reader.nextToken();
                String xStr = reader.nextToken();
                String yStr = reader.nextToken();
                int xVal = Integer.valueOf(xStr).intValue();
                int yVal = Integer.valueOf(yStr).intValue();

                // Removes that cell from the named track, from every row unless the id has a "-N"
                // suffix.
                clearCell(figureId, SpriteTrack.linearIndex(xVal, yVal, cellWidth));
                String msg = reader.nextToken();
                sendText(msg);
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!repeat") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                reader.nextToken();
                String figureId = reader.nextToken();
                String xStr = reader.nextToken();
                String yStr = reader.nextToken();
                int xVal = Integer.valueOf(xStr).intValue();
                int yVal = Integer.valueOf(yStr).intValue();

                setCell(figureId, SpriteTrack.linearIndex(xVal, yVal, cellWidth));

                String msg = reader.nextToken();
                sendText(msg);
                // After this move any board picked through the cursor is forgotten, so
                // currentBoardName falls back to its default.
                selectedName = null;
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!change") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                reader.nextToken();
                String figureId;
                if ((figureId = reader.nextToken()) != null) {
                    // An id of one character or less means the turn passes without a move; flipped
                    // still toggles.
                    if (figureId.length() > 1) {
                        String xStr = reader.nextToken();
                        String yStr = reader.nextToken();
                        int xVal = Integer.valueOf(xStr).intValue();
                        int yVal = Integer.valueOf(yStr).intValue();
                        setCell(figureId, SpriteTrack.linearIndex(xVal, yVal, cellWidth));
                        String msg = reader.nextToken();
                        sendText(msg);
                    }
                }

                flipped = !flipped;
                selectedName = null;
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!add") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                reader.nextToken();
                String figureId = reader.nextToken();
                String xStr = reader.nextToken();
                String yStr = reader.nextToken();
                int xVal = Integer.valueOf(xStr).intValue();
                int yVal = Integer.valueOf(yStr).intValue();

                // Adds a point rather than replacing the piece's position, as setCell would.
                markCell(figureId, SpriteTrack.linearIndex(xVal, yVal, cellWidth));

                String msg = reader.nextToken();
                sendText(msg);
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!stop") == 0 || commandName.compareTo("!end") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                String msg = reader.nextToken();
                // Ends the game: the pending id becomes current and the chat stops before code 15
                // is sent with the message.
                commitPending();
                sendText(msg);
                listener.stopCurrentChat();
                listener.notifyListener(15, msg);
                return 0;
            } else if (commandName.compareTo("!message") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                String msg = reader.nextToken();
                // The message is shown with a "<" prefix, which sets it apart from texts sent by
                // the other commands.
                sendText(new StringBuffer("<").append(msg).toString());
                listener.notifyListener(4, null);
                return 0;
            } else if (commandName.compareTo("!changeboard") == 0) {
                TokenReader reader;
                (reader = new TokenReader(packet)).nextToken();
                String boardIndex = reader.nextToken();
                int newIndex;

                // The row switch stays in effect for later commands and input.
                selectedIndex = newIndex = Integer.valueOf(boardIndex);

                int delay = 0;
                try {
                    // An optional second token gives a delay in seconds; a non-numeric token
                    // leaves it 0.
                    delay = Integer.valueOf(reader.nextToken()).intValue();
                } catch (NumberFormatException e) {
                }

                listener.notifyListener(4, null);

                // Input stays blocked during the delay. No other thread can reach the local
                // object, so the wait acts as a sleep of delay*1000 ms on the calling thread.
                MainCanvas.setInputBlocked(true);

                if (delay > 0) {
                    Object sync = new Object();

                    try {
                        synchronized (sync) {
                            sync.wait(delay * 1000);
                        }
                    } catch (Exception e) {
                    }
                }

                listener.notifyListener(4, null);

                MainCanvas.setInputBlocked(false);
                return 0;
            } else {
                return 1;
            }
        } else {
            String uinText;

            // This phrase carries a number after the first two characters, a game name after "gry
            // " up to ".", and a "[players/needed]" count. When the counts are equal, the chat
            // with that number is joined; otherwise the status shows how many players are missing,
            // for example [1/3] gives 2.
            if (packet.indexOf("przyj\u0105\u0142") != -1) {
                int uin = 0;
                uinText = packet.substring(2, packet.indexOf("przyj\u0105\u0142") - 1);
                uin = 0;

                if (uinText != null) {
                    uin = Integer.valueOf(uinText);
                }

                String gameName = packet.substring(packet.indexOf("gry ") + new String("gry ").length(), packet.indexOf("."));

                int players = Integer.valueOf(packet.substring(packet.indexOf("[") + 1, packet.indexOf("/")));
                int needed = Integer.valueOf(packet.substring(packet.indexOf("/") + 1, packet.indexOf("]")));

                if (players == needed) {
                    Messenger.clearStatusText();

                    listener.joinChat(uin, gameName, true);
                } else {
                    Messenger.setStatusText(new StringBuffer(String.valueOf(StartupThread.waitingFor)).append(" ").append(needed - players).append(" ").append(StartupThread.players).toString());
                }

                return 0;
            } else if (packet.indexOf("odrzuci\u0142") != -1) {
                Messenger.clearStatusText();

                listener.stopCurrentChat();
                gameId = packet.substring(packet.indexOf("do gry ") + new String("do gry ").length(), packet.indexOf("."));
                String shortName;
                if ((shortName = getShortName(gameId)) == null) {
                    return 0;
                } else {
                    baseName = shortName;
                    listener.notifyListener(1, null);
                    listener.setPlayingInfo(777, baseName);
                    return 0;
                }
            } else {
                // This phrase needs both parts present; the word right after the first phrase is
                // shown in the status followed by the waiting text.
                if (packet.indexOf("Wys\u0142a\u0142em") != -1 && packet.indexOf("zaproszenie do gry.") != -1) {
                    uinText = packet.substring(packet.indexOf("Wys\u0142a\u0142em") + new String("Wys\u0142a\u0142em").length() + 1, packet.length());
                    String senderId = uinText.substring(0, uinText.indexOf(" "));

                    Messenger.setStatusText(new StringBuffer(String.valueOf(senderId)).append(" ").append(StartupThread.gameWaiting).toString());
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Handles a status text that begins with the invitation prefix and ends the game name with
     * "?". The sender is shown by contact description or by number, and only games known from
     * !list produce an invitation with code 2.
     */
    public static void handleStatus(int contactId, String status) {
        if (status.indexOf(StartupThread.gameInvitesYou) != -1) {
            if (status.indexOf("?") == -1) {
                return;
            }

            // The game name is taken from the prefix's length, so the prefix must start the status
            // for the name to be cut correctly.
            gameId = status.substring(StartupThread.gameInvitesYou.length(), status.indexOf("?"));
            String displayName;
            Contact contact;

            if ((contact = listener.getContactById(contactId)) != null) {
                displayName = contact.description;
            } else {
                displayName = String.valueOf(contactId);
            }

            String shortenedId;
            if ((shortenedId = getShortName(gameId)) == null) {
                return;
            } else {
                baseName = shortenedId;

                listener.setPlayingInfo(contactId, shortenedId);
                listener.notifyListener(2, new StringBuffer(String.valueOf(displayName)).append(StartupThread.gameInvitation).append(gameId).append(". ").append(StartupThread.gameDoYouWantPlay).toString());
            }
        }
    }

    public static int getCurrentIndex() {
        return selectedIndex;
    }
}
