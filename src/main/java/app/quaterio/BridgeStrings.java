/*
 * Fixed string resource IDs for the bridge confirm dialog, notification texts and service name,
 * for use with Context.getString.
 */
package app.quaterio;

public final class BridgeStrings {
    public static final int bridge_confirm_dialog_msg = 2131623983;
    public static final int bridge_confirm_dialog_title = 2131623984;
    public static final int bridge_notify_msg_content = 2131623985;
    public static final int bridge_notify_msg_title = 2131623986;
    public static final int bridge_notify_stop_btn_txt = 2131623987;
    public static final int bridge_service_name = 2131623988;
}
