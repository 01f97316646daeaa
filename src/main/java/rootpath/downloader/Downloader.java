/*
 * Installs, repairs and updates the launcher's files by fetching jars over HTTP from a base
 * address that the ROOTPATH_DOWNLOADS environment variable can override. A class initializer
 * fetches a version table once. Main.load later reads that table through getVersion and calls
 * update when the versions differ. When loading fails, download shows a choice panel and blocks
 * until the user picks. It then swaps in a file or directory chooser whose callbacks write
 * Project.config through Config and restart Main.load on a new thread. makeMainXRevert and
 * fixMainX bracket every chooser so the main window cannot be closed while one is open.
 */
package rootpath.downloader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import rootpath.launcher.Config;
import rootpath.launcher.Main;
import rootpath.ui.installer.DefaultOrNo;
import rootpath.ui.installer.DirectoryPanel;
import rootpath.ui.installer.FilePanel;
import rootpath.ui.installer.UpdatedDialog;

public class Downloader {

    /**
     * Directory the launcher runs from, as passed by Main.load; the choosers open here and its
     * Project.config is the one Main reads.
     */
    private final String installationPath;
    
    /**
     * Set once by the static initializer. Afterwards exactly one of these three is non-null,
     * because DownloadException does not extend IOException and so only one instanceof branch
     * below can match.
     */
    private static HashMap<String, Double> versions;
    private static DownloadException versionInitDException;
    private static IOException versionInitIOException;
    private static final String DOWNLOADS_URL = Objects.requireNonNullElse(
            System.getenv("ROOTPATH_DOWNLOADS"), "https://downloads.example/files/raw/master/");

    static {
        try {
            // Runs on first use of the class, for example when Main.load constructs a Downloader.
            // A failure is stored rather than thrown, so class loading still succeeds and
            // getVersion can report the failure later.
            versions = getVersions();
        } catch (DownloadException | IOException ex) {
            versions = null;

            if (ex instanceof DownloadException) {
                versionInitDException = (DownloadException) ex;
                versionInitIOException = null;
            }
            if (ex instanceof IOException) {
                versionInitDException = null;
                versionInitIOException = (IOException) ex;
            }

            ex.printStackTrace(System.out);
        }
    }
    
    public Downloader(String installationPath) {
        this.installationPath = installationPath;
    }
    
    public void download() {
        download(DefaultOrNo.SuspectedCause.UNKNOWN);
    }
    
    /**
     * Blocks the calling thread until the user answers the DefaultOrNo dialog, then installs one
     * chooser panel and returns without waiting for it; the chooser's callbacks do the rest. Every
     * cancel callback restores the close button and calls download again with the same cause, so
     * the user can go back and pick another option.
     */
    public void download(DefaultOrNo.SuspectedCause cause) {
        DefaultOrNo dialog = new DefaultOrNo();
        dialog.setCause(cause);
        Main.mainFrame.setFrame(dialog);
        Main.mainFrame.pack();
        // Polls every 2 ms because the dialog exposes its answer only through getResponse; an
        // interrupt ends the wait with a RuntimeException.
        while (dialog.getResponse() == DefaultOrNo.Action.NOT_SELECTED) {
            try {
                Thread.sleep(2l);
            } catch (InterruptedException ex) {
                throw new RuntimeException("I wanna sleep!");
            }
        }
        switch (dialog.getResponse()) {
            case FIND_CONFIG:
                FilePanel configChooser = new FilePanel(file -> {
                    // The picked file is moved, not copied, to installationPath/Project.config. A
                    // failed rename is only logged and loading is retried anyway, so the next
                    // Main.load finds the config missing again.
                    File dest = new File(installationPath + File.separator + Main.PROJECT_NAME + ".config");
                    boolean success = file.renameTo(dest);
                    System.out.println(success ? "Config file moved." : "\nCONFIG FILE MOVE FAILED\n");
                    fixMainX();
                    // Reloading on a new thread keeps Main.load, which may re-enter this method's
                    // polling loop, off the thread running the callback.
                    new Thread(() -> Main.load()).start();
                }, () -> {
                    fixMainX();
                    download(cause);
                });
                configChooser.setFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Directories stay listed so the user can navigate; only files named
                        // exactly Project.config are offered as choices.
                        return f.getName().equals(Main.PROJECT_NAME + ".config") || f.isDirectory();
                    }

                    @Override
                    public String getDescription() {
                        return "Project Configuration Files";
                    }
                });
                // Disables closing before the chooser appears; every callback path, whether
                // success, error or cancel, calls fixMainX to undo this.
                makeMainXRevert();
                configChooser.fileChooser.setCurrentDirectory(new File(installationPath));
                configChooser.setLabel("Select Project.config.");
                Main.mainFrame.setFrame(configChooser);
                return;
            case FIND_PLUGIN:
                FilePanel pluginChooser = new FilePanel(file -> {
                    try {
                        // Reads the existing config at the installation path, which must exist and
                        // parse, then points Main-Path at the chosen jar; put rewrites the whole
                        // file.
                        Config myConfig = new Config(installationPath + File.separator + Main.PROJECT_NAME + ".config");
                        myConfig.put("Main-Path", file.getPath());
                    } catch (IOException ex) {
                        fixMainX();
                        Main.handleError(ex);
                        return;
                    }
                    fixMainX();
                    new Thread(() -> Main.load()).start();
                }, () -> {
                    fixMainX();
                    download(cause);
                });
                pluginChooser.setFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.getName().equals("Main.jar") || f.isDirectory();
                    }

                    @Override
                    public String getDescription() {
                        return "Project Main Plugin File";
                    }
                });
                makeMainXRevert();
                pluginChooser.fileChooser.setCurrentDirectory(new File(installationPath));
                pluginChooser.setLabel("Select Main.jar.");
                Main.mainFrame.setFrame(pluginChooser);
                return;
            case DOWNLOAD:
                makeMainXRevert();
                // The chosen root receives the full layout: Files, Plugins and Settings
                // directories, Main.jar from MainPlugin, Plugins/Commons.jar from Dependent, and a
                // Project.config naming those paths.
                DirectoryPanel dirChooser = new DirectoryPanel(root -> {
                    try {
                        String rootPath = root.getPath();
                        File files = new File(rootPath + File.separator + "Files");
                        if (!files.exists() || !files.isDirectory()) files.mkdir();
                        File plugins = new File(rootPath + File.separator + "Plugins");
                        if (!plugins.exists() || !plugins.isDirectory()) plugins.mkdir();
                        File settings = new File(rootPath + File.separator + "Settings");
                        if (!settings.exists() || !settings.isDirectory()) settings.mkdir();

                        putFileToLocation(getResourceJarURL("MainPlugin"), rootPath + File.separator + "Main.jar");
                        putFileToLocation(getResourceJarURL("Dependent"), rootPath + File.separator + "Plugins" + File.separator + "Commons.jar");

                        File config = new File(rootPath + File.separator + Main.PROJECT_NAME + ".config");
                        // Config's constructor reads the file, so the file must exist first; an
                        // empty file yields an empty map that the puts below fill.
                        if (!config.exists() || !config.isFile()) config.createNewFile();
                        Config newConfig = new Config(config.getPath());
                        newConfig.put("Main-Path", rootPath + File.separator + "Main.jar");
                        newConfig.put("Settings-Path", settings.getPath());
                        newConfig.put("Plugins-Path", plugins.getPath());
                        // When installing elsewhere, the launcher jar is copied into the new root
                        // and started with javaw. A config left in the old directory points at the
                        // new files, and then this process exits. Installing in place simply
                        // reloads.
                        if (!rootPath.equals(installationPath)) {
                            putFileToLocation(getResourceJarURL("Project"), rootPath + File.separator + Main.PROJECT_NAME + ".jar");
                            Runtime.getRuntime().exec(new String[] {"javaw", "-jar", rootPath + File.separator + Main.PROJECT_NAME + ".jar"});
                            File stdConfig = new File(installationPath + File.separator + Main.PROJECT_NAME + ".config");
                            if (!stdConfig.exists() || !stdConfig.isFile()) stdConfig.createNewFile();
                            Config stdConf = new Config(stdConfig.getPath());
                            stdConf.put("Main-Path", rootPath + File.separator + "Main.jar");
                            stdConf.put("Settings-Path", settings.getPath());
                            stdConf.put("Plugins-Path", plugins.getPath());
                            // Exiting inside the callback ends this launcher at once; the started
                            // copy runs as its own process.
                            System.exit(0);
                        } else {
                            fixMainX();
                            new Thread(() -> Main.load()).start();
                        }
                    } catch (DownloadException | IOException ex) {
                        fixMainX();
                        Main.handleError(ex);
                    }
                }, () -> {
                    fixMainX();
                    download(cause);
                });
                dirChooser.setLabel("Select root directory for installation.");
                dirChooser.fileChooser.setCurrentDirectory(new File(installationPath));
                Main.mainFrame.setFrame(dirChooser);
        }

    }
    
    /**
     * Replaces only Main.jar. The running plugin's classes are already loaded, so the dialog asks
     * for a restart. Failures go to the non-fatal reporter, which opens a separate window instead
     * of replacing the current UI.
     */
    public void update() {
        try {
            putFileToLocation(getResourceJarURL("MainPlugin"), installationPath + File.separator + "Main.jar");
            UpdatedDialog.showDialog("Project has been updated!\nRestart app for updates to take effect.");
        } catch (DownloadException | IOException ex) {
            Main.handleException(ex);
        }
    }
    
    /**
     * Example: getResourceJarURL("MainPlugin") yields the base address followed by MainPlugin.jar.
     */
    public static String getResourceJarURL(String name) {
        return DOWNLOADS_URL + name + ".jar";
    }

    /**
     * Downloads versions.txt into the TEMP directory and parses it in Config's key;value format.
     * Each value must parse with Double.parseDouble.
     */
    private static HashMap<String, Double> getVersions() throws DownloadException, IOException {
        File vsFile = new File(System.getenv("TEMP") + File.separator + "versions.txt");
        putFileToLocation(DOWNLOADS_URL + "versions.txt", vsFile.getPath());
        // The local copy is deleted when the JVM exits; only the parsed map is kept.
        vsFile.deleteOnExit();
        Config vs = new Config(vsFile.getPath());
        HashMap<String, String> raw = vs.getMap();
        HashMap<String, Double> out = new HashMap<>();
        for (String key: raw.keySet()) out.put(key, Double.parseDouble(raw.get(key)));
        return out;
    }

    /**
     * Looks up the key resourceName + "-Version", so getVersion("Main") reads Main-Version. If the
     * table failed to load, it shows the fatal panel for the stored exception and returns -1.0,
     * which Main.load treats as skipping the version check.
     */
    public static double getVersion(String resourceName) {
        if (versions != null)
            return versions.get(resourceName + "-Version");
        if (versionInitDException != null) {
            fixMainX();
            Main.handleError(versionInitDException);
            return -1.0;
        }
        fixMainX();
        Main.handleError(versionInitIOException);
        return -1.0;
    }
    
    /**
     * Failures while opening the source stream or the destination file are wrapped in
     * DownloadException. Failures during the copy itself propagate as a plain IOException. An
     * existing destination is overwritten.
     */
    public static void putFileToLocation(String urlFile, String destination) throws DownloadException, IOException {
        ReadableByteChannel rbc;
        FileOutputStream fos;
        try {
            URL website = new URL(urlFile);
            rbc = Channels.newChannel(website.openStream());
            fos = new FileOutputStream(destination);
        } catch (IOException ex) {
            throw new DownloadException(ex);
        }

        // Both channels close here whether or not the transfer succeeds; transferFrom at position
        // 0 with a Long.MAX_VALUE limit writes the stream from the file's start.
        try (rbc; fos) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

    // Blocks closing the main window while a chooser is shown
    private static final WindowAdapter X_REVERTER = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            // Shown instead of closing, since DO_NOTHING_ON_CLOSE leaves the close event to this
            // listener alone.
            UpdatedDialog.showDialogWithTitle("Error", "Use \"Cancel\" to go back.");
        }
    };

    /**
     * Swaps the frame's close behavior for X_REVERTER. fixMainX restores EXIT_ON_CLOSE and removes
     * the listener, and getVersion also calls fixMainX before it shows an error.
     */
    private static void makeMainXRevert() {
        Main.mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Main.mainFrame.addWindowListener(X_REVERTER);
    }

    private static void fixMainX() {
        Main.mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Main.mainFrame.removeWindowListener(X_REVERTER);
    }
    
}
