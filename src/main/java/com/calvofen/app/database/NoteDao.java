package com.calvofen.app.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.calvofen.app.models.Note;

import java.util.List;

@Dao
public interface NoteDao {

    @Insert
    void insert(Note note);

    @Update
    void update(Note note);

    @Query("DELETE FROM notes WHERE id = :id")
    void deleteNote(int id);

    @Query("SELECT * FROM notes WHERE decoy = 0 ORDER BY timestamp DESC")
    LiveData<List<Note>> getRealNotes();

    @Query("SELECT * FROM notes WHERE decoy = 1 ORDER BY timestamp DESC")
    LiveData<List<Note>> getDecoyNotes();

    @Query("SELECT * FROM notes WHERE decoy = 1 ORDER BY timestamp DESC")
    List<Note> getDecoyNotesSync();
}
