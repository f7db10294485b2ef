/*
 * Carries the host a session connected to; accept routes it to the listener's connected method.
 */
package com.elrorio.inet.ftp;

public class FtpConnectedEvent extends FtpEvent {

    private final String host;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param host the host connected to
     */
    public FtpConnectedEvent(Object source, String host) {
        super(source);
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void accept(FtpListener listener) {
        listener.connected(this);
    }

}
