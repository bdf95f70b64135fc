/*
 * Tests sign-in against a local socket instead of a real server. The JVM http proxy properties
 * point the shared OkHttp client at a loopback port. That port is either closed, so every attempt
 * fails, or owned by a one-shot server that records the request. Each test first resets the app's
 * static singletons, and any exception on a background thread is caught so the test can assert
 * none happened. Network changes are simulated by setting the shadow's active network,
 * broadcasting CONNECTIVITY_ACTION and idling the main looper; the test then waits until OkHttp
 * has no running calls.
 */
package app.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.dr.util.AppHolder;
import app.dr.util.CommonUtil;
import app.dr.util.HttpUtils;
import app.dr.util.SpUtils;
import app.network.NetworkMonitor;
import app.startup.AppInitializer;

/**
 * The sign-in host is never resolved: the JVM's default proxy selector, which the shared OkHttp
 * client uses, sends every http request to a socket on 127.0.0.1 owned by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInManagerTest {

    private static final String URL = "http://signin.service.example/api/getProfileV3";
    /**
     * Set by the default uncaught-exception handler, so a throw on any app or OkHttp thread fails
     * the test through assertNull(crash) instead of being lost.
     */
    private Throwable crash;
    private String proxyHost;
    private String proxyPort;

    @Before
    public void setUp() throws Exception {
        // Saved before the test overrides them, so tearDown can put back exactly what was there,
        // including "not set".
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        // The singletons are statics that outlive the application of an earlier test; clearing
        // them makes AppInitializer and getInstance build fresh ones bound to this test's
        // application.
        reset();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        // Binding port 0 lets the OS pick a free port; closing it at once leaves a port with no
        // listener, so sign-in calls through the proxy fail to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        useProxyPort(closed.getLocalPort());
    }

    @After
    public void tearDown() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        Thread.setDefaultUncaughtExceptionHandler(null);
        reset();
    }

    /**
     * System.setProperty throws NullPointerException on a null value, so a property that was
     * absent before the test is cleared instead.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static void reset() {
        AppHolder.application = null;
        NetworkMonitor.instance = null;
        SignInManager.instance = null;
        SpUtils.instances.clear();
    }

    /**
     * The asserts show the client's proxy selector reads these properties on each select, so
     * changing the port mid-test redirects the next call without rebuilding the client.
     */
    private static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        List<Proxy> proxies = HttpUtils.client.proxySelector().select(URI.create(URL));
        assertEquals(port,
                ((InetSocketAddress) proxies.get(0).address()).getPort());
        assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
    }

    /** Switches the active network (Wi-Fi / mobile) and waits for any sign-in call to end. */
    private void networkChange(int type) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast only reaches the receiver when the main looper runs; idling it lets the
        // monitor notify its listeners before waiting for the call they start.
        shadowOf(Looper.getMainLooper()).idle();
        awaitCalls();
    }

    private static void awaitCalls() throws InterruptedException {
        // Polls for at most 200 × 50 ms = 10 s, then fails if a call is still running.
        for (int i = 0; i < 200 && HttpUtils.client.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, HttpUtils.client.dispatcher().runningCallsCount());
    }

    /** Accepts one request, answers 200 and hands back the request line and body. */
    private static CompletableFuture<String[]> answerOnce(ServerSocket server) {
        // Runs on the common pool; accept blocks until OkHttp connects, so the future must exist
        // before the network change that triggers the request.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                int length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // 15 is the length of "content-length:", so the rest of the line is the
                        // number; the header loop ends at the blank line that closes the headers.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                for (int n = 0; n < length; ) {
                    n += in.read(body, n, length - n);
                }
                OutputStream out = socket.getOutputStream();
                // A fixed 200 with body "{}" (Content-Length 2) and Connection: close, so the
                // client reads a whole response and opens no second request on this socket.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}"
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                return new String[]{requestLine, new String(body)};
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void signInAfterConnectCarriesConnectedCameraIdentity() throws Exception {
        // With the proxy pointing at the closed port, this first sign-in fails and leaves the
        // manager registered as a network listener for a retry.
        AppInitializer.initialize();   // first sign-in fails: no route yet
        awaitCalls();
        // what ConnectingActivity.onConnected records for the connected camera
        SpUtils.getInstance("SP_CONNECTED_DR").putBoolean(DrHelper.getCallback().getDeviceId(), true);

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            useProxyPort(server.getLocalPort());
            CompletableFuture<String[]> request = answerOnce(server);
            // The Wi-Fi change makes the registered manager retry; this time the proxy reaches the
            // server.
            networkChange(ConnectivityManager.TYPE_WIFI);
            String[] sent = request.get(10, TimeUnit.SECONDS);
            // The request goes through an HTTP proxy, so the request line carries the absolute URL
            // rather than just the path.
            assertEquals("POST " + URL + " HTTP/1.1", sent[0]);
            JSONObject body = new JSONObject(sent[1]);
            assertEquals(CommonUtil.getDeviceInfoJson(RuntimeEnvironment.getApplication()),
                    body.getString("deviceSeriesNo"));
            assertTrue(body.getString("deviceSeriesNo").matches("[0-9a-f]{64}"));
            JSONObject camera = body.getJSONObject("connectedDevice");
            assertEquals("TACHOGRAPH", camera.getString("deviceType"));
            assertEquals("NT9X", camera.getString("icChip"));
            assertEquals("D046", camera.getString("solutionProvider"));
            assertEquals("M000", camera.getString("manufacturer"));
            assertEquals("MRL00NT9XD04600M0001.0.66", camera.getString("identificationCode"));
            assertTrue(camera.getString("deviceSeriesNo").startsWith("NT9X_D046_M000_"));
        }
        // answered: it stops listening
        assertFalse(NetworkMonitor.getInstance(RuntimeEnvironment.getApplication()).listeners
                .contains(SignInManager.instance));
        assertNull(crash);
    }

    @Test
    public void failedSignInIsRetriedUpToTheCountThenGivenUp() throws Exception {
        AppInitializer.initialize();
        awaitCalls();
        SignInManager manager = SignInManager.instance;
        // The count the asserts fix after the first failed attempt: each of the next four network
        // changes uses one retry.
        assertEquals(4, manager.retryCount);
        List<NetworkMonitor.ConnectivityListener> listeners =
                NetworkMonitor.getInstance(RuntimeEnvironment.getApplication()).listeners;
        for (int i = 0; i < 4; i++) {
            assertTrue(listeners.contains(manager));
            networkChange(i % 2 == 0 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        }
        assertEquals(0, manager.retryCount);
        assertFalse(listeners.contains(manager));

        // Once the manager has unregistered, a further change reaches it no more, so the count
        // stays at 0 and goes no lower.
        networkChange(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, manager.retryCount);
        assertNull(crash);
    }

    @Test
    public void aSecondInitUnregistersTheFirstMonitor() {
        // Calling init twice must not leave the first monitor's receiver registered; the loop
        // checks that none of the registered receivers is it.
        NetworkMonitor.init(RuntimeEnvironment.getApplication());
        NetworkMonitor first = NetworkMonitor.instance;
        NetworkMonitor.init(RuntimeEnvironment.getApplication());
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(first.receiver, w.broadcastReceiver);
        }
    }
}
