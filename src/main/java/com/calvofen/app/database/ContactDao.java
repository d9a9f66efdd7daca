package com.calvofen.app.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.calvofen.app.models.Contact;

import java.util.List;

@Dao
public interface ContactDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Contact contact);

    @Query("SELECT * FROM contacts WHERE email = :email")
    Contact getContactByEmail(String email);

    @Query("SELECT * FROM contacts WHERE blocked = 0 ORDER BY lastMessageTime DESC")
    LiveData<List<Contact>> getNonBlockedContacts();

    @Query("SELECT * FROM contacts WHERE blocked = 1 ORDER BY addedTimestamp DESC")
    LiveData<List<Contact>> getBlockedContacts();

    @Query("UPDATE contacts SET name = :name, photoUrl = :photoUrl WHERE email = :email")
    void updateContactInfo(String email, String name, String photoUrl);

    @Query("UPDATE contacts SET online = :online WHERE email = :email")
    void updateOnlineStatus(String email, boolean online);

    @Query("UPDATE contacts SET blocked = :blocked WHERE email = :email")
    void updateBlockStatus(String email, boolean blocked);

    @Query("UPDATE contacts SET lastMessage = :lastMessage, lastMessageTime = :lastMessageTime WHERE email = :email")
    void updateLastMessage(String email, String lastMessage, long lastMessageTime);

    @Query("DELETE FROM contacts WHERE email = :email")
    void deleteByEmail(String email);
}
