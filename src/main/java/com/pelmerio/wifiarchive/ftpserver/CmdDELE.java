/*
 * Handles FTP DELE. It resolves the argument to a file under the chroot, refuses directories,
 * deletes the file and replies 250, or replies 550 or 450 on failure.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;

/**
 * Delete a file from the FTP server.
 */
public class CmdDELE extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdDELE(FTPClient sessionThread, String input) {
        super(sessionThread, CmdDELE.class.toString());
        this.input = input;
    } // CmdDELE

    @Override
    public void run() {
        String param = getParameter(input);
        boolean error = true;
        File delFile = inputPathToChrootedFile(sessionThread.getWorkingDir(), param);
        String errorMessage = null;
        if (violatesChroot(delFile)) {
            errorMessage = "550 Invalid name or chroot violation";
        } else if (delFile.isDirectory()) {
            errorMessage = "550 Can't DELE a directory";
        } else {
            // A false return covers both a missing file and one that could not be removed, and
            // both get 450.
            if (!delFile.delete()) {
                errorMessage = "450 Error deleting file";
            } else {
                error = false;
            }
        }
        if (error) {
            sessionThread.writeStringLn(errorMessage);
        } else {
            sessionThread.writeStringLn("250 File successfully deleted");
            // Runs only after a successful delete, passing the removed path to FtpUtil along with
            // this command's context.
            FtpUtil.deletedFileNotify(this.context, delFile.getPath());
        }
    } // run

} // CmdDELE
