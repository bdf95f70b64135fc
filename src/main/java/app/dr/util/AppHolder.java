/*
 * Keeps one process-wide Application reference for code that has no Context of its own. A caller
 * can store it with setApplication; otherwise it is fetched by reflection the first time it is
 * needed.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.app.Application;

import java.lang.reflect.Method;

public class AppHolder {
    @SuppressLint("StaticFieldLeak")
    public static Application application;

    /**
     * Fills the cached field from currentApplication() only while it is still null. If neither
     * path yields an instance, it throws instead of returning null, so callers never see null.
     */
    public static synchronized Application getApplication() {
        if (application == null) {
            application = currentApplication();
        }

        if (application == null) {
            throw new RuntimeException("Boom! Can't Get Application!");
        }

        return application;
    }

    /**
     * Calls the static ActivityThread.currentApplication() by reflection, so invoke gets a null
     * receiver. Any reflective failure is printed and turned into a null return.
     */
    @SuppressLint("PrivateApi")
    public static Application currentApplication() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
            return (Application) currentApplicationMethod.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void setApplication(Application application) {
        AppHolder.application = application;
    }
}
