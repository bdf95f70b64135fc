/*
 * Shows the connection log and the debug log from DrHelper, each replaced by a placeholder string
 * when empty, along with fixed text on common steps. The two shown texts are joined into logText,
 * which the copy button puts on the clipboard, toasting the result.
 */
package com.quarero.app.common.connect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.dr.util.ToastHelper;
import com.quarero.dr.novatek.wh.R;

public class ConnectionLogActivity extends BaseActivity {

    private String logText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_log);

        TextView connectMsg = findViewById(R.id.tv_connect_msg);
        TextView resultMsg = findViewById(R.id.tv_result_msg);
        TextView commonMsg = findViewById(R.id.tv_common_msg);

        String msg = DrHelper.getLog();
        if (TextUtils.isEmpty(msg)) {
            msg = getString(R.string.no_connect_log);
        }
        connectMsg.setText(msg);

        String debugMsg = DrHelper.getDebugLog();
        if (TextUtils.isEmpty(debugMsg)) {
            debugMsg = getString(R.string.see_common_steps);
        }
        resultMsg.setText(debugMsg);

        // The two texts are joined with no separator, so "A" and "B" become "AB". When a log was
        // empty, its placeholder text is what gets copied.
        logText = msg + debugMsg;

        commonMsg.setText(R.string.connect_common_steps_des);
    }

    public void clickBack(View v) {
        finish();
    }

    public void clickCopy(View v) {
        copyToClipboard(logText);
    }

    private void copyToClipboard(String content) {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            // The same string serves as both label and text of the clip. A null clipboard service
            // shows the copy_failed toast instead.
            ClipData clipData = ClipData.newPlainText(content, content);
            manager.setPrimaryClip(clipData);
            ToastHelper.createFromResId(this, R.string.copied, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.createFromResId(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
