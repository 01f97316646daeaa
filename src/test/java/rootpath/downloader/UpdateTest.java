package rootpath.downloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rootpath.launcher.Fixture.CONFIG;
import static rootpath.launcher.Fixture.PLUGIN;
import static rootpath.launcher.Fixture.SERVED;
import static rootpath.launcher.Fixture.TARGET;
import static rootpath.launcher.Fixture.text;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rootpath.launcher.Fixture;
import rootpath.launcher.Main;
import rootpath.ui.OuterFrame;

// Against a download server whose Main-Version is newer than the plug-in's
class UpdateTest {

    private static final File SERVED_PLUGIN = new File(SERVED, "MainPlugin.jar");

    @BeforeAll
    static void serveAndStart() throws Exception {
        Fixture.clean();
        Fixture.serve("2.0");
        Fixture.start();
    }

    @BeforeEach
    void clean() throws IOException {
        Fixture.clean();
        Files.copy(PLUGIN.toPath(), SERVED_PLUGIN.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(CONFIG.toPath(), "Main-Path; " + PLUGIN + "\n");
    }

    @AfterAll
    static void cleanUp() throws IOException {
        Fixture.clean();
    }

    @Test
    void newerVersionIsDownloadedOverMainJar() throws Exception {
        Fixture.load();
        JDialog updated = Fixture.dialog();
        assertTrue(text(updated.getContentPane()).contains("Project has been updated!"));
        EventQueue.invokeAndWait(updated::dispose);
        assertArrayEquals(Files.readAllBytes(SERVED_PLUGIN.toPath()), Files.readAllBytes(new File(TARGET, "Main.jar").toPath()));
    }

    @Test
    void failedUpdateIsReportedInASecondWindowThatHidesOnClose() throws Exception {
        Files.delete(SERVED_PLUGIN.toPath());
        File dest = new File(TARGET, "Main.jar");
        assertThrows(DownloadException.class, () -> Downloader.putFileToLocation(Downloader.getResourceJarURL("MainPlugin"), dest.getPath()));
        assertFalse(dest.exists());

        Fixture.load();
        OuterFrame reporter = Fixture.await(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof OuterFrame && w != Main.mainFrame && w.isShowing())
                .map(w -> (OuterFrame) w).findFirst().orElse(null));
        assertTrue(text(reporter.getContentPane()).contains("Project could not retrieve files from the internet."));
        assertEquals(JFrame.HIDE_ON_CLOSE, reporter.getDefaultCloseOperation());
    }

}
