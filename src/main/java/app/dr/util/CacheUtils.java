/*
 * Measures and empties the app's internal and external cache directories through StorageUtil and
 * commons-io.
 */
package app.dr.util;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Size and cleaning of the app's own cache folders (internal and external cache).
 */
public class CacheUtils {

    public static String getCacheSize(Context context) throws Exception {
        long size = StorageUtil.dirSize(context.getCacheDir());
        // null when external storage isn't available, and then only the internal cache counts.
        File external = context.getExternalCacheDir();
        if (external != null) {
            size += StorageUtil.dirSize(external);
        }
        return StorageUtil.formatSize(size);
    }

    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    public static void deleteContents(File dir) {
        // Deletes the contents but keeps the directory itself; a null dir or failed listing does
        // nothing, and deleteQuietly removes subfolders recursively and ignores failures.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteQuietly(file);
        }
    }
}
