/*
 * Tracks the megabytes of video and photo uploads per email address for the current day and checks
 * them against daily limits of 20 MB and 15 MB. The counters live in their own preferences file,
 * and creating an instance wipes the whole file whenever the stored day-of-year differs from
 * today's. Callers check with a canUpload method and then record with an add method, because the
 * check never changes the total.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class UsageManager {
    private static final String PREF_NAME = "usage_prefs";
    private static final String KEY_DAILY_VIDEO_MB = "daily_video_mb";
    private static final String KEY_DAILY_PHOTO_MB = "daily_photo_mb";
    private static final String KEY_LAST_RESET_DAY = "last_reset_day";

    private static final float MAX_VIDEO_MB = 20.0f;
    private static final float MAX_PHOTO_MB = 15.0f;

    private final SharedPreferences prefs;

    public UsageManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        checkReset();
    }

    private String getContactKey(String userEmail, String baseKey) {
        return baseKey + "_" + userEmail.replace(".", "_");
    }

    /**
     * Runs only from the constructor, so an instance kept past midnight keeps adding to the
     * previous day's totals until a new one is made.
     */
    private void checkReset() {
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);
        // The default of -1 never equals a day of year, so a fresh file always resets on first
        // use.
        int lastDay = prefs.getInt(KEY_LAST_RESET_DAY, -1);

        if (currentDay != lastDay) {
            // clear drops every user's counters at once before the new day is stored.
            prefs.edit()
                .clear()
                .putInt(KEY_LAST_RESET_DAY, currentDay)
                .apply();
        }
    }

    public boolean canUploadVideo(String userEmail, long sizeBytes) {
        String key = getContactKey(userEmail, KEY_DAILY_VIDEO_MB);
        // Bytes become MB by dividing by 1024²: a 5,242,880-byte video is 5.0 MB, so with 16 MB
        // used, 21.0 is refused, while a total of exactly 20.0 passes.
        float currentMb = prefs.getFloat(key, 0) + (sizeBytes / (1024.0f * 1024.0f));
        return currentMb <= MAX_VIDEO_MB;
    }

    public boolean canUploadPhoto(String userEmail, long sizeBytes) {
        String key = getContactKey(userEmail, KEY_DAILY_PHOTO_MB);
        float currentMb = prefs.getFloat(key, 0) + (sizeBytes / (1024.0f * 1024.0f));
        return currentMb <= MAX_PHOTO_MB;
    }

    public void addVideoUsage(String userEmail, long sizeBytes) {
        String key = getContactKey(userEmail, KEY_DAILY_VIDEO_MB);
        float currentMb = prefs.getFloat(key, 0) + (sizeBytes / (1024.0f * 1024.0f));
        // Adds without checking the limit, so the stored total can go past the maximum.
        prefs.edit().putFloat(key, currentMb).apply();
    }

    public void addPhotoUsage(String userEmail, long sizeBytes) {
        String key = getContactKey(userEmail, KEY_DAILY_PHOTO_MB);
        float currentMb = prefs.getFloat(key, 0) + (sizeBytes / (1024.0f * 1024.0f));
        prefs.edit().putFloat(key, currentMb).apply();
    }
}
