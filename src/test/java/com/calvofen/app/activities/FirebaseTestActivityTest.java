/*
 * Checks the Firebase connection screen: with a signed-in user its button runs a write-and-read
 * check and reports success, and with nobody signed in it reports that instead.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTestActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // The button runs the connection test (a real write and read) and shows its result.
    @Test
    public void buttonShowsConnectionResult() {
        TestSupport.signIn("me@example.com", "Me", "secret1");
        FirebaseTestActivity activity = Robolectric.buildActivity(FirebaseTestActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.statusText);

        activity.findViewById(R.id.testButton).performClick();
        // Polls until the status text no longer starts with Testing, the text shown while the
        // check runs.
        TestSupport.waitFor("the result", () -> !status.getText().toString().startsWith("Testing"));
        assertEquals("✅ Firebase connected (verified via actual database operation)", status.getText().toString());
        // The check leaves nothing under the user's node afterwards.
        assertNull(TestSupport.valueAt("users/me@example_com"));
    }

    @Test
    public void signedOutUserIsTold() {
        // No sign-in follows the reset here, so the screen finds no user.
        FirebaseTestActivity activity = Robolectric.buildActivity(FirebaseTestActivity.class).setup().get();
        activity.findViewById(R.id.testButton).performClick();
        // One idle of the main looper is enough for the refusal message to appear.
        TestSupport.idle();
        assertEquals("❌ User not authenticated. Please login first.",
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
    }
}
