/*
 * Keeps the server session's token, user id and username in app-private shared preferences. A
 * session counts as logged in exactly when a non-empty token is stored.
 */
package com.pellatec.vps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SessionStore {
    private static final String PREFS = "server_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";

    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * All three values go into one edit so they are committed together. apply() persists them
     * asynchronously.
     */
    public void save(String token, String userId, String username) {
        preferences.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .apply();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getToken());
    }

    public String getToken() {
        // Each getter returns an empty string when nothing has been saved, so none of them returns
        // null for a missing key.
        return preferences.getString(KEY_TOKEN, "");
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, "");
    }

    public void clear() {
        // Removes every key in this preferences file, which ends the session because the token
        // becomes empty.
        preferences.edit().clear().apply();
    }
}
