/*
 * Builds an FTPS transfer from the parameters' host and credentials, then lets the parameters
 * configure it, wrapping any exception from either step in an OperationException.
 */
package com.elrorio.filetransfer;

public class FtpsFileTransferFactory implements FileTransferFactory {

    @Override
    public FileTransfer transferFor(FileTransferParameters parameters) throws OperationException {
        try {
            FtpsTransfer ftpsTransfer = new FtpsTransfer(parameters.getHostname(), parameters.getUsername(), parameters.getPassword());
            parameters.applyTo(ftpsTransfer);
            return ftpsTransfer;
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }
}
