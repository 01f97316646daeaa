/*
 * Window tests share one launcher per JVM: start runs Main.main on a daemon thread, and later
 * steps drive it through Main.mainFrame and Main's static state. Every wait goes through await,
 * which polls a probe every 20 ms for up to 500 tries and otherwise fails the test. UI actions are
 * queued on the event thread, and next captures the current content pane before acting so that it
 * returns only on a new panel. The built plug-in and served files stay under TARGET across tests,
 * while clean removes what the launcher writes.
 */
package rootpath.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

import rootpath.ui.installer.DefaultOrNo;
import rootpath.ui.installer.FilePanel;

// The window tests' shared means: the launcher's folder, the stand-in plug-in, a download server, the window
public abstract class Fixture {

    // Main's own folder when it runs from target/classes
    public static final File TARGET = new File("target").getAbsoluteFile();
    public static final File CONFIG = new File(TARGET, "Project.config");
    /**
     * Built plug-in jar. Its folder is not on clean's list, so the jar outlives every test.
     */
    public static final File PLUGIN = new File(TARGET, "plugin/Main.jar");
    public static final File SERVED = new File(TARGET, "served");
    /**
     * File the fake javaw writes its arguments to; handOver polls for it.
     */
    public static final File HANDED = new File(TARGET, "handed/args");

    /**
     * Compiles stubs/StubPlugin.java against target/classes and jars the class with a
     * Plugin-Implementation entry naming it. The relative paths require the project root as
     * working directory.
     */
    public static void buildPlugin() throws IOException {
        File classes = new File(TARGET, "plugin/classes");
        ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", "target/classes", "-d", classes.getPath(), "stubs/StubPlugin.java");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Plugin-Implementation", "StubPlugin");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(PLUGIN), manifest)) {
            jar.putNextEntry(new JarEntry("StubPlugin.class"));
            jar.write(Files.readAllBytes(new File(classes, "StubPlugin.class").toPath()));
        }
    }

    // Serves versions.txt and the jars on the address that ROOTPATH_DOWNLOADS names (pom.xml)
    public static void serve(String mainVersion) throws IOException {
        // Each call rebuilds the plug-in and refreshes the served copies, so each test class
        // serves its own versions.txt.
        buildPlugin();
        SERVED.mkdirs();
        // Uses the same "key; value" line format as the config; only Main-Version differs between
        // test classes.
        Files.writeString(new File(SERVED, "versions.txt").toPath(), "Main-Version; " + mainVersion + "\n");
        // All three served jars are copies of the one plug-in; tests check only their presence and
        // bytes.
        for (String name: new String[] {"MainPlugin.jar", "Dependent.jar", "Project.jar"}) {
            Files.copy(PLUGIN.toPath(), new File(SERVED, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Host and port come from ROOTPATH_DOWNLOADS, so the variable must be set; URI.create
        // throws a NullPointerException on null.
        URI address = URI.create(System.getenv("ROOTPATH_DOWNLOADS"));
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", exchange -> {
            // The request path resolves under SERVED, so GET /versions.txt reads
            // SERVED/versions.txt. Anything that isn't a regular file gets 404 with no body
            // (length -1).
            File file = new File(SERVED, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the response in both branches.
            exchange.close();
        });
        server.start();
    }

    @BeforeEach
    void cleanBefore() throws IOException {
        clean();
    }

    @AfterAll
    static void cleanAfter() throws IOException {
        clean();
    }

    // Takes away what a test left beside the launcher, as for a fresh start
    public static void clean() throws IOException {
        // Main.myConfig is static and shared by every test in the JVM, so it is nulled along with
        // the files.
        Main.myConfig = null;
        // Only these names go; the plugin, served and classes folders under TARGET stay.
        for (String name: new String[] {"Project.config", "Main.jar", "Files", "Plugins", "Settings", "elsewhere dir", "launcher dir", "handed"}) {
            Path path = new File(TARGET, name).toPath();
            if (!Files.exists(path)) continue;
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order deletes children before their folders, since File.delete returns
                // false on a non-empty directory; its result is ignored.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    // Starts the launcher as a user does, with nothing beside it, and waits for its repair screen
    public static DefaultOrNo start() throws InterruptedException {
        // Daemon, so a launcher still blocked in its window can't keep the test JVM alive.
        Thread main = new Thread(() -> Main.main(new String[0]));
        main.setDaemon(true);
        main.start();
        // Waits first for Main to create its frame, then for that frame to show the repair panel.
        await(() -> Main.mainFrame);
        return await(() -> Main.mainFrame.getContentPane() instanceof DefaultOrNo
                ? (DefaultOrNo) Main.mainFrame.getContentPane() : null);
    }

    // Runs the class in a JVM of its own, as the launcher exits once it hands the start over, and waits for that exit;
    // returns the arguments that javaw was handed, written down by a javaw of the test's own
    public static List<String> handOver(String classPath, String mainClass, String... args) throws Exception {
        // The fake javaw sits in HANDED's parent folder, which is put first on the child's PATH,
        // so it is found before any real one.
        File javaw = new File(HANDED.getParentFile(), "javaw");
        javaw.getParentFile().mkdirs();
        // The script writes one argument per line to a .tmp file and then renames it, so the
        // reader never sees a half-written list. For example, "-jar" and "/x/Project.jar" become
        // two lines.
        Files.writeString(javaw.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$0.tmp\"\nmv \"$0.tmp\" \"" + HANDED + "\"\n");
        javaw.setExecutable(true);
        // Uses the same java binary as the test, so the child runs on the same JVM version.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath, mainClass));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().put("PATH", javaw.getParent() + File.pathSeparator + System.getenv("PATH"));
        Process launcher = builder.start();
        try {
            // waitFor returns false on timeout, so a launcher still running after 30 s fails the
            // test; the finally block then kills it.
            assertTrue(launcher.waitFor(30, TimeUnit.SECONDS), "the launcher went on instead of handing over");
            assertEquals(0, launcher.exitValue());
        } finally {
            launcher.destroyForcibly();
        }
        // The args file is awaited separately, because the spawned javaw may still be writing
        // after the launcher exits; await treats false as "not yet".
        await(HANDED::exists);
        return Files.readAllLines(HANDED.toPath());
    }

    public static void load() {
        // Returns at once; callers observe the load through next or window.
        Thread load = new Thread(Main::load);
        load.setDaemon(true);
        load.start();
    }

    // Runs the action and waits until the main window shows another panel of that type
    public static <T> T next(Class<T> type, Runnable action) throws InterruptedException {
        Container before = Main.mainFrame.getContentPane();
        action.run();
        return await(() -> {
            Container now = Main.mainFrame.getContentPane();
            // Identity, not type, marks a change, so a reload that shows another DefaultOrNo still
            // counts.
            return now != before && type.isInstance(now) ? type.cast(now) : null;
        });
    }

    public static Runnable click(String button) {
        // The button is looked up when the Runnable runs on the event thread, not when click is
        // called, so it comes from the panel showing at that moment. A label that matches nothing
        // makes find return null, and doClick then throws there.
        return () -> EventQueue.invokeLater(() -> find(Main.mainFrame, button).doClick());
    }

    public static void choose(FilePanel panel, File file) {
        // approveSelection fires APPROVE_SELECTION, which FilePanel's listener hands to its chosen
        // callback on a new thread.
        EventQueue.invokeLater(() -> {
            panel.fileChooser.setSelectedFile(file);
            panel.fileChooser.approveSelection();
        });
    }

    // Waits for a window of that type other than the main one
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        // Excluding the main frame lets OuterFrame match only secondary windows, such as the
        // failure report.
        return await(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()
                && w != Main.mainFrame).map(type::cast).findFirst().orElse(null));
    }

    /**
     * Gathers text depth-first from labels and text components, one per line. Buttons are neither,
     * so a button's label never satisfies a contains check.
     */
    public static String text(Container container) {
        StringBuilder out = new StringBuilder();
        for (Component c: container.getComponents()) {
            if (c instanceof JLabel) out.append(((JLabel) c).getText()).append('\n');
            if (c instanceof JTextComponent) out.append(((JTextComponent) c).getText()).append('\n');
            if (c instanceof Container) out.append(text((Container) c));
        }
        return out.toString();
    }

    private static AbstractButton find(Container container, String text) {
        for (Component c: container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            // Searches depth-first and returns the first match in component order, or null.
            AbstractButton inside = c instanceof Container ? find((Container) c, text) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T value = probe.get();
            // Accepts any value except null and Boolean.FALSE, so a probe may return an object or
            // a boolean. 500 tries with 20 ms sleeps give about 10 s before the AssertionError.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting on the window");
    }

}
