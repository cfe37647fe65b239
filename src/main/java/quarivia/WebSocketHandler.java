package quarivia;

public class WebSocketHandler {
    public WebSocketHandler(PhoneCore o) { }
    void clearHandshakeReply() { }
    void close(boolean p0) { }
    int decode(byte[] p0, int p1) { return 0; }
    int encodeFrame(byte[] p0, int p1, int p2) { return 0; }
    String getHandshakeReply() { return ""; }
    boolean hasHandshakeReply() { return false; }
    void setConnected() { }
    int state = 0;
}
