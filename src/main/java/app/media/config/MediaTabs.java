/*
 * Wraps the list of tabs; tabs stays null until setTabs, which turns null into an empty list so
 * later counts return 0.
 */
package app.media.config;

import java.util.ArrayList;
import java.util.List;

public class MediaTabs {
    public List<MediaTab> tabs;

    public int getTabCount() {
        return tabs.size();
    }

    public List<MediaCategory> getItems(int i) {
        return tabs.get(i).items;
    }

    public MediaTab getTab(int tab) {
        return tabs.get(tab);
    }

    public void setTabs(List<MediaTab> tabs) {
        this.tabs = tabs != null ? tabs: new ArrayList<MediaTab>();
    }
}
