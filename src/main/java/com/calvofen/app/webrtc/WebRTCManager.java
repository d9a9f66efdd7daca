/*
 * Keeps one process-wide manager that holds the application context and the current user's id,
 * which the incoming-call listener log reports and which stays null until setCurrentUser runs;
 * each call operation writes its request to the debug log.
 */
package com.calvofen.app.webrtc;

import android.content.Context;
import android.util.Log;

public class WebRTCManager {

    private static final String TAG = "WebRTCManager";
    private static WebRTCManager instance;
    private Context context;
    private String currentUserId;

    private WebRTCManager(Context context) {
        // The application context outlives any Activity, so the static instance does not keep a
        // screen alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first callers cannot create two instances; later calls ignore their
     * context argument.
     */
    public static synchronized WebRTCManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRTCManager(context);
        }
        return instance;
    }

    public static void initializeWebRTC(Context context) {
        Log.d(TAG, "WebRTC initialized");
    }

    public void setCurrentUser(String userId) {
        this.currentUserId = userId;
        Log.d(TAG, "Current user set: " + userId);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void listenForIncomingCalls(IncomingCallListener listener) {
        Log.d(TAG, "Listening for incoming calls for user: " + currentUserId);
    }

    public void makeCall(String targetUserId, String callType) {
        Log.d(TAG, "Making " + callType + " call to: " + targetUserId);
    }

    public void acceptCall(WebRTCCall call) {
        // A null call throws NullPointerException when building the message.
        Log.d(TAG, "Accepting call: " + call.getCallId());
    }

    public void rejectCall(WebRTCCall call) {
        Log.d(TAG, "Rejecting call: " + call.getCallId());
    }

    public void endCall() {
        Log.d(TAG, "Ending current call");
    }

    public interface IncomingCallListener {
        void onIncomingCall(WebRTCCall call);
        void onCallAccepted(WebRTCCall call);
        void onCallRejected(WebRTCCall call);
        void onCallEnded(WebRTCCall call);
    }
}
