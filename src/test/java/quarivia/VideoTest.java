/*
 * Tests video calls, adding and stopping video within an audio call, and screen sharing between
 * two phones registered as 1001 and 1002, then SDP handling and ffmpeg command lines without any
 * network. The cameras are ffmpeg's test source and the screen is X display :42, where an Xvfb is
 * started if no server answers. Each player writes one line per received frame to
 * play<localport>.crc in the shared home, and frames() counts those lines as proof that media
 * flowed. @BeforeEach drains notifications and deletes the frame files; @AfterEach hangs up on
 * both phones and waits until no call is active or pending, so every test starts idle.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.Phones.*;

import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Video calls and screen sharing between 1001 (p1) and 1002 (p2) on kamailio (127.0.0.1:5060), with ffmpeg:
 * the camera is ffmpeg's test source, the player an ffmpeg that writes a line per received frame to a file.
 */
class VideoTest {
    @TempDir static Path home;
    static QuariVia p1, p2;
    static Process xvfb;

    static QuariVia start(int n) throws Exception {
        // Ports come from n so the two phones never collide: phone 1 gets SIP 15300, API 19800,
        // RTP 26600 and video 26100, and phone 2 gets 15301, 19801, 26700 and 26200. The 261xx and
        // 262xx endpoint patterns in the tests rely on these video ports. With video_autoaccept=0
        // the tests accept video themselves.
        QuariVia q = registered(home, n, 15299 + n, 19799 + n, "rtpport=" + (26500 + 100 * n), "video_port=" + (26000 + 100 * n),
            "video_fakeinput=true", "video_autoaccept=0", "video_autosend=1", "video_screen_mrl=:42", "video_vwidth=320", "video_vheight=240",
            "video_sdpfilepath=" + home,
            "cmd_video_play={ffmpeg} -loglevel error -protocol_whitelist file,udp,rtp -i {sdpfile} -f framecrc -flush_packets 1 " + home + "/play{localport}.crc");
        // Setup fails at once when ffmpeg cannot be used, rather than every test timing out.
        assertTrue(PhoneCore.isVideoReady(), "ffmpeg not found");
        return q;
    }

    /** An X server answers on display :42 (a socket file alone may be left from an ended one). */
    static boolean displayUp() {
        // Connecting tells a live server from a leftover socket file, and any failure counts as
        // down.
        try (SocketChannel c = SocketChannel.open(UnixDomainSocketAddress.of("/tmp/.X11-unix/X42"))) { return true; } catch (Exception e) { return false; }
    }

    @BeforeAll
    static void startPhones() throws Exception {
        if (!displayUp()) {
            // Discarding the output keeps the process from blocking on a pipe that nobody reads.
            xvfb = new ProcessBuilder("Xvfb", ":42", "-screen", "0", "640x480x24").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The test waits until the new server accepts connections before any phone starts.
            waitFor("Xvfb on :42", VideoTest::displayUp);
        }
        p1 = start(1);
        p2 = start(2);
    }

    @AfterAll
    static void stopPhones() {
        for (QuariVia q : new QuariVia[] {p1, p2}) {
            q.API_Unregister(1);
            q.common.sipStack.stop();
            if (q.wpapi != null) q.wpapi.stop();
        }
        if (xvfb != null) xvfb.destroy();
    }

    @BeforeEach
    void fresh() throws Exception {
        for (QuariVia q : new QuariVia[] {p1, p2}) q.common.takeNotifications();
        // Ports, and so file names, repeat from test to test, so old frame files are deleted for
        // frames() to count only this test's frames.
        try (DirectoryStream<Path> d = Files.newDirectoryStream(home, "play*.crc")) { for (Path f : d) Files.delete(f); }
    }

    @AfterEach
    void hangUp() {
        p1.API_Hangup(-2, "");
        p2.API_Hangup(-2, "");
        // The wait covers pending as well as active calls, so a call left ringing cannot leak into
        // the next test.
        waitFor("no calls", () -> !p1.common.isCallActive() && !p2.common.isCallActive() && !p1.common.isCallPending() && !p2.common.isCallPending());
    }

    /**
     * Matches any substring, so a short text such as VIDEO,1,incoming,1001,screen also matches a
     * longer notification.
     */
    static void waitNote(QuariVia q, String text) { waitFor(text + " in " + notes(q), () -> notes(q).contains(text)); }

    /** The frames that the player of the phone whose video is at endpoint "ip:port" wrote. */
    static long frames(String endpoint) {
        try {
            // The file name uses the port after the colon, and lines starting with # are skipped
            // so only frame lines count; a missing file reads as 0, which keeps waitFor polling.
            return Files.readAllLines(home.resolve("play" + endpoint.split(":")[1] + ".crc")).stream().filter(l -> !l.startsWith("#")).count();
        } catch (Exception e) { return 0; }
    }
    static Video video(QuariVia q) { return q.common.callManager.lineCall(1).video; }

    static void audioCall() {
        assertTrue(p1.API_Call(-1, "1002", -1, 2, 2));
        waitFor("ringing", () -> p2.API_GetLineStatus(1) == CallManager.INCOMING);
        // A plain audio call must show no incoming video, so in the tests that follow any video
        // comes from the later offer.
        assertFalse(p2.API_IsIncomingVideo());
        assertTrue(p2.API_Accept(-1, -1, 0, -2, -2));
        waitFor("connected", () -> p1.API_IsInCall() && p2.API_IsInCall());
    }

    // ---- video between the phones ----

    @Test
    void videoCallSendsEachCameraToTheOtherPlayer() {
        assertTrue(p1.API_SoftphoneVideoCall("1002"));
        waitFor("ringing", () -> p2.API_GetLineStatus(1) == CallManager.INCOMING);
        assertTrue(p2.API_IsIncomingVideo());
        // Before accepting, p2 already knows the endpoint 1001's video comes from, a port in p1's
        // 261xx range.
        assertTrue(p2.API_GetIncomingVideoEndpoint(1).matches("127\\.0\\.0\\.1:261\\d\\d"), p2.API_GetIncomingVideoEndpoint(1));
        // Video is accepted before the call itself is.
        assertTrue(p2.API_VideoAccept(1, 2, false));
        assertTrue(p2.API_Accept(-1, -1, 0, -2, -2));
        waitNote(p1, "VIDEO,1,start,1002,camera,sendrecv");
        waitNote(p2, "VIDEO,1,start,1001,camera,sendrecv");
        // at2 is where p1 sends, which is p2's player, and at1 is where p2 sends; each port lies
        // in the receiving phone's own range.
        String at2 = p1.API_GetVideoEndpoint(1), at1 = p2.API_GetVideoEndpoint(1);
        assertTrue(at2.matches("127\\.0\\.0\\.1:262\\d\\d") && at1.matches("127\\.0\\.0\\.1:261\\d\\d"), at2 + " " + at1);
        // At least three frames at each player show that video flows in both directions.
        waitFor("frames at both players", () -> frames(at1) >= 3 && frames(at2) >= 3);
        // v is kept so its send and play processes can still be checked after the hangup.
        Video v = video(p2);
        p2.API_Hangup(-1, "");
        waitFor("processes ended", () -> !Video.alive(v.send) && !Video.alive(v.play) && !Video.alive(video(p1).play));
    }

    @Test
    void videoIsAddedToAnAudioCallAndStopped() {
        audioCall();
        // Video is added to the running call and reaches p2 as an incoming camera offer.
        assertTrue(p1.API_AddVideo(-1, 1, 2));
        waitNote(p2, "VIDEO,1,incoming,1001,camera,sendrecv");
        assertTrue(p2.API_IsIncomingVideo());
        assertTrue(p2.API_VideoAccept(1, 2, false));
        waitNote(p1, "VIDEO,1,start,1002,camera,sendrecv");
        waitNote(p2, "VIDEO,1,start,1001,camera,sendrecv");
        String at2 = p1.API_GetVideoEndpoint(1);
        waitFor("frames at 1002", () -> frames(at2) >= 3);
        assertTrue(p1.API_StopVideo(-1, 2));
        waitNote(p1, "VIDEO,1,stop,1002");
        waitNote(p2, "VIDEO,1,stop,1001");
        // Once video stops the endpoint is cleared, but the audio call goes on, as the last
        // assertion checks.
        assertEquals("", p1.API_GetVideoEndpoint(1));
        assertFalse(Video.alive(video(p2).send) || Video.alive(video(p2).play) || Video.alive(video(p1).send));
        assertTrue(p1.API_IsInCall() && p2.API_IsInCall());
    }

    @Test
    void screenIsSharedAcceptedThenASecondShareRefused() {
        audioCall();
        assertTrue(p1.API_ScreenShare("1002"));
        // p1 offers the share as sendonly, so p2 sees it as recvonly.
        waitNote(p2, "VIDEO,1,incoming,1001,screen,recvonly");
        assertTrue(p2.API_ScreenShareAccept("1001"));
        waitNote(p1, "VIDEO,1,start,1002,screen,sendonly");
        waitNote(p2, "VIDEO,1,start,1001,screen,recvonly");
        String at2 = p1.API_GetVideoEndpoint(1);
        waitFor("screen frames at 1002", () -> frames(at2) >= 3);
        // The sharing side starts no player for a sendonly share.
        assertNull(video(p1).play);
        assertTrue(p1.API_StopVideo(-1, 2));
        waitNote(p2, "VIDEO,1,stop,1001");
        // The stop's re-INVITE must finish before the second share is offered.
        waitFor("stop answered", () -> !p1.common.callManager.lineCall(1).reinvite);
        p1.common.takeNotifications();
        p2.common.takeNotifications();
        assertTrue(p1.API_SoftphoneScreenshare("1002"));
        waitNote(p2, "VIDEO,1,incoming,1001,screen");
        assertTrue(p2.API_ScreenShareReject("1001"));
        // After the rejection p1 gets a refused notice, has no endpoint and runs no send process.
        waitNote(p1, "VIDEO,1,refused,1002,screen");
        assertFalse(p2.API_IsIncomingVideo());
        assertEquals("", p1.API_GetVideoEndpoint(1));
        assertFalse(Video.alive(video(p1).send) || Video.alive(video(p2).play));
    }

    @Test
    void deviceListAndWrongInputs() {
        // The device list for argument 0 contains testsrc; for 1 it is empty.
        assertTrue(Arrays.asList(p1.API_GetVideoDeviceList(0, false).split("\r\n")).contains("testsrc"));
        assertEquals("", p1.API_GetVideoDeviceList(1, false));
        // Asking for the list also raises a VIDEODEVICES notification.
        waitNote(p1, "VIDEODEVICES,");
        assertTrue(p1.API_SetVideoDevice("testsrc"));
        assertEquals("testsrc", p1.API_GetVideoDevice());
        assertFalse(p1.API_SetVideoDevice("no such camera"));
        assertFalse(p1.API_AddVideo(2, 1, 2));
        assertFalse(p1.API_StopVideo(-1, 2));
        assertFalse(p1.API_VideoAccept(1, 2, false));
        assertFalse(p2.API_ScreenShareAccept("1001"));
        assertEquals("", p1.API_GetVideoEndpoint(2));
    }

    // ---- SDP and command lines ----

    @Test
    void videoOfferAnswerAndEndpoints() {
        // This CallManager is used without starting anything; only SDP building and parsing are
        // exercised.
        CallManager m = new PhoneCore().callManager;
        m.settings.videoH264Payload = 109;
        m.settings.videoPort = 26900;
        String vc = PhoneCore.vCodec;
        // vCodec is static, so it is restored in finally to leave other tests their codec order.
        PhoneCore.vCodec = "VP8,H264";
        try {
            CallInfo a = new CallInfo();
            a.video = new Video(false, 3);
            String offer = m.sdp(a, "sendrecv");
            // The offer follows vCodec order, with VP8 at 97 and H264 at the configured 109 plus
            // its fmtp line, on a port in the 269xx range.
            assertTrue(offer.matches("(?s).*\r\nm=video 269\\d\\d RTP/AVP 97 109\r\na=rtpmap:97 VP8/90000\r\na=rtpmap:109 H264/90000\r\na=fmtp:109 profile-level-id=42e01f;packetization-mode=1\r\na=sendrecv\r\n"), offer);
            // an answer: its first codec that we offered; the video's own c= line
            m.applySdp(a, "v=0\r\nc=IN IP4 10.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\nm=video 5002 RTP/AVP 109 97\r\nc=IN IP4 10.0.0.2\r\na=rtpmap:109 H264/90000\r\na=rtpmap:97 VP8/90000\r\na=recvonly\r\n", false);
            assertEquals("H264", a.video.codec.name);
            assertEquals("10.0.0.2:5002", Video.endpoint(a, false));
            assertEquals(1, a.video.dir);
            // an offer (a screen share): our first codec that it has, at its payload type; the session's c= line
            CallInfo b = new CallInfo();
            m.applySdp(b, "v=0\r\nc=IN IP4 10.0.0.3\r\nm=audio 4000 RTP/AVP 0\r\nm=video 6000 RTP/AVP 99 98\r\na=rtpmap:99 H264/90000\r\na=rtpmap:98 VP8/90000\r\na=sendonly\r\na=content:slides\r\n", true);
            assertEquals("10.0.0.3:6000", Video.endpoint(b, true));
            String answer = m.sdp(b, "sendrecv");
            // VP8 comes first in vCodec and the offer names it 98, so the answer lists only 98;
            // a=content:slides is echoed and sendonly becomes recvonly.
            assertTrue(answer.matches("(?s).*\r\nm=video 269\\d\\d RTP/AVP 98\r\na=rtpmap:98 VP8/90000\r\na=content:slides\r\na=recvonly\r\n"), answer);
            assertEquals("10.0.0.3:6000", Video.endpoint(b, false));
            // no common codec: refused with port 0, and the m= line stays (port 0) in later offers
            CallInfo d = new CallInfo();
            m.applySdp(d, "v=0\r\nc=IN IP4 10.0.0.3\r\nm=audio 4000 RTP/AVP 0\r\nm=video 6000 RTP/AVP 34\r\n", true);
            // The offer has no codec in common with ours, so the answer keeps the m= line with
            // port 0.
            assertTrue(m.sdp(d, "sendrecv").endsWith("a=sendrecv\r\nm=video 0 RTP/AVP 34\r\n"));
            assertTrue(m.sdp(d, "sendrecv").contains("\r\nm=video 0 RTP/AVP "));
            // a refusing answer ends our offered video
            m.applySdp(a, "v=0\r\nc=IN IP4 10.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\nm=video 0 RTP/AVP 109\r\n", false);
            assertFalse(a.video.on);
            assertEquals("", Video.endpoint(a, false));
        } finally { PhoneCore.vCodec = vc; }
    }

    @Test
    void commandLinesFromTheConfig() {
        PhoneCore s = new PhoneCore();
        // The paths with spaces show that templates are split into arguments before the values go
        // in, so each path stays a single argument.
        s.ffmpegExeName = "/opt/my ff/ffmpeg";
        s.videoFakeInput = "true";
        s.videoFps = 10;
        s.videoSdpFilePath = "/tmp/v d";
        Video v = new Video(false, 3);
        v.codec = new CallInfo.Codec("H264", 96, 90000, true);
        v.remoteIp = "10.0.0.2"; v.remotePort = 5002; v.localPort = 6000;
        s.cmdVideoRecCamera = "{ffmpeg} -f {informat} -i {device} -c:v {encoder} rtp://{remoteip}:{remoteport}?localport={localport} {sdpfile}";
        // With fake input, {informat} and {device} become lavfi and a 640x480 test source at the
        // fps, {encoder} expands to several H264 arguments, and {sdpfile} becomes
        // quarivia_video_<localport>.sdp in the SDP directory.
        assertEquals(List.of("/opt/my ff/ffmpeg", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=10", "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency",
            "-pix_fmt", "yuv420p", "-profile:v", "baseline", "-g", "20", "rtp://10.0.0.2:5002?localport=6000", "/tmp/v d/quarivia_video_6000.sdp"),
            Video.command(s.cmdVideoRecCamera, Video.vars(s, v, null, 1, "")));
        s.videoFakeInput = "";
        s.videoWebcamName = "/dev/video3";
        // Without fake input, the webcam path is used as the device, with the v4l2 format.
        assertEquals(List.of("-f", "v4l2", "-i", "/dev/video3"), Video.command("-f {informat} -i {device}", Video.vars(s, v, null, 1, "")));
        s.videoScreenMrl = ":42.0";
        // With the value 2 in vars and the REC_SCREEN template, the command grabs the X display at
        // the fps and ends with an RTP URL that has no localport.
        List<String> screen = Video.command(Video.REC_SCREEN, Video.vars(s, v, null, 2, ""));
        assertEquals(List.of("-f", "x11grab", "-framerate", "10", "-i", ":42.0"), screen.subList(4, 10));
        assertEquals("rtp://10.0.0.2:5002", screen.get(screen.size() - 1));
    }
}
