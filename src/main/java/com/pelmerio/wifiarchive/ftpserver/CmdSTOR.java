/*
 * Receives a file: checks that the target lies under the root and is not a folder, replies 150,
 * opens the data connection and writes everything the client sends until it closes its side,
 * ending with 226 or 451.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Receive a file from the client over the data connection.
 */
public class CmdSTOR extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdSTOR(FTPClient sessionThread, String input) {
        super(sessionThread, CmdSTOR.class.toString());
        this.input = input;
    } // CmdSTOR

    @Override
    public void run() {
        File file = inputPathToChrootedFile(sessionThread.getWorkingDir(), getParameter(input));
        if (violatesChroot(file)) {
            sessionThread.writeStringLn("550 Invalid name or chroot violation");
            return;
        }
        if (file.isDirectory()) {
            sessionThread.writeStringLn("550 Can't STOR over a directory");
            return;
        }
        sessionThread.writeStringLn("150 Opening data connection for " + file.getName());
        Socket dataSocket = sessionThread.openDataSocket();
        if (dataSocket == null) {
            sessionThread.writeStringLn("425 Error opening data socket");
            return;
        }
        // Closing the socket's stream closes the data connection, also when the file can't be made.
        try (InputStream in = dataSocket.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // Copying stops only when the client closes the data connection, which marks the end
            // of the file.
            copy(in, out);
        } catch (IOException e) {
            sessionThread.writeStringLn("451 Error writing file");
            return;
        }
        sessionThread.writeStringLn("226 Transfer complete");
    } // run

} // CmdSTOR
