/*
 * Carries the host whose connection was lost, as a type separate from FtpDisconnectedEvent so
 * listeners can tell the two apart; accept routes it to connectionLost.
 */
package com.elrorio.inet.ftp;

public class FtpConnectionLostEvent extends FtpEvent {

    private final String host;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param host the host whose connection was lost
     */
    public FtpConnectionLostEvent(Object source, String host) {
        super(source);
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void accept(FtpListener listener) {
        listener.connectionLost(this);
    }

}
