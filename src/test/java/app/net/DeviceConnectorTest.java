/*
 * Checks how DeviceConnector ends a camera session. When the phone's Wi-Fi loses its address, the
 * disconnect is delayed and can be cancelled. On another network or with Wi-Fi off, it happens at
 * once. An explicit disconnect is idempotent. Each test starts connected through
 * CameraSession.connect and records every state the app broadcasts on the local
 * DrHelper.STATE_CHANGED action, so the list shows both the final state and how many changes
 * happened. The shadow WifiManager's connection info drives the changes, and the main looper is
 * idled by hand to run delayed tasks.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.activity.DrHelper;
import camera.CameraStandIn;

/** Leaving the camera's Wi-Fi (stand-in at 127.0.0.4) or disconnecting ends the session. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;
    /**
     * A thread-safe list, because waitFor conditions read it while the receiver appends to it.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private WifiManager wifi;

    @Before
    public void connect() throws Exception {
        DeviceConnector.delayDisconnectTask = null; // a static that outlives an earlier test
        camera = CameraSession.connect(media.getRoot(), "127.0.0.4");
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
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

    /** The phone's Wi-Fi: network {@code id}, with an address or (null) without one. */
    private void setWifi(int id, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"STANDIN-CAM\"");
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        // The network id is what tells the same Wi-Fi from another one in the tests below; the
        // SSID stays the same throughout.
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void losingWifiDisconnectsAfterTenSeconds() throws Exception {
        setWifi(7, null);
        // The disconnect is scheduled as a task on the main looper, not done at once.
        CameraSession.waitFor(() -> DeviceConnector.delayDisconnectTask != null);
        // After 9 s the task has not run; one more second makes 10 s and it does, so the delay is
        // more than 9 s and at most 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(DeviceConnector.isConnected());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(DeviceConnector.isDisconnected());
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
    }

    @Test
    public void sameWifiBackKeepsTheSessionOtherWifiOrWifiOffEndsIt() throws Exception {
        setWifi(7, null);
        CameraSession.waitFor(() -> DeviceConnector.delayDisconnectTask != null);
        // The same id 7 with an address cancels the pending task, and 11 s of idling, past the 10
        // s delay, shows that nothing fires late.
        setWifi(7, "127.0.0.2");
        CameraSession.waitFor(() -> DeviceConnector.delayDisconnectTask == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(DeviceConnector.isConnected());

        // Id 8 is a different network, so the session ends without waiting for the delay.
        setWifi(8, "127.0.0.2");
        CameraSession.waitFor(() -> states.contains("DISCONNECTED"));
        assertEquals("连接已断开，请重新连接", ShadowToast.getTextOfLatestToast());

        CameraSession.close(camera);
        Thread.sleep(300); // the stand-in's listening ports close as their accept threads wake
        states.clear();
        camera = CameraSession.connect(media.getRoot(), "127.0.0.4");
        // setWifiEnabled only changes the shadow's state, so the broadcast is sent by hand for the
        // app's receiver to hear of it.
        wifi.setWifiEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        CameraSession.waitFor(() -> states.contains("DISCONNECTED"));
        assertTrue(DeviceConnector.isDisconnected());
    }

    @Test
    public void disconnectEndsTheSessionOnceAndInAdvanceModeDisablesTheCameraWifi() throws Exception {
        // A saved configuration under id 7 lets the test see the disconnect disable the camera's
        // network while advance Wi-Fi mode is on.
        WifiConfiguration saved = new WifiConfiguration(); // the camera's network, id 7 as joined
        saved.SSID = "\"STANDIN-CAM\"";
        saved.networkId = 7;
        wifi.updateNetwork(saved);
        wifi.enableNetwork(7, false);
        DrHelper.setAdvanceWifi(true);
        assertTrue(shadowOf(wifi).isNetworkEnabled(7));

        // Called twice; exactly one DISCONNECTED in the list proves that the second call changes
        // nothing.
        DeviceConnector.disconnect();
        DeviceConnector.disconnect();
        CameraSession.waitFor(() -> !states.isEmpty());
        assertEquals(Arrays.asList("DISCONNECTED"), states);
        assertFalse(shadowOf(wifi).isNetworkEnabled(7));
        // The current flag picks which value to push; with the event socket closed, the push must
        // leave the flag as it was.
        boolean recording = DeviceConnector.isRecording();
        camera.push(recording ? 2 : 1); // the event socket is closed
        Thread.sleep(300);
        CameraSession.waitFor(() -> true);
        assertEquals(recording, DeviceConnector.isRecording());
    }
}
