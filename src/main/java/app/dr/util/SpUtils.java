package app.dr.util;

import android.content.Context;
import android.content.SharedPreferences;

/*
 使用SharedPreferences保存全局singleton变量
 */
public final class SpUtils {
    public static androidx.collection.SimpleArrayMap<String, SpUtils> instances = new androidx.collection.SimpleArrayMap<>();
    public SharedPreferences prefs;

    /**
     * Needs an obtainable application; AppHolder throws otherwise.
     */
    public SpUtils(String name) {
        prefs = AppHolder.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    public static SpUtils getDefault() {
        return getInstance("");
    }

    /**
     * A null or blank name falls back to "spUtils"; getDefault() passes "" to reach this.
     */
    public static SpUtils getInstance(String name) {
        if (isBlank(name)) {
            name = "spUtils";
        }

        SpUtils spUtils = instances.get(name);
        if (spUtils == null) {
            spUtils = new SpUtils(name);
            instances.put(name, spUtils);
        }
        return spUtils;
    }

    /**
     * Null, empty, or whitespace-only input, as judged by Character.isWhitespace, counts as blank.
     */
    public static boolean isBlank(String cs) {
        if (cs == null)
            return true;

        int strLen = cs.length();

        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * get boolean value from SharedPreferences.
     *
     * @param key          a key name in Sp.
     * @param defaultValue default value if key was never stored.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * save int to SharedPreferences.
     *
     * @param key   a key name in Sp.
     * @param value value to be saved.
     */
    public void putInt(String key, int value) {
        // apply() updates memory at once and writes to disk asynchronously, so an immediate read
        // already sees the value.
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * save String to SharedPreferences.
     *
     * @param key   a key name in Sp.
     * @param value value to be saved.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * save boolean to SharedPreferences.
     *
     * @param key   a key name in Sp.
     * @param value value to be saved.
     */
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
