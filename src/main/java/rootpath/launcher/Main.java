/*
 * Launches the application in one of two ways. It either hands off to another jar named by
 * Javaw-Jar, or it shows a frame, reads Project.config and loads the main plugin class from
 * Main.jar. attemptToLoad gathers problems as IOExceptions whose messages name the missing file,
 * and load turns those names into a suspected cause for Downloader.download. After a successful
 * load, load compares the plugin's version with the downloaded table and asks Downloader to update
 * on a mismatch.
 */
package rootpath.launcher;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JFrame;

import rootpath.downloader.DownloadException;
import rootpath.downloader.Downloader;
import rootpath.ui.FailureFrame;
import rootpath.ui.Loading;
import rootpath.ui.OuterFrame;
import rootpath.ui.installer.DefaultOrNo;

public class Main {
    
    public static final String PROJECT_NAME = "Project";

    /**
     * Shared with Downloader, which swaps panels into it and changes its close behavior.
     */
    public static OuterFrame mainFrame;
    public static Config myConfig;

    private static Loading loading;
    private static Downloader myDownloader;
    
    private static String myPath;
    public static String myDirectory;

    private static double version;

    public static void main(String[] args) {
        // Path of the running jar or class directory, decoded from its code source location; its
        // parent directory is where Project.config and Main.jar are looked up.
        myPath = URI.create(Main.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
        myDirectory = new File(myPath).getParent();
        // If Project.config exists and has a Javaw-Jar entry, that jar is started and this process
        // exits. A missing file, an unreadable file or a missing key falls through to normal
        // startup.
        try {
            myConfig = new Config(myDirectory + File.separator + PROJECT_NAME + ".config");
            String javawJar = myConfig.get("Javaw-Jar");
            Runtime.getRuntime().exec(new String[] {"javaw", "-jar", javawJar});
            System.exit(0);
        } catch (IllegalArgumentException | IOException ignored) {}

        OuterFrame.setLookAndFeel("Windows");

        loading = new Loading("Fetching interface...");
        mainFrame = new OuterFrame(loading);
        EventQueue.invokeLater(() -> mainFrame.setVisible(true));
        // Called on the main thread, so if loading fails, download's polling loop waits here
        // rather than on the event thread.
        load();
    }
    
    /**
     * Only DownloadException and IOException change the frame. The two types are disjoint, so at
     * most one panel is set, and any other type is only logged.
     */
    public static void handleError(Exception ex) {
        System.out.println("Fatal Exception:\n");
        ex.printStackTrace(System.out);
        if (ex instanceof DownloadException) {
            FailureFrame fail = new FailureFrame();
            fail.setCause("Project could not retrieve files from the internet. These downloads "
                    + "complete your installation and update Project.\n"
                    + " - Verify that you computer has access to\n"
                    + "   the internet.\n"
                    + " - If your firewall or java settings\n"
                    + "   prohibit internet access, disable your\n"
                    + "   firewall or give java internet\n"
                    + "   priveleges.\n"
                    + " - Go to https://project-site.example to\n"
                    + "   ensure the download server is\n"
                    + "   operational."
            );
            mainFrame.setFrame(fail);
        }
        if (ex instanceof IOException) {
            FailureFrame fail = new FailureFrame();
            fail.setCause("Project cannot write to the target installation location.\n"
                    + " - Check that Project has not\n"
                    + "   been told to install inside an archive.\n"
                    + " - If installing to a location restricted by\n"
                    + "   your administrators, launch\n"
                    + "  Project with admin priveleges."
            );
            mainFrame.setFrame(fail);
        }
    }

    /**
     * Unlike handleError, this opens a separate frame that hides on close, so the current UI keeps
     * running; an exception of another type shows a FailureFrame with no cause set.
     */
    public static void handleException(Exception ex) {
        System.out.println("Non-fatal Exception:\n");
        ex.printStackTrace(System.out);
        FailureFrame fail = new FailureFrame();
        if (ex instanceof DownloadException) {
            fail.setCause("Project could not retrieve files from the internet. These downloads "
                    + "complete your installation and update Project.\n"
                    + " - Verify that you computer has access to\n"
                    + "   the internet.\n"
                    + " - If your firewall or java settings\n"
                    + "   prohibit internet access, disable your\n"
                    + "   firewall or give java internet\n"
                    + "   priveleges.\n"
                    + " - Go to <insert-project-url> to\n"
                    + "   ensure the download server is\n"
                    + "   operational."
            );
        }
        if (ex instanceof IOException) {
            fail.setCause("Project cannot write to the target installation location.\n"
                    + " - Check that Project has not\n"
                    + "   been told to install inside an archive.\n"
                    + " - If installing to a location restricted by\n"
                    + "   your administrators, launch\n"
                    + "  Project with admin priveleges."
            );
        }
        OuterFrame reporter = new OuterFrame(fail);
        reporter.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        reporter.setVisible(true);
    }

    /**
     * Errors are collected rather than thrown at once, so a missing config and a missing Main.jar
     * are reported together by name.
     */
    private static void attemptToLoad() throws IOException, ReflectiveOperationException {
        List<IOException> exes = new ArrayList<>();
        try {
            myConfig = new Config(myDirectory + File.separator + PROJECT_NAME + ".config");
        } catch (IOException ex) {
            // On failure myConfig keeps its earlier value. If it is still null, the get below
            // throws NullPointerException and Main.jar next to the launcher is used.
            exes.add(new IOException("Project.config"));
        }
        String mainPath = "";
        try {
            mainPath = myConfig.get("Main-Path");
        } catch (IllegalArgumentException ex) {
            // With no Main-Path entry, a Javaw-Jar entry hands control to that jar and returns
            // without loading a plugin.
            try {
                Runtime.getRuntime().exec(new String[] {"javaw", "-jar", myConfig.get("Javaw-Jar")});
                return;
            } catch (IllegalArgumentException | IOException ex2) {
                exes.add(new IOException("Main.jar"));
            }
        } catch (NullPointerException npe) {
            mainPath = myDirectory + File.separator + "Main.jar";
        }
        File mainPlugin = new File(mainPath);
        URL url = mainPlugin.toURI().toURL();
        loading.setPercent(0.2);
        URLClassLoader clsLoad = new URLClassLoader(new URL[] {url});
        Manifest mf = null;
        // Only the manifest is read here, and the JarFile is closed afterwards; the class loader
        // opens the jar through its own URL.
        try (JarFile jar = new JarFile(mainPlugin)) {
            mf = jar.getManifest();
        } catch (IOException ex) {
            exes.add(new IOException("Main.jar"));
        }
        // Example: a missing config plus an unreadable Main.jar give the message " Project.config
        // Main.jar ", which load maps to NOT_DOWNLOADED.
        if (!exes.isEmpty()) {
            String message = "";
            for (IOException ex: exes) {
                ex.printStackTrace(System.out);
                message += " " + ex.getMessage() + " ";
            }
            System.out.println("\n" + exes.toString());
            System.out.println(message);
            throw new IOException(message);
        }
        if (mf == null) {
            return;
        }
        // The manifest's Plugin-Implementation attribute names a class implementing
        // MainImplementation with a public no-argument constructor. A missing class or constructor
        // throws a ReflectiveOperationException.
        String implClazzName = mf.getMainAttributes().getValue("Plugin-Implementation");
        loading.setPercent(0.4);
        Class<? extends MainImplementation> implClazz = (Class<? extends MainImplementation>) clsLoad.loadClass(implClazzName);
        loading.setPercent(0.6);
        MainImplementation impl = implClazz.getConstructor().newInstance();
        loading.setPercent(0.8);
        // The plugin builds its panel for mainFrame, and its version is kept for load's update
        // check.
        mainFrame.setFrame(impl.getUI(mainFrame));
        version = impl.getVersion();
    }

    /**
     * Creates a fresh Downloader on every call, since download's callbacks call load again after
     * each repair.
     */
    public static void load() {
        myDownloader = new Downloader(myDirectory);
        try {
            attemptToLoad();
        } catch (IOException | ReflectiveOperationException ex) {
            DefaultOrNo.SuspectedCause cause = DefaultOrNo.SuspectedCause.UNKNOWN;
            // The checks run in order, so a message naming both files ends as NOT_DOWNLOADED and
            // one naming a single file gets that file's cause; a class-loading failure also counts
            // as NOT_DOWNLOADED.
            if (ex instanceof ReflectiveOperationException) cause = DefaultOrNo.SuspectedCause.NOT_DOWNLOADED;
            if (ex instanceof IOException) {
                if (ex.getMessage().contains("Main.jar")) cause = DefaultOrNo.SuspectedCause.MISSING_MAIN_PLUGIN;
                if (ex.getMessage().contains("Project.config")) cause = DefaultOrNo.SuspectedCause.MISSING_CONFIG_FILE;
                if (ex.getMessage().contains("Main.jar") && ex.getMessage().contains("Project.config")) cause = DefaultOrNo.SuspectedCause.NOT_DOWNLOADED;
            }
            myDownloader.download(cause);
            return;
        }
        // A result of -1.0 means the version table could not be fetched and an error panel is
        // already shown.
        double desiredVersion = Downloader.getVersion("Main");
        if (desiredVersion == -1.0d) return;
        if (version == desiredVersion) return;
        if (version != desiredVersion) {
            System.out.println("Version: " + version + ", Desired Version: " + desiredVersion);
            myDownloader.update();
        }
    }
    
}
