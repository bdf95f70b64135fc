// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config: holds the one process-wide log
// callback that every ffmpeg run reports its output lines to.
package com.arthenica.mobileffmpeg;

public class Config {
    static volatile LogCallback logCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }
}
