/*
 * Keeps a set of favourite file and folder paths in default SharedPreferences as a single
 * comma-joined string under PREFS_KEY. Every method reads and parses that string again through
 * getData, so nothing is cached and changes made elsewhere are seen at once. add and remove
 * rewrite the whole string, and load turns each stored path into a FileInfo built from the file
 * system as it is now.
 */
package com.pelmerio.wifiarchive.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmerio.globallib.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class FavoriteFiles {
    public final static String PREFS_KEY = "favorite_files";

    private SharedPreferences preferences;

    public FavoriteFiles(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Parses the stored string on every call, so each public method works on a fresh list.
     */
    private ArrayList<String> getData() {
        String value = preferences.getString(PREFS_KEY, null);

        // Each entry is an absolute path, so only a comma before a "/" starts the next one; a comma
        // inside a name stays in its path.
        return StringUtils.split(value == null ? null : value.replace(",/", "\n/"), "\n");
    }

    public void add(String path) {
        ArrayList<String> files = getData();
        // The contains check keeps each path only once in the list.
        if (!files.contains(path)) {
            files.add(path);
        }
        // The whole list is joined back with commas and replaces the stored string; getData's
        // split reverses this.
        preferences.edit().putString(PREFS_KEY, StringUtils.join(files, ",")).apply();
    }

    public void remove(String path) {
        ArrayList<String> files = getData();
        if (files.contains(path)) {
            files.remove(path);
        }
        preferences.edit().putString(PREFS_KEY, StringUtils.join(files, ",")).apply();
    }

    public boolean contains(String path) {
        ArrayList<String> files = getData();
        return files.contains(path);
    }

    public int getCount() {
        ArrayList<String> files = getData();
        return files.size();
    }

    /**
     * Builds one FileInfo per stored path in stored order, reading name, date and size from disk
     * now.
     */
    public ArrayList<FileInfo> load() {
        ArrayList<String> files = getData();

        ArrayList<FileInfo> result = new ArrayList<>();
        for (String path : files) {
            File file = new File(path);

            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(file.getName());
            // File.lastModified returns 0 for a path that no longer exists, so a removed favourite
            // still gets an entry.
            fileInfo.setModifiedDate(file.lastModified());
            fileInfo.setPath(file.getPath());

            // A path that is neither a directory nor a file, such as one deleted since it was
            // saved, gets no type or size set here.
            if (file.isDirectory()) {
                File[] list = file.listFiles();
                // listFiles returns null for an unreadable directory, and that counts as 0 items.
                fileInfo.setCount(list != null ? list.length : 0);
                fileInfo.setType(FileInfo.T_DIRECTORY);
            } else if (file.isFile()) {
                fileInfo.setType(FileInfo.T_FILE);
                fileInfo.setSize(file.length());
            }

            result.add(fileInfo);
        }

        return result;
    }
}
