/*
 * Wraps numbered device commands as static calls on the shared HttpEngine instance. Commands
 * without an argument go through requestByCode. Commands with an argument first build a URL with
 * CommandUrl, using commandUrlWithPar or commandUrlWithStr depending on the command, and pass it
 * to request. Each method returns what the engine returns, typed by the caller's BaseResponse
 * subtype, and hands the caller's callback on unchanged; deleteFile is the only path that can use
 * requestAsync.
 */
package app.net;

import app.camera.command.CommandUrl;
import app.device.net.HttpEngine;
import app.device.net.ResultCallback;
import dvr.protocol.response.BaseResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApiRequests {

    /** 3001，切换模式 */
    public static <T extends BaseResponse> T setMode(int type, ResultCallback<T> callback) {
        // The int mode becomes its decimal string, so type 2 is sent as the parameter "2".
        String url = CommandUrl.commandUrlWithPar(3001, type + "");
        return HttpEngine.getInstance().request(url, callback);
    }

    /** 1001，拍照 */
    public static <T extends BaseResponse> T capturePhoto(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(1001, callback);
    }

    /** 2017，录像中拍照 */
    public static <T extends BaseResponse> T captureWhileRecording(ResultCallback<T> callback) {
        // This uses a different code from capturePhoto, so the caller must pick the method that
        // matches whether the device is recording.
        return HttpEngine.getInstance().requestByCode(2017, callback);
    }

    /** 6024，设备校验 */
    public static <T extends BaseResponse> T checkDevice(String checkId, ResultCallback<T> callback) {
        // The check id is placed in the URL exactly as given.
        String url = CommandUrl.commandUrlWithPar(6024, checkId);
        return HttpEngine.getInstance().request(url, callback);
    }

    /** 4003，删除文件 */
    public static <T extends BaseResponse> T deleteFile(String url, ResultCallback<T> callback) {
        // 已是http地址时直接请求
        if (url.startsWith("http:")) {
            // A value that already starts with "http:" is sent as is through requestAsync, and no
            // 4003 command URL is built. The test is case-sensitive, so "HTTP:" or "https:" falls
            // through to the branch below.
            return HttpEngine.getInstance().requestAsync(url, callback);
        } else {
            // Any other value is treated as a device path and wrapped into a 4003 URL with
            // commandUrlWithStr.
            return HttpEngine.getInstance().request(CommandUrl.commandUrlWithStr(4003, url), callback);
        }
    }

    /** 3014，获取当前设置 */
    public static <T extends BaseResponse> T getCurrentSettings(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3014, callback);
    }

    /** 6022, 查询SD卡信息 */
    public static <T extends BaseResponse> T getSdInfo(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(6022, callback);
    }

    //固件版本
    public static <T extends BaseResponse> T getFirmwareVersion(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3012, callback);
    }

    // 3015，status 不参与请求
    public static <T extends BaseResponse> T getFileList(int status, ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3015, callback);
    }

    /** 6023，双摄状态 */
    public static <T extends BaseResponse> T getDualCamStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(6023, callback);
    }

    /** 2016，获取录像分辨率 */
    public static <T extends BaseResponse> T getVideoResolution(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(2016, callback);
    }

    /** 3024，获取SD卡状态 */
    public static <T extends BaseResponse> T getCardStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3024, callback);
    }

    /** 3029，获取wifi名称和密码 */
    public static <T extends BaseResponse> T getSsidPassphrase(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3029, callback);
    }

    /** 6021，录像状态 */
    public static <T extends BaseResponse> T getRecordingStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(6021, callback);
    }

    /** 4005，获取缩略图 */
    public static <T extends BaseResponse> T getThumbnail(String path, ResultCallback<T> callback) {
        // The path always goes into a 4005 URL; unlike deleteFile, a full URL is never sent
        // directly.
        return HttpEngine.getInstance().request(CommandUrl.commandUrlWithStr(4005, path), callback);
    }

    /** 3031，获取菜单项 */
    public static <T extends BaseResponse> T getMenuItems(ResultCallback<T> callback) {
        // The argument is fixed to "all", so callers cannot ask for a single menu item here.
        return HttpEngine.getInstance().request(CommandUrl.commandUrlWithStr(3031, "all"), callback);
    }

    /** 3030，获取录像分辨率列表 */
    public static <T extends BaseResponse> T getMovieSizes(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3030, callback);
    }

    /** 8888，心跳包 */
    public static <T extends BaseResponse> T getHeartbeat(ResultCallback<T> callback) {
        // No parameter is sent; how often the heartbeat is repeated is up to the caller.
        return HttpEngine.getInstance().requestByCode(8888, callback);
    }

    /** 通用的命令发送方法（根据 code） */
    public static <T extends BaseResponse> T sendCommand(int code, ResultCallback<T> callback) {
        // Any code can be sent this way, including those wrapped above; nothing checks that the
        // code exists or needs no argument.
        return HttpEngine.getInstance().requestByCode(code, callback);
    }

    /** 带参数的命令 */
    public static <T extends BaseResponse> T sendCommandWithParam(int code, String param, ResultCallback<T> callback) {
        // This uses commandUrlWithPar, the same builder as setMode and the on/off switches, not
        // commandUrlWithStr.
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(code, param), callback);
    }

    // 3005，携带当前日期
    public static <T extends BaseResponse> T setDate(ResultCallback<T> callback) {
        // The date comes from the phone clock in the default time zone with zero-padded fields, so
        // month 3 day 5 is sent as "-03-05". The English locale keeps the digits ASCII.
        String curDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3005, curDate), callback);
    }

    // 3006，携带当前时间
    public static <T extends BaseResponse> T setTime(ResultCallback<T> callback) {
        // HH is a 24-hour clock, so 3 pm is sent as 15:00:00. The formatter and locale follow the
        // same rules as setDate.
        String curTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3006, curTime), callback);
    }

    // 设置wifi名称
    public static <T extends BaseResponse> T setWifiSsid(String ssid, ResultCallback<T> callback) {
        // No escaping happens here; the SSID reaches commandUrlWithStr exactly as given.
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3003, ssid), callback);
    }

    // 设置wifi密码
    public static <T extends BaseResponse> T setWifiPassword(String password, ResultCallback<T> callback) {
        // The password goes into the command URL as given, in the same way as the SSID in
        // setWifiSsid.
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3004, password), callback);
    }

    // 开始实时预览
    public static <T extends BaseResponse> T startLiveView(ResultCallback<T> callback) {
        // Live view uses 2015 and recording uses 2001; "1" switches each on and "0" switches it off.
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2015, "1"), callback);
    }

    // 开始录像
    public static <T extends BaseResponse> T startRecording(ResultCallback<T> callback) {
        // This is the same 2001 switch that stopRecording sends with "0".
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2001, "1"), callback);
    }

    // 停止实时预览
    public static <T extends BaseResponse> T stopLiveView(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2015, "0"), callback);
    }

    // 停止录像
    public static <T extends BaseResponse> T stopRecording(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2001, "0"), callback);
    }

    public static <T extends BaseResponse> T selectCamera(String cameraId, ResultCallback<T> callback) {
        // The camera id is passed through unchanged, so the caller must give the form the device
        // expects.
        String url = CommandUrl.commandUrlWithPar(3028, cameraId);
        return HttpEngine.getInstance().request(url, callback);
    }
}
