/*
 * Maps a numeric reason code to a reaction. Depending on the code, it updates the recording or
 * switch state through DrHelper's callback, broadcasts a local disconnect, shows a toast, or picks
 * a notification text. Codes not listed are offered to the callback's handleNotify, and its result
 * decides whether anything more happens. Unless a branch marks the code handled,
 * DrNotifier.sendNotify runs at the end with the negation of silent and the text, which may still
 * be null.
 */
package app.device.net;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dr.novatek.wh.R;

import app.core.activity.DrHelper;
import app.dr.util.AppHolder;
import app.dr.util.DrNotifier;
import app.dr.util.ToastUtils;

public class ErrorNotifier {
    public static void showError(int reason) {
        // handled skips the final sendNotify. silent is passed to it negated, and text stays null
        // unless a branch below picks a string.
        boolean handled = false;
        boolean silent = false;
        String text = null;
        Context context = AppHolder.getApplication();
        switch (reason) {
            // Codes 1 and 2 only update the state and still send a notification without text
            case 1:
                DrHelper.getCallback().setRecordingState(1);
                break;
            case 2:
                DrHelper.getCallback().setRecordingState(0);
                break;
            case 3:
            case 6:
                // Codes 3 and 6 share one branch: a local disconnect broadcast with the extra
                // direct=true and no notification.
                Intent intent2 = new Intent("DrHelper.ACTION_DISCONNECT");
                intent2.putExtra("direct", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                handled = true;
                break;
            case 4:
                DrHelper.getCallback().updateSwitchState("1");
                handled = true;
                break;
            case 5:
                DrHelper.getCallback().updateSwitchState("0");
                handled = true;
                break;
            case 7:
                // Code 7 sends the same action without the direct extra, then posts a toast.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DrHelper.ACTION_DISCONNECT"));
                ToastUtils.postShowToast(R.string.ert_new_user_connect_to_dvr);
                handled = true;
                break;
            // Negative codes only choose a string resource. Most keep silent true, so sendNotify
            // receives false and the text.
            case -12:
                silent = true;
                text = context.getString(R.string.ret_folder_full);
                break;
            case -11:
                silent = true;
                text = context.getString(R.string.ret_storage_full);
                break;
            case -10:
                silent = true;
                text = context.getString(R.string.ret_battery_low);
                break;
            case -9:
                silent = true;
                text = context.getString(R.string.ret_movie_slow);
                break;
            case -8:
                // Unlike the other negative codes, -8 and -100 also reset the recording state to 0
                // and leave silent false, so sendNotify receives true.
                DrHelper.getCallback().setRecordingState(0);
                silent = false;
                text = context.getString(R.string.ret_movie_wr_error);
                break;
            case -7:
                silent = true;
                text = context.getString(R.string.ret_movie_full);
                break;
            case -5:
                silent = true;
                text = context.getString(R.string.ret_file_error);
                break;
            case -100:
                DrHelper.getCallback().setRecordingState(0);
                silent = false;
                text = context.getString(R.string.ret_no_sd_card);
                break;
            default:
                // For any other code, such as 42, handleNotify returning false leads to
                // sendNotify(false, null), because text was never set.
                handled = DrHelper.getCallback().handleNotify(reason);
                silent = true;
                break;
        }
        if (!handled) {
            DrNotifier.sendNotify(!silent, text);
        }
    }

}
