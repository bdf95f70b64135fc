/*
 * Runs one connection attempt to the device and shows its progress and outcome. onCreate registers
 * a system Wi‑Fi receiver for the SSID label and a local receiver for "DrHelper.STATE_CHANGED". It
 * then calls the callback's connect() unless the device is already connected or the callback is
 * busy. Each state broadcast is parsed and dispatched: CONNECTED records the device, may offer an
 * event download, and ends with RESULT_OK for ConnectActivity's onActivityResult; DISCONNECTED and
 * REJECTED_BY_TIMA stop the animation and show the retry button and log link. Both receivers and
 * the help dialog are released in onDestroy, and back while connecting asks before disconnecting.
 */
package com.quarero.app.common.connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.camera.wifi.EventAutoDownloader;
import app.camera.wifi.WifiConnector;
import app.dr.util.FlagHolder;
import app.dr.util.SpUtils;
import app.dr.util.ToastHelper;
import app.dr.util.WifiTipHelper;
import app.dr.util.WifiUtils;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.dr.novatek.wh.R;
import ui.dialog.MessageDialog;

public class ConnectingActivity extends BaseActivity {

    private TextView logLink;
    private TextView ssidText;
    private Button retryButton;
    private ImageView gifView;
    /**
     * ContextCompat.getDrawable is nullable, so the animation helpers check this field for null.
     */
    private AnimationDrawable connectAnimation = null;
    /**
     * Kept so dismissHelpDialog can close it from both showHelpDialog and onDestroy.
     */
    private AlertDialog helpDialog;
    private BroadcastReceiver wifiStateReceiver;
    private BroadcastReceiver drStateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
        logLink = findViewById(R.id.log_link);
        logLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        retryButton = findViewById(R.id.retry_btn);
        gifView = findViewById(R.id.connect_gif);
        ssidText = findViewById(R.id.ssid);
        connectAnimation = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.connect_gif);

        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSsidText();
            }
        };
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiStateReceiver, intentFilter);

        // The state receiver is registered before retryConnect calls connect(), so no state change
        // raised by that call is missed.
        registerDrReceiver();

        // Already connected: playback opens directly and the activity finishes without setting a
        // result, so the caller gets RESULT_CANCELED and stays open underneath.
        if (DrHelper.getCallback().isConnected()) {
            startActivity(new Intent(this, PlayActivity.class));
            finish();
        } else if (DrHelper.getCallback().isBusy()) {
            ToastHelper.createFromResId(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            retryConnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSsidText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissHelpDialog();
        unregisterDrReceiver();
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    public void clickHelp(View v) {
        showHelpDialog();
    }

    public void clickLog(View v) {
        startActivity(new Intent(this, ConnectionLogActivity.class));
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickWifi(View v) {
        // Only the connecting case gives feedback. Otherwise the tap does nothing.
        if (DrHelper.getCallback().isConnecting()) {
            ToastHelper.createFromResId(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
        }
    }

    public void clickRetry(View v) {
        retryConnect();
    }

    private void showHelpDialog() {
        // Dismissing first means at most one help dialog is held, and the field always points at
        // the dialog onDestroy must close.
        dismissHelpDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.connectIntro);
        builder.setView(R.layout.connect_readme);
        helpDialog = builder.create();
        WindowManager.LayoutParams params = helpDialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        helpDialog.show();
    }

    private void dismissHelpDialog() {
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    /**
     * Retry and the log link use INVISIBLE, not GONE, so the layout keeps its space.
     * showDisconnected makes them visible again when the attempt fails.
     */
    private void retryConnect() {
        retryButton.setVisibility(View.INVISIBLE);
        logLink.setVisibility(View.INVISIBLE);
        startAnimation();
        DrHelper.getCallback().connect();
    }

    private void startAnimation() {
        // The animation is set again each time because the showGif methods replace the image with
        // a static frame. start() is skipped if it is already running.
        gifView.setImageDrawable(connectAnimation);
        if (connectAnimation != null) {
            if (!connectAnimation.isRunning()) {
                connectAnimation.start();
            }
        }
    }

    private void stopAnimation() {
        if (connectAnimation != null) {
            if (connectAnimation.isRunning()) {
                connectAnimation.stop();
            }
        }
    }

    private void showGifConnecting() {
        stopAnimation();
        gifView.setImageResource(R.drawable.connect_gif_1);
    }

    private void showGifConnected() {
        stopAnimation();
        gifView.setImageResource(R.drawable.connect_gif_4);
    }

    /**
     * The disconnected and connected states show the same frame, connect_gif_4. Only
     * showGifConnecting uses connect_gif_1.
     */
    private void showGifDisconnected() {
        stopAnimation();
        gifView.setImageResource(R.drawable.connect_gif_4);
    }

    /**
     * Runs only in advance mode and only when the manager, SSID and BSSID are all non-null. A
     * false result from WifiConnector.connectBySsid clears "advance". Any exception is printed and
     * swallowed, so onConnected always goes on to record the device.
     */
    private void resetAdvanceIfMismatch() {
        try {
            // 高级连接模式下验证自动连接
            if (DrHelper.isAdvanceWifi()) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ssid = WifiUtils.getInstance().getSsid();
                String bssid = WifiUtils.getInstance().getBssid();
                if (manager != null && ssid != null && bssid != null) {
                    if (!WifiConnector.connectBySsid(manager, ssid, bssid)) {
                        getSharedPreferences("connect_wifi_advacne", Context.MODE_PRIVATE).edit().putBoolean("advance", false).apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSsidText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssid;
                if (WifiUtils.getInstance().isWifiConnected()) {
                    ssid = WifiUtils.getInstance().getSsid();
                    if (TextUtils.isEmpty(ssid) || "0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
                        ssid = getString(R.string.wifi_connected);
                    }
                } else {
                    // With Wi‑Fi down, an attempt still in progress on a saved network gets its
                    // own message instead of "not connected".
                    if (DrHelper.getCallback().isConnecting() && DrHelper.isSavedNetworkActive()) {
                        ssid = getString(R.string.try_to_connect_previous_dvr);
                    } else {
                        ssid = getString(R.string.wifi_not_connected);
                    }
                }
                ssidText.setText(ssid);
            }
        });
    }

    private void registerDrReceiver() {
        // The early return makes a second registration a no-op, and unregisterDrReceiver resets
        // the field so the pair can run again.
        if (drStateReceiver != null) {
            return;
        }
        drStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DrHelper.ConnectState state = DrHelper.parseState(intent);
                // A null result from parseState means the intent held no known state, and it is
                // ignored.
                if (state != null) {
                    handleDrState(state);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(drStateReceiver, intentFilter);
    }

    private void unregisterDrReceiver() {
        if (drStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(drStateReceiver);
            drStateReceiver = null;
        }
    }

    private void handleDrState(DrHelper.ConnectState state) {
        switch (state) {
            case CONNECTED:
                onConnected();
                break;
            case DISCONNECTED:
                showDisconnected();
                break;
            // A rejection shows its note first and then falls into the same disconnected UI, so
            // the retry button is offered here too.
            case REJECTED_BY_TIMA:
                showRejectedDialog();
                showDisconnected();
                break;
            // Every other state leaves the screen unchanged.
            default:
                break;
        }
    }

    private void showDisconnected() {
        retryButton.setVisibility(View.VISIBLE);
        logLink.setVisibility(View.VISIBLE);
        showGifDisconnected();
        // Runs on every failure, together with the SSID refresh that follows, because the Wi‑Fi
        // state may have changed during the attempt.
        WifiTipHelper.showWifiTipDialog(this);
        updateSsidText();
    }

    private void downloadEventsOrFinish() {
        // When FlagHolder is enabled the download is skipped and the activity finishes with
        // RESULT_OK. Otherwise an EventAutoDownloader is built with this activity, and this branch
        // does not finish.
        if (FlagHolder.isEnabled()) {
            finishWithResultOk();
        } else {
            new EventAutoDownloader(this);
        }
    }

    private void showRejectedDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(R.string.note);
        builder.setSubMessage(R.string.connect_rejected_contact_sealer);
        // A null listener is passed for the confirm button.
        builder.setConfirmButton(R.string.confirm, null);
        builder.show();
    }

    /**
     * Public and posted to the UI thread, so a caller on any thread can end the screen with
     * RESULT_OK.
     */
    public void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResultOk();
            }
        });
    }

    private void finishWithResultOk() {
        showGifConnected();
        // RESULT_OK is what ConnectActivity waits for under request code 1 before it moves on to
        // playback.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Order matters: the advance check and the "SP_CONNECTED_DR" record, keyed by device id with
     * true, come before the callback's handleConnected. The screen then either finishes or waits
     * on the download prompt.
     */
    private void onConnected() {
        resetAdvanceIfMismatch();
        SpUtils.getInstance("SP_CONNECTED_DR").putBoolean(DrHelper.getCallback().getDeviceId(), true);
        DrHelper.getCallback().handleConnected();

        // With the prompt, "download" goes through downloadEventsOrFinish and "skip" finishes with
        // RESULT_OK. Without it, the activity finishes at once.
        if (DrHelper.getCallback().shouldAutoDownloadEvents()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setSubMessage(R.string.auto_download_event_vide);
            builder.setConfirmButton(R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downloadEventsOrFinish();
                }
            });
            builder.setCancelButton(R.string.skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finishWithResultOk();
                }
            });
            builder.show();
        } else {
            finishWithResultOk();
        }
    }

    @Override
    public void onBackPressed() {
        // While an attempt is running, leaving needs confirmation. Confirming disconnects, sets
        // RESULT_CANCELED and finishes, while cancelling only closes the dialog.
        if (DrHelper.getCallback().isConnecting()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage(R.string.disconnect_and_exit_note);
            builder.setCancelButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showGifConnecting();
                    DrHelper.getCallback().disconnect();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            builder.build().show();
        } else {
            // Outside an attempt, finish is called without setting a result, so the caller gets
            // RESULT_CANCELED. super.onBackPressed is never called on either path.
            showGifConnecting();
            finish();
        }
    }
}
