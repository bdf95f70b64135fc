package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarero.app.common.medialist.beans.MediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        File video = tmp.newFile("track.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=3:size=160x120:rate=10", video.getPath(), "-y").start();
        assertEquals(0, p.waitFor());
        List<PoiInfo> track = new ArrayList<>();
        for (int s = 0; s < 3; s++) {
            PoiInfo point = new PoiInfo();
            point.active = true;
            point.latitude = 22.5f + s * 0.001f;
            point.longitude = 113.9f;
            point.speed = 10 + 30 * s;
            point.angle = 90 * s;
            point.date = "2026-08-15 01:02:0" + s;
            track.add(point);
        }
        MediaState.setMediaItems(new ArrayList<>(Collections.singletonList(MediaItem.fromLocal(video))), 0, true);
        MediaState.setVideoList(track);

        PlayVideoWithAMapActivity activity = Robolectric.buildActivity(PlayVideoWithAMapActivity.class).setup().get();
        for (int i = 0; i < 200 && !activity.videoView.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.videoView.isPlaying());
        // ticks at 0.5 s steps of play time: 0.5 s is on point 1, 2 s on point 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertPoint(activity, 40, 90, "2026-08-15 01:02:01");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertPoint(activity, 70, 180, "2026-08-15 01:02:02");
    }

    private static void assertPoint(PlayVideoWithAMapActivity activity, int speed, int angle, String date) {
        assertEquals(speed, (int) ReflectionHelpers.getField(activity.speedDashboard, "targetSpeed"));
        assertEquals(angle, activity.compressDashboard.targetAngle);
        assertEquals(date, activity.mapTimeLabel.getText().toString());
    }
}
