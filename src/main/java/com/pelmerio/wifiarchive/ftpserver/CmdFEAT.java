package com.pelmerio.wifiarchive.ftpserver;

/**
 * List features of the current connection.
 */
public class CmdFEAT extends FTPCmd implements Runnable {

    // constructor
    public CmdFEAT(FTPClient sessionThread, String input) {
        super(sessionThread, CmdFEAT.class.toString());
    } // CmdFEAT

    @Override
    public void run() {
        // Multi-line reply: "211-" opens it and "211 End" closes it. Each feature line needs its
        // leading space.
        sessionThread.writeStringLn("211-Features supported");

        sessionThread.writeStringLn(" UTF8");

        sessionThread.writeStringLn("211 End");
    } // run

} // CmdFEAT
