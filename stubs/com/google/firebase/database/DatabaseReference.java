/*
 * Stand-in for the Firebase Realtime Database client's reference: a path in the in-process tree
 * store (see FirebaseDatabase). Writes apply at once and return a completed Task, whose listeners
 * run on the main thread; the data listeners hear about the change there too.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(String url, String path) {
        super(url, path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(url, FirebaseDatabase.join(path, pathString));
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Maps, String, Boolean, numbers (whole ones kept as Long) or value classes; null deletes. */
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, ClassMapper.toTree(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each entry at its relative path ("a/b" allowed); a null entry deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, e.getKey()), ClassMapper.toTree(e.getValue()));
        }
        return write(values);
    }

    @Override
    public String toString() {
        return path.isEmpty() ? url : url + "/" + path;
    }

    private static Task<Void> write(Map<String, Object> values) {
        FirebaseDatabase.write(values);
        return Tasks.forResult(null);
    }

    // 8 characters of time, then 12 random ones (counted up within the same millisecond)
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i > 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}
