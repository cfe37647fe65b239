package quarivia;

// one packet of the audio pipeline: RTP payload or PCM frame, with its RTP details (flags: payload type)
public class AudioPacket {
    byte[] data = null;
    int flags = 0;
    int length = 0;
    boolean marker = false;
    int seq = 0;
    boolean silent = false;
    long stamp = 0;
    boolean valid = false;

    AudioPacket(byte[] data, int length, long stamp, int seq, boolean marker, boolean silent, int flags) {
        this.data = data; this.length = length; this.stamp = stamp; this.seq = seq;
        this.marker = marker; this.silent = silent; this.flags = flags; this.valid = data != null;
    }

    String describe() {
        return "packet len: " + PhoneCore.intToStr(length) + " seq: " + PhoneCore.intToStr(seq) + " ts: " + PhoneCore.fmtLong(stamp)
            + " pt: " + PhoneCore.intToStr(flags) + (marker ? " marker" : "") + (silent ? " silent" : "") + (valid ? "" : " invalid");
    }
}
