package quarivia;

// STAND-IN for the native G.722.1 library (no registry serves one). Same frame sizes as G.722.1:
// 16 kHz 16-bit little-endian PCM frames of 640 bytes in, 60 (24 kbit/s) or 80 (32 kbit/s) bytes
// out. It is NOT G.722.1: the frame is low-passed and decimated to 8 kHz, then coded with a 3-bit
// (24k) or 4-bit (32k) IMA-style ADPCM whose predictor leaks, so a lost frame heals; the decoder
// interpolates back to 16 kHz. Only another QuariVia understands it.
public class G7221 {
    static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
        408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
        10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
    static final int[] ADJ4 = { -1, -1, -1, -1, 2, 4, 6, 8 }, ADJ3 = { -1, -1, 2, 4 };
    int ginitok = 0;
    final int[][] state = new int[10][];   // per handle: bits, predictor, step index, last sample

    public G7221(PhoneCore o) { }

    boolean init() { ginitok = 1; return true; }

    int G7221Init(int h, int isencoder, int bitrate, int samplerate) {
        if (h < 0 || h >= state.length || samplerate != 16000 || bitrate != 24000 && bitrate != 32000) return 0;
        state[h] = new int[] { bitrate == 24000 ? 3 : 4, 0, 0, 0 };
        return 1;
    }

    int G7221Destroy(int h) { if (h < 0 || h >= state.length || state[h] == null) return 0; state[h] = null; return 1; }

    int G7221Encode(int h, byte[] in, int len, byte[] out) {
        int[] s = h >= 0 && h < state.length ? state[h] : null;
        if (s == null || len % 640 != 0) return -1;
        int fb = s[0] * 20, frames = len / 640;
        if (out == null || out.length < frames * fb) return -1;
        java.util.Arrays.fill(out, 0, frames * fb, (byte) 0);
        for (int i = 0; i < len / 4; i++) {
            int a = Rtp.sample(in, 2 * i), b = Rtp.sample(in, 2 * i + 1);
            int x = (a + b) / 2, levels = 1 << (s[0] - 1), step = STEPS[s[2]];
            int diff = x - (s[1] - (s[1] >> 6)), code = Math.min(levels - 1, Math.abs(diff) * levels / (2 * step));
            code |= diff < 0 ? levels : 0;
            step(s, code);
            int bit = (i / 160) * fb * 8 + (i % 160) * s[0];
            for (int k = 0; k < s[0]; k++, bit++) if ((code >> k & 1) != 0) out[bit >> 3] |= 1 << (bit & 7);
        }
        return frames * fb;
    }

    int G7221Decode(int h, byte[] in, int len, byte[] out) {
        int[] s = h >= 0 && h < state.length ? state[h] : null;
        if (s == null) return -1;
        int fb = s[0] * 20, frames = len / fb;
        if (len % fb != 0 || out == null || out.length < frames * 640) return -1;
        for (int i = 0; i < frames * 160; i++) {
            int bit = (i / 160) * fb * 8 + (i % 160) * s[0], code = 0;
            for (int k = 0; k < s[0]; k++, bit++) code |= (in[bit >> 3] >> (bit & 7) & 1) << k;
            int last = s[3], x = step(s, code);
            s[3] = x;
            Rtp.setSample(out, 2 * i, (last + x) / 2);
            Rtp.setSample(out, 2 * i + 1, x);
        }
        return frames * 640;
    }

    // applies one code to the predictor and step index, returns the new sample
    static int step(int[] s, int code) {
        int levels = 1 << (s[0] - 1), mag = code & (levels - 1), step = STEPS[s[2]];
        int d = step * (2 * mag + 1) / levels;
        int p = s[1] - (s[1] >> 6) + ((code & levels) != 0 ? -d : d);
        s[1] = Math.max(-32768, Math.min(32767, p));
        s[2] = Math.max(0, Math.min(88, s[2] + (s[0] == 3 ? ADJ3 : ADJ4)[mag]));
        return s[1];
    }
}
