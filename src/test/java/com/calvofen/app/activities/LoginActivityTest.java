/*
 * Checks the login screen: the Google button starts the sign-in intent, and the result it gets
 * back decides the route. A good result signs in, stores the account in preferences and opens
 * password setup. A cancel or a failed status only shows a message. A user who already has a
 * password, after a restart, goes straight to notes, and the test then walks from notes through
 * the chat list to sending a contact request.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.utils.PreferenceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private PreferenceManager preferences;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Built on the application context to read what sign-in stored.
        preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
    }

    // The Google button, the account picker's answer, the auth stand-in and the route on.
    @Test
    public void googleSignInStoresAccountAndOpensPasswordSetup() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent signIn = launchSignIn(activity);
        // The OK result carries the account's email, name and photo URL.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                GoogleSignIn.resultIntentFor("Ann.Lee@example.com", "Ann Lee", "https://img.example/ann.png"));
        TestSupport.idle();

        // The email keeps its capital letters, in auth and in preferences alike.
        assertEquals("Ann.Lee@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(preferences.isLoggedIn());
        assertEquals("Ann.Lee@example.com", preferences.getUserEmail());
        assertEquals("Ann Lee", preferences.getUserName());
        assertEquals("https://img.example/ann.png", preferences.getUserPhoto());
        // A first sign-in goes on to password setup, and the login screen finishes.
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

        // An OK result carrying a status code still counts as a failure, and code 10 gives its own
        // message.
        Intent failed = new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 10);
        shadowOf(activity).receiveResult(launchSignIn(activity), Activity.RESULT_OK, failed);
        TestSupport.idle();
        assertEquals("Login Error: SHA-1 mismatch. Please add your SHA-1 to Firebase.",
                ShadowToast.getTextOfLatestToast());

        // Neither failure signs in or starts another screen.
        assertFalse(preferences.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // A returning user, after a restart, is still signed in: notes, the secret, the chat list, a request.
    @Test
    public void returningUserWithPasswordGoesStraightToNotesStillSignedIn() {
        TestSupport.signIn("ann@example.com", "Ann", "secret1");
        TestSupport.restart();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A user with a password set skips sign-in and is sent straight to notes.
        Intent notesIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), notesIntent.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, notesIntent).setup().get();
        ((SearchView) notes.findViewById(R.id.searchView)).setQuery("secret1", true);
        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class,
                shadowOf(notes).getNextStartedActivity()).setup().get();
        chats.findViewById(R.id.fabNewChat).performClick();
        // The first new-chat option starts the add-contact screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(chats).getNextStartedActivity()).setup().get();
        FirebaseDatabase.getInstance().getReference("users/zed@x_com/email").setValue("zed@x.com");
        AddContactActivityTest.sendRequest(add, "zed@x.com", "Zed");
        // The request lands under Zed's node, so the session still works after the restart.
        TestSupport.waitFor("the request stored", () -> add.isFinishing()
                && TestSupport.valueAt("friend_requests/zed@x_com") != null);
    }

    /**
     * Clicks the Google button and asserts that the started intent carries the sign-in action,
     * returning it for the result.
     */
    private static Intent launchSignIn(LoginActivity activity) {
        activity.findViewById(R.id.btnGoogleSignIn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, intent.getAction());
        return intent;
    }
}
