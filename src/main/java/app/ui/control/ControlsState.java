/*
 * Tracks whether player controls are shown without drawing any view. hide and show change the flag
 * only after setHideEnabled(true); hiding starts disabled, so the controls stay shown by default.
 * onHidden or onShown runs on every call, and subclasses can override them.
 */
package app.ui.control;

import android.view.View;
import android.widget.MediaController;

import app.player.PlayerControl;

public class ControlsState implements PlayerControl {
  public boolean controlsShown = true;
  public boolean hideEnabled = false;


  @Override
  public boolean isShowing() {
    return controlsShown;
  }

  public boolean isControlsShown() {
    return controlsShown;
  }

  @Override
  public void setMediaPlayer(MediaController.MediaPlayerControl mediaPlayerControl) {
  }

  @Override
  public void hide() {
    if (controlsShown &&  hideEnabled) {
        controlsShown = false;
    }
    onHidden();
  }

  @Override
  public void show() {
    if (!controlsShown &&  hideEnabled) {
      controlsShown = true;
    }
    onShown();
  }

  public void onShown() {
  }

  public void onHidden() {
  }


  @Override
  public void show(int i) {
  }

  @Override
  public void setAnchorView(View view) {
  }

  @Override
  public void setEnabled(boolean b) {
  }

  public void setHideEnabled(boolean enabled) {
    this.hideEnabled = enabled;
  }
}
