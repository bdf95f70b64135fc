/*
 * Drives an IjkVideoView inside an activity's inflated layout: a controller overlay with a seek
 * bar, frame-step buttons with press-and-hold scanning, swipe gestures for seeking, volume and
 * brightness, snapshots with a fade flash, and a strip of ten thumbnails. Player callbacks feed
 * setPlayState, and the main-looper eventHandler ties the parts together: it runs the
 * once-a-second progress refresh, hides the overlay, applies a pending swipe seek and hides the
 * gesture boxes. currentPosition is the shared position in ms that frame steps, the seek bar and
 * swipes write and that updateProgress displays. The constructor needs the layout already set,
 * attachActivity turns on gestures, setVideoPath or setUrl loads a file, and release stops the
 * handler and the thumbnail executor.
 */
package app.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.telvinor.FrameLoader;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerController {
	/**
	 * State codes stored in playState by setPlayState; togglePlayPause treats the completed and
	 * error codes as needing a player reset before playing again.
	 */
	private final int stateError = -1;
	private final int stateIdle = 0;
	private final int statePreparing = 1;
	private final int statePlaying = 2;
	private final int statePaused = 3;
	private final int stateCompleted = 4;
	private int playState = stateIdle;
	/**
	 * True while the user drags the seek bar; updateProgress returns early and the progress loop
	 * stops rescheduling itself until the drag ends.
	 */
	private boolean seeking;

	private boolean gestureEnabled = true;
	/**
	 * A value of 0 makes showControls schedule no auto-hide.
	 */
	private int controllerTimeout = 0;//控制条显示时间
	private boolean controlsShown;
	private boolean isLive = false;//是否是直播
	private long videoDuration;
	/**
	 * Two worker threads extract thumbnails; release shuts it down and sets it to null, so
	 * generateThumbnails stops submitting work.
	 */
	protected ExecutorService frameExecutor = Executors.newFixedThreadPool(2);
	/**
	 * Checked on each pass of the thumbnail loop so no new samples are queued after release.
	 */
	private boolean released = false;

	/**
	 * Bound to the looper of the thread that builds the controller; addFrameToList posts finished
	 * thumbnails through it so the adapter is changed on that thread.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Frames per second, 30 until extractFrameRate reads the video track; each frame step is 1000
	 * / frameRate ms, truncated.
	 */
	private int frameRate = 30;
	/**
	 * Set once the first thumbnail lands; together with a non-empty adapter it makes later
	 * generateThumbnails calls return at once, and setUrl clears it.
	 */
	private boolean thumbnailsLoaded = false;
	/**
	 * Hides the snapshot preview; the fade animation's end posts it 2000 ms later.
	 */
	private Runnable hideSnapTask = new Runnable() {

		@Override
		public void run() {
			snapLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Runs each state's side effects before storing the new code. Completion stops the progress
	 * loop, keeps the overlay up for an hour so the finished state stays visible, refreshes the
	 * icon and re-syncs the position; an error only stops the loop. The preparing and playing
	 * codes, and paused (which has no case), are just stored.
	 */
	private void setPlayState(int state) {
		switch (state) {
			case stateCompleted:
				eventHandler.removeMessages(MSG_UPDATE_SEEK);
				showControls(3600_000);
				updatePlayIcon();
				syncPosition();
				break;

			case stateError:
				eventHandler.removeMessages(MSG_UPDATE_SEEK);
				break;

			case statePreparing:
				break;

			case statePlaying:
				break;
		}
		playState = state;
	}

	/**
	 * Routes overlay clicks by view id. A snapshot is taken only when a SnapshotListener is set,
	 * and the previous and next buttons are ignored until attachActivity supplies a
	 * ControlListener.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.app_video_play) {
				togglePlayPause();
				showControls(controllerTimeout);
			} else if (id == R.id.btn_exit) {
				activity.finish();
			} else if (id == R.id.btn_snapshot) {
				if (null != snapshotListener) {
					Bitmap bitmap = takeSnapshot();
					snapshotListener.onSnapshot(bitmap);
				}

			} else if (id == R.id.btn_next_frame) {
				stepNextFrame();

			} else if (id == R.id.btn_pre_frame) {
				stepPreviousFrame();

			} else if (id == R.id.app_video_previous) {
				if (controlListener != null) controlListener.onPrevious();
			} else if (id == R.id.app_video_next) {
				if (controlListener != null) controlListener.onNext();
			}
		}
	};

	/**
	 * Kept for the thumbnail loader and for reading the frame rate.
	 */
	String videoPath;

	/**
	 * Each flag is set false on press and true on release, or by setUrl; a running scan's timer
	 * task cancels its timer on the first tick that sees true.
	 */
	boolean forwardHeld;
	boolean backwardHeld;

	// 长按连续快速行进
	public void startForwardScan() {
		// One frame's duration in whole milliseconds, truncated: at 30 fps the step is 33 ms. The
		// first seek comes 1000 ms after the press, then one every 500 ms, and the timer stops
		// once ACTION_UP has set forwardHeld.
		int step = (int) (1000f / frameRate);
		Log.d("TimaFramePlayer", "nextLongFrame begin position: " + currentPosition + " step: " + step);

		// A new Timer is made per press, and its task runs on that timer's own thread.
		// currentPosition and seekTo are therefore changed off the main thread, and the seek bar
		// refresh is handed to eventHandler.
		Timer timer = new Timer();
		// 创建定时器任务
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (forwardHeld) {
					timer.cancel();
				} else {
					// Clamped so the scan parks on the last position instead of running past the
					// duration.
					currentPosition += step;
					if (currentPosition > videoView.getDuration()) {
						currentPosition = (int) videoView.getDuration();
					}

					videoView.seekTo(currentPosition);
					// Dropping any queued refresh before sending one makes the seek bar show the
					// new position right away, once.
					eventHandler.removeMessages(MSG_UPDATE_SEEK);
					eventHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
				}
			}
		};

		timer.schedule(task, 1000, 500);
	}

	/**
	 * Steps from currentPosition, not from the player's reported position, so repeated taps add up
	 * even if seekTo lands elsewhere. At 24 fps the step is (int) 41.67 = 41 ms, so from 1000 ms
	 * it goes to 1041 ms, and it is clamped at the duration.
	 */
	private void stepNextFrame() {
		int step = (int) (1000f / frameRate);
		Log.d("TimaFramePlayer", "nextFrame begin position: " + currentPosition + " step: " + step);

		currentPosition += step;
		if (currentPosition > videoView.getDuration()) {
			currentPosition = (int) videoView.getDuration();
		}

		videoView.seekTo(currentPosition);
		Log.d("TimaFramePlayer", "nextFrame position> set:" + currentPosition + ", result:" + videoView.getCurrentPosition());

		eventHandler.removeMessages(MSG_UPDATE_SEEK);
		eventHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
	}

	// 长按连续快速行进
	private void startBackwardScan() {

		// The same truncated step as forward; the timer below starts after 1000 ms, repeats every
		// 500 ms and clamps at 0.
		int step = (int) (1000f / frameRate);

		Log.d("TimaFramePlayer", "previousLongFrame begin position: " + currentPosition + " step: " + step);

		Timer timer = new Timer();
		// 创建定时器任务
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (backwardHeld) {
					timer.cancel();
				} else {
					currentPosition -= step;
					if (currentPosition < 0) {
						currentPosition = 0;
					}

					videoView.seekTo(currentPosition);
					eventHandler.removeMessages(MSG_UPDATE_SEEK);
					eventHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
				}
			}
		};

		timer.schedule(task, 1000, 500);
	}

	/**
	 * Example at 30 fps: from 20 ms the step of 33 gives -13, which is clamped to 0.
	 */
	private void stepPreviousFrame() {
		int step = (int) (1000f / frameRate);
		Log.d("TimaFramePlayer", "previousFrame begin position: " + currentPosition + " step: " + step);

		currentPosition -= step;
		if (currentPosition < 0) {
			currentPosition = 0;
		}
		videoView.seekTo(currentPosition);
		Log.d("TimaFramePlayer", "previousFrame position> set:" + currentPosition + ", result:" + videoView.getCurrentPosition());

		eventHandler.removeMessages(MSG_UPDATE_SEEK);
		eventHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
	}

	/**
	 * Starts a scan timer on each press of the frame buttons. A tap shorter than holdThresholdMs
	 * returns false on release, so the click listener still makes a single step, and the timer
	 * cancels on its first tick at 1000 ms. A longer hold returns true on release, which consumes
	 * the click so the scan is not followed by an extra step.
	 */
	private OnTouchListener frameTouchListener = new OnTouchListener() {
		private int holdThresholdMs = 1000;
		private long prevDownMs = 0;
		private long nextDownMs = 0;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int id = view.getId();
			if (id == R.id.btn_next_frame) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						forwardHeld = false;
						nextDownMs = System.currentTimeMillis();
						// Pausing on press keeps playback from moving the picture while frames are
						// stepped.
						if (videoView.isPlaying())
							videoView.pause();

						startForwardScan(); // 在按下的一开始就开始启动定时器任务
						break;
					case MotionEvent.ACTION_UP:
						forwardHeld = true;
						long pressDuration = System.currentTimeMillis() - nextDownMs;
						if (pressDuration > holdThresholdMs) {
							return true;
						}

						break;
				}
			} else if (id == R.id.btn_pre_frame) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						backwardHeld = false;
						prevDownMs = System.currentTimeMillis();
						if (videoView.isPlaying())
							videoView.pause();

						startBackwardScan(); // 在按下的一开始就开始启动定时器任务
						break;
					case MotionEvent.ACTION_UP:
						backwardHeld = true;
						long pressDuration = System.currentTimeMillis() - prevDownMs;
						if (pressDuration > holdThresholdMs) {
							return true;
						}

						break;
				}
			}
			return false;
		}
	};

	private IjkVideoView videoView;
	private View videoBox;
	private View frameLayout;
	private View snapAnimView;
	private Animation fadeAnimation;
	private View snapLayout;
	private ImageView snapImage;
	private View controllerLayout;
	private ImageView playButton;
	private SeekBar seekBar;

	private View brightnessBox;
	private View volumeBox;
	private View fastForwardBox;

	private TextView currentTimeText;
	private TextView endTimeText;
	private TextView volumeText;
	private TextView fastForwardText;
	private TextView fastForwardTargetText;
	private TextView fastForwardAllText;
	private TextView brightnessText;

	private ImageView volumeIcon;
	private View preFrameButton;
	private View nextFrameButton;

	private RecyclerView frameList;
	private FrameThumbAdapter adapter;
	private Activity activity;
	/**
	 * Shared position in ms. updateProgress refreshes it from the player only while frameLayout is
	 * hidden, so while paused for frame stepping it keeps the stepped value.
	 */
	private int currentPosition;
	/**
	 * Splits the screen for gestures, with the right half for volume and the left for brightness;
	 * refreshed in onConfigurationChanged.
	 */
	private int screenWidth;

	private AudioManager audioManager;

	private int maxVolume;

	/**
	 * -1 means not yet sampled in this gesture; adjustBrightness samples it on the first move and
	 * resetSeekState sets it back on finger lift.
	 */
	private float brightnessBase = -1;

	/**
	 * -1 means not yet sampled in this gesture, as for brightnessBase.
	 */
	private int volumeBase = -1;

	/**
	 * Pending swipe-seek target in ms, or -1 when none; seekByGesture sets it and MSG_SEEK applies
	 * it and clears it.
	 */
	private long seekTarget = -1;

	private SnapshotListener snapshotListener;

	/**
	 * Error listener.
	 * When playing failed, the listener trigger.
	 */

	public interface ErrorListener {
		void onError(int whatError, int extra);
	}

	/**
	 * No-op defaults let the player callbacks call these listeners without null checks.
	 */
	ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onError(int whatError, int extra) {
		}
	};

	/**
	 * Info listener.
	 * Triggered for every info event of the player.
	 */

	public interface InfoListener {
		void onInfo(int whatInfo, int extra);
	}

	InfoListener infoListener = new InfoListener() {
		@Override
		public void onInfo(int whatInfo, int extra) {
		}
	};

	/**
	 * Controls' visibilit change listener.
	 */

	public interface ControlsListener {
		void onControlsVisibilityChanged(boolean controlsShowing);
	}

	ControlsListener controlsWatcher = new ControlsListener() {
		@Override
		public void onControlsVisibilityChanged(boolean isShowing) {
		}
	};

	/**
	 * The first scroll event of each gesture picks its mode, and the mode holds until the next
	 * onDown. A mostly horizontal move seeks; otherwise volume is adjusted when the gesture
	 * started on the right half, brightness on the left.
	 */
	private class PlayerGestureListener extends SimpleOnGestureListener {
		private boolean firstTouch;
		private boolean volumeControl;
		private boolean seekControl;

		@Override
		public boolean onDown(MotionEvent e) {
			firstTouch = true;
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Offsets are measured from the gesture's start e1, not from the last event, so
			// percent is the total drag. Added to a base sampled once per gesture, the result does
			// not accumulate twice.
			float mOldX = e1.getX(), mOldY = e1.getY();
			float newY = e2.getY();
			float y = mOldY - newY;
			float newX = e2.getX();
			float x = mOldX - newX;

			if (firstTouch) {
				seekControl = Math.abs(distanceX) >= Math.abs(distanceY);
				volumeControl = mOldX > screenWidth * 0.5f;
				firstTouch = false;
			}

			if (seekControl && seekEnabled) {
				// Dividing by the view width makes a drag across the full width equal 1.0, with
				// rightward drags positive.
				seekByGesture(-x / videoView.getWidth());
			} else if (gestureEnabled) {
				// An upward drag gives a positive percent. Example: 300 px up on a 1000 px tall
				// view gives 0.3.
				float percent = y / videoView.getHeight();
				if (volumeControl) {
					adjustVolume(percent);
				} else {
					adjustBrightness(percent);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returns true even when double tap is disabled, so the double tap is consumed either
			// way.
			if (doubleTapEnabled) {
				togglePlayPause();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (controlsShown) {
				hideControls();
			} else {
				showControls(controllerTimeout);
			}

			return true;
		}
	}

	/**
	 * Runs when a finger lifts. The bases are cleared so the next gesture reads fresh volume and
	 * brightness, any pending swipe seek is applied once, and the controller and the gesture boxes hide after 500 ms.
	 */
	private void resetSeekState() {
		volumeBase = -1;
		brightnessBase = -1f;

		if (seekTarget >= 0) {
			eventHandler.removeMessages(MSG_SEEK);
			eventHandler.sendEmptyMessage(MSG_SEEK);
		}
		eventHandler.removeMessages(MSG_HIDE);
		eventHandler.sendEmptyMessageDelayed(MSG_HIDE, 500);
		eventHandler.removeMessages(MSG_TOUCH_TIME);
		eventHandler.sendEmptyMessageDelayed(MSG_TOUCH_TIME, 500);
	}

	/**
	 * Progress runs 0..1000 because the constructor sets the max to 1000. Example: with a 120000
	 * ms duration, progress 250 maps to 30000 ms, shown as 00:30.
	 */
	private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser) {
				return;
			}

			long newPosition = (videoDuration * progress) / 1000;
			currentTimeText.setText(formatTime((int) newPosition));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
			// To prevent media controller hiding
			showControls(3600_000);
			eventHandler.removeMessages(MSG_UPDATE_SEEK);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			currentPosition = (int) ((videoDuration * seekBar.getProgress()) / 1000);
			videoView.seekTo(currentPosition);
			showControls(controllerTimeout);
			eventHandler.removeMessages(MSG_UPDATE_SEEK);
			// The music stream is unmuted when the drag ends.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			seeking = false;
			// The one-second delay gives the seek time to land before the loop reads the position
			// again.
			eventHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK, 1000);
		}
	};

	/**
	 * Message codes handled by eventHandler.
	 */
	private static final int MSG_UPDATE_SEEK = 1;
	private static final int MSG_HIDE = 2;
	private static final int MSG_SEEK = 3;
	private static final int MSG_TOUCH_TIME = 0x04;

	/**
	 * Runs on the main looper. MSG_UPDATE_SEEK reschedules itself every second only while the
	 * overlay is shown and no drag is in progress, and hideControls removes it, so the loop runs
	 * only while controls are visible.
	 */
	private Handler eventHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_SEEK:
					updateProgress();
					if (!seeking && controlsShown) {
						msg = obtainMessage(MSG_UPDATE_SEEK);
						sendMessageDelayed(msg, 1000);
						updatePlayIcon();
					}
					break;

				case MSG_HIDE:
					hideControls();
					break;

				case MSG_SEEK:
					if (seekTarget >= 0) {
						videoView.seekTo((int) seekTarget);
						eventHandler.removeMessages(MSG_UPDATE_SEEK);
						eventHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
						seekTarget = -1;
					}
					break;

				case MSG_TOUCH_TIME:
					volumeBox.setVisibility(View.GONE);
					brightnessBox.setVisibility(View.GONE);
					fastForwardBox.setVisibility(View.GONE);
					break;
			}

		}
	};

	public void playVideo() {
		videoView.start();
	}

	public PlayerController(Activity activity) {
		// Native library load failures are logged and not rethrown, so construction continues.
		try {
			IjkMediaPlayer.loadLibrariesOnce(null);
			IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		} catch (Throwable e) {
			Log.e("TimaPlayer", "loadLibraries error", e);
			e.printStackTrace();
		}

		this.activity = activity;

		// A flash that fades from 0.95 to 0 over 800 ms. Removing hideSnapTask before posting it
		// restarts the 2 s preview timer for each new snapshot.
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
				snapAnimView.setAnimation(null);
				snapAnimView.setVisibility(View.GONE);
				eventHandler.removeCallbacks(hideSnapTask);
				eventHandler.postDelayed(hideSnapTask, 2000);
			}
		});

		// Every view id below must exist in the activity's current layout; several, such as the
		// frame buttons and the thumbnail list, are used without a null check.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		screenWidth = dm.widthPixels;
		videoView = activity.findViewById(R.id.video_view);
		videoView.setupVideoView();
		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer p) {
				setPlayState(stateCompleted);
				if (completionListener != null) {
					completionListener.run();
				}
			}
		});
		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer p, int what, int extra) {
				setPlayState(stateError);
				errorListener.onError(what, extra);
				return true;
			}
		});
		videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer p, int what, int extra) {
				switch (what) {
					case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
						setPlayState(statePreparing);
						break;
					case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
						setPlayState(p.isPlaying() ? statePlaying : statePaused);
						break;
					case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
						setPlayState(statePlaying);
						break;
				}

				infoListener.onInfo(what, extra);
				return false;
			}
		});

		// On prepare the duration becomes known, so progress is drawn, thumbnails are requested
		// for the new duration and the position is re-synced.
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer p) {
				updateProgress();
				generateThumbnails();
				syncPosition();
			}
		});

		videoView.setMediaPlayerType(3);

		seekBar = activity.findViewById(R.id.app_video_seekBar);
		if (seekBar != null) {
			seekBar.setPadding(0, 0, 0, 0);
			// Permille resolution; updateProgress and the seek listener both convert with this
			// scale of 1000.
			seekBar.setMax(1000);
			seekBar.setOnSeekBarChangeListener(seekListener);
		}

		playButton = activity.findViewById(R.id.app_video_play);
		volumeBox = activity.findViewById(R.id.app_video_volume_box);
		volumeIcon = activity.findViewById(R.id.app_video_volume_icon);
		nextFrameButton = activity.findViewById(R.id.btn_next_frame);
		preFrameButton = activity.findViewById(R.id.btn_pre_frame);

		nextFrameButton.setOnTouchListener(frameTouchListener);
		preFrameButton.setOnTouchListener(frameTouchListener);

		setClickListeners(
				playButton, nextFrameButton, preFrameButton,
				activity.findViewById(R.id.btn_exit),
				activity.findViewById(R.id.btn_snapshot));

		adapter = new FrameThumbAdapter(activity);
		frameList = activity.findViewById(R.id.frame_recyclerView);
		frameList.setAdapter(adapter);
		frameList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		videoBox = activity.findViewById(R.id.app_video_box);
		frameLayout = activity.findViewById(R.id.layout_frame);
		controllerLayout = activity.findViewById(R.id.layout_media_controller);
		brightnessBox = activity.findViewById(R.id.app_video_brightness_box);
		fastForwardBox = activity.findViewById(R.id.app_video_fastForward_box);
		endTimeText = activity.findViewById(R.id.app_video_endTime);
		currentTimeText = activity.findViewById(R.id.app_video_currentTime);
		volumeText = activity.findViewById(R.id.app_video_volume);
		fastForwardText = activity.findViewById(R.id.app_video_fastForward);
		fastForwardTargetText = activity.findViewById(R.id.app_video_fastForward_target);
		fastForwardAllText = activity.findViewById(R.id.app_video_fastForward_all);
		brightnessText = activity.findViewById(R.id.app_video_brightness);

		snapAnimView = activity.findViewById(R.id.snap_anim);
		snapLayout = activity.findViewById(R.id.snap_layout);
		snapImage = activity.findViewById(R.id.snap_image);
		titleText = activity.findViewById(R.id.app_video_title);
	}

	private void showSnapshot(Bitmap snapshot) {
		snapAnimView.setVisibility(View.VISIBLE);
		snapAnimView.startAnimation(fadeAnimation);
		snapImage.setImageBitmap(snapshot);
	}

	/**
	 * The frame-step panel is shown only while not playing. The player position is captured so the
	 * next frame step starts where playback stopped.
	 */
	private void syncPosition() {
		frameLayout.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);
		currentPosition = (int) videoView.getCurrentPosition();
	}

	/**
	 * Returns 0 while dragging, otherwise currentPosition. Example: a position of 30000 in 120000
	 * ms sets progress 250. The buffer percentage of 0..100 times 10 fills the same 0..1000 range,
	 * and a zero duration skips the progress update to avoid dividing by zero.
	 */
	private long updateProgress() {
		if (seeking) {
			return 0;
		}

		if (frameLayout.getVisibility() != View.VISIBLE) {
			currentPosition = (int) videoView.getCurrentPosition();
		}
		long totalDuration = (int) videoView.getDuration();

		if (seekBar != null) {
			if (totalDuration > 0) {
				long pos = 1000L * currentPosition / totalDuration;
				seekBar.setProgress((int) pos);
			}
			if (!isLive) {
				int percent = videoView.getBufferPercentage();
				seekBar.setSecondaryProgress(percent * 10);
			}
		}

		videoDuration = totalDuration;

		currentTimeText.setText(formatTime(currentPosition));
		endTimeText.setText(formatTime(videoDuration));

		return currentPosition;
	}

	private void updatePlayIcon() {
		int resId = videoView.isPlaying() ? R.drawable.ic_tima_player_pause : R.drawable.ic_tima_player_play;
		playButton.setImageResource(resId);
	}

	private static final float SNAP_ACTUAL_SIZE_DP = 44f;

	/**
	 * Converts dp to pixels with the activity's display density, truncated to int.
	 */
	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, activity.getResources().getDisplayMetrics());
	}

	private static final int FRAME_COUNT = 10;

	/**
	 * Samples the middle of each tenth of the video. Example: with a 100000 ms duration, frametime
	 * is 10000, so the samples are 5000, 15000 and so on up to 95000. Each sample is capped at 35
	 * ms before the end. Each load runs on the executor, and its file path comes back through
	 * addFrameToList.
	 */
	private void generateThumbnails() {
		// Once any frame has arrived, later prepares, such as after a reset, do not reload the
		// strip.
		if (thumbnailsLoaded && adapter.getItemCount() > 0) return;

		long duration = videoView.getDuration();
		float frametime = (duration + 0F) / FRAME_COUNT;
		final String path = videoPath;
		final int frameHeight = dpToPx(SNAP_ACTUAL_SIZE_DP);
		for (long i = 0; i < FRAME_COUNT; i++) {
			if (released) return;

			final long requestTime = Math.min(duration - 35, (long) (i * frametime + frametime / 2));
			if (frameExecutor != null) {
				frameExecutor.submit(new Runnable() {
					@Override
					public void run() {
						Log.d("TimaFramePlayer", "executor run start...frameTime:" + requestTime);
						FrameLoader frameLoader = FrameLoader.fromActivity(activity);
						frameLoader.load(path);
						frameLoader.setSize(-1, frameHeight);
						frameLoader.setTimeMs(requestTime);
						String imageFilePath = frameLoader.getFrame();
						if (null != imageFilePath) {
							addFrameToList(imageFilePath);
						}

						Log.d("TimaFramePlayer", "executor run end...frameTime:" + requestTime);
					}
				});
			}
		}
	}

	private void addFrameToList(final String filePath) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				adapter.addFrame(filePath);
				thumbnailsLoaded = true;
			}
		});
	}

	/**
	 * After completion or an error the bars are zeroed and the player reset before starting again;
	 * otherwise play and pause are toggled. The icon and frame panel are then synced to the
	 * result.
	 */
	private void togglePlayPause() {
		if (playState == stateCompleted || playState == stateError) {
			if (seekBar != null) {
				seekBar.setProgress(0);
				if (!isLive) {
					seekBar.setSecondaryProgress(0);
				}
			}
			videoView.resetPlayer();

			playVideo();
		} else if (videoView.isPlaying()) {
			setPlayState(statePaused);
			pausePlayback();
		} else {
			setPlayState(statePlaying);
			playVideo();
		}

		updatePlayIcon();
		syncPosition();
	}

	/**
	 * Whole seconds, truncated. Example: 3725000 ms becomes 01:02:05, and 65000 ms becomes 01:05;
	 * hours do not wrap.
	 */
	String formatTime(long timeMs) {
		int totalSeconds = (int) (timeMs / 1000);
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	/**
	 * Passing false installs nothing and leaves any earlier listener in place.
	 */
	public void enableGestures(boolean enabled) {
		if (enabled && videoBox != null) {
			final GestureDetector detector = new GestureDetector(activity, new PlayerGestureListener());
			videoBox.setClickable(true);
			videoBox.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (detector.onTouchEvent(event))
						return true;

					// Scroll end
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							resetSeekState();
							break;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Only records the target; the seek runs on finger lift. The jump is scaled by the time left,
	 * capped at 100 s. Example: at 10000 of 60000 ms, percent 0.5 gives 25000, so the target is
	 * 35000 and "+25s" is shown. With percent -0.5 the raw target is -15000, which clamps to 0 and
	 * shows "-10s".
	 */
	private void seekByGesture(float percent) {
		long cTime = videoView.getCurrentPosition();
		long duration = videoView.getDuration();

		long delta = (long) (Math.min(100000, duration - cTime) * percent);
		seekTarget = delta + cTime;

		if (seekTarget > duration) {
			seekTarget = duration;
		} else if (seekTarget <= 0) {
			seekTarget = 0;
			delta = -cTime;
		}

		currentPosition = (int) seekTarget;
		int deltaSeconds = (int) (delta / 1000);

		// The box appears only once the jump reaches a whole second.
		if (deltaSeconds != 0) {
			fastForwardBox.setVisibility(View.VISIBLE);
			volumeBox.setVisibility(View.GONE);
			brightnessBox.setVisibility(View.GONE);

			String text = deltaSeconds > 0 ? "+" + deltaSeconds : "" + deltaSeconds;

			fastForwardText.setText(text + "s");
			fastForwardTargetText.setText(formatTime(seekTarget) + "/");
			fastForwardAllText.setText(formatTime(duration));
		}
	}

	/**
	 * Example: base 7, maxVolume 15, percent 0.3 gives delta (int) 4.5 = 4, so volume 11 and 73%
	 * are shown. The result is clamped to 0..maxVolume, and 0% shows "off" with the muted icon.
	 */
	private void adjustVolume(float percent) {
		if (volumeBase == -1) {
			volumeBase = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volumeBase < 0) {
				volumeBase = 0;
			}
		}

		int deltaVolume = (int) (maxVolume * percent);
		int volume = volumeBase + deltaVolume;
		if (volume > maxVolume) {
			volume = maxVolume;
		} else if (volume < 0){
			volume = 0;
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		int volumePercent = (int) (volume * 1.0 / maxVolume * 100);

		String text = volumePercent + "%";
		if (volumePercent == 0) {
			text = "off";
		}
		int resourceId = volumePercent == 0 ?
				R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp;

		volumeIcon.setImageResource(resourceId);
		volumeBox.setVisibility(View.VISIBLE);
		volumeText.setText(text);
		volumeText.setVisibility(View.VISIBLE);
		brightnessBox.setVisibility(View.GONE);
		fastForwardBox.setVisibility(View.GONE);
	}

	/**
	 * A window brightness of zero or below, including the negative value that means the system
	 * setting is followed, starts the gesture from 0.5. Example: base 0.5 and percent 0.3 give
	 * 0.8, shown as 80%. The result is clamped to 0.01..1.0, and the window attributes are written
	 * back to apply it.
	 */
	private void adjustBrightness(float percent) {
		if (brightnessBase < 0) {
			brightnessBase = activity.getWindow().getAttributes().screenBrightness;
			if (brightnessBase <= 0.00f) {
				brightnessBase = 0.50f;
			} else if (brightnessBase < 0.01f) {
				brightnessBase = 0.01f;
			}
		}

		Log.d(PlayerController.class.getSimpleName(), "brightness:" + brightnessBase + ",percent:" + percent);
		brightnessBox.setVisibility(View.VISIBLE);
		volumeBox.setVisibility(View.GONE);
		fastForwardBox.setVisibility(View.GONE);
		WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
		wl.screenBrightness = brightnessBase + percent;
		if (wl.screenBrightness > 1.0f) {
			wl.screenBrightness = 1.0f;
		} else if (wl.screenBrightness < 0.01f) {
			wl.screenBrightness = 0.01f;
		}

		int showBright = (int) (wl.screenBrightness * 100);
		brightnessText.setText(showBright + "%");
		activity.getWindow().setAttributes(wl);
	}

	/**
	 * The flash and preview run only for a non-null bitmap; the caller receives the bitmap even
	 * when it is null.
	 */
	private Bitmap takeSnapshot() {
		Bitmap snapshot = videoView.getScreenshot();
		if (null != snapshot) {
			showSnapshot(snapshot);
		}

		return snapshot;
	}

	/**
	 * Repeated calls do nothing. Hiding also stops the progress loop.
	 */
	public void hideControls() {
		if (!controlsShown) {
			return;
		}

		controllerLayout.setVisibility(View.GONE);
		eventHandler.removeMessages(MSG_UPDATE_SEEK);

		controlsShown = false;
		controlsWatcher.onControlsVisibilityChanged(false);
	}

	/**
	 * The released flag is set first so the thumbnail loop stops queuing. All handler messages and
	 * callbacks are dropped, and the executor is shut down, which lets already-submitted loads
	 * finish, then set to null.
	 */
	public void release() {
		released = true;
		eventHandler.removeCallbacksAndMessages(null);
		videoView.stopPlayback();
		videoView.release(true);
		try {
			IjkMediaPlayer.native_profileEnd();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (frameExecutor != null) {
			frameExecutor.shutdown();
			frameExecutor = null;
		}
	}

	/**
	 * Goes by the tracked playState, which rendering start, buffering end or a toggle set to
	 * playing.
	 */
	public void pauseIfPlaying() {
		if (playState == statePlaying) {
			pausePlayback();
		}
	}

	public void pausePlayback() {
		videoView.pause();
	}

	/**
	 * The frame rate is read synchronously from the same path before returning.
	 */
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;

		videoView.setVideoPath(videoPath);

		extractFrameRate();
	}

	/**
	 * Scans every track; the last video track that declares a frame rate wins. If none declares
	 * one, or the file cannot be opened, the earlier frameRate stays, including one from a
	 * previous file.
	 */
	private void extractFrameRate() {
		android.media.MediaExtractor extractor = new android.media.MediaExtractor();
		try {
			extractor.setDataSource(this.videoPath);
			int trackCount = extractor.getTrackCount();
			for (int i = 0; i < trackCount; i++) {
				android.media.MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(android.media.MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					// 尝试获取帧率
					if (format.containsKey(android.media.MediaFormat.KEY_FRAME_RATE)) {
						frameRate = format.getInteger(android.media.MediaFormat.KEY_FRAME_RATE);
					}
				}
			}
		} catch (java.io.IOException error) {
			error.printStackTrace();
		} finally {
			extractor.release();
		}
	}

	/**
	 * Returns at once while the overlay is disabled. Each call refreshes progress right away and
	 * replaces any pending hide; a timeout of 0 leaves the overlay up until hidden.
	 */
	public void showControls(int showTimeout) {
		if (!overlayEnabled) {
			return;
		}
		if (!controlsShown) {
			controllerLayout.setVisibility(View.VISIBLE);
			controlsShown = true;
			controlsWatcher.onControlsVisibilityChanged(true);
		}

		updatePlayIcon();
		eventHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
		eventHandler.removeMessages(MSG_HIDE);
		if (showTimeout != 0) {
			Message msg = eventHandler.obtainMessage(MSG_HIDE);
			eventHandler.sendMessageDelayed(msg, showTimeout);
		}
	}

	/**
	 * Null views, such as optional buttons missing from the layout, are skipped.
	 */
	private void setClickListeners(View... controls) {
		for (View ctrl : controls) {
			if (ctrl != null) {
				ctrl.setOnClickListener(clickListener);
			}
		}
	}

	public void setSnapshotListener(SnapshotListener listener) {
		snapshotListener = listener;
	}

	public interface SnapshotListener {
		void onSnapshot(Bitmap bitmap);
	}

	private TextView titleText;
	private ControlListener controlListener;
	private Runnable completionListener;
	private boolean backgroundEnabled;
	private boolean overlayEnabled = true;
	private boolean doubleTapEnabled;
	private boolean seekEnabled = true;
	/**
	 * Set only by pause, so resume restarts only playback that pause itself stopped.
	 */
	private boolean pausedByActivity;

	/** Binds the activity; one implementing ControlListener gets the previous/next buttons. */
	public void attachActivity(Activity activity) {
		this.activity = activity;
		if (activity instanceof ControlListener) {
			controlListener = (ControlListener) activity;
			setClickListeners(activity.findViewById(R.id.app_video_previous), activity.findViewById(R.id.app_video_next));
		}
		// Gestures are turned on here, not in the constructor.
		enableGestures(true);
	}

	public void setTitle(String title) {
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/** Plays another item: the frame scan and the old item's thumbnails stop with the old item. */
	public void setUrl(String url) {
		// Clearing thumbnailsLoaded and emptying the adapter lets the next onPrepared build a new
		// strip.
		forwardHeld = true;
		backwardHeld = true;
		thumbnailsLoaded = false;
		adapter.frames.clear();
		adapter.notifyDataSetChanged();
		setVideoPath(url);
		playVideo();
		showControls(controllerTimeout);
	}

	/** Keeps playing while the activity is in the background. */
	public void setBackgroundEnabled(boolean enabled) {
		backgroundEnabled = enabled;
	}

	/**
	 * Truncated to int; 0 turns off auto-hide.
	 */
	public void setHideDelayMillis(long millis) {
		controllerTimeout = (int) millis;
	}

	/**
	 * Disabling hides the overlay at once, and later showControls calls return early.
	 */
	public void setOverlayEnabled(boolean enabled) {
		if (!enabled) {
			hideControls();
		}
		overlayEnabled = enabled;
	}

	public void setLooping(boolean looping) {
		videoView.setLooping(looping);
	}

	public void setDoubleTapEnabled(boolean enabled) {
		doubleTapEnabled = enabled;
	}

	public void setSeekEnabled(boolean enabled) {
		seekEnabled = enabled;
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
	}

	/** "fitParent", "fillParent", "wrapContent", "matchParent", "16:9" or "4:3". */
	public void setAspectRatio(String ratio) {
		// "fitParent" and any unrecognised string fall to mode 0.
		int mode;
		switch (ratio) {
			case "fillParent": mode = 1; break;
			case "wrapContent": mode = 2; break;
			case "matchParent": mode = 3; break;
			case "16:9": mode = 4; break;
			case "4:3": mode = 5; break;
			default: mode = 0; break;
		}
		videoView.setAspectRatio(mode);
	}

	public void setCompletionListener(Runnable listener) {
		completionListener = listener;
	}

	/** Back leaves landscape first; true when it did. */
	public boolean handleBackPressed() {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		}
		return false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation changes the width, and with it the midpoint that splits volume from brightness
		// swipes.
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		showControls(controllerTimeout);
	}

	/**
	 * Skipped when background playback is enabled.
	 */
	public void pause() {
		if (!backgroundEnabled && videoView.isPlaying()) {
			pausedByActivity = true;
			pausePlayback();
		}
	}

	public void resume() {
		if (pausedByActivity) {
			pausedByActivity = false;
			playVideo();
		}
	}

	/**
	 * Same as release.
	 */
	public void destroy() {
		release();
	}
}
