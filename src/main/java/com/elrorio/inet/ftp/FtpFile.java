/*
 * An immutable listing entry; deleteDirRecursive uses its directory flag to choose between
 * recursing into it and deleting it as a file.
 */
package com.elrorio.inet.ftp;

/**
 * An entry of a remote directory listing.
 */
public class FtpFile {

    private final String filename;
    private final boolean directory;

    public FtpFile(String filename, boolean directory) {
        this.filename = filename;
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isDirectory() {
        return directory;
    }

}
