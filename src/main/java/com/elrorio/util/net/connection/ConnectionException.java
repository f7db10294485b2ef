/*
 * Wraps the exception that made a connection attempt fail, copying its message and keeping it as
 * the cause.
 */
package com.elrorio.util.net.connection;

import java.io.IOException;

/**
 * Signals that a connection could not be made.
 */
public class ConnectionException extends IOException {

    public ConnectionException(Exception reason) {
        super(reason.getMessage(), reason);
    }

}
