package media.download;

public class CancelHandle {
    public Downloader cancel;
    public boolean cancelled = false;

    /**
     * Flag stops batch loops at the next item; also aborts any downloader.
     */
    public void cancel() {
        cancelled = true;
        if (cancel != null) {
            cancel.cancel();
        }
    }

    public void setDownloader(Downloader cancel) {
        this.cancel = cancel;
    }
}
