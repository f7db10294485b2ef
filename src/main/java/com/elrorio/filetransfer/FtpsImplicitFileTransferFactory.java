/*
 * Creates an implicit-FTPS transfer from the hostname, username and password, then applies the
 * full parameter set to it; any exception from either step is wrapped in an OperationException.
 */
package com.elrorio.filetransfer;

public class FtpsImplicitFileTransferFactory implements FileTransferFactory {

    @Override
    public FileTransfer transferFor(FileTransferParameters fileTransferParameters) throws FileTransferFactory.OperationException {
        try {
            FtpsImplicitTransfer transfer = new FtpsImplicitTransfer(
                    fileTransferParameters.getHostname(),
                    fileTransferParameters.getUsername(),
                    fileTransferParameters.getPassword()
            );
            fileTransferParameters.applyTo(transfer);
            return transfer;
        } catch (Exception e) {
            throw new FileTransferFactory.OperationException(e);
        }
    }
}
