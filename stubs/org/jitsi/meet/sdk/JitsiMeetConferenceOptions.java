/*
 * Stand-in for the Jitsi Meet SDK's conference options: what to join, and how. The stand-in
 * conference reads only the room and whether video starts muted.
 */
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    private final String room;
    private final boolean videoMuted;

    private JitsiMeetConferenceOptions(Builder builder) {
        room = builder.room;
        videoMuted = builder.videoMuted;
    }

    public String getRoom() {
        return room;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public static class Builder {

        private String room;
        private boolean videoMuted;

        public Builder setServerURL(URL url) {
            return this;
        }

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setAudioMuted(boolean muted) {
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            videoMuted = muted;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
