/*
 * Shows a blocking loading indicator with an optional message and an optional close button. The
 * back key and outside touches cannot cancel it. It therefore closes only through code, for
 * example a cancel listener reacting to the close button.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

public class LoadingDialog extends Dialog {

    public TextView messageView;
    public ImageButton closeButton;
    public OnCancelListener cancelListener;

    public LoadingDialog(Context context) {
        this(context, null, null);
    }

    public interface OnCancelListener {
        void onCancel(DialogInterface dialog);
    }

    /**
     * Hides the message view for null or empty text, so callers pass null to show the indicator
     * alone.
     */
    public void setMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setText(msg);
    }

    public LoadingDialog(Context context, String msg) {
        this(context, msg, null);
    }

    public LoadingDialog(Context context, String msg, OnCancelListener onCancelListener) {
        super(context, R.style.DialogLoadingTheme);
        this.cancelListener = onCancelListener;
        setContentView(R.layout.layout_loading_dialog);
        messageView = findViewById(R.id.tvMsg);
        closeButton = findViewById(R.id.close_btn);
        // The close button appears only when a cancel listener is given at construction; setting
        // the field later does not show it.
        if (cancelListener != null) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel(LoadingDialog.this);
                }
            }
        });
        messageView.setText(R.string.dialog_loading);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Runs last, so the msg argument, even null, replaces the default loading string set
        // above.
        setMessage(msg);
    }
}
