/*
 * Video player screen for one entry of a shared media list, letting the user step through the list
 * with wrap-around and act on the current entry. onCreate reads the list and selected index from
 * MediaState, resolves the entry to a local copy under the configured video directory when one
 * exists or else to a remote URL, and hands that URL to a LivePreviewView. Navigation, delete and
 * download all go through selectItem and loadCurrentItem, which keep url, isDownloaded, isMp4,
 * shareFileName and the cached resolution in step with currentItem. Download and delete run
 * through MediaDataAccess behind dialogs with a cancel flag. Edit, save-to-gallery and share need
 * a local copy; save-to-gallery always, and share only for non-MP4 files, first converts the file
 * with FFmpeg into the cache share folder.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;

import app.camera.StoragePaths;
import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.device.net.ResultCallback;
import dvr.protocol.response.ResolutionResponse;
import app.dr.media.ui.list.FileOpener;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import media.download.CancelHandle;
import media.download.MediaDataAccess;
import app.dr.media.ui.list.popup.PopupMenuAdapter;
import app.dr.media.ui.list.popup.PopupMenuItem;
import app.net.ApiRequests;
import ui.dialog.MessageDialog;
import ui.dialog.LoadingDialog;
import ui.dialog.ProgressDialog;
import app.event.EventType;
import app.event.log.EventLogger;
import app.telvinor.FfmpegExecutor;
import app.telvinor.FfmpegListener;
import app.player.ControlListener;
import app.player.LivePreviewView;
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;
import app.dr.util.SystemUiHelper;
import app.dr.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class PlayVideoActivity extends BaseActivity {

    private static final String TAG = "PlayVideoActivity";
    private LivePreviewView player = null;

    private LoadingDialog loadingDialog2;
    private ToastHelper toast;
    private Dialog popupDialog;
    private MessageDialog messageDialog;

    /**
     * Set after a delete or a completed download; onBackPressed returns it as NEED_REFRESH so the
     * caller knows the list changed.
     */
    private boolean needRefresh;
    private View topBarLayout;
    private TextView titleView;
    private TextView videoInfoView;

    private List<MediaItem> mediaList;
    private MediaConfig session;
    private MediaItem currentItem;
    private Activity activity;
    private Handler handler;
    private String rootDir;
    private HomePauseHelper homePauseHelper;

    /**
     * True when MediaState says the list holds phone-side files; onCreate then plays the item's
     * url directly, and the delete prompt uses the local wording.
     */
    private boolean isLocal;
    /**
     * Index of currentItem in mediaList, moved by the navigator and clamped by selectItem.
     */
    private int position;

    /**
     * Source for playback, share and conversion: a local path when the file is found under
     * rootDir, otherwise the item's smallUrl or url.
     */
    private String url;
    /**
     * Raised by the cancel buttons of the delete and download dialogs so onDone can tell a cancel
     * from a failure when nothing completed; each operation resets it before starting.
     */
    private boolean cancelled = false;
    /**
     * Case-insensitive check of the url extension, so "clip.MP4" counts; only MP4 files are shared
     * without conversion.
     */
    private boolean isMp4;
    /**
     * Base name of url with ".mp4" appended, for example "/x/clip.TS" gives "clip.mp4"; used as
     * the target name in the gallery and share folders.
     */
    private String shareFileName;
    /**
     * True only when url points at an existing local file; edit, save and share refuse to run
     * otherwise, and the popup offers Download first.
     */
    private boolean isDownloaded;

    /**
     * Receives the player's previous and next controls: each resets the player, moves position,
     * and plays the newly resolved url.
     */
    private ControlListener navigator = new ControlListener() {

        @Override
        public void onPrevious() {
            if (player == null)
                return;
            player.reset();
            previousItem();
            loadVideoSource();
        }

        // Steps back with wrap-around: from index 0 it jumps to the last item, so with 5 items
        // position 0 becomes 4. selectItem then refreshes url, isDownloaded, isMp4 and shareFileName for the new item.
        private synchronized MediaItem previousItem() {
            int max = mediaList.size();
            if (position <= 0) {
                position = max - 1;
            } else {
                position--;
            }
            return selectItem();
        }

        @Override
        public void onNext() {
            if (player == null)
                return;
            player.reset();
            nextItem();
            loadVideoSource();
        }

        // Steps forward with wrap-around: with 5 items position 4 becomes 0, any other position
        // increases by one, then selectItem reloads the derived fields.
        private synchronized MediaItem nextItem() {
            int max = mediaList.size();
            if (position >= max - 1) {
                position = 0;
            } else {
                position++;
            }
            return selectItem();
        }
    };

    /**
     * The player hands back a captured frame here; saving runs on its own thread inside
     * saveSnapshotFile.
     */
    private LivePreviewView.SnapshotListener snapshotListener = new LivePreviewView.SnapshotListener() {

        @Override
        public void onSnapshot(Bitmap bitmap) {
            Log.d(TAG, "width:" + (bitmap != null ? bitmap.getWidth() : "null"));
            saveSnapshotFile(bitmap);
        }
    };
    private SystemUiHelper orientationHelper;
    /**
     * Resolution of currentItem, fetched once by updateVideoInfo and cleared by selectItem so a
     * new item triggers a new fetch.
     */
    private ResolutionResponse videoInfo;
    /**
     * Non-null while a resolution request is running, which keeps updateVideoInfo from starting a
     * second one.
     */
    private Thread infoThread;

    /**
     * Reapplies the system UI flags for the new orientation and tells the player which layout to
     * use. The popup is closed because its offset was computed for the previous layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean orientationPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (orientationPortrait) {
            if (orientationHelper != null)
                orientationHelper.applyPortraitFlags();
        } else {
            if (orientationHelper != null)
                orientationHelper.applyLandscapeFlags();
        }
        if (player != null) {
            player.setPortrait(orientationPortrait);
        }
        dismissPopupDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homePauseHelper = HomePauseHelper.of(this);
        setContentViewWithColor(R.layout.activity_media_play_video, Color.BLACK);
        topBarLayout = findViewById(R.id.top_bar_layout);
        titleView = findViewById(R.id.tv_title);
        videoInfoView = findViewById(R.id.video_info);
        activity = this;
        mediaList = MediaState.getMediaItems();
        position = MediaState.getSelectedIndex();
        if (mediaList == null || mediaList.size() == 0 || position == -1) {
            ToastHelper.createFromText(this, getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Clears the cache share folder so copies left from an earlier visit do not linger.
        prepareShareDir();
        handler = new Handler();
        session = MediaConfig.getInstance();
        if (session == null) {
            finish();
            return;
        }
        isLocal = MediaState.isLocal();
        rootDir = session.getVideoPath();
        currentItem = mediaList.get(position);

        // A local list plays the item's own url and counts as downloaded; a remote list looks for
        // a local copy first through loadCurrentItem.
        if (isLocal) {
            url = currentItem.url;
            isDownloaded = true;

        } else {
            loadCurrentItem();
        }
        if (url.startsWith("http")) {
            url = url.replaceAll(" ", "%20");
        }
        isMp4 = FilenameUtils.getExtension(url).equalsIgnoreCase("mp4");
        shareFileName = FilenameUtils.getBaseName(url) + ".mp4";
        orientationHelper = SystemUiHelper.create(this);
        initPlayer();
        titleView.setText(currentItem.name);
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Any exception while building the popup is logged and swallowed, so a failure there does not
     * end the activity.
     */
    public synchronized void clickMore(final View view) {
        try {
            showMorePop(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (SystemUiHelper.isLandscape()) {

            if (player != null && player.exitFullScreen())
                return;
        }
        if (homePauseHelper != null)
            homePauseHelper.setEnabled(false);
        Intent intent = new Intent();
        intent.putExtra("NEED_REFRESH", needRefresh);
        intent.putExtra("LAST_NAME", currentItem.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissMessageDialog();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
        if (homePauseHelper != null)
            homePauseHelper.onHomePressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
        if (homePauseHelper != null)
            homePauseHelper.setEnabled(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (orientationHelper.isLandscapeNow()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        orientationHelper.applyLandscapeFlags();
                    }
                }, 300);
            } else {
                orientationHelper.applyPortraitFlags();
            }
        }
    }

    /**
     * Builds the action popup anchored near the top-right of the screen, offset from the tapped
     * view's size. Any open popup is closed first so only one exists.
     */
    public void showMorePop(View view) {
        dismissPopupDialog();
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_view, null);
        ListView listView = popupView.findViewById(R.id.popup_list);
        listView.setAdapter(new PopupMenuAdapter(createPopupItems()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissPopupDialog();
                // ids match the entries built in createPopupItems()
                switch ((int) id) {
                    // Dispatch is by item id, not by list position, because the entries shift with
                    // isDownloaded and MediaState.isDeletable().
                    case 3:
                        downloadCurrentItem();
                        break;
                    case 0:
                        editCurrentItem();
                        break;
                    case 1:
                        saveCurrentToGallery();
                        break;
                    case 5:
                        shareCurrentVideo();
                        break;
                    case 4:
                        showDeleteConfirm();
                        break;
                }
            }
        });
        popupDialog = new Dialog(this);
        popupDialog.setContentView(popupView);
        Window dialogWindow = popupDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window is made unfocusable and copies the activity's system UI visibility before it
        // is shown, so showing it does not reset the activity's full-screen flags; focus is
        // allowed again right after show.
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogWindow.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        // Offsets in pixels from the top-right corner: a 48 px wide anchor at density 2.0 gives x
        // = 24 + 20 = 44.
        lp.x = view.getWidth() / 2 + dpToPx(10);
        lp.y = view.getHeight() + dpToPx(10);
        lp.width = dpToPx(146);
        popupDialog.show();
        popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Creates the player, attaches all listeners, then starts playback. A media source is set only
     * when isPlayable allows it; play(url) is called either way.
     */
    private void initPlayer() {
        player = new LivePreviewView(this);
        if (isPlayable())
            player.setMediaSource(DrHelper.getCallback().createMediaSource(url));
        player.setControllerEnabled(true);
        player.initController();
        player.setSnapshotListener(snapshotListener);
        player.setControlListener(navigator);

        player.setControlsVisibilityListener(new LivePreviewView.ControlsVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean showBars) {
                // The title bar and resolution text follow the player's own control bars.
                setInfoVisibility(showBars);
            }
        });

        player.setExitFullScreenAction(new Runnable() {
            @Override
            public void run() {
            }
        });

        player.setInfoListener(new LivePreviewView.InfoListener() {
            private int hintCount = 0;

            @Override
            public void onInfo(int what, int extra) {
                // Every info event refreshes the resolution text, which starts a fetch when none
                // is cached.
                updateVideoInfo(false);
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    String lowerCase = url.toLowerCase();
                    // The hint is limited to http and rtsp URLs, so buffering on a local file
                    // never shows it. hintCount lives in this listener, so the limit of three
                    // covers the player's whole lifetime, not each item.
                    boolean fromNetwork = lowerCase.startsWith("http:") || lowerCase.startsWith("rtsp:");
                    // hint at most three times that a local copy plays more smoothly
                    if (fromNetwork && hintCount < 3) {
                        hintCount++;
                        showToastMessage(getString(R.string.download_to_local_gallery_for_smoothly_playback));
                    }
                }
            }
        });
        player.setErrorListener(new LivePreviewView.ErrorListener() {
            @Override
            public void onError(int what, int extra) {
                // On a playback error the resolution text is blanked rather than left showing
                // stale values.
                updateVideoInfo(true);
            }
        });
        loadVideoSource();
    }

    /**
     * Each action has a fixed id: 0 edit, 1 save to gallery, 3 download, 4 delete, 5 share.
     * Download is offered only while the current item has no local copy. Delete is offered only
     * while MediaState.isDeletable() returns true.
     */
    private List<PopupMenuItem> createPopupItems() {
        List<PopupMenuItem> dataList = new ArrayList<>();
        if (isDownloaded) {
            dataList.add(new PopupMenuItem(0, getString(R.string.item_edit)));
            dataList.add(new PopupMenuItem(1, getString(R.string.item_save_to_gallery)));
            if (MediaState.isDeletable())
                dataList.add(new PopupMenuItem(4, getString(R.string.item_delete)));
            dataList.add(new PopupMenuItem(5, getString(R.string.item_share)));
        } else {
            dataList.add(new PopupMenuItem(3, getString(R.string.item_download)));
            dataList.add(new PopupMenuItem(0, getString(R.string.item_edit)));
            dataList.add(new PopupMenuItem(1, getString(R.string.item_save_to_gallery)));
            if (MediaState.isDeletable())
                dataList.add(new PopupMenuItem(4, getString(R.string.item_delete)));
            dataList.add(new PopupMenuItem(5, getString(R.string.item_share)));
        }
        return dataList;
    }

    /**
     * Asks for confirmation before deleting; the message picks the local or remote wording by
     * isLocal. Only the confirm button reaches deleteCurrentItem.
     */
    private void showDeleteConfirm() {
        if (currentItem == null)
            return;
        String message = getString(isLocal ? R.string.delete_from_local : R.string.delete_from_dvr);

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentItem();
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Builds the FFmpeg arguments: the video stream is copied unchanged, the audio is encoded to
     * AAC, the output container follows the output file's extension, and "-y" lets FFmpeg
     * overwrite an existing output. Results arrive through the listener.
     */
    private void convertVideo(String input, String output, FfmpegListener callback) {
        String vcodec = "copy";

        String acodec = "aac";
        String[] command = {"-i", input, "-vcodec", vcodec, "-acodec", acodec, output, "-y"};
        FfmpegExecutor.execute(command, callback);
    }

    /**
     * Ends playback of the item before asking MediaDataAccess to remove it; the dispatcher then
     * drives the progress dialog and the outcome.
     */
    private void deleteCurrentItem() {

        if (player != null) {
            player.exitFullScreen();
            player.stop();
        }
        final List<MediaItem> items = new ArrayList<>();
        items.add(currentItem);
        cancelled = false;
        MediaDataAccess.getInstance().removeItems(0, isLocal, items, new MediaDataAccess.MediaDispatcher(handler) {
            private MessageDialog dialog;
            private TextView messageText;

            @Override
            public void onFinish() {
                // The dispatcher may report after the activity has started finishing, as after
                // deleting the last item; the dialog is left alone only once it is destroyed.
                if (isDestroyed())
                    return;
                dialog.dismiss();
            }

            @Override
            public void onDone(List<MediaItem> requested, List<MediaItem> completed, String message) {
                // When nothing was removed, the cancelled flag set by the dialog button decides
                // between the canceled and failed toasts.
                if (completed.size() == 0) {
                    if (cancelled) {
                        showToastMessage(getString(R.string.delete_canceled));
                    } else {
                        showToastMessage(getString(R.string.delete_failed));
                    }
                } else {
                    onComplete(completed);
                }
            }

            @Override
            public void onComplete(List<MediaItem> succeededItems) {
                showToastMessage(getString(R.string.delete_succeed));
                mediaList.removeAll(items);
                needRefresh = true;
                mediaList.remove(currentItem);
                onAfterDelete();
            }

            @Override
            public void onBatch(List<MediaItem> itemList, final CancelHandle handle) {
                MessageDialog.Builder builder = new MessageDialog.Builder(activity);
                builder.setMessage(R.string.deleting_files);
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                        handle.cancel();
                        messageText.setText(R.string.canceling);
                    }
                });

                dialog = builder.build();
                messageText = dialog.getMessageText();
                dialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> itemList) {
                messageText.setText(R.string.deleting_files);
            }
        });
    }

    /**
     * selectItem clamps the old position into the shortened list. With 3 items, deleting index 1
     * leaves 2 and position 1 now shows the former third item; deleting index 2 clamps position to
     * 1. An empty list makes selectItem return null and the screen closes through onBackPressed.
     */
    private void onAfterDelete() {
        MediaItem item = selectItem();
        if (item != null) {
            currentItem = item;
            loadVideoSource();
        } else {
            onBackPressed();
        }
    }

    /**
     * Without a player nothing can be shown, so the screen tells the user and closes.
     */
    private void loadVideoSource() {
        if (player != null) {
            player.play(url);
        } else {
            ToastHelper.createFromResId(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Downloads only the current item. Playback stops during the transfer and starts again when
     * the dispatcher finishes, from the local copy if one is now found.
     */
    private void downloadCurrentItem() {
        final List<MediaItem> tasks = new ArrayList<>();
        tasks.add(currentItem);
        cancelled = false;

        MediaDataAccess.getInstance().downloadItems(tasks, true, new MediaDataAccess.MediaDispatcher(handler) {

            private ProgressDialog progressDialog;
            // Playback position captured in onBatch. onComplete sets it to 0, so once a download
            // has succeeded playback restarts at the beginning; otherwise onFinish resumes at the
            // captured position.
            private int savedPosition = 0;

            // Skipped while the activity is finishing. Otherwise loadCurrentItem runs again so url
            // switches to the downloaded file when it exists, and isDownloaded updates with it.
            @Override
            public void onFinish() {
                if (isFinishing())
                    return;
                progressDialog.dismiss();
                loadCurrentItem();
                player.playFrom(url, savedPosition);
            }

            @Override
            public void onDone(List<MediaItem> items, List<MediaItem> completed, String message) {
                // Completed items are unchecked.
                for (MediaItem item : completed) {
                    item.checked = false;
                }
                if (completed.size() == 0) {
                    if (cancelled) {
                        showToastMessage(getString(R.string.download_canceled));
                    } else {
                        // On a failure that was not a cancel, the dispatcher's own message is
                        // shown as is.
                        showToastMessage(message);
                    }
                } else {
                    onComplete(completed);
                }
            }

            @Override
            public void onComplete(List<MediaItem> completedItems) {
                savedPosition = 0;

                needRefresh = true;
                showToastMessage(getString(R.string.download_succeed));
            }

            // Records where playback was and stops it, then shows a progress dialog that back
            // cannot dismiss. Only its close control cancels, and that also logs the cancel event.
            @Override
            public void onBatch(List<MediaItem> itemList, final CancelHandle handle) {
                savedPosition = player.getCurrentPosition();
                player.stop();
                progressDialog = new ProgressDialog(activity, getString(R.string.downloading_files));
                progressDialog.setCancelable(false);
                progressDialog.setCloseListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                        handle.cancel();
                        progressDialog.setMessage(R.string.canceling);
                        EventLogger.logEvent(EventType.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> itemList) {
                // Shows the one-based place of the item in the batch, for example "1 of 1" here
                // since only the current item is queued, and restarts the bar at 0.
                progressDialog.setMessage(getString(R.string.downloading_files_, itemList.indexOf(item) + 1, itemList.size()));
                progressDialog.setProgress(0);
            }

            @Override
            public void onProgress(long completedBytes, long totalBytes) {
                // Percent from bytes: 512 of 2048 gives 25. With totalBytes of 0 the float
                // division yields NaN or infinity, which the int cast turns into 0 or
                // Integer.MAX_VALUE.
                final int percentage = (int) (completedBytes * 100.0f / totalBytes);
                progressDialog.setProgress(percentage);
            }
        });
    }

    /**
     * Converts dp to pixels with rounding: 10 dp at density 2.0 gives 20.5, truncated to 20; 146
     * dp at 3.0 gives 438.
     */
    private int dpToPx(int dips) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((dips) * density + 0.5f);
    }

    /**
     * Editing needs the file on the phone, so an item that is not downloaded only gets a toast.
     */
    private void editCurrentItem() {
        if (!isDownloaded) {
            showToastMessage(getString(R.string.download_first));
            return;
        }
        openEditor(url, true);
    }

    /**
     * Clamps position into range, makes that entry current and recomputes every field derived from
     * url. Clearing videoInfo makes the next updateVideoInfo fetch the resolution for the new
     * item. It returns null only when the list is empty.
     */
    public synchronized MediaItem selectItem() {
        int max = mediaList.size();
        if (max == 0)
            return null;
        if (position < 0)
            position = 0;
        else if (position > max - 1)
            position = max - 1;
        currentItem = mediaList.get(position);
        loadCurrentItem();
        isMp4 = FilenameUtils.getExtension(url).equalsIgnoreCase("mp4");
        shareFileName = FilenameUtils.getBaseName(url) + ".mp4";
        videoInfo = null;
        return currentItem;
    }

    /**
     * Does nothing while the activity is finishing; the FFmpeg listener can report after the user
     * has left.
     */
    private void dismissLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }
    }

    /**
     * The field is cleared only for a showing dialog, so a popup that was never shown keeps its
     * reference until the next one replaces it.
     */
    private synchronized void dismissPopupDialog() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Starts the editor with the path under DIRECT_SHARE_VIDEO and DISPLAY_TO_SHARE set to true.
     * FLAG_ACTIVITY_NEW_TASK is added to the intent.
     */
    private void openEditor(String path, boolean shareSidePath) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, VideoEditorActivity.class));

        intent.putExtra("DIRECT_SHARE_VIDEO", path);
        intent.putExtra("DISPLAY_TO_SHARE", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Deletes and recreates the cache share folder; the temporary conversion output and the copies
     * made for sharing are written there. A failure is only logged.
     */
    private void prepareShareDir() {
        try {
            File dir = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share");
            FileUtils.deleteDirectory(dir);
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets isDownloaded, then prefers the copy at MediaUtils.getFilePath(rootDir, item) when
     * that file exists. Otherwise it uses smallUrl when it is non-empty, else url. If resolving
     * the path throws, url falls back to the item's url and isDownloaded stays false. The title is
     * refreshed in every case.
     */
    private void loadCurrentItem() {
        try {
            isDownloaded = false;
            String fullPath = MediaUtils.getFilePath(rootDir, currentItem);
            File file = new File(fullPath);
            if (file.exists()) {
                url = fullPath;
                isDownloaded = true;
            } else {
                url = TextUtils.isEmpty(currentItem.smallUrl) ? currentItem.url : currentItem.smallUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = currentItem.url;
        }
        titleView.setText(currentItem.name);
    }

    /**
     * Always converts first, even for MP4 files, then copies the result into the Videos folder
     * under the camera directory in public DCIM as shareFileName. A media scan broadcast follows
     * so the gallery lists the file. FileUtils.copyFile replaces a file of the same name.
     */
    private void saveCurrentToGallery() {
        if (isDownloaded == false) {
            showToastMessage(getString(R.string.download_first));
            return;
        }
        transcodeForShare(new VideoProcessCallback() {
            @Override
            public void onProcessed(boolean valid, String videoPath) {
                if (valid) {
                    File tempFile = null;
                    File saveFile = null;
                    try {
                        tempFile = FileUtils.getFile(videoPath);
                        saveFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + StoragePaths.cameraSubDir + "Videos/" + shareFileName);
                        FileUtils.copyFile(tempFile, saveFile);
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));

                        showMessage(getString(R.string.save_video_to_gallery_succeed_) + saveFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToastMessage(getString(R.string.video_process_failed));
                    }
                } else {
                    showToastMessage(getString(R.string.video_process_failed));
                }
            }
        });
    }

    /**
     * Writes the frame as a full-quality PNG named with the file prefix and a timestamp to the
     * second, in the Images folder under the camera directory in DCIM, creating the folder if
     * needed. A null bitmap or any I/O error ends in the failure toast through the catch block.
     * Toasts are posted to the UI thread by showToastMessage, so calling them from this worker is
     * allowed.
     */
    private void saveSnapshotFile(final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String fileName;
                final File file;
                try {
                    // Locale.ENGLISH keeps the timestamp digits ASCII whatever the device language
                    // is.
                    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    fileName = StoragePaths.filePrefix + sf.format(new Date(System.currentTimeMillis())) + ".png";
                    file = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + StoragePaths.cameraSubDir + "Images/" + fileName);
                    FileUtils.forceMkdirParent(file);
                    boolean saved;
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    if (saved) {
                        MediaUtils.scanFile(PlayVideoActivity.this, file);
                        showToastMessage(getString(R.string.save_snapshot_succeed));
                    } else {
                        showToastMessage(getString(R.string.save_snapshot_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastMessage(getString(R.string.save_snapshot_failed));
                }
            }
        }).start();
    }

    /**
     * MP4 files are shared straight from their local path. Other formats are converted, then
     * copied as shareFileName into the cache share folder so the shared file carries the .mp4
     * name.
     */
    private void shareCurrentVideo() {

        if (isDownloaded == false) {
            showToastMessage(getString(R.string.download_first));
            return;
        }
        if (!isMp4) {
            transcodeForShare(new VideoProcessCallback() {
                @Override
                public void onProcessed(boolean result, String videoPath) {
                    if (result) {
                        try {
                            File shareFile = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share" + File.separator + shareFileName);
                            FileUtils.copyFile(FileUtils.getFile(videoPath), shareFile);
                            FileOpener.share(activity, shareFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showToastMessage(getString(R.string.video_process_failed));
                        }
                    } else {
                        showToastMessage(getString(R.string.video_process_failed));
                    }
                }
            });
        } else {
            FileOpener.share(activity, new File(url));
        }

    }

    /**
     * True whenever the host callback enables a custom source. Otherwise only an existing local
     * .mp4 or .ts file qualifies, checked case-insensitively: an http URL or an existing ".MOV"
     * file gives false.
     */
    private boolean isPlayable() {
        if (DrHelper.getCallback().isCustomSourceEnabled())
            return true;
        if (!url.startsWith("http")) {
            File videoFile = new File(url);
            if (videoFile.exists()) {
                String name = url.toLowerCase();

                return name.endsWith(".mp4") || name.endsWith(".ts");
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Creates the loading dialog once and reuses it on later calls; does nothing while finishing.
     */
    private void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog2 == null) {
            loadingDialog2 = new LoadingDialog(this, null);
        }
        loadingDialog2.show();
    }

    /**
     * Replaces any open message dialog and keeps the new one so onDestroy can close it.
     */
    private void showMessage(String title) {
        dismissMessageDialog();
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(title);
        builder.setConfirmButton(R.string.dialog_ok, null);
        messageDialog = builder.show();
    }

    /**
     * Runs on the UI thread, so workers and dispatcher callbacks can call it. Any toast still
     * showing is cancelled first, so only the latest message is visible.
     */
    private void showToastMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = ToastHelper.createFromText(PlayVideoActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Posted to the UI thread because it changes views, whichever thread the player reports on.
     */
    private void setInfoVisibility(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                videoInfoView.setVisibility(show ? View.VISIBLE : View.GONE);
                updateVideoInfo(false);
            }
        });
    }

    /**
     * With clear set, the text is blanked and nothing is fetched. Otherwise a cached resolution is
     * shown as "width x height", for example "1920x1080", or blank when either part is empty. With
     * nothing cached, one background request is started.
     */
    private void updateVideoInfo(boolean clear) {
        if (clear) {
            videoInfoView.setText("");
            return;
        }
        if (videoInfo == null) {
            // resolution is fetched once per item in the background and cached
            if (infoThread == null) {
                infoThread = new Thread() {
                    @Override
                    public void run() {
                        if (currentItem == null || TextUtils.isEmpty(currentItem.name))
                            return;

                        // The item is captured before the blocking request, so the result can be
                        // matched to it afterwards. The request uses the item's own url, not the
                        // resolved local path.
                        final MediaItem item = currentItem;
                        String url = item.url;
                        final ResolutionResponse info = ApiRequests.getThumbnail(url, ResultCallback.create(ResolutionResponse.class));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The guard field is cleared before the staleness check, so a
                                // later call can start a fresh request even when this result is
                                // dropped.
                                infoThread = null;
                                // A result for an item the user has since left is dropped.
                                if (isFinishing() || item != currentItem)
                                    return;
                                videoInfo = info;
                                if (!TextUtils.isEmpty(info.width) && !TextUtils.isEmpty(info.height)) {
                                    videoInfoView.setText(info.width + "x" + info.height);
                                } else {
                                    videoInfoView.setText("");
                                }
                            }
                        });
                    }
                };
                infoThread.start();
            }
        } else {
            if (!TextUtils.isEmpty(videoInfo.width) && !TextUtils.isEmpty(videoInfo.height)) {
                videoInfoView.setText(videoInfo.width + "x" + videoInfo.height);
            } else {
                videoInfoView.setText("");
            }
        }
    }

    /**
     * Deletes any earlier temp_cache.mp4 in the share folder, then converts url into it. The
     * loading dialog is shown from onStart until onFinish. The callback receives the temp path on
     * success and null on failure.
     */
    private void transcodeForShare(final VideoProcessCallback callback) {
        final String shareCacheFile = getCacheDir().getAbsolutePath() + File.separator + "share/temp_cache.mp4";
        FileUtils.deleteQuietly(FileUtils.getFile(shareCacheFile));
        convertVideo(url, shareCacheFile, new FfmpegListener() {
            @Override
            public void onFailure(String message) {
                Log.d(TAG, "SUCCESS with output : " + message);
                callback.onProcessed(false, null);
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish");
                dismissLoadingDialog();
            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG, "onProgress ffmpeg:" + message);
            }

            @Override
            public void onStart() {
                Log.d(TAG, "onStart");
                showLoadingDialog();
            }

            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "SUCCESS with output : " + message);
                callback.onProcessed(true, shareCacheFile);
            }
        });
    }

    /**
     * Reports whether conversion succeeded and, only when it did, the path of the converted file.
     */
    public interface VideoProcessCallback {
        void onProcessed(boolean valid, String videoPath);
    }
}
