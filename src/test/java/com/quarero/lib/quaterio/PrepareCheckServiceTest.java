/*
 * Tests that drive the permission check behind QuateRioManager under Robolectric, from the check
 * through the confirm dialog and its two consents to the running QuateRioService. Robolectric only
 * records started services and activities, so the helpers pull each intent off the application's
 * queue and build that component by hand, in the order the app starts them. setUp gives a ready
 * SIM with data on, write-settings denied and VPN consent still required, so the default path
 * passes through QuateRioDialogAct. The static singletons are cleared around every test so that no
 * manager, bridge or application outlives its test.
 */
package com.quarero.lib.quaterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import app.net.DeviceConnector;
import app.quaterio.BridgeIds;
import app.quaterio.BridgeLayouts;
import app.quaterio.QuateRioManager;

@RunWith(RobolectricTestRunner.class)
public class PrepareCheckServiceTest {

    private Application app;
    /**
     * Each callback's resultCode, appended in arrival order; the cancel test expects exactly -1
     * and then 0.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Calling the @After method here as well clears the statics before the first test too, not
        // only between tests.
        reset();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkOperator("46000");
        shadowOf(tm).setDataEnabled(true);
        // Write-settings starts denied, so confirming must first send the user to the
        // write-settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // A non-null prepare intent means VPN consent is still outstanding; the disconnect test
        // passes null to skip that step.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
    }

    @After
    public void reset() {
        Util.application = null;
        QuateRioManager.instance = null;
        QuateRioService.bridge = null;
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs the check service the way QuateRioManager / QuateRioReceiver started it. */
    private void runStartedCheck() {
        // getNextStartedService removes the intent from the queue, so each started service is
        // taken and checked once, and a later call sees the next one or null.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PrepareCheckService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the IntentService's work on the test thread, so its results and any
        // components it starts are visible on return.
        Robolectric.buildIntentService(PrepareCheckService.class, started).create().handleIntent();
    }

    /** Starts the manager's check and opens the confirm dialog it asks for. */
    private QuateRioDialogAct openDialog() {
        QuateRioManager.getInstance().startWithCallback(result -> results.add(result.resultCode));
        runStartedCheck();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(QuateRioDialogAct.class.getName(), dialog.getComponent().getClassName());
        return Robolectric.buildActivity(QuateRioDialogAct.class, dialog).setup().get();
    }

    private void click(Activity dialog, int index) {
        // The dialog's buttons are the children of the third child of the confirm view: index 0
        // cancels (the cancel test sees -1) and index 1 confirms, so a layout change moves these
        // indexes.
        ViewGroup root = dialog.findViewById(BridgeIds.bridge_confirm_dialog_view);
        ((ViewGroup) root.getChildAt(2)).getChildAt(index).performClick();
    }

    private ServiceController<QuateRioService> bringUpStartedBridge() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(QuateRioService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the recorded intent to onStartCommand with no flags and
        // start id 1, the step that brings the bridge up.
        return Robolectric.buildService(QuateRioService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void confirmGoesThroughConsentsAndBringsBridgeUpThenDisableActionTakesItDown() {
        QuateRioDialogAct dialog = openDialog();

        click(dialog, 1);
        Intent permit = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", permit.getAction());
        assertEquals("package:" + app.getPackageName(), permit.getDataString());
        // The grant has to be in place before the result is delivered, because the dialog checks
        // the permission again when it gets the result.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(dialog).receiveResult(permit, Activity.RESULT_OK, null);

        // VPN consent is asked only after write-settings has been granted; the order of these two
        // requests is part of what is tested.
        Intent consent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.CONSENT", consent.getAction());
        shadowOf(dialog).receiveResult(consent, Activity.RESULT_OK, null);
        // With both consents given the dialog closes itself, and the bridge service must already
        // be queued.
        assertTrue(dialog.isFinishing());

        QuateRioService service = bringUpStartedBridge().get();
        assertEquals(service, QuateRioService.bridge);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(QuateRioService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(BridgeLayouts.bridge_notification_layout, notification.contentView.getLayoutId());

        app.sendBroadcast(new Intent("com.quarero.lib.quaterio.disable").setClass(app, QuateRioReceiver.class));
        // The broadcast is delivered on the main looper, so idling it runs the receiver, which
        // queues a new check; that check is what stops the bridge.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedCheck();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.vpnInterface);
    }

    @Test
    public void cancelReportsMinusOneAndSimlessPhoneReportsFailure() {
        click(openDialog(), 0);
        assertEquals(List.of(-1), results);
        // Cancelling must leave no queued service, so no check or bridge follows.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        QuateRioManager.getInstance().startWithCallback(result -> results.add(result.resultCode));
        runStartedCheck();
        // With no SIM the check reports 0 directly, and neither the dialog nor the bridge is
        // started.
        assertEquals(List.of(-1, 0), results);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deviceConnectorDisconnectTakesBridgeDown() {
        // Both consents already granted: start() goes from the check straight to the bridge with
        // no dialog.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        ShadowVpnService.setPrepareResult(null);
        QuateRioManager.getInstance().start();
        runStartedCheck();
        QuateRioService service = bringUpStartedBridge().get();
        assertNotNull(QuateRioService.bridge);

        DeviceConnector.disconnect();
        // Idling the main looper lets whatever the disconnect queued there run before the stop is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
