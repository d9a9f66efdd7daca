package com.calvofen.app.webrtc;

import java.io.Serializable;

/** A call as passed in the "call_data" extra and to WebRTCManager's listener. */
public class WebRTCCall implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String callId;
    private final String callerName;
    private final String callType;

    public WebRTCCall(String callId, String callerName, String callType) {
        this.callId = callId;
        this.callerName = callerName;
        this.callType = callType;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallerName() {
        return callerName;
    }

    /** "video" or "audio". */
    public String getCallType() {
        return callType;
    }
}
