/*
 * Runs a callback whenever a local "DrHelper.STATE_CHANGED" broadcast arrives while DrHelper's
 * callback reports connected or connecting. The constructor registers at once; register does
 * nothing while a receiver exists, and unregister clears it so register can attach again.
 */
package app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.activity.DrHelper;

public class StateChangeNotifier {
    public BroadcastReceiver receiver;
    public Context context;
    public Runnable callback;

    public StateChangeNotifier(Context context, Runnable runnable) {
        this.context = context;
        this.callback = runnable;
        register();
    }

    public void unregister() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void register() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while neither connected nor connecting are ignored.
                if (DrHelper.getCallback().isConnected() || DrHelper.getCallback().isConnecting()) {
                    callback.run();
                }
            }
        };
        IntentFilter filter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
}
