/*
 * Sets up the camera side at start-up and drops the device link when asked. init stores the
 * context, wires shared helpers and the callback, registers a local broadcast receiver and logs a
 * launch event. Later, either of two local broadcast actions makes the receiver disconnect the
 * device through releaseResources. appContext is shared static state that the register and
 * unregister methods read, so init must run before them.
 */
package app.camera.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.camera.tabs.CameraTabs;
import app.core.activity.SignInManager;
import app.event.EventType;
import app.event.log.EventLogger;
import app.media.config.MediaConfig;
import app.net.DeviceConnector;
import media.download.MediaDataAccess;

public class DrHelper {

    /**
     * Null until init runs; unregisterIfInitialized uses that to tell whether the receiver was
     * ever registered.
     */
    public static Context appContext;

    public static void init(Context context) {
        app.core.activity.DrHelper.setCallback(new DrCallbackImpl());
        appContext = context;
        MediaConfig.init(new CameraTabs());
        MediaDataAccess.create(context);
        SignInManager.register(appContext.getApplicationContext());
        // Must follow the appContext assignment, since registerReceiver passes appContext to
        // LocalBroadcastManager.
        registerReceiver();

        // 启动插件事件
        EventLogger.logEvent(EventType.LUNCH_PLUGIN);

        DeviceConnector.createHandler();
    }

    public static final String ACTION_DISCONNECT = "DrHelper.ACTION_DISCONNECT";
    public static final String ACTION_SWITCH_DEVICE = "DrHelper.ACTION_SWITCH_DEVICE";
    /**
     * A switch broadcast sets this, then runs the same disconnect as a plain disconnect broadcast.
     */
    public static boolean deviceSwitched = false;

    public static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_DISCONNECT:
                    handleDisconnect();

                    break;
                case ACTION_SWITCH_DEVICE:
                    deviceSwitched = true;
                    handleDisconnect();

                    break;
            }
        }
    };

    public static void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DISCONNECT);
        filter.addAction(ACTION_SWITCH_DEVICE);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    public static void unregisterIfInitialized() {
        if (appContext != null) {
            unregisterReceiver();
        }
    }

    public static void handleDisconnect() {
        releaseResources();
    }

    public static void releaseResources() {
        // Disconnects only while connected or still connecting, so a broadcast with no live
        // connection does nothing.
        if (DeviceConnector.isConnected() || DeviceConnector.isConnecting()) {
            DeviceConnector.disconnect();
        }
    }
}
