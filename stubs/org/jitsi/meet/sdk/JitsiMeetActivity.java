/*
 * Stand-in for the Jitsi Meet SDK's conference screen (a conference host): it shows the room it
 * joined in a TextView made in code and keeps the options it was given. The conference's end
 * comes as a local broadcast (see BroadcastEvent).
 */
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class JitsiMeetActivity extends FragmentActivity {

    private TextView roomView;
    private JitsiMeetConferenceOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomView = new TextView(this);
        setContentView(roomView);
    }

    public void join(JitsiMeetConferenceOptions options) {
        this.options = options;
        roomView.setText(options.getRoom());
    }

    public void leave() {
        options = null;
        roomView.setText(null);
    }

    /** The options of the conference joined, or null when none is. */
    public JitsiMeetConferenceOptions getConferenceOptions() {
        return options;
    }
}
