package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.callback.DrCallbackImpl;
import app.camera.tabs.CameraTabs;
import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.util.AppHolder;
import app.media.config.MediaState;
import app.media.config.MediaConfig;
import ui.dialog.MessageDialog;

/** The plain player opened from the phone gallery with its list, as MediaListFragment.playVideo does. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    @Test
    public void playsTappedVideoBrowsesWithWrapAndSavesTheShownOneAsMp4() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the start-up steps of AppInitializer that the player needs (without its network sign-in)
        AppHolder.application = app;
        DeviceConfig.saveConfig(app, AppConstants.productCode, AppConstants.firmwareCode,
                AppConstants.hardwareCode, AppConstants.modelCode);
        DrHelper.setCallback(new DrCallbackImpl());
        File videos = new File(MediaConfig.init(new CameraTabs()).getVideoPath());
        List<MediaItem> list = new ArrayList<>();
        String[] names = {"a.mp4", "b.MOV", "c.mp4"};
        for (int i = 0; i < 3; i++) {
            // durations 1, 2 and 3 s tell which file the player opened
            File f = new File(videos, "1700000000000_tima_" + names[i]);
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + (i + 1) + ":size=160x120:rate=10",
                    "-f", i == 1 ? "mov" : "mp4", f.getPath(), "-y");
            list.add(MediaItem.fromLocal(f));
        }
        MediaState.setMediaItems(list, 0, true);
        MediaState.setBusy(true);

        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        assertPlaying(activity, "a.mp4", 1);

        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "b.MOV", 2);

        // More > save to gallery (menu id 1)
        ((ViewGroup) activity.findViewById(R.id.top_bar_layout)).getChildAt(3).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == 1) {
                menu.performItemClick(null, i, 1);
            }
        }
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "CameraH/Videos/1700000000000_tima_b.mp4");
        waitFor(saved::exists);
        MessageDialog done = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.save_video_to_gallery_succeed_) + saved.getAbsolutePath(),
                done.messageView.getText().toString());
        assertEquals("duration=2.000000", run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1", saved.getPath()));

        activity.findViewById(R.id.app_video_next).performClick();
        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "a.mp4", 1);
        activity.findViewById(R.id.app_video_previous).performClick();
        assertPlaying(activity, "c.mp4", 3);
    }

    private static void assertPlaying(PlayVideoActivity activity, String name, int seconds) throws Exception {
        IjkVideoView view = activity.findViewById(R.id.video_view);
        assertEquals(name, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        waitFor(() -> view.isPlaying());
        assertEquals(seconds * 1000, view.getDuration());
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        return out;
    }
}
