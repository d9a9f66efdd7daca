/*
 * Stand-in for Google sign-in's account: the one chosen in the account picker.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Holds only email, name, photo URL and ID token; the real class also offers getId, getGivenName
 * and getFamilyName.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final Uri photoUrl;
    private final String idToken;

    GoogleSignInAccount(String email, String displayName, Uri photoUrl, String idToken) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }
}
