/*
 * Declares the Room queries for the messages table, addressed either by messageId or by the two
 * participants of a conversation. Chat reads return LiveData ordered oldest first, while status
 * and content updates, deletes and the single-message lookup run synchronously.
 */
package com.calvofen.app.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.calvofen.app.models.Message;

import java.util.List;

@Dao
public interface MessageDao {

    /**
     * REPLACE overwrites the existing row when an inserted message has the same key, rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Message message);

    /**
     * Covers both directions of the conversation, so each side's messages appear in one list
     * sorted by ascending timestamp.
     */
    @Query("SELECT * FROM messages WHERE (senderId = :userEmail AND receiverId = :chatPartner)"
            + " OR (senderId = :chatPartner AND receiverId = :userEmail) ORDER BY timestamp ASC")
    LiveData<List<Message>> getChatMessages(String userEmail, String chatPartner);

    @Query("UPDATE messages SET status = :status WHERE messageId = :messageId")
    void updateMessageStatus(String messageId, int status);

    /**
     * Writes newText into encryptedContent exactly as given; any encryption must be done before
     * this call.
     */
    @Query("UPDATE messages SET encryptedContent = :newText WHERE messageId = :messageId")
    void updateMessageContent(String messageId, String newText);

    @Query("DELETE FROM messages WHERE messageId = :messageId")
    void deleteByMessageId(String messageId);

    @Update
    void update(Message message);

    @Query("SELECT * FROM messages WHERE messageId = :messageId")
    Message getMessageById(String messageId);

    /**
     * Deletes messages in both directions between the two users.
     */
    @Query("DELETE FROM messages WHERE (senderId = :userEmail AND receiverId = :chatPartner)"
            + " OR (senderId = :chatPartner AND receiverId = :userEmail)")
    void deleteChat(String userEmail, String chatPartner);

    @Query("DELETE FROM messages")
    void deleteAllMessages();
}
