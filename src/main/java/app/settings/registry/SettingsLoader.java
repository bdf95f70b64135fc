/*
 * Builds a registry from a JSON asset whose name joins the settings name from DrHelper's callback
 * and the language key resource. A name of x and a language key of en give settings_x_en.json.
 * Only each wrapper's key and item list are stored, so getName stays null until merge brings in
 * names. On any failure the stack trace is printed and the loader is returned empty or partly
 * filled.
 */
package app.settings.registry;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.app.common.setting.config.ItemWrapper;
import com.quarero.dr.novatek.wh.R;

import app.core.activity.DrHelper;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class SettingsLoader extends ItemRegistry {

    public static SettingsLoader load(Context context) {

        SettingsLoader loader = new SettingsLoader();
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<ItemWrapper>>() {}.getType();
        try {
            String langKey = context.getString(R.string.key_lang);
            String fileName = "settings_" + DrHelper.getCallback().getSettingsName() + "_" + langKey + ".json";

            List<ItemWrapper> items;
            // Try-with-resources closes the asset reader even when parsing throws.
            try (InputStreamReader reader = new InputStreamReader(context.getResources().getAssets().open(fileName))) {
                items = gson.fromJson(reader, type);
            }

            for (ItemWrapper item : items) {
                loader.putItems(item.key, item.item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loader;
    }

    public void merge(SettingsSnapshot snapshot) {
        // The snapshot's entries win on shared keys.
        itemsByKey.putAll(snapshot.itemsByKey);
        namesByKey.putAll(snapshot.namesByKey);
    }
}
