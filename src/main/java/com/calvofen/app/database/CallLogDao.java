package com.calvofen.app.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.calvofen.app.models.CallLog;

import java.util.List;

@Dao
public interface CallLogDao {

    @Insert
    void insert(CallLog callLog);

    @Query("SELECT * FROM call_logs ORDER BY timestamp DESC")
    LiveData<List<CallLog>> getAllCallLogs();

    @Query("DELETE FROM call_logs")
    void deleteAllCallLogs();
}
