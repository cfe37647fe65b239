package quarivia;

public class CallChannel {
    boolean decodeFrame(byte[] p0, int p1, long p2, boolean p3, int p4, boolean p5, boolean p6, int p7) { return false; }
    void log(int p0, String p1) { }
    void playFrame(byte[] p0, int p1, boolean p2) { }
    CallInfo clientInfo = null;
    PhoneCore phone = null;
}
