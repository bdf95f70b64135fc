/*
 * Plays a video URL from the launching intent in a full-screen landscape activity, overlaying
 * speed, angle and time dashboards taken from per-second track points in MediaState. A handler
 * loop does the periodic work: message 1 runs every 500 ms while not paused and refreshes the seek
 * bar, time label and dashboards, and message 2 hides the controls 10 seconds after
 * showControlsTimed. Snapshots grab a frame on a worker thread, show it briefly and save it as a
 * PNG under DCIM. onBackPressed returns the playback position and dashboard visibility under the
 * same "pos" and "dash" keys that onCreate reads. onPause stops the refresh loop and onResume
 * restarts it.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import app.camera.StoragePaths;
import app.media.gps.PoiInfo;
import app.media.config.MediaState;
import app.dr.util.DateUtil;
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;
import app.dr.util.ToastHelper;
import app.dr.util.ToastUtils;
import app.dr.util.VideoPlayerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoLandAActivity extends Activity {

    private Activity activity;

    private String videoUrl;
    private IjkVideoView videoView;
    private SeekBar seekBar;
    private View controlLayout, controlBar;
    private SpeedDashboard speedDashboard;
    private CompressDashboard compressDashboard;
    private View dashboardIcon;
    private ImageButton playPauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Track samples indexed by playback second; when null, updatePlaybackSpeed does nothing and
     * the dashboards keep their initial state.
     */
    private List<PoiInfo> segments;
    private View timeView;
    private TextView mapTimeLabel;
    //Screen Shot
    private View snapshotIcon, snapAnim, snapLayout;
    private ImageView snapImage;

    /**
     * Created in onCreate; what 1 is the periodic refresh tick and what 2 is the delayed auto-hide
     * of the controls.
     */
    private Handler handler;

    /**
     * Set in onPause so that a tick already queued does not reschedule itself.
     */
    private boolean paused = false;
    /**
     * True while the user drags the seek bar, so ticks skip progress and dashboard updates that
     * would move the bar under the finger.
     */
    private boolean seeking = false;

    /**
     * Milliseconds; it starts at 1 so the percentage math before onPrepared never divides by zero,
     * and onPrepared replaces a reported 0 with -1.
     */
    private long duration = 1;

    private ToastHelper toast;
    private HomePauseHelper homePauseHelper;

    private Animation fadeAnimation;

    /**
     * Posted 2 seconds after the flash animation ends to hide the snapshot preview.
     */
    public Runnable hideSnapRunnable = new Runnable() {

        @Override
        public void run() {
            snapLayout.setVisibility(View.GONE);
        }
    };

    /**
     * The seek bar works in percent: 30000 ms played of 120000 ms gives progress 25.
     */
    private void updateProgress() {
        int progress = (int) ((videoView.getCurrentPosition() * 100f) / duration);
        seekBar.setProgress(progress);
    }

    /**
     * Second index used by the previous update, which lets updatePlaybackSpeed spot a second tick
     * inside the same second.
     */
    private int lastIndex = -1;

    private void updatePlaybackSpeed() {
        if (segments == null) {
            return;
        }
        int pos = videoView.getCurrentPosition();
        // Any position inside the first second maps to index 1, and other positions round to the
        // nearest second: 400 ms gives 1, 2600 ms gives 3, and 0 stays 0.
        if (pos > 0 && pos < 1000) {
            pos = 1;
        } else {
            pos = Math.round((pos) / 1000f);
        }
        Log.d("Vkrun", "pos:" + pos);
        // A video longer than the track list leaves the dashboards at their last values.
        if (pos < 0 || pos >= segments.size()) {
            return;
        }
        PoiInfo info = segments.get(pos);
        float currentSpeed;
        int nPos = pos + 1;
        // Still on the same second while playing: average with the next sample
        if (lastIndex == pos && nPos < segments.size() && videoView.isPlaying()) {
            PoiInfo next = segments.get(nPos);
            currentSpeed = (info.speed + next.speed) * 0.5f;
        } else {
            currentSpeed = info.speed;
        }
        // Ticks come every 500 ms, so usually the second tick in a second averages the two
        // samples: speeds 40 and 50 show 45.
        lastIndex = pos;
        speedDashboard.setSpeed(currentSpeed);
        mapTimeLabel.setText(info.date);
        compressDashboard.setAngle(info.angle);
    }

    private void updateTimeLabel() {
        int pos = videoView.getCurrentPosition();
        currentTimeView.setText(DateUtil.formatDuration(pos));
    }

    /**
     * Records in onPause whether playback was running, so onResume restarts only a video the pause
     * interrupted.
     */
    private boolean wasPlayingBeforePause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Hides the status and navigation bars and lays the window out under them, with sticky
        // immersive mode so swiped-in bars hide again.
        WindowManager.LayoutParams attrParams = getWindow().getAttributes();
        attrParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Created before any early finish so that onBackPressed, onPause and onResume can
        // null-check it; it is disabled on back and re-enabled on resume.
        homePauseHelper = HomePauseHelper.of(this);

        setContentView(R.layout.activity_play_video_land_a);

        // "pos" is the start position in milliseconds and "dash" is whether the dashboards start
        // visible.
        videoUrl = getIntent().getStringExtra("url");
        int startPos = getIntent().getIntExtra("pos", 0);
        boolean dashVisible = getIntent().getBooleanExtra("dash", true);
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.postShowToastText("Empty video URL");
            finish();
            return;
        }

        // Read once; later changes to the list are not picked up by this activity.
        segments = MediaState.getFullscreenTrackPoints();

        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The loop only continues while not paused; onResume starts it again with
                        // an immediate message 1.
                        if (!paused) {
                            if (!seeking) {
                                updateProgress();
                                updatePlaybackSpeed();
                            }
                            updateTimeLabel();
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                        break;
                    case 2:
                        // The auto-hide has no effect if the controls are already hidden.
                        if (controlBar.getVisibility() == View.VISIBLE) {
                            hideControls();
                        }
                        break;
                }
                return false;
            }
        });

        timeView = findViewById(R.id.time_view);
        mapTimeLabel = findViewById(R.id.map_time_label);
        videoView = findViewById(R.id.video_view);
        // The player is initialised before listeners are attached and before setVideoPath.
        videoView.initPlayer();
        controlLayout = findViewById(R.id.ctl_view);
        controlBar = findViewById(R.id.control_bar);
        speedDashboard = findViewById(R.id.speed_dashboard);
        compressDashboard = findViewById(R.id.compress_dashboard);
        dashboardIcon = findViewById(R.id.dashboard_icon);
        playPauseButton = findViewById(R.id.play_pause_button);
        currentTimeView = findViewById(R.id.current_time);
        seekBar = findViewById(R.id.map_video_seekbar);
        totalTimeView = findViewById(R.id.total_time);
        snapshotIcon = findViewById(R.id.snapshot_icon);
        snapAnim = findViewById(R.id.snap_anim);
        snapLayout = findViewById(R.id.snap_layout);
        snapImage = findViewById(R.id.snap_image);

        // The snapshot flash fades from almost opaque to transparent over 800 ms, and fill-after
        // keeps it transparent until it is cleared.
        fadeAnimation = new AlphaAnimation(0.95f, 0f);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(800);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                snapLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // After the flash, the captured frame preview stays up for 2 more seconds;
                // removing the runnable first leaves only one pending hide.
                snapAnim.setAnimation(null);
                snapAnim.setVisibility(View.GONE);
                handler.removeCallbacks(hideSnapRunnable);
                handler.postDelayed(hideSnapRunnable, 2000);
            }
        });
        controlLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only INVISIBLE counts as hidden, which matches what hideControls sets.
                if (View.INVISIBLE == controlBar.getVisibility()) {
                    showControlsTimed();
                } else {
                    hideControls();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers that playback was running when the drag began, so release can resume it.
            private boolean resumeAfterSeek = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    Log.d("Vkrun", "OnPregress changed:" + progress + ", fromUser:" + fromUser);
                    // Converts percent back to milliseconds: progress 25 of a 120000 ms video
                    // seeks to 30000.
                    int pos = (int) ((seekBar.getProgress() / 100f) * duration);
                    videoView.seekTo(pos);
                    updateTimeLabel();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels any pending auto-hide so the controls stay up while the user drags.
                showControls();
                seeking = true;
                if (videoView.isPlaying()) {
                    resumeAfterSeek = true;
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.map_play_icon);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the 10-second hide timer, clears seeking and seeks once more to the
                // released position before resuming.
                showControlsTimed();
                seeking = false;
                int pos = (int) ((seekBar.getProgress() / 100f) * duration);
                videoView.seekTo(pos);
                updateTimeLabel();
                if (resumeAfterSeek) {
                    resumeAfterSeek = false;
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.map_stop_icon);
                }
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                duration = mp.getDuration();
                if (duration == 0) {
                    // Marks an unknown length; the total time label is formatted from this value.
                    duration = -1;
                }
                if (dashVisible) {
                    showDashboard();
                } else {
                    hideDashboard();
                }
                totalTimeView.setText(DateUtil.formatDuration(duration));
                // Seeks to the intent's start position before starting playback.
                videoView.seekTo(startPos);
                videoView.start();
                playPauseButton.setImageResource(R.drawable.map_stop_icon);
                showControlsTimed();
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.map_play_icon);
                // Controls are shown without a timer, so they stay visible after the video ends.
                showControls();
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                ToastHelper.createFromResId(PlayVideoLandAActivity.this, R.string.play_error, Toast.LENGTH_SHORT)
                        .show();
                // Returning true reports the error as handled after the toast is shown.
                return true;
            }
        });
        // Player options are set for this URL before the path is assigned, and assigning the path
        // leads to onPrepared.
        VideoPlayerHelper.configurePlayer(videoView, videoUrl);
        videoView.setVideoPath(videoUrl);
        Log.d("Vkrun", "Playing URL:" + videoUrl);
    }

    /**
     * The frame is captured and saved off the UI thread; only setting the preview image is posted
     * back, and saveSnapshot reports through showToast, which posts to the UI thread itself.
     */
    private void takeSnapshot() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = videoView.getScreenshot();
                if (bitmap != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snapImage.setImageBitmap(bitmap);
                        }
                    });

                }
                // Runs even when no frame was captured; compressing a null bitmap then throws, and
                // the catch in saveSnapshot shows the failure toast.
                saveSnapshot(bitmap);
            }
        }).start();
    }

    private void saveSnapshot(Bitmap bitmap) {
        try {
            // The file name carries a timestamp to the second after the configured prefix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String localDate = sdf.format(new Date(System.currentTimeMillis()));
            String newName = StoragePaths.filePrefix + localDate + ".png";
            String url = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
            url += StoragePaths.cameraSubDir + "Images/" + newName;
            File f = FileUtils.getFile(url);
            // Creates any missing directories along the path to the image before it is written.
            FileUtils.forceMkdirParent(f);
            boolean result;
            try (FileOutputStream out = new FileOutputStream(f)) {
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // compress reports false when encoding fails; only a written file is passed to
            // MediaUtils.scanFile.
            if (result) {
                MediaUtils.scanFile(this, f);
                showToast(getString(R.string.save_snapshot_succeed));
            } else {
                showToast(getString(R.string.save_snapshot_failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.save_snapshot_failed));
        }

    }

    /**
     * showControls removes any queued hide first, so only one auto-hide message is pending at a
     * time.
     */
    private void showControlsTimed() {
        showControls();
        handler.sendEmptyMessageDelayed(2, 10000);
    }

    private void showControls() {
        handler.removeMessages(2);
        controlBar.setVisibility(View.VISIBLE);
        dashboardIcon.setVisibility(View.VISIBLE);
        snapshotIcon.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        handler.removeMessages(2);
        controlBar.setVisibility(View.INVISIBLE);
        dashboardIcon.setVisibility(View.INVISIBLE);
        snapshotIcon.setVisibility(View.INVISIBLE);
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Its result is sent back as the "dash" extra so the caller can restore the dashboard state.
     */
    private boolean isDashboardVisible() {
        return speedDashboard.getVisibility() == View.VISIBLE;
    }

    private void showDashboard() {
        speedDashboard.setVisibility(View.VISIBLE);
        compressDashboard.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.VISIBLE);
    }

    private void hideDashboard() {
        speedDashboard.setVisibility(View.INVISIBLE);
        compressDashboard.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    public void clickDashboard(View view) {
        // Toggles the same three views as showDashboard and hideDashboard, using the speed
        // dashboard as the reference state.
        if (View.INVISIBLE == speedDashboard.getVisibility()) {
            speedDashboard.setVisibility(View.VISIBLE);
            compressDashboard.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
        } else {
            speedDashboard.setVisibility(View.INVISIBLE);
            compressDashboard.setVisibility(View.INVISIBLE);
            timeView.setVisibility(View.INVISIBLE);
        }
    }

    public void clickFullscreen(View view) {
        onBackPressed();
    }

    /**
     * The button icon is switched before the player changes state; map_stop_icon is shown while
     * playing.
     */
    public void clickPlayPause(View view) {
        ImageView imageButton = (ImageView) view;
        if (videoView.isPlaying()) {
            imageButton.setImageResource(R.drawable.map_play_icon);
            videoView.pause();
        } else {
            imageButton.setImageResource(R.drawable.map_stop_icon);
            videoView.start();
        }
        showControlsTimed();
    }

    /**
     * Clearing the animation lets a new snapshot restart the flash even while the previous one is
     * still fading.
     */
    public void clickSnapshot(View view) {
        takeSnapshot();
        snapAnim.clearAnimation();
        snapAnim.setVisibility(View.VISIBLE);
        snapAnim.startAnimation(fadeAnimation);
    }

    /**
     * Cancels the previous toast so quick messages replace each other instead of queueing, and
     * runs on the UI thread because saveSnapshot calls this from a worker.
     */
    private void showToast(final String message) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = ToastHelper.createFromText(activity, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is never looked up when the activity finished early in onCreate
        if (videoView != null) {
            // Stops playback and releases the player's resources when the activity is destroyed.
            videoView.stopPlayback();
            videoView.release(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (homePauseHelper != null) {
            // Disabled so that leaving through back is not handled as a home press by the helper.
            homePauseHelper.setEnabled(false);
        }
        Intent intent = new Intent();
        // Hands the current position and dashboard state back to the caller as the activity
        // result.
        intent.putExtra("pos", videoView.getCurrentPosition());
        intent.putExtra("dash", isDashboardVisible());
        setResult(RESULT_OK, intent);
        finish();
        // A zero transition makes the return to the caller appear instant.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlayingBeforePause = true;
        }
        // Removes any queued tick so the loop stays stopped until onResume sends message 1 again.
        handler.removeMessages(1);
        if (homePauseHelper != null) {
            homePauseHelper.onHomePressed();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Restarts playback only if onPause stopped it; a video the user paused stays paused.
        if (wasPlayingBeforePause) {
            videoView.start();
            wasPlayingBeforePause = false;
        }
        handler.sendEmptyMessage(1);
        if (homePauseHelper != null) {
            homePauseHelper.setEnabled(true);
        }
    }
}
