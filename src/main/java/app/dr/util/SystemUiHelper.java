/*
 * Picks and applies system UI visibility flags for an activity's window, and keeps a process-wide
 * cached answer to whether the display is wider than tall. The static check measures the default
 * display once and reuses the result until resetOrientationCache runs. The instance side reads the
 * activity's live configuration on each applySystemUiFlags call and sets one of its two flag masks
 * on the decor view.
 */
package app.dr.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class SystemUiHelper {
    public Activity activity;
    public int landscapeFlags;
    public int portraitFlags;

    // Cached result: true when the display is at least as wide as it is tall
    public static Boolean portrait;

    public SystemUiHelper(Activity activity, int landscapeFlags, int portraitFlags) {
        this.activity = activity;
        this.landscapeFlags = landscapeFlags;
        this.portraitFlags = portraitFlags;
    }

    /**
     * The display is measured only while the cache is empty, so a 1920x1080 or a square display
     * gives true and 1080x1920 gives false. If the metrics lookup throws, the configuration
     * orientation is used instead, and only landscape gives true.
     */
    public static synchronized boolean isPortrait() {
        if (portrait == null) {
            try {
                WindowManager windowManager = (WindowManager) AppHolder.getApplication().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                portrait = displayMetrics.widthPixels >= displayMetrics.heightPixels;
            } catch (Exception e) {
                int orientation = AppHolder.getApplication().getResources().getConfiguration().orientation;
                portrait = orientation == Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return portrait;
    }

    /**
     * Negates the cached check, so this is true only when height exceeds width.
     */
    public static synchronized boolean isLandscape() {
        return !isPortrait();
    }


    /**
     * The wide mask hides the status and navigation bars in sticky immersive mode, and the zero
     * mask clears every flag.
     */
    public static SystemUiHelper create(Activity activity) {
        int landscapeFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        int portraitFlags = 0;
        return new SystemUiHelper(activity, landscapeFlags, portraitFlags);
    }

    /**
     * Runs under the same class lock as isPortrait, so readers wait until the cache has been
     * cleared and filled again.
     */
    public static synchronized void resetOrientationCache() {
        portrait = null;
        isPortrait();
    }

    /**
     * Uses the activity's current configuration rather than the cached display check, so the
     * result follows each rotation.
     */
    public void applySystemUiFlags() {
        if (isLandscapeNow()) {
            applyLandscapeFlags();
        } else {
            applyPortraitFlags();
        }
    }

    public void applyLandscapeFlags() {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(landscapeFlags);
    }

    public boolean isLandscapeNow() {
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void applyPortraitFlags() {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(portraitFlags);
    }
}
