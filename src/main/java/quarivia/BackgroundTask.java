package quarivia;

public class BackgroundTask {
    public BackgroundTask(PhoneCore o) { }
    public BackgroundTask(PhoneCore o, int t) { }
    public BackgroundTask(PhoneCore o, int t, java.net.Socket s, int m) { }
    void start() { }
    void terminate() { }
    int taskType = 0;
}
