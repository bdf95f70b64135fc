package app.camera.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import app.media.config.MediaConfig;
import app.net.CameraSession;
import app.net.DeviceConnector;
import app.startup.AppInitializer;
import camera.CameraStandIn;
import com.quarero.app.common.connect.ConnectingActivity;
import ui.dialog.MessageDialog;
import ui.dialog.ProgressDialog;

/** After connecting (stand-in at 127.0.0.4), "download" fetches the camera's event videos. */
@RunWith(RobolectricTestRunner.class)
public class EventAutoDownloaderTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;
    private ConnectingActivity screen;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn(media.getRoot(), 80, 3333, 8192);
        camera.host = "127.0.0.4";
        camera.start();
        CameraSession.joinWifi("127.0.0.4");
        AppInitializer.initialize();
        File[] old = new File(MediaConfig.getInstance().getVideoPath()).listFiles(); // kept in statics
        // listFiles returns null when the directory does not exist yet, and that case is treated
        // as having no files.
        for (File f : old == null ? new File[0] : old) f.delete();
    }

    @After
    public void close() {
        CameraSession.close(camera);
    }

    private static byte[] write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The random generator is seeded with the size, so a file's bytes are repeatable and
        // differ between sizes. The returned array is later compared with the downloaded copy.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }

    /** Connects through ConnectingActivity and answers its offer with "download". */
    private void connectAndDownload() throws Exception {
        screen = Robolectric.buildActivity(ConnectingActivity.class).setup().get();
        // Waits until the connection is up and the offer dialog is showing, because clicking
        // earlier would reach a dialog that is missing or hidden.
        CameraSession.waitFor(() -> DeviceConnector.isConnected()
                && ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
    }

    private File downloaded(String name) {
        // Downloaded names end with an underscore followed by the camera's file name, so the
        // suffix match finds them whatever prefix is added. The method returns null both when
        // nothing matches and when more than one file does.
        File[] files = new File(MediaConfig.getInstance().getVideoPath()).listFiles((d, n) -> n.endsWith("_" + name));
        return files.length == 1 ? files[0] : null;
    }

    @Test
    public void downloadFetchesOnlyTheEventVideosWithProgress() throws Exception {
        // Two event videos of different sizes, plus a Movie video and an Event JPG, neither of
        // which may be fetched.
        byte[] first = write(new File(media.getRoot(), "Event/20240115_124000.MP4"), 300000);
        byte[] second = write(new File(media.getRoot(), "Event/20240115_124100.MP4"), 1000);
        write(new File(media.getRoot(), "Movie/20240115_123045.MP4"), 2000);
        write(new File(media.getRoot(), "Event/20240115_124200.JPG"), 500);

        connectAndDownload();
        // The activity finishes on its own once the batch ends, and the result and toast are
        // checked after that.
        CameraSession.waitFor(() -> screen.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("紧急视频下载完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(first, Files.readAllBytes(downloaded("20240115_124000.MP4").toPath()));
        assertArrayEquals(second, Files.readAllBytes(downloaded("20240115_124100.MP4").toPath()));
        assertEquals(null, downloaded("20240115_123045.MP4"));
        assertEquals(null, downloaded("20240115_124200.JPG"));
        // getShownDialogs also keeps dialogs that were dismissed, so this only checks that a
        // progress dialog appeared at some point.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    }

    @Test
    public void closingTheProgressDialogCancelsTheBatch() throws Exception {
        File big = new File(media.getRoot(), "Event/20240115_124000.MP4");
        big.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(1L << 30); // sparse: long to download, nothing on disk
        }
        write(new File(media.getRoot(), "Event/20240115_124100.MP4"), 1000);
        camera.chunkDelayMs = 20; // a camera's Wi-Fi pace, so the batch is still running when closed

        connectAndDownload();
        ProgressDialog progress = null;
        long end = System.currentTimeMillis() + 30000;
        while (progress == null) { // one main-thread task at a time, to close it as soon as it shows
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper is idle, the loop sleeps briefly so background threads can post more
            // work instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
            }
        }
        // Closing while the 1 GiB file (1 << 30 bytes) is still transferring cancels the whole
        // batch.
        progress.closeButton.performClick();
        CameraSession.waitFor(() -> screen.isFinishing());

        assertEquals("下载已取消", ShadowToast.getTextOfLatestToast());
        // Neither the partly fetched file nor the file queued after it is kept.
        assertEquals(null, downloaded("20240115_124000.MP4"));
        assertEquals(null, downloaded("20240115_124100.MP4"));
        // A cancelled batch still ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void withoutEventVideosOrSdCardTheScreenJustFinishes() throws Exception {
        write(new File(media.getRoot(), "Movie/20240115_123045.MP4"), 2000);
        connectAndDownload();
        CameraSession.waitFor(() -> screen.isFinishing());
        // Only a Movie video exists, so there is nothing to fetch and a toast says so.
        assertEquals("没有急视频", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Disconnects so that the second connectAndDownload makes a fresh connection, this time
        // with the camera reporting no SD card.
        DeviceConnector.disconnect();
        camera.sdPresent = false;
        connectAndDownload();
        CameraSession.waitFor(() -> screen.isFinishing());
        assertEquals("无法自动下载紧急视频", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Neither case wrote any file into the video directory.
        assertEquals(0, new File(MediaConfig.getInstance().getVideoPath()).list().length);
    }
}
