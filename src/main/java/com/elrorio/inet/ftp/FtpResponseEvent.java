/*
 * Carries a response text received in a session; accept hands it to the listener's response
 * method.
 */
package com.elrorio.inet.ftp;

public class FtpResponseEvent extends FtpEvent {

    private final String response;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param response the response received
     */
    public FtpResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public void accept(FtpListener listener) {
        listener.response(this);
    }

}
