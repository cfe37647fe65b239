package quarivia;
import java.util.*;
import java.util.concurrent.*;

/**
 * The calls (settings.callManager): one CallInfo per line 1..maxlines, SIP dialogs over settings.sipStack:
 * INVITE with an SDP offer, 180, 200, ACK, CANCEL while ringing, BYE, re-INVITE for hold, REFER for
 * transfer (the transferred call ends on its NOTIFY), INFO (DTMF, messages, USSD), 302 for forward.
 * API lines: 1..maxlines; -1 (0, -3) the current line, else the first line whose call fits the action; -2 all.
 * Every state change is posted as the notification
 *   STATUS,<line>,<status text>,<peer>,<peer name>,<direction: 1 out, 2 in>,<call-id>,<reason>
 * and shown as the window's status text. Media: startMedia/stopMedia/holdMedia (CallChannel, SessionChannel).
 */
public class CallManager {
    static final int IDLE = 0, CALLING = 1, RINGING = 2, INCOMING = 3, CONNECTED = 4, HOLD = 5, FINISHED = 6;
    static final String[] TEXT = {"Idle", "Calling", "Ringing", "Ringing", "Speaking", "Hold", "Finished"};
    static final int PENDING = 1 << CALLING | 1 << RINGING | 1 << INCOMING, INCALL = 1 << CONNECTED | 1 << HOLD, BUSY = PENDING | INCALL, ANY = -1;
    // SDP direction of the API's direction values 0..3 (API_Call audiodirection, API_Hold direction)
    static final String[] DIRS = {"inactive", "sendonly", "sendrecv", "recvonly"};
    PhoneCore settings;
    final Map<Integer, CallInfo> lines = new ConcurrentHashMap<Integer, CallInfo>();
    // per line (0: all lines): API_SetLineParameter, SIP headers, SDP fields, UUI, RTP header extension; temporaryKeys: ended with the line's call
    final Map<Integer, Map<String, String>> lineParams = new ConcurrentHashMap<Integer, Map<String, String>>();
    final Map<Integer, Set<String>> temporaryKeys = new ConcurrentHashMap<Integer, Set<String>>();
    volatile int curLine = 1;
    volatile String nextCallId = "", lastCallDetails = "", lastReason = "";
    volatile SipStack.Msg lastRecv = null, lastRecInvite = null, lastSentInvite = null;
    final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> PhoneCore.daemon(r, "calls"));
    boolean ticking = false;

    CallManager(PhoneCore settings) {
        this.settings = settings;
        SipStack st = settings.sipStack;
        st.listen("INVITE", this::onInvite);
        st.listen("ACK", this::onAck);
        st.listen("BYE", this::onBye);
        st.listen("CANCEL", this::onCancel);
        st.listen("INFO", this::onInfo);
        st.listen("REFER", this::onRefer);
        st.listen("NOTIFY", this::onNotify);
    }

    // ---- lines ----
    int maxLines() { return Math.max(1, settings.maxLine); }
    static boolean in(CallInfo c, int states) { return c != null && (states == ANY || (states & 1 << c.status) != 0); }

    /** The call an action on an API line is for: that line's call when in one of the states; for -1 the current line's, else the first that is. */
    CallInfo find(int line, int states) {
        if (line > maxLines() || line < -3) {
            settings.log(2, "ERROR,line out of range: " + PhoneCore.intToStr(line));
            return null;
        }
        if (line > 0) return in(lines.get(line), states) ? lines.get(line) : null;
        CallInfo c = lines.get(curLine);
        if (in(c, states)) return c;
        for (int i = 1; i <= maxLines(); i++) if (in(c = lines.get(i), states)) return c;
        return null;
    }
    /** The last call of a line (-1 and 0: the current line). */
    CallInfo lineCall(int line) { return line > maxLines() ? null : lines.get(line > 0 ? line : curLine); }
    List<CallInfo> all(int states) {
        List<CallInfo> l = new ArrayList<CallInfo>();
        for (int i = 1; i <= maxLines(); i++) if (in(lines.get(i), states)) l.add(lines.get(i));
        return l;
    }
    CallInfo byCallId(String id, int states) {
        for (CallInfo c : lines.values()) if (in(c, states) && c.callId.equals(id)) return c;
        return null;
    }
    CallInfo getIncomingCall() { return find(-1, 1 << INCOMING); }

    /** A new call on a line: the wanted one when free, else the current line when free, else the first free one; null when none. */
    synchronized CallInfo newCall(int wanted, boolean incoming) {
        int l = 0;
        if (wanted > 0) l = in(lines.get(wanted), BUSY) ? 0 : wanted;
        else if (!in(lines.get(curLine), BUSY)) l = curLine;
        else for (int i = 1; i <= maxLines() && l == 0; i++) if (!in(lines.get(i), BUSY)) l = i;
        if (l < 1 || l > maxLines()) return null;
        CallInfo c = new CallInfo();
        c.line = l;
        c.incoming = incoming;
        c.acc = account();
        // the configured rtpextraheader goes out until the API sets another
        String ext = lineParam(l, "rtpheaderextension", lineParam(0, "rtpheaderextension", ""));
        if (ext.length() > 0) c.rtpExtension = extension(ext);
        else c.rtpExtension = settings.rtpExtraHeader;
        lines.put(l, c);
        return c;
    }

    Registrar account() {
        Registrar r = Registrar.main(settings);
        if (r.server.length() < 1) r.load();
        return r;
    }

    Map<String, String> params(int line) { return lineParams.computeIfAbsent(line, k -> new ConcurrentHashMap<String, String>()); }
    String lineParam(int line, String key, String def) {
        String v = params(line).get(key);
        return v != null ? v : def;
    }
    /** Sets a line's parameter (line <= 0: all lines; empty value: removed); not permanent: it ends with the line's next call. */
    boolean setParam(int line, String key, String value, boolean permanent) {
        if (line > maxLines() || key.length() < 1) return false;
        int l = Math.max(0, line);
        if (value.length() > 0) params(l).put(key, value);
        else params(l).remove(key);
        if (permanent) temporaryKeys.computeIfAbsent(l, k -> ConcurrentHashMap.newKeySet()).remove(key);
        else temporaryKeys.computeIfAbsent(l, k -> ConcurrentHashMap.newKeySet()).add(key);
        return true;
    }
    /** A list setting (SIP headers, SDP lines): the config's, then the one set for all lines, then the line's. */
    String merged(int line, String key, String base, boolean sdp) {
        return settings.mergeList(settings.mergeList(base, lineParam(0, key, ""), sdp), lineParam(line, key, ""), sdp);
    }

    // ---- state ----
    String text(CallInfo c) { return c.status == HOLD && !c.localHold ? "Remote hold" : TEXT[c.status]; }
    static String clean(String s) { return s == null ? "" : s.replace(',', ' ').replace('\r', ' ').replace('\n', ' '); }

    /** Sets the state (a finished call keeps its state) and posts it when its text changed. */
    void setStatus(CallInfo c, int status) {
        String before;
        int prev;
        synchronized (c) {
            if (c.status == FINISHED) return;
            before = c.status == IDLE ? "" : text(c);
            prev = c.status;
            c.status = status;
            // posted under the call's lock, so the notifications come in the order of the states
            if (!text(c).equals(before)) post(c);
        }
        // the ring tone plays while a call comes in
        if (settings.quarivia != null && (prev == INCOMING) != (status == INCOMING)) settings.quarivia.ring(status == INCOMING);
    }

    void post(CallInfo c) {
        String text = text(c), line = PhoneCore.intToStr(c.line);
        settings.log(3, "EVENT,line " + line + " " + text + " " + c.peer + (c.reason.length() > 0 ? " (" + c.reason + ")" : ""));
        settings.postNotification("STATUS," + line + "," + text + "," + clean(c.peer) + "," + clean(c.peerName) + "," + (c.incoming ? "2" : "1") + "," + clean(c.callId) + "," + clean(c.reason), 501);
        QuariVia q = settings.quarivia;
        if (q != null) q.SetStatusText(c.status == INCOMING ? "Incoming call from " + (c.peerName.length() > 0 ? c.peerName + " " : "") + c.peer
                : c.status == FINISHED ? "Call finished" + (c.reason.length() > 0 ? ": " + c.reason : "") : text + " " + c.peer);
    }

    void endCall(CallInfo c, String reason) {
        synchronized (c) {
            if (c.status == FINISHED) return;
            c.reason = reason;
            c.endTime = PhoneCore.now();
            c.status = FINISHED;
        }
        lastReason = reason;
        lastCallDetails = details(c);
        for (int l : new int[] {0, c.line}) {
            Set<String> t = temporaryKeys.remove(l);
            if (t != null) for (String k : t) params(l).remove(k);
        }
        stopMedia(c);
        Video.stop(c);
        post(c);
    }

    /** line,status text,peer,peer name,direction,call-id,codec,seconds connected,reason */
    String details(CallInfo c) {
        long secs = c.connectTime > 0 ? ((c.endTime > 0 ? c.endTime : PhoneCore.now()) - c.connectTime) / 1000 : 0;
        return PhoneCore.intToStr(c.line) + "," + text(c) + "," + clean(c.peer) + "," + clean(c.peerName) + "," + (c.incoming ? "2" : "1") + ","
                + clean(c.callId) + "," + (c.codec == null ? "" : c.codec.name) + "," + secs + "," + clean(c.reason);
    }

    /** Posts the registration and the state of every line with a call (for a new API client). */
    void requestStatusUpdate() {
        Registrar r = settings.registrar;
        if (r != null) settings.postNotification("STATUS,-1," + r.statusText + "," + r.username + "@" + r.server, 272);
        for (CallInfo c : all(BUSY)) post(c);
    }

    /** extcmd_popup (popupRequest): the window comes to the front for the incoming call. */
    synchronized void popupWatch() {
        if (ticking) return;
        ticking = true;
        exec.scheduleWithFixedDelay(() -> {
            QuariVia q = settings.quarivia;
            CallInfo c = getIncomingCall();
            if (settings.popupRequest < 1 || q == null) return;
            settings.popupRequest = 0;
            if (c != null) q.SetStatusText("Incoming call from " + c.peer);
            if (c != null && q.frame != null) javax.swing.SwingUtilities.invokeLater(() -> { q.frame.setExtendedState(java.awt.Frame.NORMAL); q.frame.toFront(); });
        }, 300, 300, TimeUnit.MILLISECONDS);
    }

    // ---- media ----
    /** Starts the call's media from the negotiated SDP (remote address, port, codec). */
    void startMedia(CallInfo c) {
        if (c.remoteRtpPort > 0) exec.execute(() -> { if (c.status != FINISHED) CallChannel.startMedia(settings, c); });
    }
    void stopMedia(CallInfo c) { exec.execute(() -> CallChannel.stopMedia(settings, c)); }
    /** On hold (either side) nothing is sent: the sending side stops, and starts again on resume. */
    void holdMedia(CallInfo c) {
        exec.execute(() -> {
            boolean held = c.localHold || c.remoteHold;
            if (c.status == FINISHED || c.callChannel == null) return;
            if (held && c.sessionChannel != null) { c.sessionChannel.stop(); c.sessionChannel = null; }
            else if (!held && c.sessionChannel == null) (c.sessionChannel = new SessionChannel(settings, c)).start();
        });
    }

    // ---- SDP: built and read here only; each m= section the same way, so a video section fits in ----
    static class Media {
        String type = "", ip = "", dir = "sendrecv";
        int port = 0;
        List<Integer> pts = new ArrayList<Integer>();
        Map<Integer, String> maps = new HashMap<Integer, String>();
    }

    /** The m= sections of an SDP, each with its address (media c=, else session c=), formats, rtpmaps and direction. */
    static List<Media> parseSdp(String sdp) {
        List<Media> out = new ArrayList<Media>();
        String ip = "", dir = "sendrecv";
        Media m = null;
        for (String l : sdp.split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("m=")) {
                out.add(m = new Media());
                String[] f = l.substring(2).split("\\s+");
                m.type = f[0];
                m.port = PhoneCore.parseInt(f.length > 1 ? f[1].split("/")[0] : "", 0);
                m.ip = ip;
                m.dir = dir;
                for (int i = 3; i < f.length; i++) m.pts.add(PhoneCore.parseInt(f[i], -1));
            } else if (l.startsWith("c=")) {
                String[] f = l.split("\\s+");
                if (m == null) ip = f[f.length - 1].split("/")[0];
                else m.ip = f[f.length - 1].split("/")[0];
            } else if (l.startsWith("a=rtpmap:") && m != null) {
                String[] f = l.substring(9).split("\\s+", 2);
                if (f.length > 1) m.maps.put(PhoneCore.parseInt(f[0], -1), f[1]);
            } else if (l.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                if (m == null) dir = l.substring(2);
                else m.dir = l.substring(2);
            }
        }
        return out;
    }
    static Media audio(String sdp) {
        for (Media m : parseSdp(sdp)) if (m.type.equals("audio")) return m;
        return null;
    }
    static boolean fits(CallInfo.Codec o, Media a, int pt) {
        String map = a.maps.get(pt);
        return map != null ? Rtp.norm(map).equals(Rtp.norm(o.name)) : pt == o.payload && pt < 96;
    }
    /** The codec of a remote section (of an offer: our first codec that it has; of an answer: its first that we offered) at the remote payload type; null when none fits. */
    static CallInfo.Codec pick(List<CallInfo.Codec> ours, Media a, boolean offer) {
        for (int i = 0; i < ours.size() * a.pts.size(); i++) {
            CallInfo.Codec o = ours.get(offer ? i / a.pts.size() : i % ours.size());
            int pt = a.pts.get(offer ? i % a.pts.size() : i / ours.size());
            if (!o.name.equals("telephone-event") && fits(o, a, pt)) return new CallInfo.Codec(o.name, pt, o.clockRate, true);
        }
        return null;
    }

    /**
     * Takes the remote SDP: audio address and port, the codec (of an offer: our first codec that it has; of an
     * answer: its first that we offered) with the remote payload type, telephone-event, and (offer) remote hold.
     * Null when it has no audio or no codec fits.
     */
    Media applySdp(CallInfo c, String sdp, boolean offer) {
        Media a = audio(sdp);
        if (a == null) return null;
        CallInfo.Codec pick = pick(c.codec != null ? List.of(c.codec) : Rtp.codecs(settings), a, offer);
        if (pick == null) return null;
        c.codec = pick;
        c.rtpDtmf = false;
        for (int pt : a.pts) if (String.valueOf(a.maps.get(pt)).toLowerCase(Locale.ROOT).startsWith("telephone-event")) { c.dtmfPayload = pt; c.rtpDtmf = true; }
        c.remoteRtpAddress = a.ip;
        c.remoteRtpPort = a.port;
        if (offer) c.remoteHold = a.dir.equals("sendonly") || a.dir.equals("inactive") || a.ip.equals("0.0.0.0");
        c.remoteSdp = sdp;
        Video.onSdp(this, c, sdp, offer);
        return a;
    }

    /** The direction that answers an offered one; on local hold (sendonly) nothing is received. */
    static String answerDir(String offer, boolean localHold) {
        boolean recv = !localHold && !offer.equals("recvonly") && !offer.equals("inactive"), send = !offer.equals("sendonly") && !offer.equals("inactive");
        return send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
    }

    /** Our SDP: the codecs to offer (once negotiated: the call's codec) and telephone-event, direction dir, the custom fields. */
    String sdp(CallInfo c, String dir) {
        List<CallInfo.Codec> cs = new ArrayList<CallInfo.Codec>();
        if (c.codec == null) cs.addAll(Rtp.codecs(settings));
        else {
            cs.add(c.codec);
            if (c.rtpDtmf) cs.add(new CallInfo.Codec("telephone-event", c.dtmfPayload, 8000, true));
        }
        String ip = ip(c);
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + c.sdpId + " " + (++c.sdpVersion) + " IN IP4 " + ip + "\r\ns=" + PhoneCore.appName + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n");
        lines(sb, merged(c.line, "customsdpfield", settings.customSdpField, true));
        sb.append(media("audio", c.localRtpPort, cs, dir, merged(c.line, "customsdpmediafield", settings.customSdpMediaField, true)));
        sb.append(Video.sdp(this, c));
        return sb.toString();
    }
    /** One m= section: formats, rtpmap and fmtp lines, extra lines, direction. */
    String media(String type, int port, List<CallInfo.Codec> cs, String dir, String extra) {
        StringBuilder m = new StringBuilder("m=" + type + " " + port + " RTP/AVP"), a = new StringBuilder();
        for (CallInfo.Codec x : cs) {
            m.append(' ').append(x.payload);
            a.append("a=rtpmap:" + x.payload + " " + x.name + "/" + x.clockRate + "\r\n");
            if (x.name.equals("telephone-event")) a.append("a=fmtp:" + x.payload + " 0-15\r\n");
            else if (x.name.startsWith("G7221")) a.append("a=fmtp:" + x.payload + " bitrate=" + Rtp.g7221Bitrate(settings) + "\r\n");
        }
        lines(a, extra);
        return m + "\r\n" + a + "a=" + dir + "\r\n";
    }
    static void lines(StringBuilder sb, String list) {
        for (String l : list.split("\r?\n")) if (l.trim().length() > 0) sb.append(l.trim()).append("\r\n");
    }

    // ---- SIP messages of a call ----
    String ip(CallInfo c) { return settings.sipStack.localIp(SipStack.address(c.remoteTarget.length() > 0 ? c.remoteTarget : "127.0.0.1")); }
    String contact(CallInfo c) { return settings.sipStack.request("OPTIONS", c.remoteTarget.length() > 0 ? c.remoteTarget : "sip:127.0.0.1", c.acc).get("Contact"); }

    /** The peer's QuariVia version from its User-Agent or Server header (0 for other programs). */
    static int version(SipStack.Msg m) {
        String ua = String.valueOf(m.get("User-Agent") != null ? m.get("User-Agent") : m.get("Server"));
        return ua.startsWith(PhoneCore.appName + " ") ? PhoneCore.parseInt(ua.substring(PhoneCore.appName.length() + 1).trim().split("\\s")[0], 0) : 0;
    }
    static String displayName(String hv) {
        String n = String.valueOf(hv).trim();
        if (n.startsWith("\"") && n.indexOf('"', 1) > 0) return n.substring(1, n.indexOf('"', 1));
        return n.indexOf('<') > 0 ? n.substring(0, n.indexOf('<')).trim() : "";
    }

    void record(CallInfo c, SipStack.Msg m, boolean sent) {
        if (!sent) lastRecv = m;
        if ("INVITE".equals(m.method)) {
            if (sent) lastSentInvite = m;
            else lastRecInvite = m;
        }
        if (c == null) return;
        LinkedList<SipStack.Msg> l = sent ? c.sent : c.received;
        synchronized (l) {
            l.add(m);
            if (l.size() > 30) l.removeFirst();
        }
    }
    boolean send(CallInfo c, SipStack.Msg m, SipStack.Callback cb) {
        record(c, m, true);
        return settings.sipStack.send(m, c.acc, cb);
    }
    boolean sendMsg(CallInfo c, SipStack.Msg m) {
        record(c, m, true);
        return settings.sipStack.sendMsg(m);
    }
    SipStack.Msg respond(CallInfo c, SipStack.Msg req, int code, String reason) {
        SipStack.Msg r = settings.sipStack.response(req, code, reason);
        if (c != null && code > 100 && code < 300) r.set("Contact", contact(c));
        sendMsg(c, r);
        return r;
    }

    /** A request in the call's dialog: its Call-ID, tags, next CSeq, remote target and route set. */
    SipStack.Msg inDialog(CallInfo c, String method) {
        return settings.sipStack.inDialog(method, c.remoteTarget, c.acc, c.callId, c.localHdr, c.remoteHdr, ++c.cseq, c.routes);
    }
    void ack(CallInfo c, SipStack.Msg req, SipStack.Msg res) {
        SipStack.Msg a = settings.sipStack.ack(req, res);
        a.uri = c.remoteTarget;
        a.remove("Route");
        for (String r : c.routes) a.add("Route", r);
        sendMsg(c, a);
    }

    /** The custom SIP headers (customsipheader, API_SetSIPHeader), the UUI, Allow and who we are, into an INVITE or its answer. */
    void headers(CallInfo c, SipStack.Msg m) {
        for (String h : merged(c.line, "customsipheader", settings.customSipHeader, false).split("\r\n")) {
            int i = h.indexOf(':');
            if (i > 0) m.set(h.substring(0, i).trim(), h.substring(i + 1).trim());
        }
        String uui = lineParam(c.line, "sip_uui", lineParam(0, "sip_uui", settings.sipUui));
        if (uui.length() > 0) m.set("User-to-User", uui);
        m.set("Allow", SipStack.ALLOW);
        if (m.method == null) m.set("Server", settings.sipStack.userAgent());
    }

    /** RTP header extension from hex: profile (2 bytes), length in 32-bit words (2), the data padded to whole words. */
    static byte[] extension(String hex) {
        String h = hex.replaceAll("[^0-9a-fA-F]", "");
        if (h.length() < 4) return null;
        int words = (h.length() - 4 + 7) / 8;
        byte[] b = new byte[4 + 4 * words];
        for (int i = 0; i + 1 < h.length(); i += 2) b[i < 4 ? i / 2 : 4 + (i - 4) / 2] = (byte) Integer.parseInt(h.substring(i, i + 2), 16);
        b[2] = (byte) (words >> 8);
        b[3] = (byte) words;
        return b;
    }

    // ---- outgoing calls ----
    /** The URI for a peer: a SIP URI as it is, user@host, an IPv4 address or host:port straight, else number@server (after numrewriterules). */
    String target(String peer) {
        String p = peer.trim();
        if (p.matches("(?i)sips?:.+")) return p;
        if (p.indexOf('@') > 0 || p.matches("\\d+\\.\\d+\\.\\d+\\.\\d+(:\\d+)?|[\\w.-]+\\.[\\w-]+:\\d+")) return "sip:" + p;
        p = rewrite(p);
        String srv = account().server;
        return srv.length() > 0 && p.length() > 0 ? "sip:" + p + "@" + srv : null;
    }
    /** numrewriterules: "from=to" rules separated by ';' or ','; the first whose from starts the number replaces that start by to. */
    String rewrite(String n) {
        for (String r : settings.numRewriteRules.split("[;,]")) {
            String from = r.indexOf('=') > 0 ? r.substring(0, r.indexOf('=')).trim() : "";
            if (from.length() > 0 && n.startsWith(from)) return r.substring(r.indexOf('=') + 1).trim() + n.substring(from.length());
        }
        return n;
    }

    CallInfo fail(String why) {
        settings.log(2, "ERROR,call: " + why);
        return null;
    }

    /** Places a call on a line (-1: a free one) with the audio direction; null when it cannot start. */
    CallInfo dial(int line, String peer, String dir) {
        peer = peer == null ? "" : peer.trim();
        if (peer.length() < 1) return fail("empty peer");
        if (line > maxLines() || line < -3) return fail("line out of range: " + PhoneCore.intToStr(line));
        String uri = target(peer);
        if (uri == null) return fail("no server to call " + peer);
        if (!settings.sipStack.start()) return fail("SIP stack not started");
        CallInfo c = newCall(line, false);
        if (c == null) return fail("no free line");
        curLine = c.line;
        if (CallChannel.openRtp(settings, c) < 0) {
            endCall(c, "No RTP port");
            return null;
        }
        SipStack.Msg r = settings.sipStack.request("INVITE", uri, c.acc);
        if (nextCallId.length() > 0) r.set("Call-ID", nextCallId);
        nextCallId = "";
        invite(c, r, dir);
        return c;
    }

    void invite(CallInfo c, SipStack.Msg r, String dir) {
        c.invite = r;
        c.callId = r.get("Call-ID");
        c.localHdr = r.get("From");
        c.remoteHdr = r.get("To");
        c.remoteTarget = r.uri;
        c.cseq = r.cseq();
        c.provisional = false;
        c.routes.clear();
        c.peer = SipStack.Msg.user(r.uri).length() > 0 ? SipStack.Msg.user(r.uri) : r.uri.replaceFirst("(?i)^sips?:", "");
        settings.callId = c.callId;
        headers(c, r);
        r.set("Content-Type", "application/sdp");
        r.body = sdp(c, dir);
        setStatus(c, CALLING);
        send(c, r, (req, res) -> onInviteAnswer(c, req, res, dir));
    }

    void onInviteAnswer(CallInfo c, SipStack.Msg req, SipStack.Msg res, String dir) {
        record(c, res, false);
        c.invite = req;
        c.cseq = Math.max(c.cseq, req.cseq());
        if (res.code < 200) {
            c.provisional = true;
            if (c.cancelPending) {
                c.cancelPending = false;
                send(c, settings.sipStack.cancel(req), null);
            } else if (res.code > 100 && c.status == CALLING) setStatus(c, RINGING);
            return;
        }
        boolean pending = c.status == CALLING || c.status == RINGING;
        if (res.code < 300) {
            if (pending || c.status == FINISHED) {
                c.remoteHdr = res.get("To");
                if (res.get("Contact") != null) c.remoteTarget = SipStack.Msg.uri(res.get("Contact"));
                c.routes.clear();
                List<String> rr = res.getAll("Record-Route");
                for (int i = rr.size() - 1; i >= 0; i--) c.routes.add(rr.get(i));
            }
            ack(c, req, res);
            if (c.status == FINISHED && !c.byeSent) bye(c, "");  // answered after we hung up
            if (!pending) return;
            c.version = version(res);
            if (applySdp(c, res.body, false) == null) {
                bye(c, "No common codec");
                endCall(c, "No common codec");
            } else connected(c);
        } else if (res.code < 400 && pending && res.get("Contact") != null && c.redirects < 5 && settings.allowCallRedirect > 0) {
            c.redirects++;
            String to = SipStack.Msg.uri(res.get("Contact"));
            settings.log(3, "EVENT,line " + PhoneCore.intToStr(c.line) + " redirected to " + to);
            invite(c, settings.sipStack.request("INVITE", to, c.acc), dir);
            return;
        } else if (pending) endCall(c, res.code + " " + res.reason);
        if (c.referFrom != null) {
            referNotify(c.referFrom, res.code, res.reason);
            c.referFrom = null;
        }
    }

    void connected(CallInfo c) {
        c.connectTime = PhoneCore.now();
        settings.allSuccCallCount++;
        settings.saveInt("allsucccallcount", settings.allSuccCallCount);
        setStatus(c, c.localHold || c.remoteHold ? HOLD : CONNECTED);
        startMedia(c);
    }

    void bye(CallInfo c, String text) {
        c.byeSent = true;
        SipStack.Msg r = inDialog(c, "BYE");
        if (text.length() > 0) r.set("Reason", "SIP;cause=200;text=\"" + text.replace('"', '\'') + "\"");
        send(c, r, null);
    }

    /** Ends a call: CANCEL while it rings out (after a provisional answer), reject while it rings in, else BYE. */
    boolean hangup(CallInfo c, String text) {
        if (c == null) return false;
        if (c.status == CALLING || c.status == RINGING) {
            if (c.provisional) send(c, settings.sipStack.cancel(c.invite), null);
            else c.cancelPending = true;
            endCall(c, "Cancelled");
            return true;
        }
        if (c.status == INCOMING) return reject(c, text);
        if (!in(c, INCALL)) return false;
        bye(c, text);
        endCall(c, text.length() > 0 ? text : "Hangup");
        return true;
    }

    // ---- incoming calls ----
    /** The allow list (whitelist) admits a caller; the block list (blacklist) refuses one, and with blockmode 1 so is everyone not allowed. */
    boolean blocked(String user, String uri) {
        if (listed(settings.whitelist, user, uri)) return false;
        return listed(settings.blacklist, user, uri) || settings.getInt("blockmode", settings.blockMode) == 1;
    }
    static boolean listed(String list, String user, String uri) {
        String u = uri.replaceFirst("(?i)^sips?:", "");
        for (String e : list.split("[,;\\s]+")) if (e.length() > 0 && (e.equalsIgnoreCase(user) || e.equalsIgnoreCase(u) || e.equalsIgnoreCase(uri))) return true;
        return false;
    }
    boolean autoAccept(SipStack.Msg inv) {
        String h = settings.autoAcceptHeader;
        return settings.enableAutoAccept >= 3 || h.length() > 0 && inv.toString().toLowerCase(Locale.ROOT).contains(h);
    }

    boolean onInvite(SipStack.Msg req) {
        if (SipStack.Msg.param(req.get("To"), "tag") != null) return onReInvite(req);
        String from = req.get("From"), user = SipStack.Msg.user(from);
        if (blocked(user, SipStack.Msg.uri(from))) {
            record(null, req, false);
            settings.log(3, "EVENT,call from " + user + " refused: block list");
            respond(null, req, settings.blockRejectCode >= 300 ? settings.blockRejectCode : 403, "Forbidden");
            return true;
        }
        CallInfo c = newCall(-1, true);
        record(c, req, false);
        if (c == null) {
            respond(null, req, 486, "Busy Here");
            return true;
        }
        c.invite = req;
        c.callId = req.get("Call-ID");
        c.remoteHdr = from;
        c.peer = user.length() > 0 ? user : SipStack.Msg.uri(from);
        c.peerName = displayName(from);
        c.remoteTarget = SipStack.Msg.uri(req.get("Contact") != null ? req.get("Contact") : from);
        c.routes.addAll(req.getAll("Record-Route"));
        c.version = version(req);
        if (req.body.trim().length() > 0 && applySdp(c, req.body, true) == null) {
            c.answered = true;
            respond(c, req, 488, "Not Acceptable Here");
            endCall(c, "No common codec");
            return true;
        }
        c.localHdr = respond(c, req, 180, "Ringing").get("To");
        setStatus(c, INCOMING);
        if (autoAccept(req)) exec.schedule(() -> accept(c), settings.autoAcceptDelay, TimeUnit.MILLISECONDS);
        else popupWatch();
        return true;
    }

    boolean accept(CallInfo c) {
        if (c == null || c.status != INCOMING) return false;
        if (CallChannel.openRtp(settings, c) < 0) return reject(c, "500 No RTP port");
        SipStack.Msg r = settings.sipStack.response(c.invite, 200, "OK");
        r.set("Contact", contact(c));
        headers(c, r);
        r.set("Content-Type", "application/sdp");
        Media offer = audio(c.remoteSdp);
        r.body = sdp(c, offer == null ? "sendrecv" : answerDir(offer.dir, false));
        c.answered = true;
        c.localHdr = r.get("To");
        connected(c);
        sendMsg(c, r);
        return true;
    }

    /** Rejects a ringing call: "486 Busy" or "Not now" (603 Decline by default) as code and reason phrase. */
    boolean reject(CallInfo c, String reasontext) {
        if (c == null || c.status != INCOMING) return false;
        String t = reasontext.trim();
        int code = 603;
        if (t.matches("[3-6]\\d\\d(\\s.*)?")) {
            code = PhoneCore.parseInt(t.substring(0, 3), 603);
            t = t.substring(3).trim();
        }
        c.answered = true;
        respond(c, c.invite, code, t.length() > 0 ? t : code == 603 ? "Decline" : "Rejected");
        endCall(c, "Rejected");
        return true;
    }
    /** Stops the ringing here; the caller is not answered (its CANCEL gets 487). */
    boolean ignore(CallInfo c) {
        if (c == null || c.status != INCOMING) return false;
        endCall(c, "Ignored");
        return true;
    }
    boolean forward(CallInfo c, String peer) {
        String uri = peer == null || peer.trim().length() < 1 ? null : target(peer);
        if (c == null || c.status != INCOMING || uri == null) return false;
        SipStack.Msg r = settings.sipStack.response(c.invite, 302, "Moved Temporarily");
        r.set("Contact", "<" + uri + ">");
        c.answered = true;
        sendMsg(c, r);
        endCall(c, "Forwarded to " + peer.trim());
        return true;
    }

    boolean onReInvite(SipStack.Msg req) {
        CallInfo c = byCallId(req.get("Call-ID"), INCALL);
        if (c == null) return false;
        record(c, req, false);
        Media a = req.body.trim().length() > 0 ? applySdp(c, req.body, true) : null;
        if (a == null && req.body.trim().length() > 0) {
            respond(c, req, 488, "Not Acceptable Here");
            return true;
        }
        if (Video.waits(this, c, req)) return true;  // new video: answered when the user chooses
        SipStack.Msg r = settings.sipStack.response(req, 200, "OK");
        r.set("Contact", contact(c));
        r.set("Content-Type", "application/sdp");
        r.body = sdp(c, answerDir(a == null ? "sendrecv" : a.dir, c.localHold));
        sendMsg(c, r);
        holdMedia(c);
        setStatus(c, c.localHold || c.remoteHold ? HOLD : CONNECTED);
        return true;
    }

    boolean onAck(SipStack.Msg m) {
        CallInfo c = byCallId(m.get("Call-ID"), BUSY);
        if (c == null) return false;
        record(c, m, false);
        if (c.remoteRtpPort == 0 && m.body.trim().length() > 0 && applySdp(c, m.body, false) != null) startMedia(c);
        return true;
    }

    boolean onBye(SipStack.Msg m) {
        CallInfo c = byCallId(m.get("Call-ID"), BUSY);
        if (c == null) return false;
        record(c, m, false);
        respond(null, m, 200, "OK");
        String why = SipStack.Msg.param(m.get("Reason"), "text");
        endCall(c, why != null && why.length() > 0 ? why : "Remote hangup");
        return true;
    }

    boolean onCancel(SipStack.Msg m) {
        SipStack.Msg inv = settings.sipStack.invite(m);
        if (inv == null) return false;
        CallInfo c = byCallId(m.get("Call-ID"), ANY);
        record(c, m, false);
        respond(null, m, 200, "OK");
        if (c == null || !c.answered) respond(c, inv, 487, "Request Terminated");
        if (c != null) {
            c.answered = true;
            if (c.status == INCOMING) endCall(c, "Cancelled");
        }
        return true;
    }

    // ---- during a call ----
    /** Hold and resume: a re-INVITE with the direction (sendonly or inactive to hold, sendrecv to resume). */
    boolean hold(CallInfo c, String dir) {
        boolean hold = !dir.equals("sendrecv");
        return reinvite(c, dir, res -> {
            if (res.code >= 300) {
                settings.log(2, "WARNING,line " + PhoneCore.intToStr(c.line) + " hold change refused: " + res.code + " " + res.reason);
                return;
            }
            c.localHold = hold;
            applySdp(c, res.body, false);
            holdMedia(c);
            setStatus(c, c.localHold || c.remoteHold ? HOLD : CONNECTED);
        });
    }

    /** A re-INVITE with our SDP in direction dir (one at a time); its final answer goes to then, a 2xx ACKed first. */
    boolean reinvite(CallInfo c, String dir, java.util.function.Consumer<SipStack.Msg> then) {
        if (!in(c, INCALL) || c.reinvite) return false;
        SipStack.Msg r = inDialog(c, "INVITE");
        r.set("Content-Type", "application/sdp");
        r.body = sdp(c, dir);
        c.reinvite = true;
        return send(c, r, (req, res) -> {
            if (res.code < 200) return;
            record(c, res, false);
            c.cseq = Math.max(c.cseq, req.cseq());
            c.reinvite = false;
            if (res.code < 300) ack(c, req, res);
            then.accept(res);
        });
    }

    boolean info(CallInfo c, String type, String body) {
        if (c == null || !in(c, INCALL)) return false;
        SipStack.Msg r = inDialog(c, "INFO");
        r.set("Content-Type", type);
        r.body = body;
        return send(c, r, null);
    }

    /** dtmfmode 0: RTP events when the peer takes them and media runs, else SIP INFO; 1: INFO; 2: RTP; 3: both. */
    boolean dtmf(CallInfo c, String digits) {
        if (c == null || digits.length() < 1) return false;
        int mode = PhoneCore.parseInt(lineParam(c.line, "dtmfmode", ""), settings.getInt("dtmfmode", settings.dtmfMode));
        boolean rtp = mode >= 2 || mode == 0 && c.rtpDtmf && c.sessionChannel != null, sip = mode == 1 || mode == 3 || !rtp;
        if (rtp && c.sessionChannel != null) c.sessionChannel.sendDtmf(digits);
        boolean ok = rtp && c.sessionChannel != null;
        for (char d : digits.toCharArray()) if (sip) ok |= info(c, "application/dtmf-relay", "Signal=" + d + "\r\nDuration=" + (settings.dtmfDuration > 0 ? settings.dtmfDuration : 160) + "\r\n");
        return ok;
    }

    boolean ussd(CallInfo c, String method, String text) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>" + text + "</ussd-string>\r\n</ussd-data>\r\n";
        String m = method.trim().length() > 0 ? method.trim().toUpperCase(Locale.ROOT) : "INFO";
        if (c != null && m.equals("INFO")) return info(c, "application/vnd.3gpp.ussd+xml", body);
        return sendRequest(c, m, body, "application/vnd.3gpp.ussd+xml", "", "");
    }

    boolean onInfo(SipStack.Msg m) {
        CallInfo c = byCallId(m.get("Call-ID"), BUSY);
        if (c == null) return false;
        record(c, m, false);
        respond(null, m, 200, "OK");
        String type = String.valueOf(m.get("Content-Type")).toLowerCase(Locale.ROOT), line = PhoneCore.intToStr(c.line);
        if (type.contains("dtmf")) settings.postNotification("DTMF," + line + "," + m.body.replaceFirst("(?is)^.*signal\\s*=\\s*(\\S).*$", "$1").trim(), 502);
        else if (type.contains("ussd")) settings.postNotification("USSD," + line + "," + clean(m.body.replaceFirst("(?is)^.*<ussd-string>(.*)</ussd-string>.*$", "$1")), 503);
        else settings.postNotification("INFO," + line + "," + m.body.replace("\r", "").replace('\n', ' '), 504);
        return true;
    }

    /** Transfer: REFER to the peer; the call ends when the NOTIFY tells that the new call was answered. */
    boolean transfer(CallInfo c, String peer) {
        String uri = peer == null || peer.trim().length() < 1 ? null : target(peer);
        if (c == null || uri == null || !in(c, INCALL)) return false;
        SipStack.Msg r = inDialog(c, "REFER");
        r.set("Refer-To", "<" + uri + ">");
        r.set("Referred-By", "<" + SipStack.Msg.uri(c.localHdr) + ">");
        return send(c, r, (req, res) -> {
            if (res.code >= 300) settings.log(2, "WARNING,line " + PhoneCore.intToStr(c.line) + " transfer refused: " + res.code + " " + res.reason);
        });
    }

    boolean onRefer(SipStack.Msg m) {
        CallInfo c = byCallId(m.get("Call-ID"), INCALL);
        if (c == null) return false;
        record(c, m, false);
        String to = SipStack.Msg.uri(m.get("Refer-To")).split("\\?")[0];
        if (to.length() < 1) {
            respond(c, m, 400, "Bad Request");
            return true;
        }
        respond(c, m, 202, "Accepted");
        referNotify(c, 100, "Trying");
        settings.log(3, "EVENT,line " + PhoneCore.intToStr(c.line) + " transferred to " + to);
        CallInfo n = dial(-1, to, "sendrecv");
        if (n == null) referNotify(c, 503, "Service Unavailable");
        else n.referFrom = c;
        return true;
    }

    void referNotify(CallInfo c, int code, String reason) {
        SipStack.Msg n = inDialog(c, "NOTIFY");
        n.set("Event", "refer");
        n.set("Subscription-State", code >= 200 ? "terminated;reason=noresource" : "active;expires=60");
        n.set("Content-Type", "message/sipfrag;version=2.0");
        n.body = "SIP/2.0 " + code + " " + reason + "\r\n";
        send(c, n, null);
    }

    boolean onNotify(SipStack.Msg m) {
        if (!String.valueOf(m.get("Event")).trim().toLowerCase(Locale.ROOT).startsWith("refer")) return false;
        CallInfo c = byCallId(m.get("Call-ID"), INCALL);
        if (c == null) return false;
        record(c, m, false);
        respond(null, m, 200, "OK");
        int code = PhoneCore.parseInt(m.body.trim().replaceFirst("(?s)^SIP/2\\.0\\s+(\\d{3}).*$", "$1"), 0);
        if (code >= 200 && code < 300) {
            bye(c, "");
            endCall(c, "Transferred");
        } else if (code >= 300) settings.log(2, "WARNING,line " + PhoneCore.intToStr(c.line) + " transfer failed: " + m.body.trim());
        return true;
    }

    // ---- SIP details ----
    /** A header of the line's last received (sent) message that has it, newest first; the INVITE is among them. */
    String header(CallInfo c, String name, boolean sent) {
        if (c == null || name.trim().length() < 1) return "";
        LinkedList<SipStack.Msg> l = sent ? c.sent : c.received;
        synchronized (l) {
            for (Iterator<SipStack.Msg> i = l.descendingIterator(); i.hasNext(); ) {
                String v = i.next().get(name.trim());
                if (v != null) return v;
            }
        }
        return "";
    }
    /** The line's last received (dir 0) or sent (dir 1) message: type 0 any, 1 INVITE, 2 a response. */
    String message(CallInfo c, int dir, int type) {
        if (c == null) return "";
        LinkedList<SipStack.Msg> l = dir == 1 ? c.sent : c.received;
        synchronized (l) {
            for (Iterator<SipStack.Msg> i = l.descendingIterator(); i.hasNext(); ) {
                SipStack.Msg m = i.next();
                if (type == 0 || type == 1 && "INVITE".equals(m.method) || type == 2 && m.method == null) return m.toString();
            }
        }
        return "";
    }
    /** A line of the remote SDP by its type ("m", "a=rtpmap"), without the "x=". */
    static String sdpField(CallInfo c, String field) {
        String f = field.trim();
        if (c == null || f.length() < 1) return "";
        for (String l : c.remoteSdp.split("\r?\n")) if (l.startsWith(f.contains("=") ? f : f + "=")) return l.substring(2).trim();
        return "";
    }

    /** A request of the method: in the line's dialog, or out of dialog to the target (a peer as API_Call takes it). */
    boolean sendRequest(CallInfo c, String method, String body, String type, String account, String target) {
        String m = method.trim().toUpperCase(Locale.ROOT);
        if (m.length() < 1 || !settings.sipStack.start()) return false;
        SipStack.Msg r;
        Registrar acc = account.length() > 0 && account().find(account, "") != null ? account().find(account, "") : account();
        if (target.trim().length() < 1 && c != null && in(c, BUSY) && c.remoteHdr.contains("tag=")) r = inDialog(c, m);
        else {
            String uri = target(target.trim().length() > 0 ? target : acc.server);
            if (uri == null) return false;
            r = settings.sipStack.request(m, uri, acc);
        }
        if (body.length() > 0) {
            r.set("Content-Type", type);
            r.body = body;
        }
        if (c != null) record(c, r, true);
        return settings.sipStack.send(r, acc, null);
    }

    /** A raw SIP message as it is (a Via is added to a request without one). */
    boolean sendRaw(String text) {
        String t = text.replace("\r\n", "\n").replace("\n", "\r\n");
        SipStack.Msg m = SipStack.Msg.parse(t.contains("\r\n\r\n") ? t : t.trim() + "\r\n\r\n");
        if (m == null || !settings.sipStack.start()) return false;
        record(null, m, true);
        if (m.method == null) return settings.sipStack.sendMsg(m);
        if (m.get("Via") == null) m.headers.add(0, new String[] {"Via", settings.sipStack.request(m.method, m.uri, account()).get("Via")});
        return settings.sipStack.send(m, account(), null);
    }
}
