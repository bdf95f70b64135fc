package app.device.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.net.CameraSession;
import app.net.DeviceConnector;
import camera.CameraStandIn;
import com.quarero.dr.novatek.wh.R;

/** 3020 codes the camera pushes on port 3333 (stand-in at 127.0.0.4) reach the app. */
@RunWith(RobolectricTestRunner.class)
public class SocketListenerTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;
    /**
     * Copy-on-write lists, since receivers add to them while waitFor conditions read them.
     */
    private final List<Intent> notices = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        camera = CameraSession.connect(media.getRoot(), "127.0.0.4");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent);
            }
        }, new IntentFilter("DrHelper.ACTION_DR_NOTIFY"));
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("DrHelper.STATE_CHANGED"));
    }

    @After
    public void close() {
        CameraSession.close(camera);
    }

    @Test
    public void pushedCodesChangeRecordingOrShowTheirNotice() throws Exception {
        assertTrue(DeviceConnector.isRecording());
        // Code 2 stops recording and sends a notice that asks for a refresh.
        camera.push(2);
        CameraSession.waitFor(() -> notices.size() == 1);
        assertFalse(DeviceConnector.isRecording());
        assertTrue(notices.get(0).getBooleanExtra("notify_refresh", false));

        camera.push(20);
        CameraSession.waitFor(() -> notices.size() == 2);
        assertTrue(DeviceConnector.isRecording());

        // Code -11 only shows the storage-full message; recording stays as it was and no refresh
        // is asked.
        camera.push(-11);
        CameraSession.waitFor(() -> notices.size() == 3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ret_storage_full),
                notices.get(2).getStringExtra("notify_msg"));
        assertFalse(notices.get(2).getBooleanExtra("notify_refresh", true));

        // Code -100 stops recording and shows the no-SD-card message, but the connection stays up.
        camera.push(-100);
        CameraSession.waitFor(() -> notices.size() == 4);
        assertFalse(DeviceConnector.isRecording());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ret_no_sd_card),
                notices.get(3).getStringExtra("notify_msg"));
        assertTrue(DeviceConnector.isConnected());
    }

    @Test
    public void pushedCodesSixAndSevenDisconnect() throws Exception {
        camera.push(6);
        CameraSession.waitFor(() -> states.contains("DISCONNECTED"));
        assertTrue(DeviceConnector.isDisconnected());

        CameraSession.close(camera);
        Thread.sleep(300); // the stand-in's listening ports close as their accept threads wake
        states.clear();
        camera = CameraSession.connect(media.getRoot(), "127.0.0.4");
        // Code 7 disconnects like 6 but also shows a toast, and neither code sends a notice.
        camera.push(7);
        CameraSession.waitFor(() -> states.contains("DISCONNECTED"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ert_new_user_connect_to_dvr),
                ShadowToast.getTextOfLatestToast());
        assertTrue(notices.isEmpty());
    }
}
