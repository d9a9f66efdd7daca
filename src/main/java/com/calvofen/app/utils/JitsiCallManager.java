/*
 * Logs the requested room and call type, then passes both to the call activity's launch method; it
 * keeps no state of its own.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.util.Log;

import com.calvofen.app.activities.NotexJitsiCallActivity;

/**
 * Helper class to launch Jitsi calls.
 */
public class JitsiCallManager {
    private static final String TAG = "JitsiCallManager";

    public static void startCall(Context context, String roomName, boolean isVideo) {
        Log.d(TAG, "Launching Jitsi call room: " + roomName + " (video=" + isVideo + ")");
        NotexJitsiCallActivity.launch(context, roomName, isVideo);
    }
}
