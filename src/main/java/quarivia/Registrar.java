package quarivia;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One SIP account and its registration: REGISTER with Expires, refresh before expiry, unregister,
 * the failure reason, STATUS,-1,.. notifications and the window's status text. settings.registrar is
 * the main account (Registrar.main(settings)); the extra accounts of API_RegisterEx are in `extra`.
 * SipStack uses an account for From/Contact and its digest credentials.
 */
public class Registrar {
    static final int FAILED = -1, NONE = 0, REGISTERING = 1, REGISTERED = 2, UNREGISTERING = 3;
    PhoneCore settings;
    boolean isMain = false;
    String server = "", username = "", password = "", authUsername = "", displayName = "", md5 = "", proxy = "";
    volatile int status = NONE;
    String statusText = "Not registered", failReason = "", callId = null, keepAliveTarget = "";
    int failCode = 0, cseq = 0;
    long expires = 0, interval = 0;
    volatile long refreshAt = 0, keepAliveAt = 0;
    volatile boolean wanted = false;
    final List<Registrar> extra = new CopyOnWriteArrayList<Registrar>();

    Registrar(PhoneCore settings) { this.settings = settings; }

    /** The main account, made on first use. */
    static synchronized Registrar main(PhoneCore s) {
        if (s.registrar == null) {
            Registrar r = new Registrar(s);
            r.isMain = true;
            s.registrar = r;
        }
        return s.registrar;
    }

    static String first(String a, String b) { return a != null && a.trim().length() > 0 ? a.trim() : b.trim(); }

    /** Credentials from the window's fields, else from the parameters. */
    void load() {
        QuariVia q = settings.quarivia;
        server = first(q == null ? "" : q.GetFieldServer(), settings.getString("serveraddress", ""));
        username = first(q == null ? "" : q.GetFieldUsername(), settings.getString("username", ""));
        password = first(q == null ? "" : q.GetFieldPwd(), settings.getString("password", ""));
        authUsername = first(q == null ? "" : q.GetFieldAuthusername(), settings.getString("authusername", ""));
        displayName = first(q == null ? "" : q.GetFieldDisplayname(), settings.getString("displayname", ""));
        md5 = settings.md5Auth;
        proxy = settings.getString("proxyaddress", "").trim();
        if (proxy.equalsIgnoreCase(server)) proxy = "";
    }

    String authUser() { return authUsername.length() > 0 ? authUsername : username; }
    String uri() { return "sip:" + username + "@" + server; }
    long expiresWanted() { return interval > 0 ? interval : settings.registerInterval > 0 ? settings.registerInterval : 300; }

    /** Seconds after a granted registration when it is refreshed: before expiry, by a tenth of it (5 s at least). */
    static long refreshDelay(long granted) { return Math.max(1, granted - Math.max(5, granted / 10)); }

    /** Sends REGISTER (starting the SIP stack); the answer comes as notifications and status. */
    boolean register() {
        if (server.length() < 1 || username.length() < 1) {
            failed(0, "No server or username");
            return false;
        }
        if (!settings.sipStack.start()) {
            failed(0, "SIP stack not started");
            return false;
        }
        wanted = true;
        return send(expiresWanted());
    }

    /** Sends REGISTER with Expires: 0 when registered or registering; false when there was nothing to end. */
    boolean unregister() {
        wanted = false;
        refreshAt = 0;
        if (status != REGISTERED && status != REGISTERING) return false;
        return send(0);
    }

    boolean send(long exp) {
        SipStack st = settings.sipStack;
        SipStack.Msg r = st.request("REGISTER", "sip:" + server, this);
        if (callId == null) callId = r.get("Call-ID");
        r.set("Call-ID", callId);
        r.set("CSeq", PhoneCore.intToStr(++cseq) + " REGISTER");
        r.set("Expires", String.valueOf(exp));
        setStatus(exp > 0 ? REGISTERING : UNREGISTERING, exp > 0 ? "Registering..." : "Unregistering...");
        return st.send(r, this, (req, res) -> answered(req, res, exp));
    }

    void answered(SipStack.Msg req, SipStack.Msg res, long exp) {
        if (res.code < 200) return;
        cseq = Math.max(cseq, req.cseq());
        if (exp == 0) {
            expires = 0;
            if (res.code >= 300) { failCode = res.code; failReason = res.code + " " + res.reason; }
            setStatus(NONE, "Unregistered.");
        } else if (res.code < 300) {
            expires = granted(res, SipStack.Msg.uri(req.get("Contact")), exp);
            refreshAt = PhoneCore.now() + refreshDelay(expires) * 1000;
            setStatus(REGISTERED, "Registered.");
        } else {
            // no answer or a server error: try again in a minute; a refusal stays until the user acts
            refreshAt = wanted && (res.code == 408 || res.code >= 500) ? PhoneCore.now() + 60000 : 0;
            failed(res.code, res.code + " " + res.reason);
        }
    }

    /** The expiry the server granted: our Contact's expires, else the Expires header, else what we asked. */
    static long granted(SipStack.Msg res, String contact, long asked) {
        for (String c : res.getAll("Contact")) {
            String e = SipStack.Msg.param(c, "expires");
            if (SipStack.Msg.uri(c).equals(contact) && e != null) return PhoneCore.parseInt(e, (int) asked);
        }
        String e = res.get("Expires");
        return e != null ? PhoneCore.parseInt(e.trim(), (int) asked) : asked;
    }

    void failed(int code, String reason) {
        failCode = code;
        failReason = reason;
        setStatus(FAILED, "Registration failed: " + reason);
    }

    /** The last failure: "401 Unauthorized"; extended adds what it likely means. */
    String failText(boolean extended) {
        if (!extended || failReason.length() < 1) return failReason;
        String why = failCode == 401 || failCode == 403 || failCode == 407 ? "wrong username or password"
                : failCode == 404 ? "unknown user" : failCode == 408 ? "no answer from the server"
                : failCode == 480 || failCode == 503 ? "server not available" : "";
        return why.length() > 0 ? failReason + " (" + why + ")" : failReason;
    }

    synchronized void setStatus(int st, String text) {
        status = st;
        statusText = text;
        if (isMain) settings.registrationStatus = st;
        settings.log(3, "EVENT,registration " + username + "@" + server + ": " + text);
        settings.postNotification("STATUS,-1," + text + "," + username + "@" + server, 272);
        if (isMain && settings.quarivia != null) settings.quarivia.SetStatusText(text);
    }

    /** Called by the SIP stack's timer: refresh, retry and keep-alive when due, for this and the extra accounts. */
    void tick(long now) {
        if (refreshAt > 0 && now >= refreshAt && wanted && status != REGISTERING) {
            refreshAt = 0;
            send(expiresWanted());
        }
        if (keepAliveAt > 0 && now >= keepAliveAt) {
            keepAliveAt = now + (settings.keepAliveInterval > 0 ? settings.keepAliveInterval : 25) * 1000;
            settings.sipStack.keepAlive(keepAliveTarget);
        }
        for (Registrar r : extra) r.tick(now);
    }

    /** Waits up to ms for a pending REGISTER/unregister to end. */
    void waitDone(long ms) {
        long end = PhoneCore.now() + ms;
        while (busy() && PhoneCore.now() < end) PhoneCore.sleep(20);
    }
    /** Read under the lock of setStatus, so a new state is seen only once it was posted. */
    synchronized boolean busy() { return status == REGISTERING || status == UNREGISTERING; }

    /** All accounts: this one and the extra ones. */
    List<Registrar> all() {
        List<Registrar> l = new ArrayList<Registrar>();
        l.add(this);
        l.addAll(extra);
        return l;
    }

    /** The account with this username (and server, when given); null when none. */
    Registrar find(String user, String srv) {
        for (Registrar r : all()) if (r.username.equals(user) && (srv.length() < 1 || r.server.equalsIgnoreCase(srv))) return r;
        return null;
    }
}
