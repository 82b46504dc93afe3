/*
 * Checks ApiClient on failures and unusual replies. The first test runs against AppTestBase's
 * per-test StubServer. The second starts its own loopback HttpServer, picks status and body from
 * the request path, and repoints the base-URL property at it. The third parses subscription JSON
 * directly, with no server.
 */
package com.pellatec.vps;

import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.VpnNode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** ApiClient's error paths and its lenient parsing, against the stand-in and fixed replies. */
public class ApiClientTest extends AppTestBase {
    @Test
    public void errorsCarryTheServersTextAndStatusAndNoOrderIsNull() throws Exception {
        // A newly signed-up user has no order, and the fetch returns null rather than throwing.
        assertNull(api.fetchCurrentOrder(signUp("quinn@mail.test", "secret1", "").getToken()));
        ApiClient.ApiException wrongPassword = assertThrows(ApiClient.ApiException.class,
                () -> api.login("quinn@mail.test", "nope-nope", "d"));
        assertEquals(400, wrongPassword.getStatusCode());
        // The message is the server's own error text, not a generic status line.
        assertEquals("邮箱或密码错误", wrongPassword.getMessage());
        assertEquals(401, assertThrows(ApiClient.ApiException.class, () -> api.fetchSubscription("")).getStatusCode());
    }

    @Test
    public void bodiesWithoutErrorTextOrJsonAndTheNodeFallbacks() throws Exception {
        // A one-element array lets the handler, which runs on the server's thread, hand the last
        // raw path back to the test.
        String[] lastPath = new String[1];
        // Port 0 asks for any free port, and backlog 0 takes the system default.
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            lastPath[0] = path;
            // /api/subscription gets 502 with an empty body, /api/plans gets 500 with HTML, and
            // every other path gets 200.
            int status = path.equals("/api/subscription") ? 502 : path.equals("/api/plans") ? 500 : 200;
            String body = path.equals("/api/plans") ? "<html>down</html>" : path.equals("/api/nodes")
                    ? "{\"nodes\":[{\"id\":\"a\",\"probeHost\":\"p.example\",\"probePort\":9},"
                    + "{\"id\":\"b\",\"connection\":{\"rawUri\":\"bad://x\",\"host\":\"h.example\",\"uuid\":\"u\"}}]}" : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body at all, whereas 0 would announce a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        System.setProperty("com.pellatec.vps.apiBaseUrl", "http://127.0.0.1:" + fixed.getAddress().getPort());
        try {
            // With no server text to show, the message falls back to a generic text that carries
            // the status, here 502.
            assertEquals("服务器请求失败：502", assertThrows(ApiClient.ApiException.class, () -> api.fetchSubscription("t")).getMessage());
            // A non-JSON error body surfaces as JSONException, not as ApiException.
            assertThrows(JSONException.class, () -> api.fetchPlans("t"));
            assertThrows(JSONException.class, () -> api.fetchNodeDetail("t", "a/b é"));
            // The node id is escaped as a single path segment: '/' becomes %2F, the space becomes
            // %20, and é becomes its UTF-8 bytes %C3%A9.
            assertEquals("/api/nodes/a%2Fb%20%C3%A9", lastPath[0]);

            List<VpnNode> nodes = api.fetchNodes("t");
            // Node a has only an id and probe fields. Its display location falls back to the id,
            // its host and port come from probeHost and probePort, and it has no connection
            // config.
            assertEquals("a", nodes.get(0).getDisplayLocation());
            assertEquals("p.example", nodes.get(0).getHost());
            assertEquals(9, nodes.get(0).getPort());
            assertFalse(nodes.get(0).hasConnectionConfig());
            // Node b's connection gives no port or security, so these default to 443 and tls. The
            // unusable rawUri is kept as given.
            assertEquals("h.example", nodes.get(1).getHost());
            assertEquals(443, nodes.get(1).getPort());
            assertEquals("tls", nodes.get(1).getSecurity());
            assertEquals("bad://x", nodes.get(1).getRawUri());
        } finally {
            fixed.stop(0);
        }
    }

    @Test
    public void subscriptionDefaultsFollowActiveTrialAndReferral() throws Exception {
        ApiClient.Subscription empty = api.parseSubscriptionRaw("{}");
        assertFalse(empty.hasAccess());
        assertEquals("", empty.getAccessType());
        assertEquals(0L, empty.getReferralMinWithdrawPoints());

        ApiClient.Subscription active = api.parseSubscriptionRaw("{\"active\":true}");
        assertTrue(active.hasAccess());
        assertTrue(active.isSubscriptionTimeActive());
        assertEquals("subscription", active.getAccessType());
        // An explicit accessActive of false overrides active: true.
        assertFalse(api.parseSubscriptionRaw("{\"active\":true,\"accessActive\":false}").hasAccess());
        // An available trial on its own grants access.
        assertTrue(api.parseSubscriptionRaw("{\"trial\":{\"available\":true}}").hasAccess());

        ApiClient.Subscription referral = api.parseSubscriptionRaw(
                "{\"referral\":{\"withdrawals\":[1,{\"status\":\"pending\",\"points\":5}]}}");
        // Once a referral object is present, the minimum defaults to 1000 points. The non-object
        // entry 1 in withdrawals is dropped, leaving one withdrawal.
        assertEquals(1000L, referral.getReferralMinWithdrawPoints());
        assertEquals(1, referral.getReferralWithdrawals().size());
        assertEquals(5L, referral.getReferralWithdrawals().get(0).getPoints());
    }
}
