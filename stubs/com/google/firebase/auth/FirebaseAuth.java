/*
 * Stand-in for Firebase Auth: signs in the Google account whose claims the ID token carries (the
 * token that the Google sign-in stand-in gives; its signature is not checked). The current user
 * is kept per process and persisted nowhere. Task listeners run on the main thread.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            // ID token: header.claims.signature, each part base64url
            JSONObject claims = new JSONObject(new String(Base64.decode(credential.idToken.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
            String email = claims.getString("email");
            String picture = claims.optString("picture", "");
            FirebaseUser user = new FirebaseUser(uidFor(email), email, claims.optString("name", null),
                    picture.isEmpty() ? null : Uri.parse(picture));
            currentUser = user;
            return Tasks.forResult(() -> user);
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException(
                    "The supplied auth credential is malformed or has expired.", e));
        }
    }

    public void signOut() {
        currentUser = null;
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
