/*
 * Drives installation end to end through the real window. Each test reloads the launcher into a
 * cleaned folder, clicks a repair button, picks a path in the chooser and waits for the next
 * panel. Because the served version equals the plug-in's 1.0, no update step intervenes, and
 * success shows as the plug-in's own panel text. The launch and the server happen once per class,
 * while the inherited per-test clean resets the files between tests.
 */
package rootpath.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rootpath.launcher.Config;
import rootpath.launcher.Fixture;
import rootpath.ui.installer.DefaultOrNo;
import rootpath.ui.installer.DirectoryPanel;
import rootpath.ui.installer.FilePanel;

// Against a download server whose Main-Version is the plug-in's own
class InstallTest extends Fixture {

    /**
     * Exactly what the plug-in's label reads for version 1.0. Tests search a panel's text for it
     * to know the plug-in's UI is showing.
     */
    private static final String SHOWN = "Stand-in main plug-in, version 1.0";

    @BeforeAll
    static void serveAndStart() throws Exception {
        // Cleaning first means the launcher's first start finds nothing beside it and stops on the
        // repair screen that start waits for.
        clean();
        serve("1.0");
        start();
    }

    /**
     * Checks the layout an install leaves: three folders, both jars, and a Project.config whose
     * paths are absolute under root. The expected paths join with '/', so they assume that
     * separator.
     */
    private static void assertInstalledIn(File root) throws IOException {
        for (String dir: new String[] {"Files", "Plugins", "Settings"}) assertTrue(new File(root, dir).isDirectory());
        assertTrue(new File(root, "Main.jar").isFile());
        assertTrue(new File(root, "Plugins/Commons.jar").isFile());
        Config config = new Config(new File(root, "Project.config").getPath());
        assertEquals(root + "/Main.jar", config.get("Main-Path"));
        assertEquals(root + "/Settings", config.get("Settings-Path"));
        assertEquals(root + "/Plugins", config.get("Plugins-Path"));
    }

    @Test
    void configNamingAPluginJarShowsItsPanel() throws Exception {
        // A config that names a loadable plug-in skips the repair screen; next accepts any new
        // panel, and its text must show the plug-in.
        Files.writeString(CONFIG.toPath(), "Main-Path; " + PLUGIN + "\n");
        assertTrue(text(next(JPanel.class, Fixture::load)).contains(SHOWN));
    }

    @Test
    void installIntoTheLaunchersFolderShowsThePlugin() throws Exception {
        // With nothing beside the launcher, a reload brings a new repair screen object, which next
        // tells apart from the one start left.
        next(DefaultOrNo.class, Fixture::load);
        DirectoryPanel chooser = next(DirectoryPanel.class, click("Download and install"));
        // Choosing the launcher's own folder installs in place, and the plug-in then loads in the
        // same window.
        assertTrue(text(next(JPanel.class, () -> choose(chooser, TARGET))).contains(SHOWN));
        assertInstalledIn(TARGET);
    }

    @Test
    void installIntoAnotherFolderStartsItsLauncherAndExits() throws Exception {
        // The space in the folder name checks that such paths survive the hand-over command
        // intact.
        File root = new File(TARGET, "elsewhere dir");
        root.mkdirs();
        // The launcher exits when it has handed over: see main below
        List<String> handed = handOver(System.getProperty("java.class.path"), InstallTest.class.getName(), root.getPath());
        // The install into another folder must hand exactly two arguments to javaw: -jar and that
        // folder's Project.jar.
        assertEquals(List.of("-jar", root + "/Project.jar"), handed);
        assertInstalledIn(root);
        assertTrue(new File(root, "Project.jar").isFile());
        // The config beside the launcher must also name the new Main.jar.
        assertEquals(root + "/Main.jar", new Config(CONFIG.getPath()).get("Main-Path"));
    }

    /**
     * Entry point of the child JVM that handOver starts: it repeats a real start and installs into
     * args[0]. JUnit does not run it as a test.
     */
    public static void main(String[] args) throws Exception {
        start();
        choose(next(DirectoryPanel.class, click("Download and install")), new File(args[0]));
    }

    @Test
    void findMainJarWritesItsPathAndShowsThePlugin() throws Exception {
        // Main-Path names a Main.jar that doesn't exist, so the repair screen shows. Choosing the
        // built plug-in must rewrite Main-Path to point at it.
        Files.writeString(CONFIG.toPath(), "Main-Path; " + new File(TARGET, "Main.jar") + "\n");
        next(DefaultOrNo.class, Fixture::load);
        FilePanel chooser = next(FilePanel.class, click("Find Main.jar"));
        assertTrue(text(next(JPanel.class, () -> choose(chooser, PLUGIN))).contains(SHOWN));
        assertEquals(PLUGIN.getPath(), new Config(CONFIG.getPath()).get("Main-Path"));
    }

    @Test
    void findConfigMovesItBesideTheLauncher() throws Exception {
        // Placed away from the launcher. After it is chosen, it must be gone from here and its
        // Main-Path must be in effect in the config beside the launcher.
        File found = new File(TARGET, "elsewhere dir/Project.config");
        found.getParentFile().mkdirs();
        Files.writeString(found.toPath(), "Main-Path; " + PLUGIN + "\n");
        next(DefaultOrNo.class, Fixture::load);
        FilePanel chooser = next(FilePanel.class, click("Find Project.config"));
        assertTrue(text(next(JPanel.class, () -> choose(chooser, found))).contains(SHOWN));
        assertFalse(found.exists());
        assertEquals(PLUGIN.getPath(), new Config(CONFIG.getPath()).get("Main-Path"));
    }

}
