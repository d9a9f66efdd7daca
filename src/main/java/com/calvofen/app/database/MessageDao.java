package com.calvofen.app.database;

import androidx.lifecycle.LiveData;

import com.calvofen.app.models.Message;

import java.util.List;

public interface MessageDao {

    void insert(Message message);

    LiveData<List<Message>> getChatMessages(String userEmail, String chatPartner);

    /**
     * Message status is an int code here, while friend requests store status as text.
     */
    void updateMessageStatus(String messageId, int status);

    void updateMessageContent(String messageId, String newText);

    void deleteByMessageId(String messageId);

    void update(Message message);

    Message getMessageById(String messageId);

    void deleteChat(String userEmail, String chatPartner);

    void deleteAllMessages();
}
