/*
 * Converts error messages to and from wire form: the code byte 0x01, the message text, and a
 * trailing newline. restoreMessage takes the whole line returned by readMessageLine as the text.
 * storeMessage builds the full frame in one array and writes it with a single call. The message
 * class is resolved lazily from strings[0] and cached.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.ErrorMessage;
import com.elrorio.inet.scp.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ErrorMessageAssembler
    extends MessageAssembler {

    private final static byte messageCode = 0x01;

    static Class messageClass;

    public final byte getMessageCode() {
        return messageCode;
    }

    public final Class getMessageClass() {
        if (messageClass == null) {
            messageClass = loadClass(strings[0]);
        }
        return messageClass;
    }

    public final Message restoreMessage(final InputStream input)
            throws IOException {
        String line = readMessageLine(input);
        // The line is used as is, so the text keeps any spaces it contains.
        return new ErrorMessage(line);
    }

    public final void storeMessage(final Message message, final OutputStream output)
            throws IOException {
        assertSupported(message);
        // The text is encoded with the charset named in strings[1], which is separate from the
        // class name in strings[0].
        byte[] bytes = ((ErrorMessage)message).getMessage().getBytes(strings[1]);

        // Two extra bytes hold the code at the front and the newline at the end; 12 bytes of text
        // give a 14-byte buffer with the text at offsets 1 to 12.
        byte [] buffer = new byte[bytes.length + 2];
        buffer[0] = messageCode;
        System.arraycopy(bytes, 0, buffer, 1, bytes.length);
        buffer[buffer.length - 1] = '\n';

        output.write(buffer);
    }

    static Class loadClass(final String name) {
        try {
            // Same lookup as in the other assemblers: a missing class becomes NoClassDefFoundError
            // with the original exception as its cause.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static final String[] strings = new String[] { "".replaceAll(" ", ""),
                                                           "".replaceAll(" ",
                                                                         "")};

}
