/*
 * Sends a file to the client: the parameter is resolved against the working or root dir, and paths
 * outside the root, folders and unreadable files get 550. Otherwise it replies 150, opens the data
 * connection through the session and copies the file into it, ending with 226 or 426.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Send a file to the client over the data connection.
 */
public class CmdRETR extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdRETR(FTPClient sessionThread, String input) {
        super(sessionThread, CmdRETR.class.toString());
        this.input = input;
    } // CmdRETR

    @Override
    public void run() {
        File file = inputPathToChrootedFile(sessionThread.getWorkingDir(), getParameter(input));
        if (violatesChroot(file)) {
            sessionThread.writeStringLn("550 Invalid name or chroot violation");
            return;
        }
        if (file.isDirectory()) {
            sessionThread.writeStringLn("550 Can't RETR a directory");
            return;
        }
        if (!file.exists() || !file.canRead()) {
            sessionThread.writeStringLn("550 File does not exist or is not readable");
            return;
        }
        sessionThread.writeStringLn("150 Opening data connection for " + file.getName());
        // Blocks until the connection is made or the factory's timeout passes; null covers both no
        // earlier PASV/PORT and a failed connection.
        Socket dataSocket = sessionThread.openDataSocket();
        if (dataSocket == null) {
            sessionThread.writeStringLn("425 Error opening data socket");
            return;
        }
        // Closing the socket's stream closes the data connection before the reply.
        try (OutputStream out = dataSocket.getOutputStream(); InputStream in = new FileInputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            sessionThread.writeStringLn("426 Connection closed; transfer aborted");
            return;
        }
        sessionThread.writeStringLn("226 Transfer complete");
    } // run

} // CmdRETR
