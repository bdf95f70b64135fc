/*
 * Keeps setting items and display names in two public maps keyed by setting key. They are filled
 * by register or putItems and read by the lookups. getIds and getTexts turn a key's item list into
 * lists in the same order, or an empty list for an unknown key. findText returns the first item
 * whose id matches ignoring case, or null.
 */
package app.settings.registry;

import com.quarero.app.common.setting.config.Item;
import com.quarero.app.common.setting.config.ItemWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemRegistry {
    public HashMap<String, List<Item>> itemsByKey = new HashMap<String, List<Item>>();
    public HashMap<String, String> namesByKey = new HashMap<String,String>();

    public List<String> getIds(String key) {
        List<String> ids = new ArrayList<String>();
        List<Item> items = itemsByKey.get(key);
        if (items != null) {
            for (Item item : items) {
                ids.add(item.id);
            }
        }
        return ids;
    }

    public String getName(String key) {
        return namesByKey.get(key);
    }

    public List<String> getTexts(String key) {
        List<String> texts = new ArrayList<String>();
        List<Item> items = itemsByKey.get(key);
        if (items != null) {
            for (Item item : items) {
                texts.add(item.text);
            }
        }
        return texts;
    }

    public String findText(String key, String id) {
        if (key == null || id == null) {
            return null;
        }
        List<Item> items = itemsByKey.get(key);
        if (items != null) {
            for (Item item : items) {
                if (id.equalsIgnoreCase(item.id)) {
                    return item.text;
                }
            }
        }
        return null;
    }

    public void register(ItemWrapper w) {
        // register replaces any earlier list and name for the key, while putItems replaces only
        // the list and keeps the name.
        itemsByKey.put(w.key, w.item);
        namesByKey.put(w.key, w.name);
    }

    public void putItems(String key, List<Item> items) {
        itemsByKey.put(key, items);
    }
}
