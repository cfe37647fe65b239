/*
 * Tests SIP signalling in two groups. The first starts phones through ConfigInitializer and checks
 * registration, unregistration, restart and OPTIONS against a registrar on port 5060 of the
 * loopback address, probing it with raw UDP through exchange() and reach(). The second needs no
 * registrar: it checks digest calculation, message parsing, retransmission and registration
 * refresh against Fake, a UDP responder on port 15090. Every phone made by start() goes into
 * phones, which stopPhones() unregisters and stops after each test; it also resets SipStack.T1,
 * which one test lowers.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.Phones.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** SIP stack and registration; the tests of the first section run against kamailio on 127.0.0.1:5060 (stubs/kamailio.cfg, users 1001-1003 / pass100x). */
class SipTest {
    /**
     * A fresh directory per test, used as user.home for the phones' data.
     */
    @TempDir Path home;
    final List<QuariVia> phones = new ArrayList<>();

    /**
     * Runs even when a test fails, so a later test does not find an earlier phone still registered
     * or its stack running.
     */
    @AfterEach
    void stopPhones() {
        for (QuariVia q : phones) {
            q.API_Unregister(1);
            q.common.sipStack.stop();
        }
        // T1 is static; the retransmission test sets it to 50, and this puts back 500.
        SipStack.T1 = 500;
    }

    /** A phone started the way main does (ConfigInitializer), SIP on 150xx and the API on 196xx. */
    QuariVia start(int n, String... args) {
        // copyOf pads the three fixed lines with nulls up to args.length + 3, and arraycopy then
        // fills those slots; n = 1 gives SIP port 15061 and API port 19601.
        String[] all = Arrays.copyOf(new String[] {"signalingport=" + (15060 + n), "wpapilistenport=" + (19600 + n), "loglevel=5"}, args.length + 3);
        System.arraycopy(args, 0, all, 3, args.length);
        QuariVia phone = Phones.start(home, all);
        phones.add(phone);
        return phone;
    }

    /** kamailio answers, and holds no bindings of earlier runs for 1001-1003 (they would answer for the users). */
    void kamailioRunning() throws Exception {
        // n = 37 (SIP port 15097) gives a phone used only to clear bindings.
        QuariVia q = start(37, "loglevel=1");
        assertTrue(q.API_StartStack());
        // Clears the bindings of users 1001 to 1003 before the tests register them.
        for (int n = 1; n <= 3; n++) Phones.clearBindings(q, n);
        q.common.sipStack.stop();
        // Probes from port 15099; the nanoTime suffixes give each probe a new branch and Call-ID.
        try (DatagramSocket s = new DatagramSocket(15099)) {
            String r = exchange(s, "OPTIONS sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15099;branch=z9hG4bKping" + System.nanoTime()
                    + "\r\nFrom: <sip:t@127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>\r\nCall-ID: ping" + System.nanoTime() + "\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n");
            assertTrue(r != null && r.startsWith("SIP/2.0 200"), "kamailio does not answer on 127.0.0.1:5060; start it: kamailio -f stubs/kamailio.cfg -P /tmp/kamailio-quarivia.pid -Y /tmp -w /tmp");
        }
    }

    static String exchange(DatagramSocket s, String msg) throws IOException {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        // Waits up to 3 s per packet and skips 1xx provisional answers, so the first final answer
        // is returned; a timeout returns null.
        s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", 5060)));
        s.setSoTimeout(3000);
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        try {
            do { s.receive(p); } while (new String(p.getData(), 0, p.getLength()).startsWith("SIP/2.0 1"));
        } catch (SocketTimeoutException e) { return null; }
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    /** What kamailio answers to an OPTIONS for user: 200 from the phone when registered, 480 when not. */
    static String reach(String user) throws Exception {
        try (DatagramSocket s = new DatagramSocket(15098)) {
            String r = exchange(s, "OPTIONS sip:" + user + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15098;branch=z9hG4bK" + System.nanoTime()
                    + "\r\nFrom: <sip:5555@127.0.0.1>;tag=2\r\nTo: <sip:" + user + "@127.0.0.1>\r\nCall-ID: r" + System.nanoTime() + "\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n");
            // Characters 8 to 11 of "SIP/2.0 200 OK" are the status code 200; no answer yields an
            // empty string.
            return r == null ? "" : r.substring(8, 11);
        }
    }

    static boolean notified(QuariVia q, String text) {
        // Reads pollQueue under its lock, as Phones.notes does.
        synchronized (q.common.pollQueue) { return q.common.pollQueue.toString().contains(text); }
    }

    // ---- against kamailio ----

    @Test
    void registersByItselfAtStartAndApiExitUnregisters() throws Exception {
        kamailioRunning();
        // Runs the program in a new JVM with the current java command and class path and its own
        // user.home, so registering at start comes from main itself; output goes to out.txt.
        String java = ProcessHandle.current().info().command().orElse("java");
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "quarivia.QuariVia",
                "serveraddress=127.0.0.1", "username=1001", "password=pass1001", "signalingport=15070", "wpapilistenport=19610")
                .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        try {
            // An OPTIONS to 1001 reaches the phone only while it is bound, so 200 means
            // registered; an exception counts as not yet.
            waitFor("1001 registered by itself", () -> { try { return reach("1001").equals("200"); } catch (Exception e) { return false; } }, 15000);
            try (Socket api = new Socket("127.0.0.1", 19610)) {
                // Sends API_Exit as an HTTP GET to the API port; the process must end within 10 s.
                api.getOutputStream().write("GET /?function=API_Exit HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
                assertTrue(p.waitFor(10, TimeUnit.SECONDS), "program still running after API_Exit");
            }
            // 480 after exit means the binding was removed.
            assertEquals("480", reach("1001"), "still registered after API_Exit");
        } finally {
            // Kills the process if it is still running, including after failed assertions.
            p.destroyForcibly();
        }
    }

    @Test
    void registerThroughApiNotifiesRegistered() throws Exception {
        kamailioRunning();
        QuariVia q = start(1);
        assertTrue(q.API_Register("127.0.0.1", "1002", "pass1002", "", "Second"));
        // The STATUS notification carries -1, the status text and user@server.
        waitFor("STATUS,-1,Registered.", () -> notified(q, "STATUS,-1,Registered.,1002@127.0.0.1"), 5000);
        assertTrue(q.API_IsRegistered());
        assertTrue(q.API_IsOnline());
        assertEquals("sip:1002@127.0.0.1", q.API_GetMySIPURI(false));
        assertEquals("200", reach("1002"));
    }

    @Test
    void connectButtonRegistersAndShowsStatus() throws Exception {
        kamailioRunning();
        QuariVia q = start(2);
        // Fills the window's fields and clicks connect, then waits for label5 to show the status.
        q.field_server.setText("127.0.0.1");
        q.field_username.setText("1003");
        q.field_password.setText("pass1003");
        q.button1.doClick();
        waitFor("status text Registered.", () -> "Registered.".equals(q.label5.getText()), 5000);
    }

    @Test
    void wrongPasswordGivesFailureReason() throws Exception {
        kamailioRunning();
        QuariVia q = start(3);
        // With a wrong password, the 401 is reported as the reason, with and without explanation,
        // and the account state is FAILED.
        q.API_Register("127.0.0.1", "1003", "wrong", "", "");
        waitFor("registration failure", () -> notified(q, "STATUS,-1,Registration failed: 401 Unauthorized"), 5000);
        assertFalse(q.API_IsRegistered());
        assertEquals("401 Unauthorized", q.API_GetRegFailReason(false));
        assertEquals("401 Unauthorized (wrong username or password)", q.API_GetRegFailReason(true));
        assertEquals(Registrar.FAILED, q.API_GetAccountRegState("", "", "1003", "", false, false));
    }

    @Test
    void unregisterThenRegisterAgain() throws Exception {
        kamailioRunning();
        QuariVia q = start(4);
        // Stores the credentials first, so registering needs no parameters.
        q.API_SetCredentials("127.0.0.1", "1002", "pass1002", "", "");
        assertTrue(q.API_RegisterNoParam());
        waitFor("registered", q::API_IsRegistered, 5000);
        assertTrue(q.API_Unregister(1));
        assertFalse(q.API_IsRegistered());
        // Unregistering notifies at once and removes the binding, so the registrar answers 480.
        assertTrue(notified(q, "STATUS,-1,Unregistered."));
        assertEquals("480", reach("1002"));
        assertTrue(q.API_RegisterNoParam());
        waitFor("registered again", q::API_IsRegistered, 5000);
        assertEquals("200", reach("1002"));
    }

    @Test
    void restartStackRegistersAgain() throws Exception {
        kamailioRunning();
        QuariVia q = start(5);
        q.API_Register("127.0.0.1", "1001", "pass1001", "", "");
        waitFor("registered", q::API_IsRegistered, 5000);
        // Empties the notification buffer so the notifications checked afterwards come from the
        // restart.
        q.common.pollQueue.setLength(0);
        assertTrue(q.API_ReStart());
        // The stack is in state 2 as soon as API_ReStart returns; registration follows later,
        // hence the wait.
        assertEquals(2, q.common.sipState);
        waitFor("registered after restart", () -> notified(q, "STATUS,-1,Registered."), 5000);
        // The restart must have notified unregistration and a new start, as well as the new
        // registration.
        assertTrue(notified(q, "STATUS,-1,Unregistered.") && notified(q, "START,sip"));
    }

    @Test
    void capabilityRequestReturnsAllowedMethods() throws Exception {
        kamailioRunning();
        QuariVia a = start(6), b = start(7);
        a.API_Register("127.0.0.1", "1002", "pass1002", "", "");
        waitFor("1002 registered", a::API_IsRegistered, 5000);
        b.API_SetCredentialsMD5("127.0.0.1", "1003", SipStack.md5("1003:127.0.0.1:pass1003"), "127.0.0.1");
        assertTrue(b.API_CapabilityRequest("127.0.0.1", "1002"));
        // A registered user answers 200 with its allowed methods; an unknown user draws 404.
        waitFor("CAPABILITY answer", () -> notified(b, "CAPABILITY,sip:1002@127.0.0.1,200,OK,INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE"), 5000);
        assertTrue(b.API_CapabilityRequest("127.0.0.1", "1009"));
        waitFor("unknown user", () -> notified(b, "CAPABILITY,sip:1009@127.0.0.1,404"), 5000);
    }

    // ---- without kamailio ----

    @Test
    void digestResponseMatchesRfc2617() {
        // The challenge offers auth and auth-int; the expected header shows auth with nonce count
        // 00000001 and cnonce 0a4f113b, and echoes opaque.
        String ch = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
        String a = SipStack.authorization(ch, "GET", "/dir/index.html", "Mufasa", "Circle Of Life", "", "0a4f113b");
        assertTrue(a.contains("response=\"6629fae49393a05397450978507c4ef1\"") && a.contains("nc=00000001") && a.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""), a);
        String ha1 = SipStack.md5("Mufasa:testrealm@host.com:Circle Of Life");
        // An empty password with the HA1 precomputed from user:realm:password must give the same
        // header.
        assertEquals(a, SipStack.authorization(ch, "GET", "/dir/index.html", "Mufasa", "", ha1, "0a4f113b"));
        // Without qop the response uses the older formula and the header carries no qop.
        String old = SipStack.authorization("Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"", "GET", "/dir/index.html", "Mufasa", "Circle Of Life", "", "x");
        assertTrue(old.contains("response=\"670fd8c2df070c60b045671b8b24ff02\"") && !old.contains("qop"), old);
    }

    @Test
    void parsesFoldedCompactHeadersAndMultipleVia() {
        // Compact names v, f, t, i, c and l, a two-value Via line, a quoted comma in the display
        // name, folded CSeq and Subject lines, and a body longer than Content-Length.
        SipStack.Msg m = SipStack.Msg.parse("INVITE sip:1002@127.0.0.1 SIP/2.0\r\n"
                + "v: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKa, SIP/2.0/UDP 10.0.0.2;branch=z9hG4bKb\r\n"
                + "Via: SIP/2.0/UDP 10.0.0.3;branch=z9hG4bKc;rport\r\n"
                + "f: \"A, B\" <sip:1001@127.0.0.1;transport=udp>;tag=xyz\r\n"
                + "t: <sip:1002@127.0.0.1>\r\ni: abc@h\r\nCSeq: 7\r\n  INVITE\r\n"
                + "Subject: first\r\n\tsecond\r\nc: text/plain\r\nl: 5\r\n\r\nhello-extra");
        assertEquals("INVITE", m.method);
        // The comma-separated Via splits into two entries, plus the third Via line.
        assertEquals(3, m.getAll("Via").size());
        assertEquals("z9hG4bKb", SipStack.Msg.param(m.getAll("Via").get(1), "branch"));
        // A parameter without a value reads as empty; an absent one reads as null.
        assertEquals("", SipStack.Msg.param(m.getAll("Via").get(2), "rport"));
        assertEquals("xyz", SipStack.Msg.param(m.get("From"), "tag"));
        // transport sits inside the angle brackets, so it belongs to the URI and is not a From
        // parameter.
        assertNull(SipStack.Msg.param(m.get("From"), "transport"));
        assertEquals("sip:1001@127.0.0.1;transport=udp", SipStack.Msg.uri(m.get("From")));
        assertNull(SipStack.Msg.param(m.get("To"), "tag"));
        assertEquals("abc@h", m.get("Call-ID"));
        assertEquals(7, m.cseq());
        assertEquals("INVITE", m.cseqMethod());
        // Folding joins continuation lines with one space; CSeq becomes 7 INVITE the same way.
        assertEquals("first second", m.get("Subject"));
        // Content-Length 5 cuts the body to hello.
        assertEquals("hello", m.body);
        SipStack.Msg again = SipStack.Msg.parse(m.toString());
        // Printing is stable: parsing toString output and printing again gives the same text, with
        // full header names.
        assertEquals(m.toString(), again.toString());
        assertTrue(m.toString().contains("\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello"));
        // A first line that is neither a request nor a status line gives null.
        assertNull(SipStack.Msg.parse("garbage\r\n\r\n"));
    }

    /** A fake SIP server on 127.0.0.1:15090 that answers each request through fn (null: no answer). */
    static class Fake implements AutoCloseable {
        /**
         * Binding in the field initialiser makes the constructor throw if 15090 is taken.
         */
        final DatagramSocket s = new DatagramSocket(15090);
        final List<SipStack.Msg> got = new CopyOnWriteArrayList<>();
        Fake(Function<SipStack.Msg, String> fn) throws IOException {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[65536];
                // Loops until close(), after which receive throws; IOExceptions are ignored.
                while (!s.isClosed()) try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    SipStack.Msg m = SipStack.Msg.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    // Every received request is kept, answered or not, so tests can count
                    // retransmissions.
                    got.add(m);
                    String r = fn.apply(m);
                    // Replies to the address the request came from.
                    if (r != null) s.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
                } catch (IOException e) { }
            });
            t.setDaemon(true);
            t.start();
        }
        /**
         * Copies Via, From, Call-ID and CSeq from the request and tags To with f; extra must end
         * in CRLF.
         */
        static String answer(SipStack.Msg m, String status, String extra) {
            return "SIP/2.0 " + status + "\r\nVia: " + m.get("Via") + "\r\nFrom: " + m.get("From") + "\r\nTo: " + m.get("To") + ";tag=f\r\nCall-ID: " + m.get("Call-ID")
                    + "\r\nCSeq: " + m.get("CSeq") + "\r\n" + extra + "Content-Length: 0\r\n\r\n";
        }
        public void close() { s.close(); }
    }

    static PhoneCore core(int port) {
        PhoneCore s = new PhoneCore();
        s.signalingPort = port;
        s.logLevel = 1;
        // The stack must start on the given port for the test to go on.
        assertTrue(s.sipStack.start());
        return s;
    }

    @Test
    void retransmitsUntilFinalAnswerAndTimesOut() throws Exception {
        // A short T1 makes retransmissions and the timeout quick enough for the test; stopPhones
        // puts it back.
        SipStack.T1 = 50;
        PhoneCore s = core(15091);
        BlockingQueue<SipStack.Msg> answers = new LinkedBlockingQueue<>();
        // Fake stays silent for the first two copies and answers 200 from the third on, so the
        // stack must retransmit twice.
        try (Fake f = new Fake(m -> ++requestCount[0] >= 3 ? Fake.answer(m, "200 OK", "") : null)) {
            s.sipStack.send(s.sipStack.request("OPTIONS", "sip:127.0.0.1:15090", null), null, (req, res) -> answers.add(res));
            SipStack.Msg res = answers.poll(3, TimeUnit.SECONDS);
            assertEquals(200, res.code);
            assertEquals(3, f.got.size());
            // A large negative count keeps Fake silent for the whole second transaction.
            requestCount[0] = -1000;
            s.sipStack.send(s.sipStack.request("OPTIONS", "sip:127.0.0.1:15090", null), null, (req, r) -> answers.add(r));
            res = answers.poll(5, TimeUnit.SECONDS);
            // With no answer at all, the stack reports 408 to the callback.
            assertEquals(408, res.code);
            int sent = f.got.size();
            // More than six copies were sent; after 300 ms more none arrives, so retransmission
            // ends with the timeout.
            assertTrue(sent > 6, "retransmissions: " + sent);
            Thread.sleep(300);
            assertEquals(sent, f.got.size());
        } finally {
            s.sipStack.stop();
        }
    }
    /**
     * Read by Fake's lambda; JUnit makes a new instance per test, so it starts at 0 in each.
     */
    final int[] requestCount = {0};

    @Test
    void challengeIsAnsweredOnceAndRegistrationRefreshedBeforeExpiry() throws Exception {
        PhoneCore s = core(15092);
        Registrar r = Registrar.main(s);
        r.server = "127.0.0.1:15090";
        r.username = "1001";
        r.password = "secret";
        String ch = "WWW-Authenticate: Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"\r\n";
        // Requests without Authorization, or whose Authorization lacks the digest expected for
        // this nonce and the request's own cnonce, get 401; the rest get 200 listing another
        // client's contact with expires 99 and the phone's own with expires 6.
        try (Fake f = new Fake(m -> m.get("Authorization") == null ? Fake.answer(m, "401 Unauthorized", ch)
                : !m.get("Authorization").contains(SipStack.authorization(ch, "REGISTER", "sip:127.0.0.1:15090", "1001", "secret", "", SipStack.Msg.param(m.get("Authorization"), "cnonce")))
                ? Fake.answer(m, "401 Unauthorized", ch) : Fake.answer(m, "200 OK", "Contact: <sip:other@1.2.3.4>;expires=99, " + m.get("Contact") + ";expires=6\r\n"))) {
            r.register();
            waitFor("registered", () -> r.status == Registrar.REGISTERED, 3000);
            // expires comes from the phone's own Contact (6), not from the other contact (99).
            assertEquals(6, r.expires);
            long at = System.currentTimeMillis();
            // The third request is the refresh after the first REGISTER and its authenticated
            // repeat; it must come later than 700 ms.
            waitFor("refresh", () -> f.got.size() >= 3, 3000);
            assertTrue(System.currentTimeMillis() - at > 700, "refreshed too early");
            SipStack.Msg refresh = f.got.get(2);
            // The refresh keeps the Call-ID and carries CSeq 3, counting on from the first two
            // requests.
            assertEquals(f.got.get(0).get("Call-ID"), refresh.get("Call-ID"));
            assertEquals(3, refresh.cseq());
            // The next refresh is refused, and the registration ends FAILED with the 401 as its
            // reason.
            r.password = "wrong";
            waitFor("failure", () -> r.status == Registrar.FAILED, 5000);
            assertEquals("401 Unauthorized", r.failText(false));
        } finally {
            s.sipStack.stop();
        }
        // 3600 s gives 3240 (90 %), 60 gives 54 and 5 gives 1.
        assertEquals(3240, Registrar.refreshDelay(3600));
        assertEquals(54, Registrar.refreshDelay(60));
        assertEquals(1, Registrar.refreshDelay(5));
    }
}
