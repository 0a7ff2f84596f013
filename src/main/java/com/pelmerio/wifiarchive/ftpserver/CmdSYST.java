package com.pelmerio.wifiarchive.ftpserver;

/**
 * Names the system type.
 */
public class CmdSYST extends FTPCmd implements Runnable {

    // constructor
    public CmdSYST(FTPClient sessionThread, String input) {
        super(sessionThread, CmdSYST.class.toString());
    } // CmdSYST

    @Override
    public void run() {
        sessionThread.writeStringLn("215 UNIX Type: L8");
    } // run

} // CmdSYST
