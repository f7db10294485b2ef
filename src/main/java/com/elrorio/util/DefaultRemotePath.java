/*
 * Tracks a current directory and turns absolute or relative paths into normalized absolute ones,
 * working purely on the text without touching any file system.
 */
package com.elrorio.util;

import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * The current directory of a remote file system with '/' separated paths.
 */
public class DefaultRemotePath implements RemotePath {

    private String current;

    /**
     * @param start the absolute path of the current directory
     */
    public DefaultRemotePath(String start) {
        current = normalize(start);
    }

    public String resolve(String path) {
        // A relative path is appended to current, so with current /a and path ../b, the joined
        // /a/../b normalizes to /b.
        return normalize(path.startsWith("/") ? path : current + "/" + path);
    }

    public void changeTo(String path) {
        current = resolve(path);
    }

    public String toString() {
        return current;
    }

    /** Drops empty and "." names and takes ".." back one name. */
    private static String normalize(String path) {
        // StringTokenizer skips empty tokens, so repeated or trailing slashes vanish. A '..' at
        // the top is ignored, so /../x gives /x, and an empty path gives /.
        LinkedList<String> names = new LinkedList<String>();
        for (StringTokenizer tokens = new StringTokenizer(path, "/"); tokens.hasMoreTokens(); ) {
            String name = tokens.nextToken();
            if (name.equals("..")) {
                if (!names.isEmpty()) {
                    names.removeLast();
                }
            } else if (!name.equals(".")) {
                names.add(name);
            }
        }
        return "/" + String.join("/", names);
    }

}
