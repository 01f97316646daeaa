/*
 * Shows a modal information message over Main.mainFrame, titled with the project name unless a
 * title is given; the caller blocks until it is closed.
 */
package rootpath.ui.installer;

import javax.swing.JOptionPane;

import rootpath.launcher.Main;

public class UpdatedDialog {

    public static void showDialog(String message) {
        showDialogWithTitle(Main.PROJECT_NAME, message);
    }

    public static void showDialogWithTitle(String title, String message) {
        JOptionPane.showMessageDialog(Main.mainFrame, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

}
