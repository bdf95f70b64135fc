package app.player;

/**
 * Reports the controller's previous and next buttons.
 */
public interface ControlListener {
    void onPrevious();
    void onNext();
}
