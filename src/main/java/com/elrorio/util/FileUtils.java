/*
 * Static helpers that turn file-system failures into IOException.
 */
package com.elrorio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates {@code directory} unless it is there already.
     *
     * @throws IOException if it cannot be created
     */
    public static void createDirectory(File directory) throws IOException {
        // Also creates any missing parents, and does nothing if the directory already exists.
        Files.createDirectories(directory.toPath());
    }

    /**
     * @param time milliseconds since 1970
     * @throws IOException if the time cannot be set
     */
    public static void setLastModified(File file, long time) throws IOException {
        // File.setLastModified reports failure only through its false result, so this turns that
        // result into an exception.
        if (!file.setLastModified(time)) {
            throw new IOException("Cannot set the modification time of " + file);
        }
    }

}
