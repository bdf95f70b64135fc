package com.quarero.app.common.medialist;

import static com.quarero.app.common.medialist.MediaFiles.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.net.CameraSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.camera.callback.DrCallbackImpl;
import app.camera.tabs.CameraTabs;
import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.media.ui.list.FileOpener;
import app.dr.util.AppHolder;
import app.media.config.MediaState;
import app.media.config.MediaConfig;
import app.net.CameraSession;
import camera.CameraStandIn;
import media.download.MediaDataAccess;
import ui.dialog.MessageDialog;
import ui.dialog.ProgressDialog;

/** The plain player opened from the gallery with its list, as MediaListFragment.playVideo does. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        MediaFiles.useOneStorageRoot();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the start-up steps of AppInitializer that the player needs (without its network sign-in)
        AppHolder.application = app;
        // Stores the device codes from AppConstants as the saved device configuration.
        DeviceConfig.saveConfig(app, AppConstants.productCode, AppConstants.firmwareCode,
                AppConstants.hardwareCode, AppConstants.modelCode);
        DrHelper.setCallback(new DrCallbackImpl());
        MediaDataAccess.create(app);
    }

    /** Three phone videos a.mp4, b.MOV, c.mp4 of 1, 2 and 3 s, listed with a.mp4 tapped. */
    private static List<MediaItem> phoneVideos() throws Exception {
        // MediaConfig.init with a CameraTabs supplies the local video directory; each file is
        // named "1700000000000_tima_<name>".
        File videos = new File(MediaConfig.init(new CameraTabs()).getVideoPath());
        List<MediaItem> list = new ArrayList<>();
        String[] names = {"a.mp4", "b.MOV", "c.mp4"};
        for (int i = 0; i < 3; i++) {
            // durations 1, 2 and 3 s tell which file the player opened
            File f = new File(videos, "1700000000000_tima_" + names[i]);
            // testsrc makes 160x120 clips at 10 fps lasting i + 1 seconds; only b.MOV (i == 1) is
            // written as a mov container, and that clip is the one the save and share steps turn
            // into an mp4.
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + (i + 1) + ":size=160x120:rate=10",
                    "-f", i == 1 ? "mov" : "mp4", f.getPath(), "-y");
            list.add(MediaItem.fromLocal(f));
        }
        // Index 0 makes a.mp4 the tapped video.
        MediaState.setMediaItems(list, 0, true);
        MediaState.setDeletable(true);
        return list;
    }

    @Test
    public void playsTappedVideoBrowsesWithWrapAndSavesTheShownOneAsMp4() throws Exception {
        phoneVideos();
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        assertPlaying(activity, "a.mp4", 1);

        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "b.MOV", 2);

        // Id 1 saves the shown video to DCIM/CameraH/Videos; the name keeps its prefix but b.MOV
        // becomes b.mp4.
        clickMenu(activity, 1); // save to gallery
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "CameraH/Videos/1700000000000_tima_b.mp4");
        // The save runs in the background, so this polls for the file; the dialog text is the
        // success string followed by the absolute path.
        waitFor(saved::exists);
        MessageDialog done = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.save_video_to_gallery_succeed_) + saved.getAbsolutePath(),
                done.messageView.getText().toString());
        // A 2 s duration shows the saved mp4 holds b's content.
        assertEquals("duration=2.000000", run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1", saved.getPath()));

        // From b, next gives c and next again wraps to a; previous from a then wraps back to c.
        activity.findViewById(R.id.app_video_next).performClick();
        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "a.mp4", 1);
        activity.findViewById(R.id.app_video_previous).performClick();
        assertPlaying(activity, "c.mp4", 3);
    }

    @Test
    public void phoneVideoSnapshotsEditsSharesAndDeletes() throws Exception {
        List<MediaItem> list = phoneVideos();
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        assertPlaying(activity, "a.mp4", 1);

        // The snapshot is written as a single PNG in DCIM/CameraH/Images named "CameraH_" plus 14
        // digits.
        activity.findViewById(R.id.btn_snapshot).performClick();
        waitFor(() -> app.getString(R.string.save_snapshot_succeed).equals(ShadowToast.getTextOfLatestToast()));
        File[] images = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "CameraH/Images").listFiles();
        assertEquals(1, images.length);
        assertTrue(images[0].getName().matches("CameraH_\\d{14}\\.png"));
        // Reads the first four bytes as ISO-8859-1 so each byte maps to exactly one character of
        // the PNG signature.
        assertEquals("\u0089PNG", new String(FileUtils.readFileToByteArray(images[0]), 0, 4, "ISO-8859-1"));

        // Id 0 starts VideoEditorActivity with the shown file's path in DIRECT_SHARE_VIDEO.
        clickMenu(activity, 0); // edit
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(list.get(0).url, edit.getStringExtra("DIRECT_SHARE_VIDEO"));

        // Id 5 shares; an mp4 is handed over as it is.
        clickMenu(activity, 5); // share: the mp4 itself
        assertEquals("1700000000000_tima_a.mp4", shared().getLastPathSegment());
        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "b.MOV", 2);
        // Sharing b.MOV hands over an mp4 named after it, so it has to be produced before the
        // chooser starts.
        clickMenu(activity, 5); // share: b.MOV remuxed into an mp4 named after it
        Uri uri = shared();
        assertEquals("1700000000000_tima_b.mp4", uri.getLastPathSegment());
        File remuxed = File.createTempFile("shared", ".mp4");
        // read as the receiving app would (left open: closing it trips Robolectric's descriptor reflection)
        FileUtils.writeByteArrayToFile(remuxed, IOUtils.toByteArray(app.getContentResolver().openInputStream(uri)));
        assertEquals("duration=2.000000", run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1", remuxed.getPath()));

        // Captured before deleting, since the list and the shown item change afterwards.
        File b = new File(list.get(1).url);
        clickMenu(activity, 4); // delete, after asking
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_from_local), ask.messageView.getText().toString());
        ask.confirmView.performClick();
        waitFor(() -> app.getString(R.string.delete_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.exists());
        // After b is removed the player moves on to the next clip, c.
        assertPlaying(activity, "c.mp4", 3);
    }

    @Test
    public void cameraVideoShowsItsSizeDownloadsAndRestartsThenDeletesWith4003() throws Exception {
        File media = new File(app.getCacheDir(), "standin");
        FileUtils.deleteDirectory(media);
        // Camera clips Movie/n1.MP4 and Movie/n2.MP4 last i + 3 seconds: 4 and 5 s.
        for (int i = 1; i <= 2; i++) {
            File f = new File(media, "Movie/n" + i + ".MP4");
            f.getParentFile().mkdirs();
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + (i + 3) + ":size=160x120:rate=10",
                    f.getPath(), "-y");
        }
        CameraStandIn camera = CameraSession.connect(media, "127.0.0.18");
        try {
            // the camera page's list, as the gallery gets it and hands it to the player
            List<MediaItem> list = CameraSession.listFiles(0);
            assertEquals(2, list.size());
            // The camera's list order is not relied on; n1 is picked by name.
            MediaItem n1 = list.get(0).name.equals("n1.MP4") ? list.get(0) : list.get(1);
            MediaState.setMediaItems(list, list.indexOf(n1), false);
            MediaState.setDeletable(true);
            PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
            assertPlaying(activity, "n1.MP4", 4);
            assertEquals("http://127.0.0.18/Movie/n1.MP4", source(activity));
            TextView info = activity.findViewById(R.id.video_info);
            // Polls because the size appears once the stream is open; 160x120 is the size the
            // clips were made with.
            CameraSession.waitFor(() -> "160x120".equals(info.getText().toString())); // the size made above

            // Moves the clock 1.5 s so the camera stream is past its start before the download
            // replaces the source.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            clickMenu(activity, 3); // download
            // The local name is "<time>_tima_n1.MP4", built from the item's time field.
            File local = new File(MediaConfig.getInstance().getVideoPath(), n1.time + "_tima_n1.MP4");
            // Waits until the video view's path switches from the camera URL to this local file.
            CameraSession.waitFor(() -> local.equals(new File(source(activity))));
            assertPlaying(activity, "n1.MP4", 4);
            // the source changed: the local copy plays from the start, not from 1.5 s
            PlayVideoWithAMapActivityTest.assertAt(0, activity.findViewById(R.id.video_view));
            assertEquals(app.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast());
            // The progress dialog of the download ended at 100 and has been hidden.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(100, progress.seekBar.getProgress());
            assertFalse(progress.isShowing());

            clickMenu(activity, 4); // delete, after asking
            MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.delete_from_dvr), ask.messageView.getText().toString());
            ask.confirmView.performClick();
            CameraSession.waitFor(() -> app.getString(R.string.delete_succeed).equals(ShadowToast.getTextOfLatestToast()));
            // The delete reaches the camera as a 4003 request with the backslash camera path.
            assertTrue(camera.log.contains("4003 str=A:\\Movie\\n1.MP4"));
            // After n1 is deleted the player moves on to n2, again streamed from the camera.
            assertPlaying(activity, "n2.MP4", 5);
            assertEquals("http://127.0.0.18/Movie/n2.MP4", source(activity));
        } finally {
            CameraSession.close(camera);
        }
    }

    /** More > the menu entry with this id. */
    private static void clickMenu(PlayVideoActivity activity, int id) {
        ((ViewGroup) activity.findViewById(R.id.top_bar_layout)).getChildAt(3).performClick();
        // The menu appears as a dialog holding popup_list; the fourth child of the top bar is the
        // button that opens it.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == id) {
                // Items are matched by id rather than position; the view argument is null because
                // only the position and id are used.
                menu.performItemClick(null, i, id);
            }
        }
    }

    /** The FileProvider URI handed to the share chooser. */
    private Uri shared() throws Exception {
        // Polls because the chooser can start after background work such as remuxing.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under FileOpener.AUTHORITY, not a file path.
        assertEquals("content://" + FileOpener.AUTHORITY, uri.getScheme() + "://" + uri.getAuthority());
        return uri;
    }

    /** The path or URL the player's video view opened. */
    private static String source(PlayVideoActivity activity) {
        // Reads the view's "path" field by reflection; it holds either the HTTP URL or the local
        // file path.
        return ReflectionHelpers.getField(activity.findViewById(R.id.video_view), "path");
    }

    private static void assertPlaying(PlayVideoActivity activity, String name, int seconds) throws Exception {
        IjkVideoView view = activity.findViewById(R.id.video_view);
        assertEquals(name, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Waits for playback to start before the duration is read.
        waitFor(() -> view.isPlaying());
        // The clips last whole seconds, so the duration in milliseconds is exactly seconds * 1000.
        assertEquals(seconds * 1000, view.getDuration());
    }
}
