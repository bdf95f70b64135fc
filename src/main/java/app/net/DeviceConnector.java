/*
 * Keeps the app's connection to a device reached over Wi-Fi, and every piece of that state lives
 * in static fields shared by all callers. connect() sets CONNECTING, starts a Wi-Fi monitor and
 * runs checkWifi and then refreshDvrIp; once the Wi-Fi lock callback fires, a single background
 * check thread queries the device through ApiRequests and fills the settings fields. That thread
 * ends in handleApiSucceeded or in handleApiFailed. The first probes the stream type, records the
 * network id, sets CONNECTED and starts the keep-alive listener; the second calls disconnect.
 * Wi-Fi events flow into handleWifiChanged, which may cancel, schedule or force a disconnect.
 * createHandler must run before anything posts to or removes from mainHandler.
 */
package app.net;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.setting.config.ItemWrapper;
import com.quarero.dr.novatek.wh.R;

import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.device.net.ErrorNotifier;
import app.device.net.ResultCallback;
import app.device.net.SocketListener;
import app.dr.util.AppHolder;
import app.dr.util.DrNotifier;
import app.dr.util.ToastUtils;
import app.dr.util.WifiStateMonitor;
import app.dr.util.WifiUtils;
import app.quaterio.QuateRioManager;
import dvr.protocol.response.BaseResponse;
import dvr.protocol.response.ItemListResponse;
import dvr.protocol.response.MovieListResponse;
import dvr.protocol.response.SingleStringResponse;
import dvr.protocol.response.StatusListResponse;
import dvr.protocol.response.StringResponse;
import dvr.protocol.response.WifiConfigResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.List;

public class DeviceConnector {
    /**
     * Starts as AppConstants.serverHost. refreshDvrIp replaces it with the Wi-Fi gateway or IP
     * when one is reported, and the stream URLs and both port probes are built from it.
     */
    public static String dvrIp = AppConstants.serverHost;
    /**
     * Written only by the check thread. It resets the flag to false and sets it true only when the
     * dual-camera reply is OK with value 1.
     */
    public static boolean dualCamEnabled = false;

    public static boolean isModeTwo() {
        return networkMode == 2;
    }

    /**
     * Starts at -1, so isModeZero, isModeOne and isModeTwo all return false until a mode is
     * assigned.
     */
    public static int networkMode = -1; //0 M0  1 M1  2 M2
    /**
     * These setting strings stay null until refreshDeviceInfo copies them out of
     * deviceInfo.stringCache after a settings reply that is OK.
     */
    public static String soundIndicator;
    public static String recordMode;
    public static String videoResolution;
    public static String photoResolution;
    public static String wdr;
    public static String timestamp;
    public static String gsensor;
    public static String loopingVideo;
    public static String moviePark;
    public static String moveObserve;
    public static String soundPrompt;
    public static String parkGuardFps;
    public static String parkGuardTime;

    public static String upsideDown;
    public static String volume;
    public static String voiceRec;
    public static String adas;
    public static String item6010;
    public static String item6011;
    public static String item6012;
    public static String item6013;
    public static String item6014;
    public static String crossLine;

    /**
     * Set back to SETTINGS_STATUS_ING before each settings fetch. It then becomes
     * SETTINGS_STATUS_DONE once the settings, menu items and movie sizes are read, or
     * SETTINGS_STATUS_ERROR when the current-settings reply is not OK.
     */
    public static DrHelper.SettingsStatus
            settingsStatus = DrHelper.SettingsStatus.SETTINGS_STATUS_ING;
    /**
     * Holds the reply of getCurrentSettings. The check thread then replaces its snapshot with the
     * menu item list and may register a video resolution entry into it.
     */
    public static StatusListResponse deviceInfo;
    /**
     * Within this class it changes only through setConnectState, which also notifies DrHelper.
     */
    public static DrHelper.ConnectState connectState = DrHelper.ConnectState.IDLE;


    /**
     * Replaced by setCameraList() only when the device reports a non-empty list.
     */
    public static String[] cameraIds = new String[]{"0", "1", "2", "4"};
    /**
     * Position in cameraIds of the id last returned by nextCameraId. It starts at 0, but the first
     * call already moves to index 1.
     */
    public static int cameraIndex = 0;

    /**
     * A value of 1 means recording, as isRecording reads it. It is filled by the check thread and
     * updated by handleRecordStatus.
     */
    public static int recordStatus;
    /**
     * Only a value of 1 counts as an inserted card. The check thread takes it directly from the
     * getCardStatus reply value.
     */
    public static int cardStatus;
    /**
     * Taken from the value of the first check reply and set to 1 when startRecording succeeds.
     * hasCamera treats any value above 0 as a camera being present.
     */
    public static int cameraCount;

    public static String getStreamUrl() {
        return isRtspStream() ? getRtspUrl() : getHttpUrl();
    }

    public static String getHttpUrl() {
        return "http://" + dvrIp + ":8192";
    }

    public static String getRtspUrl() {
        return "rtsp://" + dvrIp + "/xxxx.mov";
    }

    public static boolean isRtspStream() {
        // The preference file is named after DeviceConfig.getCode(). The default of true means
        // RTSP is assumed until checkRtspSupport stores false.
        SharedPreferences preferences = AppHolder.getApplication().getSharedPreferences(DeviceConfig.getCode(), Context.MODE_PRIVATE);
        return preferences.getBoolean("is_rtsp_stream", true);
    }

    public static boolean isModeZero() {
        return networkMode == 0;
    }

    public static boolean isModeOne() {
        return networkMode == 1;
    }

    public static boolean isCardInserted() {
        return cardStatus == 1;
    }

    /**
     * Must be created by createHandler before startDelayDisconnect or handleApiSucceeded use it.
     * The two cancel methods touch it only when a task is stored.
     */
    public static Handler mainHandler;

    public static WifiStateMonitor wifiMonitor;

    /**
     * Creates a new monitor on every call, so each connect() gets a fresh one. Connect and
     * disconnect events both go to handleWifiChanged. A disabled radio shows a toast and
     * disconnects at once, and an enabled radio is only logged.
     */
    public static void registerWifiListener() {
        wifiMonitor = WifiStateMonitor.create();
        wifiMonitor.addListener(new WifiStateMonitor.WifiStateListener() {
            @Override
            public void onConnected() {
                Log.d("DeviceKit", "onWiFiConnected");
                onWifiChangedCallback();
            }

            @Override
            public void onWifiDisabled() {
                Log.d("DeviceKit", "onWiFiDisable");
                ToastUtils.postShowToastText("连接已断开，请重新连接");
                disconnect();
            }

            @Override
            public void onDisconnected() {
                Log.d("DeviceKit", "onWiFiDisconnected");
                onWifiChangedCallback();
            }

            @Override
            public void onWifiEnabled() {
                Log.d("DeviceKit", "onWifiEnable");
            }
        });
        wifiMonitor.start();
    }

    public static void stopWifiMonitor() {
        if (wifiMonitor != null) {
            wifiMonitor.stop();
            // Clearing the reference makes a second stop a no-op and lets the next
            // registerWifiListener start from scratch.
            wifiMonitor = null;
        }
    }

    public static void connect() {
        // CONNECTING is set first, so a disconnect triggered by checkWifi finding no Wi-Fi sees
        // isConnecting() and moves the state to DISCONNECTED. The listener is registered before
        // the check so Wi-Fi changes during the check are not missed.
        setConnectState(DrHelper.ConnectState.CONNECTING);
        registerWifiListener();
        checkWifi();
    }

    /**
     * Tears down in a fixed order: unlock the Wi-Fi network, tell the callback, stop keep-alive,
     * stop the monitor, drop any pending connect, disable the saved network, update state, unbind
     * the network and destroy QuateRioManager. Repeated calls find the monitor and listener
     * already cleared.
     */
    public static void disconnect() {

        DrHelper.appendLog(getStringRes(R.string.disconnecting_dvr));
        WifiUtils.getInstance().unlockWifiNetwork("disConnect");
        DrHelper.getCallback().onDisconnect();
        stopKeepAlive();
        try {
            // The exception is thrown and caught at once so that its stack trace logs how
            // disconnect was reached. Because the throw is unconditional, the rest of the teardown
            // in the catch block always runs.
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
            stopWifiMonitor();
            cancelPendingConnect();
            disableSavedWifi();
            // Only CONNECTED or CONNECTING move to DISCONNECTED. An IDLE state stays IDLE, and a
            // repeated call does not notify listeners a second time.
            if (isConnected() || isConnecting()) {
                setConnectState(DrHelper.ConnectState.DISCONNECTED);
            }
            WifiUtils.getInstance().unbindWifiNetwork("disConnect");
            QuateRioManager.getInstance().destroy();
        }
    }

    public static void disableSavedWifi() {
        // Only applies to the advance Wi-Fi connection. getSavedNetworkId() returns -1 when
        // nothing usable is stored, so the >= 0 check skips that case.
        if (!DrHelper.isAdvanceWifi()) {
            Log.d("DeviceKit", "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }
        int savedNetId = getSavedNetworkId();
        if (savedNetId >= 0) {
            WifiUtils.getInstance().disconnectWifi();
            if (!WifiUtils.getInstance().disableWifiNetwork(savedNetId)) {
                // The local broadcast tells other components that the saved network could not be
                // disabled; nothing here retries.
                LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    public static void checkWifi() {
        DrHelper.logDeviceInfo();
        DrHelper.appendLog(getStringRes(R.string.checking_wifi));
        // Without Wi-Fi there is nothing to check, so the attempt ends through disconnect. With
        // Wi-Fi the flow goes on to the device address lookup.
        if (WifiUtils.getInstance().isWifiConnected()) {
            DrHelper.appendLog(getStringRes(R.string.wifi_status_connected));
            refreshDvrIp();
        } else {
            disconnect();
        }
    }

    public static String dvrSsid, dvrPassword;
    public static String dvrVersion;

    public static void refreshDvrIp() {
        DrHelper.logConnectInfo(AppConstants.serverHost);
        String gatewayOrIp = WifiUtils.getInstance().getGatewayOrIp();
        // A null gateway falls back to the default host. A different address is only logged, and
        // the connection still proceeds with it.
        dvrIp = gatewayOrIp == null ? AppConstants.serverHost : gatewayOrIp;
        DrHelper.appendLog(getStringRes(R.string.dvr_current_ip) + dvrIp);
        if (!dvrIp.equals(AppConstants.serverHost)) {
            DrHelper.appendLog(getStringRes(R.string.ip_not_mtched));
        }
        // startCheck runs from the callback of lockWifiNetworkIfNeeded, so the device check begins
        // only once that callback is invoked.
        WifiUtils.getInstance().lockWifiNetworkIfNeeded(new Runnable() {
            @Override
            public void run() {
                startCheck();
            }
        });
    }

    /**
     * Returns its argument. The check thread calls it with null to free the slot when it finishes.
     */
    public static Thread setCheckThread(Thread checkThread) {
        DeviceConnector.checkThread = checkThread;
        return checkThread;
    }

    public static int sdCardCount;

    public static Thread checkThread;

    public static void startCheck() {
        checkDeviceThread();
    }

    /**
     * The synchronized null test lets at most one check thread run; calls made while one is
     * running return without doing anything. The slot is cleared at the end of run on both the
     * success and the failure branch, so a later connect can start a new check.
     */
    public static synchronized void checkDeviceThread() {
        if (checkThread != null)
            return;
        DrHelper.appendLog(getStringRes(R.string.checking_device));
        // Reads the same enable_net_bridge flag that handleApiSucceeded later uses to decide
        // whether QuateRioManager starts; here it is only logged.
        SharedPreferences preferences = AppHolder.getApplication().getSharedPreferences("net_bridge_" + AppConstants.appName, Context.MODE_PRIVATE);
        DrHelper.appendLog("QuateRio:" + preferences.getBoolean("enable_net_bridge", false));
        checkThread = new Thread() {
            @Override
            public void run() {
                String checkId;
                DrHelper.getCallback().onProgress();
                checkId = ApiConstants.randomCheckId();
                // This reply is only logged and does not affect which branch runs below.
                SingleStringResponse response = ApiRequests.checkDevice(checkId, ResultCallback.create(SingleStringResponse.class));
                Log.d("DeviceKit", "checkDevice:" + response.stringValue);
                DrHelper.appendLog("Skip Check Device!");
                // This reply decides the outcome: both isSuccess and isOk must hold to continue.
                // When isSuccess is false, an extra debug line is logged on the failure path.
                BaseResponse checkResponse = ApiRequests.getVideoResolution (ResultCallback.createSync());
                DrHelper.appendLog(getStringRes(R.string.connect_wifi_is_dvr) + getStringRes(checkResponse.isSuccess() ? R.string.is_dvr_yes : R.string.is_dvr_no));
                DrHelper.appendLog(getStringRes(R.string.checking_command_result) + checkResponse.status);
                if (checkResponse.isSuccess() && checkResponse.isOk()) {
                    DrHelper.appendLog(getStringRes(R.string.checking_command_ok));
                    // Reset first so a value from an earlier device does not carry over. It
                    // becomes true only when the dual-camera reply is OK with value 1.
                    dualCamEnabled = false;
                    BaseResponse diskResponse = ApiRequests.getDualCamStatus(ResultCallback.create(BaseResponse.class));
                    if (diskResponse.isOk() && diskResponse.value == 1) {
                        dualCamEnabled = true;
                    }
                    DrHelper.getCallback().onProgress();
                    StringResponse stringResponse = ApiRequests.getFirmwareVersion(ResultCallback.create(StringResponse.class));
                    dvrVersion = stringResponse.stringValue;
                    DrHelper.getCallback().onProgress();
                    ApiRequests.setDate(ResultCallback.createSync());
                    DrHelper.getCallback().onProgress();
                    ApiRequests.setTime(ResultCallback.createSync());
                    DrHelper.getCallback().onProgress();
                    // These three fields take each reply's value as returned, one query after
                    // another, with a progress callback between them.
                    recordStatus = ApiRequests.getRecordingStatus(ResultCallback.createSync()).value;
                    DrHelper.getCallback().onProgress();
                    sdCardCount = ApiRequests.getSdInfo(ResultCallback.createSync()).value;
                    DrHelper.getCallback().onProgress();
                    cardStatus = ApiRequests.getCardStatus(ResultCallback.create(BaseResponse.class)).value;
                    // The phone's current SSID wins, and the device-reported SSID is used only
                    // when that is empty. The passphrase always comes from the device.
                    dvrSsid = WifiUtils.getInstance().getSsidOrEmpty();
                    DrHelper.getCallback().onProgress();
                    WifiConfigResponse wifiResponse = ApiRequests.getSsidPassphrase(ResultCallback.create(WifiConfigResponse.class));
                    dvrSsid = TextUtils.isEmpty(dvrSsid) ? wifiResponse.ssid : dvrSsid;
                    dvrPassword = wifiResponse.passphrase;
                    settingsStatus = DrHelper.SettingsStatus.SETTINGS_STATUS_ING;
                    DrHelper.getCallback().onProgress();

                    // A settings reply that is not OK skips the menu and movie size queries. It
                    // still reaches the success callback, with settingsStatus left at ERROR.
                    deviceInfo = ApiRequests.getCurrentSettings(ResultCallback.create(StatusListResponse.class));
                    if (deviceInfo.isOk()) {
                        refreshDeviceInfo();
                        DrHelper.getCallback().onProgress();
                        ItemListResponse menuItems = ApiRequests.getMenuItems(ResultCallback.create(ItemListResponse.class));
                        DrHelper.appendLog(getStringRes(R.string.command_3031_result) + menuItems.isOk());
                        deviceInfo.snapshot = menuItems.wrapperList;
                        setCameraIds(deviceInfo.snapshot.getIds("dual_cam"));
                        DrHelper.getCallback().onProgress();

                        MovieListResponse movieSizes=ApiRequests.getMovieSizes(ResultCallback.create(MovieListResponse.class));
                        DrHelper.appendLog(getStringRes(R.string.command_3030_result) + movieSizes.isOk());
                        // The device's movie sizes are registered as the "video_resolution" entry
                        // only when it returns at least one name; otherwise the menu list stays as
                        // it was.
                        if(movieSizes.names!=null&&movieSizes.names.size()>0){
                            deviceInfo.snapshot.register(ItemWrapper.fromIdsAndTexts(movieSizes.movieSizeKey,
                                    "video_resolution",movieSizes.indexes,movieSizes.names));
                        }

                        settingsStatus = DrHelper.SettingsStatus.SETTINGS_STATUS_DONE;
                    } else {
                        settingsStatus = DrHelper.SettingsStatus.SETTINGS_STATUS_ERROR;
                    }
                    // The camera count comes from the first check reply, not from the dual-camera query.
                    cameraCount = checkResponse.value;
                    DrHelper.getCallback().onProgress();
                    // This runs on the check thread, so handleApiSucceeded, including its blocking
                    // socket and HTTP probes, also runs on that background thread.
                    onApiSucceededCallback();
                } else {
                    // The connect_error text is formatted with the status of the check reply,
                    // whichever of isSuccess or isOk failed.
                    DrHelper.appendLog(getFormattedStringArray(R.string.connect_error, new Object[]{checkResponse.status}));
                    if (!checkResponse.isSuccess()) {
                        DrHelper.appendDebug(getStringRes(R.string.not_dvr_wifi));
                    }
                    onApiFailedCallback();
                }
                setCheckThread(null);
            }
        };
        checkThread.start();
    }

    public static String getStringRes(int resId) {
        return AppHolder.getApplication().getString(resId);
    }

    /**
     * Takes an explicit array for the format arguments; getFormattedString below does the same
     * through varargs.
     */
    public static String getFormattedStringArray(int resId, Object[] objects) {
        return AppHolder.getApplication().getString(resId, objects);
    }

    public static String getFormattedString(int resId, Object... objects) {
        return AppHolder.getApplication().getString(resId, objects);
    }

    /**
     * Re-decides and stores the stream type with blocking probes. With the preference true: an
     * open RTSP port stores true; a closed port with HTTP reachable stores false; if both fail it
     * returns false and keeps the preference. With it false: reachable HTTP stores false;
     * unreachable HTTP with RTSP open stores true; if both fail it returns false. Any stored
     * result returns true.
     */
    public static boolean checkRtspSupport() {
        Application application = AppHolder.getApplication();
        SharedPreferences preferences = application.getSharedPreferences(DeviceConfig.getCode(), Context.MODE_PRIVATE);
        boolean isRtspEnabled = preferences.getBoolean("is_rtsp_stream", true);
        if (isRtspEnabled) {
            isRtspEnabled = isRtspPortOpen();
            if (!isRtspEnabled && !isHttpReachable()) return false;
            preferences.edit().putBoolean("is_rtsp_stream", isRtspEnabled).apply();
            return true;
        }
        // RTSP is used only when HTTP is unreachable but the RTSP port is open
        isRtspEnabled = !isHttpReachable();
        if (isRtspEnabled && !isRtspPortOpen()) return false;
        preferences.edit().putBoolean("is_rtsp_stream", isRtspEnabled).apply();
        return true;

    }

    /**
     * 554 is the standard RTSP port. The 5000 ms timeout bounds the wait, and any IOException,
     * including a refused or timed-out connect, returns false.
     */
    public static boolean isRtspPortOpen() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(dvrIp, 554), 5000);
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any response code counts as reachable, error codes included, because only an IOException
     * while connecting or reading the status leads to false.
     */
    public static boolean isHttpReachable() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getHttpUrl()).openConnection();
            connection.setConnectTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static SocketListener socketListener;

    /**
     * Starts one listener and keeps it until stopKeepAlive; further calls while it exists do
     * nothing. Each command id it reports is passed to ErrorNotifier.showError.
     */
    public static void initKeepAlive() {
        if (socketListener == null) {
            socketListener = new SocketListener(new SocketListener.CommandListener() {
                @Override
                public void onCommand(int commandId) {
                    ErrorNotifier.showError(commandId);
                }
            });
            socketListener.startListening();
        }
    }

    public static void setCameraIds(List<String> ids) {
        setCameraList(ids);
    }

    public static void stopKeepAlive() {
        if (socketListener != null) {
            socketListener.stopListening();
            socketListener = null;
        }
    }

    /**
     * Pre-increments, then wraps by the array length: with four ids and index 3, the next call
     * gives index 0. The modulo also brings the index back into range after setCameraList installs
     * a shorter array.
     */
    public static String nextCameraId() {
        cameraIndex = (++cameraIndex) % cameraIds.length;
        return cameraIds[cameraIndex];
    }

    /**
     * These three wrappers are the hooks that the Wi-Fi monitor and the check thread call; each
     * forwards to the matching handle method.
     */
    public static void onWifiChangedCallback() {
        handleWifiChanged();
    }

    public static void onApiFailedCallback() {
        handleApiFailed();
    }

    public static void onApiSucceededCallback() {
        handleApiSucceeded();
    }

    /**
     * Only the exact string "1" counts as enabled; null and any other value do not.
     */
    public static boolean isCrossLineEnabled() {
        return crossLine != null && crossLine.equals("1");
    }

    public static void resetCrossLine() {
        crossLine = "0";
        saveCrossLine(crossLine);
    }

    /**
     * Stored per device code in a local settings file rather than read from the device. A missing
     * entry defaults to "1", so the feature is on until resetCrossLine stores "0".
     */
    public static void loadCrossLine() {
        SharedPreferences preferences = AppHolder.getApplication().getSharedPreferences("local_setting_" + DeviceConfig.getCode(), Context.MODE_PRIVATE);
        crossLine = preferences.getString("cross_line", "1");
    }

    public static void saveCrossLine(String value) {
        SharedPreferences preferences = AppHolder.getApplication().getSharedPreferences("local_setting_" + DeviceConfig.getCode(), Context.MODE_PRIVATE);
        // A null value is ignored, so the stored value stays as it was.
        if (value != null) {
            preferences.edit().putString("cross_line", value).apply();
        }
    }

    /**
     * Saves the SSID and passphrase gathered by the check thread under the device code; before a
     * check has run, both may still be null.
     */
    public static void saveSsidPassword() {
        DrHelper.saveWifiInfo(DeviceConfig.getCode(), dvrSsid, dvrPassword);
    }

    public static boolean isConnecting() {
        return connectState == DrHelper.ConnectState.CONNECTING;
    }

    public static boolean isConnected() {
        return connectState == DrHelper.ConnectState.CONNECTED;
    }

    public static boolean isDisconnecting() {
        return connectState == DrHelper.ConnectState.DISCONNECTING;
    }

    public static boolean isDisconnected() {
        return connectState == DrHelper.ConnectState.DISCONNECTED;
    }

    /**
     * Stays -1 until saveCurrentNetworkId runs on a successful connect. handleWifiChanged compares
     * it with the current network id to tell a reconnect to the same network from a switch.
     */
    public static int wifiNetworkId = -1;

    public static void saveCurrentNetworkId() {
        saveNetworkId(
                wifiNetworkId = WifiUtils.getInstance().getNetworkId());
    }

    public static void saveNetworkId(int id) {
        SharedPreferences preferences = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
        preferences.edit().putInt("SP_NETWORK_ID", id).apply();
    }

    /**
     * Returns the stored id only while WifiUtils still reports it as a configured network.
     * Otherwise it resets the stored value to -1, so the stale id is not tried again.
     */
    public static int getSavedNetworkId() {
        SharedPreferences preferences = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
        int id = preferences.getInt("SP_NETWORK_ID", -1);
        if (WifiUtils.getInstance().hasConfiguredNetwork(id)) {
            return id;
        }
        saveNetworkId(-1);
        return -1;
    }

    /**
     * Status 20 sets recording and 21 clears it, and both refresh DrNotifier. Any other status
     * changes nothing, skips the refresh and returns false.
     */
    public static boolean handleRecordStatus(int status) {
        boolean handleResult = true;
        switch (status) {
            case 20:
                recordStatus = 1;
                break;
            case 21:
                recordStatus = 0;
                break;
            default:
                handleResult = false;
                break;
        }
        if (handleResult) {
            DrNotifier.refresh();
        }
        return handleResult;
    }

    public static boolean isRecording() {
        return recordStatus == 1;
    }

    /**
     * hasPendingConnect reports whether this is set, and cancelPendingConnect removes it from
     * mainHandler; disconnect and handleWifiChanged both consult it.
     */
    public static Runnable pendingConnectTask;

    public synchronized static void cancelPendingConnect() {
        if (pendingConnectTask != null) {
            mainHandler.removeCallbacks(pendingConnectTask);
            pendingConnectTask = null;
        }
    }

    public static Runnable delayDisconnectTask;

    public synchronized static void cancelDelayDisconnect() {
        // The task is removed from mainHandler and the reference is cleared, so a later start or
        // cancel never sees a stale task.
        if (delayDisconnectTask != null) {
            Log.d("DeviceKit", "stopDelayDisConnect");
            mainHandler.removeCallbacks(delayDisconnectTask);
            delayDisconnectTask = null;
        }
    }

    /**
     * Cancels any earlier timer first, so only the latest delay counts. When it fires, disconnect
     * runs on mainHandler's thread, unless a same-network reconnect in handleWifiChanged cancels
     * it before then.
     */
    public static synchronized void startDelayDisconnect(long delay) {
        cancelDelayDisconnect();
        Log.d("DeviceKit", "startDelayDisConnect");
        delayDisconnectTask = new Runnable() {
            @Override
            public void run() {
                Log.d("DeviceKit", "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };
        mainHandler.postDelayed(delayDisconnectTask, delay);
    }

    public static synchronized boolean hasPendingConnect() {
        return pendingConnectTask != null;
    }

    public static void startRecording(final ResultCallback<BaseResponse> callback) {
        ApiRequests.getCardStatus(new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse obj) {
                // A value > 0 goes on to startRecording, and its success sets the camera count to 1.
                // Otherwise the caller gets -2001.
                if (obj.value > 0) {
                    ApiRequests.startRecording(new ResultCallback<BaseResponse>() {
                        @Override
                        public void onError(int status, String errorMessage) {
                            callback.onError(status, errorMessage);
                        }

                        @Override
                        public void onSuccess(BaseResponse obj) {
                            setCameraCount(1);
                            callback.onSuccess(obj);
                        }
                    });
                } else {
                    ErrorNotifier.showError(-100);
                    callback.onError(-2001, "Start Record Failed");
                }
            }

            @Override
            public void onError(int status, String errorMessage) {
                // On error the caller's callback goes straight to startRecording, and the camera
                // count is left unchanged.
                ApiRequests.startRecording(callback);
                Log.d("DeviceKit", "GetSdCardStatus Failed:" + errorMessage);
            }
        });
    }

    /**
     * Returns hasCamera for the new count: 1 gives true, 0 gives false.
     */
    public static boolean setCameraCount(int count) {
        cameraCount = count;
        return hasCamera();
    }

    public static boolean hasCamera() {
        return cameraCount > 0;
    }

    /**
     * Synchronized so that state changes from the check thread and from Wi-Fi callbacks are
     * applied one at a time. DrHelper is notified on every call, even when the state does not
     * change.
     */
    public static synchronized void setConnectState(DrHelper.ConnectState state) {
        Log.d("DeviceKit", "setState:" + state);
        connectState = state;
        DrHelper.onConnectStateChanged(state);
    }

    public static void setCameraList(List<String> list) {
        if (list.size() != 0) {
            cameraIds = list.toArray(new String[list.size()]);
        }
    }

    /**
     * Copies each setting out of stringCache by its numeric key, then reloads crossLine from local
     * preferences, since that value does not come from the device. Does nothing when deviceInfo is
     * null.
     */
    public static void refreshDeviceInfo() {
        if (deviceInfo != null) {
            soundIndicator = deviceInfo.stringCache.get(2007);
            recordMode = deviceInfo.stringCache.get(2012);
            videoResolution = deviceInfo.stringCache.get(2002);
            photoResolution = deviceInfo.stringCache.get(1002);
            wdr = deviceInfo.stringCache.get(2004);
            timestamp = deviceInfo.stringCache.get(2008);
            gsensor = deviceInfo.stringCache.get(2011);
            loopingVideo = deviceInfo.stringCache.get(2003);
            moviePark = deviceInfo.stringCache.get(3038);
            moveObserve = deviceInfo.stringCache.get(2006);
            parkGuardFps = deviceInfo.stringCache.get(3040);
            parkGuardTime = deviceInfo.stringCache.get(3041);
            soundPrompt = deviceInfo.stringCache.get(3042);

            upsideDown = deviceInfo.stringCache.get(6001);
            volume = deviceInfo.stringCache.get(6002);
            voiceRec = deviceInfo.stringCache.get(6003);
            adas = deviceInfo.stringCache.get(6004);
            item6010 = deviceInfo.stringCache.get(6010);
            item6011 = deviceInfo.stringCache.get(6011);
            item6012 = deviceInfo.stringCache.get(6012);
            item6013 = deviceInfo.stringCache.get(6013);
            item6014 = deviceInfo.stringCache.get(6014);
            loadCrossLine();
        }
    }


    /**
     * Probes the stream type and saves the network id before setting CONNECTED. Listeners reacting
     * to CONNECTED therefore see the stored stream choice, and handleWifiChanged compares against
     * the new id. QuateRioManager is started only when the net_bridge preference enables it,
     * posted to mainHandler with a one-second delay.
     */
    public static void handleApiSucceeded() {
        DrHelper.appendLog(getStringRes(R.string.connecting_dvr_succeed));
        Log.d("DeviceKit", "onCheckAPISucceeded");
        checkRtspSupport();
        saveCurrentNetworkId();
        setConnectState(DrHelper.ConnectState.CONNECTED);
        DrHelper.getCallback().onCheckSucceeded();
        initKeepAlive();
        SharedPreferences preferences = AppHolder.getApplication().
                getSharedPreferences("net_bridge_" + AppConstants.appName, Context.MODE_PRIVATE);
        if (preferences.getBoolean("enable_net_bridge", false)) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QuateRioManager.getInstance().start();
                }
            }, 1000L);
        }

    }

    /**
     * Every failed check ends in a full disconnect, which also moves CONNECTING to DISCONNECTED.
     */
    public static void handleApiFailed() {
        DrHelper.appendLog(getStringRes(R.string.connecting_dvr_failed));
        Log.d("DeviceKit", "onCheckAPIFailed");
        disconnect();
    }

    /**
     * 处理网络状态改变之后的通知消息
     */
    public static void handleWifiChanged() {
        if (WifiUtils.getInstance().isWifiConnected()) {
            DrHelper.appendLog(getStringRes(R.string.wifi_changed_connected));
            boolean sameNetwork = wifiNetworkId == WifiUtils.getInstance().getNetworkId();
            if (isConnected()) {
                if (sameNetwork) {
                    Log.d("DeviceKit", "Wifi is connect NOW, try remove delay disable action");
                    cancelDelayDisconnect();
                } else {
                    Log.d("DeviceKit", "This is from WiFi reconnect, but the SSID is changed, so disconnect NOW!");
                    ToastUtils.postShowToastText("连接已断开，请重新连接");
                    disconnect();
                }
                return;
            }
            boolean pendingConnect = hasPendingConnect();
            boolean restartCheck = sameNetwork && pendingConnect;
            DrHelper.appendLog(getFormattedString(R.string.wifi_changed_connected_ext,
                    sameNetwork, pendingConnect));
            if (restartCheck) {
                cancelPendingConnect();
                refreshDvrIp();
            }
        } else {
            DrHelper.appendLog(getStringRes(R.string.wifi_changed_disconnected));
            if (!hasPendingConnect()) {
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false >> disConnect");
                if (isConnected()) {
                    startDelayDisconnect(10000);
                } else {
                    disconnect();
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so call this on a thread that has one,
     * such as the main thread, before anything schedules or cancels delayed tasks.
     */
    public static void createHandler() {
        mainHandler = new Handler();
    }

}
