/*
 * Covers the share screen that plays a trimmed clip. Each test makes a real clip with ffmpeg and
 * opens the screen with its path, then uses its save and share buttons. It checks the copies
 * written under DCIM and the app cache, and the chooser intents started. One test then opens the
 * regular player on a MOV to see that sharing converts it into the same cache share folder. The
 * expected paths come from both Environment and MediaConfig.getDefaultRoot(), so they rely on the
 * storage layout set before each test.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.net.CameraSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.dr.util.AppHolder;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import app.startup.AppInitializer;
import ui.dialog.MessageDialog;

/** The share screen as the editor opens it, with the cut clip in TRIMMED_VIDEO_URL. */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void sameStorageAsStoragePaths() throws Exception {
        // Runs before every test, because the path checks below mix Environment directories with
        // MediaConfig's default root.
        MediaFiles.useOneStorageRoot();
    }

    @Test
    public void loopsClipSavesItToGalleryAndSharesItThroughChooser() throws Exception {
        // The clip gets the same name the editor gives its cut result.
        File clip = new File(tmp.getRoot(), "sns_result.mp4");
        Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", clip.getPath(), "-y").start();
        assertEquals(0, ff.waitFor());
        ShareMediaActivity activity = open(clip.getPath());
        IjkVideoView video = activity.findViewById(R.id.video_view);
        waitFor(video::isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Playing after 3 s of a 1 s clip shows that it loops rather than stopping at its end.
        assertTrue(video.isPlaying());   // still playing after three runs of the 1 s clip

        button(activity, R.string.item_save_to_gallery).performClick();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "CameraH/Videos").listFiles();
        // Exactly one file is expected, so a leftover or doubled save fails here.
        assertEquals(1, saved.length);
        // The saved name is the prefix, fourteen digits and .mp4.
        assertTrue(saved[0].getName(), saved[0].getName().matches("CameraH_\\d{14}\\.mp4"));
        // The saved file must be a byte-for-byte copy of the clip, not a new encoding.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved[0].toPath()));
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        // The success message ends with the saved file's absolute path.
        assertEquals(activity.getString(R.string.save_video_to_gallery_succeed_) + saved[0].getAbsolutePath(),
                dialog.messageView.getText().toString());

        button(activity, R.string.item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's own provider authority, not a file path.
        assertEquals("com.quarero.dr.novatek.wh", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().startsWith("/external/") && uri.getPath().endsWith("/share/" + saved[0].getName()));
        File shared = new File(MediaConfig.getDefaultRoot() + "cache/share/" + saved[0].getName());
        // Sharing copies the clip into cache/share under the default root, and the URI above
        // points at that copy.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void playerStillSharesFromAppCacheAfterClipWasShared() throws Exception {
        File clip = new File(tmp.getRoot(), "sns_result.mp4");
        // The MOV sits under external storage with a camera-style name, which is reused in the
        // expected URI below.
        File mov = new File(Environment.getExternalStorageDirectory(), "CameraH/dr/1070/videos/1700000000000_tima_b.MOV");
        mov.getParentFile().mkdirs();
        for (File f : new File[]{clip, mov}) {
            // -f picks the container explicitly, mov for the .MOV file and mp4 for the clip.
            assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                    "testsrc=duration=1:size=160x120:rate=10", "-f", f == mov ? "mov" : "mp4", f.getPath(), "-y")
                    .start().waitFor());
        }
        ShareMediaActivity share = open(clip.getPath());
        button(share, R.string.item_share).performClick();
        // The clip is shared first, so the player's later share must still work after cache/share
        // has been used once.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());

        // back in the player, share a MOV: it is converted into the app's cache and shared from there
        AppHolder.application = RuntimeEnvironment.getApplication();
        // The application reference is set before initialization, which the regular player needs
        // when it is built outside the share flow.
        AppInitializer.initialize();
        MediaState.setMediaItems(new ArrayList<>(Collections.singletonList(MediaItem.fromLocal(mov))), 0, true);
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        ((ViewGroup) player.findViewById(R.id.top_bar_layout)).getChildAt(3).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == 5) {
                menu.performItemClick(null, i, 5);
            }
        }
        // Conversion runs off the main thread, so the test waits for the chooser instead of
        // reading it at once.
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Uri uri = shadowOf(player).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI keeps the MOV's base name but ends in .mp4, because the converted copy is
        // what gets shared.
        assertEquals("content://com.quarero.dr.novatek.wh/cache/share/1700000000000_tima_b.mp4", uri.toString());
    }

    @Test
    public void emptyClipUrlSaysFileNotExistsAndCloses() {
        ShareMediaActivity activity = open("");
        // An empty url closes the screen during setup and shows the file_not_exists toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.file_not_exists), ShadowToast.getTextOfLatestToast());
    }

    private static ShareMediaActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareMediaActivity.class);
        intent.putExtra("TRIMMED_VIDEO_URL", url);
        ShareMediaActivity activity = Robolectric.buildActivity(ShareMediaActivity.class, intent).setup().get();
        // idle() runs the work that onCreate posted, such as a finish or a toast, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Button button(ShareMediaActivity activity, int text) {
        ViewGroup row = (ViewGroup) ((View) activity.findViewById(R.id.video_view).getParent());
        // The buttons are expected in the last child of the video view's parent row, matched below
        // by their text.
        ViewGroup buttons = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (activity.getString(text).contentEquals(b.getText())) {
                return b;
            }
        }
        // Failing with the missing button's text makes a renamed label easy to spot.
        throw new AssertionError("no button " + activity.getString(text));
    }

    @Test
    public void leavingStopsAndReleasesPreviewPlayer() throws Exception {
        File clip = new File(tmp.getRoot(), "sns_result.mp4");
        MediaFiles.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                clip.getPath(), "-y");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareMediaActivity.class);
        intent.putExtra("TRIMMED_VIDEO_URL", clip.getPath());
        ActivityController<ShareMediaActivity> share = Robolectric.buildActivity(ShareMediaActivity.class, intent).setup();
        IjkVideoView video = share.get().findViewById(R.id.video_view);
        waitFor(video::isPlaying);
        // The screen goes through the whole teardown, not just finish.
        share.pause().stop().destroy();
        assertEquals(-1, video.getDuration());   // no player left
    }
}
