/*
 * Adapts a Connection to an InputStream, with both read forms delegating to the connection's read.
 */
package com.elrorio.util.net.connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data a {@link Connection} receives.
 */
public class ConnectionInputStream extends InputStream {

    private final Connection connection;

    public ConnectionInputStream(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The byte is masked to 0..255 so that a data byte of 0xFF is not confused with the -1 end
        // marker.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return connection.read(buffer, offset, length);
    }

}
