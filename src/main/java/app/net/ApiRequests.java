package app.net;

import app.camera.command.CommandUrl;
import app.device.net.HttpEngine;
import app.device.net.ResultCallback;
import dvr.protocol.response.BaseResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Thin wrappers over the HttpEngine singleton. Each method returns whatever the engine returns for
 * its request and passes the callback on unchanged. The numbers are the device command codes named
 * in each method's comment.
 */
public class ApiRequests {

    /** 3001，切换模式 */
    public static <T extends BaseResponse> T setMode(int type, ResultCallback<T> callback) {
        // The numeric setting type is sent as decimal text, so 5 becomes the parameter "5".
        String url = CommandUrl.commandUrlWithPar(3001, type + "");
        return HttpEngine.getInstance().request(url, callback);
    }

    /** 1001，获取摄像机信息 */
    public static <T extends BaseResponse> T getCameraInfo(ResultCallback<T> callback) {
        // Commands without an argument go through requestByCode; commands with one build the URL
        // first.
        return HttpEngine.getInstance().requestByCode(1001, callback);
    }

    /** 2017，录制状态查询 */
    public static <T extends BaseResponse> T getRecordingStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(2017, callback);
    }

    /** 6024，按文件名请求 */
    public static <T extends BaseResponse> T getFileByName(String filename, ResultCallback<T> callback) {
        String url = CommandUrl.commandUrlWithPar(6024, filename);
        return HttpEngine.getInstance().request(url, callback);
    }

    /** 4003，请求媒体文件 */
    public static <T extends BaseResponse> T getMediaByUrl(String url, ResultCallback<T> callback) {
        // 已是http地址时直接请求
        if (url.startsWith("http:")) {
            // Only the literal "http:" prefix takes this path, so an "https:" URL or a bare path
            // is wrapped as a 4003 command instead. A null url throws before either path is taken.
            return HttpEngine.getInstance().requestAsync(url, callback);
        } else {
            return HttpEngine.getInstance().request(CommandUrl.commandUrlWithStr(4003, url), callback);
        }
    }

    /** 3014，获取菜单项 */
    public static <T extends BaseResponse> T getMenuItems(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3014, callback);
    }

    /** 6022, 查询SD卡信息 */
    public static <T extends BaseResponse> T getSdInfo(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(6022, callback);
    }

    //格式化的进度信息
    public static <T extends BaseResponse> T getFormatStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3012, callback);
    }

    // 3015，status 不参与请求
    public static <T extends BaseResponse> T getRecordDuration(int status, ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3015, callback);
    }

    /** 6023，硬盘容量信息 */
    public static <T extends BaseResponse> T getDiskInfo(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(6023, callback);
    }

    /** 2016，获取录像分辨率 */
    public static <T extends BaseResponse> T getVideoResolution(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(2016, callback);
    }

    /** 3024，获取wifi设置 */
    public static <T extends BaseResponse> T getWifiConfig(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3024, callback);
    }

    /** 3029，获取GPS信息 */
    public static <T extends BaseResponse> T getGpsInfo(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3029, callback);
    }

    /** 6021，获取存储信息 */
    public static <T extends BaseResponse> T getStorageInfo(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(6021, callback);
    }

    /** 4005，获取缩略图 */
    public static <T extends BaseResponse> T getThumbnail(String path, ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CommandUrl.commandUrlWithStr(4005, path), callback);
    }

    /** 3031，获取所有文件 */
    public static <T extends BaseResponse> T getAllFiles(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CommandUrl.commandUrlWithStr(3031, "all"), callback);
    }

    /** 3030，获取时区 */
    public static <T extends BaseResponse> T getTimeZone(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(3030, callback);
    }

    /** 8888，心跳包 */
    public static <T extends BaseResponse> T getHeartbeat(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByCode(8888, callback);
    }

    /** 通用的命令发送方法（根据 code） */
    public static <T extends BaseResponse> T sendCommand(int code, ResultCallback<T> callback) {
        // Use this for codes that have no wrapper above; it sends no argument.
        return HttpEngine.getInstance().requestByCode(code, callback);
    }

    /** 带参数的命令 */
    public static <T extends BaseResponse> T sendCommandWithParam(int code, String param, ResultCallback<T> callback) {
        // The param string goes to the URL builder exactly as given.
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(code, param), callback);
    }

    // 3005，携带当前日期
    public static <T extends BaseResponse> T getFilesByDate(ResultCallback<T> callback) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // English locale keeps the digits ASCII. Month and day are zero-padded, and the date comes
        // from the device's default time zone.
        String curDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3005, curDate), callback);
    }

    // 3006，携带当前时间
    public static <T extends BaseResponse> T getFilesByTime(ResultCallback<T> callback) {
        // HH is a 24-hour clock, so 3 pm is sent as 15:00:00. The formatter and locale follow the
        // same rules as getFilesByDate.
        String curTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3006, curTime), callback);
    }

    // 根据文件名获取
    public static <T extends BaseResponse> T getFileInfo(String fileName, ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3003, fileName), callback);
    }

    // 根据文件名删除
    public static <T extends BaseResponse> T deleteFile(String fileName, ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithStr(3004, fileName), callback);
    }

    // 开始录像
    public static <T extends BaseResponse> T enableRecording(ResultCallback<T> callback) {
        // Recording uses 2015 and audio uses 2001; "1" switches each on and "0" switches it off.
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2015, "1"), callback);
    }

    // 开始录音
    public static <T extends BaseResponse> T enableAudio(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2001, "1"), callback);
    }

    // 停止录像
    public static <T extends BaseResponse> T disableRecording(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2015, "0"), callback);
    }

    // 停止录音
    public static <T extends BaseResponse> T disableAudio(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(
                CommandUrl.commandUrlWithPar(2001, "0"), callback);
    }

    public static <T extends BaseResponse> T setLanguage(String langCode, ResultCallback<T> callback) {
        // The language code is passed through unchanged, so the caller must give the form the
        // device expects.
        String url = CommandUrl.commandUrlWithPar(3028, langCode);
        return HttpEngine.getInstance().request(url, callback);
    }
}
