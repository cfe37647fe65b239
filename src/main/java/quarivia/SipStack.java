package quarivia;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

/**
 * Plain SIP over UDP on the local signalling port: settings.sipStack (start() binds `signalingport`,
 * default 5060, or the next free port; sipState 2 and START,sip when started). How other classes use it:
 * - Send a request: Msg r = stack.request("MESSAGE", "sip:1002@127.0.0.1", acc); (acc: a Registrar, the
 *   account, normally settings.registrar; request() fills Via, From with tag, To, Call-ID, CSeq 1, Contact).
 *   Set headers/body (r.set("Content-Type", "text/plain"); r.body = "hi";) and stack.send(r, acc, (req, res) -> ..).
 *   The callback gets each response to it; res.code >= 200 is the final answer. The stack retransmits
 *   (500 ms doubling) until an answer, gives a local 408 after 32 s (503 when it cannot send), answers
 *   401/407 once with the account's digest credentials (then req is the resent request, CSeq + 1), and
 *   ACKs a non-2xx answer to an INVITE. An INVITE's 2xx (and its retransmissions) must be ACKed by the
 *   caller: stack.sendMsg(stack.ack(req, res)). Cancel a pending INVITE: stack.send(stack.cancel(req), acc, cb).
 *   In-dialog requests: inDialog(..) with the dialog's Call-ID, From/To with tags, CSeq and route set.
 * - Receive requests: stack.listen("INVITE", m -> { ...; return true; }) (false: not yours, the next
 *   listener or the stack's default answer: 405, 481 in a dialog). "RESPONSE" listeners get responses
 *   that match no transaction. OPTIONS is answered here. stack.invite(cancel) finds the INVITE a CANCEL is for.
 * - Answer a request: stack.respond(req, 180, "Ringing"); or Msg r = stack.response(req, 200, "OK");
 *   r.set(..); r.body = ..; stack.sendMsg(r). The To tag of a transaction's answers stays the same; a
 *   retransmitted request gets the last answer again.
 * Handlers run on the stack's receive or timer thread: they must not block.
 */
public class SipStack {
    interface Listener { boolean handle(Msg m); }
    interface Callback { void onResponse(Msg req, Msg res); }
    static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, REFER, INFO";
    static int T1 = 500;
    static final Random rnd = new Random();

    PhoneCore settings;
    volatile DatagramSocket socket = null;
    int port = 0;
    final Map<String, List<Listener>> listeners = new ConcurrentHashMap<String, List<Listener>>();
    final Map<String, Tx> clientTx = new ConcurrentHashMap<String, Tx>(), serverTx = new ConcurrentHashMap<String, Tx>();

    static class Tx {
        Msg req, last;
        Registrar acc;
        Callback cb;
        long start = PhoneCore.now(), next, doneAt;
        int interval = T1, auths = 0;
        boolean done, provisional;
        String toTag;
    }

    SipStack(PhoneCore settings) { this.settings = settings; }

    synchronized boolean start() {
        if (socket != null) return true;
        int first = settings.signalingPort > 0 ? settings.signalingPort : 5060;
        DatagramSocket s = null;
        for (int p = first; s == null && p < first + 100; p++) {
            try { s = new DatagramSocket(p); } catch (Throwable t) { }
        }
        if (s == null) {
            settings.log(1, "ERROR,sip stack cannot bind udp port " + PhoneCore.intToStr(first));
            return false;
        }
        socket = s;
        port = s.getLocalPort();
        final DatagramSocket sock = s;
        PhoneCore.daemon(() -> receiveLoop(sock), "sip receive").start();
        PhoneCore.daemon(() -> timerLoop(sock), "sip timer").start();
        settings.sipState = 2;
        settings.log(3, "EVENT,sip stack started on udp port " + PhoneCore.intToStr(port));
        settings.postNotification("START,sip", 271);
        return true;
    }

    synchronized void stop() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) s.close();
        clientTx.clear();
        serverTx.clear();
        settings.sipState = 0;
        settings.log(3, "EVENT,sip stack stopped");
    }

    void listen(String method, Listener l) {
        listeners.computeIfAbsent(method.toUpperCase(Locale.ROOT), k -> new CopyOnWriteArrayList<Listener>()).add(l);
    }

    boolean dispatch(String key, Msg m) {
        List<Listener> l = listeners.get(key);
        if (l != null) for (Listener x : l) {
            try { if (x.handle(m)) return true; } catch (Throwable t) { settings.logException(2, "sip handler " + key, t); }
        }
        return false;
    }

    static String token(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(Integer.toHexString(rnd.nextInt(16)));
        return sb.toString();
    }
    static String branch() { return "z9hG4bK" + token(16); }

    /** host:port or a SIP URI to a socket address (port 5060 when none). */
    static InetSocketAddress address(String u) {
        String h = u.trim().replaceFirst("^(?i)sips?:", "");
        h = h.substring(h.indexOf('@') + 1).split("[;?>]")[0];
        int port = 5060, c = h.lastIndexOf(':');
        if (c > 0 && h.indexOf(':') == c) { port = PhoneCore.parseInt(h.substring(c + 1), 5060); h = h.substring(0, c); }
        return new InetSocketAddress(h.replace("[", "").replace("]", ""), port);
    }

    /** The local address toward dest: the localip setting, else the address the system would send from. */
    String localIp(InetSocketAddress dest) {
        if (settings.localIp.length() > 0) return settings.localIp;
        String a = settings.getLocalAddressFor(settings.formatAddress(dest.getHostString(), dest.getPort()));
        return a.length() > 0 && !a.startsWith("0.") && !a.contains(":") ? a : "127.0.0.1";
    }

    /** Where a request goes: its dest (the account's proxy), else the first Route, else the Request-URI. */
    static InetSocketAddress target(Msg m) {
        if (m.dest != null) return m.dest;
        String route = m.get("Route");
        return address(route != null ? Msg.uri(route) : m.uri);
    }

    /** A new request from the account acc (may be null) to uri. */
    Msg request(String method, String uri, Registrar acc) {
        Msg m = new Msg();
        m.method = method;
        m.uri = uri;
        if (acc != null && acc.proxy.length() > 0) m.dest = address(acc.proxy);
        String ip = localIp(target(m));
        String user = acc != null && acc.username.length() > 0 ? acc.username : "quarivia";
        String me = acc != null && acc.server.length() > 0 ? acc.uri() : "sip:" + user + "@" + ip;
        m.add("Via", "SIP/2.0/UDP " + ip + ":" + PhoneCore.intToStr(port) + ";branch=" + branch() + ";rport");
        m.add("Max-Forwards", "70");
        m.add("From", (acc != null && acc.displayName.length() > 0 ? "\"" + acc.displayName + "\" " : "") + "<" + me + ">;tag=" + token(10));
        m.add("To", "<" + (method.equals("REGISTER") ? me : uri) + ">");
        m.add("Call-ID", token(20) + "@" + ip);
        m.add("CSeq", "1 " + method);
        m.add("Contact", "<sip:" + user + "@" + ip + ":" + PhoneCore.intToStr(port) + ">");
        m.add("User-Agent", userAgent());
        return m;
    }
    /** A request in a dialog: its Call-ID, local (From) and remote (To) header with their tags, the CSeq and the route set. */
    Msg inDialog(String method, String target, Registrar acc, String callId, String local, String remote, int cseq, List<String> route) {
        Msg m = request(method, target, acc);
        m.set("Call-ID", callId);
        m.set("From", local);
        m.set("To", remote);
        m.set("CSeq", PhoneCore.intToStr(cseq) + " " + method);
        for (String r : route) m.add("Route", r);
        return m;
    }
    String userAgent() { return settings.userAgent.length() > 0 ? settings.userAgent : PhoneCore.appName + " " + PhoneCore.intToStr(PhoneCore.version); }

    static String key(Msg m) { return Msg.param(m.get("Via"), "branch") + " " + m.cseqMethod(); }

    /** Sends a request in a client transaction; cb (may be null) gets its responses. */
    boolean send(Msg req, Registrar acc, Callback cb) {
        Tx t = new Tx();
        t.req = req; t.acc = acc; t.cb = cb;
        t.next = t.start + T1;
        clientTx.put(key(req), t);
        if (sendMsg(req)) return true;
        clientTx.remove(key(req));
        deliver(t, local(req, 503, "Service Unavailable"));
        return false;
    }

    /** Sends one message as it is: a request to target(m), a response back to where its request came from. */
    boolean sendMsg(Msg m) {
        DatagramSocket s = socket;
        if (s == null) return false;
        try {
            InetSocketAddress to = m.method != null ? target(m) : m.dest != null ? m.dest : address(Msg.param(m.get("Via"), "received") != null ? Msg.param(m.get("Via"), "received") : m.get("Via").split("\\s+")[1].split(";")[0]);
            if (to.isUnresolved()) throw new UnknownHostException(to.getHostString());
            String text = m.toString();
            byte[] b = m.cs() == StandardCharsets.UTF_8 ? text.getBytes(StandardCharsets.UTF_8)  // a binary body goes byte for byte after the UTF-8 head
                    : (new String(text.substring(0, text.length() - m.body.length()).getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + m.body).getBytes(StandardCharsets.ISO_8859_1);
            s.send(new DatagramPacket(b, b.length, to));
            if (m.method == null) {
                Tx t = serverTx.get(key(m));
                if (t != null) t.last = m;
            }
            if (settings.logLevel >= 5) settings.log(5, "EVENT,sip sent to " + to + "\r\n" + text);
            return true;
        } catch (Throwable t) {
            settings.logException(2, "sip send", t);
            return false;
        }
    }

    /** Sends data that is no SIP message (the CRLF keep-alive) to host[:port]. */
    boolean keepAlive(String server) {
        DatagramSocket s = socket;
        if (s == null || server.length() < 1) return false;
        try {
            byte[] b = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            s.send(new DatagramPacket(b, b.length, address(server)));
            return true;
        } catch (Throwable t) {
            settings.logException(3, "sip keep-alive", t);
            return false;
        }
    }

    void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[65536];
        while (socket == s) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (text.trim().length() < 1) continue;
                Msg m = Msg.parse(text);
                if (m != null && m.cs() != StandardCharsets.UTF_8) m.body = Msg.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1)).body;
                if (settings.logLevel >= 5) settings.log(5, "EVENT,sip received from " + p.getSocketAddress() + "\r\n" + text);
                if (m == null || m.get("Via") == null) continue;
                m.src = (InetSocketAddress) p.getSocketAddress();
                if (m.method == null) onResponse(m);
                else onRequest(m);
            } catch (Throwable t) {
                if (socket == s) settings.logException(3, "sip receive", t);
            }
        }
    }

    void timerLoop(DatagramSocket s) {
        while (socket == s) {
            PhoneCore.sleep(50);
            long now = PhoneCore.now();
            for (Tx t : clientTx.values()) {
                Msg timeout = null;
                synchronized (t) {
                    if (t.done) {
                        if (now - t.doneAt > 64L * T1) clientTx.values().remove(t);
                        continue;
                    }
                    boolean invite = "INVITE".equals(t.req.method);
                    if (now - t.start >= 64L * T1) {
                        t.done = true;
                        t.doneAt = now;
                        timeout = local(t.req, 408, "Request Timeout");
                    } else if (now >= t.next && !(invite && t.provisional)) {
                        sendMsg(t.req);
                        t.interval = invite ? t.interval * 2 : Math.min(t.interval * 2, 8 * T1);
                        t.next = now + t.interval;
                    }
                }
                if (timeout != null) deliver(t, timeout);
            }
            serverTx.values().removeIf(t -> now - t.start > 64L * T1);
            try {
                if (settings.registrar != null) settings.registrar.tick(now);
            } catch (Throwable t) { settings.logException(2, "sip registrar tick", t); }
        }
    }

    void deliver(Tx t, Msg res) {
        if (t.cb == null) return;
        try { t.cb.onResponse(t.req, res); } catch (Throwable e) { settings.logException(2, "sip callback", e); }
    }

    /** A response made here for a request that got none (timeout, send failure). */
    static Msg local(Msg req, int code, String reason) {
        Msg r = new Msg();
        r.code = code;
        r.reason = reason;
        for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) if (req.get(h) != null) r.add(h, req.get(h));
        return r;
    }

    void onResponse(Msg res) {
        Tx t = clientTx.get(key(res));
        if (t == null) {
            dispatch("RESPONSE", res);
            return;
        }
        boolean invite = "INVITE".equals(t.req.method);
        synchronized (t) {
            if (res.code < 200) {
                if (t.done) return;
                t.provisional = true;
            } else {
                boolean again = t.done;
                t.done = true;
                if (!again) t.doneAt = PhoneCore.now();
                if (invite && res.code >= 300) sendMsg(ack(t.req, res));
                if (again && !(invite && res.code < 300)) return;
                if (!again && (res.code == 401 || res.code == 407) && t.acc != null && authRetry(t, res)) return;
            }
        }
        deliver(t, res);
    }

    /** Sends the request again with digest credentials: once, and again only for a stale nonce. */
    boolean authRetry(Tx t, Msg res) {
        String ch = res.get(res.code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
        if (ch == null || t.auths > 2 || (t.auths > 0 && !"true".equalsIgnoreCase(Msg.param(ch, "stale")))) return false;
        Msg r = t.req.copy();
        r.set("Via", r.get("Via").replaceFirst("branch=[^;,\\s]*", "branch=" + branch()));
        r.set("CSeq", PhoneCore.intToStr(t.req.cseq() + 1) + " " + r.method);
        String h = res.code == 401 ? "Authorization" : "Proxy-Authorization";
        r.remove(h);
        r.add(h, authorization(ch, r.method, r.uri, t.acc.authUser(), t.acc.password, t.acc.md5, token(8)));
        Tx n = new Tx();
        n.req = r; n.acc = t.acc; n.cb = t.cb; n.auths = t.auths + 1;
        n.next = n.start + T1;
        clientTx.put(key(r), n);
        if (!sendMsg(r)) clientTx.remove(key(r));
        return true;
    }

    void onRequest(Msg req) {
        boolean ack = "ACK".equals(req.method);
        Tx t = serverTx.get(Msg.param(req.get("Via"), "branch") + " " + (ack ? "INVITE" : req.method));
        if (t != null) {
            if (!ack && t.last != null) sendMsg(t.last);
            if (!ack || t.last == null || t.last.code >= 300) return;
        }
        if (!ack) {
            t = new Tx();
            t.req = req;
            serverTx.put(key(req), t);
        }
        if (dispatch(req.method, req) || ack) return;
        if (req.method.equals("OPTIONS")) {
            Msg r = response(req, 200, "OK");
            r.add("Allow", ALLOW);
            r.add("Accept", "application/sdp, text/plain");
            sendMsg(r);
        } else if (Msg.param(req.get("To"), "tag") != null || req.method.equals("CANCEL")) {
            respond(req, 481, "Call/Transaction Does Not Exist");
        } else {
            Msg r = response(req, 405, "Method Not Allowed");
            r.add("Allow", ALLOW);
            sendMsg(r);
        }
    }

    /** The INVITE that a received CANCEL is for (null when none). */
    Msg invite(Msg cancel) {
        Tx t = serverTx.get(Msg.param(cancel.get("Via"), "branch") + " INVITE");
        return t == null ? null : t.req;
    }

    /** A response to req: Via (with received/rport), From, To (with the transaction's tag), Call-ID, CSeq, Record-Route. */
    Msg response(Msg req, int code, String reason) {
        Msg r = new Msg();
        r.code = code;
        r.reason = reason;
        r.dest = req.src;
        List<String> via = req.getAll("Via");
        for (int i = 0; i < via.size(); i++) {
            String v = via.get(i);
            if (i == 0 && req.src != null) {
                v = v.replaceFirst(";\\s*rport(?=;|$)", ";rport=" + PhoneCore.intToStr(req.src.getPort()));
                if (Msg.param(v, "received") == null) v += ";received=" + req.src.getAddress().getHostAddress();
            }
            r.add("Via", v);
        }
        for (String h : new String[] {"From", "To", "Call-ID", "CSeq"}) r.add(h, req.get(h));
        if (code > 100 && code < 300) for (String rr : req.getAll("Record-Route")) r.add("Record-Route", rr);
        if (code > 100 && Msg.param(r.get("To"), "tag") == null) {
            Tx t = serverTx.get(key(req));
            String tag = t == null ? token(10) : t.toTag != null ? t.toTag : (t.toTag = token(10));
            r.set("To", r.get("To") + ";tag=" + tag);
        }
        return r;
    }

    Msg respond(Msg req, int code, String reason) {
        Msg r = response(req, code, reason);
        sendMsg(r);
        return r;
    }

    /** The ACK for an INVITE's final answer: in its transaction for a non-2xx, a new one along the dialog's route for a 2xx. */
    Msg ack(Msg inv, Msg res) {
        Msg a = derive(inv, "ACK");
        a.set("To", res.get("To"));
        if (res.code < 300) {
            a.dest = null;
            a.set("Via", a.get("Via").replaceFirst("branch=[^;,\\s]*", "branch=" + branch()));
            if (res.get("Contact") != null) a.uri = Msg.uri(res.get("Contact"));
            a.remove("Route");
            List<String> rr = res.getAll("Record-Route");
            for (int i = rr.size() - 1; i >= 0; i--) a.add("Route", rr.get(i));
        }
        return a;
    }

    /** The CANCEL for a pending INVITE (same branch, Request-URI and route). */
    Msg cancel(Msg inv) { return derive(inv, "CANCEL"); }

    static Msg derive(Msg inv, String method) {
        Msg a = new Msg();
        a.method = method;
        a.uri = inv.uri;
        a.dest = inv.dest;
        a.add("Via", inv.get("Via"));
        a.add("Max-Forwards", "70");
        for (String h : new String[] {"From", "To", "Call-ID"}) a.add(h, inv.get(h));
        a.add("CSeq", PhoneCore.intToStr(inv.cseq()) + " " + method);
        for (String r : inv.getAll("Route")) a.add("Route", r);
        return a;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Digest credentials (RFC 2617, MD5, qop=auth when offered) for a WWW-/Proxy-Authenticate challenge; ha1 (precomputed MD5 of user:realm:password) wins over password. */
    static String authorization(String challenge, String method, String uri, String user, String password, String ha1, String cnonce) {
        String realm = Msg.param(challenge, "realm"), nonce = Msg.param(challenge, "nonce"), qop = Msg.param(challenge, "qop"), opaque = Msg.param(challenge, "opaque");
        if (realm == null) realm = "";
        if (ha1 == null || ha1.length() < 1) ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        boolean auth = qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth");
        String nc = "00000001";
        String resp = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + resp + "\", algorithm=MD5"
                + (auth ? ", cnonce=\"" + cnonce + "\", qop=auth, nc=" + nc : "") + (opaque != null ? ", opaque=\"" + opaque + "\"" : "");
    }

    /** A SIP message as text: start line, headers in order (compact names expanded), body. */
    static class Msg {
        static final String COMPACT = "i Call-ID m Contact e Content-Encoding l Content-Length c Content-Type f From s Subject k Supported t To v Via o Event r Refer-To b Referred-By u Allow-Events x Session-Expires";
        static final Set<String> MULTI = new HashSet<String>(Arrays.asList("via", "route", "record-route", "contact"));
        String method = null, uri = "", reason = "", body = "";
        int code = 0;
        ArrayList<String[]> headers = new ArrayList<String[]>();
        InetSocketAddress src = null, dest = null;

        static String fullName(String n) {
            if (n.length() == 1) {
                int i = (" " + COMPACT + " ").indexOf(" " + n.toLowerCase(Locale.ROOT) + " ");
                if (i >= 0) return COMPACT.substring(i + 2).split(" ")[0];
            }
            return n;
        }

        /** All values of a header; Via, Route, Record-Route and Contact split at commas. */
        List<String> getAll(String name) {
            List<String> out = new ArrayList<String>();
            boolean multi = MULTI.contains(name.toLowerCase(Locale.ROOT));
            for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) {
                if (multi) out.addAll(split(h[1]));
                else out.add(h[1]);
            }
            return out;
        }
        String get(String name) {
            List<String> l = getAll(name);
            return l.isEmpty() ? null : l.get(0);
        }
        Msg add(String name, String value) {
            headers.add(new String[] {fullName(name), value});
            return this;
        }
        /** Replaces the header (at its first place) or adds it. */
        Msg set(String name, String value) {
            for (int i = 0; i < headers.size(); i++) if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.set(i, new String[] {headers.get(i)[0], value});
                for (int j = headers.size() - 1; j > i; j--) if (headers.get(j)[0].equalsIgnoreCase(name)) headers.remove(j);
                return this;
            }
            return add(name, value);
        }
        void remove(String name) { headers.removeIf(h -> h[0].equalsIgnoreCase(name)); }
        /** The body's charset: ISO-8859-1 (one char a byte) for a binary 3GPP SMS body, else UTF-8. */
        java.nio.charset.Charset cs() { return String.valueOf(get("Content-Type")).trim().toLowerCase(Locale.ROOT).startsWith(Subscriber.SMS) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8; }
        Msg copy() {
            Msg m = new Msg();
            m.method = method; m.uri = uri; m.reason = reason; m.body = body; m.code = code; m.src = src; m.dest = dest;
            for (String[] h : headers) m.headers.add(h.clone());
            return m;
        }
        int cseq() { return PhoneCore.parseInt(String.valueOf(get("CSeq")).trim().split("\\s+")[0], 0); }
        String cseqMethod() {
            String[] c = String.valueOf(get("CSeq")).trim().split("\\s+");
            return c.length > 1 ? c[1] : "";
        }

        static List<String> split(String v) {
            List<String> out = new ArrayList<String>();
            boolean q = false;
            int angle = 0, from = 0;
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                if (c == '"') q = !q;
                else if (!q && c == '<') angle++;
                else if (!q && c == '>') angle--;
                else if (!q && angle == 0 && c == ',') {
                    out.add(v.substring(from, i).trim());
                    from = i + 1;
                }
            }
            out.add(v.substring(from).trim());
            return out;
        }

        /** The URI of a header value: inside <..>, else up to the first ';'. */
        static String uri(String hv) {
            if (hv == null) return "";
            int a = hv.indexOf('<');
            if (a >= 0) {
                int b = hv.indexOf('>', a);
                return hv.substring(a + 1, b < 0 ? hv.length() : b).trim();
            }
            int sc = hv.indexOf(';');
            return (sc < 0 ? hv : hv.substring(0, sc)).trim();
        }
        /** The user part of a URI or header value. */
        static String user(String hv) {
            String u = uri(hv).replaceFirst("^(?i)sips?:", "");
            return u.indexOf('@') < 0 ? "" : u.substring(0, u.indexOf('@'));
        }

        /** A header parameter (;tag=.., branch=.., nonce="..") outside <..>: its value, "" when it has none, null when absent. */
        static String param(String hv, String name) {
            if (hv == null) return null;
            String s = hv.lastIndexOf('>') >= 0 ? hv.substring(hv.lastIndexOf('>')) : hv;
            String ls = s.toLowerCase(Locale.ROOT), n = name.toLowerCase(Locale.ROOT);
            for (int i = ls.indexOf(n); i >= 0; i = ls.indexOf(n, i + 1)) {
                int e = i + n.length();
                if (i > 0 && " \t;,>".indexOf(s.charAt(i - 1)) < 0) continue;
                int j = e;
                while (j < s.length() && s.charAt(j) == ' ') j++;
                if (j < s.length() && s.charAt(j) != '=' && ";,".indexOf(s.charAt(j)) < 0) continue;
                if (j >= s.length() || s.charAt(j) != '=') return "";
                j++;
                while (j < s.length() && s.charAt(j) == ' ') j++;
                if (j < s.length() && s.charAt(j) == '"') {
                    int q = s.indexOf('"', j + 1);
                    return s.substring(j + 1, q < 0 ? s.length() : q);
                }
                int k = j;
                while (k < s.length() && ";, \t".indexOf(s.charAt(k)) < 0) k++;
                return s.substring(j, k);
            }
            return null;
        }

        static Msg parse(String text) {
            try {
                int end = text.indexOf("\r\n\r\n"), sep = 4;
                if (end < 0 && text.indexOf("\n\n") >= 0) { end = text.indexOf("\n\n"); sep = 2; }
                String head = end < 0 ? text : text.substring(0, end);
                String[] lines = head.split("\r?\n");
                String[] first = lines[0].trim().split(" ", 3);
                Msg m = new Msg();
                if (first[0].startsWith("SIP/")) {
                    m.code = Integer.parseInt(first[1]);
                    m.reason = first.length > 2 ? first[2] : "";
                } else {
                    if (first.length < 3 || !first[2].startsWith("SIP/")) return null;
                    m.method = first[0];
                    m.uri = first[1];
                }
                String name = null;
                StringBuilder val = null;
                for (int i = 1; i <= lines.length; i++) {
                    String l = i < lines.length ? lines[i] : null;
                    if (l != null && val != null && l.length() > 0 && (l.charAt(0) == ' ' || l.charAt(0) == '\t')) {
                        val.append(' ').append(l.trim());
                        continue;
                    }
                    if (name != null) m.add(name, val.toString().trim());
                    name = null;
                    if (l == null) break;
                    int c = l.indexOf(':');
                    if (c > 0) {
                        name = l.substring(0, c).trim();
                        val = new StringBuilder(l.substring(c + 1).trim());
                    }
                }
                byte[] body = end < 0 ? new byte[0] : text.substring(end + sep).getBytes(m.cs());
                int len = m.get("Content-Length") == null ? body.length : Math.min(body.length, PhoneCore.parseInt(m.get("Content-Length").trim(), body.length));
                m.body = new String(body, 0, len, m.cs());
                return m;
            } catch (Throwable t) {
                return null;
            }
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(method != null ? method + " " + uri + " SIP/2.0\r\n" : "SIP/2.0 " + code + " " + reason + "\r\n");
            for (String[] h : headers) if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            sb.append("Content-Length: ").append(body.getBytes(cs()).length).append("\r\n\r\n").append(body);
            return sb.toString();
        }
    }
}
