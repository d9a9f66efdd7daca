/*
 * Runs a Jitsi Meet call inside a JitsiMeetActivity subclass. Callers use launch, which packs the
 * room name, a fixed server address, the video choice and unmuted audio into intent extras.
 * onCreate reads these extras, builds conference options with many meeting features turned off,
 * and joins the call. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, hangs up and closes the activity when the conference ends or any participant leaves.
 */
package com.calvofen.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;

public class NotexJitsiCallActivity extends JitsiMeetActivity {

    private static final String TAG = "NotexJitsiCallActivity";

    // Intent extra keys
    public static final String EXTRA_ROOM_NAME     = "room_name";
    /**
     * Read back in onCreate; launch sets all four, so the defaults used there apply only to
     * intents built elsewhere.
     */
    public static final String EXTRA_SERVER_URL    = "server_url";
    public static final String EXTRA_VIDEO_CALL    = "video_call";
    public static final String EXTRA_AUDIO_MUTED   = "audio_muted";

    /**
     * Launch this activity.
     *
     * @param context      Any Context (Activity or Application)
     * @param roomName     Jitsi room name
     * @param videoEnabled true = start with camera on, false = start with camera muted
     */
    public static void launch(Context context, String roomName, boolean videoEnabled) {
        Intent intent = new Intent(context, NotexJitsiCallActivity.class);
        intent.putExtra(EXTRA_ROOM_NAME,   roomName);
        // The server is fixed here rather than passed in, so every call launched this way uses the
        // same server.
        intent.putExtra(EXTRA_SERVER_URL,  "https://meet.ffmuc.net");
        intent.putExtra(EXTRA_VIDEO_CALL,  videoEnabled);
        intent.putExtra(EXTRA_AUDIO_MUTED, false); // always un-muted on join
        context.startActivity(intent);
    }

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the extras are checked, so the receiver is active even if the activity
        // finishes early; onDestroy still unregisters it in that case.
        registerJitsiEvents();

        String serverUrl  = getIntent().getStringExtra(EXTRA_SERVER_URL);
        String roomName   = getIntent().getStringExtra(EXTRA_ROOM_NAME);
        boolean videoCall = getIntent().getBooleanExtra(EXTRA_VIDEO_CALL, true);
        boolean muted     = getIntent().getBooleanExtra(EXTRA_AUDIO_MUTED, false);

        // Without a room or a server there is nothing to join, so the activity closes right away.
        if (roomName == null || serverUrl == null) {
            Log.e(TAG, "Room name or server URL is null \u2014 finishing");
            finish();
            return;
        }

        try {
            // Example: launch with videoEnabled false gives setVideoMuted(true), so the call
            // starts with the camera off; the welcome and prejoin pages are turned off so that
            // join happens without an extra screen.
            JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions.Builder()
                    .setServerURL(new URL(serverUrl))
                    .setRoom(roomName)
                    .setAudioMuted(muted)
                    .setVideoMuted(!videoCall)   // Jitsi uses "muted" flag, so invert videoCall

                    // Feature flags
                    .setFeatureFlag("welcomepage.enabled",    false)
                    .setFeatureFlag("prejoinpage.enabled",    false)
                    .setFeatureFlag("add-people.enabled",     false)
                    .setFeatureFlag("invite.enabled",         false)
                    .setFeatureFlag("chat.enabled",           false)
                    .setFeatureFlag("reactions.enabled",      false)
                    .setFeatureFlag("raise-hand.enabled",     false)
                    .setFeatureFlag("tile-view.enabled",      false)
                    .setFeatureFlag("meeting-name.enabled",   false)
                    .setFeatureFlag("lobby-mode.enabled",     false)
                    .build();

            join(options);

        } catch (MalformedURLException e) {
            // new URL throws for an unparseable server string, and the activity then closes
            // without joining.
            Log.e(TAG, "Malformed server URL", e);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered after super.onDestroy, so broadcasts received during teardown can still
        // reach the receiver.
        unregisterJitsiEvents();
    }

    // Jitsi Broadcast Events
    // Listen for conference terminated / participant left to auto-close the activity

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action cannot match either event type and are ignored.
            if (intent == null || intent.getAction() == null) return;

            String action = intent.getAction();
            Log.d(TAG, "Jitsi BroadcastEvent received: " + action);

            if (BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction().equals(action)) {
                Log.d(TAG, "Conference terminated \u2014 finishing activity");
                hangUpAndFinish();

            } else if (BroadcastEvent.Type.PARTICIPANT_LEFT.getAction().equals(action)) {
                // The other participant left; end the call
                Log.d(TAG, "Participant left \u2014 finishing P2P call activity");
                // Any PARTICIPANT_LEFT event ends the call, so in a room with more than two people
                // the first departure closes it for this user.
                hangUpAndFinish();
            }
        }
    };

    private void registerJitsiEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction());
        filter.addAction(BroadcastEvent.Type.PARTICIPANT_LEFT.getAction());
        // The receiver only gets broadcasts sent through LocalBroadcastManager in this process,
        // which is where the filter's two event actions are expected.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        Log.d(TAG, "Jitsi broadcast events registered");
    }

    private void unregisterJitsiEvents() {
        // Wrapped so that a failure to unregister is logged as a warning instead of throwing out
        // of onDestroy.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            Log.d(TAG, "Jitsi broadcast events unregistered");
        } catch (Exception e) {
            Log.w(TAG, "Error unregistering receiver", e);
        }
    }

    /**
     * NoSuchMethodError is caught for SDK builds without leave(); the finally block makes sure
     * finish runs whether leaving succeeds, is unavailable or throws.
     */
    private void hangUpAndFinish() {
        try {
            leave();
            Log.d(TAG, "Call left successfully");
        } catch (NoSuchMethodError e) {
            Log.w(TAG, "leave() method not available, relying on activity finish for cleanup");
        } catch (Exception e) {
            Log.w(TAG, "Error leaving call: " + e.getMessage());
        } finally {
            finish();
        }
    }
}
