package com.calvofen.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.calvofen.app.activities.CallHistoryActivity;
import com.calvofen.app.activities.LoginActivity;
import com.calvofen.app.activities.NoteEditorActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotexApplicationTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // The manifest's application starts a real FirebaseApp from the app's own settings.
    @Test
    public void onCreateInitialisesFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NotexApplication);
        // FirebaseApp outlives the per-test application in this JVM: start it afresh
        FirebaseApp.clearInstancesForTest();
        app.onCreate();

        assertEquals(1, FirebaseApp.getApps(app).size());
        FirebaseApp firebase = FirebaseApp.getInstance();
        assertEquals(app.getString(R.string.google_app_id), firebase.getOptions().getApplicationId());
        assertEquals(app, firebase.getApplicationContext());
    }

    // Going to the background finishes the secret screens unless a picker was launched.
    @Test
    public void backgroundFinishesSecretActivitiesUnlessPickerLaunched() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<CallHistoryActivity> history = Robolectric.buildActivity(CallHistoryActivity.class).setup();
        ActivityController<NoteEditorActivity> editor = Robolectric.buildActivity(NoteEditorActivity.class).setup();

        NotexApplication.setLaunchingExternalIntent(true);
        background(login, history, editor);
        assertFalse(history.get().isFinishing());

        // Coming back clears the picker flag; the next trip to the background is a plain one
        login.restart().resume();
        history.restart().resume();
        editor.restart().resume();
        assertFalse(NotexApplication.isLaunchingExternalIntent());
        background(history, editor, login);
        assertFalse(login.get().isFinishing());
        assertTrue(history.get().isFinishing());
        assertFalse(editor.get().isFinishing());

        // rotating the front screen is no trip to the background
        ActivityController<CallHistoryActivity> front = Robolectric.buildActivity(CallHistoryActivity.class).setup();
        ActivityController<CallHistoryActivity> back = Robolectric.buildActivity(CallHistoryActivity.class).setup();
        back.pause().stop();
        front.recreate();
        assertFalse(back.get().isFinishing());
    }

    @SafeVarargs
    private static void background(ActivityController<? extends Activity>... controllers) {
        for (ActivityController<? extends Activity> c : controllers) {
            c.pause().stop();
        }
    }
}
