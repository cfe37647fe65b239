package quarivia;

public class TimerListener implements java.awt.event.ActionListener {
    public TimerListener(QuariVia q) { }
    public void actionPerformed(java.awt.event.ActionEvent e) { }
}
