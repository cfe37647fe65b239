/*
 * Runs one background job of the phone on its own thread, chosen by taskType: the API's TCP
 * servers, TCP client or UDP listener, one accepted API connection, or the start-up auto actions.
 * The constructors that take a type start the thread at once, and terminate() sets a flag and
 * interrupts the thread.
 */
package quarivia;

/** A worker thread of the phone; taskType selects what it runs (see run()). */
public class BackgroundTask implements Runnable {
    PhoneCore owner = null;
    WpApiServer api = null;
    java.net.Socket socket = null;
    int mainSocket = 0;
    Thread thread = null;
    volatile boolean terminated = false;
    int taskType = 0;

    public BackgroundTask(PhoneCore o) { owner = o; }
    public BackgroundTask(PhoneCore o, int t) { owner = o; taskType = t; start(); }
    /** Type 26: one accepted API connection, handled at once on its own thread. */
    public BackgroundTask(PhoneCore o, int t, java.net.Socket s, int m) {
        owner = o; taskType = t; socket = s; mainSocket = m;
        start();
    }

    void start() {
        // The API object is read once, here; when it is null, types 22 to 26 return without doing
        // anything.
        if (owner != null && owner.quarivia != null) api = owner.quarivia.wpapi;
        thread = new Thread(this, "quarivia-task-" + taskType);
        thread.start();
    }

    void terminate() {
        terminated = true;
        Thread t = thread;
        // The calling thread is never interrupted; a task that stops itself only sets the flag.
        if (t != null && t != Thread.currentThread()) t.interrupt();
    }

    public void run() {
        try {
            switch (taskType) {
                case 22: if (api != null) api.runTcpServer(2); break;
                case 23: if (api != null) api.runTcpServer(4); break;
                case 24: if (api != null) api.runTcpClient(); break;
                case 25: if (api != null) api.runUdp(); break;
                case 26: if (api != null) api.processTcpClient(this, mainSocket, socket); break;
                case 46: autoActions(); break;
                default: break;
            }
        }
        catch (Throwable t) {
            // Any failure, Errors included, is logged at level 4 with the task type, and the
            // thread then ends.
            if (owner != null) owner.logException(4, "BackgroundTask " + PhoneCore.intToStr(taskType), t);
        }
    }

    /** Type 46: the auto actions after start: register, call the configured number, capability request, keep-alive. */
    void autoActions() {
        QuariVia phone = owner.quarivia;
        if (phone == null) return;
        if (owner.startSipStack > 0) phone.API_StartStack();
        if (phone.auto_register == 1) {
            phone.API_RegisterNoParam();
            // Waits at most 50 × 100 ms = 5 s for the registration, and stops sooner once it is
            // registered or the task is terminated.
            for (int i = 0; i < 50 && !terminated && !phone.API_IsRegistered(); i++) PhoneCore.sleep(100);
        }
        if (owner.extraRegisterAccounts.length() > 0) phone.API_RegisterEx(owner.extraRegisterAccounts);
        // The call is placed only when callto is not empty.
        if (phone.auto_call && phone.GetFieldCallto().length() > 0) phone.API_Call(-1, phone.GetFieldCallto(), -1, 2, 2);
        if (phone.auto_capabilityrequest) phone.API_CapabilityRequest(phone.GetFieldServer(), phone.GetFieldUsername());
        if (phone.auto_natkeepalive) phone.API_NATKeepAlive(phone.GetFieldServer());
    }
}
