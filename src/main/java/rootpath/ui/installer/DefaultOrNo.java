/*
 * Repair screen that names a suspected cause above three buttons. Each button only records its
 * Action, and another thread reads that choice by polling getResponse rather than through a
 * callback. setCause shows the cause's fixed message in the top row.
 */
package rootpath.ui.installer;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DefaultOrNo extends JPanel {

    public enum SuspectedCause {
        UNKNOWN("Project could not start."),
        NOT_DOWNLOADED("Project does not seem to be installed."),
        MISSING_MAIN_PLUGIN("Main.jar, the main plug-in, is missing."),
        MISSING_CONFIG_FILE("Project.config, the configuration file, is missing.");

        private final String text;

        SuspectedCause(String text) {
            this.text = text;
        }
    }

    public enum Action {
        /**
         * NOT_SELECTED holds until a button is pressed. This class never resets response, so a
         * panel that is shown again keeps reporting the last choice.
         */
        NOT_SELECTED, FIND_CONFIG, FIND_PLUGIN, DOWNLOAD
    }

    private final JLabel causeLabel = new JLabel();
    // Set on the event thread, polled by Downloader on another
    private volatile Action response = Action.NOT_SELECTED;

    public DefaultOrNo() {
        // Zero rows and one column give each added component its own equal-height row: the label
        // first, then the buttons in the order they are added.
        super(new GridLayout(0, 1, 10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(causeLabel);
        addButton("Find Project.config", Action.FIND_CONFIG);
        addButton("Find Main.jar", Action.FIND_PLUGIN);
        addButton("Download and install", Action.DOWNLOAD);
    }

    private void addButton(String text, Action action) {
        JButton button = new JButton(text);
        // Only stores the choice and does no work on the event thread; whoever polls getResponse
        // acts on it.
        button.addActionListener(e -> response = action);
        add(button);
    }

    public void setCause(SuspectedCause cause) {
        causeLabel.setText(cause.text);
    }

    public Action getResponse() {
        return response;
    }

}
