/*
 * Reads and writes the two-byte message that closes a directory level: the code byte 'E' followed
 * by a newline. restoreMessage reads only the byte after the code and requires it to be a newline.
 * storeMessage writes both bytes in one call after checking that the message type is supported.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.CdupMessage;
import com.elrorio.inet.scp.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CdupMessageAssembler
    extends MessageAssembler {

    private final static byte messageCode = 'E';

    /**
     * Filled on the first call to getMessageClass from the class name in strings[0]; later calls
     * reuse the cached value.
     */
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
        int next = input.read();
        // End of stream or any byte other than a newline raises IOException.
        if ((next != -1) && (next == '\n')) {
            return message;
        }
        throw new IOException(strings[1]);
    }

    public final void storeMessage(final Message message, final OutputStream output)
            throws IOException {
        assertSupported(message);
        output.write(new byte[] { messageCode, '\n'});
    }

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as the unchecked NoClassDefFoundError, keeping the
            // lookup failure as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static final String[] strings = new String[] { "".replaceAll(" ", ""),
                                                           ""
                                                               .replaceAll(" ",
                                                                           "")};


    /**
     * Returned by every successful restoreMessage instead of a new object.
     */
    private static final CdupMessage message = new CdupMessage();

}
