// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg: instead of the bundled native
// library it hands the same argument list to the system's `ffmpeg` binary (Debian package ffmpeg)
// on a background thread, passes each output line to Config's log callback (one line at a time, as
// runs share it), and reports the return code to the ExecuteCallback on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong nextId = new AtomicLong(3000);

    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long id = nextId.getAndIncrement();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int rc = execute(arguments);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.apply(id, rc);
                    }
                });
            }
        }, "ffmpeg-" + id).start();
        return id;
    }

    /**
     * Package-private here, whereas mobile-ffmpeg's FFmpeg.execute(String[]) is public and runs
     * ffmpeg synchronously.
     */
    static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log(line + "\n");
            }
            return process.waitFor();
        } catch (Exception e) {
            log("ffmpeg: " + e.getMessage() + "\n");
            return 1;
        }
    }

    private static synchronized void log(String text) {
        LogCallback callback = Config.logCallback;
        if (callback != null) {
            callback.apply(new LogMessage(text));
        }
    }
}
