/*
 * Runs an Android screen that shows a live video preview from a connected recording device and
 * lets the user record, switch the microphone, take photos, switch cameras, rotate, and open
 * galleries or settings. Device actions go through DrHelper.getCallback(), and their
 * ConnectCallback results are posted back with runOnUiThread before views change; a loading dialog
 * is shown before most requests and hidden 500 ms after the result. The placeholder view's
 * visibility serves as the record of whether live preview is on, while the resumed flag decides
 * whether onPause asks the device to pause preview. onResume reconnects and then restartPlayback
 * resumes the preview; onPause stops the player and releases the session. Two local broadcast
 * receivers, registered in onCreate and removed in onDestroy, show device messages and refresh
 * controls after a pause by the home action.
 */
package com.quarero.app.common.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.lib.views.aspectration.AspectRatioLayout;

import ui.dialog.LoadingDialog;
import ui.dialog.MessageDialog;
import app.player.LivePreviewView;
import app.event.EventType;
import app.event.log.EventLogger;
import app.dr.util.DateUtil;
import app.dr.util.SystemUiHelper;
import app.dr.util.ToastUtils;
import app.dr.util.ToastHelper;
import app.core.activity.DrHelper;
import app.core.activity.ReceiverActivity;
import app.ui.control.ControlsState;
import app.ui.control.RequestThrottle;
import app.device.net.ResultCallback;
import dvr.protocol.response.BaseResponse;
import app.net.ApiRequests;
import app.net.DeviceConnector;

/**
 * The lint suppression covers the fixed portrait request made in onResume with
 * setRequestedOrientation.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class PlayActivity extends ReceiverActivity implements View.OnClickListener {

    private AspectRatioLayout playerArea;
    private IjkVideoView videoView;
    private Button recordTriggerButton = null;
    private ImageButton recordTriggerLandButton = null;
    private ImageButton finishButton = null;
    private ImageButton settingsButton = null;
    private ImageButton drGalleryLandButton = null;
    private ImageView recordFlagView = null;
    private ImageView audioFlagView = null;
    private ImageView eventFlagView = null;
    private ImageView recordFlagLandView = null;
    private ImageView audioFlagLandView = null;
    private ImageView eventFlagLandView = null;
    private Button recordAudioButton = null;
    private ImageButton recordAudioLandButton = null;
    /**
     * At most one sound player exists at a time: playSound releases the previous instance before
     * creating the next, and onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Created together with livePreview in createLivePlayer and cleared with it in
     * releaseLivePlayer, so it is null exactly when livePreview is.
     */
    private ControlsState previewListener = null;
    private View titleBarView = null, liveControllerView = null, liveControllerLandView = null;
    private View liveControllerButtonsLandView = null, previewPlaceholderView = null;
    private View crossLinesView = null;
    /**
     * Built once by createLivePlayer on the first applyOrientation and reused across rotations; it
     * becomes null only in onDestroy, so callers still null-check it.
     */
    private LivePreviewView livePreview = null;
     /**
      * Set true in onResume and cleared before opening settings, the media list or the local
      * gallery; onPause calls pausePreview only while it is still true.
      */
     private boolean resumed = false;
    // 标记是否点击过切换实时预览
    private boolean liveDisabled = false;
    /**
     * Only the latest toast is kept so showToast and showToastText can cancel it first, which
     * makes rapid messages replace each other instead of queueing.
     */
    private ToastHelper toast;
    private SystemUiHelper orientationUtil;
    /**
     * Mic taps pass through allow(); markRequested() is called only after a successful mic
     * command, never on the error path.
     */
    private RequestThrottle audioClickThrottle = new RequestThrottle(1_000);
    /**
     * Photo taps pass through allow(); markRequested() is called only from the takePhoto
     * onFinished callback.
     */
    private RequestThrottle photoClickThrottle = new RequestThrottle(1_000);
    /**
     * 接收设置返回信息
     */
    private BroadcastReceiver notifyReceiver;
    /**
     * Kept in a field so registerHomeReceiver skips a second registration and
     * unregisterHomeReceiver can remove the same instance.
     */
    private BroadcastReceiver pauseReceiver;

    /**
     * Text of the device message dialog now showing; showMessageDialog ignores a message equal to
     * it, and the dialog's OK button clears it.
     */
    private String tipMessage;

    /**
     * Routes each tap by view id; the portrait and landscape versions of a control share one
     * branch, so both layouts trigger the same action.
     */
    @Override
    public void onClick(View view) {
        // When DateUtil.isFastClick() returns true the tap is ignored for every control, including
        // the finish button.
        if (DateUtil.isFastClick())
            return;

        int id = view.getId();

        if (id == R.id.app_video_finish) {
            // The finish button goes through onBackPressed so it obeys the landscape lock check
            // and the exit confirmation.
            onBackPressed();


        } else if (id == R.id.btn_take_photo
                || id == R.id.im_take_photo_land) {
            // Photo and mic taps also need their own throttle to allow them; the record toggle and
            // camera switch rely only on the fast-click check above.
            if (photoClickThrottle.allow()) takePhoto();


        } else if (id == R.id.btn_record_trigger
                || id == R.id.im_record_trigger_land) {
            toggleRecord();


        } else if (id == R.id.btn_record_audio
                || id == R.id.btn_record_audio_land) {
            if (audioClickThrottle.allow()) toggleMic();


        } else if (id == R.id.im_camera_switch
                || id == R.id.im_camera_switch_land) {
            switchCamera();


        } else if (id == R.id.im_orientation_switch) {
            toggleOrientation();


        } else if (id == R.id.btn_dr_gallery
                || id == R.id.btn_dr_gallery_land) {
            showStorageChooser();


        } else if (id == R.id.btn_local_gallery) {
            openLocalGallery();


        } else if (id == R.id.img_pre_live) {
            // Starts preview with no delay and clears liveDisabled so later resumes may restart
            // preview on their own; the flag is cleared even when startPreviewDelayed returns
            // early because a recording is pending.
            startPreviewDelayed(false);
            liveDisabled = false;


        } else if (id == R.id.img_cross_lines) {
            showDisableLineDialog();
        }
    }

    /**
     * Asks before turning off the installation guide lines; confirming calls disableLine and hides
     * the overlay at once, without waiting for any device result.
     */
    private void showDisableLineDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setSubMessage(R.string.disable_install_line); // 禁用安装辐助线吗?
        builder.setConfirmButton(R.string.disable, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The result of disableLine is not awaited, so the overlay is hidden even if the
                // device does not apply the change.
                DrHelper.getCallback().disableLine();
                crossLinesView.setVisibility(View.GONE);

            }
        });
        builder.setCancelButton(R.string.keep, null);
        Dialog dialog = builder.build();
        //隐藏虚拟按键
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Copies the activity's current system UI flags onto the dialog's decor view so showing
        // the dialog does not change what the fullscreen layout hides.
        dialog.getWindow().getDecorView().setSystemUiVisibility(PlayActivity.this.getWindow().getDecorView().getSystemUiVisibility());
        dialog.show();

        //显示完dialog后记得将dialog设置不可触，否则退出全屏后，点击头部状态栏，会出现导航栏
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }



    /**
     * Caches view references and wires click listeners; it must run after setContentView and
     * before applyOrientation, since applyFullscreenLayout and refreshControls dereference these
     * fields without null checks.
     */
    private void bindViews() {
        playerArea = findViewById(R.id.player_area);
        videoView = findViewById(R.id.video_view);
        // Long-pressing the video stops preview and sets liveDisabled, so onResume and
        // resumePreviewIfIdle will not restart it until the placeholder is tapped; returning false
        // leaves the long click unconsumed.
        videoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                liveDisabled = true;
                stopPreview();
                showToast(R.string.live_preview_stoped);
                return false;
            }
        });
        // Its visibility is read by isPlaceholderHidden as the on/off state of live preview, so
        // every start and stop path sets it.
        previewPlaceholderView = findViewById(R.id.img_pre_live);
        crossLinesView = findViewById(R.id.img_cross_lines); //辐助线


        finishButton = findViewById(R.id.app_video_finish);
        settingsButton = findViewById(R.id.settings_icon);
        drGalleryLandButton = findViewById(R.id.btn_dr_gallery_land);
        recordTriggerButton = findViewById(R.id.btn_record_trigger);
        recordTriggerLandButton = findViewById(R.id.im_record_trigger_land);
        recordAudioButton = findViewById(R.id.btn_record_audio);
        recordAudioLandButton = findViewById(R.id.btn_record_audio_land);
        recordFlagView = findViewById(R.id.iv_record_flag);
        audioFlagView = findViewById(R.id.iv_audio_flag);
        eventFlagView = findViewById(R.id.iv_event_flag);
        recordFlagLandView = findViewById(R.id.iv_record_flag_land);
        audioFlagLandView = findViewById(R.id.iv_audio_flag_land);
        eventFlagLandView = findViewById(R.id.iv_event_flag_land);
        titleBarView = findViewById(R.id.main_title_bar);
        liveControllerView = findViewById(R.id.live_controller);
        liveControllerLandView = findViewById(R.id.live_controller_land);
        liveControllerButtonsLandView = findViewById(R.id.live_controller_buttons_land);


        // Every id in this list has a matching branch in onClick.
        setClickListeners(new View[]{
                findViewById(R.id.btn_record_trigger),
                findViewById(R.id.im_record_trigger_land),

                findViewById(R.id.btn_record_audio),
                findViewById(R.id.btn_record_audio_land),

                findViewById(R.id.app_video_finish),
                findViewById(R.id.btn_take_photo),

                findViewById(R.id.im_take_photo_land),
                findViewById(R.id.im_camera_switch),
                findViewById(R.id.im_camera_switch_land),

                findViewById(R.id.im_orientation_switch),
                findViewById(R.id.btn_local_gallery),

                findViewById(R.id.btn_dr_gallery),
                findViewById(R.id.btn_dr_gallery_land),

                findViewById(R.id.img_pre_live), //点击可弹出实时预览
                findViewById(R.id.img_cross_lines)}); //禁用安装辐助线

        // Single-camera devices get INVISIBLE rather than GONE, so the hidden switch buttons still
        // take their layout space and the other controls do not shift.
        boolean dualCamera = DrHelper.getCallback().isDualCamera();
        findViewById(R.id.im_camera_switch).setVisibility(dualCamera ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.im_camera_switch_land).setVisibility(dualCamera ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Acts on the device's settings status: while loading, it polls in the background and calls
     * itself again once the status leaves the loading state; when done, it opens settings; on
     * error, it only shows a toast.
     */
    private void handleSettingsStatus() {

        switch (DrHelper.getCallback().getSettingsStatus()) {
            case SETTINGS_STATUS_ING:
                waitForSettingsThenRun(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the re-entry if the activity was closed while the status was being
                        // polled.
                        if (isFinishing())
                            return;

                        handleSettingsStatus();
                    }
                });
                break;

            case SETTINGS_STATUS_DONE:
                // Checked again here because this branch is also reached after polling, when the
                // device state may differ from what clickSettings saw.
                if (!DrHelper.getCallback().isIdle()) {
                    showToast(R.string.stop_record_first);
                    return;
                }

                // Cleared before the settings screen covers this one, so the following onPause
                // does not call pausePreview.
                resumed = false;
                showLoadingOnUi();
                // On success the settings screen opens; on failure only a toast appears; both
                // paths hide the loading dialog after 500 ms.
                DrHelper.getCallback().loadSettings(new DrHelper.ConnectCallback() {
                    @Override
                    public void onFinished() {
                        DrHelper.getCallback().openSettings(PlayActivity.this);
                        hideLoadingDelayed();
                    }

                    @Override
                    public void onMessage(String msg) {
                        showToast(R.string.open_settings_failed);
                        hideLoadingDelayed();
                    }
                });
                break;

            case SETTINGS_STATUS_ERROR:
                showToast(R.string.getting_dvr_info_failed_reconnect_dvr);
                break;
        }
    }

    /**
     * 麦克风状态
     */
    private Boolean isMicEnabled() {
        // The boxed result is returned as given; refreshControls treats null as no mic control and
        // hides both mic buttons.
        return DrHelper.getCallback().getMicState();
    }

    /**
     * 事件灯
     */
    private Boolean isEventFlagEnabled() {
        // Nullable like the mic state; refreshControls treats null the same as false and hides
        // both event flags.
        return DrHelper.getCallback().getEventFlagState();
    }

    /**
     * 预览占位图是否已隐藏
     */
    private boolean isPlaceholderHidden() {
        // GONE and INVISIBLE both count as hidden, meaning live preview is considered on.
        return previewPlaceholderView.getVisibility() != View.VISIBLE;
    }

    private boolean isRecording() {
        return DrHelper.getCallback().isRecording();
    }

    private void showStorageChooser() {
        //统计追踪 录像列表
        EventLogger.log(EventType.WIFI_TACHOGRAPH_VIDEO_LIST);
        // The device gallery requires isStopped(), a different check from the isIdle() used for
        // settings.
        if (!DrHelper.getCallback().isStopped()) {
            showToast(R.string.stop_record_first);
            return;
        }

        // Cleared before the chooser appears, so even a cancelled chooser leaves resumed false
        // until the next onResume.
        resumed = false;

        if (DrHelper.getCallback().hasMultipleStorage()) {
            // The position in this array is the index passed to switchStorage: picking the second
            // item sends 1.
            String[] options = new String[]{
                    getString(R.string.sd_card),
                    getString(R.string.emmc)};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_stroage_to_view)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            showLoadingOnUi();
                            DrHelper.getCallback().switchStorage(i, new DrHelper.ConnectCallback() {
                                @Override
                                public void onFinished() {
                                    // Posted to the UI thread because openMediaList stops the live
                                    // player and shows the loading dialog.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openMediaList();
                                        }
                                    });
                                }

                                @Override
                                public void onMessage(String msg) {
                                    // The failure text is formatted with the device message, and
                                    // loading is hidden after 500 ms.
                                    showToastText(getString(
                                            R.string.switch_stroage_failed_, msg));
                                    hideLoadingDelayed();
                                }
                            });
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            openMediaList();
        }
    }

    private void openMediaList() {
        // The live player is stopped before connecting; the loading dialog stays up until the
        // connect result arrives.
        stopLivePlayer();
        showLoadingOnUi();

        DrHelper.getCallback().connect(new DrHelper.ConnectCallback() {
            @Override
            public void onFinished() {
                // The media list opens only after a successful connect; failure only logs and
                // hides the loading dialog.
                DrHelper.getCallback().openDrMediaList(PlayActivity.this);
                hideLoadingDelayed();
            }

            @Override
            public void onMessage(String msg) {
                hideLoadingDelayed();
                Log.d("PlayActivity", "openDrMediaList::onFailure>msg:" + msg);
            }
        });
    }


    /**
     * Called from the controls' show and hide callbacks: in portrait the settings and
     * device-gallery buttons follow the landscape controller buttons' visibility; otherwise both
     * are hidden.
     */
    private void updateSettingsButtons() {
        if (SystemUiHelper.isPortrait()) {
            boolean show = liveControllerButtonsLandView.getVisibility() == View.VISIBLE;
            settingsButton.setVisibility(show ? View.VISIBLE : View.GONE);
            drGalleryLandButton.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            settingsButton.setVisibility(View.GONE);
            drGalleryLandButton.setVisibility(View.GONE);
        }
    }

    private void openLocalGallery() {
        resumed = false;
        DrHelper.getCallback().openLocalGallery(this);
    }

    private void toggleOrientation() {
        // Refuses to rotate while a recording is pending but not yet started and preview is off.
        if (DrHelper.getCallback().isRecordPending() && !isPlaceholderHidden() && !DrHelper.getCallback().isRecording()) {
            showToast(R.string.start_record_first);
            return;
        }

        // Preview is turned on before rotating, so the rotated view always has a stream playing.
        if (!isPlaceholderHidden()) {
            previewPlaceholderView.setVisibility(View.GONE);
            startPreview();
        }

        livePreview.toggleLandscape();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation is handled here: system UI flags, player size, control layout and status icons
        // are all re-applied for the new orientation.
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape) {
            orientationUtil.applyLandscapeFlags();
        } else {
            orientationUtil.applyPortraitFlags();
        }

        ViewGroup.LayoutParams params;
        // Landscape sizes the player area by height (wrap width, match height) and portrait by
        // width, so the aspect-ratio layout fills the long side in each case.
        if (playerArea != null) {
            params = playerArea.getLayoutParams();
            if (landscape) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            playerArea.setLayoutParams(params);
        }

        applyOrientation(landscape);
        // Runs after applyOrientation so the recording, mic and event icons move to the views for
        // the new orientation.
        refreshControls();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-applies system UI flags whenever focus returns, for example after a dialog closes.
        if (hasFocus) {
            orientationUtil.applySystemUiFlags();
        }
    }

    private void applyOrientation(boolean landscape) {
        // Builds the player only on the first call; later calls only update its orientation
        // settings.
        createLivePlayer(landscape);
        livePreview.setPortraitControls(!landscape);
        livePreview.setLandscape(landscape);
        // Auto-hiding of the preview controls is enabled only in landscape.
        previewListener.setHideEnabled(landscape);
        applyFullscreenLayout(landscape);
    }

    /**
     * 根据是否全屏切换标题栏和控制栏的显示
     *
     * @param fullscreen 是否全屏
     */
    private void applyFullscreenLayout(boolean fullscreen) {
        titleBarView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        liveControllerView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        // The overlay shown here also shows the finish button that the line above set.
        if (fullscreen) {
            showControllerOverlay();
        } else {
            hideControllerOverlay();
        }

        // The settings and gallery overlay buttons show only when the fullscreen layout is applied
        // while SystemUiHelper still reports portrait; in every other case they are hidden.
        if (fullscreen && SystemUiHelper.isPortrait()) {
            settingsButton.setVisibility(View.VISIBLE);
            drGalleryLandButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
            drGalleryLandButton.setVisibility(View.GONE);
        }

        // Long-click is turned off in fullscreen, so the long-press gesture that stops preview
        // works only in the non-fullscreen layout.
        if (fullscreen) {
            videoView.setLongClickable(false);
        } else {
            videoView.setLongClickable(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // Must exist before any showLoading or dismissLoading call, since both use it without a
        // null check.
        loadingDialog = new LoadingDialog(this, getString(R.string.loading));
        bindViews();

        orientationUtil = SystemUiHelper.create(this);
        applyOrientation(SystemUiHelper.isPortrait());

        // Both receivers stay registered until onDestroy, so device messages and home-pause
        // broadcasts still arrive while another screen covers this one.
        registerNotifyReceiver();
        registerHomeReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering first keeps broadcasts from reaching views of a destroyed activity during
        // the releases below.
        unregisterHomeReceiver();
        unregisterNotifyReceiver();
        releaseLivePlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Live playback stops on every pause, whether the user leaves for another screen here or
        // the app goes to the background.
        stopLivePlayer(); //停止实时预览

        // Skipped when a settings, media list or gallery screen was opened, because those paths
        // clear resumed beforehand.
        if (resumed) {
            DrHelper.getCallback().pausePreview();
        }

        // The device session is released on every pause; onResume reconnects it through
        // reconnectDevice.
        releaseDrSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Preview is resumed only when the device reports previewing and the user has not stopped
        // it with a long press; otherwise the placeholder is shown.
        if (DrHelper.getCallback().isPreviewing() && !liveDisabled) {
            previewPlaceholderView.setVisibility(View.GONE);
            if (livePreview != null)
                livePreview.resumeLive();
        } else {
            previewPlaceholderView.setVisibility(View.VISIBLE);
        }

        // The guide lines overlay follows the device setting on each resume, so disabling it
        // elsewhere takes effect when the user returns.
        crossLinesView.setVisibility(DrHelper.getCallback().isCrossLinesOn() ? View.VISIBLE : View.GONE);

        // The loading dialog shown by reconnectDevice is hidden at the end of restartPlayback.
        reconnectDevice();
        refreshControls();
        // 设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void reconnectDevice() {
        showLoadingOnUi();

        // Both outcomes continue to restartPlayback, so the loading dialog is dismissed whether or
        // not reconnecting succeeded.
        DrHelper.getCallback().reconnect(new DrHelper.ConnectCallback() {
            @Override
            public void onFinished() {
                restartPlayback();
            }

            @Override
            public void onMessage(String msg) {
                restartPlayback();
            }
        });
    }

    private void releaseDrSession() {
        DrHelper.getCallback().release();
    }

    private void restartPlayback() {

        // Either outcome calls stopPlayback right away and then, on the UI thread, resumes preview
        // if allowed, refreshes controls and hides loading; the two branches are identical.
        DrHelper.getCallback().startPlayback(new DrHelper.ConnectCallback() {
            @Override
            public void onFinished() {
                DrHelper.getCallback().stopPlayback();
                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resumePreviewIfIdle();
                        PlayActivity.this.refreshControls();
                        PlayActivity.this.hideLoadingDelayed();
                    }
                });
            }

            @Override
            public void onMessage(String msg) {
                DrHelper.getCallback().stopPlayback();
                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resumePreviewIfIdle();
                        PlayActivity.this.refreshControls();
                        PlayActivity.this.hideLoadingDelayed();
                    }
                });
            }
        });
    }

    private void resumePreviewIfIdle() {
        // Same condition onResume uses to hide the placeholder; preview restarts with no delay.
        if (DrHelper.getCallback().isPreviewing() && !liveDisabled) {
            startPreviewDelayed(false);
        }
    }

    private void createLivePlayer(boolean landscape) {
        // Shares the activity's monitor with startPreview, stopLivePlayer, startPreviewDelayed and
        // refreshControls, so these never run at the same time.
        synchronized (this) {
            if (livePreview == null) {
                // Each callback calls super first, then shows or hides the overlay only when
                // isControlsShown() agrees, and re-evaluates the settings buttons either way.
                previewListener = new ControlsState() {
                    @Override
                    public void onShown() {
                        super.onShown();

                        if (isControlsShown()) {
                            showControllerOverlay();
                        }
                        updateSettingsButtons();
                    }

                    @Override
                    public void onHidden() {
                        super.onHidden();

                        if (!isControlsShown()) {
                            hideControllerOverlay();
                        }
                        updateSettingsButtons();
                    }
                };

                livePreview = new LivePreviewView(this);
                livePreview.setListener(previewListener);
                // The player is created muted and without autoplay, so nothing plays until
                // startPreview calls play with a URL; it retries up to 5 times.
                livePreview.setAutoPlay(false);
                livePreview.setMuted(true);
                livePreview.setSource(DrHelper.getCallback().getPreviewSource());
                livePreview.setLandscape(landscape);
                livePreview.setRetryCount(5);

                livePreview.setOnSizeChangedListener(new LivePreviewView.OnSizeChangedListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {

                    }
                });

                // A final playback failure shows a toast and goes through stopPreview, which
                // restores the placeholder so the preview counts as off.
                livePreview.setOnPlayFailedListener(new LivePreviewView.OnPlayFailedListener() {
                    @Override
                    public void onPlayFailed() {
                        showToast(R.string.start_live_preview_failed_reconnect_dvr);
                        stopPreview();
                    }
                });
            }
        }
    }

    private void releaseLivePlayer() {
        synchronized (this) {
            // Both references are cleared together so null checks on livePreview also cover
            // previewListener.
            if (livePreview != null) {
                livePreview.release();
                livePreview = null;
                previewListener = null;
            }
        }
    }

    private void tryExitPlayback() {
        // When not recording, the device is asked to start playback before leaving; the activity
        // finishes whatever the result. While recording, it finishes directly.
        if (!DrHelper.getCallback().isRecording()) {
            showLoading();
            DrHelper.getCallback().startPlayback(new DrHelper.ConnectCallback() {
                @Override
                public void onFinished() {
                    hideLoadingOnUi();
                    finishAfterStop();
                }

                @Override
                public void onMessage(String msg) {
                    hideLoadingOnUi();
                    finishAfterStop();
                }
            });
        } else {
            finishAfterStop();
        }
    }



    @Override
    public void onBackPressed() {
        // In landscape with the preview locked, back does nothing at all; super is never called,
        // so finishing happens only through finish() in the exit paths.
        if (SystemUiHelper.isLandscape()
                && (livePreview != null) && livePreview.isLocked()) {
            return;
        }

        confirmExit();
    }

    private void confirmExit() {
        // A connected device needs confirmation before exit; without a connection the activity
        // finishes at once.
        if (DrHelper.getCallback().isDeviceConnected()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage(R.string.disconnect_and_exit_note);
            builder.setCancelButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Confirming runs tryExitPlayback, which disconnects through finishAfterStop
                    // before finishing.
                    tryExitPlayback();
                }
            });
            builder.build().show();
        } else {
            finish();
        }
    }

    /**
     * Same path as the system back key, including the landscape lock check.
     */
    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickSettings(View view) {
        // The idle check runs before the analytics event, so a refused tap is not logged;
        // handleSettingsStatus checks idle again in its done branch.
        if (!DrHelper.getCallback().isIdle()) {
            showToast(R.string.stop_record_first);
            return;
        }

        //统计追踪 设置
        EventLogger.log(EventType.WIFI_TACHOGRAPH_SET);
        handleSettingsStatus();
    }

    private void unregisterHomeReceiver() {
        // The field is cleared after unregistering so a later registerHomeReceiver can register a
        // fresh receiver.
        if (pauseReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(pauseReceiver);
            pauseReceiver = null;
        }
    }

    private void registerHomeReceiver() {
        if (pauseReceiver == null) {
            pauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts only when the helper reports the pause came from the home action; both
                    // playback outcomes just refresh controls on the UI thread.
                    if (DrHelper.getCallback().isPausedByHome()) {
                        DrHelper.getCallback().startPlayback(new DrHelper.ConnectCallback() {
                            @Override
                            public void onFinished() {
                                PlayActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshControls();
                                    }
                                });
                            }

                            @Override
                            public void onMessage(String msg) {
                                PlayActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshControls();
                                    }
                                });
                            }
                        });
                    }
                }
            };

            // The action string must match the one used by the sender of the local broadcast.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(pauseReceiver, new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        }
    }

    private void finishAfterStop() {

        // Disconnects when the device is either connected or active, then finishes in every case.
        if (DrHelper.getCallback().isDeviceConnected()
                || DrHelper.getCallback().isDeviceActive()) {
            DrHelper.getCallback().disconnect();
        }

        finish();
    }

    private void playSound(int res) {
        // Stopping and releasing the old player first means a new sound cuts off any sound still
        // playing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // MediaPlayer.create returns null when the resource cannot be prepared, in which case no
        // sound plays.
        mediaPlayer = MediaPlayer.create(this, res);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void toggleRecord() {
        // The event is chosen from the state before the toggle: recording logs a stop, idle logs a
        // start.
        EventLogger.log(isRecording() ? EventType.T_E_WIFI_TACHOGRAPH_STOP_RECORDING : EventType.T_E_WIFI_TACHOGRAPH_START_RECORDING);

        // Shared by both branches below: the record state is cleared and the controls refreshed
        // either way; failure also posts a toast.
        DrHelper.ConnectCallback callback =
                new DrHelper.ConnectCallback() {
                    @Override
                    public void onFinished() {
                        DrHelper.getCallback().clearRecordState();
                        PlayActivity.this.runOnUiThread(PlayActivity.this.createRefreshRunnable());
                    }

                    @Override
                    public void onMessage(String msg) {
                        DrHelper.getCallback().clearRecordState();
                        PlayActivity.this.runOnUiThread(PlayActivity.this.createRefreshRunnable());
                        Log.d("PlayActivity", "switchRecord::onFailure" + msg);
                        ToastUtils.postShowToast(R.string.action_failed_try_again);
                    }
                };

        // The live player is stopped while streaming; createRefreshRunnable restarts it afterwards
        // if still streaming and the placeholder is hidden.
        if (DrHelper.getCallback().isStreaming()) {
            stopLivePlayer();
        }

        showLoadingOnUi();
        // Sound and command both follow the current state: recording plays rec_stop and calls
        // stopRecord, otherwise rec_start plays and startPlayback is called.
        playSound(isRecording() ? R.raw.rec_stop : R.raw.rec_start);

        if (isRecording()) {
            DrHelper.getCallback().stopRecord(callback);
        } else {
            DrHelper.getCallback().startPlayback(callback);
        }
    }

    private void toggleMic() {
        // Loading is shown through the UI thread before the command is sent; both callbacks hide
        // it after 500 ms.
        showLoadingOnUi();
        // Sends the opposite of the current mic state: "0" when it is enabled and "1" when it is
        // not. The same string is stored in DeviceConnector.soundIndicator only on success.
        String micState = isMicEnabled() ? "0" : "1";

        // The command number is sent as is with micState; both callbacks post their view changes
        // with runOnUiThread.
        ApiRequests.sendCommandWithParam(2007 , micState, new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int id, String msg) {
                runOnUiThread(() -> {
                    hideLoadingDelayed();
                    showToast(R.string.switch_mic_failed);
                });
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                DeviceConnector.soundIndicator = micState; //保存静音状态
                runOnUiThread(() -> {
                    refreshControls();
                    hideLoadingDelayed();
                    // The throttle is marked only after success, alongside refreshing the mic
                    // icon.
                    audioClickThrottle.markRequested();
                });
            }
        });

        //已经开始，需要结束录音。
        playSound(
                isMicEnabled() ? R.raw.rec_stop : R.raw.rec_start);
    }

    private void takePhoto() {
        // The shutter sound plays before the request, so it sounds even if the photo later fails.
        showLoadingOnUi();
        playSound(R.raw.shutter_v2);

        DrHelper.getCallback().takePhoto(new DrHelper.ConnectCallback() {
            @Override
            public void onConnected() {

                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the device reports the connection, preview is restarted only if it
                        // was on before.
                        if (isPlaceholderHidden()) {
                            startPreview();
                        }
                    }
                });
            }

            @Override
            public void onFailed() {

                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the live player is stopped but the placeholder stays hidden,
                        // so preview still counts as on.
                        PlayActivity.this.stopLivePlayer();
                    }
                });
            }

            @Override
            public void onMessage(String msg) {
                Log.d("PlayActivity", "takePhoto::onFailure>msg:" + msg);
                hideLoadingDelayed();
                // TextUtils.isEmpty treats null and "" alike, so either falls back to the generic
                // failure text.
                if(!TextUtils.isEmpty(msg)) {
                    showToastText(msg);
                }else{
                    showToastText(getString(
                            R.string.take_picture_fail));
                }
            }

            @Override
            public void onFinished() {
                showToast(R.string.take_picture_success);
                hideLoadingDelayed();
                // Only a finished photo marks the throttle; failures do not.
                photoClickThrottle.markRequested();
            }
        });
    }

    private void switchCamera() {
        // Camera switching needs a started recording when one is pending, and needs live preview
        // to be on.
        if (DrHelper.getCallback().isRecordPending() && !DrHelper.getCallback().isRecording()) {
            showToast(R.string.start_record_first);
            return;
        }

        if (!isPlaceholderHidden()) {
            showToast(R.string.start_live_preview_first);
            return;
        }

        showLoadingOnUi();

        DrHelper.getCallback().switchCamera(new DrHelper.ConnectCallback() {
            @Override
            public void onFinished() {
                showToast(R.string.switch_camera_success);
                hideLoadingDelayed();

                // The preview is restarted after both outcomes, but only when the helper says the
                // stream needs a refresh.
                if (DrHelper.getCallback().needsRefresh()) {
                    restartPreview();
                }
            }

            @Override
            public void onMessage(String msg) {
                showToast(R.string.switch_camera_fail);
                hideLoadingDelayed();

                if (DrHelper.getCallback().needsRefresh()) {
                    restartPreview();
                }
            }
        });
    }

    private void restartPreview() {
        PlayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restarts only if preview was on; a failed start stops the player again, and
                // startPreview has already shown the placeholder by then.
                if (isPlaceholderHidden()) {
                    stopLivePlayer();
                    if (startPreview()) {
                        previewPlaceholderView.setVisibility(View.GONE);
                    } else {
                        stopLivePlayer();
                    }
                }
            }
        });
    }


    /**
     * Every current caller passes false, so the start is posted with 0 ms; true would wait 800 ms.
     */
    private synchronized void startPreviewDelayed(final boolean delayed) {

        if (DrHelper.getCallback().isRecordPending() && !DrHelper.getCallback().isRecording()) {
            showToast(R.string.start_record_first);
            return;
        }

        // The placeholder is hidden at once, so isPlaceholderHidden() reads true before playback
        // actually starts.
        previewPlaceholderView.setVisibility(View.GONE);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The Handler is created inside the UI runnable so it binds to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPreview();
                    }
                }, delayed ? 800 : 0);
            }
        });
    }

    private synchronized boolean startPreview() {
        //统计追踪 实时预览
        EventLogger.log(EventType.WIFI_TACHOGRAPH_PREVIEW);

        // Each attempt is logged, including ones that fail; every false return below shows the
        // placeholder again.
        String url = DrHelper.getCallback().getPreviewUrl();
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast(R.string.invalid_url);
            previewPlaceholderView.setVisibility(View.VISIBLE);
            return false;
        }

        if (livePreview != null) {
            if (!livePreview.isPlayable()) { //是否支持视频播放
                showToast(R.string.not_support);
                previewPlaceholderView.setVisibility(View.VISIBLE);
                return false;
            }

            livePreview.play(url);

            // The live-active flag is set only after play is called; stopLivePlayer clears it.
            DrHelper.getCallback().setLiveActive(true);
            return true;
        }
        previewPlaceholderView.setVisibility(View.VISIBLE);
        return false;
    }


    /**
     * Leaves the placeholder alone, so preview still counts as on; stopPreview is the variant that
     * shows it.
     */
    private synchronized void stopLivePlayer() {

        if (livePreview != null) {
            livePreview.stop();

            DrHelper.getCallback().setLiveActive(false);
        }
    }

    /**
     * Unlike stopLivePlayer it shows the placeholder, so later restart paths that check
     * isPlaceholderHidden() skip the preview.
     */
    private void stopPreview() {
        stopLivePlayer();

        if (livePreview != null) {
            livePreview.resumePlay();
        }
        previewPlaceholderView.setVisibility(View.VISIBLE);
    }

    private void showControllerOverlay() {
        finishButton.setVisibility(View.VISIBLE);
        liveControllerButtonsLandView.setVisibility(View.VISIBLE);
        // Semi-transparent black background in Android's ARGB color format behind the landscape
        // controls.
        liveControllerLandView.setBackgroundColor(0x8D000000);
    }

    private void hideControllerOverlay() {
        finishButton.setVisibility(View.GONE);
        // The buttons become INVISIBLE rather than GONE, so the landscape bar keeps its layout
        // while hidden.
        liveControllerButtonsLandView.setVisibility(View.INVISIBLE);
        liveControllerLandView.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * Dismisses the loading dialog after 500 ms. The Handler is created inside the UI runnable so
     * that it binds to the main looper even when this is called from a device callback thread.
     */
    public void hideLoadingDelayed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingOnUi();
                    }
                }, 500);
            }
        });
    }

    /**
     * A new runnable per call: it restarts preview when streaming with the placeholder hidden,
     * then refreshes controls and hides loading.
     */
    private Runnable createRefreshRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (DrHelper.getCallback().isStreaming() && isPlaceholderHidden()) {
                    startPreview();
                }

                refreshControls();
                hideLoadingDelayed();
            }
        };
    }

    /**
     * Reads orientation from the current configuration, so it matches the views after rotation;
     * both record buttons are updated whatever the orientation.
     */
    private synchronized void refreshControls() {
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        AlphaAnimation alphaAnimation;
        if (isRecording()) {
            // Recording makes the flag blink: alpha goes from 0.1 to 1.0 over 1000 ms and reverses
            // forever, one full blink every 2 s.
            alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            // Only the flag for the current orientation animates; the other one is cleared and
            // hidden.
            if (isLandscape) {
                recordFlagView.clearAnimation();
                recordFlagView.setVisibility(View.INVISIBLE);
                recordFlagLandView.setVisibility(View.VISIBLE);
                recordFlagLandView.setAnimation(alphaAnimation);
            } else {
                recordFlagLandView.clearAnimation();
                recordFlagLandView.setVisibility(View.INVISIBLE);
                recordFlagView.setVisibility(View.VISIBLE);
                recordFlagView.setAnimation(alphaAnimation);
            }
            alphaAnimation.start();
        } else {
            recordFlagView.clearAnimation();
            recordFlagLandView.clearAnimation();

            recordFlagView.setVisibility(View.INVISIBLE);
            recordFlagLandView.setVisibility(View.INVISIBLE);
        }

        // Both audio flags are hidden on every refresh; only the mic buttons show the mic state.
        audioFlagView.setVisibility(View.GONE);
        audioFlagLandView.setVisibility(View.INVISIBLE);

        //录音
        Boolean isMicOpened = isMicEnabled();

        // A null mic state hides both mic buttons; otherwise only the button for the current
        // orientation shows, with the on or off icon.
        if (isMicOpened == null) {
            recordAudioButton.setVisibility(View.GONE);
            recordAudioLandButton.setVisibility(View.GONE);

        } else if (isLandscape) {
            recordAudioButton.setVisibility(View.GONE);
            recordAudioLandButton.setVisibility(View.VISIBLE);
            int micRes = isMicOpened ?
                    R.drawable.preview_mic_on_land
                    : R.drawable.preview_mic_off_land;

            recordAudioLandButton.setImageResource(micRes);
        } else {
            recordAudioButton.setVisibility(View.VISIBLE);
            recordAudioLandButton.setVisibility(View.INVISIBLE);
            int micRes = isMicOpened ?
                    R.drawable.preview_mic_on
                    : R.drawable.preview_mic_off;

            recordAudioButton.setCompoundDrawablesWithIntrinsicBounds(0, micRes, 0, 0);
        }

        //事件灯
        Boolean isEventFlagOpened = isEventFlagEnabled();

        // A null state counts as off; when on, only the event flag for the current orientation is
        // visible.
        if (isEventFlagOpened != null && isEventFlagOpened) {
            if (isLandscape) {
                eventFlagView.setVisibility(View.GONE);
                eventFlagLandView.setVisibility(View.VISIBLE);

            } else {
                eventFlagLandView.setVisibility(View.INVISIBLE);
                eventFlagView.setVisibility(View.VISIBLE);
            }

        } else {
            eventFlagView.setVisibility(View.GONE);
            eventFlagLandView.setVisibility(View.INVISIBLE);
        }


        // The portrait button gets both icon and text; the landscape button only an image.
        int recordTriggerImg = isRecording() ?
                R.drawable.preview_stop_record :
                R.drawable.preview_start_record;

        recordTriggerButton.setCompoundDrawablesWithIntrinsicBounds(0, recordTriggerImg, 0, 0);
        recordTriggerButton.setText(isRecording() ? getString(R.string.stop_record) : getString(R.string.start_record));

        int recordTriggerLandImg = isRecording() ?
                R.drawable.preview_stop_record_land :
                R.drawable.preview_start_record_land;
        recordTriggerLandButton.setImageResource(recordTriggerLandImg);
    }

    /**
     * Can be called from callback threads; runOnUiThread runs the work at once when already on the
     * UI thread.
     */
    public void showLoadingOnUi() {
        PlayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayActivity.this.showLoading();
            }
        });
    }

    /**
     * Hides immediately; hideLoadingDelayed is the 500 ms variant used after most device results.
     */
    public void hideLoadingOnUi() {
        PlayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayActivity.this.dismissLoading();
            }
        });
    }

    private void showMessageDialog(String msg) {
        // Broadcasts without a message reach here as null and show nothing.
        if (msg == null) {
            return;
        }

        // A message equal to the one already shown is skipped, so repeated broadcasts do not stack
        // dialogs.
        if (msg.equals(tipMessage)) {
            return;
        }

        tipMessage = msg;

        MessageDialog.Builder builder = new MessageDialog.Builder(PlayActivity.this);
        builder.setMessage(R.string.setting_dialog_title_note);
        builder.setSubMessage(msg);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // tipMessage is cleared only from the OK button, which allows the same text to
                // appear again.
                tipMessage = null;
            }
        });
        builder.show();
    }

    /**
     * Posts to the UI thread, so device callbacks can call it directly; any previous toast is
     * cancelled first.
     */
    public void showToast(final int resId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = ToastHelper.createFromResId(PlayActivity.this, resId, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void showToastText(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = ToastHelper.createFromText(PlayActivity.this, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void showLoading() {
        // Skipped while finishing or already showing, so repeated calls never stack dialogs; it
        // must run on the UI thread, unlike showLoadingOnUi.
        if ((!isFinishing()) && (!loadingDialog.isShowing())) {
            try {
                //隐藏虚拟按键
                loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                //全屏模式下显示正常
                loadingDialog.getWindow().getDecorView().setSystemUiVisibility(PlayActivity.this.getWindow().getDecorView().getSystemUiVisibility());
                loadingDialog.show();

                //显示完dialog后记得将dialog设置不可触，否则退出全屏后，点击头部状态栏，会出现导航栏
                loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Skipped once the activity is destroyed; exceptions are caught and only printed.
     */
    public void dismissLoading() {
        try {
            if ((!isDestroyed()) && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录设备返回信息
     */
    private void registerNotifyReceiver() {
        // Returns early when already registered, so calling it twice never adds a second receiver.
        if (notifyReceiver != null) return;

        notifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast may carry only the refresh flag (default false) or only a message;
                // the message goes to showMessageDialog, which ignores null.
                boolean refresh = intent.getBooleanExtra("notify_refresh", false);
                String errMsg = intent.getStringExtra("notify_msg");
                showMessageDialog(errMsg);

                if (refresh) {
                    refreshControls();
                }
            }
        };

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(notifyReceiver, new IntentFilter("DrHelper.ACTION_DR_NOTIFY"));
    }

    private void unregisterNotifyReceiver() {
        // The field is cleared after unregistering so a later registration creates a fresh
        // receiver.
        if (notifyReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(notifyReceiver);
            notifyReceiver = null;
        }
    }

    private void waitForSettingsThenRun(Runnable action) {
        // Shows loading, then polls the settings status on a new thread every 500 ms; for example,
        // if the status becomes done after 1.2 s, the third check at about 1.5 s runs the action.
        showLoading();

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Polling stops once the activity is finishing, without running the action.
                while (!isFinishing()) {
                    try {
                        // An interrupt is only printed; the loop carries on polling.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Done and error both end the wait; loading is hidden and the action then runs
                    // on this background thread, not the UI thread.
                    switch (DrHelper.getCallback().getSettingsStatus()) {
                        case SETTINGS_STATUS_DONE:
                        case SETTINGS_STATUS_ERROR:
                            hideLoadingOnUi();
                            action.run();
                            return;

                        case SETTINGS_STATUS_ING:
                            break;
                    }
                }
            }
        };
        thread.start();
    }
}
