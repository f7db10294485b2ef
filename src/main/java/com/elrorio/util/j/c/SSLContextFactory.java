package com.elrorio.util.j.c;

import com.elrorio.util.ThreadSafe;

import javax.net.ssl.SSLContext;

/**
 * Specifies contraint for classes performing SSLContext creation
 */
@ThreadSafe
public interface SSLContextFactory {

    /**
     * Creates SSL context instance
     * @return SSL context instance
     * @throws SSLContextException if SSL context creation fails
     */
    SSLContext create() throws SSLContextException;
}
