/*
 * Trims the video whose path arrives in the "DIRECT_SHARE_VIDEO" extra and hands the cut file to
 * ShareMediaActivity. onCreate clears the cache "share" directory, fixes the output path
 * sns_result.mp4 there, and builds the trimmer. A source that is not mp4 is first remuxed with
 * ffmpeg into temp_cache.mp4, and sourcePath is switched to it. When the user confirms a range,
 * cutClip runs ffmpeg on sourcePath into the output path and, on success, opens the share screen
 * and finishes. Pause and resume are forwarded to the trimmer, and onDestroy releases it.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarero.dr.novatek.wh.R;

import app.core.activity.BaseActivity;
import ui.dialog.LoadingDialog;
import app.telvinor.FfmpegExecutor;
import app.telvinor.FfmpegListener;
import app.lib.dr.trimmer.OnTrimVideoListener;
import app.lib.dr.trimmer.TrimConfig;
import app.lib.dr.trimmer.VideoTrimmerView;
import app.dr.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class VideoEditorActivity extends BaseActivity {
	private static final String TAG = "VideoEditorActivity";
	private static final String SHARE_DIR = "share";

	LinearLayout trimmerPanel;
	VideoTrimmerView trimmerView;

	LoadingDialog progressDialog;

	/**
	 * Video being edited; replaced by the converted temp_cache.mp4 path after a successful
	 * conversion, so later cuts read the mp4.
	 */
	private String sourcePath;
	private String outputPath;

	private Activity activity;
	private ToastHelper toast;

	/**
	 * When true, onResume rebuilds the trimmer from scratch and clears the flag.
	 */
	private boolean pendingReload = false;

	/**
	 * Turns the trimmer's end position into a duration for ffmpeg; a range from 2000 to 7000 ms
	 * cuts 5000 ms starting at 2000.
	 */
	private void videoTrimEnd(final long start, final long end,
							  final String targetPath) {
		cutClip(sourcePath, start, end - start, targetPath);
	}

	private void videoTrimFail() {
		onBackPressed();
	}

	/**
	 * Removes files from earlier shares and recreates the directory before the converted and
	 * trimmed outputs are written there; an IOException is only printed.
	 */
	private void prepareShareDir() {
		try {
			// 删除以前分享的缓存文件并重新创建分享的缓存目录
			File dir = FileUtils.getFile(getCacheDir().getAbsolutePath()
					+ File.separator + SHARE_DIR);
			FileUtils.deleteDirectory(dir);
			FileUtils.forceMkdir(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 如果是mp4格式就直接播放(非mp4请先转码)
	 */
	private void prepareVideo() {

		String ext = FilenameUtils.getExtension(sourcePath);

		// Only the extension decides; an mp4 path goes to the trimmer unchanged.
		if (ext.equalsIgnoreCase("mp4")) {
			trimmerView.setVideoUri(Uri.parse(sourcePath));
		} else {
			final String outputFile = getCacheDir().getAbsolutePath()
					+ File.separator + SHARE_DIR + "/temp_cache.mp4";

			// The trimmer gets no video until the conversion succeeds; on failure only a toast
			// appears.
			runFfmpeg(sourcePath, outputFile, new FfmpegListener() {
				@Override
				public void onFailure(String output) {
					Log.d(TAG, "SUCCESS with output : " + output);
					showToast(getString(R.string.video_process_failed));
				}

				@Override
				public void onFinish() {
					Log.d(TAG, "onFinish");
					dismissProgressDialog();
				}

				@Override
				public void onProgress(String progress) {
					Log.d(TAG, "onProgress ffmpeg:" + progress);
				}

				@Override
				public void onStart() {
					Log.d(TAG, "onStart");
					showProgressDialog(null);
				}

				@Override
				public void onSuccess(String output) {
					Log.d(TAG, "SUCCESS with output : " + output);
					sourcePath = outputFile;
					// trimmerView is null once the screen was destroyed during the conversion.
					if (trimmerView != null) {
						trimmerView.setVideoUri(Uri.parse(sourcePath));
					}
				}
			});
		}
	}

	/**
	 * Streams are copied without re-encoding, except audio from a .mov source, which is encoded to
	 * aac; the codec is chosen from sourcePath, not from src, and -y lets ffmpeg overwrite an
	 * existing output.
	 */
	private void runFfmpeg(String src, String dest, FfmpegListener callback) {
		String ext = FilenameUtils.getExtension(sourcePath);
		String[] cmds = new String[]{"-i", src, "-vcodec", "copy", "-acodec",
				ext.equalsIgnoreCase("mov") ? "aac" : "copy", dest, "-y"};


		FfmpegExecutor.execute(cmds, callback);
	}

	/**
	 * 缓存，退出时暂停
	 */
	private void saveTrimmerState() {
		// Pauses playback and asks the view to keep its state for the next resume.
		if (trimmerView != null) {
			trimmerView.pause();
			trimmerView.setRestoreState(true);
		}
	}

	private void destroyTrimmer() {
		if (trimmerView != null) {
			trimmerView.pause();
			trimmerView.release();

			trimmerPanel.removeView(trimmerView);
			trimmerView = null;
		}
	}

	/**
	 * 重新创建trimmerView,恢复至刚进入编辑时时间
	 */
	private void createTrimmer() {
		// Releases any existing view first, so only one trimmer is attached to the panel.
		destroyTrimmer();

		TrimConfig config = new TrimConfig();
		config.configure(activity, 15, 10, true);
		trimmerView = new VideoTrimmerView(activity, config);

		trimmerPanel.addView(trimmerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		trimmerView.setOnTrimVideoListener(new OnTrimVideoListener() {
			@Override
			public void onTrim(long startMs, long endMs) {
				videoTrimEnd(startMs, endMs, outputPath);
			}

			@Override
			public void onCancel() {
				videoTrimFail();
			}
		});

		prepareVideo();
	}

	private void resumeTrimmer() {
		if (trimmerView != null) {
			trimmerView.resume();
		}
	}

	private void cutClip(final String filePath, final long startMillis,
						 final long durationMillis, final String targetPath) {
		String ext = FilenameUtils.getExtension(sourcePath);
		// Locale.US keeps a dot as the decimal separator, so 2500 ms becomes "2.500000"; after a
		// .mov was converted, sourcePath ends in mp4, so audio is copied here.
		String[] cmds = new String[]{"-ss",
				String.format(Locale.US, "%f", startMillis / 1000.0f), "-t",
				String.format(Locale.US, "%f", durationMillis / 1000.0f), "-i",
				filePath, "-vcodec", "copy", "-acodec",
				ext.equalsIgnoreCase("mov") ? "aac" : "copy", targetPath, "-y"};
		Log.d(TAG, "CMD:" + Arrays.toString(cmds));

		FfmpegExecutor.execute(cmds, new FfmpegListener() {
			@Override
			public void onFailure(String output) {
				Log.d(TAG, "SUCCESS with output : " + output);
				showToast(getString(R.string.cut_failed));
			}

			@Override
			public void onFinish() {
				Log.d(TAG, "onFinish");
				dismissProgressDialog();
			}

			@Override
			public void onProgress(String progress) {
				Log.d(TAG, "onProgress ffmpeg:" + progress);
			}

			@Override
			public void onStart() {
				Log.d(TAG, "onStart");
				showProgressDialog(getString(R.string.cutting));
			}

			@Override
			public void onSuccess(String output) {
				Log.d(TAG, "SUCCESS with output : " + output);
				showToast(getString(R.string.cut_succeed));
				openShare();
			}
		});
	}

	/**
	 * Passes the output path, not the source, to ShareMediaActivity, and finishes this screen so
	 * going back does not return to the editor.
	 */
	private void openShare() {
		Intent intent = new Intent(activity, ShareMediaActivity.class);
		intent.putExtra("TRIMMED_VIDEO_URL", outputPath);
		startActivity(intent);

		finish();
	}

	/**
	 * shows the loading dialog with the given message.
	 */
	private void showProgressDialog(String message) {
		// The dialog is created once and reused; the conversion passes a null message.
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}

		progressDialog.setMessage(message);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private String getDirectSharePath() {
		String path = getIntent().getStringExtra("DIRECT_SHARE_VIDEO");
		// Null when the extra is missing or names no existing file; onCreate then shows a toast
		// and finishes before any layout is set.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return path;
	}

	private void showToast(final String message) {
		// Cancels the previous toast so quick successive messages replace each other instead of
		// queueing.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = ToastHelper.createFromText(VideoEditorActivity.this, message,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Also reached from the trimmer's cancel callback through videoTrimFail; both paths leave with
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		sourcePath = getDirectSharePath();
		if (sourcePath == null) {
			showToast(getString(R.string.file_not_exists));
			finish();
			return;
		}

		prepareShareDir();

		// 保存分享结果video的缓存路径
		outputPath = getCacheDir().getAbsolutePath() + File.separator
				+ SHARE_DIR
				+ "/sns_result.mp4";

		setContentView(R.layout.activity_video_trim);
		trimmerPanel = findViewById(R.id.trimmer_view_panel);

		createTrimmer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeTrimmer();

		if (pendingReload) {
			createTrimmer();
			pendingReload = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveTrimmerState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing trimmerView here lets a conversion that finishes later skip setting the video.
		destroyTrimmer();
	}
}
