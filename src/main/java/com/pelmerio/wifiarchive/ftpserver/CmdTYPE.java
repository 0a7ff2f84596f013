package com.pelmerio.wifiarchive.ftpserver;

import java.util.Locale;

/**
 * Sets the transfer type; files are always sent as they are stored.
 */
public class CmdTYPE extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdTYPE(FTPClient sessionThread, String input) {
        super(sessionThread, CmdTYPE.class.toString());
        this.input = input;
    } // CmdTYPE

    @Override
    public void run() {
        String param = getParameter(input).toUpperCase(Locale.US);
        if (param.startsWith("A") || param.startsWith("I") || param.equals("L 8")) {
            sessionThread.writeStringLn("200 Type set to " + param);
        } else {
            sessionThread.writeStringLn("504 Unsupported type");
        }
    } // run

} // CmdTYPE
