/*
 * Drives a failed connection from the connecting screen to the connection log screen, then checks
 * what that screen shows and copies. The test joins a gateway with no camera, initializes the app
 * and waits for the connector to finish. It then follows the intent the log link starts into
 * ConnectionLogActivity. Both text views must equal DrHelper's connect and debug logs, and copying
 * puts the two on the clipboard with a toast. After DrHelper.clearLogs, a fresh log screen shows
 * placeholder texts instead.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.activity.DrHelper;
import app.startup.AppInitializer;
import app.net.CameraSession;
import app.net.DeviceConnector;
import com.quarero.dr.novatek.wh.R;

/** A failed attempt (no camera at the gateway 127.0.0.4) offers its log, which can be copied. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLogActivityTest {

    /**
     * Runs after every test, so the session is closed even when an assertion has failed.
     */
    @After
    public void leave() {
        CameraSession.close(null);
    }

    @Test
    public void failedAttemptShowsAndCopiesBothLogs() throws Exception {
        CameraSession.joinWifi("127.0.0.4");
        AppInitializer.initialize();
        ConnectingActivity screen = Robolectric.buildActivity(ConnectingActivity.class).setup().get();
        // The logs are final only once the connector's check thread is gone and it reports a
        // disconnect. Reading them earlier would race that worker.
        CameraSession.waitFor(() -> DeviceConnector.checkThread == null && DeviceConnector.isDisconnected());

        screen.findViewById(R.id.log_link).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConnectionLogActivity.class.getName(), open.getComponent().getClassName());

        ConnectionLogActivity log = Robolectric.buildActivity(ConnectionLogActivity.class, open).setup().get();
        String connectLog = ((TextView) log.findViewById(R.id.tv_connect_msg)).getText().toString();
        String debugLog = ((TextView) log.findViewById(R.id.tv_result_msg)).getText().toString();
        assertEquals(DrHelper.getLog(), connectLog);
        assertTrue(connectLog.contains(log.getString(R.string.dvr_current_ip) + "127.0.0.4"));
        assertTrue(connectLog.contains(log.getString(R.string.connecting_dvr_failed)));
        assertEquals(DrHelper.getDebugLog(), debugLog);
        assertTrue(debugLog.contains(log.getString(R.string.not_dvr_wifi)));

        // Called directly with no view, the way an onClick handler would be called.
        log.clickCopy(null);
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the connect log followed directly by the debug log, with nothing between
        // them.
        assertEquals(connectLog + debugLog, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(log.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        DrHelper.clearLogs(); // no attempt yet: the texts say so
        // Built without the log intent, so this screen reads the logs just cleared.
        ConnectionLogActivity empty = Robolectric.buildActivity(ConnectionLogActivity.class).setup().get();
        assertEquals(log.getString(R.string.no_connect_log),
                ((TextView) empty.findViewById(R.id.tv_connect_msg)).getText().toString());
        assertEquals(log.getString(R.string.see_common_steps),
                ((TextView) empty.findViewById(R.id.tv_result_msg)).getText().toString());
    }
}
