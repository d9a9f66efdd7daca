/*
 * Stand-in for Google sign-in. The sign-in intent (action ACTION_SIGN_IN) is answered by the
 * account picker, a host (the start example or a test plays it), with a result intent that
 * resultIntentFor builds: the chosen account's email, name, photo URL and an ID token carrying
 * them as claims (unsigned). A result without an email is a failed sign-in whose status code is
 * EXTRA_STATUS_CODE (default 12501, cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Completed at once: the account, or an ApiException with the picker's status code. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
        if (email == null) {
            int code = data != null ? data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED) : SIGN_IN_CANCELLED;
            return Tasks.forException(new ApiException(new Status(code)));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME),
                photo != null ? Uri.parse(photo) : null, data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /** The picker's answer for the chosen account (displayName and photoUrl may be null). */
    public static Intent resultIntentFor(String email, String displayName, String photoUrl) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("email", email);
            claims.putOpt("name", displayName);
            claims.putOpt("picture", photoUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String idToken = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
        return new Intent()
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_PHOTO_URL, photoUrl)
                .putExtra(EXTRA_ID_TOKEN, idToken);
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), B64);
    }
}
