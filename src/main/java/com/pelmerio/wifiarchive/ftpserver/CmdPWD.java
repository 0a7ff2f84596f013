/*
 * Reports the working dir relative to the root dir, both made canonical, in a 257 reply.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.IOException;

/**
 * Prints the working dir as seen from the root dir.
 */
public class CmdPWD extends FTPCmd implements Runnable {

    // constructor
    public CmdPWD(FTPClient sessionThread, String input) {
        super(sessionThread, CmdPWD.class.toString());
    } // CmdPWD

    @Override
    public void run() {
        try {
            String root = sessionThread.getServer().getRootDir().getCanonicalPath();
            // Cutting the root's length off, /sdcard/ftp/music under /sdcard/ftp leaves "/music";
            // at the root itself it leaves "", which becomes "/".
            String path = sessionThread.getWorkingDir().getCanonicalPath().substring(root.length());
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            sessionThread.writeStringLn("257 \"" + path + "\" is current directory");
        } catch (IOException e) {
            sessionThread.writeStringLn("550 Invalid path");
        }
    } // run

} // CmdPWD
