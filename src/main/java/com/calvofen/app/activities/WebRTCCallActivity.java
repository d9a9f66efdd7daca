/*
 * Shows a call screen for a WebRTCCall passed as the serializable "call_data" extra, filling in
 * the contact name and a status such as "Video Call", and wires four buttons. The video and audio
 * buttons only flip local flags, swap icons and log; camera switching and view setup only log.
 * Ending the call, from the end button or from back, calls endCall on the shared WebRTCManager and
 * finishes, and onDestroy releases both SurfaceViewRenderers.
 */
package com.calvofen.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvofen.app.R;
import com.calvofen.app.webrtc.WebRTCCall;
import com.calvofen.app.webrtc.WebRTCManager;

import org.webrtc.SurfaceViewRenderer;

public class WebRTCCallActivity extends AppCompatActivity {

    private static final String TAG = "WebRTCCallActivity";

    private SurfaceViewRenderer svrRemoteView;
    private SurfaceViewRenderer svrLocalView;
    private TextView tvContactName;
    private TextView tvCallStatus;
    private ImageView ivToggleVideo;
    private ImageView ivToggleAudio;
    private ImageView ivSwitchCamera;
    private ImageView ivEndCall;

    /**
     * Obtained from WebRTCManager.getInstance(this) rather than constructed here.
     */
    private WebRTCManager webRTCManager;
    private WebRTCCall currentCall;
    /**
     * Both start true, so the first tap on each toggle turns it off and shows the "off" icon.
     */
    private boolean isVideoEnabled = true;
    private boolean isAudioEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webrtc_call);

        // Initialize views
        svrRemoteView = findViewById(R.id.svrRemoteView);
        svrLocalView = findViewById(R.id.svrLocalView);
        tvContactName = findViewById(R.id.tvContactName);
        tvCallStatus = findViewById(R.id.tvCallStatus);
        ivToggleVideo = findViewById(R.id.ivToggleVideo);
        ivToggleAudio = findViewById(R.id.ivToggleAudio);
        ivSwitchCamera = findViewById(R.id.ivSwitchCamera);
        ivEndCall = findViewById(R.id.ivEndCall);

        // Get intent data
        Intent intent = getIntent();
        // With no extra, or a null value, the name and status keep their layout defaults and
        // currentCall stays null; a value of another type fails the cast with ClassCastException.
        if (intent != null && intent.hasExtra("call_data")) {
            currentCall = (WebRTCCall) intent.getSerializableExtra("call_data");
            if (currentCall != null) {
                tvContactName.setText(currentCall.getCallerName());
                // The call type is joined to " Call", so a type of "Video" reads "Video Call".
                tvCallStatus.setText(currentCall.getCallType() + " Call");
            }
        }

        // Initialize WebRTC
        webRTCManager = WebRTCManager.getInstance(this);

        // Setup listeners
        ivToggleVideo.setOnClickListener(v -> toggleVideo());
        ivToggleAudio.setOnClickListener(v -> toggleAudio());
        ivSwitchCamera.setOnClickListener(v -> switchCamera());
        ivEndCall.setOnClickListener(v -> endCall());

        // This only writes a log line; the renderers are not set up in this class before being
        // released in onDestroy.
        initializeWebRTCViews();
    }

    private void initializeWebRTCViews() {
        Log.d(TAG, "Initializing WebRTC views");
    }

    /**
     * Only the local flag, the icon and a log line change; nothing is passed to the manager.
     */
    private void toggleVideo() {
        isVideoEnabled = !isVideoEnabled;
        ivToggleVideo.setImageResource(isVideoEnabled ? 
            R.drawable.ic_videocam_on : R.drawable.ic_videocam_off);
        Log.d(TAG, "Video " + (isVideoEnabled ? "enabled" : "disabled"));
    }

    private void toggleAudio() {
        isAudioEnabled = !isAudioEnabled;
        ivToggleAudio.setImageResource(isAudioEnabled ? 
            R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        Log.d(TAG, "Audio " + (isAudioEnabled ? "enabled" : "disabled"));
    }

    private void switchCamera() {
        Log.d(TAG, "Switching camera");
    }

    private void endCall() {
        Log.d(TAG, "Ending call");
        // Ends the call through the manager before closing; back comes here too, so leaving this
        // screen also tears the call down.
        if (webRTCManager != null) {
            webRTCManager.endCall();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back ends the call as the end button does
        endCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each release is guarded so a renderer not found in the layout does not cause a
        // NullPointerException.
        if (svrRemoteView != null) {
            svrRemoteView.release();
        }
        if (svrLocalView != null) {
            svrLocalView.release();
        }
    }
}
