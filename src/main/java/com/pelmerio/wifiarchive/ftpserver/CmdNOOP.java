/*
 * Answers NOOP with a fixed 200 reply and leaves all session state as it is.
 */
package com.pelmerio.wifiarchive.ftpserver;

/**
 * Does nothing.
 */
public class CmdNOOP extends FTPCmd implements Runnable {

    // constructor
    public CmdNOOP(FTPClient sessionThread, String input) {
        super(sessionThread, CmdNOOP.class.toString());
    } // CmdNOOP

    @Override
    public void run() {
        sessionThread.writeStringLn("200 NOOP ok");
    } // run

} // CmdNOOP
