/*
 * Names a private SharedPreferences file and holds an in-memory string map for it. clear() empties
 * both.
 */
package app.dr.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;

public class PrefStore {
    public String dbName = "Common_DB_SP";

    public HashMap<String, String> cache;

    public PrefStore(String dbName, String key) {
        this.dbName = dbName;
        cache = new HashMap<String, String>();
    }

    public static PrefStore create(String dbName, String key) {
        return new PrefStore(dbName, key);
    }


    /**
     * Uses commit, so the file is cleared synchronously before the method returns. The boolean
     * result is ignored.
     */
    @SuppressLint("CommitPrefEdits")
    public void clear(Context context) {
        if (cache != null) {
            cache.clear();
        }
        context.getSharedPreferences(dbName, Context.MODE_PRIVATE)
                .edit().clear().commit();
    }
}
