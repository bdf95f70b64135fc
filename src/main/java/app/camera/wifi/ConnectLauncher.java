/*
 * Starts ConnectActivity from the given activity through an explicit intent, with no flags, so the
 * caller stays on the back stack.
 */
package app.camera.wifi;

import android.app.Activity;
import android.content.Intent;

import com.quarero.app.common.connect.ConnectActivity;

public class ConnectLauncher {
    public static void startConnectActivity(Activity context) {
        Intent intent = new Intent(context, ConnectActivity.class);
        context.startActivity(intent);
    }
}
