/*
 * Holds the server's settings (port, credentials, root dir) and its listening socket, starts and
 * stops the listener thread, and tracks live sessions so stop can close them. The port is only
 * read when start binds, while sessions read the credentials and root dir as they run.
 */
package com.pelmerio.wifiarchive.ftpserver;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP server: binds the port and starts a ServerListener, which hands each connection to an
 * FTPClient session.
 */
public class FTPServer {

    protected Context context;
    protected int port = 2121;
    protected String username;
    protected String password;
    protected File rootDir;
    protected ServerSocket socket;
    protected ServerListener listener;
    protected final List<FTPClient> sessionThreads = new ArrayList<>();

    // constructor
    public FTPServer(Context context) {
        this.context = context;
    } // FTPServer

    public void start() {
        if (wasStarted()) return;
        try {
            socket = new ServerSocket();
            // Address reuse must be set before bind; it lets a restart bind the port again while
            // old connections linger.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            listener = new ServerListener(this);
            listener.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A null socket makes wasStarted false, so start can be tried again.
            socket = null;
        }
    } // start

    public void stop() {
        if (listener != null) {
            listener.quit();
            // The port is free again only once the blocked accept() has returned.
            try {
                listener.join(2000);
            } catch (InterruptedException e) {
            }
        }
        listener = null;
        socket = null;
        // Ends every registered session by closing its control socket; the lock keeps
        // registerSessionThread from adding one meanwhile.
        synchronized (sessionThreads) {
            for (FTPClient sessionThread : sessionThreads) {
                sessionThread.quit();
            }
            sessionThreads.clear();
        }
    } // stop

    public boolean wasStarted() {
        return socket != null && socket.isBound() && !socket.isClosed();
    } // wasStarted

    public void registerSessionThread(FTPClient sessionThread) {
        synchronized (sessionThreads) {
            // Walks backwards so removing a finished thread does not shift entries not yet
            // visited; this keeps ended sessions from piling up.
            for (int i = sessionThreads.size() - 1; i >= 0; i--) {
                if (!sessionThreads.get(i).isAlive()) sessionThreads.remove(i);
            }
            sessionThreads.add(sessionThread);
        }
    } // registerSessionThread

    public ServerSocket getSocket() {
        return socket;
    }

    public Context getContext() {
        return context;
    }

    public File getRootDir() {
        return rootDir;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }
} // FTPServer
