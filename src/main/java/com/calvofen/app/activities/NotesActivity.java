/*
 * Shows the user's notes in a list and turns the search field into a hidden entry point.
 * Submitting a query that passes PreferenceManager.verifyPassword opens the chat list, but only
 * after a stored email is confirmed. Submitting a query from a fixed decoy set swaps the list to
 * decoy notes for ten seconds, and any other submission just clears the field. Typing text that
 * exactly matches the stored email four times in quick succession opens a dialog that replaces the
 * secret password. The counters for that gesture are kept in fields and reset in onResume.
 */
package com.calvofen.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvofen.app.R;
import com.calvofen.app.adapters.NoteAdapter;
import com.calvofen.app.models.Note;
import com.calvofen.app.utils.PreferenceManager;
import com.calvofen.app.viewmodels.NoteViewModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NotesActivity extends AppCompatActivity {
    private SearchView searchView;
    private RecyclerView recyclerNotes;
    private FloatingActionButton fabAddNote;
    private NoteViewModel noteViewModel;
    private NoteAdapter noteAdapter;
    private PreferenceManager preferenceManager;

    /**
     * emailEnterCount counts consecutive times the search text became the stored email,
     * lastSearchTime holds when the last such match happened (for the 2000 ms window), and
     * lastSearchQuery holds the previous text so that repeats of it do not reset the count.
     */
    private int emailEnterCount = 0;
    private String lastSearchQuery = "";
    private long lastSearchTime = 0;

    /**
     * Matched against the lower-cased submitted query, so "HELP" also matches; this set is checked
     * only after the real password fails, so a secret password equal to one of these entries still
     * opens the chat list.
     */
    private static final Set<String> DECOY_PASSWORDS = new HashSet<>(
            Arrays.asList("123456", "password", "help", "police", "emergency", "000000")
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        preferenceManager = new PreferenceManager(this);

        searchView = findViewById(R.id.searchView);
        recyclerNotes = findViewById(R.id.recyclerNotes);
        fabAddNote = findViewById(R.id.fabAddNote);

        // Tapping a note and pressing the add button both go through openNoteEditor; the button
        // passes null, which opens an empty editor.
        noteAdapter = new NoteAdapter(this::openNoteEditor);
        recyclerNotes.setLayoutManager(new LinearLayoutManager(this));
        recyclerNotes.setAdapter(noteAdapter);

        noteViewModel = new ViewModelProvider(this).get(NoteViewModel.class);
        // Real notes are shown by default; showDecoyNotes detaches this observer and re-attaches
        // an equivalent one later.
        noteViewModel.getRealNotes().observe(this, notes -> {
            noteAdapter.setNotes(notes);
        });

        fabAddNote.setOnClickListener(v -> openNoteEditor(null));

        setupSecretUnlock();
    }

    private void setupSecretUnlock() {
        // The submit handler returns true to mark the submission as handled, while the change
        // handler returns false so the view keeps its default handling of text changes.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                handleSecretUnlock(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                handlePasswordResetCheck(newText);
                return false;
            }
        });
    }

    /**
     * The real password is tested before the decoy set, and every path clears the field so the
     * entered text does not stay visible.
     */
    private void handleSecretUnlock(String query) {
        if (preferenceManager.verifyPassword(query)) {
            openChatList();
            searchView.setQuery("", false);
            return;
        }

        if (DECOY_PASSWORDS.contains(query.toLowerCase())) {
            showDecoyNotes();
            searchView.setQuery("", false);
            return;
        }

        searchView.setQuery("", false);
    }

    private void openChatList() {
        try {
            if (preferenceManager == null) {
                Log.e("NotesActivity", "PreferenceManager is null");
                Toast.makeText(this, "App error: Please restart the app",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // A missing or empty stored email sends the user to login with NEW_TASK and
            // CLEAR_TASK, which clears the current task so Back cannot return to this screen.
            String userEmail = preferenceManager.getUserEmail();
            if (userEmail == null || userEmail.isEmpty()) {
                Log.e("NotesActivity", "User not authenticated");
                Toast.makeText(this, "Please login again",
                        Toast.LENGTH_LONG).show();
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                return;
            }
            Intent intent = new Intent(NotesActivity.this, ChatListActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            // Any exception while starting the chat list is logged and shown as a toast instead of
            // closing the app.
            Log.e("NotesActivity", "Failed to open ChatListActivity", e);
            Toast.makeText(this, "Failed to open chat: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on every text change; userEmail may be null, in which case equals is false and only the
     * reset branch can apply.
     */
    private void handlePasswordResetCheck(String query) {
        String userEmail = preferenceManager.getUserEmail();

        if (query.equals(userEmail)) {
            long currentTime = System.currentTimeMillis();

            // Example: matches at 0, 1500, 3000 and 4200 ms count 1, 2, 3, 4 and open the dialog,
            // while a match at 6500 after 4200 restarts at 1 because the gap is 2300 ms.
            if (currentTime - lastSearchTime > 2000) {
                emailEnterCount = 1;
            } else {
                emailEnterCount++;
            }

            lastSearchTime = currentTime;

            if (emailEnterCount >= 4) {
                showPasswordResetDialog();
                // Reset after showing the dialog, so opening it again needs four fresh matches.
                emailEnterCount = 0;
            }
        } else if (!query.isEmpty() && !query.equals(lastSearchQuery)) {
            // Empty text leaves the count untouched, so the field can be cleared between entries
            // of the email; any other new non-empty text, such as the email with one character
            // deleted, resets the count to zero.
            emailEnterCount = 0;
        }

        lastSearchQuery = query;
    }

    /**
     * The new password must be at least 4 characters after trimming, the same rule
     * PasswordSetupActivity uses; shorter input only shows a toast and the stored password stays
     * as it was.
     */
    private void showPasswordResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset Secret Password");

        EditText input = new EditText(this);
        input.setHint("Enter new password");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Reset", (dialog, which) -> {
            String newPassword = input.getText().toString().trim();
            if (newPassword.length() >= 4) {
                preferenceManager.setSecretPassword(newPassword);
                Toast.makeText(this, "Password reset successfully!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
        // Clearing the query removes the email from the field; the resulting empty change does not
        // affect the count.
        searchView.setQuery("", false);
    }

    /**
     * Decoy notes replace the list for 10000 ms, after which the real list is observed again.
     */
    private void showDecoyNotes() {
        noteViewModel.getRealNotes().removeObservers(this);
        noteViewModel.getDecoyNotes().observe(this, notes -> {
            noteAdapter.setNotes(notes);
        });

        // Posted on the RecyclerView, so the swap back runs on the main thread; removing the
        // real-note observers before re-observing keeps a single observer even when several decoy
        // submissions have queued several of these tasks.
        recyclerNotes.postDelayed(() -> {
            noteViewModel.getDecoyNotes().removeObservers(this);
            noteViewModel.getRealNotes().removeObservers(this);
            noteViewModel.getRealNotes().observe(this, notes -> {
                noteAdapter.setNotes(notes);
            });
        }, 10000);
    }

    private void openNoteEditor(Note note) {
        Intent intent = new Intent(this, NoteEditorActivity.class);
        // Extras are added only when an existing note is edited; a new note starts with no extras.
        if (note != null) {
            intent.putExtra("note_id", note.getId());
            intent.putExtra("note_title", note.getTitle());
            intent.putExtra("note_content", note.getContent());
            intent.putExtra("is_decoy", note.isDecoy());
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the editor, chat list or login starts with an empty field and a zero
        // count, so a partial email gesture does not carry over.
        searchView.setQuery("", false);
        emailEnterCount = 0;
    }
}
