/*
 * Fixed layout resource IDs for the bridge confirm dialog and notification.
 */
package app.quaterio;

public final class BridgeLayouts {
    public static final int bridge_confirm_dialog = 2131427380;
    public static final int bridge_notification_layout = 2131427381;
}
