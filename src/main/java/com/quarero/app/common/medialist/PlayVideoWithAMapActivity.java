/*
 * Plays one recorded video next to an AMap view of its GPS track, keeping a car marker, speed and
 * heading dashboards and a time label in step with playback. onCreate takes the first item and the
 * track points from MediaState. With no items it finishes, and with no track points it hands off
 * to PlayVideoActivity. Otherwise it draws the route, event markers and start/stop markers and
 * starts the player. A handler message loop at 500 ms moves the seek bar and car marker; lifecycle
 * callbacks stop and restart it, and it stands still while the user drags the seek bar. A popup
 * menu leads to editing, an ffmpeg remux for saving to DCIM or sharing, and deletion through
 * MediaDataAccess. Snapshots are taken on a worker thread and saved as PNG files.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import ui.dialog.MessageDialog;
import app.telvinor.FfmpegExecutor;
import app.telvinor.FfmpegListener;
import app.dr.util.DateUtil;
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;
import app.dr.util.ToastHelper;
import app.dr.util.VideoPlayerHelper;
import app.camera.StoragePaths;
import app.core.activity.BaseActivity;
import app.dr.media.ui.list.FileOpener;
import media.download.CancelHandle;
import media.download.MediaDataAccess;
import app.media.gps.PoiInfo;
import app.dr.media.ui.list.popup.PopupMenuAdapter;
import app.dr.media.ui.list.popup.PopupMenuItem;
import app.media.config.MediaState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoWithAMapActivity extends BaseActivity {
	public IjkVideoView videoView;
	public String videoPath;
	public String videoName;
	/**
	 * GPS samples for the video, read by index in updateCarMarker: sample n is taken as the
	 * position at about n seconds of playback.
	 */
	public List<PoiInfo> trackPoints;
	public Activity activity;
	public MapView mapView;
	/**
	 * Built once on the first car-marker update, then given a new position and rotation on every
	 * later tick.
	 */
	public MarkerOptions carMarkerOptions;
	public Marker carMarker;
	public MediaItem mediaItem;
	/**
	 * True only for an .mp4 extension in any letter case; such files are shared directly without
	 * an ffmpeg pass.
	 */
	public boolean isMp4;
	/**
	 * Base name of the video with an .mp4 extension, used for the shared and gallery copies, e.g.
	 * "/x/REC0001.MOV" gives "REC0001.mp4".
	 */
	public String outputFileName;
	public boolean deleteCancelled;
	/**
	 * Set only after a successful delete; onBackPressed returns it to the caller under both result
	 * keys.
	 */
	public boolean needRefresh;
	/**
	 * Bounds of all drawn track points, kept so clickMapReset can frame the whole route again.
	 */
	public LatLngBounds mapBounds;

	/**
	 * Empties the cache "share" directory by deleting it and creating it again, so exports from
	 * earlier sessions are removed; exportTempVideo and exportForShare write into it. An
	 * IOException is only logged, and the directory may then be missing.
	 */
	public final void recreateShareDir() {
		try {
			File shareDir = FileUtils.getFile(getCacheDir()
					.getAbsolutePath() + File.separator + "share");
			FileUtils.deleteDirectory(shareDir);
			FileUtils.forceMkdir(shareDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setup order matters: the early exits come before any view, player or map work,
	 * coordConverter exists before the first toMapLatLng call, and the video path is set last, so
	 * the listeners are in place before preparation completes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycleHelper = HomePauseHelper.of(this);
		setContentViewWithColor(R.layout.activity_play_video_with_a_map, Color.BLACK);
		activity = this;

		// With no item there is nothing to play, so the activity shows a toast and closes before
		// touching any view.
		List<MediaItem> mediaItems = MediaState.getMediaItems();
		if (mediaItems == null || mediaItems.size() == 0) {
			ToastHelper.createFromResId(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		recreateShareDir();
		trackPoints = MediaState.getTrackPoints();
		// Configure play path.
		mediaItem = mediaItems.get(0);
		videoPath = mediaItem.url;
		videoName = mediaItem.name;
		isMp4 = FilenameUtils.getExtension(videoPath).equalsIgnoreCase("mp4");
		outputFileName = FilenameUtils.getBaseName(videoPath) + ".mp4";

		// Without a track there is nothing to draw, so the plain player takes over with the same
		// url and name, and the zero transition hides the switch.
		if (trackPoints == null || trackPoints.size() == 0) {
			Intent intent = new Intent(this, PlayVideoActivity.class);
			intent.putExtra("url", videoPath);
			intent.putExtra("name", videoName);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		// Created here, after the no-track exit, so every point drawn below goes through the GPS
		// conversion in toMapLatLng.
		coordConverter = new CoordinateConverter(this);

		// UPDATE_CTRL is a self-rescheduling 500 ms tick that onResume starts and onPause removes.
		// HIDE_CTRL is the delayed message posted by scheduleControlsHide.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_CTRL:
					if (paused) {
						// Do not re-schedule until resume.
						break;
					}
					// While the user drags, the seek bar and car marker are left alone so the tick
					// does not pull the thumb back to the old position; the time label still
					// updates.
					if (!seeking) {
						updateSeekProgress();
						updateCarMarker();
					}
					updateCurrentTime();
					handler.sendEmptyMessageDelayed(UPDATE_CTRL, 500); // 2
																		// Hz
																		// update
																		// speed
					break;
				// A delayed hide may arrive after the user has already hidden the bar, so it acts
				// only when the bar is visible.
				case HIDE_CTRL:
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

		// Configure control view.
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
		progressBar = findViewById(R.id.map_video_seekbar);
		totalTimeView = findViewById(R.id.total_time);
		snapshotIcon = findViewById(R.id.snapshot_icon);
		snapAnim = findViewById(R.id.snap_anim);
		snapLayout = findViewById(R.id.snap_layout);
		snapImage = findViewById(R.id.snap_image);
		// The snapshot flash fades from 0.95 to fully transparent in 800 ms; fill-after keeps it
		// transparent until onAnimationEnd hides the view.
		fadeAnimation = new AlphaAnimation(0.95f, 0.0f);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setDuration(800);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				snapLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				snapAnim.setAnimation(null);
				snapAnim.setVisibility(View.GONE);

				// hideSnapRunnable only hides the snapshot preview. Removing it first makes
				// each snapshot get a full 2 s.
				handler.removeCallbacks(hideSnapRunnable);
				handler.postDelayed(hideSnapRunnable, 2000);
			}
		});

		// Bind event listeners.
		controlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the video while the bar is hidden shows it with a fresh 10 s auto-hide;
				// tapping while it is visible hides it at once.
				if (View.INVISIBLE == controlBar.getVisibility()) {
					scheduleControlsHide();
				} else {
					hideControls();
				}
			}
		});

		// wasPlaying lives in the listener, so playback paused at the start of a drag is restarted
		// only when that same drag ends.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			boolean wasPlaying;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					Log.d(TAG, "OnPregress changed:" + progress + ", fromUser:" + fromUser);
					// Progress is a percentage of durationMs, e.g. 25 on a 120000 ms video seeks
					// to 0.25 * 120000 = 30000 ms; seeking during the drag gives a live preview.
					int newPos = (int) (((float) seekBar.getProgress()) / 100 * durationMs);
					videoView.seekTo(newPos);
					updateCurrentTime();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Shows the controls, which also cancels any pending hide, so the bar stays up for
				// the whole drag.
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
				// Clears seeking before the final seek and restarts the 10 s hide timer, so the
				// next tick resumes normal progress updates.
				scheduleControlsHide();
				seeking = false;
				int newPos = (int) (((float) seekBar.getProgress()) / 100 * durationMs);
				videoView.seekTo(newPos);
				updateCurrentTime();
				if (wasPlaying) {
					wasPlaying = false;
					videoView.start();
					playPauseButton.setImageResource(R.drawable.map_stop_icon);
				}
			}
		});

		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				// A reported duration of 0 is stored as -1, keeping durationMs nonzero for the
				// divisions in updateSeekProgress and the seek listener.
				durationMs = mp.getDuration();
				if (durationMs == 0) {
					durationMs = -1;
				}
				totalTimeView.setText(DateUtil.formatDuration(durationMs));
				videoView.start();
				playPauseButton.setImageResource(R.drawable.map_stop_icon);
				// Playback starts on its own once prepared, and the controls stay visible for 10 s
				// before hiding.
				scheduleControlsHide();
			}
		});

		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				// At the end of the video the play icon is restored and the controls stay up, with
				// no hide scheduled.
				playPauseButton.setImageResource(R.drawable.map_play_icon);
				showControls();
			}
		});

		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				ToastHelper.createFromResId(PlayVideoWithAMapActivity.this, R.string.play_error, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		mapView = findViewById(R.id.map_view);
		// The MapView needs the activity lifecycle forwarded to it; onResume, onPause and
		// onDestroy pass on the other calls.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// Needs aMap, so it runs only after getMap.
		applyMapStyle();

		// Draw polyline.
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.parseColor("#FF9539"));
		polylineOptions.width(20);
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_event);

		// lastPoint holds the most recent active sample. Inactive samples are drawn at that spot,
		// so a gap repeats the last good fix instead of adding a bogus vertex. Inactive samples
		// before any active one are drawn at their own coordinates.
		PoiInfo lastPoint = null;
		for (PoiInfo trackPoint : trackPoints) {
			PoiInfo drawPoint;
			if (trackPoint.active) {
				drawPoint = trackPoint;
				lastPoint = trackPoint;
			} else if (lastPoint != null) {
				// Inactive points repeat the last active one without its event marker.
				lastPoint.event = false;
				drawPoint = lastPoint;
			} else {
				drawPoint = trackPoint;
			}
			// Every drawn point goes into both the polyline and the bounds, so the camera fit
			// below covers the whole drawn route.
			LatLng pointLatLng = toMapLatLng(drawPoint);
			boundsBuilder.include(pointLatLng);
			polylineOptions.add(pointLatLng);

			// Event points get a pin whose info window lists the point's longitude, latitude,
			// angle, speed and date.
			if (drawPoint.event) {
				MarkerOptions eventMarkerOptions = new MarkerOptions();
				eventMarkerOptions.icon(markerIcon);
				// The anchor sits at the bottom centre of the icon, so the pin's tip marks the
				// point.
				eventMarkerOptions.anchor(0.5f, 1.0f);
				eventMarkerOptions.position(pointLatLng);
				eventMarkerOptions.setFlat(true);
				eventMarkerOptions.title("详细信息").snippet("经度：" + drawPoint.longitude + "\n" + "维度：" + drawPoint.latitude + "\n"
						+ "角度：" + drawPoint.angle + "\n" + "速度：" + drawPoint.speed + "km/h" + "\n" + "时间：" + drawPoint.date);
				aMap.addMarker(eventMarkerOptions);
			}
		}

		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Remembered so a later tap on empty map can close this marker's info window.
				selectedMarker = marker;
				if (marker.isInfoWindowShown()) {
					// 隐藏信息窗口
					marker.hideInfoWindow();
				} else {
					// 显示信息窗口
					marker.showInfoWindow();
				}
				// Returning true marks the click as handled, so the map applies none of its own
				// marker-click handling and the toggle above is the only effect.
				return true;
			}
		});

		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// 判断是否有信息窗口弹出
				if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
					// 隐藏信息窗口
					selectedMarker.hideInfoWindow();
					// Cleared so a second map tap does nothing until another marker is chosen.
					selectedMarker = null;
				}
			}
		});

		aMap.addPolyline(polylineOptions);

		// Add start point and stop point.
		addStartStopMarkers();

		// Move camera to cover all path.
		mapBounds = boundsBuilder.build();
		// Fits the camera to every drawn point with 50 px of padding.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds, 50);
		aMap.moveCamera(cameraUpdate);

		// The player is set up for this path before the path is set, which starts preparation and
		// leads to onPrepared.
		VideoPlayerHelper.configurePlayer(videoView, videoPath);
		videoView.setVideoPath(videoPath);
		Log.d(TAG, "Playing URL:" + videoPath);
	}

	public Marker selectedMarker;

	/**
	 * Puts start and stop icons on the first and last raw samples, whether active or not; a
	 * one-point track gets both icons on the same spot. The list is non-empty here because
	 * onCreate has already returned when it is empty.
	 */
	public final void addStartStopMarkers() {
		PoiInfo startPoint = trackPoints.get(0);
		MarkerOptions startMarkerOptions = new MarkerOptions();
		startMarkerOptions.position(toMapLatLng(startPoint));
		startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_start));
		startMarkerOptions.anchor(0.5f, 0.5f);
		startMarkerOptions.setFlat(true);
		aMap.addMarker(startMarkerOptions);

		PoiInfo stopPoint = trackPoints.get(trackPoints.size() - 1);
		MarkerOptions stopMarkerOptions = new MarkerOptions();
		stopMarkerOptions.position(toMapLatLng(stopPoint));
		stopMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_stop));
		stopMarkerOptions.anchor(0.5f, 0.5f);
		stopMarkerOptions.setFlat(true);
		aMap.addMarker(stopMarkerOptions);
	}

	/**
	 * The null checks cover the early finish() in onCreate, when the player and map were never
	 * assigned.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissAlert();

		if (videoView != null) {
			videoView.stopPlayback();
			videoView.release(true);
		}

		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	public CoordinateConverter coordConverter;
	public boolean paused = false;

	/**
	 * Pauses playback and remembers whether it was playing, so onResume restarts only video that
	 * the pause interrupted; removing UPDATE_CTRL stops the tick until onResume sends it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			resumeAfterPause = true;
		}

		if (mapView != null) {
			mapView.onPause();
		}

		handler.removeMessages(UPDATE_CTRL);
		if (lifecycleHelper != null) {
			lifecycleHelper.onHomePressed();
		}
	}

	/**
	 * Restarts playback when onPause interrupted it, resumes the MapView, and sends one
	 * UPDATE_CTRL to restart the 500 ms tick that onPause removed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if (resumeAfterPause) {
			if (videoView != null) {
				videoView.start();
			}
			resumeAfterPause = false;
		}

		if (mapView != null) {
			mapView.onResume();
		}

		// Start timer
		handler.sendEmptyMessage(UPDATE_CTRL);
		if (lifecycleHelper != null) {
			lifecycleHelper.setEnabled(true);
		}
	}

	/**
	 * Returns the refresh flag and the item's name to the caller. The lifecycle helper is disabled
	 * first, because this exit is deliberate and not a trip to the home screen.
	 */
	@Override
	public void onBackPressed() {
		if (lifecycleHelper != null) {
			lifecycleHelper.setEnabled(false);
		}
		Intent intent = new Intent();
		intent.putExtra("DELETED", needRefresh);
		intent.putExtra("NEED_REFRESH", needRefresh);
		intent.putExtra("LAST_NAME", mediaItem.name);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The screenshot runs on its own thread while the flash animation starts at once on the UI
	 * thread.
	 */
	public void clickSnapshot(View v) {
		takeScreenshot();
		snapAnim.setVisibility(View.VISIBLE);
		snapAnim.startAnimation(fadeAnimation);
	}

	public void clickDashboard(View v) {
		if (isDashboardVisible()) {
			hideDashboards();
		} else {
			showDashboards();
		}
	}

	/**
	 * Hands the landscape player the current position and dashboard state; the track goes through
	 * MediaState instead of the intent. Request code 100 brings the result back to
	 * onActivityResult.
	 */
	public void clickFullscreen(View v) {
		Intent intent = new Intent(this, PlayVideoLandAActivity.class);
		intent.putExtra("url", videoPath);
		intent.putExtra("pos", videoView.getCurrentPosition());
		intent.putExtra("dash", isDashboardVisible());
		MediaState.setFullscreenTrackPoints(trackPoints);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			if (data == null)
				break;
			// A missing "dash" extra counts as true, so the dashboards are shown by default.
			boolean showDash = data.getBooleanExtra("dash", true);
			if (showDash) {
				showDashboards();
			} else {
				hideDashboards();
			}
			// -1 means no position came back, so playback stays where it was.
			int newPos = data.getIntExtra("pos", -1);
			if (newPos != -1) {
				videoView.seekTo(newPos);
				scheduleControlsHide();
			}
		default:
			break;
		}
	}

	public void clickBack(View v) {
		onBackPressed();
	}

	/**
	 * The icon shows the next action: the play icon while paused and the stop icon while playing.
	 * Every press also restarts the 10 s hide timer.
	 */
	public void clickPlayPause(View v) {
		ImageView playPauseView = ((ImageView) v);
		if (videoView.isPlaying()) {
			playPauseView.setImageResource(R.drawable.map_play_icon);
			videoView.pause();
		} else {
			playPauseView.setImageResource(R.drawable.map_stop_icon);
			videoView.start();
		}
		scheduleControlsHide();
	}

	/**
	 * Turns the map back to north-up, then snaps the camera to the route bounds with the same 50
	 * px padding as onCreate; mapBounds is null only if onCreate never reached the bounds step.
	 */
	public void clickMapReset(View v) {
		if (mapBounds != null) {
			// Move camera to cover all path.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds, 50);
			aMap.animateCamera(CameraUpdateFactory.changeBearing(0));
			aMap.moveCamera(cameraUpdate);
		}
	}

	/**
	 * Any exception while building or showing the popup is logged and ignored, so the menu button
	 * cannot crash the screen.
	 */
	public void clickMore(View v) {
		try {
			showMorePop(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing HIDE_CTRL first keeps a pending delayed hide from firing on controls that are shown
	 * again later.
	 */
	public final void hideControls() {
		handler.removeMessages(HIDE_CTRL);
		controlBar.setVisibility(View.INVISIBLE);
		dashboardIcon.setVisibility(View.INVISIBLE);
		snapshotIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Also cancels a pending auto-hide; callers that want the bar to disappear again use
	 * scheduleControlsHide.
	 */
	public final void showControls() {
		handler.removeMessages(HIDE_CTRL);
		controlBar.setVisibility(View.VISIBLE);
		dashboardIcon.setVisibility(View.VISIBLE);
		snapshotIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * The speed dashboard stands for the whole group, because showDashboards and hideDashboards
	 * always switch all three views together.
	 */
	public final boolean isDashboardVisible() {
		return speedDashboard.getVisibility() == View.VISIBLE;
	}

	public final void showDashboards() {
		speedDashboard.setVisibility(View.VISIBLE);
		compressDashboard.setVisibility(View.VISIBLE);
		timeView.setVisibility(View.VISIBLE);
	}

	public final void hideDashboards() {
		speedDashboard.setVisibility(View.INVISIBLE);
		compressDashboard.setVisibility(View.INVISIBLE);
		timeView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Message codes for the handler callback in onCreate.
	 */
	private static final int UPDATE_CTRL = 1;
	private static final int HIDE_CTRL = 2;
	private static final String TAG = "VideoMapActivity";
	public View controlView;
	public View controlBar;
	public Handler handler;
	public boolean seeking = false;
	/**
	 * Starts at 1, so progress math before onPrepared never divides by zero.
	 */
	public long durationMs = 1L;
	public ImageButton playPauseButton;
	public TextView titleView;
	public TextView currentTimeView;
	public SeekBar progressBar;
	public TextView totalTimeView;
	public AMap aMap;

	/**
	 * Hides the snapshot preview. onAnimationEnd posts it after a 2 s delay.
	 */
	public Runnable hideSnapRunnable = new Runnable() {
		@Override
		public void run() {
			snapLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Each call shows the controls, which drops any earlier pending hide, then posts a new hide,
	 * so the 10 s count starts over on every interaction.
	 */
	public final void scheduleControlsHide() {
		showControls();
		handler.sendEmptyMessageDelayed(HIDE_CTRL, 10000);
	}

	/**
	 * e.g. position 30000 ms of 120000 ms gives 30000 * 100 / 120000 = 25.
	 */
	public final void updateSeekProgress() {
		int newProgress = (int) (videoView.getCurrentPosition() * 100.0f / durationMs);
		progressBar.setProgress(newProgress);
	}

	public final void updateCurrentTime() {
		currentTimeView.setText(DateUtil.formatDuration(videoView.getCurrentPosition()));
	}

	/**
	 * Index used on the previous marker update; -1 means none yet, so the first update always
	 * places the marker on a sample.
	 */
	public int lastPointIndex = -1;
	/**
	 * Counts ticks spent on the same sample and drives how far the marker moves toward the next
	 * one.
	 */
	public int stepCount = 1;
	public boolean resumeAfterPause = false;
	public HomePauseHelper lifecycleHelper;
	public MessageDialog alertDialog;
	public Dialog popupDialog;
	public View dashboardIcon;
	public SpeedDashboard speedDashboard;
	public CompressDashboard compressDashboard;
	public TextView mapTimeLabel;
	public View timeView;
	public View snapshotIcon;

	/**
	 * Maps the playback position to a sample index. It either places the car on that sample or
	 * moves it part way toward the next one. It also feeds the speed, heading and time displays.
	 */
	public final void updateCarMarker() {
		if (trackPoints == null) {
			return;
		}

		if (carMarkerOptions == null) {
			carMarkerOptions = new MarkerOptions();
			BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_car_pos);
			carMarkerOptions.icon(carIcon);
			carMarkerOptions.anchor(0.5f, 0.5f);
			carMarkerOptions.setFlat(true);
		}

		// Each sample stands for one second, so the index is the position rounded to whole
		// seconds: 2400 ms gives 2 and 2600 ms gives 3. Positions 1 to 999 ms give 1, and exactly
		// 0 gives 0.
		int currentPositionMs = videoView.getCurrentPosition();
		int pos = 0;
		// Positions under one second map to the second point.
		if (currentPositionMs > 0 && currentPositionMs < 1000) {
			pos = 1;
		} else {
			pos = Math.round(currentPositionMs / 1000.0f);
		}
		Log.d(TAG, "pos:" + pos);
		// Past the end of the track (video longer than its GPS log) or at a negative position, the
		// marker and dashboards keep their last values.
		if (pos < 0 || pos >= trackPoints.size()) {
			return;
		}
		PoiInfo currentPoint = trackPoints.get(pos);
		LatLng carLatLng = null;
		float howToFace = 0;
		float speed = 0;
		// Inactive samples leave the marker where it was and do not record the index, so the next
		// active sample starts fresh.
		if (!currentPoint.active) {
			return;
		}

		// Interpolation happens only on a repeated tick at the same index while playing, with a
		// next sample available. A new index, a pause or the last sample places the car exactly on
		// the sample instead.
		if (lastPointIndex == pos && pos + 1 < trackPoints.size() && videoView.isPlaying()) {
			stepCount++;
			LatLng posLatLng = toMapLatLng(currentPoint);
			PoiInfo nextPoint = trackPoints.get(pos + 1);
			if (!nextPoint.active) {
				return;
			}
			LatLng nextLatLng = toMapLatLng(nextPoint);

			double latSpan = nextLatLng.latitude - posLatLng.latitude;
			double lngSpan = nextLatLng.longitude - posLatLng.longitude;
			// With the 500 ms tick, the first tick on a new sample sets stepCount to 0 in the else
			// branch. The next tick makes it 1, giving factor 0.5 (half way), and the one after
			// makes it 2, giving factor 1 (at the next sample). Later ticks stay clamped at 1.
			double factor = stepCount * 0.5f; // Need adjust 0.5.
			if (factor >= 1) {
				factor = 1;
			} else if (factor <= -1) {
				factor = -1;
			}
			double latDelta = latSpan * factor;
			double lngDelta = lngSpan * factor;
			carLatLng = new LatLng(posLatLng.latitude + latDelta, posLatLng.longitude + lngDelta);
			// Heading is 360 minus the mean of the two sample angles, e.g. 80 and 100 give 360 -
			// 90 = 270; speed is the mean of the two speeds.
			howToFace = 360 - (currentPoint.angle + nextPoint.angle) * 0.5f;
			speed = (currentPoint.speed + nextPoint.speed) * 0.5f;
		} else {
			carLatLng = toMapLatLng(currentPoint);
			howToFace = 360 - currentPoint.angle;
			speed = currentPoint.speed;
			// Resetting here starts the count that the next same-index tick raises to 1.
			stepCount = 0;
		}
		// Saved only when the marker is actually placed; every early return leaves the previous
		// index in place.
		lastPointIndex = pos;
		carMarkerOptions.position(carLatLng);
		carMarkerOptions.rotateAngle(howToFace);
		// The first update adds the marker; later updates reuse it by pushing the changed options
		// into it.
		if (this.carMarker == null) {
			this.carMarker = aMap.addMarker(carMarkerOptions);
		} else {
			this.carMarker.setMarkerOptions(carMarkerOptions);
		}
		speedDashboard.setSpeed(speed);
		mapTimeLabel.setText(currentPoint.date);
		compressDashboard.setAngle(currentPoint.angle);
	}

	/**
	 * Converts a sample's GPS coordinates into the map's coordinate system. Raw GPS values are
	 * returned only when coordConverter has not been created yet.
	 */
	public final LatLng toMapLatLng(PoiInfo posItem) {
		LatLng orig = new LatLng(posItem.latitude, posItem.longitude);
		if (coordConverter != null) {
			return coordConverter.from(CoordinateConverter.CoordType.GPS).coord(orig).convert();
		}
		return orig;
	}

	public final void openFile(File file) {
		FileOpener.open(activity, file);
	}

	/**
	 * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives (int)(27.5 + 0.5) = 28.
	 */
	public final int dpToPx(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public final void editVideo() {
		openEditorOrFrame(videoPath, true);
	}

	/**
	 * share=true opens the editor with the path set for direct sharing; false opens the frame
	 * viewer with the path instead.
	 */
	public final void openEditorOrFrame(String path, boolean share) {
		Intent intent;
		if (share) {
			intent = new Intent(this, VideoEditorActivity.class);
			intent.putExtra("DIRECT_SHARE_VIDEO", path);
			intent.putExtra("DISPLAY_TO_SHARE", true);
		} else {
			intent = new Intent(this, VideoFrameActivity.class);
			intent.putExtra("CHECK_FRAME_VIDEO", path);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Order is edit, save, optional delete, share; delete appears only when MediaState reports the
	 * item as deletable.
	 */
	public final List<PopupMenuItem> buildPopupMenuItems() {
		List<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
		menuItems.add(new PopupMenuItem(ACTION_EDIT, getString(R.string.item_edit)));
		menuItems.add(new PopupMenuItem(ACTION_SAVE_TO_GALLERY, getString(R.string.item_save_to_gallery)));
		if (MediaState.isDeletable()) {
			menuItems.add(new PopupMenuItem(ACTION_DELETE, getString(R.string.item_delete)));
		}
		menuItems.add(new PopupMenuItem(ACTION_SHARE, getString(R.string.item_share)));
		return menuItems;
	}

	/**
	 * Builds a fresh dialog-based menu each time, after closing any open one. Rows map to actions
	 * through their row id.
	 */
	public final void showMorePop(View anchor) {
		dismissPopup();
		View contentView = LayoutInflater.from(this).inflate(R.layout.popup_view, null);
		ListView listView = contentView.findViewById(R.id.popup_list);

		List<PopupMenuItem> menuItems = buildPopupMenuItems();

		PopupMenuAdapter adapter = new PopupMenuAdapter(menuItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissPopup();
				// The row id is matched against the ACTION_ codes, and any other id does nothing.
				switch ((int) id) {
				case ACTION_EDIT:
					editVideo();
					break;
				case ACTION_SAVE_TO_GALLERY:
					saveVideoToGallery();
					break;
				case ACTION_DELETE:
					showDeleteConfirmDialog();
					break;
				case ACTION_SHARE:
					exportForShare();
					break;
				default:
					break;
				}
			}
		});

		Window dialogWindow;
		WindowManager.LayoutParams attrsParams;

		popupDialog = new Dialog(this);
		popupDialog.setContentView(contentView);

		// Configure popup window.
		dialogWindow = popupDialog.getWindow();
		attrsParams = dialogWindow.getAttributes();
		// The window is not focusable while shown and copies the activity's system UI visibility,
		// so it appears with the same system-bar state. Focus is given back right after show so
		// the list can take input.
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialogWindow.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
		dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
		// Offsets count from the top-right corner: half the anchor's width plus 10 dp in from the
		// right, and the anchor's height plus 10 dp down, with a fixed width of 146 dp.
		attrsParams.gravity = Gravity.TOP | Gravity.RIGHT;
		attrsParams.x = anchor.getWidth() / 2 + dpToPx(10);
		attrsParams.y = anchor.getHeight() + dpToPx(10);
		attrsParams.width = dpToPx(146);
		popupDialog.show();

		dialogWindow = popupDialog.getWindow();
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	/**
	 * Clears the field only when the dialog was showing; a dialog that was already closed stays
	 * referenced.
	 */
	public final synchronized void dismissPopup() {
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
			popupDialog = null;
		}
	}

	/**
	 * Keeps at most one alert open by dismissing the previous one first.
	 */
	public final void showAlert(String text) {
		dismissAlert();
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage(text);
		builder.setConfirmButton("确定", null);
		alertDialog = builder.show();
	}

	public final void dismissAlert() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Row ids for the popup; the values only need to match between the menu items and the click
	 * switch.
	 */
	private static final int ACTION_EDIT = 0;
	private static final int ACTION_SAVE_TO_GALLERY = 1;
	private static final int ACTION_SHARE = 5;
	private static final int ACTION_DELETE = 4;
	private static final String SHARE_SUBDIR = "share";
	public Animation fadeAnimation;
	public ImageView snapImage;
	public View snapLayout;
	public View snapAnim;
	public ToastHelper toast;

	/**
	 * Reads the whole asset in one read sized by available(). On IOException it returns an empty
	 * array, which applyMapStyle treats as not loaded.
	 */
	public final byte[] readAssetBytes(String filename) {
		AssetManager assetManager = getResources().getAssets();
		try {
			InputStream inputStream = assetManager.open(filename);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * The custom style is applied only when both asset files load with content; otherwise the map
	 * keeps its default look.
	 */
	public final void applyMapStyle() {
		// 加载Assets目录下的自定义样式文件
		byte[] styleData = readAssetBytes("style.data");
		byte[] extraStyleData = readAssetBytes("style_extra.data");

		// 检查样式数据是否成功加载
		if (styleData.length != 0 && extraStyleData.length != 0) {
			// 创建CustomMapStyleOptions对象
			CustomMapStyleOptions styleOptions = new CustomMapStyleOptions();
			styleOptions.setEnable(true);
			styleOptions.setStyleData(styleData);
			styleOptions.setStyleExtraData(extraStyleData);

			// 应用自定义样式到地图
			aMap.setCustomMapStyle(styleOptions);
		}
	}

	/**
	 * MP4 files open directly for sharing. Other formats are first remuxed to
	 * share/temp_cache.mp4, then copied to share/<outputFileName> so the shared file keeps the
	 * video's base name.
	 */
	public final void exportForShare() {
		if (isMp4) {
			openFile(new File(videoPath));
		} else {
			exportTempVideo(new ExportCallback() {
				@Override
				public void onResult(boolean success, String tempVideoPath) {
					if (success) {
						try {
							// Save to share directory.
							File shareFile = FileUtils.getFile(getCacheDir()
									.getAbsolutePath() + File.separator + SHARE_SUBDIR + File.separator
									+ outputFileName);
							FileUtils.copyFile(FileUtils.getFile(tempVideoPath), shareFile);
							openFile(shareFile);
						} catch (IOException e) {
							e.printStackTrace();
							showToast(getString(R.string.video_process_failed));
						}
					} else {
						showToast("处理视频异常");
					}
				}
			});
		}
	}

	/**
	 * Reports the result of an export: on success the path of the produced file, on failure null.
	 */
	public interface ExportCallback {
		void onResult(boolean success, String resultPath);
	}

	/**
	 * Runs ffmpeg from videoPath to a fixed temp file in the cache share directory. The loading
	 * indicator is shown on start and hidden on finish, and the callback is told about success or
	 * failure.
	 */
	public final void exportTempVideo(final ExportCallback callback) {
		final String outputVideoPath = getCacheDir().getAbsolutePath() + File.separator + "share/temp_cache.mp4";

		// Any leftover temp file from an earlier export is removed first, so the result never
		// comes from a previous run.
		FileUtils.deleteQuietly(FileUtils.getFile(outputVideoPath));
		runFfmpeg(videoPath, outputVideoPath, new FfmpegListener() {
			@Override
			public void onFailure(String output) {
				Log.d(TAG, "SUCCESS with output : " + output);
				callback.onResult(false, null);
			}

			@Override
			public void onFinish() {
				Log.d(TAG, "onFinish");
				dismissLoading();
			}

			@Override
			public void onProgress(String line) {
				Log.d(TAG, "onProgress ffmpeg:" + line);
			}

			@Override
			public void onStart() {
				Log.d(TAG, "onStart");
				showLoading();
			}

			@Override
			public void onSuccess(String output) {
				Log.d(TAG, "SUCCESS with output : " + output);
				callback.onResult(true, outputVideoPath);
			}
		});
	}

	/**
	 * Always goes through the ffmpeg export, even for MP4, then copies the result to DCIM/<camera
	 * sub dir>/Videos/ and shows the final path in an alert.
	 */
	public final void saveVideoToGallery() {
		exportTempVideo(new ExportCallback() {
			@Override
			public void onResult(boolean success, String tempVideoPath) {
				if (success) {
					try {
						// Copy to gallery directory.
						File cacheFile = FileUtils.getFile(tempVideoPath);
						File galleryFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).toString() + StoragePaths.cameraSubDir + "Videos/" + outputFileName);
						FileUtils.copyFile(cacheFile, galleryFile);

						// Asks the media scanner to index the new file so it shows up in gallery
						// apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(galleryFile)));

						showAlert(getString(R.string.save_video_to_gallery_succeed_) + galleryFile.getAbsolutePath());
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

	/**
	 * Can be called from worker threads such as the snapshot thread, so it posts to the UI thread.
	 */
	public final void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The previous toast is cancelled so quick messages replace each other instead of
				// queueing.
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
				toast = ToastHelper.createFromText(activity, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/**
	 * Deletion needs an explicit confirm; cancel only closes the dialog.
	 */
	public final void showDeleteConfirmDialog() {
		if (mediaItem == null) {
			return;
		}
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage("从手机删除视频");
		builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteVideo();
				dialog.dismiss();
			}
		});
		builder.build().show();
	}

	/**
	 * Pauses playback, then asks MediaDataAccess to remove this single item. Progress, cancel and
	 * result arrive through the dispatcher callbacks below.
	 */
	public final void deleteVideo() {
		// Pause playing.
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		List<MediaItem> deleteItems = new ArrayList<MediaItem>();
		deleteItems.add(mediaItem);
		// deleteCancelled marks a user cancel. With no removed items, onDone uses it to tell cancelled
		// from failed.
		deleteCancelled = false;
		MediaDataAccess.getInstance().removeItems(0, true, deleteItems, new MediaDataAccess.MediaDispatcher(handler) {
			MessageDialog dialog;
			TextView messageText;

			@Override
			public void onComplete(List<MediaItem> removedItems) {
				showToast("删除成功");
				// Setting the flag before onBackPressed makes the result report the deletion to
				// the caller.
				needRefresh = true;
				onBackPressed();
			}

			@Override
			public void onBatch(List<MediaItem> items, final CancelHandle token) {
				MessageDialog.Builder builder = new MessageDialog.Builder(activity);
				builder.setMessage("正在删除文件...");
				builder.setConfirmButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// messageText and dialog are assigned in onBatch, which creates the dialog
						// holding this button.
						deleteCancelled = true;
						token.cancel();
						messageText.setText("正在取消...");
					}
				});
				dialog = builder.build();
				messageText = dialog.getMessageText();
				dialog.show();
			}

			@Override
			public void onDone(List<MediaItem> items, List<MediaItem> removedItems, String opName) {
				// An empty removed list means nothing was deleted, and deleteCancelled tells the
				// two toasts apart; any removed item counts as full success.
				if (removedItems.size() == 0) {
					if (deleteCancelled) {
						showToast("删除已取消");
					} else {
						showToast("删除失败");
					}
					return;
				}
				onComplete(removedItems);
			}

			@Override
			public void onFinish() {
				// onComplete may already have finished the activity through onBackPressed; the
				// progress dialog is still dismissed then, and left alone only once destroyed.
				if (isDestroyed()) {
					return;
				}
				dialog.dismiss();
			}

			@Override
			public void onItem(MediaItem item, List<MediaItem> itemList) {
				messageText.setText("正在删除文件...");
			}
		});
	}

	/**
	 * Saves a PNG named with the file prefix and a 14-digit local timestamp (yyyyMMddHHmmss) under
	 * DCIM/<camera sub dir>/Images/, then has it scanned into the media store. Any exception ends
	 * in the failure toast.
	 */
	public final void saveSnapshotFile(Bitmap bitmap) {
		try {
			// Locale.ENGLISH keeps the timestamp digits ASCII whatever the device language.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
			String snapName = StoragePaths.filePrefix + format.format(new Date(System.currentTimeMillis()))
					+ ".png";
			File snapPath = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).toString() + StoragePaths.cameraSubDir + "Images/" + snapName);
			// Creates the Images directory when it is missing, so the stream can open.
			FileUtils.forceMkdirParent(snapPath);
			boolean success;
			try (FileOutputStream out = new FileOutputStream(snapPath)) {
				success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// compress reports whether the bitmap was written; only then is the file scanned and
			// success reported.
			if (success) {
				MediaUtils.scanFile(this, snapPath);
				showToast(getString(R.string.save_snapshot_succeed));
			} else {
				showToast(getString(R.string.save_snapshot_failed));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(getString(R.string.save_snapshot_failed));
		}
	}

	/**
	 * Grabbing the frame and writing the file happen off the UI thread; only setting the preview
	 * image goes back to it.
	 */
	public final void takeScreenshot() {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = videoView.getScreenshot();
				if (bitmap != null) {
					activity.runOnUiThread(new Runnable() {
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

	/**
	 * Builds an ffmpeg command that copies the video stream unchanged into outputPath and asks to
	 * overwrite an existing output. Audio is copied too, except that a .mov extension on videoPath
	 * (not inputPath) re-encodes it to AAC.
	 */
	public final void runFfmpeg(final String inputPath, final String outputPath, final FfmpegListener listener) {
		String ext = FilenameUtils.getExtension(videoPath);
		String audioFormat = "copy";
		if (ext.equalsIgnoreCase("mov")) {
			audioFormat = "aac";
		}
		String[] command = { "-i", inputPath, "-vcodec", "copy", "-acodec", audioFormat, outputPath, "-y" };
		FfmpegExecutor.execute(command, listener);
	}
}
