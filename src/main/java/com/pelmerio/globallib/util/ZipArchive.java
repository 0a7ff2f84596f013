package com.pelmerio.globallib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Compresses files and folders into a zip file and extracts a zip file into a folder. Errors are
 * logged and reported as false.
 */
public class ZipArchive {
    public interface OnExtractListener {
        void onExtractFile(File file);
    }

    /**
     * Compress files and folders (with their contents) into a zip file.
     * @param files Files and folders; entries are named from each one's own name down.
     * @param zipFile Zip file to be written.
     * @return TRUE = Zip file written. FALSE = Error.
     */
    public boolean compress(File[] files, File zipFile) {
        try {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (File file : files) {
                addEntry(zos, file, file.getName());
            }
            zos.close();
            return true;
        }
        catch (IOException ex) { ex.printStackTrace(); }
        return false;
    }

    private void addEntry(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // Folder entries end with a slash, so empty folders are kept.
            zos.putNextEntry(new ZipEntry(entryName + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children) {
                addEntry(zos, child, entryName + "/" + child.getName());
            }
        } else if (file.isFile()) {
            zos.putNextEntry(new ZipEntry(entryName));
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            copyStream(is, zos);
            is.close();
            zos.closeEntry();
        }
    }

    /**
     * Extract a zip file into a folder.
     * @param destDir Folder that receives the entries.
     * @param zipFile Zip file to be read.
     * @param listener Told of every file written; may be null.
     * @return TRUE = Zip file extracted. FALSE = Error.
     */
    public boolean extract(File destDir, File zipFile, OnExtractListener listener) {
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                copyStream(zis, os);
                os.close();
                if (listener != null) listener.onExtractFile(file);
            }
            zis.close();
            return true;
        }
        catch (IOException ex) { ex.printStackTrace(); }
        return false;
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = is.read(buffer)) != -1; os.write(buffer, 0, read));
    }
}
