/*
 * Exposes real and decoy notes from the app database as LiveData and runs every insert, update and
 * delete on one background thread, so writes run in the order they were submitted. When it is
 * created, it queues the seeding of two sample decoy notes if none exist. Because the seeding uses
 * the same thread, that check finishes before any write queued later.
 */
package com.calvofen.app.viewmodels;

import android.app.Application;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Note;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoteViewModel extends AndroidViewModel {
    private final AppDatabase database;
    /**
     * Fetched once in the constructor and shared by every observer of this view model.
     */
    private final LiveData<List<Note>> realNotes;
    private final LiveData<List<Note>> decoyNotes;
    private final ExecutorService executorService;

    public NoteViewModel(Application application) {
        super(application);
        database = AppDatabase.getInstance(application);
        // A single thread keeps database writes serialized and in submission order.
        executorService = Executors.newSingleThreadExecutor();

        realNotes = database.noteDao().getRealNotes();
        decoyNotes = database.noteDao().getDecoyNotes();

        // Ensure decoy notes are initialized
        initializeDecoyNotes();
    }

    public LiveData<List<Note>> getRealNotes() {
        return realNotes;
    }

    public LiveData<List<Note>> getDecoyNotes() {
        return decoyNotes;
    }

    public void insertNote(Note note) {
        executorService.execute(() -> database.noteDao().insert(note));
    }

    public void updateNote(Note note) {
        executorService.execute(() -> database.noteDao().update(note));
    }

    public void deleteNote(Note note) {
        // Deletes by id alone, so the note's other fields play no part.
        executorService.execute(() -> database.noteDao().deleteNote(note.getId()));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Queued writes still finish; the worker thread ends after them
        executorService.shutdown();
    }

    private void initializeDecoyNotes() {
        executorService.execute(() -> {
            try {
                List<Note> existingDecoy = database.noteDao().getDecoyNotesSync();
                // Seeding happens only when no decoy exists, so deleting one decoy adds nothing
                // back, while deleting both brings both back the next time the view model is
                // created.
                if (existingDecoy == null || existingDecoy.isEmpty()) {
                    Note shoppingList = new Note();
                    shoppingList.setTitle("Shopping List");
                    shoppingList.setContent("Milk, Eggs, Bread, Butter");
                    // Dated one day before now, and Meeting Notes two days; at a now of
                    // 200,000,000 ms they get 113,600,000 and 27,200,000.
                    shoppingList.setTimestamp(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
                    shoppingList.setDecoy(true);

                    Note meetingNotes = new Note();
                    meetingNotes.setTitle("Meeting Notes");
                    meetingNotes.setContent("Discussed project timeline and deliverables");
                    meetingNotes.setTimestamp(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
                    meetingNotes.setDecoy(true);

                    database.noteDao().insert(shoppingList);
                    database.noteDao().insert(meetingNotes);
                }
            } catch (Exception e) {
                // Failures are only logged, and the view model goes on without the sample notes.
                Log.e("NoteViewModel", "Error initializing decoy notes: " + e.getMessage());
            }
        });
    }
}
