package quarivia;

public class AudioPacket {
    String describe() { return ""; }
    byte[] data = null;
    int flags = 0;
    int length = 0;
    boolean marker = false;
    int seq = 0;
    boolean silent = false;
    long stamp = 0;
    boolean valid = false;
}
