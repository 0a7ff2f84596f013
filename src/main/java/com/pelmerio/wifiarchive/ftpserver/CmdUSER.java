package com.pelmerio.wifiarchive.ftpserver;

/**
 * Sends the user name; the password follows with PASS.
 */
public class CmdUSER extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdUSER(FTPClient sessionThread, String input) {
        super(sessionThread, CmdUSER.class.toString());
        this.input = input;
    } // CmdUSER

    @Override
    public void run() {
        sessionThread.setAuthenticated(false);
        sessionThread.setUsername(getParameter(input));
        sessionThread.writeStringLn("331 Send password");
    } // run

} // CmdUSER
