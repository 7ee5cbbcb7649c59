/*
 * Resolves picked media Uris to file paths and MIME types and reports free storage. Types come
 * from the path's extension, and content Uris are resolved through the MediaStore data column.
 */
package com.peltenix.challa.neon.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Paths, types and free space of picked media.
 */
public class UriPathUtils {

    /**
     * The type of the path's extension, e.g. "video/mp4" or "image/png". Null when unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        // A Uri with no path falls back to its full string, so the name is still taken from its
        // last segment.
        String path = uri.getPath() != null ? uri.getPath() : uri.toString();
        // The extension is lower-cased for the lookup: "/x/Clip.MP4" looks up "mp4".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(new File(path).getName()).toLowerCase(Locale.US));
        if (type == null) {
            // URLConnection's name table is the fallback when MimeTypeMap has no entry, for
            // example for an empty extension.
            type = URLConnection.guessContentTypeFromName(path.toLowerCase(Locale.US));
        }
        return type;
    }

    /**
     * The file path of a file or scheme-less Uri, or the MediaStore data column of a content Uri.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the column is missing, and the catch turns
                    // that into null.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                Logger.logException("cannot resolve " + uri, e);
            }
            return null;
        }
        return uri.getPath();
    }

    /**
     * The text after the last '.', or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // "a.tar.gz" gives "gz", ".hidden" gives "hidden", and "name." gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * Free bytes where downloads are stored (the app's external files directory, else its files
     * directory).
     */
    public static long getAvailableStorage() {
        Context context = AppContext.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable.
            dir = context.getFilesDir();
        }
        return dir.getUsableSpace();
    }
}
