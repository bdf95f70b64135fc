/*
 * Drives the device settings screen: it shows each setting the connected device reports, lets the
 * user pick a new value in a dialog, and sends that value through one CameraSettingsApi instance.
 * Displayed values come from static fields on DeviceConnector, read in initViews, which runs again
 * after every command reply and every free-space reply. A row click goes from onClick to a
 * show...Picker method, whose dialog hands the chosen index to a Picker class; that class sends
 * the command with a matching Saver, an OperationCallback that writes the new value back to
 * DeviceConnector before the views are rebuilt on the UI thread. Wi-Fi changes and factory reset
 * end in a reconnect prompt that cannot be cancelled, and the SD card text combines the device
 * reply with a total cached in SharedPreferences.
 */
package com.quarero.app.novatek_wh.eyes.setting.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dr.novatek.wh.R;

import app.camera.api.CameraSettingsApi;
import app.config.AppConstants;
import app.core.activity.BaseDialogActivity;
import app.core.activity.DrHelper;
import app.device.net.ResultCallback;
import app.dr.util.DateUtil;
import app.dr.util.HomePauseHelper;
import app.dr.util.StorageUtil;
import app.net.DeviceConnector;
import dvr.protocol.response.BaseResponse;
import dvr.protocol.response.StatusListResponse;
import dvr.protocol.response.ValueResponse;
import ui.dialog.MessageDialog;

import java.util.List;

/**
 * One instance holds the bound row views, the presenter and the storage text; every nested Picker
 * and Saver class reaches back into it for options, the loading state and the presenter.
 */
public class SettingsActivity extends BaseDialogActivity {

	/**
	 * Value text views, one per settings row; bindViews fills these fields from the layout, and
	 * initViews writes their text, so bindViews must run first.
	 */
	public TextView wifiSsidNowText;
	public TextView videoResolutionText;
	public TextView photoResolutionText;
	public TextView gsensorText;
	public TextView loopRecordText;
	public TextView parkGuardFpsText;
	public TextView parkGuardTimeText;
	public TextView movieParkText;
	public TextView soundIndicatorText;
	public TextView moveObserveText;
	public TextView wdrText;
	public TextView upsideDownText;
	public TextView volumeText;
	public TextView voiceRecText;
	public TextView adasText;
	/**
	 * Value views for the rows keyed "_6010" to "_6014"; the titles of these rows are not fixed
	 * strings but are set into the label views below by localizeValue with the same key.
	 */
	public TextView item6010Text;
	public TextView item6011Text;
	public TextView item6012Text;
	public TextView item6013Text;
	public TextView item6014Text;
	public TextView label6010Text;
	public TextView label6011Text;
	public TextView label6012Text;
	public TextView label6013Text;
	public TextView label6014Text;
	public TextView crossLinesText;
	public TextView autoRecordText;
	public TextView timeWatermarkText;
	public TextView soundPromptText;
	public TextView storageInfoText;
	public TextView versionText;

	/**
	 * Assigned in onCreate after super.onCreate; the lifecycle and back-key methods null-check it
	 * before use.
	 */
	public HomePauseHelper playbackController;
	/**
	 * Non-null exactly while registered with LocalBroadcastManager; registerHomeReceiver and
	 * unregisterHomeReceiver keep that rule, which prevents registering twice.
	 */
	public BroadcastReceiver homeReceiver;
	/**
	 * Preferences file holding the cached total SD size under "total_space"; it must be opened
	 * before loadStorageInfo runs, because the reply handler reads it.
	 */
	public SharedPreferences prefs;

	/**
	 * Single presenter for every device command from this screen, including those the nested
	 * Picker classes send through activity.presenter.
	 */
	public CameraSettingsApi presenter = new CameraSettingsApi();
	/**
	 * Storage text shown by initViews; it stays at this placeholder until the first free-space
	 * reply arrives, and a failed query leaves whatever text was there before.
	 */
	public String spaceInfo = "...";

	/**
	 * Rebuilds every row from device state and is called again after each command reply and each
	 * free-space reply, so it must stay repeatable. Each value comes from a DeviceConnector static
	 * field, passed with its key to getSettingValue; the five "_60xx" rows also get their titles
	 * from localizeValue.
	 */
	@Override
	public void initViews() {
		// Replies can arrive after the screen has started closing; view updates are skipped then.
		if (isFinishing()) {
			return;
		}

		// Without a status list from the device nothing is updated, and every text view keeps what
		// it already held, from the layout or an earlier call.
		StatusListResponse device = DeviceConnector.deviceInfo;
		if (device == null) {
			return;
		}
		// The snapshot is merged before any getSettingValue call below, so those lookups see the
		// latest device reply.
		if (device.snapshot != null) {
			settingsStore.merge(device.snapshot);
		}

		// Hiding runs first and is one-way: hideRowIfEmpty only ever sets GONE, so a row hidden
		// once stays hidden for the life of this screen even if a later reply fills its value.
		hideUnsupportedRows();

		// SSID and firmware version are shown as stored, without going through getSettingValue.
		wifiSsidNowText.setText(DeviceConnector.dvrSsid);
		videoResolutionText.setText(getSettingValue("video_resolution", DeviceConnector.videoResolution));
		photoResolutionText.setText(getSettingValue("photo_resolution", DeviceConnector.photoResolution));
		gsensorText.setText(getSettingValue("gsensor", DeviceConnector.gsensor));
		loopRecordText.setText(getSettingValue("looping_video", DeviceConnector.loopingVideo));
		parkGuardFpsText.setText(getSettingValue("park_guard_fps", DeviceConnector.parkGuardFps));
		parkGuardTimeText.setText(getSettingValue("park_guard_time", DeviceConnector.parkGuardTime));
		movieParkText.setText(getSettingValue("movie_park", DeviceConnector.moviePark));
		soundIndicatorText.setText(getSettingValue("sound_indicator", DeviceConnector.soundIndicator));
		moveObserveText.setText(getSettingValue("move_observe", DeviceConnector.moveObserve));
		wdrText.setText(getSettingValue("wdr", DeviceConnector.wdr));
		upsideDownText.setText(getSettingValue("upside_down", DeviceConnector.upsideDown));
		volumeText.setText(getSettingValue("volume", DeviceConnector.volume));
		voiceRecText.setText(getSettingValue("voice_rec", DeviceConnector.voiceRec));
		adasText.setText(getSettingValue("adas", DeviceConnector.adas));
		item6010Text.setText(getSettingValue("_6010", DeviceConnector.item6010));
		item6011Text.setText(getSettingValue("_6011", DeviceConnector.item6011));
		item6012Text.setText(getSettingValue("_6012", DeviceConnector.item6012));
		item6013Text.setText(getSettingValue("_6013", DeviceConnector.item6013));
		item6014Text.setText(getSettingValue("_6014", DeviceConnector.item6014));
		// The titles for these keys are not in the layout; they are computed from the key, the
		// same way the picker dialog titles for these rows are.
		label6010Text.setText(localizeValue("_6010"));
		label6011Text.setText(localizeValue("_6011"));
		label6012Text.setText(localizeValue("_6012"));
		label6013Text.setText(localizeValue("_6013"));
		label6014Text.setText(localizeValue("_6014"));
		crossLinesText.setText(getSettingValue("cross_lines", DeviceConnector.crossLine));
		autoRecordText.setText(getSettingValue("record_mode", DeviceConnector.recordMode));
		timeWatermarkText.setText(getSettingValue("timestamp", DeviceConnector.timestamp));
		soundPromptText.setText(getSettingValue("sound_prompt", DeviceConnector.soundPrompt));
		// spaceInfo is set by loadStorageInfo; this line only shows the latest copy.
		storageInfoText.setText(spaceInfo);
		versionText.setText(DeviceConnector.dvrVersion);
	}

	/**
	 * Goes through onBackPressed so the playback helper is disabled the same way as for the
	 * hardware back key.
	 */
	public void clickBack(View v) {
		onBackPressed();
	}

	/**
	 * Shows the loading state, then asks the device to sync its time; the default
	 * OperationCallback refreshes, rebuilds the views and shows the success or failure toast.
	 */
	public final void syncTime() {
		showSettingsLoading();
		presenter.syncTime(new OperationCallback());
	}

	/**
	 * The input dialog is pre-filled with the SSID currently displayed, read from the view rather
	 * than from DeviceConnector.
	 */
	public final void showWifiSsidDialog() {
		showInputDialog(
				getString(R.string.setting_wifi_ssid_novatek),
				wifiSsidNowText.getText().toString(),
				getString(R.string.setting_wifi_ssid_hit),
				new InputCallback() {
					@Override
					public void onConfirm(DialogInterface dialog, String text) {
						dialog.dismiss();
						showSettingsLoading();
						// On success this onSuccess hook opens the Wi-Fi reconnect notice first;
						// initViews and the success toast follow, because this callback keeps
						// showResultToast at true.
						presenter.setWifiSsid(text, new OperationCallback() {
							@Override
							public void onSuccess() {
								showReconnectDialog(false);
							}
						});
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Same flow as the SSID dialog, but the field starts empty with a hint and the text is sent as
	 * the new password; success opens the same Wi-Fi reconnect notice.
	 */
	public final void showWifiPasswordDialog() {
		showPasswordDialog(
				getString(R.string.setting_wifi_pwd_novatek),
				getString(R.string.setting_input_new_pwd),
				new InputCallback() {
					@Override
					public void onConfirm(DialogInterface dialog, String text) {
						dialog.dismiss();
						showSettingsLoading();
						presenter.setWifiPassword(text, new OperationCallback() {
							@Override
							public void onSuccess() {
								showReconnectDialog(false);
							}
						});
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Every picker follows this pattern: labels come from getOptions, the preselected item is
	 * found by matching the row's displayed text, and the chosen position is resolved again
	 * through getOptionValues in the Picker class.
	 */
	public final void showVideoResolutionPicker() {
		List<String> options = getOptions("video_resolution");
		// No options for the key means no dialog at all; the click is ignored without any message.
		if (options.size() == 0) {
			return;
		}
		// indexOf compares exact strings, so if the displayed text is not among the labels this is
		// -1, and -1 is what the dialog gets as its checked item.
		int checkedItem = options.indexOf(videoResolutionText.getText().toString());
		// A new picker is built for each dialog, holding this activity so it can reach the option
		// values and the presenter when the user picks.
		showRadioDialog(getString(R.string.setting_dialog_video_resolution), options, checkedItem, new VideoResolutionPicker(this));
	}

	/**
	 * Same pattern as the video resolution picker, on the "gsensor" key and its row.
	 */
	public final void showGsensorPicker() {
		List<String> options = getOptions("gsensor");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(gsensorText.getText().toString());
		showRadioDialog(getString(R.string.setting_gsensor_novatek), options, checkedItem, new GsensorPicker(this));
	}

	/**
	 * Same pattern, on the "photo_resolution" key.
	 */
	public final void showPhotoResolutionPicker() {
		List<String> options = getOptions("photo_resolution");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(photoResolutionText.getText().toString());
		showRadioDialog(getString(R.string.setting_photo_novatek), options, checkedItem, new PhotoResolutionPicker(this));
	}

	/**
	 * Same pattern, on the "looping_video" key; the row is the loop record row.
	 */
	public final void showLoopRecordPicker() {
		List<String> options = getOptions("looping_video");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(loopRecordText.getText().toString());
		showRadioDialog(getString(R.string.setting_record_loop_novatek), options, checkedItem, new LoopRecordPicker(this));
	}

	/**
	 * The parking rows below may be hidden by hideUnsupportedRows, in which case this method is
	 * never reached from a click.
	 */
	public final void showParkGuardFpsPicker() {
		List<String> options = getOptions("park_guard_fps");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(parkGuardFpsText.getText().toString());
		showRadioDialog(getString(R.string.setting_park_guard_fps), options, checkedItem, new ParkGuardFpsPicker(this));
	}

	public final void showParkGuardTimePicker() {
		List<String> options = getOptions("park_guard_time");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(parkGuardTimeText.getText().toString());
		showRadioDialog(getString(R.string.setting_park_guard_time), options, checkedItem, new ParkGuardTimePicker(this));
	}

	public final void showMovieParkPicker() {
		List<String> options = getOptions("movie_park");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(movieParkText.getText().toString());
		showRadioDialog(getString(R.string.setting_movie_park), options, checkedItem, new MovieParkPicker(this));
	}

	/**
	 * Same pattern, on the "sound_indicator" key.
	 */
	public final void showSoundIndicatorPicker() {
		List<String> options = getOptions("sound_indicator");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(soundIndicatorText.getText().toString());
		showRadioDialog(getString(R.string.setting_sound_indicator), options, checkedItem, new SoundIndicatorPicker(this));
	}

	public final void showMoveObservePicker() {
		List<String> options = getOptions("move_observe");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(moveObserveText.getText().toString());
		showRadioDialog(getString(R.string.setting_motion_detect), options, checkedItem, new MoveObservePicker(this));
	}

	public final void showWdrPicker() {
		List<String> options = getOptions("wdr");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(wdrText.getText().toString());
		showRadioDialog(getString(R.string.setting_wdr), options, checkedItem, new WdrPicker(this));
	}

	/**
	 * Same pattern, on the "upside_down" key.
	 */
	public final void showUpsideDownPicker() {
		List<String> options = getOptions("upside_down");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(upsideDownText.getText().toString());
		showRadioDialog(getString(R.string.setting_upside_down), options, checkedItem, new UpsideDownPicker(this));
	}

	public final void showVolumePicker() {
		List<String> options = getOptions("volume");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(volumeText.getText().toString());
		showRadioDialog(getString(R.string.setting_volume), options, checkedItem, new VolumePicker(this));
	}

	public final void showVoiceRecPicker() {
		List<String> options = getOptions("voice_rec");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(voiceRecText.getText().toString());
		showRadioDialog(getString(R.string.setting_voice_rec), options, checkedItem, new VoiceRecPicker(this));
	}

	public final void showAdasPicker() {
		List<String> options = getOptions("adas");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(adasText.getText().toString());
		showRadioDialog(getString(R.string.setting_adas), options, checkedItem, new AdasPicker(this));
	}

	/**
	 * For the "_60xx" keys the dialog title is computed by localizeValue, matching the label view
	 * that initViews fills.
	 */
	public final void showItem6010Picker() {
		List<String> options = getOptions("_6010");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(item6010Text.getText().toString());
		showRadioDialog(localizeValue("_6010"), options, checkedItem, new Item6010Picker(this));
	}

	public final void showItem6011Picker() {
		List<String> options = getOptions("_6011");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(item6011Text.getText().toString());
		showRadioDialog(localizeValue("_6011"), options, checkedItem, new Item6011Picker(this));
	}

	public final void showItem6012Picker() {
		List<String> options = getOptions("_6012");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(item6012Text.getText().toString());
		showRadioDialog(localizeValue("_6012"), options, checkedItem, new Item6012Picker(this));
	}

	public final void showItem6013Picker() {
		List<String> options = getOptions("_6013");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(item6013Text.getText().toString());
		showRadioDialog(localizeValue("_6013"), options, checkedItem, new Item6013Picker(this));
	}

	public final void showItem6014Picker() {
		List<String> options = getOptions("_6014");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(item6014Text.getText().toString());
		showRadioDialog(localizeValue("_6014"), options, checkedItem, new Item6014Picker(this));
	}

	/**
	 * Cross lines follows the same pattern, but its row is never hidden by hideUnsupportedRows.
	 */
	public final void showCrossLinesPicker() {
		List<String> options = getOptions("cross_lines");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(crossLinesText.getText().toString());
		showRadioDialog(getString(R.string.setting_item_cross_lines), options, checkedItem, new CrossLinesPicker(this));
	}

	/**
	 * The "record_mode" key backs the row shown as auto record, so the preselection reads
	 * autoRecordText.
	 */
	public final void showRecordModePicker() {
		List<String> options = getOptions("record_mode");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(autoRecordText.getText().toString());
		showRadioDialog(getString(R.string.setting_auto_record), options, checkedItem, new RecordModePicker(this));
	}

	/**
	 * The "timestamp" key backs the time watermark row.
	 */
	public final void showTimestampPicker() {
		List<String> options = getOptions("timestamp");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(timeWatermarkText.getText().toString());
		showRadioDialog(getString(R.string.setting_time_watermark), options, checkedItem, new TimestampPicker(this));
	}

	public final void showSoundPromptPicker() {
		List<String> options = getOptions("sound_prompt");
		if (options.size() == 0) {
			return;
		}
		int checkedItem = options.indexOf(soundPromptText.getText().toString());
		showRadioDialog(getString(R.string.setting_sound_prompt), options, checkedItem, new SoundPromptPicker(this));
	}

	/**
	 * Reached from the storage row. This variant passes false to turn off the generic toasts:
	 * success shows none, and failure shows the format-specific message instead.
	 */
	public final void showSdFormatConfirm() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage(R.string.calibration_storage_will_foramt_sdcard);
		builder.setCancelButton(R.string.dialog_cancel, null);
		builder.setConfirmButton(R.string.formate,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showSettingsLoading();
						dialog.dismiss();
						presenter.formatSdCard(new OperationCallback(false) {
							@Override
							public void onFailure() {
								showToast(getString(R.string.format_failed));
							}

							@Override
							public void onSuccess() {
								// true stores the fresh size as the cached total, so after a
								// format both halves of the storage text come from this reply.
								loadStorageInfo(true);
							}
						});
					}
				});
		builder.show();
	}

	/**
	 * Reached from the format row. Unlike showSdFormatConfirm it keeps the default toasts, so the
	 * user sees the generic success or failure text.
	 */
	public final void showFormatDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage(R.string.setting_format_message);
		builder.setCancelButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setConfirmButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showSettingsLoading();
						// No onFailure override here; the generic failure toast from
						// OperationCallback is the only feedback.
						presenter.formatSdCard(new OperationCallback() {
							@Override
							public void onSuccess() {
								loadStorageInfo(true);
							}
						});
					}
				});
		builder.build().show();
	}

	/**
	 * Asks for confirmation before resetting; cancel only dismisses.
	 */
	public final void showFactoryResetDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage(R.string.setting_reset_message);
		builder.setCancelButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSettingsLoading();
				// The result toast is turned off here. On success, the reconnect dialog takes the
				// place of the toast; on failure, the failure toast is shown here.
				presenter.factoryReset(new OperationCallback(false) {
					@Override
					public void onSuccess() {
						showReconnectDialog(true);
					}

					@Override
					public void onFailure() {
						showToast(getString(R.string.set_fail));
					}
				});
				// The dialog is dismissed after the request is sent, while the other confirm
				// handlers dismiss first; the reply goes to the callback either way.
				dialog.dismiss();
			}
		});
		builder.build().show();
	}

	/**
	 * resetCamera only picks the notice text: true after a factory reset, false after a Wi-Fi name
	 * or password change.
	 */
	public final void showReconnectDialog(boolean resetCamera) {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage(resetCamera ? R.string.setting_reset_reconnect_notice : R.string.setting_wifi_reconnect_notice);
		builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showSettingsLoading();
				// This plain ResultCallback does not post to the UI thread and shows no toast; it
				// only ends the device link and schedules a refresh.
				presenter.reconnectWifi(new ResultCallback<BaseResponse>() {
					@Override
					public void onSuccess(BaseResponse resultResponse) {
						// Success and error take the same path, so the app drops its connection
						// even when the reconnect command reports an error.
						DeviceConnector.disconnect();
						refreshDelayed();
					}

					@Override
					public void onError(int code, String message) {
						DeviceConnector.disconnect();
						refreshDelayed();
					}
				});
			}
		});
		Dialog dialog = builder.build();
		// Not cancelable: the back key and touches outside cannot close it, so the user must press
		// OK, which triggers the reconnect.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Falls back to the 'unknown' string when no total was ever stored; that string then becomes
	 * the second half of the storage text.
	 */
	public final String getTotalSpace() {
		return prefs.getString("total_space", getString(R.string.unknown));
	}

	/**
	 * apply writes to disk in the background but updates the in-memory preferences at once, so
	 * getTotalSpace in the same reply handler already reads this value.
	 */
	public final void saveTotalSpace(String total) {
		prefs.edit().putString("total_space", total).apply();
	}

	/**
	 * Queries free space and rebuilds the storage text. storeTotal is true only from the two
	 * format paths after success; the call from onCreate passes false so the cached total is left
	 * alone.
	 */
	public final void loadStorageInfo(final boolean storeTotal) {
		presenter.getFreeSpace(new ResultCallback<ValueResponse>() {
			@Override
			public void onSuccess(ValueResponse data) {
				// The reply's valueText is parsed into a size and formatted again, so the text
				// shown uses StorageUtil's formatting rather than the raw reply.
				String total = StorageUtil.formatSize(StorageUtil.parseSize(data.valueText));
				// Stored before the isFinishing check, so the cache is updated even if the screen
				// is closing.
				if (storeTotal) {
					saveTotalSpace(total);
				}

				// Only display work follows, which has no use once the screen is finishing.
				if (isFinishing()) {
					return;
				}

				String cachedTotal = getTotalSpace();
				// The display text has the form "<formatted valueText>/<cached total>". Just after a
				// format, both halves are the same string. If nothing was ever cached, the second
				// half is the 'unknown' text.
				String combinedInfo = total + "/" + cachedTotal;
				// When no SD card is inserted, the error text is shown instead of
				// the sizes. The reply's own value is then not displayed.
				spaceInfo = DeviceConnector.isCardInserted() ? combinedInfo : getString(R.string.no_sdcard_or_error);

				// initViews writes to views, so it is posted with runOnUiThread rather than run
				// directly from the reply handler.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the screen can close between posting and running.
						if (!isFinishing()) {
							initViews();
						}
					}
				});
			}

			// Errors are ignored: spaceInfo and the cached total keep their old values and no view
			// is refreshed.
			@Override
			public void onError(int code, String message) {
			}
		});
	}

	// Result of a device command: hides the loading state, runs the success or failure hook,
	// refreshes the views and optionally shows a result toast.
	public class OperationCallback extends ResultCallback<BaseResponse> {
		/**
		 * Read when a runnable runs, not when it is built, so the value set by the one-argument
		 * constructor is the one used even though this initializer runs first.
		 */
		public boolean showResultToast = true;

		/**
		 * Default form: the generic success or failure toast is shown after the hooks run.
		 */
		public OperationCallback() {
			super(BaseResponse.class, false);
		}

		/**
		 * Pass false when a hook shows its own message or a follow-up dialog, so the generic toast
		 * does not appear as well.
		 */
		public OperationCallback(boolean showResult) {
			super(BaseResponse.class, false);
			showResultToast = showResult;
		}

		/**
		 * Replies are handed to runOnUiThread because the runnables call hooks that touch views
		 * and dialogs.
		 */
		@Override
		public void onSuccess(BaseResponse resultResponse) {
			runOnUiThread(successRunnable);
		}

		@Override
		public void onError(int code, String msg) {
			runOnUiThread(failureRunnable);
		}

		/**
		 * Hook for subclasses, run on the UI thread before initViews; the Saver classes override
		 * it to write the chosen value into DeviceConnector.
		 */
		public void onSuccess() {
		}

		/**
		 * Failure hook, also run before initViews; only showSdFormatConfirm and
		 * showFactoryResetDialog override it.
		 */
		public void onFailure() {
		}

		/**
		 * Order matters: the onSuccess hook writes shared state before initViews reads it, and the
		 * toast is shown last.
		 */
		public Runnable successRunnable = new Runnable() {
			@Override
			public void run() {
				refreshDelayed();
				onSuccess();
				initViews();
				if (showResultToast) {
					showToast(getString(R.string.set_success));
				}
			}
		};

		/**
		 * Same order on failure; the Saver classes do not override onFailure, so DeviceConnector
		 * keeps its old value and initViews redraws the row with it.
		 */
		public Runnable failureRunnable = new Runnable() {
			@Override
			public void run() {
				refreshDelayed();
				onFailure();
				initViews();
				if (showResultToast) {
					showToast(getString(R.string.set_fail));
				}
			}
		};

	}

	/**
	 * Dispatches each row click to its handler by view id. Each of the 30 rows registered in
	 * bindViews has a branch here; any other id falls through and does nothing.
	 */
	@Override
	public void onClick(View v) {
		// Clicks that DateUtil.isFastClick flags are dropped before the id is even read.
		if (DateUtil.isFastClick())
			return;
		int id = v.getId();
		if (id == R.id.rl_switch_device) {
			showSwitchDeviceDialog();
			return;
		}
		if (id == R.id.rl_sync_time) {
			syncTime();
			return;
		}
		if (id == R.id.rl_wifi_ssid) {
			showWifiSsidDialog();
			return;
		}
		if (id == R.id.rl_wifi_pwd) {
			showWifiPasswordDialog();
			return;
		}
		if (id == R.id.rl_video_Resolution) {
			showVideoResolutionPicker();
			return;
		}
		if (id == R.id.rl_photo_Resolution) {
			showPhotoResolutionPicker();
			return;
		}
		if (id == R.id.rl_gsensor) {
			showGsensorPicker();
			return;
		}
		if (id == R.id.rl_record_loop) {
			showLoopRecordPicker();
			return;
		}
		if (id == R.id.rl_movie_park) {
			showMovieParkPicker();
			return;
		}
		if (id == R.id.rl_sound_indicator) {
			showSoundIndicatorPicker();
			return;
		}
		if (id == R.id.rl_move_observe) {
			showMoveObservePicker();
			return;
		}
		if (id == R.id.rl_wdr) {
			showWdrPicker();
			return;
		}
		if (id == R.id.rl_auto_record) {
			showRecordModePicker();
			return;
		}
		if (id == R.id.rl_time_watermark) {
			showTimestampPicker();
			return;
		}
		// The storage row and the format row both format the SD card, through different dialogs
		// with different messages and toasts.
		if (id == R.id.rl_storage_info) {
			showSdFormatConfirm();
			return;
		}
		if (id == R.id.rl_format) {
			showFormatDialog();
			return;
		}
		if (id == R.id.rl_factory_reset) {
			showFactoryResetDialog();
			return;
		}
		if (id == R.id.rl_park_guard_fps) {
			showParkGuardFpsPicker();
			return;
		}
		if (id == R.id.rl_park_guard_time) {
			showParkGuardTimePicker();
			return;
		}
		if (id == R.id.rl_sound_prompt) {
			showSoundPromptPicker();
			return;
		}
		if (id == R.id.rl_cross_lines) {
			showCrossLinesPicker();
			return;
		}
		if (id == R.id.rl_upside_down) {
			showUpsideDownPicker();
			return;
		}
		if (id == R.id.rl_volume) {
			showVolumePicker();
			return;
		}
		if (id == R.id.rl_voice_rec) {
			showVoiceRecPicker();
			return;
		}
		if (id == R.id.rl_adas) {
			showAdasPicker();
			return;
		}
		if (id == R.id.rl_6010) {
			showItem6010Picker();
			return;
		}
		if (id == R.id.rl_6011) {
			showItem6011Picker();
			return;
		}
		if (id == R.id.rl_6012) {
			showItem6012Picker();
			return;
		}
		if (id == R.id.rl_6013) {
			showItem6013Picker();
			return;
		}
		if (id == R.id.rl_6014) {
			showItem6014Picker();
			return;
		}

	}

	/**
	 * Order matters: the layout must exist before bindViews, prefs before loadStorageInfo whose
	 * reply reads them, and the view fields are assigned before super.onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.settings_activity);
		// The file name carries the app name, so each app build keeps its own cached total.
		prefs = getSharedPreferences("sd_space_" + AppConstants.appName, MODE_PRIVATE);
		bindViews();
		// false: opening the screen must not overwrite the cached total, which is only refreshed
		// after a format.
		loadStorageInfo(false);
		super.onCreate(savedInstanceState);

		// The helper is created before the receiver is registered; the receiver uses the helper
		// without a null check, so this order must be kept.
		playbackController = HomePauseHelper.of(this);
		registerHomeReceiver();

	}

	/**
	 * The click list here and the id checks in onClick must stay in step: a row added here without
	 * a branch in onClick does nothing when tapped.
	 */
	public final void bindViews() {
		setClickListeners(findViewById(R.id.rl_switch_device), findViewById(R.id.rl_sync_time), findViewById(R.id.rl_wifi_ssid),
				findViewById(R.id.rl_wifi_pwd), findViewById(R.id.rl_video_Resolution), findViewById(R.id.rl_photo_Resolution),
				findViewById(R.id.rl_gsensor), findViewById(R.id.rl_record_loop), findViewById(R.id.rl_park_guard_fps),
				findViewById(R.id.rl_park_guard_time), findViewById(R.id.rl_movie_park), findViewById(R.id.rl_upside_down),
				findViewById(R.id.rl_volume), findViewById(R.id.rl_voice_rec), findViewById(R.id.rl_adas), findViewById(R.id.rl_6010),
				findViewById(R.id.rl_6011), findViewById(R.id.rl_6012), findViewById(R.id.rl_6013), findViewById(R.id.rl_6014),
				findViewById(R.id.rl_cross_lines), findViewById(R.id.rl_sound_indicator), findViewById(R.id.rl_wdr),
				findViewById(R.id.rl_auto_record), findViewById(R.id.rl_move_observe), findViewById(R.id.rl_time_watermark),
				findViewById(R.id.rl_sound_prompt), findViewById(R.id.rl_storage_info), findViewById(R.id.rl_format),
				findViewById(R.id.rl_factory_reset));
		// Each id must exist in settings_activity; otherwise findViewById returns null and
		// initViews fails when it sets that view's text.
		wifiSsidNowText = findViewById(R.id.tv_wifi_ssid_now);
		videoResolutionText = findViewById(R.id.tv_video_Resolution);
		photoResolutionText = findViewById(R.id.tv_photo_Resolution);
		loopRecordText = findViewById(R.id.tv_record_loop);
		parkGuardFpsText = findViewById(R.id.tv_park_guard_fps);
		parkGuardTimeText = findViewById(R.id.tv_park_guard_time);
		movieParkText = findViewById(R.id.tv_movie_park);
		gsensorText = findViewById(R.id.tv_gsensor);
		soundIndicatorText = findViewById(R.id.tv_sound_indicator);
		moveObserveText = findViewById(R.id.tv_move_observe);
		wdrText = findViewById(R.id.tv_wdr);
		upsideDownText = findViewById(R.id.tv_upside_down);
		volumeText = findViewById(R.id.tv_volume);
		voiceRecText = findViewById(R.id.tv_voice_rec);
		adasText = findViewById(R.id.tv_adas);
		item6010Text = findViewById(R.id.tv_6010);
		item6011Text = findViewById(R.id.tv_6011);
		item6012Text = findViewById(R.id.tv_6012);
		item6013Text = findViewById(R.id.tv_6013);
		item6014Text = findViewById(R.id.tv_6014);
		label6010Text = findViewById(R.id.tv_6010_label);
		label6011Text = findViewById(R.id.tv_6011_label);
		label6012Text = findViewById(R.id.tv_6012_label);
		label6013Text = findViewById(R.id.tv_6013_label);
		label6014Text = findViewById(R.id.tv_6014_label);
		crossLinesText = findViewById(R.id.tv_cross_lines);
		autoRecordText = findViewById(R.id.tv_auto_record);
		timeWatermarkText = findViewById(R.id.tv_time_watermark);
		soundPromptText = findViewById(R.id.tv_sound_prompt);
		storageInfoText = findViewById(R.id.tv_storage_info);
		versionText = findViewById(R.id.tv_version);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the receiver so no home broadcast reaches a destroyed screen.
		unregisterHomeReceiver();
	}

	/**
	 * The helper is turned off before the screen closes, as the home-broadcast path also does
	 * before finish.
	 */
	@Override
	public void onBackPressed() {
		if (playbackController != null) {
			playbackController.setEnabled(false);
		}
		super.onBackPressed();
	}

	// Closes the screen when the app is paused by the home key.
	public final void registerHomeReceiver() {
		// The null check makes repeated calls harmless; only the first one registers.
		if (homeReceiver == null) {
			homeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The screen closes only when the DrHelper callback reports active; otherwise
					// the broadcast is ignored.
					if (DrHelper.getCallback().isActive()) {
						playbackController.setEnabled(false);
						// Avoids calling finish again if a broadcast arrives while the screen is
						// already closing.
						if (!isFinishing()) {
							finish();
						}
					}
				}
			};
			// The action string must match what the sender broadcasts through
			// LocalBroadcastManager, which delivers only inside this app process.
			LocalBroadcastManager.getInstance(this).registerReceiver(homeReceiver, new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
		}
	}

	public final void unregisterHomeReceiver() {
		if (homeReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReceiver);
			// Reset to null so registerHomeReceiver can register a fresh receiver later.
			homeReceiver = null;
		}
	}

	/**
	 * Each pause is reported to the helper as a home press; onResume turns it back on.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (playbackController != null) {
			playbackController.onHomePressed();
		}
	}

	/**
	 * Re-enables the helper that onBackPressed or the home broadcast disabled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (playbackController != null) {
			playbackController.setEnabled(true);
		}
	}

	// Rows whose value the device did not report are hidden.
	public final void hideUnsupportedRows() {
		// Optional features first; a null or empty DeviceConnector value hides the row, since
		// TextUtils.isEmpty covers both.
		hideRowIfEmpty(R.id.rl_park_guard_fps, DeviceConnector.parkGuardFps);
		hideRowIfEmpty(R.id.rl_park_guard_time, DeviceConnector.parkGuardTime);
		hideRowIfEmpty(R.id.rl_movie_park, DeviceConnector.moviePark);
		hideRowIfEmpty(R.id.rl_sound_prompt, DeviceConnector.soundPrompt);
		hideRowIfEmpty(R.id.rl_move_observe, DeviceConnector.moveObserve);
		hideRowIfEmpty(R.id.rl_wdr, DeviceConnector.wdr);
		hideRowIfEmpty(R.id.rl_upside_down, DeviceConnector.upsideDown);
		hideRowIfEmpty(R.id.rl_volume, DeviceConnector.volume);
		hideRowIfEmpty(R.id.rl_voice_rec, DeviceConnector.voiceRec);
		hideRowIfEmpty(R.id.rl_adas, DeviceConnector.adas);
		hideRowIfEmpty(R.id.rl_6010, DeviceConnector.item6010);
		hideRowIfEmpty(R.id.rl_6011, DeviceConnector.item6011);
		hideRowIfEmpty(R.id.rl_6012, DeviceConnector.item6012);
		hideRowIfEmpty(R.id.rl_6013, DeviceConnector.item6013);
		hideRowIfEmpty(R.id.rl_6014, DeviceConnector.item6014);

		// Core rows follow the same rule. The cross lines, Wi-Fi, time sync, storage, format,
		// reset and device switch rows are never hidden here.
		hideRowIfEmpty(R.id.rl_video_Resolution, DeviceConnector.videoResolution);
		hideRowIfEmpty(R.id.rl_photo_Resolution, DeviceConnector.photoResolution);
		hideRowIfEmpty(R.id.rl_gsensor, DeviceConnector.gsensor);
		hideRowIfEmpty(R.id.rl_record_loop, DeviceConnector.loopingVideo);
		hideRowIfEmpty(R.id.rl_sound_indicator, DeviceConnector.soundIndicator);
		hideRowIfEmpty(R.id.rl_time_watermark, DeviceConnector.timestamp);
		hideRowIfEmpty(R.id.rl_auto_record, DeviceConnector.recordMode);
	}

	/**
	 * Hides the row with GONE so it takes no space; nothing in this class sets a row back to
	 * visible.
	 */
	public final void hideRowIfEmpty(int rowId, String value) {
		if (TextUtils.isEmpty(value)) {
			findViewById(rowId).setVisibility(View.GONE);
		}
	}

	/**
	 * A static nested class, but ChoiceCallback needs an enclosing instance, so the constructor
	 * supplies the activity through the qualified activity.super() call and keeps the same
	 * reference for onSelected.
	 */
	public static class VideoResolutionPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public VideoResolutionPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			// which indexes the label list from getOptions but is applied to this value list, so
			// both lists must share order and length.
			List<String> options = activity.getOptionValues("video_resolution");
			// A null value list sends nothing, but the dialog still closes below.
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				// The Saver receives the list and index, not the value, and looks the value up
				// again on success.
				activity.presenter.sendVideoResolution(value, new VideoResolutionSaver(this, options, which));
			}
			// Dismissed on every path, including when no command was sent.
			dialog.dismiss();
		}
	}

	/**
	 * Extends the inner OperationCallback from a static class, so it borrows the picker's activity
	 * as the enclosing instance; the default constructor keeps the generic toasts.
	 */
	public static class VideoResolutionSaver extends OperationCallback {

		/**
		 * The same list the picker sent from, and the dialog position within it.
		 */
		private final List<String> values;
		private final int index;

		public VideoResolutionSaver(VideoResolutionPicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		/**
		 * Runs on the UI thread before initViews, so initViews passes the new resolution to
		 * getSettingValue.
		 */
		@Override
		public void onSuccess() {
			DeviceConnector.videoResolution = values.get(index);
		}
	}

	/**
	 * Same structure as VideoResolutionPicker, for the gsensor row.
	 */
	public static class GsensorPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public GsensorPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("gsensor");
			if (options != null) {
				activity.showSettingsLoading();
				activity.presenter.sendGsensor(options.get(which), new GsensorSaver(this, options, which));
			}
			dialog.dismiss();
		}
	}

	public static class GsensorSaver extends OperationCallback {

		private final List<String> values;
		private final int index;

		public GsensorSaver(GsensorPicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		@Override
		public void onSuccess() {
			// Written only on success; a failed reply leaves the previous gsensor value.
			DeviceConnector.gsensor = values.get(index);
		}
	}

	/**
	 * Same structure, for the photo resolution row.
	 */
	public static class PhotoResolutionPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public PhotoResolutionPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("photo_resolution");
			if (options != null) {
				activity.showSettingsLoading();
				activity.presenter.sendPhotoResolution(options.get(which), new PhotoResolutionSaver(this, options, which));
			}
			dialog.dismiss();
		}
	}

	public static class PhotoResolutionSaver extends OperationCallback {

		private final List<String> values;
		private final int index;

		public PhotoResolutionSaver(PhotoResolutionPicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.photoResolution = values.get(index);
		}
	}

	/**
	 * Same structure, for the loop record row and the "looping_video" key.
	 */
	public static class LoopRecordPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public LoopRecordPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("looping_video");
			if (options != null) {
				activity.showSettingsLoading();
				activity.presenter.sendLoopingVideo(options.get(which), new LoopRecordSaver(this, options, which));
			}
			dialog.dismiss();
		}
	}

	public static class LoopRecordSaver extends OperationCallback {

		private final List<String> values;
		private final int index;

		public LoopRecordSaver(LoopRecordPicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.loopingVideo = values.get(index);
		}
	}

	/**
	 * Same list-and-index structure for the parking frame rate row.
	 */
	public static class ParkGuardFpsPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public ParkGuardFpsPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("park_guard_fps");
			if (options != null) {
				activity.showSettingsLoading();
				activity.presenter.sendParkGuardFps(options.get(which), new ParkGuardFpsSaver(this, options, which));
			}
			dialog.dismiss();
		}
	}

	public static class ParkGuardFpsSaver extends OperationCallback {

		private final List<String> values;
		private final int index;

		public ParkGuardFpsSaver(ParkGuardFpsPicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.parkGuardFps = values.get(index);
		}
	}

	/**
	 * Same structure for the parking time row.
	 */
	public static class ParkGuardTimePicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public ParkGuardTimePicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("park_guard_time");
			if (options != null) {
				activity.showSettingsLoading();
				activity.presenter.sendParkGuardTime(options.get(which), new ParkGuardTimeSaver(this, options, which));
			}
			dialog.dismiss();
		}
	}

	public static class ParkGuardTimeSaver extends OperationCallback {

		private final List<String> values;
		private final int index;

		public ParkGuardTimeSaver(ParkGuardTimePicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.parkGuardTime = values.get(index);
		}
	}

	/**
	 * Same structure for the "movie_park" row.
	 */
	public static class MovieParkPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public MovieParkPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("movie_park");
			if (options != null) {
				activity.showSettingsLoading();
				activity.presenter.sendMoviePark(options.get(which), new MovieParkSaver(this, options, which));
			}
			dialog.dismiss();
		}
	}

	public static class MovieParkSaver extends OperationCallback {

		private final List<String> values;
		private final int index;

		public MovieParkSaver(MovieParkPicker selectCallback, List<String> options, int i) {
			selectCallback.activity.super();
			values = options;
			index = i;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.moviePark = values.get(index);
		}
	}

	/**
	 * From here on the pickers pass the chosen value itself to the Saver instead of a list and
	 * index; the effect on success is the same.
	 */
	public static class SoundIndicatorPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public SoundIndicatorPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("sound_indicator");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendSoundIndicator(value, new SoundIndicatorSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	/**
	 * Keeps the exact string that was sent, so the value written on success is the one the device
	 * acknowledged.
	 */
	public static class SoundIndicatorSaver extends OperationCallback {

		private final String value;

		public SoundIndicatorSaver(SoundIndicatorPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.soundIndicator = value;
		}
	}

	/**
	 * Same value-passing structure for the "move_observe" row.
	 */
	public static class MoveObservePicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public MoveObservePicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("move_observe");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendMoveObserve(value, new MoveObserveSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class MoveObserveSaver extends OperationCallback {

		private final String value;

		public MoveObserveSaver(MoveObservePicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.moveObserve = value;
		}
	}

	/**
	 * Same structure for the "wdr" row.
	 */
	public static class WdrPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public WdrPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("wdr");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendWdr(value, new WdrSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class WdrSaver extends OperationCallback {

		private final String value;

		public WdrSaver(WdrPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.wdr = value;
		}
	}

	/**
	 * Same structure for the "upside_down" row.
	 */
	public static class UpsideDownPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public UpsideDownPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("upside_down");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendUpsideDown(value, new UpsideDownSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class UpsideDownSaver extends OperationCallback {

		private final String value;

		public UpsideDownSaver(UpsideDownPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.upsideDown = value;
		}
	}

	/**
	 * Same structure for the "volume" row.
	 */
	public static class VolumePicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public VolumePicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("volume");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendVolume(value, new VolumeSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class VolumeSaver extends OperationCallback {

		private final String value;

		public VolumeSaver(VolumePicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.volume = value;
		}
	}

	/**
	 * Same structure for the "voice_rec" row.
	 */
	public static class VoiceRecPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public VoiceRecPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("voice_rec");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendVoiceRec(value, new VoiceRecSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class VoiceRecSaver extends OperationCallback {

		private final String value;

		public VoiceRecSaver(VoiceRecPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.voiceRec = value;
		}
	}

	/**
	 * Same structure for the "adas" row.
	 */
	public static class AdasPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public AdasPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("adas");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendAdas(value, new AdasSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class AdasSaver extends OperationCallback {

		private final String value;

		public AdasSaver(AdasPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.adas = value;
		}
	}

	/**
	 * Same structure for the "_6010" key; across the five numbered items only the key, the
	 * presenter method and the DeviceConnector field differ.
	 */
	public static class Item6010Picker extends ChoiceCallback {

		private final SettingsActivity activity;

		public Item6010Picker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("_6010");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendCommand6010(value, new Item6010Saver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class Item6010Saver extends OperationCallback {

		private final String value;

		public Item6010Saver(Item6010Picker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.item6010 = value;
		}
	}

	/**
	 * Same structure for "_6011", sent with sendCommand6011.
	 */
	public static class Item6011Picker extends ChoiceCallback {

		private final SettingsActivity activity;

		public Item6011Picker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("_6011");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendCommand6011(value, new Item6011Saver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class Item6011Saver extends OperationCallback {

		private final String value;

		public Item6011Saver(Item6011Picker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.item6011 = value;
		}
	}

	/**
	 * Same structure for "_6012", sent with sendCommand6012.
	 */
	public static class Item6012Picker extends ChoiceCallback {

		private final SettingsActivity activity;

		public Item6012Picker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("_6012");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendCommand6012(value, new Item6012Saver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class Item6012Saver extends OperationCallback {

		private final String value;

		public Item6012Saver(Item6012Picker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.item6012 = value;
		}
	}

	/**
	 * Same structure for "_6013", sent with sendCommand6013.
	 */
	public static class Item6013Picker extends ChoiceCallback {

		private final SettingsActivity activity;

		public Item6013Picker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("_6013");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendCommand6013(value, new Item6013Saver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class Item6013Saver extends OperationCallback {

		private final String value;

		public Item6013Saver(Item6013Picker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.item6013 = value;
		}
	}

	/**
	 * Same structure for "_6014", sent with sendCommand6014.
	 */
	public static class Item6014Picker extends ChoiceCallback {

		private final SettingsActivity activity;

		public Item6014Picker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("_6014");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendCommand6014(value, new Item6014Saver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class Item6014Saver extends OperationCallback {

		private final String value;

		public Item6014Saver(Item6014Picker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.item6014 = value;
		}
	}

	/**
	 * Cross lines is sent through saveCrossLines rather than a send method, but its reply is
	 * handled like the rest.
	 */
	public static class CrossLinesPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public CrossLinesPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("cross_lines");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.saveCrossLines(value, new CrossLinesSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class CrossLinesSaver extends OperationCallback {

		private final String value;

		public CrossLinesSaver(CrossLinesPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			// The field here is crossLine, which initViews reads under the "cross_lines" key.
			DeviceConnector.crossLine = value;
		}
	}

	/**
	 * Record mode backs the row shown as auto record; its value appears in autoRecordText.
	 */
	public static class RecordModePicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public RecordModePicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("record_mode");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendRecordMode(value, new RecordModeSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class RecordModeSaver extends OperationCallback {

		private final String value;

		public RecordModeSaver(RecordModePicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.recordMode = value;
		}
	}

	/**
	 * Timestamp backs the time watermark row and is sent through setTimestamp.
	 */
	public static class TimestampPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public TimestampPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("timestamp");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.setTimestamp(value, new TimestampSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class TimestampSaver extends OperationCallback {

		private final String value;

		public TimestampSaver(TimestampPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		@Override
		public void onSuccess() {
			DeviceConnector.timestamp = value;
		}
	}

	/**
	 * Same structure for the "sound_prompt" row.
	 */
	public static class SoundPromptPicker extends ChoiceCallback {

		private final SettingsActivity activity;

		public SoundPromptPicker(SettingsActivity activity) {
			activity.super();
			this.activity = activity;
		}

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			List<String> options = activity.getOptionValues("sound_prompt");
			if (options != null) {
				activity.showSettingsLoading();
				String value = options.get(which);
				activity.presenter.sendSoundPrompt(value, new SoundPromptSaver(this, value));
			}
			dialog.dismiss();
		}
	}

	public static class SoundPromptSaver extends OperationCallback {

		private final String value;

		public SoundPromptSaver(SoundPromptPicker selectCallback, String value) {
			selectCallback.activity.super();
			this.value = value;
		}

		/**
		 * Also feeds hideUnsupportedRows, which reads soundPrompt to decide whether this row is
		 * hidden.
		 */
		@Override
		public void onSuccess() {
			DeviceConnector.soundPrompt = value;
		}
	}

}
