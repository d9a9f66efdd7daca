package com.calvofen.app.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A chat message kept locally; text content is stored encrypted. Status 1 is delivered, 2 read.
 */
@Entity(tableName = "messages")
public class Message {
    @PrimaryKey
    @NonNull
    private String messageId = "";
    private String senderId;
    private String receiverId;
    private String encryptedContent;
    private String mediaType;
    private long timestamp;
    private int status;
    private boolean sentByMe;
    private boolean reply;
    private String repliedToMessageId;
    private String repliedToMessage;
    private String repliedToSender;

    @NonNull
    public String getMessageId() { return messageId; }
    public void setMessageId(@NonNull String messageId) { this.messageId = messageId; }

    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }

    public String getReceiverId() { return receiverId; }
    public void setReceiverId(String receiverId) { this.receiverId = receiverId; }

    public String getEncryptedContent() { return encryptedContent; }
    public void setEncryptedContent(String encryptedContent) { this.encryptedContent = encryptedContent; }

    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public boolean isSentByMe() { return sentByMe; }
    public void setSentByMe(boolean sentByMe) { this.sentByMe = sentByMe; }

    public boolean isReply() { return reply; }
    public void setReply(boolean reply) { this.reply = reply; }

    public String getRepliedToMessageId() { return repliedToMessageId; }
    public void setRepliedToMessageId(String repliedToMessageId) { this.repliedToMessageId = repliedToMessageId; }

    public String getRepliedToMessage() { return repliedToMessage; }
    public void setRepliedToMessage(String repliedToMessage) { this.repliedToMessage = repliedToMessage; }

    public String getRepliedToSender() { return repliedToSender; }
    public void setRepliedToSender(String repliedToSender) { this.repliedToSender = repliedToSender; }
}
