package quarivia;

public class CallManager {
    CallInfo getIncomingCall() { return null; }
    void requestStatusUpdate() { }
}
