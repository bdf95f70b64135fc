/*
 * Groups one setting's key, display name and options; the item list starts empty, so a wrapper
 * built in code is never left with a null list.
 */
package com.quarero.app.common.setting.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of one setting key, as read by Gson from the settings asset
 * ({"key": ..., "name": ..., "item": [{"id": ..., "text": ...}]}) or built from a camera menu.
 */
public class ItemWrapper {
    public String key;
    public String name;
    public List<Item> item = new ArrayList<>();

    /** Pairs ids.get(i) with texts.get(i). */
    public static ItemWrapper fromIdsAndTexts(String name, String key, List<String> ids, List<String> texts) {
        ItemWrapper wrapper = new ItemWrapper();
        wrapper.name = name;
        wrapper.key = key;
        // Stops at the shorter list, so extras are dropped: three ids and two texts give two
        // items.
        for (int i = 0; i < ids.size() && i < texts.size(); i++) {
            wrapper.item.add(new Item(ids.get(i), texts.get(i)));
        }
        return wrapper;
    }
}
