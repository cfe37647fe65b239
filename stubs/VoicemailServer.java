package quarivia;

// STAND-IN for a voicemail server's message-waiting side: a small SIP responder over UDP on 127.0.0.1 that
// answers a SUBSCRIBE for the message-summary event with 200 and a NOTIFY of the mailbox counts given at its
// start (one mailbox for every account; Expires 0 gets the counts with a terminated subscription). Other
// events get 489, other requests 405. It keeps no state and sends each NOTIFY once.
// Run alone:   java -cp target/classes quarivia.VoicemailServer [port, 15290] [new messages, 2] [old messages, 8]
// The phone reaches it through voicemailnum=<user>@127.0.0.1:<port>: API_CheckVoicemail (and the Voicemail
// button) subscribes there and posts VOICEMAIL,<user>@127.0.0.1:<port>,yes,<new>,<old>.
import java.net.*;
import java.nio.charset.StandardCharsets;

public class VoicemailServer implements Runnable {
    final DatagramSocket socket;
    final int newMsgs, oldMsgs;
    int cseq = 0;

    VoicemailServer(int port, int newMsgs, int oldMsgs) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        this.newMsgs = newMsgs;
        this.oldMsgs = oldMsgs;
        Thread t = new Thread(this, "voicemail server");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 15290;
        new VoicemailServer(port, a.length > 1 ? Integer.parseInt(a[1]) : 2, a.length > 2 ? Integer.parseInt(a[2]) : 8);
        System.out.println("voicemail server on udp 127.0.0.1:" + port);
        Thread.sleep(Long.MAX_VALUE);
    }

    void close() { socket.close(); }

    void send(SipStack.Msg m, SocketAddress to) throws Exception {
        byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    public void run() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                SipStack.Msg m = SipStack.Msg.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (m == null || m.method == null || m.method.equals("ACK")) continue;
                boolean sub = m.method.equals("SUBSCRIBE"), mwi = sub && String.valueOf(m.get("Event")).trim().startsWith("message-summary");
                SipStack.Msg r = SipStack.local(m, mwi ? 200 : sub ? 489 : 405, mwi ? "OK" : sub ? "Bad Event" : "Method Not Allowed");
                if (SipStack.Msg.param(r.get("To"), "tag") == null) r.set("To", r.get("To") + ";tag=vm" + Integer.toHexString(m.get("Call-ID").hashCode()));
                String me = "<sip:voicemail@127.0.0.1:" + socket.getLocalPort() + ">";
                int exp = mwi ? PhoneCore.parseInt(String.valueOf(m.get("Expires")).trim(), 3600) : 0;
                if (mwi) {
                    r.add("Expires", String.valueOf(exp));
                    r.add("Contact", me);
                }
                send(r, p.getSocketAddress());
                if (!mwi) continue;
                SipStack.Msg n = new SipStack.Msg();
                n.method = "NOTIFY";
                n.uri = SipStack.Msg.uri(m.get("Contact"));
                n.add("Via", "SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=" + SipStack.branch());
                n.add("Max-Forwards", "70");
                n.add("From", r.get("To"));
                n.add("To", m.get("From"));
                n.add("Call-ID", m.get("Call-ID"));
                n.add("CSeq", ++cseq + " NOTIFY");
                n.add("Contact", me);
                n.add("Event", "message-summary");
                n.add("Subscription-State", exp > 0 ? "active;expires=" + exp : "terminated;reason=timeout");
                n.add("Content-Type", "application/simple-message-summary");
                n.body = "Messages-Waiting: " + (newMsgs > 0 ? "yes" : "no") + "\r\nMessage-Account: " + m.uri + "\r\nVoice-Message: " + newMsgs + "/" + oldMsgs + "\r\n";
                send(n, p.getSocketAddress());
            } catch (Throwable t) {
                if (!socket.isClosed()) System.err.println("voicemail server: " + t);
            }
        }
    }
}
