/*
 * Drives the map player that the gallery opens, using a real 3 s ffmpeg clip and a three-point GPS
 * track staged in MediaState. Playback progress is controlled by the Robolectric main-looper
 * clock: waitUntilPlaying lets the native player start without moving the clock, and idleFor then
 * advances play time so the dashboard tick can be checked against a known track point. The static
 * helpers at the bottom are shared with the landscape and G-map tests. They all write to
 * MediaState, which is static and outlives a single test, so each test stages its own state before
 * opening a screen.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.config.MediaState;
import app.media.gps.PoiInfo;

/** The AMap player, opened by the gallery with a phone video and its GPS track in MediaState. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoWithAMapActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tickMovesDashboardsToTrackPointOfCurrentSecond() throws Exception {
        // setup() takes the activity through create, start and resume, so the player has begun
        // opening the clip by the time the call returns.
        PlayVideoWithAMapActivity activity = openMapPlayer(PlayVideoWithAMapActivity.class, recordVideo(tmp), track()).get();
        waitUntilPlaying(activity);
        // ticks at 0.5 s steps of play time: 0.5 s is on point 1, 2 s on point 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Point 1 of track() has speed 10 + 30·1 = 40 and angle 90·1 = 90, so these values
        // identify it.
        assertPoint(activity, 40, 90, "2026-08-15 01:02:01");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 1500 ms more brings play time to 2 s; point 2 has speed 70 and angle 180.
        assertPoint(activity, 70, 180, "2026-08-15 01:02:02");
    }

    @Test
    public void controlBarPausesPlaysAndSeeks() throws Exception {
        PlayVideoWithAMapActivity activity = openMapPlayer(PlayVideoWithAMapActivity.class, recordVideo(tmp), track()).get();
        IjkVideoView videoView = waitUntilPlaying(activity);
        View playPause = activity.findViewById(R.id.play_pause_button);
        // The same button both pauses and resumes, so two clicks must return the player to
        // playing.
        playPause.performClick();
        assertFalse(videoView.isPlaying());
        playPause.performClick();
        assertTrue(videoView.isPlaying());
        // a drag to 40 % of the 3 s video plays on from 1.2 s, so the next tick is on point 2
        SeekBar bar = activity.findViewById(R.id.map_video_seekbar);
        // The listener is called by hand with fromUser true, because setProgress alone does not
        // mark the change as a user drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40);
        drag.onProgressChanged(bar, 40, true);
        drag.onStopTrackingTouch(bar);
        // 40 % of the 3000 ms clip is 1200 ms, so anything from 1200 to 1299 is accepted.
        assertAt(1200, videoView);
        assertTrue(videoView.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertPoint(activity, 70, 180, "2026-08-15 01:02:02");
    }

    @Test
    public void fullscreenOpensLandscapePlayerAndItsResultMovesThePlayer() throws Exception {
        File video = recordVideo(tmp);
        List<PoiInfo> track = track();
        ActivityController<PlayVideoWithAMapActivity> controller = openMapPlayer(PlayVideoWithAMapActivity.class, video, track);
        PlayVideoWithAMapActivity activity = controller.get();
        IjkVideoView videoView = waitUntilPlaying(activity);
        // 700 ms of play gives the player a nonzero position, which the pos extra checked below
        // has to match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ArrayList<View> found = new ArrayList<>();
        // The fullscreen control is found by its string, not by an id, so a change to the text
        // breaks this lookup.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.player_fullscreen), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();

        // The landscape player must be started for a result, or there would be nothing to deliver
        // back to this activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayVideoLandAActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(video.getPath(), started.intent.getStringExtra("url"));
        assertEquals(videoView.getCurrentPosition(), started.intent.getIntExtra("pos", -1));
        // assertSame means the track list is handed over by reference in MediaState, not copied or
        // passed in the intent.
        assertSame(track, MediaState.getFullscreenTrackPoints());
        // Results arrive while the caller is paused, as on a device, and are applied by the resume
        // that follows.
        controller.pause();
        // ended without a result (e.g. by home): nothing changes
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A later OK result carries the landscape player's position and dash false, which should
        // seek to 2400 ms and hide the dashboards.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("pos", 2400).putExtra("dash", false));
        controller.resume();
        assertAt(2400, videoView);
        assertTrue(videoView.isPlaying());
        // dash false from the result shows up as the speed dashboard becoming INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.speedDashboard.getVisibility());
    }

    @Test
    public void dashboardIconHidesAndShowsDashboardsWithTheirTimeLabel() throws Exception {
        PlayVideoWithAMapActivity activity = openMapPlayer(PlayVideoWithAMapActivity.class, recordVideo(tmp), track()).get();
        View icon = activity.findViewById(R.id.dashboard_icon);
        icon.performClick();
        // The first tap hides the time label together with the dashboards, and the second tap
        // shows it again.
        assertEquals(View.INVISIBLE, activity.timeView.getVisibility());
        icon.performClick();
        assertEquals(View.VISIBLE, activity.timeView.getVisibility());
    }

    /** A 3 s test video, as a phone recording in the test's folder. */
    static File recordVideo(TemporaryFolder tmp) throws Exception {
        // newFile creates an empty file first, which is why ffmpeg is given -y to overwrite it.
        File video = tmp.newFile("track.mp4");
        // lavfi's testsrc makes 3 s at 10 frames a second and 160x120, so the test needs an ffmpeg
        // binary on the PATH.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=3:size=160x120:rate=10", video.getPath(), "-y").start();
        // A nonzero exit code fails the test here rather than later with an unreadable clip.
        assertEquals(0, p.waitFor());
        return video;
    }

    /** Its track, one point a second: speeds 10, 40, 70, headings 0, 90, 180. */
    static List<PoiInfo> track() {
        List<PoiInfo> track = new ArrayList<>();
        for (int s = 0; s < 3; s++) {
            PoiInfo point = new PoiInfo();
            point.active = true;
            // Each point moves 0.001 degrees in latitude, so the three points lie on a short line.
            point.latitude = 22.5f + s * 0.001f;
            point.longitude = 113.9f;
            point.speed = 10 + 30 * s;
            point.angle = 90 * s;
            // The date string is built by appending a single digit, which only works while the
            // loop stays below ten points.
            point.date = "2026-08-15 01:02:0" + s;
            track.add(point);
        }
        return track;
    }

    /** A map player as the gallery opens it: the one video and its track in MediaState. */
    static <T extends Activity> ActivityController<T> openMapPlayer(Class<T> player, File video, List<PoiInfo> track) {
        // The list is copied into an ArrayList because singletonList cannot be modified; index 0
        // selects the one video.
        MediaState.setMediaItems(new ArrayList<>(Collections.singletonList(MediaItem.fromLocal(video))), 0, true);
        MediaState.setTrackPoints(track);
        // Track points must be set before setup, because the player reads MediaState while it is
        // being created.
        return Robolectric.buildActivity(player).setup();
    }

    /** Runs the main looper (without moving its clock) until the screen's video plays. */
    static IjkVideoView waitUntilPlaying(Activity activity) throws InterruptedException {
        IjkVideoView videoView = activity.findViewById(R.id.video_view);
        // The loop allows up to 200 × 50 ms, about 10 s of real time. The real sleep lets the
        // player's own threads progress, while idle() only runs posted main-thread callbacks.
        for (int i = 0; i < 200 && !videoView.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reaching this line without playback means the clip never started within the time limit.
        assertTrue(videoView.isPlaying());
        return videoView;
    }

    /** Plays at ms, give or take the few ms that Robolectric's frames move the clock on. */
    static void assertAt(int ms, IjkVideoView videoView) {
        int pos = videoView.getCurrentPosition();
        // The window is [ms, ms + 100), so assertAt(1600, v) accepts 1600 through 1699.
        assertTrue("at " + pos, pos >= ms && pos < ms + 100);
    }

    static void assertPoint(Activity activity, int speed, int angle, String date) {
        SpeedDashboard speedDashboard = activity.findViewById(R.id.speed_dashboard);
        CompressDashboard compressDashboard = activity.findViewById(R.id.compress_dashboard);
        // targetSpeed is read by reflection because the test cannot reach it directly, unlike the
        // compass dashboard's targetAngle.
        assertEquals(speed, (int) ReflectionHelpers.getField(speedDashboard, "targetSpeed"));
        assertEquals(angle, compressDashboard.targetAngle);
        assertEquals(date, ((TextView) activity.findViewById(R.id.map_time_label)).getText().toString());
    }
}
