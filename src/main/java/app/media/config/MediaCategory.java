/*
 * Describes one media category inside a tab: its display name, whether it holds video, the
 * FilterFlags of allowed actions, and a cached flag. createVideo and createPhoto set the video
 * flag for the caller and always leave cached false.
 */
package app.media.config;

public class MediaCategory {
    public String name;
    public boolean video;
    public FilterFlags filter;
    public boolean cached;

    public MediaCategory(String name, int type, boolean video, FilterFlags filter, boolean cached) {
        this.name = name;
        this.video = video;
        this.filter = filter;
        this.cached = cached;
    }

    /**
     * Makes a video category that is not cached.
     */
    public static MediaCategory createVideo(String name, int type, FilterFlags flags) {
        return create(name, type, true, flags, false);
    }

    public static MediaCategory create(String name, int type, boolean video, FilterFlags flags, boolean cached) {
        return new MediaCategory(name, type, video, flags, cached);
    }

    /**
     * Makes a photo category that is not cached.
     */
    public static MediaCategory createPhoto(String name, int type, FilterFlags flags) {
        return create(name, type, false, flags, false);
    }
}
