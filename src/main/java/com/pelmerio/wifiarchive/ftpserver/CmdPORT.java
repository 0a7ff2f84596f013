/*
 * Parses the six numbers of a PORT parameter into an IPv4 address and a port and stores them in
 * the session for an active data connection.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.net.InetAddress;

/**
 * Enters active mode: we open the data connection to the address and port given.
 */
public class CmdPORT extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdPORT(FTPClient sessionThread, String input) {
        super(sessionThread, CmdPORT.class.toString());
        this.input = input;
    } // CmdPORT

    @Override
    public void run() {
        String[] parts = getParameter(input).split(",");
        try {
            byte[] addr = new byte[4];
            for (int i = 0; i < 4; i++) {
                addr[i] = (byte) Integer.parseInt(parts[i].trim());
            }
            int port = Integer.parseInt(parts[4].trim()) * 256 + Integer.parseInt(parts[5].trim());
            sessionThread.onPort(InetAddress.getByAddress(addr), port);
            sessionThread.writeStringLn("200 PORT command successful");
        } catch (Exception e) {
            sessionThread.writeStringLn("501 Syntax error in PORT");
        }
    } // run

} // CmdPORT
