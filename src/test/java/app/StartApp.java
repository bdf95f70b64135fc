/*
 * Runs a CameraStandIn over a temporary media directory, points CameraSession at its host, and
 * launches the package's launcher activity under Robolectric. The launcher class is found from the
 * package manager's launch intent rather than named, and setup() drives it through create, start
 * and resume. Once the main looper is idle, the test walks the decor view and then the latest
 * dialog, if it is showing, printing visible texts before it stops the camera.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.net.CameraSession;
import camera.CameraStandIn;

/**
 * The README's start command: starts the camera stand-in on this machine with the phone on its
 * Wi-Fi, then the app at its launcher activity under Robolectric, and prints the visible texts of
 * the window and of any dialog on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File media = Files.createTempDirectory("camera").toFile();
        CameraStandIn camera = new CameraStandIn(media, 80, 3333, 8192);
        camera.start();
        CameraSession.joinWifi(camera.host);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarero.dr.novatek.wh");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted to the main thread, such as dialogs shown after startup, before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== window: " + launcher.getName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        camera.stop();
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
