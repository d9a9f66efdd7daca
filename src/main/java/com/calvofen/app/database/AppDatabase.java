package com.calvofen.app.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.calvofen.app.models.CallLog;
import com.calvofen.app.models.Contact;
import com.calvofen.app.models.FriendRequest;
import com.calvofen.app.models.Message;
import com.calvofen.app.models.Note;

@Database(entities = {Note.class, Contact.class, CallLog.class, FriendRequest.class, Message.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;
    private FriendRequestDao friendRequestDao;

    public abstract NoteDao noteDao();

    public abstract ContactDao contactDao();

    public abstract CallLogDao callLogDao();

    public abstract MessageDao messageDao();

    // Concrete on purpose: the given FriendRequestDao_Impl serves friend_requests.
    public synchronized FriendRequestDao friendRequestDao() {
        if (friendRequestDao == null) {
            friendRequestDao = new FriendRequestDao_Impl(this);
        }
        return friendRequestDao;
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "notex_database")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
