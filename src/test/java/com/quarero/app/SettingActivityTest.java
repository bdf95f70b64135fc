/*
 * Tests two parts of SettingActivity: the Wi-Fi panel, built from the WifiManager that WifiUtils
 * holds, and the cache-size line with its clean action. Results from the screen's worker threads
 * only show once the main looper runs what they post, so the local waitFor sleeps and idles until
 * the view changes.
 */
package com.quarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.dr.util.WifiUtils;
import com.quarero.dr.novatek.wh.R;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The screen measures and cleans on worker threads and posts the result to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 times with 10 ms sleeps, about two seconds, idling the main looper each
        // time; on timeout it returns quietly, and the assertion that follows fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void wifiPanelShowsTheConnectedNetwork() throws Exception {
        // The manager the app's WifiUtils reads.
        WifiManager wifi = WifiUtils.getInstance().wifiManager;
        // The SSID and the addresses set below are what the panel is expected to print, each
        // ending its own line.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CAM_TEST");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The gateway and the server address get the same value, and the panel's server line must
        // read 127.0.0.1.
        dhcp.gateway = 0x0100007F;
        dhcp.serverAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);

        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Half a second of looper time lets the panel's delayed updates run before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);

        String panel = ((TextView) screen.findViewById(R.id.single_values)).getText().toString();
        assertTrue(panel, panel.contains(screen.getString(R.string.ssid_) + "CAM_TEST\n"));
        assertTrue(panel, panel.contains(screen.getString(R.string.local_ip_) + "127.0.0.5\n"));
        assertTrue(panel, panel.contains(screen.getString(R.string.server_ip_) + "127.0.0.1\n"));
    }

    @Test
    public void cleanCacheEmptiesTheCacheFolder() throws Exception {
        // A single 4096-byte file in the cache folder; 4096 / 1024 gives the expected 4.00KB.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "glide/a.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = screen.findViewById(R.id.cache_size_tx);
        waitFor(() -> size.getText().length() > 0);
        assertEquals("4.00KB", size.getText().toString());

        ((android.view.View) size.getParent()).performClick();
        // The toast is posted once cleaning ends, so its appearance marks that the work has
        // finished; the size must then read 0KB.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(cached.exists());
        assertEquals("0KB", size.getText().toString());
        assertEquals(screen.getString(R.string.clean_cache_success), ShadowToast.getTextOfLatestToast());
    }
}
