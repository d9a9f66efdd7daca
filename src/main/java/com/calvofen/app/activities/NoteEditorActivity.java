/*
 * Editor for creating or changing one note. If the intent carries a note_id other than -1, a Note
 * is rebuilt from the intent's id, title, content and decoy flag and the delete button is shown;
 * otherwise a new note is made on save. Saving and deleting go through NoteViewModel and then
 * close the screen.
 */
package com.calvofen.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.calvofen.app.R;
import com.calvofen.app.models.Note;
import com.calvofen.app.viewmodels.NoteViewModel;

public class NoteEditorActivity extends AppCompatActivity {

    private EditText etTitle;
    private EditText etContent;
    private Button btnSave;
    private ImageButton btnDelete;
    
    private NoteViewModel noteViewModel;
    /**
     * Null for a new note; whether it is set decides update versus insert and whether delete does
     * anything.
     */
    private Note existingNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);

        noteViewModel = new ViewModelProvider(this).get(NoteViewModel.class);

        etTitle = findViewById(R.id.etNoteTitle);
        etContent = findViewById(R.id.etNoteContent);
        btnSave = findViewById(R.id.btnSave);
        btnDelete = findViewById(R.id.btnDelete);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Add Note");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Check if editing an existing note
        int noteId = getIntent().getIntExtra("note_id", -1);
        String title = getIntent().getStringExtra("note_title");
        String content = getIntent().getStringExtra("note_content");
        boolean isDecoy = getIntent().getBooleanExtra("is_decoy", false);

        if (noteId != -1) {
            // Editing existing note
            existingNote = new Note();
            existingNote.setId(noteId);
            existingNote.setTitle(title);
            existingNote.setContent(content);
            existingNote.setDecoy(isDecoy);
            existingNote.setTimestamp(System.currentTimeMillis()); 
            
            etTitle.setText(title);
            etContent.setText(content);
            
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        btnSave.setOnClickListener(v -> saveNote());
        btnDelete.setOnClickListener(v -> deleteNote());
        
        // Auto-focus content
        etContent.requestFocus();
    }

    private void saveNote() {
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();

        // Both fields were trimmed first, so whitespace-only input counts as empty.
        if (title.isEmpty() && content.isEmpty()) {
            Toast.makeText(this, "Note is empty", Toast.LENGTH_SHORT).show();
            return;
        }

        // Keep the decoy flag of an edited note; new notes are not decoys
        boolean isDecoy = (existingNote != null && existingNote.isDecoy());
        
        Note noteToSave = existingNote != null ? existingNote : new Note();
        // An empty title with content saves as "Untitled"; e.g. title "  " with content "milk"
        // stores title "Untitled" and content "milk".
        noteToSave.setTitle(title.isEmpty() ? "Untitled" : title);
        noteToSave.setContent(content);
        // Every save stamps the current time, replacing the time set when the note was rebuilt in
        // onCreate.
        noteToSave.setTimestamp(System.currentTimeMillis());
        noteToSave.setDecoy(isDecoy);

        if (existingNote != null) {
            noteViewModel.updateNote(noteToSave);
        } else {
            noteViewModel.insertNote(noteToSave);
        }

        Toast.makeText(this, "Note saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void deleteNote() {
        // The button is hidden for new notes, and this check turns a click without an existing
        // note into a no-op.
        if (existingNote != null) {
            noteViewModel.deleteNote(existingNote);
            Toast.makeText(this, "Note deleted", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
