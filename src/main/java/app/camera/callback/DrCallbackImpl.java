/*
 * Implements the DrHandler operations for this camera on top of ApiRequests and the shared static
 * state held in DeviceConnector. The connect, reconnect, recording, photo and playback flows pass
 * through switchToModeZero, switchToModeOne or switchToModeTwo. These skip the request when
 * DeviceConnector already reports that mode; otherwise they pause on dual-camera setups and then
 * call setModeWithCallback, which records networkMode. Each step in a chain of nested
 * ResultCallback and ConnectCallback objects starts the next step only on success and turns errors
 * into ConnectCallback.onMessage. onCheckSucceeded starts a heartbeat poller, and onDisconnect
 * stops it.
 */
package app.camera.callback;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.novatek_wh.eyes.setting.activity.SettingsActivity;
import com.quarero.dr.novatek.wh.R;

import app.player.PlayerOptions;
import app.dr.util.AppHolder;
import app.dr.util.CommonUtil;
import app.dr.util.ToastUtils;
import app.device.net.ErrorNotifier;
import app.device.net.Poller;
import app.device.net.ResultCallback;
import dvr.protocol.response.BaseResponse;
import dvr.protocol.response.FileItem;
import dvr.protocol.response.FileListResponse;
import app.core.activity.DrHelper;
import app.core.activity.DrHelper.ConnectCallback;
import app.core.activity.DrHelper.DrHandler;
import app.core.activity.DrHelper.SettingsStatus;
import media.download.MediaCallback;
import app.config.AppConstants;
import app.config.PlayerOptionsFactory;
import app.net.ApiRequests;
import app.net.DeviceConnector;

import java.util.ArrayList;
import java.util.List;

public class DrCallbackImpl  extends DrHandler {
    @Override
    public void unregisterHelper() {
        // The fully qualified name selects app.camera.callback.DrHelper from this package, not the
        // imported app.core.activity.DrHelper.
        app.camera.callback.DrHelper.unregisterIfInitialized();
    }

    @Override
    public void disableLine() {
        DeviceConnector.resetCrossLine();
    }

    @Override
    public void reconnect(final ConnectCallback callback) {
        // Both outcomes continue into resumeLiveView. On error, cardStatus keeps its previous
        // value.
        ApiRequests.getCardStatus(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int errnum, String errmsg) {
                refreshState();
                resumeLiveView(callback);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                // The fresh card status is stored before refreshState and the resumeLiveView chain
                // run, so those steps see the new value.
                DeviceConnector.cardStatus = result.value;
                refreshState();
                resumeLiveView(callback);
            }
        });
    }

    @Override
    public void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void switchCamera(final ConnectCallback callback) {
        // selectCamera receives DeviceConnector.nextCameraId() as its argument. A failure is
        // reported only as onMessage with the error text.
        ApiRequests.selectCamera(DeviceConnector.nextCameraId(), new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int errnum, String errmsg) {
                callback.onMessage(errmsg);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                callback.onFinished();
            }
        });
    }

    @Override
    public Boolean getMicState() {
        // Only the exact string "1" counts as on; null or any other value gives false.
        // updateSwitchState writes this same field.
        return "1".equals(DeviceConnector.soundIndicator);
    }

    @Override
    public void onCheckSucceeded() {
        // On each poll a heartbeat is sent with a sync callback, and the response is not read.
        // onDisconnect calls Poller.stop to end the polling.
        Poller.start(new Poller.PollListener() {
            @Override
            public void onPoll() {
                ApiRequests.getHeartbeat(ResultCallback.createSync());
            }
        });
    }

    @Override
    public boolean isRecording() {
        return DeviceConnector.isRecording();
    }

    @Override
    public void connect(final ConnectCallback callback) {
        // Only an inserted card is queried. A positive card status switches to mode 2; zero or
        // less shows error -100 and a fixed message.
        if (DeviceConnector.isCardInserted()) {
            ApiRequests.getCardStatus(new ResultCallback<BaseResponse>() {
                @Override
                public void onError(int errnum, String errmsg) {
                    callback.onMessage(errmsg);
                }

                @Override
                public void onSuccess(BaseResponse result) {
                    if (result.value > 0) {
                        switchToModeTwo(new ConnectCallback() {
                            @Override
                            public void onMessage(String message) {
                                // A failed switch to mode 2 shows a toast and also forwards the
                                // message, so the toast appears whatever callback does with
                                // onMessage.
                                ToastUtils.showToastText(AppHolder.getApplication().getString(R.string.switch_mode_failed));
                                callback.onMessage(message);
                            }

                            @Override
                            public void onFinished() {
                                callback.onFinished();
                            }
                        });
                        return;
                    }

                    ErrorNotifier.showError(-100);
                    callback.onMessage(AppHolder.getApplication().getString(R.string.can_not_get_sdcard_info));
                }
            });
            return;
        }

        // Without a card the caller gets a null message before error -100 is shown; the card
        // branch shows the error first.
        callback.onMessage(null);
        ErrorNotifier.showError(-100);
    }

    @Override
    public void startRecordAsync() {
        // After mode 1, the recording start uses an async callback whose result is not read here.
        // Only onFinished is overridden, so a failed switch falls to ConnectCallback's own
        // onMessage.
        if (DeviceConnector.isCardInserted()) {
            switchToModeOne(new ConnectCallback() {
                @Override
                public void onFinished() {
                    DeviceConnector.startRecording(ResultCallback.createAsync());
                }
            });
        } else {
            // Without a card nothing is sent, and there is no caller callback to notify, so the
            // only trace is a debug log.
            Log.d("DrCallbackImpl", "startRecordAsync:SD not ready");
        }
    }

    @Override
    public int getMode() {
        // Dual-camera setups report 2 and all others report 3. The value does not read
        // DeviceConnector.networkMode.
        return isDualCamera() ? 2 : 3;
    }

    public void switchToModeTwo(ConnectCallback callback) {
        // When the mode is already active, onFinished runs synchronously with no request, so
        // callback may run before this method returns.
        if (DeviceConnector.isModeTwo()) {
            callback.onFinished();
        } else {
            // waitIfNeeded may block the calling thread for 200 ms before the mode request is
            // sent.
            waitIfNeeded();
            setModeWithCallback(2, callback);
        }
    }

    @Override
    public void disconnect() {
        DeviceConnector.disconnect();
    }

    @Override
    public void loadSettings(final DrHelper.ConnectCallback callback) {
        // Both outcomes refresh state; an error is passed on through onMessage.
        ApiRequests.stopLiveView(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int errnum, String errmsg) {
                refreshState();
                callback.onMessage(errmsg);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                refreshState();
                callback.onFinished();
            }
        });
    }

    @Override
    public void connect() {
        // This no-argument overload only opens the DeviceConnector link. The card check and mode
        // switch happen in connect(ConnectCallback).
        DeviceConnector.connect();
    }

    @Override
    public void takePhoto(final ConnectCallback callback) {
        // When a camera is present, only a photo is taken while recording, and its error reports a
        // null message.
        if (DeviceConnector.isCardInserted()) {
            // hasCamera chooses between capturing during recording and the card-status, mode-0 and
            // capture sequence in the else branch.
            if (DeviceConnector.hasCamera()) {
                ApiRequests.captureWhileRecording(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onError(int errnum, String errmsg) {
                        callback.onMessage(null);
                    }

                    @Override
                    public void onSuccess(BaseResponse result) {
                        callback.onFinished();
                    }
                });
            } else {
                ApiRequests.getCardStatus(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onError(int errnum, String errmsg) {
                        Log.d("DrCallbackImpl", "GetSdCardStatus Failed:" + errmsg);
                        callback.onMessage(errmsg);
                    }

                    @Override
                    public void onSuccess(BaseResponse result) {
                        // onFailed fires before the switch even if the switch later succeeds. The
                        // success path then takes the photo and switches back to mode 1, ending in
                        // onFinished and onConnected, so callers see onFailed followed by
                        // onFinished.
                        if (result.value > 0) {
                            callback.onFailed();
                            switchToModeZero(new ConnectCallback() {
                                @Override
                                public void onFinished() {
                                    captureThenRestoreMode(callback);
                                }

                                @Override
                                public void onMessage(String message) {
                                    // A failed switch to mode 0 still ends with onConnected, as
                                    // both paths of setDefaultMode do. So once onFailed fires in
                                    // this branch, the caller always later receives onConnected.
                                    callback.onMessage(message);
                                    callback.onConnected();
                                }
                            });
                            return;
                        }

                        // A card status of zero or less shows error -100 before the null message,
                        // the reverse of the order used when no card is inserted.
                        ErrorNotifier.showError(-100);
                        callback.onMessage(null);
                    }
                });
            }
            return;
        }

        callback.onMessage(null);
        ErrorNotifier.showError(-100);
    }

    @Override
    public int deleteRemoteFile(String url, int type) {
        // The response returned by deleteFile is mapped to 1 when isOk reports success and to -1
        // otherwise.
        return ApiRequests.deleteFile(url, ResultCallback.createSync()).isOk() ? 1 : -1;
    }

    @Override
    public boolean isConnected() {
        return DeviceConnector.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return DeviceConnector.isConnecting();
    }

    @Override
    public boolean isDisconnected() {
        return DeviceConnector.isDisconnected();
    }

    @Override
    public boolean isDisconnecting() {
        return DeviceConnector.isDisconnecting();
    }

    @Override
    public boolean isIdle() {
        return !DeviceConnector.hasCamera();
    }

    @Override
    public boolean isStopped() {
        return !DeviceConnector.hasCamera();
    }

    @Override
    public SettingsStatus getSettingsStatus() {
        return DeviceConnector.settingsStatus;
    }

    @Override
    public void startPlayback(final ConnectCallback callback) {
        if (DeviceConnector.isCardInserted()) {
            // Errors from either the mode switch or the recording start reach callback as
            // onMessage text.
            switchToModeOne(new ConnectCallback() {
                @Override
                public void onFinished() {
                    DeviceConnector.startRecording(new ResultCallback<BaseResponse>() {
                        @Override
                        public void onError(int errnum, String errmsg) {
                            callback.onMessage(errmsg);
                        }

                        @Override
                        public void onSuccess(BaseResponse result) {
                            callback.onFinished();
                        }
                    });
                }

                @Override
                public void onMessage(String message) {
                    callback.onMessage(message);
                }
            });
            return;
        }

        callback.onMessage(null);
        ErrorNotifier.showError(-100);
    }

    @Override
    public void updateSwitchState(String state) {
        // Writes are dropped while deviceInfo is null, so a toggle made before device info is
        // loaded leaves getMicState unchanged.
        if (DeviceConnector.deviceInfo != null) {
            DeviceConnector.soundIndicator = state;
        }
    }

    @Override
    public PlayerOptions createMediaSource(String url) {
        return PlayerOptionsFactory.create();
    }

    @Override
    public void onDisconnect() {
        Poller.stop();
    }

    @Override
    public boolean isCrossLinesOn() {
        return DeviceConnector.isCrossLineEnabled();
    }

    @Override
    public void refreshState() {
    }

    public final void resumeLiveView(final ConnectCallback callback) {
        // The steps run in a chain: switch to mode 1, then startLiveView, refreshing state after
        // each. A failed switch skips the live view.
        switchToModeOne(new ConnectCallback() {
            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onFinished() {
                refreshState();
                ApiRequests.startLiveView(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onError(int errnum, String errmsg) {
                        refreshState();
                        callback.onMessage(errmsg);
                    }

                    @Override
                    public void onSuccess(BaseResponse result) {
                        refreshState();
                        callback.onFinished();
                    }
                });
            }
        });
    }

    @Override
    public boolean hasSdCard() {
        // A count of zero or below counts as no card.
        return DeviceConnector.sdCardCount > 0;
    }

    @Override
    public boolean hasCamera() {
        return DeviceConnector.hasCamera();
    }

    @Override
    public boolean handleNotify(int cmdId) {
        return DeviceConnector.handleRecordStatus(cmdId);
    }

    @Override
    public boolean setCameraCount(int count) {
        return DeviceConnector.setCameraCount(count);
    }

    @Override
    public void queryRemoteInfo(final int fileType, final MediaCallback callback) {
        // postStart runs before the request and postStop after either outcome, so the two always
        // bracket one load.
        callback.postStart();
        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + fileType);
        ApiRequests.getFileList(fileType, new ResultCallback<FileListResponse>() {
            @Override
            public void onSuccess(FileListResponse result) {
                Log.d("DrCallbackImpl", "FileListResponse:response:" + result + " /type:" + fileType);
                // A response that is not ok produces neither postSuccess nor postError; only
                // postStop follows.
                if (result.isOk()) {
                    List<MediaItem> mediaItems = new ArrayList<>();
                    List<FileItem> fileItems = result.files;
                    for (FileItem fileItem : fileItems) {
                        // fileType selects items by their image and event flags: 0 keeps videos
                        // that are not events, 1 keeps event videos, and 3 keeps images. For
                        // example, files [video, event video, image] with type 1 yield only the
                        // event video. Any other type matches no case, so postSuccess receives an
                        // empty list.
                        switch (fileType) {
                            case 0: {
                                if(!fileItem.isImage() && !fileItem.isEvent())
                                    mediaItems.add(fileItem.toMediaItem());
                            }
                            break;
                            case 1: {
                                if(!fileItem.isImage() && fileItem.isEvent())
                                    mediaItems.add(fileItem.toMediaItem());
                            }
                            break;
                            case 3: {
                                if(fileItem.isImage())
                                    mediaItems.add(fileItem.toMediaItem());
                            }
                            break;
                        }
                    }
                    callback.postSuccess(mediaItems);
                }
                callback.postStop();
            }

            @Override
            public void onError(int errnum, String errmsg) {
                callback.postError(errmsg);
                callback.postStop();
            }
        });
    }

    @Override
    public void handleConnected() {
        DeviceConnector.saveSsidPassword();
    }

    @Override
    public void registerConnectCallback(ConnectCallback callback) {
        // Registering runs the whole connect flow at once with this callback instead of storing it
        // for later.
        connect(callback);
    }

    @Override
    public void loadEventVideos(MediaCallback callback) {
        // Type 1 selects the event-video filter in queryRemoteInfo.
        queryRemoteInfo(1, callback);
    }

    @Override
    public void setRecordingState(int state) {
        DeviceConnector.recordStatus = state;
    }

    @Override
    public void stopRecord(final ConnectCallback callback) {
        if (DeviceConnector.isCardInserted()) {
            switchToModeOne(new ConnectCallback() {
                @Override
                public void onFinished() {
                    ApiRequests.stopRecording(new ResultCallback<BaseResponse>() {
                        @Override
                        public void onError(int errnum, String errmsg) {
                            callback.onMessage(errmsg);
                        }

                        @Override
                        public void onSuccess(BaseResponse result) {
                            // onFinished runs before setCameraCount(0), so code inside the
                            // callback still sees the previous camera count.
                            callback.onFinished();
                            DeviceConnector.setCameraCount(0);
                        }
                    });
                }

                @Override
                public void onMessage(String message) {
                    callback.onMessage(message);
                }
            });
            return;
        }

        // Unlike the other card-only operations, no error -100 is shown here.
        callback.onMessage(null);
    }

    @Override
    public String getPreviewUrl() {
        return DeviceConnector.getStreamUrl();
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public String getDeviceId() {
        return AppConstants.appName;
    }

    /**
     * Both outcomes end with onConnected. On failure the mode-switch message is replaced by null,
     * so the caller learns of the failure only through onMessage(null).
     */
    public final void setDefaultMode(final ConnectCallback callback) {
        switchToModeOne(new ConnectCallback() {
            @Override
            public void onFinished() {
                callback.onFinished();
                callback.onConnected();
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(null);
                callback.onConnected();
            }
        });
    }

    public final void captureThenRestoreMode(final ConnectCallback callback) {
        // The photo result is not used; success and error both continue to setDefaultMode.
        ApiRequests.capturePhoto(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int errnum, String errmsg) {
                setDefaultMode(callback);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                setDefaultMode(callback);
            }
        });
    }

    public void switchToModeZero(ConnectCallback connectCallback) {
        // Same shortcut and pause as switchToModeTwo, here targeting mode 0 for the photo sequence
        // in takePhoto.
        if (DeviceConnector.isModeZero()) {
            connectCallback.onFinished();
        } else {
            waitIfNeeded();
            setModeWithCallback(0, connectCallback);
        }
    }

    @Override
    public String getAddress() {
        return DeviceConnector.dvrIp;
    }

    public void switchToModeOne(ConnectCallback callback) {
        // Recording, live view, playback and setDefaultMode all go through this method. Its
        // shortcut depends on DeviceConnector.isModeOne reflecting the current mode.
        if (DeviceConnector.isModeOne()) {
            callback.onFinished();
        } else {
            waitIfNeeded();
            setModeWithCallback(1, callback);
        }
    }

    /**
     * The ConnectCallback receives either onFinished or onMessage, never both, depending on the
     * setMode outcome.
     */
    public final void setModeWithCallback(final int mode, final ConnectCallback callback) {
        // networkMode changes only on success and before callback runs, so callback already sees
        // the new mode. On error it is left unchanged.
        ApiRequests.setMode(mode, new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                DeviceConnector.networkMode = mode;
                callback.onFinished();
            }

            @Override
            public void onError(int errnum, String errmsg) {
                callback.onMessage(errmsg);
            }
        });
    }

    @Override
    public void onResume() {
    }

    @Override
    public void pausePreview() {
    }

    @Override
    public boolean isPreviewing() {
        return true;
    }

    @Override
    public boolean isQuateRioSupported() {
        return AppConstants.debugEnabled;
    }

    public void waitIfNeeded() {
        // Only dual-camera setups pause, for 200 ms, before a mode request, and the sleep blocks
        // the current thread.
        if (isDualCamera()) {
            CommonUtil.sleep(200L);
        }
    }

    @Override
    public void setDebugEnabled(boolean enable) {
        super.setDebugEnabled(enable);
    }

    public final boolean isDualCamera() {
        return DeviceConnector.dualCamEnabled;
    }

    @Override
    public String getSettingKey(int command) {
        // Maps the command ids sent by CameraSettingsApi to setting key strings; for example,
        // sendWdr's 2004 gives "wdr" and sendVolume's 6002 gives "volume".
        switch(command) {
            case 2004: {
                return "wdr";
            }
            case 2003: {
                return "looping_video";
            }
            case 2011: {
                return "gsensor";
            }
            case 2008: {
                return "timestamp";
            }
            case 2007: {
                return "sound_indicator";
            }
            case 2012: {
                return "record_mode";
            }
            case 1002: {
                return "photo_resolution";
            }
            case 3028: {
                return "dual_cam";
            }
            case 3038: {
                return "movie_park";
            }
            case 3040: {
                return "park_guard_fps";
            }
            case 3041: {
                return "park_guard_time";
            }
            case 3042: {
                return "sound_prompt";
            }
            case 6001: {
                return "upside_down";
            }
            case 6002: {
                return "volume";
            }
            case 6003: {
                return "voice_rec";
            }
            case 6004: {
                return "adas";
            }
            case 6010: {
                return "_6010";
            }
            case 6011: {
                return "_6011";
            }
            case 6012: {
                return "_6012";
            }
            case 6013: {
                return "_6013";
            }
            case 6014: {
                return "_6014";
            }
        }
        // Ids without a key, such as 3017 or 3011 sent by CameraSettingsApi, fall through to null,
        // so callers must handle a missing key.
        return null;
    }
}
