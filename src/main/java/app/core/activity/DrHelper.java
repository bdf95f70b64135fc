/*
 * Static hub for the device link. It holds a pluggable DrHandler with device-specific behaviour,
 * two shared text logs, connection-state broadcasts and per-device Wi-Fi credential storage.
 * getCallback returns the registered handler, or a fresh DrHandler with no overrides, so callers
 * never get null. onConnectStateChanged saves or clears the connected device code, then sends a
 * local STATE_CHANGED broadcast carrying the state name, which parseState turns back into a
 * ConnectState. The logs grow until clearLogs or logDeviceInfo truncates them.
 */
package app.core.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.dr.novatek.wh.R;

import app.core.receiver.poi.DefaultPoiReader;
import app.core.receiver.poi.FallbackPoiReader;
import app.core.receiver.poi.NtPoiReader;
import app.media.gps.PoiInfo;
import app.core.receiver.poi.TsPoiReader;
import app.dr.util.AppHolder;
import app.dr.util.DateUtil;
import app.dr.util.SpUtils;
import app.dr.util.ToastUtils;
import app.dr.util.WifiUtils;
import app.player.PlayerOptions;
import media.download.MediaCallback;

import java.util.List;

public class DrHelper {
    public static final String STATE_CHANGED = "DrHelper.STATE_CHANGED";
    /**
     * Written by setCallback and read through getCallback, which substitutes a default handler
     * while this is null.
     */
    public static DrHandler callback;
    public static StringBuffer logBuffer = new StringBuffer();
    public static StringBuffer debugBuffer = new StringBuffer();

    /**
     * Constants travel as their name() string in broadcast extras, and parseState maps them back
     * with valueOf. Renaming a constant therefore changes what receivers can parse.
     */
    public enum ConnectState {
        IDLE, CONNECTING, CONNECTED, CONNECT_FAILED, DISCONNECTING, DISCONNECTED, REJECTED_BY_TIMA
    }

    public enum SettingsStatus {
        SETTINGS_STATUS_ING, SETTINGS_STATUS_ERROR, SETTINGS_STATUS_DONE
    }

    /**
     * Base handler with neutral defaults: queries report false, "", 0 or null. Most
     * callback-taking commands answer at once through onFinished or onMessage, so a caller waiting
     * on the callback still continues. Subclasses override only what a device supports.
     * getCallback instantiates this class directly when no handler is set.
     */
    public abstract static class DrHandler {
        //显示调试日志开关
        public boolean debugEnabled = false;

        /**
         * Unless overridden, every remote path gets the same default options, whatever the path.
         */
        public PlayerOptions createMediaSource(String remotePath){
            return PlayerOptions.createDefaults();
        }

        /**
         * The default reports an error, so callers that check it see settings as unavailable.
         */
        public SettingsStatus getSettingsStatus() {
            return SettingsStatus.SETTINGS_STATUS_ERROR;
        }

        public PlayerOptions getPreviewSource(){
            return PlayerOptions.createLive();
        }

        /**
         * Only type is used. The default queryRemoteInfo does nothing, so callback is never called
         * unless it is overridden.
         */
        public void queryRemoteList(int type, int total, int pageSize, int p4, MediaCallback callback){
            queryRemoteInfo(type, callback);
        }

        public void queryRemoteInfo(int type, MediaCallback callback) {
        }

        /**
         * Fails at once with the text "Not support!" instead of completing without a reply.
         */
        public void loadEventVideos(MediaCallback callback) {
            callback.onError("Not support!");
        }

        public boolean shouldAutoDownloadEvents() {
            return true;
        }

        public boolean isCheckingAllowed() {
            return true;
        }

        public boolean isRecording() {
            return false;
        }

        public boolean isStreaming() {
            return false;
        }

        public void onStart() {
        }

        public boolean isMediaPlaying() {
            return false;
        }

        public void stopMedia() {
        }

        public void clearRecordState() {
        }

        public void init() {
        }

        /**
         * loadSettings, reconnect and startPlayback all complete immediately by default, with no
         * device work.
         */
        public void loadSettings(ConnectCallback callback) {
            callback.onFinished();
        }

        public void reconnect(ConnectCallback callback) {
            callback.onFinished();
        }

        public void startPlayback(ConnectCallback callback) {
            callback.onFinished();
        }

        /**
         * takePhoto, switchCamera, stopRecord and registerConnectCallback reply at once with
         * onMessage(null).
         */
        public void takePhoto(ConnectCallback connectCallback) {
            connectCallback.onMessage(null);
        }

        public void switchCamera(ConnectCallback connectCallback) {
            connectCallback.onMessage(null);
        }

        public void stopRecord(ConnectCallback connectCallback) {
            connectCallback.onMessage(null);
        }

        /**
         * Unlike the other commands, this one replies with the text "Not support" rather than
         * null.
         */
        public void switchStorage(int mode, ConnectCallback connectCallback) {
            connectCallback.onMessage("Not support");
        }

        public boolean isModeSupported(int mode) {
            return false;
        }

        public boolean isPausedByHome() {
            return false;
        }

        public void connect(ConnectCallback callback) {
            callback.onFinished();
        }

        public void registerConnectCallback(ConnectCallback callback) {
            callback.onMessage(null);
        }

        public boolean isIdle() {
            return false;
        }

        public boolean isStopped() {
            return false;
        }

        public void pausePreview() {
        }

        public void onResume() {
        }

        public void startCustomPlay(Activity activity) {
        }

        public boolean isPreviewing() {
            return false;
        }

        public boolean isQuateRioSupported() {
            return false;
        }

        public String normalizeName(String name) {
            return name;
        }

        /**
         * Returns 0 unless overridden.
         */
        public int deleteRemoteFile(String path, int type) {
            return 0;
        }

        public String getSettingKey(int cmd) {
            return null;
        }

        public boolean isRemoteEnabled() {
            return false;
        }

        /**
         * The return type is boxed, so the default null (no state) is distinct from true and
         * false.
         */
        public Boolean getMicState() {
            return null;
        }

        public Boolean getEventFlagState() {
            return null;
        }

        public boolean isCustomPlayEnabled() {
            return false;
        }

        public void updateSwitchState(String response) {
        }

        public boolean isDisconnected() {
            return false;
        }

        public boolean isConnectFailed() {
            return false;
        }

        public String getAddress() {
            return "";
        }

        public String getDeviceId() {
            return "";
        }

        /**
         * Defaults to the device id, so overriding getDeviceId also changes the key, and
         * getSettingsName follows it too.
         */
        public String getKey() {
            return getDeviceId();
        }

        public boolean isSettingsValid() {
            return true;
        }

        public void onProgress(){}

        public void onCheckSucceeded() {
        }

        public void onDisconnect() {
        }

        public void stopPlayback() {
        }

        public void release() {
        }

        public void clearCache() {
        }

        public int getImageLoaderConfig() {
            return 3;
        }

        public boolean isSelectAllSupported() {
            return true;
        }

        public void setLiveActive(boolean enable) {
        }

        public boolean isCodecSupported(int codec) {
            return false;
        }
        //从码流文件中读取点位信息
        public List<PoiInfo> getPoiList(String filePath) {
            // Reader choice: an empty path gives null. A path ending in "ts" in any case uses
            // TsPoiReader, whatever the chip. NT9X and NTFF chips try NtPoiReader, then
            // FallbackPoiReader when that returns null. Every other chip uses DefaultPoiReader.
            // The "ts" test looks only at the last two characters. Example: "clip.TS" lowercases
            // to "clip.ts" and goes to TsPoiReader.
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }
            if (filePath.toLowerCase().endsWith("ts")) {
                return TsPoiReader.read(filePath);
            }
            if (isNt9xOrNtff()) {
                List<PoiInfo> poiList = NtPoiReader.read(filePath);
                if (poiList == null) {
                    poiList = FallbackPoiReader.read(filePath);
                }
                return poiList;
            } else {
                return DefaultPoiReader.read(filePath);
            }
        }

        public boolean isNt9xOrNtff() {
            // Exact, case-sensitive match against the chip string cached in DeviceConfig. An empty
            // chip gives false.
            String chip =  DeviceConfig.getIcChip();
            if (!TextUtils.isEmpty(chip)) {
                switch(chip) {
                    case "NT9X":
                    case "NTFF":
                        return true;
                }
            }
            return false;
        }

        public int getPageSize() {
            return 0;
        }

        public void setPaused(boolean mute) {
        }

        public boolean needsRefresh() {
            return false;
        }

        public void showDebugInfo() {
            // Each call flips the flag and shows a toast with the new state.
            debugEnabled = !debugEnabled;
            String info = "Debug " + (debugEnabled ? "enable" : "disable");
            ToastUtils.showToastText(info);
        }

        public boolean isRecordPending() {
            return false;
        }

        public boolean isBusy() {
            return false;
        }

        /**
         * openMedia and openDrMediaList both open MediaListActivity at goto_page 0 and differ only
         * in the local_mode extra.
         */
        public void openMedia(Context context) {
            Intent intent = new Intent(context, MediaListActivity.class);
            intent.putExtra("goto_page", 0);
            intent.putExtra("local_mode", true);
            context.startActivity(intent);
        }

        public void openDrMediaList(Context context) {
            Intent intent = new Intent(context, MediaListActivity.class);
            intent.putExtra("goto_page", 0);
            intent.putExtra("local_mode", false);
            context.startActivity(intent);
        }

        public void openLocalGallery(Context context) { openMedia(context); }
        public void connect() {}
        public void disconnect() {}
        public boolean isConnected() { return false; }
        public boolean isConnecting() { return false; }
        /**
         * These default aliases delegate to the primary query, so overriding isConnected,
         * isConnecting, isConnectFailed or isRecording also changes them.
         */
        public boolean isDeviceConnected() { return isConnected(); }
        public boolean isDeviceActive() { return isConnecting(); }
        public boolean isConnectionFailed() { return isConnectFailed(); }
        public String getSettingsName() { return getDeviceId(); }
        public boolean isRecordingActive() { return isRecording(); }
        public boolean shouldFinishOnHome() { return false; }
        public boolean shouldExitOnHomePause() { return false; }
        public boolean isActive() { return false; }
        public boolean hasMultipleStorage() { return false; }
        public boolean isCustomSourceEnabled() { return false; }
        public boolean isDualCamera() { return false; }
        public boolean isCrossLinesOn() { return false; }
        public void disableLine() {}
        public String getPreviewUrl() { return ""; }
        public void openSettings(Activity activity) {}
        public void setRecordingState(int state) {}
        public boolean handleNotify(int code) { return false; }
        public void handleConnected() {}
        public void setDebugEnabled(boolean enable) { debugEnabled = enable; }
        public void unregisterHelper() {}
        public void startRecordAsync() {}
        public int getMode() { return 0; }
        public boolean isDisconnecting() { return false; }
        public boolean hasSdCard() { return false; }
        public boolean hasCamera() { return false; }
        public boolean setCameraCount(int count) { return false; }
        public void refreshState() {}
    }

    /**
     * Only onFinished must be implemented. The other hooks default to doing nothing.
     */
    public static abstract class ConnectCallback {
        public abstract void onFinished();

        public void onFailed() {
        }

        public void onConnected() {
        }

        public void onMessage(String msg) {
        }
    }

    /**
     * Each line is prefixed with the current time and ends with a newline.
     */
    public static void appendLog(String line) {
        logBuffer.append(DateUtil.currentTime());
        logBuffer.append(line);
        logBuffer.append("\n");
    }

    /**
     * Debug lines carry a ">>" prefix and no timestamp, unlike appendLog lines.
     */
    public static void appendDebug(String debug) {
        debugBuffer.append(">>");
        debugBuffer.append(debug);
        debugBuffer.append("\n");
    }

    public static void logDeviceInfo() {
        // Both buffers are cleared first, so each call starts a fresh log. The log then gets a
        // date, the hard-coded version string, brand and model, a blank line and the Wi-Fi state
        // line.
        clearLogs();
        logBuffer.append(DateUtil.currentDate());
        int versionCode = 66;
        String versionName = "1.0.66";
        logBuffer.append(versionName + "(" + versionCode + ")\n");
        logBuffer.append(DateUtil.getBrandModel() + "\n");
        logBuffer.append("\n");
        appendLog(getString(R.string.wifi_network_active) + WifiUtils.getInstance().isWifiActive());
    }

    /**
     * Appends connection diagnostics without clearing anything, so they follow whatever the log
     * already holds.
     */
    public static void logConnectInfo(String address) {
        appendLog(getString(R.string.ready_to_connect_dvr));
        appendLog(getString(R.string.current_wifi_ssid) + WifiUtils.getInstance().getSsid());
        appendLog(getString(R.string.wifi_ip) + WifiUtils.getInstance().getLocalIpAddress());
        appendLog(getString(R.string.wifi_gateway) + WifiUtils.getInstance().getGatewayAddress());
        appendLog(getString(R.string.dvr_default_ip) + address);
    }

    /**
     * setLength(0) truncates the existing buffers rather than replacing them, so the same objects
     * stay in use.
     */
    public synchronized static void clearLogs() {
        logBuffer.setLength(0);
        debugBuffer.setLength(0);
    }

    /**
     * Returns null when the intent lacks the extra or holds a name that matches no constant.
     * valueOf(null) and an unknown name both throw, and the catch absorbs both. Example:
     * "CONNECTED" gives CONNECTED, but "connected" gives null because valueOf is case-sensitive.
     */
    public static ConnectState parseState(Intent intent) {
        try {
            String state = intent.getStringExtra("state");
            return ConnectState.valueOf(state);
        } catch (Exception e) {
            return null;
        }
    }

    private final static String SP_CONNECTED = "dvr_connected";
    public static synchronized void saveConnectedDvr(String connected) {
        SpUtils.getDefault().putString(SP_CONNECTED, connected);
    }

    public static void onConnectStateChanged(ConnectState state) {
        // Only CONNECTED and DISCONNECTED touch the saved device. Every other state is only
        // broadcast. A null state throws at the switch before any broadcast.
        switch (state) {
            case CONNECTED:
                saveConnectedDvr(DeviceConfig.getCode());
                break;
            case DISCONNECTED:
                saveConnectedDvr(null);
                break;
        }
        Intent intent = buildStateIntent(state);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(intent);
    }

    public static Intent buildStateIntent(ConnectState state) {
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra("state", state.name());
        return intent;
    }

    public static String getString(int resId) {
        return AppHolder.getApplication().getString(resId);
    }

    public static boolean isSavedNetworkActive() {
        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
        // When no id was saved, -1 is passed on, and WifiUtils decides what that means.
        int wifiId = sp.getInt("SP_NETWORK_ID", -1);
        return WifiUtils.getInstance().hasConfiguredNetwork(wifiId);
    }

    private static final String SP_START = "dr_";
    public synchronized static void saveWifiInfo(String deviceCode, String ssid, String psd) {
        // This variant always broadcasts when the stored entry changes.
        saveWifiInfoAndNotify(deviceCode, ssid, psd, true);
    }
    /**
     * Stores "ssid:psd:time" under the device code. A null ssid or psd becomes "". The entry is
     * rewritten only when the SSID or password differs, and the old timestamp is ignored in the
     * comparison. Example: stored "Cam:1234:T" with new values "Cam" and "1234" means no write and
     * no broadcast. With psd "abcd" the entry is rewritten with a fresh time and broadcast when
     * notify is true. Values containing ':' never split into exactly three parts, so they always
     * count as changed.
     */
    public synchronized static void saveWifiInfoAndNotify(String deviceCode, String ssid, String psd, boolean notify) {
        if (null == ssid) {
            ssid = "";
        }
        if (null == psd) {
            psd = "";
        }
        Application app = AppHolder.getApplication();
        SharedPreferences sp = app.getSharedPreferences(SP_START + "wifi", Context.MODE_PRIVATE);
        // the stored entry is read and written under deviceCode
        String dvrWifi = sp.getString(deviceCode, null);
        boolean changed = true;
        if (!TextUtils.isEmpty(dvrWifi)) {
            String[] strs = dvrWifi.split(":");
            if (strs.length == 3 && strs[0].equals(ssid) && strs[1].equals(psd)) {
                changed = false;
            }
        }
        if (changed) {
            String data = ssid + ":" + psd + ":" + System.currentTimeMillis();
            sp.edit().putString(deviceCode, data).apply();
            if (notify) {
                Intent intent = new Intent("com.quarero.carnet.ACTION_DR_WIFI_CHANGED");
                LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(intent);
            }
        }
    }

    private static final String SP_ADVANCE_WIFI = "connect_wifi_advacne";
    private static final String KEY_ADVANCE_WIFI = "advance";
    public static boolean isAdvanceWifi() {
        // Returns false until setAdvanceWifi has stored a value.
        return AppHolder.getApplication().getSharedPreferences(SP_ADVANCE_WIFI,
                Context.MODE_PRIVATE).getBoolean(KEY_ADVANCE_WIFI, false);
    }

    public static void setAdvanceWifi(boolean advance) {
        AppHolder.getApplication().getSharedPreferences(SP_ADVANCE_WIFI,
                Context.MODE_PRIVATE).edit().putBoolean(KEY_ADVANCE_WIFI, advance).apply();
    }

    public synchronized static DrHandler getCallback() {
        // The fallback handler is created anew on every call and not stored, so state set on it,
        // such as debugEnabled, is lost by the next call.
        if (null == callback) {
            return new DrHandler() {
            };
        }
        return callback;
    }

    public synchronized static void setCallback(DrHandler callback) {
        DrHelper.callback = callback;
    }

    public static String getLog() {
        return logBuffer.toString();
    }

    public static String getDebugLog() {
        return debugBuffer.toString();
    }
}
