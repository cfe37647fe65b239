package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.Phones.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Messages, the voicemail check behind the licence, presence and BLF between 1001 (p1) and 1002 (p2) registered to kamailio on 127.0.0.1:5060; then SMS bodies, refresh and expiry. */
class SubsTest {
    @TempDir static Path home;
    static QuariVia p1, p2;

    /** A phone registered as user 100n; SIP on 1520n, the API on 1975n. */
    static QuariVia start(int n, String... args) throws Exception { return registered(home, n, 15200 + n, 19750 + n, args); }

    @BeforeAll
    static void startPhones() throws Exception {
        // p1 starts with voicemail and 3GPP-form SMS switched on; the voicemail and SMS-format
        // tests rely on these flags.
        p1 = start(1, "voicemail=1", "ims3gpp_sms=1");
        p2 = start(2);
        clearBindings(p1, 3);
    }

    @AfterAll
    static void stopPhones() {
        // The API server is stopped only where one was started, hence the null check.
        for (QuariVia q : new QuariVia[] {p1, p2}) {
            q.API_Unsubscribe();
            q.API_Unregister(1);
            q.common.sipStack.stop();
            if (q.wpapi != null) q.wpapi.stop();
        }
    }

    @BeforeEach
    void fresh() {
        // takeNotifications empties each queue, so notifications left over from an earlier test
        // cannot satisfy this test's waits.
        for (QuariVia q : new QuariVia[] {p1, p2}) q.common.takeNotifications();
    }

    /**
     * The text must run right up to the NEOL end marker, so it cannot match a longer notification
     * that merely starts with it; a timeout message lists the notifications that had arrived.
     */
    static void waitNote(QuariVia q, String text) { waitFor(text + " in " + notes(q), () -> notes(q).contains("WPNOTIFICATION," + text + ",NEOL")); }

    // ---- between the phones ----

    @Test
    void chatIsReceivedAndTheAnswerShowsComposing() throws Exception {
        // This message goes through p1's API socket on port 19751, covering the TCP command path,
        // while the reply below uses the direct method.
        tcp(19751, "API_SendChat,peer=1002,message=hello 1002,msgid=7");
        waitNote(p2, "CHAT,IN,1001,hello 1002");
        waitNote(p1, "CHAT,SENT,1002,7");
        assertTrue(p2.API_SendChatIsComposing(-1, "1001"));
        waitNote(p1, "CHAT,COMPOSING,1002,active");
        assertTrue(p2.API_SendChat(-1, "1001", "", "hi 1001", 8));
        waitNote(p1, "CHAT,IN,1002,hi 1001");
        // The conversation is returned in order, with > marking a sent line and < a received one.
        assertEquals("> hello 1002\r\n< hi 1001\r\n", p1.API_Chat("1002"));
        assertFalse(notes(p1).contains("CHAT,FAILED"), notes(p1));
    }

    @Test
    void smsToAUserNotRegisteredFailsWithItsReason() {
        assertTrue(p1.API_SendSMS(-1, "1003", "are you there", 9));
        // 1003 is not registered, so the FAILED notification carries the message id 9 and the 480
        // reason text from the answer.
        waitNote(p1, "CHAT,FAILED,1003,9,480 Temporarily Unavailable");
    }

    @Test
    void smsIn3gppFormArrivesAsChat() {
        String uni = "5 \u20ac \u4f60\u597d";  // not all in the GSM alphabet: UCS2
        CopyOnWriteArrayList<String> types = new CopyOnWriteArrayList<String>();
        // add returns true, so the && makes the lambda record the Content-Type and then yield
        // false.
        SipStack.Listener spy = m -> types.add(m.get("Content-Type")) && false;
        // The spy is inserted at index 0 so it sees each MESSAGE before any listener that was
        // already in the list.
        p2.common.sipStack.listeners.get("MESSAGE").add(0, spy);
        try {
            assertTrue(p1.API_SendSMS(-1, "1002", uni, 10));
            waitNote(p2, "CHAT,IN,1001," + uni);
            assertTrue(p1.API_SendSMS(-1, "1002", "plain @ text", 11));
            waitNote(p2, "CHAT,IN,1001,plain @ text");
            waitNote(p1, "CHAT,SENT,1002,11");
        } finally {
            // The spy is removed in finally because p2 is shared with the other tests.
            p2.common.sipStack.listeners.get("MESSAGE").remove(spy);
        }
        // Both the UCS2 text and the plain text arrived with the single content type
        // Subscriber.SMS.
        assertEquals(java.util.Set.of(Subscriber.SMS), new java.util.HashSet<String>(types));
    }

    @Test
    void voicemailCheckIsRefusedInDemoMode() {
        assertEquals(0, p1.common.voicemail, "the licence gate clears voicemail in demo mode");
        assertFalse(p1.API_CheckVoicemail(-1));
        // The button takes the same gated path: it logs the licence warning and creates no MWI
        // subscription.
        p1.jButton25.doClick();
        assertTrue(p1.common.logBuffer.toString().contains("WARNING,voicemail " + p1.common.licenseWarning));
        assertFalse(p1.common.subscriber.subs.keySet().toString().contains(Subscriber.MWI));
    }

    @Test
    void watcherSeesPresenceChangeToAway() {
        assertTrue(p1.API_CheckPresence("1002"));
        // p2 first sees p1's subscription as a request, and only after API_NewUser("1001") does p1
        // get the online state.
        waitNote(p2, "PRESENCE,1001,request");
        assertTrue(p2.API_NewUser("1001"));
        waitNote(p1, "PRESENCE,1002,online");
        assertTrue(p2.API_SetPresenceStatus("away"));
        waitNote(p1, "PRESENCE,1002,away");
        assertEquals("away", p2.API_GetPresenceStatus());
        assertEquals("away", p1.API_GetContactPresenceStr("1002"));
        assertEquals("3", p1.API_GetContactPresence("1002"));
        // The chosen status is also stored as the lastpresence setting.
        assertEquals("away", p2.common.getString("lastpresence", ""));
    }

    @Test
    void blfShowsBusyDuringACallThenIdle() {
        assertTrue(p1.API_CheckBLF("1002"));
        waitNote(p1, "BLF,1002,idle");
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitNote(p1, "BLF,1002,ringing");
        // The test waits until p2's line shows the incoming call before accepting it.
        waitFor("ringing", () -> p2.API_GetLineStatus(1) == CallManager.INCOMING);
        assertTrue(p2.API_Accept(-1, -1, 0, -2, -2));
        waitNote(p1, "BLF,1002,busy");
        // Notifications are drained here so the idle wait below can only match the idle that
        // follows the hangup, not the one from before the call.
        p1.common.takeNotifications();
        assertTrue(p1.API_Hangup(-1, ""));
        waitNote(p1, "BLF,1002,idle");
        assertTrue(p1.API_DisableBLF("1002"));
        // The subscription kept under the key dialog 1002 goes away only once it has ended, so the
        // test polls for it.
        waitFor("no BLF subscription", () -> !p1.common.subscriber.subs.containsKey("dialog 1002"));
    }

    @Test
    void wrongInputsAreRefused() {
        assertFalse(p1.API_SendChat(-1, "1002", "", "", 1));
        assertFalse(p1.API_SendChat(-1, "", "", "text", 1));
        assertFalse(p1.API_CheckPresence(""));
        // A peer list holding only a space and a comma names no peer, so it is refused like an
        // empty one.
        assertFalse(p1.API_CheckBLF(" , "));
        assertFalse(p1.API_SetPresenceStatus(""));
        assertEquals("ERROR: no peer", p1.API_Chat(""));
    }

    // ---- SMS bodies, refresh and expiry ----

    @Test
    void smsBodiesAreBuiltAndRead() {
        java.util.HexFormat hex = java.util.HexFormat.of();
        // RP-DATA ref 5, no originator, SMSC +491; SMS-SUBMIT to 1002, PID 0, DCS 7-bit, 10 septets "hellohello" packed
        byte[] b = Subscriber.rpData("sip:1002@127.0.0.1", "+491", "hellohello", 5);
        assertEquals("000500039194f112" + "010504810120" + "0000" + "0ae8329bfd4697d9ec37", hex.formatHex(b));
        assertEquals("hellohello", Subscriber.smsText(b));
        // The last character is a surrogate pair, so the UCS2 round trip must keep both of its
        // halves.
        String uni = "\u00e0 \u20ac \u4f60\ud83d\ude00";
        b = Subscriber.rpData("1002", "", uni, 1);
        assertEquals(8, b[15]);  // DCS: UCS2
        assertEquals(uni, Subscriber.smsText(b));
        // network to MS: RP-DATA from SMSC +491 holding an SMS-DELIVER from 1002 (time stamp, then "hellohello")
        assertEquals("hellohello", Subscriber.smsText(hex.parseHex("01070391" + "94f10018" + "040481012000" + "0000000000000000" + "0ae8329bfd4697d9ec37")));
        assertNull(Subscriber.smsText(hex.parseHex("0307")));  // RP-ACK
    }

    /**
     * Reads datagrams until one's method equals the argument or, for a response, its status code
     * as text does; any other packet, such as a retransmission, is dropped. Each receive waits at
     * most the socket's timeout and then throws.
     */
    static SipStack.Msg receive(DatagramSocket s, String method) throws IOException {
        // 65536 bytes is more than any UDP payload can hold, so no datagram is cut.
        byte[] b = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            s.receive(p);
            SipStack.Msg m = SipStack.Msg.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            if (m != null && method.equals(m.method != null ? m.method : String.valueOf(m.code))) return m;
        }
    }
    static void send(DatagramSocket s, String text, int port) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
    }

    @Test
    void subscriptionIsRefreshedBeforeExpiryAndExpiresWithoutAnswer() throws Exception {
        // No registrar is involved: the socket on 15251 first acts as the presence notifier and
        // later as a watcher of this phone.
        PhoneCore s = new PhoneCore();
        s.signalingPort = 15250;
        assertTrue(s.sipStack.start());
        try (DatagramSocket notifier = new DatagramSocket(15251, InetAddress.getByName("127.0.0.1"))) {
            notifier.setSoTimeout(4000);
            assertTrue(s.subscriber.subscribe(Subscriber.PRESENCE, "x@127.0.0.1:15251"));
            SipStack.Msg sub = receive(notifier, "SUBSCRIBE");
            assertEquals("presence", sub.get("Event"));
            SipStack.Msg ok = SipStack.local(sub, 200, "OK");
            // The 200 sets a To tag, a 2 s Expires and a Contact, and the refresh must reuse that
            // dialog: same Call-ID, tag n1 and a higher CSeq.
            ok.set("To", sub.get("To") + ";tag=n1");
            ok.set("Expires", "2");
            ok.add("Contact", "<sip:x@127.0.0.1:15251>");
            send(notifier, ok.toString(), s.sipStack.port);
            long granted = System.currentTimeMillis();
            // Retransmissions of the first SUBSCRIBE have the same CSeq and are skipped until the
            // refresh arrives.
            SipStack.Msg refresh = receive(notifier, "SUBSCRIBE");
            while (refresh.cseq() == sub.cseq()) refresh = receive(notifier, "SUBSCRIBE");
            long after = System.currentTimeMillis() - granted;
            // With 2 s granted, the refresh must come after 0.7 s but before the 2 s run out.
            assertTrue(after > 700 && after < 2000, "refresh after " + after + " ms");
            assertEquals(sub.get("Call-ID"), refresh.get("Call-ID"));
            assertEquals("n1", SipStack.Msg.param(refresh.get("To"), "tag"));
            assertTrue(refresh.cseq() > sub.cseq());
            // no answer to the refresh: the subscription ends when the 2 s run out
            waitFor("expiry", () -> s.takeNotifications().contains("PRESENCE,x@127.0.0.1:15251,unknown,expired"));
            // After expiry no subscription is left.
            assertTrue(s.subscriber.subs.isEmpty());

            // a watcher of this phone's presence, auto-accepted, gets the state and is ended on expiry
            s.autoAcceptPresenceRequests = 1;
            // This presence must show up in the body of the watcher's first NOTIFY.
            s.lastPresence = "busy";
            // A hand-built SUBSCRIBE with Expires: 1, sent from the socket acting as the watcher.
            send(notifier, "SUBSCRIBE sip:quarivia@127.0.0.1:15250 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15251;branch=z9hG4bKw1\r\nFrom: <sip:w@127.0.0.1>;tag=w1\r\n"
                    + "To: <sip:quarivia@127.0.0.1>\r\nCall-ID: watch1\r\nCSeq: 1 SUBSCRIBE\r\nContact: <sip:w@127.0.0.1:15251>\r\nEvent: presence\r\nExpires: 1\r\nContent-Length: 0\r\n\r\n", s.sipStack.port);
            // Matching Call-ID watch1 shows that the 200 answers this SUBSCRIBE.
            assertEquals("watch1", receive(notifier, "200").get("Call-ID"));
            SipStack.Msg n = receive(notifier, "NOTIFY");
            assertTrue(n.get("Subscription-State").startsWith("active"), n.toString());
            assertEquals("busy", Subscriber.presenceOf(n.body));
            while (!n.get("Subscription-State").startsWith("terminated")) n = receive(notifier, "NOTIFY");
            // When the 1 s expires the phone sends a final NOTIFY with reason timeout and forgets
            // the watcher.
            assertEquals("terminated;reason=timeout", n.get("Subscription-State"));
            assertTrue(s.subscriber.watchers.isEmpty());
        } finally {
            s.sipStack.stop();
        }
    }
}
