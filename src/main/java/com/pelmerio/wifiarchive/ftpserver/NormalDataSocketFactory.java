package com.pelmerio.wifiarchive.ftpserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Opens the data connection of a session: passive (PASV, the client connects to us) or active
 * (PORT, we connect to the client). Each setting serves one transfer.
 */
public class NormalDataSocketFactory {

    protected ServerSocket server;
    protected InetAddress remoteAddr;
    protected int remotePort;

    /**
     * Listens on a free port of the given local address.
     *
     * @return the port, or 0 when none could be opened
     */
    public int onPasv(InetAddress bindAddress) {
        clearState();
        try {
            server = new ServerSocket(0, 1, bindAddress);
            server.setSoTimeout(30000);
            return server.getLocalPort();
        } catch (IOException e) {
            clearState();
            return 0;
        }
    } // onPasv

    public void onPort(InetAddress dest, int port) {
        clearState();
        remoteAddr = dest;
        remotePort = port;
    } // onPort

    /**
     * @return the connected data socket, or null when no mode was set or the connection failed
     */
    public Socket onTransfer() {
        Socket socket = null;
        try {
            if (server != null) {
                socket = server.accept();
            } else if (remoteAddr != null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(remoteAddr, remotePort), 30000);
            }
        } catch (IOException e) {
            socket = null;
        }
        clearState();
        return socket;
    } // onTransfer

    public void clearState() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
            }
        }
        server = null;
        remoteAddr = null;
    } // clearState
} // NormalDataSocketFactory
