/*
 * Lists nearby Wi-Fi networks so the user can join a camera network by hand. It then opens
 * ConnectingActivity, and moves on to playback once the device callback reports a connection.
 * onCreate wires three broadcast receivers: Wi-Fi on/off state, scan results available, and
 * supplicant/network state. Scan results are processed on a ScanThread that merges duplicates,
 * builds WifiItems, sorts them and posts them to the adapter on the main thread. Supplicant events
 * update the row of the currently connected SSID through handleDetailedState, using the shared
 * authFailed flag to tell a password error from other failures. Receivers are registered in
 * onCreate and unregistered in onDestroy.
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
import android.content.res.Resources;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarero.app.common.play.PlayActivity;
import com.quarero.dr.novatek.wh.R;

import app.event.log.EventLogger;
import app.event.EventType;
import ui.dialog.MessageDialog;
import app.dr.util.DateUtil;
import app.dr.util.LangUtil;
import app.dr.util.ToastHelper;
import app.dr.util.WifiUtils;
import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.camera.wifi.DashcamNameFilter;
import app.camera.wifi.WifiConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ConnectAdvanceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public SwipeRefreshLayout swipeRefresh;
    public ListView wifiListView;
    public WifiAdapter wifiAdapter;
    public WifiManager wifiManager;
    /**
     * Last toast shown by showToast, kept so it can be cancelled before a new one appears and
     * messages do not queue up.
     */
    public ToastHelper toast;
    public Handler handler;
    public TextView messageView;

    public BroadcastReceiver scanReceiver;
    public BroadcastReceiver stateReceiver;
    public BroadcastReceiver supplicantReceiver;
    /**
     * Newest scan worker; runScanThreadNow flags the previous one as cancelled so only the latest
     * thread posts its items to the adapter.
     */
    public ScanThread scanThread;

    /**
     * Set true by startScan and cleared by ScanThread when it reads results; clickRefresh refuses
     * a new refresh while it is true.
     */
    public boolean scanning;
    /**
     * Set by the supplicant receiver when the broadcast carries ERROR_AUTHENTICATING, read by
     * handleDetailedState to choose STATE_AUTH_FAILED over STATE_CONNECT_FAILED, and reset by the
     * dialog actions that disable, forget or disconnect a network.
     */
    public boolean authFailed = false;
    /**
     * True between onResume and onPause; showStatus only shows its toast while this is true.
     */
    public boolean resumed;
    public LocationManager locationManager;

    /**
     * Preferences file named "net_bridge_" plus the device id, so each device keeps its own switch
     * value.
     */
    public SharedPreferences prefs ;
    public SwitchCompat quateRioSwitch;
    /**
     * The early returns for an existing connection or a busy device happen before the handler,
     * list views, receivers and managers are created, so those fields stay null on that path.
     * unregisterReceivers null-checks each receiver because of this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_advance);
        TextView help = findViewById(R.id.help);
        TextPaint paint = help.getPaint();
        //设置带下划线
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Must be assigned before the switch reads its stored state just below.
        prefs = getSharedPreferences("net_bridge_" + DrHelper.getCallback().getDeviceId(), Context.MODE_PRIVATE);
        quateRioSwitch = findViewById(R.id.btn_toggle_quaterio);
        quateRioSwitch.setChecked(isQuateRioEnabled());
        // Each toggle is saved at once, so the stored value always matches the switch.
        quateRioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQuateRioEnabled(isChecked);
            }
        });
        //不满足条件时隐藏，并且NetBridge 开关置为关闭
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !DrHelper.getCallback().isQuateRioSupported()||!LangUtil.isChinese()){
            findViewById(R.id.ll_quaterio).setVisibility(View.GONE);
            saveQuateRioEnabled(false);
        }

        // Already connected: skip the list entirely. enterPlayOrFinish also finishes this
        // activity.
        if (DrHelper.getCallback().isConnected()) {
            enterPlayOrFinish();
            return;
        }

        if (DrHelper.getCallback().isBusy()) {
            ToastHelper.createFromResId(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Created on the main thread, so ScanThread can post adapter updates back through it.
        handler = new Handler();

        swipeRefresh = findViewById(R.id.wifi_swipe);
        wifiListView = findViewById(R.id.wifi_list);
        messageView = findViewById(R.id.wifi_msg);

        wifiListView.setOnItemClickListener(this);

        wifiAdapter = new WifiAdapter(this);
        wifiListView.setAdapter(wifiAdapter);

        // Taken from the application context so the manager does not keep a reference to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Every scan-results broadcast starts a fresh ScanThread, replacing any worker still
        // running.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    runScanThreadNow();
                }
            }
        };

        // Wi-Fi turning off empties the list and shows the enable message. Turning on shows the
        // list with the refresh spinner and starts a scan if location services allow it.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING) {
                    wifiAdapter.clear();
                    showErrorStatus(getString(R.string.enable_wifi_and_try_again));
                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    showListHideMessage();
                    showRefreshing();
                    // try to start scan
                    if (checkLocationEnabled()) {
                        startScan();
                    }
                }
            }
        };

        // Routes supplicant and network-state broadcasts into handleDetailedState.
        // SUPPLICANT_CONNECTION_CHANGE_ACTION is registered but ignored.
        supplicantReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION: {
                        break;
                    }

                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                        SupplicantState newSupplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(newSupplicantState);
                        // -1 is the default when no error extra is present. An authentication
                        // error forces the FAILED state with authFailed set, so the row reads auth
                        // failed instead of the raw supplicant state.
                        int authFailedReason = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                        if (authFailedReason == WifiManager.ERROR_AUTHENTICATING) {
                            authFailed = true;
                            handleDetailedState(NetworkInfo.DetailedState.FAILED);
                        } else {
                            authFailed = false;
                            handleDetailedState(detailedState);
                        }

                        break;
                    }

                    case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                        // Passes the NetworkInfo detailed state straight through. authFailed keeps
                        // whatever the last supplicant broadcast set.
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                        handleDetailedState(detailedState);
                        break;
                    }
                }
            }
        };

        // Receivers are registered before the first scan is requested, so its results broadcast is
        // caught.
        registerReceivers();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ensureWifiEnabled() && checkLocationEnabled()) {
                    startScan();
                }
            }
        });

        // runScanThreadNow shows whatever results the system already holds right away. startScan
        // requests fresh ones, and their broadcast reruns the thread.
        if (ensureWifiEnabled() && checkLocationEnabled()) {
            runScanThreadNow();
            startScan();
        }

        // Only reached when neither early return above fired.
        DrHelper.setAdvanceWifi(true);
    }

    /**
     * 存储Net开关
     */
    public final void saveQuateRioEnabled(boolean enabled){
        // apply writes in the background. The key must match the one read in isQuateRioEnabled.
        prefs.edit().putBoolean("enable_net_bridge",enabled).apply();
    }

    /**
     * 读取netbridgeSwitch状态
     */
    public final boolean isQuateRioEnabled(){
        // Returns false when nothing was ever saved for this device.
        return prefs.getBoolean("enable_net_bridge",false);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers registered in onCreate.
        super.onDestroy();

        unregisterReceivers();
    }

    public void clickBack(View view) {
        finish();
    }

    /**
     * Uses the current Wi-Fi link. If it is connected, WifiConnector.connectBySsid is tried with
     * its SSID and BSSID: true opens ConnectingActivity, false offers a forced connect. If it is
     * associated without an IP, only a toast is shown. Otherwise, if DrHelper reports an active
     * saved network, ConnectingActivity opens anyway. If not, the user is told to join the camera
     * Wi-Fi first.
     */
    public void clickConnect(View view) {
        // Ignores taps that isFastClick reports as too close together, so one press cannot start
        // two connection attempts.
        if (DateUtil.isFastClick()) {
            return;
        }

        EventLogger.logEvent(
                EventType.WIFI_TACHOGRAPH_LINK
        );

        if (WifiUtils.getInstance().isWifiEnabled()) {

            if (WifiUtils.getInstance().isWifiConnected()) {
                String ssid = WifiUtils.getInstance().getSsid();

                String bssid = WifiUtils.getInstance().getBssid();

                if(WifiConnector.connectBySsid(wifiManager, ssid,bssid)){
                    startConnectingActivity();
                }else{
                    showForceConnectDialog(ssid);
                }

            } else if (WifiUtils.getInstance().isConnectedNoIp()) {
                ToastHelper.createFromResId(this, R.string.connecting_wifi, Toast.LENGTH_SHORT).show();
            } else {
                if(DrHelper.isSavedNetworkActive()){
                    ToastHelper.createFromResId(this, R.string.try_to_connect_previous_dvr, Toast.LENGTH_SHORT).show();
                    startConnectingActivity();
                }else{
                    ToastHelper.createFromResId(this, R.string.connect_dir_wifi_first, Toast.LENGTH_SHORT).show();
                }

            }

        } else {
            ToastHelper.createFromText(this, getString(R.string.connect_please_enable_wifi), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While a scan is outstanding only a wait message is shown, so repeated taps do not stack scan
     * requests.
     */
    public void clickRefresh(View view) {
        if (scanning) {
            showMessage(R.string.scaning_wait);
        } else {
            if (ensureWifiEnabled() && checkLocationEnabled()) {
                startScan();
            }
        }
    }

    /**
     * Not cancelable, so only the confirm button closes it.
     */
    public void clickHelp(View view) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(R.string.what_is_advance_connect);
        builder.setSubMessage(R.string.advance_connect_desc);
        builder.setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Dialog msgDialog = builder.build();
        msgDialog.setCancelable(false);
        msgDialog.show();
    }

    /**
     * quaterio 用途描述
     */
    public void clickQuateRioDes(View view) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(R.string.note);
        builder.setSubMessage(R.string.net_bridge_des);
        builder.setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Dialog msgDialog = builder.build();
        msgDialog.setCancelable(false);
        msgDialog.show();
    }

    public void clickSystemWifi(View view) {
        // From API 29 the Wi-Fi settings panel is shown; older systems open the full Wi-Fi
        // settings screen.
        Intent wifiIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
        startActivity(wifiIntent);
    }

    public void clickWifiSettings(View view) {
        openWifiSettings();
    }

    public void clickMsg(View view) {
        if (ensureWifiEnabled() && checkLocationEnabled()) {
            startScan();
        }
    }

    /**
     * Request code 1 is the one startConnectingActivity uses. A successful result with a live
     * connection goes to playback; anything else leaves the list showing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (DrHelper.getCallback().isConnected()) {
                enterPlayOrFinish();
            }
        }
    }

    @Override
    public void onResume() {
        // resumed must be true before the checks, because showStatus only shows toasts while the
        // activity is in front.
        resumed = true;
        // Rescans each time the activity returns to the front.
        if (ensureWifiEnabled() && checkLocationEnabled()) {
            startScan();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops showStatus from showing toasts while the activity is in the background.
        resumed = false;
        super.onPause();
    }

    /**
     * Saved networks open an info dialog: the connected one gets the disconnect dialog, and any
     * other state gets the connect/forget dialog. Unsaved networks go to connectToItem.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        WifiItem item = wifiAdapter.getItem(position);
        if (item == null) {
            return;
        }

        if (WifiItem.isSaved(item)) {
            if (item.state != WifiItem.STATE_CONNECTED) {
                showSavedInfoDialog(item);
            } else {
                showConnectedInfoDialog(item);
            }
        } else {
            connectToItem(item);
        }
    }

    /**
     * Branches on securityType. Type 0 connects with a null password. Types 1 and 2 ask for a
     * password with a minimum length of 5 or 8; for example, type 2 rejects "1234567" and accepts
     * "12345678". Any other type cannot be joined here and opens system Wi-Fi settings.
     */
    public final void connectToItem(final WifiItem item) {
        ScanResult result = item.scanResult;
        switch (item.securityType) {
            case 0:
                // Marked connecting before the attempt, so a later redraw shows progress. On
                // failure the forget dialog explains the problem.
                item.state = WifiItem.STATE_CONNECTING;
                if (WifiConnector.connectToResult(wifiManager, result, null)) {
                    showMessage(R.string.connecting_wait);
                } else {
                    showMessage(R.string.connect_failed);
                    showForgetDialog(result.SSID);
                }
                break;

            case 1:
            case 2:
                // The hint and the empty-error message are the same string. Because that string is
                // non-empty, a blank password is rejected with a toast before the length check
                // runs.
                showPasswordDialog(result.SSID, getString(R.string.input_password), getString(R.string.input_password), item.securityType == 1 ? 5 : 8, new PasswordCallback(this, item, result));
                break;

            default:
                showMessage(R.string.unknown_security_type);
                openWifiSettings();
                break;
        }
    }

    /**
     * Shows the password dialog for ssid. If emptyErrorMsg is empty, a blank password is not
     * rejected as empty but falls through to the length check. The password must have at least
     * minLength characters before the listener is called. Cancel passes the text typed so far.
     */
    public final void showPasswordDialog(String ssid, String hint, final String emptyErrorMsg, final int minLength, final PasswordListener listener) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.wifi_pwd_input_dialog);
        ((TextView) dialog.findViewById(R.id.wifi_dialog_pwd_title)).setText(ssid);

        final EditText input = dialog.findViewById(R.id.wifi_dialog_pwd);
        if (!TextUtils.isEmpty(hint)) {
            input.setHint(hint);
        }
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        TextView sure = dialog.findViewById(R.id.btn_sure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancelled(input.getText().toString());
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = input.getText().toString();
                // Example with minLength 8: "" gives the empty-error toast, "abc" gives the
                // not-enough message and the dialog stays open, and "abcdefgh" dismisses the
                // dialog and passes the password on.
                if (!TextUtils.isEmpty(emptyErrorMsg) && TextUtils.isEmpty(pwd)) {
                    showToast(emptyErrorMsg);
                } else {
                    if (pwd.length() < minLength) {
                        showMessage(R.string.wifi_input_pwd_not_enough);
                    } else {
                        dialog.dismiss();
                        listener.onPasswordEntered(pwd);
                    }
                }
            }
        });
        dialog.show();

        // The window exists only after show(). Clearing FLAG_ALT_FOCUSABLE_IM and asking for
        // SOFT_INPUT_STATE_VISIBLE lets the keyboard open for the password field straight away.
        Window window = dialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Shown when connectBySsid returns false for the current network. Confirm opens
     * ConnectingActivity regardless; the other button opens Wi-Fi settings. Back or an outside tap
     * just closes it.
     */
    public final void showForceConnectDialog(final String ssid) {

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(getString(R.string.not_rady_for_advance_connect, ssid));
        builder.setSubMessage(getString(R.string.advance_connect_des_force ));
        builder.setConfirmButton( R.string.force_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                startConnectingActivity();
            }
        });
        builder.setCancelButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                openWifiSettings();
            }
        });

        Dialog msgDialog = builder.build();
        msgDialog.setCancelable(true);
        msgDialog.setCanceledOnTouchOutside(true);
        msgDialog.show();
    }

    /**
     * Shown after a WifiConnector call returns false for ssid. It is not cancelable, so the user
     * must press one of its two buttons.
     */
    public final void showForgetDialog(final String ssid) {

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(getString(R.string.not_rady_for_advance_connect, ssid));
        builder.setSubMessage(R.string.advance_connect_des_forget);
        builder.setConfirmButton( R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                openWifiSettings();
            }
        });

        Dialog msgDialog = builder.build();
        msgDialog.setCancelable(false);
        msgDialog.show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens settings as a separate task.
     */
    public final void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Keeps one result per SSID, the one with the highest level, and drops results with an empty
     * SSID. For example, "A" at -70 and "A" at -50 leave only the -50 entry; on a tie the first
     * seen stays. The result is written back into the same list in HashMap order, so the caller
     * must sort it afterwards. A null list is left as is.
     */
    public void filterScanResults(List<ScanResult> results) {
        if (results == null) {
            return;
        }

        HashMap<String, ScanResult> ssidResultMap = new HashMap<>();
        ScanResult strongest;
        for (ScanResult result : results) {
            if (TextUtils.isEmpty(result.SSID)) {
                continue;
            }

            strongest = ssidResultMap.get(result.SSID);
            if (strongest == null || strongest.level < result.level) {
                ssidResultMap.put(result.SSID, result);
            } else {
                ssidResultMap.put(result.SSID, strongest);
            }
        }

        // Rewriting the list in place matters because ScanThread keeps iterating the list it
        // passed in, not a returned copy.
        results.clear();
        results.addAll(ssidResultMap.values());
    }

    public final void startConnectingActivity() {
        // Request code 1 is checked in onActivityResult.
        startActivityForResult(new Intent(this, ConnectingActivity.class), 1);
    }

    /**
     * Each receiver may be null when onCreate returned early, so each is checked before
     * unregistering.
     */
    public final void unregisterReceivers() {
        if (supplicantReceiver != null) {
            unregisterReceiver(supplicantReceiver);
        }

        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
    }

    /**
     * The supplicant receiver shares one filter for its three actions. The other two receivers get
     * one action each.
     */
    public final void registerReceivers() {
        registerReceiver(stateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        IntentFilter supplicantFilter = new IntentFilter();
        supplicantFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        supplicantFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(supplicantReceiver, supplicantFilter);
    }

    /**
     * Returns the last adapter item whose SSID equals ssid, or null. As a side effect every other
     * item is reset to STATE_DISCONNECTED, disabled ones included, so only the matching row keeps
     * a connection status. A null ssid becomes "", which no item carries because empty SSIDs are
     * filtered out.
     */
    public WifiItem findItemBySsid(String ssid) {
        WifiItem result = null;

        if (ssid == null) {
            ssid = "";
        }
        int count = wifiAdapter.getCount();
        WifiItem item;
        for (int i = 0; i < count; i++) {
            item = wifiAdapter.getItem(i);

            if (item == null) {
                continue;
            }

            if (ssid.equals(item.scanResult.SSID)) {
                result = item;
            } else {
                item.state = WifiItem.STATE_DISCONNECTED;
            }
        }

        return result;
    }

    /**
     * From API 23 a scan needs location services. If neither the network provider nor the GPS
     * provider is on, the error message is shown and false is returned. Older systems always pass.
     */
    public final boolean checkLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && locationManager != null
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showErrorStatus(getString(R.string.eanble_location_function_to_scan_wifi_list));
            return false;
        }
        return true;
    }

    public final void showListHideMessage() {
        messageView.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when Wi-Fi is on or the request to enable it is accepted; accepted means
     * requested, not finished. A refusal or an exception shows the enable-Wi-Fi message and
     * returns false.
     */
    public final boolean ensureWifiEnabled() {
        try {
            if (wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showErrorStatus(getString(R.string.enable_wifi_and_try_again));
        return false;
    }

    /**
     * The row to update is found from the SSID in getConnectionInfo, not from the broadcast. If no
     * row matches, nothing changes and no redraw happens. For example, FAILED with authFailed true
     * sets state 3 (auth failed); with authFailed false it sets 5 (connect failed).
     */
    public final void handleDetailedState(NetworkInfo.DetailedState detailedState) {
        String connectedSsid = WifiConnector.unquoteSsid(wifiManager.getConnectionInfo().getSSID());
        WifiItem item = findItemBySsid(connectedSsid);
        if (item == null) {
            return;
        }

        switch (detailedState) {
            case DISCONNECTED:
                item.state = WifiItem.STATE_DISCONNECTED;
                break;

            case AUTHENTICATING:
                item.state = WifiItem.STATE_AUTHENTICATING;
                break;

            case BLOCKED:
            case FAILED:
                if (authFailed) {
                    item.state = WifiItem.STATE_AUTH_FAILED;
                } else {
                    item.state = WifiItem.STATE_CONNECT_FAILED;
                }
                break;

            // A new connection triggers a rescan, so saved flags and order are rebuilt around the
            // connected network.
            case CONNECTED:
                item.state = WifiItem.STATE_CONNECTED;
                runScanThreadNow();
                break;

            case OBTAINING_IPADDR:
                item.state = WifiItem.STATE_OBTAINING_IPADDR;
                break;

            case CONNECTING:
                item.state = WifiItem.STATE_CONNECTING;
                break;

            default:
                break;
        }

        // Redraws even for states mapped to no change, because findItemBySsid may have reset other
        // rows.
        wifiAdapter.notifyDataSetChanged();
    }

    /**
     * Cancellation is only a flag. The old thread checks it between steps, and its posted runnable
     * checks it again, so stale results are dropped even if both threads run at once for a while.
     */
    public final void runScanThreadNow() {
        if (scanThread != null) {
            scanThread.cancelled = true;
        }

        scanThread = new ScanThread();
        scanThread.start();
    }

    public final void sortItems(List<WifiItem> items) {
        Collections.sort(items, new WifiComparator());
    }

    /**
     * Stops the spinner, hides the list and shows message in its place. The toast is added only
     * when requested and the activity is in front.
     */
    public final void showStatus(final String message, final boolean toast) {
        stopRefreshing();

        if (resumed && toast) {
            showToast(message);
        }

        swipeRefresh.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public final void showErrorStatus(String message) {
        showStatus(message, true);
    }

    /**
     * Posted to the view, so it is safe to call from ScanThread and runs on the UI thread.
     */
    public final void stopRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Results arrive later as a SCAN_RESULTS_AVAILABLE broadcast to scanReceiver. The spinner
     * stays on until ScanThread or showStatus stops it.
     */
    public final void startScan() {
        showListHideMessage();
        showRefreshing();

        scanning = true;
        wifiManager.startScan();
    }

    public final void showRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * For a saved network that is not connected. btn_cancel removes the saved network, btn_disable
     * disables it, and btn_sure reconnects with the saved configuration (null password).
     * Forgetting and disabling clear authFailed and rescan, so rows rebuild their saved flag and
     * state from the configured networks.
     */
    public final void showSavedInfoDialog(final WifiItem item) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.wifi_saved_info_dialog);
        ((TextView) dialog.findViewById(R.id.wifi_dialog_pwd_title)).setText(item.scanResult.SSID);

        TextView status = dialog.findViewById(R.id.wifi_dialog_status);
        TextView wifiSignal = dialog.findViewById(R.id.wifi_dialog_single);
        TextView wifiSecurity = dialog.findViewById(R.id.wifi_dialog_security);

        status.setText(R.string.status_saved);
        wifiSignal.setText(getString(R.string.single_, item.statusText));
        wifiSecurity.setText(getString(R.string.security_, item.securityText));
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        TextView disable = dialog.findViewById(R.id.btn_disable);
        TextView sure = dialog.findViewById(R.id.btn_sure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                // On failure the forget dialog explains; the rescan runs either way.
                if (!WifiConnector.removeNetworkFor(wifiManager, item.scanResult)) {
                    showForgetDialog(item.scanResult.SSID);
                }
                runScanThreadNow();
            }
        });

        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                if (!WifiConnector.disableNetworkFor(wifiManager, item.scanResult)) {
                    showForgetDialog(item.scanResult.SSID);
                }
                runScanThreadNow();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The state changes only when the connect request is accepted, then the row is
                // redrawn at once.
                if (WifiConnector.connectToResult(wifiManager, item.scanResult, null)) {
                    item.state = WifiItem.STATE_CONNECTING;
                    showMessage(R.string.connecting_wait);
                } else {
                    showMessage(R.string.connect_failed);
                    showForgetDialog(item.scanResult.SSID);
                }

                wifiAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * For the connected network. btn_cancel only closes the dialog, btn_disable disables the
     * network, and btn_sure disconnects it; both of the last two rescan afterwards.
     */
    public final void showConnectedInfoDialog(final WifiItem item) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.wifi_connected_info_dialog);
        ((TextView) dialog.findViewById(R.id.wifi_dialog_pwd_title)).setText(item.scanResult.SSID);

        TextView status = dialog.findViewById(R.id.wifi_dialog_status);
        TextView wifiSignal = dialog.findViewById(R.id.wifi_dialog_single);
        TextView wifiSecurity = dialog.findViewById(R.id.wifi_dialog_security);

        status.setText(R.string.status_connected);
        wifiSignal.setText(getString(R.string.single_, item.statusText));
        wifiSecurity.setText(getString(R.string.security_, item.securityText));

        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        TextView disable = dialog.findViewById(R.id.btn_disable);
        TextView sure = dialog.findViewById(R.id.btn_sure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                if (!WifiConnector.disableNetworkFor(wifiManager, item.scanResult)) {
                    showForgetDialog(item.scanResult.SSID);
                }
                runScanThreadNow();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                if (!WifiConnector.disconnect(wifiManager, item.scanResult)) {
                    showForgetDialog(item.scanResult.SSID);
                }
                runScanThreadNow();
            }
        });
        dialog.show();
    }

    /**
     * Uses the device callback's own playback when it provides one, otherwise PlayActivity. This
     * activity finishes in both cases.
     */
    public final void enterPlayOrFinish() {
        if (DrHelper.getCallback().isCustomPlayEnabled()) {
            DrHelper.getCallback().startCustomPlay(this);
        } else {
            startActivity(new Intent(this, PlayActivity.class));
        }

        finish();
    }

    public final void showMessage(int strId) {
        showToast(getString(strId));
    }

    /**
     * Runs on the UI thread, so worker threads may call it. The previous toast is cancelled first.
     */
    public final void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }

                toast = ToastHelper.createFromText(ConnectAdvanceActivity.this, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Worker started by runScanThreadNow. It reads and merges the system scan results, builds a
     * WifiItem per network (each looks up saved configurations), marks the currently joined SSID,
     * sorts, then posts the list to the adapter. cancelled is checked between steps so a newer
     * thread can make this one quit.
     */
    public class ScanThread extends Thread {
        public boolean cancelled = false;

        @Override
        public void run() {
            scanning = true;

            if (!scanning) {
                return;
            }
            // Cleared here, as results are being read, so clickRefresh accepts a new refresh.
            scanning = false;
            List<ScanResult> scanResults = wifiManager.getScanResults();
            filterScanResults(scanResults);
            if (cancelled) {
                return;
            }

            // Empty when not connected, which matches no item since empty SSIDs were filtered out.
            String deviceSsid = WifiUtils.getInstance().getSsidOrEmpty();
            if (cancelled) {
                return;
            }

            List<WifiItem> items = new ArrayList<>();
            WifiItem item;
            for (ScanResult result : scanResults) {
                item = new WifiItem(result);
                items.add(item);

                // The joined network shows connected with an IP, or connecting while still without
                // one, before any supplicant broadcast arrives.
                if (result.SSID.equals(deviceSsid)) {
                    if (WifiUtils.getInstance().isWifiConnected()) {
                        item.state = WifiItem.STATE_CONNECTED;
                    } else if (WifiUtils.getInstance().isConnectedNoIp()) {
                        item.state = WifiItem.STATE_CONNECTING;
                    }
                }
                if (cancelled) {
                    return;
                }
            }
            sortItems(items);
            if (cancelled) {
                return;
            }

            // ArrayAdapter must be changed on the main thread, so the update goes through the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner stops even when this thread was cancelled, before the cancel
                    // check.
                    stopRefreshing();

                    if (cancelled) {
                        return;
                    }

                    wifiAdapter.clear();
                    // Wi-Fi may have been turned off after the scan; then the message is shown
                    // without a toast.
                    if (wifiManager.isWifiEnabled()) {
                        wifiAdapter.addAll(items);
                        if (wifiAdapter.getCount() == 0) {
                            showErrorStatus(getString(R.string.no_wifi_found_try_again));
                        } else {
                            showListHideMessage();
                        }
                    } else {
                        showStatus(getString(R.string.enable_wifi_and_try_again), false);
                    }
                }
            });
        }
    }

    /**
     * Rows whose state is above STATE_CONNECTING (authenticating, auth failed, obtaining IP,
     * connect failed, connected) are placed ahead of rows at or below it. Within the lower group
     * saved networks come first, then stronger signal first.
     */
    public class WifiComparator implements Comparator<WifiItem> {
        @Override
        public int compare(WifiItem a, WifiItem b) {
            if (a.state <= WifiItem.STATE_CONNECTING && b.state <= WifiItem.STATE_CONNECTING) {
                if (WifiItem.isSaved(a) && WifiItem.isSaved(b)) {
                    // The arguments are swapped to sort strongest first. For example, a at -50 and
                    // b at -70 make compareSignalLevel(-70, -50) negative, so a comes first.
                    return WifiManager.compareSignalLevel(b.scanResult.level, a.scanResult.level);
                } else if (!WifiItem.isSaved(a) && !WifiItem.isSaved(b)) {
                    return WifiManager.compareSignalLevel(b.scanResult.level, a.scanResult.level);
                } else {
                    if (WifiItem.isSaved(a)) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            } else if (a.state <= WifiItem.STATE_CONNECTING) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Callback for showPasswordDialog. onCancelled does nothing unless overridden.
     */
    public abstract class PasswordListener {
        public abstract void onPasswordEntered(String password);

        public void onCancelled(String password) {
        }
    }

    /**
     * One list row built from a ScanResult. The state values are ordered so the comparator can
     * split rows with a single <= STATE_CONNECTING test; STATE_DISABLED (-1) falls in the lower
     * group.
     */
    public class WifiItem {
        final static int STATE_DISCONNECTED = 0;
        final static int STATE_DISABLED = -1;
        final static int STATE_CONNECTING = 1;
        final static int STATE_AUTHENTICATING = 2;
        final static int STATE_AUTH_FAILED = 3;
        final static int STATE_OBTAINING_IPADDR = 4;
        final static int STATE_CONNECT_FAILED = 5;
        final static int STATE_CONNECTED = 6;

        public ScanResult scanResult;
        public String securityText;
        public String statusText;
        public boolean saved;
        public int state = STATE_DISCONNECTED;
        public int securityType;
        public int signalIconRes;

        /**
         * securityType must be set before getSecurityName and getSignalIconRes, which read it;
         * getSignalIconRes also fills statusText. A matching saved configuration makes the row
         * saved, and a DISABLED one starts in STATE_DISABLED.
         */
        public WifiItem(ScanResult result) {
            scanResult = result;
            securityType = WifiConnector.getSecurityType(result);
            securityText = getSecurityName();
            signalIconRes = getSignalIconRes();

            WifiConfiguration wifiConfiguration = WifiConnector.findMatchingNetwork(wifiManager, result);
            saved = wifiConfiguration != null;
            state = STATE_DISCONNECTED;
            if (wifiConfiguration != null) {
                if (wifiConfiguration.status == WifiConfiguration.Status.DISABLED) {
                    state = STATE_DISABLED;
                }
            }
        }

        public static boolean isSaved(WifiItem item) {
            return item.saved;
        }

        /**
         * Text shown for unsaved rows and in the info dialogs.
         */
        public final String getSecurityName() {
            switch (securityType) {
                case 0:
                    return "OPEN";

                case 3:
                    return "EAP";

                case 1:
                    return "WEP";

                case 2:
                    return "PSK";

                default:
                    return "UNKNOWN";
            }
        }

        /**
         * calculateSignalLevel with 5 levels returns 0 to 4. For example, level 3 sets the
         * "stronge" label and the s_3 icon for a secured network or n_3 for type 0. statusText is
         * set here as a side effect.
         */
        public final int getSignalIconRes() {
            int icon;

            int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
            switch (level) {
                case 0:
                    statusText = getString(R.string.weak_plus);
                    icon = securityType == 0 ? R.drawable.wifi_icon_n_0 : R.drawable.wifi_icon_s_0;
                    break;

                case 1:
                    statusText = getString(R.string.weak);
                    icon = securityType == 0 ? R.drawable.wifi_icon_n_1 : R.drawable.wifi_icon_s_1;
                    break;

                case 2:
                    statusText = getString(R.string.normal);
                    icon = securityType == 0 ? R.drawable.wifi_icon_n_2 : R.drawable.wifi_icon_s_2;
                    break;

                case 3:
                    statusText = getString(R.string.stronge);
                    icon = securityType == 0 ? R.drawable.wifi_icon_n_3 : R.drawable.wifi_icon_s_3;
                    break;

                case 4:
                    statusText = getString(R.string.strange_plus);
                    icon = securityType == 0 ? R.drawable.wifi_icon_n_4 : R.drawable.wifi_icon_s_4;
                    break;

                default:
                    statusText = getString(R.string.unknown);
                    icon = R.drawable.wifi_icon_n_0;
                    break;
            }

            return icon;
        }
    }

    /**
     * Passes 0 as the layout resource because getView inflates wifi_item itself.
     */
    public class WifiAdapter extends ArrayAdapter<WifiItem> {
        public Resources resources;

        public LayoutInflater inflater;

        public WifiAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wifi_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.ssidView = convertView.findViewById(R.id.wifi_ssid);
                holder.dvrView = convertView.findViewById(R.id.guess_dvr);
                holder.infoView = convertView.findViewById(R.id.wifi_info);
                holder.iconView = convertView.findViewById(R.id.wifi_icon);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Colors are reset on every bind because a recycled row may still have the connected
            // color.
            holder.ssidView.setTextColor(resources.getColor(R.color.connect_wifi_normal));
            holder.infoView.setTextColor(resources.getColor(R.color.connect_wifi_normal));
            WifiItem item = getItem(position);
            if (item != null) {
                holder.ssidView.setText(item.scanResult.SSID);

                // INVISIBLE rather than GONE keeps the row layout the same for rows without the
                // marker.
                if (DashcamNameFilter.containsKeyword(item.scanResult.SSID)) {
                    holder.dvrView.setVisibility(View.VISIBLE);
                } else {
                    holder.dvrView.setVisibility(View.INVISIBLE);
                }

                // Saved rows show their connection state; unsaved rows show the security name.
                if (WifiItem.isSaved(item)) {
                    switch (item.state) {
                        case WifiItem.STATE_CONNECTED:
                            holder.infoView.setText(R.string.connected);
                            holder.ssidView.setTextColor(resources.getColor(R.color.connect_wifi_connected));
                            holder.infoView.setTextColor(resources.getColor(R.color.connect_wifi_connected));
                            break;

                        case WifiItem.STATE_DISCONNECTED:
                            holder.infoView.setText(R.string.saved);
                            break;

                        case WifiItem.STATE_AUTH_FAILED:
                            holder.infoView.setText(R.string.auth_failed);
                            break;

                        case WifiItem.STATE_AUTHENTICATING:
                            holder.infoView.setText(R.string.checking_password);
                            break;

                        case WifiItem.STATE_CONNECTING:
                            holder.infoView.setText(R.string.connecting);
                            break;

                        case WifiItem.STATE_OBTAINING_IPADDR:
                            holder.infoView.setText(R.string.getting_ip_address);
                            break;

                        case WifiItem.STATE_CONNECT_FAILED:
                            holder.infoView.setText(R.string.connect_failed);
                            break;

                        case WifiItem.STATE_DISABLED:
                            holder.infoView.setText(R.string.disabled);
                            break;

                        default:
                            break;
                    }
                } else {
                    holder.infoView.setText(item.securityText);
                }

                holder.iconView.setImageResource(item.signalIconRes);
            } else {
                // Placeholder text and icon when the position has no item.
                holder.ssidView.setText(R.string.unknown);
                holder.infoView.setText(R.string.unknown);
                holder.iconView.setImageResource(R.drawable.wifi_icon_n_0);
            }

            return convertView;
        }

        public class ViewHolder {
            public TextView ssidView;
            public TextView dvrView;
            public TextView infoView;
            public ImageView iconView;
        }
    }
}
