package quarivia;

/** One call on one line: its dialog, state and media (CallManager, CallChannel, SessionChannel, Video). */
public class CallInfo {
    CallInfo.Codec codec = null;
    int version = 0;
    // media of the call (see CallChannel): line, RTP socket and ports, remote RTP address, channels
    int line = 0;
    java.net.DatagramSocket rtpSocket = null;
    int localRtpPort = 0;
    String remoteRtpAddress = "";
    int remoteRtpPort = 0;
    int dtmfPayload = 101;
    CallChannel callChannel = null;
    SessionChannel sessionChannel = null;
    volatile boolean micMuted = false, speakerMuted = false, conference = false;
    volatile byte[] rtpExtension = null;  // sent RTP header extension: profile (2 bytes), length in words (2), data
    volatile CallChannel.Recorder recorder = null;
    // call state and SIP dialog (CallManager): status, direction, peer, dialog headers, route set, messages, SDP
    volatile int status = CallManager.IDLE;
    boolean incoming = false, localHold = false, remoteHold = false, reinvite = false, rtpDtmf = false;
    boolean provisional = false, cancelPending = false, answered = false, byeSent = false;
    String peer = "", peerName = "", callId = "", reason = "", remoteSdp = "";
    String localHdr = "", remoteHdr = "", remoteTarget = "";
    java.util.List<String> routes = new java.util.ArrayList<String>();
    int cseq = 0, sdpVersion = 0, redirects = 0;
    long sdpId = System.currentTimeMillis() & 0xffffff, startTime = System.currentTimeMillis(), connectTime = 0, endTime = 0;
    Registrar acc = null;
    SipStack.Msg invite = null;  // the INVITE of the call, sent or received (after authentication: the last one sent)
    final java.util.LinkedList<SipStack.Msg> received = new java.util.LinkedList<SipStack.Msg>(), sent = new java.util.LinkedList<SipStack.Msg>();
    CallInfo referFrom = null;   // the call whose REFER made this one: it gets NOTIFYs of this call's progress
    Video video = null;          // the call's video: its state, remote/local video address and port, processes (Video.java)

    // one audio codec: SDP name, RTP payload type, clock rate; enabled when configured for use
    static class Codec {
        String name = "";
        int payload = 0;
        int clockRate = 8000;
        boolean enabled = false;
        Codec(String name, int payload, int clockRate, boolean enabled) { this.name = name; this.payload = payload; this.clockRate = clockRate; this.enabled = enabled; }
    }
}
