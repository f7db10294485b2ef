/*
 * Exposes a remote file download as an InputStream. streamFor connects a PipedOutputStream to this
 * stream, and run, executed on a thread separate from the reader, has the FileTransfer resume the
 * download of fileName from offset into that writing end. Readers pull bytes from the pipe. A
 * failure of the download is kept and rethrown as an IOException by the next read, checked both
 * before reading and when the pipe reports end of stream.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.PropertiesIo;
import com.elrorio.util.NullCheck;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class FileTransferPipedInputStream extends PipedInputStream implements Runnable {

    private final FileTransfer transfer;
    private final String fileName;
    private final long offset;
    private final PipedOutputStream outputStream;

    /**
     * Written by the download thread and read by reader threads, hence volatile; it stays null
     * unless resumeDownload throws.
     */
    private volatile Exception error;

    public static FileTransferPipedInputStream streamFor(FileTransfer transfer, String fileName, long offset) throws Exception {
        PipedOutputStream outputStream = new PipedOutputStream();
        FileTransferPipedInputStream inputStream = new FileTransferPipedInputStream(transfer, fileName, offset, outputStream);
        outputStream.connect(inputStream);
        return inputStream;
    }

    private FileTransferPipedInputStream(FileTransfer transfer, String fileName, long offset, PipedOutputStream outputStream) {
        NullCheck.checkNotNull(transfer);
        this.transfer = transfer;
        NullCheck.checkNotNull(fileName);
        this.fileName = fileName;
        this.offset = offset;
        NullCheck.checkNotNull(outputStream);
        this.outputStream = outputStream;
    }

    @Override
    public void run() {
        try {
            transfer.resumeDownload(outputStream, fileName, offset);
        } catch (Exception e) {
            error = e;
        } finally {
            // Closing the writing end lets readers see end of stream after success or failure
            // instead of blocking for more data.
            PropertiesIo.closeQuietly(outputStream);
        }
    }

    @Override
    public synchronized int read() throws IOException {
        throwPendingError();
        int value = super.read();
        if (value == -1) {
            // the pipe ends also when the download fails
            throwPendingError();
        }
        return value;
    }

    @Override
    public synchronized int read(byte[] bytes, int offset, int length) throws IOException {
        throwPendingError();
        int count = super.read(bytes, offset, length);
        if (count == -1) {
            throwPendingError();
        }
        return count;
    }

    private void throwPendingError() throws IOException {
        Exception exception = error;
        if (exception != null) {
            throw PropertiesIo.toIoException(exception);
        }
    }
}
