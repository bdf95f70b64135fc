/*
 * Runs an FFmpeg command asynchronously and relays its lifecycle to an FfmpegListener. onStart
 * comes first, then log lines arrive as onProgress, and finally onSuccess or onFailure, followed
 * by onFinish from the execution callback.
 */
package app.telvinor;

import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

public class FfmpegExecutor {
    public static long execute(String[] cmd, FfmpegListener listener) {
        listener.onStart();
        try {
            Config.enableLogCallback(new LogCallback() {
                // Log messages can arrive in fragments. They are joined here until one ends with a
                // line break, then sent as a single progress string and the buffer is cleared.
                private StringBuilder buffer = new StringBuilder();
                @Override
                public void apply(LogMessage logMessage) {
                    String msg = logMessage.getText();
                    buffer.append(msg);
                    if (msg.endsWith("\n") || msg.endsWith("\r")) {
                        listener.onProgress(buffer.toString());
                        buffer.setLength(0);
                    }
                }
            });
            // Returns the execution id at once; the result arrives later through the callback.
            return FFmpeg.executeAsync(cmd, new ExecuteCallback() {
                @Override
                public void apply(long executionId, int returnCode) {
                    if (returnCode == 0) {
                        listener.onSuccess("OK");
                    } else {
                        listener.onFailure("Failed:" + returnCode);
                    }
                    listener.onFinish();
                }

            });
        } catch (Exception e) {
            Log.d("FFMpegKit","Error exec ffmpg:"+e.getMessage());
            listener.onFailure("Failed:" + e.getMessage());
        }
        // Reached only when starting fails. The caller then gets -1 and only onFailure, not
        // onFinish.
        return -1;

    }
}
