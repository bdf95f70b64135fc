/*
 * Coordinates a bridge service through a process-wide singleton. startWithCallback stores a
 * callback and starts PrepareCheckService with an enable flag; notifyCallback later reports a
 * result code to that stored callback. checkPrepare tests device conditions in a fixed order and
 * returns the first matching code, attaching the VPN consent intent when consent is still needed.
 * destroy clears the callback before tearing down the bridge, so later notifyCallback calls do
 * nothing.
 */
package app.quaterio;

import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.quarero.lib.quaterio.QuateRioService;
import com.quarero.lib.quaterio.PrepareCheckService;
import com.quarero.lib.quaterio.Util;

/**
 * 网络桥接服务管理
 */
public class QuateRioManager {

    public BridgeCallback callback;
    public static volatile QuateRioManager instance;

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized QuateRioManager getInstance() {
        if (instance == null) {
            instance = new QuateRioManager();
        }
        return instance;
    }

    public void queryStatus(ResultListener listener) {
        if (listener != null) {
            // The check runs synchronously on the caller's thread; a null listener skips it
            // entirely.
            PrepareResult result = checkPrepare();
            listener.onResult(result);
        }
    }

    public void start() {
        startWithCallback(null);
    }

    public void startWithCallback(BridgeCallback callback) {
        try {
            this.callback = callback;
            Intent startIntent = new Intent();
            startIntent.setClass(Util.getApplication(), PrepareCheckService.class);
            startIntent.putExtra("SERVICE_ENABLE", true);
            // startService can throw when the app may not start a service from the background; the
            // exception is only logged, and the callback stays stored.
            Util.getApplication().startService(startIntent);
        } catch (Exception e) {
            //Start service error
            Log.e("QuateRioManager","Do not start if we are background");
            e.printStackTrace();
        }
    }

    public void startBridge() {
        QuateRioService.startBridge();
    }

    public void destroy() {
        this.callback = null;
        QuateRioService.destroyBridge();
    }

    public final PrepareResult checkPrepare() {
        PrepareResult result = new PrepareResult();
        // VpnService.prepare returns null once the user has granted VPN consent, otherwise an
        // intent asking for it.
        Intent intent = VpnService.prepare(Util.getApplication());
        // The first matching branch wins; e.g. with no SIM and consent still missing, the result
        // is 3001 with no intent.
        if (Util.isSimUnavailable()) {
            result.resultCode = 3001;
        } else if(Util.isMobileDataDisabled()) {
            result.resultCode = 3002;
        } else if (Util.isFeatureDisabled()) {
            result.resultCode = 3003;
        } else if (!Util.hasWriteSettingsPermission() || intent != null) {
            result.resultCode = 2000;
            result.prepareIntent = intent;
        } else {
            result.resultCode = 1000;
        }
        return result;
    }

    public Intent createDialogIntent() {
        Intent intent = new Intent();
        // NEW_TASK lets the intent be started from a non-Activity context such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity is named by a string, so a renamed class fails only when launched, not at
        // compile time.
        intent.setComponent(new ComponentName(Util.getApplication(), "com.quarero.lib.quaterio.QuateRioDialogAct"));
        return intent;
    }

    public void notifyCallback(int resultCode) {
        if (callback != null) {
            PrepareResult result = new PrepareResult();
            result.resultCode = resultCode;
            callback.onResult(result);
        }
    }

}
