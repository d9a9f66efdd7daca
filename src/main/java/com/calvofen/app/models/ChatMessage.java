package com.calvofen.app.models;

/**
 * A chat message as written to and read from the Firebase database (keys follow the getters:
 * "messageId", "senderId", "message", "type", "status", "deleted", "reply", ...) and as shown in
 * the chat. type is "text", "image", "gif", "video" or "document"; for media, message holds the
 * download URL. status is 0 sent, 1 delivered, 2 read.
 */
public class ChatMessage {

    private String messageId;
    private String senderId;
    private String receiverId;
    private String message;
    private String type;
    private long timestamp;
    private int status;
    private boolean deleted;
    private boolean deletedBySender;
    private boolean deletedByReceiver;
    private boolean reply;
    private String repliedToMessageId;
    private String repliedToMessage;
    private String repliedToSender;

    // Needed by Firebase to build the value from a snapshot
    public ChatMessage() {
    }

    public ChatMessage(String messageId, String senderId, String receiverId, String message,
                       String type, long timestamp) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.message = message;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }

    public String getReceiverId() { return receiverId; }
    public void setReceiverId(String receiverId) { this.receiverId = receiverId; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public boolean isDeletedBySender() { return deletedBySender; }
    public void setDeletedBySender(boolean deletedBySender) { this.deletedBySender = deletedBySender; }

    public boolean isDeletedByReceiver() { return deletedByReceiver; }
    public void setDeletedByReceiver(boolean deletedByReceiver) { this.deletedByReceiver = deletedByReceiver; }

    public boolean isReply() { return reply; }
    public void setReply(boolean reply) { this.reply = reply; }

    public String getRepliedToMessageId() { return repliedToMessageId; }
    public void setRepliedToMessageId(String repliedToMessageId) { this.repliedToMessageId = repliedToMessageId; }

    public String getRepliedToMessage() { return repliedToMessage; }
    public void setRepliedToMessage(String repliedToMessage) { this.repliedToMessage = repliedToMessage; }

    public String getRepliedToSender() { return repliedToSender; }
    public void setRepliedToSender(String repliedToSender) { this.repliedToSender = repliedToSender; }
}
