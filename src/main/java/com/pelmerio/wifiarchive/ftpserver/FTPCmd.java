package com.pelmerio.wifiarchive.ftpserver;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the FTP commands; each runs once for one input line of its session.
 */
public abstract class FTPCmd implements Runnable {

    protected FTPClient sessionThread;
    protected Context context;
    protected String name;

    // constructor
    public FTPCmd(FTPClient sessionThread, String name) {
        this.sessionThread = sessionThread;
        this.context = sessionThread.getServer().getContext();
        this.name = name;
    } // FTPCmd

    /**
     * @return what follows the command word, trimmed; "" when there is none
     */
    public static String getParameter(String input) {
        int space = input.indexOf(' ');
        return space == -1 ? "" : input.substring(space + 1).trim();
    } // getParameter

    /**
     * An absolute path is taken from the root dir, a relative one from the working dir.
     */
    public File inputPathToChrootedFile(File workingDir, String param) {
        if (param.startsWith("/")) {
            return new File(sessionThread.getServer().getRootDir(), param);
        }
        return new File(workingDir, param);
    } // inputPathToChrootedFile

    /**
     * @return true when the file, made canonical, lies outside the root dir
     */
    public boolean violatesChroot(File file) {
        try {
            String root = sessionThread.getServer().getRootDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            return !path.equals(root) && !path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return true;
        }
    } // violatesChroot

    /**
     * Copies a transfer's stream to its end.
     */
    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    } // copy
} // FTPCmd
