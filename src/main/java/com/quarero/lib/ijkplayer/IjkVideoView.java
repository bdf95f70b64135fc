/*
 * Hosts one IjkMediaPlayer at a time inside a TextureView child. Each setVideoPath or resetPlayer
 * releases the old player, builds a new one with the stored options, volume and looping, then
 * prepares it asynchronously. currentState follows the player, while targetState keeps what
 * callers asked for, so a start or seek made while preparing is replayed by preparedListener. The
 * surface and the player may be ready in either order; whichever comes second binds them. The
 * view's own listeners update state first and then forward to the listeners set by the caller.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.Map;

import app.player.AspectMeasurer;
import app.player.PlayerControl;
import app.player.PlayerOptions;
import app.player.VideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over an IMediaPlayer: a render view (app.player.VideoView) sized by AspectMeasurer, an
 * optional controller (app.player.PlayerControl) toggled by touch, and the player's listeners.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * Only prepared, playing, paused and completed count as playback states in isInPlaybackState,
     * so only those let calls reach the player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    /**
     * currentState is what the player is doing; targetState is what callers last asked for, so a
     * request made while preparing can be carried out later.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * The last path set; resetPlayer reopens it, and openVideo does nothing while it is null.
     */
    private String path;
    private IMediaPlayer mediaPlayer;
    private VideoView renderView;
    /**
     * Non-null only while the texture's surface exists; openVideo binds a new player to it right
     * away, otherwise onSurfaceCreated binds the player later.
     */
    private VideoView.Holder surfaceHolder;
    private PlayerControl controller;
    private PlayerOptions customConfig;
    // 1 Android, 2 IjkMediaPlayer, 3 IjkExoMediaPlayer; only IjkMediaPlayer is available here.
    private int playerType = 2;
    private boolean looping;
    /**
     * Kept across players, so each new one starts at the last volume set, which defaults to 1.
     */
    private float volume = 1f;
    /**
     * Milliseconds to seek to once prepared; 0 means no pending seek.
     */
    private int seekWhenPrepared;
    /**
     * Reset to 0 when a player opens and set to 100 on prepare; no buffering callback changes it
     * in between.
     */
    private int bufferPercentage;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Adds the render view once; the player itself is made when a path is set. */
    public void setupVideoView() {
        // A second call returns early, so the render view and its callback are added only once.
        if (renderView != null) {
            return;
        }
        TextureRenderView view = new TextureRenderView(getContext());
        view.addRenderCallback(new VideoView.SurfaceCallback() {
            @Override
            public void onSurfaceCreated(VideoView.Holder holder, int width, int height) {
                surfaceHolder = holder;
                // The player may have been opened before the surface existed; binding here
                // connects it as soon as the surface arrives.
                if (mediaPlayer != null) {
                    holder.bindPlayer(mediaPlayer);
                }
            }

            @Override
            public void onSurfaceChanged(VideoView.Holder holder, int format, int width, int height) {
            }

            @Override
            public void onSurfaceDestroyed(VideoView.Holder holder) {
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    // Detaches the player from the surface that is going away.
                    mediaPlayer.setSurface(null);
                }
            }
        });
        renderView = view;
        // A centred wrap-content child: the TextureRenderView measures itself to the video's
        // shape, leaving space around it.
        addView(view.getView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    public void initPlayer() {
        setupVideoView();
    }

    public void setMediaPlayerType(int type) {
        playerType = type;
    }

    /** Options applied to each player this view opens, by the options' three categories. */
    public void setCustomConfig(PlayerOptions options) {
        customConfig = options;
        // Looping from the options is applied to the next player opened; the current player is not
        // changed here.
        looping = options.isLooping();
    }

    public void setVideoPath(String path) {
        this.path = path;
        // A new path clears any pending seek, so a seek meant for it must come after this call.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(PlayerControl control) {
        // The old controller is hidden first so its bar is not left showing.
        if (controller != null) {
            controller.hide();
        }
        controller = control;
        attachMediaController();
    }

    private void attachMediaController() {
        // Wires up only once a player exists; openVideo calls this again, so a controller set
        // earlier gets attached then.
        if (mediaPlayer != null && controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            controller.setEnabled(isInPlaybackState());
        }
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        // release(false) frees the old player but keeps targetState, so a start asked for earlier
        // still plays once the new player is prepared.
        release(false);
        IjkMediaPlayer player = new IjkMediaPlayer();
        if (customConfig != null) {
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_PLAYER, customConfig.getPlayerOptions());
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_CODEC, customConfig.getCodecOptions());
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_FORMAT, customConfig.getFormatOptions());
            // Set after the option maps, so any mediacodec entry in them is replaced by the
            // isHardwareDecode value.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", customConfig.isHardwareDecode() ? "1" : "0");
        }
        // Stored before the listeners and prepare are set up, so callbacks and isInPlaybackState
        // see the new player.
        mediaPlayer = player;
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        player.setLooping(looping);
        player.setVolume(volume, volume);
        bufferPercentage = 0;
        player.setDataSource(path);
        // If the surface is already up, the player is bound now; otherwise onSurfaceCreated binds
        // it later.
        if (surfaceHolder != null) {
            surfaceHolder.bindPlayer(player);
        }
        player.prepareAsync();
        // The state stays at preparing until preparedListener runs, so start, pause and seekTo
        // only record targets meanwhile.
        currentState = STATE_PREPARING;
        attachMediaController();
    }

    private static void applyOptions(IjkMediaPlayer player, int category, Map<String, String> options) {
        // A null category map adds nothing.
        if (options == null) {
            return;
        }
        for (Map.Entry<String, String> e : options.entrySet()) {
            player.setOption(category, e.getKey(), e.getValue());
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = STATE_PREPARED;
            // No buffering progress is tracked, so a prepared player counts as fully buffered.
            bufferPercentage = 100;
            if (controller != null) {
                controller.setEnabled(true);
            }
            // A zero width leaves the render size to the later size-changed callback.
            if (renderView != null && mp.getVideoWidth() > 0) {
                renderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
            // The caller's listener runs before any pending seek or start; LivePreviewView uses it
            // to reset its retry count.
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // Example: playFrom with 5000 while preparing stores 5000; the seek happens here, and
            // seekTo then clears the stored value.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            // Starts playback if start was asked for while preparing; otherwise a player that is
            // already running is still marked as playing.
            if (targetState == STATE_PLAYING) {
                start();
            } else if (mp.isPlaying()) {
                currentState = STATE_PLAYING;
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (renderView != null) {
                renderView.setVideoSize(width, height);
                renderView.setVideoSampleAspect(sarNum, sarDen);
            }
            requestLayout();
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Both states move to completed, so nothing left over asks for playback.
            currentState = STATE_COMPLETED;
            targetState = STATE_COMPLETED;
            if (controller != null) {
                controller.hide();
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (controller != null) {
                controller.hide();
            }
            // The caller's listener decides whether the error is handled; without one, the result
            // is false.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // The first rendered frame of a running player marks the view as playing, even if
            // start was never called on it.
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mp.isPlaying()) {
                currentState = STATE_PLAYING;
            }
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        onVideoSizeChangedListener = l;
    }

    /** AspectMeasurer's mode: 0 fit, 1 fill, 2 wrap, 3 match, 4 16:9, 5 4:3. */
    public void setAspectRatio(int mode) {
        if (renderView != null) {
            renderView.setAspectRatio(mode);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Re-opens the current path, so a completed or failed video can play again from the start. */
    public void resetPlayer() {
        seekWhenPrepared = 0;
        openVideo();
    }

    /**
     * Also clears targetState, so after a later setVideoPath the player waits for start before
     * playing.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * Unlike stopPlayback, this resets before releasing and can keep targetState; it does nothing
     * when there is no player.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    /** The render view's picture; without one (no drawn surface), the player's current frame. */
    public Bitmap getScreenshot() {
        Bitmap bitmap = renderView != null ? renderView.getScreenshot() : null;
        // The player's own frame is asked for only when the render view gave nothing and the
        // player is past preparing.
        if (bitmap == null && mediaPlayer instanceof IjkMediaPlayer && isInPlaybackState()) {
            bitmap = ((IjkMediaPlayer) mediaPlayer).getCurrentFrame();
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only an up event in a playback state toggles the controller, so taps while preparing or
        // after an error do nothing.
        if (ev.getAction() == MotionEvent.ACTION_UP && isInPlaybackState() && controller != null) {
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
        }
        // With a controller the whole gesture is taken, so the up event that toggles it arrives.
        return super.onTouchEvent(ev) || controller != null;
    }

    @Override
    public void start() {
        // While preparing, only targetState changes; preparedListener calls start again when the
        // player is ready.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Outside a playback state, or when not playing, only targetState records the pause.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // Returns -1 outside a playback state; LivePreviewView treats any duration that is not
        // positive as not yet known.
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            // Kept until prepare, when preparedListener replays it.
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    private boolean isInPlaybackState() {
        // Completed counts as a playback state, so calls made after the end still reach the
        // player.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /** TextureView render view, sized to the video by AspectMeasurer. */
    static class TextureRenderView extends TextureView implements VideoView, TextureView.SurfaceTextureListener {
        /**
         * Turns the video size, sample aspect, rotation and aspect mode into the measured size.
         */
        private final AspectMeasurer measurer = new AspectMeasurer(this);
        private final ArrayList<SurfaceCallback> callbacks = new ArrayList<>();
        private Surface surface;
        private final Holder holder = new Holder() {
            @Override
            public void bindPlayer(IMediaPlayer player) {
                // Hands the player the current surface, which is null until the texture is
                // available.
                player.setSurface(surface);
            }

            @Override
            public VideoView getVideoView() {
                return TextureRenderView.this;
            }
        };

        TextureRenderView(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // AspectMeasurer turns the parent's specs into a size that keeps the video's shape.
            measurer.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void addRenderCallback(SurfaceCallback callback) {
            callbacks.add(callback);
            // A callback added after the texture exists is told at once, so it does not miss the
            // creation event.
            if (surface != null) {
                callback.onSurfaceCreated(holder, getWidth(), getHeight());
            }
        }

        @Override
        public void removeRenderCallback(SurfaceCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setVideoSize(int width, int height) {
            measurer.setVideoSizeValues(width, height);
            requestLayout();
        }

        @Override
        public void setVideoSampleAspect(int num, int den) {
            measurer.setSampleAspect(num, den);
            requestLayout();
        }

        @Override
        public void setVideoRotation(int degree) {
            measurer.setRotation(degree);
            // The view itself is rotated, and the measurer is also given the angle so it can
            // account for it when measuring.
            setRotation(degree);
        }

        @Override
        public void setAspectRatio(int aspectRatio) {
            measurer.setAspectMode(aspectRatio);
            requestLayout();
        }

        @Override
        public Bitmap getScreenshot() {
            // TextureView copies the current frame; it returns null while the texture is not
            // available.
            return getBitmap();
        }

        @Override
        public boolean isValid() {
            return surface != null;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Wraps the texture in a Surface the player can draw to, then notifies every callback.
            surface = new Surface(texture);
            for (SurfaceCallback c : callbacks) {
                c.onSurfaceCreated(holder, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            for (SurfaceCallback c : callbacks) {
                // The format is always passed as 0, since a TextureView has no pixel format to
                // report.
                c.onSurfaceChanged(holder, 0, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            for (SurfaceCallback c : callbacks) {
                c.onSurfaceDestroyed(holder);
            }
            surface = null;
            // Returning true lets the TextureView release the texture itself, after the callbacks
            // have detached the player.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }
}
