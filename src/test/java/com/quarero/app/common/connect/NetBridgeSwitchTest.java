/*
 * Checks the net bridge switch on the connect screen under the zh qualifier. The switch starts
 * off, and then a connection starts no bridge check. Once clicked, it stores a flag in shared
 * preferences, and the next connection starts PrepareCheckService with its enable extra.
 * connectStartsCheck connects, advances the main looper past the bridge delay, drains every
 * service intent recorded so far and closes the session. Each call therefore reports only the
 * services its own connection started.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.quaterio.PrepareCheckService;
import com.quarero.lib.quaterio.Util;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.net.CameraSession;
import app.quaterio.QuateRioManager;
import app.startup.AppInitializer;
import camera.CameraStandIn;

/** The net bridge switch on the connect screen, in Chinese; the stand-in is at 127.0.0.17. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class NetBridgeSwitchTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private CameraStandIn camera;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        CameraSession.close(camera);
    }

    /** Connects to the stand-in, lets the bridge's 1 s delay pass, and tells whether the check service was started. */
    private boolean connectStartsCheck() throws Exception {
        Util.application = null; // kept in statics from an earlier test's application
        QuateRioManager.instance = null;
        camera = CameraSession.connect(media.getRoot(), "127.0.0.17");
        // Advancing the main looper by the delay lets the bridge's delayed work run before the
        // started services are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        boolean started = false;
        // getNextStartedService consumes the recorded intents, so draining them all here keeps the
        // first call's intents out of the second call's answer.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // An intent counts only if it targets PrepareCheckService and carries SERVICE_ENABLE
            // as true. If the extra is false or absent, the result stays false.
            started |= PrepareCheckService.class.getName().equals(i.getComponent().getClassName())
                    && i.getBooleanExtra("SERVICE_ENABLE", false);
        }
        CameraSession.close(camera);
        return started;
    }

    @Test
    public void switchStoresFlagAndConnectStartsBridgeCheckOnlyWhenOn() throws Exception {
        CameraSession.joinWifi("127.0.0.17");
        AppInitializer.initialize();
        ConnectActivity screen = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Confirms that the zh qualifier reached the application's resources.
        assertEquals("zh", app.getString(R.string.key_lang));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_quaterio).getVisibility());
        SwitchCompat toggle = screen.findViewById(R.id.btn_toggle_quaterio);
        assertFalse(toggle.isChecked());
        assertFalse(connectStartsCheck());

        // performClick both toggles the switch and fires its listener, which must write the flag
        // that is read back below.
        toggle.performClick();
        assertTrue(app.getSharedPreferences("net_bridge_novatek_wh", Context.MODE_PRIVATE)
                .getBoolean("enable_net_bridge", false));
        assertTrue(connectStartsCheck());
    }
}
