/*
 * Static file helpers on java.io and NIO: copy, move, recursive delete and size, text and byte
 * I/O, name de-duplication and size formatting. Most report failure by printing the stack trace
 * and returning false, an empty string or nothing, so callers learn of errors only through a
 * return value where there is one. move builds on copy, and the String overloads wrap their paths
 * in File.
 */
package com.pelmerio.globallib.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Stack;

public class FileUtils {

    /**
     * Overwrites target if it exists. Returns false when the source is missing or any I/O step
     * throws.
     */
    public static boolean copy(File source, File target) {
        if (!source.exists()) {
            return false;
        }
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(target).getChannel();
            src.transferTo(0, src.size(), dst);
            src.close();
            dst.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean copy(String from, String to) {
        return copy(new File(from), new File(to));
    }

    public static boolean move(File source, File target) {
        boolean success = FileUtils.copy(source, target);
        // The source goes only once the copy is whole.
        if (success && source.exists()) {
            source.delete();
        }
        return success;
    }

    public static boolean move(String from, String to) {
        return move(new File(from), new File(to));
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. A null or missing file
     * is ignored, and so are the children of a directory that cannot be listed.
     */
    public static void delete(File file) {
        if (file != null && file.exists()) {
            File[] children = file.isDirectory() ? file.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    FileUtils.delete(child);
                }
            }
            file.delete();
        }
    }

    public static void delete(String path) {
        FileUtils.delete(new File(path));
    }

    /**
     * Counts subdirectories only; with isRecursive each one also adds its own count. For example,
     * if a/ holds b/ and c/ and b/ holds d/, it returns 2 without recursion and 3 with it. A
     * directory that cannot be listed counts 0.
     */
    public static int countDirs(File file, boolean isRecursive) {
        int rs = 0;
        File[] files = file.listFiles();
        if (files == null) {
            return 0;
        }
        for (File child : files) {
            if (child.isDirectory()) {
                rs += isRecursive ? 1 + FileUtils.countDirs(child, isRecursive) : 1;
            }
        }
        return rs;
    }

    /**
     * Sums file lengths with an explicit stack of directories instead of recursion, so a deep tree
     * does not grow the call stack. A single file returns its own length, directory entries add
     * nothing, and directories that cannot be listed are skipped.
     */
    public static long getSize(File file) {
        long length = 0;
        if (file == null) return 0;
        if (file.isFile()) return file.length();
        Stack<File> dirs = new Stack<>();
        dirs.clear();
        dirs.push(file);
        while (!dirs.isEmpty()) {
            File[] files = dirs.pop().listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    dirs.push(f);
                } else {
                    length += f.length();
                }
            }
        }
        return length;
    }

    /**
     * Returns an empty string on any failure, so a missing file and an empty file look the same.
     */
    public static String readFile(String path) {
        String rs = "";
        try {
            FileInputStream stream = new FileInputStream(path);
            rs = FileUtils.readFile(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Decodes with the platform default charset. Closing the reader also closes the given stream.
     * read returns -1 at the end of the stream, which ends the loop.
     */
    public static String readFile(InputStream stream) {
        String rs = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            StringBuilder sb = new StringBuilder();
            int read;
            final int charBufferSize = 4096;
            char[] charBuffer = new char[charBufferSize];
            while ((read = reader.read(charBuffer, 0, charBufferSize)) > 0) {
                sb.append(charBuffer, 0, read);
            }
            rs = sb.toString();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Replaces any existing content, writing with the platform default charset; failures are only
     * printed.
     */
    public static void writeStringToFile(String path, String content) {
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter(path));
            output.write(content);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeByteArrayToFile(String path, byte[] data) {
        try {
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(path));
            output.write(data);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes files through the whole tree but leaves every directory in place. Returns false only
     * when an exception escapes here, for example when the top directory cannot be listed; results
     * of nested calls are not checked.
     */
    public static boolean emptyDirs(String path) {
        try {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                for (File child : file.listFiles()) {
                    if (child.isDirectory()) {
                        FileUtils.emptyDirs(child.getPath());
                    } else if (child.isFile()) {
                        child.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds a counter before the extension until no file of that name exists in path. For example,
     * with report.pdf and report (1).pdf taken, it returns report (2).pdf. The match starts at the
     * first dot, so archive.tar.gz becomes archive (1).tar.gz. Each candidate is built from the
     * original name, so counters never stack.
     */
    public static File getUniqueFilename(String name, String path) {
        File file = new File(path, name);
        int i = 1;
        while (file.isFile()) {
            String candidate = name.replaceAll("(\\..+)$", " (" + i + ")$1");
            // names without an extension get the counter appended at the end
            if (candidate.equals(name)) {
                candidate = name + " (" + i + ")";
            }
            file = new File(path, candidate);
            i++;
        }
        return file;
    }

    /**
     * Opening and closing the asset is the existence check, and any I/O error also counts as
     * absent.
     */
    public static boolean assetExists(Context context, String path) {
        try {
            InputStream inStream = context.getAssets().open(path);
            inStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The base-1024 logarithm picks the unit. For example, 1536 gives a ratio of about 1.06, so
     * the unit is KB and 1536/1024 prints as 1.50 KB. Values below 1024 stay in bytes, so 512
     * gives 512.00 bytes. String.format uses the default locale, so the decimal separator can
     * differ.
     */
    public static String formatBytes(long size) {
        if (size <= 0) return "0 bytes";
        String[] units = new String[]{"bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format("%.2f", size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
