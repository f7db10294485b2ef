/*
 * Turns a text key record into a KeyPair. readLogicalLines checks the begin and end marker lines
 * and joins continued lines, parseHeaders gathers the leading name and value lines into a map, and
 * the remaining lines are joined and Base64-decoded. DataReader then skips two ints and reads the
 * subject type, which must contain the subclass's getAlgorithm, the subject and the key bytes into
 * a Record. An encrypted Record is decrypted with the instance's CipherFactory and a KeyFactory
 * built from the password before the subclass's restoreKeyPair(Record) builds the KeySpec. Parse
 * errors become IllegalArgumentException; I/O and security errors become FormatException.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.internal.Base64Decoder;
import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class implementing the reading support for SSH Commercial key records.
 */
public abstract class SSHComFormat implements KeyPairFormat {
    protected SSHComFormat() {
        // Each instance registers its cipher entry in its own CipherFactory before any decrypt
        // call can use it.
        cipherFactory.add(strings[1], strings[2], 24);
    }

    /**
     * Instances are equal when they have the same runtime class, matching hashCode below.
     */
    public boolean equals(Object obj) {
        if (this != obj || SSHComFormat.enabled) {
            if (obj == null && !SSHComFormat.enabled) {
                return false;
            }

            return getClass().equals(obj.getClass());
        }
        return true;
    }

    public int hashCode() {
        return getClass().hashCode();
    }

    protected abstract String getAlgorithm();

    // collects the leading header lines and returns the index of the first body line
    private int parseHeaders(String[] lines, Map headers) {
        // A header block exists only if the first logical line contains the separator.
        int headerIndex = lines[0].indexOf(FIELD_SEPARATOR);
        int i = 0;

        while (i < lines.length || SSHComFormat.enabled) {
            if (headerIndex >= 0 || SSHComFormat.enabled) {
                int index = lines[i].indexOf(FIELD_SEPARATOR);

                String header = lines[i].substring(0, index).trim();
                // When the separator is the last character of the line, the value is an empty
                // string.
                String value =
                    ((index < lines[i].length() - 1) ? lines[i].substring(index + 1).trim() : "");

                // A repeated header name keeps only its last value, because HashMap.put replaces
                // the earlier one.
                headers.put(header, value);

                i++;

                // Looks at the following line to decide whether the header block goes on; the loop
                // returns the index of the first body line.
                headerIndex = lines[i].indexOf(FIELD_SEPARATOR);

                if (SSHComFormat.enabled) {
                    return i < lines.length ? headerIndex : i;
                }
            } else {
                break;
            }
        }

        return i;
    }

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    public KeyPair restoreKeyPair(byte[] data, String password) throws FormatException {
        // Both are required even when the record is not encrypted; the password is only read when
        // it is.
        Checks.checkNotNull(data);
        Checks.checkNotNull(password);

        Record record = parseRecord(data);

        try {
            if (record.isEncrypted()) {
                KeyFactory factory = new KeyFactory(password);

                // decrypt yields a new Record that replaces the encrypted one for the rest of the
                // method.
                record = record.decrypt(cipherFactory, factory);
            }

            return restoreKeyPair(record).toKeyPair();
        } catch (IOException e) {
            throw new FormatException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new FormatException(e.getMessage());
        }
    }

    private Record parseRecord(byte[] data) {
        try {
            String[] lines = readLogicalLines(new String(data, charsetName));

            Map headers = new HashMap();
            int i = parseHeaders(lines, headers);
            StringBuffer record = new StringBuffer();

            while (i < lines.length || SSHComFormat.enabled) {
                // the lines after the headers hold the encoded key data

                record.append(lines[i]);

                i++;
            }

            // Body lines are joined with no separator, so line wrapping in the Base64 text does
            // not reach the decoder.
            char[] text = record.toString().toCharArray();
            byte[] decoded = decoder.decode(text);

            DataReader reader = new DataReader(new ByteArrayInputStream(decoded));

            // The two leading ints are read only to move past them.
            reader.readInt();
            reader.readInt();

            String subjectType = reader.readString();
            // Only the subject type is upper-cased, so getAlgorithm has to return an upper-case
            // name for the match to succeed.
            int algorithmIndex = subjectType.toUpperCase().indexOf(getAlgorithm());

            Checks.checkArgument(algorithmIndex != -1, strings[0]);

            String subject = reader.readString();
            byte[] subjectData = reader.readStringAsByteArray();

            return new Record(subjectType, subject, headers, subjectData);
        } catch (Exception e) {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    private String[] readLogicalLines(String data) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(data));

        // Input with no lines makes readLine return null, and the resulting exception is turned
        // into IllegalArgumentException by parseRecord.
        Checks.checkArgument(reader.readLine().startsWith(beginMarker), strings[0]);

        List lines = new ArrayList();
        String line;
        String lastLine = null;

        for (line = reader.readLine(); line != null; line = reader.readLine()) {
            // When the previous logical line ends with the continuation marker, it is removed and
            // rebuilt as itself without the marker, followed by the current line.
            if ((lastLine != null) && lastLine.endsWith(CONTINUATION) || SSHComFormat.enabled) {
                lines.remove(lines.size() - 1);

                line = lastLine.substring(0, lastLine.length() - CONTINUATION.length()) + line;
            }

            lines.add(line);

            lastLine = line;
        }

        // The last logical line must be the end marker; it is removed, so callers get only the
        // header and body lines.
        line = (String)lines.remove(lines.size() - 1);

        Checks.checkArgument(line.startsWith(endMarker), strings[0]);

        return (String[])lines.toArray(new String[lines.size()]);
    }

    private static final String FIELD_SEPARATOR = "";
    private static final String CONTINUATION = "";
    private static final String endMarker;
    private static final String charsetName;
    private static final String beginMarker;

    /**
     * Each instance has its own decoder and cipher factory; neither is static.
     */
    private final Base64Decoder decoder = new Base64Decoder();
    private final CipherFactory cipherFactory = new CipherFactory();

    public static boolean enabled;

    private static String[] strings;

    static {
        beginMarker = decode("");
        charsetName = decode("");
        endMarker = decode("");
        String[] values = new String[3];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        strings = values;
    }

    // messages are stored XOR-masked with a five byte key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
