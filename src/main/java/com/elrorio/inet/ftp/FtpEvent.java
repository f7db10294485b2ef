/*
 * Base of the event types: each subclass's accept calls the one FtpListener method for its type.
 * That lets fireEvent deliver any event without type checks, and it means a new event type needs a
 * new listener method.
 */
package com.elrorio.inet.ftp;

/**
 * An event of an FTP or SFTP session, handed to each {@link FtpListener}.
 */
public abstract class FtpEvent {

    private final Object source;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     */
    protected FtpEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Hands this event to the method of <code>listener</code> that takes it.
     */
    public abstract void accept(FtpListener listener);

}
