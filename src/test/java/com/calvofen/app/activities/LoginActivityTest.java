package com.calvofen.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.utils.PreferenceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private PreferenceManager preferences;

    @Before
    public void setUp() {
        TestSupport.reset();
        preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
    }

    // Job 3: the Google button, the account picker's answer, the auth stand-in and the route on.
    @Test
    public void googleSignInStoresAccountAndOpensPasswordSetup() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent signIn = launchSignIn(activity);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                GoogleSignIn.resultIntentFor("Ann.Lee@example.com", "Ann Lee", "https://img.example/ann.png"));
        TestSupport.idle();

        assertEquals("Ann.Lee@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(preferences.isLoggedIn());
        assertEquals("Ann.Lee@example.com", preferences.getUserEmail());
        assertEquals("Ann Lee", preferences.getUserName());
        assertEquals("https://img.example/ann.png", preferences.getUserPhoto());
        assertEquals(PasswordSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledOrFailedSignInShowsItsMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        shadowOf(activity).receiveResult(launchSignIn(activity), Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertEquals("Sign-in cancelled. Check SHA-1 fingerprint in Firebase Console",
                ShadowToast.getTextOfLatestToast());

        Intent failed = new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 10);
        shadowOf(activity).receiveResult(launchSignIn(activity), Activity.RESULT_OK, failed);
        TestSupport.idle();
        assertEquals("Login Error: SHA-1 mismatch. Please add your SHA-1 to Firebase.",
                ShadowToast.getTextOfLatestToast());

        assertFalse(preferences.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void returningUserWithPasswordGoesStraightToNotes() {
        TestSupport.signIn("ann@example.com", "Ann", "secret1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(NotesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static Intent launchSignIn(LoginActivity activity) {
        activity.findViewById(R.id.btnGoogleSignIn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, intent.getAction());
        return intent;
    }
}
