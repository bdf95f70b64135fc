/*
 * Tests the home screen, DROLDActivity. With storage permission held, each action starts its
 * screen. A denial without rationale goes through the app-details settings and back. A storage
 * note appears when the recordings folder is over the chosen limit, and back stops media before
 * finishing. Setup stores the device configuration that consent would have saved. The helpers
 * grant the storage permissions, click the first view showing a string, and read the class of the
 * next started screen. DrHelper's callback is static, so the test that replaces it puts the old
 * one back.
 */
package com.quarero.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.util.StorageUtil;
import app.permission.PermissionDialog;
import com.quarero.app.SettingActivity;
import com.quarero.app.common.connect.ConnectActivity;
import com.quarero.app.common.helper.StorageActivity;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.dr.novatek.wh.R;

@RunWith(RobolectricTestRunner.class)
public class DROLDActivityTest {

    @Before
    public void deviceConfigured() {
        // What MainActivity's consent stores before it opens the home screen.
        DeviceConfig.saveConfig(RuntimeEnvironment.getApplication(), AppConstants.productCode,
                AppConstants.firmwareCode, AppConstants.hardwareCode, AppConstants.modelCode);
    }

    private static void grantStorage() {
        // Grants exactly the permissions the activity asks for, so its checks pass without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DROLDActivity.storagePermissions);
    }

    private static void clickText(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match, so each text used must lead to one clickable view.
        found.get(0).performClick();
    }

    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withPermissionEachActionStartsItsScreen() {
        grantStorage();
        DROLDActivity home = Robolectric.buildActivity(DROLDActivity.class).setup().get();

        home.findViewById(R.id.btn_info).performClick();
        // nextScreen takes each started intent off the queue, so the next check sees the next
        // start.
        assertEquals(SettingActivity.class.getName(), nextScreen(home));

        clickText(home, R.string.label_wifi);
        assertEquals(ConnectActivity.class.getName(), nextScreen(home));

        clickText(home, R.string.label_media);
        Intent media = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), media.getComponent().getClassName());
        // The media list is opened in local mode.
        assertTrue(media.getBooleanExtra("local_mode", false));
    }

    @Test
    public void deniedForGoodSendsToAppSettingsAndTheReturnRunsTheAction() {
        // Storage is not granted here, so the media click asks for it instead of opening the list.
        DROLDActivity home = Robolectric.buildActivity(DROLDActivity.class).setup().get();
        clickText(home, R.string.label_media);
        // 101 is also the request code the later settings return must carry.
        assertEquals(101, shadowOf(home).getLastRequestedPermission().requestCode);
        // No rationale may be shown any more: the user chose "don't ask again".
        home.onRequestPermissionsResult(101, DROLDActivity.storagePermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // A denial that may not show a rationale brings up the go-to-settings dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.go_settings_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings intent points at this app's own details page.
        assertEquals("package:" + home.getPackageName(), settings.intent.getDataString());
        assertEquals(101, settings.requestCode);
        assertFalse(dialog.isShowing());

        grantStorage();
        // The settings screen returns RESULT_CANCELED, yet the action runs, since the permission
        // is held by then.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MediaListActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void settingsDialogBuiltWithoutCancelListenerClosesOnCancel() {
        DROLDActivity home = Robolectric.buildActivity(DROLDActivity.class).setup().get();
        // Built without a cancel listener; cancelling must still close the dialog.
        PermissionDialog dialog = new PermissionDialog.Builder(home, DROLDActivity.storagePermissions).build();
        dialog.show();
        dialog.dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.dialog.isShowing());
    }

    @Test
    public void drFolderOverTheLimitShowsTheNoteThatOpensStorage() throws Exception {
        StorageUtil.setNotifyIndex(1); // 2GB
        File big = new File(StorageUtil.cacheDir, "big.mp4");
        big.getParentFile().mkdirs();
        // The file is sized to 2 × 1024 × 1024 × 1024 bytes, to reach the limit set above, without
        // writing any data.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(2L * 1024 * 1024 * 1024);
        }
        try {
            DROLDActivity home = Robolectric.buildActivity(DROLDActivity.class).setup().get();
            // Joining the checking thread and then idling the looper makes the note it posts show
            // before the assertions.
            home.cleanNoteThread.join();
            shadowOf(Looper.getMainLooper()).idle();

            Dialog note = ShadowDialog.getLatestDialog();
            assertTrue(note.isShowing());
            assertEquals(home.getString(R.string.stroage_clean_note),
                    ((android.widget.TextView) note.findViewById(R.id.tvSubMsg)).getText().toString());
            // The note's cancel view is the one that opens StorageActivity.
            note.findViewById(R.id.tvCancel).performClick();
            assertEquals(StorageActivity.class.getName(), nextScreen(home));
        } finally {
            // Deleting in finally keeps the 2 GiB file from outliving a failed run.
            big.delete();
        }
    }

    @Test
    public void backStopsWhatIsPlayingAndFinishes() {
        DrHelper.DrHandler previous = DrHelper.getCallback();
        final boolean[] stopped = {false};
        // Reports playing until stopMedia is called, which flips the shared flag.
        DrHelper.setCallback(new DrHelper.DrHandler() {
            @Override
            public boolean isMediaPlaying() {
                return !stopped[0];
            }

            @Override
            public void stopMedia() {
                stopped[0] = true;
            }
        });
        try {
            DROLDActivity home = Robolectric.buildActivity(DROLDActivity.class).setup().get();
            // Back must call stopMedia while something plays, then finish.
            home.onBackPressed();
            assertTrue(stopped[0]);
            assertTrue(home.isFinishing());
        } finally {
            DrHelper.setCallback(previous);
        }
    }
}
