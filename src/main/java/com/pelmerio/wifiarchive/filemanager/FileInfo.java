/*
 * Holds the display data for one file-manager entry: its name and the lowercase extension derived
 * from it, path, size, free space, modification time, an int type code, a child count and an
 * arbitrary tag. Setting the name recomputes the extension, which isImage checks against
 * FileManager's image list. The formatted getters turn the raw numbers into display text.
 */
package com.pelmerio.wifiarchive.filemanager;

import com.pelmerio.globallib.util.FileTools;

import java.io.File;
import java.text.DateFormat;

public class FileInfo {

    /**
     * Type codes kept in type, and a new instance starts as T_FILE. MediaFiles maps the video,
     * image and music directory codes to media collections.
     */
    public static final int T_FILE = 1;
    public static final int T_DIRECTORY = 2;
    public static final int T_DIRECTORY_VIDEO = 3;
    public static final int T_DIRECTORY_MUSIC = 4;
    public static final int T_DIRECTORY_IMAGE = 5;
    public static final int T_APPLICATION = 6;
    public static final int T_DIRECTORY_FAVORITE = 7;
    public static final int T_STORAGE_UNIT = 8;
    private String name = "";
    private String extension = "";
    private long modifiedDate = 0;
    private String path = "";
    private long size = 0;
    private long freeSpace = 0;
    private int type = T_FILE;
    private int count = 0;
    private Object tag;

    public FileInfo() {
    }

    public String getName() {
        return name;
    }

    /**
     * Null becomes an empty name. The extension is the lowercased text after the last dot, but
     * only when that dot is not the first character: "Photo.JPG" gives "jpg", while ".nomedia" and
     * "README" give an empty extension.
     */
    public void setName(String name) {
        this.name = name == null ? "" : name;
        int dotPos = this.name.lastIndexOf(".");
        extension = "";
        if (dotPos > 0)
            extension = this.name.substring(dotPos + 1).toLowerCase();
    }

    public String getExtension() {
        return extension;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Zero, the default, shows an em dash. Otherwise a trailing colon and two digits are removed
     * from the default-locale date-time text, so "...10:42:17" becomes "...10:42". Text that does
     * not end that way is left as it is.
     */
    public String getFormattedModifiedDate() {
        if (this.modifiedDate == 0) {
            return "\u2014";
        } else {
            DateFormat df = DateFormat.getDateTimeInstance();
            return df.format(this.modifiedDate).replaceAll(":[0-9]{2}$", "");
        }
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public String getFormattedSize() {
        return FileTools.formatBytes(this.size);
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public String getFormattedFreeSpace() {
        return FileTools.formatBytes(this.freeSpace);
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The extension was already lowercased by setName, so "IMG.PNG" matches "png".
     */
    public Boolean isImage() {
        return FileManager.imageFiles.contains(this.extension);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public File toFile() {
        return new File(this.path);
    }
}
