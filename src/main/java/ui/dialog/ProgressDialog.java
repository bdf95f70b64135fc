/*
 * Shows a read-only percentage bar with an optional message and an optional close button. The
 * constructor hides the message and the close button and blocks touches on the bar, so only
 * setProgress moves it. setCloseListener reveals the close button.
 */
package ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

public class ProgressDialog extends Dialog {

    public TextView progressText;
    public TextView messageView;
    public SeekBar seekBar;
    public ImageView closeButton;
    public Context context;

    public ProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_progress_dialog);
        progressText = findViewById(R.id.tvProgress);
        messageView = findViewById(R.id.tvMsg);
        seekBar = findViewById(R.id.seekBar);
        closeButton = findViewById(R.id.ivClose);
        messageView.setVisibility(View.GONE);
        this.context = context;
        setCanceledOnTouchOutside(false);
        // disableSeekBarTouch is final, so a subclass cannot override a method that runs before
        // its own fields are set.
        disableSeekBarTouch();
    }
    @SuppressLint("ClickableViewAccessibility")
    public final void disableSeekBarTouch() {
        closeButton.setVisibility(View.GONE);
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the user cannot drag the thumb.
                return true;
            }
        });
    }

    public void setCloseListener(final DialogInterface.OnClickListener listener){
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check and receives 0 as the button index;
                // it must dismiss the dialog itself if needed.
                listener.onClick(ProgressDialog.this, 0);
            }
        });
    }

    public void setMessage(int msgId) {
        setMessage(context.getString(msgId));
    }

    public void setMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setText(msg);
    }

    /**
     * 设置进度
     *
     * @param progress 百分比
     */
    public void setProgress(int progress) {
        // For example, 45 gives the label "45%". ProgressBar clamps the bar to its range, while
        // the label shows the raw number.
        progressText.setText(String.format("%s%%", progress));
        seekBar.setProgress(progress);
    }

    public ProgressDialog(Context context, String msg) {
        this(context);
        setMessage(msg);
    }
}
