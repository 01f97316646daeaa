/*
 * Shows a fixed message above a progress bar that any thread may advance.
 */
package rootpath.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class Loading extends JPanel {

    private final JProgressBar bar = new JProgressBar(0, 100);

    public Loading(String message) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(new JLabel(message), BorderLayout.NORTH);
        add(bar, BorderLayout.CENTER);
    }

    public void setPercent(double percent) {
        // Takes a fraction, not a percent: 0.425 becomes Math.round(42.5) = 43 on the 0–100 bar.
        // The update is queued on the event thread, so worker threads can report progress.
        EventQueue.invokeLater(() -> bar.setValue((int) Math.round(percent * 100)));
    }

}
