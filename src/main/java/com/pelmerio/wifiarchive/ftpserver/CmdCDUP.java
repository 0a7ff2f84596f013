/*
 * Handles the FTP CDUP command by moving the session's working directory to its parent. It replies
 * 200 on success, or with the 550 line for the first check that failed.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;
import java.io.IOException;

/**
 * Request to change current directory up one level.
 */
public class CmdCDUP extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdCDUP(FTPClient sessionThread, String input) {
        super(sessionThread, CmdCDUP.class.toString());
    } // CmdCDUP

    @Override
    public void run() {
        File workingDir = sessionThread.getWorkingDir();
        File parentDir = workingDir.getParentFile();
        boolean error = true;
        String errorMessage = null;
        // The file system root has no parent.
        if (parentDir == null) {
            errorMessage = "550 Current dir cannot find parent";
        } else if (violatesChroot(parentDir)) {
            errorMessage = "550 Invalid name or chroot violation";
        } else {
            // Set in advance so that an IOException from canonicalization, which the catch
            // ignores, still produces this reply.
            errorMessage = "550 Invalid path";
            try {
                // The chroot test above ran on the parent before canonicalization. What gets
                // stored as the working directory is the canonical form.
                parentDir = parentDir.getCanonicalFile();
                if (!parentDir.isDirectory()) {
                    errorMessage = "550 Can't CWD to invalid directory";
                } else {
                    if (!parentDir.canRead()) {
                        errorMessage = "550 That path is inaccessible";
                    } else {
                        error = false;
                        sessionThread.setWorkingDir(parentDir);
                    }
                }
            } catch (IOException e) {
            }
        }
        if (error) {
            sessionThread.writeStringLn(errorMessage);
        } else {
            sessionThread.writeStringLn("200 CDUP successful");
        }
    } // run
} // CmdCDUP
