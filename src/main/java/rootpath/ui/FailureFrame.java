/*
 * Shows a failure message as read-only text that lets the panel's background show through, inside
 * a 20-pixel margin; setCause replaces the whole text on each call.
 */
package rootpath.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class FailureFrame extends JPanel {

    private final JTextArea cause = new JTextArea();

    public FailureFrame() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        cause.setEditable(false);
        cause.setOpaque(false);
        add(cause, BorderLayout.CENTER);
    }

    public void setCause(String text) {
        cause.setText(text);
    }

}
