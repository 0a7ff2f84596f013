/*
 * Handles FTP CWD. It resolves the argument against the session's working directory, checks it
 * against the chroot and canonicalizes it. If the result is a readable directory it becomes the
 * new working directory and the reply is 250; otherwise the reply is a 550 error.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;
import java.io.IOException;

/**
 * Request to change of current working directory.
 */
public class CmdCWD extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdCWD(FTPClient sessionThread, String input) {
        super(sessionThread, CmdCWD.class.toString());
        this.input = input;
    } // CmdCWD

    @Override
    public void run() {
        String param = getParameter(input);
        File workingDir = sessionThread.getWorkingDir();
        File chrootDir = inputPathToChrootedFile(workingDir, param);
        if (violatesChroot(chrootDir)) {
            sessionThread.writeStringLn("550 Invalid name or chroot violation");
        } else {
            try {
                // The canonical form resolves "." and ".." segments and links, so the stored
                // directory is normalized. A failure here produces the "550 Invalid path" reply.
                chrootDir = chrootDir.getCanonicalFile();
                if (!chrootDir.isDirectory()) {
                    sessionThread.writeStringLn("550 Can't CWD to invalid directory");
                } else {
                    if (chrootDir.canRead()) {
                        sessionThread.setWorkingDir(chrootDir);
                        sessionThread.writeStringLn("250 CWD successful");
                    } else {
                        sessionThread.writeStringLn("550 That path is inaccessible");
                    }
                }
            } catch (IOException e) {
                sessionThread.writeStringLn("550 Invalid path");
            }
        }
    } // run

} // CmdCWD
