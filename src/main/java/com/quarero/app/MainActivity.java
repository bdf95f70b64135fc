/*
 * Launch screen that gates entry on a one-time licence consent kept in this activity's private
 * preferences. On creation it hides the status bar, then either shows the consent dialog or, if
 * consent was given before, initializes the app and moves on to DROLDActivity. Accepting the
 * dialog records consent and takes that same path. Declining closes the activity, and the neutral
 * button opens LicenseActivity while the dialog stays up.
 */
package com.quarero.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import app.startup.AppInitializer;

import com.quarero.app.common.DROLDActivity;
import com.quarero.dr.novatek.wh.R;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImmersionBar statusBar = ImmersionBar.with(this);
        statusBar.hideBar(BarHide.FLAG_HIDE_STATUS_BAR);
        statusBar.transparentNavigationBar();
        statusBar.init();

        checkLicenceDialog();
    }

    /**
     * Back does nothing here. With the dialog also non-cancelable, the screen is left only through
     * the dialog's buttons.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    public void checkLicenceDialog() {
        // getPreferences uses a preferences file tied to this activity. A missing key defaults to
        // true, so the first launch shows the dialog.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        boolean show = sp.getBoolean("show_licence_dialog", true);
        if (show) {
            showLicenceDialog(sp);
        } else {
            openDroActivity();
        }

    }

    /**
     * Initializes the app before starting DROLDActivity, cross-fades to it, and finishes this
     * screen so back does not return here.
     */
    public final void openDroActivity() {
        AppInitializer.initialize();

        Intent intent = new Intent(this, DROLDActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        finish();
    }

    public final void showLicenceDialog(final SharedPreferences sp) {
        final String title = "隐私政策与用户协议说明";
        final String msg =
                "感谢您对CameraH的信任与支持！" +
                        "依据最新法规要求，已更新隐私协议，请您仔细阅读《隐私政策与用户协议》" +
                        "并确定了解协议内容及规则。\n\n如您同意《隐私政策与用户协议》请点击“同意”开始使用我们的产品和服务。";

        // setCancelable(false) stops back presses and outside touches from dismissing the dialog,
        // so a button must be chosen.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // apply() writes the flag asynchronously. It is set before leaving so
                        // later launches go straight to openDroActivity.
                        sp.edit().putBoolean("show_licence_dialog", false).apply();
                        openDroActivity();
                    }
                })
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                })
                .setNeutralButton("查看协议", null)
                .setCancelable(false)
                .create();
        // The neutral button opens the licence without closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog is shown, so the lookup sits
                // in the show listener. Replacing the button's own click listener bypasses the
                // dialog's automatic dismissal.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, LicenseActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
        dialog.show();
    }
}
