/*
 * Checks the note editor: blank notes are refused with a toast, content without a title is saved
 * trimmed as Untitled, and editing a decoy note keeps it a decoy. Notes are read back through the
 * DAO, real notes through observed LiveData and decoys through a synchronous query on a worker
 * thread.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("ann.lee@example.com", "Ann Lee", "s3cret");
    }

    @Test
    public void emptyNoteIsRefusedAndContentWithoutTitleIsSavedUntitled() {
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class).setup().get();
        // Delete is hidden for a new note.
        assertEquals(View.GONE, editor.findViewById(R.id.btnDelete).getVisibility());
        // A title and content of only spaces and newlines count as empty, so the editor stays
        // open.
        save(editor, "  ", " \n ");
        assertEquals("Note is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // Content " milk " with a blank title is saved trimmed as milk under the title Untitled,
        // and the editor closes.
        save(editor, "  ", " milk ");
        assertTrue(editor.isFinishing());
        TestSupport.waitFor("the saved note", () -> realNotes().size() == 1);
        Note saved = realNotes().get(0);
        assertEquals("Untitled", saved.getTitle());
        assertEquals("milk", saved.getContent());
    }

    @Test
    public void editedDecoyNoteStaysADecoy() {
        Robolectric.buildActivity(NoteEditorActivity.class).setup();
        // After an editor is built, the test waits for two seeded decoy notes.
        TestSupport.waitFor("the seeded decoy notes",
                () -> query(() -> db().noteDao().getDecoyNotesSync()).size() == 2);
        Note decoy = query(() -> db().noteDao().getDecoyNotesSync()).get(0);
        // The id, title and content with is_decoy true open the editor on that decoy.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditorActivity.class)
                .putExtra("note_id", decoy.getId()).putExtra("note_title", decoy.getTitle())
                .putExtra("note_content", decoy.getContent()).putExtra("is_decoy", true);
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        save(editor, decoy.getTitle(), "Tea");

        TestSupport.waitFor("the edited decoy", () -> "Tea".equals(
                query(() -> db().noteDao().getDecoyNotesSync()).get(0).getContent()));
        // Saving the decoy adds no real note.
        assertEquals(0, realNotes().size());
    }

    private static void save(NoteEditorActivity editor, String title, String content) {
        ((EditText) editor.findViewById(R.id.etNoteTitle)).setText(title);
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText(content);
        editor.findViewById(R.id.btnSave).performClick();
    }

    /**
     * Observes the real-notes LiveData forever and waits for its first value; the array lets the
     * lambda hand the list out.
     */
    private static List<Note> realNotes() {
        final List<Note>[] notes = new List[1];
        db().noteDao().getRealNotes().observeForever(list -> notes[0] = list);
        TestSupport.waitFor("the real notes", () -> notes[0] != null);
        return notes[0];
    }

    /**
     * Runs the call off the main thread and turns any failure into an AssertionError, so it can
     * sit inside wait conditions.
     */
    private static <T> T query(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static AppDatabase db() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }
}
