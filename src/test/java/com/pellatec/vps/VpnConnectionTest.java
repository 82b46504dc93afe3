/*
 * Drives MainActivity end to end: sign in through AppTestBase, wait for the node list and trial,
 * pick a node, give VPN consent and run VpnConnectionService by hand, since Robolectric records
 * started services but does not run them. The tunnel the service opens is read back from
 * ShadowVpnServiceBuilder, and traffic comes from ShadowUidTrafficStats. Results are checked three
 * ways: on screen, in VpnStatusStore and through the api calls to the server.
 */
package com.pellatec.vps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.pellatec.vps.ui.MainActivity;
import com.pellatec.vps.ui.PaymentActivity;
import com.pellatec.vps.vpn.TrafficUsageStore;
import com.pellatec.vps.vpn.VpnConnectionService;
import com.pellatec.vps.vpn.VpnStatusStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubs.ShadowUidTrafficStats;
import stubs.ShadowVpnServiceBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VpnConnectionTest extends AppTestBase {
    private MainActivity main;
    private ServiceController<VpnConnectionService> service;

    /**
     * Destroys the service after each test so that no core or tunnel carries over into the next
     * one.
     */
    @After
    public void destroyService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void connectOpensTheTunnelAndTellsTheServer() throws Exception {
        String token = signIn("gus@mail.test").getToken();
        connect();

        assertTrue(text(main, R.id.statusText).startsWith("已连接：日本 · 东京\n"));
        assertEquals(Arrays.asList("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnServiceBuilder.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), ShadowVpnServiceBuilder.routes);
        assertEquals(Arrays.asList("172.19.0.2"), ShadowVpnServiceBuilder.dnsServers);
        assertEquals(9000, ShadowVpnServiceBuilder.mtu);
        // Connecting registers exactly one network callback.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertEquals("断开连接", text(main, R.id.connectButton));
        // Connecting starts the user's trial on the server.
        assertTrue(api.fetchSubscription(token).isTrialActive());
    }

    @Test
    public void disconnectStopsTheCoreAndClosesTheTunnel() throws Exception {
        signIn("hal@mail.test");
        connect();

        click(main, R.id.connectButton);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.pellatec.vps.action.DISCONNECT", stop.getAction());
        // The button only queues the DISCONNECT intent, so it is fed to the same service instance
        // with the next start id, 2.
        service.withIntent(stop).startCommand(0, 2);
        waitFor("service stopped", () -> shadowOf(service.get()).isStoppedBySelf());

        // The tunnel descriptor must be closed and the traffic session ended.
        assertFalse(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
        assertFalse(new TrafficUsageStore(app).snapshot().active);
        assertEquals("未连接\n已选择：日本 · 东京", text(main, R.id.statusText));
        assertEquals("连接", text(main, R.id.connectButton));
    }

    @Test
    public void trafficIsShownAndReportedOnceAndTheTrialLimitDisconnects() throws Exception {
        String token = signIn("ida@mail.test").getToken();
        connect();

        ShadowUidTrafficStats.setUidBytes(12_345_678L, 1_048_576L);
        // Advancing the main looper by one second lets the screen show the new counters:
        // 12,345,678 bytes is 11.8 MB and 1,048,576 bytes is 1.0 MB.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("本次流量：↓ 11.8 MB / ↑ 1.0 MB\n累计流量：↓ 11.8 MB / ↑ 1.0 MB", text(main, R.id.trafficText));
        // Lets the service's 5 s limit check pass while connected, then refreshes the subscription.
        Thread.sleep(6000);
        click(main, R.id.refreshSubscriptionButton);
        waitForToast("会员状态已更新");
        // 87.2 MB left is 100 MB minus the 12,345,678 + 1,048,576 bytes counted.
        assertTrue(text(main, R.id.subscriptionText).contains("剩余流量：87.2 MB\n"));

        ShadowUidTrafficStats.setUidBytes(100L * 1024L * 1024L, 1024L);
        VpnStatusStore status = new VpnStatusStore(app);
        waitFor("trial limit", () -> !status.isConnected());
        assertEquals("免费试用流量已用完，请开通会员", status.getMessage());
        assertFalse(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
        // The server's count equals the final counters exactly, so the earlier report was not
        // added to it a second time.
        assertEquals(100L * 1024L * 1024L + 1024L, api.fetchSubscription(token).getTrialUsedBytes());
    }

    @Test
    public void nodeWithoutAccessSendsToPayment() throws Exception {
        String token = signIn("joe@mail.test").getToken();
        openMainWithNodes();
        // Marks the trial as used up on the server, so the chosen node is not open to this user.
        api.reportConnectionStatus(token, "connected", "jp-1", "东京 01");
        api.reportTrialUsage(token, 100L * 1024L * 1024L);

        click(main, R.id.connectButton);
        follow(PaymentActivity.class);
        assertEquals("请先开通会员", ShadowToast.getTextOfLatestToast());
    }

    private void openMainWithNodes() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.nodeList);
        // Waits until both nodes are listed and the subscription text shows the trial, since these
        // arrive after setup returns.
        waitFor("nodes and trial", () -> list.getAdapter().getCount() == 2
                && text(main, R.id.subscriptionText).startsWith("免费试用"));
    }

    /** Picks the first node, connects, gives VPN consent as the user would and runs the service. */
    private void connect() throws Exception {
        openMainWithNodes();
        ((ListView) main.findViewById(R.id.nodeList)).performItemClick(null, 0, 0);
        click(main, R.id.connectButton);

        ShadowActivity activity = shadowOf(main);
        Intent[] consent = new Intent[1];
        waitFor("VPN consent", () -> {
            ShadowActivity.IntentForResult next = activity.getNextStartedActivityForResult();
            // Notification permission requests are skipped, so the first other activity started
            // for a result is taken as the VPN consent dialog.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                consent[0] = next.intent;
            }
            return consent[0] != null;
        });
        // RESULT_OK is what makes the activity start the service with CONNECT.
        activity.receiveResult(consent[0], Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.pellatec.vps.action.CONNECT", start.getAction());
        // Runs the service itself with start id 1, because Robolectric only records the start.
        service = Robolectric.buildService(VpnConnectionService.class, start).create().startCommand(0, 1);
        waitFor("connected", () -> text(main, R.id.statusText).startsWith("已连接"));
    }
}
