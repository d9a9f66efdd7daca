package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.FriendRequest;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {

    private AddContactActivity activity;

    @Before
    public void setUp() {
        // Reset must come before signIn, or the sign-in would be wiped.
        TestSupport.reset();
        TestSupport.signIn("me@x.com", "Me", "1234");
        activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
    }

    // A registered email offers "send request", which writes the request and a local pending row
    @Test
    public void registeredUserGetsFriendRequest() {
        // The user is seeded under the key the lookup uses: lower case with '.' replaced by '_'.
        FirebaseDatabase.getInstance().getReference("users/zed@x_com/email").setValue("zed@x.com");

        // Spaces and capitals in the entered email must still match the seeded user, so the screen
        // is expected to trim and lowercase.
        check(" Zed@X.com ", "Zed");
        View send = activity.findViewById(R.id.btnSendRequest);
        // The lookup completes asynchronously; waitFor keeps idling the main looper until the
        // button appears.
        TestSupport.waitFor("user found", () -> send.getVisibility() == View.VISIBLE);
        View invite = activity.findViewById(R.id.btnInvite);
        assertEquals(View.GONE, invite.getVisibility());

        // an email edited after the check is checked before any request goes out
        ((EditText) activity.findViewById(R.id.etGmail)).setText("nobody@x.com");
        send.performClick();
        TestSupport.waitFor("the edited email checked", () -> invite.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, send.getVisibility());
        assertNull(TestSupport.valueAt("friend_requests"));
        check(" Zed@X.com ", "Zed");
        TestSupport.waitFor("user found again", () -> send.getVisibility() == View.VISIBLE);

        send.performClick();
        // The activity finishes itself once the request is stored.
        TestSupport.waitFor("request sent", activity::isFinishing);
        assertEquals("Friend request sent!", ShadowToast.getTextOfLatestToast());
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> sent =
                (Map<String, Map<String, Object>>) TestSupport.valueAt("friend_requests/zed@x_com");
        assertEquals(1, sent.size());
        Map<String, Object> request = sent.values().iterator().next();
        assertEquals("me@x.com", request.get("senderEmail"));
        assertEquals("pending", request.get("status"));

        // A one-element array lets the observer lambda hand back the list the LiveData emits.
        List<FriendRequest>[] rows = new List[1];
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).friendRequestDao()
                .getSentRequests("me@x.com").observeForever(list -> rows[0] = list);
        TestSupport.waitFor("local pending row", () -> rows[0] != null && rows[0].size() == 1);
        FriendRequest row = rows[0].get(0);
        assertEquals("zed@x.com", row.getReceiverEmail());
        assertEquals("pending", row.getStatus());
        // The local pending row and the remote request share one requestId.
        assertEquals(request.get("requestId"), row.getRequestId());
    }

    // An unknown email offers the invite share
    @Test
    public void unknownUserGetsInvite() {
        check("nobody@x.com", "Nobody");
        View invite = activity.findViewById(R.id.btnInvite);
        TestSupport.waitFor("invite offered", () -> invite.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.btnSendRequest).getVisibility());

        invite.performClick();
        // Invite starts a chooser that wraps an ACTION_SEND share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    // Empty or invalid email, empty name and the user's own email are refused before any lookup
    @Test
    public void refusesBadInput() {
        // Each row holds an email, a name and the expected toast. A name of just a space counts as
        // empty, and the own-email check applies only after the format checks pass.
        String[][] cases = {
                {"", "Zed", "Please enter Gmail ID"},
                {"zed-at-x", "Zed", "Please enter a valid email address"},
                {"zed@x.com", " ", "Please enter Name"},
                {"me@x.com", "Me", "You cannot add yourself!"}};
        for (String[] c : cases) {
            check(c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // Refused input never shows progress or either button, so no lookup started.
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.btnSendRequest).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.btnInvite).getVisibility());
        }
        // None of the refusals closes the screen.
        assertFalse(activity.isFinishing());
    }

    /** Checks a registered email on the add-contact screen, then sends the friend request. */
    static void sendRequest(AddContactActivity add, String email, String name) {
        ((EditText) add.findViewById(R.id.etGmail)).setText(email);
        ((EditText) add.findViewById(R.id.etName)).setText(name);
        // No idle is needed here, since waitFor below idles until the lookup shows the send
        // button.
        add.findViewById(R.id.btnCheckUser).performClick();
        View send = add.findViewById(R.id.btnSendRequest);
        TestSupport.waitFor(email + " found", () -> send.getVisibility() == View.VISIBLE);
        // Does not wait for the result; callers wait for finishing or for the stored request.
        send.performClick();
    }

    private void check(String email, String name) {
        ((EditText) activity.findViewById(R.id.etGmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etName)).setText(name);
        activity.findViewById(R.id.btnCheckUser).performClick();
        // A single idle is enough for validation toasts; found or not-found results still need
        // waitFor.
        TestSupport.idle();
    }
}
