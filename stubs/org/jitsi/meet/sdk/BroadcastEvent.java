/*
 * Stand-in for the Jitsi Meet SDK's broadcast events: the actions of the local broadcasts a
 * conference sends (a test sends them to play the conference host).
 */
package org.jitsi.meet.sdk;

public class BroadcastEvent {

    public enum Type {
        CONFERENCE_TERMINATED("org.jitsi.meet.CONFERENCE_TERMINATED"),
        PARTICIPANT_LEFT("org.jitsi.meet.PARTICIPANT_LEFT");

        private final String action;

        Type(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }
}
