/*
 * Shows a custom alert dialog explaining why a permission is needed, with a button that opens this
 * app's system settings page. Builder collects the texts, cancel handler, request code and
 * permissions and passes them to the constructor. The constructor inflates the layout, fills the
 * message from getRationale and wires both buttons; show and dismiss then act on the created
 * AlertDialog. The settings button launches through startForResult, which dispatches on whether
 * the target is an Activity, a support Fragment or a framework Fragment.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarero.dr.novatek.wh.R;

public class PermissionDialog {
    public AlertDialog dialog;

    public PermissionDialog(
            final Object target,
            Context context,
            String message,
            boolean cancelable,
            String positiveText,
            String cancelText,
            final View.OnClickListener cancelListener,
            int code, String... permissions
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.liteTheme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.permisson_dialog,null);
        TextView tvMsg = contentView.findViewById(R.id.rational_message_tv);
        tvMsg.setText(getRationale(context, message, permissions));
        TextView cancelBtn = contentView.findViewById(R.id.cancel_btn);
        cancelBtn.setText(cancelText);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the caller's cancel listener runs; with a null listener
                // the button only closes it.
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        TextView confirmBtn = contentView.findViewById(R.id.go_settings_btn);
        confirmBtn.setText(positiveText);
        // A request code of zero or below, including the Builder default of -1, becomes 16061;
        // e.g. setRequestCode(0) gives 16061, while setRequestCode(5) keeps 5.
        final int settingsRequestCode = (code <= 0) ? 16061 : code;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package-scheme URI points the details screen at this app's own package.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // Settings is launched before dismissing, so the result returns to target with
                // request code settingsRequestCode.
                startForResult(target, intent, settingsRequestCode);
                PermissionDialog.this.dismiss();
            }
        });
        builder.setView(contentView);
        builder.setCancelable(cancelable);
        dialog = builder.create();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * A non-empty rationale is returned as is. Otherwise one permission gets its own prompt, and
     * zero or several get the general text.
     */
    public final String getRationale(Context context, String rationale, String... permissions){
        if(TextUtils.isEmpty(rationale)){
            Resources resources = context.getResources();
            // The two arrays are parallel: the prompt for permissionNames[i] is prompts[i].
            String[] permissionNames = resources.getStringArray(R.array.dangerous_permissions);
            String[] prompts = resources.getStringArray(R.array.dangerous_permissions_prompt);
            String message;
            // Only exactly one permission gets a specific prompt, and the loop keeps the last
            // matching name. A permission not found in the array leaves the prompt blank in the
            // formatted text.
            if(permissions.length == 1){
                String msg = "";
                for (int i = 0; i<permissionNames.length;i++) {
                    if (permissionNames[i].equals(permissions[0])) {
                        msg = prompts[i];
                    }
                }
                message = String.format(resources.getString(R.string.format_rationale_one), msg);
            }else{
                message = resources.getString(R.string.format_rationale_other);
            }
            return message;
        }else{
            return rationale;
        }
    }

    public static class Builder{
        public boolean cancelable;
        public String cancelText;
        public View.OnClickListener cancelListener;
        public Object target;
        public Context context;
        public String message;
        public String positiveText;
        /**
         * -1 marks an unset code, which the constructor replaces with its fallback.
         */
        public int requestCode = -1;
        public String[] permissions;

        /**
         * The Activity serves both as the result target and as the context for inflation and
         * resources.
         */
        public Builder(Activity target, String... permissions){
            this.target = target;
            this.context = target;
            this.permissions = permissions;
        }

        /**
         * Unset fields pass through as null or false; cancelable defaults to false, so back press
         * and outside taps do not close the dialog unless set.
         */
        public PermissionDialog build(){
            return new PermissionDialog(target, context, message, cancelable, positiveText, cancelText, cancelListener, requestCode, permissions);
        }

        public Builder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelButton(String text, View.OnClickListener listener){
            this.cancelText = text;
            this.cancelListener = listener;
            return this;
        }

        public Builder setPositiveText(String positiveText){
            this.positiveText = positiveText;
            return this;
        }

        public Builder setMessage(String message){
            this.message = message;
            return this;
        }

        public Builder setRequestCode(int requestCode){
            this.requestCode = requestCode;
            return this;
        }
    }

    public void show() {
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void startForResult(Object target, Intent intent, int code) {
        // A target of any other type starts nothing, yet the settings button still dismisses the
        // dialog afterwards.
        if (target instanceof Activity) {
            ((Activity) target).startActivityForResult(intent, code);
        } else if (target instanceof Fragment){
            ((Fragment) target).startActivityForResult(intent, code);
        } else if (target instanceof android.app.Fragment) {
            ((android.app.Fragment) target).startActivityForResult(intent, code);
        }
    }
}
