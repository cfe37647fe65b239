package quarivia;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * settings.subscriber: SUBSCRIBE/NOTIFY for presence (pidf), BLF (dialog-info) and voicemail (message-summary),
 * each subscription refreshed before it expires (presenceexpire seconds, 600 when not set); the answers to
 * SUBSCRIBEs for this phone's own presence (lastPresence; a watcher waits for API_NewUser unless
 * autoacceptpresencrequests) and dialog state (a NOTIFY on each call-state change); SIP MESSAGE for chat, SMS
 * and composing. Notifications:
 *   CHAT,IN,<peer>,<text>   CHAT,COMPOSING,<peer>,<active|idle>   CHAT,SENT,<peer>,<msgid>   CHAT,FAILED,<peer>,<msgid>,<code reason>
 *   PRESENCE,<user>,<status>   PRESENCE,<watcher>,request   BLF,<user>,<idle|ringing|busy>   VOICEMAIL,<mailbox>,<yes|no>,<new>,<old>
 * A subscription that fails or expires posts its kind with state "unknown" and the reason.
 */
public class Subscriber {
    static final String PRESENCE = "presence", DIALOG = "dialog", MWI = "message-summary", COMPOSING = "application/im-iscomposing+xml", SMS = "application/vnd.3gpp.sms";
    static final List<String> CODES = Arrays.asList("unknown", "offline", "online", "away", "busy");
    PhoneCore settings;

    /** One subscription dialog, ours (subs) or a watcher's (watchers); local/remote: the From/To header values with tags. */
    static class Sub {
        String event = "", user = "", uri = "", callId = "", local = "", remote = "", target = "";
        List<String> route = new ArrayList<String>();
        int cseq = 1;
        volatile long refreshAt = 0, expiresAt = 0;
        volatile boolean ending = false, accepted = false;
        boolean established() { return SipStack.Msg.param(remote, "tag") != null; }
    }
    final Map<String, Sub> subs = new ConcurrentHashMap<String, Sub>();      // event + " " + user
    final Map<String, Sub> watchers = new ConcurrentHashMap<String, Sub>();  // by Call-ID
    final Map<String, String> presence = new ConcurrentHashMap<String, String>(), blf = new ConcurrentHashMap<String, String>();
    final Set<String> allowed = ConcurrentHashMap.newKeySet();
    final Map<String, StringBuilder> chats = new ConcurrentHashMap<String, StringBuilder>();
    volatile String dialogState = "terminated";
    ScheduledExecutorService timer = null;

    Subscriber(PhoneCore settings) {
        this.settings = settings;
        SipStack st = settings.sipStack;
        st.listen("SUBSCRIBE", this::onSubscribe);
        st.listen("NOTIFY", this::onNotify);
        st.listen("MESSAGE", this::onMessage);
    }

    /** Forgets every subscription and watcher (loadConfig, after too many failures); nothing is sent. */
    void reset() {
        subs.clear();
        watchers.clear();
        presence.clear();
        blf.clear();
        settings.log(3, "EVENT,subscriptions reset");
    }

    Registrar account() { return settings.callManager.account(); }
    static String uriOf(String user, Registrar acc) {
        String u = user.trim();
        return u.matches("(?i)(sips?|tel):.*") ? u : "sip:" + (u.indexOf('@') >= 0 ? u : u + "@" + acc.server);
    }
    static List<String> list(String users) {
        List<String> l = new ArrayList<String>();
        for (String u : (users == null ? "" : users).split("CRLF|[,;\\s]+")) if (u.length() > 0 && !l.contains(u)) l.add(u);
        return l;
    }
    long expires() { return settings.presenceExpire > 0 ? settings.presenceExpire : 600; }
    static String event(SipStack.Msg m) { return String.valueOf(m.get("Event")).split(";")[0].trim().toLowerCase(Locale.ROOT); }
    static String type(String event) { return event.equals(PRESENCE) ? "application/pidf+xml" : event.equals(DIALOG) ? "application/dialog-info+xml" : "application/simple-message-summary"; }

    synchronized void startTimer() {
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> PhoneCore.daemon(r, "subscriber"));
        timer.scheduleWithFixedDelay(() -> {
            try { tick(PhoneCore.now()); } catch (Throwable t) { settings.logException(2, "subscriber tick", t); }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    /** Refreshes subscriptions that are due, ends the expired ones and the expired watchers, follows the call state. */
    void tick(long now) {
        for (Sub s : subs.values()) {
            if (s.refreshAt > 0 && now >= s.refreshAt && !s.ending) {
                s.refreshAt = 0;
                settings.subsRefreshCount++;
                send(s, inDialog(s, "SUBSCRIBE"), expires());
            } else if (s.expiresAt > 0 && now >= s.expiresAt) {
                settings.subsExpired++;
                end(s, s.ending ? null : "unknown,expired");
            }
        }
        for (Sub w : watchers.values()) if (now >= w.expiresAt && watchers.remove(w.callId, w)) notifyWatcher(w, "timeout");
        callStateChanged();
    }

    // ---- our subscriptions ----
    /** Subscribes to the event of each user; false for an empty list or when the stack cannot start. */
    boolean subscribeAll(String event, String users) {
        List<String> l = list(users);
        if (l.isEmpty()) settings.log(2, "ERROR,no users to subscribe to");
        boolean ok = !l.isEmpty();
        for (String u : l) ok &= subscribe(event, u);
        return ok;
    }
    /** A new subscription, or a refresh of the one there is. */
    synchronized boolean subscribe(String event, String user) {
        if (!settings.sipStack.start()) return false;
        Sub s = subs.get(event + " " + user);
        if (s != null && !s.ending && s.established()) return send(s, inDialog(s, "SUBSCRIBE"), expires());
        Registrar acc = account();
        s = new Sub();
        s.event = event;
        s.user = user;
        s.uri = uriOf(user, acc);
        SipStack.Msg r = settings.sipStack.request("SUBSCRIBE", s.uri, acc);
        s.callId = r.get("Call-ID");
        s.local = r.get("From");
        s.remote = r.get("To");
        subs.put(event + " " + user, s);
        settings.subsActive = subs.size();
        settings.subsEnabled = true;
        return send(s, r, expires());
    }
    boolean send(Sub s, SipStack.Msg r, long exp) {
        r.set("Event", s.event);
        r.set("Accept", type(s.event));
        r.set("Expires", String.valueOf(exp));
        settings.subsSent++;
        settings.subsLastTarget = s.uri;
        settings.subsLastId = s.callId;
        settings.subsLastTime = (int) (PhoneCore.now() / 1000);
        startTimer();
        return settings.sipStack.send(r, account(), (req, res) -> answered(s, req, res, exp));
    }
    synchronized void answered(Sub s, SipStack.Msg req, SipStack.Msg res, long exp) {
        if (res.code < 200) return;
        s.cseq = Math.max(s.cseq, req.cseq());
        if (subs.get(s.event + " " + s.user) != s) return;
        if (res.code >= 300) {
            settings.subsErrCount++;
            settings.subsFailCount++;
            if (res.code == 408) settings.subsTimeoutCount++;
            settings.subsLastError = res.code + " " + res.reason;
            end(s, exp > 0 ? "unknown," + res.code + " " + res.reason : null);
            return;
        }
        settings.subsOkCount++;
        if (!s.established()) {
            List<String> rr = res.getAll("Record-Route");
            Collections.reverse(rr);
            dialog(s, res.get("To"), res.get("Contact"), rr);
        }
        if (exp == 0) return;  // ended by its last NOTIFY (terminated), else by the timer
        long granted = PhoneCore.parseInt(String.valueOf(res.get("Expires")).trim(), (int) exp);
        s.expiresAt = PhoneCore.now() + granted * 1000;
        s.refreshAt = PhoneCore.now() + Registrar.refreshDelay(granted) * 1000;
    }
    void dialog(Sub s, String remote, String contact, List<String> route) {
        s.remote = remote;
        if (contact != null) s.target = SipStack.Msg.uri(contact);
        s.route = route;
    }
    void end(Sub s, String state) {
        if (subs.remove(s.event + " " + s.user, s) && state != null) post(s, state);
        settings.subsActive = subs.size();
    }
    /** Ends a subscription: SUBSCRIBE with Expires 0 in its dialog. */
    synchronized boolean unsubscribe(Sub s) {
        s.ending = true;
        s.refreshAt = 0;
        if (!s.established()) {
            end(s, null);
            return true;
        }
        s.expiresAt = PhoneCore.now() + 32000;
        return send(s, inDialog(s, "SUBSCRIBE"), 0);
    }
    /** Ends the subscriptions to event for the users (event null: all subscriptions); false when there was none. */
    boolean unsubscribe(String event, String users) {
        boolean any = false;
        for (Sub s : subs.values()) if (event == null || s.event.equals(event) && list(users).contains(s.user)) any |= unsubscribe(s);
        return any;
    }
    /** A request in the dialog of s: its Call-ID, tags, route and the next CSeq. */
    synchronized SipStack.Msg inDialog(Sub s, String method) {
        return settings.sipStack.inDialog(method, s.target.length() > 0 ? s.target : s.uri, account(), s.callId, s.local, s.remote, ++s.cseq, s.route);
    }

    boolean onNotify(SipStack.Msg m) {
        String ev = event(m);
        Sub s = null;
        for (Sub x : subs.values()) if (x.callId.equals(m.get("Call-ID")) && x.event.equals(ev)) s = x;
        if (s == null) return false;
        settings.sipStack.respond(m, 200, "OK");
        settings.subsReceived++;
        synchronized (this) {
            if (!s.established()) dialog(s, m.get("From"), m.get("Contact"), m.getAll("Record-Route"));
        }
        if (m.body.trim().length() > 0) post(s, ev.equals(PRESENCE) ? presenceOf(m.body) : ev.equals(DIALOG) ? blfOf(m.body) : summary(m.body));
        String state = String.valueOf(m.get("Subscription-State")).trim();
        if (state.toLowerCase(Locale.ROOT).startsWith("terminated")) end(s, s.ending ? null : "unknown," + state);
        return true;
    }
    void post(Sub s, String state) {
        String kind = s.event.equals(PRESENCE) ? "PRESENCE" : s.event.equals(DIALOG) ? "BLF" : "VOICEMAIL";
        if (!s.event.equals(MWI)) (s.event.equals(PRESENCE) ? presence : blf).put(s.user, state.split(",")[0]);
        else if (settings.quarivia != null) settings.quarivia.SetStatusText("Voicemail " + s.user + ": " + state);
        settings.postNotification(kind + "," + s.user + "," + state, 610);
    }

    // ---- watchers of this phone ----
    boolean onSubscribe(SipStack.Msg m) {
        String ev = event(m);
        Sub w = watchers.get(String.valueOf(m.get("Call-ID")));
        if (SipStack.Msg.param(m.get("To"), "tag") != null && w == null) return false;
        if (!ev.equals(PRESENCE) && !ev.equals(DIALOG)) {
            SipStack.Msg r = settings.sipStack.response(m, 489, "Bad Event");
            r.add("Allow-Events", PRESENCE + ", " + DIALOG);
            settings.sipStack.sendMsg(r);
            return true;
        }
        long exp = Math.min(3600, PhoneCore.parseInt(String.valueOf(m.get("Expires")).trim(), 3600));
        boolean fresh = w == null;
        synchronized (this) {
            if (fresh) {
                w = new Sub();
                w.event = ev;
                w.user = SipStack.Msg.user(m.get("From"));
                w.callId = m.get("Call-ID");
                w.remote = m.get("From");
                w.route = m.getAll("Record-Route");
                w.accepted = ev.equals(DIALOG) || settings.autoAcceptPresenceRequests > 0 || allowed.contains(w.user);
            }
            if (m.get("Contact") != null) w.target = SipStack.Msg.uri(m.get("Contact"));
            w.expiresAt = PhoneCore.now() + exp * 1000;
            SipStack.Msg r = settings.sipStack.response(m, w.accepted ? 200 : 202, w.accepted ? "OK" : "Accepted");
            if (fresh) w.local = r.get("To");
            r.set("Expires", String.valueOf(exp));
            r.set("Contact", settings.sipStack.request("NOTIFY", w.target, account()).get("Contact"));
            settings.sipStack.sendMsg(r);
            if (exp > 0) watchers.put(w.callId, w);
            else watchers.remove(w.callId);
            notifyWatcher(w, exp > 0 ? null : "");
        }
        if (fresh && !w.accepted) settings.postNotification("PRESENCE," + w.user + ",request", 611);
        startTimer();
        return true;
    }
    /** NOTIFY with this phone's presence or dialog state (pending: no state); ended: the reason of a terminated one. */
    void notifyWatcher(Sub w, String ended) {
        SipStack.Msg n = inDialog(w, "NOTIFY");
        n.set("Event", w.event);
        n.set("Subscription-State", ended != null ? "terminated" + (ended.length() > 0 ? ";reason=" + ended : "")
                : (w.accepted ? "active" : "pending") + ";expires=" + Math.max(0, (w.expiresAt - PhoneCore.now()) / 1000));
        if (w.accepted) {
            n.set("Content-Type", type(w.event));
            n.body = w.event.equals(PRESENCE) ? pidf(account().uri(), settings.lastPresence) : dialogInfo(account().uri(), w.cseq, callState());
        }
        settings.sipStack.send(n, account(), (req, res) -> { if (res.code == 481 || res.code == 408) watchers.remove(w.callId, w); });
    }
    String callState() { return settings.isCallActive() ? "confirmed" : settings.isCallPending() ? "early" : "terminated"; }
    /** Called by the timer: NOTIFYs the dialog watchers when this phone's call state changed. */
    void callStateChanged() {
        String st = callState();
        if (st.equals(dialogState)) return;
        dialogState = st;
        for (Sub w : watchers.values()) if (w.event.equals(DIALOG)) notifyWatcher(w, null);
    }
    boolean setPresence(String status) {
        if (status == null || status.trim().length() < 1) return false;
        settings.lastPresence = status.trim();
        settings.saveSetting("lastpresence", settings.lastPresence);
        for (Sub w : watchers.values()) if (w.event.equals(PRESENCE) && w.accepted) notifyWatcher(w, null);
        return true;
    }
    /** The user may watch this phone (its waiting subscriptions get the state) and is watched. */
    boolean newUser(String user) {
        if (user == null || user.trim().length() < 1) return false;
        allowed.add(user.trim());
        for (Sub w : watchers.values()) if (w.event.equals(PRESENCE) && w.user.equals(user.trim()) && !w.accepted) {
            w.accepted = true;
            notifyWatcher(w, null);
        }
        return subscribe(PRESENCE, user.trim());
    }
    boolean checkVoicemail() {
        String vm = settings.voicemailNum.trim(), box = vm.length() > 0 ? vm : account().username;
        return box.length() > 0 && subscribe(MWI, box);
    }

    // ---- messages ----
    /** sms with ims3gpp_sms set: the 3GPP form (RP-DATA holding an SMS-SUBMIT) instead of plain text. */
    boolean sendChat(String peers, String text, int msgid, boolean sms) {
        List<String> to = list(peers);
        if (text == null || text.length() < 1 || to.isEmpty()) {
            settings.log(2, "ERROR,no message or no recipient");
            return false;
        }
        boolean ok = true;
        for (String p : to) {
            ok &= sms && settings.ims3gppSms > 0 ? message(p, SMS, new String(rpData(p, settings.ims3gppSmsc, text, msgid), StandardCharsets.ISO_8859_1), msgid)
                    : message(p, "text/plain;charset=UTF-8", text, msgid);
            history(p, "> " + text);
        }
        return ok;
    }
    /** SIP MESSAGE to peer; the answer is posted as CHAT,SENT or CHAT,FAILED with the msgid (not for composing). */
    boolean message(String peer, String type, String body, int msgid) {
        if (!settings.sipStack.start()) return false;
        Registrar acc = account();
        SipStack.Msg r = settings.sipStack.request("MESSAGE", uriOf(peer, acc), acc);
        r.set("Content-Type", type);
        r.body = body;
        return settings.sipStack.send(r, acc, (req, res) -> {
            if (res.code >= 200 && !type.equals(COMPOSING))
                settings.postNotification(res.code < 300 ? "CHAT,SENT," + peer + "," + msgid : "CHAT,FAILED," + peer + "," + msgid + "," + res.code + " " + res.reason, 603);
        });
    }
    boolean onMessage(SipStack.Msg m) {
        settings.sipStack.respond(m, 200, "OK");
        String peer = SipStack.Msg.user(m.get("From"));
        if (peer.length() < 1) peer = SipStack.Msg.uri(m.get("From"));
        String ct = String.valueOf(m.get("Content-Type")).toLowerCase(Locale.ROOT), text = ct.startsWith(SMS) ? smsText(m.body.getBytes(StandardCharsets.ISO_8859_1)) : m.body;
        if (ct.startsWith(COMPOSING)) {
            settings.postNotification("CHAT,COMPOSING," + peer + "," + tag(m.body, "state"), 602);
            return true;
        }
        if (text == null) return true;  // no RP-DATA (RP-ACK, RP-ERROR) or not readable
        history(peer, "< " + text);
        settings.postNotification("CHAT,IN," + peer + "," + text, 601);
        if (settings.quarivia != null) settings.quarivia.SetStatusText("Message from " + peer + ": " + text);
        return true;
    }
    void history(String peer, String line) {
        StringBuilder sb = chats.computeIfAbsent(peer, k -> new StringBuilder());
        synchronized (sb) { sb.append(line).append("\r\n"); }
    }
    String history(String peer) {
        StringBuilder sb = chats.get(peer);
        if (sb == null) return "";
        synchronized (sb) { return sb.toString(); }
    }
    static String composing(String state) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>" + state
                + "</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n";
    }

    // ---- 3GPP SMS: RP-DATA (TS 24.011) holding an SMS-SUBMIT or SMS-DELIVER TPDU (TS 23.040) ----
    /** The GSM 7-bit default alphabet by septet (0x1B, the escape to the extension table, matches no character). */
    static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\uffff\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    /** The number of a peer (sip:+49123@host, 1002): its digits, with a leading + kept. */
    static String number(String peer) {
        String u = peer.trim().replaceFirst("^(?i)(sips?|tel):", "").split("[@;]")[0];
        return (u.startsWith("+") ? "+" : "") + u.replaceAll("[^0-9]", "");
    }
    /** Type of number (0x91 international with +, else 0x81) and the digits as semi-octets, F-padded. */
    static void address(ByteArrayOutputStream o, String number) {
        String d = number.replace("+", "");
        o.write(number.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < d.length(); i += 2) o.write(d.charAt(i) - '0' | (i + 1 < d.length() ? d.charAt(i + 1) - '0' : 15) << 4);
    }
    /** RP-DATA MS to network: reference ref, no originator, destination the SMSC (or the peer), the SMS-SUBMIT to the peer's number. */
    static byte[] rpData(String peer, String smsc, String text, int ref) {
        ByteArrayOutputStream tp = new ByteArrayOutputStream(), rp = new ByteArrayOutputStream();
        String to = number(peer), da = smsc.trim().length() > 0 ? number(smsc) : to;
        boolean gsm = text.chars().allMatch(c -> c != 0xffff && GSM.indexOf(c) >= 0);
        byte[] ud = gsm ? new byte[(text.length() * 7 + 7) / 8] : text.getBytes(StandardCharsets.UTF_16BE);
        for (int i = 0, bit = 0; gsm && i < text.length(); i++, bit += 7) {  // septets packed from the low bits up
            int c = GSM.indexOf(text.charAt(i));
            ud[bit / 8] |= c << bit % 8;
            if (bit % 8 > 1) ud[bit / 8 + 1] |= c >> 8 - bit % 8;
        }
        tp.write(0x01);  // SMS-SUBMIT, no validity period
        tp.write(ref);
        tp.write(to.replace("+", "").length());
        address(tp, to);
        tp.write(0);  // TP-PID
        tp.write(gsm ? 0 : 8);  // TP-DCS: GSM 7-bit or UCS2
        tp.write(gsm ? text.length() : ud.length);
        tp.write(ud, 0, ud.length);
        rp.write(0);  // RP-DATA, MS to network
        rp.write(ref);
        rp.write(0);  // no RP-originator address
        rp.write(1 + (da.replace("+", "").length() + 1) / 2);
        address(rp, da);
        rp.write(tp.size());
        rp.write(tp.toByteArray(), 0, tp.size());
        return rp.toByteArray();
    }
    /** The text of an RP-DATA (either direction) holding an SMS-SUBMIT or SMS-DELIVER; null for other RP messages or bad data. */
    static String smsText(byte[] b) {
        try {
            if (b[0] > 1) return null;
            int i = 2 + 1 + b[2], mti;
            i += 1 + b[i] + 1;  // RP-destination address, RP-user-data length
            boolean submit = (mti = b[i]) % 4 == 1;
            i += submit ? 2 : 1;  // first octet, TP-MR
            i += 2 + (b[i] + 1) / 2;  // TP-DA or TP-OA
            int dcs = b[i + 1], vpf = mti >> 3 & 3;
            i += 2 + (!submit ? 7 : vpf == 2 ? 1 : vpf == 0 ? 0 : 7);  // TP-PID, TP-DCS, TP-SCTS or TP-VP
            int n = b[i++] & 0xff;
            if ((dcs & 0x0c) == 8) return new String(b, i, n, StandardCharsets.UTF_16BE);
            StringBuilder sb = new StringBuilder();
            for (int k = 0, bit = 0; k < n; k++, bit += 7)
                sb.append(GSM.charAt(((b[i + bit / 8] & 0xff) >> bit % 8 | (bit % 8 > 1 ? (b[i + bit / 8 + 1] & 0xff) << 8 - bit % 8 : 0)) & 0x7f));
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- bodies ----
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }
    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    /** The text of the first element name (any namespace prefix). */
    static String tag(String xml, String name) {
        return find(xml, "(?is)<(?:\\w+:)?" + name + "\\b[^>]*>([^<]*)<").trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
    /** pidf with the status as note; "" is online, invisible shows as offline (basic closed). */
    static String pidf(String entity, String status) {
        String shown = status.length() < 1 ? "online" : status.equalsIgnoreCase("invisible") ? "offline" : status;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + xml(entity) + "\">\r\n<tuple id=\"quarivia\"><status><basic>"
                + (shown.equalsIgnoreCase("offline") ? "closed" : "open") + "</basic></status><note>" + xml(shown) + "</note></tuple>\r\n</presence>\r\n";
    }
    /** A pidf's status: offline when closed, else its note, else online. */
    static String presenceOf(String pidf) {
        String note = tag(pidf, "note"), basic = tag(pidf, "basic");
        return basic.equalsIgnoreCase("closed") ? "offline" : note.length() > 0 ? note : basic.equalsIgnoreCase("open") ? "online" : "unknown";
    }
    static int code(String status) { return CODES.contains(status.toLowerCase(Locale.ROOT)) ? CODES.indexOf(status.toLowerCase(Locale.ROOT)) : 2; }
    /** dialog-info (full state) with one dialog in state (none when terminated). */
    static String dialogInfo(String entity, int version, String state) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + version + "\" state=\"full\" entity=\"" + xml(entity) + "\">\r\n"
                + (state.equals("terminated") ? "" : "<dialog id=\"quarivia\"><state>" + state + "</state></dialog>\r\n") + "</dialog-info>\r\n";
    }
    /** busy when a dialog is confirmed, ringing when one is not yet, else idle. */
    static String blfOf(String info) {
        String found = "idle";
        Matcher m = Pattern.compile("(?is)<(?:\\w+:)?state\\b[^>]*>\\s*(\\w+)").matcher(info);
        while (m.find()) {
            String st = m.group(1).toLowerCase(Locale.ROOT);
            if (st.equals("confirmed")) return "busy";
            if (!st.equals("terminated")) found = "ringing";
        }
        return found;
    }
    /** A message-summary's "<yes|no>,<new>,<old>" (voice messages). */
    static String summary(String body) {
        String w = find(body, "(?im)^messages-waiting\\s*:\\s*(\\w+)"), n = find(body, "(?im)^voice-message\\s*:\\s*(\\d+)"), o = find(body, "(?im)^voice-message\\s*:\\s*\\d+\\s*/\\s*(\\d+)");
        return (w.length() > 0 ? w.toLowerCase(Locale.ROOT) : "no") + "," + (n.length() > 0 ? n : "0") + "," + (o.length() > 0 ? o : "0");
    }
}
