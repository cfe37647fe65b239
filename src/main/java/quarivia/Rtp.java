package quarivia;

import java.io.*;
import java.util.*;

// RTP packets (RFC 3550) and telephone events (RFC 4733), G.711 PCMU/PCMA, the codec list,
// PCM frames (16-bit little-endian mono; the pipeline runs at 16 kHz, 20 ms = 640 bytes) and WAV files.
final class Rtp {
    static final int FRAME = 640;
    static final String EVENTS = "0123456789*#ABCD";  // telephone events 0..15 (RFC 4733)

    // ---- codecs ----

    /**
     * The audio codecs to offer, best first, telephone-event last. With `codec` set (a list such as
     * "PCMA,PCMU") only those, in that order; else PCMU, PCMA, G.722.1, each while its use_* setting
     * is above 0, higher values first. `prefcodec` moves its codec to the front.
     */
    static List<CallInfo.Codec> codecs(PhoneCore p) {
        List<CallInfo.Codec> all = new ArrayList<>(List.of(new CallInfo.Codec("PCMU", 0, 8000, p.usePcmu > 0),
            new CallInfo.Codec("PCMA", 8, 8000, p.usePcma > 0), new CallInfo.Codec("G7221", p.g7221Payload, 16000, p.useG7221 > 0)));
        int[] use = { p.usePcmu, p.usePcma, p.useG7221 };
        String only = norm(PhoneCore.codec), pref = norm(PhoneCore.prefCodec);
        List<CallInfo.Codec> l = new ArrayList<>();
        if (only.length() > 0) {
            for (String n : only.split("[,; ]+")) for (CallInfo.Codec c : all) if (c.name.equals(n) && !l.contains(c)) { c.enabled = true; l.add(c); }
        } else {
            for (int i = 0; i < all.size(); i++) if (use[i] > 0) l.add(all.get(i));
            l.sort((a, b) -> use[all.indexOf(b)] - use[all.indexOf(a)]);
        }
        for (CallInfo.Codec c : all) if (c.name.equals(pref) && l.remove(c)) l.add(0, c);
        l.add(new CallInfo.Codec("telephone-event", p.dtmfPayload, 8000, true));
        return l;
    }

    static String norm(String name) {
        String n = name == null ? "" : name.toUpperCase(Locale.ROOT).replace(".", "").replace("-", "");
        return n.startsWith("G7221") ? "G7221" + n.substring(5).replaceAll("/.*", "") : n.replaceAll("/.*", "");
    }

    /** The codec of a received payload type: the call's codec, the static G.711 types or the G.722.1 type. */
    static String codecName(PhoneCore p, CallInfo info, int pt) {
        if (info.codec != null && info.codec.payload == pt) return norm(info.codec.name);
        return pt == 0 ? "PCMU" : pt == 8 ? "PCMA" : pt == p.g7221Payload ? "G7221" : "";
    }

    static int g7221Bitrate(PhoneCore p) { return p.g7221Bitrate < 1000 ? p.g7221Bitrate * 1000 : p.g7221Bitrate; }

    // ---- RTP ----

    /** Writes header (with the extension when ext is set: profile, length in words, data) and payload; returns the length. */
    static int build(byte[] out, int pt, boolean marker, int seq, long stamp, int ssrc, byte[] ext, byte[] data, int len) {
        int o = 12 + (ext == null ? 0 : ext.length);
        out[0] = (byte) (ext == null ? 0x80 : 0x90);
        out[1] = (byte) ((marker ? 0x80 : 0) | pt & 0x7f);
        put(out, 2, seq, 2);
        put(out, 4, stamp, 4);
        put(out, 8, ssrc, 4);
        if (ext != null) System.arraycopy(ext, 0, out, 12, ext.length);
        System.arraycopy(data, 0, out, o, len);
        return o + len;
    }

    /** Parses an RTP packet (CSRCs, extension and padding skipped); flags is the payload type. Null if it is none. */
    static AudioPacket parse(byte[] b, int len) {
        if (len < 12 || (b[0] & 0xc0) != 0x80) return null;
        int o = 12 + 4 * (b[0] & 0x0f);
        if ((b[0] & 0x10) != 0) o += len < o + 4 ? len : 4 + 4 * (int) get(b, o + 2, 2);
        if ((b[0] & 0x20) != 0) len -= b[len - 1] & 0xff;
        if (o > len) return null;
        return new AudioPacket(Arrays.copyOfRange(b, o, len), len - o, get(b, 4, 4), (int) get(b, 2, 2), (b[1] & 0x80) != 0, false, b[1] & 0x7f);
    }

    static void put(byte[] b, int o, long v, int n) { for (int i = n - 1; i >= 0; i--, v >>= 8) b[o + i] = (byte) v; }

    static long get(byte[] b, int o, int n) { long v = 0; for (int i = 0; i < n; i++) v = v << 8 | b[o + i] & 0xff; return v; }

    // ---- G.711 ----

    static int ulaw(int pcm) {
        int mask = 0xff, seg = 0;
        pcm >>= 2;
        if (pcm < 0) { pcm = -pcm; mask = 0x7f; }
        pcm = Math.min(pcm, 8159) + 0x21;
        while (seg < 8 && pcm > (0x40 << seg) - 1) seg++;
        return (seg >= 8 ? 0x7f : seg << 4 | pcm >> seg + 1 & 0xf) ^ mask;
    }

    static int fromUlaw(int u) {
        u = ~u & 0xff;
        int t = ((u & 0xf) << 3) + 0x84 << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    static int alaw(int pcm) {
        int mask = 0xd5, seg = 0;
        pcm >>= 3;
        if (pcm < 0) { mask = 0x55; pcm = -pcm - 1; }
        while (seg < 8 && pcm > (0x20 << seg) - 1) seg++;
        return (seg >= 8 ? 0x7f : seg << 4 | (seg < 2 ? pcm >> 1 : pcm >> seg) & 0xf) ^ mask;
    }

    static int fromAlaw(int a) {
        a = (a ^ 0x55) & 0xff;
        int t = (a & 0xf) << 4, seg = (a & 0x70) >> 4;
        t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : t + 0x108 << seg - 1;
        return (a & 0x80) != 0 ? t : -t;
    }

    /** 16 kHz PCM to G.711 at 8 kHz (sample pairs averaged); returns the byte count. */
    static int encodeG711(boolean alaw, byte[] pcm, int len, byte[] out) {
        for (int i = 0; i < len / 4; i++) {
            int s = (sample(pcm, 2 * i) + sample(pcm, 2 * i + 1)) / 2;
            out[i] = (byte) (alaw ? alaw(s) : ulaw(s));
        }
        return len / 4;
    }

    /** G.711 at 8 kHz to 16 kHz PCM, interpolated; last[0] carries the previous sample across frames. */
    static byte[] decodeG711(boolean alaw, byte[] in, int len, int[] last) {
        byte[] out = new byte[len * 4];
        for (int i = 0; i < len; i++) {
            int s = alaw ? fromAlaw(in[i]) : fromUlaw(in[i]);
            setSample(out, 2 * i, (last[0] + s) / 2);
            setSample(out, 2 * i + 1, last[0] = s);
        }
        return out;
    }

    // ---- PCM ----

    static int sample(byte[] b, int i) { return (short) (b[2 * i] & 0xff | b[2 * i + 1] << 8); }

    static void setSample(byte[] b, int i, int v) {
        v = Math.max(-32768, Math.min(32767, v));
        b[2 * i] = (byte) v;
        b[2 * i + 1] = (byte) (v >> 8);
    }

    /** RMS level of a PCM frame. */
    static int level(byte[] b, int len) {
        long sum = 0;
        for (int i = 0; i < len / 2; i++) sum += (long) sample(b, i) * sample(b, i);
        return len < 2 ? 0 : (int) Math.sqrt(sum / (len / 2));
    }

    /** Scales by percent (100 leaves the level as it is). */
    static void scale(byte[] b, int len, int percent) {
        for (int i = 0; i < len / 2; i++) setSample(b, i, sample(b, i) * percent / 100);
    }

    /** Adds src into dst (clipped). */
    static void mix(byte[] dst, int len, byte[] src) {
        for (int i = 0; src != null && i < Math.min(len, src.length) / 2; i++) setSample(dst, i, sample(dst, i) + sample(src, i));
    }

    // ---- WAV files (16-bit PCM) ----

    static RandomAccessFile wavOpen(String file, int rate, int channels) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        f.setLength(0);
        f.writeBytes("RIFF");
        f.writeInt(Integer.reverseBytes(36));
        f.writeBytes("WAVEfmt ");
        f.writeInt(Integer.reverseBytes(16));
        f.writeShort(Short.reverseBytes((short) 1));
        f.writeShort(Short.reverseBytes((short) channels));
        f.writeInt(Integer.reverseBytes(rate));
        f.writeInt(Integer.reverseBytes(rate * channels * 2));
        f.writeShort(Short.reverseBytes((short) (channels * 2)));
        f.writeShort(Short.reverseBytes((short) 16));
        f.writeBytes("data");
        f.writeInt(0);
        return f;
    }

    /** Appends PCM data and updates the sizes in the header, so the file is complete after each write. */
    static void wavWrite(RandomAccessFile f, byte[] b, int off, int len) throws IOException {
        synchronized (f) {
            long end = f.length();
            f.seek(end);
            f.write(b, off, len);
            end += len;
            f.seek(4);
            f.writeInt(Integer.reverseBytes((int) end - 8));
            f.seek(40);
            f.writeInt(Integer.reverseBytes((int) end - 44));
        }
    }
}
