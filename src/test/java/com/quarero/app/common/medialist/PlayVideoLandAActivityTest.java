/*
 * Checks the landscape player under Robolectric with a real clip made by ffmpeg. The test stages
 * the track in MediaState and opens the player at a start position. It then advances the main
 * looper so the dashboards tick, and expects a back press to return the current position and the
 * dashboard flag as an OK result. The clip, the three-point track, the wait for playback and the
 * dashboard reads all come from PlayVideoWithAMapActivityTest, so changing those helpers changes
 * this test too.
 */
package com.quarero.app.common.medialist;

import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.assertAt;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.assertPoint;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.recordVideo;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.track;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.waitUntilPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quarero.lib.ijkplayer.IjkVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import app.media.config.MediaState;

/** The landscape player, opened by the AMap player's fullscreen with the track in MediaState. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoLandAActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsFromGivenPositionWithDashboardsAndReturnsPositionOnBack() throws Exception {
        File video = recordVideo(tmp);
        // the map player hands the track over in the fullscreen track points
        MediaState.setTrackPoints(null);
        MediaState.setFullscreenTrackPoints(track());
        // pos is in milliseconds, as assertAt(1600, ...) below shows; dash true is expected to
        // come back unchanged in the result.
        Intent intent = new Intent().putExtra("url", video.getPath()).putExtra("pos", 1600).putExtra("dash", true);
        PlayVideoLandAActivity activity = Robolectric.buildActivity(PlayVideoLandAActivity.class, intent).setup().get();
        // waitUntilPlaying runs queued work without moving the looper clock, so the start position
        // is still within assertAt's 100 ms window of 1600.
        IjkVideoView videoView = waitUntilPlaying(activity);
        assertAt(1600, videoView);
        // from 1.6 s on, the next tick is on point 2 (from the start it would be on point 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertPoint(activity, 70, 180, "2026-08-15 01:02:02");

        // The position is read just before back so that the returned pos can be compared exactly;
        // no looper time passes between the two.
        int pos = videoView.getCurrentPosition();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(pos, shadowOf(activity).getResultIntent().getIntExtra("pos", -1));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("dash", false));
    }
}
