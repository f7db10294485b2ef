/*
 * Text transfer mode, with code 1, that copies a stream byte by byte and replaces each occurrence
 * of one byte sequence with another. Every other byte is converted between the disk and wire
 * encodings. Direction 0 maps the sequence from a system property to strings[0] and converts disk
 * to wire; any other direction reverses both. Output is buffered and written to the target at each
 * progress point, and at the end with a final event; reading stops once the owning Ftps reports
 * the transfer cancelled.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLHandshakeException;

/**
 * Ftps$TextMode
 */
class Ftps$TextMode extends Ftps$TransferMode
{
    private final Ftps ftps;
    public Ftps$TextMode(Ftps ftps)
    {
        super(ftps, 1);
        this.ftps = ftps;
    }

    /**
     * transmit
     *
     * @param source InputStream
     * @param target OutputStream
     * @param filename String
     * @param direction int
     * @param size long
     * @param start long
     * @return long
     * @exception FtpException
     */
    public long transmit(InputStream source, OutputStream target, String filename, int direction, long size, long start) throws FtpException
    {
        try
        {
            long total = 0;

            // The property must be present, since its value is turned into bytes with no null
            // check.
            String propertyValue = System.getProperties().getProperty(strings[1]);
            byte[] matchedBytes = null;
            byte[] replacementBytes = null;

            // Check stream direction; incoming data gets the
            // translation exactly opposite to outgoing data
            if (direction == 0)
            {
                // Outgoing direction
                matchedBytes = propertyValue.getBytes();
                replacementBytes = strings[0].getBytes();
            }
            else
            {
                // Incoming direction
                matchedBytes = strings[0].getBytes();
                replacementBytes = propertyValue.getBytes();
            }

            // index counts how many leading bytes of matchedBytes have been seen in a row.
            int index = 0;
            int lastValidByte = -1;
            // total counts bytes written after translation, not bytes read, so progress reflects
            // output size.
            long nextProgressUpdate = total + Ftps.getProgressInterval(ftps);

            ByteArrayOutputStream array = new ByteArrayOutputStream();

            while ((lastValidByte = source.read()) != -1)
            {
                if (Ftps.isTransferCancelled(ftps))
                {
                    break;
                }

                // Example with matchedBytes {1,2} and replacement {9}: input 5 1 2 writes the
                // converted 5, then 9 once the 2 completes the match, giving a total of 2.
                if (lastValidByte == matchedBytes[index])
                {
                    index++;

                    if (index == matchedBytes.length)
                    {
                        array.write(replacementBytes);

                        total += replacementBytes.length;
                        index = 0;
                    }
                }
                else
                {
                    // A partial match is flushed unconverted, and the current byte is not retried
                    // as a match start; with matchedBytes {1,2}, input 1 7 writes 1, then the
                    // converted 7.
                    if (index > 0)
                    {
                        // Flush the partially matched sequence; the current
                        // byte is then converted like any other
                        array.write(matchedBytes, 0, index);

                        total += index;
                        index = 0;
                    }
                    // Only bytes outside a match pass through convertEncoding: disk to wire when
                    // sending, wire to disk otherwise.
                    if (direction == 0)
                    {
                        lastValidByte = Ftps.convertEncoding(lastValidByte, ftps.getDiskEncoding(), ftps.getWireEncoding());
                    }
                    else
                    {
                        lastValidByte = Ftps.convertEncoding(lastValidByte, ftps.getWireEncoding(), ftps.getDiskEncoding());
                    }

                    array.write(lastValidByte);

                    total++;
                }

                // Buffered output reaches the target only here and after the loop.
                if (total >= nextProgressUpdate)
                {
                    // Updates the total bytes Transferred progress monitor
                    byte[] temp = array.toByteArray();
                    target.write(array.toByteArray());
                    target.flush();
                    array.reset();

                    // nextProgressUpdate moves forward only when listeners exist; without them
                    // each later byte hits this branch and is written at once.
                    if (ftps.hasListeners())
                    {
                        // The position reported is total + start, so a resumed transfer counts
                        // from its offset.
                        ftps.fireEvent(new FtpProgressEvent(this, filename, Ftps.getTransferPath(ftps), direction, total + start, temp.length, size));
                        nextProgressUpdate = total + Ftps.getProgressInterval(ftps);
                    }
                }
            }

            // Writes what has stayed buffered since the last progress point.
            byte[] temp = array.toByteArray();
            if (temp != null && temp.length > 0)
            {
                target.write(temp);
                array.reset();
            }

            target.flush();

            // Updates the total bytes Transferred progress monitor
            ftps.fireEvent(new FtpProgressEvent(this, filename, Ftps.getTransferPath(ftps), direction, total + start, temp.length, size));

            return total;
        }
        catch(IOException io)
        {
            // the data connection of an empty file may close before its handshake
            if (io instanceof SSLHandshakeException && size == 0)
            {
                // An SSL handshake failure on a zero-size transfer counts as a successful transfer
                // of 0 bytes.
                return 0;
            }
            else
            {
                // Any other I/O error becomes an FtpException that keeps the original cause.
                throw new FtpException(io.getMessage(), io);
            }
        }
    }
     /**
      * Index 0 is the sequence written when sending and matched when receiving; index 1 names the
      * system property that gives the other sequence.
      */
     private static final String[] strings;
    static
    {
        String[] s = new String[2];
        char[] cs = "".toCharArray();
        for(int i = 0; i < (cs = cs).length; i++) {
            cs[i] = (char)(cs[i] ^ new int[] { 99, 13, 104, 52, 77 }[i % 5]);
        }
        s[0] = new String(cs).intern();
    	cs = "".toCharArray();
          for(int i = 0; i < (cs = cs).length; i++) {
              cs[i] = (char)(cs[i] ^ new int[] { 99, 13, 104, 52, 77 }[i % 5]);
          }
          s[1] = new String(cs).intern();
          strings = s;
    }
}
