package quarivia;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import javax.sound.sampled.*;

/*
 * Receive and play side of a call's media. How a call uses the media:
 *   CallChannel.openRtp(phone, info)    binds info.rtpSocket on rtpport or the next free ports; info.localRtpPort goes in the SDP
 *   Rtp.codecs(phone)                   the codecs to offer, in the configured order (telephone-event last)
 *   then from the SDP set info.remoteRtpAddress, info.remoteRtpPort, info.codec (the answer's choice) and info.dtmfPayload
 *   CallChannel.startMedia(phone, info) starts this side and the SessionChannel (info.callChannel, info.sessionChannel)
 *   info.sessionChannel.sendDtmf("12#") RFC 4733 events; received ones are posted as DTMF,<line>,<digit>
 *   CallChannel.stopMedia(phone, info)  stops both sides, ends a recording and closes the socket
 * One side alone (e.g. hold): new CallChannel(phone, info).start() / stop(), the same for SessionChannel.
 * Path: RTP socket -> AudioPacket -> PLAY_DECODE queue (decodeFrame) -> PLAY_IO queue (playFrame) -> sound device.
 * Inside, PCM is 16 kHz 16-bit mono, 640 bytes per 20 ms; G.711 is resampled from and to 8 kHz.
 */
public class CallChannel {
    PhoneCore phone = null;
    CallInfo clientInfo = null;
    AudioQueue decodeQueue, playQueue;
    volatile boolean running = false, reopen = false;
    SourceDataLine speaker = null;
    long speakerRetry = 0, lastDtmf = -1;
    G7221Codec g7221 = null;
    int g7221Rate = 0, lastSeq = -1;
    byte[] lastFrame = null;
    final int[] g711Last = new int[1];
    // conference: decoded frames kept for each consumer (the other parties' sessions, the local player)
    final Map<Object, ConcurrentLinkedDeque<byte[]>> taps = new ConcurrentHashMap<>();

    CallChannel(PhoneCore phone, CallInfo info) {
        this.phone = phone;
        clientInfo = info;
        decodeQueue = new AudioQueue(this, null, AudioQueue.PLAY_DECODE_TYPE);
        playQueue = new AudioQueue(this, null, AudioQueue.PLAY_IO_TYPE);
    }

    void log(int level, String text) { phone.log(level, text + " [line " + PhoneCore.intToStr(clientInfo.line) + "]"); }

    static boolean startMedia(PhoneCore p, CallInfo info) {
        try {
            if (info.callChannel == null) {
                info.callChannel = new CallChannel(p, info);
                if (!info.callChannel.start()) return false;
            }
            if (info.sessionChannel == null) (info.sessionChannel = new SessionChannel(p, info)).start();
            if (p.voiceRecording > 0 || p.recordNextCall) {
                p.recordNextCall = false;
                startRecording(p, info, "");
            }
            return true;
        } catch (Throwable t) { p.logException(2, "startMedia", t); }
        return false;
    }

    static void stopMedia(PhoneCore p, CallInfo info) {
        if (info.sessionChannel != null) info.sessionChannel.stop();
        if (info.callChannel != null) info.callChannel.stop();
        info.sessionChannel = null;
        info.callChannel = null;
        stopRecording(p, info);
        p.mediaCalls.remove(info);
        if (info.rtpSocket != null) info.rtpSocket.close();
        info.rtpSocket = null;
    }

    /** Binds the call's RTP socket on rtpport, else on the next ports (any port when rtpport is 0); returns the port or -1. */
    static synchronized int openRtp(PhoneCore p, CallInfo info) {
        if (info.rtpSocket != null) return info.localRtpPort;
        for (int i = 0; i < 100; i++) {
            try {
                info.rtpSocket = new DatagramSocket(p.rtpPort > 0 ? p.rtpPort + 2 * i : 0);
                info.rtpSocket.setSoTimeout(200);
                return info.localRtpPort = info.rtpSocket.getLocalPort();
            } catch (Throwable t) { if (p.rtpPort <= 0) break; }
        }
        p.log(2, "ERROR,no free RTP port from " + PhoneCore.intToStr(p.rtpPort));
        return -1;
    }

    boolean start() {
        if (openRtp(phone, clientInfo) < 0) return false;
        running = true;
        decodeQueue.start();
        playQueue.start();
        PhoneCore.daemon(this::receive, "RtpReceive").start();
        if (!phone.mediaCalls.contains(clientInfo)) phone.mediaCalls.add(clientInfo);
        log(3, "EVENT,RTP receive started on port " + PhoneCore.intToStr(clientInfo.localRtpPort));
        return true;
    }

    void stop() {
        running = false;
        decodeQueue.shutdown();
        playQueue.shutdown();
        synchronized (this) {
            if (speaker != null) speaker.close();
            speaker = null;
        }
        if (g7221 != null) g7221.closeCodec();
    }

    // receiver thread: each RTP packet goes to the decode queue
    void receive() {
        byte[] b = new byte[2048];
        DatagramPacket dp = new DatagramPacket(b, b.length);
        DatagramSocket s = clientInfo.rtpSocket;
        while (running && s != null && !s.isClosed()) {
            try {
                dp.setLength(b.length);
                s.receive(dp);
                AudioPacket p = Rtp.parse(b, dp.getLength());
                if (p == null) continue;
                if (clientInfo.remoteRtpPort <= 0) {  // symmetric RTP: answer to where the sound comes from
                    clientInfo.remoteRtpAddress = dp.getAddress().getHostAddress();
                    clientInfo.remoteRtpPort = dp.getPort();
                }
                decodeQueue.addPacket(p);
            } catch (SocketTimeoutException e) {
            } catch (Throwable t) { if (running && !s.isClosed()) log(3, "WARNING,RTP receive " + t); }
        }
    }

    /** PLAY_DECODE stage: telephone events, late and repeated packets dropped, lost ones concealed, codec by payload type. */
    boolean decodeFrame(byte[] data, int len, long stamp, boolean valid, int seq, boolean marker, boolean silent, int pt) {
        if (!valid || len < 1) return false;
        if (pt == clientInfo.dtmfPayload) {
            dtmfEvent(data, len, stamp);
            return true;
        }
        if (lastSeq >= 0) {
            int gap = (seq - lastSeq) & 0xffff;
            if (gap == 0 || gap >= 0x8000) return false;
            // with plc, up to 5 lost packets: the last frame again, softer each time; a longer gap starts anew
            for (int i = 1; i < gap && gap <= 6 && lastFrame != null && phone.plc; i++) {
                byte[] f = lastFrame.clone();
                Rtp.scale(f, f.length, 100 / (i + 1));
                playQueue.addPacket(new AudioPacket(f, f.length, stamp, lastSeq + i, false, true, pt));
            }
        }
        lastSeq = seq;
        byte[] pcm = decode(pt, data, len);
        if (pcm == null) return false;
        lastFrame = pcm;
        Recorder r = clientInfo.recorder;
        if (r != null) r.add(true, pcm);
        return playQueue.addPacket(new AudioPacket(pcm, pcm.length, stamp, seq, marker, silent, pt));
    }

    byte[] decode(int pt, byte[] data, int len) {
        String c = Rtp.codecName(phone, clientInfo, pt);
        if (c.equals("PCMU") || c.equals("PCMA")) return Rtp.decodeG711(c.equals("PCMA"), data, len, g711Last);
        if (!c.equals("G7221")) return null;
        int rate = len % 60 == 0 ? 24000 : 32000;  // 60 or 80 bytes per frame
        if (g7221 == null || g7221Rate != rate) {
            if (g7221 != null) g7221.closeCodec();
            g7221 = new G7221Codec(phone);
            g7221Rate = rate;
            g7221.initCodec(0, rate, 16000);
        }
        byte[] out = new byte[len / (rate / 400) * Rtp.FRAME];
        int n = g7221.decode(data, len, out);
        return n > 0 ? Arrays.copyOf(out, n) : null;
    }

    void dtmfEvent(byte[] d, int len, long stamp) {
        if (len < 4 || (d[1] & 0x80) == 0 || stamp == lastDtmf || d[0] < 0 || d[0] > 15) return;
        lastDtmf = stamp;
        String digit = Rtp.EVENTS.substring(d[0], d[0] + 1);
        log(3, "EVENT,DTMF received " + digit);
        phone.postNotification("DTMF," + PhoneCore.intToStr(clientInfo.line) + "," + digit, 601);
    }

    /** PLAY_IO stage: conference mix, speaker mute and volume, then the sound device. */
    void playFrame(byte[] data, int len, boolean marker) {
        byte[] f = Arrays.copyOf(data, len);
        if (clientInfo.conference) {
            for (ConcurrentLinkedDeque<byte[]> q : taps.values()) {
                q.add(f);
                while (q.size() > 25) q.poll();  // at most 0.5 s behind
            }
            CallChannel first = null;
            for (CallInfo c : phone.mediaCalls) if (c.conference && c.callChannel != null && first == null) first = c.callChannel;
            if (first != this) return;  // the first party's channel plays the mix of all parties
            f = f.clone();
            for (CallInfo c : phone.mediaCalls) if (c.conference && c.callChannel != null && c.callChannel != this) Rtp.mix(f, len, c.callChannel.take(this));
        }
        if (phone.speakerMuted || clientInfo.speakerMuted) Arrays.fill(f, (byte) 0);
        else if (phone.speakerVolume != 100) Rtp.scale(f, len, phone.speakerVolume);
        synchronized (this) {
            if (reopen && speaker != null) speaker.close();
            if (reopen) speaker = null;
            reopen = false;
            if (speaker == null && running && PhoneCore.now() > speakerRetry) {
                try { speaker = (SourceDataLine) openLine(phone, true, phone.audioDeviceOut); }
                catch (Throwable t) { speakerRetry = PhoneCore.now() + 5000; log(2, "ERROR,cannot open the speaker: " + t); }
            }
            if (speaker != null) speaker.write(f, 0, len);
        }
    }

    /** The next conference frame of this party for a consumer. */
    byte[] take(Object consumer) { return taps.computeIfAbsent(consumer, k -> new ConcurrentLinkedDeque<>()).poll(); }

    // ---- sound devices ----

    static final AudioFormat PCM16K = new AudioFormat(16000, 16, 1, true, false);

    /** Opens and starts a 16 kHz line on the named device (default device when none or unknown). */
    static DataLine openLine(PhoneCore p, boolean out, String device) throws Exception {
        DataLine.Info di = new DataLine.Info(out ? SourceDataLine.class : TargetDataLine.class, PCM16K);
        Mixer.Info m = findDevice(device, out);
        DataLine l = (DataLine) (m != null ? AudioSystem.getMixer(m).getLine(di) : AudioSystem.getLine(di));
        if (out) ((SourceDataLine) l).open(PCM16K, 6400);
        else ((TargetDataLine) l).open(PCM16K, 6400);
        l.start();
        if (p.logLevel >= 4) p.log(4, "EVENT,audio line opened: " + (out ? "out " : "in ") + (m != null ? m.getName() : "default"));
        return l;
    }

    /** A WAV file as 16 kHz mono PCM; no file: a ring tone (1 s of 440 + 480 Hz, 2 s pause). */
    static AudioInputStream openSound(String file) throws Exception {
        if (file == null || file.length() < 1) {
            byte[] b = new byte[96000];
            for (int i = 0; i < 16000; i++) Rtp.setSample(b, i, (int) (4000 * (Math.sin(2 * Math.PI * 440 * i / 16000) + Math.sin(2 * Math.PI * 480 * i / 16000))));
            return new AudioInputStream(new ByteArrayInputStream(b), PCM16K, 48000);
        }
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
        return in.getFormat().matches(PCM16K) ? in : AudioSystem.getAudioInputStream(PCM16K, in);
    }

    /** The devices that can play (out) or record. */
    static List<Mixer.Info> devices(boolean out) {
        List<Mixer.Info> l = new ArrayList<>();
        DataLine.Info di = new DataLine.Info(out ? SourceDataLine.class : TargetDataLine.class, PCM16K);
        for (Mixer.Info m : AudioSystem.getMixerInfo()) try { if (AudioSystem.getMixer(m).isLineSupported(di)) l.add(m); } catch (Throwable t) { }
        return l;
    }

    /** A device by its name (exact, else a part of it, ignoring case); null when none or no name. */
    static Mixer.Info findDevice(String name, boolean out) {
        if (name == null || name.trim().length() < 1) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        Mixer.Info part = null;
        for (Mixer.Info m : devices(out)) {
            if (m.getName().toLowerCase(Locale.ROOT).equals(n)) return m;
            if (part == null && m.getName().toLowerCase(Locale.ROOT).contains(n)) part = m;
        }
        return part;
    }

    // ---- recording: a stereo WAV file, left the local side (what is sent), right the remote side ----

    static class Recorder {
        final String file;
        final RandomAccessFile wav;
        final ArrayDeque<byte[]> local = new ArrayDeque<>(), remote = new ArrayDeque<>();

        Recorder(String file) throws IOException { this.file = file; wav = Rtp.wavOpen(file, 16000, 2); }

        // frames of both sides are paired; a side more than 10 frames ahead is written against silence
        synchronized void add(boolean isRemote, byte[] pcm) {
            (isRemote ? remote : local).add(pcm.clone());
            try {
                while (!local.isEmpty() && !remote.isEmpty() || local.size() > 10 || remote.size() > 10) {
                    byte[] l = local.poll(), r = remote.poll();
                    int n = Math.max(l == null ? 0 : l.length, r == null ? 0 : r.length) / 2;
                    byte[] st = new byte[n * 4];
                    for (int i = 0; i < n; i++) {
                        Rtp.setSample(st, 2 * i, l != null && i < l.length / 2 ? Rtp.sample(l, i) : 0);
                        Rtp.setSample(st, 2 * i + 1, r != null && i < r.length / 2 ? Rtp.sample(r, i) : 0);
                    }
                    Rtp.wavWrite(wav, st, 0, st.length);
                }
            } catch (IOException e) { }
        }

        synchronized void close() { try { wav.close(); } catch (IOException e) { } }
    }

    /** Starts recording the call into file (empty: a new name in the data directory); returns the file or "". */
    static String startRecording(PhoneCore p, CallInfo info, String file) {
        if (info.recorder != null) return info.recorder.file;
        try {
            if (file == null || file.trim().length() < 1)
                file = p.voiceRecFilenamePrefix + "call_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                    + "_" + PhoneCore.intToStr(info.line) + ".wav";
            if (!new File(file).isAbsolute()) file = new File(p.dataDir, file).getPath();
            info.recorder = new Recorder(file);
            p.log(3, "EVENT,recording started: " + file);
            return file;
        } catch (Throwable t) { p.logException(2, "startRecording", t); }
        return "";
    }

    static void stopRecording(PhoneCore p, CallInfo info) {
        Recorder r = info.recorder;
        if (r == null) return;
        info.recorder = null;
        r.close();
        synchronized (p.recFiles) { if (!p.recFiles.contains(r.file)) p.recFiles.add(r.file); }
        p.log(3, "EVENT,recording saved: " + r.file);
    }
}
