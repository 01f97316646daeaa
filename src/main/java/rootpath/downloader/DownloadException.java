/*
 * Checked wrapper marking failures to open a download source or its target file.
 */
package rootpath.downloader;

public class DownloadException extends Exception {
    private DownloadException() {}

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
