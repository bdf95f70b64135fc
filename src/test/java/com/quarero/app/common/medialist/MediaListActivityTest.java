/*
 * Exercises the gallery screen MediaListActivity on phone files and on camera files. setUp resets
 * the LocalBroadcastManager singleton, grants storage permissions, initializes the app and empties
 * the video and photo folders that MediaConfig names. Tests then write files named by timestamp
 * and open the screen through DrHelper's callback, as the home screen does. rows lays a page's
 * RecyclerView out at a fixed size and reads header dates or file names in order. Camera tests use
 * either a CameraSession connection or PagedCamera, which answers list queries from memory in
 * pages of two.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.aigestudio.wheelpicker.WheelPicker;
import com.quarero.app.common.connect.ConnectActivity;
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
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.camera.callback.DrCallbackImpl;
import app.core.activity.DrHelper;
import app.net.CameraSession;
import camera.CameraStandIn;
import app.dr.util.AppHolder;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import app.media.ui.ImageLoader;
import app.media.ui.MediaGroupFragment;
import app.media.ui.MediaListFragment;
import app.startup.AppInitializer;
import media.download.MediaCallback;
import ui.dialog.MessageDialog;

/** The phone gallery, opened as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {

    /**
     * Millisecond timestamps that go into file names. Two whole days apart always means two
     * different calendar days, so each lands under its own header.
     */
    private static final long DAY1 = 1700000000000L;          // 2023-11-14
    private static final long DAY2 = DAY1 + 2 * 86400000L;     // two days later

    private Application app;
    private File videos;
    private File photos;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process singleton: drop the one holding earlier tests' screens.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AppHolder keeps the application in a static field, so it is pointed at this test's
        // application.
        AppHolder.application = app;
        // MediaState is static, so its cache flag is set back here and a previous test's value
        // does not carry over.
        MediaState.setCacheCleared(false);
        AppInitializer.initialize();
        // The app fixes the storage root once per process (StoragePaths), so the files go there.
        videos = new File(MediaConfig.getInstance().getVideoPath());
        photos = new File(MediaConfig.getInstance().getPhotoPath());
        for (File dir : new File[]{videos, photos}) {
            dir.mkdirs();
            // The folders are the same for the whole process, so files left by earlier tests are
            // removed here.
            FileUtils.cleanDirectory(dir);
        }
    }

    /**
     * Writes a 100-byte file named "<time>_tima_<name>". The tests expect the gallery to list it
     * as <name> under the day of <time>; for example, DAY1 and "a.MP4" appear as the row "a.MP4".
     */
    private File file(File dir, long time, String name) throws Exception {
        File f = new File(dir, time + "_tima_" + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[100]);
        }
        return f;
    }

    private MediaListActivity open() {
        // A plain activity serves as the caller, so the intent openMedia starts can be read from
        // its shadow and replayed.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DrHelper.getCallback().openMedia(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        // Runs the work the screen posted to the main looper while it loaded.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first child fragment of the MediaGroupFragment whose groupIndex matches, taken
     * as that group's list page. It throws if no such page has been created.
     */
    private static MediaListFragment page(MediaListActivity activity, int group) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MediaGroupFragment && ((MediaGroupFragment) f).groupIndex == group) {
                return (MediaListFragment) f.getChildFragmentManager().getFragments().get(0);
            }
        }
        throw new AssertionError("no page " + group);
    }

    private static void showPage(MediaListActivity activity, int group) {
        // Without the smooth scroll, which never settles here (nothing is drawn).
        activity.pager.setCurrentItem(group, false);
        idle();
    }

    /** Visible rows: file names, or "#<date>" for day headers. */
    private static List<String> rows(MediaListFragment page) {
        RecyclerView list = page.recyclerView;
        // Nothing is drawn here, so the list is measured and laid out by hand at 1080 by 5000. The
        // tall height gives every adapter position a view holder, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView date = row.findViewById(R.id.date);
            // Header rows have a date view and item rows do not, which is how the two are told
            // apart.
            rows.add(date != null ? "#" + date.getText()
                    : ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        }
        return rows;
    }

    private static View row(MediaListFragment page, String name) {
        // Lays the list out first so view holders exist. Adapter positions match the indexes of
        // getVisibleItems, so the matching item's index finds its row. Headers are skipped, so a
        // header text never matches a name.
        rows(page);
        List<MediaItem> items = page.adapter.getVisibleItems();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).header && name.equals(items.get(i).name)) {
                return page.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneTabsListDownloadedFilesAndEmptyTabOpensConnect() throws Exception {
        // Two files two days apart should give two headers. The .tmp file lacks the time prefix
        // and must not appear, which is why four rows are expected.
        file(videos, DAY1, "a.MP4");
        file(videos, DAY2, "b.MP4");
        new FileOutputStream(new File(videos, "c.MP4.tmp")).close();

        // Pins the folder that MediaConfig derives from the process-wide storage root.
        assertTrue(videos.getPath().endsWith("/CameraH/dr/1070/videos"));
        MediaListActivity activity = open();
        assertEquals(app.getString(R.string.gallery_local), activity.titleView.getText().toString());
        MediaListFragment video = page(activity, 0);
        List<String> shown = rows(video);
        // Newest comes first: the later day's header and file come before the earlier ones, giving
        // header, b, header, a.
        assertEquals("b.MP4", shown.get(1));
        assertEquals("a.MP4", shown.get(3));
        assertEquals(4, shown.size());
        assertTrue(shown.get(0).startsWith("#") && shown.get(2).startsWith("#"));

        showPage(activity, 1);
        MediaListFragment photo = page(activity, 1);
        assertEquals(View.VISIBLE, photo.emptyView.getVisibility());
        assertEquals(app.getString(R.string.please_download_from_dvr), photo.emptyMessageView.getText().toString());
        // With no photos, tapping the empty view starts ConnectActivity and finishes the gallery.
        photo.emptyView.performClick();
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void layoutButtonSwitchesEveryPageAndIsRemembered() throws Exception {
        file(videos, DAY1, "a.MP4");
        MediaListActivity activity = open();
        MediaListFragment video = page(activity, 0);
        MediaListFragment photo = page(activity, 1);
        // The default grids are two columns for videos and three for photos, and in grid mode each
        // row has a preview view.
        assertEquals(2, video.layoutManager.getSpanCount());
        assertEquals(3, photo.layoutManager.getSpanCount());
        assertTrue(row(video, "a.MP4").findViewById(R.id.preview) != null);

        // One click on a single page's layout button switches every page to one column without
        // previews.
        video.layoutButton.performClick();
        assertEquals(1, video.layoutManager.getSpanCount());
        assertEquals(1, photo.layoutManager.getSpanCount());
        assertTrue(row(video, "a.MP4").findViewById(R.id.preview) == null);

        // Opening the gallery again keeps the one-column layout, so the choice outlives the
        // activity. Clicking on the photo page then restores both defaults.
        MediaListActivity again = open();
        assertEquals(1, page(again, 0).layoutManager.getSpanCount());
        page(again, 1).layoutButton.performClick();
        assertEquals(2, page(again, 0).layoutManager.getSpanCount());
        assertEquals(3, page(again, 1).layoutManager.getSpanCount());
    }

    @Test
    public void selectionByButtonOrLongPressTogglesRowsSelectsAllAndCancels() throws Exception {
        file(videos, DAY1, "a.MP4");
        file(videos, DAY2, "b.MP4");
        MediaListActivity activity = open();
        MediaListFragment video = page(activity, 0);
        String tab = app.getString(R.string.tab_video);

        // In selection mode the title becomes "<tab>(<count>)", and the cancel button, select-all
        // button, action panel and row checkboxes appear.
        activity.findViewById(R.id.btn_checking).performClick();
        idle();
        assertEquals(tab + "(0)", activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, activity.checkAllButton.getVisibility());
        assertEquals(View.VISIBLE, video.actionPanel.getVisibility());
        assertEquals(View.VISIBLE, row(video, "a.MP4").findViewById(R.id.checkbox).getVisibility());

        // In selection mode a tap toggles a row: the first tap counts 1 and the second brings the
        // count back to 0.
        row(video, "a.MP4").performClick();
        idle();
        assertEquals(tab + "(1)", activity.titleView.getText().toString());
        assertTrue(((CheckBox) row(video, "a.MP4").findViewById(R.id.checkbox)).isChecked());
        row(video, "a.MP4").performClick();
        idle();
        assertEquals(tab + "(0)", activity.titleView.getText().toString());

        // Select all counts only the two files, not the four rows with headers, and the button
        // turns into unselect all. Pressing it again clears the selection.
        activity.checkAllButton.performClick();
        idle();
        assertEquals(tab + "(2)", activity.titleView.getText().toString());
        assertEquals(app.getString(R.string.media_list_unselect_all), activity.checkAllButton.getText().toString());
        activity.checkAllButton.performClick();
        idle();
        assertEquals(tab + "(0)", activity.titleView.getText().toString());

        // Cancel leaves selection mode without finishing the activity. The checkboxes become
        // INVISIBLE rather than GONE.
        activity.cancelButton.performClick();
        idle();
        assertEquals(app.getString(R.string.gallery_local), activity.titleView.getText().toString());
        assertEquals(View.GONE, video.actionPanel.getVisibility());
        assertEquals(View.INVISIBLE, row(video, "a.MP4").findViewById(R.id.checkbox).getVisibility());
        assertFalse(activity.isFinishing());

        // A long press outside selection mode enters it with the pressed row already checked.
        row(video, "b.MP4").performLongClick();
        idle();
        assertEquals(tab + "(1)", activity.titleView.getText().toString());
        assertTrue(((CheckBox) row(video, "b.MP4").findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void deleteOnPhoneTabDeletesCheckedFilesAndCountsFailures() throws Exception {
        File a = file(videos, DAY1, "a.MP4");
        File b = file(videos, DAY2, "b.MP4");
        // A non-empty folder under a video's name cannot be deleted.
        File c = new File(videos, DAY1 + 1000 + "_tima_c.MP4");
        c.mkdir();
        file(c, 0, "x");
        MediaListActivity activity = open();
        MediaListFragment video = page(activity, 0);
        row(video, "a.MP4").performLongClick();
        idle();

        // Delete asks for confirmation first, and nothing is removed until the confirm view is
        // clicked.
        video.deleteButton.performClick();
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_download_files), confirm.messageView.getText().toString());
        assertTrue(a.exists());
        confirm.confirmView.performClick();
        // The delete result arrives as a toast after the click, so the test polls for it.
        awaitToast();
        assertFalse(a.exists());
        assertEquals(app.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.gallery_local), activity.titleView.getText().toString());
        assertEquals(Arrays.asList("b.MP4", "c.MP4"), Arrays.asList(rows(video).get(1), rows(video).get(3)));

        // Clearing the toast makes awaitToast wait for the second delete's result instead of
        // returning at once.
        ShadowToast.reset();
        activity.checkingButton.performClick();
        idle();
        activity.checkAllButton.performClick();
        idle();
        video.deleteButton.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        awaitToast();
        assertFalse(b.exists());
        // Select all checks b and c. Only b is removed, and the toast is delete_file_detail with 1
        // and 2 as its arguments. The folder c stays, leaving its header and c.
        assertEquals(app.getString(R.string.delete_file_detail, 1, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(video).size());
        assertEquals("c.MP4", rows(video).get(1));
    }

    /**
     * Waits up to about four seconds (200 tries of 20 ms) for any toast, idling the main looper
     * between tries. On timeout it returns quietly and leaves the following asserts to fail.
     */
    private static void awaitToast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void tappingPhotoOpensPhotoPlayerWithListAndIndex() throws Exception {
        file(photos, DAY1, "p1.JPG");
        file(photos, DAY2, "p2.JPG");
        MediaListActivity activity = open();
        showPage(activity, 1);
        MediaListFragment photo = page(activity, 1);
        row(photo, "p1.JPG").performClick();

        // Tapping a photo starts PlayPhotoActivity. The test then reads both photos from
        // MediaState, with the selected index on the tapped one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayPhotoActivity.class.getName(), next.getComponent().getClassName());
        List<MediaItem> items = MediaState.getMediaItems();
        assertEquals(2, items.size());
        assertEquals("p1.JPG", items.get(MediaState.getSelectedIndex()).name);
        assertTrue(MediaState.isLocal());
    }

    /** Drags a wheel by whole rows (positive = down, towards earlier items). */
    private static void drag(WheelPicker picker, int rows) {
        // A row is taken as 36 dp converted with the display density; at density 2, one row is 72
        // px. Moving the pointer by rows times that height between down and up scrolls the wheel.
        float row = 36 * picker.getResources().getDisplayMetrics().density;
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + rows * row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + rows * row, 0));
    }

    @Test
    public void timeFilterPicksRangeFromDaysPresentRefusesStartAfterEndAndCloses() throws Exception {
        file(videos, DAY1, "a.MP4");
        file(videos, DAY2, "b.MP4");
        MediaListActivity activity = open();
        MediaListFragment video = page(activity, 0);

        video.filterButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeFilterActivity.class.getName(), request.getComponent().getClassName());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and reparsing each timestamp in the default time zone gives that day's local
        // midnight. The filter expects these midnights as strings, newest first.
        long midnight1 = day.parse(day.format(new Date(DAY1))).getTime();
        long midnight2 = day.parse(day.format(new Date(DAY2))).getTime();
        assertEquals(Arrays.asList(String.valueOf(midnight2), String.valueOf(midnight1)),
                request.getStringArrayListExtra("times"));

        TimeFilterActivity filter = Robolectric.buildActivity(TimeFilterActivity.class, request).setup().get();
        idle();
        // Default: the latest day, 00:00 to 23:59. Moving the end day back one puts start after end.
        drag((WheelPicker) filter.findViewById(R.id.day_end), 1);
        // After the drag the end label shows day one at 23:59, which is midnight1 plus 86340000
        // ms: a full day of 86400000 ms less one minute.
        assertTrue(text(filter.getWindow().getDecorView(), R.id.time_label_end).endsWith(
                new SimpleDateFormat(app.getString(R.string.filter_end_time_format)).format(new Date(midnight1 + 86340000L))));
        // Start is still on day two, so the filter refuses with a toast and stays open.
        filter.clickFilter(null);
        assertEquals(app.getString(R.string.start_lt_end_note), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());

        // Moving the start day back too gives day one from 00:00 to 23:59, which is accepted and
        // finishes the filter.
        drag((WheelPicker) filter.findViewById(R.id.day_start), 1);
        filter.clickFilter(null);
        assertTrue(filter.isFinishing());
        // Feeds the filter's result intent back to the gallery as if it had returned from the
        // started request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        idle();
        // Only day one remains, as its header and a.MP4.
        assertEquals(Arrays.asList("#" + day.format(new Date(DAY1)), "a.MP4"), rows(video));
        SimpleDateFormat label = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        assertEquals(label.format(new Date(midnight1)) + "-" + label.format(new Date(midnight1 + 86340000L)),
                video.filterText.getText().toString());
        assertEquals(View.VISIBLE, video.filterText.getVisibility());

        // Closing the filter brings back all four rows. It hides the label and close button as
        // INVISIBLE, so they keep their space.
        video.filterCloseButton.performClick();
        assertEquals(4, rows(video).size());
        assertEquals(View.INVISIBLE, video.filterText.getVisibility());
        assertEquals(View.INVISIBLE, video.filterCloseButton.getVisibility());
    }

    @Test
    public void videoPageRequestOpensTheVideoTab() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DrHelper.getCallback().openMedia(home);
        // The intent asks for page 1, yet the local gallery is expected to stay on page 0, the
        // video tab.
        Intent intent = shadowOf(home).getNextStartedActivity().putExtra("goto_page", 1);
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        assertEquals(0, activity.pager.getCurrentItem());
    }

    @Test
    public void cameraGalleryListsStandInFilesByTypeDeletesWith4003AndDownloads() throws Exception {
        // Builds a camera media tree under the cache dir with one file each in Movie, Event and
        // Photo. Each file holds its own name as bytes.
        File media = new File(app.getCacheDir(), "standin");
        FileUtils.deleteDirectory(media);
        File normal = new File(media, "Movie/n1.MP4");
        File event = new File(media, "Event/e1.MP4");
        File photo = new File(media, "Photo/p1.JPG");
        for (File f : new File[]{normal, event, photo}) {
            f.getParentFile().mkdirs();
            FileUtils.writeByteArrayToFile(f, f.getName().getBytes());
            // The download below is expected under DAY1's time prefix, which these modification
            // times supply.
            f.setLastModified(DAY1);
        }
        CameraStandIn camera = CameraSession.connect(media, "127.0.0.27");
        try {
            Activity play = Robolectric.buildActivity(Activity.class).setup().get();
            DrHelper.getCallback().openDrMediaList(play);
            MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class,
                    shadowOf(play).getNextStartedActivity()).setup().get();
            assertEquals(app.getString(R.string.gallery_dvr), activity.titleView.getText().toString());
            String[] names = {"n1.MP4", "e1.MP4", "p1.JPG"};
            // Tabs 0, 1 and 2 hold normal, event and photo files. Each waits until its remote list
            // gives two adapter items, a header and the one file.
            for (int tab = 0; tab < 3; tab++) {
                showPage(activity, tab);
                MediaListFragment page = page(activity, tab);
                CameraSession.waitFor(() -> page.adapter.getItemCount() == 2);
                assertEquals(names[tab], rows(page).get(1));
            }

            MediaListFragment events = page(activity, 1);
            showPage(activity, 1);
            row(events, "e1.MP4").performLongClick();
            idle();
            // Downloading the checked event file puts it into the phone's video folder, with the
            // camera's bytes as content.
            events.downloadButton.performClick();
            File downloaded = new File(videos, DAY1 + "_tima_e1.MP4");
            CameraSession.waitFor(() -> app.getString(R.string.download_succeed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("e1.MP4", FileUtils.readFileToString(downloaded, "UTF-8"));

            showPage(activity, 0);
            MediaListFragment normals = page(activity, 0);
            row(normals, "n1.MP4").performLongClick();
            idle();
            normals.deleteButton.performClick();
            ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
            CameraSession.waitFor(() -> app.getString(R.string.delete_succeed).equals(ShadowToast.getTextOfLatestToast()));
            // The camera's log must show the delete command with the file's camera path, written
            // with the A: prefix and backslashes. Afterwards the page is empty, header included.
            assertTrue(camera.log.contains("4003 str=A:\\Movie\\n1.MP4"));
            assertEquals(0, normals.adapter.getItemCount());
        } finally {
            // Closes the connection even when an assertion fails.
            CameraSession.close(camera);
        }
    }

    @Test
    public void deleteUnderTimeFilterKeepsOnlyFilteredDayShown() throws Exception {
        file(videos, DAY1, "a.MP4");
        file(videos, DAY1 + 1000, "c.MP4");
        file(videos, DAY2, "b.MP4");
        MediaListActivity activity = open();
        MediaListFragment video = page(activity, 0);
        // A range of one minute either side of DAY1 holds a and c but not b.
        video.applyTimeRange(DAY1 - 60000, DAY1 + 60000);
        row(video, "a.MP4").performLongClick();
        idle();
        video.deleteButton.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        awaitToast();
        // After a is deleted under the filter, only the header and c remain, and b, outside the
        // range, must not reappear.
        assertEquals(2, rows(video).size());
        assertEquals("c.MP4", rows(video).get(1));
    }

    @Test
    public void previewRetryAfterGalleryClosedIsDropped() {
        MediaListActivity activity = open();
        MediaListFragment video = page(activity, 0);
        // The request is tied to a gallery that has already finished, and the sync load must
        // return without throwing.
        activity.finish();   // shuts the preview pool down
        ImageLoader.loadImageSync(new ImageLoader.ImageRequest(video, new ImageView(app), "http://127.0.0.1/a.jpg"),
                new Handler(Looper.getMainLooper()));
    }

    /** A camera that serves its front list (mode 0) two files a page; its other list (mode 1) is empty or fails. */
    private static class PagedCamera extends DrCallbackImpl {
        /**
         * Files f0, f1 and so on, each one second older than the one before, all on the same day.
         */
        final List<MediaItem> front = new ArrayList<>();
        String otherError;

        PagedCamera(int files) {
            for (int i = 0; i < files; i++) {
                MediaItem item = new MediaItem();
                item.name = "f" + i + ".MP4";
                item.time = DAY1 - i * 1000L;
                item.remotePath = item.url = "http://127.0.0.1/Movie/" + item.name;
                item.camId = 8;
                front.add(item);
            }
        }

        @Override
        public int getPageSize() {
            return 2;
        }

        @Override
        public void queryRemoteList(int type, int mode, int offset, int pageSize, MediaCallback callback) {
            // Mode 0 serves front. Mode 1 serves an empty list, or an error when otherError is
            // set.
            List<MediaItem> list = mode == 0 ? front : new ArrayList<>();
            callback.postStop();
            if (mode == 1 && otherError != null) {
                callback.postError(otherError);
            } else {
                // Cuts the page [offset, offset + pageSize) with both ends clamped to the list
                // size. For example, three files at offset 2 with size 2 give only f2, and an
                // offset past the end gives an empty page.
                callback.postSuccess(new ArrayList<>(list.subList(Math.min(offset, list.size()),
                        Math.min(offset + pageSize, list.size()))));
            }
            callback.postStart();
        }

        @Override
        public int deleteRemoteFile(String url, int type) {
            // Removing the file from front makes later pages come from the shorter list. The
            // method returns 1 for every url.
            front.removeIf(item -> item.remotePath.equals(url));
            return 1;
        }
    }

    private static MediaListActivity openPaged(PagedCamera camera) {
        // Installs the camera as DrHelper's callback before opening, so the gallery queries it.
        DrHelper.setCallback(camera);
        Activity play = Robolectric.buildActivity(Activity.class).setup().get();
        camera.openDrMediaList(play);
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class,
                shadowOf(play).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    @Test
    public void nextPageAfterDeleteOnPagedCameraListSkipsNoFile() throws Exception {
        MediaListActivity activity = openPaged(new PagedCamera(3));
        MediaListFragment normals = page(activity, 0);
        String more = app.getString(R.string.tap_to_load_more);
        // With three files and pages of two, the first page shows f0 and f1, then a load-more row.
        assertEquals(Arrays.asList("f0.MP4", "f1.MP4", more), rows(normals).subList(1, 4));
        row(normals, "f0.MP4").performLongClick();
        idle();
        normals.deleteButton.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        awaitToast();
        // After the delete, front holds f1 and f2. An offset of 2 into that list would return
        // nothing and skip f2, so the test expects f1 and f2 and no load-more row.
        row(normals, more).performClick();
        idle();
        assertEquals(Arrays.asList("f1.MP4", "f2.MP4"), rows(normals).subList(1, rows(normals).size()));
    }

    @Test
    public void selectAllOnPagedCameraListLeavesLoadMoreRowOut() throws Exception {
        MediaListActivity activity = openPaged(new PagedCamera(3));
        String tab = app.getString(R.string.tab_normal);
        activity.checkingButton.performClick();
        idle();
        activity.checkAllButton.performClick();
        idle();
        // Select all counts only f0 and f1 and leaves the load-more row out.
        assertEquals(tab + "(2)", activity.titleView.getText().toString());
        activity.checkAllButton.performClick();
        idle();
        assertEquals(tab + "(0)", activity.titleView.getText().toString());
    }

    @Test
    public void pagedCameraListShowsFrontFilesWhenOtherListFails() throws Exception {
        PagedCamera camera = new PagedCamera(1);
        camera.otherError = "Timeout";
        MediaListFragment normals = page(openPaged(camera), 0);
        // The failing mode 1 list must not hide f0, which comes from mode 0.
        assertEquals(Arrays.asList("f0.MP4"), rows(normals).subList(1, rows(normals).size()));
    }
}
