/*
 * Passes the application to DrHelper.init; that single call is the whole set-up here.
 */
package app.setup;

import android.app.Application;

import app.camera.callback.DrHelper;

/**
 * Start-up work that needs the application: registers the device handler and its services.
 */
public class AppSetup {

    public static void init(Application application) {
        DrHelper.init(application);
    }
}
