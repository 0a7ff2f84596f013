/*
 * Handles FTP MKD by creating one directory named by the argument, relative to the session's
 * working directory. It replies 250 on success or with a 550 line giving the reason.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;

/**
 * Make a directory in the current directory.
 */
public class CmdMKD extends FTPCmd implements Runnable {

    String input;

    public CmdMKD(FTPClient sessionThread, String input) {
        super(sessionThread, CmdMKD.class.toString());
        this.input = input;
    } // constructor

    @Override
    public void run() {
        String param = getParameter(input);
        String errorMessage = null;
        // An empty argument is rejected before any path is built.
        if (param.length() < 1) {
            errorMessage = "550 Invalid name";
        } else {
            File f = inputPathToChrootedFile(sessionThread.getWorkingDir(), param);
            if (violatesChroot(f)) {
                errorMessage = "550 Invalid name or chroot violation";
            } else if (f.exists()) {
                errorMessage = "550 Already exists";
            } else if (!f.mkdir()) {
                errorMessage = "550 Error making directory (permissions?)";
            }
        }
        // A null message means every check passed.
        if (errorMessage != null) {
            sessionThread.writeStringLn(errorMessage);
        } else {
            sessionThread.writeStringLn("250 Directory created");
        }
    } // run

} // CmdMKD
