/*
 * Embeds a file chooser under a label and turns its approve and cancel actions into the chosen and
 * cancelled callbacks. The chooser is public so that callers and tests can set its mode, filter
 * and selection directly.
 */
package rootpath.ui.installer;

import java.awt.BorderLayout;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class FilePanel extends JPanel {

    public final JFileChooser fileChooser = new JFileChooser();
    private final JLabel label = new JLabel();

    public FilePanel(Consumer<File> chosen, Runnable cancelled) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(label, BorderLayout.NORTH);
        add(fileChooser, BorderLayout.CENTER);
        fileChooser.addActionListener(e -> {
            // Read on the event thread before the hand-off, so the worker gets the selection as it
            // was at the click.
            File file = fileChooser.getSelectedFile();
            // Any other action command, cancel included, counts as not approved and runs
            // cancelled.
            boolean approved = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand());
            // Off the event thread: the callbacks download, and cancelling waits on the repair screen
            new Thread(() -> {
                if (approved) chosen.accept(file);
                else cancelled.run();
            }).start();
        });
    }

    public void setFilter(FileFilter filter) {
        fileChooser.setFileFilter(filter);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

}
