package com.calvofen.app.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A note on the notes screen; decoy notes are shown only after a decoy password.
 */
@Entity(tableName = "notes")
public class Note {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String title;
    private String content;
    private long timestamp;
    private boolean decoy;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public boolean isDecoy() { return decoy; }
    public void setDecoy(boolean decoy) { this.decoy = decoy; }
}
