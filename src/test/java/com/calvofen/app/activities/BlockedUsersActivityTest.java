/*
 * Drives the blocked-users screen under Robolectric, with local contacts in the app database and
 * block nodes in Firebase. The test seeds one blocked and one unblocked contact plus a matching
 * server block, then unblocks through the row button and its dialog. It checks the server node,
 * the local flag and the empty state. A second pass unblocks another contact and destroys the
 * screen at once. Every DAO call goes through inBackground.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Contact;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersActivityTest {

    @Before
    public void setUp() {
        // The single-row assertions below assume this leaves no contacts from an earlier test.
        TestSupport.reset();
    }

    // Only blocked contacts are listed; unblock clears the block in Firebase and locally.
    @Test
    public void unblockRemovesBlockAndShowsEmptyState() throws Exception {
        TestSupport.signIn("me@example.com", "Me", "secret1");
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Only the blocked contact may be listed, which the item count of 1 checks.
        inBackground(() -> {
            db.contactDao().insert(contact("bob@example.com", true));
            db.contactDao().insert(contact("eve@example.com", false));
        });
        // Path keys write each email with its dot as an underscore; the unblock has to remove this
        // exact node.
        FirebaseDatabase.getInstance().getReference("blocks/me@example_com/bob@example_com").setValue(true);
        BlockedUsersActivity activity = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerBlockedUsers);
        // Rows bind asynchronously, so the test waits until position 0 has a view holder before
        // reading it.
        TestSupport.waitFor("the blocked contacts", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("bob@example.com", ((TextView) row.findViewById(R.id.tvContactEmail)).getText().toString());
        // The Unblock button only opens a confirmation dialog; nothing changes until its positive
        // button is pressed.
        row.findViewById(R.id.btnUnblock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View empty = activity.findViewById(R.id.layoutEmptyState);
        TestSupport.waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);

        assertNull(TestSupport.valueAt("blocks/me@example_com/bob@example_com"));
        // A one-element array lets the background lambda hand the loaded row back to the test
        // thread.
        final Contact[] bob = new Contact[1];
        inBackground(() -> bob[0] = db.contactDao().getContactByEmail("bob@example.com"));
        assertFalse(bob[0].isBlocked());
        assertEquals(View.GONE, list.getVisibility());

        // the screen left before the server answers still unblocks locally
        inBackground(() -> db.contactDao().updateBlockStatus("eve@example.com", true));
        // A fresh screen is built after the second contact is marked blocked, so it lists that
        // contact alone.
        ActivityController<BlockedUsersActivity> left = Robolectric.buildActivity(BlockedUsersActivity.class).setup();
        RecyclerView eveList = left.get().findViewById(R.id.recyclerBlockedUsers);
        TestSupport.waitFor("eve listed", () -> eveList.findViewHolderForAdapterPosition(0) != null);
        eveList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnUnblock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs just one queued main-thread task instead of idling the looper, so the screen is
        // destroyed with later work still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        left.pause().stop().destroy();
        Contact[] eve = new Contact[1];
        // Each poll re-reads the row on a new thread, because the local update may land after the
        // screen is gone.
        TestSupport.waitFor("eve unblocked", () -> {
            inBackground(() -> eve[0] = db.contactDao().getContactByEmail("eve@example.com"));
            return !eve[0].isBlocked();
        });
    }

    private static Contact contact(String email, boolean blocked) {
        Contact contact = new Contact();
        contact.setEmail(email);
        contact.setBlocked(blocked);
        return contact;
    }

    /**
     * Runs work on its own thread and joins it, keeping DAO calls off the main thread; the join
     * also makes that thread's writes visible here.
     */
    private static void inBackground(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }
}
