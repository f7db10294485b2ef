/*
 * The callbacks an scp operation makes: start and completion per file, progress as an offset of a
 * length, and each directory it creates.
 */
package com.elrorio.inet.scp.protocol;

import java.io.File;

/**
 * Follows the transfers of an {@link ScpOperation}. The file is the local one, or null where the operation
 * reads from or writes to a stream.
 */
public interface OperationListener {

    void onTransferStarted(File file);

    void onTransferProgress(File file, long offset, long length);

    void onTransferCompleted(File file, long length);

    void onDirectoryCreated(File directory);

}
