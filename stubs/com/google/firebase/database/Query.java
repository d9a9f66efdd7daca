/*
 * Stand-in for the Firebase Realtime Database client's query: a location in the in-process tree
 * store (see FirebaseDatabase), optionally ordered by a child value. Listeners are called on the
 * main thread: value listeners now and after every change of the data here, child listeners for
 * each existing child now and for later additions, changes and removals.
 */
package com.google.firebase.database;

public class Query {

    final String url;
    final String path;
    final String orderBy;

    Query(String url, String path, String orderBy) {
        this.url = url;
        this.path = path;
        this.orderBy = orderBy;
    }

    /** Children come in the order of their value at key (missing first), then by key. */
    public Query orderByChild(String key) {
        return new Query(url, path, key);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    /** Drops the listener from this location, whatever order it was added with. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(url, path);
    }
}
