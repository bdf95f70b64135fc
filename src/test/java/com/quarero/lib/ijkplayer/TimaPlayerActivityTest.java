/*
 * Tests TimaPlayerActivity with real short mp4 clips made by the ffmpeg command line tool, so
 * ffmpeg must be on the PATH. The clips are wrapped in a PlayList whose items are built through
 * the PlayItem parcel CREATOR, then passed with a PlayerConfig as the "config" and "play_list"
 * extras. assertPlaying waits until the view plays a clip whose duration matches the generated
 * length, then checks the shown title. Tests cover next and previous with wrap-around, moving on
 * when a clip ends, the playlist update and stop broadcasts, pausing in the background, and
 * finishing with a toast when no extras are given.
 */
package com.quarero.lib.ijkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.net.CameraSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dr.novatek.wh.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The playlist player started with its "config" and "play_list" extras. */
@RunWith(RobolectricTestRunner.class)
public class TimaPlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsListItemsMovesOnAtEndAndObeysBroadcasts() throws Exception {
        // Index 1 makes "b" (2 s) the first clip played.
        TimaPlayerActivity.PlayList list = list(1, "a", 1, "b", 2, "c", 3);
        TimaPlayerActivity activity = open(new TimaPlayerActivity.PlayerConfig(), list).get();
        assertPlaying(activity, "b", 2);

        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "c", 3);
        activity.findViewById(R.id.app_video_next).performClick();
        // Next from the last item wraps to the first, and previous from the first wraps back to
        // the last.
        assertPlaying(activity, "a", 1);
        activity.findViewById(R.id.app_video_previous).performClick();
        assertPlaying(activity, "c", 3);

        // Clip c lasts 3 s, so 3100 ms of looper time passes its end and playback moves on to a.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));   // c ends: on to a
        assertPlaying(activity, "a", 1);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        Intent update = new Intent("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST");
        // The new list starts at index 0, so the next click plays its item 1, "y".
        update.putExtra("play_list", list(0, "x", 2, "y", 1));
        broadcasts.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.app_video_next).performClick();
        assertPlaying(activity, "y", 1);

        broadcasts.sendBroadcast(new Intent("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausesInBackgroundAndStaysAtEndWhenConfigSaysSoAndClosesWithoutExtras() throws Exception {
        TimaPlayerActivity.PlayerConfig config = new TimaPlayerActivity.PlayerConfig();
        // With this config, pausing the activity stops playback, and at the end of a clip the
        // player stays on it instead of moving on.
        config.enableGesture = false;
        config.enableBackground = false;
        ActivityController<TimaPlayerActivity> controller = open(config, list(0, "a", 1, "b", 2));
        TimaPlayerActivity activity = controller.get();
        assertPlaying(activity, "a", 1);
        controller.pause();
        assertFalse(((IjkVideoView) activity.findViewById(R.id.video_view)).isPlaying());
        controller.resume();
        assertPlaying(activity, "a", 1);
        // 1500 ms passes the 1 s clip's end; the view stays on "a", stopped, with a 1000 ms
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        IjkVideoView view = activity.findViewById(R.id.video_view);
        assertFalse(view.isPlaying());
        assertEquals(1000, view.getDuration());
        assertEquals("a", ((TextView) activity.findViewById(R.id.app_video_title)).getText().toString());

        // Built without extras, the activity finishes itself and shows player_url_empty.
        TimaPlayerActivity empty = Robolectric.buildActivity(TimaPlayerActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.player_url_empty), ShadowToast.getTextOfLatestToast());
    }

    private TimaPlayerActivity.PlayList list(int index, Object... titlesAndSeconds) throws Exception {
        TimaPlayerActivity.PlayList list = new TimaPlayerActivity.PlayList();
        list.index = index;
        // Arguments come in pairs of title and length in seconds.
        for (int i = 0; i < titlesAndSeconds.length; i += 2) {
            String title = (String) titlesAndSeconds[i];
            File f = new File(tmp.getRoot(), title + ".mp4");
            // The lavfi testsrc source makes a test pattern clip of the given length at 160x120
            // and 10 fps; -y overwrites an existing file, and exit code 0 is required.
            Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                    "testsrc=duration=" + titlesAndSeconds[i + 1] + ":size=160x120:rate=10", f.getPath(), "-y").start();
            assertEquals(0, ff.waitFor());
            Parcel p = Parcel.obtain();
            // Path then title, in the order createFromParcel reads them; setDataPosition(0)
            // rewinds the parcel before reading.
            p.writeString(f.getPath());
            p.writeString(title);
            p.setDataPosition(0);
            list.items.add(TimaPlayerActivity.PlayItem.CREATOR.createFromParcel(p));
            p.recycle();
        }
        return list;
    }

    private static ActivityController<TimaPlayerActivity> open(TimaPlayerActivity.PlayerConfig config,
                                                               TimaPlayerActivity.PlayList list) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimaPlayerActivity.class);
        intent.putExtra("config", config);
        intent.putExtra("play_list", list);
        return Robolectric.buildActivity(TimaPlayerActivity.class, intent).setup();
    }

    private static void assertPlaying(TimaPlayerActivity activity, String title, int seconds) throws Exception {
        IjkVideoView view = activity.findViewById(R.id.video_view);
        // The duration is in milliseconds, so a 3 s clip must report 3000.
        waitFor(() -> view.isPlaying() && view.getDuration() == seconds * 1000);
        assertEquals(title, ((TextView) activity.findViewById(R.id.app_video_title)).getText().toString());
    }
}
