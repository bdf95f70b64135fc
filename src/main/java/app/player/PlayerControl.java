/*
 * Declares the show, hide and enable operations of a media controller, and how it binds to a
 * player and anchor view.
 */
package app.player;

import android.view.View;
import android.widget.MediaController;

public interface PlayerControl {
    boolean isShowing();
    void hide();
    void show(int timeoutMs);
    void setMediaPlayer(MediaController.MediaPlayerControl player);
    void setAnchorView(View anchor);
    void show();
    void setEnabled(boolean enabled);
}
