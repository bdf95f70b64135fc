/*
 * Sends in-process broadcasts that ask listeners to refresh or show a message, always using the
 * Application context from AppHolder.
 */
package app.dr.util;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DrNotifier {

    public static void refresh() {
        sendNotify(true, null);
    }

    /**
     * Both extras are always set, and msg may be null. The call throws if AppHolder cannot find
     * the Application.
     */
    public static void sendNotify(boolean isRefresh, String msg) {
        Intent intent = new Intent("DrHelper.ACTION_DR_NOTIFY");
        intent.putExtra("notify_refresh", isRefresh);
        intent.putExtra("notify_msg", msg);
        LocalBroadcastManager.getInstance(AppHolder.getApplication())
                .sendBroadcast(intent);
    }

}
