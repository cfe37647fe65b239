/*
 * Holds the phone's settings and shared services in one object. Values are looked up by
 * lower-cased key in three maps: API values first, then command line and config file values, then
 * the stored settings. The constructor loads the stored settings from a key=value file in the data
 * directory, and saveSetting and resetSettings write that file back whole. log writes to the
 * console, a bounded in-memory buffer, an optional file and the open LogFrame. postNotification
 * frames event lines, queues them for polling, pushes them to the API server and fires matching
 * externapi HTTP callbacks on their own threads.
 */
package quarivia;
import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.*;

/**
 * The phone engine's shared state and services: the parameters (API, command line and config files,
 * stored settings), the stored settings file, logging, notifications, and the fields the start-up
 * code reads and sets. settings.sipStack, registrar, callManager and subscriber hang off it.
 */
public class PhoneCore {
    /**
     * Warnings go out at level 2, so they show only when loglevel is 2 or more.
     */
    void addWarning(String text) { log(2, text); }
    /**
     * The IPv6 scope id is dropped, so "fe80::1%eth0" gives "fe80::1"; the test is index > 0, so a
     * leading '%' would be kept.
     */
    String addressToString(InetAddress a) {
        if (a == null) return "";
        String s = a.getHostAddress();
        return s.indexOf('%') > 0 ? s.substring(0, s.indexOf('%')) : s;
    }
    /** "host" gets ":port"; an address that already has a port is kept. */
    String appendPort(String a, int port) { return portOf(a, -1) >= 0 ? a : formatAddress(a, port); }
    /** Brands are not part of this build: the phone keeps its own name. */
    void applyBrandId() { if (brandId > 0) log(3, "WARNING,brand id " + intToStr(brandId) + " ignored"); }
    /** ED-137 radio sessions are push-to-talk, and RTP keeps flowing while PTT is off; the keys read next may change both. */
    void applyEd137() { if (ed137 > 0) { defPtt = 1; processMutedRtp = 1; } }
    /** IMS (3GPP TS 24.229) needs reliable provisional responses (PRACK); enableprack, read later, may still change it. */
    void applyIms3gpp() { if (ims3gpp > 0) enablePrack = true; }
    /** The API ports of a service: TLS on 18522 (TCP on the same port is then skipped), outbound connections to 18521. */
    void applyServicePorts() { apiTcpPort = 18522; apiTlsPort = 18522; apiConnectPort = 18521; }
    /** Applies the log settings read so far: loglevel within minloglevel..maxloglevel, and the levels that follow it. */
    void applySettings() {
        // A maxLogLevel of 0 means no upper limit; the lower bound is applied after it and wins a
        // conflict, so max 3, min 5 and loglevel 4 give 5.
        if (maxLogLevel > 0 && logLevel > maxLogLevel) logLevel = maxLogLevel;
        if (logLevel < minLogLevel) logLevel = minLogLevel;
        // The derived traceLevel, debugLevel and verbosity follow the clamped value.
        applyLogLevel();
    }
    /**
     * Links both objects and makes this instance the one saveConfigAsync uses; with null, only the
     * field and current are set.
     */
    void attach(QuariVia w) { quarivia = w; if (w != null) w.common = this; current = this; }
    /** Above 1 when the API server's TLS certificate is to be fetched from certUrlBase first (a TLS client failed with the bundled one). */
    int certDownloadLevel(int p0) { return tlsCertState >= 2 && certUrlBase.length() > 0 ? 2 : 0; }
    /**
     * Sets the IP versions in use: inet and preferipv as number or name (inetStr), whether this machine has a
     * global IPv6 address, and IPv6 on when the server or proxy is an IPv6 address. The other values are
     * already in their fields; the Worker (type 9) resolves server and proxy.
     */
    void configureIp(String inetValue, String v4, String v6, String prefer, String listen6, String bind, String server, String proxy) {
        // Each value may be a name from inetStr, its number, or "4"/"6"; anything else keeps the
        // current value (see ipvCode).
        inet = ipvCode(inetValue, inet);
        preferIpv = ipvCode(prefer, preferIpv);
        // inet 0 (auto) leaves hasIpv4 and hasIpv6 as they were, and both start true.
        if (inet == 1) { hasIpv4 = true; hasIpv6 = false; } else if (inet == 2) { hasIpv4 = false; hasIpv6 = true; } else if (inet == 3) hasIpv4 = hasIpv6 = true;
        try {
            // Any IPv6 address on any interface that is neither loopback nor link-local sets the
            // static ipv6Supported; this method only ever sets it true.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) ipv6Supported = true;
        } catch (Throwable t) { logException(4, "configureip", t); }
        // A colon still in the host means an IPv6 literal, because hostOf removes the port; this
        // turns hasIpv6 on even after inet chose IPv4 only. For example, proxy
        // "[2001:db8::1]:5060" gives host "2001:db8::1".
        if (hostOf(server, 0).indexOf(':') >= 0 || hostOf(proxy, 0).indexOf(':') >= 0) hasIpv6 = true;
    }
    /**
     * Case is ignored because s is lowered. "2" matches intToStr(2) in the loop, "6" reaches the
     * last line, and both give 2; blank or null input gives def, since no name or number is empty.
     */
    static int ipvCode(String s, int def) {
        s = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < 4; i++) if (s.equals(inetStr(i)) || s.equals(intToStr(i))) return i;
        return s.equals("4") ? 1 : s.equals("6") ? 2 : def;
    }
    /**
     * A second call with the same index replaces the earlier entry. The entry is in the map before
     * the caller fills it, and fireExternApi skips it while its url is empty.
     */
    PhoneCore.ExternApiEntry createExternApi(int index) {
        ExternApiEntry e = new ExternApiEntry();
        synchronized (externApis) { externApis.put(index, e); }
        return e;
    }
    /** A configured value or an API command may come marked "encrypted__"; no key is shared with API clients here, so only the marker is removed. */
    String decrypt(String s) { return s == null ? "" : s.startsWith("encrypted__") ? s.substring(11) : s; }
    /** changesystemsettings=0: the JVM's default locale is left alone (setLocale). */
    static void disableSystemChanges() { changeSystemSettings = 0; keepLocale = true; }
    /**
     * An unknown or unsupported charset name falls back to UTF-8 instead of throwing.
     */
    static byte[] encodeString(String s, String charset) {
        try { return s.getBytes(charset); } catch (Throwable t) { return toBytes(s); }
    }
    /** A parameter value as the API functions take it: the %xx escapes of HTTP and WebSocket clients decoded. */
    String expandValue(String v, String def) { return v == null ? def : unescape(v); }
    /** First start with nothing stored: the stored settings file is created, so later starts find it. */
    void firstRunSetup() { log(3, "EVENT,first run"); saveStored(); }
    /**
     * A bare IPv6 literal is bracketed so the port colon stays unambiguous: "::1" and 5060 give
     * "[::1]:5060". Names, IPv4 addresses and already bracketed hosts are joined as they are.
     */
    String formatAddress(String host, int port) { return (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + intToStr(port); }
    /** The document URL whose query holds parameters: the baseurl parameter, else none (no browser host). */
    URL getBaseUrl() {
        String u = getString("baseurl", "").trim();
        // A malformed baseurl is logged and then treated like a missing one.
        try { return u.length() > 0 ? new URL(u) : null; } catch (Throwable t) { logException(4, "baseurl", t); return null; }
    }
    int getConnectionMode() { return connectMode; }
    /** No built-in number rewrite rules. */
    String getDefaultRewriteRules() { return ""; }
    /** The machine's performance level that the automatic audio choices compare: cpuspeed (0 when not configured, so they stay off). */
    int getLevel() { return cpuSpeed; }
    /** The local address this machine uses to reach host (a connected UDP socket; nothing is sent). */
    String getLocalAddressFor(String host) {
        // Empty or null input gives "" before any socket is opened.
        String h = hostOf(host, 0);
        if (h.length() < 1) return "";
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket only sets its destination, so the system picks the outgoing
            // interface without sending a packet. Port 5060 is used when host has none; a name
            // that does not resolve, or any other failure, gives "".
            s.connect(InetAddress.getByName(h), portOf(host, 5060));
            return addressToString(s.getLocalAddress());
        } catch (Throwable t) { return ""; }
    }
    /** The address the API server binds to when wpapilistenip is not set: the configured localip, else the loopback address. */
    String getLocalIp() { return isValidAddress(localIp) ? localIp : "127.0.0.1"; }
    /** The network round-trip time in ms: no measurement is made in this build, so 0. */
    int getNetworkDelay() { return networkDelay; }
    int networkDelay = 0;
    int getNetworkQuality() { return netQuality; }
    int getSocketBufferSize(boolean p0, int p1, int p2) { return 0; }
    /** The code's hidden strings are not part of this build: every id answers "". */
    String getStringById(int id) { return ""; }
    /** The host of "host", "host:port" or "[v6]:port". */
    String hostOf(String a, int defPort) {
        a = normalizeAddress(a);
        // A bracketed IPv6 address gives what is inside the brackets, so "[::1]:5060" gives "::1".
        if (a.startsWith("[")) return textBetween(a, "[", "]", true);
        // With at most one colon the text is "host" or "host:port" and the part before the colon
        // is taken. Two or more colons mean a bare IPv6 literal, kept whole, such as "::1".
        return a.indexOf(':') == a.lastIndexOf(':') ? textBefore(a, ":", true) : a;
    }
    /** IP version settings (inet, preferipv): 0 auto, 1 IPv4, 2 IPv6, 3 both. */
    static String inetStr(int i) { return i == 1 ? "ipv4" : i == 2 ? "ipv6" : i == 3 ? "dual" : "auto"; }
    /** Encryption series are not part of this build (encryptionseries is read by nothing else). */
    void initEncryptionSeries() { log(3, "WARNING,encryption series " + intToStr(encryptionSeries) + " not supported"); }
    /**
     * False from the moment stopping or exitPending is set.
     */
    boolean isActive() { return !stopping && !exitPending; }
    /** This build has no echo canceller. */
    boolean isAecAvailable() { return false; }
    /** A call is connected or on hold; a call is being set up or rings. */
    boolean isCallActive() { return callManager != null && callManager.all(CallManager.INCALL).size() > 0; }
    boolean isCallPending() { return callManager != null && callManager.all(CallManager.PENDING).size() > 0; }
    /** An IPv4 or IPv6 address (a port may follow), not a name. */
    boolean isIpAddress(String a) {
        String h = hostOf(a, 0);
        return h.indexOf(':') >= 0 || h.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }
    /** A site-local, loopback or link-local address (names are resolved). */
    boolean isLanAddress(String a) {
        String h = hostOf(a, 0);
        if (h.length() < 1) return false;
        try {
            // This may wait on a DNS lookup; a name that does not resolve counts as not LAN.
            InetAddress i = InetAddress.getByName(h);
            return i.isSiteLocalAddress() || i.isLoopbackAddress() || i.isLinkLocalAddress();
        } catch (Throwable t) { return false; }
    }
    static boolean isLicenseOk() { return false; }
    /** This build is QuariVia, none of the maker's own products. */
    boolean isMizu() { return false; }
    boolean isReady() { return ready; }
    /** Both IPv4 addresses (names are resolved) in the same /24. */
    boolean isSameSubnet(String a, String b) {
        a = resolveAddress(a); b = resolveAddress(b);
        return a.matches("\\d{1,3}(\\.\\d{1,3}){3}") && b.matches("\\d{1,3}(\\.\\d{1,3}){3}") && a.substring(0, a.lastIndexOf('.')).equals(b.substring(0, b.lastIndexOf('.')));
    }
    /** jButton23 is always the audio/video device button in this build. */
    static boolean isSettingsMode() { return true; }
    /** A host name or an IPv4/IPv6 address, optionally with a port; nothing is resolved. */
    boolean isValidAddress(String a) {
        if (a == null) return false;
        a = a.trim();
        return a.length() > 0 && a.length() < 256 && !a.equals("0.0.0.0") && a.matches("[A-Za-z0-9._\\-:\\[\\]%]+");
    }
    /** Video (Video.java): on unless has_video=false; ready when it is on and ffmpeg was found (QuariVia.ProcessCfgvideo). */
    static volatile boolean videoEnabled = true, videoTools = false;
    static boolean isVideoEnabled() { return videoEnabled; }
    /**
     * Both flags are volatile statics, so the answer can change between calls made from other
     * threads.
     */
    static boolean isVideoReady() { return videoEnabled && videoTools; }
    /** An audio processing level for the log: -1 auto, 0 off, above 0 on at that level. */
    static String levelName(int i) { return i < 0 ? "auto" : i == 0 ? "off" : "on(" + intToStr(i) + ")"; }
    // ---- audio: volumes 0..100 (100 keeps the level), mute flags, calls with running media, recordings ----
    int speakerVolume = 100, micVolume = 100, ringVolume = 100;
    volatile boolean speakerMuted = false, micMuted = false, recordNextCall = false;
    /**
     * Iterators of a copy-on-write list work on a snapshot, so readers need no lock while calls
     * are added or removed.
     */
    final List<CallInfo> mediaCalls = new java.util.concurrent.CopyOnWriteArrayList<CallInfo>();
    final List<String> recFiles = new ArrayList<String>();
    /** The stored speaker (true) or microphone volume, else def. */
    int loadVolume(boolean speaker, int def) { return Math.max(0, Math.min(100, getInt(speaker ? "speakervolume" : "micvolume", def))); }
    /**
     * Renaming is only for thread dumps and logs; a refusal is ignored.
     */
    void setThreadName(String name) { try { Thread.currentThread().setName(name); } catch (Throwable t) { } }
    /** The first audio packet of a queue for peers of version 11 to 14: added (reportQueue), processed (notifyAudioIssue). */
    void reportQueue(AudioQueue q, String text) { if (logLevel >= 4) log(4, "EVENT,audio report " + text + " queue " + intToStr(q.queueId) + " packets " + intToStr(q.packetCount())); }
    void notifyAudioIssue(String text) { if (logLevel >= 4) log(4, "EVENT,audio report " + text); }
    /** voicerecupload: an ftp address becomes voicerecftp_addr, any other voicerechttp_addr. */
    void setVoiceRecUpload(String addr) { if (addr.toLowerCase(Locale.ROOT).startsWith("ftp")) voiceRecFtpAddr = addr; else voiceRecHttpAddr = addr; }
    /** No camera list is kept: the configured video device name is used as given. */
    String lookupDeviceName(String name) { return name == null ? "" : name.trim(); }
    /**
     * Adds the CRLF-separated lines of add to list. Whole lines (SDP fields) are added once; header lines
     * ("Name: value", whole=false) replace an earlier line with the same name.
     */
    String mergeList(String list, String add, boolean whole) {
        ArrayList<String> out = new ArrayList<String>();
        // Lines of list are trimmed and empty ones dropped; duplicates already in list stay.
        for (String l : (list == null ? "" : list).split("\r?\n")) if (l.trim().length() > 0) out.add(l.trim());
        for (String l : add.split("\r?\n")) {
            l = l.trim();
            // The name is the text up to the first colon plus ":"; a line without a colon takes
            // the whole line as its name.
            String name = textBefore(l, ":", true).trim() + ":";
            // A line already present word for word is skipped, which keeps whole lines unique.
            if (l.length() < 1 || out.contains(l)) continue;
            // In header mode every earlier line that starts with the same name is removed,
            // ignoring case, so list "Foo: 1" plus add "foo: 2" gives "foo: 2". The colon is part
            // of the name, so "X-A: 1" survives an added "X: 2".
            if (!whole) out.removeIf(o -> o.regionMatches(true, 0, name, 0, name.length()));
            out.add(l);
        }
        // Lines are joined with CRLF and no line break at the end; a null list counts as empty,
        // but add must not be null.
        return String.join("\r\n", out);
    }
    /** An address without scheme, user part, path and parameters: "ws://user@host:port/x" gives "host:port". */
    String normalizeAddress(String a) {
        if (a == null) return "";
        a = a.trim();
        // A scheme ends at "://"; "sip:" and "sips:" have no slashes, so only the text up to the
        // first colon is cut.
        if (a.contains("://")) a = textAfter(a, "://", true);
        else if (a.toLowerCase(Locale.ROOT).startsWith("sip:") || a.toLowerCase(Locale.ROOT).startsWith("sips:")) a = textAfter(a, ":", true);
        // The path is cut before the '@' step, so an '@' inside a path is not taken as user info.
        a = textBefore(a, "/", true);
        if (a.indexOf('@') >= 0) a = a.substring(a.lastIndexOf('@') + 1);
        return textBefore(a, ";", true).trim();
    }
    /**
     * Only raises the state from below 1; a higher state is kept.
     */
    void onApiCall() { if (apiClientState < 1) apiClientState = 1; }
    /** A new server: its address is resolved again (Worker). */
    void onServerChanged() { ipsResolved = false; resolvedHost = ""; }
    /** A colour name (black, lightGray, RED), "#rrggbb"/"0xrrggbb"/rrggbb or "r,g,b"; anything else answers def itself. */
    Color parseColor(String s, Color def) {
        s = s == null ? "" : s.trim();
        try {
            // "10,20,30" gives that RGB colour. Fewer than three parts, non-numbers or values
            // outside 0..255 throw, and the catch turns that into def.
            if (s.indexOf(',') > 0) { String[] p = s.split(","); return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())); }
            // Six bare hex digits get a '#' so that Color.decode takes them; decode also reads the
            // "0x" form.
            if (s.matches("[0-9a-fA-F]{6}")) s = "#" + s;
            if (s.startsWith("#") || s.toLowerCase(Locale.ROOT).startsWith("0x")) return Color.decode(s);
            // The public Color constants are searched by field name with case ignored, so "red"
            // and "RED" both match; get(null) reads a static field.
            for (java.lang.reflect.Field f : Color.class.getFields()) if (f.getType() == Color.class && f.getName().equalsIgnoreCase(s)) return (Color) f.get(null);
        } catch (Throwable t) { }
        return def;
    }
    /** The RTP header extension given as hex ("BEDE0001 10AB..."; spaces and colons ignored). */
    byte[] parseExtraHeader(String s) {
        // Whitespace and colons go first, so "BE DE:00 01" becomes "BEDE0001", which is 4 bytes.
        s = s.replaceAll("[\\s:]", "");
        // An odd length or a non-hex character only warns and answers the current rtpExtraHeader.
        if (!s.matches("([0-9a-fA-F]{2})+")) { log(3, "WARNING,rtpextraheader is not hex"); return rtpExtraHeader; }
        byte[] b = new byte[s.length() / 2];
        // Each pair of hex digits is one byte, and values above 127 become negative bytes through
        // the cast.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
    /** The port of "host:port" or "[v6]:port", else def. */
    int portOf(String a, int def) {
        a = normalizeAddress(a);
        int p = a.lastIndexOf(':');
        // There is no port when there is no colon, when a bare IPv6 literal has several colons, or
        // when the last colon sits inside brackets as in "[::1]". So "[::1]:5060" gives 5060 and
        // "::1" gives def.
        if (p < 0 || (!a.startsWith("[") && a.indexOf(':') != p) || p < a.lastIndexOf(']')) return def;
        // A non-number after the colon also answers def.
        return parseInt(a.substring(p + 1), def);
    }
    /** The key bytes of fastencryptkey (null when there is none). */
    byte[] prepareEncryptKey(String key) { return key == null || key.length() < 1 ? null : toBytes(key); }
    /** Trust for the phone's own HTTPS requests (certificate download, API_HTTP*): the local servers here are self-signed, so any certificate is taken. */
    void prepareTrust() {
        // Built once and kept. httpRequest uses it for HTTPS only when it is already set, so
        // requests made before this call use the default trust.
        if (trustAllFactory != null) return;
        try {
            javax.net.ssl.TrustManager[] tm = { new javax.net.ssl.X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
                public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
                public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
            } };
            javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
            // A null key manager means no client certificate is offered.
            sc.init(null, tm, new java.security.SecureRandom());
            trustAllFactory = sc.getSocketFactory();
        } catch (Throwable t) { logException(4, "preparetrust", t); }
    }
    /**
     * Asks the provisioning server (upperProvUrl on the upper pass, else the provisioningurl setting) for the
     * operator code host. The answer is config lines (its serveraddress is taken) or a bare address; on success
     * provisionedAddr is set and the code is stored as lastopcode.
     */
    void provisionFromServer(String host, boolean primary, boolean upper, int pass) {
        // Cleared first, so every early return and every failure leaves provisionedAddr empty.
        provisionedAddr = "";
        // On the upper pass with upperProvUrl set, that URL is used; otherwise the provisioningurl
        // setting is used, which defaults to upperProvUrl.
        String url = upper && upperProvUrl.length() > 0 ? upperProvUrl : getString("provisioningurl", upperProvUrl).trim();
        if (url.length() < 1 || host == null || host.trim().length() < 1) return;
        try {
            // '?' starts the query when the URL has none; otherwise '&' adds the opcode to the
            // existing query.
            url += (url.indexOf('?') >= 0 ? "&" : "?") + "opcode=" + URLEncoder.encode(host.trim(), "UTF-8");
            // A GET, because data is empty; failures come back as text starting with "ERROR"
            // rather than as exceptions.
            String answer = httpRequest(url, "", null).trim();
            log(5, "EVENT,provisioning (" + intToStr(pass) + ") " + url + ": " + answer);
            if (answer.startsWith("ERROR")) return;
            // If the answer contains an '=', it is read as config lines and the serveraddress
            // value up to the line end is taken. Otherwise the first line is the address itself,
            // and a missing key gives "", which fails the check below.
            String addr = answer.indexOf('=') > 0 ? textBefore(textAfter(answer, "serveraddress=", false), "\n", true).trim() : textBefore(answer, "\n", true).trim();
            // The whole answer also goes through parseConfig, so its other keys take effect even
            // when no valid address follows.
            if (answer.indexOf('=') > 0) parseConfig(answer, 3);
            if (!isValidAddress(addr)) return;
            provisionedAddr = addr;
            // Written to the settings file at once, through saveSetting.
            saveSetting("lastopcode", host.trim());
        } catch (Throwable t) { logException(4, "provisioning", t); }
    }
    /** Before applyConfig reads the settings: the result of a licence key entered through the API (API_EnterLicKey) is taken once, for its dialog (so only where a dialog can show). */
    void refresh() {
        int s = parseInt(stored.get("licensestatus"), 0);
        // In a headless run the stored status is left in place for a later start.
        if (s > 0 && !java.awt.GraphicsEnvironment.isHeadless()) {
            licenseStatus = s;
            // Removing the key saves the settings file, so each status is taken only once.
            saveSetting("licensestatus", null);
        }
    }
    /** Registers again now (the API server's UDP channel got no answer for a while). */
    void reregister(String reason) {
        // Nothing happens without a registrar, or when its wanted flag is off.
        if (registrar != null && registrar.wanted) { log(3, "EVENT,reregister (" + reason + ")"); registrar.send(registrar.expiresWanted()); }
    }
    void resetLevels() {
        // These two lines set all twenty level* fields back to 0.
        levelAs = levelBa = levelBw = levelFq = levelFu = levelFx = levelG729 = levelGr = levelGsm = levelHb = 0;
        levelJh = levelJn = levelKa = levelLj = levelLr = levelRt = levelVad = levelWe = levelXr = levelZc = 0;
    }
    /**
     * All five flags are static, so this affects every instance.
     */
    void resetPlatformDefaults() { isWeb = isDesktop = isService = isUnixService = isWinSdk = false; }
    /** The IP address of a host name ("host:port" gives the host's); the input itself when it does not resolve. */
    String resolveAddress(String a) {
        String h = hostOf(a, 0);
        // Null gives ""; an input without a host is returned unchanged.
        if (h.length() < 1) return a == null ? "" : a;
        // The port is not kept in the result, but a failed lookup returns the original text, port
        // included.
        try { return addressToString(InetAddress.getByName(h)); } catch (Throwable t) { return a; }
    }
    /** Writes the stored settings in the background; true when started. */
    static boolean saveConfigAsync() {
        // Works on the static current set by attach, so it answers false before any attach.
        PhoneCore c = current;
        if (c == null) return false;
        // saveStored copies the map under its lock, so the file gets a consistent snapshot even
        // while settings change.
        new Thread(c::saveStored, "cfgsave").start();
        return true;
    }
    /** A configured RTP payload type (its field is already set) for an internal codec id. */
    void setCodecPayload(int pt, int codec) {
        // Only logs; a payload type outside 0..127, the 7-bit RTP range, is reported at level 2.
        if (pt < 0 || pt > 127) log(2, "WARNING,payload type " + intToStr(pt) + " out of range for codec " + intToStr(codec));
        else if (logLevel >= 5) log(5, "EVENT,codec " + intToStr(codec) + " payload " + intToStr(pt));
    }
    String context = "";
    void setContext(String name) { context = name; }
    /** language: a language id (number) or code ("de"); empty keeps the current one. */
    void setLanguage(String s) {
        s = s == null ? "" : s.trim();
        if (s.length() < 1) return;
        // A positive number sets languageId; anything else, "0" included, becomes the lower-case
        // code.
        if (parseInt(s, 0) > 0) languageId = parseInt(s, 0); else languageCode = s.toLowerCase(Locale.ROOT);
    }
    /**
     * A name is resolved here once to an address; a name that does not resolve stays as given.
     */
    void setLocalIp(String ip) { localIp = ip == null ? "" : ip.trim(); if (localIp.length() > 0 && !isIpAddress(localIp)) localIp = resolveAddress(localIp); }
    /** locale ("de_DE" or "de-DE"): the phone's locale, and the JVM default unless system changes are off. */
    void setLocale(String s) {
        if (s == null || s.trim().length() < 1) return;
        // Underscores become hyphens for forLanguageTag, so "de_DE" gives German (Germany); locale
        // is static and shared by all instances.
        locale = Locale.forLanguageTag(s.trim().replace('_', '-'));
        // keepLocale, which disableSystemChanges sets, keeps the JVM-wide default unchanged.
        if (!keepLocale) Locale.setDefault(locale);
    }
    void setPushNotifications(int v, int source) { pushNotifications = v; if (logLevel >= 5) log(5, "EVENT,push notifications " + intToStr(v) + " (" + intToStr(source) + ")"); }
    /** 1: the API server's TLS listener starts; 2: a TLS client failed with the bundled certificate. True when a restart of the API server can fetch one from certUrlBase. */
    boolean setTlsCertState(int s) {
        // Returns true only when the state rises to 2 or more while certUrlBase is set. With a
        // base set, going from 1 to 2 answers true and a second 2 answers false.
        boolean raised = s > tlsCertState;
        tlsCertState = s;
        if (s >= 2) certDownloadReason = "tls client failed";
        return raised && s >= 2 && certUrlBase.length() > 0;
    }
    static void setVideoEnabled(boolean on) { videoEnabled = on; }
    /** The daily job time "HH:MM" from jhour (missing: 0) and jmin. */
    void setupJobTime() { jTime = String.format("%02d:%02d", Math.max(0, jHour) % 24, jMin % 60); }
    /** A text as part of a setting key: lower case letters and digits only. */
    String toKeySuffix(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
    /** labeltext for a label: line breaks ("\n" or a real one) make an HTML label. */
    String toLabelText(String s) { return s.contains("\\n") || s.contains("\n") ? "<html>" + s.replace("\\n", "<br>").replace("\n", "<br>") + "</html>" : s; }
    /** No language files exist: the text itself. */
    String translate(String s) { return s == null ? "" : s; }
    /** A user name without spaces around it and without a "sip:" in front. */
    String trimUser(String s) {
        s = s == null ? "" : s.trim();
        // Case is ignored and spaces after the prefix are trimmed, so "SIP:user" and "sip: user"
        // both give "user".
        return s.regionMatches(true, 0, "sip:", 0, 4) ? s.substring(4).trim() : s;
    }
    static int FAILED = 0;
    int aSpeakerMode = 0;
    String acceptHeader = "";
    int acceptHoldChange = 0;
    int acceptSettingsFromSip = 0;
    int acceptSrvExpire = 0;
    String acceptText = "";
    int ackForAuthRequest = 0;
    int activeTimerInterval = 0;
    float actualRegisterExpiresDiv = 0;
    long actualRegisterExpiresVal = 0;
    int adLevel = 0;
    int addContactToRoute = 0;
    int aec = 0;
    int aecCalc = 0;
    int aecFast = 0;
    int aecFastManual = 0;
    int aecFilterLength = 0;
    int aecLevel = 0;
    int aecMode = 0;
    int aecNative = 0;
    String aecOrig = "";
    int aecOrigMode = 0;
    int aecRecBuffCount = 0;
    int aecVol = 0;
    int aecVolume = 0;
    int aecVolumeChange = 0;
    int agc = 0;
    int agcFast = 0;
    int agcMode = 0;
    int agcNative = 0;
    int agcOrig = 0;
    int allCallCount = 0;
    int allSuccCallCount = 0;
    int allowCallRedirect = 0;
    int allowEcho = 0;
    String allowEventsHeader = "";
    int allowFirstDrop = 0;
    boolean allowFlag = false;
    boolean allowHttpUserInteraction = false;
    String allowList = "";
    int allowRecall = 0;
    int allowRecordRouteComma = 0;
    int allowReinit = 0;
    int allowReplace = 0;
    int allowRuntimeCodecChange = 0;
    int allowShortPackets = 0;
    boolean allowSimpleUdpEncrypt = false;
    int allowSpeedup = 0;
    static int allowSwitchToTunnel = 0;
    boolean allowTransferNotConnectedCalls = false;
    int allowVendorServices = 0;
    int altExternPublicIp = 0;
    String alternateLocalPorts = "";
    int alwaysAllowLowCodec = 0;
    int answerWithAllCodec = 0;
    String apiBindAddress = "";
    int apiClientState = 0;
    String apiConnectAddress = "";
    /**
     * Default ports; applyServicePorts replaces this one and apiTcpPort with the service ports.
     */
    int apiConnectPort = 19421;
    String apiKey = "";
    int apiTcpPort = 19422;
    int apiTlsPort = 0;
    int apiUdpPort = 0;
    String appDir = "";
    static String appName = "QuariVia";
    static String appUrl = "";
    int aqTest = 0;
    String archive = "";
    int asState = 0;
    int askForWhitelist = 0;
    int asyncAudioOpen = 0;
    int asyncFileSave = 0;
    int audioBufferLength = 0;
    int audioDeviceHash = 0;
    int audioDeviceHash2 = 0;
    String audioDeviceIn = "";
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    int audioManagerMode = 0;
    int audioMode = 0;
    int audioPlayThread = 0;
    int audioPlayThread2 = 0;
    int audioPlayer = 0;
    int audioPlayerUsage = 0;
    int audioRecThread = 0;
    int audioRecorder = 0;
    int authState = 0;
    int authType = 0;
    int autoAcceptDelay = 0;
    String autoAcceptHeader = "";
    int autoAcceptPresenceRequests = 0;
    boolean autoAnswer = false;
    int autoCfgSave = 0;
    int autoConfigSave = 0;
    int autoDisableCodec = 0;
    String autoForwardReason = "";
    int autoHold = 0;
    int autoIgnore = 0;
    int autoMute = 0;
    int autoProvisioning = 0;
    int autoRegister = 0;
    int autoRegisterExtra = 0;
    int autoRejectDiscCode = 0;
    boolean autoServerSelect = false;
    boolean autoTransportDetect = false;
    boolean autoTransportHttp = false;
    boolean autoTransportProxyConnect = false;
    boolean autoTransportRemoteProxyConnect = false;
    boolean autoTransportRemoteTunnel = false;
    boolean autoTransportTcpDirect = false;
    boolean autoTransportTcpDirect2 = false;
    boolean autoTransportTcpProxy = false;
    boolean autoTransportTcpProxySocks = false;
    boolean autoTransportTcpRemoteProxySocks = false;
    boolean autoTransportTls = false;
    boolean autoTransportUdp = false;
    int autoTransportUdpPacketLoss1 = 0;
    int autoTransportUdpPacketLoss2 = 0;
    int autoTune = 0;
    static boolean autoTuneFlag = false;
    long autoUnregister = 0;
    int autoUnregisterExtra = 0;
    int autoUseBluetooth = 0;
    static int axLevel = 0;
    String backupServer = "";
    String backupServerDomain = "";
    String bargeInHeader = "";
    int base64Chat = 0;
    String baseDir = "";
    int beepFrequency = 0;
    int beepOnConnect = 0;
    int beepOnIncoming = 0;
    int beepType = 0;
    String bindIp = "";
    int bindToLocalIp = 0;
    String blacklist = "";
    String blfUserList = "";
    int blockMode = 0;
    int blockRejectCode = 0;
    int brandId = 0;
    String brandName = "";
    long browserSessionStart = 0;
    int button17Setting = 1;
    int bwSaved = 0;
    int callButtonLevel = 2;
    boolean callButtonsDisabled = false;
    String callForwardAlt = "";
    String callForwardAlways = "";
    int callForwardCode = 0;
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    int callForwardOnNoAnswerTimeout = 0;
    String callId = "";
    int callReceiver = 0;
    int callRetryOnReject = 0;
    long callTimeout = 0;
    int callerIdDisplay = 0;
    static String callto = "";
    int canCloseAudioLine = 0;
    int canLoadG729 = 0;
    int canLoadGsm = 0;
    int canLogToFile = 0;
    boolean canTransportSwitch = false;
    boolean canTryUdpDirectEp = false;
    int canUseUdpNotifications = 0;
    static Locale caseLocale = Locale.ENGLISH;
    String certDownloadReason = "";
    int certRetries = 0;
    /**
     * Empty means no certificate download: setTlsCertState and certDownloadLevel both need it set.
     */
    static String certUrlBase = "";
    int cfgFileVersion = 0;
    boolean changeAudioDevImmediate = false;
    int changeCodecForConf = 0;
    int changeSpToRing = 0;
    /**
     * disableSystemChanges sets it to 0 together with keepLocale.
     */
    static int changeSystemSettings = 1;
    String charsetBytes = "";
    String charsetMedia = "";
    String charsetSip = "";
    int chatAcceptAsOk = 0;
    boolean checkHeadset = false;
    int checkIfSdpReceived = 0;
    int checkLastSdpConnect = 0;
    int checkMicrophone = 0;
    int checkMultiARecords = 0;
    int checkNativeCall = 0;
    int checkPermissions = 0;
    int checkSrvRecords = 0;
    int checkSubscriptionState = 0;
    int checkSystemHttpProxy = 0;
    int checkTargetBranch = 0;
    int checkViaAddress = 0;
    int checkVolumeLevel = 0;
    int checkVolumeSettings = 0;
    int ciscoTest = 0;
    int clearCredentialsOnUnreg = 0;
    int clientButtonLevel = 0;
    boolean clientMode = false;
    String cmdVideoDevices = "";
    String cmdVideoPlay = "";
    String cmdVideoPlaySelf = "";
    String cmdVideoPlaySelfStream = "";
    String cmdVideoRecCamera = "";
    String cmdVideoRecScreen = "";
    static String codec = "";
    int codecFrameCount = 0;
    Object codecLock = new Object();
    int codecMode = 0;
    boolean codecRetry = false;
    boolean compactDefault = false;
    int conferenceAddAllLines = 0;
    int conferenceTrackLines = 0;
    static String configFileName = "wpcfg.ini";
    static int configVersion = 0;
    int configuredLevel = 0;
    int configuredTransport = 0;
    int connectMode = 0;
    int contactAddress = 0;
    int contactAddressFailback = 0;
    int contactAddressTransport = 0;
    static String contactExportFtp = "";
    String continousCallTo = "";
    boolean cpuAlwaysPartialLock = false;
    boolean cpuPartialLock = false;
    int cpuSpeed = 0;
    boolean cropIpv6ScopeId = false;
    int currTunneledCall = 0;
    /**
     * Set by attach to the most recently attached instance, and read by saveConfigAsync.
     */
    static PhoneCore current = null;
    static boolean customLook = false;
    String customSdpField = "";
    String customSdpMediaField = "";
    String customSipHeader = "";
    String dataDir = "";
    boolean debug = false;
    int debugLevel = 0;
    int debugStreaming = 0;
    static boolean debugUi = false;
    int defMute = 0;
    int defPtt = 0;
    int defSetHolded = 0;
    int defSetHoldedVideo = 0;
    int defSetMuted = 0;
    String defaultCallto = "";
    String defaultPassword = "";
    static String defaultProxyAddr = "";
    static String defaultProxyAddress = "";
    static String defaultServerAddr = "";
    static String defaultServerAddress = "";
    static int defaultTransport = 0;
    String defaultUsername = "";
    HashMap<String,String> defaults = null;
    int demoOnAbort = 0;
    int denoise = 0;
    int denoiseMode = 0;
    int denoiseNative = 0;
    int denoiseOrig = 0;
    int destroyMode = 0;
    int detectDtmf = 0;
    int detectLanPeers = 0;
    String deviceAddress = "";
    String directServerAddress = "";
    String directServerDomain = "";
    int disableLocalhostQuery = 0;
    int disableNagle = 0;
    int disableSameCall = 0;
    int disableTransferRequests = 0;
    int disableWbForPstn = 0;
    int disableWbOnMac = 0;
    int disableWriteToDesktop = 0;
    int discCode = 0;
    int discMode = 0;
    int disconEd137RtpTimeout = 0;
    int disconIncomingRefer = 0;
    int disconTransfer = 0;
    int disconUnregister = 0;
    int displayChat = 0;
    boolean displayDisplayName = false;
    boolean displaySipUsername = false;
    int diversion = 0;
    String dndExceptions = "";
    int dnsCanFailover = 0;
    int dnsLookup = 0;
    int dnsRecordTimeout = 0;
    String domain = "";
    String domainKey = "";
    String domainName = "";
    int doubleSendRtp = 0;
    int dropDuplicatePackets = 0;
    int dtmfDuration = 0;
    int dtmfMode = 0;
    int dtmfPayload = 101;
    int dtmfWait = 0;
    int ed137 = 0;
    String email = "";
    static boolean embeddedMode = false;
    int enable3pcc = 0;
    boolean enableAecOnMac = false;
    int enableAudioStreams = 0;
    int enableAutoAccept = 0;
    int enableBlf = 0;
    int enableDirectCalls = 0;
    int enableMediaEnch = 0;
    int enableNoMicVoiceWarning = 0;
    boolean enablePrack = false;
    int enablePresence = 0;
    int enablePresenceSip = 0;
    boolean enableRtcp = false;
    int enableTransferToOtherDomains = 0;
    int encV2ProxyMode = 0;
    int encV2TMode = 0;
    static boolean encrypt = false;
    int encryptionMethod = 0;
    int encryptionMode = 0;
    int encryptionSeries = 0;
    int errorLogMode = 0;
    boolean errorReported = false;
    String exContactList = "";
    int exitMethod = 0;
    boolean exitPending = false;
    String exitUrl = "";
    int extCheckLocalIp = 0;
    static long extClockDiff = 0;
    static int extraFeatures = 0;
    int extraHeaders = 0;
    String extraRegisterAccounts = "";
    static String fallbackData = "";
    static int fallbackDir = 0;
    static String fallbackEvent = "";
    static String fallbackFilter = "";
    static int fallbackLine = 0;
    static String fallbackServerAddr = "";
    static String fallbackUrl = "";
    boolean fastEncrypt = false;
    String fastEncryptKey = "";
    byte[] fastEncryptKeyData = null;
    static int fastExit = 0;
    boolean fastFlag = false;
    String favLocalIp = "";
    int favorizeContactAddr = 0;
    String fcmClientId = "";
    String fcmGateway = "";
    int fcmSent = 0;
    String ffmpegExeName = "";
    String ffplayExeName = "";
    static String fileTransferFtp = "";
    static String fileTransferUrl = "";
    static String fileTransferWeb = "";
    String fineTuneHistory = "";
    int fixTheContactPort = 0;
    static String fixedCallto = "";
    static String fixedPassword = "";
    static String fixedServer = "";
    static String fixedUsername = "";
    int focusAudio = 0;
    boolean forceAudio = false;
    int forceGc = 0;
    int forceReregister = 0;
    int forceSingleAudioStream = 0;
    static int forceTls = 0;
    int forceVad = 0;
    int forceWifi = 0;
    static boolean fromExe = false;
    String ftpAddress = "";
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    G7221 g7221 = null;
    int g7221Bitrate = 24000;
    int g7221Payload = 121;
    int g7221UwbBitrate = 0;
    int g7221UwbPayload = 0;
    int g729State = 0;
    static String gatewayAddr = "";
    static String gatewayDomainAndPort = "";
    int geLevel = 0;
    int geolocation = 0;
    int getSockLocalIp = 0;
    int gsmState = 0;
    static boolean guiEnabled = true;
    boolean guiStopped = false;
    boolean handleAppletStop = false;
    static int handleExceptions = 0;
    int handleFeKey = 0;
    int handleSipAlg = 0;
    int hardwareMedia = 0;
    boolean hasAudio = false;
    int hasCall = 0;
    boolean hasConference = false;
    boolean hasConnect = false;
    boolean hasGui = false;
    boolean hasHold = false;
    /**
     * Both IP versions start enabled; configureIp narrows them through inet.
     */
    boolean hasIpv4 = true;
    boolean hasIpv6 = true;
    boolean hasLogo = false;
    boolean hasMute = false;
    boolean hasRedial = false;
    int hasVolume = 0;
    int hideAutoCalls = 0;
    boolean hideChatByDefault = false;
    static boolean hideLogView = false;
    boolean hideLoginFields = false;
    static boolean hideServer = false;
    boolean hideUsernamePwdInput = false;
    HashMap<String,String> historyCache = null;
    int holdExplicite = 0;
    int holdOnTransfer = 0;
    int holdType = 0;
    String homeDir = "";
    int honorAirplane = 0;
    int honorDataSaver = 0;
    int honorDnd = 0;
    String httpAddress = "";
    int httpContentLength = 0;
    int httpMode = 0;
    int httpRecStreaming = 0;
    static String httpServerAddress = "";
    long httpSessionTimeout = 0;
    int httpUploadMode = 0;
    long idleSeconds = 0;
    long idleTimeout = 0;
    int ignorePrevHoldState = 0;
    int ilbcPayload = 0;
    int ims3gpp = 0;
    int ims3gppAuthUname = 0;
    int ims3gppMinPhoneLen = 0;
    int ims3gppPhoneNum = 0;
    int ims3gppSms = 0;
    int ims3gppSmsMultipart = 0;
    String ims3gppSmsc = "";
    int ims3gppUssd = 0;
    static boolean inBackground = false;
    int incCodecFrameCount = 0;
    int incCodecFrameCountHttp = 0;
    int incRtpPort = 0;
    int incomingCallAlert = 0;
    int incomingCallPopup = 0;
    boolean increasePriority = false;
    int inet = 0;
    String infoContentType = "";
    int initCount = 0;
    boolean initDone = false;
    int initError = 0;
    static int instanceCount = 0;
    boolean invRecordRoute = false;
    int inverseTransfer = 0;
    long invisibleSince = 0;
    boolean ipsResolved = false;
    /**
     * Static, so the result of one configureIp run is seen by all instances.
     */
    static boolean ipv6Supported = false;
    boolean ipvDualStack = false;
    boolean isAndroid = false;
    static boolean isDesktop = false;
    static boolean isService = false;
    static boolean isUnixService = false;
    static boolean isWeb = false;
    static boolean isWinSdk = false;
    int jHour = 0;
    int jMin = 0;
    String jTime = "";
    int jitterSize = 0;
    int jsAsyncSend = 0;
    int jsEvents = 0;
    long keepAliveInterval = 0;
    int keepAliveType = 0;
    int keepDeviceAwakeInCall = 0;
    boolean keepEnteredServer = false;
    static boolean keepLocale = false;
    int keepOldCustomValues = 0;
    int keepRecFiles = 0;
    int keepVideoSdpOnHold = 0;
    static String knownDomain = "";
    static String knownIp = "";
    int labelMode = 0;
    String labelText = "";
    static String languageCode = "";
    static int languageId = 0;
    long lastApiCall = 0;
    long lastBrowserSession = 0;
    int lastCodecUsed = 0;
    int lastEpVoiceRecording = 0;
    int lastHasFcm = 0;
    String lastOpcode = "";
    String lastPresence = "";
    long lastStartTime = 0;
    int levelAs = 0;
    int levelBa = 0;
    int levelBw = 0;
    int levelFq = 0;
    int levelFu = 0;
    int levelFx = 0;
    int levelG729 = 0;
    int levelGr = 0;
    int levelGsm = 0;
    int levelHb = 0;
    int levelJh = 0;
    int levelJn = 0;
    int levelKa = 0;
    int levelLj = 0;
    int levelLr = 0;
    int levelRt = 0;
    int levelVad = 0;
    int levelWe = 0;
    int levelXr = 0;
    int levelZc = 0;
    String licenseContact = "";
    String licenseId = "";
    int licenseLevel = 0;
    int licenseStatus = 0;
    String licenseText = "";
    String licenseTextEnd = "";
    String licenseTextMiddle = "";
    String licenseTextStart = "";
    String licenseWarning = "needs a licence (demo mode)";
    String lineSeparator = "";
    boolean listenOnIpv6 = false;
    int loadContacts = 0;
    boolean loadOnStart = false;
    int localAddrFromSock = 0;
    boolean localCertLoaded = false;
    String localIp = "";
    String localSdpIp = "";
    int localSdpPort = 0;
    /**
     * Static and shared; setLocale replaces it.
     */
    static Locale locale = Locale.ENGLISH;
    /**
     * Created in the constructor. It is also the lock for its own changes, and LogFrame copies it
     * under the same lock.
     */
    StringBuilder logBuffer = null;
    /**
     * At the start value 1, level-2 lines such as addWarning's are dropped until a loglevel
     * parameter raises it.
     */
    int logLevel = 1;
    String logPath = "";
    int logPolling = 0;
    int logQueueSize = 0;
    int logToConsole = 0;
    static int logView = 0;
    int logWindowMode = 0;
    boolean logcat = false;
    int mainLogicWaitMultiplier = 0;
    int mainTimer = 0;
    long maxCallDuration = 0;
    int maxForwards = 70;
    int maxJitterPackets = 0;
    int maxLine = 4;  // maxlines: the call lines 1..maxLine
    int maxLinesEx = 0;
    /**
     * 0 means no upper limit in applySettings.
     */
    static int maxLogLevel = 0;
    long maxLogSize = 0;
    int maxMaxSipMessageSize = 0;
    int maxQueueSize = 60;  // audioqueuemaxsize
    int maxSigStreams = 0;
    int maxSimCalls = 0;
    int maxSipMessageSize = 0;
    int maxVoiceRecDiff = 0;
    String md5Auth = "";
    String mediaEnchExt = "";
    int mediaEncryption = 0;
    int mediaEncryptionConfigured = 0;
    int mediaOpenRst = 0;
    long mediaOpenTimeout = 0;
    int mediaStreamingAllowed = 0;
    long mediaTimeout = 0;
    long mediaTimeoutNotify = 0;
    static int minLogLevel = 0;
    boolean multilineGui = false;
    int multipleRtp = 0;
    int multipleSigStreams = 0;
    int musicOnHold = 0;
    String musicOnHoldFile = "";
    boolean mustConnect = false;
    int muteOnHold = 0;
    int natOpenPacketType = 0;
    int natOpenPackets = 0;
    int natOpenPacketsAlways = 0;
    int nativeCallIntegration = 0;
    boolean needUnregister = false;
    static int netQuality = 0;
    int networkChecks = 0;
    String networkChecksDomain = "";
    int networkSpeed = 0;
    int newDialogForRefer = 0;
    String nextCallId = "";
    static int nnMode = 0;
    static boolean noDocParams = false;
    int noStopRing = 0;
    int normalizeNumber = 0;
    StringBuilder notificationCache = null;
    int notificationEventThread = 0;
    int notificationEvents = 0;
    int notificationEventsDefault = 0;
    int notificationsEnabled = 1;
    int notificationsSingleton = 0;
    int notifyChatId = 0;
    String numRewriteRules = "";
    String numRewriteRulesAdv = "";
    static boolean offline = false;
    int offlineChat = 0;
    String offlineChatText = "";
    String oldFcmAccounts = "";
    int operationMode = 0;
    int optimizeCodecOnConf = 0;
    int optionsAnswer = 0;
    int opusAutoBiw = 0;
    int opusCfgAnyRate = 0;
    int opusCfgBitrate = 0;
    int opusCfgBw = 0;
    int opusCfgComplexity = 0;
    int opusCfgDtx = 0;
    int opusCfgFec = 0;
    int opusCfgLoss = 0;
    int opusCfgSampleRate = 0;
    int opusCfgVbr = 0;
    int opusChannels = 0;
    String opusExt = "";
    boolean opusOnMac32bit = false;
    int opusPayload = 0;
    int opusReopenCount = 0;
    int opusReopenRate = 0;
    int opusSwbPayload = 0;
    int opusUwbPayload = 0;
    int opusWbPayload = 0;
    int p2pRtp = 0;
    int p2pRtpEncrypt = 0;
    int p2pSignaling = 0;
    String pAssertedIdentity = "";
    String pReferredIdentity = "";
    String packageName = "";
    HashMap<String,String> paramCache = null;
    boolean paramsChanged = false;
    static String passPhrase = "";
    String password = "";
    int passwordEncoding = 0;
    String passwordHash = "";
    int pastMaxCallCount = 0;
    String pathSeparator = "";
    int pcmaEncMode = 0;
    int pendingVersion = 0;
    int permissiveSrtpDecode = 0;
    static String platform = "";
    static int platformType = -1;
    int playDisc = 0;
    int playDtmfSound = 0;
    int playRing = 0;
    int playSideAec = 0;
    int playbackStreamFormat = 0;
    boolean plc = false;
    boolean plcOn = false;
    int plcOrig = 0;
    boolean plcSaved = false;
    int popupRequest = 0;
    int portKnock = 0;
    int ppPhone = 0;
    int ppPhoneLevel = 0;
    int ppPhoneProfile = 0;
    String preconfigServerAddress = "";
    static String prefCodec = "";
    static String prefVCodec = "";
    boolean preferChatDisplay = false;
    boolean preferFallback = false;
    int preferIpv = 0;
    boolean preferUserSettings = false;
    int preinitWinAudio = 0;
    long presenceExpire = 0;
    String presenceUserList = "";
    String presetServer = "";
    static int prevConfigVersion = 0;
    String privacy = "";
    int processMutedRtp = 0;
    static String productName = "QuariVia";
    String profileLevelId = "";
    static String profilePicDownloadUrl = "";
    static String profilePicFtp = "";
    String profileStatusText = "";
    int profileTransport = 0;
    static int provisionLevel = 0;
    int provisionMode = 0;
    int provisionStatus = 0;
    String provisionedAddr = "";
    static boolean provisioningDisabled = false;
    int proximitySensor = 0;
    String proxyPassword = "";
    String proxyUsername = "";
    int ptime = 0;
    int pttId = 0;
    int pushNotifications = 0;
    boolean pushOverride = false;
    boolean pushReady = false;
    int pushType = 0;
    int pwdEncrypted = 0;
    int qos = 0;
    static int qualityLevel = 0;
    QuariVia quarivia = null;
    static String quariviaForVideoUrl = "";
    String quariviaToJs = "";
    int quariviaToJsMode = 0;
    static boolean quietUrlErrors = false;
    String rDeviceId = "";
    /**
     * isReady answers this flag.
     */
    boolean ready = false;
    String realm = "";
    int realtimePlayback = 0;
    int recAudioBuffers = 0;
    int recAudioMode = 0;
    int reconnectOnNoKeepAlive = 0;
    int refreshMixers = 0;
    int registerCheck = 0;
    long registerInterval = 0;
    int registerState = 0;
    Registrar registrar = null;
    int registrationStatus = 0;
    int rejectAction = 0;
    int rejectCallTo = 0;
    int rejectCallsFromUnknown = 0;
    boolean rejectOnBusy = false;
    int rejectOnPhoneBusy = 0;
    String rejectText = "";
    boolean releaseAfterWidebandCheck = false;
    static int remoteHttpPort = 0;
    String remotePartyId = "";
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    int remoteTcpTunnelingRPort = 0;
    static int remoteTunnelTlsPort = 0;
    int reopenWithDifferentSampleRate = 0;
    int replaceType = 0;
    int resetCounter = 0;
    static boolean resetLogOnRequest = false;
    int resetOnConfigChange = 0;
    int resetOnVersionChange = 0;
    String resolvedHost = "";
    boolean restartApi = false;
    boolean restrictedMode = false;
    static int retryMinValue = 0;
    int ringCode = 0;
    int ringInCall = 0;
    long ringTimeout = 0;
    String ringtone = "";
    String ringtoneOut = "";
    int rrOrder = 0;
    int rtMode = 0;
    /**
     * parseExtraHeader answers this value when its input is not hex.
     */
    byte[] rtpExtraHeader = null;
    int rtpExtraHeaderNotify = 0;
    int rtpExtraHeaderProfile = 0;
    long rtpKeepAliveInterval = 0;
    long rtpKeepAliveMultiplier = 0;
    int rtpPort = 0;
    int rtpStat = 0;
    int rtpStun = 0;
    int runService = 0;
    static boolean runningHeadless = false;
    boolean sameCallAllowMode = false;
    boolean sameCallAllowVariant = false;
    boolean sameCallBlockMode = false;
    boolean sameCallBlockVariant = false;
    boolean sameCallDefaultBlock = false;
    boolean sameCallDefaultBlockVariant = false;
    int saveDnsResults = 0;
    int scheduledWakeup = 0;
    int scheduledWakeupStarted = 0;
    int sdkFlag = 0;
    String sdpSessionName = "";
    int searchForLocalAddress = 0;
    int secondaryStatus = 0;
    static String secondaryUpperServer = "";
    int sendBlockNotifications = 0;
    int sendChatIsComposing = 0;
    int sendEarlyAck = 0;
    int sendEarlyDtmf = 0;
    int sendEarlyMedia = 0;
    int sendHighLoadNotifications = 0;
    boolean sendMac = false;
    int sendMediaDir = 0;
    int sendMediaFrom = 0;
    int sendMediaInConf = 0;
    int sendMediaInTo = 0;
    int sendMediaLine = 0;
    int sendMediaMarks = 0;
    int sendMediaMode = 0;
    int sendMediaMtype = 0;
    int sendMediaOutTo = 0;
    int sendMediaSeq = 0;
    String sendMediaToIp = "";
    int sendMediaType = 0;
    int sendRegisterNotifications = 0;
    boolean sendRegistrationEvent = false;
    int sendReinviteOnNoAudio = 0;
    int sendRtpOnDisabled = 0;
    int sendRtpOnFailed = 0;
    boolean sendRtpOnMuted = false;
    int sendSessionId = 0;
    int sendSessionProgress = 0;
    String sendSipLine = "";
    int separateAudioPlayerForEp = 0;
    int separateChatDiag = 0;
    String serverAddress = "";
    String serverApiKey = "";
    String serverApiUrl = "";
    /**
     * The same name defaultConfigFileEx builds from configFileName, because "wpcfg.ini" gives
     * "wpcfgex.ini".
     */
    static String serverConfigFileName = "wpcfgex.ini";
    static String serverList = "";
    static String serverSalt = "";
    String serviceClassName = "";
    int setFinalCodec = 0;
    int setInstanceId = 0;
    int setRinstance = 0;
    int setRoutePath = 0;
    int setServerFromTarget = 0;
    boolean settingsCleared = false;
    String shortUserDirectory = "";
    boolean showButton1 = true;
    boolean showButton18 = true;
    boolean showButton19 = true;
    boolean showButton23 = true;
    boolean showButton25 = true;
    boolean showLogo = false;
    int showServerInput = 0;
    boolean showToasts = false;
    int shutdownHook = 0;
    int shutdownTime = 0;
    boolean shuttingDown = false;
    int sigTos = 0;
    int signalingPort = 0;
    int silenceSupress = 0;
    int silenceSupressFast = 0;
    int silenceSupressForce = 0;
    static boolean silentMode = false;
    boolean silentOnly = false;
    int singleAudioStream = 0;
    boolean singleInstance = false;
    String sipDomain = "";
    int sipMsgNotifications = 0;
    String sipProto = "";
    int sipState = 0;
    String sipUui = "";
    String siprecInfo = "";
    int siprecSrc = 0;
    int siprecSrcStart = 0;
    int siprecSrs = 0;
    int siprecSrsHide = 0;
    String siprecSrsUri = "";
    boolean skipAudioDevFail = false;
    int slowNetworkLevel = 0;
    int speakerMode = 0;
    int speakerphoneOutput = 0;
    int speakerphonePlayer = 0;
    int speexPayload = 0;
    int speexUwbPayload = 0;
    int speexWbPayload = 0;
    String sprop = "";
    String srtpSuite = "";
    int srvAllWeight = 0;
    String ssidCode = "";
    int ssidMatched = 0;
    String ssidVal = "";
    static boolean standaloneMode = false;
    int startMode = 0;
    boolean startRecordingFirst = false;
    int startSipStack = 1;
    int statJitterAll = 0;
    int statJitterStart = 0;
    HashMap<String,String> stateCache = null;
    int stats = 0;
    int stats2 = 0;
    int[] statsByType = null;
    boolean stereoMode = false;
    static boolean stopPending = false;
    int stopRingBeforePlay = 0;
    boolean stopping = false;
    String storageDir = "";
    String storedPassword = "";
    static String storedServer = "";
    int streamSoundIsRtp = 0;
    int strictAudioCheck = 0;
    boolean strictIp = false;
    int strictSrtp = 0;
    int strictSsrc = 0;
    int stunIsNotOkCount = 0;
    int stunIsNotOkCount2 = 0;
    int stunIsNotOkCount3 = 0;
    static String stunServer = "";
    static String stunServer2 = "";
    int subsActive = 0;
    static boolean subsCounterEnabled = true;  // the subscriber keeps the subs* counters
    boolean subsEnabled = false;
    int subsErrCount = 0;
    int subsExpired = 0;
    int subsFailCount = 0;
    String subsLastError = "";
    String subsLastId = "";
    int subsLastIndex = 0;
    String subsLastTarget = "";
    int subsLastTime = 0;
    int subsOkCount = 0;
    int subsPending = 0;
    int subsReceived = 0;
    int subsRefreshCount = 0;
    int subsRetryCount = 0;
    int subsRetryLimit = 0;
    int subsSent = 0;
    int subsTimeoutCount = 0;
    int subscribeForTransfer = 0;
    Subscriber subscriber = null;
    String supportList = "";
    int syncIncomingSignaling = 0;
    int syncVoiceRec = 0;
    int systemBeepType = 0;
    static int systemExit = 0;
    boolean systemOut = false;
    String systemUsername = "";
    int targetCanBeRawAddress = 0;
    int tcpNoDelay = 0;
    String techPrefix = "";
    int textMessagingMode = 0;
    long timer = 0;
    long timer2 = 0;
    long timer3 = 0;
    int timerInterval = 0;
    String tlsClientCertFile = "";
    String tlsClientCertPass = "";
    String tlsClientCertType = "";
    String tlsContext = "";
    int tlsPolicy = 0;
    String tlsVersionSetting = "";
    int tonePlayerMode = 0;
    int tos = 0;
    int traceLevel = 1;
    int transferDelay = 0;
    int transferType = 0;
    int transferWithReplace = 0;
    int translateMode = 0;
    int transport = 0;
    static int transportMode = 0;
    static int transportType = 0;
    String tunnelHint = "";
    static String tunnelHost = "";
    static int tunnelRank = 0;
    String tunnelServer = "";
    String tunnelServerAddress = "";
    static int tunnelState = 0;
    static int tunnelType = 0;
    static int tunnelingMode = 0;
    static int uLevel = 0;
    int udpConnect = 0;
    int udpReadTimeout = 0;
    int unbindBeforeReregister = 0;
    int unholdOnTransfer = 0;
    boolean unlockPhone = false;
    int unregExtraAccounts = 0;
    int uploadRetry = 0;
    int upnpNat = 0;
    String upperProvUrl = "";
    static String upperProxy = "";
    String upperServer = "";
    static String upperServerAddr = "";
    static String upperServerDomain = "";
    static String upperServerIp = "";
    static int upperServerLevel = 0;
    static int upperServerTransport = 0;
    boolean useAudioDevicePlayback = false;
    boolean useAudioDeviceRecord = false;
    int useCommDevice = 0;
    int useG7221 = 1;
    int useG7221Uwb = 0;
    int useG729 = 0;
    int useGsm = 0;
    int useH261 = 0;
    int useH263 = 0;
    int useH264 = 0;
    int useH265 = 0;
    int useHttpProxy = 0;
    int useIlbc = 0;
    int useLastRecvFrameCount = 0;
    static int useLoggerThread = 0;
    int useMpeg1 = 0;
    int useMpeg2 = 0;
    int useMpeg4 = 0;
    int useNativeAudio = 0;
    int useNativeAudioTurnedOffAt = 0;
    int useOpus = 0;
    int useOpusNb = 0;
    int useOpusSwb = 0;
    int useOpusUwb = 0;
    int usePcma = 1;
    int usePcmu = 1;
    int useRoutingApi = 0;
    int useRport = 0;
    int useServerDomainForRefer = 0;
    int useSpeex = 0;
    int useSpeexUwb = 0;
    int useSpeexWb = 0;
    int useStun = 0;
    int useTheora = 0;
    int useVp8 = 0;
    int useVp9 = 0;
    static boolean useWebPorts = false;
    String userAgent = "";
    HashMap<String,String> userCache = null;
    int userDirType = 0;
    int userRejectDiscCode = 0;
    static String vCodec = "";
    int vad = 0;
    int vadByLine = 0;
    int vadSaved = 0;
    int vadStat = 0;
    long vadStatInterval = 0;
    static boolean verboseDebug = false;
    int verbosity = 0;
    static int version = 15;
    static int buildNumber = 1;
    int vibrate = 0;
    int vibrateOnCall = 0;
    String videoAddParam1 = "";
    String videoAddParam2 = "";
    String videoAddParam3 = "";
    int videoAlwaysOnTop = 0;
    int videoAutoAccept = 0;
    int videoAutoSend = 0;
    int videoAutoSendOnRec = 0;
    int videoBitrate = 0;
    int videoBorder = 0;
    int videoCaching = 0;
    String videoCodecParams = "";
    int videoCodecUse = 0;
    int videoDownload = 0;
    String videoDownloadLin = "";
    int videoDownloadMode = 0;
    String videoDownloadOsx = "";
    String videoDownloadWin = "";
    int videoExitMethod = 0;
    String videoExitUrl = "";
    String videoExtraParams = "";
    String videoFakeInput = "";
    String videoFfConfig = "";
    int videoFps = 0;
    int videoH263Payload = 0;
    int videoH264Payload = 0;
    int videoH265Payload = 0;
    int videoHeight = 0;
    int videoHoldOnStop = 0;
    String videoHtmlPageMode = "";
    String videoHtmlPageName = "";
    String videoHtmlPageNameRec = "";
    String videoIp = "";
    int videoJitter = 0;
    int videoKeyframes = 0;
    int videoLaunchType = 0;
    int videoLeft = 0;
    String videoLevel = "";
    int videoLiveCache = 0;
    String videoMlibDirPlay = "";
    String videoMlibDirRec = "";
    int videoMpeg4Payload = 0;
    String videoMrl = "";
    String videoMuxer = "";
    int videoNetworkCache = 0;
    String videoPacketizationMode = "";
    String videoParam1 = "";
    String videoParam2 = "";
    String videoParam3 = "";
    String videoParam4 = "";
    String videoParam5 = "";
    String videoParam6 = "";
    String videoParam7 = "";
    String videoParam8 = "";
    String videoParam9 = "";
    int videoPayloadRewrite = 0;
    int videoPayloadRewriteRtp = 0;
    String videoPixelFmt = "";
    int videoPlatform = 0;
    String videoPlayerAddParam1 = "";
    String videoPlayerAddParam2 = "";
    String videoPlayerAddParam3 = "";
    String videoPlayerIp = "";
    int videoPlayerLaunchMode = 0;
    String videoPlayerMrl = "";
    String videoPlayerParam1 = "";
    String videoPlayerParam2 = "";
    String videoPlayerParam3 = "";
    String videoPlayerParam4 = "";
    String videoPlayerParam5 = "";
    String videoPlayerParam6 = "";
    String videoPlayerParam7 = "";
    String videoPlayerParam8 = "";
    String videoPlayerParam9 = "";
    String videoPlayerPath = "";
    int videoPlayerPort = 0;
    int videoPort = 0;
    int videoPortFfmpegSendTo = 0;
    int videoPortFfplayListen = 0;
    int videoPreview = 0;
    int videoPreviewAlwaysOnTop = 0;
    int videoPreviewFHeight = 0;
    int videoPreviewFWidth = 0;
    int videoPreviewLeft = 0;
    int videoPreviewTop = 0;
    String videoProfile = "";
    int videoQuality = 0;
    String videoRecAddParam1 = "";
    String videoRecAddParam2 = "";
    String videoRecAddParam3 = "";
    String videoRecIp = "";
    String videoRecMrl = "";
    String videoRecParam1 = "";
    String videoRecParam2 = "";
    String videoRecParam3 = "";
    String videoRecParam4 = "";
    String videoRecParam5 = "";
    String videoRecParam6 = "";
    String videoRecParam7 = "";
    String videoRecParam8 = "";
    String videoRecParam9 = "";
    int videoRecPort = 0;
    String videoRecordParams = "";
    int videoRecorderLaunchMode = 0;
    String videoRecorderPath = "";
    int videoRelay = 0;
    int videoRelayOpenNat = 0;
    int videoRtpRewrite = 0;
    String videoScreenAddParam1 = "";
    String videoScreenAddParam2 = "";
    String videoScreenAddParam3 = "";
    String videoScreenIp = "";
    String videoScreenMrl = "";
    String videoScreenParam1 = "";
    String videoScreenParam2 = "";
    String videoScreenParam3 = "";
    String videoScreenParam4 = "";
    String videoScreenParam5 = "";
    String videoScreenParam6 = "";
    String videoScreenParam7 = "";
    String videoScreenParam8 = "";
    String videoScreenParam9 = "";
    int videoScreenPort = 0;
    String videoSdpFileName = "";
    String videoSdpFilePath = "";
    int videoSendSdp = 0;
    int videoSeparateJvm = 0;
    int videoStartPlay = 0;
    int videoStopOnStop = 0;
    int videoSuppressLocalRtp = 0;
    int videoTestMode = 0;
    int videoTestPlay = 0;
    String videoTitleLocalDirect = "";
    String videoTitleLocalStream = "";
    String videoTitleRemote = "";
    int videoTop = 0;
    int videoVHeight = 0;
    int videoVWidth = 0;
    String videoVenc = "";
    int videoVp8Payload = 0;
    int videoVp9Payload = 0;
    String videoWebcamName = "";
    int videoWidth = 0;
    int voiceRecFilename = 0;
    String voiceRecFilenamePrefix = "";
    int voiceRecFormat = 0;
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    int voiceRecordAllowed = 0;
    int voiceRecording = 0;
    int voiceRecordingBuff = 0;
    int voiceRecordingUploadSec = 0;
    int voicemail = 0;
    int voicemailFailed = 0;
    String voicemailNum = "";
    int volumeControlMode = 1;
    int volumeIcons = 0;
    int waitForClose = 0;
    int waitForMediaEnch = 0;
    int waitForStun = 0;
    int waitForTransferNotify = 0;
    long waitForUnregister = 0;
    int waveHeaderLen = 0;
    String webrtcServerAddress = "";
    String whitelist = "";
    String workDir = "";
    boolean workerDisabled = false;
    /**
     * postNotification uses the same text when this field is empty.
     */
    String wpNotificationPrefix = "WPNOTIFICATION,";
    int wpapiCache = 0;
    int wrongPubRegDetected = 0;
    static int wsFallback = 0;
    static int wsFlag = 0;
    static int wsMode = 0;
    int xdidChange = 0;
    // ---- parameters: API-set values, then command line and config files, then stored settings ----
    HashMap<String,String> apiParams = new HashMap<String,String>();
    /**
     * Command line (777) and config file (111) values share this map; the source is not kept, so
     * the last value written with overwrite wins.
     */
    HashMap<String,String> params = new HashMap<String,String>();
    /**
     * Mirrors the settings file; the methods here change it under its own lock.
     */
    HashMap<String,String> stored = new HashMap<String,String>();
    /**
     * Framed lines waiting for API_Poll; takeNotifications empties it.
     */
    StringBuilder pollQueue = new StringBuilder();
    /**
     * Set by registerWindow; log reads it into a local before use.
     */
    LogFrame logWindow = null;
    static final String settingsFileName = "quarivia_settings.txt";

    /**
     * Field initializers, sipStack, callManager and subscriber included, run before this body.
     * While they run, dataDir is "", logBuffer is null and stored is empty.
     */
    public PhoneCore() {
        String sep = File.separator;
        pathSeparator = sep;
        // Each path ends in the separator, so file names can be appended directly.
        workDir = System.getProperty("user.dir", ".") + sep;
        homeDir = System.getProperty("user.home", ".") + sep;
        dataDir = homeDir + ".quarivia" + sep;
        appDir = dataDir;
        try {
            // The directory that holds the jar or class folder this class was loaded from; any
            // failure falls back to workDir.
            baseDir = new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + sep;
        } catch (Throwable t) { baseDir = workDir; }
        // Created before loadStored reads from it and before log can write a log file there.
        ensureDirectory(dataDir);
        // log locks on this buffer, so it must exist before the first log call.
        logBuffer = new StringBuilder();
        loadStored();
    }

    /**
     * Every map access goes through this, so names match with case and surrounding spaces ignored;
     * null becomes the empty key, which setParam refuses.
     */
    static String key(String name) { return name == null ? "" : name.trim().toLowerCase(Locale.ROOT); }

    String getString(String name, String def) {
        String k = key(name);
        // An API value hides a config or command-line value, which hides a stored one. An empty
        // string counts as a value and is returned instead of def.
        String v = apiParams.get(k);
        if (v == null) v = params.get(k);
        if (v == null) v = stored.get(k);
        return v == null ? def : v;
    }
    /**
     * Reads only the API map; a missing key gives "".
     */
    String getApiParam(String name) { String v = apiParams.get(key(name)); return v == null ? "" : v; }

    /**
     * A missing or non-numeric value gives def; parseInt trims first, so " 5 " gives 5.
     */
    int getInt(String name, int def) { return parseInt(getString(name, ""), def); }
    long getLong(String name, long def) {
        // Same rule as getInt, for long values.
        try { return Long.parseLong(getString(name, "").trim()); } catch (Throwable t) { return def; }
    }
    long getLong(String name, int def) { return getLong(name, (long) def); }
    /**
     * true/1/yes/on and false/0/no/off are read in any case; other text gives def.
     */
    boolean getBool(String name, boolean def) { return parseBool(getString(name, ""), def); }

    /** Sets a parameter; source 1 is the API (it wins over the rest), 777 the command line, 111 the config files. */
    boolean setParam(String name, String value, boolean overwrite, int source, boolean force) {
        String k = key(name);
        // Empty names and null values are refused with false.
        if (k.length() < 1 || value == null) return false;
        // Every source other than 1 writes params.
        HashMap<String,String> m = source == 1 ? apiParams : params;
        String old = m.get(k);
        // An existing value is kept unless overwrite or force is true; force acts just like
        // overwrite here.
        if (old != null && !overwrite && !force) return false;
        m.put(k, value);
        // loglevel takes effect at once and is not clamped here (applySettings does that); a
        // non-number keeps the current level.
        if (k.equals("loglevel")) { logLevel = parseInt(value, logLevel); applyLogLevel(); }
        // True when the key is new or its value changed, so writing loglevel "3" over "3" answers
        // false.
        return old == null || !old.equals(value);
    }
    void recordParam(String name, String value) {
        // Only logs, at level 6; the value of any name containing "password" is masked.
        if (logLevel >= 6) log(6, "EVENT,param " + name + "=" + (name.toLowerCase(Locale.ROOT).contains("password") ? "***" : value));
    }
    /**
     * A null map gives null.
     */
    String lookupDefault(HashMap<String,String> map, String name) { return map == null ? null : map.get(key(name)); }

    // ---- stored settings: one text file of key=value lines in the data directory ----
    String settingsFile() { return dataDir + settingsFileName; }
    void loadStored() {
        synchronized (stored) {
            // Replaces the whole map; a missing or unreadable file leaves it empty, because
            // readFile gives "".
            stored.clear();
            String s = readFile(settingsFile());
            for (String line : s.split("\n")) {
                // The line is split at the first '=', so values may contain '='; a line without
                // '=' or starting with it is skipped.
                int p = line.indexOf('=');
                // Raw carriage returns are removed before unescaping, so CRLF files read the same,
                // while an escaped "\r" still becomes a carriage return.
                if (p > 0) stored.put(key(line.substring(0, p)), unescapeLine(line.substring(p + 1).replace("\r", "")));
            }
        }
    }
    void saveStored() {
        StringBuilder sb = new StringBuilder();
        synchronized (stored) {
            // A sorted copy gives a stable key order in the file; the text is built under the lock
            // and written after it is released.
            for (Map.Entry<String,String> e : new TreeMap<String,String>(stored).entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue().replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")).append('\n');
        }
        // mkdirs runs again before each write; an existing directory is left as it is.
        ensureDirectory(dataDir);
        // A failed write is logged at level 3 by writeFile and is not thrown.
        writeFile(sb.toString(), settingsFile());
    }
    static String unescapeLine(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash before any other character gives that character, so a doubled backslash
            // gives one; a lone backslash at the end is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'r' ? '\r' : n == 'n' ? '\n' : n);
            } else sb.append(c);
        }
        return sb.toString();
    }
    void saveSetting(String name, String value) {
        synchronized (stored) {
            // null removes the key; either way the whole file is rewritten next.
            if (value == null) stored.remove(key(name)); else stored.put(key(name), value);
        }
        saveStored();
    }
    void saveInt(String name, int value) { saveSetting(name, intToStr(value)); }

    /**
     * Clears the stored settings; level 0 clears all, higher levels keep the contacts and lists. The
     * versions that decide a reset are kept, so one version change resets once.
     */
    boolean resetSettings(int level, int reason) {
        log(3, "EVENT,reset settings (" + intToStr(reason) + ")");
        synchronized (stored) {
            // Level 0 and below removes everything but the two version keys. Above 0, keys
            // starting with "contact" and the blacklist and whitelist keys are also kept, so level
            // 1 keeps "contacts1" but drops "password".
            stored.keySet().removeIf(k -> !k.equals("prevconfigversion") && !k.equals("lastcfgfileversion")
                    && (level <= 0 || !k.startsWith("contact") && !k.equals("blacklist") && !k.equals("whitelist")));
        }
        // Only the stored map changes: apiParams and params keep their values, so getString can
        // still answer a cleared key from them.
        saveStored();
        // Nothing in this class sets it back to false.
        settingsCleared = true;
        return true;
    }

    // ---- config files ----
    /** Reads key=value lines into the parameters; returns the server details (server, proxy and user lines). */
    String parseConfig(String text, int mode) {
        StringBuilder server = new StringBuilder();
        // Null text gives "" before any line is read.
        if (text == null) return "";
        for (String line : text.split("\n")) {
            line = line.replace("\r", "").trim();
            // Skipped: lines shorter than 3 characters, comments starting with '#', ';' or "//",
            // and section headers starting with '['. "a=b" is the shortest line kept.
            if (line.length() < 3 || line.charAt(0) == '#' || line.charAt(0) == ';' || line.startsWith("//") || line.charAt(0) == '[') continue;
            int p = line.indexOf('=');
            // p < 1 skips lines that have no '=' or start with one.
            if (p < 1) continue;
            String k = line.substring(0, p).trim(), v = line.substring(p + 1).trim();
            // One pair of surrounding double quotes is removed, so "\"x y\"" gives "x y"; a lone
            // quote stays.
            if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') v = v.substring(1, v.length() - 1);
            // The word NULL stands for an empty value.
            if (v.equals("NULL")) v = "";
            String lk = key(k);
            // Keys containing "server" or "proxy", and the key "username", are also collected as
            // "key=value;" for the return value, such as "serveraddress=h;username=u;".
            if (lk.contains("server") || lk.contains("proxy") || lk.equals("username")) server.append(lk).append('=').append(v).append(';');
            // A value already set through the API is not replaced; otherwise the config value
            // overwrites earlier command-line or config values.
            if (getApiParam(k).length() < 1) setParam(k, v, true, 111, false);
        }
        return server.toString();
    }
    String fingerprint(String s) { return SipStack.md5(s); }
    String defaultConfigFileEx(String name) {
        // "wpcfg.ini" gives "wpcfgex.ini"; a name without a dot, or with only a leading dot, just
        // gets "ex" appended.
        int p = name.lastIndexOf('.');
        return p > 0 ? name.substring(0, p) + "ex" + name.substring(p) : name + "ex";
    }

    // ---- files ----
    boolean fileExists(String name) { return name != null && name.length() > 0 && new File(name).isFile(); }
    String readFile(String name) {
        // The bytes are decoded as UTF-8; any failure, a missing file included, gives "".
        try { return new String(java.nio.file.Files.readAllBytes(new File(name).toPath()), "UTF-8"); } catch (Throwable t) { return ""; }
    }
    void writeFile(String content, String name) {
        // Writes UTF-8 and replaces the file.
        try { java.nio.file.Files.write(new File(name).toPath(), toBytes(content)); } catch (Throwable t) { logException(3, "writefile " + name, t); }
    }
    /**
     * Parent directories are created as needed, and failures are ignored.
     */
    void ensureDirectory(String dir) { try { new File(dir).mkdirs(); } catch (Throwable t) { } }
    String dirOf(String path) {
        // Either slash counts and the separator is kept, so "a/b\\c.txt" gives "a/b\\"; a path
        // without a separator gives "".
        int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return p >= 0 ? path.substring(0, p + 1) : "";
    }
    String normalizePath(String path) {
        if (path == null) return "";
        path = path.trim();
        // A separator is appended only for an existing directory; any other path is returned
        // trimmed.
        if (path.length() > 0 && !path.endsWith("/") && !path.endsWith("\\") && new File(path).isDirectory()) path += File.separator;
        return path;
    }
    String expandPath(String path) {
        if (path == null) return "";
        // A leading "~" becomes the home directory. %APPDATA% and %HOME% become dataDir and
        // homeDir, which already end in the separator.
        if (path.startsWith("~")) path = System.getProperty("user.home", "") + path.substring(1);
        return path.replace("%APPDATA%", dataDir).replace("%HOME%", homeDir);
    }

    // ---- logging ----
    void applyLogLevel() {
        traceLevel = logLevel;
        debugLevel = logLevel;
        verbosity = logLevel;
    }
    void log(int level, String text) {
        // Lines above logLevel and null texts are dropped before any formatting.
        if (level > logLevel || text == null) return;
        // A new formatter on each call keeps threads apart, because SimpleDateFormat is not
        // thread-safe; lines read like "12:34:56.789 3 EVENT,...".
        String line = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + text;
        System.out.println(line);
        synchronized (logBuffer) {
            // Past 400000 characters the oldest 100000 are cut, so the buffer may start in the
            // middle of a line.
            if (logBuffer.length() > 400000) logBuffer.delete(0, 100000);
            logBuffer.append(line).append('\n');
        }
        // The file is quarivia.log in logPath (which must end in a separator) or else in dataDir.
        // It is opened and closed for each line, and errors are ignored.
        if (canLogToFile > 0) {
            try (FileWriter w = new FileWriter((logPath.length() > 0 ? logPath : dataDir) + "quarivia.log", true)) {
                w.write(line + "\r\n");
            } catch (Throwable t) { }
        }
        // Read once into a local, so a concurrent registerWindow cannot change the window between
        // the check and the call.
        LogFrame lw = logWindow;
        if (lw != null) lw.append(line);
    }
    void logEvent(String text) { log(5, "EVENT," + text); }
    void logException(int level, String where, Throwable t) {
        // The level is capped at 2, so at loglevel 2 or more every exception shows even when
        // reported at 4; the stack trace follows at loglevel 5 and above.
        log(Math.min(level, 2), "ERROR," + where + ": " + t);
        if (logLevel >= 5) { StringWriter w = new StringWriter(); t.printStackTrace(new PrintWriter(w)); log(5, w.toString()); }
    }
    static void logFatal(String text) { System.err.println(text); }
    static void logStaticError(String text, Throwable t) { System.err.println(text + " " + t); }
    void registerWindow(LogFrame w) { logWindow = w; }

    // ---- notifications: pushed to the API clients that take them (not HTTP requests; cached when none does) and queued for API_Poll ----
    void postNotification(String text, int code) {
        // Each line is framed by the prefix and ",NEOL \r\n"; an empty prefix falls back to the
        // default one.
        String line = (wpNotificationPrefix.length() > 0 ? wpNotificationPrefix : "WPNOTIFICATION,") + text + ",NEOL \r\n";
        if (logLevel >= 5) log(5, "EVENT,notification " + text);
        // Callbacks get the bare text without the frame, before it is queued.
        fireExternApi(text);
        synchronized (pollQueue) {
            // Past 200000 characters the whole queue that was not yet polled is dropped, not just
            // its oldest part.
            if (pollQueue.length() > 200000) pollQueue.setLength(0);
            pollQueue.append(line);
        }
        WpApiServer api = quarivia == null ? null : quarivia.wpapi;
        // With an API server the line goes to it with target -2; otherwise it is added to
        // notificationCache.
        if (api != null) api.sendMessage(null, -2, line, false);
        else synchronized (this) {
            if (notificationCache == null) notificationCache = new StringBuilder();
            notificationCache.append(line);
        }
    }
    String takeNotifications() {
        // Reads and clears under the queue lock, so each line is handed out once.
        synchronized (pollQueue) { String s = pollQueue.toString(); pollQueue.setLength(0); return s; }
    }

    // ---- text functions; with whole=true a missing delimiter answers the whole text, else "" ----
    String textBefore(String s, String sep, boolean whole) {
        if (s == null) return "";
        int p = s.indexOf(sep);
        // With "a:b" and ":" the result is "a". A missing separator gives the whole text when
        // whole is true, else "".
        return p >= 0 ? s.substring(0, p) : (whole ? s : "");
    }
    String textAfter(String s, String sep, boolean whole) {
        if (s == null) return "";
        int p = s.indexOf(sep);
        // With "a:b" and ":" the result is "b"; a missing separator follows the same rule as
        // textBefore.
        return p >= 0 ? s.substring(p + sep.length()) : (whole ? s : "");
    }
    String textBetween(String s, String a, String b, boolean whole) {
        // A missing start gives "" whatever whole is; whole only decides a missing end, so "[::1"
        // with whole=true gives "::1".
        if (s == null || s.indexOf(a) < 0) return "";
        return textBefore(textAfter(s, a, false), b, whole);
    }
    /**
     * A from outside 1..length-1 searches the whole text; s must not be null.
     */
    String textUntil(String s, String sep, boolean whole, int from) { return textBefore(from > 0 && from < s.length() ? s.substring(from) : s, sep, whole); }
    String replaceText(String s, String a, String b, boolean all) {
        // Null input or an empty search text returns s unchanged; with all=false only the first
        // match is replaced.
        if (s == null || a.length() < 1) return s;
        if (all) return s.replace(a, b);
        int p = s.indexOf(a);
        return p < 0 ? s : s.substring(0, p) + b + s.substring(p + a.length());
    }
    boolean isBlank(String s) { return s == null || s.trim().length() < 1; }
    String unescape(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        // '+' is protected as %2B so the decoder keeps it a plus instead of a space, and "a+b%20c"
        // gives "a+b c". A bad escape such as "%zz" makes decode throw, and the raw text is
        // returned.
        try { return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Throwable t) { return s; }
    }
    static String intToStr(int v) { return Integer.toString(v); }
    static String fmtLong(long v) { return Long.toString(v); }
    static String boolStr(boolean v) { return v ? "true" : "false"; }
    /**
     * Null, blank, non-numeric or out-of-range text gives def; surrounding spaces are allowed.
     */
    static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return def; }
    }
    boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return false;
        return def;
    }
    /**
     * Same rule as parseInt, for floats.
     */
    float parseFloat(String s, float def) { try { return Float.parseFloat(s.trim()); } catch (Throwable t) { return def; } }
    static byte[] toBytes(String s) { return s.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
    static String bytesToString(byte[] b, int off, int len) { return new String(b, off, len, java.nio.charset.StandardCharsets.UTF_8); }
    static long now() { return System.currentTimeMillis(); }
    /**
     * An interrupt ends the wait early and leaves the thread's interrupt flag cleared.
     */
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }
    static void sleep(int ms) { sleep((long) ms); }
    /** A daemon thread (not started), so that it does not keep the program running. */
    static Thread daemon(Runnable r, String name) {
        // The caller must start it.
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
    /**
     * An unset property gives "" instead of null.
     */
    static String getSystemProperty(String name) { String v = System.getProperty(name); return v == null ? "" : v; }
    static void setSystemProperty(String name, String value) { try { System.setProperty(name, value); } catch (Throwable t) { } }
    // ---- API server support: TLS state, HTTP requests, extern API callbacks ----
    int tlsCertState = 0;
    /**
     * null until prepareTrust has run; from then on it is used for every HTTPS request in
     * httpRequest.
     */
    javax.net.ssl.SSLSocketFactory trustAllFactory = null;
    /**
     * Sorted by index, so fireExternApi tests entries in index order; the map is also its own
     * lock.
     */
    TreeMap<Integer,ExternApiEntry> externApis = new TreeMap<Integer,ExternApiEntry>();

    /** One HTTP request: GET when data is empty, else POST. Answers the body, or "ERROR: ..." (status[0] gets the HTTP status). */
    String httpRequest(String url, String data, int[] status) {
        try {
            // A text that is not a valid URI makes URI.create throw; like every failure here, it
            // ends as an "ERROR: ..." answer.
            HttpURLConnection c = (HttpURLConnection) URI.create(url.trim()).toURL().openConnection();
            if (c instanceof javax.net.ssl.HttpsURLConnection && trustAllFactory != null)
                ((javax.net.ssl.HttpsURLConnection) c).setSSLSocketFactory(trustAllFactory);
            // 10 s to connect and 30 s for each read; a server slower than that also gives an
            // "ERROR:" answer.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // Null or empty data keeps the default GET.
            if (data != null && data.length() > 0) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                try (OutputStream o = c.getOutputStream()) { o.write(toBytes(data)); }
            }
            int code = c.getResponseCode();
            if (status != null) status[0] = code;
            // From status 400 on, the error stream is read, and it may be null.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
            if (in != null) in.close();
            // Only 2xx gives the plain body. A 404, for example, gives "ERROR: HTTP 404 " plus the
            // error body, and status[0] is 404.
            return code >= 200 && code < 300 ? body : "ERROR: HTTP " + intToStr(code) + " " + body;
        } catch (Throwable t) {
            // When the request fails before a status is read, status[0] is left untouched.
            log(3, "WARNING,http request to " + url + " failed: " + t);
            return "ERROR: " + t;
        }
    }

    /**
     * Fires the externapi entries that match a posted notification (text without prefix): _event names one of its
     * comma separated fields (the type, such as STATUS, or a value, such as Ringing), _filter must occur in it, and
     * _line must be its line field. "[event]" in _url and _data is replaced by the notification. Empty _data: GET.
     */
    void fireExternApi(String text) {
        List<ExternApiEntry> hit = new ArrayList<ExternApiEntry>();
        synchronized (externApis) {
            // Matching runs under the map lock; the requests start only after it is released.
            if (externApis.isEmpty()) return;
            // -1 keeps empty trailing fields, so the field positions stay fixed.
            String[] f = text.split(",", -1);
            for (ExternApiEntry e : externApis.values()) {
                if (e.url.length() < 1) continue;
                // The event is compared, trimmed and with case ignored, against every field, so
                // "STATUS,1,Ringing" hits event "ringing".
                if (e.event.length() > 0 && !Arrays.stream(f).anyMatch(x -> x.trim().equalsIgnoreCase(e.event))) continue;
                if (e.filter.length() > 0 && !text.toLowerCase(Locale.ROOT).contains(e.filter.toLowerCase(Locale.ROOT))) continue;
                if (e.line != -9 && (f.length < 2 || parseInt(f[1], -99) != e.line)) continue;
                hit.add(e);
            }
        }
        for (ExternApiEntry e : hit) {
            try {
                // The notification is URL-encoded inside _url but inserted unchanged into _data.
                String url = e.url.replace("[event]", URLEncoder.encode(text, "UTF-8")), data = e.data.replace("[event]", text);
                // One thread for each matching entry; its answer is dropped, and only failures
                // show, as warnings logged by httpRequest.
                new Thread(() -> httpRequest(url, data, null), "externapi").start();
            } catch (Throwable t) { logException(4, "externapi", t); }
        }
    }

    /**
     * A line of -9 means no line restriction in fireExternApi, and an empty url keeps the entry
     * inactive.
     */
    static class ExternApiEntry { String url = "", data = "", event = "", filter = ""; int line = -9, dir = -9; }

    // ---- SIP stack and registration ----
    SipStack sipStack = new SipStack(this);
    CallManager callManager = new CallManager(this);  // after sipStack: it listens there
    { subscriber = new Subscriber(this); }  // after sipStack: it listens there
}
