/*
 * Holds only the text; MessageCodec writes status byte 1 before it and a newline after it.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Reports a warning; the operation may go on (status byte 1, then a line of text).
 */
public class WarningMessage extends Message {

    public final String message;

    public WarningMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }

}
