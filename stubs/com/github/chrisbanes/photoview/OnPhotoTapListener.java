// Stand-in for PhotoView's com.github.chrisbanes.photoview.OnPhotoTapListener (the PhotoView library
// is not served by any registry): told of a single tap, with its position relative to the photo
// (0..1 across the shown picture).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
