package com.calvofen.app.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One audio or video call in the call history; duration is in seconds.
 */
@Entity(tableName = "call_logs")
public class CallLog {
    @PrimaryKey
    @NonNull
    private String callId = "";
    private String contactEmail;
    private String contactName;
    private String contactPhoto;
    private String callType;
    private String callDirection;
    private long timestamp;
    private long duration;
    private String status;

    @NonNull
    public String getCallId() { return callId; }
    public void setCallId(@NonNull String callId) { this.callId = callId; }

    public String getContactEmail() { return contactEmail; }
    public void setContactEmail(String contactEmail) { this.contactEmail = contactEmail; }

    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }

    public String getContactPhoto() { return contactPhoto; }
    public void setContactPhoto(String contactPhoto) { this.contactPhoto = contactPhoto; }

    public String getCallType() { return callType; }
    public void setCallType(String callType) { this.callType = callType; }

    public String getCallDirection() { return callDirection; }
    public void setCallDirection(String callDirection) { this.callDirection = callDirection; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
