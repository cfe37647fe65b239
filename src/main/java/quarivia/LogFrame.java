/*
 * Shows the log read-only: opening the window loads a copy of the shared log buffer, and while it
 * is visible each new line from append is added on the Swing event thread.
 */
package quarivia;

import java.awt.BorderLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The log window: shows the log kept in PhoneCore.logBuffer and the lines logged while it is open.
 */
public class LogFrame extends JFrame {
    PhoneCore settings = null;
    JTextArea text = new JTextArea();

    public LogFrame(PhoneCore settings) {
        this.settings = settings;
        text.setEditable(false);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !isVisible() && settings != null) {
            synchronized (settings.logBuffer) {
                text.setText(settings.logBuffer.toString());
            }
        }
        super.setVisible(visible);
    }

    void append(String line) {
        // A hidden window skips the line; the buffer copy taken at the next opening contains it
        // anyway.
        if (!isVisible()) return;
        SwingUtilities.invokeLater(() -> text.append(line + "\n"));
    }
}
