package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.net.CameraSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.activity.DrHelper;
import app.dr.util.AppHolder;
import app.media.config.MediaConfig;
import app.media.ui.MediaGroupFragment;
import app.media.ui.MediaListFragment;
import app.net.CameraSession;
import camera.CameraStandIn;
import app.media.config.MediaState;
import app.startup.AppInitializer;
import ui.dialog.MessageDialog;

/** The photo viewer as the phone gallery opens it: the list and tapped index in MediaState. */
@RunWith(RobolectricTestRunner.class)
public class PlayPhotoActivityTest {

    /**
     * Timestamp prefix of every generated name, "<DAY>_tima_<name>", and the last-modified time
     * given to the camera copies; the expected share URI and download name are built from this
     * same value.
     */
    private static final long DAY = 1700000000000L;

    private Application app;
    /**
     * Local photos in creation order a, b, c; index 1 is the one MediaState marks as tapped, and
     * tests check or delete the files by these indexes.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MediaFiles.forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        // The tests create, share and delete files under external storage, so both storage
        // permissions are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before initialize() runs, which follows it directly.
        AppHolder.application = app;
        AppInitializer.initialize();
        // The share URI the first test expects is this directory's path under the external root
        // plus the file name.
        File photos = new File(Environment.getExternalStorageDirectory(), "CameraH/dr/1070/photos");
        photos.mkdirs();
        List<MediaItem> items = new ArrayList<>();
        String[] names = {"a.JPG", "b.JPG", "c.JPG"};
        for (int i = 0; i < 3; i++) {
            // widths 16, 24 and 32 px by 16 px tell the photos apart
            File f = new File(photos, DAY + "_tima_" + names[i]);
            // The lavfi colour source writes one red frame of (16 + 8i) x 16 px: i = 0 gives
            // 16x16, i = 1 gives 24x16 and i = 2 gives 32x16; "-y" overwrites a file left from an
            // earlier run.
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                    "color=red:size=" + (16 + 8 * i) + "x16", "-frames:v", "1", f.getPath(), "-y").start();
            // Stops setUp on a non-zero ffmpeg exit instead of going on with a missing or partial
            // photo.
            assertEquals(0, p.waitFor());
            files.add(f);
            items.add(MediaItem.fromLocal(f));
        }
        // Index 1 makes b.JPG the tapped photo, which is why the first test expects "b.JPG" as the
        // opening title.
        MediaState.setMediaItems(items, 1, true);
        MediaState.setDeletable(true);
    }

    @Test
    public void showsTappedPhotoSwipesAndSharesItThroughFileProviderIfStillThere() throws Exception {
        // setup() takes the activity through create, start and resume, so it has already read
        // MediaState when the asserts begin.
        PlayPhotoActivity activity = Robolectric.buildActivity(PlayPhotoActivity.class).setup().get();
        assertEquals("b.JPG", title(activity));
        // The picture is decoded after setup returns, so this polls: b is 24x16, and round(2 * 24
        // / 16) = 3.
        waitFor(() -> shownShape(activity) == 3);

        // Passing false jumps straight to page 2 with no scroll animation; c is 32x16, and round(2
        // * 32 / 16) = 4.
        activity.viewPager.setCurrentItem(2, false);   // where a swipe to the left settles
        assertEquals("c.JPG", title(activity));
        waitFor(() -> shownShape(activity) == 4);

        menu(activity, 3);   // share
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.quarero.dr.novatek.wh/external/CameraH/dr/1070/photos/1700000000000_tima_c.JPG",
                uri.toString());

        // The file is removed after the first share, so the second share must notice it is gone.
        files.get(2).delete();   // gone from the phone meanwhile
        menu(activity, 3);
        assertEquals(app.getString(R.string.file_not_exists), ShadowToast.getTextOfLatestToast());
        // The first chooser was already taken off the queue above, so null here means the second
        // share started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteAsksRemovesPhotoMovesOnAndClosesWithRefreshWhenNoneLeft() throws Exception {
        PlayPhotoActivity activity = Robolectric.buildActivity(PlayPhotoActivity.class).setup().get();

        // Id 2 is delete; it only opens the confirmation dialog.
        menu(activity, 2);
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_from_local), ask.messageView.getText().toString());
        ask.cancelView.performClick();   // no: nothing happens
        // Idles the main looper so anything the cancel click posted has run before the file is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(files.get(1).exists());

        // delete() confirms and waits for the file to vanish and the adapter to match the list.
        delete(activity);
        assertFalse(files.get(1).exists());
        assertEquals(app.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        // Three photos minus b leaves two pages.
        assertEquals(2, activity.adapter.getCount());
        assertEquals("c.JPG", title(activity));   // the next photo moved into place

        delete(activity);
        // c was the last page, so once it is removed the viewer falls back to the photo before it.
        assertEquals("a.JPG", title(activity));   // none after the last: the one before
        delete(activity);
        assertFalse(files.get(0).exists() || files.get(2).exists());
        // Removing the last photo empties the list; the viewer then finishes with RESULT_OK and
        // NEED_REFRESH set.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("NEED_REFRESH", false));
    }

    @Test
    public void cameraPhotoIsDownloadedThenDeletedOnCameraWith4003UnlessItFails() throws Exception {
        File media = new File(app.getCacheDir(), "standin");
        FileUtils.deleteDirectory(media);
        for (String name : new String[]{"p1.JPG", "p2.JPG"}) {
            File f = new File(media, "Photo/" + name);
            f.getParentFile().mkdirs();
            FileUtils.copyFile(files.get(0), f);
            f.setLastModified(DAY);
        }
        CameraStandIn camera = CameraSession.connect(media, "127.0.0.10");
        try {
            File photos = new File(MediaConfig.getInstance().getPhotoPath());
            photos.mkdirs();
            // Empties the local photo directory so the download has to create the file that is
            // compared below.
            FileUtils.cleanDirectory(photos);
            // the camera gallery's photo page, as the live screen opens it; tap p1
            Activity play = Robolectric.buildActivity(Activity.class).setup().get();
            DrHelper.getCallback().openDrMediaList(play);
            MediaListActivity gallery = Robolectric.buildActivity(MediaListActivity.class,
                    shadowOf(play).getNextStartedActivity()).setup().get();
            // Page 2 of the gallery pager holds the photo list; the loop finds the
            // MediaGroupFragment with groupIndex 2 and takes its first child fragment.
            gallery.pager.setCurrentItem(2, false);
            MediaListFragment page = null;
            for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
                if (f instanceof MediaGroupFragment && ((MediaGroupFragment) f).groupIndex == 2) {
                    page = (MediaListFragment) f.getChildFragmentManager().getFragments().get(0);
                }
            }
            // Copied into an effectively final local so the lambdas below can use it.
            MediaListFragment photoPage = page;
            CameraSession.waitFor(() -> photoPage.adapter.getItemCount() == 3);
            for (MediaItem item : photoPage.adapter.getVisibleItems()) {
                if ("p1.JPG".equals(item.name)) {
                    // The click receives the item and its index among the visible items, and it
                    // starts the viewer intent that is picked up next.
                    photoPage.onItemClick(item, photoPage.adapter.getVisibleItems().indexOf(item));
                }
            }
            Intent open = shadowOf(gallery).getNextStartedActivity();
            PlayPhotoActivity activity = Robolectric.buildActivity(PlayPhotoActivity.class, open).setup().get();
            assertEquals("p1.JPG", title(activity));

            // Id 1 is download; the toast is awaited because the transfer finishes off the main
            // thread.
            menu(activity, 1);   // download
            CameraSession.waitFor(() -> app.getString(R.string.download_succeed).equals(ShadowToast.getTextOfLatestToast()));
            // The local copy is named "<DAY>_tima_p1.JPG", carrying the last-modified time given
            // to the camera copy, and must match it byte for byte.
            assertTrue(FileUtils.contentEquals(new File(media, "Photo/p1.JPG"), new File(photos, DAY + "_tima_p1.JPG")));
            assertTrue(activity.isDownloaded);   // the menu now offers share

            File onCamera = new File(media, "Photo/p1.JPG");
            File aside = new File(media, "p1.aside");
            // Moving the file away makes the camera-side delete fail, so the viewer must keep p1
            // shown and report failure.
            FileUtils.moveFile(onCamera, aside);   // the camera can't find it: 4003 fails
            menu(activity, 2);   // delete
            ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
            CameraSession.waitFor(() -> app.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("p1.JPG", title(activity));
            // Put back so the second delete can succeed.
            FileUtils.moveFile(aside, onCamera);

            menu(activity, 2);
            MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.delete_from_dvr), ask.messageView.getText().toString());
            ask.confirmView.performClick();
            CameraSession.waitFor(() -> app.getString(R.string.delete_succeed).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(camera.log.contains("4003 str=A:\\Photo\\p1.JPG"));
            assertEquals("p2.JPG", title(activity));
            // Going back after a deletion reports NEED_REFRESH in the result intent.
            activity.clickBack(null);
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("NEED_REFRESH", false));
        } finally {
            CameraSession.close(camera);
        }
    }

    private static void delete(PlayPhotoActivity activity) throws Exception {
        // The shown file is captured before deleting, because currentItem moves on afterwards.
        File shown = new File(activity.currentItem.url);
        menu(activity, 2);
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        // Also true when the last photo is deleted: the activity finishes while currentItem still
        // points at the removed file.
        waitFor(() -> !shown.exists() && activity.adapter.getCount() == activity.items.size()
                && (activity.isFinishing() || !activity.currentItem.url.equals(shown.getPath())));
    }

    /** Opens the "more" menu and picks the entry with the given id. */
    private static void menu(PlayPhotoActivity activity, long id) {
        ViewGroup bar = activity.findViewById(R.id.photo_view_top_bar);
        // The "more" button is the last child of the top bar.
        activity.clickMore(bar.getChildAt(bar.getChildCount() - 1));
        // Runs posted work so the popup is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView());
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by item id, not by position, so the tests do not depend on the
            // menu's order.
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails at once, rather than letting the test go on as if the entry had been clicked.
        throw new AssertionError("no menu entry " + id);
    }

    /**
     * Depth-first search of the popup's views; returns the first ListView found, or null.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    private static String title(PlayPhotoActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvPhotoName)).getText().toString();
    }

    /** Twice the width/height ratio of the picture on the page the pager shows, -1 while none. */
    private static int shownShape(PlayPhotoActivity activity) {
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            View page = activity.viewPager.getChildAt(i);
            // The pager keeps neighbouring pages as children too; the one whose left edge equals
            // the current scroll offset is the one on screen.
            if (page.getLeft() == activity.viewPager.getScrollX()) {
                Drawable d = ((PhotoView) page.findViewById(R.id.photo_view)).getDrawable();
                // For example, a 16x16 drawable gives round(2 * 16 / 16) = 2, and a page with no
                // picture yet gives -1.
                return d == null ? -1 : Math.round(2f * d.getIntrinsicWidth() / d.getIntrinsicHeight());
            }
        }
        return -1;
    }
}
