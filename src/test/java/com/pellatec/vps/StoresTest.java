/*
 * Checks each preference-backed store against the data it leaves behind: the tests read and
 * rewrite the raw preference files ("users", "device_identity", "subscription_cache") to prove
 * what is stored and how each store copes with an emptied, backdated or corrupted value. The
 * traffic test drives the per-uid byte counters through ShadowUidTrafficStats, so each snapshot is
 * checked against counter values the test sets itself.
 */
package com.pellatec.vps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.DeviceStore;
import com.pellatec.vps.data.SubscriptionCacheStore;
import com.pellatec.vps.data.UserStore;
import com.pellatec.vps.vpn.TrafficUsageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowUidTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stores kept in preferences: the local account, the device id, the cache and the traffic. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * Robolectric gives each test a fresh application, so every test starts with empty
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userStoreKeepsOneAccountAcrossLogout() {
        UserStore users = new UserStore(context);
        assertFalse(users.hasAccount());
        users.register("amy", "pw-1");
        assertTrue(users.isLoggedIn());
        // The raw file must not hold the password as plain text.
        assertFalse(context.getSharedPreferences("users", Context.MODE_PRIVATE).getAll().toString().contains("pw-1"));
        users.logout();
        assertFalse(users.isLoggedIn());
        // Passwords are compared case-sensitively, so "PW-1" fails where "pw-1" succeeds.
        assertFalse(users.login("amy", "PW-1"));
        assertTrue(users.login("amy", "pw-1"));
        assertTrue(users.isLoggedIn());
    }

    @Test
    public void deviceIdStaysAndAnEmptyOneIsReplaced() {
        DeviceStore devices = new DeviceStore(context);
        String id = devices.getDeviceId();
        assertEquals(id, new DeviceStore(context).getDeviceId());
        // An emptied id written straight to the file must be noticed by the same DeviceStore
        // instance, so getDeviceId reads the preferences again rather than keeping its first
        // answer.
        context.getSharedPreferences("device_identity", Context.MODE_PRIVATE).edit().putString("device_id", "").commit();
        String next = devices.getDeviceId();
        assertFalse(next.isEmpty());
        assertNotEquals(id, next);
    }

    @Test
    public void subscriptionCacheMatchesItsUserAndAges() {
        SubscriptionCacheStore cache = new SubscriptionCacheStore(context);
        ApiClient api = new ApiClient();
        cache.save("", "{\"active\":true}");
        // A cache saved under an empty user id is never handed back.
        assertNull(cache.load("", api));
        cache.save("u1", "{\"active\":true}");

        assertTrue(cache.load("u1", api).getSubscription().isActive());
        assertNull(cache.load("u2", api));
        assertTrue(cache.isFresh("u1", 60_000L));
        assertFalse(cache.isFresh("u2", 60_000L));
        SharedPreferences raw = context.getSharedPreferences("subscription_cache", Context.MODE_PRIVATE);
        // Backdating the fetch by 90 s makes it older than the 60 s limit.
        raw.edit().putLong("fetched_at", System.currentTimeMillis() - 90_000L).commit();
        assertFalse(cache.isFresh("u1", 60_000L));

        raw.edit().putString("raw_json", "not json").commit();
        // Text that is not JSON loads as null, and the stored user id is dropped with it.
        assertNull(cache.load("u1", api));
        assertFalse(raw.contains("user_id"));
    }

    @Test
    public void trafficSessionsAddUpAndUnsupportedCountersStayInactive() {
        TrafficUsageStore traffic = new TrafficUsageStore(context);
        ShadowUidTrafficStats.setUidBytes(1000L, 500L);
        traffic.beginSession();
        ShadowUidTrafficStats.setUidBytes(1500L, 800L);
        // The session began at 1000 received, so 1500 gives 500; sent likewise ends at 800 - 500 =
        // 300.
        assertEquals(500L, traffic.snapshot().sessionRxBytes);
        traffic.endSession();
        TrafficUsageStore.Snapshot ended = traffic.snapshot();
        assertFalse(ended.active);
        assertEquals(300L, ended.lastTxBytes);

        traffic.beginSession();
        ShadowUidTrafficStats.setUidBytes(1400L, 900L);
        TrafficUsageStore.Snapshot second = traffic.snapshot();
        // The second session starts from 1500/800; a received count that falls to 1400 gives 0,
        // not -100, while sent rises by 100, making the total 300 + 100 = 400.
        assertEquals(0L, second.sessionRxBytes);
        assertEquals(400L, second.totalTxBytes);

        ShadowUidTrafficStats.setUidBytes(TrafficStats.UNSUPPORTED, TrafficStats.UNSUPPORTED);
        TrafficUsageStore.Snapshot unsupported = traffic.snapshot();
        assertFalse(unsupported.supported);
        assertFalse(unsupported.active);
        // With counters unsupported, the snapshot is inactive and the total is only the 300 from
        // the ended session.
        assertEquals(300L, unsupported.totalTxBytes);
    }
}
