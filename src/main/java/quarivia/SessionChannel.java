package quarivia;

public class SessionChannel {
    void encodeData(byte[] p0, int p1) { }
    void log(int p0, String p1) { }
    void playData(byte[] p0, int p1) { }
    void sendData(byte[] p0, int p1) { }
    PhoneCore phone = null;
    CallInfo sessionInfo = null;
}
