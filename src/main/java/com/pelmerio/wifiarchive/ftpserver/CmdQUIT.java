/*
 * Sends 221 and then ends the session; the reply must come first because quit closes the control
 * socket it is written to.
 */
package com.pelmerio.wifiarchive.ftpserver;

/**
 * Ends the session.
 */
public class CmdQUIT extends FTPCmd implements Runnable {

    // constructor
    public CmdQUIT(FTPClient sessionThread, String input) {
        super(sessionThread, CmdQUIT.class.toString());
    } // CmdQUIT

    @Override
    public void run() {
        sessionThread.writeStringLn("221 Goodbye");
        sessionThread.quit();
    } // run

} // CmdQUIT
