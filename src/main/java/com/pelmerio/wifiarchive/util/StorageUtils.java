/*
 * Finds the internal storage and SD card directories by checking Android's Environment,
 * environment variables and well-known mount paths, and wraps each one found in a StorageInfo.
 * Each returned path ends with a file separator, and null means nothing was found. getStorageList
 * also loads the localized labels into static fields that StorageInfo.getName reads, so names are
 * empty until it has run.
 */
package com.pelmerio.wifiarchive.util;

import android.content.Context;
import android.os.Environment;

import com.pelmerio.wifiarchive.R;

import java.io.File;
import java.util.ArrayList;

public class StorageUtils {
    /**
     * Set from string resources by getStorageList and read by StorageInfo.getName; empty until the
     * first getStorageList call.
     */
    private static String internalStorageText = "";
    private static String sdCardText = "";

    public static String getInternalStoragePath() {
        String result;
        // When primary external storage is not removable it is treated as internal storage;
        // otherwise the EXTERNAL_STORAGE variable is tried, then the fixed fallback path.
        if (!Environment.isExternalStorageRemovable()) {
            result = Environment.getExternalStorageDirectory().getPath() + File.separator;
        } else {
            String externalStorage = System.getenv("EXTERNAL_STORAGE");
            File fl = new File(externalStorage != null ? externalStorage : "/storage/sdcard0/");
            if (fl.exists()) {
                result = fl.getPath() + File.separator;
            } else {
                fl = new File("/storage/sdcard0/");
                if (fl.exists()) {
                    result = fl.getPath() + File.separator;
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    public static String getSDCardPath() {
        // Tries SECONDARY_STORAGE, then EXTERNAL_SDCARD_STORAGE if the first is unset or empty; a
        // found path is used only if it exists and is readable, otherwise the search falls through
        // to the fixed candidates.
        String path = System.getenv("SECONDARY_STORAGE");
        if (path == null || path.equals("")) {
            path = System.getenv("EXTERNAL_SDCARD_STORAGE");
        }
        if (path != null ) {
            if (path.contains(":")) {
                // Keep only the first entry of a colon-separated list
                path = path.substring(0, path.indexOf(":"));
            }
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                return path + File.separator;
            }
        }
        // These candidates are checked only for existence, not readability, in the listed order.
        String[] pathsListCommon = {"/storage/sdcard1/","/mnt/m_external_sd/"};
        for( String sdPath : pathsListCommon) {
            File sdFile = new File(sdPath);
            if( sdFile.exists() ) {
                return sdFile.getPath() + File.separator;
            }
        }
        try {
            File sdDir = new File("/storage/");
            File[] sdDirList = sdDir.listFiles();
            if( sdDirList != null ) {
                for( File part: sdDirList ) {
                    String name = part.getName();
                    // Returns the first visible, non-empty directory under /storage/ whose name is
                    // not emulated and does not start with self or sdcard, so the emulated storage
                    // and the sdcard entries are skipped.
                    if( !part.isHidden() &&  part.isDirectory()
                    &&(!name.equals("emulated"))
                    && !name.startsWith("self")
                    && !name.startsWith("sdcard")
                    && part.listFiles() != null && (part.listFiles().length > 0)
                    ) {
                        return part.getPath() + File.separator;
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    public static boolean isSDCardPresent() {
        String path = StorageUtils.getSDCardPath();
        return path != null && !path.equals("");
    }

    public static ArrayList<StorageInfo> getStorageList(Context context) {

        internalStorageText = context.getString(R.string.internal_storage);
        sdCardText = context.getString(R.string.sdcard);

        ArrayList<StorageInfo> list = new ArrayList<>();

        String internalPath = StorageUtils.getInternalStoragePath();
        if (internalPath != null) {
            File file = new File(internalPath);
            // readOnly is the inverse of canWrite on the directory when the list is built;
            // internal storage gets index 0 and the SD card index 1.
            StorageInfo info = new StorageInfo(internalPath, !file.canWrite(), false, 0);
            list.add(info);
        }

        String externalPath = StorageUtils.getSDCardPath();
        if (externalPath != null) {
            File file = new File(externalPath);
            StorageInfo info = new StorageInfo(externalPath, !file.canWrite(), true, 1);
            list.add(info);
        }

        return list;
    }

    public static class StorageInfo {
        public final String path;
        public final boolean readOnly;
        public final boolean removable;
        public final int index;

        StorageInfo(String path, boolean readOnly, boolean removable, int index) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.index = index;
        }

        /**
         * Internal storage gets the internal label; removable storage gets the SD card label, with
         * the index appended only above 1, e.g. index 2 gives the label followed by a space and 2.
         */
        public String getName() {
            StringBuilder res = new StringBuilder();
            if (!removable) {
                res.append(internalStorageText);
            } else {
                if (index > 1)
                    res.append(sdCardText + " " + index);
                else
                    res.append(sdCardText);
            }
            return res.toString();
        }

        public File toFile() {
            return new File(path);
        }
    }

}
