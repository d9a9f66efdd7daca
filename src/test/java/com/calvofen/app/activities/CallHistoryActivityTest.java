/*
 * Checks the call-history screen against two call logs written through the DAO. The logs must
 * appear newest first. Tapping a row starts the chat screen with that contact's email and name as
 * extras. Clear All with confirmation empties the list and shows the empty state and a toast.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.CallLogDao;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Newest call first, a tap opens that contact's chat, clear all empties the list.
    @Test
    public void listsNewestFirstOpensChatAndClearsAll() throws Exception {
        CallLogDao calls = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).callLogDao();
        // The inserts run on their own thread and are joined before the screen starts, so both
        // rows exist at its first load.
        Thread writer = new Thread(() -> {
            calls.insert(call("c1", "Bob", 1000L));
            calls.insert(call("c2", "Eve", 5000L));
        });
        writer.start();
        writer.join();
        CallHistoryActivity activity = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerCallHistory);
        // Waiting for position 1 ensures both rows are bound; timestamp 5000 beats 1000, so the
        // 'Eve' log sits at position 0.
        TestSupport.waitFor("the call logs", () -> list.findViewHolderForAdapterPosition(1) != null);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Eve", ((TextView) first.findViewById(R.id.tvContactName)).getText().toString());
        first.performClick();
        // The tap starts another activity, so the shadow's next started intent shows its target
        // and extras.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("eve@example.com", chat.getStringExtra("contact_email"));
        assertEquals("Eve", chat.getStringExtra("contact_name"));

        // Clear All only opens a confirmation; the positive button does the clearing.
        activity.findViewById(R.id.tvClearAll).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View empty = activity.findViewById(R.id.layoutEmptyState);
        TestSupport.waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Call history cleared", ShadowToast.getTextOfLatestToast());
    }

    private static CallLog call(String id, String name, long time) {
        CallLog log = new CallLog();
        log.setCallId(id);
        // The email is the lowercased name plus a fixed domain, so 'Eve' yields the address the
        // chat intent must carry.
        log.setContactEmail(name.toLowerCase() + "@example.com");
        log.setContactName(name);
        log.setCallType("video");
        log.setTimestamp(time);
        return log;
    }
}
