package com.pelmerio.wifiarchive.ftpserver;

/**
 * Name to FTPCmd map.
 */
public class CmdMap {

    /**
     * Pairs a command name with the FTPCmd subclass that handles it. It stores the class, not an
     * instance.
     */
    String name;
    protected Class<? extends FTPCmd> cmdClass;

    public CmdMap(String name, Class<? extends FTPCmd> ftpCmdClass) {
        this.name = name;
        this.cmdClass = ftpCmdClass;
    }

    /**
     * Get cmd.
     *
     * @return the cmd
     */
    public Class<? extends FTPCmd> getCommand() {
        return cmdClass;
    }

    /**
     * Set cmd.
     *
     * @param commandClass to set
     */
    public void setCommand(Class<? extends FTPCmd> commandClass) {
        this.cmdClass = commandClass;
    }

    /**
     * Get name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name.
     *
     * @param name to set
     */
    public void setName(String name) {
        this.name = name;
    }
}
