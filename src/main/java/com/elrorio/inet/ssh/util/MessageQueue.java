/*
 * Hands transport messages between threads in arrival order: putMessage appends and wakes waiters,
 * nextMessage blocks for one, and close wakes all waiters, which then drain what remains before
 * getting null.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.transport.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageQueue {

    private final List messages = new ArrayList();
    private boolean closed;

    // Blocks until a message is available or the queue is closed; returns null once closed and drained.
    public synchronized Message nextMessage() {
        // Loop, not if: the condition is re-checked after each wakeup, and interrupts are ignored
        // so waiting continues.
        while (!this.closed && this.messages.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return this.messages.isEmpty() ? null : (Message) this.messages.remove(0);
    }

    public synchronized void putMessage(Message message) {
        this.messages.add(message);
        notifyAll();
    }

    public synchronized void close() {
        this.closed = true;
        notifyAll();
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isEmpty() {
        return this.messages.isEmpty();
    }
}
