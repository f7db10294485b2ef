/*
 * The single checked exception of the clients; the two-argument form keeps the underlying cause,
 * as SshConnection does.
 */
package com.elrorio.inet.ftp;

/**
 * Signals that an FTP or SFTP operation failed.
 */
public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }

}
