// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.LogCallback (the library is not served by
// any registry): receives the log output of ffmpeg runs.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
