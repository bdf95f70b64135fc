/*
 * Tracks whether the device's active network is connected Wi-Fi, connected mobile, or neither
 * (-1), and pushes changes to registered listeners. One static monitor is created lazily by
 * getInstance or ensureInstance. Its constructor reads the current type and registers a
 * connectivity broadcast receiver. On each broadcast the receiver compares the new type with the
 * cached state and calls notifyListeners only when it changed. Listeners added later are given the
 * cached state at once, so they never wait for the next change to learn it.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络 状态监听
 */
public class NetworkMonitor {
    /**
     * Holds one monitor per process; init always replaces it, unregistering the old receiver
     * before a new one is registered.
     */
    public static NetworkMonitor instance = null;

    public List<ConnectivityListener> listeners;
    public ConnectivityManager connectivityManager;

    public BroadcastReceiver receiver;

    /**
     * Cached last type: TYPE_WIFI, TYPE_MOBILE or -1. The constructor overwrites the initial -1
     * before the receiver is registered.
     */
    public int state = -1;

    public static void ensureInstance(Context context) {
        if (instance == null) {
            NetworkMonitor.init(context);
        }
    }

    public static NetworkMonitor getInstance(Context context) {
        ensureInstance(context);
        return instance;
    }

    public static void init(Context context) {
        if (instance != null) {
            context.getApplicationContext().unregisterReceiver(instance.receiver);
        }
        instance = new NetworkMonitor(context);
    }

    public NetworkMonitor(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.state = currentNetworkType();
        listeners = new ArrayList<>();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    int newState = currentNetworkType();
                    // Repeated broadcasts with an unchanged type are dropped; e.g. two broadcasts
                    // while staying on Wi-Fi notify nobody.
                    if (state != newState) {
                        state = newState;
                        notifyListeners(state);
                    }
                }
            }
        };

        // The receiver is registered on the application context, so no Activity is held; only a
        // later init unregisters it.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void addListener(ConnectivityListener listener) {
        // Null and already-added listeners are ignored; a new listener is told the cached state
        // straight away, while the monitor lock is held.
        if (!listeners.contains(listener) && listener != null) {
            listeners.add(listener);
            listener.onChanged(state);
        }
    }

    public synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    public final synchronized void notifyListeners(int newState) {
        List<ConnectivityListener> notifiedListeners = new ArrayList<>();

        int i = 0;

        // restart the scan after each callback, as listeners may change the list
        while (i < listeners.size()) {
            ConnectivityListener listener = listeners.get(i);

            // The notified list stops a listener from being called twice even though i restarts at
            // 0. For example, with [A, B]: A is called and i resets; A is skipped; B is called and
            // i resets; both are skipped and the loop ends.
            if (!notifiedListeners.contains(listener)) {
                notifiedListeners.add(listener);
                listener.onChanged(newState);
                i = 0;
            } else {
                i++;
            }
        }
    }

    /**
     * Only a CONNECTED active network of type Wi-Fi or mobile yields a type. No active network, a
     * state other than CONNECTED, or any other network type all give -1.
     */
    public int currentNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            if (state == NetworkInfo.State.CONNECTED &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return ConnectivityManager.TYPE_WIFI;
            } else if (state == NetworkInfo.State.CONNECTED &&
                       networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return ConnectivityManager.TYPE_MOBILE;
            }
        }

        return -1;
    }

    public interface ConnectivityListener {
        public void onChanged(int type);
    }
}
