/*
 * Contract for the plugin class that Main instantiates from Main.jar.
 */
package rootpath.launcher;

import javax.swing.JPanel;

import rootpath.ui.OuterFrame;

public interface MainImplementation {

    double getVersion();

    JPanel getUI(OuterFrame of);
}
