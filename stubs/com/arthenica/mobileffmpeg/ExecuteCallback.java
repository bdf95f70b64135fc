// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.ExecuteCallback: told the return code of an
// asynchronous ffmpeg run (0 = success).
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
