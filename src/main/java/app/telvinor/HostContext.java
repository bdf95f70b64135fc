/*
 * Wraps the context or fragment that a frame load is tied to, and reports whether that host can
 * still receive results.
 */
package app.telvinor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class HostContext {

    public Context context;
    public Activity activity;
    public Fragment fragment;
    public androidx.fragment.app.Fragment supportFragment;

    public HostContext(Context context) {
        this.context = context;
    }

    public HostContext(Activity activity) {
        this.context = activity;
    }

    public HostContext(androidx.fragment.app.Fragment fragment) {
        this.supportFragment = fragment;
        this.context = fragment.getContext();
    }

    /**
     * 判断当前宿主是否还存活（是否可用）
     */
    public boolean isHostAlive() {
        // The checks run in this order. The Activity constructor fills only context, so an
        // Activity host is judged by the instanceof branch below.
        if (activity != null) {
            return !activity.isFinishing();
        }
        if (supportFragment != null) {
            return supportFragment.isAdded();
        }
        if (fragment != null) {
            return fragment.isAdded();
        }
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return true; // 非 Activity 场景默认存活
    }
}
