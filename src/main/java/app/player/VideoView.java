package app.player;

import android.graphics.Bitmap;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Render surface for displaying a video. A consumer may obtain the view returned by {@link
 * #getView()} and add it to a visual hierarchy.
 */
public interface VideoView {

  /**
   * Holder for a surface.
   */
  interface Holder {

    /**
     * Binds the given player to this surface.
     *
     * @param player The player to bind.
     */
    void bindPlayer(IMediaPlayer player);

    /**
     * Returns the video view this holder belongs to.
     *
     * @return The video view.
     */
    VideoView getVideoView();
  }

  interface SurfaceCallback {

    /**
     * Called once the surface exists, with its initial width and height.
     */
    void onSurfaceCreated(Holder holder, int width, int height);

    /**
     * Invoked immediately after any structural changes (format or size) have been made to the
     * surface.
     *
     * @param width The new width of the surface.
     * @param height The new height of the surface.
     */
    void onSurfaceChanged(Holder holder, int format, int width, int height);

    /**
     * Invoked immediately before the surface is destroyed.
     */
    void onSurfaceDestroyed(Holder holder);
  }

  /**
   * The view a consumer adds to its layout.
   */
  View getView();

  /** Add a callback to be notified of events related to the underlying surface. */
  void addRenderCallback(SurfaceCallback callback);

  /** Removes a previously added callback. */
  void removeRenderCallback(SurfaceCallback callback);

  void setVideoSize(int width, int height);

  /**
   * num/den is the sample aspect ratio, so 1/1 means square pixels and 16/15 means pixels 16/15 as
   * wide as tall.
   */
  void setVideoSampleAspect(int num, int den);

  /**
   * Rotation in degrees.
   */
  void setVideoRotation(int degree);

  /** Set a preferred aspect ratio for the video. */
  void setAspectRatio(int aspectRatio);


  /** @return a Bitmap representing the current output from the surface. */
  Bitmap getScreenshot();

  boolean isValid();
}
