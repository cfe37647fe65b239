package quarivia;
import java.io.*;
import java.net.*;

public class ClientSession {
    public ClientSession(int t, BackgroundTask task, Socket s, InputStream i, OutputStream o) { }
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
    int tryMode = 0;
    WebSocketHandler webSocket = null;
}
