/*
 * Holds one entry of a media list, which is a file, a section header row or a footer row, and
 * orders entries newest first by their time value. fromLocal builds an entry from a file on disk,
 * taking its time and display name from MediaUtils.splitName. asHeaderItem, asContentItem and
 * newFooterItem set the row kind and the section position that the list groups by.
 */
package com.quarero.app.common.medialist.beans;

import android.text.TextUtils;

import app.dr.util.MediaUtils;

import java.io.File;

public class MediaItem implements Comparable<MediaItem> {
    public boolean isEvent;
    public String url;
    public String remotePath;
    public String smallUrl;
    public long size;
    public String sizeStr;
    public String duration;
    public String name;
    public String thumbnail;
    public long time;
    public String showTime;

    /**
     * Defaults to -1 until a caller sets it.
     */
    public int camId = -1;

    public int offset;
    public int progress;
    public int sectionPos;

    public boolean header;
    public boolean footer;

    public boolean isFetchingThumbnail;
    public boolean isLastPlayed;

    /**
     * Marker string that callers can store in thumbnail.
     */
    public static final String THUMBNAIL_IGNORED = "ignore";

    public boolean checked;

    /**
     * Marks this instance as a section header in place and returns it for chaining; asContentItem
     * clears the same flag.
     */
    public MediaItem asHeaderItem(String showTime, int secPos) {
        this.showTime = showTime;
        this.sectionPos = secPos;
        header = true;
        return this;
    }

    public MediaItem asContentItem(String showTime, int secPos) {
        this.showTime = showTime;
        header = false;
        sectionPos = secPos;
        return this;
    }

    public static MediaItem newFooterItem() {
        MediaItem item = new MediaItem();
        item.footer = true;
        return item;
    }

    /**
     * Returns null for a null file. When splitName yields exactly two parts, the first is parsed
     * as time and the second becomes name; for example, parts "123" and "a.mp4" give time 123 and
     * name a.mp4. Otherwise name is the whole file name and time stays 0, as it also does when
     * parsing fails.
     */
    public static MediaItem fromLocal(File file) {
        MediaItem item = null;
        if (file != null) {
            item = new MediaItem();
            String name = file.getName();
            String[] splitName = MediaUtils.splitName(name);
            String time = "";
            if (splitName != null && splitName.length == 2) {
                time = splitName[0];
                name = splitName[1];
            }
            item.name = name;
            try {
                if (TextUtils.isEmpty(time)) {
                    item.time = 0;
                } else {
                    item.time = Long.parseLong(time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.url = file.getAbsolutePath();
            item.size = file.length();
            item.sizeStr = MediaUtils.formatSize(file.length());
            // The file itself serves as its thumbnail source.
            item.thumbnail = item.url;
        }
        return item;
    }

    // Newest items first
    @Override
    public int compareTo(MediaItem o) {
        // Worked example: times 5 and 3 give 5 - 3 = 2 > 0, so the item with time 5 returns -1 and
        // sorts first.
        if (time == o.time) {
            return 0;
        }
        return (time - o.time) > 0 ? -1 : 1;
    }
}
