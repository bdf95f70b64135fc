/*
 * Plays one video full-screen from the "url" extra and overlays a speed gauge, compass and time
 * label driven by per-second track points from MediaState. A Handler loop ticks every 500 ms
 * (message 1) to move the seek bar, update the gauges and refresh the clock, and a second message
 * (2) hides the control bar ten seconds after it was last shown. The start position and dashboard
 * visibility come in through the intent and go back in the result on leaving. Snapshots grab a
 * frame on a worker thread, save it as a PNG under DCIM and report the outcome through a toast
 * posted to the UI thread. Pausing the activity stops the tick loop and playback, and resuming
 * restarts both.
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
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;
import app.dr.util.ToastUtils;
import app.dr.util.ToastHelper;
import app.media.config.MediaState;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoLandGActivity extends Activity{
    private View controlView;
    private View controlBar;
    private View dashboardIcon;
    private View snapshotIcon;
    private IjkVideoView videoView;
    private SpeedDashboard speedDashboard;
    private CompressDashboard compressDashboard;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView mapTimeLabel;
    private ImageButton playPauseButton;
    private View timeView;
    private String videoUrl;
    /**
     * Length in milliseconds from the player. It starts at 1 so progress math before preparation
     * never divides by zero, and it becomes -1 when the player reports a zero length.
     */
    private long duration = 1;
    private SeekBar seekBar;
    private Handler handler;

    private View snapAnim;
    private ImageView snapImage;
    private View snapLayout;
    private Animation fadeAnimation;
    /**
     * Hides the snapshot preview; posted after the fade animation ends.
     */
    private Runnable hideSnapRunnable = new Runnable() {
        @Override
        public void run() {
            snapLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Set between onPause and onResume; while true the tick handler stops rescheduling itself.
     */
    private boolean paused = false;
    /**
     * True while the user drags the seek bar, so the tick does not move the thumb or the gauges
     * under the finger.
     */
    private boolean seeking = false;
    private HomePauseHelper homePauseHelper;
    private Activity hostActivity;
    private ToastHelper toast;
    private List<PoiInfo> segments;
    /**
     * Index of the track point shown by the previous tick. The -1 start means none yet, so the
     * first update always uses the raw point speed.
     */
    private int lastSegmentIndex = -1;
    /**
     * Records that onPause stopped a playing video, so onResume restarts it only in that case.
     */
    private boolean resumePlayback = false;

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * Toggles the three dashboard views together, using the speed gauge's visibility as the state
     * of the group.
     */
    public void clickDashboard(View v) {
        if (View.INVISIBLE == speedDashboard.getVisibility()) {
            showDashboard();
        } else {
            hideDashboard();
        }
    }

    /**
     * The view passed in is the play/pause button itself. Its image is swapped before the player
     * is paused or started, and the auto-hide timer is re-armed so the bar stays up for another
     * ten seconds.
     */
    public void clickPlayPause(View v) {
        ImageView playPauseView = (ImageView) v;
        if (videoView.isPlaying()) {
            playPauseView.setImageResource(R.drawable.map_play_icon);
            videoView.pause();
        } else {
            playPauseView.setImageResource(R.drawable.map_stop_icon);
            videoView.start();
        }
        showControlsTimed();
    }

    public void clickFullscreen(View v) {
        onBackPressed();
    }

    /**
     * Grabs the frame off the UI thread and shows it in the preview image through runOnUiThread,
     * then saves it from the same worker thread.
     */
    private void takeSnapshot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = videoView.getScreenshot();
                if (bmp != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snapImage.setImageBitmap(bmp);
                        }
                    });
                }
                // Called even when no frame was captured. A null bitmap makes compress throw
                // inside saveSnapshot, which is caught and reported as a failed save.
                saveSnapshot(bmp);
            }
        }).start();
    }

    private void saveSnapshot(Bitmap bmp) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // The name has second resolution, so two snapshots taken within the same second share
            // one file and the later one overwrites it.
            String pictureName = StoragePaths.filePrefix + formatter.format(new Date(System.currentTimeMillis())) + ".png";
            File pictureFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() + StoragePaths.cameraSubDir + "Images/" + pictureName);
            // Creates the DCIM sub-folders if they are missing, because the output stream cannot
            // create them.
            FileUtils.forceMkdirParent(pictureFile);
            boolean saved;
            try (FileOutputStream out = new FileOutputStream(pictureFile)) {
                saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (saved) {
                // The media scan makes the new file visible to gallery apps. The toast goes
                // through showToast because this runs on the worker thread.
                MediaUtils.scanFile(this, pictureFile);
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
     * Starts the capture thread and, alongside it, the 800 ms fade on the overlay. Clearing first
     * restarts the fade if a previous one is still running.
     */
    public void clickSnapshot(View v) {
        takeSnapshot();
        snapAnim.clearAnimation();
        snapAnim.setVisibility(View.VISIBLE);
        snapAnim.startAnimation(fadeAnimation);
    }

    @Override
    public void onBackPressed() {
        // homePauseHelper is disabled before finishing and only re-enabled in onResume.
        if (null != homePauseHelper) {
            homePauseHelper.setEnabled(false);
        }
        Intent i = new Intent();
        // The caller gets the playback position in ms and whether the dashboard was showing, the
        // same "pos" and "dash" extras that onCreate reads.
        i.putExtra("pos", videoView.getCurrentPosition());
        i.putExtra("dash", isDashboardVisible());
        setResult(Activity.RESULT_OK, i);
        finish();
        // Zero animations make the return to the caller instant.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for listeners and for callbacks that run on other threads.
        hostActivity = this;
        // Hide status bar
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        // Draw behind status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // SYSTEM_UI_FLAG_HIDE_NAVIGATION：隐藏虚拟导航按钮；
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY：设置沉浸模式；
        // SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION：让导航栏部分不再遮挡布局；
        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN：让状态栏部分不再遮挡布局；
        // SYSTEM_UI_FLAG_FULLSCREEN：将状态栏部分遮挡掉，用于取代 WindowManager.LayoutParams.FLAG_FULLSCREEN 。
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        homePauseHelper = HomePauseHelper.of(this);

        setContentView(R.layout.activity_play_video_land_g);
        videoUrl = getIntent().getStringExtra("url");
        int pos = getIntent().getIntExtra("pos", 0);
        final boolean dash = getIntent().getBooleanExtra("dash", true);
        // Without a URL there is nothing to play. Returning here leaves every view field null,
        // which onDestroy checks for.
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.postShowToastText("Empty video URL");
            finish();
            return;
        }
        // Track points are indexed by whole seconds of playback. When the list is null the gauges
        // are never updated.
        segments = MediaState.getTrackPoints();

        // Message 1 is the 500 ms tick, which reschedules itself until paused. The time label
        // keeps updating during a drag because seeking skips only the bar and the gauges. Message
        // 2 is the delayed auto-hide of the controls.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {
                    case 1:
                        if(! paused) {
                            if (!seeking) {
                                updateProgress();
                                updateSegmentInfo();
                            }
                            updateTimeLabel();
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                        break;
                    case 2:
                        if(View.VISIBLE == controlBar.getVisibility()) {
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
        videoView.initPlayer();

        controlView = findViewById(R.id.ctl_view);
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

        // Fades the overlay from almost opaque to transparent over 800 ms. setFillAfter holds the
        // transparent end until the listener hides the view.
        fadeAnimation = new AlphaAnimation(0.95F, 0.0F);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(800L);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                snapLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                snapAnim.setAnimation(null);
                snapAnim.setVisibility(View.GONE);
                handler.removeCallbacks(hideSnapRunnable);
                // Removing any pending hide before posting restarts the two-second delay for each
                // new snapshot.
                handler.postDelayed(hideSnapRunnable, 2000L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Tapping the video toggles the controls. Showing them this way arms the ten-second
        // auto-hide.
        controlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (View.INVISIBLE == controlBar.getVisibility()) {
                    showControlsTimed();
                } else {
                    hideControls();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Whether playback was running when the drag began, so it resumes only in that case
            // when the finger lifts.
            private boolean wasPlaying = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    Log.d("Vkrun", "OnPregress changed:" + progress + ", fromUser:" + fromUser);
                    // Seek
                    int newpos = (int) ((seekBar.getProgress() / 100.0f) * duration);
                    videoView.seekTo(newpos);
                    updateTimeLabel();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showControls();
                seeking = true;
                if (videoView.isPlaying()) {
                    wasPlaying = true;
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.map_play_icon);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-arms the auto-hide that showControls cancelled when the drag began. The final
                // seek then uses the thumb's resting position.
                showControlsTimed();
                seeking = false;
                int newpos = (int) ((seekBar.getProgress() / 100.0f) * duration);
                videoView.seekTo(newpos);
                updateTimeLabel();
                if (wasPlaying) {
                    wasPlaying = false;
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.map_stop_icon);
                }
            }
        });

        // Init video player
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Prepared
                duration = iMediaPlayer.getDuration();
                // A zero length becomes -1 so updateProgress never divides by zero, and formatTime
                // shows it as 00:00.
                if (0 == duration) {
                    duration = -1;
                }
                if (dash) {
                    showDashboard();
                } else {
                    hideDashboard();
                }
                totalTimeView.setText(formatTime(duration));
                // Seeks to the "pos" extra, so playback continues from the position the caller
                // handed over.
                videoView.seekTo(pos);
                videoView.start();
                playPauseButton.setImageResource(R.drawable.map_stop_icon);
                showControlsTimed();
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                playPauseButton.setImageResource(R.drawable.map_play_icon);
                // Controls stay up with no timer, so the finished state stays visible.
                showControls();
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                ToastHelper.createFromResId(PlayVideoLandGActivity.this, R.string.play_error, Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        videoView.setVideoPath(videoUrl);
        Log.d("Vkrun", "Playing URL:" + videoUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is missing when onCreate finished early
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (resumePlayback) {
            videoView.start();
            resumePlayback = false;
        }
        // Restarts the tick loop that onPause stopped. The first tick runs at once rather than
        // after 500 ms.
        handler.sendEmptyMessage(1);
        if (null != homePauseHelper) {
            homePauseHelper.setEnabled(true);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (videoView.isPlaying()) {
            videoView.pause();
            resumePlayback = true;
        }
        // Drops any tick already queued, so none runs while paused.
        handler.removeMessages(1);
        if (null != homePauseHelper) {
            homePauseHelper.onHomePressed();
        }
    }

    /**
     * Converts the position into a percentage of duration: 30000 ms of 120000 ms gives progress
     * 25.
     */
    private void updateProgress() {
        float pos = videoView.getCurrentPosition();
        float dur = duration;
        int progress = (int)((pos * 100.0f) / dur);
        seekBar.setProgress(progress);
    }

    /**
     * Maps the position to a track point index in whole seconds. 400 ms counts as 1, 2600 ms
     * rounds to 3 and 0 stays 0. The tick runs twice a second, so the same index is usually seen
     * twice. On the second hit, while playing and with a next point available, the speed is
     * averaged with that next point, so speeds 40 and 50 show as 40 and then 45. Positions past
     * the last point leave the gauges unchanged.
     */
    private void updateSegmentInfo() {
        if (null != segments) {
            int pos = videoView.getCurrentPosition();
            if (pos > 0 && pos < 1000) {
                pos = 1;
            } else {
                pos = Math.round(pos / 1000.0f);
            }
            Log.d("Vkrun", "pos:" + pos);
            if (pos >= 0 && pos < segments.size()) {
                PoiInfo info = segments.get(pos);
                float speed = 0;

                if (lastSegmentIndex == pos) {
                    if ((pos + 1) < segments.size() && videoView.isPlaying()) {
                        PoiInfo nextInfo = segments.get(pos + 1);
                        speed = (info.speed + nextInfo.speed)  * 0.5f;
                    } else {
                        speed = info.speed;
                    }
                } else {
                    speed = info.speed;
                }
                lastSegmentIndex = pos;

                speedDashboard.setSpeed(speed);
                mapTimeLabel.setText(info.date);
                compressDashboard.setAngle(info.angle);
            }
        }
    }

    private void updateTimeLabel() {
        int cp = videoView.getCurrentPosition();
        currentTimeView.setText(formatTime(cp));
    }
    /**
     * Splits milliseconds into hours, minutes and seconds and drops the hour field when it is
     * zero. 65000 gives "01:05" and 3725000 gives "01:02:05".
     */
    private String formatTime(long ms) {
        int ss = (int)(ms / 1000);
        int seconds = ss % 60;
        int minutes = (ss / 60) % 60;
        int hours = ss / 3600;
        if(hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Cancels any pending auto-hide, so controls shown this way stay up until they are hidden or
     * the timer is re-armed.
     */
    private void showControls() {
        handler.removeMessages(2);
        controlBar.setVisibility(View.VISIBLE);
        dashboardIcon.setVisibility(View.VISIBLE);
        snapshotIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The removeMessages inside showControls leaves at most one auto-hide pending, so the ten
     * seconds always count from the latest call.
     */
    private void showControlsTimed() {
        showControls();
        handler.sendEmptyMessageDelayed(2, 10000);
    }

    private void hideControls() {
        handler.removeMessages(2);
        controlBar.setVisibility(View.INVISIBLE);
        dashboardIcon.setVisibility(View.INVISIBLE);
        snapshotIcon.setVisibility(View.INVISIBLE);
    }

    private boolean isDashboardVisible() {
        return speedDashboard.getVisibility() == View.VISIBLE;
    }

    private void hideDashboard() {
        speedDashboard.setVisibility(View.INVISIBLE);
        compressDashboard.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    private void showDashboard() {
        speedDashboard.setVisibility(View.VISIBLE);
        compressDashboard.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread because saveSnapshot calls this from the worker thread. The previous
     * toast is cancelled first, so a quick new message replaces it instead of queuing behind it.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = ToastHelper.createFromText(hostActivity, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
