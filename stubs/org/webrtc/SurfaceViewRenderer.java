/*
 * Stand-in for WebRTC's video renderer view: a plain SurfaceView; nothing renders into it.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing was set up for rendering, so there is nothing to free. */
    public void release() {
    }
}
