package com.pellatec.vps.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a single local account; a second registration overwrites the first.
 */
public final class UserStore {
    private static final String PREFS = "users";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGGED_IN = "logged_in";

    private final SharedPreferences preferences;

    public UserStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Both name and password keys must exist for an account to count.
     */
    public boolean hasAccount() {
        return preferences.contains(KEY_USERNAME) && preferences.contains(KEY_PASSWORD);
    }

    /**
     * Registering also marks the user logged in, with no separate login step.
     */
    public void register(String username, String password) {
        preferences.edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putBoolean(KEY_LOGGED_IN, true)
                .apply();
    }

    /**
     * Exact, case-sensitive match against the one stored account.
     */
    public boolean login(String username, String password) {
        boolean ok = username.equals(preferences.getString(KEY_USERNAME, ""))
                && password.equals(preferences.getString(KEY_PASSWORD, ""));
        if (ok) {
            preferences.edit().putBoolean(KEY_LOGGED_IN, true).apply();
        }
        return ok;
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * Clears only the flag; the stored credentials remain for the next login.
     */
    public void logout() {
        preferences.edit().putBoolean(KEY_LOGGED_IN, false).apply();
    }
}
