/*
 * Stand-in for com.google.firebase.storage.OnProgressListener (Firebase Storage).
 * Why: firebase-storage is not served here (see FirebaseStorage.java). Hears a task's progress
 * on the main thread.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
