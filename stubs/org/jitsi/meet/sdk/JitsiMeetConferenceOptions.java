/*
 * Stand-in for the Jitsi Meet SDK's conference options: what to join, and how.
 */
package org.jitsi.meet.sdk;

import android.os.Bundle;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    private final URL serverURL;
    private final String room;
    private final boolean audioMuted;
    private final boolean videoMuted;
    private final Bundle featureFlags;

    private JitsiMeetConferenceOptions(Builder builder) {
        serverURL = builder.serverURL;
        room = builder.room;
        audioMuted = builder.audioMuted;
        videoMuted = builder.videoMuted;
        featureFlags = new Bundle(builder.featureFlags);
    }

    public URL getServerURL() {
        return serverURL;
    }

    public String getRoom() {
        return room;
    }

    public boolean getAudioMuted() {
        return audioMuted;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public Bundle getFeatureFlags() {
        return featureFlags;
    }

    public static class Builder {

        private URL serverURL;
        private String room;
        private boolean audioMuted;
        private boolean videoMuted;
        private final Bundle featureFlags = new Bundle();

        public Builder setServerURL(URL url) {
            serverURL = url;
            return this;
        }

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setAudioMuted(boolean muted) {
            audioMuted = muted;
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            videoMuted = muted;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            featureFlags.putBoolean(flag, value);
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
