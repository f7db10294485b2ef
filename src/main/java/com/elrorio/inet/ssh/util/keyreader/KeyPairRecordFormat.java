/*
 * Base for text formats of key pair records. Subclasses decide which lines begin and end a record,
 * and convert between a record's lines and a KeyPairRecord. Shared helpers strip the bound lines,
 * read leading "key: value" lines into a comment map, and join the remaining lines into one Base64
 * string to decode. Each helper removes what it reads from the list, so the usable order is
 * removeBoundLines, then extractComments, then extractPayload, because extractPayload consumes
 * every remaining line. Per-algorithm codecs live in keyPairFormats under uppercased names and are
 * found through findMapperFor.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.inet.util.Base64Codec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class KeyPairRecordFormat
{
    protected final HashMap           keyPairFormats;
    private         static String[]          messages;

    /**
     * Builds messages[0], the text of the FormatException thrown by extractPayload, by XORing each
     * character with a value chosen by position modulo 5.
     */
    static
    {
        messages = new String[1];
        String encoded = "";
        char[] encodedChars = encoded.toCharArray();
        int encodedCharsLength = encodedChars.length;
        for (int foo = 0; encodedCharsLength > foo; foo++)
        {
            switch (foo % 5)
            {
                case 0:
                    encodedChars[foo] = (char)(encodedChars[foo] ^ 41);
                    break;
                case 1:
                    encodedChars[foo] = (char)(encodedChars[foo] ^ 114);
                    break;
                case 2:
                    encodedChars[foo] = (char)(encodedChars[foo] ^ 77);
                    break;
                case 3:
                    encodedChars[foo] = (char)(encodedChars[foo] ^ 74);
                    break;
                default:
                    encodedChars[foo] = (char)(encodedChars[foo] ^ 118);
                    break;
            }
        }

        encoded     = new String(encodedChars);
        messages[0] = encoded.intern();
    }

    public KeyPairRecordFormat()
    {
        this.keyPairFormats = new HashMap();
    }

    protected void addBoundLines(List lines)
    {
    }

    protected void addComments(HashMap comments, List lines)
    {
    }

    protected void addPayload(List lines)
    {
    }

    /**
     * Takes comment lines only from the head of the list and stops at the first line without a
     * colon. For ["Subject: me", "AAAA", "x: y"], only the first line is removed; "x: y" stays and
     * becomes part of the payload.
     */
    protected HashMap extractComments(List lines)
    {
        HashMap comments = new HashMap();
        for (boolean hasComments = true; hasComments;)
        {
            hasComments = false;
            if (!lines.isEmpty() && isComment((String)lines.get(0)))
            {
                hasComments = true;
                putComment((String)lines.remove(0), comments);
            }
        }

        return comments;
    }

    /**
     * Throws when no lines remain. Otherwise it concatenates all remaining lines with no
     * separator, empties the list, and Base64-decodes the result.
     */
    protected byte[] extractPayload(List lines)
        throws FormatException
    {
        if (lines.isEmpty())
        {
            throw new FormatException(messages[0]);
        }

        StringBuffer buffer  = new StringBuffer();
        boolean      looping = true;
        while (looping)
        {
            looping = false;
            if (!lines.isEmpty())
            {
                looping = true;
                buffer.append((String)lines.remove(0));
            }
        }

        return new Base64Codec().decode(buffer.toString().toCharArray());
    }

    public abstract String[] format(KeyPairRecord keyPair, String passPhrase)
        throws FormatException;

    public abstract KeyPairRecord format(String[] lines, String passPhrase)
        throws IOException, FormatException;

    /**
     * Compares each codec's own getAlgorithm case-insensitively and returns the first match, or
     * null when none matches.
     */
    protected KeyPairRecordFormat$KeyPairFormat findMapperFor(String algorithm)
    {
        KeyPairRecordFormat$KeyPairFormat mapper = null;
        for (Iterator iterator=keyPairFormats.values().iterator(); mapper == null && iterator.hasNext();)
        {
            KeyPairRecordFormat$KeyPairFormat current = (KeyPairRecordFormat$KeyPairFormat)iterator.next();
            if (current.getAlgorithm().equalsIgnoreCase(algorithm))
            {
                mapper = current;
            }
        }

        return mapper;
    }

    public abstract String getEndingLineFor(String beginningLine);

    public abstract String getName();

    protected boolean isComment(String line)
    {
        return line.indexOf(':') != -1;
    }

    public abstract boolean isMyBeginningLine(String line);

    /**
     * Splits at the first colon and trims both sides, so "Subject: a:b" gives key "Subject" and
     * value "a:b". A repeated key overwrites the earlier value.
     */
    protected void putComment(String line, HashMap comment)
    {
        int    colonIndex = line.indexOf(':');
        String key        = line.substring(0, colonIndex).trim();
        String value      = line.substring(colonIndex + 1).trim();
        comment.put(key, value);
    }

    /**
     * Registering a second codec with the same algorithm replaces the first.
     */
    public void registerKeyPairFormat(KeyPairRecordFormat$KeyPairFormat format)
    {
        keyPairFormats.put(format.getAlgorithm().toUpperCase(), format);
    }

    /**
     * Removes the first and last entries, the beginning and ending lines as KeyPairReader
     * assembles them. A list with fewer than two entries makes one of these removes throw
     * IndexOutOfBoundsException.
     */
    protected void removeBoundLines(List lines)
    {
        lines.remove(0);
        lines.remove(lines.size() - 1);
    }

    public void removeKeyPairFormat(String algorithm)
    {
        keyPairFormats.remove(algorithm.toUpperCase());
    }
}
