/*
 * Shared cancel flag for a batch thread; cancel also aborts the call of the attached Downloader.
 */
package media.download;

public class CancelHandle {
    public Downloader downloader;
    public boolean cancelled = false;

    public void cancel() {
        cancelled = true;
        if (downloader != null) {
            downloader.cancel();
        }
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }
}
