package com.quarero.app.common.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.util.DateUtil;
import app.net.CameraSession;
import app.net.DeviceConnector;
import camera.CameraStandIn;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.novatek_wh.eyes.setting.activity.SettingsActivity;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;
import ui.dialog.MessageDialog;

/** The live preview screen against the camera stand-in on 127.0.0.5. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * A fresh root directory per test, handed to CameraSession.connect as the camera's storage, so
     * photos taken in one test are not listed in another.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    /**
     * The running camera whose log, recording flag, values and counters the tests read and change.
     */
    private CameraStandIn cam;
    /**
     * Kept beside the activity so rotate can trigger a configuration change on the same instance.
     */
    private ActivityController<PlayActivity> controller;
    private PlayActivity screen;

    @Before
    public void openAfterConnect() throws Exception {
        // The index is static and survives between tests in the same JVM, so connect must not
        // start from whatever a previous test left there.
        DeviceConnector.cameraIndex = 0; // a static that outlives earlier tests
        cam = CameraSession.connect(media.getRoot(), "127.0.0.5");
        // setup() runs create, start and resume in one call, so the resume step described below
        // has already been triggered when get() returns.
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        screen = controller.get();
        IjkVideoView video = screen.findViewById(R.id.video_view);
        // resuming puts the camera back into recording, then the preview starts
        CameraSession.waitFor(() -> video.isPlaying() && text(R.id.btn_record_trigger).equals(s(R.string.stop_record)));
    }

    @After
    public void close() {
        // Shuts this test's camera down so the next @Before can start a new one on the same host.
        CameraSession.close(cam);
    }

    private String s(int id) {
        return screen.getString(id);
    }

    private String text(int id) {
        return ((Button) screen.findViewById(id)).getText().toString();
    }

    /**
     * With the shared timestamp reset, buttons can be clicked back to back without the filter
     * dropping them; buttons that keep their own 1 s throttle still need the sleeps seen in the
     * mic and photo tests.
     */
    private void click(int id) {
        DateUtil.lastClickTime = 0; // the shared 500 ms double-tap filter
        screen.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private int drawableTop(int id) {
        // Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom), and the
        // shadow reports the resource it was inflated from, so it can be compared with R.drawable
        // ids.
        return shadowOf(((Button) screen.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private void waitForToast(int id) throws InterruptedException {
        CameraSession.waitFor(() -> s(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The commands the camera got, without the app's 8888 heartbeats. */
    private String commands() {
        // For a log of [8888, 3024, 8888, 3001 par=0] this returns the string "[3024, 3001
        // par=0]", which tests compare whole or by its ending.
        return cam.log.stream().filter(c -> !c.equals("8888")).collect(Collectors.toList()).toString();
    }

    private void tap(View view) {
        // Down at time 0 and up at 50 ms on the same point (5, 5) makes a short tap at one spot
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private void stopRecording() throws InterruptedException {
        click(R.id.btn_record_trigger);
        // The label returning to start_record is the signal the tests use that recording has
        // stopped.
        CameraSession.waitFor(() -> text(R.id.btn_record_trigger).equals(s(R.string.start_record)));
    }

    @Test
    public void openingPlaysTheStreamTheConnectChose() {
        // The URL was chosen during the connect in @Before and is read here through the static
        // callback.
        assertEquals("http://127.0.0.5:8192", DrHelper.getCallback().getPreviewUrl()); // 554 is closed
        assertTrue(((IjkVideoView) screen.findViewById(R.id.video_view)).isPlaying());
        assertEquals(View.GONE, visibility(R.id.img_pre_live));
        assertTrue(cam.log.contains("2001 par=1"));
        assertEquals(View.VISIBLE, visibility(R.id.iv_record_flag));
    }

    @Test
    public void aStreamThatCannotBeOpenedFallsBackToThePlaceholder() throws Exception {
        IjkVideoView video = screen.findViewById(R.id.video_view);
        // A long click stops the preview and brings back the placeholder image, which is the state
        // the retry path starts from.
        video.performLongClick(); // the user stops the preview
        assertEquals(View.VISIBLE, visibility(R.id.img_pre_live));
        assertFalse(video.isPlaying());

        // With the camera stopped, the next attempt to open the stream cannot succeed.
        cam.stop();
        click(R.id.img_pre_live);
        assertEquals(View.GONE, visibility(R.id.img_pre_live));
        String failed = s(R.string.start_live_preview_failed_reconnect_dvr);
        // Each poll advances the main looper clock by one second, so the player's retry timers
        // fire without real waiting; the toast appears only once the retries are used up.
        CameraSession.waitFor(() -> { // the player retries each second, five times
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return failed.equals(ShadowToast.getTextOfLatestToast());
        });
        // The placeholder returns after the failure, so the user can tap it to try again.
        assertEquals(View.VISIBLE, visibility(R.id.img_pre_live));
    }

    @Test
    public void recordButtonStopsAndStartsRecordingAndReportsAFailure() throws Exception {
        // The camera rejects only the next command, so the first stop attempt fails: a toast is
        // shown, the camera keeps recording and the label is unchanged.
        cam.refuseNext();
        click(R.id.btn_record_trigger);
        waitForToast(R.string.action_failed_try_again);
        assertTrue(cam.recording);
        assertEquals(s(R.string.stop_record), text(R.id.btn_record_trigger));

        stopRecording();
        assertFalse(cam.recording);
        // Only the last command after heartbeats is checked, because the refused attempt earlier
        // in the log also sent a stop request.
        assertTrue(commands().endsWith("2001 par=0]"));
        assertEquals(View.INVISIBLE, visibility(R.id.iv_record_flag));
        IjkVideoView video = screen.findViewById(R.id.video_view);
        CameraSession.waitFor(video::isPlaying); // the preview, stopped for the request, comes back

        // Cleared so the contains check below sees only the commands of the restart.
        cam.log.clear();
        click(R.id.btn_record_trigger);
        CameraSession.waitFor(() -> text(R.id.btn_record_trigger).equals(s(R.string.stop_record)));
        assertTrue(cam.recording);
        assertTrue(cam.log.contains("2001 par=1"));
        assertEquals(View.VISIBLE, visibility(R.id.iv_record_flag));
    }

    @Test
    public void micButtonFlipsRecordAudio() throws Exception {
        assertEquals(R.drawable.preview_mic_on, drawableTop(R.id.btn_record_audio)); // 2007 is 1
        click(R.id.btn_record_audio);
        CameraSession.waitFor(() -> drawableTop(R.id.btn_record_audio) == R.drawable.preview_mic_off);
        assertTrue(cam.log.contains("2007 par=0"));
        assertEquals("0", cam.values.get(2007));

        Thread.sleep(1000); // the mic button's own 1 s throttle
        // The refused toggle must leave the icon on mic_off.
        cam.refuseNext();
        click(R.id.btn_record_audio);
        waitForToast(R.string.switch_mic_failed);
        assertEquals(R.drawable.preview_mic_off, drawableTop(R.id.btn_record_audio));
    }

    @Test
    public void photoButtonTakesAPictureOrReportsTheMissingSdCard() throws Exception {
        click(R.id.btn_take_photo);
        waitForToast(R.string.take_picture_success);
        assertTrue(cam.log.contains("2017")); // while recording
        assertEquals(1, cam.photos);
        // the gallery's camera photo tab lists it
        List<MediaItem> listed = CameraSession.listFiles(3);
        assertEquals(1, listed.size());
        // The path must be under A:\Photo\ with an 8-digit group, a 6-digit group and the suffix
        // _1.JPG; the message argument prints the actual path when the match fails.
        assertTrue(listed.get(0).remotePath, listed.get(0).remotePath.matches("A:\\\\Photo\\\\\\d{8}_\\d{6}_1\\.JPG"));

        stopRecording();
        Thread.sleep(1000); // the photo button's own 1 s throttle
        cam.log.clear();
        click(R.id.btn_take_photo);
        // The latest toast still reads take_picture_success from the first photo, so waiting for
        // this last command is what makes sure the second capture actually ran before the toast
        // check.
        CameraSession.waitFor(() -> cam.log.contains("3001 par=1"));
        waitForToast(R.string.take_picture_success);
        // When not recording, the non-heartbeat log must equal exactly these four commands in this
        // order.
        assertEquals("[3024, 3001 par=0, 1001, 3001 par=1]", commands());
        assertEquals(2, cam.photos);

        Thread.sleep(1000);
        // With no card reported, the app shows a message dialog instead of a toast, and the photo
        // count stays at 2.
        cam.sdPresent = false;
        click(R.id.btn_take_photo);
        CameraSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        MessageDialog notice = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.ret_no_sd_card), notice.subMessageView.getText().toString());
        assertEquals(2, cam.photos);
    }

    @Test
    public void cameraSwitchSendsTheNextCameraOfTheMenu() throws Exception {
        assertEquals(View.VISIBLE, visibility(R.id.im_camera_switch)); // 6023 says dual camera
        click(R.id.im_camera_switch);
        waitForToast(R.string.switch_camera_success);
        // The camera index was 0 from @Before, so switching sends 1 and the camera stores it.
        assertTrue(cam.log.contains("3028 par=1"));
        assertEquals(1, cam.camera);
    }

    @Test
    public void disablingTheGuideLinesHidesAndStoresIt() {
        assertEquals(View.VISIBLE, visibility(R.id.img_cross_lines));
        // Tapping only opens a confirmation dialog; the lines are hidden and the value stored
        // after confirm.
        click(R.id.img_cross_lines);
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.disable_install_line), dialog.subMessageView.getText().toString());
        dialog.confirmView.performClick();
        assertEquals(View.GONE, visibility(R.id.img_cross_lines));
        // The value is stored per device, in a preferences file named "local_setting_" plus
        // DeviceConfig.getCode(), under key cross_line.
        assertEquals("0", screen.getSharedPreferences("local_setting_" + DeviceConfig.getCode(), Context.MODE_PRIVATE)
                .getString("cross_line", null));
    }

    @Test
    public void aNoticePushedByTheCameraShowsTheMessageDialog() throws Exception {
        // The pushed code is not answered by any request; the assertion below ties -11 to the
        // ret_storage_full text.
        cam.push(-11);
        CameraSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(s(R.string.ret_storage_full), dialog.subMessageView.getText().toString());
    }

    @Test
    public void galleriesSettingsAndBack() throws Exception {
        click(R.id.btn_dr_gallery);
        // While the camera records, the gallery refuses to open and only shows this toast.
        waitForToast(R.string.stop_record_first); // not while recording

        stopRecording();
        cam.log.clear();
        click(R.id.btn_dr_gallery);
        // The camera gallery is started only after the camera answers, hence the wait instead of a
        // direct read.
        CameraSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), camera.getComponent().getClassName());
        // The default passed is true, so a false result proves the extra was set to false.
        assertFalse(camera.getBooleanExtra("local_mode", true));
        assertEquals("[3024, 3001 par=2]", commands());

        // The phone gallery sends nothing to the camera and starts at once, so the intent is read
        // without waiting.
        click(R.id.btn_local_gallery);
        Intent phone = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), phone.getComponent().getClassName());
        assertTrue(phone.getBooleanExtra("local_mode", false));

        // The click handler is called directly with a null view.
        screen.clickSettings(null);
        CameraSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.onBackPressed();
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.disconnect_and_exit_note), ask.messageView.getText().toString());
        // Back only asks; the activity keeps running until the dialog is confirmed.
        assertFalse(screen.isFinishing());
        ask.confirmView.performClick();
        CameraSession.waitFor(() -> screen.isFinishing());
        assertTrue(DeviceConnector.isDisconnected());
        assertTrue(cam.recording); // the camera is left recording
    }

    @Test
    public void rotationSwitchesToTheLandscapeControlsAndBack() {
        // Clicking only requests an orientation; Robolectric does not rotate by itself, so rotate
        // applies the matching configuration afterwards.
        click(R.id.im_orientation_switch);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        rotate("+land");
        assertEquals(View.GONE, visibility(R.id.main_title_bar));
        assertEquals(View.GONE, visibility(R.id.live_controller));
        assertEquals(View.VISIBLE, visibility(R.id.live_controller_buttons_land));
        assertEquals(View.VISIBLE, visibility(R.id.btn_record_audio_land));
        tap(screen.findViewById(R.id.video_view)); // a tap hides the landscape controls, another shows them
        assertEquals(View.INVISIBLE, visibility(R.id.live_controller_buttons_land));
        tap(screen.findViewById(R.id.video_view));
        assertEquals(View.VISIBLE, visibility(R.id.live_controller_buttons_land));

        click(R.id.im_orientation_switch);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        rotate("+port");
        assertEquals(View.VISIBLE, visibility(R.id.main_title_bar));
        assertEquals(View.VISIBLE, visibility(R.id.live_controller));
        // In portrait the landscape buttons are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.live_controller_buttons_land));
    }

    /** What the system does for the requested orientation. */
    private void rotate(String qualifier) {
        // The leading "+" merges the qualifier into the current ones instead of replacing them
        // all.
        RuntimeEnvironment.setQualifiers(qualifier);
        controller.configurationChange();
    }
}
