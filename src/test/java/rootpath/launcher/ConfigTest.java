/*
 * Pins Config's file format. Each line holds one "key; value" pair, values may contain spaces, an
 * exact repeated line is accepted, and put rewrites the file. Each test writes its own
 * Project.config into a JUnit temp folder.
 */
package rootpath.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path dir;

    /**
     * Always writes the same file name, so a second call in one test overwrites the first file's
     * contents.
     */
    private String write(String text) throws IOException {
        File file = dir.resolve("Project.config").toFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    void readsGetsAndRewritesKeyValueLines() throws IOException {
        String path = write("Main-Path; /a/Main.jar\nSettings-Path; /a dir/Settings\nMain-Path; /a/Main.jar\n");
        Config config = new Config(path);
        assertEquals("/a/Main.jar", config.get("Main-Path"));
        // A key that is absent throws IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> config.get("Javaw-Jar"));

        config.put("Main-Path", "/b dir/Main.jar");
        Config reread = new Config(path);
        assertEquals("/b dir/Main.jar", reread.get("Main-Path"));
        assertEquals("/a dir/Settings", reread.get("Settings-Path"));
        // The repeated Main-Path line collapses on rewrite, leaving one line per key: two in all.
        assertEquals(2, Files.readAllLines(Path.of(path)).size());
    }

    @Test
    void refusesBadlyWrittenLinesAndClashingKeys() throws IOException {
        String oneToken = write("Main-Path\n");
        // Malformed lines fail the constructor with IOException: a key with no value, or a value
        // holding a second ';' separator.
        assertThrows(IOException.class, () -> new Config(oneToken));
        String threeTokens = write("Main-Path; /a; b\n");
        assertThrows(IOException.class, () -> new Config(threeTokens));
        String clash = write("Main-Path; /a/Main.jar\nMain-Path; /b/Main.jar\n");
        // The same key with different values is a clash, unlike the exact repeat accepted above.
        assertThrows(IOException.class, () -> new Config(clash));
    }

}
