package app.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quarero.app.common.medialist.beans.MediaItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.core.activity.DrHelper;
import app.dr.util.AppHolder;
import app.dr.util.WifiUtils;
import app.startup.AppInitializer;
import camera.CameraStandIn;
import media.download.MediaCallback;

/**
 * Test helper: puts the phone on the camera stand-in's Wi-Fi (its loopback address is the
 * gateway, where the app looks for the camera), starts the app's set-up and connects.
 */
public final class CameraSession {

    private CameraSession() {
    }

    /** Joins the Wi-Fi whose gateway is {@code host}. */
    public static void joinWifi(String host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app keeps these in statics, which outlive the application of an earlier test.
        AppHolder.application = app;
        WifiUtils.instance = null;
        DeviceConnector.connectState = DrHelper.ConnectState.IDLE;
        DeviceConnector.deviceInfo = null;

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        byte[] a = InetAddress.getByName(host).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("STANDIN-CAM"); // the shadow adds the quotes a phone reports
        // The phone's own address is a different loopback address from the gateway.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setNetworkId(7);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts a stand-in on {@code host} serving {@code media}, joins its Wi-Fi, runs the app's set-up and connects. */
    public static CameraStandIn connect(File media, String host) throws Exception {
        // The push codes the tests send go out on port 3333.
        CameraStandIn camera = new CameraStandIn(media, 80, 3333, 8192);
        camera.host = host;
        camera.start();
        joinWifi(host);
        AppInitializer.initialize();
        DrHelper.getCallback().connect();
        waitFor(() -> DeviceConnector.checkThread == null && camera.pushClientCount() == 1);
        assertTrue(DeviceConnector.isConnected());
        return camera;
    }

    /** Disconnects the app and stops the stand-in. */
    public static void close(CameraStandIn camera) {
        // Disconnecting only when connected lets close run after a test that already disconnected.
        if (DeviceConnector.isConnected()) {
            DeviceConnector.disconnect();
        }
        if (camera != null) {
            camera.stop();
        }
    }

    /** The camera's files of one list type (0 videos, 1 event videos, 3 photos), as the gallery gets them. */
    public static List<MediaItem> listFiles(int fileType) throws InterruptedException {
        List<MediaItem> list = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean stopped = new AtomicBoolean();
        // Items may come in several onSuccess calls; only onStop marks the list complete, and
        // onError adds nothing.
        DrHelper.getCallback().queryRemoteInfo(fileType, new MediaCallback(null) {
            public void onSuccess(List<MediaItem> items) {
                list.addAll(items);
            }

            public void onError(String message) {
            }

            public void onStop() {
                stopped.set(true);
            }
        });
        waitFor(stopped::get);
        return list;
    }

    /** Runs the main looper while the app's threads work, for at most a minute (on a busy machine). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 60 s deadline. Each turn idles the main looper so callbacks the app's threads posted
        // run, and a final idle delivers what was posted as the condition became true.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
