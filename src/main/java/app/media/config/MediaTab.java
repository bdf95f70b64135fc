/*
 * A titled tab with a numeric type and its list of categories; getItem indexes that list directly,
 * so an out-of-range index throws IndexOutOfBoundsException.
 */
package app.media.config;

import java.util.List;

public class MediaTab {
    public String title;
    public int type;
    public List<MediaCategory> items;

    public MediaTab(String title, int type, List<MediaCategory> items) {
        this.title = title;
        this.type = type;
        this.items = items;
    }

    public static MediaTab create(String title, int type, List<MediaCategory> items) {
        return new MediaTab(title, type, items);
    }

    public MediaCategory getItem(int cat) {
        return items.get(cat);
    }
}
