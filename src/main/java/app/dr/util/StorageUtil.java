/*
 * Manages a size alert for the cache folder under StoragePaths.cameraDir. The chosen option is
 * stored as an index into sizeOptions, which getThresholdBytes turns into a byte limit.
 * isCacheOverLimit compares that limit with the recursively summed folder size. formatSize renders
 * byte counts with two decimals.
 */
package app.dr.util;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.camera.StoragePaths;

public class StorageUtil {
    public static final String cacheDir = StoragePaths.cameraDir + "dr/";

    /**
     * The position in this list is the stored index. Index 0 "Close" has no threshold and turns
     * the check off.
     */
    public static final List<String> sizeOptions = new ArrayList<String>();

    static {
        sizeOptions.add("Close");
        sizeOptions.add("2GB");
        sizeOptions.add("5GB");
        sizeOptions.add("10GB");
        sizeOptions.add("20GB");
        sizeOptions.add("30GB");
    }

    // 文件夹大小
    public static long dirSize(File dir) throws Exception {
        // Adds file lengths recursively. listFiles returns null for a missing or unreadable
        // folder; the resulting exception is caught, and whatever was summed at that level is
        // returned.
        long size = 0;
        try {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + dirSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    // 格式化单位
    public static String formatSize(double size) {
        // Below 1024 bytes this returns "0KB". Otherwise it uses the largest unit that keeps the
        // value at least 1. setScale(2, 4) rounds half-up, so 1,572,864 bytes gives 1536 KB, then
        // 1.5 MB, shown as "1.50MB".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0KB";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, 4).toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, 4).toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, 4).toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, 4).toPlainString() + "TB";
    }

    /**
     * The stored index defaults to 2, the 5GB option. Anything outside 0 to 5 becomes -1.
     */
    public static int getNotifyIndex() {
        int index = SpUtils.getInstance("StorageUtil").getInt("notify", 2);
        // Keeps a stale or corrupted stored value from being used as a list index.
        if (index < 0 || index > sizeOptions.size() - 1) {
            return -1;
        }
        return index;
    }

    public static long getNotifyThreshold() {
        return getThresholdBytes(getNotifyIndex());
    }

    public static String getNotifyOption() {
        return getOptionName(getNotifyIndex());
    }

    public static String getCacheSizeText() throws Exception {
        return formatSize(dirSize(new File(cacheDir)));
    }

    public static long getCacheSize() throws Exception {
        return dirSize(new File(cacheDir));
    }

    /**
     * An index outside the list, such as -1, throws inside get. That exception is caught and the
     * fixed fallback label is returned instead.
     */
    public static String getOptionName(int index) {
        try {
            return sizeOptions.get(index);
        } catch (Exception ignored) {
        }

        return "关闭";
    }

    public static void setNotifyIndex(int index) {
        SpUtils.getInstance("StorageUtil").putInt("notify", index);
    }

    public static double parseSize(String name) {
        try {
            return Double.parseDouble(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only checks when a positive threshold exists, so "Close" and invalid indexes always give
     * false. Errors while sizing also give false.
     */
    public static boolean isCacheOverLimit() {
        long threshold = getNotifyThreshold();
        if (threshold > 0) {
            try {
                long size = getCacheSize();
                if (size >= threshold) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Index 1 maps to 2 GiB, and so on up to 30 GiB at index 5. Any other index, including 0,
     * gives -1.
     */
    public static long getThresholdBytes(int i) {
        switch (i) {
            case 1:
                // The int product 2*1024*1024 is 2,097,152, and the final multiply by 1024L is
                // done in long. The largest int step, 30*1024*1024 = 31,457,280, also fits in int.
                return 2 * 1024 * 1024 * 1024L;
            case 2:
                return 5 * 1024 * 1024 * 1024L;
            case 3:
                return 10 * 1024 * 1024 * 1024L;
            case 4:
                return 20 * 1024 * 1024 * 1024L;
            case 5:
                return 30 * 1024 * 1024 * 1024L;
        }
        return -1;
    }
}
