/*
 * Opens a passive listener through the session and replies 227 with its IPv4 address and port as
 * six comma-separated numbers.
 */
package com.pelmerio.wifiarchive.ftpserver;

/**
 * Enters passive mode: the client opens the data connection to us.
 */
public class CmdPASV extends FTPCmd implements Runnable {

    // constructor
    public CmdPASV(FTPClient sessionThread, String input) {
        super(sessionThread, CmdPASV.class.toString());
    } // CmdPASV

    @Override
    public void run() {
        int port = sessionThread.onPasv();
        byte[] addr = sessionThread.getLocalAddress().getAddress();
        // Port 0 means the listener could not be opened; the reply format holds only 4-byte IPv4
        // addresses.
        if (port == 0 || addr.length != 4) {
            sessionThread.writeStringLn("425 Can't open data port");
            return;
        }
        // & 0xff undoes Java's signed bytes (192 is stored as -64); port 50000 splits into 195,80
        // since 195*256+80 = 50000.
        sessionThread.writeStringLn("227 Entering Passive Mode (" + (addr[0] & 0xff) + ","
                + (addr[1] & 0xff) + "," + (addr[2] & 0xff) + "," + (addr[3] & 0xff) + ","
                + (port >> 8) + "," + (port & 0xff) + ")");
    } // run

} // CmdPASV
