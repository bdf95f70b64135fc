/*
 * Shows a modal text-entry dialog with a title, an optional help line, a clear button and two
 * action buttons. The full constructor fills the views from its arguments and caps the input
 * length. On a click it hands the current text to the cancel or confirm listener. Neither button
 * closes the dialog itself, so the listener must dismiss it. The keyboard is requested when the
 * window appears.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

public class InputDialog extends Dialog {

    public EditText inputView;
    public TextView helpView;
    public TextView titleView;
    public TextView cancelView;
    public TextView confirmView;
    public ImageView clearButton;

    public InputDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_wifi_setting_dialog);
        titleView = findViewById(R.id.tvTitle);
        inputView = findViewById(R.id.etText);
        clearButton = findViewById(R.id.ivDelete);
        helpView = findViewById(R.id.tvHelpHint);
        cancelView = findViewById(R.id.tvCancel);
        confirmView = findViewById(R.id.tvConfirm);
        // Touches outside do not close it; the back key still can, because cancelable is left at
        // its default.
        setCanceledOnTouchOutside(false);
        //自动弹出输入键盘
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Limits typing to ASCII letters, digits, underscore and hyphen, and rejects any other key.
     * Call it after construction; it replaces the key listener but leaves the length filter in
     * place.
     */
    public void setAlphanumericInput() {
        inputView.setKeyListener(new NumberKeyListener() {
            @Override
            public char[] getAcceptedChars() {
                return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-".toCharArray();
            }

            @Override
            public int getInputType() {
                // Reports a plain text keyboard so letters stay available, not a numeric pad.
                return InputType.TYPE_CLASS_TEXT;
            }
        });
    }

    public InputDialog(Context context, String title, String input, String hint, String help,
                       String cancel, final OnInputConfirmListener cancelListener,
                       String confirm, final OnInputConfirmListener confirmListener, int maxLength) {
        this(context);
        titleView.setText(title);
        cancelView.setText(cancel);
        confirmView.setText(confirm);
        inputView.setHint(hint);
        inputView.setText(input);
        // Replaces any filters on the field with a single limit of maxLength characters.
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // TextUtils.isEmpty treats null and "" alike, so a missing help text hides the help line
        // entirely.
        if (TextUtils.isEmpty(help)) {
            helpView.setVisibility(View.GONE);
        } else {
            helpView.setVisibility(View.VISIBLE);
            helpView.setText(help);
        }
        // Puts the cursor after the prefilled text; the guard avoids calling length() on a null
        // input.
        if (!TextUtils.isEmpty(input)) {
            inputView.setSelection(input.length());
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击取消按钮，无需dismiss
                if (cancelListener != null) {
                    String text = InputDialog.this.inputView.getText().toString();
                    cancelListener.onConfirm(InputDialog.this, text);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击确定按钮，无需dismiss
                if (confirmListener != null) {
                    String text = InputDialog.this.inputView.getText().toString();
                    confirmListener.onConfirm(InputDialog.this, text);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputView.setText("");
            }
        });
    }

    public interface OnInputConfirmListener {
        /**
         * 取消或确定
         */
        void onConfirm(DialogInterface dialog, String input);
    }
}
