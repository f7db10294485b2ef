/*
 * Base for requests that open a session channel. Subclasses store the opened SessionClient in
 * channel, and getChannel returns null until they do.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.connection.channels.SessionClient;

public abstract class SessionRequest extends AbstractChannelRequest {

    protected SessionClient channel;

    public SessionRequest(long windowSize, int packetSize) {
        super(windowSize, packetSize);
    }

    protected SessionRequest() {
    }

    public Channel getChannel() {
        return channel;
    }
}
