/*
 * Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage).
 * Why: firebase-storage is not served here (see FirebaseStorage.java). A path in the local
 * bucket. As in the library, child paths are normalised: leading, trailing and repeated '/' are
 * dropped, so child("/fonts/a.ttf") is "fonts/a.ttf".
 * openStream() is not in the library: it gives the object's bytes to the FirebaseUI
 * FirebaseImageLoader stand-in (the library's loader reads through a stream task).
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Only child, getPath and getFile are offered; the library's getName, getParent, getBytes,
 * getStream, getDownloadUrl and uploads are absent.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    /** The object's path without a leading '/'; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** The object's path from the bucket root, starting with '/'. */
    public String getPath() {
        return "/" + path;
    }

    /** Downloads the object into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(objectFile(), destinationFile);
        task.start();
        return task;
    }

    /** The object's bytes; FileNotFoundException when it is missing. */
    public InputStream openStream() throws FileNotFoundException {
        File file = objectFile();
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + getPath());
        }
        return new FileInputStream(file);
    }

    /** The object's file in the bucket folder, or null without a bucket. */
    private File objectFile() {
        File bucket = storage.getBucketDirectory();
        return bucket == null || path.isEmpty() ? null : new File(bucket, path);
    }
}
