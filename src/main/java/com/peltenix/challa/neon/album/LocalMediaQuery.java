/*
 * Builds the album list from the MediaStore files table on external storage. It asks for image and
 * video rows, newest first by date added. A row is kept only if its file still exists on disk, is
 * over 10000 bytes and ends in jpg, jpeg, png or mp4. Each kept row becomes an AlbumItem holding
 * the file path and the row's _ID.
 */
package com.peltenix.challa.neon.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class LocalMediaQuery {

    public static ArrayList<AlbumItem> loadAlbumItems(Context context) {
        Uri contentUri = MediaStore.Files.getContentUri("external");

        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE
        };

        String selection = new StringBuilder()
                .append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                .append(" OR ")
                .append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                .toString();
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(contentUri, projection, selection, null, sortOrder);
        // A null cursor returns null rather than an empty list, so callers must accept null.
        if(cursor == null)
            return null;

        ArrayList<AlbumItem> albumItems = new ArrayList<>();
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // result.
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
        int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(idColumn);
            long fileSize = cursor.getLong(sizeColumn);
            String filePath = cursor.getString(dataColumn);

            if (filePath == null) {
                continue;
            }

            // A row whose file is gone from disk is skipped.
            if (!new File(filePath).exists()) {
                continue;
            }

            // With no dot, lastIndexOf gives -1, so ext is the whole path and the row is dropped
            // by the extension check below.
            String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
            String mimeType = cursor.getString(mimeTypeColumn);

            // Files of 10000 bytes or less are dropped; a 9500-byte png is skipped while a
            // 20000-byte one is kept.
            if (ext == null || fileSize <= 10000) {
                continue;
            }


            AlbumItem albumItem;
            // The comparison is case-sensitive, so "IMG_1.JPG" is skipped, and any other extension
            // is dropped too.
            if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
                albumItem = new AlbumItem();
            } else if(ext.equals("mp4")) {
                albumItem = new AlbumItem();
            } else {
                continue;
            }
            albumItem.setPath(filePath);
            albumItem.setId(id);
            albumItems.add(albumItem);
        }

        cursor.close();
        return albumItems;
    }
}
