package com.elrorio.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A source or sink of bytes.
 */
public interface Source {

    /**
     * @return true if the source can be written
     */
    boolean writeAllowed();

    /**
     * @return true if the source can be read
     */
    boolean readAllowed();

    /**
     * @return a new stream that reads the source
     * @throws IOException if the source cannot be read
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return a new stream that writes the source
     * @throws IOException if the source cannot be written
     */
    OutputStream getOutputStream() throws IOException;

}
