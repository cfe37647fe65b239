package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test phones, started the way QuariVia.main starts one, and the waits the tests share. */
final class Phones {
    /** A phone that ConfigInitializer started with these command-line lines, its data directory under home. */
    static QuariVia start(Path home, String... lines) {
        System.setProperty("user.home", home.toString());
        StringBuilder sb = new StringBuilder("\r\n");
        for (String a : lines) sb.append(a).append("\r\n");
        QuariVia.commandline = sb.toString();
        QuariVia q = new QuariVia();
        q.common = new PhoneCore();
        q.common.attach(q);
        new ConfigInitializer(q, q.common).onInit();
        return q;
    }

    /** A started phone with SIP and the API on these ports, registered to kamailio as user 100n. */
    static QuariVia registered(Path home, int n, int sipPort, int apiPort, String... lines) throws Exception {
        String[] all = new String[lines.length + 3];
        all[0] = "signalingport=" + sipPort;
        all[1] = "wpapilistenport=" + apiPort;
        all[2] = "loglevel=3";
        System.arraycopy(lines, 0, all, 3, lines.length);
        QuariVia q = start(home, all);
        assertTrue(q.API_StartStack());
        clearBindings(q, n);
        assertTrue(q.API_Register("127.0.0.1", "100" + n, "pass100" + n, "", ""));
        waitFor("100" + n + " registered", q::API_IsRegistered);
        return q;
    }

    /** No bindings of earlier runs for user 100n: kamailio would send to them. */
    static void clearBindings(QuariVia q, int n) throws Exception {
        Registrar r = new Registrar(q.common);
        r.server = "127.0.0.1"; r.username = "100" + n; r.password = "pass100" + n;
        CountDownLatch done = new CountDownLatch(1);
        SipStack.Msg m = q.common.sipStack.request("REGISTER", "sip:127.0.0.1", r);
        m.set("Contact", "*");
        m.set("Expires", "0");
        q.common.sipStack.send(m, r, (req, res) -> { if (res.code >= 200) done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS), "kamailio does not answer on 127.0.0.1:5060 (start: kamailio -f stubs/kamailio.cfg -P /tmp/kamailio-quarivia.pid -Y /tmp -w /tmp)");
    }

    static void waitFor(String what, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            PhoneCore.sleep(20);
        }
    }

    static void waitFor(String what, BooleanSupplier cond) { waitFor(what, cond, 15000); }

    /** One command line over a new TCP connection to the API server; the first line of the answer. */
    static String tcp(int port, String line) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** The notifications a phone queued for API_Poll. */
    static String notes(QuariVia q) { synchronized (q.common.pollQueue) { return q.common.pollQueue.toString(); } }
}
