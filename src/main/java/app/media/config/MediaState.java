/*
 * Process-wide media browsing state kept in static fields: the current item list with its selected
 * index and local flag, GPS track points for the normal and fullscreen views, a per-path selection
 * map, and deletable and cache-cleared flags. Every method is static synchronized, so all of them
 * lock on the MediaState class.
 */
package app.media.config;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.media.gps.PoiInfo;

import java.util.HashMap;
import java.util.List;

public class MediaState {
    public static List<MediaItem> mediaItems;
    public static List<PoiInfo> trackPoints;
    public static List<PoiInfo> fullscreenTrackPoints;
    public static boolean local;
    public static int selectedIndex;
    public static HashMap<String, Boolean> selectionMap = new HashMap<>();
    public static boolean deletable;
    public static boolean cacheCleared;



    public static synchronized List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public synchronized static List<PoiInfo> getTrackPoints() {
        return trackPoints;
    }

    public synchronized static List<PoiInfo> getFullscreenTrackPoints() {
        return fullscreenTrackPoints;
    }


    public synchronized static int getSelectedIndex()
    { return selectedIndex; }

    public synchronized static boolean isDeletable() {
        return deletable;
    }

    public synchronized static boolean isCacheCleared() {
        return cacheCleared;
    }

    /**
     * Returns false for any path not in the map.
     */
    public synchronized static boolean isSelected(String path) {
        Boolean value = selectionMap.get(path);
        if (value != null)
            return value;
        return false;
    }

    public synchronized static boolean isLocal() {
        return local;
    }

    /**
     * Only ever stores true; this class has no call that clears or unmarks a path.
     */
    public static synchronized void markSelected(String path) {
        selectionMap.put(path, true);
    }

    public synchronized static void setDeletable(boolean deletable) {
        MediaState.deletable = deletable;
    }

    public static synchronized void setCacheCleared(boolean cacheCleared) {
        MediaState.cacheCleared = cacheCleared;
    }

    synchronized public static void setTrackPoints(List<PoiInfo> trackPoints) {
        MediaState.trackPoints = trackPoints;
    }

    synchronized public static void setFullscreenTrackPoints(List<PoiInfo> fullscreenTrackPoints) {
        MediaState.fullscreenTrackPoints = fullscreenTrackPoints;
    }

    /**
     * Items, index and local flag are written in one locked call. A reader using separate getters
     * can still see values from different calls.
     */
    public static synchronized void setMediaItems(List<MediaItem> items, int index, boolean local) {
        mediaItems = items;
        selectedIndex = index;
        MediaState.local = local;
    }
}
