package app.telvinor;

/**
 * FFmpeg 执行监听器
 */
public abstract class FfmpegListener {
    public abstract void onStart();

    /**
     * FFmpeg 进度回调
     * @param msgs FFmpeg 输出的每一行日志
     */
    public abstract void onProgress(String msgs);

    /**
     * Follows onSuccess or onFailure when a return code arrives. It is not called if starting
     * FFmpeg throws.
     */
    public abstract void onFinish();

    /**
     * FFmpeg 执行成功回调
     * @param message 成功消息
     */
    public abstract void onSuccess(String message);

    /**
     * FFmpeg 执行失败回调
     * @param message 错误消息
     */
    public abstract void onFailure(String message);
}
