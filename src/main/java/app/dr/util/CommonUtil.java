/*
 * Device-identity and small helper routines. getDeviceId tries three sources in turn; getDeviceKey
 * and getDeviceInfoJson both build on it, and getDeviceUuid is its last fallback. The class also
 * closes streams without throwing, opens a local video file in an external player, and sleeps
 * without raising interruption.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.quarero.dr.novatek.wh.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

import app.core.activity.DeviceConfig;

public class CommonUtil {
    /**
     * Accepts null for the whole array or for any element, and skips them. An IOException from one
     * close is printed and does not stop the remaining closes.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gives a random UUID that is created once and then stored in the private "deviceUUID"
     * preferences file. Later calls return the same value until the app's data is cleared; a
     * stored empty string is also replaced.
     */
    public static String getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("deviceUUID", Context.MODE_PRIVATE);
        String value = prefs.getString("deviceUUID", null);
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("deviceUUID", value).apply();
        }
        return value;
    }

    /**
     * Joins the three DeviceConfig values and the device id with underscores, for example ic "A",
     * solution "B", manufacturer "C" and id "123" give "A_B_C_123". A null part appears as the
     * text "null".
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceKey(Context context) {
        String ic = DeviceConfig.getIcChip();
        String sl = DeviceConfig.getSolution();
        String mf = DeviceConfig.getManufacturer();
        String IMEI = getDeviceId(context);


        return ic + "_" + sl + "_" + mf + "_" + IMEI;
    }


    /**
     * Puts the Build fields and the device id into a JSON object and passes its text through
     * StringHasher.encode. Any exception along the way is printed and yields an empty string.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceInfoJson(Context context) {
        try {
            JSONObject json = new JSONObject();

            json.put("product", Build.PRODUCT);
            json.put("model", Build.MODEL);
            json.put("serial", Build.SERIAL);
            json.put("brand", Build.BRAND);
            json.put("id", Build.ID);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("device_id", getDeviceId(context));

            return StringHasher.encode(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Tries the telephony device id first. Any exception there is swallowed, such as a
     * SecurityException when the permission is not held, and ret stays null.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(Context context) {
        String ret = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ret = tm.getDeviceId();
            }
        } catch (Exception ignored) {
        }

        // If telephony gave nothing, this falls back to Settings.Secure.ANDROID_ID.
        if (TextUtils.isEmpty(ret)) {
            try {
                ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // As a last resort it uses the persisted random UUID. The result is null only if all three
        // sources fail.
        if (TextUtils.isEmpty(ret)) {
            try {
                ret = getDeviceUuid(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static void openVideo(Activity activity, String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        File f = new File(file);
        // >= Android N
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, "com.quarero.dr.novatek.wh", f);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(f);
        }

        intent.setDataAndType(uri, "video/*");
        // When no activity can handle the intent, the exception is caught and a toast is shown.
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.open_with_your_player)));
        } catch (Exception e) {
            Toast.makeText(activity, R.string.no_video_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An interruption ends the sleep early and is dropped. Thread.sleep clears the thread's
     * interrupt flag when it throws, so callers cannot see that an interruption happened.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }


}
