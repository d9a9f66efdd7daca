/*
 * Checks the chat list screen end to end under Robolectric, driving local Room contacts, Firebase
 * paths and other activities. Each test signs in as the main user and seeds contacts in the local
 * table or in Firebase. It then opens the list and polls rows until they show the expected names
 * and online dots. The tests also cover the service, token, menu and logout the list starts,
 * long-press block and delete, photo rebinding and quick chat. The private helpers find a row by
 * its shown name and run Room work on a worker thread, since Room queries are made off the main
 * thread.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Contact;
import com.calvofen.app.services.MessageListenerService;
import com.calvofen.app.utils.PreferenceManager;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {

    private Application app;
    private AppDatabase db;
    /**
     * Reassigned by the first test when it signs back in as the main user, so the later logout
     * checks read the preferences of that sign-in.
     */
    private PreferenceManager prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = TestSupport.signIn("me@x.com", "Me", "1234");
        // Taken after sign-in; every read and write through it goes through a worker thread below.
        db = AppDatabase.getInstance(app);
    }

    // Local contacts (blocked left out) with online dot, synced contact, service, FCM token, menu
    @Test
    public void showsContactsStartsServiceAndMenuOpensScreens() throws Exception {
        // One open and one blocked local contact; only the open one may reach the list.
        insert("ann@x.com", false);
        insert("bob@x.com", true);
        // Ann's phone: she opens her chat with me
        TestSupport.signIn("ann@x.com", "Ann", "1234");
        // Resuming Ann's chat screen is what marks her online here; pausing it later is what must
        // hide her dot.
        ActivityController<ChatActivity> annChat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("contact_email", "me@x.com")).setup();
        // Signing back in as the main user before the list opens makes the list load that user's
        // contacts.
        prefs = TestSupport.signIn("me@x.com", "Me", "1234");
        Map<String, Object> carl = new HashMap<>();
        carl.put("email", "carl@x.com");
        carl.put("name", "Carl");
        // Carl exists only in the main user's Firebase contacts, under keys where the email's dot
        // becomes an underscore, so his row shows that synced contacts join the local ones.
        FirebaseDatabase.getInstance().getReference("contacts/me@x_com/carl@x_com").setValue(carl);

        ActivityController<ChatListActivity> screen = Robolectric.buildActivity(ChatListActivity.class).setup();
        ChatListActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.recyclerChats);
        // Two rows are expected: ann from the local table, shown by her local display name, and
        // Carl from Firebase; bob is blocked and left out.
        TestSupport.waitFor("ann and carl listed", () -> list.getAdapter().getItemCount() == 2
                && row(list, "ann") != null && row(list, "ann")
                .findViewById(R.id.viewOnlineIndicator).getVisibility() == View.VISIBLE);
        assertNull(row(list, "bob"));
        // Carl has no presence value, so his dot stays hidden.
        assertEquals(View.GONE, row(list, "Carl").findViewById(R.id.viewOnlineIndicator).getVisibility());
        annChat.pause();
        TestSupport.waitFor("ann's dot hidden once she leaves her chat", () -> row(list, "ann")
                .findViewById(R.id.viewOnlineIndicator).getVisibility() == View.GONE);
        // a contact synced after the first load gets its dot too
        Map<String, Object> dan = new HashMap<>();
        dan.put("email", "dan@x.com");
        dan.put("name", "Dan");
        FirebaseDatabase.getInstance().getReference("contacts/me@x_com/dan@x_com").setValue(dan);
        TestSupport.waitFor("dan listed", () -> row(list, "Dan") != null);
        // Presence is set only after Dan's row appears, which shows the list starts following a
        // contact that arrives after the first load.
        FirebaseDatabase.getInstance().getReference("users/dan@x_com/online").setValue(true);
        TestSupport.waitFor("dan's dot", () -> row(list, "Dan").findViewById(R.id.viewOnlineIndicator).getVisibility() == View.VISIBLE);

        // Opening the list must start the message listener service.
        assertEquals(MessageListenerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The messaging token must end up under the user's node in Firebase.
        TestSupport.waitFor("fcm token saved", () -> token.equals(TestSupport.valueAt("users/me@x_com/fcmToken")));

        // Menu item ids 1 to 3 map in order to these screens; for example i = 0 clicks id 1 and
        // must start the friend requests screen.
        Class<?>[] screens = {FriendRequestsActivity.class, CallHistoryActivity.class, BlockedUsersActivity.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(activity).clickMenuItem(i + 1);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Item 4 asks to log out; confirming clears the stored email and login flag and starts the
        // login screen.
        shadowOf(activity).clickMenuItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("", prefs.getUserEmail());
        assertFalse(prefs.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the closed screen no longer follows its contacts' status
        screen.pause().stop().destroy();
        // Dan goes offline only after the screen is destroyed; the short sleep gives any remaining
        // listener time to act, and the local contact must still read online.
        FirebaseDatabase.getInstance().getReference("users/dan@x_com/online").setValue(false);
        TestSupport.idle();
        Thread.sleep(300);
        assertTrue(background(() -> db.contactDao().getContactByEmail("dan@x.com").isOnline()));
    }

    // Long press blocks (Firebase and local, row leaves) or deletes a contact
    @Test
    public void longPressBlocksOrDeletesContact() throws Exception {
        insert("ann@x.com", false);
        insert("dan@x.com", false);
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerChats);
        TestSupport.waitFor("two rows", () -> list.getAdapter().getItemCount() == 2 && row(list, "ann") != null);

        row(list, "ann").performLongClick();
        // The first option of the long-press dialog blocks, and the positive button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocking writes true under the user's blocks node and takes the row out, leaving one.
        TestSupport.waitFor("ann blocked", () -> Boolean.TRUE.equals(TestSupport.valueAt("blocks/me@x_com/ann@x_com"))
                && list.getAdapter().getItemCount() == 1);
        assertTrue(background(() -> db.contactDao().getContactByEmail("ann@x.com").isBlocked()));

        row(list, "dan").performLongClick();
        // The second option deletes; the contact leaves the list and the local table.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("dan deleted", () -> list.getAdapter().getItemCount() == 0);
        assertNull(background(() -> db.contactDao().getContactByEmail("dan@x.com")));
    }

    // A row bound again for a contact without a photo drops the photo it showed
    @Test
    public void rowWithoutPhotoDropsTheEarlierPhoto() throws Exception {
        insert("ann@x.com", false);
        // Gives ann a photo URL locally, so her first bind asks Glide for an image.
        background(() -> {
            db.contactDao().updateContactInfo("ann@x.com", "Ann", "http://127.0.0.1:9/ann.jpg");
            return null;
        });
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerChats);
        TestSupport.waitFor("ann's photo asked for", () -> row(list, "ann") != null && photoRequest(row(list, "ann")) != null);

        Map<String, Object> ann = new HashMap<>();
        ann.put("email", "ann@x.com");
        ann.put("name", "Ann");
        // Syncing ann from Firebase with no photo field rebinds her row; the wait passes once that
        // bind has cleared the earlier image request.
        FirebaseDatabase.getInstance().getReference("contacts/me@x_com/ann@x_com").setValue(ann);
        TestSupport.waitFor("the photo dropped", () -> photoRequest(row(list, "ann")) == null);
    }

    /**
     * Glide keeps a target's request on its view, so wrapping the row's profile image in a new
     * target reads that request; null means no load is attached.
     */
    private static Request photoRequest(View row) {
        return new DrawableImageViewTarget(row.findViewById(R.id.ivProfile)).getRequest();
    }

    // Quick chat refuses an invalid email and opens the chat for a valid one
    @Test
    public void quickChatByEmail() throws Exception {
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        // Text without an email form must give a toast and start nothing.
        quickChat(activity, "not-an-email");
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        quickChat(activity, "eve@x.com");
        // One-element array so the lambda can hand the started intent out while the wait polls.
        Intent[] started = new Intent[1];
        TestSupport.waitFor("chat opened", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("eve@x.com", started[0].getStringExtra("contact_email"));
        // A valid email also creates a local contact for it.
        assertNotNull(background(() -> db.contactDao().getContactByEmail("eve@x.com")));
    }

    /**
     * Taps the new-chat button and picks the second option, quick chat. It then types the email
     * into the dialog that option opens, which is why the latest dialog is read again, and
     * confirms.
     */
    private static void quickChat(ChatListActivity activity, String email) {
        activity.findViewById(R.id.fabNewChat).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Measuring and laying out in a fixed 1000 by 2000 frame makes the RecyclerView create its
     * rows under Robolectric. The first row whose name text equals the given name exactly is
     * returned, or null when none does, so ann never matches Ann.
     */
    private static View row(RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            CharSequence shown = ((android.widget.TextView) child.findViewById(R.id.tvName)).getText();
            if (name.contentEquals(shown)) {
                return child;
            }
        }
        return null;
    }

    private void insert(String email, boolean blocked) throws Exception {
        Contact c = new Contact();
        c.setEmail(email);
        c.setDisplayName(email.split("@")[0]);
        c.setBlocked(blocked);
        // Runs the insert on a worker thread, and get() waits for it, so the row exists before the
        // test goes on.
        Executors.newSingleThreadExecutor().submit(() -> db.contactDao().insert(c)).get();
    }

    /**
     * Runs the work on its own thread and returns its result, rethrowing any failure wrapped by
     * the executor.
     */
    private static <T> T background(java.util.concurrent.Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
