/*
 * Lets the user choose a time range of a video while watching it, with the whole layout built in
 * code. setVideoUri loads the video; once the player is prepared, setDuration sets the first
 * range, fills the frame strip and starts a 100 ms loop that keeps playback inside the range.
 * RangeBar turns drags into new startMs and endMs and seeks to the moved handle. startMs, endMs
 * and durationMs are shared by the loop, the bar and the buttons, all on the main thread; the host
 * should forward pause and resume from its lifecycle and call release last.
 */
package app.lib.dr.trimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quarero.dr.novatek.wh.R;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.telvinor.FrameLoader;

/**
 * Plays a video above a strip of its frames, on which two handles pick the part to keep (at most
 * TrimConfig.maxDurationMs long). Confirm reports the range through OnTrimVideoListener.onTrim,
 * cancel through onCancel; the cutting itself is left to the listener.
 */
public class VideoTrimmerView extends LinearLayout {
    private final TrimConfig config;
    private final VideoView videoView;
    private final TextView rangeText;
    private final LinearLayout thumbStrip;
    private final RangeBar rangeBar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker, so thumbnails are grabbed one at a time, in order.
     */
    private final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor();
    private OnTrimVideoListener listener;
    private Uri videoUri;
    /**
     * Stays 0 until the player reports a duration; RangeBar neither draws nor takes touches while
     * it is 0.
     */
    private long durationMs;
    private long startMs;
    private long endMs;
    /**
     * Position saved by pause, used by resume only after setRestoreState(true).
     */
    private int savedPosition;
    private boolean restoreState;

    /**
     * While playing, jumps back to the start handle whenever the end handle is reached.
     */
    private final Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying() && videoView.getCurrentPosition() >= endMs) {
                videoView.seekTo((int) startMs);
            }
            // Reposts itself until release removes it, also while paused; the end can be overrun
            // by up to about 100 ms.
            handler.postDelayed(this, 100);
        }
    };

    public VideoTrimmerView(Context context, TrimConfig config) {
        super(context);
        this.config = config;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);

        FrameLayout videoBox = new FrameLayout(context);
        videoView = new VideoView(context);
        videoBox.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        videoBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        // Height 0 with weight 1: the video takes whatever space the text, strip and buttons
        // leave.
        addView(videoBox, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        rangeText = new TextView(context);
        rangeText.setTextColor(Color.WHITE);
        rangeText.setGravity(Gravity.CENTER);
        rangeText.setPadding(0, 16, 0, 16);
        addView(rangeText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout stripBox = new FrameLayout(context);
        thumbStrip = new LinearLayout(context);
        thumbStrip.setOrientation(HORIZONTAL);
        stripBox.addView(thumbStrip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rangeBar = new RangeBar(context);
        stripBox.addView(rangeBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Strip and bar share one FrameLayout, so the bar draws over the thumbnails at
        // config.thumbHeight.
        addView(stripBox, new LayoutParams(LayoutParams.MATCH_PARENT, config.thumbHeight));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button confirm = new Button(context);
        confirm.setText(R.string.confirm);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // endMs > startMs is false before the video is prepared, when both are 0, so
                // confirm does nothing then; playback is paused before the range is reported.
                if (listener != null && endMs > startMs) {
                    videoView.pause();
                    listener.onTrim(startMs, endMs);
                }
            }
        });
        buttons.addView(confirm, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Called again when the surface comes back; the range is set up only once.
                if (durationMs <= 0) {
                    setDuration(mp.getDuration());
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the file itself ends, which happens when the end handle sits at the
                // duration, playback restarts at the start handle.
                videoView.seekTo((int) startMs);
                videoView.start();
            }
        });
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    public void setVideoUri(Uri uri) {
        videoUri = uri;
        // Reset so the next onPrepared sets up the range for the new video.
        durationMs = 0;
        videoView.setVideoURI(uri);
        if (config.autoPlay) {
            videoView.start();
        }
    }

    /**
     * Starts with the longest allowed range from the beginning and fills the frame strip.
     */
    void setDuration(long duration) {
        durationMs = Math.max(duration, 0);
        startMs = 0;
        // Example: a 95,000 ms video with maxDurationMs 30,000 starts as 0 to 30,000 and shows
        // '00:00.0 - 00:30.0  (30.0s)'.
        endMs = Math.min(durationMs, config.maxDurationMs);
        updateRange();
        loadThumbnails();
        // Removed first so a second call doesn't leave two loops running.
        handler.removeCallbacks(loopTask);
        handler.post(loopTask);
    }

    public void pause() {
        // Read before pausing so resume can return to this point.
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    public void resume() {
        if (restoreState) {
            videoView.seekTo(savedPosition);
            restoreState = false;
        }
        if (config.autoPlay) {
            videoView.start();
        }
    }

    public void setRestoreState(boolean restoreState) {
        this.restoreState = restoreState;
    }

    public void release() {
        handler.removeCallbacks(loopTask);
        // Interrupts the thumbnail worker, which checks between frames; after this the executor
        // refuses new tasks, so the view can't load another video.
        thumbExecutor.shutdownNow();
        videoView.stopPlayback();
    }

    private void updateRange() {
        rangeText.setText(String.format(Locale.US, "%s - %s  (%.1fs)", formatTime(startMs),
                formatTime(endMs), (endMs - startMs) / 1000f));
        rangeBar.invalidate();
    }

    private static String formatTime(long ms) {
        // Minutes, seconds and tenths: 75,250 ms gives '01:15.2'.
        return String.format(Locale.US, "%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    /**
     * Grabs config.thumbCount frames spread over the video with FrameLoader (ffmpeg) on a worker
     * thread and shows each as it arrives.
     */
    private void loadThumbnails() {
        // Old thumbnails are dropped even when nothing new gets loaded.
        thumbStrip.removeAllViews();
        final int count = config.thumbCount;
        if (count <= 0 || durationMs <= 0) {
            return;
        }
        final ImageView[] images = new ImageView[count];
        for (int i = 0; i < count; i++) {
            images[i] = new ImageView(getContext());
            images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbStrip.addView(images[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Copied to finals so the worker keeps the values of this call.
        final String path = videoUri.toString();
        final long duration = durationMs;
        thumbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count && !Thread.currentThread().isInterrupted(); i++) {
                    // Frames are taken at the centres of count equal slices: with 4 thumbnails and
                    // 80,000 ms, at 10,000, 30,000, 50,000 and 70,000 ms.
                    String frame = FrameLoader.fromContext(getContext()).load(path)
                            .setSize(-1, config.thumbHeight)
                            .setTimeMs(duration * (2 * i + 1) / (2 * count))
                            .getFrame();
                    // A missing or undecodable frame leaves its slot empty; images are set through
                    // the handler because views may only be touched on the main thread.
                    final Bitmap bitmap = frame == null ? null : BitmapFactory.decodeFile(frame);
                    if (bitmap != null) {
                        final ImageView image = images[i];
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shades the parts outside the chosen range and lets the user drag the nearer handle.
     */
    private class RangeBar extends View {
        private final Paint shade = new Paint();
        private final Paint frame = new Paint();
        private final float handleWidth;
        private boolean draggingStart;

        RangeBar(Context context) {
            super(context);
            shade.setColor(0xAA000000);
            frame.setColor(Color.WHITE);
            handleWidth = 8 * context.getResources().getDisplayMetrics().density;
        }

        private float toX(long ms) {
            // Linear map: on a 1000 px bar of a 100,000 ms video, 30,000 ms lands at 300 px.
            return durationMs <= 0 ? 0 : ms * (float) getWidth() / durationMs;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (durationMs <= 0) {
                return;
            }
            float xs = toX(startMs);
            float xe = toX(endMs);
            int h = getHeight();
            canvas.drawRect(0, 0, xs, h, shade);
            canvas.drawRect(xe, 0, getWidth(), h, shade);
            // Top and bottom edges are half a handle thick; the handles are clamped inside the
            // range so they don't cross when it is narrow.
            canvas.drawRect(xs, 0, xe, handleWidth / 2, frame);
            canvas.drawRect(xs, h - handleWidth / 2, xe, h, frame);
            canvas.drawRect(xs, 0, Math.min(xs + handleWidth, xe), h, frame);
            canvas.drawRect(Math.max(xe - handleWidth, xs), 0, xe, h, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (durationMs <= 0 || getWidth() <= 0) {
                return false;
            }
            float x = event.getX();
            // Touch position to time, clamped to 0..durationMs even when the finger leaves the
            // bar.
            long ms = Math.min(Math.max((long) (x * durationMs / getWidth()), 0), durationMs);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Ties go to the start handle.
                    draggingStart = Math.abs(x - toX(startMs)) <= Math.abs(x - toX(endMs));
                    // fall through: a tap moves the nearer handle
                case MotionEvent.ACTION_MOVE:
                    if (draggingStart) {
                        // The start may go no further left than keeps the range within max, and no
                        // closer than min to the end: with end 30,000, max 30,000 and min 1,000 it
                        // stays in 0..29,000. hi is raised to lo if the two would cross.
                        long lo = Math.max(0, endMs - config.maxDurationMs);
                        long hi = Math.max(lo, endMs - config.minDurationMs);
                        startMs = Math.min(Math.max(ms, lo), hi);
                        // Seeking to the handle shows its frame while dragging.
                        videoView.seekTo((int) startMs);
                    } else {
                        // Likewise the end stays between start + min and start + max, capped at
                        // the duration: a start of 10,000 in a 35,000 ms video allows
                        // 11,000..35,000.
                        long lo = Math.min(durationMs, startMs + config.minDurationMs);
                        long hi = Math.min(durationMs, startMs + config.maxDurationMs);
                        endMs = Math.min(Math.max(ms, lo), hi);
                        videoView.seekTo((int) endMs);
                    }
                    updateRange();
                    // Returning true for ACTION_DOWN is what makes the view receive the following
                    // MOVE events.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On lift, playback goes back to the range start.
                    videoView.seekTo((int) startMs);
                    return true;
            }
            return false;
        }
    }
}
