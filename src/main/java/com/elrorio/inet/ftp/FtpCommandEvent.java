/*
 * Carries the text of a command sent in a session; accept hands it to the listener's command
 * method, which is the dispatch that fireEvent relies on.
 */
package com.elrorio.inet.ftp;

public class FtpCommandEvent extends FtpEvent {

    private final String command;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param command the command sent
     */
    public FtpCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void accept(FtpListener listener) {
        listener.command(this);
    }

}
