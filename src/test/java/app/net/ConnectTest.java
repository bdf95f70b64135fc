package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.activity.DrHelper;
import app.device.net.HttpEngine;
import app.device.net.Poller;
import app.device.net.ResultCallback;
import app.startup.AppInitializer;
import camera.CameraStandIn;
import com.quarero.app.common.connect.ConnectActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.dr.novatek.wh.R;
import dvr.protocol.response.StatusListResponse;
import ui.dialog.MessageDialog;

/** Connect flow against the camera stand-in, found at the Wi-Fi gateway 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;

    @Before
    public void joinCameraWifi() throws Exception {
        CameraSession.joinWifi("127.0.0.1");
        AppInitializer.initialize();
    }

    @After
    public void leave() throws Exception {
        // Disconnects only a live session, so tests that never connected, or that ended
        // disconnected, skip this step.
        if (DeviceConnector.isConnected()) {
            DeviceConnector.disconnect();
        }
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void connectReadsSettingsAndMenusThenOpensPlay() throws Exception {
        camera = new CameraStandIn(media.getRoot(), 80, 3333, 8192);
        // The values are put in before start, so the app's first read already sees them.
        camera.values.put(2011, "2");
        camera.values.put(2002, "1");
        camera.start();

        ConnectActivity home = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ArrayList<View> views = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(views, home.getString(R.string.label_connect),
                View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(v -> !(v instanceof Button)); // the title "Connect camera" matches too
        // After the filter, index 0 is the connect button, so the click reaches its handler and
        // not the title's.
        views.get(0).performClick();
        // The activity is started for a result, so the same intent can later be handed back
        // through receiveResult.
        Intent connecting = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ConnectingActivity.class.getName(), connecting.getComponent().getClassName());

        ConnectingActivity screen = Robolectric.buildActivity(ConnectingActivity.class, connecting).setup().get();
        CameraSession.waitFor(() -> DeviceConnector.checkThread == null && camera.pushClientCount() == 1);

        assertTrue(DeviceConnector.isConnected());
        assertEquals(DrHelper.SettingsStatus.SETTINGS_STATUS_DONE, DeviceConnector.settingsStatus);
        // values (3014) and menus (3031, 3030) under the keys SettingsActivity reads
        StatusListResponse info = DeviceConnector.deviceInfo;
        // Each lookup passes the value DeviceConnector stored through the menu snapshot, so a
        // missing value or a missing menu both fail here.
        assertEquals("MED", info.snapshot.findText("gsensor", DeviceConnector.gsensor));
        assertEquals("ON", info.snapshot.findText("wdr", DeviceConnector.wdr));
        assertEquals("1280x720", info.snapshot.findText("video_resolution", DeviceConnector.videoResolution));
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(DeviceConnector.cameraIds));
        assertEquals("STANDIN_FW_1.0", DeviceConnector.dvrVersion);
        assertEquals(camera.passphrase, DeviceConnector.dvrPassword);
        assertTrue(DeviceConnector.isCardInserted());
        // camera.date must equal today's date as yyyy-MM-dd, so the connect flow has set the
        // camera to the test's day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), camera.date);
        assertFalse(DeviceConnector.isRtspStream()); // 554 closed, 8192 answers

        // The newest dialog after connecting is the auto-download offer, and cancelling it is what
        // finishes ConnectingActivity.
        MessageDialog offer = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.auto_download_event_vide), offer.subMessageView.getText().toString());
        offer.cancelView.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Robolectric does not pass the result between the two separately built activities, so it
        // is handed back to ConnectActivity here.
        shadowOf(home).receiveResult(connecting, Activity.RESULT_OK, null);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutCameraTheAttemptEndsDisconnectedAndOffersRetry() throws Exception {
        ConnectingActivity screen = Robolectric.buildActivity(ConnectingActivity.class).setup().get();
        // Waiting for the check thread to clear is enough here, because there is no push client to
        // count.
        CameraSession.waitFor(() -> DeviceConnector.checkThread == null);

        assertTrue(DeviceConnector.isDisconnected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry_btn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.log_link).getVisibility());
    }

    @Test
    public void restartedPollingEndsTheWorkerStillInsideItsPoll() throws Exception {
        AtomicInteger oldPolls = new AtomicInteger();
        // Timeline: the first poll begins before the restart at 100 ms and runs to about 1000 ms.
        // A worker still looping would start a second poll near 1100 ms, before the assertion at
        // about 1600 ms. So a count of exactly 1 shows the old worker ended after its poll.
        Poller.startPolling(() -> {
            oldPolls.incrementAndGet();
            // a heartbeat that an interrupt does not cut short, slower than stop's 500 ms wait
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        }, 100);
        Thread.sleep(100);
        Poller.startPolling(() -> { }, 100);
        Thread.sleep(1500);
        // Stops the replacement worker so that no polling carries into the next test.
        Poller.stop();
        assertEquals(1, oldPolls.get());
    }

    @Test
    public void answeredAsyncRequestClosesTheConnection() throws Exception {
        // Stopping first, then waiting for any check thread, leaves HttpEngine as the only client
        // of the server socket below.
        Poller.stop(); // no heartbeat or connect check may take the connection
        CameraSession.waitFor(() -> DeviceConnector.checkThread == null);
        // Port 0 picks a free port, and the backlog of 1 is enough for the single request under
        // test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DeviceConnector.dvrIp = "127.0.0.1:" + server.getLocalPort();
            HttpEngine.getInstance().requestAsync("Photo/p1.JPG", ResultCallback.createAsync());
            // The response is written before the request is read, so the app can finish the
            // exchange without the test answering in step.
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"
                        .getBytes(StandardCharsets.US_ASCII));
                // If the app kept the connection open, read would block; the 5 s timeout turns
                // that into a SocketTimeoutException failure instead of a hang.
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                for (int c = in.read(); c != -1; c = in.read()) { // ends once the app closes its side
                    request.append((char) c);
                }
                // The request text is the failure message, so a wrong path shows what was actually
                // sent.
                assertTrue(request.toString(), request.toString().startsWith("GET /Photo/p1.JPG "));
            }
        }
    }
}
