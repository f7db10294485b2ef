/*
 * Reads key pair records one at a time from a text stream. It skips lines until one is accepted as
 * a record's beginning line, collects lines up to the matching ending line, and hands them to the
 * chosen KeyPairRecordFormat to decode into a KeyPair with a pass phrase. If the constructor's
 * name matches a registered format, only that format's beginning lines are accepted. Otherwise the
 * first line any registered format accepts fixes the format for every later call. Calls to
 * readKeyPair are synchronized and can be repeated to read successive records.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.a_2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.Vector;

public class KeyPairReader
{
    private final BufferedReader reader;
    private       String         name;
    private       KeyPairRecordFormat format;

    private static String[] messages;

    /**
     * Fills messages[0] and messages[1], the texts of the FormatExceptions thrown when no
     * beginning line or no ending line is found. Each character is XORed with one of five values,
     * chosen by its position modulo 5.
     */
    static
    {
        messages = new String[2];
        String[] encoded = {"", ""};
        for (int index = 0; index < encoded.length; index++)
        {
            char[] encodedChars = encoded[index].toCharArray();
            for (int position = 0; encodedChars.length > position; position++)
            {
                switch (position % 5)
                {
                    case 0:
                        encodedChars[position] = (char)(encodedChars[position] ^ 30);
                        break;
                    case 1:
                        encodedChars[position] = (char)(encodedChars[position] ^ 126);
                        break;
                    case 2:
                        encodedChars[position] = (char)(encodedChars[position] ^ 75);
                        break;
                    case 3:
                        encodedChars[position] = (char)(encodedChars[position] ^ 35);
                        break;
                    default:
                        encodedChars[position] = (char)(encodedChars[position] ^ 61);
                        break;
                }
            }

            messages[index] = new String(encodedChars).intern();
        }
    }

    public KeyPairReader(InputStream inputStream)
    {
        this("", inputStream);
    }

    public KeyPairReader(String fileName)
        throws IOException
    {
        this(new FileInputStream(fileName));
    }

    public KeyPairReader(String name, InputStream inputStream)
    {
        a_2.a(name);
        a_2.a(inputStream);

        this.reader = new BufferedReader(new InputStreamReader(inputStream));
        this.name   = name;
        // This is null when the name matches no registered format; readBeginningLine then sets it
        // from the first line that some format accepts.
        this.format = FormatRegistry.getInstance().getFormatInstanceFor(name);
    }

    public KeyPairReader(String name, String fileName)
        throws IOException
    {
        this(name, new FileInputStream(fileName));
    }

    public void close()
        throws IOException
    {
        reader.close();
    }

    private String readBeginningLine()
        throws IOException, FormatException
    {
        FormatRegistry instance = FormatRegistry.getInstance();
        boolean        reuse    = true;
        String         line     = null;
        // Skips every line that does not start a record. With a fixed format, only its beginning
        // lines stop the loop. With none, the assignment inside the condition both stops the loop
        // and stores the matching format for later records.
        while (reuse && (line = this.reader.readLine()) != null)
        {
            reuse = false;
            if (format != null && !format.isMyBeginningLine(line))
            {
                reuse = true;
            }
            else if (format == null && (format = instance.getFormatFor(line)) == null)
            {
                reuse = true;
            }
        }

        // The stream ended before any accepted beginning line.
        if (line == null)
        {
            throw new FormatException(messages[0]);
        }

        return line;
    }

    public synchronized KeyPair readKeyPair(String passPhrase)
        throws IOException, FormatException
    {
        String beginningLine = readBeginningLine();
        Vector lines         = new Vector();
        lines.add(beginningLine);
        // The ending line is derived from the beginning line, so it must be computed after the
        // format has been settled.
        String          endingLine  = format.getEndingLineFor(beginningLine);
        boolean         completed   = false;
        String          line;

        // Lines are compared exactly with the ending line; every line in between is kept in order
        // as the record body.
        while (!completed && (line = this.reader.readLine()) != null)
        {
            completed = line.equals(endingLine);
            if (!completed)
            {
                lines.add(line);
            }
        }

        // The stream ended before the ending line appeared.
        if (!completed)
        {
            throw new FormatException(messages[1]);
        }

        // The ending line is appended so that the format receives the whole record with both bound
        // lines.
        lines.add(endingLine);
        String[] linesArray = (String[])lines.toArray(new String[0]);
        // The record's comments are dropped; only the key pair is returned.
        return format.format(linesArray, passPhrase).getKeyPair();
    }
}
