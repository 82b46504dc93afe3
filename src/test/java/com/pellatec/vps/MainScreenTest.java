/*
 * Checks MainActivity for a signed-in user against StubServer's two nodes. It covers the node list
 * and trial text, the latency probe, and sign-out after another device takes over the session.
 * waitForNodes polls until the list adapter holds two rows. rowText renders a row afresh through
 * NodeAdapter.getView to read its current text.
 */
package com.pellatec.vps;

import android.content.Intent;
import android.widget.ListView;

import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.data.SubscriptionCacheStore;
import com.pellatec.vps.ui.LoginActivity;
import com.pellatec.vps.ui.MainActivity;
import com.pellatec.vps.ui.NodeAdapter;
import com.pellatec.vps.vpn.VpnStatusStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {
    @Test
    public void listsServerNodesAndTrialStatusThenRefreshes() throws Exception {
        signIn("dan@mail.test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nodes load in the background, so the adapter is read only after it holds both.
        NodeAdapter nodes = waitForNodes(main);

        assertEquals("东京 01", nodes.getItem(0).getName());
        assertEquals("新加坡 01", nodes.getItem(1).getName());
        assertEquals("免费试用：100MB 或 1小时\n首次连接后开始计时", text(main, R.id.subscriptionText));
        // The status text ends with the first node's location, showing it is selected without any
        // click.
        assertTrue(text(main, R.id.statusText).endsWith("已选择：日本 · 东京"));
        assertTrue(main.findViewById(R.id.connectButton).isEnabled());

        click(main, R.id.refreshSubscriptionButton);
        waitForToast("会员状态已更新");
        // The refresh stores the subscription cache, which counts as fresh for this user within 60
        // seconds.
        assertTrue(new SubscriptionCacheStore(app).isFresh(new SessionStore(app).getUserId(), 60_000L));
    }

    @Test
    public void latencyProbeShowsEachNodeAndCountsTheOnline() throws Exception {
        signIn("eve@mail.test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NodeAdapter nodes = waitForNodes(main);
        // The probe button is waited on until it is enabled, so the click below is not lost while
        // an earlier probe runs.
        waitFor("first probe", () -> main.findViewById(R.id.refreshLatencyButton).isEnabled());

        click(main, R.id.refreshLatencyButton);
        // The placeholder shows right after the click, before any probe result arrives.
        assertEquals("测速中...", rowText(main, nodes, 0, R.id.detailText));
        waitForToast("测速完成：1/2 个节点在线");
        assertTrue(rowText(main, nodes, 0, R.id.detailText).matches("\\d+ ms"));
        // Only the first node answers, and the second shows as failed, which gives the toast's 1/2
        // count.
        assertEquals("连接失败", rowText(main, nodes, 1, R.id.detailText));
        assertEquals("✓ 东京 01", rowText(main, nodes, 0, R.id.nameText));
    }

    @Test
    public void revokedSessionSignsOutStopsVpnAndClearsCaches() throws Exception {
        signIn("fay@mail.test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForNodes(main);
        assertTrue(new SubscriptionCacheStore(app).isFresh(new SessionStore(app).getUserId(), 60_000L));

        // A new login from another device ends this session on the server, so the next refresh is
        // rejected.
        api.login("fay@mail.test", "secret1", "other-device");
        click(main, R.id.refreshSubscriptionButton);
        follow(LoginActivity.class);

        assertFalse(new SessionStore(app).isLoggedIn());
        assertNull(new SubscriptionCacheStore(app).load("u1", api));
        assertEquals("账号已在其他设备登录，请重新登录", new VpnStatusStore(app).getMessage());
        // Signing out also starts a service with the disconnect action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.pellatec.vps.action.DISCONNECT", stop.getAction());
    }

    private NodeAdapter waitForNodes(MainActivity main) throws InterruptedException {
        ListView list = main.findViewById(R.id.nodeList);
        waitFor("nodes", () -> list.getAdapter().getCount() == 2);
        return (NodeAdapter) list.getAdapter();
    }

    private static String rowText(MainActivity main, NodeAdapter nodes, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so the text reflects the
        // adapter's current data.
        return text(nodes.getView(position, null, main.findViewById(R.id.nodeList)), id);
    }

    private static String text(android.view.View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
