/*
 * Two ActivityManager helpers: one finishes every task of the calling app and removes it from the
 * recents list, the other reports whether a process named after the package runs at foreground
 * importance. Each one treats a missing system service or a null list as nothing to do or as not
 * in the foreground.
 */
package com.calvofen.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SecurityUtils {

    /**
     * Clears the current app from the recents list.
     */
    public static void clearAppFromRecents(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // getAppTasks lists this app's own tasks, so the loop also ends the task that hosts
            // the passed activity.
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks != null && !tasks.isEmpty()) {
                for (ActivityManager.AppTask task : tasks) {
                    task.finishAndRemoveTask();
                }
            }
        }
    }

    /**
     * Checks if the app is currently in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    // Only the process named exactly after the package matches, so a process with
                    // a suffix such as :remote does not count, and a visible but not foreground
                    // importance gives false.
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        // Also reached when the service or the process list is null.
        return false;
    }
}
