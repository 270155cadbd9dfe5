/*
 * Runs one client session with a binary packet server, plus the HTTP requests around it. connect
 * opens a plain socket or a CONNECT tunnel. startReceiver then starts a thread whose run loop
 * pulls length-prefixed packets through readPacket and dispatches each by its type byte to the
 * Messenger controller. Outgoing packets are either written at once by sendPacket or queued in
 * pendingPackets by dispatchPacket. The HTTP helpers share one set of stream fields under lock,
 * and each goes through HttpConnection or a hand-built request on a raw socket, as the
 * controller's autoLogin and showTyping flags select. sendLogin uses the hashValue set when the
 * server's type-1 packet arrives, so it belongs after that packet.
 */
package renralia.net;

import renralia.StartupThread;
import renralia.storage.ByteUtil;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;
import renralia.storage.TokenReader;

import app.ui.MainCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that startReceiver can run the packet loop on its own thread; one
 * instance holds both the packet socket and the HTTP stream state.
 */
public final class GaduConnection implements Runnable {
    private boolean closing = false;

    /**
     * Progress counters for a multi-part type-16 reply. packetIndex counts parts received, and
     * packetTotal is an estimate that starts at 4 and grows by one whenever the index reaches it,
     * so the reported percentage stays below 100.
     */
    private int packetIndex = 0;
    private int packetTotal = 4;

    /**
     * Lower-cased align attribute of the last captcha page, set by loadCaptchaInfo; it becomes
     * null when that page has no align attribute.
     */
    public String captchaAlign = null;

    /**
     * Traffic counters shared by all instances. The read and write paths add to them, several
     * adding a fixed 54 per exchange on top of the payload.
     */
    private static int bytesIn = 0;
    private static int bytesOut = 0;

    /**
     * Boundary used by the two multipart strings below. It must stay declared above them, because
     * field initializers run in textual order and a still-null boundary would be appended as the
     * text null.
     */
    private String multipartBoundary = "---------------------------195992500324979";

    /**
     * Held by every HTTP request method (postRequest, httpPost, getFromStream, getFromHttp and
     * both image fetchers), because they all share the socket, httpConnection, httpInput and
     * httpOutput fields.
     */
    private Object lock = new Object();

    //	multipart data to upload ( Blip.pl )
    private final String multipartEnd =
            new StringBuffer().append("\r\n--").append( multipartBoundary).append("--\r\n").toString();

    /**
     * Opening of a form part: blank line, boundary line, then the Content-Disposition header
     * naming the update[body] field.
     */
    private final String multipartBody =
            new StringBuffer().append("\r\n\r\n").append("--").append(multipartBoundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"update[body]\"\r\n").toString();

    /**
     * Request bytes counted since the current raw socket or HttpConnection output stream was
     * opened; reset whenever one is opened.
     */
    private long bytesSent = 0;
    /**
     * Token id parsed by fetchCaptcha and sent back by submitRegistration; cleared at the start of
     * each parse, so it stays null when a token reply could not be read.
     */
    private String tokenId = null;


    private Thread thread = null;													// wątek do nasłuchiwania
    private byte[] readBuffer = new byte[128];										// bufor
    private HttpConnection httpConnection = null;									// połączenie
    /**
     * First HttpConnection opened by httpPost since the last post that read its response; while
     * httpConnection equals it, httpPost keeps writing to the open output stream instead of
     * opening a new request.
     */
    private HttpConnection firstHttpConnection = null;

    private String userName = null;
    private String authPassword = "";        // hasło do bloga

    public boolean connected = false;                // połączenie nawiązane?
    private boolean streamChecked = false;        // sprawdzenie streamAvailable wykonane
    private boolean streamAvailable = true;        // możliwośc odczytywania z socketInput strumienia
    /**
     * Set once the first packet from the server has passed the type-1 check in readPacket.
     */
    public boolean ready = false;
    private Thread receiver = null;                // the reader of the current socket; older readers stop


    private Messenger controller;													// sterownik
    /**
     * Outgoing packets queued by enqueuePacket, guarded by the Vector's own monitor and handed to
     * other classes of the package through getQueue.
     */
    private Vector pendingPackets = new Vector();


    /**
     * 0 means no session: run and connect check for it. connect and a login success set 1, while
     * login failure, type 11, write failures and disconnect set 0 again.
     */
    private int state = 0;
    /**
     * Seed from the server's type-1 packet, folded with hashKey into hashValue.
     */
    private int sequence = 0;
    /**
     * -1 until setUin; appended to the server lookup and image-page URLs and sent in User-agent
     * headers.
     */
    private int uin = -1;
    private int pingInterval = 60;


    /**
     * Where the next page of directory results starts, taken from a type-14 reply with code 1 and
     * used by searchPeople when listLoaded is set.
     */
    private int nextStart = 0;
    /**
     * Filled by loadServerAddress; hostPort is the value hasServerAddress checks before connect
     * may proceed.
     */
    private String host = "";
    private String hostPort = "";
    /**
     * Key text that computeHash folds with the server seed when the type-1 packet arrives.
     */
    private String hashKey = "";

    /**
     * Image and link URLs filled by loadImageLinks, and their captcha counterparts filled by
     * loadCaptchaInfo.
     */
    private String imageUrl = "";
    private String linkUrl = "";
    private String captchaImageUrl = "";
    private String captchaLinkUrl = "";

    /**
     * Server port from loadServerAddress, replaced by 443 when connect goes through the tunnel.
     */
    private int port = 0;
    /**
     * socket is the raw socket for hand-built HTTP requests, replaced by reconnectSocket.
     * fallbackSocket remembers the first one opened, which reconnectSocket never closes.
     * connectSocket carries the packet session.
     */
    private StreamConnection socket = null;
    private StreamConnection fallbackSocket = null;
    private StreamConnection connectSocket = null;
    /**
     * socketInput and socketOutput belong to connectSocket; httpInput and httpOutput belong to
     * whichever HTTP request currently holds lock.
     */
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    private InputStream httpInput = null;
    private OutputStream httpOutput = null;
    /**
     * computeHash result, recomputed on each type-1 packet and put into the login packet by
     * sendLogin.
     */
    private int hashValue = 0;

    /**
     * Collects the parts of a multi-part type-16 reply until its last part; null between such
     * replies.
     */
    private PacketBuffer partialPacket = null;

    private String pendingUrl = null;


    /**
     * Nothing is opened here; the controller receives every event the receiver decodes, and its
     * flags pick the HTTP transport.
     */
    public GaduConnection(Messenger controller) {
        this.controller = controller;
    }

    /**
     * Decides once per instance whether readPacket may poll available(). The answer is no when
     * MainCanvas is not ready, when the platform string contains one listed model name, or when a
     * probing available() call throws. A null stream counts as usable, and streamChecked caches
     * the answer for later calls.
     */
    private boolean isStreamAvailable(InputStream input) {
        if (!streamChecked) {
            if (MainCanvas.ready && StartupThread.platform.indexOf("sgh-l700") == -1) {
                try {
                    if (input != null) input.available();
                    streamAvailable = true;
                } catch (IOException ex) {
                    streamAvailable = false;
                }
            } else {
                streamAvailable = false;
            }
            streamChecked = true;
        }

        return streamAvailable;
    }

    /**
     * Does nothing and returns -1 unless state is 0 and hasServerAddress accepts hostPort. On
     * success both paths leave socketInput and socketOutput open on connectSocket, set state 1 and
     * return 0. Any exception, including a refused tunnel, leaves state 0 and returns -1.
     */
    public final int connect() {
        Messenger.setStatusText(new StringBuffer(StartupThread.connectingText).append("...").toString());
        if (state == 0 && hasServerAddress()) {

            int status = -1;
            try {

                if (StartupThread.proxyEnabled) {
                    port = 443;
                    // openProxyTunnel opens connectSocket itself; its false result is turned into
                    // an exception so that the failure branch below runs.
                    if (!openProxyTunnel(true, host, port)) throw new IOException();
                } else {
                    // The third argument of Connector.open asks for timeout exceptions on this
                    // socket.
                    connectSocket = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
                    socketInput = connectSocket.openInputStream();
                    socketOutput = connectSocket.openOutputStream();
                }
                state = 1;
                Messenger.setStatusText(StartupThread.connectedText);
                status = 0;
            } catch (Exception ex) {
                state = 0;
                Messenger.setStatusText(StartupThread.connectionFailed);
                synchronized (controller.lock) {
                    controller.closing = true;
                    controller.closing = false;
                }
            }
            return status;
        }
        return -1;
    }

    //BLIP.pl
    public final String fetchAuthToken() {
        // Needs both a non-empty userName and authPassword; otherwise it returns null without a
        // request. The request carries Basic credentials and JSON headers and goes through
        // requestWithRetry with up to three retries. A 401 maps to the string unauthorized, any
        // other non-200 code or a missing body maps to null, and a 200 returns the body text.
        if (userName != null && userName.length() != 0 && authPassword != null && authPassword.length() != 0) {
            try {
                Notice error = requestWithRetry(StartupThread.blipUsersUrl,  //
                        new StringBuffer("Authorization: Basic ").append(StartupThread.encodeCredentials(userName, authPassword)).append("\r\nAccept: application/json\r\nX-blip-api: 0.02").toString(),  //
                        "1.1", 3);
                if (error.code == 401) {
                    return "unauthorized";
                }
                if (error.code != 200 || error.text == null) {
                    return null;
                }
                return error.text;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public final String fetchPage(final String user_id) {
        try {
            // The URL is blipGetUserUrl1 + user_id + blipGetUserUrl2, with the same headers as
            // fetchAuthToken. The reply text is returned without looking at its status code, and
            // null only when an exception escapes.
            Notice notice = requestWithRetry(new StringBuffer(StartupThread.blipGetUserUrl1).append(user_id).append(StartupThread.blipGetUserUrl2).toString(),  //
                    new StringBuffer("Authorization: Basic ").append(StartupThread.encodeCredentials(userName, authPassword)).append("\r\nAccept: application/json\r\nX-blip-api: 0.02").toString(),  //
                    "1.1", 3);
            return notice.text;
        } catch (Exception ex) {
            return null;
        }
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Reads one HTTP response into a PacketBuffer with its headers kept, so callers parse the
     * status line themselves. Headers are read one byte at a time until CRLF CRLF. The body is
     * read to Content-Length when that header is present, otherwise to end of stream. Returns null
     * for a null stream, for end of stream or a read error inside the headers, and for any other
     * escaping exception.
     */
    private PacketBuffer readResponse(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        try {

            PacketBuffer bStrm = new PacketBuffer(this, 128);
            boolean done = false;
            int lastVal = 0;
            int i = 0;
            // naglowki az do pustej linii
            while (!done) {
                try {
                    lastVal = inputStream.read();
                    bytesIn++;
                    if (lastVal != -1) {
                        bStrm.write(lastVal);
                        // i is the index of the byte just written; the test compares it and the
                        // three bytes before it with CR LF CR LF.
                        if (i > 4) {
                            if (bStrm.getBuffer()[i] == '\n' && bStrm.getBuffer()[i - 1] == '\r' && bStrm.getBuffer()[i - 2] == '\n' && bStrm.getBuffer()[i - 3] == '\r') done = true;
                        }
                        i++;
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    return null;
                }
            }

            final String res = new String(bStrm.toString());
            int contentLength = 0;
            int offset;
            try {
                // The status code sits between the first and second space, so HTTP/1.1 404 Not
                // Found gives 404. A 404, or a status line that cannot be cut this way, returns
                // just the headers read so far.
                int codeOffset = res.indexOf(" ") + 1;
                String codeStr = res.substring(codeOffset, res.indexOf(" ", codeOffset));
                if (codeStr.compareTo("404") == 0) {
                    return bStrm;
                }
                // Four spellings of the header name are tried because indexOf is case sensitive.
                offset = res.indexOf("Content-Length: ");
                if (offset == -1) {
                    offset = res.indexOf("Content-length: ");
                }
                if (offset == -1) {
                    offset = res.indexOf("content-length: ");
                }
                if (offset == -1) {
                    offset = res.indexOf("content-Length: ");
                }
            } catch (Exception ex5) {
                return bStrm;
            }
            if (offset != -1) {
                // 16 is the length of Content-Length: with its space, and the number runs to the
                // next CRLF. If it does not parse, contentLength stays 0 and no body is read.
                int beginIndex = offset + 16;
                try {
                    contentLength = Integer.parseInt(res.substring(beginIndex, res.indexOf("\r\n", beginIndex)));
                } catch (Exception ex1) {
                }
                final int[] args = new int[1];
                args[0] = 0;
                boolean trImg = false;
                if (contentLength > 0) {
                    // i is reused as the count of body bytes; from here on it no longer indexes
                    // the header.
                    i = 0;
                    // Bodies over 1000 bytes report progress to the controller: event 12 after
                    // each read with the percentage in args[0], and event 10 at the end. For a
                    // 2000-byte body read in 128-byte pieces the reports run 6, 12, 19 and so on.
                    if (contentLength > 1000) {
                        trImg = true;
                    }
                }
                int sleep = 0;
                while (i < contentLength) {
                    int chunk = contentLength - i;
                    if (chunk > 128) {
                        chunk = 128;
                    }
                    // At most 128 bytes per read, the size of readBuffer; a read of 0 bytes just
                    // loops again.
                    lastVal = inputStream.read(readBuffer, 0, chunk);
                    if (lastVal < 0) {
                        break;
                    }
                    if (lastVal > 0) {
                        bytesIn = bytesIn + lastVal;
                        i += lastVal;
                        bStrm.write(readBuffer, 0, lastVal);
                    }
                    args[0] = ((i * 100) / contentLength);
                    if (trImg) {
                        controller.notifyListener(12, args);
                    }
                    // Every 15th pass sleeps 1 ms, giving other threads a turn during long bodies.
                    if (sleep % 15 == 0) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception ex3) {
                        }
                    }
                    sleep++;
                }
                if (trImg) {
                    controller.notifyListener(10, null);
                }
                // a body cut short of its Content-Length is no answer
                return i < contentLength ? null : bStrm;
            }
            // bez Content-Length: czytanie do konca strumienia
            while (lastVal != -1) {
                try {
                    lastVal = inputStream.read();
                    bytesIn++;
                    if (lastVal != -1) bStrm.write(lastVal);
                } catch (Exception ex4) {
                    lastVal = -1;
                }
            }
            return (bStrm);
        } catch (Exception ex6) {
            return null;
        }
    }

    /**
     * Repeats a POST until a code from 1 to 399 comes back or maxError retries are used, so at
     * most maxError + 1 attempts. The wait after failed attempt n is n seconds, and maxError 3
     * waits 1, 2 and 3 seconds. url, mime and data are passed on, plus ver on the raw-socket path.
     * HttpConnection is used when controller.autoLogin and controller.showTyping are both set,
     * postRequest otherwise. With maxError 0 a single attempt is returned even if it failed.
     */
    private Notice postWithRetry(String url, String mime, byte[] data, int len, long fileLen, boolean noReturn, boolean returnInput, String ver, int maxError, String extra) {
        int errCount = 0;
        Object wait = new Object();
        Notice reply = null;

        // A reply counts as failed when it is null, or its code is 400 or more, or 0 or less; the
        // request methods leave -1 when no status line was parsed.
        while (errCount <= maxError && (reply == null || (reply != null && (reply.code >= 400 || reply.code <= 0)))) {
            if (controller.autoLogin && controller.showTyping) {
                reply = httpPost(url, mime, data, 0, false, null);
            } else {
                reply = postRequest(url, mime, data, 0, 0, false, false, ver, null);
            }
            // Waits only when another attempt will follow, so the last failure returns without
            // delay.
            if (++errCount <= maxError && (reply == null || (reply != null && (reply.code >= 400 || reply.code <= 0)))) {
                try {
                    synchronized (wait) {
                        wait.wait(errCount * 1000);
                    }
                } catch (Exception ex) {
                }
            }
        }
        return reply;
    }

    /**
     * Builds the head for the raw-socket POST, with the absolute URL in the request line as HTTP
     * requires when talking to a proxy. extra, if given, must already end in CRLF, because it is
     * pasted straight after the request line. The result has no trailing CRLF; postRequest appends
     * the blank line that ends the headers.
     */
    private String buildPostHeader(String extra, String ver, long contentLength, String mime, String host, String path) {
        String header = new StringBuffer("POST http://").append(host).append(path).append(" HTTP/").append(ver).append("\r\n").toString();
        if (extra != null) {
            header = new StringBuffer(header).append(extra).toString();
        }
        return new StringBuffer(header).append("Host: ").append(host).append("\r\n")
                .append("User-Agent: Mobilne Gadu-Gadu ").append(StartupThread.clientVersion).append(" (").append(StartupThread.userAgent)
                .append(")\r\n")
                .append("Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/jpeg,*/*;q=0.5\r\n")
                .append("Accept-Language: pl,en-us;q=0.7,en;q=0.3\r\n")
                .append("Accept-Charset: ISO-8859-2,utf-8;q=0.7,*;q=0.7\r\n").append("Keep-Alive: 300\r\n")
                .append("Connection: keep-alive\r\n").append("Cookie: lang=pl")
                .append("\r\nContent-Type: ").append(mime).append("\r\n")
                .append("Referer: http://").append(host).append("/\r\n")
                .append("Content-Length: ").append(contentLength).toString();
    }

    /**
     * Sends a POST over the shared raw socket and returns its status code and text in a Notice;
     * code -1 and null text mean something threw. With mime null, no head is built and only the
     * first offset bytes of data are written. With a mime, the whole request is built here. After
     * the response is read both streams are closed, so the next call reopens the socket through
     * reconnectSocket.
     */
    private Notice postRequest(String url, String mime, byte[] data, int offset, long len, boolean noReturn, boolean returnInput, String ver, String extra) {
        String err = null;
        int responseCode = -1;

        Notice result = new Notice(GaduConnection.this);

        try {
            synchronized (lock) {
                // The host is everything after the first // up to the next /, and the path is the
                // rest with its leading /. A URL without a path throws and ends in the failure
                // result.
                String remaining = url.substring(url.indexOf("/") + 2, url.length());
                String host = remaining.substring(0, remaining.indexOf("/"));
                String path = remaining.substring(remaining.indexOf("/"), remaining.length());

                byte[] reqBytes = null;
                if (mime == null) {
                    reqBytes = data;
                    bytesSent += offset;
                } else {
                    // Content-Length is data.length, or len when len is positive.
                    long totalLen = 0;
                    if (data != null) {
                        totalLen = data.length;
                    }
                    if (len > 0) {
                        totalLen = len;
                    }

                    String tmp = GaduConnection.this.buildPostHeader(extra, ver, totalLen, mime, host, path);

                    String post = new StringBuffer(tmp).append("\r\n\r\n").toString();

                    int length = post.length();
                    if (data != null) {
                        length = length + data.length;
                    }
                    length = length + "\r\n\r\n".length();
                    // Buffer layout: head plus blank line, then data, then four more CRLF CRLF
                    // bytes. A 100-byte head block with 20 bytes of data gives 124 bytes.
                    reqBytes = new byte[length];

                    int alloc = 0;
                    if (mime != null) {
                        for (int i = 0; i < post.length(); i++) {
                            reqBytes[i + 0] = (byte) post.charAt(i);
                        }
                        alloc = post.length();
                        bytesSent += post.length();
                    }
                    if (data != null) {

                        for (int i = 0; i < data.length; i++) {
                            reqBytes[alloc + i] = data[i];
                        }
                        alloc = alloc + data.length;
                        bytesSent += data.length;
                    }
                    if (mime != null) {
                        final String term = "\r\n\r\n";
                        for (int i = 0; i < term.length(); i++) {
                            reqBytes[alloc + i] = (byte) term.charAt(i);
                        }
                        bytesSent += term.length();
                    }
                }


                // Every completed request closes both streams, so this reopens the raw socket for
                // nearly each request, and bytesSent restarts with the new socket.
                if (socket == null || httpInput == null || httpOutput == null) {
                    GaduConnection.this.reconnectSocket();
                    httpInput = socket.openInputStream();
                    httpOutput = socket.openOutputStream();
                    GaduConnection.this.bytesSent = 0;
                }

                // Only offset bytes go out here, so offset must not exceed data.length.
                if (mime == null) {

                    httpOutput.write(reqBytes, 0, offset);
                    httpOutput.flush();
                    GaduConnection.bytesOut += offset;
                    GaduConnection.bytesOut += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                } else {
                    httpOutput.write(reqBytes, 0, reqBytes.length);
                    httpOutput.flush();
                    GaduConnection.bytesOut += reqBytes.length;
                    GaduConnection.bytesOut += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                }

                String res = "";
                // With noReturn the response is left unread and the streams stay open; res stays
                // empty, so the text is empty and the code -1.
                if (!noReturn) {
                    ByteArrayOutputStream baos = readResponse(httpInput);
                    res = baos.toString();
                    baos.close();
                    GaduConnection.bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                    try {
                        httpOutput.close();
                    } catch (Exception e) {
                    }
                    httpOutput = null;
                    httpInput.close();
                    httpInput = null;
                }

                if (res != null && res.length() > 0) {
                    // Takes the status code between the first two spaces, then drops everything up
                    // to the first blank line. A reply of HTTP/1.1 200 OK with headers leaves only
                    // the body, unless returnInput keeps the whole response.
                    int offset2 = res.indexOf(" ") + 1;
                    String testStr = res.substring(offset2, res.length());
                    offset2 = testStr.indexOf(" ");
                    responseCode = Integer.parseInt(testStr.substring(0, offset2));
                    testStr = testStr.substring(offset2 + 1, testStr.length());
                    offset2 = testStr.indexOf("\r\n\r\n") + "\r\n\r\n".length();
                    testStr = testStr.substring(offset2, testStr.length());
                    if (!returnInput) {
                        res = testStr;
                    }
                }

                err = res;
            }
        } catch (Exception e) {
            // Closes and clears the streams so that the next postRequest finds them missing and
            // reopens the socket; exceptions while closing are ignored.
            try {
                httpOutput.close();
                httpOutput = null;
                httpInput.close();
                httpInput = null;
            } catch (Exception e2) {
            }
        }
        result.text = err;
        result.code = responseCode;
        return result;
    }

    /**
     * POST through HttpConnection. A new connection with full headers is opened unless
     * httpConnection is still the first connection of a post whose response is not yet read; then
     * data is simply written to the open output stream. When noReturn is false the response is
     * read, and connection, streams and firstHttpConnection are released so the next call starts
     * over. The returned text is the response headers as Key: value lines followed directly by the
     * body.
     */
    private Notice httpPost(String url, String mime, byte[] data, long fileLen, boolean noReturn, String extra) {
        String res = new String();

        int responseCode = -1;

        Notice result = new Notice(GaduConnection.this);

        try {
            synchronized (lock) {
                String remaining = url.substring(url.indexOf("/") + 2, url.length());
                String host = remaining.substring(0, remaining.indexOf("/"));
                String path = remaining.substring(remaining.indexOf("/"), remaining.length());
                // True on the first call and after a post whose response was read; a connection
                // other than the first is closed before a new one opens.
                if (httpConnection == null || httpConnection !=firstHttpConnection) {
                    if (httpConnection!=null && httpConnection !=firstHttpConnection){
                        httpConnection.close();
                        httpConnection =null;
                    }

                    httpConnection = (HttpConnection) Connector.open(url);
                    if( firstHttpConnection==null ){
                        firstHttpConnection = httpConnection;
                    }
                    httpConnection.setRequestMethod(HttpConnection.POST);

                    long totalLen = 0;
                    if (data != null) {
                        totalLen = data.length;
                    }
                    if (fileLen > 0) {
                        totalLen = fileLen;
                    }

                    httpConnection.setRequestProperty("User-Agent", new StringBuffer("Mobilne Gadu-Gadu ").append( StartupThread.clientVersion).append( " (").append( StartupThread.userAgent).append( ")").toString());
                    httpConnection.setRequestProperty("Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/jpeg,*/*;q=0.5");
                    httpConnection.setRequestProperty("Accept-Language", "pl,en-us;q=0.7,en;q=0.3");
                    httpConnection.setRequestProperty("Accept-Charset", "ISO-8859-2,utf-8;q=0.7,*;q=0.7");
                    httpConnection.setRequestProperty("Keep-Alive", "300");
                    httpConnection.setRequestProperty("Connection", "keep-alive");

                    if (fileLen > 0) {
                        totalLen = fileLen;
                    }
                    httpConnection.setRequestProperty("Content-Length", String.valueOf(totalLen));
                    httpConnection.setRequestProperty("Cookie", "lang=pl");
                    httpConnection.setRequestProperty("Content-Type", mime);
                    httpConnection.setRequestProperty("Referer", new StringBuffer("http://").append(host).toString());

                    // dodatkowe naglowki w postaci "Klucz: wartosc\r\n"
                    if (extra != null) {
                        // Each header needs exactly one space after its colon, since the value
                        // starts two characters past it, and must end in CRLF. Accept: image/png
                        // gives key Accept and value image/png. Parsing stops at the first entry
                        // lacking a colon or CRLF.
                        int offset = 0;
                        while (extra.length() > 0) {
                            offset = extra.indexOf(":");
                            int offset2 = extra.indexOf("\r\n");
                            if (offset < 0 || offset2 < 0) {
                                break;
                            }
                            String key = extra.substring(0, offset);
                            String value = extra.substring(offset + 2, offset2);
                            httpConnection.setRequestProperty(key, value);
                            extra = extra.substring(offset2 + 2);
                        }
                    }

                    // This stream stays in httpOutput across calls for as long as the connection
                    // is reused.
                    httpOutput = httpConnection.openOutputStream();
                    bytesSent = 0;

                }

                if (data != null) {
                    httpOutput.write(data, 0, data.length);
                }
                if (mime != null) {
                    // A closing CRLF CRLF is written only when the response will not be read in
                    // this call.
                    if (noReturn) {
                        final String term = "\r\n\r\n";
                        httpOutput.write(term.getBytes(), 0, term.length());
                    }
                }

                if (!noReturn) {
                    // getResponseCode sends the request and waits for the status line.
                    responseCode = httpConnection.getResponseCode();
                    System.out.println("responce: " + responseCode) ;

                    httpInput = httpConnection.openInputStream();

                    DataInputStream in = new DataInputStream(httpInput);

                    // getLength gives -1 when the server sent no length. Then the body is read to
                    // end of stream; otherwise exactly that many bytes are read with readFully,
                    // which throws on an early end.
                    int contentLength = (int) httpConnection.getLength();	//get content-length
                    System.out.println("contentLength: " + contentLength) ;
                    byte data2[] = null;
                    //-1 for unknown lenght
                    if (contentLength <= 0) {	//read plain byte-stream

                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        int ch;
                        while ((ch = in.read()) != -1) {
                            out.write(ch);
                        }

                        data2 = out.toByteArray();
                        out.close();

                    } else {	//read known about data

                        data2 = new byte[contentLength];
                        in.readFully(data2, 0, contentLength);

                    }

                    String headerName;

                    int i = 0;
                    // Header keys and values are read by index until either call returns null.
                    while (true) {
                        headerName = httpConnection.getHeaderFieldKey(i);
                        String headerValue = httpConnection.getHeaderField(i);

                        if (headerName == null || headerValue == null) break;

                        res += headerName + ": " + headerValue + "\r\n";

                        i++;
                    }

                    res += new String(data2);
                    System.out.println("string result: " + res) ;
                    GaduConnection.bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                    try {
                        httpOutput.close();
                    } catch (Exception ex) {
                    }
                    httpOutput = null;
                    httpInput.close();
                    httpInput = null;
                    // Clearing firstHttpConnection makes the next call open a new connection.
                    firstHttpConnection =null;
                    httpConnection.close();
                    httpConnection = null;
                }
            }
        } catch( Exception e) {
            // the next post sets up a connection of its own
            firstHttpConnection = null;
            try {
                httpOutput.close();
                httpOutput = null;
                httpInput.close();
                httpInput = null;
            } catch (Exception e2) {
            }
        }

        result.text = res;
        result.code = responseCode;
        return result;
    }


    public final void fetchCaptcha() {
        String str = "";
        Notice noti = null;
        if (controller.autoLogin && controller.showTyping) {
            noti = getFromHttp(StartupThread.tokenUrl, null, "1.1");
        } else {
            noti = postWithRetry(StartupThread.tokenUrl, "application/x-www-form-urlencoded", null, 0, 0, false, false, "1.0", 3, null);
        }

        if (noti.text != null && noti.code == 200) {
            str = noti.text;

            tokenId = null;
            TokenReader reader = new TokenReader(str);

            // The first three nextUntil calls step over the leading fields of the reply; for the
            // third only the null check matters.
            String trash = reader.nextUntil(" ");
            trash = reader.nextUntil(" ");
            trash = reader.nextUntil("\n");
            if (trash == null) {
                return;
            }
            trash = trash.substring(0, trash.length() - 1);

            tokenId = reader.nextUntil("\n");
            if (tokenId == null) {
                return;
            }
            // Pieces shorter than 32 characters are skipped, so the token id is the first piece of
            // at least 32; its last character is then cut off, as for the field above.
            while (tokenId.length() < 32) {
                tokenId = reader.nextUntil("\n");
            }
            tokenId = tokenId.substring(0, tokenId.length() - 1);

            int urlSpos = noti.text.indexOf("http://");
            if (urlSpos == -1) {
                return;
            }
            String url = noti.text.substring(noti.text.indexOf("http://"), noti.text.length());
            Image image = null;
            if ( url != null) {
                if (url.indexOf(" ") != -1) {
                    url = url.substring(0, url.indexOf(" "));
                }
                if (url.indexOf('\r') != -1) {
                    url = url.substring(0, url.indexOf('\r'));
                }
                if (!url.startsWith(new StringBuffer("http://").append( StartupThread.hostPrefix).toString())) {
                    final int end1 = url.indexOf('/', 8);
                    url = new StringBuffer("http://").append( StartupThread.hostPrefix).append(url.substring(url.indexOf('.') + 1, end1)).append("/register").append(url.substring(end1, url.length())).toString();
                }
                // The image request adds type=png and the token id as query parameters.
                image = loadImage(url + "?type=png&tokenid=" + tokenId);
            }
            if( image!=null) controller.notifyListener(23, image);


        }
    }

    /**
     * Posts the registration form once (maxError 0): password, email and captcha form-encoded,
     * plus tokenId and the numeric code from registerAccount. Returns the number after
     * reg_success: in the reply, cut at the first space, CR or LF. Returns -1 when the marker is
     * missing, the number does not parse or anything else throws.
     */
    private int submitRegistration(String password, String email, String captcha, int token) {
        try {
            String reqData = new StringBuffer("pwd=").append(formValue(password)).append("&email=").append(formValue(email)).append("&tokenid=").append(tokenId).append("&tokenval=").append(formValue(captcha)).append("&code=").append(token).toString();
            int length = reqData.length();
            byte[] data = reqData.getBytes();
            Notice notice = postWithRetry(StartupThread.registerUrl, "application/x-www-form-urlencoded", data, 0, 0, false, false, "1.1", 0, null);
            String result = notice.text;
            System.out.println("register result:" + result);
            if (result.indexOf("reg_success:") == -1) return -1;
            String temp = result.substring(result.indexOf("reg_success:") + new String("reg_success:").length(),
                    result.length());
            if (temp.indexOf(" ") != -1) {
                temp = temp.substring(0, temp.indexOf(" "));
            }
            if (temp.indexOf('\r') != -1) {
                temp = temp.substring(0, temp.indexOf('\r'));
            }
            if (temp.indexOf('\n') != -1) {
                temp = temp.substring(0, temp.indexOf('\n'));
            }
            return Integer.valueOf(temp);
        } catch (Exception ex) {
        }
        return -1;
    }

    // a value of a form body: every ASCII character but letters, digits and -_.* as %XX
    private static String formValue(String value) {
        // a b@c becomes a%20b%40c: 0x100 | c forces three hex digits, such as 120 for a space, and
        // the leading 1 is dropped. Characters from 128 up are kept as they are.
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 128 && !Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c) && "-_.*".indexOf(c) == -1) {
                encoded.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            } else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /**
     * Derives the code sent with the registration. Starting from -1, each character as a signed
     * byte is XORed in. Then token plus 256 times that byte is shifted left 8 bits and ORed with
     * its own top byte, where the arithmetic shift keeps the sign. For email a and an empty
     * password: -1 ^ 97 = -98, -98 + 24832 = 24734, shifted left 8 gives 6331904, and 24734 >> 24
     * is 0, so the code is 6331904.
     */
    public final int registerAccount(String password, String email, String captcha) {
        int token = -1;
        char[] pubStrArr = email.toCharArray();
        char[] passwordArr = password.toCharArray();
        for (int i = 0; i < email.length(); i++) {
            token ^= (byte) pubStrArr[i];
            token = (token + ((byte) pubStrArr[i] * 256)) << 8 | ((token + ((byte) pubStrArr[i] * 256)) >> 24);
        }
        // co drugi znak hasla
        for (int i = 0; i < password.length(); i++) {
            token ^= (byte) passwordArr[i];
            token = (token + ((byte) passwordArr[i] * 256)) << 8 | ((token + ((byte) passwordArr[i] * 256)) >> 24);
            i++;
        }
        if (token < 0) {
            token = -token;
        }

        return submitRegistration(password, email, captcha, token);
    }


    /**
     * Opens connectSocket to StartupThread.serverUrl and asks it to tunnel to host:port with an
     * HTTP CONNECT request; the port is left out when 0. The request carries client version,
     * platform, user agent and uin. The reply head is read byte by byte up to its blank line, and
     * the tunnel counts as open only if the head contains HTTP/1.0 200 or HTTP/1.1 200. On success
     * socketInput and socketOutput stay open as the packet streams; each failure returns false.
     */
    private boolean openProxyTunnel(boolean secure, String host, int port) {
        String tmp;
        String reqData;
        String respData;
        tmp = "CONNECT " + host;
        if (port != 0) tmp += ":" + port;

        reqData = tmp + " HTTP/1.0"
                + "\r\nUser-agent: " + StartupThread.clientVersion + "_" + StartupThread.platform + " (" + StartupThread.userAgent + ")"
                + " uid=" + uin
                + "\r\n\r\n";
        byte[] reqArr = reqData.getBytes();
        try {
            connectSocket = (StreamConnection) Connector.open(StartupThread.serverUrl, Connector.READ_WRITE, true);
            socketInput = connectSocket.openInputStream();
            socketOutput = connectSocket.openOutputStream();
            socketOutput.write(reqArr, 0, reqData.length());
            socketOutput.flush();
            InputStream inputStream = socketInput;
            bytesOut += reqData.length();

            try {
                PacketBuffer bStrm = new PacketBuffer(this, 128);
                boolean done = false;
                int lastVal = 0;
                int i = 0;
                while (!done) {
                    try {
                        lastVal = inputStream.read();
                        bytesIn++;
                        if (lastVal != -1) {
                            bStrm.write(lastVal);
                            if (i > 4) {
                                if (bStrm.getBuffer()[i] == '\n' && bStrm.getBuffer()[i - 1] == '\r' && bStrm.getBuffer()[i - 2] == '\n' && bStrm.getBuffer()[i - 3] == '\r') done = true;
                            }
                            i++;
                        } else {
                            return false;
                        }
                    } catch (Exception ex) {
                        return (false);
                    }
                }
                respData = new String(bStrm.toString());
                bStrm.close();
            } catch (Exception e) {
                return (false);
            }

            if (respData.indexOf("HTTP/1.0 200") == -1) {
                if (respData.indexOf("HTTP/1.1 200") == -1) {
                    return false;
                }
            }
            return (true);
        } catch (Exception e) {
        }
        return (false);
    }

    /**
     * Opens a fresh raw socket to StartupThread.serverUrl, first closing the previous one unless
     * it is fallbackSocket. The first socket ever opened is remembered in fallbackSocket and is
     * never closed here; an IOException from opening reaches the caller.
     */
    private void reconnectSocket() throws IOException {
        if (socket != null && socket !=fallbackSocket) {
            socket.close();
            socket = null;
        }
        socket = (StreamConnection) Connector.open(StartupThread.serverUrl, Connector.READ_WRITE, true);
        if( fallbackSocket==null ){
            fallbackSocket = socket;
        }
    }

    private boolean sendGet(String host, String extraHeader, String urlStr, String ver) {
        try {
            if (urlStr != null && urlStr.indexOf(' ') != -1) {
                urlStr = MainCanvas.replaceAll(urlStr, " ", "%20");
            }

            String urlPost = "GET http://" + host + urlStr;
            String req =
                    new StringBuffer(urlPost).append(" HTTP/").append(ver).append( "\r\n")
                            .append( "User-agent: ").append(StartupThread.clientVersion).append("_").append( StartupThread.platform).append(" (").append( StartupThread.userAgent).append(") uid=").append( uin).append( "\r\n").toString();

            if (extraHeader != null) {
                req = new StringBuffer(req).append(extraHeader).append("\r\n").toString();
            }

            req = new StringBuffer(req).append("Host: ").append(host).append("\r\n\r\n").toString();

            // Clearing the stream fields first means a failed reconnect does not leave them
            // pointing at the old socket's streams.
            httpInput = null;
            httpOutput = null;

            reconnectSocket();
            httpInput = socket.openInputStream();
            httpOutput = socket.openOutputStream();

            httpOutput.write(req.getBytes(), 0, req.length());
            httpOutput.flush();
            bytesOut += req.length();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Opens a GET through HttpConnection, escaping spaces and square brackets in the path, and
     * sets User-agent plus any Key: value headers from extraHeader, in the same format as in
     * httpPost. Opening the input stream sends the request. On failure, when microedition.platform
     * contains one of two listed names, both controller flags that select the HttpConnection path
     * are cleared, so later requests use the raw socket; in each failure case it returns false.
     */
    private boolean openHttpGet(String host, String extraHeader, String urlStr) {
        try {
            if (urlStr != null) {
                urlStr = MainCanvas.replaceAll(urlStr, " ", "%20");
                urlStr = MainCanvas.replaceAll(urlStr, "[", "%5B");
                urlStr = MainCanvas.replaceAll(urlStr, "]", "%5D");
            }

            httpConnection = (HttpConnection) Connector.open("http://" + host + urlStr);
            String userAgent = StartupThread.clientVersion + "_" + StartupThread.platform + " (" + StartupThread.userAgent + ") uid=" + uin;
            httpConnection.setRequestProperty("User-agent", userAgent);

            if (extraHeader != null) {
                int offset = 0;
                while (extraHeader.length() > 0) {
                    offset = extraHeader.indexOf(":");
                    int offset2 = extraHeader.indexOf("\r\n");
                    if (offset < 0 || offset2 < 0) {
                        break;
                    }
                    String key = extraHeader.substring(0, offset);
                    String value = extraHeader.substring(offset + 2, offset2);
                    httpConnection.setRequestProperty(key, value);
                    extraHeader = extraHeader.substring(offset2 + 2);
                }
            }
            httpOutput = httpConnection.openOutputStream();
            httpInput = httpConnection.openInputStream();
            return true;
        } catch (Exception e) {
            String sm = System.getProperty("device.model");
            String platform = System.getProperty("microedition.platform").toLowerCase();
            // na tych platformach HttpConnection wylaczane na stale
            if (platform.indexOf("samsung")!=-1 || platform.indexOf("j2me")!=-1) {
                controller.autoLogin = false;
                controller.showTyping = false;
                httpInput = null;
                httpOutput = null;
                httpConnection = null;
            }

            return false;
        }

    }

    /**
     * GETs url until a code from 1 to 399 comes back, with up to maxError retries one second
     * apart. getFromHttp is used when controller.autoLogin and controller.showTyping are both set,
     * getFromStream otherwise. If the last reply is 404, showTyping is switched off and a second
     * round runs over the raw socket. Both request methods always return a Notice, so reply is
     * non-null after the first loop whenever maxError is 0 or more.
     */
    public final Notice requestWithRetry(String url, String extraHeader, String ver, int maxError) {
        int errCount = 0;
        Object wait = new Object();
        Notice reply = null;
        while (errCount <= maxError && (reply == null || (reply != null && (reply.code >= 400 || reply.code <= 0)))) {
            if (controller.autoLogin && controller.showTyping) {
                reply = getFromHttp(url, extraHeader, ver);
            } else {
                reply = getFromStream(url, extraHeader, ver);
            }
            if (++errCount <= maxError && (reply == null || (reply != null && (reply.code >= 400 || reply.code <= 0)))) {
                try {
                    synchronized (wait) {
                        wait.wait(1000);
                    }
                } catch (Exception ex) {
                }
            }
        }
        if( reply.code == 404 ){
            controller.showTyping =false;
            reply = null;
            errCount = 0;
            while (errCount <= maxError && (reply == null || (reply != null && (reply.code >= 400 || reply.code <= 0)))) {
                reply = getFromStream(url, extraHeader, ver);
                if (++errCount <= maxError && (reply == null || (reply != null && (reply.code >= 400 || reply.code <= 0)))) {
                    try {
                        synchronized (wait) {
                            wait.wait(1000);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return reply;

    }

    /**
     * GET over the raw socket. sendGet writes the request, readResponse collects the whole
     * response, and the bytes become text through a minimal UTF-8 step. The code comes from the
     * status line, and the text is everything after the first blank line. A failed send or any
     * exception gives code -1 and null text.
     */
    private Notice getFromStream(String url, String extraHeader, String ver) {
        String err = null;
        int responseCode = -1;
        Notice result = new Notice(GaduConnection.this);
        try {
            synchronized (lock) {
                String remaining = url.substring(url.indexOf("/") + 2, url.length());
                String host = remaining.substring(0, remaining.indexOf("/"));
                String path = remaining.substring(remaining.indexOf("/"), remaining.length());
                if (!sendGet(host, extraHeader, path, ver)) return (result);
                // A null response from readResponse makes the next lines throw, which ends in the
                // failure result.
                PacketBuffer bString = readResponse(httpInput);
                System.out.println("stream getFromUrl " + url);
                System.out.println("bStrm: " + bString);

                // dekodowanie dwubajtowych znakow UTF-8
                byte[] arr = bString.getBuffer();
                int len = bString.size();
                char[] chArr = new char[len];
                int e = 0;
                int c = 0;
                // Only two-byte sequences are joined: a byte with its top two bits set followed by
                // one with its top bit set. C4 85 gives (0x04 << 6) | 0x05 = 0x105, and other
                // bytes become one char each.
                for (; e < len; e++) {
                    int ch1 = arr[e];
                    if ((arr[e] & 0xC0) == 0xC0 && e + 1 < len) {
                        if ((arr[e + 1] & 0x80) == 0x80) {
                            ch1 = ((arr[e] & 0x1F) << 6) | (arr[e + 1] & 0x3F);
                            e++;
                        }
                    }
                    chArr[c++] = (char) ch1;
                }
                String response = new String(chArr, 0, c);

                bString.close();
                GaduConnection.bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                httpOutput.close();
                httpOutput = null;
                httpInput.close();
                httpInput = null;
                int offset = response.indexOf(" ") + 1;
                responseCode = Integer.parseInt(
                        response.substring(offset, response.indexOf(" ", offset)));
                err = response.substring(response.indexOf("\r\n\r\n") + "\r\n\r\n".length(), response.length());
            }
        } catch (Exception e) {
        }

        result.text = err;
        result.code = responseCode;
        return result;
    }

    /**
     * GET through openHttpGet. The body is read fully, to end of stream when no length is known,
     * and decoded as in getFromStream. A body containing Status Code: and three digits takes those
     * digits as the code (400 if they are not a number) and leaves the text null. A body with the
     * phrase requested item could not be loaded gives 400 and null text. Otherwise the real
     * response code and the body are returned.
     */
    private Notice getFromHttp(String url, String extraHeader, String ver) {
        String err = null;
        int responseCode = -1;
        Notice result = new Notice(GaduConnection.this);
        try {
            synchronized (lock) {
                String remaining = url.substring(url.indexOf("/") + 2, url.length());
                String host = remaining.substring(0, remaining.indexOf("/"));
                String path = remaining.substring(remaining.indexOf("/"), remaining.length());
                if (!openHttpGet(host, extraHeader, path)) return (result);
                String body = "";
                byte data2[] = null;

                DataInputStream in = new DataInputStream(httpInput);

                int contentLength = (int) httpConnection.getLength();	//get content-length

                //-1 for unknown lenght
                if (contentLength <= 0) {	//read plain byte-stream

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    int ch;
                    while ((ch = in.read()) != -1) {
                        out.write(ch);
                    }

                    data2 = out.toByteArray();
                    out.close();

                } else {	//read known about data

                    data2 = new byte[contentLength];
                    in.readFully(data2, 0, contentLength);

                }

                int size = data2.length;
                if (size > 0) {
                    char[] chArr = new char[size];
                    int e = 0;
                    int c = 0;
                    for (; e < size; e++) {
                        int ch1 = data2[e];
                        if ((data2[e] & 0xC0) == 0xC0 && e + 1 < size) {
                            if ((data2[e + 1] & 0x80) == 0x80) {
                                ch1 = ((data2[e] & 0x1F) << 6) | (data2[e + 1] & 0x3F);
                                e++;
                            }
                        }
                        chArr[c++] = (char) ch1;
                    }
                    body = new String(chArr, 0, c);
                }
                int offset = body.indexOf("Status Code: ");
                if (offset != -1) {
                    // Status Code: 401 in the body gives code 401.
                    String string = body.substring(offset + "Status Code: ".length(), offset + "Status Code: ".length() + 3);
                    try {
                        responseCode = Integer.parseInt(string);
                    } catch (NumberFormatException e) {
                        responseCode = 400;
                    }
                } else if( body.indexOf( "requested item could not be loaded") != -1){
                    responseCode =400;
                } else {
                    responseCode = httpConnection.getResponseCode();
                    err = body;
                }

                GaduConnection.bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                httpOutput.close();
                httpOutput = null;
                httpInput.close();
                httpInput = null;
            }
        } catch (Exception e) {
        }
        result.text = err;
        result.code = responseCode;
        // Unless openHttpGet failed and returned early, the connection is closed and cleared here,
        // so each call opens its own.
        if (httpConnection != null) {
            try {
                httpConnection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpConnection = null;
        }
        return result;
    }

    /**
     * Asks the lookup at StartupThread.lbUrl + uin once (no retries) and takes host and port from
     * the third space-separated field of the reply. A reply 0 0 a.b.c.d:8074 x leaves
     * a.b.c.d:8074, so host is a.b.c.d and port 8074. Returns the HTTP code, or 404 when the
     * result fails hasServerAddress, clearing host, hostPort and port. A reply that cannot be
     * parsed only sets the failure status text and returns the code.
     */
    public final int loadServerAddress() {
        String reply = null;
        int ret = -1;
        try {

            // Emptying hostPort first means a failed lookup leaves hasServerAddress false.
            hostPort = "";
            String url = StartupThread.lbUrl + uin;
            new Notice(this);
            Notice notice = requestWithRetry(url, null, "1.1", 0);
            reply = notice.text;
            ret = notice.code;

            reply = reply.substring(reply.indexOf(" ") + 1, reply.length());
            reply = reply.substring(reply.indexOf(" ") + 1, reply.length());

            reply = reply.substring(0, reply.indexOf(" ") + 1);
            reply = reply.trim();

            host = reply.substring(0, reply.indexOf(":"));
            port = Integer.parseInt(reply.substring(reply.indexOf(":") + 1, reply.length()));
            hostPort = host + ":" + port;
            if ( hasServerAddress()) {
                Messenger.setStatusText(StartupThread.serverFound);
            } else {
                host = null;
                port = 0;
                hostPort = null;
                return 404;
            }
        } catch (Exception ex) {
            Messenger.setStatusText(StartupThread.connectionFailed);
        }

        return ret;
    }

    // skrot hasla z ziarna przyslanego przez serwer
    private static int computeHash(char[] hashKey, int currentHash) {
        int extra = 0;
        try {
            for (int i = 0; i < hashKey.length; i++) {
                int val = ((extra & ~0xff) | hashKey[i]);
                int x1 = (currentHash ^ val);

                int y1 = (x1 + val);
                int a2 = (val << 8);
                int b2 = (y1 ^ a2);
                int c2 = (a2 << 8);
                int d2 = (b2 - c2);
                extra = (c2 << 8);
                int b3 = (d2 ^ extra);
                int d3 = (b3 & 31);
                int f3 = (b3 << d3);
                int e3 = (b3 >>> (32 - d3));
                currentHash = (f3 | e3);
            }
            return currentHash;
        } catch (Exception ex) {
        }
        return currentHash;
    }

    /**
     * Writes the login packet at once, with the hashValue from the last type-1 packet, and returns
     * 0 only while state is 1, that is after connect succeeded. Otherwise, or if building throws,
     * it returns -1. A write failure is handled inside writePacket by disconnecting and does not
     * change the 0 result.
     */
    public final int sendLogin(int loginType, String statusDesc, boolean friendsOnly) {

        int result = -1;
        try {
            if (state == 1) {
                byte[] ret =new PacketCodec().buildLoginPacket(uin, hashValue, StartupThread.country, loginType, statusDesc, friendsOnly);
                sendPacket(ret);
                result = 0;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    public final void sendImport() {
        Messenger.setStatusText( StartupThread.importOnGoing);
        // Queues an import request with argument 2; the status text is shown first.
        byte[] ret =new PacketCodec().buildImportRequest((byte) 2);

        dispatchPacket( ret);
    }

    public final void sendExport(String text, boolean replace) {
        dispatchPacket(PacketCodec.buildExportPacket(text, replace));
    }

    /**
     * Unlike most senders here, the status packet is written at once on the caller's thread
     * instead of being queued.
     */
    public final void sendStatus( int status, boolean friendsOnly, String text) {
        byte ret[] =new PacketCodec().buildStatusUpdate( status, text, friendsOnly);
        sendPacket( ret);
    }

    public final void sendList( Vector buddies) {
        byte[] usersArr = PacketCodec.encodeUserList( buddies);
        dispatchPacket( usersArr);
    }

    public final void sendContactAdd(Contact user) {
        dispatchPacket(PacketCodec.buildContactNotify(user, true));
    }

    public final void sendContactRemove(Contact user) {
        dispatchPacket(PacketCodec.buildContactNotify(user, false));
    }

    /**
     * Always returns 0: the packet is only queued, so a later write failure does not reach the
     * caller.
     */
    public final int sendMessage(int recipient, char[] message) {
        dispatchPacket(new PacketCodec().buildTextMessage( message, recipient));
        return 0;
    }

    /**
     * Builds the query as tab-separated name and value pairs, each followed by a tab. Null
     * strings, an accessNumber of 0, a sex other than 1 or 2 and non-positive ages are left out.
     * Ages become birth years counted back from the current calendar year. listLoaded asks for the
     * page starting at nextStart; otherwise the search starts at 0.
     */
    public final void searchPeople( String firstname, int accessNumber, String lastname, String nickname, String city, int sex, int ageMin, int ageMax, boolean activeOnly, boolean listLoaded) {
        String tab = "\t";
        String str = "";
        if ( firstname != null) {
            str += "firstname" + tab +  firstname + tab;
        }
        if ( accessNumber != 0) {
            str += "FmNumber" + tab + accessNumber + tab;
        }
        if ( lastname != null) {
            str += "lastname" + tab + lastname + tab;
        }
        if ( nickname != null) {
            str += "nickname" + tab +  nickname + tab;
        }
        if ( city != null) {
            str += "city" + tab + city + tab;
        }
        if (sex == 2 || sex == 1)
        {
            str+="gender" + tab + sex + tab;
        }
        //wiek
        if (ageMin > 0 || ageMax >0)
        {
            // In year Y, ageMin 20 and ageMax 30 give Y-20 and Y-30, swapped into the range Y-30
            // Y-20. With only ageMin 20 the swap moves 0 first and the single year Y-20 is
            // written; with only ageMax 30 it is Y-30.
            int maxyear = 0, minyear = 0;
            Date d = new Date();
            Calendar myCal = Calendar.getInstance();
            myCal.setTime(d);
            int currYear = myCal.get(Calendar.YEAR);

            if (ageMin > 0) minyear = currYear - ageMin;
            if (ageMax > 0) maxyear = currYear - ageMax;

            str += "birthyear" + tab;
            if( minyear >maxyear){
                int a = minyear, b = maxyear;
                minyear = b;
                maxyear = a;

            }

            if (minyear > 0) str += minyear;
            if (maxyear > 0) {
                if (minyear > 0) str += " ";
                str += maxyear + tab;
            } else {
                str += tab;
            }
        }

        if( activeOnly){
            str += "ActiveOnly" + tab + "1" + tab;
        }
        byte[] packet = new PacketCodec().buildFmRequest(listLoaded ? nextStart : 0, str);

        dispatchPacket( packet);
    }

    public final void sendListRequest() {

        byte request[] = new PacketCodec().buildFmKeepAlive();

        dispatchPacket( request);
    }

    /**
     * Same tab-separated format as searchPeople, but with one exact birth year, any positive sex
     * and no paging; a field is included when non-null or positive.
     */
    public final void searchByName(String firstname, String lastname, String nickname, int year, String city, int sex) {
        String tab = "\t";
        String str = "";
        if (firstname != null) {
            str += "firstname" + tab + firstname + tab;
        }
        if (lastname != null) {
            str += "lastname" + tab + lastname + tab;
        }
        if (nickname != null) {
            str += "nickname" + tab + nickname + tab;
        }
        if (sex > 0) {
            str += "gender" + tab + sex + tab;
        }
        if (year > 0)
        {
            str += "birthyear" + tab + year + tab;
        }

        if (city != null) {
            str += "city" + tab + city + tab;
        }

        byte[] reply = new PacketCodec().buildFmQuery(str);

        dispatchPacket( reply);
    }

    public final void setPingInterval(int ping) {
        pingInterval = ping;
    }

    /**
     * Stops the session. state 0 ends the run loop at its next check, then the packet streams and
     * connectSocket are closed. Holding controller.lock with controller.closing set, the
     * controller is then told to log out fully when logout is true, or quickly otherwise. The HTTP
     * sockets are left as they are.
     */
    public final void disconnect(boolean logout) {
        try {
            if (thread != null) {
                thread = null;
            }

            state = 0;

            if (socketInput != null) {
                socketInput.close();
            }
            socketInput = null;
            if (socketOutput != null) {
                socketOutput.close();
            }

            socketOutput = null;
            if (connectSocket != null) {
                connectSocket.close();
            }
            connectSocket = null;
        } catch (Exception ex) {
        }

        if (controller != null) {
            synchronized (controller.lock) {
                controller.closing = true;
                try {
                    if (logout) {
                        controller.logout(logout);
                    } else {
                        controller.logoutQuick();
                    }
                } catch (Exception ex) {
                }
                controller.closing = false;
            }
        }
    }

    /**
     * Fetches the page at url + uin once and returns {image source, link, align}, where align may
     * be null. Returns null for an empty url, a non-200 reply, a page without an a href or one
     * without an img src. Each attribute is tried with single quotes, double quotes and no quotes.
     * Every search needs its match after the first character, because the tests are indexOf(...) >
     * 0.
     */
    private String[] loadImageParams( final String url) {
        if ( url == null || url.length() == 0) {
            return null;
        }
        String argList[] = null;
        try {
            new Notice(this);
            int respCode = 0;
            Notice req = requestWithRetry( url + uin, null, "1.1", 0);
            String page = req.text;
            respCode =req.code;
            if (respCode != 200) {
                return null;
            }

            argList = new String[3];
            String captchaUrl1 = "";
            String res = null;
            if ( page.indexOf("<a href='") > 0) {
                String tmp2 = page.substring( page.indexOf("<a href='") + "<a href='".length(), page.length());
                res = tmp2.substring( 0, tmp2.indexOf("'>"));
            } else if( page.indexOf("<a href=\"") > 0) {
                String tmp2 = page.substring( page.indexOf("<a href=\"") + "<a href=\"".length(), page.length());
                res = tmp2.substring( 0, tmp2.indexOf("\">"));
            } else if( page.indexOf("<a href=") > 0) {
                String tmp2 = page.substring( page.indexOf("<a href=") + "<a href=".length(), page.length());
                res = tmp2.substring( 0, tmp2.indexOf(">"));
            } else {
                return null;
            }
            int linkUin = 0;
            // A link of this scheme carries a number before the @; a positive number becomes the
            // shared Messenger.lastRecipient with flag 64.
            if( res.startsWith("gg:")) {
                linkUin = ByteUtil.parseInt( res.substring(3, res.indexOf("@")));
                if( linkUin>0) {
                    Messenger.lastRecipient = new Contact( linkUin, null, false);
                    Messenger.lastRecipient.setFlag( 64);
                }
            }

            if( page.indexOf("<img src=")<=0) {
                return null;
            }
            if ( page.indexOf("<img src='") > 0) {
                String tmp = page.substring( page.indexOf("<img src='") + "<img src='".length(), page.length());
                captchaUrl1 = tmp.substring(0, tmp.indexOf("' "));
            } else if( page.indexOf("<img src=\"") > 0) {
                String tmp = page.substring( page.indexOf("<img src=\"") + "<img src=\"".length(), page.length());
                captchaUrl1 = tmp.substring(0, tmp.indexOf("\" "));
            } else if( page.indexOf("<img src=") > 0) {
                String tmp = page.substring( page.indexOf("<img src=") + "<img src=".length(), page.length());
                captchaUrl1 = tmp.substring(0, tmp.indexOf(" "));
            }

            // wartosc atrybutu zaczyna sie za cudzyslowem
            if ( page.indexOf("alt=") > 0) {
                // alt="Ad text" gives Ad text: reading starts five characters after alt=, past the
                // quote, and ends at the next double quote, or else the next single quote. The
                // text replaces an empty link; otherwise it becomes the description of
                // lastRecipient if one is set.
                try {
                    final int offset = page.indexOf("alt=");
                    int offset2 = page.indexOf( "\"", offset + 5);
                    if( offset2==-1) {
                        offset2 = page.indexOf( "'", offset + 5);
                    }
                    String wrd = page.substring( offset + 5, offset2);
                    if ( res.length() == 0) {
                        res = wrd;
                    } else if ( Messenger.lastRecipient != null) {
                        Messenger.lastRecipient.description = wrd;
                    }
                } catch( Exception ex) {}
            }
            // align= is read the same way, starting seven characters after it, and stored
            // lower-cased.
            if( page.indexOf("align=")>0) {
                try {
                    final int offset = page.indexOf("align=");
                    int offset2 = page.indexOf( "\"", offset + 7);
                    if( offset2 == -1) {
                        offset2 = page.indexOf( "'", offset + 7);
                    }
                    argList[2] = page.substring( offset + 7, offset2).toLowerCase();
                } catch( Exception ex) {}
            }

            argList[0] = captchaUrl1;
            argList[1] = res;

        } catch( Exception ex) {
        }

        return argList;
    }

    public final void loadImageLinks( final String serial) {
        // A null result leaves both URLs at their previous values.
        String[] list = loadImageParams( serial);
        if (list == null) {
            return;
        }
        imageUrl = list[0];
        linkUrl = list[1];
    }

    public final void loadCaptchaInfo( final String serial) {
        // A null result leaves the captcha fields at their previous values.
        String[] list = loadImageParams( serial);
        if ( list == null) {
            return;
        }
        captchaImageUrl = list[0];
        captchaLinkUrl = list[1];
        captchaAlign = list[2];
    }

    public static int getBytesIn() {
        return bytesIn;
    }

    public static int getBytesOut() {
        return bytesOut;
    }

    public final boolean isRunning() {
        if (state > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the next whole packet with its 8-byte header, or null when nothing usable arrived.
     * It loops, sleeping 100 ms per pass, until a packet is read or this thread is no longer the
     * receiver. The 32-bit value at header offset 4 is the body length, so a packet is 8 + length
     * bytes. A negative length, a stream ending inside a body, an interrupt or an I/O error
     * disconnects and returns null.
     */
    private byte[] readPacket() {
        byte[] packet = new byte[1];
        boolean waiting = true;
        byte[] header = new byte[8];
        boolean canCheckAvailable = isStreamAvailable(socketInput);
        while (waiting && receiver == Thread.currentThread()) {
            int headerRead = 0;
            try {
                int available;
                if (canCheckAvailable) {
                    available = socketInput.available();
                } else {
                    // bez available(): blokujacy odczyt pierwszego bajtu naglowka
                    try {
                        // Blocks until a byte arrives; headerRead 1 records that the first header
                        // byte is already in place.
                        available = socketInput.read(header, 0, 1);
                        headerRead = 1;
                    } catch (IOException ex) {
                        available = -1;
                    }
                    // end of stream or a failed read while connected: the server closed the connection
                    if (available < 0 && state > 0) {
                        throw new IOException();
                    }
                }
                if (socketInput != null && available > 0) {
                    // Reads the remaining header bytes, never more than available nor past byte 8.
                    // Without available() the count stays 1, so each pass reads one byte; when
                    // polling and no bytes remain before the header is complete, null is returned.
                    for (; headerRead < 8; headerRead += socketInput.read(header, headerRead, available)) {
                        if (canCheckAvailable) {
                            available = socketInput.available();
                        }
                        if (available > 8 - headerRead) {
                            available = 8 - headerRead;
                        }
                        if (available <= 0) {
                            break;
                        }
                    }
                    if (headerRead < 8) {
                        return null;
                    }
                    int length = ByteUtil.readInt(header, 4);
                    if (length < 0) {
                        disconnect(false);
                        return null;
                    }
                    try {
                        int read = 0;
                        // pierwszy pakiet od serwera musi byc typu 1
                        if (!ready) {
                            // handleStatusCode(-1) reports the wrong first packet, and ready stays
                            // false, so the next packet is checked again.
                            if (header[0] != 1) {
                                controller.handleStatusCode(-1);
                                return null;
                            }
                            ready = true;
                        }
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        body.write(header, 0, 8);
                        byte[] chunkBuffer = new byte[128];
                        // The body is read in pieces of up to 128 bytes until length bytes have
                        // arrived; a length of 300 takes at least three reads of 128, 128 and 44.
                        while (read < length) {
                            int chunk = length - read;
                            if (chunk > chunkBuffer.length) {
                                chunk = chunkBuffer.length;
                            }
                            int n = socketInput.read(chunkBuffer, 0, chunk);
                            if (n < 0) {
                                throw new IOException();
                            }
                            body.write(chunkBuffer, 0, n);
                            read += n;
                        }
                        packet = body.toByteArray();
                    } catch (Exception ex) {
                        disconnect(false);
                        return null;
                    }
                    bytesIn += length + 8;
                    bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                    waiting = false;
                }
                // The sleep also follows a successful read, so each packet costs at least 100 ms.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    disconnect(false);
                    return null;
                }
            } catch (IOException ex) {
                disconnect(false);
                return null;
            }
        }
        return packet;
    }

    /**
     * Starts a new SendWorker thread on every call, then appends the packet to pendingPackets,
     * whose notify wakes one thread waiting on that Vector, if any.
     */
    private void dispatchPacket(byte[] packet) {
        SendWorker sender = new SendWorker(this);
        new Thread(sender).start();
        enqueuePacket(packet);
    }

    private boolean enqueuePacket(byte[] packet) {
        synchronized (pendingPackets) {
            pendingPackets.addElement(packet);
            pendingPackets.notify();
        }
        return true;
    }

    /**
     * Writes exactly the length the packet declares, the int at offset 4 plus the 8-byte header,
     * so 16 bytes for a declared length of 8; null is ignored.
     */
    private void sendPacket(byte[] packet) {
        if (packet != null) {
            writePacket(packet, ByteUtil.readInt(packet, 4) + 8);
        }
    }

    /**
     * Writes on the caller's thread. A missing output stream or a failed write ends in
     * disconnect(false), with state set to 0 first on failure. The counter adds the full array
     * length plus 54.
     */
    private void writePacket(byte[] packet, int length) {
        if (socketOutput != null) {
            try {
                socketOutput.write(packet, 0, length);
                socketOutput.flush();
                bytesOut += packet.length;
                bytesOut += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                return;
            } catch (IOException ex) {
                state = 0;
            }
        }
        disconnect(false);
    }

    /**
     * Read when the server's type-1 packet arrives, so it has to be set before then.
     */
    public final void setHashKey(String key) {
        hashKey = key;
    }

    public final void setAuthPassword(String password) {
        authPassword = password;
    }

    /**
     * Used in the lookup URL, image-page URLs and User-agent headers, so it has to be set before
     * those calls.
     */
    public final void setUin(int uin) {
        this.uin = uin;
    }

    public final void setUserName(String name) {
        userName = name;
    }

    public final String getImageUrl() {
        return imageUrl;
    }
    public final String getLinkUrl() {
        return linkUrl;
    }
    public final String getCaptchaImageUrl() {
        return captchaImageUrl;
    }
    public final String getCaptchaLinkUrl() {
        return captchaLinkUrl;
    }

    /**
     * Decodes the bytes from fetchImageBytes; returns null when nothing was fetched or decoding
     * throws.
     */
    public final Image loadImage(String url) {
        byte[] bytes = fetchImageBytes(url);
        Image result = null;
        if (bytes != null) {
            try {
                result = Image.createImage(bytes, 0, bytes.length);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Up to five attempts one second apart, stopping at the first non-null result; the transport
     * follows the same controller flags as requestWithRetry. An empty array counts as success.
     */
    public final byte[] fetchImageBytes(String url) {
        if ( url == null || url.length() == 0) {
            return null;
        }
        byte[] arr = null;
        int count = 0;
        Object wait = new Object();

        while (count < 5 && arr == null) {
            if (controller.autoLogin && controller.showTyping) {
                arr =fetchImageDataFromConnection(url, "1.1");
            } else {
                arr = fetchImageData(url, "1.1");
            }
            count++;
            if (arr == null) {
                try {
                    synchronized (wait) {
                        wait.wait(1000);
                    }
                } catch (Exception ex) {
                }
            }
        }
        return arr;
    }

    private byte[] fetchImageData(String url, String ver) {
        if (url == null) {
            return null;
        }
        byte[] arr = null;
        try {
            final String remaining = url.substring(url.indexOf("/") + 2, url.length());
            final String host = remaining.substring(0, remaining.indexOf("/"));
            final String path = remaining.substring(remaining.indexOf("/"), remaining.length());
            synchronized (lock) {
                if (!sendGet(host, "Accept: image/*", path, ver)) {
                    return null;
                }
                PacketBuffer baos = readResponse(httpInput);
                byte[] reply = baos.getBuffer();
                if (reply != null) {
                    int length = baos.size();
                    // dane obrazka zaczynaja sie za pusta linia
                    int offset = 0;
                    for (; offset < length - 4; offset++) {
                        if (reply[offset] == '\r' && reply[offset + 1] == '\n' && reply[offset + 2] == '\r' && reply[offset + 3] == '\n') {
                            break;
                        }
                    }
                    offset += "\r\n\r\n".length();
                    arr = new byte[length - offset];
                    System.arraycopy(reply, offset, arr, 0, arr.length);
                    baos.close();
                }
                GaduConnection.bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                httpOutput.close();
                httpOutput = null;
                httpInput.close();
                httpInput = null;
            }
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same fetch through HttpConnection, where the body alone is the image, read to getLength or
     * to end of stream; the connection is closed afterwards, and a failed openHttpGet returns
     * null.
     */
    private byte[] fetchImageDataFromConnection(String url, String ver) {
        if (url == null) {
            return null;
        }
        byte[] arr = null;
        try {
            final String remaining = url.substring(url.indexOf("/") + 2, url.length());
            final String host = remaining.substring(0, remaining.indexOf("/"));
            final String path = remaining.substring(remaining.indexOf("/"), remaining.length());
            synchronized (lock) {
                if (!openHttpGet(host, "Accept: image/*", path)) {
                    return null;
                }
                DataInputStream din = new DataInputStream(httpInput);
                int maxLength = (int) httpConnection.getLength();

                if (maxLength > 0) {
                    arr = new byte[maxLength];
                    din.readFully(arr, 0, maxLength);
                } else {	// no length (chunked, say): read to the end
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int ch; (ch = din.read()) != -1; ) {
                        out.write(ch);
                    }
                    arr = out.toByteArray();
                }

                GaduConnection.bytesIn += 54;	// DOLICZ BYTES NAGLOWKINW, TCP, IP ETC
                httpOutput.close();
                httpOutput = null;
                httpInput.close();
                httpInput = null;
                httpConnection.close();
                httpConnection = null;
            }
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean hasServerAddress() {
        try {
            if (hostPort.indexOf(".") == -1 || hostPort.length() <= new String("1.1.1.1:1").length()) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }


    /**
     * Runs while state is above 0 and this thread is still receiver, so startReceiver has to
     * follow a successful connect. Each packet is dispatched by its first byte; unlisted types are
     * ignored, and handler exceptions are swallowed so the loop goes on. Type 11 logs out fully
     * and returns at once, and the login-failure types set state 0, ending the loop at its next
     * check.
     */
    public final void run() {
        Messenger.setStatusText(StartupThread.awaitingServer);

        while (this.state > 0 && this.receiver == Thread.currentThread()) {
            try {
                byte[] buff;
                if ((buff = this.readPacket()) == null) {
                    continue;
                }
                final byte type = buff[0];
                switch (type) {
                    case 1: {
                        // The server seed is folded with hashKey here, and sendLogin later sends
                        // the resulting hashValue.
                        this.sequence = PacketCodec.readUInt32(buff);
                        this.hashValue = GaduConnection.computeHash(this.hashKey.toCharArray(), this.sequence);
                        if ( this.controller != null) {
                            this.controller.reportStatus();
                        }
                        break;
                    }
                    case 3:
                    case 53: {
                        Messenger.clearStatusText();
                        this.state = 1;
                        if ( this.controller != null) {
                            this.controller.onLoginOk();
                        }
                        try {
                            // Exceptions from the PingTask constructor are ignored so that the
                            // receiver keeps running.
                            new PingTask(this);
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    case 9:
                    case 20:
                    case 22: {
                        this.state = 0;
                        if ( this.controller != null) {
                            this.controller.onLoginFailure();
                        }
                        break;
                    }
                    case 10: {
                        try {
                            MessageRecord record;
                            if ( this.controller != null && (record = new PacketCodec().parseMessage( buff)) != null
                                    && record.text != null && record.text.length() > 0) {
                                this.controller.onMessage( record);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    case 11: {
                        this.state = 0;
                        this.disconnect(true);
                        return;
                    }
                    case 14: {
                        PacketCodec codec = new PacketCodec();
                        // Code 1 is a page of search results and also stores where the next page
                        // starts, 2 is a profile, and 3 a save confirmation; other codes, or no
                        // controller, do nothing.
                        int code = codec.parseFmResponse(buff);
                        if ( this.controller != null) {
                            if (code == 1) {
                                this.controller.setLastList( codec.takeEntries());
                                this.nextStart = codec.getNextStart();
                                break;
                            }
                            if (code == 2) {
                                this.controller.applyProfile( codec.takeEntries());
                                break;
                            }
                            if (code == 3) {
                                this.controller.showError(StartupThread.saveOk);
                            }
                        }
                        break;
                    }
                    case 16: {
                        try {
                            // Byte 8, right after the header, is the subtype: 4 is a further part,
                            // 6 the last. The first part is kept whole, header included, and later
                            // parts add only what follows their 9-byte prefix, so the joined
                            // buffer reads as one long packet.
                            switch (buff[8]) {
                                case 4: {
                                    Messenger.setStatusText( StartupThread.importOnGoing);
                                    if ( this.partialPacket == null) {
                                        this.partialPacket = new PacketBuffer(this, buff.length);
                                        this.partialPacket.write( buff);
                                        this.controller.notifyListener( 9, (Object) StartupThread.gettingContacts);
                                    } else {
                                        this.partialPacket.write( buff, 9, buff.length - 9);
                                    }
                                    // Progress goes out only while controller.state is 2; five
                                    // parts report 0, 25, 50, 75 and then 80, the estimate having
                                    // grown from 4 to 5.
                                    if( this.controller.state == 2) {
                                        this.controller.notifyListener( 11, new Integer( this.packetIndex * 100 / this.packetTotal));
                                    }
                                    this.packetIndex++;
                                    if( this.packetIndex > this.packetTotal-1) {
                                        this.packetTotal++;
                                    }
                                    break;
                                }
                                case 6: {
                                    Messenger.setStatusText( StartupThread.importOnGoing);
                                    if ( this.partialPacket == null) {
                                        this.partialPacket = new PacketBuffer(this, buff.length);
                                        this.partialPacket.write( buff);
                                        this.controller.notifyListener( 9, (Object) StartupThread.gettingContacts);
                                    } else {
                                        this.partialPacket.write( buff, 9, buff.length - 9);
                                    }
                                    // On the last part the joined buffer is parsed and released,
                                    // and the index is reset, before the list goes to the
                                    // controller.
                                    System.gc();
                                    Vector vec = new PacketCodec().parseExportList( this.partialPacket.getBuffer());
                                    this.partialPacket.close();
                                    this.partialPacket = null;
                                    System.gc();
                                    Messenger.clearStatusText();
                                    this.packetIndex = 0;
                                    this.controller.notifyListener( 10, null);

                                    this.controller.setImportedContacts( vec);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    case 39: {
                        try {
                            PacketCodec pc = new PacketCodec();
                            pc.parseNotification( buff);
                            if ( this.controller != null && pc.getText()!=null) {
                                this.controller.showNotice( pc.getText(), pc.getUrl());
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    case 50: {
                        try {
                            Vector vec = PacketCodec.parseUserList( buff);
                            if ( this.controller != null && vec != null) {
                                this.controller.queueOffline( vec);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    case 54:
                    case 55: {
                        try {
                            Vector vec =new PacketCodec().parseContactRecords( buff);
                            if ( this.controller != null && vec != null) {
                                // Both types are parsed the same way; type 55 hands over the whole
                                // list, type 54 only its first record.
                                if( type == 55) {
                                    this.controller.queueOutgoing( vec);
                                } else if( type == 54) {
                                    this.controller.queueContact( (Contact)vec.elementAt( 0));
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * receiver is assigned before start, so the new thread passes its own check in run and
     * readPacket, while an older receiver fails that check and stops on its next pass.
     */
    public final void startReceiver() {
        try {
            Thread thread1 = new Thread(this);
            receiver = thread1;
            thread1.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Package-level static accessors give other classes access to this connection's private
     * thread, state, ping interval, packet output stream and queue, and to its send methods.
     */
    static Thread getThread(GaduConnection connection) {
        return connection.thread;
    }

    static void setThread(GaduConnection connection, Thread thread) {
        connection.thread = thread;
    }

    static int getState(GaduConnection connection) {
        return connection.state;
    }

    static int getPingInterval(GaduConnection connection) {
        return connection.pingInterval;
    }

    static OutputStream getSocketOutput(GaduConnection connection) {
        return connection.socketOutput;
    }

    static void dispatch(GaduConnection connection, byte[] packet) {
        connection.dispatchPacket(packet);
    }

    /**
     * Always returns false, whatever the connection's state.
     */
    static boolean isStopped(GaduConnection connection) {
        return false;
    }

    static Vector getQueue(GaduConnection connection) {
        return connection.pendingPackets;
    }

    /**
     * Writes on the caller's thread through writePacket, so a failed write disconnects the
     * session.
     */
    static void writeQueued(GaduConnection connection, byte[] packet, int length) {

        connection.writePacket(packet, length);
    }
}
