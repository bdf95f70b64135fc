/*
 * Lazily created singleton over the "location_short_db_sp" preferences file. It is separate from
 * LocationCache, so clearing one does not touch the other.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.content.Context;

public class LocationShortCache {
    public static LocationShortCache instance;

    public PrefStore prefs;

    public static LocationShortCache getInstance() {
        if (instance == null) {
            instance = new LocationShortCache();
        }
        return instance;
    }

    /**
     * Shares the same second argument as LocationCache, but PrefStore does not store it; the file
     * names keep the two stores apart.
     */
    public LocationShortCache() {
        prefs = PrefStore.create(
                "location_short_db_sp",
                "location_cache"
        );
    }

    @SuppressLint("CommitPrefEdits")
    public void clear(Context context) {
        prefs.clear(context);
    }
}
