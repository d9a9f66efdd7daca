/*
 * Checks two SecurityUtils helpers against ActivityManager shadows. The foreground check is fed a
 * process list with another app already at foreground importance. Clearing from recents is given
 * two app tasks and must finish and remove both.
 */
package com.calvofen.app.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

    // Foreground means our own process at foreground importance.
    @Test
    public void answersWhetherAppIsInForeground() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The other app stays at foreground importance throughout, so a check that accepted any
        // foreground process would still answer true after the change below.
        RunningAppProcessInfo other = new RunningAppProcessInfo("com.other.app", 2, null);
        RunningAppProcessInfo ours = new RunningAppProcessInfo(context.getPackageName(), 1, null);
        other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ours.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Arrays.asList(other, ours));
        assertTrue(SecurityUtils.isAppInForeground(context));

        // Only our own entry changes, to cached, and the answer must turn false.
        ours.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The list is set again after the change, so the shadow reports the updated importance.
        shadowOf(manager).setProcesses(Arrays.asList(other, ours));
        assertFalse(SecurityUtils.isAppInForeground(context));
    }

    @Test
    public void clearsEveryTaskFromRecents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two tasks check that every task is finished and removed, not just the first or the
        // current one.
        ActivityManager.AppTask first = ShadowAppTask.newInstance();
        ActivityManager.AppTask second = ShadowAppTask.newInstance();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Arrays.asList(first, second));

        SecurityUtils.clearAppFromRecents(activity);
        assertTrue(shadowOf(first).isFinishedAndRemoved());
        assertTrue(shadowOf(second).isFinishedAndRemoved());
    }
}
