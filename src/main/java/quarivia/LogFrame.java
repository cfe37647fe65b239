package quarivia;

public class LogFrame extends javax.swing.JFrame {
    public LogFrame(PhoneCore o) { }
}
