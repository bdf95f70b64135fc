/*
 * Holds the media folder layout and the tab definitions for local and remote browsing, with one
 * shared instance. init gives a subclass default paths under the camera directory, publishes it,
 * lets applyTabs fill fresh local tabs, checks the paths and creates the folders. Remote tabs are
 * fixed in the constructor, and getTabs picks between the two sets by remoteMode.
 */
package app.media.config;

import android.text.TextUtils;
import android.util.Log;

import com.quarero.dr.novatek.wh.R;

import app.camera.StoragePaths;
import app.core.activity.DeviceConfig;
import app.dr.util.AppHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaConfig {
    public String rootPath, cachePath, videoPath, photoPath;
    public boolean remoteMode;
    public MediaTabs localTabs = new MediaTabs();
    public MediaTabs remoteTabs;

    /**
     * buildTabs runs during construction and reads strings through AppHolder.getApplication(), so
     * a subclass can only be created once that returns an application.
     */
    public MediaConfig() {
        buildTabs();
    }

    public static MediaConfig instance;

    public static MediaConfig setDefaultRoot(MediaConfig config) {
        config.setRootPath(getDefaultRoot());
        return config;
    }

    public static MediaConfig getInstance() {
        return instance;
    }

    /**
     * Shape is cameraDir + "dr/" + device code + "/", ending in a slash so setRootPath can append
     * folder names directly.
     */
    public static String getDefaultRoot() {
        return StoragePaths.cameraDir + "dr/" + DeviceConfig.getCode() + "/";
    }


    public static MediaConfig init(MediaConfig config) {
        setDefaultRoot(config);
        MediaConfig.instance = config;
        //set the base media tabs
        MediaTabs tabs = new MediaTabs();
        // The subclass's applyTabs fills a new MediaTabs that replaces the one made by the field
        // initializer.
        MediaConfig.instance.localTabs = tabs;
        MediaConfig.instance.applyTabs(tabs);
        // Throws if the root or cache path is empty; the video and photo paths are not checked.
        if (TextUtils.isEmpty(MediaConfig.instance.rootPath)
                || TextUtils.isEmpty(MediaConfig.instance.cachePath)) {
            throw new RuntimeException("call setPath to config path information");
        }

        boolean createSuccess = createDirs(
                MediaConfig.instance.rootPath,
                MediaConfig.instance.cachePath,
                MediaConfig.instance.videoPath,
                MediaConfig.instance.photoPath);
        // A folder failure is only logged; init still returns the instance.
        if (!createSuccess) {
            Log.e("MediaConfig", "MediaConfig->init: Create folders error!");
        }
        return MediaConfig.instance;
    }

    public abstract int getVideoTabId();
    public abstract int getPhotoTabId();

    /**
     * Tries every path even after one fails, and an existing folder counts as success. E.g. one
     * existing path plus one that mkdirs cannot create returns false.
     */
    public static boolean createDirs(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File d = new File(path);
            if (!d.exists() && !d.mkdirs()) {
                success = false;
            }
        }
        return success;
    }

    public abstract void applyTabs(MediaTabs tabs);

    /**
     * The list is handed to setTabs before it is filled, which works because setTabs keeps a
     * non-null list as given. Video tab type 0 and photo tab type 1 each get one cached category
     * whose FilterFlags(2) allows delete only.
     */
    public final void buildTabs() {
        remoteTabs = new MediaTabs();
        List<MediaTab> tab = new ArrayList<>();
        remoteTabs.setTabs(tab);

        List<MediaCategory> videos = new ArrayList<>();
        tab.add(MediaTab.create(AppHolder.getApplication().getString(R.string.tab_video), 0, videos));
        videos.add(MediaCategory.create(AppHolder.getApplication().getString(R.string.tab_downloaded_video), 0, true, new FilterFlags(2), true));

        List<MediaCategory> photos = new ArrayList<>();
        tab.add(MediaTab.create(AppHolder.getApplication().getString(R.string.tab_photo), 1, photos));
        photos.add(MediaCategory.create(AppHolder.getApplication().getString(R.string.tab_downloaded_photo), 0, false, new FilterFlags(2), true));

    }

    public MediaTabs getTabs() {
        return remoteMode ? remoteTabs : localTabs;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Derives the three subfolders by plain concatenation, so rootPath must end with a separator:
     * "/a/" gives "/a/cache/", "/a/videos/" and "/a/photos/".
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
        this.cachePath = rootPath + "cache/";
        this.videoPath = rootPath + "videos/";
        this.photoPath = rootPath + "photos/";
    }
    public void setRemoteMode(boolean mode) {
        remoteMode = mode;
    }
}
