/*
 * Holds one remote file entry and converts it into a MediaItem. isEvent tests the lowest bit of
 * attributes. isImage checks the path suffix case-insensitively. toMediaItem copies the fields and
 * uses MediaUtils to format the size and parse the time.
 */
package dvr.protocol.response;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.dr.util.MediaUtils;

public class FileItem {

	private static final int ATTR_EVENT_FILE = 1;
	public String name;
	public String remotePath;
	public String url;
	
	public int attributes;
	
	public boolean isEvent() {
		// Example: attributes 3 (binary 11) gives true, and 2 (binary 10) gives false.
		return (attributes & ATTR_EVENT_FILE) == ATTR_EVENT_FILE;
	}

    public boolean isImage() {
	    // remotePath must be non-null here.
	    String upper = remotePath.toUpperCase();
        return upper.endsWith("JPG") || upper.endsWith("JPEG");
    }

	public String time;
	public long sizeBytes;
	
	public String thumbnail;
	public int camId = -1;

	public MediaItem toMediaItem() {
		MediaItem item = new MediaItem();
		item.name = this.name;
		item.remotePath = this.remotePath;
		item.url = this.url;
		
		item.isEvent = this.isEvent();
		item.size = this.sizeBytes;
		item.sizeStr = MediaUtils.formatSize(this.sizeBytes);
		item.time = MediaUtils.parseTime(this.time);
		item.thumbnail = this.thumbnail;
		item.camId = this.camId;
		return item;
	}
}
