/*
 * Carries a directory listing as an Enumeration of FtpFile entries, stored as given without
 * copying; accept routes it to the listener's listing method.
 */
package com.elrorio.inet.ftp;

import java.util.Enumeration;

public class FtpListingEvent extends FtpEvent {

    private final Enumeration files;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param files the listed <code>FtpFile</code>s
     */
    public FtpListingEvent(Object source, Enumeration files) {
        super(source);
        this.files = files;
    }

    public Enumeration getFiles() {
        return files;
    }

    public void accept(FtpListener listener) {
        listener.listing(this);
    }

}
