/*
 * Converts directory messages to and from their text line. storeMessage writes 'D', then
 * directoryWord, a space, the digit 0, a space, the name and a newline, encoded with the charset
 * named in strings[0]. restoreMessage reads one line with readMessageLine and keeps only what
 * follows the second space as the directory name. Because of this, names that contain spaces come
 * back whole.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.DirectoryMessage;
import com.elrorio.inet.scp.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DirectoryMessageAssembler
    extends MessageAssembler {

    private final static String directoryWord = "".replaceAll(" ", "");

    private final static byte messageCode = 'D';

    static Class messageClass;

    public final byte getMessageCode() {
        return messageCode;
    }

    public final Class getMessageClass() {
        if (messageClass == null) {
            messageClass = loadClass(strings[1]);
        }
        return messageClass;
    }

    public final Message restoreMessage(final InputStream input)
            throws IOException {
        String line = readMessageLine(input);
        // A limit of 3 stops splitting after the second space; for the line "a b my dir", parts[2]
        // is "my dir".
        String[] parts = line.split(" ", 3);
        return new DirectoryMessage(parts[2]);
    }

    public final void storeMessage(final Message message, final OutputStream output)
            throws IOException {
        assertSupported(message);
        StringBuffer buffer = new StringBuffer();
        buffer.append('D');
        buffer.append(directoryWord);
        buffer.append(" ");
        // The size field is always written as 0 for a directory.
        buffer.append(0);
        buffer.append(" ");
        buffer.append(((DirectoryMessage)message).getName());
        buffer.append('\n');
        // getBytes with a charset name throws UnsupportedEncodingException, which is an
        // IOException, if the name is unknown.
        output.write(buffer.toString().getBytes(strings[0]));
    }

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static final String[] strings = new String[] { "".replaceAll(" ", ""),
                                                           "".replaceAll(" ",
                                                                         "")};
}
