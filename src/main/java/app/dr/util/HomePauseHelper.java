/*
 * Reacts to the Home key for one Activity. It broadcasts a pause locally and may finish the
 * Activity, and the whole step can be turned off with the enabled flag.
 */
package app.dr.util;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.activity.DrHelper;

public class HomePauseHelper {
    public Activity activity;
    public boolean enabled = true;

    public HomePauseHelper(Activity activity) {
        this.activity = activity;
    }

    public static HomePauseHelper of(Activity activity) {
        return new HomePauseHelper(activity);
    }

    /**
     * Does nothing while disabled. Otherwise the pause broadcast is always sent before DrHelper's
     * callback decides whether to finish.
     */
    public void onHomePressed() {
        if (!enabled) return;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        // Skips finish() when the Activity is already finishing, so it is not requested twice.
        if (DrHelper.getCallback().shouldFinishOnHome()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
