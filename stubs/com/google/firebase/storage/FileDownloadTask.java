/*
 * Stand-in for com.google.firebase.storage.FileDownloadTask (Firebase Storage).
 * Why: firebase-storage is not served here (see FirebaseStorage.java). Copies an object of the
 * local bucket into a file on a worker thread, reporting progress (for a non-empty object at
 * least once, always with a total above 0), then success, or failure when the object is missing
 * or cannot be copied. The copy is written beside the destination and renamed into place only
 * when complete, so a failed download leaves no file behind.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private static final int BUFFER_SIZE = 256 * 1024;

    private final File object;
    private final File destination;

    FileDownloadTask(File object, File destination) {
        this.object = object;
        this.destination = destination;
    }

    void start() {
        Thread worker = new Thread(this::copy, "FileDownloadTask");
        worker.setDaemon(true);
        worker.start();
    }

    private void copy() {
        if (object == null || !object.isFile()) {
            notifyFailure(new FileNotFoundException("Object does not exist at location."));
            return;
        }
        long total = object.length();
        long transferred = 0;
        File partial = new File(destination.getPath() + ".part");
        try {
            try (InputStream in = new FileInputStream(object); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    if (total > 0) {
                        notifyProgress(new TaskSnapshot(transferred, total));
                    }
                }
            }
            if (!partial.renameTo(destination)) {
                throw new IOException("Could not write " + destination);
            }
            notifySuccess(new TaskSnapshot(transferred, total));
        } catch (IOException e) {
            partial.delete();
            notifyFailure(e);
        }
    }

    /** The state of the download at one moment. */
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
