/*
 * Sets up the media browser's three tabs: normal videos, event videos and photos. Each tab has a
 * single camera category and its own filter flags.
 */
package app.camera.tabs;

import com.quarero.dr.novatek.wh.R;

import app.dr.util.AppHolder;
import app.media.config.FilterFlags;
import app.media.config.MediaCategory;
import app.media.config.MediaConfig;
import app.media.config.MediaTab;
import app.media.config.MediaTabs;

import java.util.ArrayList;
import java.util.List;

public class CameraTabs extends MediaConfig {
    @Override
    public void applyTabs(MediaTabs mediaTabs) {
        List<MediaTab> list = new ArrayList<>();
        // The list is handed to mediaTabs before it is filled; the three tabs are then added to
        // that same list object.
        mediaTabs.setTabs(list);
        // 录像文件Tab
        List<MediaCategory> categories = new ArrayList<>();
        // The tab ids 0, 1 and 3 are the same fileType values that DrCallbackImpl.queryRemoteInfo
        // filters on for non-event videos, event videos and images.
        list.add(MediaTab.create(AppHolder.getApplication().getString(R.string.tab_normal), 0, categories));
        FilterFlags filterFlag = new FilterFlags(18);
        categories.add(MediaCategory.createVideo(AppHolder.getApplication().getString(R.string.tab_def_camera), 0, filterFlag));

        // 录像文件Tab
        categories = new ArrayList<>();
        list.add(MediaTab.create(AppHolder.getApplication().getString(R.string.tab_event), 1, categories));
        // The event tab uses flag value 16, while the normal and photo tabs both use 18.
        filterFlag = new FilterFlags(16);
        categories.add(MediaCategory.createVideo(AppHolder.getApplication().getString(R.string.tab_def_camera), 0, filterFlag));

        // 拍照Tab
        categories = new ArrayList<>();
        list.add(MediaTab.create(AppHolder.getApplication().getString(R.string.tab_photo), 3, categories));
        filterFlag = new FilterFlags(18);
        categories.add(MediaCategory.createPhoto(AppHolder.getApplication().getString(R.string.tab_def_camera), 0, filterFlag));
    }

    @Override
    public int getVideoTabId() {
        return 0;
    }

    @Override
    public int getPhotoTabId() {
        return 0;
    }
}
