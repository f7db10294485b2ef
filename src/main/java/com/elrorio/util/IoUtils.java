/*
 * Static helpers for converting exceptions to IOException and for closing resources without
 * raising errors.
 */
package com.elrorio.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * I/O helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * @return {@code e} itself if it is an IOException, else an IOException caused by it
     */
    public static IOException toIoException(Exception e) {
        // A wrapped exception keeps its message and its cause; a null message stays null.
        return e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
    }

    /**
     * Closes {@code closeable}, ignoring an error.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            // Only IOException is swallowed; runtime exceptions still propagate.
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
