/*
 * Runs a VPN service that, once started, takes the foreground with a notification and then
 * establishes a VPN interface. The interface gets one host address, the session name and the DNS
 * servers from Util.getDnsServers(). startBridge launches the service, and onStartCommand
 * publishes the instance in the static bridge field so destroyBridge can reach it; onDestroy
 * clears that field. Each start closes any earlier interface before building a new one, so
 * repeated starts replace interfaces rather than stack them. The notification's two buttons send
 * broadcasts to QuateRioReceiver through PendingIntents that use separate request codes.
 */
package com.quarero.lib.quaterio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.RemoteViews;

import java.net.InetAddress;

import app.quaterio.BridgeDrawables;
import app.quaterio.BridgeIds;
import app.quaterio.BridgeLayouts;
import app.quaterio.BridgeStrings;

/**
 * 网络桥接服务. startBridge() is the call made after the checks pass or the user consents
 * (connectBridge) and brings the bridge up; destroyBridge() takes it down. While up it holds the
 * VPN interface and shows a foreground notification whose toggle button sends the enable action
 * (check again and reconnect) and whose exit button sends the disable action to QuateRioReceiver.
 */
public class QuateRioService extends VpnService {

    /**
     * The same id is passed to startForeground on every start, so a restart replaces the existing
     * notification instead of posting a second one.
     */
    public static final int NOTIFICATION_ID = 3000;
    public static final String CHANNEL_ID = "quaterio_bridge";

    /**
     * Set in onStartCommand and cleared in onDestroy. It is null while no instance is running, and
     * then destroyBridge does nothing.
     */
    public static QuateRioService bridge;
    public ParcelFileDescriptor vpnInterface;

    public static void startBridge() {
        Application app = Util.getApplication();
        Intent intent = new Intent(app, QuateRioService.class);
        // Since Android O, a service started this way must call startForeground soon after it
        // starts, and onStartCommand does that before any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(intent);
        } else {
            app.startService(intent);
        }
    }

    /**
     * The system stays bound to an established VPN service, so the interface is closed here and
     * the service stops itself.
     */
    public static void destroyBridge() {
        QuateRioService service = bridge;
        if (service != null) {
            service.closeInterface();
            service.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bridge = this;
        // Comes before any other work, so the foreground requirement is met even when establishing
        // the interface fails below.
        startForeground(NOTIFICATION_ID, createNotification());
        // Drops an interface left from an earlier start, so only one interface is open at a time.
        closeInterface();
        try {
            Builder builder = new Builder();
            builder.setSession(getString(BridgeStrings.bridge_service_name));
            // One address with prefix length 32 covers just that host, and no routes are added
            // here.
            builder.addAddress(InetAddress.getByName("10.111.0.2"), 32);
            for (String dns : Util.getDnsServers()) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
            // establish() returns null when the app lacks VPN consent, which leaves vpnInterface
            // null. Any exception is only logged, and the service stays in the foreground.
            vpnInterface = builder.establish();
        } catch (Exception e) {
            Log.e("QuateRioService", "Establish bridge error", e);
        }
        // Not sticky: if the process is killed, the system does not recreate the service, so the
        // bridge stays down until startBridge is called again.
        return START_NOT_STICKY;
    }

    /**
     * Can be called any number of times. A close error is only printed, and the field is cleared
     * either way, so later calls skip the close.
     */
    public final void closeInterface() {
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        vpnInterface = null;
    }

    public final PendingIntent createActionIntent(String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setClass(this, QuateRioReceiver.class);
        // Request codes 1 and 2 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent that has the same code.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final Notification createNotification() {
        RemoteViews views = new RemoteViews(getPackageName(), BridgeLayouts.bridge_notification_layout);
        views.setImageViewResource(BridgeIds.notification_iv_portrait, BridgeDrawables.bridge_notification_icon);
        views.setOnClickPendingIntent(BridgeIds.bridge_toggle_btn, createActionIntent("com.quarero.lib.quaterio.enable", 1));
        views.setOnClickPendingIntent(BridgeIds.bridge_exit_btn, createActionIntent("com.quarero.lib.quaterio.disable", 2));
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add another one, so repeating this
            // on every start still leaves a single channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(BridgeStrings.bridge_service_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // setOngoing keeps the user from swiping the notification away, and setContent puts the
        // custom RemoteViews layout in place of the standard one.
        return builder.setSmallIcon(BridgeDrawables.bridge_notification_icon)
                .setContentTitle(getString(BridgeStrings.bridge_notify_msg_title))
                .setContentText(getString(BridgeStrings.bridge_notify_msg_content))
                .setContent(views)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        closeInterface();
        bridge = null;
        super.onDestroy();
    }
}
