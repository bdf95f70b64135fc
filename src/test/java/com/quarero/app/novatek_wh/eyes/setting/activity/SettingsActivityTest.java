package com.quarero.app.novatek_wh.eyes.setting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.camera.callback.DrHelper;
import app.device.net.Poller;
import app.net.CameraSession;
import app.net.DeviceConnector;
import camera.CameraStandIn;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.dr.novatek.wh.R;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RadioGroupDialog;

/** The camera settings screen against the camera stand-in on 127.0.0.6. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every test's camera listens on this host, and joinWifi and connect target it.
     */
    private static final String HOST = "127.0.0.6";

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;
    private SettingsActivity screen;

    @After
    public void leave() {
        CameraSession.close(camera);
    }

    /** Opens the screen (started without extras) and waits for its storage reply (3017). */
    private SettingsActivity open() throws Exception {
        Poller.stop(); // its heartbeats (8888) would take a refusal meant for the screen
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without this wait, rows filled from the camera's replies could still show their initial
        // texts.
        CameraSession.waitFor(() -> !"...".equals(s.spaceInfo));
        return s;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row (over half a second apart, as the screen drops faster taps). */
    private void tap(int id) throws InterruptedException {
        // The real sleep covers the screen's half-second tap filter; idleFor then advances the
        // looper clock so delayed work from the previous step has run.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
        // Runs the work the click posted, so the opened dialog can be read right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // The Poller is stopped in open(), so the last log entry is the screen's own command and
        // not a heartbeat.
        return camera.log.get(camera.log.size() - 1);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openingShowsTheCameraValuesAndHidesRowsItDoesNotReport() throws Exception {
        // Built directly rather than through CameraSession.connect, so values and menu can be
        // changed before the camera starts; the three numbers are passed as given.
        camera = new CameraStandIn(media.getRoot(), 80, 3333, 8192);
        camera.host = HOST;
        camera.values.put(2002, "1");
        camera.values.put(2011, "2");
        // Removed before start; the last two assertions expect the rows that depend on these
        // entries to be hidden.
        camera.menu.remove(6004);
        camera.menu.remove(3040);
        camera.start();
        CameraSession.joinWifi(HOST);
        // Fully qualified because the imported DrHelper is a different class; the wait afterwards
        // confirms the connect finished and the push channel has one client.
        app.core.activity.DrHelper.getCallback().connect();
        CameraSession.waitFor(() -> DeviceConnector.checkThread == null && camera.pushClientCount() == 1);

        screen = open();

        // 2002 was set to "1" above, which shows as 1280x720, the second video option.
        assertEquals("1280x720", text(R.id.tv_video_Resolution)); // 3030 names
        assertEquals("MED", text(R.id.tv_gsensor));               // 3031 ids
        assertEquals("ON", text(R.id.tv_wdr));
        assertEquals("12M", text(R.id.tv_photo_Resolution));
        assertEquals("Off", text(R.id.tv_move_observe));          // options from the asset
        assertEquals("Item 6010", text(R.id.tv_6010_label));
        assertEquals("OFF", text(R.id.tv_6010));
        assertEquals("STANDIN_FW_1.0", text(R.id.tv_version));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_wdr).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_adas).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_park_guard_fps).getVisibility());
    }

    @Test
    public void pickingAnOptionSendsItsIdAndShowsTheNewTextOrKeepsTheOldOnRefusal() throws Exception {
        camera = CameraSession.connect(media.getRoot(), HOST);
        screen = open();

        tap(R.id.rl_video_Resolution);
        RadioGroupDialog picker = (RadioGroupDialog) ShadowDialog.getLatestDialog();
        // The picker lists two options; a checked id equal to the option index shows the camera's
        // current value is 0, i.e. 1920x1080.
        assertEquals(2, picker.radioGroup.getChildCount());
        assertEquals("1280x720", ((RadioButton) picker.radioGroup.getChildAt(1)).getText().toString());
        assertEquals(0, picker.radioGroup.getCheckedRadioButtonId()); // the current 1920x1080
        picker.radioGroup.getChildAt(1).performClick();
        CameraSession.waitFor(() -> "1280x720".equals(text(R.id.tv_video_Resolution)));
        assertTrue(camera.log.contains("2002 par=1"));
        assertEquals("1", camera.values.get(2002));
        assertEquals(screen.getString(R.string.set_success), toast());

        // After the refusal the command is still logged, but the stored value and the row text
        // stay at 1280x720 and set_fail is shown.
        camera.refuseNext();
        tap(R.id.rl_video_Resolution);
        picker = (RadioGroupDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.radioGroup.getCheckedRadioButtonId());
        picker.radioGroup.getChildAt(0).performClick();
        CameraSession.waitFor(() -> screen.getString(R.string.set_fail).equals(toast()));
        assertEquals("2002 par=0", last());
        assertEquals("1", camera.values.get(2002));
        assertEquals("1280x720", text(R.id.tv_video_Resolution));

        // motion detection: its options come from the asset, not from the camera's menu
        tap(R.id.rl_move_observe);
        ((RadioGroupDialog) ShadowDialog.getLatestDialog()).radioGroup.getChildAt(1).performClick();
        CameraSession.waitFor(() -> "On".equals(text(R.id.tv_move_observe)));
        assertEquals("2006 par=1", last());
        assertEquals("1", camera.values.get(2006));
    }

    @Test
    public void guideLinesAreStoredLocallyWithoutARequest() throws Exception {
        camera = CameraSession.connect(media.getRoot(), HOST);
        screen = open();
        assertEquals("On", text(R.id.tv_cross_lines));
        // Heartbeats are stopped, so any change in the log size would be a command sent by the
        // screen.
        int before = camera.log.size();

        tap(R.id.rl_cross_lines);
        RadioGroupDialog picker = (RadioGroupDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.radioGroup.getCheckedRadioButtonId());
        picker.radioGroup.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Off", text(R.id.tv_cross_lines));
        assertFalse(DeviceConnector.isCrossLineEnabled());
        // Re-reading the stored value shows the choice persisted beyond the row text.
        DeviceConnector.loadCrossLine(); // what the next connect reads
        assertEquals("0", DeviceConnector.crossLine);
        assertEquals(before, camera.log.size());
    }

    @Test
    public void wifiNameAndPasswordAreCheckedSentAndThenTheCameraReconnects() throws Exception {
        camera = CameraSession.connect(media.getRoot(), HOST);
        // Opened first so the test can check that the play screen also finishes after the
        // reconnect.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        screen = open();

        tap(R.id.rl_wifi_ssid);
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        // An empty name only shows a toast; no command is sent and the input dialog stays.
        input.inputView.setText("");
        input.confirmView.performClick();
        assertEquals(screen.getString(R.string.setting_wifi_ssid_empty_note), toast());
        input.inputView.setText("NEWCAM");
        input.confirmView.performClick();
        CameraSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("NEWCAM", camera.ssid);
        assertEquals(screen.getString(R.string.setting_wifi_reconnect_notice),
                ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        tap(R.id.rl_wifi_pwd);
        input = (InputDialog) ShadowDialog.getLatestDialog();
        // The password input starts empty, so confirming it untouched gives the empty note.
        input.confirmView.performClick();
        assertEquals(screen.getString(R.string.setting_wifi_pwd_empty_note), toast());
        // Seven characters are rejected and the passphrase keeps its "12345678"; eight characters
        // are accepted below.
        input.inputView.setText("1234567");
        input.confirmView.performClick();
        assertEquals(screen.getString(R.string.setting_input_new_pwd_not_enough), toast());
        assertEquals("12345678", camera.passphrase);
        input.inputView.setText("abcdefgh");
        input.confirmView.performClick();
        CameraSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("abcdefgh", camera.passphrase);

        MessageDialog reconnect = (MessageDialog) ShadowDialog.getLatestDialog();
        reconnect.confirmView.performClick();
        CameraSession.waitFor(() -> DeviceConnector.isDisconnected() && screen.isFinishing() && play.isFinishing());
        // Confirming the reconnect sends 3018 as the last command and closes both screens.
        assertEquals("3018", last());
    }

    @Test
    public void syncTimeStorageFormatAndFactoryResetActOnTheCamera() throws Exception {
        camera = CameraSession.connect(media.getRoot(), HOST);
        // Capacity 3 << 20 bytes with one 1 << 20 byte file leaves 2 << 20 free, shown as
        // "2.00MB", while the total shows the unknown text.
        camera.capacity = 3 << 20;
        Files.write(new File(media.getRoot(), "A.MP4").toPath(), new byte[1 << 20]);
        // Set to 2 so the factory reset's effect shows as the value going back to "0".
        camera.values.put(2011, "2");
        screen = open();
        assertEquals("2.00MB/" + screen.getString(R.string.unknown), text(R.id.tv_storage_info));

        camera.log.clear();
        tap(R.id.rl_sync_time);
        // A sync sends two commands in order: the date as yyyy-MM-dd, then the time as HH:mm:ss.
        CameraSession.waitFor(() -> camera.log.size() == 2);
        assertEquals("3005 str=" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), camera.log.get(0));
        assertTrue(camera.log.get(1), camera.log.get(1).matches("3006 str=\\d\\d:\\d\\d:\\d\\d"));
        CameraSession.waitFor(() -> screen.getString(R.string.set_success).equals(toast()));
        camera.refuseNext(); // a refused date skips the time
        tap(R.id.rl_sync_time);
        CameraSession.waitFor(() -> screen.getString(R.string.set_fail).equals(toast()));
        // Only the refused date was added, giving 3 entries, because the time is not sent after a
        // refused date.
        assertEquals(3, camera.log.size());

        tap(R.id.rl_format);
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.setting_format_message), ask.messageView.getText().toString());
        // Opening the dialog alone sends nothing.
        assertEquals(3, camera.log.size());
        ask.confirmView.performClick();
        // After formatting, free space equals capacity and the camera's files are gone.
        CameraSession.waitFor(() -> text(R.id.tv_storage_info).equals("3.00MB/3.00MB"));
        assertTrue(camera.log.contains("3010 par=1"));
        assertTrue(camera.files().isEmpty());

        tap(R.id.rl_factory_reset);
        MessageDialog reset = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.setting_reset_message), reset.messageView.getText().toString());
        assertEquals("2", camera.values.get(2011));
        reset.confirmView.performClick();
        CameraSession.waitFor(() -> ShadowDialog.getLatestDialog() != reset
                && ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // Confirming the reset sends these two commands last, and the camera's 2011 value returns
        // to "0".
        assertEquals(Arrays.asList("2015 par=1", "3011"), camera.log.subList(camera.log.size() - 2, camera.log.size()));
        assertEquals("0", camera.values.get(2011));
        assertEquals(screen.getString(R.string.setting_reset_reconnect_notice),
                ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        camera.refuseNext(); // the link is dropped whatever the camera answers to 3018
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        CameraSession.waitFor(() -> DeviceConnector.isDisconnected() && screen.isFinishing());
        assertEquals("3018", last());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChineseRowsAndPickersShowTheTranslatedTexts() throws Exception {
        camera = CameraSession.connect(media.getRoot(), HOST);
        screen = open();
        // In Chinese the camera's option text is followed by its translation in parentheses, while
        // asset-backed rows show only the translation.
        assertEquals("ON (开)", text(R.id.tv_wdr));
        assertEquals("关", text(R.id.tv_move_observe)); // the zh asset

        tap(R.id.rl_wdr);
        RadioGroupDialog picker = (RadioGroupDialog) ShadowDialog.getLatestDialog();
        assertEquals("OFF (关)", ((RadioButton) picker.radioGroup.getChildAt(0)).getText().toString());
        assertEquals(1, picker.radioGroup.getCheckedRadioButtonId());
    }

    @Test
    public void switchDeviceAsksThenDisconnects() throws Exception {
        camera = CameraSession.connect(media.getRoot(), HOST);
        screen = open();

        tap(R.id.rl_switch_device);
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(DeviceConnector.isConnected());
        ask.confirmView.performClick();
        CameraSession.waitFor(() -> DeviceConnector.isDisconnected() && screen.isFinishing());
        // Read from the imported DrHelper, whose flag records that the user chose to switch
        // devices.
        assertTrue(DrHelper.deviceSwitched);
    }
}
