/*
 * Builds a message dialog with a main message, an optional sub message and up to two buttons. The
 * Builder creates the dialog at once, and each setter writes its text straight into the views and
 * records the string. build then shows or hides each section depending on which strings were set,
 * and show builds the dialog and displays it. A button without a listener just dismisses the
 * dialog.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

public class MessageDialog extends Dialog {

    public TextView messageView;
    public TextView subMessageView;
    public TextView cancelView;
    public TextView confirmView;

    public LinearLayout subMessageLayout;
    public LinearLayout cancelLayout;
    public LinearLayout confirmLayout;
    public LinearLayout buttonLayout;

    public MessageDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_msg_dialog);
        messageView = findViewById(R.id.tvMsg);
        subMessageLayout = findViewById(R.id.llSubMsg);
        subMessageView = findViewById(R.id.tvSubMsg);
        cancelLayout = findViewById(R.id.llCancel);
        cancelView = findViewById(R.id.tvCancel);
        confirmLayout = findViewById(R.id.llConfirm);
        confirmView = findViewById(R.id.tvConfirm);
        buttonLayout = findViewById(R.id.llBtnLayout);
        // The back key still cancels, since only outside touches are disabled.
        setCanceledOnTouchOutside(false);
    }

    public TextView getMessageText() {
        return messageView;
    }

    /**
     * Each Builder wraps exactly one dialog created in its constructor, so build and show return
     * that same instance every time.
     */
    public static class Builder {

        public Context context;
        public MessageDialog dialog;

        /**
         * These strings only drive visibility in build; null means the section was never set and
         * is hidden.
         */
        public String message;
        public String subMessage;
        public String cancelText;
        public String confirmText;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new MessageDialog(context);
        }

        /**
         * Resolves the string resource through the builder's context and delegates to the String
         * overload.
         */
        public Builder setMessage(int messageId) {
            this.setMessage(context.getString(messageId));
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            dialog.messageView.setText(message);
            return this;
        }

        public Builder setCancelButton(int textId, final DialogInterface.OnClickListener clickListener) {
            this.setCancelButton(context.getString(textId), clickListener);
            return this;
        }

        public Builder setCancelButton(String text, final DialogInterface.OnClickListener clickListener) {
            this.cancelText = text;
            dialog.cancelView.setText(text);
            dialog.cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Passes 0 as the button index, not DialogInterface.BUTTON_NEGATIVE, and
                        // leaves dismissal to the listener.
                        clickListener.onClick(dialog, 0);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return this;
        }

        public Builder setConfirmButton(int textId, final DialogInterface.OnClickListener clickListener) {
            this.setConfirmButton(context.getString(textId), clickListener);
            return this;
        }

        public Builder setConfirmButton(String text, final DialogInterface.OnClickListener clickListener) {
            this.confirmText = text;
            dialog.confirmView.setText(text);
            dialog.confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Confirm reports index 1, so a listener shared by both buttons can tell
                        // them apart by the which argument.
                        clickListener.onClick(dialog, 1);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return this;
        }

        /**
         * 文字提示
         */
        public Builder setSubMessage(int strId) {
            this.setSubMessage(context.getString(strId));
            return this;
        }

        public Builder setSubMessage(String subMessage) {
            this.subMessage = subMessage;
            dialog.subMessageView.setText(subMessage);
            return this;
        }

        /**
         * Checks null rather than emptiness, so an empty string still shows its section. Setters
         * called after build change the text but not the visibility, so set everything first.
         */
        public MessageDialog build() {
            if (message == null) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            if (subMessage == null) {
                dialog.subMessageLayout.setVisibility(View.GONE);
            } else {
                dialog.subMessageLayout.setVisibility(View.VISIBLE);
            }
            if (cancelText == null) {
                dialog.cancelLayout.setVisibility(View.GONE);
            } else {
                dialog.cancelLayout.setVisibility(View.VISIBLE);
            }
            if (confirmText == null) {
                dialog.confirmLayout.setVisibility(View.GONE);
            } else {
                dialog.confirmLayout.setVisibility(View.VISIBLE);
            }
            // With neither button set, the whole button bar is hidden, as for a message-only
            // notice.
            if (cancelText == null && confirmText == null) {
                dialog.buttonLayout.setVisibility(View.GONE);
            } else {
                dialog.buttonLayout.setVisibility(View.VISIBLE);
            }
            return dialog;
        }

        /**
         * This local dialog shadows the builder field but refers to the same object.
         */
        public MessageDialog show() {
            MessageDialog dialog = build();
            dialog.show();
            return dialog;
        }

    }
}
