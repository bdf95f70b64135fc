/*
 * Helpers for downloaded media items. Local names are built as time + "_tima_" + name, and
 * splitName takes them apart again. Partial downloads use a ".tmp" suffix, which hasTempFile
 * checks for and deleteTempFiles removes. The class also sends local enter/exit broadcasts for
 * checking mode, formats sizes and parses "yyyy-MM-dd HH:mm:ss" times.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MediaUtils {
    public static final String ACTION_ENTER_CHECKING = "MediaUtils.ACTION_ENTER_CHECKING";
    public static final String ACTION_EXIT_CHECKING = "MediaUtils.ACTION_EXIT_CHECKING";

    public static DecimalFormat decimalFormat = new DecimalFormat("#.00");
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static HashMap<Integer, Boolean> checkedStates = new HashMap<>();

    /**
     * When item.url already names an existing file, that path is used. Otherwise the path is built
     * as dir + time + "_tima_" + name, for example "/d/" + "1700" + "_tima_" + "a.mp4". dir must
     * end with a separator.
     */
    public static String getFilePath(String dir, MediaItem item) {
        if (isLocalUrlExists(item)) {
            return item.url;
        } else {
            return dir + item.time + "_tima_" + item.name;
        }
    }

    /**
     * Removes only ".tmp" files directly inside dirPath, without entering subfolders. A missing
     * folder does nothing, and the results of delete are ignored.
     */
    public static void deleteTempFiles(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".tmp");
                }
            });

            // listFiles returns null when the path is not a readable directory, so the method
            // returns early here.
            if (files == null || files.length == 0) {
                return;
            }

            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void notifyEnterChecking(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ENTER_CHECKING));
    }

    public static void notifyExitChecking(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_EXIT_CHECKING));
    }

    /**
     * Anything at or below zero returns "0KB". Other sizes get two decimals and a one-letter unit,
     * for example 512 gives "512.00B" and 1536 gives "1.50K".
     */
    public static String formatSize(long size) {

        if (size <= 0) {
            return "0KB";
        }
        // A new formatter is made on every call and replaces the shared static one.
        decimalFormat = new DecimalFormat("#.00");
        String unitSize;
        if (size < 1024L) {
            unitSize = decimalFormat.format((double) size) + "B";
        } else if (size < 1024 * 1024L) {
            unitSize = decimalFormat.format((double) size / 1024L) + "K";
        } else if (size < 1024 * 1024 * 1024L) {
            unitSize = decimalFormat.format((double) size / (1024L * 1024L)) + "M";
        } else {
            unitSize = decimalFormat.format((double) size / (1024L * 1024L * 1024L)) + "G";
        }
        return unitSize;


    }


    /**
     * The name of the partial download is dir + item.name + ".tmp". It does not include the time
     * prefix that getFilePath adds.
     */
    public static boolean hasTempFile(MediaItem item, String dir) {
        String path = dir + item.name + ".tmp";
        return new File(path).exists();
    }

    public static void scanFile(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * An existing local url counts first. Otherwise the built download path is checked.
     */
    public static boolean fileExists(MediaItem item, String dir) {
        if (isLocalUrlExists(item)) {
            return true;
        }
        String path = getFilePath(dir, item);
        return new File(path).exists();
    }

    /**
     * Exceptions are swallowed so that any failure means false, including a null url, since new
     * File(null) throws NullPointerException.
     */
    public static boolean isLocalUrlExists(MediaItem item) {
        try {
            File file = new File(item.url);
            if (file.exists()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * "#" takes priority as the separator. Otherwise the name splits on "_tima_", for example
     * "1700_tima_a.mp4" gives ["1700", "a.mp4"]. An empty or null name gives null.
     */
    public static String[] splitName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if (fileName.contains("#")) {
            return fileName.split("#");
        } else {
            return fileName.split("_tima_");
        }
    }

    /**
     * Returns epoch milliseconds, or -1 for an empty string or a failed parse. The parse uses the
     * shared dateFormat and the default time zone.
     */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) return -1;
        try {
            return dateFormat.parse(time).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sorts the list in place by MediaItem's own natural ordering.
     */
    public static void sortItems(List<MediaItem> items) {
        Collections.sort(items);
    }
}
