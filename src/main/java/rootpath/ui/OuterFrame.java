/*
 * Holds one window, titled with Main.PROJECT_NAME, whose content is swapped whole from panel to
 * panel. By default, closing it ends the JVM.
 */
package rootpath.ui;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import rootpath.launcher.Main;

public class OuterFrame extends JFrame {

    public OuterFrame(JPanel panel) {
        super(Main.PROJECT_NAME);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }

    public void setFrame(JPanel panel) {
        // Queued on the event thread so that worker threads can switch screens; pack then resizes
        // the window to the new panel's preferred size.
        EventQueue.invokeLater(() -> {
            setContentPane(panel);
            pack();
        });
    }

    public static void setLookAndFeel(String name) {
        for (UIManager.LookAndFeelInfo info: UIManager.getInstalledLookAndFeels()) {
            // Matches by display name. A name that matches nothing, or a look that fails to load,
            // leaves the current look unchanged and raises no error.
            if (!info.getName().equals(name)) continue;
            try {
                UIManager.setLookAndFeel(info.getClassName());
            } catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignored) {}
        }
    }

}
