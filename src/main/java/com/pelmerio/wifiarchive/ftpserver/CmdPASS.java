/*
 * Completes login: the session is authenticated only when the name stored by an earlier USER and
 * the given password both equal the server's settings, and authentication is cleared on any
 * mismatch.
 */
package com.pelmerio.wifiarchive.ftpserver;

/**
 * Checks the password against the saved user name and password.
 */
public class CmdPASS extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdPASS(FTPClient sessionThread, String input) {
        super(sessionThread, CmdPASS.class.toString());
        this.input = input;
    } // CmdPASS

    @Override
    public void run() {
        FTPServer server = sessionThread.getServer();
        String username = sessionThread.getUsername();
        // A PASS with no USER before it has a null name and always fails.
        if (username != null && username.equals(server.getUsername())
                && getParameter(input).equals(server.getPassword())) {
            sessionThread.setAuthenticated(true);
            sessionThread.writeStringLn("230 Access granted");
        } else {
            sessionThread.setAuthenticated(false);
            sessionThread.writeStringLn("530 Login incorrect");
        }
    } // run

} // CmdPASS
