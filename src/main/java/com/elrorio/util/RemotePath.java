package com.elrorio.util;

/**
 * The current directory of a remote file system.
 */
public interface RemotePath {

    /**
     * @param path a path, absolute or relative to the current directory
     * @return the absolute path that <code>path</code> names
     */
    String resolve(String path);

    /**
     * @param path the new current directory, absolute or relative to the current one
     */
    void changeTo(String path);

    /**
     * @return the current directory
     */
    String toString();

}
