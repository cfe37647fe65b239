package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The main timer's listener: each tick runs the window's QuariviaTick.
 */
public class TimerListener implements ActionListener {
    QuariVia phone = null;

    public TimerListener(QuariVia phone) {
        this.phone = phone;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            phone.QuariviaTick();
        } catch (Throwable t) {
            phone.common.logException(3, "maintimer", t);
        }
    }
}
