package com.pelmerio.wifiarchive.ftpserver;

import java.util.Locale;

/**
 * Sets an option; only UTF8 is known, and it is always on.
 */
public class CmdOPTS extends FTPCmd implements Runnable {

    protected String input;

    // constructor
    public CmdOPTS(FTPClient sessionThread, String input) {
        super(sessionThread, CmdOPTS.class.toString());
        this.input = input;
    } // CmdOPTS

    @Override
    public void run() {
        String param = getParameter(input).toUpperCase(Locale.US);
        if (param.equals("UTF8 ON") || param.equals("UTF8")) {
            sessionThread.writeStringLn("200 UTF8 always on");
        } else {
            sessionThread.writeStringLn("501 Unrecognized option");
        }
    } // run

} // CmdOPTS
