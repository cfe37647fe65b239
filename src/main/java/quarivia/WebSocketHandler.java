package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Server side of RFC 6455 for one API connection: the handshake reply, client frames in (unmasked,
 * fragments joined, a frame split over reads kept until complete, ping answered, close answered)
 * and frames out. state: 0 new, 1 handshake read, 2 connected, 3 closed.
 */
public class WebSocketHandler {
    PhoneCore owner = null;
    int state = 0;
    String handshakeReply = "";
    ByteArrayOutputStream pending = new ByteArrayOutputStream();   // raw bytes of an incomplete frame
    ByteArrayOutputStream message = new ByteArrayOutputStream();   // payload of a fragmented message
    byte[] ready = new byte[0];                                    // decoded payload that did not fit the caller's buffer

    public WebSocketHandler(PhoneCore o) { owner = o; }

    void clearHandshakeReply() { handshakeReply = ""; }
    String getHandshakeReply() { return handshakeReply; }
    boolean hasHandshakeReply() { return handshakeReply.length() > 0; }
    void setConnected() { state = 2; }

    void close(boolean p0) {
        state = 3;
        pending.reset();
        message.reset();
    }

    /**
     * Takes len bytes read from the socket (the upgrade request first, frames later) and puts the
     * payload of every complete message at the start of data. Answers the payload length, 0 when
     * more is needed, -1 when the connection is to be closed.
     */
    synchronized int decode(byte[] data, int len) {
        try {
            if (state == 3) return -1;
            if (state == 0) {
                String req = new String(data, 0, len, "ISO-8859-1");
                int end = req.indexOf("\r\n\r\n");
                if (end < 0) return 0;
                String key = header(req, "Sec-WebSocket-Key");
                if (key.length() < 1) return -1;
                byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("ISO-8859-1"));
                String proto = header(req, "Sec-WebSocket-Protocol");
                handshakeReply = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(sha) + "\r\n"
                    + (proto.length() > 0 ? "Sec-WebSocket-Protocol: " + owner.textBefore(proto, ",", true).trim() + "\r\n" : "") + "\r\n";
                state = 1;
                pending.write(data, end + 4, len - end - 4);
                return 0;
            }
            pending.write(data, 0, len);
            byte[] in = pending.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ready, 0, ready.length);
            int pos = 0;
            boolean closed = false;
            while (!closed) {
                if (in.length - pos < 2) break;
                int b0 = in[pos] & 0xff, b1 = in[pos + 1] & 0xff;
                int hl = 2;
                long plen = b1 & 0x7f;
                if (plen == 126) {
                    if (in.length - pos < 4) break;
                    plen = ((in[pos + 2] & 0xff) << 8) | (in[pos + 3] & 0xff);
                    hl = 4;
                }
                else if (plen == 127) {
                    if (in.length - pos < 10) break;
                    plen = 0;
                    for (int i = 2; i < 10; i++) plen = (plen << 8) | (in[pos + i] & 0xff);
                    hl = 10;
                }
                boolean masked = (b1 & 0x80) != 0;
                if (masked) hl += 4;
                if (plen > 16000000) return -1;
                if (in.length - pos < hl + plen) break;
                byte[] payload = new byte[(int) plen];
                for (int i = 0; i < plen; i++) {
                    byte b = in[pos + hl + i];
                    if (masked) b ^= in[pos + hl - 4 + (i & 3)];
                    payload[i] = b;
                }
                pos += hl + (int) plen;
                int opcode = b0 & 0x0f;
                if (opcode == 0 || opcode == 1 || opcode == 2) {
                    message.write(payload, 0, payload.length);
                    if ((b0 & 0x80) != 0) {
                        message.writeTo(out);
                        message.reset();
                    }
                }
                else if (opcode == 9) {
                    reply(payload, 0x0A);
                }
                else if (opcode == 8) {
                    reply(payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0], 0x08);
                    closed = true;
                }
            }
            pending.reset();
            pending.write(in, pos, in.length - pos);
            byte[] res = out.toByteArray();
            int n = Math.min(res.length, data.length);
            System.arraycopy(res, 0, data, 0, n);
            ready = java.util.Arrays.copyOfRange(res, n, res.length);
            if (closed) {
                state = 3;
                return n > 0 ? n : -1;
            }
            return n;
        }
        catch (Throwable t) {
            owner.logException(4, "websocket decode", t);
            return -1;
        }
    }

    /** Makes one unmasked frame (FIN set) of the len payload bytes at the start of buf, in place; opcode 0 means text. Answers the frame length. */
    int encodeFrame(byte[] buf, int len, int opcode) {
        int hl = len < 126 ? 2 : len < 65536 ? 4 : 10;
        if (len < 0 || hl + len > buf.length) return -1;
        System.arraycopy(buf, 0, buf, hl, len);
        buf[0] = (byte) (0x80 | (opcode == 0 ? 1 : opcode));
        if (hl == 2) buf[1] = (byte) len;
        else if (hl == 4) {
            buf[1] = 126;
            buf[2] = (byte) (len >> 8);
            buf[3] = (byte) len;
        }
        else {
            buf[1] = 127;
            for (int i = 0; i < 8; i++) buf[9 - i] = (byte) (i < 4 ? len >> (8 * i) : 0);
        }
        return hl + len;
    }

    String header(String req, String name) {
        for (String line : req.split("\r\n")) {
            int p = line.indexOf(':');
            if (p > 0 && line.substring(0, p).trim().equalsIgnoreCase(name)) return line.substring(p + 1).trim();
        }
        return "";
    }

    /** Sends a control frame (pong, close) on the connection that owns this handler. */
    void reply(byte[] payload, int opcode) {
        WpApiServer api = owner.quarivia == null ? null : owner.quarivia.wpapi;
        if (api == null || api.clients == null) return;
        byte[] buf = new byte[payload.length + 2];
        System.arraycopy(payload, 0, buf, 0, payload.length);
        int n = encodeFrame(buf, payload.length, opcode);
        OutputStream out = null;
        synchronized (api.clients) {
            for (Object o : api.clients) {
                ClientSession cs = (ClientSession) o;
                if (cs != null && cs.webSocket == this) out = cs.output;
            }
        }
        if (out != null) try {
            synchronized (api) { out.write(buf, 0, n); }
        }
        catch (Throwable t) { }
    }
}
