/*
 * Builds an FTP transfer from the parameters' host and credentials, then lets the parameters
 * configure it, wrapping any exception from either step in an OperationException.
 */
package com.elrorio.filetransfer;

public class FtpFileTransferFactory implements FileTransferFactory {

    @Override
    public FileTransfer transferFor(FileTransferParameters parameters) throws OperationException {
        try {
            FtpTransfer ftpTransfer = new FtpTransfer(parameters.getHostname(), parameters.getUsername(), parameters.getPassword());
            parameters.applyTo(ftpTransfer);
            return ftpTransfer;
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }
}
