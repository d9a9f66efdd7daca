/*
 * Wraps one private SharedPreferences file that holds the signed-in user's profile fields, a login
 * flag and the secret password, stored only as the output of EncryptionUtils.hashPassword.
 * verifyPassword hashes its input the same way and compares the two strings. Every write goes
 * through apply, so the in-memory value changes at once and the write to disk is not awaited.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    /**
     * Changing this name points at a new, empty file, so every stored value is lost.
     */
    private static final String PREF_NAME = "notex_prefs";

    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_UID = "user_uid";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHOTO = "user_photo";

    private static final String KEY_SECRET_PASSWORD = "secret_password";
    /**
     * Kept apart from the hash; setSecretPassword does not set this flag, so callers set both.
     */
    private static final String KEY_PASSWORD_SET = "password_set";

    private final SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        preferences.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void setUserEmail(String userEmail) {
        preferences.edit().putString(KEY_USER_EMAIL, userEmail).apply();
    }

    public String getUserEmail() {
        // Each string getter here returns an empty string, not null, when the key was never
        // written.
        return preferences.getString(KEY_USER_EMAIL, "");
    }

    public void setUserUid(String uid) {
        preferences.edit().putString(KEY_USER_UID, uid).apply();
    }

    public String getUserUid() {
        return preferences.getString(KEY_USER_UID, "");
    }

    public void setUserName(String name) {
        preferences.edit().putString(KEY_USER_NAME, name).apply();
    }

    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, "");
    }

    public void setUserPhoto(String photoUrl) {
        preferences.edit().putString(KEY_USER_PHOTO, photoUrl).apply();
    }

    public String getUserPhoto() {
        return preferences.getString(KEY_USER_PHOTO, "");
    }

    public void setSecretPassword(String password) {
        // Only the hashed form is written under this key.
        String hashed = EncryptionUtils.hashPassword(password);
        preferences.edit().putString(KEY_SECRET_PASSWORD, hashed).apply();
    }

    /**
     * Returns the stored hash, not a password.
     */
    public String getSecretPassword() {
        return preferences.getString(KEY_SECRET_PASSWORD, "");
    }

    public void setPasswordSet(boolean isSet) {
        preferences.edit().putBoolean(KEY_PASSWORD_SET, isSet).apply();
    }

    public boolean isPasswordSet() {
        return preferences.getBoolean(KEY_PASSWORD_SET, false);
    }

    public boolean verifyPassword(String password) {
        String hashedPassword = EncryptionUtils.hashPassword(password);
        // A null hash is rejected before equals; otherwise the result is a plain string comparison
        // with the stored hash.
        return hashedPassword != null && hashedPassword.equals(getSecretPassword());
    }

    public void clearAll() {
        // Removes every key in this file, including the password hash, the password-set flag and
        // the login flag.
        preferences.edit().clear().apply();
    }
}
