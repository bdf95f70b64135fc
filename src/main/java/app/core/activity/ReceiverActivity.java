/*
 * Closes the activity when the device link drops. onCreate registers a local receiver for
 * STATE_CHANGED, and onDestroy unregisters it. On each broadcast the receiver asks the current
 * handler, not the intent, whether the link is disconnected or failed. If so, it calls
 * onDrStateChanged and then finish. The activity also serves as click listener for views passed to
 * setClickListeners, and it leaves empty hooks for subclasses.
 */
package app.core.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressLint("Registered")
public class ReceiverActivity extends BaseActivity implements View.OnClickListener {
    public BroadcastReceiver stateReceiver;

    /**
     * Null views are skipped, so optional views can be passed directly.
     */
    public void setClickListeners(View... views) {
        for(View view: views) {
            if (null != view) {
                view.setOnClickListener(this);
            }
        }
    }

    public final void registerStateReceiver() {
        // This guard makes repeat calls no-ops, so the receiver is never registered twice.
        if (null != stateReceiver) {
            return;
        }

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no handler set, the default handler reports neither disconnected nor
                // failed, so broadcasts have no effect.
                DrHelper.DrHandler callback = DrHelper.getCallback();
                if (callback.isDisconnected() || callback.isConnectFailed()) {
                    onDrStateChanged();
                    finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter(DrHelper.STATE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerStateReceiver();
    }

    public final void unregisterStateReceiver() {
        if (null != stateReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
            // Resetting to null lets registerStateReceiver register afresh later.
            stateReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterStateReceiver();
        super.onDestroy();
    }

    public void onDrStateChanged() {

    }

    @Override
    public void onClick(View v) {

    }
}
