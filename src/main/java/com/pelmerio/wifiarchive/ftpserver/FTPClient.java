/*
 * Runs one FTP session on its own thread: greets the client, reads UTF-8 command lines from the
 * control socket and hands each, by its verb, to a command class made by reflection. Login state
 * (user name and authenticated flag) and the working dir live here and are read and changed by the
 * commands; data connections go through the session's socket factory. Commands outside the
 * login-free list are refused until PASS succeeds. The session ends when the client disconnects,
 * QUIT runs, a write fails or quit is called from outside.
 */
package com.pelmerio.wifiarchive.ftpserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * One FTP session: a thread per control connection that reads command lines and runs the command
 * class the table names for each.
 */
public class FTPClient extends Thread {

    /**
     * Verb-to-class table searched by dispatchCommand; each listed class needs a public
     * constructor taking (FTPClient, String).
     */
    protected static CmdMap[] cmdClasses = {
            new CmdMap("USER", CmdUSER.class),
            new CmdMap("PASS", CmdPASS.class),
            new CmdMap("SYST", CmdSYST.class),
            new CmdMap("FEAT", CmdFEAT.class),
            new CmdMap("OPTS", CmdOPTS.class),
            new CmdMap("NOOP", CmdNOOP.class),
            new CmdMap("QUIT", CmdQUIT.class),
            new CmdMap("PWD", CmdPWD.class),
            new CmdMap("CWD", CmdCWD.class),
            new CmdMap("CDUP", CmdCDUP.class),
            new CmdMap("TYPE", CmdTYPE.class),
            new CmdMap("PASV", CmdPASV.class),
            new CmdMap("PORT", CmdPORT.class),
            new CmdMap("LIST", CmdLIST.class),
            new CmdMap("RETR", CmdRETR.class),
            new CmdMap("STOR", CmdSTOR.class),
            new CmdMap("MKD", CmdMKD.class),
            new CmdMap("DELE", CmdDELE.class),
    };

    // Commands that run before login.
    protected static final String[] noLoginCmds = {"USER", "PASS", "SYST", "FEAT", "OPTS", "NOOP", "QUIT"};

    protected FTPServer server;
    protected Socket cmdSocket;
    protected OutputStream out;
    protected NormalDataSocketFactory dataSocketFactory;
    protected File workingDir;
    protected String username;
    protected boolean authenticated = false;

    // constructor
    public FTPClient(FTPServer server, Socket socket, NormalDataSocketFactory dataSocketFactory) {
        this.server = server;
        this.cmdSocket = socket;
        this.dataSocketFactory = dataSocketFactory;
        try {
            // A canonical working dir lets PWD cut the root's canonical path off as a prefix.
            this.workingDir = server.getRootDir().getCanonicalFile();
        } catch (IOException e) {
            this.workingDir = server.getRootDir();
        }
    } // FTPClient

    @Override
    public void run() {
        try {
            // out is set only here, so writeStringLn works only once run has started.
            out = cmdSocket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream(), "UTF-8"));
            writeStringLn("220 FTP server ready");
            String line;
            // readLine returns null when the client closes the connection and throws once quit has
            // closed the socket; either ends the loop.
            while ((line = in.readLine()) != null && !cmdSocket.isClosed()) {
                dispatchCommand(line);
            }
        } catch (IOException e) {
        } finally {
            quit();
        }
    } // run

    protected void dispatchCommand(String input) {
        // "retr song.mp3" yields "RETR"; the whole line is still passed on, and commands take
        // their parameter from it.
        String verb = input.trim().split(" ")[0].toUpperCase(Locale.US);
        Class<? extends FTPCmd> cmdClass = null;
        for (CmdMap cmdMap : cmdClasses) {
            if (cmdMap.getName().equals(verb)) cmdClass = cmdMap.getCommand();
        }
        if (cmdClass == null) {
            writeStringLn("502 Command not recognized");
            return;
        }
        boolean noLogin = false;
        for (String name : noLoginCmds) {
            if (name.equals(verb)) noLogin = true;
        }
        if (!authenticated && !noLogin) {
            writeStringLn("530 Login first with USER and PASS");
            return;
        }
        try {
            // Any exception, whether from building the command or from its run, is reported as 451
            // and the session goes on.
            cmdClass.getConstructor(FTPClient.class, String.class).newInstance(this, input).run();
        } catch (Exception e) {
            e.printStackTrace();
            writeStringLn("451 Internal error");
        }
    } // dispatchCommand

    /**
     * Synchronized so whole reply lines from different threads do not interleave; CRLF ends each
     * line as FTP requires.
     */
    public synchronized void writeStringLn(String str) {
        try {
            out.write((str + "\r\n").getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            // A failed write ends the session, which also ends the read loop.
            quit();
        }
    } // writeStringLn

    /**
     * Closes the control connection, which ends the session thread.
     */
    public void quit() {
        // Closes any waiting passive listener before the control socket; run's finally may call
        // this again after it has already run.
        dataSocketFactory.clearState();
        try {
            cmdSocket.close();
        } catch (IOException e) {
        }
    } // quit

    /**
     * @return the passive port opened on the address the client reached us at, 0 on failure
     */
    public int onPasv() {
        return dataSocketFactory.onPasv(cmdSocket.getLocalAddress());
    }

    public void onPort(InetAddress dest, int port) {
        dataSocketFactory.onPort(dest, port);
    }

    public Socket openDataSocket() {
        return dataSocketFactory.onTransfer();
    }

    public FTPServer getServer() {
        return server;
    }

    public InetAddress getLocalAddress() {
        return cmdSocket.getLocalAddress();
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
} // FTPClient
