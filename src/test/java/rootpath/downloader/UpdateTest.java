/*
 * Checks the update path. The server claims 2.0 against the plug-in's 1.0, so a load tries to
 * fetch MainPlugin.jar. One test lets the download succeed and expects a notice and matching
 * bytes. The other removes the served jar and expects the failure in a separate window.
 */
package rootpath.downloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rootpath.launcher.Fixture;
import rootpath.ui.OuterFrame;

// Against a download server whose Main-Version is newer than the plug-in's
class UpdateTest extends Fixture {

    private static final File SERVED_PLUGIN = new File(SERVED, "MainPlugin.jar");

    @BeforeAll
    static void serveAndStart() throws Exception {
        clean();
        serve("2.0");
        start();
    }

    @BeforeEach
    void loadablePlugin() throws IOException {
        // Restores the served jar before each test, because the failure test deletes it, and
        // points the config at a loadable plug-in.
        Files.copy(PLUGIN.toPath(), SERVED_PLUGIN.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(CONFIG.toPath(), "Main-Path; " + PLUGIN + "\n");
    }

    @Test
    void newerVersionIsDownloadedOverMainJar() throws Exception {
        load();
        JDialog updated = window(JDialog.class);
        assertTrue(text(updated.getContentPane()).contains("Project has been updated!"));
        // Disposed and waited for on the event thread; otherwise a leftover dialog could be the
        // one a later window search finds.
        EventQueue.invokeAndWait(updated::dispose);
        // The served bytes must end up in Main.jar beside the launcher, byte for byte.
        assertArrayEquals(Files.readAllBytes(SERVED_PLUGIN.toPath()), Files.readAllBytes(new File(TARGET, "Main.jar").toPath()));
    }

    @Test
    void failedUpdateIsReportedInASecondWindowThatHidesOnClose() throws Exception {
        Files.delete(SERVED_PLUGIN.toPath());
        File dest = new File(TARGET, "Main.jar");
        // With the jar gone the server answers 404. The direct call must throw DownloadException
        // and leave no partial file at dest.
        assertThrows(DownloadException.class, () -> Downloader.putFileToLocation(Downloader.getResourceJarURL("MainPlugin"), dest.getPath()));
        assertFalse(dest.exists());

        load();
        OuterFrame reporter = window(OuterFrame.class);
        assertTrue(text(reporter.getContentPane()).contains("Project could not retrieve files from the internet."));
        // Unlike the main window's EXIT_ON_CLOSE, closing this report only hides it, so closing it
        // doesn't end the JVM.
        assertEquals(JFrame.HIDE_ON_CLOSE, reporter.getDefaultCloseOperation());
    }

}
