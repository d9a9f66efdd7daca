/*
 * Drives the chat screen's text features between the signed-in user and the contact BOB, with
 * Firebase paths carrying both sides. theyWrite writes as the other device, and valueAt reads what
 * this side wrote. setUp signs in, adds the contact locally and opens the chat. The tests cover
 * sending and receiving with delivery and read ticks, typing and presence, sign-out, reply, edit
 * and delete signals, blocking both ways and clearing. Row helpers force a layout so view holders
 * exist, and onDb runs database queries on a separate thread.
 */
package com.calvofen.app.activities;

import static com.calvofen.app.TestSupport.valueAt;
import static com.calvofen.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.ChatMessage;
import com.calvofen.app.models.Contact;
import com.calvofen.app.models.Message;
import com.calvofen.app.utils.EncryptionUtils;
import com.calvofen.app.utils.PreferenceManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The chat's text messages, ticks, typing, presence, reply/edit/delete, block, clear. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Database keys for the two users: each email with its dot written as an underscore.
     */
    static final String ME = "me@x_com";
    static final String BOB = "bob@y_com";
    /**
     * MY_INBOX receives the contact's messages to this user; BOB_INBOX holds this user's messages
     * to the contact.
     */
    static final String MY_INBOX = "chats/" + ME + "/" + BOB;
    static final String BOB_INBOX = "chats/" + BOB + "/" + ME;

    /**
     * Returned by signIn; its secret password is the key that decrypts stored messages.
     */
    private PreferenceManager prefs;
    private ChatActivity activity;
    private EditText input;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = TestSupport.signIn("me@x.com", "Me", "secret1");
        Contact bob = new Contact();
        bob.setEmail("bob@y.com");
        bob.setName("Bob");
        // The contact is inserted off the main thread before the chat opens, so the screen finds
        // it locally.
        onDb(() -> {
            db().contactDao().insert(bob);
            return null;
        });
        activity = startChat();
        input = activity.findViewById(R.id.etMessage);
    }

    @Test
    public void textIsSentAndReceivedWithTicks() {
        send("hello bob");
        // The input is cleared once the message is sent.
        assertEquals("", input.getText().toString());
        Map<?, ?> inbox = (Map<?, ?>) valueAt(BOB_INBOX);
        assertEquals(1, inbox.size());
        Map<?, ?> sent = (Map<?, ?>) inbox.values().iterator().next();
        assertEquals("hello bob", sent.get("message"));
        assertEquals(ME, sent.get("senderId"));
        String sentId = (String) sent.get("messageId");
        waitFor("the sent row", () -> count() == 1);
        // A single tick while the message is only sent.
        assertEquals("✓", text(0, R.id.tvStatus));

        // Recording starts before the incoming message arrives, so every tick value the screen
        // writes back for m1 is captured.
        List<Object> ticks = record("signals/" + BOB + "/ticks/m1");
        theyWrite(MY_INBOX + "/m1", new ChatMessage("m1", BOB, ME, "hi there", "text", System.currentTimeMillis()));
        waitFor("the received row", () -> count() == 2);
        assertEquals("hi there", text(1, R.id.tvMessage));
        Message stored = onDb(() -> db().messageDao().getMessageById("m1"));
        // The local copy is stored encrypted with the user's secret password, not as plain text.
        assertNotEquals("hi there", stored.getEncryptedContent());
        assertEquals("hi there", EncryptionUtils.decrypt(stored.getEncryptedContent(), prefs.getSecretPassword()));
        // The received message is removed from the server inbox once it has been taken.
        assertNull(valueAt(MY_INBOX));
        // Expects delivered (1) among the values and read (2) as the latest one.
        waitFor("delivered, then read, sent back", () -> ticks.contains(1L) && ticks.get(ticks.size() - 1).equals(2L));

        // The contact's tick signals for the sent message: 1 turns the row to two ticks, then 2
        // changes their colour.
        theyWrite("signals/" + ME + "/ticks/" + sentId, 1);
        waitFor("delivered ticks", () -> "✓✓".equals(text(0, R.id.tvStatus)));
        theyWrite("signals/" + ME + "/ticks/" + sentId, 2);
        waitFor("read ticks in blue", () -> ((TextView) row(0).findViewById(R.id.tvStatus)).getCurrentTextColor() == 0xFF34B7F1);
        // Tick signals addressed to this user are removed after being applied.
        waitFor("the tick signal taken", () -> valueAt("signals/" + ME + "/ticks") == null);
    }

    @Test
    public void typingAndOnlineStatusShow() {
        // Opening the chat marks this user online.
        assertEquals(true, valueAt("users/" + ME + "/online"));
        input.setText("h");
        // Typing writes the contact's key, so only the person being typed to sees the indicator.
        assertEquals(BOB, valueAt("users/" + ME + "/typing"));
        View typing = activity.findViewById(R.id.tvTypingIndicator);
        // The indicator shows when the contact's typing value names this user's key; null hides
        // it.
        theyWrite("users/" + BOB + "/typing", ME);
        waitFor("typing shown", () -> typing.getVisibility() == View.VISIBLE);
        theyWrite("users/" + BOB + "/typing", null);
        waitFor("typing hidden", () -> typing.getVisibility() == View.GONE);

        TextView status = activity.findViewById(R.id.tvOnlineStatus);
        TextView lastSeen = activity.findViewById(R.id.tvLastSeen);
        theyWrite("users/" + BOB + "/online", true);
        waitFor("online", () -> "online".contentEquals(status.getText()));
        Map<String, Object> away = new HashMap<>();
        away.put("online", false);
        away.put("lastSeen", System.currentTimeMillis());
        // Writing the whole user node sets online to false and the last-seen time in one change; a
        // time of now reads as today.
        theyWrite("users/" + BOB, away);
        waitFor("offline", () -> "offline".contentEquals(status.getText()));
        assertEquals(View.VISIBLE, lastSeen.getVisibility());
        assertTrue(lastSeen.getText().toString().startsWith("Last seen: Today at "));

        // a closed chat no longer follows the contact's status
        ActivityController<ChatActivity> closed = Robolectric.buildActivity(ChatActivity.class, activity.getIntent()).setup();
        // After this second screen is destroyed, the first still follows the contact's status
        // while the destroyed one keeps its last text.
        closed.pause().stop().destroy();
        theyWrite("users/" + BOB + "/online", true);
        waitFor("online again", () -> "online".contentEquals(status.getText()));
        assertEquals("offline", ((TextView) closed.get().findViewById(R.id.tvOnlineStatus)).getText().toString());
    }

    @Test
    public void chatClosesWithoutSignedInUser() {
        // With no signed-in user, building the chat shows a toast and finishes the activity during
        // setup.
        FirebaseAuth.getInstance().signOut();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, activity.getIntent()).setup();
        assertEquals("Authentication required", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.get().isFinishing());
        chat.pause().stop().destroy();
    }

    @Test
    public void replyEditAndDeleteReachTheOtherSide() {
        theyWrite(MY_INBOX + "/m1", new ChatMessage("m1", BOB, ME, "question?", "text", 1000L));
        waitFor("the received row", () -> count() == 1);
        row(0).performLongClick();
        // Reply is item 0 of the long-press menu and sets the replying banner with the contact's
        // name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Reply
        TextView replyTo = activity.findViewById(R.id.tvReplyToSender);
        assertEquals("Replying to Bob", replyTo.getText().toString());
        send("answer");
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) valueAt(BOB_INBOX)).values().iterator().next();
        // The reply fields travel with the message: the flag, the quoted message id and its text.
        assertEquals(true, sent.get("reply"));
        assertEquals("m1", sent.get("repliedToMessageId"));
        assertEquals("question?", sent.get("repliedToMessage"));
        String id = (String) sent.get("messageId");
        waitFor("the reply row", () -> count() == 2);
        assertEquals("question?", text(1, R.id.tvReplyMessage));

        row(1).performLongClick();
        // Edit is item 1; the dialog's view is the EditText that takes the new text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Edit
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("answer!");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Edits reach the other side as an action signal keyed by message id, carrying the new
        // content.
        waitFor("the edit signal", () -> "answer!".equals(signal(BOB, id).get("content")));
        waitFor("the edited row", () -> "answer!".equals(text(1, R.id.tvMessage)));

        row(1).performLongClick();
        // Item 3 deletes for everyone: a delete signal is sent and the row is removed, leaving
        // only the received question.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Delete for Everyone
        waitFor("the delete signal", () -> "delete".equals(signal(BOB, id).get("action")));
        waitFor("the row gone", () -> count() == 1);

        // Now the contact edits and then deletes their message through this user's action signals;
        // the same map is rewritten with only the action changed.
        Map<String, Object> action = new HashMap<>();
        action.put("action", "edit");
        action.put("content", "question!");
        theyWrite("signals/" + ME + "/actions/m1", action);
        waitFor("their edit shown", () -> "question!".equals(text(0, R.id.tvMessage)));
        action.put("action", "delete");
        theyWrite("signals/" + ME + "/actions/m1", action);
        waitFor("their delete done", () -> count() == 0);
        // Action signals addressed to this user are removed once applied.
        waitFor("the signal taken", () -> valueAt("signals/" + ME + "/actions") == null);
    }

    @Test
    public void blockAndUnblockStopAndAllowSending() {
        TextView status = activity.findViewById(R.id.tvOnlineStatus);
        // The same option blocks, and when pressed again it unblocks.
        moreOption(R.id.optionBlock);
        waitFor("blocked", () -> "Blocked".contentEquals(status.getText()) && "Bob blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, valueAt("blocks/" + ME + "/" + BOB));
        // Blocking sets the server node, flags the local contact and disables the input.
        assertTrue(onDb(() -> db().contactDao().getContactByEmail("bob@y.com")).isBlocked());
        assertFalse(input.isEnabled());
        send("hello");
        assertEquals("Cannot send message to a blocked contact", ShadowToast.getTextOfLatestToast());
        // A message from a blocked contact is removed from the server and not shown.
        theyWrite(MY_INBOX + "/m1", new ChatMessage("m1", BOB, ME, "spam", "text", 1000L));
        waitFor("their message dropped", () -> valueAt(MY_INBOX) == null);
        assertEquals(0, count());

        moreOption(R.id.optionBlock);
        waitFor("unblocked", () -> input.isEnabled());
        // Unblocking removes the node; with no other child left, the whole blocks entry for this
        // user disappears.
        assertNull(valueAt("blocks/" + ME));
        send("hello");
        assertEquals(1, ((Map<?, ?>) valueAt(BOB_INBOX)).size());

        // Being blocked by the contact shows Unavailable and refuses sending, even though this
        // user's own block is off.
        theyWrite("blocks/" + BOB + "/" + ME, true);
        waitFor("blocked by them", () -> "Unavailable".contentEquals(status.getText()));
        send("again");
        assertEquals("Cannot send message to a blocked contact", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) valueAt(BOB_INBOX)).size());
    }

    @Test
    public void clearChatEmptiesIt() {
        send("one");
        theyWrite(MY_INBOX + "/m1", new ChatMessage("m1", BOB, ME, "two", "text", System.currentTimeMillis()));
        waitFor("two rows", () -> count() == 2);
        moreOption(R.id.optionClearChat);
        // Clear Chat asks for confirmation before deleting anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("an empty chat", () -> count() == 0);
        // Clearing deletes the local rows and resets the contact's last message to an empty
        // string.
        assertNull(onDb(() -> db().messageDao().getMessageById("m1")));
        assertEquals("", onDb(() -> db().contactDao().getContactByEmail("bob@y.com")).getLastMessage());
    }

    static ChatActivity startChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("contact_email", "bob@y.com")
                .putExtra("contact_name", "Bob");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // TestSupport.idle runs before returning, so each test starts after the screen's startup
        // work.
        TestSupport.idle();
        return activity;
    }

    static void theyWrite(String path, Object value) {
        // Writes through the same database client as the screen, acting as the other device.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static AppDatabase db() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the query on a new thread and blocks on its result; any failure, including one thrown
     * by the query, becomes an AssertionError with the cause attached.
     */
    static <T> T onDb(Callable<T> query) {
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void send(String text) {
        input.setText(text);
        activity.findViewById(R.id.ivSend).performClick();
        // Idles after the click so the send has been handled before the caller asserts.
        TestSupport.idle();
    }

    private void moreOption(int id) {
        activity.findViewById(R.id.ivMoreOptions).performClick();
        // The more-options sheet is the latest dialog, and the option is clicked inside it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(id).performClick();
        TestSupport.idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerMessages);
    }

    private int count() {
        return list().getAdapter().getItemCount();
    }

    private View row(int position) {
        RecyclerView list = list();
        // An exact 1080x1920 measure and layout make the recycler bind rows; without them
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static Map<?, ?> signal(String user, String id) {
        Object value = valueAt("signals/" + user + "/actions/" + id);
        // An absent or non-map value gives an empty map, so polls can call get without a null
        // check.
        return value instanceof Map ? (Map<?, ?>) value : new HashMap<>();
    }

    /** Every value the path takes from now on. */
    private static List<Object> record(String path) {
        List<Object> values = new ArrayList<>();
        // The listener is not removed here, and its first call delivers the path's current value.
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only existing values are kept, so a deletion adds nothing to the list.
                if (snapshot.exists()) values.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return values;
    }
}
