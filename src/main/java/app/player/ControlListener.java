package app.player;

/**
 * Reports the controller being shown and hidden.
 */
public interface ControlListener {
    void onShow();
    void onHide();
}
