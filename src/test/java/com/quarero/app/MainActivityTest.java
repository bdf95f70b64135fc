/*
 * Covers MainActivity's first-start consent dialog. Agreeing runs the app's set-up, opens
 * DROLDActivity and is remembered, so a second launch goes straight to the home screen. Viewing
 * the agreement opens LicenseActivity without closing the dialog, and exiting finishes the
 * activity. The start helper creates the activity, idles the main looper so that posted work runs,
 * and returns the newest AlertDialog, which is null when none was shown since the last reset.
 */
package com.quarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.camera.callback.DrCallbackImpl;
import app.core.activity.DrHelper;
import com.quarero.app.common.DROLDActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AlertDialog start(ActivityController<MainActivity> controller) {
        controller.setup();
        // Runs anything posted during setup before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void privacyDialogAgreeRunsSetUpOpensHomeAndIsNotShownAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        AlertDialog dialog = start(controller);
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        // The title, the agreement link text and the neutral button's label are compared with the
        // app's own strings.
        assertEquals("隐私政策与用户协议说明", shadow.getTitle().toString());
        assertTrue(shadow.getMessage().toString().contains("《隐私政策与用户协议》"));
        assertEquals("查看协议", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the work started by the agree click run through to starting the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DROLDActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Agreeing also installs the app's callback on DrHelper.
        assertTrue(DrHelper.getCallback() instanceof DrCallbackImpl);

        // Clearing the shadow's record means a null from start proves that the second launch
        // showed no dialog.
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class);
        assertNull(start(again));
        assertEquals(DROLDActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewAgreementKeepsDialogAndExitFinishes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        AlertDialog dialog = start(controller);
        MainActivity activity = controller.get();

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent licence = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
        // Viewing the agreement must leave the dialog open for the choice that follows.
        assertTrue(dialog.isShowing());

        LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
        WebView webView = page.findViewById(com.quarero.dr.novatek.wh.R.id.webview);
        assertEquals("file:///android_asset/licence/licence.html", shadowOf(webView).getLastLoadedUrl());
        // The asset must also exist, because the WebView shadow only records the URL it was given.
        assertTrue(page.getAssets().open("licence/licence.html") != null);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exiting both dismisses the dialog and finishes the activity.
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
