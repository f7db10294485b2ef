/*
 * Decodes scp messages from a stream one at a time and encodes them back. read looks at the first
 * byte to pick the message type and parses the rest of its line. write sends a status byte only
 * for ok, warning and error, and otherwise sends the message's own toString line. Every write is
 * flushed, so the peer sees each message at once.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.util.file.Codec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the messages of the scp protocol: a status byte 0 (ok), 1 (warning) or 2 (error) with
 * the error's line, or a line that starts with C (file), D (directory), E (end of directory) or T (times).
 */
public class MessageCodec implements Codec<Message> {

    @Override
    public Message read(InputStream input) throws IOException {
        // End of stream before a message raises EOFException instead of returning null.
        int type = input.read();
        switch (type) {
            case -1:
                throw new EOFException();
            case 0:
                return new OkMessage();
            case 1:
                return new WarningMessage(readLine(input));
            case 2:
                return new FatalErrorMessage(readLine(input));
            case 'C': {
                // The limit of 3 keeps spaces inside the name: 0644 12 my file.txt gives mode
                // 0644, length 12 and name my file.txt.
                String[] parts = readLine(input).split(" ", 3);
                return new FileMessage(parts[2], Long.parseLong(parts[1]), parts[0]);
            }
            case 'D': {
                String[] parts = readLine(input).split(" ", 3);
                return new DirectoryMessage(parts[2], parts[0]);
            }
            case 'E':
                readLine(input);
                return new EndDirectoryMessage();
            case 'T': {
                String[] parts = readLine(input).split(" ");
                // The line is mtime 0 atime 0 in seconds; parts 0 and 2 hold the times, scaled to
                // milliseconds, so 60 becomes 60000.
                return new TimeMessage(Long.parseLong(parts[0]) * 1000, Long.parseLong(parts[2]) * 1000);
            }
            default:
                // The rest of the line is read into the text to show what arrived.
                throw new IOException("Unknown scp message: " + (char) type + readLine(input));
        }
    }

    @Override
    public void write(Message message, OutputStream output) throws IOException {
        if (message instanceof OkMessage) {
            // An ok is a single zero byte with no line after it.
            output.write(0);
        } else {
            if (message instanceof WarningMessage) {
                output.write(1);
            } else if (message instanceof FatalErrorMessage) {
                output.write(2);
            }
            // File, directory, end and time messages get no status byte; their line begins with
            // their own letter.
            output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        }
        output.flush();
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // The newline ends the line and is dropped; end of stream before it raises EOFException.
        for (int b = input.read(); b != '\n'; b = input.read()) {
            if (b == -1) {
                throw new EOFException();
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

}
