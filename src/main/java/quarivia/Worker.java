package quarivia;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

/**
 * Background preparation work. Type 9 is the network preparation that configureIp set up: it resolves
 * the configured server and proxy names ahead of the first request (ipsResolved) and loads the local
 * certificate of the API server's TLS listener (localCertLoaded), retrying up to certRetries times.
 */
public class Worker extends Thread {
    PhoneCore settings = null;
    int type = 0;

    public Worker(PhoneCore settings, int type) {
        this.settings = settings;
        this.type = type;
        setDaemon(true);
        setName("Worker_" + PhoneCore.intToStr(type));
        start();
    }

    public void run() {
        if (type != 9) return;
        try {
            for (String name : new String[] {"serveraddress", "proxyaddress"}) {
                String host = settings.textBefore(settings.getString(name, ""), ":", true).trim();
                if (host.length() > 0) {
                    settings.log(5, "EVENT,resolved " + host + " to " + InetAddress.getByName(host).getHostAddress());
                }
            }
        } catch (Throwable t) {
            settings.log(3, "WARNING,address resolution failed: " + t.getMessage());
        }
        settings.ipsResolved = true;
        while (!settings.localCertLoaded && settings.certRetries-- > 0) {
            try (InputStream in = Worker.class.getClassLoader().getResourceAsStream("quarivia/wpcert.properties")) {
                KeyStore.getInstance("JKS").load(in, "<keystore-password>".toCharArray());
                settings.localCertLoaded = true;
            } catch (Throwable t) {
                settings.log(4, "WARNING,local certificate not loaded: " + t);
            }
        }
    }
}
