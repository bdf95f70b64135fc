/*
 * Callbacks from VideoTrimmerView's buttons, run on the main thread.
 */
package app.lib.dr.trimmer;

/**
 * Told what the user chose in a VideoTrimmerView.
 */
public interface OnTrimVideoListener {
    /**
     * The user confirmed the range; both times are ms from the start of the video.
     */
    void onTrim(long startMs, long endMs);

    /**
     * Cancel was pressed; the view doesn't pause playback before this.
     */
    void onCancel();
}
