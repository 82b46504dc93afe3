/*
 * Caches one subscription response as raw JSON, together with the owning user id and the fetch
 * time, in app-private shared preferences. load and isFresh both give nothing back for any user
 * other than the saved one, so switching accounts never surfaces another user's cached data. load
 * re-parses the raw JSON through ApiClient on every call and wipes the whole cache if parsing
 * fails.
 */
package com.pellatec.vps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;

public final class SubscriptionCacheStore {
    private static final String PREFS = "subscription_cache";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_RAW_JSON = "raw_json";
    private static final String KEY_FETCHED_AT = "fetched_at";

    private final SharedPreferences preferences;

    public SubscriptionCacheStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(String userId, String rawJson) {
        // An empty user id or empty JSON is ignored, which leaves any earlier cache and its
        // timestamp untouched.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(rawJson)) {
            return;
        }
        preferences.edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_RAW_JSON, rawJson)
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply();
    }

    public CachedSubscription load(String userId, ApiClient apiClient) {
        if (!matchesUser(userId)) {
            return null;
        }
        String raw = preferences.getString(KEY_RAW_JSON, "");
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            return new CachedSubscription(
                    apiClient.parseSubscriptionRaw(raw),
                    raw,
                    preferences.getLong(KEY_FETCHED_AT, 0L)
            );
        } catch (JSONException ignored) {
            // A JSON error drops the whole cache, so the same bad payload is not parsed again on
            // the next load.
            clear();
            return null;
        }
    }

    public boolean isFresh(String userId, long maxAgeMs) {
        if (!matchesUser(userId)) {
            return false;
        }
        long fetchedAt = preferences.getLong(KEY_FETCHED_AT, 0L);
        // A missing timestamp reads as 0 and always counts as stale. For example, data fetched at
        // 1,000,000 with maxAgeMs 60,000 stays fresh up to 1,060,000 inclusive.
        return fetchedAt > 0L && System.currentTimeMillis() - fetchedAt <= maxAgeMs;
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    private boolean matchesUser(String userId) {
        // An empty requested id never matches, even when the stored id is also empty.
        return !TextUtils.isEmpty(userId) && TextUtils.equals(userId, preferences.getString(KEY_USER_ID, ""));
    }

    /**
     * Immutable result of load: the parsed subscription, the JSON it came from, and when that JSON
     * was fetched.
     */
    public static final class CachedSubscription {
        private final ApiClient.Subscription subscription;
        private final String rawJson;
        private final long fetchedAtMs;

        CachedSubscription(ApiClient.Subscription subscription, String rawJson, long fetchedAtMs) {
            this.subscription = subscription;
            // A null raw string is kept as empty, so getRawJson never returns null.
            this.rawJson = rawJson == null ? "" : rawJson;
            this.fetchedAtMs = fetchedAtMs;
        }

        public ApiClient.Subscription getSubscription() {
            return subscription;
        }

        public String getRawJson() {
            return rawJson;
        }

        public long getFetchedAtMillis() {
            return fetchedAtMs;
        }
    }
}
