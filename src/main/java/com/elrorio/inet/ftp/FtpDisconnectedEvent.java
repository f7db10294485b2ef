/*
 * Carries the host a session disconnected from; accept routes it to the listener's disconnected
 * method rather than connectionLost.
 */
package com.elrorio.inet.ftp;

public class FtpDisconnectedEvent extends FtpEvent {

    private final String host;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param host the host disconnected from
     */
    public FtpDisconnectedEvent(Object source, String host) {
        super(source);
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void accept(FtpListener listener) {
        listener.disconnected(this);
    }

}
