/*
 * Tests ConnectAdvanceActivity, which lists nearby Wi-Fi from the shadow WifiManager's scan
 * results and acts on them through dialogs. Setup places the phone on STANDIN-CAM and adds five
 * scan results, two of which share the SSID CarDVR_5G. It also saves configurations for
 * STANDIN-CAM and CarDVR_5G, so the list collapses to four rows and taps reach the saved, unsaved
 * and connected dialogs. open() builds the screen and waits for those rows, tap() clicks a row
 * found by SSID, and saved() looks up a configuration by its quoted SSID.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera.wifi.WifiConnector;
import app.dr.util.DateUtil;
import app.net.CameraSession;
import app.startup.AppInitializer;
import com.quarero.dr.novatek.wh.R;
import ui.dialog.MessageDialog;

/** The advanced connect screen lists the shadow WifiManager's networks and acts on them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAdvanceActivityTest {

    private WifiManager wifi;
    private ConnectAdvanceActivity screen;

    @Before
    public void nearbyNetworks() throws Exception {
        CameraSession.joinWifi("127.0.0.4"); // phone on "STANDIN-CAM"; no camera needed here
        AppInitializer.initialize();
        DateUtil.lastClickTime = 0; // the shared 500 ms double-tap filter
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance(); // getSSID() adds the quotes, as on a phone
        shadowOf(info).setSSID("STANDIN-CAM");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        // CarDVR_5G is listed twice, weaker first, so the screen must keep the stronger scan
        // rather than the first one it meets.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                scan("STANDIN-CAM", "[WPA2-PSK-CCMP][ESS]", -55),
                scan("CarDVR_5G", "[WPA2-PSK-CCMP][ESS]", -80),
                scan("CarDVR_5G", "[WPA2-PSK-CCMP][ESS]", -45),
                scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", -60),
                scan("Cafe", "[ESS]", -70))));
        save("STANDIN-CAM");
        save("CarDVR_5G");
    }

    @After
    public void leave() {
        CameraSession.close(null);
    }

    private static ScanResult scan(String ssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // Distinct BSSIDs come from SSID length plus level: STANDIN-CAM gives 11 - 55 = -44, and
        // the two CarDVR_5G scans give -71 and -36.
        r.BSSID = "02:00:00:00:00:" + (ssid.length() + level);
        r.capabilities = caps;
        r.level = level;
        return r;
    }

    private void save(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        c.preSharedKey = "\"12345678\"";
        // addNetwork returns the new id, and granting update permission on it lets the app later
        // change or remove that configuration.
        shadowOf(wifi).setUpdateNetworkPermission(wifi.addNetwork(c), true);
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Stored SSIDs carry quotes, so the lookup adds them; null means the network is not
            // saved.
            if (c.SSID.equals("\"" + ssid + "\"")) return c;
        }
        return null;
    }

    private ConnectAdvanceActivity.WifiItem open() throws Exception {
        screen = Robolectric.buildActivity(ConnectAdvanceActivity.class).setup().get();
        // Four rows: five scans minus the duplicate CarDVR_5G.
        CameraSession.waitFor(() -> screen.wifiAdapter.getCount() == 4);
        return screen.wifiAdapter.getItem(0);
    }

    private void tap(String ssid) {
        ListView list = screen.findViewById(R.id.wifi_list);
        for (int i = 0; i < screen.wifiAdapter.getCount(); i++) {
            if (screen.wifiAdapter.getItem(i).scanResult.SSID.equals(ssid)) {
                // The list position is also passed as the row id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test instead of silently tapping nothing.
        throw new AssertionError(ssid + " not listed");
    }

    @Test
    public void listsStrongestPerNetworkBadgesCamerasAndConnectGoesOn() throws Exception {
        ConnectActivity home = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Both the long press on the title and clickAdvance open the advanced screen; the
        // finishing check comes after the second.
        home.findViewById(R.id.base_title).performLongClick();
        assertEquals(ConnectAdvanceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.clickAdvance(null);
        assertEquals(ConnectAdvanceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        ConnectAdvanceActivity.WifiItem first = open();
        assertEquals("STANDIN-CAM", first.scanResult.SSID); // the joined network leads
        List<String> names = new ArrayList<>();
        ListView list = screen.findViewById(R.id.wifi_list);
        for (int i = 0; i < 4; i++) {
            ConnectAdvanceActivity.WifiItem item = screen.wifiAdapter.getItem(i);
            names.add(item.scanResult.SSID);
            View row = screen.wifiAdapter.getView(i, null, list);
            boolean camera = item.scanResult.SSID.startsWith("CarDVR");
            // Only CarDVR rows show the camera badge; the others are INVISIBLE, which keeps the
            // badge's space in the row.
            assertEquals(camera ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.guess_dvr).getVisibility());
            // The CarDVR_5G row that is kept is the -45 scan, not the -80 one.
            if (camera) assertEquals(-45, item.scanResult.level);
        }
        // After the joined network, the rows run by signal strength: -45, -60, then -70.
        assertEquals(Arrays.asList("STANDIN-CAM", "CarDVR_5G", "HomeNet", "Cafe"), names);
        assertEquals(screen.getString(R.string.connected),
                ((TextView) screen.wifiAdapter.getView(0, null, list).findViewById(R.id.wifi_info)).getText().toString());

        // The joined network has a saved configuration, so connect goes straight to
        // ConnectingActivity.
        screen.clickConnect(null);
        assertEquals(ConnectingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // a joined network the app has no saved configuration for: connect only when forced
        wifi.removeNetwork(saved("STANDIN-CAM").networkId);
        Thread.sleep(600); // clickConnect drops taps within 500 ms
        screen.clickConnect(null);
        // No screen starts this time; a confirm dialog appears, and confirming it goes on.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        assertEquals(ConnectingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialogsActThroughWifiConnector() throws Exception {
        open();
        // unsaved PSK network: password dialog, at least 8 characters
        tap("HomeNet");
        Dialog pwd = ShadowDialog.getLatestDialog();
        EditText input = pwd.findViewById(R.id.wifi_dialog_pwd);
        // Five characters, under the eight needed, so only a toast follows and nothing is saved.
        input.setText("short");
        pwd.findViewById(R.id.btn_sure).performClick();
        CameraSession.waitFor(() -> true);
        assertEquals(screen.getString(R.string.wifi_input_pwd_not_enough), ShadowToast.getTextOfLatestToast());
        assertNull(saved("HomeNet"));
        // Nine characters pass: the key is saved with quotes and the new network is enabled.
        input.setText("secret123");
        pwd.findViewById(R.id.btn_sure).performClick();
        CameraSession.waitFor(() -> true);
        WifiConfiguration home = saved("HomeNet");
        assertEquals("\"secret123\"", home.preSharedKey);
        assertEquals(home.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(screen.getString(R.string.connecting_wait), ShadowToast.getTextOfLatestToast());

        // saved network: "connect" enables it, "forget" removes it
        tap("CarDVR_5G");
        // On a saved network, btn_sure connects by enabling its configuration.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertEquals(saved("CarDVR_5G").networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        tap("CarDVR_5G");
        // btn_cancel in the same dialog forgets the network.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertNull(saved("CarDVR_5G"));

        // connected network: "disable" disables its saved configuration
        wifi.enableNetwork(saved("STANDIN-CAM").networkId, false);
        tap("STANDIN-CAM");
        Dialog connected = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.status_connected),
                ((TextView) connected.findViewById(R.id.wifi_dialog_status)).getText().toString());
        connected.findViewById(R.id.btn_disable).performClick();
        assertFalse(shadowOf(wifi).isNetworkEnabled(saved("STANDIN-CAM").networkId));
    }

    @Test
    public void locationOffKeepsItsMessageAfterResume() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        screen = Robolectric.buildActivity(ConnectAdvanceActivity.class).setup().get();
        // The message must still be visible after setup has run onResume.
        assertEquals(View.VISIBLE, screen.messageView.getVisibility());
        assertEquals(screen.getString(R.string.eanble_location_function_to_scan_wifi_list), screen.messageView.getText().toString());
    }

    @Test
    public void systemWifiButtonBeforeAndroid10OpensWifiSettings() throws Exception {
        open();
        // SDK_INT changes only after the screen is built, so only clickSystemWifi sees Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        screen.clickSystemWifi(null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void connectBySsidWithWifiOffIsFalse() {
        // with Wi-Fi off the platform has no list of saved networks
        WifiManager off = new WifiManager(RuntimeEnvironment.getApplication(), new IWifiManager.Default(), null) {
            @Override
            public List<WifiConfiguration> getConfiguredNetworks() {
                return null;
            }
        };
        assertFalse(WifiConnector.connectBySsid(off, "STANDIN-CAM", null));
    }
}
