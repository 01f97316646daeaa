// Stand-in for the main plug-in, Main.jar, which this project does not hold: stubs/server.sh jars it
// with "Plugin-Implementation: StubPlugin" in its manifest, as the launcher expects.
import javax.swing.JLabel;
import javax.swing.JPanel;

import rootpath.launcher.MainImplementation;
import rootpath.ui.OuterFrame;

public class StubPlugin implements MainImplementation {

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public JPanel getUI(OuterFrame of) {
        JPanel panel = new JPanel();
        panel.add(new JLabel("Stand-in main plug-in, version " + getVersion()));
        return panel;
    }

}
