/*
 * Settings read by VideoTrimmerView; configure must run before the view is built, since its
 * constructor sizes the frame strip from thumbHeight.
 */
package app.lib.dr.trimmer;

import android.content.Context;

/**
 * Limits and look of a VideoTrimmerView.
 */
public class TrimConfig {
    public long maxDurationMs;
    /**
     * Shortest range the handles allow, one second unless changed.
     */
    public long minDurationMs = 1000;
    public int thumbCount;
    public boolean autoPlay;
    public int thumbHeight;

    /**
     * @param maxSeconds longest range the user may pick
     * @param thumbCount number of frame thumbnails along the range bar
     * @param autoPlay   start playing the chosen range (in a loop) once the video is ready
     */
    public void configure(Context context, int maxSeconds, int thumbCount, boolean autoPlay) {
        // 1000L makes the product a long.
        this.maxDurationMs = maxSeconds * 1000L;
        this.thumbCount = thumbCount;
        this.autoPlay = autoPlay;
        // 56 dp in pixels: 168 on a density-3 screen.
        this.thumbHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
    }
}
