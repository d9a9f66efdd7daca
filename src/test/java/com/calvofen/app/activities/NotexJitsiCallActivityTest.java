package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.CallLog;
import com.calvofen.app.models.Contact;
import com.google.firebase.database.FirebaseDatabase;

import org.jitsi.meet.sdk.BroadcastEvent;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NotexJitsiCallActivityTest {

    /**
     * The room the tests expect for calls between ann and the user: "notex_call_" followed by both
     * email keys.
     */
    private static final String ROOM = "notex_call_ann@x_com_me@x_com";

    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn("me@x.com", "Me", "1234");
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Camera, microphone and media permissions are granted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        Contact bob = new Contact();
        bob.setEmail("bob@x.com");
        bob.setBlocked(true);
        // Bob's block is stored both in the local contacts table and in the database, so both the
        // ignored call and the Blocked status can be tested.
        Executors.newSingleThreadExecutor().submit(() -> db.contactDao().insert(bob)).get();
        FirebaseDatabase.getInstance().getReference("blocks/me@x_com/bob@x_com").setValue(true);
    }

    // The chat's call icons signal the contact, log the call and join the shared room;
    // the conference's end or the peer leaving closes the call screen
    @Test
    public void callIconsSignalLogAndJoinRoom() {
        Activity chat = chat("ann@x.com", "Ann").get();
        chat.findViewById(R.id.ivVideoCall).performClick();
        assertEquals("me@x_com", TestSupport.valueAt("signals/ann@x_com/call/callerId"));
        assertEquals("video", TestSupport.valueAt("signals/ann@x_com/call/type"));
        assertEquals(ROOM, TestSupport.valueAt("signals/ann@x_com/call/roomName"));
        // A video call joins the shared room with video not muted.
        NotexJitsiCallActivity call = join(shadowOf(chat).getNextStartedActivity(), false);
        // Sending the conference-end event through the local broadcast manager finishes the call
        // screen.
        broadcast(BroadcastEvent.Type.CONFERENCE_TERMINATED);
        assertTrue(call.isFinishing());

        chat.findViewById(R.id.ivAudioCall).performClick();
        assertEquals("audio", TestSupport.valueAt("signals/ann@x_com/call/type"));
        // An audio call joins with video muted.
        call = join(shadowOf(chat).getNextStartedActivity(), true);
        broadcast(BroadcastEvent.Type.PARTICIPANT_LEFT);
        assertTrue(call.isFinishing());

        List<CallLog> logs = callLogs(2);
        assertEquals("ann@x.com", logs.get(0).getContactEmail());
        assertEquals("outgoing", logs.get(0).getCallDirection());
        // The log order is not asserted, so exactly one of the two logs must be the audio call; !=
        // on the two booleans acts as an exclusive or.
        assertTrue(logs.get(0).getCallType().equals("audio") != logs.get(1).getCallType().equals("audio"));
    }

    // The callee's chat list ignores a blocked caller, shows the dialog for another one,
    // and accepting joins the caller's room and logs the call
    @Test
    public void chatListIncomingCall() {
        Activity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        // Clears dialogs recorded so far so only the ones from these signals are counted.
        ShadowAlertDialog.reset();
        callMe("bob@x.com", "video");
        // A blocked caller's signal is removed with no dialog; waiting for the node to vanish
        // shows it was handled.
        TestSupport.waitFor("bob's signal cleared", () -> TestSupport.valueAt("signals/me@x_com/call") == null);
        callMe("ann@x.com", "video");
        TestSupport.waitFor("incoming dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("Incoming video Call", shadowOf(dialog).getTitle().toString());
        // The message shows the caller's email because callMe sets callerName to the email.
        assertEquals("ann@x.com is calling you...", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        join(shadowOf(list).getNextStartedActivity(), false);
        CallLog log = callLogs(1).get(0);
        assertEquals("ann@x.com", log.getContactEmail());
        assertEquals("incoming", log.getCallDirection());
    }

    // The open chat shows the contact's call and joins its room; a blocked contact's
    // call is ignored and calling them is refused
    @Test
    public void chatIncomingCallAndBlockedContact() {
        ActivityController<ChatActivity> annChat = chat("ann@x.com", "Ann");
        callMe("ann@x.com", "audio");
        TestSupport.waitFor("incoming dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In an open chat the message uses the contact name from the chat's intent rather than the
        // signal's caller name.
        assertEquals("Ann is calling you...", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        join(shadowOf(annChat.get()).getNextStartedActivity(), true);

        // others' calls while Ann's chat is open are the chat list's: named, and a blocked one ignored
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ChatListActivity.class).setup();
        // Dialogs already shown are counted so the next assert checks exactly one new dialog.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        callMe("bob@x.com", "video");
        TestSupport.waitFor("bob's signal cleared", () -> TestSupport.valueAt("signals/me@x_com/call") == null);
        callMe("cat@x.com", "audio");
        TestSupport.waitFor("cat's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("cat@x.com is calling you...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Ann's chat is torn down so its listener no longer reacts to the next signals.
        annChat.pause().stop().destroy();

        ShadowAlertDialog.reset();
        ChatActivity bobChat = chat("bob@x.com", "Bob").get();
        // Waits until the chat has loaded the block, so the call and the tap below meet a known
        // state.
        TestSupport.waitFor("block seen", () -> "Blocked".contentEquals(
                ((TextView) bobChat.findViewById(R.id.tvOnlineStatus)).getText()));
        callMe("bob@x.com", "video");
        TestSupport.waitFor("bob's signal cleared", () -> TestSupport.valueAt("signals/me@x_com/call") == null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        bobChat.findViewById(R.id.ivVideoCall).performClick();
        assertEquals("Cannot call a blocked contact", ShadowToast.getTextOfLatestToast());
        // No signal is written for a blocked contact, and no call screen starts.
        assertNull(TestSupport.valueAt("signals/bob@x_com"));
        assertNull(shadowOf(bobChat).getNextStartedActivity());
    }

    /**
     * Starts a chat for the given contact and idles so its listeners attach before the test sends
     * signals.
     */
    private static ActivityController<ChatActivity> chat(String email, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("contact_email", email).putExtra("contact_name", name);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /** The other phone writes its call signal into the user's signals node. */
    private static void callMe(String callerEmail, String type) {
        Map<String, Object> signal = new HashMap<>();
        // callerId uses the same dot-to-underscore key form as the outgoing signals.
        signal.put("callerId", callerEmail.replace(".", "_"));
        signal.put("callerName", callerEmail);
        signal.put("type", type);
        signal.put("roomName", ROOM);
        FirebaseDatabase.getInstance().getReference("signals/me@x_com/call").setValue(signal);
    }

    /**
     * Checks the intent targets the call screen, builds it, and asserts the conference options
     * carry the shared room and the expected video mute.
     */
    private static NotexJitsiCallActivity join(Intent started, boolean videoMuted) {
        assertEquals(NotexJitsiCallActivity.class.getName(), started.getComponent().getClassName());
        NotexJitsiCallActivity call = Robolectric.buildActivity(NotexJitsiCallActivity.class, started).setup().get();
        assertEquals(ROOM, call.getConferenceOptions().getRoom());
        assertEquals(videoMuted, call.getConferenceOptions().getVideoMuted());
        assertFalse(call.isFinishing());
        return call;
    }

    /**
     * sendBroadcastSync delivers the event on this thread at once; the idle then runs any work the
     * receiver posted.
     */
    private static void broadcast(BroadcastEvent.Type type) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent(type.getAction()));
        TestSupport.idle();
    }

    /**
     * Observes the LiveData of all call logs and waits until it holds exactly count entries. The
     * one-slot array lets the lambda store the latest list.
     */
    private List<CallLog> callLogs(int count) {
        @SuppressWarnings("unchecked")
        List<CallLog>[] logs = new List[1];
        db.callLogDao().getAllCallLogs().observeForever(l -> logs[0] = l);
        TestSupport.waitFor(count + " call logs", () -> logs[0] != null && logs[0].size() == count);
        return logs[0];
    }
}
