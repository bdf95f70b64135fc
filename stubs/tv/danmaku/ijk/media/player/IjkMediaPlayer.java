// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (native, not served by any
// registry). It renders nothing: it opens the source with Debian's ffprobe (a file, or an
// http/rtsp stream), then reports prepared, video size, rendering start, completion and errors on
// the main thread as a player would, keeping the play position on a clock. getCurrentFrame (not
// in ijkplayer, where the frame is read back from the render view) gives the frame at the
// position through Debian's ffmpeg, as no render surface is drawn here.
package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> options = new HashMap<>();
    private String path;
    private boolean prepared;
    private boolean playing;
    private boolean looping;
    private boolean renderingStarted;
    private long durationMs;
    private long positionMs;
    private long startedAt;
    private int width;
    private int height;
    private Thread probeThread;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnVideoSizeChangedListener onSizeChanged;

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            if (looping) {
                positionMs = 0;
                startedAt = SystemClock.uptimeMillis();
                scheduleCompletion();
                return;
            }
            positionMs = durationMs;
            playing = false;
            if (onCompletion != null) onCompletion.onCompletion(IjkMediaPlayer.this);
        }
    };

    /**
     * Empty here: nothing is loaded, whereas ijkplayer loads its native libraries here and the
     * profiling calls below do nothing at all.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, String value) {
        // Options are only recorded and only start-on-prepared is ever read back; ijkplayer passes
        // every option on to its native player.
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        final String source = path;
        probeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = probe(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (source != path) return;
                        if (!ok) {
                            if (onError != null) onError.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                            return;
                        }
                        prepared = true;
                        if (onSizeChanged != null && width > 0) onSizeChanged.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
                        if (onPrepared != null) onPrepared.onPrepared(IjkMediaPlayer.this);
                        // As in ijkplayer, playback starts on prepared unless start-on-prepared is 0.
                        if (!"0".equals(options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared"))) start();
                    }
                });
            }
        });
        probeThread.setDaemon(true);
        probeThread.start();
    }

    /** Reads duration and video size with ffprobe; false when the source can't be opened. */
    private boolean probe(String source) {
        if (source == null || source.isEmpty()) return false;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-rw_timeout", "10000000",
                    "-select_streams", "v:0", "-show_entries", "format=duration:stream=width,height",
                    "-of", "default=nw=1", source).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2) continue;
                try {
                    if (kv[0].equals("width")) width = Integer.parseInt(kv[1].trim());
                    else if (kv[0].equals("height")) height = Integer.parseInt(kv[1].trim());
                    else if (kv[0].equals("duration")) durationMs = (long) (Double.parseDouble(kv[1].trim()) * 1000);
                } catch (NumberFormatException e) {
                    // N/A: a live stream has no duration
                }
            }
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The frame at the current position decoded by ffmpeg, or null when none can be read. */
    public Bitmap getCurrentFrame() {
        if (!prepared || path == null) return null;
        try {
            String seconds = String.valueOf(getCurrentPosition() / 1000.0);
            Process p = (durationMs > 0
                    ? new ProcessBuilder("ffmpeg", "-v", "error", "-ss", seconds, "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-")
                    : new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-")).start();
            Bitmap frame = BitmapFactory.decodeStream(p.getInputStream());
            if (!p.waitFor(15, TimeUnit.SECONDS)) p.destroyForcibly();
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completionTask);
        if (playing && durationMs > 0) {
            handler.postDelayed(completionTask, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        if (durationMs > 0 && positionMs >= durationMs) positionMs = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            // Rendering start is the only info reported here; ijkplayer also sends buffering start
            // and end when a stream stalls, which this never does.
            if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    @Override
    public void pause() {
        if (!playing) return;
        positionMs = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completionTask);
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void reset() {
        // Width and height are kept from the last probe, whereas ijkplayer's reset sets both to 0.
        stop();
        handler.removeCallbacksAndMessages(null);
        path = null;
        positionMs = 0;
        durationMs = 0;
        renderingStarted = false;
    }

    @Override
    public void release() {
        reset();
        onPrepared = null;
        onCompletion = null;
        onError = null;
        onInfo = null;
        onSizeChanged = null;
    }

    @Override
    public void seekTo(long msec) {
        positionMs = durationMs > 0 ? Math.max(0, Math.min(msec, durationMs)) : Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        long pos = playing ? positionMs + SystemClock.uptimeMillis() - startedAt : positionMs;
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onSizeChanged = listener;
    }
}
