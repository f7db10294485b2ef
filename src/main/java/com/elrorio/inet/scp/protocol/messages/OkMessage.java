/*
 * The OK text is only for display; the wire form is one zero byte.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Acknowledges the last message: a zero byte.
 */
public class OkMessage extends Message {

    @Override
    public String toString() {
        return "OK";
    }

}
