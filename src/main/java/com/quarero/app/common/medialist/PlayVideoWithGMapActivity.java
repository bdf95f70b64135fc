/*
 * Plays a recorded video beside a Google map of its GPS track, and moves a car marker and updates
 * the speed, compass and time readouts as playback advances. onCreate takes the first media item
 * and the track points from MediaState; when there is no track it hands off to a plain player.
 * onMapReady draws the route and only then gives the path to the player, whose prepared callback
 * starts playback. A Handler loop runs from onResume to onPause and polls the player every 500 ms
 * to drive the seek bar, time label and car marker; it also hides the control bar after a timeout.
 * A popup menu offers edit, save, frame check, share and delete, where non-MP4 files are first
 * remuxed by ffmpeg into one shared cache file.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import ui.dialog.MessageDialog;
import app.telvinor.FfmpegExecutor;
import app.telvinor.FfmpegListener;
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;
import app.dr.util.ToastHelper;
import app.dr.util.VideoPlayerHelper;
import app.camera.StoragePaths;
import app.core.activity.BaseActivity;
import app.dr.media.ui.list.FileOpener;
import app.media.config.MediaState;
import media.download.CancelHandle;
import media.download.MediaDataAccess;
import media.download.MediaDataAccess.MediaDispatcher;
import app.dr.media.ui.list.popup.PopupMenuAdapter;
import app.dr.media.ui.list.popup.PopupMenuItem;
import app.media.gps.PoiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoWithGMapActivity extends BaseActivity implements OnMapReadyCallback {
  private static final String TAG = "PlayVideoWithMapActivity";
  /**
   * Message code for the self-rescheduling poll loop in the handler; HIDE_CONTROL_BAR is the
   * delayed message that hides the controls.
   */
  private static final int UI_UPDATE = 1;
  private static final int HIDE_CONTROL_BAR = 2;
  /**
   * Poll period of the UI_UPDATE loop; refreshCarMarker's interpolation uses it, taking two ticks
   * to move from one track point to the next.
   */
  private static final int FRAME_INTERVAL_MS = 500;
  private static final int CONTROL_BAR_UI_TIMEOUT = 10000;
  private TextView mapTimeLabel;
  private SpeedDashboard speedDashboard;
  private CompressDashboard compressDashboard;
  private IjkVideoView videoView;
  private MapView mapView;
  private View controlView;
  private View controlBar;
  private View timeView;
  private View dashboardIcon;
  private ImageButton playPauseButton;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private View snapshotIcon;
  private View snapAnim;
  private View snapLayout;
  private ImageView snapImage;
  private Animation snapAnimation;
  private TextView titleView;
  private String videoName;
  private String videoUrl;
  private GoogleMap googleMap;
  private Marker carMarker;
  private Marker selectedMarker;
  private MarkerOptions carOptions;
  private List<PoiInfo> poiList;
  private MediaItem currentItem;
  private LatLngBounds bounds;
  private boolean paused = false;
  private boolean seeking = false;
  private boolean resumePlayback = false;
  private boolean mapLoaded = false;
  /**
   * Starts at 1 so that updateProgress and the seek bar math never divide by zero before
   * onPrepared stores the real duration.
   */
  private long duration = 1;
  private Activity hostActivity;
  private Dialog popupDialog;
  private MessageDialog messageDialog;
  private HomePauseHelper homePauseHelper;
  private ToastHelper toast;
  /**
   * Hides the snapshot preview; it is posted two seconds after the flash animation ends, and any
   * earlier post is removed first so the latest snapshot gets the full two seconds.
   */
  private Runnable hideSnapRunnable = new Runnable() {
    @Override public void run() {
      snapLayout.setVisibility(View.GONE);
    }
  };
  private Handler handler;
  /**
   * Track index used on the previous refreshCarMarker tick; -1 makes the first tick count as a new
   * index and snap straight to its point.
   */
  private int lastSegmentIndex = -1;
  /**
   * Counts consecutive ticks that land on the same track index and sets how far the marker is
   * drawn toward the next point.
   */
  private int segmentRepeat = 1;
  /**
   * Set in onCreate from the file extension; when false, share and frame check go through
   * convertVideo first.
   */
  private boolean isMp4;
  private String shareFileName;
  /**
   * Reported back as NEED_REFRESH in onBackPressed; it becomes true only after a delete succeeds.
   */
  private boolean needRefresh;
  /**
   * Lets onDone tell a delete the user cancelled apart from one that failed when no items were
   * removed.
   */
  private boolean deleteCancelled;

  private void addStartStopMarkers() {
    // The map arrives asynchronously through onMapReady, so any map work before that point is
    // skipped.
    if (googleMap == null) {
      Log.d(TAG, "addSSMarkers aMap is null");
      return;
    }

    // Uses the raw first and last track entries whether or not they are active; poiList is known
    // to be non-empty here because onCreate leaves otherwise.
    PoiInfo first = poiList.get(0);
    MarkerOptions options = new MarkerOptions();
    options.position(new LatLng(first.latitude, first.longitude));
    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_start));
    options.anchor(0.5f, 0.5f);
    options.flat(true);
    googleMap.addMarker(options);

    PoiInfo last = poiList.get(poiList.size() - 1);
    options = new MarkerOptions();
    options.position(new LatLng(last.latitude, last.longitude));
    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_stop));
    options.anchor(0.5f, 0.5f);
    options.flat(true);
    googleMap.addMarker(options);
  }

  /**
   * Opens VideoFrameActivity on an MP4 file, remuxing non-MP4 sources into the cache file first
   * and showing a toast if that fails.
   */
  private void openFrameCheck() {
    if (!isMp4) {
      convertVideo(new ConvertCallback() {
        @Override public void onResult(boolean success, String outputFile) {
          if (success) {
            openEditor(outputFile, false);
          } else {
            showToast(getString(R.string.video_process_failed));
          }
        }
      });
    } else {
      openEditor(videoUrl, false);
    }
  }

  private void convertVideo(final ConvertCallback callback) {
    // Every conversion writes to this one path, so a new conversion replaces the output of the
    // previous one; the old file is deleted first so a stale result cannot be mistaken for new
    // output.
    final String outputFile = getCacheDir().getAbsolutePath() +
        File.separator + "share/temp_cache.mp4";

    File dst = FileUtils.getFile(outputFile);
    FileUtils.deleteQuietly(dst);

    // The callback runs from ffmpeg's listener; its handlers use showToast and activity methods,
    // and showToast posts to the UI thread itself.
    runFfmpeg(videoUrl, outputFile, new FfmpegListener(){
      @Override
      public void onFailure(String message) {
        Log.d(TAG, "SUCCESS with output : " + message);
        callback.onResult(false, null);
      }

      @Override
      public void onSuccess(String message) {
        Log.d(TAG, "SUCCESS with output : " + message);
        callback.onResult(true, outputFile);
      }

      @Override
      public void onProgress(String message) {
        Log.d(TAG, "onProgress ffmpeg:" + message);
      }

      @Override
      public void onStart() {
        Log.d(TAG, "onStart");
        // The loading indicator covers the whole ffmpeg run and is removed in onFinish.
        showLoading();
      }

      @Override
      public void onFinish() {
        Log.d(TAG, "onFinish");
        dismissLoading();
      }
    });
  }

  /**
   * These ids must match the switch in showMorePop. The delete entry (3) is offered only while
   * MediaState.isDeletable() returns true.
   */
  private List<PopupMenuItem> createPopupItems() {
    List<PopupMenuItem> ret = new ArrayList<>();
    ret.add(new PopupMenuItem(0, getString(R.string.item_edit)));
    ret.add(new PopupMenuItem(1, getString(R.string.item_save_to_gallery)));
    ret.add(new PopupMenuItem(2, getString(R.string.item_frame_check)));
    if (MediaState.isDeletable()) {
      ret.add(new PopupMenuItem(3, getString(R.string.item_delete)));
    }
    ret.add(new PopupMenuItem(4, getString(R.string.item_share)));
    return ret;
  }

  /**
   * Asks for confirmation and only deletes on the confirm button; without a current item there is
   * nothing to delete.
   */
  private void showDeleteConfirm() {
    if (currentItem == null) {
      return;
    }

    MessageDialog.Builder builder = new MessageDialog.Builder(this);
    builder.setMessage(R.string.delete_from_local_title);
    builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        deleteCurrentItem();
        dialog.dismiss();
      }
    });
    builder.build().show();
  }

  private void runFfmpeg(String videoUrl, String outputFilePath, FfmpegListener listener) {
    // The audio codec is chosen from the extension of the current video
    String extension = FilenameUtils.getExtension(this.videoUrl);
    // For example, clip.MOV gets its audio re-encoded to AAC while any other extension copies the
    // audio unchanged.
    String audioCodec = extension.equalsIgnoreCase("mov") ? "aac" : "copy";
    // The video stream is always copied without re-encoding, and -y lets ffmpeg overwrite an
    // existing output file.
    FfmpegExecutor.execute(new String[]{"-i", videoUrl, "-vcodec", "copy", "-acodec", audioCodec,
        outputFilePath, "-y"}, listener);
  }

  private void deleteCurrentItem() {
    // Playback is paused before deletion so the player is not reading the file while it is
    // removed.
    if (videoView.isPlaying()) {
      videoView.pause();
    }

    List<MediaItem> items = new ArrayList<>();
    items.add(currentItem);
    // Reset before each delete so that a cancel from an earlier attempt does not change how this
    // one is reported.
    deleteCancelled = false;
    MediaDataAccess.getInstance().removeItems(0, true, items, new MediaDispatcher(handler) {
      private TextView messageText;
      private MessageDialog dialog;

      @Override
      public void onBatch(List<MediaItem> list, CancelHandle cancelHandle) {
        // Shows a progress dialog whose only button cancels the batch through the handle;
        // messageText is kept so later callbacks can change the text.
        MessageDialog.Builder builder = new MessageDialog.Builder(hostActivity);
        builder.setMessage(R.string.deleting_files);
        builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteCancelled = true;
            cancelHandle.cancel();
            messageText.setText(R.string.canceling);
          }
        });
        dialog = builder.build();
        messageText = dialog.getMessageText();
        dialog.show();
      }

      @Override
      public void onItem(MediaItem item, List<MediaItem> list) {
        messageText.setText(R.string.deleting_files);
      }

      @Override
      public void onComplete(List<MediaItem> list) {
        // Marks the list for refresh and leaves through onBackPressed, which puts NEED_REFRESH
        // into the result for the calling screen.
        showToast(getString(R.string.delete_succeed));
        needRefresh = true;
        PlayVideoWithGMapActivity.this.onBackPressed();
      }

      @Override
      public void onDone(List<MediaItem> list, List<MediaItem> removedItems, String err) {
        // No items removed means either a user cancel or a failure, and deleteCancelled tells the
        // two apart; any removal counts as success through onComplete.
        if (removedItems.size() == 0) {
          if (deleteCancelled) {
            showToast(getString(R.string.delete_canceled));
          } else {
            showToast(getString(R.string.delete_failed));
          }
        } else {
          onComplete(removedItems);
        }
      }

      @Override
      public void onFinish() {
        // Also dismissed when onComplete has finished the activity through onBackPressed; skipped
        // only once the activity is destroyed.
        if (isDestroyed()) {
          return;
        }
        dialog.dismiss();
      }
    });
  }

  private void updateProgress() {
    // Converts the position to a 0 to 100 percentage of duration; for example, 30000 ms of 120000
    // ms gives 25. onStopTrackingTouch uses the reverse of this mapping.
    long position = videoView.getCurrentPosition();
    int progress = (int) (position * 100f / duration);
    seekBar.setProgress(progress);
  }

  private void refreshCarMarker() {
    if (googleMap == null) {
      Log.d(TAG, "doRefreshCar aMap is null");
      return;
    }
    if (poiList == null) {
      return;
    }
    // The marker options are built once and reused, and only position and rotation change on later
    // ticks.
    if (carOptions == null) {
      carOptions = new MarkerOptions();
      BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_car_pos);
      carOptions.icon(icon);
      carOptions.anchor(0.5f, 0.5f);
      carOptions.flat(true);
    }

    // Maps playback time to a track index by rounding to whole seconds, with any time under one
    // second forced to index 1. For example, 0 ms gives 0, 400 ms gives 1, 1499 ms gives 1 and
    // 1500 ms gives 2.
    int currentPos = videoView.getCurrentPosition();
    int pos = (currentPos > 0 && currentPos < 1000) ? 1 : Math.round(currentPos / 1000f);
    Log.d(TAG, "pos:" + pos);
    // A time past the end of the track leaves the marker where it is.
    if (pos < 0 || pos >= poiList.size()) {
      return;
    }

    PoiInfo info = poiList.get(pos);
    // Inactive points do not move the marker or the readouts.
    if (!info.active) {
      return;
    }

    LatLng latLng;
    float angle;
    float speed;
    // A new index, or a paused player, or the last point, snaps to the point itself and resets the
    // interpolation counter.
    if (lastSegmentIndex != pos) {
      latLng = new LatLng(info.latitude, info.longitude);
      angle = 360 - info.angle;
      speed = info.speed;
      segmentRepeat = 0;
    } else {
      int nextPos = pos + 1;
      if (nextPos >= poiList.size() || !videoView.isPlaying()) {
        latLng = new LatLng(info.latitude, info.longitude);
        angle = 360 - info.angle;
        speed = info.speed;
        segmentRepeat = 0;
      } else {
        // Interpolates toward the next point in steps of half a segment each tick, capped at the
        // full step. For example, the first tick at index 3 sits on point 3, the next sits halfway
        // to point 4, and the one after sits on point 4.
        segmentRepeat++;
        LatLng from = new LatLng(info.latitude, info.longitude);
        PoiInfo next = poiList.get(nextPos);
        if (!next.active) {
          return;
        }
        LatLng to = new LatLng(next.latitude, next.longitude);
        double deltaLat = to.latitude - from.latitude;
        double deltaLng = to.longitude - from.longitude;
        double percent = segmentRepeat * 0.5f;
        if (percent >= 1.0) {
          percent = 1.0f;
        } else if (percent <= -1.0) {
          percent = -1.0;
        }
        deltaLat *= percent;
        deltaLng *= percent;

        latLng = new LatLng(from.latitude + deltaLat, from.longitude + deltaLng);
        // Heading and speed use the mean of the two points; since rotate below is 360 minus angle,
        // the marker's rotation is the plain average of the two angles.
        angle = 360 - (info.angle + next.angle) * 0.5f;
        speed = (info.speed + next.speed) * 0.5f;
      }
    }
    lastSegmentIndex = pos;

    carOptions.position(latLng);
    // The double 360 subtraction cancels, so the rotation equals the point's angle, or the
    // averaged angle when interpolating.
    float rotate = 360 - angle;
    carOptions.rotation(rotate);
    // The car marker is added on the first tick that reaches this point and moved in place after
    // that.
    if (carMarker == null) {
      carMarker = googleMap.addMarker(carOptions);
    } else {
      carMarker.setRotation(rotate);
      carMarker.setPosition(latLng);
    }

    speedDashboard.setSpeed(speed);
    // The time label and the compass use the current point's values, while speed may be the
    // interpolated average.
    mapTimeLabel.setText(info.date);
    compressDashboard.setAngle(info.angle);
  }

  private void updateTimeLabel() {
    long position = videoView.getCurrentPosition();
    currentTimeView.setText(formatTime(position));
  }

  private void openFile(File file) {
    FileOpener.open(hostActivity, file);
  }

  /**
   * Rounds to the nearest pixel; for example, at density 1.5, 10 dp gives 15.5 and then 15 px, and
   * at density 2.0 it gives 20 px.
   */
  private int dpToPx(int dp) {
    // Get the screen's density scale
    final float scale = getResources().getDisplayMetrics().density;
    // Convert the dps to pixels, based on density scale
    return (int) (dp * scale + 0.5f);
  }

  private void editCurrent() {
    // Sends the unconverted file to the editor in share mode, with no ffmpeg step.
    openEditor(videoUrl, true);
  }

  private interface ConvertCallback {
    void onResult(boolean success, String outputFile);
  }

  /**
   * Drops milliseconds and adds the hours field only when it is non-zero; for example, 3725000 ms
   * gives 01:02:05 and 125000 ms gives 02:05.
   */
  private String formatTime(long position) {
    int totalSeconds = (int) (position / 1000);
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;

    if (hours > 0) {
      return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    } else {
      return String.format("%02d:%02d", minutes, seconds);
    }
  }

  private void hideControls() {
    // Cancels any pending auto-hide so that a stale timer cannot fire after a manual hide.
    handler.removeMessages(HIDE_CONTROL_BAR);
    controlBar.setVisibility(View.INVISIBLE);
    dashboardIcon.setVisibility(View.INVISIBLE);
    snapshotIcon.setVisibility(View.INVISIBLE);
  }

  private void hideDashboard() {
    speedDashboard.setVisibility(View.INVISIBLE);
    compressDashboard.setVisibility(View.INVISIBLE);
    timeView.setVisibility(View.INVISIBLE);
  }

  /**
   * Dismisses and drops the popup only while it is showing; showMorePop calls it first so that
   * only one popup exists.
   */
  private synchronized void dismissPopup() {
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

  private boolean isDashboardVisible() {
    return speedDashboard.getVisibility() == View.VISIBLE;
  }

  /**
   * share selects the editor with direct-share extras; otherwise the frame-check screen gets the
   * path under its own key.
   */
  private void openEditor(String videoUrl, boolean share) {
    Intent intent = new Intent();
    if (share) {
      intent.setClass(this, VideoEditorActivity.class);
      intent.putExtra("DIRECT_SHARE_VIDEO", videoUrl);
      intent.putExtra("DISPLAY_TO_SHARE", true);
    } else {
      intent.setClass(this, VideoFrameActivity.class);
      intent.putExtra("CHECK_FRAME_VIDEO", videoUrl);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  public void clickBack(View view) {
    onBackPressed();
  }

  /**
   * Toggles all three dashboard views together; isDashboardVisible checks only the speed
   * dashboard.
   */
  public void clickDashboard(View view) {
    if (isDashboardVisible()) {
      hideDashboard();
    } else {
      showDashboard();
    }
  }

  public void clickFullscreen(View view) {
    // Hands over position and dashboard state to the landscape player, with the track passed
    // through MediaState; onActivityResult restores both under request code 100.
    Intent intent = new Intent(this, PlayVideoLandGActivity.class);
    intent.putExtra("url", videoUrl);
    intent.putExtra("pos", videoView.getCurrentPosition());
    intent.putExtra("dash", isDashboardVisible());
    MediaState.setTrackPoints(poiList);
    startActivityForResult(intent, 100);
  }

  public void clickMapReset(View view) {
    if (googleMap == null) {
      Log.d(TAG, "clickMapReset aMap is null");
      return;
    }
    // The bounds exist only after onMapReady, and mapLoaded confirms the map has loaded, which is
    // when the load callback also fits the camera to the track.
    if (null != bounds && mapLoaded) {
      CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
      googleMap.moveCamera(update);
    }
  }

  public void clickMore(View view) {
    try {
      showMorePop(view);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The icon shows the next action: the play icon while paused and the stop icon while playing.
   * Each press also restarts the auto-hide timer.
   */
  public void clickPlayPause(View view) {
    ImageView imageView = (ImageView) view;
    if (videoView.isPlaying()) {
      imageView.setImageResource(R.drawable.map_play_icon);
      videoView.pause();
    } else {
      imageView.setImageResource(R.drawable.map_stop_icon);
      videoView.start();
    }
    showControlsTimed();
  }

  public void clickSnapshot(View view) {
    // The screenshot is taken on a background thread while the fade overlay starts at once on the
    // UI thread.
    takeSnapshot();
    snapAnim.setVisibility(View.VISIBLE);
    snapAnim.startAnimation(snapAnimation);
  }

  private void prepareShareDir() {
    try {
      // Clears and recreates the cache share directory; shareVideo copies into it and convertVideo
      // writes its temp file there.
      final String outputDir = getCacheDir().getAbsolutePath() + File.separator + "share";
      File dst = FileUtils.getFile(outputDir);
      FileUtils.deleteDirectory(dst);

      FileUtils.forceMkdir(dst);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void saveToGallery() {
    // Always converts, even MP4 sources, then copies the result under DCIM using the base name
    // with an .mp4 extension.
    convertVideo(new ConvertCallback() {
      @Override public void onResult(boolean success, String outputFile) {
        if (success) {
          try {
            File src = FileUtils.getFile(outputFile);
            File dst = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() +
                StoragePaths.cameraSubDir +
                "Videos/" + shareFileName);
            FileUtils.copyFile(src, dst);
            // The media scanner broadcast makes the copied file appear in gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
            showMessageDialog(getString(R.string.save_video_to_gallery_succeed_) +
                dst.getAbsolutePath());
          } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.video_process_failed));
          }
        } else {
          showToast(getString(R.string.video_process_failed));
        }
      }
    });
  }

  private void saveSnapshotFile(Bitmap bitmap) {
    try {
      // Names the file with the prefix and a 14-digit local timestamp down to the second, so two
      // snapshots in the same second resolve to the same file.
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
      Date date = new Date(System.currentTimeMillis());
      String captureTime = dateFormat.format(date);

      String fileName = StoragePaths.filePrefix + captureTime + ".png";
      File dst = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_DCIM).toString() +
          StoragePaths.cameraSubDir +
          "Images/" + fileName);

      FileUtils.forceMkdirParent(dst);
      boolean res;
      // Runs on the snapshot thread; a null screenshot throws here, reaches the catch block and
      // shows the failure toast.
      try (FileOutputStream out = new FileOutputStream(dst)) {
        res = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      if (res) {
        MediaUtils.scanFile(this, dst);
        showToast(getString(R.string.save_snapshot_succeed));
      } else {
        showToast(getString(R.string.save_snapshot_failed));
      }
    } catch (Exception e) {
      e.printStackTrace();
      showToast(getString(R.string.save_snapshot_failed));
    }
  }

  private void shareVideo() {
    // MP4 files are shared as they are; others are converted and copied into the share directory
    // under the video's base name. For example, clip.mov is shared as clip.mp4.
    if (!isMp4) {
      convertVideo(new ConvertCallback() {
        @Override public void onResult(boolean success, String outputFile) {
          if (success) {
            try {
              File dst = FileUtils.getFile(getCacheDir().getAbsolutePath() +
                  File.separator + "share" + File.separator + shareFileName);
              FileUtils.copyFile(FileUtils.getFile(outputFile), dst);
              openFile(dst);
            } catch (IOException e) {
              e.printStackTrace();
              showToast(getString(R.string.video_process_failed));
            }
          } else {
            showToast(getString(R.string.video_process_failed));
          }
        }
      });
    } else {
      openFile(new File(videoUrl));
    }
  }

  private void showControls() {
    handler.removeMessages(HIDE_CONTROL_BAR);
    controlBar.setVisibility(View.VISIBLE);
    dashboardIcon.setVisibility(View.VISIBLE);
    snapshotIcon.setVisibility(View.VISIBLE);
  }

  private void showDashboard() {
    speedDashboard.setVisibility(View.VISIBLE);
    compressDashboard.setVisibility(View.VISIBLE);
    timeView.setVisibility(View.VISIBLE);
  }

  private void showMessageDialog(String message) {
    // Only one message dialog is kept, and it is replaced on each call.
    dismissMessageDialog();

    MessageDialog.Builder builder = new MessageDialog.Builder(this);
    builder.setMessage(message);
    builder.setConfirmButton(R.string.dialog_ok, null);
    messageDialog = builder.show();
  }

  private void showToast(final String content) {
    // Posted to the UI thread because callers include the ffmpeg callbacks and the snapshot
    // thread; the previous toast is cancelled so messages do not queue up.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (null != toast) {
          toast.cancel();
          toast = null;
        }
        toast = ToastHelper.createFromText(hostActivity, content,
            Toast.LENGTH_SHORT);
        toast.show();
      }
    });
  }

  private void showControlsTimed() {
    showControls();
    // showControls removes any pending hide first, so each call restarts the full ten-second
    // timeout.
    handler.sendEmptyMessageDelayed(HIDE_CONTROL_BAR, CONTROL_BAR_UI_TIMEOUT);
  }

  private void takeSnapshot() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Grabbed off the UI thread; the preview is set on the UI thread, while saving continues
        // on this thread.
        final Bitmap bitmap = videoView.getScreenshot();
        if (null != bitmap) {
          hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              snapImage.setImageBitmap(bitmap);
            }
          });
        }
        saveSnapshotFile(bitmap);
      }
    }).start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Restores the state that the landscape player returns; the dashboard defaults to visible and
    // a missing position leaves playback where it is.
    if (requestCode == 100 && data != null) {
      boolean visible = data.getBooleanExtra("dash", true);
      if (visible) {
        showDashboard();
      } else {
        hideDashboard();
      }
      int pos = data.getIntExtra("pos", -1);
      if (pos != -1) {
        videoView.seekTo(pos);
        showControlsTimed();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Disabled before finishing so the helper does not react while the activity is being closed.
    if (homePauseHelper != null) {
      homePauseHelper.setEnabled(false);
    }
    Intent intent = new Intent();
    intent.putExtra("NEED_REFRESH", needRefresh);
    // currentItem was set in onCreate from a non-empty item list, so the name is available on
    // every path that reaches here after setup.
    intent.putExtra("LAST_NAME", currentItem.name);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    homePauseHelper = HomePauseHelper.of(this);
    setContentViewWithColor(R.layout.activity_play_video_with_g_map, Color.BLACK);
    hostActivity = this;
    List<MediaItem> items = MediaState.getMediaItems();
    // With no media items there is nothing to play, so the screen closes at once with a toast.
    if (null == items || items.size() == 0) {
      ToastHelper.createFromResId(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // Initialised before any map object or bitmap descriptor is created later in the flow.
    MapsInitializer.initialize(this);
    prepareShareDir();
    poiList = MediaState.getTrackPoints();
    currentItem = items.get(0);
    videoUrl = currentItem.url;
    videoName = currentItem.name;
    // For example, a URL ending in clip.MOV gives isMp4 false and shareFileName clip.mp4.
    String extension = FilenameUtils.getExtension(videoUrl);
    isMp4 = extension.equalsIgnoreCase("mp4");
    shareFileName = FilenameUtils.getBaseName(videoUrl) + ".mp4";
    // Without track points there is nothing to map, so the plain player takes over and the zero
    // transition hides the switch.
    if (poiList == null || poiList.size() == 0) {
      Intent intent = new Intent(this, PlayVideoActivity.class);
      intent.putExtra("url", videoUrl);
      intent.putExtra("name", videoName);
      startActivity(intent);
      finish();
      overridePendingTransition(0, 0);
      return;
    }

    // The handler is created only after the early exits; onPause and onResume use it directly.
    handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        switch (message.what) {
          case UI_UPDATE:
            // After onPause the loop does not reschedule itself, and onResume sends a fresh
            // UI_UPDATE to restart it.
            if (paused) {
              break;
            }
            // While the user drags the seek bar, progress and marker updates are held back so they
            // do not fight the drag, but the time label still updates.
            if (!seeking) {
              updateProgress();
              refreshCarMarker();
            }
            updateTimeLabel();
            handler.sendEmptyMessageDelayed(UI_UPDATE, FRAME_INTERVAL_MS);
            break;
          case HIDE_CONTROL_BAR:
            if (controlBar.getVisibility() == View.VISIBLE) {
              hideControls();
            }
            break;
        }
        return false;
      }
    });
    timeView = findViewById(R.id.time_view);
    mapTimeLabel = findViewById(R.id.map_time_label);
    videoView = findViewById(R.id.video_view);
    videoView.initPlayer();
    controlView = findViewById(R.id.ctl_view);
    controlBar = findViewById(R.id.control_bar);
    speedDashboard = findViewById(R.id.speed_dashboard);
    compressDashboard = findViewById(R.id.compress_dashboard);
    dashboardIcon = findViewById(R.id.dashboard_icon);
    playPauseButton = findViewById(R.id.play_pause_button);

    titleView = findViewById(R.id.map_title_name);
    titleView.setText(videoName);

    currentTimeView = findViewById(R.id.current_time);
    seekBar = findViewById(R.id.map_video_seekbar);
    totalTimeView = findViewById(R.id.total_time);
    snapshotIcon = findViewById(R.id.snapshot_icon);
    snapAnim = findViewById(R.id.snap_anim);
    snapLayout = findViewById(R.id.snap_layout);
    snapImage = findViewById(R.id.snap_image);
    // The snapshot flash fades from almost opaque to fully transparent over 800 ms;
    // onAnimationStart shows the preview and onAnimationEnd starts its two-second hide.
    snapAnimation = new AlphaAnimation(0.95f, 0f);
    snapAnimation.setFillAfter(true);
    snapAnimation.setDuration(800L);
    snapAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        snapLayout.setVisibility(View.VISIBLE); //Make visible
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        snapAnim.setAnimation(null);
        snapAnim.setVisibility(View.GONE);
        handler.removeCallbacks(hideSnapRunnable);
        handler.postDelayed(hideSnapRunnable, 2000L);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    // Tapping the video area toggles the controls, and showing them starts the auto-hide timeout.
    controlView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (View.INVISIBLE == controlBar.getVisibility()) {
          showControlsTimed();
        } else {
          hideControls();
        }
      }
    });
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      private boolean wasPlaying = false;

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        showControls();
        seeking = true;
        if (videoView.isPlaying()) {
          wasPlaying = true;
          videoView.pause();
          playPauseButton.setImageResource(R.drawable.map_play_icon);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        showControlsTimed();
        seeking = false;
        // Reverses the percentage mapping; for example, progress 25 with duration 120000 ms seeks
        // to 30000 ms.
        long newPos = (long) (seekBar.getProgress() / 100f * duration);
        videoView.seekTo((int) newPos);
        updateTimeLabel();
        if (wasPlaying) {
          wasPlaying = false;
          videoView.start();
          playPauseButton.setImageResource(R.drawable.map_stop_icon);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek here, because the progress set by updateProgress calls this
        // listener with fromUser false.
        if (fromUser) {
          Log.d(TAG, "OnPregress changed:" + progress + ", fromUser:" + fromUser);
          long newPos = (long) (seekBar.getProgress() / 100f * duration);
          videoView.seekTo((int) newPos);
          updateTimeLabel();
        }
      }
    });
    videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(IMediaPlayer iMediaPlayer) {
        // A zero duration is replaced with -1 so later divisions by duration never divide by zero.
        // Playback starts as soon as the player is prepared.
        duration = iMediaPlayer.getDuration();
        if (duration == 0) {
          duration = -1;
        }
        totalTimeView.setText(formatTime(duration));
        videoView.start();
        playPauseButton.setImageResource(R.drawable.map_stop_icon);
        showControlsTimed();
      }
    });
    videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(IMediaPlayer iMediaPlayer) {
        playPauseButton.setImageResource(R.drawable.map_play_icon);
        showControls();
      }
    });
    videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(IMediaPlayer mp, int what, int extra) {
        ToastHelper.createFromResId(PlayVideoWithGMapActivity.this, R.string.play_error,
            Toast.LENGTH_SHORT)
            .show();
        // Returns true to report the error as handled after the toast.
        return true;
      }
    });

    mapView = findViewById(R.id.map_view);
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    Log.d(TAG, "Playing URL:" + videoUrl);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    dismissMessageDialog();
    if (videoView != null) {
      videoView.stopPlayback();
      videoView.release(true);
    }
    if (mapView != null) {
      mapView.onDestroy();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    Log.d(TAG, "onMapReady:" + googleMap);
    this.googleMap = googleMap;
    this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    this.googleMap.getUiSettings().setZoomControlsEnabled(false);
    PolylineOptions options = new PolylineOptions();
    options.color(Color.parseColor("#FF9539"));
    options.width(20);

    PoiInfo last = null;
    LatLngBounds.Builder builder = LatLngBounds.builder();
    BitmapDescriptor eventMarkerIcon = BitmapDescriptorFactory
        .fromResource(R.drawable.icon_map_event);

    // Each inactive point is drawn at the last active point, so the line does not jump to bad
    // coordinates; points before the first active one are used as they are.
    for (PoiInfo info : poiList) {
      if (info.active) {
        last = info;
      } else if (last != null) {
        info = last;
        // Clearing the event flag on the substituted point means a run of inactive points adds no
        // duplicate event markers; it also changes that entry in the shared list.
        last.event = false;
      }
      LatLng latLng = new LatLng(info.latitude, info.longitude);
      builder.include(latLng);
      options.add(latLng);

      if (info.event) {
        MarkerOptions markeroptions = new MarkerOptions();
        markeroptions.icon(eventMarkerIcon);
        // 设置marker图标的锚点,默认锚点是marker的底部中央
        markeroptions.anchor(0.5f, 1.0f);
        // 设置人平贴地
        markeroptions.flat(true);
        markeroptions.position(latLng).title("Detail")
            .snippet("Longitude：" + info.longitude
                + "\nLatitude：" + info.latitude
                + "\nangle：" + info.angle
                + "\nSpeed：" + info.speed + "km/h"
                + "\nDate：" + info.date);
        this.googleMap.addMarker(markeroptions);
      }
    }

    // Returning true consumes the click, so the map's default handling is skipped and the info
    // window is toggled manually.
    this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override public boolean onMarkerClick(Marker marker) {
        selectedMarker = marker;
        if (marker.isInfoWindowShown()) {
          marker.hideInfoWindow();
        } else {
          marker.showInfoWindow();
        }
        return true;
      }
    });
    // A tap on empty map closes the info window of the last clicked marker.
    this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override public void onMapClick(LatLng latLng) {
        if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
          selectedMarker.hideInfoWindow();
          selectedMarker = null;
        }
      }
    });

    this.googleMap.addPolyline(options);
    addStartStopMarkers();
    // Fitting the camera waits for the map load callback, because a bounds-based camera update
    // needs the map's laid-out size.
    bounds = builder.build();
    this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
      @Override
      public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded");
        mapLoaded = true;
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        googleMap.moveCamera(update);
      }
    });

    // The player gets its path only once the map is ready, so onPrepared and the marker updates
    // start after googleMap is set.
    VideoPlayerHelper.configurePlayer(videoView, videoUrl);
    videoView.setVideoPath(videoUrl);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the poll loop and remembers whether video was playing so onResume can restart it; the
    // MapView gets its matching lifecycle calls.
    paused = true;
    if (null != videoView) {
      if (videoView.isPlaying()) {
        videoView.pause();
        resumePlayback = true;
      }
    }
    if (null != mapView) {
      mapView.onPause();
    }

    handler.removeMessages(UI_UPDATE);
    if (homePauseHelper != null) {
      homePauseHelper.onHomePressed();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clearing paused before sending UI_UPDATE matters, because the handler drops the update while
    // paused is true.
    paused = false;
    if (resumePlayback) {
      if (null != videoView) {
        videoView.start();
      }
      resumePlayback = false;
    }
    if (null != mapView) {
      mapView.onResume();
    }
    handler.sendEmptyMessage(UI_UPDATE);
    if (homePauseHelper != null) {
      homePauseHelper.setEnabled(true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (null != mapView) {
      mapView.onSaveInstanceState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (null != mapView) {
      mapView.onStart();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (null != mapView) {
      mapView.onStop();
    }
  }

  private void showMorePop(View anchor) {
    dismissPopup();
    View view = LayoutInflater.from(this).inflate(R.layout.popup_view, null);
    ListView listView = view.findViewById(R.id.popup_list);

    PopupMenuAdapter adapter = new PopupMenuAdapter(createPopupItems());
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismissPopup();
        // The switch uses the menu ids from createPopupItems, not list positions, because the
        // delete entry is not always present.
        switch ((int) id) {
          case 0:
            editCurrent();
            break;
          case 1:
            saveToGallery();
            break;
          case 2:
            openFrameCheck();
            break;
          case 4:
            shareVideo();
            break;
          case 3:
            showDeleteConfirm();
            break;
        }
      }
    });
    popupDialog = new Dialog(this);
    popupDialog.setContentView(view);

    Window window = popupDialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    // The dialog is shown non-focusable with the activity's system UI flags copied, so showing it
    // does not change the host's system bars; focus is allowed again once it is on screen.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().
        getSystemUiVisibility());
    window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
    // Anchored at the top right with offsets in pixels; for example, at density 2 a 48 px anchor
    // gives x = 24 + 20 = 44 and y = 48 + 20 = 68, with a width of 292 px.
    layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    layoutParams.x = anchor.getWidth() / 2 + dpToPx(10);
    layoutParams.y = anchor.getHeight() + dpToPx(10);
    layoutParams.width = dpToPx(146);
    popupDialog.show();

    popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }
}
