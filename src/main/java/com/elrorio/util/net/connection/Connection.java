/*
 * Describes a byte connection with addresses for both ends, blocking reads, and operations for
 * writing, flushing and closing.
 */
package com.elrorio.util.net.connection;

import com.elrorio.util.k.TransportAddress;

import java.io.IOException;

/**
 * A two-way byte connection.
 */
public interface Connection {

    /**
     * @return the local end, or null where it is not known
     */
    TransportAddress localAddress();

    /**
     * @return the remote end
     */
    TransportAddress remoteAddress();

    /**
     * Reads up to {@code length} bytes into {@code buffer}, waiting for at least one.
     *
     * @return the number of bytes read, or -1 at the end of the data
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void flush() throws IOException;

    /**
     * Unlike the other operations, close declares no IOException, so implementations cannot report
     * close failures through a checked exception.
     */
    void close();

}
