/*
 * Date, time, string and UI helpers. Several of them share static state: the formatters, a single
 * mutable Date and the last-click timestamp. The class also builds a brand/model label from a
 * string resource and sends a local share broadcast with a media path and a video flag.
 */
package app.dr.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dr.novatek.wh.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The trailing space inside the pattern is part of every formatted time, for example
     * "09:05:03.120 ".
     */
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS ", Locale.ENGLISH);
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * A single Date reused by currentDate and currentTime. Each call resets it to the current
     * clock before formatting.
     */
    public static Date now = new Date();

    /**
     * Replaces only space characters with "%20", and returns null unchanged. Other characters that
     * would need URL escaping are left as they are.
     */
    public static String encodeSpaces(String s) {
        if (s != null) {
            return s.replaceAll(" ", "%20");
        } else {
            return s;
        }
    }

    /**
     * Parses with inPattern and formats with outPattern, both in the default locale. For example
     * "2020-01-02" with "yyyy-MM-dd" and "dd/MM" gives "02/01". A ParseException gives an empty
     * string.
     */
    public static String reformatDate(String date, String inPattern, String outPattern) {
        try {
            SimpleDateFormat sdfInput = new SimpleDateFormat(inPattern);
            Date dateConvert = sdfInput.parse(date);
            SimpleDateFormat sdfOutput = new SimpleDateFormat(outPattern);
            return sdfOutput.format(dateConvert);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Cuts from the last dot onward: "a.b.mp4" becomes "a.b", ".hidden" becomes "", and a name
     * with no dot or an empty string is returned as is.
     */
    public static String stripExtension(String str) {
        if (str == null) {
            return null;
        } else {
            if (str.length() > 0) {
                int pos = str.lastIndexOf('.');
                if (pos > -1) {
                    if (pos < str.length()) {
                        str = str.substring(0, pos);
                    }
                }
            }
            return str;
        }
    }

    /**
     * The result always ends with a newline after the yyyy-MM-dd date.
     */
    public static String currentDate() {
        now.setTime(System.currentTimeMillis());
        return dateFormat.format(now) + "\n";
    }

    public static String currentTime() {
        now.setTime(System.currentTimeMillis());
        return timeFormat.format(now);
    }

    /**
     * Uses Build.MANUFACTURER when Build.BRAND is empty. The brand_model string resource then
     * combines that value with Build.MODEL.
     */
    public static String getBrandModel() {
        String ret = TextUtils.isEmpty(Build.BRAND) ? Build.MANUFACTURER : Build.BRAND;
        return AppHolder.getApplication().getString(R.string.brand_model, ret, Build.MODEL);
    }

    /**
     * Time in milliseconds of the last accepted click. It is shared by every caller of
     * isFastClick, and 0 means no click has been recorded yet.
     */
    public static long lastClickTime;

    /**
     * The first call only records the time and returns false. A later call within 500 ms returns
     * true and leaves the timestamp alone, so a run of quick taps is measured from the last
     * accepted one.
     */
    public static boolean isFastClick() {
        boolean flag = false;
        if (lastClickTime == 0) {
            lastClickTime = System.currentTimeMillis();
        } else {
            long currentTime = System.currentTimeMillis() - lastClickTime;
            // A gap of zero or a negative gap, such as after a clock change, counts as a normal
            // click and resets the timestamp.
            if (currentTime > 0 && currentTime <= 500) {
                flag = true;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
        }
        return flag;
    }

    /**
     * Works on whole seconds, so the milliseconds are truncated. For example 3,725,000 ms is 3725
     * s, which gives "01:02:05", while 65,000 ms gives "01:05". Hours are not wrapped at 24.
     */
    public static String formatDuration(long duration) {
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(
                    "%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(
                "%02d:%02d", minutes, seconds);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process with that
     * manager get the media path and the video flag.
     */
    public static void shareToSns(Context context, String media, boolean isVideo) {
        Intent intent = new Intent("com.quarero.sharesdk.ShareKit.ACTION_SHARE_TO_SNS");
        intent.putExtra("SNS_MEDIA", media);
        intent.putExtra("SNS_IS_VIDEO", isVideo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


}
