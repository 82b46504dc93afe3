/*
 * Keeps a single local account in app-private shared preferences: a username, a salted PBKDF2
 * password hash and a logged-in flag. register overwrites any existing account. login checks the
 * username and re-derives the hash with the stored salt. Both set the flag that isLoggedIn reads
 * and logout clears.
 */
package com.pellatec.vps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class UserStore {
    private static final String PREFS = "users";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGGED_IN = "logged_in";

    private final SharedPreferences preferences;

    public UserStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasAccount() {
        // Both keys must exist; a logged-in flag on its own does not count as an account.
        return preferences.contains(KEY_USERNAME) && preferences.contains(KEY_PASSWORD);
    }

    /**
     * Registering also marks the user logged in, with no separate login step. Only a salted hash
     * of the password is kept.
     */
    public void register(String username, String password) {
        // A fresh 16-byte salt per registration means the same password is stored differently each
        // time it is registered.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        preferences.edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, hash(password, salt))
                .putBoolean(KEY_LOGGED_IN, true)
                .apply();
    }

    public boolean login(String username, String password) {
        // With no account saved, the stored hash reads as empty and has no colon, so matches
        // returns false and login fails whatever is entered.
        boolean ok = username.equals(preferences.getString(KEY_USERNAME, ""))
                && matches(password, preferences.getString(KEY_PASSWORD, ""));
        if (ok) {
            preferences.edit().putBoolean(KEY_LOGGED_IN, true).apply();
        }
        return ok;
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public void logout() {
        preferences.edit().putBoolean(KEY_LOGGED_IN, false).apply();
    }

    private static boolean matches(String password, String stored) {
        // The salt is the text before the first colon. A stored value without a colon cannot be
        // checked and is rejected.
        int separator = stored.indexOf(':');
        if (separator < 0) {
            return false;
        }
        byte[] salt = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP);
        // Re-hashing with the decoded salt rebuilds the whole "salt:key" string, which
        // MessageDigest.isEqual compares byte for byte with the stored string.
        return MessageDigest.isEqual(hash(password, salt).getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }

    /** Returns the salt and the PBKDF2 key, each in Base64, joined by a colon. */
    private static String hash(String password, byte[] salt) {
        try {
            // Uses 10,000 iterations and a 256-bit key. The 16-byte salt encodes to 24 Base64
            // characters and the 32-byte key to 44, so each stored value is 69 characters long.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256))
                    .getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // An unsupported algorithm is rethrown unchecked, so callers of register and login do
            // not handle checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
