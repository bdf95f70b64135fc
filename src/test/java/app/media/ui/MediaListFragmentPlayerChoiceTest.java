/*
 * Puts two videos in the phone's video folder, one with a freeGPS block holding a valid fix and
 * one of zeros. It then opens the gallery through the app callback and finds the first list page
 * of group 0. Tapping a row starts a background GPS parse whose result decides the player. An
 * untracked video gets the plain player. A tracked one gets the AMap player under Chinese, after a
 * location permission request when that permission is missing. Under English it gets the Google
 * Maps player only when the shadowed Play-services check reports success, and otherwise the plain
 * player with a toast. Each tap returns the next started intent, so every check sees only what
 * that tap started.
 */
package app.media.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.PlayVideoWithAMapActivity;
import com.quarero.app.common.medialist.PlayVideoWithGMapActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import app.camera.callback.DrCallbackImpl;
import app.camera.tabs.CameraTabs;
import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.util.AppHolder;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import media.download.MediaDataAccess;

/** Tapping a phone video in the gallery picks the player from its GPS track, language and Play services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaListFragmentPlayerChoiceTest.ShadowPlayServices.class)
public class MediaListFragmentPlayerChoiceTest {

    /** This machine has no Play services: the test says whether the phone has them. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Static, so a value set in one test stays for the next; the English test sets it before
         * each tap.
         */
        static int result;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    private Application app;
    private MediaListActivity gallery;
    private MediaListFragment page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted first so the gallery can list the phone's files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the start-up steps of AppInitializer that the gallery needs (without its network sign-in)
        AppHolder.application = app;
        DeviceConfig.saveConfig(app, AppConstants.productCode, AppConstants.firmwareCode,
                AppConstants.hardwareCode, AppConstants.modelCode);
        DrHelper.setCallback(new DrCallbackImpl());
        MediaConfig.init(new CameraTabs());
        MediaDataAccess.create(app);
        File videos = new File(MediaConfig.getInstance().getVideoPath());
        // one Novatek freeGPS ("Type 2") block with a valid fix, as the camera writes each second
        ByteBuffer block = ByteBuffer.allocate(0x7c).putInt(0x7c).put("freeGPS ".getBytes());
        block.order(ByteOrder.LITTLE_ENDIAN).putInt(0x3c, 'A').putDouble(0x40, 3345.0).putDouble(0x50, 15112.5);
        Files.write(new File(videos, "1700000000000_tima_track.MP4").toPath(), block.array());
        // All zeros holds no freeGPS tag, so no track is found and the plain player is chosen.
        Files.write(new File(videos, "1700000000000_tima_plain.MP4").toPath(), new byte[0x7c]);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DrHelper.getCallback().openMedia(home);
        // The gallery is built from the intent that openMedia started from the home activity, so
        // it gets the same extras as in the app.
        gallery = Robolectric.buildActivity(MediaListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            // The page of group 0 is the first child fragment of that group; page stays null if no
            // such group exists.
            if (f instanceof MediaGroupFragment && ((MediaGroupFragment) f).groupIndex == 0) {
                page = (MediaListFragment) f.getChildFragmentManager().getFragments().get(0);
            }
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void trackedVideoOpensAMapPlayerAfterLocationPermissionOtherVideoPlainPlayer() throws Exception {
        assertEquals(PlayVideoActivity.class.getName(), tap("plain.MP4").getComponent().getClassName());
        // For the plain player the media state holds both videos; the tracked case below narrows
        // it to one.
        assertEquals(2, MediaState.getMediaItems().size());

        ShadowActivity shadow = shadowOf(gallery);
        // Without location permission the tap requests it instead of starting a player;
        // Robolectric records the request as an intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap("track.MP4").getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The player is started after a short delay, so the looper runs 200 ms of posted work
        // rather than only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(PlayVideoWithAMapActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        List<MediaItem> one = MediaState.getMediaItems();
        assertEquals(1, one.size());
        assertEquals("track.MP4", one.get(0).name);
        // The single freeGPS block gives exactly one track point.
        assertEquals(1, MediaState.getTrackPoints().size());
    }

    @Test
    public void englishOpensGoogleMapPlayerOnlyWithPlayServices() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPlayServices.result = ConnectionResult.SUCCESS;
        assertEquals(PlayVideoWithGMapActivity.class.getName(), tap("track.MP4").getComponent().getClassName());

        ShadowPlayServices.result = ConnectionResult.SERVICE_MISSING;
        assertEquals(PlayVideoActivity.class.getName(), tap("track.MP4").getComponent().getClassName());
        assertEquals(app.getString(R.string.google_map_not_working), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the row, lets the GPS parse finish and returns the activity started, if any. */
    private Intent tap(String name) throws Exception {
        // The RecyclerView binds view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        page.recyclerView.layout(0, 0, 1080, 5000);
        List<MediaItem> items = page.adapter.getVisibleItems();
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).name)) {
                page.recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // Waits at most 100 × 20 ms = 2 s for the parse thread to clear itself, then runs its
        // posted result.
        for (int i = 0; i < 100 && page.parseThread != null; i++) {
            Thread.sleep(20);
        }
        idle();
        // Taking the next started intent removes it, so a later tap cannot return an earlier tap's
        // activity.
        return shadowOf(gallery).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
