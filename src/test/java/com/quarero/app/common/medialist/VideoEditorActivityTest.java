/*
 * Tests the trimming editor opened on a phone video. A MOV source is first remuxed into
 * cache/share/temp_cache.mp4 while an mp4 is played as it is. The platform VideoView is then fed a
 * prepared MediaPlayer through Robolectric's shadows so the range bar knows the duration. Two taps
 * on the range bar set the start and end, and confirm cuts the range into
 * cache/share/sns_result.mp4 and hands it to the share screen. Views are found by walking the
 * trimmer's tree in depth-first order, so the indices used for buttons and the VideoView depend on
 * the layout order.
 */
package com.quarero.app.common.medialist;

import static com.quarero.app.common.medialist.MediaFiles.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.net.CameraSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.quarero.dr.novatek.wh.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ui.dialog.LoadingDialog;

/** The editor as the player's "edit" opens it: a phone video in DIRECT_SHARE_VIDEO. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movIsRemuxedThenPickedRangeIsCutIntoClipForShareScreen() throws Exception {
        File src = new File(tmp.getRoot(), "1700000000000_tima_a.MOV");
        // -g 10 puts a keyframe every 10 frames, which is once a second at 10 frames a second.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10",
                "-g", "10", "-f", "mov", src.getPath(), "-y");
        VideoEditorActivity editor = open(src);
        File temp = new File(editor.getCacheDir(), "share/temp_cache.mp4");
        VideoView video = find(editor.trimmerView, VideoView.class).get(0);
        // The VideoView only switches to temp_cache.mp4 once the remux is done, so the test waits
        // for the URI.
        waitFor(() -> temp.getPath().equals(shadowOf(video).getVideoURIString()));
        // ffprobe prints the duration with six decimals, so a lossless remux of 4 s reads exactly
        // "4.000000".
        assertEquals("4.000000", probeDuration(temp));
        // The duration has to be known before the range bar can map its width to time.
        prepared(video, temp, 4000);

        // drag the start handle to 1/4 of the strip (1 s) and the end handle to 3/4 (3 s)
        View bar = rangeBar(editor);
        // A zero width would put both taps at x 0 and make the range checks meaningless.
        assertTrue(bar.getWidth() > 0);
        // With 4000 ms over the strip, a quarter of the width is 1000 ms and three quarters is
        // 3000 ms.
        drag(bar, bar.getWidth() / 4f);
        drag(bar, bar.getWidth() * 3 / 4f);
        // In tree order, button 0 is cancel and button 1 is confirm.
        find(editor.trimmerView, Button.class).get(1).performClick();   // confirm

        File clip = new File(editor.getCacheDir(), "share/sns_result.mp4");
        // The cut runs in the background, so the test waits until the share screen has been
        // started.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareMediaActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(clip.getPath(), share.getStringExtra("TRIMMED_VIDEO_URL"));
        // 3000 − 1000 = 2000 ms expected; the 0.25 s tolerance lets the cut boundaries fall a
        // little off the picked times.
        assertEquals(2.0, Double.parseDouble(probeDuration(clip)), 0.25);
        assertEquals(editor.getString(R.string.cut_succeed), ShadowToast.getTextOfLatestToast());
        // After a successful cut the editor finishes, so the share screen replaces it.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void failedCutSaysSoAndStaysCancelClosesAndMissingVideoSaysSo() throws Exception {
        File src = new File(tmp.getRoot(), "b.mp4");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                src.getPath(), "-y");
        VideoEditorActivity editor = open(src);
        VideoView video = find(editor.trimmerView, VideoView.class).get(0);
        // An mp4 source is played from its own path, and no temp copy is made.
        assertEquals(src.getPath(), shadowOf(video).getVideoURIString());   // mp4 is used as it is
        assertFalse(new File(editor.getCacheDir(), "share/temp_cache.mp4").exists());
        prepared(video, src, 2000);
        // Deleting the source between prepare and confirm makes the cut fail.
        assertTrue(src.delete());   // gone before the cut
        find(editor.trimmerView, Button.class).get(1).performClick();      // confirm
        waitFor(() -> editor.getString(R.string.cut_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed cut must close the progress dialog, leave the editor open and start nothing.
        assertFalse(editor.progressDialog.isShowing());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());

        find(editor.trimmerView, Button.class).get(0).performClick();      // cancel
        assertTrue(editor.isFinishing());
        // Cancel finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        // A path that does not exist closes the editor during setup and shows the file_not_exists
        // toast.
        VideoEditorActivity gone = open(new File(tmp.getRoot(), "missing.mp4"));
        assertTrue(gone.isFinishing());
        assertEquals(gone.getString(R.string.file_not_exists), ShadowToast.getTextOfLatestToast());
    }

    private static VideoEditorActivity open(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class);
        intent.putExtra("DIRECT_SHARE_VIDEO", video.getPath());
        VideoEditorActivity activity = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        // idle() lets the checks in onCreate run, such as finishing on a missing file.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What the platform's VideoView reports once the file is open: prepared, with its duration. */
    private static void prepared(VideoView video, File file, int durationMs) throws Exception {
        // The duration is registered with the shadow player for this path, so prepare succeeds and
        // getDuration returns durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file.getPath());
        mp.prepare();
        // The listener is called by hand because the platform view will not prepare a real file
        // under Robolectric.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        // The editor's prepared handling may post work, and it must run before the range bar is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View rangeBar(VideoEditorActivity editor) {
        for (View v : find(editor.trimmerView, View.class)) {
            // The bar is matched by its simple class name rather than by a typed check.
            if (v.getClass().getSimpleName().equals("RangeBar")) {
                return v;
            }
        }
        throw new AssertionError("no range bar");
    }

    private static void drag(View bar, float x) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 10 ms apart, with no move in between: a tap at y 5
        // inside the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    private static String probeDuration(File f) throws Exception {
        // nw=1:nk=1 drops the section wrapper and key, so only the number is printed.
        return run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", f.getPath());
    }

    @Test
    public void leavingWhileMovIsRemuxedClosesQuietly() throws Exception {
        File src = new File(tmp.getRoot(), "c.MOV");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-f", "mov", src.getPath(), "-y");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class);
        intent.putExtra("DIRECT_SHARE_VIDEO", src.getPath());
        ActivityController<VideoEditorActivity> editor = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup();
        // The dialog is captured before teardown because the activity may drop its reference
        // during destroy.
        LoadingDialog converting = editor.get().progressDialog;
        editor.pause().stop().destroy();
        // Leaving mid-remux must still dismiss the dialog once the background work ends, without
        // the activity being alive.
        waitFor(() -> !converting.isShowing());
    }
}
