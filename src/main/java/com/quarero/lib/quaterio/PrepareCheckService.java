/*
 * Runs bridge start and stop requests on IntentService's worker thread. An enable request asks
 * QuateRioManager for a status, and the listener reacts to it. A disable request tears the manager
 * down. A status code either starts the bridge, opens the confirmation dialog carrying the prepare
 * intent, or reports 0 through notifyCallback.
 */
package com.quarero.lib.quaterio;

import android.app.IntentService;
import android.content.Intent;

import app.quaterio.QuateRioManager;
import app.quaterio.PrepareResult;
import app.quaterio.ResultListener;

public class PrepareCheckService extends IntentService {
    public PrepareCheckService() {
        super("PrepareCheckService");
    }

    public ResultListener listener = new ResultListener() {
        @Override
        public void onResult(PrepareResult result) {
            // Only the codes below are handled; any other result code does nothing.
            switch (result.resultCode) {
                case 1000: {
                    connectBridge();
                    break;
                }
                case 2000: {
                    launchConfirmDialog(result.prepareIntent);
                    break;
                }
                // Codes 3001 and 3002 have empty blocks and no break, so they fall through to
                // 3003; all three report 0.
                case 3001: {
                }
                case 3002: {
                }
                case 3003: {
                    QuateRioManager.getInstance().notifyCallback(0);
                }
            }
        }
    };

    public final void registerListener() {
        // register callback
        QuateRioManager.getInstance().queryStatus(listener);
    }

    public final void launchConfirmDialog(Intent prepareIntent) {
        Intent intent = QuateRioManager.getInstance().createDialogIntent();
        // QuateRioDialogAct reads this same key in launchPrepareIntent.
        intent.putExtra("PREPARE_INTENT", prepareIntent);
        startActivity(intent);
    }

    public final void connectBridge() {
        QuateRioManager.getInstance().startBridge();
    }

    public final void disconnectBridge() {
        QuateRioManager.getInstance().destroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Below Lollipop the request is refused with -1 before the enable flag is read, so a
        // disable request does nothing there either.
        if (Util.isLegacyAndroid()) {
            // old android
            QuateRioManager.getInstance().notifyCallback(-1);
            return;
        }

        if (intent != null) {
            // A missing extra counts as a disable request.
            boolean enable = intent.getBooleanExtra("SERVICE_ENABLE", false);
            if (enable) {
                registerListener();
            } else {
                disconnectBridge();
            }
        }

    }
}
