/*
 * Wraps the platform Wi-Fi and connectivity services behind one lazily created shared instance
 * that offers address lookups, connection checks and process network binding. Most getters first
 * call refreshWifiInfo to replace the cached WifiInfo, DhcpInfo and NetworkInfo, while
 * getGatewayAddress and getLocalIpAddress read the manager directly. Binding takes three steps:
 * lockWifiNetworkIfNeeded decides whether it is needed, and lockWifiNetwork clears any earlier
 * callback and binding and registers a Wi-Fi network request. WifiNetworkCallback then binds the
 * process when a Wi-Fi network appears and runs the caller's runnable. unlockWifiNetwork and
 * unbindWifiNetwork undo the callback and the binding separately.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.dr.novatek.wh.R;

import java.util.List;

import app.core.activity.DrHelper;

@SuppressLint("MissingPermission")
public class WifiUtils {

    /**
     * Created on the first getInstance call and kept afterwards.
     */
    public static WifiUtils instance;
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    /**
     * Snapshot fields, replaced by refreshWifiInfo, which stay null while the matching manager is
     * null.
     */
    public WifiInfo wifiInfo;
    public NetworkInfo networkInfo;
    public DhcpInfo dhcpInfo;
    /**
     * The registered network callback or null, and lockWifiNetwork unregisters the old one before
     * storing a new one.
     */
    public WifiUtils.WifiNetworkCallback networkCallback;

    public WifiUtils() {
        wifiManager = (WifiManager) AppHolder.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) AppHolder.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshWifiInfo();
    }

    /**
     * Synchronized so threads racing on the first call still share one instance.
     */
    public static synchronized WifiUtils getInstance() {
        if (null == instance) {
            instance = new WifiUtils();
        }
        return instance;
    }

    /**
     * A missing key reads as true, so binding stays on until it is switched off.
     */
    public static boolean isBindWifiEnabled() {
        SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("bind_wifi_sp", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("bind", true);
    }


    public static void setBindWifiEnabled(boolean enabled) {
        SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("bind_wifi_sp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("bind", enabled).apply();
    }

    /**
     * Passing null to bindToNetwork removes the process-wide binding, so traffic follows the
     * system default network again. The registered callback stays in place, and unlockWifiNetwork
     * is what removes it.
     */
    public void unbindWifiNetwork(String why) {
        Log.d("WiFiUtils", "unBindWifiNetwork:" + why);
        DrHelper.appendLog(AppHolder.getApplication().getString(R.string.unbind_wifi) + why);
        bindToNetwork(null);
    }

    /**
     * Marks the callback gone before unregistering it, so an onAvailable already running skips its
     * unlock and runnable. Any exception from unregistering is ignored, and the field is cleared
     * anyway.
     */
    public void unlockWifiNetwork(String why) {
        Log.d("WiFiUtils", "unLockWiFiNetwork:" + why);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (null != networkCallback) {
                    networkCallback.markGone();
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception e) {

            }
            networkCallback = null;
        }
    }

    /**
     * A null manager leaves its fields as they were.
     */
    public final void refreshWifiInfo() {
        if (null != wifiManager) {
            dhcpInfo = wifiManager.getDhcpInfo();
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (null != connectivityManager) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
    }

    /**
     * Picks the API by platform level: the instance method from Android M, the static method on
     * Lollipop, and false below Lollipop. Any exception also gives false.
     */
    public final boolean bindToNetwork(Network network) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return connectivityManager.bindProcessToNetwork(network);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ConnectivityManager.setProcessDefaultNetwork(network);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Tries only the first network whose type is Wi-Fi and returns that single result, so later
     * Wi-Fi networks are not tried. Returns false when none is found or the lookup throws.
     */
    public boolean bindWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo nInfo = connectivityManager.getNetworkInfo(network);
                    if (null != nInfo && nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        boolean rs = bindToNetwork(network);
                        Log.d("WiFiUtils", "bindNetwork:" + network + ", rs:" + rs);
                        return rs;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean disableWifiNetwork(int netId) {
        return wifiManager.disableNetwork(netId);
    }

    public void disconnectWifi() {
        wifiManager.disconnect();
    }

    /**
     * Gives the literal string "NULL" when there is no connection info.
     */
    public String getBssid() {
        refreshWifiInfo();
        String bssid = "NULL";
        if (wifiInfo == null) {
            return bssid;
        } else {
            bssid = wifiInfo.getBSSID();
            return bssid;
        }
    }

    /**
     * 获取有效的服务器地址
     *
     */
    @SuppressLint("DefaultLocale")
    public String getGatewayOrIp() {
        refreshWifiInfo();
        if (dhcpInfo != null) {
            int host = dhcpInfo.gateway;
            int localHost = wifiInfo.getIpAddress();
            if (host != 0) {
                return intToIp(host);
            } else if (localHost != 0) {
                // 拼接服务器ip地址
                return String.format("%d.%d.%d.%d", (localHost & 0xff), (localHost >> 8 & 0xff), (localHost >> 16 & 0xff),
                    1);
            }
        }
        return null;
    }

    /**
     * 获取wifi的ip地址
     *
     */
    public String getIpAddress() {
        refreshWifiInfo();
        String ipaddress = "NULL";
        if (wifiInfo == null) {
            return ipaddress;
        } else {
            int ip = wifiInfo.getIpAddress();
            ipaddress = intToIp(ip);
            return ipaddress;
        }
    }

    /**
     * Falls back to 0 when there is no connection info, and WifiStateMonitor compares these ids to
     * spot network switches.
     */
    public int getNetworkId() {
        refreshWifiInfo();
        if (wifiInfo == null) {
            return 0;
        }
        return wifiInfo.getNetworkId();
    }

    public String getSsid() {
        refreshWifiInfo();
        // The regex removes one double quote at the start and one at the end, so a quoted name
        // loses its quotes while an unquoted name passes unchanged.
        return wifiInfo.getSSID().replaceAll("^\"|\"$", "");
    }

    /**
     * 获取SSID，无效时返回空字符串
     *
     */
    public String getSsidOrEmpty() {
        String ssid = getSsid();
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        // Placeholder values are matched exactly after getSsid has stripped the surrounding
        // quotes.
        if ("0x".equals(ssid)) {
            return "";
        }
        if ("<unknown ssid>".equals(ssid)) {
            return "";
        }
        return ssid;
    }

    /**
     * 获取有效的服务器地址
     *
     */
    public String getServerAddress() {
        refreshWifiInfo();
        String address = "NULL";
        if (dhcpInfo == null) {
            return address;
        } else {
            // Formats the DHCP server's address the same way as intToIp, and gives "NULL" when
            // there is no DHCP info.
            int ip = dhcpInfo.serverAddress;
            address = intToIp(ip);
            return address;
        }
    }

    /**
     * 获取wifi的网关地址
     *
     */
    @SuppressLint("DefaultLocale")
    public String getGatewayAddress() {
     
        if (wifiManager != null) {   
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                int gateway = dhcpInfo.gateway;
               
                return String.format("%d.%d.%d.%d",
                (gateway & 0xff), (gateway >> 8 & 0xff), (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));
                    
            }
        }
        return null;     
    }

    @SuppressLint("DefaultLocale")
    public String getLocalIpAddress() {
        // Reads a fresh WifiInfo and leaves the cached one untouched. A zero address means none is
        // assigned and gives null, which isWifiConnected and isConnectedNoIp rely on.
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ipAddress = wifiInfo.getIpAddress();
                if (ipAddress != 0) {
                    return String.format(
                        "%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),
                        (ipAddress >> 24 & 0xff)
                    );
                }
            }
        }
        return null;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * 转换ip地址从int到string
     *
     */
    public String intToIp(int i) {
        // The lowest byte holds the first octet, so 0x0101A8C0 gives 192.168.1.1. The mask after
        // each shift keeps every octet in 0 to 255, even when a top octet of 128 or more makes the
        // int negative.
        return
            ((i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF));

    }

    public boolean hasConfiguredNetwork(int netId) {
        // Negative ids are never treated as configured.
        if (null != wifiManager && netId >= 0) {
            // Scans the list in order, and a null or empty list counts as no match.
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (null != list && list.size() > 0) {
                for (WifiConfiguration cfg : list) {
                    if (cfg.networkId == netId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断wifi是否连接
     *
     */
    public boolean isWifiConnected() {
        // Connected here means the radio is on and an address is assigned, not that any particular
        // SSID is joined.
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                return getLocalIpAddress() != null;
            } else {
                Log.d("WiFiUtils", "Wi-Fi not enabled");
            }
        } else {
            Log.d("WiFiUtils", "No WifiManager");
        }
        return false;
    }

    public boolean isConnectedNoIp() {
        refreshWifiInfo();
        SupplicantState state = wifiInfo.getSupplicantState();
        // True only while association has completed and no address is assigned yet.
        if (SupplicantState.COMPLETED == state) {

            return TextUtils.isEmpty(getLocalIpAddress());
        }

        return false;
    }

    /**
     * 判断wifi是否打开（可能是未连接可用状态）
     *
     */
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isWifiActive() {
        if (null == connectivityManager) {
            return false;
        }
        // Checks the system's default active network rather than any Wi-Fi link, so Wi-Fi beside a
        // default mobile network gives false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return null != activeNetworkInfo && ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType();
    }

    public synchronized void lockWifiNetwork(Runnable runnable) {
        // Clearing both earlier effects first leaves only the newest request able to bind or run
        // its runnable. Below Lollipop no callback is registered and the runnable is not run.
        unlockWifiNetwork("init");
        unbindWifiNetwork("init");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
            networkCallback = new WifiUtils.WifiNetworkCallback(runnable);
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Runs runnable at once on the caller's thread in every case except the lock path, where the
     * new callback runs it later.
     */
    public synchronized void lockWifiNetworkIfNeeded(Runnable runnable) {
        try {
            if (!isBindWifiEnabled()) {
                Log.d("WiFiUtils", "Skip bindWifi");
                skipLock(runnable, "Normal Connect");
                return;
            }
            if (isWifiActive()) {
                skipLock(runnable, "WiFi is Active");
                return;
            }
            Network[] networks = connectivityManager.getAllNetworks();
            if (null != networks) {
                Log.d("WiFiUtils", "lockWiFiNetworkIfNeeded: networks count:" + networks.length);
                // Two or more networks, such as Wi-Fi alongside mobile data, lead to locking,
                // while a single network needs no binding.
                if (networks.length > 1) {
                    DrHelper.appendLog(AppHolder.getApplication().getString(R.string.bind_wifi) + "Start Bind WiFi");
                    lockWifiNetwork(runnable);
                } else {
                    skipLock(runnable, "Single network");
                }
            } else {
                Log.d("WiFiUtils", "lockWiFiNetworkIfNeeded: networks is NULL");
                skipLock(runnable, "No network");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure still runs runnable, so the caller is not left without it.
            skipLock(runnable, "Exception:" + e.getMessage());
        }
    }

    /**
     * Logs the reason, then runs synchronously on the calling thread.
     */
    public final void skipLock(Runnable runnable, String why) {
        Log.d("WiFiUtils", "skipLock:" + why);
        DrHelper.appendLog("Skip bind WiFi:" + why);
        runnable.run();
    }

    /**
     * An inner class, so it reaches its WifiUtils for binding and unlocking and locks on that
     * instance.
     */
    public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Volatile because unlockWifiNetwork sets it from another thread while the callback thread
         * reads it.
         */
        public volatile boolean gone = false;
        /**
         * Cleared after its first run, so it runs at most once per callback.
         */
        public Runnable runnable;

        public WifiNetworkCallback(Runnable runnable) {
            this.runnable = runnable;
        }

        public void markGone() {
            this.gone = true;
        }           

        /**
         * Makes up to 30 attempts 100 ms apart, roughly three seconds plus attempt time, and
         * blocks the callback thread meanwhile. It stops early on success or once gone is set, and
         * an interrupted sleep is only logged before the loop continues.
         */
        public boolean bindWithDelay() {
            Log.d("WiFiUtils", "bindWifiNetworkWithDelay start");
            int count = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                while (count < 30) {
                    if (gone) {
                        Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Gone");
                        return false;
                    }
                    Log.d("WiFiUtils", "bindWifiNetworkWithDelay next loop:" + count);
                    if (bindWifiNetwork()) {
                        Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Bind true");
                        return true;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                }
            }
            Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Bind false");
            return false;
        }

        @Override
        public void onAvailable(Network network) {         
            Log.d("WiFiUtils", "networkCallback:onAvailable:" + network + ", gone:" + gone);       
            // Binding is tried even when already gone, and gone is checked again afterwards
            // because unlocking can happen during the wait.
            boolean bindSuccess = bindWithDelay();           
            if (gone) {
                Log.d("WiFiUtils", "onAvailable, but it's GONE!");
            } else {
                DrHelper.appendLog(AppHolder.getApplication().getString(R.string.bind_wifi) + bindSuccess);
                if (!bindSuccess) {
                    //WiFi网络锁定失败, 解锁
                    // Under the lock: a newer lockWifiNetwork marks this one gone first.
                    synchronized (WifiUtils.this) {
                        if (!gone) {
                            unlockWifiNetwork("Bind Failed!");
                        }
                    }
                }
                // A later onAvailable on this callback finds runnable null and runs nothing.
                if (null != runnable) {
                    runnable.run();
                    runnable = null;
                }
            }
        }

        @Override
        public void onLost(Network network) {
            Log.d("WiFiUtils", "initNetworkCallback:networkCallback:onLost:" + network + ", gone:" + gone);
            if (!gone) {
                unbindWifiNetwork("onLost");
            }
        }
    }
}
