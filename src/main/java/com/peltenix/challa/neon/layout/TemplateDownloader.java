/*
 * Maps every template to one relative path, template/<language>/<fileName>.xml, which serves as
 * the asset path, the Storage path and, under the files dir, the local path. Callers check the
 * local file, copy it from the assets when isTemplateCached is true, or fetch it with
 * downloadTemplate. Results are reported through Callback by template id.
 */
package com.peltenix.challa.neon.layout;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.google.firebase.storage.FirebaseStorage;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Template files: a local copy per language under the app's files dir, filled from the app's
 * assets (template/<lang>/<name>.xml) or from Firebase Storage under the same path.
 */
public class TemplateDownloader {

    /**
     * Both methods receive the same kind of result; downloadTemplate passes the template id to
     * each.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(T result, Exception cause);
    }

    private static String getRelativePath(String language, String fileName) {
        // Language "en" and fileName "tpl_3" give "template/en/tpl_3.xml".
        return "template/" + language + "/" + fileName + ".xml";
    }

    /**
     * The local file of a template, present or not.
     */
    public static String getTemplatePath(Context context, String language, String fileName) {
        return new File(context.getFilesDir(), getRelativePath(language, fileName)).getAbsolutePath();
    }

    /**
     * True when the template ships in the app's assets.
     */
    public static boolean isTemplateCached(Context context, String language, String fileName) {
        try {
            // Opening and closing the asset stream is the existence test; an IOException means it
            // isn't in the assets.
            context.getAssets().open(getRelativePath(language, fileName)).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the template from the assets to its local file; false when that fails.
     */
    public static Boolean copyFromAssets(Context context, String language, String fileName) {
        File file = new File(getTemplatePath(context, language, fileName));
        // Language folders may not exist yet; the stream can't create them.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(getRelativePath(language, fileName));
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Logger.logException(" template copy failed " + fileName, e);
            return false;
        }
    }

    /**
     * Fetches the template from Storage to its local file. The callback gets the template id:
     * onSuccess when the file is there, onFailure with a NetworkErrorException when offline, or
     * with Storage's error.
     */
    public static void downloadTemplate(Context context, String templateId, String language,
                                        Callback<String> callback) {
        // Checked before any file or Storage work, so offline calls fail at once and
        // synchronously.
        if (!AppUtils.isNetworkConnected(context)) {
            callback.onFailure(templateId, new NetworkErrorException("no network connection"));
            return;
        }
        // As in the editor, only the last segment of the id names the file.
        String[] paths = templateId.split("/");
        String fileName = paths[paths.length - 1];
        File file = new File(getTemplatePath(context, language, fileName));
        // The target folder must exist before getFile writes into it.
        file.getParentFile().mkdirs();
        FirebaseStorage.getInstance().getReference()
                .child(getRelativePath(language, fileName))
                .getFile(file)
                .addOnSuccessListener(snapshot -> callback.onSuccess(templateId))
                .addOnFailureListener(e -> callback.onFailure(templateId, e));
    }
}
