/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage).
 * Why: firebase-storage is not served here, and its bucket is on Google's backend. Here the
 * default bucket is a local folder named by the system property challa.storage.dir; an object's
 * path is its file's path under that folder. With the property unset there is no bucket, and
 * every object is missing.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    /** System property naming the folder that stands for the default bucket. */
    private static final String BUCKET_DIR_PROPERTY = "challa.storage.dir";

    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        // Only the root; the library also offers getReference(String) and
        // getReferenceFromUrl(String).
        return new StorageReference(this, "");
    }

    /** The bucket's folder, or null when none is set. */
    File getBucketDirectory() {
        String dir = System.getProperty(BUCKET_DIR_PROPERTY);
        return dir == null || dir.isEmpty() ? null : new File(dir);
    }
}
