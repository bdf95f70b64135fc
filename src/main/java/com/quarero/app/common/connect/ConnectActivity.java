/*
 * Drives the screen from which a Wi‑Fi connection to the device is started. onCreate first checks
 * the shared DrHelper callback: if it is already connected, the screen forwards straight to
 * playback; if it is busy, it toasts and closes; otherwise it registers a receiver that keeps the
 * SSID label current. The connect button launches ConnectingActivity for a result under request
 * code 1 when Wi‑Fi is up, or opens the system Wi‑Fi settings when it is not. A RESULT_OK that
 * comes back while the callback still reports a connection leads on to playback. A per-device
 * preferences file holds the switch state under "enable_net_bridge".
 */
package com.quarero.app.common.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.event.log.EventLogger;
import app.event.EventType;
import app.dr.util.LangUtil;
import app.dr.util.ToastHelper;
import app.dr.util.WifiUtils;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.dr.novatek.wh.R;
import ui.dialog.MessageDialog;

public class ConnectActivity extends BaseActivity {

    private TextView ssidText;
    /**
     * Stays null unless onCreate reached its final branch, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver wifiReceiver;
    private SwitchCompat quateRioSwitch;
    /**
     * Named "net_bridge_" plus the callback's device id, so each device keeps its own switch
     * state.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        ssidText = findViewById(R.id.ssid);

        final TextView title = findViewById(R.id.base_title);
        title.setLongClickable(true);
        // This long press opens ConnectAdvanceActivity without setting the "advance" preference
        // and without finishing, unlike clickAdvance. Returning false leaves the long click
        // unconsumed.
        title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(ConnectActivity.this, ConnectAdvanceActivity.class));
                return false;
            }
        });

        prefs = getSharedPreferences("net_bridge_" + DrHelper.getCallback().getDeviceId(), MODE_PRIVATE);
        quateRioSwitch = findViewById(R.id.btn_toggle_quaterio);
        // The switch is loaded before the visibility check below, which may then force the stored
        // value to false while the row is hidden.
        quateRioSwitch.setChecked(isQuateRioEnabled());
        quateRioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQuateRioEnabled(isChecked);
            }
        });
        // The row is hidden on devices below Lollipop, when the callback reports no support, or
        // when the UI language is not Chinese. The stored flag is forced off in each case, so a
        // value saved earlier cannot stay in effect while its switch is out of reach.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !DrHelper.getCallback().isQuateRioSupported() || !LangUtil.isChinese()) {
            findViewById(R.id.ll_quaterio).setVisibility(View.GONE);
            saveQuateRioEnabled(false);
        }

        // Only one of the three branches runs. The first two end by finishing, so the receiver is
        // registered only when a connect attempt is still possible from this screen.
        if (DrHelper.getCallback().isConnected()) {
            goToPlay();
        } else if (DrHelper.getCallback().isBusy()) {
            ToastHelper.createFromResId(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateSsidText();
                }
            };
            IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(wifiReceiver, intentFilter);
            // Passes false to DrHelper.setAdvanceWifi. ConnectingActivity runs its SSID/BSSID
            // check only when DrHelper.isAdvanceWifi() is true.
            DrHelper.setAdvanceWifi(false);
        }
    }

    private boolean isQuateRioEnabled() {
        return prefs.getBoolean("enable_net_bridge", false);
    }

    private void saveQuateRioEnabled(boolean open) {
        prefs.edit().putBoolean("enable_net_bridge", open).apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // wifi 状态改变后返回的UI更新
        updateSsidText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wifiReceiver != null) {
            // Nulling the field keeps a second unregister from happening, which would throw
            // IllegalArgumentException for a receiver that is no longer registered.
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    private void goToPlay() {
        // Finishing after either launch keeps this screen out of the back stack behind playback.
        if (DrHelper.getCallback().isCustomPlayEnabled()) {
            DrHelper.getCallback().startCustomPlay(this);
        } else {
            startActivity(new Intent(this, PlayActivity.class));
        }
        finish();
    }

    public void clickConnect(View v) {
        EventLogger.logEvent(EventType.WIFI_TACHOGRAPH_LINK);
        // Both conditions must hold. Wi‑Fi that is enabled but not joined to a network still sends
        // the user to the settings screen.
        if (WifiUtils.getInstance().isWifiEnabled() && WifiUtils.getInstance().isWifiConnected()) {
            startConnecting();
        } else {
            openWifiSettings();
        }
    }

    private void startConnecting() {
        // 开始连接dr
        startActivityForResult(new Intent(this, ConnectingActivity.class), 1);
    }

    public void clickHelp(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.connectIntro);
        builder.setView(R.layout.connect_readme);
        Dialog helpDialog = builder.create();
        // The attributes object is changed in place before show(), placing the dialog at the
        // bottom at full width.
        WindowManager.LayoutParams params = helpDialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        helpDialog.show();
    }

    public void clickQuateRioDes(View v) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(R.string.note);
        builder.setSubMessage(R.string.net_bridge_des);
        builder.setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.build();
        // Not cancelable, so only the confirm button closes the note.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void clickWiFi(View v) {
        openWifiSettings();
    }

    private void openWifiSettings() {
        Intent intentOpenSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task. onResume then
        // refreshes the label when the user comes back.
        intentOpenSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentOpenSetting);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches startConnecting. ConnectingActivity sets RESULT_OK only in
        // finishWithResultOk, and the connection is checked again because the result alone does
        // not prove a live link.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (DrHelper.getCallback().isConnected()) {
                goToPlay();
            }
        }
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * This sets the "advance" flag under "connect_wifi_advacne". ConnectingActivity clears the same flag
     * when the advance check fails.
     */
    public void clickAdvance(View v) {
        getSharedPreferences("connect_wifi_advacne", MODE_PRIVATE).edit().putBoolean("advance", true).apply();
        startActivity(new Intent(ConnectActivity.this, ConnectAdvanceActivity.class));
        // Finishing hands the flow over to ConnectAdvanceActivity, so back does not return here.
        finish();
    }

    private void updateSsidText() {
        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise, so both onResume and the receiver can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssid;
                if (WifiUtils.getInstance().isWifiConnected()) {
                    ssid = WifiUtils.getInstance().getSsid();
                    // Empty, "0x" and "<unknown ssid>" do not name a network, so the generic
                    // "connected" string is shown instead.
                    if (TextUtils.isEmpty(ssid) || "0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
                        ssid = getString(R.string.wifi_connected);
                    }
                } else {
                    ssid = getString(R.string.wifi_not_connected);
                }
                ssidText.setText(ssid);
            }
        });
    }
}
