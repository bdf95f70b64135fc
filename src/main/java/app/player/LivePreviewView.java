/*
 * Wraps the layout's IjkVideoView. play stores the URL and opens it. On error, the view's listener
 * posts retryTask after one second until retries reaches retryCount, and onPrepared sets retries
 * back to zero so that a later failure gets the full allowance again. The control bar is bound
 * only after setControllerEnabled(true) is followed by initController. It then becomes the view's
 * media controller, and progressTask refreshes it every second while it is visible. The landscape,
 * portraitControls and locked flags together decide what applyControllerVisibility shows.
 */
package app.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import app.dr.util.DateUtil;

/**
 * Plays a URL in the activity's video_view with the given PlayerOptions. A failed open is retried
 * up to the retry count, then reported through OnPlayFailedListener. It follows landscape and
 * portrait, locks, mutes, and (after initController) drives the control bar of the layout:
 * app_video_bottom_box with app_video_play, app_video_seekBar, app_video_currentTime,
 * app_video_endTime, app_video_previous, app_video_next, btn_snapshot, app_video_fullscreen and
 * app_video_lock, each optional.
 */
public class LivePreviewView {
    private static final String TAG = "LivePreviewView";

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    public interface OnPlayFailedListener {
        void onPlayFailed();
    }

    public interface SnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }

    public interface ControlsVisibilityListener {
        void onVisibilityChanged(boolean showing);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    public interface ErrorListener {
        void onError(int what, int extra);
    }

    private final Activity activity;
    private final IjkVideoView videoView;
    /**
     * Runs on the main looper, so retries and progress ticks run on the UI thread and may touch
     * views; release clears every post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to false when the native libraries fail to load; only isPlayable reads it.
     */
    private boolean playable = true;
    private boolean autoPlay;
    private boolean muted;
    private boolean landscape;
    /**
     * The bar shows in portrait until setPortraitControls(false) is called.
     */
    private boolean portraitControls = true;
    private boolean controllerEnabled;
    private boolean locked;
    /**
     * retryCount is the number of re-opens allowed after a failure; retries counts those used, and
     * play, reset and onPrepared set it back to zero.
     */
    private int retryCount;
    private int retries;
    private String url;
    private PlayerOptions source;
    private OnSizeChangedListener sizeChangedListener;
    private OnPlayFailedListener playFailedListener;
    private SnapshotListener snapshotListener;
    private ControlListener controlListener;
    private ControlsVisibilityListener visibilityListener;
    private Runnable exitFullScreenAction;
    private InfoListener infoListener;
    private ErrorListener errorListener;

    private View controllerView;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView endTimeText;
    private View lockButton;
    /**
     * True while the user drags the thumb, so updateProgress does not move it out from under the
     * finger.
     */
    private boolean draggingSeekBar;

    /**
     * Reopens the stored url with the current source; the error listener posts it, and open, stop
     * and release cancel it.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            open();
        }
    };

    /**
     * Reposts itself every 1000 ms only while the bar is visible, so hiding the bar ends the loop
     * at the next tick without an explicit remove.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (controllerView != null && controllerView.getVisibility() == View.VISIBLE) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public LivePreviewView(Activity activity) {
        this.activity = activity;
        // The load failure is caught so the activity can still be built; later calls still go to
        // the view.
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
        } catch (Throwable e) {
            Log.e(TAG, "loadLibraries error", e);
            playable = false;
        }
        videoView = activity.findViewById(R.id.video_view);
        // Adds the render surface; a player opened before the surface is ready gets bound when the
        // surface appears.
        videoView.setupVideoView();
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // A successful prepare restores the full retry allowance for the next failure.
                retries = 0;
                updateProgress();
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(what, extra);
                }
                updatePlayIcon();
                return false;
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Example with retryCount 2: the first two errors each post retryTask after 1000
                // ms, and the third goes to errorListener and then playFailedListener. True is
                // returned in every case, so the view treats the error as handled.
                if (retries < retryCount) {
                    retries++;
                    handler.postDelayed(retryTask, 1000);
                    return true;
                }
                if (errorListener != null) {
                    errorListener.onError(what, extra);
                }
                if (playFailedListener != null) {
                    playFailedListener.onPlayFailed();
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                updatePlayIcon();
                updateProgress();
            }
        });
        videoView.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                if (sizeChangedListener != null) {
                    sizeChangedListener.onSizeChanged(width, height);
                }
            }
        });
    }

    public void setListener(PlayerControl listener) {
        videoView.setMediaController(listener);
    }

    /** With auto play on, setting a source plays the last URL at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Applies at once to an open player, and is kept because open sets the volume again for every
     * new player.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        videoView.setVolume(muted ? 0f : 1f);
    }

    /**
     * With autoPlay off, the options are only stored; they take effect through open on the next
     * play or retry.
     */
    public void setSource(PlayerOptions source) {
        this.source = source;
        if (autoPlay && url != null) {
            play(url);
        }
    }

    public void setMediaSource(PlayerOptions source) {
        setSource(source);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public void setOnPlayFailedListener(OnPlayFailedListener listener) {
        playFailedListener = listener;
    }

    public void setSnapshotListener(SnapshotListener listener) {
        snapshotListener = listener;
    }

    public void setControlListener(ControlListener listener) {
        controlListener = listener;
    }

    public void setControlsVisibilityListener(ControlsVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setExitFullScreenAction(Runnable action) {
        exitFullScreenAction = action;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        applyControllerVisibility();
    }

    public void setPortrait(boolean portrait) {
        setLandscape(!portrait);
    }

    /** Whether the control bar shows in portrait. */
    public void setPortraitControls(boolean show) {
        portraitControls = show;
        applyControllerVisibility();
    }

    /**
     * Only requests the other orientation; the landscape flag changes only when the caller reports
     * the result through setLandscape.
     */
    public void toggleLandscape() {
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Leaves landscape; false when already in portrait. */
    public boolean exitFullScreen() {
        if (!landscape) {
            return false;
        }
        // The action runs right after the orientation request, before any configuration change
        // reaches setLandscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (exitFullScreenAction != null) {
            exitFullScreenAction.run();
        }
        return true;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPlayable() {
        return playable;
    }

    public void play(String url) {
        this.url = url;
        retries = 0;
        open();
    }

    /**
     * The new player is still preparing here, so the view stores the position in milliseconds and
     * seeks once prepared; setVideoPath clears any earlier pending seek before this call.
     */
    public void playFrom(String url, int position) {
        play(url);
        videoView.seekTo(position);
    }

    private void open() {
        // Cancels a pending retry so that a manual open and a scheduled one do not both run.
        handler.removeCallbacks(retryTask);
        if (source != null) {
            videoView.setCustomConfig(source);
        }
        // Stored by the view before setVideoPath, so the player it builds starts at this volume.
        videoView.setVolume(muted ? 0f : 1f);
        videoView.setVideoPath(url);
        // While the player is preparing, start only records that playback is wanted; the view
        // starts the player when prepare finishes.
        videoView.start();
        updatePlayIcon();
    }

    /** Plays the last URL again, e.g. when the screen comes back. */
    public void resumeLive() {
        if (url != null) {
            play(url);
        }
    }

    /** Starts a paused player again; a stopped one stays stopped. */
    public void resumePlay() {
        // getDuration is -1 when no player is in a playback state, so a stopped, preparing or
        // failed view is not started here.
        if (!videoView.isPlaying() && videoView.getDuration() >= 0) {
            videoView.start();
        }
        updatePlayIcon();
    }

    public void pause() {
        videoView.pause();
        updatePlayIcon();
    }

    public void resume() {
        videoView.start();
        updatePlayIcon();
    }

    /**
     * The retry is cancelled first, so a late retry cannot reopen a stopped view.
     */
    public void stop() {
        handler.removeCallbacks(retryTask);
        videoView.stopPlayback();
        updatePlayIcon();
    }

    /** Stops the player and clears the control bar before another item is played. */
    public void reset() {
        stop();
        retries = 0;
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(DateUtil.formatDuration(0));
        }
    }

    public void release() {
        // Drops both pending retries and progress ticks before the player is stopped and freed.
        handler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        videoView.release(true);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public void setControllerEnabled(boolean enabled) {
        controllerEnabled = enabled;
    }

    /** Binds the layout's control bar; a tap on the video shows or hides it. */
    public void initController() {
        // Without setControllerEnabled(true) first, none of the bar's views are bound, and every
        // later update skips the null fields.
        if (!controllerEnabled) {
            return;
        }
        controllerView = activity.findViewById(R.id.app_video_bottom_box);
        playButton = activity.findViewById(R.id.app_video_play);
        seekBar = activity.findViewById(R.id.app_video_seekBar);
        currentTimeText = activity.findViewById(R.id.app_video_currentTime);
        endTimeText = activity.findViewById(R.id.app_video_endTime);
        lockButton = activity.findViewById(R.id.app_video_lock);
        // One listener serves every button and dispatches on the view id; buttons missing from the
        // layout are skipped in the loop below.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.app_video_play) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                    updatePlayIcon();
                } else if (id == R.id.app_video_previous) {
                    if (controlListener != null) controlListener.onPrevious();
                } else if (id == R.id.app_video_next) {
                    if (controlListener != null) controlListener.onNext();
                } else if (id == R.id.btn_snapshot) {
                    if (snapshotListener != null) snapshotListener.onSnapshot(videoView.getScreenshot());
                } else if (id == R.id.app_video_fullscreen) {
                    toggleLandscape();
                } else if (id == R.id.app_video_lock) {
                    // Only flips the flag and the button's selected look; show and hide read the
                    // flag, so a locked bar stays as it is.
                    locked = !locked;
                    v.setSelected(locked);
                }
            }
        };
        for (int id : new int[]{R.id.app_video_play, R.id.app_video_previous, R.id.app_video_next,
                R.id.btn_snapshot, R.id.app_video_fullscreen, R.id.app_video_lock}) {
            View v = activity.findViewById(id);
            if (v != null) {
                v.setOnClickListener(clicks);
            }
        }
        if (seekBar != null) {
            // Progress runs from 0 to 1000 as thousandths of the duration; for a 120000 ms video,
            // progress 250 means 30000 ms.
            seekBar.setMax(1000);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && currentTimeText != null) {
                        // Shows the time under the thumb while dragging, without seeking; the long
                        // cast keeps duration times progress from overflowing int on long videos.
                        currentTimeText.setText(DateUtil.formatDuration((long) videoView.getDuration() * progress / 1000));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    draggingSeekBar = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    draggingSeekBar = false;
                    // Seeks only once, when the thumb is released: a 60000 ms video at progress
                    // 500 seeks to 60000 × 500 / 1000 = 30000 ms.
                    videoView.seekTo((int) ((long) videoView.getDuration() * bar.getProgress() / 1000));
                    updateProgress();
                }
            });
        }
        // Installed as the view's media controller, so IjkVideoView's tap handling and its
        // completion and error callbacks call show and hide here; the setMediaPlayer,
        // setAnchorView and setEnabled hooks do nothing.
        videoView.setMediaController(new PlayerControl() {
            @Override
            public boolean isShowing() {
                return controllerView != null && controllerView.getVisibility() == View.VISIBLE;
            }

            @Override
            public void hide() {
                if (locked || controllerView == null) {
                    return;
                }
                controllerView.setVisibility(View.GONE);
                if (visibilityListener != null) visibilityListener.onVisibilityChanged(false);
            }

            @Override
            public void show(int timeoutMs) {
                // The timeout is ignored: the bar stays until a tap, completion or error hides it.
                show();
            }

            @Override
            public void setMediaPlayer(MediaController.MediaPlayerControl player) {
            }

            @Override
            public void setAnchorView(View anchor) {
            }

            @Override
            public void show() {
                if (locked || controllerView == null) {
                    return;
                }
                controllerView.setVisibility(View.VISIBLE);
                if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);
                // Removing the task first keeps a single progress loop even when show is called
                // repeatedly.
                handler.removeCallbacks(progressTask);
                handler.post(progressTask);
            }

            @Override
            public void setEnabled(boolean enabled) {
            }
        });
        applyControllerVisibility();
    }

    /**
     * In landscape, the bar's visibility is left to taps. In portrait, it follows
     * portraitControls, the lock button is hidden, and the lock is dropped so a bar locked in
     * landscape does not stay fixed.
     */
    private void applyControllerVisibility() {
        if (controllerView != null && !landscape) {
            controllerView.setVisibility(portraitControls ? View.VISIBLE : View.GONE);
        }
        if (lockButton != null) {
            lockButton.setVisibility(landscape ? View.VISIBLE : View.GONE);
        }
        if (!landscape) {
            locked = false;
        }
    }

    private void updatePlayIcon() {
        if (playButton != null) {
            playButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_tima_player_pause : R.drawable.ic_tima_player_play);
        }
    }

    private void updateProgress() {
        if (seekBar == null || draggingSeekBar) {
            return;
        }
        int duration = videoView.getDuration();
        int position = videoView.getCurrentPosition();
        if (duration > 0) {
            // Scaled to 0 to 1000: at 45000 of 180000 ms this gives 250. A duration of zero or -1
            // leaves the thumb where it was and avoids dividing by zero.
            seekBar.setProgress((int) (1000L * position / duration));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(DateUtil.formatDuration(position));
        }
        if (endTimeText != null) {
            // An unknown duration of -1 is shown as zero.
            endTimeText.setText(DateUtil.formatDuration(Math.max(duration, 0)));
        }
    }
}
