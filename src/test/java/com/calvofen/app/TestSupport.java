package com.calvofen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.PreferenceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared test set-up: a fresh process state, a signed-in user, and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * What a fresh install sees: an empty database stand-in, nobody signed in, and the app's
     * per-process singletons dropped (Robolectric keeps statics between tests in one JVM).
     */
    public static void reset() {
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
        restart();
    }

    /** What a restart of the process drops: its singletons and in-memory state (files and preferences stay). */
    public static void restart() {
        clearStatic(FirebaseAuth.class, "currentUser");
        clearStatic(AppDatabase.class, "instance");
        clearStatic(FirebaseManager.class, "instance");
        // It keeps the first test's Application, so AndroidViewModels would open that test's files.
        clearStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
    }

    /**
     * The state that LoginActivity and PasswordSetupActivity leave: signed in through the account
     * picker, with the secret password set.
     */
    public static PreferenceManager signIn(String email, String name, String password) {
        Context context = RuntimeEnvironment.getApplication();
        Intent picked = GoogleSignIn.resultIntentFor(email, name, null);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                picked.getStringExtra(GoogleSignIn.EXTRA_ID_TOKEN), null));
        PreferenceManager preferences = new PreferenceManager(context);
        preferences.setLoggedIn(true);
        preferences.setUserEmail(email);
        preferences.setUserName(name);
        preferences.setUserUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
        if (password != null) {
            preferences.setSecretPassword(password);
            preferences.setPasswordSet(true);
        }
        FirebaseManager.getInstance().setCurrentUser(email);
        idle();
        return preferences;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work runs meanwhile). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** The value stored at a path of the database stand-in (null where nothing is). */
    public static Object valueAt(String path) {
        final Object[] value = new Object[1];
        final boolean[] read = new boolean[1];
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                read[0] = true;
            }
        });
        waitFor("a read of " + path, () -> read[0]);
        return value[0];
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof AppDatabase) {
                ((AppDatabase) field.get(null)).close();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
