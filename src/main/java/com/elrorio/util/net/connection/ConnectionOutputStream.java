package com.elrorio.util.net.connection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends data through a {@link Connection}.
 */
public class ConnectionOutputStream extends OutputStream {

    private final Connection connection;

    public ConnectionOutputStream(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        connection.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        connection.flush();
    }

}
