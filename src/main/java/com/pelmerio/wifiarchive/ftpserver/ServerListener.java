/*
 * Runs the accept loop for an FTPServer's listening socket on its own thread, starting and
 * registering one FTPClient thread per incoming connection, each with a new
 * NormalDataSocketFactory.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.net.ServerSocket;
import java.net.Socket;

public class ServerListener extends Thread {
    FTPServer ftpServer = null;

    public ServerListener(FTPServer server) {
        this.ftpServer = server;
    }

    /**
     * Closing the shared socket makes the blocked accept call in run throw, which ends the loop
     * and the thread.
     */
    public void quit() {
        try {
            ftpServer.getSocket().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {

        ServerSocket ss;
        Socket s;
        FTPClient ftpClient;

        ss = ftpServer.getSocket();
        try {
            while (true) {
                s = ss.accept();
                ftpClient = new FTPClient(ftpServer, s, new NormalDataSocketFactory());
                ftpClient.start();
                ftpServer.registerSessionThread(ftpClient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
