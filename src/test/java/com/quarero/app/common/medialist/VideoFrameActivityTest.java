/*
 * Tests the frame viewer opened with CHECK_FRAME_VIDEO on a real ffmpeg clip. The viewer plays the
 * clip and fills a strip of thumbnails from FrameLoader's cache. When paused it steps frame by
 * frame, and a snapshot is written as a PNG under DCIM. The other tests cover a missing extra, the
 * closing of the saved file's descriptor, and FrameLoader's parsing of an https stream address
 * with a time query.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.net.CameraSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.player.FrameThumbAdapter;
import app.telvinor.FrameLoader;

/** The frame-by-frame viewer as the map player's menu opens it, with CHECK_FRAME_VIDEO. */
@RunWith(RobolectricTestRunner.class)
public class VideoFrameActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsShowsFrameStripStepsFramesAndSavesShownSnapshot() throws Exception {
        File video = new File(tmp.getRoot(), "a.mp4");
        Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=3:size=160x120:rate=10", video.getPath(), "-y").start();
        assertEquals(0, ff.waitFor());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoFrameActivity.class);
        intent.putExtra("CHECK_FRAME_VIDEO", video.getPath());
        // The viewer starts playing on its own after setup; waitFor polls until the player reports
        // playing.
        VideoFrameActivity activity = Robolectric.buildActivity(VideoFrameActivity.class, intent).setup().get();
        IjkVideoView player = activity.findViewById(R.id.video_view);
        waitFor(player::isPlaying);
        // The 3 s clip must report exactly 3000 ms.
        assertEquals(3000, player.getDuration());

        // ten thumbnails grabbed by FrameLoader into its cache
        RecyclerView strip = activity.findViewById(R.id.frame_recyclerView);
        FrameThumbAdapter adapter = (FrameThumbAdapter) strip.getAdapter();
        // Thumbnails arrive asynchronously, and ten are expected for the 3 s clip.
        waitFor(() -> adapter.getItemCount() == 10);
        for (String frame : adapter.frames) {
            // Every thumbnail path lies in telvinor_cache under the app's cache directory.
            assertTrue(frame, frame.startsWith(new File(activity.getCacheDir(), "telvinor_cache").getPath()));
            // Scaling 160x120 to a height of 44 gives 160 × 44 / 120 = 58 in integer math, and the
            // 1.0 delta accepts 57 to 59.
            assertEquals(160 * 44 / 120, decodeWidth(frame), 1.0);
        }

        activity.findViewById(R.id.app_video_play).performClick();       // pause
        assertFalse(player.isPlaying());
        // Pausing shows the frame-step controls in layout_frame.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_frame).getVisibility());
        int at = player.getCurrentPosition();
        activity.findViewById(R.id.btn_next_frame).performClick();
        int next = player.getCurrentPosition();
        // At 10 frames a second one frame is 100 ms, so a step forward may move at most that far.
        assertTrue(next > at && next - at <= 100);
        activity.findViewById(R.id.btn_pre_frame).performClick();
        // Stepping back must return exactly to the paused position.
        assertEquals(at, player.getCurrentPosition());

        activity.findViewById(R.id.btn_snapshot).performClick();
        // Capturing posts work to the main thread, and it must run before the preview image is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) activity.findViewById(R.id.snap_image)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snap_layout).getVisibility());
        File images = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CameraH/Images");
        // The save runs in the background, so the test waits for the saved toast before listing
        // the folder.
        waitFor(() -> "截图已保存至手机相册".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = images.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        // The PNG keeps the video's full 160 px width, unlike the 58 px thumbnails.
        assertEquals(160, decodeWidth(saved[0].getPath()));   // the video's own frame
    }

    @Test
    public void withoutVideoSaysInvalidAndCloses() {
        // No CHECK_FRAME_VIDEO extra is given, so the viewer has nothing to open.
        VideoFrameActivity activity = Robolectric.buildActivity(VideoFrameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The toast text is compared literally and the activity must be finishing.
        assertEquals("无效的视频文件", ShadowToast.getTextOfLatestToast());
    }

    private static int decodeWidth(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, so the width is read without loading the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth;
    }

    @Test
    public void savedSnapshotIsClosed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoFrameActivity.class);
        // The path is never created; saveFrame is called directly, so the test needs no playback.
        intent.putExtra("CHECK_FRAME_VIDEO", new File(tmp.getRoot(), "a.mp4").getPath());
        VideoFrameActivity activity = Robolectric.buildActivity(VideoFrameActivity.class, intent).setup().get();
        activity.saveFrame(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        waitFor(() -> "截图已保存至手机相册".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CameraH/Images")
                .listFiles()[0];
        // Each entry in /proc/self/fd links to a file this process has open, so a match would mean
        // the saved PNG is still held open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(saved.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void secureStreamAddressKeepsSchemeAndHost() {
        FrameLoader loader = FrameLoader.fromContext(RuntimeEnvironment.getApplication())
                .load("https://127.0.0.1/Movie/a.TS?time=1500");
        assertEquals("https://127.0.0.1/Movie/a.TS", loader.request.path);
        // time=1500 becomes timeMs 1500.
        assertEquals(1500, loader.timeMs);
    }
}
