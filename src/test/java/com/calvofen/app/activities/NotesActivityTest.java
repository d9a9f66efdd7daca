/*
 * Drives NotesActivity under Robolectric to check two things: the notes list with its editor round
 * trip, and what the search box does with submitted or typed text. The stored password opens the
 * chat list. "HELP" or "police" swaps in the decoy notes for ten seconds. Other text only clears.
 * The signed-in email typed four times quickly opens a reset dialog. Every test starts from
 * TestSupport.reset and a sign-in that stores email, name and password. Helpers read Robolectric's
 * queue of started intents, taking one intent per call, so openEditor and startedClass must follow
 * the clicks that started each activity in order.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Note;
import com.calvofen.app.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    /**
     * The signed-in account's email; typeEmail enters this same text into the search box.
     */
    private static final String EMAIL = "ann.lee@example.com";
    private PreferenceManager preferences;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The returned PreferenceManager is kept so a test can blank the stored email or check
        // which password still verifies.
        preferences = TestSupport.signIn(EMAIL, "Ann Lee", "s3cret");
    }

    // The list shows real notes only; the editor adds, edits and deletes a note.
    @Test
    public void notesAreAddedEditedAndDeletedThroughTheEditor() {
        NotesActivity notes = start();
        // Two decoy notes exist in the database, yet the next check expects exactly one row, which
        // shows the list holds real notes only.
        TestSupport.waitFor("the seeded decoy notes", () -> decoyCount() == 2);

        notes.findViewById(R.id.fabAddNote).performClick();
        NoteEditorActivity editor = openEditor(notes);
        edit(editor, "Groceries", "milk");
        TestSupport.waitFor("the new note", () -> rows(notes, R.id.tvNoteTitle).equals(Arrays.asList("Groceries")));

        // Clicking the first bound row opens the editor for that note; openEditor takes the intent
        // that click started.
        list(notes).getChildAt(0).performClick();
        editor = openEditor(notes);
        // The editor is pre-filled from the stored note, so the intent must carry which note was
        // clicked.
        assertEquals("milk", ((TextView) editor.findViewById(R.id.etNoteContent)).getText().toString());
        edit(editor, "Groceries", "milk, eggs");
        TestSupport.waitFor("the edited note", () -> rows(notes, R.id.tvNoteContent).equals(Arrays.asList("milk, eggs")));

        list(notes).getChildAt(0).performClick();
        editor = openEditor(notes);
        editor.findViewById(R.id.btnDelete).performClick();
        // Delete shows its toast and finishes the editor at once, but the list empties only after
        // the asynchronous update, so the item count is awaited.
        assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        TestSupport.waitFor("the note gone", () -> list(notes).getAdapter().getItemCount() == 0);
    }

    // The secret password submitted in search opens the chat list.
    @Test
    public void secretPasswordOpensChatList() {
        NotesActivity notes = start();
        SearchView search = notes.findViewById(R.id.searchView);
        // Passing true submits the query, which fires the submit listener rather than only a text
        // change.
        search.setQuery("s3cret", true);
        assertEquals(ChatListActivity.class.getName(), startedClass(notes));
        // A matched password is cleared from the box after the chat list is started.
        assertEquals("", search.getQuery().toString());

        // Without a stored email the user is sent to sign in again.
        preferences.setUserEmail("");
        search.setQuery("s3cret", true);
        assertEquals("Please login again", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedClass(notes));
    }

    /**
     * The decoy words swap the list for ten seconds, after which real notes return; other
     * submitted text only clears the box.
     */
    @Test
    public void decoyPasswordShowsDecoyNotesForTenSecondsAndOtherTextOnlyClears() throws Exception {
        Note diary = new Note();
        diary.setTitle("Diary");
        diary.setContent("private");
        diary.setTimestamp(System.currentTimeMillis());
        // The real note is inserted off the main thread, blocking on get(), before the activity
        // starts so it is the only real row.
        Executors.newSingleThreadExecutor().submit(() -> db().noteDao().insert(diary)).get();
        NotesActivity notes = start();
        SearchView search = notes.findViewById(R.id.searchView);
        List<String> real = Arrays.asList("Diary");
        TestSupport.waitFor("the real notes", () -> rows(notes, R.id.tvNoteTitle).equals(real));

        search.setQuery("HELP", true);
        assertEquals("", search.getQuery().toString());
        TestSupport.waitFor("the decoy notes", () -> rows(notes, R.id.tvNoteTitle)
                .equals(Arrays.asList("Shopping List", "Meeting Notes")));
        // idleFor moves the main looper's clock: after 9 seconds the two decoys still show, and
        // one more second reaches the ten-second restore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(2, list(notes).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor("the real notes back", () -> rows(notes, R.id.tvNoteTitle).equals(real));

        // after the spell each change shows the real notes only
        for (String title : Arrays.asList("Todo", "Plans", "Ideas")) {
            notes.findViewById(R.id.fabAddNote).performClick();
            edit(openEditor(notes), title, "later");
            TestSupport.waitFor("the added note", () -> rows(notes, R.id.tvNoteTitle).contains(title));
            // The sleep and idle let any late asynchronous list update land, so the added title
            // must still be present afterwards.
            Thread.sleep(300);
            TestSupport.idle();
            assertTrue(rows(notes, R.id.tvNoteTitle).contains(title));
        }
        search.setQuery("police", true);
        TestSupport.waitFor("the decoy notes again", () -> rows(notes, R.id.tvNoteTitle)
                .equals(Arrays.asList("Shopping List", "Meeting Notes")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Four real notes come back after the decoy period: Diary plus the three added in the
        // loop.
        TestSupport.waitFor("the real notes back again", () -> list(notes).getAdapter().getItemCount() == 4);

        // Text matching no trigger is cleared, starts no activity and leaves the four real rows in
        // place.
        search.setQuery("hello", true);
        assertEquals("", search.getQuery().toString());
        assertNull(shadowOf(notes).getNextStartedActivity());
        assertEquals(4, list(notes).getAdapter().getItemCount());
    }

    // The own email typed 4 times in quick succession opens the reset dialog.
    @Test
    public void ownEmailFourTimesOpensResetAndTheNewPasswordUnlocks() {
        NotesActivity notes = start();
        SearchView search = notes.findViewById(R.id.searchView);
        // Four entries in a row with no pause is the quick run that opens the reset dialog.
        typeEmail(search, 4);
        AlertDialog dialog = resetDialog("n3wpass");
        assertEquals("Password reset successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // After the reset the new password acts as the one that opens the chat list.
        search.setQuery("n3wpass", true);
        assertEquals(ChatListActivity.class.getName(), startedClass(notes));
    }

    @Test
    public void resetNeedsFourQuickEntriesAndFourCharacters() throws Exception {
        NotesActivity notes = start();
        SearchView search = notes.findViewById(R.id.searchView);
        // Three entries, a 2.1 second pause, then three more: neither burst reaches four, so no
        // dialog shows.
        typeEmail(search, 3);
        Thread.sleep(2100);
        typeEmail(search, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One more entry makes four in the second burst, so the dialog now opens.
        typeEmail(search, 1);
        // "abc" has 3 characters, under the 4-character minimum, so the reset is refused and the
        // old password still verifies.
        resetDialog("abc");
        assertEquals("Password must be at least 4 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(preferences.verifyPassword("s3cret"));
    }

    /**
     * Clearing before each entry makes every pass a fresh entry of the full email. Passing false
     * means only text changes fire, not a submit.
     */
    private static void typeEmail(SearchView search, int times) {
        for (int i = 0; i < times; i++) {
            search.setQuery("", false);
            search.setQuery(EMAIL, false);
        }
    }

    /**
     * Takes the latest dialog, whose custom view is the password field, then clicks OK. It idles
     * so the toast and dismissal land before the caller checks them.
     */
    private static AlertDialog resetDialog(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return dialog;
    }

    private static NotesActivity start() {
        return Robolectric.buildActivity(NotesActivity.class).setup().get();
    }

    /**
     * Builds the editor from the intent the list just started, so the editor receives the same
     * extras a real launch would.
     */
    private static NoteEditorActivity openEditor(NotesActivity notes) {
        Intent intent = shadowOf(notes).getNextStartedActivity();
        return Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
    }

    /**
     * Fills in title and content, then saves; every call asserts the save toast and that the
     * editor finishes.
     */
    private static void edit(NoteEditorActivity editor, String title, String content) {
        ((EditText) editor.findViewById(R.id.etNoteTitle)).setText(title);
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText(content);
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    /**
     * Consumes the next started intent and returns its target class name.
     */
    private static String startedClass(NotesActivity notes) {
        return shadowOf(notes).getNextStartedActivity().getComponent().getClassName();
    }

    private static RecyclerView list(NotesActivity notes) {
        return notes.findViewById(R.id.recyclerNotes);
    }

    /** The text of one view in each bound row of the list. */
    private static List<String> rows(NotesActivity notes, int viewId) {
        RecyclerView list = list(notes);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /**
     * Counts decoy notes with the synchronous DAO query on a separate thread, blocking on get()
     * for the result.
     */
    private static int decoyCount() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> db().noteDao().getDecoyNotesSync().size()).get();
    }

    private static AppDatabase db() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }
}
