package quarivia;
import java.io.*;
import java.net.*;

/** One connection to the API server: its socket, streams, unprocessed input and what kind of client it is. */
public class ClientSession {
    public ClientSession(int t, BackgroundTask task, Socket s, InputStream i, OutputStream o) {
        socketType = t;
        this.task = task;
        socket = s;
        input = i;
        output = o;
    }
    String buffer = "";
    int commandCount = 0;
    int httpMode = 0;
    InputStream input = null;
    OutputStream output = null;
    int receivedCount = 0;
    int sentCount = 0;
    Socket socket = null;
    int socketType = 0;
    BackgroundTask task = null;
    int tryMode = -1;
    WebSocketHandler webSocket = null;
}
