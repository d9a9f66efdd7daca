/*
 * Stand-in for the Firebase Realtime Database client's value listener: called on the main thread
 * with the whole data at the listened location, now and after every change of it.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
