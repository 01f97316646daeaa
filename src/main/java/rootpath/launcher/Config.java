/*
 * Stores settings as lines of key;value text in one file, held in a HashMap that the constructor
 * loads. get answers from the map and, on a miss, rescans the file. put updates the map and
 * rewrites the whole file from it. Downloader and Main share this format for Project.config and
 * the downloaded version table.
 */
package rootpath.launcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.util.HashMap;
import java.util.Scanner;
import java.util.StringTokenizer;

public class Config {
    
    private final File mySelf;
    private final HashMap<String, String> keys;
    
    public Config(String myPath) throws IOException {
        mySelf = new File(myPath);
        // A missing file makes Scanner throw FileNotFoundException, which is an IOException; an
        // empty file gives an empty map.
        try (Scanner sc = new Scanner(mySelf)) {
            keys = new HashMap<>();
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                StringTokenizer tok = new StringTokenizer(line, ";");
                // StringTokenizer drops empty tokens, so "a;;b" counts as two tokens, while a
                // blank line or "a;" counts as fewer and throws.
                if (tok.countTokens() != 2) throw new IOException(
                    "Config file badly written: Wrong number of line tokens.\n" +
                    "Line: " + line + "\nToken count: " + tok.countTokens()
                );
                String key = tok.nextToken().trim();
                String value = tok.nextToken().trim();
                // A repeated line with the same value is ignored; the same key with a different
                // value is rejected.
                if (keys.containsKey(key) && keys.get(key).equals(value)) continue;
                if (keys.containsKey(key)) throw new IOException(
                    "Config file badly written: Duplicate key.");
                keys.put(key, value);
            }
        }
    }
    
    /**
     * An unknown key throws IllegalArgumentException after a fresh scan, which also merges every
     * line it reads into the map; a malformed line is rethrown as IOError.
     */
    public String get(String key) {
        try {
            if (keys.containsKey(key)) return keys.get(key);
            try (Scanner sc = new Scanner(mySelf)) {
                while (true) {
                    if (!sc.hasNextLine()) {
                        throw new IllegalArgumentException("Key not found!");
                    }
                    StringTokenizer tok = new StringTokenizer(sc.nextLine(), ";");
                    if (tok.countTokens() != 2) throw new IOException(
                            "Config file badly written: Wrong number of line tokens."
                    );
                    String ioKey = tok.nextToken().trim();
                    String ioValue = tok.nextToken().trim();
                    keys.put(ioKey, ioValue);
                    if (ioKey.equals(key)) return ioValue;
                }
            }
        } catch (IOException ex) {
            throw new IOError(ex);
        }
    }
    
    /**
     * Writes "key; value" lines in HashMap iteration order, so the original line order is not
     * kept; the added space is trimmed on reading.
     */
    public void put(String key, String value) throws IOException {
        keys.put(key, value);
        FileWriter fw = new FileWriter(mySelf);
        BufferedWriter bw = new BufferedWriter(fw);
        for (String str: keys.keySet()) {
            bw.write(str + "; " + keys.get(str));
            bw.newLine();
        }
        bw.close();
        fw.close();
    }
    
    /**
     * Returns the live map, not a copy; changes made through it reach the file only at the next
     * put.
     */
    public HashMap<String, String> getMap() {
        return keys;
    }
    
}
