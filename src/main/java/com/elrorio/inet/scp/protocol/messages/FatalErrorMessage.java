/*
 * Holds only the text; MessageCodec writes status byte 2 before it and a newline after it.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Reports a fatal error; the operation ends (status byte 2, then a line of text).
 */
public class FatalErrorMessage extends Message {

    public final String message;

    public FatalErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }

}
