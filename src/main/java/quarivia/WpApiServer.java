/*
 * Serves the phone core's local control API over UDP, a TLS listener, a plain TCP listener and an
 * optional outbound TCP link, turning received text into calls on QuariVia and answering with raw
 * text, an HTTP response or a WebSocket frame. start() binds the sockets and sets one level field
 * per transport; startThreads() then starts a BackgroundTask for each open one, and the receive
 * loops in runUdp and processTcpClient feed text into processReceived. processCommand parses each
 * command into params, functionName, param1 and param2, which getParam reads while executeFunction
 * dispatches. Notifications that reach no client are cached in the owner and replayed by
 * resendCached; stop() and closeConnections tear the transports down.
 */
package quarivia;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * One instance is live at a time: the constructor registers it as owner.quarivia.wpapi, stop()
 * clears that link, and processTcpClient replaces it when the owner asks for an API restart.
 * Transport codes used throughout are 1 for the outbound TCP client, 2 for the TCP listener, 3 for
 * UDP and 4 for the TLS listener; 0 and -2 mean all transports.
 */
public class WpApiServer {

    /**
     * Supplies configuration, logging, persistence and file helpers; nearly every method
     * dereferences it, and the constructor is the only place that sets it.
     */
    PhoneCore owner = null;
    ServerSocket tcpServer = null;
    ServerSocket tlsServer = null;
    Socket clientSocket = null;
    DatagramSocket udpSocket = null;
    OutputStream clientOutput = null;
    WebSocketHandler webSocket = null;
    RequestTracker requestTracker = null;
    /**
     * Volatile because stop() sets it from one thread while the receive loops running in other
     * threads poll it to decide when to exit.
     */
    volatile boolean terminated = false;
    /**
     * Coarse mode left by the last step of start() that succeeded: 3 after the UDP bind, 2 after a
     * TLS or TCP listen, 1 when an outbound connect is configured; stop() or a full close resets
     * it to 0. processReceived skips its 10-character wait when it is 3, and processTcpClient
     * skips WebSocket detection when it is 1.
     */
    int state = 0;
    /**
     * Per-transport levels shared by tcpListenState, tlsListenState, connectState and udpState: 0
     * closed, 1 open, 2 data has arrived on it. closeConnections and disconnectClients read level
     * 2 to decide whether closing one transport should take the others down too.
     */
    int tcpListenState = 0;
    int tlsListenState = 0;
    int connectState = 0;
    int udpState = 0;
    /**
     * -1 unknown, 0 non-HTTP traffic, 1 an HTTP/1.1 request, 2 an HTTP/1.0 request; set by
     * processCommand from the request line and consulted by canSendDefault.
     */
    int httpState = -1;
    /**
     * -1 no first request classified yet, 0 the first request was not a WebSocket upgrade, 1 an
     * upgrade request was seen, 2 the handshake was answered; canSend and resendCached refuse to
     * push while it is below 0, and resendCached also while it is 1.
     */
    int websocketMode = -1;
    /**
     * -1 undecided, 0 plain separator-delimited commands, 1 BOFCOMMAND/EOFCOMMAND or BOFLINE
     * framing; tryMode mirrors it per session, and both decide whether buildRequestLog wraps
     * results.
     */
    int commandMode = -1;
    int tryMode = -1;
    /**
     * Session used for input that has no ClientSession, which in this class is UDP; its socketType
     * of -1 keeps sendToClients from using clientOutput as a fallback for it.
     */
    ClientSession defaultClient = null;
    /**
     * Name-to-value map rebuilt by processCommand for each command; names are lower-cased, and
     * each named value is also stored under its positional alias, for example param2.
     */
    HashMap params = null;
    final Object commandLock = new Object();
    /**
     * Last parsed function name; getParamEx returns it when a command carries no function field of
     * its own.
     */
    String functionName = "";
    String param1 = "";
    String param2 = "";
    /**
     * Positional counter advanced by every getParam call except the one for "function"; see
     * getParam for why the call order in executeFunction matters.
     */
    int paramIndex = 0;
    int functionFlag = -1;
    /**
     * Set by start() and startThreads(); while it is non-zero and less than five seconds old,
     * sendToClients logs a refusal as a startup condition. startThreads() sets it back to 0 once
     * the tasks exist.
     */
    long startTime = 0;
    boolean started = false;
    String remoteAddress = "";
    /**
     * Destination for UDP sends; the constructor overwrites this default with the configured
     * connect port, and runUdp replaces address and port with those of a new datagram sender.
     */
    int remotePort = 19421;
    /**
     * Scratch buffer for WebSocket frames, created on first use with 21024 bytes so a payload of
     * up to 19999 bytes plus its frame header fits.
     */
    byte[] sendBuffer = null;
    /**
     * Largest amount processTcpClient keeps buffered for one read, and the payload size from which
     * sendData splits WebSocket messages into several frames.
     */
    public static final int maxPacketSize = 20000;
    /**
     * Tracks the client life cycle: 0 nothing connected yet, 1 first socket accepted, 2 a later
     * socket accepted; executeFunction turns 1 or 2 into 10, 11 or 12, and processCommand turns 10
     * and 11 into 20 after replying.
     */
    int connectionStage = 0;
    String tlsProtocol = "";
    String tlsVersion = "";
    /**
     * tlsCertVersion and nonTlsCertVersion are persisted copies of tlsConnectLevel and
     * nonTlsConnectLevel: 1 once a client connected on that kind of socket, 2 once it received a
     * reply not starting with ERROR. processTcpClient uses the levels to decide whether a TLS
     * failure should change the certificate state.
     */
    int tlsCertVersion = 0;
    int nonTlsCertVersion = 0;
    int tlsConnectLevel = 0;
    int nonTlsConnectLevel = 0;
    /**
     * Traffic counters for the whole server; each ClientSession keeps its own pair as well. They
     * are reset whenever cached notifications have to be resent from scratch.
     */
    int sentCount = 0;
    int receivedCount = 0;
    int resendCount = 0;
    /**
     * Set by loadKeyStore to 1 for a file, 2 or 3 for a class path resource, and added to the step
     * code in loadedFrom so the log shows both where and how the keystore was found.
     */
    int certSource = 0;
    boolean closing = false;
    boolean tcpClosing = false;
    boolean tcpClientClosing = false;
    /**
     * One-shot flags: the first refusal of each kind is logged in full, later ones only for
     * non-LOG messages or at high verbosity.
     */
    boolean noClientWarned = true;
    boolean notSendingWarned = true;
    /**
     * Snapshot of the clients that have an output stream, reused by sendToClients so iteration
     * does not race with addClient and removeClients.
     */
    List pendingClients = null;
    /**
     * True while cached notifications still wait to be replayed; sendMessage calls resendCached
     * after a successful send while it is set.
     */
    private boolean needResend = true;
    /**
     * Set by the first command and when a UDP sender becomes the remote peer; nothing in this
     * class clears it.
     */
    public boolean gotRequest = false;
    /**
     * Synchronized list of connected ClientSession objects; created by addClient and set to null
     * when removeClients drops all of them.
     */
    public List clients = null;
    /**
     * Static so it survives the instance replacement done on restart: only the first qualifying
     * TLS session failure in the process can move the certificate state to 2.
     */
    static boolean tlsFailed = false;

    /**
     * Receive buffer for runUdp, which lets each DatagramPacket use at most 19800 bytes of it.
     */
    byte[] udpBuffer = new byte[21024];
    int ackCount = 0;
    /**
     * Handles of the tasks started by startThreads and of the last task created for an accepted
     * socket; stop() and closeConnections terminate them.
     */
    BackgroundTask udpThread = null;
    BackgroundTask tcpServerThread = null;
    BackgroundTask tlsServerThread = null;
    BackgroundTask clientThread = null;
    BackgroundTask acceptedThread = null;
    /**
     * Set by executeFunction when a command could not be dispatched; processCommand then answers
     * HTTP with status 404.
     */
    boolean notFound = false;

    /**
     * Drops messages above the owner's log level; levels 0 and 1 go out untagged when the owner
     * logs at 5 or less, and everything else gets the [wpapi] suffix.
     */
    void log(int level, String msg) {
        if (owner == null) return;
        if (level > owner.logLevel) return;
        if (level < 2 && owner.logLevel <= 5) {
            owner.log(level, msg);
        }
        else {
            owner.log(level, msg + " [wpapi]");
        }
    }

    /**
     * Registers the new instance as the owner's current API server during construction, so
     * creating one replaces whichever instance the owner held before.
     */
    public WpApiServer(PhoneCore ph) {
        owner = ph;
        startTime = PhoneCore.now();
        remotePort = owner.apiConnectPort;
        owner.quarivia.wpapi = this;

        log(5, "EVENT, wpapiconnectport set to g0 " + PhoneCore.intToStr(owner.apiConnectPort) + " " + PhoneCore.intToStr(remotePort));
    }

    /**
     * Resolves the configured bind address: "all" or "*" yield an empty string meaning every
     * interface, a valid address is used as given, and an empty or invalid setting falls back to
     * the local IP.
     */
    String bindAddress() {
        if (owner.apiBindAddress.length() > 0) {
            if (owner.apiBindAddress.equalsIgnoreCase("all") || owner.apiBindAddress.equals("*"))
                return "";
            if (owner.isValidAddress(owner.apiBindAddress)) return owner.apiBindAddress;
        }
        return owner.getLocalIp();
    }

    String fallbackAddress() {
        if (bindAddress().length() >= 1) return "";
        return owner.getLocalIp();
    }

    InetAddress resolveAddress(String address) {
        InetAddress boundAddr = null;
        if (address.length() < 1 || address.equalsIgnoreCase("all") || address.equals("*") || address.equals("0.0.0.0")) {
            try {
                boundAddr = InetAddress.getByName("0.0.0.0");
            }
            catch (Throwable t) {
                boundAddr = null;
            }
        }
        else {
            try {
                boundAddr = InetAddress.getByName(address);
            }
            catch (Throwable t) {
                boundAddr = null;
            }
        }
        if (boundAddr == null) {
            try {
                boundAddr = InetAddress.getByName(owner.getLocalIp());
            }
            catch (Throwable t) {
                boundAddr = null;
            }
            if (boundAddr == null) {
                try {
                    boundAddr = InetAddress.getByName("0.0.0.0");
                }
                catch (Throwable t) {
                    boundAddr = null;
                }
            }
        }
        return boundAddr;
    }

    /**
     * Binds every configured transport in the order UDP, TLS, TCP, then flags the outbound
     * connection; a bind failure is logged and the next transport is still tried. Returns true
     * when at least one transport is open; otherwise it closes everything again and returns false.
     * cpos records the last step reached so an exception log names it.
     */
    public boolean start() {
        int cpos = 0;
        try {
            // Clear flags and levels left by an earlier stop, so the checks below and the receive
            // loops start from a closed state.
            cpos = 1;
            terminated = false;
            closing = false;
            tcpClosing = false;
            tcpClientClosing = false;
            state = 0;
            tcpListenState = 0;
            connectState = 0;
            udpState = 0;
            startTime = PhoneCore.now();

            log(5, "EVENT, wpapi init listenport: " + PhoneCore.intToStr(owner.apiTcpPort)
                + " udplistenport: " + PhoneCore.intToStr(owner.apiUdpPort) + " tlslistenport: " + PhoneCore.intToStr(owner.apiTlsPort)
                + " forcetls: " + PhoneCore.intToStr(PhoneCore.forceTls)
                + " connectport: " + PhoneCore.intToStr(owner.apiConnectPort)
            );

            cpos = 2;
            // UDP is enabled only with a configured port above 1.
            if (owner.apiUdpPort > 1) {
                try {
                    cpos = 3;
                    boolean found = false;
                    boolean firstWildcardTry = true;
                    String boundAddr = "";
                    // Port search with P the configured port: P and P+20 are bound to specific
                    // addresses, P+40 retries P on every interface, and P+60 up to P+280 are tried
                    // on every interface in steps of 20; once the candidate reaches P+300 the
                    // search gives up.
                    int tryPort = owner.apiUdpPort;
                    for (;;) {
                        if (tryPort < owner.apiUdpPort + 300) {
                            try {
                                if (tryPort < owner.apiUdpPort + 30) {
                                    // An unbound socket is created first so address reuse can be
                                    // enabled on the configured port before binding.
                                    udpSocket = new DatagramSocket(null);
                                    if (tryPort == owner.apiUdpPort) {
                                        udpSocket.setReuseAddress(true);
                                    }
                                    // The configured bind address is honoured only for the first
                                    // candidate P; at P+20 the else branch binds the local IP
                                    // instead.
                                    if (tryPort < owner.apiUdpPort + 20 && owner.apiBindAddress.length() > 0) {
                                        // For "all" or "*" a socket bound to every interface
                                        // replaces the unbound one.
                                        if (owner.apiBindAddress.equalsIgnoreCase("all") || owner.apiBindAddress.equals("*")) {
                                            try {
                                                if (owner.verbosity >= 5) boundAddr = "*";
                                                udpSocket = new DatagramSocket(tryPort);
                                            }
                                            catch (Throwable t) {
                                                udpSocket = null;
                                                owner.logException(3, "wpapi udp bind A", t);
                                            }
                                            if (udpSocket == null && tryPort == owner.apiUdpPort) {
                                                try {
                                                    if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                                    udpSocket.bind(new InetSocketAddress(owner.getLocalIp(), tryPort));
                                                }
                                                catch (Throwable t) {
                                                    udpSocket = null;
                                                    owner.logException(3, "wpapi udp bind B", t);
                                                }
                                            }
                                        }
                                        else {
                                            // For a specific address the order is that address,
                                            // then the local IP, then every interface, the last
                                            // two only on the configured port.
                                            try {
                                                if (owner.verbosity >= 5) boundAddr = owner.apiBindAddress;
                                                udpSocket.bind(new InetSocketAddress(owner.apiBindAddress, tryPort));
                                            }
                                            catch (Throwable t) {
                                                udpSocket = null;
                                                owner.logException(3, "wpapi udp bind C", t);
                                            }
                                            if (udpSocket == null && tryPort == owner.apiUdpPort) {
                                                try {
                                                    if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                                    udpSocket.bind(new InetSocketAddress(owner.getLocalIp(), tryPort));
                                                }
                                                catch (Throwable t) {
                                                    udpSocket = null;
                                                    owner.logException(3, "wpapi udp bind D", t);
                                                }
                                            }
                                            if (udpSocket == null && tryPort == owner.apiUdpPort) {
                                                try {
                                                    if (owner.verbosity >= 5) boundAddr = "*";
                                                    udpSocket = new DatagramSocket(tryPort);
                                                }
                                                catch (Throwable t) {
                                                    udpSocket = null;
                                                    owner.logException(3, "wpapi udp bind E", t);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        try {
                                            if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                            udpSocket.bind(new InetSocketAddress(owner.getLocalIp(), tryPort));
                                        }
                                        catch (Throwable t) {
                                            udpSocket = null;
                                            owner.logException(3, "wpapi udp bind F", t);
                                        }
                                    }
                                }
                                else if (firstWildcardTry) {
                                    // From P+40 on, the first attempt goes back to the configured
                                    // port itself on every interface; later attempts use the
                                    // candidate port.
                                    firstWildcardTry = false;
                                    try {
                                        if (owner.verbosity >= 5) boundAddr = "*";
                                        udpSocket = new DatagramSocket(owner.apiUdpPort);
                                    } catch (Throwable t) {
                                        udpSocket = null;
                                        owner.logException(3, "wpapi udp bind G", t);
                                    }
                                }
                                else {
                                    try {
                                        if (owner.verbosity >= 5) boundAddr = "*";
                                        udpSocket = new DatagramSocket(tryPort);
                                    } catch (Throwable t) {
                                        udpSocket = null;
                                        owner.logException(3, "wpapi udp bind H", t);
                                    }
                                }
                                // A failed attempt leaves udpSocket null; move on to the next
                                // candidate 20 ports up.
                                if (udpSocket == null) {
                                    tryPort += 20;
                                    continue;
                                }
                                // Record the port that was tried so later code and the log line
                                // use it.
                                owner.apiUdpPort = tryPort;
                                found = true;
                            } catch (Throwable t) {
                                owner.logException(3, "wpapi udp bind", t);
                                // An exception during termination ends the search; otherwise the
                                // next candidate is tried.
                                if (!terminated) {
                                    tryPort += 20;
                                    continue;
                                }
                            }
                        }
                        // found is set only after a bind succeeds, so this block runs once and
                        // then leaves the loop.
                        if (found) {
                            state = 3;
                            udpState = 1;
                            log(5, "EVENT,wpapi udp listen on " + boundAddr + ":" + PhoneCore.intToStr(owner.apiUdpPort));
                            log(5, "EVENT, wpapiconnectport get at gx " + PhoneCore.intToStr(owner.apiConnectPort) + " " + PhoneCore.intToStr(remotePort));
                            cpos = 5;
                            // With a configured connect address, the UDP peer is taken from it:
                            // the host part via hostOf and the port via portOf, defaulting to the
                            // configured connect port.
                            if (owner.apiConnectAddress.length() > 0) {
                                cpos = 6;
                                remoteAddress = owner.hostOf(owner.normalizeAddress(owner.apiConnectAddress), 8445);
                                remotePort = owner.portOf(owner.apiConnectAddress, owner.apiConnectPort);
                                log(5, "EVENT, wpapiconnectport set to g1 " + PhoneCore.intToStr(owner.apiConnectPort) + " " + PhoneCore.intToStr(remotePort));
                            }
                            cpos = 7;
                            // Without a usable peer address datagrams go to the local IP, and a
                            // port below 3 falls back to the configured connect port.
                            if (remoteAddress.length() < 1 || !owner.isValidAddress(remoteAddress))
                                remoteAddress = owner.getLocalIp();
                            if (remotePort < 3) {
                                remotePort = owner.apiConnectPort;
                                log(5, "EVENT, wpapiconnectport set to g2 " + PhoneCore.intToStr(owner.apiConnectPort) + " " + PhoneCore.intToStr(remotePort));
                            }
                            cpos = 8;
                            // The chosen peer port is written back so the owner's setting matches
                            // the port sendToClients sends to.
                            owner.apiConnectPort = remotePort;
                            log(5, "EVENT, wpapiconnectport set to g4 " + PhoneCore.intToStr(owner.apiConnectPort) + " " + PhoneCore.intToStr(remotePort));

                            // Socket buffer sizes are changed only when the owner reports a
                            // positive size.
                            if (owner.getSocketBufferSize(false, 0, 0) > 0) {
                                udpSocket.setReceiveBufferSize(owner.getSocketBufferSize(false, 0, 0));
                                udpSocket.setSendBufferSize(owner.getSocketBufferSize(true, 0, 0));
                            }
                            break;
                        }
                        // Reached when the candidates run out or an exception arrives during
                        // termination.
                        log(3, "WARNING, wpapi udp failed to listen");
                        break;
                    }
                }
                catch (Throwable t) {
                    // Any failure in UDP setup leaves no UDP socket, so udpState stays 0 while TLS
                    // and TCP are still tried.
                    udpSocket = null;
                    owner.logException(4, "(wpapi) udp listen (" + PhoneCore.intToStr(cpos) + ")", t);
                }
            }

            cpos = 9;
            // Forcing TLS without a configured TLS port uses port 19433.
            if (owner.apiTlsPort < 1 && PhoneCore.forceTls > 0)
                owner.apiTlsPort = 19433;
            // TLS is enabled only with a port above 1.
            if (owner.apiTlsPort > 1) {
                // Marks the certificate state as in use before loading; processTcpClient may later
                // move it to 2 on a TLS failure.
                owner.setTlsCertState(1);
                // default trust managers; client certificates are not requested by this server
                TrustManager[] trustManagers = null;
                // A failure to prepare trust is only logged; the listener is still built.
                try {
                    owner.prepareTrust();
                } catch (Throwable t) {
                    owner.logException(5, "GettrustAllCerts", t);
                }
                try {
                    cpos = 10;
                    String password = "<keystore-password>";
                    cpos = 11;
                    KeyStore ks = KeyStore.getInstance("JKS");
                    cpos = 12;
                    int loadedFrom = 0;
                    int loadedLevel = 0;
                    InputStream certIn = null;
                    // When the owner asks for a download, the keystore is fetched over HTTPS
                    // first, with a second attempt if the first fails; step codes 201 and 202 and
                    // level 3 mark this source.
                    if (owner.certDownloadLevel(0) > 1)
                    {
                        log(3, "EVENT, wpapi tls cert input from url because " + owner.certDownloadReason);
                        if (loadedFrom < 1) {
                            try {
                                certIn = URI.create("https://" + PhoneCore.certUrlBase + "wpcert.dat").toURL().openStream();
                                if (certIn != null) {
                                    ks.load(certIn, password.toCharArray());
                                    loadedFrom = 201;
                                    loadedLevel = 3;
                                }
                            }
                            catch (Throwable t) {}
                        }
                        if (loadedFrom < 1) {
                            try {
                                certIn = URI.create("https://" + PhoneCore.certUrlBase + "wpcert.dat").toURL().openStream();
                                if (certIn != null) {
                                    ks.load(certIn, password.toCharArray());
                                    loadedFrom = 202;
                                    loadedLevel = 3;
                                }
                            }
                            catch (Throwable t) {}
                        }
                    }
                    else if (owner.verbosity >= 6) {
                        log(6, "EVENT, wpapi tls cert no need in hurry because " + owner.certDownloadReason);
                    }
                    // Local sources in priority order, each tried only while nothing has loaded:
                    // data directory, "mwphonedata" and application directory, first only when the
                    // file exists, then the same three without that check, then bare file names
                    // and class path resources. loadedFrom holds a step code in tens plus
                    // certSource, and loadedLevel ranks the source from 4 for data directories
                    // down to 1 for bundled resources. Example: a keystore file found in the data
                    // directory gives loadedFrom 11 and level 4.
                    if (loadedFrom < 1 && loadKeyStore(ks, owner.dataDir, true)) {
                        loadedFrom = 10 + certSource;
                        loadedLevel = 4;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, "mwphonedata", true)) {
                        loadedFrom = 20 + certSource;
                        loadedLevel = 4;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, owner.appDir, true)) {
                        loadedFrom = 30 + certSource;
                        loadedLevel = 2;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, owner.dataDir, false)) {
                        loadedFrom = 40 + certSource;
                        loadedLevel = 4;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, "mwphonedata", false)) {
                        loadedFrom = 50 + certSource;
                        loadedLevel = 4;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, owner.appDir, false)) {
                        loadedFrom = 60 + certSource;
                        loadedLevel = 2;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, "wpcert.dat", false)) {
                        loadedFrom = 70 + certSource;
                        loadedLevel = 2;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, "/wpcert.dat", false)) {
                        loadedFrom = 80 + certSource;
                        loadedLevel = 2;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, "quarivia/wpcert.properties", false)) {
                        loadedFrom = 90 + certSource;
                        loadedLevel = 1;
                    }
                    if (loadedFrom < 1 && loadKeyStore(ks, "wpcert.properties", false)) {
                        loadedFrom = 100 + certSource;
                        loadedLevel = 1;
                    }

                    // The last local fallbacks are the bundled properties resource through this
                    // class's loader and then through the thread's context loader, both at level
                    // 1.
                    if (loadedFrom < 1)
                    {
                        cpos = 1201;
                        try {
                            certIn = getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            cpos = 13;
                            ks.load(certIn, password.toCharArray());
                            cpos = 4013;
                            loadedFrom = 201;
                            loadedLevel = 1;
                        }
                        catch (Throwable t) {
                            cpos = 4014;
                            if (t != null && t.getMessage() != null)
                                owner.log(4, "EVENT, classloader err " + t.getMessage());
                            else
                                owner.log(4, "EVENT, classloader err");
                        }
                    }
                    if (loadedFrom < 1) {
                        try {
                            cpos = 4015;
                            certIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            if (certIn != null) {
                                cpos = 4016;
                                ks.load(certIn, password.toCharArray());
                                loadedFrom = 202;
                                loadedLevel = 1;
                            }
                        }
                        catch (Throwable t) {}
                    }
                    // If every local source failed, the download is tried twice more, as codes 203
                    // and 204.
                    if (loadedFrom < 1) {
                        try {
                            certIn = URI.create("https://" + PhoneCore.certUrlBase + "wpcert.dat").toURL().openStream();
                            if (certIn != null) {
                                ks.load(certIn, password.toCharArray());
                                loadedFrom = 203;
                                loadedLevel = 3;
                            }
                        }
                        catch (Throwable t) {}
                    }
                    if (loadedFrom < 1) {
                        try {
                            certIn = URI.create("https://" + PhoneCore.certUrlBase + "wpcert.dat").toURL().openStream();
                            if (certIn != null) {
                                ks.load(certIn, password.toCharArray());
                                loadedFrom = 204;
                                loadedLevel = 3;
                            }
                        }
                        catch (Throwable t) {}
                    }
                    try {
                        if (certIn != null) certIn.close();
                    }
                    catch (Throwable t) {}
                    // Persists whether the certificate came from a data directory: level 4 sets
                    // tlscert_version to 1, any lower level resets it to 0, and nothing is written
                    // when the stored value already matches.
                    int currentVersion = owner.getInt("tlscert_version", 0);
                    if (currentVersion < 1 && loadedLevel >= 4)
                        owner.saveInt("tlscert_version", 1);
                    else if (currentVersion > 0 && loadedLevel < 4)
                        owner.saveInt("tlscert_version", 0);
                    // The failure is only logged here; the steps below still run.
                    if (loadedFrom < 1)
                        owner.log(4, "WARNING, failed to load TLS cert");
                    // Protocol choice: a protocol that worked on an earlier listen wins, then the
                    // owner's setting, then a value already held, and TLSv1.2 when nothing is set.
                    if (tlsProtocol.length() > 0)
                        tlsVersion = tlsProtocol;
                    else if (owner.tlsVersionSetting.length() > 0)
                        tlsVersion = owner.tlsVersionSetting;
                    else if (tlsVersion.length() < 1)
                        tlsVersion = "TLSv1.2";
                    cpos = 14;
                    // The key manager factory opens the private key with the same password the
                    // keystore was loaded with.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    cpos = 15;
                    kmf.init(ks, password.toCharArray());
                    cpos = 16;
                    SSLContext sc = null;
                    // Creating and initialising a context here tells whether the chosen protocol
                    // is available; any failure leaves sc null for the fallbacks below.
                    try {
                        sc = SSLContext.getInstance(tlsVersion);
                        cpos = 161;
                        sc.init(null, trustManagers, new SecureRandom());
                    }
                    catch (Throwable t) {
                        sc = null;
                    }
                    // Fallback chain: empty, TLS, TLSv1.0 or TLSv1.1 become TLSv1.2 and anything
                    // else becomes TLS; if that fails as well, empty, TLS, TLSv1.0 or TLSv1.2
                    // become TLSv1.1 and anything else TLS. Example: an unsupported TLSv1.3 goes
                    // to TLS, and if TLS also fails, to TLSv1.1. The last getInstance has no
                    // catch, so its failure ends TLS setup through the outer handler.
                    if (sc == null) {
                        try {
                            if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.1"))
                                tlsVersion = "TLSv1.2";
                            else
                                tlsVersion = "TLS";
                            sc = SSLContext.getInstance(tlsVersion);
                        }
                        catch (Throwable t) {
                            sc = null;
                        }
                        if (sc == null) {
                            if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.2"))
                                tlsVersion = "TLSv1.1";
                            else
                                tlsVersion = "TLS";
                            sc = SSLContext.getInstance(tlsVersion);
                        }
                    }
                    cpos = 17;
                    KeyManager[] km = kmf.getKeyManagers();
                    cpos = 18;
                    // Initialises the context again, now with the keystore's key managers and
                    // default trust and randomness; this is the state the server sockets are built
                    // from.
                    sc.init(km, null, null);
                    cpos = 19;
                    SSLServerSocketFactory ssf = sc.getServerSocketFactory();
                    cpos = 20;
                    // Bind order mirrors UDP: for "all" or "*" every interface and then the local
                    // IP; for a specific address that address, the local IP, then every interface;
                    // with no setting the local IP and then every interface. Specific binds use a
                    // backlog of 10, and boundAddr is filled only at verbosity 5 or more, for the
                    // log line.
                    String boundAddr = "";
                    if (owner.apiBindAddress.length() > 0) {
                        if (owner.apiBindAddress.equalsIgnoreCase("all") || owner.apiBindAddress.equals("*")) {
                            try {
                                if (owner.verbosity >= 5) boundAddr = "*";
                                tlsServer = ssf.createServerSocket(owner.apiTlsPort);
                            }
                            catch (Throwable t) {
                                tlsServer = null;
                                log(5, "EVENT,(warn) tls cannot bind A");
                            }
                            if (tlsServer == null) {
                                try {
                                    if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                    tlsServer = ssf.createServerSocket(owner.apiTlsPort, 10, InetAddress.getByName(owner.getLocalIp()));
                                }
                                catch (Throwable t) {
                                    tlsServer = null;
                                    log(5, "EVENT,(warn) tls cannot bind B");
                                }
                            }
                        }
                        else {
                            try {
                                if (owner.verbosity >= 5) boundAddr = owner.apiBindAddress;
                                tlsServer = ssf.createServerSocket(owner.apiTlsPort, 10, InetAddress.getByName(owner.apiBindAddress));
                            }
                            catch (Throwable t) {
                                tlsServer = null;
                                log(5, "EVENT,(warn) tls cannot bind C");
                            }
                            if (tlsServer == null) {
                                try {
                                    if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                    tlsServer = ssf.createServerSocket(owner.apiTlsPort, 10, InetAddress.getByName(owner.getLocalIp()));
                                }
                                catch (Throwable t) {
                                    tlsServer = null;
                                    log(5, "EVENT,(warn) tls cannot bind D");
                                }
                            }
                            if (tlsServer == null) {
                                try {
                                    if (owner.verbosity >= 5) boundAddr = "*";
                                    tlsServer = ssf.createServerSocket(owner.apiTlsPort);
                                }
                                catch (Throwable t) {
                                    tlsServer = null;
                                    log(5, "EVENT,(warn) tls cannot bind E");
                                }
                            }
                        }
                    }
                    else {
                        try {
                            if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                            tlsServer = ssf.createServerSocket(owner.apiTlsPort, 10, InetAddress.getByName(owner.getLocalIp()));
                        }
                        catch (Throwable t) {
                            tlsServer = null;
                            log(5, "EVENT,(warn) tls cannot bind F");
                        }
                        if (tlsServer == null) {
                            try {
                                if (owner.verbosity >= 5) boundAddr = "*";
                                tlsServer = ssf.createServerSocket(owner.apiTlsPort);
                            }
                            catch (Throwable t) {
                                tlsServer = null;
                                log(5, "EVENT,(warn) tls cannot bind G");
                            }
                        }
                    }
                    cpos = 21;
                    // A successful listen remembers the protocol in tlsProtocol so a later start()
                    // tries it first.
                    if (tlsServer != null) {
                        if (tlsVersion.length() > 0)
                            tlsProtocol = tlsVersion;
                        state = 2;
                        tlsListenState = 1;
                        log(5, "EVENT,wpapi tls listen on " + boundAddr + ":" + PhoneCore.intToStr(owner.apiTlsPort) + " with " + tlsVersion + " loaded from " + PhoneCore.intToStr(loadedFrom));
                    }
                    else {
                        log(5, "WARNING,wpapi tls failed to listen on " + boundAddr + ":" + PhoneCore.intToStr(owner.apiTlsPort) + " with " + tlsVersion + " loaded from " + PhoneCore.intToStr(loadedFrom));
                    }
                }
                catch (Throwable t) {
                    tlsServer = null;
                    owner.logException(4, "(wpapi) tls listen (" + PhoneCore.intToStr(cpos) + ")", t);
                }
            }

            cpos = 23;
            // The plain TCP listener is skipped when TLS already listens on the same port; it uses
            // the same bind order as TLS with a plain ServerSocket.
            if (owner.apiTcpPort > 1 && (tlsListenState < 1 || owner.apiTcpPort != owner.apiTlsPort)) {
                String boundAddr = "";
                if (owner.apiBindAddress.length() > 0) {
                    if (owner.apiBindAddress.equalsIgnoreCase("all") || owner.apiBindAddress.equals("*")) {
                        try {
                            if (owner.verbosity >= 5) boundAddr = "*";
                            tcpServer = new ServerSocket(owner.apiTcpPort);
                        }
                        catch (Throwable t) {
                            tcpServer = null;
                            log(5, "EVENT,(warn) tcp cannot bind A");
                        }
                        if (tcpServer == null) {
                            try {
                                if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                tcpServer = new ServerSocket(owner.apiTcpPort, 10, InetAddress.getByName(owner.getLocalIp()));
                            }
                            catch (Throwable t) {
                                tcpServer = null;
                                log(5, "EVENT,(warn) tcp cannot bind B");
                            }
                        }
                    }
                    else {
                        try {
                            if (owner.verbosity >= 5) boundAddr = owner.apiBindAddress;
                            tcpServer = new ServerSocket(owner.apiTcpPort, 10, InetAddress.getByName(owner.apiBindAddress));
                        }
                        catch (Throwable t) {
                            tcpServer = null;
                            log(5, "EVENT,(warn) tcp cannot bind C");
                        }
                        if (tcpServer == null) {
                            try {
                                if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                                tcpServer = new ServerSocket(owner.apiTcpPort, 10, InetAddress.getByName(owner.getLocalIp()));
                            }
                            catch (Throwable t) {
                                tcpServer = null;
                                log(5, "EVENT,(warn) tcp cannot bind D");
                            }
                        }
                        if (tcpServer == null) {
                            try {
                                if (owner.verbosity >= 5) boundAddr = "*";
                                tcpServer = new ServerSocket(owner.apiTcpPort);
                            }
                            catch (Throwable t) {
                                tcpServer = null;
                                log(5, "EVENT,(warn) tcp cannot bind E");
                            }
                        }
                    }
                }
                else {
                    try {
                        if (owner.verbosity >= 5) boundAddr = owner.getLocalIp();
                        tcpServer = new ServerSocket(owner.apiTcpPort, 10, InetAddress.getByName(owner.getLocalIp()));
                    }
                    catch (Throwable t) {
                        tcpServer = null;
                        log(5, "EVENT,(warn) tcp cannot bind F");
                    }
                    if (tcpServer == null) {
                        try {
                            if (owner.verbosity >= 5) boundAddr = "*";
                            tcpServer = new ServerSocket(owner.apiTcpPort);
                        }
                        catch (Throwable t) {
                            tcpServer = null;
                            log(5, "EVENT,(warn) tcp cannot bind G");
                        }
                    }
                }
                // tcpListenState 1 lets startThreads start the accept loop for this listener.
                if (tcpServer != null) {
                    state = 2;
                    tcpListenState = 1;
                    log(5, "EVENT,wpapi tcp listen on " + boundAddr + ":" + PhoneCore.intToStr(owner.apiTcpPort));
                }
                else {
                    log(5, "WARNING,wpapi tcp failed to listen on " + boundAddr + ":" + PhoneCore.intToStr(owner.apiTcpPort));
                }
            }

            cpos = 26;
            // The outbound connection is only flagged here; runTcpClient, started from
            // startThreads(), does the connecting and reconnecting.
            if (owner.apiConnectAddress.length() > 2) {
                try {
                    cpos = 27;
                    state = 1;
                    connectState = 1;
                    log(5, "EVENT,wpapi will connect to  " + owner.apiConnectAddress);
                }
                catch (Throwable t) {
                    owner.logException(4, "(wpapi) connect (" + PhoneCore.intToStr(cpos) + ") " + owner.apiConnectAddress, t);
                }
            }

            // Success when any transport is open; the START,api notification announces it.
            if (tcpListenState > 0 || tlsListenState > 0 || connectState > 0 || udpState > 0)
            {
                cpos = 31;
                log(3, "EVENT, wpapi started successfully " + PhoneCore.intToStr(state));
                terminated = false;
                owner.postNotification("START,api", 270);
                return true;
            }
            else
            {
                log(2, "WARNING, failed to start wpapi at " + owner.apiBindAddress + " tcp: " + PhoneCore.intToStr(owner.apiTcpPort) + " tls: " + PhoneCore.intToStr(owner.apiTlsPort) + " udp: " + PhoneCore.intToStr(owner.apiUdpPort) + " " + owner.apiConnectAddress + " " + PhoneCore.intToStr(PhoneCore.forceTls));
            }
        }
        catch (Throwable t) {
            owner.logException(4, "wpapi init (" + PhoneCore.intToStr(cpos) + ") ", t);
        }
        // Reached on failure or exception: everything partially opened is closed, with 1 as the
        // caller code in the log.
        closeConnections(0, 1);
        return false;
    }

    /**
     * Loads the keystore from a path or class path resource. A name without wpcert.dat or
     * wpcert.properties is treated as a directory and gets wpcert.dat appended, so a data
     * directory D becomes owner.dirOf(D) + "wpcert.dat". A file is tried first, then a resource of
     * this class, then the thread's context loader; certSource records which, and any load error
     * yields false.
     */
    boolean loadKeyStore(KeyStore ks, String certFile, boolean providedPath) {
        if (!certFile.contains("wpcert.dat") && !certFile.contains("wpcert.properties")) {
            String sdir = "";
            if (certFile.length() > 0) sdir = owner.dirOf(certFile);
            certFile = sdir + "wpcert.dat";
        }
        // providedPath requires the file to exist, so a missing file returns false without trying
        // the resource lookups below.
        if (providedPath && !owner.fileExists(certFile)) return false;
        String password = "<keystore-password>";
        try {
            FileInputStream fis = new FileInputStream(certFile);
            if (fis != null) {
                ks.load(fis, password.toCharArray());
                // certSource 1 marks a file on disk.
                certSource = 1;
                return true;
            }
        }
        catch (Throwable t) {
        }

        InputStream certIn = null;
        try {
            // getClass().getResourceAsStream resolves a name without a leading slash relative to
            // this class's package, so "/wpcert.dat" and "wpcert.dat" look in different places.
            certIn = getClass().getResourceAsStream(certFile);
            certSource = 2;
        }
        catch (Throwable t) {}
        // The context class loader resolves names from the class path root.
        if (certIn == null) {
            certIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(certFile);
            certSource = 3;
        }
        if (certIn != null) {
            try {
                ks.load(certIn, password.toCharArray());
                return true;
            }
            catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sets terminated and closing before anything else so receive loops end and their error
     * handlers stay quiet, then terminates every task, closes all transports with caller code 42,
     * zeroes the levels and detaches from the owner. Each step is wrapped so one failure does not
     * skip the rest.
     */
    public void stop() {
        try {
            if (owner != null && owner.verbosity >= 8) log(8, "EVENT, wpapi terminate");
            terminated = true;
            closing = true;
            if (acceptedThread != null) acceptedThread.terminate();
            acceptedThread = null;
            if (udpThread != null) udpThread.terminate();
            udpThread = null;
            if (tcpServerThread != null) tcpServerThread.terminate();
            tcpServerThread = null;
            if (tlsServerThread != null) tlsServerThread.terminate();
            tlsServerThread = null;
            if (clientThread != null) clientThread.terminate();
            clientThread = null;
        }
        catch (Throwable t) {
        }
        try {
            closeConnections(0, 42);
        } catch (Throwable t) {}
        try {
            state = 0;
            tcpListenState = 0;
            tlsListenState = 0;
            connectState = 0;
            udpState = 0;
            terminated = true;
        }
        catch (Throwable t) {
        }
        // After this the owner no longer reaches this instance through quarivia.wpapi.
        try {
            if (owner != null && owner.quarivia != null) {
                owner.quarivia.wpapi = null;
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Sends a close frame at most once per WebSocket: only in state 1 or 2, after which the state
     * becomes 3 so a second call writes nothing. Errors are swallowed because the peer may already
     * be gone.
     */
    public void closeWebSocket(OutputStream out, WebSocketHandler ws) {
        try {
            if (ws == null) return;
            if (ws.state != 1 && ws.state != 2) return;
            if (out == null) return;
            if (owner.verbosity >= 8) log(8, "EVENT, wpapi close websocket");
            ws.state = 3;
            // websocket close frame
            byte buff[] = new byte[2];
            // 0x88 is a final frame with the close opcode; the second byte stays 0, meaning an
            // unmasked frame with no payload, which is how a server sends it.
            buff[0] = (byte)0x88;
            out.write(buff, 0, 2);
        }
        catch (Throwable t) {
        }
    }

    /**
     * Closes the transport named by kind (1 outbound, 2 TCP listener, 3 UDP, 4 TLS listener; 0 or
     * -2 all) together with the threads and clients tied to it. comefrom only appears in the log
     * line.
     */
    public void closeConnections(int kind, int comefrom) {
        try {
            boolean closeAll = false;
            boolean closeudp = false;
            boolean closetcpserver = false;
            boolean closetlsserver = false;
            boolean closetcpclient = false;
            if (kind == 0 || kind == -2) {
                closeAll = true;
            } else if (kind == 3) {
                closeudp = true;
                if (udpState < 2 && (tcpListenState >= 2 || tlsListenState >= 2 || connectState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            else if (kind == 2) {
                closetcpserver = true;
                if (tcpListenState < 2 && (tlsListenState >= 2 || udpState >= 2 || connectState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            else if (kind == 4) {
                closetlsserver = true;
                if (tlsListenState < 2 && (tcpListenState >= 2 || udpState >= 2 || connectState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            else if (kind == 1) {
                closetcpclient = true;
                if (connectState < 2 && (tlsListenState >= 2 || tcpListenState >= 2 || udpState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            // Termination or a stopping owner always widens the close to every transport.
            if (terminated) closeAll = true;
            if (owner == null) closeAll = true;
            else if (owner.stopping) closeAll = true;
            if (closeAll) {
                closeudp = true;
                closetcpserver = true;
                closetlsserver = true;
                closetcpclient = true;
            }

            // comefrom identifies the caller in this log line only.
            log(3, "EVENT wpapi closing from " + PhoneCore.intToStr(comefrom) + ". all: " + PhoneCore.boolStr(closeAll) + ", all: " + PhoneCore.boolStr(closeAll) + ", udp: " + PhoneCore.boolStr(closeudp) + ", tcpsrv: " + PhoneCore.boolStr(closetcpserver) + ", tcpsrv: " + PhoneCore.boolStr(closetlsserver) + ", tcpclient: " + PhoneCore.boolStr(closetcpclient));

            // The WebSocket shared through webSocket is closed only when both listeners go, or
            // when one goes and the other never carried data.
            if (closeAll) closing = true;
            if (closetcpserver) tcpClosing = true;
            if (closetlsserver) tcpClientClosing = true;
            boolean closeClients = false;
            if (closetcpserver && closetlsserver) {
                closeClients = true;
            }
            else if ((closetcpserver || closetlsserver) == false) {
                closeClients = false;
            }
            else if (kind == 2 && tlsListenState < 2) closeClients = true;
            else if (kind == 4 && tcpListenState < 2) closeClients = true;
            // Client sessions are removed before the listening sockets close, so their streams and
            // tasks are released first.
            disconnectClients(kind, 2);
            if (closeClients && webSocket != null) {
                try {
                    webSocket.close(true);
                    webSocket = null;
                }
                catch (Throwable t2) {}
            }
            // The accepted-connection task is stopped only on a full close.
            if (closeAll) {
                if (acceptedThread != null) acceptedThread.terminate();
                acceptedThread = null;
            }
            // Each transport closes the same way: socket first, level back to 0, then its task.
            if (closetcpserver) {
                if (tcpServer != null) try {
                    tcpServer.close();
                }
                catch (Throwable t2) {}
                tcpServer = null;
                tcpListenState = 0;
                if (tcpServerThread != null) tcpServerThread.terminate();
                tcpServerThread = null;
            }
            if (closetlsserver) {
                if (tlsServer != null) try {
                    tlsServer.close();
                }
                catch (Throwable t2) {}
                tlsServer = null;
                tlsListenState = 0;
                if (tlsServerThread != null) tlsServerThread.terminate();
                tlsServerThread = null;
            }
            if (closeudp) {
                if (udpSocket != null) try {
                    udpSocket.close();
                }
                catch (Throwable t2) {}
                udpSocket = null;
                udpState = 0;
                if (udpThread != null) udpThread.terminate();
                udpThread = null;
            }
            // The outbound link has no listening socket; disconnectClients above has already
            // closed clientSocket, so only its level and task remain.
            if (closetcpclient) {
                connectState = 0;
                if (clientThread != null) clientThread.terminate();
                clientThread = null;
            }
            // A full close also resets the traffic counters and marks the cache for resend, so the
            // next client receives cached notifications again.
            if (closeAll) {
                state = 0;
                needResend = true;
                sentCount = 0;
                receivedCount = 0;
                resendCount = 0;
            }
            if (closeAll) {
                if (tcpListenState > 1) tcpListenState = 1;
                if (tlsListenState > 1) tlsListenState = 1;
                if (connectState > 1) connectState = 1;
                if (udpState > 1) udpState = 1;
            }
            else if (closetcpserver) {
                if (tcpListenState > 1 && (tlsListenState > 1 || connectState > 1 || udpState > 1))
                    tcpListenState = 1;
            }
            else if (closetlsserver) {
                if (tlsListenState > 1 && (tcpListenState > 1 || connectState > 1 || udpState > 1))
                    tlsListenState = 1;
            }
            else if (closetcpclient) {
                if (connectState > 1 && (tlsListenState > 1 || tcpListenState > 1 || udpState > 1))
                    connectState = 1;
            }
            else if (closeudp) {
                if (udpState > 1 && (tlsListenState > 1 || connectState > 1 || tcpListenState > 1))
                    udpState = 1;
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Same kind rules as closeConnections, but only client sessions are affected and listening
     * sockets stay open. Sessions are matched by their socketType, so kind 2 removes the sessions
     * accepted on the TCP listener while TLS sessions stay.
     */
    public void disconnectClients(int kind, int comefrom) {
        try {
            boolean closeAll = false;
            boolean closeudp = false;
            boolean closetcpserver = false;
            boolean closetlsserver = false;
            boolean closetcpclient = false;
            if (kind == 0 || kind == -2) {
                closeAll = true;
            } else if (kind == 3) {
                closeudp = true;
                if (udpState < 2 && (tcpListenState >= 2 || tlsListenState >= 2 || connectState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            else if (kind == 2) {
                closetcpserver = true;
                if (tcpListenState < 2 && (tlsListenState >= 2 || udpState >= 2 || connectState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            else if (kind == 4) {
                closetlsserver = true;
                if (tlsListenState < 2 && (tcpListenState >= 2 || udpState >= 2 || connectState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            else if (kind == 1) {
                closetcpclient = true;
                if (connectState < 2 && (tlsListenState >= 2 || tcpListenState >= 2 || udpState >= 2))
                    {}
                else {
                    closeAll = true;
                }
            }
            if (terminated) closeAll = true;
            if (owner == null) closeAll = true;
            else if (owner.stopping) closeAll = true;
            if (closeAll) {
                closeudp = true;
                closetcpserver = true;
                closetlsserver = true;
                closetcpclient = true;
            }

            if (owner.verbosity >= 8)
                log(8, "EVENT, wpapi close clients from " + PhoneCore.intToStr(comefrom) + ". all: " + PhoneCore.boolStr(closeAll) + ", all: " + PhoneCore.boolStr(closeAll) + ", udp: " + PhoneCore.boolStr(closeudp) + ", tcpsrv: " + PhoneCore.boolStr(closetcpserver) + ", tcpsrv: " + PhoneCore.boolStr(closetlsserver) + ", tcpclient: " + PhoneCore.boolStr(closetcpclient));

            boolean closeClients = false;
            if (closetcpserver && closetlsserver) {
                closeClients = true;
            }
            else if ((closetcpserver || closetlsserver) == false) {
                closeClients = false;
            }
            else if (kind == 2 && tlsListenState < 2) closeClients = true;
            else if (kind == 4 && tcpListenState < 2) closeClients = true;
            // Sessions are matched by transport code: 2 the TCP listener, 4 the TLS listener, 1
            // the outbound link.
            if (closetcpserver) {
                removeClients(null, true, 2);
            }
            if (closetlsserver) {
                removeClients(null, true, 4);
            }
            // The outbound link owns clientSocket, so closing that transport also closes and
            // forgets it.
            if (closetcpclient) {
                removeClients(null, true, 1);
                if (clientSocket != null) try {
                    clientSocket.close();
                }
                catch (Throwable t2) {}
                clientSocket = null;
            }
            if (closeAll) {
                removeClients(null, true, 0);
            }
            // Forget the detected WebSocket and HTTP modes so the next client is classified from
            // its own first request.
            if (closeClients) {
                websocketMode = -1;
                tryMode = -1;
                httpState = -1;
                webSocket = null;
            }
            // On a full disconnect, levels at 2 fall back to 1: the transport stays open but
            // counts as having no traffic, so a later single-transport close escalates to all
            // until new data arrives.
            if (closeAll) {
                clientOutput = null;
                webSocket = null;
                needResend = true;
                sentCount = 0;
                receivedCount = 0;
                resendCount = 0;
                if (tcpListenState > 1) {
                    tcpListenState = 1;
                }
                if (tlsListenState > 1) {
                    tlsListenState = 1;
                }
                if (connectState > 1) {
                    connectState = 1;
                }
                if (udpState > 1) {
                    udpState = 1;
                }
            }
            else if (closetcpserver) {
                if (tcpListenState > 1 && (tlsListenState > 1 || connectState > 1 || udpState > 1))
                    tcpListenState = 1;
            }
            else if (closetlsserver) {
                if (tlsListenState > 1 && (tcpListenState > 1 || connectState > 1 || udpState > 1))
                    tlsListenState = 1;
            }
            else if (closetcpclient) {
                if (connectState > 1 && (tlsListenState > 1 || tcpListenState > 1 || udpState > 1))
                    connectState = 1;
            }
            else if (closeudp) {
                if (udpState > 1 && (tlsListenState > 1 || connectState > 1 || tcpListenState > 1))
                    udpState = 1;
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Writes one message to a stream, framed for WebSocket when ws is given. Returns false for
     * empty input, a missing stream, after termination, or when the write throws; a write error is
     * logged with cpos and size only at verbosity 5 or more while running.
     */
    public boolean sendData(OutputStream output, WebSocketHandler ws, byte[] buff, int size)
    {
        int cpos = 0;
        try {
            cpos = 1;
            if (size < 1 || buff == null) return false;
            if (output == null) return false;
            if (terminated) return false;
            if (ws != null) {
                cpos = 9;
                if (owner.verbosity >= 8) log(8, "EVENT, wpapi send on websocket a " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
                if (sendBuffer == null) sendBuffer = new byte[21024];
                cpos = 10;
                // Example of the split: 45000 bytes go out as frames of 19000, 19000 and 7000
                // bytes; at most 999 frames are sent.
                if (size >= maxPacketSize)
                {
                    // large payloads go out as several websocket frames
                    int ofs = 0;
                    cpos = 201;
                    for (int loops = 0; loops < 999; loops++) {
                        cpos = 202;
                        // Returns once every byte has been framed and written.
                        if (size < 1) return true;
                        int clen = 19000;
                        if (clen > size) clen = size;
                        size -= clen;
                        cpos = 202;
                        System.arraycopy(buff, ofs, sendBuffer, 0, clen);
                        ofs += clen;
                        cpos = 204;
                        // encodeFrame is given the payload in sendBuffer, and the frame written
                        // out is sendBuffer[0..len); a result of 0 or less means no frame, and
                        // that chunk is skipped.
                        int len = ws.encodeFrame(sendBuffer, clen, 0);
                        cpos = 205;
                        if (len > 0) {
                            cpos = 206;
                            if (owner.verbosity >= 8) log(8, "EVENT, wpapi send on websocket c " + PhoneCore.intToStr(clen) + " " + PhoneCore.intToStr(len));
                            cpos = 207;
                            output.write(sendBuffer, 0, len);
                        }
                        else {
                            if (owner.verbosity >= 5) log(5, "WARNING, (websocket) send size ret " + PhoneCore.intToStr(len));
                        }
                    }
                    return true;
                }
                // Payloads below 20000 bytes fit sendBuffer as one frame.
                System.arraycopy(buff, 0, sendBuffer, 0, size);
                cpos = 11;
                int len = ws.encodeFrame(sendBuffer, size, 0);

                cpos = 12;
                if (len > 0) {
                    cpos = 13;
                    if (owner.verbosity >= 8) log(8, "EVENT, wpapi send on websocket b " + PhoneCore.intToStr(size) + " " + PhoneCore.intToStr(len));
                    cpos = 208;
                    output.write(sendBuffer, 0, len);
                    return true;
                }
                // When a small payload cannot be framed, execution falls through and the bytes go
                // out unframed below.
                if (owner.verbosity >= 5) log(5, "WARNING, (websocket) send size ret " + PhoneCore.intToStr(len));
            }
            cpos = 14;
            if (owner.verbosity >= 8) log(8, "EVENT, wpapi send on tcp " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
            cpos = 15;
            // Plain TCP and TLS clients get the bytes as they are.
            output.write(buff, 0, size);
            return true;
        }
        catch (Throwable t) {
            if (!terminated && !owner.stopping && owner != null && owner.verbosity >= 5) {
                if (t == null) {
                    log(5, "ERROR on wpapi send tcp b (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ")");
                }
                else
                {
                    String s = t.toString();
                    if (s != null)
                        log(5, "ERROR on wpapi send tcp b (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ") " + s);
                    else
                        log(5, "ERROR on wpapi send tcp b (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ")");
                }
            }
            return false;
        }
    }

    /**
     * Broadcasts to every client; clientFrom 0 means no per-client canSend filter.
     */
    public boolean send(byte[] buff, int size)
    {
        return sendToClients(null, 0, buff, size);
    }

    /**
     * Synchronized so concurrent senders do not interleave bytes on shared streams or
     * pendingClients. Order: UDP to the current peer first, then the given client or, without one,
     * every connected client, then clientOutput as a fallback. clientFrom -2 applies canSend to
     * each target. Returns true if any target took the data.
     */
    public synchronized boolean sendToClients(ClientSession client, int clientFrom, byte[] buff, int size)
    {
        int cpos = 0;
        boolean succ = false;
        try {
            cpos = 1;
            // Empty or missing data is refused before anything is sent.
            if (size < 1 || buff == null) {
                cpos = 2;
                if (owner.verbosity >= 6) log(6, "WARNING, wpapi invalid send " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
                return false;
            }
            // Sending needs at least one open transport and a running server.
            if (!terminated && (tcpListenState >= 1 || tlsListenState >= 1 || connectState >= 1 || udpState >= 1)) {
                cpos = 6;
                // UDP goes only to a peer port above 2; a send failure is logged and the TCP
                // targets are still tried.
                if (udpState > 0 && udpSocket != null && remotePort > 2) {
                    try {
                        if (owner.verbosity >= 8) log(8, "EVENT, wpapi send on udp " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
                        udpSocket.send(new DatagramPacket(buff, buff.length, InetAddress.getByName(remoteAddress), remotePort));
                        succ = true;
                        // A caller on UDP (clientFrom 3) is answered over UDP only.
                        if (clientFrom == 3) return true;
                    }
                    catch (Throwable t) {
                        if (!terminated && !owner.stopping)
                            log(3, "ERROR on wpapi send c " + t.toString());
                    }
                }
                cpos = 7;
                boolean sentonmainsocket = false;
                // A specific client counts as reached on the main socket when its stream is
                // clientOutput, even if the write failed, so the fallback below does not write to
                // the same stream again.
                if (client != null && client.output != null && (clientFrom != -2 || canSend(client, clientFrom))) {
                    cpos = 713;
                    boolean sent = sendData(client.output, client.webSocket, buff, size);
                    if (sent) {
                        succ = true;
                        sentCount++;
                        client.sentCount++;
                    }
                    if (sent || client.output == clientOutput) sentonmainsocket = true;
                }
                else if (clients != null) {
                    cpos = 8;
                    // pendingClients is reused across calls; clearing it drops the previous
                    // snapshot.
                    if (pendingClients == null)
                        pendingClients = Collections.synchronizedList(new LinkedList<>());
                    else
                        pendingClients.clear();
                    // The copy of clients keeps iteration intact while sessions are added or
                    // removed; sessions without an output stream are skipped.
                    Iterator iter = new ArrayList(clients).iterator();
                    cpos = 91;
                    while (iter.hasNext()) {
                        ClientSession cs = (ClientSession)iter.next();
                        if (cs != null && cs.output != null) {
                            pendingClients.add(cs);
                        }
                    }
                    cpos = 92;
                    Iterator iter2 = pendingClients.iterator();
                    cpos = 81;
                    try {
                        while (iter2.hasNext()) {
                            ClientSession cs = (ClientSession)iter2.next();
                            if (cs == null) continue;
                            cpos = 9;
                            // Only sessions whose socket reports connected are written to.
                            if (cs.output != null && cs.socket.isConnected() && (clientFrom != -2 || canSend(cs, clientFrom))) {
                                cpos = 10;
                                if (sendData(cs.output, cs.webSocket, buff, size)) {
                                    succ = true;
                                    sentCount++;
                                    cs.sentCount++;
                                }
                                cpos = 820001;
                                if (cs.output == clientOutput) sentonmainsocket = true;
                                cpos = 82;
                            }
                        }
                    }
                    catch (Throwable t) {
                        // An error while writing to one session ends the broadcast; it is logged
                        // only if nothing had been sent.
                        if (!terminated && !owner.stopping && owner != null && owner.verbosity >= 5 && !succ) {
                            if (t == null) {
                                log(3, "WARNING on wpapi send b inner (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ")");
                            }
                            else
                            {
                                String s = t.toString();
                                if (s != null)
                                    log(3, "WARNING on wpapi send b inner (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ") " + s);
                                else
                                    log(3, "WARNING on wpapi send b inner (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ")");
                            }
                        }
                    }
                }
                cpos = 11;
                // Fallback for a specific client that was not reached on the main socket:
                // clientOutput is the stream of the newest TCP session or of the last one that
                // sent data. The UDP default session, with socketType -1, never takes this path.
                if (clientOutput != null && !sentonmainsocket && client != null && client.socketType != -1 && (clientFrom != -2 || canSend(client, clientFrom))) {
                    cpos = 712;
                    if (sendData(clientOutput, webSocket, buff, size)) {
                        succ = true;
                        sentCount++;
                        if (client != null) client.sentCount++;
                    }
                }
                cpos = 13;
                // A failed send is logged once in full, then only at verbosity 8 or for non-LOG
                // lines.
                if (!succ && owner.verbosity >= 5 && (noClientWarned || !PhoneCore.bytesToString(buff, 0, size).contains("LOG,"))) {
                    cpos = 14;
                    if (noClientWarned)
                        log(5, "EVENT, wpapi (warn) no client socket (yet) " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
                    else if (owner.verbosity >= 8)
                        log(8, "EVENT, wpapi (warn) no client socket (yet) " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
                    noClientWarned = false;
                }
                return succ;
            }
            // Nothing is open or the server is terminated: the reason is logged, telling
            // termination, the first five seconds after start() and plain not running apart.
            if (owner.verbosity >= 5 && (notSendingWarned || !PhoneCore.bytesToString(buff, 0, size).contains("LOG,"))) {
                notSendingWarned = false;
                if (terminated) {
                    log(5, "EVENT, wpapi not sending on terminated " + PhoneCore.intToStr(size) + " " + PhoneCore.bytesToString(buff, 0, size));
                    return false;
                }
                if (startTime != 0 && PhoneCore.now() - startTime < 5000) {
                    log(5, "EVENT, wpapi not sending on startup " + PhoneCore.intToStr(size) + " " + PhoneCore.intToStr(state) + " " + PhoneCore.bytesToString(buff, 0, size));
                    return false;
                }
                log(5, "EVENT, wpapi not sending on not running " + PhoneCore.intToStr(size) + " " + PhoneCore.intToStr(state) + " " + PhoneCore.bytesToString(buff, 0, size));
            }
            return false;
        }
        catch (Throwable t) {
            if (!terminated && !owner.stopping && owner != null && owner.verbosity >= 5 && !succ) {
                if (t == null) {
                    log(3, "ERROR on wpapi send b (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ")");
                }
                else
                {
                    String s = t.toString();
                    if (s != null)
                        log(3, "ERROR on wpapi send b (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ") " + s);
                    else
                        log(3, "ERROR on wpapi send b (" + PhoneCore.intToStr(cpos) + " " + PhoneCore.intToStr(size) + ")");
                }
            }
            return succ;
        }
    }

    /**
     * Replays the START lines and cached notifications to clients that can take unsolicited data.
     * It returns false without sending when notifications are off, canSend refuses, or, with UDP
     * closed, the client is not ready: no finished WebSocket handshake, no traffic on the
     * WebSocket, a plain HTTP session, or no command executed yet. Without a client, a WebSocket
     * with no traffic blocks it. comefrom is only logged.
     */
    boolean resendCached(ClientSession cs, int clientFrom, int comefrom) {
        try {
            if (terminated) return false;
            // notificationsEnabled below 1 turns replay off entirely.
            if (owner.notificationsEnabled < 1) return false;
            if (!canSend(cs, clientFrom)) return false;

            if (clientFrom != 3 && udpState <= 0) {
                if (cs != null) {
                    if (websocketMode < 0) return false;
                    if (websocketMode == 1) return false;
                    if (cs.webSocket != null && cs.webSocket.state != 2) return false;
                    if (cs.webSocket != null && websocketMode > 1 && cs.receivedCount < 1 && cs.sentCount < 1) return false;
                    if (cs.httpMode > 0 && cs.webSocket == null) return false;
                    if (cs.commandCount < 1) return false;
                }
                else if (websocketMode > 1 && receivedCount < 1 && sentCount < 1) {
                    return false;
                }
            }

            // At log level 5 or more the replay is logged with the cache length and counters.
            if (owner.logLevel >= 5) {
                int cachelen = -1;
                if (owner.notificationCache != null) cachelen = owner.notificationCache.length();
                if (cs != null) {
                    log(5, "EVENT,resending cached notifications " + (cs.webSocket == null ? "tcp" : "websocket") + " len " + PhoneCore.intToStr(cachelen) + " from: " + PhoneCore.intToStr(clientFrom) + " code: " + PhoneCore.intToStr(comefrom) + " rec: " + PhoneCore.intToStr(receivedCount) + " sent: " + PhoneCore.intToStr(sentCount));
                }
                else
                    log(5, "EVENT,resending cached notifications len " + PhoneCore.intToStr(cachelen) + " from: " + PhoneCore.intToStr(clientFrom) + " code: " + PhoneCore.intToStr(comefrom) + " rec: " + PhoneCore.intToStr(receivedCount) + " sent: " + PhoneCore.intToStr(sentCount));
            }
            // START lines are rebuilt from current state rather than cached: api once QuariVia
            // finished its start, sip when the SIP state is 2 or more.
            StringBuilder resent = new StringBuilder();
            if (owner != null && owner.quarivia != null && owner.quarivia.afterstartdone)
                resent.append("WPNOTIFICATION,START,api,NEOL \r\n");
            if (owner != null && owner.quarivia != null && owner.sipState >= 2)
                resent.append("WPNOTIFICATION,START,sip,NEOL \r\n");
            boolean succ = false;
            if (resent.length() > 0)
            {
                byte[] sendbuff = PhoneCore.toBytes(resent.toString());
                // clientFrom -2 makes sendToClients filter every target through canSend.
                if (sendToClients(null, -2, sendbuff, sendbuff.length))
                {
                    succ = true;
                    needResend = false;
                }
            }
            if (owner.notificationCache != null && owner.notificationCache.length() > 0) {
                if (owner.logLevel >= 5) log(5, "EVENT,resending cached notifications inner " + PhoneCore.intToStr(owner.notificationCache.length()));
                byte[] sendbuff = PhoneCore.toBytes(owner.notificationCache.toString());
                // The cache is dropped only after a successful send, so a failed replay keeps it
                // for the next attempt.
                if (sendToClients(null, -2, sendbuff, sendbuff.length)) {
                    succ = true;
                    owner.notificationCache = null;
                }
            }
            // After a successful replay within 11 seconds of start, or with a call active or
            // pending, a status update is requested so the client sees the current state.
            if (succ && owner != null && owner.callManager != null && (PhoneCore.now() - owner.lastStartTime < 11000 || owner.isCallActive() || owner.isCallPending())) {
                owner.callManager.requestStatusUpdate();
            }
            if (succ)
            {
                needResend = false;
            }
            return succ;
        }
        catch (Throwable t) {
            // Any failure clears needResend so sendMessage does not retry on every later send.
            log(3, "ERROR on wpapi FirstResend " + t.toString());
            needResend = false;
            return false;
        }
    }

    public boolean sendString(String data) {
        return sendMessage(null, 0, data, false);
    }

    /**
     * Sends text to one client or all. On failure, if canSend allows it, the text is cached in the
     * owner for later replay unless dontSave is set, and the counters are reset; if canSend
     * refuses, the text is dropped. On success, pending cached lines follow once through
     * resendCached.
     */
    public boolean sendMessage(ClientSession client, int clientFrom, String data, boolean dontSave)
    {
        boolean succ = false;
        try {
            // Nothing is sent or cached after termination or for empty text.
            if (terminated || data == null || data.length() < 1) return false;
            byte[] buff = PhoneCore.toBytes(data);
            succ = sendToClients(client, clientFrom, buff, buff.length);
            if (!succ && !terminated && canSend(client, clientFrom)) {
                if (!dontSave)
                {
                    // keep undelivered notifications for the next client
                    if (owner.notificationCache == null)
                        owner.notificationCache = new StringBuilder();
                    // The cache is emptied once it passes 90000 characters, so it holds at most
                    // about that plus one message; older notifications are lost rather than the
                    // cache growing.
                    if (owner.notificationCache.length() > 90000) owner.notificationCache.setLength(0);
                    owner.notificationCache.append(data);
                    // Each cached entry ends with a line break so replayed notifications stay
                    // line-separated.
                    if (data.charAt(data.length() - 1) != '\n') {
                        owner.notificationCache.append('\r');
                        owner.notificationCache.append('\n');
                    }
                }
                // Resetting the counters makes resendCached, for a WebSocket without a session,
                // wait for new traffic before replaying.
                needResend = true;
                sentCount = 0;
                receivedCount = 0;
                resendCount = 0;
            }
            else if (succ) {
                sentCount++;
                if (client != null) client.sentCount++;
                // data went out already; the cached lines follow it once
                if (needResend && resendCached(client, clientFrom, 1)) {
                    needResend = false;
                }
            }
        }
        catch (Throwable t) {
            if (!terminated && !owner.stopping)
                log(3, "ERROR on wpapi send a " + t.toString());
        }
        return succ;
    }

    /**
     * Creates the synchronized list on demand, since removeClients may set it back to null.
     */
    void addClient(ClientSession client) {
        try {
            if (client == null) return;
            if (clients == null)
                clients = Collections.synchronizedList(new LinkedList<>());
            clients.add(client);
        }
        catch (Throwable t) {}
    }

    /**
     * Removes one session when client is given or, with client null, all sessions whose socketType
     * equals comefrom; comefrom 0 or -2 removes every session and drops the list. With close set,
     * the session's WebSocket gets a close frame and is closed, its task is terminated, its
     * streams and socket are closed, and shared references to them are cleared. Null entries are
     * removed on the way.
     */
    void removeClients(ClientSession client, boolean close, int comefrom) {
        try {
            if (clients == null) return;
            // Iterates a copy so clients.remove inside the loop does not disturb the iterator.
            Iterator iter = new ArrayList(clients).iterator();
            while (iter.hasNext()) {
                ClientSession cs = (ClientSession)iter.next();
                if (cs == null) {
                    clients.remove(cs);
                    continue;
                }
                if (client != null && cs == client
                    || client == null && (cs.socketType == comefrom || comefrom == 0 || comefrom == -2))
                {
                    if (close) {
                        if (cs.output != null) try {
                            closeWebSocket(cs.output, cs.webSocket);
                        }
                        catch (Throwable t2) {}
                        if (cs.webSocket != null) try {
                            cs.webSocket.close(true);
                            // Shared references are cleared only when they point at this session's
                            // objects, so another session's stream stays the fallback.
                            if (cs.webSocket == webSocket)
                                webSocket = null;
                        }
                        catch (Throwable t2) {}
                        if (cs.task != null) try {
                            cs.task.terminate();
                        }
                        catch (Throwable t2) {}
                        if (cs.input != null) try {
                            cs.input.close();
                        }
                        catch (Throwable t2) {}
                        if (cs.output != null) try {
                            cs.output.close();
                            if (cs.output == clientOutput)
                                clientOutput = null;
                        }
                        catch (Throwable t2) {}
                        if (cs.socket != null) try {
                            cs.socket.close();
                            if (cs.socket == clientSocket)
                                clientSocket = null;
                        }
                        catch (Throwable t2) {}
                    }
                    try {
                        clients.remove(cs);
                    } catch (Throwable t) {}
                    // A specific client is removed once and the search stops there.
                    if (client != null) break;
                }
            }
        }
        catch (Throwable t2) {}
        // Removing all sessions also drops the list itself; addClient recreates it.
        if (client == null && (comefrom == 0 || comefrom == -2))
        {
            try {
                clients.clear();
            } catch (Throwable t) {}
            clients = null;
        }
    }

    /**
     * Serves one connected socket until end of stream, termination or an error. It registers a
     * ClientSession, reads into a buffer, detects a WebSocket upgrade on the first request and
     * hands text to processReceived. Returns true if any data was read, which runTcpClient uses to
     * reset its retry delay. mainsocket is the transport code: 1 outbound, 2 TCP listener, 4 TLS
     * listener.
     */
    public boolean processTcpClient(BackgroundTask task, int mainsocket, Socket socket) throws Throwable
    {
        int cpos = 0;
        InputStream sin = null;
        OutputStream sout = null;
        ClientSession cs = null;
        WebSocketHandler ws = null;
        int isWebsocket = -1;
        boolean ret = false;
        try {
            cpos = 13;
            // The first connection on each kind of socket raises its connect level to 1 and
            // persists the version if no higher one is stored.
            if (mainsocket == 4 && tlsConnectLevel < 1) {
                tlsConnectLevel = 1;
                if (tlsCertVersion < 1) {
                    tlsCertVersion = 1;
                    owner.saveInt("tlscert_wsapitlsconnect", tlsCertVersion);
                }
            }
            else if (mainsocket != 4 && nonTlsConnectLevel < 1) {
                nonTlsConnectLevel = 1;
                if (nonTlsCertVersion < 1) {
                    nonTlsCertVersion = 1;
                    owner.saveInt("tlscert_wsapinontlsconnect", nonTlsCertVersion);
                }
            }
            // A missing or already disconnected socket ends here and returns false.
            if (socket == null) {
                cpos = 12;
                if (owner.verbosity >= 7) log(7, "EVENT,wpapi no tcp client was connected");
                return false;
            }
            cpos = 131;
            if (!socket.isConnected()) {
                cpos = 14;
                if (owner.verbosity >= 7) log(7, "EVENT,wpapi new tcp client is already disconnected");
                return false;
            }
            // Disables Nagle's algorithm when configured so short command replies are not held
            // back.
            try {
                if (owner.tcpNoDelay != 0)
                    socket.setTcpNoDelay(true);
            }
            catch (Throwable t) {
            }

            cpos = 15;
            sin = socket.getInputStream();
            cpos = 16;
            sout = socket.getOutputStream();
            cpos = 17;
            // Without both streams the socket is closed and nothing is registered.
            if (sin == null || sout == null) {
                if (owner.verbosity >= 7) log(7, "EVENT,wpapi cannot get stream for new tcp client");
                if (sin != null) try {sin.close(); sin = null;} catch (Throwable t2) {}
                if (sout != null) try {sout.close(); sout = null;} catch (Throwable t2) {}
                if (socket != null) try {
                    socket.close();
                    socket = null;
                } catch (Throwable t2) {}
                return false;
            }
            cpos = 18;
            if (owner.verbosity >= 5) log(5, "EVENT,wpapi tcp client connected from " + socket.getRemoteSocketAddress().toString() + " to sock " + PhoneCore.intToStr(mainsocket));
            // The newest session becomes clientOutput, the fallback stream sendToClients uses.
            cs = new ClientSession(mainsocket, task, socket, sin, sout);
            clientOutput = sout;
            if (clients == null || clients.size() < 0) {
                sentCount = 0;
                receivedCount = 0;
                resendCount = 0;
            }
            addClient(cs);
            // Only the very first session resets the counters; later ones set connectionStage 2 so
            // executeFunction can tell a reconnect from a first connection.
            if (connectionStage == 0) {
                connectionStage = 1;
                sentCount = 0;
                receivedCount = 0;
                resendCount = 0;
                cpos = 19;
            }
            else {
                connectionStage = 2;
            }
            // pack counts bytes held in buff that are not yet consumed, such as an HTTP header
            // still missing its blank line.
            int pack = 0;
            byte[] buff = new byte[21024];
            cpos = 300;
            while (true) {
                // The loop ends on termination, a stopping owner, missing streams or a socket that
                // reports disconnected.
                if (terminated || owner == null || owner.stopping) break;
                cpos = 301;
                if (sin == null || sout == null) {
                    cpos = 233;
                    if (owner.verbosity >= 5) log(5, "EVENT,wpapi no sock input output");
                    break;
                }
                cpos = 302;
                if (!socket.isConnected()) {
                    if (owner.verbosity >= 5) log(7, "EVENT,wpapi tcp client disconnect detected");
                    break;
                }
                cpos = 303;
                // When fewer than 20 bytes of room remain, the held bytes are discarded. Example:
                // pack 19965 leaves 20000 - 20 - 19965 = 15 bytes of room, so pack drops to 0.
                if (maxPacketSize - 20 - pack < 20) pack = 0;
                cpos = 304;
                // Reads append after the held bytes and never fill past 19980 bytes in total.
                int len = sin.read(buff, pack, (maxPacketSize - 20) - pack);
                // -1 is end of stream: the peer closed its side.
                if (len == -1) {
                    cpos = 23;
                    log(5, "EVENT,wpapi disconnect detected: eof read");
                    break;
                }
                // A count just above the limit is clamped to 19980, and anything else outside 1 to
                // 20000 discards the held bytes and reads again.
                if (len > maxPacketSize && len < maxPacketSize + 400) len = maxPacketSize - 20;
                if (len < 1 || len > maxPacketSize) {
                    log(5, "EVENT,readlen problem a " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(pack));
                    pack = 0;
                    continue;
                }
                // pack is checked again after adding, with the same clamping.
                pack += len;
                if (pack > maxPacketSize && pack < maxPacketSize + 400) pack = maxPacketSize - 20;
                if (pack < 1 || pack > maxPacketSize) {
                    log(5, "EVENT,readlen problem b " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(pack));
                    pack = 0;
                    continue;
                }
                // The text passed on is everything held so far, including bytes kept from an
                // incomplete earlier read.
                String buffstr = PhoneCore.bytesToString(buff, 0, pack);
                ret = true;
                // Data marks the transport level 2, meaning it carried traffic, and makes this
                // stream the fallback clientOutput.
                clientOutput = sout;
                if (mainsocket == 2) tcpListenState = 2;
                else if (mainsocket == 4) tlsListenState = 2;
                else if (mainsocket == 1) connectState = 2;

                // The first request decides the session type, except when state is 1, that is when
                // the outbound link was configured last in start().
                if (isWebsocket != 0 && state != 1)
                {
                    if (isWebsocket < 0)
                    {
                        String header = cs.buffer + buffstr;
                        if (PhoneCore.forceTls > 0 && owner.verbosity >= 7)
                            log(7, "EVENT, check websocket " + PhoneCore.intToStr(isWebsocket) + " " + PhoneCore.intToStr(state) + ":\r\n" + header);
                        // A GET request is held until its header ends with a blank line; an
                        // Upgrade: websocket header then creates the handler for this session. Any
                        // other GET, or at least 4 bytes of non-GET data, marks the session as
                        // plain.
                        if (header.indexOf("GET ") == 0)
                        {
                            if (header.indexOf("\r\n\r\n") < 0)
                            {
                                // The bytes stay in buff and the next read appends, so the full
                                // header is seen once it arrives.
                                if (owner.verbosity >= 5) log(5, "EVENT, waiting for http header eof " + PhoneCore.intToStr(pack));
                                continue;
                            }
                            if (header.indexOf("Upgrade: websocket") > 0) {
                                log(5, "EVENT, websocket detected");
                                isWebsocket = 1;
                                websocketMode = 1;
                                ws = new WebSocketHandler(owner);
                                cs.webSocket = ws;
                                webSocket = ws;
                            }
                            else {
                                // A plain first request is recorded globally only if nothing was
                                // detected before.
                                isWebsocket = 0;
                                if (websocketMode < 0) websocketMode = 0;
                            }
                        }
                        else if (header.length() >= 4)
                        {
                            isWebsocket = 0;
                            if (websocketMode < 0) websocketMode = 0;
                        }
                    }
                    if (isWebsocket > 0) {
                        // The session's handler becomes the shared webSocket used for fallback
                        // sends.
                        if (ws != null && webSocket != ws) webSocket = ws;
                        // While the handshake is pending, the whole header text is decoded and the
                        // session buffer emptied; afterwards only the new bytes in buff are
                        // decoded.
                        if (isWebsocket == 1) {
                            byte[] hsData = PhoneCore.encodeString(cs.buffer + buffstr, "UTF-8");
                            cs.buffer = "";
                            pack = ws.decode(hsData, hsData.length);
                        }
                        else {
                            pack = ws.decode(buff, pack);
                        }
                        // The handshake reply is written straight to the socket, bypassing
                        // sendData, because it is HTTP text and not a frame; the session then
                        // counts as connected at level 2.
                        if (ws.hasHandshakeReply()) {
                            String acc = ws.getHandshakeReply();
                            ws.clearHandshakeReply();
                            byte[] accData = PhoneCore.toBytes(acc);
                            if (owner.verbosity >= 5) {
                                if (owner.verbosity >= 7)
                                    log(7, "EVENT, websocket send quick answer " + acc);
                                else
                                    log(5, "EVENT, websocket send quick answer " + PhoneCore.intToStr(acc.length()));
                            }
                            sout.write(accData, 0, accData.length);
                            if (isWebsocket == 1) {
                                isWebsocket = 2;
                                websocketMode = 2;
                                ws.setConnected();
                            }
                        }
                        // decode returning 0 means more bytes are needed and the buffer keeps
                        // filling; a negative result ends the session.
                        if (pack == 0) {
                            if (owner.verbosity >= 7)
                                log(7, "EVENT, websocket waiting for more data " + PhoneCore.intToStr(pack));
                            continue;
                        }
                        if (pack < 0) {
                            if (owner.verbosity >= 5) log(5, "EVENT, websocket err " + PhoneCore.intToStr(pack));
                            break;
                        }
                        // The decoded length counts the bytes of buff that make up the message.
                        processReceived(cs, mainsocket, PhoneCore.bytesToString(buff, 0, pack));
                        pack = 0;
                    }
                    else {
                        // A plain request is handed on as soon as it arrives; processReceived
                        // buffers whatever is incomplete.
                        processReceived(cs, mainsocket, buffstr);
                        pack = 0;
                    }
                }
                else
                {
                    if (PhoneCore.forceTls > 0 && owner.verbosity >= 7)
                        log(7, "EVENT, not check websocket " + PhoneCore.intToStr(isWebsocket) + " " + PhoneCore.intToStr(state));
                    processReceived(cs, mainsocket, buffstr);
                    pack = 0;
                }
            }
        }
        catch (Throwable t) {
            // A TLS session that fails before any command succeeded on any transport, for the
            // first time in the process, moves the certificate state to 2; if setTlsCertState
            // accepts that, restartApi is set.
            if (!terminated && !owner.stopping) {
                owner.logException(3, "wpapi TCPProcess (" + PhoneCore.intToStr(cpos) + ")", t);
                if (mainsocket == 4 && tlsConnectLevel < 2 && nonTlsConnectLevel < 2 && !tlsFailed) {
                    tlsFailed = true;
                    if (owner.setTlsCertState(2))
                        owner.restartApi = true;
                }
            }
        }
        // The session's streams are closed here, so removeClients only drops it from the list.
        try {
            if (owner != null && owner.verbosity >= 7)
                log(7, "EVENT,wpapi srv client socket terminated");
            // A WebSocket still open gets a close frame before the socket closes.
            closeWebSocket(sout, ws);
            removeClients(cs, false, -1);
            if (sin != null) try {sin.close();} catch (Throwable t2) {}
            if (sout != null) try {sout.close();} catch (Throwable t2) {}
            if (socket != null) try {socket.close();} catch (Throwable t2) {}
        }
        catch (Throwable t) {}
        try
        {
            // A requested restart runs on this thread: the current instance is stopped and a new
            // one is built and started, which registers itself with the owner.
            if (owner.restartApi && owner.shutdownTime == 0 && !terminated && !owner.stopping && owner != null && owner.quarivia != null) {
                log(5, "EVENT,restarting wpapi from wpapi");
                owner.logEvent("wpapirestart");
                owner.restartApi = false;
                if (owner.quarivia.wpapi != null) {
                    owner.quarivia.wpapi.stop();
                    owner.quarivia.wpapi = null;
                }
                owner.quarivia.wpapi = new WpApiServer(owner);
                owner.quarivia.wpapi.startThreads();
            }
        } catch (Throwable t) {}
        return ret;
    }

    /**
     * Accept loop for a listener, 2 for TCP or 4 for TLS, running while the server is up and that
     * listener is open. Each accepted socket goes to a new BackgroundTask with task type 26 and
     * the transport code; acceptedThread keeps only the latest. On an accept error that listener's
     * clients are disconnected and the loop pauses before retrying.
     */
    public void runTcpServer(int mainsocket)
    {
        int cpos = 0;
        try {
            while (!terminated && owner != null && !owner.stopping && (mainsocket != 2 || (tcpServer != null && tcpListenState > 0)) && (mainsocket != 4 || (tlsServer != null && tlsListenState > 0)))
            {
                try {
                    Socket socket;
                    if (mainsocket == 2)
                        socket = tcpServer.accept();
                    else
                        socket = tlsServer.accept();
                    // State is checked again after accept because accept blocks, and the server
                    // may have closed in the meantime.
                    if (socket != null && !terminated && owner != null && !owner.stopping && (mainsocket != 2 || (tcpServer != null && tcpListenState > 0))
                            && (mainsocket != 4 || (tlsServer != null && tlsListenState > 0)))
                    {
                        acceptedThread = new BackgroundTask(owner, 26, socket, mainsocket);
                    }
                }
                catch (Throwable t) {
                    if (!terminated && owner != null && !owner.stopping && tcpListenState >= 0) {
                        if (owner.verbosity >= 3) {
                            if (owner.errorLogMode < 3)
                                owner.logException(4, "(wpapi) RunTCPServer (" + PhoneCore.intToStr(cpos) + ")", t);
                            else
                                owner.log(5, "EVENT,ctch on (wpapi) RunTCPServer (" + PhoneCore.intToStr(cpos) + ")");
                        }
                        // The pause after an error keeps a failing accept from looping at full
                        // speed.
                        disconnectClients(mainsocket, 9);
                        PhoneCore.sleep(4);
                    }
                }
            }
        }
        catch (Throwable t) {
            owner.logException(4, "(wpapi) RunTCPServerExtern (" + PhoneCore.intToStr(cpos) + ")", t);
        }
        // When the loop ends the listener's transport is closed, which may widen to all transports
        // under closeConnections' rules.
        closeConnections(mainsocket, 2);
    }

    /**
     * Keeps an outbound connection to the configured address, reconnecting after each loss.
     * Address and port are read from configuration on every attempt, so a changed setting applies
     * at the next reconnect.
     */
    public void runTcpClient()
    {
        int cpos = 0;
        try {
            int retryCount = 0;
            while (!terminated && owner != null && !owner.stopping && connectState >= 0)
            {
                try {
                    cpos = 21;
                    if (owner.verbosity >= 5) log(5, "EVENT,wpapi client reconnecting to " + owner.apiConnectAddress);
                    // Any previous outbound session is cleared before the new connect.
                    disconnectClients(1, 13);
                    String toAddress = owner.hostOf(owner.normalizeAddress(owner.apiConnectAddress), 8445);
                    int connectport = owner.portOf(owner.apiConnectAddress, owner.apiConnectPort);

                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(toAddress, connectport));
                    if (clientSocket != null && clientSocket.isConnected()) {
                        // A session that carried data resets the back-off and reconnects at once;
                        // otherwise the wait grows by 10 per failure up to 100. Example: the first
                        // failure waits 0, the second 10, and from the eleventh on 100.
                        if (processTcpClient(null, 1, clientSocket)) {
                            retryCount = 0;
                            continue;
                        }
                        if (!terminated) PhoneCore.sleep(retryCount * 10);
                        if (++retryCount > 10)
                            retryCount = 10;
                        continue;
                    }
                    // A socket that did not connect counts as a failure with the same back-off.
                    if (owner.verbosity >= 5) log(5, "EVENT,wpapi client not connected to " + owner.apiConnectAddress);
                    if (!terminated) PhoneCore.sleep(retryCount * 10);
                    if (++retryCount > 10)
                        retryCount = 10;
                    disconnectClients(1, 14);
                }
                catch (Throwable t) {
                    if (!terminated && owner != null && !owner.stopping && connectState >= 0) {
                        if (owner.verbosity >= 3) {
                            if (owner.errorLogMode < 3)
                                owner.logException(4, "(wpapi) RunTCPClient (" + PhoneCore.intToStr(cpos) + ")", t);
                            else
                                owner.log(5, "EVENT,ctch on (wpapi) RunTCPClient (" + PhoneCore.intToStr(cpos) + ")");
                        }
                        disconnectClients(1, 15);
                        if (!terminated) PhoneCore.sleep(retryCount * 10);
                        if (++retryCount > 10)
                            retryCount = 10;
                    }
                }
            }
        }
        catch (Throwable t) {
            owner.logException(4, "(wpapi) RunTCPClientExtern (" + PhoneCore.intToStr(cpos) + ")", t);
        }
        closeConnections(1, 4);
    }

    /**
     * Receive loop for the UDP socket. Each datagram's sender can become the peer for later sends,
     * and its text goes to processReceived with the default session. Empty datagrams back off by
     * up to 10 units; errors disconnect UDP clients and pause briefly.
     */
    public void runUdp()
    {
        int cpos = 0;
        try {
            long lastUDPAnswer = PhoneCore.now();
            DatagramPacket packet = null;
            int retryCount = 0;
            while (!terminated && owner != null && !owner.stopping && udpState >= 0)
            {
                try {
                    cpos = 2;
                    // nothing received yet after 30 seconds: register again
                    if (udpState < 2 && lastUDPAnswer != 0 && !PhoneCore.inBackground && !PhoneCore.offline && PhoneCore.now() - lastUDPAnswer > 30000) {
                        cpos = 201;
                        lastUDPAnswer = 0;
                        owner.reregister("wpapi_udp");
                    }
                    // The packet is reused, and its length must be reset each time because receive
                    // shrinks it to the size of the last datagram.
                    if (packet == null) {
                        cpos = 202;
                        packet = new DatagramPacket(udpBuffer, 19800);
                    }
                    else {
                        cpos = 203;
                        packet.setData(udpBuffer, 0, 19800);
                        packet.setLength(19800);
                    }
                    cpos = 3;
                    // receive blocks until a datagram arrives or the socket is closed by stop or
                    // closeConnections, which ends the wait with an exception.
                    udpSocket.receive(packet);
                    cpos = 4;
                    if (terminated)
                        break;
                    if (packet == null) {
                        cpos = 5;
                        PhoneCore.sleep(retryCount);
                        if (++retryCount > 10)
                            retryCount = 10;
                        continue;
                    }
                    if (packet.getLength() > 40002) {
                        cpos = 6;
                        PhoneCore.sleep(retryCount);
                        if (++retryCount > 10)
                            retryCount = 10;
                        continue;
                    }
                    if (packet.getLength() < 1) {
                        cpos = 7;
                        PhoneCore.sleep(retryCount);
                        if (++retryCount > 10)
                            retryCount = 10;
                        continue;
                    }
                    cpos = 8;
                    String fromAddress = owner.addressToString(packet.getAddress());
                    int fromPort = packet.getPort();
                    // Any datagram marks UDP as having traffic, level 2.
                    udpState = 2;
                    // A new valid sender replaces the peer, updates the owner's connect port and
                    // receives the cached notifications with clientFrom 3, which canSend always
                    // allows.
                    if (fromPort > 2 && fromAddress.length() > 0 && (fromPort != remotePort || !fromAddress.equals(remoteAddress)) && owner.isValidAddress(fromAddress)) {
                        cpos = 9;
                        remoteAddress = fromAddress;
                        remotePort = fromPort;
                        owner.apiConnectPort = remotePort;
                        log(5, "EVENT, wpapiconnectport set to f " + PhoneCore.intToStr(owner.apiConnectPort));
                        log(5, "EVENT,wpapi remote address set to " + owner.formatAddress(remoteAddress, remotePort));
                        gotRequest = true;
                        resendCached(null, 3, 2);
                    }
                    // Datagrams are processed with transport code 3 and the shared default
                    // session.
                    processReceived(null, 3, PhoneCore.bytesToString(packet.getData(), 0, packet.getLength()));
                    retryCount = 0;
                }
                catch (Throwable t) {
                    if (!terminated && owner != null && !owner.stopping && udpState >= 0) {
                        if (owner.verbosity >= 3) {
                            if (owner.errorLogMode < 3)
                                owner.logException(4, "(wpapi) RunUDP (" + PhoneCore.intToStr(cpos) + ")", t);
                            else
                                owner.log(5, "EVENT,ctch on (wpapi) RunUDP (" + PhoneCore.intToStr(cpos) + ")");
                        }
                        disconnectClients(3, 16);
                        PhoneCore.sleep(1);
                    }
                }
            }
        }
        catch (Throwable t) {
            owner.logException(4, "(wpapi) RunUDPExtern (" + PhoneCore.intToStr(cpos) + ")", t);
        }
        closeConnections(3, 5);
    }

    /**
     * Opens the transports if none is open yet, loads the persisted connect versions, and starts
     * one BackgroundTask per open transport: 25 UDP, 22 TCP listener, 23 TLS listener, 24 outbound
     * client. Does nothing after stop().
     */
    public void startThreads()
    {
        try {
            if (terminated) {
                return;
            }
            startTime = PhoneCore.now();
            // start() runs only when no transport is open, so a call after start() reuses its
            // sockets.
            if (tcpListenState < 1 && tlsListenState < 1 && connectState < 1 && udpState < 1)
            {
                start();
            }
            // The persisted versions are restored so saveInt is called only when a level first
            // goes above the stored value.
            tlsCertVersion = owner.getInt("tlscert_wsapitlsconnect", tlsCertVersion);
            nonTlsCertVersion = owner.getInt("tlscert_wsapinontlsconnect", nonTlsCertVersion);
            if (udpState > 0) {
                udpThread = new BackgroundTask(owner);
                udpThread.taskType = 25;
                udpThread.start();
            }
            if (tcpListenState > 0) {
                tcpServerThread = new BackgroundTask(owner);
                tcpServerThread.taskType = 22;
                tcpServerThread.start();
            }
            if (tlsListenState > 0) {
                tlsServerThread = new BackgroundTask(owner);
                tlsServerThread.taskType = 23;
                tlsServerThread.start();
            }
            if (connectState > 0) {
                clientThread = new BackgroundTask(owner);
                clientThread.taskType = 24;
                clientThread.start();
            }
            // Clearing startTime ends the startup window against which sendToClients reports
            // refusals.
            startTime = 0;
            started = true;
        } catch (Throwable t) {
            owner.logException(4, "(wpapi) runExExtern", t);
        }
    }

    /**
     * Whether unsolicited data may go to a session. UDP always may. Nothing goes out before the
     * first request was classified; a WebSocket session needs a finished handshake and then may; a
     * plain HTTP session may not, as it only gets replies to its own requests; other sessions need
     * some traffic first. Without a session canSendDefault decides.
     */
    boolean canSend(ClientSession cs, int clientFrom) {
        if (terminated) return false;
        if (clientFrom == 3) return true;
        if (cs != null) {
            if (websocketMode < 0) return false;
            if (cs.webSocket != null && cs.webSocket.state != 2) return false;
            if (cs.webSocket != null && websocketMode > 1) return true;
            if (cs.httpMode > 0) return false;
            if (cs.receivedCount < 1 && cs.sentCount < 1) return false;
            return true;
        }
        return canSendDefault();
    }

    /**
     * Without a session: an open UDP socket or a finished WebSocket handshake allows sending, a
     * known HTTP client forbids it, and anything else allows it.
     */
    boolean canSendDefault() {
        if (terminated) return false;
        if (udpState > 0) return true;
        if (websocketMode > 1) return true;
        if (httpState > 0) return false;
        return true;
    }

    /**
     * Appends received text to the session buffer and runs complete commands from it. UDP input
     * without a session uses defaultClient. Fewer than 10 buffered characters wait for more unless
     * state is 3. Commands run one after another, up to 99 per call, while processCommand returns
     * true, which it does only when an EOFCOMMAND-framed command left further bytes.
     */
    void processReceived(ClientSession cs, int clientFrom, String data)
    {
        int cpos = 0;
        try {
            cpos = 1;
            // Empty input is ignored.
            if (data.length() < 1) return;
            if (cs == null) {
                cpos = 2;
                if (defaultClient == null)
                    defaultClient = new ClientSession(-1, null, null, null, null);
                cs = defaultClient;
            }
            cpos = 3;
            cs.buffer = cs.buffer + data;
            // Polling traffic is left out of the log below verbosity 6 to keep it readable.
            if (owner.verbosity >= 5 && (owner.verbosity >= 6
                    || cs.buffer.indexOf("API_Poll") < 0
                    && cs.buffer.indexOf("API_GetNotifications") < 0
                    && cs.buffer.indexOf("API_HTTPKeepAlive") < 0)) {
                cpos = 4;
                log(6, "EVENT,wpapi receivedin (" + PhoneCore.intToStr(cs.buffer.length()) + ") " + cs.buffer);
            }
            if (cs.buffer.length() < 10 && this.state != 3) {
                if (owner.verbosity >= 5) log(5, "EVENT,wpapi wait for more " + PhoneCore.intToStr(cs.buffer.length()) + ": " + cs.buffer);
                return;
            }
            if (!gotRequest) {
                gotRequest = true;
            }

            // Counts the request globally and per session; canSend and resendCached read these
            // counts.
            if (cs != null) {
                receivedCount++;
                cs.receivedCount++;
            }

            // The owner's client state moves from 1 to 2 on the first request.
            if (owner.apiClientState == 1)
                owner.apiClientState = 2;
            cpos = 5;
            // In this start mode each request clears the log buffer when the global switch asks
            // for it, and resets the error log mode unless it is 4.
            if (owner.startMode < 0 && PhoneCore.resetLogOnRequest) {
                if (owner.errorLogMode != 4)
                    owner.errorLogMode = 0;
                cpos = 6;
                synchronized (owner.logBuffer) {
                    cpos = 7;
                    owner.logBuffer.setLength(0);
                }
            }
            cpos = 8;
            // commands share the parsing fields (params, functionName, ...), so one runs at a time
            synchronized (commandLock) {
                for (int i = 0; i < 99 && processCommand(cs, clientFrom) && cs.buffer.length() >= 1; i++) {}
            }
        }
        catch (Throwable t) {
            owner.logException(4, "(wpapi) ProcessReceived (" + PhoneCore.intToStr(cpos) + ")", t);
        }
    }

    /**
     * Finds a parameter value in raw command text by trying formats in a fixed order until one
     * yields text: XML element, tag end, JSON string, query parameter after &, / or ?, form input,
     * name=value up to &, CR or space, and name:value. A BOFLINE prefix is cut first, and the
     * function line too when another parameter is wanted. Example: for "line" in
     * "API_Call&line=2&peer=100" the &line= pattern gives 2.
     */
    String getParamEx(String cmdline, String par) {
        String tmp = "";
        try {
            String par1 = par.trim().toLowerCase(PhoneCore.locale);
            if (cmdline.contains("BOFLINE")) {
                cmdline = owner.textAfter(cmdline, "BOFLINE", true);
                if (!par1.equalsIgnoreCase("function") && cmdline.indexOf("function=") == 0 && cmdline.contains("BOFLINE"))
                    cmdline = owner.textAfter(cmdline, "BOFLINE", true);
            }
            // An empty name finds nothing.
            if (par1.length() < 1) return tmp;
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "<" + par1 + ">", "</" + par1 + ">", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, par1 + ">", "<", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "\"" + par1 + "\":\"", "\"", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "&" + par1 + "=", "&", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "/" + par1 + "=", "&", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "?" + par1 + "=", "&", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "&" + par1 + "=", " ", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "name=\"" + par1 + "\" value=\"", "\"", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, par1 + "=", "&", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, par1 + "=", "\r", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, par1 + ":", "\r", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "?" + par1 + "=", " ", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, "/" + par1 + "=", " ", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, par1 + "=", " ", false);
            if (tmp.length() < 1)
                tmp = owner.textBetween(cmdline, par1 + ":", " ", false);
            // Cleanup: an HTTP version tail is cut, CRLF becomes a real line break, one pair of
            // double or single quotes and a trailing semicolon are removed, and owner.unescape
            // runs last.
            if (tmp.indexOf(" HTTP/") >= 0)
                tmp = tmp.substring(0, tmp.indexOf(" HTTP/"));
            if (tmp.indexOf("CRLF") >= 0) {
                tmp = owner.replaceText(tmp, "CRLF", "\r\n", true);
            }
            tmp = tmp.trim();
            if (tmp.length() > 1 && tmp.charAt(0) == '"' && tmp.charAt(tmp.length() - 1) == '"') {
                tmp = tmp.substring(1, tmp.length() - 1);
                tmp = tmp.trim();
            }
            if (tmp.length() > 1 && tmp.charAt(0) == '\'' && tmp.charAt(tmp.length() - 1) == '\'') {
                tmp = tmp.substring(1, tmp.length() - 1);
                tmp = tmp.trim();
            }
            if (tmp.length() > 0 && tmp.charAt(tmp.length() - 1) == ';') {
                tmp = tmp.substring(0, tmp.length() - 1);
                tmp = tmp.trim();
            }
            tmp = owner.unescape(tmp);
            // The first value found for positions 1 and 2 is kept in param1 and param2, which
            // getParam and buildRequestLog use later.
            if (tmp.length() > 0 && !par1.equalsIgnoreCase("function")) {
                if (paramIndex == 1 && param1.length() < 1) param1 = tmp;
                if (paramIndex == 2 && param2.length() < 1) param2 = tmp;
                return tmp;
            }
            if (tmp.length() >= 1) {
                // A function name that differs from the cached one is only logged; the found value
                // wins.
                if (tmp.length() > 0 && par1.equalsIgnoreCase("function") && owner.verbosity >= 5 && functionName.length() > 0
                        && !tmp.equalsIgnoreCase(functionName))
                {
                    log(5, "EVENT,cached function does not match: " + tmp + " / " + functionName);
                }
                return tmp;
            }
            // Nothing found: the function falls back to the last parsed functionName, and
            // positions 1 and 2 to param1 and param2.
            if (par1.equalsIgnoreCase("function")) {
                return functionName;
            }
            if (paramIndex == 1 && param1.length() > 0) {
                return param1;
            }
            if (paramIndex != 2 || param2.length() <= 0) {
                return tmp;
            }
            return param2;
        }
        catch (Throwable t) {
            owner.logException(4, "(wpapi) GetParamEx", t);
            return tmp;
        }
    }

    /**
     * Looks up a parameter by name, then by its position, then in the raw text. Every call except
     * for "function" advances paramIndex, so the order of getParam calls for a function must match
     * its positional argument order. Example: API_Call reads line, peer and calltype as param1,
     * param2 and param3, so "API_Call,1,100,2" works without names. The result is unquoted and
     * passed through owner.expandValue; "undefined" becomes empty, and nothing found returns
     * defstr.
     */
    String getParam(String cmdline, String par, String defstr) {
        String tmp = "";
        if (par == null) par = "";
        String par1 = par.trim().toLowerCase(PhoneCore.locale);
        if (par1.equalsIgnoreCase("function"))
            paramIndex = 0;
        else
            paramIndex++;
        if (par1.length() > 0 && params != null && !params.isEmpty()) {
            tmp = (String) params.get(par1);
        }
        if ((tmp == null || tmp.length() < 1) && params != null && !params.isEmpty()) {
            tmp = (String) params.get("param" + PhoneCore.intToStr(paramIndex));
        }
        if ((tmp == null || tmp.length() < 1) && par1.length() > 0) {
            tmp = getParamEx(cmdline, par1);
        }
        // For function lookups on extcmd_ commands the name is rebuilt from the text between
        // extcmd_ and =, so "extcmd_savedata=notes" gives extcmd_savedata.
        if ((tmp == null || tmp.length() < 1 || cmdline.indexOf("extcmd_") == 0) && par1.length() > 0 && par1.equals("function") && cmdline.contains("extcmd_")) {
            tmp = owner.textBetween(cmdline, "extcmd_", "=", false).trim();
            if (tmp.length() > 0)
                tmp = "extcmd_" + tmp;
        }
        // Positional lookup in the raw text, for example a param1= field in a query.
        if (tmp == null || tmp.length() < 1)
            tmp = getParamEx(cmdline, "param" + PhoneCore.intToStr(paramIndex));
        if (tmp == null || tmp.length() < 1) {
            if (paramIndex == 1 && param1.length() > 0) return param1;
            if (paramIndex == 2 && param2.length() > 0) return param2;
        }
        if (tmp != null && tmp.length() >= 1) {
            tmp = tmp.trim();
            if (tmp.length() > 1 && tmp.charAt(0) == '"' && tmp.charAt(tmp.length() - 1) == '"') {
                tmp = tmp.substring(1, tmp.length() - 1).trim();
            }
            if (tmp.length() > 1 && tmp.charAt(0) == '\'' && tmp.charAt(tmp.length() - 1) == '\'') {
                tmp = tmp.substring(1, tmp.length() - 1).trim();
            }
            if (tmp != null && tmp.length() >= 1) {
                String value = owner.expandValue(tmp, tmp);
                if (value.equalsIgnoreCase("undefined"))
                    value = "";
                return value;
            }
            return defstr;
        }
        return defstr;
    }

    /**
     * Parses an integer parameter; for "line" a value outside -3 to maxLine + 1 is replaced by the
     * default. Example with maxLine 8: line=12 gives the default, line=9 is kept.
     */
    int getIntParam(String cmdline, String par, int defaultValue) {
        String tmp = getParam(cmdline, par, "");
        if (tmp.length() < 1)
            return defaultValue;
        int ret = PhoneCore.parseInt(tmp, defaultValue);
        if (ret >= -3 && ret <= owner.maxLine + 1 || ret == defaultValue || !par.equalsIgnoreCase("line"))
            return ret;
        return defaultValue;
    }

    /**
     * Parses the text through owner.parseBool with the given default.
     */
    boolean getBoolParam(String cmdline, String par, boolean defaultValue) {
        return owner.parseBool(getParam(cmdline, par, ""), defaultValue);
    }

    /**
     * In plain mode the result is returned as it is; in framed mode it is wrapped with the request
     * name and the first line of param1 and param2, each cut to 100 characters, so the client can
     * match replies to requests.
     */
    String buildRequestLog(String requestname, String returndata) {
        if (tryMode == 0 && commandMode != 1)
            return returndata;

        String logParam1 = param1;
        if (logParam1.length() > 100)
            logParam1 = param1.substring(0, 100);
        if (logParam1.indexOf("\r") >= 0)
            logParam1 = logParam1.substring(0, logParam1.indexOf("\r"));
        String logParam2 = param2;
        if (logParam2.length() > 100)
            logParam2 = param2.substring(0, 100);
        if (logParam2.indexOf("\r") >= 0)
            logParam2 = logParam2.substring(0, logParam2.indexOf("\r"));
        return "APIREQUEST:" + requestname + "RPARAM1:" + logParam1 + "RPARAM2:" + logParam2 + "APIRESULT:" + returndata;
    }

    /**
     * Same wrapping for boolean results, which in plain mode become "OK: name succeed" or "ERROR:
     * name failed". param1 longer than 140 characters is cut to 120, so 130 characters stay whole
     * and 150 become 120.
     */
    String buildRequestLog(String requestname, boolean result) {
        if (tryMode == 0 && commandMode != 1)
        {
            if (result) return "OK: " + requestname + " succeed";
            return "ERROR: " + requestname + " failed";
        }
        String logParam1 = param1;
        if (logParam1.length() > 140)
            logParam1 = param1.substring(0, 120);
        if (logParam1.indexOf("\r") >= 0)
            logParam1 = logParam1.substring(0, logParam1.indexOf("\r"));
        String logParam2 = param2;
        if (logParam2.length() > 100)
            logParam2 = param2.substring(0, 100);
        if (logParam2.indexOf("\r") >= 0)
            logParam2 = logParam2.substring(0, logParam2.indexOf("\r"));
        if (!result)
            return "APIREQUEST:" + requestname + "RPARAM1:" + logParam1 + "RPARAM2:" + logParam2 + "APIRESULT:false";
        return "APIREQUEST:" + requestname + "RPARAM1:" + logParam1 + "RPARAM2:" + logParam2 + "APIRESULT:true";
    }

    /**
     * Same wrapping for integer results, returned as a bare number in plain mode.
     */
    String buildRequestLog(String requestname, int result) {
        if (tryMode == 0 && commandMode != 1) return PhoneCore.intToStr(result);
        String logParam1 = param1;
        if (logParam1.length() > 140)
            logParam1 = param1.substring(0, 120);
        if (logParam1.indexOf("\r") >= 0)
            logParam1 = logParam1.substring(0, logParam1.indexOf("\r"));
        String logParam2 = param2;
        if (logParam2.length() > 100)
            logParam2 = param2.substring(0, 100);
        if (logParam2.indexOf("\r") >= 0)
            logParam2 = logParam2.substring(0, logParam2.indexOf("\r"));
        return "APIREQUEST:" + requestname + "RPARAM1:" + logParam1 + "RPARAM2:" + logParam2 + "APIRESULT:" + PhoneCore.intToStr(result);
    }

    /**
     * Takes one command from the session buffer, executes it and sends the reply. It classifies
     * the traffic (framing, HTTP version, WebSocket), waits when the command is incomplete, cuts
     * the command off the buffer, answers a few built-in requests directly and otherwise parses
     * parameters into params and calls executeFunction. The reply goes out as a WebSocket frame,
     * an HTTP response or raw text. Returns true only when a framed command left bytes in the
     * buffer.
     */
    boolean processCommand(ClientSession cs, int clientFrom) {
        boolean ret = false;
        int cpos = 0;

        try {
            cpos = 1;
            if (cs == null) {
                if (defaultClient == null)
                    defaultClient = new ClientSession(-1, null, null, null, null);
                cs = defaultClient;
            }
            cpos = 101;
            // Fewer than 10 characters never form a command here.
            if (cs.buffer.length() < 10) {
                cpos = 102;
                if (owner.verbosity >= 5) log(5, "EVENT,wpapi wait for moreb " + PhoneCore.intToStr(cs.buffer.length()) + ": " + cs.buffer);
                return false;
            }
            // For the reply format a session with a WebSocket handler counts as mode 2 and one
            // without as 0, whatever the global websocketMode says.
            int curwsmode = websocketMode;
            int curhttpstate = httpState;
            if (cs != null) {
                cpos = 103;
                if (cs.webSocket == null) curwsmode = 0;
                else curwsmode = 2;
                if (cs.tryMode >= 0) tryMode = cs.tryMode;
                if (cs.httpMode >= 0) {
                    curhttpstate = cs.httpMode;
                    httpState = cs.httpMode;
                }
            }
            // Framing is decided on first sight: BOFCOMMAND, or API_ with BOFLINE, means framed;
            // API_ alone, or a long buffer without markers, means plain. Over 250 characters
            // counts as long unless the buffer holds API_SetParameters, whose values may be long;
            // over 1250 always does. Once decided, only markers can switch the mode.
            if (commandMode < 0) {
                cpos = 2;
                if (cs.buffer.indexOf("BOFCOMMAND") >= 0) {
                    commandMode = 1;
                    tryMode = commandMode;
                }
                else if (cs.buffer.indexOf("API_") >= 0) {
                    if (cs.buffer.indexOf("BOFLINE") >= 0)
                        commandMode = 1;
                    else
                        commandMode = 0;
                    tryMode = commandMode;
                }
                else if (cs.buffer.length() > 1250) {
                    commandMode = 0;
                    tryMode = commandMode;
                }
                else if (cs.buffer.length() > 250 && !cs.buffer.contains("API_SetParameters")) {
                    commandMode = 0;
                    tryMode = commandMode;
                }
            }
            else {
                if (cs.buffer.indexOf("BOFCOMMAND") >= 0) {
                    commandMode = 1;
                    tryMode = commandMode;
                }
                else if (cs.buffer.indexOf("API_") >= 0) {
                    if (cs.buffer.indexOf("BOFLINE") >= 0)
                        commandMode = 1;
                    else
                        commandMode = 0;
                    tryMode = commandMode;
                }
            }
            if (functionFlag < 0) {
                cpos = 3;
                if (cs.buffer.indexOf("function=") >= 0)
                    functionFlag = 1;
                else if (cs.buffer.indexOf("API_") >= 0) {
                    if (cs.buffer.indexOf("function=") >= 0)
                        functionFlag = 1;
                    else
                        functionFlag = 0;
                }
                else if (cs.buffer.length() > 250)
                    functionFlag = 0;
            }
            cpos = 4;
            // UDP is never HTTP; on other transports a GET, POST or PUT request line sets HTTP
            // mode, and HTTP/1.0 without HTTP/1.1 sets mode 2 so the reply uses that version.
            if (clientFrom == 3) {
                curhttpstate = 0;
            }
            else if (clientFrom != 3) {
                if (cs.buffer.indexOf("GET ") == 0) {
                    httpState = 1;
                    curhttpstate = 1;
                }
                else if (cs.buffer.indexOf("POST ") == 0) {
                    httpState = 1;
                    curhttpstate = 1;
                }
                else if (cs.buffer.indexOf("PUT ") == 0) {
                    httpState = 1;
                    curhttpstate = 1;
                }
                else if (httpState < 0) {
                    httpState = 0;
                }
                if (curhttpstate < 0) curhttpstate = 0;
                if (httpState > 0 && cs.buffer.indexOf("HTTP/1.0") >= 0 && cs.buffer.indexOf("HTTP/1.1") < 0) {
                    httpState = 2;
                    curhttpstate = 2;
                }
            }
            // The detected modes are stored on the session so its next command starts from them;
            // UDP sessions are pinned to plain mode.
            if (cs != null) {
                if (clientFrom == 3) {
                    cs.tryMode = 0;
                    cs.httpMode = 0;
                    curhttpstate = 0;
                }
                else {
                    if (tryMode >= 0) cs.tryMode = tryMode;
                    if (curhttpstate >= 0) cs.httpMode = curhttpstate;
                }
            }
            cpos = 5;
            // Splitting on EOFCOMMAND: the command runs through the marker's 10 characters, and
            // the rest stays buffered when more than one character follows. Example: a buffer
            // ending in EOFCOMMAND plus CRLF keeps the two-character CRLF and sets ret to true,
            // while a single trailing character is taken along with the command.
            int eov = cs.buffer.indexOf("EOFCOMMAND");
            String cmdline;
            if (eov < 0) {
                cpos = 6;
                // In framed mode a command without EOFCOMMAND waits, except extcmd_ commands;
                // extcmd_poll from a plain, non-WebSocket client switches back to plain mode.
                if (commandMode > 0) {
                    if (tryMode < 1 && curwsmode < 1 && cs.buffer.contains("extcmd_"))
                    {
                        if (cs.buffer.contains("extcmd_poll"))
                        {
                            commandMode = -1;
                            tryMode = 0;
                            if (cs != null) cs.tryMode = 0;
                            if (owner.verbosity >= 5) log(5, "EVENT,wpapi switch to clear on poll");
                        }
                        else if (owner.verbosity >= 5) log(5, "EVENT,wpapi processing extcms without EOFCOMMAND");
                    }
                    else if (owner.verbosity >= 5) {
                        log(5, "EVENT,wpapi wait for EOFCOMMAND " + cs.buffer);
                    }
                    if (!cs.buffer.contains("extcmd_"))
                        return false;
                }
                // Unframed text needs a line end, except on UDP or a WebSocket, and an HTTP
                // request needs the blank line that ends its header.
                if (cs.buffer.indexOf("\r\n") < 0 && clientFrom != 3 && curwsmode < 1) {
                    if (owner.verbosity >= 5) log(5, "EVENT,wpapi wait for eol " + cs.buffer);
                    return false;
                }
                if (curhttpstate > 0 && cs.buffer.indexOf("\r\n\r\n") < 0 && curwsmode < 1) {
                    if (owner.verbosity >= 5) log(5, "EVENT,wpapi wait for http eol " + cs.buffer);
                    return false;
                }
                // An unframed command takes the whole buffer plus a line end, and the buffer is
                // emptied.
                cmdline = cs.buffer + "\r\n";
                cs.buffer = "";
            }
            else {
                cpos = 7;
                commandMode = 1;
                if (eov < cs.buffer.length() - 11) {
                    cmdline = cs.buffer.substring(0, eov + 10);
                    cs.buffer = cs.buffer.substring(eov + 10);
                    ret = true;
                }
                else {
                    // With EOFCOMMAND at the very end, the whole buffer is the command.
                    cmdline = cs.buffer + "\r\n";
                    cs.buffer = "";
                }
            }
            cpos = 8;
            // The function name is cleared so positional parsing below treats the first token as
            // the function.
            functionName = "";
            if (owner.verbosity >= 5 && (owner.verbosity >= 6
                    || !cmdline.contains("API_Poll") && !cmdline.contains("API_GetNotifications") && !cmdline.contains("extcmd_poll"))) {
                log(6, "EVENT,wpapi process ext (" + PhoneCore.intToStr(cmdline.length()) + ") " + cmdline);
            }
            // curretdata is the HTTP reason text, httpreturncode the internal result code,
            // httpStatus the HTTP status, and xmlcode marks a reply that is already XML.
            String curretdata = "";
            int httpreturncode = 0;
            int httpStatus = 0;
            String curreturnvalue = "";
            int xmlcode = 0;
            cpos = 9;
            // Built-in answers, given only outside BOFCOMMAND framing: 404 for a favicon request,
            // version and test texts, poll and reset, and a cross-domain policy that allows every
            // origin.
            if (cmdline.indexOf("/favicon.ico") > 0 && cmdline.indexOf("BOFCOMMAND") < 0) {
                httpreturncode = 404;
                httpStatus = 404;
                curretdata = "No favicon here";
                curreturnvalue += "No favicon here\r\n";
            }
            else if (cmdline.contains("extcmd_test") && !cmdline.contains("BOFCOMMAND")) {
                curreturnvalue += "OK: extcmd_test version: " + PhoneCore.intToStr(PhoneCore.version) + " eov from jv\r\n";
            }
            else if (cmdline.contains("extcmd_version") && !cmdline.contains("BOFCOMMAND")) {
                curreturnvalue += "OK: version: " + PhoneCore.intToStr(PhoneCore.version) + " eov fron jv\r\n";
            }
            else if (cmdline.contains("extcmd_poll") && !cmdline.contains("BOFCOMMAND") && owner.quarivia != null) {
                curreturnvalue += owner.quarivia.API_Poll();
            }
            else if (cmdline.contains("extcmd_reset") && !cmdline.contains("BOFCOMMAND") && owner.quarivia != null) {
                if (owner.quarivia.API_ReStart())
                    curreturnvalue += "OK: extcmd_reset initiated from jv\r\n";
                else
                    curreturnvalue += "ERROR: extcmd_reset failed from jv\r\n";
            }
            else if (cmdline.indexOf("crossdomain.xml") > 0 && !cmdline.contains("BOFCOMMAND")) {
                cpos = 10;
                xmlcode = 1;
                curreturnvalue += "<?xml version=\"1.0\"?>\r\n";
                curreturnvalue += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                curreturnvalue += "<cross-domain-policy>\r\n";
                curreturnvalue += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                curreturnvalue += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                curreturnvalue += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                curreturnvalue += "</cross-domain-policy>\r\n";
                curreturnvalue += "\r\n";
            }
            if (curreturnvalue.length() < 1) {
                cpos = 11;
                // A command starting with encrypted__ is decrypted by the owner before parsing,
                // both here and inside BOFCOMMAND framing.
                if (cmdline.indexOf("encrypted__") == 0)
                    cmdline = owner.decrypt(cmdline) + "\r\n";
                if (cmdline.contains("BOFCOMMAND") && cmdline.indexOf("EOFCOMMAND") > 0) {
                    cpos = 12;
                    // Only the text between the markers is parsed; an empty command ends here.
                    cmdline = owner.textBetween(cmdline, "BOFCOMMAND", "EOFCOMMAND", false);
                    if (cmdline.length() < 1) {
                        if (owner.verbosity >= 5) log(5, "EVENT,wpapi no command content " + cmdline);
                        return false;
                    }
                    if (cmdline.indexOf("encrypted__") == 0) {
                        cmdline = owner.decrypt(cmdline);
                    }
                    // params, param1 and param2 are reset so values from the previous command
                    // cannot carry over into this one.
                    if (params == null)
                        params = new HashMap<>();
                    params.clear();
                    int cnt = 0;
                    param1 = "";
                    param2 = "";

                    cpos = 13;
                    // Framed parsing: each segment between BOFLINE and EOFLINE becomes one entry.
                    // A segment without '=' is positional: the first is the function, later ones
                    // param1, param2 and so on. A named entry is stored under its name and under
                    // its positional alias; requestid is skipped but still takes a position.
                    // Example: BOFLINEAPI_CallEOFLINEBOFLINEline=1EOFLINE gives function API_Call,
                    // and line and param1 both 1. At most 100 passes are made.
                    String line = cmdline + "EOFLINE";
                    for (int i = 0; i < 100; i++) {
                        int bp = line.indexOf("BOFLINE");
                        int ep = line.indexOf("EOFLINE");
                        if (ep >= 0 && ep < bp) line = owner.textAfter(line, "EOFLINE", false);
                        else line = owner.textAfter(line, "BOFLINE", false);
                        if (line.length() < 1) break;
                        ep = line.indexOf("EOFLINE");
                        bp = line.indexOf("BOFLINE");
                        String line2;
                        if (bp >= 0 && bp < ep) line2 = owner.textUntil(line, "BOFLINE", false, -1);
                        else line2 = owner.textUntil(line, "EOFLINE", false, -1);
                        if (line2.length() > 0) {
                            String name;
                            String value;
                            if (line2.indexOf('=') < 0) {
                                if (cnt == 0 && functionName.length() < 1) name = "function";
                                else name = "param" + PhoneCore.intToStr(cnt);
                                value = line2.trim();
                            }
                            else {
                                name = owner.textBefore(line2, "=", false).trim();
                                value = owner.textAfter(line2, "=", false).trim();
                            }
                            if (name.length() > 0 && !name.equalsIgnoreCase("requestid")) {
                                params.put(name.trim().toLowerCase(PhoneCore.locale), value);
                                if (name.indexOf("param") != 0 && name.indexOf("function") != 0) {
                                    String tname;
                                    if (cnt == 0 && functionName.length() < 1) tname = "function";
                                    else tname = "param" + PhoneCore.intToStr(cnt);
                                    params.put(tname.trim().toLowerCase(PhoneCore.locale), value);
                                }
                                // Positions 0 to 2 also fill functionName, param1 and param2 for
                                // getParam fallbacks and buildRequestLog.
                                if (cnt == 0) functionName = value;
                                if (cnt == 1) param1 = value;
                                else if (cnt == 2) param2 = value;
                            }
                            cnt++;
                        }
                    }
                    if (params.isEmpty() && owner.verbosity >= 5) {
                        log(5, "EVENT,wpapi no command content b " + cmdline);
                    }
                }
                else if (commandMode == 0) {
                    cpos = 14;
                    // Plain parsing: a GET request keeps only its path and query, then a leading
                    // /, ? or & combination is cut, so "GET /?&API_Call&line=1 HTTP/1.1" becomes
                    // "API_Call&line=1".
                    if (cmdline.indexOf("GET ") == 0)
                    {
                        cmdline = owner.textBetween(cmdline, "GET ", " HTTP/", true) + "\r\n";
                    }
                    if (cmdline.indexOf("encrypted__") == 0)
                        cmdline = owner.decrypt(cmdline) + "\r\n";
                    if (cmdline.indexOf("/?&") == 0) cmdline = cmdline.substring(3);
                    else if (cmdline.indexOf("/&") == 0) cmdline = cmdline.substring(2);
                    else if (cmdline.indexOf("?&") == 0) cmdline = cmdline.substring(2);
                    else if (cmdline.indexOf("/?") == 0) cmdline = cmdline.substring(2);
                    else if (cmdline.indexOf("/") == 0) cmdline = cmdline.substring(1);
                    else if (cmdline.indexOf("?") == 0) cmdline = cmdline.substring(1);
                    else if (cmdline.indexOf("&") == 0) cmdline = cmdline.substring(1);
                    if (params == null)
                        params = new HashMap<>();
                    params.clear();
                    int cnt = 0;
                    param1 = "";
                    param2 = "";

                    // Separator choice: HTTP uses & when the text has one or has no comma; other
                    // transports use & only when there is an & and no comma. Example:
                    // "API_Call,1,100" splits on commas into API_Call, 1 and 100.
                    String s_sep = ",";
                    if ((curhttpstate > 0 && (cmdline.contains("&") || !cmdline.contains(","))) ||
                        (curhttpstate <= 0 && cmdline.contains("&") && !cmdline.contains(",")))
                    {
                        s_sep = "&";
                    }

                    String cmdltmp = cmdline + s_sep;
                    for (int i = 0; i < 100 && cmdltmp.length() >= 1; i++) {
                        String p = owner.textBefore(cmdltmp, s_sep, false);
                        cmdltmp = owner.textAfter(cmdltmp, s_sep, false);
                        if (p.length() > 0) {
                            String paramname;
                            String val;
                            // For API_SetParameter and API_SetParameters a token with '=' stays
                            // whole unless it is a parameters=, param= or value= field, so setting
                            // values containing = are not split.
                            if (p.indexOf('=') >= 0 && (!functionName.equalsIgnoreCase("API_SetParameters") && !functionName.equalsIgnoreCase("API_SetParameter") || p.contains("parameters=") || p.contains("param=") || p.contains("value="))) {
                                paramname = owner.textBefore(p, "=", false).trim();
                                val = owner.textAfter(p, "=", false).trim();
                            }
                            else {
                                if (cnt == 0 && functionName.length() < 1) paramname = "function";
                                else paramname = "param" + PhoneCore.intToStr(cnt);
                                val = p.trim();
                            }
                            if (paramname.length() > 0 && !paramname.equalsIgnoreCase("requestid")) {
                                // CRLF in a value becomes a real line break.
                                if (val.indexOf("CRLF") >= 0) val = owner.replaceText(val, "CRLF", "\r\n", true);
                                params.put(paramname.trim().toLowerCase(PhoneCore.locale), val);
                                if (paramname.indexOf("param") != 0 && paramname.indexOf("function") != 0) {
                                    String tname;
                                    if (cnt == 0 && functionName.length() < 1) tname = "function";
                                    else tname = "param" + PhoneCore.intToStr(cnt);
                                    params.put(tname.trim().toLowerCase(PhoneCore.locale), val);
                                }
                                if (cnt == 0) functionName = val;
                                else if (cnt == 1) param1 = val;
                                else if (cnt == 2) param2 = val;
                            }
                            cnt++;
                        }
                    }

                    if (params.isEmpty() && owner.verbosity >= 5) {
                        log(5, "EVENT,wpapi no command content b " + cmdline);
                    }
                }
                // executeFunction reads the arguments through getParam, which uses the params map
                // filled above.
                curreturnvalue = executeFunction(cmdline, cs);
            }
            cpos = 15;
            if (curreturnvalue == null) curreturnvalue = "";
            // The first reply not starting with ERROR on each kind of socket raises its connect
            // level to 2 and persists it.
            if (clientFrom == 4 && tlsConnectLevel < 2 && curreturnvalue.length() > 0 && curreturnvalue.indexOf("ERROR") != 0) {
                tlsConnectLevel = 2;
                if (tlsCertVersion < 2) {
                    tlsCertVersion = 2;
                    owner.saveInt("tlscert_wsapitlsconnect", tlsCertVersion);
                }
            }
            else if (clientFrom != 4 && nonTlsConnectLevel < 2 && curreturnvalue.length() > 0 && curreturnvalue.indexOf("ERROR") != 0) {
                nonTlsConnectLevel = 2;
                if (nonTlsCertVersion < 2) {
                    nonTlsCertVersion = 2;
                    owner.saveInt("tlscert_wsapinontlsconnect", nonTlsCertVersion);
                }
            }
            String cmdl = cmdline.toLowerCase(PhoneCore.locale);
            String contents = curreturnvalue;
            // The internal code is 200 for a non-empty reply not starting with ERROR and 499
            // otherwise; it shows only in XML, SOAP and JSON bodies. The HTTP status stays 200
            // unless notFound, which gives 404. Example in plain mode: "ERROR: no such function X"
            // gives code 499 and status 404, while a known function that failed gives 499 with
            // status 200.
            if (httpreturncode < 1) {
                if (contents.length() >= 1 && contents.indexOf("ERROR") != 0) httpreturncode = 200;
                else httpreturncode = 499;
            }
            String contenttype = "text/plain";
            if (httpreturncode != 200 && notFound) {
                if (httpStatus < 1) httpStatus = 404;
                if (curretdata.length() < 1) curretdata = "Not found";
            }
            if (curretdata.length() < 1) curretdata = "OK";
            if (httpStatus < 1) httpStatus = 200;
            cpos = 16;
            // The reply body follows the request's format: SOAP when the request names soap+xml or
            // soapaction and holds tags, XML for /xml or rdf requests, JSON when /json appears
            // with an object, and plain text otherwise.
            if (xmlcode != 0) {
                contenttype = "text/xml";
            }
            else if ((cmdl.indexOf("/soap+xml") >= 0 || cmdl.indexOf("soapaction") >= 0) && cmdl.indexOf("</") >= 0 && cmdl.indexOf('>') >= 0) {
                contents = "";
                contents += "<?xml version=\"1.0\"?>\r\n";
                contents += "<soap:Envelope\r\n";
                contents += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
                contents += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
                contents += "<soap:Body xmlns:m=\"http://www." + owner.domainName + "/mvapi\">\r\n";
                contents += "  <m:mvapianswer>\r\n";
                contents += "\t<m:code>" + PhoneCore.intToStr(httpreturncode) + "</m:code>\r\n";
                contents += "\t<m:text>" + curreturnvalue + "</m:text>\r\n";
                contents += "\t<m:frequest>" + functionName + "</m:frequest>\r\n";
                contents += "  </m:mvapianswer>\r\n";
                contents += "</soap:Body>\r\n";
                contents += "</soap:Envelope>\r\n";
                contenttype = "application/soap+xml";
            }
            else if (cmdl.indexOf("/xml") >= 0 && cmdl.indexOf("</") >= 0 && cmdl.indexOf('>') >= 0
                     || cmdl.indexOf("</rdf:") >= 0 && cmdl.indexOf('>') >= 0) {
                contents = "";
                contents += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
                contents += "<mvapianswer>\r\n";
                contents += "  <code>" + PhoneCore.intToStr(httpreturncode) + "</code>\r\n";
                contents += "  <text>" + curreturnvalue + "</text>\r\n";
                contents += "  <frequest>" + functionName + "</frequest>\r\n";
                contents += "</mvapianswer>\r\n";
                contenttype = "text/xml";
            }
            else if (cmdl.indexOf("/json") >= 0 && cmdl.indexOf("{") >= 0 && cmdl.indexOf(':') >= 0 && cmdl.indexOf("\"") >= 0) {
                contents = "";
                contents += "{\r\n";
                contents += "  \"code\": " + PhoneCore.intToStr(httpreturncode) + ",\r\n";
                contents += "  \"text\": \"" + jsonText(curreturnvalue) + "\",\r\n";
                contents += "  \"frequest\": \"" + jsonText(functionName) + "\"\r\n";
                contents += "}\r\n";
                contenttype = "application/json";
            }
            cpos = 17;
            // WebSocket replies go straight to this session's frame path; a failed encoding falls
            // back to sendMessage, which caches on failure.
            if (curwsmode > 0) {
                byte[] cont = PhoneCore.encodeString(contents, "UTF-8");
                if (cont != null && cont.length > 0) {
                    sendToClients(cs, clientFrom, cont, cont.length);
                }
                else {
                    if (owner.verbosity >= 5) log(5, "WARNING, (websocket) cannot convert send buff");
                    sendMessage(cs, clientFrom, contents + "\r\n", false);
                }
            }
            else if (curhttpstate > 0) {
                // HTTP replies carry a GMT Date header, an allow-all CORS header and a
                // byte-counted Content-Length; a 404 gets an empty body.
                cpos = 18;
                String httpa = "";
                if (curhttpstate == 2) httpa += "HTTP/1.0 " + PhoneCore.intToStr(httpStatus) + " " + curretdata + "\r\n";
                else httpa += "HTTP/1.1 " + PhoneCore.intToStr(httpStatus) + " " + curretdata + "\r\n";
                httpa += "Server: Acmevoice\r\n";
                try {
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    // The Date header uses GMT with English day and month names, the HTTP date
                    // format.
                    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    httpa += "Date: " + df.format(c.getTime()) + " GMT\r\n";
                } catch (Throwable t) {}
                httpa += "Access-Control-Allow-Origin: *\r\n";
                if (httpStatus == 404) {
                    httpa += "Content-Length: 0\r\n";
                    httpa += "\r\n";
                    if (owner.verbosity >= 6) log(5, "EVENT,wpapi answer http: \r\n" + httpa);
                }
                else {
                    httpa += "Content-Type: " + contenttype + "\r\n";
                    // Content-Length counts bytes of the encoded body, not characters.
                    httpa += "Content-Length: " + PhoneCore.intToStr(PhoneCore.toBytes(contents).length) + "\r\n";
                    httpa += "\r\n";
                    httpa += contents;
                    if (owner.verbosity >= 6) log(5, "EVENT,wpapi answer http: \r\n" + httpa);
                }
                cpos = 19;
                sendMessage(cs, clientFrom, httpa, false);
            }
            else {
                cpos = 20;
                if (owner.verbosity >= 6) log(5, "EVENT,wpapi answer raw: " + curreturnvalue);
                sendMessage(cs, clientFrom, contents + "\r\n", false);
            }
            // Stage 10, set by a first connection or session-start command, starts the
            // browser-session handling once its reply has gone; stage 11 only replays the cache.
            // Either way the stage moves to 20 so this runs once per connection.
            if (connectionStage == 10) {
                connectionStage = 20;
                onNewBrowserSession();
            }
            else if (connectionStage == 11) {
                connectionStage = 20;
                resendCached(null, 0, 3);
            }
            return ret;
        }
        catch (Throwable t) {
            // The buffer is cleared on error so the same bytes are not parsed again.
            if (cs != null) try {cs.buffer = "";} catch (Throwable t2) {}
            owner.logException(4, "(wpapi) ProcessCommandExtern (" + PhoneCore.intToStr(cpos) + ")", t);
            return false;
        }
    }

    /**
     * Resolves the function name and dispatches to the matching QuariVia method, reading each
     * argument with getParam in the method's argument order. Most branches return the result
     * through buildRequestLog; branches for methods with no result return an empty string, which
     * processCommand reports as code 499. Unknown names and exceptions set notFound.
     * extcmd_savedata and extcmd_loaddata return their text unwrapped.
     */
    String executeFunction(String cmdline, ClientSession client) {
        int cpos = 0;
        notFound = false;
        String curreturnvalue = "ERROR: failed to exec";
        try {
            cpos = 1;
            QuariVia f0 = owner.quarivia;
            // Without a QuariVia instance nothing can be dispatched.
            if (f0 == null) {
                notFound = true;
                if (owner.verbosity >= 5) log(5, "WARNING,wpapi wp not initialized on " + cmdline);
                return "ERROR: not initialized";
            }
            cpos = 2;
            // paramIndex is reset before and after reading the function name so the first argument
            // read next counts as position 1.
            paramIndex = 0;
            functionName = getParam(cmdline, "function", functionName);
            if (functionName.length() < 1) {
                notFound = true;
                if (owner.verbosity >= 5) log(5, "WARNING,wpapi no function name in " + cmdline);
                return "ERROR: no function name parameter";
            }

            cpos = 3;
            paramIndex = 0;
            if (owner.verbosity >= 5) {
                if (cmdline.length() < 1) log(5, "EVENT,wpapi process command (" + PhoneCore.intToStr(cmdline.length()) + ") " + functionName);
                else if (cmdline.length() < 150) log(5, "EVENT,wpapi process command (" + PhoneCore.intToStr(cmdline.length()) + ") " + functionName + " (" + cmdline.trim() + ")");
                else log(5, "EVENT,wpapi process command (" + PhoneCore.intToStr(cmdline.length()) + ") " + functionName);
            }
            cpos = 4;
            // Each executed command updates the owner's activity time, and commandCount lets
            // resendCached push to this session.
            owner.lastApiCall = PhoneCore.now();
            owner.onApiCall();
            resendCount++;
            if (client != null)
                client.commandCount++;
            // Classifies the connection once: the first connection, or a later one whose command
            // is API_Start, API_SetParameters or extcmd_version, counts as a new session, resets
            // the owner's stop flags and moves auto_register and registerState from 2 back to 1.
            // Otherwise stage 12 is chosen when the start is more than 11 seconds ago and no call
            // is active or pending, and 11 otherwise.
            if (connectionStage == 1 || connectionStage == 2) {
                boolean newSession = false;
                if (connectionStage == 1) {
                    newSession = true;
                }
                else if (connectionStage == 2) {
                    if (functionName.equalsIgnoreCase("API_Start") || functionName.equalsIgnoreCase("API_SetParameters") || functionName.equalsIgnoreCase("extcmd_version"))
                        newSession = true;
                }
                if (newSession) {
                    owner.guiStopped = false;
                    if (owner.quarivia != null && owner.quarivia.auto_register == 2)
                        owner.quarivia.auto_register = 1;
                    if (owner.registerState == 2) owner.registerState = 1;
                    owner.exitPending = false;
                    owner.stopping = false;
                    owner.errorReported = false;
                    PhoneCore.stopPending = false;
                }
                if (newSession) {
                    connectionStage = 10;
                }
                else if (PhoneCore.now() - owner.lastStartTime >= 11000 && !owner.isCallActive() && !owner.isCallPending()) {
                    connectionStage = 12;
                }
                else {
                    connectionStage = 11;
                }
            }
            // Poll-type requests return the pending notifications through the same wrapping.
            if (functionName.equalsIgnoreCase("API_PollSync") || functionName.equalsIgnoreCase("API_GetNotificationsSync")) {
                return buildRequestLog(functionName, f0.API_PollSync());
            }
            else if (functionName.equalsIgnoreCase("API_Poll") || functionName.equalsIgnoreCase("API_GetNotifications")) {
                return buildRequestLog(functionName, f0.API_Poll());
            }
            else if (functionName.equalsIgnoreCase("API_TestEcho")) {
                return buildRequestLog(functionName, f0.API_TestEcho(getParam(cmdline, "echo", "")));
            }
            else if (functionName.equalsIgnoreCase("API_TestEx")) {
                return buildRequestLog(functionName, f0.API_TestEx());
            }
            else if (functionName.equalsIgnoreCase("API_TestPrint")) {
                curreturnvalue = "";
                f0.API_TestPrint();
            }
            else if (functionName.equalsIgnoreCase("API_TestEncoded")) {
                return buildRequestLog(functionName, f0.API_TestEncoded());
            }
            else if (functionName.equalsIgnoreCase("API_Test")) {
                return buildRequestLog(functionName, f0.API_Test());
            }
            else if (functionName.equalsIgnoreCase("API_GetStatus")) {
                return buildRequestLog(functionName, f0.API_GetStatus(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "strict", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLineDetails")) {
                return buildRequestLog(functionName, f0.API_GetLineDetails(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive")) {
                return buildRequestLog(functionName, f0.API_HTTPKeepAlive());
            }
            else if (functionName.equalsIgnoreCase("API_HasLicenseLimit")) {
                return buildRequestLog(functionName, f0.API_HasLicenseLimit());
            }
            else if (functionName.equalsIgnoreCase("API_LcExpired")) {
                return buildRequestLog(functionName, f0.API_LcExpired());
            }
            else if (functionName.equalsIgnoreCase("API_EnterLicKey")) {
                return buildRequestLog(functionName, f0.API_EnterLicKey(getParam(cmdline, "lickey", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {
                return buildRequestLog(functionName, f0.API_CanShowLicKeyUserInput());
            }
            else if (functionName.equalsIgnoreCase("API_SetDIDChange")) {
                return buildRequestLog(functionName, f0.API_SetDIDChange(getParam(cmdline, "did1", ""), getParam(cmdline, "did2", ""), getParam(cmdline, "fromcode", "")));
            }
            else if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection")) {
                curreturnvalue = "";
                f0.API_IsNewBrowserConnection();
            }
            else if (functionName.equalsIgnoreCase("API_RequestStatus")) {
                curreturnvalue = "";
                f0.API_RequestStatus();
            }
            else if (functionName.equalsIgnoreCase("API_SetParameters")) {
                return buildRequestLog(functionName, f0.API_SetParameters(getParam(cmdline, "parameters", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetLineParameter")) {
                return buildRequestLog(functionName, f0.API_SetLineParameter(getIntParam(cmdline, "line", -1), getParam(cmdline, "param", ""), getParam(cmdline, "value", ""), getIntParam(cmdline, "permanent", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLineParameter")) {
                return buildRequestLog(functionName, f0.API_GetLineParameter(getIntParam(cmdline, "line", -1), getParam(cmdline, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetParameter")) {
                return buildRequestLog(functionName, f0.API_SetParameter(getParam(cmdline, "param", ""), getParam(cmdline, "value", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetParameter")) {
                return buildRequestLog(functionName, f0.API_GetParameter(getParam(cmdline, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5")) {
                return buildRequestLog(functionName, f0.API_SetCredentialsMD5(getParam(cmdline, "server", ""), getParam(cmdline, "username", ""), getParam(cmdline, "md5", ""), getParam(cmdline, "realm", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetCredentials")) {
                return buildRequestLog(functionName, f0.API_SetCredentials(getParam(cmdline, "server", ""), getParam(cmdline, "username", ""), getParam(cmdline, "password", ""), getParam(cmdline, "authname", ""), getParam(cmdline, "displayname", "")));
            }
            else if (functionName.equalsIgnoreCase("API_StartStack")) {
                return buildRequestLog(functionName, f0.API_StartStack());
            }
            else if (functionName.equalsIgnoreCase("API_Start2")) {
                return buildRequestLog(functionName, f0.API_Start2());
            }
            else if (functionName.equalsIgnoreCase("API_Start")) {
                return buildRequestLog(functionName, f0.API_Start());
            }
            else if (functionName.equalsIgnoreCase("API_ReStart")) {
                return buildRequestLog(functionName, f0.API_ReStart());
            }
            else if (functionName.equalsIgnoreCase("API_RegisterNoParam")) {
                return buildRequestLog(functionName, f0.API_RegisterNoParam());
            }
            else if (functionName.equalsIgnoreCase("API_RegisterEx")) {
                return buildRequestLog(functionName, f0.API_RegisterEx(getParam(cmdline, "accounts", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Register")) {
                return buildRequestLog(functionName, f0.API_Register(getParam(cmdline, "server", ""), getParam(cmdline, "username", ""), getParam(cmdline, "password", ""), getParam(cmdline, "authname", ""), getParam(cmdline, "displayname", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Unregister")) {
                // API_Unregister has two forms: a waitfor of -1 to 1 selects the short form;
                // anything else resets paramIndex because the probe used position 1, and the long
                // form reads account, server, waitfor and stopallsessions from position 1 again.
                int waitfor = getIntParam(cmdline, "waitfor", -2);
                if (waitfor >= -1 && waitfor <= 1)
                    return buildRequestLog(functionName, f0.API_Unregister(waitfor));
                paramIndex = 0;
                return buildRequestLog(functionName, f0.API_Unregister(getParam(cmdline, "account", ""), getParam(cmdline, "server", ""), getIntParam(cmdline, "waitfor", 0), getIntParam(cmdline, "stopallsessions", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_CheckVoicemail")) {
                return buildRequestLog(functionName, f0.API_CheckVoicemail(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_SetLineEx")) {
                return buildRequestLog(functionName, f0.API_SetLineEx(getParam(cmdline, "line", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetLine")) {
                return buildRequestLog(functionName, f0.API_SetLine(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLine")) {
                return buildRequestLog(functionName, f0.API_GetLine());
            }
            else if (functionName.equalsIgnoreCase("API_GetLineStatus")) {
                return buildRequestLog(functionName, f0.API_GetLineStatus(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLineStatusText")) {
                return buildRequestLog(functionName, f0.API_GetLineStatusText(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_LineToCallID")) {
                return buildRequestLog(functionName, f0.LineToCallID(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_CallIDToLine")) {
                return buildRequestLog(functionName, f0.CallIDToLine(getParam(cmdline, "callid", "")));
            }
            else if (functionName.equalsIgnoreCase("API_NextCallID")) {
                return buildRequestLog(functionName, f0.API_NextCallID(getParam(cmdline, "callid", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CallEx")) {
                return buildRequestLog(functionName, f0.API_CallEx(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", ""), getIntParam(cmdline, "calltype", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Call")) {
                return buildRequestLog(functionName, f0.API_Call(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", ""), getIntParam(cmdline, "calltype", -1), getIntParam(cmdline, "audiodirection", 2), getIntParam(cmdline, "videodirection", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_Hangup")) {
                return buildRequestLog(functionName, f0.API_Hangup(getIntParam(cmdline, "line", -1), getParam(cmdline, "reasontext", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Accept")) {
                return buildRequestLog(functionName, f0.API_Accept(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "calltype", -1), getIntParam(cmdline, "strict", 0), getIntParam(cmdline, "audiodirection", -2), getIntParam(cmdline, "videodirection", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_RejectEx")) {
                return buildRequestLog(functionName, f0.API_RejectEx(getIntParam(cmdline, "line", -1), getParam(cmdline, "reasontext", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall")) {
                return buildRequestLog(functionName, f0.API_SoftphoneVideoCall(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare")) {
                return buildRequestLog(functionName, f0.API_SoftphoneScreenshare(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Reject")) {
                return buildRequestLog(functionName, f0.API_Reject(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Ignore")) {
                return buildRequestLog(functionName, f0.API_Ignore(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Forward")) {
                return buildRequestLog(functionName, f0.API_Forward(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_TransferDialog")) {
                return buildRequestLog(functionName, f0.API_TransferDialog());
            }
            else if (functionName.equalsIgnoreCase("API_Transfer")) {
                return buildRequestLog(functionName, f0.API_Transfer(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", ""), getIntParam(cmdline, "calltype", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_ScreenShareAccept")) {
                return buildRequestLog(functionName, f0.API_ScreenShareAccept(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_ScreenShareReject")) {
                return buildRequestLog(functionName, f0.API_ScreenShareReject(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_ScreenShare")) {
                return buildRequestLog(functionName, f0.API_ScreenShare(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_VideoAccept")) {
                return buildRequestLog(functionName, f0.API_VideoAccept(getIntParam(cmdline, "accept", 2), getIntParam(cmdline, "direction", 2), getBoolParam(cmdline, "remember", false)));
            }
            else if (functionName.equalsIgnoreCase("API_VideoPreview")) {
                return buildRequestLog(functionName, f0.API_VideoPreview(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "type", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_AddVideo")) {
                return buildRequestLog(functionName, f0.API_AddVideo(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "calltype", 1), getIntParam(cmdline, "direction", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_StopVideo")) {
                return buildRequestLog(functionName, f0.API_StopVideo(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "direction", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_Stop")) {
                // When running as a service, stop and exit requests only unregister; otherwise
                // stopfromapi records that the API asked for the stop.
                curreturnvalue = "";
                if (PhoneCore.isService) f0.API_Unregister(0);
                else {
                    if (QuariVia.stopfromapi < 1) QuariVia.stopfromapi = 1;
                    f0.API_Stop(getIntParam(cmdline, "fast", -1));
                }
            }
            else if (functionName.equalsIgnoreCase("API_MuteEx")) {
                return buildRequestLog(functionName, f0.API_MuteEx(getIntParam(cmdline, "line", -1), getBoolParam(cmdline, "mute", true), getIntParam(cmdline, "direction", 4)));
            }
            else if (functionName.equalsIgnoreCase("API_Mute")) {
                return buildRequestLog(functionName, f0.API_Mute(getIntParam(cmdline, "line", -1), getBoolParam(cmdline, "mute", true), getIntParam(cmdline, "direction", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_IsMuted")) {
                return buildRequestLog(functionName, f0.API_IsMuted(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_IsOnHold")) {
                return buildRequestLog(functionName, f0.API_IsOnHold(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_HoldChange")) {
                return buildRequestLog(functionName, f0.API_HoldChange(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Hold")) {
                // Without a media value and with no usable direction, the two-argument form is
                // used; otherwise a missing direction becomes -1 and missing media 2. Example:
                // hold=2 gives direction 2 and media 2 for the three-argument form, while
                // hold=true keeps the two-argument form.
                int line = getIntParam(cmdline, "line", -1);
                String par = getParam(cmdline, "hold", "");
                boolean hold = owner.parseBool(par, true);
                // a numeric hold value is taken as the direction
                int holdDirection = -3;
                if (!par.equalsIgnoreCase("false") && !par.equalsIgnoreCase("true")) {
                    holdDirection = PhoneCore.parseInt(par, -3);
                }
                int media = getIntParam(cmdline, "media", -2);
                int direction = getIntParam(cmdline, "direction", holdDirection);
                // Values above 9 are treated as not given.
                if (media > 9) media = -2;
                if (holdDirection > 9) holdDirection = -3;
                if (media < -1 && direction < -2)
                {
                    return buildRequestLog(functionName, f0.API_Hold(line, hold));
                }
                if (direction < -2) direction = -1;
                if (media < -1) media = 2;
                return buildRequestLog(functionName, f0.API_Hold(line, direction, media));
            }
            else if (functionName.equalsIgnoreCase("API_ConfEx")) {
                return buildRequestLog(functionName, f0.API_ConfEx(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", ""), getBoolParam(cmdline, "add", true), getIntParam(cmdline, "confline", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Conf")) {
                return buildRequestLog(functionName, f0.API_Conf(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Chat")) {
                return buildRequestLog(functionName, f0.API_Chat(getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Dtmf")) {
                return buildRequestLog(functionName, f0.API_Dtmf(getIntParam(cmdline, "line", -1), getParam(cmdline, "dtmf", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Info")) {
                return buildRequestLog(functionName, f0.API_Info(getIntParam(cmdline, "line", -1), getParam(cmdline, "msg", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SendUSSD")) {
                return buildRequestLog(functionName, f0.API_SendUSSD(getIntParam(cmdline, "line", -1), getParam(cmdline, "method", ""), getParam(cmdline, "ussd", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SendChat")) {
                return buildRequestLog(functionName, f0.API_SendChat(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", ""), getParam(cmdline, "group", ""), getParam(cmdline, "message", ""), getIntParam(cmdline, "msgid", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SendSMS")) {
                return buildRequestLog(functionName, f0.API_SendSMS(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", ""), getParam(cmdline, "message", ""), getIntParam(cmdline, "msgid", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SendChatIsComposing")) {
                return buildRequestLog(functionName, f0.API_SendChatIsComposing(getIntParam(cmdline, "line", -1), getParam(cmdline, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_VoiceRecord")) {
                return buildRequestLog(functionName, f0.API_VoiceRecord(getIntParam(cmdline, "startstop", 3), getIntParam(cmdline, "now", 0), getParam(cmdline, "filename", ""), getIntParam(cmdline, "line", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_PlaySound")) {
                return buildRequestLog(functionName, f0.API_PlaySound(getIntParam(cmdline, "start", 1), getParam(cmdline, "file", ""), getIntParam(cmdline, "looping", 0), getBoolParam(cmdline, "async", true), getBoolParam(cmdline, "islocal", true), getBoolParam(cmdline, "toremotepeer", false), getIntParam(cmdline, "line", -1), getParam(cmdline, "audiodevice", ""), getBoolParam(cmdline, "isring", false)));
            }
            else if (functionName.equalsIgnoreCase("API_AudioDevice")) {
                return buildRequestLog(functionName, f0.API_AudioDevice());
            }
            else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList")) {
                return buildRequestLog(functionName, f0.API_GetAudioDeviceList(getIntParam(cmdline, "dev", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetAudioDevice")) {
                return buildRequestLog(functionName, f0.API_GetAudioDevice(getIntParam(cmdline, "dev", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_SetAudioDevice")) {
                return buildRequestLog(functionName, f0.API_SetAudioDevice(getIntParam(cmdline, "dev", -1), getParam(cmdline, "devicename", ""), getIntParam(cmdline, "immediate", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SetVolume")) {
                return buildRequestLog(functionName, f0.API_SetVolume(getIntParam(cmdline, "dev", 1), getIntParam(cmdline, "volume", 50), getIntParam(cmdline, "line", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVolume")) {
                return buildRequestLog(functionName, f0.API_GetVolume(getIntParam(cmdline, "dev", -1), getIntParam(cmdline, "line", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVersion")) {
                return buildRequestLog(functionName, f0.API_GetVersion());
            }
            else if (functionName.equalsIgnoreCase("API_GetDeviceID")) {
                return buildRequestLog(functionName, f0.API_GetDeviceID());
            }
            else if (functionName.equalsIgnoreCase("API_NoUnregister")) {
                return buildRequestLog(functionName, f0.API_NoUnregister());
            }
            else if (functionName.equalsIgnoreCase("API_GetExeVersion")) {
                return buildRequestLog(functionName, f0.API_GetExeVersion());
            }
            else if (functionName.equalsIgnoreCase("API_GetBuildNumber")) {
                return buildRequestLog(functionName, f0.API_GetBuildNumber());
            }
            else if (functionName.equalsIgnoreCase("API_TestService")) {
                return buildRequestLog(functionName, f0.API_TestService());
            }
            else if (functionName.equalsIgnoreCase("API_GuiStarted")) {
                return buildRequestLog(functionName, f0.API_GuiStarted());
            }
            else if (functionName.equalsIgnoreCase("API_NumExists")) {
                return buildRequestLog(functionName, f0.API_NumExists());
            }
            else if (functionName.equalsIgnoreCase("API_SetSSID")) {
                return buildRequestLog(functionName, f0.API_SetSSID(getParam(cmdline, "ssidval", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetPresenceStatus")) {
                return buildRequestLog(functionName, f0.API_SetPresenceStatus(getParam(cmdline, "status", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetPresenceStatus")) {
                return buildRequestLog(functionName, f0.API_GetPresenceStatus());
            }
            else if (functionName.equalsIgnoreCase("API_NewUser")) {
                return buildRequestLog(functionName, f0.API_NewUser(getParam(cmdline, "user", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CheckPresence")) {
                return buildRequestLog(functionName, f0.API_CheckPresence(getParam(cmdline, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CheckBLF")) {
                return buildRequestLog(functionName, f0.API_CheckBLF(getParam(cmdline, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_DisableBLF")) {
                return buildRequestLog(functionName, f0.API_DisableBLF(getParam(cmdline, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Unsubscribe")) {
                return buildRequestLog(functionName, f0.API_Unsubscribe());
            }
            else if (functionName.equalsIgnoreCase("API_SetContactName")) {
                return buildRequestLog(functionName, f0.API_SetContactName(getParam(cmdline, "name", ""), getParam(cmdline, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContactSIP")) {
                return buildRequestLog(functionName, f0.API_SetContactSIP(getParam(cmdline, "name", ""), getParam(cmdline, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContactPhone")) {
                return buildRequestLog(functionName, f0.API_SetContactPhone(getParam(cmdline, "name", ""), getParam(cmdline, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial")) {
                return buildRequestLog(functionName, f0.API_SetContactSpeedDial(getParam(cmdline, "name", ""), getParam(cmdline, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactName")) {
                return buildRequestLog(functionName, f0.API_GetContactName(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactSIP")) {
                return buildRequestLog(functionName, f0.API_GetContactSIP(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactPhone")) {
                return buildRequestLog(functionName, f0.API_GetContactPhone(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial")) {
                return buildRequestLog(functionName, f0.API_GetContactSpeedDial(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr")) {
                return buildRequestLog(functionName, f0.API_GetContactPresenceStr(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactPresence")) {
                return buildRequestLog(functionName, f0.API_GetContactPresence(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContacts")) {
                return buildRequestLog(functionName, f0.API_SetContacts(getParam(cmdline, "contacts", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContacts")) {
                return buildRequestLog(functionName, f0.API_GetContacts());
            }
            else if (functionName.equalsIgnoreCase("API_DelContact")) {
                return buildRequestLog(functionName, f0.API_DelContact(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_AddContact")) {
                return buildRequestLog(functionName, f0.API_AddContact(getParam(cmdline, "params", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContact")) {
                return buildRequestLog(functionName, f0.API_SetContact(getParam(cmdline, "name", ""), getParam(cmdline, "params", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContact")) {
                return buildRequestLog(functionName, f0.API_GetContact(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContact")) {
                return buildRequestLog(functionName, f0.API_GetContact(getParam(cmdline, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_ServerInit")) {
                return buildRequestLog(functionName, f0.API_ServerInit(getParam(cmdline, "address", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CapabilityRequest")) {
                return buildRequestLog(functionName, f0.API_CapabilityRequest(getParam(cmdline, "server", ""), getParam(cmdline, "username", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetUUI")) {
                return buildRequestLog(functionName, f0.API_SetUUI(getIntParam(cmdline, "line", -1), getParam(cmdline, "value", ""), getIntParam(cmdline, "fortarget", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_SetSIPHeader")) {
                return buildRequestLog(functionName, f0.API_SetSIPHeader(getIntParam(cmdline, "line", -1), getParam(cmdline, "hdr", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetSDPField")) {
                return buildRequestLog(functionName, f0.API_SetSDPField(getIntParam(cmdline, "line", -1), getParam(cmdline, "field", ""), getIntParam(cmdline, "type", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_GetSIPHeaderInternal")) {
                return buildRequestLog(functionName, f0.API_GetSIPHeaderInternal(getIntParam(cmdline, "line", -1), getParam(cmdline, "hdr", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetSIPHeader")) {
                return buildRequestLog(functionName, f0.API_GetSIPHeader(getIntParam(cmdline, "line", -1), getParam(cmdline, "hdr", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetSDPField")) {
                return buildRequestLog(functionName, f0.API_GetSDPField(getIntParam(cmdline, "line", -1), getParam(cmdline, "field", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetSIPMessage")) {
                return buildRequestLog(functionName, f0.API_GetSIPMessage(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "dir", 0), getIntParam(cmdline, "type", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SendSIPMessage")) {
                return buildRequestLog(functionName, f0.API_SendSIPMessage(getIntParam(cmdline, "line", -1), getParam(cmdline, "msg", ""), getParam(cmdline, "body", ""), getParam(cmdline, "account", ""), getParam(cmdline, "target", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SendSIP")) {
                return buildRequestLog(functionName, f0.API_SendSIP(getParam(cmdline, "msg", "")));
            }
            else if (functionName.equalsIgnoreCase("API_RTPHeaderExtension")) {
                return buildRequestLog(functionName, f0.API_RTPHeaderExtension(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "profile", 0), getParam(cmdline, "extension", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetRegFailReason")) {
                return buildRequestLog(functionName, f0.API_GetRegFailReason(getBoolParam(cmdline, "extended", false)));
            }
            else if (functionName.equalsIgnoreCase("API_GetDiscReasonText")) {
                return buildRequestLog(functionName, f0.API_GetDiscReasonText(getParam(cmdline, "line", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPGet")) {
                return buildRequestLog(functionName, f0.API_HTTPGet(getParam(cmdline, "url", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPPost")) {
                return buildRequestLog(functionName, f0.API_HTTPPost(getParam(cmdline, "url", ""), getParam(cmdline, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {
                return buildRequestLog(functionName, f0.API_HTTPReqAsyncFavafone(getParam(cmdline, "url", ""), getParam(cmdline, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPReqAsync")) {
                return buildRequestLog(functionName, f0.API_HTTPReqAsync(getParam(cmdline, "url", ""), getParam(cmdline, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPReq")) {
                return buildRequestLog(functionName, f0.API_HTTPReq(getParam(cmdline, "url", ""), getParam(cmdline, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage")) {
                return buildRequestLog(functionName, f0.API_GetLastRecSIPMessage(getParam(cmdline, "line", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetCallerID")) {
                return buildRequestLog(functionName, f0.API_GetCallerID(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay")) {
                return buildRequestLog(functionName, f0.API_GetIncomingDisplay(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Exit")) {
                curreturnvalue = "";
                if (PhoneCore.isService) f0.API_Unregister(0);
                else {
                    if (QuariVia.stopfromapi < 1) QuariVia.stopfromapi = 1;
                    f0.API_Exit();
                }
            }
            else if (functionName.equalsIgnoreCase("API_ExitEx")) {
                curreturnvalue = "";
                if (PhoneCore.isService) f0.API_Unregister(0);
                else {
                    if (QuariVia.stopfromapi < 1) QuariVia.stopfromapi = 1;
                    f0.API_ExitEx();
                }
            }
            else if (functionName.equalsIgnoreCase("API_CheckConnection")) {
                curreturnvalue = "";
                f0.API_CheckConnection();
            }
            else if (functionName.equalsIgnoreCase("API_GetConfigHash")) {
                return buildRequestLog(functionName, f0.API_GetConfigHash());
            }
            else if (functionName.equalsIgnoreCase("API_DelSettings")) {
                curreturnvalue = "";
                f0.API_DelSettings(getIntParam(cmdline, "level", -1));
            }
            else if (functionName.equalsIgnoreCase("API_ClearCredentials")) {
                return buildRequestLog(functionName, f0.API_ClearCredentials());
            }
            else if (functionName.equalsIgnoreCase("API_IsOnline")) {
                return buildRequestLog(functionName, f0.API_IsOnline());
            }
            else if (functionName.equalsIgnoreCase("API_IsEncrypted")) {
                return buildRequestLog(functionName, f0.API_IsEncrypted());
            }
            else if (functionName.equalsIgnoreCase("API_IsRegisteredEx")) {
                return buildRequestLog(functionName, f0.API_IsRegisteredEx());
            }
            else if (functionName.equalsIgnoreCase("API_IsRegistered")) {
                return buildRequestLog(functionName, f0.API_IsRegistered());
            }
            else if (functionName.equalsIgnoreCase("API_NeedRatingRequest")) {
                return buildRequestLog(functionName, f0.API_NeedRatingRequest());
            }
            else if (functionName.equalsIgnoreCase("API_IsInCall")) {
                return buildRequestLog(functionName, f0.API_IsInCall());
            }
            else if (functionName.equalsIgnoreCase("API_IsSpeaking")) {
                return buildRequestLog(functionName, f0.API_IsSpeaking());
            }
            else if (functionName.equalsIgnoreCase("API_VAD")) {
                return buildRequestLog(functionName, f0.API_VAD(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_SetBChange")) {
                curreturnvalue = "";
                f0.API_SetBChange();
            }
            else if (functionName.equalsIgnoreCase("API_SetAChange")) {
                curreturnvalue = "";
                f0.API_SetAChange();
            }
            else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {
                return buildRequestLog(functionName, f0.API_GetCurrentConnectedCallCount());
            }
            else if (functionName.equalsIgnoreCase("API_GetLastCallDetails")) {
                return buildRequestLog(functionName, f0.API_GetLastCallDetails());
            }
            else if (functionName.equalsIgnoreCase("API_GetMySIPURI")) {
                return buildRequestLog(functionName, f0.API_GetMySIPURI(getBoolParam(cmdline, "all", false)));
            }
            else if (functionName.equalsIgnoreCase("API_ShowLog")) {
                return buildRequestLog(functionName, f0.API_ShowLog());
            }
            else if (functionName.equalsIgnoreCase("API_SaveFileRemote")) {
                return buildRequestLog(functionName, f0.API_SaveFileRemote(getParam(cmdline, "filename", ""), getParam(cmdline, "content", "")));
            }
            else if (functionName.equalsIgnoreCase("API_LoadFileRemote")) {
                return buildRequestLog(functionName, f0.API_LoadFileRemote(getParam(cmdline, "filename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync")) {
                return buildRequestLog(functionName, f0.API_LoadFileRemoteSync(getParam(cmdline, "filename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SaveFile")) {
                return buildRequestLog(functionName, f0.API_SaveFile(getParam(cmdline, "filename", ""), getParam(cmdline, "content", "")));
            }
            else if (functionName.equalsIgnoreCase("API_LoadFile")) {
                return buildRequestLog(functionName, f0.API_LoadFile(getParam(cmdline, "filename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_PushContactlist")) {
                return buildRequestLog(functionName, f0.API_PushContactlist(getParam(cmdline, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_AddLog")) {
                return buildRequestLog(functionName, f0.API_AddLog(getIntParam(cmdline, "level", 1), getParam(cmdline, "text", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetBindir")) {
                return buildRequestLog(functionName, f0.API_GetBindir());
            }
            else if (functionName.equalsIgnoreCase("API_GetWorkdir")) {
                return buildRequestLog(functionName, f0.API_GetWorkdir());
            }
            else if (functionName.equalsIgnoreCase("API_GetAltWorkdir")) {
                return buildRequestLog(functionName, f0.API_GetAltWorkdir());
            }
            else if (functionName.equalsIgnoreCase("API_GetLogPath")) {
                return buildRequestLog(functionName, f0.API_GetLogPath());
            }
            else if (functionName.equalsIgnoreCase("API_GetLastRecInvite")) {
                return buildRequestLog(functionName, f0.API_GetLastRecInvite());
            }
            else if (functionName.equalsIgnoreCase("API_GetLastSentInvite")) {
                return buildRequestLog(functionName, f0.API_GetLastSentInvite());
            }
            else if (functionName.equalsIgnoreCase("API_IsIncomingVideo")) {
                return buildRequestLog(functionName, f0.API_IsIncomingVideo());
            }
            else if (functionName.equalsIgnoreCase("API_GetIncomingVideoEndpoint")) {
                return buildRequestLog(functionName, f0.API_GetIncomingVideoEndpoint(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVideoEndpoint")) {
                return buildRequestLog(functionName, f0.API_GetVideoEndpoint(getIntParam(cmdline, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVideoDeviceList")) {
                return buildRequestLog(functionName, f0.API_GetVideoDeviceList(getIntParam(cmdline, "async", 1), getBoolParam(cmdline, "strict", false)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVideoDevice")) {
                return buildRequestLog(functionName, f0.API_GetVideoDevice());
            }
            else if (functionName.equalsIgnoreCase("API_SetVideoDevice")) {
                return buildRequestLog(functionName, f0.API_SetVideoDevice(getParam(cmdline, "devicename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetBlacklist")) {
                return buildRequestLog(functionName, f0.API_SetBlacklist(getParam(cmdline, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetBlacklist")) {
                return buildRequestLog(functionName, f0.API_GetBlacklist());
            }
            else if (functionName.equalsIgnoreCase("API_AddToBlacklist")) {
                return buildRequestLog(functionName, f0.API_AddToBlacklist(getParam(cmdline, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetWhitelist")) {
                return buildRequestLog(functionName, f0.API_SetWhitelist(getParam(cmdline, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetWhitelist")) {
                return buildRequestLog(functionName, f0.API_GetWhitelist());
            }
            else if (functionName.equalsIgnoreCase("API_AddToWhitelist")) {
                return buildRequestLog(functionName, f0.API_AddToWhitelist(getParam(cmdline, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx")) {
                return buildRequestLog(functionName, f0.API_RecFiles_UploadEx(getParam(cmdline, "filelist", ""), getParam(cmdline, "ftp", "")));
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_Upload")) {
                return buildRequestLog(functionName, f0.API_RecFiles_Upload());
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_Clear")) {
                return buildRequestLog(functionName, f0.API_RecFiles_Clear());
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_Del")) {
                return buildRequestLog(functionName, f0.API_RecFiles_Del());
            }
            else if (functionName.equalsIgnoreCase("API_GetAccountRegState")) {
                return buildRequestLog(functionName, f0.API_GetAccountRegState(getParam(cmdline, "domain", ""), getParam(cmdline, "proxy", ""), getParam(cmdline, "username", ""), getParam(cmdline, "sipusername", ""), getBoolParam(cmdline, "pushnotify", false), getBoolParam(cmdline, "strict", false)));
            }
            else if (functionName.equalsIgnoreCase("API_GetAccountRegStateString")) {
                return buildRequestLog(functionName, f0.API_GetAccountRegStateString(getParam(cmdline, "domain", ""), getParam(cmdline, "proxy", ""), getParam(cmdline, "username", ""), getParam(cmdline, "sipusername", ""), getBoolParam(cmdline, "pushnotify", false), getBoolParam(cmdline, "strict", false)));
            }
            else if (functionName.equalsIgnoreCase("API_GetGlobalStatus")) {
                return buildRequestLog(functionName, f0.API_GetGlobalStatus());
            }
            else if (functionName.equalsIgnoreCase("API_ShouldReset")) {
                return buildRequestLog(functionName, f0.API_ShouldReset());
            }
            else if (functionName.equalsIgnoreCase("API_MightStop")) {
                return buildRequestLog(functionName, f0.API_MightStop());
            }
            else if (functionName.equalsIgnoreCase("API_JSSendTest")) {
                return buildRequestLog(functionName, f0.API_JSSendTest(getIntParam(cmdline, "count", 1000)));
            }
            else if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall")) {
                return buildRequestLog(functionName, f0.API_ShouldResetBeforeCall());
            }
            else if (functionName.equalsIgnoreCase("API_NATKeepAlive")) {
                return buildRequestLog(functionName, f0.API_NATKeepAlive(getParam(cmdline, "server", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Record")) {
                return buildRequestLog(functionName, f0.API_Record(getIntParam(cmdline, "record", 1)));
            }
            else if (functionName.equalsIgnoreCase("API_ED137PTT")) {
                return buildRequestLog(functionName, f0.API_ED137PTT(getIntParam(cmdline, "line", -1), getIntParam(cmdline, "ptt", 1), getIntParam(cmdline, "pttid", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetProfileStatusText")) {
                return buildRequestLog(functionName, f0.API_GetProfileStatusText(getParam(cmdline, "username", "")));
            }
            else if (functionName.equalsIgnoreCase("extcmd_version")) {
                // extcmd_version, test, poll and reset reach this point only in BOFCOMMAND
                // framing, since processCommand answers them directly otherwise; the other extcmd_
                // names always come here.
                return buildRequestLog(functionName, "OK: version: " + PhoneCore.intToStr(PhoneCore.version) + " eov");
            }
            else if (functionName.equalsIgnoreCase("extcmd_exit")) {
                // extcmd_exit only unregisters.
                return buildRequestLog(functionName, f0.API_Unregister(0));
            }
            else if (functionName.equalsIgnoreCase("extcmd_test")) {
                return buildRequestLog(functionName, "OK: extcmd_test version: " + PhoneCore.intToStr(PhoneCore.version) + " eov");
            }
            else if (functionName.equalsIgnoreCase("extcmd_reset")) {
                return buildRequestLog(functionName, f0.API_ReStart());
            }
            else if (functionName.equalsIgnoreCase("extcmd_popup")) {
                // A popup is requested only when an incoming call exists; the call is handed to
                // QuariVia for the asynchronous popup.
                boolean change = false;
                if (owner.callManager != null) {
                    CallInfo si = owner.callManager.getIncomingCall();
                    if (si != null) {
                        owner.popupRequest = 1;
                        f0.asyncrec_call = si;
                        curreturnvalue = buildRequestLog(functionName, "OK: extcmd_popup from jv");
                        change = true;
                    }
                }
                if (!change)
                    curreturnvalue = buildRequestLog(functionName, "ERROR: extcmd_popup from jv no incoming call");
            }
            else if (functionName.equalsIgnoreCase("extcmd_poll")) {
                return buildRequestLog(functionName, f0.API_Poll());
            }
            else if (functionName.equalsIgnoreCase("extcmd_savedata") && cmdline.contains("extcmd_savedata=")) {
                // The file name is the text after extcmd_savedata= up to a line end, HTTP version,
                // & or space; .wpd is appended when missing, and the data directory is prefixed
                // unless the name already holds it or starts with the path separator. Example:
                // "extcmd_savedata=notes&x" writes to dataDir + "notes.wpd".
                String filename = owner.textAfter(cmdline, "extcmd_savedata=", false);
                filename = owner.textBefore(filename, "\r", true).trim();
                filename = owner.textBefore(filename, "\n", true).trim();
                filename = owner.textBefore(filename, " HTTP", true).trim();
                filename = owner.textBefore(filename, "&", true).trim();
                filename = owner.textBefore(filename, " ", true).trim();
                if (filename.length() < 1) filename = "nofilename";
                if (!filename.contains(".wpd")) filename = filename + ".wpd";
                String filenamep = filename;
                if (owner.dataDir.length() > 0 && !filename.contains(owner.dataDir) && (owner.pathSeparator.length() < 1 || filename.charAt(0) != owner.pathSeparator.charAt(0)))
                    filename = owner.dataDir + filename;
                // Names that resolve outside the data directory are refused.
                if (!isInDataDir(filename))
                    return "ERROR: invalid file name: " + filenamep;
                // The content is the text between BOFFILE and EOFFILE, or the whole command line
                // when neither marker is present; EOFFILE without BOFFILE is refused.
                String content = cmdline;
                if (content.contains("BOFFILE") && content.contains("EOFFILE"))
                    content = owner.textBetween(cmdline, "BOFFILE", "EOFFILE", false);
                else if (content.contains("EOFFILE"))
                    return "ERROR: no bof file";
                owner.writeFile(content, filename);
                return "OK: file save as " + filenamep;
            }
            else if (functionName.equalsIgnoreCase("extcmd_loaddata") && cmdline.contains("extcmd_loaddata=")) {
                // Loading uses the same name rules as saving and returns the file's text
                // unwrapped, or an error for a missing or empty file.
                String filename = owner.textAfter(cmdline, "extcmd_loaddata=", false);
                filename = owner.textBefore(filename, "\r", true).trim();
                filename = owner.textBefore(filename, "\n", true).trim();
                filename = owner.textBefore(filename, " HTTP", true).trim();
                filename = owner.textBefore(filename, "&", true).trim();
                filename = owner.textBefore(filename, " ", true).trim();
                if (filename.length() < 1) filename = "nofilename";
                if (!filename.contains(".wpd")) filename = filename + ".wpd";
                String filenamep = filename;
                if (owner.dataDir.length() > 0 && !filename.contains(owner.dataDir) && (owner.pathSeparator.length() < 1 || filename.charAt(0) != owner.pathSeparator.charAt(0)))
                    filename = owner.dataDir + filename;
                if (!isInDataDir(filename))
                    return "ERROR: invalid file name: " + filenamep;
                if (!owner.fileExists(filename))
                    return "ERROR: file not found: " + filenamep;
                String fileData = owner.readFile(filename);
                if (fileData.length() >= 1) return fileData;
                return "ERROR: empty file: " + filenamep;
            }
            else {
                // Unknown names set notFound so an HTTP client gets status 404.
                notFound = true;
                if (owner.verbosity >= 5) log(5, "WARNING,wpapi invalid command: " + functionName);
                return "ERROR: no such function " + functionName;
            }
        }
        catch (Throwable t) {
            notFound = true;
            curreturnvalue = "ERROR: exception occured";
            owner.logException(4, "(wpapi) ProcessCommand (" + PhoneCore.intToStr(cpos) + ")", t);
        }
        return curreturnvalue;
    }

    // a text as a JSON string's content: quotes, backslashes and control characters escaped
    static String jsonText(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Both paths are made canonical, which resolves . and .. segments, and the base gets a
     * trailing separator so a sibling such as data2 does not pass for data. Example with base
     * /app/data: /app/data/../x.wpd becomes /app/x.wpd and is refused. Without a data directory
     * the working directory is the base, and any exception refuses the name.
     */
    private boolean isInDataDir(String filename) {
        try {
            String base = owner.dataDir.length() > 0 ? owner.dataDir : ".";
            String basePath = new File(base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
            String path = new File(filename).getCanonicalPath();
            return path.startsWith(basePath);
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs the new-browser-session actions at most once per 7 seconds: clears the GUI-stopped flag
     * and reset counter, moves registerState and auto_register from 2 to 1, clears oldstatustext
     * and sets asyncrec_statuschanged, and replays cached notifications when the start is recent
     * or a call is active or pending.
     */
    void onNewBrowserSession() {
        try {
            if (owner == null) return;
            if (owner.lastBrowserSession != 0 && PhoneCore.now() - owner.lastBrowserSession < 7000) return;
            if (owner.verbosity >= 5) log(5, "EVENT, new browser session detectedX");
            owner.browserSessionStart = PhoneCore.now();
            owner.lastBrowserSession = PhoneCore.now();
            boolean grostop = true;
            if (grostop) {
                owner.guiStopped = false;
                owner.resetCounter = 0;
                if (owner.registerState == 2) owner.registerState = 1;
                if (owner.quarivia != null) {
                    if (owner.quarivia.auto_register == 2)
                        owner.quarivia.auto_register = 1;
                    owner.quarivia.oldstatustext = "";
                    owner.quarivia.asyncrec_statuschanged = true;
                }
            }
            if (PhoneCore.now() - owner.lastStartTime < 11000 || owner.isCallActive() || owner.isCallPending()) {
                resendCached(null, 0, 4);
            }
            // At verbosity 5 or more the environment is logged for the new session.
            if (owner.verbosity >= 5 && owner.quarivia != null && grostop) owner.quarivia.LogEnvironment();
        }
        catch (Throwable t) {
            owner.logException(4, "wpapi OnNewBrowserSession", t);
        }
    }
}
