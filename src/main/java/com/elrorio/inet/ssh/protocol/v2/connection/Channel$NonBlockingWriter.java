/*
 * Never blocks the caller: a write that finds no window, or finds earlier bytes of the same stream
 * still queued, is copied into that stream's buffer, and adjustWindow drains the buffers once the
 * peer grants more space. One lock serialises write and adjustWindow, so within each stream queued
 * bytes always go out before newer ones.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.io.DataBuffer;
import com.elrorio.util.transport.message.TransportException;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Channel$NonBlockingWriter implements Channel$Writer {

    final Channel channel;
    private final DataBuffer dataBuffer;
    private final DataBuffer stderrBuffer;
    private final Lock lock;

    public Channel$NonBlockingWriter(Channel channel) {
        this.channel = channel;
        this.dataBuffer = new DataBuffer(2 * channel.remoteMaxPacketSize);
        this.stderrBuffer = new DataBuffer(2 * channel.remoteMaxPacketSize);
        this.lock = new ReentrantLock();
    }

    @Override
    public int write(byte[] bytes, int offset, int length, boolean extended) throws TransportException {
        lock.lock();
        try {
            int next = channel.nextDataPacketSize(length);
            DataBuffer buffer = extended ? stderrBuffer : dataBuffer;
            // data is queued while the window is exhausted or earlier data is still pending
            if (next <= 0 || !buffer.isEmpty()) {
                buffer.write(bytes, offset, length);
                // Reporting the full length as written tells Channel.write the request is handled,
                // ending its loop.
                return length;
            }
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
            // Stdout is drained before stderr, so it gets first share of the new window.
            flushBuffer(dataBuffer);
            flushBuffer(stderrBuffer);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() { }

    private void flushBuffer(DataBuffer buffer) {
        try {
            int totalWritten = 0;
            int remaining = buffer.size();
	        int size;
	        // Each pass sends one packet from the next unsent offset; e.g. 70000 queued, window
	        // 50000, max packet 32768 sends 32768 then 17232, stops at window 0, and 20000 stay
	        // queued.
	        for(; ((size = channel.nextDataPacketSize(remaining)) > 0); totalWritten += size, remaining -= size) {
        	channel.sendData(buffer.array(), totalWritten, size, buffer == stderrBuffer);
        }
            buffer.discard(totalWritten);
        } catch (Exception e) {
            // A send failure is logged rather than thrown, since adjustWindow declares no checked
            // exception.
            channel.logErrorSendingMessage(e);
        }
    }
}
