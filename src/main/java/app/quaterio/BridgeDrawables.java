/*
 * Fixed integer drawable resource IDs for the bridge notification and toggle graphics. They must
 * equal the IDs in the built resource table, or lookups will load the wrong drawable or fail.
 */
package app.quaterio;

public final class BridgeDrawables {
    public static final int bridge_notification_exit = 2131165277;
    public static final int bridge_notification_icon = 2131165278;
    public static final int bridge_toggle_default_icon = 2131165279;
    public static final int bridge_toggle_off_bg = 2131165280;
    public static final int bridge_toggle_off_icon = 2131165281;
    public static final int bridge_toggle_on_bg = 2131165282;
    public static final int bridge_toggle_on_icon = 2131165283;
    public static final int bridge_toggle_selector = 2131165284;
}
