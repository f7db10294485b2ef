/*
 * Builds an AftpFileTransfer from the given connection parameters, falling back to the class's
 * default port when none is given, and lets the parameters configure the new instance.
 */
package com.elrorio.filetransfer;

public class AftpFileTransferFactory implements FileTransferFactory {

	@Override
    public FileTransfer transferFor(FileTransferParameters parameters) throws OperationException {
		try {
			
			int port = (parameters.getPort() != null) ? parameters.getPort() : AftpFileTransfer.DEFAULT_PORT;
			AftpFileTransfer aftpFileTransfer = new AftpFileTransfer(parameters.getHostname(), port, parameters.getUsername(), parameters.getPassword());
			parameters.applyTo(aftpFileTransfer);
			
			return aftpFileTransfer;
		}
		catch(Exception e) {
			// Catching Exception also turns runtime errors from construction or applyTo into an
			// OperationException.
			throw new OperationException(e);
		}
	}

}
