/*
 * Reads the platform's image, video or audio collection chosen by a FileInfo type code and returns
 * either each entry as a FileInfo, the row count, or the total byte size. All three entry points
 * map the code to a content URI and its file-path column through getMediaContentUri and
 * getDataColumn, then query only that column.
 */
package com.pelmerio.wifiarchive.filemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class MediaFiles {
    /**
     * Builds a FileInfo from the file on disk at each row's path and leaves its type at the
     * default T_FILE. Nothing checks that the file exists, so a stale row still yields an entry,
     * with the zero size and zero date that File reports for missing files.
     */
    public static ArrayList<FileInfo> load(Context context, int mediaType) {
        String columnData = getDataColumn(mediaType);
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        String[] projection = {columnData};
        Cursor cursor = context.getContentResolver().query(getMediaContentUri(mediaType), projection, null, null, null);
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex(columnData);
            File file = new File(cursor.getString(columnIndex));
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(file.getName());
            fileInfo.setSize(file.length());
            fileInfo.setModifiedDate(file.lastModified());
            fileInfo.setPath(file.getPath());
            files.add(fileInfo);
        }
        cursor.close();

        return files;
    }

    /**
     * Counts collection rows, not files actually present on disk.
     */
    public static int getCount(Context context, int mediaType) {
        String columnData = getDataColumn(mediaType);
        ContentResolver resolver = context.getContentResolver();
        Cursor mediaCursor = resolver.query(getMediaContentUri(mediaType), new String[]{columnData}, null, null, null);
        int total = mediaCursor.getCount();
        mediaCursor.close();

        return total;
    }

    /**
     * Sums File.length over all rows, and a path with no file adds 0.
     */
    public static long getSize(Context context, int mediaType) {
        long nbBytes = 0;
        String columnData = getDataColumn(mediaType);
        String[] projection = {columnData};
        Cursor cursor = context.getContentResolver().query(getMediaContentUri(mediaType), projection, null, null, null);
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex(columnData);
            File file = new File(cursor.getString(columnIndex));
            nbBytes += file.length();
        }
        cursor.close();

        return nbBytes;
    }

    /**
     * Only T_DIRECTORY_VIDEO, T_DIRECTORY_IMAGE and T_DIRECTORY_MUSIC are mapped. Every other code
     * returns null, both here and in getMediaContentUri.
     */
    public static String getDataColumn(int mediaType) {
        switch (mediaType) {
            case FileInfo.T_DIRECTORY_VIDEO:
                return MediaStore.Video.Media.DATA;
            case FileInfo.T_DIRECTORY_IMAGE:
                return MediaStore.Images.Media.DATA;
            case FileInfo.T_DIRECTORY_MUSIC:
                return MediaStore.Audio.Media.DATA;
        }
        return null;
    }

    public static Uri getMediaContentUri(int mediaType) {
        switch (mediaType) {
            case FileInfo.T_DIRECTORY_VIDEO:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case FileInfo.T_DIRECTORY_IMAGE:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case FileInfo.T_DIRECTORY_MUSIC:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }
}
