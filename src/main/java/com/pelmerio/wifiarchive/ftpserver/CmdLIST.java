/*
 * Answers LIST by building an "ls -l" style text for a folder's entries, or for one named file,
 * and sending it over a data connection opened through the session. The path comes from the
 * parameter left after any leading options and is resolved against the working or root dir. It is
 * refused with 550 when it leaves the root or does not exist. Control replies go 150 and then 226
 * on success, or 425/426 when the data connection fails.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List a directory (or one file) over the data connection, in the style of "ls -l".
 */
public class CmdLIST extends FTPCmd implements Runnable {

    // Files older than this show their year instead of their time, as "ls -l" does.
    protected static final long HALF_YEAR_MS = 182L * 24 * 60 * 60 * 1000;

    protected String input;

    // constructor
    public CmdLIST(FTPClient sessionThread, String input) {
        super(sessionThread, CmdLIST.class.toString());
        this.input = input;
    } // CmdLIST

    @Override
    public void run() {
        String param = getParameter(input);
        // Options such as "-a" or "-l" are ignored.
        while (param.startsWith("-")) {
            int space = param.indexOf(' ');
            param = space == -1 ? "" : param.substring(space + 1).trim();
        }
        File dir = param.length() == 0 ? sessionThread.getWorkingDir()
                : inputPathToChrootedFile(sessionThread.getWorkingDir(), param);
        if (violatesChroot(dir)) {
            sessionThread.writeStringLn("550 Invalid name or chroot violation");
            return;
        }
        if (!dir.exists()) {
            sessionThread.writeStringLn("550 File does not exist");
            return;
        }
        // listFiles can return null, for example on an I/O error; the null check below then sends
        // an empty listing.
        File[] files = dir.isDirectory() ? dir.listFiles() : new File[]{dir};
        StringBuilder listing = new StringBuilder();
        if (files != null) {
            for (File file : files) {
                listing.append(makeLsString(file));
            }
        }
        // The listing is built before this reply, so the data connection only carries finished
        // text.
        sessionThread.writeStringLn("150 Opening data connection for directory listing");
        Socket dataSocket = sessionThread.openDataSocket();
        if (dataSocket == null) {
            sessionThread.writeStringLn("425 Error opening data socket");
            return;
        }
        try (OutputStream out = dataSocket.getOutputStream()) {
            out.write(listing.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            sessionThread.writeStringLn("426 Connection closed; transfer aborted");
            return;
        }
        sessionThread.writeStringLn("226 Transfer complete");
    } // run

    /**
     * One CRLF-ended line per entry: permissions, link count, owner, group, size right-aligned in
     * 12 columns (0 for folders), date and name.
     */
    protected static String makeLsString(File file) {
        Date modified = new Date(file.lastModified());
        // Entries changed more than 182 days ago show their year in place of the time of day.
        String pattern = System.currentTimeMillis() - file.lastModified() > HALF_YEAR_MS
                ? "MMM dd  yyyy" : "MMM dd HH:mm";
        return (file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 owner group "
                + String.format(Locale.US, "%12d", file.isDirectory() ? 0 : file.length()) + " "
                + new SimpleDateFormat(pattern, Locale.US).format(modified) + " "
                + file.getName() + "\r\n";
    } // makeLsString

} // CmdLIST
