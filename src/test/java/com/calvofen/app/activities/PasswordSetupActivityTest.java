/*
 * Tests PasswordSetupActivity for a signed-in user who has no password yet. A valid matching pair
 * is stored hashed and marks the password set. It also writes users/<email key> with email and
 * name, then starts NotesActivity and finishes. Each invalid pair shows one toast and leaves
 * nothing stored, written or started.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PasswordSetupActivityTest {

    private PreferenceManager preferences;
    private PasswordSetupActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Signing in with a null password leaves the account with no password set, which this
        // screen expects.
        preferences = TestSupport.signIn("ann.lee@example.com", "Ann Lee", null);
        activity = Robolectric.buildActivity(PasswordSetupActivity.class).setup().get();
    }

    // A good password is stored hashed, the user registered, and the notes open.
    @Test
    public void goodPasswordIsStoredHashedUserRegisteredAndNotesOpen() {
        submit("s3cret", "s3cret");

        assertEquals("Password set successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(preferences.isPasswordSet());
        assertTrue(preferences.verifyPassword("s3cret"));
        // The stored value differs from the plain text yet verifyPassword accepts it, so only a
        // derived form is kept.
        assertNotEquals("s3cret", preferences.getSecretPassword());
        // The user record is written asynchronously, so its appearance is awaited.
        TestSupport.waitFor("the user record", () -> TestSupport.valueAt("users/ann_lee@example_com") != null);
        Map<?, ?> user = (Map<?, ?>) TestSupport.valueAt("users/ann_lee@example_com");
        assertEquals("ann.lee@example.com", user.get("email"));
        assertEquals("Ann Lee", user.get("name"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyShortAndMismatchedPasswordsAreRefused() {
        // Two spaces count as no password, so the check ignores whitespace.
        submit("  ", "  ");
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        // Three characters is under the 4-character minimum.
        submit("abc", "abc");
        assertEquals("Password must be at least 4 characters", ShadowToast.getTextOfLatestToast());
        // Both entries have 4 characters but differ in the last one.
        submit("abcd", "abce");
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());

        assertFalse(preferences.isPasswordSet());
        // After refusals the stored secret stays the empty string.
        assertEquals("", preferences.getSecretPassword());
        assertNull(TestSupport.valueAt("users/ann_lee@example_com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * Types both fields, clicks the button and idles so the toast and any asynchronous work land
     * before the checks.
     */
    private void submit(String password, String confirm) {
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etConfirmPassword)).setText(confirm);
        activity.findViewById(R.id.btnSetPassword).performClick();
        TestSupport.idle();
    }
}
