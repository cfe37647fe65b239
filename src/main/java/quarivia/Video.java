package quarivia;
import java.io.*;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Video in calls and screen sharing, done by external programs (ffmpeg and ffplay by default).
 * A call's video (CallInfo.video) is an m=video section in its SDP (H.264 unless video_codec/vcodec name
 * others; the *_payload keys give the payload types), negotiated like the audio; a re-INVITE adds or stops it.
 * Once negotiated, the sender (cmd_video_rec_camera, or cmd_video_rec_screen for a screen share) sends RTP
 * to the remote video address and port of the SDP, and the player (cmd_video_play) receives on the local
 * port through an SDP file written for it (video_sdpfilepath, video_sdpfilename). Commands are templates,
 * split into arguments at spaces ("..." keeps spaces together), with these placeholders:
 *   {ffmpeg} {ffplay}: ffmpegexename, ffplayexename; {informat} {device}: the ffmpeg input (the camera
 *   video_webcamname/video_device, the screen video_screen_mrl or $DISPLAY, or lavfi with the test source
 *   when video_fakeinput is set or the device is "testsrc"); {encoder}: the codec's ffmpeg encoder and options;
 *   {codec} {payload} {remoteip} {remoteport} {localport} {sdpfile} {line} {title};
 *   {fps} {size} {bitrate}: video_fps (15), video_vwidth x video_vheight (640x480), video_bitrate (512 kbit/s).
 * An offered video is accepted when video_autoaccept is above 0 (refused below 0); at 0 a re-INVITE waits
 * for API_VideoAccept (API_ScreenShareAccept/Reject), while answering a ringing video call answers its video.
 * Notifications: VIDEO,line,incoming|start|stop|refused,peer,camera|screen,direction; VIDEODEVICES,name,...
 */
public class Video {
    static final String TESTSRC = "testsrc", FF = "{ffmpeg} -hide_banner -loglevel error",
        OUT = " -an -r {fps} -s {size} -c:v {encoder} -b:v {bitrate}k -f rtp -payload_type {payload} rtp://{remoteip}:{remoteport}",
        REC_CAMERA = FF + " -re -f {informat} -i {device}" + OUT, REC_SCREEN = FF + " -f {informat} -framerate {fps} -i {device}" + OUT,
        PLAY = "{ffplay} -hide_banner -loglevel error -protocol_whitelist file,udp,rtp -fflags nobuffer -window_title {title} {sdpfile}",
        PLAY_SELF = "{ffplay} -hide_banner -loglevel error -window_title {title} -f {informat} -i {device}",
        PLAY_SELF_STREAM = PLAY_SELF + " -vf scale=s={size},fps={fps}";
    static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    static final boolean WIN = OS.startsWith("win"), MAC = OS.startsWith("mac");
    static final String DEVICES = WIN ? FF + " -list_devices true -f dshow -i dummy" : MAC ? FF + " -f avfoundation -list_devices true -i \"\"" : "{ffmpeg} -hide_banner -sources v4l2";
    static final String[] DIRS = {"inactive", "sendonly", "recvonly", "sendrecv"};  // by direction bits: 1 send, 2 receive
    // SDP name, ffmpeg encoder and its options, default payload type
    static final String[][] CODECS = {{"H264", "libx264 -preset ultrafast -tune zerolatency -pix_fmt yuv420p -profile:v baseline", "96"},
        {"VP8", "libvpx -deadline realtime -cpu-used 8", "97"}, {"VP9", "libvpx-vp9 -deadline realtime -cpu-used 8", "98"},
        {"H265", "libx265 -preset ultrafast -tune zerolatency -pix_fmt yuv420p", "99"}, {"H263-1998", "h263p", "100"}, {"MP4V-ES", "mpeg4", "101"}};
    static final Set<Integer> ports = ConcurrentHashMap.newKeySet();
    static final Set<Process> running = ConcurrentHashMap.newKeySet();
    static final Map<PhoneCore, Process> previews = new ConcurrentHashMap<PhoneCore, Process>();
    static final ThreadLocal<Video> next = new ThreadLocal<Video>();  // the video of the call that dial() is placing
    static { Runtime.getRuntime().addShutdownHook(new Thread(() -> { for (Process p : running) p.destroy(); })); }

    // one call's video: wanted (on), its m= line kept (port 0 once stopped), the source, directions (bits), the negotiated stream
    boolean on, mline, screen, remoteScreen;
    int wish, dir = 0, localPort = 0, remotePort = 0, answer = 0, answerWish = 3;
    String remoteIp = "", runKey = "";
    CallInfo.Codec codec = null;
    CallManager.Media offer = null;  // the remote's video offer that our next SDP answers
    SipStack.Msg waiting = null;     // its re-INVITE, answered when the user chooses
    Process send, play;

    Video(boolean screen, int wish) { this.screen = screen; this.wish = wish; on = mline = wish > 0; }

    static int bits(String d) { return Math.max(0, Arrays.asList(DIRS).indexOf(d)); }
    static int reverse(int b) { return (b & 1) << 1 | (b & 2) >> 1; }
    static String or(String v, String def) { return v == null || v.trim().length() < 1 ? def : v.trim(); }
    static String quote(String v) { return v.contains(" ") || v.isEmpty() ? "\"" + v + "\"" : v; }
    static boolean fail(PhoneCore s, String why) { s.log(2, "ERROR,video: " + why); return false; }
    static boolean ready(PhoneCore s) { return PhoneCore.isVideoReady() || fail(s, "not ready (no " + exe(s, true) + ", or has_video=false)"); }

    // ---- the tools and the command lines ----
    static String exe(PhoneCore s, boolean ffmpeg) { return or(ffmpeg ? s.getString("ffmpegexename", s.ffmpegExeName) : s.getString("ffplayexename", s.ffplayExeName), ffmpeg ? "ffmpeg" : "ffplay"); }
    static boolean found(String exe) {
        if (exe.contains("/") || exe.contains("\\")) return new File(exe).canExecute();
        for (String d : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) if (new File(d, exe).canExecute() || new File(d, exe + ".exe").canExecute()) return true;
        return false;
    }
    /** ffmpeg (1) and ffplay (2) found; video is ready when ffmpeg is there. */
    static int tools(PhoneCore s) {
        int r = (found(exe(s, true)) ? 1 : 0) | (found(exe(s, false)) ? 2 : 0);
        PhoneCore.videoTools = (r & 1) != 0;
        return r;
    }

    /** The template with its placeholders filled, split into arguments. */
    static List<String> command(String template, Map<String, String> vars) {
        String t = template;
        for (Map.Entry<String, String> e : vars.entrySet()) t = t.replace("{" + e.getKey() + "}", e.getValue());
        List<String> out = new ArrayList<String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(t);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }
    static Map<String, String> base(PhoneCore s) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("ffmpeg", quote(exe(s, true)));
        m.put("ffplay", quote(exe(s, false)));
        m.put("fps", PhoneCore.intToStr(s.videoFps > 0 ? s.videoFps : 15));
        m.put("size", (s.videoVWidth > 0 ? s.videoVWidth : 640) + "x" + (s.videoVHeight > 0 ? s.videoVHeight : 480));
        m.put("bitrate", PhoneCore.intToStr(s.videoBitrate > 0 ? s.videoBitrate : 512));
        return m;
    }
    /** video_fakeinput: off when empty, 0, false or no; else the test source (1, true, yes) or that lavfi source. */
    static String fake(PhoneCore s) { String f = s.videoFakeInput.trim(); return f.matches("(?i)|0|false|no") ? "" : f; }
    /** The command's placeholders: the input (src 1 camera, 2 screen, 0 none), and the call's stream when v is given. */
    static Map<String, String> vars(PhoneCore s, Video v, CallInfo c, int src, String title) {
        Map<String, String> m = base(s);
        boolean scr = src == 2;
        String f = fake(s), dev = scr ? or(s.videoScreenMrl, WIN ? "desktop" : MAC ? "1" : or(System.getenv("DISPLAY"), ":0")) : src == 1 ? device(s) : "";
        boolean lavfi = !scr && dev.equals(TESTSRC);
        m.put("informat", lavfi ? "lavfi" : scr ? (WIN ? "gdigrab" : MAC ? "avfoundation" : "x11grab") : WIN ? "dshow" : MAC ? "avfoundation" : "v4l2");
        m.put("device", quote(lavfi ? (f.matches("(?i)|1|true|yes") ? TESTSRC + "=size=" + m.get("size") + ":rate=" + m.get("fps") : f) : WIN && !scr ? "video=" + dev : dev));
        m.put("line", PhoneCore.intToStr(c == null ? 0 : c.line));
        m.put("title", quote(title));
        if (v != null && v.codec != null) {
            m.put("codec", v.codec.name);
            m.put("payload", PhoneCore.intToStr(v.codec.payload));
            for (String[] k : CODECS) if (k[0].equals(v.codec.name)) m.put("encoder", k[1] + " -g " + 2 * PhoneCore.parseInt(m.get("fps"), 15));
            m.put("remoteip", v.remoteIp.length() > 0 ? v.remoteIp : "127.0.0.1");
            m.put("remoteport", PhoneCore.intToStr(v.remotePort));
            m.put("localport", PhoneCore.intToStr(v.localPort));
            m.put("sdpfile", quote(v.sdpFile(s).getPath()));
        }
        return m;
    }

    static Process launch(PhoneCore s, List<String> cmd, String kind) {
        try {
            s.log(3, "EVENT,video " + kind + ": " + String.join(" ", cmd));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            running.add(p);
            PhoneCore.daemon(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) s.log(4, "EVENT,video " + kind + ": " + l);
                } catch (Throwable e) { }
                running.remove(p);
            }, "video " + kind).start();
            return p;
        } catch (Throwable t) {
            s.logException(2, "video " + kind, t);
            return null;
        }
    }
    static Process kill(Process p) {
        if (p != null && p.isAlive()) {
            p.destroy();
            CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS).execute(p::destroyForcibly);
        }
        return null;
    }
    static boolean alive(Process p) { return p != null && p.isAlive(); }

    // ---- devices ----
    /** The cameras that cmd_video_devices lists, and (unless strict) the test source. */
    static List<String> devices(PhoneCore s, boolean strict) {
        List<String> l = new ArrayList<String>();
        try {
            Process p = new ProcessBuilder(command(or(s.cmdVideoDevices, DEVICES), base(s))).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(5, TimeUnit.SECONDS);
            Matcher m = Pattern.compile("\"([^\"]+)\"\\s*\\(video\\)|(?m)^\\s*\\*?\\s*(\\S+)\\s+\\[").matcher(out);
            while (m.find()) l.add(m.group(1) != null ? m.group(1) : m.group(2));
        } catch (Throwable t) { s.logException(2, "video devices", t); }
        if (!strict) l.add(TESTSRC);
        return l;
    }
    /** The device list, one a line; asynchronously: empty, and the list comes as VIDEODEVICES,name,... */
    static String deviceList(PhoneCore s, boolean async, boolean strict) {
        if (!async) return String.join("\r\n", devices(s, strict));
        PhoneCore.daemon(() -> s.postNotification("VIDEODEVICES," + String.join(",", devices(s, strict)), 521), "video devices").start();
        return "";
    }
    /** The camera: the test source with video_fakeinput, else the chosen device, else the first one listed. */
    static String device(PhoneCore s) {
        if (fake(s).length() > 0) return TESTSRC;
        if (s.videoWebcamName.trim().length() > 0) return s.videoWebcamName.trim();
        List<String> l = devices(s, true);
        return l.isEmpty() ? "" : l.get(0);
    }
    static boolean setDevice(PhoneCore s, String name) {
        String n = name == null ? "" : name.trim();
        for (String d : devices(s, false)) if (d.equalsIgnoreCase(n)) {
            s.videoWebcamName = d;
            s.saveSetting("video_device", d);
            return true;
        }
        return fail(s, "no video device " + n);
    }

    // ---- SDP ----
    /** Our codecs: video_prefcodec, then video_codec (vcodec), H.264 when none is named. */
    static List<CallInfo.Codec> codecs(PhoneCore s) {
        int[] pt = {s.videoH264Payload, s.videoVp8Payload, s.videoVp9Payload, s.videoH265Payload, s.videoH263Payload, s.videoMpeg4Payload};
        List<CallInfo.Codec> l = new ArrayList<CallInfo.Codec>();
        for (String n : (PhoneCore.prefVCodec + "," + or(PhoneCore.vCodec, "H264")).split("[,;\\s]+"))
            for (int i = 0; i < CODECS.length; i++) {
                String k = CODECS[i][0];
                if (n.length() > 2 && Rtp.norm(k).startsWith(Rtp.norm(n)) && l.stream().noneMatch(x -> x.name.equals(k)))
                    l.add(new CallInfo.Codec(k, pt[i] > 0 ? pt[i] : PhoneCore.parseInt(CODECS[i][2], 96), 90000, true));
            }
        return l;
    }
    static CallManager.Media video(String sdp) {
        for (CallManager.Media m : CallManager.parseSdp(sdp)) if (m.type.equals("video")) return m;
        return null;
    }
    static boolean slides(String sdp) { return sdp.replaceFirst("(?s)^.*?(m=video.*?)(\r?\nm=.*)?$", "$1").contains("a=content:slides"); }
    String section(CallManager cm, List<CallInfo.Codec> cs, int d) {
        StringBuilder x = new StringBuilder();
        for (CallInfo.Codec c : cs) if (c.name.equals("H264"))
            x.append("a=fmtp:" + c.payload + " profile-level-id=" + or(cm.settings.profileLevelId, "42e01f") + ";packetization-mode=" + or(cm.settings.videoPacketizationMode, "1") + "\r\n");
        if (screen || remoteScreen) x.append("a=content:slides\r\n");
        if (localPort == 0) localPort = freePort(cm.settings);
        return cm.media("video", localPort, cs, DIRS[d], x.toString());
    }
    String refused() { return "m=video 0 RTP/AVP " + (offer != null && !offer.pts.isEmpty() ? offer.pts.get(0) : codec != null ? codec.payload : 96) + "\r\n"; }
    /** A free even port (and the next one for RTCP) from video_port on (else from a random one), kept until the call ends. */
    static int freePort(PhoneCore s) {
        int base = s.videoPort > 0 ? s.videoPort & ~1 : 20000 + 2 * new Random().nextInt(10000);
        for (int p = base; p < base + 200; p += 2) {
            if (!ports.add(p)) continue;
            try (DatagramSocket a = new DatagramSocket(p); DatagramSocket b = new DatagramSocket(p + 1)) {
                return p;
            } catch (Throwable t) { ports.remove(p); }
        }
        return 0;
    }

    /** The m=video section of our SDP (CallManager.sdp): the answer to the remote's video offer, else our offer; empty without video. */
    static String sdp(CallManager cm, CallInfo c) {
        PhoneCore s = cm.settings;
        if (c.video == null && next.get() != null && !c.incoming) c.video = next.get();
        next.remove();
        Video v = c.video;
        if (v == null) return "";
        synchronized (v) {
            CallManager.Media o = v.offer;
            if (o == null) return v.on ? v.section(cm, v.codec != null ? List.of(v.codec) : codecs(s), v.wish) : v.mline ? v.refused() : "";
            int ans = v.answer, w = v.on ? v.wish : ans > 0 ? v.answerWish : s.videoAutoSend > 0 ? 3 : 2;
            CallInfo.Codec pick = CallManager.pick(codecs(s), o, true);
            boolean accept = pick != null && o.port > 0 && PhoneCore.isVideoReady() && (v.on || ans > 0 || ans == 0 && s.videoAutoAccept >= 0);
            String sec = v.refused();
            v.offer = null;
            v.waiting = null;
            v.answer = 0;
            v.on = accept;
            v.mline = true;
            if (accept) {
                v.wish = w;
                v.codec = pick;
                v.remoteIp = o.ip;
                v.remotePort = o.port;
                v.dir = reverse(bits(o.dir)) & w;
                sec = v.section(cm, List.of(pick), v.dir);
            } else if (o.port > 0) v.post(s, c, "refused");
            v.run(s, c);
            return sec;
        }
    }

    /** Takes the video of a remote SDP (CallManager.applySdp): an offer waits for our answer; an answer starts our offered video or refuses it. */
    static void onSdp(CallManager cm, CallInfo c, String sdp, boolean offer) {
        PhoneCore s = cm.settings;
        CallManager.Media m = video(sdp);
        Video v = c.video;
        if (v == null && (!offer || m == null)) return;
        if (v == null) c.video = v = new Video(false, 0);
        synchronized (v) {
            if (offer) {
                v.offer = m;
                if (v.waiting == null) v.answer = 0;
                if (m != null) v.remoteScreen = slides(sdp);
                if (m == null || m.port == 0) {
                    v.on = false;
                    v.mline = m != null;
                    v.run(s, c);
                } else if (!v.on && v.waiting == null) v.post(s, c, "incoming");
                return;
            }
            if (!v.on) return;
            CallInfo.Codec pick = m != null && m.port > 0 ? CallManager.pick(v.codec != null ? List.of(v.codec) : codecs(s), m, false) : null;
            if (pick == null) {
                v.on = false;
                v.mline = m != null;
                v.run(s, c);
                v.post(s, c, "refused");
                return;
            }
            v.codec = pick;
            v.remoteIp = m.ip;
            v.remotePort = m.port;
            v.remoteScreen = slides(sdp);
            v.dir = reverse(bits(m.dir)) & v.wish;
            v.run(s, c);
        }
    }

    /** A re-INVITE that offers new video waits (100 Trying) while video_autoaccept is 0, until the user chooses. */
    static boolean waits(CallManager cm, CallInfo c, SipStack.Msg req) {
        Video v = c.video;
        if (v == null) return false;
        synchronized (v) {
            if (v.offer == null || v.offer.port == 0 || v.on || v.answer != 0 || cm.settings.videoAutoAccept != 0 || !PhoneCore.isVideoReady()) return false;
            if (v.waiting == null) cm.respond(c, req, 100, "Trying");
            v.waiting = req;
            return true;
        }
    }

    /** Our re-INVITE with the call's SDP as it is now (audio unchanged); its answer starts or stops the video. */
    static boolean reinvite(CallManager cm, CallInfo c) {
        return cm.reinvite(c, c.localHold ? "sendonly" : "sendrecv", res -> {
            if (res.code < 300) {
                cm.applySdp(c, res.body, false);
                return;
            }
            Video v = c.video;
            synchronized (v) {
                if (!v.on) return;
                v.on = false;
                v.run(cm.settings, c);
                v.post(cm.settings, c, "refused");
            }
        });
    }

    // ---- the processes ----
    File sdpFile(PhoneCore s) { return new File(or(s.videoSdpFilePath, System.getProperty("java.io.tmpdir")), or(s.videoSdpFileName, "quarivia_video_" + localPort + ".sdp")); }
    /** Starts or stops the sender and the player as the negotiated video wants them (a changed stream restarts them). */
    synchronized void run(PhoneCore s, CallInfo c) {
        boolean live = on && codec != null && c.status != CallManager.IDLE && c.status != CallManager.FINISHED, was = alive(send) || alive(play);
        String key = remoteIp + ":" + remotePort + " " + localPort + " " + (codec == null ? "" : codec.name + codec.payload) + " " + screen;
        if (!key.equals(runKey)) {
            kill(send);
            send = play = kill(play);
        }
        runKey = key;
        if (!live || (dir & 1) == 0) send = kill(send);
        else if (!alive(send)) {
            Map<String, String> m = vars(s, this, c, screen ? 2 : 1, "");
            if (m.get("device").equals("\"\"")) fail(s, "no camera (video_device, video_fakeinput)");
            else send = launch(s, command(screen ? or(s.cmdVideoRecScreen, REC_SCREEN) : or(s.cmdVideoRecCamera, REC_CAMERA), m), screen ? "screen" : "camera");
        }
        if (!live || (dir & 2) == 0) play = kill(play);
        else if (!alive(play)) try {
            String pt = PhoneCore.intToStr(codec.payload), ip = remoteIp.length() > 0 ? remoteIp : "127.0.0.1";
            Files.write(sdpFile(s).toPath(), ("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + PhoneCore.appName + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=video " + localPort + " RTP/AVP " + pt
                + "\r\na=rtpmap:" + pt + " " + codec.name + "/90000\r\n" + (codec.name.equals("H264") ? "a=fmtp:" + pt + " packetization-mode=1\r\n" : "")).getBytes(StandardCharsets.UTF_8));
            play = launch(s, command(or(s.cmdVideoPlay, PLAY), vars(s, this, c, 0, or(s.videoTitleRemote, "Video " + c.peer))), "player");
        } catch (Throwable t) { s.logException(2, "video player", t); }
        if (was != (alive(send) || alive(play))) post(s, c, was ? "stop" : "start");
    }
    void post(PhoneCore s, CallInfo c, String event) {
        s.log(3, "EVENT,line " + PhoneCore.intToStr(c.line) + " video " + event);
        s.postNotification("VIDEO," + PhoneCore.intToStr(c.line) + "," + event + "," + CallManager.clean(c.peer) + "," + (screen || remoteScreen ? "screen" : "camera") + "," + DIRS[event.equals("incoming") && offer != null ? reverse(bits(offer.dir)) : dir], 520);
    }
    /** The call ended: its processes stop and its port is free again. */
    static void stop(CallInfo c) {
        Video v = c.video;
        if (v == null) return;
        synchronized (v) {
            v.on = false;
            v.offer = null;
            v.waiting = null;
            v.send = kill(v.send);
            v.play = kill(v.play);
            ports.remove(v.localPort);
        }
    }

    // ---- the API ----
    static boolean peerIs(CallInfo c, String peer) { return peer.length() < 1 || c.peer.equalsIgnoreCase(peer) || peer.toLowerCase(Locale.ROOT).replaceFirst("^sips?:", "").startsWith(c.peer.toLowerCase(Locale.ROOT) + "@"); }
    /** A video call (or screen share) with the peer: added to the call with it (empty peer: the current call), else a new call. */
    static boolean call(PhoneCore s, String peer, boolean screen) {
        String p = peer == null ? "" : peer.trim();
        if (!ready(s)) return false;
        CallManager cm = s.callManager;
        CallInfo c = cm.find(-1, CallManager.INCALL);
        for (CallInfo x : cm.all(CallManager.INCALL)) if (p.length() > 0 && (c == null || !peerIs(c, p)) && peerIs(x, p)) c = x;
        if (c != null && peerIs(c, p)) return add(s, c, screen, screen ? 1 : 3);
        if (p.length() < 1) return fail(s, "no peer to call");
        next.set(new Video(screen, screen ? 1 : 3));
        try {
            return cm.dial(-1, p, "sendrecv") != null;
        } finally { next.remove(); }
    }
    /** Adds video (camera or screen) with the direction bits to a call in progress: a re-INVITE. */
    static boolean add(PhoneCore s, CallInfo c, boolean screen, int wish) {
        if (!ready(s)) return false;
        if (c == null) return fail(s, "no call on that line");
        if (c.video == null) c.video = new Video(screen, 0);
        Video v = c.video;
        boolean was;
        synchronized (v) {
            was = v.on;
            v.on = v.mline = true;
            v.screen = screen;
            v.wish = wish;
        }
        if (reinvite(s.callManager, c)) return true;
        v.on = was;
        return fail(s, "line " + PhoneCore.intToStr(c.line) + " is busy with another re-INVITE");
    }
    /** Stops the video of a call (direction 1: only sending, 3: only receiving, else all): a re-INVITE. */
    static boolean stopVideo(PhoneCore s, CallInfo c, int direction) {
        Video v = c == null ? null : c.video;
        if (v == null || !v.on) return fail(s, "no video on that line");
        synchronized (v) {
            v.wish = direction == 1 || direction == 3 ? v.wish & ~(direction == 1 ? 1 : 2) : 0;
            v.on = v.wish != 0;
            v.dir &= v.wish;
            v.run(s, c);
        }
        return reinvite(s.callManager, c);
    }
    /** The call whose video offer waits for the user's choice (peer empty: any). */
    static CallInfo pending(PhoneCore s, String peer) {
        for (CallInfo c : s.callManager.all(CallManager.BUSY)) {
            Video v = c.video;
            if (v != null && v.offer != null && v.offer.port > 0 && !v.on && peerIs(c, peer == null ? "" : peer.trim())) return c;
        }
        return null;
    }
    /** The user's choice for a pending video offer (wish: the direction bits); a waiting re-INVITE is answered now. */
    static boolean answer(PhoneCore s, CallInfo c, boolean accept, int wish) {
        Video v = c == null ? null : c.video;
        if (v == null) return fail(s, "no video offer to answer");
        SipStack.Msg w;
        synchronized (v) {
            v.answer = accept ? 1 : -1;
            v.answerWish = wish;
            w = v.waiting;
        }
        if (w != null) s.callManager.onReInvite(w);
        return true;
    }
    /** API_VideoAccept: the pending offer is accepted or refused; remember keeps the choice for later offers (video_autoaccept). */
    static boolean accept(PhoneCore s, int accept, String dir, boolean remember) {
        if (remember) s.saveInt("video_autoaccept", s.videoAutoAccept = accept > 0 ? 1 : -1);
        CallInfo c = pending(s, "");
        return c != null ? answer(s, c, accept > 0, bits(dir)) : remember || fail(s, "no video offer to answer");
    }
    /** The remote video address:port of a call; incoming: of the video offered to us while it waits. */
    static String endpoint(CallInfo c, boolean incoming) {
        Video v = c == null ? null : c.video;
        if (v == null) return "";
        CallManager.Media o = v.offer;
        if (incoming && o != null && o.port > 0) return o.ip + ":" + o.port;
        return v.on && v.remotePort > 0 ? v.remoteIp + ":" + v.remotePort : "";
    }
    /** The local camera alone: type 2 as it is sent (cmd_video_play_self_stream), 0 stops it, else as it comes (cmd_video_play_self). */
    static boolean preview(PhoneCore s, int line, int type) {
        Process old = previews.remove(s);
        kill(old);
        if (type == 0) return old != null;
        if (!ready(s)) return false;
        Map<String, String> m = vars(s, null, null, 1, type == 2 ? or(s.videoTitleLocalStream, "Preview") : or(s.videoTitleLocalDirect, "Preview"));
        m.put("line", PhoneCore.intToStr(line));
        Process p = launch(s, command(type == 2 ? or(s.cmdVideoPlaySelfStream, PLAY_SELF_STREAM) : or(s.cmdVideoPlaySelf, PLAY_SELF), m), "preview");
        if (p != null) previews.put(s, p);
        return p != null;
    }
}
