/*
 * Starts one phone with its API server on TCP 19501 and TLS 19502, plus a loopback HTTP server on
 * 19590, then drives every transport against it: plain command lines, HTTP GET and POST with XML,
 * SOAP and JSON answers, WebSocket, TLS, UDP and an outbound connection. Tests that need other
 * settings start extra phones on their own ports and stop them in finally blocks. The HTTP server
 * records each request in hits, which tests search to prove that outbound HTTP, remote files,
 * extern API calls and provisioning really left the phone. Reads stop once an expected token
 * arrives or five seconds pass.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The API server as the program starts it (InitJSObj: new WpApiServer(settings), startThreads()), driven by clients of each kind. */
class ApiServerTest {
    /**
     * JUnit makes one directory for the whole class, and each phone gets its own subdirectory by
     * name, so files, contacts and settings of different instances never mix.
     */
    @TempDir static Path dir;
    /**
     * Shared by all tests in no fixed order, so its lists, contacts and files carry over between
     * tests; tests that compare a whole list reset it first.
     */
    static QuariVia phone;          // TCP 19501, TLS 19502
    static HttpServer http;         // a local HTTP server for the HTTP functions
    /**
     * Synchronized because the HttpServer handler threads add entries while test threads read
     * them.
     */
    static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Sets every port and the connect address on the PhoneCore before InitJSObj, which starts the
     * API server, so the server comes up with these values; attach pairs the two objects before
     * anything is configured.
     */
    static QuariVia start(String name, int tcp, int tls, int udp, String connectTo) {
        QuariVia p = new QuariVia();
        PhoneCore c = new PhoneCore();
        c.attach(p);
        // Each phone's data directory is a subdirectory named after it, given a trailing separator
        // and created before the phone starts.
        c.dataDir = dir.resolve(name) + File.separator;
        new File(c.dataDir).mkdirs();
        c.apiTcpPort = tcp;
        c.apiTlsPort = tls;
        c.apiUdpPort = udp;
        c.apiConnectAddress = connectTo;
        p.InitJSObj();
        return p;
    }

    @BeforeAll
    static void startAll() throws Exception {
        phone = start("a", 19501, 19502, 0, "");
        // Bound to loopback on a fixed port that the URLs in the HTTP, remote-file, extern API and
        // provisioning tests point to.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 19590), 0);
        // The root context answers "answer:METHOD:body", so a GET with no body answers
        // "answer:GET:", and a POST of "a=1" answers "answer:POST:a=1".
        http.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            hits.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            byte[] b = ("answer:" + ex.getRequestMethod() + ":" + body).getBytes(StandardCharsets.UTF_8);
            // Any path containing "missing" gets a 404 with the same body, which the phone must
            // turn into an error text.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        // HttpServer routes each request to the longest matching context, so /prov requests reach
        // this handler instead of the root one; the body is a settings text whose serveraddress
        // line the provisioning test expects to be applied.
        http.createContext("/prov", ex -> {
            hits.add("GET " + ex.getRequestURI());
            byte[] b = "# provisioned\r\nserveraddress=127.0.0.1:5060\r\n".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
    }

    @AfterAll
    static void stopAll() {
        http.stop(0);
        // Guarded because the server object may be absent if startup did not create it.
        if (phone.wpapi != null) phone.wpapi.stop();
    }

    /**
     * The five-second read timeout makes a missing answer end the read instead of hanging the
     * test.
     */
    static Socket connect(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        return s;
    }

    /** Reads until the text holds token (or the time is up); answers all that was read. */
    static String readUntil(InputStream in, String token) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[65536];
        long end = System.currentTimeMillis() + 5000;
        // The token is searched in all the text read so far, so a token split across two reads is
        // still found.
        while (!sb.toString().contains(token) && System.currentTimeMillis() < end) {
            int n;
            // A timeout ends the loop and returns what was read, so callers fail on their content
            // assertion instead of an exception.
            try { n = in.read(b); } catch (SocketTimeoutException e) { break; }
            if (n < 0) break;
            sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Opens a new connection for each request and closes it once the token has arrived.
     */
    static String tcp(int port, String request, String token) throws IOException {
        try (Socket s = connect(port)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return readUntil(s.getInputStream(), token);
        }
    }

    static String post(String type, String body, String token) throws IOException {
        // Content-Length is the body's char count, which equals its byte count only for ASCII
        // bodies; every caller passes ASCII.
        return tcp(19501, "POST / HTTP/1.1\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body, token);
    }

    // ---- a small WebSocket client (RFC 6455, client side) ----
    static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==", ACCEPT = "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=";

    /**
     * Reads the answer one byte at a time and stops at the blank line after the headers, so any
     * frame bytes that follow stay in the stream for readFrame.
     */
    static String handshake(Socket s) throws IOException {
        s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: " + KEY + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder sb = new StringBuilder();
        InputStream in = s.getInputStream();
        while (!sb.toString().endsWith("\r\n\r\n")) sb.append((char) in.read());
        return sb.toString();
    }

    /**
     * Client frames must be masked under RFC 6455, here with the fixed mask 1,2,3,4. Payloads of
     * 126 bytes or more use the 16-bit extended length, so payloads must stay under 65536 bytes.
     * For example, frame(9, true, "pi") gives 0x89, 0x82, the mask, then 'p'^1 and 'i'^2.
     */
    static byte[] frame(int opcode, boolean fin, String text) {
        byte[] p = text.getBytes(StandardCharsets.UTF_8), m = {1, 2, 3, 4};
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write((fin ? 0x80 : 0) | opcode);
        if (p.length < 126) f.write(0x80 | p.length);
        else { f.write(0x80 | 126); f.write(p.length >> 8); f.write(p.length & 0xff); }
        f.write(m, 0, 4);
        // i & 3 cycles through the four mask bytes.
        for (int i = 0; i < p.length; i++) f.write(p[i] ^ m[i & 3]);
        return f.toByteArray();
    }

    /** One server frame: "opcode:payload". */
    static String readFrame(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int b0 = d.readUnsignedByte(), len = d.readUnsignedByte();
        // RFC 6455 forbids masking in server frames, so the mask bit must be clear.
        assertEquals(0, len & 0x80, "server frames are not masked");
        // Length 126 means a 2-byte unsigned length follows and 127 an 8-byte one, which is cast
        // to int here.
        if (len == 126) len = d.readUnsignedShort();
        else if (len == 127) len = (int) d.readLong();
        byte[] p = new byte[len];
        d.readFully(p);
        // Only the low four bits, the opcode, are kept; the FIN bit is dropped. A text frame with
        // "ws" reads as "1:ws" and a pong to ping "pi" as "10:pi".
        return (b0 & 0x0f) + ":" + new String(p, StandardCharsets.UTF_8);
    }

    static String readFramesUntil(InputStream in, String token) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().contains(token)) sb.append(readFrame(in)).append('|');
        return sb.toString();
    }

    // ---- transports ----

    @Test
    void tcpCommandForms() throws Exception {
        // Comma and ampersand are both accepted between the function name and its parameters.
        assertTrue(tcp(19501, "API_TestEcho,echo=comma\r\n", "comma").contains("comma"));
        assertTrue(tcp(19501, "API_TestEcho&echo=amp\r\n", "amp").contains("amp"));
        assertTrue(tcp(19501, "extcmd_test\r\n", "eov").startsWith("OK: extcmd_test version:"));
        // The block form carries the function and each parameter in BOFLINE/EOFLINE pairs; two
        // blocks in one write must both be answered, each with an APIREQUEST line naming the
        // function and its APIRESULT.
        String block = "BOFCOMMAND BOFLINE function=API_TestEcho EOFLINE BOFLINE echo=one EOFLINE EOFCOMMAND";
        String two = tcp(19501, block + block.replace("one", "two") + "\r\n", "APIRESULT:two");
        assertTrue(two.contains("APIREQUEST:API_TestEcho") && two.contains("APIRESULT:one") && two.contains("APIRESULT:two"), two);
        // The command is split over two writes with a pause between them, so it only works if the
        // server joins the pieces before acting on the line.
        try (Socket s = connect(19501)) {
            OutputStream o = s.getOutputStream();
            o.write("API_TestEc".getBytes());
            o.flush();
            Thread.sleep(300);
            o.write("ho,echo=split\r\n".getBytes());
            assertTrue(readUntil(s.getInputStream(), "split").contains("split"));
        }
        assertTrue(tcp(19501, "API_NoSuchThing\r\n", "\n").startsWith("ERROR: no such function API_NoSuchThing"));
    }

    @Test
    void httpGetPostAndTheirAnswers() throws Exception {
        // The query is URL-decoded, so "hello%20web" echoes as the 9 bytes of "hello web", and
        // Content-Length says 9.
        String r = tcp(19501, "GET /?function=API_TestEcho&echo=hello%20web HTTP/1.1\r\nHost: x\r\n\r\n", "hello web");
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n"), r);
        assertTrue(r.contains("Content-Length: 9\r\n") && r.endsWith("\r\n\r\nhello web"), r);
        // %C3%A9 decodes as UTF-8 to é, giving 4 characters but 5 bytes, so Content-Length must
        // count bytes.
        r = tcp(19501, "GET /?function=API_TestEcho&echo=caf%C3%A9 HTTP/1.1\r\n\r\n", "caf\u00e9");
        assertTrue(r.contains("Content-Length: 5\r\n") && r.endsWith("\r\n\r\ncaf\u00e9"), r);
        // The body "function=API_TestEcho&echo=po" is 9 + 12 + 6 + 2 = 29 bytes, which matches the
        // header.
        r = tcp(19501, "POST / HTTP/1.1\r\nHost: x\r\nContent-Length: 29\r\n\r\nfunction=API_TestEcho&echo=po", "\r\n\r\npo");
        assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.endsWith("\r\n\r\npo"), r);
        // The request Content-Type chooses the answer format: text/xml gives an mvapianswer
        // document with code and unescaped text, SOAP gives an envelope with m: fields, JSON gives
        // an indented object with escaped quotes and CRLF lines.
        r = post("text/xml", "function=API_TestEcho&echo=<v>x</v>", "</mvapianswer>");
        assertTrue(r.contains("Content-Type: text/xml") && r.contains("<code>200</code>") && r.contains("<text><v>x</v></text>"), r);
        r = post("application/soap+xml", "function=API_TestEcho&echo=<v>s</v>", "</soap:Envelope>");
        assertTrue(r.contains("<m:text><v>s</v></m:text>") && r.contains("<m:frequest>API_TestEcho</m:frequest>"), r);
        r = post("application/json", "function=API_TestEcho&echo={\"v\":\"j\"}", "\n}\r\n");
        assertTrue(r.contains("Content-Type: application/json") && r.endsWith("\r\n\r\n{\r\n  \"code\": 200,\r\n  \"text\": \"{\\\"v\\\":\\\"j\\\"}\",\r\n  \"frequest\": \"API_TestEcho\"\r\n}\r\n"), r);
        // A failing function still gets an answer in the requested format, with code 499 and the
        // error text.
        r = post("text/xml", "function=API_LoadFile&filename=<v>nothere</v>", "</mvapianswer>");
        assertTrue(r.contains("<code>499</code>") && r.contains("ERROR: file not found"), r);
        assertTrue(tcp(19501, "GET /crossdomain.xml HTTP/1.1\r\n\r\n", "</cross-domain-policy>").contains("allow-access-from domain=\"*\""));
        assertTrue(tcp(19501, "GET /favicon.ico HTTP/1.1\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 404"));
        // An unknown function over HTTP/1.0 is answered 404 in the request's own HTTP version.
        assertTrue(tcp(19501, "GET /?function=API_Nope HTTP/1.0\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.0 404 Not found"));
    }

    @Test
    void webSocketCommandsAndNotifications() throws Exception {
        try (Socket s = connect(19501)) {
            String hs = handshake(s);
            // The Accept value must be the one RFC 6455 derives from KEY, or clients reject the
            // upgrade.
            assertTrue(hs.startsWith("HTTP/1.1 101") && hs.contains("Sec-WebSocket-Accept: " + ACCEPT), hs);
            OutputStream o = s.getOutputStream();
            InputStream in = s.getInputStream();
            o.write(frame(1, true, "API_TestEcho,echo=ws"));
            assertTrue(readFramesUntil(in, "1:ws|").contains("1:ws|"));
            // Notifications posted inside the phone are pushed to the WebSocket client as text
            // frames with a WPNOTIFICATION prefix and a NEOL end.
            phone.common.postNotification("TESTNOTE,1", 0);
            assertTrue(readFramesUntil(in, "TESTNOTE").contains("1:WPNOTIFICATION,TESTNOTE,1,NEOL \r\n"));
            // A ping (opcode 9) must be answered by a pong (opcode 10) carrying the same payload.
            o.write(frame(9, true, "pi"));
            readFramesUntil(in, "10:pi|");
            // A text frame without FIN followed by a continuation frame (opcode 0) with FIN must
            // be joined into one command before it runs.
            o.write(frame(1, false, "API_TestEcho,"));                         // fragmented message
            o.write(frame(0, true, "echo=frag"));
            readFramesUntil(in, "1:frag|");
            // The 300 x's push the payload past 125 bytes into the 16-bit length form, and the
            // frame is written in two pieces with a pause between them.
            byte[] f = frame(1, true, "API_TestEcho,echo=" + "x".repeat(300));   // one frame over two reads
            o.write(f, 0, 100);
            o.flush();
            Thread.sleep(300);
            o.write(f, 100, f.length - 100);
            readFramesUntil(in, "1:" + "x".repeat(300) + "|");
            phone.API_SaveFile("big.txt", "y".repeat(30000));                     // an answer over maxPacketSize
            o.write(frame(1, true, "API_LoadFile,filename=big.txt"));
            // The 30000-character answer must arrive split into text frames, here one of 19000
            // characters and one of 11000.
            assertTrue(readFramesUntil(in, "|1:" + "y".repeat(11000) + "|").contains("1:" + "y".repeat(19000) + "|1:" + "y".repeat(11000) + "|"));
            // A close frame is echoed back, after which the server closes the socket, so the next
            // read returns -1.
            o.write(frame(8, true, ""));
            readFramesUntil(in, "8:|");
            assertEquals(-1, in.read());
        }
    }

    /**
     * Accepts any certificate chain, so the handshake works without a trust store; the test then
     * checks the certificate's subject itself.
     */
    static SSLContext trustAll() throws Exception {
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            public void checkClientTrusted(java.security.cert.X509Certificate[] x, String a) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] x, String a) { }
        }}, null);
        return c;
    }

    @Test
    void tlsWithTheBundledKeyStore() throws Exception {
        SSLSocketFactory f = trustAll().getSocketFactory();
        try (SSLSocket s = (SSLSocket) f.createSocket("127.0.0.1", 19502)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("GET /?function=API_TestEcho&echo=secure HTTP/1.1\r\n\r\n".getBytes());
            assertTrue(readUntil(s.getInputStream(), "secure").startsWith("HTTP/1.1 200"));
            // The server's own certificate must have the subject CN=localhost.
            assertTrue(s.getSession().getPeerCertificates()[0].toString().contains("CN=localhost"));
        }
        try (SSLSocket s = (SSLSocket) f.createSocket("127.0.0.1", 19502)) {
            s.setSoTimeout(5000);
            assertTrue(handshake(s).contains(ACCEPT));
            s.getOutputStream().write(frame(1, true, "API_TestEcho,echo=wss"));
            assertEquals("1:wss", readFrame(s.getInputStream()));
        }
        // When the TCP and TLS ports are the same, only the TLS server is created on that port.
        QuariVia same = start("e", 19541, 19541, 0, "");                      // TLS takes the port, TCP is skipped
        try {
            assertNotNull(same.wpapi.tlsServer);
            assertNull(same.wpapi.tcpServer);
        } finally { same.wpapi.stop(); }
    }

    @Test
    void udpAnswersGoToTheSender() throws Exception {
        // Only UDP is configured here, on 19521.
        QuariVia u = start("u", 0, 0, 19521, "");
        try (DatagramSocket d = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            d.setSoTimeout(5000);
            byte[] req = "API_TestEcho,echo=overudp".getBytes();
            d.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), 19521));
            String got = "";
            // Datagrams without the echoed text are skipped, so other traffic arriving first does
            // not fail the test.
            while (!got.contains("overudp")) {
                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                d.receive(p);
                got = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            }
            // Once a request has come in, later notifications go to the same sender, and the next
            // datagram must carry this one.
            u.common.postNotification("UDPNOTE,1", 0);
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            d.receive(p);
            assertTrue(new String(p.getData(), 0, p.getLength()).contains("UDPNOTE,1"));
        } finally { u.wpapi.stop(); }
    }

    @Test
    void outboundConnectionAndReconnect() throws Exception {
        try (ServerSocket ss = new ServerSocket(19531, 5, InetAddress.getByName("127.0.0.1"))) {
            ss.setSoTimeout(5000);
            // The phone itself connects out to the address given; the test plays the peer and
            // sends it commands over the accepted socket.
            QuariVia o = start("o", 0, 0, 0, "127.0.0.1:19531");
            try {
                // The second accept only succeeds if the phone reconnects after the test closes
                // the first connection.
                for (String word : new String[] {"first", "again"}) {
                    try (Socket s = ss.accept()) {
                        s.setSoTimeout(5000);
                        s.getOutputStream().write(("API_TestEcho,echo=" + word + "\r\n").getBytes());
                        assertTrue(readUntil(s.getInputStream(), word).contains(word));
                    }
                }
            } finally { o.wpapi.stop(); }
        }
    }

    // ---- the API functions ----

    @Test
    void filesStayInTheDataDirectory() throws Exception {
        // Saved files stay in the phone's data directory: an empty name or one with path parts is
        // refused on save and load.
        assertTrue(phone.API_SaveFile("notes.txt", "hello file"));
        assertEquals("hello file", phone.API_LoadFile("notes.txt"));
        assertFalse(phone.API_SaveFile("", "x"));
        assertFalse(phone.API_SaveFile("../outside.txt", "x"));
        assertTrue(phone.API_LoadFile("../../etc/passwd").startsWith("ERROR: invalid file name"));
        assertTrue(tcp(19501, "API_TestEcho,echo=mode\r\n", "mode").contains("mode"));
        // extcmd_savedata stores the text between BOFFILE and EOFFILE under the name with .wpd
        // added; loaddata reads it back by the bare name.
        String r = tcp(19501, "extcmd_savedata=memo BOFFILEsaved over tcpEOFFILE\r\n", "\n");
        assertTrue(r.startsWith("OK: file save as memo.wpd"), r);
        assertTrue(tcp(19501, "extcmd_loaddata=memo\r\n", "tcp").startsWith("saved over tcp"));
        assertTrue(tcp(19501, "extcmd_loaddata=../../x\r\n", "\n").startsWith("ERROR: invalid file name: ../../x.wpd"));
    }

    @Test
    void contactsAreStoredWithTheSettings() throws Exception {
        // Contacts are lines of key=value pairs joined by ';'.
        assertTrue(phone.API_SetContacts("name=Ann;sip=1001;phone=+3611\r\nname=Bob;sip=1002"));
        assertTrue(phone.API_AddContact("name=Cy;sip=1003;speeddial=3"));
        assertTrue(tcp(19501, "API_SetContactPhone,name=Bob,param=+3622\r\n", "\n").startsWith("OK"));
        assertEquals("Bob", phone.API_GetContactName("+3622"));
        // Name lookup ignores case, so "cy" finds Cy.
        assertTrue(tcp(19501, "API_GetContactSIP,name=cy\r\n", "\n").startsWith("1003"));
        assertEquals("3", phone.API_GetContactSpeedDial("1003"));
        assertTrue(phone.API_DelContact("Ann"));
        assertFalse(phone.API_DelContact("Ann"));
        assertTrue(phone.API_SetContact("Dee", "sip=1004"));
        // The stored text lists name, sip, phone and speeddial in that order for each contact,
        // with empty values kept.
        String all = "name=Bob;sip=1002;phone=+3622;speeddial=\r\nname=Cy;sip=1003;phone=;speeddial=3\r\nname=Dee;sip=1004;phone=;speeddial=\r\n";
        assertEquals(all, phone.API_GetContacts());
        // A new PhoneCore reading the same directory proves the contacts were saved with the
        // settings.
        PhoneCore next = new PhoneCore();
        next.dataDir = phone.common.dataDir;
        next.loadStored();
        assertEquals(all, next.getString("contacts", ""));
    }

    @Test
    void blockAndAllowLists() throws Exception {
        // Cleared first because the shared phone keeps its list between tests.
        phone.API_SetBlacklist("");
        assertTrue(tcp(19501, "API_AddToBlacklist,str=1666\r\n", "\n").startsWith("OK: API_AddToBlacklist succeed"));
        assertTrue(phone.API_AddToBlacklist("1777"));
        // Adding a number already listed still returns true but stores it once; a blank entry is
        // refused.
        assertTrue(phone.API_AddToBlacklist("1666"));
        assertFalse(phone.API_AddToBlacklist(" "));
        assertEquals("1666,1777", phone.API_GetBlacklist());
        assertEquals("1666,1777", phone.common.blacklist);
        assertTrue(phone.API_SetWhitelist("1001") && phone.API_AddToWhitelist("1002"));
        assertEquals("1001,1002", phone.common.getString("whitelist", ""));
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), and joins the results, since each
     * poll returns a notification only once.
     */
    static String pollUntil(QuariVia p, String token) throws InterruptedException {
        String all = "";
        for (int i = 0; i < 100 && !all.contains(token); i++, Thread.sleep(50)) all += p.API_Poll();
        return all;
    }

    @Test
    void httpRequestsAndRemoteFiles() throws Exception {
        assertTrue(tcp(19501, "API_HTTPGet,url=http://127.0.0.1:19590/get\r\n", "\n").startsWith("answer:GET:"));
        assertEquals("answer:POST:a=1", phone.API_HTTPPost("http://127.0.0.1:19590/p", "a=1"));
        assertEquals("answer:POST:x", phone.API_HTTPReq("http://127.0.0.1:19590/r", "x"));
        // An HTTP error status becomes an "ERROR: HTTP 404" text instead of the body.
        assertTrue(phone.API_HTTPGet("http://127.0.0.1:19590/missing").startsWith("ERROR: HTTP 404"));
        assertTrue(phone.API_HTTPGet("").startsWith("ERROR"));
        // The async request returns OK at once; its answer arrives later as an HTTPANSWER
        // notification carrying the URL and body.
        assertTrue(phone.API_HTTPReqAsync("http://127.0.0.1:19590/async", "").startsWith("OK"));
        assertTrue(pollUntil(phone, "HTTPANSWER").contains("HTTPANSWER,http://127.0.0.1:19590/async,answer:GET:,NEOL"));
        // These are static and so shared by every phone; the finally block clears them so other
        // tests are not affected.
        PhoneCore.fileTransferUrl = "http://127.0.0.1:19590/upload";
        PhoneCore.fileTransferWeb = "http://127.0.0.1:19590/files/";
        try {
            assertTrue(phone.API_SaveFileRemote("r.txt", "remote data"));
            // An upload is a POST of the content to the upload URL with the file name as a query
            // parameter; a download is a GET of the web base plus the name.
            assertTrue(hits.contains("POST /upload?filename=r.txt remote data"));
            assertEquals("answer:GET:", phone.API_LoadFileRemoteSync("r.txt"));
            assertTrue(hits.contains("GET /files/r.txt "));
            assertFalse(phone.API_SaveFileRemote("", "x"));
        } finally { PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb = ""; }
    }

    @Test
    void externApiFiresOnMatchingNotifications() throws Exception {
        // The entry fires only for notifications whose event is STATUS and whose text contains the
        // filter, case ignored. "[event]" in the URL is replaced by the whole URL-encoded
        // notification. The STATUS Connected note lacks the filter and the CHAT note has the wrong
        // event, so exactly one request must arrive.
        PhoneCore.ExternApiEntry e = phone.common.createExternApi(-1);       // as applyConfig makes them
        e.url = "http://127.0.0.1:19590/ext?ev=[event]";
        e.event = "STATUS";
        e.filter = "ringing";
        try {
            phone.common.postNotification("STATUS,1,Connected,1002", 0);
            phone.common.postNotification("CHAT,1002,Ringing", 0);
            phone.common.postNotification("STATUS,1,Ringing,1002", 0);
            for (int i = 0; i < 100 && !hits.toString().contains("/ext"); i++) Thread.sleep(50);
            // The extra wait gives any unwanted second request time to arrive before the list is
            // checked.
            Thread.sleep(200);
            List<String> ext = new ArrayList<String>();
            for (String h : hits.toArray(new String[0])) if (h.contains("/ext")) ext.add(URLDecoder.decode(h, "UTF-8"));
            assertEquals(List.of("GET /ext?ev=STATUS,1,Ringing,1002 "), ext);
        } finally { phone.common.externApis.clear(); }
    }

    @Test
    void provisioningSetsTheServerAddress() {
        // The provisioning URL is set first; provisioning then requests it with ?opcode= added,
        // applies the serveraddress line from the answer and stores the opcode as lastopcode.
        phone.common.setParam("provisioningurl", "http://127.0.0.1:19590/prov", true, 2, false);
        phone.common.provisionFromServer("acme", true, false, 1);
        assertEquals("127.0.0.1:5060", phone.common.provisionedAddr);
        assertTrue(hits.contains("GET /prov?opcode=acme"));
        assertEquals("acme", phone.common.getString("lastopcode", ""));
    }

    @Test
    void licenceKeyIsCheckedForItsFormOnly() {
        // Only the key's form decides acceptance. A short key sets status 1 and reports expiry,
        // while a four-group key sets status 2 and saves it as text; neither changes the licence
        // level, and isLicenseOk stays false.
        int level = phone.common.licenseLevel;
        assertFalse(phone.API_EnterLicKey("short"));
        assertEquals(1, phone.common.licenseStatus);
        assertTrue(phone.API_LcExpired());
        assertTrue(phone.API_EnterLicKey("ABCD-EFGH-IJKL-MNOP"));
        assertEquals(2, phone.common.licenseStatus);
        assertEquals("2", phone.common.getString("licensestatus", ""));
        assertEquals(level, phone.common.licenseLevel);
        assertFalse(PhoneCore.isLicenseOk());
        assertTrue(phone.API_HasLicenseLimit());
    }

    @Test
    void deviceIdIsMadeOnceAndKept() {
        // The ID is 36 characters, is made on first call, is returned unchanged after that and is
        // stored under deviceid.
        String id = phone.API_GetDeviceID();
        assertEquals(36, id.length());
        assertEquals(id, phone.API_GetDeviceID());
        assertEquals(id, phone.common.getString("deviceid", ""));
    }

    // ---- notifications ----

    @Test
    void notificationsAreCachedForTheNextClientAndPolledOnce() throws Exception {
        // A separate phone with only TCP on 19511, so its cache of notifications has not been read
        // by any client yet.
        QuariVia c = start("c", 19511, 0, 0, "");
        try {
            c.afterstartdone = true;
            c.common.postNotification("CACHED,1", 0);
            // A notification posted before any client connects is delivered to the first client,
            // after the START,api note.
            String r = tcp(19511, "API_Test\r\n", "CACHED,1");
            assertTrue(r.contains("WPNOTIFICATION,START,api,NEOL \r\n"), r);
            assertTrue(r.indexOf("START,api") < r.indexOf("WPNOTIFICATION,CACHED,1,NEOL"), r);
            // Poll returns the cached notification once; a second poll no longer has it.
            assertTrue(c.API_Poll().contains("WPNOTIFICATION,CACHED,1,NEOL \r\n"));
            assertFalse(c.API_Poll().contains("CACHED"));
            assertTrue(c.API_JSSendTest(3));
            // API_JSSendTest(3) posts a TEST notification with the number twice, which PollSync
            // then returns.
            assertTrue(c.API_PollSync().contains("WPNOTIFICATION,TEST,3,3,NEOL"));
        } finally { if (c.wpapi != null) c.wpapi.stop(); }
    }
}
