/*
 * Wraps camera settings and maintenance actions as short methods that pass a numeric command id,
 * usually with a string value, to ApiRequests along with the caller's callback. Results reach the
 * caller only through that callback; nothing is returned or stored here. Two methods chain
 * requests: syncTime sends setTime only after setDate succeeds, and factoryReset sends its command
 * only after live view starts. saveCrossLines is the one method that makes no request: it stores
 * the value through DeviceConnector and reports success at once.
 */
package app.camera.api;

import app.dr.util.CommonUtil;
import app.device.net.ResultCallback;
import dvr.protocol.response.BaseResponse;
import app.net.ApiRequests;
import app.net.DeviceConnector;

public class CameraSettingsApi {
    public <T extends BaseResponse> void setTimestamp(String value, ResultCallback<T> callback) {
        // Command 2008 is the id that DrCallbackImpl.getSettingKey maps to "timestamp". Each
        // setter here that takes a value passes it on as the command parameter without checking or
        // converting it.
        ApiRequests.sendCommandWithParam(2008, value, callback);
    }

    /**
     * This and setWifiSsid forward value unchanged to ApiRequests.setWifiPassword and
     * ApiRequests.setWifiSsid.
     */
    public <T extends BaseResponse> void setWifiPassword(String value, ResultCallback<T> callback) {
        ApiRequests.setWifiPassword(value, callback);
    }

    public <T extends BaseResponse> void setWifiSsid(String value, ResultCallback<T> callback) {
        ApiRequests.setWifiSsid(value, callback);
    }

    /**
     * The two requests run in sequence. setTime runs only after setDate succeeds,
     * and the first result is discarded. A first-step error reaches callback and skips the second
     * request.
     */
    public <T extends BaseResponse> void syncTime(final ResultCallback<T> callback) {
        // The wrapper reuses callback.type, so the setDate step is typed the same as the caller's
        // callback, which later receives the setTime result.
        ApiRequests.setDate(new ResultCallback<T>(callback.type, false) {
            @Override
            public void onError(int errnum, String errmsg) {
                callback.onError(errnum, errmsg);
            }

            @Override
            public void onSuccess(T result) {
                ApiRequests.setTime(callback);
            }
        });
    }

    public <T extends BaseResponse> void getFreeSpace(ResultCallback<T> callback) {
        // Commands that take no parameter go through sendCommand instead of sendCommandWithParam.
        // The free-space result arrives only in the T delivered to callback.
        ApiRequests.sendCommand(3017, callback);
    }

    public <T extends BaseResponse> void reconnectWifi(ResultCallback<T> callback) {
        ApiRequests.sendCommand(3018, callback);
    }

    /**
     * The ids 6010 to 6014 map in getSettingKey to the keys "_6010" to "_6014". These five methods
     * differ only in the id they send.
     */
    public <T extends BaseResponse> void sendCommand6010(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6010, value, callback);
    }

    public <T extends BaseResponse> void sendCommand6011(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6011, value, callback);
    }

    public <T extends BaseResponse> void sendCommand6012(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6012, value, callback);
    }

    public <T extends BaseResponse> void sendCommand6013(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6013, value, callback);
    }

    public <T extends BaseResponse> void sendCommand6014(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6014, value, callback);
    }

    /**
     * The id 6004 maps to "adas" in getSettingKey, in the same way that sendWdr's 2004 maps to
     * "wdr".
     */
    public <T extends BaseResponse> void sendAdas(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6004, value, callback);
    }

    public <T extends BaseResponse> void sendRecordMode(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2012, value, callback);
    }

    public <T extends BaseResponse> void saveCrossLines(String value, ResultCallback<T> callback) {
        // No device request is made. The value goes to DeviceConnector, and onSuccess(null) runs
        // at once on the caller's thread, so callback must accept a null result.
        DeviceConnector.saveCrossLine(value);
        callback.onSuccess(null);
    }

    /**
     * startLiveView runs first. Only if it succeeds does this wait 500 ms on the callback's
     * thread and then send 3011, whose outcome is what callback receives.
     */
    public <T extends BaseResponse> void factoryReset(final ResultCallback<T> callback) {
        ApiRequests.startLiveView(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                // The 500 ms pause blocks whichever thread delivers the startLiveView success
                // before command 3011 is sent.
                CommonUtil.sleep(500L);
                ApiRequests.sendCommand(3011, callback);
            }
        });
    }

    public <T extends BaseResponse> void formatSdCard(ResultCallback<T> callback) {
        // The parameter is fixed at "1", so callers supply only the callback. The resulting
        // request URL carries cmd=3010 and par=1.
        ApiRequests.sendCommandWithParam(3010, "1", callback);
    }

    public <T extends BaseResponse> void sendGsensor(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2011, value, callback);
    }

    public <T extends BaseResponse> void sendLoopingVideo(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2003, value, callback);
    }

    public <T extends BaseResponse> void sendMoveObserve(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2006, value, callback);
    }

    public <T extends BaseResponse> void sendMoviePark(String value, ResultCallback<T> callback) {
        // 3038, 3040 and 3041 map in getSettingKey to "movie_park", "park_guard_fps" and
        // "park_guard_time".
        ApiRequests.sendCommandWithParam(3038, value, callback);
    }

    public <T extends BaseResponse> void sendParkGuardFps(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(3040, value, callback);
    }

    public <T extends BaseResponse> void sendParkGuardTime(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(3041, value, callback);
    }

    public <T extends BaseResponse> void sendPhotoResolution(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(1002, value, callback);
    }

    public <T extends BaseResponse> void sendSoundIndicator(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2007, value, callback);
    }

    public <T extends BaseResponse> void sendSoundPrompt(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(3042, value, callback);
    }

    public <T extends BaseResponse> void sendUpsideDown(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6001, value, callback);
    }

    public <T extends BaseResponse> void sendVideoResolution(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2002, value, callback);
    }

    public <T extends BaseResponse> void sendVoiceRec(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6003, value, callback);
    }

    public <T extends BaseResponse> void sendVolume(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(6002, value, callback);
    }

    public <T extends BaseResponse> void sendWdr(String value, ResultCallback<T> callback) {
        ApiRequests.sendCommandWithParam(2004, value, callback);
    }
}
