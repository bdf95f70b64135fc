/*
 * Confirmation screen for the bridge. On confirm it first secures the write-settings permission,
 * then runs the prepare intent passed in by PrepareCheckService, and starts the bridge once that
 * activity returns RESULT_OK. Cancel reports -1 and closes the screen.
 */
package com.quarero.lib.quaterio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.quaterio.BridgeLayouts;
import app.quaterio.QuateRioManager;

public class QuateRioDialogAct extends Activity {

    public final void launchPrepareIntent() {
        Intent intent = getIntent().getParcelableExtra("PREPARE_INTENT");
        // Without a prepare intent there is nothing to approve, so the bridge starts at once and
        // the screen closes.
        if (intent != null) {
            startActivityForResult(intent, 1);
        } else {
            connectBridge();
            finish();
        }
    }

    public final void connectBridge() {
        QuateRioManager.getInstance().startBridge();
    }

    public void clickCancel(View view) {
        QuateRioManager.getInstance().notifyCallback(-1);
        finish();
    }

    public void clickConfirm(View view) {
        if (!Util.hasWriteSettingsPermission()) {
            Intent permitIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            permitIntent.setData(Uri.parse("package:" + getPackageName()));
            // Request code 2 returns through onActivityResult, which re-checks the permission
            // rather than reading resultCode.
            startActivityForResult(permitIntent, 2);
        } else {
            launchPrepareIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
                // Request 1 closes the screen whatever the outcome, but starts the bridge only on
                // RESULT_OK.
                if (resultCode == RESULT_OK) {
                    connectBridge();
                }
                finish();
        } else if (requestCode == 2) {
            // If permission is still denied, the dialog stays open for another confirm or a
            // cancel.
            if (Util.hasWriteSettingsPermission()) {
                launchPrepareIntent();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BridgeLayouts.bridge_confirm_dialog);
    }
}
