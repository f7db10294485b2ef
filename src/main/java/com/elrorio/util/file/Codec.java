package com.elrorio.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes values in a byte format.
 *
 * @param <T> type of the values
 */
public interface Codec<T> {

    /**
     * @return the next value of {@code input}
     * @throws java.io.EOFException if {@code input} ends before a value starts
     */
    T read(InputStream input) throws IOException;

    /**
     * Writes {@code value} to {@code output} and flushes it.
     */
    void write(T value, OutputStream output) throws IOException;

}
