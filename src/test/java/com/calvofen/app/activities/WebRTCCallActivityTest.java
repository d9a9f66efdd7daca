/*
 * Tests WebRTCCallActivity started with a WebRTCCall under the "call_data" extra. The screen shows
 * the contact name and "<type> Call". The mic and camera toggles switch icons on each click. The
 * end button and back both end the call and finish the screen. Ended calls are counted from log
 * lines tagged WebRTCManager, so the count builds up across the two activities in the test: 1
 * after the end button, 2 after back.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.webrtc.WebRTCCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebRTCCallActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Caller and type from call_data, toggles swap icons, end call ends it and closes.
    @Test
    public void showsCallTogglesIconsAndEndsCall() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebRTCCallActivity.class)
                .putExtra("call_data", new WebRTCCall("call-1", "Bob", "video"));
        WebRTCCallActivity activity = Robolectric.buildActivity(WebRTCCallActivity.class, intent).setup().get();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.tvContactName)).getText().toString());
        assertEquals("video Call", ((TextView) activity.findViewById(R.id.tvCallStatus)).getText().toString());

        ImageView mic = activity.findViewById(R.id.ivToggleAudio);
        ImageView camera = activity.findViewById(R.id.ivToggleVideo);
        // One click of each toggle turns it off; a second click turns it back on.
        mic.performClick();
        camera.performClick();
        assertEquals(R.drawable.ic_mic_off, iconOf(mic));
        assertEquals(R.drawable.ic_videocam_off, iconOf(camera));
        mic.performClick();
        camera.performClick();
        assertEquals(R.drawable.ic_mic_on, iconOf(mic));
        assertEquals(R.drawable.ic_videocam_on, iconOf(camera));

        activity.findViewById(R.id.ivEndCall).performClick();
        assertEquals(1, callsEnded());
        assertTrue(activity.isFinishing());

        // leaving with back ends the call too
        WebRTCCallActivity left = Robolectric.buildActivity(WebRTCCallActivity.class, intent).setup().get();
        // Both key down and key up are sent, as a real back press would send them.
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, callsEnded());
        assertTrue(left.isFinishing());
    }

    /**
     * Counts "Ending current call" log lines from WebRTCManager, so it reflects every call ended
     * since the last reset.
     */
    private static long callsEnded() {
        return ShadowLog.getLogsForTag("WebRTCManager").stream()
                .filter(item -> item.msg.equals("Ending current call")).count();
    }

    /**
     * Returns the resource id the view's drawable was created from, which identifies the icon
     * shown.
     */
    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
