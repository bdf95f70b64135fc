/*
 * Lazily created singleton that wraps a PrefStore for the "location_db_sp" preferences file. Its
 * only operation empties that file.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.content.Context;

public class LocationCache {
    public static LocationCache instance;

    public PrefStore prefs;

    public static LocationCache getInstance() {
        if (instance == null) {
            instance = new LocationCache();
        }
        return instance;
    }

    /**
     * The second argument is not kept by PrefStore, so only the file name matters here.
     */
    public LocationCache() {
        prefs = PrefStore.create(
                "location_db_sp",
                "location_cache"
        );
    }

    @SuppressLint("CommitPrefEdits")
    public void clear(Context context) {
        prefs.clear(context);
    }
}
