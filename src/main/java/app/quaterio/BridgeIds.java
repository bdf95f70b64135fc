/*
 * Fixed view ID constants for bridge layouts; they must equal the compiled resource IDs.
 */
package app.quaterio;

public final class BridgeIds {

    public static final int bridge_confirm_dialog_view = 2131230831;
    public static final int bridge_exit_btn = 2131230832;
    public static final int bridge_toggle_btn = 2131230833;

    public static final int notification_iv_portrait = 2131231042;
}
