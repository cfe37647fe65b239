package quarivia;

public class G7221 {
    public G7221(PhoneCore o) { }
    int G7221Decode(int p0, byte[] p1, int p2, byte[] p3) { return 0; }
    int G7221Destroy(int p0) { return 0; }
    int G7221Encode(int p0, byte[] p1, int p2, byte[] p3) { return 0; }
    int G7221Init(int p0, int p1, int p2, int p3) { return 0; }
    boolean init() { return false; }
    int ginitok = 0;
}
