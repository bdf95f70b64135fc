/*
 * Callbacks for taps and long presses on a media item.
 */
package app.media.ui;

import com.quarero.app.common.medialist.beans.MediaItem;

public interface MediaItemListener {

    void onItemClick(MediaItem item, int position);

    void onItemLongClick(MediaItem item, int position);

}
