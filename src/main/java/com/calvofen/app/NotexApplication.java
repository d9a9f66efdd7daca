package com.calvofen.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.calvofen.app.activities.LoginActivity;
import com.calvofen.app.activities.NoteEditorActivity;
import com.calvofen.app.activities.NotesActivity;
import com.calvofen.app.activities.PasswordSetupActivity;
import com.calvofen.app.webrtc.WebRTCManager;

import java.util.ArrayList;
import java.util.List;

public class NotexApplication extends Application {

    private static final String TAG = "NotexApplication";
    /**
     * Static flag that callers set before leaving for another app; any activity resume clears it.
     */
    private static boolean isLaunchingExternalIntent = false;

    private final List<Activity> activeActivities = new ArrayList<>();
    /**
     * Activities started but not yet stopped; zero means none of ours is visible.
     */
    private int runningActivitiesCount = 0;

    public static void setLaunchingExternalIntent(boolean launching) {
        isLaunchingExternalIntent = launching;
        Log.d(TAG, "isLaunchingExternalIntent set to: " + launching);
    }

    public static boolean isLaunchingExternalIntent() {
        return isLaunchingExternalIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Firebase
        try {
            // Failures are only logged, so the app keeps running without Firebase or persistence.
            FirebaseApp.initializeApp(this);
            Log.d(TAG, "Firebase initialized successfully");

            // Enable Firebase Realtime Database offline persistence
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // Must run before any other use of this database instance, which is why it sits in
            // onCreate.
            database.setPersistenceEnabled(true);
            Log.d(TAG, "Firebase persistence enabled");
        } catch (Exception e) {
            Log.e(TAG, "Firebase initialization error: " + e.getMessage());
        }

        // Initialize WebRTC
        try {
            // As with Firebase, an error here is logged and startup continues.
            WebRTCManager.initializeWebRTC(this);
            Log.d(TAG, "WebRTC ready");
        } catch (Exception e) {
            Log.e(TAG, "WebRTC initialization error: " + e.getMessage());
        }
        
        Log.d(TAG, "WebRTCManager ready");

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Tracked so finishSecretActivities can reach every live activity; removed again
                // on destroy.
                activeActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                runningActivitiesCount++;
                Log.d(TAG, "Activity started: " + activity.getClass().getSimpleName() + ", runningCount=" + runningActivitiesCount);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Reset the flag when an activity resumes, indicating the external intent is complete and user is back
                setLaunchingExternalIntent(false);
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                runningActivitiesCount--;
                Log.d(TAG, "Activity stopped: " + activity.getClass().getSimpleName() + ", runningCount=" + runningActivitiesCount);

                // The last visible activity just stopped, so the app is now in the background,
                // unless that activity is only being recreated (e.g. on rotation).
                if (runningActivitiesCount == 0 && !activity.isChangingConfigurations()) {
                    Log.d(TAG, "App went to background. isLaunchingExternalIntent=" + isLaunchingExternalIntent);
                    // If we just went to background and it wasn't because of an external intent (like picking a file),
                    // then we should finish secret activities for privacy.
                    if (!isLaunchingExternalIntent) {
                        Log.d(TAG, "App went to background without launching external intent. Finishing secret activities...");
                        finishSecretActivities();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                activeActivities.remove(activity);
            }
        });
    }

    /**
     * Finishes every tracked activity except the four listed classes; the match is on the exact
     * class name, so subclasses of those four are finished too.
     */
    private void finishSecretActivities() {
        // Iterate over a copy so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activeActivities)) {
            // Check if activity is one of our sensitive activities
            String activityName = activity.getClass().getName();
            
            // Allow Login, Setup Password, Notes (Secret Area), and NoteEditor
            if (!activityName.equals(LoginActivity.class.getName()) && 
                !activityName.equals(PasswordSetupActivity.class.getName()) &&
                !activityName.equals(NotesActivity.class.getName()) &&
                !activityName.equals(NoteEditorActivity.class.getName())) {
                
                Log.d(TAG, "Finishing secret activity for privacy: " + activityName);
                activity.finish();
            }
        }
    }
}
