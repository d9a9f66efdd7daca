/*
 * Stand-in for Firebase Auth: signs in the Google account whose claims the ID token carries (the
 * token that the Google sign-in stand-in gives; its signature is not checked). As the real client
 * does, it keeps the signed-in account on the device (the app's private preferences, through the
 * FirebaseApp's context) and reads it back on the next start. Task listeners run on the main thread.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class FirebaseAuth {

    private static final String STORE = "com.google.firebase.auth";
    private static final String KEY_ID_TOKEN = "id_token";
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        if (currentUser == null) {
            // the account kept from an earlier start of the process, if any
            String idToken = store().getString(KEY_ID_TOKEN, null);
            try {
                currentUser = idToken != null ? userFor(idToken) : null;
            } catch (Exception e) {
                throw new IllegalStateException(e); // it was read as a token when it was kept
            }
        }
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            FirebaseUser user = userFor(credential.idToken);
            currentUser = user;
            store().edit().putString(KEY_ID_TOKEN, credential.idToken).apply();
            return Tasks.forResult(() -> user);
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException(
                    "The supplied auth credential is malformed or has expired.", e));
        }
    }

    public void signOut() {
        currentUser = null;
        store().edit().remove(KEY_ID_TOKEN).apply();
    }

    private static SharedPreferences store() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    // ID token: header.claims.signature, each part base64url
    private static FirebaseUser userFor(String idToken) throws Exception {
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1],
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        String email = claims.getString("email");
        String picture = claims.optString("picture", "");
        return new FirebaseUser(uidFor(email), email, claims.optString("name", null),
                picture.isEmpty() ? null : Uri.parse(picture));
    }

    // 28 hex characters of the SHA-256 of the lower-case email
    private static String uidFor(String email) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 14; i++) sb.append(String.format("%02x", hash[i]));
        return sb.toString();
    }
}
