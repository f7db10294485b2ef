/*
 * Sends channel data only when the peer's window has room, parking the calling thread until a
 * window adjustment or close wakes it. write, adjustWindow and close share one lock and the
 * notEmpty condition: adjustWindow grows the remote window and signals waiters, and close sets the
 * flag and signals them. Each write sends at most one packet and returns its size, so
 * Channel.write loops for the rest.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.transport.message.TransportException;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Channel$BlockingWriter implements Channel$Writer {

    final Channel channel;
    private final Lock lock;
    private final Condition notEmpty;

    private volatile boolean closed;

    public Channel$BlockingWriter(Channel channel) {
        this.channel = channel;
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
    }

    @Override
    public int write(byte[] bytes, int offset, int length, boolean extended) throws TransportException {
        lock.lock();
        try {
            awaitWindow();
            // The smallest of the peer's max packet size, window and length; e.g. window 100, max
            // packet 32768, length 500 gives 100.
            int next = channel.nextDataPacketSize(length);
            channel.sendData(bytes, offset, next, extended);
            return next;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void adjustWindow(long bytesToAdd) {
        lock.lock();
        try {
            channel.remoteWindow.increase(bytesToAdd);
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            closed = true;
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void awaitWindow() {
        // Each await is bounded by WRITE_ALLOWED_TIMEOUT and releases the lock, so adjustWindow
        // and close can run, and the loop rechecks window and flag even without a signal.
        for( ; channel.remoteWindow.size() == 0L && !closed; ) {
            try {
                notEmpty.await(Channel.WRITE_ALLOWED_TIMEOUT.value, Channel.WRITE_ALLOWED_TIMEOUT.unit);
            } catch (InterruptedException e) {
                // interruption is ignored; keep waiting for window space or close
            }
        }
    }
}
