/*
 * Checks everything a run with no server can reach. A single launch in startWithNothingBeside must
 * land on the repair screen, and later tests reload or raise errors in that same window. The
 * missing-file message depends on which of Main.jar and Project.config exist. The chooser screens
 * are reached by the repair buttons and left by cancelling, and download or write failures replace
 * the window's content with a FailureFrame. The last test runs a copied launcher in a child JVM to
 * watch it hand the start to javaw.
 */
package rootpath.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rootpath.ui.FailureFrame;
import rootpath.ui.installer.DefaultOrNo;
import rootpath.ui.installer.DirectoryPanel;
import rootpath.ui.installer.FilePanel;

// With no download server: the start, the repair screen and the failure screens
class StartTest extends Fixture {

    /**
     * Repair panel from the first start, checked by one test; the others fetch fresh panels
     * through next.
     */
    private static DefaultOrNo first;

    @BeforeAll
    static void startWithNothingBeside() throws Exception {
        clean();
        // Built here because no serve call builds it in this class.
        buildPlugin();
        first = start();
    }

    @Test
    void startWithoutConfigOrPluginShowsTheRepairScreen() {
        assertTrue(text(first).contains("Project does not seem to be installed."));
    }

    @Test
    void repairScreenSaysWhichFileIsMissing() throws Exception {
        // First only Main.jar exists, then, after clean, only a config naming a Main.jar that
        // doesn't exist. Each load shows a new repair screen with its own cause.
        Files.copy(PLUGIN.toPath(), new File(TARGET, "Main.jar").toPath());
        assertTrue(text(next(DefaultOrNo.class, Fixture::load)).contains("Project.config, the configuration file, is missing."));

        clean();
        Files.writeString(CONFIG.toPath(), "Main-Path; " + new File(TARGET, "Main.jar") + "\n");
        assertTrue(text(next(DefaultOrNo.class, Fixture::load)).contains("Main.jar, the main plug-in, is missing."));
    }

    @Test
    void repairButtonsOpenTheirChoosersAndCancelComesBack() throws Exception {
        next(DefaultOrNo.class, Fixture::load);
        FilePanel config = next(FilePanel.class, click("Find Project.config"));
        assertTrue(text(config).contains("Select Project.config."));
        FileFilter filter = config.fileChooser.getFileFilter();
        // The filter admits folders, for navigation, and only files named Project.config;
        // Other.config is refused.
        assertTrue(filter.accept(CONFIG) && filter.accept(TARGET));
        assertFalse(filter.accept(new File(TARGET, "Other.config")));

        // Closing the main window while a chooser shows must bring a refusal dialog rather than
        // exit.
        EventQueue.invokeLater(() -> Main.mainFrame.dispatchEvent(new WindowEvent(Main.mainFrame, WindowEvent.WINDOW_CLOSING)));
        JDialog refusal = window(JDialog.class);
        assertTrue(text(refusal.getContentPane()).contains("Use \"Cancel\" to go back."));
        EventQueue.invokeAndWait(refusal::dispose);
        // Waiting on an empty task drains events queued before it, so the refusal's follow-up runs
        // before the frame is checked.
        EventQueue.invokeAndWait(() -> {});
        assertTrue(Main.mainFrame.isShowing());

        // cancelSelection fires the chooser's cancel action, which FilePanel turns into its
        // cancelled callback, and a new repair screen must follow.
        next(DefaultOrNo.class, () -> EventQueue.invokeLater(config.fileChooser::cancelSelection));
        FilePanel plugin = next(FilePanel.class, click("Find Main.jar"));
        assertTrue(text(plugin).contains("Select Main.jar."));
        next(DefaultOrNo.class, () -> EventQueue.invokeLater(plugin.fileChooser::cancelSelection));
        DirectoryPanel root = next(DirectoryPanel.class, click("Download and install"));
        assertTrue(text(root).contains("Select root directory for installation."));
        // The install chooser must allow only folders, as DirectoryPanel sets.
        assertEquals(JFileChooser.DIRECTORIES_ONLY, root.fileChooser.getFileSelectionMode());
    }

    @Test
    void serverStoppedShowsTheDownloadFailureInTheMainWindow() throws Exception {
        // The config names a loadable plug-in, but with no server the download step fails, and the
        // main window shows the failure.
        Files.writeString(CONFIG.toPath(), "Main-Path; " + PLUGIN + "\n");
        FailureFrame failure = next(FailureFrame.class, Fixture::load);
        assertTrue(text(failure).contains("Project could not retrieve files from the internet."));
    }

    @Test
    void unwritableInstallationShowsItsCauseInTheMainWindow() throws Exception {
        // An IOException passed straight to handleError must be reported as a write failure in the
        // main window.
        FailureFrame failure = next(FailureFrame.class, () -> Main.handleError(new IOException("read-only")));
        assertTrue(text(failure).contains("Project cannot write to the target installation location."));
    }

    @Test
    void javawJarEntryHandsTheStartOverAndExits() throws Exception {
        // From a folder whose name holds a space, to a jar whose path holds one
        Path classes = new File(TARGET, "classes").toPath();
        // Both "launcher dir" and "elsewhere dir" are on clean's list, so each run starts without
        // them.
        Path launcherDir = Files.createDirectory(new File(TARGET, "launcher dir").toPath());
        try (Stream<Path> walk = Files.walk(classes)) {
            // walk yields each folder before its contents, so every directory is copied, empty,
            // before its files.
            for (Path from: (Iterable<Path>) walk::iterator) Files.copy(from, launcherDir.resolve("classes").resolve(classes.relativize(from)));
        }
        String jar = new File(TARGET, "elsewhere dir/Project.jar").getPath();
        // The config holds only Javaw-Jar. The jar need not exist, since the fake javaw only
        // records its arguments.
        Files.writeString(launcherDir.resolve("Project.config"), "Javaw-Jar; " + jar + "\n");
        // Main runs from the copied classes, so it reads the launcher dir config. The spaced path
        // must arrive as a single argument after -jar.
        assertEquals(List.of("-jar", jar), handOver(launcherDir.resolve("classes").toString(), Main.class.getName()));
    }

}
