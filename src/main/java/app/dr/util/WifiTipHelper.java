/*
 * Shows a tip after a failed Wi-Fi connection when the device's ROM has a Wi-Fi assist setting
 * turned on, and offers a shortcut to the system Wi-Fi settings. The ROM is chosen through
 * RomInfo, and the setting value is read from Settings.System.
 */
package app.dr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class WifiTipHelper {
    public static void goWifiSettings() {
        openWifiSettings();
    }

    /**
     * Starts the activity from the Application context. That needs FLAG_ACTIVITY_NEW_TASK, because
     * there is no Activity task to join.
     */
    public static void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppHolder.getApplication().startActivity(intent);
    }

    /**
     * The ROM checks run in order, so once isMiuiDevice is true the isEmui branch is never tried.
     * No dialog appears for other ROMs.
     */
    public static void showWifiTipDialog(Activity activity) {

        // The first call to a RomInfo check reads build.prop on the calling thread.
        if (RomInfo.isMiuiDevice()) {

            int dw = RomInfo.getDataAndWifiRoam();

            // Only the value 1 counts as on. An absent setting returns -1 and shows nothing.
            if (dw == 1) {
                // The dialog cannot be cancelled, so it is closed only through one of its two
                // buttons, and the positive button also opens Wi-Fi settings.
                new AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage("连接失败，请关闭 WLAN助理 功能后重新尝试连接！")
                        .setPositiveButton("去关闭", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goWifiSettings();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else if (RomInfo.isEmuiDevice()) {

            // Reads the other setting key with the same rule: only 1 shows the same two-button
            // dialog.
            int snw = RomInfo.getSmartNetworkSwitching();

            if (snw == 1) {

                new AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage("连接失败，请关闭 WLAN+ 功能后重新尝试连接！")
                        .setPositiveButton("去关闭", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goWifiSettings();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }


    }

}
