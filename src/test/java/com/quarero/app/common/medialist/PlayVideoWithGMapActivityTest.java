/*
 * Smoke-tests the G-map screens using the same MediaState staging and helpers as the map player
 * tests. The tests drive the More popup into the frame viewer, toggle the dashboards, open the
 * landscape player, and check that the bare maps screen hosts its map fragment. Menu entries are
 * matched by item id rather than by position, so reordering them does not break the frame-viewer
 * check.
 */
package com.quarero.app.common.medialist;

import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.openMapPlayer;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.recordVideo;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.track;
import static com.quarero.app.common.medialist.PlayVideoWithAMapActivityTest.waitUntilPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarero.dr.novatek.wh.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.dr.media.ui.list.popup.PopupMenuItem;
import app.media.config.MediaState;

/** The Google-map player as the gallery opens it in English with Play services reported present. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoWithGMapActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensAndItsFrameEntryStartsTheFrameViewerOnThePlayingFile() throws Exception {
        File video = recordVideo(tmp);
        PlayVideoWithGMapActivity activity = openMapPlayer(PlayVideoWithGMapActivity.class, video, track()).get();
        // Opening must not end the activity at once, which is what a missing map or a missing
        // track would show up as.
        assertFalse(activity.isFinishing());

        // More, beside the title
        ((ViewGroup) activity.findViewById(R.id.map_title_name).getParent()).getChildAt(2).performClick();
        // More is taken as the third child of the title's parent; the popup it opens is the latest
        // dialog.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        for (int i = 0; i < menu.getCount(); i++) {
            // Id 2 is the frame-check entry, as its title confirms; position and id are passed
            // together as the list would pass them.
            if (menu.getItemIdAtPosition(i) == 2) {
                assertEquals(activity.getString(R.string.item_frame_check),
                        ((PopupMenuItem) menu.getItemAtPosition(i)).title);
                menu.performItemClick(null, i, 2);
            }
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFrameActivity.class.getName(), started.getComponent().getClassName());
        // The frame viewer gets the path of the file that is playing in its CHECK_FRAME_VIDEO
        // extra.
        assertEquals(video.getPath(), started.getStringExtra("CHECK_FRAME_VIDEO"));
    }

    @Test
    public void dashboardIconShowsDashboardsWithTheirTimeLabelAgain() throws Exception {
        PlayVideoWithGMapActivity activity = openMapPlayer(PlayVideoWithGMapActivity.class, recordVideo(tmp), track()).get();
        activity.findViewById(R.id.dashboard_icon).performClick();
        activity.findViewById(R.id.dashboard_icon).performClick();
        // Two taps, hide then show, must leave the time view visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_view).getVisibility());
    }

    @Test
    public void fullscreenPlayerShowsDashboardsWithTheirTimeLabel() throws Exception {
        // Only the track points are staged, because the landscape player takes its file from the
        // url extra and not from the media list.
        MediaState.setTrackPoints(track());
        Intent intent = new Intent().putExtra("url", recordVideo(tmp).getPath()).putExtra("dash", true);
        PlayVideoLandGActivity activity = Robolectric.buildActivity(PlayVideoLandGActivity.class, intent).setup().get();
        waitUntilPlaying(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_view).getVisibility());
    }

    @Test
    public void mapsScreenOpens() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // The map fragment has to be attached by the end of setup.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
    }
}
