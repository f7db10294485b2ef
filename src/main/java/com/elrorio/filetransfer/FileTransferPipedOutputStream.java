/*
 * Exposes a remote file upload as an OutputStream. streamFor connects this stream to a
 * PipedInputStream with a 65536-byte buffer, and run, executed on a separate thread, has the
 * FileTransfer resume the upload of size bytes into fileName at offset, reading from that pipe.
 * Each write or flush rethrows as an IOException any failure the upload thread recorded. close
 * ends the pipe, then waits for run to mark the upload done, so a failure at the tail of the
 * transfer still reaches the caller.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.PropertiesIo;
import com.elrorio.util.NullCheck;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileTransferPipedOutputStream extends PipedOutputStream implements Runnable {

    private final FileTransfer transfer;
    private final String fileName;
    private final long offset;
    private final long size;
    private final PipedInputStream input;
    private final Lock lock;
    private final Condition finished;

    /**
     * Set only by run, under lock, once resumeUpload returns or throws; waitForCompletion reads it
     * under the same lock.
     */
    private boolean done;

    private volatile Exception error;

    public static FileTransferPipedOutputStream streamFor(FileTransfer transfer, String fileName, long offset, long size) throws Exception {
        PipedInputStream inputStream = new PipedInputStream(65536);
        FileTransferPipedOutputStream outputStream = new FileTransferPipedOutputStream(transfer, fileName, offset, size, inputStream);
        outputStream.connect(inputStream);
        return outputStream;
    }

    private FileTransferPipedOutputStream(FileTransfer transfer, String fileName, long offset, long size, PipedInputStream inputStream) {
        NullCheck.checkNotNull(transfer);
        this.transfer = transfer;
        NullCheck.checkNotNull(fileName);
        this.fileName = fileName;
        this.offset = offset;
        this.size = size;
        NullCheck.checkNotNull(inputStream);
        this.input = inputStream;
        lock = new ReentrantLock();
        finished = lock.newCondition();
    }

    @Override
    public void run() {
        // Held for the entire upload. The await in waitForCompletion releases the lock, so that
        // method only regains it while run is outside this block.
        lock.lock();
        try {
            transfer.resumeUpload(input, size, fileName, offset);
        } catch (Exception e) {
            error = e;
        } finally {
            done = true;
            finished.signalAll();
            lock.unlock();
        }
    }

    @Override
    public void write(int value) throws IOException {
        super.write(value);
        throwPendingError();
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        super.write(bytes, offset, length);
        throwPendingError();
    }

    @Override
    public synchronized void flush() throws IOException {
        super.flush();
        throwPendingError();
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Closing first gives the upload reader end of stream, which lets resumeUpload return;
        // only after that can done become true.
        waitForCompletion();
        throwPendingError();
    }

    private void waitForCompletion() {
        lock.lock();
        try {
            while (!done) {
                try {
                    // The 1 ms timed wait rechecks done repeatedly, so a missed signal delays
                    // close by at most one wait period.
                    finished.await(1L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and close stops waiting; throwPendingError
                    // then reports only an error already recorded.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void throwPendingError() throws IOException {
        Exception exception = error;
        if (exception != null) {
            throw PropertiesIo.toIoException(exception);
        }
    }
}
