/*
 * Shows short toasts built by ToastHelper with the application context. The show methods run on
 * the calling thread, while the post variants queue the same work on the main looper so they can
 * be called from any thread. Null or empty text shows nothing, and a missing resource id throws
 * from getText, which for the post variant happens on the main thread.
 */
package app.dr.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Bound to the main looper when the class loads.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(int resId) {
        Toast toast = ToastHelper.createFromResId(AppHolder.getApplication(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastText(CharSequence format) {
        if (!TextUtils.isEmpty(format)) {
            Toast toast = ToastHelper.createFromText(AppHolder.getApplication(), format, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void postShowToast(final int resId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = ToastHelper.createFromResId(AppHolder.getApplication(), resId, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public static void postShowToastText(final CharSequence format) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(format)) {
                    Toast toast = ToastHelper.createFromText(AppHolder.getApplication(), format, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

}
