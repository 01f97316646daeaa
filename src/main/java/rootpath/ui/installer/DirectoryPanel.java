/*
 * A FilePanel whose chooser accepts only folders, so the chosen callback receives a directory.
 */
package rootpath.ui.installer;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

public class DirectoryPanel extends FilePanel {

    public DirectoryPanel(Consumer<File> chosen, Runnable cancelled) {
        super(chosen, cancelled);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }

}
