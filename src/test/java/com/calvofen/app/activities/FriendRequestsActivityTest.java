/*
 * Checks the friend requests screen under Robolectric, driving it with pending requests written
 * straight to the main user's Firebase request node. Accepting must write the contact to Firebase
 * and the local table, drop the request and leave a signal for the sender. The sender's chat list,
 * opened after switching the stored user, must consume that signal and list the accepter.
 * Rejecting must store nothing. The second test makes two users' requests cross and accepts on
 * both phones in turn, clearing the local tables between the two sides.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.FriendRequest;
import com.calvofen.app.utils.PreferenceManager;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsActivityTest {

    /**
     * Kept so the first test can switch the stored user to Ann on the same preferences.
     */
    private PreferenceManager prefs;
    private AppDatabase db;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = TestSupport.signIn("me@x.com", "Me", "1234");
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    // Pending requests show once each; accept adds the contact on both sides, reject drops one
    @Test
    public void acceptAddsContactOnBothSidesRejectDrops() throws Exception {
        request("r1", "ann@x.com", "Ann");
        FriendRequestsActivity activity = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerRequests);
        TestSupport.waitFor("ann's request shown", () -> row(list, "Ann") != null);

        row(list, "Ann").findViewById(R.id.btnAccept).performClick();
        // Accepting removes the request from Firebase, writes a contact_accepted signal under
        // Ann's node keyed by the accepting user, and empties the list.
        TestSupport.waitFor("accepted", () -> TestSupport.valueAt("friend_requests/me@x_com/r1") == null
                && TestSupport.valueAt("signals/ann@x_com/contact_accepted/me@x_com") != null
                && list.getAdapter().getItemCount() == 0);
        // The contact is stored in Firebase and locally, keeping Ann's name from the request.
        assertEquals("ann@x.com", TestSupport.valueAt("contacts/me@x_com/ann@x_com/email"));
        assertEquals("Ann", background(() -> db.contactDao().getContactByEmail("ann@x.com").getDisplayName()));

        request("r2", "bob@x.com", "Bob");
        request("r3", "cat@x.com", "Cat");
        TestSupport.waitFor("cat's request shown", () -> row(list, "Cat") != null);
        // Only the two new requests show; the accepted one does not come back.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, "Bob").findViewById(R.id.btnReject).performClick();
        TestSupport.waitFor("rejected", () -> TestSupport.valueAt("friend_requests/me@x_com/r2") == null
                && row(list, "Bob") == null);
        // Rejecting stores no contact, locally or in Firebase.
        assertNull(background(() -> db.contactDao().getContactByEmail("bob@x.com")));
        assertNull(TestSupport.valueAt("contacts/me@x_com/bob@x_com"));

        // Ann's phone: her chat list hears the signal and lists the user who accepted
        prefs.setUserEmail("ann@x.com");
        prefs.setUserName("Ann");
        ChatListActivity annList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        RecyclerView chats = annList.findViewById(R.id.recyclerChats);
        // Ann's list adds the accepting user to her Firebase contacts and deletes the signal once
        // it has handled it.
        TestSupport.waitFor("me in ann's list", () -> TestSupport.valueAt("contacts/ann@x_com/me@x_com") != null
                && TestSupport.valueAt("signals/ann@x_com/contact_accepted") == null);
        TestSupport.waitFor("me row", () -> row(chats, "Me") != null);
        assertNotNull(background(() -> db.contactDao().getContactByEmail("me@x.com")));
    }

    // Requests that cross show once each and are accepted on both phones
    @Test
    public void crossingRequestsShowOnceAndAreAcceptedOnBothPhones() throws Exception {
        FirebaseDatabase.getInstance().getReference("users/cat@x_com/email").setValue("cat@x.com");
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        AddContactActivityTest.sendRequest(add, "cat@x.com", "Cat");
        // The request to Cat is finished on screen and stored locally before Cat's own request
        // arrives, which makes the two cross.
        TestSupport.waitFor("my request sent and its row stored", () -> add.isFinishing()
                && background(() -> db.friendRequestDao().getRequestBetweenUsers("me@x.com", "cat@x.com")) != null);
        request("c1", "cat@x.com", "Cat");

        FriendRequestsActivity activity = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerRequests);
        TestSupport.waitFor("cat's request shown", () -> row(list, "Cat") != null
                && ShadowToast.showedToast("New friend request from Cat"));
        // Toast count taken after Cat's announcement; Dan's request must add exactly one, so Cat's
        // request is not announced again.
        int toasts = ShadowToast.shownToastCount();
        request("d1", "dan@x.com", "Dan");
        TestSupport.waitFor("dan's request shown", () -> row(list, "Dan") != null
                && ShadowToast.showedToast("New friend request from Dan"));
        // Cat shows once although a local row exists for the request sent to Cat.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        row(list, "Cat").findViewById(R.id.btnAccept).performClick();
        TestSupport.waitFor("accepted on my phone", () -> TestSupport.valueAt("friend_requests/me@x_com/c1") == null
                && TestSupport.valueAt("contacts/me@x_com/cat@x_com") != null);

        // Cat's phone: its own database holds the row of the request it sent me
        FriendRequest sent = new FriendRequest();
        sent.setRequestId("c1");
        sent.setSenderEmail("cat@x.com");
        sent.setReceiverEmail("me@x.com");
        sent.setStatus("pending");
        sent.setSentByMe(true);
        background(() -> {
            // Clearing all tables leaves only the row Cat's phone would hold, so the second half
            // runs as Cat with a sentByMe row for the same pair.
            db.clearAllTables();
            db.friendRequestDao().insert(sent);
            return null;
        });
        TestSupport.signIn("cat@x.com", "Cat", "1234");
        FriendRequestsActivity cats = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        RecyclerView catList = cats.findViewById(R.id.recyclerRequests);
        // Cat sees the main user's request, listed under the name Me.
        TestSupport.waitFor("my request shown to cat", () -> row(catList, "Me") != null);
        row(catList, "Me").findViewById(R.id.btnAccept).performClick();
        // Accepting must remove every request under Cat's node and empty the list.
        TestSupport.waitFor("accepted on cat's phone", () -> TestSupport.valueAt("friend_requests/cat@x_com") == null
                && catList.getAdapter().getItemCount() == 0);
        assertNotNull(background(() -> db.contactDao().getContactByEmail("me@x.com")));
    }

    /**
     * Writes a pending request to the main user at friend_requests/me@x_com/<id>, with a fixed
     * timestamp of 5. The id is both the child key and the requestId field.
     */
    private static void request(String id, String from, String name) {
        Map<String, Object> r = new HashMap<>();
        r.put("requestId", id);
        r.put("senderEmail", from);
        r.put("senderName", name);
        r.put("receiverEmail", "me@x.com");
        r.put("status", "pending");
        r.put("timestamp", 5L);
        FirebaseDatabase.getInstance().getReference("friend_requests/me@x_com/" + id).setValue(r);
    }

    /**
     * Request rows name the sender in tvUserName and chat rows in tvName, so the fallback lets the
     * same helper search both lists. The layout call makes the RecyclerView create its rows under
     * Robolectric.
     */
    private static View row(RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView shown = child.findViewById(R.id.tvUserName);
            if (shown == null) {
                shown = child.findViewById(R.id.tvName);
            }
            if (name.contentEquals(shown.getText())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Runs the query on its own thread and waits for its result.
     */
    private static <T> T background(java.util.concurrent.Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
