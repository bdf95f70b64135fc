/*
 * Robolectric test of resuming a download and of reporting a failed one. Two identical event
 * videos are written to a temporary media folder served by CameraStandIn, and the event list is
 * loaded through loadRemoteInfo. A 2000-byte .tmp part is then planted for one file and the other
 * is deleted from the camera. Both items are downloaded together, and the test checks the Range
 * request in the camera's log, the assembled file, the removal of the part, and the exact order of
 * the dispatcher callbacks. The @After method closes the camera session even when an assertion
 * fails.
 */
package media.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.quarero.app.common.medialist.beans.MediaItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.media.config.MediaConfig;
import app.net.CameraSession;
import camera.CameraStandIn;

/** The gallery's download path (MediaDataAccess.downloadItems) against the stand-in at 127.0.0.17. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;

    @After
    public void close() {
        CameraSession.close(camera);
    }

    @Test
    public void tmpPartResumesWithRangeAndMissingFileIsReportedFailed() throws Exception {
        byte[] data = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, so a resumed file can be compared
        // byte for byte.
        new Random(7).nextBytes(data);
        // Files under "Event" are listed by CameraStandIn with ATTR 1, the kind that
        // loadRemoteInfo(1, ...) returns here.
        File kept = new File(media.getRoot(), "Event/20240115_124000.MP4");
        File gone = new File(media.getRoot(), "Event/20240115_124100.MP4");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), data);
        Files.write(gone.toPath(), data);
        // The camera listens on its own loopback address so that it doesn't collide with tests
        // running alongside.
        camera = CameraSession.connect(media.getRoot(), "127.0.0.17");

        // The event tab's list, as the gallery loads it.
        List<MediaItem> items = new ArrayList<>();
        MediaDataAccess.getInstance().loadRemoteInfo(1, new MediaCallback(new Handler(Looper.getMainLooper())) {
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onSuccess(List<MediaItem> list) {
                items.addAll(list);
            }
        });
        // The list arrives through the main-looper Handler, not during the call, so the test
        // blocks until both items are in.
        CameraSession.waitFor(() -> items.size() == 2);
        // The listing order is not relied on; the item whose name matches kept becomes first, the
        // one that resumes.
        MediaItem first = items.get(0).name.equals(kept.getName()) ? items.get(0) : items.get(1);
        MediaItem second = first == items.get(0) ? items.get(1) : items.get(0);

        String videos = MediaConfig.getInstance().getVideoPath();
        new File(videos).mkdirs();
        for (File f : new File(videos).listFiles()) f.delete(); // the storage root is kept in statics
        File part = new File(videos + first.name + ".tmp"); // left by a cancelled download
        // The part holds exactly the first 2000 bytes of data, so a download resumed at byte 2000
        // rebuilds the whole file.
        Files.write(part.toPath(), Arrays.copyOf(data, 2000));
        gone.delete(); // overwritten on the camera since it was listed: 404

        List<Object> done = new ArrayList<>();
        MediaDataAccess.getInstance().downloadItems(Arrays.asList(first, second), true,
                new MediaDataAccess.MediaDispatcher(new Handler(Looper.getMainLooper())) {
                    public void onBatch(List<MediaItem> items, CancelHandle handle) {
                    }

                    public void onItem(MediaItem item, List<MediaItem> items) {
                    }

                    public void onComplete(List<MediaItem> successList) {
                        done.add("complete");
                    }

                    public void onDone(List<MediaItem> failList, List<MediaItem> successList, String eMsg) {
                        // onDone adds three elements (fail list, success list, message), which the
                        // final assertion matches one by one.
                        done.addAll(Arrays.asList(failList, successList, eMsg));
                    }

                    public void onFinish() {
                        done.add("finish");
                    }
                });
        CameraSession.waitFor(() -> done.contains("finish"));

        // CameraStandIn logs a GET only when it serves a Range, so this line proves the download
        // resumed from offset 2000, the length of the part; the message prints the whole log when
        // it fails.
        assertTrue(camera.log.toString(), camera.log.contains("GET /Event/" + first.name + " Range: bytes=2000-"));
        // The finished file is named time + "_tima_" + name in the video folder and must equal all
        // 5000 original bytes, prefix included.
        assertArrayEquals(data, Files.readAllBytes(new File(videos + first.time + "_tima_" + first.name).toPath()));
        assertFalse(part.exists());
        // The exact list means onComplete was never called when an item failed: onDone reports
        // [second] as failed and [first] as done, and onFinish comes last.
        assertEquals(Arrays.asList(Arrays.asList(second), Arrays.asList(first),
                "Download Failed: File not exists on DVR", "finish"), done);
    }
}
