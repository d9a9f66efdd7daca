/*
 * Stand-in for Firebase Storage's progress listener, called on the main thread.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
