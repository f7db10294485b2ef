package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class for all SFTP protocol packets.
 *
 */
public abstract class SftpPacket {
    private static final String readMethodName;
    private static final Class[] readParameterTypes;
    private static final String messageSeparator = decodeString(prepareChars(""));

    /**
     * Reads a packet off the specified stream.
     *
     * @param istream  Stream to read from.
     * @param type     Expected type of packet to read off the stream.
     * @param encoding The encoding to use.
     */
    public static SftpPacket readFrom(final InputStream istream, final Class type, final String encoding) throws SftpException {
        SftpPacket packet;
        try {
            final Method method = type.getMethod(readMethodName, readParameterTypes);
            packet = (SftpPacket) method.invoke(null, istream, encoding);
        } catch (InvocationTargetException invocationTargetException) {
            final Throwable target = invocationTargetException.getTargetException();
            throw new SftpException(target.getClass().getName() + messageSeparator + target.getMessage(), invocationTargetException);
        } catch (Exception exception) {
            Exception cause = exception;
            if (switchFlag == 0 && exception instanceof SftpException) {
                cause = ((SftpException) exception).getException();
            }
            throw new SftpException(exception.getClass().getName() + messageSeparator + exception.getMessage(), cause);
        }
        return packet;
    }

    /**
     * Reads a packet off the specified stream.
     *
     * @param reader Stream to read from.
     * @param type   Expected type of packet to read off the stream.
     */
    public static SftpPacket readFrom(final SshReader reader, Class type) throws SftpException {
        SftpPacket packet;
        try {
            final Method method = type.getMethod(readMethodName, SshReader.class);
            packet = (SftpPacket) method.invoke(null, reader);
        } catch (InvocationTargetException invocationTargetException) {
            final Throwable target = invocationTargetException.getTargetException();
            throw new SftpException(target.getClass().getName() + messageSeparator + target.getMessage(), invocationTargetException);
        } catch (Exception exception) {
            Exception cause = exception;
            if (switchFlag == 0 && exception instanceof SftpException) {
                cause = ((SftpException) exception).getException();
            }
            throw new SftpException(exception.getClass().getName() + messageSeparator + exception.getMessage(), cause);
        }
        return packet;
    }

    protected final int type;
    protected long id = 0;

    protected SftpPacket(final int type) {
        this.type = type;
    }

    /**
     * Returns the type of this packet.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the ID for this packet.
     */
    public void setId(final long id) {
        this.id = id;
    }

    /**
     * Returns the ID of this packet.
     */
    public long getId() {
        return id;
    }

    /**
     * Writes this packet to the specified stream.
     *
     * @param o        Stream to write to.
     * @param encoding Encoding to use.
     * @throws IOException raised by the underlying stream.
     */
    public void writeTo(final OutputStream output, final String encoding) throws IOException {
        Checks.notNull(output);
        SshByte.writeIntTo(type, output);
        SshUint32.writeLongTo(id, output);
    }

    /**
     * Writes this packet to the specified stream.
     *
     * @param o Stream to write to.
     * @throws IOException raised by the underlying stream.
     */
    public void writeTo(final SshWriter writer) throws IOException {
        Checks.notNull(writer);
        writer.writeByte(type);
        writer.writeUint32(id);
    }

    static Class inputStreamClass;

    static Class stringClass;

    static Class classForName(String clazz) {
        try {
            try {
                return Class.forName(clazz);
            } catch (ClassNotFoundException notFound) {
                throw new NoClassDefFoundError().initCause(notFound);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= '[';
        }
        return chars;
    }

    private static String decodeString(char[] encryptedChars) {
        int lengthEnryptedChars = encryptedChars.length;
        for (int i = 0; lengthEnryptedChars > i; ++i) {
            encryptedChars[i] ^= decode(i, encryptedChars[i]);
        }
        return (new String(encryptedChars)).intern();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    static {
        readMethodName = decodeString(prepareChars(""));

        readParameterTypes = new Class[]{inputStreamClass == null ? (inputStreamClass = classForName(decodeString(prepareChars("")))) : inputStreamClass, stringClass == null ? (stringClass = classForName(decodeString(prepareChars("")))) : stringClass};
    }

    public static int switchFlag;

    // Returns the XOR key for the given position
    private static int decode(final int index, final char encryptedChar) {
        int result;
        switch (index % 5) {
            case 0:
                result = '.';
                break;
            case 1:
                result = 'A';
                break;
            case 2:
                result = '[';
                break;
            case 3:
                result = 't';
                break;
            default:
                result = '[';
                break;
        }
        return result;
    }
}
