/*
 * Splits a byte stream into lines ended by CR, LF or a CR LF pair, and returns each line as a byte
 * array or a decoded String, or stores it in a caller's array. The three instance readLine methods
 * share one loop: bytes collect in a reused buffer (or the given array) until a terminator, the
 * length limit or end of stream. The previousChar field carries over between calls. This lets the
 * LF of a CR LF pair, which stays in the stream when a line ends at CR, be dropped by the next
 * read or by consumeLF. The static helpers turn a null end-of-stream result into an EOFException.
 */
package com.elrorio.util.line;

import com.elrorio.util.ByteArrays;
import com.elrorio.util.Marker;
import com.elrorio.util.NullCheck;
import com.elrorio.util.PropertiesIo;
import com.elrorio.util.io.ByteArrayBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

@Marker
public class CommonLineReader implements AutoCloseable {

    private static final int CR = 0xD;
    private static final int LF = 0xA;

    private final PushbackInputStream in;
    private final int maxLineLength;
    private final ByteArrayBuffer buffer;
    /**
     * Holds the last terminator byte read (CR or LF), starting at 0; ordinary bytes leave it
     * unchanged.
     */
    private int previousChar;
    /**
     * Filled by the static block; entry 2 is the constructor's check message, and entries 0, 1, 3
     * and 4 label the fields in toString.
     */
    private static final String[] STRINGS;

    // Decodes the string constants used by this class
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 16;
        int position = -1;
        int key = 106;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 14;
            position = -1;
            key = 95;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    /**
     * Callers that require another line get an exception instead of having to test for null.
     */
    public static byte[] readLine(CommonLineReader reader) throws IOException {
        byte[] line = reader.readLine();

        if (line != null) {
            return line;
        } else {
            throw new EOFException();
        }
    }

    public static String readLine(CommonLineReader reader, Charset charset) throws IOException {
        String line = reader.readLine(charset);

        if (line != null) {
            return line;
        } else {
            throw new EOFException();
        }
    }

    /**
     * maxLineLength must be at least 0; the pushback wrapper lets consumeLF put back the one byte
     * it reads ahead.
     */
    public CommonLineReader(InputStream in, int maxLineLength) {
        NullCheck.notNull(in);
        this.in = new PushbackInputStream(in);
        NullCheck.atLeast(maxLineLength, 0L, STRINGS[2]);
        this.maxLineLength = maxLineLength;
        this.buffer = new ByteArrayBuffer();
    }

    public CommonLineReader(InputStream in) {
        this(in, Integer.MAX_VALUE);
    }

    /**
     * With a limit of 3, the input "abcdef\n" yields "abc", then "def", then an empty line when
     * the LF is read.
     */
    public byte[] readLine() throws IOException {
        buffer.reset();
        int ch;

        while ((ch = in.read()) != -1) {
            // A CR ends the line without reading ahead, so a following LF stays in the stream for
            // the next call.
            if (ch == CR) {
                previousChar = ch;
                return makeLine();
            } else if (ch == LF) {
                // An LF is dropped when the last terminator was CR, so CR LF counts as a single
                // line end.
                if (previousChar == CR) {
                    previousChar = ch;
                } else {
                    previousChar = ch;
                    return makeLine();
                }
            } else {
                buffer.write(ch);
            }
            // Checked after every byte, so a line that reaches the limit is returned without its
            // terminator and the rest comes in the next call.
            if (buffer.size() >= maxLineLength) {
                return makeLine();
            }
        }

        // At end of stream a partial line is still returned; null means nothing at all was read.
        return (!buffer.isEmpty()) ? makeLine() : null;
    }

    // Reads a line into the given array; returns the number of bytes stored, or -1 at end of stream
    public int readLine(byte[] line) throws IOException {
        // Uses the array instead of the buffer, and its length is the limit; an empty line returns
        // 0, which is distinct from the -1 for end of stream.
        int chars = 0;
        int ch;

        while ((ch = in.read()) != -1) {
            if (ch == CR) {
                previousChar = ch;
                return chars;
            } else if (ch == LF) {
                if (previousChar == CR) {
                    previousChar = ch;
                } else {
                    previousChar = ch;
                    return chars;
                }
            } else {
                line[chars++] = (byte) ch;
            }
            if (chars >= line.length) {
                return chars;
            }
        }

        return (chars != 0) ? chars : -1;
    }

    /**
     * Same loop as readLine(), but the limit counts bytes, not decoded characters.
     */
    public String readLine(Charset charset) throws IOException {
        buffer.reset();
        int ch;

        while ((ch = in.read()) != -1) {
            if (ch == CR) {
                previousChar = ch;
                return makeLine(charset);
            } else if (ch == LF) {
                if (previousChar == CR) {
                    previousChar = ch;
                } else {
                    previousChar = ch;
                    return makeLine(charset);
                }
            } else {
                buffer.write(ch);
            }
            if (buffer.size() >= maxLineLength) {
                return makeLine(charset);
            }
        }

        return (!buffer.isEmpty()) ? makeLine(charset) : null;
    }

    @Override
    public void close() {
        // Closes the wrapped stream through PropertiesIo and then empties the buffer.
        PropertiesIo.closeQuietly(in);
        buffer.reset();
    }

    // Skips the LF that follows a CR which ended the previous line
    public void consumeLF() throws IOException {
        // Does nothing unless the last terminator was CR; a byte other than LF is pushed back, and
        // at end of stream nothing is pushed back.
        if (previousChar == CR) {
            int last = in.read();
            if (last == LF) {
                previousChar = LF;
            } else if (last != -1) {
                in.unread(last);
            }
        }
    }

    @Override
    public String toString() {
        return STRINGS[4]
                + in
                + STRINGS[0] + maxLineLength
                + STRINGS[1] + buffer
                + STRINGS[3] + previousChar
                + '}';
    }

    private byte[] makeLine() {
        // Takes only the first size() bytes of the buffer's array.
        return ByteArrays.copyOf(buffer.array(), 0, buffer.size());
    }

    private String makeLine(Charset charset) {
        // Decodes the same byte range that makeLine() copies.
        return new String(buffer.array(), 0, buffer.size(), charset);
    }

}
