package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.Phones.*;

import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Calls between phones registered to kamailio on 127.0.0.1:5060 (stubs/kamailio.cfg): 1001 (p1), 1002 (p2), 1003 (p3, autoaccept). */
class CallTest {
    @TempDir static Path home;
    static QuariVia p1, p2, p3;

    /** A phone registered as user 100n; SIP on 1510x, the API on 1965x. */
    static QuariVia start(int n, String... args) throws Exception { return registered(home, n, 15099 + n, 19649 + n, args); }

    @BeforeAll
    static void startPhones() throws Exception {
        p1 = start(1, "dtmfmode=1", "allowcallredirect=1");
        p2 = start(2, "displayname=Second");
        // p3 answers by itself, so transfer and forward tests need no API_Accept on it.
        p3 = start(3, "autoaccept=true");
    }

    @AfterAll
    static void stopPhones() {
        for (QuariVia q : new QuariVia[] {p1, p2, p3}) {
            // Unregisters before stopping the SIP stack so the server drops the registration.
            q.API_Unregister(1);
            q.common.sipStack.stop();
            if (q.wpapi != null) q.wpapi.stop();
        }
    }

    @BeforeEach
    void fresh() {
        for (QuariVia q : new QuariVia[] {p1, p2, p3}) {
            q.API_SetLine(1);
            // Drains old notifications so notes() only shows what this test caused.
            q.common.takeNotifications();
        }
    }

    @AfterEach
    void hangUpAll() {
        // Line -2 is passed to every phone; the wait then blocks until no phone has an active or
        // pending call.
        for (QuariVia q : new QuariVia[] {p1, p2, p3}) q.API_Hangup(-2, "");
        waitFor("no calls left", () -> !busy(p1) && !busy(p2) && !busy(p3));
        // Undoes the blacklist and custom header that single tests set on the shared phones.
        p2.API_SetBlacklist("");
        p1.API_SetSIPHeader(-1, "");
    }

    static boolean busy(QuariVia q) { return q.common.isCallActive() || q.common.isCallPending(); }

    static void waitNote(QuariVia q, String text) { waitFor(text + " in " + notes(q), () -> notes(q).contains(text)); }
    /** The status texts posted for a line, in order (a new API client gets the current one again: repeats dropped). */
    static List<String> states(QuariVia q, int line) {
        List<String> l = new ArrayList<>();
        // Keeps the fourth comma field of each STATUS note for the line, so
        // "WPNOTIFICATION,STATUS,1,Ringing,1001,,2," gives "Ringing"; a state equal to the one
        // before it is skipped.
        for (String n : notes(q).split("\r\n")) if (n.startsWith("WPNOTIFICATION,STATUS," + line + ",") && (l.isEmpty() || !l.get(l.size() - 1).equals(n.split(",")[3]))) l.add(n.split(",")[3]);
        return l;
    }

    /** p1 calls peer, and the ringing phone q answers. */
    static void connect(QuariVia q, String peer) {
        // p1 calls peer and waits until q shows INCOMING before accepting, then until both sides
        // are in the call.
        assertTrue(p1.API_Call(-1, peer, -1, 2, 2));
        waitFor("ringing", () -> q.API_GetLineStatus(1) == CallManager.INCOMING);
        assertTrue(q.API_Accept(-1, -1, 0, -2, -2));
        waitFor("connected", () -> p1.API_IsInCall() && q.API_IsInCall());
    }

    // ---- calls between the phones ----

    @Test
    void callRingsIsAcceptedOverTheApiAndBothAreConnected() throws Exception {
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitNote(p2, "STATUS,1,Ringing,1001,,2,");
        waitFor("window status", () -> p2.label5.getText().equals("Incoming call from 1001"));
        assertEquals("1001", p2.API_GetCallerID(-1));
        assertNotNull(p2.common.callManager.getIncomingCall());
        waitFor("p1 hears ringing", () -> p1.API_GetLineStatus(1) == CallManager.RINGING);
        // The call is accepted through p2's TCP API port, 19651, which exercises the API path
        // instead of a direct method call.
        tcp(19651, "API_Accept,line=-1");
        waitNote(p1, "STATUS,1,Speaking,1002,,1,");
        waitNote(p2, "STATUS,1,Speaking,1001,,2,");
        assertEquals(1, p1.API_GetCurrentConnectedCallCount());
        assertEquals("Speaking", p2.API_GetLineStatusText(1));
        // Line details hold line, state, peer, an empty field, direction, more text, the codec
        // PCMU and a number.
        assertTrue(p2.API_GetLineDetails(1).matches("1,Speaking,1001,,2,.+,PCMU,\\d+,"), p2.API_GetLineDetails(1));
        assertTrue(p1.API_Hangup(-1, ""));
        waitNote(p2, "STATUS,1,Finished,1001");
        // The caller sees Calling before Ringing; the callee's first state is Ringing.
        assertEquals(List.of("Calling", "Ringing", "Speaking", "Finished"), states(p1, 1));
        assertEquals(List.of("Ringing", "Speaking", "Finished"), states(p2, 1));
        assertTrue(p1.API_GetLastCallDetails().endsWith(",Hangup"), p1.API_GetLastCallDetails());
    }

    @Test
    void holdAndResume() {
        connect(p2, "1002");
        // Hold is sent to the peer as an offer with a=sendonly, which p1 stored and p2 reports as
        // Remote hold.
        assertTrue(p1.API_Hold(-1, true));
        waitNote(p2, "STATUS,1,Remote hold,1001");
        waitFor("p1 on hold", () -> p1.API_GetLineStatus(1) == CallManager.HOLD);
        assertTrue(p1.API_IsOnHold(1));
        assertTrue(p1.API_GetSIPMessage(1, 1, 1).contains("a=sendonly"));
        // HoldChange toggles back; p2's fourth state must then be Speaking again.
        assertTrue(p1.API_HoldChange(1));
        waitFor("resumed", () -> !p1.API_IsOnHold(1) && states(p2, 1).size() == 4);
        assertEquals(List.of("Ringing", "Speaking", "Remote hold", "Speaking"), states(p2, 1));
    }

    @Test
    void dtmfAndInfoArrive() {
        connect(p2, "1002");
        // Each DTMF digit arrives as its own note, and INFO and USSD texts arrive as notes too.
        assertTrue(p1.API_Dtmf(-1, "5#"));
        assertTrue(p1.API_Info(-1, "hello there"));
        waitNote(p2, "DTMF,1,5,");
        waitNote(p2, "DTMF,1,#,");
        waitNote(p2, "INFO,1,hello there,");
        assertTrue(p1.API_SendUSSD(-1, "", "*100#"));
        waitNote(p2, "USSD,1,*100#,");
    }

    @Test
    void transferEndsTheCallWhenTheNewOneIsAnswered() {
        connect(p2, "1002");
        assertTrue(p1.API_Transfer(-1, "1003", -2));
        waitNote(p1, "STATUS,1,Finished,1002,,1,");
        assertEquals("Transferred", p1.API_GetDiscReasonText("1"));
        waitFor("1002 with 1003", () -> p2.API_GetLineStatus(2) == CallManager.CONNECTED && p3.API_IsInCall());
        assertEquals("1002", p3.API_GetCallerID(-1));
        waitFor("the old line ends", () -> p2.API_GetLineStatus(1) == CallManager.FINISHED);
    }

    @Test
    void hangUpFromEitherSide() {
        connect(p2, "1002");
        // A reason given on hangup reaches the other side as its disconnect reason.
        assertTrue(p2.API_Hangup(-1, "Bye now"));
        waitNote(p1, "STATUS,1,Finished,1002,,1,");
        assertEquals("Bye now", p1.API_GetDiscReasonText("1"));
        // Drained between the two calls so the next waitNote cannot match a note from the first
        // call.
        p1.common.takeNotifications();
        p2.common.takeNotifications();
        connect(p2, "1002");
        assertTrue(p1.API_Hangup(1, ""));
        waitNote(p2, "STATUS,1,Finished,1001,");
        // The side that receives the BYE records Remote hangup and keeps the BYE as its last
        // received message.
        assertEquals("Remote hangup", p2.API_GetDiscReasonText("1"));
        assertTrue(p2.API_GetSIPMessage(1, 0, 0).startsWith("BYE "));
    }

    @Test
    void rejectWithReason() {
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitFor("ringing", () -> p2.API_GetIncomingDisplay(-1).equals("1001"));
        assertTrue(p2.API_RejectEx(-1, "Not now"));
        waitNote(p1, "STATUS,1,Finished,1002,,1,");
        // The caller sees the reject as 603 with the given reason text; the rejecting side records
        // Rejected.
        assertEquals("603 Not now", p1.API_GetDiscReasonText(""));
        assertEquals("Rejected", p2.API_GetDiscReasonText("1"));
    }

    @Test
    void ignoreStopsRingingHereOnly() {
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitFor("ringing", () -> p2.API_GetLineStatus(1) == CallManager.INCOMING);
        // Ignore only stops the ringing on p2; 300 ms later the caller still hears RINGING.
        assertTrue(p2.API_Ignore(-1));
        assertEquals("Ignored", p2.API_GetDiscReasonText("1"));
        PhoneCore.sleep(300);
        assertEquals(CallManager.RINGING, p1.API_GetLineStatus(1));
        assertTrue(p1.API_Hangup(-1, ""));
        // When the caller then hangs up, the ignored INVITE is ended with 487, which p1 stores.
        waitFor("487 for the ignored INVITE", () -> p1.API_GetSIPMessage(1, 0, 2).startsWith("SIP/2.0 487"));
    }

    @Test
    void forwardTo1003() {
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitFor("ringing", () -> p2.API_GetLineStatus(1) == CallManager.INCOMING);
        // Forwarding while ringing connects the caller to 1003, which answers by itself.
        assertTrue(p2.API_Forward(-1, "1003"));
        waitNote(p1, "STATUS,1,Speaking,1003,");
        assertTrue(p3.API_IsInCall());
        assertEquals("Forwarded to 1003", p2.API_GetDiscReasonText("1"));
    }

    @Test
    void blockedCallerIsRefused() {
        assertTrue(p2.API_SetBlacklist("1001"));
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitNote(p1, "STATUS,1,Finished,1002,,1,");
        assertEquals("403 Forbidden", p1.API_GetDiscReasonText("1"));
        // A blocked caller gets 403 Forbidden, and p2 posts no STATUS note for the call.
        assertFalse(notes(p2).contains("STATUS,1"));
    }

    @Test
    void customHeaderReachesTheOtherSide() {
        // The header is added to the outgoing INVITE; p2 can read it by name and in the raw INVITE
        // it received.
        assertTrue(p1.API_SetSIPHeader(-1, "X-Quarivia-Test: hello 1"));
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitFor("ringing", () -> p2.API_GetLineStatus(1) == CallManager.INCOMING);
        assertEquals("hello 1", p2.API_GetSIPHeader(-1, "X-Quarivia-Test"));
        assertTrue(p2.API_GetLastRecInvite().contains("X-Quarivia-Test: hello 1"));
    }

    @Test
    void wrongInputsAreRefused() {
        assertFalse(p1.API_Call(-1, "", -1, 2, 2));
        assertFalse(p1.API_Call(-1, "  ", -1, 2, 2));
        assertFalse(p1.API_Call(99, "1002", -1, 2, 2));
        assertFalse(p1.API_Hangup(99, ""));
        assertFalse(p1.API_SetLine(0));
        assertFalse(p1.API_Accept(-1, -1, 0, -2, -2));
        assertFalse(busy(p1));
    }

    // ---- SDP, peer addresses, lines, CANCEL ----

    @Test
    void sdpOfferAndAnswer() {
        CallManager m = new PhoneCore().callManager;
        CallInfo c = new CallInfo();
        String offer = "v=0\r\nc=IN IP4 10.0.0.1\r\nm=audio 4000 RTP/AVP 98 8 0 100\r\nc=IN IP4 127.0.0.2\r\na=rtpmap:98 G7221/16000\r\n"
                + "a=rtpmap:100 telephone-event/8000\r\na=sendonly\r\nm=video 4002 RTP/AVP 96\r\n";
        CallManager.Media a = m.applySdp(c, offer, true);
        assertEquals("PCMU", c.codec.name);          // our first codec that the offer has, its payload type
        assertEquals(0, c.codec.payload);
        assertEquals("127.0.0.2", c.remoteRtpAddress);
        assertEquals(4000, c.remoteRtpPort);
        assertEquals(100, c.dtmfPayload);
        assertTrue(c.remoteHold);
        // A sendonly offer is answered recvonly. When we hold, sendrecv becomes sendonly and
        // sendonly becomes inactive.
        assertEquals("recvonly", CallManager.answerDir(a.dir, false));
        assertEquals("sendonly", CallManager.answerDir("sendrecv", true));
        assertEquals("inactive", CallManager.answerDir("sendonly", true));
        assertEquals("inactive", CallManager.answerDir("inactive", false));
        assertEquals("sendrecv", CallManager.answerDir("sendrecv", false));
        c.localRtpPort = 5000;
        String answer = m.sdp(c, "recvonly");
        // The answer keeps the offer's DTMF payload 100 and lists only the chosen codec.
        assertTrue(answer.contains("m=audio 5000 RTP/AVP 0 100\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:100 telephone-event/8000\r\na=fmtp:100 0-15\r\na=recvonly\r\n"), answer);
        CallInfo d = new CallInfo();
        // When applying an answer, its first codec that we offered wins, here PCMA; with no
        // telephone-event line, RTP DTMF stays off.
        m.applySdp(d, "v=0\r\nc=IN IP4 10.0.0.3\r\nm=audio 4010 RTP/AVP 8 0\r\n", false);
        assertEquals("PCMA", d.codec.name);          // an answer: its first codec that we offered
        assertFalse(d.rtpDtmf);
        // An offer whose only codec is unknown to us, or that has no audio line, gives null.
        assertNull(m.applySdp(new CallInfo(), "v=0\r\nm=audio 4000 RTP/AVP 9\r\n", true));
        assertNull(m.applySdp(new CallInfo(), "v=0\r\nm=video 4000 RTP/AVP 96\r\n", true));
        String full = m.sdp(new CallInfo(), "sendrecv");
        // Our own full offer lists payloads 0, 8, 121 and 101 in that order.
        assertTrue(full.contains("RTP/AVP 0 8 121 101\r\n") && full.endsWith("a=sendrecv\r\n"), full);
    }

    @Test
    void peerAddressesNumberRewriteAndCallerLists() {
        PhoneCore s = new PhoneCore();
        Registrar.main(s).server = "127.0.0.1";
        // Rules are prefix=replacement pairs joined by ';'. For 0612345 the "06" rule gives
        // +3612345 at the registrar host; for 004412 the "00" rule gives +4412.
        s.numRewriteRules = "00=+;06=+36";
        CallManager m = s.callManager;
        assertEquals("sip:+3612345@127.0.0.1", m.target("0612345"));
        assertEquals("sip:+4412@127.0.0.1", m.target("004412"));
        // A given host, a bare host:port, or a sips URI is kept as written.
        assertEquals("sip:1002@10.0.0.9", m.target("1002@10.0.0.9"));
        assertEquals("sip:127.0.0.1:15101", m.target("127.0.0.1:15101"));
        assertEquals("sips:x@y", m.target("sips:x@y"));
        // A blacklist entry matches a caller either by user part or by full URI.
        s.blacklist = "1001,sip:bad@h";
        s.whitelist = "1003";
        assertTrue(m.blocked("1001", "sip:1001@127.0.0.1"));
        assertTrue(m.blocked("bad", "sip:bad@h"));
        assertFalse(m.blocked("1002", "sip:1002@127.0.0.1"));
        s.blockMode = 1;                               // only the allow list rings
        assertTrue(m.blocked("1002", "sip:1002@127.0.0.1"));
        assertFalse(m.blocked("1003", "sip:1003@127.0.0.1"));
    }

    @Test
    void lineAndCallIdMapping() {
        // NextCallID sets the Call-ID for the next call; passing an empty string returns the
        // pending one.
        String id = p1.API_NextCallID("mapping-test@127.0.0.1");
        assertEquals(id, p1.API_NextCallID(""));
        assertTrue(p1.API_SetLine(2));
        connect(p2, "1002");
        assertEquals(2, p1.API_GetLine());
        assertEquals(id, p1.LineToCallID(2));
        assertEquals(2, p1.CallIDToLine(id));
        assertEquals(1, p2.CallIDToLine(id));
        assertEquals(id, p2.LineToCallID(-1));
        assertEquals(0, p2.CallIDToLine("nothing"));
        assertTrue(p2.API_SetLineEx(id));
        assertFalse(p1.API_SetLine(5));
        // Once the call has used the ID, the next pending one differs.
        assertNotEquals(id, p1.API_NextCallID(""));
    }

    @Test
    void cancelWhileRinging() {
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitFor("ringing", () -> p1.API_GetLineStatus(1) == CallManager.RINGING);
        // Hanging up while the call still rings sends a CANCEL; p2 stores it and records
        // Cancelled.
        assertTrue(p1.API_Hangup(-1, ""));
        waitFor("cancelled", () -> p2.API_GetLineStatus(1) == CallManager.FINISHED);
        assertEquals("Cancelled", p2.API_GetDiscReasonText("1"));
        assertTrue(p2.API_GetSIPMessage(1, 0, 0).startsWith("CANCEL "));
    }
}
