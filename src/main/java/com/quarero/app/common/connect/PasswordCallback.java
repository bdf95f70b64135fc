/*
 * Password-dialog callback for one scanned network. On submit it marks the row connecting and asks
 * WifiConnector to join with the typed password. It toasts the result, or shows the forget dialog
 * on failure, then always rescans.
 */
package com.quarero.app.common.connect;

import android.net.wifi.ScanResult;

import com.quarero.dr.novatek.wh.R;

import app.camera.wifi.WifiConnector;

public class PasswordCallback extends ConnectAdvanceActivity.PasswordListener {
    public final ConnectAdvanceActivity activity;
    public final ConnectAdvanceActivity.WifiItem item;
    public final ScanResult result;

    public PasswordCallback(ConnectAdvanceActivity activity, ConnectAdvanceActivity.WifiItem item, ScanResult result) {
        // PasswordListener is an inner class of the activity, so its enclosing instance must be
        // passed this way.
        activity.super();
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public void onPasswordEntered(String password) {
        item.state = ConnectAdvanceActivity.WifiItem.STATE_CONNECTING;
        if (WifiConnector.connectToResult(activity.wifiManager, result, password)) {
            activity.showMessage(R.string.connecting_wait);
        } else {
            activity.showMessage(R.string.connect_failed);
            activity.showForgetDialog(result.SSID);
        }

        activity.runScanThreadNow();
    }

}
