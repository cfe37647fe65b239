/*
 * Runs each phone's audio path inside one JVM. phone() builds a QuariVia with its own PhoneCore,
 * data directory and RTP port, and selects a named test sound device. call() opens RTP on both
 * ends and points each end at the other's local port over loopback. The tests then read the WAV
 * files the devices write: tail(), amp() and expect() turn them into per-frequency amplitudes and
 * poll until these fall in range, so every check waits for audio instead of sleeping a fixed time.
 * The last tests drive AudioQueue, G7221Codec, Rtp and CallChannel directly, without devices.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls' audio between phones in this JVM over 127.0.0.1 RTP, with the stand-in sound devices media-a, -b, -c. */
class MediaTest {
    /**
     * Static, so it is shared by every test in the class; each device's output WAV lives here,
     * which is why phone() deletes the old file before a new phone writes to it.
     */
    @TempDir static Path dir;

    /**
     * Runs once before any phone exists, so the device names, per-device tones and output paths
     * are already in the system properties when a device is selected: media-a gets 440 Hz and
     * a.wav, media-b 660 Hz and b.wav, media-c 880 Hz and c.wav.
     */
    @BeforeAll
    static void devices() {
        System.setProperty("quarivia.stubaudio.devices", "media-a,media-b,media-c");
        String[][] tones = { { "a", "440" }, { "b", "660" }, { "c", "880" } };
        for (String[] t : tones) {
            System.setProperty("quarivia.stubaudio.tone.media-" + t[0], t[1]);
            System.setProperty("quarivia.stubaudio.out.media-" + t[0], dir.resolve(t[0] + ".wav").toString());
        }
    }

    static QuariVia phone(String dev, int rtpPort) throws Exception {
        // substring(6) strips the media- prefix, so media-b maps to b.wav; deleting it means
        // tail() only ever sees audio from this phone.
        Files.deleteIfExists(dir.resolve(dev.substring(6) + ".wav"));
        QuariVia q = new QuariVia();
        q.common = new PhoneCore();
        q.common.dataDir = dir.toString() + File.separator;
        q.common.rtpPort = rtpPort;
        assertTrue(q.API_SetAudioDevice(-1, dev, 0));
        return q;
    }

    /** Both ends of a call between two phones, media started. */
    static CallInfo[] call(QuariVia x, QuariVia y, String codec) {
        CallInfo[] c = { new CallInfo(), new CallInfo() };
        QuariVia[] q = { x, y };
        for (int i = 0; i < 2; i++) {
            c[i].line = x.common.mediaCalls.size() + 1;
            // Picks the offered codec whose name matches; if none matches, codec stays unset.
            for (CallInfo.Codec k : Rtp.codecs(q[i].common)) if (k.name.equals(codec)) c[i].codec = k;
            // openRtp must return a positive value; it fills localRtpPort, which the second loop
            // needs for the other end.
            assertTrue(CallChannel.openRtp(q[i].common, c[i]) > 0);
        }
        for (int i = 0; i < 2; i++) {
            c[i].remoteRtpAddress = "127.0.0.1";
            // Each end sends to the other end's local port, so both ports must be open before
            // media starts; hence the two separate loops.
            c[i].remoteRtpPort = c[1 - i].localRtpPort;
            assertTrue(CallChannel.startMedia(q[i].common, c[i]));
        }
        return c;
    }

    /** The last seconds of a WAV file's channel (of channels). */
    static short[] tail(String name, int channels, int ch, double seconds) throws Exception {
        // A missing file reads as no samples, which expect() treats as not ready yet rather than
        // as an error.
        if (!Files.exists(dir.resolve(name))) return new short[0];
        byte[] b = Files.readAllBytes(dir.resolve(name));
        // Assumes a 44-byte header and 16-bit samples at 16000 Hz: with one channel and 0.2 s, n
        // is 3200 frames, or fewer if the file is shorter.
        int frames = (b.length - 44) / 2 / channels, n = Math.min(frames, (int) (16000 * seconds));
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // Picks frame frames - n + i and channel ch; for example, with 2 channels, ch 1 and
            // frame 10, the offset is 44 + 2 * 21 = 86.
            int o = 44 + 2 * ((frames - n + i) * channels + ch);
            // Little-endian: the low byte is masked to 0..255, while the high byte keeps its sign.
            s[i] = (short) (b[o] & 0xff | b[o + 1] << 8);
        }
        return s;
    }

    /** Amplitude of one frequency (Goertzel over whole 0.1 s blocks, so 440, 660, 880 and 1000 Hz do not mix). */
    static double amp(short[] s, double f) {
        // c is the filter coefficient for f at 16 kHz; s1 and s2 carry the last two filter states.
        double c = 2 * Math.cos(2 * Math.PI * f / 16000), s1 = 0, s2 = 0;
        // Rounds down to whole 1600-sample blocks: 3200 stays 3200, 2500 becomes 1600, and under
        // 1600 becomes 0, which returns 0. At 16 kHz, 1600 samples hold 44 cycles of 440 Hz and
        // 100 cycles of 1000 Hz.
        int n = s.length / 1600 * 1600;
        for (int i = 0; i < n; i++) {
            double s0 = s[i] + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // 2 * sqrt(power) / n scales the result to the peak amplitude of a pure sine, so a sine of
        // amplitude 10000 reads about 10000.
        return n < 1 ? 0 : 2 * Math.sqrt(s1 * s1 + s2 * s2 - c * s1 * s2) / n;
    }

    /** Waits (4 s at most) until the last 0.2 s of a file's channel hold each frequency at an amplitude from lo to hi. */
    static void expect(String file, int channels, int ch, double... freqLoHi) throws Exception {
        String got = "";
        // Polls every 100 ms for up to 4 s; got keeps the last reading for the failure message.
        for (long end = PhoneCore.now() + 4000; PhoneCore.now() < end; PhoneCore.sleep(100)) {
            short[] s = tail(file, channels, ch, 0.2);
            // Requires the full 0.2 s (3200 samples), so a short or missing file never passes a
            // low upper bound by reading as silence.
            boolean ok = s.length == 3200;
            got = "";
            // freqLoHi holds triples of frequency, lowest and highest amplitude; every triple must
            // match in the same reading.
            for (int i = 0; i < freqLoHi.length; i += 3) {
                double a = amp(s, freqLoHi[i]);
                ok &= a >= freqLoHi[i + 1] && a <= freqLoHi[i + 2];
                got += " " + (int) freqLoHi[i] + " Hz: " + (int) a;
            }
            if (ok) return;
        }
        fail(file + got);
    }

    static void stop(QuariVia... q) {
        // Stops media on every call of every given phone; used in finally blocks so the calls end
        // even when an assertion fails.
        for (QuariVia p : q) for (CallInfo c : p.common.mediaCalls) CallChannel.stopMedia(p.common, c);
    }

    @Test
    void callCarriesToneMuteVolumeSoundAndDtmfAndRecordingIsRefused() throws Exception {
        // Writes one second of a 1000 Hz sine of amplitude 8000 at 8000 Hz mono: 8000 two-byte
        // samples fill the 16000-byte buffer.
        Path sound = dir.resolve("1k.wav");
        RandomAccessFile w = Rtp.wavOpen(sound.toString(), 8000, 1);
        byte[] pcm = new byte[16000];
        for (int i = 0; i < 8000; i++) Rtp.setSample(pcm, i, (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000)));
        Rtp.wavWrite(w, pcm, 0, pcm.length);
        w.close();
        // The same checks run once per codec, each time with fresh phones on the same ports.
        for (String codec : new String[] { "PCMU", "G7221" }) {
            QuariVia a = phone("media-a", 24000), b = phone("media-b", 24100);
            try {
                call(a, b, codec);
                // Refused while the call is up; the checks after the call confirm that nothing was
                // recorded.
                assertFalse(b.API_VoiceRecord(1, 1, "rec.wav", -1), "recording needs a licence");
                // b's file must carry a's 440 Hz tone, and a's file b's 660 Hz tone.
                expect("b.wav", 1, 0, 440, 9000, 11000);
                expect("a.wav", 1, 0, 660, 9000, 11000);
                assertTrue(a.API_IsSpeaking());
                // Volume 50 halves what b's file shows, from 9000..11000 to 4500..5500.
                assertTrue(b.API_SetVolume(1, 50, -2));
                expect("b.wav", 1, 0, 440, 4500, 5500);
                assertTrue(a.API_Mute(-1, true, 0));
                assertTrue(a.API_IsMuted(-1));
                // With a muted, no more than 100 of its tone reaches b.
                expect("b.wav", 1, 0, 440, 0, 100);
                // A missing sound file is refused; the 1000 Hz file from above is then played into
                // the call.
                assertFalse(a.API_PlaySound(1, "none.wav", 0, true, false, true, -1, "", false));
                assertTrue(a.API_PlaySound(1, sound.toString(), 1, true, false, true, -1, "", false));
                expect("b.wav", 1, 0, 1000, 3200, 4800);
                if (codec.equals("PCMU")) {
                    // Empties b's notifications so only this step's DTMF events are counted.
                    b.common.takeNotifications();
                    a.common.mediaCalls.get(0).sessionChannel.sendDtmf("5#");
                    String n = "";
                    for (int i = 0; i < 40 && !n.contains("DTMF,1,#"); i++, PhoneCore.sleep(100)) n += b.common.takeNotifications();
                    PhoneCore.sleep(200);
                    n += b.common.takeNotifications();
                    assertTrue(n.contains("DTMF,1,5,") && n.contains("DTMF,1,#,") && n.split("DTMF,").length == 3, n);
                }
            } finally { stop(a, b); }
            // After stopping, b lists no recording and no rec.wav exists, so the refused request
            // left nothing behind.
            assertTrue(b.common.recFiles.isEmpty());
            assertFalse(dir.resolve("rec.wav").toFile().exists());
        }
    }

    @Test
    void recordingUploadsToTheConfiguredAddress() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the upload
        // address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> got = new ArrayList<>();
        http.createContext("/rec", x -> {
            // Each upload is recorded as its query string and body length; the reply carries no
            // body.
            got.add(x.getRequestURI().getQuery() + " " + x.getRequestBody().readAllBytes().length);
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        http.start();
        QuariVia a = phone("media-a", 24300);
        // A 100-byte file listed as a recording, so the upload must carry exactly those bytes.
        Files.write(dir.resolve("up.wav"), new byte[100]);
        a.common.recFiles.add(dir.resolve("up.wav").toString());
        a.common.setVoiceRecUpload("http://127.0.0.1:" + http.getAddress().getPort() + "/rec");
        assertTrue(a.API_RecFiles_Upload());
        http.stop(0);
        // Expects one request naming the file and carrying all 100 bytes.
        assertEquals(List.of("filename=up.wav 100"), got);
        assertTrue(a.API_RecFiles_Del());
        assertFalse(dir.resolve("up.wav").toFile().exists());
        // Once the file is deleted, another upload returns false.
        assertFalse(a.API_RecFiles_Upload());
    }

    @Test
    void conferenceEachPartyHearsTheOthers() throws Exception {
        // a calls b with PCMU and c with G.722.1, then joins both calls into one conference.
        QuariVia a = phone("media-a", 24400), b = phone("media-b", 24500), c = phone("media-c", 24600);
        try {
            call(a, b, "PCMU");
            call(a, c, "G7221");
            assertTrue(a.API_ConfEx(-1, "", true, -1));
            // Each party hears the two others' tones and almost none of its own: a gets 660 and
            // 880 Hz, and 440 Hz at most 500.
            expect("a.wav", 1, 0, 660, 5000, 11000, 880, 5000, 11000, 440, 0, 500);
            expect("b.wav", 1, 0, 440, 5000, 11000, 880, 5000, 11000, 660, 0, 500);
            expect("c.wav", 1, 0, 440, 5000, 11000, 660, 5000, 11000, 880, 0, 500);
        } finally { stop(a, b, c); }
    }

    @Test
    void wrongDeviceNameIsRefused() throws Exception {
        QuariVia a = phone("media-a", 24700);
        // A failed selection keeps the current device, and the list still offers every configured
        // name.
        assertFalse(a.API_SetAudioDevice(0, "no such device", 1));
        assertEquals("media-a", a.API_GetAudioDevice(0));
        assertTrue(a.API_GetAudioDeviceList(-1).contains("media-c"));
    }

    /**
     * A flood past maxQueueSize: checkOverflow keeps the newest 4 packets (peer version below 12), audio flows on.
     * A scheduled drop that would keep more than the queue holds drops nothing.
     */
    @Test
    void queueOverflowDropsAsCheckOverflowSays() {
        PhoneCore p = new PhoneCore();
        AudioQueue q = new CallChannel(p, new CallInfo()).playQueue;
        // Packets 0..120 are accepted and 121..129 refused.
        for (int i = 0; i < 130; i++) assertEquals(i <= 120, q.addPacket(new AudioPacket(new byte[640], 640, 0, i, false, false, 0)));
        // The first read after the flood returns null and leaves only 117..120.
        assertNull(q.nextPacket());
        assertEquals(4, q.packetCount());
        assertEquals(117, q.nextPacket().seq);
        // A jump to sequence 500 is queued behind the kept packets without dropping any.
        q.addPacket(new AudioPacket(new byte[640], 640, 0, 500, false, false, 0));
        for (int s : new int[] { 118, 119, 120, 500 }) assertEquals(s, q.nextPacket().seq);
        for (int i = 600; i < 605; i++) q.addPacket(new AudioPacket(new byte[640], 640, 0, i, false, false, 0));
        assertEquals(600, q.nextPacket().seq);
        q.scheduleDrop(10, 0);
        // After the scheduled drop one read returns null, yet 601..604 all still come out, so
        // nothing was dropped.
        assertNull(q.nextPacket());
        for (int s : new int[] { 601, 602, 603, 604 }) assertEquals(s, q.nextPacket().seq);
    }

    /** Nine G.722.1 codecs open at once each have their own handle; a tenth is refused until one of them closes. */
    @Test
    void g7221CodecsOpenAtOnceDoNotShareAHandle() {
        PhoneCore p = new PhoneCore();
        List<G7221Codec> open = new ArrayList<G7221Codec>();
        // The first initCodec argument alternates between 0 and 1; all nine codecs must open.
        for (int i = 0; i < 9; i++) {
            open.add(new G7221Codec(p));
            assertTrue(open.get(i).initCodec(i % 2, 24000, 16000));
        }
        G7221Codec tenth = new G7221Codec(p);
        assertFalse(tenth.initCodec(1, 24000, 16000));
        // Closing the fifth codec frees its handle for the tenth.
        assertTrue(open.get(4).closeCodec());
        assertTrue(tenth.initCodec(1, 24000, 16000));
        byte[] out = new byte[60];
        // 640 bytes are 320 16-bit samples, 20 ms at 16000 Hz; at 24000 bit/s that is 480 bits,
        // the 60 bytes returned.
        assertEquals(60, tenth.encode(new byte[640], 640, out));
        // Closes every codec so their handles are free for other tests.
        for (G7221Codec c : open) c.closeCodec();
        tenth.closeCodec();
    }

    /** Offered codecs: PCMU, PCMA, G.722.1 by default; prefcodec first; codec restricts and orders. */
    @Test
    void codecOrder() {
        PhoneCore p = new PhoneCore();
        // codec and prefCodec are static, so they are saved and restored for the other tests.
        String[] saved = { PhoneCore.codec, PhoneCore.prefCodec };
        try {
            List<String> got = new ArrayList<>();
            for (String[] cfg : new String[][] { { "", "" }, { "", "g722.1" }, { "pcma,pcmu", "" } }) {
                PhoneCore.codec = cfg[0];
                PhoneCore.prefCodec = cfg[1];
                for (CallInfo.Codec c : Rtp.codecs(p)) got.add(c.name + "/" + c.payload);
            }
            // The default order is PCMU, PCMA, G7221; g722.1 as preferred moves G7221 first;
            // pcma,pcmu keeps only those two, in that order; telephone-event/101 ends every list.
            assertEquals(List.of("PCMU/0", "PCMA/8", "G7221/121", "telephone-event/101", "G7221/121", "PCMU/0", "PCMA/8",
                "telephone-event/101", "PCMA/8", "PCMU/0", "telephone-event/101"), got);
        } finally { PhoneCore.codec = saved[0]; PhoneCore.prefCodec = saved[1]; }
    }

    /** With plc, lost packets are concealed (up to 5), repeated and late ones dropped, a long jump starts anew. */
    @Test
    void sequenceGaps() {
        PhoneCore p = new PhoneCore();
        p.plc = true;
        CallChannel ch = new CallChannel(p, new CallInfo());
        // 65534, 65535 and 2 are taken, wrapping past 65535 with 0 and 1 lost and concealed; the
        // second 2 is a repeat and 1 is late, so both are refused; 100 is a long jump and is taken
        // as a fresh start.
        int[] seqs = { 65534, 65535, 2, 2, 1, 100 };
        boolean[] taken = { true, true, true, false, false, true };
        for (int i = 0; i < seqs.length; i++) assertEquals(taken[i], ch.decodeFrame(new byte[160], 160, 0, true, seqs[i], false, false, 0));
        // Six queued: 65534, 65535, two concealed frames, 2 and 100.
        assertEquals(6, ch.playQueue.packetCount());
    }

    @Test
    void rtpHeaderBuildAndParse() {
        byte[] b = new byte[100], ext = { (byte) 0xbe, (byte) 0xde, 0, 1, 1, 2, 3, 4 };
        // 12 header bytes, the 8-byte extension and 3 payload bytes make 23.
        int n = Rtp.build(b, 8, true, 65535, 0xfffffff0L, 0x12345678, ext, new byte[] { 9, 8, 7 }, 3);
        assertEquals(23, n);
        // 0x90 is version 2 with the extension bit set, 0x88 is the marker bit with payload type
        // 8, then come sequence 65535, the timestamp and the SSRC, big-endian.
        assertEquals("90 88 ff ff ff ff ff f0 12 34 56 78", String.format("%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x",
            b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11]));
        AudioPacket p = Rtp.parse(b, n);
        assertTrue(p.marker && p.flags == 8 && p.seq == 65535 && p.stamp == 0xfffffff0L && p.length == 3 && p.data[0] == 9);
        byte[] padded = { (byte) 0xa1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 5, 6, 0, 3 };  // one CSRC, 3 bytes padding
        // 0xa1 sets version 2, padding and one CSRC: 12 header bytes plus 4 CSRC bytes, then 5, 6,
        // 0, 3, whose last byte strips 3 bytes and leaves the single payload byte 5.
        p = Rtp.parse(padded, padded.length);
        assertTrue(p.length == 1 && p.data[0] == 5 && !p.marker && p.seq == 1);
        // First byte 0x40 means version 1, so parse returns null.
        assertNull(Rtp.parse(new byte[] { 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, 13));
    }
}
