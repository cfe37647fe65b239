/*
 * Captures microphone audio in 20 ms frames on a daemon thread and pushes each frame through three
 * queues to the preprocess, encode and send stages, ending as RTP packets. start() must open the
 * call's RTP socket before the queues and capture thread run; stop() clears running, which ends
 * the capture loop. DTMF digits enter the same send queue as 4-byte events. While dtmfBusy is set
 * by the DTMF thread, sendData drops audio but keeps advancing the RTP timestamp.
 */
package quarivia;

import java.net.*;
import java.util.*;
import javax.sound.sampled.*;

// Capture and send side of a call's media (how a call starts it: see CallChannel). Path: microphone ->
// REC_PREPROCESS queue (playData) -> REC_ENCODE queue (encodeData) -> REC_SEND queue (sendData) -> RTP.
public class SessionChannel {
    PhoneCore phone = null;
    CallInfo sessionInfo = null;
    AudioQueue preQueue, encodeQueue, sendQueue;
    volatile boolean running = false, reopen = false, dtmfBusy = false, soundLoop = false;
    G7221Codec g7221 = null;
    final Random rnd = new Random();
    int seq = rnd.nextInt(0x10000), ssrc = rnd.nextInt();
    /**
     * The mask turns the signed random int into an unsigned 32-bit start timestamp (0 to
     * 4294967295).
     */
    long stamp = rnd.nextInt() & 0xffffffffL, eventStamp = 0;
    boolean first = true, eventEnded = true;
    volatile long speechUntil = 0;
    volatile AudioInputStream sound = null;  // a sound file played into the call
    String soundFile = "", targetKey = "";
    InetSocketAddress target = null;

    SessionChannel(PhoneCore phone, CallInfo info) {
        this.phone = phone;
        sessionInfo = info;
        preQueue = new AudioQueue(null, this, AudioQueue.REC_PREPROCESS_TYPE);
        encodeQueue = new AudioQueue(null, this, AudioQueue.REC_ENCODE_TYPE);
        sendQueue = new AudioQueue(null, this, AudioQueue.REC_SEND_TYPE);
    }

    void log(int level, String text) { phone.log(level, text + " [line " + PhoneCore.intToStr(sessionInfo.line) + "]"); }

    boolean start() {
        // A negative result means RTP could not be opened, so no queue or thread is started.
        if (CallChannel.openRtp(phone, sessionInfo) < 0) return false;
        running = true;
        preQueue.start();
        encodeQueue.start();
        sendQueue.start();
        PhoneCore.daemon(this::capture, "AudioCapture").start();
        // The contains check keeps mediaCalls free of duplicates, so conference mixing takes from
        // each call only once.
        if (!phone.mediaCalls.contains(sessionInfo)) phone.mediaCalls.add(sessionInfo);
        return true;
    }

    void stop() {
        running = false;
        preQueue.shutdown();
        encodeQueue.shutdown();
        sendQueue.shutdown();
        if (g7221 != null) g7221.closeCodec();
        sound = null;
    }

    /**
     * speechUntil is pushed 300 ms past the last loud frame in playData, so short pauses still
     * count as speaking.
     */
    boolean isSpeaking() { return PhoneCore.now() < speechUntil; }

    // capture thread: 20 ms microphone frames into the preprocess queue; paced silence while no microphone opens
    void capture() {
        TargetDataLine line = null;
        long next = PhoneCore.now(), retry = 0;
        while (running) {
            // Another thread sets reopen to force the microphone to be reopened with the current
            // audioDeviceIn.
            if (reopen && line != null) { line.close(); line = null; }
            reopen = false;
            // After a failed open, retry waits 5 s, and silence frames are sent meanwhile.
            if (line == null && PhoneCore.now() >= retry) {
                try { line = (TargetDataLine) CallChannel.openLine(phone, false, phone.audioDeviceIn); }
                catch (Throwable t) { retry = PhoneCore.now() + 5000; log(2, "ERROR,cannot open the microphone, sending silence: " + t); }
                // Resets the pacing clock so silence timing starts from now rather than from a
                // stale value.
                next = PhoneCore.now();
            }
            byte[] f = new byte[Rtp.FRAME];
            if (line != null) {
                for (int n = 0, r; n < f.length && running; n += r) if ((r = line.read(f, n, f.length - n)) < 0) break;
            } else {
                // Advancing next by 20 rather than setting now + 20 keeps an average of one frame
                // per 20 ms even when sleep overshoots.
                next += 20;
                PhoneCore.sleep(Math.max(0, next - PhoneCore.now()));
            }
            if (running) preQueue.addPacket(new AudioPacket(f, f.length, 0, 0, false, false, 0));
        }
        if (line != null) line.close();
    }

    /** REC_PREPROCESS stage: speech detection, mute and volume, a sound played into the call, conference mix, recording. */
    void playData(byte[] data, int len) {
        // Works on a copy, so muting, scaling and mixing never alter the caller's buffer.
        byte[] f = Arrays.copyOf(data, len);
        if (Rtp.level(f, len) > 500) speechUntil = PhoneCore.now() + 300;
        if (phone.micMuted || sessionInfo.micMuted) Arrays.fill(f, (byte) 0);
        else if (phone.micVolume != 100) Rtp.scale(f, len, phone.micVolume);
        if (sound != null) Rtp.mix(f, len, readSound(len));
        if (sessionInfo.conference)
            for (CallInfo c : phone.mediaCalls) if (c != sessionInfo && c.conference && c.callChannel != null) Rtp.mix(f, len, c.callChannel.take(this));
        CallChannel.Recorder r = sessionInfo.recorder;
        if (r != null) r.add(false, f);
        encodeQueue.addPacket(new AudioPacket(f, len, 0, 0, false, false, 0));
    }

    boolean playSound(String file, boolean loop) {
        try {
            soundLoop = loop;
            soundFile = file;
            // sound is assigned last, so the preprocess thread, once it sees the new stream, also
            // sees its soundLoop and soundFile.
            sound = CallChannel.openSound(file);
            return true;
        } catch (Throwable t) { log(2, "ERROR,cannot play " + file + ": " + t); }
        return false;
    }

    byte[] readSound(int len) {
        byte[] b = new byte[len];
        try {
            // At end of stream the file is reopened when looping, else sound becomes null. The
            // rest of the buffer then stays silent, and any error stops the sound.
            AudioInputStream s = sound;
            for (int n = 0, r; n < len && s != null; ) {
                if ((r = s.read(b, n, len - n)) >= 0) n += r;
                else sound = s = soundLoop ? CallChannel.openSound(soundFile) : null;
            }
        } catch (Throwable t) { sound = null; }
        return b;
    }

    /** REC_ENCODE stage: the call's codec (PCMU when none is set). */
    void encodeData(byte[] data, int len) {
        CallInfo.Codec c = sessionInfo.codec;
        String name = c == null ? "PCMU" : Rtp.norm(c.name);
        byte[] out;
        int n;
        if (name.equals("G7221")) {
            if (g7221 == null) (g7221 = new G7221Codec(phone)).initCodec(1, Rtp.g7221Bitrate(phone), 16000);
            // Sized at 80 bytes per whole input frame plus one spare 80-byte block.
            out = new byte[len / Rtp.FRAME * 80 + 80];
            n = g7221.encode(data, len, out);
        } else {
            out = new byte[len / 4];
            n = Rtp.encodeG711(name.equals("PCMA"), data, len, out);
        }
        // A frame that encodes to zero bytes is dropped.
        if (n > 0) sendQueue.addPacket(new AudioPacket(out, n, 0, 0, false, false, c == null ? 0 : c.payload));
    }

    /** REC_SEND stage: RTP to the remote address; 4-byte packets are telephone events (audio waits meanwhile). */
    void sendData(byte[] data, int len) {
        CallInfo.Codec c = sessionInfo.codec;
        if (len == 4) {
            // Bit 0x80 of byte 1 is the end flag. begin is true for the first non-end packet after
            // an end. All packets of one event reuse eventStamp, and the first carries the marker.
            boolean end = (data[1] & 0x80) != 0, begin = eventEnded && !end;
            if (begin) eventStamp = stamp;
            send(sessionInfo.dtmfPayload, begin, eventStamp, data, len);
            eventEnded = end;
            return;
        }
        // Audio is dropped during a digit, but the timestamp below still advances, keeping the
        // timeline continuous.
        if (!dtmfBusy) {
            send(c == null ? 0 : c.payload, first, stamp, data, len);
            first = false;
        }
        // G.722.1 uses 60 or 80 bytes per frame, each 320 samples. For example, 120 bytes advances
        // the timestamp by 2 × 320 = 640. Other codecs advance by len.
        stamp += c != null && Rtp.norm(c.name).equals("G7221") ? len / (len % 60 == 0 ? 60 : 80) * 320 : len;
    }

    void send(int pt, boolean marker, long ts, byte[] data, int len) {
        try {
            DatagramSocket s = sessionInfo.rtpSocket;
            if (s == null || sessionInfo.remoteRtpPort <= 0 || sessionInfo.remoteRtpAddress.length() < 1) return;
            String key = sessionInfo.remoteRtpAddress + ":" + PhoneCore.intToStr(sessionInfo.remoteRtpPort);
            // The socket address is rebuilt only when the remote host or port changes.
            if (!key.equals(targetKey)) target = new InetSocketAddress(sessionInfo.remoteRtpAddress, sessionInfo.remoteRtpPort);
            targetKey = key;
            byte[] ext = sessionInfo.rtpExtension, b = new byte[12 + (ext == null ? 0 : ext.length) + len];
            s.send(new DatagramPacket(b, Rtp.build(b, pt, marker, seq, ts, ssrc, ext, data, len), target));
            // The sequence number wraps at 16 bits and advances only after a successful send.
            seq = (seq + 1) & 0xffff;
        } catch (Throwable t) { if (running) log(3, "WARNING,RTP send " + t); }
    }

    /** Sends digits as RFC 4733 telephone events through the send queue (dtmfduration ms each, then dtmfwait). */
    void sendDtmf(String digits) {
        PhoneCore.daemon(() -> {
            // Synchronizing on the channel serializes concurrent sendDtmf calls, so their digits
            // never interleave.
            synchronized (this) {
                int ms = phone.dtmfDuration > 0 ? phone.dtmfDuration : 160;
                int perMs = sessionInfo.codec != null && sessionInfo.codec.clockRate == 16000 ? 16 : 8;
                for (char ch : digits.toUpperCase(Locale.ROOT).toCharArray()) {
                    int ev = Rtp.EVENTS.indexOf(ch);
                    if (ev < 0 || !running) continue;
                    dtmfBusy = true;
                    // With ms = 160 and perMs = 8, eight updates carry durations of 160 to 1280,
                    // and then three end packets repeat 1280.
                    for (int d = 20; d <= ms; d += 20) {
                        event(ev, false, d * perMs);
                        PhoneCore.sleep(20);
                    }
                    for (int i = 0; i < 3; i++) event(ev, true, ms * perMs);
                    PhoneCore.sleep(20);
                    // dtmfBusy is cleared only after the end packets, so audio resumes after the
                    // event.
                    dtmfBusy = false;
                    PhoneCore.sleep(phone.dtmfWait > 0 ? phone.dtmfWait : 100);
                }
            }
        }, "DtmfSend").start();
    }

    void event(int ev, boolean end, int duration) {
        // Byte 1 holds volume 10 plus the end bit. Bytes 2 and 3 hold the duration as a big-endian
        // 16-bit value.
        byte[] b = { (byte) ev, (byte) (end ? 0x8a : 0x0a), (byte) (duration >> 8), (byte) duration };
        sendQueue.addPacket(new AudioPacket(b, 4, 0, 0, false, false, sessionInfo.dtmfPayload));
    }
}
