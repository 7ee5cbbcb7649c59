/*
 * Downloads a font file into the font folder of the app's external files directory, showing a
 * FontProgressDialog while bytes arrive and reporting the outcome to the Context, which is
 * expected to implement DownloadCallback. There are two routes. downloadFont fetches from Firebase
 * Storage and does nothing when the local file already exists. downloadFontWithListener streams
 * the URL itself through startDownload on an RxJava io thread and hands the result back on the
 * main thread. Both first refuse sizes above 90% of available storage. The fields hold the state
 * of a single download, and FontManager creates a new instance for each request.
 */
package com.peltenix.challa.neon.fonts;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.util.UriPathUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public class FontDownloader {
    /**
     * Taken from the Context passed to downloadFont or downloadFontWithListener; a failed cast
     * leaves it unchanged, which is null on a fresh instance.
     */
    private DownloadCallback callback;
    /**
     * Dialog of the startDownload route only; downloadFont shows its own local dialog instead.
     */
    FontProgressDialog progressDialog;
    /**
     * Firebase task of the last downloadFont call; its listeners are attached right after the task
     * is started.
     */
    FileDownloadTask storageTask;
    private String fileName;
    private String dirPath;
    /**
     * Divisor for the percent in startDownload; the length reported by the server is not
     * consulted.
     */
    private long expectedSize;
    private ResultListener listener;
    /**
     * Rx subscription of startDownload, disposed once the main-thread completion handler has run.
     */
    private Disposable task;
    /**
     * Written by the background callable on failure and read by the main-thread handler; nothing
     * in this class clears it.
     */
    public Exception error;

    /**
     * Shows a non-cancelable dialog, then copies the URL stream to font/<last path segment> off
     * the main thread. The listener gets onSuccess with the "Downloaded at" message, or onError
     * with the caught exception.
     */
    private void startDownload(Context context,String path,long size,ResultListener listener) {
        expectedSize = size;
        this.listener = listener;

        progressDialog = new FontProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();

        task = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                OutputStream output = null;
                InputStream input = null;

                try {
                    URL url = new URL(path + "?raw=true");
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    long fileLength = expectedSize;

                    // The bytes come from a second connection opened by openStream; nothing is
                    // read from the connection opened above.
                    input = new BufferedInputStream(url.openStream(), 8192);

                    // The name is everything after the last '/', so .../RoundedMplus1c-Bold.ttf
                    // gives RoundedMplus1c-Bold.ttf, the same name FontManager later looks for;
                    // the appended query is not part of it.
                    fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                    dirPath = context.getExternalFilesDir(null) + "/font";
                    File dirFile = new File(dirPath);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }

                    // FileOutputStream truncates an existing file of that name, so a rerun
                    // replaces any earlier copy.
                    output = new FileOutputStream(dirPath + "/" + fileName);

                    byte data[] = new byte[1024];

                    long total = 0;
                    int percent = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percent of the expected size, e.g. 883,540 of 1,766,704 bytes gives 50;
                        // it passes 100 if the stream is longer than expected.
                        int progress = (int)((total * 100) / fileLength);

                        // The dialog is updated only when the integer percent changes, not on
                        // every 1024-byte read.
                        if(progress != percent) {
                            percent = progress;
                            updateProgress(percent + "");
                        }

                        output.write(data, 0, count);
                    }

                    output.flush();
                    return "Downloaded at " + dirPath + "/" + fileName;

                } catch (Exception e) {
                    // Any failure falls through to return "", with its cause kept in error for
                    // the completion handler below.
                    error = e;
                    Logger.logException("action failed", e);
                } finally {
                    if (output != null)
                        output.close();
                    if (input != null) {
                        input.close();
                    }
                }
                return "";
            }
        } ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            // An empty result marks failure: the dialog closes either way, and the listener gets
            // onError when error has been set.
            if(!result.isEmpty() || error != null) {
                progressDialog.dismiss();
                if(this.listener != null) {
                    if(error == null) {
                        this.listener.onSuccess(result);
                    }
                    else {
                        this.listener.onError(error);
                    }
                }
                if(!result.isEmpty()) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
                // Ends the subscription after its single emission, since fromCallable emits once.
                task.dispose();
            }
        });
    }

    /**
     * Runs on the io thread inside the read loop; the percent arrives as text and is parsed back
     * to an int for the bar.
     */
    private void updateProgress(String percent) {
        progressDialog.setProgress(Integer.parseInt(percent));
    }

    /**
     * Fetches from Firebase Storage. The storage path is the text after the last ':' with a
     * leading '/', so 'firebase:fonts/A.ttf' gives '/fonts/A.ttf', and the local name is 'A.ttf'.
     */
    public void downloadFont(Context activity, final String path, final long size) {
        // The cap is 90% of free space: with 100,000,000 bytes available, any size above
        // 90,000,000 is refused with a toast and no callback.
        long maxSize = UriPathUtils.getAvailableStorage()*9L/10L;
        if( size > maxSize) {
            Toast.makeText(activity," ",Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The Context doubles as the result receiver; a failed cast is only logged.
            callback = (DownloadCallback) activity;
        } catch (ClassCastException e) {
            Logger.logException("AlbumAdapter Must implement the CallbackInterface in the Activity", e);
        }

        final FontProgressDialog dialog = new FontProgressDialog(activity);

        final StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        String[] parsePath = path.split(":");
        final String storagePath = "/" + parsePath[parsePath.length - 1];

        String[] urlPath = path.split("/");
        final String fileName = urlPath[urlPath.length - 1];

        final StorageReference fontRef = storageRef.child(storagePath);

        String fontDirPath = activity.getExternalFilesDir(null) + "/font";
        File dirFile = new File(fontDirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        final File localFile = new File(dirFile, fileName);

        // An existing file ends the call with no dialog and no callback, whatever its size;
        // FontManager.isFontValid is what deletes short copies so they can be fetched again.
        if (!localFile.exists()) {

            storageTask = fontRef.getFile(localFile);
            dialog.show();

            storageTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    dialog.dismiss();

                    callback.onDownloadCompleted(path);
                }
            });

            storageTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    callback.onDownloadFailed(path);

                    Logger.logException("downloading font failed, " + storagePath, exception);
                    dialog.dismiss();
                }
            });

            storageTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    final long totalBytes = taskSnapshot.getTotalByteCount();
                    final long bytesTransferred = taskSnapshot.getBytesTransferred();
                    // Percent from the snapshot's own totals, e.g. 2,522,552 of 5,045,104 bytes
                    // gives 50.
                    final int percent = (int) (bytesTransferred * 100 / totalBytes);
                    dialog.setProgress(percent);
                }
            });
        }
    }

    /**
     * Same storage check and callback setup as downloadFont, but it streams the path through
     * startDownload and does not check for an existing local file first.
     */
    public void downloadFontWithListener(final Context activity, final String path, final long size) {
        long maxSize = UriPathUtils.getAvailableStorage()*9L/10L;
        if( size > maxSize) {
            Toast.makeText(activity," ",Toast.LENGTH_LONG).show();
            return;
        }

        try {
            callback = (DownloadCallback) activity;
        } catch (ClassCastException e) {
            Logger.logException("AlbumAdapter Must implement the CallbackInterface in the Activity", e);
        }

        // Maps the listener results back to DownloadCallback, passing the original path rather
        // than the result text.
        startDownload(activity, path, size, new ResultListener() {
            @Override
            public void onSuccess(String result) {
                callback.onDownloadCompleted(path);
            }

            @Override
            public void onError(Exception e) {
                callback.onDownloadFailed(path);
            }
        });
    }

    /**
     * onSuccess receives the "Downloaded at" message built in startDownload, not a file path.
     */
    public interface ResultListener {
        void onSuccess(String path);
        void onError(Exception e);
    }

    /**
     * Implemented by the Context given to the download methods; both calls carry the path exactly
     * as it was passed in.
     */
    public interface DownloadCallback{
        void onDownloadFailed(String path);
        void onDownloadCompleted(String path);
    }
}
