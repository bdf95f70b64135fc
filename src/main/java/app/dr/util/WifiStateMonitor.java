/*
 * Reports Wi-Fi changes to registered listeners from two sources: a broadcast receiver for the
 * radio turning on and off, and a background thread that polls connection state and network id
 * every delay milliseconds. start calls stop first, so a restart replaces the previous thread and
 * receiver registration. It then records the current state, so the first poll reports only real
 * changes. stop clears monitorThread before interrupting and joining it, and the cleared field is
 * what ends the poll loop.
 */
package app.dr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiStateMonitor {

    /**
     * Copy-on-write, so listeners can be added while the poll thread or the receiver is iterating.
     */
    public List<WifiStateListener> listeners = new CopyOnWriteArrayList<>();
    public boolean lastConnected;
    public int lastNetworkId;
    /**
     * Poll interval in milliseconds, shared by every monitor.
     */
    public static long delay = 800L;
    public Thread monitorThread;

    public BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the radio's current state rather than the intent extras, so each broadcast
            // reports whatever holds when it is handled.
            if (WifiUtils.getInstance().isWifiEnabled()) {
                for (WifiStateListener listener : listeners) {
                    listener.onWifiEnabled();
                }
            } else {
                for (WifiStateListener listener : listeners) {
                    listener.onWifiDisabled();
                }
            }
        }
    };

    public static WifiStateMonitor create() {
        return new WifiStateMonitor();
    }

    public void addListener(WifiStateListener listener) {
        listeners.add(listener);
    }

    public void start() {
        stop();
        lastConnected = WifiUtils.getInstance().isWifiConnected();
        lastNetworkId = WifiUtils.getInstance().getNetworkId();

        monitorThread = new Thread() {
            @Override
            public void run() {
                // Poll until stop() clears the thread reference
                while (monitorThread != null) {
                    CommonUtil.sleep(delay);
                    boolean newConnect = WifiUtils.getInstance().isWifiConnected();
                    int newNetworkID = WifiUtils.getInstance().getNetworkId();
                    // A connection change or a switch between networks fires a callback, and the
                    // method called follows the new state, so moving from id 3 to id 5 while
                    // connected calls onConnected again.
                    if (lastConnected != newConnect || lastNetworkId != newNetworkID) {
                        lastConnected = newConnect;
                        lastNetworkId = newNetworkID;
                        Log.d("WiFiStateMonitor", "newConnect:" + newConnect + ", newNetworkID:" + newNetworkID);
                        for (WifiStateListener listener : listeners) {
                            if (lastConnected) {
                                listener.onConnected();
                            } else {
                                listener.onDisconnected();
                            }
                        }
                    }
                }
            }
        };
        monitorThread.start();
        AppHolder.getApplication().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void stop() {
        try {
            // Unregistering a receiver that is not registered throws, and ignoring that lets stop
            // run before start.
            AppHolder.getApplication().unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {

        }
        if (null != monitorThread) {
            // The field is cleared before the interrupt so the loop condition fails, and join then
            // waits for the thread to finish.
            Thread thread = monitorThread;
            monitorThread = null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public interface WifiStateListener {
        void onWifiEnabled();

        void onWifiDisabled();

        void onConnected();

        void onDisconnected();
    }
}
