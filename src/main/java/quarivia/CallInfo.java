package quarivia;

public class CallInfo {
    CallInfo.Codec codec = null;
    int version = 0;
    static class Codec { boolean enabled = false; }
}
