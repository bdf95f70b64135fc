/*
 * Turns enable and disable broadcasts into a start of PrepareCheckService, with the SERVICE_ENABLE
 * extra set to match the action.
 */
package com.quarero.lib.quaterio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class QuateRioReceiver extends BroadcastReceiver {
    /**
     * Only the enable action yields true. The disable action, any other action and a null action
     * all yield false, so each of them leads to a disconnect.
     */
    public final boolean isEnableAction(Intent intent) {
        boolean enable = false;
        String action = intent.getAction();
        if (action != null) switch (action) {
            case "com.quarero.lib.quaterio.enable":
                enable = true;
                break;
            case "com.quarero.lib.quaterio.disable":
                enable = false;
                break;
        }
        return enable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On newer Android, startService can throw while the app is in the background; the
        // broadcast is then dropped after logging.
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, PrepareCheckService.class);
            serviceIntent.putExtra("SERVICE_ENABLE", isEnableAction(intent));
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.e("QuateRioReceiver",
                    "Do not start if we are background");
            e.printStackTrace();
        }
    }
}
