/*
 * Base activity for settings screens that reads setting names, texts and ids from a SettingsLoader
 * store and shows loading, input, password, radio and switch-device dialogs. onCreate must run
 * before any helper, because it creates the handler, the loading dialog and the store that the
 * helpers use, and only then calls the subclass's initViews. Display texts pass through
 * LabelTranslator, while ids are returned as stored. Any change reported through onDrStateChanged
 * closes the screen.
 */
package app.core.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dr.novatek.wh.R;

import app.dr.util.LabelTranslator;
import app.dr.util.ToastHelper;
import app.settings.registry.SettingsLoader;
import ui.dialog.InputDialog;
import ui.dialog.LoadingDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RadioGroupDialog;

import java.util.List;

public abstract class BaseDialogActivity extends ReceiverActivity implements View.OnClickListener {
    /**
     * Set to this in onCreate, so it is null until then.
     */
    public Activity activity;
    public LoadingDialog settingsLoadingDialog;

    public Handler handler;


    /**
     * Closes the loading dialog 500 ms after the call, through the handler made in onCreate; the
     * dismiss itself is skipped if the activity has been destroyed by then.
     */
    public void refreshDelayed() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissSettingsLoading();
            }
        }, 500);
    }

    public SettingsLoader settingsStore;

    /**
     * Display texts for a setting, translated; getOptionValues returns the store's ids for the
     * same key without translation.
     */
    public List<String> getOptions(String key) {
        return getItemList(key);
    }

    public List<String> getOptionValues(String key) {
        return settingsStore.getIds(key);
    }

    /**
     * Looks up the setting's name and, only when that name is non-empty and the locale's country
     * is "CN", swaps ten known names, matched ignoring case, for fixed replacement text. Every
     * other case, including a null or empty name, returns the name as stored. E.g. "VOLUME" under
     * CN takes the "volume" branch; under any other country it comes back unchanged.
     */
    public String localizeValue(String key) {
        String format = settingsStore.getName(key);

        if (!TextUtils.isEmpty(format) && getResources().getConfiguration().locale.getCountry().equals("CN")) {
            if (format.equalsIgnoreCase("TF/eMMC"))
                return "存储首选";
            else if (format.equalsIgnoreCase("Proactive flip"))
                return "前摄翻转";
            else if (format.equalsIgnoreCase("Back mirror"))
                return "后摄镜像";
            else if (format.equalsIgnoreCase("volume"))
                return "音量";
            else if (format.equalsIgnoreCase("Speed unit"))
                return "速度单位";
            else if (format.equalsIgnoreCase("Exposure compensation"))
                return "曝光补偿";
            else if (format.equalsIgnoreCase("Frequency"))
                return "光源频率";
            else if (format.equalsIgnoreCase("TV mode"))
                return "TV模式";
            else if (format.equalsIgnoreCase("Screensaver"))
                return "屏幕保护";
            else if (format.equalsIgnoreCase("Time zone"))
                return "时区";
        }
        return format;
    }

    /**
     * Raw texts from the store are translated as a whole list by LabelTranslator.translateList.
     */
    public List<String> getItemList(String key) {
        List<String> texts = settingsStore.getTexts(key);
        return LabelTranslator.translateList(texts);
    }

    /**
     * Does nothing once the activity is destroyed, when the dialog's window is already gone.
     */
    public void dismissSettingsLoading() {

        if (isDestroyed()) {
            return;
        } else {
            settingsLoadingDialog.dismiss();
        }

    }


    /**
     * The default is turned into a string with String.valueOf before the lookup, and whichever
     * text findText returns, stored or default, is translated.
     */
    public String getSettingValue(String key, String defaultValue) {

        return LabelTranslator.translate(settingsStore.findText(key, String.valueOf(defaultValue)));
    }

    /**
     * Goes through showLoadingDialog, so it does nothing while the activity is finishing and never
     * shows the dialog twice.
     */
    public void showSettingsLoading() {
        showLoadingDialog();

    }


    /**
     * The default value is null and value is passed after it; the cancel button also uses an input
     * listener, which reports through callback.onCancel.
     */
    public void showPasswordDialog(String title, String value, final InputCallback callback) {
        String defaultValue = null;
        String notice = getString(R.string.setting_pwd_notice);
        String cancelText = getString(R.string.dialog_cancel);
        InputDialog.OnInputConfirmListener cancelListener = new InputDialog.OnInputConfirmListener() {

            @Override
            public void onConfirm(DialogInterface dialog, String input) {

                // A null callback is tolerated; cancel then only skips the call.
                if (null != callback) {
                    callback.onCancel(dialog);
                }
            }

        };
        String confirmText = getString(R.string.dialog_modify);
        InputDialog.OnInputConfirmListener confirmListener = new InputDialog.OnInputConfirmListener() {

            @Override
            public void onConfirm(DialogInterface dialog, String input) {

                // Confirm checks the input before handing it over: empty input and input shorter
                // than 8 characters each show their own toast and the callback is not called. E.g.
                // "abc1234" (7 characters) gets the not-enough toast, while "abcd1234" reaches
                // callback.onConfirm.
                if (TextUtils.isEmpty(input)) {
                    showToast(getString(R.string.setting_wifi_pwd_empty_note));
                } else if (input.length() < 8) {
                    showToast(getString(R.string.setting_input_new_pwd_not_enough));
                } else {
                    if (null != callback) {
                        callback.onConfirm(dialog, input);
                    }
                }
            }
        };
        int inputType = 13;
        InputDialog dialog = new InputDialog(this, title, defaultValue, value, notice, cancelText, cancelListener, confirmText, confirmListener, inputType);
        dialog.setAlphanumericInput();
        dialog.show();
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing BaseDialogActivity.
     */
    public abstract class ChoiceCallback {
        public abstract void onSelected(DialogInterface dialog, int which);
    }

    /**
     * Every change of the checked button calls callback with the RadioGroup's checkedId passed
     * straight through as which; callback must not be null, since it is not checked here as it is
     * in the input dialogs.
     */
    public void showRadioDialog(String title, List<String> items, int checked, final ChoiceCallback callback) {
        final RadioGroupDialog radioDialog = new RadioGroupDialog(this, title, items, checked);
        radioDialog.setOnCheckedListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                callback.onSelected(radioDialog, checkedId);
            }

        });
        radioDialog.show();
    }

    public void showSwitchDeviceDialog() {
        final MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("切换设备将断开当前设备连接");
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm the dialog is dismissed, a local "DrHelper.ACTION_SWITCH_DEVICE"
                // broadcast goes to receivers in this process, and only then does the activity
                // finish; cancel just dismisses.
                dialog.dismiss();
                LocalBroadcastManager.getInstance(BaseDialogActivity.this).sendBroadcast(new Intent("DrHelper.ACTION_SWITCH_DEVICE"));
                finish();
            }
        };
        builder.setCancelButton(R.string.dialog_cancel, cancelListener);
        builder.setConfirmButton(R.string.dialog_ok, confirmListener);
        MessageDialog dialog = builder.build();
        dialog.show();
    }


    /**
     * Final so subclasses cannot skip the checks: nothing is shown once the activity is finishing,
     * and the isShowing test stops a second show of the shared dialog.
     */
    public final void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (!settingsLoadingDialog.isShowing()) {
            settingsLoadingDialog.show();
        }
    }


    public interface InputCallback {
        void onConfirm(DialogInterface d, String input);

        void onCancel(DialogInterface dialog);
    }

    /**
     * Generic text input: unlike the password dialog there is no length rule, only an empty check,
     * and null is passed where the password dialog passes its value.
     */
    public void showInputDialog(String title, String defaultValue, String notice, final InputCallback callback) {
        String cancelText = getString(R.string.dialog_cancel);
        InputDialog.OnInputConfirmListener cancelListener = new InputDialog.OnInputConfirmListener() {

            @Override
            public void onConfirm(DialogInterface dialog, String input) {

                if (null != callback) {
                    callback.onCancel(dialog);
                }
            }

        };
        String confirmText = getString(R.string.dialog_modify);
        InputDialog.OnInputConfirmListener confirmListener = new InputDialog.OnInputConfirmListener() {

            @Override
            public void onConfirm(DialogInterface dialog, String input) {

                if (TextUtils.isEmpty(input)) {
                    showToast(getString(R.string.setting_wifi_ssid_empty_note));
                } else {
                    if (null != callback) {
                        callback.onConfirm(dialog, input);
                    }
                }
            }
        };

        int inputType = 27;
        InputDialog dialog = new InputDialog(this, title, defaultValue, null, notice, cancelText, cancelListener, confirmText, confirmListener, inputType);
        dialog.setAlphanumericInput();
        dialog.show();
    }

    /**
     * Any state change reported to this base activity closes the screen.
     */
    @Override
    public void onDrStateChanged() {
        finish();
    }

    public void showToast(String text) {
        Toast toast = ToastHelper.createFromText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Order matters: activity, handler, loading dialog and settings store are all set before
     * initViews, so subclass setup can use them; the loading dialog is built from activity, which
     * must be assigned first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        handler = new Handler();
        settingsLoadingDialog = new LoadingDialog(activity);
        this.settingsStore = SettingsLoader.load(this);
        initViews();

    }

    /**
     * Called once at the end of onCreate; subclasses build their views here.
     */
    public abstract void initViews();


}
