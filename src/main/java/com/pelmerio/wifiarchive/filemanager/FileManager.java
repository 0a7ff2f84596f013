/*
 * Builds JSON listings of the device's folders and files, either by walking the file system or by
 * querying the platform media collections. Each instance keeps its own browsing state: a current
 * path and a filter type. readDir falls back to currentPath when it gets no path, so
 * setCurrentPath should run first. The "value" strings that loadDirs puts in its folder tree are
 * the paths later fed back to readDir, including the "?media=<label>" pseudo-paths that readDir
 * sends to MediaStore queries. Every file entry, from either source, comes from getFileJSONObj.
 */
package com.pelmerio.wifiarchive.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmerio.globallib.util.ArrayUtils;
import com.pelmerio.globallib.util.FileTools;
import com.pelmerio.wifiarchive.R;
import com.pelmerio.wifiarchive.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {

    public static final String TYPE_DIR = "dir";
    public static final String TYPE_FILE = "file";
    /**
     * Lowercase extensions counted as images. Both this class and FileInfo.isImage compare
     * lowercased extensions against this list.
     */
    public static final ArrayList<String> imageFiles = new ArrayList<String>(Arrays.asList("jpg", "jpeg", "png", "gif"));
    private String currentPath = "";
    private String filterType = "";
    private Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null, so callers leave the entry out, in four cases: a null or hidden file, a
     * regular file with no dot after its first character ("README", ".profile"), or a failure
     * while building the JSON. mTime is in whole seconds, so a lastModified of 12345 ms is stored
     * as 12. Directories get size 0 and no ext or isImage keys.
     */
    private JSONObject getFileJSONObj(File file) {
        try {
            if (file == null || file.isHidden())
                return null;

            JSONObject fileObj = new JSONObject();
            String fileName = file.getName();
            fileObj.put("name", fileName);
            fileObj.put("path", file.getPath());
            fileObj.put("mTime", (file.lastModified() / 1000));
            if (file.isFile()) {
                fileObj.put("type", TYPE_FILE);
                fileObj.put("size", file.length());
                int dotPos = fileName.lastIndexOf(".");
                if (dotPos <= 0)
                    return null;
                String ext = fileName.substring(dotPos + 1).toLowerCase();
                fileObj.put("ext", ext);
                fileObj.put("isImage", imageFiles.contains(ext));
            } else if (file.isDirectory()) {
                fileObj.put("type", TYPE_DIR);
                fileObj.put("size", 0);
            }

            return fileObj;
        } catch (JSONException ex) {
        }

        return null;
    }

    public String getFilterType() {
        return this.filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType == null ? "" : filterType;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Media pseudo-paths are stored as given, without any check. A null or nonexistent path is
     * replaced by the first storage unit's path. If that lookup throws, for example on an empty
     * storage list, the exception is printed and the original, possibly null, path is stored.
     */
    public void setCurrentPath(String path) {
        if (path != null && path.startsWith("?media=")) {
            this.currentPath = path;
            return;
        }
        Boolean dirExists = path != null && new File(path).exists();
        try {
            if (!dirExists) {
                // Fall back to the first storage unit
                List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList(context);
                path = storages.get(0).path;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.currentPath = path;
    }

    /**
     * Given a directory, returns one entry per direct subdirectory, with text, value and an
     * isParent flag that tells whether it has subfolders of its own. A non-directory or unlistable
     * path gives an empty array. Given null, it builds the root: each storage unit with its first
     * level of subdirectories already filled in as children, then the image, video and music
     * entries. Their values are "?media=" followed by the localized label that readDir compares
     * against.
     */
    public JSONArray loadDirs(File path) throws JSONException {
        JSONArray children = new JSONArray();
        if (path != null) {
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            JSONObject folder = new JSONObject();
                            folder.put("text", file.getName());
                            folder.put("value", file.getPath());
                            folder.put("isParent", FileTools.countDirs(file, false) > 0);
                            children.put(folder);
                        }
                    }
                }
            }
        } else {
            // Root level: storage units followed by the media collections
            List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList(context);
            for (StorageUtils.StorageInfo storage : storages) {
                JSONObject storageFolderObj = new JSONObject();
                storageFolderObj.put("text", storage.getName());
                storageFolderObj.put("value", storage.path);
                storageFolderObj.put("children", loadDirs(storage.toFile()));
                children.put(storageFolderObj);
            }
            JSONObject imagesFolderObj = new JSONObject();
            imagesFolderObj.put("text", context.getString(R.string.images));
            imagesFolderObj.put("value", "?media=" + context.getString(R.string.images));
            imagesFolderObj.put("icon", "imgs/icon_dir_image.png");
            children.put(imagesFolderObj);
            JSONObject videosFolderObj = new JSONObject();
            videosFolderObj.put("text", context.getString(R.string.videos));
            videosFolderObj.put("value", "?media=" + context.getString(R.string.videos));
            videosFolderObj.put("icon", "imgs/icon_dir_video.png");
            children.put(videosFolderObj);
            JSONObject musicsFolderObj = new JSONObject();
            musicsFolderObj.put("text", context.getString(R.string.musics));
            musicsFolderObj.put("value", "?media=" + context.getString(R.string.musics));
            musicsFolderObj.put("icon", "imgs/icon_dir_music.png");
            children.put(musicsFolderObj);
        }

        return children;
    }

    public JSONArray loadDirs() throws JSONException {
        return loadDirs(null);
    }

    /**
     * Media pseudo-paths are matched by prefix against the same localized labels used in loadDirs
     * and answered from MediaStore; includeSubFolders and filterType are ignored for them. Any
     * other path is listed as a directory, and a missing or unreadable directory gives an empty
     * array.
     */
    public JSONArray readDir(Boolean includeSubFolders, String searchText, String path) {
        JSONArray files = new JSONArray();
        if (path == null)
            path = this.currentPath;
        if (path.startsWith("?media=" + context.getString(R.string.images))) {
            files = loadMediaFiles(MediaStore.Images.Media.DATA, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, searchText);
        } else if (path.startsWith("?media=" + context.getString(R.string.videos))) {
            files = loadMediaFiles(MediaStore.Video.Media.DATA, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, searchText);
        } else if (path.startsWith("?media=" + context.getString(R.string.musics))) {
            files = loadMediaFiles(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, searchText);
        } else {
            File dir = new File(path);
            File[] filesList = dir.listFiles();
            if (filesList == null)
                return files;

            for (File file : filesList) {
                // Filter "ftFolder" keeps only directories. Any other value keeps every entry that
                // passes the search text and getFileJSONObj.
                if ((!filterType.equals("ftFolder") || file.isDirectory())
                        && matchFileName(file.getName(), searchText)
                        && getFileJSONObj(file) != null) {
                    files.put(getFileJSONObj(file));
                }

                // Recursion runs for every subdirectory, including ones left out above by the
                // filter, the search text or being hidden. Their matching descendants are
                // therefore still listed.
                if (includeSubFolders && file.isDirectory()) {
                    files = ArrayUtils.mergeJSONArray(files, readDir(includeSubFolders, searchText, file.getPath()));
                }
            }
        }

        return files;
    }

    public JSONArray readDir() {
        return readDir(false, null, null);
    }

    /**
     * Case-insensitive substring test, so "Photo" matches "myphoto.jpg". A null or empty filter
     * matches every name.
     */
    private Boolean matchFileName(String fileName, String filter) {
        if (filter == null || filter.equals(""))
            return true;
        return fileName.toLowerCase().indexOf(filter.toLowerCase()) != -1;
    }

    /**
     * Queries only the file-path column of the given collection. Rows whose path is not an
     * existing regular file, or that getFileJSONObj leaves out as readDir does, are skipped.
     */
    private JSONArray loadMediaFiles(String columnData, Uri contentUri, String searchText) {
        JSONArray files = new JSONArray();
        String[] projection = {columnData};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        while (cursor.moveToNext()) {
            // The query has no selection, so every row comes back. The search text and the on-disk
            // checks are applied here, one row at a time.
            int columnIndex = cursor.getColumnIndex(columnData);
            File file = new File(cursor.getString(columnIndex));
            if (matchFileName(file.getName(), searchText) && file.isFile() && getFileJSONObj(file) != null) {
                files.put(getFileJSONObj(file));
            }
        }
        cursor.close();

        return files;
    }

    /**
     * Size of whatever currentPath names, as computed by FileTools.getSize.
     */
    public long getSize() {
        return FileTools.getSize(new File(this.currentPath));
    }
}
